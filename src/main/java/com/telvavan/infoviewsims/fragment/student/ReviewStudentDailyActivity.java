/*
 * Shows daily activity records for a chosen date range, either for students or, in administration
 * mode, for teachers and staff, and lets the user open a record or export the shown rows.
 * onCreateView builds the UI, loads classrooms and activity-tracking invoice items from cached
 * JSON in UserPreference, then applies any arguments that preset the feeding activity or jump
 * straight into a search. A search builds a GET URL from the filters, and the response is parsed
 * into one of two lists of maps, sorted by first name and drawn as rows by setData or
 * setTeacherData. Each drawing also rebuilds jsonArray, which the export link sends on. Several
 * name lists are kept index-aligned with their map lists, so a picked name can be turned back into
 * an identifier.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.StudentDailyActivityDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.model.SchoolBranch;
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

public class ReviewStudentDailyActivity extends BaseFragment {
	/**
	 * Static, so every instance shares it, and it is read only when the view is created. The value
	 * "Administration", in any case, keeps the student/employee switch visible; any other value,
	 * or null, hides it.
	 */
	public static String fromUI;
	private AutoCompleteTextView spClassroom, spActivity, spBranch, spSchoolTerm;
	private EditText edtStartDate, edtEndDate;
	private LinearLayout llayout;
	private RadioButton rbEmployee;
	private TextView tvTotal;
	private UserPreference pref;
	private SegmentedGroup sGroup;
	/**
	 * Rows of the current result in export form. It is set to null when a new search starts, so
	 * export is refused until rows are drawn again.
	 */
	private JSONArray jsonArray;
	private ImageView imgActivity;
	private RelativeLayout relActivity, relBranch, relClassroom;

	/**
	 * Branch maps and display names copied from SchoolBranch when the fragment is constructed. The
	 * two lists share indexes, so a name's position in listBranch picks its map in listOfBranch.
	 */
	private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(
			SchoolBranch.listOfBranch);
	private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
	/**
	 * Every classroom that passed the branch filter, kept so listOfClassroom can be narrowed to
	 * one branch and later restored.
	 */
	private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
	/**
	 * Holds only invoice items whose Track_Activity is 1; listInvoiceItem holds their names at the
	 * same indexes.
	 */
	private ArrayList<HashMap<String, String>> listofInvoice = new ArrayList<>();

	private ArrayList<HashMap<String, String>> listOfStudentActivity = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfEmployeeActivity = new ArrayList<>();

	/**
	 * Names shown in the classroom dropdown, in the same order as listOfClassroom after
	 * setClassroom. This list is cleared and refilled, never reassigned, so the object handed to
	 * setDropdownFilter stays the one being updated.
	 */
	private List<String> listClassroom = new ArrayList<>();
	private List<String> listInvoiceItem = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.review_student_daily_activity,
				container, false);

		setTitle(getString(R.string.review_student_daily_act));
		pref=new UserPreference(getActivity());
		initUI(view);

		// Order matters here. initUI must run first because the loaders and the redirect touch its
		// views, and getSchoolInvoice must come before setDefaultFeeding, which scans the invoice
		// list it fills.
		getClassroom();
		getSchoolInvoice();
		setDefaultFeeding();
		// May start a search at once, so it runs after the classroom and activity lists are
		// loaded.
		setRedirectValues();
		// Administration mode also renames the screen to the school-wide title.
		if (fromUI != null
				&& fromUI.equalsIgnoreCase("Administration")){
			setTitle(getString(R.string.review_school_daily_act));
		}else{
			sGroup.setVisibility(View.GONE);
		}
		
		return view; 
	}

	private void initUI(View view) {
		relBranch = view.findViewById(R.id.relbranch);
		relActivity = view.findViewById(R.id.relactivity);
		relClassroom = view.findViewById(R.id.relclassroom);

		spBranch = view.findViewById(R.id.spbranch);
		spClassroom = view.findViewById(R.id.spclassroom);
		spActivity = view.findViewById(R.id.spbillitemtype);
		String hintActivity = getString(R.string.select)+" "+getString(R.string.activity);
		spActivity.setHint(hintActivity);
		edtStartDate = view.findViewById(R.id.etstartdate);
		edtEndDate = view.findViewById(R.id.etenddate);
		llayout = view.findViewById(R.id.llayout);
		tvTotal = view.findViewById(R.id.tvtotal);
		sGroup = view.findViewById(R.id.segmented);
		RadioButton rbStudent = view.findViewById(R.id.rb2);
		rbEmployee = view.findViewById(R.id.rb3);

		ImageView imgClassroom = view.findViewById(R.id.imgclassroom);
		ImageView imgStartDate = view.findViewById(R.id.imgstartdate);
		ImageView imgEndDate = view.findViewById(R.id.imgenddate);
		imgActivity = view.findViewById(R.id.imgbillitemtype);
		ImageView imgBranch=view.findViewById(R.id.imgbranch);
		// The same list objects are passed here and refilled later by setClassroom and
		// getSchoolInvoice, which is why those methods clear and add rather than reassign.
		setDropdownFilter(spClassroom, imgClassroom, listClassroom);
		setDropdownFilter(spActivity, imgActivity, listInvoiceItem);
		setDropdownFilter(spBranch, imgBranch, listBranch);

		rbStudent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Student mode brings the classroom filter back and redraws the last student
				// result without a new request.
				relClassroom.setVisibility(View.VISIBLE);
				rbEmployee.setChecked(false);
				setData();
			}
		});
		rbEmployee.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Employee mode hides the classroom filter, since employee searches send no
				// class_id, and redraws the last employee result. The checked state is forced so
				// that getStudentActivity and its callback take the employee path.
				relClassroom.setVisibility(View.GONE);
				rbEmployee.setChecked(true);
				setTeacherData();
			}
		});
		imgStartDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A fresh picker per tap writes the chosen date into the start field; the end-date
				// button does the same for the end field.
				DatePickerFragment fragment = new DatePickerFragment();
				fragment.setEditTextToDisplay(edtStartDate);
				fragment.show(getChildFragmentManager(), null);
			}
		});
		imgEndDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				DatePickerFragment fragment = new DatePickerFragment();
				fragment.setEditTextToDisplay(edtEndDate);
				fragment.show(getChildFragmentManager(), null);
			}
		});
		view.findViewById(R.id.btnsubmit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
							//no need to validate class
						String strBgnDate = edtStartDate.getText().toString()
								.trim();
						String strEndDate = edtEndDate.getText().toString()
								.trim();
						// Checks run in order: start present, end present, both in the accepted UI
						// format, then end not before start. The first failure shows a toast and
						// nothing is fetched.
						if (strBgnDate.length() == 0) {
							Utils.showToast(getActivity(),getString(R.string.enter)+" "+getString(R.string.startdate));
						} else if (strEndDate.length() == 0) {
                            Utils.showToast(getActivity(),getString(R.string.enter)+" "+getString(R.string.enddate));
						} else if (Utils.chkUIDateIsValid(strBgnDate)==false  || Utils.chkUIDateIsValid(strEndDate)==false ){
                            Utils.showToast(getActivity(),getString(R.string.datevaliderror));
                        } else {
								try {
									// Parsed as dd/MM/yyyy only to compare the two dates. Equal
									// start and end dates pass, because before() is strict.
									final SimpleDateFormat dateFormat = new SimpleDateFormat(
											"dd/MM/yyyy");
									Date bgnDate = dateFormat.parse(strBgnDate);
									Date endDate = dateFormat.parse(strEndDate);
									if (endDate.before(bgnDate)) {
                                        Utils.showToast(getActivity(),getString(R.string.dateerror));
										return;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								getStudentActivity();

						}
					}
				});
		// The branch row is shown only when there are branches, and with exactly one branch it is
		// preselected. Preselection uses setText, which fires neither the item-click listener nor
		// the text watcher (both are attached below), so the classroom list is not narrowed to
		// that branch.
		if (listOfBranch.size() > 0) {
			relBranch.setVisibility(View.VISIBLE);
		}
		if (listBranch.size() == 1) {
			spBranch.setText(listBranch.get(0));
		}
		spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Picking a branch looks up its id through the aligned lists, clears any chosen
				// classroom, and rebuilds listOfClassroom from masterListOfClassroom using only
				// classrooms whose Branch_Identifier matches, ignoring case. For example, with
				// three classrooms in the master list and two carrying the picked branch id, only
				// those two remain in the dropdown.
				String strBranchNm = spBranch.getText().toString();
				String strBranchId = listOfBranch.get(
						listBranch.indexOf(strBranchNm)).get(
						"Branch_Identifier");
				//check if added in db
				if (listBranch.contains(strBranchNm)) {
					spClassroom.setText("");
					listOfClassroom.clear();
					listClassroom.clear();
					for (HashMap<String, String> data : masterListOfClassroom) {
						String branchId = data.get("Branch_Identifier");
						if (strBranchId.equalsIgnoreCase(branchId))
							listOfClassroom.add(data);
					}
					// Must follow any change to listOfClassroom so the name list stays aligned
					// with it.
					setClassroom();

				}
			}
		});
		spBranch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the branch text restores every classroom from the master copy; text
				// made only of spaces also counts as cleared.
				if(s.toString().trim().length() == 0) {
					spClassroom.setText("");
					listOfClassroom.clear();
					listClassroom.clear();
					listOfClassroom = new ArrayList<>(masterListOfClassroom);
					setClassroom();
				}
			}
		});

		view.findViewById(R.id.tvexport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Export needs rows from the last drawing, and the report title carries the two
				// date fields as typed.
				if (jsonArray == null || jsonArray.length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.fail_export));
				} else {
					String strMsg = "Daily Activity Report (" + edtStartDate.getText().toString() + " - " + edtEndDate.getText().toString() + ")";
					normalCSVExportDialog(strMsg,pref.getSchoolId(),pref.getSchoolName(),pref.getSchoolEmail(),jsonArray);
				}
			}
		});
	}

	private void getStudentActivity() {
		// Both result lists, the export data and the drawn rows are reset first, so a failed or
		// empty response leaves an empty screen and export refused.
		listOfStudentActivity.clear();
		listOfEmployeeActivity.clear();
		jsonArray=null;
		llayout.removeAllViews();
		tvTotal.setText(getText(R.string.total));

		String startDate=edtStartDate.getText().toString().trim();
		String endDate=edtEndDate.getText().toString().trim();
		String SelectedClassName=spClassroom.getText().toString();
		String selectdInvoice=spActivity.getText().toString();
		// Dates go through Utils.sendDateToApi before entering the query. In student mode with a
		// matching classroom and activity, class_id and invoice_id are appended after end_date,
		// then branch_ids when a branch applies.
		String url = Constant.URL+"student_daily_activity?school_id="+pref.getSchoolId()+"&start_date="+Utils.sendDateToApi(startDate)+"&end_date="+Utils.sendDateToApi(endDate);

		// Employee searches ask for both teachers and staff and never add a class filter.
		if (rbEmployee.isChecked()){
			url+="&teacher=1&staff=1";
		}else{
			// A class filter is added only when the text exactly matches a listed name; partial or
			// free text means all classrooms. With duplicate names, indexOf returns the first
			// match, so the first classroom's id is sent.
			if (listClassroom.contains(SelectedClassName)) {
				String classId = listOfClassroom.get(listClassroom.indexOf(SelectedClassName)).get("Classroom_Identifier");
				url += "&class_id=" + classId;
			}
		}
		// The same exact-match rule applies to the activity; unmatched text sends no invoice_id.
		if (listInvoiceItem.contains(selectdInvoice)) {
			String invoiceId = listofInvoice.get(listInvoiceItem.indexOf(selectdInvoice)).get("School_Invoice_Item_Identifier");
			url += "&invoice_id=" + invoiceId;
		}

		// A picked branch wins. Otherwise a user without all branches is limited to their own
		// branch id, and a user with all branches gets no branch filter.
		if (listBranch.contains(spBranch.getText().toString())) {
			String strBranchId = listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");
			url += "&branch_ids=" + strBranchId;
		}else if (!SchoolBranch.hasAllBranches) {//To display user loggin branch data and no branches drop down
			url += "&branch_ids=" + SchoolBranch.getEmployeeBranchId();
		}

		HashMap<String, String> params = new HashMap<>();
		params.put("url", url);

		new ParseController(getActivity(), ParseController.HttpMethod.GET,
				params, true, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String response) {
						// The parser is chosen by the radio state when the response arrives, not
						// when the request was sent.
						if (rbEmployee.isChecked()){
							employeeResponse(response);
						}else{
							studentResponse(response);
						}

					}

					@Override
					public void onFailed(String response) {
                        // Request failures show the server response in an alert. Nothing is
                        // redrawn, so the rows cleared before the request stay empty.
                        displayErrorAlert(response);

					}
				});		
	}

	private void studentResponse(String response) {
		try {
			// The response must be a JSON array. Required fields are read with getString, so a row
			// missing one throws, which ends the parse and shows the error alert.
			// Classroom_Identifier is optional and becomes an empty string through optString.
			JSONArray array=new JSONArray(response);
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj=array.getJSONObject(i);
				    HashMap<String,String> data=new HashMap<>();
				    data.put("Student_Daily_Activity_Identifier",obj.getString("Student_Daily_Activity_Identifier"));
				    data.put("Activity_Type",obj.getString("Activity_Type"));
				    data.put("Activity_Date",obj.getString("Activity_Date"));
				    data.put("Created_By",obj.getString("Created_By"));
				    data.put("Classroom_Identifier",obj.optString("Classroom_Identifier"));
				    data.put("School_Invoice_Item_Identifier",obj.getString("School_Invoice_Item_Identifier"));
				    data.put("Student_Identifier",obj.getString("Student_Identifier"));
				    data.put("General_Ledger_Identifier",obj.getString("General_Ledger_Identifier"));
				    data.put("School_Term_Identifier",obj.getString("School_Term_Identifier"));
				    data.put("First_Name",obj.getString("First_Name"));
				    data.put("Middle_Name",obj.getString("Middle_Name"));
				    data.put("Last_Name",obj.getString("Last_Name"));
				    data.put("Classroom_Name",obj.getString("Classroom_Name"));
				    data.put("Term_Name",obj.getString("Term_Name"));
				    listOfStudentActivity.add(data);
				}
				
			} else {
				//no records found
                Utils.showToast(getActivity(),getString(R.string.fail_record));

			}
			// Sorted by First_Name with String.compareTo, so the order is case-sensitive: "Zoe"
			// comes before "adam". An empty result skips drawing, leaving the rows cleared by
			// getStudentActivity.
			if (listOfStudentActivity.size() > 0) {
				//Sort list
				Collections.sort(listOfStudentActivity, new Comparator<HashMap<String, String>>() {
					@Override
					public int compare(HashMap<String, String> lhs,
									   HashMap<String, String> rhs) {
						return lhs.get("First_Name").compareTo(rhs.get("First_Name"));
					}
				});
				setData();
			}
		} catch (Exception e) {
			e.printStackTrace();
            displayErrorAlert(response);
		}
	}

	private void employeeResponse(String response) {
		// Same parsing rules as studentResponse, except that both Staff_Identifier and
		// Teacher_Identifier are required on every row, and the name fields are read only for the
		// chosen kind.
		try {
			JSONArray array=new JSONArray(response);
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj=array.getJSONObject(i);
					HashMap<String,String> data=new HashMap<>();
					data.put("Student_Daily_Activity_Identifier",obj.getString("Student_Daily_Activity_Identifier"));
					data.put("Activity_Type",obj.getString("Activity_Type"));
					data.put("Activity_Date",obj.getString("Activity_Date"));
					data.put("Created_By",obj.getString("Created_By"));
					data.put("School_Invoice_Item_Identifier",obj.getString("School_Invoice_Item_Identifier"));
					data.put("Staff_Identifier",obj.getString("Staff_Identifier"));
					data.put("Teacher_Identifier",obj.getString("Teacher_Identifier"));
					data.put("General_Ledger_Identifier",obj.getString("General_Ledger_Identifier"));
					data.put("School_Term_Identifier",obj.getString("School_Term_Identifier"));
					data.put("Term_Name",obj.getString("Term_Name"));

					// Employees have no classroom, so "-" fills that column in the rows and in the
					// export.
					data.put("Classroom_Name","-");
					// A row is treated as staff when Staff_Identifier is non-blank after getText
					// and trim. Otherwise the teacher name fields are read, and Staff_Teacher
					// records which kind was used.
					if (getText(data.get("Staff_Identifier")).trim().length() > 0) {
						data.put("First_Name",obj.getString("Staff_First_Name"));
						data.put("Middle_Name",obj.getString("Staff_Middle_Name"));
						data.put("Last_Name",obj.getString("Staff_Last_Name"));
						data.put("Staff_Teacher","Staff");
					}else{
						data.put("First_Name",obj.getString("Teacher_First_Name"));
						data.put("Middle_Name",obj.getString("Teacher_Middle_Name"));
						data.put("Last_Name",obj.getString("Teacher_Last_Name"));
						data.put("Staff_Teacher","Teacher");
					}
					listOfEmployeeActivity.add(data);
				}
				
			} else {
				//no records found
                Utils.showToast(getActivity(),getString(R.string.fail_record));

			}
			if (listOfEmployeeActivity.size() > 0) {
				//Sort list
				Collections.sort(listOfEmployeeActivity, new Comparator<HashMap<String, String>>() {
					@Override
					public int compare(HashMap<String, String> lhs,
									   HashMap<String, String> rhs) {
						return lhs.get("First_Name").compareTo(rhs.get("First_Name"));
					}
				});
				setTeacherData();
			}
		} catch (Exception e) {
			e.printStackTrace();
            displayErrorAlert(response);
		}
	}

	private void setData() {
		// Redraws the student list from scratch and replaces the export data with one object per
		// drawn row.
		llayout.removeAllViews();
		tvTotal.setText("Total Count: " + listOfStudentActivity.size());

		jsonArray=new JSONArray();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listOfStudentActivity.size(); i++) {
			View view = inflater.inflate(
					R.layout.row_review_student_daily_activity, llayout, false);
			// The row's index is stored as its tag so the shared click handler can find its map.
			view.setTag(i);
			HashMap<String, String> data = listOfStudentActivity.get(i);
			TextView tvName = view.findViewById(R.id.tvname);
			TextView tvClass = view.findViewById(R.id.tvclass);
			TextView tvActivityName = view.findViewById(R.id.tvactivityname);
			TextView tvDate = view.findViewById(R.id.tvdate);

			String strStuName = data.get("First_Name") + " "
					+ getText(data.get("Middle_Name")) + " "
					+ data.get("Last_Name");
			
			tvName.setText(strStuName);
			tvClass.setText(data.get("Classroom_Name"));
			tvActivityName.setText(data.get("Activity_Type"));
			tvDate.setText(Utils.getFormatDateAPP(data.get("Activity_Date")));

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int intPos = Integer.parseInt(v.getTag().toString());
					HashMap<String, String> hashMap = listOfStudentActivity
							.get(intPos);

					// Any dialog already shown under "dialog1" is removed in the same transaction
					// before the new one is added, so only one is open. The host activity must be
					// a MainActivity for these casts.
					FragmentTransaction ft = ((MainActivity) getActivity())
							.getSupportFragmentManager().beginTransaction();
					Fragment fragment = ((MainActivity) getActivity())
							.getSupportFragmentManager().findFragmentByTag(
									"dialog1");
					if (fragment != null) {
						ft.remove(fragment);
					}
					ft.addToBackStack(null);
					// The dialog receives its record through a static field set just before it is
					// created, and this fragment is its target with request code 12.
					StudentDailyActivityDialog.hashMap = hashMap;
					DialogFragment dlgFrag = new StudentDailyActivityDialog();
					dlgFrag.setTargetFragment(ReviewStudentDailyActivity.this,
							12);
					dlgFrag.show(ft, "dialog1");
				}
			});

			llayout.addView(view);
			try {
				// Keys and date formatting match the row text, so the export mirrors what is
				// shown. A failed put skips only that row's export object.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("Student", strStuName);
				jsonObject.put("Classroom", data.get("Classroom_Name"));
				jsonObject.put("Term", data.get("Term_Name"));
				jsonObject.put("Activity", data.get("Activity_Type"));
    			jsonObject.put("Activity_Date", Utils.getFormatDateAPP(data.get("Activity_Date")));
				jsonArray.put(jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
			}



		}
	}

	private void setTeacherData() {
		llayout.removeAllViews();
		// Same drawing as setData but from listOfEmployeeActivity. The rbEmployee click handler
		// also calls it without a new request.
		tvTotal.setText("Total Count: " + listOfEmployeeActivity.size());
		jsonArray=new JSONArray();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listOfEmployeeActivity.size(); i++) {
			View view = inflater.inflate(
					R.layout.row_review_student_daily_activity, llayout, false);
			view.setTag(i);
			HashMap<String, String> data = listOfEmployeeActivity.get(i);
			TextView tvName = view.findViewById(R.id.tvname);
			TextView tvClass = view.findViewById(R.id.tvclass);
			TextView tvActivityName = view.findViewById(R.id.tvactivityname);
			TextView tvDate = view.findViewById(R.id.tvdate);

			String strStuName = data.get("First_Name") + " "
					+ getText(data.get("Middle_Name")) + " "
					+ data.get("Last_Name");
			
			tvName.setText(strStuName);
			tvClass.setText(data.get("Classroom_Name"));
			tvActivityName.setText(data.get("Activity_Type"));

			tvDate.setText(Utils.getFormatDateAPP(data.get("Activity_Date")));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int intPos = Integer.parseInt(v.getTag().toString());
					HashMap<String, String> hashMap = listOfEmployeeActivity
							.get(intPos);

					FragmentTransaction ft = ((MainActivity) getActivity())
							.getSupportFragmentManager().beginTransaction();
					Fragment fragment = ((MainActivity) getActivity())
							.getSupportFragmentManager().findFragmentByTag(
									"dialog1");
					if (fragment != null) {
						ft.remove(fragment);
					}
					ft.addToBackStack(null);
					StudentDailyActivityDialog.hashMap = hashMap;
					DialogFragment dlgFrag = new StudentDailyActivityDialog();
					dlgFrag.setTargetFragment(ReviewStudentDailyActivity.this,
							12);
					dlgFrag.show(ft, "dialog1");
				}
			});

			llayout.addView(view);
			try {
				JSONObject jsonObject = new JSONObject();
				// Employee rows reuse the student keys, so their names land under "Student" and
				// Classroom holds "-".
				jsonObject.put("Student", strStuName);
				jsonObject.put("Classroom", data.get("Classroom_Name"));
				jsonObject.put("Term", data.get("Term_Name"));
				jsonObject.put("Activity", data.get("Activity_Type"));
				jsonObject.put("Activity_Date",Utils.getFormatDateAPP(data.get("Activity_Date")));
				jsonArray.put(jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
			}



		}
	}

	private void getClassroom() {
		// Parses the classroom cache; Branch_Identifier is optional. If the cache does not parse,
		// the exception is printed and no classroom names are offered.
		listOfClassroom.clear();
		try {
			JSONArray array = new JSONArray(pref.getClassroomCache());
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					HashMap<String, String> hashMap = new HashMap<>();
					hashMap.put("Classroom_Identifier", jsonObject
							.getString("Classroom_Identifier"));
					hashMap.put("Classroom_Name", jsonObject
							.getString("Classroom_Name"));
					hashMap.put("Branch_Identifier",jsonObject.optString("Branch_Identifier"));

					listOfClassroom.add(hashMap);
				}
			} else {
                Utils.showToast(getActivity(),getString(R.string.fail_record));

			}
			if (listOfClassroom.size() > 0) {
				// SchoolBranch.filterBranch narrows the list before it is copied to
				// masterListOfClassroom, so picking a branch later only chooses among classrooms
				// that passed this filter.
				listOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(listOfClassroom));
				masterListOfClassroom = new ArrayList<>(listOfClassroom);
				setClassroom();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setClassroom() {
		listClassroom.clear();
		// Sorts listOfClassroom in place, then copies the names in that order, which keeps the two
		// lists index-aligned for lookups in getStudentActivity. Like the name sorts, the
		// comparison is case-sensitive.
		Collections.sort(listOfClassroom,
				new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> lhs,
									   HashMap<String, String> rhs) {
						return lhs.get("Classroom_Name").compareTo(
								rhs.get("Classroom_Name"));
					}
				});
		for (HashMap<String, String> map : listOfClassroom) {
			String strName = map.get("Classroom_Name");
			listClassroom.add(strName);
		}
	}
	
	private void getSchoolInvoice() {

		try {
			listofInvoice.clear();
			// This local array shadows the field jsonArray, so the export data is not touched
			// here.
			JSONArray jsonArray = new JSONArray(pref.getbillabeItemsCache());
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, String> hashMap = new HashMap<>();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					hashMap.put("School_Invoice_Item_Identifier", jsonObject
							.getString("School_Invoice_Item_Identifier"));
					hashMap.put("School_Invoice_Item_Name", jsonObject
							.getString("School_Invoice_Item_Name"));
					hashMap.put("School_Invoice_Item_Description", jsonObject
							.getString("School_Invoice_Item_Description"));
					hashMap.put("GL_Account_Type_Identifier", jsonObject
							.getString("GL_Account_Type_Identifier"));
					hashMap.put("Default_Amount", jsonObject
							.getString("Default_Amount"));
					// Track_Activity is optional, and only "1", in any case, keeps the item; a
					// missing value reads as an empty string and the item is dropped.
					hashMap.put("Track_Activity", jsonObject.optString("Track_Activity"));
					if (hashMap.get("Track_Activity").equalsIgnoreCase("1")){
						listofInvoice.add(hashMap);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even when parsing fails partway, so the names always match whatever items were
			// added before the failure.
			listInvoiceItem.clear();
			for (HashMap<String, String> map : listofInvoice) {
				String strName = map.get("School_Invoice_Item_Name");
				listInvoiceItem.add(strName);
			}
		}


	}
	private void setDefaultFeeding() {
		Bundle bundle=getArguments();
		if (bundle!=null) {
			// Only the presence of "title" matters, not its value. Items whose lowercase name
			// contains feeding, canteen, meal, lunch or snack match, and the loop does not stop,
			// so the last match wins: with "Lunch" then "Snack" in the list, the field ends up
			// "Snack". Any match hides the activity row; with no match the header still changes
			// and the row stays.
			if (bundle.containsKey("title")) {
				setTitle(getString(R.string.review_canteen));// set header Feeding
				for (HashMap<String, String> data : listofInvoice){
				if (data.get("School_Invoice_Item_Name").toLowerCase().contains("feeding")
						|| data.get("School_Invoice_Item_Name").toLowerCase().contains("canteen")
						|| data.get("School_Invoice_Item_Name").toLowerCase().contains("meal")
						|| data.get("School_Invoice_Item_Name").toLowerCase().contains("lunch")
						|| data.get("School_Invoice_Item_Name").toLowerCase().contains("snack")) {

					spActivity.setText(data.get("School_Invoice_Item_Name"));
					relActivity.setVisibility(View.GONE);
				}
				}
			}
		}

	}
	private void setRedirectValues(){
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Arguments with "Student_Employee" start a search at once. For "Student", in any
			// case, both date fields get Activity_Date, and the activity and classroom come from
			// Invoice_Item and Classroom; for other values the fields are left as they are. This
			// search skips the submit checks, and the classroom and activity text only filter when
			// they exactly match listed names.
			if (bundle.containsKey("Student_Employee")) {
				if (bundle.getString("Student_Employee").equalsIgnoreCase("Student")){
					edtStartDate.setText(bundle.getString("Activity_Date"));
					edtEndDate.setText(bundle.getString("Activity_Date"));
					spActivity.setText(bundle.getString("Invoice_Item"));
					spClassroom.setText(bundle.getString("Classroom"));
				}
				getStudentActivity();
			}
		}
	}
}
