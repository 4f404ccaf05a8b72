/*
 * Gates access behind a password: pressing OK checks the entered text with
 * PasswordHelper.checkUserLogOn. Only a correct password sets RESULT_OK and finishes the activity,
 * and a wrong one shows an alert and leaves the screen open for another try.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;

public class PasswordActivity extends CustomActionBarActivity {

    private EditText mPasswordEditText;

    /**
     * Called when the activity is starting.
     *
     * @see #onSaveInstanceState
     * @see #onRestoreInstanceState
     * @see #onPause
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); //Pass the bundle to the parent
        setContentView(R.layout.password_activity);
        setTitle(getString(R.string.app_name));

        mPasswordEditText = (EditText) findViewById(R.id.password_activity_password_edittext);

        Button okButton = (Button) findViewById(R.id.password_activity_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The text is read at click time, so each press checks the field's current
                // contents.
                if (PasswordHelper.checkUserLogOn(PasswordActivity.this, mPasswordEditText.getText().toString())) {
                    PasswordActivity.this.setResult(RESULT_OK);
                    finish();
                } else {
                    AlertDialogHelper.DisplayMessage(PasswordActivity.this, getString(R.string.password_incorrect));
                }
            }
        });
    }
}
