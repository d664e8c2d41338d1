// Stand-in for the app's REST backend, which can't be had here (see StubServer).
// The rules below are taken from ../shared/ENDPOINTS.tsv (response_shape, body and response keys)
// and PROTOCOL.md (§4 key names, §8 exact message texts). Paths not listed are served by the defaults:
// GET answers a JSON array of the path's records, writes store into / update / remove from the path's records.
package stubserver;

final class Routes {

    private Routes() {
    }

    /**
     * GET shapes other than a plain array. "O" = the first matching record as an object (or {}),
     * "W:K1,K2" = an object with arrays K1, K2 (K=src takes the rows of path src; otherwise the Ki arrays
     * of the path's own records, or its rows when there is a single key), "A|O:param" = an object when
     * the query names param, else an array, "G:K" = an array of arrays, the rows grouped by equal values of K.
     * A W: shape ending "|T=F" adds T, the sum of field F over the first array's rows (the report totals the app reads).
     * "N:K>L" = an array of one object per value of K (K=A+B: per pair of values of A and B): its first row, holding
     * the rows under L; "S;param=S2" = the shape S2 when the query names param, else S.
     */
    static final String[] GET_SHAPES = {
            "school/employees W:Teachers=teacher,Staff=staff",
            "school/groups A|O:group_id",
            "student/get_course N:Student_Identifier>Courses;course_id=N:Course_Identifier>Students",
            "staff O",
            "student/verification O",
            "student/{id}/image O",
            "student/{id}/profile O",
            "teacher/profile O",
            "user/profile O",
            "school_notification_setting O",
            "push_notification_setting O",
            "householding_report G:Students",
            "final_report_term_course W:Course_Data,School_Term_Data",
            "payroll/employee_pay_peroids N:Payroll_Begin_Date+Payroll_End_Date>Payrolls",
            "payroll/transacted_emplyee_payroll W:line_items",
            "report/teacher W:section1,section2,section3,section4,section5",
            "school_pop_history W:Employee_Population,Student_Population",
            "student/population W:Class_Population,School_Population",
            "transaction W:Students|Total_Amount=Amount",
            "transaction/PnL_statement W:expense_items,revenue_items",
            "transaction/payment_history W:Students|Total_Amount=Amount",
            "transaction/students_inactive_unpaid_bill W:Students|Total_Amount=Amount",
            "child/development_category_cached N:Development_Category_Identifier>Development_Category_List",
    };

    /**
     * A scheme of work's rows (teacher/lesson_notes) under the names the review list (review_main_lesson) and review
     * screens (review_lesson_notes, whose type= is matched by Type) read: a row per lesson line and classroom.
     */
    private static final String SCHEME = "|c=teacher/lesson_notes|b=lessons|each=Classroom_Identifier"
            + "|one=Created_Datetime|look=Classroom_Identifier>classroom:Classroom_Name,Level_Name,Total_Students;"
            + "Course_Identifier>course:Name,GES_Curriculum_Name;Teacher_Identifier>teacher:Frist_Name=Teacher_First_Name,"
            + "Middle_Name=Teacher_Middle_Name,Last_Name=Teacher_Last_Name;School_Term_Identifier>school_term:Term_Number;"
            + "Strand_Sub_Strand_Content_Identifier>scheme_of_learning.Strand_Sub_Strand_Content_Identifier:"
            + "Strand_Description,Sub_Strand_Description,Content_Standard_Description;"
            + "Indicator_Examplar_Identifier>scheme_of_learning.Indicator_Examplar_Identifier:Indicator_Examplar_Description,"
            + "Core_Competency_Description=Core_Competencies";
    /** The fields naming the rows of a scheme of work whose PDF its review generates (pdf=). */
    private static final String SCHEME_PDF = "Course_Identifier,School_Term_Identifier,Classroom_Identifier,Teacher_Identifier,"
            + "Created_Datetime";
    /** The fields a new scheme row gets when the body has none (the review screens read every one). */
    private static final String SCHEME_ROW = "Type:=Teacher_Lesson_Category,Lesson_Note_Status:Pending,"
            + "Teacher_Lesson_Status:Active,Teacher_Lesson_Identifier:=Teacher_Lesson_Note_Identifier,"
            + "Classroom_Lesson_Identifier:=Teacher_Lesson_Note_Identifier,"
            + "Notes_Visible_to_Parents:0,Lesson_Number:,Classroom_Lesson_Week_Number:,Term_Number:,Classroom_Name:,"
            + "Level_Name:,Total_Students:,Name:,GES_Curriculum_Name:,Teacher_First_Name:,Teacher_Middle_Name:,"
            + "Teacher_Last_Name:,Strand_Description:,Sub_Strand_Description:,Content_Standard_Description:,"
            + "Indicator_Examplar_Identifier:,Indicator_Examplar_Description:,Indicator_Examplar_Activity_Identifier:,"
            + "Core_Competency_Identifier:,Core_Competencies:,Performance_Indicator:,Keywords:,Reference_Material:,"
            + "Strand_Code:,Sub_Strand_Code:,Content_Standards:,Evaluation_Comment:,Approval_By:,SOL_S3_PDF_URL:";

    /**
     * An entered grade (a pupil's: an entry naming none is not stored): its names, its category's identifier (the edit
     * screens preselect by it), and the fields Grades review and Generate Progress Report read (the letter, score and
     * remark its school's grading scale gives its percentage; blank without one).
     */
    private static final String GRADE = "|has=Student_Identifier|b=graded"
            + "|look=Student_Identifier>student:Frist_Name=Student_First_Name,"
            + "Middle_Name=Student_Middle_Name,Last_Name=Student_Last_Name;Teacher_Identifier>teacher:Frist_Name=Teacher_First_Name,"
            + "Last_Name=Teacher_Last_Name;Course_Identifier>course:Name;Classroom_Identifier>classroom:Classroom_Name;"
            + "Category>school/grade_category.Grade_Category_Name:Grade_Category_Identifier"
            + "|d=Subject_Category:,Topic_Strand:,Grade_Category_Identifier:,Letter_Value:,Percentage_Value:,"
            + "National_Grade_Score:,Raw_Score_Value:,Raw_Score_Maximum_Value:,Teacher_Remark:";

    /** An IGCSE transcript's years and their subjects, as the status list and update screen read them. */
    private static final String IGCSE = "|n=IGCSE:IGCSE_Student_Transcripts,IGCSE_Student_Transcripts.Details:"
            + "IGCSE_Student_Transcript_Details|d=IGCSE_Student_Transcripts.IGCSE_Student_Transcript_Identifier:new,"
            + "IGCSE_Student_Transcripts.IGCSE_Student_Transcript_Details.Student_Transcript_Detail_Identifier:new";

    /** A look= of a child's rating: the category and item of the item it names, under the names the reviews read. */
    private static final String ITEM = "Development_Category_List_Identifier>child/development_category."
            + "Development_Category_List_Identifier:Development_Category_Name=Development_Category,"
            + "Development_Category_List_Value=Development_Category_Assessment,Development_Category_Identifier";

    /**
     * Per path (any method, "{id}" = one path segment): c = the path whose records it reads or writes,
     * p = the field a "{id}" segment fills (default: the collection's identifier), f = nested objects whose
     * fields are copied up into the stored record (K:F+G: only its fields F and G), r=A = the answer is wrapped in
     * an array,
     * pay = a payment path (answers declined, stores nothing; pay=S refuses it with HTTP status S instead, where
     * a successful answer's "message" would be read as something else, e.g. the card start's order string),
     * m = the message the callers compare,
     * n = body keys stored under the names the path's GET rows carry (PROTOCOL.md §4: the inventory bodies
     * use lowercase keys; "{F}" in a name = the record's field F; K.A:B = A of each object of the record's array K),
     * e = the GET answer when no record matches (PROTOCOL.md §8),
     * t = the answer is the message m as plain text (callers compare the raw response),
     * d = fields a new record gets when the body has none (the backend fills them; "now" = the current time,
     * "new" = an identifier of its own, "null" = JSON null, "=K" = its own field K; of a field named twice, the
     * first that applies; a value V?G applies only to a record holding G; K.F = F of each object of the record's array K,
     * K.L.F = of their arrays L, on a PUT too),
     * s = a GET query parameter naming a part of the path's records: path?s=v reads the records of path/v,
     * x=K = a PUT whose array K is the new state of the records its _Identifier field (a value or a list) names:
     * their rows are replaced by one row per name and item, the j= collection's record of the item's identifier
     * overlaid by the item; x=K>L:N:F = the items replace the array L of each named row instead, each holding
     * that j= record under N and the fields F (null when not posted),
     * w=K = the array K of a write body holds one record each (as WRAPPERS, for this path),
     * k=F,G = a PUT naming no record by its identifier names the rows holding its values of those of F, G it holds,
     * items=K = a PUT's items K each change the row their identifier names, or are a new row built on the last row named,
     * rep = a PUT replaces the rows it names (k=, else by the identifiers its records carry) by its records without
     * an identifier, as new rows (built on the row replaced, when named by identifier),
     * as=M = the request does the work of method M (a POST that deletes),
     * in=L:F = a PUT's records are items of the records' arrays L: each replaces the item holding its F, or (holding none)
     * is added with an F of its own to the L of the record its identifier names,
     * a=K:C:F = each GET row holds, as its array K, the records of collection C whose field F is the row's,
     * link=K:C:F = each value of a new record's list K becomes a record of collection C (its d= defaults), naming the
     * value under F (an object value: its fields, with C's f=, look= and d=) and the new record by its identifier,
     * add=K:C:L = each record of collection C a new record's list K names gets the new record's identifier in its list L,
     * b=W = a POST does the backend's bookkeeping W before its record is stored (StubServer.book): pay = the payroll
     * rows its "|"-joined GL_ID names are Paid; transfer = both accounts' balances move, and the record (a funds
     * transfer report row) and the answer get their names and balances; issue = each item issued has its quantity
     * lowered and a Deduction row in its history; bills = the body, naming classrooms, is a bill for each of their
     * students (StubServer.classBills); revenue = the payment pays down its revenue bill (StubServer.settle); lessons =
     * a scheme of work's row (a PUT's too) gets its Teacher_Lesson_Note_Attributes (StubServer.lessonAttributes),
     * graded = a grade (a PUT's too) gets the Letter_Value, National_Grade_Score and Teacher_Remark (Grade_Comment) it
     * lacks from its school's grading scale rows for its classroom's Level_Name whose boundaries hold its Percentage_Value
     * (StubServer.graded),
     * scale = the body, a grading scale, is its rows (StubServer.scaleRows),
     * payroll = a payroll (a PUT's too; a mass_payroll item is calculated first) gets its line items, names and summary
     * and addition/deduction report rows (StubServer.payroll); a GET answers the pay it calculates (StubServer.calculated);
     * assessment = an employee assessment (a PUT's too) holds its assessee and line items as read (StubServer.assessment),
     * notice = a class notice, stored once per student it names (all: every one of its classroom or group), is the
     * message its guardian gets, its template filled (StubServer.notice),
     * u = settings kept per classroom, student or person: a PUT naming (k=, its identifier or x=) one with no row yet
     * stores its first row(s) (x=K>L: a row of the record the name identifies, n= renaming its fields, holding L);
     * u=F: a record whose F is 1 names instead every record of its Type (teacher, staff, student) in its school.
     * look=K>C.J:F,G=T,A+B=T;... = a written record (or a GET's answer) takes the fields F, G (G stored as T; A and B
     * joined by a space, as T; T named N.T: as T of its object N) it lacks from the record of collection C whose field J
     * (default: C's identifier) holds the record's K (the first, when a list), before its d= fields,
     * each=F = a record whose F is a list (or a text "A and B") is stored once per value, one=F = the records of one
     * write share the first one's F,
     * has=F = a GET answers only the records holding F (a POST stores only those),
     * pdf=K,G=H:C:F = each record of C a POST names gets under F a link to its PDF (path/id here): its identifier (K=H: its
     * H) is one of the body's array K's (objects: their identifier, or H), its H (default: G) the body's G (F=F1,F2:
     * under each; F1?G: only a record holding G),
     * members=K:L:C,... = a PUT's array K of identifiers adds the records of C they name to the array L of the named record,
     * ln=F:+K,-L = a POST's items link their identifiers with F identifiers: each in the item's array K gets a row
     * (unless there), each in L loses its row, lk=F,G = a POST's F or G sent as a number gets as its link rows exactly
     * the identifiers the other joins by "|",
     * v=P:C = a GET naming query parameter P answers the records whose identifiers the rows of C with that P hold,
     * dt=F = the field holding a record's date for a GET's period (PERIODS), where it is not the first of DATES it holds,
     * z = a GET's query value 0 leaves that filter open.
     */
    static final String[] PATHS = {
            // a mark names its pupil, classroom, teacher and course (class attendance: none) as the reviews read them
            "attendance/async|c=attendance|look=Student_Identifier>student:Frist_Name,Middle_Name,Last_Name,"
                    + "Mobile_Phone_Number_1,Email_Address_1,School_Identifier;Classroom_Identifier>classroom:Classroom_Name;"
                    + "Teacher_Identifier>teacher:Frist_Name=Teacher_First_Name,Last_Name=Teacher_Last_Name;"
                    + "Course_Identifier>course:Name=Course_Name|d=Course_Identifier:null,Course_Name:null,"
                    + "Created_Datetime:=Attendance_Datetime",
            "attendance/update|c=attendance",
            // a child's rating names the child, the category and its item as the reviews read them (Assessment_Date, Rating)
            "POST child/assessment|look=Student_Identifier>student:Frist_Name,Middle_Name,Last_Name;" + ITEM
                    + "|d=Assessment_Date:=Assessement_Date,Rating:=Rating_Option_Name,Rating_Code:=Rating_Option_Code,"
                    + "Rating:,Rating_Code:,Teacher_Comment:,Development_Category:,Development_Category_Assessment:,"
                    + "Development_Category_Identifier:",
            // an edited rating and item are stored under the names the reviews read too (Rating, Rating_Code,
            // Development_Category...), from the rating and item it names
            "child/assessment/{id}|c=child/assessment|m=Record has been updated.|look=Rating_Option_Name>"
                    + "child/development_rating.Rating_Option_Name:Rating_Option_Name=Rating,Rating_Option_Code=Rating_Code;"
                    + ITEM,
            // a new category is a row per item and classroom (each its own Development_Category_List_Identifier), as the
            // review and assessment screens read them; the rows share the identifier of the category of their name (a new
            // name: a new one); an edit names the category's rows by that identifier, its items (Category) the rows of
            // the classroom edited (a new item: a new row of it)
            "POST child/development_category|w=Category|each=Classroom|f=Classroom|look=Development_Category_Name>"
                    + "child/development_category.Development_Category_Name:Development_Category_Identifier"
                    + "|d=Development_Category_Identifier:new,Course_Identifier:",
            "PUT child/development_category|k=Development_Category_Identifier|items=Category",
            // the categories cached at login (Assign class category offers them): one per category of those rows
            "GET child/development_category_cached|c=child/development_category",
            "classroom/{id}|c=classroom",
            "classroom/schedule/0/update|c=classroom/schedule",
            "grade/{id}|c=grade/course" + GRADE,
            "grade/async|c=grade/course" + GRADE,
            "grade/raw|c=grade/course|m=Grade has been inserted." + GRADE,
            "grade/delete|c=grade/course",
            "grade_array|c=grade/course",
            // a pupil's grades: a grade per subject (Courses), as Review grade lists them
            "student/grades|c=grade/course|w=Courses" + GRADE,
            "legal_guardian/{id}/update|c=legal_guardian|m=Record updated successfully",
            "payroll/employee_detail/{id}|c=payroll/employee_detail",
            "payroll/payroll_deduction_addition_list_scale/{id}|c=payroll/payroll_deduction_addition_list_scale"
                    + "|n=Scale_Items:School_Payroll_Deduction_Addition_Scales",
            "school/{id}|c=school",
            "school_term/{id}/update|c=school_term",
            "transaction/{id}|c=transaction",
            "student/{id}/image|c=student",
            "student/{id}/profile|c=student",
            "teacher/profile|c=teacher",
            "teacher/names|c=teacher",
            "student/{id}/final_report|c=student/final_report_detail|p=Student_Identifier",
            "student/final_report|c=student/final_report_detail",
            "school/canteen_menu/update|c=school/canteen_menu|m=Menu item(s) have been updated.",
            "school/backend_service_setting/update|c=school/backend_service_setting",
            "school_network|c=school/school_network",
            "school_bank_account|c=school/school_bank_account",
            "multi_currency|c=transaction/currencies",
            "update_course|c=course",
            // a grading scale, as the rows its review reads and edits (update_school_grading_scale)
            "school/school_grading_scales|c=school/grading_scale|b=scale|n=School_Id:School_Identifier"
                    + "|d=Letter_Grade_Value:,National_Grade_Score:,Teacher_Remark:,National_Grade_Remark:",
            "update_school_grading_scale|c=school/grading_scale|w=Grade_Details|k=School_Identifier,Grade_Level|rep"
                    + "|d=Letter_Grade_Value:,National_Grade_Score:,Teacher_Remark:,National_Grade_Remark:",
            // the person the settings are for (Set_All 1: everyone of its Type in the school)
            "school_notification_setting|k=Teacher_Identifier,Staff_Identifier,Student_Identifier|u=Set_All",
            "push_notification_setting|u",
            // the expense's lines (school/expenses rows), each changed by its item of GL_Line_Item and the GL_Item fields
            "update_expense|c=school/expenses|w=GL_Line_Item|f=GL_Item|k=General_Ledger_Identifier,GL_Item_Identifier",
            // a scheme of work: its lesson-note rows, listed by the review as one Pending row per classroom
            "daily_scheme_of_work" + SCHEME + "|d=Teacher_Lesson_Category:Daily Scheme Of Work," + SCHEME_ROW,
            "weekly_scheme_of_work" + SCHEME + "|n=Week:Classroom_Lesson_Week_Number,Resources:Reference_Material"
                    + "|d=Teacher_Lesson_Category:Weekly Scheme Of Work," + SCHEME_ROW,
            "yearly_scheme_of_work" + SCHEME + "|n=Week:Classroom_Lesson_Week_Number"
                    + "|d=Teacher_Lesson_Category:Yearly Scheme Of Work," + SCHEME_ROW,
            "review_main_lesson|c=teacher/lesson_notes",
            // the lesson notes' own list (by dates) leaves out the schemes' rows, which have none
            "GET teacher/lesson_notes|has=Start_Date",
            // a lesson note (a classroom's, one per classroom picked, or a pupil's): its names, its classroom's or pupil's
            // lesson (the note's identifier and term) and the evaluation fields the review reads
            "POST teacher/lesson_notes|look=Teacher_Identifier>teacher:Frist_Name=Teacher_First_Name,"
                    + "Middle_Name=Teacher_Middle_Name,Last_Name=Teacher_Last_Name;Course_Identifier>course:Name=Course_Name;"
                    + "Classroom_Identifier>classroom:Classroom_Name;Student_Identifier>student:Frist_Name=Student_First_Name,"
                    + "Middle_Name=Student_Middle_Name,Last_Name=Student_Last_Name"
                    + "|d=Teacher_Lesson_Identifier:=Teacher_Lesson_Note_Identifier,"
                    + "Classroom_Lesson_Identifier:=Teacher_Lesson_Note_Identifier?Classroom_Identifier,Classroom_Lesson_Identifier:,"
                    + "Classroom_Lesson_School_Term_Identifier:=School_Term_Identifier?Classroom_Identifier,"
                    + "Student_Lesson_Identifier:=Teacher_Lesson_Note_Identifier?Student_Identifier,Student_Lesson_Identifier:,"
                    + "Student_Lesson_School_Term_Identifier:=School_Term_Identifier?Student_Identifier,"
                    + "Classroom_Lesson_S3_URL:,Student_Lesson_S3_URL:,Notes_Visible_to_Parents:0,Approval_By:,"
                    + "Approval_Datetime:,Evaluation_Comment:",
            // a revised scheme of work: its lesson-note rows (named by identifier) become the posted plan's rows
            "update_daily_scheme_of_work" + SCHEME + "|rep",
            "update_weekly_scheme_of_work" + SCHEME + "|rep|n=Week:Classroom_Lesson_Week_Number",
            "update_yearly_scheme_of_work" + SCHEME + "|rep|n=Week:Classroom_Lesson_Week_Number",
            "school/invoice_item|c=transaction/school_invoice_items|f=Invoice_Item_Details",
            "update_invoice_item|c=transaction/school_invoice_items",
            // the items set up per classroom / per student (scope=class|student) are records of their own; a PUT
            // replaces the rows of the classrooms it names by one row per posted item, and the item lists of the
            // students it names, each built on the invoice item it names (the fields the GETs answer)
            "transaction/school_invoice_items|s=scope",
            "update_class_invoice_item|c=transaction/school_invoice_items/class|x=Class_Invoice_Data"
                    + "|j=transaction/school_invoice_items|u",
            "update_student_invoice_item|c=transaction/school_invoice_items/student"
                    + "|x=Student_Invoice_Data>Student_Invoice_Lists:School_Invoice_Item_List:"
                    + "Optional,Discount_Amount,Item_Discount,Discount_Description|j=transaction/school_invoice_items"
                    + "|u|n=Frist_Name:First_Name",
            // the classrooms school-wide billing can bill: those with items set up for them
            "GET invoice_class_list|c=classroom|v=school_id:transaction/school_invoice_items/class",
            "employee_loan|f=Loan_Detail",
            // a new loan term names its employee (the other employee's fields empty) as Record Loan and Employee Payroll
            // read it
            "POST employee_loan|look=Staff_Identifier>staff:Frist_Name+Last_Name=Staff_Name,School_Identifier;"
                    + "Teacher_Identifier>teacher:Frist_Name+Last_Name=Teacher_Name,School_Identifier"
                    + "|d=Staff_Identifier:,Teacher_Identifier:,Staff_Name:,Teacher_Name:",
            // new payroll details name the employee as the payroll screens read it (the other employee's fields empty)
            "POST payroll/employee_detail|look=Staff_Identifier>staff:Frist_Name=Staff_Frist_Name,Middle_Name=Staff_Middle_Name,"
                    + "Last_Name=Staff_Last_Name,Person_Identifier=Staff_Person_Identifier,School_Identifier;"
                    + "Teacher_Identifier>teacher:Frist_Name=Teacher_Frist_Name,Middle_Name=Teacher_Middle_Name,"
                    + "Last_Name=Teacher_Last_Name,Person_Identifier=Teacher_Person_Identifier,School_Identifier"
                    + "|d=Staff_Identifier:,Teacher_Identifier:,Staff_Frist_Name:,Staff_Middle_Name:,Staff_Last_Name:,"
                    + "Staff_Person_Identifier:,Teacher_Frist_Name:,Teacher_Middle_Name:,Teacher_Last_Name:,"
                    + "Teacher_Person_Identifier:,Base_Monthly_Salary:,Base_Daily_Salary_Rate:,Base_Hourly_Salary_Rate:,"
                    + "Employee_Payment_Mode:,School_Generated_Identifier:",
            "school_employee_addition_deduction|d=Teacher_Identifier:,Staff_Identifier:,Amount:",
            // an attribute's tax bands under the name the GETs answer; an amount has no rate, a rate no amount
            "POST payroll/payroll_deduction_addition_list_scale|n=Scale_Items:School_Payroll_Deduction_Addition_Scales"
                    + "|d=Payroll_Attribute_Value:,Percentage_Rate:,Tier_Level:",
            // a payroll (Employee Payroll's, Update Employee Payroll's, or one per employee of Bulk Employee Payroll,
            // calculated here) with what the payroll reports read of it; calculated_list answers the pay it would hold
            "payroll/transacted_employee_payroll|c=payroll/transacted_emplyee_payroll|f=Payroll_Item|b=payroll",
            "mass_payroll|c=payroll/transacted_emplyee_payroll|b=payroll",
            "GET payroll/calculated_list|b=payroll",
            "GET payroll/employee_pay_peroids|c=payroll/transacted_emplyee_payroll",
            "GET payroll/employees_by_pay_period|c=payroll/transacted_emplyee_payroll",
            // a payslip rendered for each payroll named: its link, which the screen reads on reloading the period
            "payroll/generate_pay_slip|pdf=Items:payroll/transacted_emplyee_payroll:Url",
            // an employee assessment with its assessee, line items and the names of its class, course, term and type
            "employee_assessment|b=assessment|look=Classroom_Identifier>classroom:Classroom_Name;Course_Identifier>course:"
                    + "Name=Course_Name;School_Term_Identifier>school_term:Term_Name;Evaluation_Type_Identifier>"
                    + "assessment_evaluation.Evaluation_Type_Identifier:Evaluation_Type_Name"
                    + "|d=Teacher_Identifier:=Assessee_Teacher_Identifier,Staff_Identifier:=Assessee_Staff_Identifier,"
                    + "Classroom_Name:,Course_Name:,Term_Name:,Evaluation_Type_Name:,Total_Percentage_Value:0,Employee_Assessment_URL:,"
                    + "Strand:,Sub_Strand:,Assessor_Comment:,Classroom_Identifier:,Course_Identifier:,School_Term_Identifier:,"
                    + "Evaluation_Type_Identifier:",
            // an assessment's PDF rendered (the review's screen and its row's dialog): its link, read on reloading
            "employee/generate_assessment|pdf=Employee_Ids:employee_assessment:Employee_Assessment_URL",
            // the transcripts' PDFs rendered: their links, read on reloading the classroom's transcripts
            "student/generate_transcript|pdf=Transcript_Identifier:student/transcript:S3_URLFile_Location",
            "student/generate_igcse|pdf=Transcript_Identifier:student/transcript:S3_URLFile_Location",
            // a scheme of work's PDF rendered (its review's screen; a daily one's for a lesson): its rows' link, read on reloading
            "generate_daily_scheme_of_work|pdf=" + SCHEME_PDF + ",Lesson_Number:teacher/lesson_notes:SOL_S3_PDF_URL",
            "generate_weekly_scheme_of_work|pdf=" + SCHEME_PDF + ":teacher/lesson_notes:SOL_S3_PDF_URL",
            "generate_yearly_scheme_of_work|pdf=" + SCHEME_PDF + ":teacher/lesson_notes:SOL_S3_PDF_URL",
            // the lesson notes' PDFs rendered (the review's generate link): their classroom's or pupil's lesson link,
            // read on reloading
            "teacher/generate_lesson_notes|pdf=Teacher_Lesson_Note_Identifiers:teacher/lesson_notes:"
                    + "Classroom_Lesson_S3_URL?Classroom_Lesson_Identifier,Student_Lesson_S3_URL?Student_Lesson_Identifier",
            // a payroll's row of the summary report holds its payslip's link (the row's dialog opens it)
            "GET payroll/payroll_summary_report|look=General_Ledger_Identifier>payroll/transacted_emplyee_payroll:Url=Payslip_Url",
            // My payslip: the summary report's rows of the employee asking (emp_id, emp_type), with their payslips' links
            "GET employee_payslip_report|c=payroll/payroll_summary_report"
                    + "|look=General_Ledger_Identifier>payroll/transacted_emplyee_payroll:Url=Payslip_Url,Employee_Identifier",
            "student/progress_report/update|c=student/progress_report|m=Items have been updated.",
            "move_student|c=student|m=Record updated successfully",
            "bulk_student_status|c=student",
            "DELETE inventory_item|r=A",
            "inventory_item|n=item_name:Item_Name,inventory_name:Item_Name,inventory_item_id:Inventory_Item_Identifier,"
                    + "category_id:Inventory_Category_Identifier,purchase_price:Purchase_Unit_Price,"
                    + "selling_price:Selling_Unit_Price,sku:SKU,description:Item_Description,quantity:Item_Quantity,"
                    + "school_id:School_Identifier,branch_id:Branch_Identifier"
                    + "|d=Created_By:,Updated_By:,Created_Datetime:now,Updated_Datetime:now",
            "inventory_category|n=category_name:Category_Name,category_description:Category_Description,"
                    + "inventory_category_id:Inventory_Category_Identifier,status:Status"
                    + "|d=Total_Selling_Value:0,Total_Purchase_Value:0,Category_Quantity:0,Category_Item_Quantity:0,"
                    + "Created_By:,Updated_By:,Created_Datetime:now,Updated_Datetime:now",
            // a new staff member has no teacher record (a new teacher no staff record or classroom), login, role (or
            // branch, when none was picked) yet; the school/employees and teacher rows still carry those fields
            // (Employee.setFullEmployee and Teacher.setTeacher read each of them); each is a new person of its own
            "POST staff|d=Person_Identifier:new,Teacher_Identifier:,User_Identifier:,Role_Identifier:,Role_Name:,"
                    + "Branch_Identifier:,Middle_Name:,Identification_Card_Image_S3_URL:,Created_Datetime:now,"
                    + "Updated_Datetime:now",
            "POST teacher|d=Person_Identifier:new,Staff_Identifier:,User_Identifier:,Role_Identifier:,Role_Name:,"
                    + "Classroom_Identifier:,Classroom_Name:,Branch_Identifier:,Middle_Name:,Certificate:,Teacher_Image:,"
                    + "Created_Datetime:now,Updated_Datetime:now",
            // a new pupil is a new person in its classroom's school, named by its first guardian; the student lists
            // and its course rows (student/get_course) read every field below
            "POST student|look=Classroom_Identifier>classroom:Classroom_Name,School_Identifier,Branch_Identifier;"
                    + "Legal_Guardian_Identifiers>legal_guardian:Legal_Guardian_Identifier,"
                    + "Frist_Name=Legal_Guardian_First_Name,Middle_Name=Legal_Guardian_Middle_Name,"
                    + "Last_Name=Legal_Guardian_Last_Name,Email_Address_1=Legal_Guardian_Email_Address_1,"
                    + "Mobile_Phone_Number_1=Legal_Guardian_Mobile_Phone_Number_1"
                    + "|d=Person_Identifier:new,Middle_Name:,Email_Address_1:,Mobile_Phone_Number_1:,Health_Needs:,"
                    + "Health_Needs_Detail:,Music_Interest:,Sport_Interest:,Other_Interest_1:,Other_Interest_2:,"
                    + "Identification_Card_Image_S3_URL:,Status_Change_Date:,Status_Reason:,Status_Reason_By:,"
                    + "Legal_Guardian_Identifier:,Legal_Guardian_First_Name:,Legal_Guardian_Middle_Name:,"
                    + "Legal_Guardian_Last_Name:,Legal_Guardian_Email_Address_1:,Legal_Guardian_Mobile_Phone_Number_1:,"
                    + "Created_Datetime:now,Updated_Datetime:now"
                    + "|link=Legal_Guardian_Details:legal_guardian"
                    + "|add=Legal_Guardian_Identifiers:legal_guardian:Student_Identifier",
            // a guardian enrolled with a pupil (Legal_Guardian_Details) is a new person of the pupil's school, with its
            // address; the guardian look-ups (pick-up persons, GBook) read the fields below
            "legal_guardian|f=Address|look=Student_Identifier>student:School_Identifier|d=Person_Identifier:new,"
                    + "Middle_Name:,Gender:,Email_Address_1:,Mobile_Phone_Number_1:,Status:Active",
            // a new classroom has no pupils yet (ClassRoom.setClassroom reads each field; the form sends some only filled in)
            "POST classroom|d=Branch_Identifier:,Classroom_Description:,Classroom_Location:,Total_Students:0,"
                    + "Best_Subjects_Core_Count_Total:0,Best_Subjects_Elective_Count_Total:0,Created_Datetime:now,"
                    + "Updated_Datetime:now",
            // a new course and a school's network membership, as their lists read them (available courses, networks)
            "POST course|d=Created_Datetime:now,Updated_Datetime:now",
            "POST school/school_network|look=School_Identifier>school:School_Name,City",
            // an organisation holds its address's fields (a new one a new address) as the update screen reads them
            "organization|f=Organization_Address|d=Address_Identifier:new,Address_Line_1:,Address_Line_2:,City:,Country:,"
                    + "State_Provice_Region:,District:,Digital_Address:,Organization_Details:,Phone_Number_2:,Email_Address_2:,"
                    + "Certificate_Of_Incorporation:,Tax_Identification_Number:,Location:,Website:",
            // an organisation's contact is a new person, with no login yet (UpdateOrganization reads each field)
            "POST organization_person|d=First_Name:=Frist_Name,Person_Identifier:new,Mobile_Phone_Number_2:,"
                    + "Mobile_Phone_Number_3:,Email_Address_2:,Email_Address_3:,User_Name:,Password:,User_Identifier:",
            "POST course_trait|d=Updated_By:=Created_By",
            // a pupil's or an employee's daily activity with the names of its person and term (the review reads them)
            "POST student_daily_activity|look=Student_Identifier>student:Frist_Name=First_Name,Middle_Name,Last_Name,"
                    + "Classroom_Name;School_Term_Identifier>school_term:Term_Name;Teacher_Identifier>teacher:"
                    + "Frist_Name=Teacher_First_Name,Middle_Name=Teacher_Middle_Name,Last_Name=Teacher_Last_Name;"
                    + "Staff_Identifier>staff:Frist_Name=Staff_First_Name,Middle_Name=Staff_Middle_Name,Last_Name=Staff_Last_Name"
                    + "|d=General_Ledger_Identifier:,Teacher_Identifier:,Staff_Identifier:,Term_Name:",
            // a week's menu and a timetable slot with the names of what they name (the reviews read them)
            "POST school/canteen_menu|look=Classroom_Identifier>classroom:Classroom_Name;Branch_Identifier>school/branch:"
                    + "Branch_Name;School_Term_Identifier>school_term:Term_Name|d=Classroom_Identifier:,Classroom_Name:,"
                    + "Branch_Identifier:,Branch_Name:,Term_Name:,Grade_Level:",
            "POST classroom/schedule|look=Classroom_Identifier>classroom:Classroom_Name;Course_Identifier>course:"
                    + "Name=Course_Name;Teacher_Identifier>teacher:Frist_Name+Last_Name=Teacher_Name"
                    + "|d=Course_Name:,Teacher_Name:,Classroom_Period:,Scheduled_Detail:",
            // an employee's attendance names the employee and its branch (the one picked, else the employee's), the
            // other employee's field empty (My attendance, the payroll screens and the review read them)
            "POST teacher/attendance|n=School_Branch_Identifier:Branch_Identifier"
                    + "|look=Teacher_Identifier>teacher:Frist_Name,Middle_Name,Last_Name,Branch_Identifier;"
                    + "Staff_Identifier>staff:Frist_Name,Middle_Name,Last_Name,Branch_Identifier"
                    + "|d=Teacher_Identifier:,Staff_Identifier:,Branch_Identifier:",
            // a new account (a bank account has no mobile money number, a mobile money account no account number: the
            // readers tell them apart by isNull)
            "POST school/school_bank_account|d=Mobile_Money_Number:null,Bank_Account_Number:null,Bank_Branch:,"
                    + "Branch_Identifier:,School_Invoice_Item_Identifier:,Created_Datetime:now,Updated_Datetime:now",
            // the backend keeps the name a term was created with (SchoolTerm.getList reads it)
            "POST school_term|d=Term_Name_Original:=Term_Name|link=Classroom_Identifiers:classroom_term:Classroom_Identifier",
            // the classrooms of a term (and the terms of a classroom) are the classroom_term records linking them
            "GET school_term|a=Classroom_Terms:classroom_term:School_Term_Identifier",
            "GET classroom|a=Classroom_Terms:classroom_term:Classroom_Identifier",
            "classroom_term|d=Classroom_Term_Status:Active",
            "evaluate_lesson_notes|c=teacher/lesson_notes",
            "review_lesson_notes|c=teacher/lesson_notes",
            "final_report_promoted_to|c=student/final_report_detail",
            "report_lock|c=student/final_report_detail",
            // a work plan is a classroom's or a pupil's (Type, naming it by Identifier): its fields under the names the
            // review reads, with its teacher's, course's and classroom's or pupil's names
            "POST teacher/lesson_plan|n=Identifier:{Type}_Identifier,Lesson_Materials:{Type}_Lesson_Materials,"
                    + "Lesson_Tools:{Type}_Lesson_Tools,Week_Number:{Type}_Lesson_Week_Number,"
                    + "Planner_Remark:Planner_Remarks,Reference:Reference_Material"
                    + "|look=Teacher_Identifier>teacher:Frist_Name=Teacher_First_Name,Middle_Name=Teacher_Middle_Name,"
                    + "Last_Name=Teacher_Last_Name,School_Identifier;Course_Identifier>course:Name=Course_Name;"
                    + "Classroom_Identifier>classroom:Classroom_Name=Plan_Class_Name;Student_Identifier>student:"
                    + "Frist_Name=Student_First_Name,Middle_Name=Student_Middle_Name,Last_Name=Student_Last_Name"
                    + "|d=Plan_Classroom_Id:=Classroom_Identifier,Classroom_Term:=School_Term_Identifier,"
                    + "Student_Term:=School_Term_Identifier,Plan_Status:Pending,Plan_Visible_To_Parents:0,Approver_Remarks:,"
                    + "Lesson_Plan_Approval_By:,Lesson_Plan_Approval_Datetime:,Classroom_Lesson_Status:Active,"
                    + "Student_Lesson_Status:Active,Plan_Classroom_Id:,Plan_Class_Name:,Student_Identifier:,"
                    + "Student_First_Name:,Student_Middle_Name:,Student_Last_Name:,Classroom_Lesson_Materials:,Classroom_Lesson_Tools:,"
                    + "Classroom_Lesson_Week_Number:,Classroom_Lesson_S3_URL:,Student_Lesson_Materials:,Student_Lesson_Tools:,"
                    + "Student_Lesson_Week_Number:,Student_Lesson_S3_URL:,Course_Name:,Teacher_Middle_Name:,"
                    + "Planner_Remarks:,Reference_Material:,Sub_Topic:,Topic:",
            // the lesson notes' plan list (LessonNoteFragment) names its open filters by 0
            "GET teacher/lesson_plan|z",
            // an approval or revision of a work plan: its fields under the names the review reads
            "lesson_plan/approver_update|c=teacher/lesson_plan|n=Approver_Comment:Approver_Remarks,"
                    + "Approved_By:Lesson_Plan_Approval_By,Approval_Datetime:Lesson_Plan_Approval_Datetime,"
                    + "Visibility:Plan_Visible_To_Parents",
            "lesson_plan/teacher_update|c=teacher/lesson_plan|n=Planner_Comments:Planner_Remarks",
            "student/transcript_detail|c=student/transcript",
            // a new transcript is its pupil's (school and classroom: the status list asks by them), its subject lines
            // (GES) or years (IGCSE) under the names and with the identifiers the status list and update screens read;
            // the GES update screen sends back its subject lines, the IGCSE one its years
            "POST student/transcript|n=Courses:GES_Student_Transcript_Details"
                    + "|d=GES_Student_Transcript_Details.GES_Student_Transcript_Detail_Identifier:new"
                    + "|look=Student_Identifier>student:School_Identifier,Classroom_Identifier",
            "PUT student/transcript|in=GES_Student_Transcript_Details:GES_Student_Transcript_Detail_Identifier",
            "student/igcse_transcript|c=student/transcript" + IGCSE
                    + "|look=Student_Identifier>student:School_Identifier,Classroom_Identifier",
            // a medical visit names its pupil and classroom as the medical history list and its export read them
            "POST student/medical_history|look=Student_Identifier>student:Frist_Name=Student_First_Name,"
                    + "Middle_Name=Student_Middle_Name,Last_Name=Student_Last_Name,Classroom_Identifier,Classroom_Name,"
                    + "Branch_Identifier,School_Identifier",
            "student/update_igcse_transcript|c=student/transcript" + IGCSE,
            "student/report_line_item|c=student/final_report_line_item",
            // an entered final mark names its pupil; what the backend works out later (position, class average) is blank
            "POST student/final_report_line_item|look=Student_Identifier>student:Frist_Name+Last_Name=Student_Name"
                    + "|d=Calculated_Classroom_Score:,Calculated_Examination_Score:,Calculated_Total_Marks:,"
                    + "Calculated_Letter_Grade:,National_Grade_Score:,Teacher_Remark:,Student_Effort_Grade:,"
                    + "Additional_Comment:,Calculated_Subject_Attendance:,Calculated_Subject_Position:,Class_Score_Average:,Topic_Strand:,"
                    + "Report_Lock_Status:",
            "transaction/students_inactive_unpaid_bill|e=No data found.",
            "POST transaction/delete_unpaid_bill|c=transaction|as=DELETE",
            "transaction/pay_reversal|r=A",
            // bill line items are the rows of transaction/general_ledger_line_items (PUT {Updated_By, GL_Items[...]})
            "transaction/bill_line_item|c=transaction/general_ledger_line_items",
            // an event has no comments yet (the review reads them)
            "POST school/calendar|m=Record has been inserted|d=External_Comments:,Internal_Comments:,Branch_Identifier:",
            "PUT school/calendar|m=Items have been updated.",
            // the signer's name, as the signature screen reads it back
            "school/authorized_signature|m=Signature has been saved.|look=User_Identifier>user/profile:"
                    + "First_Name+Last_Name=Name|d=Grade_Level:",
            // a student's courses are rows of student/get_course (StudentsByCourse, MoveStudentCourse read them)
            "student/assign_course|c=student/get_course|w=Items|ln=Course_Identifier:+Courses"
                    + "|m=Courses have been assigned to student(s) successfully.",
            "student/move_course|c=student/get_course|w=Items|ln=Course_Identifier:-From_Courses,+To_Courses"
                    + "|m=Students have been moved / removed successfully from Course.",
            "GET student/get_course|look=Student_Identifier>student:Frist_Name,Middle_Name,Last_Name,Classroom_Identifier,"
                    + "Classroom_Name,School_Identifier;Course_Identifier>course:Name=Course_Name",
            // the teachers of a course (course/teacher_link rows); a teacher's courses are the courses linked to them
            "teacher/course_link|c=course/teacher_link|lk=Course_Identifier,Teacher_Identifier",
            "GET course|v=teacher_id:course/teacher_link",
            // the inactive students' search asks for the period their status changed in
            "GET student|dt=Status_Change_Date",
            // group members are copies of their student, teacher and staff records in the group's arrays
            "school/group/assign|c=school/groups|as=PUT|n=school_group_id:School_Group_Identifier,Created_By:Updated_By"
                    + "|members=student_id:Students:student,teacher_id:Teachers:teacher,staff_id:Staff:staff",
            // the moved students' records name their new classroom
            "student/classroom_migration|c=student|as=PUT|n=Students:Student_Identifiers"
                    + "|look=Classroom_Identifier>classroom:Classroom_Name",
            // each Person_Detail is a responsible person of the guardian (PickUpDropOff reads them by guardian)
            "pick_up_drop_off|c=responsible_person|w=Person_Detail|n=Frist_Name:First_Name,"
                    + "Mobile_Phone_Number_1:Mobile_Phone_Number,Email_Address_1:Email,Responsible_Person_Status:Status"
                    + "|d=Student_Identifier:,Responsible_Person_Picture:,Pick_Up_Drop_Off_Start_Date:,"
                    + "Pick_Up_Drop_Off_End_Date:,Email:,Person_Identifier:=Student_Pick_Up_Drop_Off_Identifier",
            // a hand-over names its pupil and responsible person, its event and the time it was recorded (the log list)
            "POST pick_up_drop_off_log|look=Student_Identifier>student:Frist_Name=Student_First_Name,"
                    + "Middle_Name=Student_Middle_Name,Last_Name=Student_Last_Name,Classroom_Identifier,Branch_Identifier;"
                    + "Student_Pick_Up_Drop_Off_Identifier>responsible_person:First_Name=Pick_Up_Drop_Off_Person_First_Name,"
                    + "Middle_Name=Pick_Up_Drop_Off_Person_Middle_Name,Last_Name=Pick_Up_Drop_Off_Person_Last_Name"
                    + "|d=Event:=Pick_Up_Drop_Off_Type,Date_Recorded:=Pick_Up_Drop_Off_Datetime",
            // an award names its pupil and holds the school's award it is (the reviews read School_Award)
            "student/student_awards|look=Student_Identifier>student:Frist_Name=First_Name,Last_Name,Classroom_Name,"
                    + "School_Identifier;School_Award_Identifier>school/school_awards.School_Award_Identifier:"
                    + "Award_Name=School_Award.Award_Name,Award_Description=School_Award.Award_Description,"
                    + "Grade_Level=School_Award.Grade_level"
                    + "|d=Awarded_by:=Awarded_By,Awarded_by:,Updated_By:,Award_Comment:,Terminal_Report_Indicator:0",
            "student/progress_report|m=Record(s) inserted.",
            "POST school/generate_report|t|m=Report generation completed",
            "student/progress_report_main|m=Stored procedure executed.",
            "classroom/student/reset_progress_position|m=Report Position has been Updated ",
            "classroom/student/generate_final_report_link|m=Report has been generated for: {School_Name}.",
            "student/send_progress_report_link|m=Report has been sent for: {School_Name}.",
            "student_performance_report|m=Rendering completed.",
            "resend_bill_receipt|m=Student Bill receipt(s) sent.",
            "transaction/expense|m=Expense created and paid",
            "transaction/advance_payment|m=Advance payment, student bill offset succeeded",
            // a paid revenue: its bill (made first when the body brings one) paid down, the payment in the revenue report
            "POST revenue|m=Revenue paid|t|c=transaction/revenue|f=Payment_Details|b=revenue"
                    + "|look=School_Bank_Account_Identifier>school/school_bank_account:Bank_Account_Number,Bank_Account_Name;"
                    + "Currency_Identifier>transaction/currencies:Currency_Short_Symbol"
                    + "|d=First_Name:,Last_Name:,Classroom_Name:,Bill_Payment_Receipt_S3_URL:",
            // an organisation's revenue bill, as the unpaid list and the organisational report read it
            "revenue_bill|c=school_revenue|f=GL_Item|look=Organization_Identifier>organization:Organization_Name;"
                    + "GL_Account_Type_Identifier>school/account_types:GL_Account_Name;"
                    + "Currency_Identifier>transaction/currencies:Currency_Short_Symbol|d=Payer_Payee:",
            // student bills, one per student (the classrooms' students for class_bulk_billing), as the bill report reads them
            "bulk_billing|c=transaction|w=Array_List|look=Student_Identifier>student:Frist_Name+Last_Name=Name,"
                    + "Classroom_Identifier,Classroom_Name;Currency_Identifier>transaction/currencies:Currency_Short_Symbol"
                    + "|d=Original_Amount:=Amount,Transaction_Type:=Trasaction_Type,"
                    + "Created_Datetime:now,Bill_Payment_Receipt_S3_URL:",
            "class_bulk_billing|c=transaction|b=bills|look=Student_Identifier>student:Frist_Name+Last_Name=Name,"
                    + "Classroom_Name;Currency_Identifier>transaction/currencies:Currency_Short_Symbol"
                    + "|d=Original_Amount:=Amount,Transaction_Type:=Trasaction_Type,"
                    + "Created_Datetime:now,Bill_Payment_Receipt_S3_URL:",
            "student/final_report_comments|m=Comments updated successfully",
            // the comments are fields of the final report they name (Final_Report_Identifier)
            "PUT student/final_report_comments|c=student/final_report_detail|m=Comments updated successfully",
            // the profile PUTs send Frist_Name and Password; the GET rows (and the login) read First_Name and Pssword
            "user/profile|c=user/profile|m=User profile has been updated.|n=Frist_Name:First_Name,Password:Pssword",
            // a login (CreateStaffTeacherLogin, RegisterFragment, gBook account, enrolment) is a user profile (the token
            // and user/profile read it): its role's name, its school, and the teacher, staff member or guardian whose
            // email it is made with (Person_Details carry the rest; a guardian's login names its guardian, not the
            // child of its Student_Details)
            "user|c=user/profile|f=Student_Details:School_Name|look=User_Roles>role:Role_Identifier,Role_Name;"
                    + "School_Name>school.School_Name:School_Identifier;"
                    + "User_Name>teacher.Email_Address_1:Person_Identifier,Teacher_Identifier;"
                    + "User_Name>staff.Email_Address_1:Person_Identifier,Staff_Identifier;"
                    + "User_Name>legal_guardian.Email_Address_1:Person_Identifier,Frist_Name=First_Name,Middle_Name,"
                    + "Last_Name,Mobile_Phone_Number_1,Date_Of_Birth"
                    + "|d=First_Name:=Frist_Name,First_Name:,Last_Name:,Date_Of_Birth:,Middle_Name:,Mobile_Phone_Number_1:,"
                    + "Mobile_Phone_Number_2:,Mobile_Phone_Number_3:,Preferred_Mobile_Network:,Role_Identifier:,Role_Name:,"
                    + "School_Identifier:,Person_Identifier:=User_Identifier,Status:Active",
            // a sent notice is a row of the school's notice history (SchoolNotificationHistoryFragment)
            "school_notification/lg|c=school_notification/history|d=School_Identifier:=school_id,Created_Datetime:now,"
                    + "Message_s3_URL:",
            // a staff or class notice is an outbound message of the school's report (SchoolNotificationReportFragment,
            // ClassroomNotificationHistoryFragment: a class notice is an SMS per student to its guardian, its type's
            // template filled); a staff notice sent by "SMS and Email" is a message per channel
            "school_notification/staff|c=school/outbound_message_report|each=Message_Type|d=School_Identifier:=School_Id,"
                    + "Message_Channel:=Message_Type,Message_Detail:=Notification_Message,Sender:=Created_By,"
                    + "Transaction_Type:General_Notice,Date_Created:now,Classroom_Name:,Receiver:,Notification_Status:,"
                    + "Message_s3_URL:",
            "legal_guardian/classroom_notification|c=school/outbound_message_report|b=notice|each=Student_Identifier"
                    + "|look=Classroom_Identifier>classroom:School_Identifier,Classroom_Name;Student_Identifier>student:"
                    + "School_Identifier,Classroom_Name,Legal_Guardian_Identifier,Legal_Guardian_Mobile_Phone_Number_1=Receiver;"
                    + "Notification_Type>school/notification_templates.Notification_Type:SMS_Message_Template=Message_Detail"
                    + "|d=Sender:=Created_By,Transaction_Type:class_notification,Message_Channel:SMS,Date_Created:now,"
                    + "Message_Detail:,Classroom_Name:,Receiver:,Notification_Status:,Message_s3_URL:",
            "paid_services|pay",
            "paid_services_vodafone|pay",
            "paid_services_interpay|pay",
            "paid_services_airteltigo|pay",
            "paid_service_cardpaymentcc|pay=402",
            "paid_services_cardpaymentcc|pay",
            "interpay_callback|pay",
            "payroll_payment|b=pay",
            "bank_account_transfer|c=funds_transfer_report|b=transfer|n=Transfer_Amount_From:Amount,"
                    + "Account_From_Identifier:School_Bank_Account_Identifier,Payment_Mode:Mode_of_Payment,"
                    + "Transaction_Description:Description|d=Updated_Datetime:now",
            "inventory_stock_issuance|b=issue",
    };

    /** The identifier field of a collection, where it is not Title_Case(last path segment)_Identifier. */
    static final String[] IDS = {
            "attendance Attendance_Identifier",
            "child/assessment Development_Assessment_Identifier",
            "child/development_category Development_Category_List_Identifier",
            "course_category_classroom Course_Category_Classroom_Identifier",
            "school/calendar School_Calendar_Identifier",
            "student/final_report_comments Final_Report_Identifier",
            "classroom/schedule Classroom_Schedule_Identifier",
            "course_trait Course_Traits_Identifier",
            "employee_assessment Employee_Development_Assessment_Identifier",
            "employee_loan Employee_Loan_Term_Identifier",
            "grade/course Grade_Identifier",
            "payroll/employee_detail Employee_Payroll_Detail_Identifier",
            "payroll/transacted_emplyee_payroll General_Ledger_Identifier",
            "payroll/payroll_deduction_addition_list_scale Payroll_Attribute_Identifier",
            "school/account_types GL_Account_Type_Identifier",
            "school/ledger_account GL_Account_Type_Identifier",
            "school/backend_service_setting School_Backend_Service_Setting_Identifier",
            "school/canteen_menu School_Cafeteria_Menu_Identifier",
            "school/grading_scale School_Grading_Scale_Identifier",
            "school/groups School_Group_Identifier",
            "school/notification_templates School_Notification_List_Identifier",
            "school/outbound_message_report Outbound_Message_Log_Identifier",
            "push_notification_setting Person_Identifier",
            "responsible_person Student_Pick_Up_Drop_Off_Identifier",
            "notification_limit Student_Identifier",
            "school/invoice_item School_Invoice_Item_Identifier",
            "school/school_bank_account School_Bank_Account_Identifier",
            "school/school_network School_Network_Identifier",
            "school/vendors School_Vendor_Identifier",
            "school/branch Branch_Identifier",
            "student/final_report_detail Final_Report_Identifier",
            "student/final_report_line_item Student_Final_Report_Line_Item_Identifier",
            "student/final_mark_review Final_Report_Identifier",
            "student/report_line_item Student_Final_Report_Line_Item_Identifier",
            "student/medical_condition Student_Medical_Condition_Identifier",
            "student/medical_history Student_Medical_History_Identifier",
            "student/student_awards Student_Award_Identifier",
            "student/status_change_reason Student_Status_Change_Reason_Identifier",
            "student/transcript Student_Transcript_Identifier",
            "teacher/attendance Teacher_Staff_Attendance_Identifier",
            "teacher/lesson_plan Teacher_Lesson_Plan_Identifier",
            "teacher/lesson_notes Teacher_Lesson_Note_Identifier",
            "transaction General_Ledger_Identifier",
            "school_revenue General_Ledger_Identifier",
            "transaction/revenue General_Ledger_Identifier",
            "transaction/currencies Currency_Identifier",
            "transaction/school_invoice_items School_Invoice_Item_Identifier",
            "transaction/expense_bill General_Ledger_Identifier",
            "transaction/general_ledger_line_items GL_Item_Identifier",
            "organization_person Organization_Contact_Person_Identifier",
            "user/profile User_Identifier",
            "voucher Expense_Voucher_Identifier",
    };

    /**
     * Array keys of a write body whose objects are one record each (the body's other fields apply to
     * every one), e.g. POST classroom_teacher {Created_By, Classroom_Teacher[{...}, {...}]}.
     */
    static final String[] WRAPPERS = {
            "Accounts", "Attendance", "Attendance_List", "Awards", "Classroom_Teacher", "Classroom_Term",
            "Course_Category", "Course_List", "Course_Trait", "Event", "GL_Items", "Grade", "Grades", "Lesson_Notes",
            "Menus", "Student_Data", "Students",
    };

    /** Query parameter → field (PROTOCOL.md §4). Other names map to Title_Case(name), "x_id" to X_Identifier. */
    static final String[] PARAMS = {
            "school_id School_Identifier", "class_id Classroom_Identifier", "classroom_id Classroom_Identifier",
            "classId Classroom_Identifier", "class_ids Classroom_Identifier",
            "classroom_identifier Classroom_Identifier", "class_school_id Classroom_Identifier",
            "term_id School_Term_Identifier", "school_term_id School_Term_Identifier",
            "student_id Student_Identifier", "student_ids Student_Identifier", "studentids Student_Identifier",
            "teacher_id Teacher_Identifier", "staff_id Staff_Identifier", "course_id Course_Identifier",
            "branch_id Branch_Identifier", "branch_ids Branch_Identifier", "branch_identifiers Branch_Identifier",
            "gl_id General_Ledger_Identifier", "GL_id General_Ledger_Identifier",
            "general_ledger_id General_Ledger_Identifier", "user_id User_Identifier",
            "group_id School_Group_Identifier", "employee_id Employee_Identifier",
            "curr_id Currency_Identifier", "currency_id Currency_Identifier",
            "legal_guardian_id Legal_Guardian_Identifier", "person_id Person_Identifier",
            "student_first_name Frist_Name", "student_last_name Last_Name", "first_name Frist_Name",
            "last_name Last_Name", "org_id Organization_Identifier", "org_ids Organization_Identifier",
            "organization_id Organization_Identifier", "vendor_id School_Vendor_Identifier",
            "bank_account_id School_Bank_Account_Identifier", "invoice_item_id School_Invoice_Item_Identifier",
            "school_invoice_item_id School_Invoice_Item_Identifier", "invoice_id School_Invoice_Item_Identifier",
            "invoice_ids School_Invoice_Item_Identifier", "expense_id Expense_Bill_Identifier",
            "trans_type Trasaction_Type", "transcript_type Transcript_Format_Type",
            "emp_id Employee_Identifier", "emp_type Employee_Type",
    };

    /**
     * Query parameters naming a period, as from:to pairs (either may come alone). A GET naming one answers the records
     * whose date lies in it, both ends included, by calendar day; records with no date are all answered.
     */
    static final String PERIODS = "date_from:date_to start_date:end_date Start_Date:End_Date begin_date:end_date"
            + " PnL_from:PnL_to payroll_begin_date:payroll_end_date";

    /**
     * A record's date for a period: the first of these fields it holds, the date its reading screen shows as the row's
     * (a path's dt= option names another).
     */
    static final String DATES = "Date_Created,Attendance_Datetime,Attendance_Date,Behavior_Datetime,Assessment_Date,"
            + "Activity_Date,Action_Datetime,Date_Recorded,Date_Of_Issue,Admission_Date,TranDate,"
            + "Payroll_Begin_Date,Created_Date,Start_Date,Date,Created_Datetime";

    /** Query parameters that are log data, flags or date ranges (PERIODS), not record fields. */
    static final String IGNORED = " app_module app_feature client_app client_os client_application_module"
            + " client_application_feature detail Detail app_type date_from date_to start_date end_date"
            + " Start_Date End_Date begin_date PnL_from PnL_to payroll_begin_date payroll_end_date pref_curr"
            + " all_curr last_child basis cash_accrual list bill scope id range rate basic_salary listString"
            + " employeeType month_id enrollment_ind ";
}
