/*
 * Adapts Glide's untyped SimpleTarget callback to a typed one. The untyped onResourceReady wraps
 * any GifDrawable, casts the resource to T and hands it on, together with the transition, to the
 * abstract typed method.
 */
package app.dratelor;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Receives the loaded resource of ImageLoader.into(ResourceTarget) at its original size. A GIF
 * arrives as a GifImageDrawable.
 */
public abstract class ResourceTarget<T> extends SimpleTarget<Object> {

    public abstract void onResourceReady(T resource, ResourceTransition<? super T> transition);

    @Override
    @SuppressWarnings("unchecked")
    public void onResourceReady(Object resource, Transition<? super Object> transition) {
        // The method reference wraps Glide's transition as a ResourceTransition, and a null
        // transition stays null.
        ResourceTransition<T> resourceTransition = transition == null ? null : transition::transition;
        // The cast is unchecked, so a resource that is not a T surfaces as a ClassCastException
        // only when the subclass's override receives it.
        onResourceReady((T) (resource instanceof GifDrawable ? new GifImageDrawable((GifDrawable) resource) : resource),
                resourceTransition);
    }
}
