package com.ralritec.app.ui.messenger;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.ralritec.app.callbacks.MessengerManager;

/**
 * Observes the whole process: the messenger keeps its conversations synced while any screen of
 * the app is started, and stops when the app goes to the background.
 */
public class AppLifecycleListener implements LifecycleObserver {

    private final MessengerManager messengerManager;

    public AppLifecycleListener(MessengerManager messengerManager) {
        this.messengerManager = messengerManager;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onMoveToForeground() {
        messengerManager.setForeground(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onMoveToBackground() {
        messengerManager.setForeground(false);
    }
}
