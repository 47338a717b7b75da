/*
 * Reflection-based adapter that works in both directions. invoke turns an object into a TreeMap
 * from field name to serialized value, walking from its class up to Object. fromJson builds a new
 * instance of a class from a b object and sets each field the object has, converted through
 * JsonUtils. Every exception is rethrown unchecked via sneakyThrow, and isAvailable accepts every
 * class.
 */
package app.dratelor;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

import org.json.alipay.b;

public final class ReflectSerializer implements ReflectInvoker, TypeAdapterFactory {

    /**
     * Collects the serialized values of all non-null fields, walking up the class hierarchy.
     */
    @Override
    public final Object invoke(Object obj) {
        try {
            // TreeMap keeps field names sorted. The walk goes from subclass to superclass, so when
            // both declare the same name, a non-null superclass value replaces the subclass one.
            Map treeMap = new TreeMap<>();
            // The loop ends only on reaching Object. A null obj fails here, and the error is
            // rethrown.
            for (Class<?> cls = obj.getClass(); true; cls = cls.getSuperclass()) {
                Field[] declaredFields = cls.getDeclaredFields();
                if (cls.equals(Object.class)) {
                    break;
                } else if (declaredFields != null && declaredFields.length > 0) {
                    for (Field field : declaredFields) {
                        Object invoke = null;
                        // Skips this$0, the hidden reference an inner class keeps to its enclosing
                        // instance, so the outer object is not serialized with it.
                        if (field != null && obj != null && !"this$0".equals(field.getName())) {
                            boolean accessible = field.isAccessible();
                            field.setAccessible(true);
                            Object obj2 = field.get(obj);
                            if (obj2 != null) {
                                field.setAccessible(accessible);
                                invoke = ValueSerializer.serialize(obj2);
                            }
                        }
                        // Fields whose value is null, or whose serialized form is null, are left
                        // out of the map.
                        if (invoke != null) {
                            treeMap.put(field.getName(), invoke);
                        }
                    }
                    continue;
                }
            }
            return treeMap;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final Object fromJson(Object obj, Type type) {
        try {
            // Requires exactly class b, not a subclass. Any other input returns null instead of
            // throwing.
            if (!obj.getClass().equals(b.class)) {
                return null;
            }
            b jSONObject = (b) obj;
            Class cls = (Class) type;
            // Needs an accessible no-argument constructor, otherwise the reflective error is
            // rethrown. Fields missing from the b object keep whatever value that constructor
            // gives them.
            Object newInstance = cls.newInstance();
            for (Class cls2 = cls; !cls2.equals(Object.class); cls2 = cls2.getSuperclass()) {
                Field[] declaredFields = cls2.getDeclaredFields();
                if (declaredFields != null && declaredFields.length > 0) {
                    for (Field field : declaredFields) {
                        String name = field.getName();
                        Type genericType = field.getGenericType();
                        // Only fields for which jSONObject.b(name) is true are assigned, each from
                        // jSONObject.a(name) converted to the field's generic type.
                        if (jSONObject.b(name)) {
                            field.setAccessible(true);
                            field.set(newInstance, JsonUtils.convert(jSONObject.a(name), genericType));
                        }
                    }
                }
            }
            return newInstance;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final boolean isAvailable(Class<?> cls) {
        return true;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
