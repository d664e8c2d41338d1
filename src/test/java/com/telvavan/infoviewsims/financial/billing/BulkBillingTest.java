package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.BulkStudentBillingFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FIN-03: bill many students at once, school-wide by classroom (hub › Bulk student billing). */
@RunWith(RobolectricTestRunner.class)
public class BulkBillingTest {

    private MainActivity main;
    private View view;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        TestApp.post("invoice_class_list", "[{\"School_Identifier\": 1, \"Classroom_Identifier\": 1, \"Classroom_Name\": \"Basic 4\"},"
                + " {\"School_Identifier\": 1, \"Classroom_Identifier\": 2, \"Classroom_Name\": \"Basic 5\"}]");
        main = Fin.hub();
        view = Fin.open(main, R.id.btnbulkstudentbilling, BulkStudentBillingFragment.class).requireView();
        TestApp.waitUntil(() -> TestApp.text(view, R.id.spcurrency).length() > 0);
        // "School wide" is enabled once the classrooms with billable items have loaded
        TestApp.waitUntil(() -> view.findViewById(R.id.rb1).isEnabled());
        view.findViewById(R.id.rb1).performClick();
        LinearLayout classes = view.findViewById(R.id.llselectstudents);
        TestApp.waitUntil(() -> classes.getChildCount() == 2);
    }

    @Test
    public void billsTheTickedClassrooms() {
        ((LinearLayout) view.findViewById(R.id.llselectstudents)).getChildAt(1).findViewById(R.id.tvname).performClick();
        view.findViewById(R.id.next).performClick();
        TestApp.pick(view, R.id.spschoolterm, R.id.imgschoolterm, "Term 1");
        TestApp.type(view, R.id.etduedate, "31/12/2027");
        TestApp.type(view, R.id.etcomment, "Term 2 fees");
        JsonObject bill = Fin.submit(view, R.id.btnsubmit, "class_bulk_billing");
        assertEquals("Student Bill", bill.get("Trasaction_Type").getAsString());
        assertEquals(201, bill.get("GL_Account_Type_Identifier").getAsInt());
        assertEquals("classroom", bill.get("Transaction_Scope").getAsString());
        assertEquals("[2]", bill.get("Classroom_Identifier").toString());
    }

    @Test
    public void refusesWithoutTermOrComment() {
        ((LinearLayout) view.findViewById(R.id.llselectstudents)).getChildAt(0).findViewById(R.id.tvname).performClick();
        view.findViewById(R.id.next).performClick();
        TestApp.type(view, R.id.etduedate, "31/12/2027");
        TestApp.type(view, R.id.spschoolterm, "");
        assertEquals(main.getString(R.string.select_school_term), Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.pick(view, R.id.spschoolterm, R.id.imgschoolterm, "Term 1");
        assertEquals("Enter " + main.getString(R.string.comments), Fin.clickForToast(view, R.id.btnsubmit));
        assertEquals(0, TestApp.server.records("class_bulk_billing").size());
    }
}
