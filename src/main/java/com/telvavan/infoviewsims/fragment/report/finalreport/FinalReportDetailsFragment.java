/*
 * Shows one student's term final report and lets the user page through every report returned by
 * the first URL argument. The user can edit the conduct, attitude, interest and head principal
 * fields, drop or restore course rows, and send the result back with a PUT. onActivityCreated
 * starts two GET requests: one fills dataArray with reports, and the other fills crecheDataArray
 * with development assessment rows for all students. processCourseData turns the report at
 * dataIndex into map and listOfCourse and fills the header views. It then calls processCrecheData
 * to group that student's assessment rows into ArrayOfData, setData to build the course rows, and
 * getAwards to load the award names. map, listOfCourse and the two deleted-item lists are shared
 * by the click handlers, the update screen bundle and the submit call, so they must all describe
 * the report currently shown.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.FinalReportDetailsDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.administration.ViewChildAssessmentReport;
import com.telvavan.infoviewsims.fragment.student.StudentAward;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinalReportDetailsFragment extends BaseFragment {
    private TextView tvStudentName, tvClassName, tvAge, tvPromoClass, tvAttendance, tvOverallPosition,
            tvLateness, tvDate, tvTerm, tvAverageScore, tvGPA, tvAwards;

    /**
     * Course rows of the report shown, in display order. setData tags each row view with its index
     * in this list, which the delete and row-click handlers use to find the map. callWebService
     * sends exactly these rows, so deleted rows are left out of the update.
     */
    private ArrayList<HashMap<String, String>> listOfCourse = new ArrayList<>();
    /**
     * Classrooms from UserPreference, searched by Classroom_Identifier to turn
     * Promoted_To_Identifier into a name.
     */
    private ArrayList<HashMap<String, String>> listOfClasses = new ArrayList<>();
    /**
     * Header fields of the report shown, replaced as a whole by processCourseData. setData reads
     * Grading_Scale_Type from it, processCrecheData reads its Student_Identifier, and
     * callWebService reads its report id and ranking.
     */
    private HashMap<String, String> map = new HashMap<>();
    /**
     * Creche assessment rows of the current student, one inner list per
     * Development_Category_Identifier in order of first appearance. The whole structure is handed
     * to ViewChildAssessmentReport.
     */
    private ArrayList<ArrayList<HashMap<String, String>>> ArrayOfData = new ArrayList<>();

    /**
     * Awards of the current student and term, refilled by getAwards and rendered by setAwards.
     */
    private ArrayList<HashMap<String, String>> listOfAwards = new ArrayList<>();

    private UserPreference pref;
    private String userschoolid;

    private LinearLayout llItems, llAwards;
    private EditText etAttitude, etConduct, etInterest, etHeadMasterComment, etTeacherRemark;

    /**
     * Assessment rows for every student from the second URL; processCrecheData filters them down
     * to the student shown.
     */
    private JSONArray crecheDataArray;
    /**
     * Every report from the first URL. dataIndex selects the one shown, and the back and next
     * arrows move only within its bounds.
     */
    private JSONObject[] dataArray;

    private ImageView imgBack, imgNext;

    /**
     * Position in dataArray of the report shown. getData points it at the student named in the
     * arguments and leaves it at 0 if no report matches.
     */
    private int dataIndex = 0;

    private String strPromoClass;

    private Button btnViewChildAssessment;

    private Button btnRecoverDeletedItems;

    /**
     * Parallel to deletedLineItemViews: entry i of each list holds the map and the view of the
     * same deleted row. The recover button relies on this pairing when it puts the rows back.
     */
    private ArrayList<HashMap<String, String>> listOfDeletedItems = new ArrayList<>();
    private ArrayList<View> deletedLineItemViews = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.final_report));
        pref = new UserPreference(getActivity());
        userschoolid = pref.getSchoolId();
        listOfClasses = pref.getListOfClassroom();

        getData(getArguments().getString("url"), getArguments().getString("url2"));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.finalreportdetails, container, false);
        Constant.setupUI((RelativeLayout) view.findViewById(R.id.hideshowkeyboard), getActivity());
        llItems = (LinearLayout) view.findViewById(R.id.llitems);
        llAwards = (LinearLayout) view.findViewById(R.id.llaward);
        tvStudentName = (TextView) view.findViewById(R.id.tvstudentname);
        tvAge = (TextView) view.findViewById(R.id.tvage);
        tvPromoClass = (TextView) view.findViewById(R.id.tvpromoclass);
        tvClassName = (TextView) view.findViewById(R.id.tvclassroomname);
        tvAttendance = (TextView) view.findViewById(R.id.tvattendance);
        tvOverallPosition = (TextView) view.findViewById(R.id.tvoverallposition);
        tvLateness = (TextView) view.findViewById(R.id.tvlateness);
        tvDate = (TextView) view.findViewById(R.id.tvdate);
        tvTerm = (TextView) view.findViewById(R.id.tvterm);
        tvAverageScore = (TextView) view.findViewById(R.id.tvaverage_score);

        tvAwards = (TextView) view.findViewById(R.id.tvawards);

        tvGPA = (TextView) view.findViewById(R.id.tvgpa);

        etAttitude = (EditText) view.findViewById(R.id.etattitude);
        etConduct = (EditText) view.findViewById(R.id.etconduct);
        etInterest = (EditText) view.findViewById(R.id.etinterest);

        etHeadMasterComment = (EditText) view.findViewById(R.id.etheadmastercomment);
        etTeacherRemark = (EditText) view.findViewById(R.id.etteachercomment);

        imgBack = (ImageView) view.findViewById(R.id.imgback);
        imgNext = (ImageView) view.findViewById(R.id.imgnext);

        btnViewChildAssessment = (Button) view.findViewById(R.id.btnviewchildassessment);
        btnViewChildAssessment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the view-assessment permission only a toast is shown. Otherwise the
                // grouped creche rows go to ViewChildAssessmentReport as one serialized list.
                if (pref.getPERMISSION_VIEWASSESSMENTREPORT()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ArrayOfData", ArrayOfData);
                    ViewChildAssessmentReport viewChildAssessmentReport = new ViewChildAssessmentReport();
                    viewChildAssessmentReport.setArguments(bundle);
                    mCommitCallback.onFragmentCommit(viewChildAssessmentReport, true);
                }
                else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });

        btnRecoverDeletedItems = (Button) view.findViewById(R.id.btnrecoverdeleteditems);
        btnRecoverDeletedItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restored rows go to the end, not back to where they were. Each view is tagged
                // with its new index so its delete and click handlers still find the right map.
                // With 3 rows left and 2 restored, the views get tags 3 and 4, and add(3 + i)
                // appends each time because every add grows the list by one. The views can be
                // added back because setData detached them from llItems when it rebuilt the list.
                int index = listOfCourse.size();
                if (deletedLineItemViews.size() > 0) {
                    for (int i = 0; i < deletedLineItemViews.size(); i++) {
                        View v = deletedLineItemViews.get(i);
                        int addedIndex = index + i;
                        v.setTag(addedIndex);
                        listOfCourse.add(addedIndex, listOfDeletedItems.get(i));
                        llItems.addView(v);
                    }

                    // Both lists are emptied together so later deletes start fresh pairs.
                    listOfDeletedItems.clear();
                    deletedLineItemViews.clear();

                    btnRecoverDeletedItems.setVisibility(View.GONE);
                }
            }
        });

        view.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // StudentAward.awardMap is replaced with a new empty map before the current edits
                // are submitted.
                StudentAward.awardMap = new HashMap<>();
                callWebService();
            }
        });

        view.findViewById(R.id.btnupdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("map", map);
                bundle.putSerializable("deleted", listOfDeletedItems);
                bundle.putSerializable("listofcourse", listOfCourse);
                // The update screen reads the arguments View final report hands it, here for the
                // student shown.
                bundle.putString("url", getArguments().getString("url"));
                bundle.putString("url2", getArguments().getString("url2"));
                bundle.putString("classid", map.get("Classroom_Identifier"));
                // The update screen gets a one-entry students array, so index 0 is this student.
                bundle.putInt("student", 0);
                bundle.putSerializable("students", new String[]{map.get("Student_Identifier")});
                FinalReportDetailsUpdateFragment finalReportDetailsUpdateFragment = new FinalReportDetailsUpdateFragment();
                finalReportDetailsUpdateFragment.setArguments(bundle);
                // Both lists are emptied together; the update screen keeps the deleted maps it
                // was handed in the bundle.
                listOfDeletedItems = new ArrayList<>();
                deletedLineItemViews.clear();
                mCommitCallback.onFragmentCommit(finalReportDetailsUpdateFragment, true);
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moving back is allowed only from index 1 up; at index 0 a press just hides the
                // back arrow. Deleted rows belong to the report being left, so their pairs are
                // dropped before processCourseData rebuilds listOfCourse for the previous report.
                if (dataIndex > 0 && dataIndex < dataArray.length) {
                    if (imgNext.getVisibility() == View.INVISIBLE)
                        imgNext.setVisibility(View.VISIBLE);
                    listOfDeletedItems.clear();
                    deletedLineItemViews.clear();
                    dataIndex--;
                    processCourseData(dataIndex);
                }
                else
                    imgBack.setVisibility(View.INVISIBLE);
            }
        });

        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves forward only while a later report exists. With 5 reports, indices 0 to 3
                // step ahead, while a press at 4 hides the next arrow instead. Showing the back
                // arrow again undoes a hide made by the back handler.
                if (dataIndex >= 0 && dataIndex < dataArray.length - 1) {
                    listOfDeletedItems.clear();
                    deletedLineItemViews.clear();
                    if (imgBack.getVisibility() == View.INVISIBLE)
                        imgBack.setVisibility(View.VISIBLE);
                    listOfDeletedItems.clear();
                    deletedLineItemViews.clear();
                    dataIndex++;
                    processCourseData(dataIndex);
                }
                else
                    imgNext.setVisibility(View.INVISIBLE);
            }
        });
        return view;
    }

    /**
     * Rebuilds llItems from listOfCourse with one inflated row per map, so right after each
     * rebuild every tag equals its row's list index. An empty list leaves llItems empty and tvGPA
     * untouched.
     */
    private void setData() {
        LayoutInflater layoutInflater;
        llItems.removeAllViews();

        if (listOfCourse.size() == 0)
            return;

        layoutInflater = getActivity().getLayoutInflater();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int count = 0; count < listOfCourse.size(); count++) {
            final HashMap<String, String> mapOfMarks = listOfCourse.get(count);
            final View convertView = inflater.inflate(R.layout.rowfinalreportdetails, null);
            TextView tvSubjectName, tvClassTotal, tvExamTotal, tvTotalMarks, tvGrade, tvEffort;
            final ImageView imgDelete;

            tvSubjectName = (TextView) convertView.findViewById(R.id.tvsubjectname);
            tvClassTotal = (TextView) convertView.findViewById(R.id.tvclasstotal);
            tvExamTotal = (TextView) convertView.findViewById(R.id.tvexamtotal);
            tvTotalMarks = (TextView) convertView.findViewById(R.id.tvtotalmarks);
            tvGrade = (TextView) convertView.findViewById(R.id.tvgrade);
            tvEffort = (TextView) convertView.findViewById(R.id.tveffort);
            imgDelete = (ImageView) convertView.findViewById(R.id.imgdelete);

            tvSubjectName.setText(getTextDesk(mapOfMarks.get("Course_Name")));
            tvClassTotal.setText(getTextDesk(mapOfMarks.get("Calculated_Classroom_Score")));
            tvExamTotal.setText(getTextDesk(mapOfMarks.get("Calculated_Examination_Score")));
            tvTotalMarks.setText(getTextDesk(mapOfMarks.get("Calculated_Total_Marks")));
            tvEffort.setText(getTextDesk(mapOfMarks.get("Student_Effort_Grade")));

            // Numeric Grade scales show National_Grade_Score in the grade column; any other scale
            // shows Calculated_Letter_Grade.
            if (map.get("Grading_Scale_Type").equalsIgnoreCase("Numeric Grade"))
                tvGrade.setText(getTextDesk(mapOfMarks.get("National_Grade_Score")));
            else
                tvGrade.setText(getTextDesk(mapOfMarks.get("Calculated_Letter_Grade")));

            convertView.setTag(count);

            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // At least one row must remain, so with a single row only a message is shown.
                    // The tag gives the position to remove, and the map and view are stored as a
                    // pair for the recover button. Rebuilding with setData renumbers the remaining
                    // tags, while the removed view keeps its old tag until it is restored.
                    if (listOfCourse.size() > 1) {
                        int position = (int) convertView.getTag();
                        deletedLineItemViews.add(convertView);
                        listOfDeletedItems.add(mapOfMarks);
                        listOfCourse.remove(position);
                        setData();
                        if (btnRecoverDeletedItems.getVisibility() == View.GONE) {
                            btnRecoverDeletedItems.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                        displayMessage(getString(R.string.cannot_delete_all_items));
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The map is looked up by the tag at click time, so it follows renumbering by
                    // setData and by the recover button.
                    int tag = (int) convertView.getTag();
                    HashMap<String, String> finalReportHashMap = listOfCourse.get(tag);
                    FragmentManager ft = ((MainActivity) getActivity()).getSupportFragmentManager();
                    FragmentTransaction transaction = ft.beginTransaction();
                    // Any dialog already shown under the "dialog" tag is removed in the same
                    // transaction, so only one is open; addToBackStack lets back dismiss it.
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null)
                        transaction.remove(prev);
                    transaction.addToBackStack(null);

                    final FinalReportDetailsDialog finalReportdialog = FinalReportDetailsDialog.newInstance();
                    // The row's map reaches the dialog through the static
                    // FinalReportDetailsDialog.hashMap, which is set before show, with this
                    // fragment as target and request code 10.
                    FinalReportDetailsDialog.hashMap = finalReportHashMap;
                    finalReportdialog.setTargetFragment(FinalReportDetailsFragment.this, 10);
                    finalReportdialog.show(transaction, "dialog");
                }
            });

            llItems.addView(convertView);
        }

        // GPA is hidden whenever at least one course row was built.
        tvGPA.setVisibility(View.GONE);
    }

    /**
     * Sends two independent GET requests whose callbacks may finish in either order. The report
     * list sets dataArray and dataIndex and shows a report; the assessment list sets
     * crecheDataArray and regroups the current student's rows.
     */
    private void getData(String urlData, String url) {

        Map<String, String> mapNew = new HashMap<>();
        mapNew.put("url", urlData);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, mapNew, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);

                    dataArray = new JSONObject[array.length()];

                    // Each report is stored, and the last one whose Student_Identifier matches the
                    // "student" argument, ignoring case, becomes the one shown. With no match the
                    // current dataIndex is kept.
                    for (int i = 0; i < array.length(); i++) {
                        dataArray[i] = array.getJSONObject(i);
                        if (dataArray[i].getString("Student_Identifier").equalsIgnoreCase(getArguments().getString("student")))
                            dataIndex = i;
                    }
                    processCourseData(dataIndex);
                } catch (Exception e) {
                    // If the response cannot be read as the expected reports, the raw response
                    // text is shown as a toast.
                    e.printStackTrace();
                    Utils.showToast(getActivity(), result);
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });

        // crecheDataArray stays null until this second response is parsed. processCrecheData reads
        // it from processCourseData, so any report processed before then gets its creche groups
        // only when this response arrives and rebuilds them.
        ArrayOfData.clear();
        crecheDataArray = null;
        mapNew = new HashMap<>();
        mapNew.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, mapNew, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    // If this arrives before the report list, map is still empty and its
                    // Student_Identifier is null. No row then matches, and getCrecheData hides the
                    // assessment button; processCourseData regroups once a report is shown.
                    crecheDataArray = new JSONArray(result);
                    processCrecheData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
            }
        });
    }

    /**
     * Groups rows by Development_Category_Identifier, where each row joins the group whose members
     * share its id or else starts a new group. Rows with ids 5, 7, 5 give [[row1, row3], [row2]].
     * A row missing a required key throws JSONException, which stops the loop with the groups
     * built so far and leaves the button visibility as it was.
     */
    private void getCrecheData(JSONArray array) {
        ArrayOfData.clear();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                HashMap<String, String> rowdata = new HashMap<>();
                rowdata.put("Frist_Name", object.getString("Frist_Name"));
                rowdata.put("Middle_Name", object.getString("Middle_Name"));
                rowdata.put("Last_Name", object.getString("Last_Name"));
                rowdata.put("Development_Category", object.getString("Development_Category"));
                rowdata.put("Development_Category_Assessment", object.getString("Development_Category_Assessment"));
                rowdata.put("Rating", object.getString("Rating"));
                rowdata.put("Development_Category_Identifier", object.getString("Development_Category_Identifier"));

                // Teacher_Comment is optional; rows without it simply lack the key.
                if (object.has("Teacher_Comment"))
                    rowdata.put("Teacher_Comment", object.getString("Teacher_Comment"));

                ArrayList<HashMap<String, String>> array1 = new ArrayList<>();
                if (ArrayOfData.size() == 0) {
                    array1.add(rowdata);
                    ArrayOfData.add(array1);
                } else {
                    // set once the row has joined an existing category group
                    boolean notadded = false;
                    for (int j = 0; j < ArrayOfData.size(); j++) {
                        ArrayList<HashMap<String, String>> object1 = ArrayOfData.get(j);
                        for (HashMap<String, String> map : object1) {
                            // Appending and then breaking at once keeps the for-each iterator from
                            // advancing over the list it just changed, which would throw
                            // ConcurrentModificationException. Groups never share an id, so no
                            // later group can match as well.
                            if (map.get("Development_Category_Identifier").equals(rowdata.get("Development_Category_Identifier"))) {
                                object1.add(rowdata);
                                ArrayOfData.set(j, object1);
                                notadded = true;
                                break;
                            }
                        }
                    }

                    if (!notadded) {
                        ArrayList<HashMap<String, String>> object2 = new ArrayList<>();
                        object2.add(rowdata);
                        ArrayOfData.add(object2);
                    }
                }
            }

            // The button is shown only while the current student has creche groups.
            if (ArrayOfData.size() > 0)
                btnViewChildAssessment.setVisibility(View.VISIBLE);
            else
                btnViewChildAssessment.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a one-element JSON array holding the report header edits and its remaining course
     * rows, and sends it with a PUT. Integer.parseInt and Double.parseDouble throw on a
     * non-numeric value; the catch then only prints the trace, and no request is sent.
     */
    private void callWebService() {
        try {
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("Final_Report_Identifier", Integer.parseInt(map.get("Final_Report_Identifier")));
            // Classroom_Ranking is sent only when it is not blank, since parseInt would throw on
            // an empty string.
            if (getText(map.get("Classroom_Ranking")).trim().length() > 0)
                object.put("Classroom_Ranking", Integer.parseInt(map.get("Classroom_Ranking")));
            object.put("Head_Principal_Remark", etHeadMasterComment.getText().toString().trim());
            object.put("Conduct", etConduct.getText().toString().trim());
            object.put("Attitude", etAttitude.getText().toString().trim());
            object.put("Interest", etInterest.getText().toString().trim());


            JSONArray array1 = new JSONArray();
            for (int i = 0; i < listOfCourse.size(); i++) {
                HashMap<String, String> hashMap = listOfCourse.get(i);
                JSONObject object1 = new JSONObject();
                object1.put("Student_Final_Report_Line_Item_Identifier", Integer.parseInt(hashMap.get("Student_Final_Report_Line_Item_Identifier")));
                object1.put("Course_Identifier", Integer.parseInt(hashMap.get("Course_Identifier")));
                object1.put("Calculated_Classroom_Score", Double.parseDouble(hashMap.get("Calculated_Classroom_Score")));
                object1.put("Calculated_Examination_Score", Double.parseDouble(hashMap.get("Calculated_Examination_Score")));
                object1.put("Calculated_Total_Marks", Double.parseDouble(hashMap.get("Calculated_Total_Marks")));
                object1.put("Teacher_Remark", hashMap.get("Teacher_Remark"));
                // Each line item is stamped with the current user's name and the current time, not
                // the values fetched with the report.
                object1.put("Created_By", pref.getName());
                object1.put("Created_Datetime", Utils.getCurrentTimeAndDate());
                array1.put(object1);
            }
            object.put("Courses", array1);
            array.put(object);
            Log.e("json array", array.toString());

            Map<String, String> maps = new HashMap<>();
            // The user id and the module and feature names travel as query parameters, and the
            // JSON goes in the body.
            maps.put("url", Constant.URL + "student/final_report?user_id=" + pref.getUserId() + "&app_module=FinalReportManagement&app_feature=UpdateFinalReportComment");
            maps.put("body", array.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.PUT, maps, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    // On success the alert is shown and this screen is popped off the back stack.
                    displaySuccessAlert(result);
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the award names of a student for a term. The list is cleared first; with either id
     * blank, no request is made and setAwards is not called.
     */
    private void getAwards(String studentId, String ID) {
        listOfAwards.clear();

        if(getText(studentId).trim().length()>0 && getText(ID).trim().length()>0){
            HashMap<String, String> mapNew = new HashMap<>();
            mapNew.put("url", Constant.URL + "student/student_awards?school_id=" + pref.getSchoolId()+"&student_id="+studentId+"&term_id="+ID);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, mapNew, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONArray array = new JSONArray(result);
                        // Each entry's Award_Name sits in its nested School_Award object, while
                        // the other fields come from the entry itself. A parse error stops before
                        // setAwards, so nothing from a partly read response is shown.
                        if(array.length()>0){
                            for(int i=0;i<array.length();i++){
                                JSONObject object = array.getJSONObject(i);
                                JSONObject obj = object.getJSONObject("School_Award");
                                HashMap<String, String> map = new HashMap<>();
                                map.put("Student_Award_Identifier", object.getString("Student_Award_Identifier"));
                                map.put("School_Award_Identifier", object.getString("School_Award_Identifier"));
                                map.put("Terminal_Report_Indicator", object.getString("Terminal_Report_Indicator"));
                                map.put("Award_Comment", object.getString("Award_Comment"));
                                map.put("Award_Name", obj.getString("Award_Name"));
                                listOfAwards.add(map);
                            }
                        }
                        setAwards();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayMessage(result);
                }
            });
        }
    }

    /**
     * Shows the award names joined by " / ", or hides llAwards when there are none.
     */
    private void setAwards(){

        if(listOfAwards.size()>0) {
            llAwards.setVisibility(View.VISIBLE);


            StringBuilder builder = new StringBuilder();
            for( HashMap<String,String> map:listOfAwards)
            {
                builder.append(map.get("Award_Name"));
                builder.append(" / ");
            }
            // Only the last slash is removed, and its spaces stay: "Best" and "Neat" build "Best /
            // Neat / ", which becomes "Best / Neat  ".
            builder.deleteCharAt(builder.lastIndexOf("/"));
            String result = builder.toString();
            tvAwards.setText(result);
        }
        else
            llAwards.setVisibility(View.GONE);

    }

    /**
     * Shows the report at index. It copies the header into map, fills the header views and edit
     * fields, and rebuilds listOfCourse from the Courses array, then regroups the assessment rows,
     * rebuilds the course rows and loads awards. A missing key throws JSONException, and the empty
     * catch skips every later step, leaving the screen partly updated.
     */
    private void processCourseData(int index){
        try {
            JSONObject jsonObject = dataArray[index];
            HashMap<String,String> hashMap = new HashMap<>();
            hashMap.put("Final_Report_Identifier", jsonObject.getString("Final_Report_Identifier"));
            hashMap.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
            hashMap.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
            hashMap.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
            hashMap.put("Class", jsonObject.getString("Class"));
            hashMap.put("Classroom_Ranking", jsonObject.getString("Classroom_Ranking"));
            hashMap.put("Grade_Level_Ranking", jsonObject.getString("Grade_Level_Ranking"));
            hashMap.put("Total_Score", jsonObject.getString("Total_Score"));
            hashMap.put("Created_Datetime", jsonObject.getString("Created_Datetime"));
            hashMap.put("Created_By", jsonObject.getString("Created_By"));
            hashMap.put("Total_Classroom_Students", jsonObject.getString("Total_Classroom_Students"));
            hashMap.put("Total_Grade_Level_Students", jsonObject.getString("Total_Grade_Level_Students"));
            hashMap.put("Comments", jsonObject.getString("Comments"));
            hashMap.put("Report_Type", jsonObject.getString("Report_Type"));
            hashMap.put("Assessment_Type", jsonObject.getString("Assessment_Type"));
            hashMap.put("Student_Report_URL", jsonObject.getString("Student_Report_URL"));
            hashMap.put("Head_Principal_Remark", jsonObject.getString("Head_Principal_Remark"));
            hashMap.put("Conduct", jsonObject.getString("Conduct"));
            hashMap.put("Attitude", jsonObject.getString("Attitude"));
            hashMap.put("Interest", jsonObject.getString("Interest"));
            hashMap.put("Calculated_Attendance", jsonObject.getString("Calculated_Attendance"));
            hashMap.put("Attendance_Lateness", jsonObject.getString("Attendance_Lateness"));
            hashMap.put("Student_Report_S3_URL", jsonObject.getString("Student_Report_S3_URL"));
            hashMap.put("Average_Class_Score", jsonObject.getString("Average_Class_Score"));
            hashMap.put("Student_Name", jsonObject.getString("Student_Name"));
            hashMap.put("Term_Name", jsonObject.getString("Term_Name"));
            hashMap.put("Grading_Scale_Type", jsonObject.getString("Grading_Scale_Type"));
            hashMap.put("Age", jsonObject.getString("Age"));
            hashMap.put("Promoted_To_Identifier", jsonObject.getString("Promoted_To_Identifier"));
            // map is replaced only after all header keys were read, so a failed read leaves the
            // previous report's header in place.
            map = hashMap;

            // Only the matching classroom sets strPromoClass, and the last match wins. With no
            // match, the field stays empty.
            strPromoClass = "";
            for (HashMap<String, String> map : listOfClasses) {
                if (map.get("Classroom_Identifier").equalsIgnoreCase(getText(hashMap.get("Promoted_To_Identifier"))))
                    strPromoClass = map.get("Classroom_Name");                }

            // The old rows are dropped before the Courses array is read; the new list is complete
            // only if every course has all its keys.
            listOfCourse.clear();
            tvStudentName.setText("Name: " + getText(hashMap.get("Student_Name")));
            tvClassName.setText("Class: " + getText(hashMap.get("Class")));
            tvPromoClass.setText(getString(R.string.promostring) + ":" + strPromoClass);
            tvAge.setText(getString(R.string.agestring) + ":" + getText(hashMap.get("Age")));
            tvAttendance.setText("Attendance: " + getText(hashMap.get("Calculated_Attendance")));
            tvOverallPosition.setText("Overall Position: " + getText(hashMap.get("Classroom_Ranking")));
            tvDate.setText("Date: " + Utils.getDateForAPP(getText(hashMap.get("Created_Datetime"))));
            tvTerm.setText("Term: " + getText(hashMap.get("Term_Name")));
            tvAverageScore.setText(getTextDesk(hashMap.get("Average_Class_Score")));
            tvLateness.setText(getTextDesk(hashMap.get("Attendance_Lateness")));

            etConduct.setText(getText(hashMap.get("Conduct")));
            etAttitude.setText(getText(hashMap.get("Attitude")));
            etInterest.setText(getText(hashMap.get("Interest")));
            etHeadMasterComment.setText(getText(hashMap.get("Head_Principal_Remark")));
            etTeacherRemark.setText(getText(hashMap.get("Comments")));

            JSONArray array = jsonObject.getJSONArray("Courses");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object1 = array.getJSONObject(i);
                HashMap<String, String> map1 = new HashMap<>();
                map1.put("Student_Final_Report_Line_Item_Identifier", object1.getString("Student_Final_Report_Line_Item_Identifier"));
                map1.put("Course_Identifier", object1.getString("Course_Identifier"));
                map1.put("Calculated_Subject_Position", object1.getString("Calculated_Subject_Position"));
                map1.put("Calculated_Classroom_Score", object1.getString("Calculated_Classroom_Score"));
                map1.put("Calculated_Examination_Score", object1.getString("Calculated_Examination_Score"));
                map1.put("Calculated_Total_Marks", object1.getString("Calculated_Total_Marks"));
                map1.put("Calculated_Letter_Grade", object1.getString("Calculated_Letter_Grade"));
                map1.put("Calculated_Class_Average", object1.getString("Calculated_Class_Average"));
                map1.put("Teacher_Remark", object1.getString("Teacher_Remark"));
                map1.put("Teacher_Name", object1.getString("Teacher_Name"));
                map1.put("Created_By", object1.getString("Created_By"));
                map1.put("Created_Datetime", object1.getString("Created_Datetime"));
                map1.put("Course_Name", object1.getString("Course_Name"));
                map1.put("National_Grade_Score", object1.getString("National_Grade_Score"));
                map1.put("Student_Effort_Grade", object1.getString("Student_Effort_Grade"));
                listOfCourse.add(map1);
            }

            // Regrouping runs here so ArrayOfData and the assessment button follow the student
            // just shown.
            processCrecheData();

            setData();

            // Awards are requested with the report's student and term identifiers.
            getAwards(hashMap.get("Student_Identifier"),hashMap.get("School_Term_Identifier"));
        }catch (Exception e){

        }

        // dataIndex follows the requested index even when the report failed to parse, so the
        // arrows keep stepping from it.
        dataIndex=index;

    }

    /**
     * Keeps the assessment rows whose Student_Identifier matches the current report, ignoring
     * case, and regroups them. While crecheDataArray is still null, length() throws
     * NullPointerException; the catch prints it, and ArrayOfData and the button keep their
     * previous state.
     */
    private void processCrecheData(){
        try {
            JSONArray array = new JSONArray();
            for(int i=0;i<crecheDataArray.length();i++){
                JSONObject object = crecheDataArray.getJSONObject(i);
                if(object.getString("Student_Identifier").equalsIgnoreCase(map.get("Student_Identifier")))
                    array.put(object);
            }
            getCrecheData(array);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
