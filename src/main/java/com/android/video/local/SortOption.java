/*
 * Lists the orders a video list can take. Each constant pairs a label with a table column and a
 * direction. Every criterion except CUSTOM has an ascending and a descending constant that share
 * one column.
 */
package com.android.video.local;

/**
 * 视频列表的排序方式。顺序与排序对话框的标签、图标下标一一对应（VideoDirFragment、VideoSearchFragment），
 * 名称经 VideoConfig 按 name() 保存。
 */
public enum SortOption {
	NAME_ASC("名称 A→Z", "title_key", true),
	NAME_DESC("名称 Z→A", "title_key", false),
	SIZE_ASC("大小 从小到大", "file_size", true),
	SIZE_DESC("大小 从大到小", "file_size", false),
	TIME_ASC("时间 从旧到新", "last_modify_time", true),
	TIME_DESC("时间 从新到旧", "last_modify_time", false),
	DURATION_ASC("时长 从短到长", "duration", true),
	DURATION_DESC("时长 从长到短", "duration", false),
	CUSTOM("自定义顺序", "sort_order", true);

	/** 显示名 */
	public final String label;
	/** media_info 表中的排序列 */
	public final String column;
	/**
	 * True sorts the column from low to high; CUSTOM uses it over its own order column.
	 */
	public final boolean ascending;

	SortOption(String label, String column, boolean ascending) {
		this.label = label;
		this.column = column;
		this.ascending = ascending;
	}

	/** 默认与 POMediaVO.getAllSortFiles() 一致：按名称升序 */
	public static SortOption getDefault() {
		return NAME_ASC;
	}
}
