/*
 * Lists the event partners, whether sponsors or exhibitors, with logo and name in a RecyclerView.
 * Exhibitor rows open the review form through SpeakerAdapter.openReview, so the activity receives
 * the result under SpeakerAdapter.REQUEST_CODE_WRITE_REVIEW; taps on rows of any other type do
 * nothing.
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
import com.dorvanor.conference.jollibee.glide.GlideApp;
import com.dorvanor.conference.jollibee.models.EventPartners;
import com.dorvanor.conference.jollibee.themed.ThemedViewHolder;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import java.util.ArrayList;

/**
 * The sponsors or the exhibitors of the event: logo and name. Tapping an exhibitor opens its
 * review form.
 */
public class SponsorsAdapter extends RecyclerView.Adapter<SponsorsAdapter.SponsorViewHolder> {

    private static final String TAG = "SponsorsAdapter";

    private Activity mActivity;
    /**
     * The constructor keeps the caller's list itself, while setData replaces it with a copy.
     */
    private ArrayList<EventPartners> mData;

    public SponsorsAdapter(Activity activity, ArrayList<EventPartners> data) {
        mActivity = activity;
        mData = data;
    }

    public void setData(ArrayList<EventPartners> data) {
        mData = new ArrayList<>(data);
        // The notify is posted to the main thread, so setData can be called from a thread other
        // than the main one.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public SponsorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sponsor, parent, false);
        return new SponsorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SponsorViewHolder holder, int position) {
        holder.bindViewHolderItem(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class SponsorViewHolder extends ThemedViewHolder {

        private ImageView mLogoImageView;
        private TextView mNameTextView;

        SponsorViewHolder(View itemView) {
            super(itemView, ThemeUtil.getInstance(mActivity));
            mLogoImageView = itemView.findViewById(R.id.image_view_sponsor_logo);
            mNameTextView = itemView.findViewById(R.id.text_view_sponsor_name);
        }

        @Override
        protected <T> void bindViewHolderItem(T item) {
            super.bindViewHolderItem(item);
            final EventPartners partner = (EventPartners) item;
            mNameTextView.setText(partner.getName());
            // The placeholder shows while the logo loads; Glide ties the load to the activity, and
            // loading into the same view cancels any earlier load a recycled row started.
            GlideApp.with(mActivity).load(partner.getImageUrl()).placeholder(R.drawable.tab_sponsors).into(mLogoImageView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The constant is compared first, so a partner with no type counts as not an
                    // exhibitor instead of throwing.
                    if (EventPartners.TYPE_EXHIBITOR.equals(partner.getType())) {
                        SpeakerAdapter.openReview(mActivity, false, partner.getKey());
                    }
                }
            });
        }
    }
}
