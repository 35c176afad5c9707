/*
 * Binds a list of Keyword objects to check boxes and writes each click back into those objects, so
 * getKeywords returns the caller's own list with the user's choices. In single-choice mode, a
 * click that checks a box first clears every keyword and redraws all rows, then marks the clicked
 * one; unchecking a box only clears that keyword.
 */
package com.dorvanor.conference.jollibee.adapters.recycleradapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.models.Keyword;
import com.dorvanor.conference.jollibee.themed.ThemedViewHolder;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import java.util.ArrayList;

/**
 * An event's topics as check boxes. Checking one sets Keyword.checked on the given objects;
 * without multiple choice, checking one topic unchecks the others.
 */
public class KeywordAdapter extends RecyclerView.Adapter<KeywordAdapter.KeywordViewHolder> {

    private Context mContext;
    /**
     * The caller's list itself, not a copy; checked states are set on its objects.
     */
    private ArrayList<Keyword> mKeywords;
    private boolean mMultipleChoice;

    public KeywordAdapter(Context context, ArrayList<Keyword> keywords, boolean multipleChoice) {
        mContext = context;
        mKeywords = keywords;
        mMultipleChoice = multipleChoice;
    }

    /** All the topics, each with its checked state. */
    public ArrayList<Keyword> getKeywords() {
        return mKeywords;
    }

    @NonNull
    @Override
    public KeywordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_keyword, parent, false);
        return new KeywordViewHolder(view, ThemeUtil.getInstance(mContext));
    }

    @Override
    public void onBindViewHolder(@NonNull KeywordViewHolder holder, int position) {
        holder.bindViewHolderItem(mKeywords.get(position));
    }

    @Override
    public int getItemCount() {
        return mKeywords.size();
    }

    class KeywordViewHolder extends ThemedViewHolder {

        private CheckBox mCheckBox;

        KeywordViewHolder(View itemView, ThemeUtil themeUtil) {
            super(itemView, themeUtil);
            mCheckBox = itemView.findViewById(R.id.checkbox_keyword);
        }

        @Override
        protected <T> void bindViewHolderItem(T item) {
            super.bindViewHolderItem(item);
            final Keyword keyword = (Keyword) item;
            mCheckBox.setText(keyword.getName());
            mCheckBox.setChecked(keyword.isChecked());
            // A click listener rather than a checked-change listener, so the setChecked call made
            // while binding recycled rows is not taken as a user choice.
            mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box has already toggled when onClick runs, so this is its new state.
                    boolean checked = mCheckBox.isChecked();
                    if (checked && !mMultipleChoice) {
                        for (Keyword other : mKeywords) {
                            other.setChecked(false);
                        }
                        // This only schedules the rebind; the clicked keyword is marked checked
                        // just below, before rows redraw, so only it shows as checked.
                        notifyDataSetChanged();
                    }
                    keyword.setChecked(checked);
                }
            });
        }
    }
}
