/*
 * Parses a bank-account JSON array into shared static lists, keeps only the accounts in branches
 * the current employee may see, and saves the kept accounts to the preference cache.
 * setBankAccount runs the parse, calls SchoolBranch.filterBranch, builds the display labels and
 * then calls setBankAccountJSON. The result therefore depends on SchoolBranch's branch list and
 * counters at the time of the call.
 */
package com.telvavan.infoviewsims.model;

import com.telvavan.infoviewsims.UserPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolBankAccount {
    /**
     * Reassigned, not cleared in place, by filterBranch and by the error path, so a reference
     * taken earlier may point at an older list.
     */
    public static ArrayList<HashMap<String, String>> listOfBankAccount = new ArrayList<HashMap<String, String>>();
    /**
     * Label i names account i in listOfBankAccount.
     */
    public static List<String> listBankAccount = new ArrayList<String>();

    /**
     * bankAccountJson must be non-null. Blank input returns at once, keeping the previous lists
     * and cache.
     */
    public static void setBankAccount(UserPreference userPreference, String bankAccountJson) {
        if (bankAccountJson.trim().length() > 0) {
            listOfBankAccount.clear();
            listBankAccount.clear();
            try {
                JSONArray jsonResponse = new JSONArray(bankAccountJson);
                for (int i = 0; i < jsonResponse.length(); i++) {
                    JSONObject jsonObject = jsonResponse.getJSONObject(i);
                    HashMap<String, String> hMap = new HashMap<String, String>();
                    // A missing field throws here and skips the filter, labels and cache write.
                    // Both lists are then left empty.
                    hMap.put("School_Bank_Account_Identifier", jsonObject.getString("School_Bank_Account_Identifier"));
                    hMap.put("Bank_Account_Name", jsonObject.getString("Bank_Account_Name"));
                    hMap.put("Mobile_Money_Number", jsonObject.getString("Mobile_Money_Number"));
                    hMap.put("Bank_Name", jsonObject.getString("Bank_Name"));
                    hMap.put("Branch_Identifier", jsonObject.getString("Branch_Identifier"));
                    hMap.put("School_Invoice_Item_Identifier", jsonObject.getString("School_Invoice_Item_Identifier"));
                    hMap.put("Bank_Account_Number", jsonObject.getString("Bank_Account_Number"));
                    hMap.put("Bank_Branch", jsonObject.getString("Bank_Branch"));
                    hMap.put("Account_Balance", jsonObject.getString("Account_Balance"));
                    hMap.put("Bank_Swift_Number", jsonObject.getString("Bank_Swift_Number"));
                    hMap.put("Bank_Account_Type", jsonObject.getString("Bank_Account_Type"));
                    hMap.put("Created_By", jsonObject.getString("Created_By"));
                    hMap.put("Updated_By", jsonObject.getString("Updated_By"));
                    hMap.put("Created_Datetime", jsonObject.getString("Created_Datetime"));
                    hMap.put("Updated_Datetime", jsonObject.getString("Updated_Datetime"));
                    hMap.put("Currency_Identifier", jsonObject.getString("Currency_Identifier"));
                    listOfBankAccount.add(hMap);
                }

                // When SchoolBranch reports a partial branch set, this becomes a new list in
                // branch-name order; otherwise the same list object comes back unchanged.
                listOfBankAccount = SchoolBranch.filterBranch(listOfBankAccount);

                for (HashMap<String, String> hMap : listOfBankAccount) {
                    // Falls back to the bank name when the account name is blank: an account named
                    // " " at bank "B" is labelled "B".
                    if (hMap.get("Bank_Account_Name").trim().length() > 0) {
                        listBankAccount.add(hMap.get("Bank_Account_Name"));
                    } else {
                        listBankAccount.add(hMap.get("Bank_Name"));
                    }
                }
                // Runs only after the whole parse, filter and labelling succeed, so the cache
                // receives the filtered accounts.
                setBankAccountJSON(userPreference);
            } catch (Exception e) {
                e.printStackTrace();
                // A failure in filterBranch or in labelling also ends here, with a fresh empty
                // list assigned rather than the old one cleared.
                listOfBankAccount = new ArrayList<HashMap<String, String>>();
                listBankAccount.clear();
            }
        }
    }

    /**
     * Serialises listOfBankAccount back into a JSON array with the input's keys, writing each
     * value as the string held in the map. The one exception is Mobile_Money_Number: the text
     * "null" becomes JSON null, so the cached array does not carry a quoted "null".
     */
    private static void setBankAccountJSON(UserPreference userPreference) {
        try {
            JSONArray jsonBranch = new JSONArray();
            for (HashMap<String, String> hMap : listOfBankAccount) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("School_Bank_Account_Identifier" , hMap.get("School_Bank_Account_Identifier"));
                jsonObject.put("Bank_Account_Name" , hMap.get("Bank_Account_Name"));
                jsonObject.put("Mobile_Money_Number" , "null".equals(hMap.get("Mobile_Money_Number")) ? JSONObject.NULL : hMap.get("Mobile_Money_Number"));
                jsonObject.put("Bank_Name" , hMap.get("Bank_Name"));
                jsonObject.put("Branch_Identifier" , hMap.get("Branch_Identifier"));
                jsonObject.put("School_Invoice_Item_Identifier" , hMap.get("School_Invoice_Item_Identifier"));
                jsonObject.put("Bank_Account_Number" , hMap.get("Bank_Account_Number"));
                jsonObject.put("Bank_Branch" , hMap.get("Bank_Branch"));
                jsonObject.put("Account_Balance" , hMap.get("Account_Balance"));
                jsonObject.put("Bank_Swift_Number" , hMap.get("Bank_Swift_Number"));
                jsonObject.put("Bank_Account_Type" , hMap.get("Bank_Account_Type"));
                jsonObject.put("Created_By" , hMap.get("Created_By"));
                jsonObject.put("Updated_By" , hMap.get("Updated_By"));
                jsonObject.put("Created_Datetime" , hMap.get("Created_Datetime"));
                jsonObject.put("Updated_Datetime" , hMap.get("Updated_Datetime"));
                jsonObject.put("Currency_Identifier" , hMap.get("Currency_Identifier"));
                jsonBranch.put(jsonObject);
            }
            userPreference.setBankAccountCache(jsonBranch.toString());
        } catch (Exception e) {
            // The failure is only logged, and the cache keeps its previous value.
            e.printStackTrace();
        }
    }
}
