/*
 * Edits an existing yearly scheme of work for one class and course. It takes the already-planned
 * sub-strand rows from the fragment arguments. It reads the full curriculum for that level and
 * course from LessonNotesDB and groups it by strand into checkbox rows. For each week number and
 * term the user ticks sub-strands, and save stores them in selectedSubStrandMap under keys of the
 * form "week-Term n-strand". The review tab shows those selections per term in a ViewPager. Submit
 * sends every selection, together with the chosen authorising person, to a PUT endpoint.
 * strandMap's row maps hold the current tick state as an "ischecked" flag, which reset, load and
 * the click handlers change and setData redraws.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.LessonNotesDB;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The edit and review panels are swapped by the two radio buttons, and the single action button's
 * label decides whether it saves the current week or submits everything.
 */
public class UpdateYearlySchemeOfWork extends BaseFragment {

    private LinearLayout llayoutEdit, llEdit, llReview;
    private EditText edtWeekNum;
    private AutoCompleteTextView spTerm, spAuthorisedSignature;
    private ViewPager vpReview;
    private RelativeLayout relAuthorised;
    private Button btnSubmitNext;
    /**
     * Curriculum rows for the class level and course, read from LessonNotesDB in setInitialData
     * and grouped into strandMap by groupStrands.
     */
    private ArrayList<HashMap<String, String>> listOfScheme = new ArrayList<HashMap<String, String>>();
    /**
     * Filled in setInitialData from the argument rows; the values of the last row win, and
     * courseID, termID and teacherID are parsed as integers into every submitted object.
     */
    private String classLevelName, courseName, courseID, termID, teacherID;
    private TextView tvCourse, tvLevelName;
    private ArrayList<HashMap<String, String>> selectedClassroom = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>(SchoolTerm.listOfSchoolTerm);
    /**
     * Rows passed in under "listOfScheme"; each is marked checked on arrival, and the ones
     * carrying Teacher_Lesson_Note_Identifier are sent again at the end of submit's body.
     */
    private ArrayList<HashMap<String, String>> subStrandlist = new ArrayList<HashMap<String, String>>();
    /**
     * Parallel to listSignatures: both are built in the same order after branch filtering, so an
     * index into the name list also selects the matching map here, which submit relies on.
     */
    private ArrayList<HashMap<String, String>> listOfSignatures = new ArrayList<>();
    private List<String> listTerm = new ArrayList<String>();
    private List<String> listSignatures = new ArrayList<String>();
    private UserPreference pref;
    /**
     * Single-element JSON array holding the classroom identifier of the last argument row,
     * attached to every new entry in submit.
     */
    private JSONArray classroomArray;
    private LessonNotesDB lessonNotesDB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scheme of learning is loaded into the local database only once; later visits reuse
        // what hasLoadedLesson reports as already loaded.
        lessonNotesDB = new LessonNotesDB(getActivity());
        if (!lessonNotesDB.hasLoadedLesson()) {
            lessonNotesDB.loadSchemeOfLearning();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.yearlyschemeofwork, container, false);
        setTitle("Update Yearly Scheme Of Work");
        pref = new UserPreference(getActivity());
        initUI(v);
        // Terms and signatures must be filled before setInitialData, because the dropdown filters
        // and the submit checks read listTerm and listSignatures.
        setTerm();
        getAuthorisedSignature();
        Bundle args = getArguments();
        // Clearing the arguments means that if onCreateView runs again on this same fragment, it
        // finds no listOfScheme and pops itself off the back stack.
        if (args != null && args.containsKey("listOfScheme")) {
            setInitialData(args);
            args.clear();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return v;
    }

    private void initUI(View v) {
        edtWeekNum = v.findViewById(R.id.edtweek);
        spTerm = v.findViewById(R.id.spterm);
        spAuthorisedSignature = v.findViewById(R.id.spauthorisedsignature);
        llayoutEdit = v.findViewById(R.id.llayoutedit);
        llEdit = v.findViewById(R.id.lledit);
        llReview = v.findViewById(R.id.llreview);
        relAuthorised = v.findViewById(R.id.relauthorisedsignature);
        vpReview = ((ViewPager) v.findViewById(R.id.pagereview));
        ((PagerTabStrip) vpReview.findViewById(R.id.pager_header)).setTabIndicatorColor(getResources().getColor(R.color.head_bottom_blue_color));
        btnSubmitNext = v.findViewById(R.id.btnsubmit);
        tvCourse = v.findViewById(R.id.tvcourse);
        tvLevelName = v.findViewById(R.id.tvlevelname);
        ImageView imgterm = v.findViewById(R.id.imgterm);
        ImageView imgAuthorisedSignature = v.findViewById(R.id.imgauthorisedsignature);

        // Both dropdowns are given their backing lists here, and those lists are filled later by
        // setTerm and getAuthorisedSignature.
        setDropdownFilter(spTerm, imgterm, listTerm);
        setDropdownFilter(spAuthorisedSignature, imgAuthorisedSignature, listSignatures);

        llEdit.setVisibility(View.VISIBLE);

        // Switching back to editing relabels the button to Next, so the next press runs save
        // instead of submit.
        v.findViewById(R.id.rbcreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSubmitNext.setText(getString(R.string.next));
                llReview.setVisibility(View.GONE);
                llEdit.setVisibility(View.VISIBLE);
                relAuthorised.setVisibility(View.GONE);
            }
        });

        // A new adapter is made on each switch to review, so the pages reflect whatever
        // selectedSubStrandMap holds at that moment.
        v.findViewById(R.id.rbreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSubmitNext.setText(getString(R.string.submit));

                llEdit.setVisibility(View.GONE);
                llReview.setVisibility(View.VISIBLE);
                relAuthorised.setVisibility(View.VISIBLE);
                ReviewPageAdapter adap = new ReviewPageAdapter(getActivity(), selectedSubStrandMap);
                vpReview.setAdapter(adap);
            }
        });

        // The action is chosen by comparing the button label with the Next string. Submit runs
        // only when at least one week has been saved and the signature text exactly matches a
        // listed name, so submit can rely on indexOf finding it.
        btnSubmitNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnSubmitNext.getText().toString().equalsIgnoreCase(getString(R.string.next))) {
                    save();
                } else {
                    if (selectedSubStrandMap.size() == 0) {
                        Utils.showToast(getActivity(), "Select At Least One Sub Strand For At Least One Term And One Week");
                    } else if (!listSignatures.contains(spAuthorisedSignature.getText().toString())) {
                        Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.authorizing_person));
                    } else {
                        submit();
                    }
                }
            }
        });
        // Picking a term while a week is entered clears every tick and then re-ticks the rows
        // saved for that week and term, so the checkboxes always show the stored selection.
        spTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String weekPos = edtWeekNum.getText().toString();
                String termPos = spTerm.getText().toString();
                if (getText(weekPos).trim().length() > 0) {
                    if (listTerm.contains(termPos)) {
                        reset();
                        load();
                    }
                }
            }
        });
        edtWeekNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // This runs on every edit, so typing "12" reloads week 1 and then week 12. Clearing
            // the field in save gives blank text, which the length check skips.
            @Override
            public void afterTextChanged(Editable s) {
                String weekPos = edtWeekNum.getText().toString();
                String termPos = spTerm.getText().toString();
                if (getText(weekPos).trim().length() > 0) {
                    if (listTerm.contains(termPos)) {
                        reset();
                        load();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the fragment's state from the argument rows, then loads the curriculum and draws
     * it.
     */
    private void setInitialData(Bundle args) {
        listOfScheme.clear();
        subStrandlist = (ArrayList<HashMap<String, String>>) args.getSerializable("listOfScheme");

        String weekNum = "", classroomPos = "0";
        selectedSubStrandMap.clear();
        for (HashMap<String, String> data : subStrandlist) {
            // Builds the same key format that save and load build from the week field and term
            // label. For example, week "5", Term_Number "2" and strand "Algebra" give "5-Term
            // 2-Algebra".
            weekNum = data.get("Classroom_Lesson_Week_Number") + "-" + "Term " + data.get("Term_Number") + "-" + data.get("Strand_Description");
            // Flagged true so that load's identifier-based match treats these incoming rows as
            // selected.
            data.put("ischecked", "true");
            classLevelName = data.get("Level_Name");
            courseName = data.get("GES_Curriculum_Name");
            courseID = data.get("Course_Identifier");
            termID = data.get("School_Term_Identifier");
            classroomPos = data.get("Classroom_Identifier");
            teacherID = data.get("Teacher_Identifier");

            // Groups the incoming rows by week, term and strand; several sub-strands of one strand
            // in the same week share one list.
            if (selectedSubStrandMap.containsKey(weekNum)) {
                ArrayList<HashMap<String, String>> val = selectedSubStrandMap.get(weekNum);
                val.add(data);
                selectedSubStrandMap.put(weekNum, val);
            } else {
                ArrayList<HashMap<String, String>> val = new ArrayList<>();
                val.add(data);
                selectedSubStrandMap.put(weekNum, val);
            }
        }

        try {
            classroomArray = new JSONArray();
            // Integer.valueOf throws on a non-numeric classroom identifier; the catch below
            // reports it with an error alert.
            classroomArray.put(Integer.valueOf(classroomPos));

            // The lookup uses the level name as received, before the Primary to Basic rename
            // below, which only affects the label shown.
            listOfScheme = lessonNotesDB.getLessonNoteList(classLevelName, courseName);
        } catch (Exception e) {
            e.printStackTrace();
            displayErrorAlert("Sorry, Could not read file");
        }
        if (classLevelName.contains("Primary")) {
            classLevelName = classLevelName.replace("Primary", "Basic");
        }
        groupStrands();
    }

    /**
     * Groups the curriculum rows by Strand_Description. A row is skipped when Utils.isFound
     * reports its Sub_Strand_Description already in that strand's list, so the first row seen for
     * each sub-strand becomes its checkbox row. With no rows nothing is drawn.
     */
    private void groupStrands() {
        tvCourse.setText(courseName);
        tvLevelName.setText(classLevelName);

        strandMap.clear();
        for (HashMap<String, String> data : listOfScheme) {
            if (strandMap.containsKey(data.get("Strand_Description"))) {
                ArrayList<HashMap<String, String>> val = strandMap.get(data.get("Strand_Description"));
                if (!Utils.isFound(data.get("Sub_Strand_Description"), val, "Sub_Strand_Description")) {
                    val.add(data);
                }
                strandMap.put(data.get("Strand_Description"), val);
            } else {
                ArrayList<HashMap<String, String>> val = new ArrayList<>();
                val.add(data);
                strandMap.put(data.get("Strand_Description"), val);
            }
        }
        if (strandMap.size() > 0) {
            setData();
        }
    }

    /**
     * The labels "Term 1" to "Term 3" become part of the selection keys, and submit and the review
     * adapter read the number back from them.
     */
    private void setTerm() {
        listTerm.clear();
        listTerm.add("Term 1");
        listTerm.add("Term 2");
        listTerm.add("Term 3");

        spTerm.setAdapter(spinnerAdap2(listTerm));
    }

	/**
	 * Builds one JSON array holding a new entry for each saved sub-strand, followed by an entry
	 * for each argument row that has a lesson note identifier. It then sends the array by PUT,
	 * with the approver and the signer's id in the query string.
	 */
	private void submit() {
		try {
			JSONArray body = new JSONArray();
			Set<String> keys = selectedSubStrandMap.keySet();
			// The button handler has already checked that the name is listed, so pos is a valid
			// index into listOfSignatures.
			int pos = listSignatures.indexOf(spAuthorisedSignature.getText().toString());
			String approver = listOfSignatures.get(listSignatures.indexOf(spAuthorisedSignature.getText().toString())).get("User_Identifier");
			
			String id, type = "";
			// A non-blank Staff_Identifier takes precedence. Otherwise the Teacher_Identifier is
			// used, and the type decides whether the URL gets staff_id or teacher_id.
			if (getText(listOfSignatures.get(pos).get("Staff_Identifier")).trim().length() > 0) {
				id =  listOfSignatures.get(pos).get("Staff_Identifier");
				type = "Staff";
			} else {
				id =  listOfSignatures.get(pos).get("Teacher_Identifier");
				type = "Teacher";
			}
			
			for (String key : keys) {
				// For the key "5-Term 2-Algebra", indx[0] is "5" (the week) and indx[1] "Term 2"
				// splits to give the term number "2". Parts after the second are not read.
				String[] indx = key.split("-");
				ArrayList<HashMap<String, String>> vals = selectedSubStrandMap.get(key);
				String[] indTerm = indx[1].split(" ");
				for (HashMap<String, String> val : vals) {
					JSONObject jo = new JSONObject();
					jo.put("Week", indx[0]);
					jo.put("Term_Number", indTerm[1]);
					// Each of these Integer.valueOf calls throws on text that is not numeric; the
					// outer catch then shows the failure toast and nothing is sent.
					jo.put("Strand_Sub_Strand_Content_Identifier", Integer.valueOf(val.get("Strand_Sub_Strand_Content_Identifier")));
					jo.put("Course_Identifier", Integer.valueOf(courseID));
					jo.put("Classroom_Identifier", classroomArray);
					jo.put("School_Term_Identifier", Integer.valueOf(termID));
					jo.put("Teacher_Identifier", Integer.valueOf(teacherID));
					jo.put("Created_By", pref.getName());
					jo.put("Created_Datetime", Utils.getCurrentTimeAndDate2());
					body.put(jo);
				}
			}
			
			// Rows that came in with a Teacher_Lesson_Note_Identifier are sent again as identifier
			// plus classroom array, after all the new entries.
			for (HashMap<String, String> data : subStrandlist) {
				if (data.containsKey("Teacher_Lesson_Note_Identifier")) {
					JSONObject jo = new JSONObject();
					JSONArray jarr = new JSONArray();
					jo.put("Teacher_Lesson_Note_Identifier", Integer.valueOf(data.get("Teacher_Lesson_Note_Identifier")));
					jarr.put(Integer.valueOf(data.get("Classroom_Identifier")));
					jo.put("Classroom_Identifier", jarr);
					body.put(jo);
				}
			}
			
			HashMap<String, String> param = new HashMap<>();
			// The approver's User_Identifier and the activity-log parameters from
			// userActivityLogUrl go in the query string; the row data goes in the body.
			String url = Constant.URL + "update_yearly_scheme_of_work?approver_user_id="+approver+"&"+userActivityLogUrl(pref.getUserId(), "Classroom Management", "Update Yearly Scheme Of Work");
			if (type.equalsIgnoreCase("Staff")) {
				url += "&staff_id="+id;
			} else {
				url += "&teacher_id="+id;
			}
			param.put("url", url);
			param.put("body", body.toString());
			new ParseController(getActivity(), ParseController.HttpMethod.PUT, param, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
				
				@Override
				public void onSuccess(String response) {
					// Popping twice removes this fragment and the one below it, and the
					// unsaved-changes flag is cleared only after the server reports success.
					displayMessage(response);
					getActivity().getSupportFragmentManager().popBackStack();
					getActivity().getSupportFragmentManager().popBackStack();
					MainActivity.hasMadeChanges = false;
				}
				
				@Override
				public void onFailed(String response) {
					displayErrorAlert(response);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(getActivity(), getString(R.string.fail_record));
		}
	}

    /**
     * Reads the cached signatures JSON into listOfSignatures and the display names into
     * listSignatures. getString throws if any field is missing, which abandons the rest of the
     * parse and leaves the name list empty. An empty array shows the failure toast.
     */
    private void getAuthorisedSignature() {
        listOfSignatures.clear();
        listSignatures.clear();
        try {
            JSONArray json = new JSONArray(pref.getSignatureCache());
            if (json.length() > 0) {
                for (int i = 0; i < json.length(); i++) {
                    HashMap<String, String> data = new HashMap<String, String>();
                    JSONObject jdata = json.getJSONObject(i);
                    data.put("Name", jdata.getString("Name"));
                    data.put("Grade_Level", jdata.getString("Grade_Level"));
                    data.put("Authorized_Signature_Identifier", jdata.getString("Authorized_Signature_Identifier"));
                    data.put("Branch_Identifier", jdata.getString("Branch_Identifier"));
                    data.put("User_Identifier", jdata.getString("User_Identifier"));
                    data.put("Teacher_Identifier", jdata.getString("Teacher_Identifier"));
                    data.put("Staff_Identifier", jdata.getString("Staff_Identifier"));
                    listOfSignatures.add(data);
                }
                if (listOfSignatures.size() > 0) {
                    if (!SchoolBranch.hasAllBranches) {
                        // Filters by branch only when the user does not have all branches. The
                        // name list is built afterwards, so its indices match the filtered map
                        // list.
                        listOfSignatures = new ArrayList<>(SchoolBranch.filterBranch(listOfSignatures));
                    }
                    for (HashMap<String, String> data : listOfSignatures) {
                        listSignatures.add(data.get("Name"));
                    }
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strand description mapped to its distinct sub-strand rows. Each row map's "ischecked" value
     * is the checkbox state that setSubStrand shows and toggles.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> strandMap = new HashMap<String, ArrayList<HashMap<String, String>>>();
    /**
     * Keys have the form "week-Term n-strand" and map to the rows ticked for that combination. It
     * is filled by setInitialData and save, and read by load, the review adapter and submit.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> selectedSubStrandMap = new HashMap<String, ArrayList<HashMap<String, String>>>();

    /**
     * Redraws one collapsible block per strand from strandMap; the order follows HashMap iteration
     * and is not fixed.
     */
    private void setData() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        llayoutEdit.removeAllViews();

        int i = 0;
        for (final String strand : strandMap.keySet()) {
            final View view = inflater.inflate(R.layout.rowedityearlyscheme, llayoutEdit, false);
            view.setTag(i);
            final ImageView imgCollapse = view.findViewById(R.id.imgcollapse);
            final TextView tvTitle = view.findViewById(R.id.tvtitle), tvSubStrand = view.findViewById(R.id.tvsubstrands);
            final LinearLayout llSubStrand = view.findViewById(R.id.lldetail);

            tvTitle.setText("Strands: " + strand);

            setSubStrand(strand, llSubStrand);
            i++;
            // The arrow toggles the sub-strand list open or closed with Utils animations, showing
            // or hiding the sub-strand label along with it.
            imgCollapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (llSubStrand.getVisibility() == View.GONE) {
                        int indx = Integer.valueOf(view.getTag().toString());
                        Utils.animateViewDown(llSubStrand);
                        imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
                        tvSubStrand.setVisibility(View.VISIBLE);
                    } else {
                        Utils.animateViewUp(llSubStrand);
                        imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                        tvSubStrand.setVisibility(View.GONE);
                    }
                }
            });
            llayoutEdit.addView(view);
        }
    }

    /**
     * Adds one checkable row per sub-strand, starting checked when its "ischecked" flag is "true".
     * The row's tag holds its index into vals, which the click handler uses to find the map to
     * update.
     */
    private void setSubStrand(final String strand, final LinearLayout llayout) {
        llayout.removeAllViews();
        final ArrayList<HashMap<String, String>> vals = strandMap.get(strand);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < vals.size(); i++) {
            final View view = inflater.inflate(R.layout.row_checked_textview, llayout, false);
            view.setTag(i);
            final HashMap<String, String> val = vals.get(i);
            final CheckedTextView chkSubStrand = view.findViewById(R.id.chktext);
            chkSubStrand.setText(val.get("Sub_Strand_Description"));
            if (val.containsKey("ischecked") && val.get("ischecked").equalsIgnoreCase("true")) {
                chkSubStrand.setChecked(true);
            } else {
                chkSubStrand.setChecked(false);
            }
            chkSubStrand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int indx = Integer.valueOf(view.getTag().toString());
                    HashMap<String, String> val = vals.get(indx);
                    // The view and the map flag are flipped together, so the tick survives redraws
                    // by setData until reset clears it.
                    if (chkSubStrand.isChecked()) {
                        chkSubStrand.setChecked(false);
                        val.put("ischecked", "false");
                    } else {
                        chkSubStrand.setChecked(true);
                        val.put("ischecked", "true");
                    }
                    vals.set(indx, val);
                }
            });
            llayout.addView(view);
        }
    }

    /**
     * Saves the ticks for the entered week and term, or shows a toast if either is missing or the
     * term text is not one of the three labels.
     */
    private void save() {
        String weekPos = edtWeekNum.getText().toString();
        String termPos = spTerm.getText().toString();
        if (weekPos.trim().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_week_number));
            edtWeekNum.requestFocus();
        } else if (!(listTerm.contains(termPos))) {
            Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.term));
        } else {
            for (String strand : strandMap.keySet()) {
                // listnew holds the same row map objects as strandMap, not copies.
                ArrayList<HashMap<String, String>> vals = strandMap.get(strand), listnew = new ArrayList<HashMap<String, String>>();
                for (HashMap<String, String> val : vals) {
                    if (val.containsKey("ischecked") && val.get("ischecked").equalsIgnoreCase("true")) {
                        listnew.add(val);
                    }
                }
                // A strand with no ticks removes any earlier selection stored under its key.
                // Unticking every sub-strand of a strand for that week and term therefore deletes
                // it from the plan.
                if (listnew.size() > 0) {
                    String key = weekPos + "-" + spTerm.getText().toString() + "-" + strand;
                    selectedSubStrandMap.put(key, listnew);
                } else {
                    selectedSubStrandMap.remove(weekPos + "-" + spTerm.getText().toString() + "-" + strand);
                }
            }
            // The changes flag stays set as long as any week has a selection, including ones that
            // came in as arguments.
            MainActivity.hasMadeChanges = selectedSubStrandMap.size() > 0;
            reset();
            // Clearing the week makes the user enter the next week before ticking again. The
            // resulting text change is blank, so it does not trigger a reload.
            edtWeekNum.setText("");
        }
    }

    /**
     * Sets every strandMap row's flag to "false" and redraws, giving a blank grid before load
     * re-ticks the saved rows.
     */
    private void reset() {
        for (String key : strandMap.keySet()) {
            ArrayList<HashMap<String, String>> vals = strandMap.get(key);
            for (int i = 0; i < vals.size(); i++) {
                HashMap<String, String> val = vals.get(i);
                val.put("ischecked", "false");
                vals.set(i, val);
            }
            strandMap.put(key, vals);
        }
        setData();
    }

    /**
     * Re-ticks the strandMap rows that are saved under the current week and term for each strand,
     * then redraws.
     */
    private void load() {
        String weekPos = edtWeekNum.getText().toString();
        String termPos = spTerm.getText().toString();
        for (String key : strandMap.keySet()) {
            ArrayList<HashMap<String, String>> vals = strandMap.get(key);
            String newkey = weekPos + "-" + termPos + "-" + key;
            if (selectedSubStrandMap.containsKey(newkey)) {
                ArrayList<HashMap<String, String>> selval = selectedSubStrandMap.get(newkey);
                for (HashMap<String, String> val : selval) {

                    for (int i = 0; i < vals.size(); i++) {
                        HashMap<String, String> newval = vals.get(i);
                        // Incoming rows that carry a lesson note identifier, and are still flagged
                        // true, match on the content identifier alone; their note identifier and
                        // classroom are copied onto the curriculum row. Any other saved row must
                        // match on content, indicator, exemplar, activity and core competency
                        // identifiers.
                        if (val.containsKey("Teacher_Lesson_Note_Identifier") &&
                                val.get("Strand_Sub_Strand_Content_Identifier").equalsIgnoreCase(newval.get("Strand_Sub_Strand_Content_Identifier")) &&
                                val.get("ischecked").equalsIgnoreCase("true")) {
                            newval.put("Teacher_Lesson_Note_Identifier", val.get("Teacher_Lesson_Note_Identifier"));
                            newval.put("Classroom_Identifier", val.get("Classroom_Identifier"));
                            newval.put("ischecked", "true");
                        } else if (val.get("Strand_Sub_Strand_Content_Identifier").equalsIgnoreCase(newval.get("Strand_Sub_Strand_Content_Identifier")) &&
                                val.get("Indicator_Examplar_Identifier").equalsIgnoreCase(newval.get("Indicator_Examplar_Identifier")) &&
                                val.get("Indicator_Examplar_Activity_Identifier").equalsIgnoreCase(newval.get("Indicator_Examplar_Activity_Identifier")) &&
                                val.get("Core_Competency_Identifier").equalsIgnoreCase(newval.get("Core_Competency_Identifier"))) {
                            newval.put("ischecked", "true");
                        }
                        vals.set(i, newval);
                    }
                }
            }
            strandMap.put(key, vals);
        }
        setData();
    }

    /**
     * Shows the saved selections read-only, with one page per term. It holds the fragment's own
     * map, not a copy.
     */
    private static class ReviewPageAdapter extends PagerAdapter {

        private Activity act;
        private HashMap<String, ArrayList<HashMap<String, String>>> selectedSubStrandMap;

        public ReviewPageAdapter(Activity act, HashMap<String, ArrayList<HashMap<String, String>>> selectedSubStrandMap) {
            this.act = act;
            this.selectedSubStrandMap = selectedSubStrandMap;
        }

        @Override
        public int getCount() {
            // The page count is fixed at three, matching the three labels set by setTerm.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ScrollView sv = new ScrollView(act);
            sv.setFillViewport(true);
            LinearLayout view = new LinearLayout(act);
            view.setOrientation(LinearLayout.VERTICAL);
            setDataAdap(position + 1, view);
            sv.addView(view);
            container.addView(sv);
            return sv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Term " + (position + 1);
        }

        /**
         * Groups selection keys by their "week-Term n" prefix, so "5-Term 2-Algebra" and "5-Term
         * 2-Geometry" both fall under "5-Term 2". It then draws one block per week of the
         * requested term, listing the sub-strands from all of that week's strands.
         */
        private void setDataAdap(int term, final LinearLayout llayout) {
            LayoutInflater inflater = LayoutInflater.from(act);
            llayout.removeAllViews();
            Set<String> keys = selectedSubStrandMap.keySet();
            HashMap<String, ArrayList<String>> newkey = new HashMap<String, ArrayList<String>>();

            for (String key : keys) {
                String[] indx = key.split("-");
                String search = indx[0] + "-" + indx[1];
                if (newkey.containsKey(search)) {
                    ArrayList<String> val = newkey.get(search);
                    val.add(key);
                    newkey.put(search, val);
                } else {
                    ArrayList<String> val = new ArrayList<>();
                    val.add(key);
                    newkey.put(search, val);
                }
            }

            Set<String> setkey = newkey.keySet();
            List<String> listkey = new ArrayList<>(setkey);
            // Sorts by the week number, parsed as an integer, so week 10 comes after week 9 rather
            // than after week 1.
            Collections.sort(listkey, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    String[] s1Ind = s1.split("-");
                    String[] s2Ind = s2.split("-");
                    return Integer.valueOf(s1Ind[0]).compareTo(Integer.valueOf(s2Ind[0]));
                }
            });

            int i = 0;
            for (String key : listkey) {
                // Only the three terms from setTerm occur, so this text match picks out just the
                // groups belonging to this page's term.
                if (key.contains("Term " + term)) {
                    final View view = inflater.inflate(R.layout.rowedityearlyscheme, llayout, false);
                    view.setTag(i);
                    final ImageView imgCollapse = view.findViewById(R.id.imgcollapse);
                    final TextView tvTitle = view.findViewById(R.id.tvtitle), tvSubStrands = view.findViewById(R.id.tvsubstrands);
                    final LinearLayout llSubStrand = view.findViewById(R.id.lldetail);

                    String[] indx = key.split("-");
                    tvTitle.setText("Week " + indx[0]);
                    tvSubStrands.setVisibility(View.GONE);
                    List<String> subStrands = newkey.get(key);
                    List<String> newsubkey = new ArrayList<>();
                    for (String subStrand : subStrands) {
                        ArrayList<HashMap<String, String>> vals = selectedSubStrandMap.get(subStrand);
                        // A key can map to null only if it is absent; such keys are skipped
                        // instead of failing.
                        if (vals != null) {
                            for (HashMap<String, String> val : vals) {
                                newsubkey.add(val.get("Sub_Strand_Description"));
                            }
                        }
                    }
                    setSubStrandAdap(newsubkey, llSubStrand);
                    i++;
                    imgCollapse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (llSubStrand.getVisibility() == View.GONE) {
                                int indx = Integer.valueOf(view.getTag().toString());
                                Utils.animateViewDown(llSubStrand);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));
                            }else{
                                Utils.animateViewUp(llSubStrand);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
                            }
                        }
                    });
                    llayout.addView(view);
                }
            }
        }

        /**
         * Rows reuse the checked-text layout, but with the check mark drawable removed they appear
         * as plain text labels.
         */
        private void setSubStrandAdap(List<String> vals, final LinearLayout llayout) {
            llayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);
            for (int i = 0; i < vals.size(); i++) {
                final View view = inflater.inflate(R.layout.row_checked_textview, llayout, false);
                view.setTag(i);
                final CheckedTextView chkSubStrand = view.findViewById(R.id.chktext);
                chkSubStrand.setText(vals.get(i));
                chkSubStrand.setCheckMarkDrawable(null);
                llayout.addView(view);
            }
        }
    }
}
