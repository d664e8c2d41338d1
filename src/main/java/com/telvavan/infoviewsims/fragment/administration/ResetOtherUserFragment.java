/*
 * Lets an administrator look up another user's profile by user name, edit it and save it back to
 * the server. The role list is fetched from the server and the employee list is read from a cached
 * JSON preference. Picking an employee fetches that teacher or staff record, copies its first
 * email into the user name field and runs the profile search. The search fills the form, splits
 * country codes off phone numbers and selects status and role. Submit validates the form,
 * re-attaches country codes and PUTs a JSON body. If the arguments carry "LGEmail", the search
 * runs at once and the employee spinner shows only that person.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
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

public class ResetOtherUserFragment extends BaseFragment {

	private EditText etUserName, etPassword;
	private EditText etFName, etMName, etLName, etMobile1, etMobile2, etMobile3;
	private Spinner spMobile1, spMobile2, spMobile3, spStatus, spRole, spEmployee;
	private EditText etDOB, etPMN;
	/**
	 * Filled from resource arrays in initUI; only element 0 of each is read, as the prompt label
	 * placed at the top of the rebuilt role and employee spinners.
	 */
	private String[] strRole, strEmployee;
	/**
	 * Raw Status and Preferred_Mobile_Network strings from the most recent profile search.
	 */
	private String strStatus, strPMN;
	/**
	 * Raw server order after getRoleList parses it; once setRoleSpinner runs it is sorted and has
	 * an empty map at index 0, so list index i matches spRole position i.
	 */
	private ArrayList<HashMap<String, String>> listofRoles = new ArrayList<>();
	/**
	 * Set by the last successful search; userId and personId are sent back in the PUT body, and
	 * roleId 0 means the profile has no role.
	 */
	private int roleId, userId, personId;
	private UserPreference pref;
	/**
	 * Replaced by getArguments() in initUI; whether it contains "LGEmail" switches the screen
	 * between picking any employee and editing one given user.
	 */
	Bundle bundle = new Bundle();
	public static ResetOtherUserFragment newInstance(Bundle bundle) {
		ResetOtherUserFragment frag = new ResetOtherUserFragment();
		frag.setArguments(bundle);
		return frag;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getRoleList();
		getEmployee();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.resetotheruser, null);
		initUI(v);
		return v;
	}

	private void initUI(View v) {
		setTitle(getString(R.string.userprofile));
		pref = new UserPreference(getActivity());
		etUserName = (EditText) v.findViewById(R.id.etusername);
		etPassword = (EditText) v.findViewById(R.id.etpassword);
		etFName = (EditText) v.findViewById(R.id.etfname);
		etMName = (EditText) v.findViewById(R.id.etmname);
		etLName = (EditText) v.findViewById(R.id.etlname);
		etDOB = (EditText) v.findViewById(R.id.etdob);
		etMobile1 = (EditText) v.findViewById(R.id.etmobileno1);		
		etMobile2 = (EditText) v.findViewById(R.id.etmobileno2);
		etMobile3 = (EditText) v.findViewById(R.id.etmobileno3);
		etPMN = (EditText) v.findViewById(R.id.etpmn);
		spMobile1 = (Spinner) v.findViewById(R.id.spmobileno1);
		spMobile2 = (Spinner) v.findViewById(R.id.spgmobileno1);		
		spMobile3 = (Spinner) v.findViewById(R.id.spgmobileno2);
		spStatus = (Spinner) v.findViewById(R.id.spstatus);
		spRole = (Spinner) v.findViewById(R.id.sprole);
		spEmployee = (Spinner) v.findViewById(R.id.spemployee);
		
		// The three phone spinners share one adapter over listofCountryName; its positions are
		// used as indices into listofCountryCode by separateCountryCode and callSubmitAPI, so the
		// two lists must stay aligned.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, listofCountryName);
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);
		spMobile1.setAdapter(dataAdapter);
		spMobile2.setAdapter(dataAdapter);
		spMobile3.setAdapter(dataAdapter);		
		
		// Initial adapters come from resource arrays; the role and employee adapters are replaced
		// once real data arrives.
		spStatus.setAdapter(spinnerAdap(getResources().getStringArray(R.array.statusarray)));
		spRole.setAdapter(spinnerAdap(getResources().getStringArray(R.array.role)));
		spEmployee.setAdapter(spinnerAdap(getResources().getStringArray(R.array.employee)));
		strEmployee = getResources().getStringArray(R.array.employee);
		strRole = getResources().getStringArray(R.array.role);

		v.findViewById(R.id.btnsearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callSearchWebservice();
			}
		});

		v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callSubmitAPI();
			}
		});

		v.findViewById(R.id.imgdob).setOnClickListener(mShowDatePicker);	
		
		// In "LGEmail" mode the search starts here, before onActivityCreated requests roles, so
		// the profile can come back first; setRoleSpinner then applies the stored roleId.
		bundle = getArguments();
		if(bundle != null && bundle.containsKey("LGEmail"))
        {
			String email = bundle.getString("LGEmail");
			etUserName.setText(email);
			callSearchWebservice();
        }

	}
	/**
	 * Leaves the user name and employee spinner alone so the search key and the chosen employee
	 * survive a new search.
	 */
	private void clearFields() {
		etPassword.setText("");
		etFName.setText("");
		etMName.setText("");
		etLName.setText("");
		etDOB.setText("");
		etMobile1.setText("");
		etMobile2.setText("");
		etMobile3.setText("");
		etPMN.setText("");
		spMobile1.setSelection(0);
		spMobile2.setSelection(0);
		spMobile3.setSelection(0);
		spStatus.setSelection(0);
		spRole.setSelection(0);
	}

	/**
	 * The dialog writes the picked date straight into etDOB.
	 */
	private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PastDatePickerDialog mDialog = new PastDatePickerDialog();
			mDialog.setEditTextToDisplay(etDOB);
			mDialog.show(getChildFragmentManager(), null);
		}
	};

	/**
	 * Reads the user name before clearing, so the key survives while the previous user's data is
	 * wiped even if the request then fails; an empty name only shows a toast.
	 */
	private void callSearchWebservice() {
		String unamge = etUserName.getText().toString().trim();
		clearFields();
		if(unamge.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter_username));
		} else {
			Map<String, String> params = new HashMap<>();
			// Encoded because user names are email addresses, whose characters such as '+' would
			// otherwise be misread in the query string.
			params.put("url", Constant.URL+"user/profile?user_name="+Uri.encode(unamge));
			new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
				@Override
				public void onSuccess(String result) {
					try {
						JSONObject json = new JSONObject(result);
						etUserName.setText(getText(json.getString("User_Name")));
						etPassword.setText(getText(json.getString("Pssword")));
						etFName.setText(getText(json.getString("First_Name")));
						etMName.setText(getText(json.getString("Middle_Name")));
						etLName.setText(getText(json.getString("Last_Name")));
						// separateCountryCode also selects the matching country in the spinner, so
						// only the local part lands in the text field.
						etMobile1.setText(separateCountryCode(getText(json.getString("Mobile_Phone_Number_1")), spMobile1));
						etMobile2.setText(separateCountryCode(getText(json.getString("Mobile_Phone_Number_2")), spMobile2));
						etMobile3.setText(separateCountryCode(getText(json.getString("Mobile_Phone_Number_3")), spMobile3));
						etDOB.setText(Utils.getFormatDateAPP(getText(json.getString("Date_Of_Birth"))));
						strStatus = json.getString("Status");
						strPMN = json.getString("Preferred_Mobile_Network");
						etPMN.setText(getText(strPMN));
						// Server status "1" maps to spinner position 0 and "0" to position 1;
						// missing, "null" or blank maps to 2; any other value leaves position 0
						// from clearFields. callSubmitAPI applies the reverse mapping.
						if (strStatus == null || strStatus.equalsIgnoreCase("null") ||strStatus.trim().length()==0)
				        {
				            spStatus.setSelection(2);
				        }
				        else if (strStatus.equalsIgnoreCase("1"))
				            spStatus.setSelection(0);
				        else if (strStatus.equalsIgnoreCase("0"))
				            spStatus.setSelection(1);
						
						// Single-user mode: the employee spinner becomes a one-entry list with
						// this user's first and last name; setEmployee was skipped, so no
						// selection listener exists.
						if(bundle != null && bundle.containsKey("LGEmail"))
				        {
							List<String> empdata = new ArrayList<>();
							String empName = json.getString("First_Name") +" "+json.getString("Last_Name");
							empdata.add(empName);
							spEmployee.setAdapter(spinnerAdap2(empdata));
				        }
						
						
						// getInt throws if the field is absent or not numeric, which lands in the
						// catch and shows the raw response.
						userId = json.getInt("User_Identifier");
						personId = json.getInt("Person_Identifier");
						// A null or blank role leaves roleId at 0, so the role spinner stays on
						// its prompt.
						if(!json.isNull("Role_Identifier") && json.getString("Role_Identifier").trim().length()>0)
							roleId = json.getInt("Role_Identifier");
							else roleId = 0;
						// Starts at 1 to skip the placeholder; if the role list has not arrived
						// yet the list is empty, nothing happens here, and setRoleSpinner selects
						// roleId later.
						if (roleId > 0){
			                for (int i = 1; i < listofRoles.size(); i++) {
			                    int id = Integer.parseInt(listofRoles.get(i).get("Role_Identifier"));
			                    if (roleId == id) {
			                    	spRole.setSelection(i);
			                    }
			                }
			            }
					} catch (Exception e) {
						// Any parse or field error shows the server's raw text instead of a partly
						// filled form.
						displayMessage(result);
						e.printStackTrace();
					}
				}

				@Override
				public void onFailed(String result) {
					displayMessage(result);
				}
			});

		}
	}
	/**
	 * Checks every code case-insensitively; on a match it selects that spinner position and strips
	 * the code. Example: a code "+91" at index 5 and "+919876543210" gives position 5 and
	 * "9876543210". Without a match the spinner stays where clearFields put it and the number
	 * comes back unchanged.
	 */
	private String separateCountryCode(String mobileNo , Spinner sp){
		for(int i = 0; i< listofCountryCode.size(); i++){
		    if(mobileNo.toLowerCase().contains(listofCountryCode.get(i).toLowerCase())){
		    	sp.setSelection(i);
		    	mobileNo = mobileNo.replace(listofCountryCode.get(i), "");
		    }
		}
		return mobileNo;
	}
	
	/**
	 * Checks run in a fixed order (user name, first name, last name, password, each phone, role),
	 * and only the first failure is reported.
	 */
	private void callSubmitAPI() {
		String fName = etFName.getText().toString().trim();
		String mName = etMName.getText().toString().trim();
		String lName = etLName.getText().toString().trim();
		String mNo1 = etMobile1.getText().toString().trim();
		String mNo2 = etMobile2.getText().toString().trim();
		String mNo3 = etMobile3.getText().toString().trim();
		String dob = etDOB.getText().toString().trim();
		String unamge = etUserName.getText().toString().trim();
		String password = etPassword.getText().toString().trim();
		
		if(unamge.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter_username));
		} else  if(fName.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter_fname));
		} else if(lName.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter_lname));
		} 
		else if(password.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter_password));
		}
		else if(mNo1.length()!=0 && !mNo1.contains("+") && spMobile1.getSelectedItemPosition()==0) {
			Utils.showToast(getActivity(), getString(R.string.selectcountryerror));
		}
		else if(mNo2.length()!=0 && !mNo2.contains("+") && spMobile2.getSelectedItemPosition()==0) {
			Utils.showToast(getActivity(), getString(R.string.selectcountryerror));
		}
		else if(mNo3.length()!=0 && !mNo3.contains("+") && spMobile3.getSelectedItemPosition()==0) {
			Utils.showToast(getActivity(), getString(R.string.selectcountryerror));
		}
		else if(spRole.getSelectedItemPosition() == 0) {
			Utils.showToast(getActivity(), getString(R.string.no_role));
		} else {
			
			// Re-attaches the chosen code. Example: a spinner code of "+44" and a typed
			// "7700900123" send "+447700900123".
			if (mNo1.length() > 0 && !mNo1.contains("+") && spMobile1.getSelectedItemPosition() > 0) {
				mNo1 = listofCountryCode.get(spMobile1.getSelectedItemPosition()) + mNo1;
			}
			if (mNo2.length() > 0 && !mNo2.contains("+") && spMobile2.getSelectedItemPosition() > 0) {
				mNo2 = listofCountryCode.get(spMobile2.getSelectedItemPosition()) + mNo2;
			}
			if (mNo3.length() > 0 && !mNo3.contains("+") && spMobile3.getSelectedItemPosition() > 0) {
				mNo3 = listofCountryCode.get(spMobile3.getSelectedItemPosition()) + mNo3;
			}
						
			// Date of birth is optional but must pass chkUIDateIsValid when given; it is checked
			// after the toasts above, so those take precedence.
			if(dob.length()>0 && !Utils.chkUIDateIsValid(dob)){
				Utils.showToast(getActivity(), getString(R.string.datevaliderror));
				return;
			}
			
			// spRole positions index listofRoles directly because of the placeholder at 0;
			// position 0 was rejected above.
			int id = Integer.parseInt(listofRoles.get(spRole.getSelectedItemPosition()).get("Role_Identifier"));
			try {
				JSONObject json = new JSONObject();
				json.put("Person_Identifier", personId);
				// The keys must match what the PUT endpoint reads; this one is Frist_Name, unlike
				// the First_Name key read by the search.
				json.put("Frist_Name", fName);
				json.put("Middle_Name", mName);
				json.put("Last_Name", lName);
				json.put("Mobile_Phone_Number_1", mNo1);
				json.put("Mobile_Phone_Number_2", mNo2);
				json.put("Mobile_Phone_Number_3", mNo3);
				json.put("Date_Of_Birth", Utils.sendDateToApi(dob));
				json.put("Role_Identifier", id);
				json.put("User_Identifier", userId);
				// The logged-in user's name from preferences is recorded as the editor.
				json.put("Updated_By", pref.getName());
				json.put("User_Name", unamge);
				json.put("Password", password);
				json.put("Preferred_Mobile_Network", etPMN.getText().toString());
				// Reverses the search mapping: position 0 sends 1, position 1 sends 0, position 2
				// sends the string "null".
				if (spStatus.getSelectedItemPosition() == 0)
		        {
					json.put("Status",1);
		        }
		        else if(spStatus.getSelectedItemPosition() == 1)
		        { 
		        	json.put("Status",0);
		        }
		        else if(spStatus.getSelectedItemPosition() == 2)
		        { 
		        	json.put("Status", "null");
		        }
				
				Map<String, String> params = new HashMap<>();
				params.put("url", Constant.URL+"user/profile");
				params.put("body", json.toString());
				new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject jobj = new JSONObject(result);
							// Only this exact message shows the success alert and pops back; any
							// other JSON reply ends with no visible feedback.
							if(jobj.has("Message") && jobj.getString("Message").equals("User profile has been updated.")) {
								Utils.showAlert(getActivity(), "Success", jobj.getString("Message"));
								getActivity().getSupportFragmentManager().popBackStack();
							}
						} catch (Exception e) {
							// A reply that is not JSON at all goes to displaySuccessAlert with the
							// raw text.
							displaySuccessAlert(result);
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String result) {
						displayErrorAlert(result);
					}
				});
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Fetches roles for the school stored in preferences and clears the old list first, so a
	 * reload doesn't duplicate entries.
	 */
	private void getRoleList() {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "role?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    listofRoles.clear();
                    JSONArray arr = new JSONArray(result);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject json = arr.getJSONObject(i);
                            map.put("Role_Identifier", json.getString("Role_Identifier"));
                            map.put("Role_Name", json.getString("Role_Name"));
                            map.put("Role_Description", json.getString("Role_Description"));
                            listofRoles.add(map);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In finally, so the spinner is rebuilt from whatever parsed even if parsing
                    // fails partway.
                    setRoleSpinner();
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }
	private void setRoleSpinner() {
        // The response can arrive after the fragment is detached, when the views and resources
        // used below are no longer valid.
        if (!isAdded())
            return;
        // An empty list keeps the resource-array adapter set in initUI.
        if (listofRoles == null || listofRoles.size() == 0)
            return;

        // Sorting before building the labels keeps label order and list order the same, comparing
        // names trimmed and lowercased.
        Collections.sort(listofRoles, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> item, HashMap<String, String> item2) {
                return item.get("Role_Name").toLowerCase().trim().compareTo(item2.get("Role_Name").toLowerCase().trim());
            }
        });

        List<String> data = new ArrayList<>();
        for (HashMap<String, String> map : listofRoles) {
            data.add(map.get("Role_Name"));
        }
        // Placeholder entry so list indices line up with the spinner's prompt item
        HashMap<String, String> blank = new HashMap<>();
        listofRoles.add(0, blank);

        data.add(0, strRole[0]);
        spRole.setAdapter(spinnerAdap2(data));

        // Handles the case where the profile search finished first and stored roleId before this
        // list existed.
        if (roleId > 0) {
            for (int i = 1; i < listofRoles.size(); i++) {
                int id = Integer.parseInt(listofRoles.get(i).get("Role_Identifier"));
                if (roleId == id) {
                	spRole.setSelection(i);
                    return;
                }
            }
        }
    }
	
	/**
	 * Built from the cached employee JSON; after setEmployee, index 0 is a placeholder so
	 * positions match spEmployee.
	 */
	private ArrayList<HashMap<String, String>> listOfEmployee = new ArrayList<>();
    /**
     * Reads the "Teachers" and "Staff" arrays from the cached JSON and keeps only entries whose
     * User_Identifier, through getText, is non-empty. Any exception, such as a missing key, is
     * only printed and leaves the spinner unchanged.
     */
    private void getEmployee() {
        try {
            listOfEmployee.clear();
            JSONObject json = new JSONObject(pref.getEmployeeCache());

            JSONArray arr1 = json.getJSONArray("Teachers");
            if (arr1.length() > 0) {
                for (int i = 0; i < arr1.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject json1 = arr1.getJSONObject(i);
                    map.put("Frist_Name", json1.getString("Frist_Name"));
                    map.put("Middle_Name", json1.getString("Middle_Name"));
                    map.put("Last_Name", json1.getString("Last_Name"));
                    map.put("Teacher_Identifier", json1.getString("Teacher_Identifier"));
                    map.put("Person_Identifier", json1.getString("Person_Identifier"));
                    map.put("Staff_Identifier", json1.getString("Staff_Identifier"));
                    if(getText(json1.getString("User_Identifier")).length()>0) {
                        listOfEmployee.add(map);
                    }
                }
            }

            JSONArray arr2 = json.getJSONArray("Staff");
            if (arr2.length() > 0) {
                for (int i = 0; i < arr2.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject json1 = arr2.getJSONObject(i);
                    map.put("Frist_Name", json1.getString("Frist_Name"));
                    map.put("Middle_Name", json1.getString("Middle_Name"));
                    map.put("Last_Name", json1.getString("Last_Name"));
                    map.put("Teacher_Identifier", json1.getString("Teacher_Identifier"));
                    map.put("Person_Identifier", json1.getString("Person_Identifier"));
                    map.put("Staff_Identifier", json1.getString("Staff_Identifier"));
                    if(getText(json1.getString("User_Identifier")).length()>0) {
                        listOfEmployee.add(map);
                    }
                }
            }
            // In "LGEmail" mode the list is built but not shown; the search callback fills the
            // spinner instead.
            if (listOfEmployee.size() > 0) {
            	if(bundle == null || !bundle.containsKey("LGEmail"))
            		setEmployee();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void setEmployee() {
        // Sorted by "first last", lowercased and trimmed, to match the labels built next.
        Collections.sort(listOfEmployee, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> item, HashMap<String, String> item2) {
                return (item.get("Frist_Name") + " " + item.get("Last_Name")).toLowerCase().trim().compareTo((item2.get("Frist_Name") + " " + item2.get("Last_Name")).toLowerCase().trim());
            }
        });

        List<String> data = new ArrayList<>();
        for (HashMap<String, String> map : listOfEmployee) {
            data.add(map.get("Frist_Name")+" "+map.get("Last_Name"));
        }
        // The placeholder has a Teacher_Identifier of "0" but no Staff_Identifier; it is never
        // used, because position 0 is ignored.
        HashMap<String, String> blank = new HashMap<>();
        blank.put("Frist_Name", "Select Employee");
        blank.put("Last_Name", "");
        blank.put("Teacher_Identifier", "0");
        listOfEmployee.add(0, blank);

        data.add(0, strEmployee[0]);
        spEmployee.setAdapter(spinnerAdap2(data));
        spEmployee.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int pos, long arg3) {
                // Position 0 is the prompt and triggers nothing, including the selection reported
                // when the adapter is first set.
                if(pos>0){ 
                	String type = "";
                	String id = "";
                	// An empty Teacher_Identifier means staff and an empty Staff_Identifier means
                	// teacher; the second check wins if both are empty, and if both are set the
                	// type stays "" and getTeacherStaff does nothing.
                	if(getText(listOfEmployee.get(pos).get("Teacher_Identifier")).length()==0){
                		type = "Staff";
                		id = listOfEmployee.get(pos).get("Staff_Identifier");
                	}                		
                	
                	if(getText(listOfEmployee.get(pos).get("Staff_Identifier")).length()==0){
                		type = "Teacher";
                		id = listOfEmployee.get(pos).get("Teacher_Identifier");
                	}
                		
                    getTeacherStaff(type, id);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
    
    /**
     * Looks up the chosen teacher or staff record, copies Person_Details' Email_Address_1 into the
     * user name field and chains into callSearchWebservice to load the profile. Parse errors are
     * only printed.
     */
    private void getTeacherStaff(String type, String id) {          
        Map<String, String> params = new HashMap<>();        
        if (type.equals("Staff")) {
        	params.put("url", Constant.URL + "staff?staff_id=" + id + "&school_id=" + pref.getSchoolId());
            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // The staff path tests the whole response for content, while the teacher
                        // path below tests Person_Details itself.
                        if (json.length() > 0) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject json1 = json.getJSONObject("Person_Details");                            
    						map.put("Email_Address_1", json1.getString("Email_Address_1"));     
    						// The map only holds the email for this one read.
    						String userName = map.get("Email_Address_1");								
							etUserName.setText(userName);
							
							callSearchWebservice();
                        } else {
                            displayMessage(result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });
        } else if (type.equals("Teacher")) {
        	params.put("url", Constant.URL + "teacher/profile?teacher_id=" + id);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject json1 = json.getJSONObject("Person_Details");
                        if (json1.length() > 0) {
                            HashMap<String, String> map = new HashMap<>();
							map.put("Email_Address_1", json1.getString("Email_Address_1"));
							String userName = map.get("Email_Address_1");
							etUserName.setText(userName);
							
							callSearchWebservice();
                        } else {
                            displayMessage(result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });
        }
    }

}
