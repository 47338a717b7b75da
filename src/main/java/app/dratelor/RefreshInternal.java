/*
 * Contract for a part of a refresh layout. It gets callbacks while the user pulls, on release,
 * while releasing and while finishing, and supplies its view, spinner style and enabled state. It
 * takes primary colors, an init call with the kernel and heights, and size-change notices, and it
 * also receives the state callbacks of RefreshStateListener.
 */
package app.dratelor;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;
import android.view.View;

import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

@RestrictTo({RestrictTo.Scope.LIBRARY, RestrictTo.Scope.LIBRARY_GROUP, RestrictTo.Scope.SUBCLASSES})
public interface RefreshInternal extends RefreshStateListener {

    void onPulling(float percent, int offset, int height);

    void onReleased(float percent, int offset, int height, int extendHeight);

    void onReleasing(float percent, int offset, int height, int extendHeight);

    void onFinishing(@NonNull PageConfig refreshLayout, int offset, int duration);

    int onFinish(@NonNull PageConfig refreshLayout, boolean success);

    @NonNull
    SpinnerStyle getSpinnerStyle();

    @NonNull
    View getView();

    // Each value is a packed ARGB color int, as @ColorInt requires, not a resource id.
    void setPrimaryColors(@ColorInt int... colors);

    void onInitialized(@NonNull RefreshController kernel, int height, int maxDragHeight);

    boolean isEnabled();

    void onSizeChanged(PageConfig page, int oldW, int oldH);
}
