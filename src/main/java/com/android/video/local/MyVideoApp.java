/*
 * Builds the app's storage paths under the SD card's "Video" folder. When the application starts,
 * it creates those folders and then initializes the LanSong SDK, logging rather than rethrowing
 * any exception from that init.
 */
package com.android.video.local;

import android.annotation.SuppressLint;
import android.util.Log;

import com.blankj.utilcode.util.SDCardUtils;
import com.lansosdk.LansongInit;
import com.nil.crash.utils.CrashApp;

import java.io.File;

import app.dratelor.MediaUtils;

@SuppressLint("Registered")
public class MyVideoApp extends CrashApp {
    public static final String videoDir = SDCardUtils.getSDCardPathByEnvironment() + File.separator + "Video";
    /**
     * The three subfolder paths end with a separator, so callers can append a file name directly,
     * e.g. thumbsDir + name.
     */
    public static final String thumbsDir = videoDir + File.separator + ".Thumbs" + File.separator;
    public static final String videosDir = videoDir + File.separator + "Videos" + File.separator;
    public static final String shotsDir = videoDir + File.separator + "Shots" + File.separator;

    @Override
    public void onCreate() {
        super.onCreate();
        initLanSong();
    }

    public void initLanSong() {
        // create directories
        createDirectories();
        // lansong
        try {
            LansongInit.initLanSo();
        } catch (Exception e) {
            Log.e(MyVideoApp.class.getSimpleName(), "Exception", e);
        }
    }

    /**
     * Parent videoDir is passed before the three paths nested inside it.
     */
    public static void createDirectories(){
        MediaUtils.createDirectory(videoDir);
        MediaUtils.createDirectory(thumbsDir);
        MediaUtils.createDirectory(videosDir);
        MediaUtils.createDirectory(shotsDir);
    }
}
