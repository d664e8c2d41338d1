package com.telvavan.infoviewsims.fragment.Inventory;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Creates a new inventory category (name and description) for one or more branches. Uses the
 * same form as UpdateInventoryCategory.
 */
public class CreateInventoryCategory extends BaseFragment {

    private UserPreference pref;
    private TextView tvSave, tvItemName, tvTitle, tvColor;
    private TextInputEditText edtName, edtDesc;
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>();
    private int selectedBranches = 0;
    private int submittedBranchItems = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        View view = inflater.inflate(R.layout.create_category, container, false);
        pref = new UserPreference(getActivity());
        initUI(view);
        listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
        for (HashMap<String, String> map : listOfBranch) {
            map.put("ischecked", "false");
        }
        return view;
    }

    private void initUI(View view) {
        tvSave = view.findViewById(R.id.tvsave);
        tvItemName = view.findViewById(R.id.tvnewitem);
        tvTitle = view.findViewById(R.id.tvheader1);
        tvColor = view.findViewById(R.id.tvcolor);
        edtName = view.findViewById(R.id.edtname);
        edtDesc = view.findViewById(R.id.edtdesc);

        tvTitle.setText("Create Category");
        tvSave.setText(getString(R.string.save));
        tvItemName.setText("New");

        edtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputCode = editable.toString();
                if (inputCode.trim().length() > 0) {
                    tvSave.setBackgroundColor(getResources().getColor(R.color.head_bottom_blue_color));
                    tvSave.setTextColor(getResources().getColor(R.color.whitecolor));
                    if (inputCode.length() == 1 || inputCode.length() == 2) {
                        tvColor.setText(inputCode);
                        tvItemName.setText(inputCode);
                    }
                    if (inputCode.length() < 10) {
                        tvItemName.setText(inputCode);
                    }
                } else {
                    tvSave.setBackgroundColor(getResources().getColor(R.color.gray));
                    tvSave.setTextColor(getResources().getColor(R.color.gray1));
                    tvColor.setText("");
                    tvItemName.setText("New");
                }
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edtName.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(), "Enter Category Name");
                } else if (edtDesc.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(), "Enter Category Description");
                } else {
                    callApi();
                }
            }
        });

        view.findViewById(R.id.imgclearbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Builds the category body, then asks which branches to create it for (one POST per checked
     * branch) or sends a single POST.
     */
    private void callApi() {
        try {
            final JSONObject obj = new JSONObject();
            obj.put("category_name", edtName.getText().toString().trim());
            obj.put("category_description", edtDesc.getText().toString().trim());
            obj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            obj.put("status", "Active");
            obj.put("Created_By", pref.getName());

            if (listOfBranch.size() >= 1 && SchoolBranch.totalEmployeeBranches != 1) {
                final Dialog branchDialog = new Dialog(getActivity());
                branchDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                branchDialog.setContentView(R.layout.inventorybranchdialog);
                LinearLayout llayout1 = (LinearLayout) branchDialog.findViewById(R.id.llayout);
                llayout1.removeAllViews();
                LayoutInflater inflater1 = LayoutInflater.from(getActivity());
                for (int i = 0; i < listOfBranch.size(); i++) {
                    final View rows = inflater1.inflate(R.layout.rowinventorybranchdialog, llayout1, false);
                    rows.setTag(i);
                    HashMap<String, String> items = listOfBranch.get(i);
                    TextView tvbranch = (TextView) rows.findViewById(R.id.tvbranch);
                    CheckBox checkbox = (CheckBox) rows.findViewById(R.id.rbchk);
                    View topview = rows.findViewById(R.id.topview);
                    if (i == 0) {
                        topview.setVisibility(View.VISIBLE);
                    }
                    tvbranch.setText(items.get("Branch_Name"));
                    checkbox.setChecked("true".equalsIgnoreCase(items.get("ischecked")));
                    checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int tag = (int) rows.getTag();
                            listOfBranch.get(tag).put("ischecked", String.valueOf(((CheckBox) view).isChecked()));
                        }
                    });
                    llayout1.addView(rows);
                }

                branchDialog.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        branchDialog.dismiss();
                        selectedBranches = 0;
                        submittedBranchItems = 0;
                        for (HashMap<String, String> items : listOfBranch) {
                            if ("true".equalsIgnoreCase(items.get("ischecked")))
                                selectedBranches++;
                        }
                        if (selectedBranches == 0) {
                            submitCategory(obj.toString(), true);
                        } else {
                            for (HashMap<String, String> items : listOfBranch) {
                                if ("true".equalsIgnoreCase(items.get("ischecked"))) {
                                    try {
                                        obj.put("Branch_Identifier", items.get("Branch_Identifier"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    submitCategory(obj.toString(), false);
                                }
                            }
                        }
                    }
                });
                branchDialog.show();
            } else {
                if (SchoolBranch.totalEmployeeBranches == 1) {
                    obj.put("Branch_Identifier", listOfBranch.get(0).get("Branch_Identifier"));
                }
                submitCategory(obj.toString(), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs one category record. With several branches the alert and the return to the list wait
     * for the last answer.
     */
    private void submitCategory(String body, final boolean single) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "inventory_category");
        map.put("body", body);
        new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                submittedBranchItems++;
                if (single || selectedBranches == submittedBranchItems) {
                    for (HashMap<String, String> items : listOfBranch) {
                        items.put("ischecked", "false");
                    }
                    displaySuccessAlert(response);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onFailed(String result) {
                submittedBranchItems++;
                if (single || selectedBranches == submittedBranchItems) {
                    displayErrorAlert(result);
                }
            }
        });
    }
}
