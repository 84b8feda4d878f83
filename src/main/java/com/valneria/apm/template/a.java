/*
 * Abstract base that stores an app key, channel, strategy, reporter, portal and monitor from its
 * constructor and declares many overloaded hooks. Six methods are abstract and must be implemented
 * by subclasses. The other hooks are empty or return 0, so behavior comes only from what a
 * subclass overrides. The context field c stays null until a(Context) is called.
 */
package com.valneria.apm.template;

import android.content.Context;

import com.valneria.apm.g.d;
import com.valneria.apm.reporter.b;

import java.util.Map;

public abstract class a {
    
    protected String appKey;
    protected String channel;
    public Context c;

    protected CCStrategyTemplate strategy;
    protected b b;
    protected d f;
    /**
     * Each of these four fields gets its own new instance built with identical arguments, so they
     * start equal but are not shared.
     */
    protected com.valneria.apm.a.b g = new com.valneria.apm.a.a("", true);
    protected com.valneria.apm.a.b h = new com.valneria.apm.a.a("", true);
    protected com.valneria.apm.a.b i = new com.valneria.apm.a.a("", true);
    protected com.valneria.apm.a.b j = new com.valneria.apm.a.a("", true);
    public com.valneria.apm.portal.a portal;

    /**
     * Stores the references as given, with no null checks, and does not set c.
     */
    public a(String appKey, String channel, CCStrategyTemplate strategy, b reporter, com.valneria.apm.portal.a portal, d monitor) {
        this.appKey = appKey;
        this.channel = channel;
        this.strategy = strategy;
        this.b = reporter;
        this.portal = portal;
        this.f = monitor;
    }

    /**
     * Default that ignores its arguments; the three- and four-argument overloads and b(String,
     * String, String) all return 0 unless overridden.
     */
    public int a(String first, String second, String third) {
        return 0;
    }

    public int a(String first, String second, String third, String fourth) {
        return 0;
    }

    public abstract int a(String appKey, String channel, boolean allowCache);

    public void a() {}

    public void a(float normal, float lowFPS, float middleFPS, float fluency, float averageFPS, float totalFPS) {}

    public void a(float cpuUsage, int ram, int vram, int pss, int dalvik, int nativeHeap, int vss, int upflow, int downflow, int battery, String startingPerf) {}

    public void a(int width, int height) {}

    public void a(int message, String extra) {}

    public void a(long time) {}

    public abstract String a(int stage);

    /**
     * Keeps the application context rather than the one passed in, so an Activity passed here is
     * not retained; a null context throws NullPointerException.
     */
    public void a(Context context) {
        this.c = context.getApplicationContext();
    }

    public void a(String event) {}

    public void a(String category, int code, int duration, int type, String event, String scene, boolean success, boolean preDefineEvent) {}

    public void a(String key, String value) {}

    public void a(String event, Map<String, String> params) {}

    public void a(Map<String, String> newParams) {}

    public void a(boolean enabled) {}

    public abstract void c();

    public abstract void h();

    public int b(String first, String second, String third) {return 0;}

    public void b() {}

    public void b(int level) {}

    public abstract void f(String log);

    public void b(String msg) {}

    public void b(String key, String value) {}

    public void b(String event, Map<String, String> params) {}

    public abstract void h(String event);

    /**
     * Returns the key given to the constructor; nothing here changes appKey afterwards.
     */
    public String g() {
        return appKey;
    }

    public void c(int interval) {}

    public void d() {}

    /**
     * Returns the strategy from the constructor unchanged.
     */
    public CCStrategyTemplate f() {
        return strategy;
    }

    public void c(String message) {}

    public void d(String event) {}

    public void c(String key, String value) {}

    public void e() {}

    public void d(int rate) {}

    public void e(String msg) {}

    public void g(String message) {}

    public void i(String data) {}

    public void i() {}
}
