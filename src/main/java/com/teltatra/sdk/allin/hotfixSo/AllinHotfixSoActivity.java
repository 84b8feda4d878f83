/*
 * Adds nothing to BaseHotfixSoActivity and gives this package its own concrete activity class.
 */
package com.teltatra.sdk.allin.hotfixSo;

import com.teltatra.sdk.allin.comp.hotfix.BaseHotfixSoActivity;

public class AllinHotfixSoActivity extends BaseHotfixSoActivity {
}
