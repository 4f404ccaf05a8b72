/*
 * Shows modal dialogs titled with the app name and the app icon. The DisplayMessage overloads all
 * funnel into the seven-argument version. They fill in an OK positive label, -1 for no negative
 * button, and null listeners. That version builds a plain AlertDialog and shows it at once.
 * DisplayMessageWithCheckBox inflates a layout holding a message and a checkbox. It wraps the
 * caller's three-argument listeners so each receives the checkbox state at click time, then calls
 * dismissManually on a NonDismissingAlertDialog once the callback returns.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.NonDismissingAlertDialog;

public class AlertDialogHelper {
	public static void DisplayMessage(Context context, String message) {
		DisplayMessage(context, message, R.string.button_ok, null, -1, null);
	}
	
	public static void DisplayMessage(Context context, String message, OnClickListener positiveButtonClickListener) {
		DisplayMessage(context, message, R.string.button_ok, positiveButtonClickListener, -1, null);
	}

	public static void DisplayMessage(Context context, String message, OnClickListener positiveButtonClickListener,
									  OnCancelListener cancelListener) {
		// Passes -1 as the negative label, so this overload never adds a negative button even
		// though it wires up a cancel listener.
		DisplayMessage(context, message, R.string.button_ok, positiveButtonClickListener, -1, null, cancelListener);
	}

	public static void DisplayMessage(Context context, String message, int positiveButtonText, OnClickListener positiveButtonClickListener) {
		DisplayMessage(context, message, positiveButtonText, positiveButtonClickListener, -1, null);
	}	
	
	public static void DisplayMessage(Context context, String message, int positiveButtonText, OnClickListener positiveButtonClickListener,
			int negativeButtonText, OnClickListener negativeButtonClickListener) {
		DisplayMessage(context, message, positiveButtonText, positiveButtonClickListener, negativeButtonText, negativeButtonClickListener, null);
	}

	public static void DisplayMessage(Context context, String message, int positiveButtonText, OnClickListener positiveButtonClickListener,
									  int negativeButtonText, OnClickListener negativeButtonClickListener,
									  OnCancelListener cancelListener) {
		AlertDialog alert = new AlertDialog.Builder(context).create();

		alert.setTitle(context.getString(R.string.app_name));
		alert.setMessage(message);
		alert.setIcon(R.drawable.ic_home);
		alert.setCanceledOnTouchOutside(false);
		// A null listener is allowed here; the button then just closes the dialog, as AlertDialog
		// does after any button press.
		alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(positiveButtonText), positiveButtonClickListener);

		// A label id below zero is the marker the shorter overloads use for no negative button; a
		// negative listener passed along with such an id is ignored.
		if (negativeButtonText >= 0 ) {
			alert.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(negativeButtonText), negativeButtonClickListener);
		}
		if (cancelListener != null) {
			alert.setOnCancelListener(cancelListener);
		}
		
		alert.show();
	}

	/**
	 * Works like DialogInterface.OnClickListener, but also receives whether the checkbox was
	 * ticked when the button was pressed.
	 */
	public interface CheckboxDialogOnClickListener {
		void onClick(DialogInterface dialog, int which, boolean isChecked);
	}

	@SuppressLint("InflateParams")
	public static void DisplayMessageWithCheckBox(final Context context, String message, int positiveButtonText,
			final CheckboxDialogOnClickListener positiveButtonClickListener,
			int negativeButtonText, final CheckboxDialogOnClickListener negativeButtonClickListener,
			int checkBoxText, boolean isChecked) {

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the view is handed to the dialog through setView, which
		// is why the null-root lint warning is suppressed.
		View checkboxLayout = inflater.inflate(R.layout.alert_with_checkbox, null);

		final CheckBox checkbox = checkboxLayout.findViewById(R.id.alert_with_checkbox_checkbox);
		checkbox.setText(checkBoxText);
		checkbox.setChecked(isChecked);

        TextView textView = checkboxLayout.findViewById(R.id.alert_with_checkbox_textview);
		textView.setText(message);

        final NonDismissingAlertDialog alert = NonDismissingAlertDialog.createDialog(context);

		alert.setTitle(context.getString(R.string.app_name));
		alert.setView(checkboxLayout);
		alert.setIcon(R.drawable.ic_home);
		// Neither the back key nor a touch outside closes this dialog, which leaves its buttons as
		// the way out.
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);

		DialogInterface.OnClickListener internalPositiveButtonClickListener = null;
		if (positiveButtonClickListener != null) {
			internalPositiveButtonClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// The checkbox is read at click time, so the callback sees the user's last
					// toggle rather than the initial isChecked; the dialog is closed only after
					// the callback returns.
					positiveButtonClickListener.onClick(dialog, which, checkbox.isChecked());
					alert.dismissManually();
				}
			};
		}

		alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(positiveButtonText), internalPositiveButtonClickListener);

		// Unlike DisplayMessage, the negative button here depends on the listener being non-null,
		// not on the label id.
		if (negativeButtonClickListener != null) {
			DialogInterface.OnClickListener internalNegativeButtonClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					negativeButtonClickListener.onClick(dialog, which, checkbox.isChecked());
					alert.dismissManually();
				}
			};

			alert.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(negativeButtonText), internalNegativeButtonClickListener);
		}

		alert.show();
	}
}
