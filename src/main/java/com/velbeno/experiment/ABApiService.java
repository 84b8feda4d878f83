package com.velbeno.experiment;

import java.io.IOException;

/**
 * Fetches A/B configs from the config server. The app can set its own with
 * ABManager.setApiService; otherwise AutoRegister installs the default one.
 */
public interface ABApiService {

    /**
     * @param userId the signed-in user, null or "" when signed out
     * @param requestType 1 app create, 3 back from background, 5 login, 6 logout
     * @return the body of the server's answer:
     *     {"result":1,"error_msg":"","data":{"configs":{key:{"worldType":..,"policyType":..,"value":..}}}}
     * @throws IOException when the server cannot be reached or does not answer 2xx
     */
    String requestConfig(String userId, int requestType) throws IOException;
}
