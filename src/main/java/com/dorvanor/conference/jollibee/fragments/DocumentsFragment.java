/*
 * Shows an event's documents as a list sorted by name, ignoring case, and downloads a tapped
 * document into the public Downloads folder, then opens it in another app. onCreate prepares the
 * view model with a repository for the event id in preferences. onCreateView builds the storage
 * reference, the adapter and the views. Loading starts from onStart, or from a permission result,
 * only once both read and write storage permissions are held. Each load drops earlier observers
 * before observing the document list again. A row tap reaches onDocumentDownloadRequested through
 * the adapter callback, and a flag there allows one download at a time.
 */
package com.dorvanor.conference.jollibee.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.DocumentsAdapter;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.PermissionUtil;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.models.EventDocuments;
import com.dorvanor.conference.jollibee.repositories.EventDocumentsRepository;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;
import com.dorvanor.conference.jollibee.viewmodels.EventDocumentsViewModel;
import com.dorvanor.conference.jollibee.viewmodels.ViewModelHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Passing this fragment as the adapter's DocumentsCallbacks is how a row tap reaches
 * onDocumentDownloadRequested.
 */
public class DocumentsFragment extends ThemedFragment implements DocumentsAdapter.DocumentsCallbacks {

    private static final String TAG = DocumentsFragment.class.getSimpleName();

    private Activity mActivity;

    //Firebase-related database references and models
    private DatabaseReference eventDocumentsDatabaseReference;
    private StorageReference documentStorageReference;

    private EventDocumentsViewModel eventDocumentsViewModel;

    private Query getDocumentsQuery;
    /**
     * This is the same list instance given to the adapter; the observer empties and refills it,
     * sorts it, then passes it to setData.
     */
    private ArrayList<EventDocuments> eventDocumentsArrayList;
    private DocumentsAdapter documentsAdapter;
    private View layoutDocuments;
    private TextView textViewDocumentProgress, emptyTextView;
    private ProgressBar progressBar;
    private RecyclerView recyclerViewDocumentsList;
    private String title;

    //Flags
    private boolean isDownloadingDocument = false;

    /**
     * Set to the fragment itself rather than its view lifecycle owner; startDocumentQuery uses it
     * both to remove earlier observers and to register the new one.
     */
    private LifecycleOwner lifecycleOwner;

    /**
     * The title is stored under the "title" key and read back in onCreateView; restartFragment
     * calls this again with the current title so the replacement shows the same toolbar text.
     */
    public static DocumentsFragment newInstance(String title) {
        DocumentsFragment documentsFragment = new DocumentsFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        documentsFragment.setArguments(args);

        return documentsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs on every onCreate, and its repository is keyed by the event id stored in
        // preferences, while initializeDatabaseReference uses the application's current event id.
        eventDocumentsViewModel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(EventDocumentsViewModel.class);
        eventDocumentsViewModel.init(new EventDocumentsRepository(ConstantsHelper.getPrefsEventId(getActivity())));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mActivity = getActivity();
        lifecycleOwner = this;
        View rootView = inflater.inflate(R.layout.fragment_documents, container, false);

        // An IllegalArgumentException is only logged so the view is still built;
        // documentStorageReference then stays unset until a later onCreateView succeeds.
        try {
            //Initialize Firebase-related database references here
            initializeDatabaseReference();
        } catch (IllegalArgumentException illegalArgumentException) {
            Log.e(TAG, "Error initializing database reference", illegalArgumentException);
        }
        eventDocumentsArrayList = new ArrayList<>();
        // The adapter is created before the views so that setAdapter below can attach it right
        // away.
        documentsAdapter = new DocumentsAdapter(mActivity, eventDocumentsArrayList, this);

        //Initialize UI resources here

        layoutDocuments = rootView.findViewById(R.id.layout_document_progress);
        textViewDocumentProgress = rootView.findViewById(R.id.textview_progress);
        recyclerViewDocumentsList = rootView.findViewById(R.id.recycler_view_documents);
        emptyTextView = rootView.findViewById(R.id.textview_empty_state_text);
        progressBar = rootView.findViewById(R.id.progress_bar);

        recyclerViewDocumentsList.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerViewDocumentsList.setAdapter(documentsAdapter);

        //Initialize UI logic here
        if (getArguments() != null) {
            // The default "" applies only when the key is absent; with no arguments at all, title
            // stays null.
            title = getArguments().getString("title", "");
        }
        FragmentNavigationHelper.setToolbarTitle(getActivity(), title, false);

        return rootView;
    }

    /**
     * Both references come from the application's root database and storage, combined with the
     * event id of the application's current event.
     */
    private void initializeDatabaseReference() throws IllegalArgumentException {
        eventDocumentsDatabaseReference = DatabaseTablesHelper.getEventDocumentsDatabaseReference(ConferenceApplication.getInstance().
                getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
        documentStorageReference = StorageHelper.getStorageRefForReadingDocuments(ConferenceApplication.getInstance().
                getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
    }

    /**
     * A toast is always shown when an activity is attached, but the fragment is replaced only when
     * the host is a DashboardActivity; any other host gets the toast alone.
     */
    private void restartFragment() {
        if (mActivity != null) {
            Toast.makeText(mActivity, "An error occurred while downloading the document. Please try again.", Toast.LENGTH_SHORT).show();
            if (mActivity instanceof DashboardActivity) {
                Log.d(TAG, "Restarting fragment");
                ((DashboardActivity) mActivity).changeFragment(newInstance(title), TAG, false);
            }
        }
    }


    //Permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // A read grant starts the query only if write permission is already held; the write case
        // starts it directly without checking read again.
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


    @Override
    public void onStart() {
        super.onStart();
        // The query runs here only when both permissions are already held; otherwise loading waits
        // for onRequestPermissionsResult.
        PermissionUtil readPermission = new PermissionUtil(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil writePermission  = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(readPermission.isPermissionGranted() && writePermission.isPermissionGranted()){
            startDocumentQuery();
        }
    }


    //Query-related methods
    private void startDocumentQuery() {
        // Clearing the list and the adapter first, then removing all observers before observing
        // again, keeps repeated calls (every onStart and every grant) from stacking observers or
        // showing stale rows.
        try{
            if(eventDocumentsArrayList != null) {
                eventDocumentsArrayList.clear();
            }
            if(documentsAdapter != null) {
                documentsAdapter.clearData();
            }
            if(eventDocumentsViewModel != null) {
                eventDocumentsViewModel.removeAllObservers(lifecycleOwner);
                eventDocumentsViewModel.getEventDocumentList().observe(lifecycleOwner, new Observer<List<EventDocuments>>() {
                    @Override
                    public void onChanged(@Nullable List<EventDocuments> eventDocuments) {
                        // A null list and an empty list both end with the empty-state text; every
                        // branch hides the progress bar.
                        if(eventDocuments != null) {
                            // A later emission replaces the entries instead of adding to them.
                            eventDocumentsArrayList.clear();
                            for (EventDocuments eventDocument : eventDocuments) {
                                eventDocumentsArrayList.add(eventDocument);
                            }
                            if(eventDocumentsArrayList.size() > 0) {
                                progressBar.setVisibility(View.GONE);
                                emptyTextView.setVisibility(View.GONE);
                                // Sorting happens before setData, so the adapter always receives
                                // the list in name order.
                                sortAlphabetically();
                                documentsAdapter.setData(eventDocumentsArrayList);
                            } else {
                                progressBar.setVisibility(View.GONE);
                                emptyTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            emptyTextView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Sorts in place by lower-cased name, so "beta", "Alpha", "gamma" become "Alpha", "beta",
     * "gamma". A null entry or null name compares equal to everything, so such items have no fixed
     * position.
     */
    private void sortAlphabetically(){
        try{
            Collections.sort(eventDocumentsArrayList, new Comparator<EventDocuments>() {
                @Override
                public int compare(EventDocuments eventDocuments, EventDocuments otherEventDocuments) {
                    if(eventDocuments == null || otherEventDocuments == null) {
                        return 0;
                    } else if (eventDocuments.getName() == null || otherEventDocuments.getName() == null) {
                        return 0;
                    }
                    return eventDocuments.getName().toLowerCase().compareTo(otherEventDocuments.getName().toLowerCase());
                }
            });
        }  catch (ConcurrentModificationException e){
            e.printStackTrace();
        }

    }


    //Load documents
    public File createDownloadFile(EventDocuments eventDocuments) throws IOException {

        // The public Downloads directory is created when it does not exist yet.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (!path.exists()) {
            path.mkdirs();
            Log.d("MSG", "Created Directory");
        }else {
            Log.d("MSG", "Directory Exists");
        }

        // createTempFile puts random digits between prefix and suffix, so the same document never
        // overwrites an earlier download. For example "Agenda" + ".pdf" becomes something like
        // "Agenda123456.pdf". createTempFile needs a prefix of at least 3 characters and no folder
        // separator, so a "/" becomes "_" and a shorter name is padded with "_" ("Q1" gives "Q1_").
        String name = eventDocuments.getName().replace('/', '_');
        // When getFileExtension returns null, createTempFile uses the suffix ".tmp" instead.
        return File.createTempFile(name.length() < 3 ? (name + "___").substring(0, 3) : name, eventDocuments.getFileExtension(), path);
    }

    //Callback methods here
    @Override
    public void onDocumentDownloadRequested(final EventDocuments eventDocuments) {
        // The flag is cleared on success, on failure and on IOException; while it is set, further
        // requests only show a toast.
        if(!isDownloadingDocument) {

            isDownloadingDocument = true;
            try {
                // The progress overlay is reset to "0%" on the UI thread before the download
                // starts.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textViewDocumentProgress.setText("0%");
                        layoutDocuments.setVisibility(View.VISIBLE);
                    }
                });
                // The local file is created first because getFile writes into an existing target.
                // The remote object is named key plus extension, so key "abc" with ".pdf" reads
                // "abc.pdf" under the documents reference.
                final File file = createDownloadFile(eventDocuments);
                documentStorageReference.child(eventDocuments.getKey() + eventDocuments.getFileExtension()).getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        layoutDocuments.setVisibility(View.GONE);
                        isDownloadingDocument = false;
                        if (file != null) {
                            Log.d(TAG, "File successfully downloaded");
                            // FileProvider turns the file into a content URI under the authority
                            // package name plus ".provider"; it works only if a provider with that
                            // authority is declared.
                            Uri uriForDocument = FileProvider.getUriForFile(mActivity,
                                    mActivity.getApplicationContext().getPackageName() + ".provider", file);
                            eventDocuments.setDocumentUri(uriForDocument);
                        }


                        if (eventDocuments.getDocumentUri() != null) {
                            Log.d(TAG, "BEFORE URI: " + eventDocuments.getDocumentUri());
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Log.d(TAG, eventDocuments.toString());
                            Log.d(TAG, "AFTER URI: " + eventDocuments.getDocumentUri());
                            intent.setData(eventDocuments.getDocumentUri());
                            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the
                            // content URI, and FLAG_ACTIVITY_NEW_TASK allows the start to use the
                            // application context.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                mActivity.startActivity(intent);
                            } catch (ActivityNotFoundException activityNotFoundException) {
                                // If no app can view the file, it is offered through ACTION_SEND,
                                // with the MIME type the content resolver reports for the URI; if
                                // that also fails, only a toast remains.
                                try {
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, eventDocuments.getDocumentUri());
                                    sendIntent.setType(mActivity.getContentResolver().getType(eventDocuments.getDocumentUri()));
                                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mActivity.startActivity(sendIntent);
                                } catch (ActivityNotFoundException exception) {
                                    Toast.makeText(mActivity, "No handler for this type of file.", Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            ToastUtil.makeToast(mActivity, "Error in downloading document");
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failure clears the flag and hides the overlay, so the user can tap
                        // again.
                        isDownloadingDocument = false;
                        Log.e(TAG, "Failed to download document", e);
                        ToastUtil.makeToast(mActivity, "Error in downloading document");
                        layoutDocuments.setVisibility(View.GONE);

                    }
                }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // The percentage is bytes transferred over total, so 512 of 2048 bytes
                        // gives 25.0 and shows "25%". While both are 0 the division gives NaN,
                        // which the int cast turns into 0%.
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                        textViewDocumentProgress.setText(((int) progress) + "%");
                    }
                });
            } catch (IOException e) {
                // Reached when createDownloadFile fails; no download has started, so the flag and
                // the overlay are reset here.
                isDownloadingDocument = false;
                Log.e("Documents", "IO Exception", e);
                ToastUtil.makeToast(mActivity, "Error in downloading document");
                layoutDocuments.setVisibility(View.GONE);
            } catch (Exception e) {
                // Any other failure hands off to restartFragment, which shows its own toast.
                Log.e(TAG, "Error downloading documents");
                // Any other failure, such as a null reference, restarts the fragment.
                restartFragment();
            }
        } else {
            ToastUtil.makeToast(mActivity, "A file is still being downloaded, please try again once it's finished");
        }
    }
}
