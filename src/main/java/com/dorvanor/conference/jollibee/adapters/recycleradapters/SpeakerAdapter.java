/*
 * Lists the event's speakers and opens a review for the tapped one. openReview is shared with
 * SponsorsAdapter. It binds an EventRatingsViewModel scoped to the activity, observes the current
 * user's rating of the speaker or exhibitor, and starts WriteReviewActivity for a result once the
 * first value arrives. The result comes back to the activity under REQUEST_CODE_WRITE_REVIEW.
 */
package com.dorvanor.conference.jollibee.adapters.recycleradapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.review.WriteReviewActivity;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.models.EventRatings;
import com.dorvanor.conference.jollibee.models.Speaker;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.repositories.EventRatingsRepository;
import com.dorvanor.conference.jollibee.themed.ThemedViewHolder;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;
import com.dorvanor.conference.jollibee.viewmodels.EventRatingsViewModel;

import java.util.ArrayList;

/**
 * The speakers of the event: photo, name, position and company. Tapping a speaker opens the review
 * form, prefilled with the user's earlier review of that speaker.
 */
public class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.SpeakerViewHolder> {

    private static final String TAG = "SpeakerAdapter";
    /**
     * Public so the activity can tell this review result apart from others in its
     * onActivityResult.
     */
    public static final int REQUEST_CODE_WRITE_REVIEW = 300;

    private Activity mActivity;
    /**
     * The constructor keeps the caller's list itself, while setData swaps in a copy.
     */
    private ArrayList<Speaker> mData;

    public SpeakerAdapter(Activity activity, ArrayList<Speaker> data) {
        mActivity = activity;
        mData = data;
    }

    public void setData(ArrayList<Speaker> data) {
        mData = new ArrayList<>(data);
        // The notify is posted to the main thread, so setData may be called from a thread other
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
    public SpeakerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_speaker, parent, false);
        return new SpeakerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SpeakerViewHolder holder, int position) {
        holder.bindViewHolderItem(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Reads the user's earlier review of the speaker (or else the exhibitor), then opens the review
     * form with it, or with none. SponsorsAdapter opens an exhibitor's review through it too.
     */
    static void openReview(final Activity activity, final boolean isSpeaker, final String itemKey) {
        // The activity must be both a LifecycleOwner and a FragmentActivity; both casts depend on
        // it.
        final LifecycleOwner owner = (LifecycleOwner) activity;
        // The view model is scoped to the activity, so every tap gets the same instance, and init
        // runs again with the stored event id each time.
        final EventRatingsViewModel viewModel = ViewModelProviders.of((FragmentActivity) activity).get(EventRatingsViewModel.class);
        viewModel.init(new EventRatingsRepository(ConstantsHelper.getPrefsEventId(activity)));
        // Clears observers left from an earlier tap whose rating has not yet arrived, so one tap
        // cannot open two forms.
        viewModel.removeAllObservers(owner);
        String uid = ConferenceApplication.getInstance().getFirebaseUser().getUid();
        (isSpeaker ? viewModel.getSpeakerEventRating(itemKey, uid) : viewModel.getExhibitorEventRating(itemKey, uid))
                .observe(owner, new Observer<EventRatings>() {
                    @Override
                    public void onChanged(@Nullable EventRatings eventRatings) {
                        // Removing the observers at the first value means later changes to the
                        // rating do not open the form again; a null rating still opens the form,
                        // with no earlier review.
                        viewModel.removeAllObservers(owner);
                        // isSpeaker goes in as the first flag and its negation as the third, so
                        // each call sets exactly one of those two flags.
                        activity.startActivityForResult(WriteReviewActivity.newIntent(activity,
                                isSpeaker, false, !isSpeaker, itemKey, eventRatings), REQUEST_CODE_WRITE_REVIEW);
                    }
                });
    }

    class SpeakerViewHolder extends ThemedViewHolder {

        private ImageView mImageView;
        private TextView mNameTextView, mDetailsTextView;

        SpeakerViewHolder(View itemView) {
            super(itemView, ThemeUtil.getInstance(mActivity));
            mImageView = itemView.findViewById(R.id.image_view_speaker);
            mNameTextView = itemView.findViewById(R.id.text_view_speaker_name);
            mDetailsTextView = itemView.findViewById(R.id.text_view_speaker_details);
        }

        @Override
        protected <T> void bindViewHolderItem(T item) {
            super.bindViewHolderItem(item);
            final Speaker speaker = (Speaker) item;
            User user = speaker.getSpeakerUserObject();
            mNameTextView.setText(user.getFirstName() + " " + user.getLastName());
            // Position and company are joined only when both exist: P and C give "P, C", a missing
            // position gives C alone, and a missing company gives P alone.
            mDetailsTextView.setText(user.getPosition() == null ? user.getCompany()
                    : user.getCompany() == null ? user.getPosition() : user.getPosition() + ", " + user.getCompany());
            // The image falls back to the speaker icon drawable, and the user's stored orientation
            // is passed along with the url.
            UiUtil.loadImageCircle(mActivity, user.getImageUrl(), R.drawable.ic_speaker_active, mImageView, user.getImageOrientation());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReview(mActivity, true, speaker.getSpeakerKey());
                }
            });
        }
    }
}
