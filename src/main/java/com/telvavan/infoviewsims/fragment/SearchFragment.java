/*
 * Shows a full-width dialog that searches either the app's screens by title or cached people
 * (students, teachers and staff) by name, and opens whichever one the user taps. onCreateView
 * wires two radio buttons and a text field, then rebuilds three public static lists that share
 * their indices (title, screen fragment, permission flag), along with a private list of person
 * records. Edits to the field redraw matching rows into one container, and each shown row carries
 * its list index as a tag. A tap passes that index to goToUI, which checks the permission flag and
 * hands the stored fragment to mCommitCallback, or to goToData, which builds a screen from the
 * record's Type.
 */
package com.telvavan.infoviewsims.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.BaseDialogFragment;
import com.telvavan.infoviewsims.fragment.Inventory.InventoryByVendor;
import com.telvavan.infoviewsims.fragment.Inventory.InventoryMgtFragment;
import com.telvavan.infoviewsims.fragment.Inventory.SearchAllInventoryItems;
import com.telvavan.infoviewsims.fragment.Inventory.SearchInventoryCategories;
import com.telvavan.infoviewsims.fragment.administration.AdministrationFragment;
import com.telvavan.infoviewsims.fragment.administration.ApprovedSignatureFragment;
import com.telvavan.infoviewsims.fragment.administration.BackendServiceSettings;
import com.telvavan.infoviewsims.fragment.administration.BulkPdfStatus;
import com.telvavan.infoviewsims.fragment.administration.CanteenFeedingMgmt;
import com.telvavan.infoviewsims.fragment.administration.ChartOfAccountsFragment;
import com.telvavan.infoviewsims.fragment.administration.CreateExpenseAccount;
import com.telvavan.infoviewsims.fragment.administration.CreateNewVendorFragment;
import com.telvavan.infoviewsims.fragment.administration.CreateOrganization;
import com.telvavan.infoviewsims.fragment.administration.CreatePickUpDropOffPerson;
import com.telvavan.infoviewsims.fragment.administration.CreateSchoolCalendarFragment;
import com.telvavan.infoviewsims.fragment.administration.CreateSchoolGroup;
import com.telvavan.infoviewsims.fragment.administration.CreateStaffTeacherLogin;
import com.telvavan.infoviewsims.fragment.administration.EmployeeAccountStatus;
import com.telvavan.infoviewsims.fragment.administration.GBookAccountFragment;
import com.telvavan.infoviewsims.fragment.administration.GBookAccountStatus;
import com.telvavan.infoviewsims.fragment.administration.HouseHoldReport;
import com.telvavan.infoviewsims.fragment.administration.NotificationSettingFragment;
import com.telvavan.infoviewsims.fragment.administration.ResetOtherUserFragment;
import com.telvavan.infoviewsims.fragment.administration.ReviewOrganization;
import com.telvavan.infoviewsims.fragment.administration.ReviewSchoolCalendarFragment;
import com.telvavan.infoviewsims.fragment.administration.ReviewSchoolGradingScale;
import com.telvavan.infoviewsims.fragment.administration.ReviewSchoolGroup;
import com.telvavan.infoviewsims.fragment.administration.SchoolCanteenFragment;
import com.telvavan.infoviewsims.fragment.administration.SchoolCanteenReviewFragment;
import com.telvavan.infoviewsims.fragment.administration.SchoolDailyActivitySummary;
import com.telvavan.infoviewsims.fragment.administration.SchoolDailyAttendanceSummary;
import com.telvavan.infoviewsims.fragment.administration.SchoolGradingScale;
import com.telvavan.infoviewsims.fragment.administration.SchoolInvoiceItemReviewFragment;
import com.telvavan.infoviewsims.fragment.administration.SchoolMessageTemplate;
import com.telvavan.infoviewsims.fragment.administration.SchoolNetworkProctection;
import com.telvavan.infoviewsims.fragment.administration.SchoolNotificationReportFragment;
import com.telvavan.infoviewsims.fragment.administration.SchoolNotificationSummaryFragment;
import com.telvavan.infoviewsims.fragment.administration.SchoolTermReview;
import com.telvavan.infoviewsims.fragment.administration.SetupClassroomInvoiceItemFragment;
import com.telvavan.infoviewsims.fragment.administration.SetupInvoiceItemBillFragment;
import com.telvavan.infoviewsims.fragment.administration.SetupSchoolCurrency;
import com.telvavan.infoviewsims.fragment.administration.SetupStudentInvoiceItems;
import com.telvavan.infoviewsims.fragment.administration.StudentNotificationHistory;
import com.telvavan.infoviewsims.fragment.administration.StudentNotificationSettings;
import com.telvavan.infoviewsims.fragment.administration.TermDetailsFragment;
import com.telvavan.infoviewsims.fragment.administration.UpdateSchoolFragment;
import com.telvavan.infoviewsims.fragment.administration.UserAccounts;
import com.telvavan.infoviewsims.fragment.classroom.AttendanceFragment;
import com.telvavan.infoviewsims.fragment.classroom.AttendanceBySubjectFragment;
import com.telvavan.infoviewsims.fragment.classroom.AttendanceBySubjectReview;
import com.telvavan.infoviewsims.fragment.classroom.AttendanceReviewFragment;
import com.telvavan.infoviewsims.fragment.classroom.AttendanceSummaryReportFragment;
import com.telvavan.infoviewsims.fragment.classroom.ClassPerformanceReport;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomNotification;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomReview;
import com.telvavan.infoviewsims.fragment.classroom.ClassScheduleTimeTableReviewFragment;
import com.telvavan.infoviewsims.fragment.classroom.ClassroomNotificationHistoryFragment;
import com.telvavan.infoviewsims.fragment.classroom.CreateClassScheduleTimeTableFragment;
import com.telvavan.infoviewsims.fragment.classroom.FindStudentFragment;
import com.telvavan.infoviewsims.fragment.classroom.GradeFragment;
import com.telvavan.infoviewsims.fragment.classroom.GradesReviewFragment;
import com.telvavan.infoviewsims.fragment.classroom.NewClassRoomSetupFragment;
import com.telvavan.infoviewsims.fragment.classroom.RawGradeRecording;
import com.telvavan.infoviewsims.fragment.classroom.StudentFinalReportReview;
import com.telvavan.infoviewsims.fragment.classroom.StudentsByClassroomFragment;
import com.telvavan.infoviewsims.fragment.course.AssignCourseCategory;
import com.telvavan.infoviewsims.fragment.course.AssignStudentCourse;
import com.telvavan.infoviewsims.fragment.course.CourseMgtFragment;
import com.telvavan.infoviewsims.fragment.course.CourseTeacherLinkFragment;
import com.telvavan.infoviewsims.fragment.course.MoveStudentCourse;
import com.telvavan.infoviewsims.fragment.course.NewCourseSetup;
import com.telvavan.infoviewsims.fragment.course.ShowAvailableCourseFrg;
import com.telvavan.infoviewsims.fragment.course.StudentsByCourse;
import com.telvavan.infoviewsims.fragment.creachenursery.AssignClassCategory;
import com.telvavan.infoviewsims.fragment.creachenursery.ChildAssessmentNotification;
import com.telvavan.infoviewsims.fragment.creachenursery.ChildAssessmentReport;
import com.telvavan.infoviewsims.fragment.creachenursery.ChildAssessmentReview;
import com.telvavan.infoviewsims.fragment.creachenursery.ChildCategoryReview;
import com.telvavan.infoviewsims.fragment.creachenursery.ChildDevelopmentAssessment;
import com.telvavan.infoviewsims.fragment.creachenursery.ClassDevelopAssessmentFragment;
import com.telvavan.infoviewsims.fragment.creachenursery.CreateChildDevelopmentCategory;
import com.telvavan.infoviewsims.fragment.creachenursery.CrecheAssessmentReview;
import com.telvavan.infoviewsims.fragment.creachenursery.CrecheNurseryManagement;
import com.telvavan.infoviewsims.fragment.creachenursery.NCRecordingGradeFragment;
import com.telvavan.infoviewsims.fragment.creachenursery.NCRecordingGradeReviewFragment;
import com.telvavan.infoviewsims.fragment.financial.AccountPayableReport;
import com.telvavan.infoviewsims.fragment.financial.AccountTransferFragment;
import com.telvavan.infoviewsims.fragment.financial.AdvancePaymentReport;
import com.telvavan.infoviewsims.fragment.financial.BadDebtsInvoicelReportFragment;
import com.telvavan.infoviewsims.fragment.financial.BalanceSheetFragment;
import com.telvavan.infoviewsims.fragment.financial.BankAccountHistoryFragment;
import com.telvavan.infoviewsims.fragment.financial.BankActivityReport;
import com.telvavan.infoviewsims.fragment.financial.BillItemInvoiceBillReportFragment;
import com.telvavan.infoviewsims.fragment.financial.BillItemPaymentHistoryFragment;
import com.telvavan.infoviewsims.fragment.financial.BulkStudentBillingFragment;
import com.telvavan.infoviewsims.fragment.financial.CashFlowStatementFragment;
import com.telvavan.infoviewsims.fragment.financial.ChartOfAccountBalance;
import com.telvavan.infoviewsims.fragment.financial.CreateSelectiveBill;
import com.telvavan.infoviewsims.fragment.financial.DailyFeePaymentReconciliation;
import com.telvavan.infoviewsims.fragment.financial.DailyFinancialAudit;
import com.telvavan.infoviewsims.fragment.financial.DailyFinancialSummaryFragment;
import com.telvavan.infoviewsims.fragment.financial.DepreciationSchedule;
import com.telvavan.infoviewsims.fragment.financial.ExpenseReportFragment;
import com.telvavan.infoviewsims.fragment.financial.FinanceMngFragment;
import com.telvavan.infoviewsims.fragment.financial.FinancialAccountDetails;
import com.telvavan.infoviewsims.fragment.financial.FinancialReportsFragment;
import com.telvavan.infoviewsims.fragment.financial.FinancialStatementsFragment;
import com.telvavan.infoviewsims.fragment.financial.FixedAssetReport;
import com.telvavan.infoviewsims.fragment.financial.FundsTransferReport;
import com.telvavan.infoviewsims.fragment.financial.HouseHoldBilling;
import com.telvavan.infoviewsims.fragment.financial.InvoiceBillAgeReport;
import com.telvavan.infoviewsims.fragment.financial.InvoiceBillReportFragment;
import com.telvavan.infoviewsims.fragment.financial.LineItemOnDemandPayment;
import com.telvavan.infoviewsims.fragment.financial.MultipleStudentsBalanceFragment;
import com.telvavan.infoviewsims.fragment.financial.OnDemandPaymentFragment;
import com.telvavan.infoviewsims.fragment.financial.PayBillUIFragment;
import com.telvavan.infoviewsims.fragment.financial.PayExpense;
import com.telvavan.infoviewsims.fragment.financial.PayRevenueFragment;
import com.telvavan.infoviewsims.fragment.financial.PaymentHistoryFragment;
import com.telvavan.infoviewsims.fragment.financial.ProfitAndLossFragment;
import com.telvavan.infoviewsims.fragment.financial.RecordExpenseFragment;
import com.telvavan.infoviewsims.fragment.financial.RecordRevenueFragment;
import com.telvavan.infoviewsims.fragment.financial.ResendBillNotification;
import com.telvavan.infoviewsims.fragment.financial.ResendPaymentNotification;
import com.telvavan.infoviewsims.fragment.financial.SchoolRevenueReportFragment;
import com.telvavan.infoviewsims.fragment.financial.SchoolRevenueSummaryReport;
import com.telvavan.infoviewsims.fragment.financial.SelectBillForLineITemPayment;
import com.telvavan.infoviewsims.fragment.financial.SelectiveOnDemand;
import com.telvavan.infoviewsims.fragment.financial.StudentAccounts;
import com.telvavan.infoviewsims.fragment.financial.UnbilledStudentReportFragment;
import com.telvavan.infoviewsims.fragment.financial.VoucherReport;
import com.telvavan.infoviewsims.fragment.notification.SchoolNoticeFragment;
import com.telvavan.infoviewsims.fragment.paidservices.BuySMSRequestSupport;
import com.telvavan.infoviewsims.fragment.payroll.BulkEmployeePayroll;
import com.telvavan.infoviewsims.fragment.payroll.EmployeePayroll;
import com.telvavan.infoviewsims.fragment.payroll.GeneratePayslipPdf;
import com.telvavan.infoviewsims.fragment.payroll.PayrollAdditionDeductionReport;
import com.telvavan.infoviewsims.fragment.payroll.PayrollDeductionAddition;
import com.telvavan.infoviewsims.fragment.payroll.PayrollEmployeeDetails;
import com.telvavan.infoviewsims.fragment.payroll.PayrollManagement;
import com.telvavan.infoviewsims.fragment.payroll.PayrollPayment;
import com.telvavan.infoviewsims.fragment.payroll.PayrollSummaryReport;
import com.telvavan.infoviewsims.fragment.payroll.PayrollSummaryReport_NNS;
import com.telvavan.infoviewsims.fragment.payroll.RecordLoan;
import com.telvavan.infoviewsims.fragment.payroll.ReviewEmployeePayroll;
import com.telvavan.infoviewsims.fragment.payroll.ReviewPayrollAdditionDeduction;
import com.telvavan.infoviewsims.fragment.payroll.ReviewPayrollEmployeeDetails;
import com.telvavan.infoviewsims.fragment.payroll.SetupEmployeeAdditionDeduction;
import com.telvavan.infoviewsims.fragment.payroll.SetupEmployeeLoanTerms;
import com.telvavan.infoviewsims.fragment.report.ReportManagement;
import com.telvavan.infoviewsims.fragment.report.finalreport.ExportAnnualFinalReport;
import com.telvavan.infoviewsims.fragment.report.finalreport.FinalMarksReviewFragment;
import com.telvavan.infoviewsims.fragment.report.finalreport.FinalReportBroadSheet;
import com.telvavan.infoviewsims.fragment.report.finalreport.FinalReportGPA;
import com.telvavan.infoviewsims.fragment.report.finalreport.FinalReportStatus;
import com.telvavan.infoviewsims.fragment.report.finalreport.FinalReportSubjectComment;
import com.telvavan.infoviewsims.fragment.report.finalreport.GenerateReportFragment;
import com.telvavan.infoviewsims.fragment.report.finalreport.ManualFinalMarksEntryFragment;
import com.telvavan.infoviewsims.fragment.report.finalreport.ManualFinalReportCheck;
import com.telvavan.infoviewsims.fragment.report.finalreport.SendFinalReportFragment;
import com.telvavan.infoviewsims.fragment.report.finalreport.StudentPromotionFragment;
import com.telvavan.infoviewsims.fragment.report.finalreport.ViewFinalReportFragment;
import com.telvavan.infoviewsims.fragment.report.progress.ExportProgressReportData;
import com.telvavan.infoviewsims.fragment.report.progress.GenerateProgressReport;
import com.telvavan.infoviewsims.fragment.report.progress.ProgressReportGPA;
import com.telvavan.infoviewsims.fragment.report.progress.ProgressReportStatus;
import com.telvavan.infoviewsims.fragment.report.progress.ReviewProgressReport;
import com.telvavan.infoviewsims.fragment.report.progress.SendProgressReport;
import com.telvavan.infoviewsims.fragment.report.progress.ViewProgressReportFragment;
import com.telvavan.infoviewsims.fragment.settings.MyPayslip;
import com.telvavan.infoviewsims.fragment.settings.ProfileFragment;
import com.telvavan.infoviewsims.fragment.settings.SettingsFragment;
import com.telvavan.infoviewsims.fragment.settings.UsageReportFragment;
import com.telvavan.infoviewsims.fragment.student.AssignStudentGroup;
import com.telvavan.infoviewsims.fragment.student.CreateStudentTranscript;
import com.telvavan.infoviewsims.fragment.student.EnrollStudentFragment;
import com.telvavan.infoviewsims.fragment.student.IGCSETranscriptCourses;
import com.telvavan.infoviewsims.fragment.student.Medical_History;
import com.telvavan.infoviewsims.fragment.student.MoveStudentGroup;
import com.telvavan.infoviewsims.fragment.student.MoveStudentsFragment;
import com.telvavan.infoviewsims.fragment.student.PickUpDropOff;
import com.telvavan.infoviewsims.fragment.student.Pick_Up_Drop_Off_Log;
import com.telvavan.infoviewsims.fragment.student.ReviewStudentAward;
import com.telvavan.infoviewsims.fragment.student.ReviewStudentDailyActivity;
import com.telvavan.infoviewsims.fragment.student.SearchInactiveStudentFragment;
import com.telvavan.infoviewsims.fragment.student.SearchStudentFragment;
import com.telvavan.infoviewsims.fragment.student.StudentActiveInactiveReason;
import com.telvavan.infoviewsims.fragment.student.StudentAdmissionReport;
import com.telvavan.infoviewsims.fragment.student.StudentAward;
import com.telvavan.infoviewsims.fragment.student.StudentBDayReportFragment;
import com.telvavan.infoviewsims.fragment.student.StudentDailyActivity;
import com.telvavan.infoviewsims.fragment.student.StudentDashboardFragment;
import com.telvavan.infoviewsims.fragment.student.StudentMgtFragment;
import com.telvavan.infoviewsims.fragment.student.StudentPopulationReportFragment;
import com.telvavan.infoviewsims.fragment.student.StudentTranscriptStatus;
import com.telvavan.infoviewsims.fragment.student.StudentsByGroup;
import com.telvavan.infoviewsims.fragment.teacher.AssignStaffTeacherGroup;
import com.telvavan.infoviewsims.fragment.teacher.EmployeeActivityReport;
import com.telvavan.infoviewsims.fragment.teacher.EmployeeAssessment;
import com.telvavan.infoviewsims.fragment.teacher.EmployeeLoginAudit;
import com.telvavan.infoviewsims.fragment.teacher.EmployeeSetupFragment;
import com.telvavan.infoviewsims.fragment.teacher.LessonNoteFragment;
import com.telvavan.infoviewsims.fragment.teacher.LessonNoteReviewFragment;
import com.telvavan.infoviewsims.fragment.teacher.LessonPlan;
import com.telvavan.infoviewsims.fragment.teacher.LessonPlanReview;
import com.telvavan.infoviewsims.fragment.teacher.LessonPlanner;
import com.telvavan.infoviewsims.fragment.teacher.LessonPlannerReview;
import com.telvavan.infoviewsims.fragment.teacher.MoveStaffTeacherGroup;
import com.telvavan.infoviewsims.fragment.teacher.RecordTeachersAttendance;
import com.telvavan.infoviewsims.fragment.teacher.ReviewEmployeeAssessment;
import com.telvavan.infoviewsims.fragment.teacher.ReviewStaffTeacherAttendanceFragment;
import com.telvavan.infoviewsims.fragment.teacher.SchemeOfWorkReview;
import com.telvavan.infoviewsims.fragment.teacher.SearchEmployee;
import com.telvavan.infoviewsims.fragment.teacher.StaffNoticeFragment;
import com.telvavan.infoviewsims.fragment.teacher.StaffTeacherByGroup;
import com.telvavan.infoviewsims.fragment.teacher.TeacherManageFragment;
import com.telvavan.infoviewsims.fragment.teacher.TeacherPerformanceReport;
import com.telvavan.infoviewsims.fragment.teacher.UpdateLessonPlan;
import com.telvavan.infoviewsims.fragment.teacher.UpdateStaff;
import com.telvavan.infoviewsims.fragment.teacher.UpdateTeacher;
import com.telvavan.infoviewsims.fragment.teacher.ViewInactiveEmployee;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets mCommitCallback from BaseDialogFragment and uses it as the only route for putting a chosen
 * screen on display. Its only direct FragmentManager call is the back stack pop in goToUI. Both
 * search modes draw into the same llayout container, so switching modes and every redraw begin by
 * clearing it.
 */
public class SearchFragment extends BaseDialogFragment
{
    /**
     * Created from the host activity in onCreateView. It supplies the permission getters for
     * loadPermissions and the employee cache JSON read by loadData, so it must be set before
     * either of those runs.
     */
    private UserPreference pref;
    /**
     * Holds the result rows for both modes. In task mode a row's tag indexes listOfSearchItems; in
     * data mode it indexes listOfData. A tag is therefore meaningful only for the list that drew
     * the row.
     */
    private LinearLayout llayout;
    /**
     * Column header above data-mode results. Task-mode rows show a single title and need no
     * header, so only rbdata's listener and findData make it visible, and rbtask's listener hides
     * it again.
     */
    private LinearLayout layoutHeader;
    // The same index in these three lists describes the same screen
    public static List<String> listOfSearchItems = new ArrayList<>();
    /**
     * Entry i is the exact fragment instance that goToUI hands on for title i. goToUI treats index
     * 0 specially, so the dashboard must stay first. Several indices hold separate instances of
     * the same class, and a few point at a hub screen rather than at a screen of their own.
     */
    public static List<Fragment> listOfFragments = new ArrayList<>();
    /**
     * Entry i gates listOfFragments entry i. The values are read from UserPreference when
     * loadPermissions runs, so a change in stored permissions only takes effect after the lists
     * are rebuilt on the next onCreateView.
     */
    public static List<Boolean> listOfPermissions = new ArrayList<>();
    /**
     * One map per person for data mode, filled by loadData in the order students, teachers, staff.
     * Every map has Name, Type and ID for the row display. The remaining keys are what goToData
     * passes on to the screen it opens.
     */
    private ArrayList<HashMap<String, String>> listOfData = new ArrayList<>();
    private List<String> listData = new ArrayList<>();

    /**
     * Builds the view, wires mode switching and live search, and then refills every list. Lookups
     * made from this dialog therefore use the student list, employee cache and permissions as they
     * stand when the view is created, not as they stood in an earlier dialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stretches the window to full width, with its height fitted to the content. getDialog()
        // is only non-null while this fragment is shown as a dialog, so it must be shown that way
        // and not embedded in a layout.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setFlags(1, 0);

        final View rootView = inflater.inflate(R.layout.search_fragment_layout, container, false);
        // Created before the load calls at the end of this method, which read both the permissions
        // and the employee cache through it.
        pref = new UserPreference(getActivity());

        // Captured by both radio handlers, which reset it, and by the watcher, which starts every
        // search from its text.
        final EditText edtsearch = rootView.findViewById(R.id.edtsearch);
        llayout = rootView.findViewById(R.id.llayout);
        layoutHeader = rootView.findViewById(R.id.ll1);
        layoutHeader.setVisibility(View.GONE);
        // No mode is stored anywhere. The watcher asks these two buttons isChecked on every edit,
        // so the current selection always decides which search runs.
        final RadioButton rbtask = rootView.findViewById(R.id.rbtask);
        final RadioButton rbdata = rootView.findViewById(R.id.rbdata);

        // Switching to task mode clears the rows from the other mode and the typed query, so the
        // next keystroke starts a fresh title search. The column header is hidden again because
        // task rows have no columns.
        rbtask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llayout.removeAllViews();
                // Clearing the field fires the TextWatcher below. When the field held text, its
                // blank branch runs and clears llayout a second time.
                edtsearch.setText("");
                layoutHeader.setVisibility(View.GONE);
            }
        });

        // Mirrors the task-mode handler: it clears the rows and the query but shows the header,
        // because data rows have name, ID and type columns.
        rbdata.setOnClickListener(v -> {
            llayout.removeAllViews();
            edtsearch.setText("");
            layoutHeader.setVisibility(View.VISIBLE);
        });

        // Only afterTextChanged does any work. The other two callbacks are required by the
        // TextWatcher interface and are left empty.
        edtsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs after every edit, including the programmatic setText("") from the radio
            // handlers. Each run rebuilds the whole result list from scratch instead of filtering
            // the rows already shown.
            @Override
            public void afterTextChanged( Editable editable) {
                // Taken as a String snapshot, so later edits to the Editable cannot change the
                // query while the search loop runs.
                CharSequence cs = editable.toString();
                // The blank test uses the trimmed text, so an empty or spaces-only field clears
                // the results instead of searching. The query itself is passed on untrimmed.
                if (String.valueOf(cs).trim().length() > 0) {
                    // If neither radio button is checked, no branch runs and the rows from the
                    // previous search stay on screen.
                    if (rbtask.isChecked()) {
                        findUI(cs);
                    } else if (rbdata.isChecked() && cs.length() > 2) {
                        // Data search starts at three characters, counted on the untrimmed text.
                        // "ab" does nothing, "abc" searches, and " ab" with a leading space also
                        // searches, with the space kept in the query. At one or two non-blank
                        // characters there is neither a clear nor a redraw, so rows from the last
                        // longer query remain visible.
                        findData(cs);
                    }
                } else {
                    // Covers deleting the whole query in either mode, and spaces-only input.
                    llayout.removeAllViews();
                }
            }

        });

        // The close icon only dismisses the dialog. The static lists keep their contents until the
        // next onCreateView rebuilds them.
        final View imagecancel = rootView.findViewById(R.id.imgcancel);
        imagecancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Every list is rebuilt on each view creation, before any keystroke can reach findUI or
        // findData. Those methods and goToUI index the lists directly. loadScreens, loadFragments
        // and loadPermissions must produce lists of equal length in matching order; loadData is
        // independent of them.
        loadScreens(getActivity());
        loadFragments();
        loadPermissions(pref);
        loadData();
        return rootView;
    }

    /**
     * Redraws the task-mode results. It walks listOfSearchItems in order and adds one row for each
     * title that contains the query, ignoring case. The row's tag is the title's index, which
     * goToUI then applies to the two parallel lists, so the shared order of the three lists is all
     * that ties a title to its screen.
     */
    private void findUI(CharSequence cs) {
        // The query is lowercased but not trimmed, so any leading or trailing space must also
        // appear in the title. For example, "fee " matches a title with "fee" followed by a space,
        // but not a title that ends in "Fee".
        String searchQuery = String.valueOf(cs).toLowerCase();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Removes the previous keystroke's rows before drawing, so each call shows only the
        // matches for the current query.
        llayout.removeAllViews();
        // With an empty list nothing is drawn, and the container stays empty after the clear
        // above.
        if (listOfSearchItems.size() > 0) {
            for (int i = 0; i < listOfSearchItems.size(); i++) {
                // A row is inflated for every title, matching or not. attachToRoot is false, so
                // only the rows explicitly added below appear.
                View addView = inflater.inflate(R.layout.row_search_fragment, llayout, false);
                // The text is set only on matching rows. Rows that fail the match are dropped with
                // their text never filled in.
                TextView tvsearch = addView.findViewById(R.id.tvsearch);

                // A substring test on lowercased text: the query "report" matches a title such as
                // "Expense Report". Titles that repeat at different indices each produce their own
                // row, and those rows may open different screens.
                if (listOfSearchItems.get(i).toLowerCase().contains(searchQuery)){
                    tvsearch.setText(listOfSearchItems.get(i));
                    // The tag is set only on rows that are shown. The click handler reads it back
                    // as the index into listOfFragments and listOfPermissions.
                    addView.setTag(i);
                    llayout.addView(addView);
                }

                // A listener is attached to every inflated row. Rows that failed the match are
                // never added to llayout, so their listeners cannot fire and their missing tag is
                // never read.
                addView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the tag of the captured row rather than of v; here both are the
                        // same view.
                        int position = (int) addView.getTag();
                        // The keyboard is hidden while the row is still attached, before goToUI
                        // dismisses the dialog.
                        Utils.hideSoftKeyboard(getActivity(), v);
                        goToUI(position);
                    }
                });
            }
        }
    }

    /**
     * Opens the screen at position if its permission flag is true, and otherwise shows a toast.
     * Index 0 first pops the top back stack entry and commits with isBack false; any other index
     * commits with isBack true. position must be valid for both listOfPermissions and
     * listOfFragments, which holds as long as the three loaders produce equal lengths.
     */
    private void goToUI(int position) {
        // Guards against a fragment list that has not been loaded. listOfPermissions is read right
        // after this without its own size check.
        if (listOfFragments.size() > 0) {
            boolean isBack;
            // Unboxes the stored Boolean. Entry 0 is the literal true, so the dashboard row is
            // never refused.
            if (listOfPermissions.get(position)) {
                // The dialog is dismissed before the new screen is handed over, so it does not
                // stay on top of that screen.
                dismiss();
                Fragment fragment = listOfFragments.get(position);
                // A null entry closes the dialog and opens nothing, with no message to the user.
                if (fragment != null) {
                    new SimsDashboardFragment();
                    isBack = true;
                    // The dashboard replaces the top back stack entry instead of being stacked on it
                    if (position == 0) {
                        isBack = false;
                        // Requires at least one back stack entry. With a count of 0 the index
                        // becomes -1 and getBackStackEntryAt fails.
                        int count = getActivity().getSupportFragmentManager()
                                .getBackStackEntryCount();
                        // getId() is the identifier the FragmentManager assigned to that entry
                        // when it was committed, which is what popBackStack(int, int) expects.
                        int id = getActivity().getSupportFragmentManager()
                                .getBackStackEntryAt(count - 1)
                                .getId();
                        // POP_BACK_STACK_INCLUSIVE pops the entry with that id together with
                        // anything above it. Since it is the top entry, exactly one entry goes.
                        // The pop is enqueued rather than run immediately, and the dashboard is
                        // handed over right after it.
                        getActivity().getSupportFragmentManager().popBackStack(
                                id,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        // Commits the dashboard with isBack false; this is the only call in goToUI
                        // that passes false.
                        mCommitCallback.onFragmentCommit(fragment, isBack);
                    } else {
                        // Every other screen goes through with isBack true, the same flag goToData
                        // uses.
                        mCommitCallback.onFragmentCommit(fragment, isBack);
                    }
                }
            } else {
                // Shown when the flag is false. The dialog is not dismissed on this path, so the
                // user can pick another row.
                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        }
    }

    /**
     * Redraws the data-mode results. It walks listOfData (students first, then teachers, then
     * staff) and adds a three-column row for each record whose Name contains the query, ignoring
     * case. Each row is tagged with its index into listOfData for goToData.
     */
    private void findData(CharSequence cs) {
        // Handles the query the same way as findUI: lowercased, not trimmed. The three-character
        // minimum is applied by the caller, so this method accepts a query of any length.
        String searchQuery = String.valueOf(cs).toLowerCase();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Shown on every data redraw, independently of the radio handler that also shows it.
        layoutHeader.setVisibility(View.VISIBLE);
        llayout.removeAllViews();

        // An empty listOfData skips the loop and leaves the cleared container empty.
        for (int i = 0; i < listOfData.size(); i++) {
            // One row is inflated per record, matching or not; only matches are attached.
            View addView = inflater.inflate(R.layout.row_data_search, llayout, false);
            // Records come from loadData, which puts Name, Type and ID into every map.
            HashMap<String, String> map = listOfData.get(i);
            TextView tvname = addView.findViewById(R.id.tvname);
            TextView tvid = addView.findViewById(R.id.tvid);
            TextView tvtype = addView.findViewById(R.id.tvtype);

            // Only Name is searched, not ID or Type. Name is built by string concatenation in
            // loadData, so it is never null. With the query "ose", names such as "Rose ..." and
            // "... Osei" both match.
            if (map.get("Name").toLowerCase().contains(searchQuery)) {
                tvname.setText(map.get("Name"));
                // The ID column shows Student_Identifier, Teacher_Identifier or Staff_Identifier,
                // depending on the record's Type, as copied into "ID" by loadData.
                tvid.setText(map.get("ID"));
                tvtype.setText(map.get("Type"));
                // As in findUI, only shown rows are tagged, and the tag is read back in the click
                // handler below.
                addView.setTag(i);
                llayout.addView(addView);
            }

            // Hides the keyboard and forwards the row's listOfData index. Rows that were never
            // attached cannot be clicked.
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) addView.getTag();
                    Utils.hideSoftKeyboard(getActivity(), v);
                    goToData(position);
                }
            });
        }
    }

    /**
     * Opens a screen for the person at position: StudentDashboardFragment for students,
     * UpdateStaff for staff and UpdateTeacher for teachers, each committed with isBack true.
     * position indexes listOfData as it stood when findData drew the row. listOfData changes only
     * in loadData, which runs in onCreateView, so the index stays valid while the rows are on
     * screen.
     */
    private void goToData(int position) {
        HashMap<String, String> map = listOfData.get(position);
        // The dialog is dismissed before the Type check, so it closes even when the Type matches
        // none of the three branches and nothing opens.
        dismiss();
        // Compared ignoring case against the three Type values that loadData writes. This branch
        // casts the host to MainActivity and stores the student's id, class and name there, so the
        // dialog must be shown from a MainActivity.
        if (map.get("Type").equalsIgnoreCase("Student")) {
            ((MainActivity)getActivity()).studentId = map.get("Student_Identifier");
            ((MainActivity)getActivity()).classId = map.get("Classroom_Identifier");
            ((MainActivity)getActivity()).studentName = map.get("Name");
            // The Bundle repeats the values just stored on MainActivity and adds
            // School_Generated_Id. StudentDashboardFragment.getInstance receives it, so the
            // dashboard gets the student both through the activity fields and through its
            // arguments.
            Bundle b=new Bundle();
            b.putString("student_id",map.get("Student_Identifier"));
            b.putString("student_name",map.get("Name"));
            b.putString("classid",map.get("Classroom_Identifier"));
            b.putString("School_Generated_Id",map.get("School_Generated_Id"));
            StudentDashboardFragment studentDashboardFragment=StudentDashboardFragment.getInstance(b);
            mCommitCallback.onFragmentCommit(studentDashboardFragment, true);
        }else if (map.get("Type").equalsIgnoreCase("Staff")) {
            // The map object itself is assigned. Every key that loadData wrote for a staff member
            // (fname, mname, lname, Staff_Identifier, Teacher_Identifier, Status, phone, email,
            // Emp_Name) is therefore what UpdateStaff receives. Renaming a key in loadData changes
            // what arrives here.
            UpdateStaff f = new UpdateStaff();
            f.map = map;
            mCommitCallback.onFragmentCommit(f, true);
        }else if (map.get("Type").equalsIgnoreCase("Teacher")) {
            // The same handover for teachers. Their maps hold Teacher_Identifier but no
            // Staff_Identifier.
            UpdateTeacher f = new UpdateTeacher();
            f.map = map;
            mCommitCallback.onFragmentCommit(f, true);
        }
    }

    /**
     * Rebuilds listOfData from two sources: the static Student.arrStudentlist and the employee
     * cache JSON held in UserPreference. Students are added before the try block, so they survive
     * any failure in the JSON part. Teachers and staff are read from the "Teachers" and "Staff"
     * arrays, in that order.
     */
    private void loadData() {
        // Cleared first because this may run again on the same instance when onCreateView repeats;
        // without the clear, the same people would be listed twice.
        listOfData.clear();

        // Reads whatever Student.arrStudentlist holds at this moment. Students added to it later
        // appear only after the next rebuild.
        for (Student s : Student.arrStudentlist) {
            HashMap<String, String> map = new HashMap<>();
            // Name joins first, middle and last name with single spaces, with the middle part
            // passed through getText first. Teachers and staff use the same pattern, and Name is
            // the only field findData matches against.
            map.put("Name", s.getFrist_Name() + " " + getText(s.getMiddle_Name()) + " " + s.getLast_Name());
            // Type selects goToData's branch, where "Student" is compared ignoring case.
            map.put("Type", "Student");
            // ID and Student_Identifier hold the same value. ID feeds the row display, and
            // Student_Identifier feeds the Bundle in goToData.
            map.put("ID", s.getStudent_Identifier());
            map.put("Student_Identifier", s.getStudent_Identifier());
            // Classroom_Identifier and School_Generated_Id are stored only to be passed on by
            // goToData; they are never searched.
            map.put("Classroom_Identifier", s.getClassroom_Identifier());
            map.put("School_Generated_Id", s.getSchoolGeneratedId());
            listOfData.add(map);
        }
        // One try covers the whole cache. A parse error, or a missing key in any record, ends the
        // loop at that point: entries already added stay, and the rest are skipped. If this
        // happens among the teachers, all staff are skipped too.
        try {
            // Parsed from the string in UserPreference on every call.
            JSONObject obj = new JSONObject(pref.getEmployeeCache());
            // getJSONArray throws when "Teachers" is absent or is not an array, rather than
            // returning null. The throw lands in the catch, and the "Staff" array is then never
            // read.
            JSONArray teachMain = obj.getJSONArray("Teachers");
            // An empty array adds no teachers and moves straight on to staff.
            if (teachMain != null && teachMain.length() > 0) {
                for (int i = 0; i < teachMain.length(); i++) {
                    // getJSONObject and each getString throw if the element or key is missing.
                    // getString also coerces non-string values, such as numbers, to text.
                    JSONObject teachObj = teachMain.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    // The keys use the cache's own spelling, such as "Frist_Name", and must match
                    // the JSON exactly.
                    map.put("Name", teachObj.getString("Frist_Name") + " " + getText(teachObj.getString("Middle_Name")) + " " + teachObj.getString("Last_Name"));
                    map.put("Type", "Teacher");
                    // ID shows the Teacher_Identifier in the result row. The same value is stored
                    // again under its own key for the screen that goToData opens.
                    map.put("ID", teachObj.getString("Teacher_Identifier"));
                    // fname, lname and mname hold the raw name parts, unlike Name, whose middle
                    // part went through getText. They reach the opened screen through the map and
                    // are not searched.
                    map.put("fname", teachObj.getString("Frist_Name") );
                    map.put("lname", teachObj.getString("Last_Name") );
                    map.put("mname", teachObj.getString("Middle_Name"));
                    map.put("Teacher_Identifier", teachObj.getString("Teacher_Identifier"));
                    // Phone, email and Status are not shown in the results. They only reach the
                    // opened screen through the map handed over in goToData.
                    map.put("Mobile_Phone_Number_1", teachObj.getString("Mobile_Phone_Number_1"));
                    map.put("Email_Address_1", teachObj.getString("Email_Address_1"));
                    map.put("Status",teachObj.getString("Status"));
                    // Built from the map just filled, using first and last name only: "Ama" and
                    // "Osei" give "Ama Osei".
                    map.put("Emp_Name",  map.get("fname") + " " + map.get("lname") );
                    // Teachers follow all students, so every matching student is listed before any
                    // teacher in the results.
                    listOfData.add(map);
                }
            }
            // Read only if the teacher part finished without an exception. As with "Teachers", a
            // missing "Staff" key throws into the catch, after all teachers have been added.
            JSONArray staffmain = obj.getJSONArray("Staff");
            if (staffmain != null && staffmain.length() > 0) {
                for (int i = 0; i < staffmain.length(); i++) {
                    JSONObject staffObj = staffmain.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Name", staffObj.getString("Frist_Name") + " " + getText(staffObj.getString("Middle_Name")) + " " + staffObj.getString("Last_Name"));
                    map.put("Type", "Staff");
                    map.put("fname", staffObj.getString("Frist_Name") );
                    map.put("lname", staffObj.getString("Last_Name") );
                    map.put("mname", staffObj.getString("Middle_Name"));
                    // For staff, ID is the Staff_Identifier.
                    map.put("ID", staffObj.getString("Staff_Identifier"));
                    map.put("Staff_Identifier", staffObj.getString("Staff_Identifier"));
                    // A separate key that every staff record must also carry; if it is missing,
                    // the staff loop stops at that record.
                    map.put("Teacher_Identifier", staffObj.getString("Teacher_Identifier"));
                    map.put("Status",staffObj.getString("Status"));
                    map.put("Mobile_Phone_Number_1", staffObj.getString("Mobile_Phone_Number_1"));
                    map.put("Email_Address_1", staffObj.getString("Email_Address_1"));
                    // The same first-plus-last form as for teachers.
                    map.put("Emp_Name",  map.get("fname") + " " + map.get("lname") );
                    // Staff come last in listOfData and therefore last in the results.
                    listOfData.add(map);
                }
            }
        } catch (Exception e) {
            // The failure is only printed. The dialog still opens with the entries added before
            // it, so a broken cache shows up as missing teachers or staff rather than as an error.
            e.printStackTrace();
        }
    }

    /**
     * Fills the title list with 238 strings, indices 0 to 237, read from string resources through
     * activity. add(index, item) with index equal to the current size appends, so the indices must
     * stay consecutive from 0. A skipped index throws, and a repeated one inserts the title and
     * shifts every later title away from its fragment and permission. The method is public and
     * static and takes the Activity as a parameter.
     */
    public static void loadScreens(Activity activity) {
        // Cleared first because the list is static and outlives each dialog. Appending again would
        // double it and push new titles past index 237.
        listOfSearchItems.clear();
        // Index 0 must stay the dashboard, because goToUI pops the top back stack entry for
        // position 0 only.
        listOfSearchItems.add(0, activity.getString(R.string.main_title_sims_dashboard));
        // Indices 1 to 12 are the top-level module screens. Each is paired with a fragment built
        // through newInstance(null) and with a module-level permission getter.
        listOfSearchItems.add(1, activity.getString(R.string.sims_dashboard_settings));
        listOfSearchItems.add(2, activity.getString(R.string.sims_dashboard_administration));
        listOfSearchItems.add(3, activity.getString(R.string.sims_dashboard_notification));
        listOfSearchItems.add(4, activity.getString(R.string.sims_dashboard_coursemanagement));
        listOfSearchItems.add(5, activity.getString(R.string.sims_dashboard_student_management));
        listOfSearchItems.add(6, activity.getString(R.string.sims_dashboard_teacher_management));
        listOfSearchItems.add(7, activity.getString(R.string.sims_dashboard_financial_management));
        listOfSearchItems.add(8, activity.getString(R.string.sims_dashboard_report_management));
        listOfSearchItems.add(9, activity.getString(R.string.sims_dashboard_payroll_management));
        listOfSearchItems.add(10, activity.getString(R.string.sims_dashboard_inventory_management));
        listOfSearchItems.add(11, activity.getString(R.string.sims_dashboard_classroom_management));
        listOfSearchItems.add(12, activity.getString(R.string.creachnurserymng));
        // From 13 on, titles mostly name single screens. The comments beside the matching add
        // calls in loadFragments say which screen each index opens.
        listOfSearchItems.add(13, activity.getString(R.string.setupparentgbookac));
        listOfSearchItems.add(14, activity.getString(R.string.updateschoolprofile));
        listOfSearchItems.add(15, activity.getString(R.string.updateotherusersprofile));
        listOfSearchItems.add(16, activity.getString(R.string.setupnewinvoicebillbillitem));
        listOfSearchItems.add(17, activity.getString(R.string.setupnewvendor));
        // Index 18 shares its string resource with index 149, so a matching query shows two
        // identical rows. This one opens AdministrationFragment under the administration
        // permission; 149 opens CreateExpenseAccount under its own permission.
        listOfSearchItems.add(18, activity.getString(R.string.setupnewexpenseaccount));
        listOfSearchItems.add(19, activity.getString(R.string.schooltermreview));
        listOfSearchItems.add(20, activity.getString(R.string.updateschoolterm));
        // Picking this row opens AdministrationFragment, the same hub as index 2, under the same
        // administration permission.
        listOfSearchItems.add(21, activity.getString(R.string.switchschoolaccount));
        listOfSearchItems.add(22, activity.getString(R.string.createstaffteacherlogin));
        listOfSearchItems.add(23, activity.getString(R.string.addnewschoolterm));
        listOfSearchItems.add(24, activity.getString(R.string.schoolgroup));
        listOfSearchItems.add(25, activity.getString(R.string.updateschoolgroup));
        listOfSearchItems.add(26, activity.getString(R.string.reviewschoolgroup));
        listOfSearchItems.add(27, activity.getString(R.string.createschoolcalendar));
        listOfSearchItems.add(28, activity.getString(R.string.reviewschoolcalendar));
        // This row also opens an AdministrationFragment instance, as do indices 2, 18 and 21.
        listOfSearchItems.add(29, activity.getString(R.string.managementdailyreport));
        listOfSearchItems.add(30, activity.getString(R.string.notificationsettings));
        listOfSearchItems.add(31, activity.getString(R.string.schoolcanteenreview));
        listOfSearchItems.add(32, activity.getString(R.string.schoolcanteen));
        listOfSearchItems.add(33, activity.getString(R.string.schoolnotificationreport));
        listOfSearchItems.add(34, activity.getString(R.string.approversignature));
        listOfSearchItems.add(35, activity.getString(R.string.schoolnotificationsummary));
        listOfSearchItems.add(36, activity.getString(R.string.gbookaccountstatus));
        // Indices 37 and 38 both lead to a CreateSelectiveBill instance but are gated by different
        // permission getters.
        listOfSearchItems.add(37, activity.getString(R.string.createbill));
        listOfSearchItems.add(38, activity.getString(R.string.createselectiveinvoicebill));
        listOfSearchItems.add(39, activity.getString(R.string.paybill));
        listOfSearchItems.add(40, activity.getString(R.string.paybillitem));
        listOfSearchItems.add(41, activity.getString(R.string.ondemandpayment));
        listOfSearchItems.add(42, activity.getString(R.string.selective_ondemand_payment));
        listOfSearchItems.add(43, activity.getString(R.string.recordexpense));
        listOfSearchItems.add(44, activity.getString(R.string.invoicebillreport));
        listOfSearchItems.add(45, activity.getString(R.string.unbilledstudentreport));
        listOfSearchItems.add(46, activity.getString(R.string.schoolrevenuereport));
        listOfSearchItems.add(47, activity.getString(R.string.expensereport));
        listOfSearchItems.add(48, activity.getString(R.string.resendbillnotificaion));
        listOfSearchItems.add(49, activity.getString(R.string.resendpaymentnotificaion));
        listOfSearchItems.add(50, activity.getString(R.string.cashflowstatement));
        listOfSearchItems.add(51, activity.getString(R.string.paymenthistory));
        listOfSearchItems.add(52, activity.getString(R.string.baddebtsinvoicebillreport));
        listOfSearchItems.add(53, activity.getString(R.string.billiteminvoicebillreport));
        listOfSearchItems.add(54, activity.getString(R.string.billitempaymenthistory));
        listOfSearchItems.add(55, activity.getString(R.string.bankactivityreport));
        listOfSearchItems.add(56, activity.getString(R.string.advancepaymentreport));
        listOfSearchItems.add(57, activity.getString(R.string.enrollstudent));
        listOfSearchItems.add(58, activity.getString(R.string.searchstudent));
        listOfSearchItems.add(59, activity.getString(R.string.search_inactive_students));
        listOfSearchItems.add(60, activity.getString(R.string.movestudents));
        listOfSearchItems.add(61, activity.getString(R.string.assignstudentgroup));
        listOfSearchItems.add(62, activity.getString(R.string.movestudentsgroup));
        listOfSearchItems.add(63, activity.getString(R.string.studentbdayreport));
        listOfSearchItems.add(64, activity.getString(R.string.studentadmissionreport));
        listOfSearchItems.add(65, activity.getString(R.string.studentpopulationsreport));
        listOfSearchItems.add(66, activity.getString(R.string.student_award));
        listOfSearchItems.add(67, activity.getString(R.string.studentsbygroup));
        listOfSearchItems.add(68, activity.getString(R.string.btnemployeeSetup));
        // Indices 68 and 69 open separate EmployeeSetupFragment instances and are gated by
        // different permission getters.
        listOfSearchItems.add(69, activity.getString(R.string.staffsetup));
        listOfSearchItems.add(70, activity.getString(R.string.staffnotice));
        listOfSearchItems.add(71, activity.getString(R.string.staffteacherbygroup));
        listOfSearchItems.add(72, activity.getString(R.string.assignstaffteachergroup));
        listOfSearchItems.add(73, activity.getString(R.string.movestaffteachergroup));
        listOfSearchItems.add(74, activity.getString(R.string.view_inactive_employees));
        listOfSearchItems.add(75, activity.getString(R.string.teacherperformancereport));
        listOfSearchItems.add(76, activity.getString(R.string.employee_attendance));
        listOfSearchItems.add(77, activity.getString(R.string.reviewstaffteacherattendance));
        listOfSearchItems.add(78, activity.getString(R.string.lessonnote));
        listOfSearchItems.add(79, activity.getString(R.string.lessonnotereview));
        listOfSearchItems.add(80, activity.getString(R.string.newclasssetup));
        listOfSearchItems.add(81, activity.getString(R.string.attendance));
        listOfSearchItems.add(82, activity.getString(R.string.attendancebysubject));
        listOfSearchItems.add(83, activity.getString(R.string.grades));
        listOfSearchItems.add(84, activity.getString(R.string.classnotice));
        listOfSearchItems.add(85, activity.getString(R.string.rawgraderecording));
        listOfSearchItems.add(86, activity.getString(R.string.sbyc));
        listOfSearchItems.add(87, activity.getString(R.string.gradesreview));
        listOfSearchItems.add(88, activity.getString(R.string.classroomnotificationhistory));
        listOfSearchItems.add(89, activity.getString(R.string.attendancereview));
        listOfSearchItems.add(90, activity.getString(R.string.attendancesummaryreport));
        listOfSearchItems.add(91, activity.getString(R.string.classscheduletimetablereview));
        listOfSearchItems.add(92, activity.getString(R.string.classscheduletimetable));
        listOfSearchItems.add(93, activity.getString(R.string.studentminiprofile));
        listOfSearchItems.add(94, activity.getString(R.string.classroomreview));
        listOfSearchItems.add(95, activity.getString(R.string.classperformancereport));
        listOfSearchItems.add(96, activity.getString(R.string.attendancebysubjectreview));
        listOfSearchItems.add(97, activity.getString(R.string.manualfinalmarkentry));
        listOfSearchItems.add(98, activity.getString(R.string.finalmarksreview));
        listOfSearchItems.add(99, activity.getString(R.string.studentfinalreportreview));
        listOfSearchItems.add(100, activity.getString(R.string.autogeneratefinalreport));
        listOfSearchItems.add(101, activity.getString(R.string.viewfinalreport));
        listOfSearchItems.add(102, activity.getString(R.string.sendfinalreport));
        listOfSearchItems.add(103, activity.getString(R.string.finalreportstatus));
        listOfSearchItems.add(104, activity.getString(R.string.classdevelopmentassessment));
        listOfSearchItems.add(105, activity.getString(R.string.generate_progress_report));
        listOfSearchItems.add(106, activity.getString(R.string.reviewprogressreport));
        listOfSearchItems.add(107, activity.getString(R.string.view_progress_report));
        listOfSearchItems.add(108, activity.getString(R.string.send_progress_report));
        listOfSearchItems.add(109, activity.getString(R.string.progress_report_status));
        listOfSearchItems.add(110, activity.getString(R.string.ncgraderecording));
        listOfSearchItems.add(111, activity.getString(R.string.childassessmentreview));
        listOfSearchItems.add(112, activity.getString(R.string.crecheassessmentreview));
        listOfSearchItems.add(113, activity.getString(R.string.ncgraderecordingreview));
        listOfSearchItems.add(114, activity.getString(R.string.newcoursesetup));
        listOfSearchItems.add(115, activity.getString(R.string.showavailablecourse));
        listOfSearchItems.add(116, activity.getString(R.string.students_by_course));
        listOfSearchItems.add(117, activity.getString(R.string.assign_student_course));
        listOfSearchItems.add(118, activity.getString(R.string.move_students_from_course));
        listOfSearchItems.add(119, activity.getString(R.string.employee_payroll));
        listOfSearchItems.add(120, activity.getString(R.string.review_employee_payroll));
        listOfSearchItems.add(121, activity.getString(R.string.generate_payslip_pdf));
        listOfSearchItems.add(122, activity.getString(R.string.payroll_summary_report));
        listOfSearchItems.add(123, activity.getString(R.string.payroll_employee_details));
        listOfSearchItems.add(124, activity.getString(R.string.review_payroll_employee_details));
        listOfSearchItems.add(125, activity.getString(R.string.payroll_deduction_addition));
        listOfSearchItems.add(126, activity.getString(R.string.review_payroll_deduction_addition));
        listOfSearchItems.add(127, activity.getString(R.string.daily_attendance_summary));
        listOfSearchItems.add(128, activity.getString(R.string.add_development_category));
        // Index 129 closes the first block. The settings titles follow at 130, matching the
        // "Settings" markers in the other two loaders.
        listOfSearchItems.add(129, activity.getString(R.string.line_item_ondemand));

        /* Settings */
        listOfSearchItems.add(130, activity.getString(R.string.myprofile));
        // Indices 131 to 134 continue the settings titles. 132 to 134 open SettingsFragment
        // instances rather than screens of their own.
        listOfSearchItems.add(131, activity.getString(R.string.myactivity));
        listOfSearchItems.add(132, activity.getString(R.string.privacypolicty));
        listOfSearchItems.add(133, activity.getString(R.string.onlinesupport));
        listOfSearchItems.add(134, activity.getString(R.string.synctoserver));

        // From 135 on, screens from several modules are mixed. The fragment and permission for
        // each title sit at the same index in the other two loaders.
        listOfSearchItems.add(135, activity.getString(R.string.bulk_pdf_status));
        listOfSearchItems.add(136, activity.getString(R.string.user_Accounts));
        listOfSearchItems.add(137, activity.getString(R.string.school_message_template));
        listOfSearchItems.add(138, activity.getString(R.string.employee_activity_report));
        listOfSearchItems.add(139, activity.getString(R.string.login_audit));
        listOfSearchItems.add(140, activity.getString(R.string.sims_dashboard_parentmsgboard));
        listOfSearchItems.add(141, activity.getString(R.string.profit_and_loss));
        listOfSearchItems.add(142, activity.getString(R.string.student_transcript_status));
        listOfSearchItems.add(143, activity.getString(R.string.create_student_transcript));
        listOfSearchItems.add(144, activity.getString(R.string.assign_class_category));
        listOfSearchItems.add(145, activity.getString(R.string.childcategoryreview));
        listOfSearchItems.add(146, activity.getString(R.string.staff_teacher_accounts_review));
        listOfSearchItems.add(147, activity.getString(R.string.buysms_requestsupport));
        listOfSearchItems.add(148, activity.getString(R.string.studentspromostring));
        // The same string as index 18; this row opens CreateExpenseAccount instead of the
        // administration hub.
        listOfSearchItems.add(149, activity.getString(R.string.setupnewexpenseaccount));
        // Indices 147, 150 and 151 have different titles but all open a BuySMSRequestSupport
        // instance under the same permission getter.
        listOfSearchItems.add(150, activity.getString(R.string.request_support));
        listOfSearchItems.add(151, activity.getString(R.string.buy_notification));
        listOfSearchItems.add(152, activity.getString(R.string.igcse_student_transcript));

        // Indices 153 and 154 open the financial reports and financial statements screens, both
        // gated by the general financial management getter.
        listOfSearchItems.add(153, activity.getString(R.string.financialreportfragment));
        listOfSearchItems.add(154, activity.getString(R.string.financialstatementfragment));
        listOfSearchItems.add(155, activity.getString(R.string.student_award_review));
        listOfSearchItems.add(156, activity.getString(R.string.balancesheet));
        listOfSearchItems.add(157, activity.getString(R.string.daily_payment_fee_reconciliation));
        listOfSearchItems.add(158,activity.getString(R.string.manual_report_check));
        listOfSearchItems.add(159,activity.getString(R.string.create_pickup_person));
        listOfSearchItems.add(160,activity.getString(R.string.pickup_dropoff));
        listOfSearchItems.add(161,activity.getString(R.string.final_report_gpa));
        listOfSearchItems.add(162,activity.getString(R.string.progress_report_gpa));

        // Index 163 opens PayExpense under the record-expense getter, the same one that gates
        // index 43.
        listOfSearchItems.add(163,activity.getString(R.string.pay_expense));
        listOfSearchItems.add(164,activity.getString(R.string.bank_account_history));
        listOfSearchItems.add(165,activity.getString(R.string.account_transfer));
        listOfSearchItems.add(166,activity.getString(R.string.funds_transfer_report));
        listOfSearchItems.add(167,activity.getString(R.string.recordrevenue));
        listOfSearchItems.add(168,activity.getString(R.string.student_accounts));
        listOfSearchItems.add(169,activity.getString(R.string.pay_revenue));
        listOfSearchItems.add(170,activity.getString(R.string.voucher_report));
        listOfSearchItems.add(171,activity.getString(R.string.review_organization));
        listOfSearchItems.add(172,activity.getString(R.string.create_orgranization));
        listOfSearchItems.add(173,activity.getString(R.string.search_all_inventory_items));
        listOfSearchItems.add(174,activity.getString(R.string.search_inventory_categories));
        listOfSearchItems.add(175,activity.getString(R.string.school_networks));
        listOfSearchItems.add(176,activity.getString(R.string.daily_financial_audit));
        // Indices 177, 178 and 179 repeat the strings used at 186, 185 and 184. Each pair opens
        // the same screen class, but 177 to 179 are gated by the invoice setup getter, while 184
        // to 186 each have a getter of their own.
        listOfSearchItems.add(177,activity.getString(R.string.invoice_item_review));
        listOfSearchItems.add(178,activity.getString(R.string.classroom_invoice_items));
        listOfSearchItems.add(179,activity.getString(R.string.student_invoice_items));
        listOfSearchItems.add(180,activity.getString(R.string.createbulkemployeepayslip));
        listOfSearchItems.add(181,activity.getString(R.string.setupemployeedeductionaddition));
        listOfSearchItems.add(182,activity.getString(R.string.record_loan));
        listOfSearchItems.add(183,activity.getString(R.string.setup_employee_loan_term));
        // Same title and screen class as 179, with a different permission getter.
        listOfSearchItems.add(184,activity.getString(R.string.student_invoice_items));
        listOfSearchItems.add(185,activity.getString(R.string.classroom_invoice_items));
        listOfSearchItems.add(186,activity.getString(R.string.invoice_item_review));
        listOfSearchItems.add(187,activity.getString(R.string.bulk_student_billing));
        listOfSearchItems.add(188,activity.getString(R.string.chart_of_accounts));
        listOfSearchItems.add(189,activity.getString(R.string.course_teacher_link));
        listOfSearchItems.add(190,activity.getString(R.string.multiple_students_balances));
        listOfSearchItems.add(191,activity.getString(R.string.daily_financial_summary));
        listOfSearchItems.add(192,activity.getString(R.string.school_revenue_summary_report));
        listOfSearchItems.add(193,activity.getString(R.string.review_student_daily_act));
        listOfSearchItems.add(194,activity.getString(R.string.student_daily_act));
        listOfSearchItems.add(195,activity.getString(R.string.payroll_payment));
        listOfSearchItems.add(196,activity.getString(R.string.child_assessment_report));
        listOfSearchItems.add(197,activity.getString(R.string.child_assessment_notification_settings));
        listOfSearchItems.add(198,activity.getString(R.string.child_assessment_notificaton));
        listOfSearchItems.add(199,activity.getString(R.string.childdevelopmentassessment));
        listOfSearchItems.add(200,activity.getString(R.string.weekly_work_plan));
        listOfSearchItems.add(201,activity.getString(R.string.weekly_work_plan_review));
        listOfSearchItems.add(202,activity.getString(R.string.update_weekly_work_plan));
        listOfSearchItems.add(203,activity.getString(R.string.ext_payroll_summary_report));
        listOfSearchItems.add(204,activity.getString(R.string.special_payroll_report));
        listOfSearchItems.add(205,activity.getString(R.string.fixed_asset_report));
        listOfSearchItems.add(206,activity.getString(R.string.depreciation_schedule));
        listOfSearchItems.add(207,activity.getString(R.string.create_grading_scale));
        listOfSearchItems.add(208,activity.getString(R.string.med_history));
        listOfSearchItems.add(209,activity.getString(R.string.pick_up_drop_off_log));
        listOfSearchItems.add(210,activity.getString(R.string.scheme_of_work_review));
        listOfSearchItems.add(211,activity.getString(R.string.student_notification_limit));
        listOfSearchItems.add(212,activity.getString(R.string.lesson_planner));
        // Same title as index 168. Both open a StudentAccounts instance under the same permission
        // getter.
        listOfSearchItems.add(213,activity.getString(R.string.student_accounts));
        listOfSearchItems.add(214,activity.getString(R.string.search_employee));
        listOfSearchItems.add(215,activity.getString(R.string.account_pay_report));
        listOfSearchItems.add(216,activity.getString(R.string.final_report_broadsheet));
        listOfSearchItems.add(217,activity.getString(R.string.canteen_feeding));
        listOfSearchItems.add(218,activity.getString(R.string.school_daily_act_summary));
        listOfSearchItems.add(219,activity.getString(R.string.invoice_bill_age_report));
        listOfSearchItems.add(220,activity.getString(R.string.employee_assessment));
        listOfSearchItems.add(221,activity.getString(R.string.review_emp_assessment));
        listOfSearchItems.add(222,activity.getString(R.string.review_school_grade_scale));
        listOfSearchItems.add(223,activity.getString(R.string.my_payslips));
        listOfSearchItems.add(224,activity.getString(R.string.student_notification_history));
        listOfSearchItems.add(225,activity.getString(R.string.setup_school_currency));
        listOfSearchItems.add(226,activity.getString(R.string.final_report_subj_comment));
        listOfSearchItems.add(227,activity.getString(R.string.assign_course_cate));
        listOfSearchItems.add(228,activity.getString(R.string.export_progress_report_pdf));
        listOfSearchItems.add(229,activity.getString(R.string.house_hold_report));
        listOfSearchItems.add(230,activity.getString(R.string.development_categories_review));
        listOfSearchItems.add(231,activity.getString(R.string.lesson_planner_review));
        listOfSearchItems.add(232,activity.getString(R.string.house_hold_billing));
        listOfSearchItems.add(233,activity.getString(R.string.bankaccount));
        listOfSearchItems.add(234,activity.getString(R.string.export_annual_final_report));
        listOfSearchItems.add(235,activity.getString(R.string.inventory_by_vendor));
        listOfSearchItems.add(236,activity.getString(R.string.chart_of_account_balance));
        // 237 is the last index. A new screen needs a title at 238 here, a fragment at 238 in
        // loadFragments and a flag at 238 in loadPermissions. Otherwise goToUI pairs titles with
        // the wrong screen or reads past the end of a shorter list.
        listOfSearchItems.add(237,activity.getString(R.string.student_active_inactive_reason));
    }

    /**
     * Fills listOfFragments with 238 new fragment instances, one per title index. A fresh set is
     * created on every call, so the instance goToUI hands over belongs to the most recent rebuild.
     * Some screens are created through a static newInstance(null) and the rest through a
     * no-argument constructor. Nothing here depends on permissions, so every screen is
     * instantiated even if the user can never open it.
     */
    public static void loadFragments()
    {
        // Cleared because the list is static. Leftover instances would otherwise shift every index
        // by 238.
        listOfFragments.clear();
        // Built through newInstance(null), as are the module screens at 1 to 12.
        listOfFragments.add(0, SimsDashboardFragment.newInstance(null));//dashboard
        listOfFragments.add(1, SettingsFragment.newInstance(null));//settings
        listOfFragments.add(2, AdministrationFragment.newInstance(null));//administration
        listOfFragments.add(3, SchoolNoticeFragment.newInstance(null));//school notice
        listOfFragments.add(4, CourseMgtFragment.newInstance(null));//course management
        listOfFragments.add(5, StudentMgtFragment.newInstance(null));//student management
        listOfFragments.add(6, TeacherManageFragment.newInstance(null));//staff-teach management
        listOfFragments.add(7, FinanceMngFragment.newInstance(null));//finance management
        listOfFragments.add(8, ReportManagement.newInstance(null));//report management
        listOfFragments.add(9, PayrollManagement.newInstance(null));//payroll management
        listOfFragments.add(10, InventoryMgtFragment.newInstance(null));//inventory management
        listOfFragments.add(11, ClassRoomManagement.newInstance(null));//class room management
        listOfFragments.add(12, CrecheNurseryManagement.newInstance(null));//creache nursery management
        // Index 13 starts the single-screen entries, most of them created with plain constructors.
        listOfFragments.add(13, new GBookAccountFragment());//create guardian book account
        listOfFragments.add(14, new UpdateSchoolFragment());//update school profile
        listOfFragments.add(15, new ResetOtherUserFragment());//reset other user password
        listOfFragments.add(16, new SetupInvoiceItemBillFragment());//setup new invoice bill/bill item
        listOfFragments.add(17, new CreateNewVendorFragment());//setup new vendor
        // Title 18 leads back to the administration hub. The same class is also stored at 2, 21
        // and 29, each as its own instance.
        listOfFragments.add(18, AdministrationFragment.newInstance(null));//setup new expense account
        // Indices 19 and 20 hold two SchoolTermReview instances, so both titles open the same kind
        // of screen.
        listOfFragments.add(19, new SchoolTermReview());//school term review
        listOfFragments.add(20, new SchoolTermReview());//update school term
        listOfFragments.add(21, AdministrationFragment.newInstance(null));//switch school account
        listOfFragments.add(22, new CreateStaffTeacherLogin());//create staff teacher login
        listOfFragments.add(23, new TermDetailsFragment());//add new school term
        listOfFragments.add(24, new CreateSchoolGroup());//create new school group
        // Indices 25 and 26 likewise share the ReviewSchoolGroup class.
        listOfFragments.add(25, new ReviewSchoolGroup());//update school group
        listOfFragments.add(26, new ReviewSchoolGroup());//review school group
        listOfFragments.add(27, new CreateSchoolCalendarFragment());//create school calendar event
        listOfFragments.add(28, new ReviewSchoolCalendarFragment());//review school calendar event
        listOfFragments.add(29, AdministrationFragment.newInstance(null));//generate daily management reports
        listOfFragments.add(30, new NotificationSettingFragment());//set notification settings
        listOfFragments.add(31, new SchoolCanteenReviewFragment());//review school canteen items
        listOfFragments.add(32, new SchoolCanteenFragment());//setup school canteen items
        listOfFragments.add(33, new SchoolNotificationReportFragment());//view school notification report
        listOfFragments.add(34, new ApprovedSignatureFragment());//school approved signtures
        listOfFragments.add(35, new SchoolNotificationSummaryFragment());//view school notification summary report
        listOfFragments.add(36, new GBookAccountStatus());//guardian book account status review
        // Indices 37 and 38 are two CreateSelectiveBill instances, both built through
        // newInstance(null).
        listOfFragments.add(37, CreateSelectiveBill.newInstance(null));//create bill
        listOfFragments.add(38, CreateSelectiveBill.newInstance(null));//create selective invoice bill item
        listOfFragments.add(39, PayBillUIFragment.newInstance(null));//pay invoice bill
        listOfFragments.add(40, new SelectBillForLineITemPayment());//pay invoice bill item
        listOfFragments.add(41, OnDemandPaymentFragment.newInstance(null));//on demand payments
        listOfFragments.add(42, SelectiveOnDemand.newInstance(null));//selective on demand payment
        listOfFragments.add(43, RecordExpenseFragment.newInstance(null));//record expense
        listOfFragments.add(44, new InvoiceBillReportFragment());//invoice bill report
        listOfFragments.add(45, new UnbilledStudentReportFragment());//unbilled student report
        listOfFragments.add(46, SchoolRevenueReportFragment.newInstance(null));//school revenue report
        listOfFragments.add(47, ExpenseReportFragment.newInstance(null));//expense report
        listOfFragments.add(48, new ResendBillNotification());//resend bill notification
        listOfFragments.add(49, new ResendPaymentNotification());//resend payment notification
        listOfFragments.add(50, CashFlowStatementFragment.newInstance(null));//cash flow statement report
        listOfFragments.add(51, PaymentHistoryFragment.newInstance(null));//student payment history
        listOfFragments.add(52, new BadDebtsInvoicelReportFragment());//bad debts report
        listOfFragments.add(53, new BillItemInvoiceBillReportFragment());//bill item invoice bill report
        listOfFragments.add(54, new BillItemPaymentHistoryFragment());//bill item payment history report
        listOfFragments.add(55, new BankActivityReport());//bank activity report
        listOfFragments.add(56, new AdvancePaymentReport());//advance payment report
        listOfFragments.add(57, new EnrollStudentFragment());//enroll students
        listOfFragments.add(58, new SearchStudentFragment());//student search
        listOfFragments.add(59, new SearchInactiveStudentFragment());//search inactive student
        listOfFragments.add(60, new MoveStudentsFragment());//move students
        listOfFragments.add(61, new AssignStudentGroup());//assign student group
        listOfFragments.add(62, new MoveStudentGroup());//move student group
        listOfFragments.add(63, new StudentBDayReportFragment());//student birthday report
        listOfFragments.add(64, new StudentAdmissionReport());//student admission report
        listOfFragments.add(65, new StudentPopulationReportFragment());//student population report
        listOfFragments.add(66, new StudentAward());//student award
        listOfFragments.add(67, new StudentsByGroup());//students by group
        // Two EmployeeSetupFragment instances, one for each of the titles at 68 and 69.
        listOfFragments.add(68, new EmployeeSetupFragment());//newteacher setup
        listOfFragments.add(69, new EmployeeSetupFragment());//newstaff setup
        listOfFragments.add(70, new StaffNoticeFragment());//staff notice
        listOfFragments.add(71, new StaffTeacherByGroup());//staff teacher by group
        listOfFragments.add(72, new AssignStaffTeacherGroup());//assign staffteacher group
        listOfFragments.add(73, new MoveStaffTeacherGroup());//move staffteacher group
        listOfFragments.add(74, new ViewInactiveEmployee());//view inactive employee
        listOfFragments.add(75, new TeacherPerformanceReport());//teacher performance report
        listOfFragments.add(76, new RecordTeachersAttendance());//record teacher attendance
        listOfFragments.add(77, new ReviewStaffTeacherAttendanceFragment());//review staff teacher attendance
        listOfFragments.add(78, new LessonNoteFragment());//lesson note
        listOfFragments.add(79, new LessonNoteReviewFragment());//lesson note review
        listOfFragments.add(80, new NewClassRoomSetupFragment());//new class room setup
        listOfFragments.add(81, new AttendanceFragment());//class attendance
        listOfFragments.add(82, new AttendanceBySubjectFragment());//attendance by subject
        listOfFragments.add(83, new GradeFragment());//grades
        listOfFragments.add(84, new ClassRoomNotification());//class room notification
        listOfFragments.add(85, new RawGradeRecording());//raw grade recording
        listOfFragments.add(86, new StudentsByClassroomFragment());//students by class
        listOfFragments.add(87, new GradesReviewFragment());//grade review
        listOfFragments.add(88, new ClassroomNotificationHistoryFragment());//class notification history
        listOfFragments.add(89, new AttendanceReviewFragment());//attendance review
        listOfFragments.add(90, new AttendanceSummaryReportFragment());//attendance summary report
        listOfFragments.add(91, new ClassScheduleTimeTableReviewFragment());//class schedule timetable review
        listOfFragments.add(92, new CreateClassScheduleTimeTableFragment());//create class schedule timetable
        listOfFragments.add(93, FindStudentFragment.newInstance(null));//student profile
        listOfFragments.add(94, ClassRoomReview.newInstance(null));//class room review details
        listOfFragments.add(95, new ClassPerformanceReport());//class performance report
        listOfFragments.add(96, new AttendanceBySubjectReview());//attendance by subject review
        listOfFragments.add(97, new ManualFinalMarksEntryFragment());//manual final marks entry
        listOfFragments.add(98, new FinalMarksReviewFragment());//manual final marks review
        listOfFragments.add(99, new StudentFinalReportReview());//student final report review
        listOfFragments.add(100, new GenerateReportFragment());//generate report
        listOfFragments.add(101, new ViewFinalReportFragment());//view final report
        listOfFragments.add(102, new SendFinalReportFragment());//send final report
        listOfFragments.add(103, new FinalReportStatus());//final report status
        listOfFragments.add(104, new ClassDevelopAssessmentFragment());//class development assessment
        listOfFragments.add(105, new GenerateProgressReport());//progress report generate progress report
        listOfFragments.add(106, new ReviewProgressReport());//progress report review student progress report
        listOfFragments.add(107, new ViewProgressReportFragment());//progress report view progress report
        listOfFragments.add(108, new SendProgressReport());//progress report send progress
        listOfFragments.add(109, new ProgressReportStatus());//progress report status
        listOfFragments.add(110, new NCRecordingGradeFragment());//nursery/creche grade recording
        listOfFragments.add(111, new ChildAssessmentReview());//child assessment review
        listOfFragments.add(112, new CrecheAssessmentReview());//creche assessment review
        listOfFragments.add(113, new NCRecordingGradeReviewFragment());//nursery/creche recording grade review
        listOfFragments.add(114, new NewCourseSetup());//new course setup
        listOfFragments.add(115, new ShowAvailableCourseFrg());//course: show available course
        listOfFragments.add(116, new StudentsByCourse());//course: students by course
        listOfFragments.add(117, new AssignStudentCourse());//assign student course
        listOfFragments.add(118, new MoveStudentCourse());//move student from course
        listOfFragments.add(119, new EmployeePayroll());//create payroll
        listOfFragments.add(120, new ReviewEmployeePayroll());//review employee payroll
        listOfFragments.add(121, new GeneratePayslipPdf());//generate pay slip pdf
        listOfFragments.add(122, new PayrollSummaryReport());//payroll summary report
        listOfFragments.add(123, new PayrollEmployeeDetails());//payroll employee details
        listOfFragments.add(124, new ReviewPayrollEmployeeDetails());//payroll employee details review
        listOfFragments.add(125, new PayrollDeductionAddition());//payroll deduction addition
        listOfFragments.add(126, new ReviewPayrollAdditionDeduction());//payroll addition deduction review
        listOfFragments.add(127, new SchoolDailyAttendanceSummary());//Daily Attendance Summary
        listOfFragments.add(128, new CreateChildDevelopmentCategory());// add child category
        listOfFragments.add(129, LineItemOnDemandPayment.newInstance(null));//line item ondemand payment fragment
        /* Settings menu */
        listOfFragments.add(130, new ProfileFragment());//my profile
        listOfFragments.add(131, new UsageReportFragment());//my activity
        // Indices 132, 133 and 134 each get their own SettingsFragment instance, the same class as
        // index 1.
        listOfFragments.add(132, SettingsFragment.newInstance(null));//privacy policy
        listOfFragments.add(133, SettingsFragment.newInstance(null));//online support
        listOfFragments.add(134, SettingsFragment.newInstance(null));//sync to server
        /* Bulk pdf status and user accounts */
        listOfFragments.add(135, new BulkPdfStatus());//bulk pdf status
        listOfFragments.add(136, new UserAccounts());//user accounts
        listOfFragments.add(137, new SchoolMessageTemplate());//school message template
        listOfFragments.add(138, new EmployeeActivityReport());//employee activity report
        listOfFragments.add(139,new EmployeeLoginAudit());//backend audit login
        // ParentMsgBoard has no import, so it resolves from this class's own package.
        listOfFragments.add(140,new ParentMsgBoard());//parent msg board
        listOfFragments.add(141,new ProfitAndLossFragment());//profit and loss fragment
        listOfFragments.add(142,new StudentTranscriptStatus());//student transcript status
        listOfFragments.add(143,new CreateStudentTranscript());//create transcript
        listOfFragments.add(144,new AssignClassCategory());//assign class category
        // ChildCategoryReview appears again at 230, under a different title and permission getter.
        listOfFragments.add(145,new ChildCategoryReview());//category review
        listOfFragments.add(146,new EmployeeAccountStatus());//employee account status
        // One of three BuySMSRequestSupport entries (147, 150, 151), each a separate instance.
        listOfFragments.add(147,new BuySMSRequestSupport());//buy sms request support
        listOfFragments.add(148,new StudentPromotionFragment());//student promotion
        listOfFragments.add(149,new CreateExpenseAccount());//create expense account
        listOfFragments.add(150,new BuySMSRequestSupport());//request support
        listOfFragments.add(151,new BuySMSRequestSupport());//buy notification
        listOfFragments.add(152,new IGCSETranscriptCourses());//igcse transcript

        /* Financial Reports and Financial Statement*/
        listOfFragments.add(153,new FinancialReportsFragment());//Financial Reports
        listOfFragments.add(154,new FinancialStatementsFragment());//Financial Statement
        listOfFragments.add(155,new ReviewStudentAward());//Review Student Award
        listOfFragments.add(156,new BalanceSheetFragment());//Balance Sheet
        listOfFragments.add(157,new DailyFeePaymentReconciliation());//Daily Fee Payment Recon
        listOfFragments.add(158,new ManualFinalReportCheck());//Final Report Quality Check
        listOfFragments.add(159,new CreatePickUpDropOffPerson());// Create Pickup Drop Off Person
        listOfFragments.add(160,new PickUpDropOff());//Pickup Drop Off
        listOfFragments.add(161,new FinalReportGPA());//Student Final Report GPA
        listOfFragments.add(162,new ProgressReportGPA());//Student Progress Report GPA

        listOfFragments.add(163,new PayExpense());//Pay Expense
        listOfFragments.add(164,new BankAccountHistoryFragment());//Bank Account History
        listOfFragments.add(165,new AccountTransferFragment());//Account Transfer Fragment
        listOfFragments.add(166,new FundsTransferReport());//Funds Transfer Report
        listOfFragments.add(167,new RecordRevenueFragment());//Record Revenue
        // StudentAccounts appears again at 213.
        listOfFragments.add(168,new StudentAccounts());//Student Accounts
        listOfFragments.add(169,new PayRevenueFragment());//Pay Revenue
        listOfFragments.add(170,new VoucherReport());//Voucher Report
        listOfFragments.add(171,new ReviewOrganization());//Review Organization
        listOfFragments.add(172,new CreateOrganization());//Create Organization
        listOfFragments.add(173,new SearchAllInventoryItems());//Inventory Items
        listOfFragments.add(174,new SearchInventoryCategories());//Inventory Categories
        listOfFragments.add(175,new SchoolNetworkProctection()); //School Networks
        listOfFragments.add(176,new DailyFinancialAudit());// Daily Financial Audit
        // SchoolInvoiceItemReviewFragment recurs at 186, and the two classes after it recur at 185
        // and 184, in reverse order.
        listOfFragments.add(177,new SchoolInvoiceItemReviewFragment());//Invoice Item Review
        listOfFragments.add(178,new SetupClassroomInvoiceItemFragment());//setup classroom invoice items
        listOfFragments.add(179,new SetupStudentInvoiceItems());//setup student invoice items
        listOfFragments.add(180,new BulkEmployeePayroll());//Create bulk employee payroll
        listOfFragments.add(181,new SetupEmployeeAdditionDeduction());//Employee Addition deduction
        listOfFragments.add(182,new RecordLoan());//record loan
        listOfFragments.add(183,new SetupEmployeeLoanTerms());//Setup Employee Loan Terms
        listOfFragments.add(184,new SetupStudentInvoiceItems());//Student invoice items
        listOfFragments.add(185,new SetupClassroomInvoiceItemFragment());//Classroom invoice items
        listOfFragments.add(186,new SchoolInvoiceItemReviewFragment());//School invoice items review
        listOfFragments.add(187,new BulkStudentBillingFragment());//Bulk student billing
        listOfFragments.add(188,new ChartOfAccountsFragment());//Chart of Accounts
        listOfFragments.add(189,new CourseTeacherLinkFragment());//Course Teacher link
        listOfFragments.add(190,new MultipleStudentsBalanceFragment());//Mulitple Student Balance
        listOfFragments.add(191,new DailyFinancialSummaryFragment());//Daily Financial Summary
        listOfFragments.add(192,new SchoolRevenueSummaryReport());//School Revenue Summary
        listOfFragments.add(193,new ReviewStudentDailyActivity());//Review Students Daily Act
        listOfFragments.add(194,new StudentDailyActivity());//Student Daily Act
        listOfFragments.add(195,new PayrollPayment());// Payroll Payment
        listOfFragments.add(196,new ChildAssessmentReport());//Childasessment report
        listOfFragments.add(197,new BackendServiceSettings());//Backend Servie  settings
        listOfFragments.add(198,new ChildAssessmentNotification());//Child Assessment notification
        listOfFragments.add(199,new ChildDevelopmentAssessment());// Child Development assessment
        listOfFragments.add(200,new LessonPlan());// Weekly Work Plan
        listOfFragments.add(201,new LessonPlanReview());//Weekly Work Plan Review
        listOfFragments.add(202,new UpdateLessonPlan());// Update Lesson Plan
        listOfFragments.add(203,new PayrollSummaryReport_NNS());//NNS Payroll summary report exporter
        listOfFragments.add(204,new PayrollAdditionDeductionReport());//Addition deduction exporter
        listOfFragments.add(205,new FixedAssetReport());//Fixed Asset Report
        listOfFragments.add(206,new DepreciationSchedule());//Depreciation Schedule
        listOfFragments.add(207,new SchoolGradingScale());// School Grading Scale
        listOfFragments.add(208,new Medical_History());//Student Medical History
        listOfFragments.add(209,new Pick_Up_Drop_Off_Log());// PickUp Drop Off Log
        listOfFragments.add(210,new SchemeOfWorkReview());//Scheme Of Work review
        listOfFragments.add(211,new StudentNotificationSettings());//Student Notification Settings
        listOfFragments.add(212,new LessonPlanner());//Lesson planner
        listOfFragments.add(213,new StudentAccounts());//Student Accounts
        listOfFragments.add(214,new SearchEmployee());//Search Employee
        listOfFragments.add(215,new AccountPayableReport());//Account Payable Report
        listOfFragments.add(216,new FinalReportBroadSheet());//Final Report Broad Sheet
        listOfFragments.add(217,new CanteenFeedingMgmt());//Canteen Feeding MGMT
        listOfFragments.add(218,new SchoolDailyActivitySummary());//School Daily Act Summary
        listOfFragments.add(219,new InvoiceBillAgeReport());//Invoice Bill Age Report
        listOfFragments.add(220,new EmployeeAssessment());//Employee Assessment
        listOfFragments.add(221,new ReviewEmployeeAssessment());//Review Employee Assessment
        listOfFragments.add(222,new ReviewSchoolGradingScale());//Review Grading Scale
        listOfFragments.add(223,new MyPayslip());//My Payslip
        listOfFragments.add(224,new StudentNotificationHistory());//Student Notification History
        listOfFragments.add(225,new SetupSchoolCurrency());//Setup School Curreny
        listOfFragments.add(226,new FinalReportSubjectComment());//Final Report Subject Comment
        listOfFragments.add(227,new AssignCourseCategory());//Assign Course Category
        listOfFragments.add(228,new ExportProgressReportData());//Export Progress Report Pdf
        listOfFragments.add(229,new HouseHoldReport());//HouseHold Report
        listOfFragments.add(230,new ChildCategoryReview());//Development Category Review
        listOfFragments.add(231,new LessonPlannerReview());//Lesson Planner Review
        listOfFragments.add(232,new HouseHoldBilling());//HouseHold Billing
        listOfFragments.add(233,new FinancialAccountDetails());//School Financial Account
        listOfFragments.add(234,new ExportAnnualFinalReport());//Annual Report Data exporter
        listOfFragments.add(235,new InventoryByVendor()); //inventory by vendor
        listOfFragments.add(236,new ChartOfAccountBalance()); // chart of account balance
        // 237 is the last index. The three loaders must end at the same index.
        listOfFragments.add(237,new StudentActiveInactiveReason());// Student active inactive reason
    }

    /**
     * Fills listOfPermissions with 238 flags read from UserPreference, one per title index, each
     * at the same position as its title and fragment. The getters are called once per rebuild, so
     * the list reflects the permissions stored when this dialog's view was created. Several
     * screens share one getter, notably the module-level getters that are reused for individual
     * screens of the same module.
     */
    public static void loadPermissions(UserPreference pref)
    {
        // Cleared for the same reason as the other two static lists: a second fill without the
        // clear would misalign every index.
        listOfPermissions.clear();
        // A literal true: the dashboard at index 0 is offered to every user, regardless of stored
        // permissions.
        listOfPermissions.add(0, true);//dashboard
        // Indices 1 to 12 use module-level getters. Several of these getters reappear below for
        // individual screens.
        listOfPermissions.add(1, pref.getPERMISSION_SETTINGS());//settings
        listOfPermissions.add(2, pref.getPERMISSION_ADMINISTRATION());//administration
        listOfPermissions.add(3, pref.getPERMISSION_NOTIFICATION());//school notice
        listOfPermissions.add(4, pref.getPERMISSION_COURSEMANAGEMENT());//course management
        listOfPermissions.add(5, pref.getPERMISSION_STUDENTMANAGEMENT());//student management
        listOfPermissions.add(6, pref.getPERMISSION_STAFFTEACHERMANAGEMENT());//staff-teach management
        listOfPermissions.add(7, pref.getPERMISSION_FINANCIALMANAGEMENT());//finance management
        listOfPermissions.add(8, pref.getPERMISSION_REPORTMANAGEMENT());//report management
        listOfPermissions.add(9, pref.getPERMISSION_PAYROLLMANAGEMENT());//payroll management
        listOfPermissions.add(10, pref.getPERMISSION_INVENTORYMANAGEMENT());//inventory management
        listOfPermissions.add(11, pref.getPERMISSION_CLASSROOMMANAGEMENT());//class room management
        listOfPermissions.add(12, pref.getPERMISSION_CRECHENURSERYMANAGEMENT());//creache nursery management
        listOfPermissions.add(13, pref.getPERMISSION_GBOOKACCOUNT());//create guardian book account
        listOfPermissions.add(14, pref.getPERMISSION_UPDATESCHOOLPROFILE());//update school profile
        listOfPermissions.add(15, pref.getPERMISSION_UPDATEOTHERUSERPROFILE());//reset other user password
        listOfPermissions.add(16, pref.getPERMISSION_SETUPNEWINVOICE());//setup new invoice bill/bill item
        listOfPermissions.add(17, pref.getPERMISSION_SETUPNEWVENDOR());//setup new vendor
        // Indices 18, 21 and 29 all open the administration hub and are gated by the same getter
        // as index 2.
        listOfPermissions.add(18, pref.getPERMISSION_ADMINISTRATION());//setup new expense account
        listOfPermissions.add(19, pref.getPERMISSION_SCHOOLTTERMREVIEW());//school term review
        listOfPermissions.add(20, pref.getPERMISSION_UPDATESCHOOLTERM());//update school term
        listOfPermissions.add(21, pref.getPERMISSION_ADMINISTRATION());//switch school account
        listOfPermissions.add(22, pref.getPERMISSION_CREATESTAFFTEACHERLOGIN());//create staff teacher login
        listOfPermissions.add(23, pref.getPERMISSION_ADDNEWSCHOOLTERM());//add new school term
        listOfPermissions.add(24, pref.getPERMISSION_CREATESCHOOLGROUP());//create new school group
        listOfPermissions.add(25, pref.getPERMISSION_UPDATESCHOOLGROUP());//update school group
        listOfPermissions.add(26, pref.getPERMISSION_REVIEWSCHOOLGROUP());//review school group
        // Indices 27 and 28, creating and reviewing calendar events, share the create-calendar
        // getter.
        listOfPermissions.add(27, pref.getPERMISSION_CREATESCHOOLCALENDAR());//create school calendar event
        listOfPermissions.add(28, pref.getPERMISSION_CREATESCHOOLCALENDAR());//review school calendar event
        listOfPermissions.add(29, pref.getPERMISSION_ADMINISTRATION());//generate daily management reports
        listOfPermissions.add(30, pref.getPERMISSION_NOTIFICATIONSETTINGS());//set notification settings
        listOfPermissions.add(31, pref.getPERMISSION_SCHOOLCANTEENREIVEW());//review school canteen items
        listOfPermissions.add(32, pref.getPERMISSION_SCHOOLCANTEEN());//setup school canteen items
        listOfPermissions.add(33, pref.getPERMISSION_SCHOOLNOTIFICATIONREPORT());//view school notification report
        listOfPermissions.add(34, pref.getPERMISSION_APPROVERSIGNATURE());//school approved signtures
        listOfPermissions.add(35, pref.getPERMISSION_SCHOOLNOTIFICATIONSUMMARY());//view school notification summary report
        listOfPermissions.add(36, pref.getPERMISSION_GBOOKSTATUSREVIEW());//guardian book account status review
        listOfPermissions.add(37, pref.getPERMISSION_CREATEINVOICEBILL());//create bill
        listOfPermissions.add(38, pref.getPERMISSION_CREATESELECTIVEINVOICEBILL());//create selective invoice bill item
        listOfPermissions.add(39, pref.getPERMISSION_PAYINVOICEBILL());//pay invoice bill
        listOfPermissions.add(40, pref.getPERMISSION_PAYINVOICEBILLITEM());//pay invoice bill item
        listOfPermissions.add(41, pref.getPERMISSION_ONDEMANDPAYMENT());//on demand payments
        listOfPermissions.add(42, pref.getPERMISSION_SELECTIVEONDEMANDPAYMENT());//selective on demand payment
        listOfPermissions.add(43, pref.getPERMISSION_RECORDEXPENSE());//record expense
        listOfPermissions.add(44, pref.getPERMISSION_INVOICEBILLREPORT());//invoice bill report
        listOfPermissions.add(45, pref.getPERMISSION_UNBILLEDSTUDENTS());//unbilled student report
        listOfPermissions.add(46, pref.getPERMISSION_SCHOOLREVENUEREPORT());//school revenue report
        listOfPermissions.add(47, pref.getPERMISSION_SCHOOLEXPENSEREPORT());//expense report
        listOfPermissions.add(48, pref.getPERMISSION_RESENDBILLNOTIFICATION());//resend bill notification
        listOfPermissions.add(49, pref.getPERMISSION_RESENDPAYMENTNOTIFICATION());//resend payment notification
        listOfPermissions.add(50, pref.getPERMISSION_CASHFLOWSSTATEMENT());//cash flow statement report
        listOfPermissions.add(51, pref.getPERMISSION_PROFITLESSSTATEMENT());//student payment history
        listOfPermissions.add(52, pref.getPERMISSION_BADDEBTSREPORT());//bad debts report
        listOfPermissions.add(53, pref.getPERMISSION_BILLITEMINVOICEBILLREPORT());//bill item invoice bill report
        listOfPermissions.add(54, pref.getPERMISSION_BILLITEMPAYMENTHISTORY());//bill item payment history report
        listOfPermissions.add(55, pref.getPERMISSION_BANKACTIVITYREPORT());//bank activity report
        listOfPermissions.add(56, pref.getPERMISSION_ADVANCEPAYMENTREPORT());//advance payment report
        listOfPermissions.add(57, pref.getPERMISSION_ENROLLMENT());//enroll students
        listOfPermissions.add(58, pref.getPERMISSION_STUDENTSEARCH());//student search
        listOfPermissions.add(59, pref.getPERMISSION_SEARCHINACTIVESTUDENTS());//search inactive student
        listOfPermissions.add(60, pref.getPERMISSION_MOVESTUDENTS());//move students
        listOfPermissions.add(61, pref.getPERMISSION_ASSIGNSTUDENTGROUP());//assign student group
        listOfPermissions.add(62, pref.getPERMISSION_MOVESTUDENTGROUP());//move student group
        listOfPermissions.add(63, pref.getPERMISSION_MOVESTUDENTS());//student birthday report
        listOfPermissions.add(64, pref.getPERMISSION_STUDENTADMISSIONREPORT());//student admission report
        listOfPermissions.add(65, pref.getPERMISSION_STUDENTPOPULATIONS());//student population report
        listOfPermissions.add(66, pref.getPERMISSION_STUDENTAWARD());//student award
        listOfPermissions.add(67, pref.getPERMISSION_STUDENTSBYGROUP());//students by group
        listOfPermissions.add(68, pref.getPERMISSION_NEWTEACHERSETUP());//newteacher setup
        listOfPermissions.add(69, pref.getPERMISSION_NEWSTAFFSETUP());//newstaff setup
        listOfPermissions.add(70, pref.getPERMISSION_STAFFNOTICE());//staff notice
        listOfPermissions.add(71, pref.getPERMISSION_STAFFTEACHERBYGROUP());//staff teacher by group
        listOfPermissions.add(72, pref.getPERMISSION_ASSIGNSTAFFTEACHERGROUP());//assign staffteacher group
        listOfPermissions.add(73, pref.getPERMISSION_MOVESTAFFTEACHERGROUP());//move staffteacher group
        listOfPermissions.add(74, pref.getPERMISSION_SEARCHINACTIVEEMPLOYEES());//view inactive employee
        listOfPermissions.add(75, pref.getPERMISSION_TEACHERPERFORMANCE());//teacher performance report
        listOfPermissions.add(76, pref.getPERMISSION_RECORDSTAFFTEACHERATTENDANCE());//record staff teacher attendance
        listOfPermissions.add(77, pref.getPERMISSION_REVIEWSTAFFTEACHERATTENDANCE());//review staff teacher attendance
        listOfPermissions.add(78, pref.getPERMISSION_LESSONNOTES());//lesson note
        listOfPermissions.add(79, pref.getPERMISSION_REVIEWLESSONNOTES());//lesson note review
        listOfPermissions.add(80, pref.getPERMISSION_NEWCLASSROOMSETUP());//new class room setup
        // Indices 81 and 82 both use the attendance getter.
        listOfPermissions.add(81, pref.getPERMISSION_ATTENDANCE());//class attendance
        listOfPermissions.add(82, pref.getPERMISSION_ATTENDANCE());//attendance by subject
        listOfPermissions.add(83, pref.getPERMISSION_GRADES());//grades
        listOfPermissions.add(84, pref.getPERMISSION_CLASSROOMNOTIFICATION());//class room notification
        listOfPermissions.add(85, pref.getPERMISSION_RAWGRADERECORDING());//raw grade recording
        listOfPermissions.add(86, pref.getPERMISSION_STUDENTSBYCLASSROOM());//students by class
        listOfPermissions.add(87, pref.getPERMISSION_GRADESREVIEW());//grade review
        listOfPermissions.add(88, pref.getPERMISSION_CLASSNOTIFICATIONHISTORY());//class notification history
        listOfPermissions.add(89, pref.getPERMISSION_ATTENDANCEREVIEW());//attendance review
        listOfPermissions.add(90, pref.getPERMISSION_ATTENDANCESUMMARYREPORT());//attendance summary report
        listOfPermissions.add(91, pref.getPERMISSION_CLASSROOMSCHEDULEREVIEW());//class schedule timetable review
        listOfPermissions.add(92, pref.getPERMISSION_CREATECLASSROOMSCHEDULE());//create class schedule timetable
        listOfPermissions.add(93, pref.getPERMISSION_STUDENTMINIPROFILE());//student profile
        listOfPermissions.add(94, pref.getPERMISSION_CLASSROOMREVIEW());//class room review
        listOfPermissions.add(95, pref.getPERMISSION_CLASSPERFORMANCEREPORT());//class performance report
        listOfPermissions.add(96, pref.getPERMISSION_ATTENDANCEBYSUBJECTREVIEW());//attendance by subject review
        listOfPermissions.add(97, pref.getPERMISSION_MANUALFINALMARKENTRY());//manual final marks entry
        listOfPermissions.add(98, pref.getPERMISSION_MANUALFINALMARKREVIEW());//manual final marks review
        listOfPermissions.add(99, pref.getPERMISSION_STUDENTFINALMARKREVIEW());//student final report review
        listOfPermissions.add(100, pref.getPERMISSION_GENERATEFINALREPORT());//generate report
        listOfPermissions.add(101, pref.getPERMISSION_VIEWFINALREPORT());//view final report
        listOfPermissions.add(102, pref.getPERMISSION_SENDFINALREPORT());//send final report
        listOfPermissions.add(103, pref.getPERMISSION_FINALREPORTSTATUS());//final report status
        listOfPermissions.add(104, pref.getPERMISSION_CLASSDEVELOPMENTASSESSMENT());//class development assessment
        listOfPermissions.add(105, pref.getPERMISSION_GENERATEPROGRESSREPORT());//progress report generate progress report
        listOfPermissions.add(106, pref.getPERMISSION_REVIEWPROGRESSREPORT());//progress report review student progress report
        listOfPermissions.add(107, pref.getPERMISSION_VIEWPROGRESSREPORT());//progress report view progress report
        listOfPermissions.add(108, pref.getPERMISSION_SENDPROGRESSREPORT());//progress report send progress
        listOfPermissions.add(109, pref.getPERMISSION_PROGRESSREPORTSTATUS());//progress report status
        listOfPermissions.add(110, pref.getPERMISSION_NURSERYCRECHEGRADERECORDING());//nursery/creche grade recording
        listOfPermissions.add(111, pref.getPERMISSION_CHILDASSESSMENTREVIEW());//child assessment review
        listOfPermissions.add(112, pref.getPERMISSION_CRECHEASSESSMENTREVIEW());//creche assessment review
        listOfPermissions.add(113, pref.getPERMISSION_NURSERYCRECHEGRADERECORDINGREVIEW());//nursery/creche recording grade review
        listOfPermissions.add(114, pref.getPERMISSION_NEWCOURSESETUP());//new course setup
        listOfPermissions.add(115, pref.getPERMISSION_SHOWAVAILABLECOURSE());//course: show available course
        listOfPermissions.add(116, pref.getPERMISSION_STUDENTBYCOURSE());//course: students by course
        listOfPermissions.add(117, pref.getPERMISSION_ASSIGNSTUDENTCOURSE());//assign student course
        listOfPermissions.add(118, pref.getPERMISSION_MOVESTUDENTCOURSE());//move student from course
        /*PAYROLL*/
        listOfPermissions.add(119, pref.getPERMISSION_CREATEEMPLOYEEPAYROLL());//create employee payroll
        listOfPermissions.add(120, pref.getPERMISSION_REVIEWEMPLOYEEPAYROLL());//review employee payroll
        listOfPermissions.add(121, pref.getPERMISSION_GENERATEPAYSLIPPDF());//generate pay slip pdf
        listOfPermissions.add(122, pref.getPERMISSION_PAYROLLSUMMARRYREPORT());//payroll summary report
        listOfPermissions.add(123, pref.getPERMISSION_CREATEEMPLOYEEPAYROLLDETAILS());//create payroll employee details
        listOfPermissions.add(124, pref.getPERMISSION_REVIEWEMPLOYEEPAYROLLDETAILS());//review payroll employee details
        listOfPermissions.add(125, pref.getPERMISSION_CREATEPAYROLLDEDUCTADD());//create payroll deduction addition
        listOfPermissions.add(126, pref.getPERMISSION_REVIEWPAYROLLDEDUCTADD());//review payroll deduction addition
        listOfPermissions.add(127, pref.getPERMISSION_DAILYATTENDANCESUMMARY());//Daily Attendance Summary
        listOfPermissions.add(128, pref.getPERMISSION_ADDCHILDASSESSMENTCATEGORY());// add child category
        listOfPermissions.add(129, pref.getPERMISSION_LINEITEMONDEMANDPAYMENT());//line item ondemand payment fragment
        /* Settings menu */
        listOfPermissions.add(130, pref.getPERMISSION_MYPROFILE());//my profile
        listOfPermissions.add(131, pref.getPERMISSION_MYACTIVITY());//my activity
        // Indices 132 to 134 use the same settings getter as the settings hub at index 1.
        listOfPermissions.add(132, pref.getPERMISSION_SETTINGS());//privacy policy
        listOfPermissions.add(133, pref.getPERMISSION_SETTINGS());//online support
        listOfPermissions.add(134, pref.getPERMISSION_SETTINGS());//sync to server
        /* Bulk pdf status and user accounts */
        listOfPermissions.add(135, pref.getPERMISSION_BULKPDFSTATUS());//bulk pdf status
        listOfPermissions.add(136, pref.getPERMISSION_USERACCOUNTS());//user accounts
        // Entries 137 to 146 reuse module-level getters (administration, staff-teacher, financial,
        // student and creche-nursery management) rather than dedicated ones.
        listOfPermissions.add(137, pref.getPERMISSION_ADMINISTRATION());//school message template
        listOfPermissions.add(138, pref.getPERMISSION_STAFFTEACHERMANAGEMENT());//emp activity report
        listOfPermissions.add(139, pref.getPERMISSION_STAFFTEACHERMANAGEMENT());//backend audit login
        listOfPermissions.add(140, pref.getPERMISSION_ADMINISTRATION());//parent msg board
        listOfPermissions.add(141, pref.getPERMISSION_FINANCIALMANAGEMENT());//profit and loss fragment
        listOfPermissions.add(142, pref.getPERMISSION_STUDENTMANAGEMENT());//student transcript status
        listOfPermissions.add(143, pref.getPERMISSION_STUDENTMANAGEMENT());//create transcript
        listOfPermissions.add(144, pref.getPERMISSION_CRECHENURSERYMANAGEMENT());//assign class category
        listOfPermissions.add(145, pref.getPERMISSION_CRECHENURSERYMANAGEMENT());//category review
        listOfPermissions.add(146, pref.getPERMISSION_ADMINISTRATION());//employee account status
        listOfPermissions.add(147, pref.getPERMISSION_BUYSMSREQUESTSUPPORT());//buy sms request support
        listOfPermissions.add(148, pref.getPERMISSION_STUDENTPROMOTION());//student promotion
        listOfPermissions.add(149, pref.getPERMISSION_SETUPNEWEXPENSEACCOUNT());//create expense account
        // Indices 147, 150 and 151 share one getter, matching their shared fragment class.
        listOfPermissions.add(150, pref.getPERMISSION_BUYSMSREQUESTSUPPORT());//request support
        listOfPermissions.add(151, pref.getPERMISSION_BUYSMSREQUESTSUPPORT());//buy notification
        listOfPermissions.add(152, pref.getPERMISSION_CREATEIGCSETRANSCRIPT());//igcse transcript
        listOfPermissions.add(153, pref.getPERMISSION_FINANCIALMANAGEMENT());//Financial Reports
        listOfPermissions.add(154, pref.getPERMISSION_FINANCIALMANAGEMENT());//Financial Statement
        listOfPermissions.add(155, pref.getPERMISSION_REVIEWSTUDENTAWARD());//Review Student Award
        listOfPermissions.add(156, pref.getPERMISSION_BALANCESHEET());//Balance Sheet
        listOfPermissions.add(157, pref.getPERMISSION_DAILYFEERECON());//Daily Fee Payment Recon
        listOfPermissions.add(158, pref.getPERMISSION_FINALREPORTQUALITYCHECK());//Final Report Quality Check
        listOfPermissions.add(159,pref.getPERMISSION_CREATEPICKUPPERSON());//Create Person PickUp Drop Off
        listOfPermissions.add(160,pref.getPERMISSION_PICKUPANDROPOFF());//PickUp Drop Off
        listOfPermissions.add(161,pref.getPERMISSION_FINALREPORTGPA());//Student Final Report GPA
        listOfPermissions.add(162,pref.getPERMISSION_PROGRESSREPORTGPA());//Student Progress Report GPA

        // Pay Expense is gated by the record-expense getter, the same one used for index 43.
        listOfPermissions.add(163,pref.getPERMISSION_RECORDEXPENSE());//Pay Expense
        listOfPermissions.add(164,pref.getPERMISSION_FINANCIALACCOUNTHISTORY());//Bank Account History
        listOfPermissions.add(165,pref.getPERMISSION_FUNDSTRANSFER());//Account Transfer Fragment
        listOfPermissions.add(166,pref.getPERMISSION_FUNDSTRANSFERREPORT());//Funds Transfer Report
        listOfPermissions.add(167,pref.getPERMISSION_RECORDREVENUE());//Record Revenue
        listOfPermissions.add(168,pref.getPERMISSION_STUDENTFINANCIALSTATEMENT());//Student Accounts
        listOfPermissions.add(169,pref.getPERMISSION_RECEIVEREVENUE());//Pay Revenue
        listOfPermissions.add(170,pref.getPERMISSION_VOUCHERREPORT());//Voucher Report
        listOfPermissions.add(171,pref.getPERMISSION_REVIEWORGANIZATION());//Review Organization
        listOfPermissions.add(172,pref.getPERMISSION_CREATEORGANIZATION());//Create Organization
        listOfPermissions.add(173,pref.getPERMISSION_INVENTORYITEMS());//Inventory Items
        listOfPermissions.add(174,pref.getPERMISSION_INVENTORYCATEGORIES());//Inventory Categories
        listOfPermissions.add(175,pref.getPERMISSION_SCHOOLNETWORK());//School Network Protections
        listOfPermissions.add(176,pref.getPERMISSION_DAILYTRANSACTIONREPORT());// Daily Financial Audit
        // Indices 177 to 179 share the invoice setup getter used at 16. Indices 184 to 186, which
        // open the same classes, each have a getter of their own.
        listOfPermissions.add(177,pref.getPERMISSION_SETUPNEWINVOICE());//Invoice Item Review
        listOfPermissions.add(178,pref.getPERMISSION_SETUPNEWINVOICE());//Classroom InvoiceItems
        listOfPermissions.add(179,pref.getPERMISSION_SETUPNEWINVOICE());//Student InvoiceItems
        listOfPermissions.add(180,pref.getPERMISSION_BULKPAYROLLPROCESSING());//Create Bulk Employee Payroll
        listOfPermissions.add(181,pref.getPERMISSION_EMPLOYEEADDITIONDEDUCTION());//Employee Additiondeduction
        listOfPermissions.add(182,pref.getPERMISSION_RECORDLOAN());//Record Loan
        listOfPermissions.add(183,pref.getPERMISSION_SETUPEMPLOYEELOANTERMS());//Setup Employee Loan Terms
        listOfPermissions.add(184,pref.getPERMISSION_SETUPSTUDENTINVOICEITEMS());//Student Invoice items
        listOfPermissions.add(185,pref.getPERMISSION_SETUPCLASSROOMINVOICEITEMS());//Classroom Invoice Items
        listOfPermissions.add(186,pref.getPERMISSION_REVIEWSCHOOLINVOICEITEMS());//School InvoiceItems Review
        listOfPermissions.add(187,pref.getPERMISSION_CREATEINVOICEBILL());//Bulk Student Billing
        listOfPermissions.add(188,pref.getPERMISSION_CHARTOFACCOUNTS());//Chart Of Accounts
        listOfPermissions.add(189,pref.getPERMISSION_COURSETEACHERLINK());//Course Teacher Link
        listOfPermissions.add(190,pref.getPERMISSION_BULKSTUDENTBILLING());//Multiple Students Balance
        listOfPermissions.add(191,pref.getPERMISSION_DAILYFINANCIALSUMMARY());//Daily Financial Summary
        listOfPermissions.add(192,pref.getPERMISSION_SCHOOLREVENUESUMMARYREPORT());//School revenue summary
        listOfPermissions.add(193,pref.getPERMISSION_REVIEWSTUDENTDAILYACTIVITY());//review student daily act
        listOfPermissions.add(194,pref.getPERMISSION_STUDENTDAILYACTIVITY());//student daily act
        listOfPermissions.add(195,pref.getPERMISSION_PAYROLLPAYMENT());//Payroll Payment
        listOfPermissions.add(196,pref.getPERMISSION_CHILDASSESSMENTREPORT());//Child assessment report
        listOfPermissions.add(197,pref.getPERMISSION_BACKENDSERVICESETTINGS());//Backend Service Settings
        listOfPermissions.add(198,pref.getPERMISSION_CHILDASSESSMENTNOTIFICATION());//Child Assessment Report notification
        listOfPermissions.add(199,pref.getPERMISSION_CHILDDEVELOPMENTASSESSMENT());//Child Development Assessment
        listOfPermissions.add(200,pref.getPERMISSION_WEEKLYWORKPLAN());//Weekly Work Plan
        listOfPermissions.add(201,pref.getPERMISSION_WEEKLYWORKPLANREVIEW());//Weekly Work Plan Review
        listOfPermissions.add(202,pref.getPERMISSION_UPDATEWEEKLYWORKPLAN());//Update Weekly Work Plan
        listOfPermissions.add(203,pref.getPERMISSION_PAYROLLSUMMARRYREPORT_NNS());//NNS Payroll Report
        listOfPermissions.add(204,pref.getPERMISSION_PAYROLLREPORTSEXPORT());//Payroll employee addition
        listOfPermissions.add(205,pref.getPERMISSION_FIXEDASSETREPORT());//Fixed Asset Report
        listOfPermissions.add(206,pref.getPERMISSION_DEPRECIATIONSCHEDULE());//Depreciation Schedule
        listOfPermissions.add(207, pref.getPERMISSION_CREATESCHOOLGRADINGSCALE());//School Grading Scale
        listOfPermissions.add(208,pref.getPERMISSION_STUDENTMEDICALHISTORY());//Student Medical History
        listOfPermissions.add(209, pref.getPERMISSION_STUDENTPICKUPDROPOFFLOG());// Student Pick Up Drop Off Log
        listOfPermissions.add(210, pref.getPERMISSION_SCHEMEOFWORKREVIEW());//Scheme Of Work Review
        listOfPermissions.add(211, pref.getPERMISSION_STUDENTNOTIFICATIONLIMIT());//Student Notification Limit
        listOfPermissions.add(212, pref.getPERMISSION_LESSONPLANNER());//Lesson planner
        // The same getter as index 168, matching the StudentAccounts class they share.
        listOfPermissions.add(213, pref.getPERMISSION_STUDENTFINANCIALSTATEMENT());//Student Accounts
        listOfPermissions.add(214, pref.getPERMISSION_SEARCHEMPLOYEE());//search Employee
        listOfPermissions.add(215, pref.getPERMISSION_ACCOUNTPAYABLEREPORT());//Account Payable report
        listOfPermissions.add(216, pref.getPERMISSION_FINALREPORTBROADSHEET());//FInal Report Broad Sheet
        listOfPermissions.add(217, pref.getPERMISSION_CANTEENFEEDINGMGMT());//Canteen Feeding Management
        listOfPermissions.add(218, pref.getPERMISSION_SCHOOLDAILYACTIVITYSUMMARY());//School Daily Activity Summary
        listOfPermissions.add(219, pref.getPERMISSION_INVOICEBILLAGEREPORT());//Invoice Bill Age Report
        listOfPermissions.add(220, pref.getPERMISSION_EMPLOYEEEVALUATION());//Employee Assessment
        listOfPermissions.add(221, pref.getPERMISSION_REVIEWEMPLOYEEEVALUATION());//Employee Assessment Review
        listOfPermissions.add(222, pref.getPERMISSION_REVIEWSCHOOLGRADINGSCALE());//Review School Grading Scale
        listOfPermissions.add(223, pref.getPERMISSION_MYPAYSLIP());//My Payslip
        listOfPermissions.add(224, pref.getPERMISSION_STUDENTNOTIFICATIONHISTORY());//Student Notification History
        listOfPermissions.add(225, pref.getPERMISSION_SETUPSCHOOLCURRENCY());//School Currency
        listOfPermissions.add(226, pref.getPERMISSION_FINALREPORTSUBJECTCOMMENT());//Final Report Subject Comment
        listOfPermissions.add(227, pref.getPERMISSION_FINALREPORTSUBJECTTRAITS());//Final Report Subject Traits
        listOfPermissions.add(228, pref.getPERMISSION_EXPORTPROGRESSREPORTPDF());//Export Progress Report Pdf
        listOfPermissions.add(229, pref.getPERMISSION_HOUSEHOLDREPORT());//HOUSE HOLD REPORT
        listOfPermissions.add(230, pref.getPERMISSION_DEVELOPMENTCATEGORYREVIEW());//Development Category Review
        listOfPermissions.add(231, pref.getPERMISSION_SCHEMEOFWORKREVIEW());//Scheme Of Work Review
        listOfPermissions.add(232, pref.getPERMISSION_HOUSEHOLDBILLING());//House HouseHoldBilling
        listOfPermissions.add(233, pref.getPERMISSION_SCHOOLFINANCIALACCOUNT());//School Financial Account
        listOfPermissions.add(234, pref.getPERMISSION_EXPORTANNUALREPORTPDF());//Export Annual Report
        listOfPermissions.add(235, pref.getPERMISSION_INVENTORYBYVENDOR());//Inventory By Vendor
        listOfPermissions.add(236, pref.getPERMISSION_CHARTOFACCOUNTBALANCE());//Chart of Account balance
        // Index 237 closes this list at the same index as the title and fragment loaders. goToUI
        // reads this list without a bounds check, so it must never be shorter than
        // listOfSearchItems.
        listOfPermissions.add(237, pref.getPERMISSION_STUDENTACTIVEINACTIVEREASON());// Student active inactive reason
    }
}
