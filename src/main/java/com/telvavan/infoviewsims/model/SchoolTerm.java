/*
 * Rebuilds the shared static term collections from the terms JSON cached in UserPreference.
 * setSchoolTerm parses every term into fresh local collections first. It copies them into the
 * static fields only after the whole array has parsed, so readers see either the old data or the
 * complete new data. listOfSchoolTerm and listSchoolTerm stay index-aligned, and currentTermIndex
 * indexes both.
 */
package com.telvavan.infoviewsims.model;

import com.telvavan.infoviewsims.UserPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolTerm {

    public static ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
    public static List<String> listSchoolTerm = new ArrayList<String>();
    /**
     * Keyed by School_Term_Identifier. A term with an empty Classroom_Terms array gets no key,
     * while a term with classrooms but none Active maps to an empty list.
     */
    public static HashMap<String, List<String>> mapOfTermClassroom = new HashMap<String, List<String>>();

    /**
     * Index of the term whose Current_Term_Indicator is "1"; starts at 0.
     */
    public static int currentTermIndex = 0;


    /**
     * The cache is parsed before anything is cleared, so unparsable JSON leaves the previous data
     * in place. A missing field or malformed classroom entry also leaves the previous data in place.
     * currentTermIndex is not reset, so it keeps its old value when no term is flagged current.
     */
    public static void setSchoolTerm(UserPreference pref) {
        try {
            JSONArray jSchoolTerm = new JSONArray(pref.getTermCache());
            ArrayList<HashMap<String, String>> newListOfSchoolTerm = new ArrayList<HashMap<String, String>>();
            List<String> newListSchoolTerm = new ArrayList<String>();
            HashMap<String, List<String>> newMapOfTermClassroom = new HashMap<String, List<String>>();
            int newCurrentTermIndex = currentTermIndex;

            for (int i = 0; i < jSchoolTerm.length(); i++) {
                JSONObject itemSchoolTerm = jSchoolTerm.getJSONObject(i);
                HashMap<String, String> t = new HashMap<String, String>();
                t.put("School_Term_Identifier", itemSchoolTerm.getString("School_Term_Identifier"));
                t.put("Begin_Date", itemSchoolTerm.getString("Begin_Date"));
                t.put("End_Date", itemSchoolTerm.getString("End_Date"));
                t.put("Term_Name", itemSchoolTerm.getString("Term_Name"));
                t.put("Term_Name_Original", itemSchoolTerm.getString("Term_Name_Original"));
                t.put("Term_Number", itemSchoolTerm.getString("Term_Number"));
                t.put("School_Year", itemSchoolTerm.getString("School_Year"));
                t.put("Note_Comment", itemSchoolTerm.getString("Note_Comment"));
                t.put("Current_Term_Indicator", itemSchoolTerm.getString("Current_Term_Indicator"));
                t.put("Next_Term_Begin_Date", itemSchoolTerm.getString("Next_Term_Begin_Date"));

                // If several terms are flagged, the last one wins.
                if(itemSchoolTerm.getString("Current_Term_Indicator").equalsIgnoreCase("1")){
                    newCurrentTermIndex = i;
                }

                JSONArray classroomTerm = itemSchoolTerm.getJSONArray("Classroom_Terms");
                if (classroomTerm.length() > 0) {
                    List<String> listClassroomID = new ArrayList<String>();
                    for (int j = 0; j < classroomTerm.length(); j++) {
                        // The status comparison ignores case, so "active" also counts.
                        if (classroomTerm.getJSONObject(j).getString("Classroom_Term_Status").equalsIgnoreCase("Active"))
                            listClassroomID.add(classroomTerm.getJSONObject(j).getString("Classroom_Identifier"));
                    }
                    newMapOfTermClassroom.put(t.get("School_Term_Identifier"), listClassroomID);
                }

                newListOfSchoolTerm.add(t);
                newListSchoolTerm.add(t.get("Term_Name"));

            }

            // The static collections are emptied and refilled rather than reassigned, so any code
            // holding a reference to them sees the new contents.
            listOfSchoolTerm.clear();
            listOfSchoolTerm.addAll(newListOfSchoolTerm);
            listSchoolTerm.clear();
            listSchoolTerm.addAll(newListSchoolTerm);
            mapOfTermClassroom.clear();
            mapOfTermClassroom.putAll(newMapOfTermClassroom);
            currentTermIndex = newCurrentTermIndex;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
