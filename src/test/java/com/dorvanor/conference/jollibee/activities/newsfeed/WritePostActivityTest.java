/*
 * Robolectric tests of the post composer started from the news feed's write button. setUp clears
 * the static temporaryByte, signs in, grants the camera and storage permissions and builds the
 * composer from the intent the feed fired. The photo tests drive a chain of screens by hand: the
 * photo sheet starts the camera or gallery screen, each result is passed back to its caller, and
 * the gallery's buttons decide whether the composer retakes or keeps the picture. New posts are
 * found by removing the two example posts from what is stored for the event.
 */
package com.dorvanor.conference.jollibee.activities.newsfeed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.camera.GalleryActivity;
import com.dorvanor.conference.jollibee.camera.NewCameraActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import static com.dorvanor.conference.jollibee.fragments.PaginatedNewsFeedFragmentTest.clickInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WritePostActivityTest {

    private WritePostActivity activity;

    @Before
    public void setUp() throws Exception {
        // A static field outlives a single test; clearing it keeps bytes from an earlier photo
        // test out of this one.
        WritePostActivity.temporaryByte = null;
        DashboardScreen.signIn();
        // Granted before the composer is built, so its permission checks pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DashboardActivity dashboard = DashboardScreen.open("News Feed");
        dashboard.findViewById(R.id.textview_write_post_button).performClick();
        activity = Robolectric.buildActivity(WritePostActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.edit_text_post)).setText(text);
        shadowOf(activity).clickMenuItem(R.id.item_write_post);
        // Idling lets the write and the screen's response, a toast or finishing, happen before the
        // assertions.
        ShadowLooper.idleMainLooper();
    }

    /** The posts other than the example data's two. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> newPosts() {
        // Returns whatever is stored under the event's posts path, keyed by post id; the test's
        // new posts have generated keys.
        Map<String, Object> posts = (Map<String, Object>) SampleData.read("event-posts/summit2024");
        posts.remove("post-1");
        posts.remove("post-2");
        return posts;
    }

    /** Chooses in the photo sheet; returns the screen it starts. */
    private Intent choose(int sheetItemId) {
        // The camera button opens a sheet dialog; clickInDialog picks one item, and the intent
        // that choice started is returned.
        activity.findViewById(R.id.image_button_camera).performClick();
        ShadowLooper.idleMainLooper();
        clickInDialog(activity, sheetItemId);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The camera app takes a picture; returns the screen that WritePostActivity starts with it. */
    private Intent takePhoto(Intent cameraIntent) {
        // The camera screen starts the system image-capture intent at once; the test answers it
        // with a 40 by 30 bitmap in the "data" extra.
        NewCameraActivity camera = Robolectric.buildActivity(NewCameraActivity.class, cameraIntent).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        // The camera screen's own result is handed to the composer, which then starts the gallery
        // screen to preview the picture.
        shadowOf(activity).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The gallery screen answers WritePostActivity after its button is pressed. */
    private void press(Intent galleryIntent, int buttonId) {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
        gallery.findViewById(buttonId).performClick();
        // The gallery's result after the button press is forwarded to the composer, as the
        // framework would do.
        shadowOf(activity).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void textPostIsWrittenWithItsAuthorAndTime() {
        // Surrounding spaces are trimmed: "  Hello everyone  " is stored as "Hello everyone".
        send("  Hello everyone  ");

        Map<String, Object> posts = newPosts();
        assertEquals(1, posts.size());
        Map<?, ?> post = (Map<?, ?>) posts.values().iterator().next();
        assertEquals("Hello everyone", post.get("content"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), post.get("author_key"));
        assertTrue(post.get("created_at_timestamp") instanceof Long);
        assertTrue(activity.isFinishing());
        // The composer finishes with RESULT_OK for the feed that started it.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutItsUserTheScreenOpensAndAFailedSendCanBeSentAgain() {
        // With no cached user, the new composer still opens and shows an empty name.
        ConferenceApplication.getInstance().setCurrentUser(null);
        activity = Robolectric.buildActivity(WritePostActivity.class, WritePostActivity.newIntent(activity)).setup().get();
        assertEquals("", DashboardScreen.text(activity.getWindow().getDecorView(), R.id.textview_post_user_name));

        // Signing out makes the send fail: a toast asks to try again and the progress dialog is
        // closed.
        FirebaseAuth.getInstance().signOut();
        send("Hello everyone");
        assertEquals("Sorry an error occurred! Please try sending a post again", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        FirebaseAuth.getInstance().signInWithEmailAndPassword(SampleData.EMAIL, SampleData.PASSWORD);
        send("Hello everyone");
        // Exactly one new post after signing in and sending again, so the failed attempt wrote
        // nothing.
        assertEquals(1, newPosts().size());
    }

    @Test
    public void emptyTextIsRefused() {
        send("   ");

        assertEquals("Please input valid content", ShadowToast.getTextOfLatestToast());
        assertTrue(newPosts().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void photoFromTheCameraIsStoredAsThePostKeyJpg() {
        Intent gallery = takePhoto(choose(R.id.text_take_photo));
        // The preview is told the picture came from the camera.
        assertTrue(gallery.getBooleanExtra("camera_bytes", false));
        // Retake: the gallery screen sends WritePostActivity back to the camera
        press(gallery, R.id.button_retake_photo);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.image_post_photo).getVisibility());

        press(takePhoto(camera), R.id.button_use_photo);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_post_photo).getVisibility());
        // The shared bytes are cleared once the composer has taken over the photo.
        assertNull(WritePostActivity.temporaryByte);
        send("With a photo");

        String key = newPosts().keySet().iterator().next();
        // The photo is stored at events/summit2024/posts/<post key>.jpg; asking for its download
        // URL succeeds only if the file is there.
        Task<Uri> photo = ConferenceApplication.getInstance().getRootFirebaseStorage().getReference()
                .child("events/summit2024/posts/" + key + ".jpg").getDownloadUrl();
        // Idling lets the storage task complete before its result is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(photo.isSuccessful());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoPickedInTheGalleryIsShown() {
        Intent galleryIntent = choose(R.id.text_camera_roll);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
        // The gallery screen starts the system pick intent itself.
        Intent pick = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A small real JPEG, so decoding the picked uri gives an image.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        final byte[] bytes = jpeg.toByteArray();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Each read of this content uri returns a fresh stream over the JPEG bytes.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, new java.util.function.Supplier<InputStream>() {
            @Override
            public InputStream get() {
                return new ByteArrayInputStream(bytes);
            }
        });
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The composer gets RESULT_OK with no data intent and still shows the photo.
        shadowOf(activity).receiveResult(galleryIntent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_post_photo).getVisibility());
    }
}
