/*
 * Caches the last result and hands it straight back on restart. It loads again only when nothing
 * is cached or a change was seen while stopped. Subclasses call observe after reading, so later
 * content changes force a reload.
 */
package com.motorola.ptt.entry;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

/** Loads in the background, keeps the result and reloads when the observed data changes. */
public abstract class GenericEntryLoader<T> extends AsyncTaskLoader<T> {

    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private T mData;

    public GenericEntryLoader(Context context) {
        super(context);
    }

    /** The data whose changes reload the list. */
    protected abstract Uri getObservedUri();

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        // While the loader is stopped, ForceLoadContentObserver only flags a change;
        // takeContentChanged consumes that flag here.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(@Nullable T data) {
        // Cached even when stopped, so the next start can deliver it without loading.
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        mData = null;
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    /** Called by loadInBackground implementations once they have read; changes to {@code also} reload too. */
    protected void observe(Uri... also) {
        // Unregistering first keeps repeated loads from registering the observer more than once.
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        getContext().getContentResolver().registerContentObserver(getObservedUri(), true, mObserver);
        for (Uri uri : also) {
            getContext().getContentResolver().registerContentObserver(uri, true, mObserver);
        }
    }
}
