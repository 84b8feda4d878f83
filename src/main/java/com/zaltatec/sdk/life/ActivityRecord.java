package com.zaltatec.sdk.life;

/**
 * One activity lifecycle event: the activity's hash code, its process, its class name and the
 * LifeCycleHelper status constant (CREATE 1 … DESTROY 6).
 */
public class ActivityRecord {

    public int hashCode;
    public int pid;
    public String name;
    public int status;

    public ActivityRecord() {
    }

    public ActivityRecord(int hashCode, int pid, String name, int status) {
        this.hashCode = hashCode;
        this.pid = pid;
        this.name = name;
        this.status = status;
    }

    @Override
    public String toString() {
        return "ActivityRecord{hashCode=" + hashCode + ", pid=" + pid + ", name=" + name
                + ", status=" + status + "}";
    }
}
