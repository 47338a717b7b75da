// Stand-in for the LanSong SDK's filter list: filters.get(0) is NONE, and names holds the names of
// the others (filters.get(n + 1) is named names.get(n)), as the picker and the export count them.
package com.lansosdk.videoeditor;

import java.util.ArrayList;
import java.util.List;

public class FilterList {
    public final List<FilterLibrary.FilterType> filters = new ArrayList<>();
    public final List<String> names = new ArrayList<>();
}
