/*
 * Shows each student's balance and advance-payment credit for the school, fetched from the server
 * in the chosen currency and, if classes were picked in a multi-select dialog, limited to those
 * classes. getData fills two index-aligned lists, one of row maps and one of full names. The name
 * box and the class dropdown then filter those lists in memory without another request. setData
 * redraws the rows and rebuilds the export array, so the CSV export matches what is on screen.
 * Each row opens invoice, payment-history or statement screens, or a dialog of billing and payment
 * actions that checks the user's permissions.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentAccounts extends BaseFragment
{
	private EditText etStudent;
	/**
	 * Despite the "sp" prefix this is a typeable dropdown; its text only filters when it exactly
	 * equals an entry of listClassroom.
	 */
	private AutoCompleteTextView spClassroom;
	private Spinner spCurrency; 

	private LinearLayout llayout;

	private ArrayList<HashMap<String,String>> listOfStudents = new ArrayList<>();
	/**
	 * Copied from ClassRoom's static lists when the fragment is constructed. Position i of
	 * listClassroom names the class whose map is at position i here, and the filters rely on that
	 * pairing through indexOf.
	 */
	private ArrayList<HashMap<String,String>> listOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom);
	private List<String> listClassroom = new ArrayList<>(ClassRoom.listClassroom);
	/**
	 * Full names parallel to listOfStudents: index i in both refers to the same student, which is
	 * how searchStudent maps a name match back to its record.
	 */
	private List<String> listStudent = new ArrayList<>();
	/**
	 * Grouped thousands with exactly two decimals, e.g. 1234567.5 becomes "1,234,567.50" and 0
	 * becomes "0.00".
	 */
	private DecimalFormat format = new DecimalFormat("###,###,###,##0.00");

	private UserPreference pref;
	View view;
	/**
	 * Class ids returned by the selection dialog; empty means no class_id parameter is sent and
	 * all classes are fetched.
	 */
	private String strSelectedClass = "";
	private Button btnSelectClass;
	/**
	 * Rows of the current display for CSV export; replaced by getData and by every setData call.
	 */
	private JSONArray jsonArray;
	private boolean reload;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onCreateView also creates pref, so the listeners wired in initUI have it before this
		// callback runs; this call replaces it with a fresh instance.
		pref = new UserPreference(getActivity());
	}
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
		// If setView accepts the view kept from an earlier creation, that view is returned as is,
		// so inflation and initUI's listener wiring are not repeated.
		if (setView(view) != null)
			return view;

		view = inflater.inflate(R.layout.studentaccounts, viewGroup, false);
		setTitle(getString(R.string.student_accounts));

		pref = new UserPreference(getActivity());

		initUI(view);
		return view;
	}

	@Override
	public void onDestroy() {
		// Clears the checked state kept in ClassRoom's static data, so the next screen that uses
		// it does not inherit this screen's selection.
		ClassRoom.resetCheckedClassroom();
		super.onDestroy();
	}

	private void initUI(View v)
	{
		etStudent = (EditText)v.findViewById(R.id.etstudent);
		llayout = (LinearLayout)v.findViewById(R.id.llayout);
		spClassroom = (AutoCompleteTextView) v.findViewById(R.id.spclassroom);
		btnSelectClass = (Button) v.findViewById(R.id.btnclassroom);
		ImageView imgClassroom   = (ImageView) v.findViewById(R.id.imgclassroom);
		setDropdownFilter(spClassroom,imgClassroom, listClassroom);
		spClassroom.setAdapter(spinnerAdap2(listClassroom));
		spCurrency = (Spinner)v.findViewById(R.id.spcurrency);

		v.findViewById(R.id.imgcurrency).setOnClickListener(v1 -> spCurrency.performClick());

		// The adapter shows short currency names while getData reads the id at the same position
		// from listCurrencyID, so the two lists must stay index-aligned.
		spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency));
		// Starts on the school's base currency by finding its identifier's position among the
		// currency ids.
		spCurrency.setSelection(SchoolCurrency.listCurrencyID.indexOf(SchoolCurrency.baseCurrencyMap.get("Currency_Identifier")));

		spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// A change of currency refetches only after a load has filled the list; on the
				// spinner's first layout the list is still empty, so no request is made at
				// start-up.
				if (listOfStudents.size() > 0)
					getData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		btnSelectClass.setOnClickListener(v1 -> {
			FragmentTransaction ft1 = getActivity().getSupportFragmentManager().beginTransaction();
			// Removes any dialog already shown under the "dialog" tag before adding the new one,
			// so only one selector is open.
			Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null)
				ft1.remove(prev);
			ft1.addToBackStack(null);

			DialogFragment newFragment =  SelectMultipleClassRoomDialogFragment.newInstance();
			// The class list is handed to the dialog through its static field, not through
			// arguments.
			SelectMultipleClassRoomDialogFragment.listofClassRoom1 = listOfClassroom;
			// Request code 109 routes the dialog's result back to onActivityResult here.
			newFragment.setTargetFragment(StudentAccounts.this, 109);
			newFragment.show(ft1, "dialog");
		});
		
		v.findViewById(R.id.btnsubmit).setOnClickListener(v12 -> getData());
		
		v.findViewById(R.id.fabrefresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getData();
			}
		});

		etStudent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Non-blank text goes to searchStudent, which applies the class filter too. Blank
				// text shows either the selected class's students or, if the dropdown text is not
				// a known class, everyone.
				if (arg0.toString().trim().length() > 0)
					searchStudent(arg0.toString());
				else
				{
					if (listClassroom.contains(spClassroom.getText().toString()))
					{
						int classroomPosition = listClassroom.indexOf(spClassroom.getText().toString());
						HashMap<String, String> mClass = listOfClassroom.get(classroomPosition);
						ArrayList<HashMap<String,String>> temListOfStudents = new ArrayList<>();
						for (HashMap<String,String> m : listOfStudents)
							if (m.get("Class_Identifier").equalsIgnoreCase(mClass.get("Classroom_Identifier")))
								temListOfStudents.add(m);
						setData(temListOfStudents);
					}
					else
						setData(listOfStudents);
				}
			}
		});

		spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Picking a class from the list filters at once; typing alone does not, because
				// only an exact class name is acted on.
				searchClass();
			}
		});

		spClassroom.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only clearing the class text is handled here, which lifts the class filter and
				// keeps any name filter.
				if (s.toString().trim().length() == 0)
				{
					if (etStudent.getText().toString().trim().length() > 0)
						searchStudent(etStudent.getText().toString());
					else
						setData(listOfStudents);
				}
			}
		});

		v.findViewById(R.id.tvexport).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Export needs at least one displayed row; an empty or missing array shows the
				// failure toast.
				if (jsonArray != null && jsonArray.length() != 0)
				{
					String title = "Student Accounts Report";
					// The class name is added to the report title only when the dropdown holds an
					// exact class name, e.g. "Student Accounts Report for " followed by that name.
					if (listClassroom.contains(spClassroom.getText().toString()))
						title = title + " for " + spClassroom.getText().toString();
					normalCSVExportDialog(title, pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), jsonArray);
				}
				else
					Utils.showToast(getActivity(), getString(R.string.fail_export));
			}
		});
	}

	/**
	 * Does nothing when the dropdown text is not a known class. When a name filter is active it
	 * hands off to searchStudent, which applies both filters.
	 */
	private void searchClass() {
		if (listClassroom.contains(spClassroom.getText().toString()))
		{
			int classroomPosition = listClassroom.indexOf(spClassroom.getText().toString());
			HashMap<String, String> mClass = listOfClassroom.get(classroomPosition);
			ArrayList<HashMap<String,String>> temListOfStudents = new ArrayList<>();
			for (HashMap<String,String> m : listOfStudents)
				if (m.get("Class_Identifier").equalsIgnoreCase(mClass.get("Classroom_Identifier")))
					temListOfStudents.add(m);
			if (etStudent.getText().toString().trim().length() > 0)
				searchStudent(etStudent.getText().toString());
			else
				setData(temListOfStudents);
		}		
	}

	private void searchStudent(String chars) 
	{
		ArrayList<HashMap<String,String>> temp1 = new ArrayList<>();

		// Case-insensitive substring match on the trimmed full name, e.g. "ann" matches "Joanne
		// Smith". The index is bounds-checked against listOfStudents before it is used to fetch
		// the record.
		for (int i = 0; i < listStudent.size(); i++)
			if (listStudent.get(i).toLowerCase().trim().contains(chars.toLowerCase().trim()))
				if (i < listOfStudents.size())
					temp1.add(listOfStudents.get(i));

		// Narrows the name matches further to the class named in the dropdown, if it is an exact
		// class name.
		if (listClassroom.contains(spClassroom.getText().toString()))
		{
			int classroomPosition = listClassroom.indexOf(spClassroom.getText().toString());
			HashMap<String, String> mClass = listOfClassroom.get(classroomPosition);
			ArrayList<HashMap<String,String>> temListOfStudents = new ArrayList<>();
			for (HashMap<String,String> m : temp1)
				if (m.get("Class_Identifier").equalsIgnoreCase(mClass.get("Classroom_Identifier")))
					temListOfStudents.add(m);
			setData(temListOfStudents);
		}
		else
			setData(temp1);		
	}

	private void getData() 
	{
		// Lists, rows and export data are cleared before the request, so a failed or empty
		// response leaves the screen empty and export disabled.
		listOfStudents.clear();
		listStudent.clear();
		llayout.removeAllViews();
		jsonArray = new JSONArray();

		String selectedCurrencyID = SchoolCurrency.listCurrencyID.get(spCurrency.getSelectedItemPosition());
		// For example, school id 12 and currency id 4 give
		// "student/getStudent_Finances?student_name=&school_id=12&pref_curr=4". The name parameter
		// is left empty because name filtering is done locally.
		String url = "student/getStudent_Finances?student_name=&school_id=" + pref.getSchoolId() + "&pref_curr=" + selectedCurrencyID;
		// Classes chosen in the dialog are applied on the server, unlike the dropdown and name
		// filters.
		if (getText(strSelectedClass).trim().length() > 0)
			url = url + "&class_id=" + strSelectedClass;

		HashMap<String,String> mapUserData = new HashMap<>();
		mapUserData.put("url", Constant.URL + url);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, mapUserData, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

			@Override
			public void onSuccess(String result) {
				try
				{
					JSONArray j = new JSONArray(result);

					// getString throws if any listed key is missing. The catch then shows the raw
					// response, and the rows parsed so far stay in the lists but are not
					// displayed.
					for (int i = 0; i < j.length(); i++)
					{
						HashMap<String,String> mProduct = new HashMap<>();
						JSONObject o = j.getJSONObject(i);
						mProduct.put("Student_Identifier", o.getString("Student_Identifier"));
						mProduct.put("First_Name", o.getString("First_Name"));
						mProduct.put("Middle_Name", o.getString("Middle_Name"));
						mProduct.put("Last_Name", o.getString("Last_Name"));
						mProduct.put("Amount_Billed", o.getString("Amount_Billed"));
						mProduct.put("Amount_Paid", o.getString("Amount_Paid"));
						mProduct.put("Balance", o.getString("Balance"));
						mProduct.put("Advanced_Payment", o.getString("Advanced_Payment"));
						mProduct.put("Class_Name", o.getString("Class_Name"));
						mProduct.put("Class_Identifier", o.getString("Class_Identifier"));
						mProduct.put("Branch_Identifier", o.getString("Branch_Identifier"));

						// Built the same way as the row label, so searches match exactly what the
						// user sees.
						String studentName = getText(mProduct.get("First_Name")) + " " + getText(mProduct.get("Middle_Name")) + " " + getText(mProduct.get("Last_Name"));
						listStudent.add(studentName);
						listOfStudents.add(mProduct);
					}

					// After a reload the current class and name filters are applied again. The
					// class filter is checked first, and searchClass defers to the name filter
					// when one is set.
					if (listOfStudents.size() > 0)
					{
						if (listClassroom.contains(spClassroom.getText().toString()))
							searchClass();
						else
						{
							if (getText(etStudent.getText().toString()).trim().length() > 0)
								searchStudent(etStudent.getText().toString());
							else
								setData(listOfStudents);
						}
					}					
				}
				catch (Exception e) {
					e.printStackTrace();
					displayErrorAlert(result);
				}
			}

			@Override
			public void onFailed(String result) {
				displayErrorAlert(result);
			}
		});
	}

	private void setData(final ArrayList<HashMap<String,String>> finalList) 
	{
		// Rows and export data are always rebuilt together from finalList, keeping the CSV in step
		// with the visible rows.
		llayout.removeAllViews();
		jsonArray = new JSONArray();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < finalList.size(); i++) 
		{
			final View row = inflater.inflate(R.layout.rowstudentaccounts, llayout, false);
			// The tag holds the row's index in finalList; each click handler reads it back to get
			// that student's map.
			row.setTag(i);
			final HashMap<String,String> mProduct = finalList.get(i);
			TextView tvstudent = (TextView)row.findViewById(R.id.tvstudent);
			TextView tvclassroom = (TextView)row.findViewById(R.id.tvclassroom);
			TextView tvbalance = (TextView)row.findViewById(R.id.tvbalance);
			TextView tvcredit = (TextView)row.findViewById(R.id.tvcredit);
			TextView tvnewtrans = (TextView)row.findViewById(R.id.tvnewtrans);
			TextView tvinvoice = (TextView)row.findViewById(R.id.tvinvoice);
			TextView tvpaymenthistory = (TextView)row.findViewById(R.id.tvpaymenthistory);
			TextView tvstatement = (TextView)row.findViewById(R.id.tvstatement);
			String studenName = getText(mProduct.get("First_Name")) + " " + getText(mProduct.get("Middle_Name")) + " " + getText(mProduct.get("Last_Name"));
			tvstudent.setText(studenName);
			tvclassroom.setText(mProduct.get("Class_Name"));			

			// Balance is shown as the debit and Advanced_Payment as the credit, both passed
			// through the two-decimal format.
			tvbalance.setText(format.format(Double.parseDouble(convertNullToZerp(mProduct.get("Balance")))));
			tvcredit.setText(format.format(Double.parseDouble(convertNullToZerp(mProduct.get("Advanced_Payment")))));

			tvnewtrans.setPaintFlags(tvnewtrans.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tvinvoice.setPaintFlags(tvinvoice.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tvpaymenthistory.setPaintFlags(tvpaymenthistory.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tvstatement.setPaintFlags(tvstatement.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

			tvnewtrans.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (Integer) row.getTag();
					HashMap<String,String> mDetails = finalList.get(pos);
					transactionDialog(mDetails);
				}
			});

			tvinvoice.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (Integer) row.getTag();
					HashMap<String,String> mDetails = finalList.get(pos);
					Bundle b = new Bundle();
					// The term is passed as null.
					b.putString("term",null);
					b.putString("class", mDetails.get("Class_Identifier"));
					b.putString("student", mDetails.get("Student_Identifier"));
					InvoiceBillReportFragment invoiceBillReportFragment = new InvoiceBillReportFragment();
					invoiceBillReportFragment.setArguments(b);
					mCommitCallback.onFragmentCommit(invoiceBillReportFragment, true);
				}
			});

			tvpaymenthistory.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (Integer) row.getTag();
					HashMap<String,String> mDetails = finalList.get(pos);
					Bundle b = new Bundle();
					b.putString("term",null);
					b.putString("class", mDetails.get("Class_Identifier"));
					b.putString("student", mDetails.get("Student_Identifier"));
					PaymentHistoryFragment mFrg = PaymentHistoryFragment.newInstance(b);
					mCommitCallback.onFragmentCommit(mFrg, true);
				}
			});

			tvstatement.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (Integer) row.getTag();
					HashMap<String,String> mDetails = finalList.get(pos);

					HashMap<String,String> mMap = new HashMap<>();
					mMap.put("Student_Identifier", mDetails.get("Student_Identifier"));
					mMap.put("Classroom_Identifier", mDetails.get("Class_Identifier"));
					// Marks the destination for the details screen, which also receives the full
					// account map and the currency position selected here.
					mMap.put("Destination","StudentFinancialStatement");

					Bundle b = new Bundle();
					b.putSerializable("details", mMap);
					b.putSerializable("accountMap", mDetails);
					// Passes the spinner position, not the currency id.
					b.putInt("Currency_Pos",spCurrency.getSelectedItemPosition());
					StudentAccountsDetails s = new StudentAccountsDetails();
					s.setArguments(b);
					mCommitCallback.onFragmentCommit(s, true);
				}
			});

			llayout.addView(row);

			try {
				JSONObject obj = new JSONObject();
				obj.put("Student", studenName);
				obj.put("Classroom", mProduct.get("Class_Name"));
				obj.put("Debit", convertNullToZerp(mProduct.get("Balance")));
				// Export values are the raw strings after convertNullToZerp, not the formatted
				// display text.
				obj.put("Credit", convertNullToZerp(mProduct.get("Advanced_Payment")));
				jsonArray.put(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void transactionDialog(final HashMap<String,String> m)
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.newtransactiondialog);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,0);

		dialog.findViewById(R.id.imgcancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();				
			}
		});

		dialog.findViewById(R.id.btncreatebill).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each action checks its own permission. When it is denied, a toast appears and
				// the dialog stays open; when it is granted, the target screen is opened and the
				// dialog closes.
				if (pref.getPERMISSION_CREATEINVOICEBILL())
				{
					Bundle b = new Bundle();
					String name = getText(m.get("First_Name")) + " " + getText(m.get("Middle_Name")) + " " + getText(m.get("Last_Name"));
					// Each target screen reads different bundle keys: class_id and student_id
					// here, "class" and "student" for the pay screens, and studentid for on-demand
					// payment.
					b.putString("class_id", m.get("Class_Identifier"));
					b.putString("student_id", m.get("Student_Identifier"));
					b.putString("student_name", name);

					CreateSelectiveBill c = CreateSelectiveBill.newInstance(b);					
					mCommitCallback.onFragmentCommit(c, true);
					dialog.dismiss();
				}
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
			}
		});
		dialog.findViewById(R.id.btnbulkstudentbilling).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pref.getPERMISSION_BULKSTUDENTBILLING())
				{
					Bundle b = new Bundle();
					b.putString("class_id", m.get("Class_Identifier"));
					b.putString("student_id", m.get("Student_Identifier"));
					b.putString("className", m.get("Class_Name"));
					b.putString("From_UI","StudentAccounts");

					BulkStudentBillingFragment f = new BulkStudentBillingFragment();
					f.setArguments(b);
					mCommitCallback.onFragmentCommit(f, true);
					dialog.dismiss();
				}
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));

			}
		});
		dialog.findViewById(R.id.btnpaybill).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pref.getPERMISSION_PAYINVOICEBILL())
				{
					Bundle b = new Bundle();
					String name = getText(m.get("First_Name")) + " " + getText(m.get("Middle_Name")) + " " + getText(m.get("Last_Name"));
					b.putString("name",name);
					b.putString("class", m.get("Class_Identifier"));
					b.putString("student", m.get("Student_Identifier"));
					b.putString("fromUI","Student Accounts");

					PayBillUIFragment f = new PayBillUIFragment();
					f.setArguments(b);
					mCommitCallback.onFragmentCommit(f, true);
					dialog.dismiss();
				}
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
			}
		});
		dialog.findViewById(R.id.btnpaybillitem).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pref.getPERMISSION_PAYINVOICEBILLITEM())
				{
					Bundle b = new Bundle();
					String name = getText(m.get("First_Name")) + " " + getText(m.get("Middle_Name")) + " " + getText(m.get("Last_Name"));
					b.putString("name",name);
					b.putString("class", m.get("Class_Identifier"));
					b.putString("student", m.get("Student_Identifier"));
					b.putString("From_UI","StudentAccounts");

					SelectBillForLineITemPayment f = new SelectBillForLineITemPayment();
					f.setArguments(b);
					mCommitCallback.onFragmentCommit(f, true);
					dialog.dismiss();
				}
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
			}
		});
		dialog.findViewById(R.id.btnondemandpayment).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pref.getPERMISSION_ONDEMANDPAYMENT())
				{
					Bundle b = new Bundle();
					String name = getText(m.get("First_Name")) + " " + getText(m.get("Middle_Name")) + " " + getText(m.get("Last_Name"));
					b.putString("studentname",name);
					b.putString("class", m.get("Class_Identifier"));
					b.putString("studentid", m.get("Student_Identifier"));
					b.putString("From_UI","StudentAccounts");

					OnDemandPaymentFragment f = new OnDemandPaymentFragment();
					f.setArguments(b);
					mCommitCallback.onFragmentCommit(f, true);
					dialog.dismiss();
				}
				else
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
			}
		});

        dialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) 
	{
		super.onActivityResult(requestCode, responseCode, data);
		// Only results from the class selector, request 109, are handled. A null Intent leaves the
		// previous selection unchanged.
		if (requestCode == 109 && data != null)
		{
			strSelectedClass = "";
			int cNumber =  data.getIntExtra("selectedcnumber", 0);
			// The count only labels the button, e.g. 3 gives "3 Classroom(s) Selected" and 0
			// restores the default text.
			if (cNumber > 0)
				btnSelectClass.setText(cNumber + " Classroom(s) Selected");
			else
				btnSelectClass.setText(getString(R.string.select_classes));
			// The new ids take effect on the next fetch (submit, refresh or currency change), not
			// at once.
			strSelectedClass = data.getStringExtra("selectedclassroom");
		}
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        reload = true;
    }
}
