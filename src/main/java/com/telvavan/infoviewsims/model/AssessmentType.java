package com.telvavan.infoviewsims.model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The school's child assessment types, loaded at login from child/child_assessment_type (or its
 * cached copy) and shared app-wide.
 */
public class AssessmentType {

    public static ArrayList<HashMap<String, String>> listOfAssessmentTypes = new ArrayList<HashMap<String, String>>();

    /**
     * Rebuilds the list from the JSON array. If the text is not a JSON array the list stays empty.
     */
    public static void setListOfAssessmentTypes(String s) {
        listOfAssessmentTypes.clear();
        try {
            JSONArray jsonArray = new JSONArray(s);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Child_Assessment_Type_List_Identifier", jsonObject.optString("Child_Assessment_Type_List_Identifier"));
                map.put("Type_Name", jsonObject.optString("Type_Name"));
                map.put("Type_Status", jsonObject.optString("Type_Status"));
                map.put("Final_Report_Indicator", jsonObject.optString("Final_Report_Indicator"));
                listOfAssessmentTypes.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
