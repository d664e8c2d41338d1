/*
 * Rebuilds a local SQLite table of lesson-note rows from a bundled JSON resource and answers
 * queries against it. loadSchemeOfLearning starts an AsyncTask. Its onPreExecute drops and
 * recreates the table through checkTable on the calling thread and shows a non-cancellable
 * progress dialog. doInBackground streams the resource into the table inside one transaction, and
 * onPostExecute dismisses the dialog. getLessonNoteList filters rows by level and course name, and
 * hasLoadedLesson reports whether at least one row exists.
 */
package com.telvavan.infoviewsims.database;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class LessonNotesDB {
	private Activity activity;
	private DatabaseHelper dbHelper;
	/**
	 * Created in the constructor and reused by the AsyncTask, which shows it before loading and
	 * dismisses it afterwards.
	 */
	ProgressDialog pdialog;
	private UserPreference pref;
	
	public LessonNotesDB(Activity activity) {
		this.activity = activity;
		this.pdialog = new ProgressDialog(activity);
		pref = new UserPreference(activity);
		dbHelper = new DatabaseHelper(activity);
		
	}

	/**
	 * Returns at once, but AsyncTask.execute runs onPreExecute synchronously, so the table has
	 * already been emptied when this returns. A read made right after this call can therefore see
	 * the table before doInBackground has filled it.
	 */
	public void loadSchemeOfLearning() {
			new AsyncHttpRequest().execute();
	}
	
	private final String LESSON_NOTE_JSON_TABLE = "lessonnotejsontable";
	
	/**
	 * Column names match the JSON keys that parseJSONtOMap copies as they stand. If a record
	 * carries a key that is not one of these columns, SQLiteDatabase.insert fails for that record
	 * and returns -1. Identifier columns receive text, which SQLite's INTEGER affinity converts
	 * when it is numeric.
	 */
	private final String CREATE_LESSON_NOTE_TABLE = "CREATE TABLE "+LESSON_NOTE_JSON_TABLE+"("
			+ "Strand_Sub_Strand_Content_Identifier INTEGER,"
			+ "Indicator_Examplar_Identifier INTEGER,"
			+ "Indicator_Examplar_Activity_Identifier INTEGER,"
			+ "Activity_Description TEXT,"
			+ "Core_Competency_Identifier INTEGER,"
			+ "Level_Name VARCHAR(100),"
			+ "Course_Name VARCHAR(150),"
			+ "Strand_Description TEXT,"
			+ "Sub_Strand_Description TEXT,"
			+ "Content_Standard_Description TEXT,"
			+ "Content_Standard_Detail_Description TEXT,"
			+ "Core_Competency_Description TEXT,"
			+ "Indicator_Examplar_Description TEXT)";
	
	/**
	 * Either branch leaves an empty table with the schema above, so any rows loaded earlier are
	 * discarded on every call.
	 */
	public void checkTable() {
		boolean isTable_Created = dbHelper.isTableCreated(LESSON_NOTE_JSON_TABLE);
		if(!isTable_Created) {
			dbHelper.createTable(CREATE_LESSON_NOTE_TABLE);
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL("DROP TABLE IF EXISTS "+LESSON_NOTE_JSON_TABLE);
			dbHelper.createTable(CREATE_LESSON_NOTE_TABLE);
		}
	}
	
	/**
	 * A key is only trimmed, so a quoted JSON key such as "Level_Name" reaches the INSERT as a
	 * double-quoted SQLite identifier, which names the same column. For example, the line
	 * "Level_Name" : "Basic 1", yields the key "Level_Name" and the value Basic 1.
	 */
	public void parseJSONtOMap() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		InputStream in = Utils.loadLessonNoteJSON(activity);
		BufferedReader bin = new BufferedReader(new InputStreamReader(in));
		db.beginTransaction();
		try {
			String current = "";
			ContentValues valueMap = new ContentValues();
			// The bundled JSON is read line by line as "key : value" pairs; each "}," or "}" closes a record
			while((current = bin.readLine()) != null) {
				// The split happens before the bracket checks. A value that itself contains " : "
				// produces more than two parts, and the check below skips that line.
				String[] multi = current.split(" : ");
				// Lines holding only an array or object bracket carry no data.
				if(current.trim().equalsIgnoreCase("[") || current.trim().equalsIgnoreCase("]") || current.trim().equalsIgnoreCase("{")) {
					continue;
				}
				// The record ends here. Replacing the map ensures that the next record starts
				// without keys left over from this one.
				if(current.trim().equalsIgnoreCase("},") || current.trim().equalsIgnoreCase("}")) {
					db.insert(LESSON_NOTE_JSON_TABLE, null, valueMap);
					valueMap = new ContentValues();
					continue;
				}
				// Any line without exactly one " : " separator is dropped, including a nested
				// object written on one line.
				if(multi.length != 2) {
					continue;
				}
				String value = multi[1];
				// Only the last comma is cut off, so "12," becomes 12 while commas inside the text
				// stay.
				if(value.endsWith(",")) {
					value = value.substring(0, value.lastIndexOf(","));
				}
				// Quotes are stripped only when both ends carry one, so unquoted numbers pass
				// through unchanged.
				if(value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.lastIndexOf("\""));
				}
				valueMap.put(multi[0].trim(), value.trim());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The transaction is committed even after an IOException, so rows inserted before a read
		// error are kept.
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	
	/**
	 * Maps one record to the thirteen columns. A key missing from the map is stored as null,
	 * because ContentValues keeps null values.
	 */
	private void populateTable(HashMap<String, String> result, SQLiteDatabase db) {
		Log.w("maps",result.toString());
		ContentValues values = new ContentValues();
		values.put("Strand_Sub_Strand_Content_Identifier", result.get("Strand_Sub_Strand_Content_Identifier"));
		values.put("Indicator_Examplar_Identifier", result.get("Indicator_Examplar_Identifier"));
		values.put("Indicator_Examplar_Activity_Identifier",result.get("Indicator_Examplar_Activity_Identifier"));
		values.put("Activity_Description", result.get("Activity_Description"));
		values.put("Core_Competency_Identifier", result.get("Core_Competency_Identifier"));
		values.put("Level_Name", result.get("Level_Name"));
		values.put("Course_Name", result.get("Course_Name"));
		values.put("Strand_Description", result.get("Strand_Description"));
		values.put("Sub_Strand_Description", result.get("Sub_Strand_Description"));
		values.put("Content_Standard_Description", result.get("Content_Standard_Description"));
		values.put("Content_Standard_Detail_Description", result.get("Content_Standard_Detail_Description"));
		values.put("Core_Competency_Description", result.get("Core_Competency_Description"));
		values.put("Indicator_Examplar_Description", result.get("Indicator_Examplar_Description"));
		db.insert(LESSON_NOTE_JSON_TABLE, null, values);
	}
	/**
	 * Both arguments are bound as parameters, and String.valueOf turns a null argument into the
	 * text "null". Each row comes back as a map of column name to string, so identifier columns
	 * arrive as decimal text. An empty list means no row matched.
	 */
	public  ArrayList<HashMap<String, String>> getLessonNoteList(String level_name, String course_name) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<HashMap<String, String>> al_hm = new ArrayList<HashMap<String,String>>();
		
		Cursor cursor = db.rawQuery("select * from "+ LESSON_NOTE_JSON_TABLE +" where Level_Name = ? AND Course_Name = ?",
				new String[] {String.valueOf(level_name), String.valueOf(course_name)});
		if(cursor.moveToFirst()) {
			do {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Strand_Sub_Strand_Content_Identifier", cursor.getString(cursor.getColumnIndex("Strand_Sub_Strand_Content_Identifier")));
				map.put("Indicator_Examplar_Identifier", cursor.getString(cursor.getColumnIndex("Indicator_Examplar_Identifier")));
				map.put("Indicator_Examplar_Activity_Identifier", cursor.getString(cursor.getColumnIndex("Indicator_Examplar_Activity_Identifier")));
				map.put("Activity_Description", cursor.getString(cursor.getColumnIndex("Activity_Description")));
				map.put("Core_Competency_Identifier", cursor.getString(cursor.getColumnIndex("Core_Competency_Identifier")));
				map.put("Level_Name", cursor.getString(cursor.getColumnIndex("Level_Name")));
				map.put("Course_Name", cursor.getString(cursor.getColumnIndex("Course_Name")));
				map.put("Strand_Description", cursor.getString(cursor.getColumnIndex("Strand_Description")));
				map.put("Sub_Strand_Description", cursor.getString(cursor.getColumnIndex("Sub_Strand_Description")));
				map.put("Content_Standard_Description", cursor.getString(cursor.getColumnIndex("Content_Standard_Description")));
				map.put("Content_Standard_Detail_Description", cursor.getString(cursor.getColumnIndex("Content_Standard_Detail_Description")));
				map.put("Core_Competency_Description", cursor.getString(cursor.getColumnIndex("Core_Competency_Description")));
				map.put("Indicator_Examplar_Description", cursor.getString(cursor.getColumnIndex("Indicator_Examplar_Description")));
				al_hm.add(map);
			}while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return al_hm;
	}
	
	public boolean hasLoadedLesson() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The table's existence is checked first, so on a fresh install the query does not run
		// against a missing table.
		if(dbHelper.isTableCreated(LESSON_NOTE_JSON_TABLE)) {
			// LIMIT 1 stops the read after the first row, because only the presence of data
			// matters here.
			Cursor cursor = db.rawQuery("select * from "+LESSON_NOTE_JSON_TABLE +" LIMIT 1 ", null);
			if(cursor != null && cursor.moveToFirst()) {
				cursor.close();
				return true;
			} else {
				if(cursor != null) {
					cursor.close();
				}
				return false;
			}	
		}
		return false;
		
	}
	/**
	 * Despite its name, this task makes no network request. It only parses the bundled resource.
	 */
	private class AsyncHttpRequest extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Running checkTable here, before doInBackground, guarantees that the table exists and
			// is empty when parsing starts.
			checkTable();
			// The dialog is skipped for a finishing activity, which is why onPostExecute checks
			// isShowing before dismissing it.
			if(!activity.isFinishing()) {
				pdialog.setCancelable(false);
				pdialog.setMessage(activity.getResources().getString(R.string.loading));
				pdialog.show();
			}
		}
		
		
		@Override
		protected String doInBackground(Void... params) {
			parseJSONtOMap();
			return "Done";
		}

		@Override
		protected void onPostExecute(String result) {
			Log.w("LoadSchemeOfLearning", result);
			if(pdialog != null && pdialog.isShowing()) {
				pdialog.dismiss();
			}
			
			super.onPostExecute(null);
		}
		
	}
	
}
