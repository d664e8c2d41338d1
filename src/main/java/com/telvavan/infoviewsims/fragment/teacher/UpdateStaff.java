package com.telvavan.infoviewsims.fragment.teacher;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;

/**
 * Edits one staff member's personal record. The caller sets map (the staff row; it must carry
 * Staff_Identifier) before committing. The record is loaded with GET staff and saved with PUT staff
 * (see UpdateEmployee).
 */
public class UpdateStaff extends UpdateEmployee {

    public UpdateStaff() {
        super(R.string.staff, "Staff_Identifier", "staff");
    }

    @Override
    protected String getLoadUrl() {
        return Constant.URL + "staff?staff_id=" + map.get("Staff_Identifier") + "&school_id=" + pref.getSchoolId() + "&detail=1";
    }
}
