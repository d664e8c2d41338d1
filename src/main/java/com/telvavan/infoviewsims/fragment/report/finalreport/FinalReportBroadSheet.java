package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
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
 * The term and classroom choice and the guided start are FinalReportGPA's.
 */
public class FinalReportBroadSheet extends FinalReportGPA
{
	private LinearLayout llBroadSheet;
	/**
	 * One map per student: Student_Name, Total_Score, Classroom_Ranking, and the subject's
	 * Calculated_Total_Marks under each course name.
	 */
	private ArrayList<HashMap<String, String>> listOfStudents = new ArrayList<HashMap<String, String>>();
	/**
	 * The broadsheet's subject columns, in the order they first appear in the reports.
	 */
	private List<String> listOfCourses = new ArrayList<String>();

	@Override
	protected int getLayoutId()
	{
		return R.layout.finalreportbroadsheet;
	}

	@Override
	protected int getTitleId()
	{
		return R.string.final_report_broadsheet;
	}

	@Override
	protected void initUI(View view)
	{
		super.initUI(view);
		llBroadSheet = (LinearLayout) view.findViewById(R.id.llbroadsheet);
	}

	/** The broadsheet has no sort headers. */
	@Override
	protected void initSortHeaders(View view)
	{
	}

	/**
	 * Loads the broadsheet. A guided report calls it even when the guide's term or classroom was
	 * not found; then nothing is loaded.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void getData()
	{
		if(spSchoolTerm.getSelectedItemPosition() == 0 || spClassroom.getSelectedItemPosition() == 0)
			return;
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
