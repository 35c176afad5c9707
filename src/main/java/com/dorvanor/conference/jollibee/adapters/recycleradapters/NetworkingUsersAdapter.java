/*
 * Shows networking users and serves the fast-scroll index through SectionIndexer. getSections
 * walks the list once, taking the upper-cased first letter of each first name and recording in
 * mSectionPositions where each letter first appears. getPositionForSection reads that record and
 * getSectionForPosition scans it. Because a letter counts only where it first appears, the index
 * lines up with the rows only when the list is sorted. Tapping a row opens that user's profile.
 */
package com.dorvanor.conference.jollibee.adapters.recycleradapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.themed.ThemedViewHolder;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The networking participants in the order of the list given (sorted by first name): photo, name,
 * position and company, and a heart on favourites. The sections of the fast-scroll index are the
 * first letters of the first names.
 */
public class NetworkingUsersAdapter extends RecyclerView.Adapter<NetworkingUsersAdapter.NetworkingUserViewHolder>
        implements SectionIndexer {

    private Context mContext;
    /**
     * The caller's list itself, not a copy.
     */
    private ArrayList<User> mUsers;
    /** Position of the first user of each section, built by getSections. */
    private List<Integer> mSectionPositions = new ArrayList<>();

    public NetworkingUsersAdapter(Context context, ArrayList<User> users) {
        mContext = context;
        mUsers = users;
    }

    @NonNull
    @Override
    public NetworkingUserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_networking_user, parent, false);
        return new NetworkingUserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NetworkingUserViewHolder holder, int position) {
        holder.bindViewHolderItem(mUsers.get(position));
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    /**
     * "anna" gives "A"; a null or empty first name goes under "#".
     */
    private static String sectionOf(User user) {
        String name = user.getFirstName();
        return TextUtils.isEmpty(name) ? "#" : name.substring(0, 1).toUpperCase();
    }

    @Override
    public String[] getSections() {
        List<String> sections = new ArrayList<>();
        // Rebuilt on every call, so the two position lookups match the list as it was when
        // getSections last ran.
        mSectionPositions = new ArrayList<>();
        for (int i = 0; i < mUsers.size(); i++) {
            String section = sectionOf(mUsers.get(i));
            // A letter seen again later, such as a "B" after a "C" in an unsorted list, adds no
            // section and keeps its first position.
            if (!sections.contains(section)) {
                sections.add(section);
                mSectionPositions.add(i);
            }
        }
        return sections.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // sectionIndex must be within the sections last returned; with sections A, B, C starting
        // at 0, 4 and 9, section 1 gives position 4.
        return mSectionPositions.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Steps forward while the next section starts at or before the position; with starts 0, 4
        // and 9, position 6 stops at section 1 and position 9 reaches section 2. With no sections
        // recorded, the result is 0.
        int section = 0;
        while (section + 1 < mSectionPositions.size() && mSectionPositions.get(section + 1) <= position) {
            section++;
        }
        return section;
    }

    class NetworkingUserViewHolder extends ThemedViewHolder {

        private ImageView imageViewPhoto;
        private TextView textViewName;
        private TextView textViewCompany;
        private ImageView imageViewFavorite;

        NetworkingUserViewHolder(View itemView) {
            super(itemView, ThemeUtil.getInstance(mContext));
            imageViewPhoto = itemView.findViewById(R.id.imageview_networking_photo);
            textViewName = itemView.findViewById(R.id.textview_networking_name);
            textViewCompany = itemView.findViewById(R.id.textview_networking_company);
            imageViewFavorite = itemView.findViewById(R.id.imageview_networking_favorite);
        }

        @Override
        protected <T> void bindViewHolderItem(T item) {
            super.bindViewHolderItem(item);
            final User user = (User) item;
            // First and last name go into the format_user_name string as its two arguments.
            textViewName.setText(mContext.getString(R.string.format_user_name, user.getFirstName(), user.getLastName()));
            // Only non-empty parts are joined, so both parts give "Position, Company", one part
            // gives that part alone, and neither gives empty text.
            List<String> work = new ArrayList<>();
            if (!TextUtils.isEmpty(user.getPosition())) {
                work.add(user.getPosition());
            }
            if (!TextUtils.isEmpty(user.getCompany())) {
                work.add(user.getCompany());
            }
            textViewCompany.setText(TextUtils.join(", ", work));
            // A user with no networking record counts as not a favourite.
            boolean favorite = user.getEventNetworking() != null && user.getEventNetworking().isUserIsFavorite();
            // GONE rather than INVISIBLE, so the heart takes no space when it is hidden.
            imageViewFavorite.setVisibility(favorite ? View.VISIBLE : View.GONE);
            UiUtil.loadImageCircle(mContext, user.getImageUrl(), R.drawable.img_networking_user_placeholder,
                    imageViewPhoto, user.getImageOrientation());
            // Re-set on every bind so a recycled row opens the profile of the user it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(ViewProfileActivity.newIntent(mContext, user.getUserKey()));
                }
            });
        }
    }
}
