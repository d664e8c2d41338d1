/*
 * Hosts the app's screens in one fragment container. A slide-out menu is built from the user's
 * saved permissions, and a custom action bar carries the title, a menu button, a search button and
 * a pull-to-refresh layout. onCreate picks the first screen: a school profile update when launched
 * with a navUtils extra of 1, the employee's own profile form on first use, or the dashboard.
 * Screens are swapped through onFragmentCommit, goToLeftUI, addFragment and addFragmentParameters,
 * which share the tag, fragment and currentFragment fields. Pulling to refresh repeats the token
 * request and rewrites the stored session values. The public static fields let other classes read
 * and change state such as hasMadeChanges, offlineCount, isSwipe and pdRefresh.
 */
package com.telvavan.infoviewsims.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.IOnFragmentCommit;
import com.telvavan.infoviewsims.fragment.IOnFragmentResume;
import com.telvavan.infoviewsims.fragment.Inventory.CreateInventoryItem;
import com.telvavan.infoviewsims.fragment.Inventory.InventoryMgtFragment;
import com.telvavan.infoviewsims.fragment.LoginFragment;
import com.telvavan.infoviewsims.fragment.OfflineDrafts;
import com.telvavan.infoviewsims.fragment.ParentMsgBoard;
import com.telvavan.infoviewsims.fragment.SearchFragment;
import com.telvavan.infoviewsims.fragment.SimsDashboardFragment;
import com.telvavan.infoviewsims.fragment.administration.AdministrationFragment;
import com.telvavan.infoviewsims.fragment.classroom.AttendanceFragment;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;
import com.telvavan.infoviewsims.fragment.classroom.GradeFragment;
import com.telvavan.infoviewsims.fragment.classroom.NewClassRoomSetupFragment;
import com.telvavan.infoviewsims.fragment.course.CourseMgtFragment;
import com.telvavan.infoviewsims.fragment.creachenursery.CrecheNurseryManagement;
import com.telvavan.infoviewsims.fragment.financial.FinanceMngFragment;
import com.telvavan.infoviewsims.fragment.financial.FinancialReportSearchFragment;
import com.telvavan.infoviewsims.fragment.financial.RecordExpenseFragment;
import com.telvavan.infoviewsims.fragment.notification.SchoolNoticeFragment;
import com.telvavan.infoviewsims.fragment.paidservices.BuySMSRequestSupport;
import com.telvavan.infoviewsims.fragment.payroll.PayrollManagement;
import com.telvavan.infoviewsims.fragment.report.ReportManagement;
import com.telvavan.infoviewsims.fragment.school.NewSchoolSetupFragment;
import com.telvavan.infoviewsims.fragment.administration.UpdateSchoolFragment;
import com.telvavan.infoviewsims.fragment.settings.SettingsFragment;
import com.telvavan.infoviewsims.fragment.student.EnrollStudentFragment;
import com.telvavan.infoviewsims.fragment.student.SearchStudentFragment;
import com.telvavan.infoviewsims.fragment.student.StudentMgtFragment;
import com.telvavan.infoviewsims.fragment.student.StudentProfileFragment;
import com.telvavan.infoviewsims.fragment.teacher.TeacherManageFragment;
import com.telvavan.infoviewsims.fragment.teacher.UpdateStaff;
import com.telvavan.infoviewsims.fragment.teacher.UpdateTeacher;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.services.NetworkChangeReceiver;
import com.telvavan.infoviewsims.services.NetworkPingService;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity  implements IOnFragmentCommit, IOnFragmentResume {
    /**
     * Read from a color resource at the end of onCreate on the normal start path only. It stays 0
     * when onCreate returns early for the profile-update launch.
     */
    public static int color;
    /**
     * Built once at the end of onCreate on the normal start path, and left null when onCreate
     * returns early.
     */
    public static Snackbar snackbar;
    public ImageView imgDrawer;
    /**
     * Set to true when a pull-to-refresh reload starts. reloadLogin sets it back to false on its
     * failure, exception, no-roles and no-network paths. When the token response carries roles it
     * is left as it is.
     */
    public static boolean isSwipe;
    /**
     * Last fragment handed to onFragmentCommit or placed by addFragment.
     */
    public Fragment currentFragment = null;
    /**
     * Static inflater taken from this activity. The warning dialogs in goToLeftUI and
     * onBackPressed use it to inflate their layout.
     */
    public static LayoutInflater inflater;
    /**
     * Root view of the custom action bar, assigned in initActionBar. initUI attaches the refresh
     * listener to it, so it must already be set when initUI runs.
     */
    public static SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Fragment tag shared between addFragment and addFragmentParameters. It starts as an empty
     * string until one of them stores a value.
     */
    String tag = "";

    public String studentId,classId,studentName,className;
    /**
     * When true, goToLeftUI and onBackPressed show a save/discard prompt before leaving the
     * current screen. In this class only the discard button clears it.
     */
    public static boolean hasMadeChanges;
    /**
     * Count of pending offline drafts. Any value above zero puts a red badge with the number on
     * the offline drafts menu row. The drawer adapter resets it to 0 when it is constructed.
     */
    public static int offlineCount ;
    /**
     * Created in initUI as a non-cancellable dialog, so the user cannot dismiss it with back while
     * a refresh is running.
     */
    public static ProgressDialog pdRefresh;
    private TextView tvTitleActionBar;
    /**
     * Starts as the activity title and is overwritten by cases 0, 13 and 14 of
     * addFragmentParameters.
     */
    private CharSequence mTitle;
    private DrawerLayout mDrawerLayout;
    public FragmentManager fragmentManager;
    private ListView mDrawerList;
    private FrameLayout mainFrame;
    private UserPreference pref;
    public String Legal_GuardianIdentifier=null;

    public ImageLoader imageLoader;

    /**
     * Options for profile pictures. The default picture is shown while loading, for an empty URI
     * and on failure. Images are cached in memory, honour EXIF orientation, are scaled exactly,
     * and are decoded as RGB_565, which uses two bytes per pixel instead of four for ARGB_8888.
     */
    public DisplayImageOptions options;
    /**
     * Working slot for addFragment. It first holds the result of the tag lookup and is then
     * replaced by the screen chosen from the code.
     */
    private Fragment fragment;

    /**
     * Toggles the drawer from the action bar menu button, hiding the soft keyboard before the
     * drawer opens or closes.
     */
    private View.OnClickListener mOpenLeftMenuListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            hideSoftKeyboard(MainActivity.this);

            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        }
    };
    private NetworkChangeReceiver networkChangeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window content transition features must be requested before setContentView, so this
        // block runs first. On versions older than Lollipop the activity opens without the
        // slide-in from the right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // set an enter transition
            this.getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            this.getWindow().setAllowEnterTransitionOverlap(true);
            this.getWindow().setEnterTransition(new Slide(Gravity.RIGHT));

        }
        setContentView(R.layout.activity_main);

        inflater = LayoutInflater.from(MainActivity.this);
        pref = new UserPreference(MainActivity.this);
        // The order of these three calls is fixed. initActionBar assigns swipeRefreshLayout, which
        // initUI then uses. initUI finds mDrawerList, which setLeftMenu then fills.
        initActionBar();
        initUI();
        setLeftMenu();

        Intent intent = getIntent();


        // A launch with an int extra navUtils equal to 1 goes straight to the school profile
        // update form (code 14), passing the school contacts parcelable through. Returning here
        // skips the connectivity receiver, the startup alerts, the first screen selection, and the
        // color and snackbar setup below.
        if (intent != null && intent.getExtras() != null && intent.getIntExtra("navUtils", 0) == 1) {

            Bundle bundle = new Bundle();
            bundle.putParcelable(getString(R.string.schoolcontacts),
                    intent.getParcelableExtra(getString(R.string.schoolcontacts)));

            addFragmentParameters(bundle, 14);
            return;

        } else {
            // The suspension toast and the release-notes alert run only on a normal start. The
            // alert appears whenever the first-login preference is true.
            if (pref.getShowSuspensionMsg()) {
                Utils.showToast(this, pref.getSuspensionMsg());
            }

            if (pref.getFirstLogin()) {
                Utils.showAlert(this, "Release 1.57.2", "- Export Annual Report" +
                        "\n\n- Student Active/Inactive Reason" +
                        "\n\n- Inventory Items By Vendor" +
                        "\n\n- Ability to Create Zero Amount Bills For Discounted Bills" +
                        "\n\n- View Student Siblings on Student Profile" +
                        "\n\n- Add Summary Info and Graph to School Daily Attendance Summary" +
                        "\n\n- First Time Login Profile Update" +
                        "\n\n- Ability to View Employee ID and Update Info On My Profile" +
                        "\n\n- Subject Skills Category Group" +
                        "\n\n- Ability to Filter Classrooms by School Term on Final Report And Classroom Mgmt UIs" +
                        "\n\n- Ability to Generate GRA Summary Report" +
                        "\n\n- Other BUGs and Enhancements");
            }
            // The receiver is registered for connectivity broadcasts. isOffline is seeded from the
            // current network state and the header is set once, so both are correct before any
            // broadcast arrives.
            networkChangeReceiver = new NetworkChangeReceiver();
            registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            if (Utils.isNetworkAvailable(this)) {

                NetworkChangeReceiver.isOffline = false;
            } else {
                NetworkChangeReceiver.isOffline = true;

            }
            NetworkChangeReceiver.setHeader(this);

            // The ping service is constructed with this activity, and no reference to it is kept
            // here.
            new NetworkPingService(this);

            // A first-time indicator of "0" sends the employee to their own profile form before
            // any other screen. The saved role chooses staff or teacher. The saved identifier is
            // then looked up in the employee master list under the key that matches that role.
            if (pref.getFirstTimeIndicator().equalsIgnoreCase("0")) {
                if (pref.getTeacherStaff().equalsIgnoreCase("Staff")) {
                    int indices = Utils.isFoundIndex(pref.getTeacherStaffIdentifier(),
                            Employee.masterListofEmployee, "Staff_Identifier");
                    // Copying into a new HashMap keeps the two added flags out of the master list
                    // entry. Example: a teacher found at index 3 gets a copy of entry 3 plus
                    // Update_By_Employee "true" and First_Time_Indicator "0". That copy becomes
                    // the form's map.
                    HashMap<String, String> map = new HashMap<String, String>(Employee.masterListofEmployee.get(indices));
                    map.put("Update_By_Employee", "true");
                    map.put("First_Time_Indicator", "0");

                    UpdateStaff updateStaff = new UpdateStaff();
                    updateStaff.map = map;
                    // Committed without a back-stack entry, so the back stack stays empty and a
                    // back press leads to the exit prompt.
                    onFragmentCommit(updateStaff, false);

                } else if (pref.getTeacherStaff().equalsIgnoreCase("Teacher")) {
                    int indices = Utils.isFoundIndex(pref.getTeacherStaffIdentifier(),
                            Employee.masterListofEmployee, "Teacher_Identifier");
                    HashMap<String, String> map = new HashMap<String, String>(Employee.masterListofEmployee.get(indices));
                    map.put("Update_By_Employee", "true");
                    map.put("First_Time_Indicator", "0");

                    UpdateTeacher updateTeacher = new UpdateTeacher();
                    updateTeacher.map = map;
                    onFragmentCommit(updateTeacher, false);

                }

            } else {
                SimsDashboardFragment fragment = SimsDashboardFragment.newInstance(null);
                // The dashboard is committed without a back-stack entry. A back press on it
                // therefore finds a count of 0 and asks whether to exit.
                onFragmentCommit(fragment, false);
            }
        }


       color=getResources().getColor(R.color.head_bottom_blue_color);
        // Anchored to the drawer layout, with empty text and an indefinite duration.
        snackbar = Snackbar.make(mDrawerLayout, "", Snackbar.LENGTH_INDEFINITE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the receiver is not registered when the activity was opened for the profile update
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the background rechecks connectivity, then refreshes the header.
        NetworkChangeReceiver.isOffline = !Utils.isNetworkAvailable(this);
        NetworkChangeReceiver.setHeader(this);
    }

    /**
     * Hiding the keyboard needs the window token of the focused view, so nothing happens when no
     * view has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * To initialize the list of left menu items
     */
    private void setLeftMenu() {
        // The adapter builds its item list from the permission flags in its constructor. A change
        // to permissions shows in the menu only after a new adapter is set.
        DasboardDrawerAdapter dasboardDrawerAdapter = new DasboardDrawerAdapter(MainActivity.this);
        mDrawerList.setAdapter(dasboardDrawerAdapter);
    }

    /**
     * Opens a menu screen as the only back-stack entry. When there are unsaved changes, a prompt
     * appears first. Its save button only closes the dialog and keeps the current screen. Its
     * discard button clears the flag and then navigates the same way as the direct path.
     */
    public void goToLeftUI(final Fragment newFragment) {
        if (MainActivity.hasMadeChanges) {
            final Dialog dialog = new Dialog(MainActivity.this);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            View viewDialog = inflater.inflate(R.layout.user_warning_prompt, null, false);
            dialog.setContentView(viewDialog);
            TextView tvMsg = (TextView) viewDialog.findViewById(R.id.tvmsg);
            Button btnNeg = (Button) viewDialog.findViewById(R.id.btnneg);
            Button btnPos = (Button) viewDialog.findViewById(R.id.btnpos);

            tvMsg.setText(getString(R.string.backpressed_changes_prompt));

            btnPos.setText(getString(R.string.save));
            btnNeg.setText(getString(R.string.discard));

            btnPos.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            btnNeg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    MainActivity.hasMadeChanges = false;
                    // Popping with a null name and the inclusive flag removes every back-stack
                    // entry. The new screen's entry is then the only one left.
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, newFragment);
                    fragmentTransaction.addToBackStack(newFragment.getClass().getName());
                    fragmentTransaction.commit();
                    // After the replace is committed, onFragmentCommit records the fragment as
                    // currentFragment. It also commits the same fragment again under its
                    // class-name tag, this time without a back-stack entry.
                    onFragmentCommit(newFragment, false);
                }
            });

            dialog.show();

        } else {
            // Same navigation as the discard path, run directly when nothing is unsaved.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, newFragment);
            fragmentTransaction.addToBackStack(newFragment.getClass().getName());
            fragmentTransaction.commit();
            onFragmentCommit(newFragment, false);
        }

    }

    /**
     * Finds the drawer, list and container views, and prepares the image loader options and the
     * refresh dialog. Depends on swipeRefreshLayout having been assigned by initActionBar.
     */
    private void initUI() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mTitle = getTitle();

        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mainFrame = (FrameLayout) findViewById(R.id.container);


        imageLoader = ImageLoader.getInstance();

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.defaultpic)
                .showImageForEmptyUri(R.drawable.defaultpic).showImageOnFail(R.drawable.defaultpic)
                .cacheInMemory(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        pdRefresh = new ProgressDialog(MainActivity.this);
        pdRefresh.setMessage("Reloading Cached Data...");
        pdRefresh.setCancelable(false);

        // A pull on the action bar marks a swipe refresh, shows the blocking progress dialog and
        // runs the token request again to reload cached data.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isSwipe = true;
                pdRefresh.show();
                reloadLogin();


            }
        });
    }

    /**
     * Authenticates again with the stored Base64 login string and refreshes the token, role, URLs
     * and employee identity in preferences. Without a network it stops at once: a toast is shown,
     * and the flag, spinner and dialog are reset.
     */
    private void reloadLogin() {
        if (Utils.isNetworkAvailable(MainActivity.this)) {
            Map<String, String> params = new HashMap<String, String>();
            // Constant.URL is read when the request is built, so a base URL changed by an earlier
            // refresh already applies to this request.
            params.put("url", Constant.URL + "token?detail=1&app_type=Android_SIMS");
            params.put("loginbase64", pref.getBase64string());
            new ParseController(this,
                    ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String result) {
                            // token and Role_Name are read with getString, so if either is missing
                            // the JSONException goes to the catch and ends the refresh. The
                            // optional fields are read with optString and passed through getText,
                            // so blank values or the text "null" are skipped.
                            JSONObject jObjData;
                            try {
                                jObjData = new JSONObject(result);
                                String Windows_URL = jObjData
                                        .optString("Windows_URL");
                                String token = jObjData.getString("token");
                                String Role_Name = jObjData.getString("Role_Name");

                                // A non-blank URL_Main or URL_Backup overwrites the static base
                                // URLs. Every later request built from Constant then uses the new
                                // values.
                                if (getText(jObjData.optString("URL_Main")).trim().length() > 0) {
                                    Constant.URL = jObjData
                                            .getString("URL_Main");
                                }
                                if (getText(jObjData.optString("URL_Backup")).trim().length() > 0) {
                                    Constant.URL_BACKUP = jObjData
                                            .getString("URL_Backup");
                                }

                                // A non-blank URL_PDF_Generator replaces the Windows_URL field. If
                                // the result is still blank, it falls back to the base URL below.
                                // Example: both are blank and URL_Main holds X, so the stored URL
                                // becomes X.
                                if (getText(jObjData.optString("URL_PDF_Generator")).trim().length() > 0) {
                                    Windows_URL = jObjData
                                            .getString("URL_PDF_Generator");
                                }

                                if (getText(jObjData.optString("Teacher_Identifier")).trim().length() > 0) {
                                    pref.setTeacherStaffIdentifier(jObjData.getString("Teacher_Identifier"));
                                    pref.setTeacherStaff("Teacher");
                                }

                                // The staff check runs after the teacher check. When both
                                // identifiers are present, the staff identifier and the Staff role
                                // are the ones saved.
                                if (getText(jObjData.optString("Staff_Identifier")).trim().length() > 0) {
                                    pref.setTeacherStaffIdentifier(jObjData.getString("Staff_Identifier"));
                                    pref.setTeacherStaff("Staff");
                                }


                                pref.setToken(token);
                                pref.setRole(Role_Name);

                                if (getText(Windows_URL).trim().length() == 0) {
                                    Windows_URL = Constant.URL;
                                }
                                String urlToShow = Windows_URL;
                                pref.setURL(urlToShow);

                                // With a roles array, the permissions are saved and the cached
                                // APIs are called for the saved school id and role. isSwipe and
                                // pdRefresh are not reset on this path. Without roles, the refresh
                                // ends here.
                                if (jObjData.has("roles")) {
                                    LoginFragment.setRoles(jObjData.getJSONArray("roles"), pref);

                                    LoginFragment.callCachedApis(pref.getSchoolId(),
                                            pref.getRole(), MainActivity.this, pref);

                                } else {
                                    isSwipe = false;
                                    pdRefresh.cancel();

                                    pdRefresh.hide();
                                }

                            } catch (Exception e) {
                                // Any exception while parsing or saving ends the refresh and
                                // resets the flag, the dialog and the spinner.
                                e.printStackTrace();
                                isSwipe = false;
                                pdRefresh.cancel();
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }

                        @Override
                        public void onFailed(final String result) {
                            // The exact empty-response message is replaced by a connectivity hint.
                            // Any other failure text is shown to the user as received.
                            if (result.equalsIgnoreCase("Response is empty, Please Try Again Later")) {
                                Utils.showAlert(MainActivity.this, "Note",
                                        "Unable to connect to the server. Check your internet connection and try again.");

                            } else {
                                Utils.showAlert(MainActivity.this, "Note",
                                        result);
                            }
                            isSwipe = false;

                            pdRefresh.cancel();
                            swipeRefreshLayout.setRefreshing(false);

                        }
                    });
        } else {
            Utils.showToast(MainActivity.this, getString(R.string.interneterror));
            isSwipe = false;
            swipeRefreshLayout.setRefreshing(false);

            pdRefresh.cancel();

            pdRefresh.hide();
        }


    }

    /**
     * To initialize the action bar
     */
    private void initActionBar() {
        // Builds the custom action bar only when the activity has one. Otherwise
        // swipeRefreshLayout and the title view stay null.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            android.graphics.drawable.Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.head_bottom_blue_color));
            actionBar.setBackgroundDrawable(colorDrawable);

            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            // The root of the inflated layout is cast to SwipeRefreshLayout, so the action_bar
            // layout must have one at its root.
            View v = getLayoutInflater().inflate(R.layout.action_bar, null);
            swipeRefreshLayout =(SwipeRefreshLayout)v;
            actionBar.setCustomView(v, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            // The cast to Toolbar relies on AppCompat placing the custom view inside a Toolbar.
            // Zero content insets let the view fill the full width.
            Toolbar parent = (Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            // Set the height of bottom layout of Main Activity according to
            // the height of actionbar
            TypedValue tv = new TypedValue();
            // Makes the bottom layout exactly as tall as the theme's action bar. If the attribute
            // does not resolve, that layout keeps its own height.
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources()
                        .getDisplayMetrics());
                View bottomLayout = findViewById(R.id.bottomLayout_FrameLayout_MainActivity);
                bottomLayout.getLayoutParams().height = actionBarHeight;
            }

            tvTitleActionBar = (TextView) actionBar.getCustomView().findViewById(
                    R.id.title_TextView_ActionBar);
            imgDrawer = (ImageView) actionBar.getCustomView().findViewById(
                    R.id.openSlideMenu_ImageView_ActionBar);
            // The menu and search buttons are both made visible, whatever their visibility in the
            // layout.
            actionBar.getCustomView().findViewById(R.id.openSlideMenu_ImageView_ActionBar)
                    .setVisibility(View.VISIBLE);
            actionBar
                    .getCustomView()
                    .findViewById(R.id.openSlideMenu_ImageView_ActionBar)
                    .setOnClickListener(mOpenLeftMenuListener);

            actionBar.getCustomView().findViewById(R.id.search_ImageView_ActionBar)
                    .setVisibility(View.VISIBLE);

            actionBar
                    .getCustomView()
                    .findViewById(R.id.search_ImageView_ActionBar)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Any earlier search dialog tagged "dialog" is removed in the same
                            // transaction, so at most one is open. The back-stack entry lets a
                            // back press close the dialog.
                            FragmentTransaction fragmentTransaction = MainActivity.this
                                    .getSupportFragmentManager().beginTransaction();
                            Fragment previousFragment = MainActivity.this
                                    .getSupportFragmentManager().findFragmentByTag(
                                            "dialog");
                            if (previousFragment != null) {
                                fragmentTransaction.remove(previousFragment);
                            }

                            fragmentTransaction.addToBackStack(null);
                            SearchFragment dialog = new SearchFragment();
                            dialog.show(fragmentTransaction, "dialog");
                        }
                    });
        }
    }


    /**
     * Drawer adapter whose items are the labels of the screens the user may open. Each row
     * dispatches by its own label text, so the labels must be the same strings that goToUI and
     * setDashboardImage compare against.
     */
    public class DasboardDrawerAdapter extends BaseAdapter {
        private DatabaseHelper databaseHelper;
        private List<String> listOfItems;
        private Activity activity;

        private UserPreference pref;

        public DasboardDrawerAdapter(Activity activity) {
            this.activity = activity;
           // The badge count is reset every time the adapter is built.
           offlineCount=0;
            listOfItems = new ArrayList<>();
            pref = new UserPreference(activity);
            setItemPermission();

        }

        @Override
        public int getCount() {
            return listOfItems.size();
        }



        /**
         * Views of one row, stored as the row's tag so that a recycled row reuses the same holder
         * object.
         */
        private class Holder {
            TextView tvUI;
            TextView tvCount;
            ImageView img;

        }

        @Override
        public Object getItem(int position) {

            return listOfItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.drawer_item, parent,
                        false);
                holder = new Holder();
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.tvUI = (TextView) convertView.findViewById(R.id.item_TextView_DrawerItem);
            holder.tvCount=(TextView) convertView.findViewById(R.id.tvcount);
            holder.img=(ImageView)convertView.findViewById(R.id.img);
            holder.tvUI.setText(listOfItems.get(position));
            // The badge is cleared first because a recycled row may still show another row's count
            // and red circle.
            holder.tvCount.setBackground(null);
            holder.tvCount.setText("");
            // Only the offline drafts row gets the badge, and only when the count is above zero.
            // Example: with offlineCount 2, that row shows "2" in a red circle and every other row
            // stays blank.
            if(offlineCount>0){
                if(listOfItems.get(position).equalsIgnoreCase(activity.getString(R.string.offline_drafts))){
                    holder.tvCount.setText(String.valueOf(offlineCount));
                    holder.tvCount.setBackground(activity.getResources().getDrawable(R.drawable.bg_circle_red_border));

                }


            }
            setDashboardImage(listOfItems.get(position), holder.img);

            final Holder finalHolder = holder;
            // The click reads the label currently shown in the row, so the listener always matches
            // the row's present position.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goToUI(finalHolder.tvUI.getText().toString());
                }
            });

            return convertView;
        }

        /**
         * Compares the label case-insensitively with each menu string and sets the matching icon.
         * A label with no match leaves the image view as it was.
         */
        private void setDashboardImage(String listOfItem, ImageView imgView) {
            if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_settings))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_my_info));

            } else if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.offline_drafts))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_offline_draft));
            } else if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_administration))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_admin));
            } else if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_notification))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_notification));
            } else if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_parentmsgboard))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_msg_inbox));
            } else if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.buysms_requestsupport))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_buy));
            } else if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_coursemanagement))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_course));
            } else if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_student_management))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_stud_mgmt));
            } else if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_teacher_management))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_staff_teacher));
            } else if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_financial_management))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_finance));
            } else if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_report_management))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_report_mgmt));
            } else if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_payroll_management))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_payroll_mgmt));
            }
            else if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_inventory_management))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_inventory));
            } else if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_classroom_management))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_classroom));
            }
            else if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.creachnurserymng))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_non_acadm));
            }else if (listOfItem.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_exit))) {
                imgView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.icon_logout));
            }
        }

        /**
         * Rebuilds the list in a fixed order and adds each screen only when its permission flag is
         * set. Exit is always added last, so with no permissions the menu still has one item.
         */
        private void setItemPermission () {
            listOfItems.clear();

            if (pref.getPERMISSION_SETTINGS()) {
                listOfItems.add(MainActivity.this.getString(R.string.sims_dashboard_settings));
            }
            if (pref.getPERMISSION_OFFLINEDRAFTS()) {
                listOfItems.add(MainActivity.this.getString(R.string.offline_drafts));

            }
            if (pref.getPERMISSION_ADMINISTRATION()) {
                listOfItems.add(MainActivity.this.getString(R.string.sims_dashboard_administration));
            }
            if (pref.getPERMISSION_NOTIFICATION()) {
                listOfItems.add(MainActivity.this.getString(R.string.sims_dashboard_notification));
            }
            if (pref.getPERMISSION_PARENTMESSAGEBOARD()) {
                listOfItems.add(MainActivity.this.getString(R.string.sims_dashboard_parentmsgboard));
            }
            if (pref.getPERMISSION_BUYSMSREQUESTSUPPORT()) {
                listOfItems.add(MainActivity.this.getString(R.string.buysms_requestsupport));
            }
            if (pref.getPERMISSION_COURSEMANAGEMENT()) {
                listOfItems.add(MainActivity.this.getString(R.string.sims_dashboard_coursemanagement));
            }
            if (pref.getPERMISSION_STUDENTMANAGEMENT()) {
                listOfItems.add(MainActivity.this.getString(R.string.sims_dashboard_student_management));
            }
            if (pref.getPERMISSION_STAFFTEACHERMANAGEMENT()) {
                listOfItems.add(MainActivity.this.getString(R.string.sims_dashboard_teacher_management));
            }
            if (pref.getPERMISSION_FINANCIALMANAGEMENT()) {
                listOfItems.add(MainActivity.this.getString(R.string.sims_dashboard_financial_management));
            }
            if (pref.getPERMISSION_REPORTMANAGEMENT()) {
                listOfItems.add(MainActivity.this.getString(R.string.sims_dashboard_report_management));
            }
            if (pref.getPERMISSION_PAYROLLMANAGEMENT()) {
                listOfItems.add(MainActivity.this.getString(R.string.sims_dashboard_payroll_management));
            }
            if (pref.getPERMISSION_CLASSROOMMANAGEMENT()) {
                listOfItems.add(MainActivity.this.getString(R.string.sims_dashboard_classroom_management));
            }
            if (pref.getPERMISSION_CRECHENURSERYMANAGEMENT()) {
                listOfItems.add(MainActivity.this.getString(R.string.creachnurserymng));
            }
            if (pref.getPERMISSION_INVENTORYMANAGEMENT()) {
                listOfItems.add(MainActivity.this.getString(R.string.sims_dashboard_inventory_management));
            }

            listOfItems.add(MainActivity.this.getString(R.string.sims_dashboard_exit));

        }

        /**
         * Closes the drawer, then maps a label to a new screen. Exit instead wipes all saved
         * preferences, starts the login activity and finishes this one. It leaves newFragment
         * null, so no navigation follows. An unknown label also does nothing after the drawer
         * closes.
         */
        private void goToUI(String value) {
            mDrawerLayout.closeDrawer(mDrawerList);
            BaseFragment newFragment = null;
            if (value.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_settings))) {
                newFragment = SettingsFragment.newInstance(null);
            } else if (value.equalsIgnoreCase(activity
                    .getString(R.string.offline_drafts))) {
                newFragment = new OfflineDrafts();
            } else if (value.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_administration))) {
                newFragment = AdministrationFragment.newInstance(null);
            } else if (value.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_notification))) {
                // Clears the stored copy message before the notice screen is opened.
                pref.setSchoolNotificationCopyMessage("");
                newFragment = SchoolNoticeFragment.newInstance(null);
            } else if (value.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_parentmsgboard))) {
                newFragment = ParentMsgBoard.newInstance(null);
            } else if (value.equalsIgnoreCase(activity
                    .getString(R.string.buysms_requestsupport))) {
                newFragment = BuySMSRequestSupport.newInstance(null);
            } else if (value.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_coursemanagement))) {
                newFragment = CourseMgtFragment.newInstance(null);
            } else if (value.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_student_management))) {
                newFragment = StudentMgtFragment.newInstance(null);
            } else if (value.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_teacher_management))) {
                newFragment = TeacherManageFragment.newInstance(null);
            } else if (value.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_financial_management))) {
                newFragment = FinanceMngFragment.newInstance(null);
            } else if (value.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_report_management))) {
                newFragment = ReportManagement.newInstance(null);
            } else if (value.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_payroll_management))) {
                newFragment = PayrollManagement.newInstance(null);
            }
            else if (value.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_inventory_management))) {
                newFragment = InventoryMgtFragment.newInstance(null);
            }
            else if (value.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_classroom_management))) {
                newFragment = ClassRoomManagement.newInstance(null);
            }
            else if (value.equalsIgnoreCase(activity
                    .getString(R.string.creachnurserymng))) {
                newFragment = CrecheNurseryManagement.newInstance(null);
            }else if (value.equalsIgnoreCase(activity
                    .getString(R.string.sims_dashboard_exit))) {
                    pref.clearAllData();
                    activity.startActivity(new Intent(activity,
                            LoginActivity.class));
                    activity.finish();

            }

            if (newFragment != null) {
                goToLeftUI(newFragment);
            }

        }


        }


        /**
         * Opens a screen without arguments from a numeric code, storing the given tag in the
         * shared field. Codes 3, 4 and 13 to 19 are not listed. For an unlisted code, the fragment
         * field still holds the tag lookup result, so the toast appears only when no fragment had
         * that tag. Otherwise that found fragment is used for the replace.
         */
        public void addFragment (int which, String tag){
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            this.tag = tag;

            fragment = fragmentManager.findFragmentByTag(this.tag);
            if (fragment != null) {
                fragmentTransaction.remove(fragment);
            }

            switch (which) {

                case 0:
                    fragment = new NewSchoolSetupFragment();
                    break;
                case 1:
                    fragment = new AttendanceFragment();
                    break;
                case 2:
                    fragment = new NewClassRoomSetupFragment();
                    break;
                case 5:
                    fragment = new EnrollStudentFragment();
                    break;
                case 6:
                    fragment = new SearchStudentFragment();
                    break;
                case 7:
                    fragment = new StudentProfileFragment();
                    break;
                case 8:
                    fragment = new GradeFragment();
                    break;
                case 9:
                    fragment = new CreateInventoryItem();
                    break;
                case 10:
                    fragment = new RecordExpenseFragment();
                    break;
                case 11:
                    fragment = new FinancialReportSearchFragment();
                    break;
                case 12:
                    fragment = new UpdateSchoolFragment();
                    break;
                case 20:
                    fragment = new LoginFragment();
                    break;
                default:
                    break;
            }


            // The replace is added to the back stack, so a back press returns to the previous
            // screen.
            if (fragment != null) {
                this.currentFragment = fragment;
                fragmentTransaction.replace(R.id.container, this.currentFragment, this.tag)
                        .addToBackStack(null).commit();

            } else {
                Utils.showToast(MainActivity.this, "View is not available");
            }

        }

        /**
         * Opens a screen with arguments by code: 0 school setup, 12 school contacts (part of the
         * school setup form), 13 contact update and 14 school profile update (both in the school
         * profile update form). Any other code commits nothing. Only case 12 sets its
         * own tag; the other cases use whatever tag was stored last.
         */
        public void addFragmentParameters ( final Bundle bundle,final int which){
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            switch(which) {
                case 0:
                    mTitle = getString(R.string.schoolprofile);
                    Fragment v = getSupportFragmentManager()
                            .findFragmentByTag(tag);
                    if (v != null) {
                        fragmentTransaction.remove(v);
                    }
                    // addToBackStack marks the whole transaction, so calling it before replace has
                    // the same effect as calling it after. A back press undoes both the removal
                    // and the replace together.
                    fragmentTransaction.addToBackStack(tag);
                    fragmentTransaction.replace(R.id.container, NewSchoolSetupFragment.newInstance(bundle), tag);
                    fragmentTransaction.commit();
                    break;


                case 12:
                    tag = this.getString(R.string.schoolcontacts);
                    Fragment fragment1 = getSupportFragmentManager()
                            .findFragmentByTag(tag);
                    if (fragment1 != null) {
                        fragmentTransaction.remove(fragment1);
                    }
                    fragmentTransaction.addToBackStack(tag);
                    fragmentTransaction.replace(R.id.container, NewSchoolSetupFragment.newInstance(bundle), tag);
                    fragmentTransaction.commit();
                    break;
                case 13:
                    mTitle = this.getString(R.string.updatecontact);
                    Fragment fragment2 = getSupportFragmentManager()
                            .findFragmentByTag(tag);
                    if (fragment2 != null) {
                        fragmentTransaction.remove(fragment2);
                    }
                    fragmentTransaction.addToBackStack(tag);
                    fragmentTransaction.replace(R.id.container, UpdateSchoolFragment.newInstance(bundle), tag);
                    fragmentTransaction.commit();
                    break;

                case 14:
                    mTitle = this.getString(R.string.updateprofile);
                    Fragment v1 = getSupportFragmentManager()
                            .findFragmentByTag(tag);
                    if (v1 != null) {
                        fragmentTransaction.remove(v1);
                    }
                    fragmentTransaction.addToBackStack(tag);
                    fragmentTransaction.replace(R.id.container, UpdateSchoolFragment.newInstance(bundle), tag);
                    fragmentTransaction.commit();
                    break;

            }
        }
        /**
         * Shows a fragment in the container under its class name as tag, and records it as
         * currentFragment. A fragment already holding that tag is removed in the same transaction.
         * An empty container gets add; otherwise replace is used. A back-stack entry named by the
         * class is made only when isAllowBackNavigation is true.
         */
        @Override
        public void onFragmentCommit ( final Fragment currentFragment,
                boolean isAllowBackNavigation){
            FragmentTransaction commitTransaction = getSupportFragmentManager().beginTransaction();
            String newFragmentTag = currentFragment.getClass().getName();
            this.currentFragment = currentFragment;
            // Views sitting directly in the container frame are removed before the transaction is
            // committed.
            mainFrame.removeAllViews();
            Fragment fragmentInTransaction = getSupportFragmentManager().findFragmentByTag(newFragmentTag);
            if (fragmentInTransaction != null && fragmentInTransaction.getClass().getName().equals(currentFragment.getClass().getName()))
                commitTransaction.remove(fragmentInTransaction);

            // Example: on the first call from onCreate no fragment is in the container yet, so add
            // is used. Later calls find one there and use replace.
            if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
                commitTransaction.add(R.id.container, currentFragment, newFragmentTag);

            } else {
                commitTransaction.replace(R.id.container, currentFragment, newFragmentTag);
            }
            if (isAllowBackNavigation)
                commitTransaction.addToBackStack(newFragmentTag);
            commitTransaction.commit();
        }

        /**
         * The title view is null when no action bar existed during initActionBar. In that case the
         * title is silently ignored.
         */
        @Override
        public void onSetTitle (String title){

            if(tvTitleActionBar != null) {
                tvTitleActionBar.setText(title);
            }
        }

        /**
         * Unsaved changes come first: the save/discard prompt shows, and discard clears the flag
         * and runs the default back action. Otherwise, an empty back stack shows an exit prompt
         * and a non-empty one pops normally. Example: on a menu screen opened through goToLeftUI
         * the count is 1, so back pops to the screen before it.
         */
        @Override
        public void onBackPressed () {
            View viewDialog;
            // The dialog is created on every back press but is only filled and shown in the two
            // prompt branches.
            final Dialog dialog = new Dialog(MainActivity.this);
            int count = getSupportFragmentManager().getBackStackEntryCount();

            if (MainActivity.hasMadeChanges) {

                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                viewDialog = inflater.inflate(R.layout.user_warning_prompt, null, false);
                dialog.setContentView(viewDialog);
                TextView tvMsg = (TextView) viewDialog.findViewById(R.id.tvmsg);
                Button btnNeg = (Button) viewDialog.findViewById(R.id.btnneg);
                Button btnPos = (Button) viewDialog.findViewById(R.id.btnpos);
                tvMsg.setText(getString(R.string.backpressed_changes_prompt));
                btnPos.setText(getString(R.string.save));
                btnNeg.setText(getString(R.string.discard));

                btnPos.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                btnNeg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        MainActivity.hasMadeChanges = false;
                        MainActivity.super.onBackPressed();
                    }
                });

                dialog.show();
            } else {

                if (count <= 0) {
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    viewDialog = inflater.inflate(R.layout.user_warning_prompt, null, false);
                    dialog.setContentView(viewDialog);
                    TextView tvMsg = (TextView) viewDialog.findViewById(R.id.tvmsg);
                    Button btnNeg = (Button) viewDialog.findViewById(R.id.btnneg);
                    Button btnPos = (Button) viewDialog.findViewById(R.id.btnpos);
                    Button btnHeader = (Button) viewDialog.findViewById(R.id.btnheader);
                    btnHeader.setText("Exit SIMS");
                    tvMsg.setText("Are you sure you want to exit the app?");
                    // getText with a resource id calls the Activity method here, not the private
                    // String overload at the end of the class.
                    btnPos.setText(getText(R.string.yes));
                    btnNeg.setText(getText(R.string.no));

                    btnPos.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Yes wipes all saved preferences before the default back action. With
                            // an empty back stack, that action closes the activity.
                            pref.clearAllData();
                            MainActivity.super.onBackPressed();
                        }
                    });

                    btnNeg.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();


                } else {
                    super.onBackPressed();
                }
            }
        }

    /**
     * Normalises optional JSON text. Null, blank, or the literal text "null", which optString can
     * return for a JSON null, becomes an empty string. Any other value is returned unchanged and
     * untrimmed, which is why callers trim before checking the length.
     */
    private String getText(String text){
            if(text==null || text.equalsIgnoreCase("null") || text.trim().length()==0){
                return "";
            }else{
                return text;
            }
    }

    }
