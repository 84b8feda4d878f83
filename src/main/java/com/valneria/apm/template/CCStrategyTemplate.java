package com.valneria.apm.template;

/**
 * The base of the APM cloud-control strategies: the settings the server hands the engine.
 */
public class CCStrategyTemplate {
}
