package com.mirazo.SMSBackupRestore;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

/**
 * Holds the views of the new backup dialog. MainActivity fills it and keeps it as the dialog
 * view's tag.
 */
public class BackupFileDialogViewHolder {
   public EditText CallLogsFileNameEditText;
   public EditText TextMessagesFileNameEditText;
   public CheckBox MmsCheckBox;
   public CheckBox EmojiCheckBox;
   public RadioButton AllConversationsRadioButton;
   public RadioButton SelectedConversationsRadioButton;
   public ImageButton DriveImageButton;
   public CheckBox DriveCheckBox;
   public ImageButton DropBoxImageButton;
   public CheckBox DropBoxCheckBox;
   public ImageButton EmailImageButton;
   public CheckBox EmailCheckBox;
   public RadioButton LocalOnlyRadioButton;
   public RadioButton LocalPlusUploadRadioButton;
   public CheckBox CallLogsCheckBox;
   public CheckBox TextMessagesCheckBox;
}
