/*
 * Loads a drawable by resource id from a target context, trying AppCompat first and then the
 * compat loaders. Both getDrawable overloads go through getDrawableInternal. The two-context form
 * passes no theme, so AppCompat uses the target context as it is, and the last fallback uses the
 * target's own theme.
 */
package app.dratelor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.view.ContextThemeWrapper;

final public class ResourceDrawables {
    /**
     * Shared by all calls and threads. Once AppCompat classes are found missing, it stays false
     * for the process, and later calls go straight to ResourcesCompat.
     */
    private static volatile boolean useAppCompat = true;

    public static Drawable getDrawable(Context selfContext, Context targetContext, @DrawableRes int resId) {
        return getDrawableInternal(selfContext, targetContext, resId, null);
    }

    public static Drawable getDrawable(Context context, @DrawableRes int resId, @Nullable Resources.Theme theme) {
        return getDrawableInternal(context, context, resId, theme);
    }

    private static Drawable getDrawableInternal(Context selfContext, Context targetCcontext, @DrawableRes int resId,
                                                @Nullable Resources.Theme theme) {
        Drawable result;
        try {
            if (useAppCompat) {
                result = getAppCompatDrawable(targetCcontext, resId, theme);
                return result;
            }
        } catch (NoClassDefFoundError e) {
            useAppCompat = false;
        } catch (IllegalStateException e) {
            // The error is rethrown only when both contexts share a package. Otherwise
            // ContextCompat loads the drawable and ignores any theme passed in.
            if (selfContext.getPackageName().equals(targetCcontext.getPackageName())) {
                throw e;
            }

            result = ContextCompat.getDrawable(targetCcontext, resId);
            return result;
        } catch (Resources.NotFoundException e) {
        }

        // Reached when AppCompat is off, just went missing, or did not find the id. A null theme
        // is replaced by the target context's theme.
        return getResourcesDrawable(targetCcontext, resId, theme == null ? targetCcontext.getTheme() : theme);
    }

    private static Drawable getAppCompatDrawable(Context context, @DrawableRes int resId, @Nullable Resources.Theme theme) {
        if (theme != null) {
            context = new ContextThemeWrapper(context, theme);
        }

        return AppCompatResources.getDrawable(context, resId);
    }

    private static Drawable getResourcesDrawable(Context context, @DrawableRes int resId,
                                                 @Nullable Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), resId, theme);
    }
}
