/*
 * Moves MMS part data between backup XML and files on disk. exportFileAndCreateViewIntent streams
 * a backup file through a pull parser and counts message and part tags until it reaches the
 * requested part. It then hands the parser to saveContentToFile, which base64-decodes that part's
 * data into a temp file and returns a view intent for it. exportPartBinaryData goes the other way:
 * it reads a part row from the MMS content provider and writes it as base64 into a "data"
 * attribute of an open serializer.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;

import net.iharder.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("all")
public class PartsHelper {
	
	// Extract media for single part till we reach the particular sms/mms
	public static Intent exportFileAndCreateViewIntent(Context context, BackupFile backupFile, 
			int messageIndex, int partIndex) throws CustomException {
		// Opens the backup file, finds one part of one message, and returns an intent to view that
		// part. messageIndex counts from 1, because the counter is raised before it is compared
		// (the first sms or mms tag makes smsCounter 1), while partIndex counts from 0.
		KXmlParser xmlParser = new KXmlParser();
		String fullFileName = backupFile.getFullPath();
		InputStream fin = null;
		int smsCounter = 0;
		int partCounter = 0;
		
		try {
			fin = BackupFileHelper.Instance().createInputStream(context, fullFileName);
			xmlParser.setInput(fin, null);
			// Binary data is deferred, so saveContentToFile can later pull the matched part's data
			// from this same parser.
			xmlParser.setDeferBinaryDataProcessing(true);
			

			int eventType = xmlParser.getEventType();
			// Stops at the end of the document, or as soon as the next message after the target
			// starts, so the rest of a large file is never parsed.
			while ((eventType != XmlPullParser.END_DOCUMENT) && (smsCounter <= messageIndex)) {
				if (eventType == XmlPullParser.START_TAG) {
					String tagName = xmlParser.getName();

					if  (tagName.equalsIgnoreCase("sms") || tagName.equalsIgnoreCase("mms")) {
						smsCounter++;						 
					}
					// Only part tags inside the target message are counted. partCounter moves on
					// for each part that is not the requested one.
					if ((messageIndex == smsCounter) && (tagName.equalsIgnoreCase("part"))) {
						if (partCounter == partIndex) {
							String contentType = xmlParser.getAttributeValue("", "ct");
	
							// Parts with no type, SMIL or plain text are not written to a file.
							if (!TextUtils.isEmpty(contentType)	&& 
									(!contentType.equalsIgnoreCase("application/smil"))
									&& (!contentType.equalsIgnoreCase("text/plain"))) {
								String contentLocation = xmlParser.getAttributeValue("", "cl");
								try {
									// The parser sits on the matched part tag at this point, so
									// saveContentToFile reads that part's data.
									return saveContentToFile(context, xmlParser, contentLocation, contentType);
								}
								catch (IOException e) {
									LogHelper.logError("Couldn't decode base64 data", e);
									return null;
								}
							}		
						}
						else {
							partCounter++;
						}
					}
				}  
				eventType = xmlParser.next();
			}
		} 
		catch (FileNotFoundException e) {
			LogHelper.logError("Could not read messages",e);
			LogHelper.logInfo("Count: " + smsCounter);
			throw new CustomException(String.format(context.getString(R.string.file_not_found), fullFileName));
		}
		catch (StringIndexOutOfBoundsException | XmlPullParserException e) {
			LogHelper.logError("Could not read messages",e);
			LogHelper.logInfo("Count: " + smsCounter);
			throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
		}

		catch (Exception e) {
			LogHelper.logError("Could not read messages",e);
			LogHelper.logInfo("Count: " + smsCounter);
			throw new CustomException(String.format(context.getString(R.string.could_not_read_file), fullFileName));
		} finally {
			try {
				if( fin != null) {
					fin.close();
				}
			}
			catch (IOException e) {
				LogHelper.logDebug("IOException ", e);
			}
		}
		return null;
	}

	/**
	 * Returns true when every byte of the part was written, and false when the part cannot be
	 * opened or a read returns zero bytes.
	 */
	public static boolean exportPartBinaryData(Context context, long rowId, KXmlSerializer xmlSerializer) throws IOException {
		FileChannel inChannel = null;
		FileInputStream inFileStream = null;
		AssetFileDescriptor aFD = null;
		try {
			try {
				ContentResolver contentResolver = context.getContentResolver();				
				aFD = contentResolver.openAssetFileDescriptor(
						Uri.parse("content://mms/part/" + rowId), "r");

				if (aFD != null) {	
					inFileStream = aFD.createInputStream();
					inChannel = inFileStream.getChannel();

					// 30000 is a multiple of 3, and 30000 bytes encode to exactly 40000 base64
					// characters, so a full buffer fits the char buffer without padding.
					ByteBuffer byteBuffer = ByteBuffer.allocate(30000);
					CharBuffer charBuffer = CharBuffer.allocate(40000);
					xmlSerializer.startAttribute("data");
					Writer writer = xmlSerializer.getWriter();
					while (true) {
						byteBuffer.clear();
						// read until a multiple of 3 bytes so each chunk encodes without padding
						int readCount;
						do {
							readCount = inChannel.read(byteBuffer);
							if (readCount == 0) {
								LogHelper.logError("Zero bytes read from channel!");
								return false;
							}
						} while ((readCount >= 0) && (byteBuffer.position() % 3 != 0));

						// Nothing was read after the last chunk, so the stream is exhausted.
						if (byteBuffer.position() == 0) {
							return true;
						}

						byteBuffer.flip();
						charBuffer.clear();
						Base64.encode(byteBuffer, charBuffer);
						charBuffer.flip();
						writer.write(charBuffer.toString());
						writer.flush();
					}
				}
				else {
					LogHelper.logError("Could not get a fileDescriptor for Part: " + rowId);
					return false;
				}					
			} catch (FileNotFoundException e) {
				LogHelper.logError("Could not read file for Part: " + rowId);
				return false;
			}
		}
		finally {
			// The data attribute is always closed, even on failure, so the serializer is left with
			// a complete attribute.
			xmlSerializer.endAttribute();
			if (inChannel != null) {
			    inChannel.close();		
			}
			if (inFileStream != null) {
			    inFileStream.close();					    
			}
			if (aFD!= null) {
				aFD.close();
			}			
		}
	}

	/**
	 * Decodes the parser's pending binary data into a temp file named after the part's content
	 * location.
	 */
	private static Intent saveContentToFile(Context context,
			KXmlParser xmlParser, String filePath, String contentType) throws IOException, XmlPullParserException {
		OutputStream outFileStream = null;
		Base64.OutputStream base64Stream = null;
		
		String fileName = getPartFileName(filePath);
		File tempFile = BackupFileHelper.Instance().getTempFile(context, fileName);
		// Any earlier file of the same name is removed before writing.
		BackupFileHelper.Instance().deleteFile(context, fileName);		

		try {
			LogHelper.logDebug("Start decode and save");
			
			if (BackupFileHelper.Instance().isFileNotDirectlyWritable(context, tempFile)) {
				outFileStream = MediaFileHelper.Instance().createOutputStream(context, tempFile);
			}
			else {
				outFileStream = BackupFileHelper.Instance().createOutputStream(context, tempFile.getAbsolutePath());
			}

			// Options 0 leaves this stream in decode mode, so base64 text written to it reaches
			// the file as raw bytes.
			base64Stream = new Base64.OutputStream(outFileStream, 0); 
			
			xmlParser.readAndAppendBinaryDataToStream(base64Stream);
		}
		finally {
			// The base64 stream is closed first so it flushes its last decoded bytes before the
			// file stream closes.
			if (base64Stream != null) {
				base64Stream.close();
			}
			if (outFileStream != null) {
			    outFileStream.close();					    
			}
		}

		LogHelper.logDebug("End decode and save");

	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setDataAndType(Uri.parse("file://" + tempFile.getAbsolutePath()), contentType);
	    
	    return intent;
	}

	/**
	 * Keeps only the last path component, so "images/photo.jpg" becomes "photo.jpg". A null
	 * location gives null, and "." or ".." is refused so the name cannot point at a directory.
	 */
	private static String getPartFileName(String contentLocation) throws IOException {
		if (contentLocation == null) {
			return null;
		}
		String name = new File(contentLocation).getName();
		if (name.equals(".") || name.equals("..")) {
			throw new IOException("Invalid part file name: " + contentLocation);
		}
		return name;
	}
}
