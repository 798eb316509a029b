/*
 * Keeps the last known reachability and notifies listeners only when it changes; setting the same
 * value again does nothing.
 */
package io.pelvilin.equation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Whether the server can be reached; true until a request fails.
 */
public class NetworkMonitor {

    public volatile boolean networkStatus = true;

    /**
     * A copy-on-write list lets listeners be added or removed while others are being notified.
     */
    private final List<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();

    public void addNetworkListener(Consumer<Boolean> listener) {
        listeners.add(listener);
    }

    public void removeNetworkListener(Consumer<Boolean> listener) {
        listeners.remove(listener);
    }

    public void setNetworkStatus(boolean status) {
        if (status != networkStatus) {
            networkStatus = status;
            listeners.forEach(listener -> listener.accept(status));
        }
    }
}
