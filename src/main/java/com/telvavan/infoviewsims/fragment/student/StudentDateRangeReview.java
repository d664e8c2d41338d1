/*
 * Runs the date-range search shared by the grade and attendance review screens. The subclass
 * passes its layout, list container and title to the constructor, then supplies getUrl,
 * parseRecord and setData. submit validates the student id and both dates, clears the previous
 * result, and sends a GET. It then fills listOfRecords from the JSON array through parseRecord.
 * setData is called only when that list is non-empty; an empty answer shows fail_record instead.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The common part of ReviewGradeFragment and ReviewStudentAttendanceFragment: one student's
 * records over a date range, opened from the student dashboard with the dashboard's arguments
 * (student_id, classid). The subclass names the layout, the list's container, the title, the URL
 * and how a record is read and shown.
 */
public abstract class StudentDateRangeReview extends BaseFragment {

    /**
     * The date fields are filled by PastDatePickerDialog and read as text when the user submits.
     */
    private EditText etFromDate, etToDate;
    protected LinearLayout llRecords;
    protected TextView tvSummary;
    protected String mStudentID;
    protected String mClassID;
    /**
     * This list is filled by submit from parseRecord results and read by the subclass's setData.
     */
    protected ArrayList<HashMap<String, String>> listOfRecords = new ArrayList<>();
    /**
     * These resource ids are fixed per subclass and used once in onCreateView and initUI.
     */
    private final int layout, listId, titleId;

    /**
     * @param layout the screen's layout
     * @param listId the id of the LinearLayout the rows go into
     * @param titleId the string resource of the title
     */
    protected StudentDateRangeReview(int layout, int listId, int titleId) {
        this.layout = layout;
        this.listId = listId;
        this.titleId = titleId;
    }

    /** The full URL of the records between two dates given in the API's form. */
    protected abstract String getUrl(String apiFrom, String apiTo);

    /** One record of the answer as the row map setData() reads. */
    protected abstract HashMap<String, String> parseRecord(JSONObject item) throws JSONException;

    /** Shows listOfRecords (not empty) in llRecords and tvSummary. */
    protected abstract void setData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(layout, container, false);
        // mContext is set here, so submit's toasts rely on onCreateView having run.
        mContext = getActivity();
        Bundle bundle = getArguments();
        // With no arguments, mStudentID stays null and submit refuses to search.
        if (bundle != null) {
            mStudentID = bundle.getString("student_id");
            mClassID = bundle.getString("classid");
        }
        initUI(v);
        return v;
    }

    private void initUI(View v) {
        etFromDate = (EditText) v.findViewById(R.id.etstartdate);
        etToDate = (EditText) v.findViewById(R.id.etenddate);
        // The container id comes from the subclass, while the dates, summary and buttons use ids
        // every subclass layout must share.
        llRecords = (LinearLayout) v.findViewById(listId);
        tvSummary = (TextView) v.findViewById(R.id.tvsummary);

        // One listener serves both date icons and picks its target field by the clicked view's id.
        v.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePicker);
        v.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePicker);
        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        setTitle(getString(titleId));
    }

    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog dialog = new PastDatePickerDialog();
            // Any id other than imgstartdate fills the end-date field.
            if (v.getId() == R.id.imgstartdate)
                dialog.setEditTextToDisplay(etFromDate);
            else
                dialog.setEditTextToDisplay(etToDate);
            dialog.show(getChildFragmentManager(), null);
        }
    };

    private void submit() {
        // The checks run in a fixed order: student id, start date present and valid, end date
        // present and valid, then order. The first failure shows its toast and stops the search.
        if (mStudentID == null || mStudentID.isEmpty()) {
            Utils.showToast(mContext, getString(R.string.error) + " " + getString(R.string.studentid));
            return;
        }
        String strFrom = etFromDate.getText().toString().trim();
        String strTo = etToDate.getText().toString().trim();
        if (strFrom.isEmpty()) {
            Utils.showToast(mContext, getString(R.string.enter) + " " + getString(R.string.start_date));
            return;
        }
        if (!Utils.chkUIDateIsValid(strFrom)) {
            Utils.showToast(mContext, getString(R.string.datevaliderror));
            return;
        }
        if (strTo.isEmpty()) {
            Utils.showToast(mContext, getString(R.string.enter) + " " + getString(R.string.end_date));
            return;
        }
        if (!Utils.chkUIDateIsValid(strTo)) {
            Utils.showToast(mContext, getString(R.string.datevaliderror));
            return;
        }
        // When Utils.isEndDateBefore(strFrom, strTo) returns true, the search stops with dateerror
        // and nothing is sent.
        if (Utils.isEndDateBefore(strFrom, strTo)) {
            Utils.showToast(mContext, getString(R.string.dateerror));
            return;
        }

        // Rows and counts from an earlier search are cleared before the request.
        llRecords.removeAllViews();
        // The summary is emptied too, so a search that finds nothing does not leave the previous
        // counts showing.
        tvSummary.setText("");
        listOfRecords.clear();

        Map<String, String> data = new HashMap<>();
        // Both dates are converted from the screen's form to the API's form before the subclass
        // builds its URL.
        data.put("url", getUrl(Utils.sendDateToApi(strFrom), Utils.sendDateToApi(strTo)));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, data, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // An answer arriving after the fragment has detached is ignored, so no view or
                // resource is touched.
                if (!isAdded())
                    return;
                try {
                    JSONArray array = new JSONArray(result);
                    listOfRecords.clear();
                    for (int i = 0; i < array.length(); i++) {
                        // A JSONException from one record abandons the whole parse, and the catch
                        // then shows the raw answer.
                        listOfRecords.add(parseRecord(array.getJSONObject(i)));
                    }
                    // This check keeps setData's rule that it only receives a non-empty list.
                    if (listOfRecords.size() > 0)
                        setData();
                    else
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                } catch (Exception e) {
                    e.printStackTrace();
                    displayMessage(result);
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }
}
