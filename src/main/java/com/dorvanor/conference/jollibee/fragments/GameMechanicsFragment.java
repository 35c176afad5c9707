/*
 * Loads one fixed document record from the event's documents table and downloads its file from
 * Firebase Storage into the app cache. It then renders the file with a PDFView. onCreateView
 * builds both references from the event id in preferences, but only when application state is
 * present. onStart, or a permission grant, runs a single read of the record. That read leads to
 * downloadDocumentFile and then setPdfView, with a progress bar shown until the first render. When
 * the fragment detaches outside a configuration change, the whole cache directory is deleted.
 */
package com.dorvanor.conference.jollibee.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.PermissionUtil;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.models.EventDocuments;

import java.io.File;
import java.io.IOException;

public class GameMechanicsFragment extends Fragment {

    private Activity mActivity;


    //Firebase-related database references and models
    private DatabaseReference eventDocumentsDatabaseReference;
    private StorageReference documentStorageReference;
    /**
     * Set from the snapshot in startDocumentQuery; downloadDocumentFile and setPdfView read its
     * key, extension and URI.
     */
    private EventDocuments eventDocuments;
    private String title;
    /**
     * Child key under the event's documents node that startDocumentQuery reads.
     */
    private final String GAME_MECHANICS_ID = "-KuTFtiX9697KU-96TzB";
    //Views

    private PDFView pdfView;
    private ProgressBar progressBar;

    public GameMechanicsFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle is empty, so onCreateView's lookup always falls back to the title "Game
     * Mechanics".
     */
    public static GameMechanicsFragment newInstance(){
        GameMechanicsFragment gameMechanicsFragment = new GameMechanicsFragment();
        Bundle args = new Bundle();
        gameMechanicsFragment.setArguments(args);
        return gameMechanicsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mActivity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_game_mechanics, container, false);
        // When application state is missing only a toast is shown, and the references and views
        // stay unset, so startDocumentQuery loads nothing.
        if(ConferenceApplication.getInstance() == null || ConferenceApplication.getInstance().getEvent() == null || ConferenceApplication.getInstance().getRootFirebaseStorage() == null ||
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference() == null) {
            ToastUtil.makeToast(mActivity, "An error has occurred while loading the document please try again");
        } else {
            //Initialize Firebase-related database references here
            try {
                // Both references use the event id from preferences. If building them throws, only
                // a toast is shown, and the views are still found below.
                documentStorageReference = StorageHelper.getStorageRefForReadingDocuments(ConferenceApplication.getInstance().
                        getRootFirebaseStorage(), ConstantsHelper.getPrefsEventId(mActivity));
                eventDocumentsDatabaseReference = DatabaseTablesHelper.getEventDocumentsDatabaseReference(ConferenceApplication.getInstance().
                        getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.makeToast(mActivity, "An error has occurred while loading the document please try again");
            }

            //Initialize UI resources here

            progressBar = rootView.findViewById(R.id.progress_bar);
            pdfView = rootView.findViewById(R.id.pdf_view);

            if (getArguments() != null) {
                title = getArguments().getString("title", "Game Mechanics");
            }
            FragmentNavigationHelper.setToolbarTitle(getActivity(), title, false);
        }

        return rootView;
    }



    //Permission requests
    @Override
    public void onStart() {
        super.onStart();
        PermissionUtil readPermission = new PermissionUtil(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil writePermission  = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Loading needs both storage permissions; without them it waits for
        // onRequestPermissionsResult.
        if(readPermission.isPermissionGranted() && writePermission.isPermissionGranted()){
            startDocumentQuery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // A read grant starts the query only if write permission is already held; a write grant
        // starts it directly.
        switch (requestCode) {
            case PermissionUtil.REQUEST_CODE_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    PermissionUtil permissionUtil = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if(permissionUtil.isPermissionGranted()){
                        startDocumentQuery();
                    }

                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                return;
            }
            case PermissionUtil.REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                    startDocumentQuery();
                }

                else{
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                return;
            }

            default:
                break;
        }
    }

    //Query-related methods
    private void startDocumentQuery() {
        // Without the database reference (onCreateView already said so) there is nothing to load.
        if (eventDocumentsDatabaseReference == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // keepSynced keeps this node's data current in the local Firebase cache. The single-value
        // listener fires once and is then removed, so later changes do not reload the document.
        Query getDocumentsQuery = eventDocumentsDatabaseReference.child(GAME_MECHANICS_ID);
        getDocumentsQuery.keepSynced(true);
        getDocumentsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing node yields a snapshot whose value is null, which is treated as "not
                // found".
                if (snapshot != null && snapshot.getValue() != null) {
                    eventDocuments = new EventDocuments(snapshot);
                    downloadDocumentFile();
                } else {
                    ToastUtil.makeToast(mActivity, "Game Mechanics Document Not Found");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Mechanics", databaseError.getMessage());
                Log.e("Mechanics", databaseError.getDetails());
                ToastUtil.makeToast(mActivity, "Game Mechanics Document Not Found");
            }

        });
    }

    private void downloadDocumentFile() {
        try {
            // The file goes into the app cache directory, with the record key as prefix and the
            // default ".tmp" suffix; onDetach removes it with the rest of the cache.
            final File file = File.createTempFile(eventDocuments.getKey(), null, mActivity.getCacheDir());
            documentStorageReference.child(eventDocuments.getKey() + eventDocuments.getFileExtension()).getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    Log.e("Documents", "Success In Loading");
                    if (file != null) {
                        // A plain file URI is enough because the PDFView reads the file inside
                        // this app, and nothing is handed to another app.
                        eventDocuments.setDocumentUri(Uri.fromFile(file));
                    }
                    if (eventDocuments.getDocumentUri() != null) {
                        setPdfView();
                    } else {
                        ToastUtil.makeToast(mActivity, "Error in viewing document");
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e("Documents", "Fail to download", e);
                    ToastUtil.makeToast(mActivity, "Error in viewing document");

                }
            });
        } catch (IOException e) {
            Log.e("Documents", "IO Exception", e);
        }
    }

    private void setPdfView() {
        // Renders from page 0 with vertical swiping and double-tap zoom; the progress bar shown by
        // startDocumentQuery is hidden on the UI thread once the first render completes.
        pdfView.fromUri(eventDocuments.getDocumentUri())
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .onRender(new OnRenderListener() {
                    @Override
                    public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                })
                .enableAnnotationRendering(false)
                .scrollHandle(null)
                .enableAntialiasing(true)
                .spacing(0)
                .load();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // During a configuration change the cache is kept; on any other detach it is emptied.
        if(mActivity != null && !mActivity.isChangingConfigurations()){
            deleteTempFiles(mActivity.getCacheDir());
        }
    }

    /**
     * Recursively deletes each file, empties each subdirectory, then deletes the given directory
     * itself, so the whole cache directory goes, not just files this fragment made. Only the
     * result of the final delete is returned.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File temp : files) {
                    if (temp.isDirectory()) {
                        deleteTempFiles(temp);
                    } else {
                        temp.delete();
                    }
                }
            }
        }
        return file.delete();
    }
}
