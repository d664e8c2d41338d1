package com.telvavan.infoviewsims.fragment.teacher;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;

/**
 * Edits one teacher's personal record. The caller sets map (the teacher row; it must carry
 * Teacher_Identifier) before committing. The record is loaded with GET teacher/profile and saved
 * with PUT teacher/profile (see UpdateEmployee).
 */
public class UpdateTeacher extends UpdateEmployee {

    public UpdateTeacher() {
        super(R.string.teacher, "Teacher_Identifier", "teacher/profile");
    }

    @Override
    protected String getLoadUrl() {
        return Constant.URL + "teacher/profile?teacher_id=" + map.get("Teacher_Identifier");
    }
}
