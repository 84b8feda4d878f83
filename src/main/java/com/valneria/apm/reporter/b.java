package com.valneria.apm.reporter;

/**
 * The APM engine's reporter, which sends the collected data.
 */
public interface b {
}
