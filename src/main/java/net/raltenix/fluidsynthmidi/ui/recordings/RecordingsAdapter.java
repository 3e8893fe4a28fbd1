/*
 * Binds a list of recordings to rows that show the name, creation date and time, and duration, and
 * marks a row as activated when its path is in a selection set. The selection is keyed by path,
 * not by position, so it still applies after replaceData swaps in a new list. Each view holder
 * remembers the recording it last showed and forwards plain clicks, long clicks and clicks on its
 * overflow button to the listener given at construction.
 */
package net.raltenix.fluidsynthmidi.ui.recordings;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.raltenix.fluidsynthmidi.R;
import net.raltenix.fluidsynthmidi.data.Recording;

class RecordingsAdapter extends RecyclerView.Adapter<RecordingsAdapter.RecordingViewHolder> {
    private final RecordingsFragment.RecordingItemListener mItemListener;
    /**
     * Paths of checked recordings. A row is activated while its recording's path is in here, even
     * after the list object is replaced.
     */
    private final Set<String> mSelectedRecordingPaths = new HashSet<>();

    private List<Recording> mRecordings;

    RecordingsAdapter(List<Recording> recordings,
                             RecordingsFragment.RecordingItemListener itemListener) {
        setList(recordings);
        mItemListener = itemListener;
    }

    private void setList(List<Recording> recordings) {
        mRecordings = recordings;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mRecordings != null ? mRecordings.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an id stays with a position and does not follow a
        // recording when the order changes.
        return position;
    }

    @Override
    public void onBindViewHolder(RecordingViewHolder holder, int position) {
        Recording recording = mRecordings.get(position);

        // Kept on the holder so the click handlers report the recording currently bound, not the
        // one shown when the holder was created.
        holder.recording = recording;

        holder.title.setText(recording.getName());
        holder.date.setText(DateUtils.formatDateTime(holder.date.getContext(),
                recording.getCreationDate(), DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_NUMERIC_DATE));
        // formatElapsedTime takes seconds, so the millisecond duration is cut down by integer
        // division. For example, 125999 becomes 125, which shows as "02:05".
        holder.duration.setText(DateUtils.formatElapsedTime(recording.getDuration() / 1000));
        // Activation is set on every bind, true or false, which clears state a recycled row kept
        // from a checked recording.
        holder.itemView.setActivated(mSelectedRecordingPaths.contains(recording.getPath()));
    }

    @Override
    public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recording_item, parent, false);

        return new RecordingViewHolder(itemView);
    }

    void replaceData(List<Recording> recordings) {
        setList(recordings);

        notifyDataSetChanged();
    }

    void setItemChecked(Recording recording, boolean checked) {
        if (checked) {
            mSelectedRecordingPaths.add(recording.getPath());
        }
        else {
            mSelectedRecordingPaths.remove(recording.getPath());
        }

        // The adapter tracks paths, not positions, so it redraws every row instead of only the
        // changed one.
        notifyDataSetChanged();
    }

    class RecordingViewHolder extends RecyclerView.ViewHolder {
        /**
         * Null until the first bind; the listeners below ignore clicks until then.
         */
        private Recording recording = null;
        private final TextView title;
        private final TextView date;
        private final TextView duration;
        private final ImageButton more;

        RecordingViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            duration = itemView.findViewById(R.id.duration);
            more = itemView.findViewById(R.id.more);

            more.setOnClickListener(v -> {
                if (recording != null) {
                    mItemListener.onRecordingMoreClick(recording, more);
                }
            });

            itemView.setOnClickListener(v -> {
                if (recording != null) {
                    mItemListener.onRecordingClick(recording);
                }
            });

            itemView.setOnLongClickListener(v -> {
                if (recording != null) {
                    mItemListener.onRecordingLongClick(recording);
                }
                // Returning true consumes the long click, so the plain click listener does not
                // also fire.
                return true;
            });
        }
    }
}
