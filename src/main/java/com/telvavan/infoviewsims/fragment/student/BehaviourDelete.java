package com.telvavan.infoviewsims.fragment.student;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the behaviour records handed over by ReviewStudentBehaviorFragment with a checkbox each,
 * and deletes the checked ones after confirmation.
 */
public class BehaviourDelete extends BaseFragment {

    /**
     * Set by ReviewStudentBehaviorFragment before this screen is committed. Each map holds Date,
     * Behaviour, Behaviour_Details, Behaviour_Identifier and isChecked ("true"/"false").
     */
    public static ArrayList<HashMap<String, String>> listOfDeleteBehaviour = new ArrayList<>();

    private LinearLayout llBehaviour;
    private CheckBox chkSelectAll;
    private UserPreference pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.behaviourdelete, container, false);
        pref = new UserPreference(getActivity());
        llBehaviour = (LinearLayout) view.findViewById(R.id.llbehaviour);
        chkSelectAll = (CheckBox) view.findViewById(R.id.chkselectall);
        setTitle(getString(R.string.behavior_detail));

        chkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                for (HashMap<String, String> map : listOfDeleteBehaviour) {
                    map.put("isChecked", String.valueOf(isChecked));
                }
                setData();
            }
        });

        view.findViewById(R.id.btndelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        setData();
        return view;
    }

    /**
     * One row per record. Each row's checkbox writes isChecked back into its map.
     */
    private void setData() {
        llBehaviour.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfDeleteBehaviour.size(); i++) {
            final HashMap<String, String> map = listOfDeleteBehaviour.get(i);
            View row = inflater.inflate(R.layout.rowbehaviourdelete, llBehaviour, false);
            TextView tvDate = (TextView) row.findViewById(R.id.tvdate);
            TextView tvBehaviour = (TextView) row.findViewById(R.id.tvbehaviour);
            TextView tvDetails = (TextView) row.findViewById(R.id.tvdetails);
            CheckBox chkBehaviour = (CheckBox) row.findViewById(R.id.chkbehaviour);

            tvDate.setText(Utils.getDateForAPP(map.get("Date")));
            tvBehaviour.setText(map.get("Behaviour"));
            tvDetails.setText(map.get("Behaviour_Details"));
            chkBehaviour.setChecked("true".equalsIgnoreCase(map.get("isChecked")));
            chkBehaviour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    map.put("isChecked", String.valueOf(isChecked));
                }
            });
            llBehaviour.addView(row);
        }
    }

    private void confirmDelete() {
        final ArrayList<String> listOfIds = new ArrayList<>();
        for (HashMap<String, String> map : listOfDeleteBehaviour) {
            if ("true".equalsIgnoreCase(map.get("isChecked")))
                listOfIds.add(map.get("Behaviour_Identifier"));
        }
        if (listOfIds.size() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select_onerecord));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.alert));
        builder.setMessage("You are about to delete the selected behaviour record(s).\nAre you sure you want to delete these records?");
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                deleteBehaviour(listOfIds);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Body sent as, for example, {"Behavior_Discipline_Identifier":[12,15]}. Deleted rows are
     * removed from the list once the server answers.
     */
    private void deleteBehaviour(final ArrayList<String> listOfIds) {
        try {
            JSONArray arrIds = new JSONArray();
            for (String id : listOfIds) {
                arrIds.put(Integer.valueOf(id));
            }
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("Behavior_Discipline_Identifier", arrIds);

            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "behavior_discipline?" + userActivityLogUrl(pref.getUserId(), "Student Management", "Delete Student Behavior"));
            map.put("body", jsonBody.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    displaySuccessAlert(result);
                    if (isAdded()) {
                        Iterator<HashMap<String, String>> iterator = listOfDeleteBehaviour.iterator();
                        while (iterator.hasNext()) {
                            if (listOfIds.contains(iterator.next().get("Behaviour_Identifier")))
                                iterator.remove();
                        }
                        setData();
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
