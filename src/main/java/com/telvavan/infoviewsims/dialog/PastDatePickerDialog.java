package com.telvavan.infoviewsims.dialog;

import android.widget.DatePicker;

/**
 * Date picker for dates up to today (birth dates, "from" dates of reports, dates something
 * happened). Writes dd/MM/yyyy into the field given by setEditTextToDisplay.
 */
public class PastDatePickerDialog extends DatePickerFragment {

    @Override
    protected void setDateRange(DatePicker datePicker) {
        datePicker.setMaxDate(System.currentTimeMillis());
    }
}
