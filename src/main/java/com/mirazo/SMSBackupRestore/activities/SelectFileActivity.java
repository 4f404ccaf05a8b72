/*
 * Lets the user pick a backup file or folder, then emails, restores, views or returns it,
 * depending on an integer operation code. The code comes from the launching intent, or is forced
 * to 10 when the activity is opened with a data Uri. Folder listings are loaded by FileLoadTask
 * into mBackupFiles and pushed into the adapter by setupDataInAdapter. Files arriving from an
 * incoming Uri or from the system document picker are copied into the backup folder by
 * retrieveContent and checked by FileVerifier before being dispatched. CurrentFolder,
 * mFileOperation and the temporary-file list are static, so they are shared by every instance and
 * survive activity recreation.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.BackupFileListAdapter;
import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication;
import com.mirazo.SMSBackupRestore.analytics.SnowplowTrackEvent;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileComparer;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupProcessor;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectFileActivity extends FileListActivityBase {
  public static final String BACKUP_MODE_EXTRA_NAME = "BackupMode";
  public static final String INITIAL_FOLDER_EXTRA_NAME = "InitialFolder";
  private static final String EMAIL_INSTRUCTIONS_URL = "https://docs.example/edit-backup-files-on-computer";
  private static String CurrentFolder = "";
  private TextView mCurrentFolderTextView;
  private int mBackupMode;
  /**
   * Paths of copies made by retrieveContent that must be deleted in onDestroy; being static,
   * entries survive a recreated activity until some instance is destroyed.
   */
  private static List<String> mTemporaryFilesToDelete = new ArrayList<String>();
  private FileLoadTask mFileLoadTask;
  private FileVerifier mFileVerifierTask;
  private ProcessIntentDataUriTask mProcessIntentDataUriTask;
  /**
   * Operation code selecting the behaviour: 1 emails, 2 restores, 3 views, 9 returns the current
   * folder, 10 handles an incoming data Uri, and 11 returns a chosen file for restore.
   * FileVerifier's second constructor and the View button can overwrite it.
   */
  private static int mFileOperation;
  /**
   * Name of the file to pre-check in the list; set only by ProcessIntentDataUriTask.
   */
  private String mInitialFile;
  /**
   * String resource used both as the title and as the message shown when no valid file is chosen;
   * it stays 0 on the data-Uri path.
   */
  private int mTitleResourceId;

  @Override
  @SuppressLint("InlinedApi")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    Uri intentUri = intent.getData();

    LogHelper.logDebug("Select File Activity Received Intent Uri: " + intentUri);

    // Check if we are coming using a file or content Uri
    if (intentUri != null) {
      // A data Uri means another app handed over a file, so the folder browser UI is skipped
      // entirely and the file is fetched and verified in the background.
      mFileOperation = 10;
      mProcessIntentDataUriTask = new ProcessIntentDataUriTask();
      mProcessIntentDataUriTask.execute(intentUri);
    } else {
      setContentView(R.layout.select_file_activity);
      mFileOperation = intent.getIntExtra("FileOperation", 0);
      mBackupMode = intent.getIntExtra(BACKUP_MODE_EXTRA_NAME, 0);
      String initialFolder = intent.getStringExtra(INITIAL_FOLDER_EXTRA_NAME);

      // Unknown operation codes return before any view is wired up, leaving only the bare layout.
      switch (mFileOperation) {
        case 1:
          mTitleResourceId = R.string.send_file;
          break;
        case 2:
          mTitleResourceId = R.string.restore_backup;
          break;
        case 3:
          mTitleResourceId = R.string.view_backup;
          SnowplowTrackEvent.trackScreenViewEvent(this, "View Backups", "viewBackups");
          break;
        case 9:
          mTitleResourceId = R.string.select_a_folder;
          break;
        case 11:
          if (mBackupMode == BackupProcessor.BACKUP_MODE_CALLS)
            mTitleResourceId = R.string.choose_calls_backup;
          else
            mTitleResourceId = R.string.choose_sms_backup;
          break;
        default:
          // do nothing
          return;
      }

      setTitle(mTitleResourceId);

      mBackupFiles = new BackupFileListResult();
      // The last argument is false only when picking a folder.
      mAdapter = new BackupFileListAdapter(this, R.layout.file_list_item_single, mBackupFiles.Files, (mFileOperation != 9));
      setListAdapter(mAdapter);

      mCurrentFolderTextView = (TextView) findViewById(R.id.select_file_activity_current_folder_textview);

      ImageButton upFolderButton = (ImageButton) findViewById(R.id.select_file_activity_up_button);
      upFolderButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Document-tree Uris cannot be handled with File.getParent, so the parent is found by
          // cutting at the last encoded separator.
          if (SdkHelper.hasLollipop() && CurrentFolder.startsWith("content://")) {
            // This is a content folder and has to be processed separately
            int folderSeparatorIndex = CurrentFolder.lastIndexOf("%2F");
            if (folderSeparatorIndex < 0) {
              folderSeparatorIndex = CurrentFolder.lastIndexOf("%3A");
              // The +3 keeps the encoded colon itself, so the tree root stays a valid Uri.
              if (folderSeparatorIndex > 0) folderSeparatorIndex += 3;
            }

            if (folderSeparatorIndex > 0) {
              String parentFolderPath = CurrentFolder.substring(0, folderSeparatorIndex);
              try {
                DocumentFile parentFolder = BackupFileHelper.Instance().getDocumentFileFromTreeUri(SelectFileActivity.this, parentFolderPath);
                // The folder is switched only when the helper resolves the parent, so a cut that
                // leaves the tree does nothing.
                if (parentFolder != null) {
                  setCurrentFolder(parentFolderPath);
                }
              } catch (Exception ex) {
                LogHelper.logError("Could not switch to folder: " + parentFolderPath, ex);
              }
            }
          } else {
            File currentFolder = new File(CurrentFolder);
            String parent = currentFolder.getParent();
            // At the file-system root getParent returns null and the button does nothing.
            if (parent != null) {
              setCurrentFolder(parent);
            }
          }
        }
      });

      final ListView listView = getListView();
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          BackupFile file = mAdapter.getItem(position);
          if (file != null) {
            if (file.isFolder()) {
              // User selected another folder. so process it. 
              setCurrentFolder(file.getFullPath());
            } else if (mFileOperation == 11) {
              sendFileForRestoreSelection(file);
            } else {
              processSelectedFile(file);
            }
          }
        }
      });

      // Cancelling the progress dialog interrupts the running folder load, whose onCancelled also
      // stops the helper's search.
      createProgressDialog(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (mFileLoadTask != null) mFileLoadTask.cancel(true);
        }
      });

      // This first setCurrentFolder call starts the initial load; with no folder extra, the
      // configured backup folder is listed.
      if (TextUtils.isEmpty(initialFolder))
        setCurrentFolder(BackupFileHelper.Instance().getBackupFolder(this));
      else
        setCurrentFolder(initialFolder);

      Button okButton = (Button) findViewById(R.id.select_file_activity_ok_button);
      // The button means "use this folder" for operation 9 and "skip" for operation 11; in every
      // other mode it is hidden, because choosing is done by tapping a row.
      if (mFileOperation == 9)
        okButton.setText(R.string.use_folder);
      else if (mFileOperation == 11) {
        if (mBackupMode == BackupProcessor.BACKUP_MODE_CALLS)
          okButton.setText(R.string.skip_calls);
        else
          okButton.setText(R.string.skip_sms);
      } else
        okButton.setVisibility(View.GONE);

      okButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mFileOperation == 11) {
            // Skipping returns RESULT_OK carrying only the backup mode, with no
            // "CurrentBackupFile" extra, unlike sendFileForRestoreSelection.
            setResult(RESULT_OK, new Intent().putExtra(BACKUP_MODE_EXTRA_NAME, mBackupMode));
            finish();
          } else {
            BackupFile selectedFile = null;
            // With nothing checked the position is -1, so null goes to processSelectedFile, which
            // shows the title as a prompt unless operation 9 needs no file.
            int checkedPosition = listView.getCheckedItemPosition();
            if (checkedPosition >= 0) {
              selectedFile = mBackupFiles.Files.get(checkedPosition);
            }
            processSelectedFile(selectedFile);
          }
        }
      });

      // Add option to browse file using system browser if supported
      if (SdkHelper.hasKitKat() && (
        mFileOperation == 11 ||
          mFileOperation == 2 ||
          mFileOperation == 3)
        ) {
        Button systemBrowserButton = (Button) findViewById(R.id.select_file_activity_system_browser_button);
        systemBrowserButton.setVisibility(View.VISIBLE);
        systemBrowserButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("text/xml");

            try {
              // The operation code is used as the request code, so onActivityResult can restore it
              // through FileVerifier after the picker returns.
              startActivityForResult(intent, mFileOperation);
            } catch (ActivityNotFoundException ex) {
              LogHelper.logError("Could not start system browser", ex);
            }
          }
        });
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu with the other-source help entries appears only for modes that open an existing
    // backup: 11, 2 and 3.
    if (mFileOperation == 11 ||
      mFileOperation == 2 ||
      mFileOperation == 3)
      getMenuInflater().inflate(R.menu.select_file_list, menu);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Each of the three entries only logs an analytics event and shows a help message naming the
    // app; any other item falls through to the base class.
    boolean handled = false;
    AnalyticsApplication application = (AnalyticsApplication) getApplication();
    String screenName = getString(mTitleResourceId);

    int itemId = item.getItemId();
    if (itemId == R.id.select_file_menu_dropbox) {
      application.sendEvent("User Action", screenName + "-Restore from Dropbox pressed");
      AlertDialogHelper.DisplayMessage(SelectFileActivity.this,
        String.format(getString(R.string.load_from_dropbox_description), getString(R.string.app_name)));

      handled = true;
    } else if (itemId == R.id.select_file_menu_email) {
      application.sendEvent("User Action", screenName + "-Restore from Email pressed");
      AlertDialogHelper.DisplayMessage(SelectFileActivity.this,
        String.format(getString(R.string.load_from_email_description), getString(R.string.app_name)));

      handled = true;
    } else if (itemId == R.id.select_file_menu_google_drive) {
      application.sendEvent("User Action", screenName + "-Restore from Google Drive pressed");
      AlertDialogHelper.DisplayMessage(SelectFileActivity.this,
        String.format(getString(R.string.load_from_google_drive_description), getString(R.string.app_name)));
      handled = true;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected String getWaitMessage() {
    // Operation 10 is fetching a single handed-over file rather than scanning folders, so it gets
    // the generic loading text.
    return (mFileOperation == 10 ?
      getString(R.string.loading) : getString(R.string.searching_for_backup_files));
  }

  @Override
  protected void loadDataFromProvider() throws CustomException {
    // not needed
  }

  @Override
  protected void notifyDataSetChanged() {
    mAdapter.notifyDataSetChanged();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful picker result with a Uri is processed; cancellations and missing data fall
    // straight through to the base class.
    if (resultCode == RESULT_OK) {
      // Got the backup file from the system browser
      if (data != null) {
        Uri uri = data.getData();

        if (uri != null) {
          LogHelper.logDebug("Received Uri: "
            + uri + " as result");

          // Copy this file to backup folder and process it
          mProgressDialog.show();
          // The copy runs here on the UI thread between showing and dismissing the dialog, so the
          // dialog is dismissed again once the copy returns.
          BackupFile remoteFile = retrieveContent(uri);

          try {
            if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
          } catch (Exception ex) {
            LogHelper.logError("Could not dismiss ProgressDialog", ex);
          }

          if (remoteFile == null) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.could_not_retrieve_attachment));
          } else {
            // The request code is passed on so FileVerifier resets mFileOperation to the mode that
            // launched the picker.
            mFileVerifierTask = new FileVerifier(remoteFile, requestCode);

            // Check if the file is a valid backup file. If so then only send it for restore processing.
            mFileVerifierTask.execute();
          }
        }
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    // Tasks are cancelled only when the activity is really finishing, not when it is destroyed for
    // recreation.
    if (isFinishing()) {
      cancelTasks();
    }

    // Every copy registered by retrieveContent is deleted, and the shared list is emptied so no
    // path is deleted twice.
    if (mTemporaryFilesToDelete.size() > 0) {
      for (int index = 0; index < mTemporaryFilesToDelete.size(); index++) {
        try {
          BackupFileHelper.Instance().deleteFile(this, mTemporaryFilesToDelete.get(index));
        } catch (IOException e) {
          LogHelper.logError("Could not delete file", e);
        }
      }

      mTemporaryFilesToDelete.clear();
    }
    super.onDestroy();
  }

  private void cancelTasks() {
    // Each task is cancelled only if it is still pending or running and not already cancelled;
    // cancel(false) lets any doInBackground that is already running complete without being
    // interrupted.
    if (mFileVerifierTask != null &&
      mFileVerifierTask.getStatus() != AsyncTask.Status.FINISHED &&
      !mFileVerifierTask.isCancelled()) {
      mFileVerifierTask.cancel(false);
    }

    if (mFileLoadTask != null &&
      mFileLoadTask.getStatus() != AsyncTask.Status.FINISHED &&
      !mFileLoadTask.isCancelled()) {
      mFileLoadTask.cancel(false);
    }

    if (mProcessIntentDataUriTask != null &&
      mProcessIntentDataUriTask.getStatus() != AsyncTask.Status.FINISHED &&
      !mProcessIntentDataUriTask.isCancelled()) {
      mProcessIntentDataUriTask.cancel(false);
    }
  }

  @Override
  protected void setupDataInAdapter() {
    // Defaults to 0, so the first row is checked when mInitialFile is absent or not matched.
    int itemPosition = 0;
    mAdapter.clear();
    final ListView listView = getListView();
    listView.clearChoices();
    // Starts at -1 and becomes the index of the last added row, so it is still -1 exactly when
    // nothing was added, which selects the empty-view message below.
    int fileCounter = -1;

    if (mBackupFiles != null &&
      mBackupFiles.Files != null &&
      mBackupFiles.Files.size() > 0) {
      // sort all files as per choice
      Collections.sort(mBackupFiles.Files, new BackupFileComparer(PreferenceHelper.getIntPreference(this, "backup_file_sort_order")));

      int latestFilePosition = -1;
      long latestBackupDate = 0;

      int backupFileCount = mBackupFiles.Files.size();
      // After a search across other folders CurrentFolder is empty, so the folder of the first
      // sorted file becomes current and is shown in the label.
      if (backupFileCount > 0 && TextUtils.isEmpty(CurrentFolder)) {
        CurrentFolder = mBackupFiles.Files.get(0).getFolder();
        mCurrentFolderTextView.setText(
          BackupFileHelper.Instance().getFolderDisplayName(CurrentFolder, null));
      }

      if (mFileOperation == 11) {
        for (int index = 0; index < backupFileCount; index++) {
          BackupFile file = mBackupFiles.Files.get(index);
          // In restore-selection mode, folders are always kept so navigation works, and files are
          // kept only if they contain the type being restored.
          if (file.isFolder() || (mBackupMode == BackupProcessor.BACKUP_MODE_CALLS && file.hasCalls()) || (mBackupMode == BackupProcessor.BACKUP_MODE_MESSAGES && file.hasMessages())) {
            mAdapter.add(file);
            fileCounter++;
            // The name is compared only while itemPosition is still 0, so the first match at a
            // later row is kept and no further rows are compared.
            if (mInitialFile != null && itemPosition <= 0) {
              if (file.getFileName().equals(mInitialFile)) {
                itemPosition = fileCounter;
              }
            }

            // The strict comparison means that among equal dates the first one in sorted order is
            // marked as the latest; folders are never marked.
            if (!file.isFolder() && file.getBackupDate() > latestBackupDate) {
              latestBackupDate = file.getBackupDate();
              latestFilePosition = fileCounter;
            }
          }
        }
        // Stays -1 when no file row was added.
        mAdapter.setLatestFilePosition(latestFilePosition);
      } else {
        for (int index = 0; index < backupFileCount; index++) {
          BackupFile file = mBackupFiles.Files.get(index);
          mAdapter.add(file);
          fileCounter++;
          if (mInitialFile != null && itemPosition <= 0) {
            if (file.getFileName().equals(mInitialFile)) {
              itemPosition = fileCounter;
            }
          }
        }
      }
    }

    // No files listed, so show why in the empty view
    if (fileCounter < 0) {
      // With no folder known, the app falls back to listing the configured backup folder, which
      // starts another load through setCurrentFolder.
      if (TextUtils.isEmpty(CurrentFolder)) {
        ((TextView) listView.getEmptyView()).setText(R.string.backup_file_notfound);
        setCurrentFolder(BackupFileHelper.Instance().getBackupFolder(this));
      } else
        ((TextView) listView.getEmptyView()).setText(
          String.format(getString(R.string.backup_files_not_found_in_folder), CurrentFolder));
    }

    if (mAdapter != null) {
      mAdapter.notifyDataSetChanged();

      if (mAdapter.getCount() > 0) {
        // Checking the row also makes it the position the OK button reads back.
        listView.setItemChecked(itemPosition, true);
        listView.setSelection(itemPosition);
      }
    }
  }

  protected void startViewer(BackupFile selectedFile) {
    // A file containing messages opens the message viewer even if it also holds calls; a file with
    // neither opens nothing.
    if (selectedFile.hasMessages()) {
      startMessageViewer(selectedFile);
    } else if (selectedFile.hasCalls()) {
      startCallLogsViewer(selectedFile);
    }
  }

  private void askForFileOperation(final BackupFile selectedFile) {
    // Skips the dialog when the activity is already closing, because showing it would fail.
    if (isFinishing()) return;

    AlertDialogHelper.DisplayMessage(SelectFileActivity.this,
      String.format(getString(R.string.ask_file_action), selectedFile.getFileName()),
      R.string.restore,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // restore button clicked
          Intent intent = new Intent(SelectFileActivity.this, RestoreActivity.class);
          intent.putExtra("CurrentBackupFile", selectedFile);
          startActivity(intent);
          finish();
        }
      },
      R.string.button_view,
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // Switching to operation 3 makes processSelectedFile open a viewer, after which this
          // activity closes.
          mFileOperation = 3;
          processSelectedFile(selectedFile);
          finish();
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          finish();
        }
      });
  }

  /**
   * Picks where a copied-in file will be written: the configured folder if usable, otherwise the
   * default folder. Returns null only when the default folder is missing and cannot be created.
   */
  private BackupFile getBackupFileToRetrieveContent(String fileName) {
    String folderPath = BackupFileHelper.Instance().getBackupFolder(this);

    if (SdkHelper.hasLollipop() && folderPath.startsWith("content://")) {
      // This is a content folder and has to be processed separately
      DocumentFile documentFolder = BackupFileHelper.Instance().getDocumentFileFromTreeUri(this, folderPath);
      // A content tree that exists and is writable is used directly, with no file-system checks.
      if (documentFolder.exists() && documentFolder.canWrite()) {
        return new BackupFile(folderPath, fileName);
      } else {
        LogHelper.logError("Folder " + folderPath + " does not exist or is not writable, switching to internal storage");
        // The fallback path then goes through the plain-folder checks below.
        folderPath = BackupFileHelper.Instance().getDefaultBackupFolder();
      }
    }

    File folder = new File(folderPath);
    if (!folder.exists()) {
      if (folder.mkdirs()) {
        LogHelper.logInfo(folderPath + " did not exist, it was created to store the returned file");
      } else {
        String defaultFolder = BackupFileHelper.Instance().getDefaultBackupFolder();
        // If the failed folder already is the default, no switch happens and the BackupFile still
        // points at the folder that could not be created.
        if (!defaultFolder.equals(folderPath)) {
          LogHelper.logError("Folder " + folderPath + " does not exist and cannot be created, switching to internal storage");
          folder = new File(defaultFolder);

          if (!folder.exists() && !folder.mkdirs()) {
            LogHelper.logError("Unable to create folder " + defaultFolder + ", remote file will not be retrieved.");
            return null;
          }

          folderPath = defaultFolder;
        }
      }
    }

    return new BackupFile(folderPath, fileName);
  }

  private String getContentName(ContentResolver resolver, Uri uri) {
    Cursor cursor = null;

    try {
      // Only the display name column is requested; its first row supplies the file name.
      cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);

      if (cursor != null && cursor.moveToFirst()) {
        // The display name is reduced to its last path segment before use as a local file name.
        return getFileNameOnly(cursor.getString(0));
      } else {
        LogHelper.logDebug("Could not retrieve file name for attachment: " + uri);

      }
    } catch (Exception ex) {
      LogHelper.logError("Could not retrieve file name for attachment: " + uri, ex);
    } finally {
      if (cursor != null) cursor.close();
    }

    return null;
  }

  private static String getFileNameOnly(String name) {
    if (name == null) return null;
    // Cuts after the last forward or back slash, whichever comes later. Example: "dir/sub\a.xml"
    // gives "a.xml", and "a.xml" with no slash gives max(-1,-1)+1 = 0, so the whole name.
    String fileName = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    // "." and ".." would refer to directories rather than a file, so they are rejected as names.
    if (fileName.equals(".") || fileName.equals("..")) return null;
    return fileName;
  }

  private void processSelectedFile(BackupFile selectedFile) {
    // Every operation except 9 needs a real file; a null or folder selection shows the title as a
    // hint, or is only logged when no title was set.
    if (mFileOperation != 9 &&
      (selectedFile == null || selectedFile.isFolder())) {
      if (mTitleResourceId == 0) {
        LogHelper.logError("Can't process selected File. mFileOperation=" + mFileOperation + ", selectedFile=" + selectedFile);
      } else
        AlertDialogHelper.DisplayMessage(this, getString(mTitleResourceId));
      return;
    }

    switch (mFileOperation) {
      case 9:
        // Folder picking returns the current folder, not the checked row, so the selectedFile
        // argument is ignored here.
        setResult(RESULT_OK, new Intent().setData(Uri.parse(CurrentFolder)));
        finish();
        break;
      case 1:
        sendEmail(selectedFile);
        break;
      case 2:
        startActivity(new Intent(this, RestoreActivity.class).putExtra("CurrentBackupFile", selectedFile));
        break;
      case 3:
        startViewer(selectedFile);
        break;
    }
  }

  /**
   * Copies the content behind a Uri into a backup folder and returns a BackupFile with size and
   * modification time filled in, or null when the name, folder, stream or copy fails.
   */
  private BackupFile retrieveContent(Uri uri) {
    ContentResolver resolver = getContentResolver();
    String fileName = getContentName(resolver, uri);

    if (!TextUtils.isEmpty(fileName)) {
      BackupFile fileToReturn = getBackupFileToRetrieveContent(fileName);
      if (fileToReturn == null) return null;

      // Existing names are prefixed repeatedly until free. Example: with "b.xml" and "new_b.xml"
      // both present, the copy is written as "new_new_b.xml".
      while (BackupFileHelper.Instance().backupExists(this, fileToReturn.getFullPath())) {
        fileToReturn.setFileName("new_" + fileToReturn.getFileName());
      }

      try {
        String fullPath = fileToReturn.getFullPath();
        InputStream attachment = resolver.openInputStream(uri);

        if (attachment != null) {
          String folder = fileToReturn.getFolder();
          DocumentFile newDocument = null;

          if (SdkHelper.hasLollipop() && folder.startsWith("content://")) {
            // This is a content folder and has to be processed separately
            DocumentFile documentFolder = BackupFileHelper.Instance().getDocumentFileFromTreeUri(this, folder);
            // For a tree folder the document is created first so the output stream opened by path
            // below has a target.
            newDocument = documentFolder.createFile("text/xml", fileToReturn.getFileName());
          }

          OutputStream outputStream = BackupFileHelper.Instance().createOutputStream(this, fullPath);
          byte[] buffer = new byte[1024];
          int readCount;
          // Copies in 1024-byte chunks until read returns a non-positive count at end of stream.
          while ((readCount = attachment.read(buffer)) > 0) {
            outputStream.write(buffer, 0, readCount);
          }

          outputStream.close();
          attachment.close();

          // Only copies made for viewing or restoring through the picker are temporary; copies for
          // restore selection (11) or from an incoming Uri (10) are kept.
          if (mFileOperation != 11 && mFileOperation != 10)
            mTemporaryFilesToDelete.add(fullPath);

          // Size and date come from the DocumentFile when one was created, because a content path
          // cannot be read through java.io.File.
          if (newDocument != null) {
            fileToReturn.setSize(BackupFileHelper.getFileSizeKBString(newDocument.length()));
            fileToReturn.setLastModified(newDocument.lastModified());
            return fileToReturn;
          }

          File file = new File(fullPath);
          fileToReturn.setSize(BackupFileHelper.getFileSizeKBString(file.length()));
          fileToReturn.setLastModified(file.lastModified());
          return fileToReturn;
        } else {
          LogHelper.logDebug("Could not retrieve file from null attachment");
        }
      } catch (FileNotFoundException ex) {
        LogHelper.logError("Could not retrieve file from attachment, File was not found.  Make sure the directory exists.", ex);
      } catch (Exception e) {
        LogHelper.logError("Could not retrieve file from attachment", e);
      }
    }

    return null;
  }

  @TargetApi(Build.VERSION_CODES.DONUT)
  private void sendEmail(BackupFile backupFile) {
    final Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

    String backupFileName = BackupFileHelper.Instance().getDirectFilePath(this, backupFile.getFullPath());
    File file = new File(backupFileName);

    // Stops with a message when the resolved path cannot be read.
    if (!file.canRead()) {
      AlertDialogHelper.DisplayMessage(this, getString(R.string.send_file_read_failed));
    } else {
      ArrayList<Uri> uris = new ArrayList<Uri>();
      uris.add(Uri.parse("file://" + backupFileName));

      // Add corresponding XSL file also
      String xslFilePath = BackupFileHelper.Instance().getDirectFilePath(
        this,
        (new BackupFile(BackupFileHelper.Instance().getBackupFolder(this), Common.getXslFileName(backupFile.hasMessages() ? BackupProcessor.BACKUP_MODE_MESSAGES : BackupProcessor.BACKUP_MODE_CALLS))).getFullPath());

      file = new File(xslFilePath);
      if (file.exists())
        uris.add(Uri.parse("file://" + xslFilePath));

      sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
      sendIntent.setType("text/xml");

      // Backups over 20971520 bytes get a warning in the mail text, and a confirm dialog unless
      // the user earlier ticked "do not remind".
      if (new File(backupFileName).length() > 20971520L) {
        String additionalMessage = String.format(getString(R.string.large_email_check_info), "\"" + backupFile.getFileName() + "\"");
        sendIntent.putExtra(Intent.EXTRA_TEXT, additionalMessage + "\n\n" + String.format(getString(R.string.email_instructions), EMAIL_INSTRUCTIONS_URL));
        if (PreferenceHelper.getBooleanPreference(this, "disable_large_file_warning"))
          sendIntent(sendIntent);
        else
          AlertDialogHelper.DisplayMessageWithCheckBox(SelectFileActivity.this, additionalMessage,
            R.string.button_ok,
            new AlertDialogHelper.CheckboxDialogOnClickListener() {

              @Override
              public void onClick(
                DialogInterface dialog,
                int whichButton,
                boolean checkBoxChecked) {
                // Ticking the checkbox stores the preference, so later large sends skip this
                // dialog.
                if (checkBoxChecked) {
                  PreferenceHelper.setBooleanPreference(SelectFileActivity.this, "disable_large_file_warning", true);
                }
                // Sending proceeds on OK whether or not the box was ticked; Cancel has a null
                // listener and sends nothing.
                sendIntent(sendIntent);
              }
            },
            R.string.button_cancel,
            null,
            R.string.do_not_remind,
            false);
      } else {
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.email_instructions), EMAIL_INSTRUCTIONS_URL));
        sendIntent(sendIntent);
      }
    }
  }

  /**
   * Returns the chosen file and the backup mode to the caller and closes this activity.
   */
  private void sendFileForRestoreSelection(BackupFile backupFile) {
    setResult(RESULT_OK, new Intent()
      .putExtra("CurrentBackupFile", backupFile)
      .putExtra(BACKUP_MODE_EXTRA_NAME, mBackupMode));
    finish();
  }

  private void sendIntent(Intent sendIntent) {
    try {
      // A chooser is always shown, so the user picks the sending app each time.
      startActivity(Intent.createChooser(sendIntent, getText(R.string.menu_send)));
    } catch (ActivityNotFoundException ex) {
      LogHelper.logError("Could not create chooser", ex);
    }
  }

  /**
   * Records the folder and starts a background listing for it; the new task replaces
   * mFileLoadTask, so dialog cancel and cancelTasks act on the latest load.
   */
  private void setCurrentFolder(String folderName) {
    CurrentFolder = folderName;
    mFileLoadTask = new FileLoadTask(FileLoadTask.ModeShowSpecifiedFolderFiles, CurrentFolder);
    mFileLoadTask.execute();
  }

  private void startCallLogsViewer(BackupFile selectedFile) {
    try {
      Intent intent = new Intent(SelectFileActivity.this, CallsSummaryActivity.class);
      intent.putExtra("CurrentBackupFile", selectedFile);
      SelectFileActivity.this.startActivity(intent);
    } catch (Exception ex) {
      LogHelper.logError("Could not open ContactView", ex);
    }
  }

  private void startMessageViewer(BackupFile selectedFile) {
    try {
      Intent intent = new Intent(SelectFileActivity.this, ContactListActivity.class);
      intent.putExtra("CurrentBackupFile", selectedFile);
      SelectFileActivity.this.startActivity(intent);
    } catch (Exception ex) {
      LogHelper.logError("Could not open ContactView", ex);
    }
  }

  /**
   * Resolves the Uri the activity was opened with into a BackupFile off the UI thread, then hands
   * it to FileVerifier.
   */
  private class ProcessIntentDataUriTask extends AsyncTask<Uri, Void, BackupFile> {

    @Override
    protected void onPostExecute(BackupFile backupFile) {
      super.onPostExecute(backupFile);

      // With no file the user sees an error, and the activity closes when its button is clicked.
      if (backupFile == null) {
        AlertDialogHelper.DisplayMessage(SelectFileActivity.this, getString(R.string.could_not_retrieve_attachment),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          });

        if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
      } else {
        mFileVerifierTask = new FileVerifier(backupFile);

        // Check if the file is a valid backup file. If so then only send it for restore processing.
        mFileVerifierTask.execute();
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // No cancel listener is given because this path has no FileLoadTask to stop.
      createProgressDialog(null);
    }

    @Override
    protected BackupFile doInBackground(Uri... params) {
      Uri intentUri = params[0];
      // The parent folder is taken from the Uri path and used only for the non-content branch.
      String initialFolder = (new File(intentUri.getPath())).getParentFile().getPath();

      BackupFile backupFile;

      String scheme = intentUri.getScheme();
      // Content Uris are copied into a backup folder first, while other schemes are read in place
      // from their path.
      if (scheme.equals("content")) {
        backupFile = retrieveContent(intentUri);
        if (backupFile != null) mInitialFile = backupFile.getFileName();
      } else {
        mInitialFile = intentUri.getLastPathSegment();
        backupFile = new BackupFile(initialFolder, mInitialFile);

        File file = new File(backupFile.getFullPath());
        backupFile.setSize(BackupFileHelper.getFileSizeKBString(file.length()));
        backupFile.setLastModified(file.lastModified());
      }

      return backupFile;
    }
  }

  /**
   * Runs the helper's setFileDetails on a BackupFile in the background and, on success, routes it
   * according to mFileOperation.
   */
  private class FileVerifier extends AsyncTask<Void, Void, Boolean> {
    private BackupFile mSelectedBackupFile;

    public FileVerifier(BackupFile backupFile) {
      mSelectedBackupFile = backupFile;
    }

    public FileVerifier(BackupFile backupFile, int fileOperation) {
      mSelectedBackupFile = backupFile;
      // Overwrites the shared operation code with the picker request code, which was the operation
      // active when the picker opened.
      mFileOperation = fileOperation;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      return BackupFileHelper.Instance().setFileDetails(SelectFileActivity.this, mSelectedBackupFile);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();

      if (result) {
        // In restore-selection mode the file is returned only if it holds the type being restored;
        // otherwise the activity stays open with an explanatory message.
        if (mFileOperation == 11) {
          if (mBackupMode == BackupProcessor.BACKUP_MODE_CALLS) {
            if (mSelectedBackupFile.hasCalls()) {
              sendFileForRestoreSelection(mSelectedBackupFile);
            } else {
              AlertDialogHelper.DisplayMessage(SelectFileActivity.this, String.format(getString(R.string.invalid_backup_file), mSelectedBackupFile.getFileName(), getString(R.string.call_logs)));
            }
          } else if (mBackupMode == BackupProcessor.BACKUP_MODE_MESSAGES) {
            if (mSelectedBackupFile.hasMessages()) {
              sendFileForRestoreSelection(mSelectedBackupFile);
            } else {
              AlertDialogHelper.DisplayMessage(SelectFileActivity.this, String.format(getString(R.string.invalid_backup_file), mSelectedBackupFile.getFileName(), getString(R.string.text_messages)));
            }
          }
        } else if (mFileOperation == 3 ||
          mFileOperation == 2) {
          processSelectedFile(mSelectedBackupFile);
        } else {
          // Reached for operation 10, an incoming Uri, where the user is asked whether to restore
          // or view.
          askForFileOperation(mSelectedBackupFile);
        }
      } else if (!isFinishing()) {
        AlertDialogHelper.DisplayMessage(SelectFileActivity.this,
          String.format(getString(R.string.invalid_backup_file), mSelectedBackupFile.getFileName(), getString(R.string.app_name)),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // In view and restore modes the list stays usable after the error; in the other
              // modes reaching here the activity closes.
              if (mFileOperation != 3 &&
                mFileOperation != 2) {
                finish();
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (mFileOperation != 3 &&
                mFileOperation != 2) {
                finish();
              }
            }
          });
      }
    }
  }

  /**
   * Loads a backup file list in the background in one of three modes and passes the result to the
   * UI-thread handlers.
   */
  private class FileLoadTask extends AsyncTask<Void, Void, Boolean> {
    public final static int ModeShowDefaultFolderFiles = 1;
    public final static int ModeShowSpecifiedFolderFiles = 2;
    public final static int ModeSearchForFiles = 3;

    private int mMode;
    private String mSpecifiedFolder;

    public FileLoadTask(int mode, String folderName) {
      mMode = mode;
      mSpecifiedFolder = folderName;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      try {
        BackupFileListResult result = null;

        switch (mMode) {
          case ModeShowDefaultFolderFiles:
            result = BackupFileHelper.Instance().getBackupFilesInDefaultFolder(SelectFileActivity.this, true);
            break;
          case ModeShowSpecifiedFolderFiles:
            result = BackupFileHelper.Instance().getBackupFilesInFolder(SelectFileActivity.this, mSpecifiedFolder, true);
            break;
          case ModeSearchForFiles:
            result = BackupFileHelper.Instance().getBackupFilesInOtherFolders(SelectFileActivity.this);
            break;
        }

        // A cancelled load keeps the previous list, so the returned flag then reflects the old
        // data.
        if (!isCancelled()) mBackupFiles = result;
        return mBackupFiles.HasFiles;
      } catch (Exception e) {
        // Any failure stores its message for the base class and reports no files found.
        mErrorMessage = e.getMessage();
      }

      return false;
    }

    @Override
    protected void onCancelled() {
      // AsyncTask cancellation alone does not stop the helper's folder scan, so it is told to
      // cancel explicitly.
      BackupFileHelper.Instance().cancelSearch();
      super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean foundFiles) {
      super.onPostExecute(foundFiles);

      // Search mode passes a null folder, so the label is left for setupDataInAdapter to set.
      if (mSpecifiedFolder != null) {
        mCurrentFolderTextView.setText(BackupFileHelper.Instance().getFolderDisplayName(mSpecifiedFolder, null));
      }

      // An empty default-folder load offers to search elsewhere; every other result goes straight
      // to the inherited mDataLoadResultProcessor.
      if (!foundFiles && mMode == FileLoadTask.ModeShowDefaultFolderFiles) {
        // Offer to search other folders, unless browsing for a folder

        if (mFileOperation != 9) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              AlertDialogHelper.DisplayMessage(SelectFileActivity.this,
                String.format(getString(R.string.backup_file_notfound_search_more),
                  BackupFileHelper.Instance().getBackupFolder(SelectFileActivity.this)),
                R.string.button_yes,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    mProgressDialog.show();
                    // Clearing CurrentFolder lets setupDataInAdapter adopt the folder of the first
                    // file found by the search.
                    CurrentFolder = "";
                    mFileLoadTask = new FileLoadTask(FileLoadTask.ModeSearchForFiles, null);
                    mFileLoadTask.execute();
                  }
                },
                R.string.button_no,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    runOnUiThread(mDataLoadResultProcessor);
                  }
                });
            }
          });
        }
      } else {
        runOnUiThread(mDataLoadResultProcessor);
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // The dialog is not shown on a finishing activity, where showing a window would fail.
      if (mProgressDialog != null && !isFinishing())
        mProgressDialog.show();
    }
  }
}
