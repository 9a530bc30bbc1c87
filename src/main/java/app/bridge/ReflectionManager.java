/*
 * Looks up a method declared directly on the given class, of any access but not inherited. It logs
 * and returns null when the name or the exact parameter types don't match.
 */
package app.bridge;

import app.logging.LogUtil;

import java.lang.reflect.Method;

public class ReflectionManager {

    public static ReflectionManager instance;

    public Method findDeclaredMethod(Class<?> c, String name, Class<?>... parameters) {
        try {
            return c.getDeclaredMethod(name, parameters);
        } catch (Exception e) {
            LogUtil.logError("[ReflectionManager] (getDeclaredMethod) Exception: " + e);
        }
        return null;
    }

}
