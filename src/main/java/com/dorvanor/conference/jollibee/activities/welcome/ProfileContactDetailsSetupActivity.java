/*
 * onCreate prefills the contact number from the cached user and shows an empty topic list. When an
 * event is stored, it fills that list through getEventKeywords, which chains two view-model reads:
 * the event's keywords, then the user's marked copy of them. Next starts a chain of two database
 * writes, contact number then topics, with one progress dialog shown across both; isSaveFailed
 * ends the chain at either step. The topic write's completion hands the first checked keyword to
 * openNextScreen, which picks the next screen. mKeywordAdapter is shared state: onCreate may
 * replace it when topics arrive, and saveTopics and openNextScreen read the checked keywords from
 * whichever adapter is current at that point.
 */
package com.dorvanor.conference.jollibee.activities.welcome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.KeywordAdapter;
import com.dorvanor.conference.jollibee.helpers.AnimationUtil;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.models.Keyword;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.repositories.KeywordRepository;
import com.dorvanor.conference.jollibee.viewmodels.KeywordViewModel;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Second profile setup screen: the contact number and one topic of interest among the event's
 * keywords. Next saves both and opens the sessions of the chosen topic, or, with no topic chosen,
 * leaves the welcome flow as Skip does.
 */
public class ProfileContactDetailsSetupActivity extends AppCompatActivity {

    private static final String TAG = ProfileContactDetailsSetupActivity.class.getSimpleName();

    private Context mContext;
    private EditText mContactNumberEditText;
    private TextView mTopicsLabelText;
    private RecyclerView mTopicsRecyclerView;
    /**
     * Starts empty. If Next is pressed before the topics load, saveTopics writes an empty map and
     * no keyword is chosen, so the welcome flow is left.
     */
    private KeywordAdapter mKeywordAdapter;
    private ProgressDialog mUpdatingProfileProgressDialog;

    /**
     * Read once in onCreate. The event id is the one stored in preferences, and the user id is the
     * signed-in Firebase user's.
     */
    private String mEventId, mUserId;

    public static Intent newIntent(Context context) {
        return new Intent(context, ProfileContactDetailsSetupActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_contact_details_setup);
        mContext = this;
        mEventId = ConstantsHelper.getPrefsEventId(mContext);
        mUserId = ConferenceApplication.getInstance().getFirebaseUser().getUid();

        Toolbar toolbar = SystemUtils.setupToolbar(this, true);
        FragmentNavigationHelper.setToolbarTitle(this, getString(R.string.title_contact_details), true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Created once and used by both writes. Only success at the end of the chain or a failure
        // dismisses it.
        mUpdatingProfileProgressDialog = UiUtil.initializeProgressDialog(mContext,
                getString(R.string.prompt_updating_profile));

        mContactNumberEditText = findViewById(R.id.edit_text_contact_number);
        User user = ConferenceApplication.getInstance().getCurrentUser();
        // Without a cached user the field stays empty, and an empty field later leaves the stored
        // number unchanged.
        if (user != null) {
            mContactNumberEditText.setText(user.getContactNumber());
        }

        mTopicsLabelText = findViewById(R.id.text_label_topics);
        mTopicsRecyclerView = findViewById(R.id.recycler_view_topics);
        mTopicsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // An empty adapter is attached at once, so the list has one before the topics load.
        mKeywordAdapter = new KeywordAdapter(mContext, new ArrayList<Keyword>(), false);
        mTopicsRecyclerView.setAdapter(mKeywordAdapter);

        Button nextButton = findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveContactDetails();
            }
        });

        // with no event chosen (a user of several events) there are no topics to choose
        if (!mEventId.isEmpty()) {
            getEventKeywords(this, mEventId, mUserId, new Observer<ArrayList<Keyword>>() {
                @Override
                public void onChanged(ArrayList<Keyword> topics) {
                    // A new adapter replaces the old one rather than taking new data, so the
                    // checked flags come from the loaded keywords.
                    mKeywordAdapter = new KeywordAdapter(mContext, topics, false);
                    mTopicsRecyclerView.setAdapter(mKeywordAdapter);
                    // The label is hidden when the event has no keywords: 0 topics give GONE, 1 or
                    // more give VISIBLE.
                    mTopicsLabelText.setVisibility(topics.isEmpty() ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AnimationUtil.slideToRightTransition(this);
    }

    /**
     * The event's keywords, those the user chose before checked, and the event keeps them; then
     * the topics go to the observer (null for none). The dashboard loads them here too.
     */
    public static void getEventKeywords(final AppCompatActivity activity, final String eventId, final String userId,
                                        @Nullable final Observer<ArrayList<Keyword>> topicsObserver) {
        // ViewModelProviders.of(activity) scopes the view model to the calling activity, so the
        // dashboard and this screen each get their own instance.
        final KeywordViewModel keywordViewModel = ViewModelProviders.of(activity).get(KeywordViewModel.class);
        keywordViewModel.init(new KeywordRepository(eventId));
        keywordViewModel.getEventKeywordList().observe(activity, new Observer<List<Keyword>>() {
            @Override
            public void onChanged(@Nullable List<Keyword> keywords) {
                // The second read takes the event's full keyword list as an argument, so it starts
                // only once the first read has delivered.
                keywordViewModel.getUserKeywordList(eventId, userId, keywords).observe(activity,
                        new Observer<List<Keyword>>() {
                            @Override
                            public void onChanged(@Nullable List<Keyword> userKeywords) {
                                // Observers are dropped as soon as the user's list arrives, before
                                // the topics are handed on.
                                keywordViewModel.removeAllObservers(activity);
                                // A null result becomes an empty list, so topicsObserver always
                                // receives a list.
                                ArrayList<Keyword> topics = userKeywords != null
                                        ? new ArrayList<>(userKeywords) : new ArrayList<Keyword>();
                                // The event and the observer receive the same list object.
                                if (ConferenceApplication.getInstance().getEvent() != null) {
                                    ConferenceApplication.getInstance().getEvent().setEventKeywords(topics);
                                }
                                if (topicsObserver != null) {
                                    topicsObserver.onChanged(topics);
                                }
                            }
                        });
            }
        });
    }

    /** users/<uid>/contact_number, kept as it was when the field is empty; then the topics. */
    private void saveContactDetails() {
        final String contactNumber = mContactNumberEditText.getText().toString().trim();
        Map<String, Object> details = new HashMap<>();
        // An empty field leaves the map empty, so contact_number is not written.
        if (!TextUtils.isEmpty(contactNumber)) {
            details.put("contact_number", contactNumber);
        }
        // Shown before the first write starts, and dismissed by isSaveFailed or after the topic
        // write.
        mUpdatingProfileProgressDialog.show();
        DatabaseTablesHelper.getUserDatabaseReference(ConferenceApplication.getInstance()
                .getRootFirebaseDatabaseReference(), mUserId).updateChildren(details, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (isSaveFailed(databaseError)) {
                    return;
                }
                // The cached user is updated only after the server accepted the number, so a
                // failed write leaves the cache as it was.
                User user = ConferenceApplication.getInstance().getCurrentUser();
                if (user != null && !TextUtils.isEmpty(contactNumber)) {
                    user.setContactNumber(contactNumber);
                }
                // Topics are written only after the contact write succeeded.
                saveTopics();
            }
        });
    }

    /**
     * event-user-keywords/<event>/<uid>, as EditProfileActivity writes it: the chosen topic true,
     * the others removed.
     */
    private void saveTopics() {
        Keyword chosenKeyword = null;
        Map<String, Object> keywordMap = new HashMap<>();
        for (Keyword keyword : mKeywordAdapter.getKeywords()) {
            // Null values in updateChildren delete those children, so unchecked keywords are
            // removed rather than stored as false. For example, A checked with B and C unchecked
            // gives {A: true, B: null, C: null}.
            keywordMap.put(keyword.getKeywordId(), keyword.isChecked() ? Boolean.TRUE : null);
            // Only the first checked keyword leads to its sessions, and any other checked ones are
            // still saved as true.
            if (keyword.isChecked() && chosenKeyword == null) {
                chosenKeyword = keyword;
            }
        }
        // Copied into a final local so the anonymous listener can use it.
        final Keyword keywordChosen = chosenKeyword;
        DatabaseTablesHelper.getEventUserKeywords(ConferenceApplication.getInstance()
                .getRootFirebaseDatabaseReference(), mEventId, mUserId).updateChildren(keywordMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (!isSaveFailed(databaseError)) {
                    mUpdatingProfileProgressDialog.dismiss();
                    openNextScreen(keywordChosen);
                }
            }
        });
    }

    /**
     * Shared by both writes. Null means success and returns false. Any error is logged, the dialog
     * is closed and a network message is shown, and true tells the caller to stop.
     */
    private boolean isSaveFailed(DatabaseError databaseError) {
        if (databaseError == null) {
            return false;
        }
        Log.e(TAG, "Error in updating contact details", databaseError.toException());
        mUpdatingProfileProgressDialog.dismiss();
        UiUtil.showToastMessage(mContext, getString(R.string.message_network_error));
        return true;
    }

    private void openNextScreen(Keyword keywordChosen) {
        if (keywordChosen != null) {
            // This screen stays on the back stack, and the whole keyword list goes along with the
            // chosen one.
            startActivity(ProfileSessionsSetupActivity.newIntent(mContext, keywordChosen,
                    mKeywordAdapter.getKeywords()));
            AnimationUtil.slideToLeftTransition(this);
        } else {
            // The skip flag is set here, on leaving the welcome flow, and not when a topic was
            // chosen.
            ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);
            // Set by storeChosenEvent or at sign-in. A user of several events still has to pick
            // one from the list.
            if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
                startActivity(DashboardActivity.newIntent(mContext));
            } else {
                startActivity(EventsListActivity.newIntent(mContext));
            }
        }
    }
}
