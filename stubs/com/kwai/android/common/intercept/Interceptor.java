// Stand-in for the Kwai push SDK's Interceptor, not served.
package com.kwai.android.common.intercept;

/**
 * One step of a chain (the click chain): it may change the chain's state and calls proceed() on
 * it to go on; a step that does not proceed ends the chain.
 */
public interface Interceptor<T> {

    void intercept(T chain);

    /**
     * The processes it runs in, as a mask: 1 the app's main process, 2 the other processes.
     */
    int supportProcess();
}
