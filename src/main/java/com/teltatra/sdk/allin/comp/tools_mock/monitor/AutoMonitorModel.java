package com.teltatra.sdk.allin.comp.tools_mock.monitor;

import com.teltatra.sdk.allin.comp.tools_mock.ToolsMockModel;
import com.teltatra.sdk.allin.comp.tools_mock.ToolsMockTemplate;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.core.eventbus.impl.KwaiEventHandler;

/**
 * Test tool: once started, records every event the SDK's modules post on the event bus (login,
 * logout, role update, purchase, …) with its data, in the ApiLogger file and in the mock float's
 * log.
 */
public class AutoMonitorModel {
    private final ApiLogger apiLogger;
    private volatile boolean started;
    private boolean registered;

    public AutoMonitorModel(ApiLogger apiLogger) {
        this.apiLogger = apiLogger;
    }

    public synchronized void start() {
        started = true;
        // The bus has no unregister, so the listener is added once and checks the flag.
        if (registered) {
            return;
        }
        registered = true;
        KwaiEventBus.register(new KwaiEventHandler.FunEventListener() {
            @Override
            public void onFunEventReceive(KwaiEventHandler.FunEvent event) {
                if (!started) {
                    return;
                }
                String line = "event " + event.tag() + " " + event.data();
                apiLogger.log(line);
                ToolsMockModel model = ToolsMockTemplate.getInstance().getToolsMockModel();
                if (model != null) {
                    model.showLog(line);
                }
            }
        });
    }
}
