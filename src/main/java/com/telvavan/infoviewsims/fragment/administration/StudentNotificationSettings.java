/*
 * Lets an administrator split a student's monthly SMS or Email notification limit across
 * per-category limits and save that split for chosen students or classrooms. Classrooms come from
 * a cached JSON string in UserPreference, optionally narrowed by branch; choosing a classroom
 * loads its students locally and fetches every student's limits from the notification_limit
 * endpoint. Choosing a student copies that student's limit entry, and choosing a route builds one
 * editable row per category, recomputing the unassigned remainder on each edit. Submit requires a
 * classroom, student and route taken from the lists and an unassigned remainder of exactly zero,
 * then opens a dialog to pick target students or classrooms and sends a PUT with the row values.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentNotificationSettings extends BaseFragment {
	private UserPreference pref;

	/**
	 * Dropdown inputs; every handler looks up their current text in the matching name list rather
	 * than using a stored position.
	 */
	private AutoCompleteTextView spClassroom, spStudent, spNoticeType,
			spBranch;
	private TextView tvTotalUsedLimit, tvMonthly, tvUnAssigned;
	private LinearLayout llayout;
	/**
	 * Maps and name lists come in parallel pairs: index i of listClassroom names the map at index
	 * i of listofClassroom, and likewise listStudent with listofStudents and listBranch with
	 * listOfBranch, so indexOf on a dropdown's text finds its map. With duplicate names indexOf
	 * returns the first match. masterListOfClassroom holds every classroom after branch filtering;
	 * listofClassroom is the view for the chosen branch.
	 */
	private ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>(), 
			listofClassroom = new ArrayList<>(),
			masterListOfClassroom = new ArrayList<>(),
			listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch),
			listOfNotificationLimit = new ArrayList<>();
	
	/**
	 * selectedClassroom and selectedStudent hold identifiers ticked in the target dialog, without
	 * duplicates, and are what sendData serializes.
	 */
	private List<String> listClassroom = new ArrayList<>(),
			listStudent = new ArrayList<>(), listBranch = new ArrayList<>(SchoolBranch.listBranch),
			listNoticeRoute = new ArrayList<>(), selectedClassroom = new ArrayList<>(), selectedStudent = new ArrayList<>();
	
	private RelativeLayout relBranch;
	
	/**
	 * totalLimit and totalUsed come from the monthly fields of the chosen route; unAssigned is
	 * totalLimit minus the sum of the row limits and must be 0 for submit to proceed.
	 */
	private int totalLimit, totalUsed, unAssigned;
	/**
	 * Copy of the chosen student's entry from listOfNotificationLimit; null initially and after
	 * each fetch starts, and while null setNotificaitonLimit does nothing.
	 */
	private HashMap<String, String> studentLimitMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.studentnotificationsettings,
				container, false);
		setTitle(getString(R.string.student_notification_limit));
		pref = new UserPreference(getActivity());

		initUI(view);
		setBranch();
		
		String cl = pref.getClassroomCache();
		getClassroom(cl);
		
		// When opened with a student and classroom in its arguments, the screen preselects them.
		// getStudents blanks spStudent, so the student name has to be set after it; the student's
		// limits are picked later, when the fetch started by getNotificationLimit returns and
		// reads the same arguments.
		Bundle bd = getArguments();
		if (bd != null && bd.containsKey("Student_Identifier") && bd.containsKey("Classroom_Identifier")) {
			spClassroom.setText(bd.getString("Classroom_Name"));
			getStudents(bd.getString("Classroom_Identifier"));
			
			getNotificationLimit(bd.getString("Classroom_Identifier"));
			spStudent.setText(bd.getString("Student_Name"));
		}
		return view;
	}

	private void initUI(View parent) {
		spClassroom = (AutoCompleteTextView) parent
				.findViewById(R.id.spclassroom);
		spStudent = (AutoCompleteTextView) parent
				.findViewById(R.id.spstudent);
		spBranch = (AutoCompleteTextView) parent
				.findViewById(R.id.spbranch);
		spNoticeType = (AutoCompleteTextView) parent
				.findViewById(R.id.spnotificationtype);
		
		tvMonthly = (TextView) parent.findViewById(R.id.tvtotalmonthly);
		tvTotalUsedLimit = (TextView) parent.findViewById(R.id.tvtotalusedlimit);
		
		tvUnAssigned = (TextView) parent.findViewById(R.id.tvtotalunassgin);
		llayout = (LinearLayout) parent.findViewById(R.id.llayout);
		
		relBranch = (RelativeLayout) parent.findViewById(R.id.relbranch);
		
		// Order matters: index 0 must stay SMS and index 1 Email, because setNotificaitonLimit
		// tests the route against those positions.
		listNoticeRoute.add("SMS");
		listNoticeRoute.add("Email");
		
		
		ImageView imgClassroom = (ImageView) parent.findViewById(R.id.imgclassroom),
				imgStudent = (ImageView) parent.findViewById(R.id.imgstudent),
				imgBranch = (ImageView) parent.findViewById(R.id.imgbranch),
				imgNoticeType = (ImageView) parent.findViewById(R.id.imgnotificationtype);
		

		setDropdownFilter(spClassroom, imgClassroom, listClassroom);
		setDropdownFilter(spStudent, imgStudent, listStudent);
		setDropdownFilter(spBranch, imgBranch, listBranch);
		setDropdownFilter(spNoticeType, imgNoticeType, listNoticeRoute);
		
		// Picking a route relabels the header and rebuilds the category rows for that route from
		// studentLimitMap.
		spNoticeType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int pos,
					long arg3) {
				tvMonthly.setText(spNoticeType.getText().toString() + " Monthly (Used / Limit)");
				setNotificaitonLimit(spNoticeType.getText().toString());
			}
		});
		
		parent.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each check compares the typed text with the known names, so free text matching
				// no entry is rejected. Example: totalLimit 100 with rows summing 110 gives
				// unAssigned -10 and the first limit toast; rows summing 90 give 10 and the second
				// toast.
				if (!listClassroom.contains(spClassroom.getText().toString())) {
					Utils.showToast(getActivity(), getString(R.string.selectclassroom));
				} else if(!listStudent.contains(spStudent.getText().toString())) {
					Utils.showToast(getActivity(), getString(R.string.selectstudent));
				} else if(!listNoticeRoute.contains(spNoticeType.getText().toString())) {
					Utils.showToast(getActivity(), getString(R.string.select_notification_type));
				} else if(unAssigned < 0) {
					Utils.showToast(getActivity(), "You cannot assign more limits than the total monthly limit. Unassigned Limit must be 0");
				} else if(unAssigned > 0) {
					Utils.showToast(getActivity(), "You have unassigned limits. Unassigned limit must be 0");
				} else {
					// The dialog opens with just the current student and classroom selected;
					// indexOf cannot miss here because contains was checked above.
					selectedClassroom.clear();
					selectedStudent.clear();
					
					selectedStudent.add(listofStudents.get(listStudent.indexOf(spStudent.getText().toString())).get("Student_Identifier"));
					selectedClassroom.add(listofClassroom.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier"));
					selectStudentClassroomDialog();
					
				}
			}
		});
	}
	
	private void setBranch() {
		// With no branches the branch row is hidden and classrooms are never narrowed by branch.
		if (listOfBranch.size() > 0) {
			try {
				// A single branch is prefilled; the listeners are attached afterwards, so this
				// text does not filter classrooms by itself.
				if (listBranch.size() == 1) { spBranch.setText(listBranch.get(0)); }
				
				spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View arg1,
							int poss, long arg3) {
						String b = spBranch.getText().toString();
						
						// Only a name from the list filters classrooms; its position in listBranch
						// finds the branch map holding Branch_Identifier.
						if (listBranch.contains(b)) {
							setClassroomBranch(listOfBranch.get(listBranch.indexOf(b)).get("Branch_Identifier"));
						}
					}
				});
				

				spBranch.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {}

					@Override
					public void afterTextChanged(Editable s) {
						// Clearing the branch text restores every classroom; listClassroom is
						// refilled in place so it stays the same list object that
						// setDropdownFilter received.
						if(s.toString().trim().length() == 0) {
							listofClassroom = new ArrayList<>(masterListOfClassroom);
							listClassroom.clear();
							for (HashMap<String, String> m: listofClassroom) {
								listClassroom.add(m.get("Classroom_Name"));
							}
						}
					}
				});
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			relBranch.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rebuilds the current classroom lists with only the classrooms whose Branch_Identifier equals
	 * code, ignoring case, keeping the master order (already sorted by name) and the index pairing
	 * between names and maps.
	 */
	private void setClassroomBranch(String code) {
		listofClassroom.clear();
		listClassroom.clear();
		for (HashMap<String, String> m: masterListOfClassroom) {
			if (code.equalsIgnoreCase(m.get("Branch_Identifier"))) {
				listofClassroom.add(m);
			}
		}
		
		for (HashMap<String, String> m: listofClassroom) {
			listClassroom.add(m.get("Classroom_Name"));
		}
	}
	
	/**
	 * Parses the cached classroom JSON array into masterListOfClassroom. getString throws on a
	 * missing field, which ends the loop; the finally block still runs, so
	 * SchoolBranch.filterBranch and setSpClassRoom always get whatever was parsed, possibly
	 * nothing when the cache does not parse.
	 */
	private void getClassroom(String cachev) {
		try {
			masterListOfClassroom.clear();
			listClassroom.clear();
			
			JSONArray jsonVal = new JSONArray(cachev);
			
			if (jsonVal.length() > 0) {
				for (int i = 0; i < jsonVal.length(); i++) {
					HashMap<String, String> mdetails = new HashMap<>();
			
					JSONObject jobj = jsonVal.getJSONObject(i);
					mdetails.put("Classroom_Name", jobj.getString("Classroom_Name"));
					mdetails.put("Classroom_Identifier", jobj.getString("Classroom_Identifier"));
					mdetails.put("Branch_Identifier", jobj.getString("Branch_Identifier"));
					masterListOfClassroom.add(mdetails);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Branch filtering happens on the master list before sorting, so every later branch
			// selection or reset starts from this filtered set.
			masterListOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClassroom));
			setSpClassRoom();
		}
	}
	/**
	 * Sorts the master list by name and copies it into both current lists, then hooks classroom
	 * selection. The comparison lowercases and trims, so "  beta" sorts after "Alpha".
	 */
	private void setSpClassRoom() {
		listClassroom.clear();
		listofClassroom.clear();
		
		Collections.sort(masterListOfClassroom, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> arg0,
					HashMap<String, String> arg1) {
				String subject1 = arg0.get("Classroom_Name");
				String subject2 = arg1.get("Classroom_Name");
				return subject1.toLowerCase().trim().compareTo(subject2.toLowerCase().trim());
			}
		});
		
		for (HashMap<String, String> m : masterListOfClassroom) {
			listClassroom.add(m.get("Classroom_Name"));
			listofClassroom.add(m);
		}

		// Choosing a classroom reloads its students and refetches limits for that classroom
		// identifier; text that is not in the list is ignored.
		spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				if (listClassroom.contains(spClassroom.getText().toString())) {
					int position2 = listClassroom.indexOf(spClassroom.getText().toString());
					String code = listofClassroom.get(position2).get("Classroom_Identifier");
					getStudents(code);
					
					getNotificationLimit(code);
				}
			}
		});
		
	}
	
	/**
	 * Resets the student and route text and both student lists before loading, so a classroom with
	 * no students leaves an empty student list. Rows come from Student.getStudentClassroom and are
	 * read with optString, so absent fields become empty strings instead of failing.
	 */
	private void getStudents(String cl) {
		spStudent.setText("");
		spNoticeType.setText("");
		listofStudents.clear();
		listStudent.clear();
		
		try {
			JSONArray jArray = new JSONArray(Student.getStudentClassroom(cl));
			
			if (jArray.length() > 0) {
				listofStudents.clear();
				for (int i = 0; i< jArray.length(); i++) {
					JSONObject jobj = jArray.optJSONObject(i);
					
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("Classroom_Name", jobj.optString("Classroom_Name"));
					map.put("Student_Identifier", jobj.optString("Student_Identifier"));
	
					map.put("Frist_Name", jobj.optString("Frist_Name"));
					map.put("Last_Name", jobj.optString("Last_Name"));
					map.put("Middle_Name", jobj.optString("Middle_Name"));
	
					map.put("Person_Identifier", jobj.optString("Person_Identifier"));
					map.put("Classroom_Identifier",jobj.optString("Classroom_Identifier"));

					map.put("Status",jobj.optString("Status"));
					map.put("Legal_Guardian_Identifier", jobj.optString("Legal_Guardian_Identifier"));
					listofStudents.add(map);
				}

				// Only reached with at least one student; otherwise the name list stays empty and
				// any earlier item listener is left in place.
				setSpStudent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setSpStudent() {
		// Names are built as Frist_Name, a space, then Last_Name, in listofStudents order, keeping
		// the index pairing that the listener and submit rely on.
		for (HashMap<String, String> map: listofStudents) {
			String studName = map.get("Frist_Name") + " " + map.get("Last_Name");
			listStudent.add(studName);
		}

		spStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				// The text was just set from the dropdown, so indexOf finds the row; with two
				// students of the same name the first one's identifier is used.
				int position2 = listStudent.indexOf(spStudent.getText().toString());
				getStudentLimit(listofStudents.get(position2).get("Student_Identifier"));
			}
		});
		
	}
	
	/**
	 * Resets rows, totals and studentLimitMap before requesting, so a student must be chosen again
	 * from the fresh data. The query passes the one classroom identifier as class_ids.
	 */
	private void getNotificationLimit(String classroomIds) {
		listOfNotificationLimit.clear();
		llayout.removeAllViews();
		
		totalLimit = 0;
		totalUsed = 0;
		unAssigned = 0;
		
		// The header loses its route prefix until a route is chosen again.
		tvMonthly.setText("Monthly (Used / Limit)");
		tvTotalUsedLimit.setText(totalUsed + " / " + totalLimit);
		
		studentLimitMap = null;
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("url",  Constant.URL + "notification_limit" + "?class_ids=" + classroomIds);
		ParseController.AsyncTaskCompleteListener mListener = new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String responseBody) {
				try {
					// Each array element is one student; every field is read with getString, so a
					// single missing field throws, leaves only the students parsed before it, and
					// skips the argument-driven selection below.
					JSONArray jsonVal = new JSONArray(responseBody);
					
					if (jsonVal.length() > 0) {
						for (int i = 0; i< jsonVal.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject jobj = jsonVal.getJSONObject(i);
							map.put("First_Name", jobj.getString("First_Name"));
							map.put("Middle_Name", jobj.getString("Middle_Name"));
							map.put("Last_Name", jobj.getString("Last_Name"));
							
							map.put("Student_Identifier", jobj.getString("Student_Identifier"));
							map.put("Monthly_SMS_Limit", jobj.getString("Monthly_SMS_Limit"));
							map.put("Monthly_Email_Limit", jobj.getString("Monthly_Email_Limit"));
							map.put("SMS_Current_Month_Used", jobj.getString("SMS_Current_Month_Used"));
							map.put("Email_Current_Month_Used", jobj.getString("Email_Current_Month_Used"));
							
							map.put("SMS_Calendar_Notification_Limit", jobj.getString("SMS_Calendar_Notification_Limit"));
							map.put("SMS_Calendar_Notification_Count", jobj.getString("SMS_Calendar_Notification_Count"));
							map.put("Email_Calendar_Notification_Limit", jobj.getString("Email_Calendar_Notification_Limit"));
							map.put("Email_Calendar_Notification_Count", jobj.getString("Email_Calendar_Notification_Count"));
							
							map.put("SMS_Birthday_Notification_Limit", jobj.getString("SMS_Birthday_Notification_Limit"));
							map.put("SMS_Birthday_Notification_Count", jobj.getString("SMS_Birthday_Notification_Count"));
							map.put("Email_Birthday_Notification_Limit", jobj.getString("Email_Birthday_Notification_Limit"));
							map.put("Email_Birthday_Notification_Count", jobj.getString("Email_Birthday_Notification_Count"));
							
							map.put("SMS_Receipt_Notification_Limit", jobj.getString("SMS_Receipt_Notification_Limit"));
							map.put("SMS_Receipt_Notification_Count", jobj.getString("SMS_Receipt_Notification_Count"));
							map.put("Email_Receipt_Notification_Limit", jobj.getString("Email_Receipt_Notification_Limit"));
							map.put("Email_Receipt_Notification_Count", jobj.getString("Email_Receipt_Notification_Count"));
							
							map.put("SMS_Bill_Notification_Limit", jobj.getString("SMS_Bill_Notification_Limit"));
							map.put("SMS_Bill_Notification_Count", jobj.getString("SMS_Bill_Notification_Count"));
							map.put("Email_Bill_Notification_Limit", jobj.getString("Email_Bill_Notification_Limit"));
							map.put("Email_Bill_Notification_Count", jobj.getString("Email_Bill_Notification_Count"));
							
							map.put("SMS_Report_Notification_Limit", jobj.getString("SMS_Report_Notification_Limit"));
							map.put("SMS_Report_Notification_Count", jobj.getString("SMS_Report_Notification_Count"));
							map.put("Email_Report_Notification_Limit", jobj.getString("Email_Report_Notification_Limit"));
							map.put("Email_Report_Notification_Count", jobj.getString("Email_Report_Notification_Count"));
							
							
							map.put("SMS_Attendance_Notification_Limit", jobj.getString("SMS_Attendance_Notification_Limit"));
							map.put("SMS_Attendance_Notification_Count", jobj.getString("SMS_Attendance_Notification_Count"));
							map.put("Email_Attendance_Notification_Limit", jobj.getString("Email_Attendance_Notification_Limit"));
							map.put("Email_Attendance_Notification_Count", jobj.getString("Email_Attendance_Notification_Count"));
							
							map.put("SMS_Grades_Notification_Limit", jobj.getString("SMS_Grades_Notification_Limit"));
							map.put("SMS_Grades_Notification_Count", jobj.getString("SMS_Grades_Notification_Count"));
							map.put("Email_Grades_Notification_Limit", jobj.getString("Email_Grades_Notification_Limit"));
							map.put("Email_Grades_Notification_Count", jobj.getString("Email_Grades_Notification_Count"));
							
							map.put("SMS_Behavior_Notification_Limit", jobj.getString("SMS_Behavior_Notification_Limit"));
							map.put("SMS_Behavior_Notification_Count", jobj.getString("SMS_Behavior_Notification_Count"));
							map.put("Email_Behavior_Notification_Limit", jobj.getString("Email_Behavior_Notification_Limit"));
							map.put("Email_Behavior_Notification_Count", jobj.getString("Email_Behavior_Notification_Count"));
							
							map.put("SMS_Class_Notification_Limit", jobj.getString("SMS_Class_Notification_Limit"));
							map.put("SMS_Class_Notification_Count", jobj.getString("SMS_Class_Notification_Count"));
							map.put("Email_Class_Notification_Limit", jobj.getString("Email_Class_Notification_Limit"));
							map.put("Email_Class_Notification_Count", jobj.getString("Email_Class_Notification_Count"));
							
							map.put("SMS_School_Notification_Limit", jobj.getString("SMS_School_Notification_Limit"));
							map.put("SMS_School_Notification_Count", jobj.getString("SMS_School_Notification_Count"));
							map.put("Email_School_Notification_Limit", jobj.getString("Email_School_Notification_Limit"));
							map.put("Email_School_Notification_Count", jobj.getString("Email_School_Notification_Count"));
							
							
							map.put("SMS_Acct_Balance_Notification_Limit", jobj.getString("SMS_Acct_Balance_Notification_Limit"));
							map.put("SMS_Acct_Balance_Notification_Count", jobj.getString("SMS_Acct_Balance_Notification_Count"));
							map.put("Email_Acct_Balance_Notification_Limit", jobj.getString("Email_Acct_Balance_Notification_Limit"));
							map.put("Email_Acct_Balance_Notification_Count", jobj.getString("Email_Acct_Balance_Notification_Count"));
							
							map.put("SMS_Pick_Up_Drop_Off_Notification_Limit", jobj.getString("SMS_Pick_Up_Drop_Off_Notification_Limit"));
							map.put("SMS_Pick_Up_Drop_Off_Notification_Count", jobj.getString("SMS_Pick_Up_Drop_Off_Notification_Count"));
							
							map.put("Email_Pick_Up_Drop_Off_Notification_Limit", jobj.getString("Email_Pick_Up_Drop_Off_Notification_Limit"));
							map.put("Email_Pick_Up_Drop_Off_Notification_Count", jobj.getString("Email_Pick_Up_Drop_Off_Notification_Count"));
							
							map.put("SMS_Child_Assessment_Notification_Limit", jobj.getString("SMS_Child_Assessment_Notification_Limit"));
							map.put("SMS_Child_Assessment_Notification_Count", jobj.getString("SMS_Child_Assessment_Notification_Count"));
							
							map.put("Email_Child_Assessment_Notification_Limit", jobj.getString("Email_Child_Assessment_Notification_Limit"));
							map.put("Email_Child_Assessment_Notification_Count", jobj.getString("Email_Child_Assessment_Notification_Count"));
							
							
							map.put("SMS_Child_Assessment_Daily_Report_Notification_Limit", jobj.getString("SMS_Child_Assessment_Daily_Report_Notification_Limit"));
							map.put("SMS_Child_Assessment_Daily_Report_Notification_Count", jobj.getString("SMS_Child_Assessment_Daily_Report_Notification_Count"));
							
							map.put("Email_Child_Assessment_Daily_Report_Notification_Limit", jobj.getString("Email_Child_Assessment_Daily_Report_Notification_Limit"));
							map.put("Email_Child_Assessment_Daily_Report_Notification_Count", jobj.getString("Email_Child_Assessment_Daily_Report_Notification_Count"));
							
							listOfNotificationLimit.add(map);
						}
					}
					
					// Completes the preselection begun in onCreateView; arguments are cleared
					// afterwards so later classroom changes do not select that student again.
					Bundle bd = getArguments();
					if (bd != null && bd.containsKey("Student_Identifier")) {
						getStudentLimit(bd.getString("Student_Identifier"));
						setArguments(null);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed(String responseBody) {
				displayErrorAlert(responseBody);
			}
		};
		
		// The response is delivered to mListener, so listOfNotificationLimit stays empty until
		// onSuccess runs.
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), mListener);
	}
	
	/**
	 * Resets route, rows and totals, then copies the first entry whose Student_Identifier equals
	 * code, ignoring case. studentLimitMap is only replaced on a match, and no rows appear until a
	 * route is picked again.
	 */
	private void getStudentLimit(String code) {
		spNoticeType.setText("");
		llayout.removeAllViews();

		totalLimit = 0;
		totalUsed = 0;
		unAssigned = 0;
		
		tvMonthly.setText("Monthly (Used / Limit)");
		tvUnAssigned.setText("" + unAssigned);
		tvTotalUsedLimit.setText(totalUsed + " / " + totalLimit);
		
		for (HashMap<String, String> map: listOfNotificationLimit) {
			if (code.equalsIgnoreCase(map.get("Student_Identifier"))) {
				studentLimitMap = new HashMap<String, String>(map);
				break;
			}
		}
	}
	
	/**
	 * Builds one editable row per category limit of the route from studentLimitMap; a route not in
	 * listNoticeRoute falls back to SMS.
	 */
	private void setNotificaitonLimit(String route) {
		if (studentLimitMap != null) {
			llayout.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			
			if (!listNoticeRoute.contains(route)) {
				tvMonthly.setText("SMS Monthly (Used / Limit)");
				route = "SMS";
			}
			
			// Monthly totals come from Monthly_<route>_Limit and <route>_Current_Month_Used;
			// unAssigned is zeroed here and recomputed by calTotalUnAssigned at the end.
			if (route.equalsIgnoreCase(listNoticeRoute.get(0))) { //sms
				totalLimit = Integer.valueOf(convertNullToZerp(studentLimitMap.get("Monthly_SMS_Limit")));
				totalUsed = Integer.valueOf(convertNullToZerp(studentLimitMap.get("SMS_Current_Month_Used")));
				unAssigned = 0;
			} else if (route.equalsIgnoreCase(listNoticeRoute.get(1))) { //email
				totalLimit = Integer.valueOf(convertNullToZerp(studentLimitMap.get("Monthly_Email_Limit")));
				totalUsed = Integer.valueOf(convertNullToZerp(studentLimitMap.get("Email_Current_Month_Used")));
				unAssigned = 0; 
				
			}
			tvTotalUsedLimit.setText(totalUsed + " / " + totalLimit);
			
			Set<String> keys = studentLimitMap.keySet();
			List<String> keyList = new ArrayList<>(keys);
			
			// Natural string order keeps rows in a fixed sequence, for example
			// SMS_Acct_Balance_... before SMS_Attendance_....
			Collections.sort(keyList, new Comparator<String>() {
                @Override
                public int compare(final String object1, final String object2) {
                    return object1.compareTo(object2);
                }
            });
			
			for (String key: keyList) {
				// Keeps per-category limit keys of this route and drops the monthly total. For
				// route SMS, SMS_Bill_Notification_Limit passes, Monthly_SMS_Limit fails on
				// Monthly, and SMS_Bill_Notification_Count fails on Limit.
				if (key.contains("Limit") && key.contains(route) && !key.contains("Monthly")) {
					View view = inflater.inflate(R.layout.rowstudentnotificationlimit, llayout, false);
					// The tag holds the key so sendData can send each row's value under its field
					// name.
					view.setTag(key);
					
					TextView tvname = (TextView) view.findViewById(R.id.tvroute),
							tvused = (TextView) view.findViewById(R.id.tvused);

					EditText edtlimit = (EditText) view.findViewById(R.id.edtlimit);
					
					// Example: SMS_Bill_Notification_Limit gives the label "SMS Bill Notification
					// " and the used-count key SMS_Bill_Notification_Count.
					String displayname = key.replaceAll("_", " ").replace("Limit", "");
					String countkey = key.replace("Limit", "Count");
					
					tvname.setText(displayname);
					tvused.setText(convertNullToZerp(studentLimitMap.get(countkey)));
					edtlimit.setText(getText(studentLimitMap.get(key)));
					
					// Every edit recomputes the remainder, so the checks on submit see current
					// values.
					edtlimit.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
						@Override
						public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
						
						@Override
						public void afterTextChanged(Editable s) {
							calTotalUnAssigned();
						}
					});
					
					llayout.addView(view);
				}
			}
			
			calTotalUnAssigned();
		}
	}
	
	/**
	 * Sums the limits typed in the rows, sets unAssigned to totalLimit minus that sum, colours it
	 * red below zero, green above and black at zero, then decides which rows stay editable.
	 */
	private void calTotalUnAssigned() {
		int totalUnAssigned = 0;
		
		for (int i = 0; i < llayout.getChildCount(); i++) {
			View v = llayout.getChildAt(i);
			EditText edtlimit = (EditText) v.findViewById(R.id.edtlimit);
			
			String edt = convertNullToZerp(edtlimit.getText().toString());
			totalUnAssigned += Integer.valueOf(edt);
		}
		
		// Example: totalLimit 100 with rows 30 and 50 gives 20, shown green; rows 30 and 80 give
		// -10, shown red.
		unAssigned = totalLimit - totalUnAssigned;
		tvUnAssigned.setText(String.valueOf(unAssigned));
		
		
		if (unAssigned < 0) {
			tvUnAssigned.setTextColor(getResources().getColor(R.color.red_origin));
		} else if (unAssigned > 0){
			tvUnAssigned.setTextColor(getResources().getColor(R.color.green2));
		} else {
			tvUnAssigned.setTextColor(getResources().getColor(R.color.black));
		}
		
		for (int i = 0; i < llayout.getChildCount(); i++) {
			View v = llayout.getChildAt(i);
			
			EditText edtlimit = (EditText) v.findViewById(R.id.edtlimit);
			TextView tvused = (TextView) v.findViewById(R.id.tvused);
			
			// While nothing is left to assign, a row stays editable only if its used count is
			// below its limit: used 3 with limit 5 stays enabled, used 5 with limit 5 is disabled.
			// With a positive remainder every row is editable.
			if (unAssigned <= 0) {
				int limit = Integer.valueOf(convertNullToZerp(edtlimit.getText().toString()));
				int used = Integer.valueOf(convertNullToZerp(tvused.getText().toString()));
				
				edtlimit.setEnabled(used < limit);
			} else {
				edtlimit.setEnabled(true);
			}
		}
	}
	
	/**
	 * Target dialog: the admin chooses between students and classrooms and ticks entries, which go
	 * into selectedStudent or selectedClassroom; both selections persist while switching modes. It
	 * opens showing the student list.
	 */
	private void selectStudentClassroomDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialogstudentnotificationsettings);

		final LinearLayout llist = (LinearLayout) dialog.findViewById(R.id.llayout);
		final CheckedTextView selectAll = (CheckedTextView) dialog.findViewById(R.id.chkselectall);
		
		final RadioButton rbStudent = (RadioButton) dialog.findViewById(R.id.rbstudent),
				rbClassroom = (RadioButton) dialog.findViewById(R.id.rbclassroom);
		
		dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.findViewById(R.id.btndone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Done needs at least one entry for the checked mode; the dialog is dismissed
				// before sending.
				if (rbStudent.isChecked() && selectedStudent.size() == 0) {
					Utils.showToast(getActivity(), getString(R.string.select_onestudent));
				} else if (rbClassroom.isChecked() && selectedClassroom.size() == 0) {
					Utils.showToast(getActivity(), getString(R.string.select_oneclass));
				} else {
					dialog.dismiss();
					if (rbStudent.isChecked()) {
						sendData("Student");
					} else if (rbClassroom.isChecked()) {
						sendData("Classroom");
					}
				}
			}
		});

		rbStudent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setStudentList(llist);
			}
		});
		
		rbClassroom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setClassroomList(llist);
			}
		});
		

		selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CheckedTextView does not toggle itself on click, so the state is flipped here
				// before it is read.
				if (selectAll.isChecked()) {
					selectAll.setChecked(false);
				} else {
					selectAll.setChecked(true);
				}

				// Checking select-all fills the active mode's selection from every loaded row;
				// unchecking empties it; either way the list is redrawn to match.
				if (selectAll.isChecked()) {
					if (rbStudent.isChecked()) { 
						selectAllStudents(llist);
					} else if (rbClassroom.isChecked()) {
						selectAllClassrooms(llist);
					}
				} else {
					if (rbStudent.isChecked()) { 
						selectedStudent.clear();
						setStudentList(llist);
					} else if (rbClassroom.isChecked()) {
						selectedClassroom.clear();
						setClassroomList(llist);
					}
				}
			}
		});

		setStudentList(llist);

		dialog.show();
	}

	/**
	 * The parameter named llayout shadows the field, so these redraws touch the dialog list, not
	 * the limit rows.
	 */
	private void selectAllClassrooms(LinearLayout llayout) {
		selectedClassroom.clear();
		for (HashMap<String, String> map: listofClassroom) {
			selectedClassroom.add(map.get("Classroom_Identifier"));
		}
		
		setClassroomList(llayout);
	}
	private void selectAllStudents(LinearLayout llayout) {
		selectedStudent.clear();
		for (HashMap<String, String> map: listofStudents) {
			selectedStudent.add(map.get("Student_Identifier"));
		}
		
		setStudentList(llayout);
	}
	
	/**
	 * Redraws one checkable row per student, ticked when its identifier is in selectedStudent. The
	 * row tag holds the index into listofStudents for the click handler.
	 */
	private void setStudentList(LinearLayout llayout) {
		llayout.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listofStudents.size(); i++) {
			final View view = inflater.inflate(R.layout.row_checked_textview, llayout, false);
			view.setTag(i);

			HashMap<String, String> map = listofStudents.get(i);
			String studentName = map.get("Frist_Name") + " " + map.get("Last_Name");
			
			final CheckedTextView studentName_TV = (CheckedTextView) view.findViewById(R.id.chktext);
			studentName_TV.setText(studentName);
			if (selectedStudent.contains(map.get("Student_Identifier"))) studentName_TV.setChecked(true);
			
			studentName_TV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) view.getTag();
					HashMap<String, String> maps = listofStudents.get(pos);

					if (studentName_TV.isChecked()) studentName_TV.setChecked(false);
					else studentName_TV.setChecked(true);
					
					// Adds the identifier only when absent, so selectedStudent never holds
					// duplicates; unticking removes it.
					if (studentName_TV.isChecked()) {
						if (!selectedStudent.contains(maps.get("Student_Identifier")))
							selectedStudent.add(maps.get("Student_Identifier"));
					} else {
						selectedStudent.remove(maps.get("Student_Identifier"));
					}
				}
			});
			
			llayout.addView(view);
		}
	}
	
	/**
	 * Same as setStudentList, but for listofClassroom and selectedClassroom.
	 */
	private void setClassroomList(LinearLayout llayout) {
		llayout.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listofClassroom.size(); i++) {
			final View view = inflater.inflate(R.layout.row_checked_textview, llayout, false);
			view.setTag(i);

			HashMap<String, String> map = listofClassroom.get(i);
			
			
			final CheckedTextView classroom_TV = (CheckedTextView) view.findViewById(R.id.chktext);
			classroom_TV.setText(map.get("Classroom_Name"));
			if (selectedClassroom.contains(map.get("Classroom_Identifier"))) classroom_TV.setChecked(true);
			
			classroom_TV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) view.getTag();
					HashMap<String, String> maps = listofClassroom.get(pos);

					if (classroom_TV.isChecked()) classroom_TV.setChecked(false);
					else classroom_TV.setChecked(true);
					
					if (classroom_TV.isChecked()) {
						if (!selectedClassroom.contains(maps.get("Classroom_Identifier")))
							selectedClassroom.add(maps.get("Classroom_Identifier"));
					} else {
						selectedClassroom.remove(maps.get("Classroom_Identifier"));
					}
				}
			});
			
			llayout.addView(view);
		}
	}
	
	/**
	 * Builds the PUT body from the limit rows still shown in the fragment's llayout: Updated_By,
	 * one field per row tag with its typed value, scope, and the selected identifiers as integers
	 * under Student_Identifiers or Classroom_Identifiers.
	 */
	private void sendData(final String scope) {
		try {
            JSONObject obj = new JSONObject();
            obj.put("Updated_By", pref.getName());
			
			for (int i = 0; i < llayout.getChildCount(); i++) {
				View v = llayout.getChildAt(i);
				String key = (String) v.getTag();
				
				EditText edtlimit = (EditText) v.findViewById(R.id.edtlimit);
				obj.put(key, convertNullToZerp(edtlimit.getText().toString()));
			}

			
			// A scope other than student, ignoring case, sends classroom identifiers.
			if (scope.equalsIgnoreCase("student")) {
				obj.put("scope", scope);
				
				JSONArray jarray = new JSONArray();
				// Integer.valueOf throws on a non-numeric identifier; the catch below then ends
				// sendData before any request is made.
				for (String s : selectedStudent) jarray.put(Integer.valueOf(s));
				
                obj.put("Student_Identifiers", jarray);
			} else {
				obj.put("scope", scope);
				
				JSONArray jarray = new JSONArray();
				for (String s : selectedClassroom) jarray.put(Integer.valueOf(s));
				
				obj.put("Classroom_Identifiers", jarray);
			}

			Map<String, String> map = new HashMap<String, String>();
			map.put("url",  Constant.URL + "notification_limit");
			map.put("body", obj.toString());
			
			ParseController.AsyncTaskCompleteListener mListener = new ParseController.AsyncTaskCompleteListener() {
				@Override
				public void onSuccess(String responseBody) {
					displaySuccessAlert(responseBody);
					// On success the fragment is popped from the back stack, returning to the
					// previous screen.
					getActivity().getSupportFragmentManager().popBackStack();
				}

				@Override
				public void onFailed(String responseBody) {
					displayErrorAlert(responseBody);
				}
			};

			new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), mListener);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
