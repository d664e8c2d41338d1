/*
 * Lets a teacher edit one child's saved development assessment by showing the child's name, the
 * rating scale with rating buttons, and category, assessment and period pickers, then sending the
 * edited record back with a PUT. The static map holds the record being edited and must be filled
 * before the view is created, because it seeds the category, assessment, period, rating and
 * comment and supplies the ids used in the requests. onCreateView starts the rating and category
 * requests, and isFirstLoad, shared by setCategory and getRating's callback, decides which of the
 * two builds the child's row with setData. Picking a category loads its assessments through
 * getAssessment, which sets devId. submit then checks categoryIndex, devId and the checked rating
 * button, and the comment dialog hands its text back through onActivityResult.
 */
package com.telvavan.infoviewsims.fragment.creachenursery;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.CrecheCommentFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildAssessmentUpdate extends BaseFragment {

    /**
     * The three pickers are the development category, the assessment within that category, and the
     * assessment period.
     */
    private AutoCompleteTextView spnCategory, spnCategoryList, spnPeriod;
    /**
     * Only the first entry is read, as the toast shown whenever an action needs a category and
     * none is chosen.
     */
    private String strDevCate[];
    private String strAssType[];
    private UserPreference pref;
    private LinearLayout llItems, llRating;
    /**
     * Holds one entry per distinct category id, in order of first appearance, so a position in the
     * category dropdown is also a position in this list.
     */
    private ArrayList<HashMap<String, String>> listofDevCategory = new ArrayList<>();
    /**
     * Holds the assessment rows of the category last loaded, in response order, matching the items
     * of the assessment dropdown.
     */
    private ArrayList<HashMap<String, String>> listofAssessment = new ArrayList<>();
    /**
     * Holds the rating options in server order, and rating button i is built from entry i; submit
     * relies on that match to turn the checked button into a code and name.
     */
    private ArrayList<HashMap<String, String>> listOfRating = new ArrayList<>();
    /**
     * The record being edited. It is read for its classroom, student, term, category, assessment,
     * rating, period, comment, name and assessment ids, so it must be non-null before onCreateView
     * runs.
     */
    public static HashMap<String, String> map;
    /**
     * devId is the chosen assessment's Development_Category_List_Identifier, and 0 means none is
     * chosen, which blocks submit. categoryIndex and categoryListIndex are -1 while nothing is
     * chosen.
     */
    int classId = 0, devId = 0, categoryIndex = -1, categoryListIndex = -1, periodIndex = -1;
    String strComment = "";
    /**
     * Position of the record's own category in listofDevCategory, found on first load and used to
     * restore the saved assessment whenever the user returns to that category.
     */
    int indexSpDevCategory = 0;
    ImageView imgPeriod;
    /**
     * Stays true until setCategory has handled a non-empty category list. getRating reads it to
     * know whether setData has already run without ratings.
     */
    private boolean isFirstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.childdevelopmentupdate, container, false);
        pref = new UserPreference(getActivity());
        // Integer.valueOf throws if the identifier is missing or not numeric. classId goes into
        // every category and rating request.
        classId = Integer.valueOf(map.get("Classroom_Identifier"));

        Log.w("map:", map.toString());
        initUI(parentView);
        // The rating and category requests start together and each completes on its own; the
        // child's row is built when both have answered.
        getRating(String.valueOf(classId));
        getDevelopmentCategory();
        return parentView;
    }

    private void initUI(View v) {

        spnCategory = (AutoCompleteTextView) v.findViewById(R.id.spcategory);
        spnCategoryList = (AutoCompleteTextView) v.findViewById(R.id.spcategorylist);
        spnPeriod = (AutoCompleteTextView) v.findViewById(R.id.spperiod);

        imgPeriod = (ImageView) v.findViewById(R.id.imgperiod);
        ImageView imgcategory = (ImageView) v.findViewById(R.id.imgcategory);
        ImageView imgcategorylist = (ImageView) v.findViewById(R.id.imgcategorylist);


        setDropdown(spnPeriod, imgPeriod);
        setDropdown(spnCategory, imgcategory);
        setDropdown(spnCategoryList, imgcategorylist);

        strDevCate = getResources().getStringArray(R.array.selectcategory);
        strAssType = getResources().getStringArray(R.array.crecheassessmenttype);

        llRating = (LinearLayout) v.findViewById(R.id.llrating);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.selectcategory));
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);

        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        llItems = (LinearLayout) v.findViewById(R.id.layoutforitems);
    }


    /**
     * Fetches the assessment rows of one category for this class, replaces listofAssessment with
     * them and rebinds the assessment dropdown.
     */
    private void getAssessment(String strId) {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "child/development_category?class_id=" + classId + "&category_id=" + strId);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // The list is cleared only when the response arrives, so it holds the rows of
                    // the response being parsed.
                    listofAssessment.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Development_Category_List_Identifier", jsonObject.getString("Development_Category_List_Identifier"));
                        map.put("Development_Category_List_Value", jsonObject.getString("Development_Category_List_Value"));
                        map.put("Development_Category_Identifier", jsonObject.getString("Development_Category_Identifier"));
                        map.put("Development_Category_Name", jsonObject.getString("Development_Category_Name"));
                        listofAssessment.add(map);
                    }

                    List<String> listValue = new ArrayList<>();

                    for (int i = 0; i < listofAssessment.size(); i++) {
                        listValue.add(listofAssessment.get(i).get("Development_Category_List_Value"));
                    }

                    // A copy is taken so the click listener can capture it, and its indexes line
                    // up with listofAssessment.
                    final List<String> finalList = new ArrayList<>(listValue);


                    // For the record's own category, its saved assessment is shown first. When it
                    // is in the new list and a category is chosen, devId is taken from that row.
                    if (categoryIndex == indexSpDevCategory) {
                        spnCategoryList.setText(ChildAssessmentUpdate.map.get("Development_Category_Assessment"));
                    }
                    // Matches by displayed text. For example, if the box shows the value of the
                    // third row, categoryListIndex is 2 and devId comes from that row; text not in
                    // the list gives -1 and leaves devId unchanged.
                    categoryListIndex = finalList.indexOf(spnCategoryList.getText().toString());
                    if (categoryListIndex > -1) {
                        // With no category chosen, this response installs no adapter or listener.
                        if (categoryIndex <= -1) {
                            return;
                        }

                        devId = Integer.parseInt(listofAssessment.get(categoryListIndex).get("Development_Category_List_Identifier"));
                    }


                    spnCategoryList.setAdapter(spinnerAdap2(listValue));

                    spnCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // A cleared category box counts as no category, even if one was picked
                            // before.
                            if (!(spnCategory.getText().length() > 0)) {
                                categoryIndex = -1;
                            }
                            if (categoryIndex > -1) {

                                // The index comes from the text, not the clicked position, so when
                                // two rows share a value the first one's id is used.
                                categoryListIndex = finalList.indexOf(spnCategoryList.getText().toString());
                                devId = Integer.parseInt(listofAssessment.get(categoryListIndex).get("Development_Category_List_Identifier"));
                            } else {
                                Utils.showToast(getActivity(), strDevCate[0]);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailed(String message) {

            }
        });
    }


    /**
     * Rebuilds the rating legend. The URL always carries the school id and adds class_id only when
     * strId is not blank, so "12" adds "&class_id=12" and "" leaves the class filter off.
     */
    private void getRating(final String strId) {

        // Old legend rows and options are dropped before the request, so a repeat call does not
        // stack them.
        llRating.removeAllViews();
        listOfRating.clear();
        String URL = Constant.URL + "child/development_rating?school_id=" + pref.getSchoolId();

        if (strId.trim().length() > 0) {
            URL += "&class_id=" + strId;
        }


        Map<String, String> map = new HashMap<>();
        map.put("url", URL);

        listOfRating.clear();

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {

                    JSONArray jsonArray = new JSONArray(response);

                    // Cleared again so that only this response's options stay, in order, for the
                    // rating buttons.
                    listOfRating.clear();

                    List<String> listEven = new ArrayList<>();
                    List<String> listForOdd = new ArrayList<>();

                    LayoutInflater layoutInflater = LayoutInflater.from(getActivity());


                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("Rating_Option_Identifier", jsonObject.getString("Rating_Option_Identifier"));
                        map.put("Rating_Option_Code", jsonObject.getString("Rating_Option_Code"));
                        map.put("Rating_Option_Name", jsonObject.getString("Rating_Option_Name"));
                        listOfRating.add(map);

                        // Ratings are shown in two columns: even entries left, odd entries right
                        if (i % 2 == 0) {

                            listEven.add(jsonObject.getString("Rating_Option_Code") + " = " + jsonObject.getString("Rating_Option_Name"));

                        } else {

                            listForOdd.add(jsonObject.getString("Rating_Option_Code") + " = " + jsonObject.getString("Rating_Option_Name"));


                        }
                    }
                    // Row i pairs listEven[i] with listForOdd[i]. With five options the rows are
                    // (0,1), (2,3) and (4, blank), because tv2 stays empty when the odd list is
                    // shorter.
                    View parentView = null;

                    for (int i = 0; i < listEven.size(); i++) {
                        parentView = layoutInflater.inflate(R.layout.rowrating, llRating, false);
                        TextView tv1 = (TextView) parentView.findViewById(R.id.tv1);
                        TextView tv2 = (TextView) parentView.findViewById(R.id.tv2);

                        tv1.setText("");
                        tv2.setText("");
                        tv1.setText(listEven.get(i));
                        if (listForOdd.size() > i) {
                            tv2.setText(listForOdd.get(i));
                        }
                        llRating.addView(parentView);
                    }
                    // the categories answered first: the child's row, built then, gets its rating buttons now
                    if (!isFirstLoad) setData();


                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailed(String message) {

            }
        });
    }


    /**
     * Fetches every category and assessment row for the class without a category filter, and hands
     * the raw response to setCategory.
     */
    private void getDevelopmentCategory() {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "child/development_category?class_id=" + classId);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                setCategory(response);
            }

            @Override
            public void onFailed(String message) {

            }
        });
    }

    /**
     * The response has one row per assessment. This method collapses it to one entry per
     * Development_Category_Identifier, keeping the first row's values, so rows with category ids
     * 3, 3, 5 give the two entries 3 and 5.
     */
    private void setCategory(String strResponse) {
        try {
            listofDevCategory.clear();
            JSONArray jsonArray = new JSONArray(strResponse);
            // An empty response shows a toast, skips everything below, and leaves isFirstLoad
            // true.
            if (jsonArray.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.no_category));
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                // The opt getters give empty strings for missing fields instead of throwing, so a
                // row without a category id is grouped under the empty id.
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                // iscontain compares ids ignoring case, which makes "A1" and "a1" count as one
                // category.
                if (!iscontain(listofDevCategory, jsonObject.optString("Development_Category_Identifier"))) {
                    map.put("Development_Category_List_Identifier", jsonObject.optString("Development_Category_List_Identifier"));
                    map.put("Development_Category_List_Value", jsonObject.optString("Development_Category_List_Value"));
                    map.put("Development_Category_Identifier", jsonObject.optString("Development_Category_Identifier"));
                    map.put("Development_Category_Name", jsonObject.optString("Development_Category_Name"));

                    listofDevCategory.add(map);
                }
            }


            if (listofDevCategory.size() > 0) {
                List<String> listvalue = new ArrayList<>();


                for (HashMap<String, String> map : listofDevCategory) {

                    listvalue.add(map.get("Development_Category_Name"));
                }

                final List<String> finallist = new ArrayList<>(listvalue);


                spnCategory.setAdapter(spinnerAdap2(listvalue));
                spnCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The index is looked up from the text now in the box, which finders rely
                        // on to line up with listofDevCategory.
                        categoryIndex = finallist.indexOf(spnCategory.getText().toString());

                        listofAssessment.clear();


                        // The listener fires only after a user pick, and by then setCategory has
                        // set isFirstLoad to false.
                        if (categoryIndex != -1 && !isFirstLoad) {
                            String strId = listofDevCategory.get(categoryIndex).get("Development_Category_Identifier");

                            getAssessment(strId);
                            // Returning to the record's own category restores its saved assessment
                            // text and id at once, before getAssessment answers. Any other
                            // category clears the text, and submit then treats the empty box as no
                            // assessment and zeroes devId.
                            if (categoryIndex == indexSpDevCategory) {
                                spnCategoryList.setText(map.get("Development_Category_Assessment"));
                                devId = Integer.valueOf(map.get("Development_Category_List_Identifier"));
                            } else {
                                spnCategoryList.setText("");
                            }

                            Log.w("spDev:", "in on item selected");

                        } else if (categoryIndex <= -1) {
                            spnCategoryList.setText("");
                            devId = 0;
                        }
                    }
                });

                // On first load this finds the record's own category, shows it, remembers its
                // position and loads its assessments. If no entry matches, the box stays empty and
                // categoryIndex stays -1.
                if (isFirstLoad) {
                    Log.w("listofDevCat", String.valueOf(listofDevCategory.size()));
                    for (int i = 0; i < listofDevCategory.size(); i++) {
                        if (map.get("Development_Category_Identifier").equals(listofDevCategory.get(i).get("Development_Category_Identifier"))) {
                            spnCategory.setText(finallist.get(i));
                            indexSpDevCategory = i;
                            categoryIndex = i;

                            getAssessment(map.get("Development_Category_Identifier"));
                            break;
                        }

                    }

                    // This runs whether or not ratings have arrived yet; without them the row has
                    // no buttons until getRating's callback calls setData again.
                    setData();
                }

                // This is reached only when at least one category exists, so an empty first
                // response leaves first-load handling pending.
                isFirstLoad = false;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans linearly and stops at the first case-insensitive match. Every entry in the list must
     * carry a Development_Category_Identifier, which setCategory always sets, even to an empty
     * string.
     */
    private boolean iscontain(List<HashMap<String, String>> list, String strIdentity) {
        boolean isContains = false;
        for (HashMap<String, String> map : list) {
            if (map.get("Development_Category_Identifier").equalsIgnoreCase(strIdentity)) {
                isContains = true;
                break;
            }
        }
        return isContains;
    }


    /**
     * Builds the single row for the record: the child's name, a comment button, and one radio
     * group of rating codes with the saved rating checked.
     */
    private void setData() {
        // Clearing first keeps exactly one row even when setData runs twice, and submit reads that
        // row as child 0.
        llItems.removeAllViews();

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        HashMap<String, String> hmp = map;
        View parentView = layoutInflater.inflate(R.layout.rowchilddevelopassessment, llItems, false);
        TextView tvStudName = (TextView) parentView.findViewById(R.id.tvstudentname);
        LinearLayout llRatings = (LinearLayout) parentView.findViewById(R.id.llratings);
        ImageView imgComment = (ImageView) parentView.findViewById(R.id.imgcomment);
        imgComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comments require a chosen category. The request uses the record's category
                // identifier as course_id, and the dialog reports back under request code 101.
                if (categoryIndex > -1) {
                    String strLessonId = map.get("Development_Category_Identifier");

                    String url = Constant.URL + "course/teacher_remarks?school_id="
                            + pref.getSchoolId()
                            + "&course_id=" + strLessonId;
                    showComments(url, 0);
                } else {
                    Utils.showToast(getActivity(), strDevCate[0]);
                }
            }
        });
        String strFirstName = getText(hmp.get("Frist_Name"));
        String strMiddleName = getText(hmp.get("Middle_Name"));
        String strLastName = getText(hmp.get("Last_Name"));
        // The name is shown as last, first, then middle name.
        String strName = strLastName + " " + strFirstName + " " + strMiddleName;
        tvStudName.setText(strName);
        // Seeds the comment from the saved record. The dialog's result replaces it, and submit
        // sends whatever it holds.
        strComment = hmp.get("Teacher_Comment");

        // The period box is filled only when the record carries an Assessment_Type, so submit
        // otherwise sends the box's current text.
        if (hmp.containsKey("Assessment_Type")) {
            spnPeriod.setText(hmp.get("Assessment_Type"));
        }


        RadioGroup radioGroup = new RadioGroup(getActivity());
        radioGroup.setId(0);
        // submit finds the group by this tag, not by its id.
        radioGroup.setTag("rbg");
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < listOfRating.size(); i++) {
            HashMap<String, String> map = listOfRating.get(i);
            RadioButton rb = new RadioButton(getActivity());
            rb.setTag("rb" + i);
            rb.setText(map.get("Rating_Option_Code"));
            rb.setTextColor(Color.BLACK);
            radioGroup.addView(rb);

            // The saved rating is matched against option names, not codes. If no option matches,
            // no button starts checked and submit asks for a rating.
            if (hmp.get("Rating").equals(map.get("Rating_Option_Name"))) {
                rb.setChecked(true);
            }
        }

        llRatings.addView(radioGroup);

        llItems.addView(parentView);
    }

    /**
     * This opens the comment dialog for the current student. A comment dialog already tagged
     * "student" is removed first.
     */
    private void showComments(String url, int pos) {
        // Any earlier dialog with the "student" tag is removed in the same transaction, and the
        // back-stack entry lets Back dismiss the dialog.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("student");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Only the first and last name are given to the dialog.
        Student student = new Student();
        student.setFrist_Name(map.get("Frist_Name"));
        student.setLast_Name(map.get("Last_Name"));
        CrecheCommentFragment commentFragment = CrecheCommentFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putInt("position", pos);
        bundle.putSerializable("student", student);
        bundle.putSerializable("comment", strComment);
        commentFragment.setArguments(bundle);
        // The target request code 101 is what routes the dialog's comment to the matching case in
        // onActivityResult.
        commentFragment.setTargetFragment(this, 101);
        commentFragment.show(ft, "student");
    }


    /**
     * Checks run in order: a category, then an assessment id above 0, then a checked rating. Only
     * after all three pass is the edited record sent with a PUT.
     */
    private void submit() {
        // Empty boxes override any earlier picks, so clearing a box by typing counts as no choice.
        if (!(spnCategory.getText().length() > 0)) {
            categoryIndex = -1;
        }
        if (!(spnCategoryList.getText().length() > 0)) {
            categoryListIndex = -1;
            devId = 0;
        }

        if (categoryIndex > -1) {
            if (devId > 0) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Student_Identifier", Integer.valueOf(map.get("Student_Identifier")));
                    jsonObject.put("Classroom_Identifier", Integer.valueOf(map.get("Classroom_Identifier")));
                    jsonObject.put("School_Term_Identifier", Integer.valueOf(map.get("School_Term_Identifier")));
                    jsonObject.put("Development_Category_List_Identifier", devId);
                    // Child 0 is the single row built by setData.
                    View parent = llItems.getChildAt(0);
                    RadioGroup rbg = (RadioGroup) parent
                            .findViewWithTag("rbg");
                    // When no button is checked the id is -1, no view is found, and indexOfChild
                    // returns -1.
                    View radioButton = parent.findViewById(rbg.getCheckedRadioButtonId());
                    int radioId = rbg.indexOfChild(radioButton);
                    if (radioId < 0) {
                        Utils.showToast(getActivity(), getString(R.string.select_rating_studentt));
                        return;
                    }

                    // radioId indexes listOfRating directly because the buttons were added in list
                    // order.
                    jsonObject.put("Rating_Option_Code", listOfRating.get(radioId).get("Rating_Option_Code"));
                    jsonObject.put("Rating_Option_Name", listOfRating.get(radioId).get("Rating_Option_Name"));
                    jsonObject.put("Assessment_Type", spnPeriod.getText().toString());
                    jsonObject.put("Teacher_Comment", strComment);
                    jsonObject.put("Updated_By", pref.getName());
                    jsonObject.put("Updated_Datetime", Utils.getCurrentDate());

                    Map<String, String> map = new HashMap<>();
                    // The record is updated at child/assessment/ followed by its
                    // Development_Assessment_Identifier from the static map.
                    map.put("url", Constant.URL + "child/assessment/" + ChildAssessmentUpdate.map.get("Development_Assessment_Identifier"));
                    map.put("body", jsonObject.toString());

                    new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Success is recognised only by this exact message. It then pops
                                // the back stack to leave the screen, while any other message is
                                // just shown.
                                if (jsonObject.has("message") && jsonObject.getString("message").equals("Record has been updated.")) {
                                    Utils.showToast(getActivity(), jsonObject.getString("message"));
                                    getActivity().getSupportFragmentManager().popBackStack();
                                } else {
                                    Utils.showToast(getActivity(), jsonObject.getString("message"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }

                        @Override
                        public void onFailed(String message) {
                            // A failed request shows the returned message and leaves the form as
                            // it was.
                            Utils.showToast(getActivity(), message);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Utils.showToast(getActivity(), getString(R.string.select_assessment));
            }


        } else {
            Utils.showToast(getActivity(), strDevCate[0]);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onactivityresult", "callling...");
        switch (requestCode) {

            case 101:
                strComment = data.getStringExtra("comment");
                Log.e("strComment", strComment);
                break;
            case 210:
                devId = Integer.parseInt(data.getStringExtra("devid"));
                Log.d("data", data.getStringExtra("devname") + " = " + devId);
                break;

            default:
                break;
        }

    }
}
