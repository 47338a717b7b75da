package app.dratelor;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.android.video.local.POMediaVO;
import com.android.video.local.SortOption;

import java.util.List;

/**
 * Handles touch interactions on the playlist RecyclerView:
 *
 * <ul>
 *   <li><b>Drag-to-reorder</b> — long-press drag is enabled only when the current sort option is
 *       {@link SortOption#CUSTOM}. When the drag ends the item order is persisted via
 *       {@link MediaSortController#persistItemOrder()}.</li>
 *   <li><b>Horizontal swipe</b> — swipe-left and swipe-right are reported to the
 *       {@link SwipeListener}.</li>
 *   <li>Swipe and drag are blocked while the adapter is in selection mode.</li>
 * </ul>
 */
public class PlaylistTouchCallback extends ItemTouchHelper.SimpleCallback {

    /** Callback for horizontal swipe actions. */
    public interface SwipeListener {
        void onSwipeLeft(POMediaVO media, int adapterPosition);
        void onSwipeRight(POMediaVO media, int adapterPosition);
    }

    /** Marker for listeners of the list's mode; it declares no callback. */
    public interface ModeChangeListener {}

    private final VideoListAdapter  adapter;
    private final MediaSortController dataHelper;
    private final ItemActionHelper  actionHelper;
    private final SwipeListener     swipeListener;

    /**
     * @param adapter        Adapter that owns the displayed media list.
     * @param dataHelper     Controller that manages the sort option and item order.
     * @param actionHelper   Helper for item actions.
     * @param swipeListener  Callback invoked when the user completes a swipe gesture.
     * @throws IllegalArgumentException if any argument is {@code null}.
     */
    public PlaylistTouchCallback(
            VideoListAdapter   adapter,
            MediaSortController dataHelper,
            ItemActionHelper    actionHelper,
            SwipeListener       swipeListener) {
        // Rows drag up and down (only while isLongPressDragEnabled allows it) and swipe left and right.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);

        if (adapter == null)       throw new IllegalArgumentException("adapter must not be null");
        if (dataHelper == null)    throw new IllegalArgumentException("dataHelper must not be null");
        if (actionHelper == null)  throw new IllegalArgumentException("actionHelper must not be null");
        if (swipeListener == null) throw new IllegalArgumentException("swipeListener must not be null");

        this.adapter        = adapter;
        this.dataHelper     = dataHelper;
        this.actionHelper   = actionHelper;
        this.swipeListener  = swipeListener;
    }

    // -------------------------------------------------------------------------
    // Capability flags
    // -------------------------------------------------------------------------

    @Override
    public boolean isItemViewSwipeEnabled() {
        return !adapter.isSelectionMode();
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Drag needs both the custom order and no selection mode, since a reorder is only
        // meaningful and persisted under the custom sort.
        return dataHelper.getSortOption() == SortOption.CUSTOM
                && !adapter.isSelectionMode();
    }

    // -------------------------------------------------------------------------
    // Swipe threshold
    // -------------------------------------------------------------------------

    /** Requires 30 % of item width before the gesture is recognised as a swipe. */
    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return 0.3f;
    }

    /** Infinite escape velocity — fast flings alone never complete a swipe. */
    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        return Float.MAX_VALUE;
    }

    // -------------------------------------------------------------------------
    // Move (drag-to-reorder)
    // -------------------------------------------------------------------------

    @Override
    public boolean onMove(
            RecyclerView recyclerView,
            RecyclerView.ViewHolder source,
            RecyclerView.ViewHolder target) {

        // Re-checked per move because the sort option can change after a drag has started.
        if (dataHelper.getSortOption() != SortOption.CUSTOM) return false;

        int fromPos = source.getAdapterPosition();
        int toPos   = target.getAdapterPosition();
        // NO_POSITION means the holder is mid-layout or removed, so there is no valid index to
        // move.
        if (fromPos == RecyclerView.NO_POSITION || toPos == RecyclerView.NO_POSITION) {
            return false;
        }

        List<POMediaVO> list = adapter.getMedias();
        // Remove-then-insert lands the item at toPos. For example, 2→5 removes index 2 and inserts
        // at 5, which matches notifyItemMoved(2, 5). The list must be the one the adapter
        // displays.
        list.add(toPos, list.remove(fromPos));
        adapter.notifyItemMoved(fromPos, toPos);
        return true;
    }

    /** Persists the new item order once the drag gesture ends. */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super resets the item view's translation. clearView also runs after swipes, so the order
        // is persisted then too under the custom sort.
        super.clearView(recyclerView, viewHolder);
        if (dataHelper.getSortOption() == SortOption.CUSTOM) {
            dataHelper.persistItemOrder();
        }
    }

    // -------------------------------------------------------------------------
    // Swipe
    // -------------------------------------------------------------------------

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // A holder can be swiped while its position is pending or gone. In that case, ignore it.
        if (position == RecyclerView.NO_POSITION) return;

        POMediaVO media = adapter.getMedia(position);
        // The listener is only ever called with a non-null media.
        if (media == null) return;

        if (direction == ItemTouchHelper.LEFT) {
            swipeListener.onSwipeLeft(media, position);
        } else if (direction == ItemTouchHelper.RIGHT) {
            swipeListener.onSwipeRight(media, position);
        }
    }

    // -------------------------------------------------------------------------
    // Canvas drawing
    // -------------------------------------------------------------------------

    /**
     * Constrains the visual translation while swiping to at most 40 % of item width.
     */
    @Override
    public void onChildDraw(
            Canvas canvas,
            RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder,
            float dX, float dY,
            int actionState,
            boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            float maxTranslation = viewHolder.itemView.getWidth() * 0.4f;
            // The sign of dX is kept and only its size is capped. With a 500 px width the cap is
            // 200, so -350 draws as -200. The 30% threshold (150) stays under the cap.
            float constrainedDX = Math.signum(dX) * Math.min(Math.abs(dX), maxTranslation);
            super.onChildDraw(canvas, recyclerView, viewHolder,
                    constrainedDX, dY, actionState, isCurrentlyActive);
        } else {
            super.onChildDraw(canvas, recyclerView, viewHolder,
                    dX, dY, actionState, isCurrentlyActive);
        }
    }
}
