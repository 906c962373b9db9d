/*
 * Lists crowd members one page at a time. loadMembers sorts the full list and gives the adapter
 * only its first slice, and scrolling near the end appends the next slice. The page size is
 * ProfileUtils.getProfileRequestValue(). For each slice shown, profiles are requested through
 * ProfileViewModel for members without a profile name. Results observed since onCreate are written
 * into the matching participants, and their rows refresh. mAllCrowdMembers holds the sorted full
 * list and must be set by loadMembers before updatedMembers runs.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant;
import com.motorola.ptt.crowd.CrowdMemberComparator;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.viewmodel.ProfileViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CrowdMemberListFragment extends Fragment {

    private final CrowdMemberListAdapter mAdapter;
    /**
     * Highest last-visible position that triggered a load. Scrolling back above it never loads
     * more.
     */
    private int lastVisiblePosition = 0;
    private List<CrowdCallParticipant> mAllCrowdMembers;
    private ProfileViewModel mProfileViewModel;

    public CrowdMemberListFragment() {
        this.mAdapter = new CrowdMemberListAdapter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.crowd_member_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final RecyclerView recyclerView = view.findViewById(R.id.crowd_member_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        final LinearLayoutManager myLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Loads when the last visible row is within one page of the end. With page 20 and
                // 40 rows, 19 + 20 > 39 fails and 20 + 20 > 39 loads.
                if (myLayoutManager != null) {
                    int lastVisibleItemPos = myLayoutManager.findLastVisibleItemPosition();
                    if (lastVisiblePosition <= lastVisibleItemPos
                            && lastVisibleItemPos + ProfileUtils.getProfileRequestValue() > mAdapter.getItemCount() - 1) {
                        lastVisiblePosition = lastVisibleItemPos;
                        updatedMembers();
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer follows this fragment's lifecycle, so profile results arrive only while it
        // is active.
        mProfileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
        mProfileViewModel.getProfilesResult().observe(this, this::updateProfiles);

        // loadMembers may run before onCreate, while the view model is null and requestProfiles
        // does nothing. This call covers members the adapter already holds.
        requestProfiles(mAdapter.getItems());
    }

    public void loadMembers(@NonNull List<CrowdCallParticipant> allMembers) {
        // An empty list is ignored and the previous contents stay. A non-empty list is sorted in
        // place, so the caller's list is reordered.
        if (!allMembers.isEmpty()) {
            Collections.sort(allMembers, new CrowdMemberComparator());
            mAllCrowdMembers = allMembers;
            // The slice keeps at least the current row count. With 40 rows shown, page 20 and 100
            // members, the first 60 are loaded.
            List<CrowdCallParticipant> subItems = allMembers.subList(0, getToLastIndexScroll());
            mAdapter.setMembers(subItems);

            requestProfiles(subItems);
        }
    }

    /**
     * For example, 20 rows, page 20 and 35 members give min(40, 35) = 35.
     */
    private int getToLastIndexScroll() {
        return Math.min(mAdapter.getItemCount() + ProfileUtils.getProfileRequestValue(), mAllCrowdMembers.size());
    }

    public void updatedMembers() {
        // Appends only while unloaded members remain, from the current row count up to the next
        // page end.
        if (mAllCrowdMembers.size() - 1 >= mAdapter.getItemCount()) {
            List<CrowdCallParticipant> subList = mAllCrowdMembers.subList(mAdapter.getItemCount(), getToLastIndexScroll());
            mAdapter.addMembers(subList);
            requestProfiles(subList);
        }
    }

    /**
     * Requests only members whose profile name is null or empty. Before onCreate it does nothing.
     */
    private void requestProfiles(@NonNull List<CrowdCallParticipant> subItems) {
        if (mProfileViewModel != null) {
            List<Profile> profileList = new ArrayList<>();
            for (CrowdCallParticipant participant : subItems) {
                if (participant.getProfileName() == null || participant.getProfileName().isEmpty()) {
                    profileList.add(new Profile(participant.getAddress()));
                }
            }
            mProfileViewModel.requestProfiles(new ArrayList<>(profileList));
        }
    }

    /**
     * Matches rows to profiles by display name against the profile's ufmi. The first match with a
     * non-empty name sets the participant's profile name and refreshes that single row.
     */
    private void updateProfiles(@Nullable List<Profile> profileList) {
        List<Profile> copyPrfList = new ArrayList<>(profileList);
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            CrowdCallParticipant ccp = mAdapter.getItem(i);
            for (Profile profile : copyPrfList) {
                if (profile != null && ccp.getDisplayName().equals(profile.getUfmi())) {
                    if (profile.getName() != null && !profile.getName().isEmpty()) {
                        ccp.setProfileName(profile.getName());
                        mAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }
}
