/*
 * Process-wide singleton that maps classes to a shared instance and event names to listener lists.
 * register and get share one instance per class, and notify calls the listeners added by subscribe
 * for that name.
 */
package app.courses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * use this class to get instances of registered objects;
 * listeners receive named events
 */
public class EventBus {

    private static EventBus instance = new EventBus();

    public HashMap<Class, Object> objects = new HashMap<>();
    public HashMap<String, List<EventListener>> listeners = new HashMap<>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> clazz) {
        return (T) objects.get(clazz);
    }

    public <T> T remove(Class<T> clazz) {
        T t = get(clazz);
        if (t != null) {
            objects.remove(clazz);
        }
        return t;
    }

    /**
     * Calls listeners on the calling thread in subscription order; unknown names do nothing.
     */
    public void notify(String notification, Object... extra) {
        List<EventListener> list = listeners.get(notification);
        if (list != null) {
            for (EventListener l : list) {
                l.onEvent(notification, extra);
            }
        }
    }

    /**
     * Classes whose names end in "RealmProxy" are stored under their superclass, so get finds them
     * under that class; a later object of the same class replaces the earlier one.
     */
    public void register(Object object) {
        if (object != null) {
            if (object.getClass().getName().endsWith("RealmProxy")) {
                objects.put(object.getClass().getSuperclass(), object);
            } else {
                objects.put(object.getClass(), object);
            }
        }
    }

    /**
     * The same listener added twice is called twice per event.
     */
    public void subscribe(String notification, EventListener listener) {
        List<EventListener> list = listeners.get(notification);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(notification, list);
        }
        list.add(listener);
    }

    public interface EventListener {
        void onEvent(String event, Object... extra);
    }
}
