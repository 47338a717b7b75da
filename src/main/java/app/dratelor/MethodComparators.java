/*
 * Two Comparators that give Method objects a stable total order. One sorts by name, then by full
 * signature text. The other sorts first by the name's hashCode and falls back to the name order
 * when hashes tie.
 */
package app.dratelor;

import java.lang.reflect.Method;
import java.util.Comparator;

public class MethodComparators {

    public static final Comparator<Method> METHOD_NAME_HASH_ORDER = new Comparator() {
        public int compare(Object o, Object o1) {
            return compareMethods((Method) o, (Method) o1);
        }

        public int compareMethods(Method method, Method method1) {
            int hashCode = method.getName().hashCode();
            int hashCode2 = method1.getName().hashCode();
            // Compares with < instead of subtracting, so large hash values of opposite sign cannot
            // overflow and flip the result.
            if (hashCode != hashCode2) {
                return hashCode < hashCode2 ? -1 : 1;
            }
            // Reached for overloads that share a name, or for different names that happen to have
            // equal hashes. Reading METHOD_NAME_ORDER here works because compare runs only after
            // class initialization has assigned both fields.
            return MethodComparators.METHOD_NAME_ORDER.compare(method, method1);
        }
    };

    public static final Comparator<Method> METHOD_NAME_ORDER = new Comparator() {
        public int compare(Object o, Object o1) {
            return compareMethods((Method) o, (Method) o1);
        }

        public int compareMethods(Method method, Method method1) {
            int compareTo = method.getName().compareTo(method1.getName());
            // Overloads share a name, so ties are broken by toString, which includes the parameter
            // types and so tells them apart.
            return compareTo != 0 ? compareTo : method.toString().compareTo(method1.toString());
        }
    };
}
