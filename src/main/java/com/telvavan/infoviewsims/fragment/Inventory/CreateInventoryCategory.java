/*
 * Shows the category form, keeps its header in step with the typed name, checks the name and
 * description, and passes the JSON body to the shared save of CreateInventoryRecord with the path
 * inventory_category. onCreateView sets pref and binds the inherited views in initUI before
 * initBranches runs, because both the name watcher and the save use them.
 */
package com.telvavan.infoviewsims.fragment.Inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.utils.Utils;

import org.json.JSONObject;

/**
 * Creates a new inventory category (name and description) for one or more branches. Uses the
 * same form as UpdateInventoryCategory.
 */
public class CreateInventoryCategory extends CreateInventoryRecord {

    private TextView tvTitle;
    private TextInputEditText edtName, edtDesc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        View view = inflater.inflate(R.layout.create_category, container, false);
        pref = new UserPreference(getActivity());
        initUI(view);
        initBranches();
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

        // The header reads "New" while the name is empty.
        watchName(edtName, "New");

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are trimmed, so text of only spaces is refused; the name is checked
                // first, so with both empty only its toast shows.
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
            // The school id text is sent as a number; a non-numeric id throws, the exception is
            // only logged, and nothing is sent.
            obj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            obj.put("status", "Active");
            obj.put("Created_By", pref.getName());
            // save may show the branch dialog and return at once; the POSTs are then sent from
            // that dialog.
            save(obj, "inventory_category");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
