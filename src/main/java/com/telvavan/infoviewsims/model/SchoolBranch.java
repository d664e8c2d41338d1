/*
 * Holds the branches loaded from the preference cache and uses them to restrict other lists to
 * those branches. setBranch fills a name-sorted branch list and a label list, then recomputes
 * hasAllBranches from two counters. filterBranch and filterBranchByName apply the restriction only
 * when totalEmployeeBranches is positive and below totalSchoolBranches; otherwise they pass their
 * input straight through.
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

public class SchoolBranch {
    /**
     * Branch maps sorted by Branch_Name; listBranch holds their names in the same order.
     */
    public static ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String, String>>();
    public static List<String> listBranch = new ArrayList<String>();
    /**
     * With these counters at their starting value of 0 the restriction is off, so filterBranch and
     * filterBranchByName return their input unchanged.
     */
    public static int totalSchoolBranches = 0;
    public static int totalEmployeeBranches = 0;
    public static boolean hasAllBranches = true;

    /**
     * A blank cache returns early and keeps the previous lists; getBranchCache must not return
     * null. A missing key throws, leaving the lists partly filled and hasAllBranches unchanged.
     */
    public static void setBranch(UserPreference userPreference) {
        if (userPreference.getBranchCache().trim().length() > 0) {
            listOfBranch.clear();
            listBranch.clear();
            try {
                JSONArray jsonResponse = new JSONArray(userPreference.getBranchCache());
                for (int i = 0; i < jsonResponse.length(); i++) {
                    JSONObject jsonObject = jsonResponse.getJSONObject(i);
                    HashMap<String, String> hMap = new HashMap<String, String>();
                    hMap.put("Branch_Identifier",jsonObject.getString("Branch_Identifier"));
                    hMap.put("Branch_Code",jsonObject.getString("Branch_Code"));
                    hMap.put("Branch_Name",jsonObject.getString("Branch_Name"));
                    listOfBranch.add(hMap);
                }

                Collections.sort(listOfBranch, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                        return o1.get("Branch_Name").compareTo(o2.get("Branch_Name"));
                    }
                });

                for (HashMap<String, String> hMap : listOfBranch) {
                    listBranch.add(hMap.get("Branch_Name"));
                }
                checkHasBranch();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void checkHasBranch() {
        // Example: an employee with 2 of 5 branches gives false, while 0 of 5 or 5 of 5 gives
        // true.
        if (totalEmployeeBranches > 0 && totalEmployeeBranches < totalSchoolBranches) {
            hasAllBranches = false;
        } else {
            hasAllBranches = true;
        }
    }

    /**
     * Output follows listOfBranch order, then input order within each branch, and items whose
     * branch is not loaded are dropped. With listOfBranch holding branch 9 before branch 4, items
     * in branches [4, 9, 4] come out as [9, 4, 4]. In the unrestricted case the very same list
     * object is returned.
     */
    public static ArrayList<HashMap<String, String>> filterBranch(ArrayList<HashMap<String, String>> list) {
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
        if (totalEmployeeBranches > 0 && totalEmployeeBranches < totalSchoolBranches) {
            for (HashMap<String, String> hMapBranch : listOfBranch) {
                for (HashMap<String, String> hMap : list) {
                    if (hMapBranch.get("Branch_Identifier").equalsIgnoreCase(hMap.get("Branch_Identifier"))) {
                        arrayList.add(hMap);
                    }
                }
            }
            return arrayList;
        }

        return list;
    }

    /**
     * Same rule as filterBranch, matched on Branch_Name instead of Branch_Identifier.
     */
    public static ArrayList<HashMap<String, String>> filterBranchByName(ArrayList<HashMap<String, String>> list) {
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
        if (totalEmployeeBranches > 0 && totalEmployeeBranches < totalSchoolBranches) {
            for (HashMap<String, String> hMapBranch : listOfBranch) {
                for (HashMap<String, String> hMap : list) {
                    if (hMapBranch.get("Branch_Name").equalsIgnoreCase(hMap.get("Branch_Name"))) {
                        arrayList.add(hMap);
                    }
                }
            }
            return arrayList;
        }

        return list;
    }

    /**
     * Filters on a single branch whatever the counters say. branchID must be non-null, and items
     * without a Branch_Identifier never match.
     */
    public static ArrayList<HashMap<String, String>> filterBranchById(ArrayList<HashMap<String, String>> list, String branchID) {
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
        for (HashMap<String, String> hMap : list) {
            if (branchID.equalsIgnoreCase(hMap.get("Branch_Identifier"))) {
                arrayList.add(hMap);
            }
        }

        return arrayList;
    }

    /**
     * Joins the identifiers in listOfBranch order with commas: branches 3 and 7 give "3,7", and no
     * branches give "".
     */
    public static String getEmployeeBranchId() {
        StringBuilder builder = new StringBuilder();
        for (HashMap<String, String> hMapBranch : listOfBranch) {
            builder.append(hMapBranch.get("Branch_Identifier"));
            builder.append(",");
        }
        // Drop the trailing separator, if any
        if (builder.length() == 0) {
            return "";
        }
        return builder.toString().substring(0,builder.toString().length()-1);
    }
}
