/*
 * Shows a screen where the user picks a school term, a classroom and a grade category, loads one
 * progress-report row per student from the server, and then recalculates, generates or exports
 * those reports. Terms and classrooms are read from cached JSON in UserPreference. Categories are
 * fetched over the network only when a classroom is picked from its dropdown, using that
 * classroom's grade level. Each name list is kept index-aligned with its list of maps, and
 * handlers turn the typed text back into identifiers through indexOf. A row's selection lives as
 * the "ischecked" string in its map, which sorting, select-all, link generation and rendering all
 * read and write.
 */
package com.telvavan.infoviewsims.fragment.report.progress;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.FinalReportStatusDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgressReportStatus extends BaseFragment {

	/**
	 * Created in onActivityCreated and read by every request for the cached data, school and user
	 * details, base URL and export permission.
	 */
	private UserPreference pref;

	/**
	 * Loaded from resources in onCreateView; the calculate handler uses the first entries of
	 * strTerm and strClass as its prompt toasts.
	 */
	private String[] strCategory, strTerm, strClass, strGradeType;
	/**
	 * Raw records as string maps; listOfProgressReport holds the loaded rows plus their
	 * "ischecked" flag, and listOfSelectedReports is refilled from it before each link generation.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(), listOfClassroom = new ArrayList<>(),
			listOfCategory = new ArrayList<>(), listOfProgressReport = new ArrayList<>(),
			listOfSelectedReports = new ArrayList<>();

	/**
	 * Holds one inflated row view per report; it is emptied before each reload and each re-render.
	 */
	private LinearLayout linearLayout;
	/**
	 * Display names at the same index as their maps in the map lists. They also feed the dropdowns
	 * and decide whether typed text counts as a valid choice. These instances are only cleared and
	 * refilled, never reassigned.
	 */
	private List<String> listTerm = new ArrayList<>(), listClass = new ArrayList<>(), listCate = new ArrayList<>();
	private AutoCompleteTextView spnCategory, spnClassroom, spnSchoolTerm;
	/**
	 * asc_desc flips on each header tap and is shared by all columns; isSelectAll starts true, so
	 * the first select-all tap checks every row and the next one clears them.
	 */
	private boolean asc_desc = false, isSelectAll = true;

	/**
	 * Runs after onCreateView in the fragment lifecycle, so the dropdown views already exist when
	 * the term and classroom loaders set their adapters. pref is created here before those cache
	 * reads.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pref = new UserPreference(getActivity());

		setTitle(getString(R.string.progress_report_status));

		getSchoolTerm();
		getClassroom();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Inflates the layout, binds the dropdowns and attaches all button and header handlers; no
		// data is loaded here.
		View rootView = inflater.inflate(R.layout.progressreportstatus, container, false);

		strCategory = getResources().getStringArray(R.array.selectcategory);
		strTerm = getResources().getStringArray(R.array.schoolterm);
		strClass = getResources().getStringArray(R.array.classroom);
		strGradeType = getResources().getStringArray(R.array.type2);

		spnCategory = (AutoCompleteTextView) rootView.findViewById(R.id.spcategory);
		spnClassroom = (AutoCompleteTextView) rootView.findViewById(R.id.spclassroom);
		spnSchoolTerm = (AutoCompleteTextView) rootView.findViewById(R.id.spschoolterm);
		ImageView imgSchoolTerm = (ImageView) rootView.findViewById(R.id.imgschoolterm);
		ImageView imgClassroom = (ImageView) rootView.findViewById(R.id.imgclassroom);
		ImageView imgCategory = (ImageView) rootView.findViewById(R.id.imgcategory);

		// Each dropdown is tied to the list object that the loaders refill later, so the list must
		// be the same instance kept in the field.
		setDropdownFilter(spnSchoolTerm, imgSchoolTerm, listTerm);
		setDropdownFilter(spnCategory, imgCategory, listCate);
		setDropdownFilter(spnClassroom, imgClassroom, listClass);

		linearLayout = (LinearLayout) rootView.findViewById(R.id.llayout);

		// Checks the term, then the classroom, then the category, and stops at the first one that
		// fails. Each typed text must exactly equal a loaded name, so a partial entry such as
		// "Cla" is rejected. This guarantees the indexOf lookups in getData find a match.
		rootView.findViewById(R.id.btnsubmit).setOnClickListener(v -> {
			if (!listTerm.contains(spnSchoolTerm.getText().toString())) {
				Utils.showToast(getActivity(), getString(R.string.select_school_term));
			} else if (!listClass.contains(spnClassroom.getText().toString())) {
				Utils.showToast(getActivity(), getString(R.string.selectclassroom));
			} else if (!listCate.contains(spnCategory.getText().toString())) {
				Utils.showToast(getActivity(), getString(R.string.select_category));
			} else {
				getData();
			}
		});

		// Runs the same three checks but also needs rows already loaded by submit, because the
		// server-side calculation is run for the chosen term, classroom and category.
		rootView.findViewById(R.id.btncalulate).setOnClickListener(v -> {
			if (!listTerm.contains(spnSchoolTerm.getText().toString())) {
				Utils.showToast(getActivity(), strTerm[0]);
			} else if (!listClass.contains(spnClassroom.getText().toString())) {
				Utils.showToast(getActivity(), strClass[0]);
			} else if (!listCate.contains(spnCategory.getText().toString())) {
				Utils.showToast(getActivity(), getString(R.string.select_category));
			} else if (listOfProgressReport.size() > 0) {
				calculateReport();
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_record));
			}
		});

		// Collects the checked rows into the shared selection list that generateReport reads; the
		// list is cleared first so earlier clicks leave nothing behind.
		rootView.findViewById(R.id.btngeneratelink).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listOfSelectedReports.clear();
				for (int i = 0; i < listOfProgressReport.size(); i++) {
					HashMap<String, String> hashMap = listOfProgressReport.get(i);
					// Every loaded row gets "ischecked" in getData, so this lookup always finds a
					// value for rows in the list.
					if (hashMap.get("ischecked").equals("true")) {
						listOfSelectedReports.add(listOfProgressReport.get(i));
					}
				}

				if (listOfSelectedReports.size() > 0) {
					generateReport();
				} else {
					Utils.showToast(getActivity(), getString(R.string.no_reportselected));
				}
			}
		});

		// Export requires the progress-report export permission, loaded rows, and at least one row
		// with a report link; each of these checks has its own toast.
		rootView.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (pref.getPERMISSION_PROGRESSREPORTEXPORT()) {

					if (listOfProgressReport.size() > 0) {

						ArrayList<HashMap<String, String>> listOfExportReport = new ArrayList<HashMap<String, String>>();
						for (HashMap<String, String> hashMap : listOfProgressReport) {
							// A row whose link is blank after trimming is left out, so only
							// students with a generated PDF are sent.
							if (hashMap.containsKey("Student_Report_S3_URL")) {
								if (getText(hashMap.get("Student_Report_S3_URL")).trim().length() > 0) {
									listOfExportReport.add(hashMap);
								}
							}
						}

						if (listOfExportReport.size() > 0) {
							// The dialog asks for a recipient email and two options. "All" and
							// "preview" both switch exportFinalReport to the merge request, and
							// preview also starts result polling.
							final Dialog dialog = new Dialog(getActivity());
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.selectexportreporttypedialog);
							dialog.findViewById(R.id.ll0).setVisibility(View.VISIBLE);
							((Button) dialog.findViewById(R.id.btntitle)).setText(R.string.enter_email);
							final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
							final CheckBox chkAll = (CheckBox) dialog.findViewById(R.id.chkall),
									chkPreview = (CheckBox) dialog.findViewById(R.id.chkpreview);

							dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {

									// The checkboxes become 0 or 1 here, and exportFinalReport
									// picks its request kind from these two flags.
									int isAll = 0, mergePreview = 0;
									isAll = chkAll.isChecked() ? 1 : 0;
									mergePreview = chkPreview.isChecked() ? 1 : 0;

									// The filtered export list is captured from the enclosing
									// handler, so rows without links never reach the request.
									exportFinalReport(listOfExportReport, edtReceiverEmail.getText().toString(), isAll, mergePreview);
									dialog.dismiss();
								}
							});
							dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
								}
							});

							dialog.show();
							dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

						} else {
							Utils.showToast(getActivity(), getString(R.string.fail_export));
						}

					} else {
						Utils.showToast(getActivity(), getString(R.string.fail_export));
					}

				} else {
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				}
			}
		});

		// All five column headers share one listener, which picks its action by the tapped view's
		// id.
		rootView.findViewById(R.id.tvname).setOnClickListener(sortListner);
		rootView.findViewById(R.id.tvlink).setOnClickListener(sortListner);
		rootView.findViewById(R.id.tvdate).setOnClickListener(sortListner);
		rootView.findViewById(R.id.tvtime).setOnClickListener(sortListner);
		rootView.findViewById(R.id.tvselect).setOnClickListener(sortListner);

		return rootView;
	}

	/**
	 * Parses the cached term JSON. Every element must hold all five keys, or getString throws and
	 * the catch shows an error toast without filling the dropdown. An empty array shows a "no
	 * term" toast and leaves the dropdown empty.
	 */
	private void getSchoolTerm() {
		// Cleared first so a repeated call does not duplicate terms.
		listOfSchoolTerm.clear();
		try {
			JSONArray jsonArray = new JSONArray(pref.getTermCache());
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					HashMap<String, String> hashMap = new HashMap<>();
					hashMap.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
					hashMap.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
					hashMap.put("Begin_Date", jsonObject.getString("Begin_Date"));
					hashMap.put("End_Date", jsonObject.getString("End_Date"));
					hashMap.put("Term_Name", jsonObject.getString("Term_Name"));
					listOfSchoolTerm.add(hashMap);
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_term));
			}

			if (listOfSchoolTerm.size() > 0) {
				setSchoolTerm();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(getActivity(), getString(R.string.error));
		}
	}

	/**
	 * Keeps the cached order unsorted, so index i in listTerm is always the term at index i in
	 * listOfSchoolTerm.
	 */
	private void setSchoolTerm() {
		listTerm.clear();
		for (HashMap<String, String> hashMap : listOfSchoolTerm) {
			String name = hashMap.get("Term_Name");
			listTerm.add(name);
		}

		spnSchoolTerm.setAdapter(spinnerAdap2(listTerm));
	}

	/**
	 * Works like getSchoolTerm, but a parse failure here is only logged and shows no toast.
	 */
	private void getClassroom() {
		listOfClassroom.clear();
		try {
			JSONArray jsonArrays = new JSONArray(pref.getClassroomCache());
			if (jsonArrays.length() > 0) {
				for (int i = 0; i < jsonArrays.length(); i++) {
					JSONObject jsonObject = jsonArrays.getJSONObject(i);
					HashMap<String, String> hashMap = new HashMap<>();
					hashMap.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
					hashMap.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
					hashMap.put("Grade_Level", jsonObject.getString("Grade_Level"));
					listOfClassroom.add(hashMap);
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_classroom));
			}

			if (listOfClassroom.size() > 0) {
				setClassroom();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts the maps by name before building the name list, which keeps both lists index-aligned.
	 * The sort uses String.compareTo, so it is case-sensitive: "B" sorts before "a".
	 */
	private void setClassroom() {
		Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {

			@Override
			public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
				return lhs.get("Classroom_Name").compareTo(rhs.get("Classroom_Name"));
			}
		});
		listClass.clear();
		for (HashMap<String, String> hashMap : listOfClassroom) {
			String name = hashMap.get("Classroom_Name");
			listClass.add(name);
		}

		HashMap<String, String> hashMap = new HashMap<>();

		hashMap.put("Classroom_Identifier", "");
		hashMap.put("Classroom_Name", "");
		hashMap.put("Grade_Level", "");

		spnClassroom.setAdapter(spinnerAdap2(listClass));

		// Fires only when an entry is picked from the dropdown. It maps the picked name back to
		// its classroom through the aligned index and fetches categories for that classroom's
		// grade level. A classroom name typed without picking it loads no categories.
		spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listClass.contains(spnClassroom.getText().toString())) {
					int i = listClass.indexOf(spnClassroom.getText().toString());
					HashMap<String, String> hashMap = listOfClassroom.get(i);
					String grade = hashMap.get("Grade_Level");

					getCategory(grade);
				}
			}
		});

	}

	/**
	 * Clears both category lists before the request. Any category text still in the field then
	 * fails the submit check until the new list arrives.
	 */
	private void getCategory(String grade) {

		listOfCategory.clear();
		listCate.clear();

		HashMap<String, String> hashMap = new HashMap<>();
		// Categories are scoped by the school id from preferences and the grade level of the
		// picked classroom.
		hashMap.put("url", Constant.URL + "school/grade_category" + "?school_id=" + pref.getSchoolId()
				+ "&grade_level=" + grade);

		new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String json) {
						try {
							JSONArray jsonArray = new JSONArray(json);
							if (jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									HashMap<String, String> hashMap = new HashMap<>();
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									hashMap.put("Grade_Category_Name", jsonObject.getString("Grade_Category_Name"));
									hashMap.put("Grade_Category_Identifier",
											jsonObject.getString("Grade_Category_Identifier"));
									listOfCategory.add(hashMap);
								}
							} else {
								// An empty response shows a "no category" message and leaves the
								// category dropdown empty.
								displayMessage(getString(R.string.fail_grade_category));
							}
							if (listOfCategory.size() > 0) {
								setCategory();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String error) {
						displayErrorAlert(error);
					}
				});
	}

	/**
	 * Sorts by name, then rebuilds the name list from the sorted maps so the indexes stay aligned.
	 */
	private void setCategory() {

		Collections.sort(listOfCategory, new Comparator<HashMap<String, String>>() {

			@Override
			public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
				return lhs.get("Grade_Category_Name").compareTo(rhs.get("Grade_Category_Name"));
			}
		});

		listCate.clear();
		for (HashMap<String, String> hashMap : listOfCategory) {
			String name = hashMap.get("Grade_Category_Name");
			listCate.add(name);
		}
		spnCategory.setAdapter(spinnerAdap2(listCate));
	}

	/**
	 * Removes the old rows and their views before the request, so a failed or empty load leaves
	 * the table blank.
	 */
	private void getData() {

		linearLayout.removeAllViews();
		listOfProgressReport.clear();
		HashMap<String, String> hashMap = new HashMap<>();
		// Turns the typed term and classroom names into numeric identifiers through the aligned
		// indexes. Each identifier must be numeric text, or Integer.valueOf throws.
		int term_id = Integer
				.valueOf(listOfSchoolTerm.get(listTerm.indexOf(spnSchoolTerm.getText().toString()))
						.get("School_Term_Identifier"));
		int class_id = Integer
				.valueOf(listOfClassroom.get(listClass.indexOf(spnClassroom.getText().toString())).get("Classroom_Identifier"));
		String category = spnCategory.getText().toString();
		// The category is encoded because names can contain spaces or "&"; for example, "Math &
		// Art" becomes "Math%20%26%20Art".
		hashMap.put("url",
				Constant.URL + "student/progress_report" + "?term_id=" + term_id + "&class_id=" + class_id
						+ "&category=" + Uri.encode(category));

		new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String json) {
						try {
							JSONArray jsonArray = new JSONArray(json);
							if (jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									HashMap<String, String> hashMap = new HashMap<>();
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									hashMap.put("Progress_Report_Identifier",
											jsonObject.getString("Progress_Report_Identifier"));
									hashMap.put("Student_Identifier",
											jsonObject.getString("Student_Identifier"));
									hashMap.put("School_Term_Identifier",
											jsonObject.getString("School_Term_Identifier"));
									hashMap.put("Class", jsonObject.getString("Class"));
									hashMap.put("Classroom_Ranking", jsonObject.getString("Classroom_Ranking"));
									hashMap.put("Total_Score", jsonObject.getString("Total_Score"));
									hashMap.put("Student_Name", jsonObject.getString("Student_Name"));
									hashMap.put("Term_Name", jsonObject.getString("Term_Name"));
									hashMap.put("Updated_Datetime", jsonObject.getString("Updated_Datetime"));
									hashMap.put("Student_Report_S3_URL", jsonObject.getString("Student_Report_S3_URL"));
									// Every freshly loaded row starts unchecked, so selections
									// from a previous load are lost.
									hashMap.put("ischecked", "false");
									listOfProgressReport.add(hashMap);
								}
							} else {
								displayMessage(getString(R.string.fail_record));
							}
							if (listOfProgressReport.size() > 0) {
								setData();
							}
						} catch (Exception e) {
							// If the response cannot be parsed as the expected array, the raw
							// response text is shown instead.
							e.printStackTrace();
							displayMessage(json);
						}
					}

					@Override
					public void onFailed(String error) {
						displayErrorAlert(error);
					}
				});
	}

	/**
	 * Rebuilds every row view from listOfProgressReport. It runs after each load and after each
	 * header tap, so the table always matches the current list order.
	 */
	private void setData() {
		linearLayout.removeAllViews();
		LayoutInflater mInflater = LayoutInflater.from(getActivity());

		for (int i = 0; i < listOfProgressReport.size(); i++) {
			View view = mInflater.inflate(R.layout.rowprogressreportstatus, linearLayout, false);
			final HashMap<String, String> hashMap = listOfProgressReport.get(i);
			// The tag is the row's position in the list at render time. The listeners read the
			// current map through it, which stays correct because any reorder is followed by a
			// full re-render.
			view.setTag(i);

			TextView txtname = (TextView) view.findViewById(R.id.tvname);
			ImageView txtlink = view.findViewById(R.id.imglink);
			TextView txtdate = (TextView) view.findViewById(R.id.tvdate);
			TextView txttime = (TextView) view.findViewById(R.id.tvtime);
			final CheckBox tbselect = (CheckBox) view.findViewById(R.id.chkselect);

			txtname.setText(hashMap.get("Student_Name"));
			txtdate.setText(Utils.getDateForAPP(hashMap.get("Updated_Datetime")));

			txttime.setText(Utils.getTimeFromDate(hashMap.get("Updated_Datetime")));

			// INVISIBLE keeps the icon's space, so the columns stay lined up whether or not a row
			// has a report link.
			txtlink.setVisibility(View.INVISIBLE);
			if (getText(hashMap.get("Student_Report_S3_URL")).trim().length() > 0) {
				txtlink.setVisibility(View.VISIBLE);
			}

			// The checkbox is always set from the stored flag, because the rebuilt views start
			// fresh after a sort or select-all.
			tbselect.setChecked(false);

			if (hashMap.get("ischecked").equals("true")) {
				tbselect.setChecked(true);
			}

			// The tick is written back into the row's map, so it survives re-renders and is seen
			// by the generate-link handler.
			tbselect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int tag = (int) view.getTag();
					HashMap<String, String> hasMap = listOfProgressReport.get(tag);
					if (tbselect.isChecked()) {
						hasMap.put("ischecked", "true");
					} else {
						hasMap.put("ischecked", "false");
					}
					listOfProgressReport.set(tag, hasMap);
				}
			});
			// Tapping a row opens the status dialog for that student. Any fragment already tagged
			// "dialog" is removed in the same transaction, so only one is shown, and the back
			// stack entry lets Back close it.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					int tag = (int) view.getTag();
					HashMap<String, String> hasMap = listOfProgressReport.get(tag);
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);

					// Create and show the dialog.
					DialogFragment dialogFragment = FinalReportStatusDialog.newInstance();
					// The row's map is passed through a static field rather than fragment
					// arguments, so it has to be assigned before show is called.
					FinalReportStatusDialog.hashMap = hasMap;
					// Request code 100 identifies this screen as the dialog's target.
					dialogFragment.setTargetFragment(ProgressReportStatus.this, 100);
					dialogFragment.show(ft, "dialog");
				}
			});

			linearLayout.addView(view);
		}
	}

	/**
	 * With no rows loaded, a tap returns before flipping the direction. Otherwise the direction
	 * flips once per tap on any header, so switching columns continues the alternation: a first
	 * tap on name sorts with true, and a following tap on date sorts with false.
	 */
	private View.OnClickListener sortListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listOfProgressReport != null) {
				if (listOfProgressReport.size() == 0) {
					return;
				}

				asc_desc = !asc_desc;
				switch (v.getId()) {
					case R.id.tvname:
						sortStringData("Student_Name");
						break;

					case R.id.tvlink:
						// The link column sorts by whether a link exists, not by the URL text.
						sortNumber("Student_Report_S3_URL");
						break;

					case R.id.tvdate:
						Collections.sort(listOfProgressReport, new Comparator<HashMap<String, String>>() {
							@Override
							public int compare(HashMap<String, String> su1, HashMap<String, String> su2) {
								// Dates are compared in their display form, using the same
								// formatting that setData shows in the row.
								return Utils.sortDate(Utils.getDateForAPP(su1.get("Updated_Datetime")),
										Utils.getDateForAPP(su2.get("Updated_Datetime")), asc_desc);
							}
						});
						break;
					case R.id.tvtime:

						Collections.sort(listOfProgressReport, new Comparator<HashMap<String, String>>() {
							@Override
							public int compare(HashMap<String, String> su1, HashMap<String, String> su2) {
								return Utils.sortTime(Utils.getTimeFromDate(su1.get("Updated_Datetime")),
										Utils.getTimeFromDate(su2.get("Updated_Datetime")), asc_desc);
							}
						});

						break;

					// Sets every row to the current isSelectAll value and then toggles it. The
					// direction flag still flips on this tap, which changes the direction of the
					// next column sort.
					case R.id.tvselect:

						if (listOfProgressReport.size() > 0) {
							for (int k = 0; k < listOfProgressReport.size(); k++) {
								HashMap<String, String> hashMap = listOfProgressReport.get(k);
								if (isSelectAll) {
									hashMap.put("ischecked", "true");
								} else {
									hashMap.put("ischecked", "false");
								}
								listOfProgressReport.set(k, hashMap);
							}
							isSelectAll = !isSelectAll;
						}

						break;
					default:
						break;
				}

				// Re-renders after every branch so the views and their position tags match the
				// list.
				setData();

			}
		}
	};

	/**
	 * Builds one of two POST requests from the flags. With both flags 0, it exports an item list
	 * to export_data. Because each flag is only 0 or 1, every other combination falls into the
	 * merge_pdf branch. A blank recipient falls back to the school email.
	 */
	private void exportFinalReport(ArrayList<HashMap<String, String>> list, String receiverEmail, int checkAll,
			int mergePreview) {

		try {

			JSONObject jsonObj = new JSONObject();

			jsonObj.put("School_Identifier", pref.getSchoolId());
			jsonObj.put("School_Name", pref.getSchoolName());
			jsonObj.put("School_Email", pref.getSchoolEmail());
			if (getText(receiverEmail).trim().length() > 0) {
				jsonObj.put("Recepient_Email", receiverEmail);
			} else {
				jsonObj.put("Recepient_Email", pref.getSchoolEmail());
			}

			HashMap<String, String> hashMap = new HashMap<String, String>();

			// Each item carries the student name, PDF link and formatted date; the report name
			// includes the classroom text.
			if (checkAll == 0 && mergePreview == 0) {
				jsonObj.put("Report_Name", "Progress Report For: " + spnClassroom.getText().toString());
				JSONArray jsonArrayItem = new JSONArray();
				for (HashMap<String, String> selectedReport : list) {

					JSONObject jsonObjectItem = new JSONObject();
					jsonObjectItem.put("Student", selectedReport.get("Student_Name"));
					jsonObjectItem.put("PDF Link", selectedReport.get("Student_Report_S3_URL"));
					jsonObjectItem.put("Generated Date", Utils.getDateForAPP(selectedReport.get("Updated_Datetime")));
					jsonArrayItem.put(jsonObjectItem);
				}

				jsonObj.put("Items", jsonArrayItem);

				hashMap.put("url", Constant.URL + "utility/" + "export_data");

				hashMap.put("body", jsonObj.toString());

			} else if (checkAll == 1 || mergePreview == 1) {

				if (getText(receiverEmail).trim().length() > 0) {
					jsonObj.put("Email", receiverEmail);
				} else {
					jsonObj.put("Email", pref.getSchoolEmail());
				}

				// Report ids must be integer text and links must be valid URLs. Otherwise parseInt
				// or the URL constructor throws, the outer catch logs the error, and no request is
				// sent.
				JSONArray idListJSONArray = new JSONArray();
				JSONArray urlListJSONArray = new JSONArray();
				for (HashMap<String, String> selectedReport : list) {
					idListJSONArray.put(Integer.parseInt(selectedReport.get("Progress_Report_Identifier")));
					urlListJSONArray.put(new URL(selectedReport.get("Student_Report_S3_URL")));
				}

				jsonObj.put("URL", urlListJSONArray);
				jsonObj.put("User_Identifier", pref.getUserId());
				jsonObj.put("Report_Name", "Merged Progress Report Pdf For: " + spnClassroom.getText().toString());
				jsonObj.put("Type", "GeneralLedger");
				jsonObj.put("Type_Identifier", idListJSONArray);

				// Uses the base URL stored in preferences when it is not blank, and Constant.URL
				// otherwise.
				hashMap.put("url",
						(pref.getURL().trim().length() == 0 ? Constant.URL : pref.getURL()) + "utility/" + "merge_pdf" + "?user_id=" + pref.getUserId()
								+ "&app_module=ProgressReportManagement&app_feature=MergeProgressReport");

				hashMap.put("body", jsonObj.toString());

			}

			new ParseController(getActivity(), ParseController.HttpMethod.POST, hashMap, true,
					getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

				@Override
				public void onSuccess(String json) {
					try {
						// The response is parsed only to confirm it is JSON; a non-JSON reply is
						// logged and nothing is shown.
						JSONObject jsonObject = new JSONObject(json);
						// For a preview, the loop counter is reset to 1 and polling starts from
						// the current time instead of showing the success alert.
						if (mergePreview == 1) {

							String requestTime = Utils.getCurrentTimeAndDate();
							Log.w("requestTime", requestTime);
							previewLoopCount = 1;
							previewLoopCall(pref, requestTime);
						} else {
							displaySuccessAlert(json);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailed(String error) {
					displayErrorAlert(error);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server to calculate reports for the selected term, classroom and category, and
	 * attaches an activity-log entry. The school id in preferences must be numeric text.
	 */
	private void calculateReport() {

		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("School_Term_Identifier", Integer
					.valueOf(listOfSchoolTerm.get(listTerm.indexOf(spnSchoolTerm.getText().toString()))
							.get("School_Term_Identifier")));
			jsonObject.put("Classroom_Identifier",
					Integer.valueOf(listOfClassroom.get(listClass.indexOf(spnClassroom.getText().toString()))
							.get("Classroom_Identifier")));
			jsonObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
			jsonObject.put("Category", spnCategory.getText().toString());

			jsonObject.put("Activity_Log_Data",
					userActivityLog(pref.getUserId(), "Progress Report", "Calculate Progress Report"));

			HashMap<String, String> hashMap = new HashMap<>();

			hashMap.put("url", Constant.URL + "student/" + "progress_report_main");
			hashMap.put("body", jsonObject.toString());

			new ParseController(getActivity(), ParseController.HttpMethod.POST, hashMap, true,
					getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

				@Override
				public void onSuccess(String json) {
					try {
						JSONObject jsonObject = new JSONObject(json);
						String message = jsonObject.getString("message");
						// The success alert appears only for this exact message, compared without
						// regard to case. Any other valid JSON reply shows nothing here.
						if (message.equalsIgnoreCase("Stored procedure executed.")) {
							Utils.showAlert(getActivity(), "Success", "Report has been calculated successfully.");
						}
					} catch (Exception e) {
						// A reply that cannot be parsed, or that has no "message" key, is shown
						// as-is.
						displaySuccessAlert(json);
						e.printStackTrace();
					}
					// Rows are reloaded after every successful response, whatever its content, so
					// the table shows the recalculated scores.
					getData();
				}

				@Override
				public void onFailed(String error) {
					displayErrorAlert(error);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the selected students' ids together with the term, classroom, grade level and
	 * category, so the server can generate their report PDFs. Student identifiers must be integer
	 * text, or valueOf throws and nothing is sent.
	 */
	private void generateReport() {

		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
			jsonObject.put("School_Term_Identifier", Integer
					.valueOf(listOfSchoolTerm.get(listTerm.indexOf(spnSchoolTerm.getText().toString()))
							.get("School_Term_Identifier")));
			jsonObject.put("Progress_Category", spnCategory.getText().toString());

			jsonObject.put("Classroom_Identifier",
					Integer.valueOf(listOfClassroom.get(listClass.indexOf(spnClassroom.getText().toString()))
							.get("Classroom_Identifier")));
			jsonObject.put("Grade_Level", listOfClassroom.get(listClass.indexOf(spnClassroom.getText().toString()))
					.get("Grade_Level"));

			jsonObject.put("user_id", pref.getUserId());
			jsonObject.put("app_feature", "Generate Progress Report Pdf");
			jsonObject.put("app_module", "Progress Report");

			JSONArray jsArr = new JSONArray();
			for (int i = 0; i < listOfSelectedReports.size(); i++) {
				jsArr.put(Integer.valueOf(listOfSelectedReports.get(i).get("Student_Identifier")));
			}

			jsonObject.put("Student_List", jsArr);

			String URL      = pref.getURL();
			// A blank stored base URL falls back to Constant.URL, the same rule export uses.
			String BASE_URL = URL.trim().length() == 0 ? Constant.URL : URL;

			HashMap<String, String> hashMap = new HashMap<>();

			hashMap.put("url", BASE_URL + "student/" + "generate_progress_report" + "?user_id="
					+ pref.getUserId() + "&app_module=ProgressReportManagement&app_feature=GenerateProgressReportLink");
			hashMap.put("body", jsonObject.toString());

			new ParseController(getActivity(), ParseController.HttpMethod.POST, hashMap, true,
					getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

				@Override
				public void onSuccess(String json) {
					try {

						// A null or empty reply produces no alert and no reload.
						if (null != json && json.length() > 0) {
							JSONObject obj = new JSONObject(json);

							// Any reply containing "message" or "status" counts as success.
							if (obj.has("message") || obj.has("status")) {
								Utils.showAlert(getActivity(), "Success",
										"Report has been generated for: " + pref.getSchoolName() + ".");

								final ProgressDialog progressDialogs = new ProgressDialog(getActivity());
								progressDialogs.setMessage(getString(R.string.loading));
								progressDialogs.show();
								// Waits 7000 ms (seven seconds) behind a loading dialog and then
								// reloads the rows, so newly generated links can appear.
								delayHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										progressDialogs.dismiss();
										getData();
									}
								}, 7000);

							} else {
								Utils.showAlert(getActivity(), "Note", obj.getString("message"));
							}
						}

					} catch (Exception e) {
						Utils.showAlert(getActivity(), "Note", json);
						e.printStackTrace();
					}
				}

				@Override
				public void onFailed(String error) {
					displayErrorAlert(error);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts in place by the named text field, in the direction set by the shared flag;
	 * Collections.sort is stable, so rows that compare equal keep their earlier order.
	 */
	private void sortStringData(final String strField) {
		Collections.sort(listOfProgressReport, new Comparator<HashMap<String, String>>() {

			@Override
			public int compare(HashMap<String, String> su1, HashMap<String, String> su2) {
				return Utils.sortString(su1.get(strField), su2.get(strField), asc_desc);
			}
		});
	}

	/**
	 * Each value becomes 1 or 0 and is compared as a number. Because Collections.sort is stable,
	 * rows in the same group keep their previous order: sorting by name and then by link leaves
	 * both groups still in name order.
	 */
	private void sortNumber(final String strField) {
		// Orders rows by whether the field has a value
		Collections.sort(listOfProgressReport, new Comparator<HashMap<String, String>>() {

			@Override
			public int compare(HashMap<String, String> su1, HashMap<String, String> su2) {
				return Utils.sortDouble(getText(su1.get(strField)).length() > 0 ? 1 : 0,
						getText(su2.get(strField)).length() > 0 ? 1 : 0, asc_desc);
			}
		});
	}

}
