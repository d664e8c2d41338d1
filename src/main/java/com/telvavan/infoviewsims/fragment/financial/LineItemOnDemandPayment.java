/*
 * Builds on-demand payment bills for the students of one classroom and posts one transaction per
 * selected student. When the view is created, the dropdowns are filled from cached JSON in
 * UserPreference (classrooms, currencies, invoice items, bank accounts), from the SchoolBranch and
 * SchoolTerm static lists, and from a server call for revenue account types. Picking a classroom
 * loads its students into listofStudent, a list of string maps that setData renders as rows. Row
 * checkboxes and fields write back into those maps, and changeTotalAmount sums the selected
 * amounts. sendData checks the form and sends one POST per selected student with a non-blank
 * amount, and only the response for the last of those resets the form.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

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

/**
 * Fragment whose state is held almost entirely in parallel lists: a list of maps for each kind of
 * record, a list of display strings in the same order, and an int index field pointing into both.
 */
public class LineItemOnDemandPayment extends BaseFragment {

	private EditText etDueDate, etComment, etPayerName, etMobileNo,
			etChequeNumber;
	private AutoCompleteTextView spnMobileNo, spnModeOfPayment, spnCurrency,
			spnClassRoom, spnSchoolInvoice, spnBankAccount,
			spnRevenueAccountType, spBranch, spSchoolTerm;

	/**
	 * Currency records from the cache. After setSpCurrency runs, element 0 is a placeholder with
	 * identifier "0", so currencyIndex 0 means no currency has been chosen.
	 */
	private List<HashMap<String, String>> listofCurrency = new ArrayList<HashMap<String, String>>();
	/**
	 * Each student map holds the identifier, name parts, "isselected" as "true" or "false", and
	 * the raw "amount" and "details" text typed into its row. listofClassRoom is the
	 * branch-filtered view of masterListOfClasses and is kept in the same order as listClassroom.
	 */
	private ArrayList<HashMap<String, String>> listofStudent = new ArrayList<HashMap<String, String>>(),
			listofClassRoom = new ArrayList<HashMap<String, String>>(),
			masterListOfClasses = new ArrayList<HashMap<String, String>>(),
			listOfBankAccount = new ArrayList<HashMap<String, String>>();

	/**
	 * Invoice item records. Once setInvoiceSpinner runs, element 0 is a placeholder with an empty
	 * Default_Amount, so schoolInvoiceIndex 0 means no item.
	 */
	private List<HashMap<String, String>> listofInvoice = new ArrayList<HashMap<String, String>>();
	/**
	 * listOfAccountType is filled from the server response. The branch and term maps are copies of
	 * the static SchoolBranch and SchoolTerm lists, and they line up by index with listBranch and
	 * listSchoolTerm.
	 */
	private ArrayList<HashMap<String, String>> listOfAccountType = new ArrayList<HashMap<String, String>>(),
			listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch),
			listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);

	/**
	 * Display strings paired by index with listofClassRoom, listOfBranch and listOfSchoolTerm.
	 * listClassroom is handed to setDropdownFilter before it has any content, and from then on it
	 * is only cleared and refilled in place, never reassigned.
	 */
	private List<String> listClassroom = new ArrayList<String>(),
			listBranch = new ArrayList<>(SchoolBranch.listBranch),
			listSchoolTerm = new ArrayList<>();

	private LinearLayout layoutforItems;
	private TextView tvTotalAmount;
	/**
	 * Sum of the parsed amounts of the selected students, recomputed by changeTotalAmount.
	 * sendData refuses to submit while it is zero or less.
	 */
	private double totalAmount = 0.00;

	private CheckBox chkSendNotification, chkAllStudent;

	private UserPreference pref;
	private boolean isCalling = false;
	private String strNextTermDate = "";

	/**
	 * isCheck2 records whether the user confirmed sending bill notifications in the dialog. Each
	 * click on the checkbox uses it to decide between unchecking and asking again.
	 */
	private boolean isCheck2 = false, isLastIndex = false;
	/**
	 * Selection state for the dropdowns. 0 means nothing chosen for the lists that carry a
	 * placeholder at 0. bankAccountIndex starts at -1 because the bank list has no placeholder.
	 * glAccountIdentifier holds the chosen account's identifier itself, not a position.
	 */
	private int glAccountIdentifier = 0, currencyIndex = 0,
			schoolInvoiceIndex = 0, mobileNoIndex = 0, bankAccountIndex = -1,
			revenueAccountTypeIndex = 0;

	/**
	 * Resource string arrays. Element 0 of the currency, invoice, bank account and revenue arrays
	 * serves both as the placeholder label and as the toast sendData shows when that field is
	 * missing.
	 */
	private String[] strPaymentMode, strClass, strCurrency, strSchoolInvoice,
			strBankAccount, strRevenueAccountType;

	private ImageView imgClassroom, imgCurrency, imgSchoolInvoice,
			imgBankAccount, imgModeOfPayment, imgRevenueAccountType,
			imgMobileNo;

	/**
	 * Creates the fragment and attaches the given argument bundle to it.
	 */
	public static LineItemOnDemandPayment newInstance(Bundle args) {
		LineItemOnDemandPayment frag = new LineItemOnDemandPayment();
		frag.setArguments(args);

		return frag;
	}

	/**
	 * Inflates the form and fills it. pref has to exist before initUI, which reads the branch
	 * cache and the permissions. initUI has to run before the loaders, since they write into the
	 * views it binds.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lineitemondemandpayment, container,
				false);

		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.line_item_ondemand));
		initUI(v);
		setBranch();

		// Each loader here reads cached data synchronously except getSubAccountID, which fills the
		// revenue account dropdown later, when its request completes.
		getClassroom();
		getCurrency();
		getSchoolInvoiceList();
		setTerm();
		getSubAccountID();
		getBankAccounts();

		return v;
	}

	/**
	 * Binds every view, wires the static dropdowns, and attaches the listeners for submit,
	 * notification, select-all and payment mode.
	 */
	private void initUI(View v) {
		etDueDate = (EditText) v.findViewById(R.id.etduedate);
		etComment = (EditText) v.findViewById(R.id.etcomment);
		etPayerName = (EditText) v.findViewById(R.id.etpayername);
		etMobileNo = (EditText) v.findViewById(R.id.etmobile);
		etChequeNumber = (EditText) v.findViewById(R.id.etcheque);

		spnMobileNo = (AutoCompleteTextView) v.findViewById(R.id.spmobileno);
		spnModeOfPayment = (AutoCompleteTextView) v
				.findViewById(R.id.spmodeofpayment);
		spnCurrency = (AutoCompleteTextView) v.findViewById(R.id.spcurrency);
		spnClassRoom = (AutoCompleteTextView) v.findViewById(R.id.spclassroom);
		spnSchoolInvoice = (AutoCompleteTextView) v
				.findViewById(R.id.spschoolinvoice);
		spnBankAccount = (AutoCompleteTextView) v
				.findViewById(R.id.spnbankaccount);
		spnRevenueAccountType = (AutoCompleteTextView) v
				.findViewById(R.id.sprevenueaccounttype);
		spBranch = (AutoCompleteTextView) v.findViewById(R.id.spbranch);
		spSchoolTerm = (AutoCompleteTextView) v.findViewById(R.id.spschoolterm);

		strPaymentMode = getResources().getStringArray(
				R.array.selectmodeofpayment);
		imgClassroom = (ImageView) v.findViewById(R.id.imgclassroom);
		imgCurrency = (ImageView) v.findViewById(R.id.imgcurrency);
		imgSchoolInvoice = (ImageView) v.findViewById(R.id.imgschoolinvoice);
		imgBankAccount = (ImageView) v.findViewById(R.id.imgbankaccount);
		imgModeOfPayment = (ImageView) v.findViewById(R.id.imgmodeofpayment);
		imgRevenueAccountType = (ImageView) v
				.findViewById(R.id.imgrevenueaccounttype);
		imgMobileNo = (ImageView) v.findViewById(R.id.imgmobileno);
		ImageView imgBranch = (ImageView) v.findViewById(R.id.imgbranch), imgSchoolTerm = (ImageView) v
				.findViewById(R.id.imgschoolterm);

		// The classroom and term lists are still empty at this point. getClassroom and setTerm
		// fill these same list objects later.
		setDropdownFilter(spnClassRoom, imgClassroom, listClassroom);
		setDropdownFilter2(spnModeOfPayment, imgModeOfPayment, strPaymentMode);
		setDropdownFilter(spnMobileNo, imgMobileNo, listofCountryName);
		setDropdownFilter(spBranch, imgBranch, listBranch);
		setDropdownFilter(spSchoolTerm, imgSchoolTerm, listSchoolTerm);

		// The branch row is shown only when the branch cache holds non-blank text.
		if (pref.getBranchCache().trim().length() > 0) {
			v.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);
		}

		tvTotalAmount = (TextView) v.findViewById(R.id.tvtotalamount);
		chkSendNotification = (CheckBox) v
				.findViewById(R.id.chksendnotification);
		chkAllStudent = (CheckBox) v.findViewById(R.id.chkallstudents);
		layoutforItems = (LinearLayout) v.findViewById(R.id.layoutforitems);

		strClass = getResources().getStringArray(R.array.classroom);
		strCurrency = getResources().getStringArray(R.array.currency);
		strSchoolInvoice = getResources()
				.getStringArray(R.array.schoolinvoice);
		strBankAccount = getResources().getStringArray(
				R.array.selectaccounttype);
		strRevenueAccountType = getResources().getStringArray(
				R.array.revenue_account_type);

		ImageView imgDueDate = (ImageView) v.findViewById(R.id.imgduedate);

		/* Set Due date date permission */
		if (!pref.getPERMISSION_ONDEMANDDATEPICKER()) {
			// Without the date picker permission, the due date is fixed to today, and both the
			// field and its picker icon are disabled.
			imgDueDate.setEnabled(false);
			etDueDate.setEnabled(false);
			etDueDate.setText(Utils.getCurrentDateUI());
		}

		spnMobileNo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Stores the position of the typed text in the country list, which is -1 if the
				// text matches no entry. sendData adds a country code prefix only for a positive
				// index.
				mobileNoIndex = listofCountryName
						.indexOf(spnMobileNo.getText().toString());
			}
		});
		imgDueDate.setOnClickListener(mShowDatePickerDueDate);
		v.findViewById(R.id.btnsubmit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no students loaded, submit stops here, before any of the checks in
						// sendData.
						if (listofStudent.size() == 0) {
							Utils.showToast(getActivity(),
									getString(R.string.select_onestudent));
						} else {
							sendData();
						}
					}
				});
		// A click has already flipped the checkbox by the time this runs, so each branch sets the
		// checked state explicitly. If the user has already confirmed, the click turns
		// notifications off. Otherwise a dialog that cannot be cancelled makes the user pick yes
		// or no.
		chkSendNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Set When Send Notification Permission True */
				if (pref.getPERMISSION_SENDBILLNOTIFICATION()) {
					if (isCheck2) {
						chkSendNotification.setChecked(false);
						isCheck2 = false;
					} else {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								getActivity());
						alertDialog.setTitle(getString(R.string.notification));
						alertDialog.setMessage(getString(R.string.pushmessage_bills));
						alertDialog.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										chkSendNotification.setChecked(true);
										isCheck2 = true;
									}
								});
						alertDialog.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										chkSendNotification.setChecked(false);
										isCheck2 = false;
									}
								});
						alertDialog.setCancelable(false);
						alertDialog.show();
					}
				} else {
					// Without the send-notification permission, the box is forced off on every
					// click.
					chkSendNotification.setChecked(false);
					Utils.showToast(getActivity(),
							getString(R.string.permissionmsg));
					isCheck2 = false;
				}
			}
		});
		chkAllStudent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Select-all writes the same "isselected" value into every student map, then
				// rebuilds the rows and the total. If there are no students, the checkbox reverts
				// to unchecked.
				if (listofStudent.size() > 0) {
					if (chkAllStudent.isChecked()) {
						for (int i = 0; i < listofStudent.size(); i++) {
							HashMap<String, String> mapStudent = listofStudent
									.get(i);
							mapStudent.put("isselected", "true");
							listofStudent.set(i, mapStudent);
						}
					} else {
						for (int i = 0; i < listofStudent.size(); i++) {
							HashMap<String, String> mapStudent = listofStudent
									.get(i);
							mapStudent.put("isselected", "false");
							listofStudent.set(i, mapStudent);
						}
					}
					setData();
					changeTotalAmount();
				} else {
					chkAllStudent.setChecked(false);
				}
			}
		});

		spnModeOfPayment
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// The cheque field is visible only when the chosen mode's text contains
						// "Cheque". Clearing it when hidden keeps a stale number out of
						// Cheque_Number, and keeps the field out of sendData's cheque-number
						// check.
						if (spnModeOfPayment.getText().toString()
								.contains("Cheque")) {
							etChequeNumber.setVisibility(View.VISIBLE);
						} else {
							etChequeNumber.setText("");
							etChequeNumber.setVisibility(View.GONE);
						}

					}
				});
	}

	/**
	 * Runs only if the branch list is non-empty. Picking a branch narrows the classroom list to
	 * that branch, and clearing the branch text restores the full classroom list.
	 */
	private void setBranch() {
		if (listOfBranch.size() > 0) {
			try {
				// The text is set before either listener is attached, so neither handler runs and
				// the classroom list stays unfiltered.
				if (listBranch.size() == 1) {
					spBranch.setText(listBranch.get(0));
				}
				spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {

						String branchName = spBranch.getText().toString();

						if (listBranch.contains(branchName)) {
							// The branch identifier is taken from the map at the same position as
							// the chosen name in listBranch.
							setClassroomBranch(
									listOfBranch.get(listBranch
											.indexOf(branchName)).get(
											"Branch_Identifier"));
						}
					}
				});
				spBranch.addTextChangedListener(new TextWatcher() {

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
						// When the text becomes blank, listofClassRoom is replaced with a fresh
						// copy of the master list and the names are rebuilt in the same order, so
						// the index pairing still holds.
						if (s.toString().trim().length() == 0) {
							listofClassRoom = new ArrayList<>(
									masterListOfClasses);
							listClassroom.clear();
							for (HashMap<String, String> classMap : listofClassRoom) {
								listClassroom.add(classMap.get("Classroom_Name"));
							}
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds the classroom pair in place, keeping only master entries whose Branch_Identifier
	 * equals strBranchId, ignoring case. For example, with master entries for branches "1", "2"
	 * and "1" and strBranchId "1", the first and third entries remain, in master order.
	 */
	private void setClassroomBranch(String strBranchId) {
		listofClassRoom.clear();
		listClassroom.clear();
		String strId = "0";
		for (HashMap<String, String> classMap : masterListOfClasses) {
			strId = classMap.get("Branch_Identifier");
			if (strBranchId.equalsIgnoreCase(strId)) {
				listofClassRoom.add(classMap);
			}
		}
		for (HashMap<String, String> classMap : listofClassRoom) {
			listClassroom.add(classMap.get("Classroom_Name"));
		}
	}

	/**
	 * Reads the classroom cache into masterListOfClasses. getString throws on a missing key, which
	 * ends the loop, but the entries parsed before it are kept.
	 */
	private void getClassroom() {
		try {
			masterListOfClasses.clear();
			listofClassRoom.clear();
			JSONArray array = new JSONArray(pref.getClassroomCache());
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					HashMap<String, String> map = new HashMap<>();
					map.put("Classroom_Name",
							jsonObject.getString("Classroom_Name"));
					map.put("Classroom_Identifier",
							jsonObject.getString("Classroom_Identifier"));
					map.put("Branch_Identifier",
							jsonObject.getString("Branch_Identifier"));
					masterListOfClasses.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block runs even if parsing fails. It applies SchoolBranch.filterBranch
			// to whatever was parsed, then sets up the classroom dropdown.
			masterListOfClasses = new ArrayList<>(
					SchoolBranch.filterBranch(masterListOfClasses));
			setSpClassRoom();
		}
	}

	/**
	 * Sorts the master list by trimmed, lower-cased name and then appends every entry to both
	 * listClassroom and listofClassRoom, so position i in one is position i in the other.
	 * listofClassRoom is not cleared here; getClassroom clears it beforehand.
	 */
	private void setSpClassRoom() {
		listClassroom.clear();
		if (masterListOfClasses != null && masterListOfClasses.size() != 0) {
			Collections.sort(masterListOfClasses,
					new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> lhsMap,
										   HashMap<String, String> rhsMap) {

							return lhsMap.get("Classroom_Name").toLowerCase()
									.trim()
									.compareTo(rhsMap.get("Classroom_Name").toLowerCase()
													.trim()
									);
						}
					});
			for (HashMap<String, String> map : masterListOfClasses) {
				listClassroom.add(map.get("Classroom_Name"));
				listofClassRoom.add(map);
			}
			spnClassRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// The adapter position refers to the filtered suggestions. The code therefore
					// recomputes the position from the chosen text against the full list before
					// reading the classroom identifier.
					if (listClassroom.contains(spnClassRoom.getText()
							.toString())) {
						position = listClassroom.indexOf(spnClassRoom.getText()
								.toString());
						// Without a network connection, the rows and students are cleared instead
						// of loading the classroom.
						if (Utils.isNetworkAvailable(getActivity())) {
							int classRoomIdentifier = Integer
									.parseInt(listofClassRoom.get(position).get(
											"Classroom_Identifier"));
							getStudentsByClassRoom(classRoomIdentifier);
						} else {
							layoutforItems.removeAllViews();
							listofStudent.clear();
						}
					} else {
						layoutforItems.removeAllViews();
						listofStudent.clear();
					}
				}
			});
		}
	}

	/* Loads currencies from the cache and sets the spinner */
	private void getCurrency() {
		// The dropdown is built only if at least one currency was parsed. Otherwise currencyIndex
		// stays 0, and sendData stops with the currency prompt.
		try {
			listofCurrency.clear();
			JSONArray array = new JSONArray(pref.getCurrencyCache());
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					HashMap<String, String> mapCurrency = new HashMap<>();
					JSONObject jsonObject = array.getJSONObject(i);
					mapCurrency.put("Currency_Identifier",
							jsonObject.getString("Currency_Identifier"));
					mapCurrency.put("Currency_Short_Symbol",
							jsonObject.getString("Currency_Short_Symbol"));
					mapCurrency.put("Currency_Name",
							jsonObject.getString("Currency_Name"));
					mapCurrency.put("Country_Name",
							jsonObject.getString("Country_Name"));
					listofCurrency.add(mapCurrency);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (listofCurrency.size() > 0) {
				setSpCurrency();
			}
		}
	}

	/**
	 * Inserts a placeholder at position 0 of both the record list and the label list so that they
	 * stay aligned. For example, cached currencies A and B give labels [placeholder, A, B], and
	 * choosing B sets currencyIndex to 2, which sendData reads as listofCurrency.get(2).
	 */
	private void setSpCurrency() {
		List<String> listCurrency = new ArrayList<>();
		for (HashMap<String, String> temp : listofCurrency) {
			listCurrency.add(temp.get("Currency_Short_Symbol"));
		}
		HashMap<String, String> mapCurrency = new HashMap<>();
		mapCurrency.put("Currency_Identifier", "0");
		mapCurrency.put("Currency_Short_Symbol", "Select Currency");
		listofCurrency.add(0, mapCurrency);
		listCurrency.add(0, strCurrency[0]);

		// Index lookups use this snapshot, whose order matches listofCurrency.
		final List<String> listCurrencyCopy = new ArrayList<>(listCurrency);

		setDropdownFilter(spnCurrency, imgCurrency, listCurrency);
		spnCurrency.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				currencyIndex = listCurrencyCopy.indexOf(spnCurrency.getText()
						.toString());
			}
		});
	}

	/* School Invoice drop down setting. */
	private void getSchoolInvoiceList() {
		// setInvoiceSpinner is called only when the cache has at least one item. With an empty
		// cache, no placeholder is added and schoolInvoiceIndex stays 0, which blocks submit.
		try {
			listofInvoice.clear();
			JSONArray jsonArray = new JSONArray(pref.getbillabeItemsCache());
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, String> mapinvoice = new HashMap<>();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					mapinvoice
							.put("School_Invoice_Item_Identifier",
									jsonObject
											.getString("School_Invoice_Item_Identifier"));
					mapinvoice.put("School_Invoice_Item_Name", jsonObject
							.getString("School_Invoice_Item_Name"));
					mapinvoice.put("School_Invoice_Item_Description",
							jsonObject
									.getString("School_Invoice_Item_Description"));
					mapinvoice.put("Default_Amount",
							jsonObject.getString("Default_Amount"));
					listofInvoice.add(mapinvoice);
				}
				setInvoiceSpinner();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a placeholder with an empty default amount at position 0 of both lists, then wires the
	 * invoice dropdown to copy the chosen item's Default_Amount into every student.
	 */
	private void setInvoiceSpinner() {
		List<String> listschoolInvoice = new ArrayList<>();
		for (HashMap<String, String> temp : listofInvoice) {
			listschoolInvoice.add(temp.get("School_Invoice_Item_Name"));
		}
		HashMap<String, String> maptemp = new HashMap<>();
		maptemp.put("School_Invoice_Item_Identifier", "0");
		maptemp.put("School_Invoice_Item_Name", strSchoolInvoice[0]);
		maptemp.put("School_Invoice_Item_Description", "");
		maptemp.put("Default_Amount", "");
		listofInvoice.add(0, maptemp);
		listschoolInvoice.add(0, strSchoolInvoice[0]);

		final List<String> listSchoolInvoiceCopy = new ArrayList<>(
				listschoolInvoice);

		setDropdownFilter(spnSchoolInvoice, imgSchoolInvoice,
				listschoolInvoice);
		spnSchoolInvoice
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// The trimmed text is matched against the snapshot. Both the placeholder
						// (0) and text that matches nothing (-1) take the branch that blanks every
						// student's amount.
						schoolInvoiceIndex = listSchoolInvoiceCopy
								.indexOf(spnSchoolInvoice.getText().toString()
										.trim());
						if (listofStudent.size() > 0) {
							if (schoolInvoiceIndex > 0) {
								// The item's default amount overwrites the amount of every
								// student, including amounts typed earlier. The rows are then
								// rebuilt so the fields show the new values.
								String amount = listofInvoice.get(
										schoolInvoiceIndex).get("Default_Amount");
								for (int i = 0; i < listofStudent.size(); i++) {
									HashMap<String, String> mapstudent = listofStudent
											.get(i);
									mapstudent.put("amount", amount);
									listofStudent.set(i, mapstudent);
								}
							} else {
								for (int i = 0; i < listofStudent.size(); i++) {
									HashMap<String, String> mapstudent = listofStudent
											.get(i);
									mapstudent.put("amount", "");
									listofStudent.set(i, mapstudent);
								}
							}
							setData();
							changeTotalAmount();
						}
					}
				});
	}

	/* Reads the next term begin date of the current term from the cache */
	private void getSchoolTerm() {
		try {
			JSONArray array = new JSONArray(pref.getTermCache());
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				int currentTermIndicator = Integer.valueOf(jsonObject
						.getString("Current_Term_Indicator"));
				if (currentTermIndicator == 1) {
					strNextTermDate = getText(jsonObject
							.getString("Next_Term_Begin_Date"));
					if (strNextTermDate.trim().length() > 0) {
						strNextTermDate = Utils.getDateForAPP(strNextTermDate);
						strNextTermDate = Utils.sendDateToApi(strNextTermDate);
					}
					Log.w("Next Term", "onSuccess: " + strNextTermDate);
				}
			}
		} catch (Exception e) {
			Utils.showToast(getActivity(), getString(R.string.fail_term));
		}
	}

	/**
	 * Loads the students of one classroom as new maps, each unselected with empty details. If an
	 * invoice item is already chosen, its default amount is prefilled. optString gives "" for a
	 * missing key instead of throwing.
	 */
	private void getStudentsByClassRoom(final int classRoomIdentifier) {
		listofStudent.clear();
		layoutforItems.removeAllViews();
		try {
			JSONArray array = new JSONArray(
					Student.getStudentClassroom(String.valueOf(classRoomIdentifier)));
			if (array != null && array.length() > 0) {
				listofStudent.clear();
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.optJSONObject(i);
					HashMap<String, String> mapstudent = new HashMap<>();
					mapstudent.put("Classroom_Name",
							jsonObject.optString("Classroom_Name"));
					mapstudent.put("Student_Identifier",
							jsonObject.optString("Student_Identifier"));
					mapstudent.put("Frist_Name",
							jsonObject.optString("Frist_Name"));
					mapstudent.put("Last_Name",
							jsonObject.optString("Last_Name"));
					mapstudent.put("Middle_Name",
							jsonObject.optString("Middle_Name"));
					mapstudent.put("isselected", "false");
					if (schoolInvoiceIndex > 0) {
						mapstudent
								.put("amount",
										listofInvoice.get(schoolInvoiceIndex).get(
												"Default_Amount"));
					} else {
						mapstudent.put("amount", "");
					}
					mapstudent.put("details", "");
					listofStudent.add(mapstudent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The rows were already removed at the start, so an empty or failed load leaves the
			// item area blank.
			if (listofStudent.size() > 0) {
				setData();
			}
		}
	}

	/**
	 * Copies the static term list and preselects the term at SchoolTerm.currentTermIndex. A value
	 * of -1 leaves the field empty.
	 */
	private void setTerm() {
		listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
		listSchoolTerm.clear();
		for (HashMap<String, String> map : listOfSchoolTerm) {
			listSchoolTerm.add(map.get("Term_Name"));
		}

		if (SchoolTerm.currentTermIndex > -1) {
			spSchoolTerm.setText(listSchoolTerm
					.get(SchoolTerm.currentTermIndex));
		}
	}

	/**
	 * Rebuilds every student row from the maps. Each row's tag holds its position in
	 * listofStudent, and the listeners read that tag when an event fires to know which map to
	 * update.
	 */
	private void setData() {
		layoutforItems.removeAllViews();
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listofStudent.size(); i++) {
			final View view = inflater.inflate(R.layout.rowlineitemondemand,
					layoutforItems, false);
			view.setTag(i);
			final HashMap<String, String> mapStudent = listofStudent.get(i);
			final CheckBox chkStudent = (CheckBox) view
					.findViewById(R.id.chkbox);
			TextView tvStudentName = (TextView) view
					.findViewById(R.id.tvstudentname);
			final EditText etAmount = (EditText) view
					.findViewById(R.id.etamount);
			final EditText etDetails = (EditText) view
					.findViewById(R.id.etdetails);

			tvStudentName.setText(mapStudent.get("Frist_Name")
					+ " "
					+ getText(mapStudent.get("Middle_Name"))
					+ " "
					+ mapStudent.get("Last_Name"));
			// These values are set before the text watchers are attached, so filling a row neither
			// writes back to the map nor recomputes the total.
			etAmount.setText(mapStudent.get("amount"));
			etDetails.setText(mapStudent.get("details"));

			// Only "true" changes the checkbox, so any other value leaves the state the row layout
			// was inflated with.
			if (mapStudent.get("isselected").equalsIgnoreCase("true")) {
				chkStudent.setChecked(true);
			}

			chkStudent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) view.getTag();
					HashMap<String, String> mapStudent = listofStudent
							.get(index);
					if (chkStudent.isChecked()) {
						mapStudent.put("isselected", "true");
						listofStudent.set(index, mapStudent);
					} else {
						mapStudent.put("isselected", "false");
						listofStudent.set(index, mapStudent);
						// Unchecking a single row also clears select-all. Checking a row never
						// sets select-all again, even when every row ends up checked.
						chkAllStudent.setChecked(false);
					}
					changeTotalAmount();
				}
			});

			etAmount.addTextChangedListener(new TextWatcher() {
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
					HashMap<String, String> mapstudent = listofStudent
							.get(index);
					// The raw text is stored unparsed. changeTotalAmount and sendData parse it
					// later.
					mapstudent.put("amount", s.toString());
					listofStudent.set(index, mapstudent);
					changeTotalAmount();
				}
			});

			etDetails.addTextChangedListener(new TextWatcher() {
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
					HashMap<String, String> mapstudent = listofStudent
							.get(index);
					mapstudent.put("details", s.toString());
					listofStudent.set(index, mapstudent);
				}
			});
			layoutforItems.addView(view);
		}
	}

	/**
	 * Adds up the amounts of the selected rows, skipping null or blank ones, and shows the result
	 * formatted with US grouping. For example, selected amounts "1000" and "250.5" plus an
	 * unselected "40" give 1250.5, shown as "1,250.5".
	 */
	private void changeTotalAmount() {
		try {
			totalAmount = 0;
			for (HashMap<String, String> map : listofStudent) {
				if (map.get("isselected").equalsIgnoreCase("true")) {
					String strAmount = map.get("amount");
					if (strAmount != null && strAmount.length() > 0) {
						if (map.get("amount").trim().length() > 0) {
							// Text that is not a number makes new Double throw. The catch then
							// leaves totalAmount at the partial sum so far, and the label keeps
							// its previous text.
							Double amount = new Double(map.get("amount"));
							totalAmount = totalAmount + amount;
						}
					}
				}
			}
			String strAmount = NumberFormat.getNumberInstance(Locale.US).format(totalAmount);
			tvTotalAmount.setText(getString(R.string.total_amount) + ": "
					+ strAmount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the fields in a fixed order and shows a toast for the first one that fails, sending
	 * nothing. Once every check passes, it builds one JSON body shared by all students and posts a
	 * copy of it per student.
	 */
	private void sendData() {

		String strDueDate = etDueDate.getText().toString().trim(),
				strPayerName = etPayerName.getText().toString().trim(),
				strSchoolTerm = spSchoolTerm.getText().toString();

		// A branch is required only when SchoolBranch.hasAllBranches is false.
		if (!SchoolBranch.hasAllBranches && !listBranch.contains(spBranch.getText().toString())) {
			Utils.showToast(getActivity(), getString(R.string.select_branch));
		} else if (!listSchoolTerm.contains(strSchoolTerm)) {
			Utils.showToast(getActivity(), getString(R.string.select_school_term));
			spSchoolTerm.requestFocus();
		} else if (strPayerName.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.no_payername));
		} else if (spnModeOfPayment.getText().toString()
				.equalsIgnoreCase(strPaymentMode[0])
				|| spnModeOfPayment.getText().toString().length() == 0) {
			Utils.showToast(getActivity(),
					getString(R.string.select_modeofpayment));
		} else if (etChequeNumber.getVisibility() == View.VISIBLE
				&& etChequeNumber.getText().toString().trim().length() == 0) {
			Utils.showToast(
					getActivity(),
					getString(R.string.enter) + " "
							+ getString(R.string.cheque_number));
		} else if (bankAccountIndex < 0) {
			Utils.showToast(getActivity(), strBankAccount[0]);
		} else if (currencyIndex == 0) {
			Utils.showToast(getActivity(), strCurrency[0]);
		} else if (strDueDate.length() == 0) {
			Utils.showToast(getActivity(),
					getString(R.string.select) + " "
							+ getString(R.string.billduedate));
		} else if (schoolInvoiceIndex == 0) {
			Utils.showToast(getActivity(), strSchoolInvoice[0]);
		} else if (totalAmount <= 0) {
			Utils.showToast(getActivity(), getString(R.string.bill_less_zero));
		} else if (glAccountIdentifier == 0) {
			Utils.showToast(getActivity(), strRevenueAccountType[0]);
		} else if (!Utils.chkUIDateIsValid(strDueDate)) {
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
			etDueDate.requestFocus();
		} else {
			try {
				String strComment = etComment.getText().toString().trim(), strCurrencyId = listofCurrency
						.get(currencyIndex).get("Currency_Identifier");

				// Position of the classroom text in listClassroom, used to look up the identifier
				// in the paired listofClassRoom.
				int classRoomId = listClassroom.indexOf(spnClassRoom.getText()
						.toString());

				JSONObject inputJson = new JSONObject();

				inputJson.put("Currency_Identifier",
						Integer.parseInt(strCurrencyId));
				inputJson.put("Trasaction_Type", "On Demand Payment");
				inputJson.put("Transaction_Description", strComment);
				inputJson.put("School_Bank_Account_Identifier",
						listOfBankAccount.get(bankAccountIndex).get(
								"School_Bank_Account_Identifier"));
				inputJson.put("Cheque_Number", etChequeNumber.getText()
						.toString());
				inputJson.put("Debit_Credit_Type", "Credit");
				inputJson.put("School_Identifier",
						Integer.parseInt(pref.getSchoolId()));
				inputJson.put("Transaction_Scope", "Classroom");
				inputJson.put(
						"Classroom_Identifier",
						Integer.parseInt(listofClassRoom.get(classRoomId).get(
								"Classroom_Identifier")));
				inputJson.put("Payer_Payee", strPayerName);
				inputJson.put("User_Identifier", pref.getUserId());
				inputJson.put("Created_By", pref.getName());
				inputJson.put("Updated_By", pref.getName());
				inputJson.put("Payment_Mode",
						spnModeOfPayment.getText().toString().trim());

				String strMobileNo = etMobileNo.getText().toString().trim();

				// The mobile number is sent only when entered. It is prefixed with a country code
				// only when a country past position 0 was chosen.
				if (strMobileNo.length() > 0) {
					String countryCode = "";

					if (mobileNoIndex > 0) {
						countryCode = listofCountryCode.get(mobileNoIndex);
					}

					inputJson.put("Payer_Mobile_Phone_Number", countryCode
							+ strMobileNo);
				}

				// Both fields get the due date, converted for the API by Utils.sendDateToApi.
				inputJson.put("Due_Date", Utils.sendDateToApi(strDueDate));
				inputJson.put("Created_Datetime", Utils.sendDateToApi(strDueDate));

				if (chkSendNotification.isChecked()) {
					inputJson.put("Send_Notification", 1);
				} else {
					inputJson.put("Send_Notification", 0);
				}

				inputJson.put("GL_Account_Type_Identifier", glAccountIdentifier);

				// The branch and term identifiers are added only when the field text matches a
				// list entry. They are taken from the map at the same position.
				if (listBranch.contains(spBranch.getText().toString())) {
					int position = listBranch.indexOf(spBranch.getText().toString());
					inputJson.put("Branch_Identifier", listOfBranch.get(position).get("Branch_Identifier"));
				}

				if (listSchoolTerm.contains(strSchoolTerm)) {
					int position = listSchoolTerm.indexOf(strSchoolTerm);
					inputJson.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(position).get("School_Term_Identifier")));
				}

				// selectedList holds the same map objects as listofStudent, in the same order.
				final ArrayList<HashMap<String, String>> selectedList = new ArrayList<HashMap<String, String>>();
				for (HashMap<String, String> map : listofStudent) {
					if (map.get("isselected").equalsIgnoreCase("true")) {
						selectedList.add(map);
					}
				}

				// Scans the selected students before sending anything. It records the last
				// position whose amount is non-blank and parses as a number, and it fails
				// validation if any non-blank amount does not parse. For example, amounts ["100",
				// "", "50"] give lastSent 2, and ["100", "abc"] stop with the amount toast.
				int lastSent = -1;
				boolean validAmounts = true;
				for (int count = 0; count < selectedList.size(); count++) {
					String strAmount = selectedList.get(count).get("amount");
					if (strAmount.trim().length() > 0) {
						try {
							Double.valueOf(strAmount);
							lastSent = count;
						} catch (NumberFormatException e) {
							validAmounts = false;
						}
					}
				}
				final int lastIndex = lastSent;

				if (!validAmounts) {
					Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.amount1));
				} else if (selectedList.size() > 0) {

					isLastIndex = false;
					// The same inputJson is reused for every student. Each pass overwrites Amount,
					// Student_Identifier, Bill_Items and Activity_Log_Data, and toString is called
					// when the request is built, before the next pass changes them, so each
					// request carries exactly one student and one bill item.
					for (int count = 0; count < selectedList.size(); count++) {
						JSONArray studentArray = new JSONArray();
						JSONArray itemsArray = new JSONArray();
						HashMap<String, String> map = selectedList.get(count);
						// Students with a blank amount are skipped here, just as they were skipped
						// when lastIndex was found, so a skipped student can never be the one that
						// resets the form.
						if (map.get("amount").trim().length() > 0) {
							inputJson.put("Amount",
									Double.valueOf(map.get("amount")));
							JSONObject ondemandJson = new JSONObject();
							ondemandJson.put("GL_Item_Name",
									spnSchoolInvoice.getText().toString());
							ondemandJson.put("GL_Item_Amount", new Double(map
									.get("amount")));
							ondemandJson.put("GL_Item_Description",
									map.get("details"));
							ondemandJson
									.put("School_Invoice_Item_Identifier",
											listofInvoice
													.get(schoolInvoiceIndex)
													.get("School_Invoice_Item_Identifier"));
							ondemandJson.put("Currency_Identifier",
									Integer.parseInt(strCurrencyId));
							ondemandJson.put("Payer_Payee", strPayerName);
							studentArray.put(Integer.parseInt(map
									.get("Student_Identifier")));
							itemsArray.put(ondemandJson);
							inputJson.put("Student_Identifier", studentArray);
							inputJson.put("Bill_Items", itemsArray);
							inputJson.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create Bill Item OnDemand Payment"));
							// The loop index is captured so that only the response for the last
							// position that is sent resets the form. Responses for earlier students
							// show nothing.
							final int index = count;
							Map<String, Object> params = new HashMap<>();
							params.put("url", Constant.URL + "transaction/double");
							params.put("body", inputJson.toString());

							new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading),
									new ParseController.AsyncTaskCompleteListener() {

								@Override
								public void onSuccess(String response) {
									isCalling = false;
									try {
										JSONObject jsonObject = new JSONObject(
												response);
										if (jsonObject.has("message")) {
											if (index == lastIndex) {
												Utils.showAlert(getActivity(), "Success", jsonObject.getString("message"));
												// The reset clears the payer, mobile, date, comment,
												// currency, payment mode, classroom, invoice and
												// student rows, and sets the matching indexes to 0.
												// Branch, term, bank account, revenue account and
												// the cheque field are left as they were.
												spnCurrency.setText("");
												spnModeOfPayment.setText("");
												spnMobileNo.setText("");
												spnClassRoom.setText("");
												spnSchoolInvoice.setText("");
												currencyIndex = 0;
												mobileNoIndex = 0;
												schoolInvoiceIndex = 0;
												etMobileNo.setText("");
												etPayerName.setText("");
												etDueDate.setText("");
												etComment.setText("");
												totalAmount = 0.0;
												tvTotalAmount.setText(getString(R.string.total_payment_amount) + ": 0");
												chkSendNotification.setChecked(false);
												chkAllStudent.setChecked(false);
												isCheck2 = false;
												listofStudent.clear();
												layoutforItems.removeAllViews();
											}
										}
									} catch (Exception e1) {
										// A response that is not a JSON object is shown as raw
										// text in a note alert.
										Utils.showAlert(getActivity(), "Note", response);
										e1.printStackTrace();
									}
								}

								@Override
								public void onFailed(String response) {
									isCalling = false;
									displayErrorAlert(response);
								}
							});
						}
					}
				} else {
					Utils.showToast(getActivity(),
							getString(R.string.select_onestudent));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the revenue account types for the school and appends them to listOfAccountType. The
	 * isAdded check stops the response from touching views once the fragment has left its
	 * activity.
	 */
	private void getSubAccountID() {
		Map<String, Object> params = new HashMap<>();
		params.put("url", Constant.URL + "school/account_types?school_id=" + pref.getSchoolId() + "&account_name=revenue");
		params.put("apiName", "getRevenueAccountType");
		new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

			@Override
			public void onSuccess(String response) {
				if (isAdded()) {
					try {
						JSONArray jsonArray = new JSONArray(response);
						if (jsonArray != null && jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								HashMap<String, String> mapBankName = new HashMap<>();
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								mapBankName.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
								mapBankName.put("GL_Account_Type_Parent_Identifier", jsonObject.getString("GL_Account_Type_Parent_Identifier"));
								mapBankName.put("GL_Account_Name", jsonObject.getString("GL_Account_Name"));
								mapBankName.put("Revenue_Expense", jsonObject.getString("Revenue_Expense"));
								mapBankName.put("Default_Revenue_Account_Indicator", jsonObject.getString("Default_Revenue_Account_Indicator"));
								listOfAccountType.add(mapBankName);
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
			public void onFailed(String response) {
				Utils.showToast(getActivity(), response);
			}
		});
	}

	/**
	 * Puts a placeholder at position 0 of both lists, then preselects the first account whose
	 * Revenue_Expense is "Revenue" and whose default indicator is "1". That sets
	 * glAccountIdentifier, so submit can pass without the user picking an account.
	 */
	private void setRevenueAccountType() {

		List<String> listAccountType = new ArrayList<String>();
		for (HashMap<String, String> map : listOfAccountType) {
			listAccountType.add(map.get("GL_Account_Name"));
		}

		HashMap<String, String> mapBankName = new HashMap<String, String>();
		mapBankName.put("GL_Account_Type_Identifier", "0");
		mapBankName.put("GL_Account_Name", strRevenueAccountType[0]);
		mapBankName.put("Revenue_Expense", "");
		listOfAccountType.add(0, mapBankName);
		listAccountType.add(0, strRevenueAccountType[0]);

		final List<String> listAccountTypeCopy = new ArrayList<>(listAccountType);

		setDropdownFilter(spnRevenueAccountType, imgRevenueAccountType, listAccountType);
		for (int i = 0; i < listOfAccountType.size(); i++) {
			HashMap<String, String> map = listOfAccountType.get(i);
			// The placeholder's empty Revenue_Expense fails the first test, so its missing
			// indicator key is never read.
			if (map.get("Revenue_Expense").equalsIgnoreCase("Revenue")
					&& map.get("Default_Revenue_Account_Indicator").equalsIgnoreCase("1")) {

				glAccountIdentifier = Integer.valueOf(map
						.get("GL_Account_Type_Identifier"));
				revenueAccountTypeIndex = i;
				spnRevenueAccountType.setText(map.get("GL_Account_Name"));
				break;
			}
		}
		spnRevenueAccountType.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The position comes from matching the text against the snapshot. The placeholder
				// (0) or text that matches nothing (-1) resets glAccountIdentifier to 0, which
				// blocks submit.
				revenueAccountTypeIndex = listAccountTypeCopy.indexOf(spnRevenueAccountType.getText().toString());
				if (revenueAccountTypeIndex > 0) {
					glAccountIdentifier = Integer.valueOf(listOfAccountType.get(
							revenueAccountTypeIndex).get(
							"GL_Account_Type_Identifier"));
				} else {
					glAccountIdentifier = 0;
				}
			}
		});
	}

	/**
	 * Loads bank accounts from the cache with no placeholder, so positions in the label list match
	 * listOfBankAccount directly. accountLabel receives the labels built so far along with each
	 * record.
	 */
	private void getBankAccounts() {
		listOfBankAccount.clear();
		try {
			JSONArray jsonArray = new JSONArray(pref.getBankAccountCache());
			for (int i = 0; i < jsonArray.length(); i++) {
				HashMap<String, String> mapBankName = new HashMap<>();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				mapBankName.put("School_Bank_Account_Identifier",
						jsonObject.getString("School_Bank_Account_Identifier"));
				mapBankName.put("Bank_Account_Name",
						jsonObject.getString("Bank_Account_Name"));
				mapBankName.put("Mobile_Money_Number",
						jsonObject.getString("Mobile_Money_Number"));
				mapBankName.put("Bank_Name", jsonObject.getString("Bank_Name"));
				listOfBankAccount.add(mapBankName);
			}
			if (listOfBankAccount.size() > 0) {

				List<String> listAccountName = new ArrayList<String>();
				for (HashMap<String, String> map : listOfBankAccount) {
					listAccountName.add(accountLabel(listAccountName, map));
				}

				final List<String> listAccountNameCopy = new ArrayList<>(listAccountName);

				setDropdownFilter(spnBankAccount, imgBankAccount,
						listAccountName);

				// Preselects the first label that contains "cash", ignoring case. If none matches,
				// bankAccountIndex stays -1 until the user picks an account.
				for (int i = 0; i < listAccountName.size(); i++) {
					if (listAccountName.get(i).toLowerCase().contains("cash")) {
						spnBankAccount.setText(listAccountName.get(i));
						bankAccountIndex = i;
						break;
					}
				}
				spnBankAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {

						// -1 if the text matches no label, which makes sendData show the bank
						// account prompt.
						bankAccountIndex = listAccountNameCopy.indexOf(spnBankAccount.getText().toString());
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a past-date picker. It is bound to etDueDate only when the click comes from the due
	 * date icon.
	 */
	private View.OnClickListener mShowDatePickerDueDate = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PastDatePickerDialog datePicker = new PastDatePickerDialog();
			if (v.getId() == R.id.imgduedate) {
				datePicker.setEditTextToDisplay(etDueDate);
			}
			datePicker.show(getChildFragmentManager(), null);
		}
	};
}
