/*
 * Shows a report of students not yet billed over a date range. The user picks dates by typing,
 * through a date picker, or by choosing a school term, and can also pick a branch and a classroom.
 * Submitting sends a GET request, and the JSON array it returns is turned into clickable rows.
 * Branch, classroom and term choices each live in a pair of parallel lists, one of display names
 * for the dropdowns and one of records, and a typed name is turned into an index in the name list
 * that then selects the record at that same index. Choosing a branch narrows the classroom list
 * and clearing it restores the full list; tapping a row opens a selective bill for that student,
 * and tapping a header re-sorts the loaded rows and redraws them.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.restapi.ParseController.HttpMethod;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnbilledStudentReportFragment extends BaseFragment {

	private EditText etStartDate, etEndDate;
	private AutoCompleteTextView spSchoolTerm, spBranch,spClassRoom;
	private RelativeLayout relBranch;
	private String[] strClass, strBranch, strTerm;
	private String endDate, beginDate;
	private TextView tvTotal;
	private UserPreference pref;
	private ImageView imgBeginDate, imgEndDate;
	private LinearLayout linearLayout;
	private DatabaseHelper dbHelper;
	/**
	 * Classroom records currently offered, kept in the same order as the names in listClassroom so
	 * that an index found in one selects the record in the other.
	 */
	private ArrayList<ClassRoom> listofClassRoom =new ArrayList<ClassRoom>();
	/**
	 * Every classroom the fragment can offer. Branch filtering copies from it into listofClassRoom
	 * and an emptied branch field restores from it; it is only ever replaced wholesale, never
	 * filtered in place.
	 */
	private ArrayList<ClassRoom> masterListofClassRoom =new ArrayList<ClassRoom>(ClassRoom.listOfClassRoom);
	/**
	 * Branch records; entry i matches name i in listBranch, an order that both getData and the
	 * branch listener depend on.
	 */
	private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
	/**
	 * Rows from the latest response in display order; sorting reorders this list in place and
	 * setData draws it.
	 */
	private List<HashMap<String, String>> listofStudents = new ArrayList<HashMap<String, String>>();
	/**
	 * Term records parsed from the cached term JSON, index-aligned with the names in listTerm.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
	private List<String> listBranch =new ArrayList<String>(SchoolBranch.listBranch);
	private List<String> listClassroom = new ArrayList<String>();
	private List<String> listTerm = new ArrayList<String>();
	/**
	 * Direction flag passed to Utils.sortString; it is flipped before every sort, so the first
	 * header tap sorts with false.
	 */
	private boolean asc_desc = true;

	/**
	 * Runs after onCreateView, so the date fields and branch row that
	 * getClassRoomListAndBranchList fills already exist; the database helper is created first
	 * because the offline path reads classrooms from it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dbHelper = new DatabaseHelper(getActivity());
		getClassRoomListAndBranchList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.unbilledstudentreport, container,
				false);
		// Must exist before onActivityCreated runs getClassRoomListAndBranchList, which reads the
		// term cache from it.
		pref =new UserPreference(getActivity());
		initUI(view);
		setTitle(getString(R.string.unbilledstudentreport));
		return view;
	}

	private void initUI(View view) {
		spClassRoom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
		spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
		spSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
		linearLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
		relBranch =  (RelativeLayout) view.findViewById(R.id.relbranch);
		strBranch = getResources().getStringArray(R.array.selectbranch);
		strClass = getResources().getStringArray(R.array.classroom);
		strTerm = getResources().getStringArray(R.array.schoolterm);
		// Empties the term and classroom name lists; the branch names copied from
		// SchoolBranch.listBranch stay.
		setDefaultSpinner();

		imgBeginDate = (ImageView) view.findViewById(R.id.imgstartdate);
		imgEndDate = (ImageView) view.findViewById(R.id.imgenddate);
		imgBeginDate.setOnClickListener(mShowStartDateDialog);
		imgEndDate.setOnClickListener(mShowEndDateDialog);
		etStartDate = (EditText) view.findViewById(R.id.etstartdate);
		etEndDate = (EditText) view.findViewById(R.id.etenddate);
		tvTotal = (TextView) view.findViewById(R.id.tvtotal);

		ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
		ImageView imgTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
		ImageView imgClass = (ImageView) view.findViewById(R.id.imgclassroom);

		// The name lists passed here are the same objects that are later cleared and refilled in
		// place and never reassigned, so whatever setDropdownFilter keeps always refers to the
		// current names.
		setDropdownFilter(spBranch, imgBranch, listBranch);
		setDropdownFilter(spSchoolTerm,imgTerm,listTerm);
		setDropdownFilter(spClassRoom,imgClass,listClassroom);

		// Both header labels share one listener, which picks the sort field from the tapped view's
		// id.
		view.findViewById(R.id.tvname).setOnClickListener(sortListner);
		view.findViewById(R.id.tvclass).setOnClickListener(sortListner);

		view.findViewById(R.id.btnsubmit).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						getData();
					}
				});
		
		view.findViewById(R.id.btnexport).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Export is offered only when the stored permission allows it; otherwise a toast
				// explains why.
				if (pref.getPERMISSION_UNBILLEDSTUDENTSEXPORT()) {
					final Dialog dialog = new Dialog(getActivity());

					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.selectexportreporttypedialog);
					Button btnTitle = (Button) dialog.findViewById(R.id.btntitle);
					btnTitle.setText(getString(R.string.enter_email));
					final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
					dialog.findViewById(R.id.btnsubmit).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Passes the typed address as it is, together with the report title,
							// and closes the dialog once the call returns.
							exportData(pref,getString(R.string.unbilledstudentreport), edtReceiverEmail.getText().toString());
							dialog.dismiss();
						}
					});
					dialog.findViewById(R.id.btnclose).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
					// The window size is set after show(), which gives the dialog the full screen
					// width with its height fitted to the content.
					dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
				}else{
					Utils.showToast(getActivity(),getString(R.string.permissionmsg));
				}
			}
		});
		

	}

	/**
	 * Validates the two date fields, builds the query URL from the dates and any classroom and
	 * branch choice, and fetches the rows. Results arrive later in onSuccess, which fills
	 * listofStudents and calls setData.
	 */
	private void getData() {
		tvTotal.setText("");
		linearLayout.removeAllViews();
		// Emptied so that an export started before the new response arrives does not include
		// students from the previous query.
		listOfExport = new ArrayList<>();
		
		String strBegin =etStartDate.getText().toString().trim();
		String strEnd = etEndDate.getText().toString().trim();
		
		// Checks run in order and stop at the first problem, moving focus to that field: empty
		// start, empty end, invalid start, invalid end.
		if (strBegin.length() == 0) {
			Utils.showToast(getActivity(),
					getString(R.string.enter) + " " + getString(R.string.start_date));
			etStartDate.requestFocus();
		} else if (strEnd.length() == 0) {
			Utils.showToast(getActivity(),
					getString(R.string.enter) + " " + getString(R.string.end_date));
			etEndDate.requestFocus();
		}else if(!Utils.chkUIDateIsValid(strBegin)){
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
			etStartDate.requestFocus();
		}else if(!Utils.chkUIDateIsValid(strEnd)){
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
			etEndDate.requestFocus();
		}else{
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			Date fromdate, todate;
			// If parsing fails, the exception is only logged and the request still goes out; only
			// a start later than the end stops here. Equal dates pass, since compareTo returns 0.
			try {
				fromdate = sdf.parse(strBegin);
				todate = sdf.parse(strEnd);
				if (fromdate.compareTo(todate) > 0)
				{
					Utils.showToast(getActivity(), getResources()
							.getString(R.string.dateerror));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// These locals hide the fields of the same names and hold the dates in the form the
			// API takes.
			String beginDate =Utils.sendDateToApi(strBegin);
			String endDate = Utils.sendDateToApi(strEnd);
			// indexOf returns -1 for text that is not a known name, but these indexes are used
			// only inside the contains checks below. With duplicate names the first match wins.
			// Example: names North and South with text South give index 1, and if record 1's
			// identifier is 7 the URL gains &branch_id=7.
			int posBranch =listBranch.indexOf(spBranch.getText().toString());
			int posClass =listClassroom.indexOf(spClassRoom.getText().toString());
			
			String url= Constant.URL + "transaction/students_unbilled?school_id=" + pref.getSchoolId()
					+ "&date_from=" + beginDate + "&date_to=" + endDate;
			// Stays true only when neither dropdown holds a known name.
			boolean isFilter  = true;
			
			// Integer.parseInt throws NumberFormatException if the identifier is not a plain
			// integer, and nothing in this method catches it.
			if (listClassroom.contains(spClassRoom.getText().toString())) {
				url += "&class_id=" + Integer.parseInt(listofClassRoom.get(posClass).getClassroom_identifier());
				isFilter = false;
			}
			if(listBranch.contains(spBranch.getText().toString())){
				url += "&branch_id=" + Integer.parseInt(listofBranch.get(posBranch).get("Branch_Identifier"));
				isFilter = false;
			}

			// Without a class or branch filter, restrict to the employee's branches
			if(isFilter && !SchoolBranch.hasAllBranches){
				url += "&branch_identifiers="+SchoolBranch.getEmployeeBranchId();
			}
			
			// Cleared before the request so that onSuccess appends only the new rows.
			listofStudents.clear();

			Map<String,String>params = new HashMap<String,String>();
			params.put("url", url);

			new ParseController(getActivity(), HttpMethod.GET, params,true, getString(R.string.loading),new AsyncTaskCompleteListener() {

				@Override
				public void onSuccess(String response) {
					try {
						// A response that is not a JSON array, or a row missing any of the eight
						// keys, throws here. The catch then shows the raw response through
						// displaySuccessAlert and draws no rows. Rows parsed before the failure
						// stay in listofStudents.
						JSONArray jsonArray = new JSONArray(response);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("First_Name", jsonObject.getString("First_Name"));
							map.put("Last_Name", jsonObject.getString("Last_Name"));
							map.put("Middle_Name", jsonObject.getString("Middle_Name"));
							map.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
							map.put("Status", jsonObject.getString("Status"));
							map.put("Mobile_Phone_Number_1", jsonObject.getString("Mobile_Phone_Number_1"));
							map.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
							map.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
							listofStudents.add(map);
						}
						setData();
					} catch (Exception e) {
						displaySuccessAlert(response);
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailed(String result) {
					displayErrorAlert(result);
				}
			});
		}
	}

	/**
	 * With a network, builds branch and classroom choices from the copied static lists and reads
	 * terms from the cached term JSON in preferences. Without one, it uses classrooms stored in
	 * the local database if caching is allowed, and otherwise reports a network error. Terms and
	 * branch listeners are set up only on the network path.
	 */
	private void getClassRoomListAndBranchList() {
		if (Utils.isNetworkAvailable(getActivity())) {
			listClassroom.clear();
			setBranchSpinner();
			chkResponseClassRoomList();
			try {
				listOfSchoolTerm.clear();
				JSONArray termCacheArray = new JSONArray(pref.getTermCache());
				for (int i = 0; i < termCacheArray.length(); i++) {
					JSONObject obj = termCacheArray.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("School_Term_Identifier",obj.getString("School_Term_Identifier"));
					map.put("Begin_Date", obj.getString("Begin_Date"));
					map.put("End_Date", obj.getString("End_Date"));
					map.put("Term_Name", obj.getString("Term_Name"));
					map.put("Note_Comment", obj.getString("Note_Comment"));
					map.put("Current_Term_Indicator",obj.getString("Current_Term_Indicator"));
					map.put("Next_Term_Begin_Date",obj.getString("Next_Term_Begin_Date"));
					listOfSchoolTerm.add(map);
					
					// When several terms carry the indicator 1, the dates of the last such term
					// are the ones left in the fields.
					if (obj.getString("Current_Term_Indicator").equals("1")) {
						String beginDateServer=obj.getString("Begin_Date");
						String endDateServer=obj.getString("End_Date");
						
						beginDate = Utils.getDateForAPP(beginDateServer);
						endDate = Utils.getDateForAPP(endDateServer);
						etEndDate.setText(endDate);
						etStartDate.setText(beginDate);
					}
				}
				
				// An empty cache leaves the term list empty and sets no term listener.
				if(termCacheArray.length()>0)
				{
					setSpSchoolTerm();
				}
			} catch (Exception e) {
				// A malformed cache or a missing key stops parsing here. Terms added before that
				// stay in listOfSchoolTerm, but setSpSchoolTerm is never reached, so listTerm
				// stays empty.
				e.printStackTrace();
			}
		} else {

			if (pref.getCacheDataAllow()) {
				listofClassRoom = dbHelper.getClassRooms();
				setSpClassRoom();
			} else {
				internetError();
			}
		}
	}

	private View.OnClickListener mShowStartDateDialog = new OnClickListener() {

		@Override
		public void onClick(View v) {
			DatePickerFragment newFragment = new DatePickerFragment();
			// Each date icon has its own listener, and the edit text is attached only when the
			// clicked id matches that icon.
			switch (v.getId()) {
			case R.id.imgstartdate:
				newFragment.setEditTextToDisplay(etStartDate);
				break;
			}
			// Shown through the child fragment manager, so the picker belongs to this fragment.
			newFragment.show(getChildFragmentManager(), null);
		}
	};

	private View.OnClickListener mShowEndDateDialog = new OnClickListener() {

		@Override
		public void onClick(View v) {
			DatePickerFragment newFragment = new DatePickerFragment();
			switch (v.getId()) {
			case R.id.imgenddate:
				newFragment.setEditTextToDisplay(etEndDate);
				break;
			}
			newFragment.show(getChildFragmentManager(), null);
		}
	};

	/**
	 * Sorts the current classroom records by trimmed, lower-cased name and rebuilds the name list
	 * in that same order, which keeps the two lists index-aligned. With no records, the name list
	 * is left empty.
	 */
	private void setSpClassRoom() {
		listClassroom.clear();
		if (listofClassRoom == null || listofClassRoom.size() == 0) {
			return;
		}

		Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {

			public int compare(ClassRoom emp1, ClassRoom emp2) {
				// Example: b2, " A1" and a3 sort as " A1", a3, b2, because each name is trimmed
				// and lower-cased before comparing.
				return emp1.getClassroom_Name().toLowerCase().trim()
						.compareTo(emp2.getClassroom_Name().toLowerCase().trim());
			}
		});

		for (ClassRoom room : listofClassRoom) {
			listClassroom.add(room.getClassroom_Name());
		}

		if (getActivity() == null) {
			return;
		}
	}

	/**
	 * Redraws every row from listofStudents, so it is called after each load and after each sort;
	 * the total and the export copy are refreshed from the same list.
	 */
	private void setData() {
		linearLayout.removeAllViews();
		// The export list becomes a copy of the rows as they are drawn, so it follows the current
		// sort order.
		LayoutInflater inflater = LayoutInflater.from(getActivity());				listOfExport = new ArrayList<>(listofStudents);

		tvTotal.setText("Total Unbilled Students: " + listofStudents.size());

		for (int pos = 0; pos < listofStudents.size(); pos++) {

			View view = inflater.inflate(R.layout.rowunbilledstudentreport,linearLayout, false);

			TextView tvName = (TextView) view.findViewById(R.id.tvname);
			TextView tvClass = (TextView) view.findViewById(R.id.tvclassroom);
			TextView tvPhone = (TextView) view.findViewById(R.id.tvcontactnumber);

			HashMap<String, String> map = listofStudents.get(pos);

			// The name reads last, first, middle; only the middle name passes through getText
			// before the whole string goes through getTextDesk.
			String name = getTextDesk(map.get("Last_Name") + " "
					+ map.get("First_Name") + " "
					+ getText(map.get("Middle_Name")));
			String classRoom = getTextDesk(map.get("Classroom_Name"));
			String phone = getTextDesk(map
					.get("Mobile_Phone_Number_1"));

			tvName.setText(name);
			tvClass.setText(classRoom);
			tvPhone.setText(phone);

			// The row index is stored as the tag. Because setData rebuilds all rows after each
			// sort, the tag always matches the row's place in listofStudents.
			view.setTag(pos);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int tagpos = (Integer) v.getTag();
					HashMap<String, String> map = listofStudents.get(tagpos);

					// The bundle carries the classroom and student identifiers and the same last,
					// first, middle name that the row shows.
					Bundle bundle = new Bundle();
					bundle.putString("class_id",map.get("Classroom_Identifier"));
					bundle.putString("student_id",map.get("Student_Identifier"));
					bundle.putString("student_name",map.get("Last_Name") + " "+ map.get("First_Name") + " "+ getText(map.get("Middle_Name")));

					CreateSelectiveBill createSelectiveBill = CreateSelectiveBill.newInstance(bundle);
					mCommitCallback.onFragmentCommit(createSelectiveBill, true);
				}
			});

			linearLayout.addView(view);
		}

	}

	/**
	 * Runs only when branch records exist. It shows the branch row, pre-fills the branch when
	 * there is exactly one, makes a chosen branch narrow the classrooms and makes an emptied field
	 * restore them.
	 */
	private void setBranchSpinner() {
		if (listofBranch.size() > 0) {
			relBranch.setVisibility(View.VISIBLE);
			try {
				if (listBranch.size() == 1) {
					// Set before the text watcher is added, so this pre-fill does not run
					// afterTextChanged; it also does not narrow the classrooms, since only an item
					// click does that.
					spBranch.setText(listBranch.get(0));
				}

				spBranch.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The choice is resolved by matching the field's text against listBranch,
						// not by the click position.
						String strBranch = spBranch.getText().toString();
						if (listBranch.contains(strBranch)) {
							int posSelected = listBranch.indexOf(strBranch);
							String branch_id = listofBranch.get(posSelected).get("Branch_Identifier"); 
							setClassroomBranch(branch_id);
						}
					}
				});

				spBranch.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
					}

					@Override
					public void afterTextChanged(Editable arg0) {

						// Only an emptied field restores the classrooms; editing to some other
						// partial text leaves the last narrowed list. The restored names follow
						// master order and are not re-sorted.
						if (arg0.toString().trim().length() == 0) {
							listofClassRoom = new ArrayList<ClassRoom>(masterListofClassRoom);

							listClassroom.clear();
							for (ClassRoom room : listofClassRoom) {
								listClassroom.add(room.getClassroom_Name());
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
	 * Rebuilds both classroom lists from the master list, keeping rooms whose branch identifier
	 * equals branch_id ignoring case. listofClassRoom is always a separate list from the master,
	 * so clearing it leaves the master intact. No sort is applied here.
	 */
	private void setClassroomBranch(String branch_id) {
		listofClassRoom.clear();
		listClassroom.clear();

		for (ClassRoom room : masterListofClassRoom) {
			if (branch_id.equalsIgnoreCase(room.getBranch_identifier())) {
				listofClassRoom.add(room);
			}
		}

		for (ClassRoom room : listofClassRoom) {
			listClassroom.add(room.getClassroom_Name());
		}
	}

	private void setDefaultSpinner() {
		listTerm.clear();
		listClassroom.clear();
	}

	/**
	 * Narrows the master list through ClassRoom.filterBranch with the branch records, then copies
	 * it as the working list. The finally block refreshes the names even when filtering throws; in
	 * that case the earlier lists are kept.
	 */
	private void chkResponseClassRoomList() {
		try {
			masterListofClassRoom = new ArrayList<ClassRoom>(ClassRoom.filterBranch(listofBranch));
			listofClassRoom = new ArrayList<ClassRoom>(masterListofClassRoom);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			setSpClassRoom();
		}

	}

	/**
	 * Fills term names in listOfSchoolTerm order and sets the item listener. Choosing a term
	 * copies its begin and end dates, converted by Utils.getDateForAPP, into the two date fields
	 * and overwrites whatever was typed; with duplicate term names, indexOf picks the first.
	 */
	private void setSpSchoolTerm() {
		listTerm.clear();
		if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0) {
			return;
		}
		for (HashMap<String, String> map : listOfSchoolTerm) {
			listTerm.add(map.get("Term_Name"));
		}

		spSchoolTerm.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (listTerm.contains(spSchoolTerm.getText().toString())) {
					int pos = listTerm.indexOf(spSchoolTerm.getText().toString());

					String beginDateServer = listOfSchoolTerm.get(pos).get(
							"Begin_Date");
					String endDateServer = listOfSchoolTerm.get(pos).get(
							"End_Date");

					String begin_date = Utils.getDateForAPP(beginDateServer);
					String end_date = Utils.getDateForAPP(endDateServer);
					etStartDate.setText(begin_date);
					etEndDate.setText(end_date);
				}
			}
		});
	}

	private View.OnClickListener sortListner =new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ignored while no rows are loaded, so the direction does not flip on an empty report.
			if(listofStudents.size() >0){
				asc_desc =!asc_desc;
				switch (v.getId()) {
				case R.id.tvname:
					sortStringData("Last_Name");
					break;
				case R.id.tvclass:
					sortStringData("Classroom_Name");
					break;
				}
				setData();
			}
		}
	};

	/**
	 * Sorts listofStudents in place by one string field using the current direction.
	 * Collections.sort is stable, so rows with equal values keep their previous relative order.
	 */
	private void sortStringData(final String strField) {
		Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
				return Utils.sortString(o1.get(strField), o2.get(strField),asc_desc);
			}

		});
	}

}
