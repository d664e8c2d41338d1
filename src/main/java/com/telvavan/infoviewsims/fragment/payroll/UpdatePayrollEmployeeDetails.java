/*
 * Edits the payroll record of one teacher or staff member: salary, tax and retirement numbers,
 * bank and mobile money details, charge rates, and which payroll additions and deductions apply.
 * initUI builds a three-panel form (info, bank, attributes) that the back and next arrows step
 * through. It then fills the form from the static map through setData, or, if that map is empty,
 * opens PayrollEmployeeDetails or pops back. setData chains getAddDeduct and getSelectedAddDeduct,
 * which load the school's scale and the employee's current assignments, and setAddDeduct draws one
 * editable row per entry. On submit, prepareData sends the assignment changes and sendData PUTs
 * the record, each as its own asynchronous request.
 */
package com.telvavan.infoviewsims.fragment.payroll;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers not declared here, such as setTitle, mCommitCallback, getText(String),
 * convertNullToZerp, spinnerAdap, spinnerAdap2, setDropdown, setDropdownFilter and
 * displaySuccessAlert, are inherited through BaseFragment.
 */
public class UpdatePayrollEmployeeDetails extends BaseFragment
{
	private TextView tvEmployee;
	/**
	 * These AutoCompleteTextViews act as dropdowns, but their value is free text. Validity is
	 * therefore checked by looking the text up in listOfEmployeeType1, listOfSalaryType1 or
	 * listModeOfPayment, not by a selected position.
	 */
	private AutoCompleteTextView spnEmployeeType, spnSalaryType, spnMobileMoneyType, spnModeOfPayment;
	/**
	 * Built from the full strMMtype array, so position 0 is the array's first entry and means no
	 * network was chosen.
	 */
	private Spinner spMobileMoneyType;
	private LinearLayout llbenefits, lldeductions, llInfo, llAttributes, llBank;
	private EditText edtSSN, edtTaxID, edtRetireAccount, edtBaseSalary, edtBankNam, edtBankBranch, edtBankAccount, edtSwiftCode, edtMMNumber, edtAbsentCharge, edtLateCharge, edtRoundOff;
	private ImageView imgBack, imgNext;
	private Button btnSubmit;
	private ArrayList<HashMap<String, String>> listOfTeacher = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfStaff = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfBenefits = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfDeductions = new ArrayList<>();
	/**
	 * Filled with the school's whole scale by getAddDeduct, then rebuilt by prepareData as
	 * benefits followed by deductions. The entries are the same HashMap objects held in
	 * listOfBenefits and listOfDeductions, so edits made in the rows show here.
	 */
	private ArrayList<HashMap<String, String>> listOfAdditionsDeductions = new ArrayList<>();
	/**
	 * Checked entries that have no School_Employee_Addition_Deduction_Identifier yet; they are
	 * POSTed as new assignments. updateAddDeduct reads it again in its success callback.
	 */
	private ArrayList<HashMap<String, String>> selectedList = new ArrayList<>();
	/**
	 * Checked entries that already carry a School_Employee_Addition_Deduction_Identifier; they are
	 * PUT as updates.
	 */
	private ArrayList<HashMap<String, String>> selectedUpdateList = new ArrayList<>();
	private List<String> listModeOfPayment = new ArrayList<>();
	/**
	 * Element 0 of strEmployeeType, strSalaryType and strMMtype is shown as the toast when that
	 * choice is missing.
	 */
	private String[] strTeacher, strStaff, strEmployeeType, strSalaryType, strMMtype;
	private UserPreference pref;
	/**
	 * Public and static, so it outlives this fragment instance and any class can assign it. initUI
	 * reads it to decide whether to show the form, getData replaces it, and setData, sendData and
	 * getSelectedAddDeduct read from it.
	 */
	public static HashMap<String, String> map;
	/**
	 * When both IDs are set, sendData and prepareData use staffID and ignore teacherID.
	 */
	private String staffID = null, teacherID = null;
	/**
	 * True whenever any arguments bundle was passed. When no payroll record exists, it selects
	 * opening PayrollEmployeeDetails over popping the back stack.
	 */
	private boolean createNew = false;
	/**
	 * Copies of the string arrays without their first entry, so index 0 here is strEmployeeType[1]
	 * or strSalaryType[1].
	 */
	private ArrayList<String> listOfEmployeeType1 = new ArrayList<>();
	private ArrayList<String> listOfSalaryType1 = new ArrayList<>();
	/**
	 * Kept from onCreateView so that sendAddDeduct still has a context when it runs from a
	 * callback after sendData has popped this fragment and getActivity() may return null.
	 */
	private FragmentActivity hostActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.payrollemployeedetails, container, false);
		pref = new UserPreference(getActivity());
		hostActivity = getActivity();
		initUI(rootView);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setTitle(getString(R.string.update_emp_payroll_details));
	}
	
	private void initUI(View view)
	{
		// The employee is fixed by the arguments or by map and shown in tvEmployee, so the
		// employee and branch pickers are hidden.
		view.findViewById(R.id.relemployee).setVisibility(View.GONE);
		view.findViewById(R.id.relbranch).setVisibility(View.GONE);
		tvEmployee = (TextView)view.findViewById(R.id.tvemployee);
		spnEmployeeType = (AutoCompleteTextView)view.findViewById(R.id.spemployeetype);
		spnSalaryType = (AutoCompleteTextView)view.findViewById(R.id.spsalarytype);
		spMobileMoneyType = (Spinner)view.findViewById(R.id.spmobilemoneytype);
		spnModeOfPayment = (AutoCompleteTextView)view.findViewById(R.id.spmodeofpayment);
		imgBack = (ImageView)view.findViewById(R.id.imgback);
		imgNext = (ImageView)view.findViewById(R.id.imgnext);
		btnSubmit = (Button)view.findViewById(R.id.btnsubmit);
		ImageView imgDrop = (ImageView)view.findViewById(R.id.imgemployeetype);
		ImageView imgDrop1 = (ImageView)view.findViewById(R.id.imgsalarytype);
		ImageView imgDrop2 = (ImageView)view.findViewById(R.id.imgmodeofpayment);
		llbenefits = (LinearLayout)view.findViewById(R.id.llayoutbenefits);
		lldeductions = (LinearLayout)view.findViewById(R.id.llayoutdeductions);
		llAttributes = (LinearLayout)view.findViewById(R.id.llattributes);
		llBank = (LinearLayout)view.findViewById(R.id.llbank);
		llInfo = (LinearLayout)view.findViewById(R.id.llinfo);
		edtSSN = (EditText)view.findViewById(R.id.edtssn);
		edtBaseSalary = (EditText)view.findViewById(R.id.edtbasesalary);
		edtTaxID = (EditText)view.findViewById(R.id.edttaxid);
		edtRetireAccount = (EditText)view.findViewById(R.id.edtretireacc);
		edtBankAccount = (EditText)view.findViewById(R.id.edtbankaccount);
		edtBankBranch = (EditText)view.findViewById(R.id.edtbankbranch);
		edtBankNam = (EditText)view.findViewById(R.id.edtbankname);
		edtSwiftCode = (EditText)view.findViewById(R.id.edtswiftcode);
		edtMMNumber = (EditText)view.findViewById(R.id.edtmobilemoneynum);
		edtAbsentCharge = (EditText)view.findViewById(R.id.edtabsentcharge);
		edtLateCharge = (EditText)view.findViewById(R.id.edtlatecharge);
		edtRoundOff = (EditText)view.findViewById(R.id.edtroundoff);
		strTeacher = getResources().getStringArray(R.array.selectteacher);
		strStaff = getResources().getStringArray(R.array.selectstaff);
		strEmployeeType = getResources().getStringArray(R.array.employee_type);
		strSalaryType = getResources().getStringArray(R.array.salary_type);
		strMMtype = getResources().getStringArray(R.array.mobile_money_type);
		String[] strMode = getResources().getStringArray(R.array.selectmodeofpayment);
		// Arrays.asList returns a fixed-size list, on which remove would throw, so each list is
		// copied into an ArrayList before its first entry is dropped.
		List<String> listOfEmployeeType = Arrays.asList(strEmployeeType);
		listOfEmployeeType1 = new ArrayList<>(listOfEmployeeType);
		listOfEmployeeType1.remove(0);
		List<String> listOfSalaryType = Arrays.asList(strSalaryType);
		listOfSalaryType1 = new ArrayList<>(listOfSalaryType);
		listOfSalaryType1.remove(0);
		List<String> listMode = Arrays.asList(strMode);
		listModeOfPayment = new ArrayList<>(listMode);
		listModeOfPayment.remove(0);
		spnSalaryType.setAdapter(spinnerAdap2(listOfSalaryType1));
		spnEmployeeType.setAdapter(spinnerAdap2(listOfEmployeeType1));
		// This spinner keeps all of strMMtype, unlike the three lists above, so setData can select
		// by the raw array index.
		spMobileMoneyType.setAdapter(spinnerAdap(strMMtype));
		spnModeOfPayment.setAdapter(spinnerAdap2(listModeOfPayment));
		setDropdown(spnEmployeeType, imgDrop);
		setDropdown(spnSalaryType, imgDrop1);
		setDropdownFilter(spnModeOfPayment, imgDrop2, listModeOfPayment);
		// Steps backward from attributes to bank to info. On reaching info the back arrow hides
		// itself, and leaving attributes hides submit and shows next again.
		imgBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (llAttributes.getVisibility() == View.VISIBLE)
				{
					llAttributes.setVisibility(View.GONE);
					llBank.setVisibility(View.VISIBLE);
					btnSubmit.setVisibility(View.INVISIBLE);
					imgNext.setVisibility(View.VISIBLE);
				}
				else if (llBank.getVisibility() == View.VISIBLE)
				{
					llBank.setVisibility(View.GONE);
					llInfo.setVisibility(View.VISIBLE);
					imgBack.setVisibility(View.INVISIBLE);
				}
			}
		});
		// Steps forward from info to bank to attributes. Submit appears only on the attributes
		// panel, where the next arrow is hidden.
		imgNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (llInfo.getVisibility() == View.VISIBLE)
				{
					llInfo.setVisibility(View.GONE);
					llBank.setVisibility(View.VISIBLE);
					imgBack.setVisibility(View.VISIBLE);
				}
				else if (llBank.getVisibility() == View.VISIBLE)
				{
					llBank.setVisibility(View.GONE);
					llAttributes.setVisibility(View.VISIBLE);
					btnSubmit.setVisibility(View.VISIBLE);
					imgNext.setVisibility(View.INVISIBLE);
				}
			}
		});
		// At most one of staffid and teacherid is read, staffid first. The name only fills the
		// label.
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			createNew = true;
			if (arguments.containsKey("staffid"))
			{
				staffID = arguments.getString("staffid");
			}
			else if (arguments.containsKey("teacherid"))
			{
				teacherID = arguments.getString("teacherid");
			}
			if (arguments.containsKey("name"))
			{
				tvEmployee.setText(arguments.getString("name"));
			}
		}
		// A non-empty map wins over the arguments. Its non-blank Staff_Identifier, or failing that
		// its Teacher_Identifier, replaces the ID taken above, and the form is filled from it.
		if (map != null && map.size() > 0)
		{
			if (getText(map.get("Staff_Identifier")).trim().length() > 0)
			{
				staffID = map.get("Staff_Identifier");
			}
			else if (getText(map.get("Teacher_Identifier")).trim().length() > 0)
			{
				teacherID = map.get("Teacher_Identifier");
			}
			tvEmployee.setText(map.get("Name"));
			setData(1);
			Log.w("map", String.valueOf(map.size()));
		}
		else
		{
			// No record to edit. A caller that passed arguments is sent to PayrollEmployeeDetails
			// with both IDs (one may be null); any other caller is returned to the previous
			// screen.
			if (createNew)
			{
				Fragment fragment = new PayrollEmployeeDetails();
				Bundle bundle = new Bundle();
				bundle.putString("teacherid", teacherID);
				bundle.putString("staffid", staffID);
				fragment.setArguments(bundle);
				mCommitCallback.onFragmentCommit(fragment, false);
			}
			else
				getActivity().getSupportFragmentManager().popBackStack();
		}
		// Checks run in a fixed order, and the first failure shows a toast and stops: employee
		// type, salary type, SSN, tax ID, retirement account, base salary, mobile money pair, then
		// round-off.
		btnSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// indexOf gives -1 when the typed text is blank, edited, or the dropped first
				// entry, because none of these is in listOfEmployeeType1.
				if (listOfEmployeeType1.indexOf(spnEmployeeType.getText().toString()) <= -1)
				{
					Utils.showToast(getActivity(), strEmployeeType[0]);
					return;
				}
				else if (listOfSalaryType1.indexOf(spnSalaryType.getText().toString()) <= -1)
				{
					Utils.showToast(getActivity(), strSalaryType[0]);
					return;
				}
				else if (edtSSN.getText().toString().trim().length() == 0)
				{
					Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.ssn));
					edtSSN.requestFocus();
					return;
				}
				else if (edtTaxID.getText().toString().trim().length() == 0)
				{
					Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.tax_id));
					edtTaxID.requestFocus();
					return;
				}
				else if (edtRetireAccount.getText().toString().trim().length() == 0)
				{
					Utils.showToast(getActivity(), getString(R.string.enter_retire_account));
					return;
				}
				else if (edtBaseSalary.getText().toString().trim().length() == 0)
				{
					Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.base_salary));
					edtBaseSalary.requestFocus();
					return;
				}
				else if (spMobileMoneyType.getSelectedItemPosition() == 0 && edtMMNumber.getText().toString().trim().length() > 0)
				{
					Utils.showToast(getActivity(), strMMtype[0]);
					return;
				}
				else if (spMobileMoneyType.getSelectedItemPosition() > 0 && edtMMNumber.getText().toString().trim().length() == 0)
				{
					Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.mobile_money_number));
					return;
				}
				else
				{
					// The round-off value is sent as a whole number, so "1.5" is refused here
					// before any request goes out.
					try
					{
						Integer.valueOf(convertNullToZerp(edtRoundOff.getText().toString()));
					}
					catch (NumberFormatException e)
					{
						Utils.showToast(getActivity(), getString(R.string.enter) + " Net Salary Round Off Value");
						edtRoundOff.requestFocus();
						return;
					}
					// prepareData runs before sendData, but both only start asynchronous requests,
					// so neither waits for the other to finish.
					prepareData();
					sendData();
				}
			}
		});
		// The hint follows the index in listOfSalaryType1: 0 is monthly, 1 daily and 2 hourly.
		// This is the same mapping sendData uses to pick the JSON key.
		spnSalaryType.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (listOfSalaryType1.indexOf(spnSalaryType.getText().toString()) == 0)
				{
					edtBaseSalary.setHint(getString(R.string.base_month_salary));
				}
				else if (listOfSalaryType1.indexOf(spnSalaryType.getText().toString()) == 1)
				{
					edtBaseSalary.setHint(getString(R.string.base_daily_salary));
				}
				else if (listOfSalaryType1.indexOf(spnSalaryType.getText().toString()) == 2)
				{
					edtBaseSalary.setHint(getString(R.string.base_hourly_salary));
				}
				else
				{
					edtBaseSalary.setHint(getString(R.string.base_salary));
				}
			}
		});
	}
	
	/**
	 * Loads the employee's payroll record into the static map and fills the form from it. A type
	 * other than "teacher" or "staff" sends only school_id.
	 */
	private void getData(String type, String id)
	{
		String url = "payroll/employee_detail?school_id=" + pref.getSchoolId();
		if (type.equals("teacher"))
		{
			url += "&teacher_id=" + id;
		}
		else if (type.equals("staff"))
		{
			url += "&staff_id=" + id;
		}
		try
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("url", Constant.URL + url);
			new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
			{
				@Override
				public void onFailed(String result)
				{
					if (createNew)
					{
						Fragment fragment = new PayrollEmployeeDetails();
						Bundle bundle = new Bundle();
						bundle.putString("teacherid", teacherID);
						bundle.putString("staffid", staffID);
						fragment.setArguments(bundle);
						mCommitCallback.onFragmentCommit(fragment, false);
					}
					else
					{
						Utils.showToast(getActivity(), result);
						getActivity().getSupportFragmentManager().popBackStack();
					}
				}
				
				@Override
				public void onSuccess(String result)
				{
					try
					{
						// Only the first object of the returned array is used.
						JSONArray jarry = new JSONArray(result);
						if (jarry.length() > 0)
						{
							// Every listed key must be present, because getString throws
							// JSONException on a missing key and that ends in the error toast
							// below.
							JSONObject jobj = jarry.getJSONObject(0);
							map = new HashMap<>();
							map.put("Employee_Payroll_Detail_Identifier", jobj.getString("Employee_Payroll_Detail_Identifier"));
							map.put("Social_Security_Number", jobj.getString("Social_Security_Number"));
							map.put("Tax_Identifier", jobj.getString("Tax_Identifier"));
							map.put("Retirement_Account_Identifier", jobj.getString("Retirement_Account_Identifier"));
							map.put("PAYE_Withholder", jobj.getString("PAYE_Withholder"));
							map.put("Base_Monthly_Salary", jobj.getString("Base_Monthly_Salary"));
							map.put("Base_Hourly_Salary_Rate", jobj.getString("Base_Hourly_Salary_Rate"));
							map.put("Base_Daily_Salary_Rate", jobj.getString("Base_Daily_Salary_Rate"));
							map.put("Staff_Identifier", jobj.getString("Staff_Identifier"));
							map.put("Staff_Frist_Name", jobj.getString("Staff_Frist_Name"));
							map.put("Staff_Middle_Name", jobj.getString("Staff_Middle_Name"));
							map.put("Staff_Last_Name", jobj.getString("Staff_Last_Name"));
							map.put("Teacher_Identifier", jobj.getString("Teacher_Identifier"));
							map.put("Teacher_Frist_Name", jobj.getString("Teacher_Frist_Name"));
							map.put("Teacher_Middle_Name", jobj.getString("Teacher_Middle_Name"));
							map.put("Teacher_Last_Name", jobj.getString("Teacher_Last_Name"));
							map.put("Bank_Name", jobj.getString("Bank_Name"));
							map.put("Branch_Name", jobj.getString("Branch_Name"));
							map.put("Account_Number", jobj.getString("Account_Number"));
							map.put("Mobile_Money_Network", jobj.getString("Mobile_Money_Network"));
							map.put("Bank_Swift_Code", jobj.getString("Bank_Swift_Code"));
							map.put("Mobile_Money_Number", jobj.getString("Mobile_Money_Number"));
						}
						else
						{
							Utils.showToast(getActivity(), getString(R.string.fail_record));
						}
						// With data, fills the form. Otherwise it takes the same fallback as
						// onFailed.
						if (map != null && map.size() > 0)
							setData(1);
						else
						{
							if (createNew)
							{
								Fragment fragment = new PayrollEmployeeDetails();
								Bundle bundle = new Bundle();
								bundle.putString("teacherid", teacherID);
								bundle.putString("staffid", staffID);
								fragment.setArguments(bundle);
								mCommitCallback.onFragmentCommit(fragment, false);
							}
							else
								getActivity().getSupportFragmentManager().popBackStack();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Utils.showToast(getActivity(), getString(R.string.error));
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the edited record as a PUT to the detail endpoint, addressed by the
	 * Employee_Payroll_Detail_Identifier held in map.
	 */
	private void sendData()
	{
		try
		{
			JSONObject jobj = new JSONObject();
			// Only one employee ID is sent, with staff taking priority.
			if (staffID != null)
			{
				jobj.put("Staff_Identifier", staffID);
			}
			else if (teacherID != null)
			{
				jobj.put("Teacher_Identifier", teacherID);
			}
			jobj.put("Social_Security_Number", edtSSN.getText().toString().trim());
			jobj.put("Tax_Identifier", edtTaxID.getText().toString().trim());
			jobj.put("Retirement_Account_Identifier", edtRetireAccount.getText().toString().trim());
			jobj.put("PAYE_Withholder", spnEmployeeType.getText().toString());
			// The salary goes under exactly one key, chosen by index. For example, choosing
			// listOfSalaryType1[1] sends the value as Base_Daily_Salary_Rate. Submit has already
			// refused index -1.
			if (listOfSalaryType1.indexOf(spnSalaryType.getText().toString()) == 0)
			{
				jobj.put("Base_Monthly_Salary", edtBaseSalary.getText().toString().trim());
			}
			else if (listOfSalaryType1.indexOf(spnSalaryType.getText().toString()) == 1)
			{
				jobj.put("Base_Daily_Salary_Rate", edtBaseSalary.getText().toString().trim());
			}
			else if (listOfSalaryType1.indexOf(spnSalaryType.getText().toString()) == 2)
			{
				jobj.put("Base_Hourly_Salary_Rate", edtBaseSalary.getText().toString().trim());
			}
			jobj.put("Updated_By", pref.getName());
			jobj.put("Bank_Name", edtBankNam.getText().toString().trim());
			jobj.put("Branch_Name", edtBankBranch.getText().toString().trim());
			jobj.put("Account_Number", edtBankAccount.getText().toString().trim());
			jobj.put("Bank_Swift_Code", edtSwiftCode.getText().toString().trim());
			// An empty string is sent when no network is chosen, so any stored network is
			// overwritten with blank.
			if (spMobileMoneyType.getSelectedItemPosition() > 0)
			{
				jobj.put("Mobile_Money_Network", spMobileMoneyType.getSelectedItem());
			}
			else
			{
				jobj.put("Mobile_Money_Network", "");
			}
			jobj.put("Mobile_Money_Number", edtMMNumber.getText().toString().trim());
			jobj.put("Employee_Payment_Mode", spnModeOfPayment.getText().toString());
			// The charge fields go as doubles, and the round-off as an int that submit already
			// checked parses.
			jobj.put("Employee_Lateness_Deduction_Percentage", Double.valueOf(convertNullToZerp(edtLateCharge.getText().toString())));
			jobj.put("Employee_Absent_Deduction_Percentage", Double.valueOf(convertNullToZerp(edtAbsentCharge.getText().toString())));
			jobj.put("Payroll_Net_Amount_Rounding_Off", Integer.valueOf(convertNullToZerp(edtRoundOff.getText().toString())));
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("url", Constant.URL + "payroll/employee_detail/" + map.get("Employee_Payroll_Detail_Identifier"));
			params.put("body", jobj.toString());
			new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
			{
				@Override
				public void onFailed(String result)
				{
					Utils.showToast(getActivity(), result);
				}
				
				@Override
				public void onSuccess(String result)
				{
					try
					{
						// Success is recognised only by a JSON object holding "message". The alert
						// is shown and the screen closes. A JSON reply without it does nothing,
						// and a reply that isn't JSON is shown as a toast.
						JSONObject object = new JSONObject(result);
						if (object.has("message"))
						{
							displaySuccessAlert(result);
							getActivity().getSupportFragmentManager().popBackStack();
						}
					}
					catch (Exception e)
					{
						Utils.showToast(getActivity(), result);
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the fields of map into the form, then starts loading the additions and deductions.
	 */
	private void setData(int value)
	{
		if (getText(map.get("Teacher_Identifier")).trim().length() > 0)
		{
			for (int i = 0; i < listOfTeacher.size(); i++)
			{
				HashMap<String, String> data = listOfTeacher.get(i);
				if (map.get("Teacher_Identifier").equals(data.get("Teacher_Identifier"))) break;
			}
		}
		else if (getText(map.get("Staff_Identifier")).trim().length() > 0)
		{
			for (int i = 0; i < listOfStaff.size(); i++)
			{
				HashMap<String, String> data = listOfStaff.get(i);
				if (map.get("Staff_Identifier").equals(data.get("Staff_Identifier"))) break;
			}
		}
		// PAYE_Withholder is compared with the full array, including entry 0. With no match, the
		// field keeps its current text.
		for (int i = 0; i < strEmployeeType.length; i++)
		{
			if (map.get("PAYE_Withholder").equals(strEmployeeType[i]))
			{
				spnEmployeeType.setText(strEmployeeType[i]);
				break;
			}
		}
		// The first non-blank rate wins, in the order monthly, hourly, daily. strSalaryType[1],
		// [3] and [2] equal listOfSalaryType1[0], [2] and [1], so the same indexes that sendData
		// reads back are used here. For example, monthly "2500" shows strSalaryType[1].
		if (getText(map.get("Base_Monthly_Salary")).trim().length() > 0)
		{
			edtBaseSalary.setText(map.get("Base_Monthly_Salary"));
			spnSalaryType.setText(strSalaryType[1]);
		}
		else if (getText(map.get("Base_Hourly_Salary_Rate")).trim().length() > 0)
		{
			edtBaseSalary.setText(map.get("Base_Hourly_Salary_Rate"));
			spnSalaryType.setText(strSalaryType[3]);
		}
		else if (getText(map.get("Base_Daily_Salary_Rate")).trim().length() > 0)
		{
			edtBaseSalary.setText(map.get("Base_Daily_Salary_Rate"));
			spnSalaryType.setText(strSalaryType[2]);
		}
		edtRetireAccount.setText(map.get("Retirement_Account_Identifier"));
		edtSSN.setText(map.get("Social_Security_Number"));
		edtTaxID.setText(map.get("Tax_Identifier"));
		edtBankNam.setText(getText(map.get("Bank_Name")));
		edtBankBranch.setText(getText(map.get("Branch_Name")));
		edtBankAccount.setText(getText(map.get("Account_Number")));
		edtSwiftCode.setText(getText(map.get("Bank_Swift_Code")));
		edtMMNumber.setText(getText(map.get("Mobile_Money_Number")));
		spnModeOfPayment.setText(getText(map.get("Employee_Payment_Mode")));
		edtAbsentCharge.setText(getText(map.get("Employee_Absent_Deduction_Percentage")));
		edtLateCharge.setText(getText(map.get("Employee_Lateness_Deduction_Percentage")));
		edtRoundOff.setText(getText(map.get("Payroll_Net_Amount_Rounding_Off")));
		// Matched case-insensitively. j indexes the full strMMtype array, which is the spinner's
		// adapter, so the selection lines up.
		if (getText(map.get("Mobile_Money_Network")).trim().length() > 0)
		{
			for (int j = 0; j < strMMtype.length; j++)
			{
				if (strMMtype[j].equalsIgnoreCase(map.get("Mobile_Money_Network")))
				{
					spMobileMoneyType.setSelection(j);
					break;
				}
			}
		}
		// Called only after the form is filled, because getSelectedAddDeduct reads the IDs already
		// held in map, staffID and teacherID.
		getAddDeduct();
	}
	
	private void getAddDeduct()
	{
		// Cleared first so that a repeat load does not append a second copy of every row.
		listOfAdditionsDeductions.clear();
		listOfDeductions.clear();
		listOfBenefits.clear();
		HashMap<String, String> params = new HashMap<String, String>();
		String query = "payroll/payroll_deduction_addition_list_scale?school_id=" + pref.getSchoolId();
		params.put("url", Constant.URL + query);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
		{
			@Override
			public void onFailed(String result)
			{
				// isAdded() skips the work if the fragment was detached while the request ran,
				// since getActivity() would then be unusable.
				if (isAdded()) Utils.showToast(getActivity(), result);
			}
			
			@Override
			public void onSuccess(String result)
			{
				if (isAdded())
				{
					try
					{
						JSONArray jarry = new JSONArray(result);
						if (jarry.length() > 0)
						{
							for (int i = 0; i < jarry.length(); i++)
							{
								HashMap<String, String> data = new HashMap<String, String>();
								JSONObject obj = jarry.getJSONObject(i);
								data.put("Payroll_Attribute_Identifier", obj.getString("Payroll_Attribute_Identifier"));
								data.put("Payroll_Attribute", obj.getString("Payroll_Attribute"));
								data.put("Payroll_Attribute_Value", obj.getString("Payroll_Attribute_Value"));
								data.put("Payroll_Addition_Deduction", obj.getString("Payroll_Addition_Deduction"));
								data.put("Percentage_Rate", obj.getString("Percentage_Rate"));
								data.put("Payroll_Attribute_Priority", obj.getString("Payroll_Attribute_Priority"));
								data.put("Payroll_Attribute_Sub_Priority", obj.getString("Payroll_Attribute_Sub_Priority"));
								data.put("Deduction_Addition_Is_Taxable", obj.getString("Deduction_Addition_Is_Taxable"));
								// Every entry starts unchecked; getSelectedAddDeduct marks the
								// ones already assigned to this employee.
								data.put("ischecked", "false");
								listOfAdditionsDeductions.add(data);
							}
						}
						else
							Utils.showToast(getActivity(), getString(R.string.fail_record));
						// The employee's assignments are fetched only when the scale has at least
						// one entry.
						if (listOfAdditionsDeductions.size() > 0) getSelectedAddDeduct();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Marks the scale entries already assigned to this employee, splits them into benefits and
	 * deductions, and redraws the rows.
	 */
	private void getSelectedAddDeduct()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		String url = "";
		// With neither field ID set, the ID comes from map, teacher first. Otherwise staffID is
		// preferred over teacherID.
		if (teacherID == null && staffID == null)
		{
			if (getText(map.get("Teacher_Identifier")).trim().length() > 0)
			{
				url = Constant.URL + "school_employee_addition_deduction?teacher_id=" + map.get("Teacher_Identifier");
			}
			else if (getText(map.get("Staff_Identifier")).trim().length() > 0)
			{
				url = Constant.URL + "school_employee_addition_deduction?staff_id=" + map.get("Staff_Identifier");
			}
		}
		else
		{
			if (staffID != null)
			{
				url = Constant.URL + "school_employee_addition_deduction?staff_id=" + staffID;
			}
			else
			{
				url = Constant.URL + "school_employee_addition_deduction?teacher_id=" + teacherID;
			}
		}
		// With no ID at all, no request is made and every entry is drawn unchecked.
		if (url.trim().length() > 0)
		{
			params.put("url", url);
			new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
			{
				@Override
				public void onFailed(String result)
				{
					// On failure the rows are still drawn, all unchecked, so the user can assign
					// from scratch.
					for (int i = 0; i < listOfAdditionsDeductions.size(); i++)
					{
						HashMap<String, String> data = listOfAdditionsDeductions.get(i);
						if (data.get("Payroll_Addition_Deduction").equalsIgnoreCase("Addition"))
						{
							listOfBenefits.add(data);
						}
						else if (data.get("Payroll_Addition_Deduction").equalsIgnoreCase("Deduction"))
						{
							listOfDeductions.add(data);
						}
					}
					setAddDeduct();
				}
				
				@Override
				public void onSuccess(String result)
				{
					try
					{
						JSONArray jarry = new JSONArray(result);
						if (jarry.length() > 0)
						{
							// Each scale entry is compared with every assignment by
							// Payroll_Attribute_Identifier, ignoring case. A match stores the
							// assignment's own identifier, which later decides between PUT and
							// POST, and marks the entry checked.
							for (int i = 0; i < listOfAdditionsDeductions.size(); i++)
							{
								HashMap<String, String> data = listOfAdditionsDeductions.get(i);
								for (int j = 0; j < jarry.length(); j++)
								{
									JSONObject obj = jarry.getJSONObject(j);
									if (data.get("Payroll_Attribute_Identifier").equalsIgnoreCase(obj.getString("Payroll_Attribute_Identifier")))
									{
										data.put("School_Employee_Addition_Deduction_Identifier", obj.getString("School_Employee_Addition_Deduction_Identifier"));
										data.put("ischecked", "true");
										// The amount is copied only when the server sent a
										// non-null Amount, so rows without one show an empty
										// amount field.
										if (!obj.isNull("Amount")) data.put("amount", obj.getString("Amount"));
									}
								}
								listOfAdditionsDeductions.set(i, data);
							}
							// Entries are split by their Payroll_Addition_Deduction label,
							// ignoring case. A label that is neither "Addition" nor "Deduction"
							// puts the entry in neither list, so it gets no row.
							for (int i = 0; i < listOfAdditionsDeductions.size(); i++)
							{
								HashMap<String, String> data = listOfAdditionsDeductions.get(i);
								if (data.get("Payroll_Addition_Deduction").equalsIgnoreCase("Addition"))
								{
									listOfBenefits.add(data);
								}
								else if (data.get("Payroll_Addition_Deduction").equalsIgnoreCase("Deduction"))
								{
									listOfDeductions.add(data);
								}
							}
						}
						else
						{
							// The employee has no assignments yet, so the entries are split
							// exactly as they are, all unchecked.
							for (int i = 0; i < listOfAdditionsDeductions.size(); i++)
							{
								HashMap<String, String> data = listOfAdditionsDeductions.get(i);
								if (data.get("Payroll_Addition_Deduction").equalsIgnoreCase("Addition"))
								{
									listOfBenefits.add(data);
								}
								else if (data.get("Payroll_Addition_Deduction").equalsIgnoreCase("Deduction"))
								{
									listOfDeductions.add(data);
								}
							}
						}
						setAddDeduct();
					}
					catch (Exception e)
					{
						// If parsing fails, the rows are still drawn from whatever marking was
						// done before the error.
						e.printStackTrace();
						for (int i = 0; i < listOfAdditionsDeductions.size(); i++)
						{
							HashMap<String, String> data = listOfAdditionsDeductions.get(i);
							if (data.get("Payroll_Addition_Deduction").equalsIgnoreCase("Addition"))
							{
								listOfBenefits.add(data);
							}
							else if (data.get("Payroll_Addition_Deduction").equalsIgnoreCase("Deduction"))
							{
								listOfDeductions.add(data);
							}
						}
						setAddDeduct();
					}
				}
			});
		}
		else
		{
			for (int i = 0; i < listOfAdditionsDeductions.size(); i++)
			{
				HashMap<String, String> data = listOfAdditionsDeductions.get(i);
				if (data.get("Payroll_Addition_Deduction").equalsIgnoreCase("Addition"))
				{
					listOfBenefits.add(data);
				}
				else if (data.get("Payroll_Addition_Deduction").equalsIgnoreCase("Deduction"))
				{
					listOfDeductions.add(data);
				}
			}
			setAddDeduct();
		}
	}
	
	/**
	 * Builds one checkbox-and-amount row per benefit, then per deduction. Each row edits its
	 * HashMap in place, so prepareData later sees the user's choices.
	 */
	private void setAddDeduct()
	{
		// Both containers are emptied so that a redraw replaces the rows instead of stacking them.
		llbenefits.removeAllViews();
		lldeductions.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listOfBenefits.size(); i++)
		{
			final View convertView = inflater.inflate(R.layout.rowaddpayrolladditiondeduction, llbenefits, false);
			convertView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
			final CheckBox check = (CheckBox)convertView.findViewById(R.id.checkbox);
			final EditText edtAmount = (EditText)convertView.findViewById(R.id.edtamount);
			final HashMap<String, String> data = listOfBenefits.get(i);
			check.setText(getText(data.get("Payroll_Attribute")));
			if (data.containsKey("ischecked") && data.get("ischecked").equals("true"))
			{
				check.setChecked(true);
			}
			else
			{
				check.setChecked(false);
			}
			if (data.containsKey("amount"))
			{
				// Shows amounts grouped with two decimals, so "1500" displays as "1,500.00". The
				// text is set before the watcher is attached, so this formatted value is not
				// parsed back.
				DecimalFormat formatter = new DecimalFormat("#,###,##0.00");
				edtAmount.setText(formatter.format(Double.parseDouble(data.get("amount"))));
			}
			// The row's position comes from the tag set further down, after the listeners are
			// attached but before any click can happen.
			check.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int pos = (Integer)v.getTag();
					CheckBox chk = (CheckBox)v;
					HashMap<String, String> data = listOfBenefits.get(pos);
					if (chk.isChecked())
					{
						data.put("ischecked", "true");
					}
					else
					{
						data.put("ischecked", "false");
					}
					listOfBenefits.set(pos, data);
				}
			});
			// Strips grouping commas and stores the parsed value, so "1,500.00" is saved as
			// "1500.0". Unparseable text such as "12a" keeps the previous amount, and an emptied
			// field also leaves the stored amount unchanged.
			edtAmount.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable txt)
				{
					if (txt.toString().length() > 0)
					{
						String value = txt.toString().replace(",", "");
						try
						{
							data.put("amount", Double.toString(Double.parseDouble(value)));
						}
						catch (NumberFormatException e)
						{
							return;
						}
						int pos = (Integer)convertView.getTag();
						listOfBenefits.set(pos, data);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
			});
			// Tags the row and its checkbox with the list index that the listeners above read
			// back.
			convertView.setTag(i);
			check.setTag(i);
			llbenefits.addView(convertView);
		}
		// Same row building as for benefits, writing to listOfDeductions and adding to
		// lldeductions.
		for (int i = 0; i < listOfDeductions.size(); i++)
		{
			final View convertView = inflater.inflate(R.layout.rowaddpayrolladditiondeduction, llbenefits, false);
			convertView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
			final CheckBox check = (CheckBox)convertView.findViewById(R.id.checkbox);
			final EditText edtAmount = (EditText)convertView.findViewById(R.id.edtamount);
			final HashMap<String, String> data = listOfDeductions.get(i);
			check.setText(getText(data.get("Payroll_Attribute")));
			if (data.containsKey("ischecked") && data.get("ischecked").equals("true"))
			{
				check.setChecked(true);
			}
			else
			{
				check.setChecked(false);
			}
			if (data.containsKey("amount"))
			{
				DecimalFormat formatter = new DecimalFormat("#,###,##0.00");
				edtAmount.setText(formatter.format(Double.parseDouble(data.get("amount"))));
			}
			check.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int pos = (Integer)v.getTag();
					CheckBox chk = (CheckBox)v;
					HashMap<String, String> data = listOfDeductions.get(pos);
					if (chk.isChecked())
					{
						data.put("ischecked", "true");
					}
					else
					{
						data.put("ischecked", "false");
					}
					listOfDeductions.set(pos, data);
				}
			});
			edtAmount.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable txt)
				{
					if (txt.toString().length() > 0)
					{
						String value = txt.toString().replace(",", "");
						try
						{
							data.put("amount", Double.toString(Double.parseDouble(value)));
						}
						catch (NumberFormatException e)
						{
							return;
						}
						int pos = (Integer)convertView.getTag();
						listOfDeductions.set(pos, data);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
			});
			convertView.setTag(i);
			check.setTag(i);
			lldeductions.addView(convertView);
		}
	}
	
	/**
	 * Sorts the checked entries into new and existing assignments and starts the matching
	 * requests. Unchecked entries are not sent.
	 */
	private void prepareData()
	{
		selectedList.clear();
		selectedUpdateList.clear();
		// Rebuilt from the two display lists, so it holds the same map objects the rows edited.
		listOfAdditionsDeductions.clear();
		listOfAdditionsDeductions.addAll(listOfBenefits);
		listOfAdditionsDeductions.addAll(listOfDeductions);
		for (int i = 0; i < listOfAdditionsDeductions.size(); i++)
		{
			HashMap<String, String> data = listOfAdditionsDeductions.get(i);
			// Every entry holds "ischecked", since getAddDeduct sets it to "false" on load.
			if (data.get("ischecked").equalsIgnoreCase("true"))
			{
				if (staffID != null)
				{
					data.put("Staff_Identifier", staffID);
				}
				else if (teacherID != null)
				{
					data.put("Teacher_Identifier", teacherID);
				}
				data.put("Created_By", pref.getName());
				data.put("Updated_By", pref.getName());
				// An existing assignment identifier makes the entry an update, which carries
				// Updated_By only. A new entry carries both Created_By and Updated_By.
				if (getText(data.get("School_Employee_Addition_Deduction_Identifier")).trim().length() > 0)
				{
					data.remove("Created_By");
					selectedUpdateList.add(data);
				}
				else
				{
					selectedList.add(data);
				}
			}
		}
		// Updates go first, and new assignments are POSTed only from updateAddDeduct's success
		// callback. When there are no updates, new ones are POSTed at once.
		if (selectedUpdateList.size() > 0)
		{
			updateAddDeduct(selectedUpdateList);
		}
		else if (selectedList.size() > 0)
		{
			sendAddDeduct(selectedList);
		}
	}
	
	/**
	 * POSTs the new assignments as one JSON array. The replies are not checked.
	 */
	private void sendAddDeduct(ArrayList<HashMap<String, String>> list)
	{
		try
		{
			JSONArray jarry = new JSONArray();
			for (HashMap<String, String> data : list)
			{
				JSONObject jobj = new JSONObject();
				jobj.put("Payroll_Attribute_Identifier", data.get("Payroll_Attribute_Identifier"));
				// The Teacher_Identifier and Staff_Identifier keys are both put, but org.json
				// drops a key whose value is null, so usually only the employee's one ID goes out.
				jobj.put("Teacher_Identifier", data.get("Teacher_Identifier"));
				jobj.put("Staff_Identifier", data.get("Staff_Identifier"));
				jobj.put("Created_By", data.get("Created_By"));
				jobj.put("Updated_By", data.get("Updated_By"));
				if (data.containsKey("amount"))
				{
					// Zero and positive amounts are sent, and a negative amount leaves out the
					// key.
					if (Double.parseDouble(data.get("amount")) >= 0) jobj.put("Amount", Double.parseDouble(data.get("amount")));
				}
				jarry.put(jobj);
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("url", Constant.URL + "school_employee_addition_deduction");
			params.put("body", jarry.toString());
			// Uses hostActivity because this may run after sendData has popped the fragment.
			new ParseController(hostActivity, ParseController.HttpMethod.POST, params, true, hostActivity.getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
			{
				@Override
				public void onFailed(String result)
				{
				}
				
				@Override
				public void onSuccess(String result)
				{
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * PUTs the existing assignments as one JSON array, then POSTs the new ones once the PUT
	 * succeeds.
	 */
	private void updateAddDeduct(ArrayList<HashMap<String, String>> list)
	{
		try
		{
			JSONArray jarry = new JSONArray();
			for (HashMap<String, String> data : list)
			{
				JSONObject jobj = new JSONObject();
				jobj.put("Payroll_Attribute_Identifier", data.get("Payroll_Attribute_Identifier"));
				jobj.put("Teacher_Identifier", data.get("Teacher_Identifier"));
				jobj.put("Staff_Identifier", data.get("Staff_Identifier"));
				jobj.put("School_Employee_Addition_Deduction_Identifier", data.get("School_Employee_Addition_Deduction_Identifier"));
				jobj.put("Updated_By", data.get("Updated_By"));
				if (data.containsKey("amount"))
				{
					// Only a positive amount is sent here, so an amount of 0 leaves out the Amount
					// key on update, while sendAddDeduct does send 0.
					if (Double.parseDouble(data.get("amount")) > 0) jobj.put("Amount", Double.parseDouble(data.get("amount")));
				}
				jarry.put(jobj);
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("url", Constant.URL + "school_employee_addition_deduction");
			params.put("body", jarry.toString());
			new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
			{
				@Override
				public void onFailed(String result)
				{
					Utils.showToast(hostActivity, result);
				}
				
				@Override
				public void onSuccess(String result)
				{
					// New assignments are POSTed only after the updates succeed. A failed update
					// shows its message and posts nothing.
					if (selectedList.size() > 0)
					{
						sendAddDeduct(selectedList);
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
