/*
 * Shows a teacher's or staff user's inbound message log for a date range and narrows it by
 * classroom, course, channel and a sender/receiver text search. onCreateView wires the views and
 * fills the dropdowns from cached term and course JSON held in UserPreference and from the static
 * classroom list. Submit fetches the log through ParseController into masterList, keeping only
 * rows from known classrooms when any are known. sortNSearch then chains the filters over
 * masterList, and display inflates one row per record into llayout. Tapping a row opens a comment
 * dialog, handing it the record through static fields of the dialog class.
 */
package com.telvavan.infoviewsims.fragment.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.CommentDialogFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SchoolNotificationCommentDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMessages extends BaseFragment {
	private ImageView imgStart, imgEnd;
	private Button btnsubmit, btnsearch, btnclear;
	private RadioButton rbParent, rbPartner;
	private TextView tvReceiver, tvSender;

	private AutoCompleteTextView spnTerm, spnChannel, spClassRoom, spCourse;
	private EditText edtstart, edtend, edtSearch;
	private LinearLayout llayout;

	/**
	 * Every record from the last successful fetch; the unfiltered source that sortNSearch and the
	 * clear button start from. Changing the segment, submitting and a failed fetch all empty it.
	 */
	private ArrayList<HashMap<String, String>> masterList = new ArrayList<HashMap<String, String>>();
	/**
	 * Kept parallel with spnTermList: entry i of spnTermList is the Term_Name of
	 * listOfSchoolTerm.get(i), and termListener relies on that index pairing.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
	private List<String> spnTermList = new ArrayList<String>();
	private ArrayList<HashMap<String, String>> listofClass = new ArrayList<HashMap<String, String>>();
	/**
	 * Kept parallel with listCourse, which setCourse fills with the Name of each entry in the same
	 * order, so one index links a course name to its Course_Identifier.
	 */
	private ArrayList<HashMap<String, String>> listOfCourse = new ArrayList<HashMap<String, String>>();
	private List<String> channelList = new ArrayList<String>();

	/**
	 * listClassroom and listClassroomIDs are filled together in chkClassRoomList, so one index
	 * pairs a classroom name with its identifier; an empty listClassroomIDs also turns off the
	 * classroom restriction on fetched rows.
	 */
	private List<String> listClassroom = new ArrayList<String>(), listClassroomIDs = new ArrayList<String>(),
			listCourse = new ArrayList<String>();
	private UserPreference pref;
	/**
	 * Index in spnTermList of the term flagged current; if several are flagged, the last one wins.
	 */
	private int currentTermPosition;
	private String[] selectClass, selectChannel;

	public static MyMessages newInstance(Bundle bundle) {
		MyMessages fr_misc = new MyMessages();
		fr_misc.setArguments(bundle);
		return fr_misc;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.parentmsgboad, container, false);
		llayout = (LinearLayout) view.findViewById(R.id.llayout);
		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.my_messages));
		selectClass = getResources().getStringArray(R.array.schoolterm);
		selectChannel = getResources().getStringArray(R.array.messagechannel);
		// The channel list copies the resource array and then drops its first entry, so the
		// dropdown and the channel check in channelListener use only the remaining entries; an
		// empty array would make remove(0) throw.
		channelList.clear();
		for (String s : Arrays.asList(selectChannel)) {
			channelList.add(s);
		}

		channelList.remove(0);

		rbParent = (RadioButton) view.findViewById(R.id.rb1);
		rbPartner = (RadioButton) view.findViewById(R.id.rb2);
		tvReceiver = (TextView) view.findViewById(R.id.tvreceive);
		tvSender = (TextView) view.findViewById(R.id.tvsender);
		TextView tvChannel = (TextView) view.findViewById(R.id.tvchannel);
		tvChannel.setText(getString(R.string.course));
		spnTerm = (AutoCompleteTextView) view.findViewById(R.id.spterm);
		spnChannel = (AutoCompleteTextView) view.findViewById(R.id.spchannel);
		spClassRoom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
		spCourse = (AutoCompleteTextView) view.findViewById(R.id.spcourse);
		final RelativeLayout relClass = view.findViewById(R.id.relclassroom);
		final RelativeLayout relCourse = view.findViewById(R.id.relcourse);

		ImageView imgterm = (ImageView) view.findViewById(R.id.imgterm);
		ImageView imgchannel = (ImageView) view.findViewById(R.id.imgchannel);
		ImageView imgclassroom = (ImageView) view.findViewById(R.id.imgclassroom);
		ImageView imgcourse = (ImageView) view.findViewById(R.id.imgcourse);

		// These are the same list objects that getInitData, chkClassRoomList and setCourse later
		// clear and refill, so they must not be swapped for new instances elsewhere.
		setDropdownFilter(spnTerm, imgterm, spnTermList);
		setDropdownFilter(spnChannel, imgchannel, channelList);
		setDropdownFilter(spClassRoom, imgclassroom, listClassroom);
		setDropdownFilter(spCourse, imgcourse, listCourse);
		spnChannel.setAdapter(spinnerAdap2(channelList));
		spnTerm.setAdapter(spinnerAdap2(spnTermList));

		imgStart = (ImageView) view.findViewById(R.id.imgstartdate);
		imgEnd = (ImageView) view.findViewById(R.id.imgenddate);

		btnsubmit = (Button) view.findViewById(R.id.btnsubmit);
		btnsearch = (Button) view.findViewById(R.id.btnsearch);
		btnclear = (Button) view.findViewById(R.id.btnclear);
		edtstart = (EditText) view.findViewById(R.id.etstartdate);
		edtend = (EditText) view.findViewById(R.id.etenddate);
		edtSearch = (EditText) view.findViewById(R.id.edtstudentreceiver);

		rbParent = (RadioButton) view.findViewById(R.id.rb1);
		rbPartner = (RadioButton) view.findViewById(R.id.rb2);
		
		imgStart.setOnClickListener(imgDisplayListerner);
		imgEnd.setOnClickListener(imgDisplayListerner);
		btnsubmit.setOnClickListener(submitListerner);
		// The keyboard's search action re-filters the records already in masterList without
		// fetching again; returning true consumes the action.
		edtSearch.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					sortNSearch();
					return true;
				}
				return false;
			}
		});
		btnsearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sortNSearch();
			}
		});

		SegmentedGroup segmented = (SegmentedGroup) view.findViewById(R.id.segmented);
		// Switching segments drops the shown rows and masterList, so a new submit is needed. The
		// second segment hides the classroom and course rows, but sortNSearch still reads their
		// text.
		segmented.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				llayout.removeAllViews();
				masterList.clear();
				switch (checkedId) {
				case R.id.rb1:
					rbParent.setChecked(true);
					rbPartner.setChecked(false);
					tvReceiver.setText(getString(R.string.receiver));
					tvSender.setText(getString(R.string.sender));
					relClass.setVisibility(View.VISIBLE);
					relCourse.setVisibility(View.VISIBLE);
					break;
				case R.id.rb2:
					rbParent.setChecked(false);
					rbPartner.setChecked(true);
					tvReceiver.setText(getString(R.string.organization));
					tvSender.setText(getString(R.string.sender));
					relClass.setVisibility(View.GONE);
					relCourse.setVisibility(View.GONE);
					break;
				default:
					break;
				}

			}
		});
		
		// Clearing shows all of masterList, bypassing the classroom, course and channel filters
		// until the next sortNSearch.
		btnclear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edtSearch.setText("");
				display(masterList);
			}
		});

		// getInitData does nothing without a network, and then the term and channel item listeners
		// are never attached. chkClassRoomList and getCourse read only local data and always run.
		getInitData();
		chkClassRoomList();
		getCourse();

		rbParent.setChecked(true);
		rbPartner.setChecked(false);
		rbPartner.setVisibility(View.GONE);
		rbParent.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Re-filters only when the channel text exactly matches a list entry and records have been
	 * fetched; otherwise the selection waits for the next search or submit.
	 */
	private OnItemClickListener channelListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (channelList.contains(spnChannel.getText().toString())) {
				if (masterList.size() > 0)
					sortNSearch();
			}
		}
	};
	/**
	 * The index of the chosen name also indexes listOfSchoolTerm because the two lists are built
	 * in the same loop. The term's dates overwrite the date fields, and the rows are cleared while
	 * masterList is kept.
	 */
	private OnItemClickListener termListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (spnTermList.contains(spnTerm.getText().toString())) {
				int i = spnTermList.indexOf(spnTerm.getText().toString());

				edtstart.setText(Utils.getDateForAPP(listOfSchoolTerm.get(i).get("Begin_Date")));
				edtend.setText(Utils.getDateForAPP(listOfSchoolTerm.get(i).get("End_Date")));

				llayout.removeAllViews();
			}
		}
	};

	/**
	 * Chains three filters and then a text search. Classroom and course filter only when the
	 * dropdown text exactly equals a list entry, otherwise they pass the previous list on. Channel
	 * filters whenever its text is non-blank, so partly typed text matches nothing. Example: with
	 * 10 records, classroom A matching 4, course text not in listCourse and blank channel, 4 rows
	 * reach the search. A search for "jo" then keeps those whose Sender or Reciever contains it,
	 * ignoring case.
	 */
	private void sortNSearch() {
		ArrayList<HashMap<String, String>> listClassrm = new ArrayList<>();
		// filter by classroom
		if (listClassroom.contains(spClassRoom.getText().toString())) {
			int i = listClassroom.indexOf(spClassRoom.getText().toString());
			for (HashMap<String, String> map : masterList) {
				if (getText(map.get("Classroom_Identifier")).equalsIgnoreCase(listClassroomIDs.get(i)))
					listClassrm.add(map);
			}
		} else {// no selection is done on spinner, so stream=all
			// This aliases masterList rather than copying it; the later steps only read it, so
			// masterList itself is never changed here.
			listClassrm = masterList;
		}

		// filter by course
		ArrayList<HashMap<String, String>> listCourses = new ArrayList<>();
		if (listCourse.contains(spCourse.getText().toString())) {
			int i = listCourse.indexOf(spCourse.getText().toString());
			for (HashMap<String, String> map : listClassrm) {
				if (getText(map.get("Course_Identifier"))
						.equalsIgnoreCase(listOfCourse.get(i).get("Course_Identifier")))
					listCourses.add(map);
			}
		} else {// no selection is done on spinner, so stream=prevList
			listCourses = listClassrm;
		}

		// filter by channel
		ArrayList<HashMap<String, String>> listchannel = new ArrayList<>();
		String channel = spnChannel.getText().toString();
		if (channel.trim().length() > 0) {
			for (HashMap<String, String> map : listCourses) {
				if (getText(map.get("Message_Channel")).equalsIgnoreCase(channel)) {
					listchannel.add(map);
				}
			}
		}else {// no selection is done on spinner, so stream=preList
			listchannel = listCourses;
		}

		// search on sender and receiver from the list
		// remaining after filtering by classroom, course and channel
		if (edtSearch.getText() == null) {
			display(listchannel);
		} else {
			ArrayList<HashMap<String, String>> searcheList = new ArrayList<HashMap<String, String>>();
			// An empty search box gives an empty string, which every value contains, so all
			// filtered rows are shown.
			String s = String.valueOf(edtSearch.getText()).toLowerCase();

			for (HashMap<String, String> map : listchannel) {
				// The else-if adds a row once even when both Sender and Reciever match.
				if (getText(map.get("Sender")).toLowerCase().contains(s)) {
					searcheList.add(map);
				} else if (getText(map.get("Reciever")).toLowerCase().contains(s)) {
					searcheList.add(map);
				}
			}

			display(searcheList);
		}
	}

	/**
	 * Parses the term cache from preferences, only when a network is available. Each term must
	 * carry all six keys, or getString throws and the fail_term message is shown. The default
	 * range is the last seven days, not the current term's dates.
	 */
	private void getInitData() {
		if (Utils.isNetworkAvailable(getActivity())) {
			try {
				JSONArray contacts = new JSONArray(pref.getTermCache());
				listOfSchoolTerm.clear();
				spnTermList.clear();
				int i = 0;
				for (int j = 0; j < contacts.length(); j++) {
					JSONObject c = contacts.getJSONObject(j);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("School_Term_Identifier", c.getString("School_Term_Identifier"));
					map.put("Begin_Date", c.getString("Begin_Date"));
					map.put("End_Date", c.getString("End_Date"));
					map.put("Term_Name", c.getString("Term_Name"));
					map.put("Note_Comment", c.getString("Note_Comment"));
					map.put("Current_Term_Indicator", c.getString("Current_Term_Indicator"));
					listOfSchoolTerm.add(map);
				}

				for (HashMap<String, String> map : listOfSchoolTerm) {
					spnTermList.add(map.get("Term_Name"));
					// Marks the current term in the dropdown text; if no term is flagged, the text
					// is left as it was.
					if (map.get("Current_Term_Indicator").equalsIgnoreCase("1")) {
						spnTerm.setText(map.get("Term_Name"));
						currentTermPosition = i;
					}
					i++;
				}
				//set term spinner adapter
				spnTerm.setAdapter(spinnerAdap2(spnTermList));
				//default date range: the last seven days
				String date = Utils.getDateAfterNumberOfDays(Utils.getCurrentDate(), -7);
				edtstart.setText(Utils.getFormatDateAPP(date));
				edtend.setText(Utils.getCurrentDateUI());

				spnTerm.setOnItemClickListener(termListener);
				spnChannel.setOnItemClickListener(channelListener);
			} catch (Exception e) {
				e.printStackTrace();
				displayMessage(getString(R.string.fail_term));
			}

		}
	}

	/**
	 * Copies the shared static classroom list so later changes to it do not alter this screen's
	 * lists. With no classrooms, the dropdown gets no adapter or listeners, and submit keeps every
	 * fetched row.
	 */
	private void chkClassRoomList() {
		listofClass = new ArrayList<HashMap<String, String>>(ClassRoom.listOfClassroom);
		listClassroom.clear();
		listClassroomIDs.clear();
		for (HashMap<String, String> map : listofClass) {
			listClassroom.add(map.get("Classroom_Name"));
			listClassroomIDs.add(map.get("Classroom_Identifier"));
		}

		if (listofClass.size() > 0) {
			spClassRoom.setAdapter(spinnerAdap2(listClassroom));
			spClassRoom.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					sortNSearch();
				}
			});
			spClassRoom.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Emptying the classroom text re-runs the filters, so clearing the field drops
					// the classroom filter at once.
					if (s.toString().trim().length() == 0)
						sortNSearch();
				}
			});
		}
	}

	/**
	 * Reads the course cache from preferences. If parsing fails partway, setCourse is not reached,
	 * so the course dropdown gets no adapter or listeners, and a partly filled listOfCourse
	 * remains.
	 */
	private void getCourse() {
		listOfCourse.clear();
		listCourse.clear();
		try {
			JSONArray contacts = new JSONArray(pref.getCOURSECACHE());
			for (int i = 0; i < contacts.length(); i++) {
				JSONObject c = contacts.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Name", c.getString("Name"));
				map.put("Course_Identifier", c.getString("Course_Identifier"));
				listOfCourse.add(map);
			}
			setCourse();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds the name list in the order of listOfCourse, keeping the index pairing that
	 * sortNSearch uses to look up Course_Identifier.
	 */
	private void setCourse() {
		listCourse.clear();
		for (HashMap<String, String> map : listOfCourse) {
			listCourse.add(map.get("Name"));
		}
		spCourse.setAdapter(spinnerAdap2(listCourse));
		spCourse.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sortNSearch();
			}
		});
		spCourse.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().trim().length() == 0)
					sortNSearch();
			}
		});
	}

	/**
	 * Hides the search controls and empties masterList and the rows before checking the network,
	 * so with no network the screen is left empty and nothing is fetched.
	 */
	private void getSubmitData() {
		String strDate = edtstart.getText().toString().trim();
		String strEndDate = edtend.getText().toString().trim();

		//hide search and clear controls until new data from the log is received
		edtSearch.setVisibility(View.INVISIBLE);
		btnsearch.setVisibility(View.INVISIBLE);
		btnclear.setVisibility(View.INVISIBLE);
		masterList.clear();
		llayout.removeAllViews();
		if (Utils.isNetworkAvailable(getActivity())) {
			String strUrl, teacherStaffID;
			// The user's role picks the query parameter for the same identifier. A role other than
			// Teacher or Staff shows a toast and sends no request.
			if (pref.getTeacherStaff().equalsIgnoreCase("Teacher")) {
				teacherStaffID = "&teacher_id=" + pref.getTeacherStaffIdentifier();
			} else if (pref.getTeacherStaff().equalsIgnoreCase("Staff")) {
				teacherStaffID = "&staff_id=" + pref.getTeacherStaffIdentifier();
			} else {
				Utils.showToast(getActivity(), "User is not a staff/teacher");
				return;
			}

			// Dates are read from the text fields in display format and converted by
			// Utils.sendDateToApi before going into the query string.
			strUrl = Constant.URL + "school/inbound_message_log?school_id=" + pref.getSchoolId() + "&start_date="
					+ Utils.sendDateToApi(strDate) + "&end_date=" + Utils.sendDateToApi(strEndDate) + teacherStaffID;
			Map<String, String> params = new HashMap<String, String>();
			params.put("url", strUrl);
			new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true,
					getString(R.string.loading),
					new ParseController.AsyncTaskCompleteListener() {
						@Override
						public void onSuccess(String response) {
							// Cleared again because rows may have been added since the request
							// started.
							masterList.clear();
							try {
								JSONArray contacts = new JSONArray(response);
								// An empty array clears the rows shown before, and the search
								// controls stay hidden.
								if(contacts.length()>0) {
									for (int i = 0; i < contacts.length(); i++) {
										HashMap<String, String> map = new HashMap<String, String>();
										JSONObject c = contacts.getJSONObject(i);
										map.put("Sender", c.getString("Sender"));
										map.put("Message", c.getString("Message"));
										map.put("Message_Channel", c.getString("Message_Channel"));
										map.put("Date", c.getString("Date"));
										map.put("Inbound_Message_Log_Identifier", c.getString("Inbound_Message_Log_Identifier"));
										map.put("Message_s3_URL", c.getString("Message_s3_URL"));
										map.put("Student_Identifier", c.getString("Student_Identifier"));
										map.put("Classroom_Identifier", c.getString("Classroom_Identifier"));
										// Course fields use optString, so a missing key becomes an
										// empty string. A missing key among the others throws, and
										// the catch shows the raw response, leaving the rows
										// parsed so far in masterList undisplayed.
										map.put("Course_Identifier", c.optString("Course_Identifier"));
										map.put("Course_Name", c.optString("Course_Name"));

										// A receiver given as an empty JSON object is shown as a
										// dash.
										if (c.getString("Reciever").equalsIgnoreCase("{}"))
											map.put("Reciever", "-");
										else
											map.put("Reciever", c.getString("Reciever"));

										// When classrooms are known, rows from other classrooms
										// are dropped; with none known, every row is kept.
										if (listClassroomIDs.size() > 0) {
											if (listClassroomIDs.contains(map.get("Classroom_Identifier")))
												masterList.add(map);
										} else
											masterList.add(map);
									}
								}

								//all records are added to masterList, data is searched and filtered
								sortNSearch();

								//if there are records in masterList, then show fields for further filtering
								if(masterList.size()>0) {
									edtSearch.setVisibility(View.VISIBLE);
									btnsearch.setVisibility(View.VISIBLE);
									btnclear.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {
								e.printStackTrace();
								displayMessage(response);
							}
						}

						@Override
						public void onFailed(String response) {
							//no record available
							masterList.clear();
							display(masterList);
						}
					});
		}
	}

	/**
	 * Rebuilds llayout from scratch; a null or empty list shows the fail_record toast instead of
	 * rows. Each row is tagged with its index so the shared click logic can find its record in
	 * displayList.
	 */
	private void display(final ArrayList<HashMap<String, String>> displayList) {
		llayout.removeAllViews();
		if (displayList == null || displayList.size() == 0) {
			Utils.showToast(getActivity(), getString(R.string.fail_record));
		} else {
			LayoutInflater mInflater = LayoutInflater.from(getActivity());
			for (int i = 0; i < displayList.size(); i++) {
				HashMap<String, String> map = displayList.get(i);
				final View convertView = mInflater.inflate(R.layout.rowparentmsgboard, llayout, false);
				TextView tvSender = (TextView) convertView.findViewById(R.id.tvsender);
				TextView tvChannel = (TextView) convertView.findViewById(R.id.tvchannel);
				TextView tvDate = (TextView) convertView.findViewById(R.id.tvdate);
				TextView tvReceiver = (TextView) convertView.findViewById(R.id.tvreceive);

				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						HashMap<String, String> map = displayList.get(position);
						// Any dialog already shown under the "dialog" tag is removed in the same
						// transaction, so only one stays open; addToBackStack lets Back undo the
						// transaction.
						FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager()
								.beginTransaction();
						Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager()
								.findFragmentByTag("dialog");
						if (prev != null) {
							ft.remove(prev);
						}

						ft.addToBackStack(null);

						DialogFragment schoolNotesDialog = SchoolNotificationCommentDialog.newInstance();
						// The dialog gets its data through static fields, set just before show, so
						// opening another row replaces them. Request code 8 identifies this screen
						// as the target fragment.
						SchoolNotificationCommentDialog.strComment = map.get("Message");
						SchoolNotificationCommentDialog.replyMap = map;
						SchoolNotificationCommentDialog.fromUI = "My Messages";
						CommentDialogFragment.isMsg = 1;
						schoolNotesDialog.setTargetFragment(MyMessages.this, 8);
						schoolNotesDialog.show(ft, "dialog");
					}
				});

				// The middle column shows Course_Name, not Message_Channel.
				String channel = getTextDesk(map.get("Course_Name"));
				tvSender.setText(getText(map.get("Sender")));
				tvChannel.setText(channel);
				tvDate.setText(Utils.getFormatDateAPP(map.get("Date")));
				tvReceiver.setText(getText(map.get("Reciever")));

				convertView.setTag(i);

				if (channel.equalsIgnoreCase("sms")) {

				} else if (channel.equalsIgnoreCase("email")) {

				}
				llayout.addView(convertView);
			}
		}
	}

	/**
	 * Both date icons share this listener; the clicked view's id picks which text field the picker
	 * writes its date into.
	 */
	private OnClickListener imgDisplayListerner = new OnClickListener() {
		@Override
		public void onClick(View v) {
			PastDatePickerDialog datedPicker = new PastDatePickerDialog();
			switch (v.getId()) {
			case R.id.imgstartdate:
				datedPicker.setEditTextToDisplay(edtstart);
				break;
			case R.id.imgenddate:
				datedPicker.setEditTextToDisplay(edtend);
				break;
			}
			datedPicker.show(getChildFragmentManager(), null);

		}
	};

	private OnClickListener submitListerner = new OnClickListener() {
		@Override
		public void onClick(View v) {
			getSubmitData();
		}
	};

	/**
	 * Searches masterList directly, so unlike sortNSearch it ignores the classroom, course and
	 * channel filters.
	 */
	private void search() {
		edtSearch.clearFocus();
		ArrayList<HashMap<String, String>> list = new ArrayList<>();
		String s = edtSearch.getText().toString().toLowerCase();
		for (HashMap<String, String> map : masterList) {
			if (map.get("Sender").toLowerCase().contains(s)) {
				list.add(map);
			} else if (map.get("Reciever").toLowerCase().contains(String.valueOf(s))) {
				list.add(map);
			}
		}

		display(list);
	}
	/**
	 * Sets the keyboard's action to search on each text change, which is the action the editor
	 * listener on edtSearch responds to.
	 */
	private TextWatcher search = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			edtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

}
