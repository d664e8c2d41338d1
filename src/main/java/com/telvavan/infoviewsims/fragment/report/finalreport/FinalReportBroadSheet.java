package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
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
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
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
 * Final report broadsheet: for a chosen school term and classroom, one row per student with the
 * total mark of every subject, the student's total score and class position, read from the
 * class's final reports (student/final_report_detail). Rows are in order of class position.
 */
public class FinalReportBroadSheet extends BaseFragment
{
	private LinearLayout llBroadSheet;
	private Spinner spClassroom, spSchoolTerm;
	/**
	 * listOfClassroom and listOfSchoolTerm carry a placeholder row at index 0, so a spinner
	 * position is also the list index. masterlistofClassTerm has no placeholder.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>(), listOfClassroom = new ArrayList<HashMap<String, String>>(), masterlistofClassTerm = new ArrayList<HashMap<String, String>>();
	/**
	 * One map per student: Student_Name, Total_Score, Classroom_Ranking, and the subject's
	 * Calculated_Total_Marks under each course name.
	 */
	private ArrayList<HashMap<String, String>> listOfStudents = new ArrayList<HashMap<String, String>>();
	/**
	 * The broadsheet's subject columns, in the order they first appear in the reports.
	 */
	private List<String> listOfCourses = new ArrayList<String>();
	private UserPreference pref;
	private String[] strClass, strTerm;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// In a guided report the term and classroom chosen in GuidedReport are selected and the
		// broadsheet is loaded, unless the user switched the guide off.
		if(GuidedReport.isGuidedReport)
		{
			if(!GuidedReportToggle.isGuidedToggle)
			{
				for (int i = 0; i < listOfClassroom.size(); i++)
				{
					String name = listOfClassroom.get(i).get("Classroom_Name");
					if(name.equalsIgnoreCase(GuidedReport.strClassName))
					{
						spClassroom.setSelection(i);
						break;
					}
				}
				for (int i = 0; i < listOfSchoolTerm.size(); i++)
				{
					String name = listOfSchoolTerm.get(i).get("Term_Name");
					if(name.equalsIgnoreCase(GuidedReport.strTermName))
					{
						spSchoolTerm.setSelection(i);
						break;
					}
				}
				if(spSchoolTerm.getSelectedItemPosition() > 0 && spClassroom.getSelectedItemPosition() > 0)
					getData();
			}
		}
		guideReportToggle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.finalreportbroadsheet, container, false);
		setTitle(getString(R.string.final_report_broadsheet));
		pref = new UserPreference(getActivity());
		initUI(view);
		getClassroom();
		setSchoolTerm(pref.getTermCache());

		return view;
	}

	private void guideReportToggle()
	{
		GuidedReportToggle fragment = (GuidedReportToggle) getChildFragmentManager().findFragmentById(R.id.guideFrag);
		fragment.UItitle = getString(R.string.final_report_broadsheet);
	}

	private void initUI(View view)
	{
		spClassroom = (Spinner) view.findViewById(R.id.spclassroom);
		spSchoolTerm = (Spinner) view.findViewById(R.id.spschoolterm);
		llBroadSheet = (LinearLayout) view.findViewById(R.id.llbroadsheet);

		strClass = getResources().getStringArray(R.array.classroom);
		strTerm = getResources().getStringArray(R.array.schoolterm);

		spClassroom.setAdapter(spinnerAdap(strClass));
		spSchoolTerm.setAdapter(spinnerAdap(strTerm));

		view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (spSchoolTerm.getSelectedItemPosition() == 0)
					Utils.showToast(getActivity(), strTerm[0]);
				else if (spClassroom.getSelectedItemPosition() == 0)
					Utils.showToast(getActivity(), strClass[0]);
				else
					getData();
			}
		});
	}

	private void getClassroom()
	{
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

	@SuppressWarnings("unchecked")
	private void getData()
	{
		llBroadSheet.removeAllViews();
		listOfStudents.clear();
		listOfCourses.clear();
		String finalURL = "student/final_report_detail?term_id=" + listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier")
				+ "&class_id=" + listOfClassroom.get(spClassroom.getSelectedItemPosition()).get("Classroom_Identifier");

		HashMap urlMap = new HashMap();
		urlMap.put("url", Constant.URL + finalURL);

		new ParseController(getActivity(), ParseController.HttpMethod.GET, urlMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
		{
			@Override
			public void onSuccess(String response)
			{
				try
				{
					listOfStudents.clear();
					listOfCourses.clear();
					JSONArray array = new JSONArray(response);
					if(array.length() > 0)
					{
						for (int i = 0; i < array.length(); i++)
						{
							JSONObject obj = array.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("Student_Name", obj.getString("Student_Name"));
							map.put("Total_Score", obj.optString("Total_Score"));
							map.put("Classroom_Ranking", obj.optString("Classroom_Ranking"));
							JSONArray courses = obj.optJSONArray("Courses");
							if(courses != null)
							{
								for (int j = 0; j < courses.length(); j++)
								{
									JSONObject course = courses.getJSONObject(j);
									String courseName = course.getString("Course_Name");
									if(!listOfCourses.contains(courseName))
										listOfCourses.add(courseName);
									map.put(courseName, course.optString("Calculated_Total_Marks"));
								}
							}
							listOfStudents.add(map);
						}
					}
					else
						Utils.showToast(getActivity(), getString(R.string.fail_record));
					if(listOfStudents.size() > 0)
					{
						Collections.sort(listOfStudents, new Comparator<HashMap<String, String>>(){
							@Override
							public int compare(HashMap<String, String> v1, HashMap<String, String> v2) {
								return Utils.sortDouble(getRanking(v1), getRanking(v2), true);
							}
						});
						setData();
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					displayMessage(response);
				}
			}

			@Override
			public void onFailed(String response)
			{
				displayMessage(response);
			}
		});
	}

	/**
	 * Class position as a number; a student without a position is placed after the others.
	 */
	private double getRanking(HashMap<String, String> map)
	{
		try
		{
			return Double.valueOf(map.get("Classroom_Ranking"));
		} catch (Exception e)
		{
			return Double.MAX_VALUE;
		}
	}

	private void setData()
	{
		llBroadSheet.removeAllViews();
		List<String> header = new ArrayList<String>();
		header.add("Student");
		header.addAll(listOfCourses);
		header.add("Total");
		header.add("Position");
		llBroadSheet.addView(makeRow(header, true));
		for (HashMap<String, String> map : listOfStudents)
		{
			List<String> cells = new ArrayList<String>();
			cells.add(map.get("Student_Name"));
			for (String course : listOfCourses)
				cells.add(getTextDesk(map.get(course)));
			cells.add(getTextDesk(map.get("Total_Score")));
			cells.add(getTextDesk(map.get("Classroom_Ranking")));
			llBroadSheet.addView(makeRow(cells, false));
		}
	}

	private LinearLayout makeRow(List<String> cells, boolean isHeader)
	{
		LinearLayout row = new LinearLayout(getActivity());
		row.setOrientation(LinearLayout.HORIZONTAL);
		int cellWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		for (int i = 0; i < cells.size(); i++)
		{
			TextView tv = new TextView(getActivity());
			// The student column is twice as wide as the mark columns.
			tv.setLayoutParams(new LinearLayout.LayoutParams(i == 0 ? cellWidth * 2 : cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setPadding(pad, pad, pad, pad);
			tv.setText(cells.get(i));
			if(isHeader)
				tv.setTypeface(null, Typeface.BOLD);
			row.addView(tv);
		}
		return row;
	}
}
