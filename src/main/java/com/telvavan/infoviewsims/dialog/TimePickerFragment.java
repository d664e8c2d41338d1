package com.telvavan.infoviewsims.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Time picker for a time field (class schedules, course times, lesson times). The picked time is
 * written into the field given by setEditTextToDisplay as hh:mm a, e.g. "08:30 AM", the form
 * Utils.validateTime accepts and the screens parse. The picker opens on the current time.
 */
public class TimePickerFragment extends BaseDialogFragment implements TimePickerDialog.OnTimeSetListener {

    private EditText editTextToDisplay;

    public void setEditTextToDisplay(EditText editText) {
        this.editTextToDisplay = editText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), this,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (editTextToDisplay != null) {
            Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, hourOfDay);
            time.set(Calendar.MINUTE, minute);
            editTextToDisplay.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(time.getTime()));
        }
    }
}
