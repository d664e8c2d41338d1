/*
 * Shows one student's final report results for a chosen classroom: totals, class averages and
 * rankings per term, a table of marks per subject, and two line charts. onCreateView loads the
 * student's classrooms into a spinner. Pressing submit with a class chosen clears every list and
 * chart from the previous run and requests the report detail for that class. Each returned term
 * report is kept as a string map in arrayListMain, sorted by term identifier, and its nested
 * course JSON is parsed again wherever it is needed. setUpSubJects builds the subject rows and the
 * subject spinner, setReports fills the term summary and the total-score chart, and picking a
 * subject later draws that subject's marks per term on the second chart. The table and subject
 * chart match terms by name against arrayTerms, while the summary uses each report's sorted
 * position; either way at most three terms are shown.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all state for one student in fields that the network callbacks and the listeners below
 * read and overwrite; submit resets them before each new request.
 */
public class Final_Report_Analysis extends BaseFragment {


    /**
     * lineGraph draws the total score per term; lineGraphSubject draws one picked subject's marks
     * per term.
     */
    private LineChart lineGraph, lineGraphSubject;
    private Toolbar toolbar;
    private LineDataSet lineSet;
    private UserPreference userPreference;
    /**
     * linPosition holds the ranking row and stays hidden until a shown term has a position;
     * linCourseMain and linTermMain are the sections the radio group toggles; linCourses receives
     * one inflated row per subject.
     */
    private LinearLayout linPosition, linCourseMain, linTermMain, linCourses, linMarks;
    /**
     * Term slots 1 to 3 hold the total score, class average and position text for each term; the
     * tTitle and mTitle views are headings that take term names from setUpAll and from the chart
     * label formatter.
     */
    private TextView tsTerm1, tsTerm2, tsTerm3, avgTerm1, avgTerm2, avgTerm3, posTerm1, posTerm2, posTerm3,
            tTitle1, tTitle2, tTitle3, mTitle1, mTitle2, mTitle3;
    private List<String> checkCourse = new ArrayList<>();
    private RadioGroup radioMain;
    private RadioButton radioAll, radioCourse, radioTerm;
    private Spinner spinClass, spinCourses;

    private String studentName, studentID, term1, term2, term3, subjects;
    /**
     * One map per term report with keys totalScore, termName, average, position, termId and
     * courses, where courses is the raw JSON array text of that term's subjects.
     */
    private ArrayList<HashMap<String, String>> arrayListMain = new ArrayList<>();
    private ArrayList<HashMap<String, String>> arrayListCourse = new ArrayList<>();
    private ArrayList<HashMap<String, String>> arrayListClass = new ArrayList<>();
    private ArrayList<HashMap<String, String>> arrayListTer = new ArrayList<>();
    /**
     * Points and labels for the total-score chart, kept index-aligned: the label at position n
     * names the entry whose x is n.
     */
    private ArrayList<Entry> graphArrayVal = new ArrayList<>();
    private ArrayList<String> graphArrayLabel = new ArrayList<>();
    /**
     * Points and labels for the subject chart; setUpAll appends each subject's average here, and a
     * subject pick clears them before setCourse refills them.
     */
    private ArrayList<Entry> graphArrayValC = new ArrayList<>();
    private ArrayList<String> graphArrayLabelC = new ArrayList<>();
    /**
     * Parallel lists built by setUpSubJects: the subject name at index n belongs to the course
     * identifier at index n, each identifier kept once in first-seen order.
     */
    private ArrayList<String> arraytCourse = new ArrayList<>();
    private ArrayList<String> arrayDistinctCourse = new ArrayList<>();
    /**
     * Distinct term names in the order the report detail response lists them; positions 0, 1 and 2
     * decide which table column and subject chart point a term fills.
     */
    private ArrayList<String> arrayTerms = new ArrayList<>();
    private Button submit;

    /**
     * Empty means no classroom is chosen; submit refuses to fetch until the class spinner sets it.
     */
    private String classId = "";
    /**
     * Label count of the chart drawn last, used as the starting capacity of a new formatter's
     * label list.
     */
    private int arrayNum = 0;



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Factory that attaches the arguments; onCreateView reads the keys "Student ID" and "Student
     * Name" from them.
     */
    public static Final_Report_Analysis getInstance(Bundle bundle) {
        Final_Report_Analysis myFragment = new Final_Report_Analysis();
        myFragment.setArguments(bundle);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every view is bound before any request starts, because the classroom callback and the
        // listeners write into these fields.
        View mContentView = inflater.inflate(R.layout.layout_final_report_analysis, container, false);
        setTitle("Final Report Analysis");
        userPreference = new UserPreference(getActivity());
        lineGraph = mContentView.findViewById(R.id.lineFRAGraph);
        lineGraphSubject = mContentView.findViewById(R.id.lineFRAGraphSubject);
        linPosition = mContentView.findViewById(R.id.linFRAPosition);
        tsTerm1 = mContentView.findViewById(R.id.txtFRATerm1);
        tsTerm2 = mContentView.findViewById(R.id.txtFRATerm2);
        tsTerm3 = mContentView.findViewById(R.id.txtFRATerm3);

        tTitle1 = mContentView.findViewById(R.id.FRATName1);
        tTitle2 = mContentView.findViewById(R.id.FRATName2);
        tTitle3 = mContentView.findViewById(R.id.FRATName3);
        mTitle1 = mContentView.findViewById(R.id.FRATNameM1);
        mTitle2 = mContentView.findViewById(R.id.FRATNameM2);
        mTitle3 = mContentView.findViewById(R.id.FRATNameM3);

        avgTerm1 = mContentView.findViewById(R.id.txtFRATerm1Average);
        avgTerm2 = mContentView.findViewById(R.id.txtFRATerm2Average);
        avgTerm3 = mContentView.findViewById(R.id.txtFRATerm3Average);
        posTerm1 = mContentView.findViewById(R.id.txtFRATerm1Position);
        posTerm2 = mContentView.findViewById(R.id.txtFRATerm2Position);
        posTerm3 = mContentView.findViewById(R.id.txtFRATerm3Position);

        linCourseMain = mContentView.findViewById(R.id.linFRASubjects);
        linTermMain = mContentView.findViewById(R.id.linFRATerm);


        radioMain = mContentView.findViewById(R.id.radionMAinFRA);
        radioAll = mContentView.findViewById(R.id.radioAll);
        radioCourse = mContentView.findViewById(R.id.radioSubject);
        radioTerm = mContentView.findViewById(R.id.radioTerm);
        spinClass = mContentView.findViewById(R.id.spinFRAClass);
        spinCourses = mContentView.findViewById(R.id.spinFRACourse);
        linCourses = mContentView.findViewById(R.id.linFRACourse);

        submit = mContentView.findViewById(R.id.btnFRASubmit);

        // When arguments are present, the student ID read here ends up in both request URLs.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            studentID = bundle.getString("Student ID");
            studentName = bundle.getString("Student Name");
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }

        // Kept hidden until setReports finds a shown term with a real position.
        linPosition.setVisibility(View.GONE);

        // The classroom request runs first; until it fills the class spinner and a class is
        // picked, submit only shows a toast.
        getClassName();
        getButtons();
        return mContentView;
    }

    /**
     * Wires the section toggle and the submit button; both act on fields bound in onCreateView.
     */
    private void getButtons() {

        radioMain.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // All shows both sections, Subject shows only the subject section, Term shows only
                // the term section; any other id, such as the -1 sent when the group is cleared,
                // leaves visibility unchanged.
                if (i == R.id.radioAll) {
                    linTermMain.setVisibility(View.VISIBLE);
                    linCourseMain.setVisibility(View.VISIBLE);
                } else if (i == R.id.radioSubject) {
                    linTermMain.setVisibility(View.GONE);
                    linCourseMain.setVisibility(View.VISIBLE);
                } else if (i == R.id.radioTerm) {
                    linTermMain.setVisibility(View.VISIBLE);
                    linCourseMain.setVisibility(View.GONE);
                }
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // classId stays empty while the placeholder row is selected, so no request is sent
                // for "Select Class".
                if (classId.isEmpty()){
                    Toast.makeText(getActivity(), "Select a Classroom", Toast.LENGTH_SHORT).show();
                } else
                {
                    // Clearing the check fires the listener with -1, which matches no branch, so
                    // the sections keep the visibility that getStudReports or setAutoFilter later
                    // gives them.
                    radioMain.clearCheck();
                    linPosition.setVisibility(View.GONE);
                    // Restores the second and third term views that setUpAll hides when the
                    // previous class had fewer than three terms.
                    tTitle2.setVisibility(View.VISIBLE); tTitle3.setVisibility(View.VISIBLE); posTerm2.setVisibility(View.VISIBLE); posTerm3.setVisibility(View.VISIBLE);
                    avgTerm2.setVisibility(View.VISIBLE); avgTerm3.setVisibility(View.VISIBLE); tsTerm2.setVisibility(View.VISIBLE); tsTerm3.setVisibility(View.VISIBLE);
                    mTitle2.setVisibility(View.VISIBLE); mTitle3.setVisibility(View.VISIBLE);
                    // Every list is emptied so the new class's reports do not merge with the last
                    // ones; arrayTerms must start empty because term positions come from its
                    // order.
                    graphArrayVal.clear();
                    graphArrayLabel.clear();
                    graphArrayValC.clear();
                    graphArrayLabelC.clear();
                    arrayListMain.clear();
                    arrayTerms.clear();
                    arrayDistinctCourse.clear();
                    arraytCourse.clear();
                    // Removes the subject rows of the previous run; setUpAll adds fresh ones.
                    linCourses.removeAllViews();
                    // Both charts stay hidden until setMainGraph has entries to draw on them.
                    lineGraphSubject.setVisibility(View.GONE);
                    lineGraph.setVisibility(View.GONE);
                    lineGraphSubject.clear();
                    lineGraph.clear();
                    getStudReports();
                }
            }
        });
    }


    /**
     * Fetches the active final reports for the chosen class and student and fills arrayListMain
     * and arrayTerms; only a non-empty result moves on to setAutoFilter.
     */
    private void getStudReports(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("url", Constant.URL + "student/final_report_detail?class_id=" + classId + "&student_id=" + studentID + "&report_status=Active");
        ParseController parseController = new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // The server's authorization message arrives as the success body, so it is matched
                // as literal text before any JSON parsing.
                if (result.equals("You are not authorized to access this route")) {
                    Utils.showAlert(getActivity(), "Alert", result);
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                HashMap<String, String> obj = new HashMap<String, String>();
                                // getString throws if a key is absent, which lands in the catch
                                // below and shows the no-reports alert.
                                obj.put("totalScore", jsonObject.getString("Total_Score"));
                                obj.put("termName", jsonObject.getString("Term_Name"));
                                obj.put("average", jsonObject.getString("Average_Class_Score"));
                                obj.put("position", jsonObject.getString("Classroom_Ranking"));
                                obj.put("termId", jsonObject.getString("School_Term_Identifier"));
                                obj.put("courses", jsonObject.getString("Courses"));
                                // A term name is recorded once even if several reports share it,
                                // keeping first-seen order. Example: reports for "Term 2", "Term
                                // 1", "Term 2" give ["Term 2", "Term 1"].
                                if (!arrayTerms.contains(obj.get("termName"))) {
                                    arrayTerms.add(obj.get("termName"));
                                }
                                arrayListMain.add(obj);
                            }
                        }
                        // An empty array ends here with both sections hidden and an alert.
                        if (arrayListMain.size() > 0) {
                            setAutoFilter();
                        } else {
                            linCourseMain.setVisibility(View.GONE);
                            linTermMain.setVisibility(View.GONE);
                            Utils.showAlert(getActivity(), "Alert", "No reports recorded");
                        }
                    } catch (Exception e) {
                        // Parse failures are reported the same way as an empty result.
                        linCourseMain.setVisibility(View.GONE);
                        linTermMain.setVisibility(View.GONE);
                        Utils.showAlert(getActivity(), "Alert", "No reports recorded");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String result) {
                // A failed request also hides both sections and reports that nothing was recorded.
                linCourseMain.setVisibility(View.GONE);
                linTermMain.setVisibility(View.GONE);
                Utils.showAlert(getActivity(), "Alert", "No reports recorded");
            }
        });
    }

    /**
     * Collects each distinct subject across all term reports, then builds the subject spinner and
     * one table row per subject.
     */
    private void setUpSubJects() {
        for (int i = 0; i < arrayListMain.size(); i++) {
            // The courses text is parsed here and parsed again in setUpAll and setCourse; each
            // pass reads the same keys.
            String course = arrayListMain.get(i).get("courses");

            try {
                // A report whose courses text is not a JSON array, or lacks a key, is skipped from
                // that point; its error is only logged.
                JSONArray jsonArray = new JSONArray(course);
                if (jsonArray.length() > 0) {
                    for (int x = 0; x < jsonArray.length(); x++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(x);
                        HashMap<String, String> obj = new HashMap<String, String>();
                        obj.put("cName", jsonObject.getString("Course_Name"));
                        obj.put("cId", jsonObject.getString("Course_Identifier"));
                        obj.put("cTotalMarks", jsonObject.getString("Calculated_Total_Marks"));
                        obj.put("cLetterGrade", jsonObject.getString("Calculated_Letter_Grade"));
                        obj.put("cAverage", jsonObject.getString("Calculated_Class_Average"));

                        // Deduplication is by course identifier, so two subjects with the same
                        // name but different identifiers both appear.
                        if (!arrayDistinctCourse.contains(obj.get("cId"))) {
                            arraytCourse.add(obj.get("cName"));
                            arrayDistinctCourse.add(obj.get("cId"));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (arraytCourse.size() > 0) {
            // The row index x passed to setUpAll matches the subject's index in arraytCourse and
            // arrayDistinctCourse, and so its spinner position minus one.
            setDropDown();
            for (int x = 0; x < arraytCourse.size(); x++) {
                setUpAll(arrayDistinctCourse.get(x), x);
            }
        }
    }

    /**
     * Fills the subject spinner; picking a subject draws that subject's chart.
     */
    private void setDropDown() {
        List<String> term = new ArrayList<>();
        // The placeholder at position 0 shifts every subject by one, so spinner position i maps to
        // arrayDistinctCourse index i - 1.
        term.add(0, "Select Subject");
        for (int i = 0; i < arraytCourse.size(); i++) {
            term.add(arraytCourse.get(i));
        }
        spinCourses.setAdapter(spinnerAdap2(term));

        spinCourses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selecting a subject replaces the subject chart data; choosing the placeholder
                // only empties the lists and leaves the last chart on screen.
                if (i > 0) {
                    graphArrayValC.clear();
                    graphArrayLabelC.clear();
                    // Example: with subjects [Maths, Art], position 2 looks up Art's identifier at
                    // index 1.
                    setCourse(arrayDistinctCourse.get(i - 1), i);
                    lineGraphSubject.setVisibility(View.VISIBLE);
                } else if (i == 0) {
                    graphArrayValC.clear();
                    graphArrayLabelC.clear();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Builds the subject chart for one course: one point per term in arrayTerms, up to three,
     * holding that course's total marks in that term.
     */
    private void setCourse(String cId, int x){
        String courseName = "", firstTotMarks = "", secondTotMarks = "", thirdTotMarks = "";

        // Scans every report because a course's marks are spread over one report per term; the
        // report's term name picks which of the three slots it can fill.
        for (int i = 0; i < arrayListMain.size(); i++) {
            HashMap<String, String> obj;
            obj = arrayListMain.get(i);
            String termName = obj.get("termName");

            String courses = obj.get("courses");
            try {
                JSONArray jsonArray = new JSONArray(courses);
                if (jsonArray.length() > 0) {
                    for (int y = 0; y < jsonArray.length(); y++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(y);
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("cName", jsonObject.getString("Course_Name"));
                        item.put("cId", jsonObject.getString("Course_Identifier"));
                        item.put("cTotalMarks", jsonObject.getString("Calculated_Total_Marks"));
                        item.put("cLetterGrade", jsonObject.getString("Calculated_Letter_Grade"));
                        item.put("cAverage", jsonObject.getString("Calculated_Class_Average"));
                        // The course name comes from whichever report lists the identifier, the
                        // last match winning.
                        if (cId.equals(item.get("cId"))) {
                            courseName = item.get("cName");
                        }
                        // Each slot is guarded by the term count so arrayTerms.get never reads
                        // past its end.
                        if (arrayTerms.size()> 0) {
                            if (termName.equals(arrayTerms.get(0)) && cId.equals(item.get("cId"))) {
                                firstTotMarks = item.get("cTotalMarks");
                            }
                        }
                        if (arrayTerms.size()>1) {
                            if (termName.equals(arrayTerms.get(1)) && cId.equals(item.get("cId"))) {
                                secondTotMarks = item.get("cTotalMarks");

                            }
                        }
                        if (arrayTerms.size()>2) {

                            if (termName.equals(arrayTerms.get(2)) && cId.equals(item.get("cId"))) {
                                thirdTotMarks = item.get("cTotalMarks");
                            }
                        }
                    }
                    if (arrayDistinctCourse.size() > 0) {

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // A term without this course, or with null marks, is drawn as 0. Example: terms ["Term 1",
        // "Term 2"] with marks "70" only in Term 1 give points (0, 70) and (1, 0).
        if (firstTotMarks.equals("")||firstTotMarks.equals("null")) {firstTotMarks="0.00";}
        if (secondTotMarks.equals("")||secondTotMarks.equals("null")) {secondTotMarks="0.00";}
        if (thirdTotMarks.equals("")||thirdTotMarks.equals("null")) {thirdTotMarks="0.00";}


        Float f = Float.parseFloat(firstTotMarks);
        Float s = Float.parseFloat(secondTotMarks);
        Float t = Float.parseFloat(thirdTotMarks);

        // Points are added only for terms that exist, so a class with two terms draws two points
        // at x = 0 and 1.
        if (arrayTerms.size()>0) {
            graphArrayValC.add(new Entry(0, f));
        }
        if (arrayTerms.size()>1) {
            graphArrayValC.add(new Entry(1, s));
        }
        if (arrayTerms.size()>2) {
            graphArrayValC.add(new Entry(2, t));
        }

        // Labels take the same indices as the points so the axis formatter can map each x to a
        // term name.
        if (arrayTerms.size()>0) {
            graphArrayLabelC.add(0, arrayTerms.get(0));
         }
        if (arrayTerms.size()>1) {
            graphArrayLabelC.add(1, arrayTerms.get(1));
        }
        if (arrayTerms.size()>2) {
            graphArrayLabelC.add(2, arrayTerms.get(2));
        }


        // The chart description is the course name, which stays empty if no report listed the
        // identifier.
        setMainGraph(graphArrayValC, graphArrayLabelC, courseName, lineGraphSubject, x);
    }

    /**
     * Adds one table row for a course: its total marks in each of up to three terms and their mean
     * over the term count, hiding columns for terms the class does not have.
     */
    private void setUpAll(String cId, int x){


        String courseName = "", firstTotMarks = "", secondTotMarks = "", thirdTotMarks = "";



        // Same term-by-name scan as setCourse; it also writes the matched term names into the
        // heading views.
        for (int i = 0; i < arrayListMain.size(); i++) {
            HashMap<String, String> obj;
            obj = arrayListMain.get(i);
            String termName = obj.get("termName");

            String courses = obj.get("courses");
            try {
                JSONArray jsonArray = new JSONArray(courses);
                if (jsonArray.length() > 0) {
                    for (int y = 0; y < jsonArray.length(); y++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(y);
                        HashMap<String, String> item;
                        item = new HashMap<String, String>();
                        item.put("cName", jsonObject.getString("Course_Name"));
                        item.put("cId", jsonObject.getString("Course_Identifier"));
                        item.put("cTotalMarks", jsonObject.getString("Calculated_Total_Marks"));
                        item.put("cLetterGrade", jsonObject.getString("Calculated_Letter_Grade"));
                        item.put("cAverage", jsonObject.getString("Calculated_Class_Average"));
                        // arrayTerms is non-empty whenever this runs, since setAutoFilter proceeds
                        // only after at least one report added its term name.
                        if (arrayTerms.size() > 0) {
                            if (cId.equals(item.get("cId"))) {
                                courseName = item.get("cName");
                            }
                        }
                        // With one term the second and third heading, score, average and position
                        // views are hidden; with two only the third ones. Submit makes them
                        // visible again before the next run.
                        if (arrayTerms.size()<2) { tTitle2.setVisibility(View.GONE); tTitle3.setVisibility(View.GONE); posTerm2.setVisibility(View.GONE);
                            posTerm3.setVisibility(View.GONE);avgTerm2.setVisibility(View.GONE); avgTerm3.setVisibility(View.GONE);
                            tsTerm2.setVisibility(View.GONE); tsTerm3.setVisibility(View.GONE);
                            mTitle2.setVisibility(View.GONE);mTitle3.setVisibility(View.GONE);}
                        if (arrayTerms.size()<3) { tTitle3.setVisibility(View.GONE);mTitle3.setVisibility(View.GONE); posTerm3.setVisibility(View.GONE); avgTerm3.setVisibility(View.GONE);tsTerm3.setVisibility(View.GONE);}
                        // The first slot has no size guard and relies on the same non-empty
                        // arrayTerms.
                        if (termName.equals(arrayTerms.get(0)) && cId.equals(item.get("cId"))) {
                            tTitle1.setText(arrayTerms.get(0));
                            mTitle1.setText(arrayTerms.get(0));
                            firstTotMarks = item.get("cTotalMarks");
                        }
                        if (arrayTerms.size()>1) {
                            if (termName.equals(arrayTerms.get(1)) && cId.equals(item.get("cId"))) {
                                secondTotMarks = item.get("cTotalMarks");
                                tTitle2.setText(arrayTerms.get(1));
                                mTitle2.setText(arrayTerms.get(1));
                            }
                        }
                        if (arrayTerms.size()>2) {
                            if (termName.equals(arrayTerms.get(2)) && cId.equals(item.get("cId"))) {
                                thirdTotMarks = item.get("cTotalMarks");
                                tTitle3.setText(arrayTerms.get(2));
                                mTitle3.setText(arrayTerms.get(2));
                            }
                        }
                    }
                    if (arrayDistinctCourse.size() > 0) {

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The row is inflated against linCourses for its layout parameters but attached only at
        // the end, after its texts are set.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        //Inflate view from layout XML
        View mReportView = inflater.inflate(R.layout.layout_report_analysis_course, linCourses, false);
        TextView txtName = mReportView.findViewById(R.id.txtFRACourse);
        TextView txtFirst = mReportView.findViewById(R.id.txtFRACourseTerm1);
        TextView txtSecond = mReportView.findViewById(R.id.txtFRACourseTerm2);
        TextView txtThird = mReportView.findViewById(R.id.txtFRACourseTerm3);
        TextView txtAvg = mReportView.findViewById(R.id.txtFRACourseTotal);
        // The row hides the same term columns as the heading views above.
        if (arrayTerms.size()<2) {
            txtSecond.setVisibility(View.GONE);
            txtThird.setVisibility(View.GONE);}
        if (arrayTerms.size()<3) { txtThird.setVisibility(View.GONE);}
        // Missing or null marks become "0.00" so they parse as zero and display as a dash.
        if (firstTotMarks.equals("")||firstTotMarks.equals("null")) {firstTotMarks="0.00";}
        if (secondTotMarks.equals("")||secondTotMarks.equals("null")) {secondTotMarks="0.00";}
        if (thirdTotMarks.equals("")||thirdTotMarks.equals("null")) {thirdTotMarks="0.00";}
        txtName.setText(courseName);

        // Only the exact text "0.00" shows as a dash; marks such as "0" are shown as received.
        if (firstTotMarks.equals("0.00")){ txtFirst.setText("-");}
        else { txtFirst.setText(firstTotMarks); }
        if (secondTotMarks.equals("0.00")){ txtSecond.setText("-");}
        else {txtSecond.setText(secondTotMarks);}
        if (thirdTotMarks.equals("0.00")){ txtThird.setText("-");}
        else {txtThird.setText(thirdTotMarks);}
        // Parsed as double for the mean; hidden or missing terms contribute 0.
        double f = Double.parseDouble(firstTotMarks);
        double s = Double.parseDouble(secondTotMarks);
        double t = Double.parseDouble(thirdTotMarks);
        double avrg = f+s+t;
        // The divisor is the number of terms in arrayTerms. Example: three terms with marks 70.5,
        // 80 and none give (70.5 + 80 + 0) / 3, shown as 50.17, while two terms with the same
        // marks give 75.25.
        double div = arrayTerms.size();
        double totAvrg = avrg/div;

        // With the default locale this pattern groups thousands and uses that locale's decimal
        // mark. The chart value below is rounded from the number itself, not parsed from this
        // text.
        DecimalFormat df2 = new DecimalFormat("###,###,###,##0.00");
        // A mean whose formatted text is exactly "0.00" shows as a dash.
        String average = df2.format(totAvrg);
        if (average.equals("0.00")){ txtAvg.setText("-");}
        else { txtAvg.setText(average); }

        // Rounds to two decimals: 75.256 becomes 7525.6, rounds to 7526 and divides back to 75.26.
        Float a = Math.round(totAvrg * 100) / 100f;
        // The subject average goes at x equal to the row index, with the course name at the same
        // label index; a later subject pick clears these entries.
        graphArrayValC.add(new Entry(x, a));

        graphArrayLabelC.add(x, courseName);
        // Rows are appended in subject order, the same order as the spinner.
        linCourses.addView(mReportView);
    }

    private void getReports() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("url",Constant.URL +"student/final_report_detail?class_id=296"  + "&student_id=" + "1090");
        ParseController parseController = new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                HashMap<String, String> obj = new HashMap<String, String>();
                                obj.put("totalScore", jsonObject.getString("Course_Identifier"));
                                obj.put("courseName", jsonObject.getString("Course_Name"));
                                obj.put("details", jsonObject.getString("Term_Details"));

                                arrayListMain.add(obj);
                            }
                        }
                        if (arrayListMain.size() > 0) {
                            setTerms();
                            setReports();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailed(String result) {

            }
        });
    }

    private void setTerms() {

        for (int i = 0; i < arrayListMain.size(); i++) {
            String details = arrayListMain.get(i).get("details");
            try {
                JSONArray jsonArray = new JSONArray(details);
                if (jsonArray.length()>0) {
                    for (int x =0; x<jsonArray.length();x++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        HashMap<String, String> endObj = new HashMap<String, String>();
                        endObj.put("totalMarks",jsonObject.getString("Calculated_Total_Marks"));
                        endObj.put("termName", jsonObject.getString("Term_Name"));
                        endObj.put("termId", jsonObject.getString("Term_Identifier"));
                        if (x==0 && !term1.equals(endObj.get("termId"))) {term1 = endObj.get("termId");}
                        else if (x==1 && !term2.equals(endObj.get("termId"))) {term2 = endObj.get("termId");}
                        else if (x==2 && !term3.equals(endObj.get("termId"))) {term3 = endObj.get("termId");}
                        arrayListTer.add(endObj);

                    }
                }

                if (arrayListCourse.size() > 0) {
                    arrayTerms.add(term1); arrayTerms.add(term2); arrayTerms.add(term3);
                    getTerms();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the term summary and the total-score chart from the first three reports in
     * arrayListMain, which setAutoFilter has sorted by term identifier.
     */
    private void setReports() {
        try {
            Float firstScore = 0.0f, secondScore = 0.0f, thirdScore = 0.0f;
            for (int x = 0; x < arrayListMain.size(); x++) {
                HashMap<String, String> obj = arrayListMain.get(x);
                // A report whose total score is null or empty is skipped entirely: its texts are
                // not set and it gets no point.
                if (!obj.get("totalScore").equals("null") && !obj.get("totalScore").equals("")) {
                    if (x == 0) {
                        tsTerm1.setText(obj.get("totalScore"));
                        avgTerm1.setText(obj.get("average"));
                        posTerm1.setText(obj.get("position"));
                        if (!firstScore.equals("") && !firstScore.equals("null")) {
                            firstScore = Float.parseFloat(obj.get("totalScore"));
                        } else firstScore = 0.0f;
                        String label = obj.get("termName");

                        // Each submit hides the position block. It shows again once a shown term
                        // has a non-empty position that is not null.
                        if (!obj.get("position").toLowerCase().equals("null") && !obj.get("position").equals("")) {
                            linPosition.setVisibility(View.VISIBLE);
                        }
                        // The point's x equals the report's index, so a skipped earlier report
                        // leaves a gap in x rather than shifting the line.
                        graphArrayVal.add(new Entry(0, firstScore));
                        graphArrayLabel.add(0, label);

                    }
                    if (x == 1) {
                        tsTerm2.setText(obj.get("totalScore"));
                        avgTerm2.setText(obj.get("average"));
                        posTerm2.setText(obj.get("position"));
                        if (!secondScore.equals("") && !secondScore.equals("null")) {
                            secondScore = Float.parseFloat(obj.get("totalScore"));
                        } else secondScore = 0.0f;
                        String label = obj.get("termName");

                        if (!obj.get("position").toLowerCase().equals("null") && !obj.get("position").equals("")) {
                            linPosition.setVisibility(View.VISIBLE);
                        }
                        graphArrayVal.add(new Entry(1, secondScore));
                        // Pads the label list with earlier reports' term names so add(1, label)
                        // has an index to insert at. Example: report 0 has total "null" and was
                        // skipped, so the list is empty; the loop adds report 0's term name, then
                        // this term goes at index 1.
                        while (graphArrayLabel.size() < 1) { graphArrayLabel.add(arrayListMain.get(graphArrayLabel.size()).get("termName")); }
                        graphArrayLabel.add(1, label);
                    }
                    if (x == 2) {
                        tsTerm3.setText(obj.get("totalScore"));
                        avgTerm3.setText(obj.get("average"));
                        posTerm3.setText(obj.get("position"));
                        if (!thirdScore.equals("") && !thirdScore.equals("null")) {
                            thirdScore = Float.parseFloat(obj.get("totalScore"));
                        } else thirdScore = 0.0f;
                        String label = obj.get("termName");

                        if (!obj.get("position").toLowerCase().equals("null") && !obj.get("position").equals("")){
                            linPosition.setVisibility(View.VISIBLE);
                        }
                        graphArrayVal.add(new Entry(2, thirdScore));
                        // Same padding for the third slot, filling indices 0 and 1 as needed
                        // before inserting at 2.
                        while (graphArrayLabel.size() < 2) { graphArrayLabel.add(arrayListMain.get(graphArrayLabel.size()).get("termName")); }
                        graphArrayLabel.add(2, label);
                    }
                }
            }
            // Any exception above jumps to the catch, so the chart is drawn only if every shown
            // score was read without error.
            setMainGraph(graphArrayVal, graphArrayLabel, "Total Scores", lineGraph, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void getTerms() {
        for (int i = 0; i < arrayListMain.size(); i++) {
            String details = arrayListMain.get(i).get("details");
            try {
                JSONArray jsonArray = new JSONArray(details);
                if (jsonArray.length()>0) {
                    for (int x =0; x<jsonArray.length();x++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(x);
                        HashMap<String, String> endObj = new HashMap<String, String>();
                        endObj.put("totalMarks",jsonObject.getString("Calculated_Total_Marks"));
                        endObj.put("termName", jsonObject.getString("Term_Name"));
                        endObj.put("termId", jsonObject.getString("Term_Identifier"));
                        arrayListCourse.add(endObj);

                    }
                }

                if (arrayListCourse.size() > 0) {
                        setTermsInfo();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setTermsInfo() {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            //Inflate view from layout XML
            View mReportView = inflater.inflate(R.layout.layout_report_analysis_course, linCourses, false);
            TextView txtName = mReportView.findViewById(R.id.txtFRACourse);
            TextView txtFirst = mReportView.findViewById(R.id.txtFRACourseTerm1);
            TextView txtSecond = mReportView.findViewById(R.id.txtFRACourseTerm2);
            TextView txtThird = mReportView.findViewById(R.id.txtFRACourseTerm3);
        for (int x =0; x<arrayTerms.size();x++) {
            HashMap<String, String> obj = arrayListCourse.get(x);
            txtName.setText(subjects);
            if(obj.get("termId").equals(term1)) {
                txtFirst.setText(obj.get("totalMarks"));
            } else if(obj.get("termId").equals(term2)){
                txtSecond.setText(obj.get("totalMarks"));
            } else if(obj.get("termId").equals(term3)){
                txtThird.setText(obj.get("totalMarks"));
            }
        }

            linCourses.addView(mReportView);
    }

    /**
     * Draws one line from the given points on the given chart, labelling the x axis by index from
     * graphLabel and showing chartDescription as the chart's description.
     */
    private void setMainGraph(ArrayList<Entry> graphValue, ArrayList<String> graphLabel, String chartDescription, LineChart graph, int x) {

        // With nothing to draw, the chart stays hidden as submit left it.
        if (graphValue.size() == 0) {
            return;
        }
        // Stored for the formatter's initial list capacity.
        arrayNum = graphLabel.size();
        graph.setVisibility(View.VISIBLE);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // Each call builds a new data set and replaces the chart's data, so drawing another
        // subject does not stack lines.
        lineSet = new LineDataSet(graphValue, "");
        // getColor with a theme argument exists from API 23; older devices get plain blue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            lineSet.setColor(getResources().getColor(R.color.colorPrimary, null));
        } else {
            lineSet.setColor(Color.BLUE);
        }
        lineSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        lineSet.setDrawCircles(true);
        lineSet.setDrawFilled(true);
        lineSet.setValueTextSize(9f);
        dataSets.add(lineSet);
        graph.setData(new LineData(dataSets));
        graph.getDescription().setTextSize(16);
        graph.setGridBackgroundColor(Color.WHITE);

        //animate
        graph.animateXY(1000, 1000);
        graph.setDrawingCacheBackgroundColor(Color.BLACK);
        graph.getAxisRight().setDrawLabels(false);

        XAxis xAxis = graph.getXAxis();
        // Maps x values to labels; the formatter also updates the term heading texts as it
        // formats.
        xAxis.setValueFormatter(new MyYAxisValueFormatter(graphLabel));
        xAxis.setTextSize(9f);
        // A granularity of 1 keeps axis labels on whole numbers, the only indices the label list
        // has.
        xAxis.setGranularity(1f);
        xAxis.setGridColor(Color.WHITE);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        graph.getAxisRight().setGridColor(Color.WHITE);
        graph.getAxisRight().setDrawLabels(false);
        graph.getAxisLeft().setTextSize(9f);
        graph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        graph.getDescription().setText(chartDescription);
        graph.getDescription().setTextSize(9f);
        graph.invalidate();


    }

    /**
     * Axis label formatter that returns the label stored at the given x index; both charts install
     * it on their x axis.
     */
    public class MyYAxisValueFormatter implements IAxisValueFormatter {
        /**
         * The constructor replaces this with the caller's list itself, so later changes to that
         * list show in the labels.
         */
        ArrayList<String> arrayLabel = new ArrayList<>(arrayNum);

        public MyYAxisValueFormatter(ArrayList<String> graphLabel) {
            this.arrayLabel = graphLabel;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            try {
                // Formatting index 0, 1 or 2 also writes that label into the matching heading
                // pair; in both charts the labels passed in are term names.
                if(value==0){
                    tTitle1.setText(arrayLabel.get((int)value));
                    mTitle1.setText(arrayLabel.get((int)value));
                }
                else if(value==1){
                    tTitle2.setText(arrayLabel.get((int)value));
                    mTitle2.setText(arrayLabel.get((int)value));
                }
                else if(value==2){
                    tTitle3.setText(arrayLabel.get((int)value));
                    mTitle3.setText(arrayLabel.get((int)value));
                }
                // Fractional values are truncated by the cast, so 1.5 reads index 1.
                return arrayLabel.get((int) value);
            } catch (Exception e) {
                // An index outside the list falls back to the first label.
                return arrayLabel.get(0);
            }
        }
    }

    /**
     * Loads the classrooms for this school and student and fills the class spinner; an empty list
     * hides submit.
     */
    private void getClassName() {

        HashMap<String, String> params = new HashMap<String, String>();
        // The school id comes from saved preferences and the student id from the fragment
        // arguments.
        params.put("url", Constant.URL + "classroom?school_id=" + userPreference.getSchoolId()  + "&detail=1" + "&student_id=" + studentID);
        ParseController parseController = new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Cleared first so a repeated response does not duplicate spinner rows.
                    arrayListClass.clear();
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            HashMap<String, String> obj = new HashMap<String, String>();
                            obj.put("Classname", jsonObject.getString("Classroom_Name"));
                            obj.put("ClassId", jsonObject.getString("Classroom_Identifier"));
                            arrayListClass.add(obj);
                        }
                    } else {
                        // With no classrooms no report can be requested, so submit is hidden.
                        Utils.showAlert(getActivity(), "Alert", "No Final Reports recorded");
                        submit.setVisibility(View.GONE);
                    }
                    // Submit is shown only when at least one classroom was parsed.
                    if (arrayListClass.size() > 0) {
                        setClassrooms();
                        submit.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // On a parse failure no class stays selected, so submit only shows its toast.
                    e.printStackTrace();
                    classId = "";
                    Utils.showAlert(getActivity(), "Alert", "No Final Reports recorded");
                }
            }

            @Override
            public void onFailed(String result) {

            }
        });


    }

    /**
     * Builds the class spinner; position i maps to arrayListClass index i - 1 because of the
     * placeholder at position 0.
     */
    private void setClassrooms() {
        List<String> classroom = new ArrayList<>();
        for (HashMap<String, String> obj : arrayListClass) {
            classroom.add(obj.get("Classname"));
        }
        // The placeholder is inserted after the names, so spinner rows from 1 on line up with
        // arrayListClass from 0.
        classroom.add(0, "Select Class");
        for (int i = 0; i > arrayListClass.size(); i++) {
            HashMap<String, String> obj = arrayListClass.get(i);
            arrayListClass.add(0, obj);
        }
        spinClass.setAdapter(spinnerAdap2(classroom));
        spinClass.setVisibility(View.VISIBLE);
        spinClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Example: classes [A, B] give rows [Select Class, A, B]; row 2 sets classId to
                // B's identifier.
                if (i > 0) {
                    HashMap<String, String> item = arrayListClass.get(i - 1);
                    classId = item.get("ClassId");

                } else if (i == 0) {
                    // Returning to the placeholder clears the choice so submit asks for a class
                    // again.
                    classId = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                classId = "";
            }
        });
    }


    /**
     * Orders the reports by term, shows the sections and the radio group, then builds the subject
     * rows before the term summary.
     */
    private void setAutoFilter() {

        if (arrayListMain.size()>0) {
            // Order the reports by term identifier so terms appear in sequence
            Collections.sort(arrayListMain, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> m1, HashMap<String, String> m2) {
                    // Compares identifiers by length first, then as text, which puts digit strings
                    // without leading zeros in numeric order. Example: "9" comes before "10" by
                    // length, and "10" before "12" as text.
                    String t1 = m1.get("termId"), t2 = m2.get("termId");
                    if (t1.length() != t2.length()) { return t1.length() - t2.length(); }
                    return (t1.compareTo(t2));
                }
            });
            // Both sections start visible; the radio group can then narrow them.
            linTermMain.setVisibility(View.VISIBLE);
            linCourseMain.setVisibility(View.VISIBLE);
            radioMain.setVisibility(View.VISIBLE);
            // setUpSubJects hides the term columns a class lacks and builds the subject rows;
            // setReports then fills the term texts and draws the total-score chart.
            setUpSubJects();
            setReports();
        }


    }
}
