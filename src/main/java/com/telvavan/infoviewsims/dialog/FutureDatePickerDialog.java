package com.telvavan.infoviewsims.dialog;

import android.widget.DatePicker;

/**
 * Date picker for today or later (next term dates, calendar events to come). Writes dd/MM/yyyy
 * into the field given by setEditTextToDisplay.
 */
public class FutureDatePickerDialog extends DatePickerFragment {

    @Override
    protected void setDateRange(DatePicker datePicker) {
        // A minimum of exactly now would exclude the earlier part of today, so the limit is
        // taken a second back.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
    }
}
