package com.telvavan.infoviewsims.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers used by the screens: toasts and alerts, conversion between the server's dates
 * (yyyy-MM-dd, or the ISO timestamp yyyy-MM-dd'T'HH:mm:ss.SSS'Z' whose leading date is read) and
 * the dates the user sees and types (dd/MM/yyyy), date checks, list comparators, list lookups,
 * input checks and intents that open links, files and the dialler.
 */
public class Utils {

    /**
     * Date format shown to and typed by the user.
     */
    private static final String UI_DATE = "dd/MM/yyyy";
    /**
     * Date format the server takes and returns (a timestamp's leading date reads the same way).
     */
    private static final String API_DATE = "yyyy-MM-dd";
    /**
     * Server timestamps; the 'Z' is literal, the time is the school's wall-clock time.
     */
    private static final String API_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String TIME_UI = "hh:mm a";

    private static final String API_KEY_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * Amount format shown throughout the app.
     */
    public static DecimalFormat dFormatter = new DecimalFormat("#,###,##0.00");

    // ---- messages

    public static void showToast(Context context, String message) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showAlert(Context context, String title, String message) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    // ---- date formatting

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        sdf.setLenient(false);
        return sdf;
    }

    /**
     * Parses the start of value with pattern (trailing text, such as the time of a timestamp, is
     * ignored); null when it does not parse.
     */
    private static Date parse(String value, String pattern) {
        if (value == null) {
            return null;
        }
        ParsePosition position = new ParsePosition(0);
        Date date = format(pattern).parse(value.trim(), position);
        if (position.getIndex() == 0) {
            return null;
        }
        return date;
    }

    /**
     * Reads a date typed by the user (dd/MM/yyyy) or sent by the server (yyyy-MM-dd...).
     */
    private static Date parseAnyDate(String value) {
        Date date = parse(value, UI_DATE);
        if (date == null) {
            date = parse(value, API_DATE);
        }
        return date;
    }

    /**
     * value re-written from one pattern to another; "" for null, value itself when it does not
     * parse.
     */
    private static String convert(String value, String from, String to) {
        if (value == null) {
            return "";
        }
        Date date = parse(value, from);
        if (date == null) {
            return value;
        }
        return format(to).format(date);
    }

    /**
     * A server date or timestamp as the user sees it: "2024-03-05T00:00:00.000Z" gives "05/03/2024".
     */
    public static String getDateForAPP(String date) {
        return convert(date, API_DATE, UI_DATE);
    }

    /**
     * A server date or timestamp as the user sees it (dd/MM/yyyy).
     */
    public static String getFormatDateAPP(String date) {
        return convert(date, API_DATE, UI_DATE);
    }

    /**
     * A local database datetime (yyyy-MM-dd HH:mm:ss) as the user sees the date (dd/MM/yyyy).
     */
    public static String getDateForAPPSQ(String date) {
        return convert(date, API_DATE, UI_DATE);
    }

    /**
     * A server date as a short label, e.g. "05 Mar 2024".
     */
    public static String getMonthDateForAPP(String date) {
        return convert(date, API_DATE, "dd MMM yyyy");
    }

    /**
     * A date the user typed (dd/MM/yyyy) as the server takes it (yyyy-MM-dd).
     */
    public static String sendDateToApi(String date) {
        return convert(date, UI_DATE, API_DATE);
    }

    /**
     * A date the user typed (dd/MM/yyyy) as the server takes it (yyyy-MM-dd).
     */
    public static String getFormatDateAPI(String date) {
        return convert(date, UI_DATE, API_DATE);
    }

    /**
     * A server date or timestamp reduced to the date the server takes (yyyy-MM-dd).
     */
    public static String getDateForAPI(String date) {
        return convert(date, API_DATE, API_DATE);
    }

    /**
     * A date the user typed, with the current time of day, as yyyy-MM-dd HH:mm:ss.
     */
    public static String getDateTimeForAPI(String date) {
        Date day = parse(date, UI_DATE);
        if (day == null) {
            return date == null ? "" : date;
        }
        return format(API_DATE).format(day) + " " + format("HH:mm:ss").format(new Date());
    }

    /**
     * The time of a server timestamp as the user sees it (hh:mm a); "" without a time.
     */
    public static String getTimeFromDate(String dateTime) {
        Date date = parse(dateTime, "yyyy-MM-dd'T'HH:mm:ss");
        if (date == null) {
            date = parse(dateTime, API_KEY_DATE_TIME);
        }
        if (date == null) {
            return "";
        }
        return format(TIME_UI).format(date);
    }

    public static String getMonthNameFromDate(String date) {
        Date d = parseAnyDateServerFirst(date);
        return d == null ? "" : format("MMMM").format(d);
    }

    public static String getYearFromDate(String date) {
        Date d = parseAnyDateServerFirst(date);
        return d == null ? "" : format("yyyy").format(d);
    }

    private static Date parseAnyDateServerFirst(String value) {
        Date date = parse(value, API_DATE);
        if (date == null) {
            date = parse(value, UI_DATE);
        }
        return date;
    }

    // ---- current date and time

    /**
     * Today as the server takes it (yyyy-MM-dd).
     */
    public static String getCurrentDate() {
        return format(API_DATE).format(new Date());
    }

    /**
     * Today as the user sees it (dd/MM/yyyy).
     */
    public static String getCurrentDateUI() {
        return format(UI_DATE).format(new Date());
    }

    public static String getCurrentTime() {
        return format("HH:mm:ss").format(new Date());
    }

    /**
     * Now in the server's timestamp form (yyyy-MM-dd'T'HH:mm:ss.SSS'Z', local wall-clock time).
     */
    public static String getCurrentTimeAndDate() {
        return format(API_DATE_TIME).format(new Date());
    }

    /**
     * Now as yyyy-MM-dd HH:mm:ss.
     */
    public static String getCurrentTimeAndDate2() {
        return format(API_KEY_DATE_TIME).format(new Date());
    }

    /**
     * Now as a compact timestamp (yyyyMMddHHmmss) for payment requests.
     */
    public static String getCurrentTimeAndDate3() {
        return format("yyyyMMddHHmmss").format(new Date());
    }

    /**
     * A timestamp for unique file names.
     */
    public static String getTimeStamp() {
        return format("yyyyMMddHHmmss").format(new Date());
    }

    public static String getFirstDateofMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return format(UI_DATE).format(calendar.getTime());
    }

    public static String getLastDateofMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return format(UI_DATE).format(calendar.getTime());
    }

    // ---- date arithmetic

    /**
     * The server date (yyyy-MM-dd) a number of days after date (negative: before).
     */
    public static String getDateAfterNumberOfDays(String date, int days) {
        Date d = parse(date, API_DATE);
        if (d == null) {
            return date;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return format(API_DATE).format(calendar.getTime());
    }

    /**
     * Whole days from startDate to endDate, both dd/MM/yyyy; negative when endDate is earlier, 0
     * when either does not parse. "01/03/2024" to "11/03/2024" gives 10.
     */
    public static int getDaysBetweenDates(String startDate, String endDate) {
        SimpleDateFormat sdf = format(UI_DATE);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date start = sdf.parse(startDate);
            Date end = sdf.parse(endDate);
            return (int) ((end.getTime() - start.getTime()) / (24L * 60 * 60 * 1000));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Monday-to-Friday days from startDate to endDate inclusive (dd/MM/yyyy).
     */
    public static int getWeekDaysBetweenDates(String startDate, String endDate) {
        Date start = parse(startDate, UI_DATE);
        Date end = parse(endDate, UI_DATE);
        if (start == null || end == null) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        int days = 0;
        while (!calendar.getTime().after(end)) {
            int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
            if (weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY) {
                days++;
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    /**
     * Calendar months between two dates, in either order.
     */
    public static int getMonthsBetweenDates(Date startDate, Date endDate) {
        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
                + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
        return Math.abs(months);
    }

    /**
     * Week of the year of a date the user typed (dd/MM/yyyy); 0 when it does not parse.
     */
    public static int getWeek(String date) {
        Date d = parse(date, UI_DATE);
        if (d == null) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * The date 30 years before a date the user typed (dd/MM/yyyy); "" when it does not parse.
     */
    public static String subtract30Years(String date) {
        Date d = parse(date, UI_DATE);
        if (d == null) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.add(Calendar.YEAR, -30);
        return format(UI_DATE).format(calendar.getTime());
    }

    // ---- date checks

    /**
     * Whether the text is a real date in dd/MM/yyyy.
     */
    public static boolean chkUIDateIsValid(String date) {
        if (date == null || !date.trim().matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
            return false;
        }
        return parse(date, UI_DATE) != null;
    }

    private static Date today() {
        return parse(getCurrentDateUI(), UI_DATE);
    }

    /**
     * Whether a date the user typed (dd/MM/yyyy) is after today.
     */
    public static boolean chkDateInFuture(String date) {
        Date d = parse(date, UI_DATE);
        return d != null && d.after(today());
    }

    /**
     * Whether a date the user typed (dd/MM/yyyy) is before today.
     */
    public static boolean chkDatePassed(String date) {
        Date d = parse(date, UI_DATE);
        return d != null && d.before(today());
    }

    /**
     * Whether endDate is earlier than startDate (both dd/MM/yyyy).
     */
    public static boolean isEndDateBefore(String startDate, String endDate) {
        Date start = parse(startDate, UI_DATE);
        Date end = parse(endDate, UI_DATE);
        return start != null && end != null && end.before(start);
    }

    /**
     * Whether date lies from startDate to endDate inclusive. Each may be typed (dd/MM/yyyy) or come
     * from the server (yyyy-MM-dd...); false when any does not parse.
     */
    public static boolean checkDateinBetween(String startDate, String endDate, String date) {
        Date start = parseAnyDate(startDate);
        Date end = parseAnyDate(endDate);
        Date d = parseAnyDate(date);
        if (start == null || end == null || d == null) {
            return false;
        }
        return !d.before(start) && !d.after(end);
    }

    // ---- comparators (ascending when asc is true)

    public static int sortString(String first, String second, boolean asc) {
        String a = first == null ? "" : first;
        String b = second == null ? "" : second;
        int result = a.compareToIgnoreCase(b);
        return asc ? result : -result;
    }

    public static int sortDouble(double first, double second, boolean asc) {
        int result = Double.compare(first, second);
        return asc ? result : -result;
    }

    /**
     * Compares two dates (dd/MM/yyyy or yyyy-MM-dd...); one that does not parse sorts first.
     */
    public static int sortDate(String first, String second, boolean asc) {
        int result = Long.compare(timeOf(parseAnyDate(first)), timeOf(parseAnyDate(second)));
        return asc ? result : -result;
    }

    /**
     * Compares two times of day (hh:mm a, HH:mm:ss or HH:mm); one that does not parse sorts first.
     */
    public static int sortTime(String first, String second, boolean asc) {
        int result = Long.compare(timeOf(parseTime(first)), timeOf(parseTime(second)));
        return asc ? result : -result;
    }

    /**
     * Compares two month-and-year labels ("March 2024", "Mar 2024", "03/2024", "03-2024",
     * "2024-03"); one that does not parse sorts first.
     */
    public static int sortMonthYear(String first, String second, boolean asc) {
        int result = Long.compare(timeOf(parseMonthYear(first)), timeOf(parseMonthYear(second)));
        return asc ? result : -result;
    }

    private static long timeOf(Date date) {
        return date == null ? Long.MIN_VALUE : date.getTime();
    }

    private static Date parseTime(String time) {
        for (String pattern : new String[]{TIME_UI, "HH:mm:ss", "HH:mm"}) {
            if (time != null && time.trim().length() > 0) {
                try {
                    return format(pattern).parse(time.trim());
                } catch (Exception e) {
                    // try the next form
                }
            }
        }
        return null;
    }

    private static Date parseMonthYear(String value) {
        for (String pattern : new String[]{"MMM yyyy", "MM/yyyy", "MM-yyyy", "yyyy-MM"}) {
            if (value != null && value.trim().length() > 0) {
                try {
                    return format(pattern).parse(value.trim());
                } catch (Exception e) {
                    // try the next form
                }
            }
        }
        return null;
    }

    // ---- list lookups

    /**
     * Whether any map of the list holds value under key (ignoring case).
     */
    public static boolean isFound(String value, ArrayList<HashMap<String, String>> list, String key) {
        return isFoundIndex(value, list, key) > -1;
    }

    /**
     * Position of the first map of the list holding value under key (ignoring case); -1 when none.
     */
    public static int isFoundIndex(String value, ArrayList<HashMap<String, String>> list, String key) {
        if (value == null || list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            String item = list.get(i).get(key);
            if (item != null && item.trim().equalsIgnoreCase(value.trim())) {
                return i;
            }
        }
        return -1;
    }

    // ---- input checks

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * 10 to 13 digits, optionally after a "+".
     */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.trim().matches("\\+?[0-9]{10,13}");
    }

    public static boolean isDouble(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A time of day as the time pickers write it: hh:mm AM/PM.
     */
    public static boolean validateTime(String time) {
        return time != null && time.trim().matches("(0?[1-9]|1[0-2]):[0-5][0-9]\\s?([AaPp][Mm])");
    }

    /**
     * A 24-hour time of day: HH:mm or HH:mm:ss.
     */
    public static boolean validateTime2(String time) {
        return time != null && time.trim().matches("([01]?[0-9]|2[0-3]):[0-5][0-9](:[0-5][0-9])?");
    }

    /**
     * "JOHN mENSAH" gives "John Mensah".
     */
    public static String toCamelCase(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (word.length() == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(word.substring(0, 1).toUpperCase(Locale.ENGLISH));
            builder.append(word.substring(1).toLowerCase(Locale.ENGLISH));
        }
        return builder.toString();
    }

    /**
     * The part of a file name after its last dot ("report.pdf" gives "pdf"); "" without one.
     */
    public static String getExtension(String fileName) {
        if (fileName == null || fileName.lastIndexOf('.') < 0) {
            return "";
        }
        return fileName.substring(fileName.lastIndexOf('.') + 1);
    }

    /**
     * The file name without the part from its last ".", so "report.v2.pdf" gives "report.v2"; a
     * name with no "." after its first character is kept whole.
     */
    public static String getNameWithoutExtension(String fileName) {
        return fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
    }

    /**
     * HMAC-SHA256 of text under key, as lowercase hex, for the card payment form.
     */
    public static String encryptText(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] hash = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // ---- views and keyboard

    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows a collapsed section, unrolling it downwards.
     */
    public static void animateViewDown(LinearLayout view) {
        view.setVisibility(View.VISIBLE);
        Animation animation = new ScaleAnimation(1f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(300);
        view.startAnimation(animation);
    }

    /**
     * Collapses a section.
     */
    public static void animateViewUp(LinearLayout view) {
        view.clearAnimation();
        view.setVisibility(View.GONE);
    }

    // ---- links, files and the dialler

    public static void copyString(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Link", text));
    }

    /**
     * A file link as it can be pasted into a browser (spaces encoded).
     */
    public static String getUrlForPrinting(String url) {
        if (url == null) {
            return "";
        }
        return url.trim().replace(" ", "%20");
    }

    private static void openUrl(Context context, String url) {
        if (context == null || url == null || url.trim().length() == 0) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrlForPrinting(url)));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, "No application found to open this file");
        }
    }

    /**
     * Opens a PDF link with whatever app views it.
     */
    public static void previewPdf(Context context, String url) {
        openUrl(context, url);
    }

    public static void previewEmployeeIDCard(Context context, String url) {
        openUrl(context, url);
    }

    public static void previewStudentIDCard(Context context, String url) {
        openUrl(context, url);
    }

    public static void dialPhone(Context context, String number) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, "No application found to dial " + number);
        }
    }

    /**
     * Hands a contact detail to the matching app; type "Phone" opens the dialler.
     */
    public static void callExternalAction(Context context, String type, String value) {
        if ("Phone".equalsIgnoreCase(type)) {
            dialPhone(context, value);
        }
    }

    /**
     * The bundled lesson-note data (assets/lessonnote.json); null when it is missing.
     */
    public static InputStream loadLessonNoteJSON(Activity activity) {
        try {
            return activity.getAssets().open("lessonnote.json");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Limits a number field to digitsBeforeDot digits before the decimal point and
     * digitsAfterDot after it.
     */
    public static class DecimalDigitsInputFilter implements InputFilter {

        private final Pattern pattern;

        public DecimalDigitsInputFilter(int digitsBeforeDot, int digitsAfterDot) {
            pattern = Pattern.compile("[0-9]{0," + digitsBeforeDot + "}(\\.[0-9]{0," + digitsAfterDot + "})?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String result = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            if (!pattern.matcher(result).matches()) {
                return "";
            }
            return null;
        }
    }

    /**
     * Sends rows to the backend's export service, which mails them as a report to the given address
     * (the school's own e-mail when none is typed), as BaseFragment.exportArray does for screens.
     */
    public static void exportData(String email, String schoolId, String schoolName, String schoolEmail,
                                  String title, String message, JSONArray items, final FragmentActivity activity) {
        try {
            JSONObject object = new JSONObject();
            object.put("School_Identifier", schoolId);
            object.put("School_Name", schoolName);
            object.put("School_Email", schoolEmail);
            object.put("Recepient_Email", BaseFragment.getText(email).trim().length() > 0 ? email : schoolEmail);
            object.put("Report_Name", title);
            object.put("Items", items);

            HashMap<String, Object> map = new HashMap<>();
            map.put("url", Constant.URL + "utility/export_data");
            map.put("body", object.toString());

            new ParseController(activity, ParseController.HttpMethod.POST, map, true, message, new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    BaseFragment.displaySuccessAlert(activity, result);
                }

                @Override
                public void onFailed(String result) {
                    BaseFragment.displayErrorAlert(activity, result);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** A copy of a card payment request without the card's number, expiry and CVV, for the payment log. */
    public static JSONObject withoutCardData(JSONObject request) throws JSONException {
        JSONObject logged = new JSONObject(request.toString());
        logged.remove("cardnumber");
        logged.remove("cardmonth");
        logged.remove("cardyear");
        logged.remove("cvv");
        return logged;
    }
}
