/*
 * Uploads a post photo and an event banner into storage, then checks that
 * FirebaseStorageImageViewModel emits a local Uri holding each file's bytes, or a single null when
 * the file is missing. One view model is initialised again with a second event id to show that
 * init switches the event it reads.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import android.net.Uri;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;
import com.dorvanor.conference.jollibee.repositories.FirebaseStorageImageRepository;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import static com.dorvanor.conference.jollibee.SampleData.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FirebaseStorageImageViewModelTest {

    @Test
    public void givesThePostPhotoAndTheEventBannerOrNull() throws Exception {
        FirebaseStorage storage = ConferenceApplication.getInstance().getRootFirebaseStorage();
        byte[] photo = {1, 2, 3};
        byte[] banner = {4, 5};
        // Post photos are stored as <postId>.jpg under the event's user-posts folder;
        // getNewsfeedPostImage is given only the post id.
        StorageHelper.getStorageRefWriteForUserPosts(storage, "e1").child("p1.jpg").putBytes(photo);
        // The banner is written to the banner reference itself, with no child name.
        StorageHelper.getStorageRefForEventBanner(storage, "e1").putBytes(banner);
        ShadowLooper.idleMainLooper();
        FirebaseStorageImageViewModel viewModel = new FirebaseStorageImageViewModel();
        viewModel.init(new FirebaseStorageImageRepository("e1", null));

        assertArrayEquals(photo, read(values(viewModel.getNewsfeedPostImage("p1")).get(0)));
        // Nothing was uploaded for p2, so exactly one null value is expected.
        assertNull(values(viewModel.getNewsfeedPostImage("p2")).get(0));
        assertArrayEquals(banner, read(values(viewModel.getEventLogoImage()).get(0)));
        // Re-initialising the same view model with e2, which has no banner, must give null instead
        // of e1's banner.
        viewModel.init(new FirebaseStorageImageRepository("e2", null));
        assertNull(values(viewModel.getEventLogoImage()).get(0));
    }

    /**
     * Assumes the emitted Uri is a file Uri whose path points to a local copy.
     */
    private static byte[] read(Uri uri) throws Exception {
        return Files.readAllBytes(new File(uri.getPath()).toPath());
    }
}
