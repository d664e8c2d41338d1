/*
 * Lists a school's employees with whether each already has a login account, lets the user narrow
 * the list by search text or by two toggles, and sends a tap on a row either to login creation or
 * to resetting that user. onCreateView binds the views and calls getData. getData fetches the
 * records once and sorts each into an all-records list plus created/not-created and teacher/staff
 * lists. Every filter path ends in setData, which rebuilds the row container from the list it is
 * given. The sorted lists are shared fields, so search and toggles show nothing until the fetch
 * has filled them.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmployeeAccountStatus extends BaseFragment {


    private View view;
    private LinearLayout llayout;
    private EditText editSearch;
    private UserPreference pref;
    /**
     * Every record from the last fetch, in server order; the search always filters this list, not
     * the subset currently on screen.
     */
    private ArrayList<HashMap<String, String>> listOfAccounts = new ArrayList<HashMap<String, String>>();
    /**
     * Records with Account_Status "1" and "0"; a record with any other status lands in neither
     * list but still appears in listOfAccounts.
     */
    private ArrayList<HashMap<String, String>> listOfCreatedAccounts = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listOfNotCreatedAccounts = new ArrayList<HashMap<String, String>>();
    /**
     * A record goes to listOfTeachers only when Employee_Type equals "Teacher" exactly, case
     * included; every other type goes to listOfStaff.
     */
    private ArrayList<HashMap<String, String>> listOfTeachers = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listOfStaff = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    TextView tvEmployeeType, tvcreatedNotCreated;
    /**
     * When true, the next tap on the matching label shows teachers (or created accounts); each
     * flag flips after every tap. The two flags are independent, so a tap on one label replaces
     * the other's filter instead of combining with it.
     */
    private boolean teacherStaff = true;
    private boolean createdNotCreated = true;

    public static EmployeeAccountStatus newInstance(Bundle intent) {
        EmployeeAccountStatus frag = new EmployeeAccountStatus();
        // Storing the bundle as arguments lets the system rebuild the fragment with the same
        // bundle.
        frag.setArguments(intent);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.employeeaccountstatus, container, false);
        pref = new UserPreference(getActivity());

        editSearch = (EditText) view.findViewById(R.id.editSearch);
        llayout = (LinearLayout) view.findViewById(R.id.employeeaccountllayout);
        tvEmployeeType = (TextView) view.findViewById(R.id.employeetype2);
        tvcreatedNotCreated = (TextView) view.findViewById(R.id.employeeaccountstatus2);

        // Called from onCreateView, so the record lists are fetched again whenever the view is
        // created.
        getData();

        editSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
                // Both sides are lowercased, so matching ignores case; an empty query matches
                // every record and restores the full list.
                String searchedValue = String.valueOf(s).toLowerCase();
                for (HashMap<String, String> hashMap : listOfAccounts) {
                    // The name matches either in the displayed "Last, First" order or as
                    // "First Last".
                    String name = hashMap.get("Last_Name") + ", " + hashMap.get("Frist_Name");
                    String fullName = hashMap.get("Frist_Name") + " " + hashMap.get("Last_Name");
                    String email = hashMap.get("Email_Address_1");

                    // Example: "john d" matches "John Doe" through fullName but not "Doe, John".
                    // The email is checked only when neither name form matches, so each record is
                    // added at most once.
                    if (name.toLowerCase().contains(searchedValue)
                            || fullName.toLowerCase().contains(searchedValue)) {
                        tempList.add(hashMap);
                    } else if (email.toLowerCase().contains(searchedValue)) {
                        tempList.add(hashMap);
                    }
                }

                setData(tempList);
            }
        });

        tvEmployeeType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: the first tap shows teachers and sets the flag false; the second shows
                // staff and sets it true again.
                if (teacherStaff) {
                    setData(listOfTeachers);
                } else {
                    setData(listOfStaff);
                }
                teacherStaff = !teacherStaff;
            }
        });

        tvcreatedNotCreated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same alternation as the type label: created accounts first, then not-created,
                // and so on.
                if (createdNotCreated) {
                    setData(listOfCreatedAccounts);
                } else {
                    setData(listOfNotCreatedAccounts);
                }
                createdNotCreated = !createdNotCreated;
            }
        });

        setTitle(getString(R.string.staff_teacher_accounts_review));
        return view;
    }

    private void getData() {

        // Clearing first keeps records from an earlier load from being added twice when this runs
        // again on the same instance.
        listOfAccounts.clear();
        listOfNotCreatedAccounts.clear();
        listOfCreatedAccounts.clear();
        listOfTeachers.clear();
        listOfStaff.clear();

        HashMap map = new HashMap<>();

        map.put("url", Constant.URL + "school/employee_user_status?school_id=" + pref.getSchoolId());

        // GET request that shows the loading message; onSuccess receives the raw body, which is
        // parsed as a JSON array of employee objects.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONArray data = new JSONArray(response);


                    // An empty array shows a message and leaves any rows already on screen
                    // unchanged.
                    if (data.length() > 0) {

                        for (int i = 0; i < data.length(); i++) {


                            HashMap<String, String> map = new HashMap<String, String>();

                            JSONObject object = data.getJSONObject(i);

                            // getString throws if a key is missing, which jumps to the catch:
                            // records parsed before the bad one stay in the lists, but nothing is
                            // rendered.
                            map.put("Frist_Name", object.getString("Frist_Name"));
                            map.put("Last_Name", object.getString("Last_Name"));
                            map.put("Person_Identifier", object.getString("Person_Identifier"));
                            map.put("Employee_Id", object.getString("Employee_Id"));
                            map.put("Employee_Type", object.getString("Employee_Type"));
                            map.put("Account_Status", object.getString("Account_Status"));
                            map.put("Email_Address_1", object.getString("Email_Address_1"));


                            listOfAccounts.add(map);

                            // Status is compared as a string, so "1" and "0" must arrive exactly
                            // in that form to be sorted.
                            if (object.getString("Account_Status").equals("1")) {
                                listOfCreatedAccounts.add(map);
                            } else if (object.getString("Account_Status").equals("0")) {
                                listOfNotCreatedAccounts.add(map);
                            }

                            if (object.getString("Employee_Type").equals("Teacher")) {
                                listOfTeachers.add(map);
                            } else {
                                listOfStaff.add(map);
                            }
                        }
                        // The unfiltered list is shown first; the toggles and search replace it
                        // afterwards.
                        setData(listOfAccounts);

                    } else {
                        displayMessage(getString(R.string.fail_record));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors show the raw response body as the error text.
                    displayErrorAlert(response);
                }
            }

            @Override
            public void onFailed(String response) {
                displayErrorAlert(response);
            }
        });
    }

    private void setData(final ArrayList<HashMap<String, String>> list) {

        // Removing the old rows first makes each call a full redraw of the given list rather than
        // an append.
        llayout.removeAllViews();
        LayoutInflater lf = LayoutInflater.from(getActivity());

        for (int i = 0; i < list.size(); i++) {

            View row = lf.inflate(R.layout.rowemployeeaccountstatus, llayout, false);
            // The row's index is stored in its tag so the click handler can find its record.
            row.setTag(Integer.valueOf(i));

            HashMap<String, String> map = list.get(i);

            TextView tvName = (TextView) row.findViewById(R.id.employee_name1);
            TextView tvEmployeeType = (TextView) row.findViewById(R.id.employee_type1);
            ImageView imgstatus = (ImageView) row.findViewById(R.id.employee_account_status1);
            TextView tvEmail = (TextView) row.findViewById(R.id.employee_email1);

            // The icon starts hidden and is shown only for status "1", so rows with "0" or any
            // other value stay without it.
            imgstatus.setVisibility(View.INVISIBLE);

            tvName.setText(map.get("Last_Name") + ", " + map.get("Frist_Name"));
            tvEmployeeType.setText(map.get("Employee_Type"));
            tvEmail.setText(getTextDesk(map.get("Email_Address_1")));
            if (map.get("Account_Status").equals("1")) {
                imgstatus.setVisibility(View.VISIBLE);
            }

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tag gives the index into the list this setData call received. The
                    // listener keeps that list, so a tap in a filtered view resolves to the
                    // filtered entry.
                    int position = (Integer) row.getTag();
                    HashMap<String, String> map = list.get(position);

                    // Status "0" leads to login creation and passes the whole record as a
                    // serializable map. Any other status leads to a reset screen given only the
                    // email. Each branch checks its own permission first and shows a toast instead
                    // when the permission is off.
                    if (map.get("Account_Status").equals("0")) {
                        if (pref.getPERMISSION_CREATESTAFFTEACHERLOGIN()) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("map", map);

                            Fragment frag = new CreateStaffTeacherLogin();
                            frag.setArguments(bundle);
                            mCommitCallback.onFragmentCommit(frag, true);

                        } else {
                            Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        }
                    } else {
                        if (pref.getPERMISSION_UPDATEOTHERUSERPROFILE()) {

                            String email = map.get("Email_Address_1");
                            Bundle bundle = new Bundle();
                            bundle.putString("LGEmail", email);

                            Fragment fragment = new com.telvavan.infoviewsims.fragment.administration.ResetOtherUserFragment();
                            fragment.setArguments(bundle);
                            mCommitCallback.onFragmentCommit(fragment, true);

                        } else {
                            Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                        }
                    }
                }
            });
            llayout.addView(row);
        }
    }
}
