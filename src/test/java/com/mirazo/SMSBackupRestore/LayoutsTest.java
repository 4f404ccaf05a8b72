/*
 * Inflates every layout that R.layout lists, inside a context wrapped in the app's light theme.
 * Each failure is collected as its name plus the exception rather than stopping at the first one,
 * so a single run reports every broken layout.
 */
package com.mirazo.SMSBackupRestore;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyLayoutInflatesInTheAppTheme() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.BackupRestoreAppThemeLight);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failures = new ArrayList<>();
        for (Field layout : R.layout.class.getFields()) {
            try {
                // A parent lets <merge> layouts (AppCompat's, which R.layout lists too) inflate.
                inflater.inflate(layout.getInt(null), new FrameLayout(context), true);
            } catch (Exception | LinkageError e) {
                failures.add(layout.getName() + ": " + e);
            }
        }
        // Comparing with an empty list, rather than asserting isEmpty, makes the failure message
        // print every collected layout name and error.
        assertEquals(new ArrayList<String>(), failures);
    }
}
