package app.dratelor;

/**
 * Layouts that a ViewFactory creates for an item holder; neither has members.
 */
public class ItemLayouts {

    public static class ItemHolder {
    }
}
