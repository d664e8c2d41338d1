package com.telvavan.infoviewsims.creche;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.creachenursery.CreateChildDevelopmentCategory;
import com.telvavan.infoviewsims.fragment.creachenursery.CrecheNurseryManagement;

import org.junit.Test;

/** Creche › Create development category (CRN-07), review them (CRN-08), assign them to classrooms (CRN-09). */
public class DevelopmentCategoryTest extends CrecheTestBase {

    private CreateChildDevelopmentCategory create() {
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        return tap(R.id.btncreatedevelopmentcategory);
    }

    /** Made for all classrooms, the category is reviewed with its items (CRN-08) and offered for an assessment (CRN-02). */
    @Test
    public void createdCategoryIsReviewedWithItsItemsAndOfferedForAssessment() throws Exception {
        CreateChildDevelopmentCategory c = create();
        pickAll(R.id.btnclass);
        type(c.getView(), R.id.edtdevelopmentname, "Language");
        ViewGroup items = view(c, R.id.llayout);
        type(items.getChildAt(0), R.id.edtdevelopmentlist, "Names colours");
        view(c, R.id.btnadditem).performClick();
        type(items.getChildAt(1), R.id.edtdevelopmentlist, "Counts to ten");
        clickAndAwaitRecords(view(c, R.id.btnsubmit), "child/development_category", 5);
        TestApp.awaitNoLoadingDialog();
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        androidx.fragment.app.Fragment r = tap(R.id.btndevelopmentcategoryreview);
        pick(r.getView(), R.id.spclassroom, "Basic 5");
        TestApp.pick(r.getView(), R.id.spcategory, 0, "Language");
        ViewGroup rows = view(r, R.id.llayoutchilddevelopmentcategory);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("Counts to ten", ((TextView) rows.getChildAt(1).findViewById(R.id.categoryListItem)).getText().toString());
        androidx.fragment.app.Fragment a = assessment(R.id.btnchilddevelopmentassessment);
        pick(a.getView(), R.id.spstudent, "Kwame Boateng");
        choose(a, R.id.imgcategory, "Language");
        ViewGroup offered = view(a, R.id.layoutforitems);
        TestApp.waitUntil(() -> offered.getChildCount() == 2);
        assertEquals("Names colours", ((TextView) offered.getChildAt(0).findViewById(R.id.tvstudentname)).getText().toString());
    }

    @Test
    public void createCategoryNeedsClassroomAndName() {
        CreateChildDevelopmentCategory c = create();
        view(c, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.selectclassroom), TestApp.toast());
        assertEquals(5, records("child/development_category").size()); // the seed's
    }

    private void pickAll(int buttonId) {
        view(current(), buttonId).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        View picker = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        picker.findViewById(R.id.chkselectall).performClick();
        picker.findViewById(R.id.btndone).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
    }

    @Test
    public void assignLinksEveryChosenCategoryToEveryChosenClassroom() {
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        androidx.fragment.app.Fragment a = tap(R.id.btnassignclasscategory);
        pickAll(R.id.btnselectclass);
        pickAll(R.id.btnselectcategory);
        assertEquals(2, ((ViewGroup) view(a, R.id.selectedclassllayout)).getChildCount());
        view(a, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> records("child/development_classroom").size() == 2);
        assertEquals(2, TestApp.last("child/development_classroom").getAsJsonArray("Development_Category_Identifier").size());
    }

    @Test
    public void assignNeedsAChoice() {
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        androidx.fragment.app.Fragment a = tap(R.id.btnassignclasscategory);
        view(a, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.select_classes), TestApp.toast());
        assertEquals(0, records("child/development_classroom").size());
    }
}
