package com.telvavan.infoviewsims.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The common part of the screens that delete records a review screen handed over (AttendanceDelete,
 * BehaviourDelete, ChildAssessmentDelete): one row per record with a checkbox, a select-all box,
 * and a delete button that after confirmation sends the checked records' identifiers in one
 * DELETE. The subclass names its layouts and keys, fills a row, and gives the title, the
 * confirmation and the URL.
 */
public abstract class DeleteRecordsFragment extends BaseFragment {

    protected UserPreference pref;
    private LinearLayout llRecords;
    private final int layout, listId, rowLayout, nothingChecked;
    private final String checkKey, idKey, bodyKey;

    /**
     * @param layout the screen's layout
     * @param listId the LinearLayout the rows go into
     * @param rowLayout one row's layout
     * @param checkKey the record key a row's checkbox writes ("true"/"false")
     * @param idKey the record key of the identifier
     * @param bodyKey the key of the identifiers' array in the DELETE body
     * @param nothingChecked the string resource shown when no record is checked
     */
    protected DeleteRecordsFragment(int layout, int listId, int rowLayout, String checkKey, String idKey,
                                    String bodyKey, int nothingChecked) {
        this.layout = layout;
        this.listId = listId;
        this.rowLayout = rowLayout;
        this.checkKey = checkKey;
        this.idKey = idKey;
        this.bodyKey = bodyKey;
        this.nothingChecked = nothingChecked;
    }

    /** The records handed over by the review screen. */
    protected abstract ArrayList<HashMap<String, String>> getRecords();

    protected abstract String getScreenTitle();

    /** Fills one row from its record and returns the row's checkbox. */
    protected abstract CheckBox setRow(View row, HashMap<String, String> map);

    protected abstract String getConfirmMessage(int count);

    /** The DELETE request's full URL. */
    protected abstract String getDeleteUrl();

    /** Called once before the rows are first shown, while the select-all box has no listener. */
    protected void initChecks(CheckBox chkSelectAll) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(layout, container, false);
        pref = new UserPreference(getActivity());
        llRecords = (LinearLayout) view.findViewById(listId);
        CheckBox chkSelectAll = (CheckBox) view.findViewById(R.id.chkselectall);
        setTitle(getScreenTitle());
        initChecks(chkSelectAll);

        chkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                for (HashMap<String, String> map : getRecords()) {
                    map.put(checkKey, String.valueOf(isChecked));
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
     * One row per record. Each row's checkbox writes checkKey back into its map.
     */
    private void setData() {
        llRecords.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final HashMap<String, String> map : getRecords()) {
            View row = inflater.inflate(rowLayout, llRecords, false);
            CheckBox chkRecord = setRow(row, map);
            chkRecord.setChecked("true".equalsIgnoreCase(map.get(checkKey)));
            chkRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    map.put(checkKey, String.valueOf(isChecked));
                }
            });
            llRecords.addView(row);
        }
    }

    private void confirmDelete() {
        final ArrayList<String> listOfIds = new ArrayList<>();
        for (HashMap<String, String> map : getRecords()) {
            if ("true".equalsIgnoreCase(map.get(checkKey)))
                listOfIds.add(map.get(idKey));
        }
        if (listOfIds.size() == 0) {
            Utils.showToast(getActivity(), getString(nothingChecked));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.alert));
        builder.setMessage(getConfirmMessage(listOfIds.size()));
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
     * Body sent as, for example, {"Attendance_Identifier":[12,15]}. Deleted rows are removed from
     * the list once the server answers.
     */
    private void deleteRecords(final ArrayList<String> listOfIds) {
        try {
            JSONArray arrIds = new JSONArray();
            for (String id : listOfIds) {
                arrIds.put(Integer.valueOf(id));
            }
            JSONObject jsonBody = new JSONObject();
            jsonBody.put(bodyKey, arrIds);

            Map<String, String> map = new HashMap<>();
            map.put("url", getDeleteUrl());
            map.put("body", jsonBody.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    displaySuccessAlert(result);
                    if (isAdded()) {
                        Iterator<HashMap<String, String>> iterator = getRecords().iterator();
                        while (iterator.hasNext()) {
                            if (listOfIds.contains(iterator.next().get(idKey)))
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
