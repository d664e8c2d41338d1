/*
 * Drives a screen that asks a server to e-mail progress report PDFs for one classroom, in one of
 * two modes picked by radio buttons. In category mode the user walks three steps, students then
 * courses then categories, moved by the next and back arrows, and the choice is posted as a
 * progress_transcript request. In report mode, choosing a term, classroom and category fetches the
 * students' stored reports, and the chosen ones are posted to an export or a merge endpoint. Both
 * modes share the dropdown lists, the row container layouts and the e-mail dialog, which picks the
 * endpoint and the recipient. Each name list used by a dropdown or a row is kept index-aligned
 * with the map list it was built from, because lookups take the map at the same index as the typed
 * name.
 */
package com.telvavan.infoviewsims.fragment.report.progress;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportProgressReportData extends BaseFragment {
    private CheckBox chkSelectAll;
    private ImageView imgBack;
    private ImageView imgEmail;
    private ImageView imgNext;
    private LinearLayout llCategory;
    private LinearLayout llCourse;
    private LinearLayout llStudent;
    private UserPreference pref;
    private RadioButton rbCategory;
    private RadioButton rbReport;
    private RelativeLayout relBranch;
    private RelativeLayout relCategory;
    private RelativeLayout relTerm;
    private AutoCompleteTextView spBranch;
    private AutoCompleteTextView spCategory;
    private AutoCompleteTextView spnClassroom;
    private AutoCompleteTextView spnSchoolTerm;
    private TextView tvlabel;
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    /**
     * Every classroom copied from ClassRoom.listOfClassroom; the branch filter always works from
     * this list, and listOfClassroom holds the filtered view that drives the dropdown.
     */
    private ArrayList<HashMap<String, String>> masterlistOfClassroom = new ArrayList<>();
    /**
     * Students of the chosen classroom, each map holding the identifier and the three name parts;
     * the rows of the student step are built from it by position.
     */
    private ArrayList<HashMap<String, String>> listOfStudents = new ArrayList<>();
    /**
     * Reports fetched for the chosen term, classroom and category, kept only when they carry a
     * non-blank report URL.
     */
    private ArrayList<HashMap<String, String>> listOfReport = new ArrayList<>();
    /**
     * Copied from the static branch lists when the fragment is built; the branch listener takes
     * the map at the same index as the typed name, so these two lists are taken to share order.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private ArrayList<HashMap<String, String>> listOfCategories = new ArrayList<>();
    private List<String> listBranch = new ArrayList(SchoolBranch.listBranch);
    /**
     * Copy of the static subject list made at construction, so subjects loaded after that are not
     * seen by this screen.
     */
    private ArrayList<HashMap<String, String>> listOfCourse = new ArrayList<>(Course.listofSubjects);
    /**
     * The plain name lists from here on are handed to the dropdowns, and they are cleared and
     * refilled in place rather than replaced, so any reference taken to them stays current.
     */
    private List<String> listTerm = new ArrayList();
    private List<String> listClassroom = new ArrayList();
    private List<String> listCourse = new ArrayList();
    private List<String> listCategory = new ArrayList();
    private List<String> listStudent = new ArrayList();
    /**
     * Selections made in category mode: category names, course identifiers and student
     * identifiers, each stored as a string and added only once.
     */
    private List<String> selectedlistCategory = new ArrayList();
    private List<String> selectedlistCourse = new ArrayList();
    private List<String> selectedlistStudent = new ArrayList();
    /**
     * Student identifiers ticked in report mode; they are matched against listOfReport when
     * sending, and a refetch does not clear them.
     */
    private List<String> selectedlistReport = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Views must exist before any of the calls below, because each of them writes into the
        // dropdowns or row containers found in initUI.
        View inflate = layoutInflater.inflate(R.layout.progressreportdata, viewGroup, false);
        setTitle(getString(R.string.export_progress_report_pdf));
        this.pref = new UserPreference(getActivity());
        initUI(inflate);
        setBranch();
        // Terms and classrooms come from local caches and fill their dropdowns right away;
        // categories are only requested once a classroom is picked.
        getSchoolTerm();
        getClassroom();
        // Fills only the course names; the course rows are drawn later, when the course step is
        // shown.
        getCourse();
        return inflate;
    }


    /**
     * Finds the views, wires the four dropdowns and sets the listeners for mode switching,
     * select-all, sending and step navigation.
     */
    private void initUI(View view) {
        this.spnClassroom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
        this.spnSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        this.spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        this.spCategory = (AutoCompleteTextView) view.findViewById(R.id.spcategory);
        this.relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);
        this.relTerm = (RelativeLayout) view.findViewById(R.id.relterm);
        this.relCategory = (RelativeLayout) view.findViewById(R.id.relcategory);
        this.llStudent = (LinearLayout) view.findViewById(R.id.llayout);
        this.llCategory = (LinearLayout) view.findViewById(R.id.llayout2);
        this.llCourse = (LinearLayout) view.findViewById(R.id.llayout1);
        this.chkSelectAll = (CheckBox) view.findViewById(R.id.chkall);
        this.rbCategory = (RadioButton) view.findViewById(R.id.rbcategory);
        this.rbReport = (RadioButton) view.findViewById(R.id.rbreport);
        this.tvlabel = (TextView) view.findViewById(R.id.tvlabel);
        this.imgNext = (ImageView) view.findViewById(R.id.imgnext);
        this.imgBack = (ImageView) view.findViewById(R.id.imgback);
        this.imgEmail = (ImageView) view.findViewById(R.id.imgemail);
        ImageView imgSchoolTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
        ImageView imgClassroom = (ImageView) view.findViewById(R.id.imgclassroom);
        ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
        ImageView imgCategory = (ImageView) view.findViewById(R.id.imgcategory);
        setDropdownFilter(this.spnSchoolTerm, imgSchoolTerm, this.listTerm);
        setDropdownFilter(this.spnClassroom, imgClassroom, this.listClassroom);
        setDropdownFilter(this.spBranch, imgBranch, this.listBranch);
        setDropdownFilter(this.spCategory, imgCategory, this.listCategory);
        // Report mode shows the term and category rows and hides the step arrows (INVISIBLE,
        // which keeps their space). It then rebuilds rows from the last fetched reports.
        this.rbReport.setOnClickListener(v -> {
            relTerm.setVisibility(View.VISIBLE);
            relCategory.setVisibility(View.VISIBLE);
            imgBack.setVisibility(View.INVISIBLE);
            imgNext.setVisibility(View.INVISIBLE);
            imgEmail.setVisibility(View.VISIBLE);
            setStudentReport();
        });
        // Category mode hides term and category and redraws whichever step layout is visible.
        // After report mode the student layout is the visible one, so the switch lands on the
        // student step with only the next arrow shown.
        this.rbCategory.setOnClickListener(v -> {
            relTerm.setVisibility(View.GONE);
            relCategory.setVisibility(View.GONE);
            // The e-mail icon stays usable only when the category step is showing, since that is
            // the last step of this mode.
            if (llStudent.getVisibility() == View.VISIBLE || llCourse.getVisibility() == View.VISIBLE) {
                imgEmail.setVisibility(View.GONE);
            }
            if (llStudent.getVisibility() == View.VISIBLE) {
                setStudent();
                imgNext.setVisibility(View.VISIBLE);
                imgEmail.setVisibility(View.INVISIBLE);
                imgBack.setVisibility(View.INVISIBLE);
            } else if (llCourse.getVisibility() == View.VISIBLE) {
                setCourse();
                imgNext.setVisibility(View.VISIBLE);
                imgEmail.setVisibility(View.INVISIBLE);
                imgBack.setVisibility(View.VISIBLE);
            } else if (llCategory.getVisibility() == View.VISIBLE) {
                setCategory();
                imgNext.setVisibility(View.INVISIBLE);
                imgEmail.setVisibility(View.VISIBLE);
                imgBack.setVisibility(View.VISIBLE);
            }
        });
        // Select-all replaces the selection of the current mode with every loaded identifier, or
        // empties it when the box is unticked, and then redraws the rows so their boxes match.
        this.chkSelectAll.setOnClickListener(v -> {
            if (rbCategory.isChecked()) {
                selectedlistStudent.clear();
                if (chkSelectAll.isChecked()) {
                    Iterator it = listOfStudents.iterator();
                    while (it.hasNext()) {
                        selectedlistStudent.add((String) ((HashMap) it.next()).get("Student_Identifier"));
                    }
                }
                setStudent();
                return;
            }
            selectedlistReport.clear();
            if (chkSelectAll.isChecked()) {
                Iterator it = listOfReport.iterator();
                while (it.hasNext()) {
                    selectedlistReport.add((String) ((HashMap) it.next()).get("Student_Identifier"));
                }
            }
            setStudentReport();
        });
        // Category mode checks that each of its three selections has an entry; report mode checks
        // that the dropdown texts exactly match a loaded entry and that at least one student is
        // ticked. The first failed check shows its toast and the dialog is not opened.
        this.imgEmail.setOnClickListener(v -> {
            if (rbCategory.isChecked()) {
                if (selectedlistStudent.size() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.select_onestudent));
                } else if (selectedlistCourse.size() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.select_onesubject));
                } else if (selectedlistCategory.size() == 0) {
                    Utils.showToast(getActivity(), "Select At Least One Category");
                } else {
                    displayEmailDialog();
                }
            } else if (!listClassroom.contains(spnClassroom.getText().toString())) {
                Utils.showToast(getActivity(), getString(R.string.selectclassroom));
            } else if (!listTerm.contains(spnSchoolTerm.getText().toString())) {
                Utils.showToast(getActivity(), getString(R.string.select_school_term));
            } else if (!listCategory.contains(spCategory.getText().toString())) {
                Utils.showToast(getActivity(), getString(R.string.select_category));
            } else if (selectedlistReport.size() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select_onestudent));
            } else {
                displayEmailDialog();
            }
        });
        // Forward through the steps: student to course, then course to category, where the next
        // arrow hides and the e-mail icon appears.
        this.imgNext.setOnClickListener(v -> {
            if (llStudent.getVisibility() == View.VISIBLE) {
                setCourse();
                imgBack.setVisibility(View.VISIBLE);
            } else if (llCourse.getVisibility() == View.VISIBLE) {
                setCategory();
                imgNext.setVisibility(View.INVISIBLE);
                imgEmail.setVisibility(View.VISIBLE);
            }
        });
        // Backward through the steps, restoring the arrows that the forward path hid.
        this.imgBack.setOnClickListener(v -> {
            if (llCourse.getVisibility() == View.VISIBLE) {
                setStudent();
                imgBack.setVisibility(View.INVISIBLE);
            } else if (llCategory.getVisibility() == View.VISIBLE) {
                setCourse();
                imgEmail.setVisibility(View.INVISIBLE);
                imgNext.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows a dialog that asks for a recipient and, when more than one student is selected, a
     * report type, then calls the send method of the current mode. The map holds "true" or "false"
     * for each type, keyed by the translated type names.
     */
    private void displayEmailDialog() {
        final HashMap hashMap = new HashMap();
        hashMap.put(getString(R.string.detail_report), "false");
        hashMap.put(getString(R.string.summary_report), "false");
        // A copy of the keys is taken so the map values can be rewritten while these keys are
        // being iterated; HashSet iteration order is not specified, so the order of the two rows
        // is not fixed.
        final Set<String> keySet = new HashSet(hashMap.keySet());
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.selectexportreporttypedialog);
        ((Button) dialog.findViewById(R.id.btntitle)).setText(getString(R.string.enter_email));
        final EditText editText = (EditText) dialog.findViewById(R.id.edtreceiver_email);
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.llayout);
        LayoutInflater from = LayoutInflater.from(getActivity());
        // The report-type rows are shown only when more than one student is selected. With a
        // single student neither box can be ticked, so the summary flag stays "false" and the send
        // below uses the detail report (i = 1).
        linearLayout.setVisibility(rbCategory.isChecked() ? selectedlistStudent.size() > 1 ? View.VISIBLE : View.GONE : selectedlistReport.size() > 1 ? View.VISIBLE : View.GONE);
        // One row per report type is inflated, tagged with its key, so the click handler knows
        // which map entry to set.
        for (final String str : keySet) {
            View inflate = from.inflate(R.layout.rowselectschool, linearLayout, false);
            inflate.setTag(str);
            TextView textView = (TextView) inflate.findViewById(R.id.schoolname);
            final CheckBox checkBox = (CheckBox) inflate.findViewById(R.id.chkschool);
            textView.setText(str);
            // Only one report type can be selected at a time
            checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String tag = (String) inflate.getTag();
                    // Ticking a box clears every entry and every box and then sets only this one,
                    // so at most one entry is "true"; unticking just clears this entry.
                    if (checkBox.isChecked()) {
                        for (String key : keySet) {
                            hashMap.put(key, "false");
                        }
                        int childCount = linearLayout.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            CheckBox other = (CheckBox) linearLayout.getChildAt(i).findViewById(R.id.chkschool);
                            // The e-mail field and the layout's own row hold no report box.
                            if (other != null) {
                                other.setChecked(false);
                            }
                        }
                        hashMap.put(tag, "true");
                        checkBox.setChecked(true);
                        return;
                    }
                    hashMap.put(tag, "false");
                }
            });
            linearLayout.addView(inflate);
        }
        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Utils.hideSoftKeyboard(getActivity(), view);
                getText((String) hashMap.get(getString(R.string.detail_report))).equals("true");
                // Detail report unless the summary report is selected
                int i = !getText((String) hashMap.get(getString(R.string.summary_report))).equals("true") ? 1 : 0;
                String obj = editText.getText().toString();
                // A blank or whitespace-only field falls back to the school's e-mail address from
                // preferences.
                if (getText(obj).trim().length() == 0) {
                    obj = pref.getSchoolEmail();
                }
                // The send goes ahead when the address is empty or valid; any other text shows an
                // invalid-address toast and leaves the dialog open for correction.
                if (getText(obj).length() <= 0 || Utils.isValidEmail(obj)) {
                    if (rbCategory.isChecked()) {
                        sendCategoryPdf(obj, i);
                    } else {
                        sendReportPdf(obj, i);
                    }
                    dialog.dismiss();
                    return;
                }

                Utils.showToast(getActivity(), getString(R.string.invalid_email));
            }
        });
        dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The size is applied after show().
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds one progress_transcript request for the category flow, in which every selected
     * student gets the same course and category arrays. Any exception, such as a non-numeric id or
     * an unmatched classroom, is printed, an error toast is shown and no request is made.
     */
    private void sendCategoryPdf(String str, int i) {
        try {
            // Course identifiers are sent as numbers, so each stored string is parsed; category
            // names stay as strings.
            JSONArray courseArray = new JSONArray();
            for (String courseId : selectedlistCourse) {
                courseArray.put(Integer.valueOf(courseId));
            }
            JSONArray categoryArray = new JSONArray();
            for (String category : selectedlistCategory) {
                categoryArray.put(category);
            }
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("School_Identifier", Integer.valueOf(this.pref.getSchoolId()));
            jSONObject.put("User_Identifier", this.pref.getUserId());
            // The classroom identifier comes from the map at the same index as the dropdown text
            // in the name list.
            jSONObject.put("Classroom_Identifier", listOfClassroom.get(listClassroom.indexOf(spnClassroom.getText().toString())).get("Classroom_Identifier"));
            String email = str;
            // The recipient falls back to the school address, and the address actually used is
            // kept so the success message can name it.
            if (str.trim().length() > 0) {
                jSONObject.put("Recepient_Email", email);
            } else {
                email = this.pref.getSchoolEmail();
                jSONObject.put("Recepient_Email", pref.getSchoolEmail());
            }
            // Detail is added only for the detail report; for the summary the key is left out.
            if (i == 1) {
                jSONObject.put("Detail", i);
            }

            JSONArray studentArray = new JSONArray();
            // For example, two students with courses 5 and 7 and one category give two entries,
            // each holding that category and the array [5, 7].
            for (String studentId : selectedlistStudent) {
                JSONObject studentObject = new JSONObject();
                studentObject.put("Student_Identifier", Integer.valueOf(studentId));
                studentObject.put("Category", categoryArray);
                studentObject.put("Course_Identifier", courseArray);
                studentArray.put(studentObject);
            }
            jSONObject.put("Student_List", studentArray);
            HashMap hashMap = new HashMap();
            hashMap.put("url", Constant.URL + "progress_transcript");
            hashMap.put("body", jSONObject.toString());
            final String finalEmail = email;
            new ParseController(getActivity(), ParseController.HttpMethod.POST, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                // On success the message shown names the address used and the fragment is popped
                // from the back stack.
                public void onSuccess(String str) {
                    displayAsyncMessage(str, "Report Sent Successfully.\nCheck " + finalEmail + " in a few minutes for the report.");
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                public void onFailed(String str) {
                    displayErrorAlert(str);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.error));
        }
    }

    // Looks up the loaded report entry of the given student
    private HashMap<String, String> findReport(String studentId) {
        for (HashMap<String, String> report : listOfReport) {
            if (studentId.equals(report.get("Student_Identifier"))) {
                return report;
            }
        }
        return null;
    }

    /**
     * Sends the reports ticked in report mode. Type 1 posts one item per student to the export
     * endpoint; type 0 posts identifier and URL arrays to the merge endpoint. Identifiers with no
     * loaded report are skipped in both cases, and any exception is only printed, with no toast.
     */
    private void sendReportPdf(String str, int i) {
        try {
            HashMap hashMap = new HashMap();
            if (i == 1) {
                JSONObject reportObject = new JSONObject();
                JSONArray itemArray = new JSONArray();
                for (String studentId : selectedlistReport) {
                    HashMap<String, String> report = findReport(studentId);
                    if (report == null) {
                        continue;
                    }
                    JSONObject itemObject = new JSONObject();
                    // Classroom, term and category are taken from the dropdown texts, so every
                    // item carries the same three values and only the student name and link
                    // differ.
                    itemObject.put("Classroom", spnClassroom.getText().toString());
                    itemObject.put("Student", report.get("Student_Name"));
                    itemObject.put("Link", report.get("Student_Report_S3_URL"));
                    itemObject.put("Term", spnSchoolTerm.getText().toString());
                    itemObject.put("Category", spCategory.getText().toString());
                    itemArray.put(itemObject);
                }
                reportObject.put("Items", itemArray);
                // For example, category "Mid Year" and classroom "Grade 2A" give the report name
                // "Mid Year Report for Grade 2A".
                reportObject.put("Report_Name", spCategory.getText().toString() + " Report for " + spnClassroom.getText().toString());
                reportObject.put("School_Name", pref.getSchoolName());
                reportObject.put("School_Email", pref.getSchoolEmail());
                reportObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                reportObject.put("Recepient_Email", str.trim().length() == 0 ? pref.getSchoolEmail() : str);
                hashMap.put("url", Constant.URL + "utility/export_data?" + userActivityLogUrl(pref.getUserId(), "Progress Report", "Merge Progress Report PDF"));
                hashMap.put("body", reportObject.toString());
            } else {
                JSONObject mergeObject = new JSONObject();
                JSONArray idArray = new JSONArray();
                // The two arrays are filled together, so position n of the identifier array and of
                // the URL array describe the same student.
                JSONArray urlArray = new JSONArray();
                for (String studentId : selectedlistReport) {
                    HashMap<String, String> report = findReport(studentId);
                    if (report == null) {
                        continue;
                    }
                    idArray.put(Integer.valueOf(studentId));
                    urlArray.put(report.get("Student_Report_S3_URL"));
                }
                mergeObject.put("Type_Id", idArray);
                mergeObject.put("URL", urlArray);
                mergeObject.put("User_Identifier", pref.getUserId());
                mergeObject.put("Type", "ProgressReport");
                mergeObject.put("School_Name", pref.getSchoolName());
                mergeObject.put("School_Email", pref.getSchoolEmail());
                mergeObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                // The same resolved address is written under both the Email and the
                // Recepient_Email keys.
                String schoolEmail = str.trim().length() == 0 ? pref.getSchoolEmail() : str;
                mergeObject.put("Email", schoolEmail);
                mergeObject.put("Recepient_Email", schoolEmail);
                hashMap.put("url", Constant.URL + "utility/merge_pdf?" + userActivityLogUrl(pref.getUserId(), "Progress Report", "Merge Progress Report PDF"));
                hashMap.put("body", mergeObject.toString());
            }
            // The same success and failure handling serves both endpoints, and success also leaves
            // this screen.
            new ParseController(getActivity(), ParseController.HttpMethod.POST, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                public void onSuccess(String str) {
                    displaySuccessAlert(str);
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                public void onFailed(String str) {
                    displayErrorAlert(str);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the term list from the cached JSON in preferences. An empty array shows a toast, and
     * any parse error or missing key shows an error toast, leaving the dropdown untouched.
     */
    private void getSchoolTerm() {
        this.listOfSchoolTerm.clear();
        try {
            JSONArray jsonArray = new JSONArray(this.pref.getTermCache());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jSONObject = jsonArray.getJSONObject(i);
                    HashMap hashMap = new HashMap();
                    hashMap.put("School_Term_Identifier", jSONObject.getString("School_Term_Identifier"));
                    hashMap.put("Current_Term_Indicator", jSONObject.getString("Current_Term_Indicator"));
                    hashMap.put("Begin_Date", jSONObject.getString("Begin_Date"));
                    hashMap.put("End_Date", jSONObject.getString("End_Date"));
                    hashMap.put("Term_Name", jSONObject.getString("Term_Name"));
                    this.listOfSchoolTerm.add(hashMap);
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_term));
            }
            // The dropdown is set only when at least one term was read, so a failed read never
            // replaces it.
            if (this.listOfSchoolTerm.size() > 0) {
                setSchoolTerm();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.error));
        }
    }

    /**
     * Rebuilds the term names from the loaded maps in the same order and attaches them to the
     * dropdown.
     */
    private void setSchoolTerm() {
        this.listTerm.clear();
        Iterator<HashMap<String, String>> it = this.listOfSchoolTerm.iterator();
        while (it.hasNext()) {
            this.listTerm.add(it.next().get("Term_Name"));
        }
        this.spnSchoolTerm.setAdapter(spinnerAdap2(this.listTerm));
        this.spnSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Picking a term in report mode fetches reports only once classroom and category
                // also hold exact entries, so the three can be chosen in any order.
                if (rbReport.isChecked() && listTerm.contains(spnSchoolTerm.getText().toString()) && listClassroom.contains(spnClassroom.getText().toString()) && listCategory.contains(spCategory.getText().toString())) {
                    getStudentReport();
                }
            }
        });
    }

    /**
     * Copies the cached classroom list into the master list and the working list; the dropdown is
     * set only when the list is not empty.
     */
    private void getClassroom() {
        this.listOfClassroom.clear();
        this.masterlistOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom);
        this.listOfClassroom = new ArrayList<>(this.masterlistOfClassroom);
        if (this.listOfClassroom.size() > 0) {
            setClassroom();
        }
    }

    /**
     * Rebuilds the classroom names from the working list, which can be the full list or a branch
     * subset, and reattaches the adapter and the pick listener.
     */
    private void setClassroom() {
        this.listClassroom.clear();
        Iterator<HashMap<String, String>> it = this.listOfClassroom.iterator();
        while (it.hasNext()) {
            this.listClassroom.add(it.next().get("Classroom_Name"));
        }
        this.spnClassroom.setAdapter(spinnerAdap2(this.listClassroom));
        this.spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Picking a classroom loads its students in category mode, or fetches reports in
            // report mode once term and category are also set. Categories are then requested in
            // either mode, because they depend on the classroom's grade level.
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                if (rbCategory.isChecked()) {
                    if (listClassroom.contains(spnClassroom.getText().toString())) {
                        getStudent();
                    }
                } else if (rbReport.isChecked() && listTerm.contains(spnSchoolTerm.getText().toString()) && listClassroom.contains(spnClassroom.getText().toString()) && listCategory.contains(spCategory.getText().toString())) {
                    getStudentReport();
                }
                getCategory();
            }
        });
    }

    /**
     * Validates the three dropdowns in turn, showing the first failing message, then requests
     * reports for the chosen term and classroom by their identifiers and the category name.
     */
    private void getStudentReport() {
        if (!this.listTerm.contains(this.spnSchoolTerm.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.select_school_term));
        } else if (!this.listClassroom.contains(this.spnClassroom.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.selectclassroom));
        } else if (!this.listCategory.contains(this.spCategory.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.select_category));
        } else {
            int termId = Integer.parseInt(this.listOfSchoolTerm.get(this.listTerm.indexOf(this.spnSchoolTerm.getText().toString())).get("School_Term_Identifier"));
            int classId = Integer.parseInt(this.listOfClassroom.get(this.listClassroom.indexOf(this.spnClassroom.getText().toString())).get("Classroom_Identifier"));
            Map hashMap = new HashMap();
            // The category is URL-encoded because it is free text, while the two identifiers are
            // integers parsed from the maps.
            hashMap.put("url", Constant.URL + "student/progress_report?term_id=" + termId + "&class_id=" + classId + "&category=" + Uri.encode(this.spCategory.getText().toString()));
            // The old reports and rows are cleared before the request, so a failed or empty reply
            // leaves no stale rows on screen.
            this.listOfReport.clear();
            this.llStudent.removeAllViews();
            new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                public void onFailed(String str) {
                }

                public void onSuccess(String str) {
                    listOfReport.clear();
                    try {
                        JSONArray jsonArray = new JSONArray(str);
                        // An empty reply shows a no-records toast and draws nothing, so the
                        // student layout stays empty.
                        if (jsonArray.length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                            return;
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jSONObject = jsonArray.getJSONObject(i);
                            HashMap hashMap = new HashMap();
                            hashMap.put("Student_Identifier", jSONObject.getString("Student_Identifier"));
                            hashMap.put("Student_Name", jSONObject.getString("Student_Name"));
                            hashMap.put("Class", jSONObject.getString("Class"));
                            hashMap.put("Classroom_Identifier", jSONObject.getString("Classroom_Identifier"));
                            hashMap.put("Progress_Report_Identifier", jSONObject.getString("Progress_Report_Identifier"));
                            hashMap.put("School_Term_Identifier", jSONObject.getString("School_Term_Identifier"));
                            hashMap.put("Student_Report_S3_URL", jSONObject.getString("Student_Report_S3_URL"));
                            // For example, three records where one has a blank report URL give two
                            // rows, because only reports with a link can be exported or merged.
                            if (getText((String) hashMap.get("Student_Report_S3_URL")).trim().length() > 0) {
                                listOfReport.add(hashMap);
                            }
                        }
                        setStudentReport();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A reply that is not a JSON array of reports is shown to the user as a
                        // message.
                        displayMessage(str);
                    }
                }
            });
        }
    }

    /**
     * Shows the student layout and draws one row per fetched report, ticked when its student
     * identifier is already selected.
     */
    private void setStudentReport() {
        this.llStudent.setVisibility(View.VISIBLE);
        this.llCourse.setVisibility(View.GONE);
        this.llCategory.setVisibility(View.GONE);
        this.chkSelectAll.setVisibility(View.VISIBLE);
        this.tvlabel.setText(getString(R.string.selectstudent));
        this.llStudent.removeAllViews();
        LayoutInflater from = LayoutInflater.from(getActivity());
        for (int i = 0; i < this.listOfReport.size(); i++) {
            final View inflate = from.inflate(R.layout.row_one_textview_select, this.llStudent, false);
            // Each row is tagged with its list index so the click handler can find its map; rows
            // are rebuilt every time the list changes, which keeps the tags valid.
            inflate.setTag(Integer.valueOf(i));
            HashMap hashMap = this.listOfReport.get(i);
            TextView textView = (TextView) inflate.findViewById(R.id.tv1);
            final CheckBox  checkBox = (CheckBox) inflate.findViewById(R.id.chkselect);
            textView.setText((CharSequence) hashMap.get("Student_Name"));
            if (this.selectedlistReport.contains(hashMap.get("Student_Identifier"))) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnClickListener(view -> {
                HashMap report = listOfReport.get(((Integer) inflate.getTag()).intValue());
                if (checkBox.isChecked()) {
                    if (!selectedlistReport.contains(report.get("Student_Identifier"))) {
                        selectedlistReport.add((String) report.get("Student_Identifier"));
                    }
                } else {
                    // Unticking any row also clears the select-all box; ticking a row does not set
                    // it, even when all rows end up ticked.
                    selectedlistReport.remove(report.get("Student_Identifier"));
                    chkSelectAll.setChecked(false);
                }
            });
            this.llStudent.addView(inflate);
        }
    }

    /**
     * Builds the course names in the same order as listOfCourse, which setCourse relies on to
     * label each row.
     */
    private void getCourse() {
        this.listCourse.clear();
        Iterator<HashMap<String, String>> it = this.listOfCourse.iterator();
        while (it.hasNext()) {
            this.listCourse.add(it.next().get("Name"));
        }
    }

    /**
     * Sets up the branch dropdown, or hides its row when no branches exist. Picking a branch
     * narrows the classroom list, and clearing the text brings back the full list.
     */
    private void setBranch() {
        if (this.listOfBranch.size() == 0) {
            this.relBranch.setVisibility(View.GONE);
            return;
        }
        // With a single branch its name is filled in at once; the text watcher is added later, so
        // this does not trigger it.
        if (this.listBranch.size() == 1) {
            this.spBranch.setText(this.listBranch.get(0));
        }
        this.spBranch.setAdapter(spinnerAdap2(this.listBranch));
        this.spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                String obj = spBranch.getText().toString();
                if (listBranch.contains(obj)) {
                    // The branch identifier is taken from the map at the same index as the chosen
                    // name, and the classroom list is rebuilt from the master list each time, so
                    // narrowing never compounds.
                    listOfClassroom = SchoolBranch.filterBranchById(masterlistOfClassroom, listOfBranch.get(listBranch.indexOf(obj)).get("Branch_Identifier"));
                    setClassroom();
                }
            }
        });
        this.spBranch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Only fully blank text restores all classrooms; partly edited text keeps the
                // current subset.
                if (editable.toString().trim().length() == 0) {
                    listOfClassroom = new ArrayList<>(masterlistOfClassroom);
                    setClassroom();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Requests the grade categories for the grade level of the selected classroom, which the
     * caller ensures matches an entry. The chosen categories are reset first, since they belonged
     * to the previous grade level.
     */
    private void getCategory() {
        String str = this.listOfClassroom.get(this.listClassroom.indexOf(this.spnClassroom.getText().toString())).get("Grade_Level");
        this.listCategory.clear();
        this.selectedlistCategory.clear();
        Map hashMap = new HashMap();
        hashMap.put("url", Constant.URL + "school/grade_category?school_id=" + pref.getSchoolId() + "&grade_level=" + str);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            public void onSuccess(String str) {
                try {
                    // Names are added in reply order; the dropdown adapter is then replaced and
                    // its pick listener attached.
                    JSONArray jsonArray = new JSONArray(str);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        listCategory.add(jsonArray.getJSONObject(i).getString("Grade_Category_Name"));
                    }
                    spCategory.setAdapter(spinnerAdap2(listCategory));
                    setSpCategory();
                } catch (Exception e) {
                    // A reply that cannot be parsed is shown to the user as a message.
                    displayMessage(str);
                }
            }

            public void onFailed(String str) {
            }
        });
    }

    /**
     * Loads the students of the selected classroom from the Student cache and builds their display
     * names. The three lists are reset first, so the previous selection is dropped. On any
     * exception the rows are not redrawn, and the lists may hold only part of the students.
     */
    private void getStudent() {
        try {
            this.listOfStudents.clear();
            this.listStudent.clear();
            this.selectedlistStudent.clear();
            JSONArray jsonArray = new JSONArray(Student.getStudentClassroom(this.listOfClassroom.get(this.listClassroom.indexOf(this.spnClassroom.getText().toString())).get("Classroom_Identifier")));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jSONObject = jsonArray.getJSONObject(i);
                HashMap hashMap = new HashMap();
                hashMap.put("Student_Identifier", jSONObject.getString("Student_Identifier"));
                hashMap.put("Frist_Name", jSONObject.getString("Frist_Name"));
                hashMap.put("Last_Name", jSONObject.getString("Last_Name"));
                hashMap.put("Middle_Name", jSONObject.getString("Middle_Name"));
                this.listOfStudents.add(hashMap);
                String firstName = (String) hashMap.get("Frist_Name");
                String middleName = getText((String) hashMap.get("Middle_Name"));
                String lastName = (String) hashMap.get("Last_Name");
                // For example, first "Ana", middle "Lee" and last "Cruz" give "Ana Lee Cruz"; the
                // middle part goes through getText, while the first and last names are used as
                // read.
                this.listStudent.add(firstName + " " + middleName + " " + lastName);
            }
            setStudent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the student step with select-all, drawing one row per student labelled from the
     * parallel display-name list and ticked from the selected identifiers.
     */
    private void setStudent() {
        this.llStudent.setVisibility(View.VISIBLE);
        this.llCourse.setVisibility(View.GONE);
        this.llCategory.setVisibility(View.GONE);
        this.chkSelectAll.setVisibility(View.VISIBLE);
        this.tvlabel.setText(getString(R.string.selectstudent));
        this.llStudent.removeAllViews();
        LayoutInflater from = LayoutInflater.from(getActivity());
        for (int i = 0; i < this.listOfStudents.size(); i++) {
            final View inflate = from.inflate(R.layout.row_one_textview_select, this.llStudent, false);
            inflate.setTag(Integer.valueOf(i));
            HashMap hashMap = this.listOfStudents.get(i);
            TextView textView = (TextView) inflate.findViewById(R.id.tv1);
            final CheckBox  checkBox = (CheckBox) inflate.findViewById(R.id.chkselect);
            textView.setText(listStudent.get(i));
            if (selectedlistStudent.contains(hashMap.get("Student_Identifier"))) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnClickListener(view -> {
                HashMap student = listOfStudents.get(((Integer) inflate.getTag()).intValue());
                if (checkBox.isChecked()) {
                    if (!selectedlistStudent.contains(student.get("Student_Identifier"))) {
                        selectedlistStudent.add((String) student.get("Student_Identifier"));
                    }
                } else {
                    selectedlistStudent.remove(student.get("Student_Identifier"));
                    chkSelectAll.setChecked(false);
                }
            });
            this.llStudent.addView(inflate);
        }
    }

    /**
     * Shows the course step without select-all and draws one row per course, checked against the
     * stored course identifiers.
     */
    private void setCourse() {
        this.llStudent.setVisibility(View.GONE);
        this.llCourse.setVisibility(View.VISIBLE);
        this.llCategory.setVisibility(View.GONE);
        this.chkSelectAll.setVisibility(View.GONE);
        this.tvlabel.setText(getString(R.string.select_course));
        this.llCourse.removeAllViews();
        LayoutInflater from = LayoutInflater.from(getActivity());
        for (int i = 0; i < this.listOfCourse.size(); i++) {
            final View inflate = from.inflate(R.layout.row_one_textview_select, this.llCourse, false);
            inflate.setTag(Integer.valueOf(i));
            HashMap hashMap = this.listOfCourse.get(i);
            TextView textView = (TextView) inflate.findViewById(R.id.tv1);
            final CheckBox  checkBox = (CheckBox) inflate.findViewById(R.id.chkselect);
            textView.setText(listCourse.get(i));
            if (selectedlistCourse.contains(hashMap.get("Course_Identifier"))) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnClickListener(view -> {
                HashMap course = listOfCourse.get(((Integer) inflate.getTag()).intValue());
                if (checkBox.isChecked()) {
                    if (!selectedlistCourse.contains(course.get("Course_Identifier"))) {
                        selectedlistCourse.add((String) course.get("Course_Identifier"));
                    }
                } else {
                    // Unlike the student rows, unticking a course does not touch the select-all
                    // box, which this step hides anyway.
                    selectedlistCourse.remove(course.get("Course_Identifier"));
                }
            });
            this.llCourse.addView(inflate);
        }
    }

    /**
     * Shows the category step without select-all. Categories have no identifier, so both the
     * selection and the row state are keyed by the category name itself.
     */
    private void setCategory() {
        this.llStudent.setVisibility(View.GONE);
        this.llCourse.setVisibility(View.GONE);
        this.llCategory.setVisibility(View.VISIBLE);
        this.chkSelectAll.setVisibility(View.GONE);
        this.tvlabel.setText(getString(R.string.select_category));
        this.llCategory.removeAllViews();
        LayoutInflater from = LayoutInflater.from(getActivity());
        for (int i = 0; i < this.listCategory.size(); i++) {
            final View inflate = from.inflate(R.layout.row_one_textview_select, this.llCategory, false);
            inflate.setTag(Integer.valueOf(i));
            TextView textView = (TextView) inflate.findViewById(R.id.tv1);
            final CheckBox  checkBox = (CheckBox) inflate.findViewById(R.id.chkselect);
            textView.setText(listCategory.get(i));
            if (selectedlistCategory.contains(listCategory.get(i))) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnClickListener(view -> {
                int intValue = ((Integer) inflate.getTag()).intValue();
                if (checkBox.isChecked()) {
                    if (!selectedlistCategory.contains(listCategory.get(intValue))) {
                        selectedlistCategory.add(listCategory.get(intValue));
                    }
                } else {
                    selectedlistCategory.remove(listCategory.get(intValue));
                }
            });
            this.llCategory.addView(inflate);
        }
    }

    /**
     * Replaces the category pick listener after each category load; a fetch starts only once term
     * and classroom also hold exact entries. Unlike the other dropdowns it does not check the
     * report mode.
     */
    private void setSpCategory() {
        this.spCategory.setOnItemClickListener((adapterView, view, i, j) -> {
            if (listTerm.contains(spnSchoolTerm.getText().toString()) && listClassroom.contains(spnClassroom.getText().toString()) && listCategory.contains(spCategory.getText().toString())) {
                getStudentReport();
            }
        });
    }
}
