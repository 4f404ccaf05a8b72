/*
 * An activity that only runs its base class creation and adds nothing.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;

public class SendToMessageActivity extends ProtectedActivity
{

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

}
