/*
 * Finds Throwable's public addSuppressed(Throwable) method by reflection once, during class
 * initialisation, and exposes it as a static field.
 */
package app.compat;

import java.lang.reflect.Method;

public abstract class SuppressedExceptions {

    static {
        Method tmp = null;
        Method[] methods = Throwable.class.getMethods();
        for (Method m : methods) {
            if (m.getName().equals("addSuppressed")) {
                Class<?>[] params = m.getParameterTypes();
                // Skips any same-named method whose only parameter isn't Throwable, so only the
                // one-argument Throwable form is stored.
                if (params.length != 1 || !params[0].equals(Throwable.class)) {
                    continue;
                }
                tmp = m;
                break;
            }
        }
        // Stays null when no match is found, so callers must check it before invoking.
        addSuppressedMethod = tmp;
        // The getSuppressed lookup result is not kept.
        for (Method m : methods) {
            if (m.getName().equals("getSuppressed")) {
                break;
            }
        }
    }

    public static final Method addSuppressedMethod;
}
