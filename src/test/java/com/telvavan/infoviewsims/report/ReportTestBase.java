package com.telvavan.infoviewsims.report;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.shadows.ShadowDialog;


/** Shared by the report-management tests: a fresh stand-in, login, and the way into the report hub. */
public abstract class ReportTestBase {

    protected MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    /** A stored final report (student/final_report_detail) of term 1 with one Mathematics line. */
    protected static void postReport(int id, int student, String name, int classId) throws Exception {
        TestApp.post("student/final_report_detail", "{\"Final_Report_Identifier\":" + id + ",\"Student_Identifier\":" + student
                + ",\"School_Term_Identifier\":1,\"Classroom_Identifier\":" + classId + ",\"Class\":\"Basic 4\",\"Classroom_Ranking\":\"1\","
                + "\"Grade_Level_Ranking\":\"1\",\"Total_Score\":\"75\",\"Created_Datetime\":\"2026-12-10T00:00:00.000Z\",\"Created_By\":\"Ama Mensah\","
                + "\"Total_Classroom_Students\":\"2\",\"Total_Grade_Level_Students\":\"2\",\"Comments\":\"Good\",\"Report_Type\":\"Final\","
                + "\"Assessment_Type\":\"\",\"Student_Report_URL\":\"\",\"Head_Principal_Remark\":\"\",\"Conduct\":\"\",\"Attitude\":\"\","
                + "\"Interest\":\"\",\"Calculated_Attendance\":\"60\",\"Attendance_Lateness\":\"0\",\"Student_Report_S3_URL\":\"\","
                + "\"Average_Class_Score\":\"70\",\"Student_Name\":\"" + name + "\",\"Term_Name\":\"Term 1\",\"Grading_Scale_Type\":\"Standard\","
                + "\"Age\":\"10\",\"Promoted_To_Identifier\":\"\",\"Report_Lock_Status\":\"Unlocked\",\"Updated_Datetime\":\"2026-12-10T09:00:00.000Z\",\"Student_Award_Identifier\":\"\","
                + "\"Program_Name_Major\":\"\",\"Program_Difficulty_Level\":\"\",\"Student_Age_Stage\":\"\",\"GPA\":\"\",\"Cumulative_GPA\":\"\","
                + "\"Cumulative_GPA_Date_Range\":\"\",\"Average_Age\":\"\",\"Frist_Name\":\"" + name.split(" ")[0] + "\","
                + "\"Middle_Name\":\"\",\"Last_Name\":\"" + name.split(" ")[1] + "\",\"Courses\":[{\"Student_Final_Report_Line_Item_Identifier\":" + (id * 10)
                + ",\"Course_Identifier\":1,\"Calculated_Subject_Position\":\"1\",\"Calculated_Classroom_Score\":\"30\","
                + "\"Calculated_Examination_Score\":\"45\",\"Calculated_Total_Marks\":\"75\",\"Calculated_Letter_Grade\":\"B\","
                + "\"Calculated_Class_Average\":\"70\",\"Teacher_Remark\":\"Good\",\"Teacher_Name\":\"Kofi Owusu\",\"Created_By\":\"\","
                + "\"Created_Datetime\":\"\",\"Course_Name\":\"Mathematics\",\"National_Grade_Score\":\"2\",\"Student_Effort_Grade\":\"A\","
                + "\"Additional_Comment\":\"\",\"Topic_Strand\":\"\",\"Calculated_Subject_Attendance\":\"\",\"Exclude_Student_From_Report_Calculation\":\"0\"}]}");
    }

    /** A progress report (student/progress_report) of Kwame Boateng, Basic 4, term 1, "Mid Term". */
    protected static void postProgressReport() throws Exception {
        TestApp.post("student/progress_report", "{\"Progress_Report_Identifier\":950,\"Student_Identifier\":1,\"School_Term_Identifier\":1,\"Classroom_Identifier\":1,"
                + "\"Category\":\"Mid Term\",\"Class\":\"Basic 4\",\"Classroom_Ranking\":\"1\",\"Total_Score\":\"88\",\"Student_Name\":\"Kwame Boateng\","
                + "\"Term_Name\":\"Term 1\",\"Updated_Datetime\":\"2026-12-10T09:00:00.000Z\",\"Student_Report_S3_URL\":\"https://files.example/kwame-mid-term.pdf\",\"Total_Classroom_Students\":\"2\","
                + "\"Head_Principal_Remark\":\"\",\"Conduct\":\"\",\"Comments\":\"\",\"Attitude\":\"\",\"Interest\":\"\",\"Grading_Scale_Type\":\"Standard\","
                + "\"Frist_Name\":\"Kwame\",\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\",\"Grade_Level_Ranking\":\"1\","
                + "\"Created_Datetime\":\"2026-12-10T09:00:00.000Z\",\"Courses\":[{\"Student_Progress_Report_Line_Item_Identifier\":9501,\"Course_Identifier\":1,"
                + "\"Calculated_Subject_Position\":\"1\",\"Raw_Score_Value\":\"44\",\"Raw_Score_Maximum_Value\":\"50\",\"Type\":\"Test\",\"Category\":\"Mid Term\","
                + "\"Calculated_Total_Marks\":\"88\",\"Calculated_Letter_Grade\":\"A\",\"National_Grade_Score\":\"1\",\"Calculated_Class_Average\":\"80\","
                + "\"Teacher_Remark\":\"\",\"Teacher_Name\":\"Kofi Owusu\",\"Course_Name\":\"Mathematics\",\"Created_Datetime\":\"\"}]}");
    }

    /** The fragment shown in the main container. */
    protected Fragment current() {
        return TestApp.screen(main);
    }

    protected View view(int id) {
        return current().getView().findViewById(id);
    }

    /** Logs in and opens Report Management from the dashboard. */
    protected void openHub() {
        main = TestApp.login();
        TestApp.waitUntil(() -> main.findViewById(R.id.reportMgt_Button_SimsDashboardFragment) != null);
        main.findViewById(R.id.reportMgt_Button_SimsDashboardFragment).performClick();
        TestApp.waitUntil(() -> current() != null && current().getView() != null
                && current().getView().findViewById(R.id.btnfinalreportmanagement) != null);
    }

    /** Hub › the button with this id; waits for the new screen. */
    protected Fragment hub(int button) {
        openHub();
        return click(button);
    }

    /** Clicks a button of the current screen and waits until another screen is shown. */
    protected Fragment click(int button) {
        final Fragment before = current();
        view(button).performClick();
        TestApp.waitUntil(() -> current() != before && current().getView() != null);
        return current();
    }

    /** Hub › Final Report, answering No to the guide prompt, then the menu button with this id. */
    protected Fragment frm(int button) {
        openHub();
        click(R.id.btnfinalreportmanagement);
        answerGuide(false);
        return click(button);
    }

    protected void answerGuide(boolean yes) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(yes ? R.id.btnpos : R.id.btnneg).performClick();
        TestApp.waitUntil(() -> true);
    }

    /** Selects a spinner position and lets its listener run. */
    protected void select(int spinnerId, int position) {
        ((Spinner) view(spinnerId)).setSelection(position);
        TestApp.waitUntil(() -> true);
        TestApp.awaitNoLoadingDialog();
    }

    /** Types a choice into a drop-down field and picks it, as choosing it from the list does. */
    protected void choose(int id, String text) {
        android.widget.AutoCompleteTextView v = (android.widget.AutoCompleteTextView) view(id);
        v.setText(text);
        v.dismissDropDown();
        if (v.getOnItemClickListener() != null) v.getOnItemClickListener().onItemClick(null, null, 0, 0);
        TestApp.waitUntil(() -> true);
    }

    /** TestApp.waitUntil that reports the latest toast and alert when it times out. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) {
        try {
            TestApp.waitUntil(condition);
        } catch (AssertionError e) {
            throw new AssertionError("timed out; toast=" + TestApp.toast() + " alert=" + TestApp.alert(), e);
        }
    }

    /** Waits for the entry with this text in a spinner and selects it. */
    protected void select(int spinnerId, String text) {
        Spinner sp = (Spinner) view(spinnerId);
        TestApp.waitUntil(() -> indexOf(sp, text) >= 0);
        select(spinnerId, indexOf(sp, text));
    }

    private static int indexOf(Spinner sp, String text) {
        for (int i = 0; i < sp.getCount(); i++) if (text.equals(String.valueOf(sp.getItemAtPosition(i)))) return i;
        return -1;
    }

    /** The screen's select-classrooms button › ticks the named classroom in the picker › Done. */
    protected void pickClassroom(String name) {
        press(R.id.btnselectclassroom);
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        androidx.fragment.app.DialogFragment picker =
                (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        TestApp.waitUntil(() -> picker.getView() != null);
        ViewGroup classes = picker.getView().findViewById(R.id.llayout);
        for (int i = 0; i < classes.getChildCount(); i++) {
            android.widget.CheckBox c = classes.getChildAt(i).findViewById(R.id.chkitem);
            if (c.getText().toString().contains(name)) c.performClick();
        }
        picker.getView().findViewById(R.id.btndone).performClick();
        TestApp.waitUntil(() -> true);
    }

    /** Waits until the spinner has at least n entries. */
    protected void waitItems(int spinnerId, int n) {
        TestApp.waitUntil(() -> ((Spinner) view(spinnerId)).getCount() >= n);
    }

    protected void press(int id) {
        view(id).performClick();
    }

    protected static void waitToast() {
        TestApp.waitUntil(() -> TestApp.toast() != null);
    }

    /** Waits until an alert with this text has been shown (a later progress dialog may cover it). */
    protected static void waitAlert(String text) {
        TestApp.waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog
                && String.valueOf(org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getMessage()).contains(text)));
    }

    /** Waits until the stand-in holds n records for the path, and returns the last. */
    protected static com.google.gson.JsonObject stored(String path, int n) {
        TestApp.waitUntil(() -> TestApp.server.records(path).size() >= n);
        com.google.gson.JsonArray a = TestApp.server.records(path);
        return a.get(a.size() - 1).getAsJsonObject();
    }

    protected String string(int id) {
        return main.getString(id);
    }

    protected String[] array(int id) {
        return main.getResources().getStringArray(id);
    }

    /** All texts under a view, joined, to check what a list shows. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
