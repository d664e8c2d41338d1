/*
 * Builds a form for recording one employee's time-in or time-out, fills its dropdowns from cached
 * branch, employee, classroom, course and term data, and either posts one attendance entry to the
 * teacher attendance endpoint or hands the current choices to a scan dialog. Each dropdown pairs a
 * list of display names with a list of maps at the same index, so a typed or chosen name is turned
 * back into its identifier through indexOf. Choosing a branch narrows the classroom and teacher
 * lists, and emptying the branch text restores them. The drawn signature lives in shared Constant
 * state between the signature dialog and submission.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.ScanEmployeeAttendance;
import com.telvavan.infoviewsims.dialog.TimePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SignatureView;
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

public class RecordTeachersAttendance extends BaseFragment implements View.OnClickListener {

    /**
     * Editable dropdowns accept free text, so every read checks the text against the matching name
     * list before any identifier is looked up.
     */
    private AutoCompleteTextView spBranch, spTeacher, spClassroom, spSchoolTerm, spSubject;
    private RelativeLayout relBranch, relClassroom, relSubject;

    private String[] strClass;
    private EditText etStartDate, etComments;
    private Button btnSubmit;
    private TextView tvCurrentTime;
    private UserPreference pref;
    private RadioGroup myRadioGroup, radioGroup2;
    private ImageView imgSign;
    /**
     * Copies of the shared static branch lists, taken when the fragment object is created;
     * listBranch holds the branch names at the same positions as these maps.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private ArrayList<HashMap<String, String>> listofTeacher = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * The master lists keep the unfiltered data, while listOfClassroom and listofTeacher are the
     * visible subsets that branch filtering clears and refills. A visible list must therefore
     * never be the same object as its master, or clearing it would also empty the master.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>(), masterlistOfClassroom = new ArrayList<>(),
            masterListofEmployee = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSubjects = new ArrayList<>(Course.listofSubjects);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * Name lists parallel to listofTeacher, listOfSchoolTerm, listOfClassroom and listOfSubjects.
     * Positions must stay in step with those map lists, because indexOf on a name chooses the map
     * to read; with duplicate names, indexOf returns the first match.
     */
    private List<String> listTeacher = new ArrayList<>();
    private List<String> listTerm = new ArrayList<>();
    private List<String> listClass = new ArrayList<>();
    private List<String> listSubject = new ArrayList<>();
    /**
     * Only element 0 of strEmployee and strTerm is used, as the toast shown when the employee or
     * term text matches no known name.
     */
    private String[] strEmployee;
    private String[] strTerm;
    private String[] strBranch;
    private RadioButton rbClass, rbSchool;


    private View.OnClickListener mShowTimePicker = new View.OnClickListener() {
        public void onClick(View v) {

            TimePickerFragment newFragment = new TimePickerFragment();
            if (v.getId() == R.id.imgenddate) {
                newFragment.setEditTextToDisplay(etStartDate);
            }
            newFragment.show(getChildFragmentManager(), null);
        }
    };


    /**
     * Runs after onCreateView, so the views found in initUI already exist here. Branch setup runs
     * first and attaches its listeners while the classroom and teacher lists are still empty; the
     * three loaders then fill the remaining dropdowns from cached data.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.employee_attendance));

        setBranchSpinner();
        getTeacherList();
        getClassroom();
        getCourse();
    }

    /**
     * Standard factory that attaches the given bundle through setArguments.
     */
    public static RecordTeachersAttendance newInstance(Bundle args) {
        RecordTeachersAttendance fragment = new RecordTeachersAttendance();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recordteacherattendance,
                container, false);
        // The preference helper is also created here because initUI reads the term cache and the
        // scan permission before onActivityCreated runs.
        pref = new UserPreference(getActivity());
        initUI(rootView);
        return rootView;
    }


    private void initUI(View v) {
        // Clears the shared signature flag, so sendDataToServer sends "null" until opendailog
        // accepts a new drawing for this form.
        Constant.setSignature(false);
        spBranch = v.findViewById(R.id.spbranch);
        spTeacher = v.findViewById(R.id.spteacher);
        spSchoolTerm = v.findViewById(R.id.spschoolterm);

        spClassroom = v.findViewById(R.id.spclassroom);
        spSubject = v.findViewById(R.id.spsubject);
        relBranch = v.findViewById(R.id.relbranch);
        relClassroom = v.findViewById(R.id.relclassroom);
        relSubject = v.findViewById(R.id.relsubject);
        rbClass = v.findViewById(R.id.rbclass);
        rbSchool = v.findViewById(R.id.rbschool);
        strBranch = getResources().getStringArray(R.array.selectbranch);
        strClass = getResources().getStringArray(R.array.classroom);
        strEmployee = getResources().getStringArray(R.array.selectemployee);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        ImageView imgBranch = v.findViewById(R.id.imgbranch);
        ImageView imgTeacher = v.findViewById(R.id.imgteacher);
        ImageView imgSchoolTerm = v.findViewById(R.id.imgschoolterm);
        ImageView imgClassroom = v.findViewById(R.id.imgclassroom);
        ImageView imgSubject = v.findViewById(R.id.imgsubject);
        // The name lists passed here are later only cleared and refilled, never reassigned, so the
        // objects handed over stay the ones in use.
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spClassroom, imgClassroom, listClass);
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
        setDropdownFilter(spTeacher, imgTeacher, listTeacher);
        setDropdownFilter(spSubject, imgSubject, listSubject);
        btnSubmit = v.findViewById(R.id.btnsubmit);
        btnSubmit.setOnClickListener(this);
        etStartDate = v.findViewById(R.id.etstartdate);
        etComments = v.findViewById(R.id.etcomments);
        v.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePickerDueDate);
        // This label shows the time when the form opened or was last submitted; the time actually
        // sent is read again at submit.
        String currentTime = Utils.getCurrentTime();
        tvCurrentTime = v.findViewById(R.id.tvtime);
        tvCurrentTime.setText(currentTime);
        etStartDate.setText(Utils.getCurrentDateUI());
        myRadioGroup = v.findViewById(R.id.segmented);
        radioGroup2 = v.findViewById(R.id.segmented1);
        imgSign = v.findViewById(R.id.imgsign);

        imgSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opendailog();
            }
        });

        // Class mode shows the classroom and subject rows, and only in class mode do the scan and
        // submit checks require them. School mode hides the rows, but any matching classroom or
        // subject text is still sent.
        rbClass.setOnClickListener(v12 -> {
            relSubject.setVisibility(View.VISIBLE);
            relClassroom.setVisibility(View.VISIBLE);
        });

        rbSchool.setOnClickListener(v1 -> {
            relSubject.setVisibility(View.GONE);
            relClassroom.setVisibility(View.GONE);
        });


        // The scan path needs the scan permission from preferences. It repeats the term,
        // classroom, subject and date checks of sendDataToServer but skips the teacher and Time
        // In/Time Out checks.
        v.findViewById(R.id.tvscanemployee).setOnClickListener(v13 -> {
            if (pref.getPERMISSION_SCANEMPLOYEEIDCARD()) {
                if (!listTerm.contains(spSchoolTerm.getText().toString())) {
                    Utils.showToast(getActivity(), strTerm[0]);
                } else if (rbClass.isChecked() && !listClass.contains(spClassroom.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                } else if (rbClass.isChecked() && !listSubject.contains(spSubject.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_course));
                } else {
                    String startDate = etStartDate.getText().toString().trim();
                    if (startDate.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.attendance_date));
                        return;
                    }
                    // Empty dates and future dates are rejected before the scan dialog opens.
                    boolean check = Utils.chkDateInFuture(startDate);
                    if (check) {
                        Utils.showToast(getActivity(), getString(R.string.datefuture));
                        return;
                    }

                    displayEmployeeScan();
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });

        // Builds the term list from the cached JSON. Any parse failure, such as a missing key or a
        // non-numeric indicator, skips the remaining terms and the spinner setup, so the term
        // dropdown stays empty.
        try {
            JSONArray jsonArrayTerm = new JSONArray(pref.getTermCache());
            listOfSchoolTerm.clear();
            for (int i = 0; i < jsonArrayTerm.length(); i++) {
                JSONObject jsonObject = jsonArrayTerm.getJSONObject(i);
                // Only terms whose Current_Term_Indicator parses above zero are offered. For
                // example, indicator "1" is kept and "0" is dropped.
                int indicator = Integer.parseInt(jsonObject.getString("Current_Term_Indicator"));
                if (indicator > 0) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                    map.put("Begin_Date", jsonObject.getString("Begin_Date"));
                    map.put("End_Date", jsonObject.getString("End_Date"));
                    map.put("Term_Name", jsonObject.getString("Term_Name"));
                    map.put("Note_Comment", jsonObject.getString("Note_Comment"));
                    map.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
                    listOfSchoolTerm.add(map);
                }
            }

            setSchoolTermSpinner();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Shows the signature pad in a plain dialog. Clear empties the pad, and Done copies the result
     * into shared Constant state and onto imgSign.
     */
    void opendailog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.signature_screen);
        dialog.setTitle(getString(R.string.signautre));
        dialog.show();
        final SignatureView mSignatureView = dialog.findViewById(R.id.signatureView);

        dialog.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignatureView.clearSignature();
            }
        });

        dialog.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null drawing sets the shared flag and bitmap and becomes imgSign's
                // background. A null result resets the flag and the stored bitmap and paints
                // imgSign gray again.
                Bitmap imgBitmap = mSignatureView.getImage();
                if (imgBitmap != null) {
                    Constant.setBitmapImage(imgBitmap);
                    Constant.setSignature(true);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(imgBitmap);
                    imgSign.setBackgroundDrawable(bitmapDrawable);
                } else {
                    Constant.setSignature(false);
                    Constant.setBitmapImage(imgBitmap);
                    imgSign.setBackgroundDrawable(null);
                    imgSign.setBackgroundColor(getResources().getColor(R.color.graycolor));
                }
                dialog.dismiss();
            }
        });

        // Blanks the pad unless a signature has already been accepted in this form.
        if (!Constant.getSignature()) {
            mSignatureView.clearSignature();
        }
    }


    /**
     * In the shown code, only the submit button is registered with this listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btncancel:
                getActivity().getSupportFragmentManager().popBackStack();
                break;

            case R.id.btnsubmit:

                sendDataToServer();
                break;
            default:
                break;
        }

    }

    /**
     * Opens ScanEmployeeAttendance with the term, date, comment and any matched branch, classroom
     * and subject identifiers. Callers must have checked that the term text is valid, because the
     * term lookup here has no guard.
     */
    private void displayEmployeeScan() {
        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        // Any earlier fragment tagged dialog1 is removed in the same transaction that shows the
        // new one, so that tag refers to a single dialog.
        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        Bundle bundle = new Bundle();
        bundle.putString("strTerm", listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier"));
        bundle.putString("attendDate", etStartDate.getText().toString());
        bundle.putString("strComment", etComments.getText().toString());
        // Branch, classroom and subject identifiers are added only when their text matches a known
        // name, so the bundle can lack any of them.
        if (listBranch.contains(spBranch.getText().toString())) {
            bundle.putString("strBranch", listofBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier"));
        }
        if (listClass.contains(spClassroom.getText().toString())) {
            bundle.putString("strClass", listOfClassroom.get(listClass.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier"));
        }
        if (listSubject.contains(spSubject.getText().toString())) {
            bundle.putString("strSubject", listOfSubjects.get(listSubject.indexOf(spSubject.getText().toString())).get("Course_Identifier"));
        }
        // Defaults to "School" and switches to "Classroom" only when the class radio button is
        // checked.
        bundle.putString("ClassSchool", "School");
        if (rbClass.isChecked()) {
            bundle.putString("ClassSchool", "Classroom");
        }

        DialogFragment newFragment = new ScanEmployeeAttendance();
        newFragment.setArguments(bundle);
        // The dialog targets this fragment with request code 12.
        newFragment.setTargetFragment(this, 12);
        newFragment.show(ft, "dialog1");
    }


    /*
     * When Submit button click then fetch the all data and
     * send to server and record attendance
     */
    public void sendDataToServer() {


        // Checks run in a fixed order and stop at the first failure: term, then employee, then
        // classroom and subject in class mode only, then whether either attendance type is chosen.
        // Date and Time In/Time Out are checked after that.
        if (!listTerm.contains(spSchoolTerm.getText().toString())) {
            Utils.showToast(getActivity(), strTerm[0]);
        } else if (!listTeacher.contains(spTeacher.getText().toString())) {
            Utils.showToast(getActivity(), strEmployee[0]);
        } else if (rbClass.isChecked() && !listClass.contains(spClassroom.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.selectclassroom));
        } else if (rbClass.isChecked() && !listSubject.contains(spSubject.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.select_course));
        } else if (rbClass.isChecked() || rbSchool.isChecked()) {

            String startDate = etStartDate.getText().toString().trim();
            if (startDate.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.attendance_date));
                return;
            }
            boolean check = Utils.chkDateInFuture(startDate);
            if (check) {
                Utils.showToast(getActivity(), getString(R.string.datefuture));
                return;
            }

            // With nothing checked, no child is found and indexOfChild gives -1. Child 1 means
            // Time Out, and any other index sends Time In.
            int selectedId = myRadioGroup.getCheckedRadioButtonId();
            View radioButton = myRadioGroup.findViewById(selectedId);
            int idx = myRadioGroup.indexOfChild(radioButton);
            if (idx == -1) {
                Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.attendance));
                return;
            }
            try {

                // The term identifier must be numeric; if parseInt throws, the outer catch stops
                // the request from being sent.
                int schoolTerm = Integer.parseInt(listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier"));

                JSONObject blobjPost = new JSONObject();
                blobjPost.put("School_Identifier", pref.getSchoolId());
                blobjPost.put("School_Term_Identifier", schoolTerm);

                if (listBranch.contains(spBranch.getText().toString())) {
                    blobjPost.put("School_Branch_Identifier",
                            Integer.parseInt(listofBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier")));
                }
                // Created_By takes the school name from preferences, not the user.
                blobjPost.put("Created_By", pref.getSchoolName());
                JSONArray objarray = new JSONArray();
                JSONObject objportion = new JSONObject();
                // Reads the employee map at the position of the chosen name; the earlier check
                // guarantees that the name exists.
                String employeeId = listofTeacher.get(listTeacher.indexOf(spTeacher.getText().toString())).get("Teacher_Identifier");
                String timeValue = "Time In";

                if (idx == 1) {
                    timeValue = "Time Out";
                }

                // The stored bitmap passes through getImageResize twice, then is Base64 encoded.
                // The encoded text is also logged.
                if (Constant.getSignature()) {
                    String image = Constant.encodeTobase64(Constant.getImageResize(Constant.getImageResize(Constant.getBitmapImage())));
                    // k is the number of 1000-character chunks, rounded down. For a length of
                    // 2500, k is 2, and the loop logs characters 0–1000, 1000–2000 and 2000–2500.
                    // For a length of exactly 2000, the last pass logs an empty substring.
                    int k = image.length() / 1000;

                    // log the encoded signature in chunks of 1000 characters
                    for (int i = 0; i <= k; i++) {
                        int start = i * 1000;
                        int end = start + 1000;

                        if (end > image.length()) {
                            end = image.length();
                        }

                        Log.v("image", image.substring(start, end));
                    }

                    objportion.put("Signature", image);
                } else {
                    // The literal text "null" is sent, not a JSON null.
                    objportion.put("Signature", "null");
                }

                // Uses Teacher_Identifier when it parses above zero; otherwise it falls back to
                // Staff_Identifier. For example, Teacher_Identifier "0" with Staff_Identifier "57"
                // sends Staff_Identifier 57, and a missing staff id sends the text "null".
                if (employeeId == null || employeeId.trim().equalsIgnoreCase("null") ||
                        Integer.parseInt(employeeId) <= 0) {

                    employeeId = listofTeacher.get(listTeacher.indexOf(spTeacher.getText().toString())).get("Staff_Identifier");
                    if (employeeId == null || employeeId.equals("null")) {
                        objportion.put("Staff_Identifier", "null");

                    } else {
                        objportion.put("Staff_Identifier", Integer.parseInt(employeeId));
                    }
                } else {
                    objportion.put("Teacher_Identifier", Integer.parseInt(employeeId));
                }


                if (rbClass.isChecked()) {
                    objportion.put("Attendance_Type", "Class Attendance");
                } else {
                    objportion.put("Attendance_Type", "School Attendance");
                }
                // The time sent is taken fresh at submit, not read from tvCurrentTime.
                String currentTime = Utils.getCurrentTime(); //get the current time.
                // The date is converted from the display format by Utils.sendDateToApi.
                objportion.put("Attendance_Date", Utils.sendDateToApi(startDate));
                objportion.put("Attendance_Time", currentTime);
                objportion.put("Attendance_Value", timeValue);
                objportion.put("Attendance_Comment", etComments.getText().toString());
                objportion.put("User_Identifier", pref.getUserId());


                // Classroom_Identifier is sent as a string and Course_Identifier as a parsed
                // integer. Each is included whenever its text matches, in either attendance type.
                if (listClass.contains(spClassroom.getText().toString())) {
                    objportion.put("Classroom_Identifier",
                            listOfClassroom.get(listClass.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier"));
                }
                if (listSubject.contains(spSubject.getText().toString())) {
                    objportion.put("Course_Identifier",
                            Integer.parseInt(listOfSubjects.get(listSubject.indexOf(spSubject.getText().toString())).get("Course_Identifier")));
                }

                // Attendance_List always carries exactly one entry from this form.
                objarray.put(objportion);
                blobjPost.put("Attendance_List", objarray);
                Map<String, String> urlParams = new HashMap<>();
                urlParams.put("url", Constant.URL + "teacher/attendance");
                urlParams.put("body", blobjPost.toString());
                urlParams.put("title", getString(R.string.employee_attendance));

                // Sends a POST request with a loading message. Only onSuccess reacts to the
                // result.
                new ParseController(getActivity(), ParseController.HttpMethod.POST, urlParams, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObjectLocation = new JSONObject(result);
                            // Shows a "message" field first, then an "Offline" field, and passes
                            // any other response to displayMessage.
                            if (jsonObjectLocation.has("message")) {
                                String message = jsonObjectLocation.getString("message");
                                Utils.showToast(getActivity(), message);
                            } else if (jsonObjectLocation.has("Offline")) {
                                String message = jsonObjectLocation.getString("Offline");
                                Utils.showToast(getActivity(), message);
                            } else {
                                displayMessage(result);
                            }
                            // Resets the form after any parsed response. Emptying spBranch fires
                            // its text watcher, which restores the full classroom and teacher
                            // lists. The term and subject text are left as they were.
                            String currentTime = Utils.getCurrentTime();
                            tvCurrentTime.setText(currentTime);
                            spTeacher.setText("");
                            spBranch.setText("");
                            spClassroom.setText("");
                            etStartDate.setText(Utils.getCurrentDateUI());
                            myRadioGroup.clearCheck();
                            radioGroup2.clearCheck();
                            etComments.setText("");
                            Constant.setSignature(false);
                            imgSign.setBackgroundDrawable(null);
                            imgSign.setBackgroundColor(getResources().getColor(R.color.graycolor));

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            displayErrorAlert(result);
                        }
                    }

                    @Override
                    public void onFailed(String result) {

                    }
                });
            } catch (Exception e) {
                // Errors while building the request, such as a non-numeric identifier, end here,
                // and nothing is sent.
                e.printStackTrace();
            }
        } else {
            Utils.showToast(getActivity(), "Select Attendance Type");
        }


    }

    // Load employees from the cached employee list
    public void getTeacherList() {
        // masterListofEmployee takes the branch-filtered employees, used later by
        // setEmployeeBranch. listofTeacher gets a separate full copy, so clearing it never touches
        // the shared list.
        listofTeacher.clear();

        masterListofEmployee = new ArrayList<>(Employee.filterBranch(listofBranch));
        listofTeacher = new ArrayList<>(Employee.listofEmployee);
        setEmployee();

    }

    // set list of branch to spinner
    private void setBranchSpinner() {
        // With no branches, the branch row is hidden and no listeners are attached, so the
        // classroom and teacher lists are never narrowed.
        if (listofBranch == null || listofBranch.size() == 0) {
            relBranch.setVisibility(View.GONE);
        } else {
            spBranch.setAdapter(spinnerAdap2(listBranch));
            // A single branch is prefilled. This happens before the listeners exist, so it
            // triggers no filtering, and that branch's identifier is still sent because the text
            // matches.
            if (listBranch.size() == 1) {
                spBranch.setText(listBranch.get(0));
            }
            // Picking a branch narrows both classrooms and employees to that branch's
            // Branch_Identifier.
            spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String value = spBranch.getText().toString();
                    if (listBranch.contains(value)) {
                        setClassroomBranch(listofBranch.get(listBranch.indexOf(value)).get("Branch_Identifier"));
                        setEmployeeBranch(listofBranch.get(listBranch.indexOf(value)).get("Branch_Identifier"));
                    }
                }
            });

            spBranch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only fully emptied text restores the lists. Partly typed or unmatched text
                    // leaves the last filtered lists in place.
                    if (s.toString().trim().length() == 0) {
                        listOfClassroom = new ArrayList<>(masterlistOfClassroom);
                        listClass.clear();
                        for (HashMap<String, String> map : listOfClassroom) {
                            listClass.add(map.get("Classroom_Name"));
                        }
                        spClassroom.setAdapter(spinnerAdap2(listClass));

                        listofTeacher = new ArrayList<>(Employee.listofEmployee);
                        listTeacher.clear();
                        for (HashMap<String, String> map : listofTeacher) {
                            String name = map.get("Frist_Name") + " " + map.get("Last_Name");
                            listTeacher.add(name);
                        }
                        spTeacher.setAdapter(spinnerAdap2(listTeacher));
                    }
                }
            });
        }
    }

    // set employee list to spinner
    private void setEmployee() {
        // Sorts by lower-cased, trimmed first name, then rebuilds the names as "first last". An
        // empty list leaves the teacher dropdown untouched.
        if (listofTeacher.size() != 0) {
            Collections.sort(listofTeacher, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                    String name1 = map1.get("Frist_Name").toLowerCase().trim();
                    String name2 = map2.get("Frist_Name").toLowerCase().trim();
                    return name1.compareTo(name2);
                }
            });
            listTeacher.clear();
            for (HashMap<String, String> map : listofTeacher) {
                String name = map.get("Frist_Name") + " " + map.get("Last_Name");
                listTeacher.add(name);
            }
            spTeacher.setAdapter(spinnerAdap2(listTeacher));
        }
    }


    /**
     * Keeps the classrooms whose Branch_Identifier equals id, ignoring case. For example, id "3"
     * keeps maps with "3". The subset follows master order and is not re-sorted.
     */
    private void setClassroomBranch(String id) {

        listOfClassroom.clear();
        listClass.clear();
        for (HashMap<String, String> map : masterlistOfClassroom) {
            if (id.equalsIgnoreCase(map.get("Branch_Identifier"))) {
                listOfClassroom.add(map);
            }
        }
        for (HashMap<String, String> map : listOfClassroom) {
            listClass.add(map.get("Classroom_Name"));
        }
        spClassroom.setAdapter(spinnerAdap2(listClass));
    }

    /**
     * Filters masterListofEmployee, not the full employee list, keeping entries whose
     * Branch_Identifier equals id. The result is not re-sorted.
     */
    private void setEmployeeBranch(String id) {

        listofTeacher.clear();
        listTeacher.clear();
        for (HashMap<String, String> map : masterListofEmployee) {
            if (id.equalsIgnoreCase(map.get("Branch_Identifier"))) {
                listofTeacher.add(map);
            }
        }

        for (HashMap<String, String> map : listofTeacher) {
            String name = map.get("Frist_Name") + " " + map.get("Last_Name");
            listTeacher.add(name);
        }
        spTeacher.setAdapter(spinnerAdap2(listTeacher));
    }

    /**
     * Rebuilds the term names and preselects the first term, so submission works without touching
     * this dropdown whenever a current term exists.
     */
    private void setSchoolTermSpinner() {
        listTerm.clear();
        for (HashMap<String, String> mapIterator : listOfSchoolTerm) {
            String name = mapIterator.get("Term_Name");
            listTerm.add(name);
        }

        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
        if (listOfSchoolTerm.size() > 0) {
            spSchoolTerm.setText(listTerm.get(0));
        }
    }


    /**
     * An empty cache shows the failure toast, and a parse error shows the same toast. When nothing
     * is loaded, the classroom dropdown keeps no entries.
     */
    private void getClassroom() {
        masterlistOfClassroom.clear();
        listOfClassroom.clear();
        try {
            JSONArray jArray = new JSONArray(pref.getClassroomCache());

            if (jArray.length() > 0) {
                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject iterator = jArray.getJSONObject(i);
                    map.put("Classroom_Identifier", iterator.getString("Classroom_Identifier"));
                    map.put("Classroom_Name", iterator.getString("Classroom_Name"));
                    map.put("Branch_Identifier", iterator.getString("Branch_Identifier"));
                    masterlistOfClassroom.add(map);
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_classroom));
            }
            if (masterlistOfClassroom.size() > 0) {
                // listOfClassroom gets its own copy of the filtered master, so later clearing and
                // sorting leave masterlistOfClassroom intact.
                masterlistOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(masterlistOfClassroom));
                listOfClassroom = new ArrayList<>(masterlistOfClassroom);
                setClassroom();
            }
        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_classroom));
        }

    }

    /**
     * The sort is case-sensitive, so names starting with upper-case letters come first; for
     * example, "B1" sorts before "a1".
     */
    private void setClassroom() {
        Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                String name1 = map1.get("Classroom_Name");
                String name2 = map2.get("Classroom_Name");
                return name1.compareTo(name2);
            }
        });

        listClass.clear();
        for (HashMap<String, String> map : listOfClassroom) {
            String name = map.get("Classroom_Name");
            listClass.add(name);
        }
        spClassroom.setAdapter(spinnerAdap2(listClass));

    }

    /**
     * Subject names come from each course map's "Name" key, in the order of listOfSubjects.
     */
    private void getCourse() {
        listSubject.clear();
        for (HashMap<String, String> map : listOfSubjects) {
            String name = map.get("Name");
            listSubject.add(name);
        }
        spSubject.setAdapter(spinnerAdap2(listSubject));

    }

    /**
     * Opens the past-date picker bound to etStartDate. The start-date icon is the only view given
     * this listener in initUI.
     */
    private View.OnClickListener mShowDatePickerDueDate = new View.OnClickListener() {
        public void onClick(View v) {
            PastDatePickerDialog newFragment = new PastDatePickerDialog();
            if (v.getId() == R.id.imgstartdate) {
                newFragment.setEditTextToDisplay(etStartDate);
            }
            newFragment.show(getChildFragmentManager(), null);
        }
    };

}
