package com.telvavan.infoviewsims.creche;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.dialog.SelectDropDownItemDialog;
import com.telvavan.infoviewsims.fragment.creachenursery.CrecheNurseryManagement;
import com.telvavan.infoviewsims.settings.HubTestBase;

/** Shared by the Creche tests: the assessment screens' steps. */
public abstract class CrecheTestBase extends HubTestBase {

    /** Opens the hub's screen and picks term and classroom; returns the screen (the categories, ratings and remarks are the seed's). */
    protected Fragment assessment(int buttonId) throws Exception {
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        Fragment a = tap(buttonId);
        pick(a.getView(), R.id.spschoolterm, "Term 1");
        pick(a.getView(), R.id.spclassroom, "Basic 4");
        TestApp.awaitNoLoadingDialog();
        return a;
    }

    /** Taps the drop-down icon and the item in the SelectDropDownItemDialog it opens. */
    protected void choose(Fragment f, int iconId, String item) {
        view(f, iconId).performClick();
        TestApp.waitUntil(() -> f.getChildFragmentManager().getFragments().stream().anyMatch(d -> d instanceof SelectDropDownItemDialog));
        DialogFragment d = (DialogFragment) f.getChildFragmentManager().getFragments().stream()
                .filter(x -> x instanceof SelectDropDownItemDialog).findFirst().get();
        ViewGroup items = d.getView().findViewById(R.id.llayout);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (item.equals(((TextView) items.getChildAt(i).findViewById(R.id.tvitem)).getText().toString())) {
                items.getChildAt(i).performClick();
            }
        }
        TestApp.awaitNoLoadingDialog();
    }

    /** Checks rating option j in row i of the screen's rows. */
    protected static void rate(ViewGroup rows, int i, int j) {
        rate(rows.getChildAt(i), "rbg" + i, j);
    }

    protected static void rate(View row, String groupTag, int j) {
        ((RadioGroup) row.findViewWithTag(groupTag)).getChildAt(j).performClick();
    }

    /** Row's comment icon › CrecheCommentFragment: picks the loaded remark and submits it. */
    protected void comment(View row, String remark) {
        row.findViewById(R.id.imgcomment).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("student") != null);
        TestApp.awaitNoLoadingDialog();
        View d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("student")).getView();
        Spinner remarks = d.findViewById(R.id.spremark);
        TestApp.waitUntil(() -> remarks.getAdapter().getCount() == 3);
        for (int i = 0; i < remarks.getAdapter().getCount(); i++) {
            if (remark.equals(String.valueOf(remarks.getAdapter().getItem(i)))) remarks.setSelection(i);
        }
        TestApp.waitUntil(() -> remark.equals(((TextView) d.findViewById(R.id.etcomment)).getText().toString()));
        d.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("student") == null);
    }

    /** Assessment type, dates, submit; waits for the stored records. */
    protected void finish(Fragment a, int records) {
        pick(a.getView(), R.id.spperiod, "Observation");
        type(a.getView(), R.id.edtstartdate, "01/09/2026");
        type(a.getView(), R.id.edtenddate, "30/09/2026");
        type(a.getView(), R.id.etassementdate, "15/09/2026");
        view(a, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> records("child/assessment").size() == records);
        TestApp.settle(); // the reply can still leave the screen after the record is in
    }
}
