package com.alvovan.lib.notifications.core;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NotificationManager {

    private static NotificationManager instance;
    /**
     * Observers are held through weak references, so an observer nobody else holds can be
     * collected and silently stops receiving notifications.
     */
    private List<WeakReference<NotificationObserver>> observers;
    private Handler handler;

    /**
     * done is set only for blocking broadcasts; run opens it after work so the waiting thread can
     * resume.
     */
    private abstract static class Worker implements Runnable {
        private ConditionVariable done = null;

        abstract void work();

        @Override
        public void run() {
            work();
            if (null != done) {
                done.open();
            }
        }
    }

    /**
     * Created on first call; the public constructor still allows separate instances with their own
     * observers.
     */
    public static synchronized NotificationManager getInstance() {
        if (instance == null) {
            instance = new NotificationManager();
        }
        return instance;
    }

    public NotificationManager() {
        observers = new ArrayList<WeakReference<NotificationObserver>>();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Adds a notification observer.
     * Note: double subscriptions are allowed
     *
     * @param aObserver
     */
    public synchronized void register(NotificationObserver aObserver) {
        if (null == aObserver) {
            throw new InvalidParameterException("observer must not be null");
        }

        // Duplicate registrations stay in the list, but each broadcast reaches an observer once,
        // because delivery goes through a set.
        WeakReference<NotificationObserver> anObserverRef = new WeakReference<NotificationObserver>(aObserver);
        observers.add(anObserverRef);
    }

    private void remove(Object anObserverOwner, boolean aCompareOwner,
                        Class<? extends BaseNotification> aFilter) {
        synchronized (this) {
            int i = 0;

            // Drops dead references and observers that match both tests: owner identical (when
            // compared) and filter equal to or a subclass of aFilter (when given). The index
            // advances only on keep, because removal shifts the next entry into i.
            while (i < observers.size()) {
                WeakReference<NotificationObserver> aWeakObserverRef = observers.get(i);
                NotificationObserver anObserver = aWeakObserverRef.get();

                // keep live observers that don't match; dead references are cleaned up too
                if (null != anObserver
                        && ((aCompareOwner && anObserverOwner != anObserver.getOwner())
                        ||
                        (aFilter != null && !aFilter.isAssignableFrom(anObserver.notificationFilter)))) {
                    i++;
                } else {
                    observers.remove(i);
                }
            }
        }
    }

    /**
     * Remove notification observers given their owner and, optionally,
     * the notification filter that they are subscribed to
     *
     * @param anObserverOwner
     * @param aFilter         if null, remove all observers by owner, of any notification filter
     */
    public void removeObserversForOwner(Object anObserverOwner,
                                        Class<? extends BaseNotification> aFilter) {
        // A collected owner reads as null, so passing null removes the observers whose owners are
        // gone.
        remove(anObserverOwner, true, aFilter);
    }

    /**
     * Remove all notification observers of the given owner, of any notification filter
     *
     * @param anObserverOwner
     */
    public void removeAllObserversForOwner(Object anObserverOwner) {
        removeObserversForOwner(anObserverOwner, null /* all filters */);
    }

    /**
     * Remove all notification observers subscribed given the notification filter
     *
     * @param aFilter
     */
    public void removeObservers(Class<? extends BaseNotification> aFilter) {
        // Passing BaseNotification.class removes every observer, since every filter class is
        // assignable to it.
        remove(null, false, aFilter);
    }

    private void notifyObservers(BaseNotification aNotification) {
        // The snapshot is taken under the lock and callbacks run outside it, so observers may
        // register or remove during onNotify. Observers removed then still get this notification,
        // and set order decides who is called first.
        Set<NotificationObserver> aTemporaryObserverSet = new HashSet<NotificationObserver>();

        synchronized (this) {
            int i = 0;
            while (i < observers.size()) {
                WeakReference<NotificationObserver> aWeakObserverRef = observers.get(i);
                NotificationObserver anObserver = aWeakObserverRef.get();
                if (null == anObserver) {
                    // cleanup dead references
                    observers.remove(i);
                } else {
                    aTemporaryObserverSet.add(anObserver);
                    i++;
                }
            }
        }

        Iterator<NotificationObserver> anObserversIterator = aTemporaryObserverSet.iterator();
        while (anObserversIterator.hasNext()) {
            anObserversIterator.next().filterNotify(aNotification);
        }

    }

    /**
     * A null notification throws NullPointerException at isSynchronous.
     */
    public void broadcast(final BaseNotification aNotification) {
        Worker w = new Worker() {
            @Override
            void work() {
                notifyObservers(aNotification);
            }
        };
        if (!aNotification.isSynchronous()) {
            handler.post(w);
        } else {
	        /* trick to keep going if we're in the UI thread
             * otherwise we will be blocked waiting for the UI Thread to do the work
	         * - which it can't do because it's busy waiting
	         */
            if (Looper.getMainLooper() == Looper.myLooper()) {
                // just call run(); directly from here
                w.run();
            } else {
                // create a synchronization object
                w.done = new ConditionVariable(false);

                // this will block until we notify the calling thread (see below)
                handler.post(w);
                // Waits until the main thread has delivered to every observer.
                w.done.block();
            }
        }
    }
}
