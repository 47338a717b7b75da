// Stand-in for the LanSong SDK's filter library: each filter is an ffmpeg filter.
package com.lansosdk.videoeditor;

import android.content.Context;

import com.lansosdk.LanSongFilter.LanSongFilter;

public class FilterLibrary {
    public enum FilterType {
        NONE(null, null),
        GRAYSCALE("黑白", "hue=s=0"),
        SEPIA("怀旧", "colorchannelmixer=.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131"),
        WARM("暖色", "colorbalance=rs=.15:gm=.05:bs=-.15"),
        COOL("冷色", "colorbalance=rs=-.15:bs=.15"),
        VIVID("鲜艳", "eq=saturation=1.6"),
        MUTED("淡雅", "eq=saturation=.6:brightness=.04"),
        CONTRAST("高对比", "eq=contrast=1.35"),
        VINTAGE("复古", "curves=preset=vintage"),
        NEGATIVE("反色", "negate"),
        VIGNETTE("暗角", "vignette"),
        SHARPEN("锐化", "unsharp=5:5:1.2"),
        SOFT("柔焦", "gblur=sigma=3");

        final String label;
        final String ffmpegFilter;

        FilterType(String label, String ffmpegFilter) {
            this.label = label;
            this.ffmpegFilter = ffmpegFilter;
        }
    }

    public static FilterList getFilterList() {
        FilterList list = new FilterList();
        for (FilterType type : FilterType.values()) {
            list.filters.add(type);
            if (type != FilterType.NONE) list.names.add(type.label);
        }
        return list;
    }

    public static LanSongFilter getFilterObject(Context context, FilterType type) {
        return type == null || type.ffmpegFilter == null ? null : new LanSongFilter(type.ffmpegFilter);
    }
}
