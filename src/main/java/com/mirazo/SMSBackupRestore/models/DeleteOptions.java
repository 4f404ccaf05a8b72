/*
 * Holds two public flags that choose whether messages and call logs are deleted; both start false.
 */
package com.mirazo.SMSBackupRestore.models;

import java.io.Serializable;

public class DeleteOptions implements Serializable {
	private static final long serialVersionUID = 6020745873416572083L;

	public boolean Messages;
	public boolean CallLogs;

	public DeleteOptions() {
		super();
	}
}
