/*
 * Abstract base for hotfix plugins. HotfixWrapperInternal creates each plugin by class name, calls
 * attachBaseContext with that plugin's own JSON config item, then appOnCreate, then init. The
 * default appOnCreate and init only log the plugin's name and version at verbose level. Subclasses
 * must supply the attach, name and version.
 */
package com.teltatra.sdk.allin.hotfix;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

public abstract class HotfixTemplate extends WrapperLifecycleTemplate {

    public void appOnCreate(Context context) {
        Flog.v("HotfixTemplate", "appOnCreate hotfix name:[" + getName() + "], version:[" + getVersion() + "]");

    }

    public void init() {
        Flog.v("HotfixTemplate", "init hotfix name:[" + getName() + "], version:[" + getVersion() + "]");
    }

    public abstract void attachBaseContext(Context context, String moduleConfig);

    public abstract String getName();

    public abstract String getVersion();
}
