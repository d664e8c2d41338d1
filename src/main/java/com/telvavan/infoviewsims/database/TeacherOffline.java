/*
 * Caches teacher names per school in a local SQLite table. insertTeachers upserts rows by teacher
 * identifier and tags new rows with the school id from UserPreference. getTeachers reads the rows
 * for the current school id, collapsed to one row per identifier. getTeachersByClassId filters
 * that list in memory, so each call queries the database again.
 */
package com.telvavan.infoviewsims.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.model.Teacher;

import java.util.ArrayList;

public class TeacherOffline {

	public static final String TABLE_TEACHER = "teacherlist";
	public static final String TEACHER_ID ="Teacher_Identifier";
	public static final String FIRST_NAME ="Frist_Name";
	public static final String MIDDLE_NAME ="Middle_Name";
	public static final String LAST_NAME ="Last_Name";
	public static final String SCHOOLID ="school_id";
	/**
	 * No unique constraint exists on Teacher_Identifier, so rows stay unique only through the
	 * select-then-insert in insertTeachers.
	 */
	public static final String CREATE_TABLE_TEACHER = "CREATE TABLE " + TABLE_TEACHER + "("
			+"id"   + " INTEGER PRIMARY KEY AUTOINCREMENT ," 
			+  TEACHER_ID  				+ " TEXT," 
			+  FIRST_NAME 				+ " TEXT,"
			+  MIDDLE_NAME 			+ " TEXT,"
			+  LAST_NAME 				+ " TEXT,"
			+ SCHOOLID 			+ " TEXT" 
			+ ")";
	
	private Context context;
	private DatabaseHelper db;
	private UserPreference pref;
	
	public TeacherOffline(DatabaseHelper db, Context context) {
		this.db = db;
		this.context = context;
		pref = new UserPreference(context);
	}
	
	/**
	 * No transaction wraps the loop, so each insert or update commits on its own.
	 */
	public void insertTeachers(ArrayList<Teacher> teacherList) {
		SQLiteDatabase  sdb = db.getWritableDatabase();
		
		
		for(Teacher teacher : teacherList) {
			// A teacher with identifier "0" is never stored.
			if(teacher.getTeacher_Identifier().equals("0")) {
				continue;
			}
			String sql = "select "+TEACHER_ID+" from "+TABLE_TEACHER+" where "+TEACHER_ID+" = ?";
			Cursor cursor = sdb.rawQuery(sql, new String[] {teacher.getTeacher_Identifier()});
			// A match updates only the three name columns, and school_id keeps its first value.
			// For example, teacher "7" inserted under school "3" and later listed while school "5"
			// is set keeps school "3", so getTeachers for school "5" leaves that teacher out.
			if(cursor.getCount() > 0) {
				ContentValues updateValues = new ContentValues();
				updateValues.put(FIRST_NAME, teacher.getFrist_Name());
				updateValues.put(MIDDLE_NAME, teacher.getMiddle_Name());
				updateValues.put(LAST_NAME, teacher.getLast_Name());
				Log.d("test", updateValues.toString());
				sdb.update(TABLE_TEACHER, updateValues, TEACHER_ID+" = ?", new String[] {teacher.getTeacher_Identifier()});
				
			} else {
				ContentValues cv = new ContentValues();
				cv.put(TEACHER_ID, teacher.getTeacher_Identifier());
				cv.put(FIRST_NAME, teacher.getFrist_Name());
				cv.put(MIDDLE_NAME, teacher.getMiddle_Name());
				cv.put(LAST_NAME, teacher.getLast_Name());
				cv.put(SCHOOLID, pref.getSchoolId());
				sdb.insert(TABLE_TEACHER, null, cv);
			}
			cursor.close();
		}
	}
	
	public ArrayList<Teacher> getTeachers() {
		ArrayList<Teacher> teachers = new ArrayList<Teacher>();
		SQLiteDatabase sdb = db.getReadableDatabase();
		
		// The school id is placed into the SQL text unquoted instead of being bound. GROUP BY
		// keeps one row per identifier, and SQLite picks which duplicate's columns are returned.
		String selectQuery = "select * from "+TABLE_TEACHER+" where "+SCHOOLID+" = "+pref.getSchoolId()+" group by "+TEACHER_ID;
		
		Log.v("Query = ", selectQuery);
		Cursor cursor = sdb.rawQuery(selectQuery, null);
		if(cursor.moveToFirst()) {
			do {
				Teacher t = new Teacher();
				t.setTeacher_Identifier(cursor.getString(cursor.getColumnIndex(TEACHER_ID)));
				t.setFrist_Name(cursor.getString(cursor.getColumnIndex(FIRST_NAME)));
				t.setMiddle_Name(cursor.getString(cursor.getColumnIndex(MIDDLE_NAME)));
				t.setLast_Name(cursor.getString(cursor.getColumnIndex(LAST_NAME)));
				t.setSchool_Id(cursor.getString(cursor.getColumnIndex(SCHOOLID)));
				teachers.add(t);
			}while(cursor.moveToNext());
		}
		cursor.close();
		sdb.close();
		return teachers;
	}
	
	/**
	 * The school id is compared again against the current preference, after getTeachers has
	 * already filtered by that id in SQL.
	 */
	public ArrayList<Teacher> getTeachersByClassId(String classId) {
		ArrayList<Teacher> teachers = new ArrayList<Teacher>();
		ArrayList<Teacher> teacherList = getTeachers();
		for(int i = 0; i < teacherList.size(); i++) {
			Teacher t = teacherList.get(i);
			if(t.getClassroom_Identifier().equals(classId)) {
				if(t.getSchool_Id().equals(pref.getSchoolId())) {
					teachers.add(t);	
				}
			}
		}
		return teachers;
	}
}
