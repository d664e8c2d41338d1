/*
 * Signs a user in, online or from a saved account, stores the session in preferences and preloads
 * school data before MainActivity opens. validateUser sends the credentials, and the reply or the
 * saved copy goes to checkResponse, which writes identity, base URLs and permissions, may stop at
 * a forced-update dialog, and passes the schools to getSetSchoolArray. One school goes straight to
 * callCachedApis, several to SelectSchoolDialog. Each static fetch caches its reply per user and
 * replays it when offline, and getSignature, run for every role, ends the splash via endSplash.
 * dbHelper, hasBranch and screenPaused are static state shared by instance and static code.
 */
package com.telvavan.infoviewsims.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.SelectSchoolDialog;
import com.telvavan.infoviewsims.fragment.school.NewSchoolSetupFragment;
import com.telvavan.infoviewsims.model.AssessmentType;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.MedicalCondition;
import com.telvavan.infoviewsims.model.SchoolBankAccount;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.services.NetworkChangeReceiver;
import com.telvavan.infoviewsims.utils.GPSTracker;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * This fragment facilitates user sign on.
 */
public class LoginFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    /**
     * Boolean variable to know when to end splash screen
     */
    public static boolean screenPaused;
    /**
     * A boolean variable to know it current selected school has a branch.
     */
    public static boolean hasBranch = true;
    /**
     * A static variable for DatabaseHelper
     */
    private static DatabaseHelper dbHelper; // Database handler
    /**
     * Set only by validateUser from the trimmed input fields. checkResponse reads them to build
     * the Basic header, hash the password and save the account, and the skip shortcut reads them
     * to look up a saved account. Because checkResponse takes the pair from these fields and not
     * from the reply, a replayed saved reply is stored again under whatever pair was last typed.
     */
    private String strUserName, strPassword;
    /**
     * Raw text of the reply's Splash_Message. It is kept unrendered so openLink can scan it for a
     * web address, while the splash view shows the HTML-rendered form. It starts empty, so a tap
     * on the splash text before any login reply finds no link and does nothing.
     */
    private String strSplashMessage = "";
    /**
     * Animated from 0 to 100 over 15 seconds by startAnimation. The bar works as a timer for the
     * splash; the requests themselves never advance it.
     */
    private ProgressBar progressBar;

    /**
     * Read and trimmed by validateUser; the two server shortcut handlers write into them directly.
     */
    private EditText tvUsername, tvPassword;
    /**
     * Two icons shown one at a time. Each click handler hides the icon that was tapped, shows the
     * other one and switches the password field's input type, so the icon on screen offers the
     * opposite of the current masking state.
     */
    private ImageView imgVisiblePass, imgNonVisiblePass;
    /**
     * Static references to views of the most recently inflated layout. validateUser, checkResponse
     * and the failure callbacks toggle relSupport, linearLayout and relSplash as a set: the first
     * two are hidden and relSplash is shown for the splash, and the reverse brings the form back.
     * Each onCreateView overwrites all three.
     */
    public static RelativeLayout relSupport;
    public static LinearLayout linearLayout;
    /**
     * Its text supplies strReleaseNumber in onCreateView; nothing else in this class reads it.
     */
    private TextView tvReleaseNumber;
    public static RelativeLayout relSplash;
    /**
     * Role name from the reply's Role_Name. checkResponse sets it, and getSetSchoolArray passes it
     * to callCachedApis, which uses it to choose the set of fetches. It stays null until a reply
     * has been parsed.
     */
    public String strRoleName;
    private TextView tvSplashMessage;
    /**
     * Created in onActivityCreated, which runs after onCreateView, so the handlers set up in
     * onCreateView can use it only once the activity has been created.
     */
    private UserPreference pref;
    /**
     * Version text that checkResponse compares with the server's current Android release. It is
     * the second space-separated word of the release label, so a label reading "Release 3.4" gives
     * "3.4". It stays null when the label text is empty.
     */
    private String strReleaseNumber;
    /**
     * Device push token from getFireBaseId; empty until that asynchronous call succeeds.
     * checkResponse writes it back to preferences right after clearing them. A login that finishes
     * first therefore stores the empty string, and the real token is stored once the success
     * listener runs.
     */
    private String mToken = "";

    private int num = 0;
    /**
     * Request codes handed to EasyPermissions and returned in its callbacks; onPermissionsGranted
     * acts only on the location code.
     */
    private final int INTERNET_PERMISSIONS = 101;
    private final int LOCATION_PERMISSIONS = 100;


    /**
     * One listener for the five views registered at the end of onCreateView, dispatching on the
     * view id; an id not listed below is ignored. The sign-in control calls validateUser directly.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.login_EditText_FragmentLogin:
                    validateUser();
                    break;

                case R.id.register_Button_LoginFragment:
                    goToRegister();
                    break;

                case R.id.newSchoolSetup_Button_FragmentLogin:
                    goToNewSchool();
                    break;

                // The tvemail view opens a web form through sendEmail; no mail app is involved.
                case R.id.tvemail:
                    sendEmail();
                    break;

                // A tap on the splash text looks for the first web address in the raw splash
                // message and opens it.
                case R.id.tvsplashmessage:
                    openLink();
                    break;
            }
        }
    };


    /**
     * Runs after onCreateView in the fragment lifecycle, so dbHelper and pref become available
     * only after the view and its click handlers exist. The handlers read these fields when they
     * are clicked, not when they are set up, so they see the values created here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // dbHelper is static, so creating this fragment replaces the helper that every static
        // fetch method uses. Those methods read it when their callbacks run, not when they are
        // started, so a reply that arrives after a newer fragment has been created uses the newer
        // helper.
        dbHelper = new DatabaseHelper(getActivity());
        pref = new UserPreference(getActivity());
        // When no auth header is stored yet (empty after trim), a fixed setup credential pair is
        // encoded as a Basic header and saved, so preferences hold some header before anyone signs
        // in. Base64.NO_WRAP keeps the output on one line; for example the pair "a:b" would encode
        // to "Basic YTpi". checkResponse later clears preferences and stores the signed-in user's
        // header instead.
        if (pref.getBase64string().trim().length() == 0) {
            String userCredentials = "appsetup:APP_SETUP_PASSWORD";
            String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
            pref.setBase64(basicAuth);
        }

        // Requested before any sign-in, so the token can already be in mToken when checkResponse
        // restores it after clearing preferences.
        getFireBaseId();

    }

    /**
     * creates and returns the view hierarchy associated with the fragment.
     * In this method, the fragment layout is inflated.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views.
     * @param container          The parent view that the fragment's UI should be attached to.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state.
     * @return The Fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // the container only supplies layout parameters.
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        v.setBackgroundColor(Color.WHITE);

        tvUsername = (EditText) v.findViewById(R.id.username_EditText_FragmentLogin);
        tvPassword = (EditText) v.findViewById(R.id.password_EditText_FragmentLogin);
        imgVisiblePass = (ImageView) v.findViewById(R.id.imgvisiblepass);
        imgNonVisiblePass = (ImageView) v.findViewById(R.id.imgnonvisiblepass);
        tvReleaseNumber = (TextView) v.findViewById(R.id.tvbetarelease);
        // These three static fields are replaced on every onCreateView, so static code and late
        // callbacks act on whichever layout was inflated most recently.
        linearLayout = (LinearLayout) v.findViewById(R.id.linearLayout);
        relSupport = (RelativeLayout) v.findViewById(R.id.rel0);
        relSplash = (RelativeLayout) v.findViewById(R.id.relsplash);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        tvSplashMessage = (TextView) v.findViewById(R.id.tvsplashmessage);

        // hide the password text
        imgVisiblePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text class flag is combined with the password variation;
                // TYPE_TEXT_VARIATION_PASSWORD masks the typed characters.
                tvPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                imgVisiblePass.setVisibility(View.GONE);
                imgNonVisiblePass.setVisibility(View.VISIBLE);
            }
        });

        // show the password text
        imgNonVisiblePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visible-password variation shows the characters in plain text while the
                // field stays marked as a password input.
                tvPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                imgNonVisiblePass.setVisibility(View.GONE);
                imgVisiblePass.setVisibility(View.VISIBLE);
            }
        });

        // The three shortcut controls are hidden as soon as the view is built, so their handlers
        // below run only if the layout or later code makes them visible.
        TextView tvProd = v.findViewById(R.id.tvprod);
        TextView tvDev = v.findViewById(R.id.tvdev);
        TextView tvSkip = v.findViewById(R.id.tvskip);
        tvProd.setVisibility(View.GONE);
        tvDev.setVisibility(View.GONE);
        tvSkip.setVisibility(View.GONE);

        // Fills a fixed account name, empties the password and points both the main and the backup
        // base URL at one fixed server. Constant.URL is static, so the token request and every
        // cache fetch that follows use this base until a login reply supplies URL_Main or
        // URL_Backup.
        tvProd.setOnClickListener(view -> {
            tvUsername.setText("prod.user@mail.example");
            tvPassword.setText("");
            Constant.URL = "https://prod.api.example/";
            Constant.URL_BACKUP = "https://prod.api.example/";
        });
        // Same as the handler above, with a second fixed account and server.
        tvDev.setOnClickListener(view -> {
            tvUsername.setText("dev.user@mail.example");
            tvPassword.setText("");
            Constant.URL = "https://dev.api.example/";
            Constant.URL_BACKUP = "https://dev.api.example/";
        });

        // Turns every permission flag on. Then, if the name and password last read by validateUser
        // match a saved account, that account's stored reply is replayed through checkResponse.
        // MainActivity is started and the host activity finished whether or not a saved account
        // matched.
        tvSkip.setOnClickListener(view -> {
            setPermissions(true, pref);
            if (dbHelper.isUserSaved(strUserName, DatabaseHelper.hashPassword(strUserName, strPassword))) {
                HashMap<String, String> user = dbHelper.getAppUser(strUserName, strPassword);
                checkResponse((user.get("Token")));
            }
            startActivity(new Intent(getActivity(), MainActivity.class));
            getActivity().finish();
        });

        // The label text is passed through getText before it is split on single spaces. Index 1
        // requires at least two words, so the label must read like "Release 3.4".
        String text = getText(tvReleaseNumber.getText().toString().trim());
        if (text.length() > 0) {
            strReleaseNumber = (text.split(" "))[1];
            Log.w("Release Number", strReleaseNumber);
        }
        // Each view registered here needs a matching case in clickListener, or taps on it do
        // nothing.
        tvSplashMessage.setOnClickListener(clickListener);
        v.findViewById(R.id.login_EditText_FragmentLogin).setOnClickListener(clickListener);
        v.findViewById(R.id.register_Button_LoginFragment).setOnClickListener(clickListener);
        v.findViewById(R.id.newSchoolSetup_Button_FragmentLogin).setOnClickListener(clickListener);
        v.findViewById(R.id.tvemail).setOnClickListener(clickListener);

        setTitle(getString(R.string.simslogin));
        // Runs on each view creation. When coarse location is already granted it goes straight to
        // the tracker setup; otherwise EasyPermissions shows its rationale and the system request.
        requestLocationSecurity();
        return v;
    }


    /**
     * This method requests for users permission to get access to location services.
     * Once permission is got, services are started.
     */
    private void requestLocationSecurity() {

        // hasPermissions checks the grant without prompting. The answer to a prompt comes back
        // through onRequestPermissionsResult, which hands it to EasyPermissions, which then calls
        // onPermissionsGranted or onPermissionsDenied with this request code.
        if (!EasyPermissions.hasPermissions(
                getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // LOCATION_PERMISSIONS lets onPermissionsGranted tell this grant apart from any other
            // request.
            EasyPermissions.requestPermissions(
                    this, getString(R.string.rationale_read_phone),
                    LOCATION_PERMISSIONS, Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            // A tracker built with the extra 0 argument is used only to read isGPSEnabled. When
            // that is true, a tracker is built at once and another after 2000 ms on this thread's
            // Handler; when it is false nothing more happens. onPermissionsGranted repeats the
            // same steps when the grant is given at the prompt.
            GPSTracker gpsTracker = new GPSTracker(getActivity(), 0);
            if (gpsTracker.isGPSEnabled) {
                final GPSTracker g = new GPSTracker(getActivity());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GPSTracker g = new GPSTracker(getActivity());

                    }
                }, 2000);
            }
        }

    }

    /**
     * Fetches the Firebase instance-id token asynchronously. The success listener is registered
     * with the activity, so it is removed when the activity stops. There is no failure listener,
     * so after a failure mToken stays empty.
     */
    private void getFireBaseId() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // Kept in the field as well as in preferences, because checkResponse wipes
                        // preferences and then writes mToken back.
                        mToken = instanceIdResult.getToken();
                        pref.setFIREBASE_TOKEN(mToken);
                    }
                });
    }

    /**
     * This method requests for users permission to get access to internet connection.
     * Once permission is got, services are started.
     */
    private void requestNetworkSecurity() {

        // INTERNET is a normal permission granted at install, so this check normally passes and
        // validateUser runs at once. If a prompt were shown, a grant would not lead to
        // validateUser, because onPermissionsGranted handles only the location code.
        if (!EasyPermissions.hasPermissions(
                getActivity(), Manifest.permission.INTERNET)) {
            EasyPermissions.requestPermissions(
                    this, getString(R.string.rationale_read_phone),
                    INTERNET_PERMISSIONS, Manifest.permission.INTERNET);
        } else {
            validateUser();
        }

    }

    /**
     * Works together with openLink and endSplash. openLink sets screenPaused before opening a
     * browser, and an endSplash that fires while the flag is set does nothing. Coming back here
     * clears the flag and schedules endSplash again, so the hand-off to MainActivity still happens
     * after the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (screenPaused) {
            screenPaused = false;
            endSplash(getActivity());
        }
    }

    /**
     * mCommitCallback comes from the base fragment; when it is null the tap does nothing. The new
     * fragment and the true flag are passed through unchanged.
     */
    private void goToNewSchool() {
        if (mCommitCallback != null) {
            mCommitCallback.onFragmentCommit(new NewSchoolSetupFragment(), true);
        }
    }

    /**
     * Opens a fixed support web form with ACTION_VIEW; no email is composed. startActivity throws
     * ActivityNotFoundException if no installed app can handle the link.
     */
    private void sendEmail() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://docs.google.com/a/company.example/forms/d/e/SUPPORT_FORM_ID/viewform"));
        startActivity(i);

    }

    /**
     * Same pattern as goToNewSchool, pushing a RegisterFragment; a null callback means the tap
     * does nothing.
     */
    private void goToRegister() {
        if (mCommitCallback != null) {
            mCommitCallback.onFragmentCommit(new RegisterFragment(), true);
        }
    }


    /**
     * To check if user is then log in
     */
    private void validateUser() {
        // Both fields are trimmed, so surrounding spaces never reach the server, the Basic header
        // or the password hash; a password typed as " pw " is treated as "pw".
        strUserName = tvUsername.getText().toString().trim();
        strPassword = tvPassword.getText().toString().trim();
        // The username is checked first, so with both fields empty only the username toast appears
        // and nothing else happens.
        if (strUserName.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_username));
        } else if (strPassword.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_password));
        } else {
            // With a network available, the request is always attempted. The saved account is
            // consulted only if the request fails while the receiver reports offline.
            if (Utils.isNetworkAvailable(getActivity())) {
                // Basic header built from the typed pair; for example user ann with password pw
                // gives "ann:pw", encoded on one line. The raw name and password are passed
                // alongside it in params.
                String credentials = strUserName + ":" + strPassword;
                String basicAuth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                Map<String, String> params = new HashMap<>();
                // Built from Constant.URL at the moment of the click, so a shortcut or an earlier
                // login reply that changed the base URL decides which server is asked.
                params.put("url", Constant.URL + "token?detail=1&app_type=Android_SIMS");
                params.put("loginbase64", basicAuth);
                params.put("username", strUserName);
                params.put("password", strPassword);

                // The form, the support area and the action bar are hidden and the splash is shown
                // before the request starts, so the splash appears at once. Each failure branch
                // below restores them the other way round.
                linearLayout.setVisibility(View.GONE);
                relSupport.setVisibility(View.GONE);
                relSplash.setVisibility(View.VISIBLE);
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                startAnimation();

                // The callback can arrive after this fragment has left its activity, so both
                // branches check isAdded before touching views or preferences.
                new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false,
                        getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        if (LoginFragment.this.isAdded()) {
                            // The reply text goes to checkResponse, which tells a successful login
                            // from a rejection by the server.
                            checkResponse(result);
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if (LoginFragment.this.isAdded()) {

                            // When the receiver's offline flag is set and the typed pair matches a
                            // saved account (checked through DatabaseHelper.hashPassword of name
                            // and password), the account's stored reply is replayed through
                            // checkResponse as if the server had sent it.
                            if (NetworkChangeReceiver.isOffline) {
                                if (dbHelper.isUserSaved(strUserName, DatabaseHelper.hashPassword(strUserName, strPassword))) {
                                    // The saved row's Token value is what checkResponse parses as
                                    // a complete login reply.
                                    HashMap<String, String> user = dbHelper.getAppUser(strUserName, strPassword);

                                    // The splash is shown again and the bar restarted from 0
                                    // before the replay, because the request that just failed may
                                    // have run long enough for the bar to finish.
                                    linearLayout.setVisibility(View.GONE);
                                    relSupport.setVisibility(View.GONE);
                                    relSplash.setVisibility(View.VISIBLE);
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                                    startAnimation();
                                    checkResponse((user.get("Token")));
                                } else {
                                    // This exact ParseController message, compared ignoring case,
                                    // is replaced by a plainer connection message; any other
                                    // failure text is shown unchanged in the error alert.
                                    if (message.equalsIgnoreCase("Response is empty, Please Try Again Later")) {
                                        displayMessage("Unable to connect to the server. Check your internet connection and try again.");
                                    } else {
                                        displayErrorAlert(message);
                                    }
                                    // Restores the form, the reverse of the earlier switch: splash
                                    // hidden, form, support area and action bar shown.
                                    relSplash.setVisibility(View.GONE);
                                    linearLayout.setVisibility(View.VISIBLE);
                                    relSupport.setVisibility(View.VISIBLE);
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                                }
                            } else {
                                // Same handling when the offline flag is clear, so an online
                                // failure does not fall back to the saved account.
                                if (message.equalsIgnoreCase("Response is empty, Please Try Again Later")) {
                                    displayMessage("Unable to connect to the server. Check your internet connection and try again.");
                                } else {
                                    displayErrorAlert(message);
                                }
                                relSplash.setVisibility(View.GONE);
                                linearLayout.setVisibility(View.VISIBLE);
                                relSupport.setVisibility(View.VISIBLE);
                                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                            }
                        }
                    }
                });
            } else {

                // No network at click time means no request is made. A matching saved account is
                // replayed straight away; otherwise internetError handles it and the form stays
                // visible.
                if (dbHelper.isUserSaved(strUserName, DatabaseHelper.hashPassword(strUserName, strPassword))) {
                    HashMap<String, String> user = dbHelper.getAppUser(strUserName, strPassword);
                    linearLayout.setVisibility(View.GONE);
                    relSupport.setVisibility(View.GONE);
                    relSplash.setVisibility(View.VISIBLE);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                    startAnimation();
                    checkResponse((user.get("Token")));
                } else {

                    internetError();
                }
            }
        }
    }

    /**
     * Handles a login reply, whether live or replayed. A User_Identifier above zero means success:
     * preferences are wiped and refilled, permissions rebuilt, the reply saved, a forced-update
     * check made and the schools passed on. A missing key, a non-numeric value or non-JSON text
     * throws into the single catch, which brings the form back and shows the raw response.
     */
    private void checkResponse(String response) {

        try {

            // Text that is not a JSON object, such as an HTML error page, throws here and is shown
            // verbatim by the catch.
            JSONObject json = new JSONObject(response);
            if (json.has("User_Identifier")) {
                String checkId = json.getString("User_Identifier");
                // The identifier arrives as text. Zero or a negative value takes the rejection
                // branch, and non-numeric text throws NumberFormatException into the catch.
                if (Integer.parseInt(checkId) > 0) {
                    int strID = Integer.parseInt(json.getString("User_Identifier"));
                    // Built from strUserName and strPassword rather than from the reply, so the
                    // stored header matches the pair last typed into the form.
                    String credentials = strUserName + ":" + strPassword;
                    String basicAuth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    String strToken = json.getString("token");
                    String strFullname = json.getString("User_Full_Name");
                    strRoleName = json.getString("Role_Name");
                    // imei ends up holding a base URL. It starts as Windows_URL, is replaced by
                    // URL_PDF_Generator when that is non-empty, and falls back to Constant.URL
                    // when still empty; the result is stored with setURL.
                    String imei = null;
                    imei = getText(json.optString("Windows_URL"));

                    // The preference editor is cleared and committed before the new session is
                    // written, so values left by an earlier user are gone, including the setup
                    // header from onActivityCreated until setBase64 below. The push token belongs
                    // to the device, so it is written straight back.
                    pref.getEditor().clear().commit();
                    pref.setFIREBASE_TOKEN(mToken);
                    pref.clearSchoolArray();
                    pref.removeSchoolNotificationCopyMessage();
                    // optString returns an empty string when Splash_Message is missing, so the
                    // splash text becomes blank and the method carries on.
                    strSplashMessage = json.optString("Splash_Message");

                    // The rendered HTML is what the user sees, while strSplashMessage keeps the
                    // raw text for openLink's link search.
                    tvSplashMessage.setText(Html.fromHtml(strSplashMessage));

                    // A base URL changes only when the reply gives a non-empty value; a missing or
                    // blank URL_Main keeps the current Constant.URL. The field is static, so the
                    // cache fetches started later in this method, and every request after them,
                    // use the new base.
                    if (getText(json.optString("URL_Main")).trim().length() > 0)
                        Constant.URL = json.getString("URL_Main");

                    if (getText(json.optString("URL_Backup")).trim().length() > 0)
                        Constant.URL_BACKUP = json.getString("URL_Backup");

                    // A non-empty URL_PDF_Generator replaces the Windows_URL value read above.
                    if (getText(json.optString("URL_PDF_Generator")).trim().length() > 0)
                        imei = json.getString("URL_PDF_Generator");

                    // The teacher and staff identifiers write the same pair of preferences; when
                    // both are present, the staff values are written second and win.
                    // getEmployeeBranch later builds its URL from this pair.
                    if (getText(json.optString("Teacher_Identifier")).trim().length() > 0) {
                        pref.setTeacherStaffIdentifier(json.getString("Teacher_Identifier"));
                        pref.setTeacherStaff("Teacher");
                    }

                    if (getText(json.optString("Staff_Identifier")).trim().length() > 0) {
                        pref.setTeacherStaffIdentifier(json.getString("Staff_Identifier"));
                        pref.setTeacherStaff("Staff");
                    }

                    // The suspension flag is reset first. It is set only when both dates are
                    // non-empty and the day count from Utils.getDaysBetweenDates(current, due) is
                    // at most Suspension_Limit_Days. With a count of 3 and a limit of "5" the
                    // notice shows; with 6 it stays off. All three keys must exist, or getString
                    // throws into the catch.
                    pref.setShowSuspensionMsg(false);
                    pref.setSuspensionMsg(json.getString("Suspension_Notice_Message"));
                    String limitDays = json.getString("Suspension_Limit_Days");
                    String dueDate = json.getString("Suspension_Due_Date");
                    String currentDate = json.getString("System_Time");

                    // && short-circuits, so the limit is parsed only when both dates are present;
                    // a non-numeric limit with both dates present throws NumberFormatException.
                    if (getText(dueDate).trim().length() > 0 && getText(currentDate).trim().length() > 0 && Utils.getDaysBetweenDates(Utils.getFormatDateAPP(currentDate), Utils.getFormatDateAPP(dueDate)) <= (Integer.valueOf(limitDays))) {
                        pref.setShowSuspensionMsg(true);
                    }

                    // Session fields are written only after the checks above have passed. The
                    // password is stored as the DatabaseHelper hash of name and password, which
                    // the static fetches later pass to isUserSaved.
                    pref.setUserName(strUserName);
                    pref.setUserId(strID);
                    pref.setToken(strToken);
                    pref.setBase64(basicAuth);
                    pref.setUserPassword(DatabaseHelper.hashPassword(strUserName, strPassword));
                    pref.setPREF_FULLNAME(strFullname);
                    pref.setRole(strRoleName);
                    // Falls back to Constant.URL, which may have just been replaced from URL_Main,
                    // when neither URL field gave a value.
                    if (getText(imei).trim().length() == 0)
                        imei = Constant.URL;
                    pref.setURL(imei);
                    // getString throws if First_Login_Indicator is missing; the catch then runs
                    // with the session only partly written.
                    pref.setFirstTimeIndicator(json.getString("First_Login_Indicator"));
                    pref.setFirstLogin(dbHelper.hasNotVersionCode(123));

                    // Saves the whole raw reply with the account. The offline branches of
                    // validateUser and the skip shortcut later replay this text through this
                    // method, so a replay saves the same reply again.
                    dbHelper.saveAppUser(strID, strUserName, strPassword, response);

                    JSONArray appVersions;

                    // Permissions are rebuilt only when the reply carries a roles array; without
                    // one, setRoles is skipped and no permission flag is written here.
                    if (json.has("roles")) {
                        JSONArray roles = json.getJSONArray("roles");

                        setRoles(roles, pref);
                        dbHelper.saveUserOffline();
                    }
                    // Read before the version check, so a missing or non-array School_Identifier
                    // throws into the catch even when no update is needed.
                    JSONArray schoolIdentifier = json.getJSONArray("School_Identifier");
                    // Only the SIMS array inside app_versions is read, and every entry must carry
                    // all four keys or getString throws.
                    if (json.has("app_versions")) {


                        JSONObject app_versions = json.getJSONObject("app_versions");
                        appVersions = app_versions.getJSONArray("SIMS");

                        ArrayList<HashMap<String, String>> listOfAppSources = new ArrayList<HashMap<String, String>>();

                        // An empty SIMS array leaves the list empty, so no version check happens
                        // and the schools load.
                        if (appVersions.length() > 0) {
                            for (int i = 0; i < appVersions.length(); i++) {

                                JSONObject c = appVersions.getJSONObject(i);

                                HashMap<String, String> map = new HashMap<String, String>();
                                // Values are copied as text, so the later checks compare strings;
                                // Force_Update must be the text "true", ignoring case, to force an
                                // update.
                                map.put("Client_Application_Platform", c.getString("Client_Application_Platform"));
                                map.put("Release_App_Version", c.getString("Release_App_Version"));
                                map.put("Current_Version_Indicator", c.getString("Current_Version_Indicator"));
                                map.put("Force_Update", c.getString("Force_Update"));

                                listOfAppSources.add(map);
                            }
                        }


                        // The first Android entry with Current_Version_Indicator 1 decides. If its
                        // release differs from strReleaseNumber (ignoring case) and Force_Update
                        // is "true", the update dialog appears and the method returns without
                        // loading schools; otherwise the loop stops and the schools load. For
                        // example, local "3.4", current "3.5" and Force_Update "false" carries on.
                        if (listOfAppSources.size() > 0) {
                            for (int i = 0; i < listOfAppSources.size(); i++) {

                                HashMap<String, String> map = listOfAppSources.get(i);

                                // && short-circuits, so Current_Version_Indicator is parsed only
                                // for Android entries, and entries for other platforms are
                                // skipped.
                                if (map.get("Client_Application_Platform").equalsIgnoreCase("Android")
                                        && Integer.parseInt(map.get("Current_Version_Indicator")) == 1) {

                                    if (!strReleaseNumber.equalsIgnoreCase(map.get("Release_App_Version"))
                                            && map.get("Force_Update").equalsIgnoreCase("true")) {

                                        // The dialog's only button opens the app's store page.
                                        // Nothing on this path loads the schools, so after a
                                        // forced-update prompt the sign-in does not continue and
                                        // the splash stays behind the dialog.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                        builder.setMessage(getString(R.string.pushmessage_appversion));
                                        builder.setTitle(getString(R.string.simsupdate));
                                        builder.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.telvavan.infoviewsims"));
                                                startActivity(in);

                                            }
                                        });

                                        // Shown right away; the return below leaves the dialog as
                                        // the only next step for this login attempt.
                                        AlertDialog alert = builder.create();
                                        alert.show();

                                        return;

                                    }

                                    // A current Android entry that needs no forced update ends the
                                    // search; later entries are not examined.
                                    break;
                                }
                            }
                        }
                        // Reached when no forced update blocks, and also in the branch below when
                        // app_versions is absent; both continue the same way.
                        getSetSchoolArray(schoolIdentifier);
                    } else {
                        getSetSchoolArray(schoolIdentifier);
                    }

                } else {
                    // The identifier is present but not above zero: the form returns, and the
                    // reply's message is shown under the title Invalid, or the whole reply when it
                    // has no message.
                    relSplash.setVisibility(View.GONE);
                    linearLayout.setVisibility(View.VISIBLE);
                    relSupport.setVisibility(View.VISIBLE);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                    if (json.has("message")) {
                        Utils.showAlert(getActivity(), "Invalid", json.getString("message"));
                    } else {
                        Utils.showAlert(getActivity(), "Invalid", response);
                    }
                }
            } else {
                // A reply with no User_Identifier at all is handled like a rejection.
                relSplash.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
                relSupport.setVisibility(View.VISIBLE);
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                if (json.has("message")) {
                    Utils.showAlert(getActivity(), "Invalid", json.getString("message"));
                } else {
                    Utils.showAlert(getActivity(), "Invalid", response);
                }
            }


        } catch (Exception e) {
            // isAdded guards the view calls because this can run from a late callback; when the
            // fragment is not added, the exception is dropped silently. The alert shows the raw
            // response text, which for a replay is the stored reply.
            if (isAdded()) {
                relSplash.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
                relSupport.setVisibility(View.VISIBLE);
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();

                Utils.showAlert(getActivity(), "Error", response);
                e.printStackTrace();
            }
        }
    }


    /**
     * This method checks for the school array and creates array list for it
     *
     * @param schoolArray array of schools from server
     */
    private void getSetSchoolArray(JSONArray schoolArray) {

        tvSplashMessage.setText(Html.fromHtml(strSplashMessage));

        ArrayList<HashMap<String, String>> listOfSchool = new ArrayList<HashMap<String, String>>();
        // Stays empty unless exactly one school is parsed; only that case passes it to
        // callCachedApis.
        String strSchoolId = "";
        try {
            // With exactly one school, its id, email and name go into preferences. hasBranch is
            // true only when Branch_Indicator equals "1" ignoring case, and false when the key is
            // missing. callCachedApis reads hasBranch, so this has to run first.
            if (schoolArray.length() == 1) {
                JSONObject c = schoolArray.getJSONObject(0);
                strSchoolId = c.getString("School_Identifier");
                String strSchoolEmail = c.getString("School_Email");
                if (c.has("Branch_Indicator")) {
                    hasBranch = c.getString("Branch_Indicator").equalsIgnoreCase("1");
                } else {
                    hasBranch = false;
                }

                pref.setSchoolId(strSchoolId);
                pref.setSchoolEmail(strSchoolEmail);
                pref.setSchoolName(c.getString("School_Name"));
            }

            // With more than one school, each entry is copied into a map and the list is stored
            // with setSCHOOL_ARRAY. optString stores an empty Branch_Indicator when that key is
            // missing, while the other three keys must exist. hasBranch is not set on this path.
            if (schoolArray.length() > 1) {
                for (int i = 0; i < schoolArray.length(); i++) {

                    JSONObject c = schoolArray.getJSONObject(i);

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("School_Identifier", c.getString("School_Identifier"));
                    map.put("School_Name", c.getString("School_Name"));
                    map.put("School_Email", c.getString("School_Email"));
                    map.put("Branch_Indicator", c.optString("Branch_Indicator"));

                    listOfSchool.add(map);

                }
                pref.setSCHOOL_ARRAY(listOfSchool, listOfSchool.size());
            }


        } catch (Exception ex) {
            Utils.showToast(getActivity(), getString(R.string.no_schoolid));
        }

        // An empty array matches neither branch, so nothing further happens: no fetches start and
        // the splash stays up.
        if (schoolArray.length() == 1) {
            // strRoleName was set by checkResponse before it called this method.
            callCachedApis(strSchoolId, strRoleName, getActivity(), pref);
        } else if (schoolArray.length() > 1) {
            // An earlier dialog tagged "dialog" is removed in the same transaction, and the
            // transaction goes on the back stack so Back dismisses the chooser.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            SelectSchoolDialog dialog = SelectSchoolDialog.newInstance();

            // The list reaches the dialog through its static field, read back from preferences,
            // and must be set before show. The target fragment with request code 0 is what
            // onActivityResult matches.
            SelectSchoolDialog.listOfSchool = pref.getSCHOOL_ARRAY();
            dialog.setTargetFragment(LoginFragment.this, 0);
            dialog.show(ft, "dialog");
        }
    }

    /**
     * This method calls the server and downloads the school information
     *
     * @param strSchoolId a user selected school id
     */
    private void callWebServiceForSchoolInfo(String strSchoolId) {
        // Fetches one school's details and updates name, email, logo and hasBranch. The reply is
        // expected to be an array whose first element is the school; an empty array or any parse
        // error is only logged, and onFailed does nothing.
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school?school_id=" + strSchoolId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false,
                "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {

                try {
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject json = jsonArray.getJSONObject(0);

                    // Name and email are updated together, only when School_Name is present;
                    // School_Email must then exist too, or getString throws and the remaining
                    // steps are skipped.
                    if (json.has("School_Name")) {
                        pref.setSchoolName(json.getString("School_Name"));
                        pref.setSchoolEmail(json.getString("School_Email"));
                    }

                    if (json.has("School_Logo")) {
                        // The logo string is passed to Constant.decodeBase64 only when its getText
                        // form is non-empty.
                        if (getText(json.getString("School_Logo")).length() > 0) {

                            Constant.decodeBase64(json.getString("School_Logo"));
                        }
                    }


                    // hasBranch becomes false when the indicator is missing. callCachedApis reads
                    // it, so this has to land before the fetches are chosen.
                    if (json.has("Branch_Indicator")) {
                        hasBranch = json.getString("Branch_Indicator").equalsIgnoreCase("1");
                    } else {
                        hasBranch = false;
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String message) {

            }
        });
    }


    /**
     * This method calls cached school APIs for offline accessibility
     */
    public static void callCachedApis(String strSchoolId, String strRoleName, Activity context, UserPreference pref) {
        // Starts asynchronous fetches that run independently and finish in any order. Parent gets
        // only the signature; Security gets branches when hasBranch is set, then terms, employees
        // and the signature; any other role gets the full list. getSignature appears in every
        // branch and ends the splash, so MainActivity can open before the other fetches have
        // returned. strRoleName must not be null, since a switch on a null String throws.
        switch (strRoleName) {
            // Role names are matched exactly and case-sensitively here, unlike the ignoring-case
            // role checks in getTeacher and getEmployee.
            case "Parent":
                getSignature(strSchoolId, context, pref);
                break;
            case "Security":
                // hasBranch is read once, at this point; a later change does not start a branch
                // fetch.
                if (hasBranch) {
                    getBranch(strSchoolId, context, pref);
                }
                getTerm(strSchoolId, context, pref);
                getEmployee(strSchoolId, context, pref);
                getSignature(strSchoolId, context, pref);
                break;
            // Covers every other role name, including the teacher roles, which also get their own
            // classroom and course data through getEmployee.
            default:
                if (hasBranch) {
                    getBranch(strSchoolId, context, pref);
                }
                // The order of these calls only decides when each request starts; the replies come
                // back in any order.
                getStudents(strSchoolId, context, pref);
                getTerm(strSchoolId, context, pref);
                getClassroom(strSchoolId, context, pref);
                getEmployee(strSchoolId, context, pref);
                getBillItems(strSchoolId, context, pref);
                getCurrency(strSchoolId, context, pref);
                getSchoolGroups(strSchoolId, context, pref);
                getCourse(strSchoolId, context, pref);
                getTeacher(strSchoolId, context, pref);
                getExpenseAccountType(strSchoolId, context, pref);
                getBankAccount(strSchoolId, context, pref);
                getSignature(strSchoolId, context, pref);
                getChildDevCategory(strSchoolId, context, pref);
                getSchoolNetworkCache(strSchoolId, context, pref);
                getAssessmentTypeList(strSchoolId, context, pref);
                getMedicalConditionsList(strSchoolId, context, pref);
        }
    }

    /**
     * Writes one value to every flag listed. setRoles calls it with false to start from nothing,
     * and the skip shortcut calls it with true. A flag missing from this list is touched by
     * neither.
     */
    private static void setPermissions(boolean status, UserPreference pref) {
        pref.setPERMISSION_SETTINGS(status);
        pref.setPERMISSION_ADMINISTRATION(status);
        pref.setPERMISSION_NOTIFICATION(status);
        pref.setPERMISSION_COURSEMANAGEMENT(status);
        pref.setPERMISSION_STUDENTMANAGEMENT(status);
        pref.setPERMISSION_STAFFTEACHERMANAGEMENT(status);
        pref.setPERMISSION_FINANCIALMANAGEMENT(status);
        pref.setPERMISSION_CLASSROOMMANAGEMENT(status);
        pref.setPERMISSION_CRECHENURSERYMANAGEMENT(status);
        pref.setPERMISSION_REPORTMANAGEMENT(status);
        pref.setPERMISSION_INVENTORYMANAGEMENT(status);
        pref.setPERMISSION_PARENTMESSAGEBOARD(status);
        pref.setPERMISSION_BUYSMSREQUESTSUPPORT(status);
        pref.setPERMISSION_OFFLINEDRAFTS(status);
        pref.setPERMISSION_MYPROFILE(status);
        pref.setPERMISSION_SYNCTOSERVER(status);
        pref.setPERMISSION_MYACTIVITY(status);
        pref.setPERMISSION_LOCALDATACACHE(status);
        pref.setPERMISSION_AUTOSYNCTOSERVER(status);
        pref.setPERMISSION_MYMESSAGES(status);
        pref.setPERMISSION_MYLOGINAUDIT(status);
        pref.setPERMISSION_MYACTIVITYREPORT(status);
        pref.setPERMISSION_MYPAYSLIP(status);
        pref.setPERMISSION_MYATTENDANCE(status);
        pref.setPERMISSION_GBOOKACCOUNT(status);
        pref.setPERMISSION_UPDATESCHOOLPROFILE(status);
        pref.setPERMISSION_UPDATEOTHERUSERPROFILE(status);
        pref.setPERMISSION_SETUPNEWINVOICE(status);
        pref.setPERMISSION_SETUPNEWVENDOR(status);
        pref.setPERMISSION_SETUPNEWEXPENSEACCOUNT(status);
        pref.setPERMISSION_GENERATEFINALREPORT(status);
        pref.setPERMISSION_VIEWFINALREPORT(status);
        pref.setPERMISSION_SENDFINALREPORT(status);
        pref.setPERMISSION_SCHOOLNOTIFICATIONHISTORY(status);
        pref.setPERMISSION_ADDNEWSCHOOLTERM(status);
        pref.setPERMISSION_CREATESCHOOLCALENDAR(status);
        pref.setPERMISSION_GENERATEMANUALFINALREPORT(status);
        pref.setPERMISSION_UPDATEVENDOR(status);
        pref.setPERMISSION_SCHOOLCANTEEN(status);
        pref.setPERMISSION_SCHOOLCANTEENREVIEW(status);
        pref.setPERMISSION_SCHOOLNOTIFICATIONREPORT(status);
        pref.setPERMISSION_APPROVERSIGNATURE(status);
        pref.setPERMISSION_SCHOOLNOTIFICATIONSUMMARY(status);
        pref.setPERMISSION_SCHOOLTERMREVIEW(status);
        pref.setPERMISSION_UPDATESCHOOLTERM(status);
        pref.setPERMISSION_SWITCHSCHOOLACCOUNT(status);
        pref.setPERMISSION_CREATESTAFFTEACHERLOGIN(status);
        pref.setPERMISSION_GBOOKSTATUSREVIEW(status);
        pref.setPERMISSION_RESENDLGLOGIN(status);
        pref.setPERMISSION_FINALREPORTSTATUS(status);
        pref.setPERMISSION_CREATESCHOOLGROUP(status);
        pref.setPERMISSION_REVIEWSCHOOLGROUP(status);
        pref.setPERMISSION_UPDATESCHOOLGROUP(status);
        pref.setPERMISSION_VIEWASSESSMENTREPORT(status);
        pref.setPERMISSION_SENDPROGRESSREPORT(status);
        pref.setPERMISSION_DAILYATTENDANCESUMMARY(status);
        pref.setPERMISSION_BULKPDFSTATUS(status);
        pref.setPERMISSION_USERACCOUNTS(status);
        pref.setPERMISSION_COPYSCHOOLCANTEEN(status);
        pref.setPERMISSION_SCHOOLMESSAGETEMPLATE(status);
        pref.setPERMISSION_EMPLOYEEACCOUNTSTATUS(status);
        pref.setPERMISSION_SCHOOLFINANCIALACCOUNT(status);
        pref.setPERMISSION_FINALREPORTGPA(status);
        pref.setPERMISSION_PROGRESSREPORTGPA(status);
        pref.setPERMISSION_FINALREPORTQUALITYCHECK(status);
        pref.setPERMISSION_CREATEPICKUPPERSON(status);
        pref.setPERMISSION_PUSHNOTIFICATIONSETTINGS(status);
        pref.setPERMISSION_CREATEORGANIZATION(status);
        pref.setPERMISSION_REVIEWORGANIZATION(status);
        pref.setPERMISSION_SCHOOLNETWORK(status);
        pref.setPERMISSION_SETUPCLASSROOMINVOICEITEMS(status);
        pref.setPERMISSION_SETUPSTUDENTINVOICEITEMS(status);
        pref.setPERMISSION_REVIEWSCHOOLINVOICEITEMS(status);
        pref.setPERMISSION_BACKENDSERVICESETTINGS(status);
        pref.setPERMISSION_CREATESCHOOLGRADINGSCALE(status);
        pref.setPERMISSION_FINALREPORTANALYSIS(status);
        pref.setPERMISSION_BECEFORCASTER(status);
        pref.setPERMISSION_STUDENTNOTIFICATIONLIMIT(status);
        pref.setPERMISSION_SCHOOLDAILYACTIVITYSUMMARY(status);
        pref.setPERMISSION_CANTEENFEEDINGMGMT(status);
        pref.setPERMISSION_REVIEWSCHOOLGRADINGSCALE(status);
        pref.setPERMISSION_UPDATESCHOOLGRADINGSCALE(status);
        pref.setPERMISSION_STUDENTNOTIFICATIONHISTORY(status);
        pref.setPERMISSION_SETUPSCHOOLCURRENCY(status);
        pref.setPERMISSION_FINALREPORTSUBJECTCOMMENT(status);
        pref.setPERMISSION_FINALREPORTSUBJECTTRAITS(status);
        pref.setPERMISSION_STUDENTFINALREPORTLOCK(status);
        pref.setPERMISSION_FINALREPORTSUBJECTPOSITION(status);
        pref.setPERMISSION_EXPORTANNUALREPORTPDF(status);
        pref.setPERMISSION_NEWCOURSESETUP(status);
        pref.setPERMISSION_SHOWAVAILABLECOURSE(status);
        pref.setPERMISSION_COURSETEACHERLINK(status);
        pref.setPERMISSION_UPDATECOURSE(status);
        pref.setPERMISSION_ASSIGNCOURSECATEGORY(status);
        pref.setPERMISSION_ASSIGNCOURSECATEGORYUPDATE(status);
        pref.setPERMISSION_ENROLLMENT(status);
        pref.setPERMISSION_STUDENTSEARCH(status);
        pref.setPERMISSION_STUDENTPOPULATIONS(status);
        pref.setPERMISSION_MOVESTUDENTS(status);
        pref.setPERMISSION_SEARCHINACTIVESTUDENTS(status);
        pref.setPERMISSION_STUDENTSBYGROUP(status);
        pref.setPERMISSION_STUDENTADMISSIONREPORT(status);
        pref.setPERMISSION_ASSIGNSTUDENTGROUP(status);
        pref.setPERMISSION_MOVESTUDENTGROUP(status);
        pref.setPERMISSION_REMOVESTUDENTFROMGROUP(status);
        pref.setPERMISSION_ASSIGNSTUDENTCOURSE(status);
        pref.setPERMISSION_MOVESTUDENTCOURSE(status);
        pref.setPERMISSION_REMOVESTUDENTCOURSE(status);
        pref.setPERMISSION_STUDENTBYCOURSE(status);
        pref.setPERMISSION_STUDENTAWARD(status);
        pref.setPERMISSION_CREATESTUDENTTRANSCRIPT(status);
        pref.setPERMISSION_STUDENTTRANSCRIPTSTATUS(status);
        pref.setPERMISSION_UPDATESTUDENTTRANSCRIPT(status);
        pref.setPERMISSION_CREATEIGCSETRANSCRIPT(status);
        pref.setPERMISSION_UPDATESTUDENTAWARD(status);
        pref.setPERMISSION_REVIEWSTUDENTAWARD(status);
        pref.setPERMISSION_PICKUPANDROPOFF(status);
        pref.setPERMISSION_STUDENTDAILYACTIVITY(status);
        pref.setPERMISSION_REVIEWSTUDENTDAILYACTIVITY(status);
        pref.setPERMISSION_ADDSTUDENTMEDICALCONDITION(status);
        pref.setPERMISSION_UPDATESTUDENTMEDICALCONDITION(status);
        pref.setPERMISSION_STUDENTMEDICALHISTORY(status);
        pref.setPERMISSION_STUDENTPICKUPDROPOFFLOG(status);
        pref.setPERMISSION_SENDSTUDENTTRANSCRIPTNOTIFICATION(status);
        pref.setPERMISSION_VERIFYDROPOFFPERSON(status);
        pref.setPERMISSION_HOUSEHOLDREPORT(status);
        pref.setPERMISSION_STUDENTACTIVEINACTIVEREASON(status);
        pref.setPERMISSION_NEWTEACHERSETUP(status);
        pref.setPERMISSION_NEWSTAFFSETUP(status);
        pref.setPERMISSION_TEACHERPERFORMANCE(status);
        pref.setPERMISSION_TEACHERATTENDANCE(status);
        pref.setPERMISSION_STAFFNOTICE(status);
        pref.setPERMISSION_MOVESTAFFTEACHERGROUP(status);
        pref.setPERMISSION_REMOVESTAFFTEACHERGROUP(status);
        pref.setPERMISSION_ASSIGNSTUDENTGROUP(status);
        pref.setPERMISSION_STAFFTEACHERBYGROUP(status);
        pref.setPERMISSION_SEARCHINACTIVEEMPLOYEES(status);
        pref.setPERMISSION_LESSONNOTES(status);
        pref.setPERMISSION_LESSONNOTESHEADTEACHER(status);
        pref.setPERMISSION_EMPLOYEESETUP(status);
        pref.setPERMISSION_UPDATELESSONNOTES(status);
        pref.setPERMISSION_REVIEWLESSONNOTES(status);
        pref.setPERMISSION_EMPLOYEELOGINAUDIT(status);
        pref.setPERMISSION_EMPLOYEEACTIVITYREPORT(status);
        pref.setPERMISSION_EMPLOYEEGROUP(status);
        pref.setPERMISSION_WEEKLYWORKPLAN(status);
        pref.setPERMISSION_WEEKLYWORKPLANREVIEW(status);
        pref.setPERMISSION_UPDATEWEEKLYWORKPLAN(status);
        pref.setPERMISSION_LESSONPLANNER(status);
        pref.setPERMISSION_SCHEMEOFWORKREVIEW(status);
        pref.setPERMISSION_UPDATESCHEMEOFWORK(status);
        pref.setPERMISSION_DAILYSCHEMEOFWORK(status);
        pref.setPERMISSION_WEEKLYSCHEMEOFOWORK(status);
        pref.setPERMISSION_YEARLYSCHEMEOFWORK(status);
        pref.setPERMISSION_SEARCHEMPLOYEE(status);
        pref.setPERMISSION_EMPLOYEEEVALUATION(status);
        pref.setPERMISSION_REVIEWEMPLOYEEEVALUATION(status);
        pref.setPERMISSION_UPDATEEMPLOYEEEVALUATION(status);
        pref.setPERMISSION_SENDEMPLOYEEEVALUATIION(status);
        pref.setPERMISSION_EXPORTEMPLOYEEEVALUATION(status);
        pref.setPERMISSION_GENERATEEMPLOYEEEVALUATION(status);
        pref.setPERMISSION_SCANEMPLOYEEIDCARD(status);
        pref.setPERMISSION_CREATEINVOICEBILL(status);
        pref.setPERMISSION_CREATESELECTIVEINVOICEBILL(status);
        pref.setPERMISSION_PAYINVOICEBILL(status);
        pref.setPERMISSION_ONDEMANDPAYMENT(status);
        pref.setPERMISSION_RECORDEXPENSE(status);
        pref.setPERMISSION_INVOICEBILLREPORT(status);
        pref.setPERMISSION_SCHOOLREVENUEREPORT(status);
        pref.setPERMISSION_SCHOOLREVENUEDETAILSPOPUP(status);
        pref.setPERMISSION_SCHOOLEXPENSEREPORT(status);
        pref.setPERMISSION_REVENUEEXPENSEREPORT(status);
        pref.setPERMISSION_PAYROLLREPORT(status);
        pref.setPERMISSION_CASHFLOWSSTATEMENT(status);
        pref.setPERMISSION_BALANCESHEET(status);
        pref.setPERMISSION_PROFITLESSSTATEMENT(status);
        pref.setPERMISSION_UPDATEPAYMENTDETAILS(status);
        pref.setPERMISSION_UPDATEBILLDETAILS(status);
        pref.setPERMISSION_BADDEBTSREPORT(status);
        pref.setPERMISSION_BILLITEMPAYMENTHISTORY(status);
        pref.setPERMISSION_BILLITEMINVOICEBILLREPORT(status);
        pref.setPERMISSION_BANKACTIVITYREPORT(status);
        pref.setPERMISSION_SENDEDITBILLNOTIFICATION(status);
        pref.setPERMISSION_RESENDBILLNOTIFICATION(status);
        pref.setPERMISSION_RESENDPAYMENTNOTIFICATION(status);
        pref.setPERMISSION_EXPORTDATA(status);
        pref.setPERMISSION_DELETEUNPAIDBILLS(status);
        pref.setPERMISSION_ADVANCEPAYMENTREPORT(status);
        pref.setPERMISSION_COPYBILL(status);
        pref.setPERMISSION_SENDBILLNOTIFICATION(status);
        pref.setPERMISSION_SELECTIVEONDEMANDPAYMENT(status);
        pref.setPERMISSION_PAYINVOICEBILLITEM(status);
        pref.setPERMISSION_VIEWPATMENTRECEIPT(status);
        pref.setPERMISSION_LINEITEMONDEMANDPAYMENT(status);
        pref.setPERMISSION_PAYMENTS(status);
        pref.setPERMISSION_UPDATEMULTIPLELINEITEMS(status);
        pref.setPERMISSION_FINANCIALREPORTS(status);
        pref.setPERMISSION_FINANCIALSTATEMENTS(status);
        pref.setPERMISSION_DAILYFEERECON(status);
        pref.setPERMISSION_PAYEXPENSE(status);
        pref.setPERMISSION_PAYMENTHISTORY(status);
        pref.setPERMISSION_DELETEUNPAIDEXPENSE(status);
        pref.setPERMISSION_FUNDSTRANSFER(status);
        pref.setPERMISSION_FINANCIALACCOUNTHISTORY(status);
        pref.setPERMISSION_FUNDSTRANSFERREPORT(status);
        pref.setPERMISSION_RECORDREVENUE(status);
        pref.setPERMISSION_STUDENTFINANCIALSTATEMENT(status);
        pref.setPERMISSION_RECEIVEREVENUE(status);
        pref.setPERMISSION_VOUCHERREPORT(status);
        pref.setPERMISSION_VOUCHERREPORTBUTTON(status);
        pref.setPERMISSION_DAILYTRANSACTIONREPORT(status);
        pref.setPERMISSION_DELETEEXPENSE(status);
        pref.setPERMISSION_SCHOOLREVENUESUMMARYREPORT(status);
        pref.setPERMISSION_STUDENTBALANCES(status);
        pref.setPERMISSION_CHARTOFACCOUNTS(status);
        pref.setPERMISSION_DAILYFINANCIALSUMMARY(status);
        pref.setPERMISSION_BULKSTUDENTBILLING(status);
        pref.setPERMISSION_FIXEDASSET(status);
        pref.setPERMISSION_FIXEDASSETREPORT(status);
        pref.setPERMISSION_DEPRECIATIONSCHEDULE(status);
        pref.setPERMISSION_UPDATEDEPRECIATIONSCHEDULE(status);
        pref.setPERMISSION_FINANCIALACCOUNTBALANCE(status);
        pref.setPERMISSION_ACCOUNTPAYABLEREPORT(status);
        pref.setPERMISSION_INVOICEBILLAGEREPORT(status);
        pref.setPERMISSION_FUNDSTRANSFERREVERSAL(status);
        pref.setPERMISSION_UPDATEEXPENSE(status);
        pref.setPERMISSION_CHARTOFACCOUNTBALANCE(status);
        pref.setPERMISSION_HOUSEHOLDBILLING(status);
        pref.setPERMISSION_PAYROLLMANAGEMENT(status);
        pref.setPERMISSION_CREATEEMPLOYEEPAYROLL(status);
        pref.setPERMISSION_REVIEWEMPLOYEEPAYROLL(status);
        pref.setPERMISSION_CREATEEMPLOYEEPAYROLLDETAILS(status);
        pref.setPERMISSION_REVIEWEMPLOYEEPAYROLLDETAILS(status);
        pref.setPERMISSION_UPDATEEMPLOYEEPAYROLLDETAILS(status);
        pref.setPERMISSION_CREATEPAYROLLDEDUCTADD(status);
        pref.setPERMISSION_REVIEWPAYROLLDEDUCTADD(status);
        pref.setPERMISSION_UPDATEPAYROLLDEDUCTADD(status);
        pref.setPERMISSION_GENERATEPAYSLIPPDF(status);
        pref.setPERMISSION_SENDPAYROLLNOTIFICATION(status);
        pref.setPERMISSION_PAYROLLSUMMARRYREPORT(status);
        pref.setPERMISSION_PAYROLLSUMMARRYREPORT_NNS(status);
        pref.setPERMISSION_BULKPAYROLLPROCESSING(status);
        pref.setPERMISSION_EMPLOYEEADDITIONDEDUCTION(status);
        pref.setPERMISSION_SETUPEMPLOYEELOANTERMS(status);
        pref.setPERMISSION_RECORDLOAN(status);
        pref.setPERMISSION_PAYROLLPAYMENT(status);
        pref.setPERMISSION_PAYROLLREPORTSEXPORT(status);
        pref.setPERMISSION_APPLYADVANCEPAYMENT(status);
        pref.setPERMISSION_PAYROLLLATENESSCHARGE(status);
        pref.setPERMISSION_NEWCLASSROOMSETUP(status);
        pref.setPERMISSION_ATTENDANCE(status);
        pref.setPERMISSION_GRADES(status);
        pref.setPERMISSION_CLASSROOMNOTIFICATION(status);
        pref.setPERMISSION_STUDENTSBYCLASSROOM(status);
        pref.setPERMISSION_RAWGRADERECORDING(status);
        pref.setPERMISSION_GRADESREVIEW(status);
        pref.setPERMISSION_CLASSNOTIFICATIONHISTORY(status);
        pref.setPERMISSION_SENDGRADENOTIFICATION(status);
        pref.setPERMISSION_SENDRAWGRADENOTIFICATION(status);
        pref.setPERMISSION_MANUALFINALMARKREVIEW(status);
        pref.setPERMISSION_MANUALFINALMARKENTRY(status);
        pref.setPERMISSION_EDITGRADE(status);
        pref.setPERMISSION_CLASSROOMREVIEW(status);
        pref.setPERMISSION_UPDATECLASSROOM(status);
        pref.setPERMISSION_ATTENDANCEREVIEW(status);
        pref.setPERMISSION_CLASSPERFORMANCEREPORT(status);
        pref.setPERMISSION_ASSIGNGRADE(status);
        pref.setPERMISSION_SENDATTENDANCENOTIFICATION(status);
        pref.setPERMISSION_ADDADDITIONALDETAILS(status);
        pref.setPERMISSION_ATTENDANCEBYSUBJECTREVIEW(status);
        pref.setPERMISSION_ATTENDANCEUPDATE(status);
        pref.setPERMISSION_ATTENDANCEBYSUBJECTUPDATE(status);
        pref.setPERMISSION_DELETEGRADES(status);
        pref.setPERMISSION_DELETEATTENDANCE(status);
        pref.setPERMISSION_STUDENTFINALMARKREVIEW(status);
        pref.setPERMISSION_GENERATEPROGRESSREPORT(status);
        pref.setPERMISSION_REVIEWPROGRESSREPORT(status);
        pref.setPERMISSION_EDITPROGRESSREPORT(status);
        pref.setPERMISSION_COPYCLASSROOMSCHEDULE(status);
        pref.setPERMISSION_BULKGRADEEDIT(status);
        pref.setPERMISSION_RECORDSTUDENTFINALGRADE(status);
        pref.setPERMISSION_RECORDSTUDENTBEHAVIOR(status);
        pref.setPERMISSION_RECORDSTUDENTPROFILE(status);
        pref.setPERMISSION_REVIEWSTUDENTFINALGRADE(status);
        pref.setPERMISSION_REVIEWSTUDENTBEHAVIOR(status);
        pref.setPERMISSION_REVIEWSTUDENTATTENDANCE(status);
        pref.setPERMISSION_REVIEWSTUDENTGRADES(status);
        pref.setPERMISSION_UPDATESTUDENTPROFILE(status);
        pref.setPERMISSION_STUDENTPROFILE(status);
        pref.setPERMISSION_SENDBEHAVIORNOTIFICATION(status);
        pref.setPERMISSION_DELETEBEHAVIOR(status);
        pref.setPERMISSION_CHILDDEVELOPMENTASSESSMENT(status);
        pref.setPERMISSION_CLASSDEVELOPMENTASSESSMENT(status);
        pref.setPERMISSION_NURSERYCRECHEGRADERECORDING(status);
        pref.setPERMISSION_RESENDGRADENOTIFICATION(status);
        pref.setPERMISSION_CRECHEASSESSMENTEDIT(status);
        pref.setPERMISSION_NURSERYCRECHEGRADERECORDINGREVIEW(status);
        pref.setPERMISSION_NURSERYCRECHEGRADERECORDINGEDIT(status);
        pref.setPERMISSION_CRECHEASSESSMENTREVIEW(status);
        pref.setPERMISSION_DELETECHILDASSESSMENT(status);
        pref.setPERMISSION_ADDCHILDASSESSMENTCATEGORY(status);
        pref.setPERMISSION_DEVELOPMENTCATEGORYREVIEW(status);
        pref.setPERMISSION_ASSIGNCLASSCATEGORY(status);
        pref.setPERMISSION_UPDATECHILDDEVELOPMENTCATEGORY(status);
        pref.setPERMISSION_CHILDASSESSMENTREPORT(status);
        pref.setPERMISSION_CHILDASSESSMENTNOTIFICATION(status);
        pref.setPERMISSION_VIEWPROGRESSREPORT(status);
        pref.setPERMISSION_PROGRESSREPORTSTATUS(status);
        pref.setPERMISSION_STUDENTPROMOTION(status);
        pref.setPERMISSION_FINALREPORTBROADSHEET(status);
        pref.setPERMISSION_EXPORTPROGRESSREPORTPDF(status);
        pref.setPERMISSION_EXCLUDESTUDENTFROMREPORT(status);
        pref.setPERMISSION_INVENTORYITEMS(status);
        pref.setPERMISSION_INVENTORYCATEGORIES(status);
        pref.setPERMISSION_CREATEINVENTORYCATEGORY(status);
        pref.setPERMISSION_UPDATEINVENTORYITEM(status);
        pref.setPERMISSION_UPDATEINVENTORYCATEGORY(status);
        pref.setPERMISSION_INVENTORYITEMHISTORY(status);
        pref.setPERMISSION_INVENTORYSTOCKSALES(status);
        pref.setPERMISSION_INVENTORYBYVENDOR(status);
        pref.setPERMISSION_VIEWPARENTMESSAGE(status);
        pref.setPERMISSION_VIEWSCHOOLPARTNERMESSAGES(status);
        pref.setPERMISSION_BUYSMSEMAIL(status);
        pref.setPERMISSION_REQUESTSUPPORT(status);
        pref.setPERMISSION_PAYMENTHISTORYEXPORT(status);
        pref.setPERMISSION_INVOICEBILLLEXPORT(status);
        pref.setPERMISSION_BILLITEMINVOICEEXPORT(status);
        pref.setPERMISSION_BILLITEMPAYMENTEXPORT(status);
        pref.setPERMISSION_SCHOOLREVENUEEXPORT(status);
        pref.setPERMISSION_SCHOOLEXPENSEEXPORT(status);
        pref.setPERMISSION_CASHFLOWEXPORT(status);
        pref.setPERMISSION_ADVANCEPAYMENTEXPORT(status);
        pref.setPERMISSION_UNBILLEDSTUDENTSEXPORT(status);
        pref.setPERMISSION_BADDEPTSEXPORT(status);
        pref.setPERMISSION_BANKACTIVITIESEXPORT(status);
        pref.setPERMISSION_FINALREPORTEXPORT(status);
        pref.setPERMISSION_PROGRESSREPORTEXPORT(status);
        pref.setPERMISSION_GENERATEPAYSLIPEXPORT(status);
        pref.setPERMISSION_PAYROLLSUMMARYEXPORT(status);
        pref.setPERMISSION_ATTENDANCEEXPORT(status);
        pref.setPERMISSION_GRADEEXPORT(status);
        pref.setPERMISSION_STUDENTTRANSCRIPTEXPORT(status);
        pref.setPERMISSION_PROFITANDLOSSEXPORT(status);
        pref.setPERMISSION_STUDENTBYCLASSEXPORT(status);
        pref.setPERMISSION_CLASSROOMREVIEWEXPORT(status);
        pref.setPERMISSION_PAYBILLDATEPICKER(status);
        pref.setPERMISSION_PAYBILLITEMDATEPICKER(status);
        pref.setPERMISSION_PAYEXPENSEDATEPICKER(status);
        pref.setPERMISSION_RECORDEXPENSEDATEPICKER(status);
        pref.setPERMISSION_ONDEMANDDATEPICKER(status);
    }


    /**
     * This method fills roles and permissions
     *
     * @param roles roles from server
     */
    public static void setRoles(JSONArray roles, UserPreference pref) {
        // Starting from all false means a resource the reply omits, or sends with any value other
        // than "1", ends up denied. Some flags set below, such as notification settings,
        // management daily report, unbilled students, staff attendance, attendance summary report,
        // assign staff group, student mini profile, classroom schedule, child assessment review
        // and record inventory, have no call in setPermissions, so this reset leaves them as they
        // were.
        setPermissions(false, pref);
        // One try covers the whole loop. A bad entry stops processing there: earlier entries are
        // applied, later ones are not, and their flags remain false.
        try {
            for (int i = 0; i < roles.length(); i++) {
                JSONObject object = roles.getJSONObject(i);
                // Only the resource name is trimmed. Matching below is exact and case-sensitive,
                // so "settings" or a name with a double inner space grants nothing.
                String resourceName = object.getString("Client_Application_Resource_Name").trim();
                // Permission_Value is read as text and must be exactly "1"; values such as "true",
                // "01" or " 1" leave the flag false.
                String value = object.getString("Permission_Value");

                if (value.equals("1")) {
                    // Every check is a separate if, so all comparisons run for every entry, and
                    // each name can only set the flag written next to its exact text.
                    if (resourceName.equals("Settings")) {
                        pref.setPERMISSION_SETTINGS(true);
                    }
                    if (resourceName.equals("Administration")) {
                        pref.setPERMISSION_ADMINISTRATION(true);
                    }
                    if (resourceName.equals("Notification")) {
                        pref.setPERMISSION_NOTIFICATION(true);
                    }
                    if (resourceName.equals("Course Management")) {
                        pref.setPERMISSION_COURSEMANAGEMENT(true);
                    }
                    if (resourceName.equals("Student Management")) {
                        pref.setPERMISSION_STUDENTMANAGEMENT(true);
                    }
                    if (resourceName.equals("Staff/Teacher Management")) {
                        pref.setPERMISSION_STAFFTEACHERMANAGEMENT(true);
                    }
                    if (resourceName.equals("Financial Management")) {
                        pref.setPERMISSION_FINANCIALMANAGEMENT(true);
                    }
                    if (resourceName.equals("Classroom Management")) {
                        pref.setPERMISSION_CLASSROOMMANAGEMENT(true);
                    }
                    if (resourceName.equals("CrecheNursery Management")) {
                        pref.setPERMISSION_CRECHENURSERYMANAGEMENT(true);
                    }
                    if (resourceName.equals("Report Management")) {
                        pref.setPERMISSION_REPORTMANAGEMENT(true);
                    }
                    if (resourceName.equals("Inventory Management")) {
                        pref.setPERMISSION_INVENTORYMANAGEMENT(true);
                    }
                    if (resourceName.equals("Parent Message Board")) {
                        pref.setPERMISSION_PARENTMESSAGEBOARD(true);
                    }
                    // This combined resource has its own flag, separate from the later "Buy
                    // SMS/Email" and "Request Support" entries.
                    if (resourceName.equals("Buy SMS/Request Support")) {
                        pref.setPERMISSION_BUYSMSREQUESTSUPPORT(true);
                    }
                    if (resourceName.equals("Offline Drafts")) {
                        pref.setPERMISSION_OFFLINEDRAFTS(true);
                    }
                    if (resourceName.equals("My Profile")) {
                        pref.setPERMISSION_MYPROFILE(true);
                    }
                    if (resourceName.equals("Sync To Server")) {
                        pref.setPERMISSION_SYNCTOSERVER(true);
                    }
                    if (resourceName.equals("My Activity")) {
                        pref.setPERMISSION_MYACTIVITY(true);
                    }
                    // The resource text reads "Local Cache Data" while the flag is LOCALDATACACHE;
                    // when adding a resource, search by its text, not by the flag name.
                    if (resourceName.equals("Local Cache Data")) {
                        pref.setPERMISSION_LOCALDATACACHE(true);
                    }
                    if (resourceName.equals("Auto Sync To Server")) {
                        pref.setPERMISSION_AUTOSYNCTOSERVER(true);
                    }
                    if (resourceName.equals("My Login Audit")) {
                        pref.setPERMISSION_MYLOGINAUDIT(true);
                    }
                    if (resourceName.equals("My Messages")) {
                        pref.setPERMISSION_MYMESSAGES(true);
                    }
                    if (resourceName.equals("My Activity Report")) {
                        pref.setPERMISSION_MYACTIVITYREPORT(true);
                    }
                    if (resourceName.equals("My Payslip")) {
                        pref.setPERMISSION_MYPAYSLIP(true);
                    }
                    if (resourceName.equals("My Attendance")) {
                        pref.setPERMISSION_MYATTENDANCE(true);
                    }
                    // The gBook account resource maps to GBOOKACCOUNT; the status review entry
                    // further down uses lowercase "gbook" and must be matched with that exact
                    // casing.
                    if (resourceName.equals("Setup Parent gBook Account")) {
                        pref.setPERMISSION_GBOOKACCOUNT(true);
                    }
                    if (resourceName.equals("Update School Profile")) {
                        pref.setPERMISSION_UPDATESCHOOLPROFILE(true);
                    }
                    if (resourceName.equals("Update Other User Profile")) {
                        pref.setPERMISSION_UPDATEOTHERUSERPROFILE(true);
                    }
                    if (resourceName.equals("Setup New Invoice/Bill Item")) {
                        pref.setPERMISSION_SETUPNEWINVOICE(true);
                    }
                    if (resourceName.equals("Setup New Vendor")) {
                        pref.setPERMISSION_SETUPNEWVENDOR(true);
                    }
                    if (resourceName.equals("Setup New Expense Account")) {
                        pref.setPERMISSION_SETUPNEWEXPENSEACCOUNT(true);
                    }
                    if (resourceName.equals("Generate Final Report")) {
                        pref.setPERMISSION_GENERATEFINALREPORT(true);
                    }
                    if (resourceName.equals("View Final Report")) {
                        pref.setPERMISSION_VIEWFINALREPORT(true);
                    }
                    if (resourceName.equals("Send Final Report")) {
                        pref.setPERMISSION_SENDFINALREPORT(true);
                    }
                    if (resourceName.equals("School Notification History")) {
                        pref.setPERMISSION_SCHOOLNOTIFICATIONHISTORY(true);
                    }
                    if (resourceName.equals("Add New School Term")) {
                        pref.setPERMISSION_ADDNEWSCHOOLTERM(true);
                    }
                    if (resourceName.equals("Create School Calendar")) {
                        pref.setPERMISSION_CREATESCHOOLCALENDAR(true);
                    }
                    if (resourceName.equals("Generate Manual Final Report")) {
                        pref.setPERMISSION_GENERATEMANUALFINALREPORT(true);
                    }
                    // NOTIFICATIONSETTINGS is a different flag from PUSHNOTIFICATIONSETTINGS,
                    // which is set by "Push Notification Settings" further down.
                    if (resourceName.equals("Notification Settings")) {
                        pref.setPERMISSION_NOTIFICATIONSETTINGS(true);
                    }
                    if (resourceName.equals("Management Daily Report")) {
                        pref.setPERMISSION_MANAGEMENTDAILYREPORT(true);
                    }
                    if (resourceName.equals("Update Vendor")) {
                        pref.setPERMISSION_UPDATEVENDOR(true);
                    }
                    if (resourceName.equals("School Canteen")) {
                        pref.setPERMISSION_SCHOOLCANTEEN(true);
                    }
                    if (resourceName.equals("School Canteen Review")) {
                        pref.setPERMISSION_SCHOOLCANTEENREVIEW(true);
                    }
                    if (resourceName.equals("School Notification Report")) {
                        pref.setPERMISSION_SCHOOLNOTIFICATIONREPORT(true);
                    }
                    if (resourceName.equals("School Notification Summary")) {
                        pref.setPERMISSION_SCHOOLNOTIFICATIONSUMMARY(true);
                    }
                    if (resourceName.equals("Approver Signature")) {
                        pref.setPERMISSION_APPROVERSIGNATURE(true);
                    }
                    if (resourceName.equals("School Term Review")) {
                        pref.setPERMISSION_SCHOOLTERMREVIEW(true);
                    }
                    if (resourceName.equals("Update School Term")) {
                        pref.setPERMISSION_UPDATESCHOOLTERM(true);
                    }
                    if (resourceName.equals("Switch School Account")) {
                        pref.setPERMISSION_SWITCHSCHOOLACCOUNT(true);
                    }
                    if (resourceName.equals("Create Staff/Teacher Login")) {
                        pref.setPERMISSION_CREATESTAFFTEACHERLOGIN(true);
                    }
                    if (resourceName.equals("Final Report Status")) {
                        pref.setPERMISSION_FINALREPORTSTATUS(true);
                    }
                    // The lowercase "gbook" matters because the comparison is case-sensitive.
                    if (resourceName.equals("gbook Status Review")) {
                        pref.setPERMISSION_GBOOKSTATUSREVIEW(true);
                    }
                    if (resourceName.equals("Create School Group")) {
                        pref.setPERMISSION_CREATESCHOOLGROUP(true);
                    }
                    if (resourceName.equals("Review School Group")) {
                        pref.setPERMISSION_REVIEWSCHOOLGROUP(true);
                    }
                    if (resourceName.equals("Update School Group")) {
                        pref.setPERMISSION_UPDATESCHOOLGROUP(true);
                    }
                    if (resourceName.equals("View Assessment Report")) {
                        pref.setPERMISSION_VIEWASSESSMENTREPORT(true);
                    }
                    if (resourceName.equals("Send Progress Report")) {
                        pref.setPERMISSION_SENDPROGRESSREPORT(true);
                    }
                    if (resourceName.equals("Resend LG Login Details")) {
                        pref.setPERMISSION_RESENDLGLOGIN(true);
                    }
                    // This long name maps to DAILYATTENDANCESUMMARY; the shorter "Attendance
                    // Summary Report" further down sets a separate flag.
                    if (resourceName.equals("School Daily Attendance Summary Report")) {
                        pref.setPERMISSION_DAILYATTENDANCESUMMARY(true);
                    }
                    if (resourceName.equals("User Accounts")) {
                        pref.setPERMISSION_USERACCOUNTS(true);
                    }
                    if (resourceName.equals("Bulk Pdf Status")) {
                        pref.setPERMISSION_BULKPDFSTATUS(true);
                    }
                    if (resourceName.equals("School Message Template")) {
                        pref.setPERMISSION_SCHOOLMESSAGETEMPLATE(true);
                    }
                    if (resourceName.equals("Employee Account Status")) {
                        pref.setPERMISSION_EMPLOYEEACCOUNTSTATUS(true);
                    }
                    if (resourceName.equals("School Financial Account")) {
                        pref.setPERMISSION_SCHOOLFINANCIALACCOUNT(true);
                    }
                    if (resourceName.equals("Final Report GPA")) {
                        pref.setPERMISSION_FINALREPORTGPA(true);
                    }
                    if (resourceName.equals("Progress Report GPA")) {
                        pref.setPERMISSION_PROGRESSREPORTGPA(true);
                    }
                    if (resourceName.equals("Final Report Quality Check")) {
                        pref.setPERMISSION_FINALREPORTQUALITYCHECK(true);
                    }
                    if (resourceName.equals("Create PickUp/DropOff Person")) {
                        pref.setPERMISSION_CREATEPICKUPPERSON(true);
                    }
                    if (resourceName.equals("Push Notification Settings")) {
                        pref.setPERMISSION_PUSHNOTIFICATIONSETTINGS(true);
                    }
                    if (resourceName.equals("Review Organization")) {
                        pref.setPERMISSION_REVIEWORGANIZATION(true);
                    }
                    if (resourceName.equals("Create Organization")) {
                        pref.setPERMISSION_CREATEORGANIZATION(true);
                    }
                    if (resourceName.equals("School Network")) {
                        pref.setPERMISSION_SCHOOLNETWORK(true);
                    }
                    if (resourceName.equals("Setup Classroom Invoice Items")) {
                        pref.setPERMISSION_SETUPCLASSROOMINVOICEITEMS(true);
                    }
                    if (resourceName.equals("Setup Student Invoice Items")) {
                        pref.setPERMISSION_SETUPSTUDENTINVOICEITEMS(true);
                    }
                    if (resourceName.equals("Review School Invoice Items")) {
                        pref.setPERMISSION_REVIEWSCHOOLINVOICEITEMS(true);
                    }
                    if (resourceName.equals("Backend Service Setting")) {
                        pref.setPERMISSION_BACKENDSERVICESETTINGS(true);
                    }
                    if (resourceName.equals("Create School Grading Scale")) {
                        pref.setPERMISSION_CREATESCHOOLGRADINGSCALE(true);
                    }
                    // Matched with exactly this spelling; a reply that spells the resource any
                    // other way grants nothing.
                    if (resourceName.equals("BECE Forcaster")) {
                        pref.setPERMISSION_BECEFORCASTER(true);
                    }
                    if (resourceName.equals("Final Report Analysis")) {
                        pref.setPERMISSION_FINALREPORTANALYSIS(true);
                    }
                    if (resourceName.equals("Student Notification Limit")) {
                        pref.setPERMISSION_STUDENTNOTIFICATIONLIMIT(true);
                    }
                    if (resourceName.equals("School Daily Activity Summary")) {
                        pref.setPERMISSION_SCHOOLDAILYACTIVITYSUMMARY(true);
                    }
                    if (resourceName.equals("Canteen/Feeding MGMT")) {
                        pref.setPERMISSION_CANTEENFEEDINGMGMT(true);
                    }
                    if (resourceName.equals("Review School Grading Scale")) {
                        pref.setPERMISSION_REVIEWSCHOOLGRADINGSCALE(true);
                    }
                    if (resourceName.equals("Update School Grading Scale")) {
                        pref.setPERMISSION_UPDATESCHOOLGRADINGSCALE(true);
                    }
                    if (resourceName.equals("Student Notification History")) {
                        pref.setPERMISSION_STUDENTNOTIFICATIONHISTORY(true);
                    }
                    if (resourceName.equals("Setup School Currency")) {
                        pref.setPERMISSION_SETUPSCHOOLCURRENCY(true);
                    }
                    if (resourceName.equals("Student Final Report Lock")) {
                        pref.setPERMISSION_STUDENTFINALREPORTLOCK(true);
                    }
                    if (resourceName.equals("Final Report Subject Comment")) {
                        pref.setPERMISSION_FINALREPORTSUBJECTCOMMENT(true);
                    }
                    if (resourceName.equals("Final Report Subject Traits")) {
                        pref.setPERMISSION_FINALREPORTSUBJECTTRAITS(true);
                    }
                    if (resourceName.equals("Final Report Subject Position")) {
                        pref.setPERMISSION_FINALREPORTSUBJECTPOSITION(true);
                    }
                    if (resourceName.equals("Export Progress Report Pdf")) {
                        pref.setPERMISSION_EXPORTPROGRESSREPORTPDF(true);
                    }
                    if (resourceName.equals("Exclude Student From Final Report Calculation")) {
                        pref.setPERMISSION_EXCLUDESTUDENTFROMREPORT(true);
                    }
                    if (resourceName.equals("Export Annual Report PDF")) {
                        pref.setPERMISSION_EXPORTANNUALREPORTPDF(true);
                    }
                    if (resourceName.equals("New Course Setup")) {
                        pref.setPERMISSION_NEWCOURSESETUP(true);
                    }
                    if (resourceName.equals("Show Available Course")) {
                        pref.setPERMISSION_SHOWAVAILABLECOURSE(true);
                    }
                    if (resourceName.equals("Course Teacher Link")) {
                        pref.setPERMISSION_COURSETEACHERLINK(true);
                    }
                    if (resourceName.equals("Update Course")) {
                        pref.setPERMISSION_UPDATECOURSE(true);
                    }
                    if (resourceName.equals("Assign Course Category")) {
                        pref.setPERMISSION_ASSIGNCOURSECATEGORY(true);
                    }
                    if (resourceName.equals("Assign Course Category Update")) {
                        pref.setPERMISSION_ASSIGNCOURSECATEGORYUPDATE(true);
                    }
                    if (resourceName.equals("Enrollment")) {
                        pref.setPERMISSION_ENROLLMENT(true);
                    }
                    if (resourceName.equals("Student Search")) {
                        pref.setPERMISSION_STUDENTSEARCH(true);
                    }
                    // Singular resource name, plural flag name.
                    if (resourceName.equals("Student Population")) {
                        pref.setPERMISSION_STUDENTPOPULATIONS(true);
                    }
                    if (resourceName.equals("Move Students")) {
                        pref.setPERMISSION_MOVESTUDENTS(true);
                    }
                    if (resourceName.equals("Search Inactive Student")) {
                        pref.setPERMISSION_SEARCHINACTIVESTUDENTS(true);
                    }
                    if (resourceName.equals("Student By Group")) {
                        pref.setPERMISSION_STUDENTSBYGROUP(true);
                    }
                    if (resourceName.equals("Student Admission Report")) {
                        pref.setPERMISSION_STUDENTADMISSIONREPORT(true);
                    }
                    if (resourceName.equals("Assign Student Group")) {
                        pref.setPERMISSION_ASSIGNSTUDENTGROUP(true);
                    }
                    if (resourceName.equals("Move Student Group")) {
                        pref.setPERMISSION_MOVESTUDENTGROUP(true);
                    }
                    // Lowercase "from" here and capitalised "From" in the course variant below;
                    // each must match exactly as written.
                    if (resourceName.equals("Remove Student from Group")) {
                        pref.setPERMISSION_REMOVESTUDENTFROMGROUP(true);
                    }
                    if (resourceName.equals("Assign Student Course")) {
                        pref.setPERMISSION_ASSIGNSTUDENTCOURSE(true);
                    }
                    // The resource says "From Course" but the flag is MOVESTUDENTCOURSE.
                    if (resourceName.equals("Move Student From Course")) {
                        pref.setPERMISSION_MOVESTUDENTCOURSE(true);
                    }
                    if (resourceName.equals("Remove Student From Course")) {
                        pref.setPERMISSION_REMOVESTUDENTCOURSE(true);
                    }
                    if (resourceName.equals("Students By Course")) {
                        pref.setPERMISSION_STUDENTBYCOURSE(true);
                    }
                    if (resourceName.equals("Student Award")) {
                        pref.setPERMISSION_STUDENTAWARD(true);
                    }
                    if (resourceName.equals("Create Student Transcript")) {
                        pref.setPERMISSION_CREATESTUDENTTRANSCRIPT(true);
                    }
                    if (resourceName.equals("Update Student Transcript")) {
                        pref.setPERMISSION_UPDATESTUDENTTRANSCRIPT(true);
                    }
                    if (resourceName.equals("Student Transcript Status")) {
                        pref.setPERMISSION_STUDENTTRANSCRIPTSTATUS(true);
                    }
                    if (resourceName.equals("Create IGCSE Transcript")) {
                        pref.setPERMISSION_CREATEIGCSETRANSCRIPT(true);
                    }
                    if (resourceName.equals("Review Student Award")) {
                        pref.setPERMISSION_REVIEWSTUDENTAWARD(true);
                    }
                    if (resourceName.equals("Update Student Award")) {
                        pref.setPERMISSION_UPDATESTUDENTAWARD(true);
                    }
                    if (resourceName.equals("Pick Up And Drop Off")) {
                        pref.setPERMISSION_PICKUPANDROPOFF(true);
                    }
                    if (resourceName.equals("Student Daily Activity")) {
                        pref.setPERMISSION_STUDENTDAILYACTIVITY(true);
                    }
                    if (resourceName.equals("Review Student Daily Activity")) {
                        pref.setPERMISSION_REVIEWSTUDENTDAILYACTIVITY(true);
                    }
                    if (resourceName.equals("Add Student Medical Condition")) {
                        pref.setPERMISSION_ADDSTUDENTMEDICALCONDITION(true);
                    }
                    if (resourceName.equals("Update Student Medical Condition")) {
                        pref.setPERMISSION_UPDATESTUDENTMEDICALCONDITION(true);
                    }
                    if (resourceName.equals("Student Medical History")) {
                        pref.setPERMISSION_STUDENTMEDICALHISTORY(true);
                    }
                    if (resourceName.equals("Student Pick Up/Drop Off Log")) {
                        pref.setPERMISSION_STUDENTPICKUPDROPOFFLOG(true);
                    }
                    if (resourceName.equals("Send Student Transcript Notification")) {
                        pref.setPERMISSION_SENDSTUDENTTRANSCRIPTNOTIFICATION(true);
                    }
                    if (resourceName.equals("Verify Drop Off Person")) {
                        pref.setPERMISSION_VERIFYDROPOFFPERSON(true);
                    }
                    if (resourceName.equals("House Hold Report")) {
                        pref.setPERMISSION_HOUSEHOLDREPORT(true);
                    }
                    if (resourceName.equals("Student Active/Inactive Status Reason")) {
                        pref.setPERMISSION_STUDENTACTIVEINACTIVEREASON(true);
                    }
                    if (resourceName.equals("New Teacher Setup")) {
                        pref.setPERMISSION_NEWTEACHERSETUP(true);
                    }
                    if (resourceName.equals("New Staff Setup")) {
                        pref.setPERMISSION_NEWSTAFFSETUP(true);
                    }
                    if (resourceName.equals("Staff Notice")) {
                        pref.setPERMISSION_STAFFNOTICE(true);
                    }
                    if (resourceName.equals("Teacher Performance Report")) {
                        pref.setPERMISSION_TEACHERPERFORMANCE(true);
                    }
                    if (resourceName.equals("Teacher Attendance")) {
                        pref.setPERMISSION_TEACHERATTENDANCE(true);
                    }
                    // RECORDSTAFFTEACHERATTENDANCE and the review flag below are not in
                    // setPermissions, so the reset at the start does not clear them.
                    if (resourceName.equals("Record Staff/Teacher Attendance")) {
                        pref.setPERMISSION_RECORDSTAFFTEACHERATTENDANCE(true);
                    }
                    if (resourceName.equals("Staff/Teacher Attendance Review")) {
                        pref.setPERMISSION_REVIEWSTAFFTEACHERATTENDANCE(true);
                    }
                    if (resourceName.equals("Staff/Teacher By Group")) {
                        pref.setPERMISSION_STAFFTEACHERBYGROUP(true);
                    }
                    if (resourceName.equals("Remove Staff/Teacher Group")) {
                        pref.setPERMISSION_REMOVESTAFFTEACHERGROUP(true);
                    }
                    if (resourceName.equals("Move Staff/Teacher Group")) {
                        pref.setPERMISSION_MOVESTAFFTEACHERGROUP(true);
                    }
                    // ASSIGNSTAFFTEACHERGROUP has no entry in setPermissions, so only this branch
                    // writes it.
                    if (resourceName.equals("Assign Staff/Teacher Group")) {
                        pref.setPERMISSION_ASSIGNSTAFFTEACHERGROUP(true);
                    }
                    if (resourceName.equals("Move Staff/Teacher Group")) {
                        pref.setPERMISSION_MOVESTAFFTEACHERGROUP(true);
                    }
                    if (resourceName.equals("Search Inactive Employees")) {
                        pref.setPERMISSION_SEARCHINACTIVEEMPLOYEES(true);
                    }
                    if (resourceName.equals("Lesson Notes")) {
                        pref.setPERMISSION_LESSONNOTES(true);
                    }
                    if (resourceName.equals("Lesson Notes Head Teacher")) {
                        pref.setPERMISSION_LESSONNOTESHEADTEACHER(true);
                    }
                    if (resourceName.equals("Employee Setup")) {
                        pref.setPERMISSION_EMPLOYEESETUP(true);
                    }
                    if (resourceName.equals("Update Lesson Notes")) {
                        pref.setPERMISSION_UPDATELESSONNOTES(true);
                    }
                    if (resourceName.equals("Review Lesson Notes")) {
                        pref.setPERMISSION_REVIEWLESSONNOTES(true);
                    }
                    if (resourceName.equals("Employee Login Audit")) {
                        pref.setPERMISSION_EMPLOYEELOGINAUDIT(true);
                    }
                    if (resourceName.equals("Employee Activity Report")) {
                        pref.setPERMISSION_EMPLOYEEACTIVITYREPORT(true);
                    }
                    if (resourceName.equals("Employee Group")) {
                        pref.setPERMISSION_EMPLOYEEGROUP(true);
                    }
                    if (resourceName.equals("Weekly Work Plan")) {
                        pref.setPERMISSION_WEEKLYWORKPLAN(true);
                    }
                    if (resourceName.equals("Weekly Work Plan Review")) {
                        pref.setPERMISSION_WEEKLYWORKPLANREVIEW(true);
                    }
                    if (resourceName.equals("Update Weekly Work Plan")) {
                        pref.setPERMISSION_UPDATEWEEKLYWORKPLAN(true);
                    }
                    if (resourceName.equals("Lesson Planner")) {
                        pref.setPERMISSION_LESSONPLANNER(true);
                    }
                    if (resourceName.equals("Scheme of Work Review")) {
                        pref.setPERMISSION_SCHEMEOFWORKREVIEW(true);
                    }
                    if (resourceName.equals("Update Scheme Of Work")) {
                        pref.setPERMISSION_UPDATESCHEMEOFWORK(true);
                    }
                    if (resourceName.equals("Daily Scheme Of Work")) {
                        pref.setPERMISSION_DAILYSCHEMEOFWORK(true);
                    }
                    if (resourceName.equals("Weekly Scheme Of Work")) {
                        pref.setPERMISSION_WEEKLYSCHEMEOFOWORK(true);
                    }
                    if (resourceName.equals("Yearly Scheme Of Work")) {
                        pref.setPERMISSION_YEARLYSCHEMEOFWORK(true);
                    }
                    if (resourceName.equals("Search Employee")) {
                        pref.setPERMISSION_SEARCHEMPLOYEE(true);
                    }
                    if (resourceName.equals("Employee Evaluation")) {
                        pref.setPERMISSION_EMPLOYEEEVALUATION(true);
                    }
                    if (resourceName.equals("Review Employee Evaluation")) {
                        pref.setPERMISSION_REVIEWEMPLOYEEEVALUATION(true);
                    }
                    if (resourceName.equals("Update Employee Evaluation")) {
                        pref.setPERMISSION_UPDATEEMPLOYEEEVALUATION(true);
                    }
                    if (resourceName.equals("Send Employee Evaluation")) {
                        pref.setPERMISSION_SENDEMPLOYEEEVALUATIION(true);
                    }
                    if (resourceName.equals("Export Employee Evaluation")) {
                        pref.setPERMISSION_EXPORTEMPLOYEEEVALUATION(true);
                    }
                    if (resourceName.equals("Generate Employee Evaluation")) {
                        pref.setPERMISSION_GENERATEEMPLOYEEEVALUATION(true);
                    }
                    if (resourceName.equals("Scan Employee ID Card")) {
                        pref.setPERMISSION_SCANEMPLOYEEIDCARD(true);
                    }
                    if (resourceName.equals("Create Invoice/Bill")) {
                        pref.setPERMISSION_CREATEINVOICEBILL(true);
                    }
                    if (resourceName.equals("Create Selective Bill/Invoice")) {
                        pref.setPERMISSION_CREATESELECTIVEINVOICEBILL(true);
                    }
                    if (resourceName.equals("Pay Invoice/Bill")) {
                        pref.setPERMISSION_PAYINVOICEBILL(true);
                    }
                    if (resourceName.equals("On Demand Payment")) {
                        pref.setPERMISSION_ONDEMANDPAYMENT(true);
                    }
                    if (resourceName.equals("Record Expense")) {
                        pref.setPERMISSION_RECORDEXPENSE(true);
                    }
                    if (resourceName.equals("Invoice Bill/Report")) {
                        pref.setPERMISSION_INVOICEBILLREPORT(true);
                    }
                    if (resourceName.equals("School Revenue Report")) {
                        pref.setPERMISSION_SCHOOLREVENUEREPORT(true);
                    }
                    // The resource text is "Revenue Details Pop" while the flag is
                    // SCHOOLREVENUEDETAILSPOPUP.
                    if (resourceName.equals("Revenue Details Pop")) {
                        pref.setPERMISSION_SCHOOLREVENUEDETAILSPOPUP(true);
                    }
                    if (resourceName.equals("School Expense Report")) {
                        pref.setPERMISSION_SCHOOLEXPENSEREPORT(true);
                    }
                    if (resourceName.equals("Revenue/Expense Report")) {
                        pref.setPERMISSION_REVENUEEXPENSEREPORT(true);
                    }
                    if (resourceName.equals("Payroll Report")) {
                        pref.setPERMISSION_PAYROLLREPORT(true);
                    }
                    if (resourceName.equals("Cash Flow Statement")) {
                        pref.setPERMISSION_CASHFLOWSSTATEMENT(true);
                    }
                    if (resourceName.equals("Balance Sheet")) {
                        pref.setPERMISSION_BALANCESHEET(true);
                    }
                    // The "&" form maps to PROFITLESSSTATEMENT; "Profit and Loss Export" further
                    // down is a separate flag.
                    if (resourceName.equals("Profit & Loss Statement")) {
                        pref.setPERMISSION_PROFITLESSSTATEMENT(true);
                    }
                    if (resourceName.equals("Update Payment Details")) {
                        pref.setPERMISSION_UPDATEPAYMENTDETAILS(true);
                    }
                    if (resourceName.equals("Update Bill Details")) {
                        pref.setPERMISSION_UPDATEBILLDETAILS(true);
                    }
                    // UNBILLEDSTUDENTS is separate from the flag set by "Unbilled Students Report
                    // Export", and it is not in setPermissions.
                    if (resourceName.equals("Unbilled Students")) {
                        pref.setPERMISSION_UNBILLEDSTUDENTS(true);
                    }
                    if (resourceName.equals("Bad Debts Report")) {
                        pref.setPERMISSION_BADDEBTSREPORT(true);
                    }
                    if (resourceName.equals("Bill Item Payment History")) {
                        pref.setPERMISSION_BILLITEMPAYMENTHISTORY(true);
                    }
                    if (resourceName.equals("Bill Item Invoice/Bill Report")) {
                        pref.setPERMISSION_BILLITEMINVOICEBILLREPORT(true);
                    }
                    if (resourceName.equals("Bank Activity Report")) {
                        pref.setPERMISSION_BANKACTIVITYREPORT(true);
                    }
                    if (resourceName.equals("Send Edit Bill Notification")) {
                        pref.setPERMISSION_SENDEDITBILLNOTIFICATION(true);
                    }
                    if (resourceName.equals("Resend Bill Notifications")) {
                        pref.setPERMISSION_RESENDBILLNOTIFICATION(true);
                    }
                    if (resourceName.equals("Resend Payment Notifications")) {
                        pref.setPERMISSION_RESENDPAYMENTNOTIFICATION(true);
                    }
                    if (resourceName.equals("Export Data")) {
                        pref.setPERMISSION_EXPORTDATA(true);
                    }
                    if (resourceName.equals("Delete Unpaid Bills")) {
                        pref.setPERMISSION_DELETEUNPAIDBILLS(true);
                    }
                    if (resourceName.equals("Advance Payment Report")) {
                        pref.setPERMISSION_ADVANCEPAYMENTREPORT(true);
                    }
                    if (resourceName.equals("Copy Bill")) {
                        pref.setPERMISSION_COPYBILL(true);
                    }
                    if (resourceName.equals("Send Bill/Payment Notification")) {
                        pref.setPERMISSION_SENDBILLNOTIFICATION(true);
                    }
                    if (resourceName.equals("Selective OnDemand Payment")) {
                        pref.setPERMISSION_SELECTIVEONDEMANDPAYMENT(true);
                    }
                    if (resourceName.equals("Pay Invoice/Bill Item")) {
                        pref.setPERMISSION_PAYINVOICEBILLITEM(true);
                    }
                    if (resourceName.equals("View Payment Receipt")) {
                        pref.setPERMISSION_VIEWPATMENTRECEIPT(true);
                    }
                    if (resourceName.equals("Payments")) {
                        pref.setPERMISSION_PAYMENTS(true);
                    }
                    if (resourceName.equals("Line Item On Demand Payment")) {
                        pref.setPERMISSION_LINEITEMONDEMANDPAYMENT(true);
                    }
                    if (resourceName.equals("Update Multiple Line Items")) {
                        pref.setPERMISSION_UPDATEMULTIPLELINEITEMS(true);
                    }
                    if (resourceName.equals("Financial Reports")) {
                        pref.setPERMISSION_FINANCIALREPORTS(true);
                    }
                    if (resourceName.equals("Financial Statements")) {
                        pref.setPERMISSION_FINANCIALSTATEMENTS(true);
                    }
                    if (resourceName.equals("Daily Fee Payment Reconciliation")) {
                        pref.setPERMISSION_DAILYFEERECON(true);
                    }
                    // Unpaid expense deletion and "Delete Paid Expense" below map to two different
                    // flags, DELETEUNPAIDEXPENSE and DELETEEXPENSE.
                    if (resourceName.equals("Delete Unpaid Expense")) {
                        pref.setPERMISSION_DELETEUNPAIDEXPENSE(true);
                    }
                    if (resourceName.equals("Payment History")) {
                        pref.setPERMISSION_PAYMENTHISTORY(true);
                    }
                    if (resourceName.equals("Pay Expense")) {
                        pref.setPERMISSION_PAYEXPENSE(true);
                    }
                    if (resourceName.equals("Funds Transfer")) {
                        pref.setPERMISSION_FUNDSTRANSFER(true);
                    }
                    if (resourceName.equals("Financial Account History")) {
                        pref.setPERMISSION_FINANCIALACCOUNTHISTORY(true);
                    }
                    if (resourceName.equals("Funds Transfer Report")) {
                        pref.setPERMISSION_FUNDSTRANSFERREPORT(true);
                    }
                    if (resourceName.equals("Record Revenue")) {
                        pref.setPERMISSION_RECORDREVENUE(true);
                    }
                    if (resourceName.equals("Student Financial Statement")) {
                        pref.setPERMISSION_STUDENTFINANCIALSTATEMENT(true);
                    }
                    if (resourceName.equals("Receive Revenue")) {
                        pref.setPERMISSION_RECEIVEREVENUE(true);
                    }
                    if (resourceName.equals("Voucher Report")) {
                        pref.setPERMISSION_VOUCHERREPORT(true);
                    }
                    if (resourceName.equals("Voucher Report Button")) {
                        pref.setPERMISSION_VOUCHERREPORTBUTTON(true);
                    }
                    if (resourceName.equals("Daily Transactional Report")) {
                        pref.setPERMISSION_DAILYTRANSACTIONREPORT(true);
                    }
                    if (resourceName.equals("Delete Paid Expense")) {
                        pref.setPERMISSION_DELETEEXPENSE(true);
                    }
                    if (resourceName.equals("School Revenue Summary Report")) {
                        pref.setPERMISSION_SCHOOLREVENUESUMMARYREPORT(true);
                    }
                    if (resourceName.equals("Student Balances")) {
                        pref.setPERMISSION_STUDENTBALANCES(true);
                    }
                    if (resourceName.equals("Chart Of Accounts")) {
                        pref.setPERMISSION_CHARTOFACCOUNTS(true);
                    }
                    if (resourceName.equals("Daily Financial Summary")) {
                        pref.setPERMISSION_DAILYFINANCIALSUMMARY(true);
                    }
                    if (resourceName.equals("Bulk Student Billing")) {
                        pref.setPERMISSION_BULKSTUDENTBILLING(true);
                    }
                    if (resourceName.equals("Fixed Asset")) {
                        pref.setPERMISSION_FIXEDASSET(true);
                    }
                    if (resourceName.equals("Fixed Asset Report")) {
                        pref.setPERMISSION_FIXEDASSETREPORT(true);
                    }
                    if (resourceName.equals("Depreciation Schedule")) {
                        pref.setPERMISSION_DEPRECIATIONSCHEDULE(true);
                    }
                    if (resourceName.equals("Update Depreciation Schedule")) {
                        pref.setPERMISSION_UPDATEDEPRECIATIONSCHEDULE(true);
                    }
                    if (resourceName.equals("Financial Account Balance")) {
                        pref.setPERMISSION_FINANCIALACCOUNTBALANCE(true);
                    }
                    if (resourceName.equals("Account Payable Report")) {
                        pref.setPERMISSION_ACCOUNTPAYABLEREPORT(true);
                    }
                    if (resourceName.equals("Invoice/Bill Age Report")) {
                        pref.setPERMISSION_INVOICEBILLAGEREPORT(true);
                    }
                    if (resourceName.equals("Funds Transfer Reversal")) {
                        pref.setPERMISSION_FUNDSTRANSFERREVERSAL(true);
                    }
                    if (resourceName.equals("Apply Advance Payment")) {
                        pref.setPERMISSION_APPLYADVANCEPAYMENT(true);
                    }
                    if (resourceName.equals("Update Expense")) {
                        pref.setPERMISSION_UPDATEEXPENSE(true);
                    }
                    if (resourceName.equals("House Hold Billing")) {
                        pref.setPERMISSION_HOUSEHOLDBILLING(true);
                    }
                    if (resourceName.equals("Chart Of Account Balance")) {
                        pref.setPERMISSION_CHARTOFACCOUNTBALANCE(true);
                    }
                    if (resourceName.equals("Payroll Management")) {
                        pref.setPERMISSION_PAYROLLMANAGEMENT(true);
                    }
                    if (resourceName.equals("Create Employee Payroll Details")) {
                        pref.setPERMISSION_CREATEEMPLOYEEPAYROLLDETAILS(true);
                    }
                    // The lowercase "update" at the end of this name is part of the exact match.
                    if (resourceName.equals("Employee Payroll Detail update")) {
                        pref.setPERMISSION_UPDATEEMPLOYEEPAYROLLDETAILS(true);
                    }
                    if (resourceName.equals("Create Employee Payroll")) {
                        pref.setPERMISSION_CREATEEMPLOYEEPAYROLL(true);
                    }
                    if (resourceName.equals("Review Employee Payroll")) {
                        pref.setPERMISSION_REVIEWEMPLOYEEPAYROLL(true);
                    }
                    if (resourceName.equals("Review Employee Payroll Detail")) {
                        pref.setPERMISSION_REVIEWEMPLOYEEPAYROLLDETAILS(true);
                    }
                    if (resourceName.equals("Create Payroll Deduction/Addition")) {
                        pref.setPERMISSION_CREATEPAYROLLDEDUCTADD(true);
                    }
                    if (resourceName.equals("Review Payroll Deduction/Addition")) {
                        pref.setPERMISSION_REVIEWPAYROLLDEDUCTADD(true);
                    }
                    if (resourceName.equals("Update Payroll Deduction/Addition")) {
                        pref.setPERMISSION_UPDATEPAYROLLDEDUCTADD(true);
                    }
                    // Lowercase "pdf" here; the export entry further down uses "Pdf Export".
                    if (resourceName.equals("Generate Payslip pdf")) {
                        pref.setPERMISSION_GENERATEPAYSLIPPDF(true);
                    }
                    if (resourceName.equals("Send Payroll Notification")) {
                        pref.setPERMISSION_SENDPAYROLLNOTIFICATION(true);
                    }
                    if (resourceName.equals("Payroll Summary Report")) {
                        pref.setPERMISSION_PAYROLLSUMMARRYREPORT(true);
                    }
                    if (resourceName.equals("Payroll Summary Report NNS")) {
                        pref.setPERMISSION_PAYROLLSUMMARRYREPORT_NNS(true);
                    }
                    if (resourceName.equals("Bulk Payroll Processing")) {
                        pref.setPERMISSION_BULKPAYROLLPROCESSING(true);
                    }
                    if (resourceName.equals("Setup School Employee Addition/Deduction")) {
                        pref.setPERMISSION_EMPLOYEEADDITIONDEDUCTION(true);
                    }
                    if (resourceName.equals("Setup Employee Loan Terms")) {
                        pref.setPERMISSION_SETUPEMPLOYEELOANTERMS(true);
                    }
                    if (resourceName.equals("Record Loan")) {
                        pref.setPERMISSION_RECORDLOAN(true);
                    }
                    if (resourceName.equals("Payroll Payment")) {
                        pref.setPERMISSION_PAYROLLPAYMENT(true);
                    }
                    if (resourceName.equals("Payroll Reports Export")) {
                        pref.setPERMISSION_PAYROLLREPORTSEXPORT(true);
                    }
                    if (resourceName.equals("Payroll Lateness Charge")) {
                        pref.setPERMISSION_PAYROLLLATENESSCHARGE(true);
                    }
                    if (resourceName.equals("New Classroom Setup")) {
                        pref.setPERMISSION_NEWCLASSROOMSETUP(true);
                    }
                    if (resourceName.equals("Attendance")) {
                        pref.setPERMISSION_ATTENDANCE(true);
                    }
                    if (resourceName.equals("Grades")) {
                        pref.setPERMISSION_GRADES(true);
                    }
                    if (resourceName.equals("Classroom Notification")) {
                        pref.setPERMISSION_CLASSROOMNOTIFICATION(true);
                    }
                    if (resourceName.equals("Students By Classroom")) {
                        pref.setPERMISSION_STUDENTSBYCLASSROOM(true);
                    }
                    if (resourceName.equals("Raw Grade Recording")) {
                        pref.setPERMISSION_RAWGRADERECORDING(true);
                    }
                    if (resourceName.equals("Grades Review")) {
                        pref.setPERMISSION_GRADESREVIEW(true);
                    }
                    if (resourceName.equals("Class Notification History")) {
                        pref.setPERMISSION_CLASSNOTIFICATIONHISTORY(true);
                    }
                    if (resourceName.equals("Send Grade Notification")) {
                        pref.setPERMISSION_SENDGRADENOTIFICATION(true);
                    }
                    if (resourceName.equals("Send Raw Grade Notification")) {
                        pref.setPERMISSION_SENDRAWGRADENOTIFICATION(true);
                    }
                    if (resourceName.equals("Manual Final Mark Entry")) {
                        pref.setPERMISSION_MANUALFINALMARKENTRY(true);
                    }
                    if (resourceName.equals("Manual Final Mark Review")) {
                        pref.setPERMISSION_MANUALFINALMARKREVIEW(true);
                    }
                    if (resourceName.equals("Edit Grade")) {
                        pref.setPERMISSION_EDITGRADE(true);
                    }
                    // ATTENDANCESUMMARYREPORT is separate from DAILYATTENDANCESUMMARY and is not
                    // reset by setPermissions.
                    if (resourceName.equals("Attendance Summary Report")) {
                        pref.setPERMISSION_ATTENDANCESUMMARYREPORT(true);
                    }
                    if (resourceName.equals("Classroom Review")) {
                        pref.setPERMISSION_CLASSROOMREVIEW(true);
                    }
                    if (resourceName.equals("Update Classroom")) {
                        pref.setPERMISSION_UPDATECLASSROOM(true);
                    }
                    // This flag and the three classroom schedule flags below have no call in
                    // setPermissions.
                    if (resourceName.equals("Student Mini Profile")) {
                        pref.setPERMISSION_STUDENTMINIPROFILE(true);
                    }
                    if (resourceName.equals("Create Classroom Schedule")) {
                        pref.setPERMISSION_CREATECLASSROOMSCHEDULE(true);
                    }
                    if (resourceName.equals("Update Classroom Schedule")) {
                        pref.setPERMISSION_UPDATECLASSROOMSCHEDULE(true);
                    }
                    if (resourceName.equals("Classroom Schedule Review")) {
                        pref.setPERMISSION_CLASSROOMSCHEDULEREVIEW(true);
                    }
                    if (resourceName.equals("Attendance Review")) {
                        pref.setPERMISSION_ATTENDANCEREVIEW(true);
                    }
                    if (resourceName.equals("Assign Grade")) {
                        pref.setPERMISSION_ASSIGNGRADE(true);
                    }
                    if (resourceName.equals("Class Performance Report")) {
                        pref.setPERMISSION_CLASSPERFORMANCEREPORT(true);
                    }
                    if (resourceName.equals("Send Attendance Notification")) {
                        pref.setPERMISSION_SENDATTENDANCENOTIFICATION(true);
                    }
                    if (resourceName.equals("Add Additional Details")) {
                        pref.setPERMISSION_ADDADDITIONALDETAILS(true);
                    }
                    if (resourceName.equals("Attendance By Subject Review")) {
                        pref.setPERMISSION_ATTENDANCEBYSUBJECTREVIEW(true);
                    }
                    if (resourceName.equals("Attendance Update")) {
                        pref.setPERMISSION_ATTENDANCEUPDATE(true);
                    }
                    if (resourceName.equals("Attendance By Subject Update")) {
                        pref.setPERMISSION_ATTENDANCEBYSUBJECTUPDATE(true);
                    }
                    if (resourceName.equals("Delete Grades")) {
                        pref.setPERMISSION_DELETEGRADES(true);
                    }
                    if (resourceName.equals("Delete Attendance")) {
                        pref.setPERMISSION_DELETEATTENDANCE(true);
                    }
                    if (resourceName.equals("Student Final Mark Review")) {
                        pref.setPERMISSION_STUDENTFINALMARKREVIEW(true);
                    }
                    if (resourceName.equals("Generate Progress Report")) {
                        pref.setPERMISSION_GENERATEPROGRESSREPORT(true);
                    }
                    if (resourceName.equals("Review Progress Report")) {
                        pref.setPERMISSION_REVIEWPROGRESSREPORT(true);
                    }
                    if (resourceName.equals("Edit Progress Report")) {
                        pref.setPERMISSION_EDITPROGRESSREPORT(true);
                    }

                    if (resourceName.equals("Copy Classroom Schedule")) {
                        pref.setPERMISSION_COPYCLASSROOMSCHEDULE(true);
                    }
                    if (resourceName.equals("Copy School Canteen")) {
                        pref.setPERMISSION_COPYSCHOOLCANTEEN(true);
                    }
                    if (resourceName.equals("Bulk Edit Grade")) {
                        pref.setPERMISSION_BULKGRADEEDIT(true);
                    }
                    if (resourceName.equals("Record Student Final Grade")) {
                        pref.setPERMISSION_RECORDSTUDENTFINALGRADE(true);
                    }
                    if (resourceName.equals("Record Student Behavior")) {
                        pref.setPERMISSION_RECORDSTUDENTBEHAVIOR(true);
                    }
                    if (resourceName.equals("Record Student Profile")) {
                        pref.setPERMISSION_RECORDSTUDENTPROFILE(true);
                    }
                    if (resourceName.equals("Review Student Final Grade")) {
                        pref.setPERMISSION_REVIEWSTUDENTFINALGRADE(true);
                    }
                    if (resourceName.equals("Review Student Behavior")) {
                        pref.setPERMISSION_REVIEWSTUDENTBEHAVIOR(true);
                    }
                    if (resourceName.equals("Review Student Attendance")) {
                        pref.setPERMISSION_REVIEWSTUDENTATTENDANCE(true);
                    }
                    if (resourceName.equals("Review Student Grades")) {
                        pref.setPERMISSION_REVIEWSTUDENTGRADES(true);
                    }
                    if (resourceName.equals("Student Profile")) {
                        pref.setPERMISSION_STUDENTPROFILE(true);
                    }
                    if (resourceName.equals("Update Student Profile")) {
                        pref.setPERMISSION_UPDATESTUDENTPROFILE(true);
                    }
                    if (resourceName.equals("Send Behavior Notification")) {
                        pref.setPERMISSION_SENDBEHAVIORNOTIFICATION(true);
                    }
                    // British spelling "Behaviour" in this resource name, American spelling in the
                    // other behavior resources; each must match as written.
                    if (resourceName.equals("Delete Behaviour")) {
                        pref.setPERMISSION_DELETEBEHAVIOR(true);
                    }
                    if (resourceName.equals("Child Development Assessment")) {
                        pref.setPERMISSION_CHILDDEVELOPMENTASSESSMENT(true);
                    }
                    if (resourceName.equals("Class Development Assessment")) {
                        pref.setPERMISSION_CLASSDEVELOPMENTASSESSMENT(true);
                    }
                    if (resourceName.equals("Nursery/Creche Grade Recording")) {
                        pref.setPERMISSION_NURSERYCRECHEGRADERECORDING(true);
                    }
                    if (resourceName.equals("Resend Grade Notification")) {
                        pref.setPERMISSION_RESENDGRADENOTIFICATION(true);
                    }
                    if (resourceName.equals("Creche Assessment Edit")) {
                        pref.setPERMISSION_CRECHEASSESSMENTEDIT(true);
                    }
                    // The abbreviated "NC" names map to the NURSERYCRECHE flags.
                    if (resourceName.equals("NC Grade Recording Review")) {
                        pref.setPERMISSION_NURSERYCRECHEGRADERECORDINGREVIEW(true);
                    }
                    if (resourceName.equals("NC Grade Recording Edit")) {
                        pref.setPERMISSION_NURSERYCRECHEGRADERECORDINGEDIT(true);
                    }
                    if (resourceName.equals("Creche Assessment Review")) {
                        pref.setPERMISSION_CRECHEASSESSMENTREVIEW(true);
                    }
                    // CHILDASSESSMENTREVIEW is not in setPermissions, unlike the creche assessment
                    // review flag above.
                    if (resourceName.equals("Child Assessment Review")) {
                        pref.setPERMISSION_CHILDASSESSMENTREVIEW(true);
                    }
                    if (resourceName.equals("Delete Child Assessment")) {
                        pref.setPERMISSION_DELETECHILDASSESSMENT(true);
                    }
                    if (resourceName.equals("Add Child Assessment Category")) {
                        pref.setPERMISSION_ADDCHILDASSESSMENTCATEGORY(true);
                    }
                    // Plural "Categories" in the resource, singular CATEGORY in the flag.
                    if (resourceName.equals("Development Categories Review")) {
                        pref.setPERMISSION_DEVELOPMENTCATEGORYREVIEW(true);
                    }
                    if (resourceName.equals("Assign Class Categories")) {
                        pref.setPERMISSION_ASSIGNCLASSCATEGORY(true);
                    }
                    if (resourceName.equals("Update Child Development Category")) {
                        pref.setPERMISSION_UPDATECHILDDEVELOPMENTCATEGORY(true);
                    }
                    if (resourceName.equals("Child Assessment Report")) {
                        pref.setPERMISSION_CHILDASSESSMENTREPORT(true);
                    }
                    if (resourceName.equals("Child Assessment Notification")) {
                        pref.setPERMISSION_CHILDASSESSMENTNOTIFICATION(true);
                    }
                    if (resourceName.equals("Inventory Management")) {
                        pref.setPERMISSION_INVENTORYMANAGEMENT(true);
                    }
                    // RECORDINVENTORY is not in setPermissions.
                    if (resourceName.equals("Record Inventory")) {
                        pref.setPERMISSION_RECORDINVENTORY(true);
                    }
                    if (resourceName.equals("Inventory Items")) {
                        pref.setPERMISSION_INVENTORYITEMS(true);
                    }
                    if (resourceName.equals("Inventory Categories")) {
                        pref.setPERMISSION_INVENTORYCATEGORIES(true);
                    }
                    if (resourceName.equals("Create Inventory Category")) {
                        pref.setPERMISSION_CREATEINVENTORYCATEGORY(true);
                    }
                    if (resourceName.equals("Update Inventory Item")) {
                        pref.setPERMISSION_UPDATEINVENTORYITEM(true);
                    }
                    if (resourceName.equals("Update Inventory Category")) {
                        pref.setPERMISSION_UPDATEINVENTORYCATEGORY(true);
                    }
                    if (resourceName.equals("Inventory Item History")) {
                        pref.setPERMISSION_INVENTORYITEMHISTORY(true);
                    }
                    if (resourceName.equals("Inventory Stock/Sales")) {
                        pref.setPERMISSION_INVENTORYSTOCKSALES(true);
                    }
                    if (resourceName.equals("Inventory By Vendor")) {
                        pref.setPERMISSION_INVENTORYBYVENDOR(true);
                    }
                    if (resourceName.equals("Progress Report Status")) {
                        pref.setPERMISSION_PROGRESSREPORTSTATUS(true);
                    }
                    if (resourceName.equals("View Progress Report")) {
                        pref.setPERMISSION_VIEWPROGRESSREPORT(true);
                    }
                    if (resourceName.equals("Student Promotion")) {
                        pref.setPERMISSION_STUDENTPROMOTION(true);
                    }
                    if (resourceName.equals("Final Report Broadsheet")) {
                        pref.setPERMISSION_FINALREPORTBROADSHEET(true);
                    }
                    if (resourceName.equals("Buy SMS/Email")) {
                        pref.setPERMISSION_BUYSMSEMAIL(true);
                    }
                    if (resourceName.equals("Request Support")) {
                        pref.setPERMISSION_REQUESTSUPPORT(true);
                    }
                    if (resourceName.equals("View Parent Messages")) {
                        pref.setPERMISSION_VIEWPARENTMESSAGE(true);
                    }
                    if (resourceName.equals("View School Partner Messages")) {
                        pref.setPERMISSION_VIEWSCHOOLPARTNERMESSAGES(true);
                    }
                    if (resourceName.equals("Payment History Export")) {
                        pref.setPERMISSION_PAYMENTHISTORYEXPORT(true);
                    }
                    if (resourceName.equals("Invoice/Bill Report Export")) {
                        pref.setPERMISSION_INVOICEBILLLEXPORT(true);
                    }
                    if (resourceName.equals("Bill Item Invoice Report Export")) {
                        pref.setPERMISSION_BILLITEMINVOICEEXPORT(true);
                    }
                    if (resourceName.equals("Bill Item Payment Report Export")) {
                        pref.setPERMISSION_BILLITEMPAYMENTEXPORT(true);
                    }
                    if (resourceName.equals("School Revenue Report Export")) {
                        pref.setPERMISSION_SCHOOLREVENUEEXPORT(true);
                    }
                    if (resourceName.equals("School Expense Report Export")) {
                        pref.setPERMISSION_SCHOOLEXPENSEEXPORT(true);
                    }
                    if (resourceName.equals("Cash Flow Statement Export")) {
                        pref.setPERMISSION_CASHFLOWEXPORT(true);
                    }
                    if (resourceName.equals("Advance Payment Report Export")) {
                        pref.setPERMISSION_ADVANCEPAYMENTEXPORT(true);
                    }
                    if (resourceName.equals("Unbilled Students Report Export")) {
                        pref.setPERMISSION_UNBILLEDSTUDENTSEXPORT(true);
                    }
                    // Spelled "Depts" here, unlike "Bad Debts Report" above; the export flag is
                    // granted only by this exact text.
                    if (resourceName.equals("Bad Depts Report Export")) {
                        pref.setPERMISSION_BADDEPTSEXPORT(true);
                    }
                    if (resourceName.equals("Bank Activities Report Export")) {
                        pref.setPERMISSION_BANKACTIVITIESEXPORT(true);
                    }
                    // The status export resource maps to FINALREPORTEXPORT; the progress variant
                    // below follows the same pattern.
                    if (resourceName.equals("Final Report Status Export")) {
                        pref.setPERMISSION_FINALREPORTEXPORT(true);
                    }
                    if (resourceName.equals("Progress Report Status Export")) {
                        pref.setPERMISSION_PROGRESSREPORTEXPORT(true);
                    }
                    if (resourceName.equals("Generate Payslip Pdf Export")) {
                        pref.setPERMISSION_GENERATEPAYSLIPEXPORT(true);
                    }
                    if (resourceName.equals("Payroll Summary Export")) {
                        pref.setPERMISSION_PAYROLLSUMMARYEXPORT(true);
                    }
                    if (resourceName.equals("Attendance Review Export")) {
                        pref.setPERMISSION_ATTENDANCEEXPORT(true);
                    }
                    if (resourceName.equals("Grade Review Export")) {
                        pref.setPERMISSION_GRADEEXPORT(true);
                    }
                    if (resourceName.equals("Profit and Loss Export")) {
                        pref.setPERMISSION_PROFITANDLOSSEXPORT(true);
                    }
                    if (resourceName.equals("Student Transcript Export")) {
                        pref.setPERMISSION_STUDENTTRANSCRIPTEXPORT(true);
                    }
                    if (resourceName.equals("Student By Classroom Export")) {
                        pref.setPERMISSION_STUDENTBYCLASSEXPORT(true);
                    }
                    if (resourceName.equals("Classroom Review Export")) {
                        pref.setPERMISSION_CLASSROOMREVIEWEXPORT(true);
                    }
                    if (resourceName.equals("Pay Bill Date Picker")) {
                        pref.setPERMISSION_PAYBILLDATEPICKER(true);
                    }
                    if (resourceName.equals("Pay Bill Item Date Picker")) {
                        pref.setPERMISSION_PAYBILLITEMDATEPICKER(true);
                    }
                    if (resourceName.equals("Pay Expense Date Picker")) {
                        pref.setPERMISSION_PAYEXPENSEDATEPICKER(true);
                    }
                    if (resourceName.equals("Record Expense Date Picker")) {
                        pref.setPERMISSION_RECORDEXPENSEDATEPICKER(true);
                    }
                    if (resourceName.equals("OnDemand Date Picker")) {
                        pref.setPERMISSION_ONDEMANDDATEPICKER(true);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception is logged and the method returns with only the entries processed so
            // far applied.
            ex.printStackTrace();
        }

    }

    /**
     * This method downloads the school's students and caches them for offline use.
     *
     * @param strSchoolId a user selected school id
     */
    public static void getStudents(String strSchoolId, Activity context, UserPreference pref) {
        // Every static fetch from here on follows one pattern. It sends a GET to Constant.URL as
        // it stands when called. On success the reply goes to a model class or a preference and is
        // saved in the database under the user id and a fixed name. On failure, only when the
        // device looks offline and the stored session matches a saved account, the last reply
        // saved under that name is replayed. The fixed names are the database keys, so renaming
        // one strands its old rows.
        Map<String, String> params = new HashMap<>();
        // The student id, name and birth date parameters are sent empty; only school_id carries a
        // value.
        params.put("url", Constant.URL + "student?student_id=&student_first_name=&student_last_name=&date_of_birth=&school_id=" + strSchoolId);
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // Processing comes before the save, so a reply that makes
                            // processDistinctStudents throw is not cached, and the previous saved
                            // copy stays available offline.
                            Student.processDistinctStudents(result);
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getStudents", result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        // An online failure, such as a server error, changes nothing; the saved
                        // copy is used only when the network check fails or the receiver's offline
                        // flag is set.
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            // Uses the user name and hashed password that checkResponse stored, so
                            // the replay is tied to the account that signed in.
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getStudents");
                                Student.processDistinctStudents(cache.get("response"));
                            }
                        }
                    }
                });
    }

    /**
     * This method downloads the school's classrooms and caches them for offline use.
     *
     * @param strSchoolId a user selected school id
     */
    public static void getClassroom(String strSchoolId, Activity context, UserPreference pref) {
        // Builds a list of classroom maps sorted by name, with a blank entry in front, so the
        // stored list is one longer than the reply; for example, classrooms B and A are stored as
        // [blank, A, B]. listOfClassroom is shared by both callbacks of this call.
        Map<String, String> params = new HashMap<>();
        ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<HashMap<String, String>>();
        params.put("url", Constant.URL + "classroom?school_id=" + strSchoolId + "&detail=1");
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {


                        try {
                            // The preference is written first, so ClassRoom.setClassroom(pref)
                            // runs after it holds the new reply. The database save also comes
                            // before parsing, so even a reply that is not a JSON array is cached.
                            pref.setClassroomCache(result);
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getClassroom", result);
                            ClassRoom.setClassroom(pref);
                            JSONArray jsonArray = new JSONArray(result);
                            JSONObject json = new JSONObject();
                            // The first classroom is kept in json so its keys can shape the blank
                            // entry added after sorting.
                            if (jsonArray.length() > 0) {
                                json = jsonArray.getJSONObject(0);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    Iterator<String> keys = item.keys();
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        // Keys that are null, the text "null" or blank are
                                        // skipped; values are read with getString, which turns
                                        // numbers and booleans into text.
                                        if (key != null && !key.equalsIgnoreCase("null") && key.trim().length() > 0) {
                                            map.put(key, item.getString(key));
                                        }
                                    }
                                    listOfClassroom.add(map);
                                }

                            } else {
                                // An empty reply clears the stored classroom list, and
                                // setListOfClassroom is not called.
                                pref.clearClassroomArray();
                            }
                            if (listOfClassroom.size() > 0) {
                                Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {
                                    @Override
                                    public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                                        // String.compareTo sorts case-sensitively, so uppercase
                                        // names come before lowercase ones; for example "Z1" sorts
                                        // before "a1".
                                        return o1.get("Classroom_Name").compareTo(o2.get("Classroom_Name"));
                                    }
                                });
                                // empty first entry built from the keys of the first classroom
                                Iterator<String> keys = json.keys();
                                HashMap<String, String> map = new HashMap<String, String>();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    if (key != null && !key.equalsIgnoreCase("null") && key.trim().length() > 0) {
                                        map.put(key, "");
                                    }
                                }
                                // Inserted after sorting so the blank entry stays at index 0, and
                                // the count passed below includes it.
                                listOfClassroom.add(0, map);
                                pref.setListOfClassroom(listOfClassroom, listOfClassroom.size());
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {

                        // Replays the saved reply through the same steps as onSuccess, without
                        // writing it to the database again.
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getClassroom");
                                try {
                                    pref.setClassroomCache(cache.get("response"));
                                    ClassRoom.setClassroom(pref);
                                    JSONArray jsonArray = new JSONArray(cache.get("response"));
                                    JSONObject json = new JSONObject();
                                    if (jsonArray.length() > 0) {
                                        json = jsonArray.getJSONObject(0);
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject item = jsonArray.getJSONObject(i);
                                            Iterator<String> keys = item.keys();
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            while (keys.hasNext()) {
                                                String key = keys.next();
                                                if (key != null && !key.equalsIgnoreCase("null") && key.trim().length() > 0) {
                                                    map.put(key, item.getString(key));
                                                }
                                            }
                                            listOfClassroom.add(map);
                                        }

                                    } else {
                                        pref.clearClassroomArray();
                                    }
                                    if (listOfClassroom.size() > 0) {
                                        Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {
                                            @Override
                                            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                                                return o1.get("Classroom_Name").compareTo(o2.get("Classroom_Name"));
                                            }
                                        });
                                        Iterator<String> keys = json.keys();
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            if (key != null && !key.equalsIgnoreCase("null") && key.trim().length() > 0) {
                                                map.put(key, "");
                                            }
                                        }
                                        listOfClassroom.add(0, map);
                                        pref.setListOfClassroom(listOfClassroom, listOfClassroom.size());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                });
    }

    /**
     * This method downloads the school's terms and caches them for offline use.
     *
     * @param strSchoolId a user selected school id
     */
    public static void getTerm(String strSchoolId, Activity context, UserPreference pref) {
        // Stores the term reply, resets SchoolTerm.currentTermIndex to -1 and calls setSchoolTerm,
        // on both the live and the cached path. The database save comes last, so if setSchoolTerm
        // throws, the previous saved copy is kept.
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school_term?school_id=" + strSchoolId + "&detail=1");
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {

                        try {
                            pref.setTermCache(result);
                            SchoolTerm.currentTermIndex = -1;
                            SchoolTerm.setSchoolTerm(pref);
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getTerm", result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getTerm");
                                pref.setTermCache(cache.get("response"));
                                SchoolTerm.currentTermIndex = -1;
                                SchoolTerm.setSchoolTerm(pref);
                            }
                        }
                    }
                });
    }

    /**
     * This method downloads the school's courses and caches them for offline use.
     *
     * @param strSchoolId a user selected school id
     */
    public static void getCourse(String strSchoolId, Activity context, UserPreference pref) {
        // Writes the same course preference as getCourseByTeacher, which teacher roles also
        // trigger through getEmployee, so the content after login depends on which reply arrives
        // last. Each is saved under its own database name.
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "course?school_id=" + strSchoolId);
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {

                        try {
                            pref.setCOURSECACHE(result);
                            Course.setCourse(pref);
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getCourse", result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getCourse");
                                pref.setCOURSECACHE(cache.get("response"));
                                Course.setCourse(pref);
                            }
                        }
                    }
                });
    }

    /**
     * This method downloads the school's groups and caches them for offline use.
     *
     * @param strSchoolId a user selected school id
     */
    public static void getSchoolGroups(String strSchoolId, Activity context, UserPreference pref) {
        // The reply is stored without parsing, so whatever text the server returns is cached
        // unchanged.
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/groups?school_id=" + strSchoolId);
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {

                        try {
                            pref.setGroupCache(result);
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getSchoolGroups", result);
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getSchoolGroups");
                                pref.setGroupCache(cache.get("response"));
                            }
                        }
                    }
                });
    }

    /**
     * This method downloads the school's invoice items and caches them for offline use.
     *
     * @param strSchoolId a user selected school id
     */
    public static void getBillItems(String strSchoolId, Activity context, UserPreference pref) {
        // Preference and database are written before parsing, so even a non-array reply is cached.
        // Constant.ADVANCE_PAYMENT_ID is set from each entry named Advance Payment, ignoring case:
        // with several matches the last wins, and with none the constant keeps its earlier value.
        // For example, an entry with identifier "17" sets the constant to 17.
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "transaction/school_invoice_items?school_id=" + strSchoolId);
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        pref.setBillableItemsCache(result);
                        dbHelper.saveCachedAPIs(pref.getUserId(), "getBillItems", result);
                        try {

                            JSONArray jsonArray = new JSONArray(result);
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject c = jsonArray.getJSONObject(i);

                                if (c.getString("School_Invoice_Item_Name").equalsIgnoreCase("Advance Payment")) {
                                    Constant.ADVANCE_PAYMENT_ID = Integer.valueOf(c.getString("School_Invoice_Item_Identifier"));
                                }

                            }
                        } catch (JSONException e) {
                            Log.e("LoginFragment", Log.getStackTraceString(e));
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getBillItems");
                                pref.setBillableItemsCache(cache.get("response"));
                                try {

                                    JSONArray jsonArray = new JSONArray(cache.get("response"));
                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        JSONObject c = jsonArray.getJSONObject(i);

                                        if (c.getString("School_Invoice_Item_Name").equalsIgnoreCase("Advance Payment")) {
                                            Constant.ADVANCE_PAYMENT_ID = Integer.valueOf(c.getString("School_Invoice_Item_Identifier"));
                                        }

                                    }
                                } catch (JSONException e) {
                                    Log.e("LoginFragment", Log.getStackTraceString(e));
                                }
                            }
                        }
                    }
                });
    }

    /**
     * This method downloads the school's teachers and caches them for offline use.
     *
     * @param strSchoolId a user selected school id
     */
    public static void getTeacher(String strSchoolId, Activity context, UserPreference pref) {
        // The single-teacher step runs only for the Class Teacher and Teacher roles, compared
        // ignoring case; HOD is not included here, unlike in getEmployee. The database save runs
        // last.
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "teacher?school_id=" + strSchoolId);
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        // Teacher.setTeacher runs outside the try, unlike the single-teacher step
                        // that follows it.
                        pref.setTeacherCache(result);
                        Teacher.setTeacher(pref);
                        try {
                            if (pref.getRole().equalsIgnoreCase("Class Teacher") || pref.getRole().equalsIgnoreCase("Teacher")) {
                                Teacher.setSingleTeacher(pref);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dbHelper.saveCachedAPIs(pref.getUserId(), "getTeacher", result);
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getTeacher");
                                pref.setTeacherCache(cache.get("response"));
                                Teacher.setTeacher(pref);
                                try {
                                    if (pref.getRole().equalsIgnoreCase("Class Teacher") || pref.getRole().equalsIgnoreCase("Teacher")) {
                                        Teacher.setSingleTeacher(pref);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * This method downloads the school's employees and caches them for offline use.
     *
     * @param strSchoolId a user selected school id
     */
    public static void getEmployee(String strSchoolId, Activity context, UserPreference pref) {
        // For the Class Teacher, Teacher and HOD roles, searches the reply's Teachers array for
        // the signed-in user and chains getClassByTeacher and getCourseByTeacher with that
        // teacher's id. Those chained fetches write the same classroom and course preferences that
        // getClassroom and getCourse write, so the final contents depend on the order of the
        // replies. For these roles the reply must be an object with a Teachers array, or the save
        // is skipped.
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/employees?school_id=" + strSchoolId);
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {

                        try {

                            // Every role passes the whole reply to Employee.setFullEmployee; only
                            // the teacher search below depends on the role.
                            Employee.setFullEmployee(result, pref);

                            if (pref.getRole().equalsIgnoreCase("Class Teacher") || pref.getRole().equalsIgnoreCase("Teacher") || pref.getRole().equalsIgnoreCase("HOD")) {
                                JSONArray jsonArray = new JSONObject(result).getJSONArray("Teachers");
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject c = jsonArray.getJSONObject(i);

                                    // Compared as text ignoring case, so user id 42 matches "42"
                                    // but not "042"; only the first match starts the chained
                                    // fetches.
                                    if (c.getString("User_Identifier").equalsIgnoreCase(String.valueOf(pref.getUserId()))) {
                                        getClassByTeacher(c.getString("Teacher_Identifier"), context, pref);
                                        getCourseByTeacher(c.getString("Teacher_Identifier"), context, pref);
                                        break;
                                    }
                                }
                            }
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getEmployee", result);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getEmployee");
                                try {

                                    Employee.setFullEmployee(cache.get("response"), pref);

                                    if (pref.getRole().equalsIgnoreCase("Class Teacher") || pref.getRole().equalsIgnoreCase("Teacher") || pref.getRole().equalsIgnoreCase("HOD")) {
                                        JSONArray jsonArray = new JSONObject(cache.get("response")).getJSONArray("Teachers");
                                        for (int i = 0; i < jsonArray.length(); i++) {

                                            JSONObject c = jsonArray.getJSONObject(i);

                                            if (c.getString("User_Identifier").equalsIgnoreCase(String.valueOf(pref.getUserId()))) {
                                                getClassByTeacher(c.getString("Teacher_Identifier"), context, pref);
                                                getCourseByTeacher(c.getString("Teacher_Identifier"), context, pref);
                                                break;
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * This method downloads the school's currencies and caches them for offline use.
     *
     * @param strSchoolId a user selected school id
     */
    public static void getCurrency(String strSchoolId, Activity context, UserPreference pref) {
        // The live path builds the currency list from the value read back from preferences after
        // storing it; the cached path uses the saved text directly.
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "transaction/currencies?school_id=" + strSchoolId);
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {

                        try {
                            pref.setCurrencyCache(result);
                            SchoolCurrency.setCurrencyList(pref.getCurrencyCache());
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getCurrency", result);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getCurrency");
                                pref.setCurrencyCache(cache.get("response"));
                                SchoolCurrency.setCurrencyList(cache.get("response"));
                            }
                        }
                    }
                });
    }

    /**
     * This method checks for school branch.
     *
     * @param strSchoolId a user selected school id
     */
    public static void getBranch(String strSchoolId, Activity context, UserPreference pref) {
        // Called only when hasBranch is set. totalSchoolBranches changes only for a non-empty
        // array, so an empty reply keeps the previous count. getEmployeeBranch is chained
        // afterwards and, when its own reply is non-empty, overwrites the branch preference with
        // the employee's branches.
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/branch?school_id=" + strSchoolId);
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {

                        try {
                            pref.setBranchCache(result);
                            SchoolBranch.setBranch(pref);
                            JSONArray jsonArray = new JSONArray(result);
                            if (jsonArray.length() > 0) {
                                SchoolBranch.totalSchoolBranches = jsonArray.length();
                            }
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getBranch", result);
                            // Chained only after a branch reply has been handled, live here or
                            // from the saved copy in the offline path.
                            getEmployeeBranch(strSchoolId, context, pref);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getBranch");
                                try {
                                    pref.setBranchCache(cache.get("response"));
                                    SchoolBranch.setBranch(pref);
                                    JSONArray jsonArray = new JSONArray(cache.get("response"));
                                    if (jsonArray.length() > 0) {
                                        SchoolBranch.totalSchoolBranches = jsonArray.length();
                                    }
                                    getEmployeeBranch(strSchoolId, context, pref);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Requests the expense account types with last_child=1 and stores the reply without parsing.
     */
    public static void getExpenseAccountType(String strSchoolId, Activity context, UserPreference pref) {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/account_types?school_id=" + strSchoolId + "&account_name=expenses&last_child=1");
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {

                        try {
                            pref.setAccountTypeCache(result);
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getExpenseAccountType", result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getExpenseAccountType");
                                pref.setAccountTypeCache(cache.get("response"));
                            }
                        }
                    }
                });
    }

    /**
     * SchoolBankAccount.setBankAccount receives the reply before the save, so an exception there
     * skips caching and leaves the previous saved copy.
     */
    public static void getBankAccount(String strSchoolId, Activity context, UserPreference pref) {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/school_bank_account?school_id=" + strSchoolId);
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {

                        try {
                            SchoolBankAccount.setBankAccount(pref, result);

                            dbHelper.saveCachedAPIs(pref.getUserId(), "getBankAccount", result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getBankAccount");
                                SchoolBankAccount.setBankAccount(pref, cache.get("response"));
                            }
                        }

                    }
                });
    }

    /**
     * Requests only active categories; the reply is stored without parsing.
     */
    public static void getChildDevCategory(String strSchoolId, Activity context, UserPreference pref) {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "child/development_category_cached?school_id=" + strSchoolId + "&type=category&status=Active");
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {

                        try {
                            pref.setDevCategoryCache(result);
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getChildDevCategory", result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getChildDevCategory");
                                pref.setDevCategoryCache(cache.get("response"));
                            }
                        }
                    }
                });
    }

    /**
     * Runs for every role and closes the splash. Unless MainActivity.isSwipe is set, endSplash
     * opens MainActivity after 1000 ms; in swipe mode it stops MainActivity's refresh indicator
     * and progress dialog and clears the flag. onFailed does the same after the optional cache
     * replay, so a failed request also moves on.
     */
    public static void getSignature(String strSchoolId, Activity context, UserPreference pref) {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/authorized_signature?school_id=" + strSchoolId + "&status=active");
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {

                        try {

                            pref.setSignatureCache(result);
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getSignature", result);

                            // In swipe mode MainActivity's static refresh views are used, so they
                            // must be set whenever isSwipe is true.
                            if (!MainActivity.isSwipe) {
                                endSplash(context);
                            } else {
                                MainActivity.swipeRefreshLayout.setRefreshing(false);
                                MainActivity.pdRefresh.cancel();
                                MainActivity.isSwipe = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getSignature");
                                pref.setSignatureCache(cache.get("response"));
                            }
                        }
                        // Runs outside the offline check, so the splash also ends after an online
                        // failure where nothing is replayed.
                        if (!MainActivity.isSwipe) {
                            endSplash(context);
                        } else {
                            MainActivity.swipeRefreshLayout.setRefreshing(false);
                            MainActivity.pdRefresh.cancel();
                            MainActivity.isSwipe = false;
                        }
                    }
                });
    }

    /**
     * The reply is cached only after every entry has been checked, so a live reply missing any of
     * the listed keys leaves the previous saved copy in place.
     */
    public static void getSchoolNetworkCache(String strSchoolId, Activity context, UserPreference pref) {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/school_network?school_id=" + strSchoolId);
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {

                        try {
                            // Stored only once every entry has the keys the membership screen reads,
                            // so a malformed entry does not stay cached for later loads.
                            JSONArray ary = new JSONArray(result);
                            for (int i = 0; i < ary.length(); i++) {
                                for (String key : new String[]{"Network_Identifier", "School_Network_Identifier", "School_Name", "City", "School_Network_Status"}) {
                                    // The value is discarded. getString is called only for the
                                    // exception it throws when a key is missing, and getJSONObject
                                    // throws if an entry is not an object.
                                    ary.getJSONObject(i).getString(key);
                                }
                            }
                            pref.setSchoolNetworkCache(result);
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getSchoolNetworkCache", result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getSchoolNetworkCache");
                                pref.setSchoolNetworkCache(cache.get("response"));
                            }
                        }
                    }
                });
    }


    /**
     * Same list building as getClassroom, but each classroom's Classroom_Teachers value is left
     * out of its map. The blank first entry is still built from all keys of the first classroom,
     * so it alone has a Classroom_Teachers key, with an empty value. Saved under its own database
     * name.
     */
    public static void getClassByTeacher(String teacherId, Activity context, UserPreference pref) {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "classroom?detail=1&teacher_id=" + teacherId);
        ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<HashMap<String, String>>();
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            pref.setClassroomCache(result);
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getClassByTeacher", result);
                            ClassRoom.setClassroom(pref);
                            JSONArray jsonArray = new JSONArray(result);
                            JSONObject json = new JSONObject();
                            if (jsonArray.length() > 0) {
                                json = jsonArray.getJSONObject(0);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    Iterator<String> keys = item.keys();
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        // Classroom_Teachers is excluded only here and in the
                                        // cached path below, not in getClassroom.
                                        if (key != null && !key.equalsIgnoreCase("null") && key.trim().length() > 0 && !key.equalsIgnoreCase("Classroom_Teachers")) {
                                            map.put(key, item.getString(key));
                                        }
                                    }
                                    listOfClassroom.add(map);
                                }

                            } else {
                                pref.clearClassroomArray();
                            }
                            if (listOfClassroom.size() > 0) {
                                Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {
                                    @Override
                                    public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                                        return o1.get("Classroom_Name").compareTo(o2.get("Classroom_Name"));
                                    }
                                });
                                Iterator<String> keys = json.keys();
                                HashMap<String, String> map = new HashMap<String, String>();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    if (key != null && !key.equalsIgnoreCase("null") && key.trim().length() > 0) {
                                        map.put(key, "");
                                    }
                                }
                                listOfClassroom.add(0, map);
                                pref.setListOfClassroom(listOfClassroom, listOfClassroom.size());
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getClassByTeacher");
                                try {
                                    pref.setClassroomCache(cache.get("response"));
                                    ClassRoom.setClassroom(pref);
                                    JSONArray jsonArray = new JSONArray(cache.get("response"));
                                    JSONObject json = new JSONObject();
                                    if (jsonArray.length() > 0) {
                                        json = jsonArray.getJSONObject(0);
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject item = jsonArray.getJSONObject(i);
                                            Iterator<String> keys = item.keys();
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            while (keys.hasNext()) {
                                                String key = keys.next();
                                                if (key != null && !key.equalsIgnoreCase("null") && key.trim().length() > 0 && !key.equalsIgnoreCase("Classroom_Teachers")) {
                                                    map.put(key, item.getString(key));
                                                }
                                            }
                                            listOfClassroom.add(map);
                                        }

                                    } else {
                                        pref.clearClassroomArray();
                                    }
                                    if (listOfClassroom.size() > 0) {
                                        Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {
                                            @Override
                                            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                                                return o1.get("Classroom_Name").compareTo(o2.get("Classroom_Name"));
                                            }
                                        });
                                        Iterator<String> keys = json.keys();
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            if (key != null && !key.equalsIgnoreCase("null") && key.trim().length() > 0) {
                                                map.put(key, "");
                                            }
                                        }
                                        listOfClassroom.add(0, map);
                                        pref.setListOfClassroom(listOfClassroom, listOfClassroom.size());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Writes the same course preference as getCourse and is saved under its own database name.
     */
    public static void getCourseByTeacher(String teacherId, Activity context, UserPreference pref) {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "course?teacher_id=" + teacherId);
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {

                        try {
                            pref.setCOURSECACHE(result);
                            Course.setCourse(pref);
                            dbHelper.saveCachedAPIs(pref.getUserId(), "getCourseByTeacher", result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getCourseByTeacher");
                                pref.setCOURSECACHE(cache.get("response"));
                                Course.setCourse(pref);
                            }
                        }
                    }
                });
    }

    /**
     * The employee id and type come from the preferences that checkResponse filled from
     * Teacher_Identifier or Staff_Identifier. Only a non-empty reply replaces the branch
     * preference and totalEmployeeBranches, and only such a reply is saved, so the offline replay
     * uses the last non-empty one.
     */
    public static void getEmployeeBranch(String strSchoolId, Activity context, UserPreference pref) {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "employee_branch?employee_id=" + pref.getTeacherStaffIdentifier() + "&type=" + pref.getTeacherStaff() + "&school_id=" + strSchoolId);
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        pref.setBranchCache(result);
                        SchoolBranch.totalEmployeeBranches = jsonArray.length();
                        SchoolBranch.setBranch(pref);
                        dbHelper.saveCachedAPIs(pref.getUserId(), "getEmployeeBranch", result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String message) {
                if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                    if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                        HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getEmployeeBranch");
                        try {
                            JSONArray jsonArray = new JSONArray(cache.get("response"));
                            if (jsonArray.length() > 0) {
                                pref.setBranchCache(cache.get("response"));
                                SchoolBranch.totalEmployeeBranches = jsonArray.length();
                                SchoolBranch.setBranch(pref);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * On the live path the model list is set before the save; the cached path sets only the model.
     */
    public static void getAssessmentTypeList(String schoolId, Activity context, UserPreference pref) {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "child/child_assessment_type?school_id=" + schoolId);
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        AssessmentType.setListOfAssessmentTypes(result);
                        dbHelper.saveCachedAPIs(pref.getUserId(), "getAssessmentTypeList", result);
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getAssessmentTypeList");
                                AssessmentType.setListOfAssessmentTypes(cache.get("response"));
                            }
                        }
                    }
                });
    }

    /**
     * Same pattern as getAssessmentTypeList, for medical conditions.
     */
    public static void getMedicalConditionsList(String schoolId, Activity context, UserPreference pref) {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "medical_condition?school_id=" + schoolId);
        new ParseController(context, ParseController.HttpMethod.GET, params, false, "",
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        MedicalCondition.setListOfMedicalConditions(result);
                        dbHelper.saveCachedAPIs(pref.getUserId(), "getMedicalConditionsList", result);
                    }

                    @Override
                    public void onFailed(String message) {
                        if(!Utils.isNetworkAvailable(context) || NetworkChangeReceiver.isOffline) {
                            if (dbHelper.isUserSaved(pref.getUserName(), pref.getUserPassword())) {
                                HashMap<String, String> cache = dbHelper.getCachedAPIs(pref.getUserId(), "getMedicalConditionsList");
                                MedicalCondition.setListOfMedicalConditions(cache.get("response"));
                            }
                        }
                    }
                });
    }

    /**
     * This method closes splash screen after an interval of one second
     *
     * @param mActivity the activity that is finished once the main screen is started
     */

    public static void endSplash(final Activity mActivity) {
        // Posts to a Handler on the calling thread's looper. After 1000 ms, if screenPaused is
        // false, MainActivity starts and mActivity finishes. If the flag is true because openLink
        // sent the user to a browser, nothing happens, and onResume calls endSplash again on
        // return.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!screenPaused) {
                    screenPaused = false;
                    // Start the Intent
                    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                    // makeSceneTransitionAnimation needs API 21, hence the version check; older
                    // devices start MainActivity without the options bundle.
                    if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(mActivity, MainActivity.class);
                        // Finishing the host activity takes it off the back stack, so Back from
                        // MainActivity does not return to the login screen.
                        mActivity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(mActivity).toBundle());
                        mActivity.finish();
                    } else {
                        Intent intent = new Intent(mActivity, MainActivity.class);
                        mActivity.startActivity(intent);
                        mActivity.finish();
                    }
                }
            }
        }, 1000);
    }

    /**
     * Each call creates and starts a new animator from 0, so calls from validateUser, the offline
     * replay and onActivityResult restart the bar; earlier animators are not cancelled.
     */
    private void startAnimation() {
        //for animating bar to show progress
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        animation.setDuration(15000); //in milliseconds
        // LinearInterpolator keeps the rate constant: 100 over 15 seconds is about 6.7 progress
        // units per second.
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
    }

    private void openLink() {
        // Scans the raw splash text, not the rendered HTML, with Patterns.WEB_URL and takes the
        // first match that contains "https", "www" or "http"; matches with none of these, such as
        // a bare domain, are passed over.
        Matcher m = Patterns.WEB_URL.matcher(strSplashMessage);
        String link = null;
        while (m.find()) {
            String group = m.group();
            if (group.contains("https") || group.contains("www") || group.contains("http")) {
                link = group;
                break;
            }
        }
        // When no link is found nothing happens, and screenPaused keeps its value.
        if (link != null) {
            // Set before leaving, so an endSplash that fires while the browser is in front does
            // nothing; onResume clears it and schedules endSplash again.
            screenPaused = true;

            if (!link.contains("http")) {
                link = "http://" + link;
            }

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(link));
            startActivity(i);
        }
    }

    /**
     * Hands the system result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        boolean isGPSEnabled;
        // Only the location request code is handled; it repeats the tracker steps from
        // requestLocationSecurity now that the permission exists.
        if (requestCode == LOCATION_PERMISSIONS) {
            GPSTracker gpsTracker = new GPSTracker(getActivity(), 0);
            isGPSEnabled = gpsTracker.isGPSEnabled;
            if (isGPSEnabled) {
                final GPSTracker g = new GPSTracker(getActivity());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GPSTracker g = new GPSTracker(getActivity());

                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial shows the settings dialog. A plain denial does nothing here, and
        // the next onCreateView asks again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // request code 0 is the one given to the school selection dialog
        if (requestCode == 0) {
            // Neither resultCode nor data is read, so any result for code 0, including a cancel,
            // restarts the progress bar from 0.
            startAnimation();
        }
    }
}
