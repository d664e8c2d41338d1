/*
 * Exercises the app's start as a user meets it. Each test opens LoginActivity through TestApp,
 * types credentials and follows the login into MainActivity, against a backend stub rebuilt from
 * the seed file before every test. tearDown stops the stub, letting pending backend calls settle
 * first, and puts Shell back online, so a test that goes offline or stops the server leaves
 * nothing behind. Tests that need a different login answer edit the seed user's token in the
 * running stub through token() before logging in, since the stub answers from that live JSON.
 * Results are read from the UI, Robolectric shadows, SharedPreferences, SQLite and the stub's
 * stored records.
 */
package com.telvavan.infoviewsims;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.activity.LoginActivity;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.database.LoginOffline;
import com.telvavan.infoviewsims.dialog.SelectSchoolDialog;
import com.telvavan.infoviewsims.fragment.LoginFragment;
import com.telvavan.infoviewsims.fragment.RegisterFragment;
import com.telvavan.infoviewsims.fragment.SimsDashboardFragment;
import com.telvavan.infoviewsims.fragment.school.NewSchoolSetupFragment;
import com.telvavan.infoviewsims.fragment.teacher.UpdateStaff;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.shell.Shell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer;

/** The start: login, offline login, caches, register, school setup, exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Shell.noPing();
        // Every test gets a server rebuilt from the seed, so records posted or tokens edited by
        // one test never reach the next.
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        // Stopping first waits for the app's running AsyncTask calls, so their answers land in
        // this test. The online flag is then restored, because offlineLoginUsesSavedUser turns it
        // off.
        TestApp.stopServer();
        Shell.setOnline(true);
    }

    /** The admin's drawer holds every hub its roles allow, and each row opens its hub. */
    @Test
    public void loginShowsDashboardAndEveryDrawerRowOpensItsHub() {
        MainActivity main = TestApp.login();
        assertTrue(TestApp.screen(main) instanceof SimsDashboardFragment);
        // The order must match the admin's drawer rows. The loop pairs label i with hub i, so a
        // reordered or added row fails on the class-name check.
        String[] hubs = {"SettingsFragment", "OfflineDrafts", "AdministrationFragment", "SchoolNoticeFragment",
                "ParentMsgBoard", "BuySMSRequestSupport", "CourseMgtFragment", "StudentMgtFragment",
                "TeacherManageFragment", "FinanceMngFragment", "ReportManagement", "PayrollManagement",
                "ClassRoomManagement", "CrecheNurseryManagement", "InventoryMgtFragment"};
        List<String> labels = Shell.drawerLabels(main);
        // There is one more label than hubs because Exit is expected last. Exit is not opened in
        // the loop, since it would finish the activity.
        assertEquals(hubs.length + 1, labels.size());
        assertEquals(main.getString(R.string.sims_dashboard_exit), labels.get(hubs.length));
        for (int i = 0; i < hubs.length; i++) {
            TestApp.openDrawerRow(main, labels.get(i));
            Fragment hub = TestApp.screen(main);
            // The drawer label is the assertion message, so a failure names the row that opened
            // the wrong screen.
            assertEquals(labels.get(i), hubs[i], hub.getClass().getSimpleName());
            // A null view would mean the hub fragment was attached but never built its layout.
            assertNotNull(hub.getView());
        }
    }

    /** The teacher's few roles give the classroom hub and Exit only, on the drawer and the dashboard. */
    @Test
    public void fewRolesUserSeesOnlyItsRows() {
        // The seed teacher's roles allow only classroom management, so the drawer must be exactly
        // that row followed by Exit.
        MainActivity main = TestApp.login("kowusu", "teacher123");
        assertEquals(Arrays.asList(main.getString(R.string.sims_dashboard_classroom_management),
                main.getString(R.string.sims_dashboard_exit)), Shell.drawerLabels(main));
        View dashboard = TestApp.screen(main).getView();
        // The dashboard keeps every button in its layout and hides the disallowed ones, so
        // visibility is checked rather than absence.
        assertEquals(View.GONE, dashboard.findViewById(R.id.settings_Button_SimsDashboardFragment).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.classroomMgt_Button_SimsDashboardFragment).getVisibility());
    }

    /** A wrong password shows the server's message and keeps the form. */
    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity login = TestApp.startLogin().get();
        TestApp.enterLogin(login, "admin", "wrong");
        // The alert comes from the login's backend call on another thread, so the main looper is
        // pumped until a dialog appears.
        TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Invalid username or password.", TestApp.alert());
        // linearLayout is a static field of LoginFragment. Its still being shown means the form
        // stayed up after the refusal.
        assertTrue(LoginFragment.linearLayout.isShown());
        assertFalse(Shell.startedMain(login));
    }

    /** Empty fields are refused before any call. */
    @Test
    public void emptyUserOrPasswordIsRefused() {
        LoginActivity login = TestApp.startLogin().get();
        // Each empty field is rejected locally with its own toast. No dialog is awaited because no
        // call is made.
        TestApp.enterLogin(login, "", "x");
        assertEquals(login.getString(R.string.enter_username), TestApp.toast());
        TestApp.enterLogin(login, "admin", "");
        assertEquals(login.getString(R.string.enter_password), TestApp.toast());
    }

    /** ParseController, nothing back: with the server gone the login says it cannot connect. */
    @Test
    public void noServerShowsUnableToConnect() {
        LoginActivity login = TestApp.startLogin().get();
        // The server is stopped only after the login screen is up, so the login request itself
        // finds nothing. tearDown's stopServer then sees a null server and does nothing.
        TestApp.stopServer();
        TestApp.enterLogin(login, "admin", "admin123");
        TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Unable to connect to the server. Check your internet connection and try again.",
                TestApp.alert());
    }

    /** After one online login, the same user logs in without a network from the saved user. */
    @Test
    public void offlineLoginUsesSavedUser() {
        // One online login followed by Exit leaves the saved user but clears the preferences. The
        // second login can therefore only succeed from the SQLite copy.
        exitToLogin(TestApp.login());
        Shell.setOnline(false);
        MainActivity main = TestApp.login();
        assertTrue(TestApp.screen(main) instanceof SimsDashboardFragment);
        assertEquals("riverside-token-1", new UserPreference(main).getToken());
        // Sixteen rows means the fifteen admin hubs plus Exit, the same drawer as the online login
        // gives.
        assertEquals(16, Shell.drawerLabels(main).size());
        // The reference data comes back from SQLite (Exit had cleared the preferences)
        assertTrue(new UserPreference(main).getSignatureCache().contains("Headmistress"));

        // unknown credentials offline: the internet error, no login
        LoginActivity login = TestApp.startLogin().get();
        // This user never logged in online here, so there is no saved row to match and the app
        // answers with its internet error toast.
        TestApp.enterLogin(login, "kowusu", "teacher123");
        assertEquals(login.getString(R.string.interneterror), TestApp.toast());
        assertFalse(Shell.startedMain(login));
    }

    /**
     * The login keeps no password in the database file, not even inside the Basic header, nor in the
     * preferences file.
     */
    @Test
    public void loginKeepsNoPasswordInTheDatabaseOrThePreferences() {
        MainActivity main = TestApp.login();
        // A Basic header value is user:password in Base64 without line breaks, so an encoded copy
        // is caught as well as the plain password.
        String header = Base64.encodeToString((TestApp.USER + ":" + TestApp.PASSWORD).getBytes(),
                Base64.NO_WRAP);
        SQLiteDatabase db = new DatabaseHelper(main).getReadableDatabase();
        // Both tables must hold a row after login, which moveToFirst asserts. Only the first row
        // of each is scanned.
        for (String table : new String[]{"appusertable", LoginOffline.TABLE_USER_LOGIN}) {
            Cursor rows = db.rawQuery("select * from " + table, null);
            assertTrue(table, rows.moveToFirst());
            for (int i = 0; i < rows.getColumnCount(); i++) {
                // String.valueOf turns a null cell into the text null, so null columns pass
                // instead of throwing.
                String value = String.valueOf(rows.getString(i));
                assertFalse(table + "." + rows.getColumnName(i), value.contains(TestApp.PASSWORD) || value.contains(header));
            }
            rows.close();
        }
        // Mode 0 is MODE_PRIVATE. The emptiness check keeps the loop from passing merely because
        // nothing was stored under this name.
        Map<String, ?> stored = main.getSharedPreferences("SIMSUserPreference", 0).getAll();
        assertFalse(stored.isEmpty());
        for (Map.Entry<String, ?> value : stored.entrySet()) {
            assertFalse(value.getKey(), String.valueOf(value.getValue()).contains(TestApp.PASSWORD));
        }
    }

    /** What the login leaves in the caches. */
    @Test
    public void loginCachesReferenceData() {
        MainActivity main = TestApp.login();
        // The employee and student lists are static and are filled by background calls after the
        // dashboard opens, so both are awaited before reading.
        TestApp.waitUntil(() -> Employee.masterListofEmployee.size() > 0 && Student.arrStudentlist.size() > 0);
        UserPreference pref = new UserPreference(main);
        assertEquals("1", pref.getSchoolId());
        assertEquals("Riverside Academy", pref.getSchoolName());
        assertEquals(3, Student.arrStudentlist.size());
        assertTrue(pref.getEmployeeCache().contains("Owusu"));
        assertTrue(pref.getSignatureCache().contains("Headmistress"));
        // Requiring more than two characters rules out an empty cache such as [] or {}.
        assertTrue(pref.getTermCache().length() > 2);
        // School id 1 and the getClassroom key select that API's cached answer, whose response
        // text must name a seeded classroom.
        assertTrue(new DatabaseHelper(main).getCachedAPIs(1, "getClassroom").get("response").contains("Basic 4"));
    }

    /** Register from the login screen posts the new user. */
    @Test
    public void registerPostsNewUser() {
        LoginActivity login = TestApp.startLogin().get();
        login.findViewById(R.id.register_Button_LoginFragment).performClick();
        TestApp.waitUntil(() -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegisterFragment);
        View form = login.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        Spinner school = form.findViewById(R.id.spschool);
        Spinner role = form.findViewById(R.id.sprole);
        // Both spinners fill from backend calls. More than one entry means data arrived beyond the
        // first entry, which the selections below skip.
        TestApp.waitUntil(() -> school.getCount() > 1 && role.getCount() > 1);
        school.setSelection(1);
        // Selection is by position, so these picks depend on the order in which the server lists
        // schools and roles.
        role.setSelection(3);
        ((Spinner) form.findViewById(R.id.spgender)).setSelection(1);
        ((EditText) form.findViewById(R.id.etfname)).setText("Yaa");
        ((EditText) form.findViewById(R.id.etlname)).setText("Asante");
        ((EditText) form.findViewById(R.id.etemail)).setText("yaa@mail.example");
        ((EditText) form.findViewById(R.id.etdob)).setText("01/02/1990");
        ((EditText) form.findViewById(R.id.etpassword)).setText("secret1");
        form.findViewById(R.id.btnsubmit).performClick();
        // The seed holds two users, so a third record shows the post arrived.
        TestApp.waitUntil(() -> TestApp.server.records("user").size() > 2);
        TestApp.waitUntil(() -> "Register Successfully".equals(TestApp.alert()));
        // The last user record is the one just posted. Its User_Name is the email typed, and the
        // name sits nested under Person_Details.
        JsonObject user = TestApp.last("user");
        assertEquals("yaa@mail.example", user.get("User_Name").getAsString());
        assertEquals("Asante", user.getAsJsonObject("Person_Details").get("Last_Name").getAsString());
    }

    /** New school setup from the login screen posts the school; a missing name is refused. */
    @Test
    public void newSchoolSetupPostsSchool() {
        LoginActivity login = TestApp.startLogin().get();
        login.findViewById(R.id.newSchoolSetup_Button_FragmentLogin).performClick();
        TestApp.waitUntil(() -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NewSchoolSetupFragment);
        View form = login.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // Counting before submitting lets the later wait tell a new school record from the seeded
        // ones.
        int before = TestApp.server.records("school").size();
        form.findViewById(R.id.btnsubmit).performClick();
        // The empty form is refused with a toast built from the enter string plus the field name,
        // before any post.
        assertEquals(login.getString(R.string.enter) + " school name", TestApp.toast());

        ((EditText) form.findViewById(R.id.etschoolname)).setText("Hillside School");
        ((EditText) form.findViewById(R.id.etschoolemailaddress)).setText("office@hillside.example");
        ((EditText) form.findViewById(R.id.etfname)).setText("Kojo");
        ((EditText) form.findViewById(R.id.etlname)).setText("Annan");
        form.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("school").size() > before);
        JsonArray schools = TestApp.server.records("school");
        JsonObject school = schools.get(schools.size() - 1).getAsJsonObject();
        assertEquals("Hillside School", school.get("School_Name").getAsString());
        TestApp.waitUntil(() -> "School registered successfully".equals(TestApp.alert()));
    }

    /** A forced update of another version stops the login with the update alert; the same version goes on. */
    @Test
    public void forcedUpdateStopsLoginUnlessSameVersion() throws Exception {
        // Builds one app_versions entry: a current Android release, marked forced, whose version
        // differs from the app's own.
        JsonObject version = new JsonObject();
        version.addProperty("Client_Application_Platform", "Android");
        version.addProperty("Release_App_Version", "1.58.0");
        version.addProperty("Current_Version_Indicator", "1");
        version.addProperty("Force_Update", "true");
        JsonArray sims = new JsonArray();
        sims.add(version);
        JsonObject versions = new JsonObject();
        versions.add("SIMS", sims);
        // Added to the live token, the entry goes out with the next login answer.
        token("admin").add("app_versions", versions);

        LoginActivity login = TestApp.startLogin().get();
        TestApp.enterLogin(login, "admin", "admin123");
        TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog's title, not its message, identifies the update alert.
        assertEquals(login.getString(R.string.simsupdate),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertFalse(Shell.startedMain(login));

        // The same JsonObject still sits inside the token, so changing its version in place alters
        // the next login's answer. 1.57.2 is the release named in
        // releaseNotesAndSuspensionNotice's title, so the login proceeds.
        version.addProperty("Release_App_Version", "1.57.2");
        assertTrue(TestApp.screen(TestApp.login()) instanceof SimsDashboardFragment);
    }

    /** App versions that hold no current Android entry let the login go on. */
    @Test
    public void versionsWithoutCurrentAndroidEntryStillLogIn() throws Exception {
        JsonObject versions = new JsonObject();
        // An empty SIMS list has no current Android entry, so no update check can stop the login.
        versions.add("SIMS", new JsonArray());
        token("admin").add("app_versions", versions);
        assertTrue(TestApp.screen(TestApp.login()) instanceof SimsDashboardFragment);
    }

    /** A user of several schools picks one in SelectSchoolDialog before the dashboard opens. */
    @Test
    public void severalSchoolsAskWhichOne() throws Exception {
        JsonObject second = new JsonObject();
        second.addProperty("School_Identifier", 2);
        second.addProperty("School_Name", "Hillside School");
        second.addProperty("School_Email", "office@hillside.example");
        second.addProperty("Branch_Indicator", "0");
        // The token's School_Identifier is an array of schools. A second entry makes the login ask
        // which one to use.
        token("admin").getAsJsonArray("School_Identifier").add(second);

        LoginActivity login = TestApp.startLogin().get();
        TestApp.enterLogin(login, "admin", "admin123");
        // The school dialog is found by its fragment tag once the login answer arrives.
        TestApp.waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SelectSchoolDialog);
        android.widget.LinearLayout rows = ((SelectSchoolDialog) login.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getView().findViewById(R.id.llayout);
        assertEquals(2, rows.getChildCount());
        // Row 1 is the added school, so its id 2 and name must end up in the preferences.
        rows.getChildAt(1).performClick();
        // awaitMain also moves the looper clock past the login's closing delay before the
        // preferences are read.
        TestApp.awaitMain(login);
        UserPreference pref = new UserPreference(login);
        assertEquals("2", pref.getSchoolId());
        assertEquals("Hillside School", pref.getSchoolName());
    }

    /** The support text opens the support form in a browser. */
    @Test
    public void supportTextOpensForm() {
        LoginActivity login = TestApp.startLogin().get();
        login.findViewById(R.id.tvemail).performClick();
        Intent next;
        // Other starts recorded by the login screen, such as a permission request, are skipped
        // until the first view intent.
        do {
            next = shadowOf(login).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(next.getAction()));
        assertTrue(next.getDataString().startsWith("https://docs.google.com/"));
    }

    /** A first login (First_Login_Indicator 0) opens the user's own staff record instead of the dashboard. */
    @Test
    public void firstLoginOpensOwnProfile() throws Exception {
        // Indicator 0 in the token marks a first login.
        token("admin").addProperty("First_Login_Indicator", "0");
        // The static list may still hold employees from an earlier test. Clearing it makes the
        // wait below see this login's load.
        Employee.masterListofEmployee.clear();
        ActivityController<LoginActivity> c = TestApp.startLogin();
        TestApp.enterLogin(c.get(), "admin", "admin123");
        // The intent the login sends is captured and MainActivity is built from it, so its first
        // screen can be inspected.
        Intent next = TestApp.awaitMain(c.get());
        TestApp.waitUntil(() -> Employee.masterListofEmployee.size() > 0);
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Fragment shown = TestApp.screen(main);
        assertTrue(shown instanceof UpdateStaff);
        // The UpdateStaff map holds the admin's own record, and its First_Time_Indicator keeps the
        // 0 sent by the token.
        assertEquals("Mensah", ((UpdateStaff) shown).map.get("Last_Name"));
        assertEquals("0", ((UpdateStaff) shown).map.get("First_Time_Indicator"));
    }

    /** The release notes alert and, with a due date within the limit, the suspension notice. */
    @Test
    public void releaseNotesAndSuspensionNotice() throws Exception {
        JsonObject token = token("admin");
        token.addProperty("Suspension_Notice_Message", "Subscription due: please renew.");
        token.addProperty("Suspension_Limit_Days", "10");
        // The due date is now plus 3 × 86,400,000 = 259,200,000 ms, written with a literal
        // midnight Z time. Three days ahead falls inside the 10-day limit, so the notice is due.
        token.addProperty("Suspension_Due_Date", new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000'Z'", Locale.US)
                .format(new Date(System.currentTimeMillis() + 3 * 86400000L)));
        TestApp.login();
        // The notice arrives as a toast and the release notes as an alert, so both can be read
        // after a single login.
        assertEquals("Subscription due: please renew.", TestApp.toast());
        assertEquals("Release 1.57.2", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    /** Exit in the drawer and on the dashboard clears the stored user and returns to login. */
    @Test
    public void exitReturnsToLogin() {
        MainActivity main = TestApp.login();
        exitToLogin(main);
        // Exit empties the stored token, which the offline test relies on.
        assertEquals(0, new UserPreference(main).getToken().length());

        main = TestApp.login();
        // The second path is the dashboard's own Exit button, tried after a fresh login.
        TestApp.screen(main).getView().findViewById(R.id.exit_Button_SimsDashboardFragment).performClick();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Exit through the drawer's last row; checks that LoginActivity is started. */
    static void exitToLogin(MainActivity main) {
        // Only the next started activity is checked, so nothing else may start one between the tap
        // and the check.
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_exit));
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The token record the stand-in answers for a seed user; a test may change it before logging in. */
    static JsonObject token(String user) throws Exception {
        // users is a private StubServer field, so reflection reaches the live array the server
        // answers logins from. Edits to the returned object change later answers.
        Field users = StubServer.class.getDeclaredField("users");
        users.setAccessible(true);
        // Users are matched by exact User_Name.
        for (Object u : (JsonArray) users.get(TestApp.server)) {
            JsonObject o = (JsonObject) u;
            if (o.get("User_Name").getAsString().equals(user)) {
                return o.getAsJsonObject("token");
            }
        }
        // An unknown user fails the test with the name as its message, instead of returning null.
        throw new AssertionError(user);
    }
}
