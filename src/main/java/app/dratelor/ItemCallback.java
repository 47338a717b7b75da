/*
 * Lets an item view report checks, clicks, long clicks and toggles, and ask whether edit mode is
 * on and whether an item is selected.
 */
package app.dratelor;

/**
 * Item 交互回调接口
 */
public interface ItemCallback {

	boolean onItemCheck(Item item);

	void onItemLongClick(Item item);

	void onItemClick(Item item);

	boolean onItemToggle(Item item);

	boolean isEditMode();

	boolean isSelected(Item item);
}
