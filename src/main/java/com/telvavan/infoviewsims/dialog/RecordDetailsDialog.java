package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Base of the read-only dialogs that show one tapped row as "label: value" lines in
 * gradereviewdialog. OK closes the dialog; the second button (btneditgrade) is hidden unless the
 * dialog gives it an action. The row is the dialog's own static map, assigned by the caller before
 * show().
 */
public abstract class RecordDetailsDialog extends BaseDialogFragment {

    /**
     * The row to show: the dialog's static map.
     */
    protected abstract HashMap<String, String> record();

    /**
     * Adds the row's "label: value" lines.
     */
    protected abstract void addRows(LayoutInflater inflater, LinearLayout llItems);

    /**
     * Sets up the second button. By default the dialog only shows the row and hides it.
     */
    protected void setAction(Button btnAction) {
        btnAction.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Several callers create these dialogs with their constructor, so the title bar is removed here.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gradereviewdialog, container, false);
        // Without a row there is nothing to show; the dialog closes at once.
        if (record() == null || record().size() == 0) {
            dismiss();
            return view;
        }
        addRows(inflater, (LinearLayout) view.findViewById(R.id.llitemsrevenue));
        view.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setAction((Button) view.findViewById(R.id.btneditgrade));
        return view;
    }

    /**
     * Formats an amount with Utils.dFormatter after the row's currency symbol. A blank or "null"
     * amount counts as zero.
     */
    protected String amount(String value) {
        return getText(record().get("Currency_Short_Symbol")) + " "
                + Utils.dFormatter.format(Double.valueOf(convertNullToZero(value)));
    }
}
