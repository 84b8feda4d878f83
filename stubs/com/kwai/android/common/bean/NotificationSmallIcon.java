// Stand-in for the Kwai push SDK's NotificationSmallIcon, not served.
package com.kwai.android.common.bean;

/**
 * Gives the SDK the small icon of the notifications it posts.
 */
public interface NotificationSmallIcon {

    int getNotificationSmallIcon();
}
