package app.dratelor;

public interface ReflectInvoker {
    boolean isAvailable(Class<?> clazz);
    Object invoke(Object instance);
}
