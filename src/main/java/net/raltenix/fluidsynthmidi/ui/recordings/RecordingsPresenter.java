/*
 * Connects the recordings view to the repository and a loader. start() registers the presenter
 * with the LoaderManager, and each finished load stores the list and shows a copy sorted by
 * creation date, oldest first. Selection is a map from path to recording that keeps insertion
 * order; selecting the first item opens action mode and removing the last one closes it. Play and
 * share turn the recording's file into a FileProvider content URI for the view, and rename and
 * delete go to the repository.
 */
package net.raltenix.fluidsynthmidi.ui.recordings;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.raltenix.fluidsynthmidi.data.Recording;
import net.raltenix.fluidsynthmidi.data.source.RecordingsLoader;
import net.raltenix.fluidsynthmidi.data.source.RecordingsRepository;

class RecordingsPresenter implements RecordingsContract.Presenter,
        LoaderManager.LoaderCallbacks<List<Recording>>{
    private static final RecordingComparator COMPARATOR = new RecordingComparator();
    /**
     * Loader id passed to initLoader; onCreateLoader ignores it.
     */
    private static final int RECORDINGS_QUERY = 1;

    private final RecordingsLoader mLoader;
    private final RecordingsRepository mRecordingsRepository;
    private final RecordingsContract.View mRecordingsView;
    private final LoaderManager mLoaderManager;
    /**
     * Keyed by path, so a second Recording object for the same file toggles the entry off;
     * insertion order sets the order of the saved selection.
     */
    private final Map<String, Recording> mSelectedRecordings = new LinkedHashMap<>();
    /**
     * True until the first loadRecordings call, which then refreshes the repository even without
     * forceUpdate.
     */
    private boolean mFirstLoad;

    private List<Recording> mCurrentRecordings;

    RecordingsPresenter(RecordingsLoader recordingsLoader,
                        LoaderManager loaderManager,
                        RecordingsRepository recordingsRepository,
                        RecordingsContract.View recordingsView) {
        mLoader = recordingsLoader;
        mLoaderManager = loaderManager;
        mRecordingsView = recordingsView;
        mRecordingsRepository = recordingsRepository;
        mFirstLoad = true;
        // The view gets its presenter here, so the fragment must exist before this constructor
        // runs.
        mRecordingsView.setPresenter(this);
    }

    private void processRecordings(List<Recording> recordings) {
        mRecordingsView.showRecordings(recordings);
    }

    private void showRecordings() {
        // Sorts a copy so the loader's list keeps its order; a null list shows as empty.
        List<Recording> recordings = new ArrayList<>();

        if (mCurrentRecordings != null) {
            recordings.addAll(mCurrentRecordings);
        }

        // Ascending creation date: a recording made at 1000 comes before one made at 2000.
        Collections.sort(recordings, COMPARATOR);

        processRecordings(recordings);
    }

    @Override
    public void actionModeDestroyed() {
        // Each row is deactivated before the map is cleared, so the adapter's path set empties
        // too.
        for (Recording item:
         mSelectedRecordings.values()) {
            mRecordingsView.activateRecording(item, false);
        }

        mSelectedRecordings.clear();
    }

    @Override
    public void deleteSelectedRecordings() {
        // The repository gets a snapshot; finishing action mode next leads to actionModeDestroyed,
        // which clears the selection.
        mRecordingsRepository.deleteRecordings(new ArrayList<>(mSelectedRecordings.values()));

        mRecordingsView.finishActionMode();
    }

    @Override
    public ArrayList<Recording> getSelectedRecordings() {
        return new ArrayList<>(mSelectedRecordings.values());
    }

    @Override
    public void loadRecordings(boolean forceUpdate) {

        // A first or forced call refreshes the repository; any other call only shows the list
        // already held.
        if (forceUpdate || mFirstLoad) {
            mFirstLoad = false;
            mRecordingsRepository.refreshRecordings();
        }
        else {
            showRecordings();
        }
    }

    @NonNull
    @Override
    public Loader<List<Recording>> onCreateLoader(int id, @Nullable Bundle args) {
        // Returns the same loader from the constructor whatever id is asked for.
        return mLoader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Recording>> loader, List<Recording> recordings) {
        mCurrentRecordings = recordings;
        showRecordings();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Recording>> loader) {

    }

    @Override
    public void playRecording(Recording recording, Context context) {
        Uri recordingUri = FileProvider.getUriForFile(context, "net.raltenix.fluidsynthmidi.fileprovider",
                new File(recording.getPath()));

        mRecordingsView.showAudioPlayer(recordingUri);
    }

    @Override
    public void recordingSelected(Recording recording) {
        // Checked before the toggle: an empty map means this is the first pick, so action mode
        // opens.
        if (mSelectedRecordings.size() == 0) {
            mRecordingsView.startActionMode();
        }

        if (mSelectedRecordings.containsKey(recording.getPath())) {
            mSelectedRecordings.remove(recording.getPath());
            mRecordingsView.activateRecording(recording, false);
        }
        else {
            mSelectedRecordings.put(recording.getPath(), recording);
            mRecordingsView.activateRecording(recording, true);
        }

        // Deselecting the only selected item ends the mode; for example, a long click on A opens
        // it and selects A, and a second click on A removes A and closes it.
        if (mSelectedRecordings.size() == 0) {
            mRecordingsView.finishActionMode();
        }
    }

    @Override
    public void renameRecording(Recording recording, String name) {
        mRecordingsRepository.renameRecording(recording, name);
    }

    @Override
    public void setSelectedRecordings(List<Recording> recordings) {
        // Does not open action mode; the fragment restarts it from its own saved flag.
        for (Recording recording:
             recordings) {
            mSelectedRecordings.put(recording.getPath(), recording);
            mRecordingsView.activateRecording(recording, true);
        }
    }

    @Override
    public void shareRecording(Recording recording, Context context) {
        // Uses the same authority as playRecording.
        Uri recordingUri = FileProvider.getUriForFile(context, "net.raltenix.fluidsynthmidi.fileprovider",
                new File(recording.getPath()));
        mRecordingsView.showShareRecording(recordingUri);
    }

    @Override
    public void start() {
        mLoaderManager.initLoader(RECORDINGS_QUERY, null, this);
    }

    private static class RecordingComparator implements Comparator<Recording> {

        @Override
        public int compare(Recording r1, Recording r2) {
            // Nulls sort before any recording; two nulls compare equal.
            if (r1 == null && r2 == null) {
                return 0;
            }
            if (r1 == null) {
                return -1;
            }
            if (r2 == null) {
                return 1;
            }

            return Long.compare(r1.getCreationDate(), r2.getCreationDate());
        }
    }
}
