package com.mirazo.SMSBackupRestore.utilities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.mirazo.SMSBackupRestore.IStringCallBack;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.NonDismissingAlertDialog;
import com.mirazo.SMSBackupRestore.controls.NonDismissingProgressDialog;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.OperationResult;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Instance fields hold the folder-picker callback, the selected files, the search-cancel flag and
 * the write-probe cache, so callers that go through Instance() all share them.
 */
public class BackupFileHelper {

	/**
	 * Created eagerly when the class loads; Instance() returns this object and no other instance
	 * is built in this class.
	 */
	private static BackupFileHelper mInstance = new BackupFileHelper();

	/**
	 * Static and never cleared here: getTempFile appends each file it hands out, and
	 * deleteAttachmentFiles walks the whole list, skipping entries that no longer exist on disk.
	 */
	private static List<File> mTempAttachmentFiles = new ArrayList<File>();

	/**
	 * Prefix test used throughout to route a path to the DocumentFile or ContentResolver branch
	 * instead of java.io.File.
	 */
	public static final String ContentProviderUriPrefix = "content://";

	/**
	 * Marks a backup file: listings accept only names ending in it, and fixFileName appends it
	 * when missing.
	 */
	public static final String FileNameSuffix = ".xml";
	private static final String AttachmentPrefix = "_temp_attachment_";
	/**
	 * readFileHeaders stops once it has read more than this many characters, so header parsing
	 * sees at most 301 characters of a file.
	 */
	private static final int HEADER_FILE_SIZE_MAX_LENGTH = 300;
	/**
	 * Request codes given to startActivityForResult and matched in processActivityResult:
	 * FolderRequestCode goes with the in-app file activity and LollipopStorageRequestCode with the
	 * system tree picker.
	 */
	static final int FolderRequestCode = 1;
	static final int LollipopStorageRequestCode = 2;
	/**
	 * Outcomes of getFolderWriteResult; the dialogs treat anything other than
	 * FolderWriteResultSuccessful as no write access.
	 */
	private static final int FolderWriteResultSuccessful = 0;
	private static final int FolderWriteResultFailed = 1;
	private static final int FolderWriteResultFailedKitkat = 2;

	/**
	 * Saved by the public showBackupFolderDialog and reused in processActivityResult, because the
	 * picker result arrives in a later Activity callback that has no other reference to the
	 * original callback.
	 */
	private IStringCallBack mFolderSelectionCallBack;
	/**
	 * Only stored and returned through setSelectedFiles and getSelectedFiles; nothing else in this
	 * class reads it.
	 */
	private List<BackupFile> mSelectedFiles;

	/**
	 * Set by initialize; it is the leaf folder name used to build the default backup folder,
	 * looked up inside a picked volume root, and matched during the folder search.
	 */
	private String mDefaultBackupFolderName = "";
	/**
	 * Reset at the start of each getBackupFilesInOtherFolders search and checked between folders;
	 * cancelSearch sets it.
	 */
	private boolean mCancelFileSearch = false;
	/**
	 * Cache for getCanWriteToSdCardDirectly: once the Initialized flag is set, the first probe's
	 * answer is returned on every later call, whatever path is passed.
	 */
	private boolean mCanWriteToSdCardDirectly = false;
	private boolean mCanWriteToSdCardDirectlyInitialized = false;

	/**
	 * Returns a singleton instance of BackupFileHelper
	 *
	 * @return BackupFileHelper- the singleton instance
	 */
	public static BackupFileHelper Instance() {
		return mInstance;
	}

	/**
	 * Checks whether a backup file exists.
	 *
	 * @param context- Android application Context
	 * @param filePath - Full path of the backup file
	 * @return true if the file exists, false otherwise
	 */
	public boolean backupExists(Context context, String filePath) {
		boolean exists;
		if (SdkHelper.hasLollipop() && filePath.startsWith(ContentProviderUriPrefix)) {
			DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(filePath));
			exists = file.exists();
		} else {
			File backupFile = new File(filePath);
			exists = backupFile.exists();
		}
		return exists;
	}

	/**
	 * Cancels an existing files search
	 */
	public void cancelSearch() {
		mCancelFileSearch = true;
	}

	/**
	 * Copies files from one folder to another.
	 *
	 * @param parentActivity      - Parent Activity
	 * @param otherFilesProgress  - Existing Progress dialog to display the progress (can be null)
	 * @param currentFolderName   - Full path of the existing folder name
	 * @param newFolderName       - Full path of the new folder where the files should be copied to
	 * @param fileCopyCompleteCallBack - Callback interface called after the copy operation. null if not needed
	 */
	public void copyFilesToNewLocation(final Activity parentActivity, final NonDismissingProgressDialog otherFilesProgress, final String currentFolderName, final String newFolderName,
	                                   final IStringCallBack fileCopyCompleteCallBack) {

		final ProgressDialog dialog1;
		// Reuses the caller's progress dialog when one is given, changing only its message;
		// otherwise builds an indeterminate dialog that cannot be cancelled by touch or back, so
		// the user waits until the copy ends.
		if (otherFilesProgress != null) {
			otherFilesProgress.setMessage(parentActivity.getString(R.string.copying_files));
			dialog1 = otherFilesProgress;
		} else {
			dialog1 = new ProgressDialog(parentActivity);
			dialog1.setMessage(parentActivity.getString(R.string.copying_files));
			dialog1.setIndeterminate(true);
			dialog1.setCanceledOnTouchOutside(false);
			dialog1.setCancelable(false);
		}
		dialog1.show();
		// The copy runs on a new thread so the UI thread stays free; only the callback and the
		// error dialog are posted back through runOnUiThread.
		Runnable loader = new Runnable() {
			@Override
			public void run() {
				boolean copySuccess = false;
				String failMessage = "";
				try {
					// copyFolder returns true or throws, so copySuccess stays false only when an
					// exception was caught and failMessage was filled from it.
					copySuccess = copyFolder(parentActivity, currentFolderName, newFolderName);
				} catch (Exception e) {
					failMessage = "Error Copying files from " + currentFolderName + " to " + newFolderName + "\n" + e.getMessage();
					LogHelper.logError(failMessage, e);
				}
				final String errorMessage = failMessage;
				// A NonDismissingProgressDialog has to be closed with dismissManually; the plain
				// dialog built above uses dismiss. The call is made from the worker thread.
				if (dialog1 instanceof NonDismissingProgressDialog) {
					((NonDismissingProgressDialog) dialog1).dismissManually();
				} else {
					dialog1.dismiss();
				}
				// The completion callback runs only after a successful copy; on failure the user
				// sees the error text and the callback is not called.
				if (copySuccess) {
					parentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (fileCopyCompleteCallBack != null) {
								fileCopyCompleteCallBack.invoke(newFolderName);
							}
						}
					});
				} else {
					parentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialogHelper.DisplayMessage(parentActivity, String.format(parentActivity.getString(R.string.file_copy_failed), errorMessage));
						}
					});
				}
			}
		};
		Thread thread = new Thread(null, loader, "fileCopyThread");
		thread.start();
	}

	/**
	 * Creates an InputStream for reading from a file.
	 *
	 * @param context-  Android application Context
	 * @param filePath - Full path of the file that needs to be opened for reading
	 * @return InputStream for reading a file
	 * @throws FileNotFoundException if the file could not be opened for reading
	 */
	public InputStream createInputStream(Context context, String filePath) throws FileNotFoundException {
		InputStream fileInputStream;
		if (filePath.startsWith(ContentProviderUriPrefix)) {
			fileInputStream = context.getContentResolver().openInputStream(Uri.parse(filePath));
		} else {
			fileInputStream = new FileInputStream(filePath);
		}
		return fileInputStream;
	}

	/**
	 * Creates an OutputStream for writing to a file.
	 *
	 * @param context-  Android application Context
	 * @param filePath - Full path of the file that needs to be opened for writing
	 * @return OutputStream for writing a file
	 * @throws FileNotFoundException if the file could not be opened for writing
	 */
	public OutputStream createOutputStream(Context context, String filePath) throws FileNotFoundException {
		OutputStream fileOutputStream;
		if (filePath.startsWith(ContentProviderUriPrefix)) {
			fileOutputStream = context.getContentResolver().openOutputStream(Uri.parse(filePath));
		} else {
			fileOutputStream = new FileOutputStream(filePath);
		}
		return fileOutputStream;
	}

	/**
	 * Deletes the temporary attachment files created by getTempFile
	 */
	public void deleteAttachmentFiles(Context context) {
		// An exception stops the loop and is logged, so later files in the list can stay on disk;
		// a false return from deleteFile is ignored, and the list itself is left as it is.
		try {
			if (mTempAttachmentFiles != null && mTempAttachmentFiles.size() > 0) {
				for (File fileToDelete : mTempAttachmentFiles) {
					if (fileToDelete.exists()) {
						deleteFile(context, fileToDelete.getAbsolutePath());
					}
				}
			}
		} catch (Exception ex) {
			LogHelper.logError("Couldn't delete temp attachment files", ex);
		}
	}

	/**
	 * Deletes a backup file.
	 *
	 * @param context- Android application Context
	 * @param fileName - Full path of the file that needs to be deleted
	 * @throws IOException
	 * @return true if the file was successfully deleted
	 */
	public boolean deleteFile(Context context, String fileName) throws IOException {
		// Returns false rather than throwing when the file is missing or its delete reports
		// failure; of the calls here only MediaFileHelper's delete declares IOException.
		boolean success = false;
		if (SdkHelper.hasLollipop() && fileName.startsWith(ContentProviderUriPrefix)) {
			DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(fileName));
			if (file.exists()) {
				if (file.delete()) {
					success = true;
				}
			}
		} else {
			File file = new File(fileName);
			if (file.exists()) {
				// Files that isFileNotDirectlyWritable flags are deleted through MediaFileHelper
				// instead of File.delete.
				if (isFileNotDirectlyWritable(context, file)) {
					success = MediaFileHelper.Instance().delete(context, file);
				} else {
					if (file.delete()) {
						success = true;
					}
				}
			}
		}
		return success;
	}

	/**
	 * Deletes multiple backup files.
	 *
	 * @param context- Android application Context
	 * @param backupFiles - List of backup files to be deleted.
	 * @return result of the operation
	 * @throws CustomException
	 */
	public OperationResult deleteFiles(Context context, List<BackupFile> backupFiles) throws CustomException {
		// Counts each file as successful or failed; an IOException aborts the batch as a
		// CustomException, so files already deleted stay deleted and no result is returned.
		// Example: three files where the second is missing give 2 successful and 1 failed.
		OperationResult result = new OperationResult();
		int failedCount = 0;
		int successfulCount = 0;
		for (BackupFile backupFile : backupFiles) {
			String fileName = backupFile.getFullPath();
			boolean deleteFile;
			try {
				deleteFile = deleteFile(context, fileName);
			} catch (IOException e) {
				LogHelper.logError("Couldn't delete file: " + fileName, e);
				throw new CustomException(e.getMessage());
			}
			if (deleteFile) {
				++successfulCount;
			} else {
				++failedCount;
			}
		}
		result.setFailed(failedCount);
		result.setSuccessful(successfulCount);

		return result;
	}

	/**
	 * Deletes backup files older than a particular date.
	 *
	 * @param deleteFilesBeforeDate- Date before which all backup files should be deleted
	 * @return number of files deleted
	 * @throws CustomException
	 */
	public Integer deleteOldFiles(long deleteFilesBeforeDate, Context context) throws CustomException {
		// getFolders is false, so only files come back and folders are never deleted here.
		BackupFileListResult files = getBackupFilesInDefaultFolder(context, false);
		int fileCount;
		if (files.HasFiles == false) {
			fileCount = 0;
		} else {
			fileCount = 0;
			for (BackupFile fileToDelete : files.Files) {
				// Only files strictly older than the cut-off are removed, and any name starting
				// with an underscore is kept, which covers names built with AttachmentPrefix.
				if (fileToDelete.getLastModified() < deleteFilesBeforeDate && fileToDelete.getFileName().startsWith("_") == false) {
					try {
						// Counted only when deleteFile reports success.
						if (deleteFile(context, fileToDelete.getFullPath())) {
							fileCount++;
						}
					} catch (IOException e) {
						LogHelper.logError("Couldn't delete file: " + fileToDelete.getFullPath(), e);
						throw new CustomException(e.getMessage());
					}
				}
			}
		}
		return fileCount;
	}

	/**
	 * Fixes a file name by replacing all invalid characters with _
	 *
	 * @param fileNameToFix      - String file name to be validated
	 * @param defaultNameIfEmpty - Default value if the fixed file name is empty
	 * @return Valid file name
	 */
	public String fixFileName(String fileNameToFix, String defaultNameIfEmpty) {
		// Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe and
		// newline each become an underscore. Example: "my:back/up" gives "my_back_up", and the
		// next step makes it "my_back_up.xml".
		fileNameToFix = fileNameToFix.replaceAll("[\\\\/:*?\"<>|\n]", "_");
		if (fileNameToFix.endsWith(FileNameSuffix) == false) {
			fileNameToFix = fileNameToFix + FileNameSuffix;
		}
		// An empty input has become ".xml" by this point and is replaced by defaultNameIfEmpty; a
		// name that already ended in .xml is kept as it is.
		if (TextUtils.isEmpty(fileNameToFix) || fileNameToFix.equalsIgnoreCase(FileNameSuffix)) {
			fileNameToFix = defaultNameIfEmpty;
		}
		return fileNameToFix;
	}

	/**
	 * Determines whether a folder contains any valid backup files
	 *
	 * @param context-    Android application Context
	 * @param folderName - Full path of the folder to search in
	 * @return boolean - true if backup files found, false otherwise
	 */
	@SuppressLint("NewApi")
	public boolean folderContainsFiles(Context context, String folderName) {
		boolean foundFile;
		// Stops at the first regular file ending in .xml. When the File branch cannot list the
		// folder, listFiles returns null, as for a missing or unreadable folder, and the result is
		// true rather than false.
		if (SdkHelper.hasLollipop() && folderName.startsWith(ContentProviderUriPrefix)) {
			DocumentFile pickedDir = getDocumentFileFromTreeUri(context, folderName);
			foundFile = false;
			for (DocumentFile file : pickedDir.listFiles()) {
				if (file.isFile() && file.getName().endsWith(FileNameSuffix)) {
					foundFile = true;
					break;
				}
			}
		} else {
			File folder = new File(folderName);
			File[] files = folder.listFiles();
			if (files != null) {
				foundFile = false;
				for (File file : files) {
					if (file.isFile() && file.getName().endsWith(FileNameSuffix)) {
						foundFile = true;
						break;
					}
				}
			} else {
				foundFile = true;
			}
		}
		return foundFile;
	}

	/**
	 * Gets the name of the archive backup file.
	 *
	 * @param context-    Android application Context
	 * @param backupMode- Indicates whether messages or calls are being backed up
	 * @return file name
	 */
	public String getBackupArchiveFileName(Context context, int backupMode) {
		// The names come from preferences with fixed fallbacks, so the result is the user's
		// archive file name or, when unset, sms.xml or calls.xml.
		String fileName;

		// The calls mode selects the calls archive name; every other mode uses the SMS archive name.
		if (backupMode == BackupProcessor.BACKUP_MODE_CALLS) {
			fileName = PreferenceHelper.getStringPreference(context,
					"calls_archive_filename", "calls" + FileNameSuffix);
		} else {
			fileName = PreferenceHelper.getStringPreference(context,
					"Archive Filename", "sms" + FileNameSuffix);
		}

		return fileName;
	}

	/**
	 * Gets the name of the backup file.
	 *
	 * @param context-    Android application Context
	 * @param backupMode- Indicates whether messages or calls are being backed up
	 * @return file name
	 */
	public String getBackupFileName(Context context, int backupMode) {
		String fileName;
		// Archive mode reuses one fixed name for each kind of backup; otherwise each call builds a
		// new time-stamped name through getBackupNewFileName.
		Boolean useArchiveMode = PreferenceHelper.getBooleanPreference(context, "Use Archive Mode");
		if (useArchiveMode) {
			fileName = getBackupArchiveFileName(context, backupMode);
		} else {
			fileName = getBackupNewFileName(context, backupMode);
		}
		return fileName;
	}

	/**
	 * Gets all the backup files in the default backup folder.
	 *
	 * @param context-    Android application Context
	 * @param getFolders - boolean value indicating whether writable folders should also be returned
	 * @return the list of backup files found
	 */
	public BackupFileListResult getBackupFilesInDefaultFolder(Context context, boolean getFolders) {
		// Resolves the folder through getBackupFolder, so a stored preference takes priority over
		// the default folder.
		return getBackupFilesInFolder(context, getBackupFolder(context),
				getFolders);
	}

	/**
	 * Gets all the backup files in a folder.
	 *
	 * @param context-    Android application Context
	 * @param folderName - name of the folder to search
	 * @param getFolders - boolean value indicating whether writable folders should also be returned
	 * @return the list of backup files found
	 */
	@SuppressLint("NewApi")
	public BackupFileListResult getBackupFilesInFolder(final Context context, String folderName, final boolean getFolders) {
		// Fills listToReturn in listing order. HasFiles becomes true only when at least one .xml
		// file was added, so a result holding only folders still reports no files.
		BackupFileListResult result = new BackupFileListResult();
		final List<BackupFile> listToReturn = new ArrayList<BackupFile>();
		// Content URIs need SdkHelper.hasLollipop(); the tree branch has no hidden-entry check,
		// while the File branch below skips hidden entries.
		if (SdkHelper.hasLollipop() && folderName.startsWith(ContentProviderUriPrefix)) {
			DocumentFile pickedDir = getDocumentFileFromTreeUri(context, folderName);
			for (DocumentFile pathname : pickedDir.listFiles()) {
				if ((getFolders && pathname.isDirectory() && pathname.canWrite()) || ((pathname.isFile()) && pathname.getName().endsWith(FileNameSuffix))) {
					if (pathname.isDirectory()) {
						listToReturn.add(new BackupFile(folderName, pathname.getName(), pathname.lastModified(), true));
					} else {
						BackupFile backupFile = new BackupFile(folderName, pathname.getName(),
								pathname.lastModified(), false, getFileSizeKBString(pathname.length()));
						// setFileDetails reads the start of each file, so listing a folder opens
						// every matching backup.
						setFileDetails(context, backupFile);
						listToReturn.add(backupFile);
					}
					if (pathname.isFile()) {
						result.HasFiles = true;
					}
				}
			}
		} else {
			File folder = new File(folderName);
			// The FileFilter acts as a visitor: it records matches into listToReturn and always
			// returns false, so the array listFiles builds is empty and discarded. If the folder
			// cannot be listed, the filter never runs and the list stays empty.
			folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isHidden() == false && ((getFolders && pathname.isDirectory() && pathname.canWrite()) || ((pathname.isFile()) && pathname.getName().endsWith(FileNameSuffix)))) {
						if (pathname.isDirectory()) {
							listToReturn.add(new BackupFile(folderName, pathname.getName(), pathname.lastModified(), true));
						} else {
							BackupFile backupFile = new BackupFile(folderName, pathname.getName(),
									pathname.lastModified(), false, getFileSizeKBString(pathname.length()));
							setFileDetails(context, backupFile);
							listToReturn.add(backupFile);
						}
						if (pathname.isFile()) {
							result.HasFiles = true;
						}
					}
					return false;
				}
			});
		}
		result.Files = listToReturn;

		return result;
	}

	/**
	 * Gets all valid backup files in other folders if the default backup folder does not contain any files
	 *
	 * @param context-    Android application Context
	 * @return the list of backup files found
	 */
	public BackupFileListResult getBackupFilesInOtherFolders(Context context) {
		// The flag is reset first so an earlier cancel does not stop this search; a later
		// cancelSearch takes effect before the next folder is scanned, not in the middle of one.
		mCancelFileSearch = false;
		List<File> folders = getProbableFoldersWithBackups();
		if (folders.size() > 0) {
			// Returns the first folder whose listing contains a backup file, and later folders are
			// not scanned. An empty result comes back when no folder matches or the search was
			// cancelled.
			for (int x = 0; x < folders.size() && mCancelFileSearch == false; x++) {
				BackupFileListResult result = getBackupFilesInFolder(context, folders.get(x).getAbsolutePath(), false);
				if (result.HasFiles) {
					return result;
				}
			}
		}
		return new BackupFileListResult();
	}

	/**
	 * Gets the selected backup folder.
	 *
	 * @param context-    Android application Context
	 * @return the selected backup folder
	 */
	public String getBackupFolder(Context context) {
		// A stored path gets a trailing slash unless it is a content URI, so a file name can be
		// appended directly; "/sdcard/Backups" becomes "/sdcard/Backups/". An unset preference
		// falls back to getDefaultBackupFolder().
		String folder = PreferenceHelper.getStringPreference(context,
				"Backup Folder");
		if (!TextUtils.isEmpty(folder)) {
			if (!folder.endsWith("/") && !folder.startsWith(ContentProviderUriPrefix)) {
				folder = folder + "/";
			}
		} else {
			folder = getDefaultBackupFolder();
		}
		return folder;
	}

	/**
	 * Gets the name of the backup file when archive mode is not being used.
	 *
	 * @param context-    Android application Context
	 * @param backupMode- Indicates whether messages or calls are being backed up
	 * @return the name of the backup file
	 */
	public String getBackupNewFileName(Context context, int backupMode) {
		// An unset date-format preference falls back to R.string.default_date_format;
		// SimpleDateFormat throws IllegalArgumentException for a pattern it cannot parse, and
		// nothing here catches it.
		String dateFormat = PreferenceHelper.getStringPreference(context,
				"Filename Date Format");
		if (TextUtils.isEmpty(dateFormat)) {
			dateFormat = context.getString(R.string.default_date_format);
		}
		String mode;
		if (backupMode == BackupProcessor.BACKUP_MODE_CALLS) {
			mode = "calls";
		} else {
			mode = "sms";
		}
		// Locale.US keeps the date digits ASCII whatever the device locale. The calls mode gives a
		// "calls-" prefix; any other mode gives "sms-".
		return mode + "-" + new SimpleDateFormat(dateFormat, Locale.US).format(new Date()) + FileNameSuffix;
	}

	/**
	 * Gets the GUID associated with the backup set.
	 *
	 * @param backupMode-  Indicates whether messages or calls are being backed up
	 * @param backupFile- the backup file being processed
	 * @param context-     Android application Context
	 * @return the GUID
	 */
	public String getBackupSetGuid(int backupMode, BackupFile backupFile, Context context) {
		// A null file gives an empty string without building a reader or parser.
		if (backupFile == null) {
			return "";
		}
		KXmlParser parser = new KXmlParser();
		String fullFileName = backupFile.getFullPath();
		try {
			// Only the header snippet from readFileHeaders is parsed, so the root tag has to begin
			// within the first 301 characters for its attribute to be read.
			parser.setInput(new StringReader(readFileHeaders(context, backupFile)));
			int eventType = parser.getEventType();
			String backupSetKey = "";
			// Only the messages and calls modes look for a root tag; the none mode returns an empty GUID at once.
			switch (backupMode) {

				case BackupProcessor.BACKUP_MODE_MESSAGES:
					backupSetKey = "smses";
					break;

				case BackupProcessor.BACKUP_MODE_CALLS:
					backupSetKey = "calls";
					break;

				case BackupProcessor.BACKUP_MODE_NONE:
					return "";
			}
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tagName = parser.getName();
					LogHelper.logInfo("StartTag: " + tagName);
					// Returns the backup_set attribute of the first start tag whose name equals
					// the key; per the XmlPullParser contract this is null when that attribute is
					// absent.
					if (tagName.equals(backupSetKey)) {
						return parser.getAttributeValue("", "backup_set");
					}
				}
				eventType = parser.next();
			}
		} catch (FileNotFoundException e) {
			// Read and parse failures are logged and fall through to the empty-string result
			// below.
			LogHelper.logInfo("Could not find file - " + fullFileName);
		} catch (XmlPullParserException xex) {
			LogHelper.logError("Unable to open XML when attempting to retrieve backup GUID", xex);
		} catch (IOException ioex) {
			LogHelper.logError("Error processing the XML file ", ioex);
		}
		return "";
	}

	/**
	 * Gets a value indicating whether files can be written to the device's SD card.
	 *
	 * @param context-           Android application Context
	 * @param externalStoragePath- External storage path
	 */
	public boolean getCanWriteToSdCardDirectly(Context context, String externalStoragePath) {
		if (mCanWriteToSdCardDirectlyInitialized) {
			return mCanWriteToSdCardDirectly;
		}
		// The flag is set before probing, so a call with an empty path also fixes the cached
		// answer at its initial false for every later call.
		mCanWriteToSdCardDirectlyInitialized = true;
		if (!TextUtils.isEmpty(externalStoragePath)) {
			File tempFileName = new File(externalStoragePath + File.separatorChar + "_backup_restore_temp_file.txt");
			try {
				// Any createNewFile call that does not throw counts as writable, including one
				// that returns false because the file already exists.
				tempFileName.createNewFile();
				mCanWriteToSdCardDirectly = true;
			} catch (Exception ex) {
				LogHelper.logError("Error Creating Test File");
				String message = ex.getMessage();
				// Only access-denied or read-only messages mean not writable; any other exception,
				// or one with no message, still counts as writable.
				if (!TextUtils.isEmpty(message) && (message.contains("EACCES") || message.contains("EROFS") || message.toLowerCase(Locale.US).contains("permission denied"))) {
					mCanWriteToSdCardDirectly = false;
				} else {
					mCanWriteToSdCardDirectly = true;
				}
			} finally {
				// The probe file is removed whether or not creating it succeeded.
				try {
					if (tempFileName.exists()) {
						tempFileName.delete();
					}
				} catch (Exception ex) {
					LogHelper.logDebug("Couldn't delete temp file:" + tempFileName.getAbsolutePath(), ex);
				}
			}
		}
		return mCanWriteToSdCardDirectly;
	}

	/**
	 * Gets the canonical path of a file.
	 *
	 * @param file - file for which the path needs to be obtained
	 * @return canonical path
	 */
	public static String getCanonicalPath(File file) {
		// Falls back to the absolute path when canonical resolution fails, so the result is never
		// null.
		String canonicalPath;
		try {
			canonicalPath = file.getCanonicalPath();
		} catch (IOException e) {
			LogHelper.logDebug("Couldn't get CanonicalPath of File: " + file, e);
			canonicalPath = file.getAbsolutePath();
		}
		return canonicalPath;
	}

	/**
	 * Gets the default backup folder.
	 *
	 * @return the default backup folder
	 */
	public String getDefaultBackupFolder() {
		// Wraps the name set by initialize in slashes under the external storage root; with root R
		// and name "Backups" the result is R/Backups/.
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + mDefaultBackupFolderName + "/";
	}

	/**
	 * Gets the direct file path of a file represented by a content provider Uri.
	 *
	 * @param context-  Android application Context
	 * @param filePath - Uri of the file to be searched
	 * @return the direct file path
	 */
	public String getDirectFilePath(Context context, String filePath) {
		String resolvedPath = filePath;
		// Maps a document URI to a java.io path: it takes the text after the last slash, splits it
		// at the first encoded colon, decodes the rest and tests candidate paths. Example:
		// ".../primary%3AFolder%2Fsms.xml" gives volume "primary" and "Folder/sms.xml", which is
		// tried under the external storage directory.
		if (SdkHelper.hasLollipop() && filePath.startsWith(ContentProviderUriPrefix)) {
			try {
				LogHelper.logDebug("Trying to find direct path of: " + filePath);
				DocumentFile document = DocumentFile.fromSingleUri(context, Uri.parse(filePath));
				if (document != null && document.exists()) {
					int lastIndexOfSlash = filePath.lastIndexOf('/');
					if (lastIndexOfSlash > 0) {
						String partPath = filePath.substring(lastIndexOfSlash + 1);
						int indexOf3A = partPath.indexOf("%3A");
						if (indexOf3A > 0) {
							String sdCardPart = partPath.substring(0, indexOf3A);
							String filePathPart = partPath.substring(indexOf3A + 3);
							filePathPart = filePathPart.replace("%2F", "/");
							filePathPart = URLDecoder.decode(filePathPart, "UTF-8");
							File[] externalFolders = ExternalStorageHelperKitKat.getExternalStorageCardPaths(context);
							if (externalFolders != null && !sdCardPart.equals("primary")) {
								// For any volume other than primary, the first card path is tried
								// first and then the primary storage root; findFilePath accepts a
								// candidate only if its length and modified time equal the
								// document's.
								resolvedPath = findFilePath(externalFolders[0] + "/" + filePathPart, document.length(), document.lastModified());
								if (resolvedPath == null) {
									resolvedPath = findFilePath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePathPart,
											document.length(), document.lastModified());
								}
							} else {
								resolvedPath = findFilePath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePathPart,
										document.length(), document.lastModified());
							}
						}
					}
				}
			} catch (Exception ex) {
				LogHelper.logError("Could not get the local File", ex);
			}
		}
		// Non-content input comes back unchanged, as does any URI with no encoded colon or one
		// that throws; a parsed URI with no matching candidate gives null.
		return resolvedPath;
	}

	/**
	 * Gets the DocumentFile associated with a Uri.
	 *
	 * @param context- Android application Context
	 * @param folderName - Uri of the folder
	 * @return the corresponding DocumentFile
	 */
	public DocumentFile getDocumentFileFromTreeUri(Context context, String folderName) {
		Uri treeUri = Uri.parse(folderName);
		DocumentFile pickedDir;

		// URIs that address a document inside a granted tree are built directly with the
		// tree-document constructor so the DocumentFile keeps that exact URI, while bare tree URIs
		// use fromTreeUri. If the reflective construction fails, the error is logged and null is
		// returned.
		if (folderName.contains("/document/")) {
			pickedDir = null;
			LogHelper.logDebug("Trying work-around to get the correct folder");
            /*
             * Work around:
             * Using reflection to access the private TreeDocumentFile() class
             * and construct the DocumentFile for this Uri manually.
             */
			try {
				Class<?> c = Class.forName("android.support.v4.provider.TreeDocumentFile");
				Constructor<?> constructor = c.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
				constructor.setAccessible(true);
				LogHelper.logDebug("folderName=" + folderName);
				// The parent argument is null, so the DocumentFile built here has no parent.
				pickedDir = (DocumentFile) constructor.newInstance(null, context, treeUri);
				LogHelper.logDebug("pickedDir2=" + pickedDir.getUri());
			} catch (Exception ex) {
				LogHelper.logError("Could not load files", ex);
			}
		} else {
			pickedDir = DocumentFile.fromTreeUri(context, treeUri);
		}
		return pickedDir;
	}

	/**
	 * Gets the size of a file as number of bytes.
	 *
	 * @param context- Android application Context
	 * @param filePath - full path or Uri
	 * @return the file size in bytes
	 */
	public long getFileSizeBytes(Context context, String filePath) {
		long length;
		try {
			// Content paths are resolved with getDocumentFileFromTreeUri rather than
			// fromSingleUri; any exception, including one from a null lookup, yields 0.
			if (filePath.startsWith(ContentProviderUriPrefix)) {
				DocumentFile file = getDocumentFileFromTreeUri(context, filePath);
				length = file.length();
			} else {
				File fileObject = new File(filePath);
				length = fileObject.length();
			}
		} catch (Exception ex) {
			LogHelper.logError("Could not find file size", ex);
			length = 0;
		}
		return length;
	}

	/**
	 * Gets the size of a file as number of kilobytes.
	 *
	 * @param context- Android application Context
	 * @param filePath - full path or Uri
	 * @return the file size in KB
	 */
	public long getFileSizeKB(Context context, String filePath) {
		long sizeKb;
		try {
			if (filePath.startsWith(ContentProviderUriPrefix)) {
				DocumentFile file = getDocumentFileFromTreeUri(context, filePath);
				// Integer division truncates, so 2047 bytes give 1 KB; the int cast narrows the
				// value before it is widened back to long.
				sizeKb = (int) (file.length() / 1024);
			} else {
				File fileObject = new File(filePath);
				sizeKb = (int) (fileObject.length() / 1024);
			}
		} catch (Exception ex) {
			LogHelper.logError("Could not find file size", ex);
			sizeKb = 0;
		}
		return sizeKb;
	}

	/**
	 * Gets the size of a file as a formatted string.
	 *
	 * @param fileName- full path of the file
	 * @return the file size as a formatted string (eg. 1.3 MB)
	 */
	public static String getFileSizeKBString(String fileName) {
		String fileSize;
		try {
			// File.length returns 0 for a missing file, so that case shows "0 B"; "N/A" appears
			// only when an exception is thrown.
			File file = new File(fileName);
			long bytes = file.length();
			fileSize = getFileSizeKBString(bytes);
		} catch (Exception ex) {
			LogHelper.logError("Couldn't get size for file: " + fileName, ex);
			fileSize = "N/A";
		}
		return fileSize;
	}

	/**
	 * Gets the size of a file as a formatted string.
	 *
	 * @param bytes- size of the file in bytes
	 * @return the file size as a formatted string (eg. 1.3 MB)
	 */
	public static String getFileSizeKBString(long bytes) {
		String fileSize;
		int unit = 1024;
		if (bytes < unit) {
			fileSize = bytes + " B";
		} else {
			// exp counts the whole powers of 1024 in bytes and picks the unit letter. Example:
			// 1536 gives exp 1, 'K' and "1.5 KB"; 5,000,000 gives a log ratio of about 2.22, exp
			// 2, 'M' and "4.8 MB"; 500 stays "500 B".
			int exp = (int) (Math.log(bytes) / Math.log(unit));
			char pre = ("KMGTPE").charAt(exp - 1);
			fileSize = String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
		}
		return fileSize;
	}

	/**
	 * Gets the user friendly name of a folder represented by a Uri.
	 *
	 * @param folderUri- Uri of the folder
	 * @param givenName--  name of the folder as returned by the Storage Framework picker
	 * @return the user friendly name of the folder
	 */
	public String getFolderDisplayName(String folderUri, String givenName) {
		String folderDisplayName;
		if (TextUtils.isEmpty(folderUri)) {
			folderDisplayName = givenName;
		} else if (!folderUri.startsWith(ContentProviderUriPrefix)) {
			folderDisplayName = folderUri;
		} else {
			String folderPart;
			// Searching back from the last index finds the final slash, just as a plain
			// lastIndexOf would; a URI with no slash after position 0 shows the given name with
			// the raw URI.
			int indexOfLastSlash = folderUri.lastIndexOf('/', folderUri.length() - 1);
			if (indexOfLastSlash <= 0) {
				if (!TextUtils.isEmpty(givenName)) {
					folderDisplayName = givenName + " (" + folderUri + ")";
				} else {
					folderDisplayName = folderUri;
				}
			} else {
				// The kept part includes the slash. Example: ".../tree/primary%3ABackups" gives
				// "/primary%3ABackups", decoded to "/primary:Backups" and then "/primary/Backups";
				// with givenName "Backups" the result is "Backups (/primary/Backups)".
				folderPart = folderUri.substring(indexOfLastSlash, folderUri.length());
				try {
					folderPart = URLDecoder.decode(folderPart, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					LogHelper.logError("Couldn't decode Url " + folderPart, e);
				}
				folderPart = folderPart.replace(":", "/");
				if (TextUtils.isEmpty(givenName)) {
					folderDisplayName = folderPart;
				} else {
					folderDisplayName = givenName + " (" + folderPart + ")";
				}
			}
		}
		return folderDisplayName;
	}

	public List<BackupFile> getSelectedFiles() {
		return mSelectedFiles;
	}

	/**
	 * Gets a temporary file that can be used to send as an attachment.
	 *
	 * @param context-          Android application Context
	 * @param originalFileName- name of the original attachment file
	 * @return the temporary file
	 */
	public File getTempFile(Context context, String originalFileName) {
		// Names are the attachment prefix, the current time in the default pattern and the
		// original name, such as _temp_attachment_<time>report.xml. Each returned File is recorded
		// for deleteAttachmentFiles; the file itself is not created here.
		String dateFormat = context.getString(R.string.default_date_format);
		File folder;
		if (SdkHelper.hasKitKat()) {
			folder = ExternalStorageHelperKitKat.getFolderForAttachments();
		} else {
			folder = new File(getDefaultBackupFolder());
		}

		if (!folder.exists()) {
			folder.mkdirs();
		}

		File fileToReturn = new File(folder, AttachmentPrefix + new SimpleDateFormat(dateFormat, Locale.US).format(new Date()) + originalFileName);
		mTempAttachmentFiles.add(fileToReturn);
		return fileToReturn;
	}

	/**
	 * Initializes the helper.
	 *
	 * @param defaultBackupFolderName- Default backup folder name
	 */
	public void initialize(String defaultBackupFolderName) {
		// Has to run before getDefaultBackupFolder, the folder dialogs, the picker result handling
		// or the folder search use the name.
		mDefaultBackupFolderName = defaultBackupFolderName;
	}


	/**
	 * Determines whether a file is on the external SD card (outside the app folder) and cannot be written directly,
	 * in which case it needs to be written using the MediaFile interface.
	 *
	 * @param context-    Android application Context
	 * @param file- File to be examined
	 * @return true if the file cannot be written directly
	 */
	public boolean isFileNotDirectlyWritable(Context context, File file) {
		// Returns true only when SdkHelper.hasKitKat() holds, storage paths are reported, the file
		// lies outside the second path but inside the first, and a write probe on that first path
		// fails. Both the absolute and the canonical path are compared so that linked locations
		// match as well.
		boolean result = false;

		if (SdkHelper.hasKitKat()) {
			File[] folders = ExternalStorageHelperKitKat.getExternalStorageCardPaths(context);
			if (folders != null) {
				ExternalStorageHelperKitKat.logExternalStorageProperties(file);
				String externalStoragePath = folders[1].getAbsolutePath();
				if (!file.getAbsolutePath().startsWith(externalStoragePath) && !getCanonicalPath(file).startsWith(externalStoragePath)) {
					externalStoragePath = folders[0].getAbsolutePath();
					if (file.getAbsolutePath().startsWith(externalStoragePath) || getCanonicalPath(file).startsWith(externalStoragePath)) {
						result = !getCanWriteToSdCardDirectly(context, externalStoragePath);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Handles the logic after a user has returned from the folder selection dialog.
	 *
	 * @param parentActivity-       Parent Activity
	 * @param requestCode           - reqestCode passed to startActivityForResult
	 * @param resultCode- resultCode for the operation
	 * @param resultIntent-          Intent containing data about the operation
	 * @param selectFileActivityIntent      - Intent used to start SelectFileActivity
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void processActivityResult(final Activity parentActivity, int requestCode, int resultCode, Intent resultIntent,
	                                  Intent selectFileActivityIntent) {
		String folder = null;
		String folderDisplayName = null;

		// In-app file activity result: the URI's path is used as it is, and a cancelled or empty
		// pick reopens the dialog on the current backup folder.
		if (requestCode == FolderRequestCode) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = resultIntent.getData();
				if (uri != null) {
					folder = uri.getPath();
				}
			}
			if (TextUtils.isEmpty(folder)) {
				folder = getBackupFolder(parentActivity);
			}
			showBackupFolderDialog(parentActivity, folder, folder, selectFileActivityIntent, mFolderSelectionCallBack);

		} else if (requestCode == LollipopStorageRequestCode) {
			// System tree picker result: the folder is stored as the tree URI's string, with the
			// picked directory's name for display.
			if (resultCode == Activity.RESULT_OK) {
				Uri treeUri = resultIntent.getData();
				DocumentFile pickedDir = DocumentFile.fromTreeUri(parentActivity, treeUri);
				LogHelper.logDebug("processActivityResult got folder: " + pickedDir.getName() + " with Uri: " + treeUri);
				// The grant is made persistable so read and write access to the tree stays after
				// the app restarts.
				parentActivity.getContentResolver().takePersistableUriPermission(treeUri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				folder = treeUri.toString();
				folderDisplayName = pickedDir.getName();
				// A URI ending in the encoded colon points at a volume root. Inside it, a writable
				// directory with the default folder name is reused or a new one is created, so
				// backups do not land in the root; a writable file with that name keeps the root.
				if (folder.endsWith("%3A")) {
					boolean foundOurFolder = false;
					for (DocumentFile file : pickedDir.listFiles()) {
						if (file.canWrite() && file.getName().equals(mDefaultBackupFolderName)) {
							if (file.isDirectory()) {
								folder = new BackupFile(treeUri.toString(), mDefaultBackupFolderName, 0, true).getFullPath();
								folderDisplayName = mDefaultBackupFolderName;
							}
							foundOurFolder = true;
							break;
						}
					}
					if (!foundOurFolder) {
						try {

							pickedDir = pickedDir.createDirectory(mDefaultBackupFolderName);
							folder = new BackupFile(treeUri.toString(), mDefaultBackupFolderName, 0, true).getFullPath();
							folderDisplayName = pickedDir.getName();
						} catch (Exception ex) {
							LogHelper.logError("Could not create a folder, using storage root", ex);
						}
					}
				}
			}
			// A cancelled picker leaves folder null, so the dialog reopens on the current backup
			// folder, shown by its path.
			if (TextUtils.isEmpty(folder)) {
				folder = getBackupFolder(parentActivity);
				folderDisplayName = folder;
			}
			// mFolderSelectionCallBack comes from the earlier public showBackupFolderDialog call;
			// if that never ran, null is passed on.
			showBackupFolderDialog(parentActivity, folder, folderDisplayName, selectFileActivityIntent, mFolderSelectionCallBack);
		}
	}

	/**
	 * Sets additional details about the backup file.
	 *
	 * @param context-    Android application Context
	 * @param backupFile- File on which the details need to be set
	 */
	public boolean setFileDetails(Context context, BackupFile backupFile) {
		// Walks the start tags of the header snippet; the first smses or calls tag sets the flags,
		// the count text and the backup date, and returns true. Any other result sets the
		// invalid-file text and returns false.
		try {
			XmlPullParser parser = new KXmlParser();
			parser.setInput(new StringReader(readFileHeaders(context, backupFile)));
			int eventType = parser.getEventType();
			int elementCount = 0;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						if (name.equalsIgnoreCase("smses")) {
							backupFile.setHasMessages(true);
							String count = parser.getAttributeValue("", "count");
							// -1 marks an absent or unparsable count, so the display code below
							// can tell it apart from a real zero.
							int messageCount = -1;
							if (!TextUtils.isEmpty(count)) {
								LogHelper.logDebug("Found count string: " + count);
								try {
									messageCount = Integer.parseInt(count);
								} catch (NumberFormatException ex) {
									LogHelper.logDebug("Could not parse count to an integer: " + count);
								}
							}
							count = parser.getAttributeValue("", "calls");
							int callsCount = -1;
							if (!TextUtils.isEmpty(count)) {
								LogHelper.logDebug("Found calls count string: " + count);
								try {
									callsCount = Integer.parseInt(count);
									// hasCalls is set from this attribute only when it parses, and
									// is true only for a positive number.
									backupFile.setHasCalls(callsCount > 0);
								} catch (NumberFormatException ex) {
									LogHelper.logDebug("Could not parse calls count to an integer: " + count);
								}
							}
							// Example: count="120" with calls="5" gives the combined
							// messages-and-calls text when hasCalls() is true; with only one count
							// parsed, that count's own text is used.
							if (backupFile.hasCalls()) {
								if (messageCount >= 0 && callsCount >= 0) {
									backupFile.setRecordsCountForDisplay(String.format(context.getString(R.string.number_of_messages_and_calls), messageCount, callsCount));
								} else {
									if (messageCount >= 0) {
										backupFile.setRecordsCountForDisplay(String.format(context.getString(R.string.number_of_records), messageCount));
									} else if (callsCount >= 0) {
										backupFile.setRecordsCountForDisplay(String.format(context.getString(R.string.number_of_calls), callsCount));
									}
								}
							} else if (messageCount >= 0) {
								backupFile.setRecordsCountForDisplay(String.format(context.getString(R.string.number_of_records), messageCount));
							}
							// backup_date is parsed as a long; a bad value is logged and the date
							// is left unchanged.
							String backupDateString = parser.getAttributeValue("", "backup_date");
							if (!TextUtils.isEmpty(backupDateString)) {
								try {
									backupFile.setBackupDate(Long.parseLong(backupDateString));
								} catch (NumberFormatException ex) {
									LogHelper.logDebug("Could not parse backup date: " + backupDateString);
								}
							}
							return true;
						} else if (name.equalsIgnoreCase("calls")) {
							backupFile.setHasCalls(true);
							String count = parser.getAttributeValue("", "count");
							int callsCount = -1;
							if (!TextUtils.isEmpty(count)) {
								LogHelper.logDebug("Found calls count string: " + count);
								try {
									callsCount = Integer.parseInt(count);
								} catch (NumberFormatException ex) {
									LogHelper.logDebug("Could not parse calls count to an integer: " + count);
								}
							}
							if (callsCount >= 0) {
								backupFile.setRecordsCountForDisplay(String.format(context.getString(R.string.number_of_calls), callsCount));
							}
							String backupDateString = parser.getAttributeValue("", "backup_date");
							if (!TextUtils.isEmpty(backupDateString)) {
								try {
									backupFile.setBackupDate(Long.parseLong(backupDateString));
								} catch (NumberFormatException ex) {
									LogHelper.logDebug("Could not parse backup date: " + backupDateString);
								}
							}
							return true;
						} else {
							// Other start tags are counted 0, 1 and 2; at the fourth such tag
							// elementCount is 3 and the file is marked invalid, so at most three
							// other tags may come before the root.
							if (elementCount > 2) {
								backupFile.setRecordsCountForDisplay(context.getString(R.string.invalid_file));
								return false;
							}
							elementCount++;
						}
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception ex) {
			// Parse errors, including the end-of-input error a truncated snippet can raise, end
			// with the invalid-file text and false.
			LogHelper.logError("Couldn't get file Count", ex);
		}
		backupFile.setRecordsCountForDisplay(context.getString(R.string.invalid_file));
		return false;
	}

	public void setSelectedFiles(List<BackupFile> files) {
		mSelectedFiles = files;
	}

	/**
	 * Shows the backup folder selection dialog
	 *
	 * @param parentActivity-       Parent Activity
	 * @param selectFileActivityIntent      - Intent used to start SelectFileActivity
	 * @param callBack- Callback interface called after the operation completes
	 */
	public void showBackupFolderDialog(Activity parentActivity, Intent selectFileActivityIntent, IStringCallBack callBack) {
		// Stores the callback for processActivityResult before opening the dialog. An unset
		// preference passes an empty path, so the version-specific dialog picks its own starting
		// folder.
		mFolderSelectionCallBack = callBack;
		String folder;
		if (TextUtils.isEmpty(PreferenceHelper.getStringPreference(parentActivity,
				"Backup Folder"))) {
			folder = "";
		} else {
			folder = getBackupFolder(parentActivity);
		}
		showBackupFolderDialog(parentActivity, folder, folder, selectFileActivityIntent,
				callBack);
	}

	/**
	 * Replaces the old backup file with the current one by renaming the files.
	 *
	 * @param context-       Android application Context
	 * @param backupFolderPath                 - Full path of the folder where the files are located
	 * @param currentFileName  - Name of the file that gets renamed to oldFileName
	 * @param oldFileName - Name of the file that gets replaced
	 * @throws IOException
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	public void swapFiles(Context context, String backupFolderPath, String currentFileName, String oldFileName) throws IOException {
		// Uses oldFileName plus ".old" as a holding name: remove any leftover holding file, rename
		// old to it, rename current to old, then delete the holding file. Example: current
		// "new.xml" and old "sms.xml" end with new.xml's content as sms.xml and no sms.xml.old.
		// Failures are only logged, so the later steps still run.
		String renamedOldBackupFileName = oldFileName + ".old";
		if (SdkHelper.hasKitKat() && backupFolderPath.startsWith(ContentProviderUriPrefix)) {
			DocumentFile folder = getDocumentFileFromTreeUri(context, backupFolderPath);
			DocumentFile renamedOldBackupFile = folder.findFile(renamedOldBackupFileName);
			if (renamedOldBackupFile != null && renamedOldBackupFile.exists()) {
				if (!renamedOldBackupFile.delete()) {
					LogHelper.logWarn("Failed to delete renamedOldBackupFile " + renamedOldBackupFileName);
				}
			}

			DocumentFile oldBackupFile = folder.findFile(oldFileName);
			if (oldBackupFile != null && oldBackupFile.exists()) {
				if (!oldBackupFile.renameTo(renamedOldBackupFileName)) {
					LogHelper.logWarn("Failed to rename " + oldFileName + " to " + renamedOldBackupFileName);
				}
			}

			DocumentFile currentBackupFile = folder.findFile(currentFileName);
			if (currentBackupFile != null && currentBackupFile.exists()) {
				if (!currentBackupFile.renameTo(oldFileName)) {
					LogHelper.logWarn("Failed to rename " + currentFileName + " to " + oldFileName);
				}
			}

			renamedOldBackupFile = folder.findFile(renamedOldBackupFileName);
			if (renamedOldBackupFile != null && renamedOldBackupFile.exists()) {
				if (!renamedOldBackupFile.delete()) {
					LogHelper.logWarn("Failed to delete renamedOldBackupFile " + renamedOldBackupFileName);
				}
			}
		} else {
			// Plain paths are joined by concatenation, so backupFolderPath has to end with a slash
			// already.
			File renamedOldBackupFile = new File(backupFolderPath + renamedOldBackupFileName);
			File oldBackupFile = new File(backupFolderPath + oldFileName);
			File currentBackupFile = new File(backupFolderPath + currentFileName);

			// Only the holding file is probed; when it is reported as not directly writable, all
			// four steps run in the same order through MediaFileHelper.
			if (isFileNotDirectlyWritable(context, renamedOldBackupFile)) {
				MediaFileHelper.Instance().delete(context, renamedOldBackupFile);
				MediaFileHelper.Instance().rename(context, oldBackupFile, renamedOldBackupFile);
				MediaFileHelper.Instance().rename(context, currentBackupFile, oldBackupFile);
				MediaFileHelper.Instance().delete(context, renamedOldBackupFile);
			} else {
				if (renamedOldBackupFile.exists()) {
					if (!renamedOldBackupFile.delete()) {
						LogHelper.logWarn("Failed to delete renamedOldBackupFile " + renamedOldBackupFileName);
					}
				}
				if (!oldBackupFile.renameTo(renamedOldBackupFile.getAbsoluteFile())) {
					LogHelper.logWarn("Failed to rename " + oldFileName + " to " + renamedOldBackupFileName);
				}
				if (!currentBackupFile.renameTo(oldBackupFile.getAbsoluteFile())) {
					LogHelper.logWarn("Failed to rename " + currentFileName + " to " + oldFileName);
				}
				if (!renamedOldBackupFile.delete()) {
					LogHelper.logWarn("Failed to delete renamedOldBackupFile " + renamedOldBackupFileName);
				}
			}
		}
	}

	/**
	 * Dismisses the picker dialog first, then hands the chosen folder to the callback when one was
	 * given.
	 */
	private void closeFolderSelectionDialog(NonDismissingAlertDialog alert, IStringCallBack callback,
	                                        String newFolderName) {
		alert.dismissManually();
		if (callback != null) {
			callback.invoke(newFolderName);
		}
	}

	/**
	 * Streams in 1 KB chunks through createInputStream and createOutputStream, so either side may
	 * be a content URI. On the normal path both streams are closed and nulled, so the finally
	 * block only closes what an exception left open.
	 */
	private void copyFileContents(Context context, String sourceFile, String targetFile) throws IOException {
		LogHelper.logDebug("Copying " + sourceFile + " to " + targetFile);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = createInputStream(context, sourceFile);
			out = createOutputStream(context, targetFile);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			in = null;

			out.flush();
			out.close();
			out = null;
		} catch (IOException ex) {
			// The exception is logged and rethrown, so copyFolder and moveFile see the failure.
			LogHelper.logError("File copy failed", ex);
			throw ex;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception ex) {
				LogHelper.logError("Could not close stream", ex);
			}
		}
	}

	/**
	 * Copies only the .xml files found by getFilesInFolder; a file of the same name already in the
	 * target is skipped, never overwritten. It returns true or throws.
	 */
	private boolean copyFolder(Context context, String sourcePath, String targetPath) throws Exception {
		List<BackupFile> files = getFilesInFolder(context, sourcePath);
		if (SdkHelper.hasLollipop() && targetPath.startsWith(ContentProviderUriPrefix)) {
			DocumentFile targetFolder = getDocumentFileFromTreeUri(context, targetPath);
			for (int i = 0; i < files.size(); i++) {
				BackupFile sourceFile = files.get(i);
				DocumentFile targetFile = targetFolder.findFile(sourceFile.getFileName());
				if (targetFile != null && targetFile.exists()) {
					LogHelper.logDebug("Target file " + targetFile.getUri() + " exists, skipping copy");
				} else {
					targetFile = targetFolder.createFile("text/xml", sourceFile.getFileName());
					copyFileContents(context, sourceFile.getFullPath(), targetFile.getUri().toString());
				}
			}
		} else {
			for (int i = 0; i < files.size(); i++) {
				BackupFile sourceFile = files.get(i);
				// Joins with "/", so a target ending in a slash gives a doubled separator, which
				// java.io.File normalizes away.
				File targetFile = new File(targetPath + "/" + files.get(i).getFileName());
				if (targetFile.exists()) {
					LogHelper.logDebug("Target file " + targetFile.getAbsolutePath() + " exists, skipping copy");
				} else {
					copyFileContents(context, sourceFile.getFullPath(), targetFile.getAbsolutePath());
				}
			}
		}
		return true;
	}

	/**
	 * Gives the absolute path only when the file exists with exactly the given length and
	 * last-modified time; any difference gives null.
	 */
	private String findFilePath(String path, long size, long lastModified) {
		File file = new File(path);
		String result = null;
		if (file.exists() && file.length() == size && file.lastModified() == lastModified) {
			result = file.getAbsolutePath();
		}
		return result;
	}

	/**
	 * Uses the same visitor filter as getBackupFilesInFolder, but records only folder and name,
	 * with no directory entries, no hidden-entry check and no header reading.
	 */
	private List<BackupFile> getFilesInFolder(Context context, String folderPath) {
		final List<BackupFile> list = new ArrayList<BackupFile>();
		if (SdkHelper.hasLollipop() && folderPath.startsWith(ContentProviderUriPrefix)) {
			DocumentFile sourceFolder = getDocumentFileFromTreeUri(context, folderPath);
			for (DocumentFile file : sourceFolder.listFiles()) {
				if (file.isFile() && file.getName().endsWith(FileNameSuffix)) {
					list.add(new BackupFile(folderPath, file.getName()));
				}
			}
		} else {
			File sourceFolder = new File(folderPath);
			sourceFolder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if ((pathname.isFile()) && pathname.getName().endsWith(FileNameSuffix)) {
						list.add(new BackupFile(folderPath, pathname.getName()));
					}
					return false;
				}
			});
		}
		return list;
	}

	/**
	 * Probes by creating a temp file; a createNewFile that does not throw, even one that returns
	 * false, gives FolderWriteResultSuccessful. An access-denied or read-only error when
	 * SdkHelper.hasKitKat() holds retries through MediaFileHelper: a stream means success, null
	 * means Failed and an exception means FailedKitkat. Other errors give Failed.
	 */
	private int getFolderWriteResult(Context context, String externalStoragePath) {
		int writeResult = FolderWriteResultSuccessful;

		LogHelper.logDebug("Checking if " + externalStoragePath + " is writable.");
		File tempFileName = new File(externalStoragePath + File.separatorChar + "_backup_restore_temp_file.txt");
		try {
			tempFileName.createNewFile();
		} catch (Exception ex) {
			LogHelper.logError("Error Creating Test File directly: " + ex.getMessage());
			String message = ex.getMessage();
			if (!TextUtils.isEmpty(message) && (message.contains("EACCES") || message.contains("EROFS") || message.toLowerCase(Locale.US).contains("permission denied"))
					&& SdkHelper.hasKitKat()) {
				// Retry via MediaFileHelper when direct access is denied
				OutputStream stream = null;
				try {
					stream = MediaFileHelper.Instance().createOutputStream(context, tempFileName);
					if (stream != null) {
						writeResult = FolderWriteResultSuccessful;
					} else {
						writeResult = FolderWriteResultFailed;
					}
				} catch (Exception e) {
					LogHelper.logError("Error Creating Test File via Media Helper: " + ex.getMessage());
					writeResult = FolderWriteResultFailedKitkat;
				} finally {
					if (stream != null) {
						try {
							if (stream != null) {
								stream.close();
								// The probe file made through MediaFileHelper is removed only when
								// a stream was opened.
								MediaFileHelper.Instance().delete(context, tempFileName);
							}
						} catch (Exception e) {
							LogHelper.logDebug("Couldn't delete temp file:" + tempFileName.getAbsolutePath(), ex);
						}
					}
				}
			} else {
				writeResult = FolderWriteResultFailed;
			}
			// Returns from inside the catch; the outer finally still runs and removes any probe
			// file left by the direct attempt.
			return writeResult;
		} finally {
			try {
				if (tempFileName.exists()) {
					tempFileName.delete();
				}
			} catch (Exception ex) {
				LogHelper.logDebug("Couldn't delete temp file:" + tempFileName.getAbsolutePath(), ex);
			}
		}
		return writeResult;
	}

	private List<File> getProbableFoldersWithBackups() {

		// Candidates are every directory directly under the external storage root plus /mnt
		// entries whose lower-cased name contains "sdcard". Each candidate is then listed for a
		// child directory matching the default folder name, ignoring case. With name "Backups"
		// this finds R/Docs/backups and /mnt/sdcard/Backups, but not R/Backups itself.
		final List<File> folderList = new ArrayList<File>();
		File baseFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		final List<File> folders = new ArrayList<File>();
		// These filters only collect candidates; their return values are not used.
		baseFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					folders.add(pathname);
				}
				return true;
			}
		});
		File mount = new File("/mnt");
		mount.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				LogHelper.logDebug("Looking for files in Folder: " + pathname.getName());
				if (pathname.isDirectory() && pathname.getName().toLowerCase(Locale.US).contains("sdcard")) {
					folders.add(pathname);
				}
				return true;
			}
		});

		// folders is never null here; the size check skips the second pass when no candidate was
		// found.
		if (folders != null && folders.size() > 0) {
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					boolean matches = false;
					if (pathname.isDirectory() && pathname.getName().equalsIgnoreCase(mDefaultBackupFolderName)) {
						folderList.add(pathname);
						matches = true;
					}
					return matches;
				}
			};

			for (int x = 0; x < folders.size(); x++) {
				File currentFolder = folders.get(x);
				currentFolder.listFiles(filter);
			}
		}

		return folderList;
	}

	private void moveArchiveFiles(final Context context, final String currentFolderName, final String newFolderName,
	                              final NonDismissingAlertDialog alert, final IStringCallBack callback) {
		// If either archive file exists in the old folder, the user is asked to move them. Yes
		// moves them on an AsyncTask, messages first and calls only if that worked, then closes
		// the dialog on success or shows an error and leaves it open. No, or no archive files,
		// closes the dialog without moving anything.
		final BackupFile messagesBackupFile = new BackupFile(currentFolderName,
				getBackupArchiveFileName(context, BackupProcessor.BACKUP_MODE_MESSAGES));

		final BackupFile callsBackupFile = new BackupFile(currentFolderName,
				getBackupArchiveFileName(context, BackupProcessor.BACKUP_MODE_CALLS));

		final boolean messagesArchiveExists = backupExists(context, messagesBackupFile.getFullPath());
		final boolean callsArchiveExists = backupExists(context, callsBackupFile.getFullPath());

		if (messagesArchiveExists || callsArchiveExists) {
			AlertDialogHelper.DisplayMessage(context,
					context.getString(R.string.move_archive_mode_file), R.string.button_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							new AsyncTask<Void, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(Void... params) {
									boolean filesMovedSuccessfully = true;
									try {
										if (messagesArchiveExists) {
											filesMovedSuccessfully = moveFile(context, messagesBackupFile, newFolderName);
										}
										if (filesMovedSuccessfully && callsArchiveExists) {
											filesMovedSuccessfully = moveFile(context, callsBackupFile, newFolderName);
										}
									} catch (IOException ex) {
										LogHelper.logError("File move failed", ex);
										filesMovedSuccessfully = false;
									}
									return filesMovedSuccessfully;
								}

								@Override
								protected void onPostExecute(Boolean filesMovedSuccessfully) {
									if (!filesMovedSuccessfully) {
										AlertDialogHelper.DisplayMessage(context,
												context.getString(R.string.could_not_move_file));
									} else {
										closeFolderSelectionDialog(alert, callback, newFolderName);
									}
								}
							}.execute();
						}
					}, R.string.button_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							closeFolderSelectionDialog(alert, callback, newFolderName);
						}
					});
		} else {
			closeFolderSelectionDialog(alert, callback, newFolderName);
		}
	}

	private boolean moveFile(Context context, BackupFile sourceFile, String targetPath) throws IOException {
		// Copies and then deletes: any existing target is removed, a new target is created and
		// filled, and the source is deleted. Returns false without copying when the target cannot
		// be prepared; the result of the source delete does not change the true return.
		boolean success = false;
		String fileName = sourceFile.getFileName();
		if (SdkHelper.hasLollipop() && targetPath.startsWith(ContentProviderUriPrefix)) {
			DocumentFile targetFolder = getDocumentFileFromTreeUri(context, targetPath);
			DocumentFile targetFile = targetFolder.findFile(fileName);
			if (targetFile != null && targetFile.exists()) {
				targetFile.delete();
			}
			targetFile = targetFolder.createFile("text/xml", fileName);
			if (targetFile == null) {
				LogHelper.logError("Could not create target file to move " + fileName + " to " + targetPath);
				return success;
			}
			copyFileContents(context, sourceFile.getFullPath(), targetFile.getUri().toString());
		} else {
			File targetFile = new File(targetPath + "/" + fileName);
			if (targetFile.exists()) {
				if (!targetFile.delete()) {
					LogHelper.logError("Could not delete target file to move " + fileName + " to " + targetPath);
					return success;
				}
			}
			copyFileContents(context, sourceFile.getFullPath(), targetFile.getAbsolutePath());
		}
		deleteFile(context, sourceFile.getFullPath());
		return true;
	}

	private void processFolderSelect(final Activity parentActivity, final String currentFolderName, final String newFolderName,
	                                 boolean askToCopyFiles, final NonDismissingAlertDialog alert, final IStringCallBack callback) {
		// The new folder is saved before any copying, so it stays in effect even when the copy
		// fails or is declined.
		PreferenceHelper.setStringPreference(parentActivity,
				"Backup Folder", newFolderName);

		// askToCopyFiles is true only for the external app folder option, and copying is offered
		// only when the folder really changes.
		if (askToCopyFiles && !currentFolderName.equals(newFolderName)) {
			AlertDialogHelper.DisplayMessage(parentActivity,
					parentActivity.getString(R.string.copy_existing_files_to_external_app_folder),
					R.string.button_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							final ProgressDialog dialog1 = new ProgressDialog(parentActivity);
							dialog1.setMessage(parentActivity.getString(R.string.copying_files));
							dialog1.setIndeterminate(true);
							dialog1.setCanceledOnTouchOutside(false);
							dialog1.setCancelable(false);
							dialog1.show();
							if (alert != null) {
								alert.dismissManually();
							}
							Runnable loader = new Runnable() {
								@Override
								public void run() {
									// A copy failure shows an error, but the progress dialog still
									// closes and the callback still receives the new folder
									// afterwards.
									try {
										copyFolder(parentActivity, currentFolderName, newFolderName);
									} catch (Exception e) {
										parentActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AlertDialogHelper.DisplayMessage(parentActivity, String.format(parentActivity.getString(R.string.file_copy_failed), e.getMessage()));
											}
										});
									}
									dialog1.dismiss();
									parentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (callback != null) {
												callback.invoke(newFolderName);
											}
										}
									});
								}
							};
							Thread thread = new Thread(null, loader, "fileCopyThread");
							thread.start();
						}
					}, R.string.button_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					closeFolderSelectionDialog(alert, callback, newFolderName);
				}
			});
		} else {

			// In archive mode a folder change offers to move the archive files instead of copying
			// everything.
			if (PreferenceHelper.getBooleanPreference(parentActivity, "Use Archive Mode") && !currentFolderName.equals(newFolderName)) {
				moveArchiveFiles(parentActivity, currentFolderName, newFolderName,
						alert, callback);
			} else {
				closeFolderSelectionDialog(alert, callback, newFolderName);
			}
		}
	}

	private String readFileHeaders(Context context, BackupFile backupFile) {
		// Reads one byte at a time and appends each as one char, stopping once the buffer passes
		// 300, so at most 301 characters come back. Errors are logged and return whatever was
		// read, possibly nothing, in which case the callers' parse finds no root tag.
		StringBuilder fileContent = new StringBuilder();
		InputStream inputStream = null;
		try {
			inputStream = createInputStream(context, backupFile.getFullPath());

			int ch;
			while ((ch = inputStream.read()) != -1) {
				fileContent.append((char) ch);
				if (fileContent.length() > HEADER_FILE_SIZE_MAX_LENGTH) {
					break;
				}
			}

			inputStream.close();
			inputStream = null;
		} catch (Exception ex) {
			LogHelper.logError("Couldn't get file Count", ex);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LogHelper.logDebug("IOException closing stream" + e);
				}
			}
		}
		return fileContent.toString();
	}

	private void showBackupFolderDialog(final Activity parentActivity, String preselectedFolderPath,
	                                    String folderDisplayName, Intent selectFileActivityIntent,
	                                    final IStringCallBack callback) {
		// Chooses the dialog by SdkHelper.hasLollipop(); only the Lollipop variant uses the
		// display name.
		if (SdkHelper.hasLollipop()) {
			showBackupFolderDialogLollipop(parentActivity, preselectedFolderPath, selectFileActivityIntent,
					folderDisplayName, callback);
		} else {
			showBackupFolderDialogPreLollipop(parentActivity, preselectedFolderPath, selectFileActivityIntent, callback);
		}
	}

	@SuppressLint("InflateParams")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void showBackupFolderDialogLollipop(final Activity parentActivity, String preselectedFolderPath,
	                                            final Intent selectFileActivityIntent, String folderDisplayName,
	                                            final IStringCallBack callback) {
		// Offers the default, external app folder and custom options, with the plain external
		// option hidden. The text box only displays a friendly name from getFolderDisplayName;
		// custom folders come from the system picker.
		final NonDismissingAlertDialog alert = NonDismissingAlertDialog.createDialog(parentActivity);
		alert.setTitle(R.string.select_backup_folder);

		LayoutInflater inflater = LayoutInflater.from(parentActivity);
		final View view = inflater.inflate(R.layout.backup_folder_dialog, null);
		alert.setView(view);

		alert.setIcon(R.drawable.ic_home);

		final boolean gotPath = !TextUtils.isEmpty(preselectedFolderPath);
		String folderPathOriginal;
		if (!gotPath) {
			folderPathOriginal = "";
		} else {
			// Content URIs get no trailing slash and other paths do, so the comparisons with the
			// radio button tags below match like with like.
			folderPathOriginal = preselectedFolderPath + (preselectedFolderPath.endsWith("/") || preselectedFolderPath.startsWith(ContentProviderUriPrefix) ? "" : "/");
		}
		final EditText input = (EditText) view.findViewById(R.id.backup_folder_dialog_folder_edittext);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setEnabled(false);

		final RadioButton defaultRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_default_location_radiobutton);
		final RadioButton externalRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_external_location_radiobutton);
		final RadioButton externalAppFolderRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_external_location_app_folder_radiobutton);
		final RadioButton customRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_custom_location_radiobutton);
		externalRadioButton.setVisibility(View.GONE);
		final String defaultFolder = getDefaultBackupFolder();
		defaultRadioButton.setTag(defaultFolder);
		final File[] externalFolders = ExternalStorageHelperKitKat.getExternalStorageCardPaths(parentActivity);
		// With no preselected path, the default folder is shown and its option is checked.
		if (!gotPath) {
			folderPathOriginal = defaultFolder;
		}
		if (externalFolders == null) {
			externalAppFolderRadioButton.setVisibility(View.GONE);
		} else {
			// The second storage path plus a slash becomes the app folder option's tag, and the
			// custom label is widened to mention external storage.
			externalAppFolderRadioButton.setTag(externalFolders[1].getAbsolutePath() + "/");
			customRadioButton.setText(parentActivity.getText(R.string.external_storage_location) + "/" + parentActivity.getText(R.string.custom_storage_location));
		}
		boolean foundMatchingFolder = false;
		final String folderPath = folderPathOriginal;
		input.setText(getFolderDisplayName(folderPath, folderDisplayName));
		if (folderPath.equals(defaultRadioButton.getTag().toString())) {
			defaultRadioButton.setChecked(true);
			foundMatchingFolder = true;
		} else if (externalAppFolderRadioButton.getVisibility() == View.VISIBLE && folderPath.equals(externalAppFolderRadioButton.getTag().toString())) {
			externalAppFolderRadioButton.setChecked(true);
			foundMatchingFolder = true;
		}
		if (!foundMatchingFolder) {
			customRadioButton.setChecked(true);
		}
		externalAppFolderRadioButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				input.setText(externalAppFolderRadioButton.getTag().toString());
			}
		});
		defaultRadioButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				input.setText(defaultFolder);
			}
		});

		// Custom opens the system tree picker at once and closes this dialog; the choice returns
		// through processActivityResult, which opens the dialog again with the picked folder.
		customRadioButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				input.setText(folderDisplayName);
				startLollipopFolderPicker(parentActivity, selectFileActivityIntent, folderDisplayName);
				alert.dismissManually();
			}
		});

		alert.setButton(DialogInterface.BUTTON_POSITIVE, parentActivity.getText(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String tempFolderName;
						// The default and app folder options take the text box value; custom uses
						// the preselected path, which is the picker's result when the dialog was
						// reopened from processActivityResult.
						if (defaultRadioButton.isChecked() || (externalAppFolderRadioButton.getVisibility() == View.VISIBLE && externalAppFolderRadioButton.isChecked())) {
							tempFolderName = input.getText().toString();
						} else {
							tempFolderName = folderPath;
						}
						if (!tempFolderName.endsWith("/") && !tempFolderName.startsWith(ContentProviderUriPrefix)) {
							tempFolderName = tempFolderName + "/";
						}
						final String newFolderName = tempFolderName;
						final String currentFolderName = getBackupFolder(parentActivity);
						// A content URI needs a persisted grant whose URI is a prefix of the
						// folder and that carries write access; without one the user is sent back
						// to the picker. With one, the DocumentFile must still report canWrite.
						if (newFolderName.startsWith(ContentProviderUriPrefix)) {
							List<UriPermission> permissions = parentActivity.getContentResolver().getPersistedUriPermissions();
							boolean foundWritePermissionsForFolder = false;
							for (int i = 0; i < permissions.size(); i++) {
								UriPermission perm = permissions.get(i);
								if (newFolderName.startsWith(perm.getUri().toString())) {
									LogHelper.logDebug("Found matching Uri for custom folder in getPersistedUriPermissions");
									if (perm.isWritePermission()) {
										foundWritePermissionsForFolder = true;
										break;
									} else {
										LogHelper.logError(perm.getUri() + " does not have Write permission");
									}
								}
							}
							if (!foundWritePermissionsForFolder) {
								AlertDialogHelper.DisplayMessage(parentActivity, parentActivity.getString(R.string.no_write_access_to_folder), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										startLollipopFolderPicker(parentActivity, selectFileActivityIntent, input.getText().toString());
										alert.dismissManually();
									}
								});
								return;
							} else {
								DocumentFile pickedDir = BackupFileHelper.Instance().getDocumentFileFromTreeUri(parentActivity, newFolderName);
								if (!pickedDir.canWrite()) {
									AlertDialogHelper.DisplayMessage(parentActivity, parentActivity.getString(R.string.no_write_access_to_folder));
									return;
								}
							}
						} else {
							// A file path has to exist or be creatable and pass the
							// getFolderWriteResult probe; the error text depends on whether the
							// custom option is checked.
							File newFolder = new File(newFolderName);
							if (!newFolder.exists()) {
								if (!newFolder.mkdirs()) {
									if (customRadioButton.getVisibility() == View.VISIBLE && customRadioButton.isChecked()) {
										AlertDialogHelper.DisplayMessage(parentActivity, parentActivity.getString(R.string.no_write_access_to_folder));
									} else {
										AlertDialogHelper.DisplayMessage(parentActivity, parentActivity.getString(R.string.could_not_create_folder));
									}
									return;
								}
							}
							int folderWriteResult = getFolderWriteResult(parentActivity, newFolderName);
							if (folderWriteResult != FolderWriteResultSuccessful) {
								AlertDialogHelper.DisplayMessage(parentActivity, parentActivity.getString(R.string.no_write_access_to_folder));
								return;
							}
						}
						// Default and custom save at once without offering a copy; the app folder
						// option first shows a warning, and only Yes continues, with copying
						// offered.
						if (defaultRadioButton.isChecked() || customRadioButton.isChecked()) {
							processFolderSelect(parentActivity, currentFolderName, newFolderName, false,
									alert, callback);
						} else if (externalAppFolderRadioButton.getVisibility() == View.VISIBLE && externalAppFolderRadioButton.isChecked()) {
							AlertDialogHelper.DisplayMessage(parentActivity,
									parentActivity.getString(R.string.external_storage_location_app_folder_warning),
									R.string.button_yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											processFolderSelect(parentActivity, currentFolderName, newFolderName, true,
													alert, callback);
										}
									}, R.string.button_no, null);
						}
					}
				});

		// Browse also opens the system picker, passing the text box value for the file-activity
		// fallback.
		alert.setButton(DialogInterface.BUTTON_NEUTRAL, parentActivity.getText(R.string.button_browse),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startLollipopFolderPicker(parentActivity, selectFileActivityIntent, input.getText().toString());
						alert.dismissManually();
					}
				});
		alert.show();
	}

	@SuppressLint("InflateParams")
	private void showBackupFolderDialogPreLollipop(final Activity parentActivity, String preselectedFolderPath,
	                                               final Intent selectFileActivityIntent, final IStringCallBack callback) {
		// Uses the same layout, but all four options can be shown, and the custom option makes the
		// text box editable, so the typed path is used as it is.
		final NonDismissingAlertDialog alert = NonDismissingAlertDialog.createDialog(parentActivity);
		alert.setTitle(R.string.select_backup_folder);

		LayoutInflater inflater = LayoutInflater.from(parentActivity);
		final View view = inflater.inflate(R.layout.backup_folder_dialog, null);
		alert.setView(view);

		alert.setIcon(R.drawable.ic_home);

		final boolean gotPath = !TextUtils.isEmpty(preselectedFolderPath);
		String folderPathOriginal;
		if (!gotPath) {
			folderPathOriginal = "";
		} else {
			folderPathOriginal = preselectedFolderPath + (preselectedFolderPath.endsWith("/") ? "" : "/");
		}
		final EditText input = (EditText) view.findViewById(R.id.backup_folder_dialog_folder_edittext);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setEnabled(false);

		final RadioButton defaultRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_default_location_radiobutton);
		final RadioButton externalRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_external_location_radiobutton);
		final RadioButton externalAppFolderRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_external_location_app_folder_radiobutton);
		final RadioButton customRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_custom_location_radiobutton);
		final boolean hasKitKat = SdkHelper.hasKitKat();
		final String tempFolder;
		final String defaultFolder = getDefaultBackupFolder();
		defaultRadioButton.setTag(defaultFolder);
		// When SdkHelper.hasKitKat() holds, the first storage path plus the default folder name
		// becomes the external option and the second storage path the app folder option. With no
		// preselected path, the external folder is chosen if a write probe there succeeds,
		// otherwise the app folder.
		if (hasKitKat) {
			File[] externalFolders = ExternalStorageHelperKitKat.getExternalStorageCardPaths(parentActivity);
			if (externalFolders == null) {
				if (!gotPath) {
					folderPathOriginal = defaultFolder;
				}
				externalRadioButton.setVisibility(View.GONE);
				externalAppFolderRadioButton.setVisibility(View.GONE);
			} else {
				String externalSdCard = externalFolders[0].getAbsolutePath() + "/" + mDefaultBackupFolderName + "/";
				externalRadioButton.setTag(externalSdCard);
				externalAppFolderRadioButton.setTag(externalFolders[1].getAbsolutePath() + "/");
				externalAppFolderRadioButton.setChecked(true);

				if (!gotPath) {
					if (getFolderWriteResult(parentActivity, externalSdCard) == FolderWriteResultSuccessful) {
						folderPathOriginal = externalSdCard;
					} else {
						folderPathOriginal = externalAppFolderRadioButton.getTag().toString();
					}
				}
			}
		} else {
			// Otherwise the app folder option is hidden and ExternalStorageHelper's card path is
			// used; an empty path hides the external option and starts on the default folder.
			String externalSdCard = ExternalStorageHelper.getExternalStorageCardPath();
			externalAppFolderRadioButton.setVisibility(View.GONE);
			tempFolder = externalSdCard + "/" + mDefaultBackupFolderName + "/";
			if (TextUtils.isEmpty(externalSdCard)) {
				externalRadioButton.setVisibility(View.GONE);
				defaultRadioButton.setChecked(true);

				if (!gotPath) {
					folderPathOriginal = defaultFolder;
				}
			} else {
				externalRadioButton.setTag(tempFolder);
				externalRadioButton.setChecked(true);

				if (!gotPath) {
					folderPathOriginal = tempFolder;
				}
			}
		}
		boolean foundMatchingFolder = false;
		final String folderPath = folderPathOriginal;
		input.setText(folderPath);

		// Each visible option whose tag equals the path gets checked; when none match, custom is
		// checked and editing is allowed.
		if (folderPath.equals(defaultRadioButton.getTag().toString())) {

			defaultRadioButton.setChecked(true);
			foundMatchingFolder = true;

		} else {

			if (externalRadioButton.getVisibility() == View.VISIBLE) {
				if (folderPath.equals(externalRadioButton.getTag().toString())) {

					externalRadioButton.setChecked(true);
					foundMatchingFolder = true;
				}
			}
			if (externalAppFolderRadioButton.getVisibility() == View.VISIBLE) {
				if (folderPath.equals(externalAppFolderRadioButton.getTag().toString())) {
					externalAppFolderRadioButton.setChecked(true);
					foundMatchingFolder = true;
				}
			}
		}

		if (!foundMatchingFolder) {
			customRadioButton.setChecked(true);
			input.setEnabled(true);
		}

		externalRadioButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				input.setText(externalRadioButton.getTag().toString());
				input.setEnabled(false);
			}
		});
		externalAppFolderRadioButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				input.setText(externalAppFolderRadioButton.getTag().toString());
				input.setEnabled(false);
			}
		});
		defaultRadioButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				input.setText(defaultFolder);
				input.setEnabled(false);
			}
		});
		customRadioButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Custom restores the starting path for editing rather than keeping the path of
				// the option chosen before.
				input.setText(folderPath);
				input.setEnabled(true);
			}
		});

		alert.setButton(DialogInterface.BUTTON_POSITIVE, parentActivity.getText(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The typed or preset path always gets a trailing slash, has to exist or
						// be creatable, and must pass the write probe before anything is saved.
						String tempFolderName = input.getText().toString();
						if (!tempFolderName.endsWith("/")) {
							tempFolderName = tempFolderName + "/";
						}
						final String newFolderName = tempFolderName;
						final String currentFolderName = getBackupFolder(parentActivity);
						File newFolder = new File(newFolderName);
						if (!newFolder.exists()) {
							if (!newFolder.mkdirs()) {
								AlertDialogHelper.DisplayMessage(parentActivity, parentActivity.getString(R.string.could_not_create_folder));
								return;
							}
						}
						int folderWriteResult = getFolderWriteResult(parentActivity, newFolderName);
						if (folderWriteResult != FolderWriteResultSuccessful) {
							AlertDialogHelper.DisplayMessage(parentActivity, parentActivity.getString(R.string.no_write_access_to_folder));
						} else if (externalAppFolderRadioButton.getVisibility() == View.VISIBLE && externalAppFolderRadioButton.isChecked()) {
							AlertDialogHelper.DisplayMessage(parentActivity,
									parentActivity.getString(R.string.external_storage_location_app_folder_warning),
									R.string.button_yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											processFolderSelect(parentActivity, currentFolderName, newFolderName, true,
													alert, callback);
										}
									}, R.string.button_no, null);
						} else {
							processFolderSelect(parentActivity, currentFolderName, newFolderName, false,
									alert, callback);
						}
					}

				});

		// Browse appears only when an intent for the in-app file activity was supplied; its result
		// returns with FolderRequestCode.
		if (selectFileActivityIntent != null) {
			alert.setButton(DialogInterface.BUTTON_NEUTRAL, parentActivity.getText(R.string.button_browse),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							parentActivity.startActivityForResult(selectFileActivityIntent.putExtra("FileOperation",
									9).putExtra("InitialFolder", input.getText().toString()),
									FolderRequestCode);
							alert.dismissManually();
						}
					});
		}
		alert.show();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void startLollipopFolderPicker(Activity activity, Intent selectFileActivityIntent, String initialFolder) {
		try {
			// Launches the system tree picker, whose result returns to processActivityResult under
			// LollipopStorageRequestCode.
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			activity.startActivityForResult(intent, LollipopStorageRequestCode);
			try {
				// The calling thread sleeps for one second before the hint toast is shown.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LogHelper.logError("Could not sleep", e);
			}
			Toast.makeText(activity, R.string.folder_selection_hint_2, Toast.LENGTH_SHORT).show();
		} catch (ActivityNotFoundException ex) {
			// With no handler for the tree picker, this falls back to the in-app file activity; a
			// content URI given as the starting folder is replaced by the default folder path.
			LogHelper.logError("Could not start Lollipop folder picker, trying old version now", ex);
			if (initialFolder.startsWith(ContentProviderUriPrefix)) {
				initialFolder = getDefaultBackupFolder();
			}
			activity.startActivityForResult(selectFileActivityIntent.putExtra("FileOperation",
					9).putExtra("InitialFolder",
					initialFolder), FolderRequestCode);
		}
	}
}
