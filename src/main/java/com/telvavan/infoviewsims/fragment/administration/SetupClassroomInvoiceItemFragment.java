/*
 * Lets a user attach billable invoice items to classrooms and then to each student in those
 * classrooms, in a setup mode or a review mode chosen by two radio buttons. The user moves through
 * steps tracked by currentDisplay: pick classes from the cached classroom list, pick items with
 * amounts and a required flag, then work in a grid of students with per-item checkboxes and a
 * discount dialog for each student. In review mode the saved class and student assignments are
 * first fetched from the server and merged into per-class copies of each item, which a pager can
 * also show one class per page. All selections live in string-keyed HashMaps inside shared lists
 * and a student-to-items map; every view is rebuilt from them and writes back into them.
 * Submitting sends the class-level payload first, sends the per-student payload only when that
 * succeeds, and then reloads everything from the caches.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupClassroomInvoiceItemFragment extends BaseFragment {

    private UserPreference pref;
    private RadioButton rSetup, rReview;
    /**
     * Item rows loaded from the billable-items cache, one map per item. Flags are kept as the
     * strings "true" or "false": isselected means the item is chosen for the classes, isrequired
     * means it is mandatory and is sent as Optional 0, and ischecked marks it as applied to every
     * student. The list is static, so all instances of this fragment share it.
     */
    private static ArrayList<HashMap<String, String>> listOfInvoiceItems = new ArrayList<>();
    /**
     * Review-mode rows hold one copy of each cached item per selected class, tagged with that
     * class's Classroom_Identifier and a Name2 label; getClassInvoiceItems fills them. The list is
     * static because the static ReviewPageAdapter reads it directly to build its pages.
     */
    private static ArrayList<HashMap<String, String>> reivewlistOfInvoiceItems = new ArrayList<>();

    private ViewPager vpReview;
    private RelativeLayout relAddClass, relClass;
    private ImageView imgNext, imgBack, imgClassroom;
    private TextView tvReviewByClass, tvPageTitle;
    private AutoCompleteTextView spnClassroom;
    private LinearLayout llInvoiceItems, llstudents, llmain;
    private HorizontalScrollView hvScroll;
    private ScrollView mainScroll;
    private Button btnSubmit;
    /**
     * listOfClasses holds the cached classrooms, each with an ischecked flag.
     * listOfSelectedClasses holds copies of the checked ones, for the review pager. listOfStudents
     * holds one map per student row in drawing order, so a row's tag is its index here.
     */
    private ArrayList<HashMap<String, String>> listOfClasses = new ArrayList<>(), listOfSelectedClasses = new ArrayList<>(), listOfStudents = new ArrayList<>();
    /**
     * mapOfStudentsInvoice maps a Student_Identifier to that student's own copies of the selected
     * item maps. Each student's flags, Optional value and discount keys are edited there
     * independently and read back when the student payload is built.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> mapOfStudentsInvoice = new HashMap<>(), classlistOfInvoiceItems = new HashMap<>();
    int classroomIndex = 0, classCount = 0;
    private boolean isSubmitError = false;
    /**
     * Names the step on screen: "Class", "Invoice Items", "Student Invoice Items" or "Review Per
     * Class". The next and back handlers branch on it, and each display method sets it.
     */
    private String currentDisplay = "Class";
    /**
     * Weight sum for the student grid rows: 2 for the student and classroom columns, plus one per
     * selected item, with each column at weight 1. With three selected items it is 5, so each of
     * the five columns takes a fifth of the row.
     */
    private int weightSum = 0;
    private ReviewPageAdapter reviewPageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.setupclassroominvoiceitem, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.classroom_invoice_items));
        // Order matters here: initUI must bind the views before getData, which clears
        // llInvoiceItems, fills the class dropdown and draws the class list into those views.
        initUI(rootView);
        getData();
        return rootView;
    }

    /**
     * Binds every view, wires the shared click listener and the submit button, and sizes the
     * layouts to the screen. It only prepares views; data is loaded afterwards by getData.
     */
    private void initUI(View rootView) {

        rSetup = rootView.findViewById(R.id.rb1);
        rReview = rootView.findViewById(R.id.rb2);
        relAddClass = rootView.findViewById(R.id.reladdclass);
        relClass = rootView.findViewById(R.id.relclass);
        imgNext = rootView.findViewById(R.id.imgnext);
        imgBack = rootView.findViewById(R.id.imgback);
        imgClassroom = rootView.findViewById(R.id.imgclassroom);
        spnClassroom = rootView.findViewById(R.id.spclassroom);
        llInvoiceItems = rootView.findViewById(R.id.llinvoiceitems);
        btnSubmit = rootView.findViewById(R.id.btnsubmit);
        hvScroll = rootView.findViewById(R.id.hvscroll);
        mainScroll = rootView.findViewById(R.id.scroll0);
        llmain = rootView.findViewById(R.id.llmain);
        llstudents = rootView.findViewById(R.id.llstudents);
        // The pager's tab strip is recolored below to the same blue used for the page title and
        // the grid header.
        vpReview = rootView.findViewById(R.id.pagelist);
        ((PagerTabStrip) rootView.findViewById(R.id.pagelist).findViewById(R.id.pager_header)).setTabIndicatorColor(getResources().getColor(R.color.head_bottom_blue_color));

        tvPageTitle = rootView.findViewById(R.id.tvadd);
        tvPageTitle.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
        tvReviewByClass = rootView.findViewById(R.id.tvreview);
        // The existing paint flags are kept and the underline flag is added, so the review link is
        // drawn underlined.
        tvReviewByClass.setPaintFlags(tvReviewByClass.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button submits in setup mode and updates in review mode. If neither
                // radio is checked, a tap does nothing.
                if (rSetup.isChecked())
                    submitData();
                else if (rReview.isChecked())
                    reviewClassroom();
            }
        });

        // A single listener handles the two mode radios, the next and back arrows and the review
        // link, choosing its action by view id.
        rSetup.setOnClickListener(listener);
        rReview.setOnClickListener(listener);
        imgNext.setOnClickListener(listener);
        imgBack.setOnClickListener(listener);
        tvReviewByClass.setOnClickListener(listener);

        setDropdown(spnClassroom, imgClassroom);

        // The main layout and the student layout are given at least the screen width. The grid
        // therefore fills the screen when it has few columns and widens past it inside the
        // horizontal scroll when it has many.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        llmain.setMinimumWidth(width);
        llstudents.setMinimumWidth(width);
        vpReview.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // Because getItemPosition returns
            // POSITION_NONE, notifyDataSetChanged rebuilds every page, so edits made on one class
            // page show on the others.
            @Override
            public void onPageScrollStateChanged(int state)  {
                if(state == ViewPager.SCROLL_STATE_IDLE){
                    getActivity(). runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reviewPageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onPageSelected(int arg0) {
            }
        });
    }

    /**
     * Drives step navigation. Every tap first scrolls the page back to the top. The rest depends
     * on the view id and, for the arrows, on currentDisplay and the selected mode.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            mainScroll.smoothScrollTo(0, 0);

            switch (v.getId()) {

                // Switching to setup clears the ischecked flag on every item but keeps isselected,
                // isrequired and amount, then returns to the class list. The button reads Submit.
                case R.id.rb1:
                    for (int i = 0; i < listOfInvoiceItems.size(); i++) {
                        HashMap<String, String> map = listOfInvoiceItems.get(i);
                        map.put("ischecked", "false");
                        listOfInvoiceItems.set(i, map);
                    }
                    hvScroll.setVisibility(View.GONE);
                    llInvoiceItems.setVisibility(View.VISIBLE);
                    imgNext.setVisibility(View.VISIBLE);
                    tvReviewByClass.setVisibility(View.GONE);
                    tvPageTitle.setVisibility(View.VISIBLE);
                    displayClassrooms();
                    btnSubmit.setText(getString(R.string.submit));
                    break;
                // Does the same reset as setup mode. Only the button label differs: it reads
                // Update, and the submit button then calls reviewClassroom because the review
                // radio is checked.
                case R.id.rb2:
                    for (int i = 0; i < listOfInvoiceItems.size(); i++) {
                        HashMap<String, String> map = listOfInvoiceItems.get(i);
                        map.put("ischecked", "false");
                        listOfInvoiceItems.set(i, map);
                    }
                    hvScroll.setVisibility(View.GONE);
                    llInvoiceItems.setVisibility(View.VISIBLE);
                    imgNext.setVisibility(View.VISIBLE);
                    tvReviewByClass.setVisibility(View.GONE);
                    tvPageTitle.setVisibility(View.VISIBLE);
                    displayClassrooms();
                    btnSubmit.setText(getString(R.string.update));
                    break;
                // Opens the per-class pager. A new adapter is built on each tap from a copy of
                // listOfSelectedClasses as it stands, so there is one page per class chosen when
                // the review list was fetched.
                case R.id.tvreview:
                    vpReview.setVisibility(View.VISIBLE);
                    tvReviewByClass.setVisibility(View.GONE);
                    hvScroll.setVisibility(View.GONE);
                    llInvoiceItems.setVisibility(View.GONE);
                    reviewPageAdapter = new ReviewPageAdapter(getActivity(), listOfSelectedClasses);
                    vpReview.setAdapter(reviewPageAdapter);
                    currentDisplay = "Review Per Class";
                    break;
                // Next always shows the submit and back controls. Which step it reaches depends on
                // the current step and the mode.
                case R.id.imgnext:
                    btnSubmit.setVisibility(View.VISIBLE);
                    imgBack.setVisibility(View.VISIBLE);
                    if (currentDisplay.equalsIgnoreCase("Class")) {
                        // In review mode the class step fetches the saved class assignments first.
                        // getClassInvoiceItems draws the item list in its callback, so the title
                        // and the review link switch here, before the data arrives.
                        if (rReview.isChecked()) {
                            getClassInvoiceItems();
                            tvReviewByClass.setVisibility(View.VISIBLE);
                            tvPageTitle.setVisibility(View.GONE);
                        } else
                            displayClassInvoiceItems();
                    } else if (currentDisplay.equalsIgnoreCase("Invoice Items")) {
                        hvScroll.setVisibility(View.VISIBLE);
                        llInvoiceItems.removeAllViews();
                        llInvoiceItems.setVisibility(View.GONE);
                        if (rReview.isChecked()) {
                            // setStudentsReview must run before the header because it computes
                            // weightSum, which the header row uses. In review mode the rows are
                            // drawn only when getStudentInvoiceItems returns.
                            setStudentsReview();
                            setStudentHeadersReview();
                            getStudentInvoiceItems();
                        } else {
                            // setStudents must run first because displayStudentInvoice reads
                            // listOfStudents and mapOfStudentsInvoice. displayStudentInvoice
                            // redraws the header itself, so the header built just before is
                            // replaced.
                            setStudents();
                            setStudentHeaders();
                            displayStudentInvoice();
                        }
                        tvReviewByClass.setVisibility(View.GONE);
                        tvPageTitle.setVisibility(View.VISIBLE);
                    } else if (currentDisplay.equalsIgnoreCase("Review Per Class")) {
                        vpReview.setVisibility(View.GONE);
                        hvScroll.setVisibility(View.VISIBLE);
                        llInvoiceItems.removeAllViews();
                        llInvoiceItems.setVisibility(View.GONE);
                        tvReviewByClass.setVisibility(View.GONE);
                        setStudentsReview();
                        setStudentHeadersReview();
                        getStudentInvoiceItems();
                    }
                    break;
                // Back resets the shared visibility first, then redraws the previous step. In
                // review mode the item list is redrawn from the existing review rows, so edits
                // made there are kept and nothing is fetched again.
                case R.id.imgback:
                    hvScroll.setVisibility(View.GONE);
                    llInvoiceItems.setVisibility(View.VISIBLE);
                    imgNext.setVisibility(View.VISIBLE);
                    vpReview.setVisibility(View.GONE);
                    tvReviewByClass.setVisibility(View.GONE);
                    tvPageTitle.setVisibility(View.VISIBLE);
                    if (currentDisplay.equalsIgnoreCase("Invoice Items")) {
                        displayClassrooms();
                    } else if (currentDisplay.equalsIgnoreCase("Student Invoice Items")) {
                        if (rReview.isChecked()) {
                            tvReviewByClass.setVisibility(View.VISIBLE);
                            tvPageTitle.setVisibility(View.GONE);
                            displayMultipleClassInvoiceItems();
                        } else {
                            displayClassInvoiceItems();
                        }
                    } else if (currentDisplay.equalsIgnoreCase("Review Per Class")) {
                        tvReviewByClass.setVisibility(View.VISIBLE);
                        tvPageTitle.setVisibility(View.GONE);
                        displayMultipleClassInvoiceItems();
                    }
                    break;
            }
        }
    };

    /**
     * Loads items and classes from the preference caches, which hold JSON arrays as strings. Both
     * lists are rebuilt with new maps, so every flag, amount and selection starts over. An empty
     * item cache shows a message. An empty classroom cache leaves the dropdown and the class list
     * undrawn. A JSONException, such as one from a missing School_Invoice_Item_Name or
     * Default_Amount key, is logged, and loading stops at that point.
     */
    private void getData() {
        listOfInvoiceItems.clear();
        listOfClasses.clear();
        spnClassroom.setText("");
        classCount = 0;
        llInvoiceItems.removeAllViews();
        try {
            JSONArray response = new JSONArray(pref.getbillabeItemsCache());
            if (response.length() > 0) {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject object = response.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("School_Invoice_Item_Identifier", object.getString("School_Invoice_Item_Identifier"));
                    map.put("Name", object.getString("School_Invoice_Item_Name"));
                    map.put("Default_Amount", object.getString("Default_Amount"));
                    // Priority and Description are read with optString, so a missing key gives ""
                    // instead of an exception.
                    map.put("Priority", object.optString("Priority"));
                    map.put("Description", object.optString("School_Invoice_Item_Description"));
                    map.put("ischecked","false");
                    listOfInvoiceItems.add(map);
                }
            } else {
                displayMessage(getString(R.string.fail_record));
            }
            listOfClasses.clear();
            JSONArray response1 = new JSONArray(pref.getClassroomCache());
            if (response1.length() > 0) {
                for (int i = 0; i < response1.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject obj = response1.getJSONObject(i);
                    map.put("Classroom_Name", obj.getString("Classroom_Name"));
                    map.put("Classroom_Identifier", obj.getString("Classroom_Identifier"));
                    map.put("ischecked", "false");
                    listOfClasses.add(map);
                }

                List<String> classes = new ArrayList<>();
                for (HashMap<String, String> map : listOfClasses) {
                    classes.add(map.get("Classroom_Name"));
                }
                // The click handler below reads this copy to find the index of the picked name.
                final List<String> listCopy = new ArrayList<>(classes);
                spnClassroom.setAdapter(spinnerAdap2(classes));
                spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                        // Picking a classroom in the dropdown records its index by name and clears
                        // per-item state. ischecked is set to false and any typed amount is
                        // removed, so the default amount shows again the next time items are
                        // drawn. isselected and isrequired are kept.
                        classroomIndex = listCopy.indexOf(spnClassroom.getText().toString());
                        for (int k = 0; k < listOfInvoiceItems.size(); k++) {
                            HashMap<String, String> map = listOfInvoiceItems.get(k);
                            map.put("ischecked", "false");
                            map.remove("amount");
                            listOfInvoiceItems.set(k, map);
                        }
                        llInvoiceItems.removeAllViews();
                    }
                });
                // The class list is drawn only when the classroom cache has entries.
                displayClassrooms();
            }
        } catch (JSONException e) {
            Log.e("Setup Classroom Items", e.getMessage());
        }
    }

    /**
     * Draws the review item list, with one row per entry of the review list (one row per item and
     * selected class), labelled with Name2. Each row's selected box, required box and amount field
     * write straight into its map. That map is shared with the pager pages and read by
     * setStudentsReview and reviewClassroom. weightSum is not touched here; setStudentsReview
     * recomputes it.
     */
    private void displayMultipleClassInvoiceItems() {
        llInvoiceItems.removeAllViews();
        currentDisplay = "Invoice Items";
        tvPageTitle.setText("Select Invoice Items");
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        if (reivewlistOfInvoiceItems.size() > 0) {
            for (int i = 0; i < reivewlistOfInvoiceItems.size(); i++) {
                View convertView = inflater.inflate(R.layout.rowsetupclassroominvoiceitems, llInvoiceItems, false);
                final HashMap<String, String> map = reivewlistOfInvoiceItems.get(i);
                final CheckBox checkbox = convertView.findViewById(R.id.checkbox);
                final CheckBox chkrequired = convertView.findViewById(R.id.chkrequired);
                // The tags hold the row index, so the click handlers can put the map back at the
                // same position in the list.
                checkbox.setTag(i);
                chkrequired.setTag(i);
                final EditText edtAmount = convertView.findViewById(R.id.edtamount);
                checkbox.setText(map.get("Name2"));

                // A missing flag is written as "false", so later reads can compare the value
                // without first checking for the key.
                if (map.containsKey("isselected")) {
                    if (map.get("isselected").equalsIgnoreCase("true"))
                        checkbox.setChecked(true);
                    else
                        checkbox.setChecked(false);
                } else {
                    map.put("isselected", "false");
                }

                if (map.containsKey("isrequired")) {
                    if (map.get("isrequired").equalsIgnoreCase("true"))
                        chkrequired.setChecked(true);
                    else
                        chkrequired.setChecked(false);
                } else {
                    map.put("isrequired", "false");
                }

                // A saved amount takes precedence. Otherwise Default_Amount is shown and also
                // stored as amount, so an untouched row still counts as having an amount at
                // submit. The text is set before the watcher is attached, so this prefill does not
                // run afterTextChanged.
                if (map.containsKey("amount")) {
                    edtAmount.setText(Utils.dFormatter.format(Double.parseDouble(map.get("amount"))));
                } else if (map.get("Default_Amount") != null){
                    edtAmount.setText(Utils.dFormatter.format(Double.parseDouble(map.get("Default_Amount"))));
                    map.put("amount", map.get("Default_Amount"));
                }

                checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        CheckBox cb = (CheckBox) v;
                        if (cb.isChecked()) {
                            map.put("isselected", "true");
                        } else {
                            map.put("isselected", "false");
                        }
                        reivewlistOfInvoiceItems.set(position, map);
                    }
                });

                // Marking an item required also sets ischecked, which later makes it checked for
                // every student. Clearing the box clears both flags.
                chkrequired.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        CheckBox cb = (CheckBox) v;
                        if (cb.isChecked()) {
                            map.put("isrequired", "true");
                            map.put("ischecked", "true");
                        } else {
                            map.put("isrequired", "false");
                            map.put("ischecked", "false");
                        }
                        reivewlistOfInvoiceItems.set(position, map);
                    }
                });

                edtAmount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Commas are stripped before parsing, so "1,250.50" is stored as "1250.5".
                        // An empty field, or text that is not yet a number, stores "", which the
                        // submit step treats as a missing amount.
                        if (s.toString().length() > 0) {
                            String amt = s.toString().replace(",", "");
                            try {
                                map.put("amount", Double.toString(Double.parseDouble(amt)));
                            } catch (NumberFormatException e) {
                                map.put("amount", "");
                            }
                            int position = (int) checkbox.getTag();
                            reivewlistOfInvoiceItems.set(position, map);
                        } else {
                            map.put("amount", "");
                            int position = (int) checkbox.getTag();
                            reivewlistOfInvoiceItems.set(position, map);
                        }
                    }
                });
                llInvoiceItems.addView(convertView);
            }
        }
    }

    /**
     * First step: draws one checkbox row per cached class, reusing the item row layout with the
     * amount field and the required box hidden. The submit button is hidden and back is made
     * invisible because there is no earlier step. Each check writes ischecked into the class map,
     * which later steps read to decide which classes' students and ids to use.
     */
    private void displayClassrooms() {
        llInvoiceItems.removeAllViews();
        currentDisplay = "Class";
        tvPageTitle.setText(getString(R.string.select_classes));
        btnSubmit.setVisibility(View.GONE);
        imgBack.setVisibility(View.INVISIBLE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        if (listOfClasses.size() > 0) {
            for (int i = 0; i < listOfClasses.size(); i++) {
                View convertView = inflater.inflate(R.layout.rowsetupclassroominvoiceitems, llInvoiceItems, false);
                final HashMap<String, String> map = listOfClasses.get(i);
                LinearLayout ll = convertView.findViewById(R.id.ll1);
                ll.setWeightSum(1);
                final CheckBox checkbox = convertView.findViewById(R.id.checkbox);
                final CheckBox chkrequired = convertView.findViewById(R.id.chkrequired);
                checkbox.setTag(i);
                EditText edtAmount = convertView.findViewById(R.id.edtamount);
                edtAmount.setVisibility(View.GONE);
                chkrequired.setVisibility(View.GONE);
                // Class rows are labelled with Classroom_Name and carry only the ischecked flag.
                checkbox.setText(map.get("Classroom_Name"));

                if (map.containsKey("ischecked")) {
                    if (map.get("ischecked").equalsIgnoreCase("true"))
                        checkbox.setChecked(true);
                    else
                        checkbox.setChecked(false);
                } else {
                    map.put("ischecked", "false");
                }

                checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        CheckBox cb = (CheckBox) v;
                        if (cb.isChecked()) {
                            map.put("ischecked", "true");
                        } else {
                            map.put("ischecked", "false");
                        }
                        listOfClasses.set(position, map);
                    }
                });
                llInvoiceItems.addView(convertView);
            }
        }
    }

    /**
     * Draws the setup item list from listOfInvoiceItems, labelled with Name. It also rebuilds
     * weightSum: the sum starts at 2 and gains one for each item already selected, and each later
     * check or uncheck adds or removes one. For example, two items already selected give 4, and
     * checking a third gives 5.
     */
    private void displayClassInvoiceItems() {
        llInvoiceItems.removeAllViews();
        currentDisplay = "Invoice Items";
        tvPageTitle.setText("Select Invoice Items");
        weightSum = 2;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        if (listOfInvoiceItems.size() > 0) {
            for (int i = 0; i < listOfInvoiceItems.size(); i++) {
                View convertView = inflater.inflate(R.layout.rowsetupclassroominvoiceitems, llInvoiceItems, false);
                    final HashMap<String, String> map = listOfInvoiceItems.get(i);
                final CheckBox checkbox = convertView.findViewById(R.id.checkbox);
                final CheckBox chkrequired = convertView.findViewById(R.id.chkrequired);
                checkbox.setTag(i);
                chkrequired.setTag(i);
                final EditText edtAmount = convertView.findViewById(R.id.edtamount);
                checkbox.setText(map.get("Name"));

                if (map.containsKey("isselected")) {
                    if (map.get("isselected").equalsIgnoreCase("true")) {
                        checkbox.setChecked(true);
                        weightSum++;
                    } else
                        checkbox.setChecked(false);
                } else {
                    map.put("isselected", "false");
                }

                if (map.containsKey("isrequired")) {
                    if (map.get("isrequired").equalsIgnoreCase("true"))
                        chkrequired.setChecked(true);
                    else
                        chkrequired.setChecked(false);
                } else {
                    map.put("isrequired", "false");
                }

                // As in the review list, a saved amount takes precedence over Default_Amount, and
                // the default is stored as amount before the watcher is attached, so the prefill
                // is not treated as an edit.
                if (map.containsKey("amount")) {
                    edtAmount.setText(Utils.dFormatter.format(Double.parseDouble(map.get("amount"))));
                } else if (map.get("Default_Amount") != null){
                    edtAmount.setText(Utils.dFormatter.format(Double.parseDouble(map.get("Default_Amount"))));
                    map.put("amount", map.get("Default_Amount"));
                }

                checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        CheckBox cb = (CheckBox) v;
                        if (cb.isChecked()) {
                            map.put("isselected", "true");
                            weightSum++;
                        } else {
                            map.put("isselected", "false");
                            weightSum--;
                        }
                        listOfInvoiceItems.set(position, map);
                    }
                });

                // The required box sets or clears isrequired and ischecked together, which
                // setStudentHeaders and displayStudentInvoice later read.
                chkrequired.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        CheckBox cb = (CheckBox) v;
                        if (cb.isChecked()) {
                            map.put("isrequired", "true");
                            map.put("ischecked", "true");
                        } else {
                            map.put("isrequired", "false");
                            map.put("ischecked", "false");
                        }
                        listOfInvoiceItems.set(position, map);
                    }
                });


                edtAmount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Commas are stripped as in the review list. An empty field, or text that
                        // is not yet a number, stores "".
                        if (s.toString().length() > 0) {
                            String amt = s.toString().replace(",", "");
                            try {
                                map.put("amount", Double.toString(Double.parseDouble(amt)));
                            } catch (NumberFormatException e) {
                                map.put("amount", "");
                            }
                            int position = (int) checkbox.getTag();
                            listOfInvoiceItems.set(position, map);
                        } else {
                            map.put("amount", "");
                            int position = (int) checkbox.getTag();
                            listOfInvoiceItems.set(position, map);
                        }
                    }
                });
                llInvoiceItems.addView(convertView);
            }
        }
    }

    /**
     * Builds the setup student list. Selected items are gathered first. Then, for each checked
     * class, the class's students are read from Student.getStudentClassroom as a JSON array, and
     * each student gets a row map plus its own copies of the selected items with Optional set to
     * "0". Because these are copies, one student's checks and discounts do not affect another
     * student's or the class-level maps. A parse error in one class skips only the rest of that
     * class.
     */
    private void setStudents() {
        listOfStudents.clear();
        mapOfStudentsInvoice.clear();
        ArrayList<HashMap<String, String>> selectedInvoiceItems = new ArrayList<>();
        for (int j = 0; j < listOfInvoiceItems.size(); j++) {
            HashMap<String, String> map = listOfInvoiceItems.get(j);
            if(map.containsKey("isselected")){
                if(map.get("isselected").equalsIgnoreCase("true"))
                    selectedInvoiceItems.add(map);
            }
        }
        for (HashMap<String, String> map : listOfClasses) {
            if(map.containsKey("ischecked")){
                if(map.get("ischecked").equalsIgnoreCase("true")){
                    try {
                        JSONArray response = new JSONArray(Student.getStudentClassroom(map.get("Classroom_Identifier")));
                        for (int i = 0; i < response.length(); i++) {
                            HashMap<String, String> map1 = new HashMap<>();
                            map1.put("Student_Identifier", response.getJSONObject(i).getString("Student_Identifier"));
                            map1.put("Classroom_Identifier", response.getJSONObject(i).getString("Classroom_Identifier"));
                            map1.put("Classroom_Name", response.getJSONObject(i).getString("Classroom_Name"));
                            // The display name joins the first, middle and last names with spaces,
                            // with the middle name passed through getText first.
                            map1.put("Student_Name", response.getJSONObject(i).getString("Frist_Name") + " " + getText(response.getJSONObject(i).getString("Middle_Name"))
                                    + " " + response.getJSONObject(i).getString("Last_Name"));
                            listOfStudents.add(map1);
                                ArrayList<HashMap<String, String>> duplicate = new ArrayList<>();
                                for (int di = 0; di < selectedInvoiceItems.size(); di++){
                                    HashMap<String, String> mapCopy = new HashMap<>(selectedInvoiceItems.get(di));
                                    mapCopy.put("Optional","0");
                                    duplicate.add(mapCopy);
                                }

                                // The map is keyed by Student_Identifier. A student listed under
                                // two checked classes gets two rows, and the second put replaces
                                // the first list, so both rows read and edit the same list.
                                mapOfStudentsInvoice.put(map1.get("Student_Identifier"), duplicate);
                        }
                    } catch (Exception e)  {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Review counterpart of setStudents. From the review list it takes only the first selected
     * copy of each item identifier, so an item chosen for several classes becomes a single column.
     * weightSum is rebuilt as 2 plus that count: one item selected for two classes and another
     * selected for one class give two distinct items and a sum of 4. Each student then gets copies
     * of those items with Optional set to "0".
     */
    private void setStudentsReview() {
        listOfStudents.clear();
        mapOfStudentsInvoice.clear();
        ArrayList<HashMap<String, String>> selectedInvoiceItems = new ArrayList<>();
        HashMap<String, String> map;
        weightSum = 2;
        for (int j = 0; j < reivewlistOfInvoiceItems.size(); j++) {
            map = reivewlistOfInvoiceItems.get(j);
            if(getText(map.get("isselected")).equalsIgnoreCase("true")){
                if(!Utils.isFound(map.get("School_Invoice_Item_Identifier"), selectedInvoiceItems,"School_Invoice_Item_Identifier")){
                    selectedInvoiceItems.add(map);
                    weightSum++;
                }
            }
        }
        for (HashMap<String, String> map1 : listOfClasses) {
            if(map1.containsKey("ischecked")){
                if(map1.get("ischecked").equalsIgnoreCase("true")){
                    try {
                        JSONArray response = new JSONArray(Student.getStudentClassroom(map1.get("Classroom_Identifier")));
                        for (int i = 0; i < response.length(); i++) {
                            HashMap<String, String> map2 = new HashMap<>();
                            map2.put("Student_Identifier", response.getJSONObject(i).getString("Student_Identifier"));
                            map2.put("Classroom_Identifier", response.getJSONObject(i).getString("Classroom_Identifier"));
                            map2.put("Classroom_Name", response.getJSONObject(i).getString("Classroom_Name"));
                            map2.put("Student_Name", response.getJSONObject(i).getString("Frist_Name") + " " + getText(response.getJSONObject(i).getString("Middle_Name"))
                                    + " " + response.getJSONObject(i).getString("Last_Name"));
                            listOfStudents.add(map2);
                            ArrayList<HashMap<String, String>> duplicate = new ArrayList<>();
                            for (int di = 0; di < selectedInvoiceItems.size(); di++){
                                HashMap<String, String> mapCopy = new HashMap<>(selectedInvoiceItems.get(di));
                                mapCopy.put("Optional","0");
                                duplicate.add(mapCopy);

                                if (getText(mapCopy.get("Classroom_Identifier")).equalsIgnoreCase(map2.get("Classroom_Identifier"))) {
                                }
                            }
                            mapOfStudentsInvoice.put(map2.get("Student_Identifier"), duplicate);
                        }
                    } catch (Exception e)  {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Draws one grid row per student under the header. It redraws the header first, which removes
     * all earlier rows from llstudents, so calling it again after any change replaces the grid
     * instead of appending to it. Each row has a name column, a classroom column and one checkbox
     * per selected item in that student's own list. Tapping the row outside a checkbox opens
     * discountDialog for that student.
     */
    private void displayStudentInvoice() {
        if(!rReview.isChecked())
            setStudentHeaders();
        else
            setStudentHeadersReview();
        currentDisplay = "Student Invoice Items";
        tvPageTitle.setText("Tap on student to add details to items");
        imgNext.setVisibility(View.INVISIBLE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Every column has width 0 and weight 1, so with weightSum computed as above the columns
        // share the row evenly.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        params.gravity = Gravity.CENTER_VERTICAL;
        if (listOfStudents.size() > 0) {
            for (int i = 0; i < listOfStudents.size(); i++) {
                final View convertView = inflater.inflate(R.layout.rowsetupemployeeadditiondeduction, llstudents, false);
                convertView.setTag(i);
                final HashMap<String, String> map = listOfStudents.get(i);
                LinearLayout ll = convertView.findViewById(R.id.llayout);
                ll.setWeightSum(weightSum);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setTag("linear" + i);

                final TextView tvStudentName = new TextView(getActivity());
                TextView tvClassroom = new TextView(getActivity());

                tvStudentName.setText(map.get("Student_Name"));
                tvStudentName.setTextColor(getResources().getColor(R.color.black));
                tvStudentName.setGravity(Gravity.CENTER);
                ll.addView(tvStudentName, params);

                tvClassroom.setText(map.get("Classroom_Name"));
                tvClassroom.setTextColor(getResources().getColor(R.color.black));
                tvClassroom.setGravity(Gravity.CENTER);
                ll.addView(tvClassroom, params);

                ArrayList<HashMap<String, String>> inoviceList = mapOfStudentsInvoice.get(map.get("Student_Identifier"));
                for (int j = 0; j < inoviceList.size(); j++) {
                    final HashMap<String, String> map1 = inoviceList.get(j);
                    if (map1.containsKey("isselected")) {
                        if (map1.get("isselected").equalsIgnoreCase("true")) {
                            final CheckBox chkbox = new CheckBox(getActivity());
                            chkbox.setTag(j);
                            chkbox.setGravity(Gravity.CENTER);
                            chkbox.setText(map1.get("Name"));
                            // A required item is always shown checked, and its ischecked is forced
                            // to "true" in the student's map. Otherwise the student's own
                            // ischecked decides the check.
                            if (map1.containsKey("isrequired") && map1.get("isrequired").equalsIgnoreCase("true")) {
                                chkbox.setChecked(true);
                                map1.put("ischecked", "true");
                            } else if (map1.containsKey("ischecked") && map1.get("ischecked").equalsIgnoreCase("true"))
                                chkbox.setChecked(true);
                            else
                                chkbox.setChecked(false);
                            ll.addView(chkbox, params);

                            chkbox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The row tag gives the student's index and the box tag gives
                                    // the item's index in that student's list. The map is replaced
                                    // by a copy carrying the new flag, so the change stays with
                                    // this student.
                                    int position = (int) convertView.getTag();
                                    int chkposition = (int) chkbox.getTag();
                                    HashMap<String, String> map = listOfStudents.get(position);
                                    ArrayList<HashMap<String, String>> list =
                                            mapOfStudentsInvoice.get(map.get("Student_Identifier"));
                                    HashMap<String, String> map1 = new HashMap<>(list.get(chkposition));
                                    if (chkbox.isChecked()) {
                                        map1.put("ischecked", "true");
                                    } else {
                                        map1.put("ischecked", "false");
                                    }
                                    list.set(chkposition, map1);
                                    mapOfStudentsInvoice.put(map.get("Student_Identifier"), list);
                                }
                            });
                        }
                    }
                }
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int) convertView.getTag();
                        HashMap<String, String> map2 = listOfStudents.get(pos);
                        discountDialog(map2);
                    }
                });
                llstudents.addView(convertView);
            }
        }
    }

    /**
     * Per-student dialog with one row per item the student has checked. Each row takes a discount
     * as a percentage or an amount, a description and an optional flag. Every edit is written into
     * the student's maps as it happens, and the OK button only checks the rows and stores the list
     * back. When no item is checked, the list is hidden and a notice is shown instead.
     */
    private void discountDialog(final HashMap<String, String> map) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.setupstudentinvoiceitemdialog);
        dialog.setTitle(map.get("Student_Name"));
        final LinearLayout llItems = dialog.findViewById(R.id.llinvoiceitems);
        TextView tvNotification = dialog.findViewById(R.id.tvselectitem);
        Button btnOK = dialog.findViewById(R.id.btnok);

        // Touching outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        int count = 0;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final ArrayList<HashMap<String, String>> invoiceItem = mapOfStudentsInvoice.get(map.get("Student_Identifier"));
        for (int i = 0; i < invoiceItem.size(); i++) {
            if (invoiceItem.get(i).get("ischecked").equalsIgnoreCase("true")) {
                count++;
                View convertView = inflater.inflate(R.layout.rowsetupstudentinvoiceitems, llItems, false);
                // The tag is "dia" plus the item's index in the student's list. Handlers strip the
                // first three characters to get the index back, so "dia2" gives 2. Unchecked items
                // get no row, so this index can differ from the row's position.
                convertView.setTag("dia"+i);
                final TextView tvName = convertView.findViewById(R.id.itemname);
                final EditText edtDiscount = convertView.findViewById(R.id.itemdiscount);
                final EditText edtDiscountDescription = convertView.findViewById(R.id.edtdiscountdesc);
                final CheckBox chkOptional = convertView.findViewById(R.id.chkoptional);
                final RadioButton rbPer = convertView.findViewById(R.id.rbpercentage);
                final RadioButton rbAmt = convertView.findViewById(R.id.rbamount);

                tvName.setText(invoiceItem.get(i).get("Name"));

                // Optional is present on every student copy because it is set to "0" when the
                // copies are made.
                if (invoiceItem.get(i).get("Optional").equalsIgnoreCase("1"))
                    chkOptional.setChecked(true);
                else
                    chkOptional.setChecked(false);

                // The second test is not an else, so when a map holds both keys the amount value
                // and the amount radio are applied last and win. The percentage is formatted with
                // "00.00", which gives at least two integer digits (5 shows as 05.00); the amount
                // uses "0.00". Both are set before the watchers are attached.
                if (invoiceItem.get(i).containsKey("Discount")) {
                    edtDiscount.setText(new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US)).format(Double.valueOf(convertNullToZerp(invoiceItem.get(i).get("Discount")))));
                    rbPer.setChecked(true);
                    rbAmt.setChecked(false);
                } if(invoiceItem.get(i).containsKey("Discount_Amount")) {
                    edtDiscount.setText(new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(Double.valueOf(convertNullToZerp(invoiceItem.get(i).get("Discount_Amount")))));
                    rbPer.setChecked(false);
                    rbAmt.setChecked(true);
                }
                edtDiscountDescription.setText(getText(invoiceItem.get(i).get("Discount_Description")));

                // Checked means the item is optional for this student and is stored as "1".
                // sendStudent and sendStudentInvoice turn that into Optional 1.
                chkOptional.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tagName = (String) convertView.getTag();
                        String  position = tagName.substring(3,tagName.length());
                                if(chkOptional.isChecked())
                                    invoiceItem.get(Integer.parseInt(position)).put("Optional", "1");
                                else
                                    invoiceItem.get(Integer.parseInt(position)).put("Optional", "0");
                    }
                });

                edtDiscountDescription.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                                String tagName = (String) convertView.getTag();
                                String position = tagName.substring(3);
                                // The description is stored on every change, including when the
                                // field is cleared to "".
                                invoiceItem.get(Integer.parseInt(position)).put("Discount_Description", s.toString());
                            }
                });

                edtDiscount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The typed value goes to Discount_Amount when the amount radio is checked
                        // and to Discount otherwise, including when neither radio is checked. It
                        // is parsed with Double.parseDouble, and commas are not stripped here as
                        // they are for item amounts.
                        String tagName = (String) convertView.getTag();
                        String position = tagName.substring(3, tagName.length());
                        if(s.toString().length() > 0){
                            if(rbAmt.isChecked())
                                invoiceItem.get(Integer.parseInt(position)).put("Discount_Amount", Double.toString(Double.parseDouble(s.toString())));
                            else
                                invoiceItem.get(Integer.parseInt(position)).put("Discount", Double.toString(Double.parseDouble(s.toString())));
                        } else {
                            // Clearing the field unchecks both radios and removes the stored
                            // discount.
                            invoiceItem.get(Integer.parseInt(position)).remove("Discount");
                            invoiceItem.get(Integer.parseInt(position)).remove("Discount_Amount");
                            rbAmt.setChecked(false);
                            rbPer.setChecked(false);
                        }
                    }
                });

                rbAmt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // Choosing amount moves the current text into Discount_Amount and
                            // removes Discount, so the item keeps only one kind of discount. With
                            // an empty field nothing changes.
                            if(rbAmt.isChecked()) {
                                String tagName = (String) convertView.getTag();
                                String position = tagName.substring(3, tagName.length());
                                String amount = edtDiscount.getText().toString();
                                if(getText(amount).trim().length() > 0){
                                    invoiceItem.get(Integer.parseInt(position)).put("Discount_Amount", Double.toString(Double.parseDouble(amount)));
                                    invoiceItem.get(Integer.parseInt(position)).remove("Discount");
                                }
                            }

                    }
                });

                rbPer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                            // Choosing percentage does the reverse: the text goes into Discount
                            // and Discount_Amount is removed.
                            if(rbPer.isChecked()) {
                                String tagName = (String) convertView.getTag();
                                String position = tagName.substring(3,tagName.length());
                                String per = edtDiscount.getText().toString();
                                if( getText(per).trim().length() > 0){
                                    invoiceItem.get(Integer.parseInt(position)).put("Discount", Double.toString(Double.parseDouble(per)));
                                    invoiceItem.get(Integer.parseInt(position)).remove("Discount_Amount");
                                }
                            }
                    }
                });
                llItems.addView(convertView);
            }
        }
        // Here count is the number of rows drawn, that is, the items this student has checked.
        if(count == 0){
            llItems.setVisibility(View.GONE);
            tvNotification.setVisibility(View.VISIBLE);
        }

        // The OK button only validates. A row with discount text but neither radio checked stops
        // the save and names the item in a toast. Rows with empty text pass. On success the same
        // list object is put back and the dialog closes.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasError = false;
                String errName = "";
                for(int i = 0; i< llItems.getChildCount(); i++){
                    View cv = llItems.getChildAt(i);
                    TextView name = cv.findViewById(R.id.itemname);
                    EditText amt = cv.findViewById(R.id.itemdiscount);
                    RadioButton per = cv.findViewById(R.id.rbpercentage);
                    RadioButton amty = cv.findViewById(R.id.rbamount);
                    if(!(amt.getText().toString().trim().length() > 0))
                        continue;
                    else if(amty.isChecked() || per.isChecked())
                        continue;
                    else {
                        errName = name.getText().toString();
                        hasError = true;
                        break;
                    }
                }
                if(!hasError) {
                    mapOfStudentsInvoice.put(map.get("Student_Identifier"), invoiceItem);
                    dialog.dismiss();
                }
                else
                    Utils.showToast(getActivity(), "Check discount type for "+errName);
            }
        });
        dialog.show();
    }

    /**
     * Clears the student area and adds a blue header row: the student and classroom titles, then a
     * select-all box for each selected item, in the same order as the grid's item columns. Each
     * box starts checked when the item is marked ischecked or required. llmain is hidden here.
     */
    private void setStudentHeaders() {
        llmain.setVisibility(View.GONE);
        llstudents.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        params.gravity = Gravity.CENTER_VERTICAL;
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.rowsetupemployeeadditiondeduction, llstudents, false);
        TextView tvStudentName = new TextView(getActivity());
        TextView tvClassroom = new TextView(getActivity());
        LinearLayout ll = convertView.findViewById(R.id.llayout);
        ll.setWeightSum(weightSum);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setBackgroundColor(getResources().getColor(R.color.head_bottom_blue_color));

        tvStudentName.setText(getString(R.string.student));
        tvStudentName.setTextColor(getResources().getColor(R.color.whitecolor));
        tvStudentName.setGravity(Gravity.CENTER);
        ll.addView(tvStudentName, params);

        tvClassroom.setText(getString(R.string.classroom));
        tvClassroom.setTextColor(getResources().getColor(R.color.whitecolor));
        tvClassroom.setGravity(Gravity.CENTER);
        ll.addView(tvClassroom, params);

        // The loop runs over listOfInvoiceItems in order, the same order setStudents used to build
        // the students' copies, so each header box sits above its item's column.
        for (int i = 0; i < listOfInvoiceItems.size(); i++) {
            HashMap<String, String> map = listOfInvoiceItems.get(i);
            if (map.containsKey("isselected") && map.get("isselected").equalsIgnoreCase("true")) {
                final CheckBox chkbox = new CheckBox(getActivity());
                chkbox.setTag(i);
                chkbox.setTextColor(getResources().getColor(R.color.whitecolor));
                chkbox.setText(getString(R.string.select_all));
                chkbox.setGravity(Gravity.CENTER);
                chkbox.setChecked(false);

                if (getText(map.get("ischecked")).equalsIgnoreCase("true"))
                    chkbox.setChecked(true);
                if (getText(map.get("isrequired")).equalsIgnoreCase("true"))
                    chkbox.setChecked(true);
                ll.addView(chkbox, params);

                chkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) chkbox.getTag();
                        // Select-all replaces the item's map in listOfInvoiceItems with a copy
                        // that has isrequired and ischecked both set or both cleared.
                        // setStudentInvoiceSelectAll then pushes those flags to every student and
                        // redraws the grid.
                        HashMap<String, String> map1 = new HashMap<>(listOfInvoiceItems.get(position));
                        if (chkbox.isChecked()) {
                            map1.put("isrequired", "true");
                            map1.put("ischecked", "true");
                        } else {
                            map1.put("isrequired", "false");
                            map1.put("ischecked", "false");
                        }
                        listOfInvoiceItems.set(position, map1);
                        setStudentInvoiceSelectAll(position);
                    }
                });
            }
        }
        llstudents.addView(convertView);
    }

    /**
     * Review header: one select-all box per distinct selected item, chosen the same way as in
     * setStudentsReview so the columns line up with the student copies. Each chosen map is the
     * same map object as in the review list, and it gets a Tag holding its index there. The click
     * handler sets the flags on that map and passes the index on.
     */
    private void setStudentHeadersReview() {
        llmain.setVisibility(View.GONE);
        llstudents.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        params.gravity = Gravity.CENTER_VERTICAL;
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.rowsetupemployeeadditiondeduction, llstudents, false);
        TextView tvStudentName = new TextView(getActivity());
        TextView tvClassroom = new TextView(getActivity());
        LinearLayout ll = convertView.findViewById(R.id.llayout);
        ll.setWeightSum(weightSum);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setBackgroundColor(getResources().getColor(R.color.head_bottom_blue_color));

        tvStudentName.setText(getString(R.string.student));
        tvStudentName.setTextColor(getResources().getColor(R.color.whitecolor));
        tvStudentName.setGravity(Gravity.CENTER);
        ll.addView(tvStudentName, params);

        tvClassroom.setText(getString(R.string.classroom));
        tvClassroom.setTextColor(getResources().getColor(R.color.whitecolor));
        tvClassroom.setGravity(Gravity.CENTER);
        ll.addView(tvClassroom, params);

        ArrayList<HashMap<String,String>> distinctInvoiceItems = new ArrayList<>();
        for (int i = 0; i < reivewlistOfInvoiceItems.size(); i++) {
            HashMap<String, String> map = reivewlistOfInvoiceItems.get(i);
            if (getText(map.get("isselected")).equalsIgnoreCase("true")) {
                if(!Utils.isFound(map.get("School_Invoice_Item_Identifier"),
                        distinctInvoiceItems, "School_Invoice_Item_Identifier")){
                    // For example, if the first selected copy of an item is at index 4 of the
                    // review list, Tag is "4", and setStudentInvoiceSelectReviwewAll(4) reads that
                    // same map back.
                    map.put("Tag",String.valueOf(i));
                    distinctInvoiceItems.add(map);
                }
            }
        }

        for(int i = 0; i < distinctInvoiceItems.size(); i++){
            final HashMap<String, String> map = distinctInvoiceItems.get(i);
                final CheckBox chkbox = new CheckBox(getActivity());
                chkbox.setTag(i);
                chkbox.setTextColor(getResources().getColor(R.color.whitecolor));
                chkbox.setText(getString(R.string.select_all));
                chkbox.setGravity(Gravity.CENTER);
                chkbox.setChecked(false);

                if (getText(map.get("ischecked")).equalsIgnoreCase("true"))
                    chkbox.setChecked(true);
                if (getText(map.get("isrequired")).equalsIgnoreCase("true"))
                    chkbox.setChecked(true);
                ll.addView(chkbox, params);

                chkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) chkbox.getTag();
                        HashMap<String, String> map1 = distinctInvoiceItems.get(position);
                        if (chkbox.isChecked()) {
                            map1.put("isrequired", "true");
                            map1.put("ischecked", "true");
                        } else {
                            map1.put("isrequired", "false");
                            map1.put("ischecked", "false");
                        }
                        distinctInvoiceItems.set(position, map1);
                        setStudentInvoiceSelectReviwewAll(Integer.valueOf(map1.get("Tag")));
                    }
                });
            }
        llstudents.addView(convertView);
    }

    /**
     * Copies the isrequired and ischecked flags of the item at pos in listOfInvoiceItems to the
     * first item with the same School_Invoice_Item_Identifier in every student's list, then
     * redraws the grid. Because displayStudentInvoice forces required items to checked, select-all
     * checks the item for every student, and clearing it unchecks the item for all of them.
     */
    private void setStudentInvoiceSelectAll(int pos) {
        Set set = mapOfStudentsInvoice.keySet();
        HashMap<String, String> mapInvoice = listOfInvoiceItems.get(pos);
        for (Object id : set) {
            ArrayList<HashMap<String, String>> listCopy = mapOfStudentsInvoice.get(id);
            for (int pos1 = 0; pos1 < listCopy.size(); pos1++) {
                HashMap<String, String> map = listCopy.get(pos1);
                if (map.get("School_Invoice_Item_Identifier").equalsIgnoreCase(mapInvoice.get
                        ("School_Invoice_Item_Identifier"))) {
                    map = listCopy.get(pos1);
                    map.put("isrequired", mapInvoice.get("isrequired"));
                    map.put("ischecked", mapInvoice.get("ischecked"));
                    listCopy.set(pos1, map);
                    mapOfStudentsInvoice.put((String) id, listCopy);
                    break;
                }
            }
        }
        displayStudentInvoice();
    }

    /**
     * Does the same propagation for review mode, reading the flags from the review list at pos.
     */
    private void setStudentInvoiceSelectReviwewAll(int pos) {
        Set set = mapOfStudentsInvoice.keySet();
        HashMap<String, String> mapInvoice = reivewlistOfInvoiceItems.get(pos);
        for (Object id : set) {
            ArrayList<HashMap<String, String>> listCopy = mapOfStudentsInvoice.get(id);
            for (int pos1 = 0; pos1 < listCopy.size(); pos1++) {
                HashMap<String, String> map = listCopy.get(pos1);
                if (map.get("School_Invoice_Item_Identifier").equalsIgnoreCase(mapInvoice.get
                        ("School_Invoice_Item_Identifier"))) {
                    map = listCopy.get(pos1);
                    map.put("isrequired", mapInvoice.get("isrequired"));
                    map.put("ischecked", mapInvoice.get("ischecked"));
                    listCopy.set(pos1, map);
                    mapOfStudentsInvoice.put((String) id, listCopy);
                    break;
                }
            }
        }
        displayStudentInvoice();
    }

    /**
     * Fetches each student's saved items for the checked classes and merges them into the
     * students' copies. If no class is checked, no request is made and the grid is not drawn.
     */
    private void getStudentInvoiceItems() {
        final HashMap<String, String> params = new HashMap<>();
        StringBuilder sb1 = new StringBuilder();
        for (HashMap<String, String> map : listOfClasses) {
            if (getText(map.get("ischecked")).equalsIgnoreCase("true"))
                sb1.append(map.get("Classroom_Identifier")).append(",");
        }

        String classId = "";

        if (sb1.length() > 0) {
            // Drops the trailing comma, so "12,15," becomes "12,15" and the query carries
            // class_id=12,15 with scope=student.
            classId = sb1.substring(0, sb1.length() - 1);

            String url = Constant.URL + "transaction/school_invoice_items?school_id=" + pref.getSchoolId()
                    + "&class_id=" + classId + "&scope=student";
            params.put("url", url);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONArray resArray = new JSONArray(response);
                        if (resArray.length() > 0) {
                            for (int i = 0; i < resArray.length(); i++) {
                                JSONObject object = resArray.getJSONObject(i);
                                JSONArray subArray = object.getJSONArray("Student_Invoice_Lists");
                                // Only students already built by setStudentsReview are updated.
                                // Any other student in the response is skipped.
                                ArrayList<HashMap<String, String>> list = mapOfStudentsInvoice.get(object.getString("Student_Identifier"));
                                if (list != null) {
                                    for (int j = 0; j < list.size(); j++) {
                                        final HashMap<String, String> map = list.get(j);
                                        for (int k = 0; k < subArray.length(); k++) {
                                            JSONObject object1 = subArray.getJSONObject(k);
                                            JSONObject subObj = object1.getJSONObject("School_Invoice_Item_List");
                                            // A saved item is marked checked and takes the saved
                                            // Optional value. A positive Item_Discount is stored
                                            // as a percentage in Discount; otherwise
                                            // Discount_Amount is copied. The dialog and the
                                            // payload then use the matching kind of discount.
                                            if (getText(map.get("School_Invoice_Item_Identifier")).equalsIgnoreCase(subObj.getString("School_Invoice_Item_Identifier"))) {
                                                map.put("ischecked", "true");
                                                map.put("Optional", object1.getString("Optional"));
                                                if (!object1.isNull("Item_Discount") && object1.getDouble("Item_Discount") > 0)
                                                    map.put("Discount", object1.getString("Item_Discount"));
                                                else
                                                    map.put("Discount_Amount", object1.getString("Discount_Amount"));
                                                map.put("Item_Discount", object1.getString("Item_Discount"));
                                                map.put("Discount_Description", object1.getString("Discount_Description"));
                                                list.set(j, map);
                                            }
                                        }
                                    }

                                    mapOfStudentsInvoice.put(object.getString("Student_Identifier"), list);
                                }
                            }
                            // The grid is drawn whatever the outcome (data, an empty array, a
                            // parse error or a failed request), so the user always reaches the
                            // student step with whatever was merged before any error.
                            displayStudentInvoice();
                        } else {
                            displayStudentInvoice();
                        }
                    } catch (Exception e) {
                        displayStudentInvoice();
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayStudentInvoice();
                }
            });
        }
    }

    /**
     * Starts the review flow. It stores copies of the checked classes for the pager, fetches the
     * saved class-level items for them and builds the review list. The old review list is cleared
     * first, so only the latest fetch is shown.
     */
    private void getClassInvoiceItems() {
        classlistOfInvoiceItems.clear();
        reivewlistOfInvoiceItems.clear();
        listOfSelectedClasses.clear();
        final HashMap<String, String> params = new HashMap<>();
        StringBuilder sb1 = new StringBuilder();

        for (HashMap<String, String> map : listOfClasses) {
            // Every class map gets ischecked in getData, so the flag is read here without a key
            // check.
            if (map.get("ischecked").equalsIgnoreCase("true")) {
                HashMap<String,String> mapSelec = new HashMap<>(map);
                sb1.append(map.get("Classroom_Identifier")).append(",");
                listOfSelectedClasses.add(mapSelec);
            }
        }
        String classId = "";

        if (sb1.length() > 0) {
            // Trims the trailing comma in the same way as getStudentInvoiceItems, and the query
            // uses scope=class.
            classId = sb1.substring(0, sb1.length() - 1);

            String url = Constant.URL + "transaction/school_invoice_items?school_id=" +
                    pref.getSchoolId() + "&class_id=" + classId + "&scope=class";
            params.put("url", url);

            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONArray resArray = new JSONArray(response);

                                // For each selected class and each cached item a new copy is made,
                                // so two classes and three items give six rows. A copy is marked
                                // selected, takes the class amount and gets its required flag only
                                // when a response row matches both its item and its class.
                                // Unmatched copies keep the flags and amount of the item they were
                                // copied from.
                                if (listOfInvoiceItems.size() > 0) {
                                    for (HashMap<String,String> mapSele : listOfSelectedClasses) {
                                        for (int k = 0; k < listOfInvoiceItems.size(); k++) {
                                            HashMap<String, String> map = new HashMap<>(listOfInvoiceItems.get(k));
                                            for (int j = 0; j < resArray.length(); j++) {
                                                JSONObject object = resArray.getJSONObject(j);
                                                if (object.getString("School_Invoice_Item_Identifier").equalsIgnoreCase(map.get("School_Invoice_Item_Identifier")) &&
                                                        object.getString("Classroom_Identifier").equalsIgnoreCase(mapSele.get("Classroom_Identifier"))) {

                                                    map.put("isselected", "true");
                                                    if (!object.isNull("Class_Amount")) {
                                                        map.put("amount", object.getString("Class_Amount"));

                                                    }

                                                    // Optional "0" from the server means required, so it
                                                    // is stored as isrequired "true".
                                                    if (getText(object.getString("Optional")).equalsIgnoreCase("0"))
                                                        map.put("isrequired", "true");
                                                    else
                                                        map.put("isrequired", "false");

                                                }
                                            }
                                            String invName = map.get("Name");
                                            map.put("Name", invName);
                                            // Name2 joins the item and class names with " - " so
                                            // rows for different classes can be told apart in the
                                            // combined list.
                                            map.put("Name2", invName+" - "+mapSele.get("Classroom_Name"));
                                            map.put("School_Invoice_Item_Name", invName);
                                            map.put("Classroom_Identifier", mapSele.get("Classroom_Identifier"));
                                            reivewlistOfInvoiceItems.add(map);
                                        }
                                    }
                                    // Sorting by item identifier, compared as numbers, puts the
                                    // copies of one item for different classes next to each other.
                                    // Collections.sort keeps equal elements in their existing
                                    // order, so each item's copies stay in class order. The dedup
                                    // in setStudentsReview and reviewClassroom keeps the first
                                    // selected copy.
                                    Collections.sort(reivewlistOfInvoiceItems, new Comparator<HashMap<String, String>>() {
                                        public int compare(HashMap<String, String> emp1, HashMap<String, String> emp2) {
                                            return Utils.sortDouble(Double.valueOf(emp1.get("School_Invoice_Item_Identifier")), Double.valueOf(emp2.get("School_Invoice_Item_Identifier")), true);
                                        }
                                    });
                                    displayMultipleClassInvoiceItems();
                                } else {
                                    displayClassInvoiceItems();
                                }
                            } catch (Exception e) {
                                // A parse error, such as a non-numeric identifier reaching the
                                // sort, falls back to drawing the setup item list.
                                displayClassInvoiceItems();
                            }
                        }

                        // On failure the error is shown, nothing is redrawn, and the class list
                        // stays on screen with currentDisplay still "Class".
                        @Override
                        public void onFailed(String result) {
                            displayErrorAlert(result);
                        }
                    });
        }
    }

    /**
     * Dialog listing every class with a checkbox bound to its ischecked flag. The close button
     * only dismisses it, because each tap has already been written into listOfClasses.
     */
    private void selectClassesDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.setupclassinvoiceitemsdialog);
        dialog.setTitle(getString(R.string.update));
        final LinearLayout lladdItems = dialog.findViewById(R.id.lladditems);
        Button btnClose = dialog.findViewById(R.id.close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfClasses.size(); i++) {
            final View convertView = inflater.inflate(R.layout.rowcourseteacherlinkdialog, lladdItems, false);
            final CheckBox checkbox = convertView.findViewById(R.id.checkbox);
            final HashMap<String, String> map = listOfClasses.get(i);
            checkbox.setText(map.get("Classroom_Name"));
            if (map.containsKey("ischecked")) {
                if (map.get("ischecked").equals("true")) {
                    checkbox.setChecked(true);
                } else {
                    checkbox.setChecked(false);
                }
            } else {
                map.put("ischecked", "false");
            }
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    CheckBox cb = (CheckBox) v;
                    Log.d("position", "" + position);
                    if (cb.isChecked())
                        map.put("ischecked", "true");
                    else
                        map.put("ischecked", "false");
                    listOfClasses.set(position, map);
                }
            });
            // The tags are set once each row is built, before it is added and shown, so the click
            // handler can read the row index.
            convertView.setTag(i);
            checkbox.setTag(i);
            lladdItems.addView(convertView);
        }
        dialog.show();
    }

    /**
     * Setup submit. It builds the class payload from every selected item and sends it with PUT to
     * update_class_invoice_item. Only when that succeeds does sendStudent send the per-student
     * part. A selected item with no amount stops the submit with a message naming the item.
     */
    private void submitData() {
        ArrayList<HashMap<String, String>> classrooms = new ArrayList<>();
        for (HashMap<String, String> map : listOfClasses) {
            if (map.get("ischecked").equalsIgnoreCase("true")) {
                classCount++;
                HashMap<String, String> map1 = new HashMap<>();
                map1.put("Id", map.get("Classroom_Identifier"));
                map1.put("Name", map.get("Classroom_Name"));
                classrooms.add(map1);
            }
        }
        if (classrooms.size() > 0) {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            try {
                if (listOfInvoiceItems.size() > 0) {
                    for (int i = 0; i < listOfInvoiceItems.size(); i++) {
                        HashMap<String, String> map = listOfInvoiceItems.get(i);
                        if (getText(map.get("isselected")).equalsIgnoreCase("true")) {
                            // An amount cleared in the field is stored as "", which fails this
                            // test.
                            if (map.containsKey("amount") && map.get("amount").length() > 0) {
                                JSONObject jsonObject1 = new JSONObject();
                                jsonObject1.put("School_Invoice_Item_Identifier", map.get("School_Invoice_Item_Identifier"));
                                jsonObject1.put("Class_Amount", Double.parseDouble(map.get("amount")));
                                jsonObject1.put("Created_By", pref.getName());
                                jsonObject1.put("Updated_By", pref.getName());
                                // Required items are sent as Optional 0 and the rest as Optional
                                // 1.
                                if (map.containsKey("isrequired") && map.get("isrequired").equalsIgnoreCase("true"))
                                    jsonObject1.put("Optional", 0);
                                else
                                    jsonObject1.put("Optional", 1);

                                jsonArray.put(jsonObject1);

                            } else {
                                displayMessage("Enter amount for " + map.get("Name"));
                                return;
                            }

                        }
                    }

                    // The body has the form
                    // {"Classroom_Identifier":[ids],"Class_Invoice_Data":[items]}, so one set of
                    // item amounts is sent for all the listed classes.
                    if (jsonArray.length() > 0) {
                        JSONArray jsonA = new JSONArray();
                        for (HashMap<String, String> map : classrooms) {
                            jsonA.put(map.get("Id"));
                        }
                        jsonObject.put("Classroom_Identifier", jsonA);
                        jsonObject.put("Class_Invoice_Data", jsonArray);
                        final Map<String, String> params = new HashMap<>();
                        params.put("url", Constant.URL + "update_class_invoice_item");
                        params.put("body", jsonObject.toString());

                        new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    displaySuccessAlert(response);
                                    sendStudent();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String result) {
                                displayErrorAlert(result);
                            }
                        });
                    } else {
                        displayMessage("select at least one item");
                        return;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            displayMessage(getString(R.string.selectclassroom));
        }
        // The ischecked flag of every class is cleared as soon as the request has been started,
        // not when it completes. The two early returns above skip this step and leave the
        // selection in place for another attempt.
        for (HashMap<String, String> map : listOfClasses) {
            map.put("ischecked", "false");
        }
    }

    /**
     * Builds the student payload: for each student, one object per item the student has checked,
     * grouped under that student's id; students with no checked item are left out. If no student
     * has any item, nothing is sent and the screen resets at once. Otherwise a PUT to
     * update_student_invoice_item runs and resets on success.
     */
    private void sendStudent() {
        try {
            JSONArray finalStudentArray = new JSONArray();

            for (int sp = 0; sp < listOfStudents.size(); sp++) {
                JSONObject finalSubObj = new JSONObject();
                JSONArray jarray = new JSONArray();
                HashMap<String, String> mapStudent = listOfStudents.get(sp);
                ArrayList<HashMap<String, String>> mapInvoice = mapOfStudentsInvoice.get(mapStudent.get("Student_Identifier"));
                for (int i = 0; i < mapInvoice.size(); i++) {
                    HashMap<String, String> map = mapInvoice.get(i);
                    if (map.get("ischecked").equalsIgnoreCase("true")) {
                        JSONObject jsonObject2 = new JSONObject();
                        jsonObject2.put("Student_Identifier", mapStudent.get("Student_Identifier"));
                        // The item identifier is sent as a number via Integer.parseInt, so it must
                        // be an integer string.
                        jsonObject2.put("School_Invoice_Item_Identifier", Integer.parseInt(map.get("School_Invoice_Item_Identifier")));
                        jsonObject2.put("Discount_Description", getText(map.get("Discount_Description")));
                        if (map.get("Optional").equalsIgnoreCase("1"))
                            jsonObject2.put("Optional", 1);
                        else
                            jsonObject2.put("Optional", 0);

                        // A positive Discount is sent as Item_Discount and a positive
                        // Discount_Amount as Discount_Amount. A zero or negative value shows a
                        // message naming the item and the student, and the object is still added
                        // with no discount field.
                        if (map.containsKey("Discount")) {
                           Double itemDiscount = Double.parseDouble(map.get("Discount"));
                            if(itemDiscount > 0)
                                jsonObject2.put("Item_Discount", itemDiscount);
                            else {
                                String studentName = mapStudent.get("Student_Name");
                                displayMessage("Enter discount for " + map.get("School_Invoice_Item_Name") + " \nfor " + studentName);
                            }
                        }
                        else if (map.containsKey("Discount_Amount")) {
                            Double itemDiscountAmount = Double.parseDouble(map.get("Discount_Amount"));
                            if(itemDiscountAmount > 0)
                                jsonObject2.put("Discount_Amount", itemDiscountAmount);
                            else {
                                String studentName = mapStudent.get("Student_Name");
                                displayMessage("Enter discount for " + map.get("School_Invoice_Item_Name") + " \nfor " + studentName);
                            }
                        }
                        jsonObject2.put("Created_By", pref.getName());
                        jsonObject2.put("Updated_By", pref.getName());
                        jarray.put(jsonObject2);
                    }
                }
                if (jarray.length() > 0) {
                    finalSubObj.put("Student_Identifier", mapStudent.get("Student_Identifier"));
                    finalSubObj.put("Student_Invoice_Data", jarray);
                    finalStudentArray.put(finalSubObj);
                }
            }

            if (finalStudentArray.length() > 0) {
                final Map<String, String> params = new HashMap<>();
                params.put("url", Constant.URL + "update_student_invoice_item");
                params.put("body", finalStudentArray.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            displaySuccessAlert(response);
                            reset();
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
            }
            else {
                reset();
            }
        } catch (JSONException e) {
            Log.e("Post/StudentInvoiceItem", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Review submit. It sends the class-level amounts for the distinct selected items with PUT to
     * update_class_invoice_item and, on success, sends the student part through
     * sendStudentInvoice, which shows the only success alert of this path. An empty review list
     * sends nothing and shows no message.
     */
    private void reviewClassroom() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            if (reivewlistOfInvoiceItems.size() > 0) {

                ArrayList<HashMap<String, String>> duplicateChecked = new ArrayList<>();

                // Only selected items that Utils.isFound does not report in duplicateChecked are
                // added, so the first selected copy of each item is kept.
                for (int i = 0; i < reivewlistOfInvoiceItems.size(); i++) {
                    HashMap<String, String> map = reivewlistOfInvoiceItems.get(i);
                    if (getText(map.get("isselected")).equalsIgnoreCase("true")
                            && !Utils.isFound(map.get("School_Invoice_Item_Identifier"), duplicateChecked, "School_Invoice_Item_Identifier"))
                        duplicateChecked.add(map);
                }

                for (int i = 0; i < duplicateChecked.size(); i++) {
                    HashMap<String, String> map = duplicateChecked.get(i);
                    // Only one copy per item is sent, so the amount from that first copy applies
                    // to every checked class in Classroom_Identifier; amounts typed on the other
                    // classes' copies are not sent. No Optional key is written here.
                    if (map.containsKey("amount") && map.get("amount").length() > 0) {
                        JSONObject jsonObject1 = new JSONObject();
                        jsonObject1.put("School_Invoice_Item_Identifier", map.get("School_Invoice_Item_Identifier"));
                        jsonObject1.put("Class_Amount", Double.parseDouble(convertNullToZerp(map.get("amount"))));
                        jsonObject1.put("Created_By", pref.getName());
                        jsonObject1.put("Updated_By", pref.getName());

                        jsonArray.put(jsonObject1);

                    } else {
                        displayMessage("Enter amount for " + map.get("Name"));
                        return;
                    }
                }

                if (jsonArray.length() > 0) {
                    JSONArray jsonA = new JSONArray();
                    // The class ids come from listOfClasses flags, not from listOfSelectedClasses,
                    // so they reflect the classes checked at the time of the tap.
                    for (HashMap<String, String> map : listOfClasses) {
                        if(getText(map.get("ischecked")).equalsIgnoreCase("true"))
                            jsonA.put(map.get("Classroom_Identifier"));
                    }
                    jsonObject.put("Classroom_Identifier", jsonA);
                    jsonObject.put("Class_Invoice_Data", jsonArray);
                    final Map<String, String> params = new HashMap<>();
                    params.put("url", Constant.URL + "update_class_invoice_item");
                    params.put("body", jsonObject.toString());

                    new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                sendStudentInvoice();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(String result) {
                            displayErrorAlert(result);
                        }
                    });
                } else {
                    displayMessage("select at least one item");
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Review counterpart of sendStudent. A discount is sent whenever its key is present, after
     * convertNullToZerp, with no check that it is positive. When no student has any checked item
     * it shows a message and does not reset, so the user stays on the grid.
     */
    private void sendStudentInvoice() {
        try {
            JSONArray finalStudentArray = new JSONArray();

            for (int sp = 0; sp < listOfStudents.size(); sp++) {
                JSONObject finalSubObj = new JSONObject();
                JSONArray jarray = new JSONArray();
                HashMap<String, String> mapStudent = listOfStudents.get(sp);
                ArrayList<HashMap<String, String>> mapInvoice = mapOfStudentsInvoice.get(mapStudent.get("Student_Identifier"));
                for (int i = 0; i < mapInvoice.size(); i++) {
                    HashMap<String, String> map = mapInvoice.get(i);
                    if (map.get("ischecked").equalsIgnoreCase("true")) {
                        JSONObject jsonObject2 = new JSONObject();
                        jsonObject2.put("Student_Identifier", mapStudent.get("Student_Identifier"));
                        jsonObject2.put("School_Invoice_Item_Identifier", Integer.parseInt(map.get("School_Invoice_Item_Identifier")));
                        jsonObject2.put("Discount_Description", getText(map.get("Discount_Description")));

                        if(map.get("Optional").equalsIgnoreCase("1"))
                            jsonObject2.put("Optional", 1);
                        else
                            jsonObject2.put("Optional", 0);
                        if (map.containsKey("Discount")) {
                            jsonObject2.put("Item_Discount", Double.parseDouble(convertNullToZerp(map.get("Discount"))));
                        } else if(map.containsKey("Discount_Amount")) {
                            jsonObject2.put("Discount_Amount", Double.parseDouble(convertNullToZerp(map.get("Discount_Amount"))));
                        }

                        jsonObject2.put("Created_By", pref.getName());
                        jsonObject2.put("Updated_By", pref.getName());
                        jarray.put(jsonObject2);
                    }
                }
                if (jarray.length() > 0) {
                    finalSubObj.put("Student_Identifier", mapStudent.get("Student_Identifier"));
                    finalSubObj.put("Student_Invoice_Data", jarray);
                    finalStudentArray.put(finalSubObj);
                }

            }
            if (finalStudentArray.length() > 0) {
                final Map<String, String> params = new HashMap<>();
                params.put("url", Constant.URL + "update_student_invoice_item");
                params.put("body", finalStudentArray.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            displaySuccessAlert(response);
                            reset();
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
            }
            else {
                displayMessage("Select an item for at least a student");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns to the first step after a successful save. It clears the student state, restores the
     * item area's visibility and reloads both caches. getData rebuilds listOfInvoiceItems and
     * listOfClasses with new maps, so no selection, amount or flag carries over.
     */
    private void reset() {
        listOfStudents.clear();
        mapOfStudentsInvoice.clear();
        hvScroll.setVisibility(View.GONE);
        llInvoiceItems.setVisibility(View.VISIBLE);
        imgNext.setVisibility(View.VISIBLE);
        tvReviewByClass.setVisibility(View.GONE);
        tvPageTitle.setVisibility(View.VISIBLE);
        displayClassrooms();
        getData();
    }

    /**
     * Pager adapter with one page per class chosen for review. Each page is a scrolling list of
     * that class's rows from the review list. The row maps are the same objects as in the review
     * list, so an edit on a page also shows in the combined list and in what reviewClassroom
     * sends.
     */
    private static class ReviewPageAdapter extends PagerAdapter {
        private Activity act;
        private ArrayList<HashMap<String, String>> listOfSelectedClasses;
        /**
         * The page count is fixed at construction, so it does not follow later changes to the
         * fragment's class list.
         */
        int count;

        public ReviewPageAdapter(Activity act, ArrayList<HashMap<String, String>> listOfSelectedClasses) {
            this.act = act;
            this.listOfSelectedClasses = new ArrayList<>(listOfSelectedClasses);
            // each map holds Classroom_Name and Classroom_Identifier of a selected class

            count = this.listOfSelectedClasses.size();
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * instantiateItem returns the page view itself as the page object, so a page matches its
         * object by identity.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast matches instantiateItem, which always returns a ScrollView.
            container.removeView((ScrollView) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return listOfSelectedClasses.get(position).get("Classroom_Name");
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Builds a scrolling vertical list that fills the page, adds it to the container and
            // returns it as the page object.
            ScrollView view = new ScrollView(act);
            view.setFillViewport(true);
            LinearLayout ll = new LinearLayout(act);
            ll.setOrientation(LinearLayout.VERTICAL);
            HashMap<String, String> mapclass = listOfSelectedClasses.get(position);
            setClassData(mapclass, ll);
            view.addView(ll);
            container.addView(view);
            return view;
        }

        /**
         * Rows are matched by Classroom_Identifier after getText on both sides, so null, "null"
         * and blank identifiers all count as equal.
         */
        private void setClassData(HashMap<String, String> mapclass, LinearLayout ll) {
            ArrayList<HashMap<String, String>> list = new ArrayList<>();
            for (int j = 0; j < reivewlistOfInvoiceItems.size(); j++) {
                HashMap<String, String> map = reivewlistOfInvoiceItems.get(j);
                if (getText(mapclass.get("Classroom_Identifier")).equalsIgnoreCase(getText(map.get("Classroom_Identifier")))) {
                    list.add(map);
                }
            }
            displayClass(ll, list);
            Log.w("count", String.valueOf(list.size()));
            Log.w("list", list.toString());
        }

        /**
         * Uses the same row behaviour as displayMultipleClassInvoiceItems, but labels rows with
         * School_Invoice_Item_Name because the page title already names the class. Flags and
         * amounts go into the shared maps, and list.set puts the same map back at its index.
         */
        private void displayClass(LinearLayout llInvoiceItems, ArrayList<HashMap<String, String>> list) {
            llInvoiceItems.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    View convertView = inflater.inflate(R.layout.rowsetupclassroominvoiceitems, llInvoiceItems, false);
                    final HashMap<String, String> map = list.get(i);
                    final CheckBox checkbox = convertView.findViewById(R.id.checkbox);
                    final CheckBox chkrequired = convertView.findViewById(R.id.chkrequired);
                    checkbox.setTag(i);
                    chkrequired.setTag(i);
                    final EditText edtAmount = convertView.findViewById(R.id.edtamount);
                    checkbox.setText(map.get("School_Invoice_Item_Name"));

                    if (map.containsKey("isselected")) {
                        if (getText(map.get("isselected")).equalsIgnoreCase("true"))
                            checkbox.setChecked(true);
                        else
                            checkbox.setChecked(false);
                    } else {
                        map.put("isselected", "false");
                    }

                    if (map.containsKey("isrequired")) {
                        if (getText(map.get("isrequired")).equalsIgnoreCase("true"))
                            chkrequired.setChecked(true);
                        else
                            chkrequired.setChecked(false);
                    } else {
                        map.put("isrequired", "false");
                    }

                    // A saved amount takes precedence over Default_Amount, and the text is set
                    // before the watcher is attached, so the prefill is not stored as an edit.
                    if (map.containsKey("amount")) {
                        edtAmount.setText(Utils.dFormatter.format(Double.parseDouble(map.get("amount"))));
                    } else if (map.get("Default_Amount") != null){
                        edtAmount.setText(Utils.dFormatter.format(Double.parseDouble(map.get("Default_Amount"))));
                        map.put("amount", map.get("Default_Amount"));
                    }

                    checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int) v.getTag();
                            CheckBox cb = (CheckBox) v;
                            if (cb.isChecked()) {
                                map.put("isselected", "true");
                            } else {

                                map.put("isselected", "false");

                            }
                            list.set(position, map);
                        }
                    });

                    chkrequired.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int) v.getTag();
                            CheckBox cb = (CheckBox) v;
                            if (cb.isChecked()) {
                                map.put("isrequired", "true");
                                map.put("ischecked", "true");
                            } else {
                                map.put("isrequired", "false");
                                map.put("ischecked", "false");
                            }
                            list.set(position, map);
                        }
                    });

                    edtAmount.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Commas are stripped before parsing, and an empty or non-numeric
                            // field stores "", as in the fragment's own item lists.
                            if (s.toString().length() > 0) {
                                String amt = s.toString().replace(",", "");
                                try {
                                    map.put("amount", Double.toString(Double.parseDouble(amt)));
                                } catch (NumberFormatException e) {
                                    map.put("amount", "");
                                }
                                int position = (int) checkbox.getTag();

                            } else {
                                map.put("amount", "");
                                int position = (int) checkbox.getTag();
                            }
                        }
                    });
                    llInvoiceItems.addView(convertView);
                }
            }
        }

        /**
         * Returns "" for null, for the text "null" in any letter case, and for whitespace-only
         * text. Any other text comes back unchanged and untrimmed, so " A " stays " A ".
         */
        private String getText(String text) {
            if (text == null || text.equalsIgnoreCase("null") || text.trim().length() == 0)
                return "";
            return text;
        }
    }
}
