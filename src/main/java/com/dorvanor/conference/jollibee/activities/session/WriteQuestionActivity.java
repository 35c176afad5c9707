/*
 * Question composer, opened through newIntent with the session as a parcel extra; onCreate shows
 * the session's name above an empty text field. The send menu item calls sendQuestion, which trims
 * and checks the text, then pushes one record under the questions of the application's current
 * event and this session. Only the completion listener clears the send flag. On failure the user
 * stays on the screen with the text still there. On success the activity returns RESULT_OK and
 * closes with the same slide as the back button.
 */
package com.dorvanor.conference.jollibee.activities.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.AnimationUtil;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.models.Session;
import com.dorvanor.conference.jollibee.themed.ThemedActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks a question in a session's live Q&A: it is written under the session's questions with its
 * author and time, and the Q&A tab's listener then lists it.
 */
public class WriteQuestionActivity extends ThemedActivity {

    private static final String TAG = WriteQuestionActivity.class.getSimpleName();
    /**
     * Key of the Session parcel. onCreate reads it without a check, so callers must start this
     * screen through newIntent.
     */
    private static final String EXTRA_SESSION = "session";

    private Session mSession;
    private EditText mQuestionEditText;
    /**
     * True from the moment a write starts until its completion callback runs, so taps on send
     * while that write is in flight push no second copy of the question.
     */
    private boolean mIsSending = false;

    public static Intent newIntent(Context context, Session session) {
        Intent intent = new Intent(context, WriteQuestionActivity.class);
        intent.putExtra(EXTRA_SESSION, session);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_question);
        mSession = getIntent().getParcelableExtra(EXTRA_SESSION);

        mToolbar = SystemUtils.setupToolbar(this, true);
        FragmentNavigationHelper.setToolbarTitle(this, getString(R.string.title_write_question), false);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.text_question_session_name)).setText(mSession.getName());
        mQuestionEditText = findViewById(R.id.edit_text_question);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Gives the closing screen the same slide that is used after a question is sent.
        AnimationUtil.slideToRightTransition(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_write_question, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_send_question) {
            sendQuestion();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendQuestion() {
        // Trimming makes text of only spaces or newlines count as empty: "   " becomes "" and gets
        // the error toast, while "  Why?  " is sent as "Why?".
        String question = mQuestionEditText.getText().toString().trim();
        if (question.isEmpty()) {
            ToastUtil.makeToast(this, getString(R.string.error_message_empty_question));
            return;
        }
        // Checked after the empty test, so an empty question still shows its error while a send is
        // pending.
        if (mIsSending) {
            return;
        }
        mIsSending = true;
        Map<String, Object> data = new HashMap<>();
        data.put("question", question);
        data.put("asked_by", ConferenceApplication.getInstance().getFirebaseUser().getUid());
        // ServerValue.TIMESTAMP is a placeholder that the database replaces with the server's time
        // in milliseconds, so the stored time does not come from the device clock.
        data.put("created_at_timestamp", ServerValue.TIMESTAMP);
        // New questions start with no likes.
        data.put("total_likes", 0);
        // push() creates a new child with a unique, time-ordered key, so each send adds a question
        // rather than overwriting one.
        DatabaseTablesHelper.getEventSessionQuestionsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId(), mSession.getSessionId())
                .push().setValue(data, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        // Cleared on both outcomes, so a failed send can be retried.
                        mIsSending = false;
                        if (databaseError != null) {
                            Log.e(TAG, "Failed to write the question", databaseError.toException());
                            ToastUtil.makeToast(WriteQuestionActivity.this, getString(R.string.error_message_question_not_sent));
                            return;
                        }
                        // RESULT_OK tells the calling screen that a question was added.
                        setResult(Activity.RESULT_OK);
                        finish();
                        AnimationUtil.slideToRightTransition(WriteQuestionActivity.this);
                    }
                });
    }
}
