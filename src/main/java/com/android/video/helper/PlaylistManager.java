/*
 * Holds the state for a playlist: parallel path and title lists, a current index of -1 meaning
 * nothing is selected, a play mode starting at SEQUENCE, an order list and a set for shuffling,
 * and the Context held only through a weak reference.
 */
package com.android.video.helper;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class PlaylistManager {

    private static final PlayMode[] PLAY_MODES = PlayMode.values();
    private List<String> paths = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private int currentIndex = -1;
    private PlayMode playMode = PlayMode.SEQUENCE;
    private List<Integer> playOrder = new ArrayList<>();
    private Set<Integer> shuffledSet = new HashSet<>();
    private Random random = new Random();
    private WeakReference<Context> contextRef;

    public PlaylistManager(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public enum PlayMode {
        SEQUENCE,
        LOOP_ONE,
        SHUFFLE
    }

}
