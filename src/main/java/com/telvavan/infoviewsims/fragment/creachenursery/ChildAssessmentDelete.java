package com.telvavan.infoviewsims.fragment.creachenursery;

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
 * Lists the child assessment records handed over by ChildAssessmentReview or
 * CrecheAssessmentReview (all loaded records of the chosen assessment type), each with a checkbox,
 * and deletes the checked ones after confirmation.
 */
public class ChildAssessmentDelete extends BaseFragment {

    /**
     * Set by the review screens before this screen is committed. Each map holds the assessment row
     * (Frist_Name, Last_Name, Development_Category, Development_Category_Assessment, Rating,
     * Assessment_Date, Assessment_Type, Development_Assessment_Identifier, ...).
     */
    public static ArrayList<HashMap<String, String>> listOfRecords = new ArrayList<>();

    private LinearLayout llRecords;
    private UserPreference pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.childassessmentdelete, container, false);
        pref = new UserPreference(getActivity());
        llRecords = (LinearLayout) view.findViewById(R.id.llrecords);
        CheckBox chkSelectAll = (CheckBox) view.findViewById(R.id.chkselectall);
        setTitle("Delete Child Assessment");

        // Every record starts checked: the review screen handed over the records it means to
        // delete, and the user can uncheck the ones to keep.
        for (HashMap<String, String> map : listOfRecords) {
            map.put("isDeleteChecked", "true");
        }
        chkSelectAll.setChecked(true);
        chkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                for (HashMap<String, String> map : listOfRecords) {
                    map.put("isDeleteChecked", String.valueOf(isChecked));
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

    private void setData() {
        llRecords.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final HashMap<String, String> map : listOfRecords) {
            View row = inflater.inflate(R.layout.rowchildassessmentdelete, llRecords, false);
            TextView tvStudent = (TextView) row.findViewById(R.id.tvstudent);
            TextView tvCategory = (TextView) row.findViewById(R.id.tvcategory);
            TextView tvRating = (TextView) row.findViewById(R.id.tvrating);
            TextView tvDate = (TextView) row.findViewById(R.id.tvdate);
            CheckBox chkRecord = (CheckBox) row.findViewById(R.id.chkrecord);

            tvStudent.setText(getText(map.get("Frist_Name")) + " " + getText(map.get("Last_Name")));
            tvCategory.setText(getTextDesk(map.get("Development_Category")) + " - " + getTextDesk(map.get("Development_Category_Assessment")));
            tvRating.setText(getTextDesk(map.get("Rating")) + " (" + getTextDesk(map.get("Assessment_Type")) + ")");
            tvDate.setText(getTextDesk(Utils.getDateForAPP(map.get("Assessment_Date"))));
            chkRecord.setChecked("true".equalsIgnoreCase(map.get("isDeleteChecked")));
            chkRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    map.put("isDeleteChecked", String.valueOf(isChecked));
                }
            });
            llRecords.addView(row);
        }
    }

    private void confirmDelete() {
        final ArrayList<String> listOfIds = new ArrayList<>();
        for (HashMap<String, String> map : listOfRecords) {
            if ("true".equalsIgnoreCase(map.get("isDeleteChecked")))
                listOfIds.add(map.get("Development_Assessment_Identifier"));
        }
        if (listOfIds.size() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select_onerecord));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.alert));
        builder.setMessage("You are about to delete " + listOfIds.size() + " child assessment record(s).\nAre you sure you want to delete these records?");
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                deleteRecords(listOfIds);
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
     * Body sent as, for example, {"Development_Assessment_Identifier":[12,15]}. Deleted rows leave
     * the list once the server answers.
     */
    private void deleteRecords(final ArrayList<String> listOfIds) {
        try {
            JSONArray arrIds = new JSONArray();
            for (String id : listOfIds) {
                arrIds.put(Integer.valueOf(id));
            }
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("Development_Assessment_Identifier", arrIds);

            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "child/assessment?" + userActivityLogUrl(pref.getUserId(), "CrecheNursery Management", "Delete Child Assessment"));
            map.put("body", jsonBody.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    displaySuccessAlert(result);
                    if (isAdded()) {
                        Iterator<HashMap<String, String>> iterator = listOfRecords.iterator();
                        while (iterator.hasNext()) {
                            if (listOfIds.contains(iterator.next().get("Development_Assessment_Identifier")))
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
