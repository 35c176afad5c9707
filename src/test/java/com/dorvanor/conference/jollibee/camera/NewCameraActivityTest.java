/*
 * Drives the camera entry of the dashboard drawer: the dashboard starts NewCameraActivity, which
 * at once starts an image-capture intent. A cancelled capture must end that screen with
 * RESULT_CANCELED and leave WritePostActivity's static byte field unset.
 */
package com.dorvanor.conference.jollibee.camera;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.dorvanor.conference.jollibee.DashboardScreen;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.activities.newsfeed.WritePostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewCameraActivityTest {

    @Test
    public void drawerCameraOpensTheCameraAndACancelReturnsNoPhoto() throws Exception {
        // The field is static, so a value left by an earlier test in the same run would decide the
        // final assertNull; clearing it first ties that check to this test alone.
        WritePostActivity.temporaryByte = null;
        DashboardScreen.signIn();
        DashboardActivity dashboard = DashboardScreen.open("Camera");
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(NewCameraActivity.class.getName(), intent.getComponent().getClassName());

        NewCameraActivity camera = Robolectric.buildActivity(NewCameraActivity.class, intent).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The cancel carries null data, so there is no picture to read, and the screen must finish
        // without storing any bytes.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
        assertNull(WritePostActivity.temporaryByte);
    }
}
