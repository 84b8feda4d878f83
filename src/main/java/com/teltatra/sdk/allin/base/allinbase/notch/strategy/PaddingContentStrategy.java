package com.teltatra.sdk.allin.base.allinbase.notch.strategy;

/**
 * The content stays under the notch; the view the styled web view names (its title bar, say) gets
 * the notch height as extra top padding.
 */
public class PaddingContentStrategy extends NotchStrategy {
}
