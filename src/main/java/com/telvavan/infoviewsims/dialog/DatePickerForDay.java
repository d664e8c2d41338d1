package com.telvavan.infoviewsims.dialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker that writes the weekday before the date, e.g. "Monday 21/09/2020" (classroom
 * notification due dates). The text after the first space is the dd/MM/yyyy date the caller sends
 * to the server; the whole text goes into the message.
 */
public class DatePickerForDay extends DatePickerFragment {

    @Override
    protected String formatDate(Calendar date) {
        return new SimpleDateFormat("EEEE dd/MM/yyyy", Locale.US).format(date.getTime());
    }
}
