/*
 * Lets a user move a chosen set of students from one classroom to another. Classrooms come from
 * the cached JSON in UserPreference. They are parsed into maps, narrowed by SchoolBranch when
 * branches apply, and kept in masterListofClassRoom. They are then copied to listofClassRoom,
 * whose sorted names in listClassRoom back both dropdowns. A position in listClassRoom picks the
 * map at the same position in listofClassRoom, so the two lists must stay in the same order.
 * Choosing a From classroom loads its students into listofStudents and draws one row with a toggle
 * for each. Submit validates both choices, asks for confirmation, then posts the target classroom
 * with the ticked student identifiers and resets the screen on success.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.LoginFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoveStudentsFragment extends BaseFragment {

	/**
	 * Text typed or picked in these is matched back to a classroom by exact string position in
	 * listClassRoom.
	 */
	private AutoCompleteTextView spnClassroomFrom, spnClassroomTo;
	// ALL VIEW
	private LinearLayout llItems;
	/**
	 * Shows the label followed by the number of students whose ischecked value is "true"; it drops
	 * back to 0 when rows are redrawn or after a successful move.
	 */
	private TextView  tvTotalSelectedStudents;
	private CheckBox chkSelectAll;
	/**
	 * Only the first element of each resource array is used, as the toast shown when the matching
	 * dropdown holds no valid classroom name.
	 */
	private String[] strClassFrom, strClassTo;
	private UserPreference pref;
	
	//Branch
	private RelativeLayout relBranch;
	private AutoCompleteTextView  spBranch;
	
	/**
	 * Copies of the static SchoolBranch lists, taken when the fragment is constructed; listBranch
	 * holds names and listOfBranch the maps at the same positions, so a name's index in one finds
	 * its Branch_Identifier in the other.
	 */
	private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String,String>>(SchoolBranch.listOfBranch);
	private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);
	
	/**
	 * All classrooms parsed from the cache after branch filtering; picking a branch narrows from
	 * this list and clearing the branch text restores it.
	 */
	private ArrayList<HashMap<String, String>> masterListofClassRoom = new ArrayList<HashMap<String, String>>();
	/**
	 * Classroom maps currently offered, sorted by name; the map at position i belongs to the name
	 * at position i of listClassRoom.
	 */
	private ArrayList<HashMap<String, String>> listofClassRoom = new ArrayList<HashMap<String, String>>();
	/**
	 * Names from listofClassRoom in the same order, used to turn dropdown text into a position.
	 */
	private ArrayList<String> listClassRoom = new ArrayList<String>();
	/**
	 * Students of the chosen From classroom; each map carries an ischecked value that the row
	 * toggles, select-all, the total and submit all read.
	 */
	private ArrayList<HashMap<String, String>> listofStudents = new ArrayList<HashMap<String, String>>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pref = new UserPreference(getActivity());
		// setClassroom appends to this list, so it is emptied first to avoid duplicates when the
		// activity is recreated.
		listofClassRoom.clear();
		setClassroom(pref.getClassroomCache());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.movestudents, container, false);
		initUI(view);
		setTitle(getString(R.string.movestudents));
		return view;
	}

	private void initUI(View view) {
		//Branch
		relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);
		spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
		ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
		// listClassRoom is passed here as the same object that later code clears and refills in
		// place.
		this.setDropdownFilter(spBranch, imgBranch, listBranch);
		//ClassRoom (FROM)
		spnClassroomFrom = (AutoCompleteTextView) view.findViewById(R.id.spclassroomfrom);
		ImageView imgClassRoomFrom = (ImageView) view.findViewById(R.id.imgclassroomfrom);
		this.setDropdownFilter(spnClassroomFrom, imgClassRoomFrom, listClassRoom);
		//ClassRoom (TO)
		spnClassroomTo = (AutoCompleteTextView) view.findViewById(R.id.spclassroomto);
		ImageView imgClassRoomTo = (ImageView) view.findViewById(R.id.imgclassroomto);
		this.setDropdownFilter(spnClassroomTo, imgClassRoomTo, listClassRoom);

		llItems = (LinearLayout) view.findViewById(R.id.llitems);
		tvTotalSelectedStudents = (TextView) view.findViewById(R.id.tvtotalselectedstudents);
		strClassFrom = getResources().getStringArray(R.array.selectfromclassroom);
		strClassTo = getResources().getStringArray(R.array.toclassroom);
		
		chkSelectAll = (CheckBox) view.findViewById(R.id.chkselectall);
		// A click listener fires only on a user tap, so the setChecked(false) calls elsewhere
		// reset the box without unticking every student.
		chkSelectAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean ischecked = ((CheckBox)v).isChecked();
				
				// Sets every loaded student to match the box, then redraws all rows so their
				// toggles show the new state.
				if(ischecked){
					for (int ii = 0 ; ii < listofStudents.size() ; ii++) {
						HashMap<String, String> map=listofStudents.get(ii);
						map.put("ischecked", "true");
						listofStudents.set(ii, map);
					}
					
				}else{
				
					for (int ii = 0 ; ii < listofStudents.size() ; ii++) {
						HashMap<String, String> map=listofStudents.get(ii);
						map.put("ischecked", "false");
						listofStudents.set(ii, map);
					}
				}
				// Order matters: setData writes 0 to the total while drawing, and
				// totalCheckedStudents then writes the real count, e.g. 12 for 12 loaded students
				// when ticked, 0 when not.
				setData();
				totalCheckedStudents();
			}
		});
		view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chkData();
			}
		});
		// The branch row is made visible only when at least one branch is known; otherwise it
		// keeps its layout visibility.
		if (listOfBranch.size() > 0) {
			relBranch.setVisibility(View.VISIBLE);
		}
		
		spBranch.setAdapter(spinnerAdap2(listBranch));
		// With exactly one branch it is pre-filled; the text watcher below ignores this because
		// the text is not empty.
		if(listBranch.size() == 1){
			spBranch.setText(listBranch.get(0));
		}

		// Picking a branch rebuilds both classroom lists from masterListofClassRoom, keeping rows
		// whose Branch_Identifier equals the branch's ignoring case, sorted by name, and gives
		// each dropdown a fresh adapter.
		spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				
				String branchName = spBranch.getText().toString();
				// The branch map is found by the picked name's position in listBranch, relying on
				// listBranch and listOfBranch sharing the same order.
				String branchId = listOfBranch.get(listBranch.indexOf(branchName)).get("Branch_Identifier");

				if(listBranch.contains(branchName)){
					listofClassRoom.clear();
					listClassRoom.clear();
						
					for (HashMap<String,String> sel : masterListofClassRoom) {
						String clscid = sel.get("Branch_Identifier");
						// With branchId as the receiver, a classroom whose Branch_Identifier is
						// null simply does not match.
						if (branchId.equalsIgnoreCase(clscid)) {
							listofClassRoom.add(sel);
						}
					}

					// Names are compared lowercased and trimmed, so " apple" sorts before
					// "Banana"; Collections.sort is stable, so equal names keep their earlier
					// order.
					Collections.sort(listofClassRoom, new Comparator<HashMap<String, String>>() {

						@Override
						public int compare(HashMap<String, String> lhs,
								HashMap<String, String> rhs) {
							return lhs.get("Classroom_Name").toLowerCase().trim().compareTo(rhs.get("Classroom_Name").toLowerCase().trim());
						}
					});

					for (HashMap<String, String> classroom : listofClassRoom) {
						listClassRoom.add(classroom.get("Classroom_Name"));
					}
					// Each adapter gets its own copy, so neither adapter shares a list object with
					// listClassRoom or with the other.
					ArrayList<String> listClassRoomFrom = new ArrayList<String>(listClassRoom);
					ArrayList<String> listClassRoomTo = new ArrayList<String>(listClassRoom);
					ArrayAdapter<String> dataAdapterFrom = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, listClassRoomFrom);
					dataAdapterFrom.setDropDownViewResource(R.layout.spinner_item);
					spnClassroomFrom.setAdapter(dataAdapterFrom);
					
					ArrayAdapter<String> dataAdapterTo = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, listClassRoomTo);
					dataAdapterTo.setDropDownViewResource(R.layout.spinner_item);
					spnClassroomTo.setAdapter(dataAdapterTo);
				}
			}
		});
		spBranch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only an empty or all-blank branch text restores the full classroom set; partial
				// typing leaves the current lists alone.
				if (s.toString().trim().length() == 0) {
					listofClassRoom.clear();
					listClassRoom.clear();
					// A new copy replaces listofClassRoom, so sorting it does not reorder
					// masterListofClassRoom, though both hold the same maps.
					listofClassRoom = new ArrayList<HashMap<String,String>>(masterListofClassRoom);
					Collections.sort(listofClassRoom, new Comparator<HashMap<String, String>>() {
						
						@Override
						public int compare(HashMap<String, String> lhs,
								HashMap<String, String> rhs) {
							return lhs.get("Classroom_Name").toLowerCase().trim().compareTo(rhs.get("Classroom_Name").toLowerCase().trim());
						}
					});
					for (HashMap<String, String> classroom : listofClassRoom) {
						listClassRoom.add(classroom.get("Classroom_Name"));
					}
					ArrayList<String> listClassRoomFrom = new ArrayList<String>(listClassRoom);
					ArrayList<String> listClassRoomTo = new ArrayList<String>(listClassRoom);
					ArrayAdapter<String> dataAdapterFrom = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, listClassRoomFrom);
					dataAdapterFrom.setDropDownViewResource(R.layout.spinner_item);
					spnClassroomFrom.setAdapter(dataAdapterFrom);
					
					ArrayAdapter<String> dataAdapterTo = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, listClassRoomTo);
					dataAdapterTo.setDropDownViewResource(R.layout.spinner_item);
					spnClassroomTo.setAdapter(dataAdapterTo);
				}
			}
		});

	}

	/**
	 * Checks run in order: From must be an exact name in listClassRoom, then To, then the two must
	 * differ; only then is a yes/no dialog shown, and only Yes sends the request.
	 */
	public void chkData() {

		if (listClassRoom.indexOf(spnClassroomFrom.getText().toString()) <= -1) {
			Utils.showToast(getActivity(), strClassFrom[0]);

		} else if (listClassRoom.indexOf(spnClassroomTo.getText().toString()) <= -1) {
			Utils.showToast(getActivity(), strClassTo[0]);

		} else if (listClassRoom.indexOf(spnClassroomTo.getText().toString()) == listClassRoom.indexOf(spnClassroomFrom.getText().toString())) {
			Utils.showToast(getActivity(), getString(R.string.select_classfromto));

		} else {

			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(R.string.confirm_move);
			// The message is three string resources joined with the From and To names placed
			// between them.
			dialog.setMessage(getString(R.string.pushmsg_move1) + spnClassroomFrom.getText().toString() + getString(R.string.pushmsg_move2) + spnClassroomTo.getText().toString() + getString(R.string.pushmsg_move3));
			dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					callWebservice();
				}
			});
			dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.create().show();
		}
	}

	/**
	 * Posts the To classroom's identifier, the user's name, the ticked students' identifiers and
	 * the school id to student/classroom_migration. With no student ticked it shows a toast and
	 * sends nothing. Any parse or JSON error is printed and no request is made.
	 */
	public void callWebservice() {
		try {

            // To's position in listClassRoom picks its map in listofClassRoom; e.g. To at position
            // 3 sends listofClassRoom.get(3)'s Classroom_Identifier, parsed from its stored string
            // into an int.
            int classroom = Integer.parseInt(listofClassRoom.get(listClassRoom.indexOf(spnClassroomTo.getText().toString())).get("Classroom_Identifier"));
			JSONObject wsobj = new JSONObject();
			wsobj.put("Classroom_Identifier", classroom);
			wsobj.put("Updated_By", pref.getName());
			
			boolean isChecked = false;
			JSONArray studentarray = new JSONArray();
			for (HashMap<String, String> student : listofStudents) {
				
				// Compared trimmed and ignoring case; each student gets an ischecked value of
				// "false" when loaded, so the key is present.
				if(student.get("ischecked").trim().equalsIgnoreCase("true")){
					isChecked = true;
					// Student identifiers are stored as strings and sent as ints in the array.
					studentarray.put(Integer.parseInt(student.get("Student_Identifier")));
				}
			}
			if (!isChecked) {
				Utils.showToast(getActivity(), getString(R.string.selectstudent));
				return;
			}
			wsobj.put("Students", studentarray);
			wsobj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));

			Map<String, String> param = new HashMap<String, String>();
			param.put("url", Constant.URL + "student/classroom_migration");
			param.put("body", wsobj.toString());
			param.put("title", getString(R.string.movestudents));

			// Results come back through the listener: onSuccess shows the reply and resets the
			// screen, while onFailed shows the error and keeps the current choices so the user can
			// retry.
			new ParseController(getActivity(), ParseController.HttpMethod.POST, param, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

				@Override
				public void onSuccess(String json) {
					displaySuccessAlert(json);
					LoginFragment.getStudents(pref.getSchoolId(), getActivity(), pref);
					// After a move the student list, rows, total, both classroom fields and
					// select-all box are all cleared, so a new From choice is needed.
					listofStudents.clear();
					llItems.removeAllViews();
					tvTotalSelectedStudents.setText(getString(R.string.total_selectedstudents) + ": " + 0);
					spnClassroomFrom.setText("");
					spnClassroomTo.setText("");
					chkSelectAll.setChecked(false);
					
				}

				@Override
				public void onFailed(String json) {
					displayErrorAlert(json);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the cached classroom array into maps of name, identifier and branch identifier,
	 * narrows them with SchoolBranch.filterBranch when the employee has branches, saves the result
	 * as the master list and fills the dropdowns. If a required field is missing, the exception is
	 * printed and the master list and adapters are left unset.
	 */
	public void setClassroom(String jsonPref) {

		try {
			JSONArray jAryData = new JSONArray(jsonPref);
			for (int i = 0; i < jAryData.length(); i++) {

				JSONObject jObjData = jAryData.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Classroom_Name", jObjData.getString("Classroom_Name"));
				map.put("Classroom_Identifier", jObjData.getString("Classroom_Identifier"));
				// optString keeps a classroom without a branch from failing the parse, unlike the
				// two getString calls above.
				map.put("Branch_Identifier", jObjData.optString("Branch_Identifier"));

				listofClassRoom.add(map);
			}

			if(SchoolBranch.totalEmployeeBranches>0){
				listofClassRoom = new ArrayList<HashMap<String,String>>(SchoolBranch.filterBranch(listofClassRoom));
			}
			masterListofClassRoom = new ArrayList<HashMap<String,String>>(listofClassRoom);
			setSpClassRoom();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds one row per student in list order; each row and its toggle are tagged with the
	 * student's index in listofStudents so listeners can find that student.
	 */
	private void setData() {

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		llItems.removeAllViews();
		for (int ik = 0 ; ik < listofStudents.size() ; ik++) {
			final HashMap<String, String> map=listofStudents.get(ik);
			View v=inflater.inflate(R.layout.rowmovestudent, llItems, false);

			TextView tvstudentname = (TextView) v.findViewById(R.id.tvstudentname); 
			ToggleButton btnitems = (ToggleButton) v.findViewById(R.id.btnitems);
			
			CheckBox chkclassroom = (CheckBox) v.findViewById(R.id.chkclassroom);
			// INVISIBLE rather than GONE, so the row keeps the checkbox's space without showing
			// it.
			chkclassroom.setVisibility(View.INVISIBLE);
			
		

			tvstudentname.setText(map.get("Frist_Name") + " " + map.get("Last_Name"));
			btnitems.setText(getString(R.string.select));
			tvTotalSelectedStudents.setText(getString(R.string.total_selectedstudents) + ": " + 0);
			
			// A student with no ischecked key is shown unticked.
			if (map.containsKey("ischecked")) {
				if (map.get("ischecked").equals("true")) {
					btnitems.setChecked(true);
				}else{
					btnitems.setChecked(false);
				}
			}else{
				btnitems.setChecked(false);
			}
			
			// The listener is attached after setChecked, so restoring a row's state during a
			// redraw does not write back to the map or recount.
			btnitems.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The tag read here is set further down in the same loop pass, before the row
					// is added and can be tapped.
					int positionnew = (Integer) buttonView.getTag();
					HashMap<String, String> mapNew = listofStudents.get(positionnew);
					mapNew.put("ischecked", "" + isChecked);
					listofStudents.set(positionnew, mapNew);
					totalCheckedStudents();
				}
			});

			// While select-all is ticked the row toggles are disabled, so the selection changes
			// only by unticking select-all.
			if (chkSelectAll.isChecked()) {
				btnitems.setEnabled(false);
			}else{
				btnitems.setEnabled(true);
			}

			v.setTag(ik);
			btnitems.setTag(ik);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
				}
			});
			llItems.addView(v);
		}
	}
	/**
	 * Counts students whose ischecked is exactly "true", case-sensitive unlike the trimmed,
	 * case-free check in callWebservice.
	 */
	private void totalCheckedStudents(){
		int count = 0 ;
		for (HashMap<String, String> student : listofStudents) {
			
			if(student.get("ischecked").equals("true")){
				count++;
			}
		}
		tvTotalSelectedStudents.setText(getString(R.string.total_selectedstudents) + ": " + count);
	}
	/**
	 * Sorts listofClassRoom by lowercased, trimmed name and rebuilds listClassRoom in that order
	 * so positions line up. With no classrooms, listClassRoom stays empty and neither adapters nor
	 * the From listener are set.
	 */
	private void setSpClassRoom() {

		listClassRoom.clear();
		if (listofClassRoom != null && listofClassRoom.size() != 0) {
			Collections.sort(listofClassRoom, new Comparator<HashMap<String, String>>() {

				@Override
				public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
					return lhs.get("Classroom_Name").toLowerCase().trim().compareTo(rhs.get("Classroom_Name").toLowerCase().trim());
				}
			});

			for (HashMap<String, String> classroom : listofClassRoom) {
				listClassRoom.add(classroom.get("Classroom_Name"));
			}
			ArrayList<String> listClassRoomFrom = new ArrayList<String>(listClassRoom);
			ArrayList<String> listClassRoomTo = new ArrayList<String>(listClassRoom);
			spnClassroomFrom.setAdapter(spinnerAdap2(listClassRoomFrom));
			spnClassroomTo.setAdapter(spinnerAdap2(listClassRoomTo));
			// Only the From dropdown loads students; the To choice is read only at submit.
			spnClassroomFrom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					int classroom = Integer.parseInt(listofClassRoom.get(listClassRoom.indexOf(spnClassroomFrom.getText().toString())).get("Classroom_Identifier"));
					getStudentsByClassRoom(classroom);
				}
			});
		}
	}

	/**
	 * The previous classroom's students, rows and select-all box are cleared first, so a classroom
	 * with no students leaves an empty screen.
	 */
	private void getStudentsByClassRoom(int ClassroomId) {
		listofStudents.clear();
		llItems.removeAllViews();
		chkSelectAll.setChecked(false);
		String response = Student.getStudentClassroom(String.valueOf(ClassroomId));
		chkResponseStudentList(response);
	}

	/**
	 * Each array element becomes a map of string fields; optString turns a missing field into an
	 * empty string instead of failing.
	 */
	private void chkResponseStudentList(String json) {
		try {
			JSONArray jAryData = new JSONArray(json);
			if (jAryData.length() > 0) {

				for (int i = 0; i < jAryData.length(); i++) {
					JSONObject job = jAryData.optJSONObject(i);
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("Classroom_Name", job.optString("Classroom_Name"));
					hm.put("Student_Identifier", job.optString("Student_Identifier"));
					hm.put("Frist_Name", job.optString("Frist_Name"));
					hm.put("Last_Name", job.optString("Last_Name"));
					hm.put("Middle_Name", job.optString("Middle_Name"));
					hm.put("Last_Name", job.optString("Last_Name"));
					hm.put("Mobile_Phone_Number_1", job.optString("Mobile_Phone_Number_1"));
					hm.put("Email_Address_1", job.optString("Email_Address_1"));
					hm.put("Gender", job.optString("Gender"));
					hm.put("Date_Of_Birth", job.optString("Date_Of_Birth"));
					hm.put("Legal_Guardian_Relationship", job.optString("Legal_Guardian_Relationship"));
					hm.put("Person_Identifier", job.optString("Person_Identifier"));
					hm.put("Classroom_Identifier", job.optString("Classroom_Identifier"));
					hm.put("Status", job.optString("Status"));
					hm.put("Created_By", job.optString("Created_By"));
					hm.put("Created_Datetime", job.optString("Created_Datetime"));
					hm.put("Updated_By", job.optString("Updated_By"));
					hm.put("Updated_Datetime", job.optString("Updated_Datetime"));
					hm.put("Legal_Guardian_Identifier", job.optString("Legal_Guardian_Identifier"));
					hm.put("Course_Identifier", job.optString("Course_Identifier"));
					hm.put("Sport_Interest", job.optString("Sport_Interest"));
					hm.put("Music_Interest", job.optString("Music_Interest"));
					hm.put("Other_Interest_1", job.optString("Other_Interest_1"));
					hm.put("Other_Interest_2", job.optString("Other_Interest_2"));
					hm.put("Health_Needs", job.optString("Health_Needs"));
					hm.put("Health_Needs_Detail", job.optString("Health_Needs_Detail"));
					hm.put("Student_Image", job.optString("Student_Image"));
					// Every loaded student starts unselected, and the select-all box has already
					// been unticked.
					hm.put("ischecked", "false");
					listofStudents.add(hm);
				}

				// Rows are drawn only for a non-empty array; an empty one leaves the already
				// cleared screen as it is.
				setData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
