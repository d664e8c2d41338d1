/*
 * Lets the user pick a branch and classroom, loads that classroom's students from the server,
 * filters them by typed name, and opens a checklist dialog to review and save one student's
 * medical conditions. Picking a branch narrows masterListOfClassroom into listOfClassroom and
 * listClassroom, whose shared order setClassroom depends on. Picking a classroom calls getStudent,
 * whose reply fills masterListOfStudent and draws rows through setStudent. A row's button opens
 * studentMedicalConditionsDialog, which fetches the student's stored conditions, writes flags onto
 * the maps in listOfSchoolMedicalConditions and renders checkboxes. Submitting splits those maps
 * into a PUT batch for stored records and a POST batch for newly checked ones, then clears the
 * flags for the next dialog.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.MedicalCondition;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewStudentsMedicalConditions extends BaseFragment {

    private AutoCompleteTextView spnClassroom, spBranch;

    private RelativeLayout relSearchStudent, relBranch;

    private EditText edtSearchStudent;

    private LinearLayout llStudents;

    /**
     * Classrooms offered in the classroom dropdown right now, kept in the same order as
     * listClassroom so a dropdown position picks the matching map.
     */
    private ArrayList<HashMap<String, String>>  listOfClassroom;

    private ProgressBar progressBar;

    private UserPreference pref;

    private String[] strClass, strStudent;

    /**
     * listBranch holds branch names and listOfBranch the branch maps at the same positions; the
     * branch click handler reads a name's position in one list to fetch the map from the other.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);

    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);

    /**
     * The list is new, but its maps are the same objects as in
     * MedicalCondition.listOfMedicalConditions. The ischecked, isold and
     * Student_Medical_Condition_Identifier keys written here therefore land on those shared maps.
     */
    private ArrayList<HashMap<String, String>>  listOfSchoolMedicalConditions = new
            ArrayList<>(MedicalCondition.listOfMedicalConditions);
    /**
     * Every classroom kept after branch filtering, never narrowed; the source both when filtering
     * by branch and when the branch text is cleared.
     */
    private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<>();
    /**
     * Classroom names in listOfClassroom order; setClassroom appends to it, so callers clear it
     * first.
     */
    private ArrayList<String> listClassroom = new ArrayList<>();
    /**
     * listOfStudent is what setStudent draws; masterListOfStudent keeps every student of the
     * loaded classroom for the name search to filter from.
     */
    private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<>();
    private ArrayList<HashMap<String, String>>masterListOfStudent = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reviewstudentsmedicalconditions, container, false);

        pref = new UserPreference(getActivity());

        listOfClassroom = pref.getListOfClassroom();

        setTitle(getString(R.string.review_students_medical_conditions));

        initUI(view);

        return view;
    }

    private void initUI(View view) {

        relBranch = view.findViewById(R.id.relbranch);
        relSearchStudent = view.findViewById(R.id.relsearchstudent);

        spBranch = view.findViewById(R.id.spbranch);
        ImageView imgBranch = view.findViewById(R.id.imgbranch);
        setDropdown(spBranch,imgBranch);

        spnClassroom = view.findViewById(R.id.spclassroom);
        ImageView imgClassroom = view.findViewById(R.id.imgclassroom);
        setDropdown(spnClassroom,imgClassroom);

        edtSearchStudent = view.findViewById(R.id.edtsearch);
        llStudents = view.findViewById(R.id.llstudents);

        strClass = getResources().getStringArray(R.array.classroom);
        strStudent = getResources().getStringArray(R.array.studentarray);

        // Two separate copies are made, so the later clear() calls on listOfClassroom never empty
        // masterListOfClassroom.
        if (listOfClassroom.size() > 0) {
            listOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(listOfClassroom));
            masterListOfClassroom = new ArrayList<>(listOfClassroom);
            setClassroom();
        }

        // The branch row is shown only when at least one branch is known.
        if (listOfBranch.size() > 0)
            relBranch.setVisibility(View.VISIBLE);

        spBranch.setAdapter(spinnerAdap2(listBranch));
        // With exactly one branch its name is filled in directly. The text watcher below ignores
        // non-blank text, so this does not refilter classrooms.
        if (listBranch.size() == 1)
            spBranch.setText(listBranch.get(0));

        // A picked branch name is matched by position to its map in listOfBranch. Only classrooms
        // whose Branch_Identifier equals that branch's identifier, ignoring case, are kept.
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {
                String strBranch = spBranch.getText().toString();
                int index = listBranch.indexOf(strBranch);
                String branchIdentifier = listOfBranch.get(index).get("Branch_Identifier");

                if (listBranch.contains(strBranch)) {
                    listOfClassroom.clear();
                    listClassroom.clear();

                    // Example: if the master list holds classrooms with Branch_Identifier B1, B2,
                    // B1 and branch B1 is picked, the first and third are kept, in that order.
                    for (HashMap<String, String> classroom : masterListOfClassroom) {
                        String temp = classroom.get("Branch_Identifier");
                        if (branchIdentifier.equalsIgnoreCase(temp)) {
                            listOfClassroom.add(classroom);
                        }
                    }
                    setClassroom();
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
                // Emptying the branch field restores every classroom. The fresh copy keeps
                // masterListOfClassroom apart from the list that later gets cleared.
                if (s.toString().trim().length() == 0) {
                    listOfClassroom.clear();
                    listClassroom.clear();
                    listOfClassroom = new ArrayList<>(masterListOfClassroom);
                    setClassroom();
                }
            }
        });


        edtSearchStudent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank or whitespace-only queries show every student of the loaded classroom.
                if (s.toString().trim().length() > 0) {
                    listOfStudent.clear();
                    llStudents.removeAllViews();

                    // Matching is a case-insensitive substring test on the joined first, middle
                    // and last name. For example, "ann" matches a student whose first name is
                    // Joanne.
                    for (HashMap<String, String> std : masterListOfStudent) {
                        String name = std.get("Frist_Name") + " " + getText(std.get("Middle_Name")) + " " + std.get("Last_Name");
                        String str = name.toLowerCase();
                        if (str.contains(s.toString().toLowerCase())) {
                            listOfStudent.add(std);
                        }
                    }

                    if (s.toString().trim().length() == 0) {
                        listOfStudent = new ArrayList<>(masterListOfStudent);
                    }
                    if (listOfStudent.size() > 0)
                        setStudent();
                    else
                        displayMessage(getString(R.string.no_students));
                } else {
                    listOfStudent = new ArrayList<>(masterListOfStudent);
                    setStudent();
                }
            }
        });
    }


    /**
     * Appends the names of listOfClassroom to listClassroom and rebinds the dropdown. Callers must
     * clear listClassroom beforehand, or names pile up and positions no longer line up with
     * listOfClassroom.
     */
    private void setClassroom() {

        for (int i = 0; i < listOfClassroom.size(); i++) {
            HashMap<String, String> cls = listOfClassroom.get(i);
            listClassroom.add(cls.get("Classroom_Name"));
        }

        // A separate list is passed, which later clear() calls on listClassroom do not touch.
        ArrayList<String> listC = new ArrayList<>(listClassroom);

        spnClassroom.setAdapter(spinnerAdap2(listC));

        // Each call replaces the previous click listener, so only one listener is active at a
        // time.
        spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {

                // The search field stays hidden until a classroom's students have loaded;
                // getStudent shows it again only when at least one student came back.
                relSearchStudent.setVisibility(View.GONE);


                // A position in listClassroom is used as a position in listOfClassroom. The two
                // lists are filled in the same order by the loop above. The picked position tells
                // same-named classrooms apart; a pick from a list narrowed by typing has other
                // positions, so then the first classroom of the name is used.
                String name = spnClassroom.getText().toString();
                // Example: listClassroom is [A, B, A] and the user types "B" and picks its only
                // suggestion, at position 0. listClassroom.get(0) is "A", not "B", so indexOf("B")
                // gives 1.
                int index = listClassroom.get(i).equals(name) ? i : listClassroom.indexOf(name);

                llStudents.removeAllViews();

                if (index > -1) {
                    HashMap<String, String> classroom = listOfClassroom.get(index);
                    String classId = classroom.get("Classroom_Identifier");
                    getStudent(classId);
                }
            }
        });
    }

    /**
     * Fetches the students of one classroom for the current school and replaces both student lists
     * with the reply.
     */
    private void getStudent(final String classId) {

        // Clearing first means an empty reply or a parse failure leaves no students from the
        // previous classroom in the lists.
        masterListOfStudent.clear();
        listOfStudent.clear();

        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "student?school_id=" + pref.getSchoolId() + "&class_id=" + classId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, (getString(R.string.loading)),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(final String response) {
                        try {
                            JSONArray categoryArray = new JSONArray(response);

                            // Each element must carry all five keys; a missing key makes getString
                            // throw, which the catch below reports as a general error toast.
                            if (categoryArray.length() > 0) {

                                for (int i = 0; i < categoryArray.length(); i++) {
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    JSONObject jsonObject = categoryArray.getJSONObject(i);
                                    hashMap.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
                                    hashMap.put("Frist_Name", jsonObject.getString("Frist_Name"));
                                    hashMap.put("Last_Name", jsonObject.getString("Last_Name"));
                                    hashMap.put("Middle_Name", jsonObject.getString("Middle_Name"));
                                    hashMap.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
                                    listOfStudent.add(hashMap);
                                }

                            } else {
                                Utils.showToast(getActivity(), getString(R.string.fail_student));
                            }


                            // On an empty reply the rows stay cleared (the click handler removed
                            // them) and the search field stays hidden.
                            if (listOfStudent.size() > 0) {
                                masterListOfStudent = new ArrayList<>(listOfStudent);
                                setStudent();
                                relSearchStudent.setVisibility(View.VISIBLE);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.showToast(getActivity(), getString(R.string.error));
                        }

                    }

                    @Override
                    public void onFailed(String error) {
                        Utils.showToast(getActivity(), error);
                    }
                });
    }

    /**
     * Rebuilds the student rows from listOfStudent; each row's Details button opens the review
     * dialog for that student.
     */
    private void setStudent() {

        llStudents.removeAllViews();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (int i = 0; i < listOfStudent.size(); i++) {
            final HashMap<String, String> std = listOfStudent.get(i);

            View row = inflater.inflate(R.layout.rowreviewstudentsmedicalconditions, llStudents, false);
            TextView tvStudent = row.findViewById(R.id.tvstudent);
            Button btnDetails = row.findViewById(R.id.btndetails);

            // Kept final so the click listener below shows the same name that the row displays.
            final String strStudentName = std.get("Frist_Name") + " " + getText(std.get("Middle_Name")) + " " + std.get("Last_Name");
            tvStudent.setText(strStudentName);

            btnDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    studentMedicalConditionsDialog(std.get("Student_Identifier"), strStudentName);
                }
            });

            llStudents.addView(row);
        }

    }

    /**
     * Builds the review dialog, shows it, and then starts the fetch that fills its checklist.
     * Submit hands the dialog and the student id to processStudentMedicalConditions.
     */
    private void studentMedicalConditionsDialog(final String studentId, String studentName) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.studentmedicalconditionsdialog);
        dialog.setTitle(getString(R.string.review));

        TextView tvStudent = dialog.findViewById(R.id.tvstudent);
        LinearLayout llMedicalConditions = dialog.findViewById(R.id.llmedicalconditions);
        Button btnSubmit = dialog.findViewById(R.id.btnsubmit);
        // Stored in a field so the fetch callback in getStudentMedicalConditions can hide this
        // dialog's spinner.
        progressBar = dialog.findViewById(R.id.progress_circular);

        tvStudent.setText(studentName);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processStudentMedicalConditions(dialog, studentId);
            }
        });

        dialog.show();

        getStudentMedicalConditions(studentId, llMedicalConditions, getLayoutInflater());
    }

    /**
     * Loads the student's stored condition records and marks them on the shared condition maps
     * before drawing the checkboxes.
     */
    private void getStudentMedicalConditions(final String studentId, final LinearLayout llMedicalConditions, final LayoutInflater inflater) {

        final List<String> listOfMedicalConditionId = new ArrayList<>();

        // Each dialog starts from unchecked, non-stored entries. listOfMedicalConditionId keeps
        // the identifiers at the same positions as the maps, so indexOf finds the matching map.
        for (HashMap<String, String> med : listOfSchoolMedicalConditions) {
            med.put("ischecked","false");
            med.remove("isold");
            med.remove("Student_Medical_Condition_Identifier");
            listOfMedicalConditionId.add(med.get("Medical_Condition_Identifier"));
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "student/medical_condition?school_id=" + pref.getSchoolId() + "&student_id=" + studentId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, (getString(R.string.loading)),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(final String response) {
                        try {
                            JSONArray categoryArray = new JSONArray(response);


                            // Example: the school has conditions c1, c2, c3, and the reply holds
                            // c2 with Condition_Present Yes and record s9, and c3 with No and
                            // record s10. Then c2 becomes checked and stored with s9, c3 becomes
                            // stored but unchecked with s10, and c1 stays new and unchecked.
                            for (int i = 0; i < categoryArray.length(); i++) {
                                JSONObject jsonObject = categoryArray.getJSONObject(i);
                                String medicalConditionId = jsonObject.getString("Medical_Condition_Identifier");

                                // Records for identifiers the school list does not contain are
                                // ignored.
                                if (listOfMedicalConditionId.indexOf(medicalConditionId) > -1 &&
                                        jsonObject.getString("Condition_Present").equalsIgnoreCase("Yes")) {

                                    listOfSchoolMedicalConditions.get(listOfMedicalConditionId.indexOf(medicalConditionId))
                                            .put("ischecked","true");

                                    listOfSchoolMedicalConditions.get(listOfMedicalConditionId.indexOf(medicalConditionId))
                                    .put("isold","true");

                                    listOfSchoolMedicalConditions.get(listOfMedicalConditionId.indexOf(medicalConditionId))
                                            .put("Student_Medical_Condition_Identifier", jsonObject.getString("Student_Medical_Condition_Identifier"));

                                } else if (listOfMedicalConditionId.indexOf(medicalConditionId) > -1) {
                                    listOfSchoolMedicalConditions.get(listOfMedicalConditionId.indexOf(medicalConditionId))
                                            .put("isold","true");

                                    listOfSchoolMedicalConditions.get(listOfMedicalConditionId.indexOf(medicalConditionId))
                                            .put("Student_Medical_Condition_Identifier", jsonObject.getString("Student_Medical_Condition_Identifier"));
                                }
                            }


                            progressBar.setVisibility(View.GONE);

                            displayStudentMedicalConditions(inflater, llMedicalConditions);

                        } catch (Exception e) {
                            progressBar.setVisibility(View.GONE);
                            displayStudentMedicalConditions(inflater, llMedicalConditions);
                            e.printStackTrace();

                        }

                    }

                    // On failure no rows are drawn, so submitting this dialog sends nothing.
                    @Override
                    public void onFailed(String error) {
                        progressBar.setVisibility(View.GONE);
                        displayErrorAlert(error);
                    }
                });

    }

    /**
     * Adds one checkbox per school condition, labelled with Health_Condition and ticked from its
     * ischecked flag; ticking writes the flag back to the same map.
     */
    private void displayStudentMedicalConditions(LayoutInflater inflater, LinearLayout llMedicalConditions) {

        for (int i = 0; i < listOfSchoolMedicalConditions.size(); i++) {
            View row = inflater.inflate(R.layout.rowstudentmedicalconditionsdialog, llMedicalConditions, false);

            CheckBox checkBox = row.findViewById(R.id.checkbox);

            checkBox.setText(listOfSchoolMedicalConditions.get(i).get("Health_Condition"));

            if (listOfSchoolMedicalConditions.get(i).containsKey("ischecked")) {

                String value = listOfSchoolMedicalConditions.get(i).get("ischecked");

                if (value.equals("true"))
                    checkBox.setChecked(true);
                else
                    checkBox.setChecked(false);
            } else {
                listOfSchoolMedicalConditions.get(i).put("ischecked", "false");
            }

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the row's tag holds the condition's position in the list
                    int pos = (int) row.getTag();
                    CheckBox cb = (CheckBox) v;

                    if (cb.isChecked())
                        listOfSchoolMedicalConditions.get(pos).put("ischecked", "true");
                    else
                        listOfSchoolMedicalConditions.get(pos).put("ischecked", "false");

                }
            });

            row.setTag(i);

            llMedicalConditions.addView(row);
        }


    }

    /**
     * Turns the flags into two batches. Stored records are sent in the PUT batch, whether or not
     * they were changed. Newly checked conditions go in the POST batch. Unchecked conditions that
     * were never stored are left out.
     */
    private void processStudentMedicalConditions(Dialog dialog, String studentId) {
        // The dialog closes before the requests go out, so the result is reported through the
        // fragment's own messages.
        dialog.dismiss();

        JSONArray sendArray;
        JSONArray updateArray;
        try {
            sendArray = new JSONArray();
            updateArray = new JSONArray();

            // Using the c1, c2, c3 example: if the user ticks c1 and unticks c2, then c2 and c3
            // are sent with Condition_Present No in the PUT batch, and c1 is sent with Yes in the
            // POST batch.
            for (HashMap<String,String> medical : listOfSchoolMedicalConditions) {
                // conditions already stored for the student are updated, newly checked ones are created
                if (medical.containsKey("isold")) {

                    if (medical.get("ischecked").equalsIgnoreCase("false")) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("Student_Medical_Condition_Identifier", medical.get("Student_Medical_Condition_Identifier"));
                        jsonObject.put("Medical_Condition_Identifier", medical.get("Medical_Condition_Identifier"));
                        jsonObject.put("Student_Identifier", studentId);
                        jsonObject.put("Student_Medical_Status", "Active");
                        jsonObject.put("Condition_Present", "No");
                        jsonObject.put("Created_By", pref.getUserName());
                        jsonObject.put("Updated_By", pref.getUserName());
                        sendArray.put(jsonObject);

                    } else {

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("Student_Medical_Condition_Identifier", medical.get("Student_Medical_Condition_Identifier"));
                        jsonObject.put("Medical_Condition_Identifier", medical.get("Medical_Condition_Identifier"));
                        jsonObject.put("Student_Identifier", studentId);
                        jsonObject.put("Student_Medical_Status", "Active");
                        jsonObject.put("Condition_Present", "Yes");
                        jsonObject.put("Created_By", pref.getUserName());
                        jsonObject.put("Updated_By", pref.getUserName());
                        sendArray.put(jsonObject);
                    }
                } else {
                    if (medical.get("ischecked").equalsIgnoreCase("true")) {

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("Medical_Condition_Identifier", medical.get("Medical_Condition_Identifier"));
                        jsonObject.put("Student_Identifier", studentId);
                        jsonObject.put("Student_Medical_Status", "Active");
                        jsonObject.put("Condition_Present", "Yes");
                        jsonObject.put("Created_By", pref.getUserName());
                        updateArray.put(jsonObject);
                    }
                }
            }


            // The flags are cleared right after the batches are built, so the next dialog does not
            // inherit this student's state.
            for (HashMap<String,String> medical : listOfSchoolMedicalConditions) {
                medical.put("ischecked","false");
                medical.remove("isold");
                medical.remove("Student_Medical_Condition_Identifier");
            }


            // The PUT request is issued before the POST one; each is issued only if its batch is
            // non-empty.
            if (sendArray.length() > 0)
                updateStudentMedicalConditions(sendArray);

            if (updateArray.length() > 0)
                sendStudentMedicalConditions(updateArray);



        } catch (Exception ignored) {

        }
    }

    /**
     * Sends stored records with their Student_Medical_Condition_Identifier as a PUT body and shows
     * the server's reply text on success.
     */
    private void updateStudentMedicalConditions(JSONArray jsonArray) {

        try {

            HashMap<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "student/medical_condition");

            params.put("body", jsonArray.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, (getString(R.string.loading)),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            displayMessage(response);
                        }

                        @Override
                        public void onFailed(String error) {
                            displayErrorAlert(error);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends newly checked conditions as a POST body. Both success and failure go through
     * displayMessage here, while the PUT path reports failures through displayErrorAlert.
     */
    private void sendStudentMedicalConditions(JSONArray jsonArray) {
        try {

            HashMap<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "student/medical_condition");

            params.put("body", jsonArray.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, (getString(R.string.loading)),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            displayMessage(response);
                        }

                        @Override
                        public void onFailed(String error) {
                            displayMessage(error);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
