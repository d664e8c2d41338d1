/*
 * Caches course records in a local SQLite table and reads back the courses for the school held in
 * the user preferences. insertCourses adds each course whose identifier is nonzero and not yet
 * stored, and it leaves rows that already exist unchanged. getCourses rebuilds Course objects for
 * the current school id. Both methods use the shared DatabaseHelper, whose database must already
 * contain the table built from CREATE_TABLE_COURSE.
 */
package com.telvavan.infoviewsims.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.model.Course;

import java.util.ArrayList;

public class CourseOffline {
	private DatabaseHelper db;

	private Context context;

	private UserPreference pref;

	public static final String TABLE_COURSE = "courselist";

	public static final String COURSE_ID = "Course_Identifier";
	public static final String NAME = "Name";
	public static final String START_TIME = "Start_Time";
	public static final String END_TIME = "End_Time";
	public static final String WEEKDAYS = "Weekdays";
	public static final String TEACHER_ID = "Teacher_Identifier";
	public static final String CREATED_BY = "Created_By";
	public static final String CREATED_TIME = "Created_Datetime";
	public static final String UPDATED_BY = "Updated_By";
	public static final String UPDATED_TIME = "Updated_Datetime";
	public static final String SCHOOL_ID = "School_Identifier";

	/**
	 * The identifier, teacher and school columns are INTEGER, which matches the int getters and
	 * the getInt reads below. The autoincrement id is the only key, so only the check in
	 * insertCourses keeps course identifiers distinct.
	 */
	public static final String CREATE_TABLE_COURSE = "CREATE TABLE " + TABLE_COURSE
			+ "(" + "id" + " INTEGER PRIMARY KEY" + " AUTOINCREMENT " + "," + COURSE_ID
			+ " INTEGER" + "," + NAME + " TEXT" + "," + START_TIME + " TEXT" + ","
			+ END_TIME + " TEXT" + "," + WEEKDAYS + " TEXT" + "," + TEACHER_ID
			+ " INTEGER" + "," + CREATED_TIME + " TEXT" + "," + CREATED_BY + " TEXT"
			+ "," + UPDATED_BY + " TEXT" + "," + UPDATED_TIME + " TEXT" + "," + SCHOOL_ID
			+ " INTEGER" + ")";

	public CourseOffline(DatabaseHelper databaseHelper, Context context) {
		this.db = databaseHelper;
		this.context = context;
		pref = new UserPreference(context);
	}

	/**
	 * Works as an insert-only sync: a course that is already present keeps its stored values even
	 * if the incoming copy differs. For identifiers 3, 0, 3 on an empty table, the first 3 is
	 * inserted, 0 is skipped, and the second 3 is found and skipped.
	 */
	public void insertCourses(ArrayList<Course> courses) {
		SQLiteDatabase database = db.getReadableDatabase();
		// If the handle is not open, nothing is written and the method returns without any signal
		// to the caller.
		if (!database.isOpen()) {
			return;
		}
		for (Course course : courses) {

			if (course.getCourse_Identifier() != 0) {
				// The int identifier is appended directly into the query text, so no selection
				// arguments are needed for this lookup.
				String query = "select " + COURSE_ID + " from " + TABLE_COURSE
						+ " where " + COURSE_ID + " = " + course.getCourse_Identifier();

				Cursor cur = database.rawQuery(query, null);
				int count = cur.getCount();
				cur.close();
				// Only courses not stored yet are inserted
				if (count <= 0) {

					ContentValues conValues = new ContentValues();
					conValues.put(COURSE_ID, course.getCourse_Identifier());
					conValues.put(NAME, course.getName());
					conValues.put(START_TIME, course.getStart_Time());
					conValues.put(END_TIME, course.getEnd_Time());

					conValues.put(WEEKDAYS, course.getWeekdays());
					conValues.put(TEACHER_ID, course.getTeacher_Identifier());
					conValues.put(CREATED_TIME, course.getCreated_Datetime());
					conValues.put(CREATED_BY, course.getCreated_By());
					conValues.put(UPDATED_BY, course.getUpdated_By());
					conValues.put(UPDATED_TIME, course.getUpdated_Datetime());
					conValues.put(SCHOOL_ID, course.getSchool_Identifier());

					database.insert(TABLE_COURSE, null, conValues);

				}
			}
		}
	}

	/**
	 * Returns one Course per course identifier among the rows that match the stored school id. An
	 * empty result gives an empty list, because moveToFirst fails and the loop body never runs.
	 */
	public ArrayList<Course> getCourses() {
		ArrayList<Course> CourseList = new ArrayList<Course>();

		SQLiteDatabase database = db.getReadableDatabase();

		String query = "select * from " + TABLE_COURSE+" where "+SCHOOL_ID+" = "+pref.getSchoolId()+" group by "+COURSE_ID;
		Log.v("Query = ", query);
		Cursor cursor = database.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			do {
				Course eachCourse = new Course();

				// The identifier, teacher and school columns are read with getInt to fit the int
				// setters, and the remaining columns are read as strings.
				eachCourse.setCourse_Identifier(cursor.getInt(cursor
						.getColumnIndex(COURSE_ID)));
				eachCourse.setName(cursor.getString(cursor.getColumnIndex(NAME)));

				eachCourse.setStart_Time(cursor.getString(cursor
						.getColumnIndex(START_TIME)));
				eachCourse.setEnd_Time(cursor.getString(cursor
						.getColumnIndex(END_TIME)));
				eachCourse.setWeekdays(cursor.getString(cursor
						.getColumnIndex(WEEKDAYS)));

				eachCourse.setTeacher_Identifier(cursor.getInt(cursor
						.getColumnIndex(TEACHER_ID)));

				eachCourse.setCreated_Datetime(cursor.getString(cursor
						.getColumnIndex(CREATED_TIME)));
				eachCourse.setCreated_By(cursor.getString(cursor
						.getColumnIndex(CREATED_BY)));
				eachCourse.setUpdated_By(cursor.getString(cursor
						.getColumnIndex(UPDATED_BY)));
				eachCourse.setUpdated_Datetime(cursor.getString(cursor
						.getColumnIndex(UPDATED_TIME)));
				eachCourse.setSchool_Identifier(cursor.getInt(cursor
						.getColumnIndex(SCHOOL_ID)));

				CourseList.add(eachCourse);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// The database is closed only after the cursor that reads from it has been released.
		database.close();

		return CourseList;
	}
}
