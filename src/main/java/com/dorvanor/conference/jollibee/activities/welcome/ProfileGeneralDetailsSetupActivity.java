/*
 * Runs the welcome step where a signed-in user reviews their name, company, position and profile
 * photo. onCreate wires Firebase references and activity-scoped ViewModels, then
 * getUserLoggedInDetails loads the user once. A user already flagged as logged in is sent straight
 * on. Any other user gets the flag written and the form filled through getUserProfilePicture and
 * updateUI. Next runs updateUserQuery, which writes the text fields and then, when a picture was
 * picked, uploadPhoto, before moving to ProfileContactDetailsSetupActivity. mUser,
 * selectedImageBitmap and isCameraRoll are shared between the click handlers, the result callbacks
 * and these asynchronous listeners.
 */
package com.dorvanor.conference.jollibee.activities.welcome;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.PixelCopy;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.helpers.AnimationUtil;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.ExifUtil;
import com.dorvanor.conference.jollibee.helpers.PermissionUtil;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.models.Keyword;
import com.dorvanor.conference.jollibee.models.Track;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.repositories.EventsRepository;
import com.dorvanor.conference.jollibee.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.jollibee.repositories.KeywordRepository;
import com.dorvanor.conference.jollibee.repositories.TracksRepository;
import com.dorvanor.conference.jollibee.repositories.UserRepository;
import com.dorvanor.conference.jollibee.viewmodels.EventsViewModel;
import com.dorvanor.conference.jollibee.viewmodels.FirebaseStorageImageViewModel;
import com.dorvanor.conference.jollibee.viewmodels.KeywordViewModel;
import com.dorvanor.conference.jollibee.viewmodels.TracksViewModel;
import com.dorvanor.conference.jollibee.viewmodels.UserViewmodel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ProfileGeneralDetailsSetupActivity extends AppCompatActivity {

    private static final String TAG = ProfileGeneralDetailsSetupActivity.class.getSimpleName();

    /**
     * Request codes for onActivityResult. They share the values 1 and 2 with the permission codes in
     * onRequestPermissionsResult, but the two callbacks are separate, so they do not collide.
     */
    public final static int REQUEST_CODE_TAKE_PROFILE_PICTURE = 1;
    public final static int REQUEST_CODE_READ_EXTERNAL_STORAGE = 2;

    /**
     * Holds this activity so anonymous listeners can reach it without an outer-this reference; the
     * Activity and AppCompatActivity casts in the upload callbacks depend on it being this
     * activity.
     */
    private Context mContext;
    /**
     * Also this activity; every LiveData observer here is registered with it and removed with it
     * after its first delivery.
     */
    private LifecycleOwner lifecycleOwner;

    //Activity Widgets
    private Toolbar mToolbar;
    private TextView mToolbarCenterTitleText;
    private ImageView mProfileImage;

    private EditText mFirstNameEditText, mLastNameEditText,
            mCompanyEditText, mPositionEditText;

    private Button mChangeProfileImageButton, mSkipButton, mNextButton;

    /**
     * The user delivered by getUserLoggedInDetails, null until that first delivery. Edits from the
     * form are applied to this object and then published to ConferenceApplication as the current
     * user.
     */
    private User mUser;
    /**
     * Filled only by the getEventQuery chain, which adds tracks and keywords to it before storing
     * it on ConferenceApplication.
     */
    private Event mEvent;
    /**
     * The retrieving dialog is shown by getEventQuery and closed when the profile picture or user
     * keyword lookup finishes. The updating dialog spans the database write and any photo upload
     * started by Next, and every end of that work dismisses it.
     */
    private ProgressDialog mRetrievingUserDetailsProgressDialog,
            mUpdatingProfileProgressDialog;

    /**
     * Created once in setupChangeProfilePictureDialog and shown again on each tap of the
     * change-photo button.
     */
    private BottomSheetDialog mChangeProfilePhotoBottomSheetDialog;

    //Firebase
    private DatabaseReference mUserDatabaseReference;

    //ViewModels
    private TracksViewModel eventTracksViewModel;
    private KeywordViewModel keywordViewModel;
    private EventsViewModel eventsViewModel;
    private UserViewmodel userViewmodel;
    private FirebaseStorageImageViewModel firebaseStorageImageViewModel;

    /**
     * Records whether the last sheet choice was the gallery (true) or the camera (false), so
     * onRequestPermissionsResult can launch the matching picker when a permission grant comes
     * back.
     */
    private Boolean isCameraRoll = false;

    /**
     * Storage location the profile JPEG is written to; it stays null if building it in onCreate
     * threw.
     */
    private StorageReference profilePhotoReference;

    /**
     * Holds the most recent putBytes task; each upload path replaces it.
     */
    private UploadTask uploadTask;
    /**
     * Full decoded pixels of the last camera or gallery pick, uploaded by uploadPhoto. It is
     * recycled before each new pick is stored, and a null or recycled value makes uploadPhoto fall
     * back to reading the displayed image.
     */
    private Bitmap selectedImageBitmap;

    /**
     * NEW_TASK with CLEAR_TASK makes this activity the root of a fresh task, so Back leaves the
     * app instead of returning to the screens that launched it.
     */
    public static Intent newIntent(Context packageContext) {
        Intent i = new Intent(packageContext, ProfileGeneralDetailsSetupActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_general_details_setup);

        // Needs a signed-in Firebase user: the uid from getFirebaseUser() picks the user's node
        // under the app's root reference, and updateUserQuery later writes the form to that node.
        mUserDatabaseReference = DatabaseTablesHelper.getUserDatabaseReference(ConferenceApplication.
                getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getFirebaseUser().getUid());

        // Prefers the storage instance held by ConferenceApplication and falls back to the default
        // FirebaseStorage; any exception is printed and leaves profilePhotoReference null.
        try {
            if (ConferenceApplication.getInstance() != null
                    && ConferenceApplication.getInstance().getRootFirebaseStorage() != null)
                profilePhotoReference = StorageHelper.getStorageRefWriteForUserProfile(
                        ConferenceApplication.getInstance().getRootFirebaseStorage());
            else
                profilePhotoReference = StorageHelper.getStorageRefWriteForUserProfile(FirebaseStorage.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both must be set before the ViewModel init calls and dialog setup below, which read the
        // event id preference and build dialogs through mContext.
        mContext = this;
        lifecycleOwner = this;

        //Scope the ViewModels to this activity
        eventsViewModel =
                getViewModelProvider(this, null).get(EventsViewModel.class);
        userViewmodel =
                getViewModelProvider(this, null).get(UserViewmodel.class);
        eventTracksViewModel =
                getViewModelProvider(this, null).get(TracksViewModel.class);
        keywordViewModel =
                getViewModelProvider(this, null).get(KeywordViewModel.class);
        firebaseStorageImageViewModel =
                getViewModelProvider(this, null).get(FirebaseStorageImageViewModel.class);

        // Each repository is keyed by the event id stored in preferences, except the user
        // repository, which takes the Firebase uid. Because the ViewModels come from the
        // activity's default provider, a configuration change hands back the same instances, and
        // onCreate calls init on them again each time.
        firebaseStorageImageViewModel.init(new FirebaseStorageImageRepository(ConstantsHelper.
                getPrefsEventId(mContext), null));
        keywordViewModel.init(new KeywordRepository(ConstantsHelper.getPrefsEventId(mContext)));
        eventTracksViewModel.init(new TracksRepository(ConstantsHelper.getPrefsEventId(mContext)));
        eventsViewModel.init(new EventsRepository(ConstantsHelper.getPrefsEventId(mContext)));
        userViewmodel.init(new UserRepository(ConferenceApplication.getInstance().
                getFirebaseUser().getUid()));

        // setup progress dialog
        mRetrievingUserDetailsProgressDialog = UiUtil.initializeProgressDialog(mContext,
                getString(R.string.prompt_retrieving_user_details));
        mUpdatingProfileProgressDialog = UiUtil.initializeProgressDialog(mContext,
                getString(R.string.prompt_updating_profile));
        // Builds the photo bottom sheet once; the change-photo button below only shows it.
        setupChangeProfilePictureDialog();

        // setup toolbar
        mToolbar = SystemUtils.setupToolbar(ProfileGeneralDetailsSetupActivity.this, false);
        mToolbarCenterTitleText = findViewById(R.id.text_toolbar_center_title);
        // The welcome title is a format string filled with the app name.
        mToolbarCenterTitleText.setText(String.format(getString(R.string.format_welcome_profile_set_up),
                getString(R.string.app_name)));

        mProfileImage = findViewById(R.id.image_profile);

        mChangeProfileImageButton = findViewById(R.id.button_change_profile_photo);
        mChangeProfileImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChangeProfilePhotoBottomSheetDialog.show();
            }
        });

        mFirstNameEditText = findViewById(R.id.edit_text_first_name);
        mLastNameEditText = findViewById(R.id.edit_text_last_name);
        mCompanyEditText = findViewById(R.id.edit_text_company);
        mPositionEditText = findViewById(R.id.edit_text_position);

        mSkipButton = findViewById(R.id.button_skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip stores the skip-welcome preference and leaves without saving anything typed
                // in the form. The single-event preference decides between the dashboard and the
                // events list.
                ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);
                if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
                    Intent i = DashboardActivity.newIntent(mContext);
                    startActivity(i);
                } else {
                    Intent i = EventsListActivity.newIntent(mContext);
                    startActivity(i);
                }
            }
        });

        mNextButton = findViewById(R.id.button_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUserQuery();
            }
        });

        // Starts the user lookup directly, without the event, track and keyword chain that
        // getEventQuery would run first.
        getUserLoggedInDetails();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation or other configuration change recreates the activity and keeps the cache. A
        // real finish passes the whole cache directory to deleteTempFiles, which removes its files
        // and then the directory itself.
        if (!isChangingConfigurations())
            deleteTempFiles(getCacheDir());
    }

    /**
     * Builds a {@link ViewModelProvider} for the given {@link FragmentActivity}. You can include
     * the {@link ViewModelProvider.Factory} that will be used to construct the instances
     * @param activity {@link FragmentActivity} that will be the owner of the
     *                 {@link androidx.lifecycle.ViewModel} returned by this {@link ViewModelProvider}
     * @param factory factory - the {@link ViewModelProvider.Factory} to use, or null for the default
     * @return the {@link ViewModelProvider} for the activity
     */
    private ViewModelProvider getViewModelProvider(FragmentActivity activity,
                                                   @Nullable ViewModelProvider.Factory factory) {

        if (factory != null)
            return ViewModelProviders.of(activity, factory);

        return ViewModelProviders.of(activity);
    }

    /**
     * Recursively deletes the given file or directory, used to clear the cached
     * images from the camera and the crop
     * @param dir file or directory to delete
     * @return whether the given file or directory itself was deleted
     */
    private boolean deleteTempFiles(File dir) {
        // Example: for cache/a.jpg and cache/sub/b.jpg it deletes a.jpg, recurses into sub to
        // delete b.jpg and then sub, and finally deletes cache itself. Results of the inner
        // deletes are ignored; only the last delete is returned, and it is false if anything was
        // left behind.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            // listFiles returns null on an I/O error, in which case only the final delete of dir
            // is tried.
            if(children != null){
                for (File child : children) {
                    if(child.isDirectory()) {
                        deleteTempFiles(child);
                    }else{
                        child.delete();
                    }
                }
            }
        }
        return dir.delete();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Sets users/<uid>/has_logged_in to true under the default database instance's root, not the
     * app's stored root reference. A failed write is only logged, and an exception thrown while
     * building the path is caught and logged too.
     */
    private void writeLoginStatus() {
        try {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            database.getReference().child("users")
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                    .child("has_logged_in")
                    .setValue(true)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.v(TAG, "Task successful");
                                // Runs only after the write succeeds, keeping the in-memory flag
                                // in step with the database.
                                mUser.setHasLoggedIn(true);
                            } else {
                                Log.e(TAG, "Task not successful", task.getException());
                            }
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Login Status Exception", ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any non-OK result, such as backing out of the camera or the picker, only logs; data is
        // read only for RESULT_OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_TAKE_PROFILE_PICTURE:
                    // The capture intent sets no output URI, so the camera app returns its picture
                    // as a reduced-size Bitmap in the "data" extra.
                    Bundle extras = data.getExtras();
                    // The previous pick is recycled before it is replaced, freeing its pixel
                    // memory right away.
                    if (selectedImageBitmap != null) {
                        selectedImageBitmap.recycle();
                        selectedImageBitmap = null;
                    }
                    selectedImageBitmap = (Bitmap) extras.get("data");

                    UiUtil.loadImageCircle(mContext, selectedImageBitmap,
                            R.drawable.img_profile_picture_placeholder_large, mProfileImage);
                    break;
                case REQUEST_CODE_READ_EXTERNAL_STORAGE:
                    try {

                        Uri photoUri = data.getData();
                        InputStream image_stream;
                        // Opened for both branches and closed after either. A URI that cannot be
                        // opened throws FileNotFoundException, which is an IOException. That is
                        // logged, and selectedImageBitmap and the shown image stay as they were.
                        image_stream = getContentResolver().openInputStream(photoUri);

                        // URIs whose string contains "files" are read as file paths. As on the
                        // other branch, selectedImageBitmap keeps the decoded pixels for Next to
                        // upload, and only the shown copy is rotated.
                        if (photoUri.toString().contains("files")) {
                            if (selectedImageBitmap != null) {
                                selectedImageBitmap.recycle();
                                selectedImageBitmap = null;
                            }
                            // photoUri.getPath() is treated as a file system path and decoded
                            // straight from disk.
                            File file = new File(photoUri.getPath());
                            selectedImageBitmap = BitmapFactory.decodeFile(file.getPath());
                            UiUtil.loadImageCircle(mContext,
                                    ExifUtil.rotateBitmap(mContext, Uri.fromFile(file), selectedImageBitmap),
                                    R.drawable.img_profile_picture_placeholder_large, mProfileImage);
                        } else {
                            if (selectedImageBitmap != null) {
                                selectedImageBitmap.recycle();
                                selectedImageBitmap = null;
                            }
                            // Other URIs, such as content URIs from the picker, are decoded from
                            // the stream that is already open.
                            selectedImageBitmap = BitmapFactory.decodeStream(image_stream);
                            UiUtil.loadImageCircle(mContext,
                                    ExifUtil.rotateBitmap(mContext, photoUri, selectedImageBitmap),
                                    R.drawable.img_profile_picture_placeholder_large, mProfileImage);
                        }
                        image_stream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error in retrieving photo", e);
                    }

                    break;
                default:
                    break;
            }
        } else {
            Log.w(TAG, "User cancelled request");
        }
    }

    /**
     * Encodes the picked image as a quality-100 JPEG and uploads it with an image/jpeg content
     * type. Every path ends the same way. Success dismisses the updating dialog and opens
     * ProfileContactDetailsSetupActivity with a slide. Failure shows a toast, dismisses the dialog
     * and keeps the user here to try Next again.
     */
    private void uploadPhoto() {
        try {
            String contentType = "image/jpeg";
            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType(contentType)
                    .build();
            ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();

            // With no usable bitmap, the image currently in mProfileImage is captured instead: by
            // PixelCopy from API 26 (O) on, and by the view's drawing cache before that.
            if (selectedImageBitmap == null || selectedImageBitmap.isRecycled()) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    getBitmapFromView(mProfileImage);
                } else {
                    // Drops the reference to the recycled bitmap.
                    if (selectedImageBitmap != null)
                        selectedImageBitmap = null;
                    // buildDrawingCache is called only when no cache exists yet; the cache bitmap
                    // is then compressed straight into the stream.
                    if (mProfileImage.getDrawingCache() == null)
                        mProfileImage.buildDrawingCache();
                    mProfileImage.getDrawingCache()
                            .compress(Bitmap.CompressFormat.JPEG, 100, bytesOutputStream);
                    byte[] data = bytesOutputStream.toByteArray();

                    uploadTask = profilePhotoReference.putBytes(data, metadata);
                    uploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Task listeners post to the UI thread before touching the dialog. The
                            // try blocks catch any exception from the toast or the dismiss, for
                            // example once the activity is gone.
                            Log.e("Upload", "Upload Failure");
                            e.printStackTrace();
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        UiUtil.showToastMessage(mContext,
                                                "Sorry, your profile photo failed to upload, please try again");
                                        mUpdatingProfileProgressDialog.dismiss();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            });
                        }
                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // upload successful
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mUpdatingProfileProgressDialog.dismiss();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            });
                            // Navigation happens only after a successful upload, so a failed photo
                            // keeps the user on this screen.
                            Intent i = ProfileContactDetailsSetupActivity.newIntent(mContext);
                            startActivity(i);
                            AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                        }
                    });
                }
            } else {
                // Quality 100 keeps full detail. A large bitmap can exhaust memory here or in
                // toByteArray, which the OutOfMemoryError handler below turns into a toast.
                selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytesOutputStream);
                byte[] data = bytesOutputStream.toByteArray();
                uploadTask = profilePhotoReference.putBytes(data, metadata);
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("Upload", "Upload Failure");
                        e.printStackTrace();
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UiUtil.showToastMessage(mContext,
                                            "Sorry, your profile photo failed to upload, please try again");
                                    mUpdatingProfileProgressDialog.dismiss();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        });
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // upload successful
                        Log.e("Upload", "Upload Success");
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mUpdatingProfileProgressDialog.dismiss();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        });
                        Intent i = ProfileContactDetailsSetupActivity.newIntent(mContext);
                        startActivity(i);
                        AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                    }
                });
            }
        } catch (OutOfMemoryError error) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. The
            // dialog is dismissed on the UI thread and the user is asked for a lower-resolution
            // photo.
            Log.e("OOM", "OOM HAS OCCURRED", error);
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mUpdatingProfileProgressDialog.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
            ToastUtil.makeToast(mContext, "OOM Error Occurred please upload a lower " +
                    "resolution photo");
        }
    }

    /**
     * Captures the on-screen pixels of the view and uploads them as the profile JPEG, with the
     * same success and failure handling as uploadPhoto. PixelCopy from a window needs API 26,
     * hence the annotation and the version check in the caller.
     */
    @RequiresApi(api = android.os.Build.VERSION_CODES.O)
    private void getBitmapFromView(View view) {
        // The target bitmap matches the view's size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        // Copy the pixels of the view's area in the window into the bitmap
        int[] locations = new int[2];
        view.getLocationInWindow(locations);
        // The source rectangle is the view's bounds in window coordinates. For a 300 by 300 view
        // at window position (40, 200) it is left 40, top 200, right 340, bottom 500.
        Rect rect = new Rect(locations[0] , locations[1] , locations[0] + view.getWidth(), locations[1] + view.getHeight());

        // The copy runs asynchronously. new Handler() ties the callback to the calling thread's
        // looper, which must exist.
        PixelCopy.request(getWindow(), rect, bitmap,
                new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int copyResult) {
                        // Any result other than SUCCESS uploads nothing.
                        if (copyResult == PixelCopy.SUCCESS) {
                            ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
                            StorageMetadata metadata = new StorageMetadata.Builder()
                                    .setContentType("image/jpeg")
                                    .build();

                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytesOutputStream);
                            byte[] data = bytesOutputStream.toByteArray();
                            // Same metadata and quality as uploadPhoto. The bytes are the captured
                            // screen pixels, so the upload has the view's size rather than the
                            // source image's resolution.
                            uploadTask = profilePhotoReference.putBytes(data, metadata);
                            uploadTask.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.e("Upload", "Upload Failure");
                                    e.printStackTrace();
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                UiUtil.showToastMessage(mContext,
                                                        "Sorry, your profile photo failed to upload, please try again");
                                                mUpdatingProfileProgressDialog.dismiss();
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    // upload successful
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                mUpdatingProfileProgressDialog.dismiss();
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    });
                                    Intent i = ProfileContactDetailsSetupActivity.newIntent(mContext);
                                    startActivity(i);
                                    AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                                }
                            });
                        }
                    }
                }, new Handler());
    }

    /**
     * Builds the cancelable bottom sheet with gallery and camera buttons. Each button records the
     * choice in isCameraRoll and closes the sheet before checking its permission. It starts its
     * picker only when PermissionUtil reports that permission granted.
     */
    private void setupChangeProfilePictureDialog() {
        mChangeProfilePhotoBottomSheetDialog = new BottomSheetDialog(mContext);
        mChangeProfilePhotoBottomSheetDialog.setCancelable(true);

        View changeProfilePhotoDialogView = LayoutInflater.from(mContext)
                .inflate(R.layout.dialog_change_profile_photo, null, false);
        Button mChooseFromGalleryButton = changeProfilePhotoDialogView
                .findViewById(R.id.button_gallery);
        mChooseFromGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCameraRoll = true;
                mChangeProfilePhotoBottomSheetDialog.dismiss();

                PermissionUtil permissionUtil =
                        new PermissionUtil(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);

                if (permissionUtil.isPermissionGranted()) {
                    Intent i = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.setType("image/*");
                    // The chooser wraps the pick intent. Its result returns under
                    // REQUEST_CODE_READ_EXTERNAL_STORAGE, which onActivityResult reads as a URI.
                    startActivityForResult(Intent.createChooser(i, getString(R.string.label_choose_profile_photo)),
                            REQUEST_CODE_READ_EXTERNAL_STORAGE);
                }
            }
        });

        Button mTakePictureButton = changeProfilePhotoDialogView
                .findViewById(R.id.button_take_picture);
        mTakePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCameraRoll = false;
                mChangeProfilePhotoBottomSheetDialog.dismiss();
                PermissionUtil permissionUtil =
                        new PermissionUtil(mContext, Manifest.permission.CAMERA);

                if (permissionUtil.isPermissionGranted()) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // resolveActivity is null when no app can take pictures; the tap then does
                    // nothing instead of throwing ActivityNotFoundException.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                    }
                }
            }
        });
        mChangeProfilePhotoBottomSheetDialog.setContentView(changeProfilePhotoDialogView);
    }

    /**
     * Copies mUser into the form, including the profile image loaded from its URL with its stored
     * orientation. A null user changes nothing, and a null image URL leaves the current image in
     * place.
     */
    private void updateUI() {
        if (mUser != null) {
            Log.d(TAG, "User retrieved: " + mUser.toString());

            if (mUser.getImageUrl() != null) {
                UiUtil.loadImageCircle(mContext,
                        mUser.getImageUrl(), R.drawable.img_profile_picture_placeholder_large,
                        mProfileImage,
                        mUser.getImageOrientation());
            }

            mFirstNameEditText.setText(mUser.getFirstName());
            mLastNameEditText.setText(mUser.getLastName());
            mCompanyEditText.setText(mUser.getCompany());
            mPositionEditText.setText(mUser.getPosition());

        } else {
            Log.e(TAG, "User is null. Cannot update UI");
        }
    }

    /**
     * First step of a one-shot chain that runs main event, then its tracks, then its keywords,
     * then the user. Each step removes its observers after the first delivery, so later LiveData
     * updates don't run the chain again.
     */
    private void getEventQuery() {
        mRetrievingUserDetailsProgressDialog.show();
        eventsViewModel.getMainEvent().observe(this, new androidx.lifecycle.Observer<Event>() {
            @Override
            public void onChanged(@Nullable Event event) {
                // A null event stops the chain here, so the later steps always find mEvent set.
                if (event != null) {
                    mEvent = event;
                    getEventTracksList();
                }

                eventsViewModel.removeObservers(lifecycleOwner);
            }
        });
    }

    private void getEventTracksList() {
        eventTracksViewModel.getTrackList().observe(lifecycleOwner, new androidx.lifecycle.Observer<List<Track>>() {
            @Override
            public void onChanged(@Nullable List<Track> tracks) {
                // Null tracks leave mEvent's tracks untouched, and the chain continues either way.
                // A non-null list is copied into a new ArrayList before it is set on the event.
                if (tracks != null) {
                    mEvent.setEventTracks(new ArrayList<>(tracks));
                    getEventKeywordsList();
                } else
                    getEventKeywordsList();

                eventTracksViewModel.removeObservers(lifecycleOwner);
            }
        });
    }

    private void getEventKeywordsList() {
        keywordViewModel.getEventKeywordList().observe(lifecycleOwner, new androidx.lifecycle.Observer<List<Keyword>>() {
            @Override
            public void onChanged(@Nullable List<Keyword> keywords) {
                // Keywords are optional too. The event is published to ConferenceApplication in
                // both branches before the user lookup starts.
                if (keywords != null) {
                    mEvent.setEventKeywords(new ArrayList<>(keywords));
                    ConferenceApplication.getInstance().setEvent(mEvent);
                    getUserLoggedInDetails();
                } else {
                    ConferenceApplication.getInstance().setEvent(mEvent);
                    getUserLoggedInDetails();
                }

                keywordViewModel.removeAllObservers(lifecycleOwner);
            }
        });
    }

    /**
     * Observes the user once. A user already marked as logged in has the skip-welcome preference
     * set and is sent on: to the dashboard when an event id is stored, to the events list
     * otherwise. Any other user is marked through writeLoginStatus and stays on the form.
     */
    private void getUserLoggedInDetails() {
        userViewmodel.getUserData(null).observe(lifecycleOwner, new androidx.lifecycle.Observer<User>() {
            @Override
            public void onChanged(@Nullable User returnedUser) {
                // A null delivery leaves mUser and the form untouched; the observer is removed
                // either way.
                if (returnedUser != null) {
                    mUser = returnedUser;
                    // The profile picture lookup starts even when the user is about to be
                    // redirected.
                    getUserProfilePicture();

                    if (mUser.isHasLoggedIn()) {
                        ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);
                        // Unlike Skip, which checks the single-event preference, this redirect
                        // checks whether any event id is stored; a zero-length id opens the events
                        // list.
                        if (ConstantsHelper.getPrefsEventId(mContext).length() > 0) {
                            Intent i = DashboardActivity.newIntent(mContext);
                            startActivity(i);
                        } else {
                            Intent i = EventsListActivity.newIntent(mContext);
                            startActivity(i);
                        }
                    } else
                        writeLoginStatus();

                }
                userViewmodel.removeObservers(lifecycleOwner);
            }
        });
    }

    /**
     * Resolves the stored photo URI for the user's key; a found URI becomes mUser's image URL. In
     * every case the user is published as current, the retrieving dialog closes, the form is
     * filled and the observer is removed.
     */
    private void getUserProfilePicture() {
        firebaseStorageImageViewModel.getUserProfileUri(mUser.getUserKey()).observe(lifecycleOwner, new androidx.lifecycle.Observer<Uri>() {
            @Override
            public void onChanged(@Nullable Uri uri) {
                if (uri != null) {
                    mUser.setImageUrl(uri);
                }
                ConferenceApplication.getInstance().setCurrentUser(mUser);
                mRetrievingUserDetailsProgressDialog.dismiss();
                updateUI();
                firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
            }
        });
    }

    /**
     * Loads the keywords this user chose for the stored event, passing in the event keyword list's
     * current value. The user is published, the dialog dismissed and the form refreshed on both
     * branches. Chosen keywords are replaced only when a non-null list arrives.
     */
    private void getEventUserSelectedKeywordsList() {
        keywordViewModel.getUserKeywordList(ConstantsHelper.getPrefsEventId(mContext),
                mUser.getUserKey(), keywordViewModel.getEventKeywordList().getValue()).observe(lifecycleOwner, new androidx.lifecycle.Observer<List<Keyword>>() {
            @Override
            public void onChanged(@Nullable List<Keyword> userKeywords) {
                if (userKeywords != null) {
                    mUser.setChosenKeywords(new ArrayList<>(userKeywords));

                    ConferenceApplication.getInstance().setCurrentUser(mUser);
                    mRetrievingUserDetailsProgressDialog.dismiss();
                    updateUI();
                } else {
                    mRetrievingUserDetailsProgressDialog.dismiss();
                    ConferenceApplication.getInstance().setCurrentUser(mUser);
                    updateUI();
                }

                keywordViewModel.removeAllObservers(lifecycleOwner);
            }
        });
    }

    /**
     * Empty fields do not overwrite stored values, so a blank field cannot clear a name, company
     * or position. A tap before getUserLoggedInDetails delivered a user does nothing.
     */
    private void updateUserQuery() {
        if (mUser == null)
            return;
        String firstName = mFirstNameEditText.getText().toString();
        String lastName = mLastNameEditText.getText().toString();
        String company = mCompanyEditText.getText().toString();
        String position = mPositionEditText.getText().toString();

        if (!TextUtils.isEmpty(firstName))
            mUser.setFirstName(firstName);
        if (!TextUtils.isEmpty(lastName))
            mUser.setLastName(lastName);
        if (!TextUtils.isEmpty(company))
            mUser.setCompany(company);
        if (!TextUtils.isEmpty(position))
            mUser.setPosition(position);

        Log.d(TAG, "Updated user: " + mUser.toString());

        // The edited user is published before the write is confirmed, so ConferenceApplication
        // holds the new values even if the write fails.
        ConferenceApplication.getInstance().setCurrentUser(mUser);
        mUpdatingProfileProgressDialog.show();
        // updateChildren writes only the keys in toMapDetails and leaves the user node's other
        // children as they are. The photo upload waits for this write to succeed, and navigation
        // waits for both.
        mUserDatabaseReference.updateChildren(mUser.toMapDetails(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Log.i(TAG, "Successfully updated user details");
                    // if image is not null
                    // upload to firebase storage
                    if (selectedImageBitmap != null) {
                        // selectedImageBitmap is set only by a camera or gallery pick in this
                        // activity; without one, the flow moves on at once.
                        uploadPhoto();
                    } else {
                        try {
                            mUpdatingProfileProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent i = ProfileContactDetailsSetupActivity.newIntent(mContext);
                        startActivity(i);
                        AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                    }
                } else {
                    // On a write error the user stays on the form with a network error toast, and
                    // no upload is attempted.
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

        // Runs right after the write is issued, not after it completes. It cancels the
        // onDisconnect operations queued at this user node.
        mUserDatabaseReference.onDisconnect().cancel();
    }

    /**
     * Closes the retrieving dialog if it is open, logs the error and offers the reconnect dialog.
     */
    private void handleDatabaseError(DatabaseError databaseError) {
        if (mRetrievingUserDetailsProgressDialog != null &&
                mRetrievingUserDetailsProgressDialog.isShowing()) {
            try {
                mRetrievingUserDetailsProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.e(TAG, "Error in retrieving User in db", databaseError.toException());
        showRetryConnectionDialog();
    }

    private void showRetryConnectionDialog() {
        // The dialog has a single Reconnect button and no cancel action of its own.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Network Error").setMessage("Unable to connect to the internet. Please try again later." )
                .setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reconnect retries only the user lookup, not the event chain.
                        getUserLoggedInDetails();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Resumes the choice recorded in isCameraRoll when a permission result arrives. Each grant
     * checks whatever other permission its path requires before launching. A missing second
     * permission ends without a message.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        // Request codes are PermissionUtil's. Only the first grant result is checked; an empty
        // array means the request was cancelled.
        switch (requestCode) {
            // After a camera grant the gallery picker opens at once, while capture also needs
            // write storage to be granted.
            case PermissionUtil.REQUEST_CODE_CAMERA:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isCameraRoll) {
                        Intent i = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        i.setType("image/*");
                        startActivityForResult(Intent.createChooser(i,
                                getString(R.string.label_choose_profile_photo)),
                                REQUEST_CODE_READ_EXTERNAL_STORAGE);
                    } else {
                        PermissionUtil permissionUtil =
                                new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (permissionUtil.isPermissionGranted()) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(intent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                            }
                        }
                    }
                } else {
                    // Any denial, including a cancelled request, only shows this toast and
                    // launches nothing.
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
            }

            // After a read grant, write storage must also be granted for either path, and capture
            // additionally needs the camera.
            case PermissionUtil.REQUEST_CODE_READ_EXTERNAL_STORAGE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    PermissionUtil permissionUtil =
                            new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    PermissionUtil permissionUtil1 =
                            new PermissionUtil(mContext, Manifest.permission.CAMERA);

                    if (permissionUtil.isPermissionGranted()) {
                        if (isCameraRoll) {
                            Intent i = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            i.setType("image/*");
                            startActivityForResult(Intent.createChooser(i,
                                    getString(R.string.label_choose_profile_photo)),
                                    REQUEST_CODE_READ_EXTERNAL_STORAGE);
                        } else {
                            if (permissionUtil1.isPermissionGranted()) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivityForResult(intent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                                }
                            }
                        }
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
            }

            // After a write grant, the camera permission must already be granted before either the
            // camera or the gallery picker is launched.
            case PermissionUtil.REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    PermissionUtil permissionUtil =
                            new PermissionUtil(mContext, Manifest.permission.CAMERA);

                    if (permissionUtil.isPermissionGranted()) {
                        if (!isCameraRoll) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(intent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                            }
                        } else {
                            Intent i = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            i.setType("image/*");
                            startActivityForResult(Intent.createChooser(i,
                                    getString(R.string.label_choose_profile_photo)),
                                    REQUEST_CODE_READ_EXTERNAL_STORAGE);
                        }
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
            }
        }
    }
}
