/*
 * Checks that JavaMemberOrder puts reflected methods, constructors and fields into one fixed
 * order, whatever order reflection hands them over in. Sample overloads run and its constructors
 * so that ties on name and parameter count come up. Sample and Base both declare a public field
 * name, which tests how fields of one name are ordered along the hierarchy.
 */
package org.daldaren.scl.compiler.constants.generic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class JavaMemberOrderTest {

    interface Named {
        String NAME = "interface";
    }

    static class Base {
        public int name;
    }

    static class Sample extends Base implements Named {
        public long name;
        public int count;

        Sample() {
        }

        Sample(int a, int b) {
        }

        Sample(long a) {
        }

        Sample(int a) {
        }

        void run(long a) {
        }

        static void run(int a) {
        }

        void run() {
        }

        void apply() {
        }
    }

    /**
     * Writes a method as its name, its parameter type names in brackets and " static" for a static
     * method, so run(int) gives "run[int] static". The expected order can then be written as plain
     * strings.
     */
    private static String describe(Method m) {
        return m.getName() + Arrays.toString(m.getParameterTypes()) + (java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? " static" : "");
    }

    @Test
    void membersComeInAFixedOrder() throws Exception {
        Method[] declared = Sample.class.getDeclaredMethods();
        Method[] sorted = JavaMemberOrder.methods(declared);
        // Names come first, so apply goes before run. Among the run overloads the static one is
        // last, although int sorts before long among the constructors below.
        assertArrayEquals(new String[] { "apply[]", "run[]", "run[long]", "run[int] static" },
                Arrays.stream(sorted).map(JavaMemberOrderTest::describe).toArray());

        Constructor<?>[] constructors = JavaMemberOrder.constructors(Sample.class.getDeclaredConstructors());
        // Constructors go by parameter count, then by parameter types, so [int] comes before
        // [long] and both come before [int, int].
        assertArrayEquals(new String[] { "[]", "[int]", "[long]", "[int, int]" },
                Arrays.stream(constructors).map(c -> Arrays.toString(c.getParameterTypes())).toArray());

        // fields of one name: the one looked up first from Sample comes first
        Field[] fields = { Base.class.getField("name"), Named.class.getField("NAME"),
                Sample.class.getField("name"), Sample.class.getField("count") };
        // Names compare case-sensitively, so "NAME" comes before "count" and "count" before
        // "name". The two fields called name then follow lookup from Sample, which puts Sample's
        // before Base's.
        Field[] ordered = JavaMemberOrder.fields(Sample.class, fields);
        assertEquals("NAME", ordered[0].getName());
        assertEquals(Sample.class, ordered[2].getDeclaringClass());
        assertEquals(Base.class, ordered[3].getDeclaringClass());
        assertEquals("count", ordered[1].getName());
        // a class outside the hierarchy goes after it
        Field[] outside = JavaMemberOrder.fields(Base.class, new Field[] { Sample.class.getField("name"),
                Base.class.getField("name") });
        assertEquals(Base.class, outside[0].getDeclaringClass());
    }
}
