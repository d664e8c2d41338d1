/*
 * Applies one external bank payment, passed in as the "map" argument, to a student's unpaid bills.
 * On creation the screen resolves the payment's currency, fetches the student's bills and the
 * school's default revenue account type, then lists each bill with its amount converted into the
 * payment currency. Toggling rows keeps the selected total and remaining balance up to date in
 * totalAmount and the labels. Submitting validates the form and posts one payment per selected
 * bill; once every reply is in, any excess is posted as an advance payment, optionally split
 * across invoice items picked in a dialog, and a receipt can be shown after a delay. The signature
 * bitmap is kept in static Constant state, shared between the signature dialog and the payment
 * request bodies.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.BillDetailsFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.PaymentHistoryDialogFragment;
import com.telvavan.infoviewsims.dialog.SelectMultipleInvoiceItem;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.SignatureView;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseFragment helpers such as setTitle, getText, getTextDesk, convertNullToZerp,
 * userActivityLog, displayMessage and displayErrorAlert, whose code is not in this class.
 */
public class PayBillExternalPayment extends BaseFragment
{
	private UserPreference pref;
	/**
	 * Payment record taken from the arguments; its Amount, Currency_Short_Symbol,
	 * Currency_Identifier, Student_Identifier, Payer_Payee and bank account fields feed every
	 * request, and setCurrencyID may rewrite Currency_Identifier.
	 */
	private HashMap<String, String> externalMap = new HashMap<>();
	private LinearLayout layoutForItems;
	private TextView tvName, tvPayInfo, tvAmountPaid, tvRemainingBalance;
	private EditText etDateofPayment;
	private ImageView imgSign;
	private ProgressBar progressBar;
	private CheckBox chkSendNotification, chkViewReceipt;
	private SchoolCurrency schoolCurrency;
	/**
	 * One string map per unpaid bill, filled by chkResponse; the row views hold each bill's index
	 * in this list as their tag, and setData and the toggles change the maps in place.
	 */
	private List<HashMap<String, String>> listofBills = new ArrayList<HashMap<String, String>>();
	/**
	 * Copied from SchoolCurrency's static lists; setCurrencyID treats the entries at the same
	 * index in these two lists as the same currency.
	 */
	private List<String> listCurrencyID = new ArrayList<String>(SchoolCurrency.listCurrencyID);
	private List<String> listCurrencySym = new ArrayList<String>(SchoolCurrency.listShortCurrency);
	/**
	 * Filled by sendData with the selected bills from listofBills (the same map objects) and read
	 * by callApi to build one request per bill.
	 */
	private ArrayList<HashMap<String, String>> selectedMaps = new ArrayList<HashMap<String, String>>();
	/**
	 * Invoice splits returned by SelectMultipleInvoiceItem, each with "amount", "invoiceName" and
	 * "invoiceID"; when empty, submitAdvancePayment sends the whole excess as one item.
	 */
	private ArrayList<HashMap<String, String>> listOfAdvanceInvoice = new ArrayList<>();
	/**
	 * Two decimals with grouped thousands, e.g. 1234.5 is shown as "1,234.50".
	 */
	private DecimalFormat formatter = new DecimalFormat("###,###,###,##0.00");
	/**
	 * totalAmount is the sum of the selected bills in the payment currency, kept as a String by
	 * changeAmount; amountPaid is the bank payment's Amount; strSymbol is the payment currency
	 * symbol used in the total labels.
	 */
	private String strSymbol = "", totalAmount = "0", balAmount = "0", amountPaid = "0", exCurr;
	private double tExAmount;
	/**
	 * studentId stays 0 until initUI reads a positive id, and sendData refuses to submit while it
	 * is 0; glAccountIdentifier stays 0 until getAccountType finds a default revenue account.
	 */
	private int studentId, glAccountIdentifier = 0;
	/**
	 * isCheck2 records that the user confirmed the notification prompt, so the next click on the
	 * box turns it off without asking.
	 */
	private boolean isCalling = false, isCheck2 = false;
	/**
	 * Bill payment posts still unanswered, and a failed response or error among them.
	 */
	private int postsPending = 0;
	private String postError;

	/**
	 * pref and schoolCurrency are set before initUI because initUI may start the bill request that
	 * uses them, and setCurrencyID runs first so row conversions use the resolved currency id.
	 * With no arguments the back stack is popped and externalMap stays the empty map created with
	 * the field.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.paybill_usingexternalpayment, container, false);
		setTitle(getString(R.string.paybill));
		pref = new UserPreference(getActivity());
		schoolCurrency = new SchoolCurrency();
		Bundle bd = getArguments();
		if (bd != null) {
			// The argument must be a HashMap<String, String> stored under "map"; the cast is
			// unchecked.
			externalMap = (HashMap<String, String>) bd.getSerializable("map");
			setCurrencyID();
		}
		else {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		initUI(v);
		getAccountType();
		return v;
	}
	/**
	 * Binds the views and listeners; the header text and the bill fetch are set up only when the
	 * payment names a student.
	 */
	private void initUI(View v)
	{
		progressBar = (ProgressBar) v.findViewById(R.id.pbar);
		progressBar.getIndeterminateDrawable().setColorFilter(getResources()
				.getColor(R.color.head_bottom_blue_color), PorterDuff.Mode.MULTIPLY);
		tvName = (TextView) v.findViewById(R.id.tvname);
		tvPayInfo = (TextView) v.findViewById(R.id.tvpayinfo);
		tvAmountPaid = (TextView) v.findViewById(R.id.tvamtpaid);
		tvRemainingBalance = (TextView) v.findViewById(R.id.tvremainbal);
		etDateofPayment = (EditText) v.findViewById(R.id.etdateofpayment);
		layoutForItems = (LinearLayout) v.findViewById(R.id.layoutforitems);
		chkSendNotification = (CheckBox) v.findViewById(R.id.chksendnotification);
		chkViewReceipt = (CheckBox) v.findViewById(R.id.chkviewreceipt);

		v.findViewById(R.id.imgdateofpayment).setOnClickListener(mShowDatePicker);
		String name = "";
		// The id must be present and parse to a value above 0, e.g. "57" gives studentId 57; a
		// missing key pops the screen instead.
		if (externalMap.containsKey("Student_Identifier") && Integer.valueOf(convertNullToZerp(externalMap
				.get("Student_Identifier"))) > 0) {
			String fname = externalMap.get("Name") + " " + getText(externalMap.get("Middle_Name")) + " " +
					getText(externalMap.get("Last_Name"));
			name = fname + " (" + externalMap.get("Classroom_Name") + ")";
			strSymbol = externalMap.get("Currency_Short_Symbol");
			studentId = Integer.valueOf(convertNullToZerp(externalMap.get("Student_Identifier")));
			// Before any bill is selected the remaining balance equals the full payment, shown as
			// the raw string, e.g. Amount "500" gives "Balance Remaining: X 500" until
			// changeAmount formats it.
			amountPaid = externalMap.get("Amount");
			tvAmountPaid.setText("Amount Paid: "+strSymbol + " " + amountPaid);
			tvRemainingBalance.setText("Balance Remaining: "+strSymbol + " " + amountPaid);
			callWebService();
		}
		else {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		tvName.setText(name);
		// A click has already flipped the box when this runs, so the handler sets its state
		// explicitly: off with no permission, off at once if it was confirmed on, otherwise it
		// asks and keeps it on only after Yes.
		chkSendNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (pref.getPERMISSION_SENDBILLNOTIFICATION())
				{
					if (isCheck2) {
						chkSendNotification.setChecked(false);
						isCheck2 = false;
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getString(R.string.notification));
						builder.setMessage(getString(R.string.pushmessage_bills));
						builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) {
								chkSendNotification.setChecked(true);
								isCheck2 = true;
							}
						});
						builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								chkSendNotification.setChecked(false);
								isCheck2 = false;
							}
						});

						// The prompt cannot be dismissed without answering, so isCheck2 and the
						// box state always follow one of the two buttons.
						builder.setCancelable(false);
						builder.show();
					}
				}
				else {
					chkSendNotification.setChecked(false);
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
					isCheck2 = false;

				}
			}
		});
		imgSign = (ImageView) v.findViewById(R.id.imgsign);
		imgSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				opendailog();
			}
		});
		v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendData();
			}
		});
		// The signature lives in static Constant state, so it is reset here to keep a signature
		// drawn on an earlier screen out of this payment's requests.
		Constant.setSignature(false);
		Constant.setBitmapImage(null);
	}
	/**
	 * If the payment's Currency_Identifier is not a known id but its symbol is known, the id is
	 * replaced by the one at the symbol's index; e.g. an unknown id with a symbol found at index 1
	 * becomes listCurrencyID.get(1). Otherwise the map is left as it is.
	 */
	private void setCurrencyID() {
		if (externalMap != null) {
			if (!listCurrencyID.contains(externalMap.get("Currency_Identifier"))) {
				if (listCurrencySym.contains(externalMap.get("Currency_Short_Symbol"))) {
					externalMap.put("Currency_Identifier", listCurrencyID.get(listCurrencySym.indexOf(externalMap
							.get("Currency_Short_Symbol"))));
				}
			}
		}
	}
	/**
	 * Fetches the student's "Student Bill" transactions for this school and hands the body to
	 * chkResponse; on failure only a toast is shown and the list stays empty.
	 */
	private void callWebService()
	{
		HashMap<String, String> param = new HashMap<String, String>();
		String url = Constant.URL + "transaction?transaction_type=Student%20Bill&student_id=" + studentId + "&school_id="
				+ pref.getSchoolId();

		param.put("url", url);
		progressBar.setVisibility(View.VISIBLE);
		new ParseController(getActivity(), ParseController.HttpMethod .GET, param, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String response) {
				progressBar.setVisibility(View.GONE);
				chkResponse(response);
			}
			@Override
			public void onFailed(String errorMessage) {
				progressBar.setVisibility(View.GONE);
				Utils.showToast(getActivity(), errorMessage);
			}
		});
	}
	/**
	 * Keeps every bill whose Bill_Status is not "paid" in any letter case and copies its fields
	 * into a string map. getString throws when a required key is absent, which stops parsing
	 * there: bills read so far are kept and the raw response is shown in a toast.
	 */
	private void chkResponse(String response)
	{
		listofBills.clear();
		// The bill symbols found here are replaced by the payment's symbol before setData,
		// because the totals in changeAmount are in the payment currency.
		strSymbol = "";
		try {
			JSONObject jsonObject = new JSONObject(response);
			JSONArray jsonArray = jsonObject.getJSONArray("Students");
			if (jsonArray.length() > 0) {
				for (int i=0; i<jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					String status = obj.getString("Bill_Status");
					if (!status.equalsIgnoreCase("paid")) {
						if (strSymbol.equals("")) {
							strSymbol = obj.getString("Currency_Short_Symbol");
						}
						HashMap<String, String> maps = new HashMap<String, String>();
						maps.put("General_Ledger_Identifier", obj.getString("General_Ledger_Identifier"));
						maps.put("Name", obj.getString("Name"));
						maps.put("Amount", obj.getString("Amount"));
						maps.put("Due_Date", obj.getString("Due_Date"));
						maps.put("Bill_Status", obj.getString("Bill_Status"));
						maps.put("Classroom_Name", obj.getString("Classroom_Name"));
						maps.put("Transaction_Description", obj.getString("Transaction_Description"));
						maps.put("Student_Identifier", obj.getString("Student_Identifier"));
						maps.put("Currency_Identifier", obj.getString("Currency_Identifier"));
						maps.put("Currency_Short_Symbol", obj.getString("Currency_Short_Symbol"));
						maps.put("Bill_Payment_Receipt_S3_URL", getText(obj.getString("Bill_Payment_Receipt_S3_URL")));
						maps.put("Created_By", obj.getString("Created_By"));
						// Placeholder only; setData replaces it with the bill's amount converted
						// into the payment currency.
						maps.put("Pay_Amount", "0.00");
						maps.put("Original_Amount", obj.getString("Amount"));
						// optString gives an empty string for missing rate fields, so bills
						// without them still parse.
						maps.put("Base_Currency_Identifier", obj.optString("Base_Currency_Identifier"));
						maps.put("Base_Currency_Exchange_Rate", obj.optString("Base_Currency_Exchange_Rate"));
						maps.put("Foreign_Currency_Identifier_1", obj.optString("Foreign_Currency_Identifier_1"));
						maps.put("Foreign_Currency_Identifier_1_Exchange_Rate",
								obj.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
						maps.put("Foreign_Currency_Identifier_2", obj.optString("Foreign_Currency_Identifier_2"));
						maps.put("Foreign_Currency_Identifier_2_Exchange_Rate",
								obj.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
						maps.put("Foreign_Currency_Identifier_3", obj.optString("Foreign_Currency_Identifier_3"));
						maps.put("Foreign_Currency_Identifier_3_Exchange_Rate",
								obj.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));
						// Flags are kept as the strings "true" and "false"; setData enables a
						// row's toggle only when isActive is "true", and changeAmount and sendData
						// count a bill only when isselected is "true".
						maps.put("isselected", "false");
						maps.put("isActive", "true");
						if (!strSymbol.equals(obj.getString("Currency_Short_Symbol"))) {
							strSymbol = "";
						}
						listofBills.add(maps);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(getActivity(), response);
		}
		finally {
			// finally runs after both success and failure, so the rows are always rebuilt and the
			// total labels always use the payment's symbol.
			strSymbol = externalMap.get("Currency_Short_Symbol");
			setData();
		}
	}
	/**
	 * Rebuilds every row. Each bill's Original_Amount is converted into the payment currency and
	 * the result is written into both Amount and Pay_Amount of the stored map, so changeAmount
	 * sums payment-currency values. Converting from Original_Amount each time keeps a rebuild from
	 * converting an already converted amount.
	 */
	private void setData()
	{
		layoutForItems.removeAllViews();
		tExAmount = 0.0;
		exCurr = "";
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i=0; i<listofBills.size(); i++)
		{
			HashMap<String, String> maps = listofBills.get(i);
			View v = inflater.inflate(R.layout.rowpaybill_external, layoutForItems, false);
			TextView tvAmount = (TextView) v.findViewById(R.id.tvamount);
			TextView tvExAmount = (TextView) v.findViewById(R.id.tvexamount);
			TextView tvExchange = (TextView) v.findViewById(R.id.tvexchange);
			TextView tvComment = (TextView) v.findViewById(R.id.tvcomment);
			final ToggleButton tbSelect = (ToggleButton) v.findViewById(R.id.btnselect);


			String dueDate = maps.get("Due_Date");
			String inStsStr = maps.get("Original_Amount");
			String description = maps.get("Transaction_Description");
			String isselected = maps.get("isselected");

			// This line shows the bill in its own currency and original amount, while the lines
			// set below show the converted amount to be paid.
			String amntStr = "Balance Remaining: "+getTextDesk(maps.get("Currency_Short_Symbol") + " " + inStsStr) + " Due on "+getTextDesk(Utils.getDateForAPP
			(dueDate));

			// A copy is passed, so the conversion cannot change the stored bill; when externalMap
			// has no Currency_Identifier, nMap comes back empty and the puts below store null.
			HashMap<String, String> nMap = calExchangeRateAmt(new HashMap<>(maps));
			String ExchangeRate = nMap.get("ExCurrency")+ " " + nMap.get("ExchangeRate");
			String EX = nMap.get("ExCurrency")+ " " + nMap.get("Amount");
			maps.put("Pay_Amount", nMap.get("Amount"));

			String exchangeStr = "1 "+maps.get("Currency_Short_Symbol") + " : " + ExchangeRate;
			String EXStr= "Amount To Be Paid: " + EX;

			maps.put("Amount", nMap.get("Amount"));
			tExAmount = tExAmount + Double.parseDouble(convertNullToZerp(nMap.get("Amount")));
			exCurr = nMap.get("ExCurrency");

			// The conversion lines are filled only when the school has more than one currency.
			if (listCurrencyID.size() > 1) {
				tvExAmount.setText(EXStr);
				tvExchange.setText(exchangeStr);
			}
			tvAmount.setText(amntStr);
			tvComment.setText(getTextDesk(description));
			// The position comes from the tag set further down, before the row is added; the
			// listener changes the shared bill map and then recomputes the totals.
			tbSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					HashMap<String, String> tmpMap = listofBills.get(pos);
					if (tbSelect.isChecked()) {
						tmpMap.put("isselected", "true");
					}
					else {
						tmpMap.put("isselected", "false");
					}
					listofBills.set(pos, tmpMap);
					changeAmount();
				}
			});
			if (maps.get("isActive").equals("true")) {
				tbSelect.setEnabled(true);
			}
			else {
				tbSelect.setEnabled(false);
			}
			if (isselected.equals("true"))
			{
				tbSelect.setChecked(true);
			} else {
				tbSelect.setChecked(false);
			}
			// Row and toggle carry the list index, which stays valid because chkResponse, the only
			// place that refills listofBills, always rebuilds every row through setData.
			v.setTag(i);
			tbSelect.setTag(i);
			// Tapping the row body opens the bill details; selection is handled by the toggle
			// alone.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					showBillDetails(listofBills.get(pos));
				}
			});
			layoutForItems.addView(v);
		}
	}
	/**
	 * Converts Original_Amount from the bill's currency into the payment currency through
	 * SchoolCurrency and derives the rate as converted / original; e.g. 200 converted to 50 gives
	 * Amount "50.00" and ExchangeRate "0.25". An original of 0 does not throw in double division;
	 * the rate formats as NaN or Infinity.
	 */
	private HashMap<String, String> calExchangeRateAmt(HashMap<String, String> maps) {
		HashMap<String, String> amntMaps = new HashMap<>();
		double inStsBal = Double.parseDouble(convertNullToZerp(maps.get("Original_Amount")));
		if (externalMap.containsKey("Currency_Identifier")) {
			String ExCurrency = getText(externalMap.get("Currency_Short_Symbol"));
			String fromCurrencyID = getText(externalMap.get("Currency_Identifier"));
			double ExAmount = Double.parseDouble(convertNullToZerp(schoolCurrency.convertAmountByCurrency(maps.get("Original_Amount"), maps
					.get("Currency_Identifier"), fromCurrencyID)));
			double ExRate = ExAmount / inStsBal;
			amntMaps.put("Amount", String.format("%.2f", ExAmount));
			amntMaps.put("ExchangeRate", String.format("%.2f", ExRate));
			amntMaps.put("ExCurrency", ExCurrency);
		}
		return amntMaps;
	}

	/**
	 * Sums Pay_Amount over the selected bills and shows the remaining balance, which can go below
	 * zero. Example: amountPaid "500" with 120.5 and 200 selected gives totalAmount "320.5",
	 * "Selected Bill Amount: X 320.50" and "Balance Remaining: X 179.50".
	 */
	private void changeAmount()
	{
		totalAmount = "0";
		double total = 0.0;
		for (HashMap<String, String> maps : listofBills) {
			if (maps.get("isselected").equalsIgnoreCase("true")) {
				total = total + Double.parseDouble(convertNullToZerp(maps.get("Pay_Amount")));
			}
		}
		double balAmount = Double.parseDouble(amountPaid) - total;
		totalAmount = String.valueOf(total);
		String formate = formatter.format(Double.valueOf(""+balAmount));
		tvRemainingBalance.setText("Balance Remaining: "+strSymbol + " " + formate);
		String formate1 = formatter.format(Double.valueOf(""+total));
		tvPayInfo.setText("Selected Bill Amount: " +strSymbol + " "+formate1);
	}

	/**
	 * Shows the bill in BillDetailsFragment, first removing any fragment tagged "dialog"; the
	 * dialog's target is this fragment with request 105, which onActivityResult has no branch for.
	 */
	private void showBillDetails(HashMap<String, String> maps)
	{
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			fragmentTransaction.remove(prev);
		}
		fragmentTransaction.addToBackStack(null);


		BillDetailsFragment billDetailsFragment = BillDetailsFragment.newInstance();
		Bundle bundle = new Bundle();
		bundle.putSerializable("map", maps);
		bundle.putString("type", "");
		bundle.putString("from", "PaybillUI");
		billDetailsFragment.setArguments(bundle);
		billDetailsFragment.setTargetFragment(PayBillExternalPayment.this, 105);
		billDetailsFragment.show(fragmentTransaction, "bill details");
	}
	/**
	 * The picker writes the chosen date as text into etDateofPayment, and sendData, callApi and
	 * submitAdvancePayment read it back from there.
	 */
	private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
		public void onClick(View v) {
			PastDatePickerDialog pickerDialog = new PastDatePickerDialog();
			if (v.getId() == R.id.imgdateofpayment) {
				pickerDialog.setEditTextToDisplay(etDateofPayment);
			}
			pickerDialog.show(getChildFragmentManager(), null);
		}
	};


	/**
	 * Checks run in this order: student, non-zero total, date present, date valid, at least one
	 * selected bill. Then several bills summing to more than the payment are refused, a total
	 * below the payment goes through the excess prompts, and an exact match or a single larger
	 * bill is posted directly.
	 */
	private void sendData()
	{
		selectedMaps.clear();
		String paymentDate = etDateofPayment.getText().toString();
		if (studentId == 0)
		{
			Utils.showToast(getActivity(), getString(R.string.selectstudent));
		}
		else if (Double.parseDouble(totalAmount) == 0)
		{
			Utils.showToast(getActivity(), getString(R.string.bill_less_zero));
		}
		else if (paymentDate.length() == 0)
		{
			Utils.showToast(getActivity(), getString(R.string.select_paymentdate));
			etDateofPayment.requestFocus();
		}
		else if (!Utils.chkUIDateIsValid(paymentDate))
		{
			Utils.showToast(getActivity(), getString(R.string.invalid_date));
			etDateofPayment.requestFocus();
		}
		else {

			for (HashMap<String, String> maps : listofBills) {
				if (maps.get("isselected").equalsIgnoreCase("true")) {
					selectedMaps.add(maps);
				}
			}
			if (selectedMaps.size() == 0)
			{
				Utils.showToast(getActivity(), getString(R.string.select_bill));
			} else if (selectedMaps.size() > 1 && (Double.parseDouble(totalAmount) > Double.parseDouble(amountPaid))) {
				Utils.showAlert(getActivity(), "Insufficient Funds", "The sum of selected bills should not be more than " +
						"the amount paid at the bank. " +
						"Please select ONLY ONE bill if you want to pay for a bill that is more than the " +
						"amount paid at the bank.");
			} else if (Double.parseDouble(totalAmount) < Double.parseDouble(amountPaid)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				String msg = "Please note that the amount paid at the bank exceeds by " + (Double.parseDouble(amountPaid) -
								Double.parseDouble(totalAmount)) +
						".\n An advance payment record will be created for the exceeded amount.";
				builder.setMessage(msg);
				builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						advanceDetail();
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} else {
				callApi();
			}
		}
	}

	/**
	 * Yes opens SelectMultipleInvoiceItem with the excess and the payment currency id, and its
	 * result comes back through onActivityResult with request 110, which then calls callApi; No
	 * posts the bills right away, so the advance goes out with whatever listOfAdvanceInvoice
	 * already holds.
	 */
	private void advanceDetail () {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Do you want to specify which bill items and amount this excess payment should be applied to?");
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				FragmentTransaction transaction = ((MainActivity) getActivity()).getSupportFragmentManager()
						.beginTransaction();
				Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {
					transaction.remove(prev);
				}
				transaction.addToBackStack(null);
				Bundle b = new Bundle();
				// Same excess as the sendData message, e.g. 500 - 320.5 = 179.5.
				double advanceAmount = Double.parseDouble(amountPaid) - Double.parseDouble(totalAmount);
				b.putString("amount", String.valueOf(advanceAmount));
				b.putString("currency", externalMap.get("Currency_Identifier"));
				DialogFragment nameListBottomSheet = SelectMultipleInvoiceItem.newInstance(b);
				nameListBottomSheet.setTargetFragment(PayBillExternalPayment.this, 110);
				nameListBottomSheet.show(transaction, "dialog");
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				callApi();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * Posts one transaction/general_payment request per selected bill, each linked to its bill
	 * through Related_Transaction_To. The counter is set before the loop so the callbacks can
	 * count down to the last reply.
	 */
	private void callApi()
	{
		String paymentDate = etDateofPayment.getText().toString();
		postsPending = selectedMaps.size();
		postError = null;
		for (int i=0; i<selectedMaps.size(); i++)
		{
			HashMap<String, String> loopMap = selectedMaps.get(i);
			try {
				JSONObject mainObj = new JSONObject();
				mainObj.put("Trasaction_Type", "Student Bill Payment");
				mainObj.put("Transaction_Description", externalMap.get("Transaction_Description"));
				// The total can exceed the payment only for a single bill, as sendData refuses
				// more; that bill is then paid with amountPaid, and otherwise each bill sends its
				// converted Pay_Amount.
				if (Double.parseDouble(totalAmount) > Double.parseDouble(amountPaid)) {
					mainObj.put("Amount", Double.valueOf(amountPaid));
				} else {
					mainObj.put("Amount", loopMap.get("Pay_Amount"));
				}
				mainObj.put("Ext_General_Ledger_Transaction_Identifier", Integer.valueOf(externalMap.get
						("Ext_General_Ledger_Transaction_Identifier")));
				mainObj.put("Student_Identifier", studentId);
				mainObj.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
				mainObj.put("Transaction_Scope", "student");
				mainObj.put("School_Bank_Account_Identifier", externalMap.get("School_Bank_Account_Identifier"));
				mainObj.put("Debit_Credit_Type", "Credit");
				mainObj.put("Payer_Payee", externalMap.get("Payer_Payee"));
				mainObj.put("Created_By", pref.getName());
				mainObj.put("Updated_By", pref.getName());
				mainObj.put("User_Identifier", pref.getUserId());
				mainObj.put("Created_Datetime", Utils.sendDateToApi(paymentDate));
				mainObj.put("GL_Document_Type", "Bill Payment Signature Image");
				// The bitmap saved by the signature dialog is sent base64 encoded; an empty string
				// is sent when none was drawn.
				if (Constant.getBitmapImage() != null) {
					String attachment = Constant.encodeTobase64(Constant.getBitmapImage());
					mainObj.put("GL_Document_Content", attachment);
				}
				else {
					mainObj.put("GL_Document_Content", "");
				}
				mainObj.put("Payment_Mode", "Bank Deposit");
				if (chkSendNotification.isChecked())
				{
					mainObj.put("Send_Notification", 1);
				}
				else {
					mainObj.put("Send_Notification", 0);
				}
				JSONArray ibjArray = new JSONArray();
				JSONObject exObj = new JSONObject();
				exObj.put("Related_Transaction_To", Integer.parseInt(loopMap.get("General_Ledger_Identifier")));
				exObj.put("Relationship_Type", "Bill Partial Payment");
				// The id is looked up by symbol in the cached currency list rather than taken from
				// externalMap's Currency_Identifier.
				mainObj.put("Currency_Identifier", getCurrencyId());
				ibjArray.put(exObj);

				// Still 0 if getAccountType has not answered yet or found no default revenue
				// account.
				mainObj.put("GL_Account_Type_Identifier", glAccountIdentifier);
				mainObj.put("GL_Related_Transactions", ibjArray);
				mainObj.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management",
						"Pay Bill From External Payment"));

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("url", Constant.URL + "transaction/general_payment");
				params.put("body", mainObj.toString());
				new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject o = new JSONObject(response);
							if (!o.getString("status").equalsIgnoreCase("ok")) {
								postError = response;
							}
							// Only the last response to arrive triggers the follow-up, whichever
							// bill it belongs to.
							if (--postsPending == 0) {
								// With an excess and no failed bill, the advance payment is posted
								// next and its response drives the success message.
								if (postError == null && Double.valueOf(amountPaid) > Double.valueOf(totalAmount)) {
									submitAdvancePayment();
								}
								else {
									if (postError == null) {
										if (chkViewReceipt.isChecked()) {
											Utils.showAlert(getActivity(), "Success", "Transaction Completed Successfully");
											// The receipt is fetched 7000 ms later; every body
											// carries the same Created_Datetime from the shared
											// payment date, so the one read here matches all of
											// them.
											final ProgressDialog progressDialog = new ProgressDialog(getActivity());
											progressDialog.setMessage(getString(R.string.loading));
											progressDialog.setCanceledOnTouchOutside(false);
											progressDialog.setCancelable(false);
											progressDialog.show();
											new Handler().postDelayed(new Runnable() {
												@Override
												public void run() {
													progressDialog.dismiss();
													try {
														viewReceipt(mainObj.getString("Created_Datetime"));
													} catch (JSONException e) {
														Log.e("JSON Parse Error", e.getMessage());
													}
												}
											}, 7000);
										}
										else {
											Utils.showAlert(getActivity(), "Success", "Transaction Completed Successfully");
											// Without a receipt the screen closes right after the
											// success alert.
											getActivity().getSupportFragmentManager().popBackStack();
										}
									}
									else {
										Utils.showAlert(getActivity(), "Note", postError);
									}
								}
							}
						} catch (Exception e) {
							// A body that is not JSON or lacks "status" counts as answered and
							// failed, and its alert is shown at once.
							e.printStackTrace();
							postError = response;
							postsPending--;
							Utils.showAlert(getActivity(), "Note", response);
						}
					}

					@Override
					public void onFailed(String errorMessage) {
						// A failure is kept so the follow-up is skipped; an error shows when the
						// last outstanding response arrives.
						postError = errorMessage;
						if (--postsPending == 0) {
							// Only the last outstanding failure raises the alert, showing its own
							// message.
							displayErrorAlert(errorMessage);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Fetches the student's payment history for a single day, with date_from and date_to both the
	 * given date, and shows the first entry in PaymentHistoryDialogFragment; closing that dialog
	 * returns request 12, which pops this screen. An empty list or any failure pops the screen as
	 * well.
	 */
	private void viewReceipt(String currentDate) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			String url = Constant.URL + "transaction/payment_history?school_id=" + pref.getSchoolId() + "&student_id=" +
					studentId + "&date_from=" + currentDate + "&date_to=" + currentDate;
			params.put("url", url);
			new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true,
					getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
				@Override
				public void onSuccess(String response) {

					HashMap<String, String> maps = new HashMap<String, String>();
					try {
						JSONObject jsonObject = new JSONObject(response);
						JSONArray jsonArray = jsonObject.getJSONArray("Students");
						if (jsonArray.length() > 0) {
							// The loop's condition holds for the first entry, since its id equals
							// itself, so entry 0 is the one copied before the break.
							int lastGLIdent = Integer.valueOf(jsonArray.getJSONObject(0).getString("General_Ledger_Identifier"));
							JSONObject jobj = null;
							for (int i = 0; i < jsonArray.length(); i++) {
								jobj = jsonArray.getJSONObject(i);
								if (Integer.valueOf(jobj.getString("General_Ledger_Identifier")) >= lastGLIdent ) {
									maps.put("General_Ledger_Identifier", jobj.getString("General_Ledger_Identifier"));
									maps.put("Name", jobj.getString("Name"));
									maps.put("Amount", jobj.getString("Amount"));
									maps.put("Original_Amount", jobj.getString("Original_Amount"));
									maps.put("Created_Datetime", jobj.getString("Created_Datetime"));
									maps.put("Due_Date", jobj.getString("Due_Date"));
									maps.put("Bill_Status", jobj.getString("Bill_Status"));
									maps.put("Transaction_Type", jobj.getString("Transaction_Type"));
									maps.put("Payment_Mode", jobj.getString("Payment_Mode"));
									maps.put("Bank_Account_Name", jobj.getString("Bank_Account_Name"));
									maps.put("Related_Transaction_To", jobj.getString("Related_Transaction_To"));
									maps.put("Transaction_Description", jobj.getString("Transaction_Description"));
									maps.put("Payer_Payee", jobj.getString("Payer_Payee"));
									maps.put("Student_Identifier", jobj.getString("Student_Identifier"));
									maps.put("Currency_Identifier", jobj.getString("Currency_Identifier"));
									maps.put("Currency_Short_Symbol", jobj.getString("Currency_Short_Symbol"));
									maps.put("Classroom_Name", jobj.getString("Classroom_Name"));
									break;
								}
							}
							// jobj is still the entry that was copied, because the loop stopped at
							// the break.
							maps.put("Bill_Payment_Receipt_S3_URL", getText(jobj.getString("Bill_Payment_Receipt_S3_URL")));
							maps.put("Created_By", getText(jobj.getString("Created_By")));
							Log.w("Updated Datetime", Utils.getDateForAPP(jobj.getString("Updated_Datetime")));
							Log.w("Current Date", Utils.getCurrentDateUI());
						}
						else {
							Utils.showToast(getActivity(), getString(R.string.fail_record));
							getActivity().getSupportFragmentManager().popBackStack();
							return;
						}
						if (maps.size() > 0) {
							Log.w("map", maps.toString());
							FragmentTransaction fragmentTransaction = ((MainActivity) getActivity())
									.getSupportFragmentManager().beginTransaction();
							Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag
									("dialog1");
							if (prev != null) {
								fragmentTransaction.remove(prev);
							}
							fragmentTransaction.addToBackStack(null);

							// The record goes to the dialog through a static field rather than
							// through arguments.
							PaymentHistoryDialogFragment.hashMap = maps;
							DialogFragment paymentHistoryDialogFragment = PaymentHistoryDialogFragment
									.newInstance();
							paymentHistoryDialogFragment.setCancelable(false);
							paymentHistoryDialogFragment.setTargetFragment(PayBillExternalPayment.this, 12);
							paymentHistoryDialogFragment.show(fragmentTransaction, "dialog1");

						} else {
							getActivity().getSupportFragmentManager().popBackStack();
						}
					} catch (Exception e) {
						e.printStackTrace();
						getActivity().getSupportFragmentManager().popBackStack();
					}
				}

				@Override
				public void onFailed(String errorMessage) {
					displayMessage(errorMessage);
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Posts the excess (amountPaid - totalAmount) to transaction/student_selective_billing as a
	 * paid bill for this one student, made of either one advance item or one item per chosen
	 * invoice split. On success it shows a receipt after a delay or closes the screen.
	 */
	private void submitAdvancePayment() {
		try {
			JSONObject mainObject = new JSONObject();
			JSONArray itemsArray = new JSONArray();
			String date = etDateofPayment.getText().toString();
			double aPaid = Double.valueOf(amountPaid);
			double tBillAmt = Double.valueOf(totalAmount);
			mainObject.put("Send_Notification", 0);
			mainObject.put("Amount", aPaid - tBillAmt);
			mainObject.put("GL_Account_Type_Identifier", glAccountIdentifier);
			mainObject.put("Classroom_Identifier", externalMap.get("Classroom_Identifier"));
			mainObject.put("Debit_Credit_Type", "Credit");
			mainObject.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management",
					"Create Advance Payment"));
			mainObject.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
			mainObject.put("Trasaction_Type", "Student Bill Payment");
			mainObject.put("Payment_Mode", "Bank Deposit");
			mainObject.put("Bill_Status", "Paid");
			mainObject.put("Show_Bill_On_Invoice", 0);
			mainObject.put("Payer_Payee", externalMap.get("Payer_Payee"));
			mainObject.put("User_Identifier", pref.getUserId());
			mainObject.put("Created_By", pref.getName());
			mainObject.put("Updated_By", pref.getName());
			mainObject.put("Created_Datetime", Utils.sendDateToApi(date));
			mainObject.put("Due_Date", Utils.sendDateToApi(date));
			mainObject.put("School_Bank_Account_Identifier", externalMap.get("School_Bank_Account_Identifier"));
			mainObject.put("Currency_Identifier", getCurrencyId());
			JSONArray studentArray = new JSONArray();


			// Empty name and id "0" are what is sent when the cached billable items contain no
			// "Advance Payment" entry or cannot be parsed.
			String advItemName = "";
			String advItemID = "0";
			try {
				JSONArray billArray = new JSONArray(pref.getbillabeItemsCache());
				if (billArray.length() > 0) {
					for (int j=0; j<billArray.length(); j++) {
						JSONObject cObj = billArray.getJSONObject(j);
						// Names are compared without regard to case, and the last matching entry
						// in the cache wins.
						if (cObj.getString("School_Invoice_Item_Name").equalsIgnoreCase("Advance Payment")) {
							advItemName = cObj.getString("School_Invoice_Item_Name");
							advItemID = cObj.getString("School_Invoice_Item_Identifier");
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			if (listOfAdvanceInvoice.size() == 0) {
				// With no splits chosen, a single item carries the whole excess with the payment's
				// description, e.g. 179.5.
				JSONObject invObj = new JSONObject();
				invObj.put("School_Invoice_Item_Identifier", Integer.parseInt(advItemID));
				invObj.put("GL_Item_Name", advItemName);
				invObj.put("Currency_Identifier", getCurrencyId());
				invObj.put("GL_Item_Amount", aPaid - tBillAmt);
				invObj.put("GL_Item_Description", externalMap.get("Transaction_Description"));
				itemsArray.put(invObj);
			} else {
				for (HashMap<String, String> maps : listOfAdvanceInvoice )
				{
					JSONObject invObj = new JSONObject();
					invObj.put("School_Invoice_Item_Identifier", Integer.parseInt(advItemID));
					invObj.put("GL_Item_Name", advItemName);
					invObj.put("Currency_Identifier", getCurrencyId());
					// Each split sends its own parsed amount and names the invoice it advances.
					invObj.put("GL_Item_Amount", Double.parseDouble(maps.get("amount")));
					invObj.put("GL_Item_Description", "Advance Payment for " + maps.get("invoiceName"));
					invObj.put("Advance_Payment_Invoice_Item_Identifier", maps.get("invoiceID"));
					itemsArray.put(invObj);
				}
			}
			studentArray.put(studentId);
			mainObject.put("Student_Identifiers", studentArray);
			mainObject.put("Transaction_Scope", "Classroom");
			mainObject.put("Transaction_Description", externalMap.get("Transaction_Description"));
			// JSONObject.put replaces the value set earlier, so the body carries 2 for this key.
			mainObject.put("GL_Account_Type_Identifier", 2);
			mainObject.put("items", itemsArray);
			// Kept for the delayed receipt lookup, which runs after this method has returned.
			final String postDate = mainObject.getString("Created_Datetime");

			HashMap<String, String> param = new HashMap<>();
			param.put("url", Constant.URL + "transaction/student_selective_billing");
			param.put("body", mainObject.toString());
			new ParseController(getActivity(), ParseController.HttpMethod.POST, param, true, getString
					(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
				@Override
				public void onSuccess(String response) {
					try {
						JSONObject obj1 = new JSONObject(response);
						if (obj1.getString("status").equalsIgnoreCase("ok")) {
							if (chkViewReceipt.isChecked()) {
								Utils.showAlert(getActivity(), "Success", "Transaction Completed Successfully");
								final ProgressDialog progressDialog = new ProgressDialog(getActivity());
								progressDialog.setMessage(getString(R.string.loading));
								progressDialog.show();
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.setCancelable(false);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();
										viewReceipt(postDate);
									}
								}, 7000);
							}
							else {
								// The screen is popped before the success alert is shown.
								getActivity().getSupportFragmentManager().popBackStack();
								Utils.showAlert(getActivity(), "Success", "Transaction Completed Successfully");
							}
						}
						else {
							Utils.showAlert(getActivity(), "Note", response);
						}
					} catch (Exception e) {
						Utils.showAlert(getActivity(), "Note", response);
						e.printStackTrace();
					}
				}

				@Override
				public void onFailed(String errorMessage) {
					displayErrorAlert(errorMessage);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Finds the payment's symbol, ignoring case, in the cached currency JSON and returns its id; 0
	 * when there is no match or the cache cannot be parsed.
	 */
	private int getCurrencyId()
	{
		int currencyID = 0;
		try {
			JSONArray jsonArray = new JSONArray(pref.getCurrencyCache());
			for (int i=0; i<jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				if (obj.getString("Currency_Short_Symbol").equalsIgnoreCase(externalMap.get("Currency_Short_Symbol"))) {
					currencyID = Integer.valueOf(obj.getString("Currency_Identifier"));
					break;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return currencyID;
	}
	/**
	 * Loads the school's revenue account types and keeps the first one marked Revenue with
	 * Default_Revenue_Account_Indicator "1". The isAdded check skips parsing when the reply comes
	 * after the fragment has been detached; a parse error leaves the id at 0.
	 */
	private void getAccountType()
	{
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("url", Constant.URL+"school/account_types?school_id=" + pref.getSchoolId() + "&account_name=revenue");
		new ParseController(getActivity(), ParseController.HttpMethod.GET, param, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String response) {
				if (isAdded()) {
					try {
						JSONArray accountArray = new JSONArray(response);
						if (accountArray.length() > 0) {
							for (int i = 0; i < accountArray.length(); i++) {
								HashMap<String, String> tmpMap = new HashMap<>();
								JSONObject accObject = accountArray.getJSONObject(i);
								tmpMap.put("GL_Account_Type_Identifier", accObject.getString("GL_Account_Type_Identifier"));
								tmpMap.put("GL_Account_Type_Parent_Identifier", accObject.getString
										("GL_Account_Type_Parent_Identifier"));
								tmpMap.put("GL_Account_Name", accObject.getString("GL_Account_Name"));
								tmpMap.put("Revenue_Expense", accObject.getString("Revenue_Expense"));
								tmpMap.put("Default_Revenue_Account_Indicator", accObject.getString
										("Default_Revenue_Account_Indicator"));
								if (tmpMap.get("Revenue_Expense").equalsIgnoreCase("Revenue") && tmpMap
										.get("Default_Revenue_Account_Indicator").equalsIgnoreCase("1")) {
									glAccountIdentifier = Integer.valueOf(tmpMap.get("GL_Account_Type_Identifier"));
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailed(String errorMessage) {
				Utils.showToast(getActivity(), errorMessage);
			}
		});
	}

	/**
	 * Opens a signature pad; Done saves the drawn bitmap in Constant and shows it on imgSign, or
	 * clears both when the pad returns no image.
	 */
	private void opendailog()
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.signature_screen);
		dialog.setTitle(getString(R.string.signautre));
		dialog.show();
		final SignatureView mSignatureView = (SignatureView) dialog.findViewById(R.id.signatureView);
		dialog.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSignatureView.clearSignature();
			}
		});
		dialog.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//converting image to bitmap

				Bitmap bitImage = mSignatureView.getImage();

				if (bitImage != null) {
					Constant.setBitmapImage(bitImage);
					Constant.setSignature(true);
					BitmapDrawable ob = new BitmapDrawable(bitImage);
					imgSign.setBackgroundDrawable(ob);
				} else {
					Constant.setSignature(false);
					Constant.setBitmapImage(bitImage);
					imgSign.setBackgroundDrawable(null);
					imgSign.setBackgroundColor(getResources().getColor(R.color.whitecolor));
				}

				dialog.dismiss();

			}
		});
		// When no signature has been kept, the pad is cleared as the dialog opens.
		if (!Constant.getSignature()) {
			mSignatureView.clearSignature();
		}
	}
	/**
	 * The result code is not checked: request 12 (receipt dialog done) pops this screen, and
	 * request 110 (invoice splits chosen) stores the splits and starts the bill posts, which needs
	 * data carrying "invoiceIDs".
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 12) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		else if (requestCode == 110) {
			listOfAdvanceInvoice.clear();
			// The list cleared above is then replaced by the list object from the extra, so the
			// posts after it use the chosen splits.
			listOfAdvanceInvoice = (ArrayList<HashMap<String, String>>) data.getSerializableExtra("invoiceIDs");
			callApi();
		}
	}
}
