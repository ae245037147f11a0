/*
 * Reflection helpers that look up a declared field by name on an object's class hierarchy and
 * assign it, forcing access for non-public fields.
 */
package im.xingzhe.record.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ReflectUtils {

    public static Field findField(Object target, String name) {
        Class<?> c = target.getClass();
        // Walks from the runtime class up through superclasses, stopping before Object. The first
        // declaring class wins, so a subclass field hides a same-named superclass field; null
        // means no match.
        while (!c.equals(Object.class)) {
            Field field = null;
            try {
                field = c.getDeclaredField(name);
            } catch (NoSuchFieldException ignore) {
                c = c.getSuperclass();
                continue;
            }
            return field;
        }
        return null;
    }

    public static void setField(Object obj, String name, Object value) {
        Field field = findField(obj, name);
        if (field == null) {
            throw new IllegalArgumentException("Could not find field [" + name + "] on target [" + obj + "]");
        }
        makeAccessible(field);
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            DebugLog.warn("reflect", "set field " + name + " failed");
        }
    }

    public static void makeAccessible(Field field) {
        if (!Modifier.isPublic(field.getModifiers())) {
            field.setAccessible(true);
        }
    }
}
