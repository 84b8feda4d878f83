package com.velbeno.experiment;

/**
 * Lets the app make sure the user's service token is ready before configs are requested.
 */
public interface ABServiceTokenListener {

    /**
     * Runs request (now or later) once the token is ready.
     *
     * @param onlyWithUserID true when the token matters only for a signed-in user
     */
    void requestServiceToken(boolean onlyWithUserID, Runnable request);
}
