/*
 * Fetches BECE prediction reports for one student, lists each predicted course with a grade band
 * and an accuracy bar, predicts an overall aggregate and charts the predicted scores. getAdvisor
 * requests the reports and setAdvisor flattens each report's course details into arrayListMain.
 * setCourses then rebuilds every row from that list, calling newCalc for accuracy, getAggregate or
 * calcOther for the aggregate, and setChart at the end. The aggregate and accuracy totals live in
 * fields that setCourses zeroes before each rebuild and that its helpers add to while it loops.
 * arrayLabel is set by setChart and read by both the chart's selection listener and
 * myXaxisFormatter.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.Parent_advisor_detail;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BECE_Forcaster extends BaseFragment {


    private Spinner spinFrom, spinTo;
    private LinearLayout linearGeneral, linearMain, linButton, linMainMain, linAgg;
    private String studentID, studentName;
    /**
     * One map per course detail. setAdvisor appends to it for every report in a response, and it
     * is cleared only when a new response is parsed; setCourses reads the whole list each time.
     */
    private ArrayList<HashMap<String, String>> arrayListMain = new ArrayList<>();
    private UserPreference userPref;

    /**
     * Running sums and counts of predicted grades per core subject. The check flags become 1 once
     * a subject is seen, so setCourses can add 9 for each core subject that never appeared.
     */
    private int aggGrade = 0, aggCount = 0, aggGradeEng = 0, aggCountEng = 0, aggGradeMat = 0, aggCountMat = 0, aggGradeSoc = 0, aggCountSoc = 0;
    /**
     * aggOther1 and aggOther2 hold the two lowest elective grades, with 0 meaning empty, and
     * otherCheck counts how many electives were seen.
     */
    private int aggGradeSci = 0, aggCountSci = 0, aggOther1 = 0, aggOther2 = 0, engCheck = 0, mathcheck = 0, sciCheck = 0, socCheck = 0, otherCheck = 0;
    private Button submit;
    private TextView aggMess, score;
    private List<String> arrayLabel;
    /**
     * Sum of per-course accuracy levels from newCalc and the number of courses added, averaged in
     * setCourses to give the overall accuracy.
     */
    private int sumAggAcc = 0, aggAccCount = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The bundle is expected to carry "Student ID" and "Student Name", which onCreateView reads.
     */
    public static BECE_Forcaster getInstance(Bundle bundle) {
        BECE_Forcaster fragment = new BECE_Forcaster();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_bece_forcaster_layout, container, false);
        setTitle("BECE Forecaster");
        userPref = new UserPreference(getActivity());
        linearGeneral = (LinearLayout) view.findViewById(R.id.linGeneral);
        linearMain = (LinearLayout) view.findViewById(R.id.linPAMain);
        spinFrom = (Spinner) view.findViewById(R.id.spinFromClass);
        spinTo = (Spinner) view.findViewById(R.id.spinToClass);
        linButton = (LinearLayout) view.findViewById(R.id.linPAButton);
        aggMess = (TextView) view.findViewById(R.id.txtAggregateMess);
        submit = (Button) view.findViewById(R.id.btnPASubmit);
        linMainMain = (LinearLayout) view.findViewById(R.id.linAdvisorMain);
        score = (TextView) view.findViewById(R.id.txtAdvisorScore);
        linAgg = (LinearLayout) view.findViewById(R.id.linAggAdvisor);

        // Without arguments the fragment pops itself off the back stack.
        Bundle bundle = getArguments();
        if (bundle != null) {
            studentID = bundle.getString("Student ID");
            studentName = bundle.getString("Student Name");
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }

        // The result area stays hidden until a request succeeds with at least one report;
        // getAdvisor then shows it and hides the button bar.
        linMainMain.setVisibility(View.GONE);

        // Runs the request once on creation; the submit button repeats it, and each successful
        // response rebuilds the rows from scratch.
        getAdvisor(view);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAdvisor(view);
            }
        });

        // A long press clears the course and score text written by the chart's selection listener;
        // returning false leaves the event unconsumed.
        score.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                score.setText("");
                return false;
            }
        });


        return view;
    }

    /**
     * Animates the bar from 0 to mProg over three seconds at a constant rate, then tints it.
     * mutate() gives this bar its own drawable state, so the tint does not carry over to other
     * bars inflated from the same resource.
     */
    private void startAnimation(ProgressBar progressBar, int mProg, int color) {
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, mProg);
        animation.setDuration(3000);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();

        Drawable drawable = progressBar.getProgressDrawable().mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(drawable);
        progressBar.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
    }

    /**
     * Requests all reports for studentID, passing the URL under the "url" key of the parameter
     * map. A body of exactly "[]" means there are no reports, and only an alert is shown.
     */
    private void getAdvisor(final View view) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("url", Constant.URL + "parent_advisor?student_id=" + studentID);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, parameters, true, "Please wait whilst our AI processes your data......", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {

                if (result.equals("[]")) {
                    Utils.showAlert(getActivity(), "Alert", "Sorry. " + studentName + " is not currently eligible " +
                            "for this feature. Please contact Admin for more deatils");
                } else {
                    try {
                        JSONArray advisorArray = new JSONArray(result);
                        // Cleared here so a repeated request does not add to the previous
                        // response's courses.
                        arrayListMain.clear();
                        if (advisorArray.length() > 0) {
                            for (int i = 0; i < advisorArray.length(); i++) {
                                JSONObject jsonObject = advisorArray.getJSONObject(i);
                                HashMap<String, String> keyValue = new HashMap<String, String>();
                                keyValue.put("adviserId", jsonObject.getString("Parent_Advisor_Report_Identifier"));
                                keyValue.put("avg_Score", jsonObject.getString("Average_Score"));
                                keyValue.put("avg_Grade", jsonObject.getString("Average_Grade"));
                                keyValue.put("comment", jsonObject.getString("Comments"));
                                keyValue.put("status", jsonObject.getString("Parent_Advisor_Status"));
                                keyValue.put("created_Date", jsonObject.getString("Created_Datetime"));
                                keyValue.put("created_By", jsonObject.getString("Created_By"));
                                keyValue.put("Courses", jsonObject.getString("Parent_Advisor_Details"));
                                // Only reports whose details string is non-empty and not "[]" are
                                // expanded. setAdvisor rebuilds the views after each such report,
                                // so with two reports the rows are built twice, the second time
                                // from both reports' courses.
                                if (!keyValue.get("Courses").isEmpty() && keyValue.get("Courses") != null && !keyValue.get("Courses").equals("[]")) {
                                    setAdvisor(keyValue.get("Courses"), view);
                                }
                            }
                        }
                        // Reached after every report has been processed, including when none had
                        // details.
                        linMainMain.setVisibility(View.VISIBLE);
                        linButton.setVisibility(View.GONE);
                    } catch (Exception e) {
                        Utils.showAlert(getContext(), "Alert", "No Excess payment found");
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
     * Appends each course detail of one report to arrayListMain, keeping the raw GES transcript
     * JSON under "ges_recs" for setCourses and the detail dialog. A parse failure, or a list that
     * is still empty afterwards, shows the not-eligible alert instead of building rows.
     */
    private void setAdvisor(String advisorStr, View view) {
        try {
            JSONArray detailArray = new JSONArray(advisorStr);
            if (detailArray.length() > 0) {
                for (int i = 0; i < detailArray.length(); i++) {
                    JSONObject detailObj = detailArray.getJSONObject(i);
                    HashMap<String, String> keyVal = new HashMap<String, String>();
                    keyVal.put("detailId", detailObj.getString("Parent_Advisor_Detail_Identifier"));
                    keyVal.put("course_id", detailObj.getString("Course_Identifier"));
                    keyVal.put("transcript_id", detailObj.getString("Student_Transcript_Identifier"));
                    keyVal.put("score", detailObj.getString("Predicted_Score"));
                    keyVal.put("grade", detailObj.getString("Predicted_Grade"));
                    keyVal.put("accuracy", detailObj.getString("Accruracy_Level"));
                    keyVal.put("detail_status", detailObj.getString("Parent_Advisor_Detail_Status"));
                    keyVal.put("created_date", detailObj.getString("Created_Datetime"));
                    keyVal.put("created_by", detailObj.getString("Created_By"));
                    keyVal.put("ges_recs", detailObj.getString("GES_Student_Transcript_Detail"));
                    arrayListMain.add(keyVal);
                }
            }
            if (arrayListMain.size() > 0) {
                setCourses(view);
            } else {
                Utils.showAlert(getActivity(), "Alert", "Sorry. " + studentName + " is not currently eligible " +
                        "for this feature. Please contact Admin for more details");
            }
        } catch (Exception e) {
            Utils.showAlert(getActivity(), "Alert", "Sorry. " + studentName + " is not currently eligible " +
                    "for this feature. Please contact Admin for more details");
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds every course row from arrayListMain and recomputes the aggregate, accuracy and
     * chart. The counters are zeroed first because the helpers only ever add to them.
     */
    private void setCourses(View view) {

        linearMain.removeAllViews();
        aggGrade = aggGradeEng = aggCountEng = aggGradeMat = aggCountMat = aggGradeSoc = aggCountSoc = 0;
        aggGradeSci = aggCountSci = aggOther1 = aggOther2 = engCheck = mathcheck = sciCheck = socCheck = otherCheck = 0;
        sumAggAcc = aggAccCount = 0;
        List<String> listCourse = new ArrayList<>();
        List<Integer> listGrade = new ArrayList<>();
        List<String> listPercent = new ArrayList<>();

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < arrayListMain.size(); i++) {
            View vMAin = layoutInflater.inflate(R.layout.layout_parent_advisor_main, linearMain, false);
            TextView courseName = (TextView) vMAin.findViewById(R.id.txtPACourseName);
            TextView txtGrade = (TextView) vMAin.findViewById(R.id.txtPAGrade);
            ProgressBar progressBarAcc = (ProgressBar) vMAin.findViewById(R.id.progressAdvisorAccruacy);
            TextView txtPercent = (TextView) vMAin.findViewById(R.id.txtPAAccruacyNum);

            final HashMap<String, String> keyVal = arrayListMain.get(i);

            String grade;
            // A grade that comes back as the text null is treated as 9, the worst grade.
            if (!keyVal.get("grade").toLowerCase().equals("null")) {
                grade = keyVal.get("grade");
            } else {
                grade = "9";
            }
            txtGrade.setText(grade);
            // Shows a band around the grade, kept within 1 to 9. Grades 1 or 2 show "1 - 3", 8 or
            // 9 show "7 - 9", and 5 shows "4 - 6".
            if (Integer.parseInt(grade) < 3) {
                txtGrade.setText("1 - 3");
            } else if (Integer.parseInt(grade) > 7) {
                txtGrade.setText("7 - 9");
            } else {
                int range1 = Integer.parseInt(grade) - 1;
                int range2 = Integer.parseInt(grade) + 1;
                txtGrade.setText(range1 + " - " + range2);
            }

            // The colour follows the grade itself, not the band: up to 2 is green, 3 to 5 is blue,
            // and 6 and above is red.
            if (Integer.parseInt(grade) <= 2)
                txtGrade.setBackgroundResource(R.drawable.pa_green);
            else if (Integer.parseInt(grade) > 2 && Integer.parseInt(grade) <= 5)
                txtGrade.setBackgroundResource(R.drawable.pa_blue);
            else
                txtGrade.setBackgroundResource(R.drawable.pa_red);

            // If the transcript JSON fails to parse, the row is still added but has no course name
            // or accuracy, and it is left out of the chart and the aggregate.
            try {
                JSONObject gesObj = new JSONObject(keyVal.get("ges_recs"));
                HashMap<String, String> gesKeyVal = new HashMap<String, String>();
                gesKeyVal.put("courseName", gesObj.getString("Course_Name"));
                gesKeyVal.put("p6_Avg", gesObj.getString("Primary_6_Avg_Calculated_Total_Marks"));
                gesKeyVal.put("j1_Avg", gesObj.getString("JHS_1_Avg_Calculated_Total_Marks"));
                gesKeyVal.put("j2_Avg", gesObj.getString("JHS_2_Avg_Calculated_Total_Marks"));
                gesKeyVal.put("j3_Avg", gesObj.getString("JHS_3_Avg_Calculated_Total_Marks"));
                gesKeyVal.put("mock_Avg", gesObj.getString("Average_Mock"));
                courseName.setText(gesKeyVal.get("courseName"));
                newCalc(gesKeyVal.get("p6_Avg"), gesKeyVal.get("j1_Avg"), gesKeyVal.get("j2_Avg"), gesKeyVal.get("j3_Avg"), gesKeyVal.get("mock_Avg"), txtPercent, progressBarAcc);

                // Only courses with a predicted score go to the chart, because setChart parses
                // each score as a number.
                if (!keyVal.get("score").toLowerCase().equals("null")) {
                    listCourse.add(gesKeyVal.get("courseName"));
                    listGrade.add(Integer.parseInt(grade));
                    listPercent.add(keyVal.get("score"));
                }

                // Subjects are matched by name in this order, so a name containing "eng" counts as
                // English even if it also contains "math", and any name starting with "int" counts
                // as science. A name that matches no core subject is an elective.
                if (gesKeyVal.get("courseName").toLowerCase().contains("eng") || gesKeyVal.get("courseName").toLowerCase().startsWith("eng") || gesKeyVal.get("courseName").toLowerCase().endsWith("eng")) {
                    engCheck = 1;
                    getAggregate(gesKeyVal.get("courseName"), aggCountEng, Integer.parseInt(grade), aggCountEng);
                } else if (gesKeyVal.get("courseName").toLowerCase().contains("math") || gesKeyVal.get("courseName").toLowerCase().startsWith("math") || gesKeyVal.get("courseName").toLowerCase().endsWith("math")) {
                    mathcheck = 1;
                    getAggregate(gesKeyVal.get("courseName"), aggCountMat, Integer.parseInt(grade), aggCountMat);
                } else if (gesKeyVal.get("courseName").toLowerCase().contains("integrated science") || gesKeyVal.get("courseName").toLowerCase().startsWith("int")) {
                    sciCheck = 1;
                    getAggregate(gesKeyVal.get("courseName"), aggCountSci, Integer.parseInt(grade), aggCountSci);
                } else if (gesKeyVal.get("courseName").toLowerCase().contains("social studies")) {
                    socCheck = 1;
                    getAggregate(gesKeyVal.get("courseName"), aggCountSoc, Integer.parseInt(grade), aggCountSoc);
                } else {
                    // Electives are only counted and ranked here; calcOther keeps the two lowest
                    // grades.
                    otherCheck++;
                    calcOther(Integer.parseInt(grade));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            vMAin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each row opens the detail dialog with that course's raw transcript JSON, its
                    // predicted score and the grade as received, not the 9 substituted above.
                    Parent_advisor_detail.showDetail(getActivity(), linearGeneral, keyVal.get("ges_recs"), keyVal.get("score"), keyVal.get("grade"));
                }
            });

            linearMain.addView(vMAin);
        }

        // At this point aggGrade is the sum of the integer average grades of the core subjects
        // seen, last set by getAggregate; the two lowest elective grades are added to it. Example:
        // English 2, Maths 3, Science 4, no Social Studies and electives 6, 4, 5 give 9 + 4 + 5 =
        // 18, and 27 once the missing subject is added.
        aggGrade = aggGrade + aggOther1 + aggOther2;
        // Missing core subjects and missing electives count as the worst grade (9)
        if (engCheck == 0)
            aggGrade = aggGrade + 9;
        if (mathcheck == 0)
            aggGrade = aggGrade + 9;
        if (sciCheck == 0)
            aggGrade = aggGrade + 9;
        if (socCheck == 0)
            aggGrade = aggGrade + 9;
        // No electives adds two worst grades. One elective adds one, because aggOther2 is still 0
        // in that case.
        if (otherCheck == 0)
            aggGrade = aggGrade + 18;
        if (otherCheck == 1)
            aggGrade = aggGrade + 9;
        if (otherCheck > 2)
            otherCheck = 2;

        int accLevel = 30;
        // Guards the division when no course reached newCalc; the average is then 0 and the level
        // is 30.
        if (aggAccCount == 0)
            aggAccCount = 1;
        int avgAggAcc = sumAggAcc / aggAccCount;
        // The average is banded to the same levels newCalc uses: 85 or more gives 85, 70 to 84
        // gives 70, 50 to 69 gives 50, and below 50 gives 30. Example: rows at 85, 70 and 50
        // average 205 / 3 = 68, so the level is 50 with a white box.
        if (avgAggAcc >= 85) {
            accLevel = 85;
            linAgg.setBackgroundResource(R.drawable.button_shape_green);
        } else if (avgAggAcc >= 70 && avgAggAcc < 85) {
            accLevel = 70;
            linAgg.setBackgroundResource(R.drawable.button_shape_green);
        } else if (avgAggAcc >= 50 && avgAggAcc <= 70) {
            accLevel = 50;
            linAgg.setBackgroundResource(R.drawable.button_shape_white);
        } else if (avgAggAcc < 50) {
            accLevel = 30;
            linAgg.setBackgroundResource(R.drawable.button_shape_red);
        }

        // The message offers the aggregate and one on either side, so an aggregate of 27 reads 26,
        // 27 or 28.
        String aggMessExp = "Based on our proprietary artificial intelligence algorithm and analytics, we predict " +
                "that " + studentName + " will have an aggregate of either : " +
                (aggGrade - 1) + ", " + aggGrade + " or " + (aggGrade + 1) + " with an accuracy level of " + accLevel + "%";
        aggMess.setText(aggMessExp);
        setChart(listCourse, listGrade, listPercent, view);
    }

    /**
     * Rates how complete a course's history is from the Primary 6, JHS 1 to 3 and mock averages.
     * The number of them given as the text null sets the level: none gives 85, one gives 70, two
     * gives 50, and three or more give 30. The level is added to the running sum read by
     * setCourses, and it drives the bar and its colour.
     */
    private void newCalc(String p6, String j1, String j2, String j3, String mock, TextView txtPercent, ProgressBar progressBar) {
        List<String> list = new ArrayList<>();
        list.add(0, p6);
        list.add(1, j1);
        list.add(2, j2);
        list.add(3, j3);
        list.add(4, mock);

        int countNull = 0;
        int myAcc = 30, color = Color.RED;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).toLowerCase().equals("null"))
                countNull++;
        }

        if (countNull == 0) {
            myAcc = 85;
            txtPercent.setText(myAcc + "");
            color = Color.rgb(123, 190, 11);
        } else if (countNull == 1) {
            myAcc = 70;
            txtPercent.setText(myAcc + "");
            color = Color.rgb(123, 190, 11);
        } else if (countNull == 2) {
            myAcc = 50;
            txtPercent.setText(myAcc + "");
            color = Color.rgb(111, 166, 230);
        } else if (countNull > 2) {
            myAcc = 30;
            txtPercent.setText(myAcc + "");
            color = Color.rgb(231, 37, 37);
        }
        // Each call adds exactly one level and one count, so the average in setCourses is taken
        // over every course whose transcript parsed.
        sumAggAcc = sumAggAcc + myAcc;
        aggAccCount++;
        startAnimation(progressBar, myAcc, color);
    }

    /**
     * Plots one bar per course that had a score. Each bar's x value equals its index in listCourse
     * and listPercent, and the selection listener relies on that to look up the label and the
     * score.
     */
    private void setChart(List<String> listCourse, List<Integer> listGrade, List<String> listPercent, View view) {

        List<Float> finalGradeList = new ArrayList<>();

        BarChart barChart = (BarChart) view.findViewById(R.id.piePA);
        ArrayList<BarEntry> data = new ArrayList<BarEntry>();
        // Replaced on every call before myXaxisFormatter is built, because the formatter's field
        // initialiser reads its size.
        arrayLabel = new ArrayList<>();
        for (int i = 0; i < listGrade.size(); i++) {
            data.add(i, new BarEntry(i, Float.parseFloat(listPercent.get(i))));
            arrayLabel.add(i, listCourse.get(i));
            finalGradeList.add(Float.parseFloat(listPercent.get(i)));
        }

        IAxisValueFormatter axisValueFormatter;
        BarDataSet bardataset = new BarDataSet(data, "");
        barChart.setData(new BarData(bardataset));
        barChart.getDescription().setText("");
        barChart.animateXY(1000, 1000);

        barChart.getAxisRight().setEnabled(false);
        barChart.getLegend().setEnabled(false);

        // Bars are coloured by score: 80 or more is green, 51 up to 80 is blue, and below 51 is
        // red, so 50.5 is red.
        int[] mColor = new int[finalGradeList.size()];
        for (int i = 0; i < finalGradeList.size(); i++) {
            if (finalGradeList.get(i) >= 80) {
                mColor[i] = Color.rgb(123, 190, 11);
            } else if (finalGradeList.get(i) >= 51 && finalGradeList.get(i) < 80) {
                mColor[i] = Color.rgb(111, 166, 230);
            } else if (finalGradeList.get(i) < 51) {
                mColor[i] = Color.rgb(231, 37, 37);
            }
        }

        bardataset.setColors(mColor);

        String[] days = new String[listCourse.size()];
        for (int i = 0; i < listCourse.size(); i++) {
            days[i] = listCourse.get(i);
        }

        XAxis xAxis = barChart.getXAxis();
        axisValueFormatter = new myXaxisFormatter(days);
        xAxis.setValueFormatter(axisValueFormatter);
        xAxis.setGranularity(1f);
        xAxis.setGridColor(Color.WHITE);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // With the axis disabled, the course names set through the formatter are not drawn; they
        // appear only through the selection listener.
        xAxis.setEnabled(false);

        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, Highlight highlight) {
                // Writes the selected bar's course and score, for example "Maths : 72%", into the
                // score line that a long press clears.
                score.setText(arrayLabel.get((int) entry.getX()) + " : " + listPercent.get((int) entry.getX()) + "%");
            }

            @Override
            public void onNothingSelected() {

            }
        });
    }

    /**
     * Maps an axis value to a label by truncating it to an index into mValues2, so the value must
     * lie between 0 and the number of labels minus one.
     */
    public class myXaxisFormatter implements IAxisValueFormatter {
        /**
         * Reads the outer arrayLabel, so that list must already be set when a formatter is
         * created.
         */
        String[] mValues2 = new String[arrayLabel.size()];

        /**
         * This constructor replaces the fragment's arrayLabel with the given list.
         */
        public myXaxisFormatter(ArrayList<String> mValues) {
            arrayLabel = mValues;
        }

        public myXaxisFormatter(String[] mValues) {
            mValues2 = new String[arrayLabel.size()];
            mValues2 = mValues;

        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            for (int i = 0; i < arrayLabel.size(); i++) {
                float num = value;
                String number = String.valueOf(num);
                String[] splited = number.split("\\.");
            }
            // The cast truncates, so a value of 2.7 selects the third label.
            return mValues2[(int) value];
        }

    }

    /**
     * The subject is chosen again here by name, with the same tests as setCourses, and the
     * aggCount and number arguments are not read.
     */
    private void getAggregate(String course, int aggCount, int grade, int number) {

        // Each call adds one grade to a single subject's sum and count, then recomputes aggGrade
        // from all four subjects.
        if (course.toLowerCase().contains("eng")) {
            aggCountEng++;
            aggGradeEng = aggGradeEng + grade;
        } else if (course.toLowerCase().contains("math")) {
            aggCountMat++;
            aggGradeMat = aggGradeMat + grade;

        } else if (course.toLowerCase().contains("integrated science") || course.toLowerCase().startsWith("int")) {
            aggCountSci++;
            aggGradeSci = aggGradeSci + grade;
        } else if (course.toLowerCase().contains("social studies")) {
            aggCountSoc++;
            aggGradeSoc = aggGradeSoc + grade;
        }

        // A subject not yet seen has a sum of 0; dividing by 1 instead of its zero count makes it
        // add 0.
        int tAggCountEng = aggCountEng, tAggCountMat = aggCountMat, tAggCountSoc = aggCountSoc, tAggCountSci = aggCountSci;
        if (aggCountEng == 0) {
            tAggCountEng = 1;
        }
        if (aggCountMat == 0) {
            tAggCountMat = 1;
        }
        if (aggCountSci == 0) {
            tAggCountSci = 1;
        }
        if (aggCountSoc == 0) {
            tAggCountSoc = 1;
        }

        // Integer division floors each average: English grades 2 and 3 sum to 5, and 5 / 2
        // contributes 2.
        aggGrade = (aggGradeEng / tAggCountEng) + (aggGradeMat / tAggCountMat) + (aggGradeSci / tAggCountSci) + (aggGradeSoc / tAggCountSoc);
    }


    /**
     * Keeps up to two elective grades, with 0 meaning an empty slot. A grade lower than aggOther1
     * replaces it, and the old aggOther1 moves to aggOther2. Otherwise the grade fills aggOther2
     * or replaces it if lower. For example, 6, 4, 5 gives aggOther1 = 4 and aggOther2 = 5.
     */
    private void calcOther(int aggGrade) {
        // The parameter aggGrade shadows the field of the same name, so the running aggregate is
        // not touched here.
        if (aggOther1 == 0) {
            aggOther1 = aggGrade;
        } else {
            // A new lowest grade pushes out the previous second value: 5, 3, 2 ends with aggOther1
            // = 2 and aggOther2 = 3.
            if (aggGrade < aggOther1) {
                aggOther2 = aggOther1;
                aggOther1 = aggGrade;
            } else {
                if (aggOther2 == 0) {
                    aggOther2 = aggGrade;
                } else {
                    // A grade between the two slots replaces the second one; a grade equal to or
                    // above it is dropped.
                    if (aggGrade < aggOther2) {
                        aggOther2 = aggGrade;
                    }
                }
            }
        }
    }
}
