package com.valneria.apm.a;

/**
 * A switch with a name and a state; the template starts its switches unnamed and on.
 */
public class a implements b {

    protected final String name;
    protected volatile boolean enabled;

    public a(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return name + "=" + enabled;
    }
}
