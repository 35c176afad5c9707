/*
 * Holds its own copy of the leaderboard entries, replaced by setData or clearData and announced to
 * RecyclerView on the UI thread. The rank shown is the row position plus one, so the caller's
 * order is the ranking. The rest of each row comes from the static bindEntry, which
 * LeaderboardWinnersAdapter also uses for its rows.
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
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.models.LeaderboardEntryObject;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.themed.ThemedViewHolder;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The points leaderboard: one row per participant in the order given, with rank, photo, name and
 * total points.
 */
public class LeaderboardUsersAdapter extends RecyclerView.Adapter<LeaderboardUsersAdapter.LeaderboardUserViewHolder> {

    private Activity mActivity;
    private List<LeaderboardEntryObject> data;

    public LeaderboardUsersAdapter(Activity activity) {
        mActivity = activity;
        // Starts empty so getItemCount is 0 before the first setData.
        data = new ArrayList<>();
    }

    /**
     * Copies the list; the refresh runs on the UI thread.
     */
    public void setData(List<LeaderboardEntryObject> dataList) {
        data = new ArrayList<>(dataList);
        refresh();
    }

    public void clearData() {
        // A new list rather than clear(), so a copy made earlier by setData is dropped, not
        // emptied in place.
        data = new ArrayList<>();
        refresh();
    }

    private void refresh() {
        // Lets setData and clearData be called off the main thread; notifyDataSetChanged itself
        // runs on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public LeaderboardUserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_leaderboard_user, parent, false);
        return new LeaderboardUserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LeaderboardUserViewHolder holder, int position) {
        // The rank comes from the position because the holder's bind receives only the entry; the
        // first entry shows 1 and the tenth shows 10.
        holder.textViewRank.setText(String.valueOf(position + 1));
        holder.bindViewHolderItem(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class LeaderboardUserViewHolder extends ThemedViewHolder {

        private TextView textViewRank;
        private ImageView imageViewPhoto;
        private TextView textViewName;
        private TextView textViewPoints;

        LeaderboardUserViewHolder(View itemView) {
            // The theme comes from the adapter's activity, since the constructor takes only the
            // view.
            super(itemView, ThemeUtil.getInstance(mActivity));
            textViewRank = itemView.findViewById(R.id.textview_leaderboard_rank);
            imageViewPhoto = itemView.findViewById(R.id.imageview_leaderboard_photo);
            textViewName = itemView.findViewById(R.id.textview_leaderboard_name);
            textViewPoints = itemView.findViewById(R.id.textview_leaderboard_points);
        }

        @Override
        protected <T> void bindViewHolderItem(T item) {
            super.bindViewHolderItem(item);
            bindEntry(mActivity, (LeaderboardEntryObject) item, imageViewPhoto, textViewName, textViewPoints);
        }
    }

    /**
     * Shows an entry's photo, name and points; an entry whose user could not be read shows the
     * placeholder and no name.
     */
    static void bindEntry(Activity activity, LeaderboardEntryObject entry, ImageView photo, TextView name, TextView points) {
        User user = entry.getEventUser();
        // First and last name joined with one space; a null user gives empty text.
        name.setText(user == null ? "" : user.getFirstName() + " " + user.getLastName());
        // With no user, a null URL and orientation 0 are passed along with the placeholder
        // drawable.
        UiUtil.loadImageCircle(activity, user == null ? null : user.getImageUrl(),
                R.drawable.img_leaderboard_user_placeholder, photo, user == null ? 0 : user.getImageOrientation());
        // A null total counts as 0, so the format always receives a number; a total of 125 stays
        // 125.
        long total = entry.getTotalEventUserPoints() == null ? 0 : entry.getTotalEventUserPoints();
        // total fills the leaderboard_points format string as its only argument.
        points.setText(activity.getString(R.string.leaderboard_points, total));
    }
}
