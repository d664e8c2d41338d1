/*
 * Shared base for the app's fragments, holding state and helpers that subclasses call from their
 * own screens. onAttach records the host activity, keeps it as the title and navigation callbacks
 * when it implements those interfaces, and loads the country lists; those fields must be set
 * before setTitle, redirectToBulkPdfStatus or the country lists are used. exportData turns rows
 * that a subclass has put in listOfExport into a report payload chosen by title, posts it, and
 * passes the reply to displaySuccessAlert or displayErrorAlert. previewLoopCall and previewPdf
 * poll every ten seconds for a merged PDF, share previewLoopCount and delayHandler, and fall back
 * to redirectToBulkPdfStatus. The remaining helpers wire spinners, dropdowns, date pickers, filter
 * panels and name ordering onto views the subclass passes in.
 */
package com.telvavan.infoviewsims.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.GuidedFinalReportDialog;
import com.telvavan.infoviewsims.fragment.administration.BulkPdfStatus;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.gotev.uploadservice.UploadNotificationConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses inherit every helper below; onAttach must have run before any helper that reads
 * mContext, the country lists or the two callbacks.
 */
public class BaseFragment extends Fragment {
	
	/**
	 * Null unless the host activity implements IOnFragmentResume, and while it is null setTitle
	 * does nothing.
	 */
	private IOnFragmentResume mResumeCallback;
	protected Context mContext;
	/**
	 * Last title handed to the host; onResume sends it again so the host's title returns to this
	 * fragment when the screen comes back.
	 */
	private String mTitle;
	
	/**
	 * Fixed-size views over the two resource arrays loaded in onAttach; calling add or remove on
	 * either list throws UnsupportedOperationException.
	 */
	protected List<String> listofCountryName;
	protected List<String> listofCountryCode;

	/**
	 * Rows read by exportData. Which keys each map must hold depends on the report title passed to
	 * exportData, so a subclass fills this list before it exports.
	 */
	protected ArrayList<HashMap<String, String>> listOfExport= new ArrayList<HashMap<String, String>>();

	/**
	 * Number of merged-PDF polls made in the current round. previewLoopCall raises it after each
	 * poll, previewPdf reschedules only while it is at most 6, and the Try Again button sets it
	 * back to 1.
	 */
	protected int previewLoopCount=1;
	/** Delayed work posted through it is dropped in onDestroy, so it never runs on a gone screen. */
	protected final Handler delayHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null unless the host activity implements IOnFragmentCommit; only the Bulk Pdf Status button
	 * in redirectToBulkPdfStatus reads it.
	 */
	protected IOnFragmentCommit mCommitCallback;

	/**
	 * Each instanceof check runs on its own, so a host can implement either callback interface,
	 * both or neither, and any callback it lacks stays null.
	 */
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		if (activity instanceof IOnFragmentResume) {
			
			mResumeCallback = (IOnFragmentResume) activity;
		}

		if (activity instanceof IOnFragmentCommit) {

			mCommitCallback = (IOnFragmentCommit) activity;
		}
		
		// Keeps the activity as the context for every helper here that reads mContext.
		this.mContext = activity;

		// Names come from R.array.countrycode and codes from R.array.countrycodearray; neither
		// list is checked against the other here.
		String[] countryName=mContext.getResources().getStringArray(R.array.countrycode);
		String[] countryCode = mContext.getResources().getStringArray(R.array.countrycodearray);

		listofCountryName= Arrays.asList(countryName);
		listofCountryCode=Arrays.asList(countryCode);
	}

	/**
	 * Stores the title only when a host callback exists, so a fragment on a host without
	 * IOnFragmentResume has no title for onResume to send again.
	 */
	protected void setTitle(String title) {

		if (mResumeCallback != null) {
			
			mResumeCallback.onSetTitle(title);
			mTitle = title;
		}
	}

	/**
	 * Removes a view that is being reused from its old parent, so onCreateView can return it again
	 * without ViewGroup throwing IllegalStateException because the child already has a parent.
	 * Null in gives null out.
	 */
	protected View setView(View v) {

		View rootView = v;
		if (rootView != null) {
			
			if (((ViewGroup) rootView.getParent()) != null) {
				
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}

			return rootView;
		} else {
			
			return null;
		}

	}
	/**
	 * Needs the fragment to be attached, because getString reads resources through the host.
	 */
	public void internetError(){

		Utils.showToast(getActivity(),getString(R.string.interneterror));
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// Sends the stored title again only when both the title and the callback are set, for
		// example after the user comes back from another fragment.
		Constant.setupUI(getView(), getActivity());
		if (mTitle != null && mResumeCallback != null) {
			
			mResumeCallback.onSetTitle(mTitle);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A null token removes every runnable and message on this handler, and that includes a
		// poll queued by previewLoopCall.
		delayHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Null, the text "null" in any case, or text that is empty once trimmed all become the empty
	 * string; any other text comes back as given, untrimmed. For example, "NULL" gives "" and "
	 * Ann " gives "  Ann ".
	 */
	public static String getText(String string) {

		if (string != null && !string.equalsIgnoreCase("null")
				&& string.trim().length() != 0) {

			return string;
		} else {

			return "";
		}
	}
	/**
	 * An account's label in a pick list: its name, or its bank's name when the name is blank. A
	 * label already in labels gets the account identifier, so each account can be told apart.
	 */
	public static String accountLabel(List<String> labels, Map<String, String> account) {
		// The name counts as blank when getText clears it or it is only spaces, and then the bank
		// name is used instead.
		String label = getText(account.get("Bank_Account_Name")).trim().length() > 0
				? account.get("Bank_Account_Name") : account.get("Bank_Name");
		// Only checks the label against labels and never adds to that list, so the caller adds
		// each returned label itself. For example, with labels ["Main"] and an account named
		// "Main" with identifier 7, the result is "Main (7)".
		return labels.contains(label) ? label + " (" + account.get("School_Bank_Account_Identifier") + ")" : label;
	}
	/**
	 * Uses the same blank test as getText, but returns the text trimmed and uses "-" in place of
	 * blank values; the export rows use it for description columns.
	 */
	public static String getTextDesk(String string){

		if (string != null && !string.equalsIgnoreCase("null")
				&& string.trim().length() != 0) {

			return string.trim();
		} else {

			return "-";
		}
	}

	/**
	 * Returns the input itself, not a reformatted number, when Double.parseDouble accepts it, and
	 * otherwise "0". For example, "12.5" gives "12.5", and "abc", "-", null or "null" give "0".
	 * parseDouble allows surrounding spaces, so " 7 " comes back with its spaces still in it.
	 */
	public static String convertNullToZerp(String string){

		if (string != null && !string.equalsIgnoreCase("null")
				&& string.trim().length() !=0 && !string.equalsIgnoreCase("-") && !string.equalsIgnoreCase("")) {

			try{

				Double.parseDouble(string);
				return string;

			}catch (NumberFormatException esa){

				return "0";

			}
		} else {

			return "0";
		}
	}

	/**
	 * Gives an Integer, or null for blank input. Integer.parseInt does not trim and rejects
	 * decimals, so " 3 " or "1.5" pass the blank test and then throw NumberFormatException to the
	 * caller.
	 */
	protected Object getIntValue(String string){

		if(string != null && !string.equalsIgnoreCase("null")
				&& string.trim().length() !=0){

			return Integer.parseInt(string);

		}else{

			return null;
		}
	}

	/**
	 * Uses getActivity(), so call it only while the fragment is attached.
	 */
	protected ArrayAdapter<String> spinnerAdap(String[] array){

		return spinnerAdap(getActivity(), array);
	}

	/**
	 * The closed spinner uses R.layout.spinner_item_dropdown and each dropdown row uses
	 * R.layout.spinner_item.
	 */
	public static ArrayAdapter<String> spinnerAdap(Context context, String[] array){

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item_dropdown, array);
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);

		return dataAdapter;
	}

	/**
	 * List version of spinnerAdap that binds to the current host activity.
	 */
	protected ArrayAdapter<String> spinnerAdap2(List<String> array){

		return spinnerAdap2(getActivity(), array);
	}

	/**
	 * Same layout pairing as spinnerAdap, but backed by the List the caller passes in.
	 */
	public static ArrayAdapter<String> spinnerAdap2(Context context, List<String> array){

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item_dropdown, array);
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);
		return dataAdapter;
	}

	/**
	 * Uses R.layout.blue_textview for both the closed spinner and the dropdown rows.
	 */
	protected ArrayAdapter<String> defaultSpinner(List<String> array){

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.blue_textview, array);
		dataAdapter.setDropDownViewResource(R.layout.blue_textview);
		return dataAdapter;
	}

	/**
	 * Uses the platform's simple_spinner_dropdown_item layout for both the closed spinner and the
	 * dropdown rows.
	 */
	protected ArrayAdapter<String> dashboardSpinner(List<String> array){

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, array);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return dataAdapter;
	}

	/**
	 * Builds the export request from listOfExport. If the title matches none of the branches
	 * below, an empty Items array is still posted. Any exception while building, such as a missing
	 * or non-numeric amount, is only printed, and no request or message follows.
	 */
	protected void exportData(final UserPreference userPreference, final String title, String email){

		JSONArray jsonArray;
		// With an empty list nothing is sent, and the fail_export message is shown instead.
		if(listOfExport.size() >0){
			try{
				JSONObject object =new JSONObject();
				// Integer.valueOf turns the school id into a JSON number and throws
				// NumberFormatException, caught below, if the id is not an integer. exportArray
				// sends the id as getSchoolId() returns it.
				object.put("School_Identifier", Integer.valueOf(userPreference.getSchoolId()));
				object.put("School_Name", userPreference.getSchoolName());
				object.put("School_Email",userPreference.getSchoolEmail());

				// A null, "null" or blank recipient falls back to the school's own email.
				if(getText(email).trim().length() > 0){

					object.put("Recepient_Email", email);

				}else{

					object.put("Recepient_Email", userPreference.getSchoolEmail());
				}

				object.put("Report_Name",title);

				jsonArray =new JSONArray();


				// Each report is chosen by exact equality between the title and a string resource,
				// so the caller passes the same resource text. Only the attendance branch ignores
				// case.
				if(title.equals(getString(R.string.invoicebillreport))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();

						HashMap<String, String> map = listOfExport.get(k);

						// The server date is turned into the app's format and then into the API's
						// format. The exact patterns are set in Utils.
						String Due_Date =Utils.sendDateToApi(Utils.getDateForAPP(map.get("Due_Date")));
						// parseDouble throws on a missing or non-numeric amount, and the outer
						// catch then drops the whole export, not just this row.
						Double Bill_Amount= Double.parseDouble(map.get("Original_Amount"));
						Double Remaining_Amount= Double.parseDouble(map.get("Amount"));

						String Currency=map.get("Currency_Short_Symbol");

						// Paid is the original amount minus what remains. For example, 1500 and
						// 400 give 1100, which the US number format writes as "1,100".
						Double Paid=Bill_Amount-Remaining_Amount;

						String Amount_paid=NumberFormat.getNumberInstance(Locale.US).format(Paid);


						jsonObject.put("Student", map.get("Name"));
						jsonObject.put("Classroom", map.get("Classroom_Name"));
						jsonObject.put("Status", map.get("Bill_Status"));
						jsonObject.put("Currency", Currency);
						jsonObject.put("Amount Paid", Amount_paid);
						jsonObject.put("Transaction Description",getTextDesk(map.get("Transaction_Description")));
						jsonObject.put("Bill Amount", map.get("Original_Amount"));
						jsonObject.put("Due Date", Due_Date);
						jsonObject.put("Amount Remaining",map.get("Amount"));

						// Writing at index k puts rows in list order, just as appending would.
						jsonArray.put(k, jsonObject);
					}
				}

				// Same row mapping as the invoice bill report, plus the Bill_Age_Days column.
				if(title.equals(getString(R.string.invoice_bill_age_report))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();

						HashMap<String, String> map = listOfExport.get(k);

						String Due_Date =Utils.sendDateToApi(Utils.getDateForAPP(map.get("Due_Date")));
						Double Bill_Amount= Double.parseDouble(map.get("Original_Amount"));
						Double Remaining_Amount= Double.parseDouble(map.get("Amount"));

						String Currency=map.get("Currency_Short_Symbol");

						Double Paid=Bill_Amount-Remaining_Amount;

						String Amount_paid=NumberFormat.getNumberInstance(Locale.US).format(Paid);


						jsonObject.put("Student", map.get("Name"));
						jsonObject.put("Classroom", map.get("Classroom_Name"));
						jsonObject.put("Status", map.get("Bill_Status"));
						jsonObject.put("Currency", Currency);
						jsonObject.put("Amount Paid", Amount_paid);
						jsonObject.put("Transaction Description",getTextDesk(map.get("Transaction_Description")));
						jsonObject.put("Bill Amount", map.get("Original_Amount"));
						jsonObject.put("Due Date", Due_Date);
						jsonObject.put("Amount Remaining",map.get("Amount"));
						jsonObject.put("Bill Age",map.get("Bill_Age_Days"));

						jsonArray.put(k, jsonObject);
					}
				}

				// Line-item report: the remaining amount is computed here and stored as a JSON
				// number, while Bill Amount and Amount Paid keep the server's strings.
				if(title.equals(getString(R.string.billiteminvoicebillreport))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();
						HashMap<String, String> map = listOfExport.get(k);

						// The key "Frist_Name" is spelled as the data source gives it. The names
						// do not pass through getText here, so a missing part becomes the text
						// "null".
						String Student=map.get("Frist_Name")+" "+map.get("Last_Name");
						String Currency=map.get("Currency_Short_Symbol");

						// For example, GL_Item_Amount "500" and Amount_Paid "200" give an Amount
						// Remaining of 300.0.
						double Bill_Amount=Double.parseDouble(map.get(("GL_Item_Amount")));
						double Amount_Paid=Double.parseDouble(map.get("Amount_Paid"));
						double Remaing_amount=Bill_Amount-Amount_Paid;

						// The Due Date column is filled from Created_Date.
						String Due_Date=Utils.getDateForAPP(map.get("Created_Date"));
						Due_Date=Utils.sendDateToApi(Due_Date);

						jsonObject.put("Currency", Currency);
						jsonObject.put("Bill Amount", map.get("GL_Item_Amount"));
						jsonObject.put("Amount Paid", map.get("Amount_Paid"));
						jsonObject.put("Amount Remaining",Remaing_amount);
						jsonObject.put("Item Description", getTextDesk(map.get("GL_Item_Description")));
						jsonObject.put("Due Date", Due_Date);
						jsonObject.put("Status",map.get("Bill_Line_Item_Status"));
						jsonObject.put("Student", Student);
						jsonObject.put("Bill Type",map.get("GL_Item_Name"));

						jsonArray.put(k, jsonObject);
					}
				}

				// Payment history: the date comes from Payment_Date, and the collector is taken
				// from Created_By.
				if(title.equals(getString(R.string.billitempaymenthistory))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();
						HashMap<String, String> map = listOfExport.get(k);

						String Student=map.get("Frist_Name")+" "+map.get("Last_Name");
						String Currency=map.get("Currency_Short_Symbol");
						String Paid_date=Utils.getDateForAPP(map.get("Payment_Date"));
						Paid_date=Utils.sendDateToApi(Paid_date);

						jsonObject.put("Currency", Currency);
						jsonObject.put("Bill Balance", map.get("GL_Item_Amount_Balance"));
						jsonObject.put("Bill Type", map.get("GL_Item_Name"));
						jsonObject.put("Amount Paid",map.get("Amount_Paid"));
						jsonObject.put("Paid By",map.get("Payer_Payee"));
						jsonObject.put("Amount Collected By",map.get("Created_By"));
						jsonObject.put("Payment Description",getTextDesk(map.get("Description")));
						jsonObject.put("Paid Date", Paid_date);
						jsonObject.put("Student", Student);

						jsonArray.put(k, jsonObject);
					}
				}

				// Bank activity: the teller is Created_By and the date comes from
				// Created_Datetime.
				if(title.equals(getString(R.string.bankactivityreport))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();
						HashMap<String, String> map = listOfExport.get(k);

						String Currency=map.get("Currency_Short_Symbol");
						String Date=Utils.sendDateToApi(Utils.getDateForAPP(map.get("Created_Datetime")));

						jsonObject.put("Teller",map.get("Created_By"));
						jsonObject.put("Transaction Type",map.get("Transaction_Type"));
						jsonObject.put("Date", Date);
						jsonObject.put("Currency", Currency);
						jsonObject.put("Amount", map.get("Amount"));
						jsonObject.put("Classroom",map.get("Classroom_Name"));
						jsonObject.put("Student", map.get("Name"));

						jsonArray.put(jsonObject);
					}
				}

				// Bad debts: bill rows carry their original and remaining amounts, with no paid
				// column.
				if(title.equals(getString(R.string.baddebtsinvoicebillreport))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();
						HashMap<String, String> map = listOfExport.get(k);

						String Currency=map.get("Currency_Short_Symbol");
						String Due_Date=Utils.sendDateToApi(Utils.getDateForAPP(map.get("Due_Date")));

						jsonObject.put("Classroom",map.get("Classroom_Name"));
						jsonObject.put("Student",map.get("Name"));
						jsonObject.put("Due Date",Due_Date);
						jsonObject.put("Currency",Currency);
						jsonObject.put("Bill Amount",map.get("Original_Amount"));
						jsonObject.put("Amount Remaining",map.get("Amount"));
						jsonObject.put("Status",map.get("Bill_Status"));

						jsonArray.put(jsonObject);
					}
				}

				// Unbilled students are listed by name and contact number only.
				if(title.equals(getString(R.string.unbilledstudentreport))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();
						HashMap<String, String> map = listOfExport.get(k);

						// Order is last, first, middle, and a blank part leaves its space behind.
						// For example, Doe, Ann and no middle name give "Doe Ann ".
						String Stuednt= getText(map.get("Last_Name"))+" "+getText(map.get("Frist_Name"))+" "+getText(map.get("Middle_Name"));

						jsonObject.put("Contact Number",map.get("Mobile_Phone_Number_1"));
						jsonObject.put("Student",Stuednt);
						jsonObject.put("Classroom",map.get("Classroom_Name"));

						jsonArray.put(jsonObject);
					}
				}

				// Advance payments: the Amount column depends on the line item's status.
				if(title.equals(getString(R.string.advancepaymentreport))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();
						HashMap<String, String> map = listOfExport.get(k);

						String Student= getText(map.get("Last_Name"))+" "+getText(map.get("Frist_Name"))+" "+getText(map.get("Middle_Name"));
						String Currency=map.get("Currency_Short_Symbol");

						jsonObject.put("Date",Utils.sendDateToApi(Utils.getDateForAPP(map.get("Payment_Date"))));
						jsonObject.put("Student",Student);
						jsonObject.put("Status",map.get("Bill_Line_Item_Status"));
						jsonObject.put("Currency",Currency);

						// "Unpaid" in any case takes Amount_Paid, and any other status takes
						// GL_Item_Amount_Balance. A row without a status throws, and the outer
						// catch then drops the whole export.
						if(map.get("Bill_Line_Item_Status").equalsIgnoreCase("Unpaid")){

							jsonObject.put("Amount",map.get("Amount_Paid"));

						}else{

							jsonObject.put("Amount",map.get("GL_Item_Amount_Balance"));
						}
						jsonArray.put(jsonObject);
					}
				}

				// Attendance rows are first gathered into LinkedHashMaps, which keep the order in
				// which the columns are put, and the JSON objects are then filled in that order.
				if(title.equalsIgnoreCase(getString(R.string.attendancereview)) || title.equals(getString(R.string.attendancebysubjectreview))){

					ArrayList<LinkedHashMap<String, String>> listofData=new ArrayList<LinkedHashMap<String, String>>();

					for (int i = 0; i < listOfExport.size(); i++) {

						HashMap<String, String> map = listOfExport.get(i);

						LinkedHashMap<String, String> map2 = new LinkedHashMap<String, String>();

						// Only the middle name passes through getText, so a missing first or last
						// name becomes the text "null".
						map2.put("Student Name",	map.get("Frist_Name")+" "+getText(map.get("Middle_Name"))+" "+map.get("Last_Name"));
						map2.put("Classroom Name",	map.get("Classroom_Name"));
						map2.put("Attendance Value",map.get("Attendance_Value"));
						map2.put("Course Name",getText(map.get("Course_Name")));
						// The key "Commnt" is read as the data source spells it.
						map2.put("Comment",getText(map.get("Commnt")));

						map2.put("Attendance Datetime",map.get("Attendance_Datetime"));
						map2.put("Mobile Phone Number", map.get("Mobile_Phone_Number_1"));
						map2.put("Email Address",map.get("Email_Address_1"));
						map2.put("Teacher Name",map.get("Teacher_Last_Name")+" "+map.get("Teacher_First_Name"));

						listofData.add(map2);
					}


					if (listofData.size() > 0) {

						for (int i = 0; i < listofData.size(); i++) {

							JSONObject js = new JSONObject();

							LinkedHashMap<String, String> map = listofData.get(i);

							for (String str : map.keySet()) {

								js.put(str, map.get(str));
							}

							jsonArray.put(js);

						}
					}
				}

				// Grades export mixes column styles: some keys use underscores and some use
				// spaces, as written.
				if(title.equals(getString(R.string.gradesreview))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();
						HashMap<String, String> map = listOfExport.get(k);

						String Student= getText(map.get("Student_Last_Name"))+" "+getText(map.get("Student_First_Name"))+" "+getText(map.get("Student_Middle_Name"));

						jsonObject.put("Subject",map.get("Name"));
						jsonObject.put("Student",Student);
						jsonObject.put("Classroom",map.get("Classroom_Name"));

						jsonObject.put("Letter_Value",map.get("Letter_Value"));
						jsonObject.put("Percentage_Value",map.get("Percentage_Value"));

						// For example, raw score 18 out of 20 gives "18/20", and two blank values
						// give "-/-".
						jsonObject.put("Raw Score",getTextDesk(map.get("Raw_Score_Value"))+"/"+getTextDesk(map.get("Raw_Score_Maximum_Value")));
						jsonObject.put("Teacher_Remark",map.get("Teacher_Remark"));
						jsonObject.put("Comments",map.get("Comments"));

						jsonObject.put("Type",map.get("Type"));
						jsonObject.put("Category",map.get("Category"));
						// This date goes only into the app's format and, unlike the other reports,
						// is not converted to the API's format.
						jsonObject.put("Created_Datetime",Utils.getDateForAPP(map.get("Created_Datetime")));

						jsonObject.put("Teacher",map.get("Teacher_Last_Name")+" "+map.get("Teacher_First_Name"));

						jsonArray.put(jsonObject);
					}
				}

				// Students by classroom: name in last, first, middle order, then classroom, status
				// and gender.
				if(title.equals(getString(R.string.sbyc))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();
						HashMap<String, String> map = listOfExport.get(k);

						jsonObject.put("Student",getText(map.get("Last_Name"))+" "+getText(map.get("Frist_Name"))+" "+getText(map.get("Middle_Name")));
						jsonObject.put("Classroom",map.get("Classroom_Name"));

						jsonObject.put("Status",map.get("Status"));
						jsonObject.put("Gender",map.get("Gender"));

						jsonArray.put(k, jsonObject);
					}
				}

				// Classroom list with its grade level and grading scale type.
				if(title.equals(getString(R.string.classroomreview))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();
						HashMap<String, String> map = listOfExport.get(k);

						jsonObject.put("Grade Level",map.get("Grade_Level"));
						jsonObject.put("Classroom",map.get("Classroom_Name"));

						jsonObject.put("Grading Scale",map.get("Grading_Scale_Type"));

						jsonArray.put(k, jsonObject);
					}
				}

				// Timetable rows are copied field for field, and times keep the server's format.
				if(title.equals(getString(R.string.classscheduletimetablereview))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();
						HashMap<String, String> map = listOfExport.get(k);

						jsonObject.put("Detail",map.get("Scheduled_Detail"));
						jsonObject.put("Course",map.get("Course_Name"));

						jsonObject.put("Start Time",map.get("Start_Time"));
						jsonObject.put("Period",map.get("Classroom_Period"));
						jsonObject.put("Day",map.get("Week_Day"));
						jsonObject.put("End Time",map.get("End_Time"));
						jsonObject.put("Teacher",map.get("Teacher_Name"));
						jsonObject.put("Classroom",map.get("Classroom_Name"));

						jsonArray.put(k, jsonObject);
					}
				}

				// Balance sheet rows keep the server's own "B/S ..." keys.
				if(title.equals(getString(R.string.balancesheet))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();
						HashMap<String, String> map = listOfExport.get(k);

						// The value column's name is built for each row from its currency symbol.
						// For example, "$" gives "Value($)", so rows in different currencies end
						// up under different keys.
						String value="Value("+map.get("Currency_Sym")+")";

						jsonObject.put("B/S Main",map.get("B/S Main"));
						jsonObject.put("B/S Section",map.get("B/S Section"));
						jsonObject.put("B/S Sub-Section",map.get("B/S Sub-Section"));
						jsonObject.put(value,map.get("Account_Balance"));

						jsonArray.put(jsonObject);
					}
				}
				if(title.equals(getString(R.string.reviewpayrollemployeedetail))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();
						HashMap<String, String> map = listOfExport.get(k);

						jsonObject.put("Social_Security_Number",map.get("Social_Security_Number"));
						jsonObject.put("Tax_Identifier",map.get("Tax_Identifier"));
						jsonObject.put("Retirement_Account_Identifier",map.get("Retirement_Account_Identifier"));
						jsonObject.put("PAYE_Withholder",map.get("PAYE_Withholder"));
						jsonObject.put("Base_Monthly_Salary",map.get("Base_Monthly_Salary"));
						jsonObject.put("Base_Hourly_Salary_Rate",map.get("Base_Hourly_Salary_Rate"));
						jsonObject.put("Base_Daily_Salary_Rate",map.get("Base_Daily_Salary_Rate"));

						jsonObject.put("Bank_Name",map.get("Bank_Name"));
						jsonObject.put("Branch_Name",map.get("Branch_Name"));
						jsonObject.put("Account_Number",map.get("Account_Number"));
						jsonObject.put("Mobile_Money_Network",map.get("Mobile_Money_Network"));
						jsonObject.put("Bank_Swift_Code",map.get("Bank_Swift_Code"));
						jsonObject.put("Mobile_Money_Number",map.get("Mobile_Money_Number"));

						// A row with a teacher identifier is named from its teacher fields.
						// Otherwise a row with a staff identifier is named from its staff fields.
						// A row with neither gets no Name key. "Frist" is the key's own spelling.
						if(getText(map.get("Teacher_Identifier")).trim().length() >0){

							jsonObject.put("Name",map.get("Teacher_Last_Name")+" "+map.get("Teacher_Frist_Name"));

						}else if(getText(map.get("Staff_Identifier")).trim().length() > 0){

							jsonObject.put("Name",map.get("Staff_Last_Name")+" "+map.get("Staff_Frist_Name"));
						}

						jsonArray.put(k, jsonObject);
					}
				}

				// Payroll additions and deductions: each attribute with its value, type, rate,
				// priorities and taxable flag.
				if(title.equals(getString(R.string.review_payroll_deduction_addition))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();
						HashMap<String, String> map = listOfExport.get(k);

						jsonObject.put("Payroll Attribute",map.get("Payroll_Attribute"));
						jsonObject.put("Payroll Attribute Value",map.get("Payroll_Attribute_Value"));
						jsonObject.put("Type",map.get("Payroll_Addition_Deduction"));
						jsonObject.put("Percentage Rate",map.get("Percentage_Rate"));
						jsonObject.put("Priority",map.get("Payroll_Attribute_Priority"));
						jsonObject.put("Sub Priority",map.get("Payroll_Attribute_Sub_Priority"));
						jsonObject.put("Taxable",map.get("Deduction_Addition_Is_Taxable"));

						jsonArray.put(k, jsonObject);
					}
				}

				// Employee payroll totals: gross, net, tax, taxable gross, additions and
				// deductions, with the employee name.
				if(title.equals(getString(R.string.review_employee_payroll))){

					for(int k=0; k < listOfExport.size(); k++) {

						JSONObject jsonObject =new JSONObject();
						HashMap<String, String> map = listOfExport.get(k);

						jsonObject.put("Total Gross Salary",map.get("Payroll_Total_Gross_Amount"));
						jsonObject.put("Net Salary",map.get("Payroll_Total_Net_Amount"));
						jsonObject.put("Total Payable Tax",map.get("Total_Tax_Payable"));
						jsonObject.put("Total Taxable Gross",map.get("Taxable_Gross_Salary"));
						jsonObject.put("Additions",map.get("Additions"));
						jsonObject.put("Deductions",map.get("Deductions"));
						jsonObject.put("Name",map.get("Name"));

						jsonArray.put(k, jsonObject);
					}
				}

				// Only the item count is logged; the items may hold personal and bank data
				Log.w("jsonArray",String.valueOf(jsonArray.length()));

				// Items is attached after every branch has run, so only the branch whose title
				// matched adds rows.
				object.put("Items", jsonArray);


				// ParseController takes its endpoint and request body from this map's "url" and
				// "body" entries.
				HashMap<String, Object> map =new HashMap<>();
				map.put("url", Constant.URL+"utility/export_data");
				map.put("body", object.toString());

				new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {

						try{

							// This parse only checks that the reply is JSON. A reply that is not
							// JSON throws, is printed, and shows no alert.
							new JSONObject(result);
							String message=result;

							displaySuccessAlert(message);

						}catch(Exception e){
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String result) {

						// The failure text goes to displayErrorAlert, which shows a "message"
						// field if there is one and otherwise the raw text.
						displayErrorAlert(result);

					}
				});

			}catch(Exception e){
				e.printStackTrace();
			}

		}else{

			// displayMessage leads to displaySuccessAlert, and because this text is not JSON it
			// appears under the title "Note".
			displayMessage(getString(R.string.fail_export));
		}
	}

	/**
	 * Sends an Items array the caller built already. Only null is refused, so an empty array is
	 * still posted. A refusal shows a toast, where exportData shows an alert.
	 */
	protected void exportArray(final UserPreference userPreference, final String title, String email, JSONArray jsonArray){

		if(jsonArray != null){

			try{

				JSONObject object =new JSONObject();
				// The school id goes in as getSchoolId() returns it, with no integer conversion.
				object.put("School_Identifier", userPreference.getSchoolId());
				object.put("School_Name", userPreference.getSchoolName());
				object.put("School_Email",userPreference.getSchoolEmail());

				// Same recipient fallback as exportData: a blank, null or "null" email becomes the
				// school email.
				if(getText(email).trim().length() >0){

					object.put("Recepient_Email", email);

				}else{

					object.put("Recepient_Email", userPreference.getSchoolEmail());
				}

				object.put("Report_Name",title);
				object.put("Items", jsonArray);

				String url =Constant.URL+"utility/export_data";


				HashMap<String, Object> map =new HashMap<>();
				map.put("url", url);
				map.put("body", object.toString());

				new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {

						try{

							// As in exportData, a reply that is not JSON is only printed.
							new JSONObject(result);
							String message=result;

							displaySuccessAlert(message);

						}catch(Exception e){
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String result) {

						displayErrorAlert(result);

					}
				});

			}catch(Exception e){
				e.printStackTrace();
			}

		}else{

			Utils.showToast(getActivity(), getString(R.string.fail_export));

		}

	}

	/**
	 * Returns the index of the first row whose Current_Term_Indicator equals "1", and 0 when no
	 * row does or the list is empty, so "none found" looks the same as "first row". For example,
	 * indicators ["0","1","1"] give 1. A row without the key throws NullPointerException.
	 */
	protected int getCurrentTermIndex(ArrayList<HashMap<String, String>> listOfTerm){

		int position=0;

		for(int i=0;i<listOfTerm.size();i++){

			HashMap<String, String> map=listOfTerm.get(i);

			if(map.get("Current_Term_Indicator").equals("1")){

				position=i;
				break;
			}
		}

		return position;
	}

	/**
	 * Routes plain messages through displaySuccessAlert, so text that is not JSON shows under
	 * "Note".
	 */
	protected void displayMessage(String remark){

		displaySuccessAlert(remark);
	}

	protected void displaySuccessAlert(String message){

		displaySuccessAlert(getActivity(), message);
	}

	/**
	 * Picks the alert title from the reply. For example, {"message":"Saved"} gives "Success", a
	 * message containing "no data found" in any case gives "Note", {"Offline":...} shows that text
	 * as "Note", and JSON without either key, or text that is not JSON, is shown raw as "Note".
	 */
	public static void displaySuccessAlert(Context context, String message){

		try{

			JSONObject jsonObject=new JSONObject(message);

			if(jsonObject.has("message")){

				String remark=jsonObject.getString("message");

				if(remark.toLowerCase().contains("no data found")){

					Utils.showAlert(context, "Note", jsonObject.getString("message"));

				}else{

					Utils.showAlert(context, "Success", jsonObject.getString("message"));

				}

			}else if(jsonObject.has("Offline")){

				Utils.showAlert(context, "Note", jsonObject.getString("Offline"));
			}else {

				Utils.showAlert(context, "Note", message);
			}

		}catch(Exception e){

			Utils.showAlert(context, "Note", message);

		}
	}

	public void displayErrorAlert(String message){

		displayErrorAlert(getActivity(), message);
	}

	/**
	 * A "message" field shows as "Error", but an "Offline" field shows as "Note". Any other JSON,
	 * or text that is not JSON, is shown raw as "Error".
	 */
	public static void displayErrorAlert(Context context, String message){

		try{

			JSONObject jsonObject=new JSONObject(message);

			if(jsonObject.has("message")){

				Utils.showAlert(context, "Error", jsonObject.getString("message"));

			}else if(jsonObject.has("Offline")){

				Utils.showAlert(context, "Note", jsonObject.getString("Offline"));

			}else{

				Utils.showAlert(context, "Error", message);

			}

		}catch(Exception e){

			Utils.showAlert(context, "Error", message);

		}
	}

	/**
	 * The success path shows the caller's message, not the server's. Because the test looks for
	 * "ok" anywhere in the lowercased status, "OK" and "ok_saved" both count. A status without
	 * "ok" shows nothing at all.
	 */
	protected void displayAsyncMessage(String result,String message){

		try{

			JSONObject jsonObject =new JSONObject(result);
			if(jsonObject.has("status")){

				String str =jsonObject.getString("status");
				if(str.toLowerCase().contains("ok")){

					Utils.showAlert(getActivity(),"Success", message);
				}

			}else if(jsonObject.has("Offline")){

				Utils.showAlert(getActivity(), "Note", jsonObject.getString("Offline"));

			}else{

				Utils.showAlert(getActivity(), "Note", result);
			}

		}catch (Exception e){

			Utils.showAlert(getActivity(), "Note", result);
		}
	}
	/**
	 * Returns null if any put throws, so callers check for null before they send the result.
	 */
	public static JSONObject userActivityLog(int User_Identifier, String Client_Application_Module, String Client_Application_Feature){

		JSONObject jsonObject = new JSONObject();
		try {

			jsonObject.put("User_Identifier", User_Identifier);
			jsonObject.put("Client_Application_Module", Client_Application_Module);
			jsonObject.put("Client_Application_Feature", Client_Application_Feature);
			jsonObject.put("Client_App", "SIMS");
			jsonObject.put("Client_OS", "Android");

		}catch (Exception e){
			e.printStackTrace();
			return null;
		}

		return jsonObject;

	}
	/**
	 * Values are joined into the string as given, without URL encoding, so callers pass values
	 * that already fit a query string. For example, (5, "Finance", "Bills") gives
	 * "user_id=5&app_module=Finance&app_feature=Bills&client_app=SIMS&client_os=Android".
	 */
	public static String userActivityLogUrl(int User_Identifier, String Client_Application_Module, String Client_Application_Feature){

		return "user_id="+User_Identifier+"&app_module="+Client_Application_Module+"&app_feature="+Client_Application_Feature+"&client_app=SIMS&client_os=Android";

	}

	protected void setDropdownFilter(final AutoCompleteTextView actv, ImageView dropdown_btn, final List<String> list){

		setDropdownFilter(getActivity(), actv, dropdown_btn, list);
	}

	/**
	 * The adapter is built again from list on every click, so changes the caller makes to list
	 * appear the next time the popup opens. Each click opens the popup or closes it if it is
	 * already showing.
	 */
	public static void setDropdownFilter(final Context context, final AutoCompleteTextView actv, ImageView dropdown_btn, final List<String> list){

		dropdown_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item_dropdown, list);
				actv.setAdapter(adapter);

				if (actv.isPopupShowing()) {
					actv.dismissDropDown();
				}else{
					actv.showDropDown();
				}
			}
		});
	}
	/**
	 * Like setDropdownFilter, but it reads getActivity() at click time, so a click after the
	 * fragment is detached gets a null context.
	 */
	protected void setDropdownFilter2(final AutoCompleteTextView actv, ImageView dropdown_btn, final String[] list){

		dropdown_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_dropdown, list);
				actv.setAdapter(adapter);

				if (actv.isPopupShowing()) {
					actv.dismissDropDown();
				}else{
					actv.showDropDown();
				}
			}
		});
	}

	/**
	 * Only opens or closes the popup, using whatever adapter the caller has already set on actv.
	 */
	public static void setDropdown(final AutoCompleteTextView actv, ImageView dropdown_btn){

		dropdown_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (actv.isPopupShowing()) {
					actv.dismissDropDown();
				}else{
					actv.showDropDown();
				}
			}
		});
	}

	/**
	 * A new picker is made on each tap and shown through the child fragment manager, so it belongs
	 * to this fragment. DatePickerFragment writes the chosen date into editText.
	 */
	protected void setDatePicker(final EditText editText, ImageView imgbtn){

		imgbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DatePickerFragment datePickerFragment =new DatePickerFragment();
				datePickerFragment.setEditTextToDisplay(editText);
				datePickerFragment.show(getChildFragmentManager(), null);
			}
		});



	}
	/**
	 * One polling round: shows a progress dialog, waits 10 seconds on delayHandler, then closes
	 * the dialog, polls with previewPdf and raises previewLoopCount. Leaving the screen cancels a
	 * round that has not yet fired.
	 */
	protected void previewLoopCall(final UserPreference userPreference, final String requestDateTime){

		final ProgressDialog progressDialog=new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.merge_pdf_loading));
		progressDialog.show();

		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.w("Loop Count",String.valueOf(previewLoopCount));
				progressDialog.dismiss();
				previewPdf(userPreference,requestDateTime);
				previewLoopCount++;

			}
		}, 10000);

	}
	/**
	 * Fetches the school's bulk-PDF requests and opens the first one made at or after
	 * requestDateTime. Otherwise it queues another round, or hands over to redirectToBulkPdfStatus
	 * once previewLoopCount is above 6.
	 */
	private void previewPdf(final UserPreference userPreference, final String requestDateTime){

		// The quoted 'Z' is a literal character, so both times are read in the device's default
		// time zone. Because the two are read the same way, the comparison below holds. Input that
		// does not fit this exact pattern throws ParseException, which is caught, and polling then
		// stops with no message.
		final SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

		final HashMap<String, Object> requestHashMap =new HashMap<>();
		String url =Constant.URL+"utility/bulk_pdf_file_request?school_id="+userPreference.getSchoolId()+"&user_id="+userPreference.getUserId();
		requestHashMap.put("url", url);

		new ParseController(getActivity(), ParseController.HttpMethod.GET, requestHashMap, true, getString(R.string.merge_pdf_loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String result) {

				try {
					JSONArray jsonArray = new JSONArray(result);
					// Stays false when the list is empty or every entry is older than the request.
					Boolean isCreated=false;

					if(jsonArray.length() >0){

						for(int k=0; k < jsonArray.length(); k++) {

							JSONObject object = jsonArray.getJSONObject(k);

							Date date1 = targetFormat.parse(requestDateTime);
							Date date2 = targetFormat.parse(object.getString("Request_Datetime"));

							// "Not before" counts as a match. For example, a request at
							// 10:00:00.000 matches an entry at 10:00:02.500 but not one at
							// 09:59:59.000.
							if (date1.equals(date2) || date1.before(date2)) {

								isCreated=true;
								Utils.previewPdf(getActivity(),object.getString("S3_URL_Location"));
								break;

							}
						}

					}

					// Nothing happens here when a PDF was found, since it has already been opened.
					if(isCreated==false && previewLoopCount <=6){

						previewLoopCall(userPreference,requestDateTime);

					}else if(isCreated==false && previewLoopCount >6){

						redirectToBulkPdfStatus(userPreference,requestDateTime);
					}

				}catch (Exception e){
					e.printStackTrace();
				}
			}

			// A failed poll shows nothing and schedules no further round.
			@Override
			public void onFailed(String result) {

			}
		});

	}

	/**
	 * Offers two ways out after polling gives up: the Bulk Pdf Status screen through the host's
	 * commit callback, or a fresh polling round with the count set back to 1.
	 */
	private void redirectToBulkPdfStatus(final UserPreference userPreference, final String requestDateTime){

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.error));
		builder.setMessage("Sorry, couldn't retrieve merged pdf.\nPlease check on Bulk Pdf Status for merged pdf or Try Again.");
		builder.setPositiveButton(getString(R.string.bulk_pdf_status), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				mCommitCallback.onFragmentCommit(new BulkPdfStatus(), true);
			}
		});

		builder.setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				previewLoopCount=1;
				previewLoopCall(userPreference,requestDateTime);

			}
		});
		builder.show();
	}
	/**
	 * Asks for a recipient email and passes it, with the school details and rows, to
	 * Utils.exportData. getText turns an empty or "null" entry into the empty string, and how that
	 * is treated is up to Utils.exportData.
	 */
	protected void normalCSVExportDialog(final String reportTitle, final String school_id, final String school_name, final String school_email,
										 final JSONArray jsonArray){

		final Dialog dialog=new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.selectexportreporttypedialog);
		Button btntitle=(Button)dialog.findViewById(R.id.btntitle);
		btntitle.setText(getString(R.string.enter_email));
		final EditText edtReceiverEmail=(EditText)dialog.findViewById(R.id.edtreceiver_email);
		Button btnsubmit=(Button)dialog.findViewById(R.id.btnsubmit);
		btnsubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Utils.hideSoftKeyboard(getActivity(),v);

				Utils.exportData(getText(edtReceiverEmail.getText().toString()), school_id,
						school_name, school_email,reportTitle,
						getString(R.string.loading),jsonArray,getActivity());

				dialog.dismiss();

			}
		});
		Button btnclose=(Button)dialog.findViewById(R.id.btnclose);
		btnclose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

			}
		});
		dialog.show();
		// The window is sized after show(), once it exists, so the dialog spans the full screen
		// width and wraps its height.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Acts only when the panel is GONE. The page and arrow are hidden at once, the panel is made
	 * visible, and it slides from its current offset back to 0, which is -height after hidefilter.
	 */
	protected void showFilter(final View filter, final View mainPage, final View filterArrow){

		if(filter.getVisibility() == View.GONE){

			filter.animate().translationY(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);

					filter.clearAnimation();
				}
			});

			mainPage.setVisibility(View.GONE);
			filterArrow.setVisibility(View.GONE);
			filter.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Slides the panel up by its own height, and only when the animation ends does it hide the
	 * panel and show the page and arrow again. The panel's visibility is not checked first.
	 */
	protected void hidefilter(final View filter, final View mainPage, final View filterArrow){

		filter.animate().translationY(-filter.getHeight()).setDuration(500).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);

				filter.setVisibility(View.GONE);
				mainPage.setVisibility(View.VISIBLE);
				filterArrow.setVisibility(View.VISIBLE);
				filter.clearAnimation();
			}
		});
	}

	/**
	 * The [[...]] tokens are placeholders that the upload service fills in for each notification.
	 * Progress, completed and error each get their own message and icon.
	 */
	protected UploadNotificationConfig getNotificationConfig(String title){

		UploadNotificationConfig uploadNotificationConfig = new UploadNotificationConfig();

		PendingIntent clickIntent = PendingIntent.getActivity(
				getActivity(), 1, new Intent(getActivity(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		uploadNotificationConfig.setTitleForAllStatuses(title)
		.setRingToneEnabled(true);

		uploadNotificationConfig.getProgress().message =
				"Uploaded [[UPLOADED_FILES]] of [[TOTAL_FILES]] at [[UPLOAD_RATE]] - [[PROGRESS]]";
		uploadNotificationConfig.getProgress().iconResourceID = R.mipmap.ic_launcher;
		uploadNotificationConfig.getProgress().iconColorResourceID = com.telvavan.infoviewsims.R.color.head_bottom_blue_color;

		// configure the completed upload notification
		uploadNotificationConfig.getCompleted().message = "Notification sent successfully in "+"[[ELAPSED_TIME]]";
		uploadNotificationConfig.getCompleted().iconResourceID =com.telvavan.infoviewsims.R.drawable.blue_check;
		uploadNotificationConfig.getCompleted().iconColorResourceID = Color.WHITE;

		// configure the error upload notification
		uploadNotificationConfig.getError().message = "Error while uploading";
		uploadNotificationConfig.getError().iconResourceID = com.telvavan.infoviewsims.R.drawable.black_cancel;
		uploadNotificationConfig.getError().iconColorResourceID = Color.WHITE;

		return uploadNotificationConfig;

	}
	
	/**
	 * Assumes the host is MainActivity, because the cast throws otherwise. Any fragment already
	 * tagged "dialog" is removed first so only one is shown, and the transaction goes on the back
	 * stack so Back closes the dialog.
	 */
	protected void guidedReportDialog() {
		
		FragmentTransaction ft = ((MainActivity) getActivity())
				.getSupportFragmentManager().beginTransaction();
		Fragment prev = ((MainActivity) getActivity())
				.getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		DialogFragment newFragment = GuidedFinalReportDialog.newInstance();
		newFragment.show(ft, "dialog");
	}
	
	/**
	 * OR-ing in the underline flag keeps the view's other paint flags.
	 */
	protected void setTextHyperLink(TextView textView){
		
		textView.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
		textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	/**
	 * R.array.name_display_order needs at least four entries, because choosing an entry reads
	 * indexes 0 to 3.
	 */
	protected void displayStudentName(ArrayList<Student> studentArrayList, final AutoCompleteTextView actv, ImageView dropdown_btn){

		String[] nameArray=getResources().getStringArray(R.array.name_display_order);

		setDropdownFilter2(actv,dropdown_btn,nameArray);

		// The chosen text picks one of four name orders, and every student's display name is built
		// again. Text that matches no entry leaves the names as they were. Nothing here refreshes
		// a view that shows the list.
		actv.setOnItemClickListener((parent, view, position, rowId) -> {

			for(int i=0;i<studentArrayList.size();i++){

				if(actv.getText().toString().equalsIgnoreCase(nameArray[0])){

					// Order: first, middle, last. Blank parts keep their spaces, so Ann, no middle
					// name and Doe give "Ann  Doe".
					String studentName=getText(studentArrayList.get(i).getFrist_Name())+" "+getText(studentArrayList.get(i).getMiddle_Name())+" "+
							getText(studentArrayList.get(i).getLast_Name());

					studentArrayList.get(i).setStudentName(studentName);

				}else if(actv.getText().toString().equalsIgnoreCase(nameArray[1])){

					String studentName=getText(studentArrayList.get(i).getFrist_Name())+" "+getText(studentArrayList.get(i).getLast_Name())+" "+
							getText(studentArrayList.get(i).getMiddle_Name());

					studentArrayList.get(i).setStudentName(studentName);

				}else if(actv.getText().toString().equalsIgnoreCase(nameArray[2])){

					String studentName=getText(studentArrayList.get(i).getLast_Name())+" "+getText(studentArrayList.get(i).getMiddle_Name())+" "+
							getText(studentArrayList.get(i).getFrist_Name());

					studentArrayList.get(i).setStudentName(studentName);

				}else if(actv.getText().toString().equalsIgnoreCase(nameArray[3])){

					String studentName=getText(studentArrayList.get(i).getLast_Name())+" "+getText(studentArrayList.get(i).getFrist_Name())+" "+
							getText(studentArrayList.get(i).getMiddle_Name());

					studentArrayList.get(i).setStudentName(studentName);
				}
			}
		});
	}

	/**
	 * R.array.name_sort_order needs at least four entries. The list is sorted in place, and
	 * Collections.sort is stable, so students with equal names keep their order.
	 */
	protected void sortStudentName(ArrayList<Student> studentArrayList, final AutoCompleteTextView actv, ImageView dropdown_btn){

		String[] nameArray=getResources().getStringArray(R.array.name_sort_order);

		setDropdownFilter2(actv,dropdown_btn,nameArray);

		actv.setOnItemClickListener((parent, view, position, rowId) -> {

			// Entries 0 and 1 sort by first and then last name with true as the third argument of
			// Utils.sortString, and entries 2 and 3 do the same with false.
			if(actv.getText().toString().equalsIgnoreCase(nameArray[0])){

				Collections.sort(studentArrayList, new Comparator<Student>() {

					@Override
					public int compare(Student lhs, Student rhs) {

						String name1 = lhs.getFrist_Name();
						String name2 = rhs.getFrist_Name();
						return Utils.sortString(name1, name2, true);
					}
				});

			}else if(actv.getText().toString().equalsIgnoreCase(nameArray[1])){

				Collections.sort(studentArrayList, new Comparator<Student>() {

					@Override
					public int compare(Student lhs, Student rhs) {

						String name1 = lhs.getLast_Name();
						String name2 = rhs.getLast_Name();
						return Utils.sortString(name1, name2, true);
					}
				});

			}else if(actv.getText().toString().equalsIgnoreCase(nameArray[2])){

				Collections.sort(studentArrayList, new Comparator<Student>() {

					@Override
					public int compare(Student lhs, Student rhs) {

						String name1 = lhs.getFrist_Name();
						String name2 = rhs.getFrist_Name();
						return Utils.sortString(name1, name2, false);
					}
				});

			}else if(actv.getText().toString().equalsIgnoreCase(nameArray[3])){

				Collections.sort(studentArrayList, new Comparator<Student>() {

					@Override
					public int compare(Student lhs, Student rhs) {

						String name1 = lhs.getLast_Name();
						String name2 = rhs.getLast_Name();
						return Utils.sortString(name1, name2, false);
					}
				});
			}
		});
	}

	/**
	 * Same as displayStudentName, but for map rows: each rebuilt name is written under nameKey,
	 * replacing any value already there. The key arguments let one helper serve lists with
	 * different column names.
	 */
	protected void universalDisplayName(ArrayList<HashMap<String, String>> list,final AutoCompleteTextView actv, ImageView dropdown_btn,
										String firstNameKey, String middleNameKey, String lastNameKey, String nameKey){

		String[] nameArray=getResources().getStringArray(R.array.name_display_order);

		setDropdownFilter2(actv,dropdown_btn,nameArray);

		actv.setOnItemClickListener((parent, view, position, rowId) -> {

			for(int i=0; i < list.size(); i++) {

				if(actv.getText().toString().equalsIgnoreCase(nameArray[0])){

					String studentName=getText(list.get(i).get(firstNameKey))+" "+getText(list.get(i).get(middleNameKey))+" "+
							getText(list.get(i).get(lastNameKey));

					list.get(i).put(nameKey,studentName);

				}else if(actv.getText().toString().equalsIgnoreCase(nameArray[1])){

					String studentName=getText(list.get(i).get(firstNameKey))+" "+getText(list.get(i).get(lastNameKey))+" "+
							getText(list.get(i).get(middleNameKey));

					list.get(i).put(nameKey,studentName);

				}else if(actv.getText().toString().equalsIgnoreCase(nameArray[2])){

					String studentName=getText(list.get(i).get(lastNameKey))+" "+getText(list.get(i).get(middleNameKey))+" "+
							getText(list.get(i).get(firstNameKey));

					list.get(i).put(nameKey,studentName);

				}else if(actv.getText().toString().equalsIgnoreCase(nameArray[3])){

					String studentName=getText(list.get(i).get(lastNameKey))+" "+getText(list.get(i).get(firstNameKey))+" "+
							getText(list.get(i).get(middleNameKey));

					list.get(i).put(nameKey,studentName);
				}
			}

		});
	}


	/**
	 * Same as sortStudentName, but it compares the values under firstNameKey or lastNameKey and
	 * sorts the caller's list in place.
	 */
	protected void universalSortName(ArrayList<HashMap<String, String>> list, AutoCompleteTextView actv, ImageView dropdown_btn,
									final String firstNameKey, final String lastNameKey){

		String[] nameArray=getResources().getStringArray(R.array.name_sort_order);

		setDropdownFilter2(actv,dropdown_btn,nameArray);

		actv.setOnItemClickListener((parent, view, position, rowId) -> {

			if(actv.getText().toString().equalsIgnoreCase(nameArray[0])){

				Collections.sort(list, new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {

						String name1 = lhs.get(firstNameKey);
						String name2 = rhs.get(firstNameKey);
						return Utils.sortString(name1, name2, true);
					}
				});

			}else if(actv.getText().toString().equalsIgnoreCase(nameArray[1])){

				Collections.sort(list, new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {

						String name1 = lhs.get(lastNameKey);
						String name2 = rhs.get(lastNameKey);
						return Utils.sortString(name1, name2, true);
					}
				});

			}else if(actv.getText().toString().equalsIgnoreCase(nameArray[2])){

				Collections.sort(list, new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {

						String name1 = lhs.get(firstNameKey);
						String name2 = rhs.get(firstNameKey);
						return Utils.sortString(name1, name2, false);
					}
				});

			}else if(actv.getText().toString().equalsIgnoreCase(nameArray[3])){

				Collections.sort(list, new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {

						String name1 = lhs.get(lastNameKey);
						String name2 = rhs.get(lastNameKey);
						return Utils.sortString(name1, name2, false);
					}
				});
			}
		});
	}



}
