/*
 * Edits and submits a school canteen menu: a list of rows, each holding one weekday and up to
 * three menu slots, each slot a menu type and its meal text. Terms, branches and classrooms fill
 * three spinners, from cache or from network responses. The user targets either a set of grade
 * levels or one classroom, never both. Branch choice narrows the classroom list, and a classroom
 * choice clears and locks the grade-level picker. On submit the rows are checked and flattened
 * into one entry per filled slot. One POST is sent per grade level, and the form resets only after
 * every request has succeeded.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each spinner-backed list gets a placeholder row at index 0 when its spinner is built, so a
 * spinner position is also the index into its list. Submit depends on that when it reads
 * identifiers by selected position.
 */
public class SchoolCanteenFragment extends BaseFragment {
    /**
     * Editable menu rows. Each map holds weekdayposition, menutypeposition1..3 and
     * Menu_Details_1..3, and positions are stored as decimal strings because the rows travel
     * through a Bundle as serializable maps.
     */
    private ArrayList<HashMap<String, String>> listofItems = new ArrayList<>();
    /**
     * Classrooms currently offered in the classroom spinner, a filtered copy of
     * masterListOfClasses. It must never be the same object as the master list, because
     * setSpClassRoom sorts it and inserts a placeholder, and setClassroomBranch clears it.
     */
    private ArrayList<HashMap<String, String>> listofClassRoom = new ArrayList<>();
    /**
     * Every classroom from the last classroom response, kept so that choosing a branch, or going
     * back to the branch placeholder, can rebuild listofClassRoom.
     */
    private ArrayList<HashMap<String, String>> masterListOfClasses = new ArrayList<>();
    private List<HashMap<String, String>> listofBranch = new ArrayList<>();
    /**
     * Only terms flagged as current, plus the placeholder that setTermSpinner inserts at index 0.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    private UserPreference pref;
    /**
     * Resource string arrays. Element 0 of strTerm, strBranch and strClass is used as the prompt
     * entry shown at spinner position 0.
     */
    private String[] strTerm, strBranch, strClass, strGradeLevel;
    private Spinner spBranch, spTerm, spClassroom;
    private LinearLayout layoutforItems;
    private Button btnGradeLevels;
    /**
     * Grade-level names ticked in the dialog. When this is empty, submit needs a classroom
     * instead. When it is not empty, the classroom spinner is reset to 0 and disabled.
     */
    private List<String> selectedGradeLevels = new ArrayList<>();

    /**
     * The Bundle may carry "listOfItems" and "gradeLevel", which onCreateView reads to prefill a
     * copied menu.
     */
    public static SchoolCanteenFragment newInstance(Bundle bd) {
        SchoolCanteenFragment fragment = new SchoolCanteenFragment();
        fragment.setArguments(bd);
        return fragment;
    }

    /**
     * This runs after onCreateView in the fragment lifecycle, so initUI has already bound the
     * spinners. The loads below can refill them at once from cache, or later from network
     * callbacks.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        getTermAndBranchList();
    }

    /**
     * initUI must run before the argument handling below, because that handling reads
     * strGradeLevel and renders rows into layoutforItems.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.schoolcanteen, container, false);
        initUI(rootView);
        setTitle(getString(R.string.schoolcanteen));
        Bundle bd = getArguments();
        if (bd != null) {
            // Replaces the empty default list with the rows passed in, so the copied menu becomes
            // the working list.
            listofItems = (ArrayList<HashMap<String, String>>) bd.getSerializable("listOfItems");
            String gradeLevel = bd.getString("gradeLevel");
            // A passed grade level is accepted only if it exactly matches an entry of the
            // gradelevel array. For example, "Grade 3" is kept only if that exact string is in the
            // array. Unknown values are ignored.
            if (gradeLevel != null) {
                for (int i = 0; i < strGradeLevel.length; i++) {
                    if (gradeLevel.equals(strGradeLevel[i])) {
                        selectedGradeLevels.add(gradeLevel);
                        break;
                    }
                }
            }
            // Type 3 neither adds nor removes a row; setData only re-renders the current list.
            setData(3);
            Utils.showAlert(getActivity(), getString(R.string.alert), getString(R.string.copy_school_canteen_msg));
        }
        return rootView;
    }

    /**
     * Binds views, loads the static spinner arrays and sets up the spinners before any data has
     * arrived. At that point the lists are empty, so the term and classroom spinners show their
     * resource arrays and the branch spinner is hidden.
     */
    private void initUI(View rootView) {
        spBranch = rootView.findViewById(R.id.spbranch);
        spTerm = rootView.findViewById(R.id.spterm);
        spClassroom = rootView.findViewById(R.id.spclassroom);
        btnGradeLevels = rootView.findViewById(R.id.btngradelevels);

        layoutforItems = rootView.findViewById(R.id.layoutforitems);

        strBranch = getResources().getStringArray(R.array.selectbranch);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strClass = getResources().getStringArray(R.array.classroom);
        strGradeLevel = getResources().getStringArray(R.array.gradelevel);


        setTermSpinner();
        setBranchSpinner();
        setSpClassRoom();
        btnGradeLevels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectGradeLevelsDialog();
            }
        });
        // Add and delete go through setData, which rebuilds every row view after changing the
        // list, so row tags keep matching list indexes.
        rootView.findViewById(R.id.btnsubmit).setOnClickListener(submitClick);
        rootView.findViewById(R.id.btnaddmenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setData(1);
            }
        });
        rootView.findViewById(R.id.btndeletemenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setData(2);
            }
        });
    }

    /**
     * Loads terms, branches and classrooms in three independent blocks. Each block parses its
     * cached JSON first: a non-empty array is used directly, an empty one leads to a GET when the
     * network is up, and internetError otherwise. Each block has its own try, so a cache that
     * fails to parse is only logged and the next block still runs.
     */
    private void getTermAndBranchList() {
        try {
            // If the term cache is not valid JSON, the exception skips this block entirely, with
            // no network fallback.
            JSONArray arrayTerm = new JSONArray(pref.getTermCache());
            if (arrayTerm.length() > 0) {
                fillTerm(pref.getTermCache());
            } else {
                if (Utils.isNetworkAvailable(getActivity())) {
                    Map<String, String> dataHTTP = new HashMap<>();
                    dataHTTP.put("url", Constant.URL + "school_term?school_id=" + pref.getSchoolId());
                    new ParseController(getActivity(), ParseController.HttpMethod.GET, dataHTTP, false, getString(R.string.loading),
                            new ParseController.AsyncTaskCompleteListener() {
                                @Override
                                public void onSuccess(String result) {
                                    fillTerm(result);
                                }

                                @Override
                                public void onFailed(String result) {
                                }
                            });
                } else {
                    internetError();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            JSONArray arrayBranch = new JSONArray(pref.getBranchCache());
            if (arrayBranch.length() > 0) {
                fillBranch(pref.getBranchCache());
            } else {
                if (Utils.isNetworkAvailable(getActivity())) {
                    Map<String, String> dataHTTP = new HashMap<>();
                    dataHTTP.put("url", Constant.URL + "school/branch?school_id=" + pref.getSchoolId());
                    new ParseController(getActivity(), ParseController.HttpMethod.GET, dataHTTP, true, getString(R.string.loading),
                            new ParseController.AsyncTaskCompleteListener() {
                                @Override
                                public void onSuccess(String result) {
                                    fillBranch(result);
                                }

                                @Override
                                public void onFailed(String result) {
                                    displayErrorAlert(result);
                                }
                            });
                } else {
                    internetError();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared before the classroom load so that nothing from an earlier load stays in the
        // spinner list.
        listofClassRoom.clear();

        try {
            JSONArray arrayClass = new JSONArray(pref.getClassroomCache());
            if (arrayClass.length() > 0) {
                fillClassroom(pref.getClassroomCache());
            } else {
                if (Utils.isNetworkAvailable(getActivity())) {
                    Map<String, String> dataHTTP = new HashMap<>();
                    dataHTTP.put("url", Constant.URL + "classroom?school_id=" + pref.getSchoolId());
                    new ParseController(getActivity(), ParseController.HttpMethod.GET, dataHTTP, true, getString(R.string.loading),
                            new ParseController.AsyncTaskCompleteListener() {
                                @Override
                                public void onSuccess(String result) {
                                    fillClassroom(result);
                                }

                                @Override
                                public void onFailed(String result) {

                                }
                            });
                } else {
                    internetError();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a term array and keeps only entries whose Current_Term_Indicator is "1". A missing
     * key on any kept entry makes getString throw, and the whole parse ends with the fail_term
     * toast, leaving listOfSchoolTerm partly filled.
     */
    private void fillTerm(String result) {
        try {
            JSONArray jsonTerm = new JSONArray(result);
            listOfSchoolTerm.clear();
            for (int j = 0; j < jsonTerm.length(); j++) {
                JSONObject jsonobj = jsonTerm.getJSONObject(j);
                if (jsonobj.getString("Current_Term_Indicator").equalsIgnoreCase("1")) {
                    HashMap<String, String> hashMapTerm = new HashMap<>();
                    hashMapTerm.put("School_Term_Identifier", jsonobj.getString("School_Term_Identifier"));
                    hashMapTerm.put("Begin_Date", jsonobj.getString("Begin_Date"));
                    hashMapTerm.put("End_Date", jsonobj.getString("End_Date"));
                    hashMapTerm.put("Term_Name", jsonobj.getString("Term_Name"));
                    hashMapTerm.put("Note_Comment", jsonobj.getString("Note_Comment"));
                    hashMapTerm.put("Current_Term_Indicator", jsonobj.getString("Current_Term_Indicator"));
                    listOfSchoolTerm.add(hashMapTerm);
                }
            }
            // Rebuilds the term spinner from the filtered list. If no term was current, the list
            // stays empty and the resource array is shown.
            setTermSpinner();
        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.fail_term));
        }
    }

    /**
     * The parsed list goes through SchoolBranch.filterBranch and is stored as the master list. The
     * spinner list is a separate copy, so later branch filtering can restore the full set.
     */
    private void fillClassroom(String result) {
        listofClassRoom.clear();
        masterListOfClasses = ClassRoom.getClassRoomList(result);
        masterListOfClasses = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClasses));
        listofClassRoom = new ArrayList<>(masterListOfClasses);
        setSpClassRoom();
    }

    /**
     * The branch list is copied from SchoolBranch.listOfBranch rather than parsed from result.
     * result is used only in the error alert if that copy throws.
     */
    private void fillBranch(String result) {
        try {
            listofBranch.clear();
            listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
            setBranchSpinner();
        } catch (Exception e) {
            e.printStackTrace();
            displayErrorAlert(result);
        }
    }

    /**
     * Builds a dialog with one checkable row per grade level and edits selectedGradeLevels
     * directly as rows are toggled. Closing it by its button or by cancel applies the same rule to
     * the button label and the classroom spinner.
     */
    private void selectGradeLevelsDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.gradingscaledialog);
        dialog.setTitle(getString(R.string.gradelevel));
        final TextView tvTitle = dialog.findViewById(R.id.tvtitle);
        final LinearLayout layout = dialog.findViewById(R.id.llgradelevels);
        Button btnSubmit = dialog.findViewById(R.id.btnsubmit);
        tvTitle.setText(getString(R.string.select_gradelevel));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty selection forces classroom position 0 and disables the spinner, so a
                // submit targets grade levels only. Three ticks, for example, give the label "3
                // Grade Level(s) Selected".
                if (selectedGradeLevels.size() > 0) {
                    btnGradeLevels.setText(selectedGradeLevels.size() + " Grade Level(s) Selected");
                    spClassroom.setSelection(0);
                    spClassroom.setEnabled(false);
                } else {
                    btnGradeLevels.setText(getString(R.string.select_gradelevel));
                    spClassroom.setEnabled(true);
                }
                dialog.dismiss();
            }
        });
        // Starts at 1, so element 0 of the gradelevel array is never offered as a choice.
        for (int i = 1; i < strGradeLevel.length; i++) {
            final View view = getLayoutInflater().inflate(R.layout.row_checked_textview, layout, false);
            final CheckedTextView chkGradelevel = view.findViewById(R.id.chktext);
            // The tag holds the array index, so the click handler can map its row back to the
            // grade-level string.
            view.setTag(i);
            chkGradelevel.setText(strGradeLevel[i]);
            if (selectedGradeLevels.contains(strGradeLevel[i])) {
                chkGradelevel.setChecked(true);
            } else {
                chkGradelevel.setChecked(false);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling adds or removes the string itself. A row that was ticked when the
                    // dialog opened is removed by value when it is unticked.
                    int position = (int) view.getTag();
                    if (chkGradelevel.isChecked()) {
                        chkGradelevel.setChecked(false);
                        selectedGradeLevels.remove(strGradeLevel[position]);
                    } else {
                        chkGradelevel.setChecked(true);
                        selectedGradeLevels.add(strGradeLevel[position]);
                    }
                }
            });
            view.setTag(i);
            layout.addView(view);
        }
        // Dismissing through the submit button does not fire this listener. It covers back-press
        // or outside-touch cancels, so the label and classroom state still match the selection.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (selectedGradeLevels.size() > 0) {
                    btnGradeLevels.setText(selectedGradeLevels.size() + " Grade Level(s) Selected");
                    spClassroom.setSelection(0);
                    spClassroom.setEnabled(false);
                } else {
                    btnGradeLevels.setText(getString(R.string.select_gradelevel));
                    spClassroom.setEnabled(true);
                }
            }
        });
        dialog.show();
    }

    /**
     * type 1 appends a blank row, type 2 removes the last row if one exists, and any other value
     * only re-renders. Each call then discards all row views and inflates one per map. Listeners
     * write changes straight back into the map at the row's tagged index.
     */
    private void setData(int type) {
        if (type == 1) {
            HashMap<String, String> map = new HashMap<>();
            // Position 0 of the weekday and menu-type arrays is what submit treats as "not
            // chosen", so a new row starts unset.
            map.put("weekdayposition", "" + 0);
            map.put("menutypeposition1", "" + 0);
            map.put("menutypeposition2", "" + 0);
            map.put("menutypeposition3", "" + 0);
            map.put("Menu_Details_1", "");
            map.put("Menu_Details_2", "");
            map.put("Menu_Details_3", "");
            // Submit does not read this key; it always sends the string "null" as Menu_Image.
            map.put("Menu_Image", "101010101");
            listofItems.add(map);
        } else if (type == 2) {
            if (listofItems.size() != 0) {
                listofItems.remove(listofItems.size() - 1);
            }
        }
        // With an empty list, the else branch only clears the container. This is how the
        // post-submit call shows an empty form.
        if (listofItems.size() != 0) {
            layoutforItems.removeAllViews();
            // Returns before inflating if the fragment is no longer attached to an activity, which
            // would otherwise be needed for the inflater and adapters.
            if (getActivity() == null) {
                return;
            }
            LayoutInflater view = LayoutInflater.from(getActivity());
            synchronized (listofItems) {
                for (int i = 0; i < listofItems.size(); i++) {
                    HashMap<String, String> map = listofItems.get(i);
                    final View itemView = view.inflate(R.layout.rowschoolcanteen, layoutforItems, false);
                    // The tag equals the row's index in listofItems, and every listener looks its
                    // map up by this tag rather than holding the map itself.
                    itemView.setTag(i);
                    EditText etMeal1 = itemView.findViewById(R.id.etmeal1);
                    EditText etMeal2 = itemView.findViewById(R.id.etmeal2);
                    EditText etMeal3 = itemView.findViewById(R.id.etmeal3);
                    Spinner spDay1 = itemView.findViewById(R.id.spday1);
                    Spinner spMenu1 = itemView.findViewById(R.id.spmenu1);
                    Spinner spMenu2 = itemView.findViewById(R.id.spmenu2);
                    Spinner spMenu3 = itemView.findViewById(R.id.spmenu3);
                    // Each row gets its own weekday adapter, while its three menu spinners share
                    // one menu-type adapter because they offer the same choices.
                    ArrayAdapter<String> spDAPdapter = new ArrayAdapter<>(getActivity(),
                            R.layout.spinner_item, getResources().getStringArray(R.array.weekday));
                    spDAPdapter.setDropDownViewResource(R.layout.spinner_item);
                    spDay1.setAdapter(spDAPdapter);
                    ArrayAdapter<String> spMTAPdapter = new ArrayAdapter<>(getActivity(),
                            R.layout.spinner_item, getResources().getStringArray(R.array.menutype));
                    spMTAPdapter.setDropDownViewResource(R.layout.spinner_item);
                    spMenu1.setAdapter(spMTAPdapter);
                    spMenu2.setAdapter(spMTAPdapter);
                    spMenu3.setAdapter(spMTAPdapter);
                    spDay1.setSelection(Integer.parseInt(map.get("weekdayposition")));
                    // Blank stored menu-type positions are reset to "0" before parseInt, so a
                    // copied row with an empty value shows the unset entry instead of failing to
                    // parse.
                    if (getText(map.get("menutypeposition1")).trim().length() == 0) {
                        map.put("menutypeposition1", "" + 0);
                    }
                    if (getText(map.get("menutypeposition2")).trim().length() == 0) {
                        map.put("menutypeposition2", "" + 0);
                    }
                    if (getText(map.get("menutypeposition3")).trim().length() == 0) {
                        map.put("menutypeposition3", "" + 0);
                    }
                    spMenu1.setSelection(Integer.parseInt(map.get("menutypeposition1")));
                    spMenu2.setSelection(Integer.parseInt(map.get("menutypeposition2")));
                    spMenu3.setSelection(Integer.parseInt(map.get("menutypeposition3")));
                    etMeal1.setText(getText(map.get("Menu_Details_1")));
                    etMeal2.setText(getText(map.get("Menu_Details_2")));
                    etMeal3.setText(getText(map.get("Menu_Details_3")));
                    // The weekday and menu-type listeners store the chosen index as a string under
                    // their row's key. Submit later maps that index back through the same resource
                    // arrays.
                    spDay1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            int position = (int) itemView.getTag();
                            HashMap<String, String> map = listofItems.get(position);
                            map.put("weekdayposition", "" + i);
                            listofItems.set(position, map);

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    spMenu1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            int position = (int) itemView.getTag();
                            HashMap<String, String> map = listofItems.get(position);
                            map.put("menutypeposition1", "" + i);
                            listofItems.set(position, map);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    spMenu2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            int position = (int) itemView.getTag();
                            HashMap<String, String> map = listofItems.get(position);
                            map.put("menutypeposition2", "" + i);
                            listofItems.set(position, map);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    spMenu3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            int position = (int) itemView.getTag();
                            HashMap<String, String> map = listofItems.get(position);
                            map.put("menutypeposition3", "" + i);
                            listofItems.set(position, map);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    etMeal1.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            int position = (int) itemView.getTag();
                            HashMap<String, String> map = listofItems.get(position);
                            map.put("Menu_Details", editable.toString());
                            listofItems.set(position, map);
                        }
                    });
                    etMeal1.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        // Each meal field writes its text under the matching Menu_Details_n key on
                        // every edit, so listofItems is current when submit runs, with no separate
                        // read of the views.
                        @Override
                        public void afterTextChanged(Editable editable) {
                            int position = (int) itemView.getTag();
                            HashMap<String, String> map = listofItems.get(position);
                            map.put("Menu_Details_1", editable.toString());
                            listofItems.set(position, map);
                        }
                    });
                    etMeal2.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            int position = (int) itemView.getTag();
                            HashMap<String, String> map = listofItems.get(position);
                            map.put("Menu_Details_2", editable.toString());
                            listofItems.set(position, map);

                        }
                    });
                    etMeal3.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            int position = (int) itemView.getTag();
                            HashMap<String, String> map = listofItems.get(position);
                            map.put("Menu_Details_3", editable.toString());
                            listofItems.set(position, map);
                        }
                    });
                    // Rows are added in list order, so the view at child index i has tag i.
                    layoutforItems.addView(itemView);
                }
            }
        } else {
            layoutforItems.removeAllViews();
        }

    }

    /**
     * Validates the form, flattens the rows into one menu entry per chosen slot, and posts the
     * same body once per target grade level. Each failed check shows a toast and returns before
     * any request is made.
     */
    View.OnClickListener submitClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A branch is required only when SchoolBranch.hasAllBranches is false.
            if (!SchoolBranch.hasAllBranches) {
                if (spBranch.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.select_branch));
                    return;
                }
            }
            // Either grade levels or a classroom must be set. Because the two are mutually
            // exclusive in the UI, exactly one of them applies from here on.
            if (selectedGradeLevels.size() == 0 && spClassroom.getSelectedItemPosition() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select_gradelevel));
                return;
            }
            if (listofItems.size() == 0) {
                Utils.showToast(getActivity(), getString(R.string.add_menu));
                return;
            }
            try {
                // For each row, the weekday and slot 1 must be chosen, and slot 1 needs text.
                // Slots 2 and 3 must have both a type and text, or neither. For example, type 0
                // with text "soup" in slot 2 fails with select_menutype2.
                for (HashMap<String, String> map : listofItems) {
                    if (map.containsKey("weekdayposition") && !map.get("weekdayposition").trim().equalsIgnoreCase("0")) {
                        if (map.containsKey("menutypeposition1") && !map.get("menutypeposition1").trim().equalsIgnoreCase("0")) {
                            if (getText(map.get("Menu_Details_1")).trim().length() == 0) {
                                Utils.showToast(getActivity(), getString(R.string.entermeal) + " " +
                                        getResources().getStringArray(R.array.menutype)[Integer.parseInt(map.get("menutypeposition1"))] +
                                        " " + getString(R.string.entermealon) + " " +
                                        getResources().getStringArray(R.array.weekday)[Integer.parseInt(map.get("weekdayposition"))]);
                                return;
                            }

                            if (map.containsKey("menutypeposition2") && !map.get("menutypeposition2").trim().equalsIgnoreCase("0")) {
                                if (getText(map.get("Menu_Details_2")).trim().length() == 0) {
                                    Utils.showToast(getActivity(),
                                            getString(R.string.entermeal) + " " +
                                                    getResources().getStringArray(R.array.menutype)[Integer.parseInt(map.get("menutypeposition2"))]
                                                    + " " + getString(R.string.entermealon) + " " +
                                                    getResources().getStringArray(R.array.weekday)[Integer.parseInt(map.get("weekdayposition"))]);
                                    return;
                                }
                            } else {
                                if (getText(map.get("Menu_Details_2")).trim().length() > 0) {
                                    Utils.showToast(getActivity(), getString(R.string.select_menutype2));
                                    return;
                                }
                            }

                            if (map.containsKey("menutypeposition3") && !map.get("menutypeposition3").trim().equalsIgnoreCase("0")) {
                                if (getText(map.get("Menu_Details_3")).trim().length() == 0) {
                                    Utils.showToast(getActivity(),
                                            getString(R.string.entermeal) + " " +
                                                    getResources().getStringArray(R.array.menutype)[Integer.parseInt(map.get("menutypeposition3"))]
                                                    + " " + getString(R.string.entermealon) + " " +
                                                    getResources().getStringArray(R.array.weekday)[Integer.parseInt(map.get("weekdayposition"))]);
                                    return;
                                }
                            } else {
                                if (getText(map.get("Menu_Details_3")).trim().length() > 0) {
                                    Utils.showToast(getActivity(), getString(R.string.select_menutype3));
                                    return;
                                }
                            }
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.select_menutype));
                            return;
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.select_weekdaymenu));
                        return;
                    }
                }
                // Flattens rows into single entries. A row with weekday 2 and slot types 1, 0 and
                // 3 gives two entries, both with weekday 2, carrying the slot 1 and slot 3 texts.
                List<HashMap<String, String>> list = new ArrayList<>();
                for (HashMap<String, String> map : listofItems) {

                    if (map.containsKey("menutypeposition1") && !map.get("menutypeposition1").trim().equalsIgnoreCase("0")) {
                        Log.d("TEST 1 ", map.get("menutypeposition1") + " " + map.get("Menu_Details_1"));
                        HashMap<String, String> hashitems = new HashMap<>();
                        hashitems.put("weekdayposition", map.get("weekdayposition"));
                        hashitems.put("menutypeposition", map.get("menutypeposition1"));
                        hashitems.put("Menu_Details", map.get("Menu_Details_1"));
                        list.add(hashitems);
                    }

                    if (map.containsKey("menutypeposition2") && !map.get("menutypeposition2").trim().equalsIgnoreCase("0")) {
                        Log.d("TEST 2 ", map.get("menutypeposition2") + " " + map.get("Menu_Details_2"));
                        HashMap<String, String> hashitems = new HashMap<>();
                        hashitems.put("weekdayposition", map.get("weekdayposition"));
                        hashitems.put("menutypeposition", map.get("menutypeposition2"));
                        hashitems.put("Menu_Details", map.get("Menu_Details_2"));
                        list.add(hashitems);
                    }

                    if (map.containsKey("menutypeposition3") && !map.get("menutypeposition3").trim().equalsIgnoreCase("0")) {
                        Log.d("TEST 3 ", map.get("menutypeposition3") + " " + map.get("Menu_Details_3"));
                        HashMap<String, String> hashitems = new HashMap<>();
                        hashitems.put("weekdayposition", map.get("weekdayposition"));
                        hashitems.put("menutypeposition", map.get("menutypeposition3"));
                        hashitems.put("Menu_Details", map.get("Menu_Details_3"));
                        list.add(hashitems);
                    }
                }
                // Identifiers are read from the spinner lists at the selected position, which
                // works because of the placeholder at index 0. Position 0 leaves the key out of
                // the body.
                JSONObject objJson = new JSONObject();
                objJson.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
                if (spTerm.getSelectedItemPosition() > 0) {
                    objJson.put("School_Term_Identifier",
                            Integer.parseInt(listOfSchoolTerm.get(spTerm.getSelectedItemPosition()).get("School_Term_Identifier")));
                }
                if (spBranch.getSelectedItemPosition() > 0) {
                    objJson.put("Branch_Identifier", Integer.parseInt(listofBranch.get(spBranch.getSelectedItemPosition()).get("Branch_Identifier")));
                }
                if (spClassroom.getSelectedItemPosition() > 0) {
                    objJson.put("Classroom_Identifier", Integer.parseInt(listofClassRoom.get(spClassroom.getSelectedItemPosition()).get("Classroom_Identifier")));
                }
                objJson.put("Created_By", pref.getName());
                objJson.put("Created_Datetime", Utils.getCurrentDate());
                JSONArray arrayMenu = new JSONArray();
                // Day and type are sent as their display strings from the same resource arrays the
                // spinners use, not as indexes.
                String[] weekDay = getResources().getStringArray(R.array.weekday);
                String[] menuType = getResources().getStringArray(R.array.menutype);
                for (int i = 0; i < list.size(); i++) {
                    JSONObject objMenu = new JSONObject();
                    HashMap<String, String> map = list.get(i);
                    objMenu.put("Week_Day", weekDay[Integer.parseInt(map.get("weekdayposition"))]);
                    objMenu.put("Menu_Type", menuType[Integer.parseInt(map.get("menutypeposition"))]);
                    objMenu.put("Menu_Image", "null");
                    objMenu.put("Menu_Details", map.get("Menu_Details"));
                    arrayMenu.put(objMenu);
                }
                objJson.put("Menus", arrayMenu);
                Log.e("json", objJson.toString());

                // A copy, so clearing selectedGradeLevels in a success callback cannot change the
                // list being iterated.
                final List<String> gradeLevels = new ArrayList<>(selectedGradeLevels);
                if (gradeLevels.size() == 0) {
                    // Reached only with a classroom chosen, because the earlier check rejects no
                    // grade levels together with classroom position 0. The classroom's Grade_Level
                    // is added to gradeLevels, so the loop below sends exactly one
                    // request.
                    gradeLevels.add(listofClassRoom.get(spClassroom.getSelectedItemPosition()).get("Grade_Level"));
                }
                // One-element arrays give the anonymous callbacks a shared mutable counter and
                // flag. pending starts at the number of requests and falls by one on every success
                // or failure.
                final int[] pending = {gradeLevels.size()};
                final boolean[] failed = {false};
                if (gradeLevels.size() > 0) {
                    // One request per grade level; the UI is updated on the first failure or once
                    // all responses have arrived
                    for (int i = 0; i < gradeLevels.size(); i++) {
                        // The same JSONObject is reused. Grade_Level is overwritten before each
                        // request, and the body is serialized right away, so each request carries
                        // its own grade level.
                        objJson.put("Grade_Level", gradeLevels.get(i));
                        Map<String, String> dataHTTP = new HashMap<>();
                        dataHTTP.put("url", Constant.URL + "school/canteen_menu");
                        dataHTTP.put("body", objJson.toString());
                        dataHTTP.put("title", getString(R.string.schoolcanteen));
                        new ParseController(getActivity(), ParseController.HttpMethod.POST, dataHTTP, true, getString(R.string.loading),
                                new ParseController.AsyncTaskCompleteListener() {
                                    @Override
                                    public void onSuccess(String result) {
                                        // With three grade levels and the second failing, the
                                        // error alert appears once, and the last success sees
                                        // pending 0 but failed true, so the form is kept.
                                        pending[0]--;
                                        try {
                                            // Only the callback for the last response resets
                                            // the form, and only if no request failed, so
                                            // earlier responses neither show alerts nor clear
                                            // the lists.
                                            if (pending[0] == 0 && !failed[0]) {
                                                // Parses the response only as a check. A reply that
                                                // is not a JSON object throws and shows fail_menu
                                                // instead of resetting the form.
                                                new JSONObject(result);
                                                displaySuccessAlert(result);
                                                spTerm.setSelection(0);
                                                spBranch.setSelection(0);
                                                spClassroom.setSelection(0);
                                                selectedGradeLevels.clear();
                                                btnGradeLevels.setText(R.string.select_gradelevel);
                                                spClassroom.setEnabled(true);
                                                listofItems.clear();
                                                // listofItems was just cleared, so this call takes
                                                // the empty-list path and removes every row view.
                                                setData(2);
                                            }
                                        } catch (Exception e) {
                                            Utils.showToast(getActivity(), getString(R.string.fail_menu));
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailed(String result) {
                                        // The failure still counts toward pending, so a later
                                        // success cannot mistake itself for the last response with
                                        // every request succeeded.
                                        pending[0]--;
                                        if (!failed[0]) {
                                            failed[0] = true;
                                            displayErrorAlert(result);
                                        }
                                    }
                                });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * With no current terms, the resource array is shown and listOfSchoolTerm stays empty.
     * Otherwise a placeholder map and the strTerm[0] label are inserted at index 0 of both lists,
     * keeping positions aligned, and the initial selection comes from getCurrentTermIndex.
     */
    private void setTermSpinner() {
        if (listOfSchoolTerm.size() == 0) {
            spTerm.setAdapter(spinnerAdap(getResources().getStringArray(R.array.schoolterm)));
        } else {
            List<String> listTerm = new ArrayList<>();
            for (HashMap<String, String> map : listOfSchoolTerm) {
                listTerm.add(map.get("Term_Name"));
            }
            HashMap<String, String> hashMapTerm = new HashMap<>();
            hashMapTerm.put("School_Term_Identifier", "0");
            hashMapTerm.put("Begin_Date", "");
            hashMapTerm.put("End_Date", "");
            hashMapTerm.put("Term_Name", "Select School Term");
            hashMapTerm.put("Note_Comment", "");
            hashMapTerm.put("Current_Term_Indicator", "");
            listOfSchoolTerm.add(0, hashMapTerm);
            listTerm.add(0, strTerm[0]);
            spTerm.setAdapter(spinnerAdap2(listTerm));
            spTerm.setSelection(getCurrentTermIndex(listOfSchoolTerm));
        }

    }

    /**
     * Hides the spinner when there are no branches, so submit's position checks then see position
     * 0.
     */
    private void setBranchSpinner() {
        if (listofBranch == null || listofBranch.size() == 0) {
            spBranch.setVisibility(View.GONE);
            return;
        }
        spBranch.setVisibility(View.VISIBLE);
        List<String> listBranch = new ArrayList<>();
        for (HashMap<String, String> map : listofBranch) {
            listBranch.add(map.get("Branch_Name"));
        }
        HashMap<String, String> hashBranch = new HashMap<>();
        hashBranch.put("Branch_Identifier", "0");
        hashBranch.put("Branch_Name", "Select Branch");
        // The placeholder is inserted into listofBranch itself, keeping spinner positions equal to
        // list indexes for submit and for the listener below.
        listofBranch.add(0, hashBranch);
        listBranch.add(0, strBranch[0]);
        spBranch.setAdapter(spinnerAdap2(listBranch));
        // A single branch is preselected and locked
        if (listBranch.size() == 2) {
            spBranch.setSelection(1);
            spBranch.setEnabled(false);
        }
        spBranch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // A real branch narrows the classrooms to that branch. The placeholder restores a
                // fresh copy of the master list, because setSpClassRoom will modify whatever list
                // it is given.
                if (arg2 > 0) {
                    setClassroomBranch(listofBranch.get(arg2).get("Branch_Identifier"));
                } else {
                    listofClassRoom = new ArrayList<>(masterListOfClasses);
                    setSpClassRoom();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Keeps classrooms whose Branch_Identifier matches id, ignoring case, then rebuilds the
     * spinner, which adds the placeholder. A branch with no classrooms falls back to the resource
     * array.
     */
    private void setClassroomBranch(String id) {
        listofClassRoom.clear();
        for (HashMap<String, String> map : masterListOfClasses) {
            if (id.equalsIgnoreCase(map.get("Branch_Identifier"))) {
                listofClassRoom.add(map);
            }
        }
        setSpClassRoom();
    }

    /**
     * Sorts classrooms by lower-cased, trimmed name and only then inserts the placeholder, so the
     * placeholder stays at position 0 and names line up with list indexes.
     */
    private void setSpClassRoom() {
        if (listofClassRoom == null || listofClassRoom.size() == 0) {
            spClassroom.setAdapter(spinnerAdap(getResources().getStringArray(R.array.classroom)));
            return;
        }
        Collections.sort(this.listofClassRoom, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                return o1.get("Classroom_Name").toLowerCase().trim().compareTo(o2.get("Classroom_Name").toLowerCase().trim());
            }
        });
        List<String> listofclassroom = new ArrayList<>();
        for (HashMap<String, String> map : listofClassRoom) {
            listofclassroom.add(map.get("Classroom_Name"));
        }
        HashMap<String, String> hashClassroom = new HashMap<>();
        hashClassroom.put("Classroom_Name", "Select Classroom");
        hashClassroom.put("Classroom_Identifier", "0");
        listofClassRoom.add(0, hashClassroom);
        listofclassroom.add(0, strClass[0]);
        spClassroom.setAdapter(spinnerAdap2(listofclassroom));
        spClassroom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Choosing a real classroom clears any ticked grade levels and disables their
                // button. The placeholder re-enables it. Together with the dialog, this keeps
                // grade levels and classroom from both being set.
                if (pos > 0) {
                    selectedGradeLevels.clear();
                    btnGradeLevels.setText(getString(R.string.select_gradelevel));
                    btnGradeLevels.setEnabled(false);
                } else {
                    btnGradeLevels.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }
}
