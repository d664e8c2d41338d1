/*
 * Tests creating, reviewing, updating and assigning Creche development categories. createLanguage
 * makes a "Language" category for every classroom through the select-all picker. reviewLanguage
 * reads its item rows back through the review screen for Basic 5, and the assessment steps from
 * CrecheTestBase show the same items offered for rating. pickAll serves both the classroom and the
 * category pickers, each opened as a dialog tagged "dialog". Validation tests check the prompt
 * text and that record counts stay at their seeded values.
 */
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

/** Creche › Create development category, review them, assign them to classrooms. */
public class DevelopmentCategoryTest extends CrecheTestBase {

    /**
     * Opens the hub and taps its create-category button; the tapped fragment is returned as the
     * create screen.
     */
    private CreateChildDevelopmentCategory create() {
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        return tap(R.id.btncreatedevelopmentcategory);
    }

    /** "Language" made for all classrooms with these items. */
    private void createLanguage(String... items) {
        CreateChildDevelopmentCategory c = create();
        // Choosing every classroom is why the Basic 5 review and the Basic 4 assessment both find
        // the category later.
        pickAll(R.id.btnclass);
        type(c.getView(), R.id.edtdevelopmentname, "Language");
        ViewGroup rows = view(c, R.id.llayout);
        // The form starts with one item row; each further item needs btnadditem first, so item i
        // always goes into row i.
        for (int i = 0; i < items.length; i++) {
            if (i > 0) view(c, R.id.btnadditem).performClick();
            type(rows.getChildAt(i), R.id.edtdevelopmentlist, items[i]);
        }
        // The 5 matches the seeded category count asserted in createCategoryNeedsClassroomAndName.
        clickAndAwaitRecords(view(c, R.id.btnsubmit), "child/development_category", 5);
        TestApp.awaitNoLoadingDialog();
    }

    /** Development category review of Language in Basic 5: its item rows, once there are n. */
    private ViewGroup reviewLanguage(int n) {
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        androidx.fragment.app.Fragment r = tap(R.id.btndevelopmentcategoryreview);
        pick(r.getView(), R.id.spclassroom, "Basic 5");
        TestApp.pick(r.getView(), R.id.spcategory, 0, "Language");
        ViewGroup rows = view(r, R.id.llayoutchilddevelopmentcategory);
        // Item rows appear only after the category loads; waiting for exactly n also checks their
        // count.
        TestApp.waitUntil(() -> rows.getChildCount() == n);
        return rows;
    }

    /** Made for all classrooms, the category is reviewed with its items, offered for an assessment and for assigning. */
    @Test
    public void createdCategoryIsReviewedWithItsItemsAndOfferedForAssessment() throws Exception {
        createLanguage("Names colours", "Counts to ten");
        // Two items were created, so two rows appear, and row 1 holds the second item.
        ViewGroup rows = reviewLanguage(2);
        assertEquals("Counts to ten", ((TextView) rows.getChildAt(1).findViewById(R.id.categoryListItem)).getText().toString());
        // assessment picks Term 1 and Basic 4; the category was made for all classrooms, so it is
        // offered there too.
        androidx.fragment.app.Fragment a = assessment(R.id.btnchilddevelopmentassessment);
        pick(a.getView(), R.id.spstudent, "Kwame Boateng");
        choose(a, R.id.imgcategory, "Language");
        ViewGroup offered = view(a, R.id.layoutforitems);
        TestApp.waitUntil(() -> offered.getChildCount() == 2);
        assertEquals("Names colours", ((TextView) offered.getChildAt(0).findViewById(R.id.tvstudentname)).getText().toString());
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        androidx.fragment.app.Fragment s = tap(R.id.btnassignclasscategory);
        // Select all in the category picker; the first selected row must then read Language.
        pickAll(R.id.btnselectcategory);
        assertEquals("Language", TestApp.text(((ViewGroup) view(s, R.id.selectedcategoryllayout)).getChildAt(0), R.id.lineitem));
    }

    /** Kwame rated on the first and third of the new category's three items: the save is confirmed. */
    @Test
    public void childRatedOnSomeOfTheItemsIsConfirmed() throws Exception {
        // Three items, but only rows 0 and 2 are rated, so finish waits for 2 stored records, one
        // per rated item.
        createLanguage("Names colours", "Counts to ten", "Sings a song");
        androidx.fragment.app.Fragment a = assessment(R.id.btnchilddevelopmentassessment);
        pick(a.getView(), R.id.spstudent, "Kwame Boateng");
        choose(a, R.id.imgcategory, "Language");
        ViewGroup rows = view(a, R.id.layoutforitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 3);
        rate(rows, 0, 0);
        rate(rows, 2, 1);
        finish(a, 2);
        // The extra settle lets the success alert come up before its text is read.
        TestApp.settle();
        assertEquals(main.getString(R.string.assessment_success), TestApp.alert());
    }

    /** The category's Update: an item changed and one added, the review shows both. */
    @Test
    public void updatedCategoryIsReviewedWithItsNewItems() {
        createLanguage("Names colours");
        reviewLanguage(1);
        // The review's update button opens the create screen again, filled with the category.
        view(current(), R.id.btnupdate).performClick();
        // Also waits for the view to exist, since the items layout is read from it next.
        TestApp.waitUntil(() -> current() instanceof CreateChildDevelopmentCategory && current().getView() != null);
        CreateChildDevelopmentCategory u = (CreateChildDevelopmentCategory) current();
        ViewGroup items = view(u, R.id.llayout);
        // Overwrites item 0, then adds row 1 for the new item.
        type(items.getChildAt(0), R.id.edtdevelopmentlist, "Names shapes");
        view(u, R.id.btnadditem).performClick();
        type(items.getChildAt(1), R.id.edtdevelopmentlist, "Counts to ten");
        view(u, R.id.btnsubmit).performClick();
        // Leaving the create screen signals that the update was submitted.
        TestApp.waitUntil(() -> !(current() instanceof CreateChildDevelopmentCategory));
        TestApp.awaitNoLoadingDialog();
        // The new review must show 2 rows, the changed item first.
        ViewGroup rows = reviewLanguage(2);
        assertEquals("Names shapes", TestApp.text(rows.getChildAt(0), R.id.categoryListItem));
        assertEquals("Counts to ten", TestApp.text(rows.getChildAt(1), R.id.categoryListItem));
    }

    /** The review's classroom text changed after its categories loaded, then a category picked: the screen stays up. */
    @Test
    public void reviewKeepsWhenTheClassroomTextNoLongerMatches() {
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        androidx.fragment.app.Fragment r = tap(R.id.btndevelopmentcategoryreview);
        pick(r.getView(), R.id.spclassroom, "Basic 5");
        // Typing "Basic" after picking Basic 5 leaves classroom text that names no classroom,
        // while the categories already loaded stay listed.
        type(r.getView(), R.id.spclassroom, "Basic");
        TestApp.pick(r.getView(), R.id.spcategory, 0, "Motor Skills");
        TestApp.awaitNoLoadingDialog();
        // The same fragment is still current, so picking a category neither navigated away nor
        // closed the screen.
        assertEquals(r, current());
    }

    @Test
    public void createCategoryNeedsClassroomAndName() {
        CreateChildDevelopmentCategory c = create();
        view(c, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.selectclassroom), TestApp.toast());
        // A refused submit leaves the count at its seeded value.
        assertEquals(5, records("child/development_category").size()); // the seed's
    }

    /**
     * Clicks the given button on the current screen, selects all, confirms, and waits for the
     * dialog to close so the next call finds a fresh one.
     */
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
        // Select all gives two chosen classrooms.
        assertEquals(2, ((ViewGroup) view(a, R.id.selectedclassllayout)).getChildCount());
        view(a, R.id.btnsubmit).performClick();
        // One record per chosen classroom, each listing every chosen category, here 2.
        TestApp.waitUntil(() -> records("child/development_classroom").size() == 2);
        assertEquals(2, TestApp.last("child/development_classroom").getAsJsonArray("Development_Category_Identifier").size());
    }

    @Test
    public void assignNeedsAChoice() {
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        androidx.fragment.app.Fragment a = tap(R.id.btnassignclasscategory);
        view(a, R.id.btnsubmit).performClick();
        // With nothing chosen, the classes prompt comes first and nothing is stored.
        assertEquals(main.getString(R.string.select_classes), TestApp.toast());
        assertEquals(0, records("child/development_classroom").size());
    }
}
