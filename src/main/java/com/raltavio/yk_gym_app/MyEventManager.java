package com.raltavio.yk_gym_app;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Message channels between the native screens and the uni-app side, by channel name.
 */
public class MyEventManager {
    private static final MyEventManager myEventManager = new MyEventManager();
    private final Map<String, List<MyListener>> listeners = new ConcurrentHashMap<>();

    public static MyEventManager getMyEventManager() {
        return myEventManager;
    }

    public void addListener(MyListener listener, String channel) {
        listeners.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeListener(MyListener listener, String channel) {
        listeners.get(channel).remove(listener);
    }

    /**
     * Hands msg, as posted, to each listener added for this channel.
     */
    public static void postMsg(Object msg, String channel) {
        List<MyListener> list = myEventManager.listeners.get(channel);
        if (list != null) {
            for (MyListener listener : list) {
                listener.onChange(msg);
            }
        }
    }
}
