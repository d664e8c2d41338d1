/*
 * Robolectric tests for lesson planning. They cover the weekly work plan, lesson notes, and daily,
 * weekly and yearly schemes of work written from the bundled scheme of learning. Each test fills a
 * screen through TeacherNav, submits, and checks either a validation toast or the records that the
 * server stores under teacher/lesson_plan, teacher/lesson_notes, daily_scheme_of_work,
 * weekly_scheme_of_work or yearly_scheme_of_work. The scheme tests use tick to click items by
 * their visible text page by page in the screen's ViewPager, and they call TeacherNav.approve
 * after submit before waiting for records. Some tests type a lesson or week number in two steps,
 * "1" then "12", so the screen passes through the saved number 1 on the way. These tests check
 * that the ticks belonging to each number stay with that number.
 */
package com.telvavan.infoviewsims.teacher;

import static org.junit.Assert.*;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;

import androidx.viewpager.widget.ViewPager;

import com.telvavan.infoviewsims.fragment.teacher.DailySchemeOfWork;
import com.telvavan.infoviewsims.fragment.teacher.LessonNoteFragment;
import com.telvavan.infoviewsims.fragment.teacher.LessonPlan;
import com.telvavan.infoviewsims.fragment.teacher.WeeklySchemeOfWork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Writing daily, weekly and yearly schemes of work from the bundled scheme of learning, writing lesson notes for chosen classrooms, writing a weekly work plan. */
@RunWith(RobolectricTestRunner.class)
public class LessonPlanningTest {

    /**
     * Hub activity opened in setUp after the server starts.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Started by hand here and stopped in tearDown; @After runs even when a test fails, so the
        // server is always stopped.
        TestApp.startServer();
        main = TeacherNav.openHub();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
        // the scheme screens leave this static "unsaved changes" flag set; other tests start from a fresh app
        MainActivity.hasMadeChanges = false;
    }

    /**
     * Sets a field's text by view id; the cast fails if the id is not an EditText.
     */
    private static void type(BaseFragment screen, int id, String text) {
        ((EditText) TeacherNav.view(screen, id)).setText(text);
    }

    /** The saved plan is offered on the lesson-note screen, and picking it fills topic and sub-topic. */
    @Test
    public void weeklyWorkPlanIsSavedForTheClassroom() {
        LessonPlan screen = TeacherNav.open(main, R.id.btnweeklyworkplan, LessonPlan.class);
        // The term, classroom, course and teacher are chosen before next, which opens the plan
        // form.
        TeacherNav.pick(TeacherNav.view(screen, R.id.spschoolterm), "Term 1");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spclassroom), "Basic 4");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spcourse), "Mathematics");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spteacher), "Kofi Owusu");
        TeacherNav.view(screen, R.id.btnnext).performClick();
        type(screen, R.id.etweeknumber, "14");
        type(screen, R.id.etstartdate, "07/12/2026");
        type(screen, R.id.etenddate, "11/12/2026");
        type(screen, R.id.edttopic, "Fractions");
        // Topic is set but sub-topic is empty, so submit must toast the enter string followed by
        // sub_topic.
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.sub_topic), TestApp.toast());
        type(screen, R.id.edtsubtopic, "Halves and quarters");
        type(screen, R.id.edtrefeence, "Maths textbook p.40");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("teacher/lesson_plan").size() == 1);
        JsonObject plan = TestApp.server.records("teacher/lesson_plan").get(0).getAsJsonObject();
        assertEquals("Fractions", plan.get("Topic").getAsString());
        // The week number is sent as a string, while the classroom and teacher ids come back as
        // the number 1.
        assertEquals("14", plan.get("Classroom_Lesson_Week_Number").getAsString());
        assertEquals("Classroom", plan.get("Type").getAsString());
        assertEquals(1, plan.get("Classroom_Identifier").getAsInt());
        assertEquals(1, plan.get("Teacher_Identifier").getAsInt());
        // Only the first ten characters are compared, so the typed day/month/year start date must
        // be sent as year-month-day, whatever follows the date part.
        assertEquals("2026-12-07", plan.get("Start_Date").getAsString().substring(0, 10));

        // Returns to the teacher-management hub through the drawer, so the lesson-note screen is
        // opened from there.
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_teacher_management));
        LessonNoteFragment notes = TeacherNav.open(main, R.id.btnlessonnote, LessonNoteFragment.class);
        TeacherNav.view(notes, R.id.btnnext).performClick();
        AutoCompleteTextView plans = TeacherNav.view(notes, R.id.splessonplan);
        // The plan picker fills asynchronously; a count of exactly 1 means only the plan just
        // saved is offered.
        TestApp.waitUntil(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == 1);
        // Picking the plan must copy its topic and sub-topic into the note form.
        TeacherNav.pick(plans, "Fractions");
        assertEquals("Fractions", TeacherNav.text(TeacherNav.view(notes, R.id.edttopic)));
        assertEquals("Halves and quarters", TeacherNav.text(TeacherNav.view(notes, R.id.edtsubtopic)));
    }

    /** Fills the weekly work plan's form for one week: dates, topic, sub-topic and reference. */
    private static void planWeek(LessonPlan screen, String week, String topic) {
        // Only the week number and topic vary between calls, so the stored records are told apart
        // by topic.
        type(screen, R.id.etweeknumber, week);
        type(screen, R.id.etstartdate, "07/12/2026");
        type(screen, R.id.etenddate, "11/12/2026");
        type(screen, R.id.edttopic, topic);
        type(screen, R.id.edtsubtopic, "Introduction");
        type(screen, R.id.edtrefeence, "Maths textbook");
    }

    private static void planFor(LessonPlan screen) {
        // Picks the same term, classroom, course and teacher as the first test, then presses next
        // to reach the plan form.
        TeacherNav.pick(TeacherNav.view(screen, R.id.spschoolterm), "Term 1");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spclassroom), "Basic 4");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spcourse), "Mathematics");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spteacher), "Kofi Owusu");
        TeacherNav.view(screen, R.id.btnnext).performClick();
    }

    /** Two plans sent together, then a third plan entered and sent: the third is stored once and the first two again not at all. */
    @Test
    public void weeklyWorkPlanSentAfterEarlierPlansIsSentAlone() {
        LessonPlan screen = TeacherNav.open(main, R.id.btnweeklyworkplan, LessonPlan.class);
        planFor(screen);
        planWeek(screen, "14", "Fractions");
        // imgnext keeps the filled week and opens a fresh form, so the following submit sends both
        // weeks.
        TeacherNav.view(screen, R.id.imgnext).performClick();
        planWeek(screen, "15", "Decimals");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("teacher/lesson_plan").size() == 2);
        // settle lets any extra request from the first submit land before the second round starts.
        TestApp.settle();
        // The third plan is entered through the same steps as the first two.
        planFor(screen);
        planWeek(screen, "16", "Percentages");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("teacher/lesson_plan").size() >= 3);
        TestApp.settle();
        // Exactly 3 records: if the first two were sent again with the third, the server would
        // hold 5.
        assertEquals(3, TestApp.server.records("teacher/lesson_plan").size());
        assertEquals("Percentages", TestApp.server.records("teacher/lesson_plan").get(2).getAsJsonObject().get("Topic").getAsString());
    }

    /** A classroom's lesson note is stored with the note's lesson category. */
    @Test
    public void classroomLessonNoteKeepsItsCategory() {
        // Writes a full lesson note through the helper; the stored note is then looked up by its
        // topic.
        TeacherNav.writeLessonNote(main, null);
        JsonObject note = TestApp.record("teacher/lesson_notes", "Topic", "Fractions");
        assertEquals(1, note.get("Classroom_Identifier").getAsInt());
        assertEquals("Lesson Notes", note.get("Classroom_Lesson_Category").getAsString());
    }

    @Test
    public void weeklyLessonNoteIsSavedForThePickedClassroom() {
        LessonNoteFragment screen = TeacherNav.open(main, R.id.btnlessonnote, LessonNoteFragment.class);
        TeacherNav.pick(TeacherNav.view(screen, R.id.spschoolterm), "Term 1");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spcourse), "Mathematics");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spteacher), "Kofi Owusu");
        // The classroom is chosen through a dialog with several checkboxes, not a single dropdown.
        TeacherNav.view(screen, R.id.btnclassroom).performClick();
        // The classroom picker is found by its fragment tag, dialog.
        SelectMultipleClassRoomDialogFragment picker = TeacherNav.dialog(main, "dialog", SelectMultipleClassRoomDialogFragment.class);
        LinearLayout classes = TeacherNav.view(picker, R.id.llayout);
        // Rows are matched by text, so Basic 4 is ticked whatever its position in the list.
        for (int i = 0; i < classes.getChildCount(); i++) {
            if (TeacherNav.text(classes.getChildAt(i).findViewById(R.id.chkitem)).equals("Basic 4")) {
                classes.getChildAt(i).findViewById(R.id.chkitem).performClick();
            }
        }
        TeacherNav.view(picker, R.id.btndone).performClick();
        ((RadioButton) TeacherNav.view(screen, R.id.rbweekly)).setChecked(true);
        TeacherNav.view(screen, R.id.btnnext).performClick();
        type(screen, R.id.etweeknumber, "14");
        type(screen, R.id.etstartdate, "07/12/2026");
        type(screen, R.id.etenddate, "11/12/2026");
        type(screen, R.id.etstarttime, "08:00 AM");
        // This end time is not in the hour:minute AM/PM form, so the submit below must be refused
        // with valid_time.
        type(screen, R.id.etendtime, "8 o'clock");
        type(screen, R.id.edttopic, "Fractions");
        type(screen, R.id.edtsubtopic, "Halves");
        type(screen, R.id.edtaspect, "Number");
        type(screen, R.id.edtobjectives, "Share a whole into two equal parts");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.valid_time), TestApp.toast());
        type(screen, R.id.etendtime, "09:00 AM");
        // The end time is now valid, so this submit goes through.
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("teacher/lesson_notes").size() == 1);
        JsonObject note = TestApp.server.records("teacher/lesson_notes").get(0).getAsJsonObject();
        assertEquals("Fractions", note.get("Topic").getAsString());
        assertEquals(1, note.get("Classroom_Identifier").getAsInt());
        assertEquals("14", note.get("Classroom_Lesson_Week_Number").getAsString());
        // A new note is stored with status Pending and the start time exactly as typed.
        assertEquals("Pending", note.get("Lesson_Note_Status").getAsString());
        assertEquals("08:00 AM", note.get("Start_Time").getAsString());
    }

    @Test
    public void dailySchemeOfWorkIsSavedWithTheTickedIndicator() throws Exception {
        DailySchemeOfWork daily = TeacherNav.openScheme(main, "GES Daily Scheme Of Learning", DailySchemeOfWork.class);
        // The level label comes from the bundled scheme of learning.
        assertEquals("Basic", TeacherNav.text(TeacherNav.view(daily, R.id.tvlevelname)));
        TeacherNav.pick(TeacherNav.view(daily, R.id.spstrand), "Number");
        TeacherNav.pick(TeacherNav.view(daily, R.id.spsubstrand), "Counting, Representation and Cardinality");
        // imgnext moves from the strand choice to the paged content standards and indicators.
        TeacherNav.view(daily, R.id.imgnext).performClick();
        ViewPager pages = TeacherNav.view(daily, R.id.pagelist);
        // Nothing is ticked yet, so submit must refuse with "Please Save At Least One Plan".
        TeacherNav.view(daily, R.id.btnsubmit).performClick();
        assertEquals("Please Save At Least One Plan", TestApp.toast());
        TeacherNav.swipe(pages, 0);
        TeacherNav.withText(pages, TeacherNav.CONTENT).performClick();
        // swiping to the next page rebuilds it from the ticked content standards
        TeacherNav.swipe(pages, 1);
        ((EditText) TeacherNav.view(daily, R.id.edtlesson)).setText("1");
        TeacherNav.withText(pages, TeacherNav.INDICATOR).performClick();
        TeacherNav.view(daily, R.id.btnsubmit).performClick();
        // Submit asks for confirmation before it sends anything.
        TeacherNav.approve();
        TestApp.waitUntil(() -> TestApp.server.records("daily_scheme_of_work").size() == 1);
        JsonObject saved = TestApp.server.records("daily_scheme_of_work").get(0).getAsJsonObject();
        assertEquals(1, saved.get("Lesson_Number").getAsInt());
        // Each id is 1 because a single content standard and a single indicator were ticked.
        assertEquals(1, saved.get("Indicator_Examplar_Identifier").getAsInt());
        assertEquals(1, saved.get("Course_Identifier").getAsInt());
        assertEquals(1, saved.get("Classroom_Identifier").getAsInt());
        assertEquals(1, saved.get("Teacher_Identifier").getAsInt());
    }

    /** Two indicators ticked and only the second one's core competency: each indicator goes with the competency ticked for it, or none. */
    @Test
    public void dailySchemeOfWorkSendsTheTickedCoreCompetency() throws Exception {
        DailySchemeOfWork daily = TeacherNav.openScheme(main, "GES Daily Scheme Of Learning", DailySchemeOfWork.class);
        TeacherNav.pick(TeacherNav.view(daily, R.id.spstrand), "Number");
        TeacherNav.pick(TeacherNav.view(daily, R.id.spsubstrand), "Counting, Representation and Cardinality");
        TeacherNav.view(daily, R.id.imgnext).performClick();
        type(daily, R.id.edtlesson, "1");
        // Page 0 ticks the content standard, page 1 ticks two indicators and page 2 ticks one core
        // competency while the second indicator is current.
        tick(TeacherNav.view(daily, R.id.pagelist), new String[]{TeacherNav.CONTENT},
                new String[]{TeacherNav.INDICATOR, "Compare and order whole numbers up to 10 000"}, new String[]{"Communication and collaboration"});
        TeacherNav.view(daily, R.id.btnsubmit).performClick();
        TeacherNav.approve();
        // One record is sent for each ticked indicator, hence 2.
        TestApp.waitUntil(() -> TestApp.server.records("daily_scheme_of_work").size() == 2);
        // The first indicator had no competency ticked, so its field is an empty string; the
        // second carries competency 2.
        assertEquals("", TestApp.record("daily_scheme_of_work", "Indicator_Examplar_Identifier", 1).get("Core_Competency_Identifier").getAsString());
        assertEquals(2, TestApp.record("daily_scheme_of_work", "Indicator_Examplar_Identifier", 2).get("Core_Competency_Identifier").getAsInt());
    }

    /** Lesson 1 saved, then lesson 12 ticked before its number is typed: the 1 on the way loads lesson 1, yet 12 keeps its own ticks. */
    @Test
    public void dailySchemeOfWorkKeepsTicksMadeBeforeTypingALongerLessonNumber() throws Exception {
        DailySchemeOfWork daily = TeacherNav.openScheme(main, "GES Daily Scheme Of Learning", DailySchemeOfWork.class);
        TeacherNav.pick(TeacherNav.view(daily, R.id.spstrand), "Number");
        TeacherNav.pick(TeacherNav.view(daily, R.id.spsubstrand), "Counting, Representation and Cardinality");
        TeacherNav.view(daily, R.id.imgnext).performClick();
        ViewPager pages = TeacherNav.view(daily, R.id.pagelist);
        type(daily, R.id.edtlesson, "1");
        tick(pages, new String[]{TeacherNav.CONTENT}, new String[]{TeacherNav.INDICATOR});
        // next saves lesson 1 with its ticks and clears the form for the next lesson.
        TeacherNav.view(daily, R.id.btnnext).performClick();
        // The second indicator is ticked before the lesson number is typed.
        tick(pages, new String[]{TeacherNav.CONTENT}, new String[]{"Compare and order whole numbers up to 10 000"});
        type(daily, R.id.edtlesson, "1");
        // Typing 1 and then 12 mimics keystrokes, so the field passes through the saved lesson 1.
        type(daily, R.id.edtlesson, "12");
        TeacherNav.view(daily, R.id.btnsubmit).performClick();
        // Lesson 12 must keep the tick made before its number was typed, so submit must not report
        // it as empty.
        assertNotEquals("Select At Least One Indicator for Lesson 12", TestApp.toast());
        TeacherNav.approve();
        TestApp.waitUntil(() -> TestApp.server.records("daily_scheme_of_work").size() == 2);
        // Each indicator is stored with its own lesson: indicator 1 with lesson 1 and indicator 2
        // with lesson 12.
        assertEquals(1, TestApp.record("daily_scheme_of_work", "Indicator_Examplar_Identifier", 1).get("Lesson_Number").getAsInt());
        assertEquals(12, TestApp.record("daily_scheme_of_work", "Indicator_Examplar_Identifier", 2).get("Lesson_Number").getAsInt());
    }

    @Test
    public void weeklySchemeOfWorkIsSavedForTheWeek() throws Exception {
        // The helper runs the whole weekly scheme flow for week 14 and waits for it to be stored.
        TeacherNav.writeScheme(main, "Weekly Scheme Of Work");
        JsonObject saved = TestApp.server.records("weekly_scheme_of_work").get(0).getAsJsonObject();
        assertEquals("14", saved.get("Classroom_Lesson_Week_Number").getAsString());
        assertEquals(1, saved.get("Strand_Sub_Strand_Content_Identifier").getAsInt());
        // Indicator ids go in an array, one entry per ticked indicator.
        assertEquals(1, saved.getAsJsonArray("Indicator_Examplar_Identifiers").get(0).getAsInt());
        assertEquals(1, saved.get("Course_Identifier").getAsInt());
    }

    /** Ticks on the weekly scheme's pages, one row of names per page from the strand page on. */
    private static void tick(ViewPager pages, String[]... perPage) throws Exception {
        // The page index is the position of the array in perPage. For example, tick(pages, {"A"},
        // {"B", "C"}) clicks A on page 0, then swipes and clicks B and C on page 1.
        for (int page = 0; page < perPage.length; page++) {
            // Swiping first ensures the page that holds these names is current when they are
            // clicked.
            TeacherNav.swipe(pages, page);
            for (String name : perPage[page]) TeacherNav.withText(pages, name).performClick();
        }
    }

    /** Unticking a strand unticks the content standards and indicators under it: only the other strand's lesson is sent. */
    @Test
    public void weeklySchemeOfWorkLeavesOutAnUntickedStrand() throws Exception {
        WeeklySchemeOfWork weekly = TeacherNav.openScheme(main, "GES Weekly Scheme Of Learning", WeeklySchemeOfWork.class);
        ViewPager pages = TeacherNav.view(weekly, R.id.pagelist);
        // The four pages are strands, sub-strands, content standards and indicators, with one item
        // of each ticked under both Number and Geometry and Measurement.
        tick(pages, new String[]{"Number", "Geometry and Measurement"}, new String[]{"Counting, Representation and Cardinality", "Shape and Space"},
                new String[]{TeacherNav.CONTENT, "Describe and classify 2D shapes"},
                new String[]{TeacherNav.INDICATOR, "Identify the sides and corners of triangles and rectangles"});
        // Clicking Geometry and Measurement again on page 0 unticks it, along with everything
        // ticked under it.
        tick(pages, new String[]{"Geometry and Measurement"});
        type(weekly, R.id.edtweek, "14");
        TeacherNav.view(weekly, R.id.btnsubmit).performClick();
        TeacherNav.approve();
        TestApp.waitUntil(() -> TestApp.server.records("weekly_scheme_of_work").size() > 0);
        // Exactly one record, content standard 1 under Number, shows that the Geometry lesson was
        // dropped.
        assertEquals(1, TestApp.server.records("weekly_scheme_of_work").size());
        assertEquals(1, TestApp.server.records("weekly_scheme_of_work").get(0).getAsJsonObject().get("Strand_Sub_Strand_Content_Identifier").getAsInt());
    }

    /** Typing week 12 passes through the saved week 1; week 12 starts with nothing ticked rather than week 1's ticks. */
    @Test
    public void weeklySchemeOfWorkDoesNotCarryASavedWeekIntoAnother() throws Exception {
        WeeklySchemeOfWork weekly = TeacherNav.openScheme(main, "GES Weekly Scheme Of Learning", WeeklySchemeOfWork.class);
        tick(TeacherNav.view(weekly, R.id.pagelist), new String[]{"Number"}, new String[]{"Counting, Representation and Cardinality"},
                new String[]{TeacherNav.CONTENT}, new String[]{TeacherNav.INDICATOR});
        type(weekly, R.id.edtweek, "1");
        // next saves week 1 with its ticks and clears the form.
        TeacherNav.view(weekly, R.id.btnnext).performClick();
        type(weekly, R.id.edtweek, "1");
        // The field passes through 1 on the way to 12, and week 1's saved ticks must not carry
        // over.
        type(weekly, R.id.edtweek, "12");
        TeacherNav.view(weekly, R.id.btnsubmit).performClick();
        // Week 12 has no ticks of its own, so submit must name week 12 in the refusal.
        assertEquals("Select At Least One Indicator for Week 12", TestApp.toast());
    }

    /** Week 1 saved, then week 12 ticked before its number is typed: the 1 on the way loads week 1, yet 12 keeps its own ticks. */
    @Test
    public void weeklySchemeOfWorkKeepsTicksMadeBeforeTypingALongerWeekNumber() throws Exception {
        WeeklySchemeOfWork weekly = TeacherNav.openScheme(main, "GES Weekly Scheme Of Learning", WeeklySchemeOfWork.class);
        ViewPager pages = TeacherNav.view(weekly, R.id.pagelist);
        tick(pages, new String[]{"Number"}, new String[]{"Counting, Representation and Cardinality"},
                new String[]{TeacherNav.CONTENT}, new String[]{TeacherNav.INDICATOR});
        type(weekly, R.id.edtweek, "1");
        TeacherNav.view(weekly, R.id.btnnext).performClick();
        // Week 12's ticks use a different indicator, so its record can be told apart from week
        // 1's.
        tick(pages, new String[]{"Number"}, new String[]{"Counting, Representation and Cardinality"},
                new String[]{TeacherNav.CONTENT}, new String[]{"Compare and order whole numbers up to 10 000"});
        type(weekly, R.id.edtweek, "1");
        type(weekly, R.id.edtweek, "12");
        TeacherNav.view(weekly, R.id.btnsubmit).performClick();
        assertNotEquals("Select At Least One Indicator for Week 12", TestApp.toast());
        TeacherNav.approve();
        TestApp.waitUntil(() -> TestApp.server.records("weekly_scheme_of_work").size() == 2);
        // The array's JSON text is compared, so week 12 must carry indicator 2 alone.
        assertEquals("[2]", TestApp.record("weekly_scheme_of_work", "Classroom_Lesson_Week_Number", "12")
                .get("Indicator_Examplar_Identifiers").toString());
    }

    /** Resources typed on a weekly scheme left unsaved are not sent with the next scheme written. */
    @Test
    public void weeklySchemeOfWorkStartsWithoutAnEarlierSchemesResources() throws Exception {
        WeeklySchemeOfWork left = TeacherNav.openScheme(main, "GES Weekly Scheme Of Learning", WeeklySchemeOfWork.class);
        ViewPager pages = TeacherNav.view(left, R.id.pagelist);
        // Page 4 holds the free-text resources field.
        TeacherNav.swipe(pages, 4);
        // A ViewPager keeps neighbouring pages as children in no fixed order, so every ScrollView
        // is checked. The text goes into the one whose first row is an EditText.
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (!(pages.getChildAt(i) instanceof android.widget.ScrollView)) continue;
            android.view.View row = ((LinearLayout) ((android.widget.ScrollView) pages.getChildAt(i)).getChildAt(0)).getChildAt(0);
            if (row instanceof EditText) ((EditText) row).setText("Counters");
        }
        // Leaves through the drawer without saving the typed resources.
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_teacher_management));
        TeacherNav.writeScheme(main, "Weekly Scheme Of Work");
        // The new scheme starts with an empty Reference_Material rather than the earlier screen's
        // text.
        assertEquals("", TestApp.server.records("weekly_scheme_of_work").get(0).getAsJsonObject().get("Reference_Material").getAsString());
    }

    @Test
    public void yearlySchemeOfWorkIsSavedForTermAndWeek() {
        com.telvavan.infoviewsims.fragment.teacher.YearlySchemeOfWork yearly = TeacherNav.openScheme(main, "GES Yearly Scheme Of Learning",
                com.telvavan.infoviewsims.fragment.teacher.YearlySchemeOfWork.class);
        // The helper fills the form for week 3 of term 2; the authorising person is still unset.
        TeacherNav.yearlyWeek3OfTerm2(yearly);
        TeacherNav.view(yearly, R.id.btnsubmit).performClick();
        // Without an authorising person, submit must toast the select string followed by
        // authorizing_person.
        assertEquals(main.getString(R.string.select) + " " + main.getString(R.string.authorizing_person), TestApp.toast());
        TeacherNav.pick(TeacherNav.view(yearly, R.id.spauthorisedsignature), "Ama Mensah");
        TeacherNav.view(yearly, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("yearly_scheme_of_work").size() > 0);
        JsonObject saved = TestApp.server.records("yearly_scheme_of_work").get(0).getAsJsonObject();
        assertEquals("3", saved.get("Classroom_Lesson_Week_Number").getAsString());
        // The week and term numbers are sent as strings.
        assertEquals("2", saved.get("Term_Number").getAsString());
        assertEquals(1, saved.get("Strand_Sub_Strand_Content_Identifier").getAsInt());
    }

    /** A saved week shows its ticks again; unticking them all takes the week out of the scheme sent. */
    @Test
    public void yearlySchemeLeavesOutAWeekWhoseTicksWereTakenBack() {
        com.telvavan.infoviewsims.fragment.teacher.YearlySchemeOfWork yearly = TeacherNav.openScheme(main, "GES Yearly Scheme Of Learning",
                com.telvavan.infoviewsims.fragment.teacher.YearlySchemeOfWork.class);
        // The helper leaves week 3 ticked, so the click inside the loop below unticks it, while
        // for week 4 the same click ticks it.
        TeacherNav.yearlyWeek3OfTerm2(yearly);
        // Create mode shows the editable list llayoutedit, where each week is typed, toggled and
        // saved.
        TeacherNav.view(yearly, R.id.rbcreate).performClick();
        for (String week : new String[]{"3", "4"}) {
            type(yearly, R.id.edtweek, week);
            TeacherNav.withText(TeacherNav.view(yearly, R.id.llayoutedit), "Counting, Representation and Cardinality").performClick();
            TeacherNav.view(yearly, R.id.btnsubmit).performClick();
        }
        // Review mode is where the authorising person is picked and the whole scheme is sent.
        TeacherNav.view(yearly, R.id.rbreview).performClick();
        TeacherNav.pick(TeacherNav.view(yearly, R.id.spauthorisedsignature), "Ama Mensah");
        TeacherNav.view(yearly, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("yearly_scheme_of_work").size() > 0);
        // Week 3 ended with nothing ticked, so no record is stored for it, while week 4 is stored.
        assertNull(TestApp.record("yearly_scheme_of_work", "Classroom_Lesson_Week_Number", "3"));
        assertNotNull(TestApp.record("yearly_scheme_of_work", "Classroom_Lesson_Week_Number", "4"));
    }
}
