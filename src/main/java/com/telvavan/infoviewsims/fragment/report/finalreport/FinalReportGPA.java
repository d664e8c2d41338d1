/*
 * Shows each student's GPA for a chosen classroom and term. onCreateView fills the classroom list
 * from ClassRoom.listOfClassroom and the term list from the term JSON cached in UserPreference;
 * each list gets a placeholder at index 0, so a spinner position doubles as a list index. Choosing
 * a term narrows the classrooms through SchoolTerm.mapOfTermClassroom. The submit button, or a
 * guided report whose class and term names both match, calls getData, which fetches rows through
 * ParseController into listOfGPA, sorts them and has setData draw one row per student into
 * llayout.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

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
 * Report screen listing each student's GPA for a chosen classroom and school term. The student and
 * GPA headers sort the rows.
 * ProgressReportGPA and FinalReportBroadSheet extend it: its members are protected and the layout,
 * title, guided start, sort headers and data URL are methods for them to override.
 */
public class FinalReportGPA extends BaseFragment
{
	/**
	 * Holds the student rows; setData empties and rebuilds it on every render.
	 */
	protected LinearLayout llayout;
	protected Spinner spClassroom, spSchoolTerm;
	/**
	 * Maps are keyed by the JSON field names. Once filled, listOfClassroom and listOfSchoolTerm
	 * have a placeholder at index 0; masterlistofClassTerm keeps the unfiltered classrooms without
	 * one, as the fallback for terms with no mapping.
	 */
	protected ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>(), listOfGPA = new ArrayList<HashMap<String, String>>(), listOfClassroom = new ArrayList<HashMap<String, String>>(), masterlistofClassTerm = new ArrayList<HashMap<String, String>>();
	protected UserPreference pref;
	/**
	 * Element 0 of each resource array is the prompt, used as the first spinner label and as the
	 * toast when nothing is chosen.
	 */
	protected String[] strClass, strTerm;
	/**
	 * Shared by both sort headers, so a click on one flips the direction the other will use next.
	 */
	private boolean asc_desc = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the spinners and lists are already filled when the guided
		// names are looked up.
		setGuidedReport();
	}

	protected void setGuidedReport()
	{
		if(GuidedReport.isGuidedReport)
		{
			if(!GuidedReportToggle.isGuidedToggle)
			{
				boolean classFound = false, termFound = false;
				for (int i = 0; i < listOfClassroom.size(); i++)
				{
					String name = listOfClassroom.get(i).get("Classroom_Name");
					// Matching ignores case and stops at the first hit.
					if(name.equalsIgnoreCase(GuidedReport.strClassName))
					{
						spClassroom.setSelection(i);
						// Index 0 is the placeholder, so a match there does not count as found.
						classFound = i > 0;
						break;
					}
				}
				for (int i = 0; i < listOfSchoolTerm.size(); i++)
				{
					String name = listOfSchoolTerm.get(i).get("Term_Name");
					if(name.equalsIgnoreCase(GuidedReport.strTermName))
					{
						spSchoolTerm.setSelection(i);
						termFound = i > 0;
						break;
					}
				}
				
				// Both names must hit real entries; otherwise the user picks and submits by hand.
				if(classFound && termFound)
					getData();
			}
		}
		// Runs whether or not a guided report is active.
		guideReportToggle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View view = inflater.inflate(getLayoutId(), container, false);
		setTitle(getString(getTitleId()));
		pref = new UserPreference(getActivity());
		initUI(view);
		getClassroom();
		// Terms load after classrooms, so the term listener can rebuild the classroom spinner that
		// already exists.
		setSchoolTerm(pref.getTermCache());

		return view;
	}

	protected int getLayoutId()
	{
		return R.layout.finalreportgpa;
	}

	protected int getTitleId()
	{
		return R.string.final_report_gpa;
	}

	private void guideReportToggle()
	{
		GuidedReportToggle fragment = (GuidedReportToggle) getChildFragmentManager().findFragmentById(R.id.guideFrag);
		// Uses the same title resource as the screen, so a subclass that overrides getTitleId also
		// changes this label.
		fragment.UItitle = getString(getTitleId());
	}

	protected void initUI(View view)
	{
		spClassroom = (Spinner) view.findViewById(R.id.spclassroom);
		spSchoolTerm = (Spinner) view.findViewById(R.id.spschoolterm);
		llayout = (LinearLayout) view.findViewById(R.id.llayout);

		strClass = getResources().getStringArray(R.array.classroom);
		strTerm = getResources().getStringArray(R.array.schoolterm);

		// Prompt-only adapters; setClassroom and setSchoolTermSpinner replace them when data
		// exists.
		spClassroom.setAdapter(spinnerAdap(strClass));
		spSchoolTerm.setAdapter(spinnerAdap(strTerm));

		view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The term is checked before the classroom; position 0 on either spinner is the
				// prompt.
				if (spSchoolTerm.getSelectedItemPosition() == 0)
					Utils.showToast(getActivity(), strTerm[0]);
				else if (spClassroom.getSelectedItemPosition() == 0)
					Utils.showToast(getActivity(), strClass[0]);
				else
					getData();
			}
		});
		initSortHeaders(view);
	}

	protected void initSortHeaders(View view)
	{
		view.findViewById(R.id.tvgpa).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listOfGPA.size() > 0)
				{
					// Flipped before sorting, so the first click after load sorts with true.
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
							// Only the first name is compared; Collections.sort is stable, so
							// equal names keep their current order.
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
		// Copies keep the placeholder insert in setClassroom out of the shared static list.
		listOfClassroom = new ArrayList<HashMap<String, String>>(ClassRoom.listOfClassroom);
		masterlistofClassTerm = new ArrayList<HashMap<String, String>>(ClassRoom.listOfClassroom);
		setClassroom();
	}
	
	private void setClassroom()
	{
		// With no classrooms the spinner keeps its resource-array adapter and no placeholder is
		// added.
		if(listOfClassroom.size() > 0)
		{
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < listOfClassroom.size(); i++)
				list.add(listOfClassroom.get(i).get("Classroom_Name"));
			// The spinner label comes from strClass[0], while the placeholder map stores a
			// separate name that the guided lookup compares against.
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
			// Cleared first so a reload does not append to earlier terms. A missing key throws
			// JSONException and ends the loop with the fail_term toast.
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
			// An empty array leaves the prompt-only adapter and attaches no selection listener.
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
		// The placeholder is already in the list, so the returned index lines up with spinner
		// positions.
		int index = getCurrentTermIndex(listOfSchoolTerm);
		spSchoolTerm.setSelection(index);
		
		spSchoolTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing the prompt leaves the classroom list as it is.
				if(position > 0){
					String schoolTermId = listOfSchoolTerm.get(position).get("School_Term_Identifier");
					// Classrooms linked to the chosen term; fall back to all classrooms when none are mapped
					List listClass = SchoolTerm.mapOfTermClassroom.get(schoolTermId);
					if(listClass != null)
					{
						// Each selection starts from a fresh copy and setClassroom adds one
						// placeholder, so placeholders do not pile up across selections.
						listOfClassroom = new ArrayList<HashMap<String, String>>(ClassRoom.filterClassroomTerm(listClass));
					}
					else
					{
						listOfClassroom = new ArrayList<HashMap<String, String>>(masterlistofClassTerm);
					}
					setClassroom();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	protected String getDataUrl()
	{
		// Spinner positions index the lists directly: classroom position 2 reads
		// listOfClassroom.get(2), the second real classroom after the placeholder. Callers check
		// both positions are above 0, so the placeholder ids are never sent.
		return "final_report_gpa?class_id=" + listOfClassroom.get(spClassroom.getSelectedItemPosition()).get("Classroom_Identifier") 
				+ "&term_id=" + listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier");
	}

	@SuppressWarnings("unchecked")
	protected void getData()
	{
		// Old rows and data are dropped before the request, so a failed fetch leaves an empty
		// screen, not stale results.
		llayout.removeAllViews();
		listOfGPA.clear();
		String finalURL = getDataUrl();

		HashMap urlMap = new HashMap();
		urlMap.put("url", Constant.URL+finalURL);

		new ParseController(getActivity(), ParseController.HttpMethod.GET, urlMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
		{
			@Override
			public void onSuccess(String response)
			{
				try
				{
					// Cleared again so the list holds only this response's rows.
					listOfGPA.clear();
					JSONArray array = new JSONArray(response);
					// An empty array shows the fail_record toast and, with the list empty, draws
					// nothing.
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
						Collections.sort(listOfGPA, new Comparator<HashMap<String, String>>(){
							@Override
							public int compare(HashMap<String, String> v1, HashMap<String, String> v2) {
								String grade1 = convertNullToZerp(v1.get("GPA"));
								String grade2 = convertNullToZerp(v2.get("GPA"));
								// A literal false, not asc_desc, so every fetch sorts the same
								// way. asc_desc is not reset, so the next GPA header click flips
								// from whatever value it had.
								return Utils.sortDouble(Double.valueOf(grade1), Double.valueOf(grade2), false);
							}
						});
						setData();
					}
				} catch (Exception e)
				{
					// A GPA that Double.valueOf rejects throws inside the sort and lands here; it
					// is only printed and no rows are drawn.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String response)
			{
				// The failure text goes to the inherited displayMessage.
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
			// The tag is the row's index in listOfGPA at draw time; it changes whenever the list
			// is re-sorted and redrawn.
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
		// Same comparison as the first sort after a fetch, but it follows asc_desc so header
		// clicks reverse the order.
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
