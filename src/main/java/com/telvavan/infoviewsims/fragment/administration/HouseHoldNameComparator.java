/*
 * Orders household rows by their House_Hold_Name entry, passing both names and the report's
 * current asc_desc flag to Utils.sortString, so the direction is read anew on every comparison.
 */
package com.telvavan.infoviewsims.fragment.administration;

import com.telvavan.infoviewsims.utils.Utils;

import java.util.Comparator;
import java.util.HashMap;

class HouseHoldNameComparator implements Comparator<HashMap<String, String>> {

    private final HouseHoldReport fragment;

    public HouseHoldNameComparator(HouseHoldReport fragment) {
        this.fragment = fragment;
    }

    @Override
    public int compare(HashMap<String, String> stringStringHashMap, HashMap<String, String> t1) {

        return Utils.sortString(stringStringHashMap.get("House_Hold_Name"), t1.get("House_Hold_Name"), fragment.asc_desc);
    }
}
