/*
 * Shows the students and teachers of one classroom, which the user picks through a branch dropdown
 * and a classroom dropdown. onCreateView inflates and binds the layout once, and onActivityCreated
 * then fills the branch and classroom lists; it may also preselect a classroom named in the
 * arguments. Choosing a classroom runs callWebService, which clears the old rows, requests the
 * teachers over HTTP GET and fetches the students through Student.getStudentClassroom. Each JSON
 * response becomes a list of string maps, which is sorted and drawn as rows under a bold header
 * row at index 0. The classroom model list and the name list are kept in the same order, so an
 * index found in one also serves the other.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.app.Dialog;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.EmailCall;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.student.StudentDashboardFragment;
import com.telvavan.infoviewsims.fragment.teacher.UpdateTeacher;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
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

public class StudentsByClassroomFragment extends BaseFragment {

    /**
     * Holds the inflated layout. onCreateView hands back this same view on later calls, so the
     * widgets bound in initUI stay valid.
     */
    private View view;

    /**
     * Both fields act as dropdowns, but the chosen item is read back from their text and not from
     * the tapped position.
     */
    private AutoCompleteTextView spClassRoom, spBranch;
    private RelativeLayout relBranch;
    private LinearLayout layoutTeacher, layoutStudents;

    private TextView tvTotalStudents, tvTotalTeachers, tvStudentGenderInfo, tvTeacherGenderInfo;

    /**
     * listofClassRoom holds the classrooms currently offered, and listClassroom holds their names
     * at the same indexes. masterlistOfClassroom keeps the unfiltered set, so the lists can be
     * rebuilt when the branch changes or is cleared.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>();
    private ArrayList<ClassRoom> masterlistOfClassroom = new ArrayList<>();
    /**
     * Each row is a map keyed by the JSON field names. Once a list has been rendered, index 0
     * holds the header row and not a person.
     */
    private List<HashMap<String, String>> listofTeachers = new ArrayList<>();
    private List<HashMap<String, String>> listofStudents = new ArrayList<>();
    /**
     * Copies of the SchoolBranch lists, kept parallel: listBranch.get(i) is the name of the branch
     * whose map is listOfBranch.get(i), and that map supplies Branch_Identifier.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);

    private List<String> listClassroom = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);

    /**
     * callWebService sets strClassId, and the value is later written to MainActivity.classId when
     * a student is tapped. className is written into every parsed student map as Classroom_Name.
     */
    private String strClassId, className;

    private UserPreference userprefences;
    private String[] strClass;

    /**
     * Index into listofClassRoom and listClassroom of the classroom last picked by name.
     */
    private int classIndex = 0;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setBranch();
        getClassroom();

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("Classroom_Identifier")) {
                String identifier = bundle.getString("Classroom_Identifier");

                for (int i = 0; i < listofClassRoom.size(); i++) {
                    ClassRoom model = listofClassRoom.get(i);

                    if (model.getClassroom_identifier().equalsIgnoreCase(identifier)) {
                        spClassRoom.setText(model.getClassroom_Name());

                        callWebService(i);

                        setArguments(null);

                        break;
                    }
                }

            }
        }

        setTitle(getString(R.string.sbyc));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On reuse the cached view is detached from its old parent first, because a view can have
        // only one parent when it is added to the new container.
        if (view != null) {
            if ((ViewGroup) view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
            return view;
        }
        view = inflater.inflate(R.layout.studentsbyclassroom, container, false);
        userprefences = new UserPreference(getActivity());
        initUI(view);

        return view;
    }


    /**
     * Creates the fragment with the given arguments. A Classroom_Identifier key in extras
     * preselects that classroom in onActivityCreated.
     */
    public static StudentsByClassroomFragment newInstance(Bundle extras) {
        StudentsByClassroomFragment frag = new StudentsByClassroomFragment();
        frag.setArguments(extras);
        return frag;
    }

    /**
     * Binds the widgets, pairs each dropdown with its arrow image and name list, and sets up the
     * export button. listClassroom is still empty at this point and is filled later by
     * getClassroom.
     */
    private void initUI(View view) {

        spClassRoom = view.findViewById(R.id.spclassroom);
        spBranch = view.findViewById(R.id.spbranch);
        relBranch = view.findViewById(R.id.relbranch);

        layoutTeacher = view.findViewById(R.id.layoutteacher);
        layoutStudents = view.findViewById(R.id.layoutstudent);

        tvTotalStudents = view.findViewById(R.id.tvtotalstudents);
        tvTotalTeachers = view.findViewById(R.id.tvtotalteacher);
        tvStudentGenderInfo = view.findViewById(R.id.tvgenderstudentinfo);
        tvTeacherGenderInfo = view.findViewById(R.id.tvgenderteacherinfo);

        strClass = getResources().getStringArray(R.array.classroom);

        ImageView spClassroomArrow = view.findViewById(R.id.imgclassroom);
        ImageView spBranchArrow = view.findViewById(R.id.imgbranch);

        setDropdownFilter(spBranch, spBranchArrow, listBranch);
        setDropdownFilter(spClassRoom, spClassroomArrow, listClassroom);

        // The button is hidden without the export permission, and the click handler checks the
        // permission again before it opens the dialog.
        view.findViewById(R.id.btnexport).setVisibility(userprefences.getPERMISSION_STUDENTBYCLASSEXPORT() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userprefences.getPERMISSION_STUDENTBYCLASSEXPORT()) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    Button btntitle = dialog.findViewById(R.id.btntitle);

                    btntitle.setText(getString(R.string.enter_email));

                    final EditText edtReceiverEmail = dialog.findViewById(R.id.edtreceiver_email);
                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The typed address goes to exportData as the receiver, and the dialog
                            // closes straight after the call.
                            exportData(userprefences, getString(R.string.sbyc), edtReceiverEmail.getText().toString());
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // The window is sized after show(), which stretches the dialog to the full
                    // screen width with its height fitted to the content.
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
    }

    /**
     * Rebuilds both classroom lists from ClassRoom.filterBranch and attaches a new adapter. The
     * master list and the working list are separate ArrayLists, so setClassroomBranch can clear
     * listofClassRoom without emptying the master. Any exception is printed and swallowed, which
     * leaves the dropdown as it was.
     */
    private void getClassroom() {
        try {
            listClassroom.clear();
            masterlistOfClassroom = new ArrayList<>(ClassRoom.filterBranch(listOfBranch));
            listofClassRoom = new ArrayList<>(masterlistOfClassroom);

            for (ClassRoom model : listofClassRoom) {
                listClassroom.add(model.getClassroom_Name());
            }

            spClassRoom.setAdapter(spinnerAdap2(listClassroom));


            spClassRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The tapped position i indexes the filtered suggestions, so the classroom is
                    // found by its name: classIndex is what callWebService is passed.
                    classIndex = listClassroom.indexOf(spClassRoom.getText().toString());

                    // A load runs only when the text exactly matches a known name. The counts and
                    // gender summaries are reset to zero first, so an empty or failed response
                    // does not leave the previous classroom's totals on screen.
                    if (listClassroom.contains(spClassRoom.getText().toString())) {
                        tvStudentGenderInfo.setText("");
                        tvTeacherGenderInfo.setText("");
                        tvTotalStudents.setText(getString(R.string.total) + ": " + 0);
                        tvTotalTeachers.setText(getString(R.string.total) + ": " + 0);
                        callWebService(classIndex);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * position must index listofClassRoom as it is currently filtered. The lists and rows are
     * cleared before the network check, so old data is gone even when offline. The teacher request
     * comes back through the callback, while the student result is read and rendered within this
     * call.
     */
    public void callWebService(int position) {
        try {
            // The name is read from the field text at call time. chkResponseStudent then copies it
            // into each student map.
            className = spClassRoom.getText().toString();

            listofStudents.clear();
            listofTeachers.clear();

            layoutStudents.removeAllViews();
            layoutTeacher.removeAllViews();

            if (Utils.isNetworkAvailable(getActivity())) {

                strClassId = listofClassRoom.get(position).getClassroom_identifier();

                Map<String, String> params = new HashMap<>();
                // With school id 5 and classroom identifier A1, the URL ends in
                // "teacher?school_id=5&classroom_id=A1".
                params.put("url", Constant.URL + "teacher?school_id=" + userprefences.getSchoolId() + "&classroom_id=" + strClassId);

                // onFailed does nothing, so after a failed request the teacher rows stay empty
                // from the clearing above. onSuccess passes the body to chkResponseTeacher.
                new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onFailed(String result) {
                    }

                    @Override
                    public void onSuccess(String result) {
                        chkResponseTeacher(result);

                    }
                });

                // The returned string is parsed as a JSON array of students.
                String response = Student.getStudentClassroom(strClassId);
                chkResponseStudent(response);

            } else {
                internetError();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Hides the branch row when there are no branches. Otherwise it attaches the adapter and
     * listeners, and when there is exactly one branch it fills that branch in. That fill happens
     * before the listeners are attached, so it does not filter the classroom list.
     */
    private void setBranch() {
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {

                spBranch.setAdapter(spinnerAdap2(listBranch));

                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }

                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The picked name's index in listBranch selects the matching map in
                        // listOfBranch, whose Branch_Identifier narrows the classrooms.
                        String branchName = spBranch.getText().toString();

                        if (listBranch.contains(branchName))
                            setClassroomBranch(listOfBranch.get(listBranch.indexOf(branchName)).get("Branch_Identifier"));
                    }
                });

                spBranch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Only a branch field that is empty after trimming restores all
                        // classrooms. Partial edits change nothing.
                        if (editable.toString().trim().length() == 0) {
                            listofClassRoom = new ArrayList<>(masterlistOfClassroom);
                            listClassroom.clear();

                            for (ClassRoom model : listofClassRoom) {
                                listClassroom.add(model.getClassroom_Name());
                            }

                            spClassRoom.setAdapter(spinnerAdap2(listClassroom));
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            relBranch.setVisibility(View.GONE);
        }

    }

    /**
     * Refills listofClassRoom and listClassroom in place with the master entries whose branch
     * identifier matches, ignoring case. If none match, the classroom dropdown is left empty. The
     * text already in the classroom field is kept, and a later pick is resolved against the new,
     * shorter list.
     */
    private void setClassroomBranch(String branchId) {
        listofClassRoom.clear();
        listClassroom.clear();

        for (ClassRoom model : masterlistOfClassroom) {
            if (branchId.equalsIgnoreCase(model.getBranch_identifier())) {
                listofClassRoom.add(model);
            }
        }

        for (ClassRoom model : listofClassRoom) {
            listClassroom.add(model.getClassroom_Name());
        }

        spClassRoom.setAdapter(spinnerAdap2(listClassroom));
    }


    /**
     * Draws one row per teacher after a bold header row. Each data row opens the teacher editor
     * when the user has the staff management permission. An empty list draws nothing and leaves
     * the totals as they were.
     */
    private void setTeachers() {
        layoutTeacher.removeAllViews();
        if (listofTeachers.size() > 0) {
            // The total is set before the header map is inserted, so it counts only teachers.
            tvTotalTeachers.setText(getString(R.string.total) + ": " + listofTeachers.size());

            // Sorts by "first last" in lower case, trimmed. For example, "anna kim" sorts before
            // "bob ray", whatever the original capitals were.
            Collections.sort(listofTeachers, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> hashMap, HashMap<String, String> t1) {

                    String value1 = (hashMap.get("Frist_Name") + " " + hashMap.get("Last_Name")).toLowerCase().trim();
                    String value2 = (t1.get("Frist_Name") + " " + t1.get("Last_Name")).toLowerCase().trim();

                    return value1.compareTo(value2);
                }
            });

            // header row
            HashMap<String, String> map = new HashMap<>();
            // The header is inserted at index 0 after sorting so that it stays on top. Its empty
            // Gender value adds to neither gender count.
            map.put("Frist_Name", "Name");
            map.put("Last_Name", "");
            map.put("Status", "Status");
            map.put("Gender", "");

            listofTeachers.add(0, map);


            LayoutInflater inflater = LayoutInflater.from(getActivity());

            int maleCount = 0, femaleCount = 0;

            for (int i = 0; i < listofTeachers.size(); i++) {
                final HashMap<String, String> mapModel = listofTeachers.get(i);

                // The row is inflated against layoutTeacher so it gets that container's layout
                // params, but it is attached only by addView at the end of the loop.
                final View view = inflater.inflate(R.layout.rowteacherbyclassroom, layoutTeacher, false);
                TextView tvName = view.findViewById(R.id.tvname);
                TextView tvStatus = view.findViewById(R.id.tvstatus);
                TextView tvGender = view.findViewById(R.id.tvgender);

                String gender = mapModel.get("Gender");

                tvName.setText(mapModel.get("Frist_Name") + " " + mapModel.get("Last_Name"));
                tvStatus.setText(mapModel.get("Status"));
                tvGender.setText(gender);

                Log.d("Gender Teacher", gender);

                if (gender.equalsIgnoreCase("male")) {
                    maleCount++;
                } else if (gender.equalsIgnoreCase("female")) {
                    femaleCount++;
                }

                if (i == 0) {
                    tvName.setTypeface(Typeface.DEFAULT_BOLD);
                    tvStatus.setTypeface(Typeface.DEFAULT_BOLD);
                    tvGender.setTypeface(Typeface.DEFAULT_BOLD);

                } else {
                    tvName.setTypeface(Typeface.DEFAULT);
                    tvStatus.setTypeface(Typeface.DEFAULT);
                    tvGender.setTypeface(Typeface.DEFAULT);
                }

                // The tag is the row's index in listofTeachers, header included, and the click
                // handler reads it back to find the map.
                view.setTag(i);

                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The permission is checked before the header test, so without the
                        // permission a tap on the header row also shows the alert.
                        if (userprefences.getPERMISSION_STAFFTEACHERMANAGEMENT()) {
                            int i = (int) view.getTag();

                            if (i == 0)
                                return;

                            HashMap<String, String> data = listofTeachers.get(i);

                            UpdateTeacher updateTeacherFragment = new UpdateTeacher();
                            // The row's own map is handed to UpdateTeacher, which receives every
                            // field parsed in chkResponseTeacher.
                            updateTeacherFragment.map = data;
                            mCommitCallback.onFragmentCommit(updateTeacherFragment, true);
                        } else {
                            showAlert();
                        }
                    }
                });
                layoutTeacher.addView(view);
            }

            tvTeacherGenderInfo.setText("(M: " + maleCount + " / F: " + femaleCount + ")");
            tvTeacherGenderInfo.setText("");
        }
    }


    public void showAlert() {
        Utils.showAlert(getActivity(), "Permission", getString(R.string.permissionmsg));
    }

    /**
     * Draws the students after a bold header row. The guardian phone cell starts a call dialog and
     * tapping a row opens the student dashboard. An empty list draws nothing.
     */
    private void setStudents() {
        layoutStudents.removeAllViews();

        if (listofStudents.size() > 0) {
            tvTotalStudents.setText(getString(R.string.total) + ": " + listofStudents.size());


            // Sorts by last name only, in lower case. Collections.sort is stable, so students who
            // share a last name keep the order of the response.
            Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> hashMap, HashMap<String, String> t1) {
                    String value1 = hashMap.get("Last_Name").toLowerCase().trim();
                    String value2 = t1.get("Last_Name").toLowerCase().trim();

                    return value1.compareTo(value2);
                }
            });

            // The export copy is taken before the header map is inserted, so it holds student maps
            // only.
            listOfExport = new ArrayList<>(listofStudents);

            // header row
            HashMap<String, String> map = new HashMap<>();
            // Header labels are placed under the same keys the data rows read. Last_Name is empty,
            // so the header name cell reads mainly "Name".
            map.put("Frist_Name", "Name");
            map.put("School_Generated_Id", "ID");
            map.put("Last_Name", "");
            map.put("Legal_Guardian_Mobile_Phone_Number_1", "Phone Number");
            map.put("Gender", "Gender");

            listofStudents.add(0, map);

            // If the fragment is detached, it stops here after the total has been set and the list
            // sorted, and no rows are drawn.
            if (getActivity() == null)
                return;

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            int maleCount = 0, femaleCount = 0;

            for (int i = 0; i < listofStudents.size(); i++) {

                final HashMap<String, String> hashMap = listofStudents.get(i);

                final View view = inflater.inflate(R.layout.rowstudentbyclassroom, layoutStudents, false);
                view.setTag(i);
                TextView tvId = view.findViewById(R.id.tvid);
                TextView tvName = view.findViewById(R.id.tvname);
                TextView tvStatus = view.findViewById(R.id.tvstatus);
                TextView tvGender = view.findViewById(R.id.tvgender);

                String gender = hashMap.get("Gender");

                // The tvStatus cell shows the guardian's mobile number, not a status.
                tvStatus.setText(hashMap.get("Legal_Guardian_Mobile_Phone_Number_1"));
                tvGender.setText(gender);
                tvName.setText(getText(hashMap.get("Last_Name")) + " " + getText(hashMap.get("Frist_Name")) + " " + getText(hashMap.get("Middle_Name")));
                tvId.setText(hashMap.get("School_Generated_Id"));

                if (gender.equalsIgnoreCase("male")) {
                    maleCount++;

                } else if (gender.equalsIgnoreCase("female")) {
                    femaleCount++;
                }


                if (i == 0) {
                    tvId.setTypeface(Typeface.DEFAULT_BOLD);
                    tvName.setTypeface(Typeface.DEFAULT_BOLD);
                    tvStatus.setTypeface(Typeface.DEFAULT_BOLD);
                    tvGender.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    tvId.setTypeface(Typeface.DEFAULT);
                    tvName.setTypeface(Typeface.DEFAULT);
                    tvStatus.setTypeface(Typeface.DEFAULT);
                    tvGender.setTypeface(Typeface.DEFAULT);

                    // Only data rows style the phone number as a blue, underlined link. The header
                    // row stays plain.
                    tvStatus.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
                    tvStatus.setPaintFlags(tvStatus.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }

                // The phone tap does nothing without the export data permission, and no alert is
                // shown. The index comes from the tag of the enclosing row view, so the header row
                // is skipped.
                tvStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userprefences.getPERMISSION_EXPORTDATA()) {

                            int index = (int) view.getTag();

                            if (index == 0)
                                return;

                            HashMap<String, String> dataMap = listofStudents.get(index);

                            HashMap<String, String> maps = new HashMap<>();
                            maps.put("Email_Call_Type", "Call");
                            maps.put("Phone", dataMap.get("Legal_Guardian_Mobile_Phone_Number_1"));
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("Email_Call", maps);

                            // Any fragment already tagged "dialog" is removed in the same
                            // transaction, so only one EmailCall dialog is showing at a time.
                            // addToBackStack lets the back button undo it.
                            FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                            Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            ft.addToBackStack(null);
                            DialogFragment dFrag = EmailCall.newInstance();
                            dFrag.setArguments(bundle);
                            dFrag.show(ft, "dialog");
                        }
                    }
                });

                // A row tap has no permission check. It stores the student in MainActivity fields
                // and in the bundle for StudentDashboardFragment. MainActivity.classId takes
                // strClassId, while the bundle's classid takes the student's own
                // Classroom_Identifier.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = (int) v.getTag();

                        if (i == 0)
                            return;

                        HashMap<String, String> mapModel = listofStudents.get(i);

                        ((MainActivity) getActivity()).studentId = mapModel.get("Student_Identifier");
                        ((MainActivity) getActivity()).classId = strClassId;
                        ((MainActivity) getActivity()).studentName = mapModel.get("Frist_Name") + " " + mapModel.get("Last_Name");
                        ((MainActivity) getActivity()).Legal_GuardianIdentifier = mapModel.get("Legal_Guardian_Identifier");
                        // go to student dashboard

                        Bundle bundle = new Bundle();
                        bundle.putString("student_id", mapModel.get("Student_Identifier"));
                        bundle.putString("student_name", mapModel.get("Frist_Name") + " " + mapModel.get("Last_Name"));
                        bundle.putString("classid", mapModel.get("Classroom_Identifier"));
                        bundle.putString("School_Generated_Id", mapModel.get("School_Generated_Id"));

                        StudentDashboardFragment studentDashboardFragment = StudentDashboardFragment.getInstance(bundle);
                        mCommitCallback.onFragmentCommit(studentDashboardFragment, true);
                    }
                });

                layoutStudents.addView(view);

            }

            // With 3 male and 2 female students this shows "(M: 3 / F: 2)". Other gender values
            // count only toward the total.
            tvStudentGenderInfo.setText("(M: " + maleCount + " / F: " + femaleCount + ")");
        }
    }

    /**
     * Parses the teacher response as a JSON array into maps, replacing the current list, then
     * renders them. optString stores an empty string for any missing key. If the array cannot be
     * parsed, the error is printed and setTeachers is not called, so the list stays as
     * callWebService cleared it.
     */
    private void chkResponseTeacher(String result) {
        try {

            JSONArray jsonArray = new JSONArray(result);
            listofTeachers.clear();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);

                HashMap<String, String> mapTeacher = new HashMap<>();
                mapTeacher.put("Frist_Name", object.optString("Frist_Name"));
                mapTeacher.put("Last_Name", object.optString("Last_Name"));
                mapTeacher.put("Gender", object.optString("Gender"));
                mapTeacher.put("Date_Of_Birth", object.optString("Date_Of_Birth"));
                mapTeacher.put("Teacher_Identifier", object.optString("Teacher_Identifier"));
                mapTeacher.put("Person_Identifier", object.optString("Person_Identifier"));
                mapTeacher.put("Certificate", object.optString("Certificate"));
                mapTeacher.put("Employment_Date", object.optString("Employment_Date"));
                mapTeacher.put("Status", object.optString("Status"));
                mapTeacher.put("Updated_Datetime", object.optString("Updated_Datetime"));
                mapTeacher.put("Updated_By", object.optString("Updated_By"));
                mapTeacher.put("Created_Datetime", object.optString("Created_Datetime"));
                mapTeacher.put("Created_By", object.optString("Created_By"));
                mapTeacher.put("Teacher_Image", object.optString("Teacher_Image"));
                mapTeacher.put("Classroom_Identifier", object.optString("Classroom_Identifier"));
                mapTeacher.put("Classroom_Name", object.optString("Classroom_Name"));

                listofTeachers.add(mapTeacher);
            }

            setTeachers();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the student array and renders it only when it has at least one element. For an empty
     * array the list and rows stay as callWebService cleared them. A parse error is printed and
     * swallowed in the same way.
     */
    private void chkResponseStudent(String result) {
        try {

            JSONArray jsonArray = new JSONArray(result);

            if (jsonArray.length() > 0) {
                listofStudents.clear();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);

                    HashMap<String, String> mapStudent = new HashMap<>();
                    // Classroom_Name comes from the name in the field and not from the response,
                    // so every row carries the classroom name as it was displayed.
                    mapStudent.put("Classroom_Name", className);
                    mapStudent.put("Student_Identifier", object.optString("Student_Identifier"));
                    mapStudent.put("Frist_Name", object.optString("Frist_Name"));
                    mapStudent.put("Last_Name", object.optString("Last_Name"));
                    mapStudent.put("Middle_Name", object.optString("Middle_Name"));
                    mapStudent.put("School_Generated_Id", object.optString("School_Generated_Id"));
                    mapStudent.put("Mobile_Phone_Number_1", object.optString("Mobile_Phone_Number_1"));
                    mapStudent.put("Email_Address_1", object.optString("Email_Address_1"));
                    mapStudent.put("Gender", object.optString("Gender"));
                    mapStudent.put("Date_Of_Birth", object.optString("Date_Of_Birth"));
                    mapStudent.put("Legal_Guardian_Relationship", object.optString("Legal_Guardian_Relationship"));
                    mapStudent.put("Person_Identifier", object.optString("Person_Identifier"));
                    mapStudent.put("Classroom_Identifier", object.optString("Classroom_Identifier"));
                    mapStudent.put("Status", object.optString("Status"));
                    mapStudent.put("Created_By", object.optString("Created_By"));
                    mapStudent.put("Created_Datetime", object.optString("Created_Datetime"));
                    mapStudent.put("Updated_By", object.optString("Updated_By"));
                    mapStudent.put("Updated_Datetime", object.optString("Updated_Datetime"));
                    mapStudent.put("Legal_Guardian_Identifier", object.optString("Legal_Guardian_Identifier"));
                    mapStudent.put("Legal_Guardian_Mobile_Phone_Number_1", object.optString("Legal_Guardian_Mobile_Phone_Number_1"));
                    mapStudent.put("Course_Identifier", object.optString("Course_Identifier"));
                    mapStudent.put("Sport_Interest", object.optString("Sport_Interest"));
                    mapStudent.put("Music_Interest", object.optString("Music_Interest"));
                    mapStudent.put("Other_Interest_1", object.optString("Other_Interest_1"));
                    mapStudent.put("Other_Interest_2", object.optString("Other_Interest_2"));
                    mapStudent.put("Health_Needs", object.optString("Health_Needs"));
                    mapStudent.put("Health_Needs_Detail", object.optString("Health_Needs_Detail"));
                    mapStudent.put("Student_Image", object.optString("Student_Image"));

                    listofStudents.add(mapStudent);
                }
                setStudents();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
