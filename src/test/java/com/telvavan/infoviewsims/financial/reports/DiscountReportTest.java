/*
 * Checks that the bill-discount report lists the students of one classroom in a date range, and
 * that tapping a student opens their discount lines. discount builds one student record whose
 * Discount_Details carries the lines exactly as the caller wrote them. basic4Rows runs the shared
 * classroom pick and search, then waits for rows. Each test seeds discount_report first, then
 * opens the report and searches.
 */
package com.telvavan.infoviewsims.financial.reports;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.financial.BillDiscountReport;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bill-discount report for a classroom and date range. */
public class DiscountReportTest extends FinanceTestBase {

    /**
     * Student_Identifier is set to the classroom number, so each classroom gets its own student.
     * The items string goes in as Discount_Details, "[]" for no lines.
     */
    private static String discount(int classroom, String first, String items) {
        return rec("School_Identifier", 1, "Classroom_Identifier", classroom, "Student_Identifier", classroom,
                "First_Name", first, "Middle_Name", "", "Last_Name", "Boateng",
                "Created_Date", "2026-10-01T00:00:00.000Z", "Discount_Details", items);
    }

    /** Basic 4's discounts from September to December, once rows are listed. */
    private LinearLayout basic4Rows() throws Exception {
        // The item click listener is called directly with no views and position 0, as if the first
        // suggestion were tapped.
        AutoCompleteTextView classroom = view(R.id.class_dropdown);
        classroom.setText("Basic 4");
        classroom.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        ((EditText) view(R.id.startdate)).setText("01/09/2026");
        ((EditText) view(R.id.end_date)).setText("31/12/2026");
        press(R.id.subfind);
        // Rows are added after the search answer comes back, so the test waits until at least one
        // is listed.
        LinearLayout rows = view(R.id.Xlayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        return rows;
    }

    @Test
    public void classroomDiscountsAreListedWithTheirItems() throws Exception {
        // Two students are seeded, in classrooms 1 and 2. Only the one in the chosen classroom is
        // expected to be listed.
        TestApp.post("discount_report", arr(discount(1, "Kwame", "[{\"GL_Item_Name\":\"Tuition\",\"Total_Line_Item_Amount\":\"1500\","
                        + "\"Discount\":\"10%\",\"Discounted_Amount\":\"1350\"},{\"GL_Item_Name\":\"Feeding\","
                        + "\"Total_Line_Item_Amount\":\"450\",\"Discount\":\"50\",\"Discounted_Amount\":\"400\"}]"),
                discount(2, "Yaw", "[]")));
        // FinancialReportsFragment always hides its "Discount report" button (first-commit code, kept);
        // performClick() runs the program's own click listener on it, which still opens the report.
        report(R.id.btndiscountreport, BillDiscountReport.class);
        LinearLayout rows = basic4Rows();
        idle();
        assertEquals(1, rows.getChildCount());
        // The doubled space sits where the empty middle name falls between the first and last
        // names.
        assertEquals("Kwame  Boateng", ((TextView) rows.getChildAt(0).findViewById(R.id.Sname)).getText().toString());
        // The ISO creation time is shown as a day/month/year date.
        assertEquals("01/10/2026", ((TextView) rows.getChildAt(0).findViewById(R.id.date)).getText().toString());
        // Tapping the row opens an alert whose details layout holds one child per discount line,
        // in the order seeded.
        rows.getChildAt(0).performClick();
        AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout lines = items.findViewById(R.id.details);
        assertEquals(2, lines.getChildCount());
        // The second line is Feeding: amount 450, a flat discount of 50, and 400 left after it.
        // All four fields are shown as the strings seeded.
        assertEquals("Feeding", ((TextView) lines.getChildAt(1).findViewById(R.id.txt_name)).getText().toString());
        assertEquals("450", ((TextView) lines.getChildAt(1).findViewById(R.id.txt_amount)).getText().toString());
        assertEquals("400", ((TextView) lines.getChildAt(1).findViewById(R.id.txt_discounted_amount)).getText().toString());
        assertEquals("50", ((TextView) lines.getChildAt(1).findViewById(R.id.txt_discount)).getText().toString());
    }

    /** A student's row shows the discount and the discounted amount each in its own column. */
    @Test
    public void rowShowsDiscountAndDiscountedAmount() throws Exception {
        // Here the amount, discount and discounted amount sit on the student record itself and
        // Discount_Details is empty, so the row's columns must come from these top-level fields.
        TestApp.post("discount_report", arr(rec("School_Identifier", 1, "Classroom_Identifier", 1, "Student_Identifier", 1,
                "First_Name", "Kwame", "Middle_Name", "", "Last_Name", "Boateng", "Created_Date", "2026-10-01T00:00:00.000Z",
                "Total_Line_Item_Amount", "1500", "Discount", "150", "Discounted_Amount", "1350", "Discount_Details", "[]")));
        report(R.id.btndiscountreport, BillDiscountReport.class);
        LinearLayout rows = basic4Rows();
        assertEquals("150", ((TextView) rows.getChildAt(0).findViewById(R.id.discount)).getText().toString());
        assertEquals("1350", ((TextView) rows.getChildAt(0).findViewById(R.id.discount_amount)).getText().toString());
    }
}
