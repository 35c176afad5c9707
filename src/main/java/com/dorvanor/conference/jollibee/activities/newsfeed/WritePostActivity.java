/*
 * Composes a news-feed post for the current event and saves it to Firebase, with an optional
 * photo. The user picks a photo from a bottom-sheet dialog, which leads to a camera or gallery
 * screen; the chosen image comes back through the static temporaryByte buffer and is shown in
 * imageViewPostPhoto. Sending writes the post record first under a freshly pushed key. Only if
 * that write succeeds and a photo is attached does it upload the image to Storage, named after the
 * same key. The activity finishes with RESULT_OK once the last step succeeds, while isWritingPost
 * blocks a second send until the current one ends.
 */
package com.dorvanor.conference.jollibee.activities.newsfeed;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.camera.GalleryActivity;
import com.dorvanor.conference.jollibee.camera.NewCameraActivity;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.PermissionUtil;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.models.NewsFeedPosts;
import com.dorvanor.conference.jollibee.views.bottomsheetdialogs.ImageSelectionDialog;

import java.io.ByteArrayOutputStream;

/**
 * Receives the image dialog's take-photo and camera-roll choices through
 * ImageSelectionDialogCallbacks. The Firebase references it needs are built once in onCreate.
 */
public class WritePostActivity extends AppCompatActivity implements ImageSelectionDialog.ImageSelectionDialogCallbacks {
    private static final String TAG = WritePostActivity.class.getSimpleName();
    private ProgressDialog mUpdatingProfileProgressDialog;
    private Context mContext;
    private Toolbar mToolbar;
    private TextView mToolbarNormalTitleTextView, mToolbarCenterTitleTextView;
    private EditText editTextPost;
    private TextView textViewUsername;
    private ImageView imageViewProfilePhoto, imageViewCameraButton;
    private ImageSelectionDialog imageSelectionDialog;
    private ImageView imageViewPostPhoto, imageViewRemovePhoto;
    /**
     * Guards against double submission. It is set when a send starts and cleared on every failure
     * path and on final success.
     */
    private boolean isWritingPost = false;
    /**
     * Never assigned or read in this class.
     */
    private Bitmap selectedImageBitmap;
    private ProgressBar progressBar;
    /**
     * Records which source the user chose, so a permission grant that arrives later resumes the
     * same flow (camera or gallery).
     */
    private boolean isCameraRoll = false;
    /**
     * Set in onCreate only when a Firebase user exists; uploadPhoto skips the upload while it is
     * null.
     */
    private StorageReference photoStorageReference;
    private DatabaseReference writePostDatabaseReference;
    private UploadTask uploadTask;
    /**
     * Static, so it outlives any single activity instance. It holds encoded image bytes that are
     * read when a camera or gallery result arrives; within this class it is only read and set to
     * null.
     */
    public static byte[] temporaryByte;

    /**
     * onActivityResult tells results apart by these two codes, so they must stay distinct.
     */
    public static int REQUEST_CODE_TAKE_PHOTO = 200;
    public static int REQUEST_CODE_CAMERA_ROLL = 201;

    /**
     * Becomes true only after a gallery result is decoded and shown, and false when the photo is
     * removed. It decides whether a successful post write goes on to uploadPhoto or finishes
     * straight away.
     */
    private boolean hasImage = false;

    /**
     * Factory for the launch intent; callers start it for a result to learn whether a post was
     * written.
     */
    public static Intent newIntent(final Context context) {
        return new Intent(context, WritePostActivity.class);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_post);
        mContext = this;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        mUpdatingProfileProgressDialog = UiUtil.initializeProgressDialog(mContext, "Posting Post");

        imageSelectionDialog = new ImageSelectionDialog();

        progressBar = findViewById(R.id.progress_bar);

        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = findViewById(R.id.text_toolbar_center_title);
        setToolbarTitle("Write a Post", false);

        editTextPost = findViewById(R.id.edit_text_post);
        textViewUsername = findViewById(R.id.textview_post_user_name);
        imageViewProfilePhoto = findViewById(R.id.image_person_profile_photo);
        imageViewCameraButton = findViewById(R.id.image_button_camera);
        imageViewPostPhoto = findViewById(R.id.image_post_photo);
        imageViewRemovePhoto = findViewById(R.id.image_remove_photo);

        imageViewCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A DialogFragment that is already added would fail to show again, so repeated
                // taps are ignored while it is open.
                if (!imageSelectionDialog.isAdded()) {
                    imageSelectionDialog.show(getSupportFragmentManager(), imageSelectionDialog.getTag());
                }
            }
        });

        // Loads the profile photo only when the current user and an image URL both exist;
        // otherwise the view keeps its layout default.
        if (ConferenceApplication.getInstance().getCurrentUser() != null) {
            if (ConferenceApplication.getInstance().getCurrentUser().getImageUrl() != null) {
                UiUtil.loadImageCircle(mContext, ConferenceApplication.getInstance().getCurrentUser().getImageUrl(),
                        R.drawable.img_profile_picture_placeholder_small,
                        imageViewProfilePhoto,
                        ConferenceApplication.getInstance().getCurrentUser().getImageOrientation());
            }
        }

        imageViewRemovePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing hasImage here means a later send skips the photo upload even though the
                // view once held an image.
                hasImage = false;
                temporaryByte = null;

                // Destroys the view's drawing cache only when a live one exists. Either branch
                // then clears and hides the preview and the remove button.
                if (imageViewPostPhoto.getDrawingCache() != null &&
                        !imageViewPostPhoto.getDrawingCache().isRecycled()) {
                    imageViewPostPhoto.destroyDrawingCache();
                    imageViewPostPhoto.setImageDrawable(null);
                    imageViewPostPhoto.setVisibility(View.GONE);
                    imageViewRemovePhoto.setVisibility(View.GONE);
                } else {
                    imageViewPostPhoto.setImageDrawable(null);
                    imageViewPostPhoto.setVisibility(View.GONE);
                    imageViewRemovePhoto.setVisibility(View.GONE);
                }
            }
        });

        if (ConferenceApplication.getInstance().getCurrentUser() != null) {
            String username = ConferenceApplication.getInstance().getCurrentUser().getFirstName() + " " +
                    ConferenceApplication.getInstance().getCurrentUser().getLastName();
            // Collapses each run of tabs and line breaks into a single space. For example, first
            // name "Mary\tJo" and last name "Smith" become "Mary Jo Smith".
            textViewUsername.setText(username.replaceAll("[\\t\\n\\r]+"," "));
        }

        // sendPost and uploadPhoto rely on references built from the event and the two Firebase
        // roots. If any of them is missing, the screen closes at once with an error toast.
        if (ConferenceApplication.getInstance() == null || ConferenceApplication.getInstance().getEvent() == null ||
                ConferenceApplication.getInstance().getRootFirebaseStorage() == null ||
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference() == null) {
            ToastUtil.makeToast(mContext, "Sorry! Error Occurred please try again in a bit!");
            finish();
        } else {
            try {
                writePostDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConferenceApplication.getInstance().getEvent().getEventId());

                // Without a signed-in Firebase user, no storage reference is made. Text posts
                // still work, but photo uploads are skipped.
                if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
                    photoStorageReference = StorageHelper.getStorageRefWriteForUserPosts(
                            ConferenceApplication.getInstance().getRootFirebaseStorage(),
                            ConferenceApplication.getInstance().getEvent().getEventId());
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.makeToast(mContext, "Sorry! Error Occurred please try again in a bit!");
                finish();
            }
        }
    }

    /**
     * Dismisses the selection sheet and the progress dialog, so neither window stays attached
     * while the activity is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (imageSelectionDialog != null && imageSelectionDialog.isAdded()) {
            imageSelectionDialog.dismiss();
        }

        if (mUpdatingProfileProgressDialog != null) mUpdatingProfileProgressDialog.dismiss();
    }

    /**
     * Only one of the two title views carries text at a time; the other is blanked so the titles
     * never overlap.
     */
    public void setToolbarTitle(String titleText, boolean centered) {
        if (centered) {
            mToolbarCenterTitleTextView.setText(titleText);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(titleText);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_write_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as Back. The write item always reports the event as handled; other items
        // return false so the framework can process them.
        final int mItemId = item.getItemId();

        if (mItemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (mItemId == R.id.item_write_post) {
            // While a send is in flight, further taps are swallowed. On failed validation the flag
            // is reset right away so the user can correct the text and retry.
            if (!isWritingPost) {
                isWritingPost = true;
                if (validationCheck()) {
                    sendPost();
                } else {
                    isWritingPost = false;

                    ToastUtil.makeToast(mContext, "Please input valid content");
                }
            }
            return true;
        }

        Log.w(TAG, "No implementation yet for menu item: " + mItemId);
        return false;
    }

    /**
     * Trims before checking, so text made only of spaces or line breaks (for example "   ") is
     * rejected.
     */
    private boolean validationCheck() {
        return editTextPost.getText().toString().trim().length() > 0;
    }

    /**
     * Shows the progress dialog, builds the post from the trimmed text and the Firebase uid, then
     * writes it under a new key. Success either finishes the activity or hands off to uploadPhoto.
     * The catch covers exceptions thrown before the listeners are attached.
     */
    private void sendPost() {
        try {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mUpdatingProfileProgressDialog.show();
                }
            });
            NewsFeedPosts newsFeedPosts = new NewsFeedPosts();
            newsFeedPosts.setContent(editTextPost.getText().toString().trim());
            // Throws NullPointerException if getFirebaseUser() returns null. The catch below then
            // ends the send as a failed write does.
            newsFeedPosts.setAuthorKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());

            // push() generates a unique child key on the client. The same key names the database
            // entry and, through uploadPhoto, the storage file.
            String postKey = writePostDatabaseReference.push().getKey();

            writePostDatabaseReference.child(postKey).setValue(newsFeedPosts.toMapPost())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // Without a photo the send is complete, so the activity closes with
                            // RESULT_OK. With a photo, closing waits until the upload succeeds.
                            if (!hasImage) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // dismiss dialog
                                        try {
                                            mUpdatingProfileProgressDialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                ToastUtil.makeToast(mContext, "Successfully written a post!");
                                Intent returnIntent = new Intent();
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                                isWritingPost = false;
                            } else {
                                uploadPhoto(postKey);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    e.printStackTrace();

                    // Resetting the flag lets the user retry; the typed text and the photo remain
                    // on screen.
                    isWritingPost = false;
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // dismiss dialog
                            try {
                                mUpdatingProfileProgressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a post again");
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
            // Clears the in-flight flag and dismisses the dialog directly, since this runs in the
            // caller's thread, before any listener exists.
            isWritingPost = false;
            mUpdatingProfileProgressDialog.dismiss();
            ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a post again");
        }
    }

    /**
     * Re-encodes the image as shown in imageViewPostPhoto, using its drawing cache rather than the
     * original bytes, into a quality-100 JPEG. It uploads the result as postKey + ".jpg", with the
     * bitmap's pixel height and width stored as custom metadata.
     */
    private void uploadPhoto(String postKey) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The cache must be built before the metadata and compress calls below, because both read
        // the cached bitmap.
        imageViewPostPhoto.buildDrawingCache();

        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .setCustomMetadata("height", Integer.toString(imageViewPostPhoto.getDrawingCache().getHeight()))
                .setCustomMetadata("width", Integer.toString(imageViewPostPhoto.getDrawingCache().getWidth()))
                .build();

        imageViewPostPhoto.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        byte[] byteData = outputStream.toByteArray();

        // Freed after the bytes are copied out, so the bitmap is not kept while the upload runs.
        imageViewPostPhoto.destroyDrawingCache();

        if (photoStorageReference != null) {
            // The object name matches the post's database key, which links the photo to its post
            // record.
            uploadTask = photoStorageReference.child(postKey + ".jpg").putBytes(byteData, metadata);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e("Upload", "Upload Failure");
                    e.printStackTrace();
                    // The post record has already been written at this point. Only the photo is
                    // lost, and the flag is cleared so the user can send again.
                    isWritingPost = false;

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // dismiss dialog
                            try {
                                UiUtil.showToastMessage(mContext, "Sorry, your profile photo failed to upload, please try again");
                                mUpdatingProfileProgressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    Log.e("Upload", "Upload Success");

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // dismiss dialog
                            try {
                                mUpdatingProfileProgressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Same completion as a text-only post: toast, RESULT_OK and finish once the
                    // photo is stored.
                    ToastUtil.makeToast(mContext, "Successfully written a post!");
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                    isWritingPost = false;
                }
            });
        }
    }

    @Override
    public void onTakePhotoPressed() {
        if (imageSelectionDialog != null && imageSelectionDialog.isAdded()) {
            imageSelectionDialog.dismiss();
        }
        isCameraRoll = false;

        PermissionUtil permissionReadExternalStorage = new PermissionUtil(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil permissionWriteExternalStorage = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionUtil permissionCamera = new PermissionUtil(mContext, Manifest.permission.CAMERA);

        if (permissionReadExternalStorage.isPermissionGranted()
                && permissionWriteExternalStorage.isPermissionGranted()
                && permissionCamera.isPermissionGranted()) {
            startActivityForResult(new Intent(mContext, NewCameraActivity.class), REQUEST_CODE_TAKE_PHOTO);
        }
    }

    @Override
    public void onCameraRollPressed() {
        if (imageSelectionDialog != null && imageSelectionDialog.isAdded()) {
            imageSelectionDialog.dismiss();
        }
        isCameraRoll = true;

        PermissionUtil permissionReadExternalStorage = new PermissionUtil(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil permissionWriteExternalStorage = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionUtil permissionCamera = new PermissionUtil(mContext, Manifest.permission.CAMERA);

        if (permissionReadExternalStorage.isPermissionGranted()
                && permissionWriteExternalStorage.isPermissionGranted()
                && permissionCamera.isPermissionGranted()) {
            startActivityForResult(new Intent(mContext, GalleryActivity.class), REQUEST_CODE_CAMERA_ROLL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera result with bytes does not go straight to the preview. It reopens
        // GalleryActivity with "camera_bytes" set, under the camera-roll code, so the captured
        // image returns through the branch below.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                if (WritePostActivity.temporaryByte != null) {
                    Log.e(TAG, "Data is not null");

                    Intent intent = new Intent(mContext, GalleryActivity.class);
                    intent.putExtra("camera_bytes", true);
                    startActivityForResult(intent, REQUEST_CODE_CAMERA_ROLL);
                }
            } else {
                Log.i(TAG, "Something went wrong in post result");
            }
        } else if (requestCode == REQUEST_CODE_CAMERA_ROLL) {
            if (resultCode == Activity.RESULT_OK) {
                // Shows the preview and remove button, marks the post as having an image, and
                // decodes the shared bytes into a bitmap for display. The buffer is then set to
                // null so a later result cannot reuse stale bytes.
                if (WritePostActivity.temporaryByte != null) {
                    imageViewPostPhoto.setVisibility(View.VISIBLE);
                    imageViewRemovePhoto.setVisibility(View.VISIBLE);

                    hasImage = true;

                    UiUtil.loadImageNewsFeedPost(mContext, BitmapFactory.decodeByteArray(WritePostActivity.temporaryByte, 0, WritePostActivity.temporaryByte.length),
                            R.drawable.img_transparent_placeholder, imageViewPostPhoto);
                    WritePostActivity.temporaryByte = null;
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled gallery result may ask to switch to the camera through the
                // "go_to_camera" extra. The returned intent itself is then launched, and its
                // result arrives under the take-photo code.
                if (data != null) {
                    boolean doTakePhoto = data.getBooleanExtra("go_to_camera", false);
                    if (doTakePhoto) {
                        // go to take a photo
                        startActivityForResult(data, REQUEST_CODE_TAKE_PHOTO);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PermissionUtil.REQUEST_CODE_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!isCameraRoll) {
                        startActivityForResult(new Intent(mContext, NewCameraActivity.class), REQUEST_CODE_TAKE_PHOTO);
                    } else {
                        startActivityForResult(new Intent(mContext, GalleryActivity.class), REQUEST_CODE_CAMERA_ROLL);
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                return;
            }

            // After a read grant, nothing is launched until the write and camera permissions are
            // also in place, so all three must be granted before either screen opens.
            case PermissionUtil.REQUEST_CODE_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    PermissionUtil permissionWriteExternalStorage = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    PermissionUtil permissionCamera = new PermissionUtil(mContext, Manifest.permission.CAMERA);

                    if (permissionWriteExternalStorage.isPermissionGranted() && permissionCamera.isPermissionGranted()) {
                        if (!isCameraRoll) {
                            startActivityForResult(new Intent(mContext, NewCameraActivity.class), REQUEST_CODE_TAKE_PHOTO);
                        } else {
                            startActivityForResult(new Intent(mContext, GalleryActivity.class), REQUEST_CODE_CAMERA_ROLL);
                        }
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                return;
            }

            // Read permission is not re-checked here; only the camera permission must also be
            // granted before the chosen screen opens.
            case PermissionUtil.REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    PermissionUtil permissionCamera = new PermissionUtil(mContext, Manifest.permission.CAMERA);

                    if (permissionCamera.isPermissionGranted()) {
                        if (!isCameraRoll) {
                            startActivityForResult(new Intent(mContext, NewCameraActivity.class), REQUEST_CODE_TAKE_PHOTO);
                        } else {
                            startActivityForResult(new Intent(mContext, GalleryActivity.class), REQUEST_CODE_CAMERA_ROLL);
                        }
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                return;
            }
        }
    }
}
