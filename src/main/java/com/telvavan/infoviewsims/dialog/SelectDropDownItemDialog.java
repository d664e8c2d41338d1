package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list. The caller fills listOfItems, names the field that receives the choice with
 * setDropDownToDisplay or setEditTextToDisplay and shows the dialog. The chosen text is written
 * into that field, so the caller reacts through the field's own listeners.
 */
public class SelectDropDownItemDialog extends BaseDialogFragment {

    /**
     * Shared by every instance and read when the view is built, so it must be set before show().
     */
    public static List<String> listOfItems = new ArrayList<>();

    private AutoCompleteTextView dropDown;
    private EditText editText;

    public SelectDropDownItemDialog() {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    public void setDropDownToDisplay(AutoCompleteTextView dropDown) {
        this.dropDown = dropDown;
    }

    public void setEditTextToDisplay(EditText editText) {
        this.editText = editText;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectsingledialog, container, false);
        ((TextView) view.findViewById(R.id.tvtitle)).setText("Select");
        LinearLayout llayout = view.findViewById(R.id.llayout);

        if (listOfItems != null) {
            for (final String item : listOfItems) {
                View row = inflater.inflate(R.layout.rowselectsingle, llayout, false);
                ((TextView) row.findViewById(R.id.tvitem)).setText(getText(item));
                row.setOnClickListener(v -> {
                    // An AutoCompleteTextView takes the text without opening its own list; its
                    // text watchers still run.
                    if (dropDown != null) {
                        dropDown.setText(item, false);
                    } else if (editText != null) {
                        editText.setText(item);
                    }
                    dismiss();
                });
                llayout.addView(row);
            }
        }

        view.findViewById(R.id.btncancel).setOnClickListener(v -> dismiss());
        return view;
    }
}
