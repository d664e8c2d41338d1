package com.telvavan.infoviewsims.fragment.report.progress;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report screen listing each student's progress-report GPA for a chosen school term, classroom
 * and progress category (the grade categories of the classroom's grade level). The student and
 * GPA headers sort the rows.
 */
public class ProgressReportGPA extends BaseFragment
{
	private LinearLayout llayout;
	private Spinner spClassroom, spSchoolTerm, spCategory;
	/**
	 * listOfClassroom, listOfSchoolTerm and listOfCategory carry a placeholder row at index 0, so
	 * a spinner position is also the list index. masterlistofClassTerm has no placeholder.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>(), listOfGPA = new ArrayList<HashMap<String, String>>(), listOfClassroom = new ArrayList<HashMap<String, String>>(), masterlistofClassTerm = new ArrayList<HashMap<String, String>>(), listOfCategory = new ArrayList<HashMap<String, String>>();
	private UserPreference pref;
	private String[] strClass, strTerm, strCategory;
	/**
	 * Shared by both column headers, so each header click flips the direction the other header
	 * last used.
	 */
	private boolean asc_desc = false;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.progressreportgpa, container, false);
		setTitle(getString(R.string.progress_report_gpa));
		pref = new UserPreference(getActivity());
		initUI(view);
		getClassroom();
		setSchoolTerm(pref.getTermCache());

		return view;
	}

	private void initUI(View view)
	{
		spClassroom = (Spinner) view.findViewById(R.id.spclassroom);
		spSchoolTerm = (Spinner) view.findViewById(R.id.spschoolterm);
		spCategory = (Spinner) view.findViewById(R.id.spcategory);
		llayout = (LinearLayout) view.findViewById(R.id.llayout);

		strClass = getResources().getStringArray(R.array.classroom);
		strTerm = getResources().getStringArray(R.array.schoolterm);
		strCategory = getResources().getStringArray(R.array.selectcategory);

		spClassroom.setAdapter(spinnerAdap(strClass));
		spSchoolTerm.setAdapter(spinnerAdap(strTerm));
		spCategory.setAdapter(spinnerAdap(strCategory));

		spClassroom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The categories depend on the grade level of the chosen classroom; position 0 is
				// the placeholder.
				if(position > 0 && position < listOfClassroom.size())
					getCategory(listOfClassroom.get(position).get("Grade_Level"));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Position 0 is the placeholder, so its text doubles as the prompt shown in the
				// toast.
				if (spSchoolTerm.getSelectedItemPosition() == 0)
					Utils.showToast(getActivity(), strTerm[0]);
				else if (spClassroom.getSelectedItemPosition() == 0)
					Utils.showToast(getActivity(), strClass[0]);
				else if (spCategory.getSelectedItemPosition() <= 0 || spCategory.getSelectedItemPosition() >= listOfCategory.size())
					Utils.showToast(getActivity(), strCategory[0]);
				else
					getData();
			}
		});
		view.findViewById(R.id.tvgpa).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listOfGPA.size() > 0)
				{
					asc_desc = !asc_desc;
					sortDouble();
					setData();
				}
			}
		});
		view.findViewById(R.id.tvstudent).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listOfGPA.size() > 0)
				{
					asc_desc = !asc_desc;
					Collections.sort(listOfGPA, new Comparator<HashMap<String, String>>(){
						@Override
						public int compare(HashMap<String, String> v1, HashMap<String, String> v2) {
							return Utils.sortString(v1.get("First_Name"), v2.get("First_Name"), asc_desc);
						}
					});
					setData();
				}
			}
		});
	}

	private void getClassroom()
	{
		// Copies are taken so the placeholder inserted by setClassroom goes into this list, not
		// into the static ClassRoom list.
		listOfClassroom = new ArrayList<HashMap<String, String>>(ClassRoom.listOfClassroom);
		masterlistofClassTerm = new ArrayList<HashMap<String, String>>(ClassRoom.listOfClassroom);
		setClassroom();
	}

	private void setClassroom()
	{
		if(listOfClassroom.size() > 0)
		{
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < listOfClassroom.size(); i++)
				list.add(listOfClassroom.get(i).get("Classroom_Name"));
			list.add(0, strClass[0]);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("Classroom_Identifier", "0");
			map.put("Classroom_Name", "Select Name");
			map.put("Grade_Level", "");
			listOfClassroom.add(0, map);
			spClassroom.setAdapter(spinnerAdap2(list));
		}
	}

	private void setSchoolTerm(String response)
	{
		try
		{
			JSONArray array = new JSONArray(response);
			listOfSchoolTerm.clear();
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject obj = array.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
				map.put("Begin_Date", obj.getString("Begin_Date"));
				map.put("End_Date", obj.getString("End_Date"));
				map.put("Term_Name", obj.getString("Term_Name"));
				map.put("Note_Comment", obj.getString("Note_Comment"));
				map.put("Current_Term_Indicator", obj.getString("Current_Term_Indicator"));
				listOfSchoolTerm.add(map);
			}
			if(listOfSchoolTerm.size() > 0)
			{
				setSchoolTermSpinner();
			}
		} catch (Exception e)
		{
			Utils.showToast(getActivity(), getString(R.string.fail_term));
		}
	}

	@SuppressWarnings("unchecked")
	private void setSchoolTermSpinner(){
		List<String> list = new ArrayList<String>();
		for (HashMap<String, String> map : listOfSchoolTerm)
			list.add(map.get("Term_Name"));

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("School_Term_Identifier", "0");
		map.put("Begin_Date", "");
		map.put("End_Date", "");
		map.put("Term_Name", "Select School Term");
		map.put("Note_Comment", "");
		map.put("Current_Term_Indicator", "");
		listOfSchoolTerm.add(0, map);
		list.add(0, strTerm[0]);
		spSchoolTerm.setAdapter(spinnerAdap2(list));
		int index = getCurrentTermIndex(listOfSchoolTerm);
		spSchoolTerm.setSelection(index);

		spSchoolTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(position > 0){
					String schoolTermId = listOfSchoolTerm.get(position).get("School_Term_Identifier");
					// Classrooms linked to the chosen term; fall back to all classrooms when none are mapped
					List listClass = SchoolTerm.mapOfTermClassroom.get(schoolTermId);
					if(listClass != null)
						listOfClassroom = new ArrayList<HashMap<String, String>>(ClassRoom.filterClassroomTerm(listClass));
					else
						listOfClassroom = new ArrayList<HashMap<String, String>>(masterlistofClassTerm);
					setClassroom();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void getCategory(String gradeLevel)
	{
		listOfCategory.clear();
		spCategory.setAdapter(spinnerAdap(strCategory));
		llayout.removeAllViews();
		listOfGPA.clear();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + "school/grade_category?school_id=" + pref.getSchoolId() + "&grade_level=" + gradeLevel);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String response) {
				listOfCategory.clear();
				try {
					JSONArray jsonArray = new JSONArray(response);
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							HashMap<String, String> hashMap = new HashMap<String, String>();
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							hashMap.put("Grade_Category_Name", jsonObject.getString("Grade_Category_Name"));
							hashMap.put("Grade_Category_Identifier", jsonObject.getString("Grade_Category_Identifier"));
							listOfCategory.add(hashMap);
						}
					} else {
						Utils.showToast(getActivity(), getString(R.string.fail_grade_category));
					}
					if (listOfCategory.size() > 0)
						setCategory();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String error) {
				Utils.showToast(getActivity(), error);
			}
		});
	}

	private void setCategory()
	{
		Collections.sort(listOfCategory, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
				return lhs.get("Grade_Category_Name").compareTo(rhs.get("Grade_Category_Name"));
			}
		});
		List<String> list = new ArrayList<String>();
		for (HashMap<String, String> map : listOfCategory)
			list.add(map.get("Grade_Category_Name"));
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Grade_Category_Name", "");
		map.put("Grade_Category_Identifier", "0");
		listOfCategory.add(0, map);
		list.add(0, strCategory[0]);
		spCategory.setAdapter(spinnerAdap2(list));
	}

	@SuppressWarnings("unchecked")
	private void getData()
	{
		llayout.removeAllViews();
		listOfGPA.clear();
		// The category is sent by its name, as the other progress-report screens do, for example
		// progress_report_gpa?class_id=12&term_id=3&category=Mid Term.
		String finalURL = "progress_report_gpa?class_id=" + listOfClassroom.get(spClassroom.getSelectedItemPosition()).get("Classroom_Identifier")
				+ "&term_id=" + listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier")
				+ "&category=" + listOfCategory.get(spCategory.getSelectedItemPosition()).get("Grade_Category_Name");

		HashMap urlMap = new HashMap();
		urlMap.put("url", Constant.URL+finalURL);

		new ParseController(getActivity(), ParseController.HttpMethod.GET, urlMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
		{
			@Override
			public void onSuccess(String response)
			{
				try
				{
					listOfGPA.clear();
					JSONArray array = new JSONArray(response);
					if(array.length() > 0)
					{
						for (int i = 0; i < array.length(); i++)
						{
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject obj = array.getJSONObject(i);
							map.put("GPA", obj.getString("GPA"));
							map.put("First_Name", obj.getString("First_Name"));
							map.put("Middle_Name", obj.getString("Middle_Name"));
							map.put("Last_Name", obj.getString("Last_Name"));
							listOfGPA.add(map);
						}
					}
					else
						Utils.showToast(getActivity(), getString(R.string.fail_record));
					if(listOfGPA.size() > 0)
					{
						// The first load shows the highest GPA first.
						Collections.sort(listOfGPA, new Comparator<HashMap<String, String>>(){
							@Override
							public int compare(HashMap<String, String> v1, HashMap<String, String> v2) {
								String grade1 = convertNullToZerp(v1.get("GPA"));
								String grade2 = convertNullToZerp(v2.get("GPA"));
								return Utils.sortDouble(Double.valueOf(grade1), Double.valueOf(grade2), false);
							}
						});
						setData();
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String response)
			{
				displayMessage(response);
			}
		});
	}

	private void setData()
	{
		llayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listOfGPA.size(); i++)
		{
			View view = inflater.inflate(R.layout.row_two_textview, llayout, false);
			view.setTag(i);
			HashMap<String, String> map = listOfGPA.get(i);
			TextView tvStudent = (TextView) view.findViewById(R.id.tvstudent);
			TextView tvGpa = (TextView) view.findViewById(R.id.tvgpa);
			tvStudent.setText(map.get("First_Name")+ " "+getText(map.get("Middle_Name"))+ " " +map.get("Last_Name"));
			tvGpa.setText(getTextDesk(map.get("GPA")));
			llayout.addView(view);
		}
	}

	private void sortDouble()
	{
		Collections.sort(listOfGPA, new Comparator<HashMap<String, String>>(){
			@Override
			public int compare(HashMap<String, String> v1, HashMap<String, String> v2) {
				String grade1 = convertNullToZerp(v1.get("GPA"));
				String grade2 = convertNullToZerp(v2.get("GPA"));
				return Utils.sortDouble(Double.valueOf(grade1), Double.valueOf(grade2), asc_desc);
			}
		});
	}
}
