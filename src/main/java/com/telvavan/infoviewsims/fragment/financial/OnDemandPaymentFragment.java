/*
 * Records a one-off payment for a chosen student and posts it to the school backend. The payment
 * is made of bill rows priced from a cached invoice-item catalogue, or of inventory sale rows
 * priced from fetched stock items. onActivityCreated loads cached invoice items, bank accounts and
 * terms and requests revenue account types and active payment providers, while onCreateView builds
 * the form and wires its listeners. Each row is a HashMap in listofItems or listOfInvenItems; text
 * watchers replace these maps and call changeTotalAmount, which keeps totalAmount and price in
 * step. Which of layoutforItems or layoutInventory is visible decides the mode for the add and
 * delete buttons, changeTotalAmount, submitClick and callApi. submitClick validates the form,
 * builds one JSON transaction and sends it to selective billing for advance payments, to a card
 * gateway through a WebView, to a mobile-money endpoint, or to the plain transaction endpoint.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.iid.FirebaseInstanceId;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.PaymentHistoryDialogFragment;
import com.telvavan.infoviewsims.dialog.SelectSingleInvoiceItem;
import com.telvavan.infoviewsims.dialog.StudentSearchDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.Inventory.CreateInventoryItem;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnDemandPaymentFragment extends BaseFragment{
	
	/**
	 * Card and mobile-money fields (edtCard*, edtMM*, edtMonth, edtYear, edtCVV, edtVoucherCode)
	 * live in the inflated payment popup and are bound in setPaymentView, not in initUI, so they
	 * stay null until setPaymentView has run.
	 */
	private EditText etDueDate,etPayerName,etChequeNumber,etDesc,etMobileNo,edtCardName,edtCardNum,edtMonth,edtYear,edtCVV,edtMMNumber,edtMMPayer,edtVoucherCode,edtCardPhoneNumber;
	private TextView tvStudentName,tvTotalAmount,tvRefNum,tvSucess;
	private ImageView imgDueDate,imgCurrency,imgModeOfPayment;
	private View paymentView;
	/**
	 * These AutoCompleteTextViews act as dropdowns; a choice is resolved by looking up the
	 * displayed text in a parallel name list, so typed text that matches no entry gives index -1.
	 */
	private AutoCompleteTextView spnCurrency,spnBankAccount,spnModeOfPayment,spnMobileNo,spnRevenueAccountType,spBranch,spSchoolTerm;
	private Button btnOkay;
	/**
	 * The first entry of each array is a prompt string: submitClick uses it as the toast text for
	 * a missing choice, and a mode-of-payment text equal to strPaymentMode[0] counts as no choice.
	 */
	private String[] strCurrency,strBankAccount,strPaymentMode,strRevenueAccountType;
	private CheckBox chkSendNotification,chkViewReceipt;
	private LinearLayout llItems,llInventory,layoutforItems,layoutInventory,llmode,llcard,llMM;
	private ScrollView llMain;
	private WebView webSite;
	private DatabaseHelper dbHelper;
	private RadioButton rbBill, rbInventory;
	private RelativeLayout relmain,llmsg;
	/**
	 * Grouped two-decimal format used only for the card Payment_Amount; for example 1234.5 formats
	 * as "1,234.50".
	 */
	private DecimalFormat formatter = new DecimalFormat("###,###,###,##0.00");
	
	/**
	 * Invoice-item catalogue parsed from the cached billable items; a bill row's "pos" value is an
	 * index into this list and into listofInvoiceItem, which holds the names in the same order.
	 */
	private List<HashMap<String,String>> listofInvoice = new ArrayList<HashMap<String,String>>();
	private List<String> listofInvoiceItem;
	/**
	 * Copies of the static currency lists taken when the fragment is constructed; the two lists
	 * are parallel, so the index of an identifier in listCurrencyID gives its short symbol in
	 * listCurrencySym.
	 */
	private List<String> listCurrencySym = new ArrayList<String>(SchoolCurrency.listShortCurrency),listCurrencyID = new ArrayList<String>(SchoolCurrency.listCurrencyID);
	/**
	 * Branch maps and branch names are parallel: the index of a name in listBranch selects the map
	 * holding its Branch_Identifier.
	 */
	private ArrayList<HashMap<String,String>> listofBranch = new ArrayList<HashMap<String,String>>(SchoolBranch.listOfBranch);
	private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);
	/**
	 * bankAccountIndex starts at -1, meaning no account, and submit refuses while it is negative;
	 * currency holds the chosen account's Currency_Identifier with 0 meaning none; mobileNoIndex
	 * above 0 means a country code is prefixed to the payer mobile; invoiceTag is the bill row
	 * awaiting the advance-invoice picker result.
	 */
	private int  currencyIndex=0,currency=0,bankAccountIndex=-1,mobileNoIndex=0,revenueAccountIndex=0,studentId=0,invoiceTag,classId=0;
	private List<String> listInventoryItems;
	/**
	 * One map per bill row with keys pos, amount, details, name and, after the advance picker,
	 * invoiceID; a row's index here equals the tag set on its row view.
	 */
	private ArrayList<HashMap<String,String>> listofItems = new ArrayList<HashMap<String,String>>();	
	/**
	 * One map per inventory row with keys pos, amount (unit price), quantity, total_amount and
	 * name.
	 */
	private ArrayList<HashMap<String,String>> listOfInvenItems = new ArrayList<HashMap<String,String>>();
	/**
	 * listOfInventorys is the branch-filtered stock list that rows index into;
	 * masterlistOfInventorys keeps the full fetched list so a branch change or a cleared branch
	 * can refilter from it.
	 */
	private ArrayList<HashMap<String,String>> listOfInventorys = new ArrayList<HashMap<String,String>>();
	private ArrayList<HashMap<String,String>> masterlistOfInventorys = new ArrayList<HashMap<String,String>>();
	private ArrayList<HashMap<String,String>> listOfBankAccount = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String,String>> listOfServiceProvider = new ArrayList<HashMap<String,String>>();
	private ArrayList<HashMap<String,String>> listOfAccountType= new ArrayList<HashMap<String,String>>();
	private ArrayList<HashMap<String,String>> listOfSchoolTerm = new ArrayList<HashMap<String,String>>(SchoolTerm.listOfSchoolTerm);
	private List<String> listSchoolTerm = new ArrayList<String>();
	private List<String> listRevenue = new ArrayList<String>();
	private List<String> listBank = new ArrayList<String>();
	/**
	 * isCalling is raised while a transaction POST is in flight so a second tap does not resend;
	 * isCheck1 and isCheck2 hold the accepted state of the two checkboxes; isFirstCall lets the
	 * card return URL be handled once; isInventoryFirstCall makes only the first inventory-tab
	 * visit fetch stock.
	 */
	private boolean isCalling=false,isCheck2=false,isCheck1=false,isFirstCall=true,isInventoryFirstCall=true;
	/**
	 * Zero means no revenue account is chosen, which blocks submit.
	 */
	private Integer glAccountIdentifier=0;
	private UserPreference pref;
	/**
	 * externalPaymentID is the part of the card order id after its last '-', reused in the status
	 * update and the success message; key is the provider's portal user name, used as the
	 * encryption key for the card form fields and signature.
	 */
	private String externalPaymentID="",visaMasterCard="",key="";
	private JSONObject resquestObj;
	/**
	 * price mirrors totalAmount after each recompute and is what the mobile-money and card flows
	 * charge; transaction_fee is kept as a field because cardProcessing computes it and
	 * sendCardDetails adds it to the amount.
	 */
	private double price,transaction_fee=0,totalAmount;
	
	public static OnDemandPaymentFragment newInstance(Bundle args) {

		OnDemandPaymentFragment f = new OnDemandPaymentFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// dbHelper and pref are created first because every loader below reads pref; the views
		// already exist because onCreateView ran before this callback, so the loaders can fill
		// dropdowns directly.
		super.onActivityCreated(savedInstanceState);
		dbHelper = new DatabaseHelper(getActivity());
		pref=new UserPreference(getActivity());
		// Reading the cached catalogue ends in setData(1), so the bill section starts with one
		// empty row; getSubAccountID and getServiceProvider only start requests whose results
		// arrive later.
		getCurrencyAndInvoiceItems();
		getSubAccountID();
		getBankAccounts();
		getServiceProvider();
		setTerm();
		
		// When opened from the student accounts screen, the student is preselected from string
		// arguments; a non-numeric studentid or class makes the parse throw here.
		Bundle bundle = getArguments();
		if (bundle != null) {
			if(bundle.containsKey("From_UI")&& bundle.getString("From_UI").equalsIgnoreCase("StudentAccounts")){
				String name=bundle.getString("studentname");
				studentId=Integer.valueOf(bundle.getString("studentid"));
				tvStudentName.setText("Bills for "+name);
				classId=Integer.parseInt(bundle.getString("class"));
			}
			
		}
		
		// Without date-picker permission the due date is fixed to today and both the field and its
		// picker icon are disabled.
		if(!pref.getPERMISSION_ONDEMANDDATEPICKER()){
			imgDueDate.setEnabled(false);
			etDueDate.setEnabled(false);
			etDueDate.setText(Utils.getCurrentDateUI());
		}
		
	}
    
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
	    // Inflates the form and binds all views before onActivityCreated fills them with data.
	    View v=inflater.inflate(R.layout.ondemadpayment, container, false);
		initUI(v);
		setTitle(getString(R.string.ondemandpayment));
		return v;
	 }

	private void initUI(View v) {
		
		llMain=(ScrollView)v.findViewById(R.id.llmain);
		llmode=(LinearLayout)v.findViewById(R.id.llmode);
		llmsg=(RelativeLayout)v.findViewById(R.id.llmsg);
		llInventory=(LinearLayout)v.findViewById(R.id.ll1);
		llItems=(LinearLayout)v.findViewById(R.id.ll0);
		layoutInventory=(LinearLayout)v.findViewById(R.id.llinventory);
		imgDueDate=(ImageView)v.findViewById(R.id.imgduedate);
		imgCurrency=(ImageView)v.findViewById(R.id.imgcurrency);
		ImageView imgBank=(ImageView)v.findViewById(R.id.imgbankaccount);
		imgModeOfPayment=(ImageView)v.findViewById(R.id.imgmodeofpayment);
		ImageView imgRevenue=(ImageView)v.findViewById(R.id.imgrevenueaccounttype);
		ImageView imgMobile=(ImageView)v.findViewById(R.id.imgmobileno);
		// The online-payment popup is inflated into llmode and added to it, so its card and
		// mobile-money panels travel with llmode when it slides in or out.
		paymentView=LayoutInflater.from(getActivity()).inflate(R.layout.payexternalpopup, llmode,false);
		llmode.addView(paymentView);
		
		etDueDate=(EditText)v.findViewById(R.id.etduedate);
		etPayerName=(EditText)v.findViewById(R.id.etpayername);
		etDesc=(EditText)v.findViewById(R.id.etdesc);
		etMobileNo=(EditText)v.findViewById(R.id.etmobile);
		etChequeNumber=(EditText)v.findViewById(R.id.etcheque);
		tvStudentName=(TextView)v.findViewById(R.id.tvname);
		spnCurrency=(AutoCompleteTextView)v.findViewById(R.id.spcurrency);
		spnBankAccount=(AutoCompleteTextView)v.findViewById(R.id.spbankaccount);
		spnRevenueAccountType=(AutoCompleteTextView)v.findViewById(R.id.sprevenueaccounttype);
		spSchoolTerm=(AutoCompleteTextView)v.findViewById(R.id.spschoolterm);
		spnMobileNo=(AutoCompleteTextView)v.findViewById(R.id.spmobileno);
		spnModeOfPayment=(AutoCompleteTextView)v.findViewById(R.id.spmodeofpayment);
		spBranch=(AutoCompleteTextView)v.findViewById(R.id.spbranch);
		ImageView imgbr=(ImageView)v.findViewById(R.id.imgbranch);
		ImageView imgschoolterm=(ImageView)v.findViewById(R.id.imgschoolterm);
		layoutforItems=(LinearLayout)v.findViewById(R.id.layoutforitems);
		setDropdownFilter(spnMobileNo, imgMobile, listofCountryName);
		setDropdownFilter(spBranch, imgbr, listBranch);
		setDropdownFilter(spSchoolTerm, imgschoolterm, listSchoolTerm);
		setDropdownFilter(spnBankAccount, imgBank, listBank);
		setDropdownFilter(spnRevenueAccountType, imgRevenue, listRevenue);
		// The branch and country dropdowns get their adapters here; the bank, term and revenue
		// dropdowns get theirs once their data is loaded.
		spBranch.setAdapter(spinnerAdap2(listBranch));
		spnMobileNo.setAdapter(spinnerAdap2(listofCountryName));
		chkSendNotification=(CheckBox)v.findViewById(R.id.chksendnotification);
		chkViewReceipt=(CheckBox)v.findViewById(R.id.chkviewreceipt);
		rbBill=(RadioButton)v.findViewById(R.id.rb1);
		rbInventory=(RadioButton)v.findViewById(R.id.rb2);
		strCurrency = getResources().getStringArray(R.array.currency);
		strBankAccount = getResources().getStringArray(R.array.selectaccounttype);
		strPaymentMode = getResources().getStringArray(R.array.selectmodeofpayment);
		strRevenueAccountType = getResources().getStringArray(R.array.revenue_account_type);
		tvRefNum=(TextView)v.findViewById(R.id.tvref);
		tvSucess=(TextView)v.findViewById(R.id.tvmsg);
		relmain=(RelativeLayout)v.findViewById(R.id.relmain);
		webSite=(WebView)v.findViewById(R.id.webview);
		btnOkay=(Button)v.findViewById(R.id.btnokay);
		// Installs the country listener and the plain payment-mode list; getServiceProvider later
		// replaces the mode list with one that also holds the online provider entries.
		setDefaultSpinner();
		
		v.findViewById(R.id.imgduedate).setOnClickListener(mShowDatePickerDueDate);
		v.findViewById(R.id.btnsubmit).setOnClickListener(submitClick);
		// Opens the student search with request code 1; the chosen student comes back through
		// onActivityResult. Any fragment already tagged "dialog" is removed first so only one
		// search dialog is shown.
		v.findViewById(R.id.btnfindstudent).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager()
		                .beginTransaction();
		        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager()
		                .findFragmentByTag("dialog");
		        if (prev != null) {
		            ft.remove(prev);
		        }
		        ft.addToBackStack(null);
		        final DialogFragment newFragment = StudentSearchDialogFragment.newInstance();
		        newFragment.setTargetFragment(OnDemandPaymentFragment.this, 1);
		        newFragment.show(ft, "dialog");
			}
		});
		
		tvTotalAmount=(TextView)v.findViewById(R.id.tvtotalamount);
		final ImageView btnDelete=(ImageView)v.findViewById(R.id.btndeleteitem);
		btnDelete.setVisibility(View.GONE);
		// Adds an empty row to whichever section is visible, but refuses when that section's
		// catalogue is empty because a row would have no items to pick.
		v.findViewById(R.id.btnadditem).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				                    if(layoutforItems.getVisibility()==View.VISIBLE){
				                    	if(listofInvoice.size()==0){
											Utils.showToast(getActivity(), getString(R.string.no_invoiceitem));
											return;
										}
				                		setData(1);
				                	}else if(layoutInventory.getVisibility()==View.VISIBLE){
				                		if(listOfInventorys.size()==0){
				                			Utils.showToast(getActivity(), getString(R.string.no_inventoryitems));
				                			return;
				                		}
				                		setInventoryData(1);
				                	}
		}});
		
		// Removes the last row of the visible section (type 2); the same empty-catalogue guard
		// applies.
		v.findViewById(R.id.btndeleteitem).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(layoutforItems.getVisibility()==View.VISIBLE){
					if(listofInvoice.size()==0){
						Utils.showToast(getActivity(), getString(R.string.no_invoiceitem));
						return;
					}
					setData(2);
				}else if(layoutInventory.getVisibility()==View.VISIBLE){
					if(listOfInventorys.size()==0){
	        			Utils.showToast(getActivity(), getString(R.string.no_inventoryitems));
	        			return;
	        		}
					setInventoryData(2);
				}
			}
		});
		
		// A click has already flipped the checkbox, so every branch sets its state explicitly from
		// the permission and isCheck2. Turning it on needs a confirmation dialog, and the box only
		// stays ticked if Yes is chosen; turning it off needs none.
		chkSendNotification.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(pref.getPERMISSION_SENDBILLNOTIFICATION()){					
					if(isCheck2){
						chkSendNotification.setChecked(false);
						isCheck2=false;						
					}else{
						AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
						builder.setTitle(getString(R.string.notification));
						builder.setMessage(getString(R.string.pushmessage_bills));
						builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								chkSendNotification.setChecked(true);
								isCheck2=true;
							}
						});
						
						builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								chkSendNotification.setChecked(false);
								isCheck2=false;
							}
						});
						
						builder.setCancelable(false);
						builder.show();
						
					}
					
				}else{
					chkSendNotification.setChecked(false);
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
					isCheck2=false;
				}
			}
		});
		
		// Toggles the receipt option from isCheck1 rather than from the click, and keeps it
		// unticked without permission; callApi reads this box to decide whether to open the
		// receipt after success.
		chkViewReceipt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(pref.getPERMISSION_VIEWPATMENTRECEIPT()){
					if(!isCheck1){
						chkViewReceipt.setChecked(true);
						isCheck1=true;
					}else{
						chkViewReceipt.setChecked(false);
						isCheck1=false;
					}
				}else{
					chkViewReceipt.setChecked(false);
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				}
				
			}
		});
		
		
		setPaymentView();
		
		// Mode texts containing "ONLINE" are the provider entries appended by getServiceProvider.
		// Choosing one slides the payment panel in, shows the card panel when the text also
		// contains "Card" and otherwise the mobile-money panel, fixes the due date to today and
		// hides the payer name, which the popup's payer fields fill instead.
		spnModeOfPayment.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (spnModeOfPayment.getText().toString().contains("ONLINE")) {
					llmode.setVisibility(View.VISIBLE);
					llmode.animate().translationX(0).setDuration(500)
							.setListener(new AnimatorListenerAdapter() {

								@Override
								public void onAnimationEnd(Animator animation) {
									super.onAnimationEnd(animation);
									llmode.clearAnimation();
								}
							});
					if (spnModeOfPayment.getText().toString().contains("Card")) {
						llcard.setVisibility(View.VISIBLE);
						llMM.setVisibility(View.GONE);
					} else {
						llMM.setVisibility(View.VISIBLE);
						llcard.setVisibility(View.GONE);
					}
					etDueDate.setText(Utils.getCurrentDateUI());
					etDueDate.setEnabled(false);
					imgDueDate.setEnabled(false);
					etPayerName.setVisibility(View.GONE);
					// A cheque number is asked for only when the mode text contains "Cheque";
					// hiding the field also clears it so no stale number is sent.
					if (spnModeOfPayment.getText().toString().contains("Cheque")) {
						etChequeNumber.setVisibility(View.VISIBLE);

					} else {
						etChequeNumber.setText("");
						etChequeNumber.setVisibility(View.GONE);
					}

					// A mode naming the voucher-requiring provider shows the voucher field and
					// starts the voucher help prompt; any other mode clears and hides it.
					if (spnModeOfPayment.getText().toString()
							.toLowerCase().contains("vodafone")) {
						edtVoucherCode.setVisibility(View.VISIBLE);
						checkVodafoneVoucher();
					} else {
						edtVoucherCode.setText("");
						edtVoucherCode.setVisibility(View.GONE);
					}

				} else {
					// For a non-online mode the panel slides left by its own height and is hidden
					// only when the animation ends; the mobile and payer fields are cleared and
					// re-enabled, and the due date becomes editable again only with permission.
					if (llmode.getVisibility() == View.VISIBLE) {
						llmode.animate()
								.translationX(-llmode.getHeight()).setDuration(500)
								.setListener(new AnimatorListenerAdapter() {

									@Override
									public void onAnimationEnd(Animator animation) {
										super.onAnimationEnd(animation);
										llmode.setVisibility(
												View.GONE);
										llmode.clearAnimation();
									}
								});
					}
					etMobileNo.setText("");
					etMobileNo.setEnabled(true);
					etPayerName.setVisibility(View.VISIBLE);
					etPayerName.setText("");
					if (pref.getPERMISSION_ONDEMANDDATEPICKER()) {
						imgDueDate.setEnabled(true);
						etDueDate.setEnabled(true);
					}
					
					if (spnModeOfPayment.getText().toString().contains("Cheque")) {
						etChequeNumber.setVisibility(View.VISIBLE);

					} else {
						etChequeNumber.setText("");
						etChequeNumber.setVisibility(View.GONE);
					}
				}
			}

		});
		
		// Bill mode hides the section delete button because each bill row has its own delete icon,
		// recomputes the total over bill rows, and rebuilds the mode list with the online provider
		// entries after the base modes.
		rbBill.setOnClickListener(new OnClickListener() {
             
			@Override
			public void onClick(View v) {
				
				layoutforItems.setVisibility(View.VISIBLE);
				llItems.setVisibility(View.VISIBLE);
				layoutInventory.setVisibility(View.GONE);
				llInventory.setVisibility(View.GONE);
				btnDelete.setVisibility(View.GONE);
				changeTotalAmount();
				List<String> listPayment = new ArrayList<String>();
				listPayment.add(strPaymentMode[0]);
				for (int i = 1; i < strPaymentMode.length; i++) {
					listPayment.add(strPaymentMode[i]);
				}

				for (HashMap<String, String> map : listOfServiceProvider) {
					listPayment.add(map.get("Payment_Service_Provider_Name")
							+ " - ONLINE");
				}
				
				setDropdownFilter(spnModeOfPayment, imgModeOfPayment, listPayment);
			}
		});
		
		// The first inventory visit fetches stock; later visits with no stock offer to create an
		// item. Inventory mode offers only the base payment modes, so online payment is not
		// available for inventory sales.
		rbInventory.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isInventoryFirstCall){
					getInventoryItems();
				}else{
					if(listOfInventorys.size()==0){
						redirectToInventory();
					}
				}
				layoutforItems.setVisibility(View.GONE);
				llItems.setVisibility(View.GONE);
				layoutInventory.setVisibility(View.VISIBLE);
				llInventory.setVisibility(View.VISIBLE);
				btnDelete.setVisibility(View.VISIBLE);
				changeTotalAmount();
				setDropdownFilter2(spnModeOfPayment, imgModeOfPayment, strPaymentMode);
				
			}
		});
		// The branch picker appears only when branches exist, and a single branch is preselected.
		if(listofBranch.size()>0)
			v.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);
		if(listBranch.size()==1){
			spBranch.setText(listBranch.get(0));
		}
		// Picking a branch keeps only master stock items whose Branch_Identifier equals the
		// branch's (ignoring case); for example, branch id "7" keeps items tagged "7". It then
		// switches the screen to inventory mode and appends a row if any item remains.
		spBranch.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				String branch = spBranch.getText().toString();
				if (listBranch.contains(branch)) {
					listOfInventorys.clear();
					String branchID = listofBranch.get(
							listBranch.indexOf(branch)).get(
							"Branch_Identifier");
					for (HashMap<String, String> map : masterlistOfInventorys) {
						if (branchID.equalsIgnoreCase(map.get("Branch_Identifier"))) {
							listOfInventorys.add(map);
						}
					}
					layoutforItems.setVisibility(View.GONE);
					llItems.setVisibility(View.GONE);
					layoutInventory.setVisibility(View.VISIBLE);
					llInventory.setVisibility(View.VISIBLE);
					changeTotalAmount();
					setDropdownFilter2(spnModeOfPayment,
							imgModeOfPayment, strPaymentMode);
					if(listOfInventorys.size()>0)
					setInventorySpinner();
				}

			}
		});
		
		// Clearing the branch text restores the full master stock list and redraws the inventory
		// section in the same way.
		spBranch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				if (s.toString().trim().length() == 0) {
					listOfInventorys = new ArrayList<HashMap<String, String>>(
							masterlistOfInventorys);
					layoutforItems.setVisibility(View.GONE);
					llItems.setVisibility(View.GONE);
					layoutInventory.setVisibility(View.VISIBLE);
					llInventory.setVisibility(View.VISIBLE);
					changeTotalAmount();
					setDropdownFilter2(spnModeOfPayment,
							imgModeOfPayment, strPaymentMode);
					if(listOfInventorys.size()>0)
					setInventorySpinner();
				}
				
			}
		});
        
	}
	
	/**
	 * Runs the checks below in order; the first failure shows a toast and stops, so nothing is
	 * sent until every check passes.
	 */
	View.OnClickListener submitClick=new OnClickListener() {
		

		@Override
		public void onClick(View v) {
			String duedate="",payername="";
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			duedate=etDueDate.getText().toString().trim();
			payername=etPayerName.getText().toString().trim();
			String desc=etDesc.getText().toString().trim();
			String term=spSchoolTerm.getText().toString();
			String mop=spnModeOfPayment.getText().toString().trim();
			
			// A studentId of 0 means no student has been chosen yet.
			if(studentId==0){
				Utils.showToast(getActivity(), getString(R.string.selectstudent));
				return;
			}
			
			// The term text must match a loaded term name exactly, since its identifier is found
			// by that name's index later.
			if(!listSchoolTerm.contains(term)){
				Utils.showToast(getActivity(), getString(R.string.select_school_term));
				spSchoolTerm.requestFocus();
				return;
			}
			
			
			if(payername.length()==0){
				Utils.showToast(getActivity(), getString(R.string.no_payername));						
				return;
			}
			
			// Empty text or the prompt entry means no payment mode was chosen.
			if (spnModeOfPayment.getText().toString()
					.equalsIgnoreCase(strPaymentMode[0])
					|| spnModeOfPayment.getText().toString()
							.length() <= 0) {
				Utils.showToast(getActivity(), getString(R.string.select_modeofpayment));
				return;
			}
			
			// The cheque number is required only while its field is visible, which happens for
			// modes containing "Cheque".
			if (etChequeNumber.getVisibility() == View.VISIBLE
					&& etChequeNumber.getText()
							.toString().trim().length() == 0) {
				Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.cheque_number));
				return;
			}
			
			if (bankAccountIndex < 0) {
				Utils.showToast(getActivity(), strBankAccount[0]);
				return;
			}
			
			if (currency == 0) {
				Utils.showToast(getActivity(), strCurrency[0]);
				return;
			}

			if (getText(desc).length() == 0) {
				Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.description));						
				return;
			}

			if (duedate.length() == 0) {
				Utils.showToast(getActivity(), getString(R.string.select)+" "+getString(R.string.billduedate));
				return;
			}

			// With the mobile-money panel shown, a payer, a phone accepted by Utils.isValidPhone
			// and, for the voucher provider, a voucher code are required.
			if (llmode.getVisibility() == View.VISIBLE
					&& llMM.getVisibility() == View.VISIBLE) {
				if (edtMMPayer.getText().toString().length() == 0) {
					Utils.showToast(getActivity(),getString(R.string.enter)+" "+ getString(R.string.payer));
					return;
				} else if (!Utils.isValidPhone(edtMMNumber.getText()
						.toString())) {
					Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.phonenumber));
					return;
				} else if (mop.toLowerCase().contains("vodafone")
						&& edtVoucherCode.getText().toString().trim()
								.length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.voucher_number));
					return;
				}
			}

			// With the card panel shown, the phone must not start with '0' because the gateway
			// expects international format, and visaMasterCard must be non-empty, meaning the
			// card-number watcher recognised a supported brand from the leading digits.
			if (llmode.getVisibility() == View.VISIBLE
					&& llcard.getVisibility() == View.VISIBLE) {
				if (edtCardName.getText().toString().length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.payer));
					return;

				} else if (!Utils.isValidPhone(edtCardPhoneNumber.getText()
						.toString())) {
					Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.phonenumber));
					return;
				} else if (edtCardNum.getText().toString().length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.card_number));
					return;
				} else if (edtCardPhoneNumber.getText().toString()
						.substring(0, 1).equalsIgnoreCase("0")) {
					Utils.showToast(getActivity(),
							"Number should be in International Format");
					return;
				} else if (visaMasterCard.trim().length() == 0) {
					Utils.showToast(getActivity(),
							"Please use Visa or MasterCard ");
					return;
				} else if (edtMonth.getText().toString().length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.month));
					return;

				} else if (edtYear.getText().toString().length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.year));
					return;

				} else if (edtCVV.getText().toString().length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.cvv));
					return;

				}
			}

			// Bill mode needs at least one row and a positive total; inventory rows are checked
			// per row further down instead.
			if (layoutforItems.getVisibility() == View.VISIBLE
					&& listofItems.size() == 0) {
				Utils.showToast(getActivity(), getString(R.string.add_one_bill));
				return;
			}

			if (layoutforItems.getVisibility() == View.VISIBLE
					&& totalAmount <= 0) {
				Utils.showToast(getActivity(), getString(R.string.bill_less_zero));
				return;
			}

			if (glAccountIdentifier == 0) {
				Utils.showToast(getActivity(), strRevenueAccountType[0]);
				return;
			}

			// The date format is checked last, after all other fields are known to be present.
			if (!Utils.chkUIDateIsValid(duedate)) {
				Utils.showToast(getActivity(), getString(R.string.datevaliderror));
				etDueDate.requestFocus();
				return;
			}

			try {

				// This local currency is the chosen bank account's identifier as a string, hiding
				// the int field of the same name inside this block; it is parsed for the outer
				// object and for each item.
				String currency=listOfBankAccount.get(bankAccountIndex).get("Currency_Identifier");
				JSONObject outerObject = new JSONObject();
				outerObject.put("Currency_Identifier", Integer.parseInt(currency));
				outerObject.put("Trasaction_Type", "On Demand Payment");
				outerObject.put("Transaction_Description", desc);
                // Amount is the total from changeTotalAmount, already net of discount and credit
                // rows.
                outerObject.put("Amount", totalAmount);
				outerObject.put("Student_Identifier", studentId);
				outerObject.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
				outerObject.put("School_Bank_Account_Identifier",listOfBankAccount.get(bankAccountIndex).get("School_Bank_Account_Identifier"));
				outerObject.put("Cheque_Number", etChequeNumber.getText().toString());
				outerObject.put("Debit_Credit_Type", "Credit");
				outerObject.put("Payer_Payee", payername);
				outerObject.put("User_Identifier", pref.getUserId());
				outerObject.put("Created_By", pref.getName());
				outerObject.put("Updated_By", pref.getName());
				outerObject.put("GL_Document_Type", "document_type");
				outerObject.put("GL_Document_Content", "sdaddas");
				outerObject.put("Payment_Mode",spnModeOfPayment.getText().toString().trim());
				// When a country was picked (mobileNoIndex above 0), its code from
				// listofCountryCode is prefixed to the number; index 0 or -1 sends the number as
				// typed, and an empty number leaves the key out.
				if(!etMobileNo.getText().toString().trim().isEmpty()){
					outerObject.put("Payer_Mobile_Phone_Number", mobileNoIndex>0? listofCountryCode.get(mobileNoIndex)+etMobileNo.getText().toString().trim() : etMobileNo.getText().toString().trim());
				}
				outerObject.put("GL_Account_Type_Identifier",glAccountIdentifier);
								
				if(chkSendNotification.isChecked())
					outerObject.put("Send_Notification",1);
				else
					outerObject.put("Send_Notification",0);
				
				// Both dates carry the converted due date; callApi later reads Created_Datetime to
				// look up the receipt for that same day.
				outerObject.put("Due_Date",Utils.sendDateToApi(duedate));
				outerObject.put("Created_Datetime",Utils.sendDateToApi(duedate));
				// The term identifier is taken from listOfSchoolTerm at the same index as the term
				// name.
				if(listSchoolTerm.contains(term))
					outerObject.put("School_Term_Identifier",Integer.valueOf(listOfSchoolTerm.get(listSchoolTerm.indexOf(term)).get("School_Term_Identifier")));
				JSONArray jArray = new JSONArray();
				// These flags record whether the rows include advance-payment items and other
				// items, so the two can be kept apart.
				boolean isRegularItem = false,isAdvanceItem = false;
				
				// Every bill row must have a chosen item (non-empty pos) and an amount; the item's
				// name and identifier are looked up in listofInvoice at index pos.
				if (layoutforItems.getVisibility() == View.VISIBLE) {
					for (int i = 0; i < listofItems.size(); i++) {
						JSONObject obj = new JSONObject();
						HashMap<String, String> map = listofItems.get(i);
						if (getText(map.get("pos")).trim().length() == 0) {
							Utils.showToast(getActivity(), "Select an item for all rows");
							return;
						}
						String newItemName = listofInvoice.get(
								Integer.parseInt(map.get("pos"))).get(
								"School_Invoice_Item_Name");
						int newInvoiceID = Integer
								.parseInt(listofInvoice.get(
										Integer.parseInt(map.get("pos")))
										.get("School_Invoice_Item_Identifier"));
						
						// An item counts as an advance payment only when its name equals "Advance
						// Payment", ignoring case.
						if (newItemName.equalsIgnoreCase("Advance Payment")){
							isAdvanceItem = true;
						}else{
							isRegularItem = true;
						}

						if (map.get("amount").trim().length() == 0) {
							Utils.showToast(getActivity(),
									getString(R.string.enter_amountall));
							return;
						}
						String amount = map.get("amount");
						// Discount and credit rows are sent as negative amounts. For example, "50"
						// becomes "-50"; one already negative, e.g. "-50", is sent as it is.
						if ((map.get("name").equalsIgnoreCase("discount")
								|| map.get("name").equalsIgnoreCase("credit")) && !amount.startsWith("-"))
							amount = "-" + amount;
						obj.put("GL_Item_Name", newItemName);
						obj.put("GL_Item_Amount", new Double(amount));
						obj.put("GL_Item_Description", map.get("details"));
						obj.put("School_Invoice_Item_Identifier",
								newInvoiceID);
						obj.put("Currency_Identifier",
								Integer.parseInt(currency));
						obj.put("Payer_Payee", payername);
						jArray.put(obj);
					}
					// Advance and regular items cannot be sent together. When every row is an
					// advance item, createAdvancePayment takes over and the return skips
					// Bill_Items and the online routing below, so advance payments post only to
					// selective billing.
					if(isRegularItem && isAdvanceItem){
						Utils.showToast(getActivity(),
								"Sorry, you cannot mix advance payment with other payments.");
						return;
					}else{
						if(isAdvanceItem){
							createAdvancePayment(outerObject);
							return;
						}else{
							outerObject.put("Activity_Log_Data",
									userActivityLog(pref.getUserId(),
											"Financial Management",
											"Create OnDemand Payment"));
						}
					}
					
				} else if (layoutInventory.getVisibility() == View.VISIBLE) {
					outerObject.put("Trasaction_Type", "Inventory Payment");
					for (int i = 0; i < listOfInvenItems.size(); i++) {
						JSONObject obj = new JSONObject();
						HashMap<String, String> map = listOfInvenItems.get(i);
						if (getText(map.get("pos")).trim().length() == 0) {
							Utils.showToast(getActivity(), "Select an item for all rows");
							return;
						}
						String newInventoryItemName = listOfInventorys.get(
								Integer.parseInt(map.get("pos"))).get(
								"Item_Name");
						int newInventoryItemID = Integer
								.parseInt(listOfInventorys.get(
										Integer.parseInt(map.get("pos")))
										.get("Inventory_Item_Identifier"));
						String quantity = map.get("quantity");
						// The quantity text is parsed with Integer.valueOf, so a decimal such as
						// "1.5" throws and the catch at the end drops the submit after logging.
						if (Integer.valueOf(convertNullToZerp(quantity)) == 0) {
							Utils.showToast(getActivity(),"Enter quantity for all items");
							return;
							
						}
						String amount = map.get("total_amount");
						obj.put("GL_Item_Name", newInventoryItemName);
						obj.put("GL_Item_Amount",Double.valueOf(amount));
						obj.put("Inventory_Item_Identifier",newInventoryItemID);
						obj.put("Currency_Identifier",Integer.parseInt(currency));
						obj.put("Inventory_Quantity",	Integer.valueOf(map.get("quantity")));
						obj.put("Payer_Payee", payername);
						jArray.put(obj);
					}
					outerObject.put("Activity_Log_Data",
							userActivityLog(pref.getUserId(),
									"Financial Management", "Inventory Payment"));
				}

				
				outerObject.put("Bill_Items", jArray);
				
				// Nothing is sent while isCalling is set. The card panel routes to cardProcessing,
				// the mobile-money panel to mobileMoney, and any other mode to callApi; the panels
				// are visible only for online modes.
				if (!isCalling) {
					if (llmode.getVisibility() == View.VISIBLE
							&& llcard.getVisibility() == View.VISIBLE) {
						cardProcessing(outerObject);
					} else if (llmode.getVisibility() == View.VISIBLE
							&& llMM.getVisibility() == View.VISIBLE) {
						mobileMoney(outerObject);
					} else {
						callApi(outerObject);
					}

				}

			} catch (Exception e) {
				// Any exception while building the request, such as a number that does not parse,
				// is only logged and the submit ends with no message.
				e.printStackTrace();
			}

		}
	};
	
	/**
	 * Turns the outer object into a selective-billing request for one student: the document and
	 * single-student keys are removed, the bill is marked Paid with classroom scope from classId,
	 * and the student goes into a one-element Student_Identifiers array.
	 */
	private void createAdvancePayment(JSONObject obj){
		try{
			
			String duedate=etDueDate.getText().toString().trim();
			
			obj.remove("GL_Document_Type");
			obj.remove("GL_Document_Content");
			obj.remove("Student_Identifier");
			
			obj.put("Trasaction_Type", "Student Bill Payment");
			obj.put("Due_Date",Utils.sendDateToApi(duedate));
			obj.put("Bill_Status","Paid");
			obj.put("Transaction_Scope","Classroom");
			obj.put("Classroom_Identifier", classId);
			obj.put("Show_Bill_On_Invoice", 0);
			JSONArray sArray = new JSONArray();				
			sArray.put(studentId);					
			obj.put("Student_Identifiers", sArray);
			
			JSONArray itemObj=new JSONArray();
			// Items are rebuilt from listofItems, each carrying the bill item the advance is
			// applied to from the row's invoiceID, which the invoice picker stored through
			// onActivityResult.
			for (int i = 0; i < listofItems.size(); i++) {
				JSONObject object = new JSONObject();
				HashMap<String, String> map = listofItems.get(i);
				String newItemName = listofInvoice.get(
						Integer.parseInt(map.get("pos"))).get(
						"School_Invoice_Item_Name");
				int newInvoiceID = Integer
						.parseInt(listofInvoice.get(
								Integer.parseInt(map.get("pos")))
								.get("School_Invoice_Item_Identifier"));
									
					// The toast names the row by its zero-based index, so the first row is
					// reported as item at 0.
					if (map.get("amount").trim().length() == 0) {
					Utils.showToast(getActivity(),getString(R.string.enter)+" "+getString(R.string.details)+" "+getString(R.string.forstring)+" item at "+i);
						return;
					}
					String amount = map.get("amount");
					// Rows reaching here all hold the "Advance Payment" item, because submitClick
					// rejects mixed rows, so the discount and credit branch does not apply to
					// them.
					if (map.get("name").equalsIgnoreCase("discount")
							|| map.get("name").equalsIgnoreCase("credit"))
						amount = "-" + amount;
					object.put("GL_Item_Name", newItemName);
					object.put("GL_Item_Amount", new Double(amount));
					object.put("GL_Item_Description", map.get("details"));
					object.put("School_Invoice_Item_Identifier",newInvoiceID);
					// Here Currency_Identifier is the int field set from the chosen bank account,
					// not the string used in submitClick.
					object.put("Currency_Identifier",currency);
					object.put("Advance_Payment_Invoice_Item_Identifier",map.get("invoiceID"));
					itemObj.put(object);
			}	
			
			obj.put("items", itemObj);
			obj.put("Activity_Log_Data",
					userActivityLog(pref.getUserId(),
							"Financial Management",
							"Create Advance Payment"));
			
			// isCalling is raised before the POST and lowered in both callbacks, so the form can
			// be submitted again after either outcome.
			if(!isCalling){
			isCalling=true;
			Map<String, String> params = new HashMap<String, String>();
			params.put("url", Constant.URL+"transaction/student_selective_billing");
			params.put("body", obj.toString());
			new ParseController(getActivity(),ParseController.HttpMethod.POST, params, true, getString(R.string.loading),
					new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String response) {
							isCalling=false;
							try{
								JSONObject obj=new JSONObject(response);
								// On status "ok" the form is reset, the rows are cleared and
								// setData(1) leaves one empty bill row; any other status is shown
								// to the user, and an unparseable response is shown raw.
								if(obj.getString("status").equalsIgnoreCase("ok")){
									Utils.showAlert(getActivity(),"Success", "Successfully sent");
									spnCurrency.setText("");
									spnModeOfPayment.setText("");
									spnMobileNo.setText("");
									mobileNoIndex=0;
									etMobileNo.setText("");
									etPayerName.setText("");
									etDueDate.setText("");
									etDesc.setText("");
									totalAmount=0;
									tvTotalAmount.setText(getString(R.string.total_payment_amount)+": 0");
									listofItems.clear();
									chkSendNotification.setChecked(false);
									isCheck2=false;
									
									setData(1);
									
								}else{
									displayMessage(response);
								}
							}catch(Exception e){
								Utils.showAlert(getActivity(),"Note",response);
								e.printStackTrace();
							}
						}

						@Override
						public void onFailed(String result) {
							isCalling=false;
							displayErrorAlert(result);
							
						}
					});
			
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The catalogue is read from the cached billable items, but only when a network is available;
	 * offline, the error is shown and no catalogue or first row is built.
	 */
	private void getCurrencyAndInvoiceItems() {
		if (!Utils.isNetworkAvailable(getActivity())) {
			internetError();

		} else{
			chkResponseGetInvoiceItem(pref.getbillabeItemsCache());
			
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// New Currency List
	// ---------------------------------------------------------------------------------------------------------------

	private void chkResponseCurrencyList(String result) {
		// setSpCurrency is called from finally, so it runs even when the currency JSON cannot be
		// parsed.
		try {
			JSONArray parentArray = new JSONArray(result);
			if (parentArray.length() > 0) {
				for (int j = 0; j < parentArray.length(); j++) {
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject object = parentArray.getJSONObject(j);

					map.put("Currency_Identifier",object.getString("Currency_Identifier"));
					map.put("Currency_Short_Symbol",object.getString("Currency_Short_Symbol"));
					map.put("Currency_Name", object.getString("Currency_Name"));
					map.put("Country_Name", object.getString("Country_Name"));
					map.put("Default_School_Currency",object.getString("Default_School_Currency"));
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			setSpCurrency();
		}
	}
	
	// --------------------------------------------------------------------------------------------------------
	// Response Get Invoice Item
	// --------------------------------------------------------------------------------------------------------
	
	private void chkResponseGetInvoiceItem(String result){
		// The catalogue is cleared before parsing and setInvoiceSpinner runs from finally, so an
		// unparseable cache still ends with an empty item list and one empty row.
		try{
		listofInvoice.clear();
		JSONArray parentArray = new JSONArray(result);
		if (parentArray.length() > 0) {
			for (int j=0; j < parentArray.length(); j++){
				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject object = parentArray.getJSONObject(j);
				map.put("School_Invoice_Item_Identifier",object.getString("School_Invoice_Item_Identifier"));
				map.put("School_Invoice_Item_Name",object.getString("School_Invoice_Item_Name"));
				map.put("School_Invoice_Item_Description",object.getString("School_Invoice_Item_Description"));
				map.put("Default_Amount", object.getString("Default_Amount"));
				listofInvoice.add(map);
			}
		}
	}catch(Exception e){
		e.printStackTrace();
	}finally{
		setInvoiceSpinner();
	}
}

	
	/**
	 * Rebuilds the item names in the same order as listofInvoice so a name's index is its pos,
	 * then appends one empty bill row and redraws.
	 */
	private void setInvoiceSpinner() {
		listofInvoiceItem = new ArrayList<String>();
		for (HashMap<String, String> map : listofInvoice) {
			listofInvoiceItem.add(map.get("School_Invoice_Item_Name"));
		}
		setData(1);
	}
	
	/**
	 * Rebuilds stock names in the same order as listOfInventorys, then appends one inventory row
	 * and redraws.
	 */
	private void setInventorySpinner() {
		listInventoryItems = new ArrayList<String>();
		for (HashMap<String, String> map : listOfInventorys) {
			listInventoryItems.add(map.get("Item_Name"));
		}
		setInventoryData(1);
	}
	
	// ---------------------------------------------------------------------------------------------------
	// Display Data
	// ---------------------------------------------------------------------------------------------------

	private void setData(int type) {
		if (type == 1) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("pos", "");
			map.put("amount", "");
			map.put("details", "");
			map.put("name", "");
			listofItems.add(map);
		} else if (type == 2) {
			if (listofItems.size() != 0) {
				listofItems.remove(listofItems.size() - 1);
			}
		}
		if (listofItems.size() != 0) {
			layoutforItems.removeAllViews();
			// A detached fragment has no activity to inflate from, so the redraw stops after
			// clearing the old views.
			if (getActivity() == null) {
				return;
			}
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			synchronized (listofItems) {

				// Each row view is tagged with its list index, and every listener reads that tag
				// to find which map in listofItems to update.
				for (int i = 0; i < listofItems.size(); i++) {
					final HashMap<String, String> map = listofItems.get(i);

					final View view = inflater.inflate(R.layout.rowcreateselectivebill, layoutforItems,false);
					final AutoCompleteTextView spinner = (AutoCompleteTextView) view.findViewById(R.id.spitem);
					setDropdown(spinner, (ImageView)view.findViewById(R.id.imgitem));
                    final EditText etamount = (EditText) view.findViewById(R.id.etamount);
                    final 	EditText etdetails = (EditText) view.findViewById(R.id.etdetails);
                    final ImageView img=(ImageView)view.findViewById(R.id.imgmore);
					ImageView img2=(ImageView)view.findViewById(R.id.imgdelete);
					// Each row's adapter gets its own copy of the names so filtering in one
					// dropdown does not change another.
					List<String> invoiceItems = new ArrayList<String>(listofInvoiceItem);
					// A previously chosen item is restored by its pos; the amount and details are
					// set before the watchers are added, so a redraw does not fire them.
					if(getText(map.get("pos")).trim().length()>0)
						spinner.setText(listofInvoiceItem.get(Integer.parseInt(map.get("pos"))));
					
					ArrayAdapter<String> adap = new ArrayAdapter<String>(mContext,R.layout.spinner_item, invoiceItems);
					adap.setDropDownViewResource(R.layout.spinner_item);
					spinner.setAdapter(adap);
					
					
					etamount.setText(map.get("amount"));
					etdetails.setText(map.get("details"));
					
					// Only advance-payment rows show the menu icon that reopens the invoice
					// picker.
					if("Advance Payment".equalsIgnoreCase(spinner.getText().toString())){
						img.setVisibility(View.VISIBLE);
						img.setImageDrawable(getResources().getDrawable(R.drawable.menu_icon));
					}else{
						img.setVisibility(View.GONE);
					}
					
					// invoiceTag records this row so the picker's result in onActivityResult is
					// written to the right map.
					img.setOnClickListener(v -> {
							invoiceTag = (Integer) view.getTag();
							advanceInvoiceDialog(listofItems.get(invoiceTag).get("invoiceID"));
					});
					
					// Removes the row's map and view, recomputes the total, then redraws with type
					// 0 so the remaining rows are retagged 0..n-1; deleting row 1 of three makes
					// the old row 2 become row 1.
					img2.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									int pos = (Integer) view.getTag();
									if (listofItems.size() > pos) {
										listofItems.remove(pos);
										layoutforItems.removeViewAt(pos);
										changeTotalAmount();
										setData(0);
									}

								}
							});

					// The chosen item's pos is its name's index in listofInvoiceItem. A
					// Default_Amount that is neither null nor "null" fills the amount when the
					// amount is empty or a different item was chosen. Example: a row with pos "2"
					// and amount "30" keeps 30 when item 2 is picked again, but picking item 4
					// with default "100" sets 100.
					spinner.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
							int tagpos = (Integer) view.getTag();
							int pos = listofInvoiceItem.indexOf(spinner.getText().toString());
							HashMap<String, String> inmap = listofInvoice.get(pos);
							String defAmount = inmap.get("Default_Amount");
							HashMap<String, String> inmap2 = listofItems.get(tagpos);
							EditText etamount = (EditText) view.findViewById(R.id.etamount);
							if (defAmount != null && !defAmount.equalsIgnoreCase("null")){
								if (defAmount.length() > 0 && etamount != null) {
									if (etamount.getText().toString().trim().length() == 0) {
										inmap2.put("amount", defAmount);
										etamount.setText(defAmount);
									} else if (!inmap2.get("pos").equals("" + pos)){
										inmap2.put("amount", defAmount);
										etamount.setText(defAmount);
									}
								}	
							}
							// The row map is replaced rather than edited, keeping amount, details
							// and invoiceID and setting name from the item so changeTotalAmount
							// can spot discount and credit rows.
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("pos", String.valueOf(pos));
							map.put("name",inmap.get("School_Invoice_Item_Name"));
							map.put("amount", inmap2.get("amount"));
							map.put("details", inmap2.get("details"));
							map.put("invoiceID", inmap2.get("invoiceID"));
							listofItems.set(tagpos, map);
							invoiceTag=tagpos;
							changeTotalAmount();
							// Choosing an advance item asks whether to link it to a specific bill
							// item and shows the row's menu icon.
							if("Advance Payment".equalsIgnoreCase(inmap.get("School_Invoice_Item_Name"))){
								advanceInvoiceQuest(inmap2.get("invoiceID"));
								ImageView im = (ImageView)view.findViewById(R.id.imgmore);
								im.setVisibility(View.VISIBLE);
								im.setImageDrawable(getResources().getDrawable(R.drawable.menu_icon));
							}else{
								img.setVisibility(View.GONE);
							}
						}
					});
					
					
					// On each change the row map is replaced with the new amount text, other keys
					// copied, and the total is recomputed.
					etamount.addTextChangedListener(new TextWatcher() {
								
								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
									
								}
								
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {
									
								}
								
								@Override
								public void afterTextChanged(Editable s) {
									
									int tag = Integer.parseInt(String.valueOf(view.getTag()));
									HashMap<String, String> inmap = listofItems.get(tag);
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("pos", inmap.get("pos"));
									map.put("amount", s.toString());
									map.put("details", inmap.get("details"));
									map.put("name", inmap.get("name"));
									map.put("invoiceID", inmap.get("invoiceID"));
									listofItems.set(tag, map);
									
									changeTotalAmount();
								}
							});

					
					// Details changes only update the row map, since they do not affect the total.
					etdetails.addTextChangedListener(new TextWatcher() {
							
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								
							}
							
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								
							}
							
							@Override
							public void afterTextChanged(Editable s) {
								int tag = Integer.parseInt(String.valueOf(view.getTag()));	
								HashMap<String, String> inmap = listofItems.get(tag);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("pos", inmap.get("pos"));
								map.put("amount", inmap.get("amount"));
								map.put("name", inmap.get("name"));
								map.put("details", s.toString());
								map.put("invoiceID", inmap.get("invoiceID"));								
								listofItems.set(tag, map);								
							}
						});

					// Tags are set before the view is added and before any listener can fire, so
					// every listener sees its row's current index.
					view.setTag(i);
					spinner.setTag(i);
					etamount.setTag("amount"+i);
					layoutforItems.addView(view);

				}
			}

		} else {
			layoutforItems.removeAllViews();
			totalAmount=0;
			tvTotalAmount.setText(getString(R.string.total_payment_amount)+": "+totalAmount);

		}

	}
	
	/**
	 * Type 1 appends a row with total_amount "0.0"; any other type removes the last row if one
	 * exists, so unlike setData there is no redraw-only type. The views are then rebuilt, or the
	 * total reset when no rows remain.
	 */
	private void setInventoryData(int type) {
		if (type == 1) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("pos", "");
			map.put("amount", "");
			map.put("quantity","");
			map.put("total_amount", "0.0");
			map.put("name", "");
			listOfInvenItems.add(map);
		} else if (listOfInvenItems.size() != 0) {
			listOfInvenItems.remove(listOfInvenItems.size() - 1);
		}
		if (listOfInvenItems.size() != 0) {
			layoutInventory.removeAllViews();
			if (getActivity() == null) {
				return;
			}
			LayoutInflater inflater = LayoutInflater.from(getActivity());

			for (int i = 0; i < listOfInvenItems.size(); i++) {
				final HashMap<String, String> map = listOfInvenItems.get(i);

				final View view = inflater.inflate(R.layout.rowinventorypayment, layoutInventory,false);
				final AutoCompleteTextView spinner = (AutoCompleteTextView) view.findViewById(R.id.spitem);
				setDropdown(spinner, (ImageView)view.findViewById(R.id.imgitem));
                final EditText etamount = (EditText) view.findViewById(R.id.etamount);
                final EditText  etquantity = (EditText) view.findViewById(R.id.etquantity);
                final TextView  tvtotal = (TextView) view.findViewById(R.id.tvtotal);
				// Each row gets its own copy of the stock names for its adapter.
				List<String> invoiceItems = new ArrayList<String>(listInventoryItems);
				
				if(getText(map.get("pos")).trim().length()>0)
					spinner.setText(listInventoryItems.get(Integer.parseInt(map.get("pos"))));
				spinner.setAdapter(spinnerAdap2(invoiceItems));
				etamount.setText(map.get("amount"));
				etquantity.setText(map.get("quantity"));
				tvtotal.setText(map.get("total_amount"));
				
				// Selling_Unit_Price fills the unit price under the same rule as bill rows: when
				// the price is empty or a different item was chosen.
				spinner.setOnItemClickListener(new OnItemClickListener() {
							public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
								int pos = listInventoryItems.indexOf(spinner.getText().toString());
								int tagpos = (Integer) view.getTag();
								HashMap<String, String> inmap = listOfInventorys.get(pos);
								String defAmount = inmap.get("Selling_Unit_Price");
								HashMap<String, String> inmap2 = listOfInvenItems.get(tagpos);
								EditText etamount = (EditText) view.findViewById(R.id.etamount);
								if (defAmount != null && !defAmount.equalsIgnoreCase("null"))
									if (defAmount.length() > 0 && etamount != null) {
										if (etamount.getText().toString().trim().length() == 0) {
											inmap2.put("amount", defAmount);
											etamount.setText(defAmount);
										} else if (!inmap2.get("pos").equals("" + pos)) {
											inmap2.put("amount", defAmount);
											etamount.setText(defAmount);
										}
									}
								// setText above fires the price watcher, which stores a new map
								// with a fresh total_amount, so the row is fetched again to keep
								// that total. Example: quantity "3" and price "20" leave total
								// "60.0" in the rebuilt map.
								inmap2 = listOfInvenItems.get(tagpos);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("pos", String.valueOf(pos));
								map.put("name",inmap.get("Item_Name"));
								map.put("amount", inmap2.get("amount"));
								map.put("quantity", inmap2.get("quantity"));
								map.put("total_amount", inmap2.get("total_amount"));
								listOfInvenItems.set(tagpos, map);
								changeTotalAmount();
							}
						});
				
				
				// The line total is quantity times the new price, with both texts passed through
				// convertNullToZerp before parsing; for example quantity "3" and price "2.5" give
				// "7.5", shown in the row and used by changeTotalAmount.
				etamount.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						int tag = Integer.parseInt(String.valueOf(view.getTag()));
						HashMap<String, String> inmap = listOfInvenItems.get(tag);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("pos", inmap.get("pos"));
						map.put("amount", s.toString());
						map.put("quantity", inmap.get("quantity"));
						map.put("name", inmap.get("name"));
						double total=Double.valueOf(convertNullToZerp(inmap.get("quantity")))*Double.valueOf(convertNullToZerp(s.toString()));
						map.put("total_amount", String.valueOf(total));
						tvtotal.setText(map.get("total_amount"));
						listOfInvenItems.set(tag, map);	
						changeTotalAmount();
						
					}
				});
				
				// Same calculation from the quantity side: the new quantity times the stored price
				// becomes the row's total_amount.
				etquantity.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						int tag = Integer.parseInt(String.valueOf(view.getTag()));
						HashMap<String, String> inmap = listOfInvenItems.get(tag);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("pos", inmap.get("pos"));
						map.put("amount", inmap.get("amount"));
						map.put("name", inmap.get("name"));
						map.put("quantity", s.toString());
						double total=Double.valueOf(convertNullToZerp(s.toString()))*Double.valueOf(convertNullToZerp(inmap.get("amount")));
						map.put("total_amount", String.valueOf(total));
						tvtotal.setText(map.get("total_amount"));
						listOfInvenItems.set(tag, map);
						changeTotalAmount();
					}
				});
				
				view.setTag(i);
				spinner.setTag(i);
				etamount.setTag("amount"+i);
				layoutInventory.addView(view);

			}

		} else {
			layoutInventory.removeAllViews();
			totalAmount=0;
			tvTotalAmount.setText(getString(R.string.total_payment_amount)+": "+totalAmount);
		}

	}

	/**
	 * Sums the visible section's rows: an amount starting with '-' (more than the sign alone) is
	 * added as it is, and a positive amount is added, or subtracted when the row name is discount
	 * or credit. Example: Tuition 100, Discount 20 and another row with -5 give 100 - 20 - 5 = 75.
	 */
	private void changeTotalAmount() {
		try{
			totalAmount = 0;
			if (layoutforItems.getVisibility() == View.VISIBLE) {
				for (HashMap<String, String> hashMap : listofItems) {
					String amount = hashMap.get("amount");
					if (amount != null && amount.length() > 0 && amount.charAt(0) == '-' && hashMap.get("amount").trim().length() > 1) {
						double newAmt = new Double(hashMap.get("amount"));
						totalAmount += newAmt;
					} else if (amount != null && amount.length() > 0 && amount.charAt(0) != '-'	&& hashMap.get("amount").trim().length() > 0) {
						double newAmt = new Double(hashMap.get("amount"));
						if (hashMap.get("name").equalsIgnoreCase("discount") || hashMap.get("name").equalsIgnoreCase("credit")) {
							totalAmount -= newAmt;
						} else {
							totalAmount += newAmt;
						}
					}
				}
			}else if(layoutInventory.getVisibility()==View.VISIBLE){
				// Inventory rows are summed by total_amount, with the same sign and discount or
				// credit rules applied to the stock item name.
				for (HashMap<String, String> hashMap : listOfInvenItems) {
					String amount = hashMap.get("total_amount");
					if (amount != null && amount.length() > 0 && amount.charAt(0) == '-' && hashMap.get("total_amount").trim().length() > 1) {
						double newAmt = Double.valueOf(hashMap.get("total_amount"));
						totalAmount += newAmt;
					} else if (amount != null && amount.length() > 0 && amount.charAt(0) != '-'	&& hashMap.get("total_amount").trim().length() > 0) {
						double newAmt = Double.valueOf(hashMap.get("total_amount"));
						if (hashMap.get("name").equalsIgnoreCase("discount") || hashMap.get("name").equalsIgnoreCase("credit")) {
							totalAmount -= newAmt;
						} else {
							totalAmount += newAmt;
						}
					}
				}
			}
			
			// An amount that does not parse throws before this point; the catch then leaves
			// totalAmount partly summed and the label unchanged.
			price=totalAmount;
			// US grouping with up to three decimals, so 1234.5 shows as "1,234.5".
			String totalamount=NumberFormat.getNumberInstance(Locale.US).format(totalAmount);
			tvTotalAmount.setText(getString(R.string.total_payment_amount)+": "+totalamount);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	
	// ------------------------------------------------------------------------------------------------
	// Set Controls
	// ------------------------------------------------------------------------------------------------

	private OnClickListener mShowDatePickerDueDate = new OnClickListener() {
		@Override
		public void onClick(View v) {
			PastDatePickerDialog newFragment = new PastDatePickerDialog();
			if (v.getId() == R.id.imgduedate) {
				newFragment.setEditTextToDisplay(etDueDate);
			}
			newFragment.show(getChildFragmentManager(), null);
		}
	};

	
	private void setSpCurrency() {
				
	}
	
	/**
	 * mobileNoIndex is the picked country's index in listofCountryName; text not in that list
	 * gives -1, which submitClick treats like 0 and sends the number without a country code.
	 */
	private void setDefaultSpinner(){
		spnMobileNo.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				mobileNoIndex=listofCountryName.indexOf(spnMobileNo.getText().toString());
				
			}
		});
		setDropdownFilter2(spnModeOfPayment, imgModeOfPayment, strPaymentMode);
		spnModeOfPayment.setAdapter(spinnerAdap(strPaymentMode));
	}


	/**
	 * Requests the school's revenue account types; the isAdded check drops a result that arrives
	 * after the fragment is detached, so no detached view is touched.
	 */
	private void getSubAccountID() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("url", Constant.URL + "school/account_types?school_id="+ pref.getSchoolId() + "&account_name=revenue");
		params.put("apiName", "getRevenueAccountType");
		new ParseController(getActivity(), ParseController.HttpMethod.GET,params, false, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {
						if(isAdded()){
						try {
							JSONArray parentObject = new JSONArray(result);
							if (parentObject.length() > 0) {
								for (int i = 0; i < parentObject.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									JSONObject object = parentObject.getJSONObject(i);
									map.put("GL_Account_Type_Identifier", object.getString("GL_Account_Type_Identifier"));
									map.put("GL_Account_Type_Parent_Identifier",object.getString("GL_Account_Type_Parent_Identifier"));
									map.put("GL_Account_Name",object.getString("GL_Account_Name"));
									map.put("Revenue_Expense",object.getString("Revenue_Expense"));
									map.put("Default_Revenue_Account_Indicator",object.getString("Default_Revenue_Account_Indicator"));
									listOfAccountType.add(map);
								}
								if (listOfAccountType.size() > 0) {
									setRevenueAccountType();
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

					@Override
					public void onFailed(String result) {
						Utils.showToast(getActivity(), result);

					}
				});

	}
	
	
	/**
	 * Names are built parallel to listOfAccountType, then a placeholder with identifier "0" and
	 * the prompt name is inserted at index 0 in both lists so the prompt entry keeps the indexes
	 * aligned.
	 */
	private void setRevenueAccountType() {
		listRevenue.clear();
		for (HashMap<String, String> map : listOfAccountType) {
			listRevenue.add(map.get("GL_Account_Name"));
		}
		HashMap<String, String> hm=new HashMap<String, String>();
		hm.put("GL_Account_Type_Identifier", "0");
		hm.put("GL_Account_Name", strRevenueAccountType[0]);
		hm.put("Revenue_Expense", "");
		listOfAccountType.add(0, hm);
		listRevenue.add(0, strRevenueAccountType[0]);
		
		// The first account with Revenue_Expense "Revenue" and default indicator "1" is
		// preselected; the placeholder's empty Revenue_Expense fails the first test, so its
		// missing indicator is never read.
		for(int i=0;i<listOfAccountType.size();i++){
			HashMap<String,String> map=listOfAccountType.get(i);
			if(map.get("Revenue_Expense").equalsIgnoreCase("Revenue")&&map.get("Default_Revenue_Account_Indicator").equalsIgnoreCase("1")){
				glAccountIdentifier=Integer.valueOf(map.get("GL_Account_Type_Identifier"));
				revenueAccountIndex=i;
				spnRevenueAccountType.setText(map.get("GL_Account_Name"));
				break;
            }
		}
		spnRevenueAccountType.setAdapter(spinnerAdap2(listRevenue));
		spnRevenueAccountType.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// Index 0 (the prompt) or -1 (text not in the list) resets the identifier to 0,
				// which blocks submit.
				revenueAccountIndex = listRevenue.indexOf(spnRevenueAccountType.getText().toString());
				if(revenueAccountIndex>0)
					glAccountIdentifier = Integer.valueOf(listOfAccountType.get(revenueAccountIndex).get("GL_Account_Type_Identifier"));
				else
					glAccountIdentifier = 0;
				
			}
		});

	}

	/**
	 * Bank accounts come from the cached JSON; the currency short symbol is attached only when the
	 * account's currency is known in the currency lists.
	 */
	private void getBankAccounts() {
		listOfBankAccount.clear();
		try {
			JSONArray parentArray = new JSONArray(pref.getBankAccountCache());
			for (int j = 0; j < parentArray.length(); j++) {
				JSONObject object = parentArray.getJSONObject(j);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("School_Bank_Account_Identifier",object.getString("School_Bank_Account_Identifier"));
				map.put("Bank_Account_Name",object.getString("Bank_Account_Name"));
				map.put("Mobile_Money_Number",object.getString("Mobile_Money_Number"));
				map.put("Bank_Name",object.getString("Bank_Name"));
				map.put("Currency_Identifier", object.getString("Currency_Identifier"));
				if (listCurrencyID.contains(object.getString("Currency_Identifier")))
					map.put("Currency_Short_Symbol",listCurrencySym.get(listCurrencyID.indexOf(object.getString("Currency_Identifier"))));
				listOfBankAccount.add(map);
			}
			if (listOfBankAccount.size() > 0) {
				listBank.clear();
				for (HashMap<String, String> map : listOfBankAccount) {
					listBank.add(accountLabel(listBank, map));
				}
				// The first account whose label contains "cash" (ignoring case) and has a
				// non-blank currency is preselected along with its currency; when none matches,
				// bankAccountIndex stays -1 and the user must pick one.
				for(int i=0;i<listBank.size();i++){
					if (listBank.get(i).toLowerCase().contains("cash")&& getText(listOfBankAccount.get(i).get("Currency_Identifier")).trim().length() > 0){
						spnBankAccount.setText(listBank.get(i));
						bankAccountIndex = i;
						currency = Integer.parseInt(convertNullToZerp(listOfBankAccount.get(i).get("Currency_Identifier")));
						break;
					}
					
				}
				spnBankAccount.setAdapter(spinnerAdap2(listBank));
				spnBankAccount.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {							
							bankAccountIndex = listBank.indexOf(spnBankAccount.getText().toString());
							currency = Integer.parseInt(convertNullToZerp(listOfBankAccount.get(bankAccountIndex).get("Currency_Identifier")));
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Terms are copied from the static SchoolTerm list, and the current term is preselected when
	 * its index is not -1.
	 */
	private void setTerm() {
		
		listOfSchoolTerm=new ArrayList<HashMap<String,String>>(SchoolTerm.listOfSchoolTerm);
		
		listSchoolTerm.clear();
		for (HashMap<String, String> map : listOfSchoolTerm) {
			listSchoolTerm.add(map.get("Term_Name"));
		}
		
		if (SchoolTerm.currentTermIndex > -1) {					
			spSchoolTerm.setText(listSchoolTerm.get(SchoolTerm.currentTermIndex));
		}
	}
	
	/**
	 * Yes dials the provider's voucher code, and No opens the illustrated voucher help.
	 */
	private void checkVodafoneVoucher(){
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setTitle("Vodafone Cash");
		builder.setMessage("You Need A Voucher Code To Use Vodafone Cash.Do You Know How To Generate A Voucher Code?");
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Utils.dialPhone(getActivity(), "*110#");
				
			}
		});
		
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				viewVoucherCardHelp();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Index of the help image currently shown; reset to 0 each time the help dialog opens.
	 */
	private int index;
	private void viewVoucherCardHelp(){
		final Dialog mdialog=new Dialog(getActivity());
		mdialog.setContentView(R.layout.vodafonehelpdialog);
		
		final ImageView image=(ImageView)mdialog.findViewById(R.id.image);
		ImageView imgnext=(ImageView)mdialog.findViewById(R.id.imgnext);
		ImageView imgback=(ImageView)mdialog.findViewById(R.id.imgback);
		ImageView imgcall=(ImageView)mdialog.findViewById(R.id.imgcall);
		
		index=0;
		
		final List<Integer> list=new ArrayList<Integer>();
		list.add(R.drawable.v1);
		list.add(R.drawable.v2);
		list.add(R.drawable.v3);
		list.add(R.drawable.v4);
		list.add(R.drawable.v6);
	
		image.setImageResource(list.get(index));
		
		// Back stops at the first of the five images and Next at the last, so the index stays
		// within the list.
		imgback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(index==0){
					image.setImageResource(list.get(index));
				}else{
					index--;
					image.setImageResource(list.get(index));	
				}
				
			}
		});
		
		imgnext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(index==list.size()-1){
					image.setImageResource(list.get(index));
				}else{
					index++;
					image.setImageResource(list.get(index));
				}
			}
		});
		
		imgcall.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mdialog.dismiss();
				Utils.dialPhone(getActivity(), "*110#");
			}
		});
		
		
		mdialog.show();
	}
	
	/**
	 * The popup's own pay button and method radios are hidden because the mode dropdown picks the
	 * method, and the fee labels are shown instead of the amount labels.
	 */
	private void setPaymentView(){
		paymentView.findViewById(R.id.btnpay).setVisibility(View.GONE);
		paymentView.findViewById(R.id.rbmm).setVisibility(View.GONE);
		paymentView.findViewById(R.id.rbcard).setVisibility(View.GONE);
		paymentView.findViewById(R.id.tvfee).setVisibility(View.VISIBLE);
		paymentView.findViewById(R.id.tvfee1).setVisibility(View.VISIBLE);
		paymentView.findViewById(R.id.tvamount).setVisibility(View.GONE);
		paymentView.findViewById(R.id.tvamount1).setVisibility(View.GONE);
		llcard=(LinearLayout)paymentView.findViewById(R.id.llcard);
		llMM=(LinearLayout)paymentView.findViewById(R.id.llmobilemoney);
		LinearLayout ll0=(LinearLayout)paymentView.findViewById(R.id.ll0);
		LinearLayout ll1=(LinearLayout)paymentView.findViewById(R.id.ll1);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 10, 0, 10);
		// mobile money
		
		edtMMNumber=(EditText)paymentView.findViewById(R.id.edtmobilemoneynum);
		edtMMPayer=(EditText)paymentView.findViewById(R.id.edtpayerpayee);
		edtVoucherCode=(EditText)paymentView.findViewById(R.id.edtvoucher);
		
		// card
		edtCardName=(EditText)paymentView.findViewById(R.id.edtname);
		edtCardPhoneNumber=(EditText)paymentView.findViewById(R.id.edtcardphonenum);
		
		edtCardNum=(EditText)paymentView.findViewById(R.id.edtcard);
		edtMonth=(EditText)paymentView.findViewById(R.id.edtmonth);
		edtCVV=(EditText)paymentView.findViewById(R.id.edtcvv);
		edtYear=(EditText)paymentView.findViewById(R.id.edtyear);
		final ImageView imgCard=(ImageView)paymentView.findViewById(R.id.imgcard);
		imgCard.setImageBitmap(null);
		
		edtMMPayer.setLayoutParams(params);
		edtMMNumber.setLayoutParams(params);
		edtVoucherCode.setLayoutParams(params);
		edtCardName.setLayoutParams(params);
		edtCardPhoneNumber.setLayoutParams(params);
		
		ll0.setLayoutParams(params);
		ll1.setLayoutParams(params);
		
		// The online payer fields copy into etPayerName, so the payer-name check and Payer_Payee
		// in submitClick see the online payer while that field is hidden.
		edtMMPayer.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				etPayerName.setText(s.toString());
				
			}
		});
		
		edtCardName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				etPayerName.setText(s.toString());
				
			}
		});
		
		edtCardNum.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// Detects the brand from the leading digits: a leading 4 is one brand, and a first
			// pair from 51 to 55 is the other, so "5312…" gives 53. Anything else clears
			// visaMasterCard, which submitClick rejects.
			@Override
			public void afterTextChanged(Editable s) {
				
				String number=s.toString().trim();
				
				// Detect the card brand from its leading digits
				if(number.length()==1){
					String firstnum= number.substring(0, 1);
					if(Integer.valueOf(firstnum)==4){
						imgCard.setImageResource(R.drawable.visa);
						visaMasterCard="Visa Card";
					}else{
						imgCard.setImageBitmap(null);
						visaMasterCard="";
					}
					
				}else if(number.length()>1){
					String firstnum= number.substring(0, 1);
					String firstnum2= number.substring(0, 2);
						if(Integer.valueOf(firstnum)==4){
						imgCard.setImageResource(R.drawable.visa);
						visaMasterCard="Visa Card";
					}else if(Integer.valueOf(firstnum2)>=51 && Integer.valueOf(firstnum2)<=55){
						imgCard.setImageResource(R.drawable.mastercard_logo);
						visaMasterCard="Master Card";
					}else{
						visaMasterCard="";
						imgCard.setImageBitmap(null);
					}
				}
			}
		});
	}
	/**
	 * Requests payment providers and keeps only entries whose Status is "active".
	 */
	private void getServiceProvider() {
		listOfServiceProvider.clear();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("url", Constant.URL + "service_provider?school_id="+ pref.getSchoolId());
		params.put("apiName", "getSchoolServiceProvider");
		new ParseController(getActivity(), ParseController.HttpMethod.GET,params, false, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {
						if(isAdded()){
						try {
							JSONArray parentObject = new JSONArray(result);
							if (parentObject.length() > 0) {
								for (int i = 0; i < parentObject.length(); i++) {
									JSONObject object = parentObject.getJSONObject(i);
									HashMap<String, String> map = new HashMap<String, String>();
									if (object.getString("Status").equalsIgnoreCase("active")) {
										map.put("Payment_Service_Provider_Identifier",object.getString("Payment_Service_Provider_Identifier"));
										map.put("Payment_Service_Provider_Name",object.getString("Payment_Service_Provider_Name"));
										map.put("Minimum_Transaction_Fee_Percentage",object.optString("Minimum_Transaction_Fee_Percentage"));
										map.put("Maximum_Transaction_Fee_Percentage",object.optString("Maximum_Transaction_Fee_Percentage"));
										map.put("Status", object.optString("Status"));
										map.put("Provider_Method", object.optString("Provider_Method"));
										map.put("Provider_Web_Portal_User_Name",object.getString("Provider_Web_Portal_User_Name"));
										listOfServiceProvider.add(map);

									}
								}
								if (listOfServiceProvider.size() > 0) {
									// Providers are sorted by name with case-sensitive String
									// order, then each is appended after the base modes as "<name>
									// - ONLINE"; mobileMoney later reads the name back as the text
									// before the '-'.
									Collections.sort(listOfServiceProvider,new Comparator<HashMap<String, String>>() {
														@Override
														public int compare(HashMap<String, String> lhs,HashMap<String, String> rhs) {
															return lhs.get("Payment_Service_Provider_Name").compareTo(rhs.get("Payment_Service_Provider_Name"));
														}
													});

									List<String> listPayment = new ArrayList<String>();
									listPayment.add(strPaymentMode[0]);
									for (int i = 1; i < strPaymentMode.length; i++) {
										listPayment.add(strPaymentMode[i]);
									}

									for (HashMap<String, String> map : listOfServiceProvider) {
										listPayment.add(map.get("Payment_Service_Provider_Name")+ " - ONLINE");
									}
									setDropdownFilter(spnModeOfPayment,imgModeOfPayment, listPayment);
									spnModeOfPayment.setAdapter(spinnerAdap2(listPayment));
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

					@Override
					public void onFailed(String result) {
						displayMessage(result);
						
					}
				});

	}
	
	
	
/**
 * isInventoryFirstCall is cleared at once, so stock is fetched only on the first inventory visit.
 * On success the list is narrowed by SchoolBranch.filterBranch when the employee has branches,
 * copied to the master list for branch filtering, and given a first row; on failure with no stock
 * the user is offered item creation.
 */
private void getInventoryItems() {
	listOfInventorys.clear();
	isInventoryFirstCall = false;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("url", Constant.URL + "inventory_item?school_id="+ pref.getSchoolId());
		new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {
						if (isAdded()) {
							listOfInventorys.clear();
							try {
								JSONArray array = new JSONArray(result);
								if (array.length() > 0) {
									for (int i = 0; i < array.length(); i++) {
										JSONObject object = array.getJSONObject(i);
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("Inventory_Item_Identifier",
												object.getString("Inventory_Item_Identifier"));
										map.put("Item_Name", object.getString("Item_Name"));
										map.put("Purchase_Unit_Price",
												object.getString("Purchase_Unit_Price"));
										map.put("Selling_Unit_Price",
												object.getString("Selling_Unit_Price"));
										map.put("Item_Description",
												object.getString("Item_Description"));
										map.put("Item_Quantity", object.getString("Item_Quantity"));
										map.put("Inventory_Category_Identifier",
												object.getString("Inventory_Category_Identifier"));
										map.put("Created_By", object.getString("Created_By"));
										map.put("Updated_By", object.getString("Updated_By"));
										map.put("SKU", object.getString("SKU"));
										map.put("Created_Datetime", object.getString("Created_Datetime"));
										map.put("Updated_Datetime", object.getString("Updated_Datetime"));
										map.put("Branch_Identifier",object.optString("Branch_Identifier"));
										listOfInventorys.add(map);
									}
								}
								if (listOfInventorys.size() > 0) {
									if(SchoolBranch.totalEmployeeBranches>0)
										listOfInventorys = new ArrayList<HashMap<String, String>>(SchoolBranch.filterBranch(listOfInventorys));
									
									masterlistOfInventorys = new ArrayList<HashMap<String, String>>(listOfInventorys);
									setInventorySpinner();
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onFailed(String result) {
						if(isAdded()){
							if(listOfInventorys.size()==0){
								redirectToInventory();
							}
						}
					}
				});

	}

/**
 * Posts to the bill or the inventory endpoint by visible section, with isCalling raised until a
 * callback lowers it. Success means the response JSON has a "message" key; any other JSON is shown
 * as a note, and unparseable text as an error.
 */
private void callApi(final JSONObject outerObject) {	
	try {
		final String datetime = outerObject.getString("Created_Datetime");	
	isCalling = true;
	Map<String, String> params = new HashMap<String, String>();
	if (layoutforItems.getVisibility() == View.VISIBLE) {
		params.put("url", Constant.URL+"transaction/double");
	}
	else if(layoutInventory.getVisibility()==View.VISIBLE){
		params.put("url",Constant.URL + "transaction/inventory");
	}
	
	params.put("body", outerObject.toString());
	new ParseController(getActivity(),ParseController.HttpMethod.POST, params, true, getString(R.string.loading),
			new ParseController.AsyncTaskCompleteListener() {

				@Override
				public void onSuccess(String result) {
					isCalling = false;
					try {
						JSONObject object = new JSONObject(result);	
						if(object.has("message")) {
							// With the receipt option ticked, a progress dialog waits seven
							// seconds and then viewReceipt looks up the payment by the
							// Created_Datetime sent.
							if(chkViewReceipt.isChecked()){
								final ProgressDialog progressDialog=new ProgressDialog(getActivity());
								progressDialog.setMessage(getString(R.string.loading));
								progressDialog.show();
								new Handler().postDelayed(new Runnable() {
										
										@Override
										public void run() {
											progressDialog.dismiss();
											viewReceipt(datetime);
											}
										}, 7000);
							}
							if(layoutInventory.getVisibility()==View.VISIBLE){
								Utils.showAlert(getActivity(), "Success","Item successfully sold");
							}else{
								Utils.showAlert(getActivity(), "Success","Successfully sent");
							}
							// The form is reset and both row lists cleared; a fresh bill row is
							// added, and an inventory row too when stock is loaded.
							spnCurrency.setText("");
							spnModeOfPayment.setText("");
							spnMobileNo.setText("");
							mobileNoIndex=0;
							etMobileNo.setText("");
							etPayerName.setText("");
							etDesc.setText("");
							totalAmount=0;
							tvTotalAmount.setText(getString(R.string.total_payment_amount)+": 0");
							listofItems.clear();
							listOfInvenItems.clear();
							chkSendNotification.setChecked(false);
							isCheck2=false;
							setData(1);
							if(listOfInventorys.size()>0)
								setInventoryData(1);
							
						}else{
							Utils.showAlert(getActivity(),"Note",result);
						}
					} catch (Exception jsonException) {
						Utils.showAlert(getActivity(),"Error",result);
						jsonException.printStackTrace();
					}
				}

				@Override
				public void onFailed(String result) {
					isCalling = false;
					displayErrorAlert(result);

				}
			});
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Sends a mobile-money charge that wraps the built transaction in External_Transaction_Body.
 */
private void mobileMoney(JSONObject object){
	
	String MobileNumber = "",providerId="0";
	
	MobileNumber = edtMMNumber.getText().toString().trim();
	try{
	// A local number starting with '0' has that digit replaced with "233" for modes containing
	// "airtel" and with "+233" otherwise; for example "0241234567" becomes "+233241234567".
	if(MobileNumber.substring(0, 1).equalsIgnoreCase("0")){
		MobileNumber=spnModeOfPayment.getText().toString().toLowerCase().contains("airtel")?MobileNumber.replaceFirst("0", "233"):MobileNumber.replaceFirst("0", "+233");
	}
	
	double transactionfee=0;
	
	// The provider name is the mode text before its first '-', so "Some Pay - ONLINE" gives "Some
	// Pay"; the fee is that provider's Maximum_Transaction_Fee_Percentage value times price, so a
	// value of 0.5 on a price of 200 gives 100.0.
	String v = spnModeOfPayment.getText().toString().substring(0,spnModeOfPayment.getText().toString().indexOf("-"));
	for (HashMap<String, String> map : listOfServiceProvider) {			
		if ((map.get("Payment_Service_Provider_Name").equalsIgnoreCase(v.trim()))&& map.get("Status").equalsIgnoreCase("Active")) {
			providerId=map.get("Payment_Service_Provider_Identifier");
			transactionfee = Double.valueOf(convertNullToZerp(map.get("Maximum_Transaction_Fee_Percentage")))* price;							
			break;
		}
	}
	
	JSONArray jArray = new JSONArray();
	jArray.put(object);
	JSONObject obj = new JSONObject();
	obj.put("Student_Identifier", studentId);
	obj.put("Payment_Service_Provider_Identifier", Integer.valueOf(providerId));
	obj.put("Payment_Amount", String.valueOf(price));
	obj.put("Payment_Mode", v.trim());
	obj.put("Payer_Payee", edtMMPayer.getText().toString());
	obj.put("Mobile_Money_Phone_Number", MobileNumber);
	obj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
	obj.put("Device_ID", FirebaseInstanceId.getInstance().getToken());
	obj.put("Datetime", Utils.getCurrentTimeAndDate());
	obj.put("Created_By", pref.getName());
	obj.put("Client_Application_Name", "SIMS App");
	obj.put("Transaction_Fee", String.valueOf(transactionfee));
	obj.put("Currency_Identifier", currency);
	if(spnModeOfPayment.getText().toString().toLowerCase().contains("vodafone"))
		obj.put("VoucherCode", edtVoucherCode.getText().toString());
	obj.put("External_Transaction_Type", "OnDemand Payment");
	obj.put("External_Transaction_Body", jArray);
	
	Map<String, String> params = new HashMap<String, String>();
	String url=Constant.URL;
	// The endpoint follows the first provider keyword found in the mode text, checked in this
	// order, and falls back to the last endpoint when none matches.
	params.put("url", spnModeOfPayment.getText().toString().toLowerCase().contains("mtn")?url+"paid_services":
		spnModeOfPayment.getText().toString().toLowerCase().contains("vodafone") ?url+"paid_services_vodafone":
			spnModeOfPayment.getText().toString().toLowerCase().contains("airteltigo") ?url+"paid_services_airteltigo": url+"paid_services_interpay");
	params.put("body", obj.toString());

	new ParseController(getActivity(),ParseController.HttpMethod.POST, params, true, getString(R.string.loading),
			new ParseController.AsyncTaskCompleteListener() {

				@Override
				public void onSuccess(String result) {
					try {
						JSONObject object = new JSONObject(result);						
						// Responses for the mode that selects the paid_services endpoint go to the
						// approval-steps display; all others go to displayOtherNetworks.
						if(spnModeOfPayment.getText().toString().toLowerCase().contains("mtn")){
							displayMTN(object);
							
						}else{
							displayOtherNetworks(object);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailed(String result) {
					displayErrorAlert(result);
				}
			});
	}catch (Exception e) {
		e.printStackTrace();
	}

}

/**
 * Starts a card charge: the provider whose name equals the detected brand supplies the identifier,
 * fee and key, and a later match in the list replaces an earlier one because the loop does not
 * stop.
 */
private void cardProcessing(JSONObject obj1){
	
	int providerId=0;
	String number=edtCardNum.getText().toString().trim();
	String phone=edtCardPhoneNumber.getText().toString().trim();
	try{

	for (HashMap<String, String> map : listOfServiceProvider) {			
		if ((map.get("Payment_Service_Provider_Name").equalsIgnoreCase(visaMasterCard))) {
			providerId=Integer.valueOf(map.get("Payment_Service_Provider_Identifier"));
			transaction_fee = Double.valueOf(convertNullToZerp(map.get("Maximum_Transaction_Fee_Percentage")));
			transaction_fee= transaction_fee * price;
			key = map.get("Provider_Web_Portal_User_Name");
		}
	}
	
	// Only the last four digits of the card are sent
	if(number.length()>4)
		number=number.substring(number.length()-4);
	
	JSONArray jArray = new JSONArray();
	jArray.put(obj1);
	JSONObject obj = new JSONObject();
	// Payment_Amount is the two-decimal grouped total and Card_Number holds only the last four
	// digits; a "message" in the response is the order id passed to sendCardDetails.
	obj.put("Student_Identifier", studentId);
	obj.put("Payment_Service_Provider_Identifier", providerId);
	obj.put("Payment_Amount", String.valueOf(formatter.format(totalAmount)));
	obj.put("Payment_Mode", visaMasterCard);
	obj.put("Payer_Payee", edtCardName.getText().toString());
	obj.put("Mobile_Money_Phone_Number", phone);
	obj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
	obj.put("Datetime", Utils.getCurrentTimeAndDate());
	obj.put("Device_ID", FirebaseInstanceId.getInstance().getToken());
	obj.put("Created_By", pref.getName());
	obj.put("Card_Number", number);
	obj.put("Client_Application_Name", "SIMS App");
	obj.put("Transaction_Fee", String.valueOf(transaction_fee));
	obj.put("Currency_Identifier", currency);
	obj.put("External_Transaction_Type", "OnDemand Payment");
	obj.put("External_Transaction_Body", jArray);
		
	Map<String, String> params = new HashMap<String, String>();
	params.put("url", Constant.URL+"paid_service_cardpaymentcc");
	params.put("body", obj.toString());

	new ParseController(getActivity(),ParseController.HttpMethod.POST, params, true, getString(R.string.loading),
			new ParseController.AsyncTaskCompleteListener() {

				@Override
				public void onSuccess(String result) {
					try {
						JSONObject object = new JSONObject(result);
						if(object.has("message")) {
							sendCardDetails(object.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailed(String result) {
					displayMessage(result);
				}
			});
	
	}catch (Exception e) {
		e.printStackTrace();
	}

}

/**
 * The order id is split at its first and last '-': "A12-XY-345" gives app id "A12" and external
 * payment id "345". The amount is price plus fee, so 200 and 4 give 204.0.
 */
private void sendCardDetails(String orderid){
	try{
		
		ProgressDialog pdialog=new ProgressDialog(getActivity(),0);
		
		final String appID  = orderid.substring(0, orderid.indexOf("-"));
		externalPaymentID =orderid.substring(orderid.lastIndexOf("-")+1, orderid.length());
		final String currency="GHS",mobileNumber=edtCardPhoneNumber.getText().toString();
		final String description="InfoView Payment";
		final String stamp = Utils.getCurrentTimeAndDate3();
		
		final double grandAmount = price + transaction_fee;
		// The signature input concatenates the amount's double text, order id, currency and stamp
		// in this order, so "204.0" comes first; it and each card field are encrypted with the
		// provider key.
		final String clearText = grandAmount+ orderid + currency + stamp; 
		String signature = Utils.encryptText(clearText, key);

		final String cardNumber=Utils.encryptText(edtCardNum.getText().toString().trim(), key);
		final String cardMonth= Utils.encryptText(edtMonth.getText().toString().trim(), key);
		final String cardYear= Utils.encryptText(edtYear.getText().toString().trim(), key);
		final String cvv= Utils.encryptText(edtCVV.getText().toString(), key);
		
		// resquestObj is kept for cardPaymentCallBack, which logs it after passing it through
		// Utils.withoutCardData.
		resquestObj=new JSONObject();
		resquestObj.put("signature", signature);
		resquestObj.put("cardnumber", cardNumber); 
		resquestObj.put("cardmonth", cardMonth); 
		resquestObj.put("cardyear", cardYear);
		resquestObj.put("cvv", cvv); 
		resquestObj.put("app_id", appID); 
		resquestObj.put("currency", currency); 
		resquestObj.put("amount", grandAmount);
		resquestObj.put("mobile", mobileNumber); 
		resquestObj.put("order_desc", description);
		resquestObj.put("order_id", orderid);
		resquestObj.put("TimeStamp", stamp);
		
		// The form and message panels are hidden so only the WebView is shown while the gateway
		// page loads.
		relmain.setVisibility(View.GONE);
		llmsg.setVisibility(View.GONE);
		llMain.setVisibility(View.GONE);
		webSite.setVisibility(View.VISIBLE);
		webSite.getSettings().setJavaScriptEnabled(true);
		// Every page start shows the progress dialog and every finish hides it; once the URL
		// contains Constant.URL, which is where the form's return_url points, the message panel is
		// shown and, guarded by isFirstCall, the callback runs once.
		webSite.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}	

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pdialog.setMessage("Processing...");
				pdialog.setCanceledOnTouchOutside(false);
				pdialog.setCancelable(false);
				pdialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pdialog.hide();
					if(webSite.getUrl().contains(Constant.URL)) {
						relmain.setVisibility(View.GONE);
						webSite.setVisibility(View.GONE);
						llmsg.setVisibility(View.VISIBLE);	
						if(isFirstCall)
						cardPaymentCallBack(webSite.getUrl());
					}
			}
		});		
		
		// Hidden form that posts itself to the card gateway on load
		String authorization   = 
		            "<!DOCTYPE html>\n" +
		            "<html lang=\"en\">\n" +
		            "<head>\n" +
		            "    <meta charset=\"UTF-8\">\n" +
		            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
		            "    <meta http-equiv=\"X-UA-Compatible\" content=\"ie=edge\">\n" +
		            "    <title>InfoView Payment</title>\n" +
		            "</head>\n" +
		            "<body>\n" +
		            "    <style>\n" +
		            "        form input{\n" +
		            "            padding: 2px;\n" +
		            "        }    \n" +
		            "\n" +
		            "    </style>\n" +
		            "\n" +
		            "    <form method=\"post\" action=\"https://secure.interpayafrica.com/CardPaymentCC/\" hidden>\n" +
		            "        <label>App ID</label>\n" +
		            "        <input id=\"app_id\" name=\"app_id\" type=\"text\" placeholder=\"App ID\" value = \""+TextUtils.htmlEncode(appID)+"\">\n" +
		            "        <br>\n" +
		            "\n" +
		            "        <label>Currency </label>\n" +
		            "        <input id=\"currency\" name=\"currency\" type=\"text\" placeholder=\"Currency\" value = \""+currency+"\">\n" +
		            "        <br>\n" +
		            "\n" +
		            "        <label>Amount </label>\n" +
		            "        <input id=\"amount\" name=\"amount\" type=\"text\" placeholder=\"Amount\" value = \""+grandAmount+"\">\n" +
		            "        <br>\n" +
		            "\n" +
		            "        <!--label>name </label>\n" +
		            "        <input id=\"name\" name=\"name\" type=\"text\" placeholder=\"name\" value = \"\">\n" +
		            "        <br-->\n" +
		            "\n" +
		            "        <!--label>email </label>\n" +
		            "        <input id=\"email\" name=\"email\" type=\"text\" placeholder=\"email\" value = \"\">\n" +
		            "        <br-->\n" +
		            "\n" +
		            "        <label>mobile </label>\n" +
		            "        <input id=\"mobile\" name=\"mobile\" type=\"text\" placeholder=\"mobile\" value = \""+TextUtils.htmlEncode(mobileNumber)+"\">\n" +
		            "        <br>\n" +
		            "\n" +
		            "        <label>order id </label>\n" +
		            "        <input id=\"order_id\" name=\"order_id\" type=\"text\" placeholder=\"order id\" value = \""+TextUtils.htmlEncode(orderid)+"\">\n" +
		            "        <br>\n" +
		            "\n" +
		            "        <label>order desc </label>\n" +
		            "        <input id=\"order_desc\" name=\"order_desc\" type=\"text\" placeholder=\"order desc\" value = \""+description+"\">\n" +
		            "        <br>\n" +
		            "\n" +
		            "        <label>return url </label>\n" +
		            "        <input id=\"\" type=\"text\" name=\"return_url\" placeholder=\"return url\" value = \""+Constant.URL+"interpay"+"\">\n" +
		            "        <br>\n" +
		            "\n" +
		            "        <label>Card Number </label>\n" +
		            "        <input id=\"cardnumber\" name=\"cardnumber\" type=\"text\" placeholder=\"Card Number\" value = \""+cardNumber.trim()+"\">\n" +
		            "        <br>\n" +
		            "\n" +
		            "        <label>Card Expiry Month </label>\n" +
		            "        <input id=\"cardmonth\" name=\"cardmonth\" type=\"text\" placeholder=\"Card Expiry Month\" value = \""+cardMonth.trim()+"\">\n" +
		            "        <br>\n" +
		            "\n" +
		            "        <label>Card Expiry Year </label>\n" +
		            "        <input id=\"cardyear\" name=\"cardyear\" type=\"text\" placeholder=\"Card Expiry Year\" value = \""+cardYear.trim()+"\">\n" +
		            "        <br>\n" +
		            "\n" +
		            "        <label>Card CVV </label>\n" +
		            "        <input id=\"cvv\" name=\"cvv\" type=\"text\" placeholder=\"Card CVV\" value = \""+cvv.trim()+"\">\n" +
		            "        <br>\n" +
		            "\n" +
		            "        <label>Signature </label>\n" +
		            "        <input id=\"signature\" name=\"signature\" type=\"text\" placeholder=\"Signature\" value = \""+signature.trim()+"\">\n" +
		            "        <br>\n" +
		            "\n" +
		            "        <label>TimeStamp </label>\n" +
		            "        <input id=\"TimeStamp\" name=\"TimeStamp\" type=\"text\" placeholder=\"TimeStamp\" value = \""+stamp+"\">\n" +
		            "        <br>\n" +
		            "\n" +
		            "        <input id=\"submit_btn\" type=\"submit\" value=\"Submit\">\n" +
		            "\n" +
		            "    </form>\n \n" +
		            "<script type=\"text/javascript\">\n" +
		            "\t\twindow.onload =  function(){\n" +
		            "\t\t\tvar simulateClick = function (elem) {\n" +
		            "\t\t\t\t// Create our event (with options)\n" +
		            "\t\t\t\tvar evt = new MouseEvent('click', {\n" +
		            "\t\t\t\t\tbubbles: true,\n" +
		            "\t\t\t\t\tcancelable: false,\n" +
		            "\t\t\t\t\tview: window\n" +
		            "\t\t\t\t});\n" +
		            "\t\t\t\t// If cancelled, don't dispatch our event\n" +
		            "\t\t\t\tvar canceled = !elem.dispatchEvent(evt);\n" +
		            "\t\t\t};\n" +
		            "\n" +
		            "\t\t\tvar someLink = document.getElementById('submit_btn');\n" +
		            "\n" +
		            "\t\t\tsimulateClick(someLink);\n" +
		            "\n" +
		            "\t\t};\n" +
		            "\n" +
		            "\t</script>\n" +
		            "</body>\n" +
		            "</html> \n";

		 // The page is passed as base64 so loadData does not need the markup percent-encoded.
		 String strEncodeBase64= Base64.encodeToString(authorization.getBytes(), Base64.NO_PADDING);
		 webSite.loadData(strEncodeBase64,"text/html","base64");

	}catch (Exception e) {
		e.printStackTrace();
	}

}

/**
 * Reads the gateway's status values from the return URL query. It first PUTs the status with the
 * external payment id; only after that succeeds does it POST the callback with payer details and
 * the school email, and it then shows the status message and reference number.
 */
private void cardPaymentCallBack(String url){
	try{
		Uri uri=Uri.parse(url);
		isFirstCall=false;
		HashMap<String,String> map=new HashMap<String, String>();
		map.put("status_code", uri.getQueryParameter("status_code"));
		map.put("status_message", uri.getQueryParameter("status_message"));
		map.put("trans_ref_no", uri.getQueryParameter("trans_ref_no"));
		map.put("order_id", uri.getQueryParameter("order_id"));
		map.put("signature", uri.getQueryParameter("signature"));
		
		JSONObject obj=new JSONObject();
		// externalPaymentID must be numeric; otherwise Integer.valueOf throws and the catch skips
		// both requests, though the message panel is already visible.
		obj.put("External_Payment_Identifier",Integer.valueOf(externalPaymentID));
		obj.put("External_Payment_Status",uri.getQueryParameter("status_message"));
		obj.put("External_Payment_Status_Code",uri.getQueryParameter("status_code"));
		obj.put("Request_Response_Message_Content", "Request: "+Utils.withoutCardData(resquestObj).toString()+" Response: "+map.toString());
		obj.put("MTN_Invoice_Identifier_Received",uri.getQueryParameter("trans_ref_no"));
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("url", Constant.URL+"paid_services_cardpaymentcc");
		params.put("body", obj.toString());
		new ParseController(getActivity(),ParseController.HttpMethod.PUT, params, true, "Processing...",
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {
						try{														
							JSONObject object=new JSONObject();
							object.put("status_code", String.valueOf(uri.getQueryParameter("status_code")));
							object.put("status_message", uri.getQueryParameter("status_message"));
							object.put("trans_ref_no", uri.getQueryParameter("trans_ref_no"));
							object.put("order_id", uri.getQueryParameter("order_id"));
							object.put("signature", uri.getQueryParameter("signature"));
							object.put("name", edtCardName.getText().toString());
							object.put("mobile", edtCardPhoneNumber.getText().toString());
							object.put("email", pref.getSchoolEmail());
											
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("url", Constant.URL+"interpay_callback");
							params.put("body", object.toString());
							
							new ParseController(getActivity(),ParseController.HttpMethod.POST, params, true, "Processing...",
									new ParseController.AsyncTaskCompleteListener() {

								@Override
								public void onSuccess(String result) {
									try{	

										tvSucess.setText(uri.getQueryParameter("status_message"));
										tvRefNum.setText("Reference Number: "+externalPaymentID);
									}catch(Exception e){
										tvSucess.setText(result);
										e.printStackTrace();
									}
								}

								@Override
								public void onFailed(String result) {
									tvSucess.setText(result);
								}
							});						
						}catch(Exception e){
							tvSucess.setText(result);
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String result) {
						tvSucess.setText(result);
					}
				});
		
		// The Okay button closes this screen by popping the back stack; it is wired whatever the
		// requests return.
		btnOkay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
				
			}
		});
		
		
		
	}catch(Exception e){
		e.printStackTrace();
	}

}

/**
 * A positive External_Payment_Id means the charge was started. The payer's approval steps are then
 * shown and the screen closes. A non-positive one (a declined request) is shown as a message.
 */
private void displayMTN(JSONObject payObject){
	// A response without External_Payment_Id shows nothing, and a non-numeric id is only logged.
	try{
	String id="";
	if(payObject.has("External_Payment_Id")){
		id=payObject.getString("External_Payment_Id");
		if(Integer.valueOf(id)>0){
			Utils.showToast(getActivity(), getString(R.string.payment_intiated));
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			builder.setTitle("Mobile Money Steps");
			builder.setMessage("Payer should follow these steps to approve the payment: "+
					"\n1. Dial *170# "+
					"\n2. Choose Option: 7) Wallet "+
					"\n3. Choose Option: 3) My Approvals "+
					"\n4. Enter your MOMO Pin to retrieve your pending approval list "+
					"\n5. Choose a pending transaction with amount for the bundle selected "+
					"\n6. Choose Option 1 to approve"
					);
			
			builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			// The screen is popped right after the steps dialog is created and shown.
			getActivity().getSupportFragmentManager().popBackStack();
		} else displayErrorAlert(payObject.toString());
		return;
	}
	}catch(Exception e){
		e.printStackTrace();
	}
	
	
}

/**
 * A positive External_Payment_Id shows success, pops this screen and opens PayBillUIFragment
 * through mCommitCallback; a non-positive id is shown as an error, and a response without the key
 * as a message.
 */
private void displayOtherNetworks(JSONObject payObject){
	try{
	if(payObject.has("External_Payment_Id")){
		if(Integer.valueOf(payObject.getString("External_Payment_Id"))>0){
			displaySuccessAlert(payObject.toString());
			getActivity().getSupportFragmentManager().popBackStack();
			PayBillUIFragment fragment = PayBillUIFragment.newInstance(null);
			mCommitCallback.onFragmentCommit(fragment, true);
		}else
			displayErrorAlert(payObject.toString());
		
	}else
		displayMessage(payObject.toString());

	}catch(Exception e){
		e.printStackTrace();
	}
}

// Offers to open inventory item creation when the school has no stock items

private void redirectToInventory(){
	final Dialog adb = new Dialog(getActivity());
	// requestFeature must come before setContentView, otherwise Android throws, so the title bar
	// is removed first.
	adb.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	View view = LayoutInflater.from(getActivity()).inflate(R.layout.user_warning_prompt,null, false);
	adb.setContentView(view);
	final TextView tvMessage = (TextView) view.findViewById(R.id.tvmsg);
	final Button btnHeader = (Button) view.findViewById(R.id.btnheader);
	final Button btnNegative = (Button) view.findViewById(R.id.btnneg);
	final Button btnPositive = (Button) view.findViewById(R.id.btnpos);
	btnHeader.setText("Note");
	tvMessage.setText("Your school does not have inventory stock items setup. You need to setup stock before you can sell items to students. \nDo you want create an inventory item?");
	btnPositive.setText(getString(R.string.yes));
	btnNegative.setText(getString(R.string.no));
	btnPositive.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Yes closes the prompt and opens item creation through mCommitCallback; No only
			// closes it.
			adb.dismiss();
			CreateInventoryItem fragment = new CreateInventoryItem();
			mCommitCallback.onFragmentCommit(fragment, true);
		}
	});

	btnNegative.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View v) {
			adb.dismiss();
		}
	});

	adb.show();
}


/**
 * Yes opens the bill-item picker for this row's invoice; No just redraws the rows so the advance
 * row shows its menu icon.
 */
private void advanceInvoiceQuest(final String invoiceID){
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	builder.setMessage("Do you want to specify which bill item to apply this advance payment to?");
	builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			advanceInvoiceDialog(invoiceID);
		}
	});
	builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		setData(0);
		}
	});
	AlertDialog alertDialog = builder.create();
	alertDialog.show();
}

/**
 * The invoice id reaches the picker through the static SelectSingleInvoiceItem.invoiceID, set
 * before the dialog is shown; its result returns to onActivityResult with request code 110.
 */
private void advanceInvoiceDialog(String invoiceID) {
	FragmentTransaction ft = ((MainActivity) getActivity())
			.getSupportFragmentManager().beginTransaction();
	Fragment prev = ((MainActivity) getActivity())
			.getSupportFragmentManager().findFragmentByTag("dialog");
	if (prev != null) {
		ft.remove(prev);
	}
	ft.addToBackStack(null);
	DialogFragment newFragment = SelectSingleInvoiceItem.newInstance();
	SelectSingleInvoiceItem.invoiceID = invoiceID;
	newFragment.setTargetFragment(this, 110);
	newFragment.show(ft, "dialog");
	
}


@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Request 1 is the student search: it sets the student, the heading and classId, which is
	// parsed from a string extra.
	if(requestCode==1){
		String name=data.getStringExtra("studentname");
		tvStudentName.setText("Bills for "+name);
		studentId=data.getIntExtra("studentid", 0);
		classId=Integer.parseInt(data.getStringExtra("classid"));
		Log.e("studentidentifier", studentId+"");
		
	}else if(requestCode == 110){
		if(data!=null){
			listofItems.get(invoiceTag).put("invoiceID", data.getStringExtra("invoiceID"));
			if(getText(data.getStringExtra("invoiceName")).trim().length()>0)
			listofItems.get(invoiceTag).put("details", "Advance Payment for " + data.getStringExtra("invoiceName"));
			else
				listofItems.get(invoiceTag).put("details", "");	
			setData(0);
		}
	}
}


/**
 * Loads the student's payment history for the single day dateString and shows the newest record in
 * PaymentHistoryDialogFragment, handing the map over through its static hashMap field; an empty
 * result or any failure closes this screen.
 */
private void viewReceipt(final String dateString){
	try{		
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("url", Constant.URL+"transaction/payment_history?school_id="+pref.getSchoolId()+"&student_id="+studentId+"&date_from="+ dateString+"&date_to="+dateString);	
		new ParseController(getActivity(),ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {
						try{
							JSONObject mainObject=new JSONObject(result);
							JSONArray parentArray=mainObject.getJSONArray("Students");									
							HashMap<String,String> hm=new HashMap<String, String>();
							if(parentArray.length()>0){
								int id=0;
								// Keep the record with the highest ledger identifier
								id=Integer.valueOf(parentArray.getJSONObject(0).getString("General_Ledger_Identifier"));
								 for(int j=0;j<parentArray.length();j++){								
									JSONObject object=parentArray.getJSONObject(j);
												if(Integer.valueOf(object.getString("General_Ledger_Identifier"))>=id){	
													id=Integer.valueOf(object.getString("General_Ledger_Identifier"));
													hm.put("General_Ledger_Identifier",object.getString("General_Ledger_Identifier"));
													hm.put("Name",object.getString("Name"));
													hm.put("Amount", object.getString("Amount"));
													hm.put("Original_Amount",object.getString("Original_Amount"));
													String s=object.getString("Created_Datetime");
													hm.put("Created_Datetime", s);
													hm.put("Due_Date", object.getString("Due_Date"));
													hm.put("Bill_Status", object.getString("Bill_Status"));
													hm.put("Transaction_Type", object.getString("Transaction_Type"));
													hm.put("Payment_Mode", object.getString("Payment_Mode"));													
										    	    hm.put("Bank_Account_Name", object.getString("Bank_Account_Name"));
										    	    hm.put("Related_Transaction_To",object.getString("Related_Transaction_To"));
										    	    hm.put("Transaction_Description",object.getString("Transaction_Description"));
													hm.put("Payer_Payee", object.getString("Payer_Payee"));
													hm.put("Student_Identifier",object.getString("Student_Identifier"));
													hm.put("Currency_Identifier",object.getString("Currency_Identifier"));
													hm.put("Currency_Short_Symbol",object.getString("Currency_Short_Symbol"));
													hm.put("Classroom_Name",object.getString("Classroom_Name"));
													hm.put("Bill_Payment_Receipt_S3_URL", getText(object.getString("Bill_Payment_Receipt_S3_URL")));
													hm.put("Created_By", getText(object.getString("Created_By")));
													
													Log.w("Updated Datetime", Utils.getDateForAPP(object.getString("Updated_Datetime")));
													Log.w("Current Date", Utils.getCurrentDateUI());
													
													
												}	
										}
								if(hm.size()>0){
									Log.w("map", hm.toString());
									FragmentTransaction ft = ((MainActivity) getActivity())
											.getSupportFragmentManager().beginTransaction();
									Fragment prev = ((MainActivity) getActivity())
											 			.getSupportFragmentManager().findFragmentByTag("dialog1");
									if (prev != null) {
										ft.remove(prev);
									}
									ft.addToBackStack(null);
					
									// The record is handed over through the static field before
									// the dialog is created; request code 12 targets this
									// fragment, and any fragment tagged "dialog1" is removed
									// first.
									PaymentHistoryDialogFragment.hashMap=hm;
									DialogFragment newFragment = PaymentHistoryDialogFragment.newInstance();
									newFragment.setTargetFragment(OnDemandPaymentFragment.this, 12);
									newFragment.show(ft, "dialog1");
								}else{
									getActivity().getSupportFragmentManager().popBackStack();
								}
							}else{
								Utils.showToast(getActivity(), getString(R.string.fail_record));
								getActivity().getSupportFragmentManager().popBackStack();
								return;
							}
						}catch(Exception e){
							e.printStackTrace();
							getActivity().getSupportFragmentManager().popBackStack();
						}
					}

					@Override
					public void onFailed(String result) {
						displayMessage(result);
						getActivity().getSupportFragmentManager().popBackStack();
					}
				});
	
	}catch(Exception e){
		e.printStackTrace();
	}

}


}
