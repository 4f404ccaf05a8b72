package com.mirazo.SMSBackupRestore.models;

import java.util.Comparator;

/**
 * Oldest message first, the reverse of Message's natural order.
 */
public class MessageComparer implements Comparator<Message> {
	@Override
	public int compare(Message message1, Message message2) {
		return message2.compareTo(message1);
	}
}
