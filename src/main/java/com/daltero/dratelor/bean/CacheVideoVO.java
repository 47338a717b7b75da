/*
 * Describes one cached-video folder entry: display title and tip, directory name, sub-name and
 * icon, a local paths string, a separator, a file-suffix filter and an order number. It is a plain
 * bean. Its constructors set different subsets of fields, and split and fileSuffixs keep their
 * defaults unless the eight-argument constructor or a setter replaces them.
 */
package com.daltero.dratelor.bean;

import android.support.annotation.Keep;

@Keep
public class CacheVideoVO {
	public static final String sDefSplit = ",";
	/**
	 * No constructor sets this, so it stays 0 until setOrderNO is called.
	 */
	private int orderNO;
	private String title;
	/**
	 * Starts as sDefSplit. The no-arg and two-arg constructors keep it.
	 */
	private String split = sDefSplit;
	private String tip;
	private String dirName;
	private String dirSubName;
	private String dirIco;
	/** 本地文件路径 */
	private String dirPaths;
	/**
	 * Defaults to "*". The no-arg and two-arg constructors keep this default.
	 */
	private String fileSuffixs = "*";

	@Override
	public String toString() {
		return "CacheVideoVO{" +
				"orderNO=" + orderNO +
				", title='" + title + '\'' +
				", tip='" + tip + '\'' +
				", split='" + split + '\'' +
				", dirName='" + dirName + '\'' +
				", dirSubName='" + dirSubName + '\'' +
				", dirIco='" + dirIco + '\'' +
				", dirPaths='" + dirPaths + '\'' +
				", fileSuffixs='" + fileSuffixs + '\'' +
				'}';
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSplit() {
		return split;
	}

	public void setSplit(String split) {
		this.split = split;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getDirName() {
		return dirName;
	}

	public void setDirName(String dirName) {
		this.dirName = dirName;
	}

	public String getDirSubName() {
		return dirSubName;
	}

	public void setDirSubName(String dirSubName) {
		this.dirSubName = dirSubName;
	}

	public String getDirIco() {
		return dirIco;
	}

	public void setDirIco(String dirIco) {
		this.dirIco = dirIco;
	}

	public String getDirPaths() {
		return dirPaths;
	}

	public void setDirPaths(String dirPaths) {
		this.dirPaths = dirPaths;
	}

	public String getFileSuffixs() {
		return fileSuffixs;
	}

	public void setFileSuffixs(String fileSuffixs) {
		this.fileSuffixs = fileSuffixs;
	}

	public CacheVideoVO() {
	}

	/**
	 * Sets only title and dirPaths, leaving split as "," and fileSuffixs as "*".
	 */
	public CacheVideoVO(String title, String dirPaths) {
		this.title = title;
		this.dirPaths = dirPaths;
	}

	/**
	 * Assigns every field except orderNO. Passing null for split or fileSuffixs replaces their
	 * defaults with null rather than keeping them.
	 */
	public CacheVideoVO(String title, String tip, String split, String dirName, String dirSubName, String dirIco, String dirPaths, String fileSuffixs) {
		this.title = title;
		this.tip = tip;
		this.split = split;
		this.dirName = dirName;
		this.dirSubName = dirSubName;
		this.dirIco = dirIco;
		this.dirPaths = dirPaths;
		this.fileSuffixs = fileSuffixs;
	}

	public int getOrderNO() {
		return orderNO;
	}

	public void setOrderNO(int orderNO) {
		this.orderNO = orderNO;
	}
}
