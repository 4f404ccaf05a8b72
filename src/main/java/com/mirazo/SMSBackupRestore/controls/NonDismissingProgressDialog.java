/*
 * A ProgressDialog that ignores every dismiss() call on it, so only dismissManually() closes it.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.app.ProgressDialog;
import android.content.Context;

public class NonDismissingProgressDialog extends ProgressDialog {

    public NonDismissingProgressDialog(Context context) {
        super(context);
    }

    public NonDismissingProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Calls the parent dismissal directly, bypassing the no-op override below.
     */
    public void dismissManually() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // Don't flow dismiss event.
    }

}
