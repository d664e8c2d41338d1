/*
 * Builds the screen that starts final-report generation for one school term and a set of
 * classrooms, with terms and classrooms both read from cached JSON in the user preferences. Terms
 * fill a spinner whose row 0 is a prompt, and classrooms become toggle rows whose "ischecked"
 * flags live in the listofClass maps. The segmented group either selects every classroom (rb1) or
 * lets the user pick some (rb2). Picking a term swaps listofClass for that term's classrooms.
 * Submit posts the term and the checked classroom identifiers, then clears every check on success.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenerateReportFragment extends BaseFragment {

	private UserPreference pref;
	private SegmentedGroup sGroup;
	private RadioButton rbClass;
	private LinearLayout linearLayout;
	/**
	 * Classrooms shown as rows; each map holds name, identifier and an "ischecked" string of
	 * "true" or "false" that the row toggles write back to.
	 */
	private ArrayList<HashMap<String, String>> listofClass = new ArrayList<HashMap<String, String>>();
	/**
	 * Every cached classroom, used as the row list for terms with no entry in
	 * SchoolTerm.mapOfTermClassroom.
	 */
	private ArrayList<HashMap<String, String>> masterlistofClassTerm = new ArrayList<HashMap<String, String>>();
	private Spinner spSchoolTerm;
	/**
	 * After setSchoolTermSpinner runs, index 0 is a placeholder with identifier "0", so indices
	 * match spinner positions.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
	/**
	 * Element 0 is the prompt text, shown in spinner row 0 and in the toast when no term is
	 * chosen.
	 */
	private String[] strTerm;

	/**
	 * Loads the caches before the guided-report preset runs, because the preset searches
	 * listOfSchoolTerm and listofClass.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.autogeneratefinalreport));

		//load school terms and classrooms from the cached lists
		getSchoolTerm();
		chkClassRoomList(pref.getClassroomCache());
		// In guided mode the term and classroom come from GuidedReport and are set here instead of
		// by the user.
		if (GuidedReport.isGuidedReport && !GuidedReportToggle.isGuidedToggle) {
			for (int i = 0; i < listOfSchoolTerm.size(); i++) {
				// Case-insensitive name match; the scan includes the placeholder at index 0, and
				// with no match the spinner keeps its earlier selection.
				if (listOfSchoolTerm.get(i).get("Term_Name").equalsIgnoreCase(GuidedReport.strTermName)) {
					spSchoolTerm.setSelection(i);
					break;
				}
			}
			// Checked first: the group listener unchecks every classroom when rb2 becomes checked.
			rbClass.setSelected(true);
			rbClass.setChecked(true);
			// Leaves only classrooms whose name matches GuidedReport.strClassName checked, e.g.
			// "7A" checks the "7a" row and clears all others.
			for (int i=0; i<listofClass.size(); i++) {
				HashMap<String, String> item = listofClass.get(i);
				item.put("ischecked", "false");
				if (getText(item.get("Classroom_Name")).equalsIgnoreCase(GuidedReport.strClassName)) {
					item.put("ischecked", "true");
				}
				listofClass.set(i, item);
			}
			setDataToView(2);
		}
		guideReportToggle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.autogeneratefinalreport,container, false);
		initUI(view);
		return view;
	}

	private void initUI(View view) {
		sGroup = (SegmentedGroup)view.findViewById(R.id.segmented);
		linearLayout = (LinearLayout)view.findViewById(R.id.llreport);
		spSchoolTerm = (Spinner)view.findViewById(R.id.spschoolterm);
		rbClass = (RadioButton)view.findViewById(R.id.rb2);

		strTerm = getResources().getStringArray(R.array.schoolterm);
		spSchoolTerm.setAdapter(spinnerAdap(strTerm));

		// Switching segments first rewrites every "ischecked" flag, then rebuilds the rows so the
		// toggles show the new flags.
		sGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId)
				{
					// All classrooms become selected and setDataToView(1) makes the toggles
					// unclickable, so the selection cannot be narrowed.
					case R.id.rb1:
						for(int i=0; i<listofClass.size(); i++){
							HashMap<String, String> item1 = listofClass.get(i);
							item1.put("ischecked", "true");
							listofClass.set(i, item1);
						}
						setDataToView(1);
						break;
					case R.id.rb2:
						for(int i=0; i<listofClass.size(); i++){
							HashMap<String, String> item1 = listofClass.get(i);
							item1.put("ischecked", "false");
							listofClass.set(i, item1);
						}
						setDataToView(2);
						break;
				}
			}
		});

		view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Position 0 is the prompt row, so a report is only requested once a real term is
				// chosen.
				if(spSchoolTerm.getSelectedItemPosition()==0) {
					Utils.showToast(getActivity(), strTerm[0]);
				}
				else {
					callWebservice();
				}
			}
		});
	}

	private void guideReportToggle() {
		GuidedReportToggle fragment = (GuidedReportToggle)getChildFragmentManager()
				.findFragmentById(R.id.guideFrag);
		fragment.UItitle = getString(R.string.autogeneratefinalreport);
	}
	
	/**
	 * Sends a POST whose body looks like
	 * {"School_Identifier":3,"School_Term_Identifier":5,"Classroom_List":[12,15]} when classrooms
	 * 12 and 15 are checked; any parsing or JSON exception is printed and nothing is sent.
	 */
	private void callWebservice() {
		int schoolId = Integer.parseInt(pref.getSchoolId());
		int termId = Integer.parseInt(listOfSchoolTerm.get(
				spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier"));

		try {
			JSONObject json1 = new JSONObject();
			json1.put("School_Identifier", schoolId);
			json1.put("School_Term_Identifier", termId);

			JSONArray array = new JSONArray();
			// Only rows whose flag is "true" are sent; in rb1 mode that is every classroom shown.
			for (int i=0; i<listofClass.size(); i++) {
				HashMap<String, String> item = listofClass.get(i);
				if (getText(item.get("ischecked")).equals("true")) {
					array.put(Integer.parseInt(item.get("Classroom_Identifier")));
				}
			}
			// With no classroom checked, only a toast is shown and no request is made.
			if(array.length() == 0) {
				Utils.showToast(getActivity(), getString(R.string.selectclassroom));
				return;
			}

			json1.put("Classroom_List", array);

			// ParseController takes the URL, JSON body and dialog title through this map; user id
			// and module names travel as query parameters.
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("url", Constant.URL + "school/generate_report?user_id=" + pref.getUserId() + "&app_module="
					+ "FinalReportManagement&app_feature=AutoGenerateReport");
			parmas.put("body", json1.toString());
			parmas.put("title", getString(R.string.autogeneratefinalreport));

			new ParseController(getActivity(), ParseController.HttpMethod.POST, parmas,
					true,"Your list of reports is being generated...",
					new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String response) {
							try {
								// Only this exact reply, ignoring case, counts as success; any
								// other text goes to the offline check.
								if (response != null && response.length() > 0
										&& response.equalsIgnoreCase("Report generation completed")) {
									displaySuccessAlert("The selected classroom(s) final report " +
											"scores have been calculated and saved successfully.");
									for (int i=0; i<listofClass.size(); i++) {
										HashMap<String, String> map = listofClass.get(i);
										map.put("ischecked", "false");
										listofClass.set(i, map);
									}
									setDataToView(2);
								} else if(response.toLowerCase().contains("offline")) {
									displaySuccessAlert(response);
									for (int i = 0; i < listofClass.size(); i++) {
										HashMap<String, String> map = listofClass.get(i);
										map.put("ischecked", "false");
										listofClass.set(i, map);
									}
									setDataToView(2);
								} else {
									Utils.showAlert(getActivity(), getString(R.string.error),
											getString(R.string.fail_formula));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailed(String str) {
							displayErrorAlert(str);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static GenerateReportFragment newInstance(Bundle args) {
		GenerateReportFragment f = new GenerateReportFragment();
		f.setArguments(args);
		return f;
    }

	/**
	 * Clears and refills both classroom lists from the cached JSON array; a parse failure is
	 * printed and leaves the lists empty.
	 */
	private void chkClassRoomList(String resultStr) {
		try {
			listofClass.clear();
			masterlistofClassTerm.clear();
			JSONArray jarray = new JSONArray(resultStr);

			for (int j = 0; j < jarray.length(); j++) {

				JSONObject jObj = jarray.optJSONObject(j);
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("Classroom_Name", jObj.optString("Classroom_Name"));
				item.put("Classroom_Identifier", jObj.optString("Classroom_Identifier"));
				item.put("ischecked", "false");

				listofClass.add(item);
				// The same map object goes into both lists, so a flag changed through one list
				// shows in the other.
				masterlistofClassTerm.add(item);
			}
			setDataToView(2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds one row per classroom; mode 1 makes the toggles read-only, and any other value
	 * makes them clickable.
	 */
	private void setDataToView(int i)
	{
		linearLayout.removeAllViews();
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		for (int j = 0; j < listofClass.size(); j++)
		{
			HashMap<String, String> item = listofClass.get(j);
			View viewChild = mInflater.inflate(R.layout.rowautogeneratefinalreport, linearLayout, false);

			TextView tvstudentname = (TextView) viewChild.findViewById(R.id.tvstudentname);
			ToggleButton btn = (ToggleButton) viewChild.findViewById(R.id.btnitems);

			if (i == 1)
			{
				btn.setClickable(false);
			} else
			{
				btn.setClickable(true);
			}
			tvstudentname.setText(item.get("Classroom_Name"));

			btn.setText(getString(R.string.select));

			viewChild.setTag(j);

			// Each toggle writes its state back to the map at its tag position, so flags stay in
			// step with what the user taps.
			btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					int position = (Integer) buttonView.getTag();
					HashMap<String, String> item = listofClass.get(position);
					item.put("ischecked", isChecked + "");
					listofClass.set(position, item);
				}
			});

			viewChild.setTag(j);
			// The tag has to be set before setChecked below, because setChecked calls the
			// listener, which reads the tag as the row index.
			btn.setTag(j);

			if (getText(listofClass.get(j).get("ischecked")).equals("true"))
			{
				btn.setChecked(true);
			} else
			{
				btn.setChecked(false);
			}

			linearLayout.addView(viewChild);
		}
	}

	/**
	 * On any JSON error a toast is shown and setSchoolTermSpinner is skipped, so the spinner keeps
	 * the array adapter set in initUI.
	 */
	private void getSchoolTerm() {
		try {

			JSONArray json = new JSONArray(pref.getTermCache());
			listOfSchoolTerm.clear();
			for (int i = 0; i < json.length(); i++) {
				JSONObject jResult = json.getJSONObject(i);
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("School_Term_Identifier", jResult.getString("School_Term_Identifier"));
				item.put("Begin_Date", jResult.getString("Begin_Date"));
				item.put("End_Date", jResult.getString("End_Date"));
				item.put("Term_Name", jResult.getString("Term_Name"));
				item.put("Note_Comment", jResult.getString("Note_Comment"));
				item.put("Current_Term_Indicator", jResult.getString("Current_Term_Indicator"));
				listOfSchoolTerm.add(item);
			}
			setSchoolTermSpinner();
		} catch (Exception e) {
			Utils.showToast(getActivity(), getString(R.string.fail_term));
		}
	}

	private void setSchoolTermSpinner() {
		// With no cached terms, the only spinner row is the prompt, backed by a placeholder with
		// identifier "0", and no selection listener is attached.
		if (listOfSchoolTerm == null || listOfSchoolTerm.size()==0) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("School_Term_Identifier", "0");
			item.put("Begin_Date", "");
			item.put("End_Date", "");
			item.put("Term_Name", "");
			item.put("Note_Comment", "");
			item.put("Current_Term_Indicator", "");
			listOfSchoolTerm.add(0, item);

			List<String> listViewData = new ArrayList<String>();
			listViewData.add(0, strTerm[0]);
			spSchoolTerm.setAdapter(spinnerAdap2(listViewData));

			return;
		}

		List<String> listViewData = new ArrayList<String>();
		for (HashMap<String, String> item : listOfSchoolTerm) {
			listViewData.add(item.get("Term_Name"));
		}

		// The placeholder goes in at index 0 after the names are copied, so spinner row n and
		// listOfSchoolTerm index n describe the same term.
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("School_Term_Identifier", "0");
		item.put("Begin_Date", "");
		item.put("End_Date", "");
		item.put("Term_Name", "Select School Term");
		item.put("Note_Comment", "");
		item.put("Current_Term_Indicator", "");

		listOfSchoolTerm.add(0, item);
		listViewData.add(0, strTerm[0]);

		spSchoolTerm.setAdapter(spinnerAdap2(listViewData));

		// getCurrentTermIndex is given the list with the placeholder already at index 0, so its
		// result is used directly as a spinner position.
		int selectTerm = getCurrentTermIndex(listOfSchoolTerm);
		spSchoolTerm.setSelection(selectTerm);

		spSchoolTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 is the prompt, so choosing it leaves the classroom rows as they are.
				if (position > 0) {
					List<String> classroomIdMasterList =
							SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(position).get("School_Term_Identifier"));

					// A term found in mapOfTermClassroom shows only its filtered classrooms; any
					// other term shows every classroom from the master list, sharing its maps and
					// their flags.
					if (classroomIdMasterList != null) {
						listofClass = new ArrayList<HashMap<String, String>>(
								ClassRoom.filterClassroomTerm(classroomIdMasterList));
					} else {
						listofClass = new ArrayList<HashMap<String, String>>(masterlistofClassTerm);
					}

					setDataToView(2);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
