/*
 * Forwards uncaught coroutine exceptions only on Android API levels from O up to but not including
 * P, passing them to whatever Thread's static getUncaughtExceptionPreHandler returns. That method
 * is found by reflection once and cached, so null can be cached to mean "not available".
 */
package crash;

import android.os.Build;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class CrashHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    /**
     * Holding this means the lookup has not run yet; afterwards it holds the found Method or null.
     */
    private volatile Object _preHandler = this;

    public CrashHandler() {
        // Registering under this key lets a coroutine context pick this element up as its
        // exception handler.
        super(CoroutineExceptionHandler.Key);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable ex) {
        try {
            handleUncaught(context, ex);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void handleUncaught(CoroutineContext context, Throwable ex) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Method handler = findPreHandler();
            Object preHandler = handler != null ? handler.invoke(null) : null;
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (preHandler instanceof Thread.UncaughtExceptionHandler)
                    ? (Thread.UncaughtExceptionHandler) preHandler
                    : null;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), ex);
            }
        }
    }

    public final Method findPreHandler() {
        // Only a Method or null is ever stored after the first lookup, so this cast holds.
        if (_preHandler != this) return (Method) _preHandler;
        Method getPreHandler = null;
        try {
            Method m = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers())) {
                getPreHandler = m;
            }
        } catch (Throwable ignore) {}
        _preHandler = getPreHandler;
        return getPreHandler;
    }
}
