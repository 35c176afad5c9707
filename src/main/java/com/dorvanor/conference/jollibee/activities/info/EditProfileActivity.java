/*
 * Lets the signed-in user edit the profile for the current event: name, contact number, topic
 * keywords, profile photo, the points-notification switch, and links to Facebook, Twitter,
 * LinkedIn and Instagram; it also hosts the sign-out and switch-event dialogs. onCreate fills the
 * views from a User built from the application's current user, and every later edit, link or
 * unlink changes that in-memory user. The save menu item starts a chain: updateUserQuery writes
 * the profile fields, its success callback calls updateKeywords, and that callback either returns
 * at once or calls uploadPhoto first. selectedImageBitmap and hasPhotoFromGallery carry the photo
 * choice from onActivityResult to that chain, and isCameraRoll carries the picker choice into
 * onRequestPermissionsResult.
 */
package com.dorvanor.conference.jollibee.activities.info;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.PixelCopy;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISession;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.profile.UnlinkSocialMediaActivity;
import com.dorvanor.conference.jollibee.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.jollibee.activities.welcome.EventsListActivity;
import com.dorvanor.conference.jollibee.activities.welcome.SignInActivity;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.KeywordAdapter;
import com.dorvanor.conference.jollibee.helpers.AnimationUtil;
import com.dorvanor.conference.jollibee.helpers.CircleTransform;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.ExifUtil;
import com.dorvanor.conference.jollibee.helpers.PermissionUtil;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.instagram.InstagramProfile;
import com.dorvanor.conference.jollibee.instagram.InstagramWebViewActivity;
import com.dorvanor.conference.jollibee.models.FacebookUser;
import com.dorvanor.conference.jollibee.models.Keyword;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.socialmediamodels.LinkedInUserProfile;
import com.dorvanor.conference.jollibee.themed.ThemedActivity;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;
import com.dorvanor.conference.jollibee.views.NegativeCustomDialog;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity that is reached once a user has accessed the edit profile option.
 */
public class EditProfileActivity extends ThemedActivity
        implements
        NegativeCustomDialog.NegativeCustomDialogCallbacks {


    /**
     * Codes 1 to 3 share their values with PermissionUtil's codes in onRequestPermissionsResult.
     * Code 4 is used only for the Instagram web view result.
     */
    public static final int REQUEST_CODE_TAKE_PROFILE_PICTURE = 1;
    /**
     * Sent with the gallery pick intent and matched in onActivityResult when the chosen image
     * comes back.
     */
    public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 2;
    /**
     * Request code for UnlinkSocialMediaActivity; its result carries an "unlink" extra that says
     * which account to clear.
     */
    public static final int REQUEST_CODE_UNLINK = 3;
    private static final String TAG = EditProfileActivity.class.getSimpleName();
    private static final int REQUEST_CODE_INSTAGRAM_PERMISSION = 4;
    /**
     * Constants to decide from which activity we reached this intent.
     */
    public static final String FROM_FRAGMENT = "from_fragment_object";

    // General UI Variables
    private ImageView mProfileImage;
    private Context mContext;
    /**
     * Working user that edits, links and unlinks change in place. It stays null when the
     * application has no current user, and saving then shows a toast and finishes. setCurrentUser
     * hands it back to the application only from the keyword and upload completion callbacks.
     */
    private User user;
    private TextView mNormalToolbarTitleText;
    private TextView textViewFBLabelLink;
    private TextView textViewTwitterLabelLink;
    private TextView textViewLinkedInLabelLink;
    private TextView textViewInstagramLabelLink;
    private TextView textViewFbDisplayName;
    private TextView textViewTwitterDisplayName;
    private TextView textViewLinkedInDisplayName;
    private TextView textViewDisplayNameInstagram;
    private Button buttonFbLink;
    private Button buttonTwitterLink;
    private Button buttonLinkedInLink;
    private Button buttonInstagramLink;
    private EditText editTextFirstName;
    private EditText editTextLastName;
    private EditText editTextCompany;
    private EditText editTextNumber;
    private EditText editTextPosition;
    private CallbackManager mFacebookCallbackManager;
    private TwitterLoginButton mTwitterLoginButton;
    private KeywordAdapter keywordAdapter;
    private ArrayList<Keyword> keywordList;
    private Button mSwitchEventButton;
    private Button mSignOutButton;
    private Button mChangeProfileImageButton;
    private BottomSheetDialog mChangeProfilePhotoBottomSheetDialog;

    // Intent variables
    private boolean isFromFragment = false;
    /**
     * True after a gallery pick, false after a camera shot or a failed load. A gallery image is
     * shown but not kept in selectedImageBitmap, so updateKeywords checks this flag as well to
     * decide whether uploadPhoto must run.
     */
    private boolean hasPhotoFromGallery = false;

    // Database variables
    private DatabaseReference databaseReference;
    /**
     * Destination of the JPEG bytes in every upload path of uploadPhoto and getBitmapFromView.
     */
    private StorageReference profilePhotoReference;

    // Dialog Variables
    private NegativeCustomDialog mSignOutDialog;
    private NegativeCustomDialog mSwitchEventDialog;
    private ProgressDialog mUpdatingProfileProgressDialog;
    private SwitchCompat switchCompatPoints;
    private LinearLayout layoutTopics;
    private RecyclerView recyclerViewKeywords;

    // Image Variables
    private Bitmap selectedImageBitmap;
    /**
     * Each upload's completion reads the download URL from this reference, and that URL is stored
     * as the user's image URL.
     */
    private StorageReference userProfilePictureReference;
    /**
     * True when gallery was chosen in the photo sheet and false for camera.
     * onRequestPermissionsResult reads it to decide which picker to open after a grant.
     */
    private boolean isCameraRoll;
    private View socialMediaLayout;
    private View layoutPointsNotification;

    /**
     * Simple public way to get intent object of this class.
     *
     * @param packageContext {@link Context}
     * @return {@link Intent}
     */
    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, EditProfileActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // FROM_FRAGMENT decides how dismissEditProfileActivity leaves this screen; without extras
        // it stays false, which means finish plus an explicit slide animation.
        if (getIntent().getExtras() != null) {
            isFromFragment = getIntent().getExtras().getBoolean(FROM_FRAGMENT, false);
        }
        mContext = this;

        // All three references need the Firebase user's uid. If any lookup throws, the stack trace
        // is printed and the references set so far stay, the rest remain null; a null
        // databaseReference makes updateUserQuery skip its database write.
        try {
            profilePhotoReference = StorageHelper.getStorageRefWriteForUserProfile(ConferenceApplication.getInstance().getRootFirebaseStorage());
            databaseReference = DatabaseTablesHelper.
                    getUserDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                            ConferenceApplication.getInstance().getFirebaseUser().getUid());
            userProfilePictureReference = StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(),
                    ConferenceApplication.getInstance().getFirebaseUser().getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The working User is built from the application's current user and is left null when
        // either the application instance or its current user is missing.
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getCurrentUser() != null) {
            user = new User(ConferenceApplication.getInstance().getCurrentUser());
        }

        // Dialog Declaration
        mSignOutDialog = NegativeCustomDialog.newInstance(getString(R.string.label_sign_out),
                getString(R.string.body_sign_out_dialog), getString(R.string.label_cancel),
                getString(R.string.label_sign_out));
        mSwitchEventDialog = NegativeCustomDialog.newInstance("Switch Event",
                "Warning this will exit the current event you're viewing", getString(R.string.label_cancel),
                "Exit");

        //Toolbar setup
        mToolbar = SystemUtils.setupToolbar(this, true);
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_close_primary_24dp));
        // The close icon reports RESULT_CANCELED before leaving, so callers can tell a cancel from
        // the RESULT_OK set by a finished save.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });

        //General UI Setup
        mNormalToolbarTitleText = findViewById(R.id.text_toolbar_normal_title);
        mNormalToolbarTitleText.setText(getString(R.string.label_edit_profile));

        mSwitchEventButton = findViewById(R.id.button_switch_event);
        // When the app is configured for a single event, there is nothing to switch to, so the
        // button is hidden.
        if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
            mSwitchEventButton.setVisibility(View.GONE);
        } else {
            mSwitchEventButton.setVisibility(View.VISIBLE);
        }
        mSwitchEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isAdded check stops a second tap from showing the dialog again while it is
                // already up. Any exception from show, such as one thrown after the activity has
                // saved its state, is only printed.
                if (!mSwitchEventDialog.isAdded()) {
                    try {
                        mSwitchEventDialog.show(getSupportFragmentManager(), mSwitchEventDialog.getTag());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mSignOutButton = findViewById(R.id.button_sign_out);
        mSignOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mSignOutDialog.isAdded()) {
                    try {
                        mSignOutDialog.show(getSupportFragmentManager(), mSignOutDialog.getTag());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        layoutTopics = findViewById(R.id.layout_interested_topics);
        // This first read assumes a loaded event; a null keyword list hides the topics. The list
        // and the topics visibility are both recomputed further down.
        keywordList = ConferenceApplication.getInstance().getEvent().getEventKeywords();
        if (keywordList != null && keywordList.size() > 0) {
            layoutTopics.setVisibility(View.VISIBLE);
        } else {
            layoutTopics.setVisibility(View.GONE);
        }

        mUpdatingProfileProgressDialog = UiUtil.initializeProgressDialog(mContext, getString(R.string.prompt_updating_profile));
        // The bottom sheet is built here so it exists before the change-photo button below can
        // show it.
        setupChangeProfilePictureDialog();

        mProfileImage = findViewById(R.id.image_profile_photo);
        mChangeProfileImageButton = findViewById(R.id.button_change_profile_photo);
        mChangeProfileImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChangeProfilePhotoBottomSheetDialog.show();
            }
        });

        socialMediaLayout = findViewById(R.id.linear_layout_social_media_accounts_details);
        // The whole social media section follows the networking preference; the link buttons
        // inside it are wired up either way.
        if(ConstantsHelper.getPrefsNetworkingEnabled(mContext)) {
            socialMediaLayout.setVisibility(View.VISIBLE);
        } else {
            socialMediaLayout.setVisibility(View.GONE);
        }
        // EditText Setup
        editTextFirstName = findViewById(R.id.edit_text_first_name);
        editTextLastName = findViewById(R.id.edit_text_last_name);
        editTextCompany = findViewById(R.id.edit_text_company);
        editTextNumber = findViewById(R.id.edit_text_mobile_number);
        editTextPosition = findViewById(R.id.edit_text_position);
        // Company and position cannot be edited, yet updateUserQuery still reads them, so the
        // values shown here are what gets saved.
        editTextCompany.setEnabled(false);
        editTextPosition.setEnabled(false);

        // Social Media view setup
        textViewFBLabelLink = findViewById(R.id.textview_label_fb);
        textViewTwitterLabelLink = findViewById(R.id.textview_label_twitter);
        textViewLinkedInLabelLink = findViewById(R.id.textview_label_linked_in);
        textViewInstagramLabelLink = findViewById(R.id.textview_label_instagram);
        textViewFbDisplayName = findViewById(R.id.textview_display_name_fb);
        textViewTwitterDisplayName = findViewById(R.id.textview_display_name_twitter);
        textViewLinkedInDisplayName = findViewById(R.id.textview_display_name_linked_in);
        textViewDisplayNameInstagram = findViewById(R.id.textview_display_name_instagram);
        buttonFbLink = findViewById(R.id.button_change_fb_link);
        buttonFbLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty Facebook id counts as linked and opens the unlink screen with
                // social_code 0; an empty or null id starts the Facebook login instead. The
                // Twitter, LinkedIn and Instagram buttons below follow the same pattern with codes
                // 1, 2 and 3, and these match the cases handled under REQUEST_CODE_UNLINK in
                // onActivityResult.
                if(user != null && user.getFacebookId() != null && user.getFacebookId().length() > 0) {
                    Intent intent = new Intent(mContext, UnlinkSocialMediaActivity.class);
                    intent.putExtra("social_code", 0);
                    startActivityForResult(intent, REQUEST_CODE_UNLINK);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                } else {
                    linkFacebook();
                }
            }
        });
        buttonTwitterLink = findViewById(R.id.button_change_twitter_link);
        buttonTwitterLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(user != null && user.getTwitterScreenName() != null && user.getTwitterScreenName().length() > 0) {
                    Intent intent = new Intent(mContext, UnlinkSocialMediaActivity.class);
                    intent.putExtra("social_code", 1);
                    startActivityForResult(intent, REQUEST_CODE_UNLINK);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                } else {
                    // Clicks the TwitterLoginButton that setupSocialMediaVariables builds but
                    // never adds to the layout. Its result comes back through onActivityResult,
                    // which forwards it to that button, and the button then calls the Twitter
                    // callback.
                    mTwitterLoginButton.callOnClick();
                }
            }
        });
        buttonLinkedInLink = findViewById(R.id.button_change_linkedin_link);
        buttonLinkedInLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(user != null && user.getLinkedinId() != null && user.getLinkedinId().length() > 0) {
                    Intent intent = new Intent(mContext, UnlinkSocialMediaActivity.class);
                    intent.putExtra("social_code", 2);
                    startActivityForResult(intent, REQUEST_CODE_UNLINK);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                } else {
                    linkLinkedIn();
                }
            }
        });
        buttonInstagramLink = findViewById(R.id.button_change_instagram_link);
        buttonInstagramLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(user != null && user.getInstagramUsername() != null
                        && user.getInstagramUsername().length() > 0) {
                    Intent intent = new Intent(mContext, UnlinkSocialMediaActivity.class);
                    intent.putExtra("social_code", 3);
                    startActivityForResult(intent, REQUEST_CODE_UNLINK);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                } else {
                    linkInstagram();
                }
            }
        });

        // Checkbox recycler view setup
        recyclerViewKeywords = findViewById(R.id.recycler_view_topics);
        recyclerViewKeywords.setLayoutManager(new LinearLayoutManager(mContext));

        // The keyword list is rebuilt with a null-checked lookup, giving the adapter its own
        // ArrayList. The ArrayList copy holds the same Keyword objects, so the setChecked calls
        // below also change the keywords held by the event.
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords() != null) {
            keywordList = new ArrayList<>(ConferenceApplication.getInstance()
                    .getEvent().getEventKeywords());
        } else {
            keywordList = new ArrayList<>();
        }

        // Preset user chosen keywords
        for (int i = 0; i < keywordList.size(); i++) {
            if(user != null && user.getChosenKeywords() != null) {
                for (Keyword keyword : user.getChosenKeywords()) {
                    if (keywordList.get(i).getKeywordId().equals(keyword.getKeywordId())) {
                        keywordList.get(i).setChecked(keyword.isChecked());
                        break;
                    }
                }
            }
        }

        layoutTopics = findViewById(R.id.layout_interested_topics);
        keywordAdapter = new KeywordAdapter(mContext, keywordList, true);
        recyclerViewKeywords.setAdapter(keywordAdapter);

        switchCompatPoints = findViewById(R.id.switch_points);
        // The switch starts from the stored preference and is written back only when the save menu
        // item is pressed.
        switchCompatPoints.setChecked(ConstantsHelper.isPrefsPointsNotificationOn(mContext));
        layoutPointsNotification = findViewById(R.id.layout_points_notification);
        if(ConstantsHelper.getPrefsLeaderboardEnabled(mContext)) {
            layoutPointsNotification.setVisibility(View.VISIBLE);
        } else {
            layoutPointsNotification.setVisibility(View.GONE);
        }

        // This final visibility rule hides the topics only when an event is loaded and its keyword
        // list is null or empty. When the application or event is missing, the section stays
        // visible with the empty list built above.
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null
                && ((ConferenceApplication.getInstance().getEvent().getEventKeywords() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() <= 0) || ConferenceApplication.getInstance().getEvent().getEventKeywords() == null)) {
            layoutTopics.setVisibility(View.GONE);
        } else {
            layoutTopics.setVisibility(View.VISIBLE);
        }
        // setupSocialMediaVariables creates the Facebook callback manager and the Twitter button
        // that onActivityResult forwards to, so it must finish before any activity result arrives.
        setDetails();
        updateSocialMediaDetails();
        setupSocialMediaVariables();
    }

    /**
     * Sets the current user image and details in the UI.
     */
    private void setDetails() {
        // With a null user, the views keep their layout defaults. The photo is loaded only when an
        // image URL exists, using the user's stored orientation so the circle crop is shown the
        // right way up.
        if (user != null) {
            if (user.getImageUrl() != null) {
                UiUtil.loadImageCircle(mContext, user.getImageUrl(), R.drawable.img_profile_picture_placeholder_large,
                        mProfileImage, Integer.valueOf(user.getImageOrientation()));
            }

            editTextFirstName.setText(user.getFirstName());
            editTextLastName.setText(user.getLastName());
            editTextCompany.setText(user.getCompany());
            editTextNumber.setText(user.getContactNumber());
            editTextPosition.setText(user.getPosition());
        }
    }

    private void updateSocialMediaDetails() {
        // The four blocks work the same way: a non-empty id, screen name or username marks the
        // account as linked, with the icon tinted and the label coloured in the event's primary
        // colour. Otherwise the unlinked icon and hint colour are set and the display name is
        // hidden. Facebook and LinkedIn show the user's own first and last name, Twitter shows the
        // screen name through a format string, and Instagram shows the username. This method runs
        // again after every link and unlink result.
        if(user != null && user.getFacebookId() != null && user.getFacebookId().length() > 0) {
            ThemeUtil.tintTextViewDrawableLeft(mContext, textViewFBLabelLink,
                    R.drawable.ic_facebook_linked_small, mThemeUtil.getPrefsEventPrimaryColor());
            textViewFBLabelLink.setTextColor(mThemeUtil.getPrefsEventPrimaryColor());
            textViewFbDisplayName.setText(user.getFirstName() + " " + user.getLastName());
        } else {
            textViewFBLabelLink.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_facebook_unlink_small, 0, 0, 0);
            textViewFBLabelLink.setTextColor(ContextCompat.getColor(mContext, R.color.colorEditTextHintTextColor));
            textViewFbDisplayName.setVisibility(View.GONE);
        }

        if(user != null && user.getTwitterScreenName() != null && user.getTwitterScreenName().length() > 0) {
            ThemeUtil.tintTextViewDrawableLeft(mContext, textViewTwitterLabelLink,
                    R.drawable.ic_twitter_linked_small, mThemeUtil.getPrefsEventPrimaryColor());
            textViewTwitterLabelLink.setTextColor(mThemeUtil.getPrefsEventPrimaryColor());
            textViewTwitterDisplayName.setText(String.format(Locale.getDefault(),
                    getString(R.string.format_twitter), user.getTwitterScreenName()));
        } else {
            textViewTwitterLabelLink.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_twitter_unlink_small, 0, 0, 0);
            textViewTwitterLabelLink.setTextColor(ContextCompat.getColor(mContext, R.color.colorEditTextHintTextColor));
            textViewTwitterDisplayName.setVisibility(View.GONE);
        }

        if(user != null && user.getLinkedinId() != null && user.getLinkedinId().length() > 0) {
            ThemeUtil.tintTextViewDrawableLeft(mContext, textViewLinkedInLabelLink,
                    R.drawable.ic_linkedin_linked_small, mThemeUtil.getPrefsEventPrimaryColor());
            textViewLinkedInLabelLink.setTextColor(mThemeUtil.getPrefsEventPrimaryColor());
            textViewLinkedInDisplayName.setText(user.getFirstName() + " " + user.getLastName());
        } else {
            textViewLinkedInLabelLink.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_linkedin_unlink_small, 0, 0, 0);
            textViewLinkedInLabelLink.setTextColor(ContextCompat.getColor(mContext, R.color.colorEditTextHintTextColor));
            textViewLinkedInDisplayName.setVisibility(View.GONE);
        }

        if(user != null && user.getInstagramUsername() != null && user.getInstagramUsername().length() > 0) {
            ThemeUtil.tintTextViewDrawableLeft(mContext, textViewInstagramLabelLink,
                    R.drawable.ic_instagram_linked_small, mThemeUtil.getPrefsEventPrimaryColor());
            textViewInstagramLabelLink.setTextColor(mThemeUtil.getPrefsEventPrimaryColor());
            textViewDisplayNameInstagram.setText(user.getInstagramUsername());
        } else {
            textViewInstagramLabelLink.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_instagram_unlink_small, 0,0, 0);
            textViewInstagramLabelLink.setTextColor(ContextCompat.getColor(mContext, R.color.colorEditTextHintTextColor));
            textViewDisplayNameInstagram.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // A NullPointerException from the back handling or the transition is caught and printed.
        // If super throws, the slide animation is skipped.
        try {
            super.onBackPressed();
            AnimationUtil.slideToBottomTransition(this);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_update_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item starts updateUserQuery, which finishes the screen on its own once the save
        // chain completes. The points preference is stored right away, whether or not the save
        // later succeeds, and it is stored even when the user was null and finish was already
        // called.
        int id = item.getItemId();
        switch (id) {
            case R.id.item_update_profile:
                Log.i(TAG, "User updated profile");
                if (user != null) {
                    updateUserQuery();
                } else {
                    ToastUtil.makeToast(mContext, "Sorry! Something went wrong please try again!");
                    finish();
                }
                ConstantsHelper.setPrefsPointsNotification(mContext, switchCompatPoints.isChecked());
                return true;
            default:
                Log.w(TAG, "No implementation yet for menu item: " + id);
                break;
        }
        return false;
    }

    @Override
    public void onNegativePressed() {

    }

    @Override
    public void onPositivePressed() {
        // Only the dialog that is currently added decides the action. Sign out removes this
        // device's push token and then logs out; switch event clears the stored event id and
        // activity area URI and opens the events list. Any exception along the way, for example
        // from a missing Firebase user, falls back to logging out and opening sign-in.
        try {
            if(mSignOutDialog != null && mSignOutDialog.isAdded()) {
                deletePushNotifTokenFromFirebase(ConferenceApplication.getInstance()
                        .getFirebaseUser().getUid());
            } else if(mSwitchEventDialog != null && mSwitchEventDialog.isAdded()) {
                ConstantsHelper.removeEventId();
                ConstantsHelper.removeActivityAreaUri();
                startActivity(EventsListActivity.newIntent(mContext));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ConferenceApplication.getInstance().logout(mContext);
            startActivity(SignInActivity.newIntent(mContext));
        }
    }

    /**
     * Clear push notification device token in firebase so that user will not received
     * notifications when logged out.
     * @param userId id of the current user
     */
    public void deletePushNotifTokenFromFirebase(String userId) {
        // The token entry is keyed by a device identifier under user-company-registration-tokens,
        // then the user id, then a fixed segment. Writing null deletes that entry. On Android O
        // and later, Build.getSerial needs READ_PHONE_STATE; without it nothing is deleted, but
        // logout and sign-in still happen. On any version, a null serial or the literal string
        // "null" falls back to Settings.Secure.ANDROID_ID as the key.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PermissionUtil permissionUtil = new PermissionUtil(this, Manifest.permission.READ_PHONE_STATE);
            if (permissionUtil.isPermissionGranted()) {
                String serialNumber = Build.getSerial();
                if (serialNumber == null || serialNumber.equals("null")) {
                    String androidId = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens")
                            .child(userId).child("WoLvsgauFuZotSwQvm5yK5QaaV22").child(androidId)
                            .setValue(null);
                } else {
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens")
                            .child(userId).child("WoLvsgauFuZotSwQvm5yK5QaaV22").child(serialNumber)
                            .setValue(null);
                }
            }
            ConferenceApplication.getInstance().logout(mContext);
            startActivity(SignInActivity.newIntent(mContext));
        } else {
            if (Build.SERIAL == null || Build.SERIAL.equals("null")) {
                String androidId = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens")
                        .child(userId).child("WoLvsgauFuZotSwQvm5yK5QaaV22").child(androidId)
                        .setValue(null);
            } else {
                FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens")
                        .child(userId).child("WoLvsgauFuZotSwQvm5yK5QaaV22").child(Build.SERIAL)
                        .setValue(null);
            }
            ConferenceApplication.getInstance().logout(mContext);
            startActivity(SignInActivity.newIntent(mContext));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result goes to the Facebook, Twitter and LinkedIn SDKs first, because each one
        // checks the request code itself. Only after that does this activity handle its own codes.
        // A result other than RESULT_OK skips all of the local cases, including unlink and
        // Instagram.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, intent);
        mTwitterLoginButton.onActivityResult(requestCode, resultCode, intent);
        LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The camera intent has no output URI, so the image comes back as the small bitmap
                // in the "data" extra. It becomes selectedImageBitmap, which on its own makes
                // updateKeywords call uploadPhoto and upload these pixels directly.
                case REQUEST_CODE_TAKE_PROFILE_PICTURE:
                    try {
                        hasPhotoFromGallery = false;
                        Bundle extras = intent.getExtras();
                        if(selectedImageBitmap != null) {
                            selectedImageBitmap.recycle();
                            selectedImageBitmap = null;
                        }
                        selectedImageBitmap = (Bitmap) extras.get("data");
                        UiUtil.loadImageCircle(mContext, selectedImageBitmap,
                                R.drawable.img_profile_picture_placeholder_large, mProfileImage);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        hasPhotoFromGallery = false;
                        ToastUtil.makeToast(mContext, "Sorry, an out of memory error has occurred");
                    }
                    break;
                case REQUEST_CODE_READ_EXTERNAL_STORAGE:
                    try {
                        Uri resultUri = intent.getData();
                        final InputStream imageStream = getContentResolver().openInputStream(resultUri);
                        try {
                            // A URI whose string contains "files" is treated as a file path and
                            // decoded with decodeFile; any other URI is decoded from the
                            // already-open stream. In both branches ExifUtil corrects the
                            // rotation, the result is drawn into the image view only, and
                            // selectedImageBitmap is left null. uploadPhoto therefore later reads
                            // the pixels back from the view. The finally block closes the stream
                            // on both branches.
                            if (resultUri.toString().contains("files")) {
                                hasPhotoFromGallery = true;
                                Log.e(TAG, "Loading image from file");

                                if(selectedImageBitmap != null) {
                                    selectedImageBitmap.recycle();
                                    selectedImageBitmap = null;
                                }
                                File myFile = new File(resultUri.getPath());
                                Bitmap rotatedBitmap = ExifUtil
                                        .rotateBitmap(mContext,
                                                Uri.fromFile(myFile),
                                                BitmapFactory.decodeFile(myFile.getPath()));
                                UiUtil.loadImageCircle(mContext, rotatedBitmap,
                                        R.drawable.img_profile_picture_placeholder_large,
                                        mProfileImage);
                            } else {
                                hasPhotoFromGallery = true;
                                Log.e(TAG, "Attached photo");
                                if(selectedImageBitmap != null) {
                                    selectedImageBitmap.recycle();
                                    selectedImageBitmap = null;
                                }
                                Bitmap rotatedBitmap = ExifUtil
                                        .rotateBitmap(mContext, resultUri,
                                                BitmapFactory.decodeStream(imageStream));
                                UiUtil.loadImageCircle(mContext, rotatedBitmap,
                                        R.drawable.img_profile_picture_placeholder_large,
                                        mProfileImage);
                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            hasPhotoFromGallery = false;
                            ToastUtil.makeToast(mContext, "Sorry, an out of memory error has occurred");
                        } finally {
                            try {
                                imageStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (FileNotFoundException fe) {
                        hasPhotoFromGallery = false;
                        Log.e(TAG, "Error in retrieving photo", fe);
                    }
                    break;
                case REQUEST_CODE_INSTAGRAM_PERMISSION:
                    if(resultCode == Activity.RESULT_OK) {
                        if(intent != null) {
                            // The web view activity returns an InstagramProfile. Its username goes
                            // on the user and its access token into preferences; nothing is
                            // written to the database here.
                            InstagramProfile instagramProfile = intent
                                    .getParcelableExtra(InstagramWebViewActivity.EXTRA_INSTAGRAM_PROFILE);
                            Log.i(TAG, "Retrieved instagram profile: " + instagramProfile.toString());
                            Toast.makeText(mContext, "Link successful", Toast.LENGTH_SHORT).show();
                            user.setInstagramUsername(instagramProfile.getUser().getUsername());
                            ConstantsHelper.setPrefsUserInstagramAccessToken(mContext, instagramProfile.getAccessToken());
                            updateSocialMediaDetails();
                        } else {
                            Log.w(TAG, "Instagram profile data is null");
                            Toast.makeText(mContext, "Failed to link. Please try again later.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case REQUEST_CODE_UNLINK:
                    // The unlink screen reports which account was removed under the "unlink"
                    // extra. Codes 0 to 3 clear the Facebook id, Twitter screen name, LinkedIn id
                    // or Instagram username to an empty string, which updateSocialMediaDetails
                    // reads as unlinked. A missing extra gives -1, which changes nothing but still
                    // refreshes the view.
                    if(intent != null) {
                        int socialCode = intent.getIntExtra("unlink", -1);
                        if(user != null) {
                            switch (socialCode) {
                                case 0:
                                    user.setFacebookId("");
                                    break;
                                case 1:
                                    user.setTwitterScreenName("");
                                    break;
                                case 2:
                                    user.setLinkedinId("");
                                    break;
                                case 3:
                                    user.setInstagramUsername("");
                                    break;
                            }
                        }
                        updateSocialMediaDetails();
                    }
                    break;
            }
        } else {
            Log.w(TAG, "User cancelled request");
        }
    }

    /**
     * Loads the given bitmap into the image view as a circle.
     *
     * @param context   The context of the activity
     * @param bitmap    The image in the form of a {@link Bitmap} object
     * @param imageView The image view attached to the current activity
     */
    public void loadImage(final Context context, final Bitmap bitmap, final ImageView imageView) {
        Log.e(TAG, "Loading Photo");

        // The bitmap is written out by UiUtil.getImageUri so Picasso can load it by URI with a
        // circle crop. The saved URI is removed only on success; after an error it is left in
        // place.
        final Uri uri = UiUtil.getImageUri(context, bitmap);
        com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Image loading successful");
                UiUtil.removeSaveUri(context, uri);
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "Image loading failed");
            }
        };

        ConferenceApplication.sPicasso
                .load(uri)
                .transform(new CircleTransform())
                .placeholder(R.drawable.img_profile_picture_placeholder_large)
                .fit()
                .into(imageView, callback);
    }

    /**
     * Uploads the chosen profile photo to storage and stores its download url in the user.
     */

    private void uploadPhoto() {
        // There are three upload paths. A live selectedImageBitmap, which only comes from the
        // camera, is compressed and uploaded directly. Otherwise, on Android O and later, the
        // image view is captured through getBitmapFromView, and on older versions through the
        // view's drawing cache. Each path compresses at JPEG quality 100, uploads with an
        // image/jpeg content type, fetches a download URL, stores it on the user and closes the
        // screen.
        try {
            Log.e(TAG, "Uploading Photo");
            StorageMetadata imageMetadata = new StorageMetadata
                    .Builder()
                    .setContentType("image/jpeg")
                    .build();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            if (selectedImageBitmap != null && !selectedImageBitmap.isRecycled()) {
                selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                final byte[] faceImage = outputStream.toByteArray();
                profilePhotoReference
                        .putBytes(faceImage, imageMetadata)
                        .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                // The upload task is chained into a download URL request. On
                                // failure the toast and dialog dismissal are posted to the UI
                                // thread, and the Uri task that follows does not succeed, so the
                                // completion listener below takes no action.
                                if (task.isSuccessful()) {
                                    return userProfilePictureReference.getDownloadUrl();
                                } else {
                                    Log.e(TAG, "Task not successful", task.getException());
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                UiUtil.showToastMessage(mContext, "Sorry, your profile photo failed to upload, please try again");
                                                mUpdatingProfileProgressDialog.dismiss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    return null;
                                }
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(@NonNull Task<Uri> task) {
                                // A successful upload recycles and clears the source bitmap, then
                                // stores the download Uri on the user and hands the user to the
                                // application before closing. The progress dialog is not dismissed
                                // here; onStop dismisses it as the activity goes away.
                                if (task.isSuccessful()) {
                                    if (selectedImageBitmap != null) {
                                        selectedImageBitmap.recycle();
                                    }

                                    selectedImageBitmap = null;
                                    if (user != null) {
                                        Log.e("TAG", "Upload url is: " + String.valueOf(task.getResult()));
                                        user.setImageUrl(task.getResult());
                                        if (ConferenceApplication.getInstance() != null) {
                                            ConferenceApplication.getInstance().setCurrentUser(user);
                                        }
                                    }
                                    dismissEditProfileActivity();
                                }
                            }
                        });
            } else {
                // This branch covers gallery picks and any recycled bitmap; the pixels currently
                // shown in mProfileImage are uploaded instead. An IllegalArgumentException from a
                // zero-sized view is caught and printed, and no upload happens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        getBitmapFromView(mProfileImage);
                    } catch(IllegalArgumentException illegalArgumentException) {
                        illegalArgumentException.printStackTrace();
                    }
                } else {
                    if (selectedImageBitmap != null) {
                        selectedImageBitmap = null;
                    }

                    // The drawing cache is built on demand, so the JPEG matches what the
                    // circle-cropped view last drew. It is destroyed only when the upload fails.
                    if (mProfileImage.getDrawingCache() == null) {
                        mProfileImage.buildDrawingCache();
                    }

                    mProfileImage.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    final byte[] faceImage = outputStream.toByteArray();
                    profilePhotoReference
                            .putBytes(faceImage, imageMetadata)
                            .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                @Override
                                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                    if (task.isSuccessful()) {
                                        return userProfilePictureReference.getDownloadUrl();
                                    } else {
                                        mProfileImage.destroyDrawingCache();
                                        ((Activity) mContext).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    UiUtil.showToastMessage(mContext, "Sorry, your profile photo failed to upload, please try again");
                                                    mUpdatingProfileProgressDialog.dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        return null;
                                    }
                                }
                            })
                            .addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(@NonNull Task<Uri> task) {
                                    if (task.isSuccessful()) {
                                        if (selectedImageBitmap != null) {
                                            selectedImageBitmap.recycle();
                                        }

                                        selectedImageBitmap = null;
                                        if (user != null) {
                                            Log.e("TAG", "Upload url is: " + String.valueOf(task.getResult()));
                                            user.setImageUrl(task.getResult());
                                            if (ConferenceApplication.getInstance() != null) {
                                                ConferenceApplication.getInstance().setCurrentUser(user);
                                            }
                                        }
                                        dismissEditProfileActivity();
                                    } else {
                                        Log.e(TAG, "Exception Occurred: ", task.getException());
                                    }
                                }
                            });
                }
            }
        } catch (OutOfMemoryError error) {
            Log.e("OOM", "OOM HAS OCCURRED", error);
            ToastUtil.makeToast(mContext, "OOM Error Occurred please upload a lower resolution photo");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void getBitmapFromView(View view) throws IllegalArgumentException {
        // Bitmap.createBitmap throws IllegalArgumentException when the view's width or height is
        // zero, which the caller catches. The copy rectangle is the view's bounds in window
        // coordinates; for example, a 200 by 200 view at window position (40, 300) copies the
        // rectangle (40, 300, 240, 500).
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        final int[] locationOfViewInWindow = new int[2];
        view.getLocationInWindow(locationOfViewInWindow);

        PixelCopy.request(getWindow(), new Rect(locationOfViewInWindow[0],
                        locationOfViewInWindow[1], locationOfViewInWindow[0] + view.getWidth(),
                        locationOfViewInWindow[1] + view.getHeight()), bitmap,
                new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int copyResult) {
                        // Pixels are uploaded only when PixelCopy reports SUCCESS, and any other
                        // result ends the save without an upload. The listener runs on the
                        // Handler's thread, here the thread that created it, which is the caller's
                        // main thread.
                        if (copyResult == PixelCopy.SUCCESS) {
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            StorageMetadata imageMetadata = new StorageMetadata
                                    .Builder()
                                    .setContentType("image/jpeg")
                                    .build();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            final byte[] faceImage = outputStream.toByteArray();
                            profilePhotoReference
                                    .putBytes(faceImage, imageMetadata)
                                    .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                        @Override
                                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                            if (task.isSuccessful()) {
                                                return userProfilePictureReference.getDownloadUrl();
                                            } else {
                                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            UiUtil.showToastMessage(mContext, "Sorry, your profile photo failed to upload, please try again");
                                                            mUpdatingProfileProgressDialog.dismiss();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                                return null;
                                            }
                                        }
                                    })
                                    .addOnCompleteListener(new OnCompleteListener<Uri>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Uri> task) {
                                            if (task.isSuccessful()) {
                                                if (selectedImageBitmap != null) {
                                                    selectedImageBitmap.recycle();
                                                }

                                                selectedImageBitmap = null;
                                                if (user != null) {
                                                    Log.e("TAG", "Upload url is: " + String.valueOf(task.getResult()));
                                                    user.setImageUrl(task.getResult());
                                                    if (ConferenceApplication.getInstance() != null) {
                                                        ConferenceApplication.getInstance().setCurrentUser(user);
                                                    }
                                                }
                                                dismissEditProfileActivity();
                                            } else {
                                                Log.e(TAG, "Exception Occurred: ", task.getException());
                                            }
                                        }
                                    });
                        }
                    }
                }, new Handler());
    }


    /**
     * Sets up the pop up dialog to change the profile picture
     */
    private void setupChangeProfilePictureDialog() {
        // Each button sets isCameraRoll and dismisses the sheet before checking permission, so the
        // choice is already recorded if the picker has to be opened later from
        // onRequestPermissionsResult. When the permission check reports false, neither listener
        // starts anything itself.
        mChangeProfilePhotoBottomSheetDialog = new BottomSheetDialog(mContext);
        mChangeProfilePhotoBottomSheetDialog.setCancelable(true);
        View changePhotoBottomSheet = LayoutInflater.from(mContext).inflate(R.layout.dialog_change_profile_photo, null, false);

        Button choosePhotoButton = changePhotoBottomSheet.findViewById(R.id.button_gallery);
        choosePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCameraRoll = true;
                mChangeProfilePhotoBottomSheetDialog.dismiss();
                PermissionUtil permissionUtil = new PermissionUtil(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
                if(permissionUtil.isPermissionGranted()) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                }
            }
        });

        Button takePhotoButton = changePhotoBottomSheet.findViewById(R.id.button_take_picture);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCameraRoll = false;
                mChangeProfilePhotoBottomSheetDialog.dismiss();
                PermissionUtil permissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);
                if (permissionUtil.isPermissionGranted()) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Without an app that can handle ACTION_IMAGE_CAPTURE, resolveActivity returns
                    // null and the tap does nothing.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                    }
                }
            }
        });
        mChangeProfilePhotoBottomSheetDialog.setContentView(changePhotoBottomSheet);
    }

    /* Firebase query
     * */
    private void updateUserQuery() {
        // A blank first name, last name, contact number or company keeps the user's previous
        // value, but a blank position is saved as an empty string. For example, clearing the last
        // name leaves the old last name on the user, while clearing the position erases it.
        String firstName = editTextFirstName.getText().toString();
        String lastName = editTextLastName.getText().toString();
        String company = editTextCompany.getText().toString();
        String position = editTextPosition.getText().toString();
        String contactNumber = editTextNumber.getText().toString();

        if(!TextUtils.isEmpty(firstName)) {
            user.setFirstName(firstName);
        }

        if(!TextUtils.isEmpty(lastName)) {
            user.setLastName(lastName);
        }

        if(!TextUtils.isEmpty(contactNumber)) {
            user.setContactNumber(contactNumber);
        }

        if(!TextUtils.isEmpty(company)) {
            user.setCompany(company);
        }

        if(!TextUtils.isEmpty(position)) {
            user.setPosition(position);
        } else {
            user.setPosition("");
        }

        // Keywords come from the adapter's current check states. The progress dialog stays up
        // until updateKeywords, an error, or onStop dismisses it.
        user.setChosenKeywords(keywordAdapter.getKeywords());
        mUpdatingProfileProgressDialog.show();

        if(databaseReference != null) {
            databaseReference.updateChildren(user.toEditProfile(), new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // Success sets RESULT_OK and moves on to the keyword write. A failure shows
                    // the network error toast, dismisses the dialog and stays on the screen, so
                    // neither the keywords nor the photo are written.
                    if (databaseError == null) {
                        Log.i(TAG, "Successfully updated user details");
                        setResult(RESULT_OK);
                        updateKeywords();
                    } else {
                        Log.e(TAG, "Error in updating user", databaseError.toException());
                        try {
                            UiUtil.showToastMessage(mContext, getString(R.string.message_network_error));
                            mUpdatingProfileProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Cancels any onDisconnect operations queued at the user's database location.
            databaseReference.onDisconnect().cancel();
        }
    }

    /**
     * Update the keywords chosen in firebase.
     */
    private void updateKeywords() {
        // Keywords are written as a map from keyword id to true or null; a null value in
        // updateChildren deletes that child. For example, with a checked and b unchecked the map
        // is {a: true, b: null}, so a is stored and b removed under event-user-keywords, then the
        // event id, then the current Firebase uid.
        ArrayList<Keyword> keywords = keywordAdapter.getKeywords();
        Map<String, Object> keywordMap = new HashMap<>();
        for (Keyword keyword : keywords) {
            if (keyword.isChecked()) {
                keywordMap.put(keyword.getKeywordId(), true);
            } else {
                keywordMap.put(keyword.getKeywordId(), null);
            }
        }

        ConferenceApplication.getInstance().
                getRootFirebaseDatabaseReference()
                .child("event-user-keywords")
                .child(ConferenceApplication.getInstance().getEvent().getEventId())
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .updateChildren(keywordMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        // On success the user's chosen keywords are refreshed before the photo
                        // decision. After a failed keyword write, the same photo decision still
                        // runs, and the save continues without the keywords.
                        if (databaseError == null) {
                            try {
                                mUpdatingProfileProgressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "Updating of user keywords succeeded");
                            if (user != null) {
                                user.setChosenKeywords(keywordAdapter.getKeywords());
                                if (ConferenceApplication.getInstance() != null) {
                                    ConferenceApplication.getInstance().setCurrentUser(user);
                                }
                            }

                            // When no camera bitmap is held and no gallery image was picked, the
                            // save ends here. Otherwise uploadPhoto runs after the progress dialog
                            // has already been dismissed, and the screen closes when the upload
                            // completes.
                            if (selectedImageBitmap == null && !hasPhotoFromGallery) {
                                if (ConferenceApplication.getInstance() != null) {
                                    ConferenceApplication.getInstance().setCurrentUser(user);
                                }
                                try {
                                    mUpdatingProfileProgressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dismissEditProfileActivity();
                            } else {
                                uploadPhoto();
                            }
                        } else {
                            if (selectedImageBitmap == null && !hasPhotoFromGallery) {
                                if (ConferenceApplication.getInstance() != null) {
                                    ConferenceApplication.getInstance().setCurrentUser(user);
                                }
                                try {
                                    mUpdatingProfileProgressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dismissEditProfileActivity();
                            } else {
                                uploadPhoto();
                            }
                        }
                    }
                });
    }

    /**
     * Return to previous activity
     */
    private void dismissEditProfileActivity() {
        // Both branches set RESULT_OK. A caller that is a fragment gets a plain back navigation,
        // which adds the slide animation in onBackPressed. Other callers get a result intent that
        // names ViewProfileActivity, followed by finish and the slide animation.
        if (isFromFragment) {
            setResult(RESULT_OK);
            onBackPressed();
        } else {
            setResult(RESULT_OK, new Intent(mContext, ViewProfileActivity.class));
            finish();
            AnimationUtil.slideToBottomTransition((AppCompatActivity) mContext);
        }
    }

    /**
     * Setup social media variables and listeners.
     */
    private void setupSocialMediaVariables() {
        // The callback manager must exist before linkFacebook registers with it and before
        // onActivityResult forwards results to it.
        mFacebookCallbackManager = CallbackManager.Factory.create();

        mTwitterLoginButton = new TwitterLoginButton(mContext);
        mTwitterLoginButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Log.i(TAG, "Twitter login successful");
                // A successful login only stores the screen name on the user and refreshes the
                // view. The active Twitter session is then cleared, so the SDK keeps no session
                // after the link.
                if (result.data != null) {
                    String twitterScreenName = result.data.getUserName();
                    if(user != null) {
                        user.setTwitterScreenName(twitterScreenName);
                    }
                    updateSocialMediaDetails();
                } else {
                    Log.w(TAG, "Result data is null");
                }
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
            }

            @Override
            public void failure(TwitterException exception) {
                Log.e(TAG, "Twitter login failed", exception);
            }
        });
    }

    /**
     * Login to Facebook using Facebook SDK.
     */
    private void linkFacebook() {
        // The callback is registered right after the login starts. That works because the login
        // result only arrives later, through onActivityResult and the callback manager.
        LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList("public_profile"));
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i(TAG, "Facebook login successful: " + loginResult.getAccessToken().toString());

                // Retrieving required data from Facebook
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                FacebookRequestError error = response.getError();
                                if(error != null) {
                                    Log.e(TAG, "Error code received: " + error.getErrorCode());
                                } else {
                                    // The Graph "me" request asks for id, name and link. The
                                    // naming policy maps underscore-separated JSON keys onto
                                    // camel-case fields, but only the id is stored on the user.
                                    // After a successful request the SDK is logged out, so it
                                    // keeps no Facebook login. A Graph error only logs its code.
                                    Gson gson = new GsonBuilder().
                                            setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).
                                            create();
                                    FacebookUser facebookUser = gson.fromJson(object.toString(), FacebookUser.class);
                                    Log.i(TAG, "Retrieved Facebook user: " + facebookUser.toString());
                                    if(user != null) {
                                        user.setFacebookId(facebookUser.getId());
                                    }
                                    updateSocialMediaDetails();
                                    LoginManager.getInstance().logOut();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,link");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(TAG, "Facebook login error: " + exception.getMessage(), exception);
            }
        });
    }

    /**
     * Opens the Instagram login web view.
     */
    private void linkInstagram() {
        Intent intent = InstagramWebViewActivity.newIntent(mContext);
        startActivityForResult(intent, REQUEST_CODE_INSTAGRAM_PERMISSION);
    }

    private void linkLinkedIn() {
        // The session asks only for the basic profile scope. After a successful auth, a profile
        // GET is sent, and the access token's presence is logged, not its value.
        LISessionManager.getInstance(getApplicationContext()).init((Activity) mContext,
                Scope.build(Scope.R_BASICPROFILE), new AuthListener() {
                    @Override
                    public void onAuthSuccess() {
                        Log.i(TAG, "LinkedIn login successful");
                        LISession linkedInSession = LISessionManager.getInstance(getApplicationContext()).getSession();
                        Object accessToken = linkedInSession.getAccessToken();
                        Log.d(TAG, "Retrieved session: " + (accessToken != null ? "access token present" : "no access token"));

                        // Retrieve required data from LinkedIn
                        APIHelper apiHelper = APIHelper.getInstance(getApplicationContext());
                        String requestURL = "https://api.linkedin.com/v1/people/~?format=json";
                        apiHelper.getRequest(mContext, requestURL, new ApiListener() {
                            @Override
                            public void onApiSuccess(ApiResponse result) {
                                Log.i(TAG, "LinkedIn success response code: " + result.getStatusCode());
                                Log.i(TAG, "LinkedIn response details: " + result.getResponseDataAsString());
                                JSONObject json;
                                Gson gson;
                                int statusCode = result.getStatusCode();
                                // Only a 200 response is parsed. What the app stores as the
                                // LinkedIn id is the URL from the profile's site-standard-profile
                                // request, and any non-empty value there marks LinkedIn as linked.
                                switch (statusCode) {
                                    case 200:
                                        json = result.getResponseDataAsJson();
                                        gson = new Gson();
                                        LinkedInUserProfile linkedInUserProfile = gson.fromJson(json.toString(), LinkedInUserProfile.class);
                                        Log.d(TAG, "Retrieved LinkedIn User: " + linkedInUserProfile.toString());
                                        if(user != null) {
                                            user.setLinkedinId(linkedInUserProfile
                                                    .getSiteStandardProfileRequest().getUrl());
                                        }
                                        updateSocialMediaDetails();
                                        break;
                                    default:
                                        Log.w(TAG, "No implementaton for status code: " + statusCode);
                                        break;
                                }
                            }

                            @Override
                            public void onApiError(LIApiError error) {
                                Log.e(TAG, "Error with LinkedIn API request", error);
                            }
                        });
                    }

                    @Override
                    public void onAuthError(LIAuthError error) {
                        Log.e(TAG, "LinkedIn login error: " + error.toString());
                    }
                }, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results arrive under PermissionUtil's request codes. The write-storage code
        // here leads to the camera or gallery once camera permission is held.
        switch (requestCode) {
            // Only the first grant result is checked. A write-storage grant opens a picker only
            // when camera permission is already held; isCameraRoll then chooses between capture
            // and gallery.
            case PermissionUtil.REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil cameraPermission = new PermissionUtil(mContext, Manifest.permission.CAMERA);
                    if(cameraPermission.isPermissionGranted()) {
                        if (!isCameraRoll) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(intent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                        }
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
            }
            // After a read-storage grant, write permission must also be held. The gallery then
            // opens at once, while the camera also needs camera permission.
            case PermissionUtil.REQUEST_CODE_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil writePermission = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    PermissionUtil cameraPermission = new PermissionUtil(mContext, Manifest.permission.CAMERA);
                    if (writePermission.isPermissionGranted()) {
                        if (!isCameraRoll) {
                            if(cameraPermission.isPermissionGranted()) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivityForResult(intent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                                }
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                        }
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
            }
            case PermissionUtil.REQUEST_CODE_CAMERA: {
                // After a camera grant, isCameraRoll true opens the gallery with no further check.
                // A denial under any of the three codes shows the same toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isCameraRoll) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                    } else {
                        // After a grant under the camera code the camera opens only when write
                        // permission is also held.
                        PermissionUtil writePermission = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if(writePermission.isPermissionGranted()) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(intent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                            }
                        }
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        // Only dialogs that are added and visible are dismissed. Dismissing the progress dialog
        // here also removes the one left up by a successful photo upload, since that path closes
        // the screen without dismissing it.
        super.onStop();
        // Dialog Dismissal
        if (mSignOutDialog != null && mSignOutDialog.isAdded() && mSignOutDialog.isVisible()) {
            mSignOutDialog.dismiss();
        }
        if(mSwitchEventDialog != null && mSwitchEventDialog.isAdded() && mSwitchEventDialog.isVisible()) {
            mSwitchEventDialog.dismiss();
        }

        if (mUpdatingProfileProgressDialog != null) {
            mUpdatingProfileProgressDialog.dismiss();
        }
    }

}
