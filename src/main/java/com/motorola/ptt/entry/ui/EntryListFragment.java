/*
 * Drives a list of entries from a loader that the subclass creates. The adapter is made once in
 * onCreate, the views are bound and the adapter is attached in onViewCreated, and each finished
 * load refills the adapter, which reapplies the current search. The progress bar shows only when a
 * load starts with nothing on screen. The empty screen shows only when a load returns nothing
 * while no search is typed; during a search the header counts the matches instead.
 */
package com.motorola.ptt.entry.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.Entry;

import java.util.List;

/**
 * A searchable list of entries from a loader, with its progress bar, its empty screen and the views
 * shown while searching. Long-pressing a row opens the subclass's context menu.
 */
public abstract class EntryListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<List<Entry>> {

    /** Told when a search starts and stops (the host may follow it). */
    public interface SearchListener {
        void onSearchStart();

        void onSearchStop();
    }

    protected EntryListAdapter mEntryListAdapter;
    protected View mProgressBar;
    protected View mEmptyView;
    protected ImageView mEmptyImage;
    protected TextView mEmptyTextTitle;
    protected TextView mEmptyTextDescription;
    protected View mEmptyButton;
    protected View mImportContactsButton;
    protected TextView mSearchHeader;
    protected ImageView mEmptySearchImage;
    protected TextView mEmptySearchTitle;
    /**
     * A no-op default, so code may call it before a host sets a real listener.
     */
    protected SearchListener mSearchListener = new SearchListener() {
        @Override
        public void onSearchStart() {
        }

        @Override
        public void onSearchStop() {
        }
    };

    @NonNull
    protected abstract Loader<List<Entry>> getNewLoader();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created here rather than with the view, so loaded data survives the view being destroyed
        // and rebuilt.
        mEntryListAdapter = new EntryListAdapter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_entry_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mEmptyView = view.findViewById(R.id.empty_view);
        mEmptyImage = view.findViewById(R.id.empty_image);
        mEmptyTextTitle = view.findViewById(R.id.empty_text_title);
        mEmptyTextDescription = view.findViewById(R.id.empty_text_description);
        mEmptyButton = view.findViewById(R.id.empty_button);
        mImportContactsButton = view.findViewById(R.id.import_contacts_button);
        mSearchHeader = view.findViewById(R.id.search_header);
        mEmptySearchImage = view.findViewById(R.id.empty_search_image);
        mEmptySearchTitle = view.findViewById(R.id.empty_search_title);
        setListAdapter(mEntryListAdapter);
        registerForContextMenu(getListView());
    }

    /** Shows how many entries the search finds. */
    protected void updateSearchHeader() {
        int count = mEntryListAdapter.getCount();
        // Uses the filtered count: three matches pick the plural form for 3 and pass 3 as the
        // format argument.
        mSearchHeader.setText(getResources().getQuantityString(R.plurals.search_results, count, count));
    }

    @NonNull
    @Override
    public Loader<List<Entry>> onCreateLoader(int id, @Nullable Bundle args) {
        // Needs the views bound in onViewCreated. The progress bar appears only when nothing is
        // shown yet, so a reload after a content change does not cover the list.
        if (mEntryListAdapter.isEmpty()) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        return getNewLoader();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Entry>> loader, List<Entry> data) {
        mEntryListAdapter.setData(data);
        mProgressBar.setVisibility(View.GONE);
        // The adapter's query outlives loads, so a reload during a search keeps filtering.
        boolean searching = mEntryListAdapter.getQuery().length() > 0;
        // Checks the loaded data, not the filtered rows, so while searching an empty result leaves
        // the empty screen hidden.
        mEmptyView.setVisibility(!searching && (data == null || data.isEmpty()) ? View.VISIBLE : View.GONE);
        if (searching) {
            updateSearchHeader();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Entry>> loader) {
        // Drops the adapter's copy of the loader's data, which may no longer be valid.
        mEntryListAdapter.setData(null);
    }
}
