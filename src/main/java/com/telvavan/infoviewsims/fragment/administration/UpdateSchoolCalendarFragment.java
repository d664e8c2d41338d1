/*
 * Edits an existing school calendar activity through a form with term, branch and audience
 * spinners, name, details and start/end date fields, and a holiday checkbox, then sends the
 * changes as a PUT to the school/calendar endpoint. onCreateView builds the form through initUI,
 * which fills it from the static hashMap when one is set. onActivityCreated then loads terms and
 * branches, from JSON cached in UserPreference or over the network, and rebuilds the two spinners.
 * Submitting checks the fields in a fixed order and builds a one-element JSON array. The fragment
 * leaves the back stack only when the server replies with the expected message.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.FutureDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateSchoolCalendarFragment extends BaseFragment{

	/**
	 * Branch rows, each keyed by Branch_Identifier and Branch_Name. fillBranch replaces the list
	 * with a copy of SchoolBranch.listOfBranch, and setBranchSpinner then inserts a placeholder at
	 * index 0, so spinner position i reads row i.
	 */
	private List<HashMap<String, String>> listofBranch = new ArrayList<HashMap<String, String>>();
	private EditText etActivityName, etActivityDetails, etStartDate, etEndDate;
	private UserPreference pref;
	private Spinner spAudience, spTerm, spBranch;
	private CheckBox chkHoliday;
	private LinearLayout layoutforItems;
	/**
	 * The activity row being edited, shared by every instance because it is static. initUI, both
	 * spinner setters and onClickSubmit read it. Prefill happens only when it is non-null.
	 */
	public static HashMap<String, String> hashMap;
	/**
	 * Element 0 of strBranch and strTerm serves both as the spinner placeholder text and as the
	 * toast shown when nothing is chosen.
	 */
	private String[] listOfAudience, strBranch, strTerm;
	/**
	 * Term rows parsed by fillTerm. After setTermSpinner runs, index 0 holds a placeholder with
	 * identifier "0", so list indices line up with spinner positions.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();

	public static UpdateSchoolCalendarFragment getInstance(Bundle bundle) {
		UpdateSchoolCalendarFragment fragment = new UpdateSchoolCalendarFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// pref must exist before getTermAndBranchList, which reads both caches and the school id
		// from it.
		pref = new UserPreference(getActivity());
		getTermAndBranchList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.updateschoolcalendar, container,
				false);
		initUI(view);
		setTitle(getString(R.string.update_activity));
		return view;
	}

	private void initUI(View view) {
		spTerm = (Spinner) view.findViewById(R.id.spterm);
		spBranch = (Spinner) view.findViewById(R.id.spbranch);

		spAudience = (Spinner) view.findViewById(R.id.spaudience);
		chkHoliday = (CheckBox) view.findViewById(R.id.chkholiday);
		layoutforItems = (LinearLayout) view.findViewById(R.id.layoutforitems);
		etActivityName = (EditText) view.findViewById(R.id.etactivityname);
		etActivityDetails = (EditText) view
				.findViewById(R.id.etactivitydetails);
		etStartDate = (EditText) view.findViewById(R.id.etstartdate);
		etEndDate = (EditText) view.findViewById(R.id.etenddate);

		// Position 0 of the audience array counts as "not chosen", because onClickSubmit rejects
		// it.
		ArrayAdapter dataAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, getResources().getStringArray(R.array.audience));
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);
		spAudience.setAdapter(dataAdapter);


		// Both arrays must be loaded before the spinner setters run, because later calls from
		// fillTerm and fillBranch read element 0.
		strBranch = getResources().getStringArray(R.array.selectbranch);
		strTerm = getResources().getStringArray(R.array.schoolterm);

		// While the lists are still empty, the term spinner shows the raw schoolterm array and the
		// branch spinner is hidden. The real data arrives later through getTermAndBranchList.
		setTermSpinner();
		setBranchSpinner();

		view.findViewById(R.id.btnsubmit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickSubmit();
					}
				});
		view.findViewById(R.id.imgstartdate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// The start date uses DatePickerFragment and the end date uses
						// FutureDatePickerDialog. Each writes its pick into the EditText handed to
						// setEditTextToDisplay.
						DatePickerFragment newFragment = new DatePickerFragment();
						if (view.getId() == R.id.imgstartdate) {
							newFragment.setEditTextToDisplay(etStartDate);
						}
						newFragment.show(getChildFragmentManager(), null);
					}
				});

		view.findViewById(R.id.imgenddate).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						FutureDatePickerDialog newFragment = new FutureDatePickerDialog();
						if (v.getId() == R.id.imgenddate) {
							newFragment.setEditTextToDisplay(etEndDate);
						}
						newFragment.show(getChildFragmentManager(), null);
					}
				});
		listOfAudience = getResources().getStringArray(R.array.audience);
		if (hashMap != null) {
			etActivityName.setText(getText(hashMap.get("Activity_Name")));
			etActivityDetails.setText(getText(hashMap.get("Activity_Details")));
			// Stored dates are converted to display form with Utils.getDateForAPP. A null result
			// leaves the field empty.
			String sDate = Utils.getDateForAPP(hashMap.get("Activity_Start_Date"));
			String eDate = Utils.getDateForAPP(hashMap.get("Activity_End_Date"));
			// Only the string "1" ticks the box; any other value clears it. This is the same
			// encoding that submit sends.
			if(hashMap.get("Is_Holiday").equals("1")){
			    chkHoliday.setChecked(true);
            } else {
                chkHoliday.setChecked(false);
            }
			if (sDate != null)
				etStartDate.setText(sDate);
			if (eDate != null)
				etEndDate.setText(eDate);
			// Selects the first audience entry whose text equals Audience_Type. If none matches,
			// the spinner stays at position 0 and submit will ask for an audience.
			for (int i = 0; i < listOfAudience.length; i++) {
				if (hashMap.get("Audience_Type").equals(listOfAudience[i])) {
					spAudience.setSelection(i);
					break;
				}
			}
		} else {
			Log.d("hashmap is ", "null so");
		}
	}

	/**
	 * Terms and branches load in separate try blocks, so a failure in one does not stop the other.
	 * A cached string that parses to a non-empty array is used directly. An empty array leads to a
	 * GET when the network is up, or to internetError otherwise. A cache that is not valid JSON
	 * throws into the catch, so no request is made for that list.
	 */
	private void getTermAndBranchList() {

		try {
			boolean isSuccess = false;
			String strTermCache = pref.getTermCache();
			JSONArray array = new JSONArray(strTermCache);
			if (array.length() > 0) {
				isSuccess = true;
				fillTerm(strTermCache);
			}

			if (!isSuccess) {
				boolean isNetwork = Utils
						.isNetworkAvailable(getActivity());
				if (isNetwork) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("url", Constant.URL + "school_term?" +
							"school_id=" + pref.getSchoolId());
					ParseController parser = new ParseController(
							getActivity(),
							ParseController.HttpMethod.GET,
							map,
							false,
							getString(R.string.loading),
							new ParseController.AsyncTaskCompleteListener() {
								@Override
								public void onSuccess(String result) {
									fillTerm(result);
								}

								@Override
								public void onFailed(String result) {
								}
							});
				} else {
					internetError();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			boolean isSuccess = false;
			String strBranchCache = pref.getBranchCache();
			JSONArray array = new JSONArray(strBranchCache);
			if (array.length() > 0) {
				isSuccess = true;
				fillBranch(strBranchCache);
			}

			if (!isSuccess) {
				if (Utils
						.isNetworkAvailable(getActivity())) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("url", Constant.URL + "school/branch?" +
                            "school_id=" + pref.getSchoolId());

					ParseController parser = new ParseController(
							getActivity(),
							ParseController.HttpMethod.GET,
							map,
							true,
							getString(R.string.loading),
							new ParseController.AsyncTaskCompleteListener() {
								@Override
								public void onSuccess(String result) {
									fillBranch(result);
								}

								@Override
								public void onFailed(String result) {
									displayErrorAlert(result);
								}
							});

				} else {
					internetError();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the list first so repeated calls do not pile up rows, then copies six string fields
	 * from each object. getString throws on a missing key. In that case the catch shows result as
	 * an error, and the spinner is not rebuilt for the rows read so far.
	 */
	private void fillTerm(String result) {
		try {

			JSONArray array = new JSONArray(result);
			listOfSchoolTerm.clear();
			for (int i = 0; i < array.length(); i++) {
                JSONObject jsonchildobj = array.getJSONObject(i);
                HashMap<String, String> map1 = new HashMap<String, String>();
                map1.put("School_Term_Identifier", jsonchildobj.getString("School_Term_Identifier"));
                map1.put("Begin_Date", jsonchildobj.getString("Begin_Date"));
                map1.put("End_Date", jsonchildobj.getString("End_Date"));
                map1.put("Term_Name", jsonchildobj.getString("Term_Name"));
                map1.put("Note_Comment", jsonchildobj.getString("Note_Comment"));
                map1.put("Current_Term_Indicator", jsonchildobj.getString("Current_Term_Indicator"));

                listOfSchoolTerm.add(map1);
            }
			setTermSpinner();
		} catch (Exception e) {
			e.printStackTrace();
			displayErrorAlert(result);
		}
	}

	/**
	 * The branch rows come from SchoolBranch.listOfBranch, not from result. Copying the list keeps
	 * the placeholder insertion in setBranchSpinner from changing the shared one. result is used
	 * only in the error alert.
	 */
	private void fillBranch(String result) {

		try {
			listofBranch.clear();
			listofBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
			setBranchSpinner();
		} catch (Exception e) {
			e.printStackTrace();
			displayErrorAlert(result);
		}
	}

	/**
	 * With terms present, names and rows both get an entry at index 0. For example, terms T1 and
	 * T2 give spinner items [strTerm[0], T1, T2] and rows [placeholder, T1, T2], so choosing T2 is
	 * position 2 and reads row 2.
	 */
	private void setTermSpinner(){
		if(listOfSchoolTerm.size() == 0){
			ArrayAdapter dAdapter = new ArrayAdapter<String>(getActivity(),
					R.layout.spinner_item, getResources().getStringArray(R.array.schoolterm));
			dAdapter.setDropDownViewResource(R.layout.spinner_item);
			spTerm.setAdapter(dAdapter);
		} else {

			List<String> data = new ArrayList<>();
			for (HashMap<String, String> hMap : listOfSchoolTerm) {
				data.add(hMap.get("Term_Name"));
			}
			HashMap<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("School_Term_Identifier", "0");
			dataMap.put("Begin_Date", "");
			dataMap.put("End_Date", "");
			dataMap.put("Term_Name", "Select School Term");
			dataMap.put("Note_Comment", "");
			dataMap.put("Current_Term_Indicator", "");

			listOfSchoolTerm.add(0, dataMap);
			data.add(0, strTerm[0]);
			spTerm.setAdapter(spinnerAdap2(data));

			// Matches the edited row's School_Term_Identifier case-insensitively. A null, "null"
			// or blank id skips the search, and a missing match leaves the placeholder selected.
			if (hashMap != null){
				// preset if edit
				final String strTermId = hashMap.get("School_Term_Identifier");

				if (strTermId == null || strTermId.equalsIgnoreCase("null")
						|| strTermId.trim().length() <= 0) {

				} else {
					Log.d("strTermId", strTermId);
					for (int i = 0; i < listOfSchoolTerm.size(); i++) {
						if (listOfSchoolTerm.get(i)
								.get("School_Term_Identifier")
								.equalsIgnoreCase(strTermId)) {

							spTerm.setSelection(i);
							break;
						}
					}

				}
			}
		}
	}

	/**
	 * With no branches the spinner is hidden and gets no adapter, so its position is never above 0
	 * and submit sends no Branch_Identifier.
	 */
	private void setBranchSpinner(){

		if(listofBranch == null || listofBranch.size()==0){
			spBranch.setVisibility(View.GONE);
		} else {
			spBranch.setVisibility(View.VISIBLE);

			List<String> data = new ArrayList<>();
			for (HashMap<String, String> hMap : listofBranch) {
				data.add(hMap.get("Branch_Name"));
			}

			// The placeholder uses identifier "0", keeping list index and spinner position equal,
			// just as for terms.
			HashMap<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("Branch_Identifier", "0");
			dataMap.put("Branch_Name", "Select Branch");
			listofBranch.add(0, dataMap);

			data.add(0, strBranch[0]);
			spBranch.setAdapter(spinnerAdap2(data));

			if (hashMap != null)
			{
				// Same preset rule as the term spinner: a null, "null" or blank id skips the
				// search, and a missing match keeps position 0.
				final String strBranchId = hashMap.get("Branch_Identifier");
				if (strBranchId == null || strBranchId.equalsIgnoreCase("null")
						|| strBranchId.trim().length() <= 0) {
				} else {
					Log.d("strBranchId", strBranchId);
					for (int i = 0; i < listofBranch.size(); i++) {
						if (listofBranch.get(i)
								.get("Branch_Identifier")
								.equalsIgnoreCase(strBranchId)) {
							spBranch.setSelection(i);
							break;
						}
					}
				}
			}
		}

	}


	/**
	 * Checks run in order, and the first failure shows a toast and sends nothing. The order is: a
	 * term other than the placeholder; a branch, required only when SchoolBranch.hasAllBranches is
	 * false; name; start date; end date; audience. Details may be empty.
	 */
	private void onClickSubmit(){

		String activityName = etActivityName.getText().toString().trim();
		String activityDetails = etActivityDetails.getText().toString().trim();
		String startDate = etStartDate.getText().toString().trim();
		String endDate = etEndDate.getText().toString().trim();

		if (listOfSchoolTerm.isEmpty() || spTerm.getSelectedItemPosition() == 0) {
			Utils.showToast(getActivity(), strTerm[0]);
		} else if (!SchoolBranch.hasAllBranches &&
                spBranch.getSelectedItemPosition() == 0 ) {

			Utils.showToast(getActivity(), strBranch[0]);
		} else if (activityName.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.activityname));
		} else if (startDate.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.select) + " "
					+ getString(R.string.start_date));
		} else if (endDate.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.select) + " "
					+ getString(R.string.end_date));
		} else if (spAudience.getSelectedItemPosition() == 0) {
			Utils.showToast(getActivity(), getString(R.string.select_audience));
		} else {
			try {
				// Each date is checked with Utils.chkUIDateIsValid before parsing. A failed check
				// shows datevaliderror and returns.
				if (!Utils.chkUIDateIsValid(startDate)) {
					Utils.showToast(getActivity(),
							getString(R.string.datevaliderror));
					return;
				}
				if (!Utils.chkUIDateIsValid(endDate)) {
					Utils.showToast(getActivity(),
							getString(R.string.datevaliderror));
					return;
				}

				// The format must agree with what the date pickers write into the fields and with
				// chkUIDateIsValid, or parse throws and the outer catch shows the error.
				SimpleDateFormat dateFormatter = new SimpleDateFormat(
						"dd/MM/yyyy");
				Date sDate = dateFormatter.parse(startDate);
				Date eDate = dateFormatter.parse(endDate);
				// Equal dates pass. A start one day after the end gives compareTo 1 and shows
				// dateerror.
				if (sDate.compareTo(eDate) > 0) {
					Utils.showToast(
							getActivity(),
							getResources().getString(
									R.string.dateerror));
					return;
				}

				// The placeholder at index 0 lets the selected position index listOfSchoolTerm
				// directly. The identifier must parse as an int.
				String strTermId = listOfSchoolTerm.get(spTerm.getSelectedItemPosition()).get("School_Term_Identifier");

				JSONArray array = new JSONArray();
				JSONObject jsonObject = new JSONObject();
				// Submitting requires hashMap to be set. If it is null, parseInt or get throws,
				// the outer catch shows the error, and no request is sent.
				jsonObject.put("School_Calendar_Identifier", Integer.parseInt(hashMap.get("School_Calendar_Identifier")));
                jsonObject.put("School_Term_Identifier", Integer.parseInt(strTermId));
                // The week number is derived from the start date by Utils.getWeek.
                jsonObject.put("Week_Number", Utils.getWeek(startDate));
				// Dates are sent in the form Utils.sendDateToApi produces, not as typed.
				jsonObject.put("Activity_Start_Date",  Utils.sendDateToApi(startDate));
				jsonObject.put("Activity_End_Date",  Utils.sendDateToApi(endDate));
				jsonObject.put("Activity_Details", activityDetails);
				jsonObject.put("Activity_Name", activityName);
				// Audience is sent as the displayed text, which is what the prefill compares
				// Audience_Type against.
				jsonObject.put("Audience_Type", spAudience.getSelectedItem().toString());
				if (chkHoliday.isChecked()) {
					jsonObject.put("Is_Holiday", "1");
				} else {
					jsonObject.put("Is_Holiday", "0");
				}
				// Branch_Identifier is sent only for a real branch choice. Position 0
				// (placeholder) or a hidden spinner omits it.
				if (spBranch.getSelectedItemPosition() > 0)
					jsonObject.put("Branch_Identifier", Integer.parseInt(listofBranch.get(spBranch.getSelectedItemPosition()).get("Branch_Identifier")));
				jsonObject.put("Updated_By", pref.getName());

				// The server receives an array holding this single object.
				array.put(jsonObject);
				Log.e("json", array.toString());

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("url", Constant.URL + "school/calendar");
				map.put("body", array.toString());

				ParseController parser = new ParseController(
						getActivity(), ParseController.HttpMethod.PUT,
						map, true, getString(R.string.loading),
						new ParseController.AsyncTaskCompleteListener() {
							@Override
							public void onSuccess(String result) {
								// Only a "message" equal, ignoring case, to "Items have been
								// updated." shows a toast and pops the back stack; any other
								// message does nothing. A reply that is not JSON or lacks
								// "message" shows an alert, but only while the fragment is still
								// added.
								try {

                                    JSONObject object = new JSONObject(result);
                                    String message = object.getString("message");
                                    if (message.equalsIgnoreCase("Items have been updated.")) {

                                            Utils.showToast(getActivity(), "Items have been updated.");
                                            getActivity().getSupportFragmentManager().popBackStack();

                                    }
								} catch (Exception e) {
									if (isAdded())
										displayErrorAlert(result);
									e.printStackTrace();
								}
							}

							@Override
							public void onFailed(String result) {
								// A failed request shows the raw result as a toast and keeps the
								// form open for another try.
								Utils.showToast(getActivity(), result);
							}
						});

			} catch (Exception e) {
				// Errors from date parsing, int parsing or a null hashMap end up here and are
				// shown as the exception text.
				e.printStackTrace();
				displayErrorAlert(e.toString());
			}
		}

	}

}
