package com.dorvanor.conference.jollibee.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.jollibee.activities.welcome.ProfileContactDetailsSetupActivity;
import com.dorvanor.conference.jollibee.camera.NewCameraActivity;
import com.dorvanor.conference.jollibee.fragments.DocumentsFragment;
import com.dorvanor.conference.jollibee.fragments.ExhibitorsListFragment;
import com.dorvanor.conference.jollibee.fragments.PaginatedNewsFeedFragment;
import com.dorvanor.conference.jollibee.fragments.PartyFeatureFragment;
import com.dorvanor.conference.jollibee.fragments.PollFragment;
import com.dorvanor.conference.jollibee.fragments.SponsorsListFragment;
import com.dorvanor.conference.jollibee.fragments.faq.FaqFragment;
import com.dorvanor.conference.jollibee.fragments.info.FeedbackFragment;
import com.dorvanor.conference.jollibee.fragments.info.InfoFragment;
import com.dorvanor.conference.jollibee.fragments.leaderboards.LeaderboardsFragment;
import com.dorvanor.conference.jollibee.fragments.session.SessionListFragment;
import com.dorvanor.conference.jollibee.fragments.speaker.SpeakerListFragment;
import com.dorvanor.conference.jollibee.fragments.networking.NetworkingAccessFragment;
import com.dorvanor.conference.jollibee.fragments.networking.NetworkingFragment;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.repositories.EventsRepository;
import com.dorvanor.conference.jollibee.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.jollibee.repositories.UserRepository;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;
import com.dorvanor.conference.jollibee.viewmodels.EventsViewModel;
import com.dorvanor.conference.jollibee.viewmodels.FirebaseStorageImageViewModel;
import com.dorvanor.conference.jollibee.viewmodels.UserViewmodel;
import com.dorvanor.conference.jollibee.viewmodels.ViewModelHelper;

/**
 * The event's home: a drawer with Info and the event's features, a toolbar and a content frame
 * that shows the chosen screen (the info screen first). Points snackbars show over the frame.
 */
public class DashboardActivity extends PointsNotificationActivity implements
        FeedbackFragment.OnFeedbackFormSubmittedListener,
        NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = DashboardActivity.class.getSimpleName();

    private DrawerLayout mDrawerLayout;
    private CoordinatorLayout mCoordinatorLayout;
    private NavigationView mNavigationView;
    private TextView mHeaderNameTextView;
    private ImageView mHeaderPhotoImageView;
    private Event mEvent;

    public static Intent newIntent(Context context) {
        return new Intent(context, DashboardActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mCoordinatorLayout = findViewById(R.id.coordinator_layout);
        mNavigationView = findViewById(R.id.navigation_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        mToolbar = SystemUtils.setupToolbar(this, false);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.action_open_drawer, R.string.action_close_drawer);
        mDrawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        View header = mNavigationView.inflateHeaderView(R.layout.nav_header_dashboard);
        mHeaderNameTextView = header.findViewById(R.id.text_header_name);
        mHeaderPhotoImageView = header.findViewById(R.id.image_header_photo);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeaderClicked();
            }
        });

        if (savedInstanceState == null) {
            openFeature(ThemeUtil.DRAWER_INFO, ThemeUtil.DRAWER_INFO);
        }
        loadEvent();
        loadUser();
    }

    /**
     * The event chosen in the events list; after a process restart it is read again by the id
     * kept in preferences.
     */
    private void loadEvent() {
        Event event = ConferenceApplication.getInstance().getEvent();
        if (event != null) {
            onEventReady(event);
            return;
        }
        String eventId = ConstantsHelper.getPrefsEventId(this);
        EventsViewModel eventsViewModel = ViewModelHelper.getViewModelProvider(this, null).get(EventsViewModel.class);
        eventsViewModel.init(new EventsRepository(eventId));
        eventsViewModel.getEventDetails(eventId).observe(this, new Observer<Event>() {
            @Override
            public void onChanged(Event event) {
                if (event == null) {
                    Log.e(TAG, "No event " + ConstantsHelper.getPrefsEventId(DashboardActivity.this));
                    return;
                }
                ConferenceApplication.getInstance().setEvent(event);
                onEventReady(event);
            }
        });
    }

    /**
     * An event kept or read without its topics (a returning user, the events list, a process
     * restart) gets them as welcome 2 loads them, the user's chosen ones checked.
     */
    private void onEventReady(Event event) {
        mEvent = event;
        if (event.getEventKeywords().isEmpty()) {
            ProfileContactDetailsSetupActivity.getEventKeywords(this, event.getEventId(), getSignedInUserId(), null);
        }
        ThemeUtil.updateDrawerUI(mThemeUtil, this, mNavigationView, event.getFeatures());
        startListeningForPoints();
    }

    /** The signed-in user's profile for the drawer header, read when the app does not hold it. */
    private void loadUser() {
        User user = ConferenceApplication.getInstance().getCurrentUser();
        if (user != null) {
            showUser(user);
            return;
        }
        String userId = getSignedInUserId();
        if (userId == null) {
            Log.w(TAG, "No signed-in user");
            return;
        }
        UserViewmodel userViewmodel = ViewModelHelper.getViewModelProvider(this, null).get(UserViewmodel.class);
        userViewmodel.init(new UserRepository(userId));
        userViewmodel.getUserData(userId).observe(this, new Observer<User>() {
            @Override
            public void onChanged(User user) {
                if (user != null) {
                    ConferenceApplication.getInstance().setCurrentUser(user);
                    showUser(user);
                }
            }
        });
    }

    private void showUser(final User user) {
        mHeaderNameTextView.setText(getString(R.string.format_user_name, user.getFirstName(), user.getLastName()));
        String userId = getSignedInUserId();
        if (userId == null) {
            return;
        }
        ViewModelProvider provider = ViewModelHelper.getViewModelProvider(this, null);
        FirebaseStorageImageViewModel imageViewModel = provider.get(FirebaseStorageImageViewModel.class);
        imageViewModel.init(new FirebaseStorageImageRepository(null, userId));
        imageViewModel.getUserProfileUri(userId).observe(this, new Observer<Uri>() {
            @Override
            public void onChanged(Uri uri) {
                if (uri != null) {
                    UiUtil.loadImageCircle(DashboardActivity.this, uri, 0, mHeaderPhotoImageView, user.getImageOrientation());
                }
            }
        });
    }

    private void onHeaderClicked() {
        startActivity(ViewProfileActivity.newIntent(this, getSignedInUserId()));
    }

    /**
     * Info is told by its title (its id is 0), and a feature's id is its index in the event's
     * features plus one.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        String title = item.getTitle().toString();
        if (ThemeUtil.DRAWER_INFO.equals(title)) {
            openFeature(ThemeUtil.DRAWER_INFO, title);
        } else if (mEvent != null) {
            openFeature(mEvent.getFeatures().get(item.getItemId() - 1).getFeatureKey().toLowerCase(), title);
        }
        return true;
    }

    /**
     * Shows the screen of a drawer key (ThemeUtil.DRAWER_*) with the item's title.
     */
    private void openFeature(String featureKey, String title) {
        switch (featureKey) {
            case ThemeUtil.DRAWER_INFO:
                changeFragment(InfoFragment.newInstance(), InfoFragment.TAG, false);
                break;

            case ThemeUtil.DRAWER_SPEAKERS:
                changeFragment(SpeakerListFragment.newInstance(title), "SpeakerListFragment", false);
                break;

            case ThemeUtil.DRAWER_EXHIBITORS:
                changeFragment(ExhibitorsListFragment.newInstance(title), ExhibitorsListFragment.TAG, false);
                break;

            case ThemeUtil.DRAWER_SPONSORS:
                changeFragment(SponsorsListFragment.newInstance(title), SponsorsListFragment.TAG, false);
                break;

            case ThemeUtil.DRAWER_GAME_MECHANICS:
                changeFragment(LeaderboardsFragment.newInstance(), "LeaderboardsFragment", false);
                break;

            case ThemeUtil.DRAWER_NEWS_FEED:
                changeFragment(PaginatedNewsFeedFragment.newInstance(title), PaginatedNewsFeedFragment.TAG, false);
                break;

            case ThemeUtil.DRAWER_NETWORKING:
                openNetworking(title);
                break;

            case ThemeUtil.DRAWER_PARTY:
                changeFragment(PartyFeatureFragment.newInstance(), "PartyFeatureFragment", false);
                break;

            case ThemeUtil.DRAWER_SCHEDULE:
                changeFragment(SessionListFragment.newInstance(title, false), SessionListFragment.TAG, false);
                break;

            case ThemeUtil.DRAWER_MY_AGENDA:
                changeFragment(SessionListFragment.newInstance(title, true), SessionListFragment.TAG, false);
                break;

            case ThemeUtil.DRAWER_POLL:
                changeFragment(PollFragment.newInstance(title), "PollFragment", false);
                break;

            case ThemeUtil.DRAWER_DOCUMENTS:
                changeFragment(DocumentsFragment.newInstance(title), "DocumentsFragment", false);
                break;

            case ThemeUtil.DRAWER_FAQ:
                changeFragment(FaqFragment.newInstance(title), "FaqFragment", false);
                break;

            case ThemeUtil.DRAWER_FEEDBACK_FORM:
                changeFragment(FeedbackFragment.newInstance(title), "FeedbackFragment", false);
                break;

            case ThemeUtil.DRAWER_CAMERA:
                startActivity(new Intent(this, NewCameraActivity.class));
                break;

            default:
                // e.g. social-feed: no screen in the app
                Log.w(TAG, "No screen for drawer key " + featureKey);
                break;
        }
    }

    /** Networking opens on its lists when the user has shared networking info, else on the access gate. */
    private void openNetworking(final String title) {
        DatabaseTablesHelper.getEventParticipantNetworkingDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                mEvent.getEventId(), getSignedInUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    changeFragment(NetworkingFragment.newInstance(title), NetworkingFragment.TAG, false);
                } else {
                    changeFragment(NetworkingAccessFragment.newInstance(), "NetworkingAccessFragment", false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, databaseError.getMessage());
            }
        });
    }

    /** Shows the fragment in the content frame; addToBackStack lets Back return to the screen before. */
    public void changeFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    /** The evaluation form is done: back to the info screen. */
    @Override
    public void onFeedbackFormSubmitted() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        openFeature(ThemeUtil.DRAWER_INFO, ThemeUtil.DRAWER_INFO);
    }

    /** Results of requests the dashboard made for its screens go on to them. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected String getSignedInUserId() {
        FirebaseUser firebaseUser = ConferenceApplication.getInstance().getFirebaseUser();
        return firebaseUser != null ? firebaseUser.getUid() : null;
    }

    @Override
    protected String getEventId() {
        return mEvent != null ? mEvent.getEventId() : null;
    }

    @Override
    protected View getSnackBarParentView() {
        return mCoordinatorLayout;
    }
}
