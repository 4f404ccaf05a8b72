package com.mirazo.SMSBackupRestore.models;

import java.util.ArrayList;
import java.util.List;

public class BackupFileListResult {
	public boolean HasFiles;
	public List<BackupFile> Files;

	public BackupFileListResult() {
		super();
		// HasFiles is set only when a backup file, not a folder, was found. Files starts empty
		// so adapters can be built from a fresh result.
		HasFiles = false;
		Files = new ArrayList<BackupFile>();
	}
}
