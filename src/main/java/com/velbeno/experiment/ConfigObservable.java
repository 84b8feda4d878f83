/*
 * Keeps a list of ABValueChangedObserver for each key and calls every observer of a key from
 * notifyDataChanged. The map is concurrent and each list is copy-on-write, so observers may be
 * added or removed from other threads, even during a notification. A null key is ignored by every
 * method.
 */
package com.velbeno.experiment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The observers of each key. An observer is added once per key however often it is added.
 */
public class ConfigObservable {

    private final Map<String, CopyOnWriteArrayList<ABValueChangedObserver>> mObservers = new ConcurrentHashMap<>();

    public void addObserver(String key, ABValueChangedObserver observer) {
        if (key == null || observer == null) {
            return;
        }
        // computeIfAbsent creates the list atomically. addIfAbsent compares with equals, which
        // keeps duplicates out.
        mObservers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).addIfAbsent(observer);
    }

    public boolean containObserver(String key, ABValueChangedObserver observer) {
        List<ABValueChangedObserver> observers = key == null ? null : mObservers.get(key);
        return observers != null && observers.contains(observer);
    }

    /**
     * Removes every observer of the key.
     */
    public void removeObserver(String key) {
        if (key != null) {
            mObservers.remove(key);
        }
    }

    public void removeObserver(String key, ABValueChangedObserver observer) {
        List<ABValueChangedObserver> observers = key == null ? null : mObservers.get(key);
        if (observers != null) {
            // Removing the last observer leaves an empty list under the key.
            observers.remove(observer);
        }
    }

    public void notifyDataChanged(String key, ABConfig config) {
        List<ABValueChangedObserver> observers = key == null ? null : mObservers.get(key);
        if (observers == null) {
            return;
        }
        // The loop walks a snapshot, so an observer added meanwhile is first called on the next
        // change. An exception from one observer skips the rest and reaches the caller.
        for (ABValueChangedObserver observer : observers) {
            observer.onChanged(key, config);
        }
    }
}
