/*
 * Reads and writes fields, and calls methods, that a class keeps hidden, looking them up by name
 * from the target's runtime class up through its superclasses. Every lookup goes through find,
 * which makes the member accessible before it is used. get, set and call turn reflection's checked
 * exceptions into IllegalStateException. Nothing is cached, so every call repeats the lookup.
 */
package app.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reaches the private and package-private members of Material's bars by their real names. */
public final class Internals {
    private Internals() {
    }

    public static Object get(Object target, String field) {
        try {
            // A null types array tells find to look for a field, not a method.
            return ((Field) find(target, field, null)).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object target, String field, Object value) {
        try {
            ((Field) find(target, field, null)).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object call(Object target, String method, Class<?>[] types, Object... args) {
        try {
            return ((Method) find(target, method, types)).invoke(target, args);
        } catch (InvocationTargetException e) {
            // An unchecked exception thrown inside the invoked method is rethrown as it is, so
            // callers see the library's own error. Checked exceptions and errors are wrapped
            // instead.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The field (types null) or method declared by the target's class or a superclass. */
    private static AccessibleObject find(Object target, String name, Class<?>[] types) {
        // The first class in the chain that declares the name wins, so a subclass member hides one
        // of the same name higher up. Methods must match the parameter types exactly.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                // getDeclared* sees only members declared on that one class, which is why the loop
                // climbs the superclasses.
                AccessibleObject member = types == null ? type.getDeclaredField(name) : type.getDeclaredMethod(name, types);
                member.setAccessible(true);
                return member;
            } catch (NoSuchFieldException | NoSuchMethodException ignored) {
            }
        }
        // Reached when the walk passes Object, whose superclass is null, without a match.
        throw new IllegalStateException("No member " + name + " in " + target.getClass());
    }
}
