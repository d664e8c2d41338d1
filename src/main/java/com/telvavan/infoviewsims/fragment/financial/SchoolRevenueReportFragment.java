/*
 * Builds a school revenue report screen. The user picks dates, cash or accrual basis, and optional
 * branch, bank-account and creator filters, and getData sends one GET to transaction/revenue.
 * chkResponse flattens each returned transaction's ledger line items into listofTransactions.
 * setDataToListView renders that list as tappable rows and builds exportArray beside it, while
 * generatePieChart or generatePieChartPercentage groups the same list by item name into a legend,
 * a 200x200 pie bitmap and mapOfSummaryReport. Sorting, currency changes and chart-mode changes
 * all work on that shared list and redraw from it, and resetAll clears every derived piece before
 * a new query.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.chart.piechart.PieChart;
import com.telvavan.infoviewsims.chart.piechart.PieDetailsItem;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SchoolRevenueDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.Transaction;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolRevenueReportFragment extends BaseFragment {

	/**
	 * Pickers backed by autocomplete text; getData looks their typed text up in the matching name
	 * list, and text that matches no entry just drops that filter.
	 */
	private AutoCompleteTextView spBranch, spSchoolTerm, spnFinancialAccount, spnCreatedBy;
	private Spinner spCurrency;
	private EditText etStartDate, etEndDate;
	private RadioButton rbCash, rbAccrual;
	private CheckBox chkCurrentTerm, chkPreviousTerm;
	private RelativeLayout relBranch;
	private LinearLayout linearLayout;
	/**
	 * Source of the school id, cached terms, branches and bank accounts, and the export and detail
	 * permissions; created in onCreate so it exists before onCreateView uses it.
	 */
	UserPreference pref;
	/**
	 * Converter used by the currency picker to rewrite amounts in listofTransactions.
	 */
	private SchoolCurrency schoolCurrency;
	private String beginDate, endDate;
	private ImageView imgBeginDate, imgEndDate, pie;
	private RadioButton rbAmount, rbPercentage;
	/**
	 * Flattened ledger line items of the last query; the table, charts, sorts and currency changes
	 * all work on this one list, and row views refer into it by index.
	 */
	private ArrayList<Transaction> listofTransactions = new ArrayList<Transaction>();
	
	private TextView tvtotalrevenue, tvTotalTrans;
	/**
	 * Slice data for amount mode and percentage mode; each chart method clears its own list before
	 * refilling it.
	 */
	private List<PieDetailsItem> piedata = new ArrayList<PieDetailsItem>();
	private List<PieDetailsItem> piedata1 = new ArrayList<PieDetailsItem>();
	private String[] strBranch, strFinancialAccount, strTerm, strCreatedBy;
	/**
	 * Terms parsed from the cached term JSON; entry i matches listTerm entry i, which the term
	 * picker's click handler relies on.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();

	/**
	 * Snapshot of listofTransactions taken each time the table is drawn, read by setListofExport.
	 */
	private ArrayList<Transaction> listofDetailExport = new ArrayList<Transaction>();
	/**
	 * Raw bank-account and creator records; entry i lines up with the display name at index i of
	 * listFinAccount and listCreatedBy, which getData uses to map typed text back to an id.
	 */
	private ArrayList<HashMap<String, String>> listOfBankAccount = new ArrayList<HashMap<String, String>>(), listOfCreatedBy = new ArrayList<HashMap<String, String>>();
	/**
	 * Item name to summed amount as text, rebuilt by getCountofType during each chart build and
	 * read by the summary export.
	 */
	private HashMap<String, String> mapOfSummaryReport = new HashMap<String, String>();

	private final String cutOffDate = "12/04/2017";
	boolean isDateGreater = false;
	/**
	 * Both branch lists are copied from SchoolBranch, so index i of listBranch names the same
	 * branch whose record sits at index i of listofBranch.
	 */
	private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);
	private List<String> listCreatedBy = new ArrayList<String>(), listFinAccount = new ArrayList<String>(), listTerm= new ArrayList<String>();
	private LinearLayout llviewofType;
	/**
	 * Amount keys handed to changeTransList; chkResponse refills them after resetAll empties them.
	 */
	private List<String> amtKeys = new ArrayList<>();
	private List<HashMap<String, String>> listofBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
	/**
	 * Distinct item names of the current result; its iteration order sets legend order and color
	 * choice.
	 */
	Set<String> setofType = new HashSet<String>();
	/**
	 * totalTypeAmount is scratch output of getCountofType that the chart builders read right after
	 * each call; totalAmount is the running sum for amount mode and totalAmount2 the grand total
	 * for percentage mode.
	 */
	double totalTypeAmount = 0.0, totalAmount = 0.0, originalAmount = 0.0,totalAmount2 = 0.0;
	/**
	 * Shared sort direction, flipped by every header click and passed to the Utils sort helpers.
	 */
	private boolean asc_desc = true;
	/**
	 * JSON rows for the detail export, rebuilt with the table; null after resetAll until the next
	 * draw.
	 */
	private JSONArray exportArray = null;

	/** Fragment instance with arguments */
	public static SchoolRevenueReportFragment newInstance(Bundle bundle) {
		// The arguments may carry Start_Date and End_Date, which linkFromUIs uses to run the
		// report as soon as the view is built.
		SchoolRevenueReportFragment frag = new SchoolRevenueReportFragment();
		frag.setArguments(bundle);
		return frag;
	}

	/**
	 * The preference and currency helpers are made here so they exist before onCreateView wires
	 * listeners that use them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = new UserPreference(getActivity());
		schoolCurrency = new SchoolCurrency();
	}

	/**
	 * Binds views and listeners, loads filter lists from caches and the network, and fills the
	 * current term's dates. It runs linkFromUIs last, so a query from passed-in dates starts with
	 * every view already bound.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.schoolrevenuereport, container, false);
		Constant.setupUI(view.findViewById(R.id.hideshowui), getActivity());
		
		spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
		spSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
		spnCreatedBy = (AutoCompleteTextView) view.findViewById(R.id.spcreatedby);
		spnFinancialAccount = (AutoCompleteTextView) view.findViewById(R.id.spfinancialaccount);
		etStartDate = (EditText) view.findViewById(R.id.etstartdate);
		etEndDate = (EditText) view.findViewById(R.id.etenddate);
		rbCash = (RadioButton) view.findViewById(R.id.rbcash);
		rbAccrual = (RadioButton) view.findViewById(R.id.rbaccrual);
		chkCurrentTerm = (CheckBox) view.findViewById(R.id.chkcurrentterm);
		chkPreviousTerm = (CheckBox) view.findViewById(R.id.chkpreviousterm);
		linearLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
		relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);
		imgBeginDate = ( ImageView ) view.findViewById(R.id.imgstartdate);
		imgEndDate = ( ImageView ) view.findViewById(R.id.imgenddate);
		llviewofType = ( LinearLayout ) view.findViewById(R.id.llviewoftype);
		imgBeginDate.setOnClickListener(mShowStartDateDialog);
		imgEndDate.setOnClickListener(mShowEndDateDialog);
		tvtotalrevenue = (TextView)view.findViewById(R.id.tvtotalrevenue);
		tvTotalTrans = (TextView)view.findViewById(R.id.tvtotaltrans);

		rbAmount = (RadioButton) view.findViewById(R.id.rbamount);
		rbPercentage = (RadioButton) view.findViewById(R.id.rbpercentage);
		
		strBranch = getResources().getStringArray(R.array.selectbranch);
		strTerm = getResources().getStringArray(R.array.schoolterm);
		strFinancialAccount = getResources().getStringArray(R.array.bankaccount);
		strCreatedBy = getResources().getStringArray(R.array.array_payment_receiver);


		ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
		ImageView imgSchoolTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
		ImageView imgfinancialAccount = (ImageView) view.findViewById(R.id.imgfinaccount);
		ImageView imgCreatedby = (ImageView) view.findViewById(R.id.imgcreatedby);

		// The term, account and creator lists are still empty here; they are filled in place
		// further down, or when the creator request returns.
		setDropdownFilter( spBranch, imgBranch, listBranch);
		setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
		setDropdownFilter(spnFinancialAccount, imgfinancialAccount, listFinAccount);
		setDropdownFilter(spnCreatedBy, imgCreatedby, listCreatedBy);
		
		// set sort listener
		view.findViewById(R.id.tvtype).setOnClickListener(sortListner);
		view.findViewById(R.id.tvamount).setOnClickListener(sortListner);
		view.findViewById(R.id.tvdate).setOnClickListener(sortListner);
		view.findViewById(R.id.tvstatus).setOnClickListener(sortListner);
		
		spCurrency = (Spinner) view.findViewById(R.id.spcurrency);
		// Tapping the icon opens the spinner's own dropdown.
		view.findViewById(R.id.imgcurrency).setOnClickListener(view1 -> spCurrency.performClick());

		// Currency names and listCurrencyID2 are read by the same position, so both lists must
		// keep the same order.
		spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));

		spCurrency.setSelection(0);
		spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String currencyID = SchoolCurrency.listCurrencyID2.get(position);

                // The first entry hides the total line; any other entry shows it.
                if (position == 0)
                    tvtotalrevenue.setVisibility(View.INVISIBLE);
                else
                    tvtotalrevenue.setVisibility(View.VISIBLE);

                // With no data loaded only the total line changes. Otherwise the list is converted
                // to the chosen currency, and the table and the chart for the active mode are
                // redrawn, which also refreshes the summary map.
                if (listofTransactions.size() > 0) {
                    listofTransactions = schoolCurrency.changeTransList(listofTransactions, amtKeys, currencyID);

                    setDataToListView();
                    if (rbAmount.isChecked())
                        generatePieChart();
                    else
                        generatePieChartPercentage();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

		
		SegmentedGroup segmented1 = (SegmentedGroup) view.findViewById(R.id.segmented1);
		// Switching between amount and percentage rebuilds only the chart and legend from the
		// loaded list; nothing is fetched again.
		segmented1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				
				case R.id.rbamount:
					generatePieChart();
					break;
				case R.id.rbpercentage:
					generatePieChartPercentage();
					break;

				default:
					break;
				}
			}
		});
		
		// Accrual reruns the query only when the click leaves it checked, while a click on cash
		// always reruns it.
		rbAccrual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(rbAccrual.isChecked()){
					getData();
				}
			}
		});
		rbCash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getData();
			}
		});
		// Export needs the export permission. The dialog offers one checkbox row per report type,
		// tagged with its title, and records each choice as a true or false string in report.
		view.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (pref.getPERMISSION_SCHOOLREVENUEEXPORT()) {
					final HashMap<String, String> report = new HashMap<String, String>();
					report.put(getString(R.string.detail_report), "false");
					report.put(getString(R.string.summary_report), "false");

					// Rows are built from a copy of the HashMap keys, so the two report rows may
					// appear in either order.
					final Set<String> keys = new HashSet<String>(report.keySet());

					final Dialog dialog = new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.selectexportreporttypedialog);

					LinearLayout llayout = (LinearLayout) dialog.findViewById(R.id.llayout);

					final EditText edtReceiver = (EditText) dialog.findViewById(R.id.edtreceiver_email);

					LayoutInflater inflater = LayoutInflater.from(getActivity());
					for (String key : keys) {
						final View rowView = inflater.inflate(R.layout.rowselectschool, llayout, false);
						rowView.setTag(key);
						final TextView tvReportTitle = (TextView) rowView.findViewById(R.id.schoolname);

						final CheckBox chkReport = (CheckBox) rowView.findViewById(R.id.chkschool);
						tvReportTitle.setText(key);

						chkReport.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// add data to map
								String tag = (String) rowView.getTag();
								if (chkReport.isChecked())
									report.put(tag, "true");
								else
									report.put(tag, "false");
							}
						});

						llayout.addView(rowView);
					}
					// Either report or both can be sent in one submit, and each one dismisses the
					// dialog. With neither box checked nothing is sent and the dialog stays open.
					// The permission is checked again on submit.
					dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (pref.getPERMISSION_SCHOOLREVENUEEXPORT()) {
								Utils.hideSoftKeyboard(getActivity(), view);
								// send data to api
								if (report.get(getString(R.string.detail_report)).equals("true")) {
									// The report name uses the date fields as they read now, which
									// can differ from the dates of the last query.
									String reportName = "School Revenue Detail Report (" + etStartDate.getText().toString() + " - " + etEndDate.getText().toString() + ")";
									exportArray(pref, reportName, edtReceiver.getText().toString(), exportArray);
									dialog.dismiss();
								}
								if (report.get(getString(R.string.summary_report)).equals("true")) {
									setListOFSummaryExport(edtReceiver.getText().toString());
									dialog.dismiss();
								}
							} else {
								Utils.showToast(getActivity(), getString(R.string.permissionmsg));
							}
						}
					});
					dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});
					dialog.show();
					// The width is set after show so that the dialog spans the screen.
					dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
				} else {
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				}
			}
		});
		// Branch visibility and bank accounts are set up before the term cache is read; the
		// creator list arrives later, in its own request.
		setTitle(getString(R.string.schoolrevenuereport));
		setBranchSpinner();
		getBankAccounts();
		getCreatedBy();

		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getData();
			}
		});
		
		pie = (ImageView) view.findViewById(R.id.pie);
		
		// A term whose Current_Term_Indicator is "1" fills both date fields; if several are
		// marked, the last one wins. A missing key throws, which stops the loop and skips
		// setSpSchoolTerm, so the term picker stays empty.
		try {
			listOfSchoolTerm.clear();
			JSONArray array = new JSONArray(pref.getTermCache());
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
				map.put("Begin_Date", jsonObject.getString("Begin_Date"));
				map.put("End_Date", jsonObject.getString("End_Date"));
				map.put("Term_Name", jsonObject.getString("Term_Name"));
				map.put("Note_Comment", jsonObject.getString("Note_Comment"));
				map.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
				map.put("Next_Term_Begin_Date", jsonObject.getString("Next_Term_Begin_Date"));
				listOfSchoolTerm.add(map);

				if (jsonObject.getString("Current_Term_Indicator").equals("1")) {
					String begindate = jsonObject.getString("Begin_Date");
					String enddate = jsonObject.getString("End_Date");
					beginDate = Utils.getDateForAPP(begindate);
					endDate = Utils.getDateForAPP(enddate);
					etEndDate.setText(endDate);
					etStartDate.setText(beginDate);
				}
			}
			if (array.length() > 0)
				setSpSchoolTerm();
		} catch (Exception e) {
			e.printStackTrace();
		}
		checkResponse(5, pref.getBranchCache());
		// Runs last so that a query from arguments sees bound views and the filled term and
		// account lists.
		linkFromUIs();
		return view;
	}

	/**
	 * Validates the date fields, builds the revenue URL from the filters and sends one GET whose
	 * reply goes to chkResponse. Old results are cleared first, so a failed check leaves an empty
	 * report.
	 */
	private void getData() {
		resetAll();

		String start = etStartDate.getText().toString();
		String end = etEndDate.getText().toString();
		// Each index is -1 when the typed text matches no entry; it is used only after contains
		// confirms a match.
		int selectBranch = listBranch.indexOf(spBranch.getText().toString());
		int selectCreatedBy = listCreatedBy.indexOf(spnCreatedBy.getText().toString());
		int selectFinAccount = listFinAccount.indexOf(spnFinancialAccount.getText().toString());

		// Dates are compared as dd/MM/yyyy. Equal start and end dates pass, and a start after the
		// end stops with a toast.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

		if (start.length() == 0)
			Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
		else if (end.length() == 0)
			Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
		else if (!Utils.chkUIDateIsValid(start)) {
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
			etStartDate.requestFocus();
		} else if (!Utils.chkUIDateIsValid(end)) {
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
			etEndDate.requestFocus();
		} else {
			try {
				if (format.parse(start).compareTo(format.parse(end)) > 0)
					Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
				else {
					resetAll();

					// With school id 7 the path starts transaction/revenue?school_id=7. It then
					// always gains start_date and end_date from Utils.getFormatDateAPI, optionally
					// a branch_id, cash_accrual=cash or accrual, and optionally created_by and
					// bank_account_id.
					String pathparam = "transaction/revenue?school_id=" + pref.getSchoolId();

					boolean branch_identifier_flag = true;
					if (!listBranch.contains(spBranch.getText().toString())) {
						pathparam += "&start_date=" + Utils.getFormatDateAPI(start) + "&end_date=" + Utils.getFormatDateAPI(end);
					} else {
						// A matched branch adds its numeric branch_id and clears the flag, so the
						// employee branch list is not appended below.
						int branchId = Integer.parseInt(listofBranch.get(selectBranch).get("Branch_Identifier"));
						pathparam += "&start_date=" + Utils.getFormatDateAPI(start) + "&end_date=" + Utils.getFormatDateAPI(end) + "&branch_id=" + branchId;
						branch_identifier_flag = false;
					}

				if (rbAccrual.isChecked()) {
					pathparam += "&cash_accrual=accrual";
				} else {
					pathparam += "&cash_accrual=cash";
				}
				// Creator and account filters are added only for exact name matches. While the
				// creator request is still pending, listCreatedBy is empty and no created_by is
				// sent.
				if (listCreatedBy.contains(spnCreatedBy.getText().toString())) {
					String createdby = listOfCreatedBy.get(selectCreatedBy).get("Created_By");
					pathparam += "&created_by=" + createdby;
				}
				if (listFinAccount.contains(spnFinancialAccount.getText().toString())) {
					int account_id = Integer.parseInt(listOfBankAccount.get(selectFinAccount).get("School_Bank_Account_Identifier"));
					pathparam += "&bank_account_id=" + account_id;
				}
				// without a selected branch, restrict to the employee's branches unless all are allowed
				String url = Constant.URL + pathparam + ((branch_identifier_flag && !SchoolBranch.hasAllBranches) ? "&" + "branch_identifiers=" + SchoolBranch.getEmployeeBranchId() : "");
					HashMap<String, String> postDataParams = new HashMap<>();
					postDataParams.put("url", url);
					// After a successful parse the amount option is checked; this fires the
					// segmented listener, and so a second amount chart build, only when percentage
					// was active.
					new ParseController(getActivity(), ParseController.HttpMethod.GET, postDataParams, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
						@Override
						public void onSuccess(String response) {
							chkResponse(response);
							rbAmount.setChecked(true);
						}

						@Override
						public void onFailed(String message) {
							Utils.showToast(getActivity(), message);
						}
					});
				}
			} catch (Exception e) {
				// Date parse errors are only printed.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs setBranchSpinner and prints any exception instead of letting it escape.
	 */
	private void checkResponse(int index, String resp) {
		try {
			setBranchSpinner();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the branch row only when branches exist. When there is exactly one, its name is filled
	 * in, so getData then sends its branch_id.
	 */
	private void setBranchSpinner() {
		if(listofBranch != null && listofBranch.size() != 0) {
			relBranch.setVisibility(View.VISIBLE);

			if (listBranch.size() == 1)
				spBranch.setText(listBranch.get(0));
		}
	}

	/**
	 * Empties the result list, the derived sets and map, the views, totals and exportArray, so
	 * nothing from an earlier query carries into the next one.
	 */
	void resetAll(){
		llviewofType.removeAllViews();
		listofTransactions.clear();
		linearLayout.removeAllViews();
		pie.setImageBitmap(null);
		setofType.clear();
		amtKeys.clear();
		mapOfSummaryReport.clear();
		exportArray = null;
		totalAmount = 0.0;
		tvtotalrevenue.setText("");
		tvTotalTrans.setText("");
	}

	/**
	 * Each top-level transaction holds General_Ledger_Line_Items, and each line item becomes one
	 * Transaction that copies transaction-level fields such as account, names, classroom, creators
	 * and currency rates next to its own amount, status and dates. An empty array shows the
	 * no-record toast. Any parse error shows the raw response as a toast and leaves whatever was
	 * added unrendered.
	 */
	public void chkResponse(String resp) {
		try {
			JSONArray array = new JSONArray(resp);
			if (array.length() > 0) {
				resetAll();
				// Both amount keys are registered for changeTransList to use when the currency
				// changes.
				amtKeys.add("GL_Item_Amount");
				amtKeys.add("GL_Item_Amount_Balance");

				for (int i = 0; i < array.length(); i++) {
					JSONObject j = array.getJSONObject(i);
					// getJSONArray throws when the key is absent, which sends the whole parse into
					// the catch.
					JSONArray item = j.getJSONArray("General_Ledger_Line_Items");
					if (item != null && item.length() > 0) {

						for (int j1 = 0; j1 < item.length(); j1++) {
							JSONObject obj = item.getJSONObject(j1);
							String name = obj.optString("GL_Item_Name");
							// The amount passes through convertNullToZerp before parsing; text
							// that Double.valueOf cannot read throws and ends the parse.
							String strAmount = obj.getString("GL_Item_Amount");
							strAmount = convertNullToZerp(strAmount);
							double amount = Double.valueOf(strAmount);
							// Each line item's name joins the set of chart groups.
							setofType.add(name);
							String status = obj.optString("Bill_Line_Item_Status");
							String currencySymbol = obj.optString("Currency_Short_Symbol");

							Transaction trans = new Transaction();
							trans.setAccountId(j.getString("School_Bank_Account_Identifier"));
							trans.setId(Integer.parseInt(obj.getString("General_Ledger_Identifier")));
							trans.setTransactiontype(j.getString("Trasaction_Type"));
							trans.setTransactionAccountName(name);
							trans.setCreateddate(obj.getString("Created_Datetime"));
							trans.setUpdatedDate(obj.getString("Updated_Datetime"));
							trans.setStatus(status);
							trans.setAmount(amount);
							trans.setPayer_Payee(obj.optString("Payer_Payee"));
							trans.setItemAmountBalance(convertNullToZerp(obj.optString("GL_Item_Amount_Balance")));
							trans.setCurrencySymbol(currencySymbol);
							trans.setFname(j.getString("First_Name"));
							trans.setLname(j.getString("Last_Name"));
							trans.setClassroom_Name(j.getString("Classroom_Name"));
							trans.setCreatedBy(j.getString("Created_By"));
							trans.setUpdatedBy(j.getString("Updated_By"));
							// Related_Transaction_To falls back to a single space when absent. The
							// other optString fields become empty strings, while every getString
							// field must be present.
							trans.setRelatedFromId(j.optString("Related_Transaction_To", " "));
							trans.setAccountName(obj.getString("Bank_Account_Name"));
							trans.setChequeNumber(obj.getString("Cheque_Number"));
							trans.setPaymentMode(obj.getString("Payment_Mode"));
							trans.setBankAccountNumber(j.getString("Bank_Account_Number"));
							trans.setUrl(j.getString("Bill_Payment_Receipt_S3_URL"));
							trans.setCurrencyID(obj.optString("Currency_Identifier"));
							trans.setBaseCurrencyID(j.optString("Base_Currency_Identifier"));
							trans.setBaseCurrencyRate(j.optString("Base_Currency_Exchange_Rate"));
							trans.setExCurrencyID_1(j.optString("Foreign_Currency_Identifier_1"));
							trans.setExCurrencyRate_1(j.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
							trans.setExCurrencyID_2(j.optString("Foreign_Currency_Identifier_2"));
							trans.setExCurrencyRate_2(j.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
							trans.setExCurrencyID_3(j.optString("Foreign_Currency_Identifier_3"));
							trans.setExCurrencyRate_3(j.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));
							listofTransactions.add(trans);
						}
					}
				}

				// The currency picker goes back to its first entry, and the table and amount chart
				// are drawn from the fresh list.
				spCurrency.setSelection(0);
					setDataToListView();
				generatePieChart();
			} else
				Utils.showToast(getActivity(), getString(R.string.fail_record));
		} catch (Exception e) {
			Utils.showToast(getActivity(), resp);
			e.printStackTrace();
		}
	}
	
	/**
	 * Redraws the table from listofTransactions in its current order and rebuilds exportArray
	 * beside it. Each row's tag is its list index, so rows must be rebuilt after any sort or
	 * conversion.
	 */
	private void setDataToListView() {
		Log.d("listofTransactions ",""+ listofTransactions.size());
		linearLayout.removeAllViews();
		exportArray = null;
		exportArray = new JSONArray();
		if (listofTransactions.size() > 0) {
			tvTotalTrans.setText(getString(R.string.total_trans) + " " + listofTransactions.size());
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// Snapshot for setListofExport, so later reorders of the list do not change it.
			listofDetailExport = new ArrayList<Transaction>(listofTransactions);
			for (int i = 0; i < listofTransactions.size(); i++) {
				final View rowView = inflater.inflate(R.layout.rowschoolexpense, linearLayout, false);
				TextView tvstatus = (TextView) rowView.findViewById(R.id.tvstatus);
				TextView tvdate = (TextView) rowView.findViewById(R.id.tvdate);
				TextView tvamount = (TextView) rowView.findViewById(R.id.tvamount);
				TextView tvTransactionaccountname = (TextView) rowView.findViewById(R.id.tvtranstype);
				Transaction trans = listofTransactions.get(i);
				tvTransactionaccountname.setText(getTextDesk(trans.getTransactionAccountName()));
				double amount = trans.getAmount();
				tvamount.setText(getTextDesk(trans.getCurrencySymbol()) + " " + amount);
				tvdate.setText(Utils.getDateForAPP(getTextDesk(trans.getCreateddate())));
				tvstatus.setText(getTextDesk(trans.getStatus()));
				rowView.setTag(i);
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (pref.getPERMISSION_SCHOOLREVENUEDETAILSPOPUP()) {
							// The tag indexes listofTransactions; it stays valid because every
							// reorder redraws the rows.
							int index = (int) view.getTag();						
							Transaction trans = listofTransactions.get(index);
							originalAmount = trans.getAmount();
							FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
							// Any fragment already tagged dialog is removed in the same
							// transaction so only one detail popup shows, and the back stack entry
							// lets Back close it.
							Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
							if (prev != null) {
								ft.remove(prev);
							}
							ft.addToBackStack(null);
							DialogFragment schooldialog = SchoolRevenueDialogFragment.newInstance();
							// The chosen transaction and its amount are handed over through static
							// fields on the dialog class; request code 110 marks this fragment as
							// the target.
							SchoolRevenueDialogFragment.transaction = trans;
							SchoolRevenueDialogFragment.originalAmount = originalAmount;
							schooldialog.setTargetFragment(SchoolRevenueReportFragment.this, 110);
							schooldialog.show(ft, "dialog");
						} else {
							Utils.showToast(getActivity(), getString(R.string.permissionmsg));
						}
					}
				});
				linearLayout.addView(rowView);
				try {
					JSONObject obj = new JSONObject();
					String symbol = trans.getCurrencySymbol();
					// Paid is the amount minus the remaining balance, so a 500 item with balance
					// 200 exports paid 300 and remaining 200. If the balance text does not parse,
					// the row is still shown but left out of exportArray.
					double paid_exp = trans.getAmount() - Double.parseDouble(trans.getItemAmountBalance());

					double amt1 = Double.parseDouble(trans.getItemAmountBalance());
					String strcreated = Utils.getDateForAPP(trans.getCreateddate());
					String strupdated = Utils.getDateForAPP(trans.getUpdatedDate());
					String createddatetime = Utils.sendDateToApi(strcreated);
					String updateddatetime = Utils.sendDateToApi(strupdated);
					obj.put("Transaction ID", trans.getId());
					obj.put("Revenue Account Name", getText(trans.getTransactionAccountName()));
					// Accrual rows carry total, paid and remaining; cash rows carry the full
					// amount as paid.
					if (rbAccrual.isChecked()) {
						obj.put("Total Bill Amount", trans.getAmount());
						obj.put("Amount Paid", paid_exp);
						obj.put("Amount Remaining", trans.getItemAmountBalance());
					} else {
						obj.put("Amount Paid", trans.getAmount());
					}
					obj.put("Payer Payee", getText(trans.getPayer_Payee()));
					obj.put("Bank Account Name", trans.getAccountName());
					obj.put("Bank Account Number", trans.getBankAccountNumber());
					obj.put("Created by", trans.getCreatedBy());
					obj.put("Created Date", createddatetime);
					obj.put("Updated By", trans.getUpdatedBy());
					obj.put("Updated Date", updateddatetime);
					obj.put("Transaction Type", trans.getTransactiontype());
					obj.put("Currency", symbol);
					obj.put("Cheque Number", getText(trans.getChequeNumber()));
					obj.put("Receipt Link", getText(trans.getUrl()));
					obj.put("Status", trans.getStatus());

					exportArray.put(obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			Utils.showToast(getActivity(), getString(R.string.fail_record));
		}
	}
	
	/**
	 * Posts the per-item totals from the last chart build to utility/export_data for mailing; with
	 * no totals it only shows the export-failure toast.
	 */
	private void setListOFSummaryExport(String email) {
		if (mapOfSummaryReport.size() > 0) {
			try {
				JSONObject ob = new JSONObject();
				ob.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
				ob.put("School_Name", pref.getSchoolName());
				ob.put("School_Email", pref.getSchoolEmail());
				// A blank recipient falls back to the school email.
				if (getText(email).trim().length() > 0) {
					ob.put("Recepient_Email", email);
				} else {
					ob.put("Recepient_Email", pref.getSchoolEmail());
				}

				String title = "School Revenue Summary Report (" + etStartDate.getText().toString() + " - " + etEndDate.getText().toString() + ")";

				ob.put("Report_Name", title);
				JSONArray array = new JSONArray();

				// Items come from a HashSet, so their order in the report is not fixed.
				Set<String> keys = new HashSet<String>(mapOfSummaryReport.keySet());

				for (String key : keys) {
					JSONObject obj1 = new JSONObject();
					obj1.put("Revenue Items", key);
					obj1.put("Total Amount", mapOfSummaryReport.get(key));
					array.put(obj1);
				}
				ob.put("Items", array);

				HashMap<String, String> postDataParam = new HashMap<>();
				postDataParam.put("url", Constant.URL + "utility/export_data");
				postDataParam.put("body", ob.toString());

				new ParseController(getActivity(), ParseController.HttpMethod.POST, postDataParam, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.has("message")) {
								Utils.showToast(getActivity(), jsonObject.getString("message"));
							} else {
								displayMessage(response);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String message) {
						Utils.showToast(getActivity(), message);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else
			Utils.showToast(getActivity(), getString(R.string.fail_export));
	}
	
	/**
	 * Builds the detail export from listofDetailExport, always writing total, paid and remaining
	 * whatever the cash or accrual choice, and posts it the same way as the summary export.
	 */
	private void setListofExport(String email) {
		if (listofDetailExport.size() > 0) {
			try {
				
				JSONObject ob = new JSONObject();
				ob.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
				ob.put("School_Name", pref.getSchoolName());
				ob.put("School_Email", pref.getSchoolEmail());
				if(getText(email).trim().length() > 0) {
					ob.put("Recepient_Email", email);
				} else {
					ob.put("Recepient_Email", pref.getSchoolEmail());
				}
				
				String title = "School Revenue Detail Report (" + etStartDate.getText().toString() + " - " + etEndDate.getText().toString() + ")";

				ob.put("Report_Name", title);
				JSONArray array = new JSONArray();
				for (int k = 0; k < listofDetailExport.size(); k++) {
					Transaction trans = listofDetailExport.get(k);
					JSONObject obj1 = new JSONObject();
					String symbol = trans.getCurrencySymbol();
					double paid_exp = trans.getAmount() - Double.parseDouble(trans.getItemAmountBalance());
				
					double amt1 = Double.parseDouble(trans.getItemAmountBalance());
					String strcreated = Utils.getDateForAPP(trans.getCreateddate());
					String strupdated = Utils.getDateForAPP(trans.getUpdatedDate());
					String createddatetime = Utils.sendDateToApi(strcreated);
					String updateddatetime = Utils.sendDateToApi(strupdated);
					obj1.put("Transaction ID", trans.getId());
					obj1.put("Revenue Account Name", getText(trans.getTransactionAccountName()));
					obj1.put("Total Bill Amount", trans.getAmount());
					obj1.put("Amount Paid", paid_exp);
					obj1.put("Amount Remaining", trans.getItemAmountBalance());
					obj1.put("Payer Payee", getText(trans.getPayer_Payee()));
					obj1.put("Bank Account Name", trans.getAccountName());
					obj1.put("Bank Account Number", trans.getBankAccountNumber());
					obj1.put("Created by", trans.getCreatedBy());
					obj1.put("Created Date", createddatetime);
					obj1.put("Updated By", trans.getUpdatedBy());
					obj1.put("Updated Date", updateddatetime);
					obj1.put("Transaction Type", trans.getTransactiontype());
					obj1.put("Currency", symbol);
					obj1.put("Cheque Number", getText(trans.getChequeNumber()));
					obj1.put("Receipt Link", getText(trans.getUrl()));
					obj1.put("Status", trans.getStatus());
					array.put(obj1);
				}
				ob.put("Items", array);

				HashMap<String, String> postDataParam = new HashMap<>();
				postDataParam.put("url", Constant.URL + "utility/export_data");
				postDataParam.put("body", ob.toString());

				new ParseController(getActivity(), ParseController.HttpMethod.POST, postDataParam, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.has("message")) {
								Utils.showToast(getActivity(), jsonObject.getString("message"));
							} else {
								displayMessage(response);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String message) {
						Utils.showToast(getActivity(), message);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else
			Utils.showToast(getActivity(), getString(R.string.fail_export));
	}
	
	
	//code for generating chart
	public void generatePieChart() {
		// For each distinct item name, getCountofType sums its amounts into totalTypeAmount and
		// adds them to totalAmount, and the code reads that value right after. Slices hold the
		// item sum cut to int, and the chart total is totalAmount cut to int.
		piedata.clear();
		pie.setImageBitmap(null);
		llviewofType.removeAllViews();
		totalAmount = 0.0;
		tvtotalrevenue.setText("");
		mapOfSummaryReport.clear();
		List<String> list = new ArrayList<String>(setofType);//get unique revenue item names
		String[] colors = getActivity().getResources().getStringArray(R.array.colors1);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < list.size(); i++) {
			String str = list.get(i);
			int count = getCountofType(str);
			int color;
			// Colors follow the set's order. Items past index 18 all reuse the color at index 18,
			// so the color array must reach that index once there are 19 or more items.
			if (i > 18) {
				color = Color.parseColor(colors[18]);
			} else
				color = Color.parseColor(colors[i]);
			PieDetailsItem pieDetailsItem = new PieDetailsItem();
			pieDetailsItem.count = (int) totalTypeAmount;
			pieDetailsItem.color = color;
			piedata.add(pieDetailsItem);
			
			final View rowView = inflater.inflate(R.layout.rowrevenueforitem, llviewofType, false);
			TextView tvamount = (TextView) rowView.findViewById(R.id.tvitemamount);
			TextView tvcolor = (TextView) rowView.findViewById(R.id.tvcolorforitem);
			TextView tvitemname = (TextView) rowView.findViewById(R.id.tvitemname);
			// The pattern ##.00 prints two decimals and drops a zero integer part, so 0.5 shows as
			// .50 and 1234.5 as 1234.50.
			DecimalFormat df = new DecimalFormat("##.00");
			tvamount.setText(df.format(totalTypeAmount));
			tvitemname.setText(str);
			tvcolor.setBackgroundColor(color);
			llviewofType.addView(rowView);
			
			
		}
		// The chart view is never attached to the layout; it is sized by hand, drawn onto a
		// 200x200 bitmap, and that bitmap is shown in the pie image.
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		PieChart chart = new PieChart(getActivity());
		chart.setLayoutParams(new ViewGroup.LayoutParams(200, 200));

		chart.setGeometry(200, 200, 2, 2, 2, 2, R.animator.design_appbar_state_list_animator);
		chart.setSkinparams(getResources().getColor(android.R.color.transparent));
		chart.setData(piedata, (int) totalAmount);
		chart.invalidate();
		Canvas canvas = new Canvas(bitmap);
		chart.draw(canvas);
		
		pie.setImageBitmap(bitmap);

		DecimalFormat df = new DecimalFormat("##.00");
		tvtotalrevenue.setText(getString(R.string.total_amount)+": " +df.format(totalAmount));
	
	}
	
	/**
	 * A first pass sums all matching amounts into totalAmount2, then each item's share is
	 * totalTypeAmount / totalAmount2 * 100. Slices keep the share cut to int, and the chart total
	 * is the sum of those cut shares, so shares of 33.3 and 66.7 give slices 33 and 66 out of 99.
	 */
	public void generatePieChartPercentage() {
		piedata1.clear();
		pie.setImageBitmap(null);
		llviewofType.removeAllViews();
		totalAmount = 0.0;
		tvtotalrevenue.setText("");
		totalAmount2 = 0.0;
		mapOfSummaryReport.clear();
		List<String> list = new ArrayList<String>(setofType);//get unique revenue item names
		// Each getTotalAmount call adds only this item's amounts, so after the loop totalAmount2
		// holds the grand total; the returned value is not needed.
		for(int i = 0; i < list.size(); i++){
			String str = list.get(i);
			double count = getTotalAmount(str);
		}
		
		String[] colors = getActivity().getResources().getStringArray(R.array.colors1);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		int total = 0;
		for (int i = 0; i < list.size(); i++) {
			String str = list.get(i);
			// Called for its side effects: it sets totalTypeAmount for this item and refreshes the
			// summary map.
			int count = getCountofType(str);
			int color;
			if (i > 18) {
				color = Color.parseColor(colors[18]);
			} else
				color = Color.parseColor(colors[i]);
			
			double percentage = (totalTypeAmount/totalAmount2) * 100;
			PieDetailsItem pieDetailsItem = new PieDetailsItem();
			pieDetailsItem.count =  (int)percentage;
			total += pieDetailsItem.count;
			pieDetailsItem.color = color;
			piedata1.add(pieDetailsItem);
			
			final View rowView = inflater.inflate(R.layout.rowrevenueforitem, llviewofType, false);
			TextView tvamount = (TextView) rowView.findViewById(R.id.tvitemamount);
			TextView tvcolor = (TextView) rowView.findViewById(R.id.tvcolorforitem);
			TextView tvitemname = (TextView) rowView.findViewById(R.id.tvitemname);
			// The pattern 0.#### shows up to four decimals without trailing zeros, so 33.33333
			// shows as 33.3333 %.
			DecimalFormat df = new DecimalFormat("0.####");
			
			tvamount.setText(df.format(percentage) + " %");
			tvitemname.setText(str);
			tvcolor.setBackgroundColor(color);
			llviewofType.addView(rowView);
			
			
		}
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		PieChart chart = new PieChart(getActivity());
		chart.setLayoutParams(new ViewGroup.LayoutParams(200, 200));

		chart.setGeometry(200, 200, 2, 2, 2, 2, R.animator.design_appbar_state_list_animator);
		chart.setSkinparams(getResources().getColor(android.R.color.transparent));
		chart.setData(piedata1, total);
		chart.invalidate();
		Canvas canvas = new Canvas(bitmap);
		chart.draw(canvas);
		
		pie.setImageBitmap(bitmap);

		DecimalFormat df = new DecimalFormat("##.00");
		// The total line shows the grand total from the first pass, not a percentage.
		tvtotalrevenue.setText(getString(R.string.total_amount)+": " +df.format(totalAmount2));
	
	}
	
	
	/**
	 * Sums the amounts of transactions whose item name matches, ignoring case, into
	 * totalTypeAmount, stores that sum in mapOfSummaryReport and adds it to totalAmount, then
	 * returns how many matched. Callers must read totalTypeAmount before the next call resets it.
	 */
	private int getCountofType(String str) {
		int count = 0;
		totalTypeAmount = 0;
		for (Transaction expense : listofTransactions) {
			if (expense.getTransactionAccountName().equalsIgnoreCase(str)) {
				count++;
				totalTypeAmount = totalTypeAmount + expense.getAmount();
			}
		}

		mapOfSummaryReport.put(str, String.valueOf(totalTypeAmount));
		totalAmount += totalTypeAmount;
		return count;
	}

	/**
	 * Adds matching amounts onto totalAmount2 without resetting it, so the caller must zero
	 * totalAmount2 before a round of calls.
	 */
	private double getTotalAmount(String str){
		for (Transaction trans : listofTransactions) {
			if (trans.getTransactionAccountName().equalsIgnoreCase(str)) {
				totalAmount2 = totalAmount2 + trans.getAmount();
			}
		}
		return totalAmount2;
	}

	/**
	 * Fills listTerm in the same order as listOfSchoolTerm. On a pick it copies that term's begin
	 * and end dates into the date fields, looked up by the picked text, so duplicate term names
	 * resolve to the first.
	 */
	private void setSpSchoolTerm() {
		listTerm.clear();
		if(listOfSchoolTerm != null && listOfSchoolTerm.size() != 0){
			for (HashMap<String, String> temp:listOfSchoolTerm) {
				listTerm.add(temp.get("Term_Name"));
			}
			spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					int selectPos = listTerm.indexOf(spSchoolTerm.getText().toString());
					String start = listOfSchoolTerm.get(selectPos).get("Begin_Date");
					String end = listOfSchoolTerm.get(selectPos).get("End_Date");
					String formattedStart = Utils.getDateForAPP(start);
					String formattedEnd = Utils.getDateForAPP(end);
					etStartDate.setText(formattedStart);
					etEndDate.setText(formattedEnd);
				}
			});
		}
	}
	
	/**
	 * GL_Item_Name sorts by item name and Bill_Line_Item_Status by status; any other field
	 * compares empty strings, and the stable sort then keeps the current order.
	 */
	private void sortStringData(final String strField) {
		Collections.sort(listofTransactions, new Comparator<Transaction>() {
			@Override
			public int compare(Transaction lhs, Transaction rhs) {
				String str1 = "", str2 = "";
				if(strField.equalsIgnoreCase("GL_Item_Name")){
					str1 = lhs.getTransactionAccountName();
					str2 = rhs.getTransactionAccountName();
				}else if(strField.equalsIgnoreCase("Bill_Line_Item_Status")){
					str1 = lhs.getStatus();
					str2 = rhs.getStatus();
				}
				return Utils.sortString(str1,str2,asc_desc);
			}
		});
	}

	/**
	 * Compares amounts as doubles in the shared direction, after turning each into text, passing
	 * it through convertNullToZerp and parsing it back.
	 */
	private void sortNumber(String field) {
		Collections.sort(listofTransactions, new Comparator<Transaction>() {
			@Override
			public int compare(Transaction lhs, Transaction rhs) {

				String strAA = String.valueOf(lhs.getAmount());
				String strBB = String.valueOf(rhs.getAmount());
				strAA = convertNullToZerp(strAA);
				strBB = convertNullToZerp(strBB);
				double amt1 = Double.valueOf(strAA);
				double amt2 = Double.valueOf(strBB);
				return Utils.sortDouble(amt1, amt2,asc_desc);
			}
		});
	}

	/**
	 * Opens a date picker that writes into the start field only when the clicked view is the start
	 * icon.
	 */
	private View.OnClickListener mShowStartDateDialog = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			PastDatePickerDialog newFragment = new PastDatePickerDialog();
			if (v.getId() == R.id.imgstartdate)
				newFragment.setEditTextToDisplay(etStartDate);
			newFragment.show(getChildFragmentManager(), null);
		}
	};

	/**
	 * Same as the start picker, bound to the end field only when the end icon was clicked.
	 */
	private View.OnClickListener mShowEndDateDialog = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			PastDatePickerDialog newFragment = new PastDatePickerDialog();
			if (v.getId() == R.id.imgenddate)
				newFragment.setEditTextToDisplay(etEndDate);
			newFragment.show(getChildFragmentManager(), null);
		}
	};

	/** View.OnClickListener to sort the list **/
	private View.OnClickListener sortListner = new View.OnClickListener() {
		// Does nothing until results exist. Direction flips on every click, even when switching
		// column; then the list is sorted in place and the table redrawn, while the chart and
		// totals stay as they are because they do not depend on order.
		@Override
		public void onClick(View v) {
			if (listofTransactions.size() > 0) {
				asc_desc = !asc_desc;
				switch (v.getId()) {
				case R.id.tvtype:
					sortStringData("GL_Item_Name");
					break;
				case R.id.tvamount:
					sortNumber("Amount");
					break;
				case R.id.tvstatus:
					sortStringData("Bill_Line_Item_Status");
					break;
				case R.id.tvdate:
					Collections.sort(listofTransactions, new Comparator<Transaction>() {
						@Override
						public int compare(Transaction lhs, Transaction rhs) {
							// Dates are compared after Utils.getDateForAPP reformats them.
							String string1 = Utils.getDateForAPP(lhs.getCreateddate());
							String string2 = Utils.getDateForAPP(rhs.getCreateddate());
							return Utils.sortDate(string1, string2, asc_desc);
						}
					});
					break;
				default:
					break;
				}
				setDataToListView();
			}
		}
	};

	/**
	 * Rebuilds bank accounts from the cached JSON, and accountLabel, which receives the labels
	 * built so far, makes each display label. A missing key stops the loop before any label is
	 * built, leaving the account picker empty.
	 */
	private void getBankAccounts() {
		listFinAccount.clear();
		listOfBankAccount.clear();
		try {
			JSONArray array = new JSONArray(pref.getBankAccountCache());
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject obj = array.getJSONObject(i);
				map.put("School_Bank_Account_Identifier", obj.getString("School_Bank_Account_Identifier"));
				map.put("Bank_Account_Name", obj.getString("Bank_Account_Name"));
				map.put("Mobile_Money_Number", obj.getString("Mobile_Money_Number"));
				map.put("Bank_Name", obj.getString("Bank_Name"));
				listOfBankAccount.add(map);
			}
			if (listOfBankAccount.size() > 0) {
				for (HashMap<String, String> account : listOfBankAccount) {
					listFinAccount.add(accountLabel(listFinAccount, account));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the people who created financial records; the list fills when the reply arrives,
	 * replies after the fragment is detached are dropped by the isAdded check, and failures are
	 * ignored.
	 */
	private void getCreatedBy() {
		listCreatedBy.clear();
		HashMap<String, String> postParam = new HashMap<>();
		postParam.put("url", Constant.URL + "school/financial_createdby?school_id=" + pref.getSchoolId());

		new ParseController(getActivity(), ParseController.HttpMethod.GET, postParam, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String response) {
				if (isAdded()) {
					listOfCreatedBy.clear();
					try {
						JSONArray jsonArray = new JSONArray(response);
						if (jsonArray.length() > 0) {
							for (int j = 0; j < jsonArray.length(); j++) {
								JSONObject obj = jsonArray.getJSONObject(j);
								HashMap<String, String> map = new HashMap();
								map.put("Created_By", obj.getString("Created_By"));
								map.put("User_Identifier", obj.getString("User_Identifier"));
								map.put("Person_Identifier", obj.getString("Person_Identifier"));
								map.put("Frist_Name", obj.getString("Frist_Name"));
								map.put("Middle_Name", obj.getString("Middle_Name"));
								map.put("Last_Name", obj.getString("Last_Name"));
								listOfCreatedBy.add(map);
							}
						}
						if (listOfCreatedBy.size() > 0) {
							for (HashMap<String, String> hashMap : listOfCreatedBy) {
								// The display name joins first, middle and last with spaces, and
								// its position matches its record in listOfCreatedBy.
								String name = hashMap.get("Frist_Name") + " " + getText(hashMap.get("Middle_Name")) + " " + hashMap.get("Last_Name");
								listCreatedBy.add(name);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailed(String message) {

			}
		});
	}

	/**
	 * When both dates were passed as arguments, they replace the current-term dates and the report
	 * runs at once.
	 */
	private void linkFromUIs(){
		Bundle bundle = getArguments();
		if(bundle != null) {
			if (bundle.containsKey("Start_Date") && bundle.containsKey("End_Date")) {
				etStartDate.setText(bundle.getString("Start_Date"));
				etEndDate.setText(bundle.getString("End_Date"));
				getData();
			}
		}

	}
}
