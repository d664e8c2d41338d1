package com.telvavan.infoviewsims.creche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.creachenursery.CreateChildDevelopmentCategory;
import com.telvavan.infoviewsims.fragment.creachenursery.CrecheNurseryManagement;
import com.telvavan.infoviewsims.settings.HubTestBase;

import org.junit.Test;

/** Creche › Create development category (CRN-07), review them (CRN-08), assign them to classrooms (CRN-09). */
public class DevelopmentCategoryTest extends HubTestBase {

    private CreateChildDevelopmentCategory create() {
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        return tap(R.id.btncreatedevelopmentcategory);
    }

    @Test
    public void createCategoryForAllClassroomsPostsItsItems() {
        CreateChildDevelopmentCategory c = create();
        view(c, R.id.btnclass).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        View picker = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        picker.findViewById(R.id.chkselectall).performClick();
        picker.findViewById(R.id.btndone).performClick();
        TestApp.waitUntil(() -> true);
        type(c.getView(), R.id.edtdevelopmentname, "Language");
        ViewGroup rows = view(c, R.id.llayout);
        type(rows.getChildAt(0), R.id.edtdevelopmentlist, "Names colours");
        clickAndAwaitRecords(view(c, R.id.btnsubmit), "child/development_category", 0);
        JsonObject stored = TestApp.last("child/development_category");
        assertEquals("Language", stored.get("Development_Category_Name").getAsString());
        assertTrue(stored.toString().contains("Names colours"));
        assertEquals(2, stored.getAsJsonArray("Classroom").size());
    }

    @Test
    public void createCategoryNeedsClassroomAndName() {
        CreateChildDevelopmentCategory c = create();
        view(c, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.selectclassroom), TestApp.toast());
        assertEquals(0, records("child/development_category").size());
    }

    @Test
    public void reviewShowsTheItemsOfAClassroomsCategory() throws Exception {
        TestApp.post("child/development_category", "{\"Development_Category_Identifier\":5,\"Category_Identifier\":5,"
                + "\"Development_Category_Name\":\"Motor Skills\",\"Development_Category_List_Identifier\":51,"
                + "\"Development_Category_List_Value\":\"Hops on one foot\",\"Course_Identifier\":\"\",\"Type\":\"category\","
                + "\"Status\":\"Active\",\"Classroom_Identifier\":1,\"School_Identifier\":1}");
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        androidx.fragment.app.Fragment r = tap(R.id.btndevelopmentcategoryreview);
        pick(r.getView(), R.id.spclassroom, "Basic 4");
        android.widget.AutoCompleteTextView category = view(r, R.id.spcategory);
        TestApp.waitUntil(() -> category.getAdapter() != null && category.getAdapter().getCount() > 0);
        pick(r.getView(), R.id.spcategory, "Motor Skills");
        ViewGroup rows = view(r, R.id.llayoutchilddevelopmentcategory);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        assertEquals("Hops on one foot", ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.categoryListItem)).getText().toString());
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
