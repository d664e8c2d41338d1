package com.telvavan.infoviewsims.fragment.student;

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
 * Lists the behaviour records handed over by ReviewStudentBehaviorFragment with a checkbox each,
 * and deletes the checked ones after confirmation.
 */
public class BehaviourDelete extends DeleteRecordsFragment {

    /**
     * Set by ReviewStudentBehaviorFragment before this screen is committed. Each map holds Date,
     * Behaviour, Behaviour_Details, Behaviour_Identifier and isChecked ("true"/"false").
     */
    public static ArrayList<HashMap<String, String>> listOfDeleteBehaviour = new ArrayList<>();

    public BehaviourDelete() {
        super(R.layout.behaviourdelete, R.id.llbehaviour, R.layout.rowbehaviourdelete, "isChecked",
                "Behaviour_Identifier", "Behavior_Discipline_Identifier", R.string.select_onerecord);
    }

    @Override
    protected ArrayList<HashMap<String, String>> getRecords() {
        return listOfDeleteBehaviour;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.behavior_detail);
    }

    @Override
    protected CheckBox setRow(View row, HashMap<String, String> map) {
        ((TextView) row.findViewById(R.id.tvdate)).setText(Utils.getDateForAPP(map.get("Date")));
        ((TextView) row.findViewById(R.id.tvbehaviour)).setText(map.get("Behaviour"));
        ((TextView) row.findViewById(R.id.tvdetails)).setText(map.get("Behaviour_Details"));
        return (CheckBox) row.findViewById(R.id.chkbehaviour);
    }

    @Override
    protected String getConfirmMessage(int count) {
        return "You are about to delete the selected behaviour record(s).\nAre you sure you want to delete these records?";
    }

    /** Body sent as, for example, {"Behavior_Discipline_Identifier":[12,15]}. */
    @Override
    protected String getDeleteUrl() {
        return Constant.URL + "behavior_discipline?" + userActivityLogUrl(pref.getUserId(), "Student Management", "Delete Student Behavior");
    }
}
