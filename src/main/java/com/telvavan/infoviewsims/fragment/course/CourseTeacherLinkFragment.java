/*
 * Lets the user link courses and teachers in either direction: pick a course to tick its teachers,
 * or pick a teacher to tick its courses. Both lists are rebuilt from JSON cached in
 * UserPreference, sorted by name and drawn as tappable rows in llItems. The search box filters the
 * list of whichever radio button is checked. Tapping a row opens a dialog that fetches the current
 * links from the server, marks them by writing "ischecked" into the shared list maps, and shows
 * one checkbox per item. Submitting joins the ticked identifiers with "|" and posts them to
 * teacher/course_link; arguments can name a course or teacher whose dialog then opens once on
 * load.
 */
package com.telvavan.infoviewsims.fragment.course;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseTeacherLinkFragment extends BaseFragment {

	private TextView tv1, tv2, tv3;
	private RadioButton rCourse, rTeacher;
	private EditText edtSearch;
	private LinearLayout llItems;
	UserPreference pref = null;
	private ProgressBar pBar;
	/**
	 * Each entry maps "Name" and "Course_Identifier"; itemDialog, getItems and the checkbox
	 * handlers also add "ischecked" as "true" or "false".
	 */
	private ArrayList<HashMap<String, String>> listOfCourses = new ArrayList<HashMap<String, String>>();
	/**
	 * Each entry maps "Name" and "Teacher_Identifier", plus the same "ischecked" flag as the
	 * course entries.
	 */
	private ArrayList<HashMap<String, String>> listOfTeachers = new ArrayList<HashMap<String, String>>();
	/**
	 * True only when the arguments name this fragment as their destination; setData consumes it on
	 * its first run.
	 */
	private boolean externalLink = false;
	/**
	 * Index of the matching row in the list given to setData; it stays 0 if no row matched.
	 */
	private int externalItemPosition = 0;
	/**
	 * The course or teacher map from the arguments; setData sets it to null once a row with the
	 * same identifier is found, and that null is the signal that a match exists.
	 */
	private HashMap<String, String> externalItem;
	/**
	 * Set only from teacher arguments; the value "UpdateTeacher" makes a successful submit pop the
	 * back stack.
	 */
	private String uiLinkSource = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.courseteacherlink, container, false);
		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.course_teacher_link));
		initUI(v);
		Bundle arg = getArguments();
		// Teacher arguments take precedence when both keys are present. Checking the radio button
		// here, before getData, decides which list getData draws and which identifier key setData
		// matches on.
		if (arg != null && arg.containsKey("Teacher")) {
			HashMap<String, String> teacherInfo = (HashMap<String, String>) arg
					.getSerializable("Teacher");
			if (teacherInfo != null) {
				if (teacherInfo.get("Destination").equals("CourseTeacherLinkFragment")) {
					uiLinkSource = teacherInfo.get("Source");
					rTeacher.setChecked(true);
					externalLink = true;
					externalItem = teacherInfo;
				}
			}
		} else if (arg != null && arg.containsKey("Course")) {
			HashMap<String, String> courseInfo = (HashMap<String, String>) arg
					.getSerializable("Course");
			if (courseInfo != null) {
				if (courseInfo.get("Destination").equals("CourseTeacherLinkFragment")) {
					rCourse.setChecked(true);
					externalLink = true;
					externalItem = courseInfo;
				}
			}
		}

		getData();

		return v;
	}

	private void initUI(View v) {
		llItems = (LinearLayout) v.findViewById(R.id.llitems);

		tv1 = (TextView) v.findViewById(R.id.tv1);
		tv2 = (TextView) v.findViewById(R.id.tv2);
		tv3 = (TextView) v.findViewById(R.id.tv3);

		rCourse = (RadioButton) v.findViewById(R.id.rb1);
		rTeacher = (RadioButton) v.findViewById(R.id.rb2);

		edtSearch = (EditText) v.findViewById(R.id.edtsearch);
		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty search text matches every name, so clearing the box redraws the full list.
				// When nothing matches, setData is skipped and the rows already shown stay on
				// screen.
				ArrayList<HashMap<String, String>> filteredList = new ArrayList<HashMap<String, String>>();
				if (rCourse.isChecked()) {
					for (HashMap<String, String> item : listOfCourses) {
						if (item.get("Name").toLowerCase()
								.contains(s.toString().toLowerCase())) {
							filteredList.add(item);
						}
					}
				} else if (rTeacher.isChecked()) {
					for (HashMap<String, String> item : listOfTeachers) {
						if (item.get("Name").toLowerCase()
								.contains(s.toString().toLowerCase())) {
							filteredList.add(item);
						}
					}
				}
				if (filteredList.size() > 0) {
					// Row clicks index into this filtered list, so a tap opens the dialog for the
					// item at its filtered position.
					setData(filteredList);
				}

			}
		});

		rCourse.setOnClickListener(listener);
		rTeacher.setOnClickListener(listener);
	}

	private void getData() {
		listOfCourses.clear();
		listOfTeachers.clear();
		// Clearing the text fires afterTextChanged while both lists are empty, so the watcher
		// draws nothing here.
		edtSearch.setText("");
		llItems.removeAllViews();

		try {
			// The cache must hold a JSON array of objects that each have Course_Identifier and
			// Name; a missing key throws JSONException, which stops loading the rest.
			JSONArray jArray = new JSONArray(pref.getCOURSECACHE());
			if (jArray.length() > 0) {

				for (int i = 0; i < jArray.length(); i++) {
					JSONObject item = jArray.getJSONObject(i);
					HashMap<String, String> course = new HashMap<String, String>();
					course.put("Course_Identifier", item.getString("Course_Identifier"));
					course.put("Name", item.getString("Name"));

					listOfCourses.add(course);
				}
			} else {
				displayMessage("No courses found");
			}

			JSONArray teacherJArray = new JSONArray(pref.getTeacherCache());
			if (teacherJArray.length() > 0) {
				for (int i = 0; i < teacherJArray.length(); i++) {
					HashMap<String, String> teacherRow = new HashMap<String, String>();
					JSONObject teacherObj = teacherJArray.getJSONObject(i);
					// Names are built last name first: for example, Last_Name "Smith", Frist_Name
					// "Ann" and Middle_Name "B" give "Smith Ann B". A JSON null middle name is
					// left off.
					String teacherName = teacherObj.getString("Last_Name")
							+ " " + teacherObj.getString("Frist_Name");
					if (!teacherObj.isNull("Middle_Name")) {
						teacherName += " " + teacherObj.getString("Middle_Name");
					}
					teacherRow.put("Name", teacherName);
					teacherRow.put("Teacher_Identifier", teacherObj.getString("Teacher_Identifier"));
					// Rows whose identifier Utils.isFound reports as already in listOfTeachers are
					// skipped, so a teacher listed twice in the cache appears once.
					if(!Utils.isFound(teacherRow.get("Teacher_Identifier"), listOfTeachers, "Teacher_Identifier")) {
						listOfTeachers.add(teacherRow);
					}
				}
			} else {
				displayMessage("No teachers found");
			}
		} catch (JSONException e) {
			// Whatever was parsed before the exception is kept, and it is still sorted and drawn
			// below.
			Log.e("Invoice Item Review", e.getMessage());
		}

		Comparator<HashMap<String, String>> compare = new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> lhs,
							   HashMap<String, String> rhs) {
				// String.compareTo is case-sensitive, so names starting with capitals sort before
				// names starting with lowercase letters.
				return lhs.get("Name").compareTo(rhs.get("Name"));
			}
		};

		Collections.sort(listOfCourses, compare);
		Collections.sort(listOfTeachers, compare);

		// If neither radio button is checked, no rows are drawn until one is tapped.
		if (rCourse.isChecked()) {
			setData(listOfCourses);
		} else if (rTeacher.isChecked()) {
			setData(listOfTeachers);
		}
	}

	private void setData(final ArrayList<HashMap<String, String>> displayList) {
		llItems.removeAllViews();

		LayoutInflater inflater = getActivity().getLayoutInflater();

		for (int i = 0; i < displayList.size(); i++) {
			final View row = inflater.inflate(R.layout.rowcourseteacherlink,
					llItems, false);
			// The tag holds the row's index in displayList so the click handler can look the entry
			// back up.
			row.setTag(i);
			final HashMap<String, String> item = displayList.get(i);
			TextView tvname = (TextView) row.findViewById(R.id.tvname);
			tvname.setText(item.get("Name"));

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) row.getTag();
					final HashMap<String, String> item = displayList
							.get(position);
					itemDialog(item);
				}

			});

			// Identifiers are compared ignoring case. After the first match externalItem is null,
			// so later rows are not tested and the first match wins.
			if (externalItem != null) {
				if (rCourse.isChecked()) {
					if (externalItem.get("Course_Identifier")
							.equalsIgnoreCase((item.get("Course_Identifier")))) {
						externalItemPosition = i;
						externalItem = null;
					}
				} else if (rTeacher.isChecked()) {
					if (externalItem.get("Teacher_Identifier")
							.equalsIgnoreCase(item.get("Teacher_Identifier"))) {
						Log.w("external", externalItem.toString());
						Log.w("display", item.toString());
						externalItemPosition = i;
						externalItem = null;
					}
				}
			}

			llItems.addView(row);
		}

		// A linked item passed in arguments opens its dialog once, on the first setData after
		// loading. If no row matched, no dialog opens. The flag is then cleared so later redraws
		// or searches do not reopen it.
		if (externalLink && externalItem == null) {
			final HashMap<String, String> item = displayList
					.get(externalItemPosition);
			itemDialog(item);
		}
		externalLink = false;
	}

	private void itemDialog(final HashMap<String, String> item) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.courseteacherlinkdialog);
		dialog.setTitle(getString(R.string.update));

		// pBar points at the newest dialog's progress bar; getItems shows it and its callbacks
		// hide it.
		pBar = (ProgressBar) dialog.findViewById(R.id.pbar);

		final LinearLayout llitems = (LinearLayout) dialog
				.findViewById(R.id.lladditems);

		TextView tvitem = (TextView) dialog.findViewById(R.id.tvadditems);

		Button btnSubmit = (Button) dialog.findViewById(R.id.submit);

		if (rCourse.isChecked()) {
			tvitem.setText("Linked Teachers for " + item.get("Name"));
			// The maps are shared and reused across dialogs, so ticks left from an earlier dialog
			// are cleared first; getItems then marks only the links of this item.
			for (int i = 0; i < listOfTeachers.size(); i++) {
				HashMap<String, String> alItem = listOfTeachers.get(i);
				alItem.remove("ischecked");
				alItem.remove("amount");
				listOfTeachers.set(i, alItem);
			}

			getItems(item.get("Course_Identifier"), llitems);
		} else if (rTeacher.isChecked()) {
			tvitem.setText("Linked Courses for " + item.get("Name"));
			for (int i = 0; i < listOfCourses.size(); i++) {
				HashMap<String, String> alItem = listOfCourses.get(i);
				alItem.remove("ischecked");
				alItem.remove("amount");
				listOfCourses.set(i, alItem);
			}
			getItems(item.get("Teacher_Identifier"), llitems);
		}

		tvitem.setPaintFlags(tvitem.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				JSONObject send = new JSONObject();
				StringBuffer sb = new StringBuffer();
				try {
					if (rCourse.isChecked()) {
						if (listOfTeachers.size() > 0) {
							String concatID = "";
							// Joins checked identifiers with "|" by holding each one back until
							// the next is found. For checked ids 3, 7 and 9, sb becomes "3|" and
							// then "3|7|", concatID ends as "9|", and the tail step gives "3|7|9".
							for (int i = 0; i < listOfTeachers.size(); i++) {
								HashMap<String, String> item = listOfTeachers
										.get(i);
								// Each entry carries ischecked once displayForLinking has drawn
								// it, because it stores "false" for entries getItems did not mark.
								if (item.get("ischecked").equalsIgnoreCase(
										"true")) {
									if (concatID.length() > 0) {
										sb.append(concatID);
									}
									concatID = item.get("Teacher_Identifier")
											+ "|";
								}
							}
							if (concatID.length() > 0) {
								// Removes the trailing separator; replace takes out every "|" in
								// the last id.
								concatID = concatID.replace("|", "");
								sb.append(concatID);
							}

							if (sb.length() > 0) {
								send.put("Type", "Assign Teacher");
								send.put("Created_By", pref.getName());
								// Here item is the dialog's course again, since the loop variable
								// is out of scope. A non-numeric identifier throws, the outer
								// catch takes it, and nothing is sent.
								send.put("Course_Identifier", Integer.parseInt(item.get("Course_Identifier")));
								send.put("Teacher_Identifier", sb.toString());
								send.put(
										"DateTime",
										Utils.getCurrentTimeAndDate2());

								Map<String, String> inputbundle = new HashMap<String, String>();
								inputbundle.put("url", Constant.URL
										+ "teacher/course_link");
								inputbundle.put("body", send.toString());

								new ParseController(getActivity(),
										ParseController.HttpMethod.POST,
										inputbundle, true,
										getString(R.string.loading),
										new ParseController.AsyncTaskCompleteListener() {

											@Override
											public void onSuccess(
													String result) {
												try {
													refresh();
													dialog.dismiss();
													displaySuccessAlert(result);
													// Leaving the screen after success happens only when
													// the arguments came from a teacher with source
													// "UpdateTeacher".
													if (uiLinkSource.equalsIgnoreCase("UpdateTeacher")) {

														getActivity().getSupportFragmentManager().popBackStack();
													}

												} catch (Exception e) {
													e.printStackTrace();
												}
											}

											@Override
											public void onFailed(String result) {
												dialog.dismiss();
												displayErrorAlert(result);
											}
										});
							} else {
								displayMessage("Select at least 1 class");
							}
						}
					} else if (rTeacher.isChecked()) {
						// Uses the same joining as the course branch, over listOfCourses; here the
						// joined ids go in Course_Identifier and the teacher's own id is sent as a
						// number.
						if (listOfCourses.size() > 0) {
							String concatID = "";
							for (int i = 0; i < listOfCourses.size(); i++) {
								HashMap<String, String> item = listOfCourses
										.get(i);
								if (item.get("ischecked").equalsIgnoreCase(
										"true")) {
									if (concatID.length() > 0) {
										sb.append(concatID);
									}
									concatID = item.get("Course_Identifier")
											+ "|";
								}
							}
							if (concatID.length() > 0) {
								concatID = concatID.replace("|", "");
								sb.append(concatID);
							}

							if (sb.length() > 0) {

								send.put("Type", "Assign Course");
								send.put("Created_By", pref.getName());
								send.put("Course_Identifier", sb);
								send.put("Teacher_Identifier", Integer.parseInt(item.get("Teacher_Identifier")));
								send.put("DateTime", Utils.getCurrentTimeAndDate2());

								Map<String, String> inputbundle = new HashMap<String, String>();
								inputbundle.put("url", Constant.URL
										+ "teacher/course_link");
								inputbundle.put("body", send.toString());

								new ParseController(getActivity(),
										ParseController.HttpMethod.POST,
										inputbundle, true,
										getString(R.string.loading),
										new ParseController.AsyncTaskCompleteListener() {

											@Override
											public void onSuccess(
													String result) {
												try {
													refresh();
													dialog.dismiss();
													displaySuccessAlert(result);
													if (uiLinkSource.equalsIgnoreCase("UpdateTeacher")) {

														getActivity().getSupportFragmentManager().popBackStack();
													}

												} catch (Exception e) {
													e.printStackTrace();
												}
											}

											@Override
											public void onFailed(String result) {
												dialog.dismiss();
												displayErrorAlert(result);
											}
										});
							} else {
								displayMessage("Select at least 1 class");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		dialog.show();
	}

	private void getItems(String id, final LinearLayout llItems) {
		// The spinner stays visible until either callback runs.
		pBar.setVisibility(View.VISIBLE);
		if (rCourse.isChecked()) {
			Map<String, String> inputparams = new HashMap<String, String>();
			// Course mode asks for the teachers linked to the course; teacher mode, below, asks
			// for the courses of the teacher.
			inputparams.put("url", Constant.URL + "course/teacher_link?course_id="
					+ id);

			new ParseController(getActivity(), ParseController.HttpMethod.GET,
					inputparams, false, getString(R.string.loading),
					new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String output) {
							// Guards against a response that arrives after the fragment has left
							// its activity, when getActivity returns null and the views are no
							// longer shown.
							if(isAdded()) {
								try {
									pBar.setVisibility(View.GONE);
									JSONArray checkedItems = new JSONArray(output);
									if (checkedItems.length() > 0) {
										// Each list entry is compared with every returned object,
										// giving a pass of size list times response. A match by
										// identifier, ignoring case, sets ischecked to "true";
										// entries not returned keep no key until displayForLinking
										// adds "false".
										for (int i = 0; i < listOfTeachers.size(); i++) {
											HashMap<String, String> alItem = listOfTeachers
													.get(i);
											for (int j = 0; j < checkedItems
													.length(); j++) {
												JSONObject obj = checkedItems
														.getJSONObject(j);
												if (obj.getString("Teacher_Identifier")
														.equalsIgnoreCase(alItem
																.get("Teacher_Identifier"))) {
													alItem.put("ischecked", "true");
												}
											}
											listOfTeachers.set(i, alItem);
										}
										displayForLinking(listOfTeachers,
												llItems);
									} else {
										displayForLinking(listOfTeachers, llItems);
									}
								} catch (Exception e) {
									// A parse failure still shows the list, keeping any marks set
									// before the failure.
									displayForLinking(listOfTeachers, llItems);
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailed(String result) {
							if(isAdded()) {
								pBar.setVisibility(View.GONE);
								// On failure the list is drawn with no item pre-ticked, since
								// itemDialog cleared the marks.
								displayForLinking(listOfTeachers, llItems);
							}
						}
					});
		} else if (rTeacher.isChecked()) {

			Map<String, String> inputparams = new HashMap<String, String>();
			inputparams.put("url", Constant.URL + "course?teacher_id=" + id);

			new ParseController(getActivity(), ParseController.HttpMethod.GET,
					inputparams, false, getString(R.string.loading),
					new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String output) {
							if(isAdded()) {
								pBar.setVisibility(View.GONE);
								try {
									JSONArray checkedItems = new JSONArray(output);
									if (checkedItems.length() > 0) {
										for (int i = 0; i < listOfCourses.size(); i++) {
											HashMap<String, String> alItem = listOfCourses
													.get(i);
											for (int j = 0; j < checkedItems
													.length(); j++) {
												JSONObject obj = checkedItems
														.getJSONObject(j);
												// Mirrors the teacher case, matching returned
												// Course_Identifier values against listOfCourses.
												if (obj.getString("Course_Identifier")
														.equalsIgnoreCase(alItem
																.get("Course_Identifier"))) {
													alItem.put("ischecked", "true");
												}
											}
											listOfCourses.set(i, alItem);
										}

										displayForLinking(listOfCourses, llItems);
									} else {
										displayForLinking(listOfCourses, llItems);
									}
								} catch (Exception e) {
									displayForLinking(listOfCourses, llItems);
									e.printStackTrace();
								}
							}

						}

						@Override
						public void onFailed(String result) {
							if(isAdded()) {
								pBar.setVisibility(View.GONE);
								displayForLinking(listOfCourses, llItems);
							}
						}
					});
		}
	}

	/**
	 * Adds one checkbox per entry to the dialog's container, ticked from ischecked; entries
	 * without the key get "false" so the submit handler can read it. A tap writes its state
	 * straight into the entry map, which is the same object held in the shared list, so submit
	 * sees it.
	 */
	public void displayForLinking(final ArrayList<HashMap<String, String>> listToLink, LinearLayout llItems){
		LayoutInflater vi = LayoutInflater.from(getActivity());

		for (int i = 0; i < listToLink.size(); i++) {
			View newView = vi.inflate(
					R.layout.rowcourseteacherlinkdialog,
					llItems, false);
			final CheckBox cb = (CheckBox) newView.findViewById(R.id.checkbox);

			final HashMap<String, String> map = listToLink.get(i);

			cb.setText(map.get("Name"));
			if (map.containsKey("ischecked")) {
				if (map.get("ischecked")
						.equals("true")) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
			} else {
				map.put("ischecked", "false");
			}

			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The checkbox tag, set below before the view is added, is the entry's index
					// in listToLink.
					int position = (Integer) v.getTag();
					CheckBox cb = (CheckBox) v;
					Log.d("position", position + "");
					if (cb.isChecked()) {
						map.put("ischecked", "true");
					} else {
						map.put("ischecked", "false");
					}
					listToLink.set(position, map);
				}
			});
			newView.setTag(i);
			cb.setTag(i);
			llItems.addView(newView);
		}
	}

	private void refresh() {
	}

	/**
	 * Handles both radio buttons by view id: it sets the header label, clears the search and
	 * redraws the chosen list. Clearing the search fires afterTextChanged with empty text, which
	 * draws the full list once more.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.rb1:
				tv1.setText("Course");
				edtSearch.setText("");
				setData(listOfCourses);
				break;
			case R.id.rb2:
				tv1.setText("Teacher");
				edtSearch.setText("");
				setData(listOfTeachers);
				break;
			default:
				break;

			}
		}
	};

}
