/*
 * Fragment screen where staff pick a branch, classroom, optional student and date range, fetch
 * payment-history bills from the server, tick bills and choose a route for each, then post them to
 * be sent again. onCreateView binds views and click handlers; onActivityCreated then fills the
 * branch, classroom and term dropdowns, which needs those views to be bound already. Each choice
 * is kept as an index into a list of maps, found by looking up the shown text in a list of names
 * built in the same order. listOfBills is shared: the submit handler fills it, setData draws one
 * row per entry, row widgets write Route and isSelected back into it, and the send handler reads
 * those flags.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Using this Resend bill notification , staff can send the payment notification which is not paid
 */
public class ResendPaymentNotification extends BaseFragment {

	private EditText etStartDate, etEndDate;
	private ImageView imgStartDate, imgEndDate;
	private LinearLayout llayout;
	private ImageView imgSchoolTerm, imgClassroom, imgStudent;
	private AutoCompleteTextView spnSchoolTerm, spnClassroom, spnStudent, spBranch;
	private TextView tvDate;
	private UserPreference pref;
	/**
	 * Prompt strings from resources; only strClass[0] is read, as the toast shown when no
	 * classroom is chosen.
	 */
	private String[] strTerm, strClass, strStudent;
	private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
	/**
	 * Copied from ClassRoom.listOfClassroom when the fragment is built; getClassroom narrows it
	 * once, and later branch changes only filter from it.
	 */
	private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom);
	private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfBills = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
	/**
	 * Rebuilt on each send tap from the bills whose isSelected is "true".
	 */
	private ArrayList<HashMap<String, String>> listOfSelectStudents = new ArrayList<>() ;
	private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
	/**
	 * listBranch holds the display names and listOfBranch the maps, used as parallel lists: a
	 * name's position in one picks the same branch in the other.
	 */
	private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch) ;
	private List<String> listClassroom = new ArrayList<>();
	private RelativeLayout relBranch ;
	private Button btnSubmit, btnSendNotification;
	/**
	 * Select-all state flipped by the tvselect header; it is separate from the per-row checkboxes,
	 * so after rows are ticked by hand the next tap can still clear them all.
	 */
	private boolean isSelected = false ;
	/**
	 * -1 means nothing chosen. classroomIndex points into both listOfClassroom and listClassroom,
	 * studentIndex into listOfStudent, and schoolTermIndex into listOfSchoolTerm.
	 */
	int classroomIndex = -1, studentIndex = -1, schoolTermIndex = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(getString(R.string.resendpaymentnotificaion));
		pref = new UserPreference(getActivity());
		// Runs here rather than in onCreateView because relBranch and spBranch must already be
		// bound.
		setBranchSpinner(); //Function to set spinner
		getClassroom();
		getSchoolTerm();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.resendbillnotification, container, false);
		spnClassroom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
		spnStudent = (AutoCompleteTextView) view.findViewById(R.id.spstudent);
		spnSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
		spBranch =(AutoCompleteTextView)view.findViewById(R.id.spbranch);
		imgClassroom = (ImageView) view.findViewById(R.id.imgclassroom);
		imgStudent = (ImageView) view.findViewById(R.id.imgstudent);
		imgSchoolTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
		llayout = (LinearLayout) view.findViewById(R.id.llayout);
		relBranch =(RelativeLayout)view.findViewById(R.id.relbranch);
		btnSendNotification = (Button) view.findViewById(R.id.btnsendnotification);
		btnSubmit = (Button) view.findViewById(R.id.btnsubmit);
		btnSubmit.setOnClickListener(btnsubmit);
		btnSendNotification.setOnClickListener(btnsendNotificaiton);
		etStartDate = (EditText) view.findViewById(R.id.etstartdate);
		etEndDate = (EditText) view.findViewById(R.id.etenddate);
		imgStartDate = (ImageView) view.findViewById(R.id.imgstartdate);
		imgEndDate = (ImageView) view.findViewById(R.id.imgenddate);
		tvDate = (TextView) view.findViewById(R.id.date);
		tvDate.setText(getString(R.string.date));
		ImageView imgBranch =(ImageView)view.findViewById(R.id.imgbranch);
		// The branch dropdown is tied to listBranch here, before setBranchSpinner adds its click
		// and text listeners.
		setDropdownFilter(spBranch, imgBranch, listBranch);
		// The shared layout also holds a comments field and a visibility checkbox that this screen
		// does not use, so they are hidden.
		view.findViewById(R.id.spcomments).setVisibility(View.GONE);
		view.findViewById(R.id.imgcomments).setVisibility(View.GONE);
		view.findViewById(R.id.chkvisible).setVisibility(View.GONE);
		// Both calendar icons share one listener, which picks the target field from the clicked
		// view's id.
		imgEndDate.setOnClickListener(mShowDatePickerDialog);
		imgStartDate.setOnClickListener(mShowDatePickerDialog);
		strClass = getResources().getStringArray(R.array.classroom);
		strStudent = getResources().getStringArray(R.array.studentarray);
		strTerm = getResources().getStringArray(R.array.schoolterm);
		setTitle(getString(R.string.resendpaymentnotificaion));
		view.findViewById(R.id.tvselect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Each tap flips the flag and writes the new state into every bill, so the first
				// tap ticks all rows and the next clears them. setData then redraws the rows so
				// the checkboxes match the stored flags.
				isSelected = !isSelected ;
				if(listOfBills.size()>0){
					for(int index = 0; index<listOfBills.size(); index++){
						HashMap<String, String> hmp = listOfBills.get(index) ;
						if(isSelected){
							hmp.put("isSelected", "true") ;
						}else{
							hmp.put("isSelected", "false") ;
						}
						listOfBills.set(index, hmp) ;
					}
					setData();
				}

			}
		});

		return view;
	}

	private void setBranchSpinner(){

		// With no branches the branch row keeps its default visibility and gets no listeners, so
		// classrooms stay unfiltered by branch.
		if(listOfBranch != null && listOfBranch.size() != 0){
			relBranch.setVisibility(View.VISIBLE);
			//set Initial value
			if(listBranch.size()==1){
				spBranch.setText(listBranch.get(0));
			}
			spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// The branch is found by matching the text, not the clicked position, because
					// the filtered dropdown may show fewer items than listBranch. Text that is not
					// in listBranch leaves the classroom list unchanged.
					String branchName = spBranch.getText().toString();
					if (listBranch.contains(branchName)) {
						int brIndex = listBranch.indexOf(branchName);
						String branchId = listOfBranch.get(brIndex).get("Branch_Identifier");
						setClassroomBranch(branchId);
					}
				}
			});

			// if the user deletes the selected item in the branch autocompletetextview
			spBranch.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void afterTextChanged(Editable editable) {
					// Only a fully cleared branch field resets anything: every classroom in the
					// master list comes back and the chosen classroom is dropped. Partly edited
					// text changes nothing.
					if (editable.toString().trim().length()==0) {
						listOfClassroom = new ArrayList<>(masterListOfClassroom);
						classroomIndex = -1;
						listClassroom.clear();
						for (HashMap<String,String> classmap: listOfClassroom) {
							listClassroom.add(classmap.get("Classroom_Name"));
						}
					}
				}
			});
		}

	}

	/**
	 * Fills listOfClassroom and listClassroom in place with the same entries in the same order, so
	 * classroomIndex can read both. Because listClassroom is changed in place rather than
	 * replaced, it stays the list object given to setDropdownFilter in setClassroom. Branch ids
	 * are compared ignoring case, so "b1" matches "B1".
	 */
	private void setClassroomBranch(String branchId) {
		listOfClassroom.clear();
		classroomIndex = -1;
		listClassroom.clear();
		for(HashMap<String,String> mapdata : masterListOfClassroom){
			if(branchId.equalsIgnoreCase(mapdata.get("Branch_Identifier"))){
				listOfClassroom.add(mapdata);
			}
		}

		for (HashMap<String,String> classmap: listOfClassroom) {
			listClassroom.add(classmap.get("Classroom_Name"));
		}

	}


	/**
	 * Set Classroom Name into spinner
	 */
	private void getClassroom() {
		// Clears any bill rows already shown.
		llayout.removeAllViews();
		try {

			/*
			Filter the list by branch
			 */
			masterListOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClassroom));
			listOfClassroom = new ArrayList<>(masterListOfClassroom);
			// With no classrooms setClassroom is skipped, so the classroom dropdown gets no list
			// and no click listener.
			if (listOfClassroom.size() > 0) {
				setClassroom();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Function to set the School Term in the auto complete text view
	 */
	private void setSchoolTerm() {
		List<String> listSchoolTerm = new ArrayList<>();
		for (HashMap<String, String> map : listOfSchoolTerm) {
			listSchoolTerm.add(map.get("Term_Name"));
		}

		// Copy data to filter
		final List<String> listTerm = new ArrayList<>(listSchoolTerm);
		setDropdownFilter(spnSchoolTerm, imgSchoolTerm, listSchoolTerm);
		spnSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// indexOf returns the first match, so if two terms share a name the first one's
				// dates are used. Text that matches no term leaves both date fields unchanged.
				schoolTermIndex = listTerm.indexOf(spnSchoolTerm.getText().toString());

				if (schoolTermIndex >= 0) {

					// The term's begin and end dates are put straight into the range fields; the
					// user can still edit them afterwards.
					String strBegin = Utils.getDateForAPP(getText(listOfSchoolTerm.get(schoolTermIndex).get("Begin_Date")));
					String strEnd = Utils.getDateForAPP(getText(listOfSchoolTerm.get(schoolTermIndex).get("End_Date"))) ;
					etStartDate.setText(strBegin);
					etEndDate.setText(strEnd) ;
				}
			}
		});

	}

	/**
	 * Function to get School Term from the cached term data
	 */
	private void getSchoolTerm() {
		listOfSchoolTerm.clear();

		try {

			// Terms come from the cached JSON in preferences, not from the network. A bad cache or
			// a term without Term_Name, Begin_Date or End_Date lands in the catch, so
			// setSchoolTerm is never called and the term dropdown stays unset.
			JSONArray arr = new JSONArray(pref.getTermCache());

			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				HashMap<String, String> hmp = new HashMap<>();
				hmp.put("Term_Name", obj.getString("Term_Name"));
				hmp.put("Begin_Date", obj.getString("Begin_Date"));
				hmp.put("End_Date", obj.getString("End_Date"));
				listOfSchoolTerm.add(hmp);
			}

			if (listOfSchoolTerm.size() > 0) {
				setSchoolTerm();
			}

		} catch (Exception e) {
			Utils.showToast(getActivity(), getString(R.string.fail_term));
		}

	}

	/**
	 * Function to get students based on classroom
	 */
	private void getStudent() {
		listOfStudent.clear();
		studentIndex = -1;
		llayout.removeAllViews();
		try {

			int index = classroomIndex;
			String classRoomId = listOfClassroom.get(index).get("Classroom_Identifier");

			// Students come from Student.getStudentClassroom for the classroom id. An empty array
			// shows a toast and leaves the student dropdown as it was. A student missing any of
			// the four keys throws, so setStudent is skipped.
			JSONArray arr = new JSONArray(Student.getStudentClassroom(classRoomId));
			if (arr.length() > 0) {
				for (int i = 0; i < arr.length(); i++) {
					HashMap<String, String> hmp = new HashMap<>();
					JSONObject obj = arr.getJSONObject(i);
					hmp.put("Student_Identifier", obj.getString("Student_Identifier"));
					hmp.put("Frist_Name", obj.getString("Frist_Name"));
					hmp.put("Middle_Name", obj.getString("Middle_Name"));
					hmp.put("Last_Name", obj.getString("Last_Name"));
					listOfStudent.add(hmp);
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_record));
			}

			if (listOfStudent.size() > 0) {
				setStudent();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Function to set classroom data to autocomplete text view
	 */
	private void setClassroom() {

		// Appends without clearing first, so this relies on listClassroom still being empty when
		// getClassroom runs it.
		for (HashMap<String, String> mapdata : listOfClassroom) {
			listClassroom.add(mapdata.get("Classroom_Name"));
		}

		setDropdownFilter(spnClassroom, imgClassroom, listClassroom);
		spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The index comes from matching the chosen text in listClassroom, which has the
				// same order as listOfClassroom, so getStudent can read the classroom's id at the
				// same index.
				classroomIndex = listClassroom.indexOf(spnClassroom.getText().toString());
				llayout.removeAllViews();
				if (classroomIndex >= 0) {
					getStudent();
				}
			}
		});

	}

	/**
	 * Function to set student data to spinner
	 */
	private void setStudent() {

		//Sorting the student list first name
		Collections.sort(listOfStudent, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> item, HashMap<String, String> compareitem) {

				String studentFirstName = item.get("Frist_Name");
				String studentNextFirstName = compareitem.get("Frist_Name");
				return studentFirstName.compareTo(studentNextFirstName);
			}
		});

		// Built after sorting, so position i in this list and in listOfStudent is the same
		// student.
		List<String> listStudent = new ArrayList<>();

		for (HashMap<String, String> mapdata : listOfStudent) {
			listStudent.add(mapdata.get("Frist_Name") + " " + mapdata.get("Last_Name"));
		}

		// Copy data to filter
		final List<String> listStud = new ArrayList<String>(listStudent);
		setDropdownFilter(spnStudent, imgStudent, listStudent);
		spnStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Two students with the same first and last name show the same text, and indexOf
				// then always picks the first of them.
				studentIndex = listStud.indexOf(spnStudent.getText().toString());

			}
		});
	}

	private View.OnClickListener btnsubmit = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			String strStartDt = etStartDate.getText().toString().trim();
			String strEndDt = etEndDate.getText().toString().trim();


			// Checks run in this order and stop at the first failure: classroom, start date
			// present, end date present, each date valid by Utils.chkUIDateIsValid, then start not
			// after end.
			if (classroomIndex < 0) {
				Utils.showToast(getActivity(), strClass[0]);
			} else if (strStartDt.length() == 0) {
				Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.start_date));
				etStartDate.requestFocus();
			} else if (strEndDt.length() == 0) {
				Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.end_date));
				etEndDate.requestFocus();
			} else if (!Utils.chkUIDateIsValid(strStartDt)) {
				Utils.showToast(getActivity(), getString(R.string.datevaliderror));
				etStartDate.requestFocus();
			} else if (!Utils.chkUIDateIsValid(strEndDt)) {
				Utils.showToast(getActivity(), getString(R.string.datevaliderror));
				etEndDate.requestFocus();
			} else {

				// Dates are parsed as day/month/year. A start date one day after the end gives
				// compareTo > 0, and the request is not sent. If parsing throws, the order check
				// is skipped and the request still goes out.
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
				try {
					Date startDate = formatter.parse(strStartDt);
					Date endDate = formatter.parse(strEndDt);
					if (startDate.compareTo(endDate) > 0) {
						Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				llayout.removeAllViews();
				// Cleared before the request, so an empty reply ends with no bills and both the
				// no-bill and no-unpaid-bill toasts are shown.
				listOfBills.clear();
				strStartDt = Utils.sendDateToApi(strStartDt);
				strEndDt = Utils.sendDateToApi(strEndDt);
				String strURL = Constant.URL + "transaction/payment_history?school_id="
						+ pref.getSchoolId() + "&date_from=" + strStartDt + "&date_to=" + strEndDt;
				// student_id is added only when a student was picked. class_id is always added,
				// because the first check above already needs a classroom.
				if (studentIndex > -1) {
					strURL += "&student_id=" + listOfStudent.get(studentIndex).get("Student_Identifier");
				}

				if (classroomIndex > -1) {
					strURL += "&class_id=" + listOfClassroom.get(classroomIndex).get("Classroom_Identifier");
				}

				HashMap<String, String> hashmap = new HashMap<>();
				hashmap.put("url", strURL);

				new ParseController(getActivity(), ParseController.HttpMethod.GET, hashmap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String successString) {

						try {
							JSONObject jsonObject = new JSONObject(successString);
							JSONArray jsonArray = jsonObject.getJSONArray("Students");
							Log.w("Size of array", String.valueOf(jsonArray.length()));
							if (jsonArray.length() > 0) {

								for (int index = 0; index < jsonArray.length(); index++) {
									JSONObject jsonObj = jsonArray.getJSONObject(index);
									HashMap<String, String> hmp = new HashMap<>();
									hmp.put("Name", jsonObj.getString("Name"));
									hmp.put("General_Ledger_Identifier", jsonObj.getString("General_Ledger_Identifier"));
									hmp.put("Created_Datetime", jsonObj.getString("Created_Datetime"));
									hmp.put("Transaction_Description", jsonObj.getString("Transaction_Description"));
									hmp.put("Original_Amount", jsonObj.getString("Original_Amount"));
									hmp.put("Amount", jsonObj.getString("Amount"));
									hmp.put("Bill_Status", jsonObj.getString("Bill_Status"));
									hmp.put("Currency_Short_Symbol", jsonObj.getString("Currency_Short_Symbol"));
									// Related_Transaction_To may be absent and then defaults to a
									// single space. Every other field uses getString, so a bill
									// missing any of them throws and the raw reply is shown as an
									// error.
									hmp.put("Related_Transaction_To", jsonObj.optString("Related_Transaction_To", " "));
									// Each bill starts with route "Both" and unticked; the row
									// spinner and checkbox change these later.
									hmp.put("Route", "Both");
									hmp.put("isSelected", "false") ;
									listOfBills.add(hmp);
								}

							} else {
								Utils.showToast(getActivity(), getString(R.string.no_studentbill));
							}

							if (listOfBills.size() > 0) {
								setData();
							} else {
								Utils.showToast(getActivity(), getString(R.string.no_unpaidbill));
							}

						} catch (Exception e) {
							e.printStackTrace();
							displayErrorAlert(successString);
						}

					}

					@Override
					public void onFailed(String failedString) {
						displayErrorAlert(failedString);
					}
				});
			}


		}
	};
	/**
	 * Function to show the date picker to get Start date and End Date.
	 */

	private View.OnClickListener mShowDatePickerDialog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new picker is made on each tap and given the field to write its chosen date into.
			DatePickerFragment newFragment = new DatePickerFragment();
			switch (v.getId()) {
				case R.id.imgenddate:
					newFragment.setEditTextToDisplay(etEndDate);
					break;
				case R.id.imgstartdate:
					newFragment.setEditTextToDisplay(etStartDate);
					break;

			}
			newFragment.show(getChildFragmentManager(), null);

		}
	};

	private View.OnClickListener btnsendNotificaiton = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// Rebuilt from the current flags each time, so a bill unticked since the last tap is
			// left out.
			listOfSelectStudents.clear() ;
			for(int i=0; i<listOfBills.size(); i++){
				if(listOfBills.get(i).get("isSelected").equalsIgnoreCase("true")){
					listOfSelectStudents.add(listOfBills.get(i)) ;
				}
			}
			Log.w("Size of Selected Stud", String.valueOf(listOfSelectStudents.size()));
			if(listOfSelectStudents.size()>0){
				try{
					JSONObject jsonObject = new JSONObject();
					// Each selected bill becomes one item carrying its ledger id, its chosen route
					// as Notification_Type, its Related_Transaction_To and status "Active"; an
					// activity-log entry for this screen is added to the body.
					jsonObject.put("Trasaction_Type", "Student Bill Payment");
					JSONArray jsonArray = new JSONArray() ;
					for(int index = 0; index<listOfSelectStudents.size(); index++){
						JSONObject jsn = new JSONObject();
						jsn.put("General_Ledger_Identifier", listOfSelectStudents.get(index).get("General_Ledger_Identifier"));
						jsn.put("Notification_Type", listOfSelectStudents.get(index).get("Route"));
						jsn.put("Related_Transaction_To", listOfSelectStudents.get(index).get("Related_Transaction_To"));
						jsn.put("Status", "Active") ;
						jsonArray.put(jsn) ;
					}

					jsonObject.put("Items", jsonArray);
					jsonObject.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Resend Payment Notification"));
					Log.w("Size of array", jsonArray.toString());
					sendDataToServer(jsonObject) ;

				}catch (Exception e){
					e.printStackTrace();
				}
			}else{
				// With nothing ticked no request is made and only a toast is shown.
				Utils.showToast(getActivity(), getString(R.string.select_bill));
			}
		}
	};

	/**
	 * Posts the selected bills so their payment notifications are sent again.
	 *
	 * @param jsonObject request body
	 */
	private void sendDataToServer(JSONObject jsonObject){
		// Sends the body by POST to the resend_bill_receipt endpoint.
		HashMap<String, String> hashmap = new HashMap<>();
		hashmap.put("url", Constant.URL + "resend_bill_receipt");
		hashmap.put("body", jsonObject.toString());

		new ParseController(getActivity(), ParseController.HttpMethod.POST, hashmap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String successString) {
				displaySuccessAlert(successString);
				// After a successful send the rows, bills and chosen student are cleared, while
				// the classroom and dates stay so the user can fetch again right away. On failure
				// everything stays as it was.
				llayout.removeAllViews();
				listOfSelectStudents.clear();
				listOfBills.clear(); //Clear all list
				spnStudent.setText("");
				studentIndex = -1;
			}

			@Override
			public void onFailed(String failedString) {
				displayErrorAlert(failedString);
			}
		});
	}

	/**
	 * Function to set the data into layout
	 */
	private void setData(){
		llayout.removeAllViews();

		// Sorting the bill list
		Collections.sort(listOfBills, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> t0, HashMap<String, String> t1) {

				String billspayable0 = t0.get("General_Ledger_Identifier");
				String billspayable1 = t1.get("General_Ledger_Identifier");
				return billspayable1.compareTo(billspayable0);
			}
		});

		// The rows are drawn in sorted order, and each row is tagged with its position i, so the
		// tag is the bill's index in the sorted list.
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		Log.w("Size of Bills", String.valueOf(listOfBills.size()));
		for(int i=0; i<listOfBills.size(); i++){
			// Passing llayout as the parent with attach set to false gives the row its layout
			// params; it is then added by hand at the end of the loop.
			View view = inflater.inflate(R.layout.rowresendbillnotification, llayout, false);
			HashMap<String, String> hmp = listOfBills.get(i);
			TextView tvName = (TextView)view.findViewById(R.id.tvname);
			TextView tvDescription = (TextView)view.findViewById(R.id.tvduedate);
			TextView tvAmount =(TextView)view.findViewById(R.id.tvamount);
			TextView tvCompanyName = (TextView)view.findViewById(R.id.tvcomment);
			Spinner sproute = (Spinner)view.findViewById(R.id.sproute);
			CheckBox tbSelect = (CheckBox)view.findViewById(R.id.tbSelect);
			ArrayAdapter<String> reminderAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.selectroute));
			reminderAdapter.setDropDownViewResource(R.layout.spinner_item);
			sproute.setAdapter(reminderAdapter);
			tvDescription.setText(Utils.getDateForAPP(getTextDesk(hmp.get("Created_Datetime"))));
			tvAmount.setText(hmp.get("Currency_Short_Symbol")+" "+getTextDesk(hmp.get("Original_Amount")));
			tvCompanyName.setText(getTextDesk(hmp.get("Transaction_Description")));
			tvName .setText(getText(hmp.get("Name")));

			// The checkbox is set before its listener is attached, so drawing a row does not write
			// back into the bill.
			if(hmp.get("isSelected").equalsIgnoreCase("false")){
				tbSelect.setChecked(false);
			}else{
				tbSelect.setChecked(true);
			}

			// A Spinner reports its initial selection once laid out, so it is first moved to the
			// bill's stored Route when that is one of the selectroute entries.
			int routePos = reminderAdapter.getPosition(hmp.get("Route"));
			if (routePos > -1) {
				sproute.setSelection(routePos);
			}
			// Listeners read the tag when they run, not when they are made, so setting the tag
			// after them is fine. Inside onItemSelected the clicked view is named selectedView, so
			// view still means the row.
			sproute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View selectedView, int position, long l) {
					// The row's tag holds its index in listOfBills
					int index = (int) view.getTag();
					HashMap<String, String> hp = listOfBills.get(index);
					// This also runs once when the spinner first reports its starting choice,
					// writing back the same route.
					hp.put("Route", sproute.getSelectedItem().toString());
					listOfBills.set(index, hp);

				}
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {}
			});

			tbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					int index = (int) view.getTag();
					HashMap<String, String> hp = listOfBills.get(index);
					// Stores "true" or "false" as text, which is what the send handler and the
					// select-all toggle read.
					hp.put("isSelected", b+"");
					listOfBills.set(index, hp);
				}
			});

			// The tag must match this row's position in listOfBills for the listeners above to
			// update the right bill.
			view.setTag(i);
			llayout.addView(view);
		}
	}

}
