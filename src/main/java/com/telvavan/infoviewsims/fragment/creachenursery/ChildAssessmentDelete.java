package com.telvavan.infoviewsims.fragment.creachenursery;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.DeleteRecordsFragment;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the child assessment records handed over by ChildAssessmentReview or
 * CrecheAssessmentReview (all loaded records of the chosen assessment type), each with a checkbox,
 * and deletes the checked ones after confirmation.
 */
public class ChildAssessmentDelete extends DeleteRecordsFragment {

    /**
     * Set by the review screens before this screen is committed. Each map holds the assessment row
     * (Frist_Name, Last_Name, Development_Category, Development_Category_Assessment, Rating,
     * Assessment_Date, Assessment_Type, Development_Assessment_Identifier, ...).
     */
    public static ArrayList<HashMap<String, String>> listOfRecords = new ArrayList<>();

    public ChildAssessmentDelete() {
        super(R.layout.childassessmentdelete, R.id.llrecords, R.layout.rowchildassessmentdelete, "isDeleteChecked",
                "Development_Assessment_Identifier", "Development_Assessment_Identifier", R.string.select_onerecord);
    }

    @Override
    protected ArrayList<HashMap<String, String>> getRecords() {
        return listOfRecords;
    }

    @Override
    protected String getScreenTitle() {
        return "Delete Child Assessment";
    }

    /**
     * Every record starts checked: the review screen handed over the records it means to delete,
     * and the user can uncheck the ones to keep.
     */
    @Override
    protected void initChecks(CheckBox chkSelectAll) {
        for (HashMap<String, String> map : listOfRecords) {
            map.put("isDeleteChecked", "true");
        }
        chkSelectAll.setChecked(true);
    }

    @Override
    protected CheckBox setRow(View row, HashMap<String, String> map) {
        ((TextView) row.findViewById(R.id.tvstudent)).setText(getText(map.get("Frist_Name")) + " " + getText(map.get("Last_Name")));
        ((TextView) row.findViewById(R.id.tvcategory)).setText(getTextDesk(map.get("Development_Category")) + " - " + getTextDesk(map.get("Development_Category_Assessment")));
        ((TextView) row.findViewById(R.id.tvrating)).setText(getTextDesk(map.get("Rating")) + " (" + getTextDesk(map.get("Assessment_Type")) + ")");
        ((TextView) row.findViewById(R.id.tvdate)).setText(getTextDesk(Utils.getDateForAPP(map.get("Assessment_Date"))));
        return (CheckBox) row.findViewById(R.id.chkrecord);
    }

    @Override
    protected String getConfirmMessage(int count) {
        return "You are about to delete " + count + " child assessment record(s).\nAre you sure you want to delete these records?";
    }

    /** Body sent as, for example, {"Development_Assessment_Identifier":[12,15]}. */
    @Override
    protected String getDeleteUrl() {
        return Constant.URL + "child/assessment?" + userActivityLogUrl(pref.getUserId(), "CrecheNursery Management", "Delete Child Assessment");
    }
}
