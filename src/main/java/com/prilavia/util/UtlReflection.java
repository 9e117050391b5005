package com.prilavia.util;

import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public final class UtlReflection {

    private UtlReflection() {}

    /**
     * Sets a property of a bean through its one argument setter, converting the text to the
     * setter's parameter type.
     *
     * @param bean the bean
     * @param name property name (e.g. <code>displayName</code> for <code>setDisplayName</code>)
     * @param value the value as text
     * @throws Exception if the bean has no such setter or the value can't be converted
     */
    public static void setNonNestedProperty(final Object bean, final String name, final String value) throws Exception {
        final String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
                method.invoke(bean, UtlDataTypes.convert(method.getParameterTypes()[0], value));
                return;
            }
        }
        throw new NoSuchMethodException("no property '" + name + "' in " + bean.getClass().getName());
    }
}
