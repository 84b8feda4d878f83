package com.velbeno.experiment;

import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.JsonElement;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.JsonNull;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.JsonPrimitive;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.annotations.SerializedName;

/**
 * One A/B experiment value as the config server sends it, e.g.
 * {"worldType":0,"policyType":2,"value":true}.
 * <p>
 * worldType says whose value it is: 0 and 2 are per-user worlds, any other is the device's.
 * policyType says when a new value applies: 0 keep the value loaded this session, 1 use the stored
 * value (the new one takes effect at next start), 2 replace at once.
 */
public class ABConfig {

    @SerializedName("worldType")
    private int mWorldType;

    @SerializedName("policyType")
    private int mPolicyType;

    @SerializedName("value")
    private JsonElement mValue;

    /** The typed value, parsed on first use; never serialized. */
    private transient volatile Object mParsedValue;
    private transient volatile boolean mParsed;

    public ABConfig() {
    }

    public ABConfig(int worldType, int policyType, JsonElement value) {
        mWorldType = worldType;
        mPolicyType = policyType;
        mValue = value;
    }

    public int getWorldType() {
        return mWorldType;
    }

    public int getPolicyType() {
        return mPolicyType;
    }

    /**
     * The raw value; JsonNull when the server sent none.
     */
    public JsonElement getValueJsonElement() {
        return mValue == null ? JsonNull.INSTANCE : mValue;
    }

    /**
     * The value as a Java object when it is a JSON primitive: Boolean, String, Long for whole
     * numbers, else Double. Null for objects, arrays and null, which callers parse themselves.
     */
    public Object getParsedValue() {
        if (!mParsed) {
            mParsedValue = parse(getValueJsonElement());
            mParsed = true;
        }
        return mParsedValue;
    }

    private static Object parse(JsonElement element) {
        if (!element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isString()) {
            return primitive.getAsString();
        }
        double number = primitive.getAsDouble();
        if (number == Math.rint(number) && !Double.isInfinite(number)
                && Math.abs(number) < 9.007199254740992E15) {
            return primitive.getAsLong();
        }
        return number;
    }

    @Override
    public String toString() {
        return "ABConfig{worldType=" + mWorldType + ", policyType=" + mPolicyType
                + ", value=" + getValueJsonElement() + "}";
    }
}
