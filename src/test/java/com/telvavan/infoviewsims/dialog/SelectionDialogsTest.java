package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.financial.reports.FinanceTestBase;
import com.telvavan.infoviewsims.fragment.financial.SelectiveOnDemand;

import org.junit.Test;

/** The pickers of Selective on-demand payment (hub): the chosen entries come back to the screen and go into the charge. */
public class SelectionDialogsTest extends FinanceTestBase {

    /** Students scope → SelectStudentDialogFragment: the ticked student names the button and is the one charged. */
    @Test
    public void studentPickerChargesTheChosenStudent() {
        fromHub(R.id.btnselectiveondemand, SelectiveOnDemand.class);
        ((RadioButton) view(R.id.rb2)).setChecked(true);
        pick(current().requireView(), R.id.spclassroom, R.id.imgclassroom, "Basic 4");
        idle();
        String chosen = choose(SelectStudentDialogFragment.class);
        assertTrue(chosen, chosen.contains("Kwame"));
        JsonObject sent = pay();
        assertEquals("Classroom", sent.get("Transaction_Scope").getAsString());
        assertEquals("[1]", sent.get("Student_Identifier").toString());
    }

    /** Groups scope → SelectMultipleGroupsDialogFragment: the one student group ticked is all of them, and is the one charged. */
    @Test
    public void groupPickerChargesTheChosenGroup() {
        fromHub(R.id.btnselectiveondemand, SelectiveOnDemand.class);
        ((RadioButton) view(R.id.rb3)).setChecked(true);
        assertEquals(main.getString(R.string.allgroups), choose(SelectMultipleGroupsDialogFragment.class));
        JsonObject sent = pay();
        assertEquals("Group", sent.get("Transaction_Scope").getAsString());
        assertEquals("[1]", sent.get("School_Group_Identifier").toString());
    }

    /** Groups scope, one group ticked → its students (SelectStudentDialogFragment): its one student ticked is all of them, and is the one charged. */
    @Test
    public void oneGroupsStudentPickerChargesTheChosenStudent() {
        fromHub(R.id.btnselectiveondemand, SelectiveOnDemand.class);
        ((RadioButton) view(R.id.rb3)).setChecked(true);
        choose(SelectMultipleGroupsDialogFragment.class);
        TestApp.waitUntil(() -> view(R.id.btnselectstudents).getVisibility() == View.VISIBLE);
        press(R.id.btnselectstudents);
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SelectStudentDialogFragment
                && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        View d = main.getSupportFragmentManager().findFragmentByTag("dialog").requireView();
        LinearLayout rows = d.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.chkitem).performClick();
        d.findViewById(R.id.btndone).performClick();
        idle();
        assertEquals(main.getString(R.string.allstudents), text(R.id.btnselectstudents));
        JsonObject sent = pay();
        assertEquals("Classroom", sent.get("Transaction_Scope").getAsString());
        assertEquals("[1]", sent.get("Student_Identifier").toString());
    }

    /** Opens the picker, ticks its first row, presses Done; returns the picker button's text. */
    private String choose(Class<? extends DialogFragment> picker) {
        press(R.id.btnselectclassroomorstudent);
        TestApp.waitUntil(() -> picker.isInstance(main.getSupportFragmentManager().findFragmentByTag("dialog"))
                && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        View d = main.getSupportFragmentManager().findFragmentByTag("dialog").requireView();
        LinearLayout rows = d.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.chkitem).performClick();
        d.findViewById(R.id.btndone).performClick();
        idle();
        return text(R.id.btnselectclassroomorstudent);
    }

    /** Fills the payment (payer, cash, GHS, one Feeding line of 80) and submits; returns what the stand-in stored. */
    private JsonObject pay() {
        View v = current().requireView();
        ((EditText) v.findViewById(R.id.etpayername)).setText("Efua Boateng");
        pick(v, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        pick(v, R.id.spcurrency, R.id.imgcurrency, "GHS");
        ((EditText) v.findViewById(R.id.etduedate)).setText("30/09/2026");
        ((EditText) v.findViewById(R.id.etcomment)).setText("Excursion");
        LinearLayout items = v.findViewById(R.id.layoutforitems);
        if (items.getChildCount() == 0) press(R.id.btnadditem);
        pick(items.getChildAt(0), R.id.spitem, R.id.imgitem, "Feeding");
        ((EditText) items.getChildAt(0).findViewById(R.id.etamount)).setText("80");
        int before = TestApp.server.records("transaction/double").size();
        press(R.id.btnsubmit);
        TestApp.waitUntil(() -> TestApp.server.records("transaction/double").size() > before);
        com.google.gson.JsonArray all = TestApp.server.records("transaction/double");
        return all.get(all.size() - 1).getAsJsonObject();
    }

    /** Picks an entry of a dropdown: its arrow (the list may still load), the text, then the list's item click. */
    private static void pick(View root, int id, int arrowId, String text) {
        AutoCompleteTextView v = root.findViewById(id);
        TestApp.waitUntil(() -> {
            root.findViewById(arrowId).performClick();
            return entry(v.getAdapter(), text) >= 0;
        });
        int pos = entry(v.getAdapter(), text);
        v.setText(text);
        AdapterView.OnItemClickListener l = v.getOnItemClickListener();
        if (l != null) l.onItemClick(null, v, pos, pos);
    }

    private static int entry(ListAdapter a, String text) {
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (text.equals(String.valueOf(a.getItem(i)))) return i;
        }
        return -1;
    }
}
