/*
 * Shows and edits progress-report comments for one class, term and grade category. Term and
 * classroom choices come from cached JSON in UserPreference. Categories, stock remarks, student
 * rows, saving and position recalculation go through ParseController requests. Picking a classroom
 * loads its categories and stock remarks. Submit loads student rows into listofComments, which
 * setDataToView turns into one row view each; sorts, comment dialogs and saves all read or rewrite
 * that list. The row index kept in each view's tag and in the tag field links a row, its comment
 * dialog and the save-changes prompt, while MainActivity.hasMadeChanges records unsaved comment
 * edits across them.
 */
package com.telvavan.infoviewsims.fragment.report.progress;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.BaseFragment;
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
 * Holds the selection state, loaded records and row list of one progress-report screen as instance
 * fields, so they persist when the fragment's view is recreated on the same instance.
 */
public class ViewProgressReportFragment extends BaseFragment {
    private Spinner spAuthorisedSignature;
    /**
     * Free-text dropdowns; a choice counts only when its text exactly matches an entry of
     * listClass, listTerm or listCate, which is what getStudentList and the position button check.
     */
    private AutoCompleteTextView spClassroom, spSchoolTerm, spCategory;
    /**
     * Resource string arrays. Element 0 of the term, class and category arrays is the toast shown
     * when the matching field is invalid, and element 0 of the two remark arrays is the
     * placeholder at spinner position 0.
     */
    private String[] strTerm, strClass, strHMRemark, strTeacher, strSignature, strCategory;
    private LinearLayout linearLayout;
    private UserPreference pref;
    /**
     * Student rows from the last progress_report load, one map per student. Row views, sorts,
     * comment edits and sendReport all use its indexes, so every reorder must be followed by
     * setDataToView to refresh the view tags.
     */
    private ArrayList<HashMap<String, String>> listofComments = new ArrayList<>();
    /**
     * Arguments for EditProgressReport, built on a row click and kept so that prompt option 2 can
     * still open the editor after the user answers.
     */
    private Bundle bundle;
    /**
     * Index into listofComments of the row last clicked or whose comment dialog is open;
     * saveChangesDialog and saveCommentData read it later, so it has to keep pointing at that row
     * while a prompt is showing.
     */
    private int tag;
    /**
     * Parsed term and category records; after sorting they are index-aligned with listTerm and
     * listCate.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(), listOfSignatures = new ArrayList<>(), listOfCategory = new ArrayList<>();
    /**
     * Display strings for the dropdowns and remark spinners; listTerm, listClass and listCate stay
     * index-aligned with listOfSchoolTerm, listofClass and listOfCategory, which is how a typed
     * name is mapped back to its record.
     */
    private List<String> listHeadMasterRemark = new ArrayList<>(), listTeacherRemark = new ArrayList<>(), listClass = new ArrayList<>(), listTerm = new ArrayList<>(), listCate = new ArrayList<>();
    /**
     * Positions chosen in the dropdowns, -1 for none; the set methods use them to restore the
     * earlier choice when the lists are refilled.
     */
    private int schoolTermId = -1, categoryID = -1, classId = -1;
    /**
     * Remarks composed when the comment dialog is closed without Done; saveCommentData copies them
     * into the row if the user then picks Save.
     */
    private String strHeadmaster1, strTeacher1;
    /**
     * Direction flag passed to the sort helpers; it starts true and flips after each header click,
     * so clicking the same header twice reverses the order.
     */
    private boolean asc_desc = true;
    /**
     * Classroom records, sorted by name in setSpClassRoom and index-aligned with listClass.
     */
    private List<HashMap<String, String>> listofClass = new ArrayList<>();

    /**
     * Shared by the name, score and position headers; with no rows it returns early without
     * flipping asc_desc.
     */
    private View.OnClickListener sortListner = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (listofComments != null) {
                if (listofComments.size() == 0)
                    return;
                switch (view.getId()) {
                    case R.id.tvname:
                        sortStringData("Student_Name");
                        break;
                    case R.id.tvposition:
                        sortNumber("Classroom_Ranking");
                        break;
                    case R.id.tvscore:
                        sortNumber("Total_Score");
                        break;
                }

                // Flipped only after sorting, so the sort just done used the old direction and the
                // next click goes the other way; setDataToView then rebuilds the rows so their
                // tags match the new order.
                asc_desc = !asc_desc;
                setDataToView();
            }

        }
    };

    /**
     * Runs after onCreateView, so the dropdowns bound in initUI already exist when getTerm and
     * getClassroom fill them from the cache.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.view_progress_report));
        getTerm();
        getClassroom();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewprogressrreport, container, false);
        view.setBackgroundColor(Color.WHITE);
        initUI(view);
        return view;
    }

    /**
     * Binds widgets, loads the string arrays whose element 0 serves as a prompt or placeholder,
     * and wires Submit, Save, position calculation and the three sortable headers.
     */
    private void initUI(View view) {
        spClassroom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
        spSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        spAuthorisedSignature = (Spinner) view.findViewById(R.id.spauthorisedsignature);
        spCategory = (AutoCompleteTextView) view.findViewById(R.id.spcategory);
        linearLayout = (LinearLayout) view.findViewById(R.id.llreport);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strClass = getResources().getStringArray(R.array.classroom);
        strHMRemark = getResources().getStringArray(R.array.selectheadmastercomment);
        strTeacher = getResources().getStringArray(R.array.selectteacherremark);
        strSignature = getResources().getStringArray(R.array.selectauthorisedsignature);
        strCategory = getResources().getStringArray(R.array.selectcategory);
        ImageView imgClassroom = (ImageView) view.findViewById(R.id.imgclassroom);
        ImageView imgschoolTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
        ImageView imgCate = (ImageView) view.findViewById(R.id.imgcategory);
        setDropdownFilter(spClassroom,imgClassroom,listClass);
        setDropdownFilter(spSchoolTerm,imgschoolTerm,listTerm);
        setDropdownFilter(spCategory,imgCate,listCate);
        spAuthorisedSignature.setAdapter(spinnerAdap(strSignature));
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Submit loads student rows for the chosen term, class and category; Save sends
                // every row's comments through sendReport.
                getStudentList();
            }
        });
        view.findViewById(R.id.btnsave).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendReport();
            }
        });

        view.findViewById(R.id.btncalposition).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same exact-match checks as getStudentList, in the same order, so an unknown term
                // is reported before an unknown class or category and calculatePosition never gets
                // an unmatched name.
                if (!listTerm.contains(spSchoolTerm.getText().toString())) {
                    Utils.showToast(getActivity(), strTerm[0]);
                } else if (!listClass.contains(spClassroom.getText().toString())) {
                    Utils.showToast(getActivity(), strClass[0]);
                } else  if (!listCate.contains(spCategory.getText().toString())) {
                    Utils.showToast(getActivity(), strCategory[0]);
                } else {
                    calculatePosition();
                }
            }
        });
        // The header views share sortListner, which picks the sort field by view id.
        view.findViewById(R.id.tvname).setOnClickListener(sortListner);
        view.findViewById(R.id.tvscore).setOnClickListener(sortListner);
        view.findViewById(R.id.tvposition).setOnClickListener(sortListner);
    }

    /**
     * Parses the cached term JSON. getString throws on a missing key, so one incomplete term
     * aborts the parse, leaves listOfSchoolTerm partly filled and shows the fail_term toast
     * without calling setSchoolTerm.
     */
    private void getTerm() {
        try {
            listOfSchoolTerm.clear();
            JSONArray jsonArray = new JSONArray(pref.getTermCache());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jTemp = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("School_Term_Identifier", jTemp.getString("School_Term_Identifier"));
                map.put("Begin_Date", jTemp.getString("Begin_Date"));
                map.put("End_Date", jTemp.getString("End_Date"));
                map.put("Term_Name", jTemp.getString("Term_Name"));
                map.put("Note_Comment", jTemp.getString("Note_Comment"));
                map.put("Current_Term_Indicator", jTemp.getString("Current_Term_Indicator"));
                map.put("Next_Term_Begin_Date", jTemp.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(map);
            }
            setSchoolTerm();
        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
    }

    /**
     * Fills the term dropdown; when nothing was parsed it returns and leaves the field as it was.
     */
    private void setSchoolTerm() {
        if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0)
            return;
        listTerm.clear();

        for (HashMap<String, String> map : listOfSchoolTerm) {
            listTerm.add(map.get("Term_Name"));
        }
        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
        // Restores an earlier choice when its index is still in range; otherwise it preselects the
        // index getCurrentTermIndex picks from the records, so a term is filled in whenever terms
        // exist.
        if (schoolTermId > -1 && schoolTermId < listTerm.size()) {
            spSchoolTerm.setText(listTerm.get(schoolTermId));
        } else {
            spSchoolTerm.setText(listTerm.get(getCurrentTermIndex(listOfSchoolTerm)));
        }
        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the index found by looking the field's text up in listTerm, not the
                // clicked position.
                schoolTermId = listTerm.indexOf(spSchoolTerm.getText().toString());
            }
        });
    }

    /**
     * Parses the cached classroom JSON with opt calls, so missing keys become empty strings
     * instead of aborting. A non-object element gives null from optJSONObject, and the resulting
     * exception is only logged, leaving the list partly filled and the dropdown unset.
     */
    private void getClassroom() {
        try {
            listofClass.clear();
            JSONArray jsonArray = new JSONArray(pref.getClassroomCache());
            for (int k = 0; k < jsonArray.length(); k++) {
                JSONObject js = jsonArray.optJSONObject(k);
                HashMap<String, String> map = new HashMap<>();
                map.put("Classroom_Name", js.optString("Classroom_Name"));
                map.put("Classroom_Identifier", js.optString("Classroom_Identifier"));
                map.put("Grade_Level", js.optString("Grade_Level"));
                map.put("ischecked", "true");
                listofClass.add(map);
            }
            setSpClassRoom();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts classrooms by name before building listClass, so both lists share indexes and classId
     * is valid against either.
     */
    private void setSpClassRoom() {
        if (listofClass == null || listofClass.size() == 0)
            return;
        Collections.sort(listofClass, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                // Case-sensitive comparison; the names come from optString, which returns an empty
                // string rather than null, so no null check is needed here.
                return lhs.get("Classroom_Name").compareTo(rhs.get("Classroom_Name"));
            }
        });
        listClass.clear();

        for (HashMap<String, String> map : listofClass) {
            listClass.add(map.get("Classroom_Name"));
        }
        spClassroom.setAdapter(spinnerAdap2(listClass));
        // Unlike the term field, no default class is chosen; the field keeps its text unless an
        // earlier index is restored.
        if (classId > -1 && classId < listClass.size()) {
            spClassroom.setText(listClass.get(classId));
        }
        spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int arg2, long id) {
                // Only an exact name match goes on. Picking a class resets the categories and
                // shown rows through getCategory and reloads that class's stock remarks.
                if (listClass.contains(spClassroom.getText().toString())) {
                    int i = listClass.indexOf(spClassroom.getText().toString());
                    classId = i;
                    String classroomIdentifier = listofClass.get(i).get("Classroom_Identifier");
                    String gradeLevel = listofClass.get(i).get("Grade_Level");
                    getCategory(gradeLevel);
                    getHeadmasterComment(classroomIdentifier);
                }
            }
        });
    }

    /**
     * Requests the grade categories for the school and grade level. Categories, rows and
     * listofComments are cleared first, so nothing from the previous class stays visible or can be
     * saved while the request runs.
     */
    private void getCategory(String gradeLevel) {
        listOfCategory.clear();
        listCate.clear();
        linearLayout.removeAllViews();
        listofComments.clear();
        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school/grade_category?school_id=" + pref.getSchoolId() + "&grade_level=" + gradeLevel);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                // Cleared again so this response never adds to categories left by an earlier
                // response.
                listOfCategory.clear();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            HashMap<String, String> hashMap = new HashMap<>();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            hashMap.put("Grade_Category_Name", jsonObject.getString("Grade_Category_Name"));
                            hashMap.put("Grade_Category_Identifier", jsonObject.getString("Grade_Category_Identifier"));
                            listOfCategory.add(hashMap);
                        }
                    } else {
                        // An empty array only shows a toast; setCategory is skipped, so listCate
                        // stays empty and no category can pass validation.
                        Utils.showToast(getActivity(), getString(R.string.fail_grade_category));
                    }
                    if (listOfCategory.size() > 0)
                        setCategory();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                Utils.showToast(getActivity(), error);
            }
        });
    }

    /**
     * Sorts categories by name so listCate and listOfCategory share indexes.
     */
    private void setCategory() {
        Collections.sort(listOfCategory, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("Grade_Category_Name").compareTo(rhs.get("Grade_Category_Name"));
            }
        });

        listCate.clear();
        for (HashMap<String, String> hashMap : listOfCategory) {
            listCate.add(hashMap.get("Grade_Category_Name"));
        }
        spCategory.setAdapter(spinnerAdap2(listCate));
        // An earlier index only sets the highlighted entry of the dropdown list; the field text is
        // not set, unlike the term and class fields.
        if (categoryID > -1 && categoryID < listCate.size()) {
            spCategory.setListSelection(categoryID);
        }

        spCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                categoryID = listCate.indexOf(spCategory.getText().toString());
            }
        });
    }

    /**
     * Validates the three fields by exact text match, maps the term and class names back to their
     * server identifiers, and requests the student rows. The category is sent as its display name,
     * URL-encoded, so names with spaces or ampersands survive in the query.
     */
    private void getStudentList() {
        if (!listTerm.contains(spSchoolTerm.getText().toString())) {
            Utils.showToast(getActivity(), strTerm[0]);
        } else if (!listClass.contains(spClassroom.getText().toString())) {
            Utils.showToast(getActivity(), strClass[0]);
        } else if (!listCate.contains(spCategory.getText().toString())) {
            Utils.showToast(getActivity(), strCategory[0]);
        } else {
            // These locals shadow the index fields of the same names; they hold server
            // identifiers, which must be numeric strings for parseInt.
            int schoolTermId = Integer.parseInt(listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier"));
            int classId = Integer.parseInt(listofClass.get(listClass.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier"));
            String categry = spCategory.getText().toString();

            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "student/progress_report?term_id=" + schoolTermId + "&class_id=" + classId + "&category=" + Uri.encode(categry));

            // Old rows are cleared before the request, so nothing stale is shown or saved if it
            // fails.
            listofComments.clear();
            linearLayout.removeAllViews();
            new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    listofComments.clear();
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() == 0) {
                            // An empty result leaves listofComments and the row area empty.
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                        } else {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jTemp = jsonArray.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("Student_Identifier", jTemp.getString("Student_Identifier"));
                                map.put("Student_Name", jTemp.getString("Student_Name"));
                                map.put("Class", jTemp.getString("Class"));
                                map.put("Classroom_Identifier", jTemp.getString("Classroom_Identifier"));
                                map.put("Progress_Report_Identifier", jTemp.getString("Progress_Report_Identifier"));
                                map.put("Classroom_Ranking", jTemp.getString("Classroom_Ranking"));
                                map.put("Grade_Level_Ranking", jTemp.getString("Grade_Level_Ranking"));
                                map.put("Total_Score", jTemp.getString("Total_Score"));
                                map.put("Head_Principal_Remark", jTemp.getString("Head_Principal_Remark"));
                                map.put("School_Term_Identifier", jTemp.getString("School_Term_Identifier"));
                                map.put("Conduct", jTemp.getString("Conduct"));
                                map.put("Attitude", jTemp.getString("Attitude"));
                                map.put("Interest", jTemp.getString("Interest"));
                                map.put("Term_Name", jTemp.getString("Term_Name"));
                                map.put("Created_Datetime", jTemp.getString("Created_Datetime"));
                                // The server's Comments field is kept under Teacher_Remark;
                                // sendReport maps it back to Comments.
                                map.put("Teacher_Remark", jTemp.getString("Comments"));
                                // The signature identifier is optional. Every other key is
                                // required: one missing key makes getString throw, and because the
                                // exception is only logged, the rows parsed so far stay in
                                // listofComments without being shown.
                                if (jTemp.has("Authorized_Signature_Identifier"))
                                    map.put("Authorized_Signature_Identifier", jTemp.getString("Authorized_Signature_Identifier"));
                                listofComments.add(map);
                            }
                            // Default order is by classroom ranking, in whatever direction
                            // asc_desc currently holds.
                            sortNumber("Classroom_Ranking");
                            setDataToView();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error) {
                    Utils.showToast(getActivity(), error);
                }
            });
        }
    }

    /**
     * Rebuilds every row view from listofComments. Each view's tag is its list index, which the
     * click handlers use to find their row, so this must run after any change to the list's order
     * or contents.
     */
    private void setDataToView() {
        linearLayout.removeAllViews();
        LayoutInflater li = LayoutInflater.from(getActivity());
        for (int i = 0; i < listofComments.size(); i++) {
            final HashMap<String, String> map = listofComments.get(i);
            final View view = li.inflate(R.layout.rowviewprogressreport, linearLayout, false);
            view.setTag(i);

            TextView tvScore = (TextView) view.findViewById(R.id.tvscore);
            TextView tvPosition = (TextView) view.findViewById(R.id.tvposition);
            TextView tvStudentName = (TextView) view.findViewById(R.id.tvStudentName);
            Button btnComment = (Button) view.findViewById(R.id.btncomment);
            tvStudentName.setText(map.get("Student_Name"));
            // The org.json library renders a JSON null as the text null, and that is shown as N/A.
            if ((map.get("Total_Score").trim().equalsIgnoreCase("null")) || (map.get("Total_Score").trim() == null)) {
                tvScore.setText("N/A");
            } else {
                tvScore.setText(map.get("Total_Score"));
            }

            if ((map.get("Classroom_Ranking").trim().equalsIgnoreCase("null")) || (map.get("Classroom_Ranking").trim() == null)) {
                tvPosition.setText("N/A");
            } else {
                tvPosition.setText(map.get("Classroom_Ranking"));
            }

            String comment1 = map.get("Head_Principal_Remark");
            // The button shows at most 10 characters of the headmaster remark. For Very good work
            // (14 characters) it shows Very good ... and an empty remark shows the generic comment
            // label.
            if (getText(comment1).trim().length() > 10) {
                btnComment.setText(comment1.substring(0, 10) + "...");
            } else if (getText(comment1).trim().length() == 0) {
                btnComment.setText(getString(R.string.comment));
            } else {
                btnComment.setText(comment1);
            }
            // Opens the comment dialog, prefilled with the row's current remarks.
            btnComment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads the index from the row view rather than the loop variable and stores
                    // it in tag for the dialog and any later prompt.
                    tag = (int) view.getTag();
                    final Dialog d = new Dialog(getActivity());
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.reportcommentdialog);
                    final EditText etHeadmaster = (EditText) d.findViewById(R.id.etheadmastercomment);
                    final Spinner spnHeadmaster = (Spinner) d.findViewById(R.id.spheadmastercomment);
                    final CheckBox chkHeadMaster = (CheckBox) d.findViewById(R.id.chkheadmaster);
                    final EditText etTeacher = (EditText) d.findViewById(R.id.etteachercomment);
                    final Spinner spnTeacher = (Spinner) d.findViewById(R.id.spteachercomment);
                    final CheckBox chkTeacher = (CheckBox) d.findViewById(R.id.chkteacher);
                    Button btndone = (Button) d.findViewById(R.id.btndone);
                    etHeadmaster.setText(listofComments.get(tag).get("Head_Principal_Remark"));
                    etTeacher.setText(listofComments.get(tag).get("Teacher_Remark"));

                    // Stock remarks from getHeadmasterComment are used once loaded, otherwise the
                    // resource arrays; either way position 0 is the placeholder.
                    if (listHeadMasterRemark.size() > 0)
                        spnHeadmaster.setAdapter(spinnerAdap2(listHeadMasterRemark));
                    else
                        spnHeadmaster.setAdapter(spinnerAdap(strHMRemark));
                    if (listTeacherRemark.size() > 0)
                        spnTeacher.setAdapter(spinnerAdap2(listTeacherRemark));
                    else
                        spnTeacher.setAdapter(spinnerAdap(strTeacher));

                    // Done composes each remark from the typed text and a chosen stock remark,
                    // stores both in the row, and offers to save at once.
                    btndone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String commentHeadmaster = getText(etHeadmaster.getText().toString());
                            String commentTeacher = getText(etTeacher.getText().toString());

                            // Position 0 is the placeholder, so only a real choice is merged.
                            // Checked appends and unchecked prepends: typed Keeps trying with Good
                            // effort chosen becomes Keeps trying. Good effort when checked, and
                            // Good effort. Keeps trying when not.
                            if (spnHeadmaster.getSelectedItemPosition() > 0) {
                                if (chkHeadMaster.isChecked()) {
                                    commentHeadmaster = commentHeadmaster
                                            + ". "
                                            + spnHeadmaster.getSelectedItem()
                                            .toString();
                                } else {
                                    commentHeadmaster = spnHeadmaster
                                            .getSelectedItem().toString()
                                            + ". " + commentHeadmaster;
                                }
                            }
                            if (spnTeacher.getSelectedItemPosition() > 0) {
                                if (chkTeacher.isChecked()) {
                                    commentTeacher = commentTeacher
                                            + ". "
                                            + spnTeacher.getSelectedItem()
                                            .toString();
                                } else {
                                    commentTeacher = spnTeacher
                                            .getSelectedItem().toString()
                                            + ". " + commentTeacher;
                                }
                            }

                            HashMap<String, String> mapTemp = listofComments.get(tag);
                            // Case-insensitive comparison, so a change of letter case alone does
                            // not set the flag, though the new text is still stored. Nothing here
                            // clears the flag, so earlier unsaved edits keep it true.
                            if (!(commentTeacher).equalsIgnoreCase(mapTemp
                                    .get("Teacher_Remark"))
                                    || !(commentHeadmaster)
                                    .equalsIgnoreCase(mapTemp
                                            .get("Head_Principal_Remark"))) {
                                MainActivity.hasMadeChanges = true;
                            }

                            mapTemp.put("Head_Principal_Remark", commentHeadmaster);
                            mapTemp.put("Teacher_Remark", commentTeacher);
                            listofComments.set(tag, mapTemp);
                            d.dismiss();
                            // Rows are redrawn so the comment button shows the new remark.
                            setDataToView();

                            // Because the flag can stay true from earlier edits, this prompt
                            // (option 3) follows every Done once anything is unsaved; Save sends
                            // all rows and Continue only closes the prompt.
                            if (MainActivity.hasMadeChanges) {
                                String message = "You have modified comments for " + mapTemp.get("Student_Name") + ". Do you want to save now or continue to enter comments for other students?";
                                saveChangesDialog(message, getString(R.string.save), getString(R.string.continue1), 3);
                            }
                        }
                    });

                    // The close icon composes the same texts but does not store them in the row.
                    // They go to strHeadmaster1 and strTeacher1, and any difference raises prompt
                    // option 4: Save copies them in through saveCommentData, while Discard leaves
                    // the row as it was.
                    d.findViewById(R.id.imgcancel).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String commentHeadmaster = getText(etHeadmaster.getText().toString());
                            String commentTeacher = getText(etTeacher.getText().toString());

                            if (spnHeadmaster.getSelectedItemPosition() > 0) {
                                if (chkHeadMaster.isChecked()) {
                                    commentHeadmaster = commentHeadmaster
                                            + ". "
                                            + spnHeadmaster.getSelectedItem()
                                            .toString();
                                } else {
                                    commentHeadmaster = spnHeadmaster
                                            .getSelectedItem().toString()
                                            + ". " + commentHeadmaster;
                                }
                            }
                            if (spnTeacher.getSelectedItemPosition() > 0) {
                                if (chkTeacher.isChecked()) {
                                    commentTeacher = commentTeacher
                                            + ". "
                                            + spnTeacher.getSelectedItem()
                                            .toString();
                                } else {
                                    commentTeacher = spnTeacher
                                            .getSelectedItem().toString()
                                            + ". " + commentTeacher;
                                }
                            }
                            strHeadmaster1 = commentHeadmaster;
                            strTeacher1 = commentTeacher;
                            HashMap<String, String> mapTemp = listofComments.get(tag);

                            if (!(commentTeacher).equalsIgnoreCase(mapTemp
                                    .get("Teacher_Remark"))
                                    || !(commentHeadmaster)
                                    .equalsIgnoreCase(mapTemp
                                            .get("Head_Principal_Remark"))) {
                                String message = getString(R.string.backpressed_changes_prompt);
                                saveChangesDialog(message, getString(R.string.save), getString(R.string.discard), 4);
                            }
                            d.dismiss();
                            setDataToView();
                        }
                    });
                    // Cancelling the dialog, for example with Back, follows the same path as the
                    // close icon, including prompt option 4.
                    d.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            String commentHeadmaster = getText(etHeadmaster
                                    .getText().toString());
                            String commentTeacher = getText(etTeacher.getText()
                                    .toString());

                            if (spnHeadmaster.getSelectedItemPosition() > 0) {
                                if (chkHeadMaster.isChecked()) {
                                    commentHeadmaster = commentHeadmaster
                                            + ". "
                                            + spnHeadmaster.getSelectedItem()
                                            .toString();
                                } else {
                                    commentHeadmaster = spnHeadmaster
                                            .getSelectedItem().toString()
                                            + ". " + commentHeadmaster;
                                }
                            }
                            if (spnTeacher.getSelectedItemPosition() > 0) {
                                if (chkTeacher.isChecked()) {
                                    commentTeacher = commentTeacher
                                            + ". "
                                            + spnTeacher.getSelectedItem()
                                            .toString();
                                } else {
                                    commentTeacher = spnTeacher
                                            .getSelectedItem().toString()
                                            + ". " + commentTeacher;
                                }
                            }
                            HashMap<String, String> mapTemp = listofComments.get(tag);

                            strHeadmaster1 = commentHeadmaster;
                            strTeacher1 = commentTeacher;

                            if (!(commentTeacher).equalsIgnoreCase(mapTemp
                                    .get("Teacher_Remark"))
                                    || !(commentHeadmaster)
                                    .equalsIgnoreCase(mapTemp
                                            .get("Head_Principal_Remark"))) {
                                String message = getString(R.string.backpressed_changes_prompt);
                                saveChangesDialog(message, getString(R.string.save), getString(R.string.discard), 4);
                            }
                            dialog.dismiss();
                            setDataToView();
                        }
                    });

                    d.show();
                }
            });

            // Tapping a row opens the full editor when the user has edit permission. Pending
            // comment changes first raise prompt option 2, where Save sends all rows and Discard
            // opens the editor.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pref.getPERMISSION_EDITPROGRESSREPORT()) {
                        tag = (int) view.getTag();
                        HashMap<String, String> map = listofComments.get(tag);
                        bundle = new Bundle();
                        // The row map goes to the editor as a Serializable argument.
                        bundle.putSerializable("map", map);

                        if (MainActivity.hasMadeChanges) {
                            String message = getString(R.string.backpressed_changes_prompt);
                            saveChangesDialog(message, getString(R.string.save), getString(R.string.discard), 2);
                        } else {
                            editReport(tag, bundle);
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }

                }
            });
            linearLayout.addView(view);
        }
    }

    /**
     * Clears the unsaved-changes flag before leaving. It passes the report identifier through the
     * static EditProgressReport.strID field as well as through the bundle, then commits the editor
     * fragment through mCommitCallback.
     */
    private void editReport(int tag, Bundle bundle) {
        MainActivity.hasMadeChanges = false;
        HashMap<String, String> map = listofComments.get(tag);
        EditProgressReport fragment = new EditProgressReport();
        EditProgressReport.strID = map.get("Progress_Report_Identifier");
        fragment.setArguments(bundle);
        mCommitCallback.onFragmentCommit(fragment, true);
    }

    /**
     * Shows a two-button prompt whose actions depend on options. The positive button runs
     * saveCommentData for 4 and sendReport for 2 and 3. The negative button opens the editor for
     * tag when options is 2 and otherwise just closes.
     */
    private void saveChangesDialog(String message, String positive, String negative, final int options) {
        final Dialog adb = new Dialog(getActivity());
        adb.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Inflated against linearLayout only so its layout parameters resolve; the view is not
        // attached there.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.user_warning_prompt, linearLayout, false);
        adb.setContentView(view);
        TextView tvmessage = (TextView) view.findViewById(R.id.tvmsg);
        Button btnneg = (Button) view.findViewById(R.id.btnneg);
        Button btnpos = (Button) view.findViewById(R.id.btnpos);
        tvmessage.setText(message);
        btnneg.setText(negative);
        btnpos.setText(positive);

        btnneg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                adb.dismiss();
                if (options == 2) {
                    editReport(tag, bundle);
                }
            }
        });
        btnpos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                adb.dismiss();
                if (options == 4) {
                    saveCommentData();
                } else {
                    sendReport();
                }
            }
        });
        adb.show();
    }

    /**
     * Applies the texts kept by the close or cancel path to the row at tag; only the in-memory row
     * changes, and nothing is sent until sendReport runs.
     */
    private void saveCommentData() {
        HashMap<String, String> mapTemp = listofComments.get(tag);
        mapTemp.put("Head_Principal_Remark", strHeadmaster1);
        mapTemp.put("Teacher_Remark", strTeacher1);
        listofComments.set(tag, mapTemp);
    }

    /**
     * Loads the class's stock remarks for the comment dialog. Headmaster remarks are gathered as
     * maps, a placeholder holding strHMRemark[0] is put first, and only their detail texts reach
     * listHeadMasterRemark. Teacher remarks go straight into listTeacherRemark with strTeacher[0]
     * put first. Both lists are cleared before the request, so until it succeeds the dialog uses
     * the resource arrays.
     */
    private void getHeadmasterComment(final String classroomIdentifier) {
        listHeadMasterRemark.clear();
        listTeacherRemark.clear();
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "student/final_report_comments_list?class_id=" + classroomIdentifier);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    ArrayList<HashMap<String, String>> mapArray = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("Student_Report_Comment_Category", jsonObject.getString("Student_Report_Comment_Category"));
                        hashMap.put("Student_Report_Comment_Detail", jsonObject.getString("Student_Report_Comment_Detail"));
                        hashMap.put("Positive_Negative_Comment", jsonObject.getString("Positive_Negative_Comment"));
                        // Category names match ignoring case; entries of any other category are
                        // skipped.
                        if (jsonObject.getString("Student_Report_Comment_Category").equalsIgnoreCase("Headmaster Remark")) {
                            mapArray.add(hashMap);
                        }
                        if (jsonObject.getString("Student_Report_Comment_Category").equalsIgnoreCase("Teacher Remark")) {
                            listTeacherRemark.add(jsonObject.getString("Student_Report_Comment_Detail"));
                        }
                    }
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Student_Report_Comment_Category", "Interest");
                    map.put("Student_Report_Comment_Detail", strHMRemark[0]);
                    map.put("Positive_Negative_Comment", "");
                    // Inserted after the loop so it lands at index 0, matching the dialog's rule
                    // that spinner position 0 is never merged.
                    mapArray.add(0, map);
                    listTeacherRemark.add(0, strTeacher[0]);
                    for (HashMap<String, String> hashMap : mapArray) {
                        listHeadMasterRemark.add(hashMap.get("Student_Report_Comment_Detail"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {

            }
        });

    }

    /**
     * Builds one entry per row with its identifier and current remarks and sends them together in
     * a PUT body. A non-numeric identifier throws in parseInt, which the outer catch only logs, so
     * nothing is sent.
     */
    private void sendReport() {
        try {
            JSONArray jsonarray = new JSONArray();
            for (int i = 0; i < listofComments.size(); i++) {
                HashMap<String, String> map = listofComments.get(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(
                        "Progress_Report_Identifier",
                        Integer.parseInt(map.get("Progress_Report_Identifier")));
                jsonObject.put("Head_Principal_Remark", map.get("Head_Principal_Remark"));
                jsonObject.put("Conduct", getText(map.get("Conduct")));
                jsonObject.put("Attitude", getText(map.get("Attitude")));
                jsonObject.put("Interest", getText(map.get("Interest")));
                jsonObject.put("Comments", getText(map.get("Teacher_Remark")));
                jsonarray.put(jsonObject);
            }

            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "student/progress_report/update?user_id=" + pref.getUserId() + "&app_module=ProgressReportManagement&app_feature=UpdateProgressReport");
            map.put("body", jsonarray.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // Success is recognised only by this exact message, compared ignoring
                        // case; any other reply goes to displaySuccessAlert. On success the row
                        // views and the classroom and category texts are cleared, the term stays
                        // selected, and listofComments itself is left as it is.
                        if (object.has("message") && object.getString("message").equalsIgnoreCase("Items have been updated.")) {
                            Utils.showAlert(getActivity(), "Success", "Report Comments Updated Successfully");
                            linearLayout.removeAllViews();
                            spClassroom.setText("");
                            spCategory.setText("");
                        } else {
                            displaySuccessAlert(response);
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to recompute positions for the chosen class, term and category, with
     * identifiers sent as strings in a JSON body, then reloads the rows. Callers must validate
     * first: for unknown text indexOf returns -1 and get(-1) throws.
     */
    private void calculatePosition() {
        String classId = listofClass.get(listClass.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier");
        String schoolTermId = listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier");
        String categry = spCategory.getText().toString();

        try {
            JSONObject request = new JSONObject();
            request.put("Classroom_Identifier", classId);
            request.put("School_Term_Identifier", schoolTermId);
            request.put("School_Identifier", pref.getSchoolId());
            request.put("Category", categry);

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("url", Constant.URL + "classroom/student/reset_progress_position?user_id=" + pref.getUserId() + "&app_module=ProgressReportManagement&app_feature=CalculateProgressReportPosition");
            map.put("body", request.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jobj = new JSONObject(response);
                        // A missing message key throws, and the catch then shows the raw response.
                        if (jobj.getString("message").equalsIgnoreCase("Report Position has been Updated ")) {
                            Utils.showAlert(getActivity(), "Success", "Report Position has been calculated successfully");
                        } else {
                            displaySuccessAlert(response);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        displaySuccessAlert(response);
                    }
                    // The reload runs after any reply, recognised or not, and also after a
                    // failure, so the rankings shown follow the latest server state.
                    getStudentList();
                }

                @Override
                public void onFailed(String error) {

                    displayErrorAlert(error);
                    getStudentList();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reorders listofComments by a text field with Utils.sortString, passing asc_desc as the
     * direction; callers redraw the rows afterwards.
     */
    private void sortStringData(final String strField) {
        Collections.sort(listofComments, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return Utils.sortString(lhs.get(strField), rhs.get(strField), asc_desc);
            }
        });
    }

    /**
     * Reorders by a numeric field. Each value goes through convertNullToZerp and then
     * Double.valueOf, so every value must parse as a number at that point or the sort throws
     * NumberFormatException.
     */
    private void sortNumber(final String strField) {
        Collections.sort(listofComments, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return Utils.sortDouble(Double.valueOf(convertNullToZerp(lhs.get(strField))), Double.valueOf(convertNullToZerp(rhs.get(strField))), asc_desc);
            }
        });
    }

}
