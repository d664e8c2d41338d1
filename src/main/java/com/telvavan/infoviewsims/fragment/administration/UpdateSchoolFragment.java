/*
 * Edits the signed-in school's profile: onCreate starts a GET for the school record, initUI binds
 * the form and its spinners, and chkResponse copies the first record of the reply into those
 * views. The logo (camera or gallery), map location and date of birth come back through
 * onActivityResult, a date picker and the permission callbacks. sendDataServer turns the form back
 * into nested JSON and sends it with PUT. A separate dialog pages through the school's bank and
 * mobile-money accounts in listOfBankAccounts, tracked by trackPosition. submitBankAccounts then
 * updates the stored accounts with PUT and creates the unsaved ones with POST.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.activity.MapviewActivity;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.financial.FinancialAccountDetails;
import com.telvavan.infoviewsims.model.School;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.ImageUtility;
import com.telvavan.infoviewsims.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so that storage permission results forwarded from
 * onRequestPermissionsResult come back to onPermissionsGranted or onPermissionsDenied, which
 * relaunch the camera or gallery.
 */
public class UpdateSchoolFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    private View view;
    /**
     * The account fields from etBank onward live in the bank dialog and are bound only in
     * bankDetailsDialog, so they are null until that dialog is built; loadBankAccount writes to
     * them and must not run earlier.
     */
    private EditText etSchoolName, etMainPhoneNumber, etWeb, etTotalClassrooms, etTotalStudents, etLicenceNumber,
            etSchoolEmailAddress, etSchoolPhoneNumber, etFname, etMname, etLname, etMobileno1, etMobileno2, etMobileno3, etEmailAddress1,
            etDOB, etAddressLine1, etAddressLine2, etCity, etState, etDistrict, etCountry, etSchoolShortCode,
            etBank, etAccountName, etAccountNumber, etAccountType, etAccountSwiftNumber, etBankBranch, etAccountBalance,
            etMobileNetwork, etMobileNumber, etMMAccountBalance;
    /**
     * imgSchoolLogo is bound in initUI, while imgBack and imgNext belong to the bank dialog and
     * are rebound each time bankDetailsDialog builds a new one.
     */
    private ImageView imgSchoolLogo,imgBack,imgNext;
    private TextView tvLocation,tvNewAccount,tvBank,tvAccountName,tvAccountNumber,tvAccountType;
    /**
     * spAccountType is the dialog's type selector: position 1 is treated as a bank account and
     * position 2 as mobile money, and position 0 counts as no choice.
     */
    private Spinner spSchoolType, spMobileMainNo, spEducationType, spMobileNo1, spGender, spMobileNo2, spMobileNo3, spSchoolNo, spAccountType;
    /**
     * ll6 is shown while paging through existing accounts and ll7 while entering a new one; llbank
     * and llmm are swapped by the account type spinner.
     */
    private LinearLayout ll6, ll7, llbank, llmm;
    private Button btnAdd, btnCancel,btnSubmit2;
    private UserPreference pref;
    /**
     * picturePath is the local file that the logo image loader reads in onActivityResult;
     * strAccountType holds the account type labels, whose first entry doubles as the prompt toast
     * when no type is chosen.
     */
    private String picturePath, strAccountType[];
    /**
     * Request codes 17 and 23 mark the camera and gallery storage permission requests so
     * onPermissionsGranted knows which picker to relaunch; schoolId receives the parsed
     * School_Identifier from the server record.
     */
    private int REQUEST_WRITE_EXTERNAL_MEMORY = 17,REQUEST_WRITE_EXTERNAL_MEMORY_2 = 23,schoolId=0;
    /**
     * Set to the MediaStore row inserted just before the camera is launched.
     */
    private Uri imageUri = null;
    /**
     * Set asynchronously by the account request callbacks in submitBankAccounts, after that method
     * has already returned.
     */
    private boolean returnValue;
    /**
     * Base64 logo sent as School_Logo; it starts with the server's logo from chkResponse and is
     * replaced only when a newly chosen image finishes loading, so an untouched logo is sent back
     * unchanged.
     */
    private String imagebase64format = "";
    /**
     * Sorted education levels; the same list feeds the spinner adapter and the index lookup in
     * chkResponse, so a list position means the same entry in both places.
     */
    private List<String> listEduLevel = new ArrayList<>();
    /**
     * One JSON object per account; an object whose Mobile_Money_Number is null or absent is
     * treated as a bank account, and one without School_Bank_Account_Identifier has not yet been
     * stored on the server.
     */
    private ArrayList<JSONObject> listOfBankAccounts = new ArrayList<>();
    /**
     * Rebuilt by each submitBankAccounts call from the accounts that lack a server identifier.
     */
    private ArrayList<JSONObject> listOfNewBankAccounts = new ArrayList<>();


    /**
     * Title and description for the MediaStore row made for a camera shot; filled in selectImage
     * and reused by onPermissionsGranted when the camera is relaunched after a permission grant.
     */
    ContentValues values = new ContentValues();
    /**
     * Index into listOfBankAccounts of the account currently shown in the dialog; loadBankAccount
     * sets it and the dialog's submit button writes edits back to that entry.
     */
    private int trackPosition;

    /**
     * Attaches the bundle as the fragment's arguments, which Android keeps when it recreates the
     * fragment.
     */
    public static UpdateSchoolFragment newInstance(Bundle bundle) {
        UpdateSchoolFragment fragment = new UpdateSchoolFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // Load the school profile from the server
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pref must exist before getSchoolData, because the request URL is built from
        // pref.getSchoolId().
        pref = new UserPreference(getActivity());
        // The request starts before onCreateView, and its handler chkResponse fills views that
        // only initUI assigns.
        getSchoolData();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view kept from an earlier onCreateView is returned as is when setView gives a non-null
        // result; initUI is then skipped, so listeners and adapters are not attached twice.
        if (setView(view) != null) {
            return view;
        } else {
            view = inflater.inflate(R.layout.updateschool, container, false);
        }
        initUI(view);
        return view;
    }

    /**
     * Binds every form widget, fills the spinners from string arrays and the shared country lists,
     * and wires the date, bank, logo, submit and map buttons.
     */
    @SuppressWarnings({"deprecation", "Convert2Lambda"})
    private void initUI(View view) {
        spEducationType = view.findViewById(R.id.speducationtype);
        spSchoolType = view.findViewById(R.id.spschooltype);
        spGender = view.findViewById(R.id.spgender);
        spMobileMainNo = view.findViewById(R.id.spmobilenomain);
        spMobileNo1 = view.findViewById(R.id.spmobileno1);
        spMobileNo2 = view.findViewById(R.id.spgmobileno1);
        spMobileNo3 = view.findViewById(R.id.spgmobileno2);
        spSchoolNo = view.findViewById(R.id.spschoolno);

        ArrayAdapter<String> eduAdap2 = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.higesteducationlevel));
        eduAdap2.setDropDownViewResource(R.layout.spinner_item);
        // Arrays.asList gives a fixed-size list, and sorting it in place is allowed. The
        // comparator is plain case-sensitive String order, so uppercase entries come before
        // lowercase ones and positions no longer follow the resource order. sendDataServer treats
        // position 0 of this sorted list as no selection.
        listEduLevel = Arrays.asList(getResources().getStringArray(R.array.higesteducationlevel));
        Collections.sort(listEduLevel, new Comparator<String>() {
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });
        spEducationType.setAdapter(spinnerAdap2(listEduLevel));


        ArrayAdapter<String> eduAdap = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.schooltype));
        eduAdap.setDropDownViewResource(R.layout.spinner_item);
        spSchoolType.setAdapter(eduAdap);

        ArrayAdapter<String> genderAdap = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.genders));
        genderAdap.setDropDownViewResource(R.layout.spinner_item);
        spGender.setAdapter(genderAdap);

        // One country adapter serves all five phone spinners; sendDataServer reads
        // listofCountryCode at the same position that is selected here, so the name list and the
        // code list must line up index by index.
        ArrayAdapter<String> countrycodeAdap = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, listofCountryName);
        countrycodeAdap.setDropDownViewResource(R.layout.spinner_item);
        // Loaded here but used by bankDetailsDialog, so the dialog relies on initUI having run
        // first.
        strAccountType = getResources().getStringArray(R.array.accounttype);
        spMobileMainNo.setAdapter(countrycodeAdap);
        spMobileNo1.setAdapter(countrycodeAdap);
        spMobileNo2.setAdapter(countrycodeAdap);
        spMobileNo3.setAdapter(countrycodeAdap);
        spSchoolNo.setAdapter(countrycodeAdap);


        etSchoolName = view.findViewById(R.id.etschoolname);
        etWeb = view.findViewById(R.id.etwebsite);
        etMainPhoneNumber = view.findViewById(R.id.etmainphonenumber);
        etTotalClassrooms = view.findViewById(R.id.ettotalclassrooms);
        etTotalStudents = view.findViewById(R.id.ettotalstudentpopulation);
        etLicenceNumber = view.findViewById(R.id.etlicencenumber);

        etSchoolEmailAddress = view.findViewById(R.id.etschoolemailaddress);
        etSchoolPhoneNumber = view.findViewById(R.id.etschoolphonenumber);

        etFname = view.findViewById(R.id.etfname);
        etMname = view.findViewById(R.id.etmname);
        etLname = view.findViewById(R.id.etlname);
        etMobileno1 = view.findViewById(R.id.etmobileno1);
        etMobileno2 = view.findViewById(R.id.etmobileno2);
        etMobileno3 = view.findViewById(R.id.etmobileno3);
        etEmailAddress1 = view.findViewById(R.id.etemailaddress1);

        etDOB = view.findViewById(R.id.etdob);
        etAddressLine1 = view.findViewById(R.id.etaddressline1);
        etAddressLine2 = view.findViewById(R.id.etaddressline2);
        etCity = view.findViewById(R.id.etcity);
        etState = view.findViewById(R.id.etstateregion);
        etDistrict = view.findViewById(R.id.etdistrict);
        etCountry = view.findViewById(R.id.etcountry);

        etSchoolShortCode = view.findViewById(R.id.etschoolshortcode);

        tvLocation = view.findViewById(R.id.tvlocation);
        imgSchoolLogo = view.findViewById(R.id.imgschoollogo);


        view.findViewById(R.id.imgdob).setOnClickListener(mShowDatePicker);
        view.findViewById(R.id.btnbank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the financial account screen is gated on the stored school financial
                // account permission; without it only a message is shown.
                if (pref.getPERMISSION_SCHOOLFINANCIALACCOUNT()) {
                    FinancialAccountDetails financialAccountDetails = new FinancialAccountDetails();
                    mCommitCallback.onFragmentCommit(financialAccountDetails, true);
                } else {
                    displayMessage(getString(R.string.permissionmsg));
                }

            }
        });
        view.findViewById(R.id.btnchangelogo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendDataServer();
            }
        });
        view.findViewById(R.id.btngps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty School is passed to the map screen with navUtils 0; the chosen
                // coordinates come back under request code 202 and are handled in
                // onActivityResult.
                School school = new School();
                Intent intent = new Intent(getActivity(), MapviewActivity.class);
                intent.putExtra(getString(R.string.schoolcontacts), school);
                intent.putExtra("navUtils", 0);
                startActivityForResult(intent, 202);
            }
        });
        setTitle(getString(R.string.schoolprofile));
    }

    /**
     * Fetches the profile for the stored school id with a GET and passes the body to chkResponse;
     * on failure nothing happens and the form keeps its empty fields.
     */
    private void getSchoolData() {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school?school_id=" + pref.getSchoolId());
        ParseController parseController = new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                chkResponse(result);
            }

            @Override
            public void onFailed(String result) { }
        });
    }

    /**
     * Rebuilds listOfBankAccounts from the server's JSON array and then opens the dialog. A parse
     * error leaves the accounts read before it, and a failed request opens the dialog without
     * clearing the list, so it still holds any earlier contents.
     */
    private void getBankAccounts() {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school/school_bank_account?school_id=" + pref.getSchoolId());
        ParseController parseController = new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                listOfBankAccounts.clear();
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        listOfBankAccounts.add(jsonArray.getJSONObject(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bankDetailsDialog();
            }

            @Override
            public void onFailed(String result) {
                bankDetailsDialog();

            }
        });
    }

    /**
     * Reads only the first object of the reply array. Each getString throws JSONException when its
     * key is missing, which ends the whole method, so every field after the missing key keeps its
     * old text. For example, a record without Website fills only School_Name.
     */
    private void chkResponse(String result) {
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(result);
            JSONObject jobj = jsonArray.getJSONObject(0);
            // Parsed before any field is set, so a non-numeric identifier leaves the entire form
            // unfilled.
            schoolId  = Integer.parseInt(jobj.getString("School_Identifier"));

            etSchoolName.setText(getText(jobj.getString("School_Name")));
            etWeb.setText(getText(jobj.getString("Website")));
            etMainPhoneNumber.setText(getText(jobj.getString("Main_Phone_Number")));
            etTotalClassrooms.setText(getText(jobj.getString("Total_Classrooms")));
            etTotalStudents.setText(getText(jobj.getString("Student_Population")));

            etSchoolShortCode.setText(getText(jobj.getString("School_Code")));

            tvLocation.setText(getTextDesk(jobj.getString("Physical_Geographical_Location")));

            String educationlevel = jobj.getString("Education_Type");
            // Matches the server's text against the sorted list ignoring case; with no match the
            // spinner keeps its current selection.
            for (int i = 0; i < listEduLevel.size(); i++) {
                if (getText(educationlevel).equalsIgnoreCase(listEduLevel.get(i))) {
                    spEducationType.setSelection(i);
                    break;
                }
            }
            // On Android, getString on a JSON null returns the text "null", which is why that
            // literal is checked. Null maps to position 0, public to 1 and private to 2, and any
            // other value leaves the selection unchanged.
            String schooltype = jobj.getString("Public_Private_Category");
            if (schooltype == null || schooltype.equalsIgnoreCase("null")) {
                spSchoolType.setSelection(0);
            } else if (schooltype.equalsIgnoreCase("public")) {
                spSchoolType.setSelection(1);
            } else if (schooltype.equalsIgnoreCase("private")) {
                spSchoolType.setSelection(2);
            }
            etLicenceNumber.setText(getText(jobj.getString("License_Certificate__Number")));

            etSchoolEmailAddress.setText(getText(jobj.getString("School_Email")));
            etSchoolPhoneNumber.setText(getText(jobj.getString("School_Phone_Number")));

            etFname.setText(getText(jobj.getString("Frist_Name")));
            etMname.setText(getText(jobj.getString("Middle_Name")));
            etLname.setText(getText(jobj.getString("Last_Name")));

            etMobileno1.setText(getText(jobj.getString("Mobile_Phone_Number_1")));
            etMobileno2.setText(getText(jobj.getString("Mobile_Phone_Number_2")));
            etMobileno3.setText(getText(jobj.getString("Mobile_Phone_Number_3")));
            etEmailAddress1.setText(getText(jobj.getString("Email_Address_1")));

            etDOB.setText(Utils.getDateForAPP(jobj.getString("Date_Of_Birth")));

            etAddressLine1.setText(getText(jobj.getString("Address_Line_1")));
            if (jobj.has("Address_Line_2")) {
                etAddressLine2.setText(getText(jobj.getString("Address_Line_2")));
            }
            etCity.setText(getText(jobj.getString("City")));
            etState.setText(getText(jobj.getString("State_Provice_Region")));
            etCountry.setText(getText(jobj.getString("Country")));
            etDistrict.setText(getText(jobj.getString("District")));

            // The order here differs from the school type: male selects position 2 and female
            // position 1, matching the genders array as used by this code.
            String gender = jobj.getString("Gender");
            if (gender == null || gender.equalsIgnoreCase("null")) {
                spGender.setSelection(0);
            } else if (gender.equalsIgnoreCase("male")) {
                spGender.setSelection(2);
            } else if (gender.equalsIgnoreCase("female")) {
                spGender.setSelection(1);
            }

            // Kept as received so that an unchanged logo goes back in sendDataServer; a decoding
            // failure is caught below like any other error.
            imagebase64format = jobj.getString("School_Logo");
            Bitmap bm = Constant.decodeBase64(imagebase64format);
            imgSchoolLogo.setImageBitmap(bm);
            imgSchoolLogo.setBackgroundColor(Color.TRANSPARENT);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The item labels come from string resources, but the click handler compares them with the
     * English literals Take Photo, Choose from Gallery and Cancel, so a branch runs only when the
     * resource text equals its literal exactly.
     */
    private void selectImage() {
        final CharSequence[] items = {getString(R.string.takephoto), getString(R.string.select_gallery),
                getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.addphoto));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    // Filled before the permission check so the same values are ready when
                    // onPermissionsGranted relaunches the camera.
                    values.put(MediaStore.Images.Media.TITLE, "Camera_Example.jpg");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
                    // The capture intent has no output URI, so the camera returns only a small
                    // bitmap in the extras under data, which onActivityResult reads for request
                    // code 101.
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(Intent.createChooser(intent1, getString(R.string.select_picture)), 101);
                    } else {
                        // The result goes to onRequestPermissionsResult and then EasyPermissions;
                        // a grant for code 17 makes onPermissionsGranted start the camera again.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_MEMORY);
                    }
                } else if (items[item].equals("Choose from Gallery")) {
                    // Any content provider that returns an image may answer; the result arrives as
                    // a content Uri under request code 102.
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)),
                            102);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Handles three request codes: 202 is the map location, 101 the camera and 102 the gallery.
     * For the two image codes, a cancelled pick or any other code leaves selectedImage null and
     * ends in the failure toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri selectedImage = null;

        switch (requestCode) {
            case 202:
                if (data != null) {
                    // Missing extras default to 0, so the label then reads 0.0,0.0; for lat 6.5
                    // and lng 3.25 it shows 6.5,3.25.
                    Double lat = data.getDoubleExtra("lat", 0);
                    Double lng = data.getDoubleExtra("lng", 0);
                    tvLocation.setText(lat + "," + lng);
                }
                // A location result carries no image
                return;
            case 101:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // With read access, the thumbnail bitmap is stored in MediaStore through
                    // insertImage, and the returned content Uri becomes selectedImage for the
                    // steps below.
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                        String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "title", null);
                        selectedImage = Uri.parse(path);
                    } else {
                        // No image is produced on this path, so selectedImage stays null and the
                        // failure toast follows.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                    }
                }
                break;
            case 102:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    selectedImage = data.getData();
                }
                break;
        }

        if (selectedImage != null) {
            // Before API 19 the file path is read from the DATA column of the picked Uri; an empty
            // cursor makes getString throw, which is caught and shown as the failure toast.
            if (Build.VERSION.SDK_INT < 19) {
                try {
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor mCursor = getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    mCursor.moveToFirst();
                    // Save path for image uploading
                    picturePath = mCursor.getString(mCursor
                            .getColumnIndex(filePathColumn[0]));

                    ((MainActivity) getActivity()).imageLoader.displayImage("file://" + picturePath, imgSchoolLogo, ((MainActivity) getActivity()).options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        // The loader calls this once the file is decoded, so imagebase64format
                        // changes only then; a submit before it still sends the previous logo.
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            Bitmap bitmap = Constant.getImageResize(loadedImage);
                            imagebase64format = Constant.encodeTobase64(bitmap);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                    mCursor.close();
                } catch (Exception e) {
                    Utils.showToast(getActivity(), getString(R.string.fail_image));
                }
            } else {
                // From API 19 a gallery pick is turned into a file path through ImageUtility,
                // which this code does only with write permission. Without it, code 23 is
                // requested and picturePath keeps its previous value (null on first use) for the
                // display step below.
                if (requestCode == 102) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        picturePath = ImageUtility.getKitkatMediaPath(getActivity(),
                                selectedImage);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_MEMORY_2);
                    }
                } else if (requestCode == 101) {
                    try {
                        // For a camera shot, the full bitmap is decoded from the MediaStore row
                        // and written as a JPEG at quality 90 to a new file from
                        // Constant.getOutputMediaFile, so picturePath always points at a local
                        // copy.
                        ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(selectedImage, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        parcelFileDescriptor.close();

                        File pictureFile = Constant.getOutputMediaFile(1);
                        picturePath = pictureFile.getPath();
                        try {
                            FileOutputStream fos = new FileOutputStream(pictureFile);
                            // Compression has to happen before recycle, because a recycled bitmap
                            // can no longer be written out.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            fos.close();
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
                ((MainActivity) getActivity()).imageLoader.displayImage("file://" + picturePath, imgSchoolLogo, ((MainActivity) getActivity()).options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    // Same as the pre-19 path: the displayed image is resized and encoded into
                    // imagebase64format, which sendDataServer sends as School_Logo.
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Bitmap bitmap = Constant.getImageResize(loadedImage);
                        imagebase64format = Constant.encodeTobase64(bitmap);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            }
        } else {
            // Reached for a cancelled or failed pick from either image source.
            Utils.showToast(getActivity(), getString(R.string.fail_image));
        }
    }

    /**
     * Builds the school object with School_Address and Person_Of_Contact nested inside and sends
     * it with PUT. Any exception is caught at the end and nothing is sent. A classroom count that
     * is empty or not a number shows a message.
     */
    private void sendDataServer() {
        try {
            JSONObject jsonObject = new JSONObject();

            String mobileno = "";
            String web = etWeb.getText().toString().trim();

            jsonObject.put("School_Name", etSchoolName.getText().toString().trim());
            // An empty website leaves the Website key out of the body rather than sending an empty
            // string.
            if (web.length() > 0) {
                jsonObject.put("Website", web);
            }
            mobileno = etMainPhoneNumber.getText().toString().trim();
            // The country code is prefixed only when a number is typed and a spinner entry past
            // position 0 is chosen. For example, code +1 with number 5550100 becomes +15550100,
            // and an empty number is sent as an empty string.
            if (mobileno.length() > 0 && spMobileMainNo.getSelectedItemPosition() > 0) {
                mobileno = listofCountryCode.get(spMobileMainNo.getSelectedItemPosition()) + mobileno;
            }
            jsonObject.put("Main_Phone_Number", mobileno);

            // Parsed before anything is sent, so a bad count stops the update; the student
            // population goes out as raw text.
            jsonObject.put("Total_Classrooms", Integer.parseInt(etTotalClassrooms.getText().toString().trim()));

            jsonObject.put("Student_Population", etTotalStudents.getText().toString().trim());


            String edu = "";
            // Position 0 sends an empty Education_Type; any other position sends the label as
            // shown.
            if (spEducationType.getSelectedItemPosition() > 0) {
                edu = spEducationType.getSelectedItem().toString();
            }
            jsonObject.put("Education_Type", edu);

            // The label is sent as shown, including the entry at position 0.
            jsonObject.put("Public_Private_Category", spSchoolType.getSelectedItem().toString());

            jsonObject.put("Physical_Geographical_Location", tvLocation.getText().toString());

            jsonObject.put("License_Certificate__Number", etLicenceNumber.getText().toString().trim());

            // Every update marks the school Active.
            jsonObject.put("Status", "Active");

            jsonObject.put("School_Logo", imagebase64format);

            jsonObject.put("School_Email", etSchoolEmailAddress.getText().toString());
            jsonObject.put("School_Code", etSchoolShortCode.getText().toString());

            jsonObject.put("Updated_By", pref.getName());

            // The address fields go into a nested School_Address object, and the contact person
            // fields into Person_Of_Contact below.
            JSONObject jobj = new JSONObject();
            jobj.put("Address_Line_1", etAddressLine1.getText().toString().trim());
            jobj.put("Address_Line_2", etAddressLine2.getText().toString().trim());
            jobj.put("City", etCity.getText().toString().trim());
            jobj.put("Country", etCountry.getText().toString().trim());
            jobj.put("State_Provice_Region", etState.getText().toString().trim());
            jobj.put("District", etDistrict.getText().toString().trim());

            JSONObject PersonObj = new JSONObject();
            PersonObj.put("Frist_Name", etFname.getText().toString().trim());
            PersonObj.put("Middle_Name", etMname.getText().toString().trim());
            PersonObj.put("Last_Name", etLname.getText().toString().trim());

            // Each of the three numbers is added only when it is non-empty, so a blank number
            // omits its key instead of sending an empty value.
            String mobile1 = "", mobile2 = "", mobile3 = "";
            mobile1 = etMobileno1.getText().toString().trim();
            mobile2 = etMobileno2.getText().toString().trim();
            mobile3 = etMobileno3.getText().toString().trim();
            if (mobile1.length() > 0) {
                if (spMobileNo1.getSelectedItemPosition() > 0) {
                    mobile1 = listofCountryCode.get(spMobileNo1.getSelectedItemPosition()) + mobile1;
                }
                PersonObj.put("Mobile_Phone_Number_1", mobile1);
            }
            if (mobile2.length() > 0) {
                if (spMobileNo2.getSelectedItemPosition() > 0) {
                    mobile2 = listofCountryCode.get(spMobileNo2.getSelectedItemPosition()) + mobile2;
                }
                PersonObj.put("Mobile_Phone_Number_2", mobile2);
            }
            if (mobile3.length() > 0) {
                if (spMobileNo3.getSelectedItemPosition() > 0) {
                    mobile3 = listofCountryCode.get(spMobileNo3.getSelectedItemPosition()) + mobile3;
                }
                PersonObj.put("Mobile_Phone_Number_3", mobile3);
            }

            String schoolphone = etSchoolPhoneNumber.getText().toString().trim();
            if (schoolphone.length() > 0 && spSchoolNo.getSelectedItemPosition() > 0) {
                schoolphone = listofCountryCode.get(spSchoolNo.getSelectedItemPosition()) + schoolphone;

            }
            // The date check runs after the JSON is built but before any request, so an invalid
            // non-empty date cancels the update with only a toast. An empty date passes.
            String strDOB = etDOB.getText().toString();
            if (strDOB.length()>0 && !Utils.chkUIDateIsValid(strDOB)) {
                Utils.showToast(getActivity(),getString(R.string.datevaliderror));
                return;
            }
            // One school phone value fills both the school's School_Phone_Number and the contact's
            // Land_Phone_Number.
            jsonObject.put("School_Phone_Number", schoolphone);
            PersonObj.put("Land_Phone_Number", schoolphone);
            // The single email field fills all three contact email slots.
            PersonObj.put("Email_Address_1", etEmailAddress1.getText().toString().trim());
            PersonObj.put("Email_Address_2", etEmailAddress1.getText().toString().trim());
            PersonObj.put("Email_Address_3", etEmailAddress1.getText().toString().trim());
            PersonObj.put("Gender", spGender.getSelectedItem().toString().trim());
            // Converted from the on-screen date format to the API format, and this conversion also
            // runs when the date is empty.
            PersonObj.put("Date_Of_Birth", Utils.sendDateToApi(strDOB));
            jsonObject.put("School_Address", jobj);
            jsonObject.put("Person_Of_Contact", PersonObj);

            Map<String, String> map = new HashMap<>();
            // The whole profile goes as one JSON body in a PUT to school/{id}.
            map.put("url", Constant.URL + "school/" + pref.getSchoolId());
            map.put("body", jsonObject.toString());

            ParseController parseController = new ParseController(getActivity(),
                    ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    // Success is recognised only when the body is a JSON object whose status
                    // equals ok, ignoring case: an alert is shown and the fragment is popped. A
                    // reply with no status or another status does nothing, and a body that is not
                    // JSON goes to displayErrorAlert.
                    try {
                        JSONObject jsonObject1 = new JSONObject(result);
                        if (jsonObject1.has("status")) {
                            if (jsonObject1.getString("status").equalsIgnoreCase("ok")) {
                                Utils.showAlert(getActivity(), "Success", "School information updated successfully");
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        }
                    } catch (Exception e) {
                        displayErrorAlert(result);

                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);

                }
            });
        } catch (NumberFormatException e) {
            Utils.showToast(getActivity(), "Enter a valid total number of classrooms");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new dialog on each call and rebinds the dialog fields to its views, so earlier
     * dialogs' views are no longer referenced. The spinner locks the type for existing accounts,
     * and paging keeps each account's edits in listOfBankAccounts until submit.
     */
    private void bankDetailsDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.financialaccountdetails);
        dialog.setTitle(getString(R.string.bankaccount));

        etBank = dialog.findViewById(R.id.etbank);
        etAccountName = dialog.findViewById(R.id.etaccountname);
        etAccountType = dialog.findViewById(R.id.etaccounttype);
        etAccountNumber = dialog.findViewById(R.id.etaccountnumber);
        etAccountSwiftNumber = dialog.findViewById(R.id.etaccountswiftnumber);
        etMobileNetwork = dialog.findViewById(R.id.etmobilenetwork);
        etMobileNumber = dialog.findViewById(R.id.etmobileno);
        etAccountBalance = dialog.findViewById(R.id.etaccountbalance);
        etBankBranch = dialog.findViewById(R.id.etbranch);
        etMMAccountBalance = dialog.findViewById(R.id.etmobilemoneybalance);
        btnSubmit2 = dialog.findViewById(R.id.btnsubmit1);
        btnAdd = dialog.findViewById(R.id.btnadd);
        btnCancel = dialog.findViewById(R.id.btncancel);
        imgBack = dialog.findViewById(R.id.imgback);
        imgNext = dialog.findViewById(R.id.imgnext);
        tvNewAccount = dialog.findViewById(R.id.tvnewaccount);

        ll6 = dialog.findViewById(R.id.ll6);
        ll7 = dialog.findViewById(R.id.ll7);
        llbank = dialog.findViewById(R.id.llbank);
        llmm = dialog.findViewById(R.id.llmm);

        spAccountType = dialog.findViewById(R.id.spaccounttype);

        spAccountType.setAdapter(spinnerAdap(strAccountType));

        spAccountType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 1 shows the bank fields and position 2 the mobile-money fields;
                // position 0 changes neither section.
                if (i == 1) {
                    llbank.setVisibility(LinearLayout.VISIBLE);
                    llmm.setVisibility(LinearLayout.GONE);
                } else if (i == 2) {
                    llbank.setVisibility(LinearLayout.GONE);
                    llmm.setVisibility(LinearLayout.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // With stored accounts, the type spinner is locked, since an existing account's type is
        // fixed, and the first one is shown. Otherwise ll6 is made INVISIBLE, so it keeps its
        // space, and the new-account area ll7 is shown.
        if (listOfBankAccounts.size() > 0) {
            spAccountType.setEnabled(false);
            ll6.setVisibility(LinearLayout.VISIBLE);
            loadBankAccount(0);
        } else {
            spAccountType.setEnabled(true);
            ll6.setVisibility(LinearLayout.INVISIBLE);
            ll7.setVisibility(LinearLayout.VISIBLE);
        }


        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: a type is chosen, then a mobile-money number for type 2,
                // then a network whenever a mobile number is typed (for either type), then an
                // account number and a bank name for type 1. Only the first failing check is
                // reported.
                if (spAccountType.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strAccountType[0]);
                } else if (spAccountType.getSelectedItemPosition() == 2 && etMobileNumber.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.mobile_money_number));
                } else if (etMobileNetwork.getText().toString().trim().length() == 0 && etMobileNumber.getText().toString().trim().length() > 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.mobile_network));
                } else if (spAccountType.getSelectedItemPosition() == 1 && etAccountNumber.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.account_number));
                } else if (spAccountType.getSelectedItemPosition() == 1 && etBank.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.bank_name));
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // The mobile network is stored under Bank_Name. org.json removes a key
                        // when put is given null, so a mobile-money account has no
                        // Bank_Account_Number and a bank account has no Mobile_Money_Number, which
                        // is exactly what isNull checks when the account is reloaded.
                        if (spAccountType.getSelectedItemPosition() == 2) {
                            jsonObject.put("Mobile_Money_Number", etMobileNumber.getText().toString().trim());
                            jsonObject.put("Bank_Name", etMobileNetwork.getText().toString().trim());
                            jsonObject.put("Account_Balance", etMMAccountBalance.getText().toString().trim());
                            jsonObject.put("Bank_Account_Name", "");
                            jsonObject.put("Bank_Account_Type", "");
                            jsonObject.put("Bank_Swift_Number", "");
                            jsonObject.put("Bank_Account_Number", null);
                        } else {
                            jsonObject.put("Bank_Account_Number", etAccountNumber.getText().toString().trim());
                            jsonObject.put("Bank_Name", etBank.getText().toString().trim());
                            jsonObject.put("Bank_Account_Name", etAccountName.getText().toString().trim());
                            jsonObject.put("Bank_Account_Type", etAccountType.getText().toString().trim());
                            jsonObject.put("Bank_Swift_Number", etAccountSwiftNumber.getText().toString().trim());
                            jsonObject.put("Account_Balance", etAccountBalance.getText().toString().trim());
                            jsonObject.put("Bank_Branch", etBankBranch.getText().toString().trim());
                            jsonObject.put("Mobile_Money_Number", null);
                        }

                        // The new object has no School_Bank_Account_Identifier, so
                        // submitBankAccounts will create it with POST; it is then shown as the
                        // last page.
                        listOfBankAccounts.add(jsonObject);
                        Utils.showToast(getActivity(), getString(R.string.bankaccountadded));
                        ll7.setVisibility(LinearLayout.GONE);
                        ll6.setVisibility(LinearLayout.VISIBLE);
                        loadBankAccount(listOfBankAccounts.size() - 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling returns to the last account only when there is one; with an empty
                // list the entry area stays open.
                if (listOfBankAccounts.size() > 0) {
                    loadBankAccount(listOfBankAccounts.size() - 1);
                    spAccountType.setEnabled(false);

                    ll7.setVisibility(LinearLayout.GONE);
                    ll6.setVisibility(LinearLayout.VISIBLE);
                }
            }
        });
        // Writes the on-screen edits into the account at trackPosition before submitting. With an
        // empty list, get throws, the exception is caught, and submitBankAccounts still runs. That
        // method returns true on every path, so the dialog closes as soon as the requests are
        // started, before any reply arrives.
        dialog.findViewById(R.id.btnsubmit1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (listOfBankAccounts.get(trackPosition).isNull("Mobile_Money_Number")) {
                        listOfBankAccounts.get(trackPosition).put("Bank_Account_Number", etAccountNumber.getText().toString().trim());
                        listOfBankAccounts.get(trackPosition).put("Bank_Name", etBank.getText().toString().trim());
                        listOfBankAccounts.get(trackPosition).put("Bank_Branch", etBankBranch.getText().toString().trim());
                        listOfBankAccounts.get(trackPosition).put("Account_Balance", etAccountBalance.getText().toString().trim());
                    } else {
                        listOfBankAccounts.get(trackPosition).put("Mobile_Money_Number", etMobileNumber.getText().toString().trim());
                        listOfBankAccounts.get(trackPosition).put("Bank_Name", etMobileNetwork.getText().toString().trim());
                        listOfBankAccounts.get(trackPosition).put("Account_Balance", etMMAccountBalance.getText().toString().trim());
                    }

                    listOfBankAccounts.get(trackPosition).put("Bank_Account_Name", etAccountName.getText().toString().trim());
                    listOfBankAccounts.get(trackPosition).put("Bank_Account_Type", etAccountType.getText().toString().trim());

                    listOfBankAccounts.get(trackPosition).put("Bank_Swift_Number", etAccountSwiftNumber.getText().toString().trim());


                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (submitBankAccounts()) {
                    dialog.dismiss();
                }

            }
        });


        dialog.show();
    }

    /**
     * Shows the account at position and records it in trackPosition; callers keep position in
     * range, because next is hidden on the last page and back is hidden on the first.
     */
    private void loadBankAccount(final int position) {
        // All ten fields are cleared first so values from an account of the other type do not
        // remain in the hidden section.
        etBank.setText("");
        etAccountName.setText("");
        etAccountType.setText("");
        etAccountNumber.setText("");
        etAccountSwiftNumber.setText("");
        etMobileNumber.setText("");
        etMobileNetwork.setText("");
        etAccountBalance.setText("");
        etMMAccountBalance.setText("");
        etBankBranch.setText("");

        trackPosition = position;

        // Example with three accounts: position 2 gives 2+1 >= 3, so next is hidden and the
        // new-account link is shown; position 0 or 1 shows next instead.
        if (position+1 >= listOfBankAccounts.size()) {
            imgNext.setVisibility(View.GONE);
            tvNewAccount.setVisibility(View.VISIBLE);

        } else  {
            imgNext.setVisibility(View.VISIBLE);
            btnSubmit2.setVisibility(View.VISIBLE);
            tvNewAccount.setVisibility(View.GONE);

        }
        if (position <= 0) {
            imgBack.setVisibility(View.INVISIBLE);
            btnSubmit2.setVisibility(View.VISIBLE);
        } else {
            imgBack.setVisibility(View.VISIBLE);
            btnSubmit2.setVisibility(View.VISIBLE);


        }
        try {
            JSONObject jobj = listOfBankAccounts.get(position);
            // The account type follows whether Mobile_Money_Number is null or absent, and
            // selecting the spinner position also swaps the visible section through its listener.
            // Required keys use getString and throw when missing, which shows the toast and leaves
            // the later fields blank; balance and branch use optString, which gives an empty
            // string instead.
            if (listOfBankAccounts.get(position).isNull("Mobile_Money_Number")) {
                spAccountType.setSelection(1);
                etAccountNumber.setText(getText(jobj.getString("Bank_Account_Number")));
                etBank.setText(getText(jobj.getString("Bank_Name")));
                etAccountBalance.setText(getText(jobj.optString("Account_Balance")));
                etBankBranch.setText(getText(jobj.optString("Bank_Branch")));
            } else {
                spAccountType.setSelection(2);
                etMobileNumber.setText(getText(jobj.getString("Mobile_Money_Number")));
                etMobileNetwork.setText(getText(jobj.getString("Bank_Name")));
                etMMAccountBalance.setText(getText(jobj.optString("Account_Balance")));
            }
            etAccountName.setText(getText(jobj.getString("Bank_Account_Name")));
            etAccountType.setText(getText(jobj.getString("Bank_Account_Type")));
            etAccountSwiftNumber.setText(getText(jobj.getString("Bank_Swift_Number")));


        } catch (Exception e) {
            Utils.showToast(getActivity(), getString(R.string.failed_to_load_accounts));
        }
        // The back, next and new-account listeners are replaced on every load, and each captures
        // this call's position, so the edits they save always go to the account currently shown.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewv) {
                spAccountType.setEnabled(false);
                try {
                    // Saves the on-screen edits into the current object before moving, so changes
                    // survive paging and are sent later by submitBankAccounts.
                    if (listOfBankAccounts.get(position).isNull("Mobile_Money_Number")) {
                        listOfBankAccounts.get(position).put("Bank_Account_Number", etAccountNumber.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Name", etBank.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Account_Balance", etAccountBalance.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Branch", etBankBranch.getText().toString().trim());
                    } else {
                        listOfBankAccounts.get(position).put("Mobile_Money_Number", etMobileNumber.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Name", etMobileNetwork.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Account_Balance", etMMAccountBalance.getText().toString().trim());
                    }

                    listOfBankAccounts.get(position).put("Bank_Account_Name", etAccountName.getText().toString().trim());
                    listOfBankAccounts.get(position).put("Bank_Account_Type", etAccountType.getText().toString().trim());

                    listOfBankAccounts.get(position).put("Bank_Swift_Number", etAccountSwiftNumber.getText().toString().trim());

                    loadBankAccount(position - 1);
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        });
        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewv) {
                spAccountType.setEnabled(false);
                try {
                    if (listOfBankAccounts.get(position).isNull("Mobile_Money_Number")) {
                        listOfBankAccounts.get(position).put("Bank_Account_Number", etAccountNumber.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Name", etBank.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Account_Balance", etAccountBalance.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Branch", etBankBranch.getText().toString().trim());
                    } else {
                        listOfBankAccounts.get(position).put("Mobile_Money_Number", etMobileNumber.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Name", etMobileNetwork.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Account_Balance", etMMAccountBalance.getText().toString().trim());
                    }

                    listOfBankAccounts.get(position).put("Bank_Account_Name", etAccountName.getText().toString().trim());
                    listOfBankAccounts.get(position).put("Bank_Account_Type", etAccountType.getText().toString().trim());
                    listOfBankAccounts.get(position).put("Bank_Swift_Number", etAccountSwiftNumber.getText().toString().trim());

                    loadBankAccount(position + 1);
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        });
        // Saves the current account's edits, clears all fields, unlocks the type spinner and swaps
        // ll6 for ll7. The spinner keeps the type of the account last shown until the user changes
        // it.
        tvNewAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewv) {
                spAccountType.setEnabled(true);
                try {
                    if (listOfBankAccounts.get(position).isNull("Mobile_Money_Number")) {
                        listOfBankAccounts.get(position).put("Bank_Account_Number", etAccountNumber.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Name", etBank.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Account_Balance", etAccountBalance.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Branch", etBankBranch.getText().toString().trim());
                    } else {
                        listOfBankAccounts.get(position).put("Mobile_Money_Number", etMobileNumber.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Name", etMobileNetwork.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Account_Balance", etMMAccountBalance.getText().toString().trim());
                    }

                    listOfBankAccounts.get(position).put("Bank_Account_Name", etAccountName.getText().toString().trim());
                    listOfBankAccounts.get(position).put("Bank_Account_Type", etAccountType.getText().toString().trim());

                    listOfBankAccounts.get(position).put("Bank_Swift_Number", etAccountSwiftNumber.getText().toString().trim());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                etBank.setText("");
                etAccountName.setText("");
                etAccountType.setText("");
                etAccountNumber.setText("");
                etAccountSwiftNumber.setText("");
                etMobileNumber.setText("");
                etMobileNetwork.setText("");
                etAccountBalance.setText("");
                etMMAccountBalance.setText("");
                etBankBranch.setText("");
                ll6.setVisibility(LinearLayout.INVISIBLE);
                ll7.setVisibility(LinearLayout.VISIBLE);

            }
        });
    }

    /**
     * Sends the dialog's accounts in two groups: those with School_Bank_Account_Identifier are
     * updated with PUT, and the rest are created with POST. Both requests carry the same audit and
     * school fields, set directly on the list's own objects.
     */
    private boolean submitBankAccounts() {
        listOfNewBankAccounts.clear();
        JSONArray jsonArray = new JSONArray();
        JSONArray jsonArrayNew = new JSONArray();
        try {
            for (int i = 0; i < listOfBankAccounts.size(); i++) {
                JSONObject jsonObject = listOfBankAccounts.get(i);
                // The first pass copies the accounts without a server identifier; the second
                // removes them from listOfBankAccounts through the iterator, because removing
                // while indexing would skip elements. Afterwards listOfBankAccounts holds only
                // stored accounts, and the new ones exist only in listOfNewBankAccounts.
                if (!jsonObject.has("School_Bank_Account_Identifier")) {
                    listOfNewBankAccounts.add(jsonObject);
                }
            }
            for (Iterator<JSONObject> iterator = listOfBankAccounts.iterator(); iterator.hasNext();){
                JSONObject jsonObject = iterator.next();
                if (!jsonObject.has("School_Bank_Account_Identifier")) {
                    iterator.remove();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Skipped when every account is new. The PUT goes to school_bank_account, while creation
        // below posts to school/school_bank_account.
        if (listOfBankAccounts.size() > 0) {
            try {
                for (int i = 0; i < listOfBankAccounts.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject = listOfBankAccounts.get(i);
                    jsonObject.put("Created_By", pref.getName());
                    jsonObject.put("Updated_By", pref.getName());
                    jsonObject.put("School_Identifier", pref.getSchoolId());
                    jsonArray.put(i, jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "school_bank_account");
            map.put("body", jsonArray.toString());

            ParseController parseController = new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    // The raw response body is shown as the message.
                    displayMessage(result);
                    returnValue = true;
                }

                @Override
                public void onFailed(String result) {

                }
            });
        }
        // Create the accounts that are not yet on the server
        if (listOfNewBankAccounts.size() > 0) {
            try {
                for (int i = 0; i < listOfNewBankAccounts.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject = listOfNewBankAccounts.get(i);
                    jsonObject.put("Created_By", pref.getName());
                    jsonObject.put("Updated_By", pref.getName());
                    jsonObject.put("School_Identifier", pref.getSchoolId());
                    jsonArrayNew.put(i, jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "school/school_bank_account");
            map.put("body", jsonArrayNew.toString());

            ParseController parseController = new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    displayMessage(result);
                    returnValue = true;
                }

                @Override
                public void onFailed(String result) {
                    displayMessage(result);
                    returnValue = false;
                }
            });
        }

        // Returned without waiting for the requests started above.
        return true;
    }

    /**
     * Only the date of birth icon links the picker to a field; for any other view id the picker
     * opens with no target field.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PastDatePickerDialog pastDatePickerDialog = new PastDatePickerDialog();
            switch (v.getId()) {
                case R.id.imgdob:
                    pastDatePickerDialog.setEditTextToDisplay(etDOB);
                    break;
            }
            pastDatePickerDialog.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Passes the raw result to EasyPermissions, which then calls onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
        // Code 17 repeats the camera launch from selectImage, reusing the prepared values for a
        // new MediaStore row.
        if (requestCode == REQUEST_WRITE_EXTERNAL_MEMORY) {
            imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            startActivityForResult(Intent.createChooser(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "Select Picture"), 101);
        }
        // Code 23 repeats the gallery launch from selectImage, with the same request code 102.
        if (requestCode == REQUEST_WRITE_EXTERNAL_MEMORY_2) {
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(i, "Select Picture"),
                    102);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> list) {
        // The rationale request keeps code 23 for the gallery and uses code 17 otherwise. A
        // permanent denial also opens the app settings dialog.
        EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_memory),
                requestCode == REQUEST_WRITE_EXTERNAL_MEMORY_2 ? REQUEST_WRITE_EXTERNAL_MEMORY_2 : REQUEST_WRITE_EXTERNAL_MEMORY,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Checked after asking again, so a permission the user blocked for good leads to the app
        // settings screen.
        if (EasyPermissions.somePermissionPermanentlyDenied(getActivity(), list)) {
            new AppSettingsDialog.Builder(getActivity()).build().show();
        }
    }
}
