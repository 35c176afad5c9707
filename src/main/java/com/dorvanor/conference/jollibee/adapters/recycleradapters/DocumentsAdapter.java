/*
 * Backs a RecyclerView of event documents. setData or clearData swaps the list and refresh posts
 * notifyDataSetChanged to the activity's UI thread. onBindViewHolder hands the document at a
 * position to the row holder, whose click listener passes that same object to DocumentsCallbacks.
 */
package com.dorvanor.conference.jollibee.adapters.recycleradapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.models.EventDocuments;
import com.dorvanor.conference.jollibee.themed.ThemedViewHolder;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import java.util.ArrayList;

/**
 * Lists the event's documents by name. A tap on a row asks the host to download that document.
 */
public class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.DocumentViewHolder> {

    /** Implemented by the screen that downloads and opens the documents. */
    public interface DocumentsCallbacks {
        void onDocumentDownloadRequested(EventDocuments eventDocuments);
    }

    private Activity mActivity;
    /**
     * Holds the list given to the constructor itself, not a copy, until setData or clearData
     * replaces it with the adapter's own list.
     */
    private ArrayList<EventDocuments> mEventDocumentsArrayList;
    private DocumentsCallbacks mDocumentsCallbacks;

    public DocumentsAdapter(Activity activity, ArrayList<EventDocuments> eventDocumentsArrayList,
                            DocumentsCallbacks documentsCallbacks) {
        mActivity = activity;
        mEventDocumentsArrayList = eventDocumentsArrayList;
        mDocumentsCallbacks = documentsCallbacks;
    }

    /** Copies the list, so the caller may keep changing its own. */
    public void setData(ArrayList<EventDocuments> eventDocumentsArrayList) {
        mEventDocumentsArrayList = new ArrayList<>(eventDocumentsArrayList);
        refresh();
    }

    public void clearData() {
        // A fresh empty list rather than clear(), so a list handed to the constructor is left as
        // it was.
        mEventDocumentsArrayList = new ArrayList<>();
        refresh();
    }

    private void refresh() {
        // notifyDataSetChanged must run on the main thread, so posting it through runOnUiThread
        // lets setData and clearData be called from background callbacks; on the main thread the
        // Runnable runs at once.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public DocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's params resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document, parent, false);
        return new DocumentViewHolder(view, ThemeUtil.getInstance(mActivity));
    }

    @Override
    public void onBindViewHolder(@NonNull DocumentViewHolder holder, int position) {
        holder.bindViewHolderItem(mEventDocumentsArrayList.get(position));
    }

    @Override
    public int getItemCount() {
        return mEventDocumentsArrayList.size();
    }

    class DocumentViewHolder extends ThemedViewHolder {

        private TextView mNameTextView;

        DocumentViewHolder(View itemView, ThemeUtil themeUtil) {
            super(itemView, themeUtil);
            mNameTextView = itemView.findViewById(R.id.textview_document_name);
        }

        @Override
        protected <T> void bindViewHolderItem(T item) {
            final EventDocuments eventDocuments = (EventDocuments) item;
            mNameTextView.setText(eventDocuments.getName());
            // A new listener on every bind, so a recycled row reports the document it now shows,
            // not the one it was first bound to.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDocumentsCallbacks.onDocumentDownloadRequested(eventDocuments);
                }
            });
            super.bindViewHolderItem(item);
        }
    }
}
