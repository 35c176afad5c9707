package com.dorvanor.conference.jollibee.camera;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.Menu;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.activities.newsfeed.WritePostActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static com.dorvanor.conference.jollibee.fragments.PaginatedNewsFeedFragmentTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewCameraActivityTest {

    @Test
    public void drawerCameraOpensTheCameraAndACancelReturnsNoPhoto() throws Exception {
        WritePostActivity.temporaryByte = null;
        signIn();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ShadowLooper.idleMainLooper();
        Menu menu = ((NavigationView) dashboard.findViewById(R.id.navigation_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if ("Camera".equals(menu.getItem(i).getTitle().toString())) {
                dashboard.onNavigationItemSelected(menu.getItem(i));
            }
        }
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(NewCameraActivity.class.getName(), intent.getComponent().getClassName());

        NewCameraActivity camera = Robolectric.buildActivity(NewCameraActivity.class, intent).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(camera).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
        assertNull(WritePostActivity.temporaryByte);
    }
}
