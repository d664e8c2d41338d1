package com.telvavan.infoviewsims.model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The school's medical conditions, loaded at login from medical_condition (or its cached copy)
 * and shared app-wide.
 */
public class MedicalCondition {

    public static ArrayList<HashMap<String, String>> listOfMedicalConditions = new ArrayList<HashMap<String, String>>();

    /**
     * Rebuilds the list from the JSON array. If the text is not a JSON array the list stays empty.
     */
    public static void setListOfMedicalConditions(String s) {
        listOfMedicalConditions.clear();
        try {
            JSONArray jsonArray = new JSONArray(s);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Medical_Condition_Identifier", jsonObject.optString("Medical_Condition_Identifier"));
                map.put("Health_Condition", jsonObject.optString("Health_Condition"));
                map.put("Medical_Condition_Type", jsonObject.optString("Medical_Condition_Type"));
                map.put("School_Identifier", jsonObject.optString("School_Identifier"));
                listOfMedicalConditions.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
