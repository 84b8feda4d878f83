/*
 * Static front to one shared handler: register adds listeners to it, and each builder gathers a
 * tag and data that post wraps into a FunEvent for dispatch.
 */
package com.teltatra.sdk.allin.core.eventbus;

import com.teltatra.sdk.allin.core.eventbus.impl.KwaiEventHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's in-process event bus: modules post tagged events and every registered listener gets
 * each of them.
 */
public class KwaiEventBus {

    /**
     * One handler for the process, shared by every builder and every registration.
     */
    private static final KwaiEventHandler sHandler = new KwaiEventHandler();

    public static EventBuilder buildEvent() {
        return new EventBuilder();
    }

    public static void register(KwaiEventHandler.FunEventListener listener) {
        sHandler.register(listener);
    }

    public static class EventBuilder {
        private String mTag;
        /**
         * post hands over this map itself, not a copy, so a put after post changes what listeners
         * hold; a repeated key keeps its last value.
         */
        private final HashMap<String, Object> mData = new HashMap<>();

        public EventBuilder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public EventBuilder put(String key, Object value) {
            mData.put(key, value);
            return this;
        }

        public EventBuilder putAll(Map<String, ?> data) {
            if (data != null) {
                mData.putAll(data);
            }
            return this;
        }

        public void post() {
            sHandler.dispatch(new KwaiEventHandler.FunEvent(mTag, mData));
        }
    }
}
