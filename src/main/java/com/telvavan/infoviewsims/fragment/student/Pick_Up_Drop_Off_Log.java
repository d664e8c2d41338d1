/*
 * Shows a school's pick-up and drop-off log for a chosen date range as a list of rows, with
 * filters for classroom, branch and school term. The submit handler checks the two dates and calls
 * getPickupDropoffLogs, which sends a GET request and splits the returned entries into a combined
 * list plus pick-up and drop-off lists. It then hands the combined list to setData for sorting and
 * a full display. Every row is drawn by displayInfo, which also appends to the export array during
 * that full display pass only. The radio buttons and the search icon redraw rows from the split
 * lists, and the export link passes the array to the CSV dialog.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handlers, search and display methods all share the list fields below, and many String fields
 * are scratch values overwritten for each row.
 */
public class Pick_Up_Drop_Off_Log extends BaseFragment {
	private AutoCompleteTextView classroom;
	private AutoCompleteTextView schoolterm;
	private ImageView imgView;
	private ImageView imgtermView;
	private EditText searchF;
	private ImageView searchStud;
	private LinearLayout layout;
	private RadioButton drop_butt;
	private RadioButton pick_butt;
	private EditText startD;
	private EditText endD;
	/**
	 * Scratch strings: the row loops overwrite these for every entry before calling displayInfo,
	 * so they hold only the last row's values and carry no meaning between calls.
	 */
	String strtDate, edDate, startDate, endDate, type, time_Of_PUDO;
	String date_Of_PUDO, status, PUDO_person, studName, staffname;
	private ImageView fstCal;
	private ImageView secCal;
	private Button submit;
	private UserPreference pref;
	/**
	 * Identifier of the chosen classroom, set by the classroom dropdown and again when the request
	 * URL is built.
	 */
	String classID = "";
	/**
	 * Classroom maps currently offered in the dropdown, index-aligned with listClassroom, which
	 * holds their display names.
	 */
	private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
	/**
	 * Every entry from the last response, sorted by Date_Recorded in setData; it is the source for
	 * the full display and the export.
	 */
	private ArrayList<HashMap<String, String>> pickUpdropOffLog = new ArrayList<>();
	/**
	 * Entries whose Event is Pick Up or Both; a Both entry is the same map object in both this
	 * list and dropOffLog.
	 */
	private ArrayList<HashMap<String, String>> pickUpLog = new ArrayList<>();
	/**
	 * Entries whose Event is drop Off or Both; like pickUpLog, it is cleared only by the submit
	 * handler.
	 */
	private ArrayList<HashMap<String, String>> dropOffLog = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
	/**
	 * Full classroom list, kept so listOfClassroom can be refiltered by branch and restored when
	 * the branch text is cleared; it must stay a separate list from listOfClassroom, because
	 * setClassroomBranch clears that one.
	 */
	private ArrayList<HashMap<String, String>> masterlistOfClassroom = new ArrayList<>();
	/**
	 * listOfBranch and listBranch are copies taken when the fragment is created; a name's index in
	 * listBranch is used to read its map from listOfBranch, so both must keep the same order.
	 */
	private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
	private List<String> listClassroom = new ArrayList<>();
	private List<String> listTerm = new ArrayList<>();
	private RelativeLayout relBranch;
	private AutoCompleteTextView spBranch;
	private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
	private String[] school_term;
	/**
	 * Rows for the CSV export; it is set to null when a new request starts, so exporting fails
	 * until new data arrives.
	 */
	private JSONArray jsonArray;
	/**
	 * True only while collectionRunAll runs, so rows drawn by the radio buttons or by search never
	 * add to the export.
	 */
	private boolean exportRows;
	String Person_full_name, student_full_name, Staff_full_name;
	String fname, Mname, Lname, fperson, Mperson, Lperson;
	String fteach, Mteach, Lteach;
	String fstaff, Mstaff, Lstaff, time, date;
	private String[] class_List;
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rb_pick:
				classroom.setVisibility(View.VISIBLE);
				imgView.setVisibility(View.VISIBLE);

				break;

			case R.id.rb_drop:
				classroom.setVisibility(View.GONE);
				imgView.setVisibility(View.GONE);

				break;
			}

		}
	};

	/**
	 * Order matters: initUI must run first because setClassroom, getSchoolTerm and setBranch write
	 * into the views it looks up, and setBranch runs after setClassroom so the master classroom
	 * list is filled before the branch text watcher can restore from it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_pickupdropofflog,
				container, false);
		rootView.setBackgroundColor(Color.WHITE);
		setTitle(getString(R.string.pick_up_drop_off_log));
		pref = new UserPreference(getActivity());
		initUI(rootView);
		setClassroom();
		getSchoolTerm();
		setBranch();
		return rootView;

	}

	/**
	 * Looks up the views and wires every handler; the classroom dropdown starts with the resource
	 * array as its content, which setClassroom replaces when stored classrooms exist.
	 */
	private void initUI(View rootView) {
		classroom = (AutoCompleteTextView) rootView.findViewById(R.id.class_drop);
		schoolterm = (AutoCompleteTextView) rootView.findViewById(R.id.term_drop);
		imgView = (ImageView) rootView.findViewById(R.id.imgclassdrop);
		imgtermView = (ImageView) rootView.findViewById(R.id.imgtermdrop);
		searchF = (EditText) rootView.findViewById(R.id.find_me_first);
		searchStud = (ImageView) rootView.findViewById(R.id.search_student);
		layout = (LinearLayout) rootView.findViewById(R.id.stud_list);
		drop_butt = (RadioButton) rootView.findViewById(R.id.rb_drop);
		pick_butt = (RadioButton) rootView.findViewById(R.id.rb_pick);
		startD = (EditText) rootView.findViewById(R.id.start_date);
		endD = (EditText) rootView.findViewById(R.id.end_date);
		fstCal = (ImageView) rootView.findViewById(R.id.imgStart);
		secCal = (ImageView) rootView.findViewById(R.id.imgEnd);
		submit = (Button) rootView.findViewById(R.id.submit_info);
		spBranch = (AutoCompleteTextView) rootView.findViewById(R.id.spbranch);
		relBranch = (RelativeLayout) rootView.findViewById(R.id.relbranch);
		drop_butt.setOnClickListener(listener);
		pick_butt.setOnClickListener(listener);
		class_List = getResources().getStringArray(R.array.classroom);
		classroom.setAdapter(spinnerAdap(class_List));
		ImageView imgbranch = (ImageView) rootView.findViewById(R.id.imgbranch);
		setDropdownFilter(classroom, imgView, listClassroom);
		setDropdownFilter(schoolterm, imgtermView, listTerm);
		setDropdownFilter(spBranch, imgbranch, listBranch);

		// Each calendar icon opens a new DatePickerFragment, handed one date field as its display
		// target.
		fstCal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setEditTextToDisplay(startD);
				newFragment.show(getChildFragmentManager(), null);
			}
		});

		secCal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setEditTextToDisplay(endD);
				newFragment.show(getChildFragmentManager(), null);
			}
		});
		// Unchecks both radio buttons and empties all three lists before validating, so a failed
		// check leaves the lists empty while the rows already drawn stay until
		// getPickupDropoffLogs clears the layout.
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					pick_butt.setChecked(false);
					drop_butt.setChecked(false);
					pickUpdropOffLog.clear();
					pickUpLog.clear();
					dropOffLog.clear();
					startDate = startD.getText().toString().trim();
					endDate = endD.getText().toString().trim();
					if (startDate != null || endDate != null) {
						// Checks run in order: empty start, empty end, then either date failing
						// Utils.chkUIDateIsValid; only the first failure is reported, as a toast.
						if (startDate.length() == 0) {
							Utils.showToast(
									getActivity(),
									getString(R.string.enter) + " "
											+ getString(R.string.startdate));
						} else if (endDate.length() == 0) {
							Utils.showToast(
									getActivity(),
									getString(R.string.enter) + " "
											+ getString(R.string.enddate));
						} else if ((!Utils.chkUIDateIsValid(startDate))
								|| (!Utils.chkUIDateIsValid(endDate))) {
							Utils.showToast(getActivity(),
									getString(R.string.datevaliderror));
						} else {
							try {
								// Parses both dates as dd/MM/yyyy to compare them; an end before
								// the start stops here, while equal dates pass because before is
								// strict. Example: a start on day 10 and an end on day 9 of the
								// same month shows the date error.
								SimpleDateFormat dates = new SimpleDateFormat(
										"dd/MM/yyyy");
								Date sDate = dates.parse(startDate);
								Date eDate = dates.parse(endDate);
								if (eDate.before(sDate)) {
									Utils.showToast(getActivity(),
											getString(R.string.dateerror));
									return;
								}
								getPickupDropoffLogs(startDate, endDate);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(mContext, "e", Toast.LENGTH_SHORT).show();
				}

			}
		});
		// Redraws the list from dropOffLog alone; this leaves the export array untouched because
		// exportRows is false outside collectionRunAll.
		drop_butt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				layout.removeAllViews();
				try {
					for (int i = 0; i < dropOffLog.size(); i++) {
						HashMap<String, String> map = dropOffLog.get(i);
						fname = map.get("Student_First_Name");
						Mname = map.get("Student_Middle_Name");
						Lname = map.get("Student_Last_Name");
						student_full_name = fname + " " + Mname + " " + Lname;
						fperson = map.get("Pick_Up_Drop_Off_Person_First_Name");
						Mperson = map
								.get("Pick_Up_Drop_Off_Person_Middle_Name");
						Lperson = map.get("Pick_Up_Drop_Off_Person_Last_Name");
						Person_full_name = fperson + " " + Mperson + " "
								+ Lperson;
						fteach = map.get("Teacher_First_Name");
						Mteach = map.get("Teacher_Middle_Name");
						Lteach = map.get("Teacher_Last_Name");
						fstaff = map.get("Staff_First_Name");
						Mstaff = map.get("Staff_Middle_Name");
						Lstaff = map.get("Staff_Last_Name");
						// Picks the employee column: the teacher name when the teacher first name
						// is non-empty (even if a staff name also exists), the staff name when
						// only that is present, and a single space when neither is. The four
						// branches cover every case, so Staff_full_name is set for every row.
						if (getText(map.get("Teacher_First_Name")).length() == 0
								&& getText(map.get("Staff_First_Name")).length() == 0) {
							Staff_full_name = " ";
						} else if (getText(map.get("Teacher_First_Name")).length() == 0
								&& getText(map.get("Staff_First_Name")).length() != 0) {
							Staff_full_name = fstaff + " " + Mstaff + " "
									+ Lstaff;
						} else if (getText(map.get("Teacher_First_Name")).length() != 0
								&& getText(map.get("Staff_First_Name")).length() == 0) {
							Staff_full_name = fteach + " " + Mteach + " "
									+ Lteach;
						} else if (getText(map.get("Teacher_First_Name")).length() != 0
								&& getText(map.get("Staff_First_Name")).length() != 0) {
							Staff_full_name = fteach + " " + Mteach + " "
									+ Lteach;
						}
						// time and date both take the same Date_Recorded text; displayInfo formats
						// one with getTimeFromDate and the other with getMonthDateForAPP.
						time = map.get("Date_Recorded");
						date = map.get("Date_Recorded");
						status = map.get("Event");
						displayInfo(student_full_name, Person_full_name,
								Staff_full_name, time, date, status);
					}
				} catch (Exception e) {
					Toast.makeText(mContext, "e", Toast.LENGTH_SHORT).show();
				}
			}

		});
		// Works like the drop-off handler but reads pickUpLog, so entries with Event Both appear
		// under either button.
		pick_butt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.removeAllViews();
				try {
					for (int i = 0; i < pickUpLog.size(); i++) {
						HashMap<String, String> map = pickUpLog.get(i);
						fname = map.get("Student_First_Name");
						Mname = map.get("Student_Middle_Name");
						Lname = map.get("Student_Last_Name");
						student_full_name = fname + " " + Mname + " " + Lname;
						fperson = map.get("Pick_Up_Drop_Off_Person_First_Name");
						Mperson = map
								.get("Pick_Up_Drop_Off_Person_Middle_Name");
						Lperson = map.get("Pick_Up_Drop_Off_Person_Last_Name");
						Person_full_name = fperson + " " + Mperson + " "
								+ Lperson;
						fteach = map.get("Teacher_First_Name");
						Mteach = map.get("Teacher_Middle_Name");
						Lteach = map.get("Teacher_Last_Name");
						fstaff = map.get("Staff_First_Name");
						Mstaff = map.get("Staff_Middle_Name");
						Lstaff = map.get("Staff_Last_Name");

						if (getText(map.get("Teacher_First_Name")).length() == 0
								&& getText(map.get("Staff_First_Name")).length() == 0) {
							Staff_full_name = " ";
						} else if (getText(map.get("Teacher_First_Name")).length() == 0
								&& getText(map.get("Staff_First_Name")).length() != 0) {
							Staff_full_name = fstaff + " " + Mstaff + " "
									+ Lstaff;
						} else if (getText(map.get("Teacher_First_Name")).length() != 0
								&& getText(map.get("Staff_First_Name")).length() == 0) {
							Staff_full_name = fteach + " " + Mteach + " "
									+ Lteach;
						} else if (getText(map.get("Teacher_First_Name")).length() != 0
								&& getText(map.get("Staff_First_Name")).length() != 0) {
							Staff_full_name = fteach + " " + Mteach + " "
									+ Lteach;
						}

						time = map.get("Date_Recorded");
						date = map.get("Date_Recorded");
						status = map.get("Event");
						displayInfo(student_full_name, Person_full_name,
								Staff_full_name, time, date, status);
					}

				} catch (Exception e) {
					Toast.makeText(mContext, "e", Toast.LENGTH_SHORT).show();
				}
			}
		});
		searchStud.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search();
			}
		});
		View.OnClickListener exportClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Export fails with a toast until a query has filled jsonArray with at least one
				// row.
				if ((jsonArray == null) || jsonArray.length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.fail_export));
				} else {
					// The file name uses the date fields' current text, e.g. Pick Up Drop Off Log
					// (A - B) for start A and end B, so editing a field after loading changes the
					// name but not the rows.
					String file_name = "Pick Up Drop Off Log (" + startD.getText().toString() + " - " + endD.getText().toString() + ")";
					normalCSVExportDialog(
							file_name,
							pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), jsonArray);
				}
			}
		};
		View v = rootView.findViewById(R.id.tvexport);
		v.setOnClickListener(exportClick);
	}

	// search function
	private void search() {
		// Shows rows from the checked button's list whose student first, middle or last name
		// equals the keyword, ignoring case. It is a whole-value match, so ann shows Ann but not
		// Anna. With neither button checked, as right after a submit, the list is just cleared.
		layout.removeAllViews();
		// An empty keyword matches only rows where one of those name parts is itself an empty
		// string.
		String keyword = searchF.getText().toString().trim();
		if (pick_butt.isChecked()) {
			for (int i = 0; i < pickUpLog.size(); i++) {
				HashMap<String, String> map = pickUpLog.get(i);
				fname = map.get("Student_First_Name");
				Mname = map.get("Student_Middle_Name");
				Lname = map.get("Student_Last_Name");
				student_full_name = fname + " " + Mname + " " + Lname;
				fperson = map.get("Pick_Up_Drop_Off_Person_First_Name");
				Mperson = map.get("Pick_Up_Drop_Off_Person_Middle_Name");
				Lperson = map.get("Pick_Up_Drop_Off_Person_Last_Name");
				Person_full_name = fperson + " " + Mperson + " " + Lperson;
				fteach = map.get("Teacher_First_Name");
				Mteach = map.get("Teacher_Middle_Name");
				Lteach = map.get("Teacher_Last_Name");
				fstaff = map.get("Staff_First_Name");
				Mstaff = map.get("Staff_Middle_Name");
				Lstaff = map.get("Staff_Last_Name");
				if (getText(map.get("Teacher_First_Name")).length() == 0
						&& getText(map.get("Staff_First_Name")).length() == 0) {
					Staff_full_name = " ";
				} else if (getText(map.get("Teacher_First_Name")).length() == 0
						&& getText(map.get("Staff_First_Name")).length() != 0) {
					Staff_full_name = fstaff + " " + Mstaff + " " + Lstaff;
				} else if (getText(map.get("Teacher_First_Name")).length() != 0
						&& getText(map.get("Staff_First_Name")).length() == 0) {
					Staff_full_name = fteach + " " + Mteach + " " + Lteach;
				} else if (getText(map.get("Teacher_First_Name")).length() != 0
						&& getText(map.get("Staff_First_Name")).length() != 0) {
					Staff_full_name = fteach + " " + Mteach + " " + Lteach;
				}
				time = map.get("Date_Recorded");
				date = map.get("Date_Recorded");
				status = map.get("Event");
				if (map.size() > 0) {
					// The else-if chain makes a row appear at most once, even when several name
					// parts match the keyword.
					if (map.get("Student_First_Name").equalsIgnoreCase(keyword)) {
						displayInfo(student_full_name, Person_full_name,
								Staff_full_name, time, date, status);
					} else if (map.get("Student_Middle_Name").equalsIgnoreCase(
							keyword)) {
						displayInfo(student_full_name, Person_full_name,
								Staff_full_name, time, date, status);
					} else if (map.get("Student_Last_Name").equalsIgnoreCase(
							keyword)) {
						displayInfo(student_full_name, Person_full_name,
								Staff_full_name, time, date, status);
					}
				} else {
					Toast.makeText(mContext, "No pick Up Logs",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if (drop_butt.isChecked()) {
			for (int i = 0; i < dropOffLog.size(); i++) {
				HashMap<String, String> map = dropOffLog.get(i);
				fname = map.get("Student_First_Name");
				Mname = map.get("Student_Middle_Name");
				Lname = map.get("Student_Last_Name");
				student_full_name = fname + " " + Mname + " " + Lname;
				fperson = map.get("Pick_Up_Drop_Off_Person_First_Name");
				Mperson = map.get("Pick_Up_Drop_Off_Person_Middle_Name");
				Lperson = map.get("Pick_Up_Drop_Off_Person_Last_Name");
				Person_full_name = fperson + " " + Mperson + " " + Lperson;
				fteach = map.get("Teacher_First_Name");
				Mteach = map.get("Teacher_Middle_Name");
				Lteach = map.get("Teacher_Last_Name");
				fstaff = map.get("Staff_First_Name");
				Mstaff = map.get("Staff_Middle_Name");
				Lstaff = map.get("Staff_Last_Name");
				if (getText(map.get("Teacher_First_Name")).length() == 0
						&& getText(map.get("Staff_First_Name")).length() == 0) {
					Staff_full_name = " ";
				} else if (getText(map.get("Teacher_First_Name")).length() == 0
						&& getText(map.get("Staff_First_Name")).length() != 0) {
					Staff_full_name = fstaff + " " + Mstaff + " " + Lstaff;
				} else if (getText(map.get("Teacher_First_Name")).length() != 0
						&& getText(map.get("Staff_First_Name")).length() == 0) {
					Staff_full_name = fteach + " " + Mteach + " " + Lteach;
				} else if (getText(map.get("Teacher_First_Name")).length() != 0
						&& getText(map.get("Staff_First_Name")).length() != 0) {
					Staff_full_name = fteach + " " + Mteach + " " + Lteach;
				}
				time = map.get("Date_Recorded");
				date = map.get("Date_Recorded");
				status = map.get("Event");
				if (map.size() > 0) {
					if (map.get("Student_First_Name").equalsIgnoreCase(keyword)) {
						displayInfo(student_full_name, Person_full_name,
								Staff_full_name, time, date, status);
					} else if (map.get("Student_Middle_Name").equalsIgnoreCase(
							keyword)) {
						displayInfo(student_full_name, Person_full_name,
								Staff_full_name, time, date, status);
					} else if (map.get("Student_Last_Name").equalsIgnoreCase(
							keyword)) {
						displayInfo(student_full_name, Person_full_name,
								Staff_full_name, time, date, status);
					}
				} else {
					Toast.makeText(mContext, "No drop Off Logs",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Shows the branch picker only when branches exist. With exactly one branch its name is
	 * prefilled, but that does not filter classrooms; only a pick from the dropdown calls
	 * setClassroomBranch.
	 */
	private void setBranch() {
		if (listOfBranch.size() > 0) {
			relBranch.setVisibility(View.VISIBLE);
			try {
				spBranch.setAdapter(spinnerAdap2(listBranch));
				if(listBranch.size() == 1) {
					spBranch.setText(listBranch.get(0));
				}
				// Looks up the branch identifier by the picked name's index; with duplicate names
				// indexOf returns the first, so the first such branch is used.
				spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						String branch = spBranch.getText().toString();
						if (listBranch.contains(branch)) {
							String id = listOfBranch.get(listBranch.indexOf(branch)).get(
									"Branch_Identifier");
							setClassroomBranch(id);
						}
					}
				});

				// Registered after the prefill, so that setText call does not trigger it; clearing
				// the branch text restores the full classroom list.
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
						if (s.toString().trim().length() == 0) {
							// A new copy rather than the master itself, so a later
							// setClassroomBranch that clears listOfClassroom leaves the master
							// intact.
							listOfClassroom = new ArrayList<HashMap<String, String>>(
									masterlistOfClassroom);
							listClassroom.clear();
							for (HashMap<String, String> map : listOfClassroom)
								listClassroom.add(map.get("Classroom_Name"));
							classroom.setAdapter(spinnerAdap2(listClassroom));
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
	 * Rebuilds the classroom dropdown with the master entries whose Branch_Identifier equals
	 * branchID, ignoring case; with no match the dropdown is left empty.
	 */
	private void setClassroomBranch(String branchID) {
		listOfClassroom.clear();
		listClassroom.clear();
		for (HashMap<String, String> map : masterlistOfClassroom) {
			if (branchID.equalsIgnoreCase(map.get("Branch_Identifier"))) {
				listOfClassroom.add(map);
			}
		}
		for (HashMap<String, String> map : listOfClassroom) {
			listClassroom.add(map.get("Classroom_Name"));
		}
		classroom.setAdapter(spinnerAdap2(listClassroom));
	}

	/**
	 * Runs only when the preference holds at least one classroom, yet reads its entries from
	 * ClassRoom.listOfClassroom; otherwise the resource array set in initUI stays as the dropdown
	 * content.
	 */
	private void setClassroom() {
		if (pref.getListOfClassroom().size() > 0) {
			listOfClassroom.clear();
			listClassroom.clear();
			masterlistOfClassroom = new ArrayList<HashMap<String, String>>(
					ClassRoom.listOfClassroom);
			listOfClassroom = new ArrayList<HashMap<String, String>>(
					masterlistOfClassroom);
			for (HashMap<String, String> map : listOfClassroom) {
				listClassroom.add(map.get("Classroom_Name"));
			}
			classroom.setAdapter(spinnerAdap2(listClassroom));
			classroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> av, View arg1, int arg2,
										long arg3) {
					// Only an exact name from listClassroom sets classID; the index maps into
					// listOfClassroom because both lists are built together in the same order.
					if (listClassroom.contains(classroom.getText().toString())) {
						int index = listClassroom.indexOf(classroom.getText()
								.toString());
						classID = listOfClassroom.get(index).get(
								"Classroom_Identifier");
					}
				}
			});
		}
	}

	// ************************Api call for pudo logs*********************//
	private void getPickupDropoffLogs(String startDate, String endDate) {
		// Clears the combined list, the drawn rows and the export array; the pick-up and drop-off
		// lists are cleared by the submit handler, the only caller, before this runs.
		String schoolID = pref.getSchoolId();
		pickUpdropOffLog.clear();
		layout.removeAllViews();
		jsonArray = null;
		// The URL takes the form pick_up_drop_off_log?school_id=S&start_date=A&end_date=B, with
		// both dates converted by Utils.sendDateToApi.
		String url = "pick_up_drop_off_log?school_id=" + schoolID
				+ "&start_date=" + Utils.sendDateToApi(startDate)
				+ "&end_date=" + Utils.sendDateToApi(endDate);
		// classroom_id is added only when the classroom text is exactly one of the listed names;
		// partial or typed text sends no classroom filter.
		if (listClassroom.contains(classroom.getText().toString())) {
			classID = listOfClassroom
					.get(listClassroom.indexOf(classroom.getText().toString()))
					.get("Classroom_Identifier");
			url = url + "&classroom_id=" + classID;
		}
		// branch_ids comes from the chosen branch or, when none is chosen and
		// SchoolBranch.hasAllBranches is false, from getEmployeeBranchId; otherwise no branch
		// filter is sent.
		if (listBranch.contains(spBranch.getText().toString())) {
			String branchId = listOfBranch
					.get(listBranch.indexOf(spBranch.getText().toString()))
					.get("Branch_Identifier");
			url += "&branch_ids=" + branchId;
		} else if (!SchoolBranch.hasAllBranches) {
			url += "&branch_ids=" + SchoolBranch.getEmployeeBranchId();
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + url);
		// The result arrives in a callback; isAdded guards each path so nothing touches the views
		// or getActivity once the fragment is detached.
		ParseController mParseController = new ParseController(getActivity(),
				ParseController.HttpMethod.GET, map, true,
				getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String result) {
						if (isAdded()) {
							try {
								// Expects a JSON array of entry objects; optString yields an empty
								// string for any missing key, so every map gets all fourteen keys.
								JSONArray arrMain = new JSONArray(result);
								if (arrMain.length() > 0) {
									for (int i = 0; i < arrMain.length(); i++) {
										JSONObject obj = arrMain
												.getJSONObject(i);
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("Student_First_Name",
												obj.optString("Student_First_Name"));
										map.put("Student_Middle_Name",
												obj.optString("Student_Middle_Name"));
										map.put("Student_Last_Name",
												obj.optString("Student_Last_Name"));
										map.put("Pick_Up_Drop_Off_Person_First_Name",
												obj.optString("Pick_Up_Drop_Off_Person_First_Name"));
										map.put("Pick_Up_Drop_Off_Person_Middle_Name",
												obj.optString("Pick_Up_Drop_Off_Person_Middle_Name"));
										map.put("Pick_Up_Drop_Off_Person_Last_Name",
												obj.optString("Pick_Up_Drop_Off_Person_Last_Name"));
										map.put("Event",
												obj.optString("Event"));
										map.put("Teacher_First_Name",
												obj.optString("Teacher_First_Name"));
										map.put("Teacher_Middle_Name",
												obj.optString("Teacher_Middle_Name"));
										map.put("Teacher_Last_Name",
												obj.optString("Teacher_Last_Name"));
										map.put("Staff_First_Name",
												obj.optString("Staff_First_Name"));
										map.put("Staff_Middle_Name",
												obj.optString("Staff_Middle_Name"));
										map.put("Staff_Last_Name",
												obj.optString("Staff_Last_Name"));
										map.put("Date_Recorded",
												obj.optString("Date_Recorded"));
										// Student_Middle_Name is stored again after passing
										// through getText, the same helper the employee checks
										// use.
										map.put("Student_Middle_Name", getText(map
												.get("Student_Middle_Name")));
										pickUpdropOffLog.add(map);
										// Routes by Event, ignoring case: Pick Up goes to
										// pickUpLog, drop Off to dropOffLog, and Both to both
										// lists. Any other value stays only in the combined list,
										// so it shows in the full display but under neither radio
										// button.
										if (map.get("Event").equalsIgnoreCase("Pick Up")) {
											pickUpLog.add(map);
										} else if (map.get("Event").equalsIgnoreCase("drop Off")) {
											dropOffLog.add(map);
										} else if (map.get("Event").equalsIgnoreCase("Both")) {
											pickUpLog.add(map);
											dropOffLog.add(map);
										}
									}
								}
								// An empty array shows the no-records toast instead of rows, and a
								// parse error falls to displayErrorAlert with the raw response.
								if (pickUpdropOffLog.size() > 0) {
									setData();
								} else {
									Utils.showToast(getActivity(),
											"No records Found");
								}
							} catch (Exception e) {
								e.printStackTrace();
								displayErrorAlert(result);
							}
						}
					}

					@Override
					public void onFailed(String result) {
						if (isAdded()) {
							displayErrorAlert(result);
						}
					}
				});
	}

	/**
	 * Displays every loaded pick up and drop off log entry and rebuilds the
	 * array used for the CSV export.
	 */
	private void collectionRunAll() {
		// A fresh array replaces any earlier export, and exportRows is raised only for this pass,
		// so displayInfo appends one export row for each entry drawn here.
		jsonArray = new JSONArray();
		exportRows = true;
		for (int i = 0; i < pickUpdropOffLog.size(); i++) {
			HashMap<String, String> map = pickUpdropOffLog.get(i);
			fname = map.get("Student_First_Name");
			Mname = map.get("Student_Middle_Name");
			Lname = map.get("Student_Last_Name");
			student_full_name = fname + " " + Mname + " " + Lname;
			fperson = map.get("Pick_Up_Drop_Off_Person_First_Name");
			Mperson = map.get("Pick_Up_Drop_Off_Person_Middle_Name");
			Lperson = map.get("Pick_Up_Drop_Off_Person_Last_Name");
			Person_full_name = fperson + " " + Mperson + " " + Lperson;
			fteach = map.get("Teacher_First_Name");
			Mteach = map.get("Teacher_Middle_Name");
			Lteach = map.get("Teacher_Last_Name");
			fstaff = map.get("Staff_First_Name");
			Mstaff = map.get("Staff_Middle_Name");
			Lstaff = map.get("Staff_Last_Name");
			if (getText(map.get("Teacher_First_Name")).length() == 0
					&& getText(map.get("Staff_First_Name")).length() == 0) {
				Staff_full_name = " ";
			} else if (getText(map.get("Teacher_First_Name")).length() == 0
					&& getText(map.get("Staff_First_Name")).length() != 0) {
				Staff_full_name = fstaff + " " + Mstaff + " " + Lstaff;
			} else if (getText(map.get("Teacher_First_Name")).length() != 0
					&& getText(map.get("Staff_First_Name")).length() == 0) {
				Staff_full_name = fteach + " " + Mteach + " " + Lteach;
			} else if (getText(map.get("Teacher_First_Name")).length() != 0
					&& getText(map.get("Staff_First_Name")).length() != 0) {
				Staff_full_name = fteach + " " + Mteach + " " + Lteach;
			}
			time = map.get("Date_Recorded");
			date = map.get("Date_Recorded");
			status = map.get("Event");
			displayInfo(student_full_name, Person_full_name, Staff_full_name,
					time, date, status);
		}
		exportRows = false;
	}

	/**
	 * Sorts by comparing the Date_Recorded strings, so the order is chronological only when that
	 * text sorts that way, as a year-first form like yyyy-MM-dd HH:mm:ss does. Sorting happens
	 * before collectionRunAll, so the export follows the same order.
	 */
	private void setData() {
		layout.removeAllViews();
		Collections.sort(pickUpdropOffLog,
				new Comparator<HashMap<String, String>>() {
					@Override
					public int compare(HashMap<String, String> o1,
							HashMap<String, String> o2) {
						return o1.get("Date_Recorded").compareTo(
								o2.get("Date_Recorded"));
					}
				});
		collectionRunAll();
	}

	/**
	 * This method is to setup pick up and drop off logs.
	 * 
	 * @param studname
	 * @param authorizedperson
	 * @param staffname
	 * @param time
	 * @param date
	 * @param type
	 */
	private void displayInfo(String studname, String authorizedperson,
							 String staffname, String time, String date, String type) {
		// Copies the arguments into fields; the status shown and exported is read from the status
		// field rather than the type argument, so callers set status first, as each one here does.
		studName = studname;
		PUDO_person = authorizedperson;
		this.staffname = staffname;
		time_Of_PUDO = time;
		this.date = date_Of_PUDO;
		this.type = status;
		// Inflated with attachToRoot false and then added, so each call appends one row at the
		// bottom of the list.
		View listRow = LayoutInflater.from(getActivity()).inflate(
				R.layout.stud_drop_pick_info, layout, false);
		TextView txt_stud = (TextView) listRow.findViewById(R.id.txt_name);
		TextView txt_autho = (TextView) listRow
				.findViewById(R.id.txt_authperson);
		TextView txt_time = (TextView) listRow.findViewById(R.id.txt_time);
		TextView txt_staff = (TextView) listRow.findViewById(R.id.txt_teacher);
		TextView txt_date = (TextView) listRow.findViewById(R.id.txt_date);
		TextView txt_stat = (TextView) listRow.findViewById(R.id.txt_type);
		txt_stud.setText(studName);
		txt_autho.setText(PUDO_person);
		// A staff name containing the text null null null is shown, and exported, as a single
		// space.
		if(staffname.contains("null null null")){
			txt_staff.setText(" ");
		} else {
			txt_staff.setText(staffname);
		}
		txt_time.setText(Utils.getTimeFromDate(time_Of_PUDO));
		txt_date.setText(Utils.getMonthDateForAPP(date));
		txt_stat.setText(status);
		layout.addView(listRow);
		// The export object is always built but is added to jsonArray only when exportRows is set;
		// its columns are Student, Responsible_Person, Employee, Time, Date and Status, using the
		// same formatted strings as the row.
		try {
			JSONObject obj = new JSONObject();
			obj.put("Student", studName);
			obj.put("Responsible_Person", PUDO_person);
			if(staffname.contains("null null null")) {
				obj.put("Employee", " ");
			} else {
				obj.put("Employee", staffname);
			}
			obj.put("Time", Utils.getTimeFromDate(time_Of_PUDO));
			obj.put("Date", Utils.getMonthDateForAPP(date));
			obj.put("Status", status);
			if (exportRows) {
				jsonArray.put(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// school terms from the cached term list
	private void getSchoolTerm() {
		// Reads the cached term list from preferences. getString throws when any of the seven keys
		// is missing, which ends the loop with the terms read so far left in listOfSchoolTerm and
		// skips setSpSchoolTerm. Invalid JSON likewise leaves the term dropdown unset.
		try {
			listOfSchoolTerm.clear();
			JSONArray arr = new JSONArray(pref.getTermCache());
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("School_Term_Identifier",
						obj.getString("School_Term_Identifier"));
				map.put("Begin_Date", obj.getString("Begin_Date"));
				map.put("End_Date", obj.getString("End_Date"));
				map.put("Term_Name", obj.getString("Term_Name"));
				map.put("Note_Comment", obj.getString("Note_Comment"));
				map.put("Current_Term_Indicator",
						obj.getString("Current_Term_Indicator"));
				map.put("Next_Term_Begin_Date",
						obj.getString("Next_Term_Begin_Date"));
				listOfSchoolTerm.add(map);
			}
			if (arr.length() > 0) {
				setSpSchoolTerm();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the term dropdown with Term_Name values in cache order. Picking a term writes its
	 * Begin_Date and End_Date, converted by Utils.getFormatDateAPP, into the start and end fields.
	 * With duplicate names indexOf returns the first, so that term's dates are used.
	 */
	private void setSpSchoolTerm() {
		listTerm.clear();
		for (HashMap<String, String> map : listOfSchoolTerm) {
			listTerm.add(map.get("Term_Name"));
		}
		schoolterm.setAdapter(spinnerAdap2(listTerm));
		schoolterm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View arg1, int arg2,
									long arg3) {
				if (listTerm.contains(schoolterm.getText().toString())) {
					int index = listTerm
							.indexOf(schoolterm.getText().toString());
					strtDate = Utils.getFormatDateAPP(listOfSchoolTerm
							.get(index).get("Begin_Date"));
					edDate = Utils.getFormatDateAPP(listOfSchoolTerm.get(index)
							.get("End_Date"));
					startD.setText(strtDate);
					endD.setText(edDate);
				}
			}
		});
	}
}
