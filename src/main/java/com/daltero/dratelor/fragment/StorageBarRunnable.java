package com.daltero.dratelor.fragment;

import android.view.ViewGroup;

/**
 * Runnable that hands its captured view group and values to {@link AboutFragment}'s storage bar layout.
 */
public final class StorageBarRunnable implements Runnable {
	private final AboutFragment fragment;
	private final long first;
	private final ViewGroup group;
	private final long fourth;
	private final long second;
	private final long third;

	/**
	 * The constructor takes the group before the four longs. Each long is stored in the field of
	 * the same name.
	 */
	public StorageBarRunnable (AboutFragment fragment, ViewGroup group, long first, long second, long third, long fourth) {
		this.fragment = fragment;
		this.group = group;
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}

	@Override
	public final void run () {
		// Passes the group, then first through fourth in constructor order.
		fragment.layoutStorageBar(group,first,second,third,fourth);
	}
}
