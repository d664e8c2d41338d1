/*
 * Shows the history of class notifications the school has sent and lets the user narrow it to a
 * date range, either typed or picked by school term. Term data comes from the cached term JSON in
 * UserPreference. It fills listOfSchoolTerm and a parallel listTerm of term names, and the current
 * term pre-fills both date fields. Submit builds a report URL from the school id (set in onCreate,
 * so before any view work) and the dates, and fetches it with ParseController. chkResponse then
 * parses the JSON array into listofNotifications, and setDataToListView inflates one row per
 * entry. Tapping a row opens a comment dialog for that entry.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SchoolNotificationCommentDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassroomNotificationHistoryFragment extends BaseFragment{

    private String userschoolid;
    private String[] strTerm;
    private String beginDate;
    private String endDate;
    private EditText etStartDate, etEndDate;
    private LinearLayout linearLayout;
    private ImageView imgBeginDate,imgEndDate;
    private UserPreference userPreference;
    private AutoCompleteTextView spSchoolTerm;
    /**
     * Parsed report rows, keyed by display names rather than the server's field names; a row
     * view's tag is its index into this list.
     */
    private List<HashMap<String, String>> listofNotifications = new ArrayList<>();
    /**
     * One map per cached term, in the same order as listTerm, so an index into one list is valid
     * for the other.
     */
    private ArrayList<HashMap<String,String>> listOfSchoolTerm=new ArrayList<>();
    /**
     * Passed to setDropdownFilter while still empty; setSchoolTerm later clears and refills this
     * same list object rather than replacing it.
     */
    private List<String> listTerm=new ArrayList<>();

    public ClassroomNotificationHistoryFragment(){

    }

    public static ClassroomNotificationHistoryFragment newInstance(Bundle args) {
        ClassroomNotificationHistoryFragment fragment = new ClassroomNotificationHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userPreference = new UserPreference(getActivity());
        // Read here, before onCreateView, because the submit handler puts it into every report
        // URL.
        userschoolid = userPreference.getSchoolId();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.classnotificationhistoryfrg, container, false);
        Constant.setupUI(view.findViewById(R.id.hideshowui), getActivity());

        spSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        etStartDate = (EditText) view.findViewById(R.id.etstartdate);
        etEndDate = (EditText) view.findViewById(R.id.etenddate);
        linearLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
        imgBeginDate = (ImageView) view.findViewById(R.id.imgstartdate);
        imgEndDate = (ImageView) view.findViewById(R.id.imgenddate);

        imgBeginDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);

        strTerm = getResources().getStringArray(R.array.schoolterm);

        ImageView imgSchoolTerm = (ImageView) view.findViewById(R.id.imgschoolterm);

        // Runs before the term cache is read, so listTerm is empty at this point and only gets its
        // names further down in this method.
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);

        setTitle(getString(R.string.classroomnotificationhistory));

        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clears old rows at once, so a failed or rejected search never leaves earlier
                // results on screen.
                resetAll();
                String startDate = etStartDate.getText().toString();
                String enddate = etEndDate.getText().toString();

                String url = "";

                // Both fields must be filled to filter by date; if either is empty, the request
                // asks for every class notification with no date range.
                if (startDate.length() > 0 && enddate.length() > 0) {
                    if (!Utils.chkUIDateIsValid(startDate)) {
                        Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                        return;
                    }
                    if (!Utils.chkUIDateIsValid(enddate)) {
                        Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                        return;
                    }

                    // Same pattern that chkUIDateIsValid accepted and that the pickers and
                    // getDateForAPP fill in; the API form is made separately by getFormatDateAPI.
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                    resetAll();

                    try {
                        Date date1 = format.parse(startDate);
                        Date date2 = format.parse(enddate);

                        // Only a start later than the end is rejected, so a start one day after
                        // the end shows the error, while equal dates give a one-day range.
                        if (date1.compareTo(date2) > 0) {
                            Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                            return;
                        } else {
                            url = Constant.URL + "school/outbound_message_report?school_id=" + userschoolid + "&date_from=" + Utils.getFormatDateAPI(startDate) + "&date_to=" + Utils.getFormatDateAPI(enddate) + "&transaction_type=class_notification";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // Same endpoint and transaction type as the dated branch, without the
                    // date_from and date_to parameters.
                    url = Constant.URL + "school/outbound_message_report?school_id=" + userschoolid + "&transaction_type=class_notification";
                }

                Map<String, String> params = new HashMap<>();
                params.put("url", url);
                // The result is handled on the callback, so chkResponse runs after this click
                // handler has returned.
                new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        chkResponse(result);
                    }

                    @Override
                    public void onFailed(String message) {
                        displayErrorAlert(message);
                    }
                });
            }
        });

        try {
            //School Term Spinner
            listOfSchoolTerm.clear();
            // A term missing any of the six keys throws, which stops the loop; terms read before
            // it stay in the list, but setSchoolTerm is skipped for that run.
            JSONArray jSONArray = new JSONArray(userPreference.getTermCache());
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject c = jSONArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap();
                map.put("Begin_Date", c.getString("Begin_Date"));
                map.put("End_Date", c.getString("End_Date"));
                map.put("Term_Name", c.getString("Term_Name"));
                map.put("Note_Comment", c.getString("Note_Comment"));
                map.put("Current_Term_Indicator", c.getString("Current_Term_Indicator"));
                map.put("School_Term_Identifier", c.getString("School_Term_Identifier"));
                listOfSchoolTerm.add(map);

                // Fills the date fields with the term flagged as current; if several terms carry
                // the flag, the last one in the array wins.
                if(c.getString("Current_Term_Indicator").equals("1")){
                    String begin = c.getString("Begin_Date");
                    String end = c.getString("End_Date");
                    beginDate = Utils.getDateForAPP(begin);
                    endDate = Utils.getDateForAPP(end);
                    etEndDate.setText(endDate);
                    etStartDate.setText(beginDate);
                }
            }

            if(listOfSchoolTerm.size() > 0){
                setSchoolTerm();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Builds the dropdown names from listOfSchoolTerm in order, keeping the index alignment that
     * the item click handler relies on.
     */
    private void setSchoolTerm() {
        listTerm.clear();
        for (HashMap<String,String> map:listOfSchoolTerm){
            String strterm = map.get("Term_Name");
            listTerm.add(strterm);
        }

        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
        //set default select
        spSchoolTerm.setText(listTerm.get(SchoolTerm.currentTermIndex));
        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Looks up the chosen name in listTerm instead of using the click position, so the
                // lookup still works if the dropdown shows a filtered list.
                String selectschoolterm = spSchoolTerm.getText().toString();
                // indexOf returns the first match, so two terms with the same name always resolve
                // to the earlier one's dates.
                int index = listTerm.indexOf(selectschoolterm);
                if(index > -1){
                    HashMap<String,String> map = listOfSchoolTerm.get(index);
                    String begin = map.get("Begin_Date");
                    String end = map.get("End_Date");
                    beginDate = Utils.getDateForAPP(begin);
                    endDate = Utils.getDateForAPP(end);
                    etEndDate.setText(endDate);
                    etStartDate.setText(beginDate);
                }
            }
        });
    }

    /**
     * Clears the data list and the row views together, so row tags keep pointing at valid indices.
     */
    void resetAll() {
        listofNotifications.clear();
        linearLayout.removeAllViews();
    }

    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog picker = new PastDatePickerDialog();
            // The listener is attached only to imgBeginDate, so the picker always writes into the
            // start field.
            if (v.getId() == R.id.imgstartdate) {
                picker.setEditTextToDisplay(etStartDate);
            }
            picker.show(getChildFragmentManager(), null);
        }
    };

    private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog picker = new PastDatePickerDialog();
            // The end date counterpart of the start date picker above, writing into etEndDate.
            if (v.getId() == R.id.imgenddate) {
                picker.setEditTextToDisplay(etEndDate);
            }
            picker.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Expects a JSON array of report objects; an object missing any of the five fields throws and
     * skips to the catch, and the raw result goes to displaySuccessAlert.
     */
    public void chkResponse(String result) {

        try {
            JSONArray jsonArray = new JSONArray(result);
            if (jsonArray.length() > 0) {
                // Clears again before refilling, so entries are never appended to an earlier
                // result.
                resetAll();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Server fields are renamed here; later code and
                    // SchoolNotificationCommentDialog.replyMap see only the new key names.
                    map.put("Notification_Type",obj.getString("Message_Channel"));
                    map.put("Notification_Message",obj.getString("Message_Detail"));
                    map.put("Created_Datetime",obj.getString("Date_Created"));
                    map.put("Created_By",obj.getString("Sender"));
                    map.put("Message_s3_URL",obj.getString("Message_s3_URL"));

                    listofNotifications.add(map);
                }
                setDataToListView();
            } else {
                // An empty array shows the no-records toast, and the screen stays empty because
                // the submit handler already cleared it.
                Utils.showToast(getActivity(),getString(R.string.fail_record));
            }
        } catch (Exception e) {
            displaySuccessAlert(result);
            e.printStackTrace();
        }

    }

    private void setDataToListView() {
        Log.d("listofTransactions ", "" + listofNotifications.size());

        if(listofNotifications.size() > 0){
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            for (int i = 0; i < listofNotifications.size(); i++) {
                // Inflated with linearLayout as parent for layout params but not attached; addView
                // below attaches it.
                View view = layoutInflater.inflate(R.layout.rowschoolnotificationhistory, linearLayout, false);

                TextView tvType = (TextView) view.findViewById(R.id.tvtype);

                final TextView tvCreatedBy = (TextView) view.findViewById(R.id.tvcreatedby);
                TextView tvDate = (TextView) view.findViewById(R.id.tvdate);

                HashMap<String,String> map = listofNotifications.get(i);

                tvType.setText(getTextDesk(map.get("Notification_Type")));
                tvCreatedBy.setText(map.get("Created_By"));
                String date = getTextDesk(map.get("Created_Datetime"));
                tvDate.setText(Utils.getDateForAPP(date));

                // The row index is kept as the tag so the click handler can find its map without
                // holding a reference to the loop variable.
                view.setTag(i);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int tag = (int) view.getTag();
                        HashMap<String, String> map = listofNotifications.get(tag);

                        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                        // Removing any dialog already shown under the "dialog" tag keeps only one
                        // comment dialog open at a time.
                        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        // Puts the transaction on the back stack, so Back pops it.
                        ft.addToBackStack(null);

                        DialogFragment newFragment = SchoolNotificationCommentDialog.newInstance();
                        // Data reaches the dialog through static fields set just before show, so
                        // they hold the last tapped row until the next tap changes them.
                        SchoolNotificationCommentDialog.strComment = map.get("Notification_Message");
                        SchoolNotificationCommentDialog.replyMap = map;
                        // The target is this fragment, with the request code it uses to recognise
                        // the result.
                        newFragment.setTargetFragment(ClassroomNotificationHistoryFragment.this, 1122);
                        newFragment.show(ft, "dialog");
                    }
                });
                linearLayout.addView(view);
            }
        }else{
            Utils.showToast(getActivity(),getString(R.string.fail_record));
        }

    }
}
