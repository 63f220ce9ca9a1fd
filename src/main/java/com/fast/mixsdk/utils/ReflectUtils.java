package com.fast.mixsdk.utils;

import java.lang.reflect.Method;

/**
 * Chained reflection: reflect(className).method(name, args...).method(...).get(). A method is
 * called on the object held (statically on the class while there is none) and picked by its name
 * and the types of the arguments; its result is held for the next call.
 */
public class ReflectUtils {
    private final Class<?> type;
    private final Object object;

    private ReflectUtils(Class<?> type, Object object) {
        this.type = type;
        this.object = object;
    }

    public static ReflectUtils reflect(String className) {
        try {
            return new ReflectUtils(Class.forName(className), null);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public ReflectUtils method(String name, Object... args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                try {
                    Object result = method.invoke(object, args);
                    return new ReflectUtils(result == null ? method.getReturnType() : result.getClass(), result);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new RuntimeException("No method " + name + " in " + type.getName());
    }

    public Object get() {
        return object;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null ? !types[i].isInstance(args[i]) : types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }
}
