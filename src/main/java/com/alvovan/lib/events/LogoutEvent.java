package com.alvovan.lib.events;

import com.alvovan.lib.notifications.core.BaseNotification;

/**
 * Notification for logout event to produce
 * when the user is logged out from the system.
 */
public class LogoutEvent extends BaseNotification {
}
