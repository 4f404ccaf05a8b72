/*
 * Checks and hashes the app's lock password and keeps the logged-in flag in memory. checkUserLogOn
 * compares an entered password with the "password" preference, using getSaltedHash or the older
 * getSHA1Hash according to the stored form. A correct old-style hash is rewritten as a salted one.
 * isUserLoggedOn returns true whenever protection is off, and otherwise returns the flag that
 * checkUserLogOn and logOut set.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordHelper {
	
    /**
     * Held only in memory, so each new process starts logged out.
     */
    private static boolean mLoggedIn = false;
    /**
     * Used as a format pattern by getSHA1Hash, with the password placed at its %s specifier.
     */
    private static final String Salt = "Ytd6ZVFj0%svAEHY";
    private static final int Iterations = 10000;

	public static boolean checkUserLogOn(Context context, String password) {
		try {
			// A stored "<salt>:<hash>" is checked with its own salt. A value without ":" is the
			// SHA-1 hash an earlier version stored; it still opens, and is then stored salted.
			String storedPassword = PreferenceHelper.getStringPreference(context, "password");
			// With the default empty preference, the value has no ":" and no SHA-1 hex string
			// equals "", so the login fails.
			boolean salted = storedPassword.contains(":");
			String hashedPassword = salted
					? getSaltedHash(context, password, storedPassword.substring(0, storedPassword.indexOf(':')))
					: getSHA1Hash(context, password);
			if (hashedPassword.equals(storedPassword)) {
			    if (!salted) {
			        PreferenceHelper.setStringPreference(context, "password", getSaltedHash(context, password, null));
			    }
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
			throw encryptionFailed(context, e);
		}
		
		// The password is embedded in the Salt pattern before hashing, so stored SHA-1 values only
		// match when this exact pattern is used.
		String textToHash = String.format(Salt, stringToHash);
		
		try {
			messageDigest.update(textToHash.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw encryptionFailed(context, e);
		}
		
	    byte[] sha1hash = messageDigest.digest();
	    
	    return convertToHex(sha1hash);
	}
	
	/**
	 * Returns "<salt>:<hash>" in hex, the hash a slow salted one (PBKDF2). A null salt is replaced
	 * by a new random one, as when a password is set.
	 */
	public static String getSaltedHash(Context context, String password, String salt) throws CustomException {
		if (salt == null) {
			// 16 random bytes become 32 hex characters. With the 160-bit (20-byte,
			// 40-hex-character) hash, the stored form is 32 characters, a colon and 40 characters.
			byte[] randomSalt = new byte[16];
			new SecureRandom().nextBytes(randomSalt);
			salt = convertToHex(randomSalt);
		}

		try {
			// The salt's hex text, not raw bytes, is fed to PBKDF2. That is why checkUserLogOn can
			// pass back the stored prefix unchanged.
			PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), Iterations, 160);
			return salt + ":" + convertToHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded());
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw encryptionFailed(context, e);
		}
	}

	/**
	 * Shows that the password could not be hashed and returns the exception to throw.
	 */
	private static CustomException encryptionFailed(Context context, Exception e) {
		e.printStackTrace();
		String errorMessage = context.getString(R.string.could_not_encrypt_password);
		AlertDialogHelper.DisplayMessage(context, errorMessage);
		return new CustomException(errorMessage);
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
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. For example, 0xA5 becomes
	 * "a5". The do-while runs twice per byte, and the 0x0F masks drop sign extension from negative
	 * bytes.
	 */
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
