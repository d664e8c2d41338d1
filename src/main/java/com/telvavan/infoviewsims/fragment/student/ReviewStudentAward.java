/*
 * Screen that looks up student awards filtered by branch, classroom, student and school term, and
 * lists each award as a tappable row. Terms are read from a cached JSON string in UserPreference,
 * classrooms from the shared ClassRoom list narrowed by branch, and students are loaded for the
 * chosen classroom. Each dropdown keeps a list of record maps beside a list of display names at
 * the same positions, and the selection listeners reset the lists and indices downstream of any
 * change. Submitting calls getData, which builds the request from the current text of the
 * dropdowns and, on success, hands the records to setData. setData draws the rows and rebuilds the
 * JSON array that the export link sends.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.ReviewStudentAwardDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.restapi.ParseController.HttpMethod;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewStudentAward extends BaseFragment {


	/**
	 * Copies of the shared branch tables, taken when the fragment is built; a name's position in
	 * listBranch is the position of its map in listOfBranch, so indexOf on the text finds the
	 * record.
	 */
	private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
	private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);
	private RelativeLayout relBranch;
	private AutoCompleteTextView spBranch;
	private AutoCompleteTextView spnClassroom, spnSchoolTerm, spnStudent;
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
	private ArrayList<String> listSchoolTerm = new ArrayList<String>();
	/**
	 * Keeps every classroom the user may see, so a branch change can refilter listOfClassroom from
	 * it and clearing the branch can restore the full set.
	 */
	private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<HashMap<String, String>>();
	private ArrayList<String> listClassroom = new ArrayList<String>();
	private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<HashMap<String, String>>();
	private ArrayList<String> listStudent = new ArrayList<String>();
	/**
	 * Award records from the last successful fetch; row tags and the row click handler index into
	 * it.
	 */
	private ArrayList<HashMap<String, String>> listOfData = new ArrayList<HashMap<String, String>>();
	private LinearLayout llayout;
	/**
	 * Null until setData runs and reset to null at the start of each fetch, so the export link
	 * only works for rows that are currently shown.
	 */
	private JSONArray jsonArray;
	private UserPreference pref;
	/**
	 * Becomes "Term" when a term is chosen and "class" when a student is chosen; the student check
	 * runs last, so it wins when both are set. setData uses it to pick which columns to show.
	 */
	private String classTerm = "";
	/**
	 * Positions in the display-name lists, with -1 meaning none chosen; the set methods use them
	 * to restore the dropdown text.
	 */
	private int classInd = -1, studentInd = -1, termInd = -1;
	/**
	 * Resource arrays: element 0 of strTerm and strStudent is the toast shown when submit
	 * validation fails, and strStudent also serves as the student dropdown's placeholder adapter.
	 */
	private String[] strTerm, strClass, strStudent;
	private TextView tvClassTerm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reviewstudentawards, container, false);
		// Must be created before initUI, which reads the saved classroom list from it.
		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.student_award_review));
		initUI(view);
		getSchoolTerm();
		return view;
	}


	private void initUI(View view) {
		relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);
		spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
		ImageView imgbranch = (ImageView) view.findViewById(R.id.imgbranch);
		setDropdown(spBranch, imgbranch);
		spnClassroom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
		ImageView imgclassroom = (ImageView) view.findViewById(R.id.imgclassroom);
		setDropdown(spnClassroom, imgclassroom);
		spnSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
		ImageView imgschoolterm = (ImageView) view.findViewById(R.id.imgschoolterm);
		setDropdown(spnSchoolTerm, imgschoolterm);
		spnStudent = (AutoCompleteTextView) view.findViewById(R.id.spstudent);
		ImageView imgstudent = (ImageView) view.findViewById(R.id.imgstudent);
		setDropdown(spnStudent, imgstudent);
		tvClassTerm = (TextView) view.findViewById(R.id.tvclassroom);
		llayout = (LinearLayout) view.findViewById(R.id.llayout);
		strTerm = getResources().getStringArray(R.array.schoolterm);
		strClass = getResources().getStringArray(R.array.classroom);
		strStudent = getResources().getStringArray(R.array.studentarray);
		// Classrooms load only when the preference holds some. They are narrowed by branch access
		// before being stored as the master list.
		if(pref.getListOfClassroom().size() > 0){
			listOfClassroom = new ArrayList<HashMap<String, String>>(ClassRoom.listOfClassroom);
			listOfClassroom = new ArrayList<HashMap<String, String>>(SchoolBranch.filterBranch(listOfClassroom));
			masterListOfClassroom = new ArrayList<HashMap<String,String>>(listOfClassroom);
			setClassroom();
		}
		view.findViewById(R.id.btnsubmit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A term on its own is enough to search, but once a classroom is chosen a student
				// must be chosen too. With neither classroom nor term, the term prompt is shown.
				if((listClassroom.indexOf(spnClassroom.getText().toString()) <= -1) && (listSchoolTerm.indexOf(spnSchoolTerm.getText().toString()) <= -1)) {
					Utils.showToast(getActivity(), strTerm[0]);
				}
				else if((listClassroom.indexOf(spnClassroom.getText().toString()) > -1) && (listStudent.indexOf(spnStudent.getText().toString()) <= -1)) {
					Utils.showToast(getActivity(), strStudent[0]);
				} else
					getData();
			}
		});
		
		// The branch row is shown only when branches exist, and a single branch is filled in
		// automatically. That setText runs before the TextWatcher is added, so it does not reset
		// the classroom lists.
		if (listOfBranch.size() > 0)
			relBranch.setVisibility(View.VISIBLE);
		spBranch.setAdapter(spinnerAdap2(listBranch));
		if (listBranch.size() == 1)
			spBranch.setText(listBranch.get(0));
		spBranch.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int arg2,
					long arg3) {
				// The branch is found by its text, not by the adapter position, because the
				// filtered dropdown list can place an entry at a different index than listBranch.
				String branchName = spBranch.getText().toString();
				int branchInd = listBranch.indexOf(branchName);
				HashMap<String, String> map = listOfBranch.get(branchInd);
				String branchId = map.get("Branch_Identifier");
				if (listBranch.contains(branchName)) {
					spnClassroom.setText("");
					spnStudent.setText("");
					listOfClassroom.clear();
					listClassroom.clear();
					termInd = -1;
					classInd = -1;
					studentInd = -1;
					// Only classrooms whose Branch_Identifier matches the chosen branch, ignoring
					// case, are kept.
					for (HashMap<String, String> map2 : masterListOfClassroom) {
						if (branchId.equalsIgnoreCase(map2.get("Branch_Identifier"))) {
							listOfClassroom.add(map2);
						}
					}
					setClassroom();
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
				String branchName = s.toString();
				// Emptying the branch field undoes the filter: all selections are reset and the
				// full master list of classrooms comes back.
				if (branchName.trim().length() == 0) {
					spnClassroom.setText("");
					spnStudent.setText("");
					listOfClassroom.clear();
					listClassroom.clear();
					termInd = -1;
					classInd = -1;
					studentInd = -1;
					listOfClassroom = new ArrayList<HashMap<String,String>>(masterListOfClassroom);
					setClassroom();
				}
			}
		});
		view.findViewById(R.id.tvexport).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The file title gets the term and the classroom added when each field matches a
				// known entry, for example "Student Awards - Term 2 - Class A".
				if(jsonArray != null && jsonArray.length() != 0) {
					String head = "Student Awards";
					if (listSchoolTerm.contains(spnSchoolTerm.getText().toString()))  {
						head += " - " + spnSchoolTerm.getText().toString();
					}
					if (listClassroom.contains(spnClassroom.getText().toString())) {
						head += " - " + spnClassroom.getText().toString();
					}
					normalCSVExportDialog(head, pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), jsonArray);
				} else
					Utils.showToast(getActivity(), getString(R.string.fail_export));
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// In guided-report mode, with the toggle off, the classroom and term come from
		// GuidedReport and the fetch runs at once, skipping the submit checks. setText does not
		// fire the item listeners, so classInd and termInd stay unchanged.
		if (GuidedReport.isGuidedReport && !GuidedReportToggle.isGuidedToggle) {
			spnClassroom.setText(GuidedReport.strClassName);
			spnSchoolTerm.setText(GuidedReport.strTermName);
			getData();
		}
		guideReportToggle();
	}
	
	private void guideReportToggle() {
		FragmentManager fm = getChildFragmentManager();
		// Relies on the child fragment at R.id.guideFrag being present in this layout.
		GuidedReportToggle guideToggle = (GuidedReportToggle) fm.findFragmentById(R.id.guideFrag);
		guideToggle.UItitle = getString(R.string.student_award_review);
	}


	/**
	 * Rebuilds the display names from listOfClassroom in order, so the two lists line up by index.
	 */
	private void setClassroom() {
		listClassroom.clear();
		for (int i = 0; i < listOfClassroom.size(); i++) {
			HashMap<String, String> hashMap = listOfClassroom.get(i);
			listClassroom.add(hashMap.get("Classroom_Name"));
		}
		// The adapter gets a copy, so later clear() calls on the field do not touch the list
		// passed to it.
		ArrayList<String> listClassroom = new ArrayList<String>(this.listClassroom);
		if (classInd > -1)
			spnClassroom.setText(this.listClassroom.get(classInd));
		spnClassroom.setAdapter(spinnerAdap2(listClassroom));
		spnClassroom.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int index,
					long arg3) {
				// Looked up by text because the position passed in comes from the filtered
				// dropdown. After typing filters the list to two entries, position 0 may be the
				// fifth classroom in the full list.
				int pos = ReviewStudentAward.this.listClassroom.indexOf(spnClassroom.getText().toString());
				classInd = pos;
				// The chosen student belongs to the old classroom.
				studentInd = -1;
				spnStudent.setText("");
				if (pos > -1) {
					HashMap<String, String> hashMap = listOfClassroom.get(pos);
					String classId = hashMap.get("Classroom_Identifier");
					getStudent(classId);
				}
				else {
					spnStudent.setAdapter(spinnerAdap(strStudent));
				}
			}
		});
	}


	/**
	 * Any missing key makes getString throw, which skips the whole term list and shows the failure
	 * toast.
	 */
	private void getSchoolTerm() {
		listOfSchoolTerm.clear();
		try {
			listOfSchoolTerm.clear();
			JSONArray result = new JSONArray(pref.getTermCache());
			for (int i = 0; i < result.length(); i++) {
				JSONObject obj = result.getJSONObject(i);
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
				hashMap.put("Begin_Date", obj.getString("Begin_Date"));
				hashMap.put("End_Date", obj.getString("End_Date"));
				hashMap.put("Term_Name", obj.getString("Term_Name"));
				hashMap.put("Note_Comment", obj.getString("Note_Comment"));
				hashMap.put("Current_Term_Indicator", obj.getString("Current_Term_Indicator"));
				hashMap.put("Next_Term_Begin_Date", obj.getString("Next_Term_Begin_Date"));
				listOfSchoolTerm.add(hashMap);
			}
			if(listOfSchoolTerm.size() > 0)
				setSchoolTerm();
		} catch (Exception e) {
			Utils.showToast(getActivity(), getString(R.string.fail_term));
		}
	}

	/**
	 * Adds to listSchoolTerm without clearing it first; the only caller here is getSchoolTerm, run
	 * once from onCreateView.
	 */
	private void setSchoolTerm() {
		for (HashMap<String, String> map : listOfSchoolTerm) {
			listSchoolTerm.add(map.get("Term_Name"));
		}
		ArrayList<String> listTerm = new ArrayList<String>(listSchoolTerm);
		if (termInd > -1)
			spnSchoolTerm.setText(listSchoolTerm.get(termInd));
		spnSchoolTerm.setAdapter(spinnerAdap2(listTerm));
		spnSchoolTerm.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				termInd = listSchoolTerm.indexOf(spnSchoolTerm.getText().toString());
			}
		});
	}


	/**
	 * optString gives an empty string for missing keys, so incomplete student records are still
	 * kept. If parsing fails or no students come back, the student dropdown keeps its previous
	 * adapter.
	 */
	private void getStudent(String classId) {
		listOfStudent.clear();
		listStudent.clear();
		try {
			String strStudent = Student.getStudentClassroom(classId);
			JSONArray result = new JSONArray(strStudent);
			if (result.length() > 0) {
				listOfStudent.clear();
				for (int i = 0; i < result.length(); i++) {
					JSONObject obj = result.optJSONObject(i);
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("Classroom_Identifier", obj.optString("Classroom_Identifier"));
					hashMap.put("Student_Identifier", obj.optString("Student_Identifier"));
					hashMap.put("Frist_Name", obj.optString("Frist_Name"));
					hashMap.put("Last_Name", obj.optString("Last_Name"));
					hashMap.put("Middle_Name", obj.optString("Middle_Name"));
					hashMap.put("ischecked", "false");
					listOfStudent.add(hashMap);
				}
			}
			if(listOfStudent.size() > 0)
				setStudent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The sort compares first names with String.compareTo, which is case-sensitive, so "Zoe" comes
	 * before "adam". studentInd and listStudent both refer to this sorted order.
	 */
	private void setStudent() {
		listStudent.clear();
		Collections.sort(listOfStudent, new Comparator<HashMap<String, String>>() {

			@Override
			public int compare(HashMap<String, String> lhs,
					HashMap<String, String> rhs) {
				return lhs.get("Frist_Name").compareTo(rhs.get("Frist_Name"));
			}
		});
		for (HashMap<String, String> map : listOfStudent) {
			listStudent.add(map.get("Frist_Name") + " "
					+ map.get("Last_Name"));
		}
		ArrayList<String> listStd = new ArrayList<String>(listStudent);
		if (studentInd > -1)
			spnStudent.setText(listStudent.get(studentInd));
		spnStudent.setAdapter(spinnerAdap2(listStd));
		spnStudent.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				studentInd = listStudent.indexOf(spnStudent.getText().toString());
			}
		});
	}

	/**
	 * The old rows and export data are cleared before the request, so a failed fetch leaves an
	 * empty screen. The local termInd and studentInd hide the fields and are worked out again from
	 * the current text.
	 */
	private void getData() {
		listOfData.clear();
		llayout.removeAllViews();
		jsonArray = null;
		// With school 5, term 12, student 40 and branch 3 the path is
		// "student/student_awards?school_id=5&term_id=12&student_id=40&branch_ids=3". If no branch
		// is chosen and the user lacks access to all branches, the user's own branch is sent;
		// otherwise there is no branch filter.
		String url = "student/student_awards?school_id=" + pref.getSchoolId();
		int termInd = listSchoolTerm.indexOf(spnSchoolTerm.getText().toString());
		if (termInd > -1) {
			classTerm = "Term";
			url += "&term_id=" + listOfSchoolTerm.get(termInd).get("School_Term_Identifier");
		}
		int studentInd = listStudent.indexOf(spnStudent.getText().toString());
		if (studentInd > -1) {
			classTerm = "class";
			url += "&student_id=" + listOfStudent.get(studentInd).get("Student_Identifier");
		}
		
		if (listBranch.contains(spBranch.getText().toString())) {
			int ind = listBranch.indexOf(spBranch.getText().toString());
			HashMap<String, String> hashMap = listOfBranch.get(ind);
			url += "&branch_ids=" + hashMap.get("Branch_Identifier");
		}
		else if (!SchoolBranch.hasAllBranches) {
			// adding user branch
			url += "&branch_ids=" + SchoolBranch.getEmployeeBranchId();
		}
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + url);
		new ParseController(getActivity(), HttpMethod.GET, map, true, getString(R.string.loading), new AsyncTaskCompleteListener() {

			@Override
			public void onSuccess(String result) {
				try {
					// This local array hides the field. If any record lacks a key, getString
					// throws, so setData is skipped even for the records already read.
					JSONArray jsonArray = new JSONArray(result);
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object = jsonArray.getJSONObject(i);
							HashMap<String, String> hashMap = new HashMap<String, String>();
							hashMap.put("Student_Award_Identifier", object.getString("Student_Award_Identifier"));
							hashMap.put("School_Term_Identifier", object.getString("School_Term_Identifier"));
							hashMap.put("Student_Identifier", object.getString("Student_Identifier"));
							hashMap.put("School_Award_Identifier", object.getString("School_Award_Identifier"));
							hashMap.put("Award_Date", object.getString("Award_Date"));
							hashMap.put("Terminal_Report_Indicator", object.getString("Terminal_Report_Indicator"));
							hashMap.put("Award_Comment", object.getString("Award_Comment"));
							hashMap.put("Awarded_by", object.getString("Awarded_by"));
							hashMap.put("Created_By", object.getString("Created_By"));
							hashMap.put("Updated_By", object.getString("Updated_By"));
							hashMap.put("First_Name", object.getString("First_Name"));
							hashMap.put("Last_Name", object.getString("Last_Name"));
							hashMap.put("Classroom_Name", object.getString("Classroom_Name"));
							// The award name, description and grade level come from the nested
							// School_Award object.
							JSONObject obj = object.getJSONObject("School_Award");
							hashMap.put("Award_Name", obj.getString("Award_Name"));
							hashMap.put("Award_Description", obj.getString("Award_Description"));
							hashMap.put("Grade_level", obj.getString("Grade_level"));
							listOfData.add(hashMap);
						}
					} else
						Utils.showToast(getActivity(), getString(R.string.fail_record));
					if(listOfData.size() > 0)
						setData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String error) {
				displayMessage(error);
			}
		});
	}
	
	/**
	 * Each row is tagged with its index in listOfData, and its click handler reads the tag back to
	 * find the record.
	 */
	private void setData() {
		llayout.removeAllViews();
		jsonArray = new JSONArray();
		LayoutInflater linflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listOfData.size(); i++) {
			final View view = linflater.inflate(R.layout.rowreviewstudentaward, llayout, false);
			view.setTag(i);
			HashMap<String, String> map = listOfData.get(i);
			final TextView tvStudent = (TextView) view.findViewById(R.id.tvstudent);
			final TextView tvClassroomTerm = (TextView) view.findViewById(R.id.tvclassroom);
			TextView tvAwards = (TextView) view.findViewById(R.id.tvawards);
			TextView tvgradeLevel = (TextView) view.findViewById(R.id.tvgradelevel);
			// In student mode every row belongs to the chosen student, so the name comes from the
			// dropdown and the second column shows the record's term name, matched by
			// School_Term_Identifier. If no term matches, the column keeps its layout text. In
			// term mode each record supplies the student and classroom.
			if (!classTerm.equalsIgnoreCase("Term")) {
				tvStudent.setText(spnStudent.getText().toString());
				for (HashMap<String, String> classMap : listOfSchoolTerm) {
					if (classMap.get("School_Term_Identifier").equalsIgnoreCase(map.get("School_Term_Identifier"))) {
						tvClassroomTerm.setText(classMap.get("Term_Name"));
						break;
					}
				}
				tvClassTerm.setText(getString(R.string.term));
			} else {
				tvStudent.setText(getTextDesk(map.get("First_Name") + " " + map.get("Last_Name")));
				tvClassroomTerm.setText(map.get("Classroom_Name"));
				tvClassTerm.setText(getString(R.string.classroom));
			}
			tvAwards.setText(map.get("Award_Name"));
			tvgradeLevel.setText(map.get("Grade_level"));
			
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = (Integer)view.getTag();
					HashMap<String, String> map = listOfData.get(index);
					// Writes Name, Classroom_Name and Term_Name into the shared record map before
					// passing it on, so the dialog gets the same values as the row.
					map.put("Name", tvStudent.getText().toString());
					if (classTerm.equalsIgnoreCase("Term")) {
						map.put("Classroom_Name", tvClassroomTerm.getText().toString());
						map.put("Term_Name", spnSchoolTerm.getText().toString());
					} else {
						map.put("Classroom_Name", spnClassroom.getText().toString());
						map.put("Term_Name", tvClassroomTerm.getText().toString());
					}
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					// Any dialog already open under the "dialog" tag is removed first, so only one
					// is shown. The new dialog is added to the back stack.
					Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					Bundle bundle = new Bundle();
		            bundle.putSerializable("hashmap", map);
		            ReviewStudentAwardDialog.newInstance(bundle).show(ft, "dialog");
				}
			});
			
			llayout.addView(view);
			// Export rows follow the same mode as the display. A JSON error here only drops this
			// record from the export, since the row was already added to the layout.
			try {
				JSONObject object = new JSONObject();
				object.put("Student", map.get("First_Name") + " " + map.get("Last_Name"));
				object.put("Classroom", map.get("Classroom_Name"));
				if (classTerm.equalsIgnoreCase("Term")) {
					object.put("Classroom", map.get("Classroom_Name"));
					object.put("Term", spnSchoolTerm.getText().toString());
				} else {
					object.put("Classroom", spnClassroom.getText().toString());
					object.put("Term", tvClassroomTerm.getText().toString());
				}
				object.put("Grade_Level", getText(map.get("Grade_level")));
				object.put("Award_Name", getText(map.get("Award_Name")));
				object.put("Awarded_by", getText(map.get("Awarded_by")));
				object.put("Award_Comment", getText(map.get("Award_Comment")));
				object.put("Award_Date", Utils.getDateForAPP(map.get("Award_Date")));
				jsonArray.put(object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
