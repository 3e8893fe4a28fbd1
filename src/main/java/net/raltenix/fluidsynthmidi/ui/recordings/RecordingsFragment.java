/*
 * Shows recordings in a vertical list and turns gestures into presenter calls. A plain click plays
 * a recording unless the selection action mode is open, in which case it toggles selection the way
 * a long click does. The overflow button offers rename and share only outside action mode. The
 * action mode offers delete, and closing it tells the presenter to clear the selection. Whether
 * action mode was open is saved and restarted in onCreateView, and the presenter, set through
 * setPresenter, is started in onResume.
 */
package net.raltenix.fluidsynthmidi.ui.recordings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import net.raltenix.fluidsynthmidi.R;
import net.raltenix.fluidsynthmidi.data.Recording;

public class RecordingsFragment extends Fragment implements RecordingsContract.View {
    /**
     * Bundle key for whether the action mode was open when state was saved.
     */
    private static final String IN_ACTION_MODE_KEY = "IN_ACTION_MODE_KEY";

    private RecordingsContract.Presenter mPresenter;
    private RecordingsAdapter mListAdapter;

    public static RecordingsFragment newInstance() {
        return new RecordingsFragment();
    }

    /**
     * Every row shares this listener through the adapter; whether mActionMode is null decides
     * between playing and selecting.
     */
    private final RecordingItemListener mRecordingItemListener = new RecordingItemListener() {
        @Override
        public void onRecordingClick(Recording clickedRecording) {
            if (mActionMode == null) {
                mPresenter.playRecording(clickedRecording, getContext());
            }
            else {
                mPresenter.recordingSelected(clickedRecording);
            }
        }

        @Override
        public void onRecordingLongClick(Recording clickedRecording) {
            mPresenter.recordingSelected(clickedRecording);
        }

        @Override
        public void onRecordingMoreClick(Recording recording, View anchorView) {
            // While action mode is open the overflow button does nothing, so rename and share
            // never run during multi-select.
            if (mActionMode == null) {
                PopupMenu popup = new PopupMenu(requireContext(), anchorView);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.recording_item_menu, popup.getMenu());
                popup.show();
                // The listener is attached after show(), but it is read only when an item is
                // picked, so this order still works.
                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.rename:
                            showRenameDialog(recording);
                            break;
                        case R.id.share:
                            mPresenter.shareRecording(recording, requireContext());
                            break;
                        default:
                            break;
                    }
                    // Returns true for every item, including ids that match no case.
                    return true;
                });
            }
        }
    };

    private void showRenameDialog(Recording clickedRecording) {
        new MaterialDialog.Builder(requireContext())
                .title(R.string.rename_dialog_title)
                .customView(R.layout.rename_dialog, true)
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        // The field is read only when OK is pressed, and its text is passed on
                        // unchanged, even when it is empty.
                        EditText newName = dialog.getCustomView().findViewById(R.id.new_name);
                        mPresenter.renameRecording(clickedRecording, newName.getText().toString());
                    }
                })
                .show();
    }

    /**
     * Non-null only while the contextual bar is shown; onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode = null;

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.recordings_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.delete) {
                mPresenter.deleteSelectedRecordings();
                return true;
            }
            // Other ids are left unhandled.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared before the presenter is told, so later plain clicks play again; the
            // presenter then deactivates every selected row and empties its selection.
            mActionMode = null;

            mPresenter.actionModeDestroyed();
        }
    };

    @Override
    public void activateRecording(Recording recording, boolean active) {
        mListAdapter.setItemChecked(recording, active);
    }

    @Override
    public void finishActionMode() {
        // Finishing the mode runs onDestroyActionMode, which resets mActionMode and clears the
        // presenter's selection.
        mActionMode.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate, not onCreateView, so the adapter and its checked paths last as long
        // as the fragment, not the view. It starts empty until the presenter delivers data.
        mListAdapter = new RecordingsAdapter(new ArrayList<>(0), mRecordingItemListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_myrecordings, container, false);

        RecyclerView recordingsList = root.findViewById(R.id.recordings_list);
        recordingsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false));
        recordingsList.setAdapter(mListAdapter);
        // Tells RecyclerView that changes to its items do not change its own size.
        recordingsList.setHasFixedSize(true);
        recordingsList.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(requireContext()).build());

        // Rebuilds the contextual bar after recreation; the activity restores the selected items
        // separately.
        if (savedInstanceState != null && savedInstanceState.getBoolean(IN_ACTION_MODE_KEY)) {
             mActionMode = ((AppCompatActivity)requireActivity()).startSupportActionMode(mActionModeCallback);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The presenter's start calls initLoader, which reuses an existing loader with the same
        // id, so each resume does not start a new load.
        mPresenter.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only the flag; the selected recordings are saved by the activity.
        outState.putBoolean(IN_ACTION_MODE_KEY, mActionMode != null);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void setPresenter(RecordingsContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showAudioPlayer(Uri audioUri) {
        // A view intent with an audio type and a read grant, so the player app can open the
        // content URI.
        startActivity(ShareCompat.IntentBuilder.from(requireActivity())
                .setStream(audioUri)
                .getIntent()
                .setAction(Intent.ACTION_VIEW)
                .setDataAndType(audioUri, "audio/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    @Override
    public void showRecordings(List<Recording> recordings) {
        mListAdapter.replaceData(recordings);
    }

    @Override
    public void showShareRecording(Uri audioUri) {
        // A send intent for the audio stream, wrapped in a chooser titled with the share_recording
        // string.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("audio/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, audioUri);

        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_recording)));
    }

    @Override
    public void startActionMode() {
        mActionMode = ((AppCompatActivity)requireActivity()).startSupportActionMode(mActionModeCallback);
    }

    public interface RecordingItemListener {
        void onRecordingClick(Recording clickedRecording);

        void onRecordingLongClick(Recording clickedRecording);

        void onRecordingMoreClick(Recording recording, View anchor);
    }
}
