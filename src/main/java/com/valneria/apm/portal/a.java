package com.valneria.apm.portal;

/**
 * The APM engine's portal, the app-facing side.
 */
public interface a {
}
