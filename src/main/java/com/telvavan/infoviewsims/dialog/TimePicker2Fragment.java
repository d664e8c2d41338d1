package com.telvavan.infoviewsims.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Time picker for an employee's expected arrival time, kept as HH:mm:ss (24-hour clock), the form
 * the server stores arrival times in. getTime() gives the time the picker holds: the time it was
 * created until the user picks another, so a caller can fill the field before showing it.
 */
public class TimePicker2Fragment extends BaseDialogFragment implements TimePickerDialog.OnTimeSetListener {

    private EditText editTextToDisplay;
    private int hour;
    private int minute;

    public TimePicker2Fragment() {
        Calendar calendar = Calendar.getInstance();
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }

    public void setEditTextToDisplay(EditText editText) {
        this.editTextToDisplay = editText;
    }

    public String getTime() {
        return String.format(Locale.US, "%02d:%02d:00", hour, minute);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        this.hour = hourOfDay;
        this.minute = minute;
        if (editTextToDisplay != null) {
            editTextToDisplay.setText(getTime());
        }
    }
}
