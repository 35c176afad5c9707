/*
 * Shows the winners in the order given, built like LeaderboardUsersAdapter but without a rank
 * column. setData copies the list and posts notifyDataSetChanged to the activity's UI thread, and
 * each holder hands its entry to LeaderboardUsersAdapter.bindEntry, so winner rows and leaderboard
 * rows fill photo, name and points in the same way.
 */
package com.dorvanor.conference.jollibee.adapters.recycleradapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.models.LeaderboardEntryObject;
import com.dorvanor.conference.jollibee.themed.ThemedViewHolder;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The winners list: one row per winner in the order given, with photo, name and total points.
 */
public class LeaderboardWinnersAdapter extends RecyclerView.Adapter<LeaderboardWinnersAdapter.LeaderboardWinnerViewHolder> {

    private Activity mActivity;
    /**
     * Starts as an empty list and is only ever replaced by a copy, never handed out.
     */
    private List<LeaderboardEntryObject> data;

    public LeaderboardWinnersAdapter(Activity activity) {
        mActivity = activity;
        data = new ArrayList<>();
    }

    /**
     * Copies the list; the refresh runs on the UI thread.
     */
    public void setData(List<LeaderboardEntryObject> dataList) {
        // Copying means later changes to the caller's list do not reach the rows until setData is
        // called again.
        data = new ArrayList<>(dataList);
        // RecyclerView must be notified on the main thread; the post lets a background callback
        // call setData.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public LeaderboardWinnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_leaderboard_winner, parent, false);
        return new LeaderboardWinnerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LeaderboardWinnerViewHolder holder, int position) {
        // No rank is set here, unlike LeaderboardUsersAdapter.
        holder.bindViewHolderItem(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class LeaderboardWinnerViewHolder extends ThemedViewHolder {

        private ImageView imageViewPhoto;
        private TextView textViewName;
        private TextView textViewPoints;

        LeaderboardWinnerViewHolder(View itemView) {
            // The theme comes from the adapter's activity, since the constructor takes only the
            // view.
            super(itemView, ThemeUtil.getInstance(mActivity));
            imageViewPhoto = itemView.findViewById(R.id.imageview_leaderboard_photo);
            textViewName = itemView.findViewById(R.id.textview_leaderboard_name);
            textViewPoints = itemView.findViewById(R.id.textview_leaderboard_points);
        }

        @Override
        protected <T> void bindViewHolderItem(T item) {
            super.bindViewHolderItem(item);
            // Shares the null-user and null-points handling of the leaderboard rows.
            LeaderboardUsersAdapter.bindEntry(mActivity, (LeaderboardEntryObject) item, imageViewPhoto, textViewName, textViewPoints);
        }
    }
}
