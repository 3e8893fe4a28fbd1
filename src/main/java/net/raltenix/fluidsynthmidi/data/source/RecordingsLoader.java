/*
 * Connects RecordingsRepository to the loader framework. loadInBackground reads the folder on a
 * worker thread, and the last list is cached in mRecordings and delivered again on each start. A
 * repository refresh marks the content as changed, which reloads a started loader or a stopped one
 * at its next start.
 */
package net.raltenix.fluidsynthmidi.data.source;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import net.raltenix.fluidsynthmidi.data.Recording;

/**
 * Loads the repository's recordings off the main thread, and again after each refresh.
 */
public class RecordingsLoader extends AsyncTaskLoader<List<Recording>>
        implements RecordingsRepository.RecordingsObserver {

    private final RecordingsRepository mRepository;
    private List<Recording> mRecordings;

    public RecordingsLoader(@NonNull Context context, RecordingsRepository repository) {
        super(context);
        mRepository = repository;
    }

    @Override
    public List<Recording> loadInBackground() {
        return mRepository.getRecordings();
    }

    @Override
    public void deliverResult(List<Recording> recordings) {
        mRecordings = recordings;
        // A result that arrives while the loader is stopped is cached but not delivered;
        // onStartLoading hands it over later.
        if (isStarted()) {
            super.deliverResult(recordings);
        }
    }

    @Override
    protected void onStartLoading() {
        // Registering on every start is harmless, since addObserver ignores an observer it already
        // holds.
        mRepository.addObserver(this);
        if (mRecordings != null) {
            deliverResult(mRecordings);
        }
        // Reloads when a change arrived while the loader was stopped, or when nothing has been
        // loaded yet.
        if (takeContentChanged() || mRecordings == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // A reset drops the cache and the observer, so the next start reads the folder again.
        mRecordings = null;
        mRepository.removeObserver(this);
    }

    @Override
    public void onRecordingsChanged() {
        onContentChanged();
    }
}
