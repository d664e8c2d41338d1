/*
 * Runs a paid support request screen as a four-panel wizard (rel0 to rel3), showing one panel at a
 * time by switching visibility. Choosing remote or on-site support fetches the school's prepaid
 * support services from the REST API and lays them out as buttons, two per row; picking one sets
 * price, the expiry text and mapService. After a feature is chosen and three different preferred
 * dates with times are entered, mobileMoneyPopUp packs the request into a JSON body and a Bundle
 * and opens PayExternalDialog. Active payment providers, fetched when the view is created and
 * sorted by name, and a currency identifier read from the cached currency list go to that dialog
 * as well.
 */
package com.telvavan.infoviewsims.fragment.paidservices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.PayExternalDialog;
import com.telvavan.infoviewsims.dialog.TimePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the wizard's state in fields: views filled in initUI, lists filled by the two network
 * callbacks, and the current selection (price, mapService, onSiteRemote) read when the request is
 * sent.
 */
public class RequestSupport extends BaseFragment
{
    /**
     * Holds the service button rows, and is emptied at the start of each fetch and again before
     * each rebuild.
     */
    private LinearLayout llayout1;
    private Spinner spFeature;
    /**
     * Wizard panels, shown in the order rel0, rel1, rel2, rel3; each back button hides its panel
     * and shows the one before it.
     */
    private RelativeLayout rel0, rel1, rel2, rel3;
    private TextView tvOnSite, tvRemote, tvServiceCharge, tvExpire;
    private UserPreference pref;
    private EditText edtDate1, edtDate2, edtDate3, edtTime1, edtTime2, edtTime3, edtDetails;

    /**
     * Loaded from a resource array, and item 0 acts as a prompt: while it is selected the next
     * button shows its text as a toast instead of advancing.
     */
    private List<String> strFeature = new ArrayList<>();
    private String[] strServiceProvider;
    /**
     * Services from the latest fetch whose Service_Type contains "Support"; button tags are
     * indexes into this list, so it must not be reordered between building the buttons and their
     * clicks.
     */
    private ArrayList<HashMap<String, String>> listOfServices = new ArrayList<>();
    /**
     * Active providers, sorted by Payment_Service_Provider_Name, passed to the payment dialog as a
     * serializable extra.
     */
    private ArrayList<HashMap<String, String>> listOfServiceProvider = new ArrayList<>();
    /**
     * Provider names in the same order as listOfServiceProvider.
     */
    private List<String> listOfProvider = new ArrayList<>();
    /**
     * The service last picked on rel1. Service buttons are the only way shown from rel1 to rel2,
     * and mobileMoneyPopUp reads its Service_Type and Maximum_Days_Before_Expiration.
     */
    private HashMap<String, String> mapService = new HashMap<>();

    /**
     * Service_Price of the picked service; reset to 0 whenever a new service list is requested.
     */
    private double price = 0;
    /**
     * Currency_Identifier found by getCurrency; stays 0 if no entry matches or the cache cannot be
     * parsed.
     */
    private int currency = 0;
    /**
     * "Remote" or "OnSite", set by the choice on rel0 and sent as Onsite_Remote.
     */
    private String onSiteRemote = "";

    private DatabaseHelper dbHelper;

    /**
     * Taken from the "Class Name" argument and handed on to the dialog under "ClassName"; stays
     * empty when there is no argument.
     */
    private String className = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.requestsupport, container, false);


        // Must exist before initUI, getCurrency and getServiceProvider, all of which read the
        // school id, user id or caches from it.
        pref = new UserPreference(getActivity());

        setTitle(getString(R.string.request_support));

        // Arguments are optional; with none, className keeps its empty default.
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            if (bundle.containsKey("Class Name"))
            {
                className = bundle.getString("Class Name");
            }
        }

        // Created before any request starts, because both success callbacks cache responses
        // through it.
        dbHelper = new DatabaseHelper(getActivity());

        initUI(view);
        // getCurrency reads the local cache synchronously, while getServiceProvider only starts a
        // request whose result arrives later in its callback.
        getCurrency();
        getServiceProvider();

        return view;
    }

    /**
     * Binds every view, fills the feature spinner and wires the wizard's forward, back and submit
     * buttons.
     */
    private void initUI(View view1)
    {
        edtDate1 = (EditText) view1.findViewById(R.id.edtdateone);
        edtDate2 = (EditText) view1.findViewById(R.id.edtdatetwo);
        edtDate3 = (EditText) view1.findViewById(R.id.edtdatethree);
        edtTime1 = (EditText) view1.findViewById(R.id.edttimeone);
        edtTime2 = (EditText) view1.findViewById(R.id.edttimetwo);
        edtTime3 = (EditText) view1.findViewById(R.id.edttimethree);
        edtDetails = (EditText) view1.findViewById(R.id.edtdesc);

        spFeature = (Spinner) view1.findViewById(R.id.spfeature);

        rel0 = (RelativeLayout) view1.findViewById(R.id.rel0);
        rel1 = (RelativeLayout) view1.findViewById(R.id.rel1);
        rel2 = (RelativeLayout) view1.findViewById(R.id.rel2);
        rel3 = (RelativeLayout) view1.findViewById(R.id.rel3);

        llayout1 = (LinearLayout) view1.findViewById(R.id.llayout1);

        tvOnSite = (TextView) view1.findViewById(R.id.tvonsite);
        tvRemote = (TextView) view1.findViewById(R.id.tvremote);
        tvExpire = (TextView) view1.findViewById(R.id.tvexpire);
        tvServiceCharge = (TextView) view1.findViewById(R.id.tvservicecharged);

        // Arrays.asList gives a fixed-size list backed by the resource array.
        strFeature = Arrays.asList(getResources().getStringArray(R.array.feature));
        strServiceProvider = getResources().getStringArray(R.array.service_provider);


        spFeature.setAdapter(spinnerAdap2(strFeature));

        // All three date icons share one listener that uses the clicked view's id to choose which
        // field receives the date.
        view1.findViewById(R.id.imgdateone).setOnClickListener(mShowDatePicker);
        view1.findViewById(R.id.imgdatetwo).setOnClickListener(mShowDatePicker);
        view1.findViewById(R.id.imgdatethree).setOnClickListener(mShowDatePicker);

        view1.findViewById(R.id.imgtimeone).setOnClickListener(mShowTimePicker);
        view1.findViewById(R.id.imgtimetwo).setOnClickListener(mShowTimePicker);
        view1.findViewById(R.id.imgtimethree).setOnClickListener(mShowTimePicker);

        // Both support type labels clear the shown charge, move on to rel1 and fetch the matching
        // service list, so switching type never leaves the previous type's charge on screen.
        tvRemote.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tvServiceCharge.setText("");
                rel0.setVisibility(View.GONE);
                rel1.setVisibility(View.VISIBLE);
                onSiteRemote = "Remote";
                getPrepaidServices("Remote");
            }
        });

        tvOnSite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tvServiceCharge.setText("");
                rel0.setVisibility(View.GONE);
                rel1.setVisibility(View.VISIBLE);
                onSiteRemote = "OnSite";
                getPrepaidServices("OnSite");
            }
        });

        // Going back keeps everything already entered; only the panel visibility changes.
        view1.findViewById(R.id.imgback1).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                rel1.setVisibility(View.GONE);
                rel0.setVisibility(View.VISIBLE);
            }
        });

        view1.findViewById(R.id.imgback2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                rel2.setVisibility(View.GONE);
                rel1.setVisibility(View.VISIBLE);
            }
        });

        view1.findViewById(R.id.imgback3).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                rel3.setVisibility(View.GONE);
                rel2.setVisibility(View.VISIBLE);
            }
        });

        // Moves from rel2 to rel3 only when a real feature, not the prompt at position 0, is
        // selected.
        view1.findViewById(R.id.imgnext2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (spFeature.getSelectedItemPosition() == 0)
                {
                    Utils.showToast(getActivity(), strFeature.get(0));
                }
                else
                {
                    rel2.setVisibility(View.GONE);
                    rel3.setVisibility(View.VISIBLE);
                }
            }
        });

        // Validates in order: all three dates filled, then all three times filled, then dates
        // pairwise different ignoring case. Dates "a", "b", "a" fail the third check; matching
        // times are allowed. Only input that passes all checks reaches mobileMoneyPopUp.
        view1.findViewById(R.id.btnrequest).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String strOne = edtDate1.getText().toString().trim();
                String strTwo = edtDate2.getText().toString().trim();
                String strThree = edtDate3.getText().toString().trim();

                if (edtDate1.getText().toString().trim().length() == 0 || edtDate2.getText().toString().trim().length()
                        == 0 || edtDate3.getText().toString().trim().length() == 0)
                {
                    Utils.showToast(getActivity(), "Enter All Dates and Time");
                }
                else if (edtTime1.getText().toString().trim().length() == 0 || edtTime2.getText().toString().trim()
                        .length() == 0 || edtTime3.getText().toString().trim().length() == 0)
                {
                    Utils.showToast(getActivity(), "Enter All Dates and Time");
                }
                else if (strOne.equalsIgnoreCase(strTwo) || strOne.equalsIgnoreCase(strThree) || strTwo
                        .equalsIgnoreCase(strThree))
                {
                    Utils.showToast(getActivity(), "Preferred Dates Cannot Be The Same");
                }
                else
                {
                    mobileMoneyPopUp();
                }
            }
        });
    }

    // -------------------------------------------Show DatePicker Dialog---------------------------------------
    private View.OnClickListener mShowDatePicker = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            switch (view.getId())
            {
                case R.id.imgdateone:
                    datePickerFragment.setEditTextToDisplay(edtDate1);
                    break;
                case R.id.imgdatetwo:
                    datePickerFragment.setEditTextToDisplay(edtDate2);
                    break;
                case R.id.imgdatethree:
                    datePickerFragment.setEditTextToDisplay(edtDate3);
                    break;
            }
            datePickerFragment.show(getChildFragmentManager(), null);
        }
    };

    // -------------------------------------------Show TimePicker Dialog---------------------------------------
    private View.OnClickListener mShowTimePicker = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            TimePickerFragment timePickerFragment = new TimePickerFragment();
            switch (view.getId())
            {
                case R.id.imgtimeone:
                    timePickerFragment.setEditTextToDisplay(edtTime1);
                    break;
                case R.id.imgtimetwo:
                    timePickerFragment.setEditTextToDisplay(edtTime2);
                    break;
                case R.id.imgtimethree:
                    timePickerFragment.setEditTextToDisplay(edtTime3);
                    break;
            }
            timePickerFragment.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Requests services of one type; the query value is the type plus " support", for example
     * "Remote support". The list, the buttons and price are reset before the request, so the old
     * type's buttons disappear even if the request fails.
     */
    private void getPrepaidServices(final String type)
    {
        listOfServices.clear();
        llayout1.removeAllViews();

        final String finalString = type + " support";
        price = 0.0;
        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school/prepaid_payment_services?school_id=" + pref.getSchoolId() + "&service_type=" + finalString);
        // The same apiName string is used as the cache key when the response is saved.
        map.put("apiName", "getPrePaidServices" + finalString);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
        {
            @Override
            public void onSuccess(String responseBody)
            {
                try
                {
                    // The raw response is cached under the user id before it is parsed, so it is
                    // stored even when parsing later throws.
                    dbHelper.saveCachedAPIs(pref.getUserId(), "getPrePaidServices" + finalString, responseBody);

                    JSONArray jsonArray = new JSONArray(responseBody);
                    if (jsonArray.length() > 0)
                    {
                        for (int x = 0; x < jsonArray.length(); x++)
                        {
                            HashMap<String, String> mapData = new HashMap<>();
                            JSONObject jsonObject = jsonArray.getJSONObject(x);

                            // The match is case-sensitive; an array whose entries all lack
                            // "Support" leaves rel1 empty without any toast, because the fail
                            // toast is only for an empty array.
                            if (jsonObject.getString("Service_Type").contains("Support"))
                            {
                                mapData.put("School_Prepaid_Services_Identifier", jsonObject.getString("School_Prepaid_Services_Identifier"));
                                mapData.put("School_Identifier", jsonObject.getString("School_Identifier"));
                                mapData.put("Service_Type", jsonObject.getString("Service_Type"));
                                mapData.put("Service_Description", jsonObject.getString("Service_Description"));
                                mapData.put("Unit_Price", jsonObject.getString("Unit_Price"));
                                mapData.put("Service_Price", jsonObject.getString("Service_Price"));
                                mapData.put("gBook_Service_Indicator", jsonObject.getString("gBook_Service_Indicator"));
                                // getString throws when a key is absent, which jumps to the catch,
                                // so entries added before that point stay in the list but no
                                // buttons are built.
                                mapData.put("Maximum_Days_Before_Expiration", jsonObject.getString("Maximum_Days_Before_Expiration"));
                                mapData.put("Created_Datetime", jsonObject.getString("Created_Datetime"));
                                mapData.put("Created_By", jsonObject.getString("Created_By"));
                                mapData.put("Updated_Datetime", jsonObject.getString("Updated_Datetime"));
                                mapData.put("Updated_By", jsonObject.getString("Updated_By"));

                                listOfServices.add(mapData);
                            }
                        }
                        // setServiceCharge is only called when at least one service matched.
                        if (listOfServices.size() > 0)
                        {
                            setServiceCharge();
                        }
                    }
                    else
                    {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error)
            {
                displayMessage(error);
            }
        });
    }

    /**
     * Builds one row per pair of services, with the left button for index i and the right button
     * for index i+1. For example, five services give i = 0, 2, 4 and three rows; the last row has
     * no service for its right button, so it keeps whatever visibility the row layout gives it.
     */
    private void setServiceCharge()
    {
        llayout1.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Two services per row: left and right button
        for (int i = 0; i < listOfServices.size(); i = i + 2)
        {
            View view = inflater.inflate(R.layout.rowschoolmessagetemplate, llayout1, false);

            final HashMap<String, String> map = listOfServices.get(i);

            final Button btnLeft = (Button) view.findViewById(R.id.btnleft);
            final Button btnRight = (Button) view.findViewById(R.id.btnright);
            // The tag stores the index into listOfServices, which the click handler reads back.
            btnLeft.setTag(i);

            btnLeft.setText(map.get("Service_Description"));

            if (i + 1 < listOfServices.size())
            {
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setTag(i + 1);
                btnRight.setText(listOfServices.get(i + 1).get("Service_Description"));
            }

            btnLeft.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Reading the index from the tag rather than from i gives the handler the
                    // service this button was built for.
                    HashMap<String, String> mapLeftService = listOfServices.get((Integer) view.getTag());
                    // Service_Price is a string in the map, parsed to a double here.
                    price = Double.valueOf(mapLeftService.get("Service_Price"));
                    tvServiceCharge.setText(btnLeft.getText().toString());
                    tvExpire.setText("Requested Support Expires After " + mapLeftService.get("Maximum_Days_Before_Expiration") + " Days");
                    // Saving the whole map lets mobileMoneyPopUp read the type and expiry days of
                    // this service later.
                    mapService = mapLeftService;

                    rel1.setVisibility(View.GONE);
                    rel2.setVisibility(View.VISIBLE);
                }
            });

            // Same handling as the left button, for the service at index i+1.
            btnRight.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    HashMap<String, String> mapRightService = listOfServices.get((Integer) view.getTag());
                    price = Double.valueOf(mapRightService.get("Service_Price"));
                    tvServiceCharge.setText(btnRight.getText().toString());
                    tvExpire.setText("Requested Support Expires After " + mapRightService.get("Maximum_Days_Before_Expiration") + " Days");
                    mapService = mapRightService;

                    rel1.setVisibility(View.GONE);
                    rel2.setVisibility(View.VISIBLE);
                }
            });

            llayout1.addView(view);
        }
    }

    /**
     * Builds the request body and the dialog arguments from the current selection and opens the
     * external payment dialog.
     */
    private void mobileMoneyPopUp()
    {
        // Joins the free text and the three preferred slots. For example, details "Printer" with
        // slots d1 t1, d2 t2, d3 t3 gives "Printer\nPreferred Support Days and Time\nd1 : t1\nd2 :
        // t2\nd3 : t3".
        String details = edtDetails.getText().toString()
                + "\nPreferred Support Days and Time\n"
                + edtDate1.getText().toString() + " : " + edtTime1.getText().toString()
                + "\n" + edtDate2.getText().toString() + " : " + edtTime2.getText().toString()
                + "\n" + edtDate3.getText().toString() + " : " + edtTime3.getText().toString();

        try
        {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("User_Identifier", pref.getUserId());
            // The school id is stored as a string in preferences and sent as a number; a
            // non-numeric value throws NumberFormatException, the catch below logs it, and no
            // dialog opens.
            jsonBody.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            jsonBody.put("Feature", spFeature.getSelectedItem().toString());
            jsonBody.put("Support_Request_Details", details);
            jsonBody.put("Service_Type", mapService.get("Service_Type"));
            jsonBody.put("Service_Price", price);
            jsonBody.put("Payer_User_Identifier", pref.getUserId());
            jsonBody.put("Onsite_Remote", onSiteRemote);
            // Only the first preferred date goes into this structured field; the other two appear
            // only in the details text.
            jsonBody.put("Preferred_Onsite_Support_Datetime", Utils.sendDateToApi(edtDate1.getText().toString()));
            // The body starts with status 0 and an empty external payment identifier.
            jsonBody.put("Transaction_Status", 0);
            jsonBody.put("External_Payment_Identifier", "");
            // Expiration is today plus the service's Maximum_Days_Before_Expiration; for example,
            // 30 gives the date 30 days after Utils.getCurrentDate().
            jsonBody.put("Service_Expiration_Date", Utils.getDateAfterNumberOfDays(Utils.getCurrentDate(), Integer.valueOf(mapService.get("Maximum_Days_Before_Expiration"))));
            jsonBody.put("Created_Datetime", Utils.getCurrentDate());
            jsonBody.put("Updated_Datetime", Utils.getCurrentDate());
            jsonBody.put("Created_By", pref.getName());
            jsonBody.put("Updated_By", pref.getName());

            // Besides the full JSON in "ExternalBody", the dialog gets price, currency, type,
            // details, dates and providers as separate extras.
            Bundle bundle = new Bundle();
            bundle.putDouble("price", price);
            bundle.putInt("currency", currency);
            bundle.putString("ExternalBody", jsonBody.toString());
            bundle.putString("OnSiteRemote", onSiteRemote);
            bundle.putString("ClassName", className);
            bundle.putString("Feature", spFeature.getSelectedItem().toString());
            bundle.putString("ServiceType", mapService.get("Service_Type"));
            bundle.putString("Details", details);
            bundle.putString("ExternalType", "Request Support");
            bundle.putString("Date", Utils.sendDateToApi(edtDate1.getText().toString()));
            bundle.putString("ExpiryDate", Utils.getDateAfterNumberOfDays(Utils.getCurrentDate(), Integer
                    .valueOf(mapService.get("Maximum_Days_Before_Expiration"))));
            bundle.putSerializable("listOfServiceProvider", listOfServiceProvider);

            // Assumes the host activity is MainActivity. Any fragment already tagged "dialog" is
            // removed in the same transaction, so only one payment dialog exists, and the back
            // stack entry lets Back dismiss it.
            FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
            Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null)
            {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            PayExternalDialog newFragment = PayExternalDialog.newInstance(bundle);
            newFragment.show(ft, "dialog");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads the school's payment providers, keeps the active ones, sorts them by name and builds
     * the parallel name list. Both lists are cleared first, so a repeated call does not add
     * duplicates.
     */
    private void getServiceProvider()
    {
        listOfServiceProvider.clear();
        listOfProvider.clear();
        HashMap<String, String> mapUrl = new HashMap<>();
        mapUrl.put("url", Constant.URL + "service_provider?school_id=" + pref.getSchoolId());
        mapUrl.put("apiName", "getServiceProvider");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, mapUrl, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
        {
            @Override
            public void onSuccess(String responseBody)
            {
                try
                {
                    // The raw response is cached under the fixed key "getServiceProvider" before
                    // parsing.
                    dbHelper.saveCachedAPIs(pref.getUserId(), "getServiceProvider", responseBody);

                    JSONArray jsonArray = new JSONArray(responseBody);
                    if (jsonArray.length() > 0)
                    {
                        for (int x = 0; x < jsonArray.length(); x++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(x);
                            HashMap<String, String> mapList = new HashMap<>();
                            // Status must equal "active" ignoring case; inactive providers are
                            // skipped completely.
                            if (jsonObject.getString("Status").equalsIgnoreCase("active"))
                            {
                                // Identifier, name and portal user name use getString and must be
                                // present, or the catch ends the loop and sorting never runs. The
                                // other fields use optString and become "" when missing.
                                mapList.put("Payment_Service_Provider_Identifier", jsonObject.getString("Payment_Service_Provider_Identifier"));
                                mapList.put("Payment_Service_Provider_Name", jsonObject.getString("Payment_Service_Provider_Name"));
                                mapList.put("Minimum_Transaction_Fee_Percentage", jsonObject.optString("Minimum_Transaction_Fee_Percentage"));
                                mapList.put("Maximum_Transaction_Fee_Percentage", jsonObject.optString("Maximum_Transaction_Fee_Percentage"));
                                mapList.put("Status", jsonObject.optString("Status"));
                                mapList.put("Provider_Method", jsonObject.optString("Provider_Method"));
                                mapList.put("Provider_Web_Portal_User_Name", jsonObject.getString("Provider_Web_Portal_User_Name"));

                                listOfServiceProvider.add(mapList);
                            }
                        }
                    }

                    // Names are never null here because getString required them. String.compareTo
                    // is case-sensitive, so for example "Zeta" sorts before "alpha".
                    if (listOfServiceProvider.size() > 0)
                    {
                        Collections.sort(listOfServiceProvider, new Comparator<HashMap<String, String>>()
                        {
                            @Override
                            public int compare(final HashMap<String, String> arg0, final HashMap<String, String> arg1)
                            {
                                String first = arg0.get("Payment_Service_Provider_Name");
                                String second = arg1.get("Payment_Service_Provider_Name");
                                return first.compareTo(second);
                            }
                        });

                        // Filled after sorting so that index n in listOfProvider names the same
                        // provider as index n in listOfServiceProvider.
                        for (HashMap<String, String> provider : listOfServiceProvider)
                        {
                            listOfProvider.add(provider.get("Payment_Service_Provider_Name"));
                        }

                        HashMap<String, String> mapData = new HashMap<>();
                        mapData.put("Payment_Service_Provider_Identifier", "");
                        mapData.put("Payment_Service_Provider_Name", "");
                        mapData.put("Minimum_Transaction_Fee_Percentage", "0.00");
                        mapData.put("Maximum_Transaction_Fee_Percentage", "0.00");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error)
            {
                displayMessage(error);
            }
        });
    }


    /**
     * Finds the first cached currency whose Currency_Short_Symbol equals "GHS" ignoring case and
     * keeps its Currency_Identifier as an int.
     */
    private void getCurrency()
    {
        try
        {
            // An empty or invalid cache string makes the JSONArray constructor throw; the catch
            // logs it and currency stays 0.
            JSONArray jsonArray = new JSONArray(pref.getCurrencyCache());
            for (int x = 0; x < jsonArray.length(); x++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(x);
                if (jsonObject.getString("Currency_Short_Symbol").equalsIgnoreCase("GHS"))
                {
                    currency = Integer.valueOf(jsonObject.getString("Currency_Identifier"));
                    // Stops at the first match, so later entries with the same symbol are ignored.
                    break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
