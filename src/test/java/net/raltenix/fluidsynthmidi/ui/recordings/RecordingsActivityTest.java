/*
 * Checks the recordings screen reached from the main screen's drawer. Files in the app's
 * Recordings folder are listed oldest first with their durations, a tap opens one through a
 * content URI, and the row menu renames a file. A long-press selection survives recreation and
 * deletes only the chosen file. Each test starts the main screen with premium, writes two WAV
 * files of known length and modification time, and then opens the activity from the intent the
 * drawer item starts.
 */
package net.raltenix.fluidsynthmidi.ui.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import net.raltenix.fluidsynthmidi.Host;
import net.raltenix.fluidsynthmidi.R;
import net.raltenix.fluidsynthmidi.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class RecordingsActivityTest {

    /**
     * 44100 frames a second, each of 2 channels at 16 bits, which is 4 bytes a frame, so one
     * second is 176400 bytes.
     */
    private static final int BYTE_RATE = 44100 * 4;

    private final Host host = new Host();
    /**
     * Set by openFromDrawer; wav writes into this folder, so openFromDrawer must run first.
     */
    private File dir;

    /**
     * A WAV header as SynthEngine's recorder writes it, then seconds of silence.
     */
    private File wav(String name, int seconds, long modified) throws IOException {
        File file = new File(dir, name + ".wav");
        int size = seconds * BYTE_RATE;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // The RIFF size is the data plus the 36 header bytes that follow this field.
            // DataOutputStream writes big-endian, so each number is byte-reversed to come out
            // little-endian.
            out.writeInt(Integer.reverseBytes(36 + size));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Little-endian, this writes format 1 (PCM) and then 2 channels; 0x00100004 below
            // likewise gives block align 4 and then 16 bits per sample.
            out.writeInt(Integer.reverseBytes(0x00020001));
            out.writeInt(Integer.reverseBytes(44100));
            out.writeInt(Integer.reverseBytes(BYTE_RATE));
            out.writeInt(Integer.reverseBytes(0x00100004));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(size));
            out.write(new byte[size]);
        }
        // This time orders the list: older, with the earlier time, must come first, holding 125 s,
        // which is 22050000 data bytes.
        file.setLastModified(modified);
        return file;
    }

    private ActivityController<RecordingsActivity> openFromDrawer() throws IOException {
        MainActivity main = host.startMainWithPremium();
        dir = main.getExternalFilesDir("Recordings");
        wav("newer", 1, 2_000_000_000_000L);
        wav("older", 125, 1_000_000_000_000L);
        NavigationView navigation = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_my_recordings));
        // The drawer item only starts an intent, and the test builds RecordingsActivity from that
        // intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(RecordingsActivity.class, intent).setup();
    }

    private static RecyclerView list(RecordingsActivity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.recordings_list);
        Host.idle();
        // Waits until both the adapter and the laid-out rows reach count, because the tests read
        // rows by child index.
        Host.await(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The row's more button opens a popup in its own window, taken as the newest view the shadow
     * window manager holds. Its first item is tapped, the name is typed into the dialog and the
     * positive button is pressed.
     */
    private void rename(RecordingsActivity activity, View row, String name) {
        row.findViewById(R.id.more).performClick();
        Host.idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                activity.getSystemService(WindowManager.class))).getViews();
        ListView items = findList(windows.get(windows.size() - 1));
        items.performItemClick(items.getChildAt(0), 0, 0);
        Host.idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.new_name)).setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
    }

    /**
     * Depth-first search for the first ListView at or under view, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void listsOldestFirstPlaysAndRenames() throws IOException {
        RecordingsActivity activity = openFromDrawer().get();
        RecyclerView list = list(activity, 2);
        assertEquals("older", text(list.getChildAt(0), R.id.title));
        // 125 seconds shows as 02:05.
        assertEquals(DateUtils.formatElapsedTime(125), text(list.getChildAt(0), R.id.duration));
        assertEquals(DateUtils.formatElapsedTime(1), text(list.getChildAt(1), R.id.duration));

        // Row 1 is newer; tapping it must send a view intent carrying the file provider URI rather
        // than a file path.
        list.getChildAt(1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("content://net.raltenix.fluidsynthmidi.fileprovider/recordings/newer.wav",
                play.getData().toString());

        // An empty name must leave the file as it was, while a real name renames both the file and
        // its row.
        rename(activity, list.getChildAt(0), "");
        assertTrue(new File(dir, "older.wav").exists());
        rename(activity, list.getChildAt(0), "renamed");
        Host.await(() -> new File(dir, "renamed.wav").exists() && "renamed".equals(text(list.getChildAt(0), R.id.title)));
        assertFalse(new File(dir, "older.wav").exists());
    }

    @Test
    public void selectionSurvivesRecreationAndIsDeleted() throws IOException {
        ActivityController<RecordingsActivity> controller = openFromDrawer();
        // A long press selects older, the first row, which shows as an activated row.
        list(controller.get(), 2).getChildAt(0).performLongClick();
        assertTrue(list(controller.get(), 2).getChildAt(0).isActivated());

        // After recreate the selection must still hold only older, and delete must then remove
        // only that file.
        controller.recreate();
        Host.idle();
        RecyclerView list = list(controller.get(), 2);
        assertTrue(list.getChildAt(0).isActivated());
        assertFalse(list.getChildAt(1).isActivated());

        controller.get().findViewById(R.id.delete).performClick();
        list(controller.get(), 1);
        assertFalse(new File(dir, "older.wav").exists());
        assertTrue(new File(dir, "newer.wav").exists());
    }
}
