/*
 * Lists a school's payroll addition and deduction attributes: the submit button builds a GET
 * request, processData parses the JSON reply into three shared lists, and setData renders a chosen
 * list as clickable rows inside llayout. The radio buttons switch between the full, taxable and
 * non-taxable lists, so they only show rows after a successful submit has filled those lists.
 * Tapping a row opens a PayrollDeductionAdditionDetails dialog for that row, and the export button
 * asks for an email address and hands it to exportData.
 */
package com.telvavan.infoviewsims.fragment.payroll;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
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
import com.telvavan.infoviewsims.dialog.PayrollDeductionAdditionDetails;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * fragment reviewpayrolladditiondeduction.xml
 */
public class ReviewPayrollAdditionDeduction extends BaseFragment {

	private AutoCompleteTextView spAttributeType;
	
	private LinearLayout llayout;
	private RadioButton rbTax;
	private RadioButton rbNotTax;
	private RadioButton rbNone;
	
	/**
	 * Attribute type labels without the first resource entry, so position 0 selects additions and
	 * 1 selects deductions in the submit handler.
	 */
	private ArrayList<String> listOfAttribute1 = new ArrayList<>();
	
	/**
	 * Every parsed row; the taxable and non-taxable lists share the same map objects, split on
	 * Deduction_Addition_Is_Taxable being "1" or "0", and a row with any other value appears only
	 * here.
	 */
	private ArrayList<HashMap<String, String>> listOfData = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfTaxable = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfNonTaxable = new ArrayList<>();

	private UserPreference pref;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created here and read later by the submit and export click handlers to supply the school
		// id.
		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.review_payroll_deduction_addition));
	}

	public static boolean isCalling = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.reviewpayrolladditiondeduction,
				container, false);

		initUI(v);

		return v;
	}

	private void initUI(View v) {

		spAttributeType = (AutoCompleteTextView) v.findViewById(R.id.spattributetype);
		ImageView imgAttributeType = (ImageView) v.findViewById(R.id.imgattributetype);
		llayout = (LinearLayout) v.findViewById(R.id.llayout);
		rbTax = (RadioButton) v.findViewById(R.id.rb1);
		rbNotTax = (RadioButton) v.findViewById(R.id.rb2);
		rbNone = (RadioButton) v.findViewById(R.id.rb3);
		
		setDropdown(spAttributeType, imgAttributeType);

		String[] ArrayListName2 = getResources().getStringArray(
				R.array.payroll_attribute_type);
		List<String> lst1 = Arrays.asList(ArrayListName2);
		listOfAttribute1 = new ArrayList<String>(lst1);
		// Dropping index 0 shifts the labels down, so with resource entries [header, A, B] the
		// list becomes [A, B] and A maps to index 0, which is addition.
		listOfAttribute1.remove(0);
		// The adapter gets its own copy, keeping listOfAttribute1 intact for the index lookups on
		// submit.
		ArrayList<String> lst2 = new ArrayList<String>(listOfAttribute1);
		spAttributeType.setAdapter(spinnerAdap2(lst2));

		rbTax.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rbTax.isChecked()) {
					// Cleared before the size check so an empty taxable list leaves the area blank
					// instead of still showing the previous rows.
					llayout.removeAllViews();
					if (listOfTaxable.size() > 0) {
						setData(listOfTaxable);
					}
				}
			}
		});
		rbNotTax.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rbNotTax.isChecked()) {
					llayout.removeAllViews();
					if (listOfNonTaxable.size() > 0) {
						setData(listOfNonTaxable);
					}
				}
			}
		});
		rbNone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rbNone.isChecked()) {
					// Unlike the other two filters, nothing is cleared when the list is empty;
					// that happens only before a submit or after an empty reply, when submit has
					// already emptied the layout.
					if (listOfData.size() > 0) {
						setData(listOfData);
					}
				}
			}
		});

		v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// All three lists are emptied before each request so repeated submits do
						// not append duplicate rows.
						listOfData.clear();
						listOfNonTaxable.clear();
						listOfTaxable.clear();
						llayout.removeAllViews();
						HashMap<String, String> parm = new HashMap<String, String>();
						String url = "payroll/payroll_deduction_addition_list_scale"
								+ "?school_id=" + pref.getSchoolId();
						// Text that matches no label gives index -1, so no payroll_attribute_type
						// is added and the request filters by school id only.
						if (listOfAttribute1.indexOf(spAttributeType.getText().toString()) == 0) {
							url = url + "&payroll_attribute_type=addition";
						} else if (listOfAttribute1.indexOf(spAttributeType.getText().toString()) == 1) {
							url = url + "&payroll_attribute_type=deduction";
						} 
						parm.put("url", Constant.URL + url);
						new ParseController(getActivity(),
								ParseController.HttpMethod.GET, parm, true,
								getString(R.string.loading),
								new ParseController.AsyncTaskCompleteListener() {
									@Override
									public void onSuccess(String result) {
										// A successful reply is parsed and shown; a failure only
										// shows the returned message as a toast.
										processData(result);
									}

									@Override
									public void onFailed(String result) {
										Utils.showToast(getActivity(), result);

									}
								});
					}
				});
		
		v.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Dialog dialog = new Dialog(getActivity());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.selectexportreporttypedialog);
						Button btntitle = (Button) dialog.findViewById(R.id.btntitle);
						btntitle.setText(getString(R.string.enter_email));
						
						final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
						
						// The typed address is passed to exportData unchanged, with no check that
						// it is filled in or well formed.
						dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								exportData(pref, getString(R.string.review_payroll_deduction_addition), edtReceiverEmail.getText().toString());
								dialog.dismiss();
							}
						});
						
						dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v1) {
								dialog.dismiss();
							}
						});
						dialog.show();
						// Set after show so the dialog window spans the screen width while keeping
						// its content height.
						dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
					}
		});

	}

	/**
	 * Parses a JSON array of payroll rows into the shared lists; getString throws if any of the
	 * nine keys is missing, and the catch then skips setData, so rows parsed before the bad one
	 * stay in the lists but are not drawn.
	 */
	private void processData(String result) {
		try {
			JSONArray ar = new JSONArray(result);
			HashMap<String, String> map = null;
			
			if (ar.length() > 0) {
				for (int i = 0; i < ar.length(); i++) {
					map = new HashMap<String, String>();
					JSONObject ob = ar.getJSONObject(i);
					map.put("Payroll_Attribute_Identifier", ob.getString("Payroll_Attribute_Identifier"));
					map.put("Payroll_Attribute", ob.getString("Payroll_Attribute"));
					map.put("Payroll_Attribute_Value", ob.getString("Payroll_Attribute_Value"));
					map.put("Payroll_Addition_Deduction", ob.getString("Payroll_Addition_Deduction"));
					map.put("Percentage_Rate", ob.getString("Percentage_Rate"));
					map.put("Payroll_Attribute_Priority", ob.getString("Payroll_Attribute_Priority"));
					map.put("Payroll_Attribute_Sub_Priority", ob.getString("Payroll_Attribute_Sub_Priority"));
					map.put("Deduction_Addition_Is_Taxable", ob.getString("Deduction_Addition_Is_Taxable"));
					map.put("Deduction_Addition_Type", ob.getString("Deduction_Addition_Type"));
					
					listOfData.add(map);
					if(map.get("Deduction_Addition_Is_Taxable").equalsIgnoreCase("1")) {
						listOfTaxable.add(map);
					} else if(map.get("Deduction_Addition_Is_Taxable").equalsIgnoreCase("0")) {
						listOfNonTaxable.add(map);
					}
				}
			} else {
				// An empty array only shows a failure toast; the lists stay empty after the clear
				// done on submit.
				Utils.showToast(getActivity(), getString(R.string.fail_record));
			}
			// After each submit the full list is shown, whatever radio button is currently
			// checked.
			if (listOfData.size() > 0) {
				setData(listOfData);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The parameter hides the field of the same name, so rows and their click handlers use the
	 * list being shown, which may be the taxable or non-taxable one. Any previous rows are removed
	 * and listOfExport is replaced with a copy of this list.
	 */
	private void setData(final ArrayList<HashMap<String, String>> listOfData) {
		listOfExport = new ArrayList<HashMap<String, String>>(listOfData);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		llayout.removeAllViews();
		for (int i = 0; i < listOfData.size(); i++) {
			final View v = inflater.inflate(
					R.layout.rowpayrolladditiondeductionreview, llayout, false);
			// The tag holds the row's position in the shown list; tapping the third row reads tag
			// 2 and opens listOfData.get(2) of that same list.
			v.setTag(i);
			HashMap<String, String> map = listOfData.get(i);
			TextView tvattribute = (TextView) v.findViewById(R.id.tvattribute);
			TextView tvalue = (TextView) v.findViewById(R.id.tvalue);
			TextView tvrate = (TextView) v.findViewById(R.id.tvrate);
			TextView taxpriority = (TextView) v.findViewById(R.id.taxpriority);
			TextView tvtaxsatus = (TextView) v.findViewById(R.id.tvtaxsatus);
			
			tvattribute.setText(map.get("Payroll_Attribute"));
			tvalue.setText(getTextDesk(map.get("Payroll_Attribute_Value")));
			tvrate.setText(getTextDesk(map.get("Percentage_Rate")));
			taxpriority.setText(map.get("Payroll_Attribute_Priority"));
			
			// A taxable value other than "1" or "0" leaves the status text as set in the row
			// layout.
			if(map.get("Deduction_Addition_Is_Taxable").equalsIgnoreCase("1")) {
				tvtaxsatus.setText(getString(R.string.taxable));
			} else if(map.get("Deduction_Addition_Is_Taxable").equalsIgnoreCase("0")) {
				tvtaxsatus.setText(getString(R.string.not_taxable));
			} 

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View rowv) {
					int posi = (Integer) v.getTag();
					HashMap<String, String> map = listOfData.get(posi);

					FragmentTransaction ft = getActivity()
							.getSupportFragmentManager().beginTransaction();
					// Any fragment already shown under the "dialog" tag is removed in the same
					// transaction, so only one detail dialog is open at a time.
					Fragment prev = getActivity().getSupportFragmentManager()
							.findFragmentByTag("dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					DialogFragment dg = new PayrollDeductionAdditionDetails();
					// The row is handed over through a static field rather than arguments, so it
					// must be assigned before show for the dialog to see the tapped row.
					PayrollDeductionAdditionDetails.map = map;
					dg.setTargetFragment(ReviewPayrollAdditionDeduction.this, 0);
					dg.show(ft, "dialog");
				}
			});

			llayout.addView(v);
		}
	}

}
