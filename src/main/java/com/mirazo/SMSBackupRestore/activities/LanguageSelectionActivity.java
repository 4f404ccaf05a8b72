/*
 * Lists the app's languages and switches to the one the user picks after a yes/no confirmation.
 * Names and codes come from two resource arrays that are read at the same list position, so both
 * must hold the same languages in the same order. Changing the language saves the code and the
 * name, updates the app's resources and then ends the process.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.LanguageHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

public class LanguageSelectionActivity extends ActionBarListActivity{

	private String[] mLanguageNames;
	private String[] mLanguageCodes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.language_selection_activity);

		setTitle(R.string.change_app_language);

		mLanguageNames = getResources().getStringArray(R.array.language_names);
		mLanguageCodes = getResources().getStringArray(R.array.language_codes);

		ArrayAdapter<String> langNameAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_1, mLanguageNames);
		setListAdapter(langNameAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The clicked position indexes both arrays, so a codes array shorter than the names array
		// would throw here.
		final String languageName = mLanguageNames[position];
		final String languageCode = mLanguageCodes[position];

		AlertDialogHelper.DisplayMessage(this,
				String.format(this.getString(R.string.confirm_change_language), languageName),
				R.string.button_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						changeAppLanguage(languageCode, languageName);
					}
				},
				R.string.button_no, null);
	}

	/**
	 * Changes application language to selected language
	 */
	private void changeAppLanguage(String languageCode, String languageName) {
		PreferenceHelper.setStringPreference(this, "selected_language", languageCode);
		PreferenceHelper.setStringPreference(this, "selected_language_name", languageName);
		LanguageHelper.updateAppLanguage(this, getBaseContext().getResources(), true);
		// Ends the whole process and not just this activity, so no code after this call runs.
		System.exit(0);
	}
}
