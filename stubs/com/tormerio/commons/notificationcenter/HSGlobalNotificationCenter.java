// Stand-in for the maker's framework (not served by any registry): observers by event name.
// sendNotification is what the framework itself does, for instance with
// "hs.app.session.SESSION_START" at each new app session.
package com.tormerio.commons.notificationcenter;

import com.tormerio.commons.utils.HSBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HSGlobalNotificationCenter {
    private static final Map<String, List<INotificationObserver>> observers = new HashMap<>();

    public static synchronized void addObserver(String eventName, INotificationObserver observer) {
        List<INotificationObserver> list = observers.computeIfAbsent(eventName, name -> new ArrayList<>());
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public static void sendNotification(String eventName, HSBundle notification) {
        List<INotificationObserver> list;
        synchronized (HSGlobalNotificationCenter.class) {
            list = new ArrayList<>(observers.getOrDefault(eventName, new ArrayList<>()));
        }
        for (INotificationObserver observer : list) {
            observer.onReceive(eventName, notification);
        }
    }
}
