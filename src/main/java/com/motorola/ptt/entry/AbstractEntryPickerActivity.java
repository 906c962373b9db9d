/*
 * Base screen that shows a searchable list of entries for one address type (Private, Crowd or
 * TalkGroup) and fills it through a LoaderManager loader. The subclass supplies the address type,
 * the adapter and the click handling. onCreate builds the list and the title. onStart starts the
 * loader only once, and for Private and TalkGroup only after READ_CONTACTS is granted. The loader
 * callbacks pass their results to setData, which sets the progress bar, the adapter and the empty
 * message. mPermissionRunnable holds the deferred loader start between the permission request and
 * its result.
 */
package com.motorola.ptt.entry;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.entry.ui.CrowdListLoader;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.AddressType;

import java.util.List;

public abstract class AbstractEntryPickerActivity extends BaseActivity
    implements EntrySelectedListener, LoaderManager.LoaderCallbacks<List<Entry>> {

  private static final String TAG = "EntryPickerActivity";

  /**
   * Request code that onRequestPermissionsResult compares against to recognise its own contacts
   * request.
   */
  private static final int RC_CONTACTS_PERMISSION = 1;

  /**
   * Single loader id used to look up, start and destroy the entry loader.
   */
  private static final int LOADER_ENTRIES = 0;
  protected AddressType mAddressType;
  protected ProgressBar mProgressBar;
  protected RecyclerView mRecyclerView;
  protected EntryPickerAdapter mAdapter;
  /**
   * Action saved by requestContactsPermission while READ_CONTACTS is missing. It runs at most once
   * on a grant and is cleared after every permission result.
   */
  private Runnable mPermissionRunnable;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_entry_picker);

    // Must be read before anything else here, since onStart, the menu, setData and createLoader
    // all branch on mAddressType.
    mAddressType = getAddressType();

    OLog.v(TAG, "Initialized with type: " + mAddressType.name());

    mProgressBar = findViewById(com.motorola.ptt.prip.br.R.id.progress_bar);

    mRecyclerView = findViewById(R.id.entries_recycler_view);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

    mAdapter = createAdapter();
    mRecyclerView.setAdapter(mAdapter);

    Toolbar toolbar = findViewById(com.motorola.ptt.prip.br.R.id.tool_bar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);

      // No default branch, so an address type outside these three keeps whatever title the toolbar
      // already has.
      switch (mAddressType) {
        case Private:
          actionBar.setTitle(R.string.entry_picker_title_contact);
          break;
        case Crowd:
          actionBar.setTitle(R.string.entry_picker_title_group);
          break;
        case TalkGroup:
          actionBar.setTitle(R.string.entry_picker_title_talkgroup);
          break;
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // onStart runs every time the screen returns to the foreground, so the existing-loader check
    // stops the load from restarting. The loader lives until onDestroy destroys it.
    Loader<List<Entry>> loader = LoaderManager.getInstance(this).getLoader(LOADER_ENTRIES);

    if(loader==null) {
      switch (mAddressType) {
        case TalkGroup:
        case Private:
          // These types read contacts, so the loader start is wrapped in a runnable. It runs now
          // if READ_CONTACTS is held, otherwise after the user grants it.
          requestContactsPermission(() -> LoaderManager.getInstance(this).initLoader(LOADER_ENTRIES, null, this));
          break;
        case Crowd:
          // Crowd lists need no contacts permission and load at once.
          LoaderManager.getInstance(this).initLoader(LOADER_ENTRIES, null, this);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LoaderManager.getInstance(this).destroyLoader(LOADER_ENTRIES);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
          @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only READ_CONTACTS is requested under this code, so only the first result is checked.
    if (grantResults.length > 0 && requestCode == RC_CONTACTS_PERMISSION) {
      if (grantResults[0] == PERMISSION_GRANTED) {
        if (mPermissionRunnable != null) {
          mPermissionRunnable.run();
        }
      } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
        PermissionManager.showContactsWarning(this);
      }
    }
    // Cleared whatever the code or outcome, so a stale loader start can never run on a later,
    // unrelated result.
    mPermissionRunnable = null;
  }

  @Override
  public abstract void onEntryClicked(Entry entry);

  @Override
  public void onEntrySelected(Entry entry) {}

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    int hint = 0;
    switch(mAddressType){
      case Private:
        hint = R.string.search_edit_text_hint;
        break;
      case Crowd:
        hint = R.string.search_group_edit_text_hint;
        break;
      case TalkGroup:
        hint = R.string.search_talkgroup_edit_text_hint;
        break;
    }
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.search_menu, menu);
    MenuItem searchMenu = menu.findItem(R.id.search);

    SearchView searchView = (SearchView) searchMenu.getActionView();
    searchView.setQueryHint(getString(hint));
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to SearchView, since filtering already happens on
        // every keystroke.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        // The adapter is filtered first so that entryIsEmpty reflects the filtered result. For
        // example, a query with no matches shows the type's empty-list message.
        mAdapter.filter(newText);
        TextView emptyTextView = findViewById(R.id.empty_text_title);

        if (mAdapter.entryIsEmpty()) {
          String text = null;
          switch (mAddressType){
            case Private:
              text = getString(R.string.entry_picker_empty_list_contact);
              break;
            case Crowd:
              text = getString(R.string.entry_picker_empty_list_group);
              break;
            case TalkGroup:
              text = getString(R.string.entry_picker_empty_list_talkgroup);
              break;
          }
          emptyTextView.setText(text);
          emptyTextView.setVisibility(View.VISIBLE);
        } else {
          emptyTextView.setVisibility(View.GONE);
        }
        // Returning false lets SearchView apply its default handling as well.
        return false;
      }
    });
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if(item.getItemId()== android.R.id.home){
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Called with loader results and with null from requestContactsPermission. A null or empty list
   * shows the type's empty message. A non-empty one hides it, scrolls to the top and focuses the
   * list.
   */
  protected void setData(List<Entry> entries) {
    TextView emptyTextView = findViewById(R.id.empty_text_title);
    mProgressBar.setVisibility(View.GONE);
    // The adapter receives the list exactly as given, null included, together with the address
    // type.
    mAdapter.setData(entries, mAddressType);

    if (entries != null && !entries.isEmpty()) {
      emptyTextView.setVisibility(View.GONE);
      mRecyclerView.scrollToPosition(0);
      mRecyclerView.requestFocus();
    } else {
      String text = null;
      switch (mAddressType){
        case Private:
          text = getString(R.string.entry_picker_empty_list_contact);
          break;
        case Crowd:
          text = getString(R.string.entry_picker_empty_list_group);
          break;
        case TalkGroup:
          text = getString(R.string.entry_picker_empty_list_talkgroup);
          break;
      }
      emptyTextView.setText(text);
      emptyTextView.setVisibility(View.VISIBLE);
    }
  }

  @NonNull
  @Override
  public Loader<List<Entry>> onCreateLoader(int id, Bundle args) {
    // The spinner is shown when a load begins and hidden again in setData.
    mProgressBar.setVisibility(View.VISIBLE);
    return createLoader();
  }

  @Override
  public void onLoadFinished(@NonNull Loader<List<Entry>> loader, List<Entry> entries) {
    setData(entries);
  }

  @Override
  public void onLoaderReset(@NonNull Loader<List<Entry>> loader) {
    // Reached when the loader is reset, for example by destroyLoader in onDestroy, so the adapter
    // drops rows it can no longer rely on.
    mAdapter.clear();
  }

  protected abstract AddressType getAddressType();
  protected abstract EntryPickerAdapter createAdapter();

  /**
   * Picks the loader class by address type with the application context. Subclasses may override
   * it.
   */
  protected Loader<List<Entry>> createLoader(){
    GenericEntryLoader<List<Entry>> loader = null;
    switch (mAddressType) {
      case Private:
        loader = new ContactListLoader(getApplicationContext());
        break;
      case Crowd:
        loader = new CrowdListLoader(getApplicationContext());
        break;
      case TalkGroup:
        loader = new TalkgroupListLoader(getApplicationContext());
        break;
    }
    return loader;
  }


  private void requestContactsPermission(final Runnable runnable) {
    int permissionCheck =
        ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
    if (permissionCheck == PERMISSION_GRANTED) {
      // Already granted, so the loader starts immediately within onStart.
      runnable.run();
    } else {
      mPermissionRunnable = runnable;
      // With null, setData also shows the empty message until a grant triggers the real load.
      setData(null); // Remove the loading spinner
      ActivityCompat.requestPermissions(
          this, new String[] {Manifest.permission.READ_CONTACTS}, RC_CONTACTS_PERMISSION);
    }
  }
}
