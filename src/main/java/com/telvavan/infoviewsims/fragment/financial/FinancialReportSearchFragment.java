/*
 * Lets a user pick a date range and a report type (expenses or revenue), fetches the school's
 * transactions for that range, and shows the matching ones as rows plus a four-slice pie chart.
 * The submit handler checks the inputs, calls resetAll to zero the shared counters and clear the
 * old rows, then starts a GET request whose success callback runs chkResponse. chkResponse filters
 * each record through searchRecordexpense or searchRecordRevenue; these filters also bump one
 * category counter and totalrecords. setDataToListView then builds the rows from transactionobj,
 * and the counters become the pie slices, drawn into a bitmap.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.chart.piechart.PieChart;
import com.telvavan.infoviewsims.chart.piechart.PieDetailsItem;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Transaction;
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

public class FinancialReportSearchFragment extends BaseFragment {

    private Spinner spSearch;
    /**
     * Spinner position copied in chkResponse: 1 means expenses and 2 means revenue, and it chooses
     * both the filter and the pie colours and order.
     */
    private int searchTypeval;
    /**
     * School id read from UserPreference in onCreate and placed in the request URL, so onCreate
     * must run before submit is pressed.
     */
    private String userschoolid;
    private EditText etStartDate;
    private EditText etEndDate;
    private LinearLayout linearLayout;
    /**
     * Number of records that matched any category in the current search, given to PieChart.setData
     * as the whole against which the slice counts are measured.
     */
    private int totalrecords = 0;
    /**
     * Each counter below holds matched records for one category in the current search and is
     * zeroed by resetAll. This one counts "student bill payment" records for expenses; bookscount
     * is shared, counting "school fees" for expenses and the books string for revenue.
     */
    private int salarycount = 0;
    private int officesuppliesCount = 0;
    private int bookscount = 0;
    private int classromsuppliescount = 0;
    private int schoolfeecount = 0;
    private int schoollunchCount = 0;
    private int extraclassesCount = 0;
    /**
     * Filtered records from the latest response, read by setDataToListView and by the adapter
     * below.
     */
    private List<Transaction> transactionobj = new ArrayList<>();
    /**
     * Four slices rebuilt on every response, in the same blue, red, yellow, violet order as the
     * legend labels.
     */
    private List<PieDetailsItem> piedata = new ArrayList<>();
    private ImageView pie;

    /**
     * Creates the fragment and attaches the given arguments bundle to it.
     */
    public static FinancialReportSearchFragment newInstance(Bundle args) {
        FinancialReportSearchFragment fragment = new FinancialReportSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the school id once per fragment instance, so every search it sends uses this id.
        UserPreference userPreference = new UserPreference(getActivity());
        userschoolid = userPreference.getSchoolId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.revenusearch_screen, container, false);
        Constant.setupUI(view.findViewById(R.id.hideshowui), getActivity());
        spSearch = (Spinner) view.findViewById(R.id.searchval);
        etStartDate = (EditText) view.findViewById(R.id.etstartdate);
        etEndDate = (EditText) view.findViewById(R.id.etenddate);
        linearLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
        view.findViewById(R.id.imgstartdate).setOnClickListener(mShowStartDateDialog);
        view.findViewById(R.id.imgenddate).setOnClickListener(mShowEndDateDialog);
        // The spinner entries come from R.array.searchval; item 0 acts as a placeholder, which the
        // submit check rejects.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item, getResources().getStringArray(R.array.searchval));
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spSearch.setAdapter(adapter);

        // Relabels the four legend boxes to match the chosen report type; position 0 leaves them
        // unchanged. For each position the label order matches the order of the pie slices that
        // chkResponse builds for that type.
        spSearch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // legend labels live in the fragment's root view
                if (position == 1) {
                    ((TextView)view.findViewById(R.id.rectangleblue)).setText(R.string.student_bill_payment);
                    ((TextView)view.findViewById(R.id.rectanglered)).setText(R.string.student_bill);
                    ((TextView)view.findViewById(R.id.rectangleyellow)).setText(getString(R.string.schoolfee));
                    ((TextView)view.findViewById(R.id.rectanglevilot)).setText(getString(R.string.classromsupplies));

                } else if(position == 2){
                    ((TextView)view.findViewById(R.id.rectangleblue)).setText(getString(R.string.schoolfee));
                    ((TextView)view.findViewById(R.id.rectanglered)).setText(getString(R.string.lunch));
                    ((TextView)view.findViewById(R.id.rectangleyellow)).setText(getString(R.string.books));
                    ((TextView)view.findViewById(R.id.rectanglevilot)).setText(getString(R.string.extraclasses));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Checks run in a fixed order and only the first failure is shown: empty start, empty end,
        // placeholder type, bad start format, bad end format, then start later than end.
        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String startdate = etStartDate.getText().toString();
                String enddate = etEndDate.getText().toString();

                // Both fields are read with this day/month/year pattern, so the date picker and
                // chkUIDateIsValid must produce text in the same form.
                SimpleDateFormat sdc = new SimpleDateFormat("dd/MM/yyyy");
                if (startdate.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));

                } else if (enddate.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));

                } else if (spSearch.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.searchtype));
                } else if (!Utils.chkUIDateIsValid(startdate)) {
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));

                } else if (!Utils.chkUIDateIsValid(enddate)) {
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                } else {


                    try {


                        // A parse failure here goes to the catch below, which only prints the
                        // stack trace, so no toast appears and no request is sent.
                        Date startdatef = sdc.parse(startdate);
                        Date enddateobj2 = sdc.parse(enddate);


                        // compareTo is positive only when start is after end, so a range whose
                        // start and end are the same day passes and is sent.
                        if (startdatef.compareTo(enddateobj2) > 0) {
                            Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));

                        } else {
                            // Clears the rows, the bitmap and the counters before the request, so
                            // results from an earlier search are not added to the new ones.
                            resetAll();
                            // The query takes the school id and both dates, each converted by
                            // Utils.getFormatDateAPI from the on-screen form to the form the API
                            // expects.
                            String studentsbasedonplan = Constant.URL + "transaction?school_id=" + userschoolid + "&date_from=" + Utils.getFormatDateAPI(startdate) + "&date_to=" + Utils.getFormatDateAPI(enddate);
                            Map<String, String> params = new HashMap<>();
                            params.put("url", studentsbasedonplan);
                            // ParseController receives the full URL inside the params map under
                            // "url" and reports back through onSuccess with the raw body or
                            // onFailed with a reason string.
                            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true,
                                    getString(R.string.loading),
                                    new ParseController.AsyncTaskCompleteListener() {
                                        @Override
                                        public void onSuccess(String result) {
                                            chkResponse(result);
                                        }

                                        @Override
                                        public void onFailed(String reason) {
                                            Utils.showToast(getActivity(), reason);
                                        }
                                    });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }


            }
        });


        pie = (ImageView) view.findViewById(R.id.pie);


        return view;
    }

    /**
     * Puts all per-search state back to empty; the counters must be zero before chkResponse runs,
     * or the new counts would pile onto the old ones.
     */
    void resetAll() {
        transactionobj.clear();
        linearLayout.removeAllViews();
        pie.setImageBitmap(null);
        totalrecords = 0;
        salarycount = 0;
        officesuppliesCount = 0;
        bookscount = 0;
        classromsuppliescount = 0;
        schoolfeecount = 0;
        schoollunchCount = 0;
        extraclassesCount = 0;
    }

    /**
     * Parses the response, keeps the records whose type matches the selected report, fills the
     * rows and draws the pie. Bad JSON or a missing "Students" array falls to the catch, which
     * shows the raw response text as a toast.
     */
    public void chkResponse(String result) {
        try {


            JSONObject obj = new JSONObject(result);
            JSONArray jsonArray = obj.getJSONArray("Students");


            // An empty array shows fail_record and leaves the rows and chart as resetAll left
            // them.
            if (jsonArray.length() > 0) {

                Log.d("JARRAY", "" + jsonArray.length());
                transactionobj.clear();
                // Read when the response arrives, so the filter follows the spinner's position at
                // that moment, not at submit time.
                searchTypeval = spSearch.getSelectedItemPosition();
                for (int i = 0; i < jsonArray.length(); i++) {

                    Log.d("JARRAY", "" + i);
                    JSONObject tobj = jsonArray.getJSONObject(i);
                    String transactiontype = tobj.optString("Transaction_Type");
                    // optDouble yields NaN when "Amount" is missing, and that NaN is kept and
                    // later shown as text; the Due_Date value is stored as the record's created
                    // date.
                    double amount = tobj.optDouble("Amount");
                    String payerpee = tobj.optString("Payer_Payee");
                    String created_datetime = tobj.optString("Due_Date");
                    Log.d("Transaction_Type ", transactiontype);
                    Log.d("amount", "" + amount);
                    Log.d("payerpee", payerpee);
                    Log.d("created_datetime", created_datetime);
                    // A new Transaction is built for every record but is added only when the
                    // filter matches; any position other than 1 or 2 adds nothing.
                    Transaction tobject = new Transaction();
                    // if selection is expenses
                    if (searchTypeval == 1) {
                        // The filter call also raises one counter and totalrecords, so it must run
                        // exactly once per record, or the slices would no longer match the rows.
                        if (searchRecordexpense(transactiontype)) {
                            tobject.setTransactiontype(transactiontype);
                            tobject.setAmount(amount);
                            tobject.setPayer_Payee(payerpee);
                            tobject.setCreateddate(created_datetime);
                            transactionobj.add(tobject);

                        }
                    } else if (searchTypeval == 2) {
                        if (searchRecordRevenue(transactiontype)) {
                            tobject.setTransactiontype(transactiontype);
                            tobject.setAmount(amount);
                            tobject.setPayer_Payee(payerpee);
                            tobject.setCreateddate(created_datetime);
                            transactionobj.add(tobject);
                        }

                    }


                }
                // Rows are built before the pie; if nothing matched, setDataToListView shows "No
                // Records Found!!!", but the chart below is still drawn with all four counts at
                // zero.
                setDataToListView();
                // Cleared on every call so slices never build up across searches; if the position
                // is neither 1 nor 2, the list stays empty.
                piedata.clear();
                if (searchTypeval == 1) {

                    PieDetailsItem p = new PieDetailsItem();
                    p.count = salarycount;
                    p.color = getResources().getColor(R.color.blue);
                    piedata.add(p);

                    p = new PieDetailsItem();
                    p.count = officesuppliesCount;
                    p.color = getResources().getColor(R.color.red);
                    piedata.add(p);

                    p = new PieDetailsItem();
                    p.count = bookscount;
                    p.color = getResources().getColor(R.color.Yellow);
                    piedata.add(p);

                    p = new PieDetailsItem();
                    p.count = classromsuppliescount;
                    p.color = getResources().getColor(R.color.voilet);
                    piedata.add(p);

                } else if (searchTypeval == 2) {

                    PieDetailsItem p = new PieDetailsItem();
                    p.count = schoolfeecount;
                    p.color = getResources().getColor(R.color.blue);
                    piedata.add(p);

                    p = new PieDetailsItem();
                    p.count = schoollunchCount;
                    p.color = getResources().getColor(R.color.red);
                    piedata.add(p);

                    p = new PieDetailsItem();
                    p.count = bookscount;
                    p.color = getResources().getColor(R.color.Yellow);
                    piedata.add(p);

                    p = new PieDetailsItem();
                    p.count = extraclassesCount;
                    p.color = getResources().getColor(R.color.voilet);
                    piedata.add(p);


                }

                // draw the pie chart off-screen into a bitmap
                Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                PieChart chart = new PieChart(getActivity());
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(200, 200);
                chart.setLayoutParams(params);
                chart.setGeometry(200, 200, 2, 2, 2, 2, R.animator.design_appbar_state_list_animator);
                chart.setSkinparams(getResources().getColor(android.R.color.transparent));
                // Counts and total come from the same filter pass; for example, 3 school fee, 1
                // lunch, 0 books and 2 extra class records give counts 3, 1, 0, 2 against a total
                // of 6.
                chart.setData(piedata, totalrecords);
                chart.invalidate();
                // The chart is never attached to a window, so it is drawn straight onto a Canvas
                // over the 200 by 200 bitmap, and the bitmap is shown in the ImageView.
                chart.draw(new Canvas(bitmap));
                pie.setImageBitmap(bitmap);

            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
            Utils.showToast(getActivity(), result);

            e.printStackTrace();
        }

    }

    /**
     * Expense filter: the type is lower-cased before comparing, so the match ignores case in the
     * data but the literals here must stay lower case. A match bumps totalrecords and one counter
     * and returns true; the fourth test compares against the classromsupplies string resource.
     */
    private boolean searchRecordexpense(String transactiontype) {
        // expenses
        if (transactiontype.toLowerCase().equals("student bill payment"))
        {
            totalrecords = totalrecords + 1;
            salarycount = salarycount + 1;
            return true;

        } else if (transactiontype.toLowerCase().equals("student bill"))
        {
            totalrecords = totalrecords + 1;
            officesuppliesCount = officesuppliesCount + 1;
            return true;

        } else if (transactiontype.toLowerCase().equals("school fees"))
        {
            totalrecords = totalrecords + 1;
            bookscount = bookscount + 1;
            return true;

        } else if (transactiontype.toLowerCase().equals(getString(R.string.classromsupplies)))
        {
            totalrecords = totalrecords + 1;
            classromsuppliescount = classromsuppliescount + 1;
            return true;

        }

        return false;


    }

    /**
     * Revenue filter: the same lower-case match and counting as the expense filter, but against
     * four string resources, so those resources must be lower case or they can never match.
     */
    private boolean searchRecordRevenue(String transactiontype) {
        if (transactiontype.toLowerCase().equals(getString(R.string.schoolfee)))
        {
            totalrecords = totalrecords + 1;
            schoolfeecount = schoolfeecount + 1;
            return true;

        } else if (transactiontype.toLowerCase().equals(getString(R.string.schoollunch)))
        {
            totalrecords = totalrecords + 1;
            schoollunchCount = schoollunchCount + 1;
            return true;

        } else if (transactiontype.toLowerCase().equals(getString(R.string.extraclasses)))
        {
            totalrecords = totalrecords + 1;
            extraclassesCount = extraclassesCount + 1;
            return true;

        } else if (transactiontype.toLowerCase().equals(getString(R.string.books)))
        {
            totalrecords = totalrecords + 1;
            bookscount = bookscount + 1;
            return true;

        }

        return false;

    }

    /**
     * Inflates one searchexpense row per stored transaction into linearLayout in list order; the
     * rows are added to what is already there, so resetAll must run first.
     */
    private void setDataToListView() {

        System.out.println("Total is " + transactionobj.size());
        if (transactionobj.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            for (int i = 0; i < transactionobj.size(); i++) {
                // Passing linearLayout with attach set to false gives the row its layout params
                // from the parent without adding it yet; addView below adds it.
                View newRoot = inflater.inflate(R.layout.searchexpense, linearLayout, false);

                TextView dateTV = (TextView) newRoot.findViewById(R.id.date);
                TextView revenuenameTV = (TextView) newRoot.findViewById(R.id.studentname);
                TextView revenueTV = (TextView) newRoot.findViewById(R.id.amount);
                TextView categoryTV = (TextView) newRoot.findViewById(R.id.revenuetype);


                Transaction obj = transactionobj.get(i);


                // The stored Due_Date text is converted by Utils.getFormatDateAPP into the date
                // form shown on screen.
                dateTV.setText(Utils.getFormatDateAPP(obj.getCreateddate()));

                revenuenameTV.setText(obj.getPayer_Payee());
                revenueTV.setText(String.valueOf(obj.getAmount()));
                categoryTV.setText(obj.getTransactiontype());


                // The tag holds the row's index in transactionobj.
                newRoot.setTag(i);
                newRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                linearLayout.addView(newRoot);
            }
        } else {
            Utils.showToast(getActivity(), "No Records Found!!!");

        }
    }

    /**
     * Opens a past-date picker that writes its result into the start-date field; the id check
     * passes because this listener is attached only to imgstartdate.
     */
    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PastDatePickerDialog dialog = new PastDatePickerDialog();
            if (view.getId() == R.id.imgstartdate) {
                dialog.setEditTextToDisplay(etStartDate);
            }

            dialog.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Same as the start-date listener, but targets etEndDate through the imgenddate button.
     */
    private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PastDatePickerDialog dialog = new PastDatePickerDialog();
            if (view.getId() == R.id.imgenddate) {
                dialog.setEditTextToDisplay(etEndDate);
            }

            dialog.show(getChildFragmentManager(), null);
        }
    };

    /**
     * List adapter over the shared transactionobj list; it produces the same searchexpense rows as
     * setDataToListView.
     */
    private class Transctionadapter extends BaseAdapter {

        LayoutInflater layoutinflater;

        public Transctionadapter() {


            getActivity().getLayoutInflater();
            layoutinflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            // The count comes straight from the shared list, so it changes whenever chkResponse or
            // resetAll changes that list.
            return transactionobj.size();
        }

        @Override
        public Object getItem(int position) {
            return transactionobj.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call and fills it from the transaction at position, with the
         * date converted the same way as in setDataToListView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            holder holdervalue = new holder();
            convertView = layoutinflater.inflate(R.layout.searchexpense, null);
            holdervalue.date = (TextView) convertView.findViewById(R.id.date);
            holdervalue.name = (TextView) convertView.findViewById(R.id.studentname);
            holdervalue.amount = (TextView) convertView.findViewById(R.id.amount);
            holdervalue.revenuetype = (TextView) convertView.findViewById(R.id.revenuetype);

            Transaction obj = transactionobj.get(position);
            holdervalue.date.setText(Utils.getFormatDateAPP(obj.getCreateddate()));
            holdervalue.name.setText(obj.getPayer_Payee());
            holdervalue.amount.setText(String.valueOf(obj.getAmount()));
            holdervalue.revenuetype.setText(obj.getTransactiontype());
            return convertView;
        }

        class holder {

            TextView date, name, amount, revenuetype;


        }
    }


}
