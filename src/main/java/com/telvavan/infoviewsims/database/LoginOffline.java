/*
 * Keeps an offline copy of the signed-in user's login in a SQLite table and restores it into
 * UserPreference. saveUserOffline gathers the current values from UserPreference and then either
 * inserts a new row or updates an existing one, using isUserAvailable to decide which. When
 * isUserAvailable finds a row matching an email and stored password, it writes the school id, user
 * name, user id and token from that row back into preferences. The schema declares role and
 * permission columns, but neither method writes them.
 */
package com.telvavan.infoviewsims.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvavan.infoviewsims.UserPreference;

public class LoginOffline {
	public static final String TABLE_USER_LOGIN = "tableuserlogin";
	
	public static final String APP_USER_Id ="user_identifier";
	public static final String APP_USER_Email ="user_email";
	public static final String APP_USER_Password ="user_password";
	
	public static final String APP_USER_Token ="user_token";
	public static final String APP_USER_Base64String ="user_base64String";
	public static final String APP_USER_SchoolId ="user_schoolid";
	public static final String APP_USER_BOOKPERMISSIONS ="usergbookpermission";
	public static final String APP_USER_FINANCIALMNGPERMISSIONS ="userfinancialmngpermission";
	public static final String APP_USER_ROLE="userrole";
	public static final String APP_USER_COURSEMNGPERMISSIONS ="usercoursemngpermission";
	public static final String APP_USER_STUDENTMNGPERMISSIONS ="userstudentmngpermission";
	public static final String APP_USER_TEACHERMNGPERMISSIONS ="userteachermngpermission";
	public static final String APP_USER_CLASSROOMMNGPERMISSIONS = "userclassroompermission";
	public static final String APP_USER_SCHOOLNOTICEPERMISSIONS ="userschoolnoticepermission";
	
	/**
	 * The id column is a separate autoincrement key, so the user identifier is not unique in this
	 * table.
	 */
	public static final String CREATE_TABLE_USER_LOGIN = "CREATE TABLE " + TABLE_USER_LOGIN + "("
			+"id"   + " INTEGER PRIMARY KEY AUTOINCREMENT ," 
			+  APP_USER_Id  				+ " INTEGER," 
			+  APP_USER_Email 				+ " TEXT,"
			+  APP_USER_Password 			+ " TEXT,"
			+  APP_USER_Token 				+ " TEXT,"
			+  APP_USER_Base64String			+ " TEXT,"
			+ APP_USER_SchoolId 			+ " TEXT," 
			+ APP_USER_BOOKPERMISSIONS 		+ " BOOLEAN," 
			+ APP_USER_FINANCIALMNGPERMISSIONS + " BOOLEAN," 
			+ APP_USER_ROLE 				+ " TEXT," 
			+ APP_USER_COURSEMNGPERMISSIONS + " BOOLEAN," 
			+ APP_USER_STUDENTMNGPERMISSIONS + " BOOLEAN," 
			+ APP_USER_TEACHERMNGPERMISSIONS + " BOOLEAN," 
			+ APP_USER_CLASSROOMMNGPERMISSIONS + " BOOLEAN," 
			+ APP_USER_SCHOOLNOTICEPERMISSIONS + " BOOLEAN"
			+ ")";
	
	private Context context;
	private DatabaseHelper db;
	public LoginOffline(DatabaseHelper db, Context mContext) {
		this.db = db;
		this.context =mContext;
		
	}
	
	/**
	 * The ContentValues are filled before isUserAvailable runs. Because that lookup overwrites
	 * preferences from a matching row, building the values first keeps the save based on the
	 * preferences as they were before the lookup.
	 */
	public void saveUserOffline() {
		UserPreference pref = new UserPreference(context);
		SQLiteDatabase sdb = db.getWritableDatabase();
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(APP_USER_Id, pref.getUserId());
		contentValues.put(APP_USER_Email, pref.getUserName());
		contentValues.put(APP_USER_Password, pref.getUserPassword());
		contentValues.put(APP_USER_Token, pref.getToken());
		// The column stores the value DatabaseHelper.hashPassword derives from the user name and
		// the base64 string. The update below uses that same derived value to find the row.
		contentValues.put(APP_USER_Base64String, DatabaseHelper.hashPassword(pref.getUserName(), pref.getBase64string()));
		contentValues.put(APP_USER_SchoolId, pref.getSchoolId());
		boolean isAvailable = isUserAvailable(pref.getUserName(), pref.getUserPassword());
		if(!isAvailable) {
			sdb.insert(TABLE_USER_LOGIN, null, contentValues);
		} else {
			// The lookup matched on email and password, but this update matches on the derived
			// value. If the base64 string has changed since the row was saved, no row matches and
			// nothing is updated.
			sdb.update(TABLE_USER_LOGIN, contentValues, APP_USER_Base64String+" = ?", new String[] {DatabaseHelper.hashPassword(pref.getUserName(), pref.getBase64string())});
		}
		
		sdb.close();
	}
	
	// user_password is the stored form the preferences keep (DatabaseHelper.hashPassword); the Basic header
	// cannot be rebuilt from it and stays the one the login has just set.
	public boolean isUserAvailable(String user_email, String user_password) {
		// Returns true only when a row matches both values exactly. A null argument is bound as
		// the text "null".
		SQLiteDatabase sdb = db.getWritableDatabase();
		Cursor cursor = sdb.rawQuery("select * from "+TABLE_USER_LOGIN+" where "+APP_USER_Email+" = ? and "+APP_USER_Password+" = ?",
				new String[] {String.valueOf(user_email), String.valueOf(user_password)});
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				UserPreference userPreference = new UserPreference(context);
				userPreference.setSchoolId(cursor.getString(cursor.getColumnIndex(APP_USER_SchoolId)));
				userPreference.setUserName(cursor.getString(cursor.getColumnIndex(APP_USER_Email)));
				userPreference.setUserId(cursor.getInt(cursor.getColumnIndex(APP_USER_Id)));
				userPreference.setToken(cursor.getString(cursor.getColumnIndex(APP_USER_Token)));
				// The password is taken from the argument rather than the row, since the match
				// guarantees the two are equal.
				userPreference.setUserPassword(user_password);
				cursor.close();
				return true;
			} else {
				cursor.close();
				return false;
			}
		} else {
			return false;
		}
	}
}
