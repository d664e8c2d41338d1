package com.telvavan.infoviewsims.teacher;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;

/** Shared steps of the staff/teacher tests: the drawer row, the hub's buttons, the screen shown, test data. */
final class TeacherNav {

    private TeacherNav() {
    }

    /** Logs in and opens the "Staff/Teacher Management" hub from the drawer. */
    static MainActivity openHub() {
        MainActivity main = TestApp.login();
        com.telvavan.infoviewsims.UserPreference pref = new com.telvavan.infoviewsims.UserPreference(main);
        // the employee and group lists the screens read come from caches the login fills in the background
        TestApp.waitUntil(() -> pref.getEmployeeCache().length() > 0 && pref.getGroupCache().length() > 0
                && pref.getClassroomCache().length() > 0 && pref.getCOURSECACHE().length() > 0 && pref.getTeacherCache().length() > 0);
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_teacher_management));
        return main;
    }

    /** Clicks a hub button and waits for the screen it opens to be in the container. */
    static <T extends Fragment> T open(MainActivity main, int buttonId, Class<T> screen) {
        screen(main).getView().findViewById(buttonId).performClick();
        return TestApp.awaitScreen(main, screen);
    }

    static Fragment screen(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        return TestApp.screen(main);
    }

    static <V extends View> V view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    /** A yearly scheme's form: week 3 of term 2 for the first sub-strand, added, then the review step shown. */
    static void yearlyWeek3OfTerm2(Fragment yearly) {
        view(yearly, R.id.rbcreate).performClick();
        pick(view(yearly, R.id.spterm), "Term 2");
        ((android.widget.EditText) view(yearly, R.id.edtweek)).setText("3");
        withText(view(yearly, R.id.llayoutedit), "Counting, Representation and Cardinality").performClick();
        view(yearly, R.id.btnsubmit).performClick();
        view(yearly, R.id.rbreview).performClick();
    }

    /** Picks an entry of a dropdown (AutoCompleteTextView) as a tap on the list would. */
    static void pick(android.widget.AutoCompleteTextView v, String text) {
        v.setText(text, false);
        int pos = 0;
        for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(v.getAdapter().getItem(i)))) pos = i;
        }
        if (v.getOnItemClickListener() != null) v.getOnItemClickListener().onItemClick(null, v, pos, pos);
        TestApp.waitUntil(() -> true);
    }

    /** Selects a spinner entry by its text and lets its listener run. */
    static void select(android.widget.Spinner s, String text) {
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(s.getAdapter().getItem(i)))) {
                // lays the spinner out at once; the listener is then told through a posted message
                s.setSelection(i, false);
                for (int frame = 0; frame < 5; frame++) {
                    org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
                }
                TestApp.waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no spinner entry " + text);
    }

    /** The newest dialog fragment shown under a tag. */
    static <T extends Fragment> T dialog(MainActivity main, String tag, Class<T> type) {
        TestApp.waitUntil(() -> type.isInstance(main.getSupportFragmentManager().findFragmentByTag(tag)));
        main.getSupportFragmentManager().executePendingTransactions();
        return type.cast(main.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** The first view under root whose text is exactly text (depth first), or null. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = withText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Swipes a ViewPager to a page: Robolectric draws no frames, so the smooth scroll never settles by itself; the
     * page-change listener the screen set is told the swipe settled, as the pager would tell it.
     */
    static void swipe(androidx.viewpager.widget.ViewPager pager, int page) throws Exception {
        pager.setCurrentItem(page, false);
        java.lang.reflect.Field f = androidx.viewpager.widget.ViewPager.class.getDeclaredField("mOnPageChangeListener");
        f.setAccessible(true);
        ((androidx.viewpager.widget.ViewPager.OnPageChangeListener) f.get(pager))
                .onPageScrollStateChanged(androidx.viewpager.widget.ViewPager.SCROLL_STATE_IDLE);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        TestApp.waitUntil(() -> true);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static final String CONTENT = "Demonstrate an understanding of numbers up to 10 000";
    static final String INDICATOR = "Count forwards and backwards in 100s from 0 to 10 000";

    /** Lesson planner: scheme type, Mathematics, Kofi Owusu, Term 1 and Basic 4 (picker); next opens the scheme screen. */
    static <T extends Fragment> T openScheme(MainActivity main, String type, Class<T> screen) {
        com.telvavan.infoviewsims.UserPreference pref = new com.telvavan.infoviewsims.UserPreference(main);
        TestApp.waitUntil(() -> pref.getSignatureCache().length() > 0);
        Fragment planner = open(main, R.id.btnlessonplanner, com.telvavan.infoviewsims.fragment.teacher.LessonPlanner.class);
        pick(view(planner, R.id.splessonplantype), type);
        pick(view(planner, R.id.spcourse), "Mathematics");
        pick(view(planner, R.id.spteacher), "Kofi Owusu");
        pick(view(planner, R.id.spterm), "Term 1");
        view(planner, R.id.imgnext).performClick();
        org.junit.Assert.assertEquals(main.getString(R.string.selectclassroom), TestApp.toast());
        view(planner, R.id.btnclassroom).performClick();
        Fragment picker = dialog(main, "dialog", com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment.class);
        withText(picker.getView(), "Basic 4").performClick();
        view(picker, R.id.btndone).performClick();
        TestApp.waitUntil(() -> true);
        view(planner, R.id.imgnext).performClick();
        TestApp.waitUntil(() -> screen.isInstance(screen(main)));
        return screen.cast(screen(main));
    }

    /**
     * Writes a weekly lesson note on fractions for week 14 of Term 1, Mathematics, by Kofi Owusu: for Basic 4
     * (the classroom picker) or, when a pupil is named, for that pupil of Basic 4; then opens the hub again.
     */
    static void writeLessonNote(MainActivity main, String pupil) {
        Fragment note = open(main, R.id.btnlessonnote, com.telvavan.infoviewsims.fragment.teacher.LessonNoteFragment.class);
        pick(view(note, R.id.spschoolterm), "Term 1");
        pick(view(note, R.id.spcourse), "Mathematics");
        pick(view(note, R.id.spteacher), "Kofi Owusu");
        if (pupil == null) {
            view(note, R.id.btnclassroom).performClick();
            Fragment picker = dialog(main, "dialog", com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment.class);
            withText(picker.getView(), "Basic 4").performClick();
            view(picker, R.id.btndone).performClick();
        } else {
            pick(view(note, R.id.spclassroom), "Basic 4");
            pick(view(note, R.id.spstudent), pupil);
        }
        ((android.widget.RadioButton) view(note, R.id.rbweekly)).setChecked(true);
        view(note, R.id.btnnext).performClick();
        int[] ids = {R.id.etweeknumber, R.id.etstartdate, R.id.etenddate, R.id.etstarttime, R.id.etendtime, R.id.edttopic,
                R.id.edtsubtopic, R.id.edtaspect, R.id.edtobjectives};
        String[] values = {"14", "07/12/2026", "11/12/2026", "08:00 AM", "09:00 AM", "Fractions", "Halves", "Number",
                "Share a whole into two equal parts"};
        for (int i = 0; i < ids.length; i++) ((android.widget.EditText) view(note, ids[i])).setText(values[i]);
        view(note, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.record("teacher/lesson_notes", "Topic", "Fractions") != null);
        TestApp.awaitNoLoadingDialog();
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_teacher_management));
    }

    /** Picks the approver in the dialog the submit opened and confirms. */
    static void approve() {
        android.app.Dialog approver = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.AutoCompleteTextView) approver.findViewById(R.id.spdropdown)).setText("Ama Mensah");
        approver.findViewById(R.id.btnok).performClick();
    }

    /**
     * Writes a scheme of work from the hub's Lesson Planner for Basic 4: a daily one ticks the content
     * standard and indicator for lesson 1, a weekly one for week 14, a yearly one adds week 3 of term 2; the app then
     * returns to the hub.
     */
    static void writeScheme(MainActivity main, String category) throws Exception {
        String kind = category.split(" ")[0];
        Class<? extends Fragment> type = kind.equals("Daily") ? com.telvavan.infoviewsims.fragment.teacher.DailySchemeOfWork.class
                : kind.equals("Weekly") ? com.telvavan.infoviewsims.fragment.teacher.WeeklySchemeOfWork.class
                : com.telvavan.infoviewsims.fragment.teacher.YearlySchemeOfWork.class;
        Fragment scheme = openScheme(main, "GES " + kind + " Scheme Of Learning", type);
        if (kind.equals("Yearly")) {
            yearlyWeek3OfTerm2(scheme);
            pick(view(scheme, R.id.spauthorisedsignature), "Ama Mensah");
            view(scheme, R.id.btnsubmit).performClick();
        } else {
            androidx.viewpager.widget.ViewPager pages = view(scheme, R.id.pagelist);
            if (kind.equals("Daily")) {
                pick(view(scheme, R.id.spstrand), "Number");
                pick(view(scheme, R.id.spsubstrand), "Counting, Representation and Cardinality");
                view(scheme, R.id.imgnext).performClick();
            }
            String[] ticks = kind.equals("Daily") ? new String[]{CONTENT, INDICATOR}
                    : new String[]{"Number", "Counting, Representation and Cardinality", CONTENT, INDICATOR};
            for (int page = 0; page < ticks.length; page++) {
                // swiping to the next page rebuilds it from the ticks of the page before
                swipe(pages, page);
                if (page == 1 && kind.equals("Daily")) ((android.widget.EditText) view(scheme, R.id.edtlesson)).setText("1");
                withText(pages, ticks[page]).performClick();
            }
            if (kind.equals("Weekly")) ((android.widget.EditText) view(scheme, R.id.edtweek)).setText("14");
            view(scheme, R.id.btnsubmit).performClick();
            approve();
        }
        TestApp.waitUntil(() -> TestApp.server.records("teacher/lesson_notes").size() > 0
                && screen(main).getView().findViewById(R.id.btnschemeofworkreview) != null);
    }
}
