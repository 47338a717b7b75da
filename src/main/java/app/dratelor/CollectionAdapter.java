/*
 * Builds and fills collections from values of class a, turns any Iterable into an ArrayList of
 * wrapped items, and claims every Collection subtype. deserialize picks a concrete container
 * through createCollection, then passes each indexed element through JsonUtils.convert to the
 * declared element type. invoke goes the other way through ObjectWrapper.wrap.
 */
package app.dratelor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

import org.json.alipay.a;

public final class CollectionAdapter implements ReflectInvoker, TypeAdapterFactory {
    public static Collection<Object> createCollection(Class<?> cls, Type type) {
        Collection objects;
        // AbstractCollection is tested first because it is also assignable from HashSet and would
        // otherwise get a set. The later tests give Collection or Set a HashSet, SortedSet a
        // TreeSet and List an ArrayList.
        if (cls == AbstractCollection.class) {
            objects = new ArrayList();
        } else if (cls.isAssignableFrom(HashSet.class)) {
            objects = new HashSet();
        } else if (cls.isAssignableFrom(LinkedHashSet.class)) {
            objects = new LinkedHashSet();
        } else if (cls.isAssignableFrom(TreeSet.class)) {
            objects = new TreeSet();
        } else if (cls.isAssignableFrom(ArrayList.class)) {
            objects = new ArrayList();
        } else if (cls.isAssignableFrom(EnumSet.class)) {
            objects = EnumSet.noneOf((Class) (type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class));
        } else {
            try {
                // Any other class needs a public no-argument constructor, and any failure becomes
                // an IllegalArgumentException.
                objects = (Collection) cls.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("create instane error, class " + cls.getName());
            }
        }
        return objects;
    }

    @Override
    public final Object invoke(Object obj) {
        List arrayList = new ArrayList();
        for (Object item : (Iterable) obj) {
            arrayList.add(ObjectWrapper.wrap(item));
        }
        return arrayList;
    }

    @Override
    public final Object deserialize(Object obj, Type type) {
        // Only an object whose class is exactly a is accepted; subclasses and other values give
        // null.
        if (!obj.getClass().equals(a.class)) {
            return null;
        }
        Class rawClass = TypeKey.rawClass(type);
        a array = (a) obj;
        Collection collection = createCollection(rawClass, type);
        if (type instanceof ParameterizedType) {
            Type elementType = ((ParameterizedType) type).getActualTypeArguments()[0];
            // Elements are added in index order, so a set container drops repeats and a TreeSet
            // reorders them.
            for (int i = 0; i < array.a(); i++) {
                collection.add(JsonUtils.convert(array.a(i), elementType));
            }
            return collection;
        }
        throw new IllegalArgumentException("Does not support the implement for generics.");
    }

    @Override
    public final boolean isAvailable(Class<?> cls) {
        return Collection.class.isAssignableFrom(cls);
    }
}
