package com.telvavan.infoviewsims.fragment.payroll;

import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.restapi.ParseController.HttpMethod;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Update Employee Payroll Information
 */
public class UpdateEmployeePayroll extends BaseFragment {

	private TextView tvPayPeriod, tvTotalGross, tvTotalPayableTax,
			tvTotalNetSalary, tvTotalTaxGross, tvTotalBenefits,
			tvTotalDeductions;
	private EditText edtDesc, edtBaseSalary;
	private LinearLayout layoutBenefits, layoutDeductions, layoutExtraAddition,
			layoutExtraDeduction;
	/**
	 * listAddition and listDeduction hold the saved line items. Removed rows stay in them, flagged
	 * isDeleted="true", so their GL_Item_Identifier can be sent for deletion. listExtraAdddition
	 * and listExtraDeduction hold rows added on this screen and drop them outright. listOfAddition
	 * and listOfDeduction hold the selectable types.
	 */
	private ArrayList<HashMap<String, String>> listAddition = new ArrayList<HashMap<String, String>>(),
			listDeduction = new ArrayList<HashMap<String, String>>(),
			listExtraAdddition = new ArrayList<HashMap<String, String>>(),
			listExtraDeduction = new ArrayList<HashMap<String, String>>(),
			listOfAddition = new ArrayList<HashMap<String, String>>(),
			listOfDeduction = new ArrayList<HashMap<String, String>>();
	/**
	 * Each name list runs parallel to its type list: listAddName.get(i) is the Payroll_Attribute
	 * of listOfAddition.get(i), so indexOf on a name gives that type's position.
	 */
	private List<String> listAddName = new ArrayList<String>(),
			listDeductName = new ArrayList<String>();
	private UserPreference pref;
	/**
	 * strTotalRelief, strTaxableAllowance, strNonTaxableAllowance, strTotalDeductionNI and
	 * strNetIncome are set only by updateValues, so they stay null until a calculation succeeds.
	 */
	private String strBaseSalary, strTotalGross, strTotalNetSalary,
			strTotalPayableTax, strTotalTaxGross, strStartDate, strEndDate,
			currencyID, currency, employeeID, staff_teacher, strTotalRelief,
			strTaxableAllowance, strNonTaxableAllowance, strTotalDeductionNI,
			strNetIncome,glID;
	/**
	 * Entry 1 is matched against addition types and entry 2 against deduction types. Entry 0 is
	 * not read here.
	 */
	private String[] strAttributeType;

	/**
	 * The bundle needs "response" holding the saved payroll JSON, plus "Employee_ID" and
	 * "Staff_Teacher". Without "response" the fragment pops itself.
	 */
	public static UpdateEmployeePayroll newInstance(Bundle bundle) {
		UpdateEmployeePayroll fragment = new UpdateEmployeePayroll();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.updateemployeepayroll,
				container, false);
		setTitle(getString(R.string.update_employee_payroll));
		pref = new UserPreference(getActivity());

		initUI(rootView);
		Bundle bundle = getArguments();
		// The saved payroll is parsed only after the type lists have loaded.
		if (bundle != null && bundle.containsKey("response")) {
			// Employee ID and Staff/Teacher
			employeeID = bundle.getString("Employee_ID");
			staff_teacher = bundle.getString("Staff_Teacher");
			// Load benefit and deduction types, then the payroll data
			getAdditionDeduction();
		} else {
			getActivity().getSupportFragmentManager().popBackStack();
		}

		return rootView;
	}

	// Initialize UI components
	private void initUI(View view) {
		tvPayPeriod = (TextView) view.findViewById(R.id.tvpayperiod);
		tvTotalGross = (TextView) view.findViewById(R.id.tvtotalgross);
		tvTotalPayableTax = (TextView) view.findViewById(R.id.tvpayabletax);
		tvTotalNetSalary = (TextView) view.findViewById(R.id.tvnetsalary);
		tvTotalTaxGross = (TextView) view.findViewById(R.id.tvtotaltaxgross);
		tvTotalBenefits = (TextView) view.findViewById(R.id.tvtotalbenefits);
		tvTotalDeductions = (TextView) view
				.findViewById(R.id.tvtotaldeductions);
		edtDesc = (EditText) view.findViewById(R.id.edtdesc);
		edtBaseSalary = (EditText) view.findViewById(R.id.edtbasesalary);
		TextView tvAddReset = (TextView) view.findViewById(R.id.tvaddreset);
		TextView tvDeductReset = (TextView) view
				.findViewById(R.id.tvdeductreset);
		layoutBenefits = (LinearLayout) view.findViewById(R.id.llayout);
		layoutDeductions = (LinearLayout) view.findViewById(R.id.llayout2);
		layoutExtraAddition = (LinearLayout) view.findViewById(R.id.llextraadd);
		layoutExtraDeduction = (LinearLayout) view
				.findViewById(R.id.llextradeduct);

		tvAddReset.setPaintFlags(tvAddReset.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		tvDeductReset.setPaintFlags(tvDeductReset.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		// Addition - Deduction
		strAttributeType = getResources().getStringArray(
				R.array.payroll_attribute_type);

		// Reset all benefit list
		tvAddReset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Every saved row is restored, including rows removed earlier, so none of them is
				// reported for deletion on save.
				for (int i = 0; i < listAddition.size(); i++) {
					HashMap<String, String> hMap = listAddition.get(i);
					hMap.put("isDeleted", "false");
					listAddition.set(i, hMap);
				}
				// Added rows were never saved, so reset discards them instead of flagging them.
				listExtraAdddition.clear();
				// Status 0 adds no row and only rebuilds the now empty extra layout.
				setExtraAddition(0);
				setAdditionLineItem();
			}
		});
		// Reset all deduction list
		tvDeductReset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				for (int i = 0; i < listDeduction.size(); i++) {
					HashMap<String, String> hMap = listDeduction.get(i);
					hMap.put("isDeleted", "false");
					listDeduction.set(i, hMap);
				}
				listExtraDeduction.clear();
				setExtraDeduction(0);
				setDeductionItem();
			}
		});
		// Add extra deduction item
		view.findViewById(R.id.imgdeduct).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// This appends a row preset to the first deduction type, which needs at
						// least one loaded deduction type.
						setExtraDeduction(1);
					}
				});
		// Add extra benefits item
		view.findViewById(R.id.imgadd).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This appends a row preset to the first addition type, which needs at least one
				// loaded addition type.
				setExtraAddition(1);
			}
		});
		// Calculate and update the active item list
		view.findViewById(R.id.btncalulate).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// This checks only that the field is filled.
						if (getText(edtBaseSalary.getText().toString()).trim()
								.length() > 0) {
							calculatePayroll();
						} else {
							Utils.showToast(
									getActivity(),
									getString(R.string.enter)
											+ " "
											+ getString(R.string.base_salary));
						}

					}
				});
		// Save data
		view.findViewById(R.id.btnsave).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getText(edtBaseSalary.getText().toString()).trim().length() > 0) {
					sendData();
				} else {
					Utils.showToast(
							getActivity(),
							getString(R.string.enter) + " "
									+ getString(R.string.base_salary));
				}

			}
		});
	}

	// Get Benefits - Deduction data
	private void getAdditionDeduction() {
		listOfAddition.clear();
		listOfDeduction.clear();
		listAddName.clear();
		listDeductName.clear();
		listAddition.clear();
		listDeduction.clear();
		listExtraAdddition.clear();
		listExtraDeduction.clear();

		HashMap<String, String> param = new HashMap<String, String>();
		String urlGetList = "payroll/payroll_deduction_addition_list_scale?school_id="
				+ pref.getSchoolId();

		param.put("url", Constant.URL + urlGetList);
		new ParseController(getActivity(), HttpMethod.GET, param, true,
				getString(R.string.loading),
				new AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONArray jArray = new JSONArray(result);
							// An empty array shows a failure toast and leaves both type lists
							// empty, which also skips setData below.
							if (jArray.length() > 0) {
								for (int i = 0; i < jArray.length(); i++) {
									HashMap<String, String> pMap = new HashMap<String, String>();
									JSONObject jObject = jArray
											.getJSONObject(i);

									pMap.put("Payroll_Attribute_Identifier",
											jObject.getString("Payroll_Attribute_Identifier"));
									pMap.put("Payroll_Attribute",
											jObject.getString("Payroll_Attribute"));
									pMap.put("Payroll_Attribute_Value",
											jObject.getString("Payroll_Attribute_Value"));
									pMap.put("Payroll_Addition_Deduction",
											jObject.getString("Payroll_Addition_Deduction"));
									pMap.put("Percentage_Rate", 
											jObject.getString("Percentage_Rate"));
									pMap.put("Payroll_Attribute_Priority",
											jObject.getString("Payroll_Attribute_Priority"));
									pMap.put("Payroll_Attribute_Sub_Priority",
											jObject.getString("Payroll_Attribute_Sub_Priority"));
									pMap.put("Deduction_Addition_Is_Taxable", 
											jObject.getString("Deduction_Addition_Is_Taxable"));

									// Addition
									if (pMap.get("Payroll_Addition_Deduction")
											.equalsIgnoreCase(
													strAttributeType[1])) {
										// The type is added together with its name, so listAddName
										// stays index-aligned with listOfAddition.
										listOfAddition.add(pMap);
										listAddName.add(pMap.get("Payroll_Attribute"));
										// Deduction
									} else if (pMap.get(
											"Payroll_Addition_Deduction")
											.equalsIgnoreCase(
													strAttributeType[2])) {
										// The type is added together with its name, so
										// listDeductName stays index-aligned with listOfDeduction.
										listOfDeduction.add(pMap);
										listDeductName.add(pMap.get("Payroll_Attribute"));
									}
								}
							} else {
								Utils.showToast(getActivity(),
										getString(R.string.fail_record));
							}
							// Set data from previous page
							if (listOfAddition.size() > 0
									|| listOfDeduction.size() > 0) {
								Bundle bundle = getArguments();
								setData(bundle.getString("response"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String result) {
						Utils.showToast(getActivity(), result);
					}
				});
	}

	// Set data to update
	private void setData(String result) {
		String payPeriod;
		try {
			JSONObject jsonObject = new JSONObject(result);

			if (jsonObject.length() > 0) {
				// sendData later parses glID with Integer.valueOf, so it must hold an integer
				// string.
				glID = jsonObject.getString("General_Ledger_Identifier");
				strTotalGross = jsonObject.getString("Payroll_Total_Gross_Amount");
				strTotalNetSalary = jsonObject.getString("Payroll_Total_Net_Amount");
				strTotalPayableTax = jsonObject.getString("Total_Tax_Payable");
				strTotalTaxGross = jsonObject.getString("Taxable_Gross_Salary");
				// Dates are held in app format and converted back with Utils.sendDateToApi when
				// sent.
				strStartDate = Utils.getDateForAPP(jsonObject.getString("Payroll_Begin_Date"));
				strEndDate = Utils.getDateForAPP(jsonObject.getString("Payroll_End_Date"));
				strBaseSalary = jsonObject.getString("Amount");
				currencyID = jsonObject.getString("Currency_Identifier");
				currency = jsonObject.getString("Currency_Short_Symbol");
				payPeriod = strStartDate + " - " + strEndDate;

				tvTotalGross.setText(getString(R.string.total_gross) + ":  " + strTotalGross);
				tvTotalNetSalary.setText(getString(R.string.net_salary) + ":  " + strTotalNetSalary);
				tvTotalPayableTax.setText(getString(R.string.total_payable_tax) + ":  " + strTotalPayableTax);
				tvTotalTaxGross.setText(getString(R.string.total_taxable_gross) + ":  " + strTotalTaxGross);
				tvPayPeriod.setText("Pay Period: " + payPeriod);
				edtBaseSalary.setText(strBaseSalary);
				edtDesc.setText(jsonObject.getString("Transaction_Description"));

				// Line_Item
				JSONArray jArray = jsonObject.getJSONArray("line_items");
				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObject = jArray.getJSONObject(i);
						HashMap<String, String> hMap = new HashMap<String, String>();
						hMap.put("GL_Item_Identifier", jObject.getString("GL_Item_Identifier"));
						hMap.put("Payroll_Attribute", jObject.getString("Payroll_Attribute"));
						hMap.put("Payroll_Attribute_Value", jObject.getString("Payroll_Attribute_Value"));
						hMap.put("Payroll_Addition_Deduction", jObject.getString("Payroll_Addition_Deduction"));
						hMap.put("Payroll_Attribute_Identifier", jObject.getString("Payroll_Attribute_Identifier"));
						hMap.put("Attribute_Comment", jObject.getString("GL_Item_Description"));
						// Saved rows start visible. Removing one only flips this flag.
						hMap.put("isDeleted", "false");

						// Any type that is not exactly "Addition" goes into the deduction list.
						if (hMap.get("Payroll_Addition_Deduction").equals(
								"Addition")) {
							listAddition.add(hMap);

						} else {
							listDeduction.add(hMap);
						}
					}
				}

				// setUI - Benefits List
				if (listAddition.size() > 0)
					setAdditionLineItem();
				// setUI - Deduction List
				if (listDeduction.size() > 0)
					setDeductionItem();

			} else {
				Utils.showToast(getActivity(),
						getString(R.string.fail_record));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Show line items of the addition
	private void setAdditionLineItem() {
		// Every row is rebuilt from listAddition. The old views and their listeners are discarded
		// with removeAllViews.
		layoutBenefits.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listAddition.size(); i++) {
			HashMap<String, String> hMap = listAddition.get(i);
			// Removed rows keep their slot in the list but get no view.
			if (hMap.get("isDeleted").equalsIgnoreCase("false")) {
				final View view = inflater.inflate(
						R.layout.rowupdateemployeepayroll, layoutBenefits,
						false);
				// The tag is the row's position in listAddition, not among the visible rows.
				// Removed rows stay in the list, so a tag stays valid for the lifetime of its
				// view.
				view.setTag(i);
				final AutoCompleteTextView spPayrollAttribute = (AutoCompleteTextView) view
						.findViewById(R.id.sppayrollattribute);
				final EditText edtItemAmount = (EditText) view
						.findViewById(R.id.edtamount);
				final EditText edtItemDesc = (EditText) view
						.findViewById(R.id.edtdesc);
				final ImageView imgClearBtn = (ImageView) view
						.findViewById(R.id.imgclearbtn);
				ImageView imgPayrollAttribute = (ImageView) view
						.findViewById(R.id.imgpayrollattribute);

				// The fields are filled before the TextWatchers below are attached, so filling a
				// row does not write back into the map or trigger a recalculation.
				spPayrollAttribute.setText(getText(hMap
						.get("Payroll_Attribute")));
				edtItemAmount.setText(getText(hMap
						.get("Payroll_Attribute_Value")));
				edtItemDesc.setText(getText(hMap.get("Attribute_Comment")));
				spPayrollAttribute.setHint(strAttributeType[1]);
				spPayrollAttribute.setAdapter(spinnerAdap2(listAddName));

				setDropdown(spPayrollAttribute, imgPayrollAttribute);

				// Remove addition item
				imgClearBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int index = (Integer) view.getTag();
						// get corresponding item and set isDeleted value to
						// true
						HashMap<String, String> mMap = listAddition.get(index);
						mMap.put("isDeleted", "true");
						listAddition.set(index, mMap);

						// Set line items
						setAdditionLineItem();
						calculateTotalBenefit();
					}
				});

				// Item name
				spPayrollAttribute
						.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view1, int position, long id) {
								int index = (Integer) view.getTag();
								// Only a name that exactly matches a listed type is applied. Typed
								// text matching none leaves the map unchanged.
								if (listAddName.contains(spPayrollAttribute
										.getText().toString())) {
									// indexOf returns the first match, so with duplicate names the
									// first type is used.
									int indexCurrent = listAddName
											.indexOf(spPayrollAttribute
													.getText().toString());
									HashMap<String, String> mMap = listAddition
											.get(index);
									HashMap<String, String> itemMap = listOfAddition
											.get(indexCurrent);
									EditText edtItemAmtCurrent = (EditText) view
											.findViewById(R.id.edtamount);
									EditText edtItemDescCurrent = (EditText) view
											.findViewById(R.id.edtdesc);

									// This setText fires the amount watcher, which stores the
									// value and recalculates. Picking a type on a saved row always
									// replaces its amount and description with the type's
									// defaults, even when the same type is picked again.
									edtItemAmtCurrent.setText(itemMap
											.get("Payroll_Attribute_Value"));
									edtItemDescCurrent.setText("");

									mMap.put("Payroll_Attribute_Value",
											edtItemAmtCurrent.getText()
													.toString());
									mMap.put("Attribute_Comment", "");
									mMap.put("Payroll_Attribute",
											itemMap.get("Payroll_Attribute"));
									mMap.put("index",
											String.valueOf(indexCurrent));
									mMap.put("Payroll_Attribute_Identifier",
											itemMap.get("Payroll_Attribute_Identifier"));
									listAddition.set(index, mMap);
								}

							}
						});
				// Item amount
				edtItemAmount.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						int index = (Integer) view.getTag();
						HashMap<String, String> hMap = listAddition.get(index);
						hMap.put("Payroll_Attribute_Value", s.toString());
						listAddition.set(index, hMap);

						// Calculate total benefits
						calculateTotalBenefit();
					}
				});
				// Item description
				edtItemDesc.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						int index = (Integer) view.getTag();
						HashMap<String, String> hMap = listAddition.get(index);
						hMap.put("Attribute_Comment", s.toString());
						listAddition.set(index, hMap);
					}
				});

				layoutBenefits.addView(view);

				// Calculate total benefits
				calculateTotalBenefit();
			}
		}
	}

	// Show line items of the deduction
	private void setDeductionItem() {
		// Every row is rebuilt from listDeduction. Removed rows keep their slot and tag but get no
		// view.
		layoutDeductions.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listDeduction.size(); i++) {
			final HashMap<String, String> hMap = listDeduction.get(i);
			if (hMap.get("isDeleted").equalsIgnoreCase("false")) {
				final View view = inflater.inflate(
						R.layout.rowupdateemployeepayroll, layoutDeductions,
						false);
				view.setTag(i);

				final AutoCompleteTextView spPayrollAttribute = (AutoCompleteTextView) view
						.findViewById(R.id.sppayrollattribute);
				final EditText edtItemAmount = (EditText) view
						.findViewById(R.id.edtamount);
				final EditText edtItemDesc = (EditText) view
						.findViewById(R.id.edtdesc);
				final ImageView imgClearBtn = (ImageView) view
						.findViewById(R.id.imgclearbtn);
				ImageView imgPayrollAttribute = (ImageView) view
						.findViewById(R.id.imgpayrollattribute);

				spPayrollAttribute.setText(getText(hMap
						.get("Payroll_Attribute")));
				edtItemAmount.setText(getText(hMap
						.get("Payroll_Attribute_Value")));
				edtItemDesc.setText(getText(hMap.get("Attribute_Comment")));
				spPayrollAttribute.setHint(strAttributeType[2]);
				spPayrollAttribute.setAdapter(spinnerAdap2(listDeductName));

				setDropdown(spPayrollAttribute, imgPayrollAttribute);

				// Remove deduction item
				imgClearBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int index = (Integer) view.getTag();
						// get corresponding item and set isDeleted value to
						// true
						HashMap<String, String> mMap = listDeduction
								.get(index);
						mMap.put("isDeleted", "true");
						listDeduction.set(index, mMap);

						// Set line items
						setDeductionItem();
						calculateTotalDeductions();
					}
				});

				// Item name
				spPayrollAttribute
						.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view1, int position, long id) {
								int index = (Integer) view.getTag();
								if (listDeductName.contains(spPayrollAttribute
										.getText().toString())) {
									int indexCurrent = listDeductName
											.indexOf(spPayrollAttribute
													.getText().toString());
									HashMap<String, String> mMap = listDeduction
											.get(index);
									HashMap<String, String> itemMap = listOfDeduction
											.get(indexCurrent);
									EditText edtItemAmtCurrent = (EditText) view
											.findViewById(R.id.edtamount);
									EditText edtItemDescCurrent = (EditText) view
											.findViewById(R.id.edtdesc);

									edtItemAmtCurrent.setText(itemMap
											.get("Payroll_Attribute_Value"));
									edtItemDescCurrent.setText("");

									mMap.put("Payroll_Attribute_Value",
											edtItemAmtCurrent.getText()
													.toString());
									mMap.put("Attribute_Comment", "");
									mMap.put("Payroll_Attribute",
											itemMap.get("Payroll_Attribute"));
									mMap.put("index",
											String.valueOf(indexCurrent));
									mMap.put("Payroll_Attribute_Identifier",
											itemMap.get("Payroll_Attribute_Identifier"));
									listDeduction.set(index, mMap);

								}

							}
						});
				// Item amount
				edtItemAmount.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						int index = (Integer) view.getTag();
						HashMap<String, String> hMap = listDeduction.get(index);
						hMap.put("Payroll_Attribute_Value", s.toString());
						listDeduction.set(index, hMap);

						// Calculate total deductions
						calculateTotalDeductions();
					}
				});

				// Item description
				edtItemDesc.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						int index = (Integer) view.getTag();
						HashMap<String, String> hMap = listDeduction.get(index);
						hMap.put("Attribute_Comment", s.toString());
						listDeduction.set(index, hMap);
					}
				});

				layoutDeductions.addView(view);

				// calculateTotalDeductions
				calculateTotalDeductions();
			}
		}
	}

	// Adding new deduction list and show a new row
	private void setExtraDeduction(int status) {
		// Status 1 appends a row set to the first deduction type and its default value, if
		// listOfDeduction has one. Any other status only rebuilds the existing extra rows.
		if (status == 1 && listOfDeduction.size() > 0) {
			HashMap<String, String> map = new HashMap<String, String>();
			// "index" is the type's position in listDeductName. It restores the row's text on
			// every rebuild.
			map.put("index", "0");
			map.put("Payroll_Attribute_Identifier",
					listOfDeduction.get(0).get("Payroll_Attribute_Identifier"));
			map.put("Payroll_Attribute",
					listOfDeduction.get(0).get("Payroll_Attribute"));
			map.put("Payroll_Attribute_Value",
					listOfDeduction.get(0).get("Payroll_Attribute_Value"));
			map.put("Payroll_Addition_Deduction",
					listOfDeduction.get(0).get("Payroll_Addition_Deduction"));
			map.put("Attribute_Comment", "");
			listExtraDeduction.add(map);
		}
		// Tags are reassigned from 0 on each rebuild, which keeps them equal to list positions
		// after a removal.
		layoutExtraDeduction.removeAllViews();

		if (listExtraDeduction.size() > 0) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for (int i = 0; i < listExtraDeduction.size(); i++) {
				final View view = inflater.inflate(
						R.layout.rowupdateemployeepayroll,
						layoutExtraDeduction, false);
				view.setTag(i);
				final HashMap<String, String> hMap = listExtraDeduction.get(i);

				final AutoCompleteTextView spAddDeduct = (AutoCompleteTextView) view
						.findViewById(R.id.sppayrollattribute);
				EditText edtItemAmount = (EditText) view
						.findViewById(R.id.edtamount);
				EditText edtItemDesc = (EditText) view
						.findViewById(R.id.edtdesc);
				ImageView imgClearBtn = (ImageView) view
						.findViewById(R.id.imgclearbtn);
				ImageView imgPayrollAttribute = (ImageView) view
						.findViewById(R.id.imgpayrollattribute);

				// The fields are filled before the watchers are added, as in setAdditionLineItem.
				edtItemAmount.setText(hMap.get("Payroll_Attribute_Value"));
				edtItemDesc.setText(hMap.get("Attribute_Comment"));
				spAddDeduct.setAdapter(spinnerAdap2(listDeductName));
				spAddDeduct.setText(listDeductName.get(Integer.valueOf(hMap
						.get("index"))));
				spAddDeduct.setHint(strAttributeType[2]);

				setDropdown(spAddDeduct, imgPayrollAttribute);

				// Remove Extra deduction item
				imgClearBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						int index = (Integer) view.getTag();
						// The unboxed int selects List.remove(int), so this removes by position.
						// The rebuild that follows renumbers the tags of the remaining rows.
						listExtraDeduction.remove(index);
						// The rebuild recalculates only while rows remain, so after removing the
						// last extra row the total would keep the old sum without the explicit
						// call that follows.
						setExtraDeduction(0);
						// calculateTotalDeductions
						calculateTotalDeductions();
					}
				});

				// Item Name
				spAddDeduct.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view1,
							int position, long id) {
						int index = (Integer) view.getTag();
						if (listDeductName.contains(spAddDeduct.getText()
								.toString())) {
							int indexCurrent = listDeductName.indexOf(spAddDeduct
									.getText().toString());
							HashMap<String, String> mMap = listExtraDeduction
									.get(index);
							HashMap<String, String> itemMap = listOfDeduction
									.get(indexCurrent);
							EditText edtItemAmtCurrent = (EditText) view
									.findViewById(R.id.edtamount);
							EditText edtItemDescCurrent = (EditText) view
									.findViewById(R.id.edtdesc);
							// Unlike saved rows, an extra row keeps its entered amount and
							// description when the type it already has is picked again.
							if (!mMap.get("index").equals(
									"" + indexCurrent)) {
								edtItemAmtCurrent.setText(itemMap
										.get("Payroll_Attribute_Value"));
								edtItemDescCurrent.setText("");

								mMap.put("Payroll_Attribute_Value",
										edtItemAmtCurrent.getText()
												.toString());
								mMap.put("Attribute_Comment", "");
								mMap.put("Payroll_Attribute",
										itemMap.get("Payroll_Attribute"));
								mMap.put("index",
										String.valueOf(indexCurrent));
								mMap.put("Payroll_Attribute_Identifier",
										itemMap.get("Payroll_Attribute_Identifier"));
							}
							listExtraDeduction.set(index, mMap);

						}
					}
				});
				// Amount
				edtItemAmount.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						int index = (Integer) view.getTag();
						HashMap<String, String> hMap = listExtraDeduction
								.get(index);
						hMap.put("Payroll_Attribute_Value", s.toString());
						listExtraDeduction.set(index, hMap);

						// calculateTotalDeductions
						calculateTotalDeductions();
					}
				});
				// Description
				edtItemDesc.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						int index = (Integer) view.getTag();
						HashMap<String, String> hMap = listExtraDeduction
								.get(index);
						hMap.put("Attribute_Comment", s.toString());
						listExtraDeduction.set(index, hMap);
					}
				});

				layoutExtraDeduction.addView(view);

				// calculateTotalDeductions
				calculateTotalDeductions();

			}
		}
	}

	// Adding new benefit list and show a new row
	private void setExtraAddition(int status) {
		// Status 1 appends a row set to the first addition type, if listOfAddition has one. Any
		// other status only rebuilds.
		if (status == 1 && listOfAddition.size() > 0) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("index", "0");
			map.put("Payroll_Attribute_Identifier",
					listOfAddition.get(0).get("Payroll_Attribute_Identifier"));
			map.put("Payroll_Attribute", listOfAddition.get(0)
					.get("Payroll_Attribute"));
			map.put("Payroll_Attribute_Value",
					listOfAddition.get(0).get("Payroll_Attribute_Value"));
			map.put("Payroll_Addition_Deduction",
					listOfAddition.get(0).get("Payroll_Addition_Deduction"));
			map.put("Attribute_Comment", "");
			listExtraAdddition.add(map);
		}
		layoutExtraAddition.removeAllViews();
		if (listExtraAdddition.size() > 0) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for (int i = 0; i < listExtraAdddition.size(); i++) {
				final View view = inflater.inflate(
						R.layout.rowupdateemployeepayroll, layoutExtraAddition,
						false);
				view.setTag(i);
				final HashMap<String, String> hMap = listExtraAdddition.get(i);

				final AutoCompleteTextView spAddDeduct = (AutoCompleteTextView) view
						.findViewById(R.id.sppayrollattribute);
				EditText edtItemAmount = (EditText) view
						.findViewById(R.id.edtamount);
				EditText edtItemDesc = (EditText) view
						.findViewById(R.id.edtdesc);
				ImageView imgClearBtn = (ImageView) view
						.findViewById(R.id.imgclearbtn);
				ImageView imgPayrollAttribute = (ImageView) view
						.findViewById(R.id.imgpayrollattribute);

				edtItemAmount.setText(hMap.get("Payroll_Attribute_Value"));
				edtItemDesc.setText(hMap.get("Attribute_Comment"));
				spAddDeduct.setAdapter(spinnerAdap2(listAddName));
				spAddDeduct.setText(listAddName.get(Integer.valueOf(hMap
						.get("index"))));
				spAddDeduct.setHint(strAttributeType[1]);

				setDropdown(spAddDeduct, imgPayrollAttribute);

				// Remove Extra benefit item
				imgClearBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						int index = (Integer) view.getTag();
						// Removal by position, then the rebuild renumbers the tags. The total is
						// refreshed after it because the rebuild skips the calculation when no
						// rows remain.
						listExtraAdddition.remove(index);
						setExtraAddition(0);
						// calculateTotalBenefit
						calculateTotalBenefit();
					}
				});

				// Item Name
				spAddDeduct.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view1,
							int position, long id) {
						int index = (Integer) view.getTag();
						if (listAddName.contains(spAddDeduct.getText()
								.toString())) {
							int indexCurrent = listAddName.indexOf(spAddDeduct
									.getText().toString());
							HashMap<String, String> mMap = listExtraAdddition
									.get(index);
							HashMap<String, String> itemMap = listOfAddition
									.get(indexCurrent);
							EditText edtItemAmtCurrent = (EditText) view
									.findViewById(R.id.edtamount);
							EditText edtItemDescCurrent = (EditText) view
									.findViewById(R.id.edtdesc);
							// The amount and description are reset only when the chosen type
							// differs from the row's current one.
							if (!mMap.get("index").equals(
									"" + indexCurrent)) {
								edtItemAmtCurrent.setText(itemMap
										.get("Payroll_Attribute_Value"));
								edtItemDescCurrent.setText("");

								mMap.put("Payroll_Attribute_Value",
										edtItemAmtCurrent.getText()
												.toString());
								mMap.put("Attribute_Comment", "");
								mMap.put("Payroll_Attribute",
										itemMap.get("Payroll_Attribute"));
								mMap.put("index",
										String.valueOf(indexCurrent));
								mMap.put("Payroll_Attribute_Identifier",
										itemMap.get("Payroll_Attribute_Identifier"));

							}
							listExtraAdddition.set(index, mMap);

						}
					}
				});

				// Amount
				edtItemAmount.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						int index = (Integer) view.getTag();
						HashMap<String, String> hMap = listExtraAdddition
								.get(index);
						hMap.put("Payroll_Attribute_Value", s.toString());
						listExtraAdddition.set(index, hMap);

						// calculateTotalBenefit
						calculateTotalBenefit();
					}
				});
				// Desc
				edtItemDesc.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						int index = (Integer) view.getTag();
						HashMap<String, String> hMap = listExtraAdddition
								.get(index);
						hMap.put("Attribute_Comment", s.toString());
						listExtraAdddition.set(index, hMap);
					}
				});

				layoutExtraAddition.addView(view);

				// calculateTotalBenefit
				calculateTotalBenefit();

			}
		}
	}

	// Calculate and display total benefits
	private void calculateTotalBenefit() {
		double totalBenefit = 0.0;
		// Thousands are grouped and two decimals are kept, so 1234.5 shows as "1,234.50" and 0 as
		// "0.00", using the default locale's symbols.
		DecimalFormat df = new DecimalFormat("###,###,##0.00");
		// Removed saved rows are skipped. Extra rows have no isDeleted flag and always count.
		for (HashMap<String, String> hashMap : listAddition) {
			if (hashMap.get("isDeleted").equalsIgnoreCase("false")) {
				// Each value must parse as a double. A non-numeric amount makes Double.valueOf
				// throw.
				totalBenefit += Double.valueOf(convertNullToZerp(hashMap
						.get("Payroll_Attribute_Value")));
			}
		}
		for (HashMap<String, String> hashMap : listExtraAdddition) {
			totalBenefit += Double.valueOf(convertNullToZerp(hashMap
					.get("Payroll_Attribute_Value")));
		}
		// Parse the base salary when entered
		if (getText(edtBaseSalary.getText().toString()).length() > 0) {
			Double.valueOf(edtBaseSalary.getText().toString());

		}
		tvTotalBenefits
				.setText(getString(R.string.total_benefits) + ": " + currency
						+ " " + df.format(totalBenefit));
	}

	// Calculate and display total deductions
	private void calculateTotalDeductions() {
		double totalDeduction = 0.0;
		DecimalFormat df = new DecimalFormat("###,###,##0.00");
		for (HashMap<String, String> hashMap : listDeduction) {
			if (hashMap.get("isDeleted").equalsIgnoreCase("false")) {
				totalDeduction += Double.valueOf(convertNullToZerp(hashMap
						.get("Payroll_Attribute_Value")));
			}
		}
		for (HashMap<String, String> hashMap : listExtraDeduction) {
			totalDeduction += Double.valueOf(convertNullToZerp(hashMap
					.get("Payroll_Attribute_Value")));
		}
		tvTotalDeductions.setText(getString(R.string.total_deductions) + ": "
				+ currency + " " + df.format(totalDeduction));

	}

	// Calculate Payroll on update
	private void calculatePayroll() {
		// This builds a GET to payroll/calculated_list from every active row, then applies the
		// returned amounts and totals.
		String deductNBenefitIDString;

		String url = Constant.URL + "payroll/calculated_list?employee_id="
				+ employeeID;
		String urlRange = "&range=1&rate=1";
		// This sends the basic salary the form shows. The double concatenation prints a
		// decimal, so "2500" is sent as "2500.0".
		String urlBaseSalary = "&basic_salary="
				+ (Double.valueOf(edtBaseSalary.getText().toString().trim()));
		String urlStartDate = "&start_date="
				+ Utils.sendDateToApi(strStartDate);
		String urlEndDate = "&end_date=" + Utils.sendDateToApi(strEndDate);
		String urlCurID = "&currency_id=" + currencyID;
		String urlStaffTeacher = "&employeeType=" + staff_teacher;

		// list1 and list2 hold only the saved rows not marked removed.
		ArrayList<HashMap<String, String>> list1 = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> list2 = new ArrayList<HashMap<String, String>>();

		for (HashMap<String, String> hashMap2 : listAddition) {
			if (hashMap2.get("isDeleted").equalsIgnoreCase("false")) {
				list1.add(hashMap2);
			}
		}

		for (HashMap<String, String> hashMap : listDeduction) {
			if (hashMap.get("isDeleted").equalsIgnoreCase("false")) {
				list2.add(hashMap);
			}
		}

		if (list1.size() != 0 || list2.size() != 0
				|| listExtraAdddition.size() != 0
				|| listExtraDeduction.size() != 0) {
			// Each row becomes "id-amount-desc|", the desc URL-encoded. A type 12 row of 500 with no
			// comment and a type 7 row of 40 with "Bonus" give "12-500.0-null|7-40.0-Bonus". The
			// order is saved additions, extra additions, saved deductions, then extra deductions.
			StringBuilder stringBuilder = new StringBuilder();

			for (int i = 0; i < list1.size(); i++) {
				int id = Integer
						.valueOf((list1.get(i)
								.get("Payroll_Attribute_Identifier")));
				double amount = Double.valueOf(convertNullToZerp(list1.get(i)
						.get("Payroll_Attribute_Value")));
				// An empty comment is sent as the literal text "null".
				String desc = getText(list1.get(i).get("Attribute_Comment"))
						.length() == 0 ? "null" : Uri.encode(list1.get(i).get(
						"Attribute_Comment"));
				stringBuilder.append(id + "-" + amount + "-" + desc);
				stringBuilder.append("|");
			}

			for (int i = 0; i < listExtraAdddition.size(); i++) {
				int id = Integer.valueOf(listExtraAdddition.get(i).get(
						"Payroll_Attribute_Identifier"));
				double amount = Double.valueOf(convertNullToZerp(listExtraAdddition.get(i).get(
						"Payroll_Attribute_Value")));
				String desc = getText(
						listExtraAdddition.get(i).get("Attribute_Comment"))
						.length() == 0 ? "null" : Uri.encode(listExtraAdddition.get(i)
						.get("Attribute_Comment"));
				stringBuilder.append(id + "-" + amount + "-" + desc);
				stringBuilder.append("|");
			}

			for (int i = 0; i < list2.size(); i++) {
				int id = Integer.valueOf((list2.get(i)
						.get("Payroll_Attribute_Identifier")));
				double amount = Double.valueOf(convertNullToZerp(list2
						.get(i)
						.get("Payroll_Attribute_Value")));
				String desc = getText(list2
						.get(i).get("Attribute_Comment"))
						.length() == 0 ? "null" : Uri.encode(list2.get(
						i).get("Attribute_Comment"));
				stringBuilder.append(id + "-" + amount + "-" + desc);
				stringBuilder.append("|");
			}

			for (int i = 0; i < listExtraDeduction.size(); i++) {
				int id = Integer.valueOf(listExtraDeduction.get(i).get(
						"Payroll_Attribute_Identifier"));
				double amount = Double.valueOf(convertNullToZerp(listExtraDeduction.get(i).get(
						"Payroll_Attribute_Value")));
				String desc = getText(
						listExtraDeduction.get(i).get("Attribute_Comment"))
						.length() == 0 ? "null" : Uri.encode(listExtraDeduction.get(i)
						.get("Attribute_Comment"));
				stringBuilder.append(id + "-" + amount + "-" + desc);
				stringBuilder.append("|");
			}
			// This drops the trailing "|". The enclosing check guarantees at least one entry, so
			// the builder is never empty here.
			stringBuilder.deleteCharAt(stringBuilder.length() - 1);

			deductNBenefitIDString = "&listString=" + stringBuilder.toString();
		} else {
			// With no rows at all, a single placeholder entry is sent.
			deductNBenefitIDString = "&listString=0-0.0-null";
		}

		String finalUrl = url + urlRange + urlBaseSalary + urlStartDate
				+ urlEndDate + urlCurID + urlStaffTeacher
				+ deductNBenefitIDString;

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", finalUrl);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map,
				true, getString(R.string.loading),
				new AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							// An empty object shows nothing and leaves the lists as they were.
							if (jsonObject.length() > 0) {
								Utils.showToast(getActivity(), "Payroll Calculated Successfully");
								updateValues(jsonObject);

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String result) {
						Utils.showToast(getActivity(), result);
					}
				});
	}

	// Update UI after payroll calculate
	private void updateValues(JSONObject jsonObject) {
		try {
			if (jsonObject.has("payroll_line_items")) {
				JSONArray jArray = jsonObject.getJSONArray("payroll_line_items");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObject = jArray.getJSONObject(i);
					// Any type other than "Deduction", compared case-insensitively, is applied to
					// the additions.
					if (jObject.getString("Addition_Deduct").equalsIgnoreCase(
							"Deduction")) {
						for (int j = 0; j < listDeduction.size(); j++) {
							HashMap<String, String> hashMap = listDeduction.get(j);
							// Every row carrying this id gets the amount, so two rows of the same
							// type end up equal. Saved rows marked removed keep their old value,
							// while extra rows are always updated.
							if (jObject.getInt("Addition_Deduction_id") == Integer.valueOf(hashMap.get("Payroll_Attribute_Identifier"))) {
								if (hashMap.get("isDeleted").equalsIgnoreCase("false")) {
									hashMap.put("Payroll_Attribute_Value",String.valueOf(jObject.getDouble("Amount")));
									listDeduction.set(j, hashMap);
								}
								
							}
						}
						for (int k = 0; k < listExtraDeduction.size(); k++) {
							HashMap<String, String> hMap = listExtraDeduction.get(k);
							if (jObject.getInt("Addition_Deduction_id") == Integer.valueOf(hMap.get("Payroll_Attribute_Identifier"))) {
								
								hMap.put("Payroll_Attribute_Value",String.valueOf(jObject.getDouble("Amount")));
								listExtraDeduction.set(k, hMap);
							}
						}
					} else {
						for (int j = 0; j < listAddition.size(); j++) {
							HashMap<String, String> hashMap = listAddition.get(j);
							if (jObject.getInt("Addition_Deduction_id") == Integer.valueOf(hashMap.get("Payroll_Attribute_Identifier"))) {
								if (hashMap.get("isDeleted").equalsIgnoreCase("false")) {
									hashMap.put("Payroll_Attribute_Value",
											String.valueOf(jObject.getDouble("Amount")));
									listAddition.set(j, hashMap);
								}
								
							}
						}
						for (int k = 0; k < listExtraAdddition.size(); k++) {
							HashMap<String, String> hMap = listExtraAdddition.get(k);
							if (jObject.getInt("Addition_Deduction_id") == Integer.valueOf(hMap.get("Payroll_Attribute_Identifier"))) {
								
								hMap.put("Payroll_Attribute_Value",String.valueOf(jObject.getDouble("Amount")));
								listExtraAdddition.set(k, hMap);
							}
						}
					}
				}
				// These totals replace the loaded ones and are what sendData writes into
				// Payroll_Item. All four layouts are rebuilt afterwards so the edit fields show
				// the returned amounts.
				strTotalNetSalary = jsonObject.getString("net_salary");
				strTotalPayableTax = jsonObject.getString("total_tax_payable");
				strTotalTaxGross = jsonObject.getString("taxable_gross_salary");
				strTotalGross = jsonObject.getString("gross_salary");
				strTotalRelief = jsonObject.getString("total_relief");
				strTaxableAllowance = jsonObject.getString("taxable_allowance");
				strNonTaxableAllowance = jsonObject.getString("non_taxable_allowance");
				strTotalDeductionNI = jsonObject.getString("total_deduction_noincometax");
				strNetIncome = jsonObject.getString("net_income");
				tvTotalNetSalary.setText(getString(R.string.net_salary) + ": "
						+ strTotalNetSalary);
				tvTotalPayableTax.setText(getString(R.string.total_payable_tax)
						+ ": " + strTotalPayableTax);
				tvTotalTaxGross.setText(getString(R.string.total_taxable_gross)
						+ ": " + strTotalTaxGross);
				tvTotalGross.setText(getString(R.string.total_gross) + ": "
						+ currency + " " + strTotalGross);
				// setUI - Benefits List
				setAdditionLineItem();
				// setUI - Deduction List
				setDeductionItem();
				// Refresh extra benefit rows
				setExtraAddition(0);
				// Refresh extra deduction rows
				setExtraDeduction(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Set data to send
	private void sendData() {
		// This builds one PUT body holding Payroll_Item, the kept saved rows, the new rows and the
		// ids of removed saved rows.
		try {
			JSONObject jsonObject = new JSONObject();

			JSONObject jsonObjectOne = new JSONObject();
			jsonObjectOne.put("General_Ledger_Identifier", Integer.valueOf(glID));
			jsonObjectOne.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
			// Any type other than "Teacher", compared case-insensitively, is sent as staff.
			if (staff_teacher.equalsIgnoreCase("Teacher")) {
				jsonObjectOne.put("Teacher_Identifier", Integer.valueOf(employeeID));
				// JSONObject.put with a null value removes the key, so the body carries only the
				// identifier that applies.
				jsonObjectOne.put("Staff_Identifier", null);
			} else {
				jsonObjectOne.put("Staff_Identifier", Integer.valueOf(employeeID));
				jsonObjectOne.put("Teacher_Identifier", null);
			}
			// The click handler checked only that the field is not blank. A non-numeric value
			// throws here, a message is shown, and nothing is sent.
			jsonObjectOne.put("Amount", Double.valueOf(edtBaseSalary.getText().toString().trim()));
			jsonObjectOne.put("Transaction_Description", edtDesc.getText().toString().trim());
			jsonObjectOne.put("Currency_Identifier", Integer.valueOf(currencyID));
			jsonObjectOne.put("Payroll_Begin_Date", Utils.sendDateToApi(strStartDate));
			jsonObjectOne.put("Payroll_End_Date", Utils.sendDateToApi(strEndDate));
			// The totals come from the last successful calculation. Those not read in setData are
			// still null when no calculation ran.
			jsonObjectOne.put("Payroll_Total_Gross_Amount", Double.valueOf(convertNullToZerp(strTotalGross)));
			jsonObjectOne.put("Payroll_Total_Net_Amount", Double.valueOf((strTotalNetSalary)));
			jsonObjectOne.put("Updated_By", pref.getName());
			jsonObjectOne.put("Taxable_Gross_Salary", Double.valueOf(convertNullToZerp(strTotalTaxGross)));
			jsonObjectOne.put("Total_Tax_Payable", Double.valueOf(convertNullToZerp(strTotalPayableTax)));
			jsonObjectOne.put("Taxable_Allowance", Double.valueOf(convertNullToZerp(strTaxableAllowance)));
			jsonObjectOne.put("Non_Tax_Allowance", Double.valueOf(convertNullToZerp(strNonTaxableAllowance)));
			jsonObjectOne.put("Total_Deductions_noIncomeTax", Double.valueOf(convertNullToZerp(strTotalDeductionNI)));
			jsonObjectOne.put("Net_Income", Double.valueOf(convertNullToZerp(strNetIncome)));
			jsonObjectOne.put("Tax_Relief", Double.valueOf(convertNullToZerp(strTotalRelief)));

			JSONArray payrollLineItems = new JSONArray();
			JSONArray deletePayrollLineItems = new JSONArray();
			JSONArray extraPayrollLineItems = new JSONArray();

			// Line items - Benefits array from update list
			for (HashMap<String, String> hashMap : listAddition) {
				JSONObject jBenefit = new JSONObject();
				JSONObject jDeleteItem = new JSONObject();

				// Kept saved rows are sent whole, with GL_Item_Identifier as the string read
				// earlier. Removed rows send only that identifier as an integer, under
				// Delete_Payroll_Line_Items.
				if (hashMap.get("isDeleted").equalsIgnoreCase("false")) {
					jBenefit.put("GL_Item_Identifier",hashMap.get("GL_Item_Identifier"));
					jBenefit.put("Payroll_Attribute", hashMap.get("Payroll_Attribute"));
					jBenefit.put("Payroll_Attribute_Value",hashMap.get("Payroll_Attribute_Value"));
					jBenefit.put("Payroll_Addition_Deduction",hashMap.get("Payroll_Addition_Deduction"));
					jBenefit.put("GL_Item_Name", hashMap.get("Payroll_Attribute"));
					jBenefit.put("GL_Item_Amount",Double.valueOf(hashMap.get("Payroll_Attribute_Value")));
					jBenefit.put("GL_Item_Description",hashMap.get("Attribute_Comment"));
					payrollLineItems.put(jBenefit);
				} else if (hashMap.get("isDeleted").equalsIgnoreCase("true")) {
					jDeleteItem.put("GL_Item_Identifier",Integer.valueOf(hashMap.get("GL_Item_Identifier")));
					deletePayrollLineItems.put(jDeleteItem);
				}
			}
			// Line_Item - Deduction array from update list
			for (HashMap<String, String> hashMap : listDeduction) {
				JSONObject jDeduction = new JSONObject();
				JSONObject jDeleteItem = new JSONObject();

				if (hashMap.get("isDeleted").equalsIgnoreCase("false")) {
					jDeduction.put("GL_Item_Identifier",hashMap.get("GL_Item_Identifier"));
					jDeduction.put("Payroll_Attribute",
							hashMap.get("Payroll_Attribute"));
					jDeduction.put("Payroll_Attribute_Value",
							hashMap.get("Payroll_Attribute_Value"));
					jDeduction.put("Payroll_Addition_Deduction",
							hashMap.get("Payroll_Addition_Deduction"));
					jDeduction.put("GL_Item_Name",
							hashMap.get("Payroll_Attribute"));
					jDeduction.put("GL_Item_Amount",
							Double.valueOf(hashMap.get("Payroll_Attribute_Value")));
					jDeduction.put("GL_Item_Description",
							hashMap.get("Attribute_Comment"));
					payrollLineItems.put(jDeduction);

				} else if (hashMap.get("isDeleted").equalsIgnoreCase("true")) {
					jDeleteItem.put("GL_Item_Identifier",
							Integer.valueOf(hashMap.get("GL_Item_Identifier")));
					deletePayrollLineItems.put(jDeleteItem);
				}
			}
			// Extra benefits
			for (HashMap<String, String> hashMap : listExtraAdddition) {
				// New rows have no GL_Item_Identifier yet, so they carry the ledger, the creator
				// and the currency instead.
				JSONObject jBenefit = new JSONObject();
				jBenefit.put("General_Ledger_Identifier", Integer.valueOf(glID));
				jBenefit.put("Payroll_Attribute", hashMap.get("Payroll_Attribute"));
				jBenefit.put("Payroll_Attribute_Value",Double.valueOf(hashMap.get("Payroll_Attribute_Value")));
				jBenefit.put("Payroll_Attribute_Identifier",hashMap.get("Payroll_Attribute_Identifier"));
				jBenefit.put("Payroll_Addition_Deduction",hashMap.get("Payroll_Addition_Deduction"));
				jBenefit.put("Created_By", pref.getName());
				jBenefit.put("GL_Item_Name", hashMap.get("Payroll_Attribute"));
				jBenefit.put("GL_Item_Amount",Double.valueOf(hashMap.get("Payroll_Attribute_Value")));
				jBenefit.put("Currency_Identifier", Integer.valueOf(currencyID));
				jBenefit.put("GL_Item_Description",hashMap.get("Attribute_Comment"));
				extraPayrollLineItems.put(jBenefit);
			}
			// Extra Deductions
			for (HashMap<String, String> hashMap : listExtraDeduction) {
				JSONObject jDeduction = new JSONObject();
				jDeduction.put("General_Ledger_Identifier", Integer.valueOf(glID));
				jDeduction.put("Payroll_Attribute",
						hashMap.get("Payroll_Attribute"));
				jDeduction.put("Payroll_Attribute_Value",
						Double.valueOf(hashMap.get("Payroll_Attribute_Value")));
				jDeduction.put("Payroll_Addition_Deduction",
						hashMap.get("Payroll_Addition_Deduction"));
				jDeduction.put("Payroll_Attribute_Identifier",
						hashMap.get("Payroll_Attribute_Identifier"));
				jDeduction.put("Created_By", pref.getName());
				jDeduction.put("GL_Item_Name",
						hashMap.get("Payroll_Attribute"));
				jDeduction.put("GL_Item_Amount",
						Double.valueOf(hashMap.get("Payroll_Attribute_Value")));
				jDeduction.put("Currency_Identifier", Integer.valueOf(currencyID));
				jDeduction.put("GL_Item_Description",
						hashMap.get("Attribute_Comment"));
				extraPayrollLineItems.put(jDeduction);
			}
			jsonObject.put("Payroll_Item", jsonObjectOne);
			jsonObject.put("Payroll_Line_Items", payrollLineItems);
			jsonObject.put("Extra_Payroll_Line_Items", extraPayrollLineItems);
			jsonObject.put("Delete_Payroll_Line_Items", deletePayrollLineItems);
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("url", Constant.URL + "payroll/transacted_employee_payroll");
			map.put("body", jsonObject.toString());

			new ParseController(getActivity(), HttpMethod.PUT, map, true,
					getString(R.string.loading),
					new AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String result) {
							// The alert is shown first, then the fragment pops back to the
							// previous screen.
							displaySuccessAlert(result);
							getActivity().getSupportFragmentManager()
									.popBackStack();
						}

						@Override
						public void onFailed(String result) {
							displayErrorAlert(result);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.amount));
		}
	}
}
