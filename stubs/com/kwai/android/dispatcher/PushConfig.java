// Stand-in for the Kwai push SDK's start-up configuration (com.kwai.android.dispatcher.PushConfig),
// not served.
package com.kwai.android.dispatcher;

import com.kwai.android.common.bean.NotificationSmallIcon;
import com.kwai.lib.interfacies.IPushApiBuilder;

/**
 * What the app gives KwaiPush.initialize: the notifications' small icon and the push API's
 * client and host.
 */
public class PushConfig {

    private NotificationSmallIcon notificationSmallIcon;
    private IPushApiBuilder apiBuilder;

    public void setNotificationSmallIcon(NotificationSmallIcon notificationSmallIcon) {
        this.notificationSmallIcon = notificationSmallIcon;
    }

    public NotificationSmallIcon getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    public void setApiBuilder(IPushApiBuilder apiBuilder) {
        this.apiBuilder = apiBuilder;
    }

    public IPushApiBuilder getApiBuilder() {
        return apiBuilder;
    }
}
