// Registers the test-only stand-ins for the phone's data stores and the other apps.
package com.mirazo.SMSBackupRestore.stubs;

import org.robolectric.Robolectric;

/**
 * Registers the stand-ins for the phone's data stores and the other apps with Robolectric, as
 * the phone's own providers and the other apps' providers would be there. Call it once per test
 * (or once at the start), after the application is created.
 */
public final class HostStandIns {
    private HostStandIns() {
    }

    public static void register() {
        // One instance serves the three authorities of the message store (";" separates them).
        Robolectric.setupContentProvider(PhoneMessageStoreProvider.class, "sms;mms;mms-sms");
        Robolectric.setupContentProvider(PhoneCallLogProvider.class, "call_log");
        Robolectric.setupContentProvider(PhoneContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(NetworkAddOnProvider.class,
                "com.mirazo.smsbackuprestorenetworkaddon.networkcontentprovider");
        Robolectric.setupContentProvider(ProSettingsProvider.class,
                "com.mirazo.smsbackuprestorepro.settingsprovider");
        Robolectric.setupContentProvider(SharingAppProvider.class, SharingAppProvider.AUTHORITY);
    }
}
