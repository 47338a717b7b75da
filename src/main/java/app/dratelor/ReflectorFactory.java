/*
 * Creates a Reflector by passing every argument to its constructor unchanged and in the same
 * order. It holds no state.
 */
package app.dratelor;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;

import java.util.Map;

class ReflectorFactory {
    Reflector create(Object obj,
                     Key key,
                     int width,
                     int height,
                     Map<Class<?>, Converter<?>> transformations,
                     Class<?> resourceClass,
                     Class<?> transcodeClass,
                     Options options) {
        return new Reflector(obj, key, width, height,
                transformations, resourceClass, transcodeClass, options);
    }
}
