package com.telvavan.infoviewsims.dialog;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Shows one student-behaviour record for ReviewStudentBehaviorFragment (request code 101): the
 * behaviour, its points and details, and any disciplinary action. Read only: it sends no result
 * back.
 */
public class BehaviorReviewDialogFragment extends RecordDetailsDialog {

    /**
     * The last tapped behaviour row, assigned by the caller before show(). Keys read:
     * Behavior_Type, Behavior_Datetime, Behavior_Point, Bahavior_Details, Disciplinary_Action,
     * Disciplinary_Datetime.
     */
    public static HashMap<String, String> map;

    @Override
    protected HashMap<String, String> record() {
        return map;
    }

    @Override
    protected void addRows(LayoutInflater inflater, LinearLayout llItems) {
        addDetailRow(inflater, llItems, "Behaviour", getTextDesk(map.get("Behavior_Type")));
        addDetailRow(inflater, llItems, "Date", getTextDesk(Utils.getDateForAPP(map.get("Behavior_Datetime"))));
        addDetailRow(inflater, llItems, "Points", getTextDesk(map.get("Behavior_Point")));
        addDetailRow(inflater, llItems, "Details", getTextDesk(map.get("Bahavior_Details")));
        addDetailRow(inflater, llItems, "Disciplinary action", getTextDesk(map.get("Disciplinary_Action")));
        addDetailRow(inflater, llItems, "Action date", getTextDesk(Utils.getDateForAPP(map.get("Disciplinary_Datetime"))));
    }
}
