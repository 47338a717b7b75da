/*
 * Gathers the inputs that set one load apart, such as the same model at another size or with
 * another transformation map, into a single object whose fields the constructor sets once.
 */
package app.dratelor;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;

import java.util.Map;

/**
 * The key of one load: the model with its signature, size, transformations, classes and options.
 */
class Reflector {
    private final Object model;
    private final Key signature;
    private final int width;
    private final int height;
    private final Map<Class<?>, Converter<?>> transformations;
    private final Class<?> resourceClass;
    private final Class<?> transcodeClass;
    private final Options options;

    /**
     * The map and the options are stored as passed, not copied, so later changes by the caller
     * show through.
     */
    Reflector(Object model, Key signature, int width, int height,
              Map<Class<?>, Converter<?>> transformations, Class<?> resourceClass,
              Class<?> transcodeClass, Options options) {
        this.model = model;
        this.signature = signature;
        this.width = width;
        this.height = height;
        this.transformations = transformations;
        this.resourceClass = resourceClass;
        this.transcodeClass = transcodeClass;
        this.options = options;
    }
}
