/*
 * Observers of this kind receive notifications from NotificationManager. filterNotify hands a
 * notification to onNotify only when it is an instance of notificationFilter, so an observer sees
 * only that class and its subclasses. The owner is held weakly, so getOwner returns null once the
 * owner is collected.
 */
package com.alvovan.lib.notifications.core;

import java.lang.ref.WeakReference;

public abstract class NotificationObserver<T extends BaseNotification> {
    public abstract void onNotify(T aNotification);

    public final Class<? extends T> notificationFilter;

    private final WeakReference<Object> ownerReference;

    public Object getOwner() {
        return ownerReference.get();
    }

    public NotificationObserver(Object anOwner, Class<? extends T> aNotificationFilter) {
        this.notificationFilter = aNotificationFilter;
        this.ownerReference = new WeakReference<Object>(anOwner);
    }

    public void filterNotify(BaseNotification aNotification) {
        if (notificationFilter.isInstance(aNotification)) {
            // The unchecked cast holds because the isInstance test above guards it.
            onNotify((T) aNotification);
        }
    }

    @Override
    public String toString() {
        Class<? extends T> aFilterClass = this.notificationFilter;
        String aFilterClassStringRep = (aFilterClass == null ? "null"
                : aFilterClass.getSimpleName());

        String anObserverOwnerClassRep = ownerReference.get() == null ? "null"
                : ownerReference.get().getClass().getSimpleName();

        return "[" + "filterClass: " + aFilterClassStringRep + "; "
                + "ownerClass : " + anObserverOwnerClassRep;
    }

}
