/*
 * Lets a user pick a teacher and a date range, then fetches and shows that teacher's performance
 * report as rows split by divider lines. onCreateView builds the views and loads school terms from
 * the preference cache or the server, and picking a term fills the date fields. onActivityCreated
 * runs after onCreateView and requests the teacher list, so both spinners and the date fields
 * already exist when its callback fills them. Submitting validates the dates, builds the report
 * URL, and turns five JSON sections into rows. listofTeacher and listOfSchoolTerm each get a
 * placeholder at index 0, so spinner positions index them directly.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.restapi.ParseController.HttpMethod;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherPerformanceReport extends BaseFragment implements
		OnClickListener {

	private Spinner spTeacher, spSchoolTerm;
	private Button btnSubmit;
	private LinearLayout rlItems;
	/**
	 * Teacher maps from the server. After setSpTeacher a placeholder with Teacher_Identifier "0"
	 * sits at index 0, so spTeacher position i matches listofTeacher.get(i).
	 */
	private List<HashMap<String, String>> listofTeacher = new ArrayList<>();
	/**
	 * Report rows in display order: maps holding "name" and "value" are data lines, and maps
	 * holding only "view1" mark section dividers. setData tells them apart by the "name" key.
	 */
	private List<HashMap<String, String>> listofPerformance = new ArrayList<>();
	private UserPreference pref;
	private String[] strTeacher, strTerm;
	private CheckBox chkCurrentMonth, chkPreviousTerm, chkCurrentTerm;
	private EditText etStartDate, etEndDate;
	/**
	 * Kept index-aligned with spSchoolTerm by the blank entry that setSchoolTermSpinner inserts at
	 * position 0.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
	/**
	 * Dates from the last applied term, already converted by Utils.getDateForAPP; they are copied
	 * into the date fields.
	 */
	private String beginDate, endDate;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.teacherperformancereport));
		// The teacher callback only appends, so clearing first keeps a repeated onActivityCreated
		// from doubling the list.
		listofTeacher.clear();
		getTeacherList();
	}

	/**
	 * The arguments may carry "Teacher_Identifier", "Start Date" and "End Date"; setSpTeacher
	 * reads them to preselect a teacher and run the report at once.
	 */
	public static TeacherPerformanceReport newInstance(Bundle bundle) {
		TeacherPerformanceReport myfrag = new TeacherPerformanceReport();
		myfrag.setArguments(bundle);
		return myfrag;
	}

	/**
	 * Android re-creates fragments through a public no-argument constructor, so this one must
	 * stay.
	 */
	public TeacherPerformanceReport() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View myView = inflater.inflate(R.layout.teacherperformancereport,
				container, false);
		pref = new UserPreference(getActivity());
		initUI(myView);
		return myView;
	}

	private void initUI(View myView) {

		rlItems = (LinearLayout) myView.findViewById(R.id.rlitems);
		spTeacher = (Spinner) myView.findViewById(R.id.spteacher);
		spSchoolTerm = (Spinner) myView.findViewById(R.id.spschoolterm);
		btnSubmit = (Button) myView.findViewById(R.id.btnsubmit);
		btnSubmit.setOnClickListener(this);
		strTeacher = getResources().getStringArray(R.array.selectteacher);
		strTerm = getResources().getStringArray(R.array.schoolterm);
		// Both spinners first show the prompt arrays from resources; server data replaces these
		// adapters later, and an empty response leaves them in place.
		spTeacher.setAdapter(spinnerAdap(strTeacher));
		spSchoolTerm.setAdapter(spinnerAdap(strTerm));
		chkCurrentMonth = (CheckBox) myView.findViewById(R.id.chkcurrentmonth);
		chkPreviousTerm = (CheckBox) myView.findViewById(R.id.chkpreviousterm);
		chkCurrentTerm = (CheckBox) myView.findViewById(R.id.chkcurrentterm);
		etStartDate = (EditText) myView.findViewById(R.id.etstartdate);
		etEndDate = (EditText) myView.findViewById(R.id.etenddate);
		myView.findViewById(R.id.imgstartdate)
				.setOnClickListener(mShowDatePickerDueDate);
		myView.findViewById(R.id.imgenddate).setOnClickListener(
				mShowDatePickerDueDate);
		// Runs on every click, whether the box ends up checked or unchecked, and always overwrites
		// both date fields with the current month's bounds.
		chkCurrentMonth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				etEndDate.setText(Utils.getLastDateofMonth());
				etStartDate.setText(Utils.getFirstDateofMonth());
				chkPreviousTerm.setChecked(false);
				chkCurrentTerm.setChecked(false);
			}
		});

		// A non-empty cached term array is used without a network call. An empty array triggers a
		// fetch. Cache text that is not valid JSON makes the constructor throw, so the catch only
		// logs it and no terms load.
		try {
			JSONArray arrSchoolTerm = new JSONArray(pref.getTermCache());
			if (arrSchoolTerm.length() > 0) {
				fillTerm(pref.getTermCache());
			} else {
				Map<String, String> params = new HashMap<>();
				params.put("url", Constant.URL + "school_term?school_id=" + pref.getSchoolId());
				// The fetched response goes straight to fillTerm and is not written back to the
				// cache here.
				new ParseController(getActivity(), HttpMethod.GET, params, true, getString(R.string.loading), new AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String response) {
						fillTerm(response);
					}

					@Override
					public void onFailed(String failedMessage) {

					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies each term into a map. Any term whose Current_Term_Indicator is "1" overwrites the
	 * date fields, so if several are flagged, the last one wins. A missing key makes getString
	 * throw: the toast shows and the spinner is not rebuilt, though terms parsed before the
	 * failure stay in the list.
	 */
	private void fillTerm(String response) {
		listOfSchoolTerm.clear();
		try {
			JSONArray arrSchoolTerm = new JSONArray(response);
			for (int i = 0; i < arrSchoolTerm.length(); i++) {
				JSONObject objSchoolTerm = arrSchoolTerm.getJSONObject(i);
				HashMap<String, String> item = new HashMap<>();
				item.put("Term_Name", objSchoolTerm.getString("Term_Name"));
				item.put("Begin_Date", objSchoolTerm.getString("Begin_Date"));
				item.put("End_Date", objSchoolTerm.getString("End_Date"));
				item.put("Current_Term_Indicator", objSchoolTerm.getString("Current_Term_Indicator"));
				listOfSchoolTerm.add(item);
				if (objSchoolTerm.getString("Current_Term_Indicator").equals("1")) {
					String begin = objSchoolTerm.getString("Begin_Date");
					String end = objSchoolTerm.getString("End_Date");
					beginDate = Utils.getDateForAPP(begin);
					endDate = Utils.getDateForAPP(end);
					etEndDate
							.setText(endDate);
					etStartDate
							.setText(beginDate);
				}

			}
			// With zero terms the spinner keeps its resource-array adapter from initUI.
			if (listOfSchoolTerm.size() > 0) {
				setSchoolTermSpinner();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(getActivity(),
					getString(R.string.fail_term));
		}

	}

	/**
	 * Inserts the prompt label and a blank map at index 0 of both lists so positions line up. For
	 * example, terms Fall and Spring give labels [prompt, Fall, Spring] and maps [blank, Fall,
	 * Spring], so position 2 reads Spring's dates.
	 */
	private void setSchoolTermSpinner() {

		List<String> list = new ArrayList<>();
		for (HashMap<String, String> hashMap : listOfSchoolTerm) {
			String term = hashMap.get("Term_Name");
			list.add(term);
		}
		list.add(0, strTerm[0]);
		HashMap<String, String> hashMap = new HashMap<>();
		hashMap.put("Term_Name", "");
		hashMap.put("Begin_Date", "");
		hashMap.put("End_Date", "");
		hashMap.put("Current_Term_Indicator", "");
		listOfSchoolTerm.add(0, hashMap);
		spSchoolTerm.setAdapter(spinnerAdap2(list));

		spSchoolTerm.setSelection(getCurrentTermIndex(listOfSchoolTerm));
		spSchoolTerm
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
											   int pos, long id) {

						// Position 0 is the prompt row with empty dates, so selecting it leaves
						// the date fields as they are.
						if (pos > 0) {
							String begin = listOfSchoolTerm.get(pos).get("Begin_Date");
							String end = listOfSchoolTerm.get(pos).get("End_Date");
							beginDate = Utils.getDateForAPP(begin);
							endDate = Utils.getDateForAPP(end);
							etEndDate
									.setText(endDate);
							etStartDate
									.setText(beginDate);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
	}

	/**
	 * One listener serves both calendar icons; the clicked view's id decides which EditText the
	 * picker writes its date into.
	 */
	private OnClickListener mShowDatePickerDueDate = new OnClickListener() {

		@Override
		public void onClick(View v) {
			DatePickerFragment newFragment = new DatePickerFragment();
			switch (v.getId()) {
				case R.id.imgstartdate:
					newFragment.setEditTextToDisplay(etStartDate);
					break;
				case R.id.imgenddate:
					newFragment.setEditTextToDisplay(etEndDate);
					break;
			}
			newFragment.show(getChildFragmentManager(), null);
		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btncancel:
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			// Only btnsubmit gets this listener in initUI.
			case R.id.btnsubmit:
				getTeacherPerformance();
				break;
		}
	}

	/**
	 * Position 0 is the placeholder, so it shows the prompt text as a toast and sends nothing.
	 * Rows are cleared before the request, so a failed or unparseable response leaves the report
	 * area empty.
	 */
	public void getTeacherPerformance() {

		if (spTeacher.getSelectedItemPosition() == 0) {
			Utils.showToast(getActivity(), strTeacher[0]);
		} else {
			listofPerformance.clear();
			rlItems.removeAllViews();

			String startdate = etStartDate.getText().toString().trim();
			String enddate = etEndDate.getText().toString().trim();
			Map<String, String> params = new HashMap<>();
			// A date range is sent only when both fields are filled; if either is blank, the URL
			// carries only teacher_id and the server picks the range.
			if (startdate.length() > 0 && enddate.length() > 0) {
				if (!Utils.chkUIDateIsValid(startdate)) {
					Utils.showToast(getActivity(), getResources()
							.getString(R.string.datevaliderror));
					return;
				}
				if (!Utils.chkUIDateIsValid(enddate)) {
					Utils.showToast(getActivity(), getResources()
							.getString(R.string.datevaliderror));
					return;
				}
				// After conversion the dates must match yyyy-MM-dd, which the parser below
				// expects.
				startdate = Utils.sendDateToApi(startdate);
				enddate = Utils.sendDateToApi(enddate);

				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Date d1 = format.parse(startdate);
					Date d2 = format.parse(enddate);
					// A start one day after the end gives compareTo > 0 and is rejected, while
					// equal dates give 0 and pass. If parsing fails, the exception is only logged
					// and the request still goes out.
					if (d1.compareTo(d2) > 0) {
						Utils.showToast(getActivity(), getResources()
								.getString(R.string.dateerror));
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				params.put(
						"url",
						Constant.URL
								+ "report/teacher?teacher_id="
								+ listofTeacher.get(
								spTeacher.getSelectedItemPosition()).get(
								"Teacher_Identifier")+ "&start_date="+startdate+"&end_date="+enddate);

			} else {

				params.put(
						"url",
						Constant.URL
								+ "report/teacher?teacher_id="
								+ listofTeacher.get(
								spTeacher.getSelectedItemPosition()).get(
								"Teacher_Identifier"));
			}
			// The response must hold TeacherName and section1 through section5. Reading a missing
			// key throws into the catch, so nothing is shown. Each section's items are appended in
			// order, with a divider after each of the first four, so four dividers appear even
			// when sections are empty.
			new ParseController(getActivity(), HttpMethod.GET, params, true,
					getString(R.string.loading),
					new AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String response) {
							try {
								JSONObject objPerformance = new JSONObject(response);
								objPerformance.getString("TeacherName");
								JSONArray arrNumofItem = objPerformance.getJSONArray("section1");
								JSONArray arrNumofGoirup = objPerformance.getJSONArray("section2");
								JSONArray arrFavorket = objPerformance.getJSONArray("section3");
								JSONArray arrTopProduct = objPerformance.getJSONArray("section4");
								JSONArray arrTopProduct2 = objPerformance.getJSONArray("section5");
								if (arrNumofItem.length() > 0) {
									for (int i = 0; i < arrNumofItem.length(); i++) {
										JSONObject objItem = arrNumofItem.getJSONObject(i);
										HashMap<String, String> map = new HashMap<>();
										map.put("name", objItem.getString("name"));
										map.put("value", objItem.getString("value"));
										listofPerformance.add(map);
									}
								}
								HashMap<String, String> map = new HashMap<>();
								map.put("view1", "---------------------------------------------------------");
								listofPerformance.add(map);
								if (arrNumofGoirup.length() > 0) {
									for (int i = 0; i < arrNumofGoirup
											.length(); i++) {
										JSONObject objItem = arrNumofGoirup
												.getJSONObject(i);
										HashMap<String, String> gmap = new HashMap<>();
										gmap.put("name", objItem.getString("name"));
										gmap.put("value", objItem.getString("value"));
										listofPerformance.add(gmap);
									}
								}
								HashMap<String, String> nmap = new HashMap<>();
								nmap.put("view1", "---------------------------------------------------------");
								listofPerformance.add(nmap);
								if (arrFavorket.length() > 0) {
									for (int i = 0; i < arrFavorket
											.length(); i++) {
										JSONObject objItem = arrFavorket
												.getJSONObject(i);
										HashMap<String, String> hmap = new HashMap<>();
										hmap.put("name", objItem.getString("name"));
										hmap.put("value", objItem.getString("value"));
										listofPerformance.add(hmap);
									}
								}
								HashMap<String, String> hmap = new HashMap<>();
								hmap.put("view1", "---------------------------------------------------------");
								listofPerformance.add(hmap);
								if (arrTopProduct.length() > 0) {
									for (int i = 0; i < arrTopProduct.length(); i++) {
										JSONObject objItem = arrTopProduct.getJSONObject(i);
										HashMap<String, String> ymap = new HashMap<>();
										ymap.put("name", objItem.getString("name"));
										ymap.put("value", objItem.getString("value"));
										listofPerformance.add(ymap);
									}
								}
								HashMap<String, String> ghmap = new HashMap<>();
								ghmap.put("view1", "---------------------------------------------------------");
								listofPerformance.add(ghmap);
								if (arrTopProduct2.length() > 0) {
									for (int i = 0; i < arrTopProduct2.length(); i++) {
										JSONObject objItem = arrTopProduct2.getJSONObject(i);
										HashMap<String, String> ghmap2 = new HashMap<>();
										ghmap2.put("name", objItem.getString("name"));
										ghmap2.put("value", objItem.getString("value"));
										listofPerformance.add(ghmap2);
									}
								}
								// Called only after all five sections parse, so the view never
								// shows a partial report.
								setData();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailed(String failedMessage) {

						}
					});
		}
	}

	/**
	 * Inflates one row per entry into rlItems, which getTeacherPerformance emptied. Entries with
	 * "name" show title and value and hide the divider; divider entries show only the divider.
	 */
	public void setData() {
		if (listofPerformance.size() != 0) {
			for (int i = 0; i < listofPerformance.size(); i++) {
				HashMap<String, String> list = listofPerformance.get(i);
				View v = LayoutInflater.from(getActivity()).inflate(
						R.layout.rowteacherperformance, rlItems, false);
				TextView tvTitle = (TextView) v.findViewById(R.id.tvtitle);
				TextView tvNumber = (TextView) v.findViewById(R.id.tvnumber);
				View view = v.findViewById(R.id.view1);
				if (list.containsKey("name")) {
					tvTitle.setText(list.get("name"));
					tvNumber.setText(list.get("value"));
					tvTitle.setVisibility(View.VISIBLE);
					tvNumber.setVisibility(View.VISIBLE);
					view.setVisibility(View.GONE);
				} else {
					tvTitle.setVisibility(View.GONE);
					tvNumber.setVisibility(View.GONE);
					view.setVisibility(View.VISIBLE);
				}
				rlItems.addView(v);
			}
		}

	}

	/**
	 * Every teacher object must carry all four keys. The first one that lacks a key makes
	 * getString throw, and setSpTeacher is then never called, so the spinner keeps its prompt-only
	 * adapter.
	 */
	public void getTeacherList() {

		Map<String, String> params = new HashMap<>();
		params.put("url", Constant.URL + "teacher/names?school_id="
				+ pref.getSchoolId());
		new ParseController(getActivity(), HttpMethod.GET, params, true,
				getString(R.string.loading), new AsyncTaskCompleteListener() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONArray arrResponse = new JSONArray(response);
					for (int i = 0; i < arrResponse.length(); i++) {
						JSONObject objTeacher = arrResponse
								.getJSONObject(i);
						HashMap<String, String> map = new HashMap<>();
						map.put("Teacher_Identifier",
								objTeacher.getString("Teacher_Identifier"));
						map.put("Frist_Name",
								objTeacher.getString("Frist_Name"));
						map.put("Middle_Name",
								objTeacher.getString("Middle_Name"));
						map.put("Last_Name",
								objTeacher.getString("Last_Name"));
						listofTeacher.add(map);
					}
					setSpTeacher();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String failedMessage) {

			}
		});
	}

	/**
	 * Sorting happens before the placeholder is inserted, so the placeholder stays at index 0. The
	 * order is plain String.compareTo on first name, which is case-sensitive, so uppercase
	 * initials sort before lowercase ones.
	 */
	private void setSpTeacher() {
		if (listofTeacher.size() != 0) {
			Collections.sort(listofTeacher,
					new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> a,
										   HashMap<String, String> b) {
							return a.get("Frist_Name").compareTo(b.get("Frist_Name"));
						}
					});

			List<String> list = new ArrayList<>();
			for (HashMap<String, String> hMap : listofTeacher) {
				// The label is first and last name only; Middle_Name is stored but not shown.
				String name = (hMap.get("Frist_Name") + " " + hMap
						.get("Last_Name"));
				list.add(name);

			}
			HashMap<String, String> map = new HashMap<>();
			map.put("Frist_Name", "");
			map.put("Last_Name", "");
			map.put("Teacher_Identifier",
					"0");
			listofTeacher.add(0, map);
			list.add(0, strTeacher[0]);
			ArrayAdapter<String> areaAdap = new ArrayAdapter<>(
					getActivity(), R.layout.spinner_item, list);

			areaAdap.setDropDownViewResource(R.layout.spinner_item);
			spTeacher.setAdapter(areaAdap);
			Bundle b = getArguments();
			// The argument identifier is compared against every entry, including the placeholder's
			// "0". A match fills the date fields from the arguments, selects that teacher and runs
			// the report, and the return stops at the first match. A match on the placeholder only
			// shows the prompt toast, because its position is 0.
			if (b != null && b.containsKey("Teacher_Identifier")) {
				for (int i = 0; i < listofTeacher.size(); i++) {
					if (listofTeacher
							.get(i)
							.get("Teacher_Identifier")
							.equals(b.getString("Teacher_Identifier"))) {
						etStartDate.setText(b
								.getString("Start Date"));
						etEndDate.setText(b
								.getString("End Date"));
						spTeacher.setSelection(i);
						getTeacherPerformance();
						return;
					}
				}
			}
		}
	}

}
