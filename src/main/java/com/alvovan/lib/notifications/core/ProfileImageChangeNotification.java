/*
 * Carries no data; its class alone signals a profile image change to filtering observers.
 */
package com.alvovan.lib.notifications.core;

public class ProfileImageChangeNotification extends BaseNotification {

}
