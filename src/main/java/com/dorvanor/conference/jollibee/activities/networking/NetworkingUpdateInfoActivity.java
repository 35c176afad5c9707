package com.dorvanor.conference.jollibee.activities.networking;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.models.EventNetworking;
import com.dorvanor.conference.jollibee.themed.ThemedActivity;

/**
 * Edits the networking info the user shares in the event, or revokes it: revoking removes it and
 * returns RESULT_OK, on which the networking screen gives way to the access gate. Saving returns
 * no result code of its own.
 */
public class NetworkingUpdateInfoActivity extends ThemedActivity {
    private static final String TAG = NetworkingUpdateInfoActivity.class.getSimpleName();

    private EditText mEmailEdit, mContactNumberEdit;
    private DatabaseReference mNetworkingReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_networking_update_info);
        mToolbar = SystemUtils.setupToolbar(this, true);
        FragmentNavigationHelper.setToolbarTitle(this, getString(R.string.label_networking_update_info), false);
        mEmailEdit = findViewById(R.id.edit_networking_email);
        mContactNumberEdit = findViewById(R.id.edit_networking_contact_number);

        mNetworkingReference = DatabaseTablesHelper.getEventParticipantNetworkingDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId(),
                ConferenceApplication.getInstance().getFirebaseUser().getUid());
        mNetworkingReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                EventNetworking eventNetworking = new EventNetworking(dataSnapshot);
                mEmailEdit.setText(eventNetworking.getEmail());
                mContactNumberEdit.setText(eventNetworking.getContactNumber());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, databaseError.getMessage());
            }
        });

        findViewById(R.id.button_save_networking_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                write(EventNetworking.toMap(mEmailEdit.getText().toString().trim(), mContactNumberEdit.getText().toString().trim()));
            }
        });
        findViewById(R.id.button_revoke_networking_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                write(null);
            }
        });
    }

    /** Writes the info, or removes it when null (revoke), then closes the screen. */
    private void write(final Object networkingInfo) {
        mNetworkingReference.setValue(networkingInfo).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    Log.e(TAG, "Writing networking info failed", task.getException());
                    ToastUtil.makeToast(NetworkingUpdateInfoActivity.this, getString(R.string.error_message_networking_info));
                    return;
                }
                if (networkingInfo == null) {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
