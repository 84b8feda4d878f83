package com.teltatra.sdk.allin.base.allinbase.notch.strategy;

/**
 * How a full-screen styled web view keeps its content clear of the notch in portrait. See
 * NotchViewStrategy and PaddingContentStrategy.
 */
public abstract class NotchStrategy {
}
