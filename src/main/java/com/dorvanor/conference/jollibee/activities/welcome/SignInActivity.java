/*
 * Signs a user in with email and password through Firebase Authentication, then prepares the
 * welcome flow before opening the first profile setup screen. signIn checks the fields and
 * disables the button until the auth task completes. On success, chooseSingleEvent reads the
 * user's event ids; for exactly one id it loads that event and stores it through
 * EventsListActivity.storeChosenEvent. Every path after a successful sign-in ends in openWelcome,
 * which finishes this screen.
 */
package com.dorvanor.conference.jollibee.activities.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.repositories.EventsRepository;
import com.dorvanor.conference.jollibee.repositories.UserRepository;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class SignInActivity extends AppCompatActivity {

    private static final String TAG = SignInActivity.class.getSimpleName();

    private EditText mEmailEdit, mPasswordEdit;
    private Button mSignInButton;

    public static Intent newIntent(Context context) {
        return new Intent(context, SignInActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        mEmailEdit = findViewById(R.id.edit_email);
        mPasswordEdit = findViewById(R.id.edit_password);
        mSignInButton = findViewById(R.id.button_sign_in);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        String email = mEmailEdit.getText().toString().trim();
        // The email is trimmed, but the password is kept exactly as typed, spaces included.
        String password = mPasswordEdit.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            ToastUtil.makeToast(this, getString(R.string.error_message_sign_in_empty));
            return;
        }
        // Disabled so a second tap cannot start another sign-in while one is pending, and
        // re-enabled on either outcome.
        mSignInButton.setEnabled(false);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        mSignInButton.setEnabled(true);
                        if (!task.isSuccessful()) {
                            ToastUtil.makeToast(SignInActivity.this, getString(R.string.error_message_sign_in_failed));
                        } else {
                            chooseSingleEvent(task.getResult().getUser().getUid());
                        }
                    }
                });
    }

    /**
     * The welcome screens work on the event stored in preferences: a user with exactly one event
     * (user-events/<uid>) has it chosen here, as EventsListActivity chooses one, and is a
     * single-event user; any other user picks an event from the events list later.
     */
    private void chooseSingleEvent(String uid) {
        new UserRepository(uid).getUserEventsList(uid).observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> eventIds) {
                // Zero ids, several ids or a null list all mark the user as not single-event. For
                // example, 2 ids give false, and the events list is used later.
                if (eventIds == null || eventIds.size() != 1) {
                    ConstantsHelper.setPrefsSingleEventOnly(SignInActivity.this, false);
                    openWelcome();
                    return;
                }
                // For exactly one id, that event is loaded. If it is not found, nothing is stored
                // and the welcome screens still open.
                new EventsRepository(eventIds.get(0)).getMainEvent().observe(SignInActivity.this, new Observer<Event>() {
                    @Override
                    public void onChanged(Event event) {
                        if (event != null) {
                            EventsListActivity.storeChosenEvent(SignInActivity.this, event, true);
                        }
                        openWelcome();
                    }
                });
            }
        });
    }

    private void openWelcome() {
        startActivity(ProfileGeneralDetailsSetupActivity.newIntent(this));
        // Finished so back from the welcome screens does not return to sign-in.
        finish();
    }
}
