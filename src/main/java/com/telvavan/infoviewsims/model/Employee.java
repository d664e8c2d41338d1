/*
 * Builds shared static employee lists from a response holding Teachers and Staff arrays.
 * setFullEmployee turns each entry into a string map tagged Teacher or Staff and merges both
 * groups into one master list sorted by last name. It then writes a de-duplicated copy back to the
 * preference cache. filterBranch later narrows the master list to chosen branches and rebuilds the
 * display list and its name labels, keeping one entry per identifier. getStaffTeacherUserID reads
 * the master list, so its answers depend on setFullEmployee having run.
 */
package com.telvavan.infoviewsims.model;

import com.telvavan.infoviewsims.UserPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Employee {
    /**
     * Distinct employees for the current branch selection; label i in listEmployee describes map i
     * here, since both are added in the same step.
     */
    public static ArrayList<HashMap<String, String>> listofEmployee = new ArrayList<HashMap<String, String>>();
    /**
     * Every parsed teacher and staff entry, sorted by Last_Name; the same person can appear more
     * than once.
     */
    public static ArrayList<HashMap<String, String>> masterListofEmployee = new ArrayList<HashMap<String, String>>();
    public static List<String> listEmployee = new ArrayList<String>();
    public static List<String> masterListEmployee = new ArrayList<String>();
    /**
     * Last JSON written to the employee cache, holding the de-duplicated Teachers and Staff
     * arrays.
     */
    public static JSONObject jsonResponse;

    /**
     * employeeJson must parse to an object holding both arrays. getString throws when a listed key
     * is missing, which aborts the rest of the parse and skips the sort and the cache write. The
     * display lists are not touched here.
     */
    public static void setFullEmployee(String employeeJson, UserPreference userPreference) {
        try {
            masterListEmployee.clear();
            masterListofEmployee.clear();
            JSONObject empJSONObjectResponse = new JSONObject(employeeJson);
            JSONArray jsonArrayEmp = empJSONObjectResponse.getJSONArray("Teachers");

            if (jsonArrayEmp.length() > 0) {
                for (int i = 0; i < jsonArrayEmp.length(); i++) {
                    HashMap<String, String> hashMapEmp = new HashMap<String, String>();
                    JSONObject obj = jsonArrayEmp.getJSONObject(i);
                    hashMapEmp.put("Frist_Name", obj.getString("Frist_Name"));
                    hashMapEmp.put("Middle_Name", obj.getString("Middle_Name"));
                    hashMapEmp.put("Last_Name", obj.getString("Last_Name"));
                    hashMapEmp.put("Teacher_Identifier", obj.getString("Teacher_Identifier"));
                    hashMapEmp.put("Person_Identifier", obj.getString("Person_Identifier"));
                    hashMapEmp.put("Staff_Identifier", obj.getString("Staff_Identifier"));
                    hashMapEmp.put("Branch_Identifier", obj.getString("Branch_Identifier"));
                    hashMapEmp.put("Mobile_Phone_Number_1", obj.getString("Mobile_Phone_Number_1"));
                    hashMapEmp.put("Email_Address_1", obj.getString("Email_Address_1"));
                    hashMapEmp.put("User_Identifier", obj.getString("User_Identifier"));
                    hashMapEmp.put("Role_Identifier", obj.getString("Role_Identifier"));
                    hashMapEmp.put("Role_Name", obj.getString("Role_Name"));
                    hashMapEmp.put("Status", obj.getString("Status"));
                    // Later steps use this tag to choose which identifier decides duplicates.
                    hashMapEmp.put("Staff_Teacher", "Teacher");
                    masterListofEmployee.add(hashMapEmp);
                }
            }

            JSONArray jsonArrayStaff = empJSONObjectResponse.getJSONArray("Staff");

            if (jsonArrayStaff.length() > 0) {
                for (int i = 0; i < jsonArrayStaff.length(); i++) {
                    HashMap<String, String> hashMapStaff = new HashMap<String, String>();
                    JSONObject obj = jsonArrayStaff.getJSONObject(i);
                    hashMapStaff.put("Frist_Name", obj.getString("Frist_Name"));
                    hashMapStaff.put("Middle_Name", obj.getString("Middle_Name"));
                    hashMapStaff.put("Last_Name", obj.getString("Last_Name"));
                    hashMapStaff.put("Teacher_Identifier", obj.getString("Teacher_Identifier"));
                    hashMapStaff.put("Person_Identifier", obj.getString("Person_Identifier"));
                    hashMapStaff.put("Staff_Identifier", obj.getString("Staff_Identifier"));
                    hashMapStaff.put("Branch_Identifier", obj.getString("Branch_Identifier"));
                    hashMapStaff.put("Mobile_Phone_Number_1", obj.getString("Mobile_Phone_Number_1"));
                    hashMapStaff.put("Email_Address_1", obj.getString("Email_Address_1"));
                    hashMapStaff.put("User_Identifier", obj.getString("User_Identifier"));
                    hashMapStaff.put("Role_Identifier", obj.getString("Role_Identifier"));
                    hashMapStaff.put("Role_Name", obj.getString("Role_Name"));
                    hashMapStaff.put("Status", obj.getString("Status"));
                    hashMapStaff.put("Staff_Teacher", "Staff");
                    masterListofEmployee.add(hashMapStaff);
                }
            }

            // Case-sensitive ordering in which teachers and staff interleave by last name. This
            // order decides which of two duplicates the cache and the display lists keep.
            Collections.sort(masterListofEmployee, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                    return o1.get("Last_Name").compareTo(o2.get("Last_Name"));
                }
            });

            // An empty master list skips the cache write, so the previous cache stays in place.
            if (masterListofEmployee.size() > 0) {
                setEmployeeJSON(userPreference);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the first map for each identifier in listEmp order and builds a "Last Middle First"
     * label. A blank middle name leaves two spaces: Last "X", Middle null and First "Y" give "X
     * Y".
     */
    private static void setDistinctEmployees(ArrayList<HashMap<String, String>> listEmp) {
        listofEmployee.clear();
        listEmployee.clear();
        for (HashMap<String, String> hMap : listEmp) {
            if (!isEmployeeAdd(hMap)) {
                listofEmployee.add(hMap);
                listEmployee.add(hMap.get("Last_Name") + " " + getText(hMap.get("Middle_Name")) + " " + hMap.get("Frist_Name"));
            }
        }
    }

    /**
     * Rebuilds the cache from masterListofEmployee, split by tag. A teacher is skipped when its
     * Teacher_Identifier is already in jsonTeachers, and a staff entry when its Staff_Identifier
     * is already in jsonStaff. So of two teachers both carrying identifier "7", only the one
     * earlier in last-name order is written.
     */
    private static void setEmployeeJSON(UserPreference userPreference) {
        try {
            jsonResponse = new JSONObject();
            JSONArray jsonTeachers = new JSONArray();
            JSONArray jsonStaff = new JSONArray();

            for (HashMap<String, String> hMap : masterListofEmployee) {
                JSONObject obj = new JSONObject();
                obj.put("Frist_Name" , hMap.get("Frist_Name"));
                obj.put("Middle_Name" , hMap.get("Middle_Name"));
                obj.put("Last_Name" , hMap.get("Last_Name"));
                obj.put("Teacher_Identifier" , hMap.get("Teacher_Identifier"));
                obj.put("Person_Identifier" , hMap.get("Person_Identifier"));
                obj.put("Staff_Identifier" , hMap.get("Staff_Identifier"));
                obj.put("Branch_Identifier" , hMap.get("Branch_Identifier"));
                obj.put("Mobile_Phone_Number_1" , hMap.get("Mobile_Phone_Number_1"));
                obj.put("Email_Address_1" , hMap.get("Email_Address_1"));
                obj.put("User_Identifier" , hMap.get("User_Identifier"));
                obj.put("Role_Identifier" , hMap.get("Role_Identifier"));
                obj.put("Role_Name" , hMap.get("Role_Name"));
                obj.put("Status" , hMap.get("Status"));
                obj.put("Staff_Teacher" , hMap.get("Staff_Teacher"));

                // An entry tagged neither Teacher nor Staff lands in neither array;
                // setFullEmployee assigns only these two tags.
                if (hMap.get("Staff_Teacher").equalsIgnoreCase("Teacher")) {
                    if (!isEmployeeJSONAdd(hMap,jsonTeachers)) {
                        jsonTeachers.put(obj);
                    }
                } else if (hMap.get("Staff_Teacher").equalsIgnoreCase("Staff")) {
                    if (!isEmployeeJSONAdd(hMap,jsonStaff)) {
                        jsonStaff.put(obj);
                    }
                }
            }

            jsonResponse.put("Teachers",jsonTeachers);
            jsonResponse.put("Staff",jsonStaff);
            userPreference.setEmployeeCache(jsonResponse.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the array already holds an object with the same identifier, compared
     * case-insensitively; the entry's tag picks which identifier is compared. If reading the array
     * throws, the error is logged and false comes back, so the caller adds the entry.
     */
    private static boolean isEmployeeJSONAdd(HashMap<String,String> hMapCheck , JSONArray jsonArrayEmp) {
        boolean isAdd = false;
        try {
            for (int i = 0; i < jsonArrayEmp.length(); i++) {
                JSONObject jsonObject = jsonArrayEmp.getJSONObject(i);

                if (hMapCheck.get("Staff_Teacher").equalsIgnoreCase("Teacher")) {
                    if (jsonObject.getString("Teacher_Identifier").equalsIgnoreCase(hMapCheck.get("Teacher_Identifier"))) {
                        return true;
                    }
                } else if (hMapCheck.get("Staff_Teacher").equalsIgnoreCase("Staff")) {
                    if (jsonObject.getString("Staff_Identifier").equalsIgnoreCase(hMapCheck.get("Staff_Identifier"))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isAdd;
    }


    /**
     * Same test run against listofEmployee instead of a JSON array. The identifier follows the
     * checked entry's tag and is compared with every kept entry, whatever that entry's own tag.
     */
    private static boolean isEmployeeAdd(HashMap<String, String> hMapCheck) {
        boolean isAdd = false;
        for (HashMap<String, String> hMap : listofEmployee) {
            if (hMapCheck.get("Staff_Teacher").equalsIgnoreCase("Teacher")) {
                if (hMap.get("Teacher_Identifier").equalsIgnoreCase(hMapCheck.get("Teacher_Identifier"))) {
                    return true;
                }
            } else if (hMapCheck.get("Staff_Teacher").equalsIgnoreCase("Staff")) {
                if (hMap.get("Staff_Identifier").equalsIgnoreCase(hMapCheck.get("Staff_Identifier"))) {
                    return true;
                }
            }
        }
        return isAdd;
    }

    /**
     * Goes through the selected branch maps in order and appends every master entry with a
     * matching Branch_Identifier. Branches [2, 5] therefore yield all branch-2 employees, then all
     * branch-5 ones, and a branch listed twice adds its employees twice. Only listofEmployee is
     * de-duplicated, not the returned list.
     */
    public static ArrayList<HashMap<String, String>> filterBranch(ArrayList<HashMap<String, String>> listBranchEmp) {
        ArrayList<HashMap<String, String>> listTemp = new ArrayList<HashMap<String, String>>();
        for (HashMap<String, String> hMap : listBranchEmp) {
            for (HashMap<String, String> hMapEmp : masterListofEmployee) {
                if (hMap.get("Branch_Identifier").equalsIgnoreCase(hMapEmp.get("Branch_Identifier"))) {
                    listTemp.add(hMapEmp);
                }
            }
        }

        if (listBranchEmp.size() > 0) {
            setDistinctEmployees(listTemp);
            return listTemp;
        } else {
            // With no branches selected the master list itself is returned, so changes made to the
            // result also change the shared master list.
            setDistinctEmployees(masterListofEmployee);
            return masterListofEmployee;
        }
    }

    /**
     * Searches the full master list, not the filtered one. Any staffTeacher value other than
     * Teacher matches on Staff_Identifier, and staffTeacher must be non-null. Returns "" when
     * nothing matches.
     */
    public static String getStaffTeacherUserID(String staffTeacherID, String staffTeacher) {
        for (HashMap<String, String> hMap : masterListofEmployee) {
            if (staffTeacher.equalsIgnoreCase("Teacher")) {
                if (staffTeacherID.equalsIgnoreCase(hMap.get("Teacher_Identifier"))) {
                    return hMap.get("User_Identifier");
                }
            } else {
                if (staffTeacherID.equalsIgnoreCase(hMap.get("Staff_Identifier"))) {
                    return hMap.get("User_Identifier");
                }
            }
        }

        return "";
    }

    /**
     * Turns null, the text "null" in any case, or blank text into "", so labels never show the
     * word null.
     */
    private static String getText(String mbText) {
        if (mbText == null || mbText.equalsIgnoreCase("null") || mbText.trim().length() == 0) {
            mbText = "";
        }
        return mbText;
    }

}
