/*
 * Caches classroom records in a local SQLite table and reads them back for the school held in the
 * user preferences. insertClassrooms writes a list into the table: a classroom whose identifier is
 * already stored has its row updated, and any other classroom is inserted. getClassrooms rebuilds
 * ClassRoom objects from the rows whose school id matches the current preference. Both methods
 * work through the shared DatabaseHelper, so the table built from CREATE_TABLE_CLASSROOM must
 * exist before either is called.
 */
package com.telvavan.infoviewsims.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.model.ClassRoom;

import java.util.ArrayList;

public class ClassroomOffline {
	private DatabaseHelper db;

	private Context context;

	/**
	 * Supplies the school id that filters getClassrooms; it is created once in the constructor
	 * from the given context.
	 */
	private UserPreference pref;

	public static final String TABLE_CLASSROOM = "classroomlist";

	/**
	 * These column names are shared by the CREATE statement, the writes and the cursor reads, so
	 * renaming one here changes all three together.
	 */
	public static final String CLASSROOM_ID = "Classroom_Identifier";
	public static final String CLASSROOM_NAME = "Classroom_Name";
	public static final String CLASSROOM_DESC = "Classroom_Description";
	public static final String GRADE_LEVEL = "Grade_Level";
	public static final String TOTAL_STUDENTS = "Total_Students";
	public static final String CLASSROOM_LOCATION = "Classroom_Location";
	public static final String UPDATED_BY = "Updated_By";
	public static final String UPDATED_DATETIME = "Updated_Datetime";
	public static final String CREATED_BY = "Created_By";
	public static final String CREATED_TIME = "Created_Datetime";
	public static final String SCHOOL_ID = "School_Identifier";
	public static final String STATUS = "Status";

	/**
	 * The autoincrement id is the only key, and Classroom_Identifier has no unique constraint, so
	 * only the lookup in insertClassrooms keeps identifiers from repeating. The identifier is
	 * declared INTEGER while every other field is TEXT.
	 */
	public static final String CREATE_TABLE_CLASSROOM = "CREATE TABLE "
			+ TABLE_CLASSROOM
			+ "("
			+ "id"
			+ " INTEGER PRIMARY KEY"
			+ " AUTOINCREMENT "
			+ ","
			+ CLASSROOM_ID
			+ " INTEGER"
			+ ","
			+ CLASSROOM_NAME
			+ " TEXT"
			+ ","
			+ CLASSROOM_DESC
			+ " TEXT"
			+ ","
			+ GRADE_LEVEL
			+ " TEXT"
			+ ","
			+ TOTAL_STUDENTS
			+ " TEXT"
			+ ","
			+ CLASSROOM_LOCATION
			+ " TEXT"
			+ ","
			+ UPDATED_BY
			+ " TEXT"
			+ ","
			+ SCHOOL_ID
			+ " TEXT"
			+ ","
			+ UPDATED_DATETIME
			+ " TEXT"
			+ ","
			+ CREATED_TIME
			+ " TEXT" + "," + CREATED_BY + " TEXT" + "," + STATUS + " TEXT" + ")";

	public ClassroomOffline(DatabaseHelper databaseHelper, Context context) {
		this.db = databaseHelper;
		this.context = context;
		pref = new UserPreference(context);
	}

	/**
	 * Upserts each classroom. An identifier of "0" is skipped, an identifier already stored has
	 * its row updated, and any other identifier is inserted as a new row. For example, with "5"
	 * already stored, the input "5", "0", "7" gives one update, nothing for "0" and one insert.
	 * Identifiers must be non-null, because equals is called on each one.
	 */
	public void insertClassrooms(ArrayList<ClassRoom> classrooms) {
		SQLiteDatabase database = db.getWritableDatabase();
		for (ClassRoom classRoom : classrooms) {

			if (!classRoom.getClassroom_identifier().equals("0")) {

				String query = "select " + CLASSROOM_ID + " from " + TABLE_CLASSROOM
						+ " where " + CLASSROOM_ID + " = ?";

				Cursor cur = database.rawQuery(query,
						new String[] { classRoom.getClassroom_identifier() });
				// Only the row count matters here, so the cursor is closed at once and is not held
				// open across the write that follows.
				boolean exists = cur.getCount() > 0;
				cur.close();
				if (exists) {

					// Existing classroom: refresh its stored fields
					ContentValues updateValues = new ContentValues();
					updateValues.put(CLASSROOM_NAME, classRoom.getClassroom_Name());
					updateValues.put(CLASSROOM_DESC, classRoom.getClassroom_description());
					updateValues.put(GRADE_LEVEL, classRoom.getGrade_level());
					updateValues.put(TOTAL_STUDENTS, classRoom.getTotal_students());
					updateValues.put(CLASSROOM_LOCATION, classRoom.getClassroom_location());
					updateValues.put(UPDATED_BY, classRoom.getUpdated_by());
					updateValues.put(SCHOOL_ID, classRoom.getSchool_identifier());
					updateValues.put(UPDATED_DATETIME, classRoom.getUpdated_datetime());
					updateValues.put(CREATED_TIME, classRoom.getCreated_datetime());
					updateValues.put(CREATED_BY, classRoom.getCreated_by());
					updateValues.put(STATUS, classRoom.getStatus());

					// Every row carrying this identifier is updated, so any rows with the same
					// identifier all receive the same values.
					database.update(TABLE_CLASSROOM, updateValues, CLASSROOM_ID + " = ?",
							new String[] { classRoom.getClassroom_identifier() });

				} else {

					ContentValues conValues = new ContentValues();
					conValues.put(CLASSROOM_ID, classRoom.getClassroom_identifier());
					conValues.put(CLASSROOM_NAME, classRoom.getClassroom_Name());
					conValues.put(CLASSROOM_DESC, classRoom.getClassroom_description());
					conValues.put(GRADE_LEVEL, classRoom.getGrade_level());
					conValues.put(TOTAL_STUDENTS, classRoom.getTotal_students());
					conValues.put(CLASSROOM_LOCATION, classRoom.getClassroom_location());

					conValues.put(UPDATED_BY, classRoom.getUpdated_by());
					conValues.put(SCHOOL_ID, classRoom.getSchool_identifier());
					conValues.put(UPDATED_DATETIME, classRoom.getUpdated_datetime());
					conValues.put(CREATED_TIME, classRoom.getCreated_datetime());
					conValues.put(CREATED_BY, classRoom.getCreated_by());
					conValues.put(STATUS, classRoom.getStatus());
					database.insert(TABLE_CLASSROOM, null, conValues);

				}
			}
		}
	}

	/**
	 * Returns the classrooms whose school id equals the stored preference, with one entry per
	 * classroom identifier. If no rows match, the list is empty.
	 */
	public ArrayList<ClassRoom> getClassrooms() {
		ArrayList<ClassRoom> ClassroomList = new ArrayList<ClassRoom>();

		SQLiteDatabase database = db.getReadableDatabase();

		// GROUP BY collapses all rows that share a classroom identifier into one result row, and
		// SQLite takes the other columns from one of those rows.
		String query = "select * from " + TABLE_CLASSROOM+" where "+SCHOOL_ID+" = "+pref.getSchoolId()+" group by "+CLASSROOM_ID;
		Log.v("Query = ", query);
		Cursor cursor = database.rawQuery(query, null);

		// moveToFirst returns false on an empty result, so the loop body never runs and an empty
		// list is returned.
		if (cursor.moveToFirst()) {
			do {
				ClassRoom eachClassroom = new ClassRoom();

				eachClassroom.setClassroom_identifier(cursor.getString(cursor
						.getColumnIndex(CLASSROOM_ID)));
				eachClassroom.setClassroom_Name(cursor.getString(cursor
						.getColumnIndex(CLASSROOM_NAME)));
				eachClassroom.setClassroom_description(cursor.getString(cursor
						.getColumnIndex(CLASSROOM_DESC)));
				eachClassroom.setGrade_level(cursor.getString(cursor
						.getColumnIndex(GRADE_LEVEL)));
				eachClassroom.setTotal_students(cursor.getString(cursor
						.getColumnIndex(TOTAL_STUDENTS)));
				eachClassroom.setClassroom_location(cursor.getString(cursor
						.getColumnIndex(CLASSROOM_LOCATION)));

				eachClassroom.setUpdated_by(cursor.getString(cursor
						.getColumnIndex(UPDATED_BY)));
				eachClassroom.setSchool_identifier(cursor.getString(cursor
						.getColumnIndex(SCHOOL_ID)));
				eachClassroom.setUpdated_datetime(cursor.getString(cursor
						.getColumnIndex(UPDATED_DATETIME)));
				eachClassroom.setCreated_datetime(cursor.getString(cursor
						.getColumnIndex(CREATED_TIME)));
				eachClassroom.setCreated_by(cursor.getString(cursor
						.getColumnIndex(CREATED_BY)));
				eachClassroom.setStatus(cursor.getString(cursor
						.getColumnIndex(STATUS)));
				ClassroomList.add(eachClassroom);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// The database is closed only after the cursor, because the cursor reads from this
		// database.
		database.close();

		return ClassroomList;
	}
}
