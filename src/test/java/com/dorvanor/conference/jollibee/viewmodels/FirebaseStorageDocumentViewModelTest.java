/*
 * Uploads a document into the event's documents folder in storage, then checks that
 * FirebaseStorageDocumentViewModel copies it into a given local file and emits that file's Uri. A
 * document that does not exist emits no value at all.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import android.net.Uri;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;
import com.dorvanor.conference.jollibee.repositories.FirebaseStorageDocumentRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static com.dorvanor.conference.jollibee.SampleData.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FirebaseStorageDocumentViewModelTest {

    @Test
    public void copiesTheEventsDocumentToTheLocalFileAndGivesItsUriOrNothing() throws Exception {
        ConferenceApplication application = ConferenceApplication.getInstance();
        byte[] pdf = "%PDF-1.4 agenda".getBytes();
        // The upload is named d1.pdf, which the view model is expected to find from the id d1 and
        // the extension .pdf.
        StorageHelper.getStorageRefForReadingDocuments(application.getRootFirebaseStorage(), "e1")
                .child("d1.pdf").putBytes(pdf);
        // Lets the upload task finish on the main looper before the view model reads the file.
        ShadowLooper.idleMainLooper();
        FirebaseStorageDocumentViewModel viewModel = new FirebaseStorageDocumentViewModel();
        viewModel.init(new FirebaseStorageDocumentRepository("e1"));
        File local = new File(application.getCacheDir(), "agenda.pdf");

        assertEquals(Collections.singletonList(Uri.fromFile(local)), values(viewModel.getDocumentUri(local, "d1", ".pdf")));
        // The local file must hold exactly the uploaded bytes, not just exist.
        assertArrayEquals(pdf, Files.readAllBytes(local.toPath()));
        // An empty list means no value was emitted at all, where the image view model emits null.
        assertEquals(Collections.emptyList(), values(viewModel.getDocumentUri(local, "missing", ".pdf")));
    }
}
