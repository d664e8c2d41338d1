/*
 * Shows how many times each employee logged in between two chosen dates, narrowed by branch and by
 * role. The submit button checks the dates, requests the school's login audit, and splits each
 * returned row into a master list, a displayed list and Staff and Teacher sublists, all filtered
 * by the employee identifiers the user may see. The branch and role dropdowns rebuild the
 * displayed lists from the master list without a new request. setData picks the list for the
 * selected role and inflate draws one tappable row per entry. Tapping a row opens that employee's
 * activity report for the same dates.
 */
package com.telvavan.infoviewsims.fragment.teacher;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmployeeLoginAudit extends BaseFragment {
	private EditText etStartDate, etEndDate;
	private Button submit;
	private LinearLayout rlLoginCount;
	private RelativeLayout relBranch;
	private AutoCompleteTextView spnRole;
	private AutoCompleteTextView spBranch;
	private String strSelectedRole = "";
	private UserPreference pref;
	/**
	 * Branch rows, index-aligned with listBranch; the branch click handler relies on that
	 * alignment to map a chosen name to its Branch_Identifier.
	 */
	private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
	/**
	 * Employee rows carrying Branch_Identifier and User_Identifier, used to find which users
	 * belong to a chosen branch.
	 */
	private ArrayList<HashMap<String, String>> listOfBranchEmployees = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfEmployees = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfEmployeeLogins = new ArrayList<>();
	/**
	 * Every fetched login row the user may see, kept so branch changes can refilter without
	 * refetching; the other login lists are rebuilt from it or from the response.
	 */
	private ArrayList<HashMap<String, String>> masterlistOfEmployeeLogins = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfStaffLogins = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfTeacherLogins = new ArrayList<>();
	private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
	/**
	 * User identifiers across all the user's branches, restored into listBranchEmployees when the
	 * branch field is cleared.
	 */
	private ArrayList<String> masterLisfBranchEmployees = new ArrayList<>();
	/**
	 * User identifiers of the branch currently in effect; rows from the response or master list
	 * are kept only if their identifier is here.
	 */
	private ArrayList<String> listBranchEmployees = new ArrayList<>();
	private ArrayList<String> listRoles = new ArrayList<>();
	/**
	 * Identifiers of the employees in Employee.listofEmployee, used to filter rows when no branch
	 * restriction applies.
	 */
	private List<String> listEmpUserIdentifiers = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View view = inflater.inflate(R.layout.loginaudit, container, false);
		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.login_audit));
		initUI(view);
		// Nothing is fetched until submit is pressed, so the lists start empty and the dropdown
		// handlers only refilter earlier results.
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNumberOfEmployeeLogins();
			}
		});
		return view;
	}

	private void initUI(View view) {
		rlLoginCount = view.findViewById(R.id.linearLoginCountRow);
		relBranch = view.findViewById(R.id.relbranch);
		spBranch = view.findViewById(R.id.spbranch);
		spnRole = view.findViewById(R.id.spinnerRole);
		etStartDate = view.findViewById(R.id.editFieldStartDate);
		etEndDate = view.findViewById(R.id.editFieldEndDate);
		ImageButton etSDatePicker = view.findViewById(R.id.imageButtonStartCalendar);
		ImageButton etEDatePicker = view.findViewById(R.id.imageButtonEndCalendar);
		submit = view.findViewById(R.id.btnLoginAudit);
		ImageView imageBranch = view.findViewById(R.id.imgbranch);
		ImageView imageRole = view.findViewById(R.id.imgspinnerRole);

		setDropdownFilter(spBranch, imageBranch, listBranch);

		getResources().getStringArray(R.array.stafftype);
		// The first entry of the stafftype array is dropped, and the rest become the role choices.
		List<String> values = Arrays.asList(getResources().getStringArray(R.array.stafftype));
		List<String> list = new ArrayList<>(values);
		list.remove(0);
		listRoles = new ArrayList<>(list);
		setDropdownFilter(spnRole, imageRole,listRoles);
		spnRole.setAdapter(spinnerAdap2(listRoles));
		spnRole.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The role is applied only when the text exactly matches a listed role; otherwise
				// the previous strSelectedRole stays.
				int indexRole = listRoles.indexOf(spnRole.getText().toString());
				strSelectedRole = spnRole.getText().toString();
				if (indexRole > -1)
					setData();
			}
		});

		// Each picker writes its chosen date into its own field, which getNumberOfEmployeeLogins
		// later reads as dd/MM/yyyy.
		etSDatePicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PastDatePickerDialog newFragment = new PastDatePickerDialog();
				newFragment.setEditTextToDisplay(etStartDate);
				newFragment.show(getChildFragmentManager(), null);
			}
		});

		etEDatePicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PastDatePickerDialog newFragment = new PastDatePickerDialog();
				newFragment.setEditTextToDisplay(etEndDate);
				newFragment.show(getChildFragmentManager(), null);
			}
		});

		if (listOfBranch.size() > 0) {
			relBranch.setVisibility(View.VISIBLE);
		}
		spBranch.setAdapter(spinnerAdap2(listBranch));
		if(listBranch.size() == 1)
			spBranch.setText(listBranch.get(0));
		spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A picked branch rebuilds the displayed lists from the master list and leaves
				// that list unchanged. For example, if the branch has users A and B and the master
				// list has rows for A, B and C, only A and B are shown.
				rlLoginCount.removeAllViews();
				listOfEmployeeLogins.clear();
				listOfTeacherLogins.clear();
				listOfStaffLogins.clear();
				String spbranchPosName = spBranch.getText().toString();
				if (listBranch.contains(spbranchPosName)) {
					listBranchEmployees.clear();
					String SelectedBranchIdent = listOfBranch.get(listBranch.indexOf(spbranchPosName)).get("Branch_Identifier");
					for (HashMap<String, String> hash : listOfBranchEmployees) {
						// The null check leaves listBranchEmployees empty when the chosen branch
						// has no identifier, so no rows are shown.
						if (SelectedBranchIdent != null && SelectedBranchIdent.equalsIgnoreCase(hash.get("Branch_Identifier"))) {
							listBranchEmployees.add(hash.get("User_Identifier"));
						}
					}
					for (HashMap<String, String> hash : masterlistOfEmployeeLogins) {
						if (listBranchEmployees.contains(hash.get("User_Identifier"))) {
							HashMap<String, String> h = new HashMap<>(hash);
							listOfEmployeeLogins.add(h);

							// Rows whose type is neither Staff nor Teacher appear only under the
							// all-roles view.
							if (getText(h.get("User_Type")).equalsIgnoreCase("Staff")) {
								listOfStaffLogins.add(h);
							} else if (getText(h.get("User_Type")).equalsIgnoreCase("Teacher")) {
								listOfTeacherLogins.add(h);
							}
						}
					}
					setData();
				}
			}
		});
		spBranch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable editable) {
				// Only an empty field triggers a rebuild; partial text is ignored until an item is
				// picked.
				if (editable.toString().trim().length() == 0) {
					listOfEmployeeLogins.clear();
					listOfTeacherLogins.clear();
					listOfStaffLogins.clear();
					rlLoginCount.removeAllViews();
					listBranchEmployees.clear();
					listBranchEmployees = new ArrayList<>(masterLisfBranchEmployees);
					// A user limited to some branches sees only those branches' employees;
					// otherwise every master row is shown.
					if (!SchoolBranch.hasAllBranches && listBranchEmployees.size() > 0) {
						for (HashMap<String, String> hash : masterlistOfEmployeeLogins) {
							if (listBranchEmployees.contains(hash.get("User_Identifier"))) {
								HashMap<String, String> h = new HashMap<>(hash);
								listOfEmployeeLogins.add(h);
								if (getText(h.get("User_Type")).equalsIgnoreCase("Staff")) {
									listOfStaffLogins.add(h);
								} else if (getText(h.get("User_Type")).equalsIgnoreCase("Teacher")) {
									listOfTeacherLogins.add(h);
								}
							}
						}
					} else {
						for (HashMap<String, String> hash : masterlistOfEmployeeLogins) {
							HashMap<String, String> h = new HashMap<>(hash);
							listOfEmployeeLogins.add(h);
							if (getText(h.get("User_Type")).equalsIgnoreCase("Staff")) {
								listOfStaffLogins.add(h);
							} else if (getText(h.get("User_Type")).equalsIgnoreCase("Teacher")) {
								listOfTeacherLogins.add(h);
							}
						}
					}
					setData();
				}
			}
		});

		// Gathers the identifiers of employees in the user's branches as the starting filter and
		// keeps a copy as the master set.
		listBranchEmployees.clear();
		listOfBranchEmployees = new ArrayList<>(Employee.filterBranch(SchoolBranch.listOfBranch));
		for (HashMap<String, String> h : listOfBranchEmployees)
			listBranchEmployees.add(h.get("User_Identifier"));
		masterLisfBranchEmployees = new ArrayList<>(listBranchEmployees);

		listEmpUserIdentifiers.clear();
		// Employee.listofEmployee is read right after this call, and its identifiers form the
		// fallback filter.
		Employee.filterBranch(new ArrayList<HashMap<String, String>>());
		listOfEmployees = Employee.listofEmployee;
		for (HashMap<String, String> h : listOfEmployees)
			listEmpUserIdentifiers.add(h.get("User_Identifier"));
	}

	/**
	 * Validates the two date fields, then fetches login counts for the school over that range and
	 * fills every list from the response.
	 */
	private void getNumberOfEmployeeLogins() {
		String StartDate = etStartDate.getText().toString();
		String EndDate = etEndDate.getText().toString();
		// If either field is empty, only a toast is shown and nothing is fetched.
		if (StartDate.equals("") || EndDate.equals("")) {
			Utils.showToast(getActivity(), getString(R.string.enter_startend_date));
		} else if (StartDate.trim().length() > 0 || EndDate.trim().length() > 0) {
			SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy");
			try {
				Date date1 = dateformat.parse(StartDate);
				Date date2 = dateformat.parse(EndDate);
				// A start date later than the end date stops here. A parse failure is only logged
				// and passes to the checks below.
				if (date1.compareTo(date2) > 0) {
					Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
					return;
				}
			} catch (Exception exe) {
				exe.printStackTrace();
			}

			if (StartDate.length() == 0) {
				Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
			} else if (EndDate.length() == 0) {
				Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
			} else if (!Utils.chkUIDateIsValid(StartDate)) {
				Utils.showToast(getActivity(), getString(R.string.datevaliderror));
				etStartDate.requestFocus();
			} else if (!Utils.chkUIDateIsValid(EndDate)) {
				Utils.showToast(getActivity(), getString(R.string.datevaliderror));
				etEndDate.requestFocus();
			} else {
				// The displayed dates are converted by Utils.sendDateToApi before being put into
				// the query string with the school id.
				String StartDateSend = Utils.sendDateToApi(etStartDate.getText().toString());
				String EndDateSend = Utils.sendDateToApi(etEndDate.getText().toString());

				Map<String, String> Url = new HashMap<>();
				Url.put("url", Constant.URL + "user/login_audit?school_id=" + pref.getSchoolId() + "&start_date=" + StartDateSend + "&end_date=" + EndDateSend);
				new ParseController(getActivity(), ParseController.HttpMethod.GET, Url, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String response) {
						try {
							// Every list and row is cleared first, so each response fully replaces
							// the earlier results.
							listOfEmployeeLogins.clear();
							masterlistOfEmployeeLogins.clear();
							listOfStaffLogins.clear();
							listOfTeacherLogins.clear();
							rlLoginCount.removeAllViews();

							JSONArray array_data = new JSONArray(response);
							if (array_data.length() > 0) {
								for (int i = 0; i < array_data.length(); i++) {
									JSONObject jsonObject1 = array_data.getJSONObject(i);
									HashMap<String, String> listHashValue = new HashMap<>();
									// The name is read from the response field Frist_Name and
									// stored under First_Name, the key inflate reads.
									listHashValue.put("First_Name", jsonObject1.getString("Frist_Name"));
									listHashValue.put("Middle_Name", jsonObject1.getString("Middle_Name"));
									listHashValue.put("Last_Name", jsonObject1.getString("Last_Name"));
									listHashValue.put("Login_Count", jsonObject1.getString("Login_Count"));
									listHashValue.put("User_Type", jsonObject1.getString("User_Type"));
									listHashValue.put("User_Identifier", jsonObject1.getString("User_Identifier"));
									// For a branch-limited user, the master list keeps rows from
									// any of the user's branches, while the displayed lists keep
									// only rows in the branch now in effect.
									if (!SchoolBranch.hasAllBranches && masterLisfBranchEmployees.size() > 0) {
										if (masterLisfBranchEmployees.contains(listHashValue.get("User_Identifier"))) {
											masterlistOfEmployeeLogins.add(listHashValue);
										}
										if (listBranchEmployees.contains(listHashValue.get("User_Identifier"))) {
											listOfEmployeeLogins.add(listHashValue);
											if (jsonObject1.getString("User_Type").equals("Staff")) {
												listOfStaffLogins.add(listHashValue);
											} else if (jsonObject1.getString("User_Type").equals("Teacher")) {
												listOfTeacherLogins.add(listHashValue);
											}
										}
									} else {
										// Without a branch limit, the master list keeps rows whose
										// identifier is in either the employee list or the
										// branch-employee list.
										if (listEmpUserIdentifiers.contains(listHashValue.get("User_Identifier")) || masterLisfBranchEmployees.contains(listHashValue.get("User_Identifier"))) {
											masterlistOfEmployeeLogins.add(listHashValue);
										}
										// If the branch text names a known branch, rows are
										// filtered by that branch's employees; otherwise by all
										// employees.
										if (listBranch.contains(spBranch.getText().toString())) {
											if (listBranchEmployees.contains(listHashValue.get("User_Identifier"))) {
												listOfEmployeeLogins.add(listHashValue);
												if (jsonObject1.getString("User_Type").equals("Staff")) {
													listOfStaffLogins.add(listHashValue);
												} else if (jsonObject1.getString("User_Type").equals("Teacher")) {
													listOfTeacherLogins.add(listHashValue);
												}
											}
										} else {
											if (listEmpUserIdentifiers.contains(listHashValue.get("User_Identifier"))) {
												listOfEmployeeLogins.add(listHashValue);
												if (jsonObject1.getString("User_Type").equals("Staff")) {
													listOfStaffLogins.add(listHashValue);
												} else if (jsonObject1.getString("User_Type").equals("Teacher")) {
													listOfTeacherLogins.add(listHashValue);
												}
											}
										}
									}
								}
							} else {
								Utils.showToast(getActivity(), getString(R.string.fail_record));
							}
							// setData runs only when at least one row passed the filters;
							// otherwise a no-records toast is shown.
							if (listOfEmployeeLogins.size() > 0) {
								setData();
							} else {
								Utils.showToast(getActivity(), getString(R.string.fail_record));
							}
						} catch (Exception exe) {
							exe.printStackTrace();
							Utils.showToast(getActivity(), getString(R.string.fail_record));
						}
					}

					@Override
					public void onFailed(String error) {
						displayErrorAlert(error);
					}
				});
			}
		}
	}

	/**
	 * "Staff" and "Teacher" show their sublists, and any other value, including the initial empty
	 * string, shows all rows.
	 */
	public void setData() {
		rlLoginCount.removeAllViews();
		switch (strSelectedRole) {
		case "Staff":
			inflate(listOfStaffLogins);
			break;
		case "Teacher":
			inflate(listOfTeacherLogins);
			break;
		default:
			inflate(listOfEmployeeLogins);
		}
	}

	/**
	 * The parameter shadows the field of the same name, so row clicks read from the list actually
	 * drawn, such as the Staff sublist.
	 */
	private void inflate(final ArrayList<HashMap<String, String>> listOfEmployeeLogins) {
		rlLoginCount.removeAllViews();
		LayoutInflater inflats = LayoutInflater.from(getActivity());
		for (int i = 0; i < listOfEmployeeLogins.size(); i++) {
			final View view = inflats.inflate(R.layout.rowloginaudit, rlLoginCount, false);
			// The tag holds the row's index into the passed list, and the click handler uses it to
			// find that row's data.
			view.setTag(i);
			HashMap<String, String> listHashValue = listOfEmployeeLogins.get(i);
			TextView txtEmployeeName = view.findViewById(R.id.tvemployeefullname);
			TextView txtLoginCount = view.findViewById(R.id.tvlogincount);
			TextView role = view.findViewById(R.id.tvroletype);
			// Only first and last names are shown; Middle_Name is stored but not displayed.
			txtEmployeeName.setText(listHashValue.get("First_Name") + " " + listHashValue.get("Last_Name"));
			txtLoginCount.setText(listHashValue.get("Login_Count"));
			role.setText(listHashValue.get("User_Type"));
			rlLoginCount.addView(view);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					HashMap<String, String> listHashValue = listOfEmployeeLogins.get(position);
					String EmpIdentifier = getText(listHashValue.get("User_Identifier"));
					// Navigation happens only when the row has a non-blank User_Identifier, so a
					// row without one does nothing on tap.
					if (EmpIdentifier.trim().length() > 0) {
						Bundle bundle=new Bundle();
						bundle.putString("User_Identifier",listHashValue.get("User_Identifier"));
						bundle.putString("Start Date",  etStartDate.getText().toString());
						bundle.putString("End Date",etEndDate.getText().toString());
						EmployeeActivityReport employeeActivityReport=new EmployeeActivityReport();
						employeeActivityReport.setArguments(bundle);
						// The report gets the raw text of both date fields, so it sees whatever
						// they hold when the row is tapped.
						mCommitCallback.onFragmentCommit(employeeActivityReport,true);
					}
				}
			});


		}

	}
}
