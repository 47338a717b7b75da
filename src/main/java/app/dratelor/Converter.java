package app.dratelor;

/**
 * A transformation of a resource of type T, as ReflectorFactory maps them by class.
 */
public interface Converter<T> {
}
