/*
 * Loads a school's backend service settings from the REST API and lets the user pick one service,
 * then view and edit its frequency and week day through three dropdowns. getData fills
 * listOfSchoolServices and builds the service dropdown. Picking a service sets serviceIndex, and
 * display() copies that service's stored Frequency and Service_Setting_Value into periodIndex,
 * dayIndex and the other two dropdowns. The Save button, or Yes in the switch dialog, passes the
 * selected service map to submitSettings, which sends a PUT; on success reset clears all three
 * indexes and reloads through getData. Each index is -1 when nothing is chosen, otherwise a
 * position in listFrequencies, listWeekDays or the service list.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServiceSettings extends BaseFragment{
    private ImageView imgPeriod, imgService, imgDay;
    private AutoCompleteTextView spnPeriod, spnService, spnDay;
    private Button btnSave;
    private UserPreference pref;

    private ArrayList<HashMap<String, String>>
            listOfFrequencyTypes = new ArrayList<HashMap<String, String>>();

    /**
     * One map per record of the last GET, in response order. The service dropdown is built in the
     * same order, so serviceIndex indexes both.
     */
    private ArrayList<HashMap<String, String>>
            listOfSchoolServices = new ArrayList<HashMap<String, String>>();

    String[] serviceFrequencies;
    String[] weekDays;
    /**
     * Lowercased copies of the resource arrays. They turn dropdown text into an index and back, so
     * the dropdown text and the stored server values must use the same lowercase spelling.
     */
    List<String> listFrequencies;
    List<String> listWeekDays;

    /**
     * Each stays at its last pick until display, the Save check or reset changes it; -1 means
     * nothing chosen.
     */
    int periodIndex = -1, serviceIndex = -1, dayIndex = -1;
    /**
     * Lets the next service pick switch at once, without asking to save the previous one. It
     * covers the first pick after a Save button submit.
     */
    boolean isSaveButton = false;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View aView = inflater.inflate(R.layout.childassessmentnotificationsettings, container, false);
        // pref is created before initUI because initUI ends in getData, which reads the school id
        // from it.
        pref = new UserPreference(getActivity());

        setTitle(getString(R.string.child_assessment_notification_settings));
        initUI(aView);

        return aView;
    }

    private void initUI(View aView){
        imgPeriod = aView.findViewById(R.id.imgperiod);
        spnPeriod = aView.findViewById(R.id.spperiod);

        imgService = aView.findViewById(R.id.imgservice);
        spnService = aView.findViewById(R.id.spservice);

        imgDay = aView.findViewById(R.id.imgday);
        spnDay = aView.findViewById(R.id.spday);

        btnSave = aView.findViewById(R.id.btnsubmit);

        setDropdown(spnPeriod, imgPeriod);
        setDropdown(spnService, imgService);
        setDropdown(spnDay, imgDay);

        btnSave.setOnClickListener(listener);

        serviceFrequencies = getResources().getStringArray(R.array.cronjob_frequency);
        weekDays = getResources().getStringArray(R.array.weekdays);

        // period dropdown
        List<String> list = new ArrayList<String>();
        // The same lowercasing is applied when the list is built and when the index is looked up,
        // so the lookup on click and in display matches.
        for(String frequency : serviceFrequencies)
            list.add(frequency.toLowerCase());
        listFrequencies = new ArrayList<String>(list);

        spnPeriod.setAdapter(spinnerAdap2(list));
        spnPeriod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The index is looked up from the shown text in the full lowercased list, so it
                // does not depend on the adapter position i.
                periodIndex = listFrequencies.indexOf(spnPeriod.getText().toString());
            }
        });


        // week days dropdown
        List<String> listDays = new ArrayList<String>();
        for(String day : weekDays)
            listDays.add(day.toLowerCase());
        // The first weekdays entry is dropped, so it is never offered or matched, and each
        // listWeekDays position is one less than in the resource array.
        listDays.remove(0);
        listWeekDays = new ArrayList<String>(listDays);

        spnDay.setAdapter(spinnerAdap2(listDays));
        spnDay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dayIndex = listWeekDays.indexOf(spnDay.getText().toString());
            }
        });

        // Services are loaded last, once listFrequencies and listWeekDays exist, because display()
        // reads both.
        getData();

    }

    private void getData(){
        // The service list is cleared so that a reload after a save replaces the entries rather
        // than appending duplicates.
        spnPeriod.setText("");

        listOfSchoolServices.clear();

        try {
            Map<String, String> obj = new HashMap<String, String>();
            String url = Constant.URL + "school/backend_service_setting?school_id=" + pref.getSchoolId();
            obj.put("url", url);

            new ParseController(getActivity(), ParseController.HttpMethod.GET, obj, true, getString(R.string.loading)
                    , new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONArray array = new JSONArray(result);

                        // Keys that are absent or JSON null are simply left out of the map, so a
                        // later get returns null for them.
                        for(int i = 0; i < array.length(); i++){
                            JSONObject obj = array.getJSONObject(i);

                            // map values
                            HashMap<String, String> map = new HashMap<String, String>();

                            // Id
                            if(nullCheck("School_Backend_Service_Setting_Identifier", obj))
                                map.put("Id", obj.getString("School_Backend_Service_Setting_Identifier"));

                            // Service_Type
                            if(nullCheck("Service_Type", obj))
                                map.put("Service_Type", obj.getString("Service_Type"));

                            // School_Identifier
                            if(nullCheck("School_Identifier", obj))
                                map.put("School_Identifier", obj.getString("School_Identifier"));

                            // Frequency
                            if(nullCheck("Service_Setting_Frequency", obj))
                                map.put("Frequency", obj.getString("Service_Setting_Frequency"));

                            // Service_Setting_Value
                            JSONArray arrValue = obj.optJSONArray("Service_Setting_Value");
                            // Only the first element of the array is kept. A missing or empty
                            // array leaves the value out, as for the other fields.
                            if(arrValue != null && arrValue.length() > 0)
                                map.put("Service_Setting_Value", arrValue.getString(0));

                            listOfSchoolServices.add(map);
                        }

                        // A service without a Service_Type adds a null label here.
                        List<String> list = new ArrayList<String>();
                        for(HashMap<String, String> hashMap1 : listOfSchoolServices){
                            list.add(hashMap1.get("Service_Type"));
                        }
                        // Labels are turned back into indexes with indexOf, so if two services
                        // share a Service_Type, e.g. at positions 1 and 3, picking either gives
                        // index 1.
                        final List<String> list1 = new ArrayList<String>(list);

                        spnService.setAdapter(spinnerAdap2(list));
                        spnService.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                // With no service selected yet (the very first pick, or after a
                                // reload) or right after a Save, the pick switches at once. In
                                // every other case the user is asked whether to save the
                                // service that was selected before this pick.
                                if(isSaveButton || serviceIndex <= -1){
                                    serviceIndex = list1.indexOf(spnService.getText().toString());
                                    display();
                                    // Cleared here so only the first pick after a Save skips the
                                    // dialog.
                                    isSaveButton = false;
                                }
                                else {
                                    // ask whether to save the previously selected service before switching
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    // serviceIndex has not been updated yet, so the message names
                                    // the service selected before this pick.
                                    builder.setMessage("Save settings for "+list1.get(serviceIndex)+"?");
                                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            // serviceIndex still points at the previous service,
                                            // so this must run before it is reassigned. The
                                            // request body is built at once from the current
                                            // periodIndex and dayIndex. display() is then called,
                                            // so the fields show the newly picked service even
                                            // if the save fails.
                                            submitSettings(listOfSchoolServices.get(serviceIndex));
                                            serviceIndex = list1.indexOf(spnService.getText().toString());
                                            display();
                                        }
                                    });
                                    // No drops any unsaved period or day edits and loads the
                                    // stored values of the newly picked service.
                                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            serviceIndex = list1.indexOf(spnService.getText().toString());
                                            display();
                                        }
                                    });
                                    builder.create().show();
                                }
                            }
                        });

                    } catch(Exception e){
                        // A parse failure keeps any maps added before it but sets no new service
                        // adapter or listener.
                        e.printStackTrace();
                        displayMessage("Could not read service settings");
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });


        } catch(Exception e){
            // Exceptions raised while building the request are only logged; no message is shown.
            Log.e("ChildAssessmentSettings", e.getMessage());
        }
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.btnsubmit){

                // Clearing a field's text does not change its index, so an empty field is turned
                // back to -1 here before the checks.
                if(spnService.getText().length() <= 0) serviceIndex = -1;
                if(spnPeriod.getText().length() <= 0) periodIndex = -1;
                if(spnDay.getText().length() <= 0) dayIndex = -1;

                // Checked in the order service, period, day; only the first missing one is
                // reported.
                if(serviceIndex <= -1){
                    spnService.requestFocus();
                    displayMessage("Select service");
                }
                else if(periodIndex <= -1){
                    spnPeriod.requestFocus();
                    displayMessage("Select period");
                }
                else if(dayIndex <= -1) {
                    displayMessage("Select day");
                }
                else {
                    // Set before the request; it stays true if the save fails, so the next pick
                    // still switches without the dialog.
                    isSaveButton = true;
                    submitSettings(listOfSchoolServices.get(serviceIndex));
                }
            }
        }
    };

    /**
     * Shows the stored period and day of the selected service. The stored Frequency must equal a
     * lowercased cronjob_frequency entry, and the stored value must equal a kept lowercased
     * weekday. Otherwise indexOf returns -1 and that field is left empty.
     */
    private void display(){
        // Needs serviceIndex at 0 or more; both callers set it just before calling.
        periodIndex = listFrequencies.indexOf(listOfSchoolServices.get(serviceIndex).get("Frequency")) ;
        spnPeriod.setText(periodIndex > -1 ? listFrequencies.get(periodIndex) : "");

        dayIndex = listWeekDays.indexOf(listOfSchoolServices.get(serviceIndex).get("Service_Setting_Value"));
        spnDay.setText(dayIndex > -1 ? listWeekDays.get(dayIndex) : "");
    }

    /**
     * Needs periodIndex and dayIndex at 0 or more. With -1 the get below throws, the catch logs it
     * and no request is sent.
     */
    private void submitSettings(HashMap<String, String> courrentService){
        try {
            JSONArray arr = new JSONArray();

            JSONObject obj = new JSONObject();
            // Id and School_Identifier come from the map, so they are null in the body if the GET
            // left them out.
            obj.put("School_Backend_Service_Setting_Identifier", courrentService.get("Id"));
            obj.put("School_Identifier", courrentService.get("School_Identifier"));
            obj.put("Service_Setting_Frequency", listFrequencies.get(periodIndex));

            JSONArray arrValue = new JSONArray();
            arrValue.put(listWeekDays.get(dayIndex));

            // The value is sent as the text of a one-element JSON array: a kept day d goes in as
            // the string ["d"], not as a nested array. getData reads the first element of that
            // array back.
            obj.put("Service_Setting_Value", arrValue.toString());
            obj.put("Updated_By", pref.getName());

            arr.put(obj);

            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL+"school/backend_service_setting/update");
            // The body is a JSON array holding the single updated setting.
            map.put("body", arr.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            displaySuccessAlert(result);
                            // On success the form is cleared and the list fetched again, so the
                            // dropdowns show what the server now holds.
                            reset();
                        }

                        @Override
                        public void onFailed(String result) {
                            displayErrorAlert(result);
                        }
                    });


        } catch(Exception e){
            Log.e("ChildAssessmentSettings", e.getMessage());
        }
    }

    private boolean nullCheck(String key, JSONObject obj){
        // JSONObject.isNull is true both for a missing key and for JSON null, so this is true only
        // when the key holds a non-null value.
        return !obj.isNull(key);
    }

    private void reset(){
        spnPeriod.setText("");
        spnDay.setText("");

        periodIndex = -1;
        dayIndex = -1;

        spnService.setText("");
        // With serviceIndex at -1 the next service pick switches without asking to save.
        serviceIndex = -1;

        getData();
    }
}
