package com.teltatra.sdk.allin.core.eventbus.impl;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the event bus's listeners and hands each posted event to all of them, on the posting
 * thread.
 */
public class KwaiEventHandler {

    private final List<FunEventListener> mListeners = new CopyOnWriteArrayList<>();

    public void register(FunEventListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void dispatch(FunEvent event) {
        for (FunEventListener listener : mListeners) {
            listener.onFunEventReceive(event);
        }
    }

    /**
     * One event: a tag and its data.
     */
    public static class FunEvent {
        private final String mTag;
        private final HashMap<String, Object> mData;

        public FunEvent(String tag, HashMap<String, Object> data) {
            mTag = tag;
            mData = data;
        }

        public String tag() {
            return mTag;
        }

        public HashMap<String, Object> data() {
            return mData;
        }

        public Object getVal(String key) {
            return mData.get(key);
        }
    }

    public interface FunEventListener {
        void onFunEventReceive(FunEvent event);
    }
}
