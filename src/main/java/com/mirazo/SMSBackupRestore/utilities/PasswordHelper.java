package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordHelper {
	
    private static boolean mLoggedIn = false;
    private static final String Salt = "Ytd6ZVFj0%svAEHY";

	public static boolean checkUserLogOn(Context context, String password) {
		try {
			String hashedPassword = getSHA1Hash(context, password);
			if (hashedPassword.equals(PreferenceHelper.getStringPreference(context, "password"))) {
			    mLoggedIn = true;
				return true;
			}
			mLoggedIn = false;
			return false;
		} catch (CustomException e) {
			return false;
		}
	}
	
	public static String getSHA1Hash(Context context, String stringToHash) throws CustomException {
		MessageDigest messageDigest;
		
		try {
			messageDigest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			String errorMessage = context.getString(R.string.could_not_encrypt_password);
			AlertDialogHelper.DisplayMessage(context, errorMessage);
			throw new CustomException(errorMessage);
		}
		
		String textToHash = String.format(Salt, stringToHash);
		
		try {
			messageDigest.update(textToHash.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			String errorMessage = context.getString(R.string.could_not_encrypt_password);
			AlertDialogHelper.DisplayMessage(context, errorMessage);
			throw new CustomException(errorMessage);
		}
		
	    byte[] sha1hash = messageDigest.digest();
	    
	    return convertToHex(sha1hash);
	}
	
	public static boolean isUserLoggedOn(Context context) {
	    // password protection not enabled
		if (!PreferenceHelper.getBooleanPreference(context, "password_enabled")) {
			return true;
		}

        return mLoggedIn;
    }

    public static void logOut(Context context) {
        mLoggedIn = false;
    }
	
	private static String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) { 
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte));
                else 
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    } 
}
