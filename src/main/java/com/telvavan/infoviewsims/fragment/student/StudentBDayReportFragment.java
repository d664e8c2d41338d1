/*
 * Loads the school's classrooms from a cached preference, then shows three dropdowns: branch,
 * month and classroom. Picking a month, a branch or a classroom fetches that month's student
 * birthdays from the server. onActivityCreated runs after onCreateView, so initUI has already
 * built the views by the time getClassRoomList fills the classroom dropdown. getBirthDayList
 * builds the GET URL and parses the reply into listofBirthDate. setData then sorts that list,
 * inflates one clickable row per student and fills jsonArray for the CSV export button. Several
 * pairs of lists are index-parallel: listClassroom with listofClassRoom, listBranch with
 * listOfBranch, and listMonth with month ids.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentBDayReportFragment extends BaseFragment {
	
	/**
	 * Fallback items for the classroom dropdown, used only when no classrooms are available.
	 */
	private String[] strClass;
	private String[] strMonth;
	/**
	 * Month labels without the array's first entry, so position i is month_id i+1 in the request
	 * URL.
	 */
	private List<String> listMonth=new ArrayList<>();
	private LinearLayout llItems;
	private boolean isFirstTime=true;
	/**
	 * After setSpClassRoom sorts this list, entry i matches name i in listClassroom;
	 * getBirthDayList relies on that to map a chosen name to its Classroom_Identifier.
	 */
	private ArrayList<HashMap<String,String>> listofClassRoom=new ArrayList<>();
	private List<String> listClassroom=new ArrayList<>();
	private ArrayList<HashMap<String,String>> listofBirthDate=new ArrayList<>();
	private UserPreference pref;
	private AutoCompleteTextView spnClassRoom,spnMonth;
	private Spinner spClassRoom;
	/**
	 * Copies of the shared branch data; a name's index in listBranch is used to read the matching
	 * map here, so both must keep the same order.
	 */
	private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
	private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
	private RelativeLayout relBranch;
	private AutoCompleteTextView spBranch;
	/**
	 * Every classroom allowed by SchoolBranch.filterBranch; the branch listeners rebuild
	 * listofClassRoom from it without touching the cache again.
	 */
	private ArrayList<HashMap<String,String>> masterListOfClassroom=new ArrayList<>();
	/**
	 * Rows for the CSV export; set to null at the start of each fetch and rebuilt only in setData,
	 * so the export button sees data only after a successful load.
	 */
	private JSONArray jsonArray;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// pref must exist before getClassRoomList reads the classroom cache and before any URL is
		// built from the school id.
		pref=new UserPreference(getActivity());
		getClassRoomList();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.studentbdayreport, container, false);
		
		initUI(view);
		setTitle(getString(R.string.studentbdayreport));
		
		return view;
	}
	
	private void initUI(View view) {
		
		relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);
		spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
		
		
		ImageView imgBranch = (ImageView)view.findViewById(R.id.imgbranch);
		setDropdown(spBranch,imgBranch);
		
		spnMonth=(AutoCompleteTextView)view.findViewById(R.id.spmonth);
		ImageView mImgMonth   = (ImageView)view.findViewById(R.id.imgmonth);
		setDropdown(spnMonth, mImgMonth);
		
		spnClassRoom=(AutoCompleteTextView)view.findViewById(R.id.spclassroom);
		ImageView imgClassroom  = (ImageView)view.findViewById(R.id.imgclassroom);
		setDropdown(spnClassRoom, imgClassroom);
		
		strClass= getResources().getStringArray(R.array.classroom);
		strMonth=getResources().getStringArray(R.array.selectmonth);
		
		// Drops index 0 of the month array; for example, picking the third remaining label gives
		// indexOf 2 and month_id 3.
		List<String> labels = Arrays.asList(getResources().getStringArray(R.array.selectmonth));
		listMonth=new ArrayList<>(labels);
		listMonth.remove(0);
		ArrayList<String> list=new ArrayList<>(listMonth);
		spnMonth.setAdapter(spinnerAdap2(list));
		isFirstTime=true;
		
		spnMonth.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Fetches only when the text exactly matches a month label; otherwise the old rows
				// are still cleared, leaving an empty list.
				int n=listMonth.indexOf(spnMonth.getText().toString());
				listofBirthDate.clear();
				llItems.removeAllViews();
				if(n>-1){
					getBirthDayList();
				}
			}
		});
		
		llItems=(LinearLayout)view.findViewById(R.id.llitems);
		
		// The branch row stays in its layout-defined visibility when there are no branches.
		if (listOfBranch.size() > 0) {
			relBranch.setVisibility(View.VISIBLE);
		}
		spBranch.setAdapter(spinnerAdap2(listBranch));
		
		// Preselects the only branch; setText does not fire the item click listener, and the text
		// watcher is added later, so the classroom list is not filtered here.
		if (listBranch.size() == 1) {
			spBranch.setText(listBranch.get(0));
		}
		spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String branch = spBranch.getText().toString();
				String branchID = listOfBranch.get(listBranch.indexOf(branch)).get("Branch_Identifier");
				if (listBranch.contains(branch)) {
					
					spnClassRoom.setText("");
					listofClassRoom.clear();
					listClassroom.clear();
					
					// Keeps master classrooms whose Branch_Identifier matches the chosen branch,
					// ignoring case.
					for (HashMap<String, String> class1 : masterListOfClassroom) {
						if (branchID.equalsIgnoreCase(class1.get("Branch_Identifier"))) {
							listofClassRoom.add(class1);
						}
					}
					setSpClassRoom();
					
					// Reloads birthdays for the new branch only when a valid month is already
					// chosen.
					if (listMonth.contains(spnMonth.getText().toString())){
						getBirthDayList();
					}
				}
			}
		});
		
		spBranch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			
			@Override
			public void afterTextChanged(Editable editable) {
				// Clearing the branch text restores every master classroom; a fresh copy is made
				// so that sorting in setSpClassRoom does not reorder masterListOfClassroom.
				if (editable.toString().trim().length() == 0) {
					spnClassRoom.setText("");
					listofClassRoom.clear();
					listClassroom.clear();
					listofClassRoom = new ArrayList<>(masterListOfClassroom);
					setSpClassRoom();
				}
			}
		});
		
		view.findViewById(R.id.tvexport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Export is refused until a fetch has produced at least one row.
				if(jsonArray==null || jsonArray.length()==0){
					Utils.showToast(getActivity(),getString(R.string.fail_export));
				}else {
					String title = "Student Birthday Report - " + spnMonth.getText().toString();
					normalCSVExportDialog(title, pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), jsonArray);
				}
			}
		});
	}
	
	private void getClassRoomList() {
		//------Offline-------------
		listofClassRoom.clear();
		listClassroom.clear();
		// Reads the cached classroom data and keeps only classrooms passing
		// SchoolBranch.filterBranch.
		listofClassRoom = ClassRoom.getClassRoomList(pref.getClassroomCache());
		listofClassRoom = new ArrayList<>(SchoolBranch.filterBranch(listofClassRoom));
		masterListOfClassroom= new ArrayList<>(listofClassRoom);
		setSpClassRoom();
	}
	
	private void setSpClassRoom() {
		// An empty or null list falls back to the static array, and no item listener is attached
		// in that case.
		if (listofClassRoom == null || listofClassRoom.size() == 0) {
			spnClassRoom.setAdapter(spinnerAdap(strClass));
		} else {
			// Sorts by trimmed, lower-cased name, so "b1" and " B1" compare equal.
			Collections.sort(listofClassRoom, new Comparator<HashMap<String, String>>() {
				public int compare(HashMap<String, String> s1,
								   HashMap<String, String> s2) {
					return s1.get("Classroom_Name").toLowerCase().trim().compareTo(s2.get("Classroom_Name").toLowerCase().trim());
				}
			});
			// Add all items in Array List
			for (HashMap<String, String> h : listofClassRoom) {
				// Appends names without clearing listClassroom, so each caller clears it first;
				// otherwise names would repeat and indexes would no longer line up.
				listClassroom.add(h.get("Classroom_Name"));
			}
			ArrayList<String> list = new ArrayList<>(listClassroom);
			spnClassRoom.setAdapter(spinnerAdap2(list));
			spnClassRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					int n = listClassroom.indexOf(spnClassRoom.getText().toString());
					
					// A classroom pick triggers a fetch only when both the month and the classroom
					// text match a known entry.
					if (listMonth.contains(spnMonth.getText().toString())) {
						if (n > -1) {
							getBirthDayList();
						}
					}
				}
			});
		}
	}
	
	private void getBirthDayList(){
		
		String str;
		listofBirthDate.clear();
		llItems.removeAllViews();
		// Clears the export data, so a failed or empty fetch leaves nothing to export.
		jsonArray = null;
		Map<String, String> map = new HashMap<>();
		// A classroom name that is not in the list gives a school-wide request; a known name adds
		// class_id.
		int c=listClassroom.indexOf(spnClassRoom.getText().toString());
		if(c <= -1) {
			// For example, the third month label gives "student/birthdays?month_id=3&school_id=…",
			// plus a branch filter.
			int m = listMonth.indexOf(spnMonth.getText().toString()) + 1;
			str = "student/birthdays?month_id=" + m + "&school_id="+pref.getSchoolId();
			
			// The chosen branch's identifier is sent; without one, users without all-branch access
			// are limited to their employee branch.
			if (listBranch.contains(spBranch.getText().toString())) {
				str = str + "&branch_ids=" + listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");
			} else if (!SchoolBranch.hasAllBranches) {
				str = str + "&branch_ids=" + SchoolBranch.getEmployeeBranchId();
			}
			
			map.put("url", Constant.URL + str);
		}else{
			int class_id=Integer.parseInt(listofClassRoom.get(listClassroom.indexOf(spnClassRoom.getText().toString())).get("Classroom_Identifier"));
			int m=listMonth.indexOf(spnMonth.getText().toString())+1;
			str="student/birthdays?month_id="+m+"&school_id="+pref.getSchoolId()+"&class_id="+class_id;
			
			// This request sends the branch as branch_id, while the school-wide request uses
			// branch_ids.
			if (listBranch.contains(spBranch.getText().toString())) {
				str = str + "&branch_id=" + listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");
			} else if (!SchoolBranch.hasAllBranches) {
				str = str + "&branch_id=" + SchoolBranch.getEmployeeBranchId();
			}
			
			map.put("url", Constant.URL + str);
		}
		
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String result) {
				// The local jsonArray below shadows the field, which setData rebuilds from
				// listofBirthDate.
				listofBirthDate.clear();
				try {
					JSONArray jsonArray = new JSONArray(result);
					if(jsonArray.length()>0){
						for(int i=0;i<jsonArray.length();i++) {
							JSONObject job=jsonArray.getJSONObject(i);
							HashMap<String, String> map = new HashMap<>();
							// getString throws when a key is missing; the catch block then shows
							// the raw response text as a toast.
							map.put("Frist_Name", job.getString("Frist_Name"));
							map.put("Last_Name",job.getString("Last_Name"));
							map.put("Middle_Name", job.getString("Middle_Name"));
							map.put("Date_Of_Birth", job.getString("Date_Of_Birth"));
							map.put("Status", job.getString("Status"));
							map.put("Classroom_Name", job.getString("Classroom_Name"));
							map.put("Classroom_Identifier", job.getString("Classroom_Identifier"));
							map.put("Student_Identifier", job.getString("Student_Identifier"));
							listofBirthDate.add(map);
						}
						setData();
					}else{
						// An empty array shows a no-record toast; the rows were already cleared
						// before the request.
						Utils.showToast(getActivity(),getString(R.string.fail_record));
					}
				} catch (Exception e) {
					Utils.showToast(getActivity(),result);
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed(String result) {
				Utils.showToast(getActivity(),result);
			}
		});
	}
	
	private void setData() {
		llItems.removeAllViews();
		
		// With nothing to show, jsonArray stays null from the fetch reset, so export stays
		// disabled.
		if(listofBirthDate.size()==0){
			return;
		}
		
		// Sorts students by trimmed, lower-cased last name before building rows, so row order and
		// export order match.
		Collections.sort(listofBirthDate, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> p1,
							   HashMap<String, String> p2) {
				return p1.get("Last_Name").toLowerCase().trim().compareTo(p2.get("Last_Name").toLowerCase().trim());
			}
		});
	
		// Built in row order, one object per student, with the same name text and formatted date
		// as the screen.
		jsonArray=new JSONArray();
		LayoutInflater inflater=LayoutInflater.from(getActivity());
		for(int i=0;i<listofBirthDate.size();i++){
			
			final HashMap<String, String> addData=listofBirthDate.get(i);
			View v=inflater.inflate(R.layout.rowstudentbdayreport, llItems, false);
			TextView tvStudent=(TextView)v.findViewById(R.id.tvstudentname);
			TextView tvDOB=(TextView)v.findViewById(R.id.tvdob);
			// The displayed name is ordered last, first, middle.
			String studentname=getText(addData.get("Last_Name"))+" "+getText(addData.get("Frist_Name"))+" "+getText(addData.get("Middle_Name"));
			tvStudent.setText(studentname);
			tvDOB.setText(Utils.getMonthDateForAPP(addData.get("Date_Of_Birth")));
			// The tag is the index into the sorted list; it stays valid because getBirthDayList
			// clears the rows and the list together.
			v.setTag(i);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					int indexMap = (int)v.getTag();
					HashMap<String, String> map = listofBirthDate.get(indexMap);
					Bundle bundle=new Bundle();
					bundle.putString("student_id", map.get("Student_Identifier"));
					// Unlike the row text, the name passed to the dashboard is first name then
					// last name.
					bundle.putSerializable("student_name", getText(map.get("Frist_Name"))+" "+getText(map.get("Last_Name")));
					bundle.putString("classid", map.get("Classroom_Identifier"));
					((MainActivity)getActivity()).studentId=map.get("Student_Identifier");
					((MainActivity)getActivity()).classId=map.get("Classroom_Identifier");
					StudentDashboardFragment fragment=StudentDashboardFragment.getInstance(bundle);
					mCommitCallback.onFragmentCommit(fragment,true);
					
				}
			});
			
			llItems.addView(v);
			
			try{
				JSONObject jobj=new JSONObject();
				jobj.put("Student", studentname);
				jobj.put("Classroom", addData.get("Classroom_Name"));
				jobj.put("DOB", Utils.getMonthDateForAPP(addData.get("Date_Of_Birth")));
				
				jsonArray.put(jobj);
			}catch (Exception e){
				e.printStackTrace();
			}
			
		}
	}
	
}
