/*
 * Records an on-demand payment billed to an audience chosen in one of three ways (whole
 * classrooms, selected students of one classroom, or student groups) and posts it as a JSON
 * transaction. Most dropdowns are filled from cached JSON strings held in UserPreference; the
 * revenue account types come from a network call. The user builds bill-item rows whose amounts
 * keep a running total. Picker dialogs hand their choices back through onActivityResult into the
 * static selection strings, and the submit listener validates the form and turns it into the
 * request body. A bill containing an "Advance Payment" item goes instead to createAdvancePayment,
 * which posts to a different endpoint.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment;
import com.telvavan.infoviewsims.dialog.SelectMultipleGroupsDialogFragment;
import com.telvavan.infoviewsims.dialog.SelectStudentDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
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

public class SelectiveOnDemand extends BaseFragment {
	/**
	 * These static selections are filled by onActivityResult and read at submit. Being static,
	 * they outlive this instance, so a newly opened screen clears them.
	 */
	public static String strClassName="";
	public static String selectedStudent="";
	public static String selectedClassroom="";
	public static String selectedGroups="";
	private UserPreference pref;
	private AutoCompleteTextView  spnMobileNo,spnModeOfPayment,spnCurrency,spnClassRoom,spnBankAccount,spnRevenueAccountType,spBranch,spSchoolTerm;
	private ImageView imgMobileNo,imgModeOfPayment,imgCurrency,imgClassroom,imgBankAccount,imgRevenueAccountType;
	private CheckBox chkSummaryBill;
	private Button btnSelectClassroomOrStudent;
	private Button btnSelectStudent;
	private CheckBox chkSendNotification;
	private EditText etDueDate,etComment,etPayerName,etMobileNo,etChequeNumber;
	/**
	 * Classrooms currently offered in the dropdown, possibly narrowed to one branch. Each entry
	 * sits at the same index as its name in listClassroom, and every lookup by typed name relies
	 * on the two lists staying in step.
	 */
	private ArrayList<HashMap<String,String>> listofClassRoom = new ArrayList<>();
	/**
	 * Every classroom parsed from the cache after the branch filter. setClassroomBranch and the
	 * branch text watcher rebuild listofClassRoom from this list, so it must not be the same
	 * object as listofClassRoom.
	 */
	private ArrayList<HashMap<String,String>> masterListOfClasses = new ArrayList<>();
	private ArrayList<HashMap<String,String>> listOfGroups=new ArrayList<>();
	/**
	 * Copies of the SchoolBranch and SchoolTerm static lists, taken when the fragment is
	 * constructed; the branch copies are not refreshed later, while setTerm re-copies the term
	 * list.
	 */
	private ArrayList<HashMap<String,String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
	private ArrayList<HashMap<String,String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
	/**
	 * Static and passed by reference to SelectStudentDialogFragment, so the dialog reads the same
	 * list that chkResponseStudentList and groupStudent clear and refill.
	 */
	public static ArrayList<HashMap<String,String>> listofStudents=new ArrayList<>();
	private String[] strClass,strGroup,strStudent,strCurrency,strPaymentMode,strBankAccount,strRevenueAccountType;
	private List<HashMap<String,String>> listofCurrency=new ArrayList<>();
	private List<HashMap<String,String>> listofInvoice = new ArrayList<>();
	/**
	 * One map per bill row with keys pos, name, amount, details, ischecked, original_amount and
	 * original_details; pos is an index into both listofInvoice and listofInvoiceItem, and a row's
	 * position in this list equals the tag of its view.
	 */
	private ArrayList<HashMap<String,String>> listofItems=new ArrayList<>();
	private ArrayList<HashMap<String,String>> listOfBankAccount=new ArrayList<>();
	private ArrayList<HashMap<String,String>> listOfAccountType=new ArrayList<>();
	private LinearLayout layoutforItems;
	private List<String> listofInvoiceItem;
	/**
	 * Classroom names parallel to listofClassRoom; a typed classroom is valid only if it appears
	 * here.
	 */
	private List<String> listClassroom=new ArrayList<>();
	private List<String> listBranch= new ArrayList<>(SchoolBranch.listBranch);
	private List<String> listSchoolTerm=new ArrayList<>();
	/**
	 * typein selects the billing scope: 1 for classrooms, 2 for students of one classroom, 3 for
	 * groups, matching radio buttons rb1, rb2 and rb3.
	 */
	private int classId,typein=1;
	private TextView tvTotalAmount;
	private double totalAmount=0;
	/**
	 * currencyIndex 0 and revenueAccountTypeIndex 0 point at the placeholder entries inserted at
	 * the head of their lists; bankAccountIndex starts at -1 so submit is refused until
	 * getBankAccounts auto-picks an account or the user chooses one.
	 */
	private int currencyIndex = 0,mobileNoIndex = 0,bankAccountIndex=-1,revenueAccountTypeIndex = 0;
	private DatabaseHelper dbHelper;
	/**
	 * isCalling stops a second POST while one is pending; groupStudent is true only when a single
	 * group was picked and at least one of its students was chosen in the group-student dialog.
	 */
	private boolean isCalling=false,groupStudent=false;
	private String strNextTermDate = "";
	/**
	 * isCheck2 holds the confirmed state of the send-notification box, so a click can tell whether
	 * it is turning the box off or asking to turn it on.
	 */
	boolean isCheck=false,isCheck2=false;
	/**
	 * Zero means no revenue account is chosen; submit refuses the bill until a real GL account
	 * type identifier is set.
	 */
	private Integer glAccountIdentifier = 0;
	public static SelectiveOnDemand newInstance(Bundle arguments) {
		SelectiveOnDemand f = new SelectiveOnDemand();
		f.setArguments(arguments);
		return f;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The static selections are cleared only on a fresh start; a fragment recreated from saved
		// state keeps the picks made before.
		if (savedInstanceState == null) {
			selectedStudent = "";
			selectedClassroom = "";
			selectedGroups = "";
		}
		dbHelper = new DatabaseHelper(getActivity());
		// setBranch only registers listeners here; they read masterListOfClasses when the user
		// acts, by which time callClassroom has filled it.
		setBranch();
		callClassroom();
		getGroups();
		getSubAccountID();
		getBankAccounts();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.selectiveondemand, container,
				false);
		pref = new UserPreference(getActivity());
		initUI(rootView);
		setTitle(getString(R.string.selective_ondemand_payment));
		return rootView;
	}

	/**
	 * Looks up every view, fills the static dropdowns and wires the listeners; the string arrays
	 * read here supply both the prompt text of the selector button and the toast messages that
	 * submit shows on failure.
	 */
	private void initUI(View rootView) {
		//Edittext
		etDueDate=(EditText)rootView.findViewById(R.id.etduedate);
		etComment=(EditText)rootView.findViewById(R.id.etcomment);
		etPayerName=(EditText)rootView.findViewById(R.id.etpayername);
		etMobileNo=(EditText)rootView.findViewById(R.id.etmobile);
		etChequeNumber=(EditText)rootView.findViewById(R.id.etcheque);
		//imageview
		imgClassroom=(ImageView)rootView.findViewById(R.id.imgclassroom);
		imgCurrency=(ImageView)rootView.findViewById(R.id.imgcurrency);
		imgBankAccount=(ImageView)rootView.findViewById(R.id.imgbankaccount);
		imgModeOfPayment=(ImageView)rootView.findViewById(R.id.imgmodeofpayment);
		imgRevenueAccountType=(ImageView)rootView.findViewById(R.id.imgrevenueaccounttype);
		imgMobileNo=(ImageView)rootView.findViewById(R.id.imgmobileno);
		ImageView imgBranch = (ImageView)rootView.findViewById(R.id.imgbranch);
		ImageView imgSchoolTerm = (ImageView)rootView.findViewById(R.id.imgschoolterm);
		//spinner
		spnMobileNo=(AutoCompleteTextView)rootView.findViewById(R.id.spmobileno);
		spnModeOfPayment=(AutoCompleteTextView)rootView.findViewById(R.id.spmodeofpayment);
		spnCurrency=(AutoCompleteTextView)rootView.findViewById(R.id.spcurrency);
		spnClassRoom=(AutoCompleteTextView)rootView.findViewById(R.id.spclassroom);
		spnBankAccount=(AutoCompleteTextView)rootView.findViewById(R.id.spnbankaccount);
		spnRevenueAccountType=(AutoCompleteTextView)rootView.findViewById(R.id.sprevenueaccounttype);
		spBranch=(AutoCompleteTextView)rootView.findViewById(R.id.spbranch);
		spSchoolTerm=(AutoCompleteTextView)rootView.findViewById(R.id.spschoolterm);
		setDropdownFilter(spnClassRoom,imgClassroom,listClassroom);
		setDropdownFilter(spnMobileNo,imgMobileNo,listofCountryName);
		setDropdownFilter(spBranch,imgBranch,listBranch);
		setDropdownFilter(spSchoolTerm,imgSchoolTerm,listSchoolTerm);
		strPaymentMode=getResources().getStringArray(R.array.selectmodeofpayment);
		setDropdownFilter2(spnModeOfPayment,imgModeOfPayment,strPaymentMode);
		spnMobileNo.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// The index is kept so submit can prefix the phone number with the country code at
				// the same index in listofCountryCode; a typed name not in the list gives -1, and
				// submit then sends the number without a prefix.
				mobileNoIndex = listofCountryName.indexOf(spnMobileNo.getText().toString());
			}
		});
		btnSelectClassroomOrStudent=(Button)rootView.findViewById(R.id.btnselectclassroomorstudent);
		btnSelectStudent=(Button)rootView.findViewById(R.id.btnselectstudents);
		// Mode 1 is the initial mode, so the classroom dropdown starts hidden and the selector
		// button shows the classroom prompt.
		spnClassRoom.setVisibility(View.GONE);
		imgClassroom.setVisibility(View.GONE);
		chkSummaryBill = (CheckBox)rootView.findViewById(R.id.chksummarybill);
		// The branch row is shown only when a branch value is cached; otherwise it keeps whatever
		// visibility the layout gives it.
		if (pref.getBranchCache().trim().length() > 0){
			rootView.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);

		}
		strClass=getResources().getStringArray(R.array.classroom);
		strCurrency=getResources().getStringArray(R.array.currency);
		strGroup=getResources().getStringArray(R.array.selectgroup);
		strStudent=getResources().getStringArray(R.array.studentarray);
		strBankAccount=getResources().getStringArray(R.array.selectaccounttype);
		strRevenueAccountType = getResources().getStringArray(R.array.revenue_account_type);

		chkSendNotification=(CheckBox)rootView.findViewById(R.id.chksendnotification);
		layoutforItems=(LinearLayout)rootView.findViewById(R.id.layoutforitems);
		btnSelectClassroomOrStudent.setText(strClass[0]);
		SegmentedGroup segmented = (SegmentedGroup) rootView.findViewById(R.id.segmented);
		segmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Each mode sets typein, shows the classroom dropdown only for mode 2, and resets
				// the selector button to that mode's prompt.
				switch (checkedId) {
					case R.id.rb1:
						typein=1;
						spnClassRoom.setVisibility(View.GONE);
						imgClassroom.setVisibility(View.GONE);
						btnSelectClassroomOrStudent.setText(strClass[0]);
						btnSelectStudent.setVisibility(View.GONE);
						break;
					case R.id.rb2:
						typein=2;
						spnClassRoom.setVisibility(View.VISIBLE);
						imgClassroom.setVisibility(View.VISIBLE);
						btnSelectStudent.setVisibility(View.GONE);
						btnSelectClassroomOrStudent.setText(strStudent[0]);
						// Students are reloaded only for a name already in the list, because
						// getStudentsByClassRoom finds the classroom by index and a name that is
						// not in the list gives -1.
						if(listClassroom.contains(spnClassRoom.getText().toString()))
							getStudentsByClassRoom();
						break;
					case R.id.rb3:
						typein=3;
						spnClassRoom.setVisibility(View.GONE);
						imgClassroom.setVisibility(View.GONE);
						btnSelectClassroomOrStudent.setText(strGroup[0]);
						break;

					default:
						break;
				}
			}

		});
		ImageView imgDueDate=(ImageView)rootView.findViewById(R.id.imgduedate);
		imgDueDate.setOnClickListener(mShowDatePickerDueDate);
		// Without the date-picker permission the due date is fixed to today and cannot be changed;
		// the reset after a successful submit puts today's date back for the same reason.
		if(!pref.getPERMISSION_ONDEMANDDATEPICKER()){
			imgDueDate.setEnabled(false);
			etDueDate.setEnabled(false);
			etDueDate.setText(Utils.getCurrentDateUI());
		}
		rootView.findViewById(R.id.btnsubmit).setOnClickListener(submitClick);
		tvTotalAmount=(TextView)rootView.findViewById(R.id.tvtotalamount);
		rootView.findViewById(R.id.btnadditem).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setData(1);
			}
		});
		rootView.findViewById(R.id.btndeleteitem).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setData(2);
			}
		});
		btnSelectClassroomOrStudent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the picker for the current mode; an earlier dialog tagged "dialog" is
				// removed first so only one picker is showing. Request codes 109, 107 and 108 tell
				// onActivityResult which choice came back.
				if (typein == 1) {
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
					if (prev != null)
						ft.remove(prev);
					ft.addToBackStack(null);
					DialogFragment selectMultipleClassRoomDialogFragment = SelectMultipleClassRoomDialogFragment.newInstance();
					// The dialog reads its data from a static field, so the list is handed over
					// before show is called.
					SelectMultipleClassRoomDialogFragment.listofClassRoom1 = listofClassRoom;
					selectMultipleClassRoomDialogFragment.setTargetFragment(SelectiveOnDemand.this, 109);
					selectMultipleClassRoomDialogFragment.show(ft, "dialog");
				} else if (!listClassroom.contains(spnClassRoom.getText().toString()) && typein == 2) {
					Utils.showToast(getActivity(), strClass[0]);
				}else if (listClassroom.contains(spnClassRoom.getText().toString()) && typein == 2) {
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
					if (prev != null)
						ft.remove(prev);
					ft.addToBackStack(null);
					DialogFragment selectStudentDialogFragment = SelectStudentDialogFragment.newInstance();
					Bundle bundle = new Bundle();
					if(typein==1){
						SelectStudentDialogFragment.isAllSelect = true;
						Log.d("test",""+typein);
						bundle.putBoolean("selectall1", true);
					}else{
						SelectStudentDialogFragment.isAllSelect=false;
						bundle.putBoolean("selectall1", false);
					}
					SelectStudentDialogFragment.listofStudents=listofStudents;
					SelectStudentDialogFragment.strClassName=strClassName;
					selectStudentDialogFragment.setArguments(bundle);
					selectStudentDialogFragment.setTargetFragment(SelectiveOnDemand.this, 107);
					selectStudentDialogFragment.show(ft, "dialog");
				}else if (typein == 3){
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
					if (prev != null)
						ft.remove(prev);
					ft.addToBackStack(null);
					DialogFragment selectMultipleGroupsDialogFragment = SelectMultipleGroupsDialogFragment.newInstance();
					SelectMultipleGroupsDialogFragment.listOfGroups = listOfGroups;
					selectMultipleGroupsDialogFragment.setTargetFragment(SelectiveOnDemand.this, 108);
					selectMultipleGroupsDialogFragment.show(ft, "dialog");
				}
			}
		});
		btnSelectStudent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Appends " - " plus the classroom name to each student's Last_Name so students of
				// a group can be told apart by class; a last name X in classroom Y becomes "X -
				// Y", and the endsWith check stops a second click from adding the suffix again.
				for(int i=0;i<listofStudents.size();i++){
					HashMap<String, String> hm = listofStudents.get(i);
					String suffix = " - "+hm.get("Classroom_Name");
					if(!hm.get("Last_Name").endsWith(suffix))
						hm.put("Last_Name", hm.get("Last_Name")+suffix);
					listofStudents.set(i, hm);
				}

				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
				if (prev != null)
					ft.remove(prev);
				ft.addToBackStack(null);
				DialogFragment selectStudentDialogFragment = SelectStudentDialogFragment.newInstance();
				// Request code 110 routes the result to the group-student branch of
				// onActivityResult, which sets selectedStudent and groupStudent.
				SelectStudentDialogFragment.isAllSelect=false;
				SelectStudentDialogFragment.strGroupStudent="Student Group";
				Bundle bundle = new Bundle();
				bundle.putBoolean("selectall1", false);
				SelectStudentDialogFragment.listofStudents=listofStudents;
				SelectStudentDialogFragment.strClassName=btnSelectClassroomOrStudent.getText().toString();
				selectStudentDialogFragment.setArguments(bundle);
				selectStudentDialogFragment.setTargetFragment(SelectiveOnDemand.this, 110);
				selectStudentDialogFragment.show(ft, "dialog");
			}
		});

		chkSendNotification.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sending notifications needs a permission. If the box was already confirmed, a
				// click turns it off directly; otherwise a non-cancelable Yes/No dialog decides
				// the final checked state, so the box and isCheck2 always end in the same state.
				if(pref.getPERMISSION_SENDBILLNOTIFICATION()){
					if (isCheck2 == true) {
						chkSendNotification.setChecked(false);
						isCheck2 = false;
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getString(R.string.notification));
						builder.setMessage(getString(R.string.pushmessage_bills));
						builder.setPositiveButton(
								getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										chkSendNotification.setChecked(true);
										isCheck2 = true;
									}
								});

						builder.setNegativeButton(
								getString(R.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										chkSendNotification.setChecked(false);
										isCheck2 = false;
									}
								});

						builder.setCancelable(false);
						builder.show();
					}
				}else{
					chkSendNotification.setChecked(false);
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
					isCheck2 = false;
				}
			}

		});
		chkSummaryBill.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The summary-bill option uses the same send-bill-notification permission; without
				// it each click is undone and a toast explains why.
				if(!pref.getPERMISSION_SENDBILLNOTIFICATION()){
					chkSummaryBill.setChecked(false);
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				}
			}

		});

		spnModeOfPayment.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// The cheque number field appears only for a mode whose text contains "Cheque".
				// Hiding it also clears it, so submit neither requires it nor sends a stale
				// number.
				if(spnModeOfPayment.getText().toString().contains("Cheque")){
					etChequeNumber.setVisibility(View.VISIBLE);
				}else{
					etChequeNumber.setText("");
					etChequeNumber.setVisibility(View.GONE);
				}

			}});
	}
	/**
	 * Does nothing unless branches are known. A single branch is filled in automatically; picking
	 * a branch narrows the classroom lists to that branch, and clearing the branch text restores
	 * the full list.
	 */
	private void setBranch() {
		if(listOfBranch.size() > 0) {
			try {
				if(listBranch.size() == 1){
					spBranch.setText(listBranch.get(0));
				}
				spBranch.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						String branchnName = spBranch.getText().toString();
						if(listBranch.contains(branchnName)) {
							// The branch map is found through the parallel name list listBranch,
							// so listBranch and listOfBranch must share indices.
							String str_branch_id = listOfBranch.get(listBranch.indexOf(branchnName)).get("Branch_Identifier");
							setClassroomBranch(str_branch_id);
						}
					}
				});
				spBranch.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {

					}
					@Override
					public void onTextChanged(CharSequence cs, int i, int i1, int i2) {

					}
					@Override
					public void afterTextChanged(Editable et) {
						String text = et.toString().trim();
						if(text.length() == 0){
							// A new list is built from the master instead of reusing the master
							// itself, because setClassroomBranch later clears listofClassRoom and
							// would otherwise empty the master too.
							listofClassRoom = new ArrayList<>(masterListOfClasses);
							listClassroom.clear();
							for(HashMap<String, String> hm : listofClassRoom)
								listClassroom.add(hm.get("Classroom_Name"));
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Rebuilds both classroom lists in step from the master, keeping classrooms whose
	 * Branch_Identifier matches ignoring case; for branch "b1", classrooms tagged "B1" are kept
	 * and those tagged "b2" are dropped.
	 */
	private void setClassroomBranch(String s) {
		listofClassRoom.clear();
		listClassroom.clear();
		for(HashMap<String, String> hm : masterListOfClasses) {
			if(s.equalsIgnoreCase(hm.get("Branch_Identifier"))) {
				listofClassRoom.add(hm);
			}
		}
		for(HashMap<String, String> hm : listofClassRoom)
			listClassroom.add(hm.get("Classroom_Name"));
	}
	/**
	 * Loads every student of the school; count 1 makes chkResponseStudentList mark each student as
	 * already checked.
	 */
	private void  getSchoolStudent() {
		Map<String, String> req_data = new HashMap<>();
		req_data.put("url", Constant.URL+"student?school_id=" +pref.getSchoolId());
		final ParseController parseController = new ParseController(getActivity(), ParseController.HttpMethod.GET,
				req_data, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String result) {
				chkResponseStudentList(result,1);
			}

			@Override
			public void onFailed(String error) {

			}
		});
	}
	/**
	 * Resolves the typed classroom to its identifier through the parallel lists and loads its
	 * students from Student.getStudentClassroom; count 2 leaves every student unchecked. The typed
	 * name must be in listClassroom, which every caller checks first.
	 */
	private void getStudentsByClassRoom() {
		if(listofClassRoom == null) return;
		classId = Integer.parseInt(listofClassRoom.get(listClassroom.indexOf(spnClassRoom.getText().toString())).get("Classroom_Identifier"));
		chkResponseStudentList(Student.getStudentClassroom(String.valueOf(classId)),2);
	}
	/**
	 * Fills the classroom, currency, invoice-item and term dropdowns from cached JSON, but only
	 * while the network is reachable; otherwise none of them is filled and internetError is
	 * called.
	 */
	private void callClassroom(){
		if (Utils.isNetworkAvailable(getActivity())) {
			chkResponseClassroomList(pref.getClassroomCache());
			chkResponseCurrencyList(pref.getCurrencyCache());
			chkResponseGetInvoiceItem(pref.getbillabeItemsCache());
			setTerm();
		}else
			internetError();
	}
	/**
	 * Sorts the master list by trimmed, lower-cased name, so " A1" comes before "b2", then adds
	 * each classroom to both the name list and the entry list in that order.
	 * chkResponseClassroomList clears listofClassRoom before calling here, so entries are not
	 * doubled.
	 */
	private void setSpClassRoom() {
		listClassroom.clear();
		if (masterListOfClasses == null || masterListOfClasses.size() == 0) return;
		Collections.sort(masterListOfClasses, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> c1, HashMap<String,String> c2) {
				return c1.get("Classroom_Name").toLowerCase().trim().compareTo(c2.get("Classroom_Name").toLowerCase().trim());
			}
		});
		for(HashMap<String, String> hm : masterListOfClasses) {
			listClassroom.add(hm.get("Classroom_Name"));
			listofClassRoom.add(hm);
		}
		spnClassRoom.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				if(listClassroom.contains(spnClassRoom.getText().toString())){
					int classIndex = listClassroom.indexOf(spnClassRoom.getText().toString());
					btnSelectClassroomOrStudent.setText(getString(R.string.selectstudent));
					classId = Integer.parseInt(listofClassRoom.get(classIndex).get("Classroom_Identifier"));
					strClassName=listofClassRoom.get(classIndex).get("Classroom_Name");
					// Only mode 2 loads students when a classroom is picked; the other modes just
					// remember its identifier and name.
					if(typein == 2 && classId > 0){
						if(Utils.isNetworkAvailable(getActivity())) {
							getStudentsByClassRoom();
						}
					}
				}
			}
		});
	}
	/**
	 * The shared static student list is cleared before parsing, so a malformed response leaves it
	 * empty rather than holding the previous class. optString stores "" for a missing key, and
	 * count 1 marks each student as preselected while any other count leaves them unselected.
	 */
	private void chkResponseStudentList(String resultedit,int count) {
		try {
			listofStudents.clear();
			JSONArray jobjarray = new JSONArray(resultedit);
			if(jobjarray.length() > 0) {
				listofStudents.clear();
				for (int x = 0; x < jobjarray.length(); x++) {
					JSONObject jobjresult = jobjarray.optJSONObject(x);
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("Classroom_Name", jobjresult.optString("Classroom_Name"));
					hm.put("Student_Identifier", jobjresult.optString("Student_Identifier"));
					hm.put("Frist_Name", jobjresult.optString("Frist_Name"));
					hm.put("Last_Name", jobjresult.optString("Last_Name"));
					hm.put("Middle_Name", jobjresult.optString("Middle_Name"));
					hm.put("Last_Name", jobjresult.optString("Last_Name"));
					hm.put("Mobile_Phone_Number_1", jobjresult.optString("Mobile_Phone_Number_1"));
					hm.put("Email_Address_1", jobjresult.optString("Email_Address_1"));
					hm.put("Gender", jobjresult.optString("Gender"));
					hm.put("Date_Of_Birth", jobjresult.optString("Date_Of_Birth"));
					hm.put("Legal_Guardian_Relationship", jobjresult.optString("Legal_Guardian_Relationship"));
					hm.put("Person_Identifier", jobjresult.optString("Person_Identifier"));
					hm.put("Classroom_Identifier", jobjresult.optString("Classroom_Identifier"));
					hm.put("Status", jobjresult.optString("Status"));
					hm.put("Created_By", jobjresult.optString("Created_By"));
					hm.put("Created_Datetime", jobjresult.optString("Created_Datetime"));
					hm.put("Updated_By", jobjresult.optString("Updated_By"));
					hm.put("Updated_Datetime", jobjresult.optString("Updated_Datetime"));
					hm.put("Legal_Guardian_Identifier", jobjresult.optString("Legal_Guardian_Identifier"));
					hm.put("Course_Identifier", jobjresult.optString("Course_Identifier"));
					hm.put("Sport_Interest", jobjresult.optString("Sport_Interest"));
					hm.put("Music_Interest", jobjresult.optString("Music_Interest"));
					hm.put("Other_Interest_1", jobjresult.optString("Other_Interest_1"));
					hm.put("Other_Interest_2", jobjresult.optString("Other_Interest_2"));
					hm.put("Health_Needs", jobjresult.optString("Health_Needs"));
					hm.put("Health_Needs_Detail", jobjresult.optString("Health_Needs_Detail"));
					hm.put("Student_Image", jobjresult.optString("Student_Image"));
					if(count==1){
						hm.put("ischecked", "true");
					}else{
						hm.put("ischecked", "false");
					}
					listofStudents.add(hm);
				}
				Log.d("size", "" + listofStudents.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * getString throws on a missing key and ends the loop at that row. The finally block still
	 * applies the branch filter and rebuilds the dropdown lists, so classrooms parsed before the
	 * failure are kept; an empty or broken cache leaves the lists empty.
	 */
	private void chkResponseClassroomList(String resultResponse) {
		try {
			masterListOfClasses.clear();
			listofClassRoom.clear();
			JSONArray jobjinsidearray = new JSONArray(resultResponse);
			if (jobjinsidearray.length() > 0) {
				for (int x = 0; x < jobjinsidearray.length(); x++) {
					HashMap<String, String> hm = new HashMap<>();
					JSONObject jobjresult = jobjinsidearray.getJSONObject(x);
					hm.put("Classroom_Name", jobjresult.getString("Classroom_Name"));
					hm.put("Classroom_Identifier", jobjresult.getString("Classroom_Identifier"));
					hm.put("Branch_Identifier", jobjresult.getString("Branch_Identifier"));
					masterListOfClasses.add(hm);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			masterListOfClasses = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClasses));
			setSpClassRoom();
		}
	}
	/**
	 * setSpCurrency runs even when parsing fails, so the placeholder entry is always added and
	 * currencyIndex 0 keeps meaning "nothing chosen".
	 */
	private void chkResponseCurrencyList(String resultResponse) {
		try {
			listofCurrency.clear();
			JSONArray jobjinsidearray = new JSONArray(resultResponse);
			if(jobjinsidearray.length() > 0) {
				for (int x=0;x<jobjinsidearray.length();x++) {
					HashMap<String, String> hm=new HashMap<String, String>();
					JSONObject jobjresult=jobjinsidearray.getJSONObject(x);
					hm.put("Currency_Identifier", jobjresult.getString("Currency_Identifier"));
					hm.put("Currency_Short_Symbol", jobjresult.getString("Currency_Short_Symbol"));
					hm.put("Currency_Name", jobjresult.getString("Currency_Name"));
					hm.put("Country_Name", jobjresult.getString("Country_Name"));
					listofCurrency.add(hm);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			setSpCurrency();
		}
	}
	/**
	 * Item names and the first bill row are set up only when at least one item was parsed; with no
	 * items, setData later shows the no-items toast.
	 */
	private void chkResponseGetInvoiceItem(String resultResponse) {
		try {
			listofInvoice.clear();
			JSONArray jobjinsidearray = new JSONArray(resultResponse);
			if (jobjinsidearray.length() > 0) {
				for (int x = 0; x < jobjinsidearray.length(); x++) {
					HashMap<String, String> hm = new HashMap<String, String>();
					JSONObject jobjresult = jobjinsidearray.getJSONObject(x);
					hm.put("School_Invoice_Item_Identifier", jobjresult.getString("School_Invoice_Item_Identifier"));
					hm.put("School_Invoice_Item_Name", jobjresult.getString("School_Invoice_Item_Name"));
					hm.put("School_Invoice_Item_Description", jobjresult.getString("School_Invoice_Item_Description"));
					hm.put("Default_Amount", jobjresult.getString("Default_Amount"));
					listofInvoice.add(hm);
				}
				setInvoiceSpinner();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Re-reads the current SchoolTerm list and pre-fills the current term when
	 * SchoolTerm.currentTermIndex is not -1.
	 */
	private void setTerm() {
		listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
		listSchoolTerm.clear();
		for (HashMap<String, String> hm : listOfSchoolTerm)
			listSchoolTerm.add(hm.get("Term_Name"));
		if(SchoolTerm.currentTermIndex > -1){
			spSchoolTerm.setText(listSchoolTerm.get(SchoolTerm.currentTermIndex));
		}
	}
	/**
	 * Builds the item names at the same indices as listofInvoice, so a row's pos works for both
	 * lists, then adds the first empty bill row.
	 */
	private void setInvoiceSpinner(){
		listofInvoiceItem = new ArrayList<String>();
		for(HashMap<String, String> hm : listofInvoice){

			listofInvoiceItem.add(hm.get("School_Invoice_Item_Name"));
		}
		setData(1);
	}
	/**
	 * Keeps only groups whose Group_Type is exactly "Student", each starting unchecked; a cache
	 * holding an empty array shows a toast, while a cache that cannot be parsed fails without one.
	 */
	private void getGroups() {
		try {
			listOfGroups.clear();
			JSONArray jobjinsidearray=new JSONArray(pref.getGroupCache());
			if(jobjinsidearray.length() > 0) {
				for (int x=0;x<jobjinsidearray.length();x++) {
					JSONObject jobjresult=jobjinsidearray.getJSONObject(x);
					HashMap<String, String> hm=new HashMap<>();
					hm.put("School_Group_Identifier", jobjresult.getString("School_Group_Identifier"));
					hm.put("Group_Name", jobjresult.getString("Group_Name"));
					hm.put("Group_Type", jobjresult.getString("Group_Type"));
					hm.put("Group_Description", jobjresult.getString("Group_Description"));
					hm.put("ischecked", "false");
					if(hm.get("Group_Type").equals("Student"))
						listOfGroups.add(hm);
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_group));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Type 1 appends a blank row defaulting to the first invoice item, and any other type removes
	 * the last row. All row views are then rebuilt from listofItems, each view tagged with its row
	 * index so its listeners can find the matching map.
	 */
	private void setData(int type) {
		if(listofInvoice == null || listofInvoice.size() == 0){
			Utils.showToast(getActivity(), getString(R.string.no_invoiceitem));
			return;
		}
		if(type==1){
			HashMap<String, String> hm=new HashMap<String, String>();
			hm.put("pos", "" + 0);
			hm.put("amount", "");
			hm.put("details", "");
			hm.put("name", listofInvoice.get(0).get("School_Invoice_Item_Name"));
			hm.put("ischecked", "false");
			hm.put("original_amount", "");
			hm.put("original_details", "");
			listofItems.add(hm);
		}else{
			if(listofItems.size() != 0)
				listofItems.remove(listofItems.size() - 1);
		}
		if(listofItems.size() != 0) {
			layoutforItems.removeAllViews();
			// Old views are removed first, so a detached fragment ends with an empty item area
			// instead of a crash.
			if(getActivity() == null)
				return;
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			synchronized (listofItems) {
				for (int x = 0; x < listofItems.size(); x++) {

					HashMap<String, String> hm = listofItems.get(x);
					View rowview = inflater.inflate(R.layout.rowcreateinvoice, layoutforItems,false);
					rowview.setTag(x);
					final AutoCompleteTextView spItem = rowview.findViewById(R.id.spitem);

					ImageView imgDropDown = (ImageView)rowview.findViewById(R.id.imgitem);
					final EditText etAmount = (EditText) rowview.findViewById(R.id.etamount);
					final EditText etDetails = (EditText) rowview.findViewById(R.id.etdetails);
					final CheckBox chkBox=(CheckBox)rowview.findViewById(R.id.chkbox);
					setDropdown(spItem,imgDropDown);
					spItem.setText(listofInvoiceItem.get(Integer.parseInt(hm.get("pos"))));
					List<String> listofItem = new ArrayList<String>(listofInvoiceItem);
					ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, listofItem);
					spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
					spItem.setAdapter(spinnerAdapter);
					// These setText calls run before the text watchers are attached, so filling a
					// rebuilt row does not write back into its map or recompute the total.
					etAmount.setText(hm.get("amount"));
					etDetails.setText(hm.get("details"));
					Log.w("chkbox_" + x + ":", hm.get("ischecked"));
					// A row marked as an optional bill is redrawn showing 0 with its amount and
					// item locked.
					if (hm.containsKey("ischecked") && hm.get("ischecked").equals("true")) {
						chkBox.setChecked(true);
						etAmount.setText("0");
						etAmount.setEnabled(false);
						etAmount.setClickable(false);
						spItem.setEnabled(false);

					}
					// Picking an item applies its Default_Amount when the amount field is empty or
					// the item differs from the row's current pos. For example, a row at pos 0
					// holding 30, switched to an item whose default is "50", shows 50. The row map
					// is then replaced with the new pos and name, and the total is recomputed.
					spItem.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							int pos = listofInvoiceItem.indexOf(spItem.getText().toString());
							HashMap<String,String> hfInvoice=listofInvoice.get(pos);
							String strDefaultAmount=hfInvoice.get("Default_Amount");
							HashMap<String, String> hm = listofItems.get(Integer.parseInt(String.valueOf(rowview.getTag())));
							EditText etAmount=(EditText)rowview.findViewById(R.id.etamount);
							if(strDefaultAmount!=null && !strDefaultAmount.equalsIgnoreCase("null") && strDefaultAmount.length()>0 && etAmount!=null){
								if(etAmount.getText().toString().trim().length()==0){
									hm.put("amount", strDefaultAmount);
									etAmount.setText(strDefaultAmount);
								}else if(!hm.get("pos").equals(""+pos)){
									hm.put("amount", strDefaultAmount);
									etAmount.setText(strDefaultAmount);
								}
							}
							HashMap<String, String> hm1=new HashMap<String, String>();
							hm1.put("pos", "" + pos);
							hm1.put("name", hfInvoice.get("School_Invoice_Item_Name"));
							hm1.put("amount", hm.get("amount"));
							hm1.put("details", hm.get("details"));
							hm1.put("original_amount", hm.get("original_amount"));
							hm1.put("original_details", hm.get("original_details"));
							hm1.put("ischecked", hm.get("ischecked"));
							listofItems.set(Integer.parseInt(String.valueOf(rowview.getTag())), hm1);
							changeTotalAmount();
						}});
					// Each edit updates both amount and original_amount, so unchecking the
					// optional-bill box restores the latest typed value. The total is recomputed
					// after every edit.
					etAmount.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
						}

						@Override
						public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
						}

						@Override
						public void afterTextChanged(Editable arg0) {
							int position = Integer.parseInt(String.valueOf(rowview.getTag()));
							HashMap<String, String> hm = listofItems.get(position);
							hm.put("amount", arg0.toString());
							hm.put("original_amount", arg0.toString());
							hm.put("original_details", etDetails.getText().toString().trim());
							listofItems.set(position, hm);
							changeTotalAmount();
						}
					});
					// Replaces the row's map with a fresh copy carrying the new details; the total
					// is not recomputed because details do not affect it.
					etDetails.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence arg0, int arg1, int arg2,
												  int arg3) {

						}
						@Override
						public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
													  int arg3) {
						}
						@Override
						public void afterTextChanged(Editable arg0) {
							int position = Integer.parseInt(String.valueOf(rowview.getTag()));
							HashMap<String, String> hm2 = listofItems.get(position);
							HashMap<String, String> hm3=new HashMap<String, String>();
							hm3.put("pos", hm2.get("pos"));
							hm3.put("amount", hm2.get("amount"));
							hm3.put("name", hm2.get("name"));
							hm3.put("details", arg0.toString());
							hm3.put("original_details", arg0.toString());
							hm3.put("original_amount", hm2.get("original_amount"));
							hm3.put("ischecked", hm2.get("ischecked"));
							listofItems.set(position, hm3);
						}
					});
					// Checking the box turns the row into an optional bill: the typed amount moves
					// into the description, the amount becomes 0 and the row is locked. With
					// currency "USD" and amount "25" the description is "Optional Bill -( USD 25
					// )"; without a currency it is "Optional Bill -( 25 )". Unchecking restores
					// the stored original amount and details.
					View.OnClickListener chkBoxClick = new OnClickListener() {

						@Override
						public void onClick(View v) {
							int position = Integer.parseInt(String.valueOf(rowview.getTag()));
							HashMap<String, String> hm2 = listofItems.get(position);
							if (chkBox.isChecked()) {
								String amount = etAmount.getText().toString().trim();
								if (currencyIndex != 0) {
									String desc = "Optional Bill -( " + spnCurrency.getText().toString() + " " + amount + " )";
									etDetails.setText(desc);
									etAmount.setText("0");
									etAmount.setEnabled(false);
									etAmount.setClickable(false);
									spItem.setEnabled(false);
									hm2.put("details", desc);
								} else {
									String desc = "Optional Bill -( " + amount + " )";
									etDetails.setText(desc);
									etAmount.setText("0");
									etAmount.setEnabled(false);
									etAmount.setClickable(false);
									spItem.setEnabled(false);
									hm2.put("details", desc);
								}
								hm2.put("ischecked", "true");
								hm2.put("amount", String.valueOf(0));
							} else {
								etDetails.setText(hm2.get("original_details"));
								etAmount.setText(hm2.get("original_amount"));
								etAmount.setEnabled(true);
								etAmount.setClickable(true);
								spItem.setEnabled(true);
								hm2.put("details", hm2.get("original_details"));
								hm2.put("amount", hm2.get("original_amount"));
								hm2.put("ischecked", "false");
							}
							listofItems.set(position, hm2);
							changeTotalAmount();
						}
					};
					chkBox.setOnClickListener(chkBoxClick);
					spItem.setTag(x);
					etAmount.setTag("amount" + x);
					layoutforItems.addView(rowview);
				}
			}
		} else {
			layoutforItems.removeAllViews();
			// With no rows left the total is reset directly, since changeTotalAmount would not be
			// reached.
			totalAmount = 0;
			tvTotalAmount.setText(getString(R.string.total_amount) + " :" + totalAmount);
		}
	}
	/**
	 * The picker writes the chosen date straight into etDueDate, which submit then checks with
	 * Utils.chkUIDateIsValid.
	 */
	private View.OnClickListener mShowDatePickerDueDate = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			PastDatePickerDialog pickerDialog = new PastDatePickerDialog();
			if(v.getId()==R.id.imgduedate){
				pickerDialog.setEditTextToDisplay(etDueDate);
			}
			pickerDialog.show(getChildFragmentManager(), null);
		}
	};
	/**
	 * Sums the rows: a value starting with '-' is added as typed (a lone "-" is skipped), while a
	 * positive value is subtracted for rows named discount or credit and added otherwise. Rows 100
	 * (tuition), 20 (discount) and "-5" give 100 - 20 - 5 = 75. A value that cannot be parsed
	 * throws, leaving the label unchanged.
	 */
	private void changeTotalAmount(){
		try {
			totalAmount=0;
			for(HashMap<String, String> hm:listofItems){
				String strAmount=hm.get("amount");
				if(strAmount!=null && strAmount.length()>0 && strAmount.charAt(0)=='-' && hm.get("amount").trim().length()>1){
					double amount=new Double(hm.get("amount")).doubleValue();
					totalAmount=totalAmount+amount;
				}else if(strAmount!=null && strAmount.length()>0 && strAmount.charAt(0)!='-' && hm.get("amount").trim().length()>0){
					double amount=new Double(hm.get("amount")).doubleValue();
					if(hm.get("name").equalsIgnoreCase("discount") || hm.get("name").equalsIgnoreCase("credit"))
						totalAmount=totalAmount-amount;
					else
						totalAmount=totalAmount+amount;
				}
			}
			// US grouping is used for display, so 1234.5 shows as "1,234.5".
			String formatTotal = NumberFormat.getNumberInstance(Locale.US).format(totalAmount);
			tvTotalAmount.setText(getString(R.string.total_amount) + ": " + formatTotal);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Inserts the placeholder at index 0 of both the currency maps and the symbol list, so an
	 * index taken from the copied symbol list matches listofCurrency directly and index 0 means
	 * nothing chosen.
	 */
	private void setSpCurrency(){
		List<String> listofCurencySymbol=new ArrayList<String>();
		for(HashMap<String, String> hm:listofCurrency){
			listofCurencySymbol.add(hm.get("Currency_Short_Symbol"));
		}
		HashMap<String,String> selectcurrency=new HashMap<String, String>();
		selectcurrency.put("Currency_Identifier", "0");
		selectcurrency.put("Currency_Short_Symbol", "Select Currency");
		listofCurrency.add(0,selectcurrency);
		listofCurencySymbol.add(0,strCurrency[0]);
		final List<String> tempListofCurrency=new ArrayList<String>(listofCurencySymbol);
		setDropdownFilter(spnCurrency,imgCurrency,listofCurencySymbol);
		spnCurrency.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				currencyIndex = tempListofCurrency.indexOf(spnCurrency.getText().toString());
			}
		});
	}
	/**
	 * Loads the students of one group. The shared list is cleared before the request, so it stays
	 * empty until the response arrives; an empty result hides the student button again.
	 */
	private void groupStudent(String groupId) {
		Map<String, String> req_data = new HashMap<>();
		req_data.put("url", Constant.URL + "school/groups?group_id=" + groupId);
		listofStudents.clear();
		final ParseController parseController = new ParseController(getActivity(), ParseController.HttpMethod.GET,
				req_data, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONArray jsonArray = new JSONObject(result).getJSONArray("Students");
					if(jsonArray.length() > 0) {
						for (int x = 0; x < jsonArray.length(); x++) {
							HashMap<String, String> hm = new HashMap<String, String>();
							JSONObject jobjresult = jsonArray.getJSONObject(x);
							hm.put("Classroom_Name", jobjresult.optString("Classroom_Name"));
							hm.put("Student_Identifier", jobjresult.optString("Student_Identifier"));
							hm.put("Frist_Name", jobjresult.optString("Frist_Name"));
							hm.put("Last_Name", jobjresult.optString("Last_Name"));
							hm.put("Middle_Name", jobjresult.optString("Middle_Name"));
							hm.put("ischecked", "false");
							listofStudents.add(hm);
						}
					} else {
						Utils.showToast(getActivity(), getString(R.string.fail_studentgroup));
						btnSelectStudent.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.showToast(getActivity(), result);
				}
			}

			@Override
			public void onFailed(String error) {
				Utils.showToast(getActivity(), error);
			}
		});
	}
	View.OnClickListener submitClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The checks below run in order and stop at the first failure, which shows a toast.
			// Only when all pass is the request body built.
			String strDueDate=etDueDate.getText().toString().trim();
			String strPayerName=etPayerName.getText().toString().trim();
			String strComment=etComment.getText().toString().trim();
			String strTerm=spSchoolTerm.getText().toString();
			// A branch must be picked unless the user has access to all branches.
			if (!SchoolBranch.hasAllBranches && !listBranch.contains(spBranch.getText().toString()))
				Utils.showToast(getActivity(), getString(R.string.select_branch));
			else if (typein==2 && !listClassroom.contains(spnClassRoom.getText().toString())) {
				Utils.showToast(getActivity(), strClass[0]);
			}else if (!listSchoolTerm.contains(strTerm)) {
				Utils.showToast(getActivity(), getString(R.string.select_school_term));
				spSchoolTerm.requestFocus();
			}else if (strPayerName.length() == 0) {
				Utils.showToast(getActivity(), getString(R.string.no_payername));
			}
			else if (spnModeOfPayment.getText().toString().equalsIgnoreCase(strPaymentMode[0]) || spnModeOfPayment.getText().toString().length() <= 0) {
				Utils.showToast(getActivity(), getString(R.string.select_modeofpayment));
			} else if(etChequeNumber.getVisibility()==View.VISIBLE && etChequeNumber.getText().toString().trim().length()==0){
				Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.cheque_number));
			}else if (bankAccountIndex < 0) {
				Utils.showToast(getActivity(), strBankAccount[0]);
			}
			else if (currencyIndex == 0) {
				Utils.showToast(getActivity(), strCurrency[0]);
			}
			else if (strDueDate.length() == 0) {
				Utils.showToast(getActivity(), getString(R.string.select)+" "+getString(R.string.billduedate));
			} else if (listofItems.size() == 0) {
				Utils.showToast(getActivity(), getString(R.string.add_one_bill));
			} else if (totalAmount <= 0) {
				Utils.showToast(getActivity(), getString(R.string.bill_less_zero));
			} else if (glAccountIdentifier == 0) {
				Utils.showToast(getActivity(), strRevenueAccountType[0]);
			} else if (!Utils.chkUIDateIsValid(strDueDate)) {
				Utils.showToast(getActivity(), getString(R.string.datevaliderror));
				etDueDate.requestFocus();
			}else if(strComment.length() == 0){
				Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.commentorpaymentdetails));
			}else {
				try {

					String strCommentSend=etComment.getText().toString().trim();

					String currencyIdentifier = listofCurrency.get(currencyIndex).get("Currency_Identifier");
					JSONObject parentObject = new JSONObject();
					parentObject.put("Currency_Identifier", Integer.parseInt(currencyIdentifier));
					parentObject.put("Trasaction_Type", "On Demand Payment");
					parentObject.put("Transaction_Description", strCommentSend);
					parentObject.put("Amount", totalAmount);
					parentObject.put("School_Bank_Account_Identifier", listOfBankAccount.get(bankAccountIndex).get("School_Bank_Account_Identifier"));
					parentObject.put("Cheque_Number", etChequeNumber.getText().toString());
					parentObject.put("Debit_Credit_Type", "Credit");
					parentObject.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
					parentObject.put("Payer_Payee", strPayerName);
					parentObject.put("User_Identifier", pref.getUserId());
					parentObject.put("Created_By", pref.getName());
					parentObject.put("Updated_By", pref.getName());
					parentObject.put("Payment_Mode", spnModeOfPayment.getText().toString().trim());

					String strPayerMobile = etMobileNo.getText().toString().trim();
					// A chosen country (index above 0) prefixes its code to the typed number;
					// index 0 or -1 sends the number as typed.
					if(strPayerMobile.length() > 0)
						parentObject.put("Payer_Mobile_Phone_Number", mobileNoIndex > 0 ? listofCountryCode.get(mobileNoIndex)+strPayerMobile : strPayerMobile);
					parentObject.put("Due_Date", Utils.sendDateToApi(strDueDate));
					// Created_Datetime is sent as the due date rather than the current time.
					parentObject.put("Created_Datetime", Utils.sendDateToApi(strDueDate));
					if(listBranch.contains(spBranch.getText().toString())) {
						String branchnName = spBranch.getText().toString();
						parentObject.put("Branch_Identifier", listOfBranch.get(listBranch.indexOf(branchnName)).get("Branch_Identifier"));
					}
					if(chkSendNotification.isChecked()){
						parentObject.put("Send_Notification", 1);
					}else{
						parentObject.put("Send_Notification", 0);
					}
					parentObject.put("GL_Account_Type_Identifier", glAccountIdentifier);
					if(chkSummaryBill.isChecked()){
						parentObject.put("Show_Bill_On_Invoice", 1);
					}else{
						parentObject.put("Show_Bill_On_Invoice", 0);
					}
					if(listSchoolTerm.contains(strTerm))
						parentObject.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(listSchoolTerm.indexOf(strTerm)).get("School_Term_Identifier")));
					// The selection strings are comma-separated identifiers returned by the picker
					// dialogs, so "3,7" becomes [3,7]. A non-numeric part throws and is caught at
					// the end of this listener without any message.
					if(typein==1){
						if(selectedClassroom.trim().length()==0){
							Utils.showToast(getActivity(), strClass[0]);
							return;
						}
						String strTemp[]=selectedClassroom.split(",");
						JSONArray jsonArray = new JSONArray();
						for (int i=0;i<strTemp.length;i++) {
							jsonArray.put(Integer.parseInt(strTemp[i]));
						}
						parentObject.put("Transaction_Scope", "School");
						parentObject.put("Classroom_Identifier", jsonArray);
					}else if(typein==2){
						if(selectedStudent.trim().length()==0){
							Utils.showToast(getActivity(), strStudent[0]);
							return;
						}
						String strTemp[]=selectedStudent.split(",");
						JSONArray jsonArray = new JSONArray();
						for (int i=0;i<strTemp.length;i++) {
							jsonArray.put(Integer.parseInt(strTemp[i]));
						}
						// Mode 2 sends the single classroom currently typed along with the chosen
						// students, found through the same parallel lists.
						int classId = Integer.parseInt(listofClassRoom.get(listClassroom.indexOf(spnClassRoom.getText().toString())).get("Classroom_Identifier"));
						parentObject.put("Transaction_Scope", "Classroom");
						parentObject.put("Classroom_Identifier", classId);
						parentObject.put("Student_Identifier", jsonArray);
					}else if(typein==3) {
						if(selectedGroups.trim().length()==0){
							Utils.showToast(getActivity(), strGroup[0]);
							return;
						}else if(groupStudent){
							JSONArray jsonArray = new JSONArray();
							String[] strTemp = selectedStudent.split(",");
							for (int i=0;i<strTemp.length;i++) {
								jsonArray.put(Integer.parseInt(strTemp[i]));
							}
							parentObject.put("Transaction_Scope", "Classroom");
							parentObject.put("Student_Identifier", jsonArray);
						}else{
							JSONArray jsonArray = new JSONArray();
							String[] strTemp = selectedGroups.split(",");
							for (String id : strTemp) {
								jsonArray.put(Integer.valueOf(id));
							}
							parentObject.put("Transaction_Scope", "Group");
							parentObject.put("School_Group_Identifier", jsonArray);
						}
					}
					JSONArray jsonarray=new JSONArray();
					// An "Advance Payment" item anywhere in the rows sends the whole bill through
					// createAdvancePayment with the body built so far and ends this submit. A row
					// with an empty amount also ends it, showing a toast.
					for(int i=0;i<listofItems.size();i++){
						JSONObject jsonObject=new JSONObject();
						HashMap<String, String> hm=listofItems.get(i);
						String itemName=listofInvoice.get(Integer.parseInt(hm.get("pos"))).get("School_Invoice_Item_Name");
						int itemIdentifier=Integer.parseInt(listofInvoice.get(Integer.parseInt(hm.get("pos"))).get("School_Invoice_Item_Identifier"));
						if(itemName.equalsIgnoreCase("Advance Payment")){
							createAdvancePayment(parentObject);
							return;
						}
						if(hm.get("amount").trim().length()==0){
							Utils.showToast(getActivity(), getString(R.string.enter_amountall));
							return;
						}
						String amount=hm.get("amount");
						// Discount and credit rows are sent as negative amounts, e.g. "20" becomes
						// -20.0; one already negative, e.g. "-20", is sent as it is.
						if((hm.get("name").equalsIgnoreCase("discount") || hm.get("name").equalsIgnoreCase("credit")) && !amount.startsWith("-"))
							amount="-"+amount;
						jsonObject.put("GL_Item_Name", itemName);
						jsonObject.put("GL_Item_Amount", new Double(amount).doubleValue());
						jsonObject.put("GL_Item_Description", hm.get("details"));
						jsonObject.put("School_Invoice_Item_Identifier",itemIdentifier);
						jsonObject.put("Currency_Identifier",Integer.parseInt(currencyIdentifier));
						jsonObject.put("Payer_Payee", strPayerName);
						jsonarray.put(jsonObject);
					}
					parentObject.put("Bill_Items", jsonarray);
					parentObject.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create Selective Student OnDemand Payment"));
					// The flag is set before the request and cleared in both callbacks, so
					// repeated taps while the request is pending send nothing.
					if (!isCalling) {
						isCalling = true;
						Map<String, String> req_data = new HashMap<>();
						req_data.put("url", Constant.URL + "transaction/double");
						req_data.put("body", parentObject.toString());
						final ParseController parseController =
								new ParseController(getActivity(), ParseController.HttpMethod.POST,
										req_data, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
							@Override
							public void onSuccess(String result) {
								isCalling = false;
								try {
									JSONObject jsonObject = new JSONObject(result);
									// Success is judged only by a "message" key in the reply. The
									// form then resets its payer, currency, mode, dates, comment
									// and items and adds one fresh row; branch, term, bank
									// account, revenue account and the audience selections are
									// kept.
									if (jsonObject.has("message")) {
										Utils.showAlert(getActivity(), "Success", "Successfully sent");
										spnCurrency.setText("");
										spnModeOfPayment.setText("");
										spnMobileNo.setText("");
										currencyIndex = 0;
										mobileNoIndex = 0;
										btnSelectClassroomOrStudent.setText(getString(R.string.selectclassroom));
										btnSelectStudent.setVisibility(View.GONE);
										etMobileNo.setText("");
										etPayerName.setText("");
										etDueDate.setText("");
										etComment.setText("");
										totalAmount = 0;
										tvTotalAmount.setText(getString(R.string.total_payment_amount) + ": " + 0);
										listofItems.clear();
										chkSendNotification.setChecked(false);
										isCheck2 = false;
										if(!pref.getPERMISSION_ONDEMANDDATEPICKER()){
											etDueDate.setText(Utils.getCurrentDateUI());
										}
										setData(1);
									}
								} catch (Exception e) {
									// A reply that is not a JSON object is shown as is in an
									// alert.
									Utils.showAlert(getActivity(), "Note", result);
									e.printStackTrace();
								}
							}

							@Override
							public void onFailed(String error) {
								isCalling = false;
								displayErrorAlert(error);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Only a single-row bill may be an advance payment. The body becomes a paid student bill
	 * payment, mode 2 sends its students under Student_Identifiers instead of Student_Identifier,
	 * the rows go under "items", and the result is posted to the selective billing endpoint.
	 */
	private void createAdvancePayment(JSONObject parentObject) {
		try {
			if(listofItems.size()>1){
				Utils.showToast(getActivity(), getString(R.string.create_one_advance_payment));
			}else{
				String strDueDate=etDueDate.getText().toString().trim();
				String currencyIdentifier = listofCurrency.get(currencyIndex).get("Currency_Identifier");
				parentObject.put("Trasaction_Type", "Student Bill Payment");
				parentObject.put("Due_Date", Utils.sendDateToApi(strDueDate));
				parentObject.put("Bill_Status", "Paid");
				if(listBranch.contains(spBranch.getText().toString())) {
					String branchnName = spBranch.getText().toString();
					parentObject.put("Branch_Identifier", listOfBranch.get(listBranch.indexOf(branchnName)).get("Branch_Identifier"));
				}
				// Modes 1 and 2 are both sent with the Classroom scope; mode 3 keeps the scope set
				// in submitClick.
				if(typein==1 || typein==2){
					parentObject.put("Transaction_Scope", "Classroom");
					if(typein==2){
						parentObject.remove("Student_Identifier");
						String strTemp[] = selectedStudent.split(",");
						JSONArray jsonArrayStudent = new JSONArray();
						for (int i = 0; i < strTemp.length; i++) {
							jsonArrayStudent.put(Integer.parseInt(strTemp[i]));
						}
						parentObject.put("Student_Identifiers", jsonArrayStudent);
					}
				}
				JSONArray jsonarray=new JSONArray();
				for(int i=0;i<listofItems.size();i++){
					JSONObject jsonObject=new JSONObject();
					HashMap<String, String> hm=listofItems.get(i);
					String itemName=listofInvoice.get(Integer.parseInt(hm.get("pos"))).get("School_Invoice_Item_Name");
					int itemIdentifier=Integer.parseInt(listofInvoice.get(Integer.parseInt(hm.get("pos"))).get("School_Invoice_Item_Identifier"));
					if(hm.get("amount").trim().length()==0){
						Utils.showToast(getActivity(), getString(R.string.enter_amountall));
						return;
					}
					String amount=hm.get("amount");
					if(hm.get("name").equalsIgnoreCase("discount") || hm.get("name").equalsIgnoreCase("credit"))
						amount="-"+amount;
					jsonObject.put("GL_Item_Name", itemName);
					jsonObject.put("GL_Item_Amount", new Double(amount).doubleValue());
					jsonObject.put("GL_Item_Description", hm.get("details"));
					jsonObject.put("School_Invoice_Item_Identifier",itemIdentifier);
					jsonObject.put("Currency_Identifier",Integer.parseInt(currencyIdentifier));
					jsonarray.put(jsonObject);
				}
				parentObject.put("items", jsonarray);
				// This request shares the isCalling flag with submitClick, so only one of the two
				// posts can be pending.
				if (!isCalling) {
					isCalling = true;
					Map<String, String> req_data = new HashMap<>();
					req_data.put("url", Constant.URL + "transaction/student_selective_billing");
					req_data.put("body", parentObject.toString());
					final ParseController parseController =
							new ParseController(getActivity(), ParseController.HttpMethod.POST,
									req_data, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
						@Override
						public void onSuccess(String result) {
							isCalling = false;
							try {
								JSONObject jsonObject = new JSONObject(result);
								// getString throws when the reply has no "status" key; the catch
								// then shows the raw reply in a toast.
								if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
									Utils.showToast(getActivity(), "Successfully sent");
									spnCurrency.setText("");
									spnModeOfPayment.setText("");
									spnMobileNo.setText("");
									btnSelectClassroomOrStudent.setText(getString(R.string.selectstudent));
									etMobileNo.setText("");
									etPayerName.setText("");
									etDueDate.setText("");
									etComment.setText("");
									totalAmount = 0;
									tvTotalAmount.setText(getString(R.string.total_payment_amount) + ": " + 0);
									listofItems.clear();
									chkSendNotification.setChecked(false);
									isCheck2 = false;
									setData(1);
								}
							} catch (Exception e) {
								Utils.showToast(getActivity(), result);
								e.printStackTrace();
							}
						}

						@Override
						public void onFailed(String error) {
							isCalling = false;
							Utils.showToast(getActivity(), error);
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fetches the school's revenue account types over the network. The isAdded check drops a reply
	 * that arrives after the fragment has left its activity, since setting up the dropdown needs
	 * its views.
	 */
	private void getSubAccountID(){
		Map<String, String> req_data = new HashMap<>();
		req_data.put("url", Constant.URL+"school/account_types?school_id=" +pref.getSchoolId()+ "&account_name=revenue");
		req_data.put("apiName", "getRevenueAccountType");
		final ParseController parseController = new ParseController(getActivity(), ParseController.HttpMethod.GET, req_data, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String result) {
				if(isAdded()){
					try {
						JSONArray jsonArray=new JSONArray(result);
						listOfAccountType.clear();
						if(jsonArray.length()>0){
							for(int i=0;i<jsonArray.length();i++){
								HashMap<String, String> hm=new HashMap<String, String>();
								JSONObject jsonObject=jsonArray.getJSONObject(i);
								hm.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
								hm.put("GL_Account_Type_Parent_Identifier", jsonObject.getString("GL_Account_Type_Parent_Identifier"));
								hm.put("GL_Account_Name", jsonObject.getString("GL_Account_Name"));
								hm.put("Revenue_Expense", jsonObject.getString("Revenue_Expense"));
								hm.put("Default_Revenue_Account_Indicator", jsonObject.getString("Default_Revenue_Account_Indicator"));
								listOfAccountType.add(hm);
							}
							if(listOfAccountType.size()>0) {
								setRevenueAccountType();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailed(String error) {
				Utils.showToast(getActivity(), error);
			}
		});
	}
	/**
	 * Inserts a placeholder with identifier "0" at index 0, then pre-selects the first entry
	 * marked Revenue with a default indicator of "1". The placeholder's empty Revenue_Expense
	 * fails the first test, so its missing indicator key is never read.
	 */
	private void setRevenueAccountType(){
		List<String> listofAccountType=new ArrayList<String>();
		for(HashMap<String, String> hm:listOfAccountType){
			listofAccountType.add(hm.get("GL_Account_Name"));
		}
		HashMap<String,String> selectAccountType=new HashMap<String, String>();
		selectAccountType.put("GL_Account_Type_Identifier", "0");
		selectAccountType.put("GL_Account_Name",  strRevenueAccountType[0]);
		selectAccountType.put("Revenue_Expense", "");
		listOfAccountType.add(0, selectAccountType);
		listofAccountType.add(0,strRevenueAccountType[0]);
		final List<String> tempListofAccountType = new ArrayList<String>(listofAccountType);
		for(int i = 0; i < listOfAccountType.size(); i++){
			HashMap<String, String> hm = listOfAccountType.get(i);
			if(hm.get("Revenue_Expense").equalsIgnoreCase("Revenue") && hm.get("Default_Revenue_Account_Indicator").equalsIgnoreCase("1")){
				glAccountIdentifier = Integer.valueOf(hm.get("GL_Account_Type_Identifier"));
				revenueAccountTypeIndex = i;
				spnRevenueAccountType.setText(hm.get("GL_Account_Name"));
				break;
			}
		}
		spnRevenueAccountType.setAdapter(spinnerAdap2(listofAccountType));
		setDropdownFilter(spnRevenueAccountType,imgRevenueAccountType,listofAccountType);
		spnRevenueAccountType.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				revenueAccountTypeIndex = tempListofAccountType.indexOf(spnRevenueAccountType.getText().toString());
				// Choosing the placeholder, or typing text that is not in the list, resets the
				// identifier to 0 so submit refuses the bill.
				if(revenueAccountTypeIndex > 0) {
					glAccountIdentifier = Integer.valueOf(listOfAccountType.get(revenueAccountTypeIndex).get("GL_Account_Type_Identifier"));
				} else {
					glAccountIdentifier = 0;
				}
			}
		});
	}
	/**
	 * Reads bank accounts from the cache and pre-selects the first label containing "cash" in any
	 * letter case; with no match bankAccountIndex stays -1 and the user must pick one before
	 * submitting.
	 */
	private void getBankAccounts() {
		listOfBankAccount.clear();
		try {
			JSONArray jobjinsidearray = new JSONArray(pref.getBankAccountCache());
			for (int x=0;x<jobjinsidearray.length();x++) {
				HashMap<String, String> hm=new HashMap<String, String>();
				JSONObject jobjresult=jobjinsidearray.getJSONObject(x);
				hm.put("School_Bank_Account_Identifier", jobjresult.getString("School_Bank_Account_Identifier"));
				hm.put("Bank_Account_Name", jobjresult.getString("Bank_Account_Name"));
				hm.put("Mobile_Money_Number", jobjresult.getString("Mobile_Money_Number"));
				hm.put("Bank_Name", jobjresult.getString("Bank_Name"));
				listOfBankAccount.add(hm);
			}
			if(listOfBankAccount.size()>0) {
				final List<String> listofAccountType=new ArrayList<String>();
				for(HashMap<String, String> hm:listOfBankAccount) {
					listofAccountType.add(accountLabel(listofAccountType, hm));
				}

				final List<String> tempListofAccountType = new ArrayList<String>(listofAccountType);
				for(int i=0;i<listofAccountType.size();i++){
					if(listofAccountType.get(i).toLowerCase().contains("cash")){
						spnBankAccount.setText(listofAccountType.get(i));
						bankAccountIndex=i;
						break;
					}
				}
				setDropdownFilter(spnBankAccount,imgBankAccount,listofAccountType);
				spnBankAccount.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						// The index comes from a copy of the labels, so it lines up with
						// listOfBankAccount; text not in the list gives -1, which submit rejects.
						bankAccountIndex = tempListofAccountType.indexOf(spnBankAccount.getText().toString());
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Request codes: 107 students of one classroom, 109 classrooms, 108 groups, 110 students of a
	 * single group. Each stores the returned identifier string and shows the returned names, or
	 * the "all" label when the returned count equals the size of the list offered.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 107) {
			selectedStudent=data.getStringExtra("selectedstudent");
			String studentName123=data.getStringExtra("selectedstudentname");
			btnSelectClassroomOrStudent.setText(studentName123);
			int selectedNumber=data.getIntExtra("selectednumber",0);
			if(selectedNumber==listofStudents.size()){
				btnSelectClassroomOrStudent.setText(R.string.allstudents);
			}
		}
		if (requestCode == 109) {
			selectedClassroom=data.getStringExtra("selectedclassroom");
			String classroomName=data.getStringExtra("selectedclassroomname");
			btnSelectClassroomOrStudent.setText(classroomName);
			int selectedNumber=data.getIntExtra("selectednumber",0);
			if(selectedNumber==listofClassRoom.size()){
				btnSelectClassroomOrStudent.setText(R.string.allclassrooms);
			}
		}
		if (requestCode == 108) {
			selectedGroups=data.getStringExtra("selectedgroupid");
			String groupName=data.getStringExtra("selectedgroupname");
			btnSelectClassroomOrStudent.setText(groupName);
			int selectedNumber=data.getIntExtra("size",0);
			if(selectedNumber==listOfGroups.size()){
				btnSelectClassroomOrStudent.setText(R.string.allgroups);
			}
			groupStudent = false;
			// Exactly one group loads its students and shows the student button; none resets the
			// prompt, and several hide the button and clear the student list, so only whole groups
			// can be billed.
			if (selectedNumber != 1) {
				if (selectedNumber == 0) {
					btnSelectStudent.setVisibility(View.GONE);
					listofStudents.clear();
					btnSelectClassroomOrStudent.setText(strGroup[0]);
				} else {
					btnSelectStudent.setVisibility(View.GONE);
					listofStudents.clear();
				}
			} else {
				groupStudent(selectedGroups);
				btnSelectStudent.setText(strStudent[0]);
				btnSelectStudent.setVisibility(View.VISIBLE);
			}
		}
		if (requestCode == 110) {
			selectedStudent=data.getStringExtra("selectedstudent");
			String studentName123=data.getStringExtra("selectedstudentname");
			btnSelectStudent.setText(studentName123);
			int selectedNumber=data.getIntExtra("selectednumber",0);
			if(selectedNumber==listofStudents.size()){
				btnSelectStudent.setText(R.string.allstudents);
			}
			if (selectedNumber == 0) {
				btnSelectStudent.setText(strStudent[0]);
			}
			// A count above zero switches submit to billing the chosen students of the group
			// instead of the whole group.
			groupStudent = selectedNumber>0 ? true : false;
		}
	}
}
