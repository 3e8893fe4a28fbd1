/*
 * Defines the two sides of the recordings screen. The presenter loads, plays, renames, shares,
 * selects and deletes recordings. The view shows the list, marks items, opens and closes a
 * selection mode, and opens a player or share screen for a content URI.
 */
package net.raltenix.fluidsynthmidi.ui.recordings;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import net.raltenix.fluidsynthmidi.data.Recording;
import net.raltenix.fluidsynthmidi.ui.BasePresenter;
import net.raltenix.fluidsynthmidi.ui.BaseView;

interface RecordingsContract  {
    interface Presenter extends BasePresenter {
        void loadRecordings(boolean forceUpdate);

        void playRecording(Recording recording, Context context);

        void renameRecording(Recording recording, String newName);

        void recordingSelected(Recording recording);

        void deleteSelectedRecordings();

        void actionModeDestroyed();

        /**
         * Restores a saved selection; each recording is also marked active in the view.
         */
        void setSelectedRecordings(List<Recording> recordings);

        /**
         * Typed as ArrayList so the caller can put the result straight into a Bundle as a
         * parcelable list.
         */
        ArrayList<Recording> getSelectedRecordings();

        void shareRecording(Recording recording, Context context);
    }

    interface View extends BaseView<Presenter> {
        void showRecordings(List<Recording> recordings);

        void activateRecording(Recording recording, boolean active);

        void finishActionMode();

        void startActionMode();

        void showAudioPlayer(Uri audioUri);

        void showShareRecording(Uri audioUri);
    }
}
