/*
 * Lets a teacher edit the weekly scheme of work for one course and class level. Saved lesson-note
 * rows passed in the arguments are grouped into per-week plans, and the curriculum read from
 * LessonNotesDB is grouped into strand, sub-strand, content-standard and indicator lookups. A
 * five-page ViewPager shows these levels, with a last page for free-text resources; the ticks live
 * in static lists that the static adapter reads and writes. Next stores the current ticks and
 * resources under the typed week, and typing a week that already has a plan loads it back for
 * editing. Submit expands every stored week into content and indicator entries, asks for an
 * approver from the cached signatures, then merges the entries and sends them, with the original
 * lesson-note identifiers, in one PUT request.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.LessonNotesDB;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.restapi.ParseController.HttpMethod;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects arguments holding "listOfScheme", the saved lesson-note rows as a list of string maps,
 * and "resourcesMap", resources text keyed by week; without "listOfScheme" the fragment pops
 * itself off the back stack.
 */
public class UpdateWeeklySchemeOfWork extends BaseFragment {

	/**
	 * Curriculum lookups filled by groupData. They are static so the static ReviewPageAdapter can
	 * read them, which also means every instance shares them; groupData clears them before each
	 * rebuild.
	 */
	private static HashMap<String,ArrayList<HashMap<String,String>>> strandMap = new HashMap<>();
	private static HashMap<String,ArrayList<HashMap<String,String>>> subStrandMap = new HashMap<>();
	private static HashMap<String,ArrayList<HashMap<String,String>>> contentMap = new HashMap<>();
	private static HashMap<String,ArrayList<HashMap<String,String>>> indicatorMap = new HashMap<>();
	/**
	 * Resources text keyed by week-number string; replaced by the map from the arguments, then
	 * updated by saveNext.
	 */
	private static HashMap<String,String> resourcesMap = new HashMap<>();

	/**
	 * The ticks on the pager pages, held as descriptions rather than identifiers. They are static
	 * for the same reason as the maps. loadPrevious swaps in other list objects, so code must read
	 * these fields each time rather than keep a reference to a list.
	 */
	private static List<String> selectedSubStrandlist = new ArrayList<>();
	private static List<String> selectedStrandlist = new ArrayList<>();
	private static List<String> selectedContentlist = new ArrayList<>();
	private static List<String> selectedIndicatorlist = new ArrayList<>();
	/**
	 * Text of the Resources page for the selection being edited; the page's text watcher writes it
	 * on every keystroke.
	 */
	private static String strResource;
	private String classLevelName,courseName,termID;
	private String courseID;
	private String teacherID;
	private TextView tvCourse,tvLevelName;
	/**
	 * Curriculum rows for this course and level, read from LessonNotesDB; groupData indexes only
	 * this list.
	 */
	private ArrayList<HashMap<String,String>> listOfScheme = new ArrayList<>();
	private ArrayList<HashMap<String,String>> selectedClassroom = new ArrayList<>();
	/**
	 * Full approver entries from the signature cache. listSignatures holds the Name of each entry
	 * in the same order, so the dialog turns a chosen name into an index into this list.
	 */
	private ArrayList<HashMap<String, String>> listOfSignatures = new ArrayList<>();

	/**
	 * One-element JSON array with the classroom identifier of the last saved row, sent as
	 * Classroom_Identifier.
	 */
	private JSONArray classroomArray;
	private UserPreference pref;
	/**
	 * Flat list built by submit, one object per matched week, content standard and indicator;
	 * callAPI merges it.
	 */
	private ArrayList<JSONObject> objList = new ArrayList<>();

	/**
	 * Week-number text mapped to a plan whose keys lStrand, lSubStrand, lContent and lIndicator
	 * hold description lists. Keys are the raw strings, so "3" and "03" are different weeks.
	 */
	private HashMap<String, HashMap<String,List<String>>> selectedPlan = new HashMap<>();
	private ReviewPageAdapter reviewPageAdapter;
	private ViewPager vpReview;
	private EditText edtWeekNum;
	/**
	 * User_Identifier of the approver picked in the dialog, sent as a URL parameter.
	 */
	private String strApproverID;
	/**
	 * The saved lesson-note rows from the arguments; callAPI sends each row's identifiers again.
	 */
	private ArrayList<HashMap<String, String>> subStrandlist = new ArrayList<>();

	private LessonNotesDB lessonNotesDB;
	private List<String> listSignatures = new ArrayList<>();

	/**
	 * "Staff" or "Teacher", set with staffTeacherID from the chosen approver's entry; it decides
	 * whether the URL gets staff_id or teacher_id.
	 */
	private String staffTeacher = "";
	private String staffTeacherID = "";
	/**
	 * Week whose saved plan is in the selection lists, or null when they hold the teacher's own
	 * unsaved ticks; loadPrevious uses it to decide whether to stash or restore.
	 */
	private String loadedWeek;
	/**
	 * The unsaved selection and resources that loading a saved week replaced. They are put back
	 * when the week number moves on to one that is not saved, as 1 does on the way to 12.
	 */
	private List<String> keptStrandlist, keptSubStrandlist, keptContentlist, keptIndicatorlist;
	private String keptResource;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.weeklyschemeofwork, container, false);
		setTitle("Update Weekly Scheme Of Work");
		pref = new UserPreference(getActivity());

		// setInitialData runs before initUI because initUI writes courseName and classLevelName
		// into the header, and the adapter reads the maps that groupData fills. Clearing the
		// arguments means a later onCreateView on this same instance finds no key and pops the
		// back stack.
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey("listOfScheme")) {
			setInitialData(bundle);
			bundle.clear();
		}else {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		
		initUI(rootview);
		// Fills the approver lists now, so the dialog that submit opens has names to offer.
		getAuthorisedSignature();
		return rootview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so lessonNotesDB exists by the time setInitialData
		// asks it for curriculum rows. The scheme is loaded into the database only when
		// hasLoadedLesson reports it absent.
		lessonNotesDB = new LessonNotesDB(getActivity());
		if (!lessonNotesDB.hasLoadedLesson()) {
			lessonNotesDB.loadSchemeOfLearning();
		}
	}

	/**
	 * Binds the header, pager, buttons and week field; it depends on setInitialData having set the
	 * course and level names.
	 */
	private void initUI(View rootview) {
		edtWeekNum = (EditText) rootview.findViewById(R.id.edtweek);

		tvCourse = (TextView) rootview.findViewById(R.id.tvcourse);
		tvLevelName = (TextView) rootview.findViewById(R.id.tvlevelname);

		tvCourse.setText(courseName);
		tvLevelName.setText(classLevelName);

		vpReview = (ViewPager) rootview.findViewById(R.id.pagelist);
		PagerTabStrip pts = (PagerTabStrip) vpReview.findViewById(R.id.pager_header);
		pts.setTabIndicatorColor(getResources().getColor(R.color.head_bottom_blue_color));

		reviewPageAdapter = new ReviewPageAdapter(getActivity());
		vpReview.setAdapter(reviewPageAdapter);

		rootview.findViewById(R.id.btnnext).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Next needs a week number because saveNext files the selection under the typed
				// text.
				if (edtWeekNum.getText().toString().trim().length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.enter_week_number));
					edtWeekNum.requestFocus();
				}else {
					saveNext();
				}
			}
		});
		rootview.findViewById(R.id.btnsubmit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no stored plan and no week number there is nothing to send. When a week is
				// typed, the current ticks are saved under it first so they are included. With
				// plans stored and no week, only the stored plans are submitted and any unsaved
				// ticks are left out.
				if (selectedPlan.size() == 0) {
					if (edtWeekNum.getText().toString().trim().length() > 0) {
						saveNext();
						submit();
					}else {
						Utils.showToast(getActivity(), "Please Save At Least One Plan");
					}
				}else {
					if (edtWeekNum.getText().toString().trim().length() > 0) {
						saveNext();
						submit();
					}else {
						submit();
					}
				}
			}
		});
		edtWeekNum.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only nonblank text triggers a lookup, so blanking the field, as saveNext does,
				// leaves the selection alone. The check trims, but loadPrevious looks up the
				// untrimmed text.
				if (edtWeekNum.getText().toString().trim().length() > 0) {
					loadPrevious();	
				}
			}
		});
		vpReview.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				// Rebuilding once a swipe settles lets the Sub-Strand, Content and Indicator pages
				// list only the children of what was ticked on the page before.
				if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							reviewPageAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
	}

	private void setInitialData(Bundle bundle) {
		listOfScheme.clear();
		subStrandlist = (ArrayList<HashMap<String, String>>) bundle.getSerializable("listOfScheme");
		resourcesMap = (HashMap<String, String>) bundle.getSerializable("resourcesMap");

		selectedPlan.clear();
		selectedStrandlist.clear();
		selectedSubStrandlist.clear();
		selectedContentlist.clear();
		selectedIndicatorlist.clear();
		strResource = "";

		// Stays "0" only when no row is read, and that value is then sent as the classroom.
		String classroomID = "0";
		// Each saved row is one content standard of one week, with its indicators inside the JSON
		// string Teacher_Lesson_Note_Attributes. Rows of the same week merge without duplicates:
		// rows for week "2" with strands A and A and contents C1 and C2 give lStrand [A] and
		// lContent [C1, C2]. A row that throws is dropped from the point of the throw, and the
		// header fields keep the values of the last row read.
		for (HashMap<String, String> map : subStrandlist) {
			try {
				String weekNumber = map.get("Classroom_Lesson_Week_Number");
				map.put("ischecked", "true");

				classLevelName = map.get("Level_Name");
				courseName = map.get("GES_Curriculum_Name");
				courseID = map.get("Course_Identifier");
				termID = map.get("School_Term_Identifier");
				classroomID = map.get("Classroom_Identifier");
				teacherID = map.get("Teacher_Identifier");

				JSONArray subGridItems = new JSONArray(map.get("Teacher_Lesson_Note_Attributes"));

				if (selectedPlan.containsKey(weekNumber)) {
					HashMap<String,List<String>> plan = selectedPlan.get(weekNumber);
					List<String> lStrand = new ArrayList<>(plan.get("lStrand"));
					List<String> lSubStrand = new ArrayList<>(plan.get("lSubStrand"));
					List<String> listContent = new ArrayList<>(plan.get("lContent"));
					List<String> listIndicator = new ArrayList<>(plan.get("lIndicator"));

					if (!lStrand.contains(map.get("Strand_Description"))) {
						lStrand.add(map.get("Strand_Description"));
					}
					if (!lSubStrand.contains(map.get("Sub_Strand_Description"))) {
						lSubStrand.add(map.get("Sub_Strand_Description"));
					}
					if (!listContent.contains(map.get("Content_Standard_Description"))) {
						listContent.add(map.get("Content_Standard_Description"));
					}
					if (subGridItems.length() > 0) {
						for (int i = 0; i < subGridItems.length(); i++) {
							String indicatorName = subGridItems.getJSONObject(i).getString("Lesson_Note_Attribute_Description");

							if (!listIndicator.contains(indicatorName)) {
								listIndicator.add(indicatorName);
							}
						}
					}
					plan.put("lStrand", lStrand);
					plan.put("lSubStrand",lSubStrand);
					plan.put("lContent", listContent);
					plan.put("lIndicator", listIndicator);

					selectedPlan.put(weekNumber, plan);
				}else {
					HashMap<String, List<String>> plan = new HashMap<>();
					List<String> lStrand = new ArrayList<>();
					List<String> lSubStrand = new ArrayList<>();
					List<String> listContent = new ArrayList<>();
					List<String> listIndicator = new ArrayList<>();

					lStrand.add(map.get("Strand_Description"));
					lSubStrand.add(map.get("Sub_Strand_Description"));
					listContent.add(map.get("Content_Standard_Description"));
					// For a week seen for the first time, indicators are added without a duplicate
					// check, so a name repeated within one row's attribute array appears twice.
					if (subGridItems.length() > 0) {
						for (int i = 0; i < subGridItems.length(); i++) {
							String indicatorName = subGridItems.getJSONObject(i).getString("Lesson_Note_Attribute_Description");
							listIndicator.add(indicatorName);
						}
					}

					plan.put("lStrand", lStrand);
					plan.put("lSubStrand",lSubStrand);
					plan.put("lContent", listContent);
					plan.put("lIndicator", listIndicator);

					selectedPlan.put(weekNumber, plan);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// The classroom of the last row read stands for every week. If the identifier does not
			// parse or the database read fails, the catch shows an alert and listOfScheme stays
			// empty from the clear above, so every page but Resources stays blank.
			classroomArray = new JSONArray();
			classroomArray.put(Integer.valueOf(classroomID));
			listOfScheme = lessonNotesDB.getLessonNoteList(classLevelName, courseName);
		} catch (Exception e) {
			e.printStackTrace();
			displayErrorAlert("Sorry, Could not read file");
		}

		// The rename comes after the database lookup, so the lookup uses the saved level name
		// while the header shows the "Basic" form; for example, "Primary 4" becomes "Basic 4".
		if (classLevelName.contains("Primary")) {
			classLevelName = classLevelName.replace("Primary", "Basic");
		}

		groupData();
	}

	/**
	 * Indexes listOfScheme four ways: strand to sub-strand rows, sub-strand to its rows,
	 * sub-strand to content-standard rows, and content standard to indicator rows. A key seen for
	 * the first time always gets its row; later rows join its list only when Utils.isFound returns
	 * false for them. HashMap key order decides the order of strands on the first page.
	 */
	private void groupData() {
		strandMap.clear();
		subStrandMap.clear();
		contentMap.clear();
		indicatorMap.clear();

		for (HashMap<String, String> map : listOfScheme) {

			//Strand Map
			if (strandMap.containsKey(map.get("Strand_Description"))) {
				ArrayList<HashMap<String, String>> list = strandMap.get(map.get("Strand_Description"));

				if (!Utils.isFound(map.get("Sub_Strand_Description"), list, "Sub_Strand_Description")) {
					list.add(map);
				}

				strandMap.put(map.get("Strand_Description"), list);
			}else {
				ArrayList<HashMap<String, String>> list = new ArrayList<>();
				list.add(map);

				strandMap.put(map.get("Strand_Description"), list);
			}

			//Sub Strand Map
			if (subStrandMap.containsKey(map.get("Sub_Strand_Description"))) {
				ArrayList<HashMap<String, String>> list = subStrandMap.get(map.get("Sub_Strand_Description"));

				if (!Utils.isFound(map.get("Sub_Strand_Description"), list, "Sub_Strand_Description")) {
					list.add(map);
				}

				subStrandMap.put(map.get("Sub_Strand_Description"), list);
			}else {
				ArrayList<HashMap<String, String>> list = new ArrayList<>();
				list.add(map);

				subStrandMap.put(map.get("Sub_Strand_Description"), list);
			}

			//Content Map
			if (contentMap.containsKey(map.get("Sub_Strand_Description"))) {
				ArrayList<HashMap<String, String>> list = contentMap.get(map.get("Sub_Strand_Description"));

				if (!Utils.isFound(map.get("Content_Standard_Description"), list, "Content_Standard_Description")) {
					list.add(map);
				}

				contentMap.put(map.get("Sub_Strand_Description"), list);
			}else {
				ArrayList<HashMap<String, String>> list = new ArrayList<>();
				list.add(map);

				contentMap.put(map.get("Sub_Strand_Description"), list);
			}

			//Indicators Map
			if (indicatorMap.containsKey(map.get("Content_Standard_Description"))) {
				ArrayList<HashMap<String, String>> list = indicatorMap.get(map.get("Content_Standard_Description"));

				if (!Utils.isFound(map.get("Indicator_Examplar_Description"), list, "Indicator_Examplar_Description")) {
					list.add(map);
				}

				indicatorMap.put(map.get("Content_Standard_Description"), list);
			}else {
				ArrayList<HashMap<String, String>> list = new ArrayList<>();
				list.add(map);

				indicatorMap.put(map.get("Content_Standard_Description"), list);
			}
		}
	}

	private void saveNext() {
		// The text is read untrimmed, so the week key is exactly what was typed.
		String weekNum = edtWeekNum.getText().toString();
		HashMap<String,List<String>> plan = new HashMap<>();
		
		// Copies are needed because clearSelection below empties the live lists, which would
		// otherwise empty the stored plan too. Saving a week that already has a plan replaces its
		// plan and its resources rather than merging them.
		List<String> lStrand = new ArrayList<>(selectedStrandlist);
		List<String> lSubStrand = new ArrayList<>(selectedSubStrandlist);
		List<String> listContent = new ArrayList<>(selectedContentlist);
		List<String> listIndicator = new ArrayList<>(selectedIndicatorlist);
		
		plan.put("lStrand", lStrand);
		plan.put("lSubStrand",lSubStrand);
		plan.put("lContent", listContent);
		plan.put("lIndicator", listIndicator);
		
		selectedPlan.put(weekNum, plan);
		
		resourcesMap.put(weekNum, strResource);
		
		// The selection is cleared before the field is blanked. The blank text fires the watcher,
		// which does nothing for empty text, so the cleared selection carries over to the next
		// week.
		clearSelection();
		
		edtWeekNum.setText("");

		// Marks unsent edits for MainActivity; the success callback in callAPI resets it.
		MainActivity.hasMadeChanges = true;
	}
	
	/**
	 * Runs on every edit of the week field. Typing "12" first tries week "1" and then "12",
	 * loading whichever already has a saved plan. A week with no plan leaves the current
	 * selections as they are, unless they were loaded from another week; then the unsaved
	 * selections that the load replaced are put back, so what was ticked for week 12 is not lost.
	 */
	private void loadPrevious() {
		String weekNum = edtWeekNum.getText().toString();
		
		if (selectedPlan.containsKey(weekNum)) {
			// Stash only on the first load in a row. When moving from one saved week to another,
			// the lists in hand are the earlier load's copies, and stashing them would lose the
			// teacher's own ticks.
			if (loadedWeek == null) {
				// The stash keeps the list objects themselves. The fields are then pointed at
				// fresh copies, so editing a loaded week changes neither the stash nor
				// selectedPlan until Next saves it.
				keptStrandlist = selectedStrandlist;
				keptSubStrandlist = selectedSubStrandlist;
				keptContentlist = selectedContentlist;
				keptIndicatorlist = selectedIndicatorlist;
				keptResource = strResource;
			}
			HashMap<String,List<String>> plan = selectedPlan.get(weekNum);
			
			selectedStrandlist = new ArrayList<>(plan.get("lStrand")); 
			selectedSubStrandlist = new ArrayList<>(plan.get("lSubStrand"));
			selectedContentlist = new ArrayList<>(plan.get("lContent"));
			selectedIndicatorlist = new ArrayList<>(plan.get("lIndicator"));
			
			strResource = getText(resourcesMap.get(weekNum));
			loadedWeek = weekNum;
			
			// Going back to the Strand page and rebuilding shows the swapped selection, because
			// each page is built from the lists when it is created.
			vpReview.setCurrentItem(0,true);
			reviewPageAdapter.notifyDataSetChanged();
		} else if (loadedWeek != null) {
			selectedStrandlist = keptStrandlist;
			selectedSubStrandlist = keptSubStrandlist;
			selectedContentlist = keptContentlist;
			selectedIndicatorlist = keptIndicatorlist;
			strResource = keptResource;
			loadedWeek = null;
			vpReview.setCurrentItem(0, true);
			reviewPageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Empties the lists in place, so after a load it empties the copies and not the stored plan.
	 * loadedWeek is reset so that the next load stashes afresh.
	 */
	private void clearSelection() {
		selectedStrandlist.clear();
		selectedSubStrandlist.clear();
		selectedContentlist.clear();
		selectedIndicatorlist.clear();
		strResource = "";
		loadedWeek = null;
		vpReview.setCurrentItem(0, true);
		reviewPageAdapter.notifyDataSetChanged();
	}
	
	private void submit() {
		try {
			// Weeks come in HashMap key order, not numeric order. A week that fails a check stops
			// the whole submit with a toast, and nothing is sent.
			Set<String> key = selectedPlan.keySet();
			objList.clear();
			
			for (String string : key) {
				HashMap<String,List<String>> plan = selectedPlan.get(string);
				
				List<String> listContent = new ArrayList<>(plan.get("lContent"));
				List<String> listIndicator = new ArrayList<>(plan.get("lIndicator"));
				
				// Indicators are checked before content, so a week with neither reports the
				// indicator message.
				if (listIndicator.size() == 0) {
					Utils.showToast(getActivity(), "Select At Least One Indicator for Week "+string);
					return;
				}
				if (listContent.size() == 0) {
					Utils.showToast(getActivity(), "Select At Least One Content Standard for Week "+string);
					return;
				}
				
				// Only content standards and indicators reach the request; strands and sub-strands
				// only narrow what the pages list. For content C1 whose indicatorMap rows are I1,
				// I2 and I3, with I1 and I3 selected, the week gets two objects. A content name
				// with no entry in indicatorMap makes the loop throw, and the catch then ends
				// submit without opening the dialog.
				for (String contentName : listContent) {
					ArrayList<HashMap<String, String>> indicatorList = indicatorMap.get(contentName);
					
					for (HashMap<String, String> map : indicatorList) {
						for (String indicatorName : listIndicator) {
							JSONObject obj = new JSONObject();
							// Names are compared ignoring case, so a selected description that
							// differs only in case still matches.
							if (indicatorName.equalsIgnoreCase(map.get("Indicator_Examplar_Description"))) {
								obj.put("Week", string);
								// Term_Number is always 1 here. The identifiers are parsed to
								// integers, and one that is not numeric throws into the catch.
								obj.put("Term_Number", 1);
								obj.put("Strand_Sub_Strand_Content_Identifier", Integer.valueOf(map.get("Strand_Sub_Strand_Content_Identifier")));
								obj.put("Indicator_Examplar_Identifier",Integer.valueOf(map.get("Indicator_Examplar_Identifier")));
								obj.put("Resources", resourcesMap.get(string));
								objList.add(obj);
							}
						}
					}
				}
			}
			// The request is sent only from the dialog's OK handler, after an approver is chosen.
			selectAuthorizedSign();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void callAPI() {
		try {
			JSONArray aObjects = new JSONArray();
			JSONObject obj = new JSONObject();
			
			// Merge entries sharing week and content identifier into one object with an indicator list
			for (JSONObject json : objList) {
				// Example: entries (week 3, content 10, indicator 100), (3, 10, 101) and (3, 11,
				// 102) become two objects, one for content 10 with identifiers [100, 101] and one
				// for content 11 with [102]. The comparisons use string forms, so the integer
				// values are compared by their text.
				if (aObjects.length() > 0) {
					boolean found = false;
					for (int i = 0; i < aObjects.length(); i++) {
						JSONObject json2 = aObjects.getJSONObject(i);
						
						if (json2.getString("Week").equalsIgnoreCase(json.getString("Week"))) {
							if (json2.getString("Strand_Sub_Strand_Content_Identifier").equalsIgnoreCase(json.getString("Strand_Sub_Strand_Content_Identifier"))) {
								// A repeated indicator for the same week and content is not
								// appended again, but it still counts as found, so no second
								// object is made for it.
								if (!json2.getString("Indicator_Examplar_Identifier").equalsIgnoreCase(json.getString("Indicator_Examplar_Identifier"))) {
									if (json2.has("Indicator_Examplar_Identifiers")) {
										json2.getJSONArray("Indicator_Examplar_Identifiers").put(Integer.valueOf(json.getString("Indicator_Examplar_Identifier")));
									}else {
										JSONArray jArray = new JSONArray();
										jArray.put(Integer.valueOf(json.getString("Indicator_Examplar_Identifier")));
										json2.put("Indicator_Examplar_Identifiers", jArray); 
									}
								}
								found = true;
							}
						}
					}
					// The first entry for a week and content keeps its own fields and gains a
					// one-element identifier array; the empty-list branch below does the same for
					// the very first entry.
					if (!found) {
						JSONArray jArray = new JSONArray();
						jArray.put(Integer.valueOf(json.getString("Indicator_Examplar_Identifier")));
						
						json.put("Indicator_Examplar_Identifiers", jArray);
						aObjects.put(json);
					}
				}else {
					JSONArray jArray = new JSONArray();
					jArray.put(Integer.valueOf(json.getString("Indicator_Examplar_Identifier")));
					json.put("Indicator_Examplar_Identifiers", jArray);
					
					aObjects.put(json);
				}
			}

			// Every saved row from the arguments is sent again as its own object, carrying its
			// Teacher_Lesson_Note_Identifier and, when nonblank, its single indicator identifier.
			// These objects follow the merged entries in Lesson_Notes.
			for (HashMap<String, String> map : subStrandlist) {
				JSONObject object = new JSONObject();
				JSONArray jsonArray = new JSONArray();
				JSONArray jsonArray2 = new JSONArray();

				jsonArray.put(Integer.valueOf(map.get("Teacher_Lesson_Note_Identifier")));
				if (getText(map.get("Indicator_Examplar_Identifier")).trim().length() > 0) {
					jsonArray2.put(Integer.valueOf(map.get("Indicator_Examplar_Identifier")));
				}	
				object.put("Teacher_Lesson_Note_Identifiers", jsonArray);
				object.put("Indicator_Examplar_Identifiers", jsonArray2);

				aObjects.put(object);
			}
			
			// A null or non-numeric course, term or teacher identifier throws here, and the catch
			// ends the call without a request.
			obj.put("Course_Identifier", Integer.valueOf(courseID));
			obj.put("School_Term_Identifier", Integer.valueOf(termID));
			obj.put("Teacher_Identifier", Integer.valueOf(teacherID));
			obj.put("Classroom_Identifier", classroomArray);
			obj.put("Created_By", pref.getName());
			obj.put("Created_Datetime", Utils.getCurrentTimeAndDate2());
			obj.put("Lesson_Notes", aObjects);

			HashMap<String, String> hashMap = new HashMap<>();

			// The approver and the staff or teacher identifier chosen in the dialog go in the
			// query string; the body carries the lesson notes.
			String url = Constant.URL+"update_weekly_scheme_of_work?approver_user_id="+strApproverID+"&"+userActivityLogUrl(pref.getUserId(), "Classroom Management", "Update Weekly Scheme Of Work");

			if (staffTeacher.equalsIgnoreCase("Staff")) {
				url = url+"&staff_id="+staffTeacherID;
			}else {
				url = url+"&teacher_id="+staffTeacherID;
			}

			hashMap.put("url", url);
			hashMap.put("body", obj.toString());
			
			// ParseController runs the PUT with a loading message and reports through one of the
			// two callbacks.
			new ParseController(getActivity(), HttpMethod.PUT, hashMap, true, getString(R.string.loading),
					new AsyncTaskCompleteListener() {
						
						@Override
						public void onSuccess(String result) {
							String message = result;
							displaySuccessAlert(message);
							// Pops two entries off the back stack, then clears hasMadeChanges
							// because the edits have been sent.
							getActivity().getSupportFragmentManager().popBackStack();
							getActivity().getSupportFragmentManager().popBackStack();

							MainActivity.hasMadeChanges = false;
						}
						
						@Override
						public void onFailed(String result) {
							String message = result;
							// On failure nothing is popped, so the stored plans remain and submit
							// can be tried again.
							displayErrorAlert(message);
						}
					});
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	private void getAuthorisedSignature() {
		listOfSignatures.clear();
		listSignatures.clear();
		try {

			// Cached signature list from preferences. Text that is not a JSON array throws and
			// leaves both lists empty.
			JSONArray array = new JSONArray(pref.getSignatureCache());
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					HashMap<String, String> map = new HashMap<>();
					JSONObject object = array.getJSONObject(i);
					// A key missing from any entry makes getString throw. The catch then skips the
					// remaining entries and the name list, so the dialog has no names to offer.
					map.put("Name", object.getString("Name"));
					map.put("Grade_Level", object.getString("Grade_Level"));
					map.put("Authorized_Signature_Identifier",
							object.getString("Authorized_Signature_Identifier"));
					map.put("Branch_Identifier", object.getString("Branch_Identifier"));
					map.put("User_Identifier", object.getString("User_Identifier"));

					map.put("Teacher_Identifier", object.getString("Teacher_Identifier"));
					map.put("Staff_Identifier", object.getString("Staff_Identifier"));

					listOfSignatures.add(map);
				}
				// Filtering replaces listOfSignatures before the names are copied, which keeps the
				// two lists in the same order.
				if (listOfSignatures.size() > 0) {
					if (!SchoolBranch.hasAllBranches) {
						listOfSignatures = new ArrayList<>(SchoolBranch.filterBranch(listOfSignatures));
					}
					for (HashMap<String, String> map : listOfSignatures) {
						listSignatures.add(map.get("Name"));
					}
				}
			} else {
				// An empty cached array gives a toast, and the dialog later has nothing to match.
				Utils.showToast(getActivity(), getString(R.string.fail_record));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void selectAuthorizedSign() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dynamicdialog);
		// The dropdown offers listSignatures; whatever is typed must still match one of those
		// names exactly.
		final AutoCompleteTextView spAuthorise = (AutoCompleteTextView) dialog.findViewById(R.id.spdropdown);
		final ImageView imgDropdown = (ImageView) dialog.findViewById(R.id.imgdropdown);

		spAuthorise.setHint(getString(R.string.enter) + " " + getString(R.string.approversignature));

		// Reset each time the dialog opens. If the typed text matches no listed name, OK sends
		// nothing and the dialog stays open.
		strApproverID = "";
		setDropdownFilter(spAuthorise, imgDropdown, listSignatures);

		dialog.findViewById(R.id.btnok).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.hideSoftKeyboard(getActivity(), v);

				// Only an exact match of a listed name is accepted. When names repeat, indexOf
				// picks the first entry.
				if (listSignatures.contains(spAuthorise.getText().toString())) {
					int pos = listSignatures.indexOf(spAuthorise.getText().toString());
					strApproverID = listOfSignatures.get(pos).get("User_Identifier");

					// A nonblank Staff_Identifier takes precedence; otherwise Teacher_Identifier
					// is used, and staffTeacher records which one, for the URL built in callAPI.
					if (getText(listOfSignatures.get(pos).get("Staff_Identifier")).trim().length() > 0) {
						staffTeacherID = listOfSignatures.get(pos).get("Staff_Identifier");
						staffTeacher = "Staff";
					} else {
						staffTeacherID = listOfSignatures.get(pos).get("Teacher_Identifier");
						staffTeacher = "Teacher";
					}
				} else {
					Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.approversignature));
					return;
				}

				// The dialog closes before the request starts; callAPI reads strApproverID and
				// staffTeacherID set just above.
				dialog.dismiss();
				callAPI();
			}
		});
		dialog.show();
		// The size is set after show so that the dialog spans the screen width.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The static lists outlive this fragment; clearing them keeps the next instance from
		// starting with these ticks.
		selectedStrandlist.clear();
		selectedSubStrandlist.clear();
		selectedContentlist.clear();
		selectedIndicatorlist.clear();

		reviewPageAdapter.notifyDataSetChanged();
	}

	/**
	 * Being static, the adapter holds no fragment reference and reads the outer class's static
	 * maps and lists directly; its pages are rebuilt from them rather than kept.
	 */
	private static class ReviewPageAdapter extends PagerAdapter {
		
		private Activity activity;
		
		public ReviewPageAdapter(Activity activity) {
			this.activity = activity;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each call builds a page from scratch from the current lists, so a recreated page
			// always reflects the latest ticks.
			ScrollView scrollView = new ScrollView(this.activity);
			scrollView.setFillViewport(true);
			
			LinearLayout layout = new LinearLayout(this.activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			switch (position) {
			case 0: setStrandAdap(this.activity, layout); break;
			case 1: setSubStrandAdap(layout); break;
			case 2: setContentAdap(layout); break;
			case 3: setIndicatorMap(layout); break;
			case 4: setResourceMap(layout); break;

			default:
				break;
			}
			
			scrollView.addView(layout);
			container.addView(scrollView);
			return scrollView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the ScrollView that instantiateItem returned for this position.
			container.removeView((ScrollView)object);
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			// Must match the five cases in instantiateItem and getPageTitle.
			return 5;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0: return "Strand";
			case 1: return "Sub - Strand";
			case 2: return "Content Standards";
			case 3: return "Indicators";
			case 4: return "Resources";

			default: break;
			}
			return "";
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged destroy and recreate all live pages,
			// which is how the pages pick up changed selections.
			return POSITION_NONE;
		}
		
		private void setStrandAdap(Activity activity,LinearLayout layout){
			layout.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(activity);
			// Every strand in the curriculum is listed, in HashMap key order, not only the
			// selected ones.
			Set<String> strandList = strandMap.keySet();
			
			for (final String string : strandList) {
				View rowView = inflater.inflate(R.layout.row_checked_textview, layout, false);
				final CheckedTextView chkStrand = (CheckedTextView) rowView.findViewById(R.id.chktext);
				
				chkStrand.setText(string);
				
				if (selectedStrandlist.contains(string)) {
					chkStrand.setChecked(true);
				}else {
					chkStrand.setChecked(false);
				}
				chkStrand.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// CheckedTextView does not toggle itself on click, so the handler flips
						// the check and the list together. Unchecking a strand removes its
						// sub-strands, their content standards and those standards' indicators.
						if (chkStrand.isChecked()) {
							chkStrand.setChecked(false);
							selectedStrandlist.remove(string);
							ArrayList<HashMap<String, String>> list = strandMap.get(string);
							
							if (list != null) {
								for (int j = 0; j < list.size(); j++) {
									HashMap<String, String> subStrandmap = list.get(j);
									selectedSubStrandlist.remove(subStrandmap.get("Sub_Strand_Description"));
									ArrayList<HashMap<String, String>> contents = contentMap.get(subStrandmap.get("Sub_Strand_Description"));
									if (contents != null) {
										for (HashMap<String, String> contentmap : contents) {
											selectedContentlist.remove(contentmap.get("Content_Standard_Description"));
											ArrayList<HashMap<String, String>> indicators = indicatorMap.get(contentmap.get("Content_Standard_Description"));
											if (indicators != null) {
												for (HashMap<String, String> indicatormap : indicators) {
													selectedIndicatorlist.remove(indicatormap.get("Indicator_Examplar_Description"));
												}
											}
										}
									}
								}
							}
						}else {
							chkStrand.setChecked(true);
							// Checking adds only the strand; its sub-strands are ticked on the
							// next page.
							if (!selectedStrandlist.contains(string)) {
								selectedStrandlist.add(string);
							}
						}
					}
				});
				layout.addView(rowView);
			}
		}

		private void setSubStrandAdap(LinearLayout layout) {
			layout.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(activity);
			// Only selected strands get a group, so this page stays empty until a strand is ticked
			// and the pager rebuilds.
			if (selectedStrandlist.size() > 0) {
				for (final String strName : selectedStrandlist) {
					final View rowEditView = inflater.inflate(R.layout.rowedityearlyscheme, layout, false);
					rowEditView.setTag(0);
					final ImageView imgCollapse = (ImageView) rowEditView.findViewById(R.id.imgcollapse);
					TextView tvTitle = (TextView) rowEditView.findViewById(R.id.tvtitle);
					final TextView tvSubStrand = (TextView) rowEditView.findViewById(R.id.tvsubstrands);
					final LinearLayout detailList = (LinearLayout) rowEditView.findViewById(R.id.lldetail);

					tvTitle.setText("Strands: "+strName);

					imgCollapse.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// A collapsed detail list expands with an animation and swaps the
							// icon; an expanded one collapses the same way.
							if (detailList.getVisibility() == View.GONE) {
								int tag = (Integer) rowEditView.getTag();
								Utils.animateViewDown(detailList);
								imgCollapse.setImageDrawable(activity.getResources().getDrawable(R.drawable.blue_down));
								tvSubStrand.setVisibility(View.VISIBLE);
							}else {
								Utils.animateViewUp(detailList);
								imgCollapse.setImageDrawable(activity.getResources().getDrawable(R.drawable.blue_next));
								tvSubStrand.setVisibility(View.GONE);
							}
						}
					});

					// The strand's rows in strandMap give one checkbox per sub-strand.
					ArrayList<HashMap<String, String>> list = strandMap.get(strName);

					detailList.removeAllViews();
					if (list != null) {
						for (int j = 0; j < list.size(); j++) {
							final int pos = j;
							final View itemView = inflater.inflate(R.layout.row_checked_textview, layout, false);
							// The tag holds the row's index in list, and the click handler reads
							// it back to find the row.
							itemView.setTag(pos);

							final HashMap<String, String> subStrandmap = list.get(j);
							final CheckedTextView chkSubStrand = (CheckedTextView) itemView.findViewById(R.id.chktext);
							chkSubStrand.setText(subStrandmap.get("Sub_Strand_Description"));

							if (selectedSubStrandlist.contains(subStrandmap.get("Sub_Strand_Description"))) {
								chkSubStrand.setChecked(true);
							}else {
								chkSubStrand.setChecked(false);
							}

							chkSubStrand.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									int position = (Integer) itemView.getTag();
									HashMap<String, String> map = list.get(position);

									// Unchecking drops the sub-strand and its content standards;
									// unlike the strand page, it leaves their indicators selected.
									if (chkSubStrand.isChecked()) {
										chkSubStrand.setChecked(false);
										selectedSubStrandlist.remove(map.get("Sub_Strand_Description"));
										ArrayList<HashMap<String, String>> list = contentMap.get(map.get("Sub_Strand_Description"));
										if (list != null) {
											for (int j = 0; j < list.size(); j++) {
												HashMap<String, String> subStrandmap = list.get(j);
												selectedContentlist.remove(subStrandmap.get("Content_Standard_Description"));
											}
										}
									}else {
										chkSubStrand.setChecked(true);
										if (!selectedSubStrandlist.contains(map.get("Sub_Strand_Description"))) {
											selectedSubStrandlist.add(map.get("Sub_Strand_Description"));
										}
									}
								}
							});
							detailList.addView(itemView);
						}
					}
					layout.addView(rowEditView);
				}
			}
		}
		private void setContentAdap(LinearLayout layout){
			layout.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(activity);
			// One group per selected sub-strand, listing its content standards from contentMap.
			if (selectedSubStrandlist.size() > 0) {
				for (final String substrandName : selectedSubStrandlist) {
					final View rowEditView = inflater.inflate(R.layout.rowedityearlyscheme, layout, false);
					rowEditView.setTag(0);
					final ImageView imgCollapse = (ImageView) rowEditView.findViewById(R.id.imgcollapse);
					TextView tvTitle = (TextView) rowEditView.findViewById(R.id.tvtitle);
					final TextView tvContent = (TextView) rowEditView.findViewById(R.id.tvsubstrands);
					final LinearLayout detailList = (LinearLayout) rowEditView.findViewById(R.id.lldetail);

					tvTitle.setText("Sub - Strands: "+substrandName);
					tvContent.setText("Content Standards");

					imgCollapse.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (detailList.getVisibility() == View.GONE) {
								int tag = (Integer) rowEditView.getTag();
								Utils.animateViewDown(detailList);
								imgCollapse.setImageDrawable(activity.getResources().getDrawable(R.drawable.blue_down));
								tvContent.setVisibility(View.VISIBLE);
							}else {
								Utils.animateViewUp(detailList);
								imgCollapse.setImageDrawable(activity.getResources().getDrawable(R.drawable.blue_next));
								tvContent.setVisibility(View.GONE);
							}
						}
					});

					ArrayList<HashMap<String, String>> list = contentMap.get(substrandName);

					detailList.removeAllViews();
					if (list != null) {
						for (int j = 0; j < list.size(); j++) {
							final int pos = j;
							final View itemView = inflater.inflate(R.layout.row_checked_textview, layout, false);
							itemView.setTag(pos);

							final HashMap<String, String> subStrandmap = list.get(j);
							final CheckedTextView chkContent = (CheckedTextView) itemView.findViewById(R.id.chktext);
							chkContent.setText(subStrandmap.get("Content_Standard_Description"));

							if (selectedContentlist.contains(subStrandmap.get("Content_Standard_Description"))) {
								chkContent.setChecked(true);
							}else {
								chkContent.setChecked(false);
							}

							chkContent.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									int position = (Integer) itemView.getTag();
									HashMap<String, String> map = list.get(position);

									// Unchecking drops the content standard and every indicator
									// listed under it in indicatorMap.
									if (chkContent.isChecked()) {
										chkContent.setChecked(false);
										selectedContentlist.remove(map.get("Content_Standard_Description"));
										ArrayList<HashMap<String, String>> list = indicatorMap.get(map.get("Content_Standard_Description"));
										if (list != null) {
											for (int j = 0; j < list.size(); j++) {
												HashMap<String, String> subStrandmap = list.get(j);
												selectedIndicatorlist.remove(subStrandmap.get("Indicator_Examplar_Description"));
											}
										}
									}else {
										chkContent.setChecked(true);
										if (!selectedContentlist.contains(map.get("Content_Standard_Description"))) {
											selectedContentlist.add(map.get("Content_Standard_Description"));
										}
									}
								}
							});
							detailList.addView(itemView);
						}
					}
					layout.addView(rowEditView);
				}
			}
		}

		private void setIndicatorMap(LinearLayout layout){
			layout.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(activity);
			// One group per selected content standard, listing its indicators from indicatorMap.
			if (selectedContentlist.size() > 0) {
				for (final String contentName : selectedContentlist) {
					final View rowEditView = inflater.inflate(R.layout.rowedityearlyscheme,layout, false);
					rowEditView.setTag(0);
					final ImageView imgCollapse = (ImageView) rowEditView.findViewById(R.id.imgcollapse);
					TextView tvTitle = (TextView) rowEditView.findViewById(R.id.tvtitle);
					final TextView tvIndicator = (TextView) rowEditView.findViewById(R.id.tvsubstrands);
					final LinearLayout detailList = (LinearLayout) rowEditView.findViewById(R.id.lldetail);

					tvTitle.setText("Content Standard: "+contentName);
					tvIndicator.setText("Indicators");

					imgCollapse.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (detailList.getVisibility() == View.GONE) {
								int tag = (Integer) rowEditView.getTag();
								Utils.animateViewDown(detailList);
								imgCollapse.setImageDrawable(activity.getResources().getDrawable(R.drawable.blue_down));
								tvIndicator.setVisibility(View.VISIBLE);
							}else {
								Utils.animateViewUp(detailList);
								imgCollapse.setImageDrawable(activity.getResources().getDrawable(R.drawable.blue_next));
								tvIndicator.setVisibility(View.GONE);
							}
						}
					});

					ArrayList<HashMap<String, String>> list = indicatorMap.get(contentName);

					detailList.removeAllViews();
					if (list != null) {
						for (int j = 0; j < list.size(); j++) {

							final int pos = j;
							final View itemView = inflater.inflate(R.layout.row_checked_textview, layout, false);
							itemView.setTag(pos);

							final HashMap<String, String> indicatormap = list.get(j);
							final CheckedTextView chkIndicator = (CheckedTextView) itemView.findViewById(R.id.chktext);
							chkIndicator.setText(indicatormap.get("Indicator_Examplar_Description"));

							if (selectedIndicatorlist.contains(indicatormap.get("Indicator_Examplar_Description"))) {
								chkIndicator.setChecked(true);
							}else {
								chkIndicator.setChecked(false);
							}

							chkIndicator.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									int position = (Integer) itemView.getTag();
									HashMap<String, String> map = list.get(position);
									// Indicators have no children, so the toggle only edits
									// selectedIndicatorlist and never adds a name twice.
									if (chkIndicator.isChecked()) {
										chkIndicator.setChecked(false);
										selectedIndicatorlist.remove(map.get("Indicator_Examplar_Description"));
									}else {
										chkIndicator.setChecked(true);
										if (!selectedIndicatorlist.contains(map.get("Indicator_Examplar_Description"))) {
											selectedIndicatorlist.add(map.get("Indicator_Examplar_Description"));
										}
									}
								}
							});
							detailList.addView(itemView);
						}
					}
					layout.addView(rowEditView);
				}
			}
		}
		/**
		 * The page is a single text field bound to strResource, so its text survives a rebuild.
		 */
		private void setResourceMap(LinearLayout layout){
			layout.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(activity);
			View rowView = inflater.inflate(R.layout.edittext_plain, layout, false);
			final EditText edtResource = (EditText) rowView;
			edtResource.setHint("Enter Resources");
			
			// The text is filled before the watcher is attached, so showing the saved text does
			// not write it back.
			edtResource.setText(strResource);

			edtResource.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Every edit is written through to strResource, which saveNext stores under
					// the week.
					strResource = edtResource.getText().toString();
				}
			});

			layout.addView(rowView);
		}
	}
}
