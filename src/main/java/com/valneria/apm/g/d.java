package com.valneria.apm.g;

/**
 * The APM engine's monitor.
 */
public interface d {
}
