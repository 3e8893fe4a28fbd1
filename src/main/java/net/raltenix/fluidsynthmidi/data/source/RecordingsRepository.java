package net.raltenix.fluidsynthmidi.data.source;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.raltenix.fluidsynthmidi.data.Recording;

/**
 * The WAV files in the app's external "Recordings" folder, where SynthEngine's recorder writes
 * them. Every change, and every refresh, tells the observers (the loaders) on the main thread.
 */
public class RecordingsRepository {

    public static final String DIRECTORY = "Recordings";

    private static RecordingsRepository sInstance;

    private final File mDirectory;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<RecordingsObserver> mObservers = new CopyOnWriteArrayList<>();

    public interface RecordingsObserver {
        void onRecordingsChanged();
    }

    private RecordingsRepository(Context context) {
        mDirectory = context.getExternalFilesDir(DIRECTORY);
    }

    public static synchronized RecordingsRepository getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RecordingsRepository(context.getApplicationContext());
        }
        return sInstance;
    }

    void addObserver(RecordingsObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    void removeObserver(RecordingsObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * Reads the folder; called by the loader off the main thread.
     */
    List<Recording> getRecordings() {
        List<Recording> recordings = new ArrayList<>();
        File[] files = mDirectory == null ? null : mDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(Recording.EXTENSION)) {
                    recordings.add(new Recording(file.getAbsolutePath(), file.lastModified(), readDuration(file)));
                }
            }
        }
        return recordings;
    }

    /**
     * From the header that SynthEngine's recorder writes: the byte rate at offset 28 and the data
     * size at offset 40, both little-endian. 0 when the header can't be read.
     */
    private static long readDuration(File file) {
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            if (wav.length() < 44) {
                return 0;
            }
            wav.seek(28);
            long byteRate = Integer.reverseBytes(wav.readInt()) & 0xFFFFFFFFL;
            wav.seek(40);
            long dataSize = Integer.reverseBytes(wav.readInt()) & 0xFFFFFFFFL;
            return byteRate == 0 ? 0 : dataSize * 1000 / byteRate;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Safe from any thread: the observers hear of it on the main thread.
     */
    public void refreshRecordings() {
        mMainHandler.post(() -> {
            for (RecordingsObserver observer : mObservers) {
                observer.onRecordingsChanged();
            }
        });
    }

    public void deleteRecordings(List<Recording> recordings) {
        for (Recording recording : recordings) {
            new File(recording.getPath()).delete();
        }
        refreshRecordings();
    }

    /**
     * Renames the file in its folder to name plus ".wav". An empty name leaves it as it is.
     */
    public void renameRecording(Recording recording, String name) {
        if (!TextUtils.isEmpty(name)) {
            File file = new File(recording.getPath());
            file.renameTo(new File(file.getParentFile(), name + Recording.EXTENSION));
        }
        refreshRecordings();
    }
}
