/*
 * Shows one student's dashboard: a term spinner filled from cached term JSON, an attendance pie
 * chart, behaviour counts, grade rows and buttons that open other student and finance screens.
 * onCreateView binds the views, reads the student and class from MainActivity, fills the spinner
 * from the cached terms and looks up the classroom in the cached classroom list. Selecting a
 * spinner item calls getStudentData, which sends two GET requests. The performance response is
 * grouped into a StudentProgress that setData draws, and the student-detail response decides
 * whether the ID-card link shows. Each button click checks a UserPreference permission, then
 * commits another fragment with this fragment's arguments or the shared uiLinkBundle.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.chart.piechart.PieDetailsItem;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.administration.StudentNotificationSettings;
import com.telvavan.infoviewsims.fragment.financial.CreateSelectiveBill;
import com.telvavan.infoviewsims.fragment.financial.InvoiceBillReportFragment;
import com.telvavan.infoviewsims.fragment.financial.PayBillUIFragment;
import com.telvavan.infoviewsims.fragment.financial.PaymentHistoryFragment;
import com.telvavan.infoviewsims.fragment.financial.StudentFinancialStatement;
import com.telvavan.infoviewsims.model.StudentProgress;
import com.telvavan.infoviewsims.model.StudentProgressValue;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentDashboardFragment extends BaseFragment {

    /**
     * Holds one row per grade key; setGrade rebuilds it, and getStudentData empties it before each
     * request.
     */
    private LinearLayout gradeContainer;

    private LinearLayout attendanceContainer;
    private UserPreference pref;

    /**
     * Term names from the schoolterm string array; only element 0 is used, as the spinner's first
     * (hint) item.
     */
    private String[] strTerm;
    /**
     * Start and end dates of the term in effect for the financial statement: the cached term
     * flagged as current, or the term last picked in the spinner.
     */
    private String strTermStartDate;
    private String strTermEndDate;
    private Spinner spSchoolTerm;

    private TextView tvPositive;
    private TextView tvNegative;
    /**
     * Static, so the grade level found by getClassRooomList is shared by every instance and kept
     * when a later lookup finds no matching classroom.
     */
    public static String classroomGradeLevel;
    private ImageView ivAttendance;
    private PieChart pieChart;
    private List<PieDetailsItem> pieDataAttendance = new ArrayList<>();
    /**
     * Term rows from the cache, with a placeholder at index 0 once setSchoolTermSpinner has run,
     * so index i matches spinner position i.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    private StudentProgress studentProgress;
    private static Gson mGson = new Gson();
    private Context mContext;
    /**
     * Starts as "0", may be replaced by the "classid" argument in initUI, and is then overwritten
     * from MainActivity in onCreateView.
     */
    private String classId = "0";
    private String userId = "";
    private String studentName;
    private String termId;
     private String className = "";
    private String qrCode = "";
    /**
     * ID-card image URL from the student-detail request; tvCard is only shown, and its click only
     * previews, when this is non-empty.
     */
    private String studentCard = "";
    /**
     * Set from the "School_Generated_Id" argument in initUI and appended to the title in onResume.
     */
    String schoolGeneratedID = "";
    private TextView tvCard;


    /**
     * Builds the fragment with the given arguments; initUI reads the keys student_name,
     * School_Generated_Id, classid and isInactive, and several buttons pass the same Bundle on to
     * the screens they open.
     */
    public static StudentDashboardFragment getInstance(Bundle bundle) {
        StudentDashboardFragment fragment = new StudentDashboardFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initUI runs before pref and the MainActivity fields are set; it only binds views and
        // reads arguments, so it does not depend on them.
        View view = inflater.inflate(R.layout.fragment_student_dashboard, container, false);
        initUI(view);
        mContext = getActivity();
        pref = new UserPreference(getActivity());
        userId = ((MainActivity)getActivity()).studentId;
        // The classId assigned here replaces any value initUI took from the "classid" argument,
        // and getClassRooomList below matches against this value.
        classId = ((MainActivity)getActivity()).classId;
        studentName = ((MainActivity)getActivity()).studentName;
        // pref must be assigned before this call, because getSchooTerm reads the term cache
        // through it.
        getSchooTerm();
        getClassRooomList();
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // The title from MainActivity replaces the one initUI built from the "student_name"
        // argument each time the fragment resumes, with " - " and the school-generated ID added
        // only when that ID is non-blank.
        String title = ((MainActivity)getActivity()).studentName;

        if(getText(schoolGeneratedID).trim().length() > 0){
                title += " - "+schoolGeneratedID;
        }
        this.setTitle(title);
    }

    private void initUI(View view) {
        this.spSchoolTerm = (Spinner) view.findViewById(R.id.spschoolterm);
        this.ivAttendance = (ImageView) view.findViewById(R.id.attendance_ImageView_StudentDashboardFragment);
        this.pieChart = (PieChart) view.findViewById(R.id.piechart);
        this.attendanceContainer = (LinearLayout) view.findViewById(R.id.attendanceContainer_LinearLayout_StudentDashboardFragment);
        this.tvPositive = (TextView) view.findViewById(R.id.behaviorUp_TextView_StudentDashboardFragment);
        this.tvNegative = (TextView) view.findViewById(R.id.behaviorDown_TextView_StudentDashboardFragment);
        this.gradeContainer = (LinearLayout) view.findViewById(R.id.grade_LinearLayout_StudentDashboardFragment);

        this.tvCard = (TextView) view.findViewById(R.id.tvcard);
        // OR-ing in the underline flag keeps the existing paint flags, so the card text looks like
        // a link.
        this.tvCard.setPaintFlags(tvCard.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        view.findViewById(R.id.btnrecordfinalgrade).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.btnreviewfinalgrade).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.btnrecordbehavior).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.btnreviewbehavior).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.btnrecordstudentprofile).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.btnreviewattendance).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.btnrecordgrade).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.btnnotificationlimitsettings).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.btnreviewgrade).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.btnstudentfinancialstatement).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.btnstudentbeceforcaster).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.btnstudentfinalreportanalysis).setOnClickListener(mBtnClickListener);

        view.findViewById(R.id.btnpaybill).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.btnondemandpayment).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.btnpaymenthistory).setOnClickListener(mBtnClickListener);

        view.findViewById(R.id.btncreatebill).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.btninvoicebillreport).setOnClickListener(mBtnClickListener);

        this.strTerm = getResources().getStringArray(R.array.schoolterm);

        // This first adapter lists the whole schoolterm array; setSchoolTermSpinner replaces it
        // with the cached term names once the cache parses.
        ArrayAdapter<String> schooldataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,getResources().getStringArray(R.array.schoolterm));
        schooldataAdapter.setDropDownViewResource(R.layout.spinner_item);
        this.spSchoolTerm.setAdapter(schooldataAdapter);

        Bundle b = getArguments();
        if ( b != null) {
            if(b.containsKey("student_name")) {
                schoolGeneratedID = "";
                String title = b.getString("student_name");
                if(b.containsKey("School_Generated_Id")){
                    // The ID is only kept, and added to the title, when it is non-blank; otherwise
                    // schoolGeneratedID stays "" from the line above.
                    if(getText(b.getString("School_Generated_Id")).trim().length() > 0){
                        schoolGeneratedID = b.getString("School_Generated_Id");
                        title += " - "+b.getString("School_Generated_Id");
                    }
                }
               setTitle(title);
            }

            if(b.containsKey("classid")) {
                classId = b.getString("classid");
            }

            // Inactive students cannot have records or bills created
            if(b.containsKey("isInactive")) {
                // The review buttons and the financial statement, payment history and report
                // buttons stay enabled, so an inactive student's records can still be viewed.
                if(b.getBoolean("isInactive")){
                    view.findViewById(R.id.btnrecordfinalgrade).setEnabled(false);
                    view.findViewById(R.id.btnrecordbehavior).setEnabled(false);
                    view.findViewById(R.id.btnrecordgrade).setEnabled(false);

                    view.findViewById(R.id.btncreatebill).setEnabled(false);
                    view.findViewById(R.id.btnpaybill).setEnabled(false);
                    view.findViewById(R.id.btnondemandpayment).setEnabled(false);

                    view.findViewById(R.id.btnnotificationlimitsettings).setEnabled(false);
                }
            }
        }

        this.tvCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // studentCard is filled asynchronously by getStudentData; the link is only visible
                // after that request returns a non-empty URL.
                Utils.previewStudentIDCard(getActivity(), studentCard);
            }
        });
    }

    /**
     * Parses the cached term JSON into listOfSchoolTerm, one map per term. A missing key in any
     * term, or an unparsable cache, throws inside the try, so only the toast is shown and
     * setSchoolTermSpinner is never reached.
     */
    private void getSchooTerm(){

        try {
            JSONArray sc = new JSONArray(pref.getTermCache());
            // Clearing first means a repeat call rebuilds the list, rather than appending to the
            // previous terms and placeholder.
            listOfSchoolTerm.clear();

            for (int i = 0; i < sc.length() ; i++) {
                JSONObject jsonObject = sc.getJSONObject(i);
                HashMap<String, String> schoolMap = new HashMap<String, String>();
                schoolMap.put("School_Term_Identifier" ,jsonObject.getString("School_Term_Identifier"));
                schoolMap.put("Begin_Date" ,jsonObject.getString("Begin_Date"));
                schoolMap.put("End_Date", jsonObject.getString("End_Date"));
                schoolMap.put("Term_Name" , jsonObject.getString("Term_Name"));
                schoolMap.put("Note_Comment" , jsonObject.getString("Note_Comment"));
                schoolMap.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
                listOfSchoolTerm.add(schoolMap);
            }
            setSchoolTermSpinner();
        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
    }

    /**
     * Resets the dashboard to empty values, then requests performance data and student details for
     * userId. Both requests run asynchronously and fill the views only in their callbacks.
     */
    private void getStudentData() {
        attendanceContainer.removeAllViews();
        gradeContainer.removeAllViews();
        ivAttendance.setImageBitmap(null);
        tvNegative.setText("0");
        tvPositive.setText("0");

        String url = Constant.URL + "student/performance?student_id=" + userId;
        // Position 0 is the hint item, so no term filter is sent and the server chooses the data.
        // For any other position the identifier comes from the same index in listOfSchoolTerm, and
        // it must be numeric or parseInt throws before either request is sent.
        if(spSchoolTerm.getSelectedItemPosition() > 0) {
            url += "&School_Term_Identifier=" + Integer.parseInt(listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier"));
        }

        Map<String, String> params = new HashMap<>();
        params.put("url", url);
        // The true flag and loading text go with this performance request; the student-detail
        // request below passes false and an empty message.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true,  getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {


                try {
                    Type listType = new TypeToken<ArrayList<StudentProgressValue>>() {}.getType();
                    // Each element carries a type, value and count; for example {type
                    // "attendance", value "present", count 12} becomes attendance entry
                    // present=12.
                    ArrayList<StudentProgressValue> responses = mGson.fromJson(result.toString(), listType);
                    studentProgress = new StudentProgress();
                    for (StudentProgressValue response : responses) {
                        // Types other than attendance, behavior and grade are skipped. A null type
                        // makes the string switch throw, which the catch below absorbs, leaving
                        // the views at their reset values.
                        switch (response.getType()) {
                            case "attendance":
                                studentProgress.addAttendance(response.getValue(), response.getCount());
                                break;
                            case "behavior":
                                studentProgress.addBehavior(response.getValue(), response.getCount());
                                break;
                            case "grade":
                                studentProgress.addGrade(response.getValue(), response.getCount());
                                break;

                        }
                    }
                    // The response can arrive after the fragment has been detached; setData uses
                    // getResources and getString, which need an attached fragment.
                    if (studentProgress != null && isAdded()) {
                        setData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailed(String error) {
            }
        });

        // Hidden until the detail request confirms a card image, so a card left over from an
        // earlier selection is not shown.
        tvCard.setVisibility(View.GONE);


        HashMap<String, String> pramss = new HashMap<>();
        pramss.put("url", Constant.URL+"student?student_id="+ userId+"&school_id="+pref.getSchoolId()+"&detail=1");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, pramss, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // Same attachment check as above, because the response may come after the fragment
                // has left its activity.
                if(isAdded()){
                    try {
                        JSONArray students = new JSONArray(result);

                       // Only the first student in the returned array is read; an empty array
                       // throws and is caught, leaving the link hidden.
                       studentCard =  students.getJSONObject(0).getString("Identification_Card_Image_S3_URL");
                        if(getText(studentCard).trim().length() > 0){
                            tvCard.setVisibility(View.VISIBLE);

                        }else {
                            tvCard.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailed(String error) {
            }
        });


    }




    /**
     * Builds the spinner items from listOfSchoolTerm. Example: cached terms A and B give list
     * [placeholder, A, B] and items [strTerm[0], A, B], so picking position 2 sends B's
     * identifier. With cached terms, the listener registered here calls getStudentData on every
     * selection, including the first selection of position 0 that Android reports after the
     * adapter is set. With no terms, only the placeholder and hint are added and no listener is
     * registered, so no data request starts from here.
     */
    private void setSchoolTermSpinner() {
        if (listOfSchoolTerm != null && listOfSchoolTerm.size() != 0) {
            List<String> term = new ArrayList<>();
            for (HashMap map : listOfSchoolTerm) {
                // The start and end dates of the term whose indicator is "1" become the defaults
                // for the financial statement; if several terms carry the flag, the last one in
                // the list wins.
                if (((String) map.get("Current_Term_Indicator")).equalsIgnoreCase("1")) {
                    this.strTermStartDate = (String) map.get("Begin_Date");
                    this.strTermEndDate = (String) map.get("End_Date");
                }
                term.add((String) map.get("Term_Name"));
            }
            // Placeholder entry so that list positions match the spinner's hint item
            HashMap<String, String> schoolMap = new HashMap<>();
            schoolMap.put("School_Term_Identifier", "0");
            schoolMap.put("Begin_Date", "");
            schoolMap.put("End_Date", "");
            schoolMap.put("Term_Name", "Select School Term");
            schoolMap.put("Note_Comment", "");
            schoolMap.put("Current_Term_Indicator", "");
            this.listOfSchoolTerm.add(0, schoolMap);
            term.add(0, this.strTerm[0]);
            ArrayAdapter<String> schooldataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, term);
            schooldataAdapter.setDropDownViewResource(R.layout.spinner_item);
            this.spSchoolTerm.setAdapter(schooldataAdapter);
            this.spSchoolTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                    // Selecting the hint item keeps the dates from the current term or from the
                    // last real selection, but the data is still reloaded without a term filter.
                    if (pos > 0) {

                        strTermStartDate = listOfSchoolTerm.get(pos).get("Begin_Date");
                        strTermEndDate = listOfSchoolTerm.get(pos).get("End_Date");
                    }
                    getStudentData();
                }

                @Override
                public void onNothingSelected(AdapterView<?> myView) {
                }
            });
            return;
        }
        // With an empty cache the placeholder alone keeps index 0 aligned with the single hint
        // item.
        HashMap<String, String> schoolMap = new HashMap<>();
        schoolMap.put("School_Term_Identifier", "0");
        schoolMap.put("Begin_Date", "");
        schoolMap.put("End_Date", "");
        schoolMap.put("Term_Name", "");
        schoolMap.put("Note_Comment", "");
        schoolMap.put("Current_Term_Indicator", "");
        this.listOfSchoolTerm.add(0, schoolMap);
        List<String> term = new ArrayList<>();
        term.add(0, this.strTerm[0]);

        ArrayAdapter<String> schooldataAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, term);
        schooldataAdapter.setDropDownViewResource(R.layout.spinner_item);
        this.spSchoolTerm.setAdapter(schooldataAdapter);

    }


    /**
     * Finds the cached classroom whose identifier equals classId as a string, and takes its grade
     * level and name; the loop stops at the first match. With no match, className stays "" and is
     * passed that way to the notification settings screen.
     */
    private void getClassRooomList(){
        try {
            JSONArray classArray = new JSONArray(pref.getClassroomCache());
            for (int i = 0; i < classArray.length(); i++) {
                JSONObject classobj = classArray.optJSONObject(i);
                if(classId.equals(classobj.getString("Classroom_Identifier"))){
                    classroomGradeLevel =  classobj.getString("Grade_Level");
                    className = classobj.getString("Classroom_Name");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from the performance callback, once studentProgress is filled and the fragment
     * is attached.
     */
    private void setData() {
        setAttendancePie();
        setBehavior();
        setGrade();
    }

    /**
     * Adds one horizontal row per grade key: a bold label with the grade name at a fixed width of
     * 280 pixels, followed by the bold count.
     */
    private void setGrade() {
        gradeContainer.removeAllViews();

        for (String key : studentProgress.getGrade().keySet()) {
            LinearLayout ll_Grades = new LinearLayout(mContext);
            ll_Grades.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            ll_Grades.setOrientation(LinearLayout.HORIZONTAL);

            TextView tv = new TextView(mContext);
            // Html.fromHtml is used so the grade key shows in bold after the localized label.
            tv.setText(Html.fromHtml(getString(R.string.dashboard_grade) + "  " + "<b>" + key + "</>"));
            tv.setSingleLine(true);
            tv.setTextAppearance(mContext, R.style.Base_TextAppearance_AppCompat_Large);
            tv.setTextSize(15.00f);
            tv.setLayoutParams(new LinearLayout.LayoutParams(280, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView tv1 = new TextView(mContext);
            tv1.setText(Html.fromHtml(" " + "<b>" + String.valueOf(studentProgress.getGrade().get(key)) + "</>"));
            tv1.setTextSize(15.00f);
            tv1.setTextColor(getResources().getColor(R.color.blackcolor));
            ll_Grades.addView(tv);
            ll_Grades.addView(tv1);
            gradeContainer.addView(ll_Grades);
        }
    }

    /**
     * Missing "Positive" or "Negative" keys leave the "0" set by getStudentData; the keys are
     * matched with exact case.
     */
    private void setBehavior() {
        if (studentProgress.getBehavior() != null) {
            if (studentProgress.getBehavior().containsKey("Negative"))
                tvNegative.setText(studentProgress.getBehavior().get("Negative") + "");
            if (studentProgress.getBehavior().containsKey("Positive"))
                tvPositive.setText(studentProgress.getBehavior().get("Positive") + "");
        }


    }
    /**
     * Builds one slice per attendance key, sized by its count and labelled like "present: 12".
     * Slice labels are turned off, so these labels appear in the legend and the slice shows only
     * the value, drawn in white.
     */
    private void setAttendancePie() {

        pieChart.setVisibility(View.VISIBLE);
        List<PieEntry> pievalues = new ArrayList<>();
        Set<String> keys = studentProgress.getAttendance().keySet();
        List<Integer> pieColors = new ArrayList<>();
        for (String key : keys) {

            // The count is turned into text and passed through convertNullToZerp before
            // Float.valueOf parses it into the slice size.
            pievalues.add(new PieEntry(Float.valueOf(convertNullToZerp(String.valueOf(studentProgress.getAttendance().get(key)))).floatValue(), key + ": " + String.valueOf (studentProgress.getAttendance().get(key))));
            // Colours are matched case-insensitively and added in the same order as the entries,
            // so each recognised key gets its own fixed colour.
            if (key.equalsIgnoreCase("late")) {
                pieColors.add(getResources().getColor(R.color.red));
            } else if (key.equalsIgnoreCase("absent")) {
                pieColors.add(getResources().getColor(R.color.head_bottom_blue_color));
            } else if (key.equalsIgnoreCase("present")) {
                pieColors.add(getResources().getColor(R.color.green2));
            }
        }


        PieDataSet pieDataSet = new PieDataSet(pievalues, "");
        pieDataSet.setColors(pieColors);
        pieDataSet.getSelectionShift();
        pieDataSet.setDrawValues(true);
        pieDataSet.setValueTextSize(16f);
        pieDataSet.setValueTextColor(Color.WHITE);
        PieData pieData = new PieData(pieDataSet);
        pieChart.animateXY(1000, 1000);
        pieChart.setDrawEntryLabels(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDrawHoleEnabled(false);
        pieChart.setHoleRadius(20);
        pieChart.setHoleColor(getResources().getColor(R.color.whitecolor));
        pieChart.invalidate();

        pieChart.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        pieChart.getLegend().setTextSize(13);
        pieChart.getLegend().setMaxSizePercent(0.40f);
        pieChart.getLegend().setWordWrapEnabled(true);
        pieChart.invalidate();
        // Data is attached after the chart and legend settings, so the chart draws with those
        // settings applied.
        pieChart.setData(pieData);

    }


    /**
     * One Bundle kept for the whole fragment and reused by several buttons, so keys put by one
     * click stay in it and go to every later screen opened with it. For example, after a pay-bill
     * click, the payment history screen also receives "name".
     */
    public Bundle uiLinkBundle = new Bundle();
    /**
     * Each case checks one permission from UserPreference, then opens the target screen through
     * mCommitCallback.onFragmentCommit with true; otherwise it shows the permission message toast.
     */
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btnrecordfinalgrade:

                    if(pref.getPERMISSION_RECORDSTUDENTFINALGRADE())
                        mCommitCallback.onFragmentCommit(SingleStudentRecordFragment.getInstance(getArguments()), true);
                    else
                        Utils.showToast(getActivity(),getString(R.string.permissionmsg));

                    break;
                case R.id.btnreviewfinalgrade:
                    if(pref.getPERMISSION_REVIEWSTUDENTFINALGRADE()){
                        // The static classId is set before the instance is created, so the review
                        // screen reads this student's class.
                        ReviewFinalGradeFragment.classId = classId;
                        mCommitCallback.onFragmentCommit(ReviewFinalGradeFragment.getInstance(getArguments()), true);
                    }else{
                        Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                    }

                    break;
                case R.id.btnrecordbehavior:
                    if(pref.getPERMISSION_RECORDSTUDENTBEHAVIOR())
                        mCommitCallback.onFragmentCommit(RecordBehaviorFragment.getInstance(getArguments()), true);
                    else
                        Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                    break;
                case R.id.btnreviewbehavior:
                    if(pref.getPERMISSION_REVIEWSTUDENTBEHAVIOR())
                        mCommitCallback.onFragmentCommit(ReviewStudentBehaviorFragment.getInstance(getArguments()), true);
                    else
                        Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                    break;
                case R.id.btnrecordstudentprofile:
                    if(pref.getPERMISSION_RECORDSTUDENTPROFILE())
                        mCommitCallback.onFragmentCommit(new StudentProfileFragment(), true);
                    else
                        Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                    break;
                case R.id.btnreviewattendance:
                    if(pref.getPERMISSION_REVIEWSTUDENTATTENDANCE())
                        mCommitCallback.onFragmentCommit(ReviewStudentAttendanceFragment.getInstance(getArguments()),true);
                    else
                        Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                    break;
                case R.id.btnrecordgrade:
                    if(pref.getPERMISSION_REVIEWSTUDENTGRADES())
                        mCommitCallback.onFragmentCommit(RecordGradeFragment.getInstance(getArguments()), true);
                    else
                        Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                    break;
                case R.id.btnnotificationlimitsettings:
                    if( pref.getPERMISSION_STUDENTNOTIFICATIONLIMIT())
                    {
                        // Classroom name and ID come from getClassRooomList and onCreateView, so
                        // both reflect the class from MainActivity.
                        uiLinkBundle.putString("Classroom_Identifier", classId);
                        uiLinkBundle.putString("Student_Identifier", userId);
                        uiLinkBundle.putString("Student_Name", studentName);
                        uiLinkBundle.putString("Classroom_Name", className);
                        Fragment fragment = new StudentNotificationSettings();
                        fragment.setArguments(uiLinkBundle);
                        mCommitCallback.onFragmentCommit(fragment, true);
                    }
                    else
                        Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                    break;
                case R.id.btnreviewgrade:
                    if(pref.getPERMISSION_REVIEWSTUDENTGRADES())
                        mCommitCallback.onFragmentCommit(ReviewGradeFragment.getInstance(getArguments()), true);
                    else
                        Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                    break;
                case R.id.btnstudentfinancialstatement:

                    if(pref.getPERMISSION_BALANCESHEET()){

                        // The HashMap is Serializable, so it can go into the Bundle. The dates are
                        // the current term's dates unless a term has been picked, and they are
                        // null when neither exists.
                        HashMap<String, String> balancesheet  = new HashMap<>();
                        balancesheet.put("Destination", "StudentFinancialStatement");
                        balancesheet.put("Student_Identifier" ,userId);
                        balancesheet.put("Classroom_Identifier" ,classId);
                        balancesheet.put("Start_Date" ,strTermStartDate);
                        balancesheet.put("End_Date" ,strTermEndDate);

                        Fragment frag = new StudentFinancialStatement();
                        uiLinkBundle.putSerializable("details", balancesheet);
                        frag.setArguments(uiLinkBundle);
                        mCommitCallback.onFragmentCommit(frag, true);
                    }
                    else{
                        Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                    }

                    break;
                case R.id.btnstudentbeceforcaster:
                    if(pref.getPERMISSION_BECEFORCASTER()){
                        // A fresh Bundle holds only the name and ID, under keys that contain
                        // spaces.
                        Bundle bundle = new Bundle();
                        bundle.putString("Student Name", studentName);
                        bundle.putString("Student ID", userId);
                        mCommitCallback.onFragmentCommit(BECE_Forcaster.getInstance(bundle) ,true);
                    }
                    else{
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnstudentfinalreportanalysis:
                    if(pref.getPERMISSION_FINALREPORTANALYSIS()){
                        Bundle bundle = new Bundle();
                        bundle.putString("Student Name", studentName);
                        bundle.putString("Student ID", userId);
                        mCommitCallback.onFragmentCommit( Final_Report_Analysis.getInstance(bundle), true);
                    }
                    else{
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnpaybill:
                    if(pref.getPERMISSION_PAYINVOICEBILL()){
                        uiLinkBundle.putString("name", studentName);
                        uiLinkBundle.putString("class", classId);
                        uiLinkBundle.putString("student", userId);
                        PayBillUIFragment payBill = new PayBillUIFragment();
                        payBill.setArguments(uiLinkBundle);
                        mCommitCallback.onFragmentCommit(payBill, true);
                    }
                    else{
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnondemandpayment:
                    if(pref.getPERMISSION_ONDEMANDPAYMENT()){
                        uiLinkBundle.putString("studentname", studentName);
                        // userId is parsed here, so it must be numeric text.
                        uiLinkBundle.putInt("studentid",Integer.valueOf(userId));
                        uiLinkBundle.putString("From_UI","StudentDashboard");
                        Fragment ondemand = new OnDemandPaymentEnrollStudentFragment();
                        ondemand.setArguments(uiLinkBundle);
                        mCommitCallback.onFragmentCommit(ondemand, true);
                    }
                    else{
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnpaymenthistory:
                    if(pref.getPERMISSION_PAYMENTHISTORY()){
                        // Position 0 is the hint item, so no term is sent and a null "term" is
                        // stored; otherwise the identifier at the matching list index is used.
                        if(spSchoolTerm.getSelectedItemPosition() > 0) {
                            termId = listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier");
                        } else {
                            termId = null;
                        }
                        uiLinkBundle.putString("term", termId);
                        uiLinkBundle.putString("class", classId);
                        uiLinkBundle.putString("student", userId);

                        Fragment fragment = new PaymentHistoryFragment();
                        fragment.setArguments(uiLinkBundle);
                        mCommitCallback.onFragmentCommit(fragment, true);
                    }
                    else{
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btncreatebill:
                    if(pref.getPERMISSION_CREATEINVOICEBILL()){
                        uiLinkBundle.putString("class_id", classId);
                        uiLinkBundle.putString("student_id", userId);
                        uiLinkBundle.putString("student_name", studentName);
                        Fragment createBill = CreateSelectiveBill.newInstance(uiLinkBundle);
                        mCommitCallback.onFragmentCommit(createBill, true);
                    }
                    else{
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btninvoicebillreport:
                    if(pref.getPERMISSION_INVOICEBILLREPORT()){
                        // Same term choice as the payment history case, stored in the shared
                        // uiLinkBundle.
                        if(spSchoolTerm.getSelectedItemPosition() > 0) {
                            termId = listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier");
                        } else {
                            termId = null;
                        }
                        uiLinkBundle.putString("term", termId);
                        uiLinkBundle.putString("class", classId);
                        uiLinkBundle.putString("student", userId);

                        Fragment fragment = new InvoiceBillReportFragment();
                        fragment.setArguments(uiLinkBundle);
                        mCommitCallback.onFragmentCommit(fragment, true);
                    }
                    else{
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
            }
        }
    };

}
