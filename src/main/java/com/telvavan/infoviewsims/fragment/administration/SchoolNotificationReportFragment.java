/*
 * Builds a report screen for outbound notifications: the user narrows it by school term,
 * classroom, student, employee, sender, message type, channel and date range, then the matching
 * records are fetched and listed as tappable rows. Each dropdown shows a list of display names
 * whose positions match a parallel list of records, so a chosen text's index is used to find the
 * identifier that submit adds to the request URL. getData fills those record lists from preference
 * caches or the network once the activity exists. Report rows are kept in listOfData; setData
 * redraws them using the Sent/Not Sent radio buttons, and header clicks re-sort the same list.
 * Picking a classroom or student disables the employee filter, and picking an employee disables
 * classroom and student.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SchoolNotificationCommentDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.restapi.ParseController.HttpMethod;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolNotificationReportFragment extends BaseFragment {

	/**
	 * Runs after onCreateView, so the views from initUI already exist when getData fills the
	 * dropdowns; pref is created here and is also needed later by submit.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pref = new UserPreference(getActivity());
		getData();
	}

	/**
	 * Factory that attaches the given bundle as the fragment's arguments; nothing in this class
	 * reads those arguments.
	 */
	public static SchoolNotificationReportFragment getInstance(Bundle bundle) {
		SchoolNotificationReportFragment fragment = new SchoolNotificationReportFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View x = inflater.inflate(R.layout.schoolnotificationreport, container,
				false);
		setTitle(getResources().getString(R.string.schoolnotificationreport));
		initUI(x);
		mContext = getActivity();
		return x;
	}

	/**
	 * Preference store that supplies the school id and the cached term, classroom and employee
	 * JSON.
	 */
	private UserPreference pref;

	private EditText etStartDate, etEndDate;

	/**
	 * Classroom records, sorted by name in setSpClassRoom so that position i matches entry i of
	 * listClassroom.
	 */
	private ArrayList<ClassRoom> listofClassRoom = new ArrayList<ClassRoom>();

	/**
	 * Term records in the order the server or cache returned them; they are not sorted, so they
	 * stay aligned with listTerm.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();

	/**
	 * Employee records with teachers added before staff, then sorted by "first last" name so they
	 * line up with listEmployee.
	 */
	private ArrayList<HashMap<String, String>> listofEmployee = new ArrayList<HashMap<String, String>>();

	/**
	 * Student records for the selected classroom, sorted by Frist_Name in setSpStudent so they
	 * line up with listStudent.
	 */
	private ArrayList<HashMap<String, String>> listofStudents = new ArrayList<HashMap<String, String>>();

	/**
	 * Rows of the last report response; each displayed row view carries its index into this list
	 * as its tag.
	 */
	private ArrayList<HashMap<String, String>> listOfData = new ArrayList<HashMap<String, String>>();

	/**
	 * Employees whose User_Identifier, after getText, is non-empty; sorted in setSenderSpinner to
	 * line up with listSender.
	 */
	private ArrayList<HashMap<String, String>> listOfSenders = new ArrayList<HashMap<String, String>>();

	private String[] strClass, strEmp, strSenders, strTerm, strStudent;

	/**
	 * Display strings for the dropdowns. The fill methods clear and refill these same instances,
	 * so the objects handed to setDropdownFilter in initUI stay the ones in use.
	 */
	private List<String> listClassroom = new ArrayList<String>(),
			listTerm = new ArrayList<String>(),
			listEmployee = new ArrayList<String>(),
			listStudent = new ArrayList<String>(),
			listSender = new ArrayList<String>(),
			listMessageType = new ArrayList<String>(),
			listMessageChannel = new ArrayList<String>();

	/**
	 * Each field is used as a dropdown; submit treats only text that exactly equals an entry of
	 * the matching list as a selection, so free-typed text adds no filter.
	 */
	private AutoCompleteTextView spClassroom, spTerm,
			spEmployee, spStudent, spnSender, spMessageType, spMessageChannel;

	private LinearLayout llItems;

	private TextView tvTotalSms;

	/**
	 * These two buttons choose which rows setData shows: Sent or Not Sent.
	 */
	private RadioButton rbSent, rbNotSent;

	/**
	 * Binds the views, loads the fixed message type and channel choices, wires each dropdown to
	 * its list and registers the date, submit, header-sort and radio listeners.
	 */
	private void initUI(View v) {
		llItems = (LinearLayout) v.findViewById(R.id.llayout);
		spTerm = (AutoCompleteTextView) v.findViewById(R.id.spschoolterm);
		spEmployee = (AutoCompleteTextView) v.findViewById(R.id.spemployee);
		spClassroom = (AutoCompleteTextView) v.findViewById(R.id.spclassroom);
		spnSender = (AutoCompleteTextView) v.findViewById(R.id.spsender);
		spStudent = (AutoCompleteTextView) v.findViewById(R.id.spstudent);
		spMessageType = (AutoCompleteTextView) v.findViewById(R.id.spmessagetype);
		spMessageChannel = (AutoCompleteTextView) v.findViewById(R.id.spmessagechannel);
		rbSent = (RadioButton) v.findViewById(R.id.rb1);
		rbNotSent = (RadioButton) v.findViewById(R.id.rb2);
		tvTotalSms = (TextView) v.findViewById(R.id.tvtotalsms);
		// Starts with an empty total so no counts show before the first report.
		tvTotalSms.setText("");
		strClass = getResources().getStringArray(R.array.classroom);
		strEmp = getResources().getStringArray(R.array.employee);
		strSenders = getResources().getStringArray(R.array.selectsender);
		strTerm = getResources().getStringArray(R.array.schoolterm);
		strStudent = getResources().getStringArray(R.array.studentarray);
		String[] arrMessage = getResources().getStringArray(R.array.notification_route);
		String[] arrMessageChannel = getResources().getStringArray(R.array.messagechannel);
		List<String> list_array_with_header = Arrays.asList(arrMessage);
		List<String> list_channel_with_header = Arrays.asList(arrMessageChannel);
		// Arrays.asList gives a fixed-size view, so the entries are copied into the ArrayList
		// first; calling remove(0) on the view itself would throw UnsupportedOperationException.
		listMessageChannel.addAll(list_channel_with_header);
		// Drops the first channel entry; message types keep every entry of their array.
		listMessageChannel.remove(0);
		listMessageType.addAll(list_array_with_header);
		ImageView imgClassroom = (ImageView) v.findViewById(R.id.imgclassroom), imgEmployee = (ImageView) v.findViewById(R.id.imgemployee), imgSender = (ImageView) v.findViewById(R.id.imgsender), imgSchoolTerm = (ImageView) v.findViewById(R.id.imgschoolterm), imgStudent = (ImageView) v
				.findViewById(R.id.imgstudent);
		ImageView imgMessageType = (ImageView) v.findViewById(R.id.imgmessagetype), imgMessageChannel = (ImageView) v.findViewById(R.id.imgmessagechannel);

		// Classroom, employee, sender, term and student lists are still empty here and are filled
		// later by getData and the spinner setters.
		setDropdownFilter(spClassroom, imgClassroom, listClassroom);
		setDropdownFilter(spEmployee, imgEmployee, listEmployee);
		setDropdownFilter(spnSender, imgSender, listSender);
		setDropdownFilter(spTerm, imgSchoolTerm, listTerm);
		setDropdownFilter(spStudent, imgStudent, listStudent);
		setDropdownFilter(spMessageType, imgMessageType, listMessageType);
		setDropdownFilter(spMessageChannel, imgMessageChannel, listMessageChannel);

		v.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePicker);
		v.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePicker);
		etStartDate = (EditText) v.findViewById(R.id.etstartdate);
		etEndDate = (EditText) v.findViewById(R.id.etenddate);
		v.findViewById(R.id.btnsubmit).setOnClickListener(mBtnClickListener);
		// The header labels share ids with the row labels, and sortListner switches on those ids
		// to pick the column.
		v.findViewById(R.id.tvsender).setOnClickListener(sortListner);
		v.findViewById(R.id.tvtype).setOnClickListener(sortListner);
		v.findViewById(R.id.tvchannel).setOnClickListener(sortListner);
		v.findViewById(R.id.tvdate).setOnClickListener(sortListner);
		v.findViewById(R.id.tvreceive).setOnClickListener(sortListner);
		// Switching the radio button redraws from listOfData without a new request, and only when
		// the button ends up checked.
		rbSent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (rbSent.isChecked()) {
					setData();
				} 
			}
		});
		rbNotSent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (rbNotSent.isChecked()) {
					setData();
				}
			}
		});
	}

	/**
	 * Loads terms, classrooms and employees in three separate try blocks, so an exception in one
	 * does not stop the others.
	 */
	private void getData() {
		try {
			// If the cached text is not a JSON array this constructor throws, and the catch below
			// skips both the cache and the network request for terms.
			JSONArray array = new JSONArray(pref.getTermCache());
			// A non-empty cache is used as-is; an empty array makes the code fetch terms from the
			// server instead.
			if (array.length() > 0) {
				String result = pref.getTermCache();
				fillTerm(result);
			} else {
				if (Utils.isNetworkAvailable(getActivity())) {
					Map<String, String> params = new HashMap<String, String>();
					String strUrl = Constant.URL + "school_term?school_id="
							+ pref.getSchoolId();
					params.put("url", strUrl);
					new ParseController(getActivity(), HttpMethod.GET, params,
							false, getString(R.string.loading),
							new AsyncTaskCompleteListener() {

								@Override
								public void onSuccess(String result) {
									fillTerm(result);
								}

								// A failed term request leaves the term list unchanged and shows
								// the error, like the classroom request below.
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
		try {
			// Same cache-or-network rule as for terms: an empty cached array triggers the
			// classroom request and fillClassroom runs on success.
			JSONArray array = new JSONArray(pref.getClassroomCache());
			if (array.length() > 0) {
				String result = pref.getClassroomCache();
				fillClassroom(result);
			} else {
				if (Utils.isNetworkAvailable(getActivity())) {
					Map<String, String> params = new HashMap<String, String>();
					String strUrl = Constant.URL + "classroom?school_id="
							+ pref.getSchoolId();
					params.put("url", strUrl);
					new ParseController(getActivity(), HttpMethod.GET, params,
							false, getString(R.string.loading),
							new AsyncTaskCompleteListener() {

								@Override
								public void onSuccess(String result) {
									fillClassroom(result);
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

		// Employees are read only from the cache, never from the network. The cache must be an
		// object holding both Teachers and Staff arrays, otherwise getJSONArray throws and neither
		// spinner is updated.
		try {
			// Clearing first stops repeated calls from adding the same people twice.
			listofEmployee.clear();
			listOfSenders.clear();
			JSONObject object2 = new JSONObject(pref.getEmployeeCache());
			JSONArray array = object2.getJSONArray("Teachers");
			JSONArray arr2 = object2.getJSONArray("Staff");
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject obj = array.getJSONObject(i);
					// getString throws if any of these keys is missing, which ends the whole
					// employee block and leaves both lists partly filled.
					map.put("Frist_Name", obj.getString("Frist_Name"));
					map.put("Middle_Name", obj.getString("Middle_Name"));
					map.put("Last_Name", obj.getString("Last_Name"));
					map.put("Teacher_Identifier",
							obj.getString("Teacher_Identifier"));
					map.put("Person_Identifier",
							obj.getString("Person_Identifier"));
					map.put("Staff_Identifier",
							obj.getString("Staff_Identifier"));
					map.put("User_Identifier", obj.getString("User_Identifier"));
					listofEmployee.add(map);
					String userId = getText(obj.getString("User_Identifier"));
					// Only people with a user identifier can appear as senders, because submit
					// sends that value as user_id.
					if (userId.length() > 0)
						listOfSenders.add(map);
				}

			}

			if (arr2.length() > 0) {
				for (int j = 0; j < arr2.length(); j++) {

					HashMap<String, String> map2 = new HashMap<String, String>();
					JSONObject obj2 = arr2.getJSONObject(j);
					map2.put("Frist_Name", obj2.getString("Frist_Name"));
					map2.put("Middle_Name", obj2.getString("Middle_Name"));
					map2.put("Last_Name", obj2.getString("Last_Name"));
					map2.put("Teacher_Identifier",
							obj2.getString("Teacher_Identifier"));
					map2.put("Person_Identifier",
							obj2.getString("Person_Identifier"));
					map2.put("Staff_Identifier",
							obj2.getString("Staff_Identifier"));
					map2.put("User_Identifier",
							obj2.getString("User_Identifier"));
					listofEmployee.add(map2);
					String userId = getText(obj2.getString("User_Identifier"));
					if (userId.length() > 0)
						listOfSenders.add(map2);
				}
			}
			setEmployeeSpinner();
			// With no senders the sender dropdown keeps the adapter that setDropdownFilter gave
			// it.
			if(listOfSenders.size()>0)
				setSenderSpinner();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the submit button only; any other id is ignored.
	 */
	private OnClickListener mBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnsubmit:
				submit();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Parses the term array into listOfSchoolTerm and refreshes the term dropdown.
	 */
	private void fillTerm(String result) {
		try {
			// Parsing happens before the clear, so text that is not a JSON array leaves the
			// earlier terms in place and only shows the failure toast.
			JSONArray array = new JSONArray(result);
			listOfSchoolTerm.clear();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("School_Term_Identifier",
						obj.getString("School_Term_Identifier"));
				map.put("Begin_Date", obj.getString("Begin_Date"));
				map.put("End_Date", obj.getString("End_Date"));
				map.put("Term_Name", obj.getString("Term_Name"));
				map.put("Note_Comment", obj.getString("Note_Comment"));
				map.put("Current_Term_Indicator",
						obj.getString("Current_Term_Indicator"));
				listOfSchoolTerm.add(map);
			}

			// Not reached if any term lacks one of the keys above; the list then stays partly
			// filled and the dropdown is not refreshed.
			setSchoolTermSpinner();
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(getActivity(), getString(R.string.fail_term));
		}
	}

	/**
	 * Rebuilds the classroom records from the response.
	 */
	private void fillClassroom(String result) {
		try {
			listofClassRoom.clear();
			listofClassRoom = new ArrayList<ClassRoom>();
			JSONArray arr = new JSONArray(result);
			if (arr.length() > 0) {

				for (int i = 0; i < arr.length(); i++) {
					ClassRoom room = new ClassRoom();
					JSONObject obj = arr.getJSONObject(i);
					room.setClassroom_Name(obj.getString("Classroom_Name"));
					room.setClassroom_identifier(obj
							.getString("Classroom_Identifier"));
					listofClassRoom.add(room);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// In finally so the dropdown is resynced with whatever listofClassRoom holds even when
			// parsing fails part way.
			setSpClassRoom();
		}
	}
	
	/**
	 * Sorts senders by case-insensitive "first last" name, then builds the display list in that
	 * same order; for example "anna Lee" comes before "Ben Ng" because "anna lee" < "ben ng".
	 */
	private void setSenderSpinner() {
		listSender.clear();
		Collections.sort(listOfSenders, new Comparator<HashMap<String, String>>() {

			@Override
			public int compare(HashMap<String, String> lhs,
					HashMap<String, String> rhs) {
				String nameOne = lhs.get("Frist_Name") + " "
						+ lhs.get("Last_Name");
				String nameTwo = rhs.get("Frist_Name") + " "
						+ rhs.get("Last_Name");
				return nameOne.toLowerCase().trim()
						.compareTo(nameTwo.toLowerCase().trim());
			}
		});
		for (HashMap<String, String> map : listOfSenders) {
			String name = map.get("Frist_Name") + " " + map.get("Last_Name");
			listSender.add(name);
		}
		spnSender.setAdapter(spinnerAdap2(listSender));
	}
	
	/**
	 * Builds the report query from the current filters and requests it; the response replaces
	 * listOfData and is drawn by setData.
	 */
	private void submit() {
		// Old results are cleared first, so a request that is rejected below leaves the list and
		// the total empty.
		llItems.removeAllViews();
		listOfData.clear();
		tvTotalSms.setText("");
		String url = Constant.URL + "school/outbound_message_report?school_id="
				+ pref.getSchoolId();
		int selCls = -1;
		if (listClassroom.contains(spClassroom.getText().toString())) {
			// indexOf returns the first match, so when two classrooms share a name the first one's
			// id is sent.
			selCls = listClassroom.indexOf(spClassroom.getText().toString());
			String clsId= listofClassRoom.get(selCls).getClassroom_identifier();
			// Integer.parseInt requires a numeric identifier and drops leading zeros, so "007" is
			// sent as 7.
			url += "&class_id="+Integer.parseInt(clsId);
		}
		
		int stdId = -1;
		if (listStudent.contains(spStudent.getText().toString())) {
			stdId = listStudent.indexOf(spStudent.getText().toString());
			
			// Valid only because setSpStudent built listStudent from listofStudents in the same
			// sorted order.
			String strStudentId= listofStudents.get(stdId).get("Student_Identifier");
			
			url += "&student_id="+Integer.parseInt(strStudentId);
		}
		
		int sndId = -1;
		if (listSender.contains(spnSender.getText().toString())) {
			sndId = listSender.indexOf(spnSender.getText().toString());
			
			String strUserId= listOfSenders.get(sndId).get("User_Identifier");
			// Unlike the other identifiers, the user id is added as raw text without parsing.
			url += "&user_id="+strUserId;
		}
		
		int empId = -1;
		if (listEmployee.contains(spEmployee.getText().toString())) {
			empId = listEmployee.indexOf(spEmployee.getText().toString());
			String strstaffId= listofEmployee.get(empId).get("Staff_Identifier");
			String strTeacherId= listofEmployee.get(empId).get("Teacher_Identifier");
			// The staff id takes priority; the teacher id is sent only when the staff id is empty
			// or the text "null", which org.json's getString yields for a JSON null.
			if(strstaffId!=null && strstaffId.trim().length()>0 && !strstaffId.equalsIgnoreCase("null"))
				url += "&staff_id="+Integer.parseInt(strstaffId);
			else if(strTeacherId!=null && strTeacherId.trim().length()>0 && !strTeacherId.equalsIgnoreCase("null"))
				url += "&teacher_id="+Integer.parseInt(strTeacherId);
		}
		
		if (listMessageType.contains(spMessageType.getText().toString())) {
			// Spaces become underscores, so "Two Words" is sent as "Two_Words".
			url += "&transaction_type="+(spMessageType.getText().toString().replaceAll(" ", "_"));
		}
		
		if (listMessageChannel.contains(spMessageChannel.getText().toString())) {
			url += "&message_channel="+(spMessageChannel.getText().toString());
		}
		String strStartDate = etStartDate.getText().toString().trim();
		String strEndDate = etEndDate.getText().toString().trim();
		// The date range is added only when both fields are filled; with one field empty, no date
		// filter is sent.
		if (strStartDate.length() > 0 && strEndDate.length() > 0) {
			if (!Utils.chkUIDateIsValid(strStartDate)) {
				Utils.showToast(getActivity(),
						getString(R.string.datevaliderror));
				etStartDate.requestFocus();
				return;
			}
			if (!Utils.chkUIDateIsValid(strEndDate)) {
				Utils.showToast(getActivity(),
						getString(R.string.datevaliderror));
				etEndDate.requestFocus();
				return;
			}

			// Expects day/month/year text, such as the value the term dropdown writes into these
			// fields.
			SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yyyy");
			Date eStartDate;
			try {
				eStartDate = simpleFormat.parse(strStartDate);
				Date eEndDate = simpleFormat.parse(strEndDate);
				// A start date later than the end date is rejected; equal dates give 0 and pass.
				if (eStartDate.compareTo(eEndDate) > 0) {
					Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
					return;

				}
			} catch (Exception e) {
				// If parsing fails, the order check is skipped and the request still goes out with
				// both dates.
				e.printStackTrace();
			}

			url += "&date_from="+Utils.sendDateToApi(strStartDate)+"&date_to="+Utils.sendDateToApi(strEndDate);
		}
		Map<String, String> param = new HashMap<String, String>();
		param.put("url", url);
		
		new ParseController(getActivity(), HttpMethod.GET, param,
				true, getString(R.string.loading),
				new AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {
						// Each success replaces the previous rows rather than adding to them.
						listOfData.clear();
						try {
							JSONArray array2 = new JSONArray(result);

							for (int i = 0; i < array2.length(); i++) {

								JSONObject obj = array2.getJSONObject(i);
								HashMap<String, String> map = new HashMap<String, String>();
								// getString throws on any missing key; the catch then shows the
								// raw response as an error and setData is not called.
								map.put("Outbound_Message_Log_Identifier",
										obj.getString("Outbound_Message_Log_Identifier"));
								map.put("Sender", obj.getString("Sender"));
								map.put("Transaction_Type",
										obj.getString("Transaction_Type"));
								map.put("Message_Channel",
										obj.getString("Message_Channel"));
								map.put("Classroom_Name",
										obj.getString("Classroom_Name"));
								map.put("Date_Created",
										obj.getString("Date_Created"));
								map.put("Receiver", obj.getString("Receiver"));
								map.put("Message_Detail",
										obj.getString("Message_Detail"));
								map.put("Notification_Status",
										obj.getString("Notification_Status"));
								map.put("Message_s3_URL",
										obj.getString("Message_s3_URL"));
								listOfData.add(map);
							}
							setData();
						} catch (Exception e) {
							displayErrorAlert(result);
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String result) {
						displayErrorAlert(result);
						
					}
				});

	}

	/**
	 * One shared direction flag for every column; it flips after each sort whichever header was
	 * clicked.
	 */
	private boolean asc_desc = true;
	/**
	 * Sorts listOfData by the clicked header's column and redraws. With no rows it returns before
	 * sorting, so the flag does not flip.
	 */
	private OnClickListener sortListner = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listOfData == null)
				return;
			if (listOfData.size() == 0)
				return;
			switch (v.getId()) {

			case R.id.tvsender:
				sortStringData("Sender");
				break;
			case R.id.tvchannel:
				sortStringData("Message_Channel");
				break;
			case R.id.tvtype:
				sortStringData("Transaction_Type");
				break;
			case R.id.tvdate:
				Collections.sort(listOfData,
						new Comparator<HashMap<String, String>>() {

							@Override
							public int compare(HashMap<String, String> lhs,
									HashMap<String, String> rhs) {

								// Both dates are converted with Utils.getDateForAPP before
								// comparing, and the current direction flag is passed along.
								String strOne = Utils.getDateForAPP(lhs
										.get("Date_Created"));

								String strTwo = Utils.getDateForAPP(rhs
										.get("Date_Created"));

								return Utils.sortDate(strOne, strTwo, asc_desc);

							}
						});
				break;
			case R.id.tvreceive:
				sortStringData("Receiver");
				break;

			}
			// Flipping after the sort makes a second click on the same header reverse the order;
			// clicking a different header next also uses the flipped direction.
			asc_desc = !asc_desc;
			setData();
		}
	};

	/**
	 * Opens a date picker that writes into the start or end field, depending on which icon was
	 * tapped.
	 */
	private OnClickListener mShowDatePicker = new OnClickListener() {

		@Override
		public void onClick(View v) {
			DialogFragment newFragment = new PastDatePickerDialog();
			switch (v.getId()) {
			case R.id.imgstartdate:
				((PastDatePickerDialog) newFragment)
						.setEditTextToDisplay(etStartDate);
				break;
			case R.id.imgenddate:
				((PastDatePickerDialog) newFragment)
						.setEditTextToDisplay(etEndDate);
				break;
			}
			newFragment.show(getChildFragmentManager(), null);

		}
	};

	/**
	 * Redraws the list from listOfData, filtering by channel and by the radio buttons, and updates
	 * the SMS and email totals.
	 */
	private void setData() {
		llItems.removeAllViews();
		// With no rows it shows the no-record toast and returns, leaving the total line as it was.
		if (listOfData == null || listOfData.size() == 0) {
			Utils.showToast(getActivity(), getString(R.string.fail_record));
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		int messageCounter = 0;
		int mailCounter = 0;
		// One row view is inflated for every record, but only SMS and email rows that pass the
		// radio filter are added; records with any other channel are never shown.
		for (int m = 0; m < listOfData.size(); m++) {
			HashMap<String, String> map = listOfData.get(m);
			View v = inflater.inflate(R.layout.rowschoolnotificationreport,
					llItems, false);
			TextView tvSender = (TextView) v.findViewById(R.id.tvsender), tvType = (TextView) v.findViewById(R.id.tvtype), tvChannel = (TextView) v
					.findViewById(R.id.tvchannel), tvDate = (TextView) v
					.findViewById(R.id.tvdate), tvReceive = (TextView) v
					.findViewById(R.id.tvreceive);
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag is the record's index into listOfData. Because every sort calls
					// setData again, the tags always match the current order.
					int position = (int) v.getTag();
					HashMap<String, String> map = listOfData.get(position);
					// Requires the host activity to be MainActivity; any "dialog" fragment already
					// showing is removed before the new one is added.
					FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
					Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					DialogFragment newFragment = SchoolNotificationCommentDialog.newInstance();
					String  message= map.get("Message_Detail");
					// The status is appended after two HTML line breaks only when it has text.
					if (getText(map.get("Notification_Status")).trim().length() > 0)
					message=message+"<br><br>Notification Status : "+map.get("Notification_Status");
					// The message and row are handed over through static fields of the dialog
					// class, so they are set right before show.
					SchoolNotificationCommentDialog.strComment = message;
					SchoolNotificationCommentDialog.replyMap = map;
					newFragment.setTargetFragment(SchoolNotificationReportFragment.this, 8);
					newFragment.show(ft, "dialog");
				}
			});
			String channel = getText(map.get("Message_Channel"));
			tvSender.setText(getText(map.get("Sender")));
			tvType.setText(getText(map.get("Transaction_Type")));
			tvChannel.setText(channel);
			tvDate.setText(Utils.getDateForAPP(map.get("Date_Created")));
			tvReceive.setText(getText(map.get("Receiver")));
			
			if (channel.equalsIgnoreCase("sms")) {
				// An SMS counts as sent only when its status equals "no error" (ignoring case);
				// with Not Sent checked, every other status is listed.
				if(rbSent.isChecked() && getText(map.get("Notification_Status")).equalsIgnoreCase("no error")){
					messageCounter++;
					v.setTag(m);
					llItems.addView(v);
				}
				else if(rbNotSent.isChecked() && !getText(map.get("Notification_Status")).equalsIgnoreCase("no error")){
					messageCounter++;
					v.setTag(m);
					llItems.addView(v);
				}
			}else if (channel.equalsIgnoreCase("email")) {
				// Email rows appear only under Sent, whatever their status, and never under Not
				// Sent.
				if (rbSent.isChecked()) {
					v.setTag(m);
					llItems.addView(v);
					mailCounter++;
				}
			}
				
		}
		// Only rows actually added are counted; for example, three sent SMS and one email give the
		// SMS total 3 and the email total 1, separated by spaces.
		tvTotalSms.setText(getString(R.string.total_sms)+":"+messageCounter+"        "+getString(R.string.total_email)+":"+mailCounter);
	}

	/**
	 * Sorts classrooms by case-insensitive name, mirrors the names into listClassroom and wires
	 * the selection behaviour. An empty list clears the display list and keeps the old adapter.
	 */
	private void setSpClassRoom() {
		listClassroom.clear();
		if (listofClassRoom == null || listofClassRoom.size() == 0)
			return;
		Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {

			@Override
			public int compare(ClassRoom lhs, ClassRoom rhs) {
				String nameOne = lhs.getClassroom_Name();
				String nameTwo = rhs.getClassroom_Name();
				// toLowerCase needs a non-null Classroom_Name on every record.
				return nameOne.toLowerCase().trim()
						.compareTo(nameTwo.toLowerCase().trim());
			}
		});
		for (ClassRoom classRoomObj : listofClassRoom) {
			listClassroom.add(classRoomObj.getClassroom_Name());
		}
		spClassroom.setAdapter(spinnerAdap2(listClassroom));
		
		spClassroom.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Picking a classroom loads its students and clears and disables the employee
				// filter, because a report filters either by class and student or by employee.
				int clsRoomId = -1;
				if (listClassroom.contains(spClassroom.getText().toString())) {
					clsRoomId = listClassroom.indexOf(spClassroom.getText().toString());
					String id2 = listofClassRoom.get(clsRoomId).getClassroom_identifier();
					getStudentList(id2);
					spEmployee.setText("");
					spEmployee.setEnabled(false);
				}
			}
		});
		spClassroom.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {


			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {


			}

			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the classroom text drops the student lists and enables the employee
				// filter again.
				if(s.toString().trim().length()==0){
					listStudent.clear();
					listofStudents.clear();
					spEmployee.setEnabled(true);
				}

			}
		});
	}

	
	/**
	 * Loads the students of one classroom from Student.getStudentClassroom; optString gives an
	 * empty string for missing keys, so a partial record does not throw here.
	 */
	private void getStudentList(String classId) {
		try {
			listofStudents.clear();
			listStudent.clear();
			JSONArray array = new JSONArray(
					Student.getStudentClassroom(classId));
			// With no students, both lists are already cleared but setSpStudent is not called, so
			// the student dropdown keeps its previous adapter.
			if (array.length() > 0) {
				listofStudents.clear();
				for (int j = 0; j < array.length(); j++) {
					JSONObject obj = array.optJSONObject(j);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("Classroom_Name", obj.optString("Classroom_Name"));
					map.put("Student_Identifier",
							obj.optString("Student_Identifier"));
					map.put("Frist_Name", obj.optString("Frist_Name"));
					map.put("Last_Name", obj.optString("Last_Name"));
					map.put("Middle_Name", obj.optString("Middle_Name"));
					map.put("Mobile_Phone_Number_1",
							obj.optString("Mobile_Phone_Number_1"));
					map.put("Email_Address_1", obj.optString("Email_Address_1"));
					map.put("Gender", obj.optString("Gender"));
					map.put("Date_Of_Birth", obj.optString("Date_Of_Birth"));
					map.put("Legal_Guardian_Relationship",
							obj.optString("Legal_Guardian_Relationship"));
					map.put("Person_Identifier",
							obj.optString("Person_Identifier"));
					map.put("Classroom_Identifier",
							obj.optString("Classroom_Identifier"));
					map.put("Status", obj.optString("Status"));
					map.put("Created_By", obj.optString("Created_By"));
					map.put("Created_Datetime",
							obj.optString("Created_Datetime"));
					map.put("Updated_By", obj.optString("Updated_By"));
					map.put("Updated_Datetime",
							obj.optString("Updated_Datetime"));
					map.put("Legal_Guardian_Identifier",
							obj.optString("Legal_Guardian_Identifier"));
					map.put("Course_Identifier",
							obj.optString("Course_Identifier"));
					map.put("Sport_Interest", obj.optString("Sport_Interest"));
					map.put("Music_Interest", obj.optString("Music_Interest"));
					map.put("Other_Interest_1",
							obj.optString("Other_Interest_1"));
					map.put("Other_Interest_2",
							obj.optString("Other_Interest_2"));
					map.put("Health_Needs", obj.optString("Health_Needs"));
					map.put("Health_Needs_Detail",
							obj.optString("Health_Needs_Detail"));
					map.put("Student_Image", obj.optString("Student_Image"));
					listofStudents.add(map);
				}
				setSpStudent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the student dropdown; with no students it falls back to the fixed student array
	 * resource.
	 */
	private void setSpStudent() {
		listStudent.clear();
		if (listofStudents == null || listofStudents.size() == 0) {
			ArrayAdapter<String> spinnerAdap2 = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item_dropdown,
					getResources().getStringArray(R.array.studentarray));
			spinnerAdap2.setDropDownViewResource(R.layout.spinner_item);
			spStudent.setAdapter(spinnerAdap2);
			return;
		}

		// Sorts by Frist_Name only; Collections.sort is stable, so students with the same first
		// name keep their incoming order.
		Collections.sort(listofStudents,
				new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> lhs,
							HashMap<String, String> rhs) {
						String nameOne = lhs.get("Frist_Name");
						String nameTwo = rhs.get("Frist_Name");
						return nameOne.toLowerCase().trim()
								.compareTo(nameTwo.toLowerCase().trim());
					}
				});
		for (HashMap<String, String> studentObj : listofStudents) {
			listStudent.add(studentObj.get("Frist_Name") + " "
					+ studentObj.get("Last_Name"));
		}
		spStudent.setAdapter(spinnerAdap2(listStudent));
		spStudent.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Choosing a student clears and disables the employee filter, as choosing a
				// classroom does.
				if (listStudent.contains(spStudent.getText().toString())) {
					spEmployee.setText("");
					spEmployee.setEnabled(false);
				}
			}
		});
		spStudent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {


			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {


			}

			@Override
			public void afterTextChanged(Editable s) {
				// The employee filter is enabled again only when the student text is blank after
				// trimming.
				if(s.toString().trim().length()==0)
				spEmployee.setEnabled(true);
			}
		});
	}

	/**
	 * Lists term names in their original order and, on selection, copies that term's begin and end
	 * dates into the date fields.
	 */
	private void setSchoolTermSpinner() {
		listTerm.clear();
		for (HashMap<String, String> termObj : listOfSchoolTerm) {
			listTerm.add(termObj.get("Term_Name"));
		}
		spTerm.setAdapter(spinnerAdap2(listTerm));
		spTerm.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				int classRoomId = -1;
				if (listTerm.contains(spTerm.getText().toString())) {
					// The index kept in classRoomId is a term position, valid because listTerm and
					// listOfSchoolTerm share the same order.
					classRoomId = listTerm.indexOf(spTerm.getText().toString());
					String fromDate = listOfSchoolTerm.get(classRoomId).get("Begin_Date"),
							toDate = listOfSchoolTerm.get(classRoomId).get("End_Date");
					String strStamptoDate = Utils.getDateForAPP(fromDate);
					String strStamptoDate2 = Utils.getDateForAPP(toDate);
					// Writing the dates here lets submit send the term's range; the user can still
					// edit them afterwards.
					etStartDate.setText(strStamptoDate);
					etEndDate.setText(strStamptoDate2);
				}
			}
		});
	}

	/**
	 * Fills the employee dropdown with "first last" names sorted case-insensitively; with no
	 * employees it shows the fixed employee array instead.
	 */
	private void setEmployeeSpinner() {
		listEmployee.clear();
		if (listofEmployee == null || listofEmployee.size() == 0) {
			ArrayAdapter<String> spinnerAdap2 = spinnerAdap(getResources()
					.getStringArray(R.array.employee));

			spEmployee.setAdapter(spinnerAdap2);
			return;
		}

		Collections.sort(listofEmployee,
				new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> lhs,
							HashMap<String, String> rhs) {
						String nameOne = lhs.get("Frist_Name") + " "
								+ lhs.get("Last_Name");
						String nameTwo = rhs.get("Frist_Name") + " "
								+ rhs.get("Last_Name");
						return nameOne.toLowerCase().trim()
								.compareTo(nameTwo.toLowerCase().trim());
					}
				});
		for (HashMap<String, String> empObj : listofEmployee) {
			String employeeName = empObj.get("Frist_Name") + " "
					+ empObj.get("Last_Name");
			listEmployee.add(employeeName);
		}
		spEmployee.setAdapter(spinnerAdap2(listEmployee));
		spEmployee.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Choosing an employee clears and disables both the classroom and the student
				// filters.
				if (listEmployee.contains(spEmployee.getText().toString())) {
					spStudent.setText("");
					spClassroom.setText("");
					spStudent.setEnabled(false);
					spClassroom.setEnabled(false);
				}
			}
		});
		spEmployee.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {


			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {


			}

			@Override
			public void afterTextChanged(Editable s) {
				// Blank employee text enables the classroom and student filters again.
				if(s.toString().trim().length()==0){
				spStudent.setEnabled(true);
				spClassroom.setEnabled(true);
				}
			}
		});
	}

	private void getStudentsByClassRoom() {
		llItems.removeAllViews();
		Map<String, String> param = new HashMap<String, String>();

		new ParseController(getActivity(), HttpMethod.GET, param, true,
				getString(R.string.loading), new AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {
						chkResponseStudentList(result);
					}

					@Override
					public void onFailed(String result) {
					}
				});
	}

	private void chkResponseStudentList(String result) {
		try {
			JSONArray array = new JSONArray(result);
			if (array.length() > 0) {
				for (int j = 0; j < array.length(); j++) {
					JSONObject obj = array.optJSONObject(j);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("Classroom_Name", obj.optString("Classroom_Name"));
					map.put("Student_Identifier",
							obj.optString("Student_Identifier"));
					map.put("Frist_Name", obj.optString("Frist_Name"));
					map.put("Last_Name", obj.optString("Last_Name"));
					map.put("Middle_Name", obj.optString("Middle_Name"));
					map.put("Mobile_Phone_Number_1",
							obj.optString("Mobile_Phone_Number_1"));
					map.put("Email_Address_1", obj.optString("Email_Address_1"));
					map.put("Gender", obj.optString("Gender"));
					map.put("Date_Of_Birth", obj.optString("Date_Of_Birth"));
					map.put("Legal_Guardian_Relationship",
							obj.optString("Legal_Guardian_Relationship"));
					map.put("Person_Identifier",
							obj.optString("Person_Identifier"));
					map.put("Classroom_Identifier",
							obj.optString("Classroom_Identifier"));
					map.put("Status", obj.optString("Status"));
					map.put("Created_By", obj.optString("Created_By"));
					map.put("Created_Datetime",
							obj.optString("Created_Datetime"));
					map.put("Updated_By", obj.optString("Updated_By"));
					map.put("Updated_Datetime",
							obj.optString("Updated_Datetime"));
					map.put("Legal_Guardian_Identifier",
							obj.optString("Legal_Guardian_Identifier"));
					map.put("Course_Identifier",
							obj.optString("Course_Identifier"));
					map.put("Sport_Interest", obj.optString("Sport_Interest"));
					map.put("Music_Interest", obj.optString("Music_Interest"));
					map.put("Other_Interest_1",
							obj.optString("Other_Interest_1"));
					map.put("Other_Interest_2",
							obj.optString("Other_Interest_2"));
					map.put("Health_Needs", obj.optString("Health_Needs"));
					map.put("Health_Needs_Detail",
							obj.optString("Health_Needs_Detail"));
					map.put("Student_Image", obj.optString("Student_Image"));
				}
				setData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts listOfData in place on the given column using Utils.sortString and the current
	 * direction; the caller then flips the direction and redraws.
	 */
	private void sortStringData(final String strField) {
		Collections.sort(listOfData, new Comparator<HashMap<String, String>>() {

			@Override
			public int compare(HashMap<String, String> obj1,
					HashMap<String, String> obj2) {

				String lastOne = obj1.get(strField);
				String nextOne = obj2.get(strField);

				return Utils.sortString(lastOne, nextOne, asc_desc);
			}
		});
	}

}
