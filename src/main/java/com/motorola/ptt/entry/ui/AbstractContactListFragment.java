/*
 * Base contacts list fragment that starts its loader only while READ_CONTACTS is held. On every
 * start without the permission it asks for read and write contacts together. A floating action
 * button tap adds a contact, asking for READ_CONTACTS first if needed. Two request codes let the
 * result handler tell the start-up request from the add-contact request: a grant on the second
 * also opens the add-contact flow. The adapter, the progress bar and the loader callbacks (this)
 * come from EntryListFragment or a subclass.
 */
package com.motorola.ptt.entry.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.motorola.ptt.MainActivity;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;

public abstract class AbstractContactListFragment extends EntryListFragment
    implements FloatingActionButtonHandler {

  private static final String TAG = AbstractContactListFragment.class.getSimpleName();

  private static final int RC_CONTACTS_PERMISSION = 1;

  private static final int RC_ADD_CONTACTS_PERMISSION = 2;

  private static final int LOADER_CONTACTLIST = 0;

  /**
   * Requested together on start. The add-contact path asks for READ_CONTACTS only.
   */
  private static final String[] CONTACT_PERMISSIONS = new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // getContext is null once detached. Then no load is started.
    if (getContext() != null) {
      if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
          == PackageManager.PERMISSION_GRANTED) {
        LoaderManager.getInstance(this).initLoader(LOADER_CONTACTLIST, null, this);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // The spinner shows only while a load runs and nothing is displayed yet, so a reload over
    // existing rows does not hide them.
    if (LoaderManager.getInstance(this).hasRunningLoaders() && mEntryListAdapter.isEmpty()) {
      mProgressBar.setVisibility(View.VISIBLE);
    } else {
      mProgressBar.setVisibility(View.GONE);
    }

    if (getContext() != null) {
      if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
          != PackageManager.PERMISSION_GRANTED) {
        // onStart repeats on every return to the screen, so this request recurs until the
        // permission is granted.
        requestPermissions(CONTACT_PERMISSIONS, RC_CONTACTS_PERMISSION);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    switch (requestCode) {
      case RC_CONTACTS_PERMISSION:
        if (PermissionManager.verifyPermissions(grantResults)) {
          // Same loader id as onViewCreated, so initLoader reuses an existing loader instead of
          // creating a second one.
          LoaderManager.getInstance(this).initLoader(LOADER_CONTACTLIST, null, this);
        } else {
          // On denial the host's floating action button is hidden, which assumes the host is
          // MainActivity. Then either the never-ask warning is shown or the options menu is
          // removed.
          FragmentActivity activity = getActivity();

          if(getActivity() != null) {
            ((MainActivity) getActivity()).getFloatingActionButton().setVisibility(View.GONE);
          }

          if (PermissionManager.isContactsNeverAskAgainChecked(activity)) {
            PermissionManager.showContactsWarning(activity);
          } else {
            setHasOptionsMenu(false);
          }
        }

        break;
      case RC_ADD_CONTACTS_PERMISSION:
        if (getActivity() != null && PermissionManager.verifyPermissions(grantResults)) {
          LoaderManager.getInstance(this).initLoader(LOADER_CONTACTLIST, null, this);
          // The loader starts first, then the add-contact flow that the button tap had requested
          // proceeds.
          ContactUtils.addContact(getActivity());
        } else {
          OLog.v(TAG, "Contact permission has not been granted");
          if (PermissionManager.isContactsNeverAskAgainChecked(getActivity())) {
            PermissionManager.showContactsWarning(getActivity());
          } else {
            setHasOptionsMenu(false);
          }
        }

        break;
      default:
    }
  }

  @Override
  public void onFloatingActionButtonClicked() {
    // With READ_CONTACTS held the contact is added directly. Otherwise the add happens later, from
    // the RC_ADD_CONTACTS_PERMISSION result, if the permission is granted.
    if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
      ContactUtils.addContact(getActivity());
    } else {
      requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, RC_ADD_CONTACTS_PERMISSION);
    }
  }
}
