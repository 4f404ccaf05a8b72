/*
 * Builds an AlertDialog whose plain dismiss() does nothing, so it stays open until code calls
 * dismissManually() or cancels it. createDialog is the only way to construct one. On API 10 or
 * lower, when the theme is light, createDialog flags the instance so that setView paints the
 * supplied view with the light background color. The light-theme check resolves an isLightTheme
 * attribute found by name in the app package, and keeps that resource id in a static field.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

public class NonDismissingAlertDialog extends AlertDialog {
    private Boolean mNeedsBackgroundChanged = false;

    private NonDismissingAlertDialog(Context context) {
        super(context);
    }

    private NonDismissingAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    @SuppressLint("InflateParams")
    public static NonDismissingAlertDialog createDialog(Context context) {

        NonDismissingAlertDialog dialog;
        if (SdkHelper.getSdkVersion() <= Build.VERSION_CODES.GINGERBREAD_MR1 && isLightTheme(context)) {
            dialog = new NonDismissingAlertDialog(context);
            dialog.mNeedsBackgroundChanged = true;
        } else {
            dialog = new NonDismissingAlertDialog(context);
        }
        return dialog;
    }

    public void dismissManually() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // Don't flow dismiss event.
    }

    @Override
    public void cancel() {
        // Dialog.cancel ends by calling dismiss(), which this class makes a no-op, so the real
        // dismissal has to run first or a cancelled dialog would stay on screen.
        dismissManually();
        super.cancel();
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        if (mNeedsBackgroundChanged)
            view.setBackgroundColor(getContext().getResources().getColor(android.R.color.background_light));
    }

    private static int mLightThemeIdentifier = 0;

    private static boolean isLightTheme(Context context) {
        boolean isLightTheme = true;

        // A failed lookup leaves the id at 0, so the name is looked up again on the next call.
        if (mLightThemeIdentifier <= 0) {
            mLightThemeIdentifier = context.getResources().getIdentifier("isLightTheme", "attr", context.getPackageName());
        }

        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(mLightThemeIdentifier, value, true)) {
            isLightTheme = false;
        } else if (value.data == 0) { // 0 is a false, everything else is true
            isLightTheme = false;
        }
        return isLightTheme;
    }
}
