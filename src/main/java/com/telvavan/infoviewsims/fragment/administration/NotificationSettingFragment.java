/*
 * Lets the user view and change the SMS and email notification choices of one student, teacher or
 * staff member, or of all people of one kind at once. onCreateView reads optional preselection
 * ids, builds the views, and then loads classrooms and employees. Choosing a classroom loads its
 * students. Choosing a person sets one of the is* flags, personID and a selection index, then
 * fetches the current settings with a GET whose response ticks the checkboxes. The update button
 * checks the selection against typeIndex and sends the checkbox states in a PUT, and the index
 * fields point into the sorted lists, using -1 for no choice.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.SelectSingleLegalGuardian;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All screen state lives in fields that the listeners share, so any handler can read a selection
 * another handler made; a maintainer changing one picker must keep the matching index, flag and
 * personID in step.
 */
public class NotificationSettingFragment extends BaseFragment {

    /**
     * The first four boxes are the master SMS, email, additional-phone and additional-email
     * switches, and the rest are email/SMS pairs per category; chkAll changes the update target
     * from one person to the whole school through Set_All.
     */
    private CheckBox chkEnableSMSNotification, chkEnableEmailNotification, chkEnableAddPhoneNotification, chkEnableAddEmailNotification,
            chkAcctBalEmail, chkAcctBalSms, chkAttendEmail, chkAttendSms, chkBdayEmail, chkBdaySms, chkBehEmail, chkBehSms,
            chkBillEmail, chkBillSms, chkCalEmail, chkCalSms, chkClassEmail, chkClassSms, chkGradeEmail, chkGradeSms,
            chkReceiptEmail, chkReceiptSms, chkReportEmail, chkReportSms, chkSchoolEmail, chkSchoolSms, chkChildAssessmentSms, chkChildassessmentEmail, chkChildAssessmentReportSms, chkChildAssessmentReportEmail, chkAll;

    /**
     * tvPush and tvNotificationLimit are underlined in initUI and act as links that open other
     * screens; tvLGName is only ever set to empty text in this class.
     */
    private TextView tvLGName, tvPush, tvNotificationLimit;

    private ImageView imgType, imgClassroom, imgStudent, imgTeacher, imgStaff;

    /**
     * ll1 is shown in student mode and made INVISIBLE, not GONE, for teacher and staff, so its
     * space in the layout is kept.
     */
    private LinearLayout ll1;

    /**
     * The visibility of these three rows doubles as the current mode: the tvPush handler decides
     * student, staff or teacher by checking which row is VISIBLE.
     */
    private RelativeLayout relTeacher, relStaff, relStudent;
    /**
     * Each picker is paired with the ImageView of the same suffix in the setDropdown and
     * setDropdownFilter calls.
     */
    private AutoCompleteTextView spnClassroom, spnType, spnStudent, spnTeacher, spnStaff;

    /**
     * typeIndex 0, 1 and 2 mean student, teacher and staff, matching positions in
     * R.array.type_user; the other indexes point into the sorted lists, and -1 in any of them
     * means nothing is chosen.
     */
    private int Legal_Guardian_Identifier = 0, classroomIndex = -1, studentIndex = -1, teacherIndex = -1, staffIndex = -1, typeIndex = -1;

    /**
     * Element 0 of strClass, strStudent, strTeacher and strStaff is used as toast text when a
     * required choice is missing.
     */
    private String[] strClass, strType, strStudent, strTeacher, strStaff;

    /**
     * Entries are maps keyed by the JSON field names they came from; setClassroom, setTeacher and
     * setStaff sort these lists in place, so indexes taken after sorting refer to the sorted
     * order.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>(), listOfTeacher = new ArrayList<>(), listOfStaff = new ArrayList<>(), listOfLegalGuardian = new ArrayList<HashMap<String, String>>();

    /**
     * Holds only the students of the classroom last passed to getStudent, which clears it first.
     */
    private ArrayList<Student> listOfStudent = new ArrayList<>();

    /**
     * Display strings built as first name, space, last name, kept in the same order as the sorted
     * listOfStaff and listOfTeacher so that indexOf on a chosen text gives the map index.
     */
    private List<String> listStaff = new ArrayList<>(), listTeacher = new ArrayList<>();

    /**
     * Set when a person is picked; getNotificationSettings uses them to pick the GET URL and
     * sendDataToServer uses them with typeIndex to pick the payload shape.
     */
    private boolean isStudent = false, isStaff = false, isTeacher = false;

    private UserPreference pref;

    /**
     * Comes from the "studentid" argument in checkBundle and is set to an empty string once
     * getStudent matches it, so the preselection happens at most once.
     */
    private String studentId = null;

    /**
     * personID is 0 when no person is known and blocks the tvPush link; tId, sId, stId and clId
     * are preselection ids parsed from the arguments, and the first three are reset to 0 after
     * their picker is first built.
     */
    private int personID = 0, tId = 0, sId = 0, stId = 0, clId = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        // Sets the screen title once the host activity exists.
        setTitle(getString(R.string.notificationsettings));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.notificationsettingfragment,
                container, false);
        // pref must exist before initUI and getClassRoomList run, because getClassRoomList reads
        // the classroom cache from it right away and onActivityCreated is called only after
        // onCreateView.
        pref = new UserPreference(getActivity());
        Bundle bundle = getArguments();

        if (bundle != null) {
            // A "student" argument must come with a "class" argument; both are numeric strings,
            // and a non-numeric or absent value makes Integer.valueOf throw a
            // NumberFormatException.
            if (bundle.containsKey("student")) {
                stId = Integer.valueOf(bundle.getString("student"));
                clId = Integer.valueOf(bundle.getString("class"));
            }
            if (bundle.containsKey("teacher")) {
                tId = Integer.valueOf(bundle.getString("teacher"));
            }
            if (bundle.containsKey("staff")) {
                sId = Integer.valueOf(bundle.getString("staff"));
            }
        }
        // initUI must run first so the views and string arrays exist when the loaders fill the
        // pickers and apply the preselected ids.
        initUI(view);
        // When classrooms come from the cache this call fills and sorts them at once; when they
        // come from the network the list is filled later in the callback.
        getClassRoomList();
        // getEmployee ends with checkBundle, so a classroom named by the "classid" argument is
        // found only if listOfClassroom is already filled, which holds on the cache path.
        getEmployee();
        return view;
    }

    /**
     * Creates the fragment with the given arguments; onCreateView reads "student", "class",
     * "teacher" and "staff" from them and checkBundle reads "studentid", "classid", "teacherid"
     * and "staffid".
     */
    public static NotificationSettingFragment newInstance(Bundle args) {
        NotificationSettingFragment frag = new NotificationSettingFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Looks up every view, wires the pickers and links, and applies the layout for the kind of
     * person named in the arguments, before any list data has loaded.
     */
    private void initUI(View view) {
        view.findViewById(R.id.btnclose).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnupdate).setOnClickListener(btnClickListener);

        ll1 = view.findViewById(R.id.ll1);
        tvLGName = view.findViewById(R.id.tvlgname);
        tvPush = view.findViewById(R.id.tvpush);
        tvNotificationLimit = view.findViewById(R.id.tvnotificationlimt);

        chkAll = view.findViewById(R.id.chkall);

        chkEnableSMSNotification = view
                .findViewById(R.id.chkenablesmsnotifications);

        chkEnableEmailNotification = view
                .findViewById(R.id.chkenableemailnotifications);
        chkEnableAddPhoneNotification = view
                .findViewById(R.id.chkenableaddphonenotifications);
        chkEnableAddEmailNotification = view
                .findViewById(R.id.chkenableaddemailnotifications);

        chkAcctBalEmail = view.findViewById(R.id.chkacctbalemail);
        chkAcctBalSms = view.findViewById(R.id.chkacctbalsms);

        chkAttendEmail = view.findViewById(R.id.chkattendemail);
        chkAttendSms = view.findViewById(R.id.chkattendsms);

        chkBdayEmail = view.findViewById(R.id.chkbdayemail);
        chkBdaySms = view.findViewById(R.id.chkbdaysms);

        chkBehEmail = view.findViewById(R.id.chkbehemail);
        chkBehSms = view.findViewById(R.id.chkbehsms);

        chkBillEmail = view.findViewById(R.id.chkbillemail);
        chkBillSms = view.findViewById(R.id.chkbillsms);

        chkCalEmail = view.findViewById(R.id.chkcalemail);
        chkCalSms = view.findViewById(R.id.chkcalsms);

        chkClassEmail = view.findViewById(R.id.chkclassemail);
        chkClassSms = view.findViewById(R.id.chkclasssms);

        chkGradeEmail = view.findViewById(R.id.chkgradeemail);
        chkGradeSms = view.findViewById(R.id.chkgradesms);

        chkReceiptEmail = view.findViewById(R.id.chkreceiptemail);
        chkReceiptSms = view.findViewById(R.id.chkreceiptsms);

        chkReportEmail = view.findViewById(R.id.chkreportemail);
        chkReportSms = view.findViewById(R.id.chkreportsms);

        chkSchoolEmail = view.findViewById(R.id.chkschoolemail);
        chkSchoolSms = view.findViewById(R.id.chkschoolsms);

        chkChildAssessmentSms = view.findViewById(R.id.chkchildassessmentsms);
        chkChildassessmentEmail = view.findViewById(R.id.chkchildassessmentemail);
        chkChildAssessmentReportSms = view.findViewById(R.id.chkchildassessmentreportsms);
        chkChildAssessmentReportEmail = view.findViewById(R.id.chkchildassessmentreportemail);
        spnClassroom = view.findViewById(R.id.spclassroom);
        imgClassroom = view.findViewById(R.id.imgclassroom);
        spnType = view.findViewById(R.id.sptype);
        imgType = view.findViewById(R.id.imgtype);
        spnStudent = view.findViewById(R.id.spstudent);
        imgStudent = view.findViewById(R.id.imgstudent);
        spnTeacher = view.findViewById(R.id.spteacher);
        imgTeacher = view.findViewById(R.id.imgteacher);
        spnStaff = view.findViewById(R.id.spstaff);
        imgStaff = view.findViewById(R.id.imgstaff);
        // The type picker is not set up here; it is wired further down with setDropdownFilter2 and
        // the fixed strType options.
        setDropdown(spnClassroom, imgClassroom);
        setDropdown(spnStudent, imgStudent);
        setDropdown(spnTeacher, imgTeacher);
        setDropdown(spnStaff, imgStaff);

        relTeacher = view.findViewById(R.id.relteacher);
        relStaff = view.findViewById(R.id.relstaff);
        relStudent = view.findViewById(R.id.relstudent);
        strClass = getResources().getStringArray(R.array.classroom);
        strType = getResources().getStringArray(R.array.type_user);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strTeacher = getResources().getStringArray(R.array.selectteacher);
        strStaff = getResources().getStringArray(R.array.selectstaff);
        // When chkAll is checked the update covers the whole school, so the classroom, student,
        // staff and teacher pickers are disabled; the type picker stays enabled so the kind of
        // person can still be changed.
        chkAll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (chkAll.isChecked()) {
                    spnClassroom.setEnabled(false);
                    imgClassroom.setEnabled(false);
                    spnStudent.setEnabled(false);
                    imgStudent.setEnabled(false);
                    spnStaff.setEnabled(false);
                    imgStaff.setEnabled(false);
                    spnTeacher.setEnabled(false);
                    imgTeacher.setEnabled(false);
                } else {
                    spnClassroom.setEnabled(true);
                    imgClassroom.setEnabled(true);
                    spnStudent.setEnabled(true);
                    imgStudent.setEnabled(true);
                    spnStaff.setEnabled(true);
                    imgStaff.setEnabled(true);
                    spnTeacher.setEnabled(true);
                    imgTeacher.setEnabled(true);
                }
            }
        });

        tvPush.setText(getString(R.string.legal_guardian));
        strType = getResources().getStringArray(R.array.type_user);

        // Copy of the type options used to turn the chosen text back into typeIndex with indexOf.
        final List<String> listTypeUser = new ArrayList<>();
        for (String str : strType) {
            listTypeUser.add(str);
        }

        // Only one preselection layout is applied, tested in the order student, teacher, staff;
        // for example arguments with student "12", class "3" and teacher "5" give stId 12 and the
        // student layout, and the teacher id is ignored here.
        if (stId > 0) {
            chkAll.setText(getString(R.string.allstudents));
            tvPush.setText(getString(R.string.legal_guardian));
            tvNotificationLimit.setVisibility(View.VISIBLE);
            spnClassroom.setEnabled(true);
            imgClassroom.setEnabled(true);
            relTeacher.setVisibility(View.GONE);
            relStaff.setVisibility(View.GONE);
            relStudent.setVisibility(View.VISIBLE);
            ll1.setVisibility(View.VISIBLE);
            // Shows the type name and sets typeIndex to its position, so the update check and
            // payload follow this kind without a click on the type picker.
            spnType.setText(listTypeUser.get(0));
            typeIndex = 0;
        } else if(tId > 0) {
            chkAll.setText(R.string.allteachers);
            tvPush.setText(getString(R.string.push_notification_settings));
            tvNotificationLimit.setVisibility(View.GONE);
            // Teacher and staff modes clear the classroom text and index, so a classroom chosen
            // earlier is not carried into this mode.
            spnClassroom.setText("");
            classroomIndex = -1;
            spnClassroom.setEnabled(false);
            imgClassroom.setEnabled(false);
            relTeacher.setVisibility(View.VISIBLE);
            relStaff.setVisibility(View.GONE);
            relStudent.setVisibility(View.GONE);
            ll1.setVisibility(View.INVISIBLE);
            spnType.setText(listTypeUser.get(1));
            typeIndex = 1;
        } else if(sId > 0) {
            chkAll.setText(R.string.allstaff);
            spnClassroom.setText("");
            tvPush.setText(getString(R.string.push_notification_settings));
            tvNotificationLimit.setVisibility(View.GONE);
            classroomIndex = -1;
            spnClassroom.setEnabled(false);
            imgClassroom.setEnabled(false);
            relStudent.setVisibility(View.GONE);
            relTeacher.setVisibility(View.GONE);
            ll1.setVisibility(View.INVISIBLE);
            relStaff.setVisibility(View.VISIBLE);
            spnType.setText(listTypeUser.get(2));
            typeIndex = 2;
        }

        // The type picker is built from the fixed resource array rather than from loaded data.
        setDropdownFilter2(spnType, imgType, strType);
        spnType.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // typeIndex is recomputed from the shown text and becomes -1 if that text is not
                // one of the options; for example picking the second option gives 1 and the
                // teacher layout.
                typeIndex = listTypeUser.indexOf(spnType.getText().toString());
                // Clearing all three flags leaves the payload choice in sendDataToServer to
                // typeIndex until a person is picked again in the new mode.
                isTeacher = isStaff = isStudent = false;
                if (typeIndex == 0) {
                    chkAll.setText(getString(R.string.allstudents));
                    tvPush.setText(getString(R.string.legal_guardian));
                    tvNotificationLimit.setVisibility(View.VISIBLE);
                    spnClassroom.setEnabled(true);
                    imgClassroom.setEnabled(true);
                    relTeacher.setVisibility(View.GONE);
                    relStaff.setVisibility(View.GONE);
                    relStudent.setVisibility(View.VISIBLE);
                    ll1.setVisibility(View.VISIBLE);
                } else if (typeIndex == 1) {
                    chkAll.setText(R.string.allteachers);
                    tvPush.setText(getString(R.string.push_notification_settings));
                    tvNotificationLimit.setVisibility(View.GONE);
                    spnClassroom.setText("");
                    classroomIndex = -1;
                    spnClassroom.setEnabled(false);
                    imgClassroom.setEnabled(false);
                    relTeacher.setVisibility(View.VISIBLE);
                    relStaff.setVisibility(View.GONE);
                    relStudent.setVisibility(View.GONE);
                    ll1.setVisibility(View.INVISIBLE);
                } else if (typeIndex == 2) {
                    chkAll.setText(R.string.allstaff);
                    tvPush.setText(getString(R.string.push_notification_settings));
                    tvNotificationLimit.setVisibility(View.GONE);
                    spnClassroom.setText("");
                    classroomIndex = -1;
                    spnClassroom.setEnabled(false);
                    imgClassroom.setEnabled(false);
                    relStudent.setVisibility(View.GONE);
                    relTeacher.setVisibility(View.GONE);
                    ll1.setVisibility(View.INVISIBLE);
                    relStaff.setVisibility(View.VISIBLE);
                }
            }
        });
        // The underline flag is OR-ed into the existing paint flags so other text flags stay as
        // they were.
        tvPush.setPaintFlags(tvPush.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvNotificationLimit.setPaintFlags(tvNotificationLimit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        tvPush.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both links require the push-notification-settings permission from the saved
                // preferences; without it only a toast is shown.
                if (pref.getPERMISSION_PUSHNOTIFICATIONSETTINGS()) {
                    // personID is above 0 only after a teacher or staff pick, or after
                    // getLegalGuardian has loaded at least one guardian for the chosen student.
                    if (personID > 0) {
                        FragmentTransaction ft;
                        Bundle bundle = new Bundle();
                        bundle.putInt("Person_ID", personID);
                        // The branch follows which picker row is visible, not typeIndex, so it
                        // matches the layout the user sees.
                        if (relStudent.getVisibility() == View.VISIBLE) {
                            bundle.putString("Name", tvLGName.getText().toString());
                            // The guardian list is handed to the dialog through a static field
                            // that refers to this same list object, so it must be set before the
                            // dialog is shown.
                            SelectSingleLegalGuardian.listOfLegalGuardians = listOfLegalGuardian;
                            ft = getActivity().getSupportFragmentManager().beginTransaction();
                            // Any dialog already shown under the "dialog" tag is removed in the
                            // same transaction, so two guardian dialogs are never stacked.
                            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            // Adding the transaction to the back stack lets the back button
                            // dismiss the dialog by popping it.
                            ft.addToBackStack(null);
                            DialogFragment dialogFragment = new SelectSingleLegalGuardian();
                            // Marks this fragment as the dialog's target with request code 109.
                            dialogFragment.setTargetFragment(NotificationSettingFragment.this, 109);
                            dialogFragment.show(ft, "dialog");
                        } else if (relStaff.getVisibility() == View.VISIBLE) {
                            bundle.putString("Name", spnStaff.getText().toString());
                            // Teacher and staff open the push settings screen directly with
                            // Person_ID and the picked name as arguments.
                            PushNotificationSettings pushNotificationSettings = PushNotificationSettings.newInstance(bundle);
                            mCommitCallback.onFragmentCommit(pushNotificationSettings, true);
                        } else if (relTeacher.getVisibility() == View.VISIBLE) {
                            bundle.putString("Name", spnTeacher.getText().toString());
                            PushNotificationSettings pushNotificationSettings = PushNotificationSettings.newInstance(bundle);
                            mCommitCallback.onFragmentCommit(pushNotificationSettings, true);
                        }
                    } else {
                        // Builds a prompt from element 0 of the student, teacher and staff arrays
                        // joined by the localized "or" word.
                        Utils.showToast(getActivity(), strStudent[0] + " " + getString(R.string.or) + " " + strTeacher[0] + " " + getString(R.string.or) + " " +
                                strStaff[0]);
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        tvNotificationLimit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pref.getPERMISSION_PUSHNOTIFICATIONSETTINGS()) {
                    Bundle bundle = new Bundle();
                    // A classroom or student is added only when its index is set; classroomIndex
                    // indexes listOfClassroom and studentIndex indexes listOfStudent.
                    if (classroomIndex > -1) {
                        bundle.putString("Classroom_Identifier", listOfClassroom
                                .get(classroomIndex).get("Classroom_Identifier"));
                        bundle.putString("Classroom_Name", spnClassroom.getText().toString());
                    }
                    if (studentIndex > -1) {
                        bundle.putString("Student_Identifier", listOfStudent.get(studentIndex).getStudent_Identifier());
                        bundle.putString("Student_Name", listOfStudent.get(studentIndex).getFrist_Name() + " " + listOfStudent.get(studentIndex).getLast_Name());
                    }
                    StudentNotificationSettings studentNotificationSettings = new StudentNotificationSettings();
                    // Arguments are attached only when both a classroom and a student were chosen;
                    // for example classroomIndex 2 with studentIndex -1 opens the screen with no
                    // arguments at all.
                    if (bundle.containsKey("Classroom_Identifier") && bundle.containsKey("Student_Identifier")) {
                        studentNotificationSettings.setArguments(bundle);
                    }
                    mCommitCallback.onFragmentCommit(studentNotificationSettings, true);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
    }

    private View.OnClickListener btnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves both buttons and tells them apart by view id.
            int id = v.getId();
            if (id == R.id.btnclose) {
                // Close simply pops this fragment off the back stack without saving.
                getActivity().getSupportFragmentManager().popBackStack();
            } else if (id == R.id.btnupdate) {
                // Text can be cleared by typing without any item click, so an empty field resets
                // its index here; otherwise a stale index would still count as a choice.
                if (spnClassroom.getText().length() <= 0) {
                    classroomIndex = -1;
                }
                if (spnType.getText().length() <= 0) {
                    typeIndex = -1;
                }
                if (spnTeacher.getText().length() <= 0) {
                    teacherIndex = -1;
                }
                if (spnStaff.getText().length() <= 0) {
                    staffIndex = -1;
                }
                if (spnStudent.getText().length() <= 0) {
                    studentIndex = -1;
                }
                // Checks run in order and stop at the first failure: a student update needs a
                // classroom, then a student; teacher and staff need their person; chkAll skips all
                // of them. For example typeIndex 0 with a classroom but no student shows
                // strStudent[0].
                if (typeIndex == 0 && classroomIndex <= -1 &&
                        !chkAll.isChecked()) {
                    Utils.showToast(getActivity(), strClass[0]);
                } else if (typeIndex == 0 && studentIndex <= -1 &&
                        !chkAll.isChecked()) {
                    Utils.showToast(getActivity(), strStudent[0]);
                } else if (typeIndex == 1 && teacherIndex <= -1 &&
                        !chkAll.isChecked()) {
                    Utils.showToast(getActivity(), strTeacher[0]);
                } else if (typeIndex == 2 && staffIndex <= -1 &&
                        !chkAll.isChecked()) {
                    Utils.showToast(getActivity(), strStaff[0]);
                } else {
                    sendDataToServer();
                }
            }
        }
    };

    /**
     * Builds the JSON body from the checkbox states and the current selection and sends it with a
     * PUT; with no network it only calls internetError.
     */
    public void sendDataToServer() {
        if (Utils.isNetworkAvailable(getActivity())) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The branch follows the person flags or a teacher or staff typeIndex. When none of
                // them applies, the payload is built as a student one.
                if (isStaff || isTeacher || typeIndex == 1 || typeIndex == 2) {

                    // Teacher and staff bodies carry only the two master switches plus the target,
                    // never the category flags.
                    jsonObject.put("SMS_Notification_Allowed", chkEnableSMSNotification.isChecked() ? 1 : 0);
                    jsonObject.put("Email_Notification_Allowed", chkEnableEmailNotification.isChecked() ? 1 : 0);

                    // When this branch was entered through an is* flag while typeIndex is 0 or -1,
                    // neither inner case matches and the body holds only the two switches.
                    if (typeIndex == 1) {
                        jsonObject.put("Type", "Teacher");
                        // With chkAll the school id and Set_All 1 replace a single identifier, so
                        // the setting applies to every teacher of the school.
                        if (chkAll.isChecked()) {
                            jsonObject.put("School_Identifier", pref.getSchoolId());
                            jsonObject.put("Set_All", 1);
                        } else {
                            // teacherIndex was checked above to be at least 0 unless chkAll is
                            // checked, and it points into the sorted listOfTeacher.
                            jsonObject.put("Teacher_Identifier", listOfTeacher
                                    .get(teacherIndex).get("Teacher_Identifier"));
                        }
                    } else if (typeIndex == 2) {
                        jsonObject.put("Type", "Staff");
                        if (chkAll.isChecked()) {
                            jsonObject.put("School_Identifier", pref.getSchoolId());
                            jsonObject.put("Set_All", 1);
                        } else {
                            jsonObject.put("Staff_Identifier", listOfStaff
                                    .get(staffIndex).get("Staff_Identifier"));
                        }
                    }
                } else {
                    // The student body sets Type first, then the target, then all thirty switches,
                    // each sent as 1 when checked and 0 otherwise.
                    jsonObject.put("Type", "Student");
                    if (chkAll.isChecked()) {
                        jsonObject.put("School_Identifier", pref.getSchoolId());
                        jsonObject.put("Set_All", 1);
                    } else {
                        // studentIndex refers to listOfStudent, which holds only the students of
                        // the classroom last loaded.
                        jsonObject.put("Student_Identifier", listOfStudent
                                .get(studentIndex).getStudent_Identifier());
                    }

                    jsonObject.put("SMS_Notification_Allowed", chkEnableSMSNotification.isChecked() ? 1 : 0);
                    jsonObject.put("Email_Notification_Allowed", chkEnableEmailNotification.isChecked() ? 1 : 0);
                    jsonObject.put("Notify_Additional_Phones", chkEnableAddPhoneNotification.isChecked() ? 1 : 0);
                    jsonObject.put("Notify_Additional_Emails", chkEnableAddEmailNotification.isChecked() ? 1 : 0);
                    jsonObject.put("Email_Acct_Balance_Notification_Allowed", chkAcctBalEmail.isChecked() ? 1 : 0);
                    jsonObject.put("SMS_Acct_Balance_Notification_Allowed", chkAcctBalSms.isChecked() ? 1 : 0);
                    jsonObject.put("Email_Attendance_Notification_Allowed", chkAttendEmail.isChecked() ? 1 : 0);
                    jsonObject.put("SMS_Attendance_Notification_Allowed", chkAttendSms.isChecked() ? 1 : 0);
                    jsonObject.put("Email_Birthday_Notification_Allowed", chkBdayEmail.isChecked() ? 1 : 0);
                    jsonObject.put("SMS_Birthday_Notification_Allowed", chkBdaySms.isChecked() ? 1 : 0);
                    jsonObject.put("Email_Behavior_Notification_Allowed", chkBehEmail.isChecked() ? 1 : 0);
                    jsonObject.put("SMS_Behavior_Notification_Allowed", chkBehSms.isChecked() ? 1 : 0);
                    jsonObject.put("Email_Bill_Notification_Allowed", chkBillEmail.isChecked() ? 1 : 0);
                    jsonObject.put("SMS_Bill_Notification_Allowed", chkBillSms.isChecked() ? 1 : 0);
                    jsonObject.put("Email_Calendar_Notification_Allowed", chkCalEmail.isChecked() ? 1 : 0);
                    jsonObject.put("SMS_Calendar_Notification_Allowed", chkCalSms.isChecked() ? 1 : 0);
                    jsonObject.put("Email_Class_Notification_Allowed", chkClassEmail.isChecked() ? 1 : 0);
                    jsonObject.put("SMS_Class_Notification_Allowed", chkClassSms.isChecked() ? 1 : 0);
                    jsonObject.put("Email_Grades_Notification_Allowed", chkGradeEmail.isChecked() ? 1 : 0);
                    jsonObject.put("SMS_Grades_Notification_Allowed", chkGradeSms.isChecked() ? 1 : 0);
                    jsonObject.put("Email_Receipt_Notification_Allowed", chkReceiptEmail.isChecked() ? 1 : 0);
                    jsonObject.put("SMS_Receipt_Notification_Allowed", chkReceiptSms.isChecked() ? 1 : 0);
                    jsonObject.put("Email_Report_Notification_Allowed", chkReportEmail.isChecked() ? 1 : 0);
                    jsonObject.put("SMS_Report_Notification_Allowed", chkReportSms.isChecked() ? 1 : 0);
                    jsonObject.put("Email_School_Notification_Allowed", chkSchoolEmail.isChecked() ? 1 : 0);
                    jsonObject.put("SMS_School_Notification_Allowed", chkSchoolSms.isChecked() ? 1 : 0);
                    jsonObject.put("Email_Child_Assessment_Notification_Allowed", chkChildassessmentEmail.isChecked() ? 1 : 0);
                    jsonObject.put("SMS_Child_Assessment_Notification_Allowed", chkChildAssessmentSms.isChecked() ? 1 : 0);
                    jsonObject.put("Email_Child_Assessment_Daily_Report_Notification_Allowed", chkChildAssessmentReportEmail.isChecked() ? 1 : 0);
                    jsonObject.put("SMS_Child_Assessment_Daily_Report_Notification_Allowed", chkChildAssessmentReportSms.isChecked() ? 1 : 0);

                }

                Map<String, String> map = new HashMap<>();
                // The request is described by a map with a "url" entry and a "body" entry holding
                // the JSON text.
                map.put("url", Constant.URL + "school_notification_setting");
                map.put("body", jsonObject.toString());

                new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(response);
                            // The screen closes only when the response has a "message" field,
                            // which is shown as a toast first; a response without it leaves the
                            // screen open.
                            if (jsonObject1.has("message")) {
                                Utils.showToast(getActivity(), jsonObject1.getString("message"));
                                getFragmentManager().popBackStack();
                            }
                        } catch (Exception e) {
                            // An unparseable success response is only logged, and the screen stays
                            // open.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        displayErrorAlert(error);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            internetError();
        }
    }

    /**
     * Fetches the saved settings for one person; the URL follows the first set flag in the order
     * student, teacher, staff, and when none is set no request is made. For example isStudent with
     * id 42 requests "school_notification_setting?type=student&student_id=42".
     */
    private void getNotificationSettings(final int id) {
        String url = null;
        if (isStudent) {
            url = "school_notification_setting?type=student&student_id=" + id;
        } else if (isTeacher) {
            url = "school_notification_setting?type=teacher&teacher_id=" + id;
        } else if (isStaff) {
            url = "school_notification_setting?type=staff&staff_id=" + id;
        }

        if (url != null) {
            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + url);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    // The response is applied to the checkboxes asynchronously, after clear() has
                    // already unticked them.
                    setNotificationSettings(response);
                }

                @Override
                public void onFailed(String error) {
                    displayErrorAlert(error);
                }
            });
        }
    }

    /**
     * Each box is ticked only when its field reads as the text "1"; optString returns "" for a
     * missing field and "1" for a numeric 1, so missing fields leave the box unticked. If the
     * response is not a JSON object the catch runs and the boxes keep their current state.
     */
    private void setNotificationSettings(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            chkEnableSMSNotification.setChecked(jsonObject.optString("SMS_Notification_Allowed").equals("1"));
            chkEnableEmailNotification.setChecked(jsonObject.optString("Email_Notification_Allowed").equals("1"));
            chkEnableAddPhoneNotification.setChecked(jsonObject.optString("Notify_Additional_Phones").equals("1"));
            chkEnableAddEmailNotification.setChecked(jsonObject.optString("Notify_Additional_Emails").equals("1"));
            chkAcctBalEmail.setChecked(jsonObject.optString("Email_Acct_Balance_Notification_Allowed").equals("1"));
            chkAcctBalSms.setChecked(jsonObject.optString("SMS_Acct_Balance_Notification_Allowed").equals("1"));
            chkAttendEmail.setChecked(jsonObject.optString("Email_Attendance_Notification_Allowed").equals("1"));
            chkAttendSms.setChecked(jsonObject.optString("SMS_Attendance_Notification_Allowed").equals("1"));
            chkBdayEmail.setChecked(jsonObject.optString("Email_Birthday_Notification_Allowed").equals("1"));
            chkBdaySms.setChecked(jsonObject.optString("SMS_Birthday_Notification_Allowed").equals("1"));
            chkBehEmail.setChecked(jsonObject.optString("Email_Behavior_Notification_Allowed").equals("1"));
            chkBehSms.setChecked(jsonObject.optString("SMS_Behavior_Notification_Allowed").equals("1"));
            chkBillEmail.setChecked(jsonObject.optString("Email_Bill_Notification_Allowed").equals("1"));
            chkBillSms.setChecked(jsonObject.optString("SMS_Bill_Notification_Allowed").equals("1"));
            chkCalEmail.setChecked(jsonObject.optString("Email_Calendar_Notification_Allowed").equals("1"));
            chkCalSms.setChecked(jsonObject.optString("SMS_Calendar_Notification_Allowed").equals("1"));
            chkClassEmail.setChecked(jsonObject.optString("Email_Class_Notification_Allowed").equals("1"));
            chkClassSms.setChecked(jsonObject.optString("SMS_Class_Notification_Allowed").equals("1"));
            chkGradeEmail.setChecked(jsonObject.optString("Email_Grades_Notification_Allowed").equals("1"));
            chkGradeSms.setChecked(jsonObject.optString("SMS_Grades_Notification_Allowed").equals("1"));
            chkReceiptEmail.setChecked(jsonObject.optString("Email_Receipt_Notification_Allowed").equals("1"));
            chkReceiptSms.setChecked(jsonObject.optString("SMS_Receipt_Notification_Allowed").equals("1"));
            chkReportEmail.setChecked(jsonObject.optString("Email_Report_Notification_Allowed").equals("1"));
            chkReportSms.setChecked(jsonObject.optString("SMS_Report_Notification_Allowed").equals("1"));
            chkSchoolEmail.setChecked(jsonObject.optString("Email_School_Notification_Allowed").equals("1"));
            chkSchoolSms.setChecked(jsonObject.optString("SMS_School_Notification_Allowed").equals("1"));
            chkChildassessmentEmail.setChecked(jsonObject.optString("Email_Child_Assessment_Notification_Allowed").equals("1"));
            chkChildAssessmentSms.setChecked(jsonObject.optString("SMS_Child_Assessment_Notification_Allowed").equals("1"));
            chkChildAssessmentReportEmail.setChecked(jsonObject.optString("Email_Child_Assessment_Daily_Report_Notification_Allowed").equals("1"));
            chkChildAssessmentReportSms.setChecked(jsonObject.optString("SMS_Child_Assessment_Daily_Report_Notification_Allowed").equals("1"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills listOfClassroom from the cached JSON array when it has entries, otherwise from a GET
     * for the school's classrooms; cache that is not valid JSON ends in the empty catch, so
     * nothing loads and no request is sent.
     */
    private void getClassRoomList() {
        listOfClassroom.clear();

        try {
            JSONArray jsonArray = new JSONArray(pref.getClassroomCache());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // getString throws when a field is missing, so one incomplete cached entry
                    // stops the whole cache load in the empty catch below.
                    map.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
                    map.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
                    map.put("Branch_Identifier", jsonObject.getString("Branch_Identifier"));
                    listOfClassroom.add(map);
                }
                setClassroom();
            } else {
                Map<String, String> map = new HashMap<>();
                map.put("url", Constant.URL + "classroom?school_id=" + pref.getSchoolId());

                new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    // The network path uses optString, so a missing field becomes
                                    // "" instead of failing the load.
                                    map.put("Classroom_Name", jsonObject.optString("Classroom_Name"));
                                    map.put("Classroom_Identifier", jsonObject.optString("Classroom_Identifier"));
                                    map.put("Branch_Identifier", jsonObject.optString("Branch_Identifier"));
                                    listOfClassroom.add(map);
                                }
                            } else {
                                // An empty response gives a toast and leaves the picker unbuilt,
                                // since setClassroom runs only when the list has entries.
                                Utils.showToast(getActivity(), getString(R.string.fail_classroom));
                            }

                            if (listOfClassroom.size() > 0) {
                                setClassroom();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        displayErrorAlert(error);
                    }
                });
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Sorts the classrooms by name with case-sensitive String.compareTo, builds the name list for
     * the picker, and preselects the classroom whose identifier equals clId.
     */
    private void setClassroom() {

        Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs,
                               HashMap<String, String> rhs) {
                return lhs.get("Classroom_Name").compareTo(
                        rhs.get("Classroom_Name"));
            }
        });

        List<String> listClassroom = new ArrayList<>();
        // clid records whether a match was found; if several identifiers match, classroomIndex
        // ends on the last one.
        int clid = -1;
        for (int i = 0; i < listOfClassroom.size(); i++) {
            HashMap<String, String> map = listOfClassroom.get(i);
            listClassroom.add(map.get("Classroom_Name"));
            if (map.get("Classroom_Identifier")
                    .equalsIgnoreCase(Integer.toString(clId))) {
                classroomIndex = i;
                clid = i;
            }
        }
        // Copy of the names used by the listener; indexOf returns the first match, so two
        // classrooms with the same name always resolve to the first.
        final List<String> finalClassrooms = new ArrayList<>(listClassroom);
        setDropdownFilter(spnClassroom, imgClassroom, listClassroom);

        if (clid > -1) {
            spnClassroom
                    .setText(finalClassrooms.get(classroomIndex));
            // A preselected classroom loads its students at once, which lets setStudent preselect
            // stId.
            getStudent(listOfClassroom.get(classroomIndex)
                    .get("Classroom_Identifier"));
        }
        spnClassroom.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // clear() runs before the lookup, so the settings checkboxes and personID are
                // reset even if the text does not match a classroom.
                clear();
                classroomIndex = finalClassrooms.indexOf(spnClassroom.getText().toString());

                if (classroomIndex > -1) {
                    // A new classroom drops the old student choice before its own students load.
                    spnStudent.setText("");
                    studentIndex = -1;
                    getStudent(listOfClassroom
                            .get(classroomIndex).get("Classroom_Identifier"));
                }

            }
        });
    }

    /**
     * Reads teachers and staff from the cached employee JSON object; getJSONArray throws when
     * "Teachers" or "Staff" is missing, and the catch then skips the pickers and checkBundle
     * entirely.
     */
    private void getEmployee() {
        listOfStaff.clear();
        listOfTeacher.clear();
        try {
            JSONObject jsonObject = new JSONObject(pref.getEmployeeCache());
            JSONArray jsonArray = jsonObject.getJSONArray("Teachers");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("fname", jsonObject1.getString("Frist_Name"));
                    map.put("lname", jsonObject1.getString("Last_Name"));
                    map.put("mname", jsonObject1.getString("Middle_Name"));
                    map.put("Teacher_Identifier", jsonObject1.getString("Teacher_Identifier"));
                    map.put("Mobile_Phone_Number_1",
                            jsonObject1.getString("Mobile_Phone_Number_1"));
                    map.put("Email_Address_1",
                            jsonObject1.getString("Email_Address_1"));
                    map.put("Status", jsonObject1.getString("Status"));
                    map.put("Person_Identifier", jsonObject1.getString("Person_Identifier"));
                    // People with a blank first or last name after trimming are left out of the
                    // list and so never appear in the picker.
                    if (!TextUtils.isEmpty(jsonObject1.getString("Frist_Name").trim()) &&
                            !TextUtils.isEmpty(jsonObject1.getString("Last_Name").trim())) {
                        listOfTeacher.add(map);
                    }
                }
            }
            jsonArray = jsonObject.getJSONArray("Staff");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("isstaff", "true");
                    map.put("fname", jsonObject2.getString("Frist_Name"));
                    map.put("lname", jsonObject2.getString("Last_Name"));
                    map.put("mname", jsonObject2.getString("Middle_Name"));
                    map.put("Staff_Identifier",
                            jsonObject2.getString("Staff_Identifier"));
                    map.put("Teacher_Identifier",
                            jsonObject2.getString("Teacher_Identifier"));
                    map.put("Status", jsonObject2.getString("Status"));
                    map.put("Mobile_Phone_Number_1",
                            jsonObject2.getString("Mobile_Phone_Number_1"));
                    map.put("Email_Address_1",
                            jsonObject2.getString("Email_Address_1"));
                    map.put("Person_Identifier", jsonObject2.getString("Person_Identifier"));
                    if (!TextUtils.isEmpty(jsonObject2.getString("Frist_Name").trim()) && !TextUtils.isEmpty(jsonObject2.getString("Last_Name").trim())) {
                        listOfStaff.add(map);
                    }
                }
            }
            // Each picker is built only when its list has entries, so tId or sId preselection
            // applies only then.
            if (listOfTeacher.size() > 0) {
                setTeacher();
            }
            if (listOfStaff.size() > 0) {
                setStaff();
            }
            // Runs last so the teacher and staff lists it searches are already filled and sorted.
            checkBundle();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any arguments hide chkAll, so a screen opened for one person cannot switch to a school-wide
     * update; only the first of "studentid", "teacherid" and "staffid" present is applied.
     */
    private void checkBundle() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            chkAll.setVisibility(View.GONE);
            if (bundle.containsKey("studentid")) {
                // Values are cast to String, so each must have been stored as a String; studentId
                // is kept for getStudent to select when the classroom's students load.
                studentId = (String) bundle.get("studentid");
                String classId = (String) bundle.get("classid");
                if (studentId != null && studentId.length() > 0 && classId != null
                        && classId.length() > 0) {
                    spnType.setText(strType[0]);
                    typeIndex = 0;
                    // Stops at the first classroom whose identifier equals classId exactly, case
                    // included.
                    for (int i = 0; i < listOfClassroom.size(); i++) {
                        HashMap<String, String> hashMap = listOfClassroom.get(i);
                        if (classId.equals(hashMap.get("Classroom_Identifier"))) {
                            spnClassroom.setText(hashMap.get("Classroom_Name"));
                            classroomIndex = i;
                            break;
                        }
                    }
                }
            } else if (bundle.containsKey("teacherid")) {
                String teacherId = (String) bundle.get("teacherid");
                if (teacherId != null && teacherId.length() > 0) {
                    // teacherIndex points into the sorted listOfTeacher, since setTeacher ran
                    // before this in getEmployee.
                    for (int i = 0; i < listOfTeacher.size(); i++) {
                        HashMap<String, String> hashMap = listOfTeacher.get(i);
                        if (teacherId.equals(hashMap.get("Teacher_Identifier"))) {
                            teacherIndex = i;
                            break;
                        }
                    }
                    spnType.setText(strType[1]);
                    typeIndex = 1;
                }
            } else if (bundle.containsKey("staffid")) {
                String staffId = (String) bundle.get("staffid");
                if (staffId != null && staffId.length() > 0) {
                    // The staff search works the same way over the sorted listOfStaff.
                    for (int i = 0; i < listOfStaff.size(); i++) {
                        HashMap<String, String> hashMap = listOfStaff.get(i);
                        if (staffId.equals(hashMap.get("Staff_Identifier"))) {
                            staffIndex = i;
                            break;
                        }
                    }
                    spnType.setText(strType[2]);
                    typeIndex = 2;
                }
            }
        }
    }

    /**
     * Loads the students of one classroom, drops duplicates by identifier, preselects studentId if
     * it matches, then builds the picker; any parse error shows the generic error toast.
     */
    private void getStudent(String classId) {

        listOfStudent.clear();

        try {
            // Student.getStudentClassroom must return JSON array text with the fields read below;
            // getString throws on any missing field.
            JSONArray jsonArray = new JSONArray(Student.getStudentClassroom(classId));
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Student student = new Student();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    student.setStudent_Identifier(jsonObject
                            .getString("Student_Identifier"));
                    student.setFrist_Name(jsonObject.getString("Frist_Name"));
                    student.setLast_Name(jsonObject.getString("Last_Name"));
                    student.setMiddle_Name(jsonObject.getString("Middle_Name"));
                    student.setClassroom_Identifier(jsonObject
                            .getString("Classroom_Identifier"));
                    // The duplicate check is a linear scan over the list so far, so loading n
                    // students makes about n squared over two comparisons.
                    if (!isFound(student.getStudent_Identifier())) {
                        listOfStudent.add(student);
                    }
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_student));
            }

            if (listOfStudent.size() > 0) {
                if (studentId != null && studentId.trim().length() > 0) {
                    for (int i = 0; i < listOfStudent.size(); i++) {
                        Student student = listOfStudent.get(i);
                        if (studentId.equals(student.getStudent_Identifier())) {
                            studentIndex = i;
                            // The id is consumed once matched, so later classroom changes do not
                            // select it again.
                            studentId = "";
                            break;
                        }
                    }
                }
                setStudent();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.error));
        }

    }

    /**
     * Compares identifiers without regard to case; returns false for an empty list.
     */
    private boolean isFound(String student_Identifier) {
        for (Student model : listOfStudent) {
            if (model.getStudent_Identifier().equalsIgnoreCase(student_Identifier)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts students by first name only, so students with the same first name keep no defined
     * order by last name, then builds the picker and applies stId preselection.
     */
    private void setStudent() {
        Collections.sort(listOfStudent, new Comparator<Student>() {

            @Override
            public int compare(Student lhs, Student rhs) {

                return lhs.getFrist_Name().compareTo(rhs.getFrist_Name());
            }
        });

        List<String> listOfStudentName = new ArrayList<>();
        int clid = -1;
        for (int i = 0; i < listOfStudent.size(); i++) {
            Student student = listOfStudent.get(i);
            listOfStudentName.add(student.getFrist_Name() + " " + student.getLast_Name());
            if (student.getStudent_Identifier().equalsIgnoreCase(
                    Integer.toString(stId))) {
                studentIndex = i;
                clid = i;
            }
        }
        // stId is reset after the first build, so only the first classroom loaded can preselect a
        // student.
        stId = 0;
        final List<String> finalStudents = new ArrayList<>(listOfStudentName);
        setDropdownFilter(spnStudent, imgStudent, listOfStudentName);

        if (clid > -1) {
            spnStudent.setText(finalStudents
                    .get(studentIndex));
            isStudent = true;
            getLegalGuardian(listOfStudent.get(studentIndex).getStudent_Identifier());
            // The identifier must be numeric for Integer.valueOf; guardians and settings load in
            // parallel requests.
            getNotificationSettings(Integer.valueOf(listOfStudent.get(studentIndex).getStudent_Identifier()));
        }

        spnStudent.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // clear() empties personID, which getLegalGuardian sets again when its response
                // arrives.
                clear();
                studentIndex = finalStudents.indexOf(spnStudent.getText().toString());

                if (studentIndex > -1) {
                    isStudent = true;
                    getLegalGuardian(listOfStudent.get(studentIndex).getStudent_Identifier());
                    getNotificationSettings(Integer.valueOf(listOfStudent.get(studentIndex).getStudent_Identifier()));
                } else {
                    // Text that matches no student clears the flag and personID, so the tvPush
                    // link asks for a selection.
                    isStudent = false;
                    personID = 0;
                }
            }
        });
    }

    /**
     * Sorts teachers by first name, rebuilds the display names in the same order, and preselects
     * the teacher whose identifier equals tId.
     */
    private void setTeacher() {

        // listTeacher is cleared first so a rebuild does not append a second copy of every name.
        listTeacher.clear();
        Collections.sort(listOfTeacher,
                new Comparator<HashMap<String, String>>() {

                    @Override
                    public int compare(HashMap<String, String> lhs,
                                       HashMap<String, String> rhs) {
                        return lhs.get("fname").compareTo(rhs.get("fname"));
                    }
                });
        int clid = -1;

        for (int i = 0; i < listOfTeacher.size(); i++) {
            HashMap<String, String> map = listOfTeacher.get(i);
            listTeacher.add(map.get("fname") + " " + map.get("lname"));
            if (map.get("Teacher_Identifier").equalsIgnoreCase(
                    Integer.toString(tId))) {
                teacherIndex = i;
                clid = i;
            }
        }
        // tId is reset so a later rebuild does not select the same teacher again.
        tId = 0;
        setDropdownFilter(spnTeacher, imgTeacher, listTeacher);
        if (clid > -1) {
            spnTeacher
                    .setText(listTeacher.get(teacherIndex));
            isTeacher = true;
            // A teacher's personID comes straight from the employee entry, with no extra request.
            personID = Integer.valueOf(listOfTeacher.get(teacherIndex).get("Person_Identifier"));
            getNotificationSettings(Integer.valueOf(listOfTeacher.get(teacherIndex).get("Teacher_Identifier")));
        }

        spnTeacher.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clear();
                // Two teachers with the same display name resolve to the first in sorted order.
                teacherIndex = listTeacher.indexOf(spnTeacher.getText().toString());

                if (teacherIndex > -1) {
                    isTeacher = true;
                    personID = Integer.valueOf(listOfTeacher.get(teacherIndex).get("Person_Identifier"));
                    getNotificationSettings(Integer.valueOf(listOfTeacher.get(teacherIndex).get("Teacher_Identifier")));
                } else {
                    isTeacher = false;
                    personID = 0;
                }
            }
        });

    }

    /**
     * Staff handling mirrors setTeacher but keys on Staff_Identifier and sId.
     */
    private void setStaff() {

        listStaff.clear();
        Collections.sort(listOfStaff,
                new Comparator<HashMap<String, String>>() {

                    @Override
                    public int compare(HashMap<String, String> lhs,
                                       HashMap<String, String> rhs) {
                        return lhs.get("fname").compareTo(rhs.get("fname"));
                    }
                });
        int clid = -1;

        for (int i = 0; i < listOfStaff.size(); i++) {
            HashMap<String, String> map = listOfStaff.get(i);
            listStaff.add(map.get("fname") + " " + map.get("lname"));
            if (map.get("Staff_Identifier").equalsIgnoreCase(
                    Integer.toString(sId))) {
                staffIndex = i;
                clid = i;
            }
        }
        sId = 0;
        setDropdownFilter(spnStaff, imgStaff, listStaff);

        if (clid > -1) {
            spnStaff
                    .setText(listStaff.get(staffIndex));
            isStaff = true;
            personID = Integer.valueOf(listOfStaff.get(staffIndex).get("Person_Identifier"));
            // The settings GET uses the staff identifier while personID holds the person
            // identifier; both must be numeric text.
            getNotificationSettings(Integer.valueOf(listOfStaff.get(staffIndex).get("Staff_Identifier")));
        }

        spnStaff.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clear();
                staffIndex = listStaff.indexOf(spnStaff.getText().toString());

                if (staffIndex > -1) {
                    isStaff = true;
                    personID = Integer.valueOf(listOfStaff.get(staffIndex).get("Person_Identifier"));
                    getNotificationSettings(Integer.valueOf(listOfStaff.get(staffIndex).get("Staff_Identifier")));
                } else {
                    isStaff = false;
                    personID = 0;
                }
            }
        });
    }

    /**
     * Loads the legal guardians of one student; after the loop personID and
     * Legal_Guardian_Identifier hold the values of the last guardian in the response.
     */
    private void getLegalGuardian(final String strStudentID) {
        // The list is cleared before the request is sent, and because the dialog's static field
        // refers to this same list the dialog sees the change too.
        listOfLegalGuardian.clear();

        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "legal_guardian?school_id=" +
                pref.getSchoolId() +
                "&student_id=" + strStudentID);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Legal_Guardian_Identifier",
                                    jsonObject
                                            .optString("Legal_Guardian_Identifier"));
                            map.put("Person_Identifier",
                                    jsonObject.getString("Person_Identifier"));
                            map.put("Frist_Name",
                                    jsonObject.optString("Frist_Name"));
                            map.put("Middle_Name",
                                    jsonObject.getString("Middle_Name"));
                            map.put("Last_Name",
                                    jsonObject.getString("Last_Name"));
                            map.put("Student_Identifier", strStudentID);

                            if (map.size() > 0) {
                                // optString gives "" for a missing Legal_Guardian_Identifier, and
                                // Integer.valueOf("") throws; the catch then ends the loop, so
                                // guardians after that entry are not added.
                                Legal_Guardian_Identifier = Integer.valueOf(map
                                        .get("Legal_Guardian_Identifier"));
                                tvLGName.setText("");
                            } else {
                                tvLGName.setText("");
                            }
                            personID = Integer.valueOf(jsonObject.getString("Person_Identifier"));
                            listOfLegalGuardian.add(map);
                        }
                    } else {
                        // An empty array leaves personID at the 0 set by clear(), so the tvPush
                        // link will ask for a selection.
                        Utils.showToast(getActivity(), "No Legal Guardian Found");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                displayErrorAlert(error);
            }
        });

    }

    /**
     * Resets the displayed state before a new person is loaded, so boxes from the previous person
     * never show while the new GET is pending. setChecked does not fire chkAll's click listener,
     * so the pickers' enabled state is not changed; flags and indexes are left for the caller to
     * set.
     */
    private void clear() {
        tvLGName.setText("");
        personID = 0;
        chkAll.setChecked(false);
        chkEnableSMSNotification.setChecked(false);
        chkEnableEmailNotification.setChecked(false);
        chkEnableAddPhoneNotification.setChecked(false);
        chkEnableAddEmailNotification.setChecked(false);
        chkAcctBalEmail.setChecked(false);
        chkAcctBalSms.setChecked(false);
        chkAttendEmail.setChecked(false);
        chkAttendSms.setChecked(false);
        chkBdayEmail.setChecked(false);
        chkBdaySms.setChecked(false);
        chkBehEmail.setChecked(false);
        chkBehSms.setChecked(false);
        chkBillEmail.setChecked(false);
        chkBillSms.setChecked(false);
        chkCalEmail.setChecked(false);
        chkCalSms.setChecked(false);
        chkClassEmail.setChecked(false);
        chkClassSms.setChecked(false);
        chkGradeEmail.setChecked(false);
        chkGradeSms.setChecked(false);
        chkReceiptEmail.setChecked(false);
        chkReceiptSms.setChecked(false);
        chkReportEmail.setChecked(false);
        chkReportSms.setChecked(false);
        chkSchoolEmail.setChecked(false);
        chkSchoolSms.setChecked(false);
        chkChildAssessmentReportSms.setChecked(false);
        chkChildAssessmentReportEmail.setChecked(false);
        chkChildAssessmentSms.setChecked(false);
        chkChildassessmentEmail.setChecked(false);
    }
}
