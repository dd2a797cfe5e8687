// Stand-in for Otto's event bus (Otto is not served by the package registry).
package com.squareup.otto;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches each posted event, on the posting thread, to the {@link Subscribe} methods of the
 * registered objects whose parameter type accepts the event. Any thread may post.
 */
public class Bus {

    private final List<Object> mSubscribers = new CopyOnWriteArrayList<Object>();

    /**
     * A second register is ignored, unlike Otto, which throws IllegalArgumentException.
     */
    public void register(Object object) {
        if (!mSubscribers.contains(object)) {
            mSubscribers.add(object);
        }
    }

    /**
     * Unregistering an unknown object is ignored; Otto throws IllegalArgumentException.
     */
    public void unregister(Object object) {
        mSubscribers.remove(object);
    }

    public void post(Object event) {
        for (Object subscriber : mSubscribers) {
            for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes().length == 1
                            && method.getParameterTypes()[0].isInstance(event) && isOwnHandler(subscriber, method)) {
                        invoke(subscriber, method, event);
                    }
                }
            }
        }
    }

    /** An overridden handler is called once, through the subclass's method. */
    private static boolean isOwnHandler(Object subscriber, Method method) {
        try {
            return subscriber.getClass().getMethod(method.getName(), method.getParameterTypes())
                    .getDeclaringClass() == method.getDeclaringClass();
        } catch (NoSuchMethodException e) {
            return true;
        }
    }

    private static void invoke(Object subscriber, Method method, Object event) {
        try {
            method.setAccessible(true);
            method.invoke(subscriber, event);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Could not dispatch event: " + event.getClass() + " to handler " + method, e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
