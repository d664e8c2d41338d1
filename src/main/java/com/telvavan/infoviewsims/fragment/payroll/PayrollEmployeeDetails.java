/*
 * Runs a three-panel form that saves one teacher's or staff member's payroll details, along with
 * any checked additions and deductions, through two POST requests. On creation, initUI reads the
 * optional staffid or teacherid argument and wires the widgets. getEmployee then fills the
 * employee dropdown from the cached employee JSON, and getAddDeduct fetches the school's addition
 * and deduction scale so that setData can draw one checkbox row per item. On submit the inputs are
 * validated, then prepareData posts the checked rows and sendData posts the employee record. Both
 * requests find the employee by the index of the chosen name in listOfEmployee, which is built in
 * step with listOfEmployees.
 */
package com.telvavan.infoviewsims.fragment.payroll;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayrollEmployeeDetails extends BaseFragment {

	private LinearLayout llbenefits,lldeductions,llAttributes,llBank,llInfo;
	private ImageView imgBack,imgNext;
	private UserPreference pref;
	/**
	 * Branch maps and branch names are copied from SchoolBranch in the same order, so a name's
	 * index in listBranch also finds its map here, which the branch dropdown relies on.
	 */
	private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
	private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
	/**
	 * Rows of the fetched scale whose Payroll_Addition_Deduction is Addition or Deduction. Each
	 * map carries an "ischecked" flag and, once typed, an "amount", both updated in place by the
	 * row widgets.
	 */
	private ArrayList<HashMap<String, String>> listOfBenefits = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfDeductions = new ArrayList<HashMap<String, String>>();
	
	private EditText edtSSN,edtTaxID,edtRetireAccount,edtBaseSalary,edtRoundOff;
	private EditText edtAbsentCharge,edtLateCharge,edtSwiftCode,edtBankNam,edtBankAccount,edtBankBranch;
	private AutoCompleteTextView spnEmployee,spnEmployeeType,spnSalaryType,spBranch,spnModeOfPayment;
	private Spinner spMobileMoneyType;
	private EditText edtMMNumber;
	private String[] strTeacher,strStaff,strEmployeeType,strSalaryType,strMMtype;	
	private Button btnSubmit;
	/**
	 * Full sorted, branch-filtered employee list kept by getEmployee, so clearing the branch text
	 * can bring it back after a branch filter.
	 */
	private ArrayList<HashMap<String, String>> masterListofEmployee = new ArrayList<HashMap<String, String>>();
	/**
	 * Employees from Employee.filterBranch. Picking a branch filters this list, not the cached
	 * JSON.
	 */
	private ArrayList<HashMap<String, String>> listOfBranchEmployees = new ArrayList<HashMap<String, String>>();
	/**
	 * Employee maps parallel to the display names in listOfEmployee: entry i of one belongs to
	 * entry i of the other. Both are rebuilt together whenever the branch filter changes.
	 */
	private ArrayList<HashMap<String, String>> listOfEmployees = new ArrayList<HashMap<String, String>>();
	private ArrayList<String> listOfEmployee = new ArrayList<String>();
	private ArrayList<HashMap<String, String>> listOfAdditionsDeductions = new ArrayList<HashMap<String, String>>();
	private ArrayList<String> listOfEmployeeType1 = new ArrayList<String>();
	private ArrayList<String> listOfSalaryType1 = new ArrayList<String>();
	private List<String> listModeOfPayment = new ArrayList<>();
    /**
     * At most one of these is set, from the fragment arguments. When one is set, that employee is
     * preselected and a successful save returns to the previous screen instead of clearing the
     * form.
     */
    private String staffID=null,teacherID=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.payrollemployeedetails,container, false);
		pref = new UserPreference(getActivity());
		// initUI has to run first, because it reads staffID or teacherID from the arguments, and
		// getEmployee uses them to preselect a name.
		initUI(view);
		getEmployee();		
		// Starts an asynchronous fetch. The benefit and deduction rows show up only once it
		// succeeds.
		getAddDeduct();		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getString(R.string.payroll_employee_details));
	}
	
	private void initUI(View view) 
	{
		// Also sets up the three form panels (info, bank, attributes), navigated by imgNext and
		// imgBack, with the submit button shown only on the last one.
		view.findViewById(R.id.tvemployee).setVisibility(View.GONE);
				
		spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
		spnEmployee = (AutoCompleteTextView) view.findViewById(R.id.spemployee);
		spnEmployeeType = (AutoCompleteTextView) view.findViewById(R.id.spemployeetype);
		spnSalaryType = (AutoCompleteTextView) view.findViewById(R.id.spsalarytype);
		spMobileMoneyType = (Spinner) view.findViewById(R.id.spmobilemoneytype);
		spnModeOfPayment = (AutoCompleteTextView) view.findViewById(R.id.spmodeofpayment);
		
		imgBack = (ImageView) view.findViewById(R.id.imgback);
		imgNext = (ImageView) view.findViewById(R.id.imgnext);
		btnSubmit = (Button) view.findViewById(R.id.btnsubmit);
		ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
		ImageView imgEmployee = (ImageView) view.findViewById(R.id.imgemployee);
		ImageView imgEmployeeType = (ImageView) view.findViewById(R.id.imgemployeetype);
		ImageView imgSalaryType = (ImageView) view.findViewById(R.id.imgsalarytype);
		ImageView imgModeOfPayment = (ImageView) view.findViewById(R.id.imgmodeofpayment);
		llbenefits = (LinearLayout) view.findViewById(R.id.llayoutbenefits);
		lldeductions = (LinearLayout) view.findViewById(R.id.llayoutdeductions);
		
		llAttributes = (LinearLayout) view.findViewById(R.id.llattributes);
		llBank = (LinearLayout) view.findViewById(R.id.llbank);
		llInfo = (LinearLayout) view.findViewById(R.id.llinfo);

		edtSSN = (EditText) view.findViewById(R.id.edtssn);
		edtBaseSalary = (EditText) view.findViewById(R.id.edtbasesalary);
		edtTaxID = (EditText) view.findViewById(R.id.edttaxid);
		edtRetireAccount = (EditText) view.findViewById(R.id.edtretireacc);
		edtBankAccount = (EditText) view.findViewById(R.id.edtbankaccount);
		edtBankBranch = (EditText) view.findViewById(R.id.edtbankbranch);
		edtBankNam = (EditText) view.findViewById(R.id.edtbankname);
		edtSwiftCode = (EditText) view.findViewById(R.id.edtswiftcode);
		edtMMNumber = (EditText) view.findViewById(R.id.edtmobilemoneynum);
		edtAbsentCharge = (EditText) view.findViewById(R.id.edtabsentcharge);
		edtLateCharge = (EditText) view.findViewById(R.id.edtlatecharge);
		edtRoundOff = (EditText) view.findViewById(R.id.edtroundoff);
		
		strTeacher = getResources().getStringArray(R.array.selectteacher);
		strStaff = getResources().getStringArray(R.array.selectstaff);
		strEmployeeType = getResources().getStringArray(R.array.employee_type);
		strSalaryType = getResources().getStringArray(R.array.salary_type);
		strMMtype = getResources().getStringArray(R.array.mobile_money_type);
		String strModeOfPayment[] = getResources().getStringArray(R.array.selectmodeofpayment);

		// the first entry of each array is the prompt text, so it is left out of the choices
		List<String> list = Arrays.asList(strEmployeeType);
		listOfEmployeeType1 = new ArrayList<String>(list);
		listOfEmployeeType1.remove(0);

		list = Arrays.asList(strSalaryType);
		listOfSalaryType1 = new ArrayList<String>(list);
		listOfSalaryType1.remove(0);

		list = Arrays.asList(strModeOfPayment);
		listModeOfPayment = new ArrayList<String>(list);
		listModeOfPayment.remove(0);	
		
		// Choice lists without the prompt entry feed the autocomplete fields, while the mobile
		// money Spinner keeps the full array, so its position 0 stays the prompt and the submit
		// checks treat position 0 as nothing chosen.
		spnSalaryType.setAdapter(spinnerAdap2(listOfSalaryType1));
		spnEmployeeType.setAdapter(spinnerAdap2(listOfEmployeeType1));
		spMobileMoneyType.setAdapter(spinnerAdap(strMMtype));
		spnModeOfPayment.setAdapter(spinnerAdap2(listModeOfPayment));
		
		setDropdownFilter(spBranch, imgBranch, listBranch);
		setDropdownFilter(spnEmployeeType, imgEmployeeType, listOfEmployeeType1);
		setDropdownFilter(spnSalaryType, imgSalaryType, listOfSalaryType1);
		setDropdownFilter(spnEmployee, imgEmployee, listOfEmployee);
		setDropdownFilter(spnModeOfPayment, imgModeOfPayment, listModeOfPayment);
		
		imgBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Moves one panel back: attributes to bank (hiding submit, showing next), or bank
				// to info (hiding back). On the info panel nothing happens.
				if(llAttributes.getVisibility() == View.VISIBLE){
					llAttributes.setVisibility(View.GONE);llBank.setVisibility(View.VISIBLE);
					btnSubmit.setVisibility(View.INVISIBLE);imgNext.setVisibility(View.VISIBLE);
				}else if(llBank.getVisibility() == View.VISIBLE){
					llBank.setVisibility(View.GONE);llInfo.setVisibility(View.VISIBLE);
					imgBack.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		imgNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Moves one panel forward: info to bank (showing back), or bank to attributes,
				// where submit replaces the next arrow.
				if(llInfo.getVisibility() == View.VISIBLE){
					llInfo.setVisibility(View.GONE);llBank.setVisibility(View.VISIBLE);
					imgBack.setVisibility(View.VISIBLE);
				}else if(llBank.getVisibility() == View.VISIBLE){
					llBank.setVisibility(View.GONE);llAttributes.setVisibility(View.VISIBLE);
					btnSubmit.setVisibility(View.VISIBLE);imgNext.setVisibility(View.INVISIBLE);	
				}
			}
		});
		
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Free text in the autocomplete fields counts only if it matches a list entry
				// exactly. The error toasts reuse each prompt string (the first array entry) as
				// their message.
				if(listOfEmployee.indexOf(spnEmployee.getText().toString()) <= -1)
					Utils.showToast(getActivity(), strTeacher[0]+" "+getString(R.string.or)+" "+strStaff[0]);
				else if(listOfEmployeeType1.indexOf(spnEmployeeType.getText().toString()) <=-1)
					Utils.showToast(getActivity(), strEmployeeType[0]);
				else if(listOfSalaryType1.indexOf(spnSalaryType.getText().toString()) <=-1)
					Utils.showToast(getActivity(), strSalaryType[0]);
				else if(edtSSN.getText().toString().trim().length()==0){
					Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.ssn));
					edtSSN.requestFocus();
				}else if(edtTaxID.getText().toString().trim().length()==0){
					Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.tax_id));
					edtTaxID.requestFocus();
				}else if(edtRetireAccount.getText().toString().trim().length()==0){
					Utils.showToast(getActivity(), getString(R.string.enter_retire_account));
				}else if(edtBaseSalary.getText().toString().trim().length()==0){
					Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.base_salary));
					edtBaseSalary.requestFocus();
				}else if(edtRoundOff.getText().toString().trim().length()==0){
					Utils.showToast(getActivity(), getString(R.string.enter)+" Net Salary Round Off Value");
					edtRoundOff.requestFocus();
				}
				else if(spMobileMoneyType.getSelectedItemPosition()==0 && edtMMNumber.getText().toString().trim().length()>0){
					Utils.showToast(getActivity(), strMMtype[0]);
				}
				else if(spMobileMoneyType.getSelectedItemPosition()>0 && edtMMNumber.getText().toString().trim().length()==0){
					Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.mobile_money_number));
				}else {
					// The round-off value is sent as a whole number, so "1.5" is refused here
					// before any request goes out.
					try {
						// The parsed value is thrown away; only the exception matters here.
						Integer.valueOf(convertNullToZerp(edtRoundOff.getText().toString()));
					} catch (NumberFormatException e) {
						Utils.showToast(getActivity(), getString(R.string.enter)+" Net Salary Round Off Value");
						edtRoundOff.requestFocus();
						return;
					}
					// Two independent asynchronous requests start here, with neither waiting for
					// the other: prepareData posts any checked additions and deductions, then
					// sendData posts the employee record.
					prepareData();
					sendData();	
				}
			}			
		});
		
		spnSalaryType.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// The index of the chosen salary type (0, 1 or 2) picks the base salary hint,
				// matching the JSON key sendData later uses for the same index. Any other text
				// falls back to the plain base salary hint.
				if(listOfSalaryType1.indexOf(spnSalaryType.getText().toString()) ==0){
					edtBaseSalary.setHint(getString(R.string.base_month_salary));
				}else if(listOfSalaryType1.indexOf(spnSalaryType.getText().toString()) ==1){
					edtBaseSalary.setHint(getString(R.string.base_daily_salary));
				}else if(listOfSalaryType1.indexOf(spnSalaryType.getText().toString()) ==2){
					edtBaseSalary.setHint(getString(R.string.base_hourly_salary));
				}else{
					edtBaseSalary.setHint(getString(R.string.base_salary));
				}
			}

		
		});			
		
		Bundle data = getArguments();
		if (data != null) {
			// The staffid key is checked first, so a bundle holding both ids only sets staffID.
			if(data.containsKey("staffid")&& getText(data.getString("staffid")).trim().length()>0){
				staffID=data.getString("staffid");
			}else if(data.containsKey("teacherid")&& getText(data.getString("teacherid")).trim().length()>0){
				teacherID=data.getString("teacherid");
			}
		}		
		// The branch row is shown only when branches exist. When there is exactly one, it is
		// filled in at once so the user need not pick it.
		if(listofBranch.size()>0) view.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);
		
		if(listBranch.size()==1){
			spBranch.setText(listBranch.get(0));
		}
		spBranch.setAdapter(spinnerAdap2(listBranch));
		
		spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Rebuilds both parallel employee lists from listOfBranchEmployees for the picked
				// branch, comparing Branch_Identifier without regard to case. The "Last, First"
				// display name is written into each shared map before sorting.
				String branchName=spBranch.getText().toString();				
				listOfEmployee.clear();		listOfEmployees.clear();
				if(listBranch.contains(branchName)){
					String branchIdentifier = listofBranch.get(listBranch.indexOf(branchName)).get("Branch_Identifier");
					for (HashMap<String, String> map : listOfBranchEmployees) {
						if (branchIdentifier.equalsIgnoreCase(map.get("Branch_Identifier"))) {
							map.put("Name", map.get("Last_Name")+", "+map.get("Frist_Name"));
							listOfEmployees.add(map);
						}
					}
					// Sorts by display name so the names added next stay in step with their maps,
					// for example "Abe, Tom" before "Bell, Ann".
					Collections.sort(listOfEmployees,new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> s1,HashMap<String, String> s2) {
							return (s1.get("Name")).compareTo(s2.get("Name"));
						}
					});

					for (int i = 0; i < listOfEmployees.size(); i++) {
						listOfEmployee.add(listOfEmployees.get(i).get("Name"));
					}
					
					spnEmployee.setAdapter(spinnerAdap2(listOfEmployee));
					
				}		
			}
		});
		
		
		spBranch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
					
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the branch field undoes the branch filter by copying
				// masterListofEmployee back and rebuilding the name list from it.
				if(s.toString().trim().length()==0){
					listOfEmployee.clear();
					listOfEmployees = new ArrayList<HashMap<String,String>>(masterListofEmployee);
					for (int i = 0; i < listOfEmployees.size(); i++) {
						listOfEmployee.add(listOfEmployees.get(i).get("Name"));
					}	
					spnEmployee.setAdapter(spinnerAdap2(listOfEmployee));
				}
			}
		
		});
	}
	
	private void getEmployee() {	
		// Resets every employee list before parsing, so a repeated call does not add duplicates.
		listOfBranchEmployees = new ArrayList<HashMap<String,String>>(Employee.filterBranch(SchoolBranch.listOfBranch));
		masterListofEmployee.clear();listOfEmployee.clear();	listOfEmployees.clear();
		
		try 
		{
			// The cached JSON is expected to hold "Teachers" and "Staff" arrays. getJSONArray
			// throws when a key is missing, and the catch then ends the whole load before any
			// names reach the dropdown.
			JSONObject objJson = new JSONObject(pref.getEmployeeCache());
			JSONArray objteacher = objJson.getJSONArray("Teachers");
			if(objteacher != null && objteacher.length() != 0)
			{
				for (int i = 0; i < objteacher.length(); i++) 
				{
					JSONObject obj = objteacher.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("Frist_Name", obj.getString("Frist_Name"));
					map.put("Last_Name", obj.getString("Last_Name"));
					map.put("Middle_Name", obj.getString("Middle_Name"));
					map.put("Teacher_Identifier",obj.getString("Teacher_Identifier"));
					map.put("Branch_Identifier", obj.getString("Branch_Identifier"));

					// The display name is "Last_Name, First", for example "Doe, Jane". The same
					// format is rebuilt by the branch listener.
					String name = map.get("Last_Name")+", "+map.get("Frist_Name") ;
					map.put("Name", name);
					// Utils.isFound is asked whether this identifier is already in
					// listOfEmployees, and the map is added only when it is not.
					if(!Utils.isFound(map.get("Teacher_Identifier"),listOfEmployees, "Teacher_Identifier")){
						listOfEmployees.add(map);
					}
					// When opened for a particular teacher, that name is put into the employee
					// field. The id is compared without regard to case.
					if(teacherID!=null && teacherID.equalsIgnoreCase(obj.getString("Teacher_Identifier")))
						spnEmployee.setText(name);
				}
			}
			
			JSONArray objstaff = objJson.getJSONArray("Staff");
			if(objstaff != null && objstaff.length() != 0)
			{
				for (int i = 0; i < objstaff.length(); i++) 
				{
					JSONObject obj = objstaff.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("Frist_Name", obj.getString("Frist_Name"));
					map.put("Last_Name", obj.getString("Last_Name"));
					map.put("Middle_Name", obj.getString("Middle_Name"));
					map.put("Staff_Identifier",obj.getString("Staff_Identifier"));					
					// optString gives an empty string for a staff entry without a branch, whereas
					// the teacher loop uses getString, which throws in that case.
					map.put("Branch_Identifier", obj.optString("Branch_Identifier"));
					
					String name = map.get("Last_Name")+", "+map.get("Frist_Name") ;
					map.put("Name",name);
					if(!Utils.isFound(map.get("Staff_Identifier"),listOfEmployees, "Staff_Identifier")){
						listOfEmployees.add(map);
					}
					if(staffID!=null && staffID.equalsIgnoreCase(obj.getString("Staff_Identifier")))
						spnEmployee.setText(name);
				}
			}
			
			Collections.sort(listOfEmployees,new Comparator<HashMap<String, String>>() {
				@Override
				public int compare(HashMap<String, String> s1,HashMap<String, String> s2) {
					return (s1.get("Name")).compareTo(s2.get("Name"));
				}
			});
			
			// The branch-filtered, sorted list becomes both the working list and the master copy
			// used to undo a later branch filter.
			listOfEmployees = SchoolBranch.filterBranch(listOfEmployees);
			masterListofEmployee = new ArrayList<HashMap<String,String>>(listOfEmployees);						
			
			for (int i = 0; i < listOfEmployees.size(); i++) {
				listOfEmployee.add(listOfEmployees.get(i).get("Name"));
			}			
			spnEmployee.setAdapter(spinnerAdap2(listOfEmployee));
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}

	private void sendData() {
		try {
			JSONObject jobject = new JSONObject();
			
			// The chosen name's index in listOfEmployee finds its map in the parallel
			// listOfEmployees. The submit check has already made sure the name is in the list.
			HashMap<String, String> map = listOfEmployees.get(listOfEmployee.indexOf(spnEmployee.getText().toString()));
			// A staff identifier wins over a teacher identifier. The literal text "null" counts as
			// no identifier.
			if (map.get("Staff_Identifier")!=null && !map.get("Staff_Identifier").equalsIgnoreCase("null")) {
				jobject.put("Staff_Identifier", map.get("Staff_Identifier"));
			} else if (map.get("Teacher_Identifier")!=null && !map.get("Teacher_Identifier").equalsIgnoreCase("null")) {
				jobject.put("Teacher_Identifier", map.get("Teacher_Identifier"));
			}
			
			jobject.put("Social_Security_Number", edtSSN.getText().toString().trim());
			jobject.put("Tax_Identifier", edtTaxID.getText().toString().trim());
			jobject.put("Retirement_Account_Identifier", edtRetireAccount.getText().toString().trim());	
			jobject.put("PAYE_Withholder", spnEmployeeType.getText().toString());
			// The salary type's index chooses the JSON key, for example index 1 with base salary
			// 50 sends Base_Daily_Salary_Rate "50". An unmatched type sends no base salary.
			if(listOfSalaryType1.indexOf(spnSalaryType.getText().toString()) ==0){
				jobject.put("Base_Monthly_Salary", edtBaseSalary.getText().toString().trim());
			}else if(listOfSalaryType1.indexOf(spnSalaryType.getText().toString()) ==1){
				jobject.put("Base_Daily_Salary_Rate", edtBaseSalary.getText().toString().trim());
			}else if(listOfSalaryType1.indexOf(spnSalaryType.getText().toString()) ==2){
				jobject.put("Base_Hourly_Salary_Rate", edtBaseSalary.getText().toString().trim());
			}		
			// The payment mode is optional and is sent only when it exactly matches a listed mode.
			if (listModeOfPayment.contains(spnModeOfPayment.getText().toString()))
				jobject.put("Employee_Payment_Mode",spnModeOfPayment.getText().toString());
			jobject.put("Created_By", pref.getName());
			jobject.put("Updated_By", pref.getName());
			jobject.put("Bank_Name", edtBankNam.getText().toString().trim());
			jobject.put("Branch_Name", edtBankBranch.getText().toString().trim());
			jobject.put("Account_Number", edtBankAccount.getText().toString().trim());
			jobject.put("Bank_Swift_Code", edtSwiftCode.getText().toString().trim());
			// Position 0 is the prompt, so it is sent as an empty network name.
			if(spMobileMoneyType.getSelectedItemPosition()>0)
				jobject.put("Mobile_Money_Network", spMobileMoneyType.getSelectedItem());
			else
				jobject.put("Mobile_Money_Network", "");
			jobject.put("Mobile_Money_Number", edtMMNumber.getText().toString().trim());	
			// convertNullToZerp turns text that is not a number into "0". The submit check has
			// already refused a round-off value that is not a whole number.
			jobject.put("Employee_Lateness_Deduction_Percentage", Double.valueOf(convertNullToZerp(edtLateCharge.getText().toString())));	
			jobject.put("Employee_Absent_Deduction_Percentage", Double.valueOf(convertNullToZerp(edtAbsentCharge.getText().toString())));	
			// The percentages are sent as numbers, for example "2.5" becomes 2.5. The round-off
			// value is sent as a whole number.
			jobject.put("Payroll_Net_Amount_Rounding_Off", Integer.valueOf(convertNullToZerp(edtRoundOff.getText().toString())));	
			
			HashMap<String, String> urlParams = new HashMap<>();
			
			String url = "payroll/employee_detail";
			urlParams.put("url",Constant.URL + url);
			urlParams.put("body",jobject.toString());
			new ParseController(getActivity(),	ParseController.HttpMethod.POST, urlParams, true, getString(R.string.loading),new ParseController.AsyncTaskCompleteListener() {
				@Override
				public void onSuccess(String result) {
					try {
						JSONObject obj=new JSONObject(result);
						// A JSON reply with a "message" key means success. A reply that is not
						// JSON makes the parse throw, and the raw reply is shown as a toast.
						if(obj.has("message"))
							if(staffID==null && teacherID==null){
								displaySuccessAlert(result);
								clearFields();
							}else 
								getActivity().getSupportFragmentManager().popBackStack();
					} catch (Exception e) {
						Utils.showToast(getActivity(), result);
					}
				}

				@Override
				public void onFailed(String result) {
					Utils.showToast(getActivity(), result);
				}
			});			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void getAddDeduct() {

		// All three lists are cleared first, so a repeated fetch does not stack duplicate rows.
		listOfAdditionsDeductions.clear();	listOfBenefits.clear();	listOfDeductions.clear();

		HashMap<String, String> urlParams = new HashMap<String, String>();
		String url = "payroll/payroll_deduction_addition_list_scale?school_id="+pref.getSchoolId();
		urlParams.put("url", Constant.URL + url);
		urlParams.put("apiName", "getPayrollListScale");

		new ParseController(getActivity(),ParseController.HttpMethod.GET, urlParams, true,getString(R.string.loading),new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONArray arr = new JSONArray(result);
					if(arr.length()>0){
						for (int i = 0; i < arr.length(); i++) 
						{
							HashMap<String, String> map=new HashMap<String, String>();
							JSONObject obj=arr.getJSONObject(i);
							map.put("Payroll_Attribute_Identifier", obj.getString("Payroll_Attribute_Identifier"));
							map.put("Payroll_Attribute", obj.getString("Payroll_Attribute"));
							map.put("Payroll_Attribute_Value", obj.getString("Payroll_Attribute_Value"));
							map.put("Payroll_Addition_Deduction", obj.getString("Payroll_Addition_Deduction"));
							map.put("Percentage_Rate", obj.getString("Percentage_Rate"));	
							map.put("Payroll_Attribute_Priority", obj.getString("Payroll_Attribute_Priority"));	
							map.put("Payroll_Attribute_Sub_Priority", obj.getString("Payroll_Attribute_Sub_Priority"));
							map.put("Deduction_Addition_Is_Taxable", obj.getString("Deduction_Addition_Is_Taxable"));
							// Every fetched row starts unchecked. Only the checkbox listeners in
							// setData set this to "true".
							map.put("ischecked", "false");
							listOfAdditionsDeductions.add(map);
						}
					}else {
						Utils.showToast(getActivity(),getString(R.string.fail_record));
					}
					
					if(listOfAdditionsDeductions.size()>0){
						for (int i=0;i<listOfAdditionsDeductions.size();i++) {
							HashMap<String, String> map = listOfAdditionsDeductions.get(i);
							// Rows are split by type, compared without regard to case. A row that
							// is neither Addition nor Deduction is kept in
							// listOfAdditionsDeductions but gets no checkbox.
							if(map.get("Payroll_Addition_Deduction").equalsIgnoreCase("Addition"))
								listOfBenefits.add(map);
							else if(map.get("Payroll_Addition_Deduction").equalsIgnoreCase("Deduction"))
								listOfDeductions.add(map);
						}
						setData();
					}
					
				} catch (Exception e) {e.printStackTrace();}
			}
			@Override
			public void onFailed(String result) {
				Utils.showToast(getActivity(), result);
			}
		});
	}

	private void setData() 
	{
		// Existing rows are removed first, so calling this again after clearFields rebuilds the
		// rows rather than appending to them.
		llbenefits.removeAllViews();	lldeductions.removeAllViews();
		LayoutInflater inflater=LayoutInflater.from(getActivity());

		for(int i=0;i<listOfBenefits.size();i++)
		{			
			final View convertView=inflater.inflate(R.layout.rowaddpayrolladditiondeduction, llbenefits,false);
			convertView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
			final CheckBox checkbox=(CheckBox)convertView.findViewById(R.id.checkbox);
			final EditText edtamount=(EditText)convertView.findViewById(R.id.edtamount);

			
			final HashMap<String, String> map = listOfBenefits.get(i);			
			checkbox.setText(getText(map.get("Payroll_Attribute")));
			
			// Checked state and amount are restored from the map. The text watcher is attached
			// only after this setText, so restoring an amount does not write back into the map.
			if (map.containsKey("ischecked") && map.get("ischecked").equals("true")) {
				checkbox.setChecked(true);
			}else {
				checkbox.setChecked(false);
			}
			if (map.containsKey("amount")) {
				// A stored amount is shown with grouping and two decimals, for example "1234.5"
				// shows as "1,234.50".
				edtamount.setText(new DecimalFormat("#,###,##0.00").format(Double.parseDouble(map.get("amount"))));
			}
		
			checkbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag is the row's index in listOfBenefits, set further down before the
					// row is added. The listener flips "ischecked" on that map in place.
					int pos = (int)v.getTag();
					CheckBox cb = (CheckBox)v;
					HashMap<String, String> map=listOfBenefits.get(pos);
					if(cb.isChecked()){
						map.put("ischecked","true");
					}else{
						map.put("ischecked","false");
					}
					listOfBenefits.set(pos, map);
				}
			});
			
			edtamount.addTextChangedListener(new  TextWatcher() {
	    		@Override
	    		public void afterTextChanged(Editable edt) {        	
	    		if(edt.toString().length()>0){   
	    			// Commas from the display format are stripped before parsing, so "1,234.50" is
	    			// stored as "1234.5". Text that is not a number leaves the previous amount
	    			// unchanged.
	    			String str = edt.toString().replace(",", "");				
					try {
						map.put("amount", Double.toString(Double.parseDouble(str)));
					} catch (NumberFormatException e) {
						return;
					}
					// map is the same object as the list entry, so the set call puts back the map
					// that was just updated.
					int pos = (int)convertView.getTag();
					listOfBenefits.set(pos, map);						
	    		}	
	    	}
	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start,int count, int after) {
	    	}			
	    	@Override
	    	public void onTextChanged(CharSequence s, int start,int before, int count) {
	    	}
	    });	

			convertView.setTag(i);
			checkbox.setTag(i);
			llbenefits.addView(convertView);
		}
		
		// Builds deduction rows the same way as the benefit rows, with tags indexing
		// listOfDeductions.
		for(int i=0;i<listOfDeductions.size();i++)
		{			
			final View convertView=inflater.inflate(R.layout.rowaddpayrolladditiondeduction, llbenefits,false);
			convertView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
			final CheckBox checkbox=(CheckBox)convertView.findViewById(R.id.checkbox);
			final EditText edtamount=(EditText)convertView.findViewById(R.id.edtamount);

			
			final HashMap<String, String> map = listOfDeductions.get(i);			
			checkbox.setText(getText(map.get("Payroll_Attribute")));
		
			if (map.containsKey("ischecked") && map.get("ischecked").equals("true")) {
				checkbox.setChecked(true);
			}else {
				checkbox.setChecked(false);
			}
			if (map.containsKey("amount")) {
				edtamount.setText(new DecimalFormat("#,###,##0.00").format(Double.parseDouble(map.get("amount"))));
			}
		
			checkbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tag is this row's index in listOfDeductions, so the click updates that map's
					// "ischecked" flag.
					int pos = (int)v.getTag();
					CheckBox cb = (CheckBox)v;
					HashMap<String, String> map=listOfDeductions.get(pos);
					if(cb.isChecked()){
						map.put("ischecked","true");
					}else{
						map.put("ischecked","false");
					}
					listOfDeductions.set(pos, map);
				}
			});
			
			edtamount.addTextChangedListener(new  TextWatcher() {
	    		@Override
	    		public void afterTextChanged(Editable edt) {        	
	    		if(edt.toString().length()>0){   
	    			// Same comma stripping as for benefits, for example "2,000.00" is stored as
	    			// "2000.0".
	    			String str = edt.toString().replace(",", "");
					try {
						map.put("amount", Double.toString(Double.parseDouble(str)));
					} catch (NumberFormatException e) {
						return;
					}
	    			int pos = (int)convertView.getTag();
					listOfDeductions.set(pos, map);   	
	    		}	
	    	}
	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start,int count, int after) {
	    	}			
	    	@Override
	    	public void onTextChanged(CharSequence s, int start,int before, int count) {
	    	}
	    });	

			convertView.setTag(i);
			checkbox.setTag(i);
			lldeductions.addView(convertView);
		}
	}

	private void prepareData() {	
		ArrayList<HashMap<String,String>> listOfAddDeduct = new ArrayList<HashMap<String, String>>();
	
		// Rebuilds the combined list from benefits followed by deductions. The maps are shared, so
		// it carries the latest checked flags and amounts.
		listOfAdditionsDeductions.clear();
		listOfAdditionsDeductions.addAll(listOfBenefits);	
		listOfAdditionsDeductions.addAll(listOfDeductions);
		
		// The selected employee's map, found by the same name index that sendData uses.
		HashMap<String, String> map = listOfEmployees.get(listOfEmployee.indexOf(spnEmployee.getText().toString()));
		
		for (int i = 0; i < listOfAdditionsDeductions.size(); i++) 
		{
			HashMap<String, String> mapData = listOfAdditionsDeductions.get(i);
			// Only checked rows are sent, for example 1 of 3 benefits and 1 of 2 deductions
			// checked gives 2 items. Every row has "ischecked", because getAddDeduct sets it.
			if (mapData.get("ischecked").equalsIgnoreCase("true"))
			{
				// Stamps the employee's id, staff first, and the current user's name onto the
				// shared row map. sendAddDeduct reads these values back.
				if (map.get("Staff_Identifier")!=null && !map.get("Staff_Identifier").equalsIgnoreCase("null")) {
					mapData.put("Staff_Identifier", map.get("Staff_Identifier"));
				} else if (map.get("Teacher_Identifier")!=null && !map.get("Teacher_Identifier").equalsIgnoreCase("null")) {
					mapData.put("Teacher_Identifier", map.get("Teacher_Identifier"));
				}
				mapData.put("Created_By", pref.getName());	mapData.put("Updated_By", pref.getName());
				listOfAddDeduct.add(mapData);
			}
		}
		// With nothing checked, no request is made at all.
		if (listOfAddDeduct.size() > 0) sendAddDeduct(listOfAddDeduct);
	}

	private void sendAddDeduct(ArrayList<HashMap<String, String>> listOfAddDeduct) {
		try {
			JSONArray jArr = new JSONArray();
			
			HashMap<String, String> map = listOfEmployees.get(listOfEmployee.indexOf(spnEmployee.getText().toString()));
			
			for (HashMap<String, String> map1 : listOfAddDeduct) 
			{
				JSONObject jobject = new JSONObject();
				jobject.put("Payroll_Attribute_Identifier",	map1.get("Payroll_Attribute_Identifier"));
				// The selected employee decides which id key is written, and the value comes from
				// the row, where prepareData stored the same id.
				if (map.get("Staff_Identifier")!=null && !map.get("Staff_Identifier").equalsIgnoreCase("null")) {
					jobject.put("Staff_Identifier", map1.get("Staff_Identifier"));
				} else if (map.get("Teacher_Identifier")!=null && !map.get("Teacher_Identifier").equalsIgnoreCase("null")) {
					jobject.put("Teacher_Identifier", map1.get("Teacher_Identifier"));
				}
				jobject.put("Created_By", map1.get("Created_By"));
				jobject.put("Updated_By", map1.get("Updated_By"));
				// The amount is sent only when it is above zero. An amount of "0.0", or a row with
				// no typed amount, sends no Amount key.
				if (map1.containsKey("amount")&& Double.parseDouble(map1.get("amount")) > 0) {
					jobject.put("Amount", Double.parseDouble(map1.get("amount")));
				}
				jArr.put(jobject);
			}
			
			HashMap<String, String> urlParams = new HashMap<>();
			String url = "school_employee_addition_deduction";
			urlParams.put("url",Constant.URL + url);
			urlParams.put("body", jArr.toString());
			new ParseController(getActivity(),
					ParseController.HttpMethod.POST, urlParams, true,
					getString(R.string.loading),
					new ParseController.AsyncTaskCompleteListener() {
						@Override
						public void onSuccess(String result) {
							// The result is shown either way. This request's success does not
							// depend on the employee detail request, and is not reported in step
							// with it.
							displayMessage(result);
						}

						@Override
						public void onFailed(String result) {
							displayErrorAlert(result);// Fail Alert
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the form to its starting state: empty fields, the info panel shown, back and submit
	 * hidden. All rows are unchecked and their amounts dropped.
	 */
	private void clearFields(){
		spnEmployee.setText("");spnSalaryType.setText("");spnEmployeeType.setText("");
		spMobileMoneyType.setSelection(0);edtBaseSalary.setText("");
		edtRetireAccount.setText("");edtSSN.setText("");edtTaxID.setText("");edtMMNumber.setText("");
		edtSwiftCode.setText("");edtBankNam.setText("");edtBankBranch.setText("");edtBankAccount.setText("");
		edtRoundOff.setText("");
		edtLateCharge.setText("");edtAbsentCharge.setText("");
		llInfo.setVisibility(View.VISIBLE);llAttributes.setVisibility(View.GONE);llBank.setVisibility(View.GONE);
		imgNext.setVisibility(View.VISIBLE);	imgBack.setVisibility(View.INVISIBLE);btnSubmit.setVisibility(View.INVISIBLE);
		// Resets the flags on the combined list too, because it can hold the same maps as the
		// benefit and deduction lists.
		for (int i = 0; i < listOfAdditionsDeductions.size(); i++) {
			listOfAdditionsDeductions.get(i).put("ischecked", "false");
		}
		for (int i = 0; i < listOfBenefits.size(); i++) {
			listOfBenefits.get(i).put("ischecked", "false");
			listOfBenefits.get(i).remove("amount");
		}
		
		for (int i = 0; i < listOfDeductions.size(); i++) {
			listOfDeductions.get(i).put("ischecked", "false");
			listOfDeductions.get(i).remove("amount");
		}
		// The rows are rebuilt from the reset maps, so the checkboxes and amount fields on screen
		// match the cleared state.
		setData();
	}

}
