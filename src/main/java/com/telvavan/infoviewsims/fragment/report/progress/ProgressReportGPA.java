package com.telvavan.infoviewsims.fragment.report.progress;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.report.finalreport.FinalReportGPA;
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
 * GPA headers sort the rows. The term, classroom, list and sorting are FinalReportGPA's; this
 * screen adds the category and has no guided start.
 */
public class ProgressReportGPA extends FinalReportGPA
{
	private Spinner spCategory;
	/**
	 * listOfCategory carries a placeholder row at index 0, so a spinner position is also the list
	 * index.
	 */
	private ArrayList<HashMap<String, String>> listOfCategory = new ArrayList<HashMap<String, String>>();
	private String[] strCategory;

	@Override
	protected int getLayoutId()
	{
		return R.layout.progressreportgpa;
	}

	@Override
	protected int getTitleId()
	{
		return R.string.progress_report_gpa;
	}

	@Override
	protected void setGuidedReport()
	{
	}

	@Override
	protected void initUI(View view)
	{
		super.initUI(view);
		spCategory = (Spinner) view.findViewById(R.id.spcategory);
		strCategory = getResources().getStringArray(R.array.selectcategory);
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

	/**
	 * The category is sent by its name, as the other progress-report screens do, for example
	 * progress_report_gpa?class_id=12&term_id=3&category=Mid Term.
	 */
	@Override
	protected String getDataUrl()
	{
		return "progress_report_gpa?class_id=" + listOfClassroom.get(spClassroom.getSelectedItemPosition()).get("Classroom_Identifier")
				+ "&term_id=" + listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier")
				+ "&category=" + Uri.encode(listOfCategory.get(spCategory.getSelectedItemPosition()).get("Grade_Category_Name"));
	}
}
