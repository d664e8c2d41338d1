/*
 * Holds the state and steps shared by the create forms: the branch list with its check flags, the
 * header that follows the typed name, and the save. save either sends one POST at once or first
 * shows a branch dialog whose close button sends one POST per checked branch. submit counts the
 * answers in shared fields and, after the last one, shows a single success or error alert and
 * leaves the screen on success. Subclasses must set pref and the three TextViews before calling
 * watchName or save, and call initBranches so the branch list is filled.
 */
package com.telvavan.infoviewsims.fragment.Inventory;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The common part of CreateInventoryCategory and CreateInventoryItem: the header that follows the
 * typed name, and the save, which asks which branches the new record is for (as the Update screens
 * do) and sends one POST per checked branch, or a single POST.
 */
public abstract class CreateInventoryRecord extends BaseFragment {

    protected UserPreference pref;
    protected TextView tvSave, tvItemName, tvColor;
    /**
     * Shallow copy of SchoolBranch.listOfBranch: the list is new but the maps are the same
     * objects, so their ischecked flags are shared with it.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>();
    /**
     * How many branch POSTs were sent and how many have answered; the answer that makes the two
     * counts equal is the last one.
     */
    private int selectedBranches = 0, submittedBranchItems = 0;
    /**
     * The last failure message among the branch POSTs, or null when none failed.
     */
    private String failedResult;

    /** Takes the school's branches, every one unchecked. */
    protected void initBranches() {
        listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
        for (HashMap<String, String> branch : listOfBranch) {
            branch.put("ischecked", "false");
        }
    }

    /**
     * While a name is typed the save button turns blue and the header shows the name (up to nine
     * characters; its first one or two also as the badge). An empty name shows newName.
     */
    protected void watchName(TextInputEditText edtName, final String newName) {
        edtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // Only a name of nothing but spaces counts as empty, yet the length checks below
                // use the untrimmed text.
                if (str.trim().length() > 0) {
                    tvSave.setBackgroundColor(getResources().getColor(R.color.head_bottom_blue_color));
                    tvSave.setTextColor(getResources().getColor(R.color.whitecolor));
                    // One or two characters set both the badge and the name; three to nine set
                    // only the name, so the badge keeps its two-character value; from ten on
                    // nothing changes. Typing "Pencil box" ends with badge "Pe" and name "Pencil
                    // bo".
                    if (str.length() == 1 || str.length() == 2) {
                        tvColor.setText(str);
                        tvItemName.setText(str);
                    } else if (str.length() < 10) {
                        tvItemName.setText(str);
                    }
                } else {
                    // An empty name greys the save button and restores newName; the button stays
                    // clickable, and the subclass checks the fields itself.
                    tvSave.setBackgroundColor(getResources().getColor(R.color.gray));
                    tvSave.setTextColor(getResources().getColor(R.color.gray1));
                    tvColor.setText("");
                    tvItemName.setText(newName);
                }
            }
        });
    }

    /** Called on each successful POST. */
    protected void onSaved() {
    }

    /**
     * Saves the record body to path (after Constant.URL): asks for the branches and sends one POST
     * per checked branch (or one without a branch when none is checked), or sends a single POST.
     */
    protected void save(final JSONObject obj, final String path) throws JSONException {
        // The dialog appears when there is at least one branch and the employee's branch count is
        // not exactly 1; with exactly one, the record goes to the first branch without asking.
        if (listOfBranch.size() >= 1 && SchoolBranch.totalEmployeeBranches != 1) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.inventorybranchdialog);
            LinearLayout llayout = dialog.findViewById(R.id.llayout);
            llayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < listOfBranch.size(); i++) {
                final View view = inflater.inflate(R.layout.rowinventorybranchdialog, llayout, false);
                // The row index is kept as the tag so the click handler can find the branch map to
                // flag.
                view.setTag(i);
                HashMap<String, String> rowData = listOfBranch.get(i);
                TextView tvbranch = view.findViewById(R.id.tvbranch);
                CheckBox chk = view.findViewById(R.id.rbchk);
                View topview = view.findViewById(R.id.topview);
                if (i == 0)
                    topview.setVisibility(View.VISIBLE);
                tvbranch.setText(rowData.get("Branch_Name"));
                // Ticks from an earlier opening of the dialog on this screen show again, since
                // they are kept until a save fully succeeds.
                chk.setChecked("true".equalsIgnoreCase(rowData.get("ischecked")));
                chk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) view.getTag();
                        listOfBranch.get(position).put("ischecked", String.valueOf(((CheckBox) v).isChecked()));
                    }
                });
                llayout.addView(view);
            }
            dialog.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back image closes the dialog and starts the save; the counters are reset
                    // first because they decide when the last answer has come.
                    dialog.dismiss();
                    selectedBranches = 0;
                    submittedBranchItems = 0;
                    failedResult = null;
                    for (HashMap<String, String> rowData : listOfBranch) {
                        if ("true".equalsIgnoreCase(rowData.get("ischecked")))
                            selectedBranches++;
                    }
                    if (selectedBranches == 0) {
                        // With no branch ticked, one POST is sent without a Branch_Identifier and
                        // handled as a single save.
                        submit(path, obj.toString(), true);
                    } else {
                        for (HashMap<String, String> rowData : listOfBranch) {
                            if ("true".equalsIgnoreCase(rowData.get("ischecked"))) {
                                try {
                                    // The same body is reused: each POST takes its text right
                                    // after its branch is set, so with branches 3 and 5 ticked the
                                    // two bodies carry 3 and 5.
                                    obj.put("Branch_Identifier", rowData.get("Branch_Identifier"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                submit(path, obj.toString(), false);
                            }
                        }
                    }
                }
            });
            dialog.show();
        } else {
            if (SchoolBranch.totalEmployeeBranches == 1) {
                // With exactly one employee branch, the first listed branch is used.
                obj.put("Branch_Identifier", listOfBranch.get(0).get("Branch_Identifier"));
            }
            submit(path, obj.toString(), true);
        }
    }

    /**
     * POSTs one record. With several branches the success alert and the return to the list wait
     * for the last answer.
     */
    private void submit(String path, String body, final boolean single) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + path);
        params.put("body", body);
        new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // Counted before the check, so with three branches the third answer of either kind
                // closes the round; a single save ignores the counters, so they need no reset on
                // that path.
                submittedBranchItems++;
                onSaved();
                if (single || selectedBranches == submittedBranchItems) {
                    // If any branch failed, the error is shown instead of the success and the
                    // screen stays open; after answers ok, failed, ok for three branches, the
                    // third one reports the failure.
                    if (!single && failedResult != null) {
                        displayErrorAlert(failedResult);
                        return;
                    }
                    // Flags are cleared only after a full success, so a failed round keeps the
                    // ticks for another try.
                    for (HashMap<String, String> rowData : listOfBranch) {
                        rowData.put("ischecked", "false");
                    }
                    displaySuccessAlert(result);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onFailed(String result) {
                failedResult = result;
                submittedBranchItems++;
                // A single save shows its error at once; a branch save waits for the last answer,
                // which may be a success that then reports this failure.
                if (single || selectedBranches == submittedBranchItems) {
                    displayErrorAlert(result);
                }
            }
        });
    }
}
