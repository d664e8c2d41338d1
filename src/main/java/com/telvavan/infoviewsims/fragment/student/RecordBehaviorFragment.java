/*
 * Builds a form for recording one behavior incident for the student whose id arrives in the
 * fragment arguments, and posts it as JSON to the behavior_discipline endpoint. onCreateView wires
 * the views, requests the school's behavior catalog from the server, fills the spinners with
 * prompt-only resource arrays, then loads the current school terms from the cached term JSON in
 * UserPreference. When the catalog arrives, the behavior-type spinner is rebuilt from it, and
 * choosing a type swaps the details spinner to that type's behavior names. Each spinner keeps a
 * prompt row at position 0, and submit rejects position 0, so the term list and its spinner stay
 * aligned by index.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.StudentBehavior;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordBehaviorFragment extends BaseFragment {
    /**
     * Set from the "student_id" argument in setUI; submit requires it non-empty and parses it with
     * Integer.parseInt, so it must hold a decimal integer.
     */
    private String mStudentID ;
    private EditText etDate, etAdditionalDetails, etDisciplinaryAction, etPoints;
    private Spinner spBehavior ,  spBehaviorDetails , spSchoolTerm;
    /**
     * Each array's element 0 is the prompt row, and submit shows it as the toast when that spinner
     * is still on its prompt.
     */
    private String strBehave[], strTerm[] , strBehaveDetails[];
    private CheckBox chkSendNotification;
    private UserPreference pref;
    /**
     * Mirrors whether the user confirmed sending a notification; the checkbox click listener reads
     * it to decide between unchecking and asking for confirmation.
     */
    private boolean isCheck = false;
    /**
     * Every parsed catalog entry plus an empty map at index 0; only used to collect the distinct
     * behavior types for the type spinner.
     */
    private ArrayList<HashMap<String, String>> listofBehavior = new ArrayList<>();
    private ArrayList<HashMap<String,String>> listofPositiveBehavior = new ArrayList<>();
    private ArrayList<HashMap<String,String>> listofNegativeBehavior = new ArrayList<>();
    /**
     * All terms from the cached term JSON, whether current or not.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * Only terms flagged current, with a prompt row inserted at index 0, so spinner position N
     * maps to element N when submit reads School_Term_Identifier.
     */
    private ArrayList<HashMap<String, String>> currentSchoolTerm =  new ArrayList<>();

    /**
     * Behavior names shown in the details spinner for the positive and negative types; index 0
     * holds the details prompt once the catalog loads.
     */
    private List<String> listofPositiveBehaviorName = new ArrayList<>();
    private List<String> listofNegativeBehaviorName = new ArrayList<>();

    public RecordBehaviorFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches the caller's bundle as arguments; setUI later reads "student_id" from it, so the
     * bundle should carry that key for submit to proceed.
     */
    public static RecordBehaviorFragment getInstance(Bundle bundle) {
        RecordBehaviorFragment fragment = new RecordBehaviorFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_behevior, container, false);
        pref = new UserPreference(getActivity());
        // setUI must run before getSchoolTerm because setSchoolTermSpinner reads strTerm[0], and
        // the catalog callback reads strBehaveDetails[0], which setUI also fills.
        initUI(view);
        getBehaviorList();
        setUI();
        getSchoolTerm ();
        return view;
    }

    private void initUI(View view){
        view.findViewById(R.id.cancel_Button_RecordBehaviorFragment).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.submit_Button_RecordBehaviorFragment).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.chooseDate_ImageView_RecordBehaviorFragment).setOnClickListener(mBtnClickListener);

        etDate = (EditText) view.findViewById(R.id.date_EditText_RecordBehaviorFragment);
        spBehavior = (Spinner)view.findViewById(R.id.behavior_Spinner_RecordBehaviorFragment);
        spBehaviorDetails = (Spinner) view.findViewById(R.id.behaviorDetails_Spinner_RecordBehaviorFragment);

        etAdditionalDetails = (EditText) view.findViewById(R.id.etadditionaldetails);
        etDisciplinaryAction = (EditText) view.findViewById(R.id.etdisciplinaryaction);
        etPoints = (EditText) view .findViewById(R.id.etbehaviorpoint);
        chkSendNotification = (CheckBox) view.findViewById(R.id.chksendnotification);
        // A CheckBox toggles itself before its click listener runs, so this listener decides the
        // final state and keeps isCheck in step with it.
        chkSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pref.getPERMISSION_SENDBEHAVIORNOTIFICATION()) {
                    // A previously confirmed box is simply cleared on the next click, without a
                    // dialog.
                    if (isCheck) {
                        chkSendNotification.setChecked(false);
                        isCheck = false;
                    } else {
                        // The click has already ticked the box; the dialog asks for confirmation,
                        // "yes" leaves it ticked, and "no" clears it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.notification));
                        builder.setMessage(getResources().getString(R.string.pushmessage_behavior));
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                chkSendNotification.setChecked(true);
                                isCheck = true;
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                chkSendNotification.setChecked(false);
                                isCheck = false;
                            }
                        });
                        builder.show();
                    }
                }else{
                    chkSendNotification.setChecked(false);
                    Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                    isCheck = false;
                }
            }
        });
        spSchoolTerm = (Spinner) view.findViewById(R.id.spschoolterm);

        setTitle(getString(R.string.dashboard_behavior));
    }

    private void setUI(){
        // If the key is absent, mStudentID stays null and submit shows the student-id error
        // instead of posting.
        if (getArguments().containsKey("student_id")){
            mStudentID = getArguments().getString("student_id");
        }
        strBehave = getResources().getStringArray(R.array.behavior_list);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strBehaveDetails = getResources().getStringArray(R.array.selectdetails);

        // These prompt-only adapters are placeholders. The type adapter is replaced when the
        // catalog request succeeds, and the term adapter is replaced by setSchoolTermSpinner.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                mContext,
                R.layout.spinner_item,
                mContext.getResources().getStringArray(R.array.behavior_list));
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spBehavior.setAdapter(adapter);

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(
                mContext,
                R.layout.spinner_item,
                mContext.getResources().getStringArray(R.array.selectdetails));
        adapter1.setDropDownViewResource(R.layout.spinner_item);
        spBehaviorDetails.setAdapter(adapter1);

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
                mContext,
                R.layout.spinner_item,
                mContext.getResources().getStringArray(R.array.schoolterm));
        adapter2.setDropDownViewResource(R.layout.spinner_item);
        spSchoolTerm.setAdapter(adapter2);
    }

    // _ VIEW.ONCLICKLISTENER ___________________________________________________________________________________________________________

    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        // One shared listener serves cancel, date picker and submit; clicks on any other view fall
        // through the switch and do nothing.
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.cancel_Button_RecordBehaviorFragment:
                    back();
                    break;
                case R.id.chooseDate_ImageView_RecordBehaviorFragment:
                    showDatePicker();
                    break;
                case R.id.submit_Button_RecordBehaviorFragment:
                    submit();
                    break;
            }
        }
    };

    // _ DIALOGS _______________________________________________________________________________________________________________________

    private void showDatePicker() {
        // The picker writes the chosen date straight into etDate, which submit later validates.
        PastDatePickerDialog pastDatePickerDialog = new PastDatePickerDialog();
        pastDatePickerDialog.setEditTextToDisplay(etDate);
        pastDatePickerDialog.show(getChildFragmentManager(), null);
    }

    private void back() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    // _ WEB SERVICE ___________________________________________________________________________________________________________________

    private void submit(){
        // Validation runs in a fixed order: student id, term, behavior type, details, then date.
        // Only the first failing check is reported.
        if(mStudentID != null && !mStudentID.isEmpty()) {
            // Position 0 in each spinner is its prompt row, so selecting it means nothing was
            // chosen.
            if (spSchoolTerm.getSelectedItemPosition() == 0) {
                Utils.showToast(getActivity(), strTerm[0]);
            }
            else if (spBehavior.getSelectedItemPosition() == 0) {
                Utils.showToast(getActivity(), strBehave[0]);
            } else if (spBehaviorDetails.getSelectedItemPosition() == 0) {
                Utils.showToast(getActivity(), strBehaveDetails[0]);
            }
            else {
                // Filled but not sent; the request body below is built separately from the same
                // widgets.
                StudentBehavior behavior = new StudentBehavior();
                behavior.studentID = Integer.parseInt(mStudentID);
                behavior.behavior = spBehavior.getSelectedItem().toString();
                behavior.behaviorDetails = spBehaviorDetails.getSelectedItem().toString();

                // Date checks in order: not blank, parsable by Utils.chkUIDateIsValid, and not in
                // the future. Each failure toasts and returns before any network call.
                if (etDate.getText().toString().trim().isEmpty()) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.date));
                    return;
                }else if(!Utils.chkUIDateIsValid(etDate.getText().toString())){
                    Utils.showToast(getActivity(),getString(R.string.datevaliderror));
                    return;
                }else if(Utils.chkDateInFuture(etDate.getText().toString())){
                    Utils.showToast(getActivity(),getString(R.string.datefuture));
                    return;
                }

                behavior.behaviorDatetime = Utils.getDateTimeForAPI(etDate.getText().toString());

                // When offline, internetError is called and nothing is posted.
                if (Utils.isNetworkAvailable(getActivity())){
                    try {
                        JSONObject json = new JSONObject();
                        json.put("Student_Identifier", Integer.parseInt(mStudentID));
                        json.put("Behavior_Type", spBehavior.getSelectedItem().toString());
                        json.put("Behavior_Datetime", Utils.getDateTimeForAPI(etDate.getText().toString()));
                        // The details text is the chosen behavior name, trimmed, followed by ".
                        // Additional Details: " and the free-text field, all joined into one
                        // string.
                        json.put("Bahavior_Details",spBehaviorDetails.getSelectedItem().toString().trim()+". Additional Details: "+getText(etAdditionalDetails.getText().toString()));
                        json.put("Disciplinary_Action", getText(etDisciplinaryAction.getText().toString()));
                        json.put("Disciplinary_Datetime", Utils.getDateTimeForAPI(etDate.getText().toString()));
                        json.put("Created_By", pref.getName());
                        // The selected spinner position indexes currentSchoolTerm directly. For
                        // example, if only the second cached term is current, the list is [prompt,
                        // term2] and the spinner is [strTerm[0], term2's name], so position 1
                        // sends term2's identifier.
                        json.put("School_Term_Identifier", Integer.parseInt(currentSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier")));
                        // The notification flag is sent as 1 or 0, taken from the checkbox's
                        // visible state.
                        json.put("Send_Notification",chkSendNotification.isChecked()?1:0);
                        json.put("Behavior_Point",getText(etPoints.getText().toString()));

                        // ParseController reads the request URL and the JSON body from this map
                        // under the keys "url" and "body".
                        Map<String, String> map = new HashMap<>();
                        map.put("url", Constant.URL + "behavior_discipline");
                        map.put("body", json.toString());

                        new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String json) {
                                try {
                                    JSONObject jsonObject = new JSONObject(json);
                                    // Any response object with a "status" key counts as success,
                                    // and the form is popped off the back stack. A response
                                    // without that key shows nothing.
                                    if (jsonObject.has("status")) {
                                        Utils.showAlert(getActivity(), "Success" , "Behavior Created");
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                } catch (Exception e) {
                                    // A reply that is not a JSON object is shown raw in a "Note"
                                    // alert.
                                    Utils.showAlert(getActivity(), "Note", json);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String message) {
                                // Transport or server failures go to the shared error alert from
                                // BaseFragment.
                                displayErrorAlert(message);
                            }
                        });
                    }catch (Exception e){
                        // Exceptions thrown while building the JSON body are only printed, so no
                        // request is sent and no message is shown.
                        e.printStackTrace();
                    }
                }else {
                    internetError();
                }
            }
        }else{
            // Reached when mStudentID is null or empty.
            Utils.showToast(getActivity(),getString(R.string.error) +" "+getString(R.string.studentid));
        }
    }

    private AdapterView.OnItemSelectedListener mBehaviorItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Going back to the type prompt restores the prompt-only details list, so submit will
            // stop at the details check.
            if(position == 0){
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        mContext,
                        R.layout.spinner_item,
                        getResources().getStringArray(R.array.selectdetails));
                spBehaviorDetails.setAdapter(adapter);
            }else {
                // Type labels match case-insensitively against "positive" and "negative"; any
                // other label leaves the current details adapter unchanged.
                if (spBehavior.getSelectedItem().toString().equalsIgnoreCase("positive")) {
                    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(
                            mContext,
                            R.layout.spinner_item,
                            listofPositiveBehaviorName);
                    adapter1.setDropDownViewResource(R.layout.spinner_item);
                    spBehaviorDetails.setAdapter(adapter1);
                    spBehaviorDetails.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                } else if (spBehavior.getSelectedItem().toString().equalsIgnoreCase("Negative")) {
                    // Each swap installs a fresh adapter, which resets the details selection to
                    // position 0, the prompt from strBehaveDetails[0].
                    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(
                            mContext,
                            R.layout.spinner_item,
                            listofNegativeBehaviorName);
                    adapter1.setDropDownViewResource(R.layout.spinner_item);
                    spBehaviorDetails.setAdapter(adapter1);
                    spBehaviorDetails.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private void getBehaviorList(){

        Map<String, String> map = new HashMap<>();
        // The catalog is fetched per school, using the school id stored in UserPreference.
        map.put("url", Constant.URL+"school/behavior_list?school_id="+pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    // All lists are cleared first, so a repeated successful load rebuilds them
                    // rather than appending to them.
                    listofBehavior.clear();
                    listofNegativeBehavior.clear();
                    listofPositiveBehavior.clear();
                    listofNegativeBehaviorName.clear();
                    listofPositiveBehaviorName.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        HashMap<String, String> hash = new HashMap<>();
                        // getString throws if any of the four keys is missing. The catch below
                        // then only prints, and the type spinner keeps its resource placeholder.
                        String behaviourType = jsonObject.getString("Behavior_Type");
                        String behavior = jsonObject.getString("Behavior");
                        hash.put("Behavior_Identifier", jsonObject.getString("Behavior_Identifier"));
                        hash.put("Behavior_Type", behaviourType);
                        hash.put("Behavior", behavior);
                        hash.put("Behavior_Comment", jsonObject.getString("Behavior_Comment"));

                        // Only names whose type is "positive" or "negative" in any letter case
                        // reach the details lists; every entry, whatever its type, still goes into
                        // listofBehavior.
                        if (behaviourType.equalsIgnoreCase("positive")){
                            listofPositiveBehaviorName.add(behavior);
                            listofNegativeBehavior.add(hash);
                        } else if (behaviourType.equalsIgnoreCase("Negative")){
                            listofNegativeBehaviorName.add(behavior);
                            listofPositiveBehavior.add(hash);
                        }


                        listofBehavior.add(hash) ;
                    }
                    // Remove duplicate elements
                    Set<Object> yourArrayListWithoutDuplicates = new HashSet<Object>();
                    // The HashSet keeps one copy of each exact type string, compared with case,
                    // and its iteration order is unspecified. For example, types Positive,
                    // Negative, Positive give two spinner rows in either order after the prompt.
                    for (HashMap<String, String> hashMap : listofBehavior) {
                        yourArrayListWithoutDuplicates.add(hashMap.get("Behavior_Type"));
                    }
                    // Empty entry for the prompt row
                    HashMap<String, String> hmap = new HashMap<>();
                    // The same empty map is shared as row 0 of all three lists, in place of a
                    // prompt entry.
                    listofBehavior.add(0, hmap);
                    listofNegativeBehavior.add(0,hmap);
                    listofPositiveBehavior.add(0,hmap);

                    // The raw Set cast only lets the copy compile from Set<Object>; every element
                    // is a type string taken from the map.
                    List<String> alphabets = new ArrayList<>((Set) yourArrayListWithoutDuplicates);
                    alphabets.add(0, "Select Behavior Type");

                    // Prepending the details prompt makes position 0 the unchosen state that
                    // submit rejects.
                    listofPositiveBehaviorName.add(0, strBehaveDetails[0]);
                    listofNegativeBehaviorName.add(0, strBehaveDetails[0]);

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            getActivity(), R.layout.spinner_item, alphabets
                    );
                    adapter.setDropDownViewResource(R.layout.spinner_item);
                    spBehavior.setAdapter(adapter);
                    // The listener is attached only after the real adapter is set, so the
                    // type-to-details swap works only once the catalog has loaded.
                    spBehavior.setOnItemSelectedListener(mBehaviorItemSelected);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String message) {
            }
        });

    }

    private void getSchoolTerm() {
        try {
            // The term list comes from the JSON string cached in UserPreference, not from a
            // network call.
            JSONArray jsonArray = new JSONArray(pref.getTermCache());
            listOfSchoolTerm.clear();
            for (int i=0;i<jsonArray.length();i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> hash = new HashMap<>();
                hash.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                hash.put("Begin_Date", jsonObject.getString("Begin_Date"));
                hash.put("End_Date", jsonObject.getString("End_Date"));
                hash.put("Term_Name", jsonObject.getString("Term_Name"));
                hash.put("Note_Comment", jsonObject.getString("Note_Comment"));
                hash.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
                listOfSchoolTerm.add(hash);

                // A term counts as current only when its indicator parses to exactly 1; such terms
                // are kept in both lists.
                if (Integer.valueOf(jsonObject.getString("Current_Term_Indicator")).intValue() == 1) {
                    currentSchoolTerm.add(hash);
                }
            }
            setSchoolTermSpinner();
        } catch (JSONException e){
            // Malformed cache JSON or a missing key shows the term-failure toast. No spinner
            // rebuild happens, so the term spinner keeps its placeholder adapter.
            Utils.showToast(getActivity(),getString(R.string.fail_term));
        }
    }
    private void setSchoolTermSpinner(){
        // Both branches insert the same prompt row at index 0 of currentSchoolTerm, keeping it
        // index-aligned with the spinner's items.
        if (currentSchoolTerm != null && currentSchoolTerm.size() != 0) {
            List<String> termList = new ArrayList<>();
            for (HashMap<String, String> hashMap : currentSchoolTerm) {
                termList.add(hashMap.get("Term_Name"));
            }
            // Empty entry for the prompt row
            HashMap<String, String> hmap = new HashMap<>();
            // The prompt row's identifier is "0"; submit never reads it because it stops when the
            // term spinner sits at position 0.
            hmap.put("School_Term_Identifier", "0");
            hmap.put("Begin_Date", "");
            hmap.put("End_Date", "");
            hmap.put("Term_Name", "");
            hmap.put("Note_Comment", "");
            hmap.put("Current_Term_Indicator", "");
            // Insert dummy element in first position
            currentSchoolTerm.add(0, hmap);
            termList.add(0, strTerm[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getActivity(), R.layout.spinner_item, termList);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spSchoolTerm.setAdapter(adapter);

        }else {
            // Empty entry for the prompt row
            HashMap<String, String> hmap = new HashMap<>();
            // With no current term, the spinner holds only the prompt, so submit always stops at
            // the term check.
            hmap.put("School_Term_Identifier", "0");
            hmap.put("Begin_Date", "");
            hmap.put("End_Date", "");
            hmap.put("Term_Name", "");
            hmap.put("Note_Comment", "");
            hmap.put("Current_Term_Indicator", "");
            // Insert dummy element in first position
            currentSchoolTerm.add(0, hmap);
            List<String> termList = new ArrayList<>();
            // The prompt text is the first entry of the schoolterm resource array, which setUI
            // loaded into strTerm.
            termList.add(0, strTerm[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getActivity(), R.layout.spinner_item, termList);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spSchoolTerm.setAdapter(adapter);

        }
    }

}
