/*
 * Gives a fixed, name-based order to reflected methods, constructors and fields. The array that
 * reflection returns carries no guaranteed order, so this order does not depend on it. Each public
 * helper sorts a clone, so the caller's array is left unchanged. Fields that share a name are told
 * apart by how close their declaring class sits to the given class. That closeness is worked out
 * from a rank map that is filled lazily and reused for the rest of one sort.
 */
package org.daldaren.scl.compiler.constants.generic;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class JavaMemberOrder {
    private JavaMemberOrder() {
    }

    /**
     * Ordered by name, then static flag, then parameter list, then return type name, then
     * declaring class name. Boolean.compare puts false first, so an instance method sorts before a
     * static method of the same name.
     */
    public static final Comparator<Method> METHODS = (a, b) -> {
        int c;
        c = a.getName().compareTo(b.getName());
        if (c != 0)
            return c;
        c = Boolean.compare(Modifier.isStatic(a.getModifiers()), Modifier.isStatic(b.getModifiers()));
        if (c != 0)
            return c;
        c = compare(a.getParameterTypes(), b.getParameterTypes());
        if (c != 0)
            return c;
        c = a.getReturnType().getName().compareTo(b.getReturnType().getName());
        if (c != 0)
            return c;
        return a.getDeclaringClass().getName().compareTo(b.getDeclaringClass().getName());
    };

    public static final Comparator<Constructor<?>> CONSTRUCTORS = (a, b) -> {
        return compare(a.getParameterTypes(), b.getParameterTypes());
    };

    /**
     * A shorter list sorts first, so (int) comes before (String, int). Lists of equal length are
     * compared element by element on class name, so (int) comes before (java.lang.String) because
     * "i" < "j".
     */
    private static int compare(Class<?>[] a, Class<?>[] b) {
        if (a.length != b.length)
            return a.length < b.length ? -1 : 1;
        for (int i=0; i<a.length; ++i) {
            int c = a[i].getName().compareTo(b[i].getName());
            if (c != 0)
                return c;
        }
        return 0;
    }

    public static Method[] methods(Method[] methods) {
        Method[] sorted = methods.clone();
        Arrays.sort(sorted, METHODS);
        return sorted;
    }
    
    public static Constructor<?>[] constructors(Constructor<?>[] constructors) {
        Constructor<?>[] sorted = constructors.clone();
        Arrays.sort(sorted, CONSTRUCTORS);
        return sorted;
    }

    public static Field[] fields(Class<?> clazz, Field[] fields) {
        Field[] sorted = fields.clone();
        // Filled only when two fields share a name but come from different classes. It is kept for
        // the rest of this sort call.
        Map<Class<?>, Integer> rank = new HashMap<>();
        Arrays.sort(sorted, (a, b) -> {
            int c;
            c = a.getName().compareTo(b.getName());
            if (c != 0)
                return c;
            if (a.getDeclaringClass() != b.getDeclaringClass()) {
                // lookupOrder always ranks clazz itself first, so the map is non-empty after the
                // first fill and is never rebuilt during the sort.
                if (rank.isEmpty())
                    lookupOrder(clazz, rank);
                // A class missing from the hierarchy of clazz gets Integer.MAX_VALUE and sorts
                // after every class in the hierarchy.
                c = Integer.compare(rankOf(rank, a.getDeclaringClass()), rankOf(rank, b.getDeclaringClass()));
                if (c != 0)
                    return c;
                c = a.getDeclaringClass().getName().compareTo(b.getDeclaringClass().getName());
                if (c != 0)
                    return c;
            }
            return a.getType().getName().compareTo(b.getType().getName());
        });
        return sorted;
    }

    /**
     * Depth-first ranking: the class, then each interface with its superinterfaces, then the
     * superclass chain. For C extends B implements I, this gives C=0, I=1, B=2, then the
     * interfaces of B and Object.
     */
    private static void lookupOrder(Class<?> c, Map<Class<?>, Integer> rank) {
        // A class reached twice keeps its first, nearer rank, and revisiting is cut off here.
        if (rank.containsKey(c))
            return;
        rank.put(c, rank.size());
        for (Class<?> i : c.getInterfaces()) {
            lookupOrder(i, rank);
        }
        Class<?> s = c.getSuperclass();
        if (s != null)
            lookupOrder(s, rank);
    }

    private static int rankOf(Map<Class<?>, Integer> rank, Class<?> c) {
        Integer r = rank.get(c);
        return r == null ? Integer.MAX_VALUE : r;
    }
    
}
