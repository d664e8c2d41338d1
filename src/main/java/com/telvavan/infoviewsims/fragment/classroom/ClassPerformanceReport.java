/*
 * Shows a classroom performance report as one row per course, giving the class average, highest
 * and lowest percentage, under four filter spinners: term, classroom, subject and category.
 * Courses, terms and classrooms come from UserPreference caches when the network check passes, or
 * from DatabaseHelper when offline caching is allowed. Each spinner's backing list gets a
 * placeholder at index 0 that lines up with the prompt item, so a selected position indexes the
 * list directly. Choosing a classroom fetches its grade categories, and that response requests the
 * report. The returned rows are merged per course and inflated into llItems, and tapping a row
 * opens a details dialog.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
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
import com.telvavan.infoviewsims.dialog.ClassPerformanceReportDetailsDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.restapi.ParseController.HttpMethod;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassPerformanceReport extends BaseFragment {

	private LinearLayout llItems;
	private Spinner spSchoolTerm, spClassroom, spSubject, spCategory;

	/**
	 * Resource string arrays whose first element is each spinner's prompt; getData toasts
	 * strTerm[0] or strClass[0] while that prompt is selected, and the set*Spinner methods reuse
	 * index 0 as the prompt item.
	 */
	private String[] strTerm, strClass, strSubj, strCategory;

	private ArrayList<Course> listOfCourse = new ArrayList<Course>();
	/**
	 * Terms, categories and report rows are string maps keyed by the server's JSON field names;
	 * listOfSchoolTerm and listOfCategory gain a placeholder map at index 0 once their spinners
	 * are built.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfCategory = new ArrayList<HashMap<String, String>>();
	private ArrayList<ClassRoom> listofClassRoom = new ArrayList<ClassRoom>();
	/**
	 * Copy of the static ClassRoom.listOfClassRoom taken in getClassRoomList, used as the
	 * classroom list for a term with no entry in SchoolTerm.mapOfTermClassroom.
	 */
	private ArrayList<ClassRoom> masterlistofClassTerm = new ArrayList<ClassRoom>();
	/**
	 * Raw report rows from the last successful request, several per course with one per Pos value;
	 * setData merges them.
	 */
	private ArrayList<HashMap<String, String>> listOfData = new ArrayList<HashMap<String, String>>();

	private String userschoolid;

	private UserPreference pref;
	private DatabaseHelper dbHelper;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getString(R.string.classperformancereport ));

		dbHelper = new DatabaseHelper(getActivity());
		pref = new UserPreference(getActivity());
		userschoolid = pref.getSchoolId();

		getSubjectdetails();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.classperformancereport, container, false);
		Constant.setupUI(((RelativeLayout) view.findViewById(R.id.hideshowkeyboard)), getActivity());

		llItems = (LinearLayout)view.findViewById(R.id.llitems);
		spSchoolTerm = (Spinner)view.findViewById(R.id.spschoolterm);
		spClassroom = (Spinner)view.findViewById(R.id.spclassroom);
		spSubject = (Spinner)view.findViewById(R.id.spsubject);
		spCategory = (Spinner)view.findViewById(R.id.spcategory);

		// Until the loaders replace them, each spinner shows its static resource array.
		strTerm = getResources().getStringArray(R.array.schoolterm);
		strClass = getResources().getStringArray(R.array.classroom);
		strCategory = getResources().getStringArray(R.array.categories);
		strSubj = getResources().getStringArray(R.array.selectsubject);

		spSchoolTerm.setAdapter(spinnerAdap(strTerm));
		spClassroom.setAdapter(spinnerAdap(strClass));
		spCategory.setAdapter(spinnerAdap(strCategory));
		spSubject.setAdapter(spinnerAdap(strSubj));

		// This listener lasts only until setSchoolTermSpinner finds terms and replaces it with
		// SetOnSpinnerschoolterm, which rebuilds the classroom list instead of requesting data.
		spSchoolTerm.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int position, long arg3) {

				if (position==0 || spClassroom.getSelectedItemPosition()<=0){
					llItems.removeAllViews();
				}else{
					getData();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Subject is an optional filter, so any change, including back to its prompt, re-requests
		// the report once term and classroom are set.
		spSubject.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									int position, long arg3) {
				if (spSchoolTerm.getSelectedItemPosition()<=0 || spClassroom.getSelectedItemPosition()<=0){
					llItems.removeAllViews();
				}else{
					getData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// A request is sent only when term and classroom are both past their prompts;
		// otherwise the rows are cleared.
		spCategory.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									int position, long arg3) {
				if (spSchoolTerm.getSelectedItemPosition()<=0 || spClassroom.getSelectedItemPosition()<=0){
					llItems.removeAllViews();
				}else{
					getData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		return view;
	}

	/**
	 * Builds the report URL from the selected positions and fetches it through ParseController.
	 * Example: term id 3, class id 12, course id 7 and category "Home Work" give Constant.URL +
	 * "classroom/performance?term_id=3&class_id=12&course_id=7&category=Home%20Work".
	 */
	public void getData() {
		// Old rows are cleared before validation, so a failed check or an empty response leaves
		// the report blank.
		listOfData.clear();
		llItems.removeAllViews();

		String url;
		String categoryname;
		String courseid;

		if (spSchoolTerm.getSelectedItemPosition()==0){
			Utils.showToast(getActivity(), strTerm[0]);
			return;
		}

		if (spClassroom.getSelectedItemPosition()==0){
			Utils.showToast(getActivity(), strClass[0]);
			return;
		}

		// The position indexes the list directly because the placeholder sits at index 0;
		// Integer.parseInt throws NumberFormatException on a non-numeric identifier.
		int termid = Integer.parseInt(listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier"));
		int classid = Integer.parseInt(listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier());

		url = Constant.URL+"classroom/performance?term_id="+termid+"&class_id="+classid;

		// Position 0 is the prompt, so the parameter is left out and the server gets no subject
		// filter.
		if (spSubject.getSelectedItemPosition()>0){
			courseid = String.valueOf(listOfCourse.get(spSubject.getSelectedItemPosition()).getCourse_Identifier());
			url = url + "&course_id="+courseid;
		}

		if (spCategory.getSelectedItemPosition()>0){
			categoryname = listOfCategory.get(spCategory.getSelectedItemPosition()).get("Grade_Category_Name");
			// Uri.encode percent-escapes the name, so a space becomes %20.
			url = url + "&category="+Uri.encode(categoryname);
		}

		Map<String, String> param = new HashMap<String, String>();
		param.put("url", url);

		new ParseController(getActivity(), HttpMethod.GET, param, true, getString(R.string.loading), new AsyncTaskCompleteListener() {

			@Override
			public void onSuccess(String result) {

				try {
					JSONArray arr = new JSONArray(result);
					// An empty array skips setData, leaving the already-cleared area blank.
					if (arr != null && arr.length()>0){
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("Pos", obj.getString("Pos"));
							map.put("Student_Identifier", obj.getString("Student_Identifier"));
							map.put("Frist_Name", obj.getString("Frist_Name"));
							map.put("Middle_Name", obj.getString("Middle_Name"));
							map.put("Last_Name", obj.getString("Last_Name"));
							map.put("Percentage_Value", obj.getString("Percentage_Value"));
							map.put("Category", obj.getString("Category"));
							map.put("Course_Name", obj.getString("Course_Name"));

							listOfData.add(map);
						}
						setData();
					}
				} catch (Exception e) {
					// A body that is not a JSON array, or a row missing any of these keys
					// (getString throws), ends here, and the raw response is passed to
					// displayMessage.
					e.printStackTrace();
					displayMessage(result);
				}
			}

			@Override
			public void onFailed(String result) {

			}
		});
	}

	/**
	 * Sorts courses by lower-cased, trimmed name, then inserts a placeholder course with
	 * identifier 0 at index 0, so spinner position p maps to listOfCourse.get(p). Course names
	 * must be non-null, because the comparator calls toLowerCase on them.
	 */
	private void setSpSubject() {
		// With no courses, the spinner is given only the prompt item.
		if (listOfCourse == null || listOfCourse.size() == 0) {
			ArrayList<Course> listOfCourse = new ArrayList<Course>();
			Course c = new Course();
			c.setCourse_Identifier(0);
			c.setName("Select Subject");
			listOfCourse.add(0, c);

			List<String> mylist = new ArrayList<String>();
			mylist.add(0, strSubj[0]);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item, mylist);
			dataAdapter.setDropDownViewResource(R.layout.spinner_item);
			spSubject.setAdapter(dataAdapter);
			return;
		}

		// Sorting happens before the placeholder is inserted, so the placeholder stays first.
		Collections.sort(listOfCourse, new Comparator<Course>() {
			@Override
			public int compare(Course lhs, Course rhs) {
				return (lhs.getName().toLowerCase().trim()).compareTo((rhs
						.getName().toLowerCase().trim()));
			}
		});
		List<String> stringList = new ArrayList<>();
		for (Course h : listOfCourse) {
			stringList.add(h.getName());
		}
		Course c = new Course();
		c.setCourse_Identifier(0);
		c.setName("Select Subject");
		listOfCourse.add(0, c);

		stringList.add(0, strSubj[0]);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_item, stringList);
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);
		spSubject.setAdapter(dataAdapter);
	}

	/**
	 * Builds ClassRoom objects from the stored classroom maps, starting at index 1 so the first
	 * stored entry is skipped. They are appended to listofClassRoom without clearing it first.
	 * masterlistofClassTerm is copied from the static ClassRoom.listOfClassRoom, not from these
	 * maps.
	 */
	private void getClassRoomList(){
		ArrayList<HashMap<String, String>> aryList = pref.getListOfClassroom();
		masterlistofClassTerm = new ArrayList<ClassRoom>(ClassRoom.listOfClassRoom);
		for (int i = 1; i < aryList.size(); i++) {
			ClassRoom c = new ClassRoom();
			HashMap<String, String> map = aryList.get(i);
			c.setClassroom_Name(map.get("Classroom_Name"));
			c.setClassroom_identifier(map.get("Classroom_Identifier"));
			c.setGrade_level(map.get("Grade_Level"));
			listofClassRoom.add(c);
		}
		setSpClassRoom();
		setData();
	}
	/**
	 * When Utils.isNetworkAvailable passes, courses and terms are parsed from JSON caches in
	 * UserPreference rather than fetched. Offline, courses and classrooms come from DatabaseHelper
	 * if cached data is allowed; otherwise internetError is called.
	 */
	public void getSubjectdetails() {
		if (Utils.isNetworkAvailable(getActivity())) {
			 listOfCourse = new ArrayList<Course>();
			 String cache=pref.getCOURSECACHE();
			 try {
				JSONArray jsonArray = new JSONArray(cache);
				if(jsonArray.length() > 0)
				 {
					 for(int i =0; i < jsonArray.length(); i++)
					 {
						 JSONObject json = jsonArray.getJSONObject(i);
						 Course course = new Course();
						 // optString and optInt default missing fields to "" and 0, so a partial
						 // cache entry still yields a course.
						 course.setName(json.optString("Name"));
						 course.setCourse_Identifier(json.optInt("Course_Identifier"));
						 course.setCreated_By(json.optString("Created_By"));
						 course.setCreated_Datetime(json.optString("Created_Datetime"));
						 course.setUpdated_By(json.optString("Updated_By"));
						 course.setTeacher_Identifier(json.optInt("Teacher_Identifier"));
						 course.setSchool_Identifier(json.optInt("School_Identifier"));
						 listOfCourse.add(course);
					 }
				 }
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				setSpSubject();
				setData();
				getClassRoomList();
			}

			 try {
				 // Each term field is read with getString, so one term missing a key stops the
				 // loop before setSchoolTermSpinner and shows the fail_term toast.
				 JSONArray arr = new JSONArray(pref.getTermCache());
				 listOfSchoolTerm.clear();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
						map.put("Begin_Date", obj.getString("Begin_Date"));
						map.put("End_Date", obj.getString("End_Date"));
						map.put("Term_Name", obj.getString("Term_Name"));
						map.put("Note_Comment", obj.getString("Note_Comment"));
						map.put("Current_Term_Indicator", obj.getString("Current_Term_Indicator"));
						listOfSchoolTerm.add(map);
					}
					setSchoolTermSpinner();
			} catch (Exception e) {
				Utils.showToast(getActivity(), getString(R.string.fail_term));
			}
		} else {
			// Terms are not loaded on this path, so the term spinner keeps its resource array.
			if (pref.getCacheDataAllow()) {
				listOfCourse = dbHelper.getCourses();
				setSpSubject();
				listofClassRoom = dbHelper.getClassRooms();
				setSpClassRoom();
			} else {
				internetError();
			}
		}
	}

	/**
	 * Merges listOfData into one entry per course name, compared case-insensitively, then inflates
	 * one clickable row per entry in order of first appearance. Example: rows (Math, Avg, 72),
	 * (Math, Max, 95) and (Math, Min, 40) become one Math entry with average 72, maximum 95 with
	 * maxname, and minimum 40 with minname.
	 */
	private void setData() {
		llItems.removeAllViews();

		if (listOfData.size() == 0){
			return;
		}

		// Merge the Avg/Max/Min rows of each course into a single entry
		List<HashMap<String, String>> listofAllData = new ArrayList<HashMap<String,String>>();
		for (HashMap<String, String> map : listOfData) {
			boolean isFound = false;
			String courseName = map.get("Course_Name");
			// trim() below strips only the ends of this joined name, not the spaces between its
			// parts.
			String firstname = getText(map.get("Frist_Name")) + " " +getText(map.get("Middle_Name")) + " " + getText(map.get("Last_Name"));
			for (int i = 0; i < listofAllData.size(); i++) {
				if (listofAllData.get(i).get("Course_Name").equalsIgnoreCase(courseName)) {
					HashMap<String, String> map2 = new HashMap<String, String>();
					// map2 ends up as the stored entry itself, so the puts update it in place and
					// set() stores the same object back.
					map2 = listofAllData.get(i);
					if (map.get("Pos").equalsIgnoreCase("Avg")) {
						map2.put("average", map.get("Percentage_Value"));
					}else if (map.get("Pos").equalsIgnoreCase("Max")) {
						map2.put("maxname", firstname.trim());
						map2.put("maximum", map.get("Percentage_Value"));
					}else if (map.get("Pos").equalsIgnoreCase("Min")) {
						map2.put("minname", firstname.trim());
						map2.put("minimum", map.get("Percentage_Value"));
					}
					listofAllData.set(i, map2);
					isFound = true;
				}
			}
			// The first row of a course becomes its entry and keeps its raw keys alongside the
			// added statistic; a Pos other than Avg, Max or Min adds no statistic.
			if (!isFound) {
				if (map.get("Pos").equalsIgnoreCase("Avg")) {
					map.put("average", map.get("Percentage_Value"));
				}else if (map.get("Pos").equalsIgnoreCase("Max")) {
					map.put("maxname", firstname.trim());
					map.put("maximum", map.get("Percentage_Value"));
				}else if (map.get("Pos").equalsIgnoreCase("Min")) {
					map.put("minname", firstname.trim());
					map.put("minimum", map.get("Percentage_Value"));
				}
				listofAllData.add(map);
			}
		}

		LayoutInflater inflater = getActivity().getLayoutInflater();
        inflater = LayoutInflater.from(getActivity());

       for (int i = 0; i < listofAllData.size(); i++) {

    	   HashMap<String, String> map = listofAllData.get(i);

			View view = inflater.inflate(R.layout.rowclassperformancereport, null);

			TextView tvcourse = (TextView)view.findViewById(R.id.tvcourse);
			TextView tvhighesrtmark = (TextView)view.findViewById(R.id.tvhighestmark);
			TextView tvavg = (TextView)view.findViewById(R.id.tvclassaverage);
			TextView tvlowest =  (TextView)view.findViewById(R.id.tvlowestmark);

			tvcourse.setText(getTextDesk(map.get("Course_Name")));
			tvhighesrtmark.setText(getTextDesk(map.get("maximum")));
			tvavg.setText(getTextDesk(map.get("average")));
			tvlowest.setText(getTextDesk(map.get("minimum")));

			// The tag holds the entry index, so the click handler can look the entry up in
			// listofAllData, which the listener captures.
			view.setTag(i);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					int pos = (Integer) v.getTag();
					HashMap<String, String> map2 = listofAllData.get(pos);

					// A fragment tagged "student" is removed in the same transaction before this
					// one is shown.
					FragmentTransaction ft = ((MainActivity)getActivity()).getSupportFragmentManager().beginTransaction();
					Fragment prev = ((MainActivity)getActivity()).getSupportFragmentManager().findFragmentByTag("student");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					ClassPerformanceReportDetailsDialog fm = ClassPerformanceReportDetailsDialog.newInstance();
					// The entry is handed over through a static field on the dialog class, so
					// every instance sees the most recently set map.
					ClassPerformanceReportDetailsDialog.hashMap = map2;
					// Request code 111 marks this fragment as the dialog's target.
					fm.setTargetFragment(ClassPerformanceReport.this, 111);
					fm.show(ft, "student");
				}
			});
			llItems.addView(view);
		}
	}

	/**
	 * An empty list returns early and leaves the previous adapter and listener in place. Otherwise
	 * the list is sorted by name and a placeholder with identifier "0" is put at index 0, matching
	 * the prompt item.
	 */
	private void setSpClassRoom() {
		if (listofClassRoom == null || listofClassRoom.size() == 0) {
			return;
		}
		Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
			@Override
			public int compare(ClassRoom o1, ClassRoom o2) {
				return (o1.getClassroom_Name().toLowerCase().trim()).compareTo((o2.getClassroom_Name().toLowerCase().trim()));
			}
		});
		List<String> stringList = new ArrayList<String>();
		for (ClassRoom h : listofClassRoom) {
			stringList.add(h.getClassroom_Name());
		}
		ClassRoom h = new ClassRoom();
		h.setClassroom_identifier("0");
		h.setSchool_identifier("0");
		h.setClassroom_Name("Select Classroom");
		listofClassRoom.add(0, h);
		stringList.add(0, strClass[0]);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_item, stringList);
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);
		spClassroom.setAdapter(dataAdapter);
		// Picking a classroom does not call getData itself. It loads that room's grade categories,
		// and their successful load requests the report. The listener reads the listofClassRoom
		// field at selection time, so it sees a list replaced later.
		spClassroom.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
										   int position, long arg3) {
					if (position > 0) {
						String gradelevel = listofClassRoom.get(position).getGrade_level();
						getCategorySpinner(gradelevel);
					} else {
						llItems.removeAllViews();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
	}

	/**
	 * Term names are collected before the placeholder is inserted, so the string list and
	 * listOfSchoolTerm both end up with the prompt at index 0. In the empty case a placeholder is
	 * still added, but the listener from onCreateView is kept.
	 */
	private void setSchoolTermSpinner()
	{
		if(listOfSchoolTerm == null || listOfSchoolTerm.size() == 0)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("School_Term_Identifier", "0");
			map.put("Begin_Date", "");
			map.put("End_Date", "");
			map.put("Term_Name", "");
			map.put("Note_Comment", "");
			map.put("Current_Term_Indicator", "");
			listOfSchoolTerm.add(0,map);
			
			List<String> stringList = new ArrayList<String>();
			stringList.add(0, strTerm[0]);
			ArrayAdapter<String> SchoolYearAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item,stringList);
			SchoolYearAdapter.setDropDownViewResource(R.layout.spinner_item);
			spSchoolTerm.setAdapter(SchoolYearAdapter);
			return;
		}
		
		List<String> stringList = new ArrayList<String>();
		
		for(HashMap<String, String> map : listOfSchoolTerm)
		{
			stringList.add(map.get("Term_Name"));
		}
		
		HashMap<String, String> map = new HashMap<String, String>();
    	map.put("School_Term_Identifier", "0");
    	map.put("Begin_Date", "");
    	map.put("End_Date", "");
    	map.put("Term_Name", "Select School Term");
    	map.put("Note_Comment", "");
    	map.put("Current_Term_Indicator", "");
    	listOfSchoolTerm.add(0,map);
    	
		stringList.add(0, strTerm[0]);
		ArrayAdapter<String> SchoolYearAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item,stringList);
		SchoolYearAdapter.setDropDownViewResource(R.layout.spinner_item);
		spSchoolTerm.setAdapter(SchoolYearAdapter);
		spSchoolTerm.setOnItemSelectedListener(new SetOnSpinnerschoolterm());
	}
	
	/**
	 * Replaces listofClassRoom for the chosen term. It uses the term's entry in
	 * SchoolTerm.mapOfTermClassroom filtered through ClassRoom.filterClassRoomTerm, or the master
	 * copy when the term has no entry. Selecting position 0 changes nothing and leaves the current
	 * rows in place.
	 */
	private class SetOnSpinnerschoolterm implements OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			
			if(position > 0)
			{
				List list =  SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(position).get("School_Term_Identifier"));
				
				if(null != list)
				{
					listofClassRoom = new ArrayList<ClassRoom>(ClassRoom.filterClassRoomTerm(list));
				}else{
					listofClassRoom = new ArrayList<ClassRoom>(masterlistofClassTerm);
				}
			// Rebuilding the classroom spinner gives it a new adapter, and this listener requests
			// no report.
			setSpClassRoom();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
		
	}
	
	/**
	 * Fetches grade categories for the user's school and the classroom's grade level. On success
	 * the category spinner is rebuilt and getData runs at once, so choosing a classroom shows the
	 * report without picking a category.
	 */
	private void getCategorySpinner(String gradelevel) {
		listOfCategory.clear();

		Map<String, String> param = new HashMap<String, String>();
		param.put("url", Constant.URL + "school/grade_category?school_id=" + userschoolid+ "&grade_level=" + gradelevel);

		new ParseController(getActivity(), HttpMethod.GET, param, true, getString(R.string.loading), new AsyncTaskCompleteListener() {

			@Override
			public void onSuccess(String result) {
				try {
					JSONArray arr = new JSONArray(result);
					// Clearing again in the callback drops any entries added between sending the
					// request and receiving its response.
					listOfCategory.clear();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("Grade_Category_Name", obj.getString("Grade_Category_Name"));
						listOfCategory.add(map);
					}
					setCategorySpinner();
					getData();
				} catch (Exception e) {
					// A non-array body or a category without Grade_Category_Name skips both the
					// spinner rebuild and the report request.
					displayMessage(result);
				}
			}

			@Override
			public void onFailed(String result) {

			}
		});
	}
	
	/**
	 * Unlike setSchoolTermSpinner, this method keeps the category listener from onCreateView in
	 * both branches, so later category changes re-request the report.
	 */
	private void setCategorySpinner()
	{
		if(listOfCategory == null || listOfCategory.size() == 0)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("Grade_Category_Name", "Select Category");
			listOfCategory.add(0, map);
			
			List<String> stringList = new ArrayList<String>();
			stringList.add(0, strCategory[0]);
			ArrayAdapter<String> SchoolYearAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item,stringList);
			SchoolYearAdapter.setDropDownViewResource(R.layout.spinner_item);
			spCategory.setAdapter(SchoolYearAdapter);
			return;
		}
		
		List<String> stringList = new ArrayList<String>();
		
		for(HashMap<String, String> map : listOfCategory)
		{
			stringList.add(map.get("Grade_Category_Name"));
		}
		
		HashMap<String, String> map = new HashMap<String, String>();
    	map.put("Grade_Category_Name", "Select Category");
    	listOfCategory.add(0,map);
    	
		stringList.add(0, strCategory[0]);
		ArrayAdapter<String> SchoolYearAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item,stringList);
		SchoolYearAdapter.setDropDownViewResource(R.layout.spinner_item);
		spCategory.setAdapter(SchoolYearAdapter);
	}
	
}
