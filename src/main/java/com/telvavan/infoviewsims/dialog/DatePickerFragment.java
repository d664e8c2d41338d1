package com.telvavan.infoviewsims.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker for a date field. The caller hands over the field with setEditTextToDisplay before
 * show(); the picked date is written into it as dd/MM/yyyy, the format the screens read back
 * (Utils.chkUIDateIsValid, Utils.sendDateToApi). The picker opens on today. Any date can be
 * picked; PastDatePickerDialog and FutureDatePickerDialog limit the range.
 */
public class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

    private EditText editTextToDisplay;

    public void setEditTextToDisplay(EditText editText) {
        this.editTextToDisplay = editText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        setDateRange(dialog.getDatePicker());
        return dialog;
    }

    /**
     * No limit here. Subclasses restrict the selectable dates.
     */
    protected void setDateRange(DatePicker datePicker) {
    }

    /**
     * The text written into the field for the picked date.
     */
    protected String formatDate(Calendar date) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date.getTime());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // A picker shown without a field has nowhere to write the date.
        if (editTextToDisplay != null) {
            Calendar date = Calendar.getInstance();
            date.set(year, month, dayOfMonth);
            editTextToDisplay.setText(formatDate(date));
        }
    }
}
