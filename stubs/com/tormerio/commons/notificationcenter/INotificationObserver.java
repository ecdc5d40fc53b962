// Stand-in for the maker's framework (not served by any registry): an observer of notifications.
package com.tormerio.commons.notificationcenter;

import com.tormerio.commons.utils.HSBundle;

public interface INotificationObserver {
    void onReceive(String eventName, HSBundle notification);
}
