/*
 * Holds the app's local SQLite store: it creates and upgrades the tables for saved logins, cached
 * API responses, queued POST bodies, seen version codes and offline teacher, classroom and course
 * lists. It also gives read and write methods for the first four of these. Each save method first
 * checks with isTableCreated that its table exists and recreates it if not. Saved users are
 * capped, and evicting the earliest one also clears its cached responses and queued bodies. The
 * count of queued bodies is mirrored in the static MainActivity.offlineCount, which saveUIBody,
 * getUIBody and deleteRecord adjust, while login, teacher, classroom and course work is handed to
 * helper objects built from this helper and its context.
 */
package com.telvavan.infoviewsims.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.Teacher;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Assigned in the one-argument constructor and read by isDatabaseExist and by every delegating
     * method at the end of the class.
     */
    public Context context;
    private final String APP_USER_TABLE = "appusertable";
    private final String API_CACHE_TABLE = "apicachetable";
    private final String API_REVIEW_TABLE = "apireviewtable";
    private final String API_POST_TABLE = "apiposttable";
    /**
     * Despite the constant's name, this is the name of the table that records seen version codes.
     */
    private final String APP_VERSION_CODE = "apiversioncode";
    public static final String DATABASE_NAME = "simsinfoviewdatabase";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops and
     * rebuilds every table.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * USER_PASSWORD holds the hashPassword digest, not the typed text; the autoincrement ID gives
     * insertion order, which getEarliestUserEntry uses to pick the user to evict.
     */
    private final String CREATE_USER_TABLE = "CREATE TABLE appusertable("
            + "ID INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + "USER_ID INTEGER,"
            + "USER_EMAIL TEXT,"
            + "USER_PASSWORD TEXT,"
            + "TOKEN TEXT)";

    /**
     * The schema does not enforce one row per USER_ID and API; saveCachedAPIs keeps that rule by
     * updating an existing pair instead of inserting.
     */
    private final String CREATE_API_CACHE_TABLE = "CREATE TABLE apicachetable("
            + "ID INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + "USER_ID INTEGER,"
            + "API TEXT,"
            + "RESPONSE TEXT)";

    private final String CREATE_APP_VERSION_CODE_TABLE = "CREATE TABLE apiversioncode("
            + "ID INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + "VERSION_CODE TEXT)";

    /**
     * CREATED_DATETIME is filled by SQLite at insert time in local time, since saveUIBody never
     * sets it.
     */
    private final String CREATE_API_POST_TABLE = "CREATE TABLE apiposttable("
            + "ID INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + "USER_ID INTEGER,"
            + "UI_NAME TEXT,"
            + "MAP_BODY TEXT,"
            + "CREATED_DATETIME DATE DEFAULT (datetime(('now'),'localtime')) )";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Lets a caller choose the file name, cursor factory and schema version instead of the fixed
     * defaults.
     */
    public DatabaseHelper(Context context, String databaseName,
                          SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_USER_TABLE);
        db.execSQL(CREATE_API_CACHE_TABLE);
        db.execSQL(CREATE_APP_VERSION_CODE_TABLE);
        db.execSQL(CREATE_API_POST_TABLE);
        // This table and the next three are only created and dropped in this class; no method here
        // queries them directly.
        db.execSQL("CREATE TABLE tableuserlogin("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "user_identifier INTEGER,"
                + "user_email TEXT,"
                + "user_password TEXT,"
                + "user_token TEXT," + "user_base64String TEXT,"
                + "user_schoolid TEXT,"
                + "usergbookpermission BOOLEAN,"
                + "userfinancialmngpermission BOOLEAN,"
                + "userrole TEXT,"
                + "usercoursemngpermission BOOLEAN,"
                + "userstudentmngpermission BOOLEAN,"
                + "userteachermngpermission BOOLEAN,"
                + "userclassroompermission BOOLEAN,"
                + "userschoolnoticepermission BOOLEAN)");

        db.execSQL("CREATE TABLE teacherlist("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "Teacher_Identifier TEXT,"
                + "Frist_Name TEXT,"
                + "Middle_Name TEXT," + "Last_Name TEXT," + "school_id TEXT)");

        db.execSQL("CREATE TABLE classroomlist("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "Classroom_Identifier INTEGER,"
                + "Classroom_Name TEXT,"
                + "Classroom_Description TEXT,"
                + "Grade_Level TEXT,"
                + "Total_Students TEXT,"
                + "Classroom_Location TEXT,"
                + "Updated_By TEXT,"
                + "School_Identifier TEXT,"
                + "Updated_Datetime TEXT,"
                + "Created_Datetime TEXT,"
                + "Created_By TEXT," + "Status TEXT)");

        db.execSQL("CREATE TABLE courselist("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "Course_Identifier INTEGER,"
                + "Name TEXT,"
                + "Start_Time TEXT,"
                + "End_Time TEXT,"
                + "Weekdays TEXT,"
                + "Teacher_Identifier INTEGER,"
                + "Created_Datetime TEXT,"
                + "Created_By TEXT,"
                + "Updated_By TEXT,"
                + "Updated_Datetime TEXT,"
                + "School_Identifier INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS tableuserlogin");
        db.execSQL("DROP TABLE IF EXISTS teacherlist");
        db.execSQL("DROP TABLE IF EXISTS classroomlist");
        db.execSQL("DROP TABLE IF EXISTS courselist");
        db.execSQL("DROP TABLE IF EXISTS " + APP_USER_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + API_CACHE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + APP_VERSION_CODE);
        db.execSQL("DROP TABLE IF EXISTS " + API_POST_TABLE);
        onCreate(db);
    }

    public boolean isDatabaseExist() {
        // Checks only that the file exists at the app's database path; it does not open the
        // database.
        File file = this.context.getDatabasePath(
                DatabaseHelper.DATABASE_NAME);
        return file.exists();
    }

    /**
     * The stored form of a password: a PBKDF2 digest salted with the user's name, so the database and UserPreference
     * hold no password and a lookup by name and password still finds the row.
     */
    public static String hashPassword(String user_email, String user_password) {
        try {
            // Uses 10000 iterations and a 256-bit output with the salt "sims:" plus the email, so
            // the same password gives different digests for different emails; String.valueOf turns
            // a null password into the text "null".
            PBEKeySpec spec = new PBEKeySpec(String.valueOf(user_password).toCharArray(),
                    ("sims:" + user_email).getBytes(), 10000, 256);
            // NO_WRAP keeps line breaks out of the Base64 text, so the stored value compares
            // exactly in the SQL equality checks.
            return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // The checked exception is rethrown unchecked; it arises only if the PBKDF2 algorithm
            // cannot be obtained.
            throw new IllegalStateException(e);
        }
    }

    // APP USER TABLE
    public void saveAppUser(int user_id,
                            String user_email,
                            String user_password,
                            String token) {
        // One writable handle is used for the whole save and closed at the end.
        SQLiteDatabase database = this.getWritableDatabase();

        // Recreates the user table if it has been dropped, so the count and lookup queries below
        // find it.
        if (!isTableCreated(APP_USER_TABLE)) {
            database.execSQL(CREATE_USER_TABLE);
        }

        // Keeps at most four saved users: the oldest one and its data are dropped
        boolean userIdSaved = isUserIdSaved(user_id);
        // Example: users A, B, C, D were saved in that order and E is new, so A has the lowest ID;
        // A's rows go from all three user-keyed tables, then E is inserted, leaving four.
        if (!userIdSaved && isFourUserSaved()) {
            String userID = getEarliestUserEntry();
            deleteUser(userID, APP_USER_TABLE);
            deleteUser(userID, API_CACHE_TABLE);
            deleteUser(userID, API_POST_TABLE);
        }

        ContentValues values = new ContentValues();
        values.put("USER_ID", user_id);
        values.put("USER_EMAIL", user_email);
        // The email is the salt, so a later lookup must hash the same email and password pair to
        // match this row.
        values.put("USER_PASSWORD", hashPassword(user_email, user_password));
        values.put("TOKEN", token);

        if (userIdSaved) {
            // Updating by USER_ID keeps the row's ID, so saving again with new details does not
            // move the user in eviction order.
            database.update(APP_USER_TABLE, values, "USER_ID = '" + user_id + "'", null);
        } else {
            database.insert(APP_USER_TABLE, null, values);
        }
        database.close();
    }

    /**
     * Hashes the given password with the given name and returns the keys User_ID and Token for a
     * match, or an empty map when nothing matches.
     */
    public HashMap<String, String> getAppUser(String userName, String password) {
        HashMap<String, String> appUser = new HashMap<>();
        SQLiteDatabase database = this.getReadableDatabase();
        String selectQueryStatus = "select * from appusertable"
                + " where USER_EMAIL = ? and USER_PASSWORD = ? LIMIT 1";
        Cursor cursor = database.rawQuery(selectQueryStatus,
                new String[]{String.valueOf(userName), hashPassword(userName, password)});

        if (cursor.moveToFirst()) {

            // LIMIT 1 in the query means this loop runs at most once.
            do {

                appUser.put("User_ID", cursor.getString(cursor.getColumnIndex("USER_ID")));
                appUser.put("Token", cursor.getString(cursor.getColumnIndex("TOKEN")));

            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return appUser;
    }

    /**
     * Whether a saved user has this name and this stored form of the password (hashPassword), as
     * UserPreference keeps it.
     */
    public boolean isUserSaved(String user_email, String user_password) {
        SQLiteDatabase database = this.getReadableDatabase();

        String selectQuery = "select * from appusertable"
                + " where USER_EMAIL = ? and USER_PASSWORD = ? LIMIT 1";
        // The password is matched exactly as passed, with no hashing here.
        Cursor cursor = database.rawQuery(selectQuery,
                new String[]{String.valueOf(user_email), String.valueOf(user_password)});

        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * Decides in saveAppUser whether a save updates an existing user or inserts a new one.
     */
    private boolean isUserIdSaved(int user_id) {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("select ID from appusertable where USER_ID = ? LIMIT 1",
                new String[]{String.valueOf(user_id)});
        boolean saved = cursor.moveToFirst();
        cursor.close();
        return saved;
    }

    /**
     * Records the code the first time it is seen: a first call with 12 inserts 12 and returns
     * true, and any later call with 12 returns false.
     */
    public boolean hasNotVersionCode(int code) {
        SQLiteDatabase database = this.getReadableDatabase();

        if (!isTableCreated(APP_VERSION_CODE)) {
            database.execSQL(CREATE_APP_VERSION_CODE_TABLE);
        }

        String selectQuery = "select * from apiversioncode"
                + " where VERSION_CODE = '" + code + "'";
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            return false;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // The insert runs on the writable handle, so the code is kept for later calls.
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("VERSION_CODE", code);

            db.insert(APP_VERSION_CODE, null, values);
            return true;
        }
    }

    /**
     * Looks up the name in sqlite_master, which lists every table in the database file.
     */
    public boolean isTableCreated(String table_name) {
        SQLiteDatabase database = this.getReadableDatabase();
        String selectQuery = "SELECT name FROM sqlite_master WHERE type='table'"
                + " AND name= ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(table_name)});

        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * Runs the given statement as-is on the writable database; the caller supplies the whole SQL
     * text.
     */
    public void createTable(String query) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL(query);
    }

    /**
     * Counts every saved user and returns true only for a count of exactly four, the point at
     * which saveAppUser evicts before inserting.
     */
    private boolean isFourUserSaved() {
        SQLiteDatabase database = this.getReadableDatabase();

        String selectQuery = "select * from appusertable";
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor != null) {
            if (cursor.getCount() == 4) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * The smallest ID is the earliest inserted row still present; an empty table leaves the
     * initial value unchanged.
     */
    private String getEarliestUserEntry() {
        SQLiteDatabase database = this.getReadableDatabase();
        String returnUserID = "";

        String selectQuery = "select USER_ID from appusertable order by ID asc LIMIT 1";
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor != null && cursor.moveToFirst()) {
            returnUserID = cursor.getString(cursor.getColumnIndex("USER_ID"));
        }
        if (cursor != null) {
            cursor.close();
        }

        return returnUserID;
    }

    /**
     * Removes every row for the user id from the named table; each table passed here has a USER_ID
     * column.
     */
    private void deleteUser(String userID, String tableName) {
        SQLiteDatabase database = this.getWritableDatabase();

        database.delete(tableName, "USER_ID = ? ", new String[]{String.valueOf(userID)});
    }

    // API RESPONSE CACHE TABLE
    public void saveCachedAPIs(int user_id, String api, String response) {
        // Saves one response per user and API pair, replacing an earlier response for the same
        // pair.
        SQLiteDatabase database = this.getWritableDatabase();

        if (!isTableCreated(API_CACHE_TABLE)) {
            database.execSQL(CREATE_API_CACHE_TABLE);
        }

        ContentValues values = new ContentValues();
        values.put("USER_ID", user_id);
        values.put("API", api);
        values.put("RESPONSE", response);

        // Update or insert is chosen per pair, so repeated calls for the same API never add rows.
        if (isRecordCreated(user_id, api, API_CACHE_TABLE)) {
            database.update(API_CACHE_TABLE, values, "USER_ID = ? and API = ?",
                    new String[]{String.valueOf(user_id), String.valueOf(api)});
        } else {
            database.insert(API_CACHE_TABLE, null, values);
        }

        database.close();
    }

    /**
     * Returns the keys User_ID and response, the latter in lower case, or an empty map when
     * nothing is cached for the pair.
     */
    public HashMap<String, String> getCachedAPIs(int userID, String apiName) {
        HashMap<String, String> appUser = new HashMap<>();
        SQLiteDatabase database = this.getReadableDatabase();
        String selectQueryStatus = "select * from apicachetable"
                + " where USER_ID = ? and API = ? LIMIT 1";
        Cursor cursor = database.rawQuery(selectQueryStatus,
                new String[]{String.valueOf(userID), String.valueOf(apiName)});

        if (cursor.moveToFirst()) {

            do {
                appUser.put("User_ID", cursor.getString(cursor.getColumnIndex("USER_ID")));
                appUser.put("response", cursor.getString(cursor.getColumnIndex("RESPONSE")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return appUser;
    }

    /**
     * Needs a table with both USER_ID and API columns; in this class only the cache table is
     * passed.
     */
    private boolean isRecordCreated(int user_id, String apiName, String tableName) {
        SQLiteDatabase database = this.getReadableDatabase();

        String selectQuery = "select * from " + tableName
                + " where USER_ID = ? and API = ? LIMIT 1";
        Cursor cursor = database.rawQuery(selectQuery,
                new String[]{String.valueOf(user_id), String.valueOf(apiName)});

        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    // POST API TABLE
    public void saveUIBody(int user_id, String ui_name, String mapBody) {
        // Every call inserts a new row, so the same UI name may be queued several times for one
        // user.
        SQLiteDatabase database = this.getWritableDatabase();

        if (!isTableCreated(API_POST_TABLE)) {
            database.execSQL(CREATE_API_POST_TABLE);
        }

        ContentValues values = new ContentValues();
        values.put("USER_ID", user_id);
        values.put("UI_NAME", ui_name);
        values.put("MAP_BODY", mapBody);

        database.insert(API_POST_TABLE, null, values);

        database.close();
        // Keeps the shared offline counter in step with the row just queued.
        MainActivity.offlineCount++;
    }

    /**
     * Returns every queued body for the user as maps keyed ID, User_ID, UI_NAME, MAP_BODY and
     * CREATED_DATETIME.
     */
    public ArrayList<HashMap<String, String>> getUIBody(int userID) {
        SQLiteDatabase database = this.getReadableDatabase();

        ArrayList<HashMap<String, String>> response = new ArrayList<>();
        String selectQueryStatus = "select * from apiposttable where USER_ID = '" + userID + "'";
        Cursor cursor = database.rawQuery(selectQueryStatus, null);

        if (cursor.moveToFirst()) {

            do {
                HashMap<String, String> appUser = new HashMap<>();

                appUser.put("ID", cursor.getString(cursor.getColumnIndex("ID")));
                appUser.put("User_ID", cursor.getString(cursor.getColumnIndex("USER_ID")));
                appUser.put("UI_NAME", cursor.getString(cursor.getColumnIndex("UI_NAME")));
                appUser.put("MAP_BODY", cursor.getString(cursor.getColumnIndex("MAP_BODY")));
                appUser.put("CREATED_DATETIME", cursor.getString(cursor.getColumnIndex("CREATED_DATETIME")));

                response.add(appUser);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        // Sets the shared counter to this user's real row count, correcting any drift from earlier
        // increments and decrements.
        MainActivity.offlineCount = response.size();

        return response;
    }

    /**
     * Reads queued bodies for every user with an id above zero and, unlike getUIBody, leaves the
     * counter unchanged.
     */
    public ArrayList<HashMap<String, String>> getAllCreateRecords() {
        SQLiteDatabase database = this.getReadableDatabase();

        ArrayList<HashMap<String, String>> response = new ArrayList<>();
        String selectQueryStatus = "select * from apiposttable where USER_ID > 0";
        Cursor cursor = database.rawQuery(selectQueryStatus, null);

        if (cursor.moveToFirst()) {

            do {
                HashMap<String, String> appUser = new HashMap<>();

                appUser.put("ID", cursor.getString(cursor.getColumnIndex("ID")));
                appUser.put("User_ID", cursor.getString(cursor.getColumnIndex("USER_ID")));
                appUser.put("UI_NAME", cursor.getString(cursor.getColumnIndex("UI_NAME")));
                appUser.put("MAP_BODY", cursor.getString(cursor.getColumnIndex("MAP_BODY")));
                appUser.put("CREATED_DATETIME", cursor.getString(cursor.getColumnIndex("CREATED_DATETIME")));

                response.add(appUser);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return response;
    }

    /**
     * Deletes one queued body by its row ID, the ID value returned by getUIBody or
     * getAllCreateRecords.
     */
    public void deleteRecord(String id) {
        SQLiteDatabase database = this.getWritableDatabase();

        database.delete(API_POST_TABLE, "ID = ? ", new String[]{String.valueOf(id)});
        database.close();
        // The guard keeps the counter from going below zero when it was already reset or never
        // incremented.
        if (MainActivity.offlineCount > 0)
            MainActivity.offlineCount--;
    }


    /**
     * Each delegating method builds a new helper object with this database helper and its context,
     * then passes the call through.
     */
    public void saveUserOffline() {
        LoginOffline protectorOffline = new LoginOffline(this, context);

        protectorOffline.saveUserOffline();
    }

    public boolean isUserAvailable(String email, String password) {
        LoginOffline protectorOffline = new LoginOffline(this, context);

        return protectorOffline.isUserAvailable(email, password);
    }

    // Insert Teachers 
    public void insertTeachers(ArrayList<Teacher> teachers) {
        // A fresh TeacherOffline is made for each call, so no state is kept between the teacher
        // methods here.
        TeacherOffline protectorOffline = new TeacherOffline(this, context);
        protectorOffline.insertTeachers(teachers);
    }

    // Get Teachers 
    public ArrayList<Teacher> getTeachers() {
        TeacherOffline protectorOffline = new TeacherOffline(this, context);
        return protectorOffline.getTeachers();
    }

    //Get TeachersbyClassId
    public ArrayList<Teacher> getTeachersByClassId(String teacherId) {
        // The argument is passed on unchanged.
        TeacherOffline protectorOffline = new TeacherOffline(this, context);

        return protectorOffline.getTeachersByClassId(teacherId);
    }

    // Insert ClassRooms 
    public void insertClassrooms(ArrayList<ClassRoom> classrooms) {
        // The classroom list is handed over in one call to a new ClassroomOffline.
        ClassroomOffline classroomOffline = new ClassroomOffline(this, context);
        classroomOffline.insertClassrooms(classrooms);
    }

    // Get ClassRooms 
    public ArrayList<ClassRoom> getClassRooms() {
        ClassroomOffline classroomOffline = new ClassroomOffline(this, context);
        return classroomOffline.getClassrooms();
    }

    // Insert Courses 
    public void insertCourses(ArrayList<Course> courses) {
        // The course list is handed over in one call to a new CourseOffline.
        CourseOffline courseOffline = new CourseOffline(this, context);
        courseOffline.insertCourses(courses);
    }

    // Get Courses 
    public ArrayList<Course> getCourses() {
        // Returns the CourseOffline result directly, with no processing here.
        CourseOffline courseOffline = new CourseOffline(this, context);
        return courseOffline.getCourses();
    }
}
