/*
 * Shows a form that either creates a child development category or updates an existing one. A new
 * category has a name, an optional course, chosen classrooms and a growable list of entry texts;
 * an update gets its entries from the fragment arguments. Whether the "Class_Identifier" argument
 * is present decides the mode in onCreateView, which then wires different add, clear and submit
 * handlers. Create mode keeps entries as strings in listOfCategoryList and redraws rows with
 * setData, while update mode keeps them as maps in testList and redraws rows with display.
 * Submitting sends JSON through ParseController: a POST from sendData for a new category, a PUT
 * from sendData2 for an update.
 */
package com.telvavan.infoviewsims.fragment.creachenursery;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.LoginFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows are rebuilt from a backing list each time, and each row's text watcher writes its edits
 * back into that list, so the list, not the views, is what gets sent.
 */
public class CreateChildDevelopmentCategory extends BaseFragment {
    private ImageView btnAddElement;
    private Button btnClassroom, btnSubmit;
    /**
     * strClassroom holds the comma-separated classroom identifiers returned by the selection
     * dialog; while it is empty, create-mode submission is refused.
     */
    private String strClassroom = "", sendCategoryId, title = "";
    private LinearLayout llayout;
    private EditText edtDevelopmetName;
    /**
     * Create-mode entry texts, one per row, addressed by the index stored as each row view's tag.
     */
    private List<String> listOfCategoryList = new ArrayList<>();
    private List<String> listCourse = new ArrayList<>();
    /**
     * Copied from the static branch lists when the fragment is built; setBranch finds a branch
     * name here and reads the map at the same index in listOfBranch.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private UserPreference pref;
    private ArrayList<Course> listOfCourse = new ArrayList<>(Course.listOfCourses);
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * Full classroom list; listOfClassroom is replaced by a copy of it or by a branch-filtered
     * subset, and that current list is what the classroom dialog receives.
     */
    private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom);
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    /**
     * Update-mode entry maps, each holding Development_Category_List_Value and, for entries that
     * came in the arguments, a Development_Category_List_Identifier.
     */
    private  ArrayList<HashMap<String, String>> testList=new  ArrayList<>();
    public AutoCompleteTextView spSubject, spBranch;
    /**
     * Number of entries received in the arguments; display hides the clear button on rows below
     * this index, so those rows cannot be cleared from the screen.
     */
    int sizeOfBundleList;


    /**
     * Stores the bundle as the arguments; a bundle with "Class_Identifier" opens the update form,
     * any other bundle, or null, opens the create form.
     */
    public static CreateChildDevelopmentCategory newInstance(Bundle extras) {
        CreateChildDevelopmentCategory f = new CreateChildDevelopmentCategory();
        f.setArguments(extras);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.childdevelopmentcategory, container, false);
        pref = new UserPreference(getActivity());

        edtDevelopmetName = (EditText) rootView.findViewById(R.id.edtdevelopmentname);
        btnAddElement = (ImageView) rootView.findViewById(R.id.btnadditem);
        btnClassroom = (Button) rootView.findViewById(R.id.btnclass);
        llayout = (LinearLayout) rootView.findViewById(R.id.llayout);
        spSubject = (AutoCompleteTextView) rootView.findViewById(R.id.spsubject);
        spBranch = (AutoCompleteTextView) rootView.findViewById(R.id.spbranch);
        ImageView imgSubject = rootView.findViewById(R.id.imgsubject);
        ImageView imgBranch = rootView.findViewById(R.id.imgbranch);

        // Both calls receive live list references; listCourse is still empty here and is filled
        // later by setCourse.
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spSubject, imgSubject, listCourse);


        // With no arguments at all, the create form is used.
        final Bundle bundle = getArguments();
        if (bundle == null || !bundle.containsKey("Class_Identifier")) {
            title = getString(R.string.add_development_category);
            // Starts with every classroom on offer before any branch narrows the list.
            callClassroom();
            // Passing 0 appends one empty entry, so the form opens with a single blank row.
            setData(0);

            rootView.findViewById(R.id.firstllayout).setVisibility(View.INVISIBLE);

            btnAddElement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setData(0);
                }
            });

            rootView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Checks run in order: classroom, then name, then entries; if
                    // listOfCategoryList is empty, none of the branches runs and no message
                    // appears.
                    if (strClassroom.trim().length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                    } else if (edtDevelopmetName.getText().toString().trim().length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.development_category));
                    } else if (listOfCategoryList.size() > 0) {
                        List<String> tempList = new ArrayList<>();

                        for (String s : listOfCategoryList) {
                            if(getText(s).trim().length()>0){
                                tempList.add(s);
                            }
                        }

                        // Only entries kept by the getText check above are posted; if none remain,
                        // a message asks for at least one record.
                        if (tempList.size() > 0) {
                            sendData(tempList);
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.one_record));
                        }
                    }
                }
            });

            btnClassroom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any dialog already shown under the "dialog" tag is removed in the same
                    // transaction that shows the new one, so only one selection dialog is added.
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    DialogFragment newFragment = SelectMultipleClassRoomDialogFragment.newInstance();
                    // The dialog reads its classrooms from a static field, so the field is set
                    // before show, using the current branch-filtered list.
                    SelectMultipleClassRoomDialogFragment.listofClassRoom1 = listOfClassroom;
                    // Request code 109 sends the dialog's result back to onActivityResult below.
                    newFragment.setTargetFragment(CreateChildDevelopmentCategory.this, 109);
                    newFragment.show(ft, "dialog");

                }
            });


        } else {
            // Update mode hides the branch picker, so classrooms are not filtered by branch here.
            title = "Update Child Development Category";
            // The list must hold at least one map, since get(0) supplies the category name for the
            // name field.
            testList = (ArrayList<HashMap<String, String>>) bundle.getSerializable("list");
            // Recorded before any rows are added, so it marks where the entries from the arguments
            // end.
            sizeOfBundleList = testList.size();
            rootView.findViewById(R.id.relbranch).setVisibility(View.GONE);
            edtDevelopmetName.setText(testList.get(0).get("Development_Category_Name"));

            // Display all the list in screen
            display();
            btnSubmit = (Button) rootView.findViewById(R.id.btnsubmit);
            // In update mode the same button calls sendData2 instead of sendData.
            btnSubmit.setText("Update");
            btnClassroom.setText(bundle.getString("Class_Name"));
            spSubject.setText(bundle.getString("Course"));

            btnAddElement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The new row is attached to llayout only at the end, after display has
                    // rebuilt the existing rows, so it appears below them.
                    final View convertView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.rowchilddevelopmentcategory, llayout, false);

                    final EditText edtDevelopmentList = convertView.findViewById(R.id.edtdevelopmentlist);
                    edtDevelopmentList.setHint(R.string.development_list);

                    // Display all the list in screen
                    display();

                    // The new map starts with an empty value, so sendData2 skips it unless text is
                    // typed into the row.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Development_Category_List_Value", "");
                    map.put("Development_Category_Identifier", sendCategoryId);
                    map.put("Development_Category_Name", testList.get(0).get("Development_Category_Name"));
                    // Added after display has run, so display builds no row for this map;
                    // convertView is its only row.
                    testList.add(map);
                    // Later removals can move the map in testList, so the clear button and the
                    // text watcher use the map itself.
                    final HashMap<String, String> rowMap = map;

                    ImageView imgClear = convertView.findViewById(R.id.imgclearbtn);
                    imgClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            llayout.removeView(convertView);
                            removeRow(rowMap);
                        }
                    });

                    edtDevelopmentList.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The map is given an empty identifier, so sendData2 sends
                            // this row as a new value rather than an update.
                            HashMap<String, String> map = rowMap;
                            map.put("Development_Category_List_Identifier", "");
                            map.put("Development_Category_List_Value", edtDevelopmentList.getText().toString());
                            map.put("Development_Category_Identifier", sendCategoryId);
                            map.put("Development_Category_Name", testList.get(0).get("Development_Category_Name").toString());
                        }
                    });

                    llayout.addView(convertView);
                }

            });

            rootView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The category identifier is read from the arguments only when submit is
                    // pressed.
                    sendCategoryId = bundle.getString("Development_Category_Identifier").toString();
                    // The whole testList is sent; sendData2 decides for each map whether it is a
                    // new entry or an existing one.
                    sendData2(testList);
                }
            });
        }

        // Runs in both modes after the mode-specific wiring.
        setTitle(title);
        setBranch();
        setCourse();

        // With no branches at all, the branch picker is hidden in create mode as well.
        if (listOfBranch.size() == 0) {
            rootView.findViewById(R.id.relbranch).setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Builds the POST body from the form: name, the user's name as creator and updater, an
     * optional course, the given entry texts and one object per selected classroom identifier.
     */
    private void sendData(List<String> category) {
        try {
            JSONObject child = new JSONObject();
            child.put("Development_Category_Name", edtDevelopmetName.getText().toString());
            child.put("Updated_By", pref.getName());
            child.put("Created_By", pref.getName());

            // Course_Identifier is added only when the typed text exactly matches a course name;
            // the index found in listCourse is used in listOfCourse because setCourse builds
            // listCourse from listOfCourse in the same order.
            if (listCourse.contains(spSubject.getText().toString())) {
                child.put("Course_Identifier", listOfCourse.get(listCourse.indexOf(spSubject.getText().toString())).getCourse_Identifier());
            }


            JSONArray listOflist = new JSONArray();
            for (String s : category) {
                JSONObject child1 = new JSONObject();
                child1.put("Development_Category_List_Value", s);
                listOflist.put(child1);
            }

            JSONArray listOfClassRoom = new JSONArray();
            // For example "3,7" becomes [{"Classroom_Identifier":3},{"Classroom_Identifier":7}]; a
            // non-numeric part throws NumberFormatException, which the catch below prints, and no
            // request is made.
            String strArr[] = strClassroom.split(",");
            for (int j = 0; j < strArr.length; j++) {
                JSONObject classroom = new JSONObject();
                classroom.put("Classroom_Identifier", Integer.parseInt(strArr[j]));
                listOfClassRoom.put(classroom);
            }

            child.put("Classroom", listOfClassRoom);
            child.put("Category", listOflist);

            // ParseController receives the JSON text, the endpoint and the screen title through
            // this map.
            HashMap<String, String> map = new HashMap<>();
            map.put("body", child.toString());
            map.put("url", Constant.URL + "child/development_category");
            map.put("title", title);

            new ParseController(getActivity(), ParseController.HttpMethod.POST, map,
                    true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            displaySuccessAlert(response);
                            LoginFragment.getChildDevCategory(pref.getSchoolId(), getActivity(), pref);
                            // After a successful post the form is reset: entries cleared, name and
                            // classroom emptied, and setData(0) leaves one blank row.
                            listOfCategoryList.clear();
                            edtDevelopmetName.setText("");
                            btnClassroom.setText(getString(R.string.selectclassroom));
                            strClassroom = "";
                            setData(0);

                        }

                        @Override
                        public void onFailed(String response) {
                            displayErrorAlert(response);
                        }

                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the PUT body for the category with sendCategoryId; the name field must be non-empty
     * (the length is not trimmed, so spaces pass), or a toast is shown and focus moves to the
     * field.
     */
    private void sendData2(ArrayList<HashMap<String, String>> categoryList) {

        try {
            JSONObject child = new JSONObject();
            child.put("Development_Category_Identifier", sendCategoryId);

            if (edtDevelopmetName.getText().toString().length() > 0) {
                child.put("Development_Category_Name", edtDevelopmetName.getText().toString());
                child.put("Development_Category_Code", "");
                child.put("Updated_By", pref.getName());
                child.put("Created_By", pref.getName());

                if (listCourse.contains(spSubject.getText().toString())) {
                    child.put("Course_Identifier", listOfCourse.get(listCourse.indexOf(spSubject.getText().toString())).getCourse_Identifier());
                }

                JSONArray listOflist = new JSONArray();
                // Maps with an empty value are left out; each other map is sent with its
                // identifier, or with only its value when the identifier is empty.
                for (HashMap<String, String> map1 : categoryList) {

                    // The value is checked first, so a newly added map that was never typed into,
                    // and so has no identifier key yet, is skipped before its identifier is read.
                    if(!map1.get("Development_Category_List_Value").equalsIgnoreCase("")) {

                        JSONObject child1 = new JSONObject();
                        if (map1.get("Development_Category_List_Identifier").equalsIgnoreCase("")) {
                            child1.put("Development_Category_List_Value", map1.get("Development_Category_List_Value"));
                        } else {
                            child1.put("Development_Category_List_Identifier", map1.get("Development_Category_List_Identifier"));
                            child1.put("Development_Category_List_Value", map1.get("Development_Category_List_Value"));
                        }
                        listOflist.put(child1);
                    }
                }

                child.put("Category", listOflist);
                Log.d("No. of categories", listOflist.toString());

                HashMap<String, String> map = new HashMap<>();
                map.put("body", child.toString());
                map.put("url", Constant.URL + "child/development_category");

                new ParseController(getActivity(), ParseController.HttpMethod.PUT, map,
                        true, getString(R.string.loading),
                        new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {

                                // The response text is shown on success and on failure alike; only
                                // success closes the form.
                                displayMessage(response);
                                LoginFragment.getChildDevCategory(pref.getSchoolId(), getActivity(), pref);
                                // Returns to the previous screen once the update succeeds.
                                getActivity().getSupportFragmentManager().popBackStack();
                            }

                            @Override
                            public void onFailed(String response) {
                                displayMessage(response);
                            }
                        });
            } else {
                Utils.showToast(getActivity(),getString(R.string.category));
                edtDevelopmetName.requestFocus();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the course names in listOfCourse order, keeping indexes aligned for the identifier
     * lookup in sendData and sendData2.
     */
    private void setCourse() {
        listCourse.clear();
        for (Course c : listOfCourse) {
            listCourse.add(c.getName());
        }
        spSubject.setAdapter(spinnerAdap2(listCourse));
    }

    private void setBranch() {
        // A single branch is filled in automatically; setText does not fire the item-click
        // listener, so the classroom list is not filtered by it.
        if (listBranch.size() == 1) {
            spBranch.setText(listBranch.get(0));
        }

        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String branch = spBranch.getText().toString();
                if (listBranch.contains(branch)) {
                    // For example, if a branch name sits at index 1 of listBranch, the map at
                    // index 1 of listOfBranch supplies the Branch_Identifier used to filter the
                    // master classroom list.
                    HashMap<String, String> map = listOfBranch.get(listBranch.indexOf(branch));
                    listOfClassroom = SchoolBranch.filterBranchById(masterListOfClassroom, map.get("Branch_Identifier"));
                }
            }
        });

        spBranch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the branch text restores the full classroom list; other edits keep the
                // last filter until an item is picked.
                if (editable.toString().trim().length() == 0) {
                    listOfClassroom = new ArrayList<>(masterListOfClassroom);
                }
            }
        });
    }

    private void callClassroom() {
        listOfClassroom = new ArrayList<>(masterListOfClassroom);
    }

    /**
     * Compares by reference, so only that exact map is removed even if another map holds equal
     * keys and values, which HashMap.equals would treat as a match.
     */
    private void removeRow(HashMap<String, String> row) {
        for (int i = 0; i < testList.size(); i++) {
            if (testList.get(i) == row) {
                testList.remove(i);
                return;
            }
        }
    }

    /**
     * Rebuilds every create-mode row from listOfCategoryList; n == 0 also appends a blank entry
     * first, any other n only redraws.
     */
    private void setData(int n) {
        llayout.removeAllViews();
        if (n == 0) {
            listOfCategoryList.add("");
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfCategoryList.size(); i++) {
            View convertView = inflater.inflate(R.layout.rowchilddevelopmentcategory, llayout, false);
            // The tag holds the row's index in listOfCategoryList; the watcher and the clear
            // button read it when they fire.
            convertView.setTag(i);
            String item = listOfCategoryList.get(i);

            final EditText edtDevelopmentList = convertView.findViewById(R.id.edtdevelopmentlist);
            ImageView imgClear = convertView.findViewById(R.id.imgclearbtn);
            // The text is set before the watcher is attached, so filling the row does not write
            // back into the list.
            edtDevelopmentList.setText(item);


            edtDevelopmentList.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int position = (int) convertView.getTag();
                    listOfCategoryList.set(position, editable.toString());
                }
            });


            imgClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) convertView.getTag();
                    listOfCategoryList.remove(position);
                    llayout.removeViewAt(position);
                    // Redrawing after a removal gives the remaining rows tags that match the
                    // shifted indexes; clearing row 1 of three leaves the old rows 0 and 2 redrawn
                    // with tags 0 and 1.
                    setData(1);
                }
            });

            llayout.addView(convertView, i);
        }
    }

    /**
     * Only request code 109, from the classroom dialog, is handled; "selectedclassroom" supplies
     * the comma-separated identifiers later split by sendData.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 109) {

            strClassroom = data.getStringExtra("selectedclassroom");
            String strClassroomName = data.getStringExtra("selectedclassroomname");

            btnClassroom.setText(strClassroomName);
            // When the dialog reports as many selections as there are classrooms on offer, the
            // button shows the all-classrooms label instead of the names.
            if (data.getIntExtra("selectednumber", 0) == listOfClassroom.size()) {
                btnClassroom.setText(R.string.allclassrooms);
            }
        }
    }


    /**
     * Rebuilds update-mode rows from testList, one row per map, but attaches only rows whose value
     * is non-empty; each tag still holds the index in testList, so edits and removals reach the
     * right map.
     */
    private void display() {
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < testList.size(); i++) {
            final View convertView = inflater.inflate(R.layout.rowchilddevelopmentcategory, llayout, false);
            final EditText edtDevelopmentList = convertView.findViewById(R.id.edtdevelopmentlist);
            ImageView imgClear = convertView.findViewById(R.id.imgclearbtn);
            convertView.setTag(i);
            // Rows for entries from the arguments hide the clear button; rows for maps added later
            // keep it.
            if ((int) convertView.getTag() < sizeOfBundleList) {
                imgClear.setVisibility(View.INVISIBLE);
            }
            // The text is set before the watcher is attached, so it is not written back into the
            // map.
            edtDevelopmentList.setText(testList.get(i).get("Development_Category_List_Value"));
            edtDevelopmentList.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position = (int) convertView.getTag();
                    HashMap<String, String> map = testList.get(position);
                    map.put("Development_Category_List_Value", edtDevelopmentList.getText().toString());

                }
            });

            imgClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by position and then rebuilds, so the remaining rows get new tags
                    // matching the shifted indexes.
                    int position = (int) convertView.getTag();
                    testList.remove(position);
                    display();
                }
            });
            // Rows with an empty value are built and tagged but not shown.
            if(!testList.get(i).get("Development_Category_List_Value").equalsIgnoreCase("")){
                llayout.addView(convertView);
            }
        }
    }
}
