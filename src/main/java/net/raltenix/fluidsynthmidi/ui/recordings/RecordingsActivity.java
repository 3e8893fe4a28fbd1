/*
 * Hosts the recordings list fragment, builds a presenter wired to a shared repository and a
 * loader, and carries the selected recordings across instance-state saves. On create it reuses the
 * fragment that getFragment finds, or creates and adds one, and then builds the presenter, which
 * registers itself with that fragment. A saved selection is pushed into the presenter only after
 * it exists, because restoring it marks each item through the fragment's adapter.
 */
package net.raltenix.fluidsynthmidi.ui.recordings;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;

import java.util.ArrayList;

import net.raltenix.fluidsynthmidi.data.Recording;
import net.raltenix.fluidsynthmidi.data.source.RecordingsLoader;
import net.raltenix.fluidsynthmidi.data.source.RecordingsRepository;
import net.raltenix.fluidsynthmidi.ui.SingleFragmentActivity;

public class RecordingsActivity extends SingleFragmentActivity<RecordingsFragment> {
    private static final String CURRENT_SELECTION_KEY = "CURRENT_SELECTION_KEY";
    private RecordingsPresenter mPresenter;

    @Override
    protected RecordingsFragment createFragment() {
        return RecordingsFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RecordingsFragment recordingsFragment = getFragment();

        // A fragment is created and added only when none is found, so a restored fragment is
        // reused rather than attached a second time.
        if (recordingsFragment == null) {
            recordingsFragment = createFragment();
            addFragment(recordingsFragment);
        }

        // Application context is passed so the repository and loader do not hold on to this
        // activity.
        RecordingsRepository recordingsRepository =
                RecordingsRepository.getInstance(getApplicationContext());

        RecordingsLoader loader =
                new RecordingsLoader(getApplicationContext(), recordingsRepository);

        mPresenter = new RecordingsPresenter(loader,
                LoaderManager.getInstance(this), recordingsRepository, recordingsFragment);

        // On a fresh start there is no bundle; after recreation the list may still be missing if
        // nothing was saved, hence both checks.
        if (savedInstanceState != null) {
            ArrayList<Recording> selectedRecordings =
                    savedInstanceState.getParcelableArrayList(CURRENT_SELECTION_KEY);

            if (selectedRecordings != null) {
                mPresenter.setSelectedRecordings(selectedRecordings);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores a copy of the current selection under the key that onCreate reads back.
        outState.putParcelableArrayList(CURRENT_SELECTION_KEY, mPresenter.getSelectedRecordings());

        super.onSaveInstanceState(outState);
    }
}
