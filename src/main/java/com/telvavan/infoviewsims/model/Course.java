/*
 * Parses the cached course JSON into two shared static lists: typed Course objects and string maps
 * holding the same fields. setCourse clears both lists, fills them in the JSON array's order, then
 * sorts each one by Name separately. Each call replaces the previous contents, and a failed parse
 * leaves whatever was added before the error, unsorted.
 */
package com.telvavan.infoviewsims.model;

import com.telvavan.infoviewsims.UserPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Course {

    /**
     * String-map form of each course, keyed by JSON field names; the curriculum name sits under
     * GES_Curriculum_Name here but in GES_Name on Course.
     */
    public static ArrayList<HashMap<String, String>> listofSubjects = new ArrayList<>();
    /**
     * Typed form of the same courses, rebuilt from scratch by each setCourse call.
     */
    public static ArrayList<Course> listOfCourses = new ArrayList<Course>();
    String Name;
    int Course_Identifier;
    String Created_By;
    String Created_Datetime;
    String Updated_By;
    String Updated_Datetime;
    /**
     * setCourse never fills Start_Time, End_Time, Weekdays or Updated_Datetime, so they stay null
     * unless their setters are called.
     */
    String Start_Time;
    String End_Time;
    String Weekdays;
    int Teacher_Identifier;
    int School_Identifier;
    String GES_Name;

    public int getTeacher_Identifier() {
        return Teacher_Identifier;
    }

    public void setTeacher_Identifier(int teacher_Identifier) {
        Teacher_Identifier = teacher_Identifier;
    }

    public int getSchool_Identifier() {
        return School_Identifier;
    }

    public void setSchool_Identifier(int school_Identifier) {
        School_Identifier = school_Identifier;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getCourse_Identifier() {
        return Course_Identifier;
    }

    public void setCourse_Identifier(int course_Identifier) {
        Course_Identifier = course_Identifier;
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

    public String getStart_Time() {
        return Start_Time;
    }

    public void setStart_Time(String start_Time) {
        Start_Time = start_Time;
    }

    public String getEnd_Time() {
        return End_Time;
    }

    public void setEnd_Time(String end_Time) {
        End_Time = end_Time;
    }

    public String getWeekdays() {
        return Weekdays;
    }

    public void setWeekdays(String weekdays) {
        Weekdays = weekdays;
    }

    public String getGES_Name() {
        return GES_Name;
    }

    public void setGES_Name(String GES_Name) {
        this.GES_Name = GES_Name;
    }

    /**
     * Requires a non-null userPreference. A missing key becomes an empty string through optString
     * and a missing Course_Identifier becomes 0. A missing or non-numeric teacher or school
     * identifier becomes 0 through optInt.
     */
    public static void setCourse(UserPreference userPreference ) {
        // Clearing first keeps repeated calls from piling up duplicates; an empty array leaves
        // both lists empty.
        listofSubjects.clear();
        listOfCourses.clear();
        try {
            JSONArray jsonResponse = new JSONArray(userPreference.getCOURSECACHE());
            if (jsonResponse.length() > 0) {
                for (int i = 0; i < jsonResponse.length(); i++) {
                    JSONObject jsonObject = jsonResponse.getJSONObject(i);
                    HashMap<String, String> hashMapSubjects = new HashMap<String, String>();
                    Course course = new Course();
                    hashMapSubjects.put("Name",jsonObject.optString("Name"));
                    hashMapSubjects.put("Course_Identifier",jsonObject.optString("Course_Identifier"));
                    hashMapSubjects.put("Created_By",jsonObject.optString("Created_By"));
                    hashMapSubjects.put("Created_Datetime",jsonObject.optString("Created_Datetime"));
                    hashMapSubjects.put("Updated_By",jsonObject.optString("Updated_By"));
                    hashMapSubjects.put("Teacher_Identifier",jsonObject.optString("Teacher_Identifier"));
                    hashMapSubjects.put("School_Identifier",jsonObject.optString("School_Identifier"));
                    hashMapSubjects.put("GES_Curriculum_Name",jsonObject.optString("GES_Curriculum_Name"));


                    course.setName(jsonObject.optString("Name"));
                    // Unlike the optInt calls below, a value that is present but not numeric, such
                    // as "" or "12a", throws NumberFormatException here, which jumps to the catch
                    // and ends the loop.
                    course.setCourse_Identifier(Integer.valueOf(jsonObject.optString("Course_Identifier", "0")));
                    course.setCreated_By(jsonObject.optString("Created_By"));
                    course.setCreated_Datetime(jsonObject.optString("Created_Datetime"));
                    course.setUpdated_By(jsonObject.optString("Updated_By"));
                    course.setTeacher_Identifier(jsonObject.optInt("Teacher_Identifier"));
                    course.setSchool_Identifier(jsonObject.optInt("School_Identifier"));
                    course.setGES_Name(jsonObject.optString("GES_Curriculum_Name"));
                    listOfCourses.add(course);
                    listofSubjects.add(hashMapSubjects);
                }
            }

            // String.compareTo is case-sensitive, so uppercase sorts before lowercase: "Biology"
            // comes before "art" because 'B' is 66 and 'a' is 97. A missing Name comes back from
            // optString as "" rather than null.
            Collections.sort(listOfCourses, new Comparator<Course>() {
                @Override
                public int compare(Course o1, Course o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });

            // Collections.sort is stable, and both lists start in the same JSON order with the
            // same Name key, so entry i here matches entry i of listOfCourses after both sorts.
            Collections.sort(listofSubjects, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                    return o1.get("Name").compareTo(o2.get("Name"));
                }
            });
        } catch (Exception e) {
           // The failure is only logged; the lists keep the items added so far, in JSON order
           // rather than sorted.
           e.printStackTrace();
        }
    }
}
