/*
 * Orders household rows by student count: each Num_Of_Students string, written by the report as a
 * whole number, is parsed to a Double and passed with the report's live asc_desc flag to
 * Utils.sortDouble.
 */
package com.telvavan.infoviewsims.fragment.administration;

import com.telvavan.infoviewsims.utils.Utils;

import java.util.Comparator;
import java.util.HashMap;

class StudentCountComparator implements Comparator<HashMap<String, String>> {

    private final HouseHoldReport fragment;

    public StudentCountComparator(HouseHoldReport fragment) {
        this.fragment = fragment;
    }

    @Override
    public int compare(HashMap<String, String> stringStringHashMap, HashMap<String, String> t1) {

        return Utils.sortDouble(Double.valueOf(stringStringHashMap.get("Num_Of_Students")), Double.valueOf(t1.get("Num_Of_Students")), fragment.asc_desc);
    }
}
