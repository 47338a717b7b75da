/*
 * Holds one clip to merge: its path, a display name taken from that path, optional trim bounds and
 * its total length.
 */
package com.daltero.vedit.bean;

import java.io.Serializable;

public class MergeItem implements Serializable {

	public String path;
	public String displayName;
	/**
	 * -1 marks a trim bound that has not been set.
	 */
	public long trimStartMs = -1;
	public long trimEndMs = -1;
	/** 视频总时长(毫秒) */
	public long durationMs = 0;

	public MergeItem(String path) {
		this.path = path;
		// Takes whichever separator comes last. For "C:\clips\a.mp4", the last backslash sits at
		// index 8, so displayName becomes "a.mp4".
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		// With no separator, slash is -1 and the whole path is used. A null path throws
		// NullPointerException at the line above.
		this.displayName = slash >= 0 ? path.substring(slash + 1) : path;
	}
}
