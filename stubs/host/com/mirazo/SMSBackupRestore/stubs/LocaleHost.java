// Stand-in (test only) for an automation app that hosts Locale plug-ins.
package com.mirazo.SMSBackupRestore.stubs;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for an automation app that hosts Locale plug-ins (Locale, or another app that follows
 * its plug-in convention). The host keeps the EXTRA_BUNDLE that the plug-in's edit screen
 * returned and, when its condition is met, sends FIRE_SETTING to the plug-in's package with that
 * bundle as EXTRA_BUNDLE; no other extra of the edit screen's result reaches the broadcast.
 */
public final class LocaleHost {
    public static final String ACTION_FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    private LocaleHost() {
    }

    /**
     * Fires the setting that the edit screen returned in editResult.
     */
    public static void fireSetting(Context context, Intent editResult) {
        Intent fire = new Intent(ACTION_FIRE_SETTING).setPackage(context.getPackageName());
        fire.putExtra(EXTRA_BUNDLE, editResult.getBundleExtra(EXTRA_BUNDLE));
        context.sendBroadcast(fire);
    }
}
