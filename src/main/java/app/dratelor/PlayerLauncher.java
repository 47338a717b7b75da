package app.dratelor;

import android.app.Activity;

import com.android.video.VideoPlayActivity;
import com.android.video.local.VideoHistoryVO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a video of the play history with the history's existing files as the playlist.
 */
public class PlayerLauncher {

    /**
     * Returns false, starting nothing, when there is no activity or the file at href is gone.
     */
    public static boolean play(Activity activity, List<VideoHistoryVO> playlist, String href, String name) {
        if (activity == null || href == null || !new File(href).exists()) return false;
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        int index = -1;
        if (playlist != null) {
            for (VideoHistoryVO vo : playlist) {
                if (vo.getHref() == null || !new File(vo.getHref()).exists()) continue;
                if (index < 0 && vo.getHref().equals(href)) index = paths.size();
                paths.add(vo.getHref());
                titles.add(vo.getName() != null ? vo.getName() : "");
            }
        }
        if (index < 0) {
            index = 0;
            paths.add(0, href);
            titles.add(0, name != null ? name : "");
        }
        VideoPlayActivity.startWithPlaylist(activity, href, name, true, paths, titles, index);
        return true;
    }
}
