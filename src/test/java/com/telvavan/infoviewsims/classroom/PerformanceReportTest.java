/*
 * Checks the class performance report against six classroom/performance records posted before
 * login: a Max, a Min and an Avg entry for each of two courses. termOneReport opens the report
 * with Term 1 picked once its spinners have loaded. Each test then filters by subject and
 * classroom, or by classroom and category, and reads the rows as text.
 */
package com.telvavan.infoviewsims.classroom;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.classroom.ClassPerformanceReport;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Class performance report: highest, average and lowest mark of a course in a class. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceReportTest {

    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // Each course gets one record per Pos value; the Avg records carry student 0 and an empty
        // first name.
        mark("Max", 1, "Kwame", "95", "Mathematics");
        mark("Min", 2, "Abena", "40", "Mathematics");
        mark("Avg", 0, "", "67.5", "Mathematics");
        mark("Max", 2, "Abena", "80", "English Language");
        mark("Min", 1, "Kwame", "60", "English Language");
        mark("Avg", 0, "", "70", "English Language");
        main = TestApp.login();
    }

    /**
     * The first name goes under the key Frist_Name as it stands, and Course_Identifier is 1 for
     * course names starting with Math and 2 otherwise.
     */
    private static void mark(String pos, int student, String first, String percent, String course) throws Exception {
        TestApp.post("classroom/performance", "{\"School_Term_Identifier\":1,\"Classroom_Identifier\":1,\"Pos\":\"" + pos + "\","
                + "\"Student_Identifier\":" + student + ",\"Frist_Name\":\"" + first + "\",\"Middle_Name\":\"\","
                + "\"Last_Name\":\"Boateng\",\"Percentage_Value\":\"" + percent + "\",\"Category\":\"Class Test\","
                + "\"Course_Name\":\"" + course + "\",\"Course_Identifier\":" + (course.startsWith("Math") ? 1 : 2) + "}");
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Classroom Management › Class performance report with Term 1 picked, once terms and classrooms have loaded. */
    private View termOneReport() {
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
        View v = Screens.tap(main, R.id.btnclassperformancereport, ClassPerformanceReport.class).getView();
        Spinner term = v.findViewById(R.id.spschoolterm);
        Spinner room = v.findViewById(R.id.spclassroom);
        // Both spinners must hold more than one entry before the term is picked.
        TestApp.waitUntil(() -> term.getCount() > 1 && room.getCount() > 1);
        Screens.pick(term, "Term 1");
        return v;
    }

    @Test
    public void reportShowsHighestAverageAndLowestPerCourse() {
        View v = termOneReport();
        // Subject is picked before classroom. The single row then shows the Max, Avg and Min
        // percentages as highest, average and lowest: 95, 67.5 and 40 for Mathematics.
        Screens.pick((Spinner) v.findViewById(R.id.spsubject), "Mathematics");
        Screens.pick((Spinner) v.findViewById(R.id.spclassroom), "Basic 4");
        ViewGroup rows = v.findViewById(R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        View maths = rows.getChildAt(0);
        assertEquals("Mathematics", text(maths, R.id.tvcourse));
        assertEquals("95", text(maths, R.id.tvhighestmark));
        assertEquals("67.5", text(maths, R.id.tvclassaverage));
        assertEquals("40", text(maths, R.id.tvlowestmark));
    }

    @Test
    public void categoryAloneFiltersTheReport() {
        View v = termOneReport();
        // No subject is picked; with the classroom and the Class Test category chosen, one row per
        // course appears, Mathematics first.
        Screens.pick((Spinner) v.findViewById(R.id.spclassroom), "Basic 4");
        Spinner category = v.findViewById(R.id.spcategory);
        TestApp.waitUntil(() -> category.getCount() > 1);
        Screens.pick(category, "Class Test");
        ViewGroup rows = v.findViewById(R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("Mathematics", text(rows.getChildAt(0), R.id.tvcourse));
    }
}
