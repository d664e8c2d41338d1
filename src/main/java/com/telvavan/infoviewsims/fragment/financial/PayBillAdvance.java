/*
 * Shows a screen that applies a student's advance (credit) payment against one of that student's
 * unpaid bills. The static advanceMap must be filled before the view is created, because initUI
 * reads the student, currency, date and credit amounts from it. initUI then issues a GET for the
 * student's bills, and chkResponse keeps the unpaid ones in the advance's currency. setData
 * renders those bills as rows with a single-choice toggle, and selecting a row previews the credit
 * left and the bill balance left. onClickSubmit posts the offset, can then fetch today's
 * payment-history entry as a receipt through viewReceipt, and onActivityResult leaves the screen
 * when that receipt dialog reports back.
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
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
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
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.SignatureView;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayBillAdvance extends BaseFragment
{
	/**
	 * Container that setData empties and refills with one inflated row per candidate bill on every
	 * render.
	 */
	private LinearLayout layoutForItems;
	private AutoCompleteTextView spMobileNo, spModeOfPayment;
	private TextView tvName, tvPayInfo, tvRemainingBalance;
	private EditText etMobileNo, etDateofPayment, etAmount, etPaidBy, etComment;
	private String strPaymentType[];
	private ProgressBar progressBar;
	
	/**
	 * Bills parsed from the latest GET response, each a map of string fields plus the "isselected"
	 * and "isActive" flags that setData reads.
	 */
	private List<HashMap<String, String>> listofBills = new ArrayList<HashMap<String, String>>();
	/**
	 * Points at whichever list setData last rendered, so it shares the same map objects as
	 * listofBills.
	 */
	private List<HashMap<String, String>> finallist = new ArrayList<HashMap<String, String>>();
	
	private String generalLedgerIdentifier, type;
	/**
	 * Groups thousands and forces two decimals, so 1234.5 becomes "1,234.50" and 0 becomes "0.00".
	 */
	private DecimalFormat formatter = new DecimalFormat("###,###,###,##0.00");
	
	/**
	 * Zero means no student; onClickSubmit refuses to submit while it is zero.
	 */
	private int studentId = 0;
	/**
	 * Stays null until a bill toggle is clicked, and onClickSubmit rejects the submit while it is
	 * null.
	 */
	private HashMap<String, String> selectedMap = null;
	/**
	 * Static, so it is shared by every instance; the advance row must be assigned here before
	 * onCreateView runs, or initUI fails on the first lookup.
	 */
	public static HashMap<String, String> advanceMap;
	
	private UserPreference pref;
	/**
	 * Credit available from the advance, kept as a decimal string; chkResponse sets it and the
	 * toggle handler parses it with Double.valueOf.
	 */
	private String totalAmount = "0", totalFormattedAmount = "", currentAmount = "0", currentFormattedAmount;
	
	private String strSymbol = "", strCreatedDate="";
	private double partialAmount = 0;
	/**
	 * Blocks a second POST while one is in flight; both callbacks of the submit request reset it.
	 */
	private boolean isCalling = false;
	private ScrollView llMain;
	private CheckBox chkSendNotification,chkViewReceipt,chkDetailAdvance;
	/**
	 * True only after the user confirmed the notification dialog, letting the next click on the
	 * checkbox simply uncheck it.
	 */
	private boolean isCheck2=false;
	private ImageView imgViewGDOB;
	private ImageView imgSign;
	
	/**
	 * Points the picker at the payment-date field only when the clicked view is the date icon; for
	 * any other view the picker opens with no target field.
	 */
	private View.OnClickListener mShowDatePicker = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			PastDatePickerDialog dialog = new PastDatePickerDialog();
			if (v.getId() == R.id.imgdateofpayment)
			{
				dialog.setEditTextToDisplay(etDateofPayment);
			}
			dialog.show(getChildFragmentManager(), null);
		}
	};
	
	public static PayBillAdvance newInstance(Bundle bundle)
	{
		PayBillAdvance payBillAdvance = new PayBillAdvance();
		payBillAdvance.setArguments(bundle);
		
		return payBillAdvance;
	}
	
	View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Kept in a field because initUI also looks up the date icon through this.view.
		view = inflater.inflate(R.layout.paybillui, container, false);
		pref = new UserPreference(getActivity());
		initUI(view);
		return view;
	}
	
	private void initUI(View view)
	{
		// Found before callWebService runs, because callWebService shows this bar and its
		// callbacks hide it.
		progressBar = (ProgressBar) view.findViewById(R.id.pbar);
		progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.head_bottom_blue_color), PorterDuff.Mode.MULTIPLY);
		
		String name = "";
		
		// A missing, null or non-positive Student_Identifier means there is nothing to offset, so
		// the else branch pops this screen; convertNullToZerp feeds Integer.valueOf, which throws
		// on non-numeric text.
		if (advanceMap.containsKey("Student_Identifier") && Integer.valueOf(convertNullToZerp(advanceMap.get("Student_Identifier"))) > 0)
		{
			name = advanceMap.get("Frist_Name") + " " + getText(advanceMap.get("Middle_Name")) + " " + getText(advanceMap.get("Last_Name"));
			strSymbol = advanceMap.get("Currency_Short_Symbol");
			studentId = Integer.valueOf(convertNullToZerp(advanceMap.get("Student_Identifier")));
			strCreatedDate = advanceMap.get("Payment_Date");
			callWebService();
		}
		else
		{
			// Only schedules the pop; the rest of initUI still runs and wires the views, and the
			// code below still reads advanceMap.
			getActivity().getSupportFragmentManager().popBackStack();
		}
		
		llMain = (ScrollView) view.findViewById(R.id.llmain);
		
		// Hides the inputs this screen reuses from the shared pay-bill layout but does not need:
		// student search, bank account, mobile, payment mode, payer and amount.
		view.findViewById(R.id.btnfindstudent).setVisibility(View.GONE);
		
		view.findViewById(R.id.spbankaccount).setVisibility(View.GONE);
		view.findViewById(R.id.imgbankaccount).setVisibility(View.GONE);
		
		spMobileNo = (AutoCompleteTextView) view.findViewById(R.id.spnmobileno);
		spModeOfPayment = (AutoCompleteTextView) view.findViewById(R.id.spnmodeofpayment);
		
		layoutForItems = (LinearLayout) view.findViewById(R.id.layoutforitems);
		TextView tvSelect = (TextView) view.findViewById(R.id.tvselect);
		TextView tvGlName = (TextView) view.findViewById(R.id.tvglname);
		TextView tvAmount = (TextView) view.findViewById(R.id.tvamount);
		TextView tvComment = (TextView) view.findViewById(R.id.tvcomment);
		tvSelect.setVisibility(View.GONE);
		tvAmount.setVisibility(View.GONE);
		tvComment.setVisibility(View.GONE);
		tvGlName.setText("Unpaid Bills");
		
		tvName = (TextView) view.findViewById(R.id.tvname);
		tvPayInfo = (TextView) view.findViewById(R.id.tvpayinfo);
		tvRemainingBalance = (TextView) view.findViewById(R.id.tvremainbal);
		
		strPaymentType = getResources().getStringArray(R.array.paymenttype);
		
		ImageView imgModeOfPayment = (ImageView) view.findViewById(R.id.imgmodeofpayment);
		ImageView imgMobileNo = (ImageView) view.findViewById(R.id.imgmobileno);
		imgSign=(ImageView) view.findViewById(R.id.imgsign);
		
		imgSign.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					opendailog();
			}
		});
		
		setTitle(getString(R.string.paybill));
		
		etMobileNo = (EditText) view.findViewById(R.id.etmobile);
		etDateofPayment = (EditText) view.findViewById(R.id.etdateofpayment);
		etDateofPayment.setText(Utils.getDateForAPP(strCreatedDate));

		etDateofPayment.setEnabled(false);
		
		tvPayInfo = (TextView) view.findViewById(R.id.tvpayinfo);
		etAmount = (EditText) view.findViewById(R.id.etamount);
		etPaidBy = (EditText) view.findViewById(R.id.etpaidby);
		etComment = (EditText) view.findViewById(R.id.etcomment);
		chkSendNotification = (CheckBox) view.findViewById(R.id.chksendnotification);
		chkViewReceipt=(CheckBox) view.findViewById(R.id.chkviewreceipt);
		chkDetailAdvance=(CheckBox) view.findViewById(R.id.chkitemadvance);
		
		// The detail-advance option is offered only when the school has more than one currency;
		// its state is sent as Detail_Advance_Indicator.
		if(SchoolCurrency.listOfCurrency.size()>1)
			chkDetailAdvance.setVisibility(View.VISIBLE);
		
		imgViewGDOB=(ImageView) this.view.findViewById(R.id.imgdateofpayment);
		
		tvPayInfo.setVisibility(View.GONE);
		etMobileNo.setVisibility(View.GONE);
		spMobileNo.setVisibility(View.GONE);
		imgMobileNo.setVisibility(View.GONE);
		spModeOfPayment.setVisibility(View.GONE);
		imgModeOfPayment.setVisibility(View.GONE);
		etPaidBy.setVisibility(View.GONE);
		
		tvName.setText(name);
		// The credit shown is Amount_Paid when the advance line item is still "Unpaid", otherwise
		// GL_Item_Amount_Balance; chkResponse applies the same rule to totalAmount.
		if (advanceMap.get("Bill_Line_Item_Status").equalsIgnoreCase("Unpaid"))
		{
			tvRemainingBalance.setText("Credit Balance: " + strSymbol + " " + advanceMap.get("Amount_Paid"));
		}
		else
		{
			tvRemainingBalance.setText("Credit Balance: " + strSymbol + " " + advanceMap.get("GL_Item_Amount_Balance"));
		}
		
		view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickSubmit();
			}
		});		
		
		// No amount is entered or sent; the server offsets the selected bill against the advance.
		etAmount.setVisibility(View.GONE);
		
		chkSendNotification.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Clicking a CheckBox toggles it before this listener runs, so every branch below
				// sets the checked state explicitly. Without the permission it is forced off with
				// a toast; when already confirmed a click unchecks it; otherwise the dialog's Yes
				// or No decides.
				if(pref.getPERMISSION_SENDBILLNOTIFICATION()){
					
					if(isCheck2){
						
						chkSendNotification.setChecked(false);
						isCheck2=false;
						
					}else{
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getString(R.string.notification));
						builder.setMessage(getString(R.string.pushmessage_bills));
						builder.setPositiveButton(getString(R.string.yes), new Dialog.OnClickListener() {
		
										@Override
										public void onClick(DialogInterface dialog,int which) {
											chkSendNotification.setChecked(true);
											isCheck2=true;
										}
									});
						
						builder.setNegativeButton(getString(R.string.no),new Dialog.OnClickListener() {
		
											@Override
											public void onClick(DialogInterface dialog,int which) {
												chkSendNotification.setChecked(false);
												isCheck2=false;
												return;
											}
									});
						
						// Not cancelable, so the dialog always ends in Yes or No and never leaves
						// the checkbox in the state the click toggled it to.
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
		
		
		// Clears any signature left in the shared Constant holder by an earlier screen, so a
		// submit without signing sends the string "null".
		Constant.setSignature(false);
		Constant.setBitmapImage(null);
		
	}
	
	/**
	 * Opens the signature pad; Done copies the drawn bitmap into Constant and shows it as the
	 * background of imgSign, which onClickSubmit later encodes to Base64.
	 */
	void opendailog() {
		
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.signature_screen);
		dialog.setTitle(getString(R.string.signautre));
		
		dialog.show();
		
		final SignatureView mSignatureView=(SignatureView)dialog.findViewById(R.id.signatureView);
		dialog.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mSignatureView.clearSignature();
				
			}
		});
		
		
		dialog.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				Bitmap bitMap=mSignatureView.getImage();
				// A null image clears both the flag and the stored bitmap and resets the thumbnail
				// to white, so nothing stale is submitted.
				if(bitMap!=null){
					
					Constant.setBitmapImage(bitMap);
					Constant.setSignature(true);
					BitmapDrawable bitmapDrawable=new BitmapDrawable(bitMap);
					imgSign.setBackgroundDrawable(bitmapDrawable);
					
				}else{
					
					Constant.setSignature(false);
					Constant.setBitmapImage(bitMap);
					imgSign.setBackgroundDrawable(null);
					imgSign.setBackgroundColor(getResources().getColor(R.color.whitecolor));
					
				}
				
				dialog.dismiss();
				
			}
		});
		
		
		// The pad is wiped when no signature is stored.
		if(!Constant.getSignature()){
			
			mSignatureView.clearSignature();
			
		}
	}
	
	/**
	 * Fetches every "Student Bill" transaction for this student and school; the result drives
	 * chkResponse and so the whole bill list.
	 */
	private void callWebService()
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + "transaction?transaction_type=Student%20Bill&student_id=" + studentId + "&school_id=" + pref.getSchoolId());
		
		progressBar.setVisibility(View.VISIBLE);
		
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
		{
			@Override
			public void onSuccess(String result)
			{
				progressBar.setVisibility(View.GONE);
				chkResponse(result);
			}
			
			@Override
			public void onFailed(String result)
			{
				progressBar.setVisibility(View.GONE);
				Utils.showToast(getActivity(), result);
			}
		});
	}
	
	/**
	 * Rebuilds listofBills from scratch and keeps only bills whose status is not "paid" and whose
	 * Currency_Identifier matches the advance's, so credit is never offered against a bill in
	 * another currency.
	 */
	private void chkResponse(String response)
	{
		listofBills.clear();
		strSymbol = "";
		
		try
		{
			JSONObject object = new JSONObject(response);
			JSONArray jsonArray = object.getJSONArray("Students");
			
			if (jsonArray.length() > 0)
			{
				
				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject obj = jsonArray.getJSONObject(i);
					
					if (!obj.getString("Bill_Status").equalsIgnoreCase("paid") && getText(advanceMap.get("Currency_Identifier")).equalsIgnoreCase(obj.getString("Currency_Identifier")))
					{
						// strSymbol ends as the last kept bill's symbol, or "" when that symbol
						// differs from the one before it: with symbols A, A, B it ends "" (B
						// differs from A); with A, B, B it ends "B", because the empty value is
						// refilled from the next bill. With no kept bills it stays "", so the
						// balance labels show no symbol.
						if (strSymbol.equals(""))
							strSymbol = obj.getString("Currency_Short_Symbol");
						
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("General_Ledger_Identifier", obj.getString("General_Ledger_Identifier"));
						map.put("Name", obj.getString("Name"));
						map.put("Amount", obj.getString("Amount"));
						map.put("Due_Date", obj.getString("Due_Date"));
						map.put("Bill_Status", obj.getString("Bill_Status"));
						map.put("Classroom_Name", obj.getString("Classroom_Name"));
						map.put("Transaction_Description", obj.getString("Transaction_Description"));
						map.put("Student_Identifier", obj.getString("Student_Identifier"));
						map.put("Currency_Identifier", obj.getString("Currency_Identifier"));
						map.put("Currency_Short_Symbol", obj.getString("Currency_Short_Symbol"));
						map.put("Bill_Payment_Receipt_S3_URL", getText(obj.getString("Bill_Payment_Receipt_S3_URL")));
						map.put("Created_By", obj.getString("Created_By"));
						
						// a non-numeric amount aborts parsing of the response
						new Double(obj.getString("Amount")).doubleValue();
						// New rows start unselected and enabled; the toggle handler later flips
						// "isselected", and setData reads both flags.
						map.put("isselected", "false");
						map.put("isActive", "true");
						
						if (strSymbol.equals(obj.getString("Currency_Short_Symbol")) == false)
							strSymbol = "";
						
						listofBills.add(map);
						
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Utils.showToast(getActivity(), response);
		}
		finally
		{
			// the credit balance and the bill list are refreshed even if parsing failed
			if (advanceMap.get("Bill_Line_Item_Status").equalsIgnoreCase("Unpaid"))
			{
				totalAmount = advanceMap.get("Amount_Paid");
			}
			else
			{
				totalAmount = advanceMap.get("GL_Item_Amount_Balance");
			}
			setData(listofBills);
		}
	}
	
	/**
	 * Replaces all rows on every call, including the call the toggle handler makes after a
	 * selection. Each row and its toggle carry their index as a tag, and the listeners map that
	 * tag back into listofChanges.
	 */
	private void setData(final List<HashMap<String, String>> listofChanges)
	{
		layoutForItems.removeAllViews();
		finallist = listofChanges;
		
		LayoutInflater inflater;
		inflater = LayoutInflater.from(getActivity());
		
		for (int i = 0; i < listofChanges.size(); i++)
		{
			HashMap<String, String> map = listofChanges.get(i);
			View row = inflater.inflate(R.layout.rowpaybill, layoutForItems, false);
			
			TextView tvDueDate = (TextView) row.findViewById(R.id.tvduedate);
			TextView tvAmount = (TextView) row.findViewById(R.id.tvamount);
			TextView tvComment = (TextView) row.findViewById(R.id.tvcomment);
			ToggleButton btnSelect = (ToggleButton) row.findViewById(R.id.btnselect);
			
			String strDueDate = map.get("Due_Date");
			String strAmount = map.get("Amount");
			String strComment = map.get("Transaction_Description");
			String strSelected = map.get("isselected");
			String strRowSymbol = map.get("Currency_Short_Symbol");
			
			// Due date, amount and description each show "-" when missing, blank or the literal
			// text "null".
			if (strDueDate != null && strDueDate.trim().length() > 0 && !strDueDate.equalsIgnoreCase("null"))
			{
				strDueDate = Utils.getDateForAPP(strDueDate);
				tvDueDate.setText("Due On: " + strDueDate);
			}
			else
			{
				tvDueDate.setText("-");
			}
			
			if (strAmount != null && strAmount.trim().length() > 0 && !strAmount.equalsIgnoreCase("null"))
			{
				tvAmount.setText("Balance Remaining: " + strRowSymbol + " " + strAmount);
			}
			else
			{
				tvAmount.setText("-");
			}
			
			if (strComment != null && strComment.trim().length() > 0 && !strComment.equalsIgnoreCase("null"))
			{
				tvComment.setText(strComment);
			}
			else
			{
				tvComment.setText("-");
			}
			
			btnSelect.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Recomputes both preview labels from the clicked bill. With credit 500 and
					// bill 350 the difference is 150, so the credit shows "150.00" and the bill
					// balance shows "0.00". With credit 200 and bill 350 the credit shows "0.00"
					// and the bill balance "150.00".
					selectedMap = null;
					
					int position = (Integer) v.getTag();
					selectedMap = listofChanges.get(position);
					
					currentAmount = selectedMap.get("Amount");
					currentFormattedAmount = formatter.format(Double.valueOf(currentAmount));
					double currAmount = Double.valueOf(currentAmount).doubleValue();
					double totAmount = Double.valueOf(totalAmount).doubleValue();
					double diffAmount = totAmount - currAmount;
					String strRemainingBal = formatter.format(new Double("" + diffAmount));
					if (diffAmount > 0)
					{
						tvRemainingBalance.setText("Credit Balance: " + strSymbol + " " + strRemainingBal);
						
					}
					else
					{
						tvRemainingBalance.setText("Credit Balance: " + strSymbol + "0.00");
					}
					
					tvPayInfo.setVisibility(View.VISIBLE);
					double paid = currAmount - totAmount;
					if (paid > 0)
					{
						String balance = formatter.format(paid);
						tvPayInfo.setText("Bill Balance: " + strSymbol + " " + balance);
					}
					else
					{
						tvPayInfo.setText("Bill Balance: " + strSymbol + "0.00");
					}
					
					List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					
					// Marks only the clicked position as selected; the maps are changed in place,
					// so listofBills and finallist hold the new flags too, and setData then
					// redraws the toggles from them.
					for (int j = 0; j < listofChanges.size(); j++)
					{
						HashMap<String, String> map = listofChanges.get(j);
						map.put("isselected", "false");
						
						if (j == position)
						{
							map.put("isselected", "true");
						}
						list.add(map);
					}
					setData(list);
				}
			});
			
			String isActive = map.get("isActive");
			
			if (isActive.equals("true"))
			{
				btnSelect.setEnabled(true);
			}
			else
			{
				btnSelect.setEnabled(false);
			}
			if (strSelected.equals("true"))
			{
				btnSelect.setChecked(true);
			}
			else
			{
				btnSelect.setChecked(false);
			}
			
			row.setTag(i);
			btnSelect.setTag(i);
			
			// Tapping the row body opens its details, while the toggle alone selects the bill for
			// payment.
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					
					int position = (Integer) v.getTag();
					HashMap<String, String> map = listofChanges.get(position);
					showBillDetails(map);
				}
			});
			layoutForItems.addView(row);
		}
	}
	
	/**
	 * Shows the bill's map in BillDetailsFragment on the back stack, removing any fragment tagged
	 * "dialog" first, with this fragment as target under request code 105.
	 */
	private void showBillDetails(HashMap<String, String> map)
	{
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null)
		{
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		
		BillDetailsFragment dialogFragment = BillDetailsFragment.newInstance();
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("map", map);
		bundle.putString("type", String.valueOf(type));
		bundle.putString("from", "PaybillUI");
		dialogFragment.setArguments(bundle);
		
		dialogFragment.setTargetFragment(this, 105);
		
		dialogFragment.show(ft, "bill details");
	}
	
	/**
	 * Validation runs in a fixed order: student, then selected bill, then comment, then payment
	 * date. Only the first failing check shows its toast, and the request is built only when all
	 * four pass.
	 */
	private void onClickSubmit()
	{
		String comment = etComment.getText().toString().trim();
		String strDatePayment = etDateofPayment.getText().toString().trim();
		
		if (studentId == 0)
		{
			Utils.showToast(getActivity(), getString(R.string.selectstudent));
		}
		else if (selectedMap == null)
		{
			Utils.showToast(getActivity(), getString(R.string.select_bill));
		}
		else if (comment.length() == 0)
		{
			Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.comments));
			etComment.requestFocus();
		}
		else if (strDatePayment.length() == 0)
		{
			Utils.showToast(getActivity(), getString(R.string.select_paymentdate));
			etDateofPayment.requestFocus();
		}
		else
		{
			try
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("Comment", comment);
				jsonObject.put("Created_By", pref.getName());
				jsonObject.put("Updated_By", pref.getName());
				jsonObject.put("Payment_Date", Utils.sendDateToApi(strDatePayment));
				
				// The signature is sent as Base64 text when one was stored, otherwise as the
				// literal string "null".
				if(Constant.getBitmapImage()!=null){
					
					jsonObject.put("Signature", Constant.encodeTobase64(Constant.getBitmapImage()));
					
				}else{
					
					jsonObject.put("Signature","null");
				}
				
				if(chkSendNotification.isChecked()){
					
					jsonObject.put("Send_Notification",1);
				}
				else{
					
					jsonObject.put("Send_Notification",0);
				}
				
				// The key is omitted entirely when the box is unchecked, rather than being sent as
				// "0".
				if(chkDetailAdvance.isChecked()){
					
					jsonObject.put("Detail_Advance_Indicator","1");
					
				}
				// Both ledger ids go out as integers; a non-numeric id throws here, and the catch
				// at the end only prints the stack trace, so nothing is sent.
				jsonObject.put("Bill_Gl_Id", Integer.valueOf(selectedMap.get("General_Ledger_Identifier")));
				jsonObject.put("Advance_Payment_Gl_Id", Integer.valueOf(advanceMap.get("General_Ledger_Identifier")));
				
				jsonObject.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create Advance Payment"));
				
				if (isCalling == false)
				{
					// Captured in the API date format so viewReceipt can query the payment history
					// for exactly that day.
					final String strDate = jsonObject.getString("Payment_Date");
					
					isCalling = true;
					
					Map<String, String> map = new HashMap<String, String>();
					map.put("url", Constant.URL + "transaction/advance_payment");
					map.put("body", jsonObject.toString());
					
					new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
					{
						@Override
						public void onSuccess(String result)
						{
							isCalling = false;
							
							try
							{
								JSONObject JObj = new JSONObject(result);
								
								// Success is recognised only by this exact message text, ignoring
								// case; any other message, or unparseable JSON, is shown verbatim
								// in a "Note" alert.
								if (JObj.getString("message").equalsIgnoreCase("Advance payment, student bill offset succeeded"))
								{
									Utils.showAlert(getActivity(), "Success", "Transaction Completed Successfully");
									if(chkViewReceipt.isChecked()){
										
										final ProgressDialog dialog = new ProgressDialog(getActivity());
									    dialog.setMessage(getString(R.string.loading));
									    dialog.show();
									    
									    Handler handler=new Handler();
									    // Waits 7000 ms behind a progress dialog before requesting
									    // the receipt.
									    handler.postDelayed(new Runnable() {
											
											@Override
											public void run() {
												dialog.dismiss();
												viewReceipt(strDate);
											}
										}, 7000);
										
									}else
									getActivity().getSupportFragmentManager().popBackStack();
								}
								else
								{
									Utils.showAlert(getActivity(), "Note", result);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								Utils.showAlert(getActivity(), "Note", result);
							}
						}
						
						@Override
						public void onFailed(String result)
						{
							isCalling = false;
							displayErrorAlert(result);
						}
					});
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Asks for this student's payment history over the single day strDate. It then shows the
	 * receipt dialog or leaves the screen; every failure path ends in popBackStack.
	 */
	private void viewReceipt(String strDate){
		
		try {
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("url", Constant.URL + "transaction/payment_history?school_id=" + pref.getSchoolId() + "&student_id=" + studentId+ "&date_from=" + strDate+ "&date_to=" + strDate);
			
			new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
				
							@Override
							public void onSuccess(String result) {
								
								try {
									
									JSONObject object = new JSONObject(result);
									JSONArray jsonArray = object.getJSONArray("Students");
									
									if (jsonArray.length() > 0) {
										
										// One map is reused for every row whose Updated_Datetime
										// falls on today's date, so when several match, the last
										// one's values win.
										HashMap<String, String> map = new HashMap<String, String>();
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject obj = jsonArray.getJSONObject(i);
											
											String strdate=Utils.getDateForAPP(obj.getString("Updated_Datetime"));
											String strdateNow=Utils.getCurrentDateUI();
											
											if(strdate.equals(strdateNow))
											{
												map.put("General_Ledger_Identifier", obj.getString("General_Ledger_Identifier"));
												map.put("Name", obj.getString("Name"));
												map.put("Amount", obj.getString("Amount"));
												map.put("Original_Amount", obj.getString("Original_Amount"));
												map.put("Created_Datetime", obj.getString("Created_Datetime"));
			
												map.put("Due_Date", obj.getString("Due_Date"));
												map.put("Bill_Status", obj.getString("Bill_Status"));
												map.put("Payment_Mode", obj.getString("Payment_Mode"));
												
												map.put("Bank_Account_Name", obj.getString("Bank_Account_Name"));
												map.put("Related_Transaction_To", obj.getString("Related_Transaction_To"));
												map.put("Transaction_Type", obj.getString("Transaction_Type"));
												map.put("Transaction_Description", obj.getString("Transaction_Description"));
												map.put("Payer_Payee", obj.getString("Payer_Payee"));
												map.put("Student_Identifier", obj.getString("Student_Identifier"));
												map.put("Currency_Identifier", obj.getString("Currency_Identifier"));
												map.put("Currency_Short_Symbol", obj.getString("Currency_Short_Symbol"));
												map.put("Classroom_Name", obj.getString("Classroom_Name"));
												map.put("Bill_Payment_Receipt_S3_URL", getText(obj.getString("Bill_Payment_Receipt_S3_URL")));
												map.put("Created_By", getText(obj.getString("Created_By")));
												
												Log.w("Updated Datetime",Utils.getDateForAPP(obj.getString("Updated_Datetime")));
												Log.w("Current Date",Utils.getCurrentDateUI());
											}
										}
										
										// An empty map means no entry was updated today, so the
										// screen closes without showing a receipt.
										if (map.size() > 0) {

											Log.w("map", map.toString());
											FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
											Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
											
											if (prev != null) {
												ft.remove(prev);
											}
											
											ft.addToBackStack(null);
											
											// The receipt data is handed over through a static
											// field before the dialog is created; request code 12
											// makes onActivityResult close this screen when the
											// dialog reports back.
											PaymentHistoryDialogFragment.hashMap = map;
											DialogFragment dialogFragment = PaymentHistoryDialogFragment.newInstance();
											dialogFragment.setTargetFragment(PayBillAdvance.this, 12);
											dialogFragment.show(ft, "dialog1");
											
										} else {
											
											getActivity().getSupportFragmentManager().popBackStack();
											
										}
										
									} else {
										
										Utils.showToast(getActivity(), getString(R.string.fail_record));
										getActivity().getSupportFragmentManager().popBackStack();
										
									}
									
								}catch (Exception e) {
									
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
		
		}catch (Exception e) {
			
											e.printStackTrace();
		}
		
	}

	/**
	 * Only request code 12, from the receipt dialog, is acted on: it pops this screen. Results for
	 * request code 105 from the bill-details dialog fall through with no action.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 12) {
				getActivity().getSupportFragmentManager().popBackStack();
		}
	}
	
	
}
