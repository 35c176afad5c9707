package com.dorvanor.conference.jollibee.activities.welcome;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.SampleData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** What the welcome and profile tests share: signing in, the next screen, and a photo from the camera. */
public class Welcome {

    /** Signs the example account in on the sign-in screen, as a user does; returns that screen. */
    public static SignInActivity signIn() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class,
                SignInActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((EditText) signIn.findViewById(R.id.edit_email)).setText(SampleData.EMAIL);
        ((EditText) signIn.findViewById(R.id.edit_password)).setText(SampleData.PASSWORD);
        signIn.findViewById(R.id.button_sign_in).performClick();
        ShadowLooper.idleMainLooper();
        return signIn;
    }

    /** The class name of the screen the activity started last, null when none. */
    public static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Takes a profile photo through the screen's photo dialog; the camera app returns an 8x8 thumbnail in the "data" extra. */
    public static void takePhoto(Activity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity.findViewById(R.id.button_change_profile_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_take_picture).performClick();
        Intent thumbnail = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, thumbnail);
    }
}
