package com.velbeno.experiment;

/**
 * Installs the default ABApiService unless the app has set its own.
 */
public final class AutoRegister {

    private AutoRegister() {
    }

    public static void registerApiServiceImpl() {
        ABManager manager = ABManager.getInstance();
        if (manager.getApiService() == null) {
            manager.setApiService(new DefaultABApiService());
        }
    }
}
