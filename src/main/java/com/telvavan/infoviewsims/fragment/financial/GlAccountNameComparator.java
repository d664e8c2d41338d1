/*
 * Orders maps of account fields by their GL_Account_Name values, using case-sensitive
 * String.compareTo on the first map's value, so that value must be present.
 */
package com.telvavan.infoviewsims.fragment.financial;

import java.util.Comparator;
import java.util.HashMap;

class GlAccountNameComparator implements Comparator<HashMap<String, String>> {
    final RecordExpenseFragment owner;

    GlAccountNameComparator(RecordExpenseFragment recordExpenseFragment) {
        this.owner = recordExpenseFragment;
    }

    @Override
    public int compare(HashMap<String, String> paramsFirst, HashMap<String, String> paramsSecond) {
        return paramsFirst.get("GL_Account_Name").compareTo(paramsSecond.get("GL_Account_Name"));
    }
}
