package com.teltatra.sdk.allin.common_comp;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

/**
 * Base of the commonComp module's components, loaded by class name. The game reaches a
 * component's public func(Map) methods by name.
 */
public abstract class CommonCompTemplate extends WrapperLifecycleTemplate {

    /**
     * @param compId the component's sdk_id in the module table
     */
    public abstract void attachBaseContext(Context base, String compId);

    public void appOnCreate(Context context) {
        Flog.v("CommonCompTemplate", "appOnCreate comp name:[" + getName() + "], version:[" + getVersion() + "]");
    }

    public void init() {
        Flog.v("CommonCompTemplate", "init comp name:[" + getName() + "], version:[" + getVersion() + "]");
    }

    public abstract String getName();

    public abstract String getVersion();
}
