/*
 * Shows an editable list of one classroom's attendance records and sends the edited records back
 * to the server. The records and the class id arrive through static fields that are set before the
 * view is built. Building the view fetches the classroom's teachers. Only when that fetch yields
 * at least one teacher are the per-student rows inflated, each with an attendance spinner, a
 * teacher spinner and a comment button. Row widgets write their changes straight into the shared
 * record maps, and the submit button serializes those maps with the chosen date into a JSON array,
 * sent by PUT.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows are index-aligned with listOfAttendance: row i carries tag i and edits the i-th map.
 */
public class UpdateAttendance extends BaseFragment {

	private EditText etStartDate;
	private ImageView imgStartDate;
	private LinearLayout linearLayout;
	/**
	 * Must be assigned before the view is created, because initUI reads its size at once. Each map
	 * is one student's record, and the row listeners change these maps in place.
	 */
	public static List<HashMap<String, String>> listOfAttendance;
	private UserPreference pref;
	/**
	 * Only element 0 is used, as the teacher spinner's prompt entry.
	 */
	private String[] strTeacher;
	/**
	 * Teachers the current user may pick; once loaded, a blank placeholder sits at index 0 so
	 * positions match list.
	 */
	private ArrayList<HashMap<String, String>> listOfTeachers = new ArrayList<HashMap<String, String>>();
	/**
	 * Display names parallel to listOfTeachers: teacher spinner position p refers to
	 * listOfTeachers.get(p).
	 */
	private List<String> list = new ArrayList<String>();
	/**
	 * Classroom id used in the teacher query; a value of 0 is only logged as a warning and is
	 * still sent.
	 */
	public static int classId;

	/**
	 * In the fragment lifecycle this runs after onCreateView, so pref is still unset while initUI
	 * and getTeacher run; getTeacher creates its own instance for that reason.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.updateattendance));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.attendanceupdate, container, false);
		initUI(v);
		return v;
	}

	private void initUI(View v) {
		linearLayout = (LinearLayout) v.findViewById(R.id.llayout);
		etStartDate = (EditText) v.findViewById(R.id.etstartdate);
		imgStartDate = (ImageView) v.findViewById(R.id.imgstartdate);
		imgStartDate.setOnClickListener(mShowDatePicker);

		strTeacher = getResources().getStringArray(R.array.selectteacher);

		// With no records nothing is fetched and the date field stays blank. The field is filled
		// from the first record only, and on submit that one date is applied to every record.
		if (listOfAttendance.size() > 0) {
			if (classId == 0) {
				Log.w("classID", "initUI: No class ID");
			}

			getTeacher();

			etStartDate.setText(Utils.getDateForAPP(listOfAttendance.get(0)
					.get("Attendance_Datetime")));
		}

		v.findViewById(R.id.btnsubmit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Rows exist only after the teacher fetch returns at least one allowed
						// teacher. A tap before that, or when the role filter leaves no teacher,
						// shows the toast instead of sending.
						if (listOfAttendance.size() > 0
								&& linearLayout.getChildCount() > 0) {
							try {
								JSONArray jsonArr = new JSONArray();

								String strDate = etStartDate.getText()
										.toString().trim();
								for (int i = 0; i < listOfAttendance.size(); i++) {

									HashMap<String, String> attendance = listOfAttendance
											.get(i);
									JSONObject json = new JSONObject();
									json.put("Attendance_Identifier",
											attendance.get("Attendance_Identifier"));
									json.put("Teacher_Identifier",
											attendance.get("Teacher_Identifier"));
									json.put("Student_Identifier",
											attendance.get("Student_Identifier"));
									json.put("Classroom_Identifier",
											attendance.get("Classroom_Identifier"));
									json.put("Attendance_Value",
											attendance.get("Attendance_Value"));

									// Every record gets the single date from the field, converted
									// to the API format, in place of its own stored timestamp.
									json.put("Attendance_Datetime",
											Utils.getDateTimeForAPI(strDate));

									// Blank or whitespace-only comments are left out of the
									// payload instead of being sent as empty strings.
									if (attendance.containsKey("Commnt")
											&& attendance.get("Commnt").trim()
													.length() > 0) {
										json.put("Commnt",
												attendance.get("Commnt"));
									}

									json.put("Updated_By", pref.getName());
									json.put("Updated_Datetime",
											Utils.getCurrentTimeAndDate());
									jsonArr.put(json);
								}

								HashMap<String, String> map = new HashMap<String, String>();
								// Spaces in the query values are pre-encoded as %20 because the
								// URL is built by string concatenation.
								map.put("url", Constant.URL + "attendance/update?user_id="
										+ pref.getUserId()
										+ "&app_module=Classroom%20"
										+ "Management&app_feature=Update%20Class%20Attendance");
								map.put("body", jsonArr.toString());
								sendToApi(map);
							} catch (Exception e) {
								// A JSON error is only printed: nothing is sent and the user sees
								// no message.
								e.printStackTrace();
							}
						} else {
							Utils.showToast(
									getActivity(),
									getString(R.string.no_updateattendance));
						}
					}
				});
	}

	/**
	 * The map carries the request under "url" and "body". Success requires a JSON object whose
	 * status is exactly "ok", after which the fragment is popped off the back stack. Any other
	 * reply, including non-JSON text, is shown raw in an error alert.
	 */
	private void sendToApi(HashMap<String, String> map) {
		new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true,
				getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject object = new JSONObject(result);

							if (object.has("status")
									&& object.getString("status").equals("ok")) {
								Utils.showAlert(getActivity(), "Success",
										"Attendance Updated Successfully");
								getActivity().getSupportFragmentManager()
										.popBackStack();
							} else {
								Utils.showAlert(getActivity(), "Error", result);
							}
						} catch (Exception e) {
							Utils.showAlert(getActivity(), "Error", result);
						}
					}

					@Override
					public void onFailed(String error) {
						Utils.showAlert(getActivity(), "Error", error);
					}
				});
	}

	private void getTeacher() {
		{
			// This local copy shadows the static field and is only used to build the query string.
			int classId = UpdateAttendance.classId;
			pref = new UserPreference(getActivity());
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("url", Constant.URL + "teacher?school_id=" + pref.getSchoolId()
					+ "&classroom_id=" + classId);

			// Clearing both lists before the request keeps repeated calls from stacking duplicate
			// teachers or placeholders.
			listOfTeachers.clear();
			list.clear();
			new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
					getString(R.string.loading),
					new ParseController.AsyncTaskCompleteListener() {
						@Override
						public void onSuccess(String result) {
							try {
								JSONArray jsonArr = new JSONArray(result);
								if (jsonArr.length() > 0) {
									for (int i = 0; i < jsonArr.length(); i++) {
										JSONObject jsonObj = jsonArr
												.getJSONObject(i);
										HashMap<String, String> teacher = new HashMap<String, String>();
										teacher.put(
												"Frist_Name",
												jsonObj.getString("Frist_Name"));
										teacher.put("Last_Name",
												jsonObj.getString("Last_Name"));
										teacher.put("Teacher_Identifier",
												jsonObj.getString("Teacher_Identifier"));
										// Teachers only see themselves; other roles see every teacher
										if (pref.getRole()
												.equalsIgnoreCase(
														"Class Teacher")
												|| pref.getRole()
														.equalsIgnoreCase(
																"Teacher")) {
											// The identifier match is case-insensitive. If the
											// user's own id is absent from the response,
											// listOfTeachers stays empty and no rows are built.
											if (pref.getTeacherStaffIdentifier()
													.equalsIgnoreCase(
															jsonObj.getString("Teacher_Identifier"))) {
												listOfTeachers.add(teacher);
											}
										} else {
											listOfTeachers.add(teacher);
										}
									}
								} else {
									// An empty array only shows a toast; listOfTeachers stays
									// empty, so setData is never reached.
									Utils.showToast(getActivity(),
											getString(R.string.no_teacherassign));
								}
								if (listOfTeachers.size() > 0) {
									setTeacherList();
								}
							} catch (Exception e) {
								e.printStackTrace();
								// A reply that is not a JSON array with the expected keys goes to
								// displayMessage as raw text.
								displayMessage(result);
							}
						}

						@Override
						public void onFailed(String error) {
							Utils.showToast(getActivity(), error);
						}
					});
		}
	}

	/**
	 * Builds names in listOfTeachers order, then puts a placeholder at index 0 of both lists so
	 * they stay aligned. For teachers A and B, list becomes [prompt, A, B] and listOfTeachers
	 * [blank, A, B], so spinner position 2 maps to B's identifier.
	 */
	private void setTeacherList() {

		for (HashMap<String, String> map : listOfTeachers) {
			String strName = map.get("Frist_Name") + " "
					+ map.get("Last_Name");
			list.add(strName);
		}

		// Placeholder entry shown as the spinner's prompt
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Frist_Name", "");
		map.put("Last_Name", "");
		map.put("Teacher_Identifier", "");
		listOfTeachers.add(0, map);
		list.add(0, strTeacher[0]);

		setData(list);
	}

	/**
	 * Hands etStartDate to the dialog, so a picked date lands in the same field the submit button
	 * reads.
	 */
	private View.OnClickListener mShowDatePicker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PastDatePickerDialog newPastDatePickerDialog = new PastDatePickerDialog();
			newPastDatePickerDialog.setEditTextToDisplay(etStartDate);
			newPastDatePickerDialog.show(
					getChildFragmentManager(), null);
		}
	};

	/**
	 * Rebuilds every row from scratch. Edits made through the rows persist because they live in
	 * listOfAttendance, not in the views.
	 */
	private void setData(List<String> list) {
		linearLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listOfAttendance.size(); i++) {
			View view = inflater.inflate(R.layout.rowattendanceupdate,
					linearLayout, false);
			HashMap<String, String> map = listOfAttendance.get(i);
			// The tag is the row's index into listOfAttendance; the listeners read it back with
			// parseInt.
			view.setTag(i);
			TextView tvName = (TextView) view.findViewById(R.id.tvname);
			final Spinner spnAttendance = (Spinner) view
					.findViewById(R.id.spattendance);
			final Spinner spnTeacher = (Spinner) view
					.findViewById(R.id.spteacher);
			final Button btnComment = (Button) view
					.findViewById(R.id.btncomment);

			tvName.setText(getText(map.get("Last_Name")) + " "
					+ getText(map.get("Frist_Name")) + " "
					+ getText(map.get("Middle_Name")));

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item, getResources()
							.getStringArray(R.array.attendancetype));
			adapter.setDropDownViewResource(R.layout.spinner_item);
			spnAttendance.setAdapter(adapter);

			// The match ignores case and maps Present, Absent and Late to positions 1 to 3. Any
			// other value, such as an empty one, selects position 0.
			if (map.get("Attendance_Value").equalsIgnoreCase("Present")) {
				spnAttendance.setSelection(1);
			} else if (map.get("Attendance_Value").equalsIgnoreCase("Absent")) {
				spnAttendance.setSelection(2);
			} else if (map.get("Attendance_Value").equalsIgnoreCase("Late")) {
				spnAttendance.setSelection(3);
			} else {
				spnAttendance.setSelection(0);
			}

			ArrayAdapter<String> teacherAdapter = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item, list);
			teacherAdapter.setDropDownViewResource(R.layout.spinner_item);
			spnTeacher.setAdapter(teacherAdapter);

			// Selects the first teacher whose identifier equals the record's; when nothing
			// matches, the else branch leaves position 0, the prompt. A record with an empty
			// identifier also matches the blank placeholder at index 0.
			for (int t = 0; t < listOfTeachers.size(); t++) {
				if (map.get("Teacher_Identifier").equals(
						listOfTeachers.get(t).get("Teacher_Identifier"))) {
					spnTeacher.setSelection(t);
					break;
				} else {
					spnTeacher.setSelection(0);
				}
			}

			spnAttendance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View v,
						int position, long id) {
					// Position 0 is the prompt, so choosing it keeps the stored value. Other
					// positions store the displayed item text as Attendance_Value.
					if (position > 0) {
						int index = Integer.parseInt(view.getTag() + "");
						HashMap<String, String> map = listOfAttendance
								.get(index);
						map.put("Attendance_Value", spnAttendance
								.getSelectedItem().toString());
						// Stores the same map object back, so the list already held the change
						// made by put.
						listOfAttendance.set(index, map);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			spnTeacher.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View v,
						int position, long id) {
					// Uses the spinner position directly as an index into listOfTeachers; this
					// relies on the placeholder alignment set up in setTeacherList.
					if (position > 0) {
						int index = Integer.parseInt(view.getTag() + "");
						HashMap<String, String> map = listOfAttendance
								.get(index);
						map.put(
								"Teacher_Identifier",
								listOfTeachers.get(
										spnTeacher.getSelectedItemPosition())
										.get("Teacher_Identifier"));
						listOfAttendance.set(index, map);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			btnComment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = Integer.parseInt(view.getTag() + "");
					final HashMap<String, String> map = listOfAttendance
							.get(index);
					Dialog dialog = new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialogcomment);
					final EditText etComment = (EditText) dialog
							.findViewById(R.id.etcomment);
					// Prefills the box with the record's current comment.
					etComment.setText(getText(map.get("Commnt")));
					((Button) dialog.findViewById(R.id.btnok))
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									String strComment = etComment.getText()
											.toString().trim();
									// This map is the same object held in listOfAttendance, so the
									// put reaches the submitted data without another set. Closing
									// the dialog without OK leaves the comment unchanged.
									map.put("Commnt", strComment);
									// The button label then shows the saved comment text.
									btnComment.setText(strComment);
									dialog.dismiss();
								}
							});
					listOfAttendance.set(index, map);
					dialog.show();
				}
			});
			linearLayout.addView(view);
		}
	}
}
