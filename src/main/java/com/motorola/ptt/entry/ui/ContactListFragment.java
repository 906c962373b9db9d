/*
 * Shows the contacts tab and drives profile photos, search, per-contact actions and contacts
 * import. Loaded entries arrive in onLoadFinished, which starts paged profile requests through
 * updateContacts; the scroll listener asks for further pages, and the ProfileViewModel observer
 * set up in onCreate puts the returned photos into the rows on screen. Import starts from the
 * empty-list button, the menu item or a permission result, calls ContactViewModel.importContacts,
 * and its count observer opens the dialog that can call saveContacts. onCreateContextMenu starts a
 * whitelist check whose latest answer onContextItemSelected reads for private alerts. A
 * shared-preference listener, registered in onCreate and removed in onDestroy, shows or hides the
 * import controls when the company id changes.
 */
package com.motorola.ptt.entry.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contacts.discovery.NewContactDAO;
import com.motorola.ptt.contacts.model.WhitelistStatus;
import com.motorola.ptt.contacts.repository.ContactRepository;
import com.motorola.ptt.contacts.view.EditContactActivity;
import com.motorola.ptt.contacts.viewmodel.ContactViewModel;
import com.motorola.ptt.crowd.ui.AddToCrowdActivity;
import com.motorola.ptt.dialogs.BaseDialog;
import com.motorola.ptt.dialogs.SubscriptionPendingDialog;
import com.motorola.ptt.entry.ContactEntry;
import com.motorola.ptt.entry.ContactListLoader;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtilsKt;
import com.motorola.ptt.view.profile.ProfileActivity;
import com.motorola.ptt.viewmodel.ProfileViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ContactListFragment extends AbstractContactListFragment {

    private static final String TAG = "ContactListFragment";
    /**
     * Passed to requestPermissions when the import flow needs WRITE_CONTACTS;
     * onRequestPermissionsResult maps it back to importContacts and the progress bar.
     */
    public static final int REQUEST_CONTACT_PERMISSION_TO_IMPORT = 1002;
    /**
     * Passed when the save flow from the import dialog needs WRITE_CONTACTS;
     * onRequestPermissionsResult maps it back to saveContacts.
     */
    public static final int REQUEST_CONTACT_PERMISSION_TO_SAVE = 1001;
    private ProfileViewModel mProfileViewModel;
    /**
     * Exclusive end of the adapter range already sent for profiles. It starts at 0 and only grows,
     * by one page each time updateContacts finds items to request.
     */
    private int mLastProfileRequestedPosition = 0;
    /**
     * Reset to UPDATING_WHITELIST every time a context menu opens, and overwritten only by a check
     * result for the same address.
     */
    private WhitelistStatus mIsTargetWhitelisted = WhitelistStatus.UPDATING_WHITELIST;
    /**
     * Address of the contact whose context menu was opened last; whitelist results for any other
     * address are dropped.
     */
    private String mWhitelistAddress;

    /**
     * Becomes true on the first load result. The preference listener reads it so the import button
     * does not appear before the list has loaded.
     */
    private boolean mHasLoadFinished = false;
    private ContactViewModel mContactViewModel;
    /**
     * Null until onCreateOptionsMenu runs, which is why the preference listener checks it.
     */
    private MenuItem mItemImport;
    /**
     * Set only when the search item is first expanded, so it stays null until then and code that
     * reads it checks for null.
     */
    protected SearchView mMenuSearchView;
    /**
     * Addresses already sent for profiles, so each contact is requested at most once. Nothing in
     * this class removes entries, so the list grows for the fragment's lifetime.
     */
    private ArrayList<String> mUfmis = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProfileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
        // Only rows on screen are updated. A profile is matched to a row by comparing its ufmi
        // with the row's subtitle text, so a row whose subtitle shows something else gets no
        // photo.
        mProfileViewModel.getProfilesResult().observe(this, profiles -> {
            ListView listView = getListView();
            List<Profile> items = new ArrayList<>(profiles);
            // Keyed by ufmi. If two profiles share a ufmi, the later one replaces the earlier one.
            Map<String, Profile> profileMap = new HashMap<>();
            for (Profile profile : items) {
                profileMap.put(profile.getUfmi(), profile);
            }
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            // For example, with the first visible position at 10 and the last at 14, child indexes
            // 0 to 4 are read.
            for (int i = firstVisiblePosition; i <= listView.getLastVisiblePosition(); i++) {
                // Child views are indexed relative to the first visible position
                View view = listView.getChildAt(i - firstVisiblePosition);
                if (view == null) {
                    continue;
                }
                TextView ufmi = view.findViewById(R.id.subtitle);
                if (ufmi == null) {
                    continue;
                }
                Profile profile = profileMap.get(ufmi.getText().toString());
                if (profile == null) {
                    continue;
                }
                final PttContactBadge badge = view.findViewById(R.id.photo);
                // Rows whose badge already shows a loaded photo are skipped, so a photo is not
                // loaded twice.
                if (badge == null || badge.isPhotoLoad()) {
                    continue;
                }
                ProfileUtils.loadImage(profile, badge);
            }
        });
        mContactViewModel = new ViewModelProvider(this).get(ContactViewModel.class);
        // Fires when an import finishes. It hides the progress bar that import callers show, opens
        // the result dialog and turns back on the button that onImportContactsClicked turned off.
        mContactViewModel.getNumberOfNewContacts().observe(this, numberOfNewContacts -> {
            mProgressBar.setVisibility(View.GONE);
            showImportContactDialog(numberOfNewContacts);
            if (mImportContactsButton != null) {
                mImportContactsButton.setEnabled(true);
            }
        });
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The listener is a field, so the same instance can be unregistered in onDestroy.
        preferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mEmptyImage != null){
            mEmptyImage.setImageResource(R.drawable.ic_empty_screen_contacts);
        }
        mEmptyTextTitle.setText(getString(R.string.empty_screen_contacts_title));
        if (mEmptyTextDescription != null) {
            mEmptyTextDescription.setText(getString(R.string.empty_screen_contacts_details));
        }
        if (mEmptyButton != null) {
            // The empty-screen button does the same thing as the floating action button.
            mEmptyButton.setOnClickListener(emptyButtonView -> onFloatingActionButtonClicked());
        }
        if (mImportContactsButton != null) {
            mImportContactsButton.setOnClickListener(importContactsView -> onImportContactsClicked());
        }
        // This listener is what requests profile pages beyond the first one.
        getListView().setOnScrollListener(mScrollListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        new ContactListLoader(getContext());

        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.tab_contacts);
        }
        // While a search query is entered, the empty-contacts view stays hidden so it does not
        // cover the search results.
        if (mMenuSearchView != null && mMenuSearchView.getQuery() != null
                && !mMenuSearchView.getQuery().toString().equals("")) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getFloatingActionButtonDescription() {
        return R.string.add_contact;
    }

    @Override
    public int getFloatingActionButtonIcon() {
        return R.drawable.ic_menu_add;
    }

    @NonNull
    @Override
    protected Loader<List<Entry>> getNewLoader() {
        // Each call returns a new loader bound to the current context.
        return new ContactListLoader(getContext());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Entry>> loader, List<Entry> data) {
        super.onLoadFinished(loader, data);
        // Set before the activity check so the preference listener knows a load has finished even
        // if the fragment is detached.
        mHasLoadFinished = true;

        if (getActivity() == null) {
            return;
        }

        // When the list is empty and the search field does not have focus, focus moves to the
        // list.
        if (mMenuSearchView != null && !mMenuSearchView.hasFocus() && mEntryListAdapter.getCount() == 0) {
            getListView().requestFocus();
            getListView().setSelection(1);
        }
        boolean companyIdExists = MainApp.getCompanyId() != null;
        // updateContacts(0) asks for a page only while mLastProfileRequestedPosition is still 0.
        // On later loads the position has moved on, so nothing is requested from here.
        if (!data.isEmpty()) {
            checkAndShowDiscoveredContactsDialog();
            updateContacts(0);
        } else {
            mSearchHeader.setVisibility(View.GONE);
        }
        // The import button shows only when a company id exists and the load returned no contacts.
        mImportContactsButton.setVisibility(ViewUtilsKt.toVisibility(companyIdExists && data.isEmpty()));
    }

    private void checkAndShowDiscoveredContactsDialog() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        final NewContactDAO newContactDAO = new NewContactDAO();
        // The DAO is queried on the calling thread.
        List<Long> newContactsIds = newContactDAO.getAllNewContacts(context);
        final SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        final boolean isNewContactsDialogShown = defaultSharedPreferences
                .getBoolean("preference_new_contacts_dialog", false);

        // Shown only once: the preference flag is set right after the dialog is shown and nothing
        // here clears it. The fragment must also be visible and have new contacts.
        if (!newContactsIds.isEmpty() && isVisible() && !isNewContactsDialogShown) {
            // The count picks the plural form and is also the first format argument; the app name
            // is the second.
            String message = getResources().getQuantityString(
                    R.plurals.new_contacts_dlg_message,
                    newContactsIds.size(),
                    newContactsIds.size(),
                    getString(R.string.app_name));

            new AlertDialog.Builder(getContext())
                    .setCancelable(false)
                    .setTitle(R.string.new_contacts_dlg_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_label, null)
                    .show();

            // Written as soon as the dialog opens, not when OK is tapped, so dismissing the dialog
            // in any way still counts as shown.
            defaultSharedPreferences.edit().putBoolean("preference_new_contacts_dialog", true).apply();
        }
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);
        // The cast assumes the adapter holds a ContactEntry at every clickable position.
        ContactEntry entry = (ContactEntry) mEntryListAdapter.getItem(position);
        deleteNewBadge(entry);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.contact_options, menu);
        if (getActivity() != null) {
            // The cast requires the host activity to be MainActivity.
            FloatingActionButton floatingActionButton =
                    ((MainActivity) getActivity()).getFloatingActionButton();
            menu.findItem(R.id.search_menu).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // The SearchView is fetched on each expand, and its query listener is attached
                    // here and removed again on collapse.
                    mMenuSearchView = (SearchView) menu.findItem(R.id.search_menu).getActionView();
                    mMenuSearchView.setQueryHint(getString(R.string.share_search_hint));
                    mMenuSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            mEntryListAdapter.filter(newText);

                            // With no matches, the empty-search image and title replace both the
                            // empty view and the search header. The floating action button stays
                            // visible only when the layout has no empty-screen button.
                            if (mEntryListAdapter.getCount() == 0
                                && getActivity() != null) {
                                floatingActionButton.setVisibility(
                                        ViewUtilsKt.toVisibility(mEmptyButton == null));
                                if (mEmptySearchImage != null) {
                                    mEmptySearchImage.setVisibility(View.VISIBLE);
                                    mEmptySearchImage.setImageResource(
                                            R.drawable.empty_search);
                                }
                                mEmptySearchTitle.setVisibility(View.VISIBLE);
                                mEmptySearchTitle.setText(R.string.empty_search);
                                mEmptyView.setVisibility(View.GONE);
                                mSearchHeader.setVisibility(View.GONE);
                            } else {
                                floatingActionButton.setVisibility(View.VISIBLE);
                                if (mEmptySearchImage != null) {
                                    mEmptySearchImage.setVisibility(View.GONE);
                                }
                                mEmptySearchTitle.setVisibility(View.GONE);
                                // The header comes back only when the filtered adapter has items.
                                if (!mEntryListAdapter.isEmpty()) {
                                    mSearchHeader.setVisibility(View.VISIBLE);
                                }

                            }
                            updateSearchHeader();
                            // Returning false leaves the SearchView's default handling in place.
                            return false;
                        }

                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return false;
                        }
                    });
                    // On expand, the search header replaces the empty-screen title, description
                    // and image.
                    mSearchHeader.setVisibility(View.VISIBLE);
                    mEmptyTextTitle.setVisibility(View.GONE);
                    if (mEmptyTextDescription != null) {
                        mEmptyTextDescription.setVisibility(View.GONE);
                    }
                    if (mEmptyImage != null) {
                        mEmptyImage.setVisibility(View.GONE);
                    }
                    mSearchListener.onSearchStart();
                    // Returning true lets the action view expand.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (mEmptyTextDescription != null) {
                        mEmptyTextDescription.setVisibility(View.VISIBLE);
                    }
                    if (mEmptyImage != null) {
                        mEmptyImage.setVisibility(View.VISIBLE);
                    }
                    if (mMenuSearchView != null) {
                        // Clears the query without submitting it, before the empty-search views
                        // are hidden.
                        mMenuSearchView.setQuery("", false);
                        mMenuSearchView.clearFocus();
                        mEmptySearchTitle.setText("");
                        mSearchListener.onSearchStop();

                        if (mEmptySearchImage != null) {
                            mEmptySearchImage.setVisibility(View.GONE);
                        }
                        mEmptySearchTitle.setVisibility(View.GONE);
                        mSearchHeader.setVisibility(View.GONE);

                        // The empty view returns only when the adapter has no items after the
                        // filter is cleared.
                        if (mEntryListAdapter.getCount() <= 0) {
                            mEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyView.setVisibility(View.GONE);
                        }
                        // Detached so no more filter calls arrive while collapsed; the next expand
                        // attaches a new listener.
                        mMenuSearchView.setOnQueryTextListener(null);
                    }
                    return true;
                }
            });
        }
        mItemImport = menu.findItem(R.id.import_contacts_menu);
        // Same rule as the import button: the item is visible only when a company id exists.
        mItemImport.setVisible(MainApp.getCompanyId() != null);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.import_contacts_menu) {
            Activity activity = getActivity();
            if (activity == null) {
                // The selection is consumed even when there is no activity to act on.
                return true;
            }
            // Runtime permission checks apply from Android M on; on older versions the import goes
            // straight ahead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    activity.checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                // The import then continues in onRequestPermissionsResult under
                // REQUEST_CONTACT_PERMISSION_TO_IMPORT.
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS},
                        REQUEST_CONTACT_PERMISSION_TO_IMPORT);
            } else {
                AnalyticsWrapper.logImportContactAction(AnalyticsWrapper.ImportContactDetails.MENU);
                mContactViewModel.importContacts();
                mProgressBar.setVisibility(View.VISIBLE);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same preference store and listener instance as in onCreate, so registration and removal
        // match.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (getActivity() != null) {
            getActivity().getMenuInflater().inflate(R.menu.contact_list_context_menu, menu);
        }
        // Add-to-crowd is removed when this device cannot make crowd calls.
        if (!CapabilityManager.getInstance(getActivity()).isSelfCrowdCallCapable()) {
            menu.removeItem(R.id.menu_add_contact_to_group);
        }
        getListView().setOnTouchListener(null);
        Entry entry = (Entry) mEntryListAdapter.getItem(info.position);
        ContactRepository repository = new ContactRepository(MainApp.getInstance());
        // The whitelist check runs only when company communication is restricted and the address
        // is a valid PTT address.
        boolean shouldVerifyIfWhitelisted = MainApp.isCompanyCommunicationRestricted()
                && PttUtils.isValidPttAddress(entry.getAddress());

        // The check runs asynchronously. mIsTargetWhitelisted changes only when the observer
        // fires, and the private alert at onContextItemSelected reads whatever value it holds
        // then. When the check is skipped, the field stays UPDATING_WHITELIST. Each contact gets
        // its own status: an answer for another contact is not taken for this one.
        mIsTargetWhitelisted = WhitelistStatus.UPDATING_WHITELIST;
        final String whitelistAddress = mWhitelistAddress = entry.getAddress();
        if (shouldVerifyIfWhitelisted) {
            repository
                    .checkIsWhitelisted(entry.getAddress())
                    .observe(this, isWhitelisted -> {
                        // For example, if the menu opens for contact A and then for B, a late
                        // answer for A no longer matches mWhitelistAddress and is ignored.
                        if (whitelistAddress.equals(mWhitelistAddress)) mIsTargetWhitelisted = isWhitelisted;
                    });
        }

        menu.setHeaderTitle(entry.getDisplayName());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu info position indexes the adapter, which must hold a ContactEntry there.
        ContactEntry entry = (ContactEntry) mEntryListAdapter.getItem(info.position);
        String address = entry.getAddress();
        Uri uri = entry.getLookupUri();
        // The new badge is cleared for any item picked from the menu, before the action runs.
        deleteNewBadge(entry);

        switch (item.getItemId()) {
            case R.id.menu_edit_contact:
                // Editing goes to the device contacts app when one exists; otherwise the in-app
                // editor receives the address and name.
                if (ContactUtils.hasContactApplication()) {
                    startActivity(new Intent(Intent.ACTION_EDIT, uri));
                } else {
                    AnalyticsWrapper.logEditContactOpenedAction(
                            AnalyticsWrapper.EditContactOpenedAction.CONTACTS_MENU);
                    Intent intent = new Intent(getActivity(), EditContactActivity.class);
                    intent.putExtra("address", address);
                    intent.putExtra("name", entry.getName());
                    startActivity(intent);
                }
                return true;
            case R.id.menu_delete_contact:
                deleteContact(uri);
                return true;
            case R.id.menu_add_contact_to_group:
                addToCrowd(entry);
                return true;
            case R.id.menu_private_call:
                PttUtils.openConversation(getActivity(), address);
                return true;
            case R.id.menu_private_alert:
                // The status passed may still be UPDATING_WHITELIST if the check has not answered
                // yet or was skipped.
                PttUtils.handleTrySendAlert(getActivity(), getFragmentManager(), address, mIsTargetWhitelisted);
                return true;
            case R.id.menu_view_profile:
                showProfileScreen(address);
                return true;
            default:
                return false;
        }
    }

    private void addToCrowd(ContactEntry entry) {
        // A missing context is treated like a subscription error, and both show the
        // pending-subscription dialog.
        if (getContext() == null || AccountUtils.hasSubscriptionError(getContext())) {
            if (getFragmentManager() != null) {
                new SubscriptionPendingDialog().show(getFragmentManager(), null);
            }
        } else {
            AnalyticsWrapper.logAddToCrowdOpened(EventSource.AddToCrowdSource.Contacts);
            Intent intent = new Intent(getContext(), AddToCrowdActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("address", entry.getAddress());
            intent.putExtra("name", entry.getDisplayName());
            startActivity(intent);
        }
    }

    private void deleteContact(final Uri targetUri) {
        if (getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contacts_delete)
                .setMessage(R.string.contacts_delete_confirm)
                .setNegativeButton(R.string.cancel_label, null)
                .setPositiveButton(R.string.ok_label,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                if (getActivity() != null) {
                                    // The application context outlives the activity, so the
                                    // background delete does not depend on the activity.
                                    final Context context = getActivity().getApplicationContext();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The delete runs off the main thread, using the
                                            // contact's lookup URI with no selection.
                                            context.getContentResolver().delete(targetUri,
                                                    null, null);
                                        }
                                    }).start();
                                }
                            }
                        }
                ).create().show();
    }

    private void deleteNewBadge(final ContactEntry entry) {
        // Only entries marked new have a badge record to remove; the removal runs on a background
        // thread.
        if (entry.isNew() && getActivity() != null) {
            final Context context = getActivity().getApplicationContext();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    NewContactDAO newContactDAO = new NewContactDAO();
                    newContactDAO.deleteNewContact(context, entry.getContactId());
                }
            }).start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        FragmentActivity activity = getActivity();
        // Each request code resumes the flow that asked for the permission: save after the import
        // dialog, or import from the button or menu.
        if (PermissionManager.verifyPermissions(grantResults)) {
            OLog.v(TAG, "Contact permission has now been granted.");
            switch (requestCode) {
                case REQUEST_CONTACT_PERMISSION_TO_SAVE:
                    mContactViewModel.saveContacts();
                    break;
                case REQUEST_CONTACT_PERMISSION_TO_IMPORT:
                    mContactViewModel.importContacts();
                    mProgressBar.setVisibility(View.VISIBLE);
                    break;
                default:
                    OLog.d(TAG, "Unhandled case requesting contact permission from contact list.");
                    break;
            }
        } else if (activity != null) {
            OLog.v(TAG, "Contact permission was not granted.");
            // No import follows, so the import button takes taps again.
            if (requestCode == REQUEST_CONTACT_PERMISSION_TO_IMPORT && mImportContactsButton != null) {
                mImportContactsButton.setEnabled(true);
            }
            // If the user chose not to be asked again, a warning is shown, because no system
            // prompt will appear.
            if (PermissionManager.isContactsNeverAskAgainChecked(activity)) {
                PermissionManager.showContactsWarning(activity);
            }
        }
        // The base class is called after this class's handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void onImportContactsClicked() {
        // Disabled first so repeated taps do not start several imports. The count observer or a
        // denied permission turns it back on.
        mImportContactsButton.setEnabled(false);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Import then resumes in onRequestPermissionsResult.
            activity.requestPermissions(
                    new String[]{Manifest.permission.WRITE_CONTACTS},
                    REQUEST_CONTACT_PERMISSION_TO_IMPORT);
        } else {
            AnalyticsWrapper.logImportContactAction(AnalyticsWrapper.ImportContactDetails.BUTTON);
            mContactViewModel.importContacts();
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Every scroll state change passes the last visible position, so a page is requested
            // once the user scrolls past the requested range.
            int visibleItem = absListView.getLastVisiblePosition();
            updateContacts(visibleItem);
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    // Requests profiles page by page as the list is scrolled past the last requested position
    private void updateContacts(int visibleItem) {
        // For example, with a page size of 20: the first call asks for 0 to 20 and moves the
        // position to 20. A later last-visible position of 15 does nothing, while 25 asks for 20
        // to 40.
        if (visibleItem >= mLastProfileRequestedPosition) {
            int requestValue = ProfileUtils.getProfileRequestValue() + mLastProfileRequestedPosition;

            List<NamedListItem> items = mEntryListAdapter
                    .getRangeItem(mLastProfileRequestedPosition, requestValue);
            // An empty range means the list has ended, and the position is not moved, so later
            // scrolls try the same range again.
            if (items.isEmpty()) {
                return;
            }

            mLastProfileRequestedPosition = requestValue;
            List<Profile> profiles = new ArrayList<>(items.size());
            for (NamedListItem item : items) {
                // Only contact entries with a valid PTT address that have not been requested
                // before go into the batch.
                if (item instanceof ContactEntry) {
                    ContactEntry entry = (ContactEntry) item;
                    if (PttUtils.isValidPttAddress(entry.getAddress())
                            && !mUfmis.contains(entry.getAddress())) {
                        mUfmis.add(entry.getAddress());
                        profiles.add(new Profile(entry.getAddress()));
                    }
                }
            }

            // The batch can be empty when every item in the range was skipped.
            mProfileViewModel.requestProfiles(profiles);
        }
    }


    private void showProfileScreen(String targetContact) {
        // Nothing happens when the fragment is detached from a context.
        if (getContext() != null) {
            AnalyticsWrapper.logPublicProfileOpened(AnalyticsWrapper.PublicProfile.OTHER_PROFILE);
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("address", targetContact);
            getContext().startActivity(intent);
        }
    }

    private void showImportContactDialog(long numberOfNewContacts) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        final BaseDialog baseDialog = new BaseDialog(context);

        baseDialog.setTitle(R.string.import_contacts_label);
        // The count decides the dialog: above 0 asks whether to save, 0 reports nothing to import,
        // and below 0 reports an error.
        if (numberOfNewContacts > 0) {
            Resources resources = getResources();
            // Narrowed to int for the plural lookup; the count is used both to pick the form and
            // as the format argument.
            int numberInt = (int) numberOfNewContacts;
            baseDialog.setDescription(
                    resources.getQuantityString(R.plurals.import_contacts_description,
                            numberInt, numberInt));
            baseDialog.setPositiveButton(R.string.yes_label, view -> {
                Activity activity = getActivity();
                if (activity != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            activity.checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                                    != PackageManager.PERMISSION_GRANTED) {
                        // Saving then continues in onRequestPermissionsResult under
                        // REQUEST_CONTACT_PERMISSION_TO_SAVE.
                        activity.requestPermissions(
                                new String[]{Manifest.permission.WRITE_CONTACTS},
                                REQUEST_CONTACT_PERMISSION_TO_SAVE);
                    } else {
                        AnalyticsWrapper.logSaveImportedContacts(AnalyticsWrapper.SaveContactsDetails.SAVED);
                        mContactViewModel.saveContacts();
                    }
                }
                // The dialog closes whether saving started or a permission request was made.
                baseDialog.dismiss();
            });
            baseDialog.setNegativeButton(R.string.no_label, view -> {
                AnalyticsWrapper.logSaveImportedContacts(AnalyticsWrapper.SaveContactsDetails.CANCELED);
                baseDialog.dismiss();
            });
        } else if (numberOfNewContacts == 0) {
            AnalyticsWrapper.logSaveImportedContacts(AnalyticsWrapper.SaveContactsDetails.NO_CONTACT);
            baseDialog.setDescription(R.string.no_import_contacts_description);
            baseDialog.setPositiveButton(R.string.ok_label, view -> { baseDialog.dismiss(); });
        } else {
            AnalyticsWrapper.logSaveImportedContacts(AnalyticsWrapper.SaveContactsDetails.ERROR);
            baseDialog.setDescription(R.string.error_import_contacts_description);
            baseDialog.setPositiveButton(R.string.ok_label, view -> { baseDialog.dismiss(); });
        }
        // Not cancelable, so the user must close the dialog with one of its buttons.
        baseDialog.setCancelable(false);
        baseDialog.show();
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener =
            (sharedPreferences, key) -> {
                // Only company id changes matter here; other keys are just logged.
                if ("preference_company_id".equals(key)) {
                    if (getActivity() != null) {
                        boolean companyIdExists = MainApp.getCompanyId() != null;
                        // Uses the same rule as onLoadFinished, plus a check that the first load
                        // has finished, so the button never shows before the list is known to be
                        // empty.
                        mImportContactsButton.setVisibility(ViewUtilsKt.toVisibility(
                                mHasLoadFinished && companyIdExists
                                        && mEntryListAdapter.getCount() == 0));
                        // The menu item exists only after the options menu has been created.
                        if (mItemImport != null) {
                            mItemImport.setVisible(companyIdExists);
                        }
                    }
                } else {
                    OLog.d(TAG, "A preference other than the company id was changed: "
                            + key);
                }
            };
}
