package de.ralrorix.catalog.account.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import de.ralrorix.catalog.SLUBApp;
import de.ralrorix.catalog.helper.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * 
 * @headline A singleton class to store your login credentials in the
 * 			 sharedPrefs of the application.
 *
 */
public class Credentials {
	// password for the PBE key derivation, do NOT change, otherwise stored pw in sharedPrefs won't work anymore!
	private static final char[] SEKRIT = "PLACEHOLDER_KEY".toCharArray();
	
	private SharedPreferences prefs;
	private final SharedPreferences.Editor  editor;
	private String androidID;
	private static final String PREFS_USERNAME = "_";
	private static final String PREFS_PASSWORD = "__";
	private static Credentials instance = null;
	
	private static final String UTF8 = "utf-8";


    public static Credentials getInstance() {
    	if (instance == null) {
    		instance = new Credentials();
        }
    	return instance;
    }
        
    private Credentials() {
    	Context ctx = SLUBApp.getAppContext();
    	
    	// get access to PrefsFile
    	prefs = ctx.getSharedPreferences("SLUBPrefs", Context.MODE_PRIVATE);
    	editor = prefs.edit();
    	
    	// This is our default "seed" for key creation. If this is changed, passwords in
    	// prefs won't be able to be decrypted anymore!
    	androidID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    	// androidID can be missing on some devices, so fall back to a fixed value
    	if((androidID == null) || (androidID.length() == 0)){
    		androidID = "9774d56d682e549c";
    	}
    }
    
    /**
     * Checks whether there is both - username and password stored in the sharedprefs.
     * @return true or false
     */
    public boolean storedInPrefs(){
    	boolean result = false;
    	if (prefs != null) {
    		String u = getUsername();
    		String p = getPassword();
    		result = (u != null && p != null && u.length() > 0 && p.length() > 0);
    	}
    	return result;
    }
    
	protected String encrypt( final String property ) {
		String result = null;
		try {
			final byte[] bytes = property != null ? property.getBytes( UTF8 ) : new byte[0];
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( "PBEWithMD5AndDES" );
			final SecretKey key = keyFactory.generateSecret( new PBEKeySpec( SEKRIT ) );
			final Cipher pbeCipher = Cipher.getInstance( "PBEWithMD5AndDES" );
			pbeCipher.init( Cipher.ENCRYPT_MODE, key, new PBEParameterSpec( androidID.getBytes( UTF8 ), 20 ) );
			result = Base64.encodeBytes( pbeCipher.doFinal( bytes ), 0);
		}
		catch( Exception e ) {
		}
		return result;
	}
	
	protected String decrypt( final String property ) {
		String result = null;
		try {
			final byte[] bytes = property != null ? Base64.decode( property, 0) : new byte[0];
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( "PBEWithMD5AndDES" );
			final SecretKey key = keyFactory.generateSecret( new PBEKeySpec( SEKRIT ) );
			final Cipher pbeCipher = Cipher.getInstance( "PBEWithMD5AndDES" );
			pbeCipher.init( Cipher.DECRYPT_MODE, key, new PBEParameterSpec( androidID.getBytes( UTF8 ), 20 ) );
			result = new String( pbeCipher.doFinal( bytes ), UTF8 );
		}
		catch( Exception e ) {}
		return result;
	}
	
	
	/**
	 * Write username to sharedPrefs. This is not encoded or anything because it's just
	 * the user name.
	 */
	public void setUsername(String username) {
		if(username != null){
			editor.putString(PREFS_USERNAME, username);
			editor.commit(); // block here to make sure, data is really written
		}
    }

	/**
	 * Read username from sharedPrefs. This is not decoded or anything because it's just
	 * the user name.
	 * @return the value
	 */
    public String getUsername() {
    	return prefs.getString(PREFS_USERNAME, null);
    }

    
    /**
	 * Write password to sharedPrefs. This is encrypted.
	 */
    public void setPassword(String password) {
		if(password != null){
			editor.putString(PREFS_PASSWORD, encrypt(password));
			editor.apply();
		}
    }
    
	/**
	 * Read password from sharedPrefs. This is decrypted.
	 * @return the value
	 */ 
	public String getPassword() {
		return decrypt(prefs.getString(PREFS_PASSWORD, null));
    }
	
	
	/**
	 * Drop username and password from sharedPrefs.
	 */    
    public void reset() {
    	editor.remove(PREFS_USERNAME);
    	editor.remove(PREFS_PASSWORD);
    	editor.apply();
    }
}
