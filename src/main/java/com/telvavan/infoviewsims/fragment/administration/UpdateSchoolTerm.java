/*
 * Loads one school term from the server, shows it in an editable form, and on submit sends the
 * edited term back with a PUT request, then syncs the term's classroom links. The caller must put
 * School_Term_Identifier in the static map before onActivityCreated runs. getTerm then replaces
 * the map's contents with the server's row and its Classroom_Terms list, and setData copies them
 * into the views built by onCreateView. The classroom picker dialog returns its choice through
 * onActivityResult into selectedClassroom. After a successful update, sortClassroomTerm compares
 * that selection with the links loaded earlier and sends create, update and delete requests.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.FutureDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.LoginFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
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

public class UpdateSchoolTerm extends BaseFragment {
    /**
     * Shared with whatever opens this screen. It is read for School_Term_Identifier on start, then
     * cleared and refilled by getTerm with the term's fields as strings, and read again on submit
     * for the id in the update URL.
     */
    public static HashMap<String, String> map;
    /**
     * Spinner labels searched by setData. Index 0 is the placeholder and indices 1 to 4 hold "1"
     * to "4", so a Term_Number of "3" gives position 3, and submit sends the selected position
     * back as Term_Number.
     */
    List<String> listofTermNo = new ArrayList<>();
    private EditText etStartDate, etEndDate, etNoOfHolidays, etYear, etComments, etNextTerm;
    private EditText etTermName;
    private TextView tvTermDays;
    private Spinner spTermNumber;
    private ImageView imgBeginDate, imgEndDate, imgNextTerm;
    /**
     * schoolTermId names the term in every request URL and classroom-link body. schoolCurrTermId
     * holds the parsed Current_Term_Indicator, where 1 ticks the current-term box.
     */
    private int schoolTermId = 0, schoolCurrTermId;
    private UserPreference pref;
    private String[] strTermNumber;
    private CheckBox chkCurrentTerm;
    /**
     * The copy constructor makes a new list but keeps the same HashMap objects as
     * ClassRoom.listOfClassroom, so the "ischecked" marks set by setClassroom land in those shared
     * maps. listOfClassTerm holds the links loaded from the server, each with
     * Classroom_Term_Identifier and Classroom_Identifier.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom), listOfClassTerm;
    /**
     * Classroom ids currently chosen: first the ids from the loaded links, later replaced
     * wholesale by the picker's result.
     */
    private List<String> selectedClassroom;
    private Button btnAddClass;

    /**
     * Both lists are created here so getTerm and onActivityResult can clear and refill them
     * without null checks.
     */
    public UpdateSchoolTerm() {
        // Required empty public constructor
        listOfClassTerm = new ArrayList<>();
        selectedClassroom = new ArrayList<>();
    }

    /**
     * Shared by the start and end date icons. The view id picks which EditText the picker writes
     * into, and any other id leaves the picker without a target.
     */
    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        public void onClick(View v) {
            DatePickerFragment dialog = new DatePickerFragment();
            switch (v.getId()) {
                case R.id.imgstartdate:
                    dialog.setEditTextToDisplay(etStartDate);
                    break;
                case R.id.imgenddate:
                    dialog.setEditTextToDisplay(etEndDate);
                    break;
            }
            // The picker is shown through this fragment's child fragment manager.
            FragmentManager fragmentManager = getChildFragmentManager();
            dialog.show(fragmentManager, null);
        }
    };

    /**
     * Only the next-term icon uses this listener, with etNextTerm as the picker's target.
     */
    private View.OnClickListener futureDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FutureDatePickerDialog datepicker = new FutureDatePickerDialog();
            if (v.getId() == R.id.imgnextterm) {
                datepicker.setEditTextToDisplay(etNextTerm);
            }
            FragmentManager fragmentManager = getChildFragmentManager();
            datepicker.show(fragmentManager, null);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pref must be set before getTerm, which reads the school id from it to build the URL.
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.updateschoolterm));
        // Integer.valueOf throws if the id is missing or non-numeric, so the map must be prepared
        // before this fragment starts.
        schoolTermId = Integer.valueOf(map.get("School_Term_Identifier"));
        getTerm(schoolTermId);
    }

    @Override
    public void onDestroy() {
        ClassRoom.resetCheckedClassroom();
        super.onDestroy();
    }

    /**
     * Requests the term with detail=1 for the stored school id. The response is read as an array
     * whose first object is the term.
     */
    private void getTerm(int schoolTermId) {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school_term?school_id=" + pref.getSchoolId() + "&term_id=" + schoolTermId + "&detail=1");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String jsonValues) {
                JSONObject jObject;
                try {
                    jObject = new JSONArray(jsonValues).getJSONObject(0);
                    // The static map, the selection and the loaded links are all cleared first, so
                    // a response replaces earlier data instead of adding to it.
                    map.clear();
                    selectedClassroom.clear();
                    listOfClassTerm.clear();
                    // getString throws if a key is absent. The catch below only prints the stack
                    // trace, so the map may be left partly filled and setData is not called.
                    map.put("School_Term_Identifier", jObject.getString("School_Term_Identifier"));
                    map.put("Begin_Date", jObject.getString("Begin_Date"));
                    map.put("End_Date", jObject.getString("End_Date"));
                    map.put("Number_Holidays", jObject.getString("Number_Holidays"));
                    map.put("Term_Number", jObject.getString("Term_Number"));
                    map.put("Term_Name", jObject.getString("Term_Name"));
                    map.put("Term_Name_Original", jObject.getString("Term_Name_Original"));
                    map.put("School_Identifier", jObject.getString("School_Identifier"));
                    map.put("School_Year", jObject.getString("School_Year"));
                    map.put("Note_Comment", jObject.getString("Note_Comment"));
                    map.put("Current_Term_Indicator", jObject.getString("Current_Term_Indicator"));
                    map.put("Next_Term_Begin_Date", jObject.getString("Next_Term_Begin_Date"));
                    // Each Classroom_Terms entry is stored twice. It goes into listOfClassTerm as
                    // a link map, keeping the link id needed to update or delete it later, and
                    // into selectedClassroom as a bare classroom id.
                    JSONArray jArr = jObject.getJSONArray("Classroom_Terms");
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject json = jArr.getJSONObject(i);
                        // This local map shadows the static field; only the link entry is filled
                        // here.
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Classroom_Term_Identifier", json.getString("Classroom_Term_Identifier"));
                        map.put("Classroom_Identifier", json.getString("Classroom_Identifier"));
                        listOfClassTerm.add(map);
                        selectedClassroom.add(json.getString("Classroom_Identifier"));
                    }
                    // With no links, the button keeps its layout text and no classroom is marked.
                    if (selectedClassroom.size() > 0) {
                        btnAddClass.setText(selectedClassroom.size() + " Classroom(s) Selected");
                        setClassroom();
                    }
                    // setData runs after the classroom step and only if every field above was read
                    // without an exception.
                    setData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                displayErrorAlert(error);
            }
        });
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.termdetailsfrag, container, false);
        Constant.setupUI(view.findViewById(R.id.hideshowui), getActivity());
        spTermNumber = view.findViewById(R.id.sptermnumber);
        etStartDate = view.findViewById(R.id.etstartdate);
        etEndDate = view.findViewById(R.id.etenddate);
        etTermName = view.findViewById(R.id.ettermname);
        etNextTerm = view.findViewById(R.id.etnextterm);
        tvTermDays = view.findViewById(R.id.tvtermdays);
        etNoOfHolidays = view.findViewById(R.id.etnumberofholidays);
        etComments = view.findViewById(R.id.etcomments);
        etYear = view.findViewById(R.id.etyear);
        chkCurrentTerm = view.findViewById(R.id.chkcurrentterm);
        // strTermNumber[0] becomes the label in the toast asking for a term number.
        strTermNumber = getResources().getStringArray(R.array.termnumber);
        btnAddClass = view.findViewById(R.id.btnclassroom);
        listofTermNo.add("Select Term Number");
        listofTermNo.add("1");
        listofTermNo.add("2");
        listofTermNo.add("3");
        listofTermNo.add("4");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, listofTermNo);
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        // setData picks a position by searching listofTermNo and applies that index to this
        // adapter, which is built from the termnumber array.
        spTermNumber.setAdapter(spinnerAdap(getResources().getStringArray(R.array.termnumber)));
        imgBeginDate = view.findViewById(R.id.imgstartdate);
        imgEndDate = view.findViewById(R.id.imgenddate);
        imgNextTerm = view.findViewById(R.id.imgnextterm);
        imgBeginDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowStartDateDialog);
        imgNextTerm.setOnClickListener(futureDateDialog);
        setTitle(getString(R.string.updateschoolterm));
        // Any dialog already tagged "dialog" is removed in the same transaction before the picker
        // is shown, and the transaction is added to the back stack.
        view.findViewById(R.id.btnclassroom).setOnClickListener(v -> {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            DialogFragment newFragment = SelectMultipleClassRoomDialogFragment.newInstance();
            // The picker receives this same list object through a static field, so it sees the
            // "ischecked" marks that setClassroom placed in the shared maps.
            SelectMultipleClassRoomDialogFragment.listofClassRoom1 = listOfClassroom;
            // Request code 109 routes the picker's result to the matching case in
            // onActivityResult.
            newFragment.setTargetFragment(this, 109);
            newFragment.show(ft, "dialog");
        });
        // Both date fields recompute the term-day label whenever either one changes, including
        // when setData fills them. If either is blank, the label shows 0.
        etStartDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String strStartDate = s.toString();
                String strEndDate = etEndDate.getText().toString();
                if (getText(strStartDate).length() > 0 && getText(strEndDate).length() > 0) {
                    // The day count comes from Utils.getWeekDaysBetweenDates applied to the two
                    // texts exactly as they are in the fields.
                    int days = Utils.getWeekDaysBetweenDates(strStartDate, strEndDate);
                    tvTermDays.setText(getString(R.string.term_days) + ": " + days);
                } else {
                    tvTermDays.setText(getString(R.string.term_days) + ": 0");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Mirrors the start-date watcher with the roles swapped, so the label is right whichever
        // field changes last.
        etEndDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String strStartDate = etStartDate.getText().toString(), strEndDate = s.toString();
                if (getText(strStartDate).length() > 0 && getText(strEndDate).length() > 0) {
                    int days = Utils.getWeekDaysBetweenDates(strStartDate, strEndDate);
                    tvTermDays.setText(getString(R.string.term_days) + ": " + days);
                } else {
                    tvTermDays.setText(getString(R.string.term_days) + ": 0");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Checks run in a fixed order and only the first failure is shown as a toast: year, term
        // name, term number, start date, end date, then the validity of the start, end and
        // next-term dates.
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject obj;
                String beginDate, endDate, strholidays, strName, strNextTerm, surYear;
                beginDate = etStartDate.getText().toString();
                endDate = etEndDate.getText().toString();
                strholidays = etNoOfHolidays.getText().toString().trim();
                strName = etTermName.getText().toString().trim();
                strNextTerm = etNextTerm.getText().toString().trim();
                surYear = etYear.getText().toString().trim();
                // Used only for the start-versus-end check; the values sent to the API come from
                // Utils.sendDateToApi.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                if (surYear.length() == 0)
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.term) + " " + getString(R.string.year));
                else if (strName.length() == 0)
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.termname));
                else if (spTermNumber.getSelectedItemPosition() == 0)
                    Utils.showToast(getActivity(), getString(R.string.select) + " " + strTermNumber[0]);
                else if (beginDate.length() == 0)
                    Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.start_date));
                else if (endDate.length() == 0)
                    Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.end_date));
                else if (!Utils.chkUIDateIsValid(beginDate))
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                else if (!Utils.chkUIDateIsValid(endDate))
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                else if (!Utils.chkUIDateIsValid(strNextTerm))
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                else {
                    // A parse failure lands in the outer catch, which only prints the stack trace,
                    // so there is no toast and no request.
                    try {
                        Date dtStartDate = dateFormat.parse(beginDate);
                        Date dtEndDate = dateFormat.parse(endDate);
                        // Equal dates pass; only a start later than the end is rejected. For
                        // example, a start one day after the end gives a positive compareTo result
                        // and the dateerror toast.
                        if (dtStartDate.compareTo(dtEndDate) > 0)
                            Utils.showToast(getActivity(), getString(R.string.dateerror));
                        else {
                            try {
                                int currTerm = 0;
                                // Current_Term_Indicator is sent as 1 when the box is ticked and 0
                                // otherwise.
                                if (chkCurrentTerm.isChecked())
                                    currTerm = 1;
                                obj = new JSONObject();
                                // Integer.parseInt on the stored school id throws for non-numeric
                                // text, which the catch below shows as a toast.
                                obj.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
                                obj.put("Begin_Date", Utils.sendDateToApi(beginDate));
                                obj.put("End_Date", Utils.sendDateToApi(endDate));
                                obj.put("Next_Term_Begin_Date", Utils.sendDateToApi(strNextTerm));
                                obj.put("Term_Name", strName);
                                obj.put("Note_Comment", etComments.getText().toString());
                                obj.put("Current_Term_Indicator", currTerm);
                                obj.put("School_Year", surYear);
                                // Term_Number is the spinner position itself, so position 2 is
                                // sent as 2.
                                if (spTermNumber.getSelectedItemPosition() > 0)
                                    obj.put("Term_Number", spTermNumber.getSelectedItemPosition());
                                else
                                    obj.put("Term_Number", "");
                                // A blank holiday count is sent as an empty string, not 0.
                                // Non-numeric text throws NumberFormatException, which is caught
                                // below, so no request is sent and the error message is shown.
                                if (strholidays.length() > 0)
                                    obj.put("Number_Holidays", Integer.parseInt(strholidays));
                                else
                                    obj.put("Number_Holidays", "");
                                obj.put("Updated_By", pref.getName());
                                obj.put("Updated_Datetime", Utils.getCurrentDate());
                                // The id is read again from the map that getTerm refilled from the
                                // server row, not taken from the value read on start.
                                schoolTermId = Integer.valueOf(map.get("School_Term_Identifier"));
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("url", Constant.URL + "school_term/" + schoolTermId + "/update");
                                params.put("body", obj.toString());
                                // Sends the JSON body as a PUT to school_term/{id}/update.
                                new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                                    @Override
                                    public void onSuccess(String jsonValues) {
                                        try {
                                            JSONObject object = new JSONObject(jsonValues);
                                            // Only a response with a "message" counts as success.
                                            // In that case the classroom-link requests are sent,
                                            // the school's terms are reloaded and this screen is
                                            // closed. Any other JSON object leaves the screen open.
                                            if (object.has("message")) {
                                                Utils.showToast(getActivity(), object.getString("message"));
                                                // Links are synced only after the term itself has
                                                // saved. The term list is then reloaded through
                                                // LoginFragment.getTerm, and popping the back stack
                                                // closes this screen.
                                                sortClassroomTerm();
                                                LoginFragment.getTerm(pref.getSchoolId(), getActivity(), pref);
                                                getActivity().getSupportFragmentManager().popBackStack();
                                            }
                                        } catch (Exception e) {
                                            // A reply that cannot be handled as a JSON object is
                                            // shown as raw text in a toast.
                                            Utils.showToast(getActivity(), jsonValues);
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailed(String error) {
                                        // On failure the screen stays open with the user's edits,
                                        // so the submit can be tried again.
                                        Utils.showToast(getActivity(), error);
                                    }

                                });
                            } catch (Exception e) {
                                Utils.showToast(getActivity(), String.valueOf(e.getMessage()));
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        return view;
    }

    /**
     * Does nothing if getTerm left the map empty.
     */
    private void setData() {
        if (map.size() > 0) {
            // The name field shows Term_Name_Original rather than Term_Name.
            etTermName.setText(getText(map.get("Term_Name_Original")));
            etYear.setText(getText(map.get("School_Year")));
            // Server dates are converted to the app's display format. Setting them fires the date
            // watchers, which update the term-day label.
            String strstartDate = Utils.getDateForAPP(map.get("Begin_Date"));
            String strEndDate = Utils.getDateForAPP(map.get("End_Date"));
            String strNextTerm = Utils.getDateForAPP(map.get("Next_Term_Begin_Date"));
            etStartDate.setText(strstartDate);
            etEndDate.setText(strEndDate);
            etNextTerm.setText(strNextTerm);
            // Integer.valueOf throws for a missing or non-numeric indicator. The box is only ever
            // ticked here, never cleared.
            schoolCurrTermId = Integer.valueOf(map.get("Current_Term_Indicator"));
            if (schoolCurrTermId == 1)
                chkCurrentTerm.setChecked(true);
            etComments.setText(getText(map.get("Note_Comment")));
            etNoOfHolidays.setText(getText(map.get("Number_Holidays")));
            String termno = getText(map.get("Term_Number"));
            // Stops at the first label that matches, ignoring case. If none matches, the spinner
            // keeps its current position.
            for (int i = 0; i < listofTermNo.size(); i++) {
                if (listofTermNo.get(i).equalsIgnoreCase(termno)) {
                    spTermNumber.setSelection(i);
                    return;
                }
            }
        }
    }

    /**
     * Marks each shared classroom map whose id is in selectedClassroom, comparing ids without
     * regard to case. Existing marks are never removed here.
     */
    private void setClassroom() {
        for (HashMap<String, String> map : listOfClassroom) {
            for (String st : selectedClassroom) {
                if (st.equalsIgnoreCase(map.get("Classroom_Identifier"))) {
                    map.put("ischecked", "true");
                    break;
                }
            }
        }
    }

    /**
     * Compares the classroom links loaded from the server with the current selection. For example,
     * if the term is linked to classrooms 5 and 7 and the selection is 7 and 9, then 7 is updated,
     * 9 is created and the link for 5 is deleted. Matched ids are removed from a copy of
     * selectedClassroom, and createId then refers to that copy.
     */
    private void sortClassroomTerm() {
        // createId starts empty and is replaced by a list only when there are ids to create.
        List<String> createId = new ArrayList<>(), deleteId = new ArrayList<>();
        List<String> remaining = new ArrayList<>(selectedClassroom);
        ArrayList<HashMap<String, String>> listClassTerm = new ArrayList<>();
        // Three cases apply. If links exist and some classrooms are selected, the links are split
        // into update, create and delete. If links exist but nothing is selected, every link is
        // deleted. If no links exist, every selected id is created.
        if (listOfClassTerm.size() > 0) {
            if (selectedClassroom.size() > 0) {
                for (HashMap<String, String> map : listOfClassTerm) {
                    boolean isSelect = false;
                    for (String st : selectedClassroom) {
                        if (st.equalsIgnoreCase(map.get("Classroom_Identifier"))) {
                            isSelect = true;
                            break;
                        }
                    }
                    if (isSelect) {
                        listClassTerm.add(map);
                        // remove(Object) drops one occurrence of the matched id, so whatever stays
                        // in remaining has no link yet.
                        remaining.remove(map.get("Classroom_Identifier"));
                    } else
                        deleteId.add(map.get("Classroom_Term_Identifier"));
                }
                if (remaining.size() > 0)
                    createId = remaining;
            } else {
                for (HashMap<String, String> map : listOfClassTerm)
                    deleteId.add(map.get("Classroom_Term_Identifier"));
            }
        } else if (selectedClassroom.size() > 0) {
            // Here createId is selectedClassroom itself, not a copy.
            createId = selectedClassroom;
        }
        // Requests go out in the order create, update, delete, and each is skipped when its list
        // is empty.
        if (createId.size() > 0)
            createClassTerm(createId);
        if (listClassTerm.size() > 0)
            updateClassTerm(listClassTerm);
        if (deleteId.size() > 0)
            deleteClassTerm(deleteId);
    }

    /**
     * Sends every link id in one DELETE body as an integer array. The activity-log data goes in
     * the URL query, whereas create and update put it in the body.
     */
    private void deleteClassTerm(List<String> deleteId) {
        try {
            JSONObject obj = new JSONObject();
            JSONArray json = new JSONArray();
            for (String st : deleteId)
                json.put(Integer.valueOf(st));
            obj.put("Classroom_Term_Identifier", json);
            Map<String, String> params = new HashMap<String, String>();
            params.put("url", Constant.URL + "classroom_term?" + userActivityLogUrl(pref.getUserId(), "Administration", "Delete Classroom Term"));
            params.put("body", obj.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String jsonValues) {
                }

                @Override
                public void onFailed(String error) {
                    displayErrorAlert(error);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks each still-selected link Active in one PUT, using its existing
     * Classroom_Term_Identifier and the term id set on submit.
     */
    private void updateClassTerm(ArrayList<HashMap<String, String>> updateClassroom) {
        try {
            JSONObject obj = new JSONObject();
            JSONArray jArr = new JSONArray();
            for (HashMap<String, String> map : updateClassroom) {
                JSONObject json = new JSONObject();
                json.put("School_Term_Identifier", schoolTermId);
                // Both ids are parsed to integers, and one bad value aborts the whole batch in the
                // catch below.
                json.put("Classroom_Identifier", Integer.valueOf(map.get("Classroom_Identifier")));
                json.put("Classroom_Term_Identifier", Integer.valueOf(map.get("Classroom_Term_Identifier")));
                json.put("Classroom_Term_Status", "Active");
                jArr.put(json);
            }
            obj.put("Classroom_Term", jArr);
            obj.put("Updated_By", pref.getName());
            obj.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Administration", "Update Classroom Term"));
            Map<String, String> params = new HashMap<String, String>();
            params.put("url", Constant.URL + "classroom_term");
            params.put("body", obj.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String jsonValues) {
                }

                @Override
                public void onFailed(String error) {
                    displayErrorAlert(error);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one new Active link per classroom id for this term, without a link id because none
     * exists yet. The creator name and activity log go in the body.
     */
    private void createClassTerm(List<String> createId) {
        try {
            JSONObject obj = new JSONObject();
            JSONArray classTerm = new JSONArray();
            for (String st : createId) {
                JSONObject json = new JSONObject();
                json.put("School_Term_Identifier", schoolTermId);
                json.put("Classroom_Identifier", Integer.valueOf(st));
                json.put("Classroom_Term_Status", "Active");
                classTerm.put(json);
            }
            obj.put("Classroom_Term", classTerm);
            obj.put("Created_By", pref.getName());
            obj.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Administration", "Create Classroom Term"));
            Map<String, String> params = new HashMap<String, String>();
            params.put("url", Constant.URL + "classroom_term");
            params.put("body", obj.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String jsonValues) {
                }

                @Override
                public void onFailed(String error) {
                    displayErrorAlert(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the classroom picker's reply under code 109, the code set in the classroom button's
     * listener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 109:
                // A null intent leaves the previous selection and button text unchanged.
                if (data != null) {
                    selectedClassroom.clear();
                    // The button label uses the picker's count extra, which defaults to 0 and then
                    // shows the select_classes text.
                    int slectedcntr = data.getIntExtra("selectedcnumber", 0);
                    if (slectedcntr > 0)
                        btnAddClass.setText(slectedcntr + " Classroom(s) Selected");
                    else
                        btnAddClass.setText(getString(R.string.select_classes));
                    // The selection is rebuilt from the ids in the "Mark" list. The new choice
                    // reaches the server only through sortClassroomTerm after the next successful
                    // submit.
                    ArrayList<HashMap<String, String>> listOfSstudent = (ArrayList<HashMap<String, String>>) data.getSerializableExtra("Mark");
                    for (HashMap<String, String> map : listOfSstudent) {
                        selectedClassroom.add(map.get("Classroom_Identifier"));
                    }
                    break;
                }
        }
    }
}
