/*
 * Holds one student's profile, attendance, grading and guardian fields as a serializable bean, and
 * also keeps a process-wide cache of the students of one school built from an HTTP response.
 * getStudents requests the list through ParseController, and on success processDistinctStudents
 * merges response rows that share a Student_Identifier into one entry carrying a Legal_Guardians
 * array. processLG then rebuilds the static collections from those merged entries: Student
 * objects, parallel string maps, a guardian map keyed by student id, and a filtered head count.
 * The static lookup methods read only these collections, so they see empty, null or earlier
 * results until a response has been processed, and each processed response replaces what was
 * there.
 */
package com.telvavan.infoviewsims.model;

import android.app.Activity;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.restapi.ParseController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Student implements Serializable{
    /**
     * One Student per distinct student, in the order each student first appears in the response;
     * cleared and refilled by processLG.
     */
    public static ArrayList<Student> arrStudentlist = new ArrayList<>();
    /**
     * The same students as string maps keyed by the response's field names, index-aligned with
     * arrStudentlist; searched by getStudentMap.
     */
    public static ArrayList<HashMap<String,String>> studentList = new ArrayList<>();
    /**
     * Count of loaded students whose first, middle and last names contain none of "test",
     * "unknown" or "student" in any letter case; recomputed from zero by processLG.
     */
    public static int totalStudent = 0;
    /**
     * Student id to that student's guardians, one map per guardian row, so a student returned with
     * two guardian rows gets a list of two.
     */
    public static HashMap<String, ArrayList<HashMap<String,String>>> mapLegalGuadians = new HashMap<>();
    /**
     * Fields without an initializer start as null, unlike the later ones set to "", so callers
     * reading them on an instance not filled by processLG must allow for null.
     */
    String Student_Identifier;
    String Frist_Name;
    String Last_Name;
    String Student_Name;
    String Gender;
    String studentImage;
    String sportInterest;
    String musicInterest;
    String otherInterest1;
    String otherInterest2;
    String healthNeeds;
    String healthNeedsDetail;
    String Date_Of_Birth;
    String Legal_Guardian_Mobile_Number_1;
    String Legal_Guardian_Email_Address_1;
    String Legal_Guardian_Relationship;
    String Person_Identifier;
    String Classroom_Identifier;
    String Classroom_Name;
    String Status;
    String Created_By;
    String Created_Datetime;
    String Updated_By;
    String Updated_Datetime;
    /**
     * These guardian, grading and comment fields default to empty strings, so their getters return
     * "" rather than null until set.
     */
    String Legal_Guardian_Identifier = "";
    String Effort = "";
    String Additional_Comment = "";
    String Course_Identifier = "";
    String score = "",total = "",classroomTotal = "",examTotal = "";
    String letterGrade = "";
    String phonenumber = "";
    String emailaddress = "";
    String Documents = "";

    /**
     * Wrapper Booleans would start as null; the constructor sets all three to false so the getters
     * never return null on a fresh instance.
     */
    Boolean ispresent,islate,isAbsent;
    String attenattendanc;

    public String getDocuments() {
        return Documents;
    }

    public void setDocuments(String documents) {
        Documents = documents;
    }

    /**
     * intType is a primitive int and reads 0 until set.
     */
    public int getIntType() {
        return intType;
    }

    public void setIntType(int intType) {
        this.intType = intType;
    }

    int intType;
    /**
     * One JSON object per distinct student in response order, reset at the start of
     * processDistinctStudents; read by getStudentClassroom and null until the first call.
     */
    public static JSONArray distinctStudentJSONArray;
    String schoolGeneratedId = "";
    String Branch_ID = "";
    boolean isChecked = false;

    public String getStaff_Identifier() {
        return Staff_Identifier;
    }

    public void setStaff_Identifier(String staff_Identifier) {
        Staff_Identifier = staff_Identifier;
    }

    public String getTeacher_Identifier() {
        return Teacher_Identifier;
    }

    public void setTeacher_Identifier(String teacher_Identifier) {
        Teacher_Identifier = teacher_Identifier;
    }

    String Staff_Identifier = "";
    String Teacher_Identifier = "";
    String Letter_Value = "";
    String Percentage_Value = "";
    String Category = "";
    String Type = "";

    public String getLetter_Value() {
        return Letter_Value;
    }

    public void setLetter_Value(String letter_Value) {
        Letter_Value = letter_Value;
    }

    public String getPercentage_Value() {
        return Percentage_Value;
    }

    public void setPercentage_Value(String percentage_Value) {
        Percentage_Value = percentage_Value;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String category) {
        Category = category;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getEmailaddress() {
        return emailaddress;
    }

    public void setEmailaddress(String emailaddress) {
        this.emailaddress = emailaddress;
    }

    public String getAttenattendanc() {
        return attenattendanc;
    }

    public void setAttenattendanc(String attenattendanc) {
        this.attenattendanc = attenattendanc;
    }

    String Middle_Name = "";
    public String getProgram_id() {
        return program_id;
    }

    public void setProgram_id(String program_id) {
        this.program_id = program_id;
    }

    String program_id = "";
    public Boolean getIspresent() {
        return ispresent;
    }

    public void setIspresent(Boolean ispresent) {
        this.ispresent = ispresent;
    }

    public Boolean getIsAbsent() {
        return isAbsent;
    }

    public void setIsAbsent(Boolean isAbsent) {
        this.isAbsent = isAbsent;
    }

    public Boolean getIslate() {
        return islate;
    }

    public void setIslate(Boolean islate) {
        this.islate = islate;
    }

    public String getComment() {
        return Comment;
    }

    public void setComment(String comment) {
        Comment = comment;
    }

    String Comment = "";

    /**
     * Gives attendance flags, attendance text and comment defined starting values; the identifier
     * and name fields stay null until set.
     */
    public Student()
    {
        ispresent = false;
         isAbsent = false;
         islate = false;
         attenattendanc = "";
         Comment = "";
    }
    /**
     * Writes the same field as setAttenattendanc, so the two setters and the two attendance
     * getters are interchangeable.
     */
    public void setAttendance(String attendance)
    {
        this.attenattendanc = attendance;
    }

    public String getAttendance()
    {
        return attenattendanc;
    }

    public String getClassroom_Name() {
        return Classroom_Name;
    }

    public void setClassroom_Name(String classroom_Name) {
        Classroom_Name = classroom_Name;
    }

    public String getStudent_Identifier() {
        return Student_Identifier;
    }

    public void setStudent_Identifier(String student_Identifier) {
        Student_Identifier = student_Identifier;
    }

    public String getFrist_Name() {
        return Frist_Name;
    }

    public void setFrist_Name(String frist_Name) {
        Frist_Name = frist_Name;
    }

    public String getMiddle_Name() {
        return Middle_Name;
    }

    public void setMiddle_Name(String middle_Name) {
        Middle_Name = middle_Name;
    }

    public String getLast_Name() {
        return Last_Name;
    }

    public void setLast_Name(String last_Name) {
        Last_Name = last_Name;
    }

    public String getStudentName() {
        return Student_Name;
    }

    public void setStudentName(String student_Name) {
        Student_Name = student_Name;
    }

    public String getGender() {
        return Gender;
    }

    public void setGender(String gender) {
        Gender = gender;
    }

    public String getStudentImage() {
        return studentImage;
    }

    public void setStudentImage(String studentImage) {
        this.studentImage = studentImage;
    }

    public String getSportInterest() {
        return sportInterest;
    }

    public void setSportInterest(String sportInterest) {
        this.sportInterest = sportInterest;
    }

    public String getMusicInterest() {
        return musicInterest;
    }

    public void setMusicInterest(String musicInterest) {
        this.musicInterest = musicInterest;
    }

    public String getOtherInterest1() {
        return otherInterest1;
    }

    public void setOtherInterest1(String otherInterest1) {
        this.otherInterest1 = otherInterest1;
    }

    public String getOtherInterest2() {
        return otherInterest2;
    }

    public void setOtherInterest2(String otherInterest2) {
        this.otherInterest2 = otherInterest2;
    }

    public String getHealthNeeds() {
        return healthNeeds;
    }

    public void setHealthNeeds(String healthNeeds) {
        this.healthNeeds = healthNeeds;
    }

    public String getHealthNeedsDetail() {
        return healthNeedsDetail;
    }

    public void setHealthNeedsDetail(String healthNeedsDetail) {
        this.healthNeedsDetail = healthNeedsDetail;
    }

    public String getDate_Of_Birth() {
        return Date_Of_Birth;
    }

    public void setDate_Of_Birth(String date_Of_Birth) {
        Date_Of_Birth = date_Of_Birth;
    }

    public String getLegal_Guardian_Mobile_Number_1() {
        return Legal_Guardian_Mobile_Number_1;
    }

    public void setLegal_Guardian_Mobile_Number_1(String legal_Guardian_Mobile_Number_1) {
        Legal_Guardian_Mobile_Number_1 = legal_Guardian_Mobile_Number_1;
    }

    public String getLegal_Guardian_Email_Address_1() {
        return Legal_Guardian_Email_Address_1;
    }

    public void setLegal_Guardian_Email_Address_1(String legal_Guardian_Email_Address_1) {
        Legal_Guardian_Email_Address_1 = legal_Guardian_Email_Address_1;
    }

    public String getLegal_Guardian_Relationship() {
        return Legal_Guardian_Relationship;
    }

    public void setLegal_Guardian_Relationship(String legal_Guardian_Relationship) {
        Legal_Guardian_Relationship = legal_Guardian_Relationship;
    }

    public String getPerson_Identifier() {
        return Person_Identifier;
    }

    public void setPerson_Identifier(String person_Identifier) {
        Person_Identifier = person_Identifier;
    }

    public String getClassroom_Identifier() {
        return Classroom_Identifier;
    }

    public void setClassroom_Identifier(String classroom_Identifier) {
        Classroom_Identifier = classroom_Identifier;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getCreated_By() {
        return Created_By;
    }

    public void setCreated_By(String created_By) {
        Created_By = created_By;
    }

    public String getCreated_Datetime() {
        return Created_Datetime;
    }

    public void setCreated_Datetime(String created_Datetime) {
        Created_Datetime = created_Datetime;
    }

    public String getUpdated_By() {
        return Updated_By;
    }

    public void setUpdated_By(String updated_By) {
        Updated_By = updated_By;
    }

    public String getUpdated_Datetime() {
        return Updated_Datetime;
    }

    public void setUpdated_Datetime(String updated_Datetime) {
        Updated_Datetime = updated_Datetime;
    }

    public String getLegal_Guardian_Identifier() {
        return Legal_Guardian_Identifier;
    }

    public void setLegal_Guardian_Identifier(String legal_Guardian_Identifier) {
        Legal_Guardian_Identifier = legal_Guardian_Identifier;
    }

    public String getCourse_Identifier() {
        return Course_Identifier;
    }

    public void setCourse_Identifier(String course_Identifier) {
        Course_Identifier = course_Identifier;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getClassroomTotal() {
        return classroomTotal;
    }

    public void setClassroomTotal(String classroomTotal) {
        this.classroomTotal = classroomTotal;
    }

    public String getLetterGrade() {
        return letterGrade;
    }

    public void setLetterGrade(String letterGrade) {
        this.letterGrade = letterGrade;
    }

    public String getEffort() {
        return Effort;
    }

    public void setEffort(String effort) {
        Effort = effort;
    }

    public String getAdditional_Comment() {
        return Additional_Comment;
    }

    public void setAdditional_Comment(String additional_Comment) {
        Additional_Comment = additional_Comment;
    }

    public String getExamTotal() {
        return examTotal;
    }

    public void setExamTotal(String examTotal) {
        this.examTotal = examTotal;
    }

    /**
     * Primitive boolean starting at false, so unlike the attendance flags it can never be null.
     */
    public boolean getIsChecked() {
        return isChecked;
    }
    public void setIsChecked(boolean checked) {
        isChecked = checked;
    }

    public String getSchoolGeneratedId() {
        return schoolGeneratedId;
    }

    public void setSchoolGeneratedId(String schoolGeneratedId) {
        this.schoolGeneratedId = schoolGeneratedId;
    }
    String student_Card = "";

    public String getQr_Code() {
        return qr_Code;
    }

    public void setQr_Code(String qr_Code) {
        this.qr_Code = qr_Code;
    }

    String qr_Code = "";

    public String getStudent_Card() {
        return student_Card;
    }

    public void setStudent_Card(String student_Card) {
        this.student_Card = student_Card;
    }

    public String getBranch_ID() {
        return Branch_ID;
    }

    public void setBranch_ID(String branch_ID) {
        Branch_ID = branch_ID;
    }

    public String getStatusBy() {
        return statusBy;
    }

    public void setStatusBy(String statusBy) {
        this.statusBy = statusBy;
    }

    public String getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(String statusDate) {
        this.statusDate = statusDate;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    String statusBy = "";
    String statusDate = "";
    String statusReason ="";

    /**
     * Groups response rows by Student_Identifier, compared ignoring case, because each row pairs
     * one student with one guardian. Example: rows A/g1, A/g2, B/g3 become [A with Legal_Guardians
     * [g1, g2], B with [g3]]. A missing key in any row throws JSONException, which is caught and
     * printed; processLG is then skipped and the static lists keep the contents they had before
     * this call.
     */
    public static void processDistinctStudents(String response) {
        try{
            JSONArray jsonArray = new JSONArray(response);
            JSONArray  distinctJSONArray = new JSONArray();
            // Reset before the loop so entries from an earlier response are not mixed with this
            // one.
            distinctStudentJSONArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);

                boolean isMatched = false;
                // Linear scan over the students merged so far; a student is added to
                // distinctJSONArray only when no match exists, so at most one entry can match
                // here.
                for (int j = 0; j < distinctJSONArray.length(); j++) {
                    JSONObject distinctObject = distinctJSONArray.getJSONObject(j);
                    if (distinctObject.getString("Student_Identifier").equalsIgnoreCase(object.getString("Student_Identifier"))) {
                        isMatched = true;
                        // Later rows for an already-seen student contribute only their guardian;
                        // their student-level fields such as classroom are dropped, so the first
                        // row for each student decides those values.
                        JSONArray lgJSONArray = distinctObject.getJSONArray("Legal_Guardians");
                        JSONObject lgObject = new JSONObject();
                        lgObject.put("Legal_Guardian_Identifier",object.getString("Legal_Guardian_Identifier"));
                        lgObject.put("Legal_Guardian_Email_Address_1",object.getString("Legal_Guardian_Email_Address_1"));
                        lgObject.put("Legal_Guardian_Mobile_Phone_Number_1",object.getString("Legal_Guardian_Mobile_Phone_Number_1"));
                        lgObject.put("Legal_Guardian_First_Name",object.getString("Legal_Guardian_First_Name"));
                        lgObject.put("Legal_Guardian_Last_Name",object.getString("Legal_Guardian_Last_Name"));
                        lgObject.put("Legal_Guardian_Middle_Name",object.getString("Legal_Guardian_Middle_Name"));
                        lgObject.put("Student_Identifier",object.getString("Student_Identifier"));
                        lgJSONArray.put(lgObject);
                    }
                }

                if(!isMatched){
                    // The same JSONObject reference goes into both arrays, so the Legal_Guardians
                    // array put on it just below, and guardians appended to it later, are visible
                    // through distinctStudentJSONArray too.
                    distinctStudentJSONArray.put(object);
                    JSONArray lgJSONArray = new JSONArray();
                    JSONObject lgObject = new JSONObject();
                    lgObject.put("Legal_Guardian_Identifier",object.getString("Legal_Guardian_Identifier"));
                    lgObject.put("Legal_Guardian_Email_Address_1",object.getString("Legal_Guardian_Email_Address_1"));
                    lgObject.put("Legal_Guardian_Mobile_Phone_Number_1",object.getString("Legal_Guardian_Mobile_Phone_Number_1"));
                    lgObject.put("Legal_Guardian_First_Name",object.getString("Legal_Guardian_First_Name"));
                    lgObject.put("Legal_Guardian_Last_Name",object.getString("Legal_Guardian_Last_Name"));
                    lgObject.put("Legal_Guardian_Middle_Name",object.getString("Legal_Guardian_Middle_Name"));
                    lgObject.put("Student_Identifier",object.getString("Student_Identifier"));
                    lgJSONArray.put(lgObject);
                    // Mutates the parsed row itself, which is why the matching branch can find and
                    // extend this array on later rows.
                    object.put("Legal_Guardians",lgJSONArray);
                    distinctJSONArray.put(object);
                }

            }
            // The merged array is serialized and reparsed, so processLG works on separate copies
            // and does not alter the objects held in distinctStudentJSONArray.
            processLG(distinctJSONArray.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every static cache from the merged array: a Student and a string map per entry, a
     * guardian list per student id, and the filtered count.
     */
    private static void processLG(String distinctJSONArray) {
        try{
            // Clearing first means a failure partway through leaves only the students handled
            // before the failing entry, and totalStudent counts only those.
            totalStudent = 0;
            arrStudentlist.clear();
            studentList.clear();
            mapLegalGuadians.clear();
            JSONArray jsonArray = new JSONArray(distinctJSONArray);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                Student student = new Student();
                student.setClassroom_Identifier(object.getString("Classroom_Identifier"));
                student.setClassroom_Name(object.getString("Classroom_Name"));
                student.setFrist_Name(object.getString("Frist_Name"));
                student.setLast_Name(object.getString("Last_Name"));
                student.setMiddle_Name(object.getString("Middle_Name"));
                student.setGender(object.getString("Gender"));
                student.setStudent_Identifier(object.getString("Student_Identifier"));

                // These top-level guardian fields come from the first row seen for this student;
                // the full set of guardians goes into mapLegalGuadians below.
                student.setLegal_Guardian_Identifier(object.getString("Legal_Guardian_Identifier"));
                student.setLegal_Guardian_Mobile_Number_1(object.getString("Legal_Guardian_Mobile_Phone_Number_1"));
                student.setLegal_Guardian_Email_Address_1(object.getString("Legal_Guardian_Email_Address_1"));
                student.setSchoolGeneratedId(object.getString("School_Generated_Id"));
                student.setBranch_ID(object.getString("Branch_Identifier"));
                student.setDate_Of_Birth(object.getString("Date_Of_Birth"));
                // QR code uses optString and becomes "" when absent; every other field uses
                // getString, so a missing one throws and stops the whole loop.
                student.setQr_Code(object.optString("QR_Code_Image_S3_URL"));
                student.setProgram_id(object.getString("Program_Identifier"));
                arrStudentlist.add(student);

                HashMap<String,String> innerMap = new HashMap<>();
                innerMap.put("Classroom_Identifier",object.getString("Classroom_Identifier"));
                innerMap.put("Classroom_Name",object.getString("Classroom_Name"));
                innerMap.put("Frist_Name",object.getString("Frist_Name"));
                innerMap.put("Last_Name",object.getString("Last_Name"));
                innerMap.put("Middle_Name",object.getString("Middle_Name"));
                innerMap.put("Gender",object.getString("Gender"));
                innerMap.put("Student_Identifier",object.getString("Student_Identifier"));
                innerMap.put("Legal_Guardian_Identifier",object.getString("Legal_Guardian_Identifier"));
                innerMap.put("Legal_Guardian_Mobile_Phone_Number_1",object.getString("Legal_Guardian_Mobile_Phone_Number_1"));
                innerMap.put("Legal_Guardian_Email_Address_1",object.getString("Legal_Guardian_Email_Address_1"));
                innerMap.put("School_Generated_Id",object.getString("School_Generated_Id"));
                innerMap.put("Branch_Identifier",object.getString("Branch_Identifier"));
                innerMap.put("Date_Of_Birth",object.getString("Date_Of_Birth"));
                innerMap.put("QR_Code_Image_S3_URL",object.optString("QR_Code_Image_S3_URL"));
                innerMap.put("Program_Identifier",object.getString("Program_Identifier"));
                studentList.add(innerMap);

                // Substring match on trimmed, lower-cased names. Example: last name "Contester"
                // lower-cases to "contester", which contains "test", so that student stays in both
                // lists but is not counted. Middle_Name must be present here, since getString at
                // the setter above would already have thrown otherwise.
                if((!student.getFrist_Name().toLowerCase().trim().contains("test") && !student.getMiddle_Name().toLowerCase().trim().contains("test") && !student.getLast_Name().toLowerCase().trim().contains("test")) &&
                        (!student.getFrist_Name().toLowerCase().trim().contains("unknown") && !student.getMiddle_Name().toLowerCase().trim().contains("unknown") && !student.getLast_Name().toLowerCase().trim().contains("unknown")) &&
                        (!student.getFrist_Name().toLowerCase().trim().contains("student") && !student.getMiddle_Name().toLowerCase().trim().contains("student") && !student.getLast_Name().toLowerCase().trim().contains("student"))){
                    totalStudent = totalStudent + 1;
                }

                // Guardians attached by processDistinctStudents; every entry has this array, so
                // getJSONArray only fails on input not produced there.
                JSONArray lgJSONArray = object.getJSONArray("Legal_Guardians");
                for(int j = 0; j<lgJSONArray.length();j++){
                    JSONObject lgObject = lgJSONArray.getJSONObject(j);
                    // Keys come from each guardian's own copy of Student_Identifier. The first
                    // guardian of a student creates the list and later ones append to it. Because
                    // the merge ignored case but this map does not, rows whose ids differ only in
                    // case give separate keys.
                    if(mapLegalGuadians.containsKey(lgObject.getString("Student_Identifier"))){
                        ArrayList<HashMap<String, String>> lgMas = mapLegalGuadians.get(lgObject.getString("Student_Identifier"));
                        HashMap<String,String> innerLGMap = new HashMap<>();
                        innerLGMap.put("Legal_Guardian_Identifier",lgObject.getString("Legal_Guardian_Identifier"));
                        innerLGMap.put("Legal_Guardian_Email_Address_1",lgObject.getString("Legal_Guardian_Email_Address_1"));
                        innerLGMap.put("Legal_Guardian_Mobile_Phone_Number_1",lgObject.getString("Legal_Guardian_Mobile_Phone_Number_1"));
                        innerLGMap.put("Legal_Guardian_First_Name",lgObject.getString("Legal_Guardian_First_Name"));
                        innerLGMap.put("Legal_Guardian_Last_Name",lgObject.getString("Legal_Guardian_Last_Name"));
                        innerLGMap.put("Legal_Guardian_Middle_Name",lgObject.getString("Legal_Guardian_Middle_Name"));
                        lgMas.add(innerLGMap);
                        // The list was changed in place; this put stores the same reference again
                        // under the same key.
                        mapLegalGuadians.put(lgObject.getString("Student_Identifier"),lgMas);
                    }else{
                        ArrayList<HashMap<String, String>> lgMas = new ArrayList<>();
                        HashMap<String,String> innerLGMap = new HashMap<>();
                        innerLGMap.put("Legal_Guardian_Identifier",lgObject.getString("Legal_Guardian_Identifier"));
                        innerLGMap.put("Legal_Guardian_Email_Address_1",lgObject.getString("Legal_Guardian_Email_Address_1"));
                        innerLGMap.put("Legal_Guardian_Mobile_Phone_Number_1",lgObject.getString("Legal_Guardian_Mobile_Phone_Number_1"));
                        innerLGMap.put("Legal_Guardian_First_Name",lgObject.getString("Legal_Guardian_First_Name"));
                        innerLGMap.put("Legal_Guardian_Last_Name",lgObject.getString("Legal_Guardian_Last_Name"));
                        innerLGMap.put("Legal_Guardian_Middle_Name",lgObject.getString("Legal_Guardian_Middle_Name"));
                        lgMas.add(innerLGMap);
                        mapLegalGuadians.put(lgObject.getString("Student_Identifier"),lgMas);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fetches every student of the school given by branchId, leaving the other query filters
     * empty. The statics are refilled in onSuccess, so lookups made before the callback runs see
     * the previous contents; the callback's own try/catch keeps parsing errors from reaching
     * ParseController.
     */
    public static void getStudents(String branchId, Activity activity, UserPreference userPreference){
        Map params = new HashMap<>();
        params.put("url", Constant.URL + "student?student_id=&student_first_name=&student_last_name=&date_of_birth=&school_id=" + branchId);
        new ParseController(activity, ParseController.HttpMethod.GET, params, true, activity.getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String response) {
                try {
                    // These clears repeat those done in processLG; on a failure inside
                    // processDistinctStudents before processLG runs, they leave the lists empty
                    // rather than holding the previous response.
                    arrStudentlist.clear();
                    studentList.clear();
                    mapLegalGuadians.clear();
                    processDistinctStudents(response);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String response) {

            }
        });
    }

    /**
     * Returns, as a JSON array string, the distinct students whose Classroom_Identifier matches
     * ignoring case; each entry also carries its Legal_Guardians array. With no match it returns
     * "[]", and before any response the null array throws inside the try, which is caught, so "[]"
     * comes back as well.
     */
    public static String getStudentClassroom(String classRoomId){
        JSONArray studentJSONArray = new JSONArray();
        try{
            for(int i = 0;i<distinctStudentJSONArray.length();i++){
                JSONObject studentJSONObject = distinctStudentJSONArray.getJSONObject(i);
                if(studentJSONObject.getString("Classroom_Identifier").equalsIgnoreCase(classRoomId)){
                    studentJSONArray.put(studentJSONObject);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return studentJSONArray.toString();
    }

    /**
     * First string map whose Student_Identifier matches ignoring case, or null when none does;
     * studentId itself must be non-null since equalsIgnoreCase is called on it.
     */
    public static HashMap<String,String> getStudentMap(String studentId){
        for(HashMap<String, String> innerMap : studentList){
            if(studentId.equalsIgnoreCase(innerMap.get("Student_Identifier"))){
                return innerMap;
            }
        }
        return null;
    }

    /**
     * The break leaves only the inner loop, so the scan goes on through every student; when a
     * guardian belongs to several students the last match in HashMap iteration order wins, and
     * that order is not defined. Returns "" when no student lists this guardian.
     */
    public static String getStudentIdByLG(String lgId){
        String studentId = "";
        for(String student : mapLegalGuadians.keySet()){
           ArrayList<HashMap<String, String>> lgIns = mapLegalGuadians.get(student);
            if(lgIns != null) {
                for (HashMap<String, String> lgMap : lgIns) {
                    if (lgId.equalsIgnoreCase(lgMap.get("Legal_Guardian_Identifier"))) {
                        studentId = student;
                        break;
                    }
                }
            }
        }
       return studentId;
    }

    /**
     * Collects every student id listing this guardian, in HashMap iteration order; a student whose
     * list holds this guardian id twice appears twice. Returns an empty list, never null.
     */
    public static List<String> getStudentListByLG(String lgId){
        List<String> studentIdList = new ArrayList<>();
        for(String student : mapLegalGuadians.keySet()){
            ArrayList<HashMap<String, String>> lgIns = mapLegalGuadians.get(student);
            if(lgIns != null) {
                for (HashMap<String, String> lgMap : lgIns) {
                    if (lgId.equalsIgnoreCase(lgMap.get("Legal_Guardian_Identifier"))) {
                        studentIdList.add(student);
                    }
                }
            }
        }
        return studentIdList;
    }

    /**
     * Exact, case-sensitive key lookup, unlike the other lookups; returns null for an unknown id,
     * and the returned list is the one stored in the cache, so changes to it change the cache.
     */
    public static ArrayList<HashMap<String, String>> getStudentLGList(String student_id){
        return mapLegalGuadians.get(student_id);
    }

}
