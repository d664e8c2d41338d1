/*
 * Persists login identity, the selected school, cached server responses, the device location and a
 * large set of boolean permission flags in one private SharedPreferences file, with a typed getter
 * and setter for each stored value. Every setter opens its own editor and commits before it
 * returns, so other UserPreference instances can read the value at once. Getters fall back to
 * defaults when a key is absent: empty text, 0, false, Constant.URL for the address, or 0,0 for
 * the location. The school and classroom lists are stored as JSON text with a separate count that
 * limits how much of the text is read back. Values are found only by their key text, so renaming a
 * key string leaves anything saved under the old text unreachable.
 */
package com.telvavan.infoviewsims;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The app's persistent per-user settings, kept in SharedPreferences: who is logged in, the
 * selected school, raw responses cached for offline use, the device location and the permission
 * flags LoginFragment.setRoles fills from the token's roles.
 */
public class UserPreference {

    /**
     * Name of the preferences file that every instance opens; changing this text would give
     * existing installs an empty store.
     */
    private static final String PREF_NAME = "SIMSUserPreference";

    /**
     * Key for the numeric user id, kept with putInt; apart from the two list counts it is the only
     * int key.
     */
    private static final String USER_ID = "USER_ID";
    private static final String USER_NAME = "USER_NAME";
    /**
     * Holds the stored form described at getUserPassword, not the password the user typed.
     */
    private static final String USER_PASSWORD = "USER_PASSWORD";
    /**
     * Read by two getters, getPREF_FULLNAME and getName, which both return this same stored text.
     */
    private static final String PREF_FULLNAME = "PREF_FULLNAME";
    private static final String ROLE = "ROLE";
    /**
     * Token text kept between launches; getToken returns empty text when none has been saved.
     */
    private static final String TOKEN = "TOKEN";
    /**
     * Holds the Authorization credential text: setBase64 writes it and getBase64string reads it.
     */
    private static final String BASE64 = "BASE64";
    /**
     * Key for the PDF generator address; Constant.URL is only the fallback used while this key is
     * absent.
     */
    private static final String URL = "URL";
    private static final String FIREBASE_TOKEN = "FIREBASE_TOKEN";
    private static final String FIRST_LOGIN = "FIRST_LOGIN";
    /**
     * Kept as text, unlike FIRST_LOGIN, which is a boolean; the two are separate keys, and setting
     * one leaves the other unchanged.
     */
    private static final String FIRST_TIME_INDICATOR = "FIRST_TIME_INDICATOR";
    /**
     * The show flag and the message text are independent keys written by separate setters, so
     * clearing the flag leaves the text stored.
     */
    private static final String SHOW_SUSPENSION_MSG = "SHOW_SUSPENSION_MSG";
    private static final String SUSPENSION_MSG = "SUSPENSION_MSG";
    private static final String TEACHER_STAFF = "TEACHER_STAFF";
    private static final String TEACHER_STAFF_IDENTIFIER = "TEACHER_STAFF_IDENTIFIER";
    private static final String USER_PROFILE = "USER_PROFILE";

    /**
     * The selected school's identifier is kept as text rather than as an int, so it reads as empty
     * text, not 0, before a school is chosen.
     */
    private static final String SCHOOL_ID = "SCHOOL_ID";
    private static final String SCHOOL_NAME = "SCHOOL_NAME";
    private static final String SCHOOL_EMAIL = "SCHOOL_EMAIL";
    /**
     * Each list key is paired with a count key: putMapList writes both in one commit, and
     * getMapList reads no more entries than the count allows.
     */
    private static final String SCHOOL_ARRAY = "SCHOOL_ARRAY";
    private static final String SCHOOL_ARRAY_SIZE = "SCHOOL_ARRAY_SIZE";
    /**
     * Uses the same JSON-plus-count layout as the school list under its own keys, so clearing one
     * list leaves the other intact.
     */
    private static final String CLASSROOM_ARRAY = "CLASSROOM_ARRAY";
    private static final String CLASSROOM_ARRAY_SIZE = "CLASSROOM_ARRAY_SIZE";

    /**
     * Raw server responses stored as text; each getter returns empty text until its setter has
     * stored something, so an empty result means nothing is cached or the data was cleared.
     */
    private static final String TERM_CACHE = "TERM_CACHE";
    private static final String CLASSROOM_CACHE = "CLASSROOM_CACHE";
    /**
     * The key text is COURSECACHE, without the underscore in the constant's name; responses
     * already saved can be found only under that exact text.
     */
    private static final String COURSE_CACHE = "COURSECACHE";
    private static final String TEACHER_CACHE = "TEACHER_CACHE";
    private static final String EMPLOYEE_CACHE = "EMPLOYEE_CACHE";
    private static final String BRANCH_CACHE = "BRANCH_CACHE";
    private static final String CURRENCY_CACHE = "CURRENCY_CACHE";
    private static final String BANK_ACCOUNT_CACHE = "BANK_ACCOUNT_CACHE";
    private static final String ACCOUNT_TYPE_CACHE = "ACCOUNT_TYPE_CACHE";
    private static final String GROUP_CACHE = "GROUP_CACHE";
    private static final String BILLABLE_ITEMS_CACHE = "BILLABLE_ITEMS_CACHE";
    private static final String SIGNATURE_CACHE = "SIGNATURE_CACHE";
    private static final String DEV_CATEGORY_CACHE = "DEV_CATEGORY_CACHE";
    private static final String SCHOOL_NETWORK_CACHE = "SCHOOL_NETWORK_CACHE";
    /**
     * These two keys hold population history responses, stored and returned exactly as given, with
     * no parsing here.
     */
    private static final String EMPLOYEE_POP_HISTORY = "EMPLOYEE_POP_HISTORY";
    private static final String STUDENT_POP_HISTORY = "STUDENT_POP_HISTORY";
    /**
     * The only cache key with its own remove method; after removeSchoolNotificationCopyMessage the
     * getter returns empty text again.
     */
    private static final String SCHOOL_NOTIFICATION_COPY_MESSAGE = "SCHOOL_NOTIFICATION_COPY_MESSAGE";

    /**
     * Stored setting for whether cached responses may be used; it reads as false until it is set.
     */
    private static final String CACHE_DATA_ALLOW = "CACHE_DATA_ALLOW";
    private static final String AUTO_SYNC_ALLOW = "AUTO_SYNC_ALLOW";
    /**
     * Text and title of a push message, each saved by its own setter.
     */
    private static final String PUSHDATA = "PUSHDATA";
    private static final String PUSHTITLE = "PUSHTITLE";
    /**
     * Coordinates are stored as text because SharedPreferences has no double type; String.valueOf
     * keeps every digit, and storing a float would lose some of them.
     */
    private static final String LATITUDE = "LATITUDE";
    private static final String LONGITUDE = "LONGITUDE";

    /**
     * Opened once in the constructor and used by every accessor. The platform returns one shared
     * object for each file name, so separate UserPreference instances see each other's writes
     * immediately.
     */
    private final SharedPreferences pref;

    /**
     * Accepts any Context; the file is opened in private mode, so only this app can read it.
     */
    public UserPreference(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a fresh editor for callers that want several changes in one write. Nothing it holds
     * is saved until the caller commits or applies it, whereas the setters here each commit on
     * their own.
     */
    public SharedPreferences.Editor getEditor() {
        return pref.edit();
    }

    /**
     * Wipes everything stored, as on logout.
     */
    public void clearAllData() {
        // Removes every key in one synchronous commit, including permission flags and caches.
        // Afterwards each getter returns its default: empty text, 0, false, Constant.URL or 0,0.
        pref.edit().clear().commit();
    }

    /**
     * Shared string reader: a missing key gives empty text rather than null, so callers can use
     * the result without a null check.
     */
    private String getString(String key) {
        return pref.getString(key, "");
    }

    /**
     * Opens its own editor each time and commits synchronously on the calling thread, so the
     * commit has finished by the time this returns. Passing null removes the key, and getString
     * then returns empty text.
     */
    private void putString(String key, String value) {
        pref.edit().putString(key, value).commit();
    }

    /**
     * Follows the same one-commit-per-call pattern as putString. False is stored as a real value,
     * but it reads the same as an absent key, because every boolean getter here defaults to false.
     */
    private void putBoolean(String key, boolean value) {
        pref.edit().putBoolean(key, value).commit();
    }

    // ---- login identity

    public int getUserId() {
        // Returns 0 when no user id is stored, for example before login or after clearAllData.
        return pref.getInt(USER_ID, 0);
    }

    public void setUserId(int userId) {
        // Commits at once, like the other setters; any earlier id is replaced.
        pref.edit().putInt(USER_ID, userId).commit();
    }

    public String getUserName() {
        // Returns empty text until setUserName has run.
        return getString(USER_NAME);
    }

    public void setUserName(String userName) {
        putString(USER_NAME, userName);
    }

    /**
     * The logged-in user's password in its stored form, DatabaseHelper.hashPassword(user name, password),
     * never the password itself: it is only compared with the saved users' stored form.
     */
    public String getUserPassword() {
        return getString(USER_PASSWORD);
    }

    public void setUserPassword(String password) {
        // Expects the caller to pass the stored form already computed; the text is saved as given,
        // and no hashing happens here.
        putString(USER_PASSWORD, password);
    }

    /**
     * The user's full name from the token response (User_Full_Name).
     */
    public String getPREF_FULLNAME() {
        return getString(PREF_FULLNAME);
    }

    public void setPREF_FULLNAME(String fullName) {
        putString(PREF_FULLNAME, fullName);
    }

    /**
     * The user's display name, sent as Created_By/Updated_By: the full name stored at login with
     * setPREF_FULLNAME.
     */
    public String getName() {
        return getString(PREF_FULLNAME);
    }

    public String getRole() {
        // Returns the role text as stored, or empty text when it is absent; it is not parsed or
        // split here.
        return getString(ROLE);
    }

    public void setRole(String role) {
        putString(ROLE, role);
    }

    public String getToken() {
        // Returns empty text before a token is saved or after clearAllData.
        return getString(TOKEN);
    }

    public void setToken(String token) {
        putString(TOKEN, token);
    }

    /**
     * The "Basic ..." credential sent as the Authorization header.
     */
    public String getBase64string() {
        return getString(BASE64);
    }

    public void setBase64(String base64) {
        // Saves the text exactly as passed, so any prefix the header needs must already be part of
        // it.
        putString(BASE64, base64);
    }

    /**
     * Base address of the PDF generators (token URL_PDF_Generator or Windows_URL); Constant.URL
     * until login has stored one.
     */
    public String getURL() {
        // Unlike the other string getters, this one passes its own default, Constant.URL, read at
        // call time. A later change to Constant.URL therefore changes the result until setURL has
        // stored a value.
        return pref.getString(URL, Constant.URL);
    }

    public void setURL(String url) {
        // Once stored, this value takes precedence over Constant.URL until clearAllData or another
        // setURL call.
        putString(URL, url);
    }

    public void setFIREBASE_TOKEN(String token) {
        // Saves the push token text as given, replacing any earlier one.
        putString(FIREBASE_TOKEN, token);
    }

    public boolean getFirstLogin() {
        // Returns false until setFirstLogin(true) has been called.
        return pref.getBoolean(FIRST_LOGIN, false);
    }

    public void setFirstLogin(boolean firstLogin) {
        putBoolean(FIRST_LOGIN, firstLogin);
    }

    public String getFirstTimeIndicator() {
        // Returns empty text when the indicator was never set.
        return getString(FIRST_TIME_INDICATOR);
    }

    public void setFirstTimeIndicator(String indicator) {
        putString(FIRST_TIME_INDICATOR, indicator);
    }

    public boolean getShowSuspensionMsg() {
        // Returns false when the flag is unset, including right after clearAllData.
        return pref.getBoolean(SHOW_SUSPENSION_MSG, false);
    }

    public void setShowSuspensionMsg(boolean show) {
        putBoolean(SHOW_SUSPENSION_MSG, show);
    }

    public String getSuspensionMsg() {
        // Returns empty text when no message has been saved.
        return getString(SUSPENSION_MSG);
    }

    public void setSuspensionMsg(String message) {
        putString(SUSPENSION_MSG, message);
    }

    /**
     * "Teacher" or "Staff", from which identifier the token response carried.
     */
    public String getTeacherStaff() {
        return getString(TEACHER_STAFF);
    }

    public void setTeacherStaff(String teacherStaff) {
        putString(TEACHER_STAFF, teacherStaff);
    }

    public String getTeacherStaffIdentifier() {
        // Stored separately from getTeacherStaff; neither setter writes the other key, so a caller
        // that needs both must set both.
        return getString(TEACHER_STAFF_IDENTIFIER);
    }

    public void setTeacherStaffIdentifier(String identifier) {
        putString(TEACHER_STAFF_IDENTIFIER, identifier);
    }

    public String getUserProfile() {
        // Returns empty text when the key is absent.
        return getString(USER_PROFILE);
    }

    // ---- school

    public String getSchoolId() {
        // Returns empty text before a school is chosen or after clearAllData.
        return getString(SCHOOL_ID);
    }

    public void setSchoolId(String schoolId) {
        // Writes only the id. The school's name and email are separate keys with their own
        // setters, so setting one leaves the others as they were.
        putString(SCHOOL_ID, schoolId);
    }

    public String getSchoolName() {
        return getString(SCHOOL_NAME);
    }

    public void setSchoolName(String schoolName) {
        putString(SCHOOL_NAME, schoolName);
    }

    public String getSchoolEmail() {
        return getString(SCHOOL_EMAIL);
    }

    public void setSchoolEmail(String schoolEmail) {
        putString(SCHOOL_EMAIL, schoolEmail);
    }

    /**
     * The schools the user may switch between, as set at login when there are several.
     */
    public ArrayList<HashMap<String, String>> getSCHOOL_ARRAY() {
        return getMapList(SCHOOL_ARRAY, SCHOOL_ARRAY_SIZE);
    }

    public void setSCHOOL_ARRAY(ArrayList<HashMap<String, String>> list, int size) {
        // Saves at most size maps and records as the count the number actually written. For
        // example, 3 maps with size 5 store 3 maps and a count of 3.
        putMapList(SCHOOL_ARRAY, SCHOOL_ARRAY_SIZE, list, size);
    }

    public void clearSchoolArray() {
        // Removes the JSON text and its count in one commit, after which getSCHOOL_ARRAY returns
        // an empty list.
        pref.edit().remove(SCHOOL_ARRAY).remove(SCHOOL_ARRAY_SIZE).commit();
    }

    public ArrayList<HashMap<String, String>> getListOfClassroom() {
        // Applies the same reading rules as getSCHOOL_ARRAY to the classroom keys; it returns an
        // empty list, not null, when nothing is stored.
        return getMapList(CLASSROOM_ARRAY, CLASSROOM_ARRAY_SIZE);
    }

    public void setListOfClassroom(ArrayList<HashMap<String, String>> list, int size) {
        // Uses the same size rule as setSCHOOL_ARRAY: the stored count is the number of maps
        // actually written.
        putMapList(CLASSROOM_ARRAY, CLASSROOM_ARRAY_SIZE, list, size);
    }

    public void clearClassroomArray() {
        // Removes both classroom keys together and leaves the school list untouched.
        pref.edit().remove(CLASSROOM_ARRAY).remove(CLASSROOM_ARRAY_SIZE).commit();
    }

    /**
     * Stores the first size maps of the list as a JSON array of objects.
     */
    private void putMapList(String key, String sizeKey, ArrayList<HashMap<String, String>> list, int size) {
        // The array is built in full before anything is written, so a failure part way through
        // still leaves a valid JSON array of the maps finished so far.
        JSONArray array = new JSONArray();
        try {
            // The loop is bounded by both size and the list length, and a size of 0 or less stores
            // an empty array. With a null list and a positive size, list.size() throws inside the
            // try, so the catch keeps the empty array and a count of 0.
            for (int i = 0; i < size && i < list.size(); i++) {
                JSONObject object = new JSONObject();
                // Each entry becomes a string member; key order is not kept, because HashMap has
                // no order.
                for (java.util.Map.Entry<String, String> entry : list.get(i).entrySet()) {
                    // JSONObject.put throws JSONException for a null key, which ends the whole
                    // loop. A null value instead drops that member rather than storing it.
                    object.put(entry.getKey(), entry.getValue());
                }
                // A map is added only after all its entries are in, so a map that failed part way
                // is left out.
                array.put(object);
            }
        } catch (Exception e) {
            // Errors are only logged; execution continues and stores whatever array was built.
            e.printStackTrace();
        }
        // The text and its count go in one commit. The count is array.length() rather than the
        // caller's size, so the two always agree when written.
        pref.edit().putString(key, array.toString()).putInt(sizeKey, array.length()).commit();
    }

    /**
     * Reads back a list stored by putMapList. It never returns null; on a parse failure it returns
     * the maps read before the failure, often none.
     */
    private ArrayList<HashMap<String, String>> getMapList(String key, String sizeKey) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        // The count defaults to 0 when absent, so the loop reads nothing even if JSON text is
        // present.
        int size = pref.getInt(sizeKey, 0);
        try {
            // Missing text is treated as an empty array. Malformed text throws JSONException here,
            // which is caught below and leaves an empty list.
            JSONArray array = new JSONArray(pref.getString(key, "[]"));
            // Reads the smaller of the stored count and the array length; for example, a count of
            // 3 with 2 stored objects reads 2.
            for (int i = 0; i < size && i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                // Copies every member name, so each map gets back the same keys that were stored.
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    // optString returns each value as text; putMapList stored strings, so they
                    // come back unchanged.
                    map.put(name, object.optString(name));
                }
                list.add(map);
            }
        } catch (Exception e) {
            // Errors are only logged, and the partly filled list is still returned.
            e.printStackTrace();
        }
        return list;
    }

    // ---- raw responses cached for offline use

    public String getTermCache() {
        // Returns the saved response as raw text, or empty text when there is none; parsing is
        // left to the caller.
        return getString(TERM_CACHE);
    }

    public void setTermCache(String response) {
        // Replaces any earlier response, so only the latest one is kept.
        putString(TERM_CACHE, response);
    }

    public String getClassroomCache() {
        return getString(CLASSROOM_CACHE);
    }

    public void setClassroomCache(String response) {
        putString(CLASSROOM_CACHE, response);
    }

    public String getCOURSECACHE() {
        // Reads and writes under the COURSECACHE key text.
        return getString(COURSE_CACHE);
    }

    public void setCOURSECACHE(String response) {
        putString(COURSE_CACHE, response);
    }

    public String getTeacherCache() {
        // Returns empty text until setTeacherCache has stored a response.
        return getString(TEACHER_CACHE);
    }

    public void setTeacherCache(String response) {
        putString(TEACHER_CACHE, response);
    }

    public String getEmployeeCache() {
        // Kept apart from the teacher cache, so the two keys never overwrite each other.
        return getString(EMPLOYEE_CACHE);
    }

    public void setEmployeeCache(String response) {
        putString(EMPLOYEE_CACHE, response);
    }

    public String getBranchCache() {
        return getString(BRANCH_CACHE);
    }

    public void setBranchCache(String response) {
        putString(BRANCH_CACHE, response);
    }

    public String getCurrencyCache() {
        return getString(CURRENCY_CACHE);
    }

    public void setCurrencyCache(String response) {
        putString(CURRENCY_CACHE, response);
    }

    public String getBankAccountCache() {
        return getString(BANK_ACCOUNT_CACHE);
    }

    public void setBankAccountCache(String response) {
        putString(BANK_ACCOUNT_CACHE, response);
    }

    public String getAccountTypeCache() {
        return getString(ACCOUNT_TYPE_CACHE);
    }

    public void setAccountTypeCache(String response) {
        putString(ACCOUNT_TYPE_CACHE, response);
    }

    public String getGroupCache() {
        return getString(GROUP_CACHE);
    }

    public void setGroupCache(String response) {
        putString(GROUP_CACHE, response);
    }

    /**
     * Read under this spelling, written with setBillableItemsCache: both use one key.
     */
    public String getbillabeItemsCache() {
        return getString(BILLABLE_ITEMS_CACHE);
    }

    public void setBillableItemsCache(String response) {
        putString(BILLABLE_ITEMS_CACHE, response);
    }

    public String getSignatureCache() {
        // The signature response is stored as text; turning it into an image is left to callers.
        return getString(SIGNATURE_CACHE);
    }

    public void setSignatureCache(String response) {
        putString(SIGNATURE_CACHE, response);
    }

    public String getDevCategoryCache() {
        return getString(DEV_CATEGORY_CACHE);
    }

    public void setDevCategoryCache(String response) {
        putString(DEV_CATEGORY_CACHE, response);
    }

    public String getSchoolNetworkCache() {
        return getString(SCHOOL_NETWORK_CACHE);
    }

    public void setSchoolNetworkCache(String response) {
        putString(SCHOOL_NETWORK_CACHE, response);
    }

    public String getEmployeePopHistory() {
        // The response text is stored whole; nothing here trims earlier history or merges into it.
        return getString(EMPLOYEE_POP_HISTORY);
    }

    public void setEmployeePopHistory(String response) {
        putString(EMPLOYEE_POP_HISTORY, response);
    }

    public String getStudentPopHistory() {
        return getString(STUDENT_POP_HISTORY);
    }

    public void setStudentPopHistory(String response) {
        putString(STUDENT_POP_HISTORY, response);
    }

    public String getSchoolNotificationCopyMessage() {
        // Returns empty text when unset or after removeSchoolNotificationCopyMessage.
        return getString(SCHOOL_NOTIFICATION_COPY_MESSAGE);
    }

    public void setSchoolNotificationCopyMessage(String message) {
        putString(SCHOOL_NOTIFICATION_COPY_MESSAGE, message);
    }

    public void removeSchoolNotificationCopyMessage() {
        // Removes only this key, in its own commit; the other caches stay as they are.
        pref.edit().remove(SCHOOL_NOTIFICATION_COPY_MESSAGE).commit();
    }

    // ---- settings

    public boolean getCacheDataAllow() {
        // Returns false unless setCacheDataAllow(true) was stored, so a fresh install starts with
        // it off.
        return pref.getBoolean(CACHE_DATA_ALLOW, false);
    }

    public void setCacheDataAllow(boolean allow) {
        putBoolean(CACHE_DATA_ALLOW, allow);
    }

    public void setAutoSyncAllow(boolean allow) {
        putBoolean(AUTO_SYNC_ALLOW, allow);
    }

    // ---- push messages

    public void setPUSHDATA(String data) {
        // Saved as given, replacing any earlier push text.
        putString(PUSHDATA, data);
    }

    public void setPUSHTITLE(String title) {
        // The title is stored under its own key, independent of the data text.
        putString(PUSHTITLE, title);
    }

    // ---- location and device

    /**
     * The last fix GPSTracker stored; 0,0 while none is known.
     */
    public LatLng getLocation() {
        // Missing coordinates parse from the default "0" to 0.0. Only setLocation writes these
        // keys, always with String.valueOf of a double, so the text parses back to the same value.
        double latitude = Double.parseDouble(pref.getString(LATITUDE, "0"));
        double longitude = Double.parseDouble(pref.getString(LONGITUDE, "0"));
        // A stored position of exactly 0,0 gives the same LatLng as no stored position, so callers
        // cannot tell the two apart from this result.
        return new LatLng(latitude, longitude);
    }

    /**
     * Called by GPSTracker with each fix.
     */
    public void setLocation(double latitude, double longitude) {
        // Both coordinates go into one commit, so this call never leaves a new latitude stored
        // beside an old longitude.
        pref.edit().putString(LATITUDE, String.valueOf(latitude))
                .putString(LONGITUDE, String.valueOf(longitude)).commit();
    }

    /**
     * The location as "latitude,longitude", sent as the x-location header.
     */
    public String strGetLocation() {
        // Reuses getLocation, so the 0,0 default applies when no position is stored.
        LatLng latLng = getLocation();
        // Joined using Java's double-to-text form. For example, 5.6037 and -0.187 give
        // "5.6037,-0.187", no stored position gives "0.0,0.0", and very small values can appear in
        // exponent form such as 1.0E-4.
        return latLng.latitude + "," + latLng.longitude;
    }

    /**
     * A short description of the device, sent as the x-device-info header.
     */
    public String getDeviceInfo() {
        // Built from Build fields each time it is called, and nothing is stored; for example, SDK
        // level 30 ends the text with "(SDK 30)".
        return Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")";
    }

    // ---- permission flags, set by LoginFragment.setRoles from the token's roles

    public boolean getPERMISSION_ACCOUNTPAYABLEREPORT() {
        // Each permission getter defaults to false, so a flag that setRoles has not stored, or
        // that clearAllData removed, reads as not granted.
        return pref.getBoolean("PERMISSION_ACCOUNTPAYABLEREPORT", false);
    }

    public void setPERMISSION_ACCOUNTPAYABLEREPORT(boolean value) {
        // Each permission setter runs its own synchronous commit, so a caller setting many flags
        // in a row does one commit per flag.
        putBoolean("PERMISSION_ACCOUNTPAYABLEREPORT", value);
    }

    public boolean getPERMISSION_ADDADDITIONALDETAILS() {
        // The key is written as a literal in both the getter and the setter rather than as a
        // shared constant, so both literals must change together or the getter will read false.
        return pref.getBoolean("PERMISSION_ADDADDITIONALDETAILS", false);
    }

    public void setPERMISSION_ADDADDITIONALDETAILS(boolean value) {
        putBoolean("PERMISSION_ADDADDITIONALDETAILS", value);
    }

    public boolean getPERMISSION_ADDCHILDASSESSMENTCATEGORY() {
        return pref.getBoolean("PERMISSION_ADDCHILDASSESSMENTCATEGORY", false);
    }

    public void setPERMISSION_ADDCHILDASSESSMENTCATEGORY(boolean value) {
        putBoolean("PERMISSION_ADDCHILDASSESSMENTCATEGORY", value);
    }

    public boolean getPERMISSION_ADDNEWSCHOOLTERM() {
        // Reads only its own key; no other flag in this class, such as
        // PERMISSION_UPDATESCHOOLTERM, implies it.
        return pref.getBoolean("PERMISSION_ADDNEWSCHOOLTERM", false);
    }

    public void setPERMISSION_ADDNEWSCHOOLTERM(boolean value) {
        putBoolean("PERMISSION_ADDNEWSCHOOLTERM", value);
    }

    public boolean getPERMISSION_ADDSTUDENTMEDICALCONDITION() {
        return pref.getBoolean("PERMISSION_ADDSTUDENTMEDICALCONDITION", false);
    }

    public void setPERMISSION_ADDSTUDENTMEDICALCONDITION(boolean value) {
        putBoolean("PERMISSION_ADDSTUDENTMEDICALCONDITION", value);
    }

    public boolean getPERMISSION_ADMINISTRATION() {
        // The administration flag is a single key like any other; nothing here makes it grant the
        // other permissions.
        return pref.getBoolean("PERMISSION_ADMINISTRATION", false);
    }

    public void setPERMISSION_ADMINISTRATION(boolean value) {
        putBoolean("PERMISSION_ADMINISTRATION", value);
    }

    public boolean getPERMISSION_ADVANCEPAYMENTEXPORT() {
        // The export and report flags for advance payments are separate keys, so one being true
        // says nothing about the other.
        return pref.getBoolean("PERMISSION_ADVANCEPAYMENTEXPORT", false);
    }

    public void setPERMISSION_ADVANCEPAYMENTEXPORT(boolean value) {
        putBoolean("PERMISSION_ADVANCEPAYMENTEXPORT", value);
    }

    public boolean getPERMISSION_ADVANCEPAYMENTREPORT() {
        return pref.getBoolean("PERMISSION_ADVANCEPAYMENTREPORT", false);
    }

    public void setPERMISSION_ADVANCEPAYMENTREPORT(boolean value) {
        putBoolean("PERMISSION_ADVANCEPAYMENTREPORT", value);
    }

    public boolean getPERMISSION_APPLYADVANCEPAYMENT() {
        // Returns false when absent; the advance payment export and report flags are read
        // separately.
        return pref.getBoolean("PERMISSION_APPLYADVANCEPAYMENT", false);
    }

    public void setPERMISSION_APPLYADVANCEPAYMENT(boolean value) {
        putBoolean("PERMISSION_APPLYADVANCEPAYMENT", value);
    }

    public boolean getPERMISSION_APPROVERSIGNATURE() {
        // Returns false until setRoles stores true under this exact key text.
        return pref.getBoolean("PERMISSION_APPROVERSIGNATURE", false);
    }

    public void setPERMISSION_APPROVERSIGNATURE(boolean value) {
        putBoolean("PERMISSION_APPROVERSIGNATURE", value);
    }

    public boolean getPERMISSION_ASSIGNCLASSCATEGORY() {
        return pref.getBoolean("PERMISSION_ASSIGNCLASSCATEGORY", false);
    }

    public void setPERMISSION_ASSIGNCLASSCATEGORY(boolean value) {
        putBoolean("PERMISSION_ASSIGNCLASSCATEGORY", value);
    }

    public boolean getPERMISSION_ASSIGNCOURSECATEGORY() {
        return pref.getBoolean("PERMISSION_ASSIGNCOURSECATEGORY", false);
    }

    public void setPERMISSION_ASSIGNCOURSECATEGORY(boolean value) {
        putBoolean("PERMISSION_ASSIGNCOURSECATEGORY", value);
    }

    public boolean getPERMISSION_ASSIGNCOURSECATEGORYUPDATE() {
        // The UPDATE suffix makes this a separate key from PERMISSION_ASSIGNCOURSECATEGORY above.
        return pref.getBoolean("PERMISSION_ASSIGNCOURSECATEGORYUPDATE", false);
    }

    public void setPERMISSION_ASSIGNCOURSECATEGORYUPDATE(boolean value) {
        putBoolean("PERMISSION_ASSIGNCOURSECATEGORYUPDATE", value);
    }

    public boolean getPERMISSION_ASSIGNGRADE() {
        // Reads only PERMISSION_ASSIGNGRADE; the edit and bulk grade flags have keys of their own.
        return pref.getBoolean("PERMISSION_ASSIGNGRADE", false);
    }

    public void setPERMISSION_ASSIGNGRADE(boolean value) {
        putBoolean("PERMISSION_ASSIGNGRADE", value);
    }

    public boolean getPERMISSION_ASSIGNSTAFFTEACHERGROUP() {
        return pref.getBoolean("PERMISSION_ASSIGNSTAFFTEACHERGROUP", false);
    }

    public void setPERMISSION_ASSIGNSTAFFTEACHERGROUP(boolean value) {
        putBoolean("PERMISSION_ASSIGNSTAFFTEACHERGROUP", value);
    }

    public boolean getPERMISSION_ASSIGNSTUDENTCOURSE() {
        return pref.getBoolean("PERMISSION_ASSIGNSTUDENTCOURSE", false);
    }

    public void setPERMISSION_ASSIGNSTUDENTCOURSE(boolean value) {
        putBoolean("PERMISSION_ASSIGNSTUDENTCOURSE", value);
    }

    public boolean getPERMISSION_ASSIGNSTUDENTGROUP() {
        return pref.getBoolean("PERMISSION_ASSIGNSTUDENTGROUP", false);
    }

    public void setPERMISSION_ASSIGNSTUDENTGROUP(boolean value) {
        putBoolean("PERMISSION_ASSIGNSTUDENTGROUP", value);
    }

    public boolean getPERMISSION_ATTENDANCE() {
        // The general attendance flag; the nearby review, update, export and by-subject flags are
        // each stored separately, so a screen that needs several must check each one.
        return pref.getBoolean("PERMISSION_ATTENDANCE", false);
    }

    public void setPERMISSION_ATTENDANCE(boolean value) {
        putBoolean("PERMISSION_ATTENDANCE", value);
    }

    public boolean getPERMISSION_ATTENDANCEBYSUBJECTREVIEW() {
        return pref.getBoolean("PERMISSION_ATTENDANCEBYSUBJECTREVIEW", false);
    }

    public void setPERMISSION_ATTENDANCEBYSUBJECTREVIEW(boolean value) {
        putBoolean("PERMISSION_ATTENDANCEBYSUBJECTREVIEW", value);
    }

    public boolean getPERMISSION_ATTENDANCEBYSUBJECTUPDATE() {
        return pref.getBoolean("PERMISSION_ATTENDANCEBYSUBJECTUPDATE", false);
    }

    public void setPERMISSION_ATTENDANCEBYSUBJECTUPDATE(boolean value) {
        putBoolean("PERMISSION_ATTENDANCEBYSUBJECTUPDATE", value);
    }

    public boolean getPERMISSION_ATTENDANCEEXPORT() {
        return pref.getBoolean("PERMISSION_ATTENDANCEEXPORT", false);
    }

    public void setPERMISSION_ATTENDANCEEXPORT(boolean value) {
        putBoolean("PERMISSION_ATTENDANCEEXPORT", value);
    }

    public boolean getPERMISSION_ATTENDANCEREVIEW() {
        // Returns false when absent, even if PERMISSION_ATTENDANCE itself is true.
        return pref.getBoolean("PERMISSION_ATTENDANCEREVIEW", false);
    }

    public void setPERMISSION_ATTENDANCEREVIEW(boolean value) {
        putBoolean("PERMISSION_ATTENDANCEREVIEW", value);
    }

    public boolean getPERMISSION_ATTENDANCESUMMARYREPORT() {
        return pref.getBoolean("PERMISSION_ATTENDANCESUMMARYREPORT", false);
    }

    public void setPERMISSION_ATTENDANCESUMMARYREPORT(boolean value) {
        putBoolean("PERMISSION_ATTENDANCESUMMARYREPORT", value);
    }

    public boolean getPERMISSION_ATTENDANCEUPDATE() {
        // Reads only its own key; it is separate from the by-subject update flag.
        return pref.getBoolean("PERMISSION_ATTENDANCEUPDATE", false);
    }

    public void setPERMISSION_ATTENDANCEUPDATE(boolean value) {
        putBoolean("PERMISSION_ATTENDANCEUPDATE", value);
    }

    public boolean getPERMISSION_AUTOSYNCTOSERVER() {
        // A permission flag stored under PERMISSION_AUTOSYNCTOSERVER; it is separate from the
        // AUTO_SYNC_ALLOW setting that setAutoSyncAllow writes.
        return pref.getBoolean("PERMISSION_AUTOSYNCTOSERVER", false);
    }

    public void setPERMISSION_AUTOSYNCTOSERVER(boolean value) {
        putBoolean("PERMISSION_AUTOSYNCTOSERVER", value);
    }

    public boolean getPERMISSION_BACKENDSERVICESETTINGS() {
        return pref.getBoolean("PERMISSION_BACKENDSERVICESETTINGS", false);
    }

    public void setPERMISSION_BACKENDSERVICESETTINGS(boolean value) {
        putBoolean("PERMISSION_BACKENDSERVICESETTINGS", value);
    }

    public boolean getPERMISSION_BADDEBTSREPORT() {
        // Key text uses BADDEBTS; the export flag below is a separate key.
        return pref.getBoolean("PERMISSION_BADDEBTSREPORT", false);
    }

    public void setPERMISSION_BADDEBTSREPORT(boolean value) {
        putBoolean("PERMISSION_BADDEBTSREPORT", value);
    }

    public boolean getPERMISSION_BADDEPTSEXPORT() {
        // Key text reads BADDEPTS, while the report flag above uses BADDEBTS. They are separate
        // keys, and each getter finds only what its own setter wrote.
        return pref.getBoolean("PERMISSION_BADDEPTSEXPORT", false);
    }

    public void setPERMISSION_BADDEPTSEXPORT(boolean value) {
        putBoolean("PERMISSION_BADDEPTSEXPORT", value);
    }

    public boolean getPERMISSION_BALANCESHEET() {
        // Returns false whenever nothing has been stored under this key.
        return pref.getBoolean("PERMISSION_BALANCESHEET", false);
    }

    public void setPERMISSION_BALANCESHEET(boolean value) {
        putBoolean("PERMISSION_BALANCESHEET", value);
    }

    public boolean getPERMISSION_BANKACTIVITIESEXPORT() {
        return pref.getBoolean("PERMISSION_BANKACTIVITIESEXPORT", false);
    }

    public void setPERMISSION_BANKACTIVITIESEXPORT(boolean value) {
        putBoolean("PERMISSION_BANKACTIVITIESEXPORT", value);
    }

    public boolean getPERMISSION_BANKACTIVITYREPORT() {
        return pref.getBoolean("PERMISSION_BANKACTIVITYREPORT", false);
    }

    public void setPERMISSION_BANKACTIVITYREPORT(boolean value) {
        putBoolean("PERMISSION_BANKACTIVITYREPORT", value);
    }

    public boolean getPERMISSION_BECEFORCASTER() {
        // The getter and setter share one literal; renaming it would make flags saved earlier read
        // false until they are set again.
        return pref.getBoolean("PERMISSION_BECEFORCASTER", false);
    }

    public void setPERMISSION_BECEFORCASTER(boolean value) {
        putBoolean("PERMISSION_BECEFORCASTER", value);
    }

    public boolean getPERMISSION_BILLITEMINVOICEBILLREPORT() {
        return pref.getBoolean("PERMISSION_BILLITEMINVOICEBILLREPORT", false);
    }

    public void setPERMISSION_BILLITEMINVOICEBILLREPORT(boolean value) {
        putBoolean("PERMISSION_BILLITEMINVOICEBILLREPORT", value);
    }

    public boolean getPERMISSION_BILLITEMINVOICEEXPORT() {
        return pref.getBoolean("PERMISSION_BILLITEMINVOICEEXPORT", false);
    }

    public void setPERMISSION_BILLITEMINVOICEEXPORT(boolean value) {
        putBoolean("PERMISSION_BILLITEMINVOICEEXPORT", value);
    }

    public boolean getPERMISSION_BILLITEMPAYMENTEXPORT() {
        return pref.getBoolean("PERMISSION_BILLITEMPAYMENTEXPORT", false);
    }

    public void setPERMISSION_BILLITEMPAYMENTEXPORT(boolean value) {
        putBoolean("PERMISSION_BILLITEMPAYMENTEXPORT", value);
    }

    public boolean getPERMISSION_BILLITEMPAYMENTHISTORY() {
        // Returns false when absent; payment history for bill items is not covered by
        // PERMISSION_PAYMENTHISTORY.
        return pref.getBoolean("PERMISSION_BILLITEMPAYMENTHISTORY", false);
    }

    public void setPERMISSION_BILLITEMPAYMENTHISTORY(boolean value) {
        putBoolean("PERMISSION_BILLITEMPAYMENTHISTORY", value);
    }

    public boolean getPERMISSION_BULKGRADEEDIT() {
        return pref.getBoolean("PERMISSION_BULKGRADEEDIT", false);
    }

    public void setPERMISSION_BULKGRADEEDIT(boolean value) {
        putBoolean("PERMISSION_BULKGRADEEDIT", value);
    }

    public boolean getPERMISSION_BULKPAYROLLPROCESSING() {
        // Returns false until setRoles stores true.
        return pref.getBoolean("PERMISSION_BULKPAYROLLPROCESSING", false);
    }

    public void setPERMISSION_BULKPAYROLLPROCESSING(boolean value) {
        putBoolean("PERMISSION_BULKPAYROLLPROCESSING", value);
    }

    public boolean getPERMISSION_BULKPDFSTATUS() {
        // Reads its own key only; it is not derived from any report flag.
        return pref.getBoolean("PERMISSION_BULKPDFSTATUS", false);
    }

    public void setPERMISSION_BULKPDFSTATUS(boolean value) {
        putBoolean("PERMISSION_BULKPDFSTATUS", value);
    }

    public boolean getPERMISSION_BULKSTUDENTBILLING() {
        return pref.getBoolean("PERMISSION_BULKSTUDENTBILLING", false);
    }

    public void setPERMISSION_BULKSTUDENTBILLING(boolean value) {
        putBoolean("PERMISSION_BULKSTUDENTBILLING", value);
    }

    public boolean getPERMISSION_BUYSMSEMAIL() {
        // PERMISSION_BUYSMSEMAIL and PERMISSION_BUYSMSREQUESTSUPPORT are separate keys, and the
        // second is also separate from PERMISSION_REQUESTSUPPORT further down.
        return pref.getBoolean("PERMISSION_BUYSMSEMAIL", false);
    }

    public void setPERMISSION_BUYSMSEMAIL(boolean value) {
        putBoolean("PERMISSION_BUYSMSEMAIL", value);
    }

    public boolean getPERMISSION_BUYSMSREQUESTSUPPORT() {
        return pref.getBoolean("PERMISSION_BUYSMSREQUESTSUPPORT", false);
    }

    public void setPERMISSION_BUYSMSREQUESTSUPPORT(boolean value) {
        putBoolean("PERMISSION_BUYSMSREQUESTSUPPORT", value);
    }

    public boolean getPERMISSION_CANTEENFEEDINGMGMT() {
        // Returns false when no value is stored.
        return pref.getBoolean("PERMISSION_CANTEENFEEDINGMGMT", false);
    }

    public void setPERMISSION_CANTEENFEEDINGMGMT(boolean value) {
        putBoolean("PERMISSION_CANTEENFEEDINGMGMT", value);
    }

    public boolean getPERMISSION_CASHFLOWEXPORT() {
        return pref.getBoolean("PERMISSION_CASHFLOWEXPORT", false);
    }

    public void setPERMISSION_CASHFLOWEXPORT(boolean value) {
        putBoolean("PERMISSION_CASHFLOWEXPORT", value);
    }

    public boolean getPERMISSION_CASHFLOWSSTATEMENT() {
        // The key text PERMISSION_CASHFLOWSSTATEMENT is spelled as in the method names; the export
        // flag PERMISSION_CASHFLOWEXPORT is a separate key.
        return pref.getBoolean("PERMISSION_CASHFLOWSSTATEMENT", false);
    }

    public void setPERMISSION_CASHFLOWSSTATEMENT(boolean value) {
        putBoolean("PERMISSION_CASHFLOWSSTATEMENT", value);
    }

    public boolean getPERMISSION_CHARTOFACCOUNTBALANCE() {
        return pref.getBoolean("PERMISSION_CHARTOFACCOUNTBALANCE", false);
    }

    public void setPERMISSION_CHARTOFACCOUNTBALANCE(boolean value) {
        putBoolean("PERMISSION_CHARTOFACCOUNTBALANCE", value);
    }

    public boolean getPERMISSION_CHARTOFACCOUNTS() {
        // Separate from PERMISSION_CHARTOFACCOUNTBALANCE, and each is read from its own key.
        return pref.getBoolean("PERMISSION_CHARTOFACCOUNTS", false);
    }

    public void setPERMISSION_CHARTOFACCOUNTS(boolean value) {
        putBoolean("PERMISSION_CHARTOFACCOUNTS", value);
    }

    public boolean getPERMISSION_CHILDASSESSMENTNOTIFICATION() {
        return pref.getBoolean("PERMISSION_CHILDASSESSMENTNOTIFICATION", false);
    }

    public void setPERMISSION_CHILDASSESSMENTNOTIFICATION(boolean value) {
        putBoolean("PERMISSION_CHILDASSESSMENTNOTIFICATION", value);
    }

    public boolean getPERMISSION_CHILDASSESSMENTREPORT() {
        return pref.getBoolean("PERMISSION_CHILDASSESSMENTREPORT", false);
    }

    public void setPERMISSION_CHILDASSESSMENTREPORT(boolean value) {
        putBoolean("PERMISSION_CHILDASSESSMENTREPORT", value);
    }

    public boolean getPERMISSION_CHILDASSESSMENTREVIEW() {
        // Returns false until set; this flag is read apart from the child assessment report and
        // notification flags.
        return pref.getBoolean("PERMISSION_CHILDASSESSMENTREVIEW", false);
    }

    public void setPERMISSION_CHILDASSESSMENTREVIEW(boolean value) {
        putBoolean("PERMISSION_CHILDASSESSMENTREVIEW", value);
    }

    public boolean getPERMISSION_CHILDDEVELOPMENTASSESSMENT() {
        return pref.getBoolean("PERMISSION_CHILDDEVELOPMENTASSESSMENT", false);
    }

    public void setPERMISSION_CHILDDEVELOPMENTASSESSMENT(boolean value) {
        putBoolean("PERMISSION_CHILDDEVELOPMENTASSESSMENT", value);
    }

    public boolean getPERMISSION_CLASSDEVELOPMENTASSESSMENT() {
        return pref.getBoolean("PERMISSION_CLASSDEVELOPMENTASSESSMENT", false);
    }

    public void setPERMISSION_CLASSDEVELOPMENTASSESSMENT(boolean value) {
        putBoolean("PERMISSION_CLASSDEVELOPMENTASSESSMENT", value);
    }

    public boolean getPERMISSION_CLASSNOTIFICATIONHISTORY() {
        return pref.getBoolean("PERMISSION_CLASSNOTIFICATIONHISTORY", false);
    }

    public void setPERMISSION_CLASSNOTIFICATIONHISTORY(boolean value) {
        putBoolean("PERMISSION_CLASSNOTIFICATIONHISTORY", value);
    }

    public boolean getPERMISSION_CLASSPERFORMANCEREPORT() {
        return pref.getBoolean("PERMISSION_CLASSPERFORMANCEREPORT", false);
    }

    public void setPERMISSION_CLASSPERFORMANCEREPORT(boolean value) {
        putBoolean("PERMISSION_CLASSPERFORMANCEREPORT", value);
    }

    public boolean getPERMISSION_CLASSROOMMANAGEMENT() {
        // Returns false when absent; the classroom notification, setup and update flags are stored
        // separately.
        return pref.getBoolean("PERMISSION_CLASSROOMMANAGEMENT", false);
    }

    public void setPERMISSION_CLASSROOMMANAGEMENT(boolean value) {
        putBoolean("PERMISSION_CLASSROOMMANAGEMENT", value);
    }

    public boolean getPERMISSION_CLASSROOMNOTIFICATION() {
        return pref.getBoolean("PERMISSION_CLASSROOMNOTIFICATION", false);
    }

    public void setPERMISSION_CLASSROOMNOTIFICATION(boolean value) {
        putBoolean("PERMISSION_CLASSROOMNOTIFICATION", value);
    }

    public boolean getPERMISSION_CLASSROOMREVIEW() {
        return pref.getBoolean("PERMISSION_CLASSROOMREVIEW", false);
    }

    public void setPERMISSION_CLASSROOMREVIEW(boolean value) {
        putBoolean("PERMISSION_CLASSROOMREVIEW", value);
    }

    public boolean getPERMISSION_CLASSROOMREVIEWEXPORT() {
        // Reads only PERMISSION_CLASSROOMREVIEWEXPORT, not the plain classroom flag above it.
        return pref.getBoolean("PERMISSION_CLASSROOMREVIEWEXPORT", false);
    }

    public void setPERMISSION_CLASSROOMREVIEWEXPORT(boolean value) {
        putBoolean("PERMISSION_CLASSROOMREVIEWEXPORT", value);
    }

    public boolean getPERMISSION_CLASSROOMSCHEDULEREVIEW() {
        return pref.getBoolean("PERMISSION_CLASSROOMSCHEDULEREVIEW", false);
    }

    public void setPERMISSION_CLASSROOMSCHEDULEREVIEW(boolean value) {
        putBoolean("PERMISSION_CLASSROOMSCHEDULEREVIEW", value);
    }

    public boolean getPERMISSION_COPYBILL() {
        return pref.getBoolean("PERMISSION_COPYBILL", false);
    }

    public void setPERMISSION_COPYBILL(boolean value) {
        putBoolean("PERMISSION_COPYBILL", value);
    }

    public boolean getPERMISSION_COPYCLASSROOMSCHEDULE() {
        // Returns false when nothing is stored.
        return pref.getBoolean("PERMISSION_COPYCLASSROOMSCHEDULE", false);
    }

    public void setPERMISSION_COPYCLASSROOMSCHEDULE(boolean value) {
        putBoolean("PERMISSION_COPYCLASSROOMSCHEDULE", value);
    }

    public boolean getPERMISSION_COPYSCHOOLCANTEEN() {
        return pref.getBoolean("PERMISSION_COPYSCHOOLCANTEEN", false);
    }

    public void setPERMISSION_COPYSCHOOLCANTEEN(boolean value) {
        putBoolean("PERMISSION_COPYSCHOOLCANTEEN", value);
    }

    public boolean getPERMISSION_COURSEMANAGEMENT() {
        // The course management flag is separate from PERMISSION_NEWCOURSESETUP and
        // PERMISSION_UPDATECOURSE.
        return pref.getBoolean("PERMISSION_COURSEMANAGEMENT", false);
    }

    public void setPERMISSION_COURSEMANAGEMENT(boolean value) {
        putBoolean("PERMISSION_COURSEMANAGEMENT", value);
    }

    public boolean getPERMISSION_COURSETEACHERLINK() {
        return pref.getBoolean("PERMISSION_COURSETEACHERLINK", false);
    }

    public void setPERMISSION_COURSETEACHERLINK(boolean value) {
        putBoolean("PERMISSION_COURSETEACHERLINK", value);
    }

    public boolean getPERMISSION_CREATECLASSROOMSCHEDULE() {
        // Returns false unless true was stored; copy and update flags for schedules are separate
        // keys.
        return pref.getBoolean("PERMISSION_CREATECLASSROOMSCHEDULE", false);
    }

    public void setPERMISSION_CREATECLASSROOMSCHEDULE(boolean value) {
        putBoolean("PERMISSION_CREATECLASSROOMSCHEDULE", value);
    }

    public boolean getPERMISSION_CREATEEMPLOYEEPAYROLL() {
        return pref.getBoolean("PERMISSION_CREATEEMPLOYEEPAYROLL", false);
    }

    public void setPERMISSION_CREATEEMPLOYEEPAYROLL(boolean value) {
        putBoolean("PERMISSION_CREATEEMPLOYEEPAYROLL", value);
    }

    public boolean getPERMISSION_CREATEEMPLOYEEPAYROLLDETAILS() {
        // The DETAILS suffix makes this a key of its own, separate from
        // PERMISSION_CREATEEMPLOYEEPAYROLL.
        return pref.getBoolean("PERMISSION_CREATEEMPLOYEEPAYROLLDETAILS", false);
    }

    public void setPERMISSION_CREATEEMPLOYEEPAYROLLDETAILS(boolean value) {
        putBoolean("PERMISSION_CREATEEMPLOYEEPAYROLLDETAILS", value);
    }

    public boolean getPERMISSION_CREATEIGCSETRANSCRIPT() {
        return pref.getBoolean("PERMISSION_CREATEIGCSETRANSCRIPT", false);
    }

    public void setPERMISSION_CREATEIGCSETRANSCRIPT(boolean value) {
        putBoolean("PERMISSION_CREATEIGCSETRANSCRIPT", value);
    }

    public boolean getPERMISSION_CREATEINVENTORYCATEGORY() {
        return pref.getBoolean("PERMISSION_CREATEINVENTORYCATEGORY", false);
    }

    public void setPERMISSION_CREATEINVENTORYCATEGORY(boolean value) {
        putBoolean("PERMISSION_CREATEINVENTORYCATEGORY", value);
    }

    public boolean getPERMISSION_CREATEINVOICEBILL() {
        // Returns false when absent, and it is not read by the selective variant below.
        return pref.getBoolean("PERMISSION_CREATEINVOICEBILL", false);
    }

    public void setPERMISSION_CREATEINVOICEBILL(boolean value) {
        putBoolean("PERMISSION_CREATEINVOICEBILL", value);
    }

    public boolean getPERMISSION_CREATEORGANIZATION() {
        return pref.getBoolean("PERMISSION_CREATEORGANIZATION", false);
    }

    public void setPERMISSION_CREATEORGANIZATION(boolean value) {
        putBoolean("PERMISSION_CREATEORGANIZATION", value);
    }

    public boolean getPERMISSION_CREATEPAYROLLDEDUCTADD() {
        return pref.getBoolean("PERMISSION_CREATEPAYROLLDEDUCTADD", false);
    }

    public void setPERMISSION_CREATEPAYROLLDEDUCTADD(boolean value) {
        putBoolean("PERMISSION_CREATEPAYROLLDEDUCTADD", value);
    }

    public boolean getPERMISSION_CREATEPICKUPPERSON() {
        return pref.getBoolean("PERMISSION_CREATEPICKUPPERSON", false);
    }

    public void setPERMISSION_CREATEPICKUPPERSON(boolean value) {
        putBoolean("PERMISSION_CREATEPICKUPPERSON", value);
    }

    public boolean getPERMISSION_CREATESCHOOLCALENDAR() {
        // Reads only this key and defaults to false.
        return pref.getBoolean("PERMISSION_CREATESCHOOLCALENDAR", false);
    }

    public void setPERMISSION_CREATESCHOOLCALENDAR(boolean value) {
        putBoolean("PERMISSION_CREATESCHOOLCALENDAR", value);
    }

    public boolean getPERMISSION_CREATESCHOOLGRADINGSCALE() {
        return pref.getBoolean("PERMISSION_CREATESCHOOLGRADINGSCALE", false);
    }

    public void setPERMISSION_CREATESCHOOLGRADINGSCALE(boolean value) {
        putBoolean("PERMISSION_CREATESCHOOLGRADINGSCALE", value);
    }

    public boolean getPERMISSION_CREATESCHOOLGROUP() {
        return pref.getBoolean("PERMISSION_CREATESCHOOLGROUP", false);
    }

    public void setPERMISSION_CREATESCHOOLGROUP(boolean value) {
        putBoolean("PERMISSION_CREATESCHOOLGROUP", value);
    }

    public boolean getPERMISSION_CREATESELECTIVEINVOICEBILL() {
        // Selective invoice billing has its own key, separate from PERMISSION_CREATEINVOICEBILL.
        return pref.getBoolean("PERMISSION_CREATESELECTIVEINVOICEBILL", false);
    }

    public void setPERMISSION_CREATESELECTIVEINVOICEBILL(boolean value) {
        putBoolean("PERMISSION_CREATESELECTIVEINVOICEBILL", value);
    }

    public boolean getPERMISSION_CREATESTAFFTEACHERLOGIN() {
        // Returns false when the flag has not been stored.
        return pref.getBoolean("PERMISSION_CREATESTAFFTEACHERLOGIN", false);
    }

    public void setPERMISSION_CREATESTAFFTEACHERLOGIN(boolean value) {
        putBoolean("PERMISSION_CREATESTAFFTEACHERLOGIN", value);
    }

    public void setPERMISSION_CREATESTUDENTTRANSCRIPT(boolean value) {
        // Commits before returning; clearAllData removes this key along with the rest.
        putBoolean("PERMISSION_CREATESTUDENTTRANSCRIPT", value);
    }

    public boolean getPERMISSION_CRECHEASSESSMENTEDIT() {
        // Returns false when absent; the matching crèche flags nearby are separate keys.
        return pref.getBoolean("PERMISSION_CRECHEASSESSMENTEDIT", false);
    }

    public void setPERMISSION_CRECHEASSESSMENTEDIT(boolean value) {
        putBoolean("PERMISSION_CRECHEASSESSMENTEDIT", value);
    }

    public boolean getPERMISSION_CRECHEASSESSMENTREVIEW() {
        return pref.getBoolean("PERMISSION_CRECHEASSESSMENTREVIEW", false);
    }

    public void setPERMISSION_CRECHEASSESSMENTREVIEW(boolean value) {
        putBoolean("PERMISSION_CRECHEASSESSMENTREVIEW", value);
    }

    public boolean getPERMISSION_CRECHENURSERYMANAGEMENT() {
        return pref.getBoolean("PERMISSION_CRECHENURSERYMANAGEMENT", false);
    }

    public void setPERMISSION_CRECHENURSERYMANAGEMENT(boolean value) {
        putBoolean("PERMISSION_CRECHENURSERYMANAGEMENT", value);
    }

    public boolean getPERMISSION_DAILYATTENDANCESUMMARY() {
        // Returns false until setRoles stores true under this key.
        return pref.getBoolean("PERMISSION_DAILYATTENDANCESUMMARY", false);
    }

    public void setPERMISSION_DAILYATTENDANCESUMMARY(boolean value) {
        putBoolean("PERMISSION_DAILYATTENDANCESUMMARY", value);
    }

    public boolean getPERMISSION_DAILYFEERECON() {
        return pref.getBoolean("PERMISSION_DAILYFEERECON", false);
    }

    public void setPERMISSION_DAILYFEERECON(boolean value) {
        putBoolean("PERMISSION_DAILYFEERECON", value);
    }

    public boolean getPERMISSION_DAILYFINANCIALSUMMARY() {
        // Reads its own key; PERMISSION_DAILYFEERECON and the other daily report flags are stored
        // separately.
        return pref.getBoolean("PERMISSION_DAILYFINANCIALSUMMARY", false);
    }

    public void setPERMISSION_DAILYFINANCIALSUMMARY(boolean value) {
        putBoolean("PERMISSION_DAILYFINANCIALSUMMARY", value);
    }

    public boolean getPERMISSION_DAILYSCHEMEOFWORK() {
        return pref.getBoolean("PERMISSION_DAILYSCHEMEOFWORK", false);
    }

    public void setPERMISSION_DAILYSCHEMEOFWORK(boolean value) {
        putBoolean("PERMISSION_DAILYSCHEMEOFWORK", value);
    }

    public boolean getPERMISSION_DAILYTRANSACTIONREPORT() {
        return pref.getBoolean("PERMISSION_DAILYTRANSACTIONREPORT", false);
    }

    public void setPERMISSION_DAILYTRANSACTIONREPORT(boolean value) {
        putBoolean("PERMISSION_DAILYTRANSACTIONREPORT", value);
    }

    public boolean getPERMISSION_DELETEATTENDANCE() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_DELETEATTENDANCE", false);
    }

    public void setPERMISSION_DELETEATTENDANCE(boolean value) {
        putBoolean("PERMISSION_DELETEATTENDANCE", value);
    }

    public void setPERMISSION_DELETEBEHAVIOR(boolean value) {
        // Stores the value under its own key with an immediate commit.
        putBoolean("PERMISSION_DELETEBEHAVIOR", value);
    }

    public boolean getPERMISSION_DELETECHILDASSESSMENT() {
        return pref.getBoolean("PERMISSION_DELETECHILDASSESSMENT", false);
    }

    public void setPERMISSION_DELETECHILDASSESSMENT(boolean value) {
        putBoolean("PERMISSION_DELETECHILDASSESSMENT", value);
    }

    public void setPERMISSION_DELETEEXPENSE(boolean value) {
        // Like the other setters, this writes false as an explicit value rather than removing the
        // key.
        putBoolean("PERMISSION_DELETEEXPENSE", value);
    }

    /**
     * Read under this name; LoginFragment.setRoles sets it as PERMISSION_DELETEGRADES, so both use one key.
     */
    public boolean getPERMISSION_DELETEGRADE() {
        return pref.getBoolean("PERMISSION_DELETEGRADES", false);
    }

    public void setPERMISSION_DELETEGRADES(boolean value) {
        // False is stored explicitly, which reads the same as a missing key.
        putBoolean("PERMISSION_DELETEGRADES", value);
    }

    public boolean getPERMISSION_DELETEUNPAIDBILLS() {
        // Unpaid bill and unpaid expense deletion are separate keys; each defaults to false.
        return pref.getBoolean("PERMISSION_DELETEUNPAIDBILLS", false);
    }

    public void setPERMISSION_DELETEUNPAIDBILLS(boolean value) {
        putBoolean("PERMISSION_DELETEUNPAIDBILLS", value);
    }

    public boolean getPERMISSION_DELETEUNPAIDEXPENSE() {
        return pref.getBoolean("PERMISSION_DELETEUNPAIDEXPENSE", false);
    }

    public void setPERMISSION_DELETEUNPAIDEXPENSE(boolean value) {
        putBoolean("PERMISSION_DELETEUNPAIDEXPENSE", value);
    }

    public boolean getPERMISSION_DEPRECIATIONSCHEDULE() {
        // Returns false unless true has been stored.
        return pref.getBoolean("PERMISSION_DEPRECIATIONSCHEDULE", false);
    }

    public void setPERMISSION_DEPRECIATIONSCHEDULE(boolean value) {
        putBoolean("PERMISSION_DEPRECIATIONSCHEDULE", value);
    }

    public boolean getPERMISSION_DEVELOPMENTCATEGORYREVIEW() {
        return pref.getBoolean("PERMISSION_DEVELOPMENTCATEGORYREVIEW", false);
    }

    public void setPERMISSION_DEVELOPMENTCATEGORYREVIEW(boolean value) {
        putBoolean("PERMISSION_DEVELOPMENTCATEGORYREVIEW", value);
    }

    public boolean getPERMISSION_EDITGRADE() {
        // Reads only PERMISSION_EDITGRADE; PERMISSION_BULKGRADEEDIT is a separate key.
        return pref.getBoolean("PERMISSION_EDITGRADE", false);
    }

    public void setPERMISSION_EDITGRADE(boolean value) {
        putBoolean("PERMISSION_EDITGRADE", value);
    }

    public boolean getPERMISSION_EDITPROGRESSREPORT() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_EDITPROGRESSREPORT", false);
    }

    public void setPERMISSION_EDITPROGRESSREPORT(boolean value) {
        putBoolean("PERMISSION_EDITPROGRESSREPORT", value);
    }

    public void setPERMISSION_EMPLOYEEACCOUNTSTATUS(boolean value) {
        putBoolean("PERMISSION_EMPLOYEEACCOUNTSTATUS", value);
    }

    public void setPERMISSION_EMPLOYEEACTIVITYREPORT(boolean value) {
        putBoolean("PERMISSION_EMPLOYEEACTIVITYREPORT", value);
    }

    public boolean getPERMISSION_EMPLOYEEADDITIONDEDUCTION() {
        // Returns false until the flag is stored as true.
        return pref.getBoolean("PERMISSION_EMPLOYEEADDITIONDEDUCTION", false);
    }

    public void setPERMISSION_EMPLOYEEADDITIONDEDUCTION(boolean value) {
        putBoolean("PERMISSION_EMPLOYEEADDITIONDEDUCTION", value);
    }

    public boolean getPERMISSION_EMPLOYEEEVALUATION() {
        // Reads the base evaluation flag; the export, generate, send and update evaluation flags
        // are separate keys.
        return pref.getBoolean("PERMISSION_EMPLOYEEEVALUATION", false);
    }

    public void setPERMISSION_EMPLOYEEEVALUATION(boolean value) {
        putBoolean("PERMISSION_EMPLOYEEEVALUATION", value);
    }

    public void setPERMISSION_EMPLOYEEGROUP(boolean value) {
        putBoolean("PERMISSION_EMPLOYEEGROUP", value);
    }

    public void setPERMISSION_EMPLOYEELOGINAUDIT(boolean value) {
        putBoolean("PERMISSION_EMPLOYEELOGINAUDIT", value);
    }

    public boolean getPERMISSION_EMPLOYEESETUP() {
        // Returns false when no value is saved.
        return pref.getBoolean("PERMISSION_EMPLOYEESETUP", false);
    }

    public void setPERMISSION_EMPLOYEESETUP(boolean value) {
        putBoolean("PERMISSION_EMPLOYEESETUP", value);
    }

    public boolean getPERMISSION_ENROLLMENT() {
        // Reads only its own key.
        return pref.getBoolean("PERMISSION_ENROLLMENT", false);
    }

    public void setPERMISSION_ENROLLMENT(boolean value) {
        putBoolean("PERMISSION_ENROLLMENT", value);
    }

    public boolean getPERMISSION_EXCLUDESTUDENTFROMREPORT() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_EXCLUDESTUDENTFROMREPORT", false);
    }

    public void setPERMISSION_EXCLUDESTUDENTFROMREPORT(boolean value) {
        putBoolean("PERMISSION_EXCLUDESTUDENTFROMREPORT", value);
    }

    public boolean getPERMISSION_EXPORTANNUALREPORTPDF() {
        // Separate from the progress report export flag.
        return pref.getBoolean("PERMISSION_EXPORTANNUALREPORTPDF", false);
    }

    public void setPERMISSION_EXPORTANNUALREPORTPDF(boolean value) {
        putBoolean("PERMISSION_EXPORTANNUALREPORTPDF", value);
    }

    public boolean getPERMISSION_EXPORTDATA() {
        // Returns false when absent; this general export flag does not imply the feature-specific
        // export flags.
        return pref.getBoolean("PERMISSION_EXPORTDATA", false);
    }

    public void setPERMISSION_EXPORTDATA(boolean value) {
        putBoolean("PERMISSION_EXPORTDATA", value);
    }

    public boolean getPERMISSION_EXPORTEMPLOYEEEVALUATION() {
        return pref.getBoolean("PERMISSION_EXPORTEMPLOYEEEVALUATION", false);
    }

    public void setPERMISSION_EXPORTEMPLOYEEEVALUATION(boolean value) {
        putBoolean("PERMISSION_EXPORTEMPLOYEEEVALUATION", value);
    }

    public boolean getPERMISSION_EXPORTPROGRESSREPORTPDF() {
        return pref.getBoolean("PERMISSION_EXPORTPROGRESSREPORTPDF", false);
    }

    public void setPERMISSION_EXPORTPROGRESSREPORTPDF(boolean value) {
        putBoolean("PERMISSION_EXPORTPROGRESSREPORTPDF", value);
    }

    public boolean getPERMISSION_FINALREPORTANALYSIS() {
        // One of several final report flags (analysis, broadsheet, export, GPA, quality check,
        // status, subject comment, position and traits), each under its own key with no grouping
        // among them.
        return pref.getBoolean("PERMISSION_FINALREPORTANALYSIS", false);
    }

    public void setPERMISSION_FINALREPORTANALYSIS(boolean value) {
        putBoolean("PERMISSION_FINALREPORTANALYSIS", value);
    }

    public boolean getPERMISSION_FINALREPORTBROADSHEET() {
        return pref.getBoolean("PERMISSION_FINALREPORTBROADSHEET", false);
    }

    public void setPERMISSION_FINALREPORTBROADSHEET(boolean value) {
        putBoolean("PERMISSION_FINALREPORTBROADSHEET", value);
    }

    public boolean getPERMISSION_FINALREPORTEXPORT() {
        return pref.getBoolean("PERMISSION_FINALREPORTEXPORT", false);
    }

    public void setPERMISSION_FINALREPORTEXPORT(boolean value) {
        putBoolean("PERMISSION_FINALREPORTEXPORT", value);
    }

    public boolean getPERMISSION_FINALREPORTGPA() {
        // Returns false unless true was stored.
        return pref.getBoolean("PERMISSION_FINALREPORTGPA", false);
    }

    public void setPERMISSION_FINALREPORTGPA(boolean value) {
        putBoolean("PERMISSION_FINALREPORTGPA", value);
    }

    public boolean getPERMISSION_FINALREPORTQUALITYCHECK() {
        return pref.getBoolean("PERMISSION_FINALREPORTQUALITYCHECK", false);
    }

    public void setPERMISSION_FINALREPORTQUALITYCHECK(boolean value) {
        putBoolean("PERMISSION_FINALREPORTQUALITYCHECK", value);
    }

    public boolean getPERMISSION_FINALREPORTSTATUS() {
        // Reads only its own key, not the other final report flags.
        return pref.getBoolean("PERMISSION_FINALREPORTSTATUS", false);
    }

    public void setPERMISSION_FINALREPORTSTATUS(boolean value) {
        putBoolean("PERMISSION_FINALREPORTSTATUS", value);
    }

    public boolean getPERMISSION_FINALREPORTSUBJECTCOMMENT() {
        return pref.getBoolean("PERMISSION_FINALREPORTSUBJECTCOMMENT", false);
    }

    public void setPERMISSION_FINALREPORTSUBJECTCOMMENT(boolean value) {
        putBoolean("PERMISSION_FINALREPORTSUBJECTCOMMENT", value);
    }

    public boolean getPERMISSION_FINALREPORTSUBJECTPOSITION() {
        return pref.getBoolean("PERMISSION_FINALREPORTSUBJECTPOSITION", false);
    }

    public void setPERMISSION_FINALREPORTSUBJECTPOSITION(boolean value) {
        putBoolean("PERMISSION_FINALREPORTSUBJECTPOSITION", value);
    }

    public boolean getPERMISSION_FINALREPORTSUBJECTTRAITS() {
        return pref.getBoolean("PERMISSION_FINALREPORTSUBJECTTRAITS", false);
    }

    public void setPERMISSION_FINALREPORTSUBJECTTRAITS(boolean value) {
        putBoolean("PERMISSION_FINALREPORTSUBJECTTRAITS", value);
    }

    public boolean getPERMISSION_FINANCIALACCOUNTBALANCE() {
        // Account balance and account history are separate keys, each defaulting to false.
        return pref.getBoolean("PERMISSION_FINANCIALACCOUNTBALANCE", false);
    }

    public void setPERMISSION_FINANCIALACCOUNTBALANCE(boolean value) {
        putBoolean("PERMISSION_FINANCIALACCOUNTBALANCE", value);
    }

    public boolean getPERMISSION_FINANCIALACCOUNTHISTORY() {
        return pref.getBoolean("PERMISSION_FINANCIALACCOUNTHISTORY", false);
    }

    public void setPERMISSION_FINANCIALACCOUNTHISTORY(boolean value) {
        putBoolean("PERMISSION_FINANCIALACCOUNTHISTORY", value);
    }

    public boolean getPERMISSION_FINANCIALMANAGEMENT() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_FINANCIALMANAGEMENT", false);
    }

    public void setPERMISSION_FINANCIALMANAGEMENT(boolean value) {
        putBoolean("PERMISSION_FINANCIALMANAGEMENT", value);
    }

    /**
     * Commits immediately under this key.
     */
    public void setPERMISSION_FINANCIALREPORTS(boolean value) {
        putBoolean("PERMISSION_FINANCIALREPORTS", value);
    }

    public void setPERMISSION_FINANCIALSTATEMENTS(boolean value) {
        putBoolean("PERMISSION_FINANCIALSTATEMENTS", value);
    }

    public boolean getPERMISSION_FIXEDASSET() {
        // The asset flag and the asset report flag are read separately.
        return pref.getBoolean("PERMISSION_FIXEDASSET", false);
    }

    public void setPERMISSION_FIXEDASSET(boolean value) {
        putBoolean("PERMISSION_FIXEDASSET", value);
    }

    public boolean getPERMISSION_FIXEDASSETREPORT() {
        return pref.getBoolean("PERMISSION_FIXEDASSETREPORT", false);
    }

    public void setPERMISSION_FIXEDASSETREPORT(boolean value) {
        putBoolean("PERMISSION_FIXEDASSETREPORT", value);
    }

    public boolean getPERMISSION_FUNDSTRANSFER() {
        // Returns false when absent; the transfer report and reversal flags have their own keys.
        return pref.getBoolean("PERMISSION_FUNDSTRANSFER", false);
    }

    public void setPERMISSION_FUNDSTRANSFER(boolean value) {
        putBoolean("PERMISSION_FUNDSTRANSFER", value);
    }

    public boolean getPERMISSION_FUNDSTRANSFERREPORT() {
        return pref.getBoolean("PERMISSION_FUNDSTRANSFERREPORT", false);
    }

    public void setPERMISSION_FUNDSTRANSFERREPORT(boolean value) {
        putBoolean("PERMISSION_FUNDSTRANSFERREPORT", value);
    }

    /**
     * Stores the value with its own commit.
     */
    public void setPERMISSION_FUNDSTRANSFERREVERSAL(boolean value) {
        putBoolean("PERMISSION_FUNDSTRANSFERREVERSAL", value);
    }

    public boolean getPERMISSION_GBOOKACCOUNT() {
        // Returns false unless set; PERMISSION_GBOOKSTATUSREVIEW is a separate key.
        return pref.getBoolean("PERMISSION_GBOOKACCOUNT", false);
    }

    public void setPERMISSION_GBOOKACCOUNT(boolean value) {
        putBoolean("PERMISSION_GBOOKACCOUNT", value);
    }

    public boolean getPERMISSION_GBOOKSTATUSREVIEW() {
        return pref.getBoolean("PERMISSION_GBOOKSTATUSREVIEW", false);
    }

    public void setPERMISSION_GBOOKSTATUSREVIEW(boolean value) {
        putBoolean("PERMISSION_GBOOKSTATUSREVIEW", value);
    }

    public boolean getPERMISSION_GENERATEEMPLOYEEEVALUATION() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_GENERATEEMPLOYEEEVALUATION", false);
    }

    public void setPERMISSION_GENERATEEMPLOYEEEVALUATION(boolean value) {
        putBoolean("PERMISSION_GENERATEEMPLOYEEEVALUATION", value);
    }

    public boolean getPERMISSION_GENERATEFINALREPORT() {
        return pref.getBoolean("PERMISSION_GENERATEFINALREPORT", false);
    }

    public void setPERMISSION_GENERATEFINALREPORT(boolean value) {
        putBoolean("PERMISSION_GENERATEFINALREPORT", value);
    }

    public boolean getPERMISSION_GENERATEMANUALFINALREPORT() {
        // Manual final report generation has its own key, which getPERMISSION_GENERATEFINALREPORT
        // does not read.
        return pref.getBoolean("PERMISSION_GENERATEMANUALFINALREPORT", false);
    }

    public void setPERMISSION_GENERATEMANUALFINALREPORT(boolean value) {
        putBoolean("PERMISSION_GENERATEMANUALFINALREPORT", value);
    }

    public boolean getPERMISSION_GENERATEPAYSLIPEXPORT() {
        return pref.getBoolean("PERMISSION_GENERATEPAYSLIPEXPORT", false);
    }

    public void setPERMISSION_GENERATEPAYSLIPEXPORT(boolean value) {
        putBoolean("PERMISSION_GENERATEPAYSLIPEXPORT", value);
    }

    public boolean getPERMISSION_GENERATEPAYSLIPPDF() {
        // Payslip PDF and payslip export are separate keys.
        return pref.getBoolean("PERMISSION_GENERATEPAYSLIPPDF", false);
    }

    public void setPERMISSION_GENERATEPAYSLIPPDF(boolean value) {
        putBoolean("PERMISSION_GENERATEPAYSLIPPDF", value);
    }

    public boolean getPERMISSION_GENERATEPROGRESSREPORT() {
        return pref.getBoolean("PERMISSION_GENERATEPROGRESSREPORT", false);
    }

    public void setPERMISSION_GENERATEPROGRESSREPORT(boolean value) {
        putBoolean("PERMISSION_GENERATEPROGRESSREPORT", value);
    }

    public boolean getPERMISSION_GRADEEXPORT() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_GRADEEXPORT", false);
    }

    public void setPERMISSION_GRADEEXPORT(boolean value) {
        putBoolean("PERMISSION_GRADEEXPORT", value);
    }

    public boolean getPERMISSION_GRADES() {
        // Reads only PERMISSION_GRADES; holding it does not set PERMISSION_GRADESREVIEW.
        return pref.getBoolean("PERMISSION_GRADES", false);
    }

    public void setPERMISSION_GRADES(boolean value) {
        putBoolean("PERMISSION_GRADES", value);
    }

    public boolean getPERMISSION_GRADESREVIEW() {
        return pref.getBoolean("PERMISSION_GRADESREVIEW", false);
    }

    public void setPERMISSION_GRADESREVIEW(boolean value) {
        putBoolean("PERMISSION_GRADESREVIEW", value);
    }

    public boolean getPERMISSION_HOUSEHOLDBILLING() {
        // Returns false until stored.
        return pref.getBoolean("PERMISSION_HOUSEHOLDBILLING", false);
    }

    public void setPERMISSION_HOUSEHOLDBILLING(boolean value) {
        putBoolean("PERMISSION_HOUSEHOLDBILLING", value);
    }

    public boolean getPERMISSION_HOUSEHOLDREPORT() {
        return pref.getBoolean("PERMISSION_HOUSEHOLDREPORT", false);
    }

    public void setPERMISSION_HOUSEHOLDREPORT(boolean value) {
        putBoolean("PERMISSION_HOUSEHOLDREPORT", value);
    }

    public boolean getPERMISSION_INVENTORYBYVENDOR() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_INVENTORYBYVENDOR", false);
    }

    public void setPERMISSION_INVENTORYBYVENDOR(boolean value) {
        putBoolean("PERMISSION_INVENTORYBYVENDOR", value);
    }

    public boolean getPERMISSION_INVENTORYCATEGORIES() {
        return pref.getBoolean("PERMISSION_INVENTORYCATEGORIES", false);
    }

    public void setPERMISSION_INVENTORYCATEGORIES(boolean value) {
        putBoolean("PERMISSION_INVENTORYCATEGORIES", value);
    }

    public boolean getPERMISSION_INVENTORYITEMHISTORY() {
        return pref.getBoolean("PERMISSION_INVENTORYITEMHISTORY", false);
    }

    public void setPERMISSION_INVENTORYITEMHISTORY(boolean value) {
        putBoolean("PERMISSION_INVENTORYITEMHISTORY", value);
    }

    public boolean getPERMISSION_INVENTORYITEMS() {
        // Reads only the items key; the categories and item history flags are stored separately.
        return pref.getBoolean("PERMISSION_INVENTORYITEMS", false);
    }

    public void setPERMISSION_INVENTORYITEMS(boolean value) {
        putBoolean("PERMISSION_INVENTORYITEMS", value);
    }

    public boolean getPERMISSION_INVENTORYMANAGEMENT() {
        return pref.getBoolean("PERMISSION_INVENTORYMANAGEMENT", false);
    }

    public void setPERMISSION_INVENTORYMANAGEMENT(boolean value) {
        putBoolean("PERMISSION_INVENTORYMANAGEMENT", value);
    }

    public boolean getPERMISSION_INVENTORYSTOCKSALES() {
        return pref.getBoolean("PERMISSION_INVENTORYSTOCKSALES", false);
    }

    public void setPERMISSION_INVENTORYSTOCKSALES(boolean value) {
        putBoolean("PERMISSION_INVENTORYSTOCKSALES", value);
    }

    public boolean getPERMISSION_INVOICEBILLAGEREPORT() {
        return pref.getBoolean("PERMISSION_INVOICEBILLAGEREPORT", false);
    }

    public void setPERMISSION_INVOICEBILLAGEREPORT(boolean value) {
        putBoolean("PERMISSION_INVOICEBILLAGEREPORT", value);
    }

    public boolean getPERMISSION_INVOICEBILLLEXPORT() {
        // The key text has three L's in BILLL, matching the method names; the invoice bill report
        // flag below is PERMISSION_INVOICEBILLREPORT.
        return pref.getBoolean("PERMISSION_INVOICEBILLLEXPORT", false);
    }

    public void setPERMISSION_INVOICEBILLLEXPORT(boolean value) {
        putBoolean("PERMISSION_INVOICEBILLLEXPORT", value);
    }

    public boolean getPERMISSION_INVOICEBILLREPORT() {
        return pref.getBoolean("PERMISSION_INVOICEBILLREPORT", false);
    }

    public void setPERMISSION_INVOICEBILLREPORT(boolean value) {
        putBoolean("PERMISSION_INVOICEBILLREPORT", value);
    }

    public boolean getPERMISSION_LESSONNOTES() {
        // Lesson notes and the head teacher variant are separate keys, each defaulting to false.
        return pref.getBoolean("PERMISSION_LESSONNOTES", false);
    }

    public void setPERMISSION_LESSONNOTES(boolean value) {
        putBoolean("PERMISSION_LESSONNOTES", value);
    }

    public boolean getPERMISSION_LESSONNOTESHEADTEACHER() {
        return pref.getBoolean("PERMISSION_LESSONNOTESHEADTEACHER", false);
    }

    public void setPERMISSION_LESSONNOTESHEADTEACHER(boolean value) {
        putBoolean("PERMISSION_LESSONNOTESHEADTEACHER", value);
    }

    public boolean getPERMISSION_LESSONPLANNER() {
        return pref.getBoolean("PERMISSION_LESSONPLANNER", false);
    }

    public void setPERMISSION_LESSONPLANNER(boolean value) {
        putBoolean("PERMISSION_LESSONPLANNER", value);
    }

    public boolean getPERMISSION_LINEITEMONDEMANDPAYMENT() {
        return pref.getBoolean("PERMISSION_LINEITEMONDEMANDPAYMENT", false);
    }

    public void setPERMISSION_LINEITEMONDEMANDPAYMENT(boolean value) {
        putBoolean("PERMISSION_LINEITEMONDEMANDPAYMENT", value);
    }

    public boolean getPERMISSION_LOCALDATACACHE() {
        // This flag is a different key from CACHE_DATA_ALLOW, which getCacheDataAllow reads;
        // setting one does not set the other.
        return pref.getBoolean("PERMISSION_LOCALDATACACHE", false);
    }

    public void setPERMISSION_LOCALDATACACHE(boolean value) {
        putBoolean("PERMISSION_LOCALDATACACHE", value);
    }

    public boolean getPERMISSION_MANAGEMENTDAILYREPORT() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_MANAGEMENTDAILYREPORT", false);
    }

    public void setPERMISSION_MANAGEMENTDAILYREPORT(boolean value) {
        putBoolean("PERMISSION_MANAGEMENTDAILYREPORT", value);
    }

    public boolean getPERMISSION_MANUALFINALMARKENTRY() {
        // Entry and the matching manual final mark flag below are separate keys.
        return pref.getBoolean("PERMISSION_MANUALFINALMARKENTRY", false);
    }

    public void setPERMISSION_MANUALFINALMARKENTRY(boolean value) {
        putBoolean("PERMISSION_MANUALFINALMARKENTRY", value);
    }

    public boolean getPERMISSION_MANUALFINALMARKREVIEW() {
        return pref.getBoolean("PERMISSION_MANUALFINALMARKREVIEW", false);
    }

    public void setPERMISSION_MANUALFINALMARKREVIEW(boolean value) {
        putBoolean("PERMISSION_MANUALFINALMARKREVIEW", value);
    }

    public boolean getPERMISSION_MOVESTAFFTEACHERGROUP() {
        return pref.getBoolean("PERMISSION_MOVESTAFFTEACHERGROUP", false);
    }

    public void setPERMISSION_MOVESTAFFTEACHERGROUP(boolean value) {
        putBoolean("PERMISSION_MOVESTAFFTEACHERGROUP", value);
    }

    public boolean getPERMISSION_MOVESTUDENTCOURSE() {
        // Returns false unless stored as true.
        return pref.getBoolean("PERMISSION_MOVESTUDENTCOURSE", false);
    }

    public void setPERMISSION_MOVESTUDENTCOURSE(boolean value) {
        putBoolean("PERMISSION_MOVESTUDENTCOURSE", value);
    }

    public boolean getPERMISSION_MOVESTUDENTGROUP() {
        return pref.getBoolean("PERMISSION_MOVESTUDENTGROUP", false);
    }

    public void setPERMISSION_MOVESTUDENTGROUP(boolean value) {
        putBoolean("PERMISSION_MOVESTUDENTGROUP", value);
    }

    public boolean getPERMISSION_MOVESTUDENTS() {
        // Reads only PERMISSION_MOVESTUDENTS; moving between groups or courses has separate flags.
        return pref.getBoolean("PERMISSION_MOVESTUDENTS", false);
    }

    public void setPERMISSION_MOVESTUDENTS(boolean value) {
        putBoolean("PERMISSION_MOVESTUDENTS", value);
    }

    public boolean getPERMISSION_MYACTIVITY() {
        // Reads PERMISSION_MYACTIVITY only; the activity report flag uses its own key.
        return pref.getBoolean("PERMISSION_MYACTIVITY", false);
    }

    public void setPERMISSION_MYACTIVITY(boolean value) {
        putBoolean("PERMISSION_MYACTIVITY", value);
    }

    /**
     * Stored with its own commit.
     */
    public void setPERMISSION_MYACTIVITYREPORT(boolean value) {
        putBoolean("PERMISSION_MYACTIVITYREPORT", value);
    }

    public boolean getPERMISSION_MYATTENDANCE() {
        return pref.getBoolean("PERMISSION_MYATTENDANCE", false);
    }

    public void setPERMISSION_MYATTENDANCE(boolean value) {
        putBoolean("PERMISSION_MYATTENDANCE", value);
    }

    public void setPERMISSION_MYLOGINAUDIT(boolean value) {
        putBoolean("PERMISSION_MYLOGINAUDIT", value);
    }

    public boolean getPERMISSION_MYMESSAGES() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_MYMESSAGES", false);
    }

    public void setPERMISSION_MYMESSAGES(boolean value) {
        putBoolean("PERMISSION_MYMESSAGES", value);
    }

    public boolean getPERMISSION_MYPAYSLIP() {
        return pref.getBoolean("PERMISSION_MYPAYSLIP", false);
    }

    public void setPERMISSION_MYPAYSLIP(boolean value) {
        putBoolean("PERMISSION_MYPAYSLIP", value);
    }

    public boolean getPERMISSION_MYPROFILE() {
        // Separate from PERMISSION_UPDATEOTHERUSERPROFILE.
        return pref.getBoolean("PERMISSION_MYPROFILE", false);
    }

    public void setPERMISSION_MYPROFILE(boolean value) {
        putBoolean("PERMISSION_MYPROFILE", value);
    }

    public boolean getPERMISSION_NEWCLASSROOMSETUP() {
        // Returns false until set.
        return pref.getBoolean("PERMISSION_NEWCLASSROOMSETUP", false);
    }

    public void setPERMISSION_NEWCLASSROOMSETUP(boolean value) {
        putBoolean("PERMISSION_NEWCLASSROOMSETUP", value);
    }

    public boolean getPERMISSION_NEWCOURSESETUP() {
        return pref.getBoolean("PERMISSION_NEWCOURSESETUP", false);
    }

    public void setPERMISSION_NEWCOURSESETUP(boolean value) {
        putBoolean("PERMISSION_NEWCOURSESETUP", value);
    }

    public boolean getPERMISSION_NEWSTAFFSETUP() {
        // Staff and teacher setup are separate keys.
        return pref.getBoolean("PERMISSION_NEWSTAFFSETUP", false);
    }

    public void setPERMISSION_NEWSTAFFSETUP(boolean value) {
        putBoolean("PERMISSION_NEWSTAFFSETUP", value);
    }

    public boolean getPERMISSION_NEWTEACHERSETUP() {
        return pref.getBoolean("PERMISSION_NEWTEACHERSETUP", false);
    }

    public void setPERMISSION_NEWTEACHERSETUP(boolean value) {
        putBoolean("PERMISSION_NEWTEACHERSETUP", value);
    }

    public boolean getPERMISSION_NOTIFICATION() {
        // PERMISSION_NOTIFICATION and PERMISSION_NOTIFICATIONSETTINGS are separate keys, and
        // PERMISSION_PUSHNOTIFICATIONSETTINGS further on is a third.
        return pref.getBoolean("PERMISSION_NOTIFICATION", false);
    }

    public void setPERMISSION_NOTIFICATION(boolean value) {
        putBoolean("PERMISSION_NOTIFICATION", value);
    }

    public boolean getPERMISSION_NOTIFICATIONSETTINGS() {
        return pref.getBoolean("PERMISSION_NOTIFICATIONSETTINGS", false);
    }

    public void setPERMISSION_NOTIFICATIONSETTINGS(boolean value) {
        putBoolean("PERMISSION_NOTIFICATIONSETTINGS", value);
    }

    public boolean getPERMISSION_NURSERYCRECHEGRADERECORDING() {
        // The recording flag and its edit and review variants are three separate keys.
        return pref.getBoolean("PERMISSION_NURSERYCRECHEGRADERECORDING", false);
    }

    public void setPERMISSION_NURSERYCRECHEGRADERECORDING(boolean value) {
        putBoolean("PERMISSION_NURSERYCRECHEGRADERECORDING", value);
    }

    public boolean getPERMISSION_NURSERYCRECHEGRADERECORDINGEDIT() {
        return pref.getBoolean("PERMISSION_NURSERYCRECHEGRADERECORDINGEDIT", false);
    }

    public void setPERMISSION_NURSERYCRECHEGRADERECORDINGEDIT(boolean value) {
        putBoolean("PERMISSION_NURSERYCRECHEGRADERECORDINGEDIT", value);
    }

    public boolean getPERMISSION_NURSERYCRECHEGRADERECORDINGREVIEW() {
        return pref.getBoolean("PERMISSION_NURSERYCRECHEGRADERECORDINGREVIEW", false);
    }

    public void setPERMISSION_NURSERYCRECHEGRADERECORDINGREVIEW(boolean value) {
        putBoolean("PERMISSION_NURSERYCRECHEGRADERECORDINGREVIEW", value);
    }

    public boolean getPERMISSION_OFFLINEDRAFTS() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_OFFLINEDRAFTS", false);
    }

    public void setPERMISSION_OFFLINEDRAFTS(boolean value) {
        putBoolean("PERMISSION_OFFLINEDRAFTS", value);
    }

    public boolean getPERMISSION_ONDEMANDDATEPICKER() {
        // Returns false unless stored as true.
        return pref.getBoolean("PERMISSION_ONDEMANDDATEPICKER", false);
    }

    public void setPERMISSION_ONDEMANDDATEPICKER(boolean value) {
        putBoolean("PERMISSION_ONDEMANDDATEPICKER", value);
    }

    public boolean getPERMISSION_ONDEMANDPAYMENT() {
        return pref.getBoolean("PERMISSION_ONDEMANDPAYMENT", false);
    }

    public void setPERMISSION_ONDEMANDPAYMENT(boolean value) {
        putBoolean("PERMISSION_ONDEMANDPAYMENT", value);
    }

    public boolean getPERMISSION_PARENTMESSAGEBOARD() {
        // Separate from PERMISSION_VIEWPARENTMESSAGE.
        return pref.getBoolean("PERMISSION_PARENTMESSAGEBOARD", false);
    }

    public void setPERMISSION_PARENTMESSAGEBOARD(boolean value) {
        putBoolean("PERMISSION_PARENTMESSAGEBOARD", value);
    }

    public boolean getPERMISSION_PAYBILLDATEPICKER() {
        // Returns false when absent; the bill item date picker flag is a separate key.
        return pref.getBoolean("PERMISSION_PAYBILLDATEPICKER", false);
    }

    public void setPERMISSION_PAYBILLDATEPICKER(boolean value) {
        putBoolean("PERMISSION_PAYBILLDATEPICKER", value);
    }

    /**
     * Stored under its own key, which PERMISSION_PAYBILLDATEPICKER does not share.
     */
    public void setPERMISSION_PAYBILLITEMDATEPICKER(boolean value) {
        putBoolean("PERMISSION_PAYBILLITEMDATEPICKER", value);
    }

    /**
     * Commits before returning.
     */
    public void setPERMISSION_PAYEXPENSE(boolean value) {
        putBoolean("PERMISSION_PAYEXPENSE", value);
    }

    public void setPERMISSION_PAYEXPENSEDATEPICKER(boolean value) {
        putBoolean("PERMISSION_PAYEXPENSEDATEPICKER", value);
    }

    public boolean getPERMISSION_PAYINVOICEBILL() {
        // Paying a whole bill and paying a single item are separate keys.
        return pref.getBoolean("PERMISSION_PAYINVOICEBILL", false);
    }

    public void setPERMISSION_PAYINVOICEBILL(boolean value) {
        putBoolean("PERMISSION_PAYINVOICEBILL", value);
    }

    public boolean getPERMISSION_PAYINVOICEBILLITEM() {
        return pref.getBoolean("PERMISSION_PAYINVOICEBILLITEM", false);
    }

    public void setPERMISSION_PAYINVOICEBILLITEM(boolean value) {
        putBoolean("PERMISSION_PAYINVOICEBILLITEM", value);
    }

    public boolean getPERMISSION_PAYMENTHISTORY() {
        // Returns false when absent; the export flag below is separate.
        return pref.getBoolean("PERMISSION_PAYMENTHISTORY", false);
    }

    public void setPERMISSION_PAYMENTHISTORY(boolean value) {
        putBoolean("PERMISSION_PAYMENTHISTORY", value);
    }

    public boolean getPERMISSION_PAYMENTHISTORYEXPORT() {
        return pref.getBoolean("PERMISSION_PAYMENTHISTORYEXPORT", false);
    }

    public void setPERMISSION_PAYMENTHISTORYEXPORT(boolean value) {
        putBoolean("PERMISSION_PAYMENTHISTORYEXPORT", value);
    }

    /**
     * Stored with a synchronous commit.
     */
    public void setPERMISSION_PAYMENTS(boolean value) {
        putBoolean("PERMISSION_PAYMENTS", value);
    }

    public boolean getPERMISSION_PAYROLLLATENESSCHARGE() {
        return pref.getBoolean("PERMISSION_PAYROLLLATENESSCHARGE", false);
    }

    public void setPERMISSION_PAYROLLLATENESSCHARGE(boolean value) {
        putBoolean("PERMISSION_PAYROLLLATENESSCHARGE", value);
    }

    public boolean getPERMISSION_PAYROLLMANAGEMENT() {
        // Returns false until set.
        return pref.getBoolean("PERMISSION_PAYROLLMANAGEMENT", false);
    }

    public void setPERMISSION_PAYROLLMANAGEMENT(boolean value) {
        putBoolean("PERMISSION_PAYROLLMANAGEMENT", value);
    }

    public boolean getPERMISSION_PAYROLLPAYMENT() {
        return pref.getBoolean("PERMISSION_PAYROLLPAYMENT", false);
    }

    public void setPERMISSION_PAYROLLPAYMENT(boolean value) {
        putBoolean("PERMISSION_PAYROLLPAYMENT", value);
    }

    public void setPERMISSION_PAYROLLREPORT(boolean value) {
        // Writes this key only; PERMISSION_PAYROLLREPORTSEXPORT is separate.
        putBoolean("PERMISSION_PAYROLLREPORT", value);
    }

    public boolean getPERMISSION_PAYROLLREPORTSEXPORT() {
        return pref.getBoolean("PERMISSION_PAYROLLREPORTSEXPORT", false);
    }

    public void setPERMISSION_PAYROLLREPORTSEXPORT(boolean value) {
        putBoolean("PERMISSION_PAYROLLREPORTSEXPORT", value);
    }

    public boolean getPERMISSION_PAYROLLSUMMARRYREPORT() {
        // The key text is PERMISSION_PAYROLLSUMMARRYREPORT, as written in the method names; the
        // _NNS variant below is a separate key and is not set by this one.
        return pref.getBoolean("PERMISSION_PAYROLLSUMMARRYREPORT", false);
    }

    public void setPERMISSION_PAYROLLSUMMARRYREPORT(boolean value) {
        putBoolean("PERMISSION_PAYROLLSUMMARRYREPORT", value);
    }

    public boolean getPERMISSION_PAYROLLSUMMARRYREPORT_NNS() {
        // Reads the _NNS key only.
        return pref.getBoolean("PERMISSION_PAYROLLSUMMARRYREPORT_NNS", false);
    }

    public void setPERMISSION_PAYROLLSUMMARRYREPORT_NNS(boolean value) {
        putBoolean("PERMISSION_PAYROLLSUMMARRYREPORT_NNS", value);
    }

    public boolean getPERMISSION_PAYROLLSUMMARYEXPORT() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_PAYROLLSUMMARYEXPORT", false);
    }

    public void setPERMISSION_PAYROLLSUMMARYEXPORT(boolean value) {
        putBoolean("PERMISSION_PAYROLLSUMMARYEXPORT", value);
    }

    public boolean getPERMISSION_PICKUPANDROPOFF() {
        // The key text PICKUPANDROPOFF matches the method names exactly;
        // PERMISSION_STUDENTPICKUPDROPOFFLOG and PERMISSION_VERIFYDROPOFFPERSON are other keys.
        return pref.getBoolean("PERMISSION_PICKUPANDROPOFF", false);
    }

    public void setPERMISSION_PICKUPANDROPOFF(boolean value) {
        putBoolean("PERMISSION_PICKUPANDROPOFF", value);
    }

    public boolean getPERMISSION_PROFITANDLOSSEXPORT() {
        return pref.getBoolean("PERMISSION_PROFITANDLOSSEXPORT", false);
    }

    public void setPERMISSION_PROFITANDLOSSEXPORT(boolean value) {
        putBoolean("PERMISSION_PROFITANDLOSSEXPORT", value);
    }

    public boolean getPERMISSION_PROFITLESSSTATEMENT() {
        // Returns false unless true is stored; the export flag has its own key.
        return pref.getBoolean("PERMISSION_PROFITLESSSTATEMENT", false);
    }

    public void setPERMISSION_PROFITLESSSTATEMENT(boolean value) {
        putBoolean("PERMISSION_PROFITLESSSTATEMENT", value);
    }

    public boolean getPERMISSION_PROGRESSREPORTEXPORT() {
        return pref.getBoolean("PERMISSION_PROGRESSREPORTEXPORT", false);
    }

    public void setPERMISSION_PROGRESSREPORTEXPORT(boolean value) {
        putBoolean("PERMISSION_PROGRESSREPORTEXPORT", value);
    }

    public boolean getPERMISSION_PROGRESSREPORTGPA() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_PROGRESSREPORTGPA", false);
    }

    public void setPERMISSION_PROGRESSREPORTGPA(boolean value) {
        putBoolean("PERMISSION_PROGRESSREPORTGPA", value);
    }

    public boolean getPERMISSION_PROGRESSREPORTSTATUS() {
        return pref.getBoolean("PERMISSION_PROGRESSREPORTSTATUS", false);
    }

    public void setPERMISSION_PROGRESSREPORTSTATUS(boolean value) {
        putBoolean("PERMISSION_PROGRESSREPORTSTATUS", value);
    }

    public boolean getPERMISSION_PUSHNOTIFICATIONSETTINGS() {
        // Returns false until setRoles stores it.
        return pref.getBoolean("PERMISSION_PUSHNOTIFICATIONSETTINGS", false);
    }

    public void setPERMISSION_PUSHNOTIFICATIONSETTINGS(boolean value) {
        putBoolean("PERMISSION_PUSHNOTIFICATIONSETTINGS", value);
    }

    public boolean getPERMISSION_RAWGRADERECORDING() {
        // Reads only its own key; sending raw grade notifications uses a separate flag.
        return pref.getBoolean("PERMISSION_RAWGRADERECORDING", false);
    }

    public void setPERMISSION_RAWGRADERECORDING(boolean value) {
        putBoolean("PERMISSION_RAWGRADERECORDING", value);
    }

    public boolean getPERMISSION_RECEIVEREVENUE() {
        return pref.getBoolean("PERMISSION_RECEIVEREVENUE", false);
    }

    public void setPERMISSION_RECEIVEREVENUE(boolean value) {
        putBoolean("PERMISSION_RECEIVEREVENUE", value);
    }

    public boolean getPERMISSION_RECORDEXPENSE() {
        return pref.getBoolean("PERMISSION_RECORDEXPENSE", false);
    }

    public void setPERMISSION_RECORDEXPENSE(boolean value) {
        putBoolean("PERMISSION_RECORDEXPENSE", value);
    }

    public boolean getPERMISSION_RECORDEXPENSEDATEPICKER() {
        // The date picker flag is separate from PERMISSION_RECORDEXPENSE.
        return pref.getBoolean("PERMISSION_RECORDEXPENSEDATEPICKER", false);
    }

    public void setPERMISSION_RECORDEXPENSEDATEPICKER(boolean value) {
        putBoolean("PERMISSION_RECORDEXPENSEDATEPICKER", value);
    }

    public boolean getPERMISSION_RECORDINVENTORY() {
        return pref.getBoolean("PERMISSION_RECORDINVENTORY", false);
    }

    public void setPERMISSION_RECORDINVENTORY(boolean value) {
        putBoolean("PERMISSION_RECORDINVENTORY", value);
    }

    public boolean getPERMISSION_RECORDLOAN() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_RECORDLOAN", false);
    }

    public void setPERMISSION_RECORDLOAN(boolean value) {
        putBoolean("PERMISSION_RECORDLOAN", value);
    }

    public boolean getPERMISSION_RECORDREVENUE() {
        return pref.getBoolean("PERMISSION_RECORDREVENUE", false);
    }

    public void setPERMISSION_RECORDREVENUE(boolean value) {
        putBoolean("PERMISSION_RECORDREVENUE", value);
    }

    public boolean getPERMISSION_RECORDSTAFFTEACHERATTENDANCE() {
        // Returns false until set.
        return pref.getBoolean("PERMISSION_RECORDSTAFFTEACHERATTENDANCE", false);
    }

    public void setPERMISSION_RECORDSTAFFTEACHERATTENDANCE(boolean value) {
        putBoolean("PERMISSION_RECORDSTAFFTEACHERATTENDANCE", value);
    }

    public boolean getPERMISSION_RECORDSTUDENTBEHAVIOR() {
        return pref.getBoolean("PERMISSION_RECORDSTUDENTBEHAVIOR", false);
    }

    public void setPERMISSION_RECORDSTUDENTBEHAVIOR(boolean value) {
        putBoolean("PERMISSION_RECORDSTUDENTBEHAVIOR", value);
    }

    public boolean getPERMISSION_RECORDSTUDENTFINALGRADE() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_RECORDSTUDENTFINALGRADE", false);
    }

    public void setPERMISSION_RECORDSTUDENTFINALGRADE(boolean value) {
        putBoolean("PERMISSION_RECORDSTUDENTFINALGRADE", value);
    }

    public boolean getPERMISSION_RECORDSTUDENTPROFILE() {
        // Recording and updating a student profile are separate keys, and both are separate from
        // PERMISSION_STUDENTPROFILE.
        return pref.getBoolean("PERMISSION_RECORDSTUDENTPROFILE", false);
    }

    public void setPERMISSION_RECORDSTUDENTPROFILE(boolean value) {
        putBoolean("PERMISSION_RECORDSTUDENTPROFILE", value);
    }

    public boolean getPERMISSION_REMOVESTAFFTEACHERGROUP() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_REMOVESTAFFTEACHERGROUP", false);
    }

    public void setPERMISSION_REMOVESTAFFTEACHERGROUP(boolean value) {
        putBoolean("PERMISSION_REMOVESTAFFTEACHERGROUP", value);
    }

    public boolean getPERMISSION_REMOVESTUDENTCOURSE() {
        return pref.getBoolean("PERMISSION_REMOVESTUDENTCOURSE", false);
    }

    public void setPERMISSION_REMOVESTUDENTCOURSE(boolean value) {
        putBoolean("PERMISSION_REMOVESTUDENTCOURSE", value);
    }

    public boolean getPERMISSION_REMOVESTUDENTFROMGROUP() {
        return pref.getBoolean("PERMISSION_REMOVESTUDENTFROMGROUP", false);
    }

    public void setPERMISSION_REMOVESTUDENTFROMGROUP(boolean value) {
        putBoolean("PERMISSION_REMOVESTUDENTFROMGROUP", value);
    }

    public boolean getPERMISSION_REPORTMANAGEMENT() {
        // Reads only its own key and defaults to false.
        return pref.getBoolean("PERMISSION_REPORTMANAGEMENT", false);
    }

    public void setPERMISSION_REPORTMANAGEMENT(boolean value) {
        putBoolean("PERMISSION_REPORTMANAGEMENT", value);
    }

    public boolean getPERMISSION_REQUESTSUPPORT() {
        // Returns false until set.
        return pref.getBoolean("PERMISSION_REQUESTSUPPORT", false);
    }

    public void setPERMISSION_REQUESTSUPPORT(boolean value) {
        putBoolean("PERMISSION_REQUESTSUPPORT", value);
    }

    public boolean getPERMISSION_RESENDBILLNOTIFICATION() {
        return pref.getBoolean("PERMISSION_RESENDBILLNOTIFICATION", false);
    }

    public void setPERMISSION_RESENDBILLNOTIFICATION(boolean value) {
        putBoolean("PERMISSION_RESENDBILLNOTIFICATION", value);
    }

    public boolean getPERMISSION_RESENDGRADENOTIFICATION() {
        return pref.getBoolean("PERMISSION_RESENDGRADENOTIFICATION", false);
    }

    public void setPERMISSION_RESENDGRADENOTIFICATION(boolean value) {
        putBoolean("PERMISSION_RESENDGRADENOTIFICATION", value);
    }

    public boolean getPERMISSION_RESENDLGLOGIN() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_RESENDLGLOGIN", false);
    }

    public void setPERMISSION_RESENDLGLOGIN(boolean value) {
        putBoolean("PERMISSION_RESENDLGLOGIN", value);
    }

    public boolean getPERMISSION_RESENDPAYMENTNOTIFICATION() {
        return pref.getBoolean("PERMISSION_RESENDPAYMENTNOTIFICATION", false);
    }

    public void setPERMISSION_RESENDPAYMENTNOTIFICATION(boolean value) {
        putBoolean("PERMISSION_RESENDPAYMENTNOTIFICATION", value);
    }

    /**
     * Commits before returning.
     */
    public void setPERMISSION_REVENUEEXPENSEREPORT(boolean value) {
        putBoolean("PERMISSION_REVENUEEXPENSEREPORT", value);
    }

    public boolean getPERMISSION_REVIEWEMPLOYEEEVALUATION() {
        return pref.getBoolean("PERMISSION_REVIEWEMPLOYEEEVALUATION", false);
    }

    public void setPERMISSION_REVIEWEMPLOYEEEVALUATION(boolean value) {
        putBoolean("PERMISSION_REVIEWEMPLOYEEEVALUATION", value);
    }

    public boolean getPERMISSION_REVIEWEMPLOYEEPAYROLL() {
        // Payroll and payroll details are read from separate keys.
        return pref.getBoolean("PERMISSION_REVIEWEMPLOYEEPAYROLL", false);
    }

    public void setPERMISSION_REVIEWEMPLOYEEPAYROLL(boolean value) {
        putBoolean("PERMISSION_REVIEWEMPLOYEEPAYROLL", value);
    }

    public boolean getPERMISSION_REVIEWEMPLOYEEPAYROLLDETAILS() {
        return pref.getBoolean("PERMISSION_REVIEWEMPLOYEEPAYROLLDETAILS", false);
    }

    public void setPERMISSION_REVIEWEMPLOYEEPAYROLLDETAILS(boolean value) {
        putBoolean("PERMISSION_REVIEWEMPLOYEEPAYROLLDETAILS", value);
    }

    public boolean getPERMISSION_REVIEWLESSONNOTES() {
        return pref.getBoolean("PERMISSION_REVIEWLESSONNOTES", false);
    }

    public void setPERMISSION_REVIEWLESSONNOTES(boolean value) {
        putBoolean("PERMISSION_REVIEWLESSONNOTES", value);
    }

    public boolean getPERMISSION_REVIEWORGANIZATION() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_REVIEWORGANIZATION", false);
    }

    public void setPERMISSION_REVIEWORGANIZATION(boolean value) {
        putBoolean("PERMISSION_REVIEWORGANIZATION", value);
    }

    public boolean getPERMISSION_REVIEWPAYROLLDEDUCTADD() {
        return pref.getBoolean("PERMISSION_REVIEWPAYROLLDEDUCTADD", false);
    }

    public void setPERMISSION_REVIEWPAYROLLDEDUCTADD(boolean value) {
        putBoolean("PERMISSION_REVIEWPAYROLLDEDUCTADD", value);
    }

    public boolean getPERMISSION_REVIEWPROGRESSREPORT() {
        return pref.getBoolean("PERMISSION_REVIEWPROGRESSREPORT", false);
    }

    public void setPERMISSION_REVIEWPROGRESSREPORT(boolean value) {
        putBoolean("PERMISSION_REVIEWPROGRESSREPORT", value);
    }

    public boolean getPERMISSION_REVIEWSCHOOLGRADINGSCALE() {
        // Returns false unless stored.
        return pref.getBoolean("PERMISSION_REVIEWSCHOOLGRADINGSCALE", false);
    }

    public void setPERMISSION_REVIEWSCHOOLGRADINGSCALE(boolean value) {
        putBoolean("PERMISSION_REVIEWSCHOOLGRADINGSCALE", value);
    }

    public boolean getPERMISSION_REVIEWSCHOOLGROUP() {
        return pref.getBoolean("PERMISSION_REVIEWSCHOOLGROUP", false);
    }

    public void setPERMISSION_REVIEWSCHOOLGROUP(boolean value) {
        putBoolean("PERMISSION_REVIEWSCHOOLGROUP", value);
    }

    public boolean getPERMISSION_REVIEWSCHOOLINVOICEITEMS() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_REVIEWSCHOOLINVOICEITEMS", false);
    }

    public void setPERMISSION_REVIEWSCHOOLINVOICEITEMS(boolean value) {
        putBoolean("PERMISSION_REVIEWSCHOOLINVOICEITEMS", value);
    }

    public boolean getPERMISSION_REVIEWSTAFFTEACHERATTENDANCE() {
        return pref.getBoolean("PERMISSION_REVIEWSTAFFTEACHERATTENDANCE", false);
    }

    public void setPERMISSION_REVIEWSTAFFTEACHERATTENDANCE(boolean value) {
        putBoolean("PERMISSION_REVIEWSTAFFTEACHERATTENDANCE", value);
    }

    public boolean getPERMISSION_REVIEWSTUDENTATTENDANCE() {
        // Separate from the staff and teacher attendance flag above.
        return pref.getBoolean("PERMISSION_REVIEWSTUDENTATTENDANCE", false);
    }

    public void setPERMISSION_REVIEWSTUDENTATTENDANCE(boolean value) {
        putBoolean("PERMISSION_REVIEWSTUDENTATTENDANCE", value);
    }

    public boolean getPERMISSION_REVIEWSTUDENTAWARD() {
        return pref.getBoolean("PERMISSION_REVIEWSTUDENTAWARD", false);
    }

    public void setPERMISSION_REVIEWSTUDENTAWARD(boolean value) {
        putBoolean("PERMISSION_REVIEWSTUDENTAWARD", value);
    }

    public boolean getPERMISSION_REVIEWSTUDENTBEHAVIOR() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_REVIEWSTUDENTBEHAVIOR", false);
    }

    public void setPERMISSION_REVIEWSTUDENTBEHAVIOR(boolean value) {
        putBoolean("PERMISSION_REVIEWSTUDENTBEHAVIOR", value);
    }

    public boolean getPERMISSION_REVIEWSTUDENTDAILYACTIVITY() {
        return pref.getBoolean("PERMISSION_REVIEWSTUDENTDAILYACTIVITY", false);
    }

    public void setPERMISSION_REVIEWSTUDENTDAILYACTIVITY(boolean value) {
        putBoolean("PERMISSION_REVIEWSTUDENTDAILYACTIVITY", value);
    }

    public boolean getPERMISSION_REVIEWSTUDENTFINALGRADE() {
        // Returns false until set.
        return pref.getBoolean("PERMISSION_REVIEWSTUDENTFINALGRADE", false);
    }

    public void setPERMISSION_REVIEWSTUDENTFINALGRADE(boolean value) {
        putBoolean("PERMISSION_REVIEWSTUDENTFINALGRADE", value);
    }

    public boolean getPERMISSION_REVIEWSTUDENTGRADES() {
        return pref.getBoolean("PERMISSION_REVIEWSTUDENTGRADES", false);
    }

    public void setPERMISSION_REVIEWSTUDENTGRADES(boolean value) {
        putBoolean("PERMISSION_REVIEWSTUDENTGRADES", value);
    }

    public boolean getPERMISSION_SCANEMPLOYEEIDCARD() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_SCANEMPLOYEEIDCARD", false);
    }

    public void setPERMISSION_SCANEMPLOYEEIDCARD(boolean value) {
        putBoolean("PERMISSION_SCANEMPLOYEEIDCARD", value);
    }

    public boolean getPERMISSION_SCHEMEOFWORKREVIEW() {
        return pref.getBoolean("PERMISSION_SCHEMEOFWORKREVIEW", false);
    }

    public void setPERMISSION_SCHEMEOFWORKREVIEW(boolean value) {
        putBoolean("PERMISSION_SCHEMEOFWORKREVIEW", value);
    }

    public boolean getPERMISSION_SCHOOLCANTEEN() {
        // Reads PERMISSION_SCHOOLCANTEEN only; copying canteen data has its own flag.
        return pref.getBoolean("PERMISSION_SCHOOLCANTEEN", false);
    }

    public void setPERMISSION_SCHOOLCANTEEN(boolean value) {
        putBoolean("PERMISSION_SCHOOLCANTEEN", value);
    }

    /**
     * Read under this name; LoginFragment.setRoles sets it as PERMISSION_SCHOOLCANTEENREVIEW, so both use one key.
     */
    public boolean getPERMISSION_SCHOOLCANTEENREIVEW() {
        return pref.getBoolean("PERMISSION_SCHOOLCANTEENREVIEW", false);
    }

    public void setPERMISSION_SCHOOLCANTEENREVIEW(boolean value) {
        // Passing false writes an explicit false, which the getter reports the same way as an
        // absent key.
        putBoolean("PERMISSION_SCHOOLCANTEENREVIEW", value);
    }

    public boolean getPERMISSION_SCHOOLDAILYACTIVITYSUMMARY() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_SCHOOLDAILYACTIVITYSUMMARY", false);
    }

    public void setPERMISSION_SCHOOLDAILYACTIVITYSUMMARY(boolean value) {
        putBoolean("PERMISSION_SCHOOLDAILYACTIVITYSUMMARY", value);
    }

    public boolean getPERMISSION_SCHOOLEXPENSEEXPORT() {
        return pref.getBoolean("PERMISSION_SCHOOLEXPENSEEXPORT", false);
    }

    public void setPERMISSION_SCHOOLEXPENSEEXPORT(boolean value) {
        putBoolean("PERMISSION_SCHOOLEXPENSEEXPORT", value);
    }

    public boolean getPERMISSION_SCHOOLEXPENSEREPORT() {
        return pref.getBoolean("PERMISSION_SCHOOLEXPENSEREPORT", false);
    }

    public void setPERMISSION_SCHOOLEXPENSEREPORT(boolean value) {
        putBoolean("PERMISSION_SCHOOLEXPENSEREPORT", value);
    }

    public boolean getPERMISSION_SCHOOLFINANCIALACCOUNT() {
        // Returns false until stored.
        return pref.getBoolean("PERMISSION_SCHOOLFINANCIALACCOUNT", false);
    }

    public void setPERMISSION_SCHOOLFINANCIALACCOUNT(boolean value) {
        putBoolean("PERMISSION_SCHOOLFINANCIALACCOUNT", value);
    }

    public boolean getPERMISSION_SCHOOLMESSAGETEMPLATE() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_SCHOOLMESSAGETEMPLATE", false);
    }

    public void setPERMISSION_SCHOOLMESSAGETEMPLATE(boolean value) {
        putBoolean("PERMISSION_SCHOOLMESSAGETEMPLATE", value);
    }

    public boolean getPERMISSION_SCHOOLNETWORK() {
        // A permission flag only; the SCHOOL_NETWORK_CACHE response is kept under a different key
        // and is not cleared by setting this to false.
        return pref.getBoolean("PERMISSION_SCHOOLNETWORK", false);
    }

    public void setPERMISSION_SCHOOLNETWORK(boolean value) {
        putBoolean("PERMISSION_SCHOOLNETWORK", value);
    }

    public boolean getPERMISSION_SCHOOLNOTIFICATIONHISTORY() {
        // History, report and summary notification flags are three separate keys.
        return pref.getBoolean("PERMISSION_SCHOOLNOTIFICATIONHISTORY", false);
    }

    public void setPERMISSION_SCHOOLNOTIFICATIONHISTORY(boolean value) {
        putBoolean("PERMISSION_SCHOOLNOTIFICATIONHISTORY", value);
    }

    public boolean getPERMISSION_SCHOOLNOTIFICATIONREPORT() {
        return pref.getBoolean("PERMISSION_SCHOOLNOTIFICATIONREPORT", false);
    }

    public void setPERMISSION_SCHOOLNOTIFICATIONREPORT(boolean value) {
        putBoolean("PERMISSION_SCHOOLNOTIFICATIONREPORT", value);
    }

    public boolean getPERMISSION_SCHOOLNOTIFICATIONSUMMARY() {
        return pref.getBoolean("PERMISSION_SCHOOLNOTIFICATIONSUMMARY", false);
    }

    public void setPERMISSION_SCHOOLNOTIFICATIONSUMMARY(boolean value) {
        putBoolean("PERMISSION_SCHOOLNOTIFICATIONSUMMARY", value);
    }

    public boolean getPERMISSION_SCHOOLREVENUEDETAILSPOPUP() {
        return pref.getBoolean("PERMISSION_SCHOOLREVENUEDETAILSPOPUP", false);
    }

    public void setPERMISSION_SCHOOLREVENUEDETAILSPOPUP(boolean value) {
        putBoolean("PERMISSION_SCHOOLREVENUEDETAILSPOPUP", value);
    }

    public boolean getPERMISSION_SCHOOLREVENUEEXPORT() {
        // Export, report and summary flags for revenue are separate keys.
        return pref.getBoolean("PERMISSION_SCHOOLREVENUEEXPORT", false);
    }

    public void setPERMISSION_SCHOOLREVENUEEXPORT(boolean value) {
        putBoolean("PERMISSION_SCHOOLREVENUEEXPORT", value);
    }

    public boolean getPERMISSION_SCHOOLREVENUEREPORT() {
        return pref.getBoolean("PERMISSION_SCHOOLREVENUEREPORT", false);
    }

    public void setPERMISSION_SCHOOLREVENUEREPORT(boolean value) {
        putBoolean("PERMISSION_SCHOOLREVENUEREPORT", value);
    }

    public boolean getPERMISSION_SCHOOLREVENUESUMMARYREPORT() {
        return pref.getBoolean("PERMISSION_SCHOOLREVENUESUMMARYREPORT", false);
    }

    public void setPERMISSION_SCHOOLREVENUESUMMARYREPORT(boolean value) {
        putBoolean("PERMISSION_SCHOOLREVENUESUMMARYREPORT", value);
    }

    public void setPERMISSION_SCHOOLTERMREVIEW(boolean value) {
        putBoolean("PERMISSION_SCHOOLTERMREVIEW", value);
    }

    /**
     * Read under this name; LoginFragment.setRoles sets it as PERMISSION_SCHOOLTERMREVIEW, so both use one key.
     */
    public boolean getPERMISSION_SCHOOLTTERMREVIEW() {
        return pref.getBoolean("PERMISSION_SCHOOLTERMREVIEW", false);
    }

    public boolean getPERMISSION_SEARCHEMPLOYEE() {
        // Returns false when absent; searching inactive employees needs its own flag.
        return pref.getBoolean("PERMISSION_SEARCHEMPLOYEE", false);
    }

    public void setPERMISSION_SEARCHEMPLOYEE(boolean value) {
        putBoolean("PERMISSION_SEARCHEMPLOYEE", value);
    }

    public boolean getPERMISSION_SEARCHINACTIVEEMPLOYEES() {
        return pref.getBoolean("PERMISSION_SEARCHINACTIVEEMPLOYEES", false);
    }

    public void setPERMISSION_SEARCHINACTIVEEMPLOYEES(boolean value) {
        putBoolean("PERMISSION_SEARCHINACTIVEEMPLOYEES", value);
    }

    public boolean getPERMISSION_SEARCHINACTIVESTUDENTS() {
        return pref.getBoolean("PERMISSION_SEARCHINACTIVESTUDENTS", false);
    }

    public void setPERMISSION_SEARCHINACTIVESTUDENTS(boolean value) {
        putBoolean("PERMISSION_SEARCHINACTIVESTUDENTS", value);
    }

    public boolean getPERMISSION_SELECTIVEONDEMANDPAYMENT() {
        // Returns false unless set.
        return pref.getBoolean("PERMISSION_SELECTIVEONDEMANDPAYMENT", false);
    }

    public void setPERMISSION_SELECTIVEONDEMANDPAYMENT(boolean value) {
        putBoolean("PERMISSION_SELECTIVEONDEMANDPAYMENT", value);
    }

    public boolean getPERMISSION_SENDATTENDANCENOTIFICATION() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_SENDATTENDANCENOTIFICATION", false);
    }

    public void setPERMISSION_SENDATTENDANCENOTIFICATION(boolean value) {
        putBoolean("PERMISSION_SENDATTENDANCENOTIFICATION", value);
    }

    public boolean getPERMISSION_SENDBEHAVIORNOTIFICATION() {
        return pref.getBoolean("PERMISSION_SENDBEHAVIORNOTIFICATION", false);
    }

    public void setPERMISSION_SENDBEHAVIORNOTIFICATION(boolean value) {
        putBoolean("PERMISSION_SENDBEHAVIORNOTIFICATION", value);
    }

    public boolean getPERMISSION_SENDBILLNOTIFICATION() {
        // Send and edit-send bill notification flags are separate keys.
        return pref.getBoolean("PERMISSION_SENDBILLNOTIFICATION", false);
    }

    public void setPERMISSION_SENDBILLNOTIFICATION(boolean value) {
        putBoolean("PERMISSION_SENDBILLNOTIFICATION", value);
    }

    public boolean getPERMISSION_SENDEDITBILLNOTIFICATION() {
        return pref.getBoolean("PERMISSION_SENDEDITBILLNOTIFICATION", false);
    }

    public void setPERMISSION_SENDEDITBILLNOTIFICATION(boolean value) {
        putBoolean("PERMISSION_SENDEDITBILLNOTIFICATION", value);
    }

    public boolean getPERMISSION_SENDEMPLOYEEEVALUATIION() {
        // The key text ends in EVALUATIION, exactly as in the method names; the other evaluation
        // flags use EVALUATION and are separate keys.
        return pref.getBoolean("PERMISSION_SENDEMPLOYEEEVALUATIION", false);
    }

    public void setPERMISSION_SENDEMPLOYEEEVALUATIION(boolean value) {
        putBoolean("PERMISSION_SENDEMPLOYEEEVALUATIION", value);
    }

    public boolean getPERMISSION_SENDFINALREPORT() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_SENDFINALREPORT", false);
    }

    public void setPERMISSION_SENDFINALREPORT(boolean value) {
        putBoolean("PERMISSION_SENDFINALREPORT", value);
    }

    public boolean getPERMISSION_SENDGRADENOTIFICATION() {
        return pref.getBoolean("PERMISSION_SENDGRADENOTIFICATION", false);
    }

    public void setPERMISSION_SENDGRADENOTIFICATION(boolean value) {
        putBoolean("PERMISSION_SENDGRADENOTIFICATION", value);
    }

    public boolean getPERMISSION_SENDPAYROLLNOTIFICATION() {
        // Returns false until set.
        return pref.getBoolean("PERMISSION_SENDPAYROLLNOTIFICATION", false);
    }

    public void setPERMISSION_SENDPAYROLLNOTIFICATION(boolean value) {
        putBoolean("PERMISSION_SENDPAYROLLNOTIFICATION", value);
    }

    public boolean getPERMISSION_SENDPROGRESSREPORT() {
        return pref.getBoolean("PERMISSION_SENDPROGRESSREPORT", false);
    }

    public void setPERMISSION_SENDPROGRESSREPORT(boolean value) {
        putBoolean("PERMISSION_SENDPROGRESSREPORT", value);
    }

    public boolean getPERMISSION_SENDRAWGRADENOTIFICATION() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_SENDRAWGRADENOTIFICATION", false);
    }

    public void setPERMISSION_SENDRAWGRADENOTIFICATION(boolean value) {
        putBoolean("PERMISSION_SENDRAWGRADENOTIFICATION", value);
    }

    public boolean getPERMISSION_SENDSTUDENTTRANSCRIPTNOTIFICATION() {
        return pref.getBoolean("PERMISSION_SENDSTUDENTTRANSCRIPTNOTIFICATION", false);
    }

    public void setPERMISSION_SENDSTUDENTTRANSCRIPTNOTIFICATION(boolean value) {
        putBoolean("PERMISSION_SENDSTUDENTTRANSCRIPTNOTIFICATION", value);
    }

    public boolean getPERMISSION_SETTINGS() {
        // This key is separate from the NOTIFICATIONSETTINGS, PUSHNOTIFICATIONSETTINGS and
        // BACKENDSERVICESETTINGS flags, each stored on its own.
        return pref.getBoolean("PERMISSION_SETTINGS", false);
    }

    public void setPERMISSION_SETTINGS(boolean value) {
        putBoolean("PERMISSION_SETTINGS", value);
    }

    public boolean getPERMISSION_SETUPCLASSROOMINVOICEITEMS() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_SETUPCLASSROOMINVOICEITEMS", false);
    }

    public void setPERMISSION_SETUPCLASSROOMINVOICEITEMS(boolean value) {
        putBoolean("PERMISSION_SETUPCLASSROOMINVOICEITEMS", value);
    }

    public boolean getPERMISSION_SETUPEMPLOYEELOANTERMS() {
        // Returns false unless stored as true.
        return pref.getBoolean("PERMISSION_SETUPEMPLOYEELOANTERMS", false);
    }

    public void setPERMISSION_SETUPEMPLOYEELOANTERMS(boolean value) {
        putBoolean("PERMISSION_SETUPEMPLOYEELOANTERMS", value);
    }

    public boolean getPERMISSION_SETUPNEWEXPENSEACCOUNT() {
        return pref.getBoolean("PERMISSION_SETUPNEWEXPENSEACCOUNT", false);
    }

    public void setPERMISSION_SETUPNEWEXPENSEACCOUNT(boolean value) {
        putBoolean("PERMISSION_SETUPNEWEXPENSEACCOUNT", value);
    }

    public boolean getPERMISSION_SETUPNEWINVOICE() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_SETUPNEWINVOICE", false);
    }

    public void setPERMISSION_SETUPNEWINVOICE(boolean value) {
        putBoolean("PERMISSION_SETUPNEWINVOICE", value);
    }

    public boolean getPERMISSION_SETUPNEWVENDOR() {
        return pref.getBoolean("PERMISSION_SETUPNEWVENDOR", false);
    }

    public void setPERMISSION_SETUPNEWVENDOR(boolean value) {
        putBoolean("PERMISSION_SETUPNEWVENDOR", value);
    }

    public boolean getPERMISSION_SETUPSCHOOLCURRENCY() {
        // Returns false until set; the currency cache is stored apart.
        return pref.getBoolean("PERMISSION_SETUPSCHOOLCURRENCY", false);
    }

    public void setPERMISSION_SETUPSCHOOLCURRENCY(boolean value) {
        putBoolean("PERMISSION_SETUPSCHOOLCURRENCY", value);
    }

    public boolean getPERMISSION_SETUPSTUDENTINVOICEITEMS() {
        return pref.getBoolean("PERMISSION_SETUPSTUDENTINVOICEITEMS", false);
    }

    public void setPERMISSION_SETUPSTUDENTINVOICEITEMS(boolean value) {
        putBoolean("PERMISSION_SETUPSTUDENTINVOICEITEMS", value);
    }

    public boolean getPERMISSION_SHOWAVAILABLECOURSE() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_SHOWAVAILABLECOURSE", false);
    }

    public void setPERMISSION_SHOWAVAILABLECOURSE(boolean value) {
        putBoolean("PERMISSION_SHOWAVAILABLECOURSE", value);
    }

    public boolean getPERMISSION_STAFFNOTICE() {
        // Returns false until set.
        return pref.getBoolean("PERMISSION_STAFFNOTICE", false);
    }

    public void setPERMISSION_STAFFNOTICE(boolean value) {
        putBoolean("PERMISSION_STAFFNOTICE", value);
    }

    public boolean getPERMISSION_STAFFTEACHERBYGROUP() {
        return pref.getBoolean("PERMISSION_STAFFTEACHERBYGROUP", false);
    }

    public void setPERMISSION_STAFFTEACHERBYGROUP(boolean value) {
        putBoolean("PERMISSION_STAFFTEACHERBYGROUP", value);
    }

    public boolean getPERMISSION_STAFFTEACHERMANAGEMENT() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_STAFFTEACHERMANAGEMENT", false);
    }

    public void setPERMISSION_STAFFTEACHERMANAGEMENT(boolean value) {
        putBoolean("PERMISSION_STAFFTEACHERMANAGEMENT", value);
    }

    public boolean getPERMISSION_STUDENTACTIVEINACTIVEREASON() {
        // Returns false unless stored.
        return pref.getBoolean("PERMISSION_STUDENTACTIVEINACTIVEREASON", false);
    }

    public void setPERMISSION_STUDENTACTIVEINACTIVEREASON(boolean value) {
        putBoolean("PERMISSION_STUDENTACTIVEINACTIVEREASON", value);
    }

    public boolean getPERMISSION_STUDENTADMISSIONREPORT() {
        return pref.getBoolean("PERMISSION_STUDENTADMISSIONREPORT", false);
    }

    public void setPERMISSION_STUDENTADMISSIONREPORT(boolean value) {
        putBoolean("PERMISSION_STUDENTADMISSIONREPORT", value);
    }

    public boolean getPERMISSION_STUDENTAWARD() {
        // The award flag and its update flag are separate keys.
        return pref.getBoolean("PERMISSION_STUDENTAWARD", false);
    }

    public void setPERMISSION_STUDENTAWARD(boolean value) {
        putBoolean("PERMISSION_STUDENTAWARD", value);
    }

    public boolean getPERMISSION_STUDENTBALANCES() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_STUDENTBALANCES", false);
    }

    public void setPERMISSION_STUDENTBALANCES(boolean value) {
        putBoolean("PERMISSION_STUDENTBALANCES", value);
    }

    public boolean getPERMISSION_STUDENTBYCLASSEXPORT() {
        return pref.getBoolean("PERMISSION_STUDENTBYCLASSEXPORT", false);
    }

    public void setPERMISSION_STUDENTBYCLASSEXPORT(boolean value) {
        putBoolean("PERMISSION_STUDENTBYCLASSEXPORT", value);
    }

    public boolean getPERMISSION_STUDENTBYCOURSE() {
        // Returns false until set.
        return pref.getBoolean("PERMISSION_STUDENTBYCOURSE", false);
    }

    public void setPERMISSION_STUDENTBYCOURSE(boolean value) {
        putBoolean("PERMISSION_STUDENTBYCOURSE", value);
    }

    public boolean getPERMISSION_STUDENTDAILYACTIVITY() {
        return pref.getBoolean("PERMISSION_STUDENTDAILYACTIVITY", false);
    }

    public void setPERMISSION_STUDENTDAILYACTIVITY(boolean value) {
        putBoolean("PERMISSION_STUDENTDAILYACTIVITY", value);
    }

    public boolean getPERMISSION_STUDENTFINALMARKREVIEW() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_STUDENTFINALMARKREVIEW", false);
    }

    public void setPERMISSION_STUDENTFINALMARKREVIEW(boolean value) {
        putBoolean("PERMISSION_STUDENTFINALMARKREVIEW", value);
    }

    public boolean getPERMISSION_STUDENTFINALREPORTLOCK() {
        // Returns false unless stored.
        return pref.getBoolean("PERMISSION_STUDENTFINALREPORTLOCK", false);
    }

    public void setPERMISSION_STUDENTFINALREPORTLOCK(boolean value) {
        putBoolean("PERMISSION_STUDENTFINALREPORTLOCK", value);
    }

    public boolean getPERMISSION_STUDENTFINANCIALSTATEMENT() {
        return pref.getBoolean("PERMISSION_STUDENTFINANCIALSTATEMENT", false);
    }

    public void setPERMISSION_STUDENTFINANCIALSTATEMENT(boolean value) {
        putBoolean("PERMISSION_STUDENTFINANCIALSTATEMENT", value);
    }

    public boolean getPERMISSION_STUDENTMANAGEMENT() {
        // Reads only its own key, not the many student flags around it.
        return pref.getBoolean("PERMISSION_STUDENTMANAGEMENT", false);
    }

    public void setPERMISSION_STUDENTMANAGEMENT(boolean value) {
        putBoolean("PERMISSION_STUDENTMANAGEMENT", value);
    }

    public boolean getPERMISSION_STUDENTMEDICALHISTORY() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_STUDENTMEDICALHISTORY", false);
    }

    public void setPERMISSION_STUDENTMEDICALHISTORY(boolean value) {
        putBoolean("PERMISSION_STUDENTMEDICALHISTORY", value);
    }

    public boolean getPERMISSION_STUDENTMINIPROFILE() {
        return pref.getBoolean("PERMISSION_STUDENTMINIPROFILE", false);
    }

    public void setPERMISSION_STUDENTMINIPROFILE(boolean value) {
        putBoolean("PERMISSION_STUDENTMINIPROFILE", value);
    }

    public boolean getPERMISSION_STUDENTNOTIFICATIONHISTORY() {
        // History and limit flags for student notifications are separate keys.
        return pref.getBoolean("PERMISSION_STUDENTNOTIFICATIONHISTORY", false);
    }

    public void setPERMISSION_STUDENTNOTIFICATIONHISTORY(boolean value) {
        putBoolean("PERMISSION_STUDENTNOTIFICATIONHISTORY", value);
    }

    public boolean getPERMISSION_STUDENTNOTIFICATIONLIMIT() {
        return pref.getBoolean("PERMISSION_STUDENTNOTIFICATIONLIMIT", false);
    }

    public void setPERMISSION_STUDENTNOTIFICATIONLIMIT(boolean value) {
        putBoolean("PERMISSION_STUDENTNOTIFICATIONLIMIT", value);
    }

    public boolean getPERMISSION_STUDENTPICKUPDROPOFFLOG() {
        return pref.getBoolean("PERMISSION_STUDENTPICKUPDROPOFFLOG", false);
    }

    public void setPERMISSION_STUDENTPICKUPDROPOFFLOG(boolean value) {
        putBoolean("PERMISSION_STUDENTPICKUPDROPOFFLOG", value);
    }

    public boolean getPERMISSION_STUDENTPOPULATIONS() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_STUDENTPOPULATIONS", false);
    }

    public void setPERMISSION_STUDENTPOPULATIONS(boolean value) {
        putBoolean("PERMISSION_STUDENTPOPULATIONS", value);
    }

    public boolean getPERMISSION_STUDENTPROFILE() {
        return pref.getBoolean("PERMISSION_STUDENTPROFILE", false);
    }

    public void setPERMISSION_STUDENTPROFILE(boolean value) {
        putBoolean("PERMISSION_STUDENTPROFILE", value);
    }

    public boolean getPERMISSION_STUDENTPROMOTION() {
        // Returns false until set.
        return pref.getBoolean("PERMISSION_STUDENTPROMOTION", false);
    }

    public void setPERMISSION_STUDENTPROMOTION(boolean value) {
        putBoolean("PERMISSION_STUDENTPROMOTION", value);
    }

    public boolean getPERMISSION_STUDENTSBYCLASSROOM() {
        return pref.getBoolean("PERMISSION_STUDENTSBYCLASSROOM", false);
    }

    public void setPERMISSION_STUDENTSBYCLASSROOM(boolean value) {
        putBoolean("PERMISSION_STUDENTSBYCLASSROOM", value);
    }

    public boolean getPERMISSION_STUDENTSBYGROUP() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_STUDENTSBYGROUP", false);
    }

    public void setPERMISSION_STUDENTSBYGROUP(boolean value) {
        putBoolean("PERMISSION_STUDENTSBYGROUP", value);
    }

    public boolean getPERMISSION_STUDENTSEARCH() {
        // Returns false unless stored.
        return pref.getBoolean("PERMISSION_STUDENTSEARCH", false);
    }

    public void setPERMISSION_STUDENTSEARCH(boolean value) {
        putBoolean("PERMISSION_STUDENTSEARCH", value);
    }

    /**
     * Stored under its own key with an immediate commit.
     */
    public void setPERMISSION_STUDENTTRANSCRIPTEXPORT(boolean value) {
        putBoolean("PERMISSION_STUDENTTRANSCRIPTEXPORT", value);
    }

    /**
     * Commits before returning.
     */
    public void setPERMISSION_STUDENTTRANSCRIPTSTATUS(boolean value) {
        putBoolean("PERMISSION_STUDENTTRANSCRIPTSTATUS", value);
    }

    public boolean getPERMISSION_SWITCHSCHOOLACCOUNT() {
        // Reads the switch flag only; the school list comes from getSCHOOL_ARRAY and is stored
        // apart.
        return pref.getBoolean("PERMISSION_SWITCHSCHOOLACCOUNT", false);
    }

    public void setPERMISSION_SWITCHSCHOOLACCOUNT(boolean value) {
        putBoolean("PERMISSION_SWITCHSCHOOLACCOUNT", value);
    }

    public boolean getPERMISSION_SYNCTOSERVER() {
        // Separate from PERMISSION_AUTOSYNCTOSERVER; each sync flag is its own key.
        return pref.getBoolean("PERMISSION_SYNCTOSERVER", false);
    }

    public void setPERMISSION_SYNCTOSERVER(boolean value) {
        putBoolean("PERMISSION_SYNCTOSERVER", value);
    }

    /**
     * PERMISSION_TEACHERATTENDANCE is its own key, separate from the record and review
     * staff-and-teacher attendance flags.
     */
    public void setPERMISSION_TEACHERATTENDANCE(boolean value) {
        putBoolean("PERMISSION_TEACHERATTENDANCE", value);
    }

    public boolean getPERMISSION_TEACHERPERFORMANCE() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_TEACHERPERFORMANCE", false);
    }

    public void setPERMISSION_TEACHERPERFORMANCE(boolean value) {
        putBoolean("PERMISSION_TEACHERPERFORMANCE", value);
    }

    public boolean getPERMISSION_UNBILLEDSTUDENTS() {
        // The unbilled list flag and its export flag are separate keys.
        return pref.getBoolean("PERMISSION_UNBILLEDSTUDENTS", false);
    }

    public void setPERMISSION_UNBILLEDSTUDENTS(boolean value) {
        putBoolean("PERMISSION_UNBILLEDSTUDENTS", value);
    }

    public boolean getPERMISSION_UNBILLEDSTUDENTSEXPORT() {
        return pref.getBoolean("PERMISSION_UNBILLEDSTUDENTSEXPORT", false);
    }

    public void setPERMISSION_UNBILLEDSTUDENTSEXPORT(boolean value) {
        putBoolean("PERMISSION_UNBILLEDSTUDENTSEXPORT", value);
    }

    public boolean getPERMISSION_UPDATEBILLDETAILS() {
        // Returns false until set.
        return pref.getBoolean("PERMISSION_UPDATEBILLDETAILS", false);
    }

    public void setPERMISSION_UPDATEBILLDETAILS(boolean value) {
        putBoolean("PERMISSION_UPDATEBILLDETAILS", value);
    }

    public boolean getPERMISSION_UPDATECHILDDEVELOPMENTCATEGORY() {
        return pref.getBoolean("PERMISSION_UPDATECHILDDEVELOPMENTCATEGORY", false);
    }

    public void setPERMISSION_UPDATECHILDDEVELOPMENTCATEGORY(boolean value) {
        putBoolean("PERMISSION_UPDATECHILDDEVELOPMENTCATEGORY", value);
    }

    public boolean getPERMISSION_UPDATECLASSROOM() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_UPDATECLASSROOM", false);
    }

    public void setPERMISSION_UPDATECLASSROOM(boolean value) {
        putBoolean("PERMISSION_UPDATECLASSROOM", value);
    }

    public boolean getPERMISSION_UPDATECLASSROOMSCHEDULE() {
        return pref.getBoolean("PERMISSION_UPDATECLASSROOMSCHEDULE", false);
    }

    public void setPERMISSION_UPDATECLASSROOMSCHEDULE(boolean value) {
        putBoolean("PERMISSION_UPDATECLASSROOMSCHEDULE", value);
    }

    public boolean getPERMISSION_UPDATECOURSE() {
        // Returns false unless stored.
        return pref.getBoolean("PERMISSION_UPDATECOURSE", false);
    }

    public void setPERMISSION_UPDATECOURSE(boolean value) {
        putBoolean("PERMISSION_UPDATECOURSE", value);
    }

    /**
     * Commits before returning.
     */
    public void setPERMISSION_UPDATEDEPRECIATIONSCHEDULE(boolean value) {
        putBoolean("PERMISSION_UPDATEDEPRECIATIONSCHEDULE", value);
    }

    public boolean getPERMISSION_UPDATEEMPLOYEEEVALUATION() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_UPDATEEMPLOYEEEVALUATION", false);
    }

    public void setPERMISSION_UPDATEEMPLOYEEEVALUATION(boolean value) {
        putBoolean("PERMISSION_UPDATEEMPLOYEEEVALUATION", value);
    }

    public void setPERMISSION_UPDATEEMPLOYEEPAYROLLDETAILS(boolean value) {
        putBoolean("PERMISSION_UPDATEEMPLOYEEPAYROLLDETAILS", value);
    }

    public void setPERMISSION_UPDATEEXPENSE(boolean value) {
        putBoolean("PERMISSION_UPDATEEXPENSE", value);
    }

    public boolean getPERMISSION_UPDATEINVENTORYCATEGORY() {
        // Inventory category and inventory item update flags are separate keys.
        return pref.getBoolean("PERMISSION_UPDATEINVENTORYCATEGORY", false);
    }

    public void setPERMISSION_UPDATEINVENTORYCATEGORY(boolean value) {
        putBoolean("PERMISSION_UPDATEINVENTORYCATEGORY", value);
    }

    public boolean getPERMISSION_UPDATEINVENTORYITEM() {
        return pref.getBoolean("PERMISSION_UPDATEINVENTORYITEM", false);
    }

    public void setPERMISSION_UPDATEINVENTORYITEM(boolean value) {
        putBoolean("PERMISSION_UPDATEINVENTORYITEM", value);
    }

    public boolean getPERMISSION_UPDATELESSONNOTES() {
        // Returns false until set.
        return pref.getBoolean("PERMISSION_UPDATELESSONNOTES", false);
    }

    public void setPERMISSION_UPDATELESSONNOTES(boolean value) {
        putBoolean("PERMISSION_UPDATELESSONNOTES", value);
    }

    public boolean getPERMISSION_UPDATEMULTIPLELINEITEMS() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_UPDATEMULTIPLELINEITEMS", false);
    }

    public void setPERMISSION_UPDATEMULTIPLELINEITEMS(boolean value) {
        putBoolean("PERMISSION_UPDATEMULTIPLELINEITEMS", value);
    }

    public boolean getPERMISSION_UPDATEOTHERUSERPROFILE() {
        // Separate from PERMISSION_MYPROFILE; holding one does not set the other.
        return pref.getBoolean("PERMISSION_UPDATEOTHERUSERPROFILE", false);
    }

    public void setPERMISSION_UPDATEOTHERUSERPROFILE(boolean value) {
        putBoolean("PERMISSION_UPDATEOTHERUSERPROFILE", value);
    }

    public boolean getPERMISSION_UPDATEPAYMENTDETAILS() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_UPDATEPAYMENTDETAILS", false);
    }

    public void setPERMISSION_UPDATEPAYMENTDETAILS(boolean value) {
        putBoolean("PERMISSION_UPDATEPAYMENTDETAILS", value);
    }

    public void setPERMISSION_UPDATEPAYROLLDEDUCTADD(boolean value) {
        putBoolean("PERMISSION_UPDATEPAYROLLDEDUCTADD", value);
    }

    public boolean getPERMISSION_UPDATESCHEMEOFWORK() {
        // Returns false unless stored.
        return pref.getBoolean("PERMISSION_UPDATESCHEMEOFWORK", false);
    }

    public void setPERMISSION_UPDATESCHEMEOFWORK(boolean value) {
        putBoolean("PERMISSION_UPDATESCHEMEOFWORK", value);
    }

    public boolean getPERMISSION_UPDATESCHOOLGRADINGSCALE() {
        return pref.getBoolean("PERMISSION_UPDATESCHOOLGRADINGSCALE", false);
    }

    public void setPERMISSION_UPDATESCHOOLGRADINGSCALE(boolean value) {
        putBoolean("PERMISSION_UPDATESCHOOLGRADINGSCALE", value);
    }

    public boolean getPERMISSION_UPDATESCHOOLGROUP() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_UPDATESCHOOLGROUP", false);
    }

    public void setPERMISSION_UPDATESCHOOLGROUP(boolean value) {
        putBoolean("PERMISSION_UPDATESCHOOLGROUP", value);
    }

    public boolean getPERMISSION_UPDATESCHOOLPROFILE() {
        // Returns false until set.
        return pref.getBoolean("PERMISSION_UPDATESCHOOLPROFILE", false);
    }

    public void setPERMISSION_UPDATESCHOOLPROFILE(boolean value) {
        putBoolean("PERMISSION_UPDATESCHOOLPROFILE", value);
    }

    public boolean getPERMISSION_UPDATESCHOOLTERM() {
        return pref.getBoolean("PERMISSION_UPDATESCHOOLTERM", false);
    }

    public void setPERMISSION_UPDATESCHOOLTERM(boolean value) {
        // Stores the value under this key and commits immediately.
        putBoolean("PERMISSION_UPDATESCHOOLTERM", value);
    }

    public void setPERMISSION_UPDATESTUDENTAWARD(boolean value) {
        putBoolean("PERMISSION_UPDATESTUDENTAWARD", value);
    }

    public boolean getPERMISSION_UPDATESTUDENTMEDICALCONDITION() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_UPDATESTUDENTMEDICALCONDITION", false);
    }

    public void setPERMISSION_UPDATESTUDENTMEDICALCONDITION(boolean value) {
        putBoolean("PERMISSION_UPDATESTUDENTMEDICALCONDITION", value);
    }

    public boolean getPERMISSION_UPDATESTUDENTPROFILE() {
        return pref.getBoolean("PERMISSION_UPDATESTUDENTPROFILE", false);
    }

    public void setPERMISSION_UPDATESTUDENTPROFILE(boolean value) {
        putBoolean("PERMISSION_UPDATESTUDENTPROFILE", value);
    }

    public boolean getPERMISSION_UPDATESTUDENTTRANSCRIPT() {
        // Returns false unless stored.
        return pref.getBoolean("PERMISSION_UPDATESTUDENTTRANSCRIPT", false);
    }

    public void setPERMISSION_UPDATESTUDENTTRANSCRIPT(boolean value) {
        putBoolean("PERMISSION_UPDATESTUDENTTRANSCRIPT", value);
    }

    /**
     * Commits before returning.
     */
    public void setPERMISSION_UPDATEVENDOR(boolean value) {
        putBoolean("PERMISSION_UPDATEVENDOR", value);
    }

    public boolean getPERMISSION_UPDATEWEEKLYWORKPLAN() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_UPDATEWEEKLYWORKPLAN", false);
    }

    public void setPERMISSION_UPDATEWEEKLYWORKPLAN(boolean value) {
        putBoolean("PERMISSION_UPDATEWEEKLYWORKPLAN", value);
    }

    public boolean getPERMISSION_USERACCOUNTS() {
        // Returns false until set.
        return pref.getBoolean("PERMISSION_USERACCOUNTS", false);
    }

    public void setPERMISSION_USERACCOUNTS(boolean value) {
        putBoolean("PERMISSION_USERACCOUNTS", value);
    }

    public boolean getPERMISSION_VERIFYDROPOFFPERSON() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_VERIFYDROPOFFPERSON", false);
    }

    public void setPERMISSION_VERIFYDROPOFFPERSON(boolean value) {
        putBoolean("PERMISSION_VERIFYDROPOFFPERSON", value);
    }

    public boolean getPERMISSION_VIEWASSESSMENTREPORT() {
        // Returns false unless stored.
        return pref.getBoolean("PERMISSION_VIEWASSESSMENTREPORT", false);
    }

    public void setPERMISSION_VIEWASSESSMENTREPORT(boolean value) {
        putBoolean("PERMISSION_VIEWASSESSMENTREPORT", value);
    }

    public boolean getPERMISSION_VIEWFINALREPORT() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_VIEWFINALREPORT", false);
    }

    public void setPERMISSION_VIEWFINALREPORT(boolean value) {
        putBoolean("PERMISSION_VIEWFINALREPORT", value);
    }

    public boolean getPERMISSION_VIEWPARENTMESSAGE() {
        return pref.getBoolean("PERMISSION_VIEWPARENTMESSAGE", false);
    }

    public void setPERMISSION_VIEWPARENTMESSAGE(boolean value) {
        putBoolean("PERMISSION_VIEWPARENTMESSAGE", value);
    }

    public boolean getPERMISSION_VIEWPATMENTRECEIPT() {
        // The key text VIEWPATMENTRECEIPT is the same in the getter, the setter and the stored
        // data; changing it in only one place would make saved flags read false.
        return pref.getBoolean("PERMISSION_VIEWPATMENTRECEIPT", false);
    }

    public void setPERMISSION_VIEWPATMENTRECEIPT(boolean value) {
        putBoolean("PERMISSION_VIEWPATMENTRECEIPT", value);
    }

    public boolean getPERMISSION_VIEWPROGRESSREPORT() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_VIEWPROGRESSREPORT", false);
    }

    public void setPERMISSION_VIEWPROGRESSREPORT(boolean value) {
        putBoolean("PERMISSION_VIEWPROGRESSREPORT", value);
    }

    public boolean getPERMISSION_VIEWSCHOOLPARTNERMESSAGES() {
        // Returns false until set.
        return pref.getBoolean("PERMISSION_VIEWSCHOOLPARTNERMESSAGES", false);
    }

    public void setPERMISSION_VIEWSCHOOLPARTNERMESSAGES(boolean value) {
        putBoolean("PERMISSION_VIEWSCHOOLPARTNERMESSAGES", value);
    }

    public boolean getPERMISSION_VOUCHERREPORT() {
        // The report flag and the report button flag are separate keys.
        return pref.getBoolean("PERMISSION_VOUCHERREPORT", false);
    }

    public void setPERMISSION_VOUCHERREPORT(boolean value) {
        putBoolean("PERMISSION_VOUCHERREPORT", value);
    }

    public boolean getPERMISSION_VOUCHERREPORTBUTTON() {
        return pref.getBoolean("PERMISSION_VOUCHERREPORTBUTTON", false);
    }

    public void setPERMISSION_VOUCHERREPORTBUTTON(boolean value) {
        putBoolean("PERMISSION_VOUCHERREPORTBUTTON", value);
    }

    public boolean getPERMISSION_WEEKLYSCHEMEOFOWORK() {
        // The key text is WEEKLYSCHEMEOFOWORK, as in the method names; the daily and yearly flags
        // use SCHEMEOFWORK and are separate keys.
        return pref.getBoolean("PERMISSION_WEEKLYSCHEMEOFOWORK", false);
    }

    public void setPERMISSION_WEEKLYSCHEMEOFOWORK(boolean value) {
        putBoolean("PERMISSION_WEEKLYSCHEMEOFOWORK", value);
    }

    public boolean getPERMISSION_WEEKLYWORKPLAN() {
        // The work plan flag and its review flag below are read separately.
        return pref.getBoolean("PERMISSION_WEEKLYWORKPLAN", false);
    }

    public void setPERMISSION_WEEKLYWORKPLAN(boolean value) {
        putBoolean("PERMISSION_WEEKLYWORKPLAN", value);
    }

    public boolean getPERMISSION_WEEKLYWORKPLANREVIEW() {
        return pref.getBoolean("PERMISSION_WEEKLYWORKPLANREVIEW", false);
    }

    public void setPERMISSION_WEEKLYWORKPLANREVIEW(boolean value) {
        putBoolean("PERMISSION_WEEKLYWORKPLANREVIEW", value);
    }

    public boolean getPERMISSION_YEARLYSCHEMEOFWORK() {
        // Returns false when absent.
        return pref.getBoolean("PERMISSION_YEARLYSCHEMEOFWORK", false);
    }

    public void setPERMISSION_YEARLYSCHEMEOFWORK(boolean value) {
        // Stored with its own commit, like every permission setter.
        putBoolean("PERMISSION_YEARLYSCHEMEOFWORK", value);
    }
}
