package com.valneria.apm.a;

/**
 * A named switch of the APM engine.
 */
public interface b {
}
