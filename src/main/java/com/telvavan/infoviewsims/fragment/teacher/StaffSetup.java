/*
 * Collects a new employee's details across chained screens and posts them as one JSON body.
 * onCreateView also starts two lookups: the school's active departments, and the relationship ids
 * for next of kin and emergency contact. Each step method shows its pane and rebinds that pane's
 * back and next handlers. The optional sections follow a fixed order (marital, address, next of
 * kin, emergency contact), steered by four boolean flags that the checkboxes set. A photo pick
 * arrives through onActivityResult and is held as a base64 string until submission.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.TimePicker2Fragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.LoginFragment;
import com.telvavan.infoviewsims.fragment.administration.CreateStaffTeacherLogin;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Multi-step staff creation wizard: personal details, then contacts, then employment, then
 * optional sections (marital, address, next of kin, emergency contact), and finally a POST to
 * "staff" ("teacher" when the fragment's tag is "teacher", as in EmployeeSetupFragment's Teacher
 * section). The step panes live in one layout and are switched by visibility. The optional sections
 * are separate views inflated once and reused, so typed values survive moving back and forth.
 */
public class StaffSetup extends BaseFragment implements View.OnClickListener {
    /**
     * Root of the inflated staffsetup layout. setContacts looks up its add and clear icons here on
     * every visit, so onCreateView must assign it before any step method runs.
     */
    private View view;
    private UserPreference pref;
    private DatabaseHelper dbHelper;

    public StaffSetup() {

    }

    /**
     * Runs after onCreateView in the fragment lifecycle. It creates dbHelper, and it replaces pref
     * with a second UserPreference built on the same activity; the requests that getData already
     * started used the first one.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dbHelper = new DatabaseHelper(getActivity());
        pref = new UserPreference(getActivity());
    }

    /**
     * Attaches the given bundle as the fragment's arguments. This class never reads them back:
     * whether the wizard posts to staff or teacher is decided from the fragment tag at submit
     * time. Callers therefore make that choice when they add the fragment, not through this
     * bundle.
     */
    public static StaffSetup newInstance(Bundle arguments) {

        StaffSetup newsFeedFragment = new StaffSetup();

        newsFeedFragment.setArguments(arguments);


        return newsFeedFragment;
    }

    /**
     * This is used to hide key boaed wwhen its not required
     */
    public void hideSoftKeyboard() {
        // Uses the first-name field's window token, so it works only after initUI has bound
        // etFname; any view in the same window would serve. submitWebService calls it just before
        // starting the POST, so the keyboard is closed while the request runs and the result
        // dialog shows.
        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(etFname.getWindowToken(), 0);
    }

    /**
     * The inflater field must be set before initUI, because initUI inflates the five optional
     * section views through it. getData runs on every view creation, so coming back to this
     * fragment from the back stack refetches both lookups. Once the department lookup succeeds,
     * any department selection made earlier is cleared.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.staffsetup, container, false);
        pref = new UserPreference(getActivity());
        this.inflater = LayoutInflater.from(getActivity());
        initUI(view);
        getData();
        return view;
    }


    /**
     * Preview target for the chosen photo. It is bound only in setMariInfo, the one place the
     * picture button is wired, so onActivityResult relies on the marital section having been shown
     * first.
     */
    private ImageView imgpic;
    /**
     * These mirror the four checkboxes of the other-info view. They live on the fragment rather
     * than in the views, so they outlive llOther.removeAllViews. They decide which section each
     * next or back arrow opens and which optional JSON blocks submitWebService adds to the body.
     */
    private boolean isNkChecked = false, isECChecked = false, isAddCheck = false, isMariInfoChecked = false;
    private LayoutInflater inflater;

    /**
     * The five optional section views are inflated once here and kept in fields while detached, so
     * text typed into them survives leaving and re-entering a section. Each section method
     * attaches its view to llOther only while that section is on screen, and submitWebService
     * later reads the same instances.
     */
    private void initUI(View view) {

        otherInfoView = inflater.inflate(R.layout.emp_setup_other_info, llOther, false);
        maritalInfoView = inflater.inflate(R.layout.emp_setup_marital_info, llOther, false);
        addView = inflater.inflate(R.layout.emp_setup_res_address, llOther, false);
        nfkView = inflater.inflate(R.layout.emp_setup_next_of_kin, llOther, false);
        emergConView = inflater.inflate(R.layout.emp_setup_emerg_contact, llOther, false);


        llPerson = (LinearLayout) view.findViewById(R.id.llpersonal);
        llContacts = (LinearLayout) view.findViewById(R.id.llcontact);
        llEmployee = (LinearLayout) view.findViewById(R.id.llemployee);
        llOther = (LinearLayout) view.findViewById(R.id.llotherinfo);

        imgPersonNext = (ImageView) view.findViewById(R.id.imgpersonnext);
        imgConNext = (ImageView) view.findViewById(R.id.imgconnext);
        imgConBack = (ImageView) view.findViewById(R.id.imgconback);
        imgEmpBack = (ImageView) view.findViewById(R.id.imgempback);
        imgEmpNext = (ImageView) view.findViewById(R.id.imgempnext);

        etFname = (EditText) view.findViewById(R.id.etfname);
        etMname = (EditText) view.findViewById(R.id.etmname);
        etLname = (EditText) view.findViewById(R.id.etlname);
        etDOB = (EditText) view.findViewById(R.id.etdob);

        etMobileNo1 = (EditText) view.findViewById(R.id.etmobileno1);
        etMobileNo2 = (EditText) view.findViewById(R.id.etmobileno2);
        etMobileNo3 = (EditText) view.findViewById(R.id.etmobileno3);

        etEmailAddress1 = (EditText) view.findViewById(R.id.etemailaddress1);
        etEmailAddress2 = (EditText) view.findViewById(R.id.etemailaddress2);
        etEmailAddress3 = (EditText) view.findViewById(R.id.etemailaddress3);

        etEdate = (EditText) view.findViewById(R.id.etemployeedob);
        etArrivalTime = (EditText) view.findViewById(R.id.etarrivaltime);
        etEmployeeId = (EditText) view.findViewById(R.id.etemployeeid);
        etJobTitle = (EditText) view.findViewById(R.id.etjobtitle);

        llSpinner = (LinearLayout) view.findViewById(R.id.llspinner);
        btnAddBranch = (Button) view.findViewById(R.id.btnaddbranch);
        // listOfBranch is copied from SchoolBranch when the fragment is constructed. With no
        // branches the add-branch button is hidden, so selectedBranch stays empty and
        // submitWebService leaves Branch_Identifier out of the body.
        if (listOfBranch.size() == 0) {
            btnAddBranch.setVisibility(View.GONE);
        }

        spnTitle = (AutoCompleteTextView) view.findViewById(R.id.sptitle);
        spnGender = (AutoCompleteTextView) view.findViewById(R.id.spgender);
        spnMobileNo1 = (AutoCompleteTextView) view.findViewById(R.id.spmobileno1);
        spnMobileNo2 = (AutoCompleteTextView) view.findViewById(R.id.spmobileno2);
        spnMobileNo3 = (AutoCompleteTextView) view.findViewById(R.id.spmobileno3);
        btnDepartment = (Button) view.findViewById(R.id.btndepartment);
        spnPensionStatus = (AutoCompleteTextView) view.findViewById(R.id.sppensionstatus);

        ImageView imgTitle = (ImageView) view.findViewById(R.id.imgtitle);
        ImageView imgGender = (ImageView) view.findViewById(R.id.imggender);
        ImageView imgMobile1 = (ImageView) view.findViewById(R.id.imgmobileno1);
        ImageView imgMobile2 = (ImageView) view.findViewById(R.id.imgmobileno2);
        ImageView imgMobile3 = (ImageView) view.findViewById(R.id.imgmobileno3);
        ImageView imgPensionStatus = (ImageView) view.findViewById(R.id.imgpensionstatus);

        strGenders = getResources().getStringArray(R.array.genders);
        strTitles = getResources().getStringArray(R.array.title);
        String strPension[] = getResources().getStringArray(R.array.yesno);
        getResources().getStringArray(R.array.maritalstatus);

        // listOfGenders drops element 0 of the genders array. That element is still shown, through
        // strGenders, as the toast when the typed gender is not in this list, so only entries 1
        // onward count as valid answers.
        listOfGenders = new ArrayList<>(Arrays.asList(strGenders));
        listOfGenders.remove(0);

        spnTitle.setAdapter(spinnerAdap(strTitles));
        spnPensionStatus.setAdapter(spinnerAdap(strPension));

        spnGender.setAdapter(spinnerAdap2(listOfGenders));

        // Country names and codes come from two parallel arrays, and both lose element 0 below,
        // which keeps them aligned by index: the name at position k pairs with the code at
        // position k. submitWebService relies on that. For example, a number typed with the
        // country at position 5 of listofCountryName1 is sent with listofCountryCode1.get(5)
        // prepended.
        String strCountyCode1[] = mContext.getResources().getStringArray(R.array.countrycode);
        String strCountyCode[] = mContext.getResources().getStringArray(R.array.countrycodearray);
        listofCountryName1 = new ArrayList<>(Arrays.asList(strCountyCode1));
        listofCountryCode1 = new ArrayList<>(Arrays.asList(strCountyCode));
        listofCountryName1.remove(0);
        listofCountryCode1.remove(0);
        // All three main rows, and later the next-of-kin and emergency rows, are checked against
        // this same name list. A country counts as chosen only when its text equals an entry
        // exactly.
        spnMobileNo1.setAdapter(spinnerAdap2(listofCountryName1));
        spnMobileNo2.setAdapter(spinnerAdap2(listofCountryName1));
        spnMobileNo3.setAdapter(spinnerAdap2(listofCountryName1));

        setDropdownFilter2(spnTitle, imgTitle, strTitles);
        setDropdownFilter(spnGender, imgGender, listOfGenders);
        setDropdownFilter(spnMobileNo1, imgMobile1, listofCountryName1);
        setDropdownFilter(spnMobileNo2, imgMobile2, listofCountryName1);
        setDropdownFilter(spnMobileNo3, imgMobile3, listofCountryName1);
        setDropdownFilter2(spnPensionStatus, imgPensionStatus, strPension);

        // Both date icons share mShowDatePicker, which chooses the EditText to fill from the
        // clicked view's id. A new date icon needs its own case there as well as a listener here.
        view.findViewById(R.id.imgdob).setOnClickListener(mShowDatePicker);
        view.findViewById(R.id.imgedate).setOnClickListener(mShowDatePicker);

        view.findViewById(R.id.relstatus).setVisibility(View.GONE);
        view.findViewById(R.id.btnnotificationsettings).setVisibility(View.GONE);
        view.findViewById(R.id.btnemployeedetails).setVisibility(View.GONE);
        view.findViewById(R.id.btnassigngroups).setVisibility(View.GONE);


        // The time icon and the branch and department buttons go through this fragment's onClick
        // switch. The picture button joins it later, in setMariInfo, because that button lives in
        // the marital view.
        btnAddBranch.setOnClickListener(this);
        view.findViewById(R.id.imgtime).setOnClickListener(this);
        btnDepartment.setOnClickListener(this);

        // The wizard opens on the personal pane. The later panes are reached only through the next
        // handlers, and those validate first.
        setPersonalDetails();
    }

    /**
     * Shows the personal pane and hides the contact and employment panes. Assigning the listener
     * again on each visit replaces the earlier one instead of adding another, so moving back and
     * forth does not multiply the checks.
     */
    private void setPersonalDetails() {
        llPerson.setVisibility(View.VISIBLE);
        llContacts.setVisibility(View.GONE);
        llEmployee.setVisibility(View.GONE);

        imgPersonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order first name, last name, gender, date of birth; the first
                // failure shows one toast and moves focus there. The gender text is compared
                // untrimmed with equals, so a value that differs from a list entry only by letter
                // case or a trailing space fails. The birth date is looked at only after gender
                // passes.
                String fName = etFname.getText().toString().trim();
                String lName = etLname.getText().toString().trim();
                String gender = spnGender.getText().toString();
                String dob = etDOB.getText().toString().trim();
                if (fName.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.setup_first_name));
                    etFname.requestFocus();
                } else if (lName.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.setup_last_name));
                    etLname.requestFocus();
                } else if (listOfGenders.indexOf(gender) > -1) {
                    if (dob.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.dob));
                        etDOB.requestFocus();
                    } else {
                        setContacts();
                    }
                } else {
                    Utils.showToast(getActivity(), strGenders[0]);
                }
            }
        });
    }

    /**
     * Shows the contact pane. Its add and clear icons are looked up from the root view on each
     * visit and given fresh listeners. The optional rows keep whatever visibility they had, since
     * the views themselves are not rebuilt.
     */
    private void setContacts() {
        llPerson.setVisibility(View.GONE);
        llContacts.setVisibility(View.VISIBLE);
        llEmployee.setVisibility(View.GONE);

        ImageView imgMobAdd = (ImageView) view.findViewById(R.id.imgmobadd);
        ImageView imgMobClear1 = (ImageView) view.findViewById(R.id.imgmobclear1);
        ImageView imgMobClear2 = (ImageView) view.findViewById(R.id.imgmobclear2);
        ImageView imgEmailAdd = (ImageView) view.findViewById(R.id.imgemailadd);
        ImageView imgEmailClear1 = (ImageView) view.findViewById(R.id.imgemailclear1);
        ImageView imgEmailClear2 = (ImageView) view.findViewById(R.id.imgemailclear2);

        LinearLayout llMobile2 = (LinearLayout) view.findViewById(R.id.llmobileno2);
        LinearLayout llMobile3 = (LinearLayout) view.findViewById(R.id.llmobileno3);
        LinearLayout llEmail2 = (LinearLayout) view.findViewById(R.id.llemail2);
        LinearLayout llEmail3 = (LinearLayout) view.findViewById(R.id.llemail3);

        // Each press reveals the next hidden number row, row 2 before row 3. Once row 3 shows, the
        // add icon becomes INVISIBLE, which keeps its space in the layout, and either clear icon
        // brings it back.
        imgMobAdd.setOnClickListener(view -> {
            if (llMobile2.getVisibility() == View.GONE) {
                llMobile2.setVisibility(View.VISIBLE);
            } else if (llMobile3.getVisibility() == View.GONE) {
                llMobile3.setVisibility(View.VISIBLE);
                imgMobAdd.setVisibility(View.INVISIBLE);
            }
        });

        // Clearing blanks both the country and the number before hiding the row. submitWebService
        // reads the fields whether they are visible or not, so it then sends an empty
        // Mobile_Phone_Number_2. If row 3 is still open, the next add press reopens row 2, because
        // row 2 is checked first.
        imgMobClear1.setOnClickListener(view -> {
            spnMobileNo2.setText("");
            etMobileNo2.setText("");
            llMobile2.setVisibility(View.GONE);
            imgMobAdd.setVisibility(View.VISIBLE);
        });

        imgMobClear2.setOnClickListener(view -> {
            spnMobileNo3.setText("");
            etMobileNo3.setText("");
            llMobile3.setVisibility(View.GONE);
            imgMobAdd.setVisibility(View.VISIBLE);
        });

        // Same reveal order as the phone rows: email row 2, then row 3, with the add icon hidden
        // once both are open.
        imgEmailAdd.setOnClickListener(view -> {
            if (llEmail2.getVisibility() == View.GONE) {
                llEmail2.setVisibility(View.VISIBLE);
            } else if (llEmail3.getVisibility() == View.GONE) {
                llEmail3.setVisibility(View.VISIBLE);
                imgEmailAdd.setVisibility(View.INVISIBLE);
            }
        });

        imgEmailClear1.setOnClickListener(view -> {
            etEmailAddress2.setText("");
            llEmail2.setVisibility(View.GONE);
            imgEmailAdd.setVisibility(View.VISIBLE);
        });

        imgEmailClear2.setOnClickListener(view -> {
            etEmailAddress3.setText("");
            llEmail3.setVisibility(View.GONE);
            imgEmailAdd.setVisibility(View.VISIBLE);
        });

        // Checks run in this order: number 1 is present, its country is an exact list entry, and
        // its format passes Utils.isValidPhone. Numbers 2 and 3 are checked next, country before
        // format, but only when the number is non-empty. Then email 1 must be valid, and emails 2
        // and 3 are checked only when filled. A country picked beside an empty optional number is
        // never checked and adds nothing to the post.
        imgConNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobileNo1 = etMobileNo1.getText().toString().trim();
                String mobileNo2 = etMobileNo2.getText().toString().trim();
                String mobileNo3 = etMobileNo3.getText().toString().trim();
                String emailAddress1 = etEmailAddress1.getText().toString().trim();
                String emailAddress2 = etEmailAddress2.getText().toString().trim();
                String emailAddress3 = etEmailAddress3.getText().toString().trim();
                if (mobileNo1.length() <= 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.mobilephone1));
                    etMobileNo1.requestFocus();
                } else if (listofCountryName1.indexOf(spnMobileNo1.getText().toString()) <= -1) {
                    Utils.showToast(getActivity(), getString(R.string.selectcountryerror));
                    spnMobileNo1.requestFocus();
                } else if (!Utils.isValidPhone(mobileNo1)) {
                    Utils.showToast(getActivity(), getString(R.string.phonenoerror));
                    etMobileNo1.requestFocus();
                } else if (mobileNo2.length() > 0 && listofCountryName1.indexOf(spnMobileNo2.getText().toString()) <= -1) {
                    Utils.showToast(getActivity(), getString(R.string.selectcountryerror));
                    etMobileNo2.requestFocus();
                } else if (mobileNo3.length() > 0 && listofCountryName1.indexOf(spnMobileNo3.getText().toString()) <= -1) {
                    Utils.showToast(getActivity(), getString(R.string.selectcountryerror));
                    etMobileNo3.requestFocus();
                } else if (mobileNo2.length() > 0 && !Utils.isValidPhone(mobileNo2)) {
                    Utils.showToast(getActivity(), getString(R.string.phonenoerror));
                    etMobileNo2.requestFocus();
                } else if (mobileNo3.length() > 0 && !Utils.isValidPhone(mobileNo3)) {
                    Utils.showToast(getActivity(), getString(R.string.phonenoerror));
                    etMobileNo3.requestFocus();
                } else if (!Utils.isValidEmail(emailAddress1)) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.emailaddress1));
                    etEmailAddress1.requestFocus();
                } else if (emailAddress2.length() > 0 && !Utils.isValidEmail(emailAddress2)) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.emailaddress2));
                    etEmailAddress2.requestFocus();
                } else if (emailAddress3.length() > 0 && !Utils.isValidEmail(emailAddress3)) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.emailaddress3));
                    etEmailAddress3.requestFocus();
                } else {
                    setEmployeeDetails();
                }
            }
        });

        // Going back leaves every field as typed, since the panes are only hidden, and rebinds the
        // personal pane's next handler.
        imgConBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPersonalDetails();
            }
        });


    }

    /**
     * Shows the employment pane and rebinds its arrows. Only the employment date is required.
     * Employee id, job title, pension status, departments and branches are not checked here, and
     * submitWebService reads them as they stand.
     */
    private void setEmployeeDetails() {
        llPerson.setVisibility(View.GONE);
        llContacts.setVisibility(View.GONE);
        llEmployee.setVisibility(View.VISIBLE);

        imgEmpBack.setOnClickListener(view -> {
            setContacts();
        });

        // An arrival time is optional, but when typed it must pass Utils.validateTime2. On success
        // this pane hides itself here, because setOptionalEntry toggles only llOther and not the
        // three step panes.
        imgEmpNext.setOnClickListener(view -> {
            String eDate = etEdate.getText().toString().trim();
            String arrivalTime = etArrivalTime.getText().toString().trim();

            if (eDate.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.setup_employment_date));
                etEdate.requestFocus();
            } else if (arrivalTime.length() > 0 && !Utils.validateTime2(arrivalTime)) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.valid_time));
                etArrivalTime.requestFocus();
            } else {
                llEmployee.setVisibility(View.GONE);
                setOptionalEntry();
            }
        });
    }

    /**
     * Built once in initUI and shared by every section's dropdowns and by the checks in
     * setContacts and submitWebService.
     */
    private ArrayList<String> listOfGenders, listofCountryCode1, listofCountryName1;

    /**
     * The optional section views, inflated once in initUI. Because the same instances are
     * reattached on each visit, typed text and checkbox states persist, and the fields that
     * submitWebService reads stay bound to what the user saw.
     */
    private View maritalInfoView, addView, nfkView, emergConView, otherInfoView;

    /**
     * Shows the other-info view with its four section checkboxes. removeAllViews must come before
     * addView: a view that still has a parent cannot be added again, and this same instance was
     * attached on the previous visit. Checkbox state is kept by the view itself, and the flags on
     * the fragment already match it, so nothing needs restoring.
     */
    private void setOptionalEntry() {
        llOther.setVisibility(View.VISIBLE);
        llOther.removeAllViews();

        final CheckBox chkAdd, chkNK, chkEC;
        CheckBox chkMar;
        Button btnNext;
        ImageView imgBack, imgNext;
        final ImageView imgMid;

        chkAdd = (CheckBox) otherInfoView.findViewById(R.id.etra);
        chkNK = (CheckBox) otherInfoView.findViewById(R.id.etnk);
        chkEC = (CheckBox) otherInfoView.findViewById(R.id.etec);
        chkMar = (CheckBox) otherInfoView.findViewById(R.id.tvdetails);
        btnNext = (Button) otherInfoView.findViewById(R.id.btnsubmit);

        imgBack = (ImageView) otherInfoView.findViewById(R.id.imgotherback);
        imgMid = (ImageView) otherInfoView.findViewById(R.id.imgothermid);
        imgNext = (ImageView) otherInfoView.findViewById(R.id.imgothernext);
        // With no section checked, only the middle arrow and the submit button show, and the post
        // is made from this screen. With any section checked, back and next show instead and
        // submit is hidden, so the post is made from the last checked section once its checks
        // pass.
        imgBack.setVisibility(View.INVISIBLE);
        imgNext.setVisibility(View.INVISIBLE);
        imgMid.setVisibility(View.VISIBLE);

        if (isAddCheck || isNkChecked || isECChecked || isMariInfoChecked) {
            imgBack.setVisibility(View.VISIBLE);
            imgNext.setVisibility(View.VISIBLE);
            imgMid.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.GONE);
        }

        // This button is visible only while all four flags are false, so a post from here carries
        // none of the optional blocks.
        btnNext.setOnClickListener(view -> submitWebService());

        // The middle and back arrows both return to the employment pane. llOther is hidden first,
        // because setEmployeeDetails toggles only the three step panes.
        imgMid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llOther.setVisibility(View.GONE);
                setEmployeeDetails();
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llOther.setVisibility(View.GONE);
                setEmployeeDetails();
            }
        });

        // Each of the four checkbox listeners stores its own flag and then recomputes arrow and
        // submit visibility from all four flags, so the screen reflects the whole set rather than
        // only the box just changed. Binding them again on each visit fires nothing, because the
        // checked state itself does not change.
        chkAdd.setOnCheckedChangeListener((compoundButton, b) -> {
            isAddCheck = b;

            if (isAddCheck || isNkChecked || isECChecked || isMariInfoChecked) {
                imgBack.setVisibility(View.VISIBLE);
                imgNext.setVisibility(View.VISIBLE);
                imgMid.setVisibility(View.INVISIBLE);
                btnNext.setVisibility(View.INVISIBLE);
            } else {
                imgBack.setVisibility(View.INVISIBLE);
                imgNext.setVisibility(View.INVISIBLE);
                imgMid.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
            }
        });

        chkNK.setOnCheckedChangeListener((compoundButton, b) -> {
            isNkChecked = b;

            if (isAddCheck || isNkChecked || isECChecked || isMariInfoChecked) {
                imgBack.setVisibility(View.VISIBLE);
                imgNext.setVisibility(View.VISIBLE);
                imgMid.setVisibility(View.INVISIBLE);
                btnNext.setVisibility(View.INVISIBLE);
            } else {
                imgBack.setVisibility(View.INVISIBLE);
                imgNext.setVisibility(View.INVISIBLE);
                imgMid.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
            }
        });

        chkEC.setOnCheckedChangeListener((compoundButton, b) -> {
            isECChecked = b;

            if (isAddCheck || isNkChecked || isECChecked || isMariInfoChecked) {
                imgBack.setVisibility(View.VISIBLE);
                imgNext.setVisibility(View.VISIBLE);
                imgMid.setVisibility(View.INVISIBLE);
                btnNext.setVisibility(View.INVISIBLE);
            } else {
                imgBack.setVisibility(View.INVISIBLE);
                imgNext.setVisibility(View.INVISIBLE);
                imgMid.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
            }
        });

        chkMar.setOnCheckedChangeListener((compoundButton, b) -> {
            isMariInfoChecked = b;

            if (isAddCheck || isNkChecked || isECChecked || isMariInfoChecked) {
                imgBack.setVisibility(View.VISIBLE);
                imgNext.setVisibility(View.VISIBLE);
                imgMid.setVisibility(View.INVISIBLE);
                btnNext.setVisibility(View.INVISIBLE);
            } else {
                imgBack.setVisibility(View.INVISIBLE);
                imgNext.setVisibility(View.INVISIBLE);
                imgMid.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
            }
        });


        // Opens the first checked section in the order marital, address, next of kin, emergency
        // contact. Each section continues to the later checked ones in that order and goes back to
        // the nearest earlier one. Example: with address and emergency contact checked, next opens
        // address, address's next skips next of kin and opens emergency contact, and its back
        // returns to address.
        imgNext.setOnClickListener(view -> {
            if (isMariInfoChecked) {
                setMariInfo();
            } else if (isAddCheck) {
                setAddInfo();
            } else if (isNkChecked) {
                setNKInfo();
            } else if (isECChecked) {
                setECInfo();
            }
        });

        llOther.addView(otherInfoView);
    }

    private EditText etNumberOfChildren;
    private AutoCompleteTextView spnMaritalStatus;
    private AutoCompleteTextView spnEcTitle, spnEcGender, spnEcMobileNo1, spnEcMobileNo2, spnEcMobileNo3;

    private Button btnPicture;

    /**
     * Shows the marital section. Its dropdown adapter and filter are set again on each visit,
     * while the typed status, the child count and the photo preview persist in the reused view.
     * Nothing here is validated, so Number_Of_Children is sent as typed, possibly empty.
     */
    private void setMariInfo() {
        llOther.removeAllViews();

        Button btnNext;
        ImageView imgBack, imgNext, imgMid;

        btnPicture = (Button) maritalInfoView.findViewById(R.id.btnpicture);
        spnMaritalStatus = (AutoCompleteTextView) maritalInfoView.findViewById(R.id.spmaritalstatus);
        etNumberOfChildren = (EditText) maritalInfoView.findViewById(R.id.etnumberofchildren);
        imgpic = (ImageView) maritalInfoView.findViewById(R.id.imgpic);

        btnNext = (Button) maritalInfoView.findViewById(R.id.btnsubmit);
        imgBack = (ImageView) maritalInfoView.findViewById(R.id.imgmariback);
        imgMid = (ImageView) maritalInfoView.findViewById(R.id.imgmarimid);
        imgNext = (ImageView) maritalInfoView.findViewById(R.id.imgmarinext);
        imgBack.setVisibility(View.INVISIBLE);
        imgNext.setVisibility(View.INVISIBLE);
        imgMid.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.VISIBLE);

        ImageView imgMar = (ImageView) maritalInfoView.findViewById(R.id.imgmaritalstatus);

        String strmar[] = getResources().getStringArray(R.array.maritalstatus);
        setDropdownFilter2(spnMaritalStatus, imgMar, strmar);

        spnMaritalStatus.setAdapter(spinnerAdap(strmar));

        // The picture button exists only in this view, so it is wired here; its click reaches
        // selectImage through onClick.
        btnPicture.setOnClickListener(this);

        // Submit appears here only when none of the later sections (address, next of kin,
        // emergency contact) is checked. Otherwise back and next show, and next opens the first
        // later section that is checked.
        if (isAddCheck || isNkChecked || isECChecked) {
            imgBack.setVisibility(View.VISIBLE);
            imgNext.setVisibility(View.VISIBLE);
            imgMid.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.GONE);
        }

        // Both the middle and back arrows return to the checkbox screen, the only step before this
        // section.
        imgMid.setOnClickListener(view -> setOptionalEntry());

        imgBack.setOnClickListener(view -> setOptionalEntry());

        imgNext.setOnClickListener(view -> {
            if (isAddCheck) {
                setAddInfo();
            } else if (isNkChecked) {
                setNKInfo();
            } else if (isECChecked) {
                setECInfo();
            }
        });

        btnNext.setOnClickListener(view -> submitWebService());

        llOther.addView(maritalInfoView);

    }


    private EditText etAddressLine1, etAddressLine2, etCity, etCountry, etState, etDistrict, etDigitalAddress;

    private void setAddInfo() {
        llOther.removeAllViews();

        Button btnNext;
        ImageView imgBack, imgNext, imgMid;
        etAddressLine1 = (EditText) addView.findViewById(R.id.etaddressline1);
        etAddressLine2 = (EditText) addView.findViewById(R.id.etaddressline2);
        etCity = (EditText) addView.findViewById(R.id.etcity);
        etCountry = (EditText) addView.findViewById(R.id.etcountry);
        etState = (EditText) addView.findViewById(R.id.etstateregion);
        etDistrict = (EditText) addView.findViewById(R.id.etdistrict);
        etDigitalAddress = (EditText) addView.findViewById(R.id.etdigitaladdress);

        btnNext = (Button) addView.findViewById(R.id.btnsubmit);
        imgBack = (ImageView) addView.findViewById(R.id.imgaddback);
        imgMid = (ImageView) addView.findViewById(R.id.imgaddmid);
        imgNext = (ImageView) addView.findViewById(R.id.imgaddnext);
        imgBack.setVisibility(View.INVISIBLE);
        imgNext.setVisibility(View.INVISIBLE);
        imgMid.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.VISIBLE);

        // Submit is offered here only when neither next of kin nor emergency contact is checked,
        // which makes this the last section.
        if (isNkChecked || isECChecked) {
            imgBack.setVisibility(View.VISIBLE);
            imgNext.setVisibility(View.VISIBLE);
            imgMid.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.GONE);
        }

        // Both arrows go back to marital if that section is checked, otherwise to the checkbox
        // screen.
        imgMid.setOnClickListener(view -> {
            if (isMariInfoChecked) {
                setMariInfo();
            } else {
                setOptionalEntry();
            }
        });

        imgBack.setOnClickListener(view -> {
            if (isMariInfoChecked) {
                setMariInfo();
            } else {
                setOptionalEntry();
            }
        });

        // Runs the same address checks as the submit button, then opens next of kin, or else
        // emergency contact. If the checks pass and neither is checked, nothing happens, but this
        // arrow is shown only when one of them is.
        imgNext.setOnClickListener(view -> {
            String addh1 = etAddressLine1.getText().toString().trim();
            String city = etCity.getText().toString().trim();
            String country = etCountry.getText().toString().trim();
            String stateh1 = etState.getText().toString().trim();
            String distt = etDistrict.getText().toString().trim();

            if (isAddCheck && addh1.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.addressline1));
                etAddressLine1.requestFocus();
            } else if (isAddCheck && city.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.city));
                etCity.requestFocus();
            } else if (isAddCheck && distt.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.district));
                etDistrict.requestFocus();
            } else if (isAddCheck && stateh1.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.stateprovice));
                etState.requestFocus();
            } else if (isAddCheck && country.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.country));
                etCountry.requestFocus();
            } else if (isNkChecked) {
                setNKInfo();
            } else if (isECChecked) {
                setECInfo();
            }
        });

        // Same five checks in the same order, ending in the post instead of the next section. A
        // change to either list of checks belongs in both places.
        btnNext.setOnClickListener(view -> {

            String addh1 = etAddressLine1.getText().toString().trim();
            String city = etCity.getText().toString().trim();
            String country = etCountry.getText().toString().trim();
            String stateh1 = etState.getText().toString().trim();
            String distt = etDistrict.getText().toString().trim();

            if (isAddCheck && addh1.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.addressline1));
                etAddressLine1.requestFocus();
            } else if (isAddCheck && city.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.city));
                etCity.requestFocus();
            } else if (isAddCheck && distt.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.district));
                etDistrict.requestFocus();
            } else if (isAddCheck && stateh1.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.stateprovice));
                etState.requestFocus();
            } else if (isAddCheck && country.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.country));
                etCountry.requestFocus();
            } else {
                submitWebService();
            }
        });

        llOther.addView(addView);

    }

    private AutoCompleteTextView spnNkTitle, spnNkGender, spnNkMobileNo1, spnNkMobileNo2, spnNkMobileNo3;
    private EditText etNkFname, etNkMname, etNkLname, etNkMobileNo1, etNkMobileNo2, etNkMobileNo3, etNkEmailAddress1;

    /**
     * Shows the next-of-kin section. Adapters and dropdown filters for its title, gender and three
     * country fields are set again on each visit from the same lists as the main form, while the
     * typed text stays in the reused view.
     */
    private void setNKInfo() {
        llOther.removeAllViews();

        Button btnNext;
        ImageView imgBack, imgNext, imgMid;
        etNkFname = (EditText) nfkView.findViewById(R.id.etnkfname);
        etNkMname = (EditText) nfkView.findViewById(R.id.etnkmname);
        etNkLname = (EditText) nfkView.findViewById(R.id.etnklname);
        etNkMobileNo1 = (EditText) nfkView.findViewById(R.id.etnkmobileno1);
        etNkMobileNo2 = (EditText) nfkView.findViewById(R.id.etnkmobileno2);
        etNkMobileNo3 = (EditText) nfkView.findViewById(R.id.etnkmobileno3);
        etNkEmailAddress1 = (EditText) nfkView.findViewById(R.id.etnkemailaddress1);

        spnNkTitle = (AutoCompleteTextView) nfkView.findViewById(R.id.spnktitle);
        spnNkGender = (AutoCompleteTextView) nfkView.findViewById(R.id.spnkgender);
        spnNkMobileNo1 = (AutoCompleteTextView) nfkView.findViewById(R.id.spnkmobileno1);
        spnNkMobileNo2 = (AutoCompleteTextView) nfkView.findViewById(R.id.spnkmobileno2);
        spnNkMobileNo3 = (AutoCompleteTextView) nfkView.findViewById(R.id.spnkmobileno3);

        btnNext = (Button) nfkView.findViewById(R.id.btnsubmit);
        ImageView imgMobAdd = (ImageView) nfkView.findViewById(R.id.imgmobadd);
        ImageView imgMobClear1 = (ImageView) nfkView.findViewById(R.id.imgmobclear1);
        ImageView imgMobClear2 = (ImageView) nfkView.findViewById(R.id.imgmobclear2);

        LinearLayout llMobile2 = (LinearLayout) nfkView.findViewById(R.id.llnkmobileno2);
        LinearLayout llMobile3 = (LinearLayout) nfkView.findViewById(R.id.llnkmobileno3);

        spnNkMobileNo1.setAdapter(spinnerAdap2(listofCountryName1));
        spnNkMobileNo2.setAdapter(spinnerAdap2(listofCountryName1));
        spnNkMobileNo3.setAdapter(spinnerAdap2(listofCountryName1));

        spnNkTitle.setAdapter(spinnerAdap(strTitles));
        spnNkGender.setAdapter(spinnerAdap2(listOfGenders));

        ImageView imgTitle = (ImageView) nfkView.findViewById(R.id.imgnktitle);
        ImageView imgGender = (ImageView) nfkView.findViewById(R.id.imgnkgender);
        ImageView imgMobile1 = (ImageView) nfkView.findViewById(R.id.imgnkmobileno1);
        ImageView imgMobile2 = (ImageView) nfkView.findViewById(R.id.imgnkmobileno2);
        ImageView imgMobile3 = (ImageView) nfkView.findViewById(R.id.imgnkmobileno3);

        setDropdownFilter2(spnNkTitle, imgTitle, strTitles);
        setDropdownFilter(spnNkGender, imgGender, listOfGenders);
        setDropdownFilter(spnNkMobileNo1, imgMobile1, listofCountryName1);
        setDropdownFilter(spnNkMobileNo2, imgMobile2, listofCountryName1);
        setDropdownFilter(spnNkMobileNo3, imgMobile3, listofCountryName1);

        imgBack = (ImageView) nfkView.findViewById(R.id.imgnfkback);
        imgMid = (ImageView) nfkView.findViewById(R.id.imgnfkmid);
        imgNext = (ImageView) nfkView.findViewById(R.id.imgnfknext);
        imgBack.setVisibility(View.INVISIBLE);
        imgNext.setVisibility(View.INVISIBLE);
        imgMid.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.VISIBLE);

        // Only an emergency contact can follow this section, so next and back replace submit
        // exactly when isECChecked is set.
        if (isECChecked) {
            imgBack.setVisibility(View.VISIBLE);
            imgNext.setVisibility(View.VISIBLE);
            imgMid.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.GONE);
        }

        // Same reveal-and-clear pattern as the main phone rows, working on this section's own rows
        // and fields.
        imgMobAdd.setOnClickListener(view -> {
            if (llMobile2.getVisibility() == View.GONE) {
                llMobile2.setVisibility(View.VISIBLE);
            } else if (llMobile3.getVisibility() == View.GONE) {
                llMobile3.setVisibility(View.VISIBLE);
                imgMobAdd.setVisibility(View.INVISIBLE);
            }
        });

        imgMobClear1.setOnClickListener(view -> {
            spnNkMobileNo2.setText("");
            etNkMobileNo2.setText("");
            llMobile2.setVisibility(View.GONE);
            imgMobAdd.setVisibility(View.VISIBLE);
        });

        imgMobClear2.setOnClickListener(view -> {
            spnNkMobileNo3.setText("");
            etNkMobileNo3.setText("");
            llMobile3.setVisibility(View.GONE);
            imgMobAdd.setVisibility(View.VISIBLE);
        });

        // Both arrows go to the nearest earlier checked section: address, then marital, then the
        // checkbox screen.
        imgMid.setOnClickListener(view -> {
            if (isAddCheck) {
                setAddInfo();
            } else if (isMariInfoChecked) {
                setMariInfo();
            } else {
                setOptionalEntry();
            }
        });

        imgBack.setOnClickListener(view -> {
            if (isAddCheck) {
                setAddInfo();
            } else if (isMariInfoChecked) {
                setMariInfo();
            } else {
                setOptionalEntry();
            }
        });

        // Required here: first name, last name, mobile 1 and a valid email. Middle name and
        // numbers 2 and 3 are not checked, and neither are the countries. At submit, a code is
        // prepended only when the country text equals a list entry; otherwise the number is sent
        // as typed.
        imgNext.setOnClickListener(view -> {
            String fName = etNkFname.getText().toString().trim();
            String lname = etNkLname.getText().toString().trim();
            String mobile1 = etNkMobileNo1.getText().toString().trim();
            String email1 = etNkEmailAddress1.getText().toString().trim();

            if (isNkChecked && fName.length() == 0) {
                etNkFname.requestFocus();
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.setup_first_name));
            } else if (isNkChecked && lname.length() == 0) {
                etNkLname.requestFocus();
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.setup_last_name));
            } else if (isNkChecked && mobile1.length() == 0) {
                spnNkMobileNo1.requestFocus();
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.mobilephonenumber1));
            } else if (isNkChecked && !Utils.isValidEmail(email1)) {
                etNkEmailAddress1.requestFocus();
                Utils.showToast(getActivity(), "Enter Next Of Kin Email Address");
            } else if (isECChecked) {
                setECInfo();
            }
        });

        // Same checks as the next arrow; on success the form is posted with this section as the
        // last optional block.
        btnNext.setOnClickListener(view -> {

            String fName = etNkFname.getText().toString().trim();
            String lname = etNkLname.getText().toString().trim();
            String mobile1 = etNkMobileNo1.getText().toString().trim();
            String email1 = etNkEmailAddress1.getText().toString().trim();

            if (isNkChecked && fName.length() == 0) {
                etNkFname.requestFocus();
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.setup_first_name));
            } else if (isNkChecked && lname.length() == 0) {
                etNkLname.requestFocus();
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.setup_last_name));
            } else if (isNkChecked && mobile1.length() == 0) {
                spnNkMobileNo1.requestFocus();
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.mobilephonenumber1));
            } else if (isNkChecked && !Utils.isValidEmail(email1)) {
                etNkEmailAddress1.requestFocus();
                Utils.showToast(getActivity(), "Enter Next Of Kin Email Address");
            } else {
                submitWebService();
            }
        });

        llOther.addView(nfkView);

    }

    private EditText eteCFname, eteCMname, eteCLname, eteCMobileNo1, eteCMobileNo2, eteCMobileNo3, eteCEmailAddress1;

    /**
     * Shows the emergency-contact section, the last in the fixed order. Its submit button
     * therefore stays visible, and its next arrow is hidden with no handler bound in this method.
     */
    private void setECInfo() {
        llOther.removeAllViews();

        Button btnNext;
        ImageView imgBack, imgNext, imgMid;

        spnEcTitle = (AutoCompleteTextView) emergConView.findViewById(R.id.spectitle);
        spnEcGender = (AutoCompleteTextView) emergConView.findViewById(R.id.specgender);
        spnEcMobileNo1 = (AutoCompleteTextView) emergConView.findViewById(R.id.specmobileno1);
        spnEcMobileNo2 = (AutoCompleteTextView) emergConView.findViewById(R.id.specmobileno2);
        spnEcMobileNo3 = (AutoCompleteTextView) emergConView.findViewById(R.id.specmobileno3);

        eteCFname = (EditText) emergConView.findViewById(R.id.etecfname);
        eteCMname = (EditText) emergConView.findViewById(R.id.etecmname);
        eteCLname = (EditText) emergConView.findViewById(R.id.eteclname);
        eteCMobileNo1 = (EditText) emergConView.findViewById(R.id.etecmobileno1);
        eteCMobileNo2 = (EditText) emergConView.findViewById(R.id.etecmobileno2);
        eteCMobileNo3 = (EditText) emergConView.findViewById(R.id.etecmobileno3);
        eteCEmailAddress1 = (EditText) emergConView.findViewById(R.id.etecemailaddress1);

        btnNext = (Button) emergConView.findViewById(R.id.btnsubmit);

        ImageView imgTitle = (ImageView) emergConView.findViewById(R.id.imgectitle);
        ImageView imgGender = (ImageView) emergConView.findViewById(R.id.imgecgender);
        ImageView imgMobile1 = (ImageView) emergConView.findViewById(R.id.imgecmobileno1);
        ImageView imgMobile2 = (ImageView) emergConView.findViewById(R.id.imgecmobileno2);
        ImageView imgMobile3 = (ImageView) emergConView.findViewById(R.id.imgecmobileno3);

        ImageView imgMobAdd = (ImageView) emergConView.findViewById(R.id.imgmobadd);
        ImageView imgMobClear1 = (ImageView) emergConView.findViewById(R.id.imgmobclear1);
        ImageView imgMobClear2 = (ImageView) emergConView.findViewById(R.id.imgmobclear2);

        LinearLayout llMobile2 = (LinearLayout) emergConView.findViewById(R.id.llecmobileno2);
        LinearLayout llMobile3 = (LinearLayout) emergConView.findViewById(R.id.llecmobileno3);


        spnEcTitle.setAdapter(spinnerAdap(strTitles));
        spnEcGender.setAdapter(spinnerAdap2(listOfGenders));
        spnEcMobileNo1.setAdapter(spinnerAdap2(listofCountryName1));
        spnEcMobileNo2.setAdapter(spinnerAdap2(listofCountryName1));
        spnEcMobileNo3.setAdapter(spinnerAdap2(listofCountryName1));


        setDropdownFilter2(spnEcTitle, imgTitle, strTitles);
        setDropdownFilter(spnEcGender, imgGender, listOfGenders);
        setDropdownFilter(spnEcMobileNo1, imgMobile1, listofCountryName1);
        setDropdownFilter(spnEcMobileNo2, imgMobile2, listofCountryName1);
        setDropdownFilter(spnEcMobileNo3, imgMobile3, listofCountryName1);

        imgBack = (ImageView) emergConView.findViewById(R.id.imgemrgback);
        imgMid = (ImageView) emergConView.findViewById(R.id.imgemrgmid);
        imgNext = (ImageView) emergConView.findViewById(R.id.imgemrgnext);
        imgBack.setVisibility(View.INVISIBLE);
        imgNext.setVisibility(View.INVISIBLE);
        imgMid.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.VISIBLE);

        imgMobAdd.setOnClickListener(view -> {
            if (llMobile2.getVisibility() == View.GONE) {
                llMobile2.setVisibility(View.VISIBLE);
            } else if (llMobile3.getVisibility() == View.GONE) {
                llMobile3.setVisibility(View.VISIBLE);
                imgMobAdd.setVisibility(View.INVISIBLE);
            }
        });

        imgMobClear1.setOnClickListener(view -> {
            spnEcMobileNo2.setText("");
            eteCMobileNo2.setText("");
            llMobile2.setVisibility(View.GONE);
            imgMobAdd.setVisibility(View.VISIBLE);
        });

        imgMobClear2.setOnClickListener(view -> {
            spnEcMobileNo3.setText("");
            eteCMobileNo3.setText("");
            llMobile3.setVisibility(View.GONE);
            imgMobAdd.setVisibility(View.VISIBLE);
        });


        // Both arrows go to the nearest earlier checked section: next of kin, then address, then
        // marital, then the checkbox screen.
        imgMid.setOnClickListener(view -> {
            if (isNkChecked) {
                setNKInfo();
            } else if (isAddCheck) {
                setAddInfo();
            } else if (isMariInfoChecked) {
                setMariInfo();
            } else {
                setOptionalEntry();
            }
        });

        imgBack.setOnClickListener(view -> {
            if (isNkChecked) {
                setNKInfo();
            } else if (isAddCheck) {
                setAddInfo();
            } else if (isMariInfoChecked) {
                setMariInfo();
            } else {
                setOptionalEntry();
            }
        });

        // Required here, as for next of kin: first name, last name, mobile 1 and a valid email. A
        // missing mobile 1 moves focus to its country dropdown rather than to the number field.
        btnNext.setOnClickListener(view -> {
            String fName = eteCFname.getText().toString().trim();
            String lname = eteCLname.getText().toString().trim();
            String mobile1 = eteCMobileNo1.getText().toString().trim();
            String email1 = eteCEmailAddress1.getText().toString().trim();

            if (isECChecked && fName.length() == 0) {
                eteCFname.requestFocus();
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.setup_first_name));
            } else if (isECChecked && lname.length() == 0) {
                eteCLname.requestFocus();
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.setup_last_name));
            } else if (isECChecked && mobile1.length() == 0) {
                spnEcMobileNo1.requestFocus();
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.mobilephonenumber1));
            } else if (isECChecked && !Utils.isValidEmail(email1)) {
                eteCEmailAddress1.requestFocus();
                Utils.showToast(getActivity(), "Enter Emergency Contact Email Address");
            } else {
                submitWebService();
            }
        });
        llOther.addView(emergConView);

    }

    private LinearLayout llPerson, llOther;
    private LinearLayout llContacts, llEmployee, llSpinner;
    private ImageView imgPersonNext, imgConNext, imgConBack, imgEmpBack, imgEmpNext;
    private EditText etFname, etMname, etLname, etDOB;
    private EditText etMobileNo1, etMobileNo2, etMobileNo3, etEmailAddress1, etEmailAddress2, etEmailAddress3;
    private EditText etEdate, etEmployeeId, etJobTitle, etArrivalTime;
    private AutoCompleteTextView spnTitle, spnGender, spnMobileNo1, spnMobileNo2, spnMobileNo3, spnPensionStatus;
    private Button btnAddBranch, btnDepartment;

    /**
     * strGenders keeps element 0, which the personal pane shows as its gender error. strTitles is
     * used whole for every title dropdown.
     */
    private String strGenders[], strTitles[];

    /**
     * Request code for the storage permission asked for in selectImage and in onActivityResult;
     * both places use this same value.
     */
    private int REQUEST_WRITE_EXTERNAL_MEMORY = 9;
    private Uri imageUri = null;
    /**
     * picturePath holds the local file behind the preview, or null when only a content uri is
     * available. imagebase64format starts empty and is sent as Staff_Image as it stands, so a post
     * made before any photo loads sends the empty string.
     */
    private String picturePath, imagebase64format = "";
    /**
     * Reused for every camera pick. Its two puts overwrite the same keys, so values do not pile
     * up.
     */
    private ContentValues values = new ContentValues();

    /**
     * staffEnrollMap gathers key person fields at submit time for the login step. mapNk and mapEc
     * each hold a single id entry, the relationship id that getData finds, and both are read at
     * submit.
     */
    private HashMap<String, String> staffEnrollMap = new HashMap<>(), mapNk = new HashMap<>(), mapEc = new HashMap<>();
    /**
     * Holds only departments whose status is active, each as a map of identifier and name.
     * selectedDepartments holds the chosen identifiers as strings and is edited live by the dialog
     * checkboxes.
     */
    private ArrayList<HashMap<String, String>> listOfDepartments = new ArrayList<>();
    private ArrayList<String> selectedDepartments = new ArrayList<>();
    /**
     * The copy constructor copies only the list, so each branch map is the same object that
     * SchoolBranch holds. The ischecked flags written by the branch dialog therefore also appear
     * in SchoolBranch's maps and carry over to later instances of this fragment.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * Branch names for the spinner rows. addBranch maps spinner position i back to
     * listOfBranch.get(i), so the two lists must stay in the same order.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * Chosen branch identifiers, one per spinner row, in row order. Two rows set to the same
     * branch leave a duplicate here, which submitWebService drops.
     */
    private List<String> selectedBranch = new ArrayList<>();
    private String[] strMobile;

    /**
     * To show the Date Picker Dialog when user clicks it on the DOB / employment date
     * as required using 'mShowDatePicker'
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new dialog is built on each click and told which field to fill from the icon's id:
            // imgdob fills the birth date and imgedate the employment date. Both dates later pass
            // through Utils.getFormatDateAPI before posting.
            PastDatePickerDialog datePickerFragment = new PastDatePickerDialog();
            switch (v.getId()) {
                case R.id.imgdob:
                    datePickerFragment.setEditTextToDisplay(etDOB);
                    break;
                case R.id.imgedate:
                    datePickerFragment.setEditTextToDisplay(etEdate);
                    break;
            }
            datePickerFragment.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Shared click handler for the views registered with this fragment. The department and branch
     * dialogs and the photo picker open from here. The branch button is hidden when no branches
     * exist, so its case runs only when there are some.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relativeLayout:
                hideSoftKeyboard();
                break;
            case R.id.imgtime:
                // A fresh time picker is built per click. Whatever getTime returns before the
                // dialog opens is written into the field at once, so the field already holds a
                // time even if the dialog is closed without a choice. The picker is then told to
                // write its own result into the same field.
                TimePicker2Fragment mTimeFragment = new TimePicker2Fragment();
                Log.e("Time", mTimeFragment.getTime());
                etArrivalTime.setText(mTimeFragment.getTime());
                mTimeFragment.setEditTextToDisplay(etArrivalTime);
                mTimeFragment.show(getChildFragmentManager(), null);
                break;
            case R.id.btncancel:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.btndepartment:
                addDepatmentDialog();
                break;
            case R.id.btnaddbranch:
                addBranchDialog();
                break;
            case R.id.btnpicture:
                selectImage();
                break;
            default:
                break;
        }
    }

    /**
     * Starts two independent GET requests; neither waits for the other, and their results are
     * stored, not shown. Each callback checks isAdded first, so a response that arrives after the
     * fragment is detached is dropped. A failure in either request is reported through
     * displayErrorAlert.
     */
    private void getData() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("url", Constant.URL + "school/departments?school_id=" + pref.getSchoolId());
        params.put("apiName", "getSchoolDepartments");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (isAdded()) {
                    try {
                        // Both lists are cleared before parsing, so a refetch does not duplicate
                        // rows, and any earlier department selection is dropped. A missing key
                        // makes getString throw, which stops the loop and keeps the departments
                        // parsed so far. Example: statuses Active, Inactive and active give two
                        // entries, since the match ignores case.
                        selectedDepartments.clear();
                        listOfDepartments.clear();
                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                JSONObject obj = jsonArray.getJSONObject(i);

                                map.put("School_Department_Identifier", obj.getString("School_Department_Identifier"));
                                map.put("School_Department_Name", obj.getString("School_Department_Name"));

                                if (getText(obj.getString("School_Department_Status")).equalsIgnoreCase("active")) {
                                    listOfDepartments.add(map);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String response) {
                if (isAdded()) {
                    displayErrorAlert(response);
                }
            }
        });

        params = new HashMap<>();
        params.put("url", Constant.URL + "legal_guardian/relation?status=Active");
        params.put("apiName", "getLegalGuardianRelation");

        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (isAdded()) {
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                // The loop keeps the last matching identifier for each type, and
                                // the type names are matched without regard to letter case.
                                if (jsonObject.getString("Relationship_Type").equalsIgnoreCase("Next of Kin")) {
                                    mapNk.put("id", jsonObject.getString("Relationship_Type_Identifier"));
                                }
                                if (jsonObject.getString("Relationship_Type").equalsIgnoreCase("Emergency Contact")) {
                                    mapEc.put("id", jsonObject.getString("Relationship_Type_Identifier"));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String response) {
                if (isAdded()) {
                    displayErrorAlert(response);
                }
            }
        });

    }

    /**
     * Lists every branch with a checkbox. Select-all writes ischecked into each branch map and
     * rebuilds the rows from those flags. Submit rebuilds selectedBranch from the checked maps
     * alone, in list order, so a branch chosen earlier only through a spinner row is replaced.
     */
    private void addBranchDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.selectmultiplebranches);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, 0);
        final CheckBox chkSelectAll = (CheckBox) dialog.findViewById(R.id.chkselectall);
        final LinearLayout llBranch;
        llBranch = (LinearLayout) dialog.findViewById(R.id.llstudent);
        chkSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkSelectAll.isChecked()) {
                    for (int i = 0; i < listOfBranch.size(); i++) {
                        HashMap<String, String> map = listOfBranch.get(i);
                        map.put("ischecked", "true");
                        listOfBranch.set(i, map);
                    }
                } else {
                    for (int i = 0; i < listOfBranch.size(); i++) {
                        HashMap<String, String> map = listOfBranch.get(i);
                        map.put("ischecked", "false");
                        listOfBranch.set(i, map);
                    }
                }
                setBranchLayout(llBranch);
            }
        });
        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedBranch.clear();
                for (HashMap<String, String> map : listOfBranch) {
                    if (map.containsKey("ischecked") && getText(map.get("ischecked")).equalsIgnoreCase("true")) {
                        selectedBranch.add(map.get("Branch_Identifier"));
                    }
                }
                // addBranch rebuilds the spinner rows from the new selection before the dialog
                // closes, so the form then shows one row per checked branch.
                addBranch();
                dialog.dismiss();
            }
        });
        setBranchLayout(llBranch);
        dialog.show();
    }

    /**
     * Builds one checkbox row per branch, checked when its map holds ischecked as true and
     * unchecked when the key is missing. Each row's tag is its index, which the click listener
     * reads to find the map. The tag is set before the row is added, so it is present by the time
     * a click can happen.
     */
    private void setBranchLayout(LinearLayout llBranch) {
        llBranch.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfBranch.size(); i++) {
            View v = mInflater.inflate(R.layout.rowselectstudent, llBranch, false);
            HashMap<String, String> map = listOfBranch.get(i);
            final CheckBox chkBox = (CheckBox) v.findViewById(R.id.checkbox);
            chkBox.setText(listOfBranch.get(i).get("Branch_Name"));
            if (map.containsKey("ischecked") && map.get("ischecked").equals("true")) {
                chkBox.setChecked(true);
            } else {
                chkBox.setChecked(false);
            }
            chkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view1) {
                    int pos = (Integer) v.getTag();
                    HashMap<String, String> map = listOfBranch.get(pos);
                    if (chkBox.isChecked()) {
                        map.put("ischecked", "true");
                    } else {
                        map.put("ischecked", "false");
                    }
                    listOfBranch.set(pos, map);
                }
            });
            v.setTag(i);
            llBranch.addView(v);
        }
    }

    /**
     * Rebuilds one spinner row per selected branch. A row's tag and id are its index in
     * selectedBranch, which the listeners use to update or remove the right entry. Each spinner is
     * first moved to its matching branch, which may itself fire onItemSelected and write the same
     * identifier back.
     */
    private void addBranch() {
        llSpinner.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < selectedBranch.size(); i++) {
            View v = inflater.inflate(R.layout.rowupdateteacher, llSpinner, false);
            v.setTag(i);
            v.setId(i);
            Spinner spclassroom = (Spinner) v.findViewById(R.id.spclassroom);
            spclassroom.setAdapter(spinnerAdap2(listBranch));
            spclassroom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Spinner position i is mapped through listOfBranch, so choosing the third
                    // name stores the identifier of the third branch map in this row's slot.
                    int pos = (Integer) v.getTag();
                    selectedBranch.set(pos, listOfBranch.get(i).get("Branch_Identifier"));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            String strID = selectedBranch.get(i);
            for (int k = 0; k < listOfBranch.size(); k++) {
                if (listOfBranch.get(k).get("Branch_Identifier").equalsIgnoreCase(strID)) {
                    Log.d("SPINNER ", k + "");
                    spclassroom.setSelection(k);
                    break;
                }
            }

            Button removeButton = (Button) v.findViewById(R.id.btnremove);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // At least one row must remain; with only one left, the toast is shown and
                    // nothing changes. Otherwise the branch's map is unchecked so the dialog
                    // agrees, the entry is removed by index, and the rows are rebuilt and
                    // re-tagged from zero. Example: rows for A, B and C, with the one tagged 1
                    // removed, leave A and C tagged 0 and 1.
                    int pos = (Integer) v.getTag();
                    if (selectedBranch.size() > 1) {
                        for (int j = 0; j < listOfBranch.size(); j++) {
                            if (selectedBranch.get(pos).equalsIgnoreCase(listOfBranch.get(j).get("Branch_Identifier"))) {
                                HashMap<String, String> map = listOfBranch.get(j);
                                map.put("ischecked", "false");
                                break;
                            }
                        }
                        selectedBranch.remove(pos);
                        addBranch();
                    } else {
                        Utils.showToast(getActivity(), "A staff has to be linked to at least one branch in the school.");
                    }
                }
            });

            llSpinner.addView(v);
        }
    }

    /**
     * Each checkbox edits selectedDepartments as it is clicked, so the selection already holds if
     * the dialog is closed without submit. Select-all clears the selection and then adds every
     * department when checked, so unchecking it empties the selection. Submit only updates the
     * button text; three chosen gives 3 Department(s) selected.
     */
    private void addDepatmentDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.selectmultipleitems);
        final CheckBox chkSelectAll = (CheckBox) dialog.findViewById(R.id.chkselectall);
        final LinearLayout llDepartment;
        llDepartment = (LinearLayout) dialog.findViewById(R.id.llstudent);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv1);
        tvTitle.setText("School Department");
        setDepLayout(llDepartment);

        chkSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedDepartments.clear();
                if (chkSelectAll.isChecked()) {
                    for (int i = 0; i < listOfDepartments.size(); i++) {
                        HashMap<String, String> map = listOfDepartments.get(i);
                        selectedDepartments.add(map.get("School_Department_Identifier"));
                    }
                }
                setDepLayout(llDepartment);
            }
        });

        dialog.findViewById(R.id.btnsubmit).setOnClickListener(view -> {
            if (selectedDepartments.size() > 0) {
                btnDepartment.setText(selectedDepartments.size() + " Department(s) selected");
            } else {
                btnDepartment.setText("Add Department");
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * One checkbox per department, checked when its identifier is in selectedDepartments. Adding
     * skips an identifier already present. remove is given a String, so it removes by value rather
     * than by index.
     */
    private void setDepLayout(LinearLayout llDepartment) {
        llDepartment.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfDepartments.size(); i++) {
            View v = mInflater.inflate(R.layout.rowselectstudent, llDepartment, false);
            final CheckBox chkBox = (CheckBox) v.findViewById(R.id.checkbox);
            HashMap<String, String> map = listOfDepartments.get(i);
            chkBox.setText(getText(map.get("School_Department_Name")));
            if (selectedDepartments.contains(String.valueOf(map.get("School_Department_Identifier")))) {
                chkBox.setChecked(true);
            } else {
                chkBox.setChecked(false);
            }
            chkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view1) {
                    int pos = (Integer) view1.getTag();
                    HashMap<String, String> map = listOfDepartments.get(pos);
                    if (chkBox.isChecked()) {
                        if (!selectedDepartments.contains(String.valueOf(map.get("School_Department_Identifier")))) {
                            selectedDepartments.add(String.valueOf(map.get("School_Department_Identifier")));
                        }
                    } else {
                        selectedDepartments.remove(String.valueOf(map.get("School_Department_Identifier")));
                    }
                }
            });
            v.setTag(i);
            chkBox.setTag(i);
            llDepartment.addView(v);
        }
    }

    /**
     * Reads every field from the views at call time and builds the request body. A section's
     * fields are read only under its flag, because its EditText fields are bound only after that
     * section has been shown. Any exception while building ends in the outer catch, which shows a
     * toast and posts nothing.
     */
    private void submitWebService() {

        String fName = etFname.getText().toString().trim();
        String mName = etMname.getText().toString().trim();
        String lName = etLname.getText().toString().trim();
        String mobileNo1 = etMobileNo1.getText().toString().trim();
        String mobileNo2 = etMobileNo2.getText().toString().trim();
        String mobileNo3 = etMobileNo3.getText().toString().trim();
        String emailAddress1 = etEmailAddress1.getText().toString().trim();
        String emailAddress2 = etEmailAddress2.getText().toString().trim();
        String emailAddress3 = etEmailAddress3.getText().toString().trim();
        String gender = spnGender.getText().toString().trim();
        String dob = etDOB.getText().toString().trim();
        String edate = etEdate.getText().toString().trim();
        String employeeId = etEmployeeId.getText().toString().trim();
        String jobTitle = etJobTitle.getText().toString().trim();
        String arrivalTime = etArrivalTime.getText().toString().trim();

        String addh1 = "", addh2 = "", city = "", country = "", stateh1 = "", distt = "", digitalAddress = "";
        String fNamenk = "", mNamenk = "", lNamenk = "", mobileNo1nk = "", mobileNo2nk = "", mobileNo3nk = "", emailAddress1nk = "";

        String fNameec = "", mNameec = "", lNameec = "", mobileNo1ec = "", mobileNo2ec = "", mobileNo3ec = "", emailAddress1ec = "";

        if (isAddCheck) {
            addh1 = etAddressLine1.getText().toString().trim();
            addh2 = etAddressLine2.getText().toString().trim();
            city = etCity.getText().toString().trim();
            country = etCountry.getText().toString().trim();
            stateh1 = etState.getText().toString().trim();
            distt = etDistrict.getText().toString().trim();
            digitalAddress = etDigitalAddress.getText().toString().trim();

        }

        if (isNkChecked) {
            fNamenk = etNkFname.getText().toString().trim();
            mNamenk = etNkMname.getText().toString().trim();
            lNamenk = etNkLname.getText().toString().trim();
            mobileNo1nk = etNkMobileNo1.getText().toString().trim();
            mobileNo2nk = etNkMobileNo2.getText().toString().trim();
            mobileNo3nk = etNkMobileNo3.getText().toString().trim();
            emailAddress1nk = etNkEmailAddress1.getText().toString().trim();
        }


        if (isECChecked) {
            fNameec = eteCFname.getText().toString().trim();
            mNameec = eteCMname.getText().toString().trim();
            lNameec = eteCLname.getText().toString().trim();
            mobileNo1ec = eteCMobileNo1.getText().toString().trim();
            mobileNo2ec = eteCMobileNo2.getText().toString().trim();
            mobileNo3ec = eteCMobileNo3.getText().toString().trim();
            emailAddress1ec = eteCEmailAddress1.getText().toString().trim();
        }

        try {

            // A country code is prepended only when the number is non-empty and the country text
            // is an exact list entry. Example: 5551234 with the country at index 2 of
            // listofCountryName1 becomes listofCountryCode1.get(2) followed by 5551234. Otherwise
            // the number is sent as typed.
            if (mobileNo1.length() > 0 && listofCountryName1.indexOf(spnMobileNo1.getText().toString()) > -1) {
                mobileNo1 = listofCountryCode1.get(listofCountryName1.indexOf(spnMobileNo1.getText().toString())) + mobileNo1;
            }
            if (mobileNo2.length() > 0 && listofCountryName1.indexOf(spnMobileNo2.getText().toString()) > -1) {
                mobileNo2 = listofCountryCode1.get(listofCountryName1.indexOf(spnMobileNo2.getText().toString())) + mobileNo2;
            }
            if (mobileNo3.length() > 0 && listofCountryName1.indexOf(spnMobileNo3.getText().toString()) > -1) {
                mobileNo3 = listofCountryCode1.get(listofCountryName1.indexOf(spnMobileNo3.getText().toString())) + mobileNo3;
            }

            JSONObject json = new JSONObject();
            JSONObject personJson = new JSONObject();

            // The key names, spellings included, are reused below when staffEnrollMap copies
            // values back out of personJson. Renaming a key here without changing the matching
            // getString makes that lookup throw.
            personJson.put("Title", spnTitle.getText().toString().trim());
            personJson.put("Frist_Name", fName);
            personJson.put("Middle_Name", mName);
            personJson.put("Last_Name", lName);
            personJson.put("Mobile_Phone_Number_1", mobileNo1);
            personJson.put("Mobile_Phone_Number_2", mobileNo2);
            personJson.put("Mobile_Phone_Number_3", mobileNo3);
            personJson.put("Gender", gender);
            // Marital fields are added only when that section is checked, read from the views
            // bound by setMariInfo. The child count is sent as text, not as a number.
            if (isMariInfoChecked) {
                personJson.put("Marital_Status", spnMaritalStatus.getText().toString());
                personJson.put("Number_Of_Children", etNumberOfChildren.getText().toString());
            }
            personJson.put("Email_Address_1", emailAddress1);
            personJson.put("Email_Address_2", emailAddress2);
            personJson.put("Email_Address_3", emailAddress3);
            // Dates are held in display form and converted by Utils.getFormatDateAPI before
            // posting; Employment_Date below gets the same treatment.
            personJson.put("Date_Of_Birth", Utils.getFormatDateAPI(dob));

            json.put("Person_Details", personJson);

            // NextOfKin
            if (isNkChecked) {
                JSONObject nkJson = new JSONObject();
                // Next-of-kin numbers follow the same country-prefix rule as the main numbers,
                // using that section's own country fields.
                if (mobileNo1nk.length() > 0 && listofCountryName1.indexOf(spnNkMobileNo1.getText().toString()) > -1) {
                    mobileNo1nk = listofCountryCode1.get(listofCountryName1.indexOf(spnNkMobileNo1.getText().toString())) + mobileNo1nk;
                }
                if (mobileNo2nk.length() > 0 && listofCountryName1.indexOf(spnNkMobileNo2.getText().toString()) > -1) {
                    mobileNo2nk = listofCountryCode1.get(listofCountryName1.indexOf(spnNkMobileNo2.getText().toString())) + mobileNo2nk;
                }
                if (mobileNo3nk.length() > 0 && listofCountryName1.indexOf(spnNkMobileNo3.getText().toString()) > -1) {
                    mobileNo3nk = listofCountryCode1.get(listofCountryName1.indexOf(spnNkMobileNo3.getText().toString())) + mobileNo3nk;
                }

                nkJson.put("Title", spnNkTitle.getText().toString().trim());
                nkJson.put("Frist_Name", fNamenk);
                nkJson.put("Middle_Name", mNamenk);
                nkJson.put("Last_Name", lNamenk);
                nkJson.put("Mobile_Phone_Number_1", mobileNo1nk);
                nkJson.put("Mobile_Phone_Number_2", mobileNo2nk);
                nkJson.put("Mobile_Phone_Number_3", mobileNo3nk);
                nkJson.put("Gender", spnNkGender.getText().toString());
                nkJson.put("Email_Address_1", emailAddress1nk);
                // The relationship id comes from the relation lookup in getData. Integer.valueOf
                // throws NumberFormatException for a null or non-numeric value, and the outer
                // catch shows a message instead, so no request is posted.
                nkJson.put("Relationship_Type_Identifier", Integer.valueOf(mapNk.get("id")));

                json.put("Next_of_Kin", nkJson);
            }


            // EmergencyContact
            if (isECChecked) {
                JSONObject ecJson = new JSONObject();

                if (mobileNo1ec.length() > 0 && listofCountryName1.indexOf(spnEcMobileNo1.getText().toString()) > -1) {
                    mobileNo1ec = listofCountryCode1.get(listofCountryName1.indexOf(spnEcMobileNo1.getText().toString())) + mobileNo1ec;
                }
                if (mobileNo2ec.length() > 0 && listofCountryName1.indexOf(spnEcMobileNo2.getText().toString()) > -1) {
                    mobileNo2ec = listofCountryCode1.get(listofCountryName1.indexOf(spnEcMobileNo2.getText().toString())) + mobileNo2ec;
                }
                if (mobileNo3ec.length() > 0 && listofCountryName1.indexOf(spnEcMobileNo3.getText().toString()) > -1) {
                    mobileNo3ec = listofCountryCode1.get(listofCountryName1.indexOf(spnEcMobileNo3.getText().toString())) + mobileNo3ec;
                }

                ecJson.put("Title", spnEcTitle.getText().toString().trim());
                ecJson.put("Frist_Name", fNameec);
                ecJson.put("Middle_Name", mNameec);
                ecJson.put("Last_Name", lNameec);
                ecJson.put("Mobile_Phone_Number_1", mobileNo1ec);
                ecJson.put("Mobile_Phone_Number_2", mobileNo2ec);
                ecJson.put("Mobile_Phone_Number_3", mobileNo3ec);
                ecJson.put("Gender", spnEcGender.getText().toString());
                ecJson.put("Email_Address_1", emailAddress1ec);
                ecJson.put("Relationship_Type_Identifier", Integer.valueOf(mapEc.get("id")));
                json.put("Emergency_Contact", ecJson);
            }

            if (isAddCheck) {
                JSONObject addJson = new JSONObject();
                addJson.put("Address_Line_1", addh1);
                addJson.put("Address_Line_2", addh2);
                addJson.put("City", city);
                addJson.put("Country", country);
                addJson.put("State_Provice_Region", stateh1);
                addJson.put("District", distt);
                addJson.put("Digital_Address", digitalAddress);

                json.put("Address", addJson);
            }

            json.put("Employment_Date", Utils.getFormatDateAPI(edate));

            // The employee id is left out entirely when blank, unlike the empty strings sent for
            // unused phone and email slots.
            if (employeeId.length() > 0) {
                json.put("School_Generated_Identifier", employeeId);
            }

            json.put("School_Identifier", pref.getSchoolId());
            json.put("Status", "Active");

            // Identifiers are stored as strings but sent as numbers. Integer.parseInt throws for a
            // non-numeric one, which ends in the outer catch. Each department goes out with an
            // Active status.
            if (selectedDepartments.size() > 0) {
                JSONArray jsd = new JSONArray();
                for (String id : selectedDepartments) {
                    JSONObject js = new JSONObject();
                    js.put("School_Department_Identifier", Integer.parseInt(id));
                    js.put("Employee_Department_Status", "Active");
                    jsd.put(js);
                }
                json.put("School_Departments", jsd);
            }

            json.put("Pension_Status", spnPensionStatus.getText().toString().trim());

            // A blank job title is sent as a single space rather than as an empty string.
            if (jobTitle.length() <= 0) {
                json.put("Human_Resources_Title", " ");
            } else {
                json.put("Human_Resources_Title", jobTitle);
            }


            json.put("Created_By", pref.getName());
            json.put("Updated_By", pref.getName());

            //set the staff Image to base64 format
            json.put("Staff_Image", imagebase64format);
            // Arrival time is included only when typed, in the form that Utils.validateTime2
            // accepted on the employment pane.
            if (arrivalTime.length() > 0) {
                json.put("Arrival_Time", arrivalTime);
            }

            // Duplicates from two spinner rows set to the same branch are sent once, because items
            // records each identifier already seen. Example: 4, 7, 4 becomes 4, 7.
            if (selectedBranch.size() > 0) {
                JSONArray branches = new JSONArray();
                List<String> items = new ArrayList<>();
                for (String sub : selectedBranch) {
                    if (!items.contains(sub)) {
                        branches.put(Integer.valueOf(sub));
                    }
                    items.add(sub);
                }
                json.put("Branch_Identifier", branches);
            }
            hideSoftKeyboard();

            // The login step gets the values as sent, read back from personJson, so it sees the
            // prefixed mobile number and the converted birth date rather than the raw field text.
            staffEnrollMap.put("Frist_Name", personJson.getString("Frist_Name"));
            staffEnrollMap.put("Middle_Name", personJson.getString("Middle_Name"));
            staffEnrollMap.put("Last_Name", personJson.getString("Last_Name"));
            staffEnrollMap.put("Mobile_Phone_Number_1", personJson.getString("Mobile_Phone_Number_1"));
            staffEnrollMap.put("Email_Address_1", personJson.getString("Email_Address_1"));
            staffEnrollMap.put("Date_Of_Birth", personJson.getString("Date_Of_Birth"));
            staffEnrollMap.put("Gender", personJson.getString("Gender"));


            Map<String, String> params = new HashMap<String, String>();
            // The Teacher section of EmployeeSetupFragment holds this wizard under the tag "teacher".
            final String idKey = "teacher".equals(getTag()) ? "Teacher_Identifier" : "Staff_Identifier";
            params.put("url", Constant.URL + ("teacher".equals(getTag()) ? "teacher" : "staff"));
            params.put("body", json.toString());
            // The POST is sent with the progress dialog enabled. As with the lookups in getData,
            // its callbacks check isAdded before touching the activity.
            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, "Please wait...", new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    if (!isAdded()) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only a response carrying Staff_Identifier (Teacher_Identifier for a
                        // teacher) counts as success. Any other JSON, or text that is not JSON, is
                        // shown through displayErrorAlert.
                        if (jsonObject.has(idKey)) {
                            // The new identifier is added to staffEnrollMap, and
                            // LoginFragment.getEmployee is called with the school id before the
                            // follow-up question is shown.
                            staffEnrollMap.put(idKey, jsonObject.getString(idKey));
                            LoginFragment.getEmployee(pref.getSchoolId(), getActivity(), pref);

                            // Yes hands staffEnrollMap to CreateStaffTeacherLogin through its
                            // static enrollMap field and opens that fragment through
                            // mCommitCallback. No pops this fragment off the back stack.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.create_new_staff);
                            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    CreateStaffTeacherLogin teacherEnroll = new CreateStaffTeacherLogin();
                                    CreateStaffTeacherLogin.enrollMap = staffEnrollMap;
                                    mCommitCallback.onFragmentCommit(teacherEnroll, true);
                                }
                            });

                            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    getActivity().getSupportFragmentManager().popBackStack();

                                }
                            });

                            builder.create().show();

                        } else {
                            displayErrorAlert(response);
                        }
                    } catch (Exception e) {
                        // Reached when the reply is not valid JSON; the raw reply text is shown.
                        displayErrorAlert(response);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String response) {
                    if (isAdded()) {
                        displayErrorAlert(response);
                    }
                }
            });

        } catch (Exception e) {
            // Nothing has been sent when this runs, and the typed values stay in place, so the
            // user can submit again.
            e.printStackTrace();
            Utils.showToast(getActivity(), "Unable to submit the details. Please try again.");
        }
    }

    /**
     * Offers camera, gallery or cancel, matching the tapped item by its label string. The camera
     * path needs storage write permission; without it the permission is requested and nothing else
     * happens, so the user must pick again after granting it. Request code 101 marks a camera
     * result and 102 a gallery result in onActivityResult.
     */
    private void selectImage() {
        final CharSequence[] options = {getString(R.string.takephoto), getString(R.string.select_gallery), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.addphoto));
        builder.setItems(options,
                (dialog, which) -> {
                    if (options[which].equals(getString(R.string.takephoto))) {
                        values.put(MediaStore.Images.Media.TITLE, "Camera_Example.jpg");
                        values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
                        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // imageUri receives the uri of a new MediaStore row holding the title
                            // and description set above. The photo itself is taken from the
                            // result's data in onActivityResult.
                            imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 101);
                        } else {
                            EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_memory), REQUEST_WRITE_EXTERNAL_MEMORY, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    } else if (options[which].equals(getString(R.string.select_gallery))) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 102);
                    } else if (options[which].equals(getString(R.string.cancel))) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Turns a camera or gallery result into a uri, shows it in imgpic, and stores the loaded image
     * as base64 once loading completes. A cancelled pick, or a result without data, leaves uri
     * null and ends in the fail_image toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = null;
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The camera result carries a bitmap in the data extra. It is saved into
                    // MediaStore through insertImage, and the returned string becomes the uri
                    // handled below.
                    Bitmap photo = (Bitmap) data.getExtras().get("data");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);


                    uri = Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), photo, "title", null));
                }
            }
        } else if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    uri = data.getData();
                }
            }
        }
        if (uri != null) {
            // Before KitKat, the file path is read from the DATA column of the uri's row and
            // loaded as a file; any failure in the query or the cast shows fail_image.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                try {
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    ((MainActivity) getActivity()).imageLoader.displayImage("file://" + picturePath, imgpic, ((MainActivity) getActivity()).options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // Encoding happens only when the image loader finishes, after this
                            // method has returned, so a submit made before then sends the earlier
                            // imagebase64format.
                            imagebase64format = Constant.encodeTobase64(Constant.getImageResize(bitmap));
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });

                    cursor.close();

                } catch (Exception e) {
                    Utils.showToast(getActivity(), getString(R.string.fail_image));
                }
            } else {
                if (requestCode == 102) {
                    // Resolving a gallery uri to a file path needs storage permission. Without it,
                    // the request is made and the image is shown from the content uri instead.
                    if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        picturePath = getKitkatMediaPath(getActivity(), uri);
                    } else {
                        picturePath = null;
                        EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_memory),
                                REQUEST_WRITE_EXTERNAL_MEMORY, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                } else if (requestCode == 101) {
                    // For a camera result, the uri is decoded into a bitmap and written as a JPEG
                    // at quality 90 to a new file from Constant.getOutputMediaFile, whose path
                    // becomes picturePath. I/O errors here are only printed.
                    try {
                        ParcelFileDescriptor parcelFileDescriptor =
                                getActivity().getContentResolver().openFileDescriptor(uri, "r");
                        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                        parcelFileDescriptor.close();

                        File mediaFile = Constant.getOutputMediaFile(1);
                        picturePath = mediaFile.getPath();
                        try {
                            FileOutputStream out = new FileOutputStream(mediaFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            out.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                ((MainActivity) getActivity()).imageLoader.displayImage(picturePath != null ? "file://" + picturePath : uri.toString(), imgpic, ((MainActivity) getActivity()).options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // As in the pre-KitKat branch, the resized bitmap is encoded only once
                        // loading completes. picturePath is loaded as a file when set; otherwise
                        // the content uri is loaded directly.
                        imagebase64format = Constant.encodeTobase64(Constant.getImageResize(bitmap));
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }
        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_image));
        }
    }

    /**
     * Resolves a picked uri to a file path where it can and returns null where it cannot. Document
     * uris are split by provider: primary external storage maps to a path under the external
     * storage directory, downloads are looked up by numeric id, and media documents by type and
     * id. Other content uris go through Constant.getDataColumn, and file uris return their path.
     */
    @SuppressLint("NewApi")
    public static String getKitkatMediaPath(Context c, Uri queryUri) {

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        Uri uri = null;

//        DocumentsContract defines the contract between a documents provider and the platform.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(c, queryUri)) {
            // A document id has the form type:rest. Only the primary volume is resolved here; any
            // other volume falls through to the final null.
            if (Constant.isExternalStorageDocument(queryUri)) {
                String docId = DocumentsContract.getDocumentId(queryUri);
                String[] split = docId.split(":");

                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (Constant.isDownloadsDocument(queryUri)) {
                String id = DocumentsContract.getDocumentId(queryUri);
                try {
                    // A non-numeric download id makes Long.valueOf throw, and null is returned
                    // instead of a path.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                    return Constant.getDataColumn(c, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (Constant.isMediaDocument(queryUri)) {
                // The prefix before the colon picks the MediaStore table, and the part after it is
                // matched against _ID. Example: image:42 queries the images table with _ID equal
                // to 42. A prefix other than image, video or audio leaves uri null for the query.
                String docId = DocumentsContract.getDocumentId(queryUri);
                String[] split = docId.split(":");
                String type = split[0];

                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = {split[1]};
                return Constant.getDataColumn(c, uri, selection, selectionArgs);
            }
        } else {
            if ("content".equalsIgnoreCase(queryUri.getScheme())) {
                // When Constant.isGooglePhotosUri matches, the last path segment is returned as it
                // stands, without a query.
                if (Constant.isGooglePhotosUri(queryUri))
                    return queryUri.getLastPathSegment();
                return Constant.getDataColumn(c, queryUri, null, null);
            } else if ("file".equalsIgnoreCase(queryUri.getScheme()))
                return queryUri.getPath();
        }
        // Reached for a non-primary storage document, a document from any other provider, or a
        // scheme other than content and file.
        return null;
    }
}
