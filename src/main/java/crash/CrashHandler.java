package crash;

import android.os.Build;

import cb.ExceptionHandler;

import ia.Context;
import ia.ContextElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class CrashHandler extends ContextElement implements ExceptionHandler {
    private volatile Object _preHandler = this;

    public CrashHandler() {
        super(KEY);
    }

    @Override
    public void handleUncaught(Context context, Throwable ex) throws IllegalAccessException, InvocationTargetException {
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
