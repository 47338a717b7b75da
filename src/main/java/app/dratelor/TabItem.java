package app.dratelor;

import com.ashokvarma.bottomnavigation.BottomNavigationItem;

/**
 * An item of the bottom navigation bar: an icon and a title.
 */
public class TabItem extends BottomNavigationItem {

    public TabItem(int iconRes, String title) {
        super(iconRes, title);
    }
}
