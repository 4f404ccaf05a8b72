package com.mirazo.SMSBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import com.mirazo.SMSBackupRestore.activities.PasswordActivity;
import com.mirazo.SMSBackupRestore.activities.SendToMessageActivity;
import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PasswordGateTest {
    @Test
    public void protectedScreenOpensOnlyAfterTheRightPassword() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceHelper.setBooleanPreference(context, "password_enabled", true);
        PreferenceHelper.setStringPreference(context, "password", PasswordHelper.getSHA1Hash(context, "secret"));
        PasswordHelper.logOut(context);

        // Leaving the password screen without the password closes the protected screen.
        Activity screen = Robolectric.buildActivity(SendToMessageActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PasswordActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());

        ActivityController<SendToMessageActivity> controller = Robolectric.buildActivity(SendToMessageActivity.class).setup();
        screen = controller.get();
        request = shadowOf(screen).getNextStartedActivityForResult();
        Activity passwordScreen = Robolectric.buildActivity(PasswordActivity.class, request.intent).setup().get();
        EditText passwordEditText = passwordScreen.findViewById(R.id.password_activity_password_edittext);
        Button okButton = passwordScreen.findViewById(R.id.password_activity_ok_button);

        passwordEditText.setText("wrong");
        okButton.performClick();
        assertFalse(passwordScreen.isFinishing());

        passwordEditText.setText("secret");
        okButton.performClick();
        assertTrue(passwordScreen.isFinishing());
        shadowOf(screen).receiveResult(request.intent, shadowOf(passwordScreen).getResultCode(), null);
        controller.pause().resume();
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }
}
