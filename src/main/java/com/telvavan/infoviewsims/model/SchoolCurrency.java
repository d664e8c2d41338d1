/*
 * Loads a school's currency list from JSON into static lists shared across the app, and converts
 * amounts in maps and Transaction objects to a chosen currency using the exchange rates each
 * record carries. getCurrency fetches the list and hands the response to setCurrencyList, which
 * fills the parallel lists that the instance conversion methods read. changeItemCurrency holds the
 * conversion rule. changeListCurrency and changeTransList apply it element by element, and
 * changeTransItem adapts a Transaction to it through a temporary map. Amounts travel as strings
 * and come out reformatted to two decimals.
 */
package com.telvavan.infoviewsims.model;

import android.app.Activity;
import android.util.Log;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.restapi.ParseController;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolCurrency {

    /**
     * One map per currency record, in response order. listShortCurrency, listNameCurrency and
     * listCurrencyID hold the same records' symbol, name and ID at the same index, so an index
     * found in one list is valid in the others.
     */
    public static ArrayList<HashMap<String, String>> listOfCurrency = new ArrayList<HashMap<String, String>>();
    public static List<String> listShortCurrency = new ArrayList<String>();
    public static List<String> listNameCurrency = new ArrayList<String>();
    public static List<String> listCurrencyID = new ArrayList<String>();
    /**
     * The "2" lists match the plain ones shifted by one: index 0 holds the "Currency" placeholder
     * added in setCurrencyList's finally block, so entry k here is entry k-1 in the plain lists.
     * changeItemCurrency treats that placeholder as "no currency chosen".
     */
    public static List<String> listShortCurrency2 = new ArrayList<String>();
    public static List<String> listNameCurrency2 = new ArrayList<String>();
    public static List<String> listCurrencyID2 = new ArrayList<String>();
    /**
     * Identifier of the last record whose Default_School_Currency is "1"; stays empty when none is
     * flagged.
     */
    public static String  defaultCurrency ="";
    /**
     * Copy of the last record whose Base_Currency_Indicator is "1"; empty when none is flagged.
     */
    public static HashMap<String, String> baseCurrencyMap = new HashMap<String, String>();


    /**
     * Each call starts from emptied lists, so the result reflects only the given JSON.
     * Currency_Identifier, Currency_Short_Symbol and Currency_Name are required, since getString
     * throws if they are absent. The other fields fall back to optString's empty string.
     */
    public static void setCurrencyList(String s) {
        try {
            listNameCurrency.clear();
            listShortCurrency.clear();
            listOfCurrency.clear();
            listCurrencyID.clear();
            listNameCurrency2.clear();
            listShortCurrency2.clear();
            listCurrencyID2.clear();
            defaultCurrency="";
            baseCurrencyMap.clear();

            JSONArray jArrayCurrency = new JSONArray(s);
            if (jArrayCurrency.length() > 0) {
                for (int i = 0; i < jArrayCurrency.length(); i++) {
                    HashMap<String, String> hashCurrency = new HashMap<String, String>();

                    JSONObject jsonCurrency = jArrayCurrency.getJSONObject(i);
                    hashCurrency.put("Currency_Identifier", jsonCurrency.getString("Currency_Identifier"));
                    hashCurrency.put("Currency_Short_Symbol", jsonCurrency.getString("Currency_Short_Symbol"));
                    hashCurrency.put("Currency_Name", jsonCurrency.getString("Currency_Name"));
                    hashCurrency.put("School_Identifier", jsonCurrency.optString("School_Identifier"));
                    hashCurrency.put("Default_School_Currency", jsonCurrency.optString("Default_School_Currency"));
                    hashCurrency.put("Base_Currency_Identifier", jsonCurrency.optString("Base_Currency_Identifier"));
                    hashCurrency.put("Base_Currency_Indicator", jsonCurrency.optString("Base_Currency_Indicator"));
                    hashCurrency.put("Currency_Base_Currency_Exchange_Rate", jsonCurrency.optString("Currency_Base_Currency_Exchange_Rate"));

                    listOfCurrency.add(i, hashCurrency);
                    listShortCurrency.add(i, hashCurrency.get("Currency_Short_Symbol"));
                    listNameCurrency.add(i, hashCurrency.get("Currency_Name"));
                    listCurrencyID.add(i, hashCurrency.get("Currency_Identifier"));

                    listShortCurrency2.add(i, hashCurrency.get("Currency_Short_Symbol"));
                    listNameCurrency2.add(i, hashCurrency.get("Currency_Name"));
                    listCurrencyID2.add(i, hashCurrency.get("Currency_Identifier"));

                    if("1".equalsIgnoreCase(hashCurrency.get("Base_Currency_Indicator"))){
                        baseCurrencyMap = new HashMap<>(hashCurrency);
                    }
                    if("1".equalsIgnoreCase(hashCurrency.get("Default_School_Currency"))){
                        defaultCurrency = hashCurrency.get("Currency_Identifier");
                    }


                }
            }
        } catch (Exception e) {
            // Records added before the failing one stay in the lists, and the finally block below
            // still runs.
            e.printStackTrace();
        } finally {
            // Runs even when parsing fails, so the "2" lists always start with the placeholder;
            // with invalid JSON they hold only it.
            listShortCurrency2.add(0, "Currency");
            listNameCurrency2.add(0, "Currency");
            listCurrencyID2.add(0, "Currency");
        }
    }

    /**
     * The response arrives later through the listener, so the static lists are not yet updated
     * when this method returns. On failure nothing changes and the previous lists are kept.
     */
    public static void getCurrency(String schoolID,final Activity c,final UserPreference pref, boolean showProgress) {
        final Map<String, String> httpParams = new HashMap<String, String>();
        String url = Constant.URL + "transaction/currencies?school_id=" + schoolID;
        httpParams.put("url", url);
        httpParams.put("apiName", "getCurrency");
        new ParseController(c, ParseController.HttpMethod.GET, httpParams, showProgress, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The response is saved to the preference cache and parsed from there, then
                    // parsed again directly. Because setCurrencyList empties everything before
                    // filling, the lists end up holding the response's records.
                    pref.setCurrencyCache(response);
                    setCurrencyList(pref.getCurrencyCache());
                    setCurrencyList(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {

            }
        });
    }

    /**
     * Converts every map in place via changeItemCurrency and returns the same list object.
     */
    public ArrayList<HashMap<String, String>> changeListCurrency(ArrayList<HashMap<String, String>> list, List<String> listFormat, String currency) {

        for (int i=0; i< list.size(); i++){
            list.set(i, changeItemCurrency(list.get(i), listFormat, currency));
        }

        return list;
    }

    /**
     * Converts each field named in listFormat from the item's own currency to currencyID, then
     * mutates and returns the same map. The result is amount * exTo / exFrom, where exFrom is the
     * target's rate and exTo is the rate of the item's own currency. Example: the symbol maps to
     * ID A, Foreign_1 is A at 2, Foreign_2 is B at 4, and the target is B. Then exFrom = 4 and
     * exTo = 2, so 100 becomes 100 * 2 / 4 = 50.00.
     */
    public HashMap<String, String> changeItemCurrency(HashMap<String, String> map, List<String> listFormat, String currencyID) {
        // exFrom stays 1 when the target matches none of the three foreign slots.
        double exFrom = 1;
        double exTo = 1;

        if (getText(map.get("Foreign_Currency_Identifier_1")).equalsIgnoreCase(currencyID)) {
            exFrom = Double.valueOf(convertNullToZero(map.get("Foreign_Currency_Identifier_1_Exchange_Rate")));
        } else if (getText(map.get("Foreign_Currency_Identifier_2")).equalsIgnoreCase(currencyID)) {
            exFrom = Double.valueOf(convertNullToZero(map.get("Foreign_Currency_Identifier_2_Exchange_Rate")));
        } else if (getText(map.get("Foreign_Currency_Identifier_3")).equalsIgnoreCase(currencyID)) {
            exFrom = Double.valueOf(convertNullToZero(map.get("Foreign_Currency_Identifier_3_Exchange_Rate")));
        }

        // The item's currency ID is found through its symbol, and indexOf takes the first match.
        // An unknown symbol, or an ID found in no rate slot, gives exTo = 0 and so a zero amount
        // before the fallbacks below.
        if (listShortCurrency.contains(map.get("Currency_Short_Symbol"))) {
            String exFromId = listCurrencyID.get(listShortCurrency.indexOf(map.get("Currency_Short_Symbol")));

             if(getText(map.get("Foreign_Currency_Identifier_1")).equalsIgnoreCase(exFromId)){
                exTo=Double.valueOf(convertNullToZero(map.get("Foreign_Currency_Identifier_1_Exchange_Rate")));
            }else if(getText(map.get("Foreign_Currency_Identifier_2")).equalsIgnoreCase(exFromId)){
                exTo=Double.valueOf(convertNullToZero(map.get("Foreign_Currency_Identifier_2_Exchange_Rate")));
            }else if(getText(map.get("Foreign_Currency_Identifier_3")).equalsIgnoreCase(exFromId)){
                exTo=Double.valueOf(convertNullToZero(map.get("Foreign_Currency_Identifier_3_Exchange_Rate")));
            }else if(getText(map.get("Base_Currency_Identifier")).equalsIgnoreCase(exFromId)){
                exTo=Double.valueOf(convertNullToZero(map.get("Base_Currency_Exchange_Rate")));
            }else{
                exTo = 0.0;
            }

            // Keeps the item's first symbol so later conversions and the fallbacks can restore it.
            if (!map.containsKey("Exchange_Currency_Sym"))
                map.put("Exchange_Currency_Sym", map.get("Currency_Short_Symbol"));


        } else {
            exTo = 0.0;
        }


        for (String s : listFormat) {
            // The original value is saved once per field; a later call on the same map keeps the
            // first saved value.
            if (!map.containsKey("Exchange_Currency_" + s))
                map.put("Exchange_Currency_" + s, map.get(s));
            double am = Double.valueOf(convertNullToZero(map.get(s)));
            double amount = am * exTo / exFrom;
            if (listCurrencyID.contains(currencyID)) {
                map.put("Currency_Short_Symbol", listShortCurrency.get(listCurrencyID.indexOf(currencyID)));
                // A zero result restores the saved amount when the target's symbol equals the
                // saved original symbol. This happens, for example, when the item's own currency
                // appears in no rate slot.
                if (amount == 0.0 && listShortCurrency.get(listCurrencyID.indexOf(currencyID)).equalsIgnoreCase(map.get("Exchange_Currency_Sym"))) {
                    amount = Double.parseDouble(convertNullToZero(map.get("Exchange_Currency_" + s)));
                }
            } else {

                // if no currency is selected, fall back to the original amount
                if (getText(currencyID).trim().equalsIgnoreCase("Currency")) {
                    // The "Currency" placeholder means no currency is chosen, so the saved amount
                    // and symbol are restored. Any other unknown ID keeps the computed amount and
                    // the current symbol.
                    amount = Double.parseDouble(convertNullToZero(map.get("Exchange_Currency_" + s)));
                    map.put("Currency_Short_Symbol", map.get("Exchange_Currency_Sym"));
                }

            }

            // Rounds to nine decimals as text first, then formats with two decimals. The US
            // symbols keep a dot as the separator under any device locale, and the pattern adds no
            // grouping, so 1234.5 becomes "1234.50".
            String BigDecimalString = String.format(Locale.US, "%.9f", amount);
            DecimalFormat f = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
            map.put(s, f.format(Double.parseDouble(BigDecimalString)));

        }

        return map;
    }



    /**
     * Converts through each currency's rate to the base currency: result = amount * fromRate /
     * toRate. Example: 100 with an original rate of 2 and a target rate of 4 gives "50.00". An
     * unknown or zero-rate target gives "0.00", and so does an unknown original. If identifiers
     * repeat, the last matching record's rate is used.
     */
    public String convertAmountByCurrency(String amountOriginal, String originalCurrencyId, String currencyTargetId /* Currency in be exchanged */) {
        double exFrom = 0;
        double exTo = 0;

        for( HashMap<String, String> itemcurrence: listOfCurrency){

            if (getText(itemcurrence.get("Currency_Identifier")).equalsIgnoreCase(currencyTargetId)) {
                exTo = Double.parseDouble(convertNullToZero(itemcurrence.get("Currency_Base_Currency_Exchange_Rate")));
            }

            if (getText(itemcurrence.get("Currency_Identifier")).equalsIgnoreCase(originalCurrencyId)) {
                exFrom = Double.parseDouble(convertNullToZero(itemcurrence.get("Currency_Base_Currency_Exchange_Rate")));
            }
        }


        // Blank, "null" or "-" amounts count as 0.
        double am = Double.parseDouble(convertNullToZero(amountOriginal));

        double amount = exTo == 0 ? 0 : am * exFrom / exTo;

        return String.format(Locale.US, "%.2f", amount);

    }



    /**
     * Converts each Transaction in place via changeTransItem and returns the same list.
     */
    public ArrayList<Transaction> changeTransList(ArrayList<Transaction> list, List<String> listFormat, String currency) {

        for (int i=0; i< list.size(); i++){
            list.set(i, changeTransItem(list.get(i), listFormat, currency));
        }

        return list;
    }

    /**
     * Copies the transaction's currency fields into a map shaped like a currency item and runs
     * changeItemCurrency. It then writes the converted amounts, the symbol and any newly saved
     * originals back to the same Transaction. GL_Item_Amount takes precedence over Amount, and
     * both are read from getAmount.
     */
    public Transaction changeTransItem(Transaction tran, List<String> listFormat, String curID) {
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("Currency_Short_Symbol", tran.getCurrencySymbol());

        map.put("Base_Currency_Identifier", tran.getBaseCurrencyID());
        map.put("Base_Currency_Exchange_Rate", tran.getBaseCurrencyRate());

        map.put("Foreign_Currency_Identifier_1", tran.getExCurrencyID_1());
        map.put("Foreign_Currency_Identifier_1_Exchange_Rate", tran.getExCurrencyRate_1());

        map.put("Foreign_Currency_Identifier_2", tran.getExCurrencyID_2());
        map.put("Foreign_Currency_Identifier_2_Exchange_Rate", tran.getExCurrencyRate_2());

        map.put("Foreign_Currency_Identifier_3", tran.getExCurrencyID_3());
        map.put("Foreign_Currency_Identifier_3_Exchange_Rate", tran.getExCurrencyRate_3());

        // Originals already saved on the transaction go back into the map, so changeItemCurrency
        // reuses them instead of saving the current, possibly converted, values.
        if (getText(tran.getExCurrencySym()).trim().length() > 0)
            map.put("Exchange_Currency_Sym", tran.getExCurrencySym());

        if (listFormat.contains("GL_Item_Amount")) {
            map.put("GL_Item_Amount", String.valueOf(tran.getAmount()));
            if (getText(tran.getExChangeCurrencyGLAmount()).trim().length() > 0)
                map.put("Exchange_Currency_GL_Item_Amount", tran.getExChangeCurrencyGLAmount());


        } else if (listFormat.contains("Amount")) {
            map.put("Amount", String.valueOf(tran.getAmount()));
            if (getText(tran.getExChangeCurrencyAmount()).trim().length() > 0)
               map.put("Exchange_Currency_Amount", tran.getExChangeCurrencyAmount());

        }

        if (listFormat.contains("GL_Item_Amount_Balance")) {
            map.put("GL_Item_Amount_Balance", tran.getItemAmountBalance());
            if (getText(tran.getExChangeCurrencyBalance()).trim().length() > 0)
                map.put("Exchange_Currency_GL_Item_Amount_Balance", tran.getExChangeCurrencyBalance());
        }

        changeItemCurrency(map, listFormat, curID);
        Log.w("map", map.toString());

        // Originals are stored on the transaction only when it has none yet, so the first
        // conversion's inputs survive later conversions.
        if (getText(tran.getExCurrencySym()).trim().length() == 0)
         tran.setExCurrencySym(map.get("Exchange_Currency_Sym"));


        if (listFormat.contains("GL_Item_Amount")){
            tran.setAmount(Double.parseDouble(convertNullToZero(map.get("GL_Item_Amount"))));
            if (getText(tran.getExChangeCurrencyGLAmount()).trim().length() == 0)
                tran.setExChangeCurrencyGLAmount(map.get("Exchange_Currency_GL_Item_Amount"));

        } else if (listFormat.contains("Amount")){
            tran.setAmount(Double.parseDouble(convertNullToZero(map.get("Amount"))));
            if (getText(tran.getExChangeCurrencyAmount()).trim().length() == 0)
                tran.setExChangeCurrencyAmount(map.get("Exchange_Currency_Amount"));
        }

        if (listFormat.contains("GL_Item_Amount_Balance")) {
            tran.setItemAmountBalance(map.get("GL_Item_Amount_Balance"));
            if (getText(tran.getExChangeCurrencyBalance()).trim().length() == 0)
                tran.setExChangeCurrencyBalance(map.get("Exchange_Currency_GL_Item_Amount_Balance"));
        }

        tran.setCurrencySymbol(map.get("Currency_Short_Symbol"));

        return tran;
    }


    /**
     * Maps null, "null" in any case, blank text and "-" to "0" so Double parsing accepts them;
     * other non-numeric text still throws NumberFormatException.
     */
    private String convertNullToZero(String s) {
        if (s  == null || s.equalsIgnoreCase("null") || s.trim().length() == 0 || s.equalsIgnoreCase("-") || s.equalsIgnoreCase("")) {
            s = "0";
        }
        return s;
    }

    /**
     * Maps null, "null" and blank text to "" so equalsIgnoreCase can be called on the result.
     */
    private String getText(String s) {
        if (s  == null || s.equalsIgnoreCase("null") || s.trim().length() == 0) {
            s = "";
        }
        return s;
    }
}
