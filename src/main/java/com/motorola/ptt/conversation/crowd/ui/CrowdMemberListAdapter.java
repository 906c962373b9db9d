/*
 * Shows crowd call participants in a RecyclerView from its own list, which the fragment replaces
 * with setMembers or extends with addMembers. Pending and joined participants use the plain row
 * layout; every other status uses the status row layout. Binding tells the two apart by whether
 * the row has a status text view. Each bind loads an avatar, shows a profile name when one is
 * known and attaches contact lookup data to the badge. Item ids are the participant ids, so stable
 * ids hold only if those ids are unique.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant;
import com.motorola.ptt.callmanager.crowd.ParticipantStatus;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;

import java.util.ArrayList;
import java.util.List;

public class CrowdMemberListAdapter extends RecyclerView.Adapter<CrowdMemberListAdapter.CrowdMemberViewHolder> {

    private static final int VIEW_TYPE_DEFAULT = 0;
    private static final int VIEW_TYPE_STATUS = 1;

    @NonNull
    private final List<CrowdCallParticipant> mList = new ArrayList<>();

    CrowdMemberListAdapter() {
        // Stable ids come from getItemId.
        setHasStableIds(true);
    }

    /**
     * Reports only the new range: with 20 items present and 10 added, positions 20 to 29 are
     * inserted.
     */
    public void addMembers(@NonNull final List<CrowdCallParticipant> list) {
        final int start = mList.size();
        mList.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    /**
     * Replaces everything and asks for a full rebind.
     */
    public void setMembers(@NonNull final List<CrowdCallParticipant> list) {
        mList.clear();
        mList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(final int position) {
        final ParticipantStatus status = mList.get(position).getStatus();
        if (status == ParticipantStatus.Pending || status == ParticipantStatus.Joined) {
            return VIEW_TYPE_DEFAULT;
        }
        return VIEW_TYPE_STATUS;
    }

    @Override
    public CrowdMemberViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        @LayoutRes
        final int layout;
        if (viewType == VIEW_TYPE_STATUS) {
            layout = R.layout.crowd_member_status_item_view;
        } else {
            layout = R.layout.crowd_member_item_view;
        }

        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View itemView = inflater.inflate(layout, parent, false);
        return new CrowdMemberViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CrowdMemberViewHolder holder, int position) {

        final CrowdCallParticipant crowdMember = mList.get(position);

        holder.mContactNameText.setText(crowdMember.getDisplayName());
        holder.mOwnerText.setVisibility(crowdMember.isOwner() ? View.VISIBLE : View.GONE);

        // Builds a throwaway Profile from address and display name only to load the avatar, with a
        // placeholder drawable.
        Profile profile = new Profile(crowdMember.getAddress(), crowdMember.getDisplayName());
        final Context context = holder.itemView.getContext();
        ProfileUtils.loadImage(profile, holder.mContactBadge, ProfileUtils.AvatarSize.ITEM,
                R.drawable.ic_contact_picture_holo_light, context);

        // The profile name line appears only when a profile name is known and the display name is
        // a valid PTT address.
        if (crowdMember.getProfileName() != null && PttUtils.isValidPttAddress(crowdMember.getDisplayName())) {
            holder.mProfileName.setText(context.getString(R.string.temporary_profilename_label, crowdMember.getProfileName()));
            holder.mProfileName.setVisibility(View.VISIBLE);
        } else {
            holder.mProfileName.setVisibility(View.GONE);
        }
        final Contact contact = crowdMember.getContact();
        if (contact != null) {
            // The badge always gets the address, plus the contact's lookup URI when a contact is
            // attached.
            holder.mContactBadge.assignContact(contact.getLookupUri(), crowdMember.getAddress());
        } else {
            holder.mContactBadge.assignContact(null, crowdMember.getAddress());
        }

        // Only status layouts have a status text view, so this branch handles those rows. Statuses
        // not listed leave the text null, which clears it.
        if (holder.mStatusText != null) {
            String status = null;
            switch (crowdMember.getStatus()) {
                case Joined:
                    break;
                case Left:
                    status = context.getString(R.string.status_dropped);
                    break;
                case NotCapable:
                    status = context.getString(R.string.status_not_capable);
                    break;
            }
            holder.mStatusText.setText(status);
            holder.mContactBadge.setAlpha(80);
        } else {
            // In the default layout, joined members are bold and pending ones normal.
            int typefaceId = crowdMember.getStatus() == ParticipantStatus.Joined ? Typeface.BOLD : Typeface.NORMAL;
            holder.mContactNameText.setTypeface(null, typefaceId);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        return mList.get(position).getId();
    }

    @Nullable
    public CrowdCallParticipant getItem(int position) {
        return this.mList.get(position);
    }

    public List<CrowdCallParticipant> getItems() {
        return this.mList;
    }

    /**
     * Looks up all five views once. findViewById gives null for views missing from the inflated
     * layout, which is how binding recognises the status row.
     */
    class CrowdMemberViewHolder extends RecyclerView.ViewHolder {
        final PttContactBadge mContactBadge;
        final TextView mContactNameText;
        final TextView mStatusText;
        final TextView mOwnerText;
        final TextView mProfileName;

        CrowdMemberViewHolder(View itemView) {
            super(itemView);

            this.mContactBadge = itemView.findViewById(R.id.contact_avatar);
            this.mContactNameText = itemView.findViewById(R.id.contact_name);
            this.mStatusText = itemView.findViewById(R.id.contact_status);
            this.mOwnerText = itemView.findViewById(R.id.contact_owner);
            this.mProfileName = itemView.findViewById(R.id.contact_profile);
        }
    }
}
