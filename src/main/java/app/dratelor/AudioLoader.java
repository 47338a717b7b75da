/*
 * Queries MediaStore for audio ordered by date added, newest first, and builds a Music from the
 * name, size and path of each row that has a path. One shared instance serves the whole app.
 */
package app.dratelor;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.daltero.file.util.bean.Music;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's audio files from MediaStore, newest first.
 */
public class AudioLoader {

    private static AudioLoader instance;
    private final Context context;

    private AudioLoader(Context context) {
        // The application context is kept so that the shared instance never holds on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized AudioLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AudioLoader(context);
        }
        return instance;
    }

    public List<Music> loadMusic() {
        List<Music> list = new ArrayList<>();
        // The projection order fixes the column indexes read below: 0 is the name, 1 the size and
        // 2 the path.
        String[] projection = {MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(2);
                // Rows without a file path cannot be played or mixed in.
                if (path == null) continue;
                list.add(new Music(cursor.getString(0), cursor.getLong(1), path));
            }
        } catch (Exception e) {
            // On any exception the rows read so far are returned, so the caller always gets a
            // list, possibly empty, and never null.
            Log.e("AudioLoader", "loadMusic", e);
        }
        return list;
    }
}
