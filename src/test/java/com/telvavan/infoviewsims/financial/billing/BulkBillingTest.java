package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.BulkStudentBillingFragment;
import com.telvavan.infoviewsims.fragment.financial.InvoiceBillReportFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Bill many students at once, school-wide by classroom or class-wide by student (hub › Bulk student billing). */
@RunWith(RobolectricTestRunner.class)
public class BulkBillingTest {

    private MainActivity main;
    private View view;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // as the setup screens store them: Basic 4 and Basic 5 each with Tuition (required) and Feeding (optional);
        // Kwame's own list (Tuition, Feeding less a sibling discount of 50) and Abena's (Tuition)
        for (int c = 1; c <= 2; c++) {
            TestApp.put("update_class_invoice_item", "{\"Classroom_Identifier\": [\"" + c + "\"], \"Class_Invoice_Data\": ["
                    + "{\"School_Invoice_Item_Identifier\": \"1\", \"Class_Amount\": " + (1400 + 100 * c) + ", \"Optional\": 0},"
                    + " {\"School_Invoice_Item_Identifier\": \"3\", \"Class_Amount\": 450, \"Optional\": 1}]}");
        }
        String tuition = "{\"School_Invoice_Item_Identifier\": 1, \"Optional\": 0}";
        TestApp.put("update_student_invoice_item", "[{\"Student_Identifier\": \"1\", \"Student_Invoice_Data\": [" + tuition
                + ", {\"School_Invoice_Item_Identifier\": 3, \"Optional\": 0, \"Discount_Amount\": 50, \"Discount_Description\": \"Sibling\"}]},"
                + " {\"Student_Identifier\": \"2\", \"Student_Invoice_Data\": [" + tuition + "]}]");
        main = Fin.hub();
        view = Fin.open(main, R.id.btnbulkstudentbilling, BulkStudentBillingFragment.class).requireView();
        TestApp.waitUntil(() -> TestApp.text(view, R.id.spcurrency).length() > 0);
        // "School wide" is enabled once the classrooms with billable items have loaded
        TestApp.waitUntil(() -> view.findViewById(R.id.rb1).isEnabled());
    }

    /** School wide: lists the classrooms with billable items. */
    private LinearLayout schoolWide() {
        view.findViewById(R.id.rb1).performClick();
        LinearLayout classes = view.findViewById(R.id.llselectstudents);
        TestApp.waitUntil(() -> classes.getChildCount() == 2);
        return classes;
    }

    /** The bill details, submitted to path; then "Review Bills" › yes: the invoice bill report's rows "name amount". */
    private String submitAndReview(String path) {
        view.findViewById(R.id.next).performClick();
        TestApp.pick(view, R.id.spschoolterm, R.id.imgschoolterm, "Term 1");
        TestApp.type(view, R.id.etduedate, "31/12/2027");
        TestApp.type(view, R.id.etcomment, "Term 2 fees");
        Fin.submit(view, R.id.btnsubmit, path);
        TestApp.waitUntil(() -> true);
        Dialog review = ShadowDialog.getLatestDialog();
        assertEquals("Review Bills", ((TextView) review.findViewById(R.id.btnheader)).getText().toString());
        review.findViewById(R.id.btnpos).performClick();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        LinearLayout rows = TestApp.awaitScreen(main, InvoiceBillReportFragment.class).requireView().findViewById(R.id.linearlayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.append(TestApp.text(rows.getChildAt(i), R.id.tvname)).append(' ').append(TestApp.text(rows.getChildAt(i), R.id.tvamount)).append('|');
        }
        return shown.toString();
    }

    /** Each student of the ticked Basic 4 and Basic 5 gets one bill of the items on their list (else the required ones). */
    @Test
    public void billsTheTickedClassrooms() {
        LinearLayout classes = schoolWide();
        classes.getChildAt(0).findViewById(R.id.tvname).performClick();
        classes.getChildAt(1).findViewById(R.id.tvname).performClick();
        String shown = submitAndReview("class_bulk_billing");
        assertEquals(shown, 3, shown.split("\\|").length);
        assertTrue(shown, shown.contains("Kwame Boateng GHS 1,900|") && shown.contains("Abena Boateng GHS 1,500|")
                && shown.contains("Yaw Boateng GHS 1,600|"));
    }

    /** Class wide: each ticked student of Basic 4 gets a bill of the items on their list, shown by the bill review. */
    @Test
    public void billsTheTickedStudents() {
        view.findViewById(R.id.rb2).performClick();
        TestApp.pick(view, R.id.spclassroom, R.id.imgclassroom, "Basic 4");
        LinearLayout students = view.findViewById(R.id.llselectstudents);
        TestApp.waitUntil(() -> students.getChildCount() == 2);
        TestApp.pick(view, R.id.spcurrency, R.id.imgcurrency, "GHS");
        students.getChildAt(0).findViewById(R.id.tvname).performClick();
        students.getChildAt(1).findViewById(R.id.tvname).performClick();
        String shown = submitAndReview("bulk_billing");
        assertTrue(shown, shown.contains("Kwame Boateng GHS 1,900|") && shown.contains("Abena Boateng GHS 1,500|"));
    }

    /** Class wide with "Apply advance payments" while the student holds no advance: the bills are posted once. */
    @Test
    public void postsOnceWhenNoAdvanceIsHeld() {
        view.findViewById(R.id.rb2).performClick();
        TestApp.pick(view, R.id.spclassroom, R.id.imgclassroom, "Basic 4");
        LinearLayout students = view.findViewById(R.id.llselectstudents);
        TestApp.waitUntil(() -> students.getChildCount() == 2);
        TestApp.pick(view, R.id.spcurrency, R.id.imgcurrency, "GHS");
        students.getChildAt(0).findViewById(R.id.tvname).performClick();
        view.findViewById(R.id.next).performClick();
        view.findViewById(R.id.chkadvance).performClick();
        TestApp.pick(view, R.id.spschoolterm, R.id.imgschoolterm, "Term 1");
        TestApp.type(view, R.id.etduedate, "31/12/2027");
        TestApp.type(view, R.id.etcomment, "Term 2 fees");
        Fin.submit(view, R.id.btnsubmit, "bulk_billing");
        TestApp.settle();
        assertEquals(1, TestApp.server.records("bulk_billing").size());
    }

    /** Class wide, "Select all" before a classroom is picked: there is no one to tick and the screen stays. */
    @Test
    public void selectAllBeforeAClassroom() {
        view.findViewById(R.id.chkselectall).performClick();
        TestApp.settle();
        assertEquals(0, ((LinearLayout) view.findViewById(R.id.llselectstudents)).getChildCount());
        assertSame(BulkStudentBillingFragment.class, TestApp.screen(main).getClass());
    }

    @Test
    public void refusesWithoutTermOrComment() {
        schoolWide().getChildAt(0).findViewById(R.id.tvname).performClick();
        view.findViewById(R.id.next).performClick();
        TestApp.type(view, R.id.etduedate, "31/12/2027");
        TestApp.type(view, R.id.spschoolterm, "");
        assertEquals(main.getString(R.string.select_school_term), Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.pick(view, R.id.spschoolterm, R.id.imgschoolterm, "Term 1");
        assertEquals("Enter " + main.getString(R.string.comments), Fin.clickForToast(view, R.id.btnsubmit));
        assertEquals(0, TestApp.server.records("class_bulk_billing").size());
    }
}
