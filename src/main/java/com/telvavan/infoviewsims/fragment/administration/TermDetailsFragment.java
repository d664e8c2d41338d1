/*
 * Collects a new school term's year, name, term number, begin, end and next-term dates, holiday
 * count, comments, current-term flag and chosen classrooms, validates them, and POSTs them as JSON
 * to the school_term endpoint. The calendar icons open picker dialogs that write into the matching
 * EditText. Text watchers on the two date fields keep the term-days label in step. The classroom
 * dialog is shown with this fragment as its target, and its result fills selectedClassroom through
 * onActivityResult; submit later reads that list to build Classroom_Identifiers.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.FutureDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.LoginFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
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

public class TermDetailsFragment extends BaseFragment {
	private EditText etStartDate, etEndDate,etComments,etNoOfHolidays,etTermName,etNextTerm,etYear;
	private UserPreference pref;
	private Spinner spTermNumber;
	private String[] strTermNumber;
	private TextView tvTermDays;
	private CheckBox chkCurrentTerm;
	private ImageView imgBeginDate,imgEndDate,imgNextTerm;
	private String beginDate,endDate;
	private int schoolCurrTermId;
	private Button btnAddClass;
	/**
	 * Shallow copy of the static ClassRoom.listOfClassroom, taken when the fragment is
	 * constructed, so later changes to that static list are not seen here; this copy is what the
	 * selection dialog is given.
	 */
	private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom);
	/**
	 * Classroom identifiers as strings, rebuilt on each dialog result; submit parses each with
	 * Integer.parseInt, so a non-numeric entry throws and ends in the inner catch's toast.
	 */
	private List<String> selectedClassroom = new ArrayList<>();

	/**
	 * Shared by the begin and end date icons; the view id picks which EditText the picker writes
	 * its chosen date into.
	 */
	private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DialogFragment newFragment = new DatePickerFragment();
			DatePickerFragment dateFragment = (DatePickerFragment) newFragment;
			switch (v.getId()) {
				case R.id.imgstartdate:
					dateFragment.setEditTextToDisplay(etStartDate);
					break;
				case R.id.imgenddate:
					dateFragment.setEditTextToDisplay(etEndDate);
					break;
			}

			newFragment.show(getChildFragmentManager(), null);
		}
	};

	/**
	 * Next-term date uses a separate picker class from the begin and end dates, and only the
	 * next-term icon is wired to this listener.
	 */
	private View.OnClickListener futureDateDialog = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DialogFragment newFragment = new FutureDatePickerDialog();
			FutureDatePickerDialog futureDatePickerDialog = (FutureDatePickerDialog) newFragment;
			switch (v.getId()) {
				case R.id.imgnextterm:
					futureDatePickerDialog.setEditTextToDisplay(etNextTerm);
					break;
			}

			newFragment.show(getChildFragmentManager(), null);
		}
	};

	/**
	 * Factory that attaches the given Bundle as the fragment's arguments before returning it.
	 */
	public static TermDetailsFragment newInstance(Bundle arguments) {
		TermDetailsFragment myFragment = new TermDetailsFragment();
		myFragment.setArguments(arguments);
		return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, before onCreateView wires the listeners, so submit and the success
		// callback can read the school id and user name from it.
		pref = new UserPreference(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.termdetailsfrag, container, false);
		Constant.setupUI(rootView.findViewById(R.id.hideshowui), getActivity());
		setTitle(getString(R.string.addnewschoolterm));
		spTermNumber = (Spinner) rootView.findViewById(R.id.sptermnumber);
		etStartDate = (EditText) rootView.findViewById(R.id.etstartdate);
		etEndDate = (EditText) rootView.findViewById(R.id.etenddate);
		etTermName = (EditText) rootView.findViewById(R.id.ettermname);
		etNextTerm = (EditText) rootView.findViewById(R.id.etnextterm);
		tvTermDays = (TextView) rootView.findViewById(R.id.tvtermdays);
		etNoOfHolidays = (EditText) rootView.findViewById(R.id.etnumberofholidays);
		etComments = (EditText) rootView.findViewById(R.id.etcomments);
		etYear = (EditText) rootView.findViewById(R.id.etyear);
		chkCurrentTerm=(CheckBox)rootView.findViewById(R.id.chkcurrentterm);
		btnAddClass=(Button)rootView.findViewById(R.id.btnclassroom);
		final List<String> arrTermNumber = new ArrayList<String>();
		arrTermNumber.add("Select Term Number");
		arrTermNumber.add("1");
		arrTermNumber.add("2");
		arrTermNumber.add("3");
		arrTermNumber.add("4");
		// The spinner shows the resource array, not arrTermNumber. Index 0 acts as the
		// placeholder: submit rejects position 0, uses strTermNumber[0] as the toast prompt, and
		// sends the selected position itself as Term_Number, so position 2 sends 2.
		strTermNumber = getResources().getStringArray(R.array.termnumber);
		spTermNumber.setAdapter(spinnerAdap(strTermNumber));
		imgBeginDate = (ImageView) rootView.findViewById(R.id.imgstartdate);
		imgEndDate = (ImageView) rootView.findViewById(R.id.imgenddate);
		imgNextTerm = (ImageView) rootView.findViewById(R.id.imgnextterm);
		imgBeginDate.setOnClickListener(mShowStartDateDialog);
		imgEndDate.setOnClickListener(mShowStartDateDialog);
		imgNextTerm.setOnClickListener(futureDateDialog);

		// Removes any fragment already tagged "dialog" in the same transaction before showing the
		// new one, so only one selection dialog is on screen; addToBackStack lets Back dismiss it.
		rootView.findViewById(R.id.btnclassroom).setOnClickListener(view -> {
			FragmentTransaction ft = getActivity()
					.getSupportFragmentManager()
					.beginTransaction();
			Fragment prev = getActivity()
					.getSupportFragmentManager()
					.findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			DialogFragment newFragment = SelectMultipleClassRoomDialogFragment
					.newInstance();
			// The list is handed over through a static field, so it must be set before show() for
			// the dialog to see the current copy.
			SelectMultipleClassRoomDialogFragment.listofClassRoom1 = listOfClassroom;
			// Result is delivered to onActivityResult with request code 109
			newFragment.setTargetFragment(TermDetailsFragment.this, 109);
			newFragment.show(ft, "dialog");
		});

		chkCurrentTerm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(((CheckBox) v).isChecked()) {
					final String beginDt = etStartDate.getText().toString().trim();
					final String endDt = etEndDate.getText().toString().trim();
				}
			}
		});
		// Both watchers recompute from both fields, so the label stays right whichever date
		// changes last; if either value fails the length check the label shows 0, for example a
		// filled begin date with an empty end date.
		etStartDate.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start,
									  final int before, final int count) {

			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start,
										  final int count, final int after) {

			}

			@Override
			public void afterTextChanged(final Editable s) {
				String beginDate = s.toString();
				String endDate = etEndDate.getText().toString();
				if((getText(beginDate).length() > 0) && (getText(endDate).length() > 0)){
					int daysbetween = Utils.getWeekDaysBetweenDates(beginDate, endDate);
					tvTermDays.setText(getString(R.string.term_days)+": " + daysbetween);
				}
				else{
					tvTermDays.setText(getString(R.string.term_days)+": "+0);
				}

			}
		});
		// Mirror of the begin-date watcher, with the edited text taken as the end date.
		etEndDate.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start,
									  final int before, final int count) {

			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start,
										  final int count, final int after) {

			}

			@Override
			public void afterTextChanged(final Editable s) {
				String beginDate = etStartDate.getText().toString();
				String endDate = s.toString();
				if((getText(beginDate).length() > 0) && (getText(endDate).length() > 0)){
					int daysbetween = Utils.getWeekDaysBetweenDates(beginDate, endDate);
					tvTermDays.setText(getString(R.string.term_days)+": " + daysbetween);
				}
				else{
					tvTermDays.setText(getString(R.string.term_days)+": "+0);
				}
			}
		});
		rootView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other fields, the begin and end dates are not trimmed, so surrounding
				// spaces reach the validity check, the parse and the API conversion.
				final String beginDt = etStartDate.getText().toString();
				final String endDt = etEndDate.getText().toString();
				final String strHolidays = etNoOfHolidays.getText().toString().trim();
				final String name = etTermName.getText().toString().trim();
				final String nextTerm=etNextTerm.getText().toString().trim();
				String schoolYear=etYear.getText().toString().trim();
				// Used only to order the two dates; the strings sent to the server go through
				// Utils.sendDateToApi instead.
				SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy");
				// Checks run in a fixed order and the first failure shows one toast and stops:
				// year, name, term number, begin, end, next term, validity of each date, then
				// holidays.
				if (schoolYear.length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.term)+" "+getString(R.string.year));
				}
				else if (name.length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.termname));
				}else if (spTermNumber.getSelectedItemPosition() == 0) {
					Utils.showToast(getActivity(), getString(R.string.select)+" "+strTermNumber[0]);
				}else if(beginDt.length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.select)+" "+getString(R.string.start_date));
				}else if (endDt.length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.select)+" "+getString(R.string.end_date));
				}else if (nextTerm.length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.nexttermdate));

				} else if (Utils.chkUIDateIsValid(beginDt) == false) {
					Utils.showToast(getActivity(),getString(R.string.datevaliderror));
				} else if (Utils.chkUIDateIsValid(endDt) == false) {
					Utils.showToast(getActivity(),getString(R.string.datevaliderror));
				}else if(Utils.chkUIDateIsValid(nextTerm) == false){
					Utils.showToast(getActivity(),getString(R.string.datevaliderror));
				}
				else if (strHolidays.length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.enter_holidays));
				}else {
					// A ParseException from either date is caught here and only printed, so no
					// toast is shown and the form stays as it is.
					try {
						Date date1, date2;
						date1 = dateformat.parse(beginDt);
						date2 = dateformat.parse(endDt);
						// Rejects only a begin date strictly after the end date; equal begin and
						// end dates pass.
						if (date1.compareTo(date2) > 0) {
							Utils.showToast(getActivity(), getString(R.string.dateerror));
						} else {
							try {

								boolean chkCurrentTerm1=chkCurrentTerm.isChecked();
								// The checkbox is read at submit time and sent as 1 when checked,
								// 0 otherwise.
								int value=0;
								if(chkCurrentTerm1==true){
									value=1;
								}
								JSONObject jsonBody = new JSONObject();
								// A non-numeric stored school id makes parseInt throw
								// NumberFormatException, which the catch below turns into a toast
								// titled with the add-term string.
								jsonBody.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
								jsonBody.put("Begin_Date", Utils.sendDateToApi(beginDt));
								jsonBody.put("End_Date", Utils.sendDateToApi(endDt));
								jsonBody.put("Next_Term_Begin_Date",Utils.sendDateToApi(nextTerm));
								jsonBody.put("Term_Name", name);
								jsonBody.put("Note_Comment", etComments.getText().toString());
								jsonBody.put("Current_Term_Indicator", value);
								jsonBody.put("School_Year", schoolYear);
								JSONArray select_class = new JSONArray();

								// With no classrooms chosen, Classroom_Identifiers is sent as an
								// empty JSON array.
								if (selectedClassroom.size() > 0) {
									for (String objectClassroom: selectedClassroom) {
										int classroomIdentifier = Integer.parseInt(objectClassroom);
										select_class.put(classroomIdentifier);
									}
								}
								jsonBody.put("Classroom_Identifiers",select_class);
								if (spTermNumber.getSelectedItemPosition() > 0) {
									jsonBody.put("Term_Number",spTermNumber.getSelectedItemPosition());
								} else {
									jsonBody.put("Term_Number","");
								}
								if(strHolidays.length()>0){
									// Holidays were already checked non-empty, but non-numeric
									// text still throws here and reaches the same toast.
									jsonBody.put("Number_Holidays",Integer.parseInt(strHolidays));
								}
								else{
									jsonBody.put("Number_Holidays","");
								}
								jsonBody.put("Created_By", pref.getName());
								jsonBody.put("Created_Datetime", Utils.getCurrentDate());

								// ParseController receives the request as a map with url, body and
								// title keys.
								Map<String, String> map = new HashMap<>();
								map.put("url", Constant.URL+"school_term");
								map.put("body", jsonBody.toString());
								map.put("title", getString(R.string.addnewschoolterm));
								new ParseController(getActivity(),
										ParseController.HttpMethod.POST, map, true, getString(R.string.loading),
										new ParseController.AsyncTaskCompleteListener() {
											@Override
											public void onSuccess(String result) {
												try {
													JSONObject jsonObject = new JSONObject(result);
													// A response with School_Term_Identifier counts as
													// created: the cached terms are reloaded and this
													// screen is popped. One with Offline shows the raw
													// result as a success alert and pops. A response
													// with neither key leaves the screen open with no
													// message. Unparseable JSON shows the raw result as
													// an error.
													if (jsonObject.has("School_Term_Identifier")) {
														Utils.showAlert(getActivity(), "Success", "School Term Added Successfully...");
														LoginFragment.getTerm(pref.getSchoolId(), getActivity(), pref);
														getActivity().getSupportFragmentManager().popBackStack();
													}
													else if (jsonObject.has("Offline")) {
														displaySuccessAlert(result);
														getActivity().getSupportFragmentManager().popBackStack();
													}
												} catch (Exception e) {
													displayErrorAlert(result);
													e.printStackTrace();
												}
											}

											@Override
											public void onFailed(String error) {
												displayErrorAlert(error);
											}
										});

							} catch (Exception e) {
								e.printStackTrace();
								Utils.showToast(getActivity(), getString(R.string.addnewschoolterm) + ": " + e.getMessage());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		return rootView;
	}

	/**
	 * Handles only request code 109 from the classroom dialog; a null Intent leaves the previous
	 * selection and button label untouched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 109:
				if (null != data) {
					// Cleared before refilling, so each result replaces the earlier selection
					// rather than adding to it.
					selectedClassroom.clear();
					// The count drives only the button label: 3 shows "3 Classroom(s) Selected",
					// while 0 or a missing extra restores the select_classes text.
					int selectedClassroomNo = data.getIntExtra("selectedcnumber", 0);
					if(selectedClassroomNo>0) {
						btnAddClass.setText(selectedClassroomNo + " Classroom(s) Selected");
					}
					else
					{
						btnAddClass.setText(getString(R.string.select_classes));
					}
					// The identifiers sent on submit come from each map's Classroom_Identifier
					// value in the Mark extra, not from the count above.
					ArrayList<HashMap<String, String>> markListChecked = (ArrayList<HashMap<String, String>>) data.getSerializableExtra("Mark");
					for(HashMap<String, String> classRoom : markListChecked) {
						selectedClassroom.add(classRoom.get("Classroom_Identifier"));
					}
				}
		}
	}
}
