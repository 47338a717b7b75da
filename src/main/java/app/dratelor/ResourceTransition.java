package app.dratelor;

import com.bumptech.glide.request.transition.Transition;

/**
 * The transition handed to ResourceTarget.onResourceReady.
 */
public interface ResourceTransition<R> extends Transition<R> {
}
