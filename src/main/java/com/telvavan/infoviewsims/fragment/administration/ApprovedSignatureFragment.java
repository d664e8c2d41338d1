/*
 * Lets a user draw, photograph or pick an approver signature, choose a role and an optional grade
 * level, and post the signature as base64 to the school's authorized_signature endpoint. When
 * branches apply, it posts once for each selected branch. After the activity is created, getData
 * loads any existing active signature and getRole loads the school's roles. Both responses are
 * cached through DatabaseHelper. The field imagebase64format is filled by the drawing dialog, the
 * image picker result or the fetched signature, and sendData refuses to post while it is empty.
 * The role found by getData in strRole is used by setRoleSpinner to preselect the role spinner.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.LoginFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SignatureView;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovedSignatureFragment extends BaseFragment {

    /**
     * Role rows from the server keyed Role_Identifier, Role_Name and Role_Description. After
     * setRoleSpinner runs, index 0 is a blank placeholder row, so a spinner position i refers to
     * ListOfRole.get(i).
     */
    private ArrayList<HashMap<String, String>> ListOfRole = new ArrayList<HashMap<String, String>>();
    /**
     * Filled from R.array.role in initUI; only element 0 is read, as the placeholder label that
     * heads the server-driven role list.
     */
    private String[] strArrayRole;
    private ImageView imgViewSignature;
    private Spinner spnGradeLevel,spnRole;
    private TextView tvName;
    private UserPreference pref;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int SELECT_CAMERA=101,SELECT_GALLERY= 102;
    /**
     * Set to the MediaStore row inserted when the camera option is chosen in selectImage.
     */
    private Uri imageUri=null;
    /**
     * picturePath is the local file the chosen image is loaded from. imagebase64format is the
     * Signature_Content sent to the server, and an empty value means no signature yet. strRole is
     * the role name of the existing signature returned by getData.
     */
    private String picturePath = "",imagebase64format="",strRole = "";
    /**
     * The ArrayList copy constructor copies only the list, so these HashMaps are the same objects
     * as in SchoolBranch.listOfBranch, and any "ischecked" flag written here is visible through
     * that static list too.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
    /**
     * Reset when the branch dialog opens and increased on closing it. callAPI compares each
     * response's loopIndex with it to find the final branch post.
     */
    private int totalSelectedBranch = 0;
    private DatabaseHelper dbHelper;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // pref and dbHelper must exist before getData and getRole run, because both read user data
        // from pref and cache their responses through dbHelper. The views from onCreateView
        // already exist at this point, so the callbacks can update them.
        super.onActivityCreated(savedInstanceState);

        pref = new UserPreference(getActivity());
        dbHelper = new DatabaseHelper(getActivity());
        getData();
        getRole();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.approversignature, container, false);

        // initUI binds the views and click handlers before the view is returned, so later
        // callbacks find the fields set.
        initUI(view);
        return view;
    }

    private void initUI(View view){

        setTitle(getString(R.string.approversignature));

        imgViewSignature = (ImageView) view.findViewById(R.id.imgviewsignature);
        spnGradeLevel = (Spinner) view.findViewById(R.id.spngradelevel);
        spnRole = (Spinner) view.findViewById(R.id.spnrole);
        tvName = (TextView) view.findViewById(R.id.tvName);

        // Tapping the signature image opens the drawing pad dialog.
        imgViewSignature.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDialog();
            }
        });

        // The take-picture button offers camera or gallery as the signature source.
        view.findViewById(R.id.btntakepicture).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendData();
            }
        });

        // Loaded before any role response can arrive, because setRoleSpinner reads element 0 as
        // its placeholder label.
        strArrayRole = getResources().getStringArray(R.array.role);

        spnGradeLevel.setAdapter(spinnerAdap(getResources().
                getStringArray(R.array.gradelevel)));
        // Until the server roles arrive, the role spinner shows the static R.array.role entries.
        // setRoleSpinner replaces them.
        spnRole.setAdapter(spinnerAdap(getResources().
                getStringArray(R.array.role)));
    }

    /**
     * GETs the roles for the current school. The raw response is cached under "getSchoolRole" for
     * this user, then parsed into ListOfRole. The finally block runs setRoleSpinner even when
     * parsing throws partway, using whatever rows were added before the error. A failed request
     * shows an error alert and leaves the static role list in place.
     */
    private void getRole() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("url", Constant.URL + "role?school_id=" + pref.getSchoolId());
        params.put("apiName","getSchoolRole");
        new ParseController(getActivity(), ParseController.HttpMethod.GET,
                params, true,
                getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {

                        try {

                            dbHelper.saveCachedAPIs(pref.getUserId(), "getSchoolRole", result);

                            // Cleared so that a repeated call does not append duplicate rows.
                            ListOfRole.clear();
                            JSONArray json = new JSONArray(result);

                            // An empty array leaves ListOfRole empty, so setRoleSpinner returns
                            // early.
                            if(json.length() > 0){
                                for (int i = 0; i < json.length(); i++) {
                                    HashMap<String, String> hmap = new HashMap<String, String>();
                                    JSONObject jo2 = json.getJSONObject(i);
                                    // JSONObject.getString throws when a key is missing, which
                                    // stops the loop and keeps only the rows already added.
                                    hmap.put("Role_Identifier", jo2.getString("Role_Identifier"));
                                    hmap.put("Role_Name", jo2.getString("Role_Name"));
                                    hmap.put("Role_Description", jo2.getString("Role_Description"));

                                    ListOfRole.add(hmap);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                        }finally {
                            setRoleSpinner();
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        displayErrorAlert(error);
                    }
                });
    }

    /**
     * Sorts the roles by name, inserts a blank placeholder row at index 0 of both the row list and
     * the label list, and shows the labels in spnRole. It then selects the row whose name equals
     * strRole.
     */
    private void setRoleSpinner() {

        // With no server roles, the spinner keeps the static role array set in initUI.
        if(ListOfRole == null || ListOfRole.size() == 0)
            return;

        Collections.sort(ListOfRole, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> s1,
                               HashMap<String, String> s2) {
                // The comparison is lowercased and trimmed. For example, " Admin" and "teacher"
                // compare as "admin" and "teacher", so Admin sorts first.
                return s1.get("Role_Name").toLowerCase().trim().compareTo(s2.get("Role_Name").toLowerCase().trim());
            }
        });

        // Despite its name, arrGradeLevel here collects role names in the same order as
        // ListOfRole.
        List<String> arrGradeLevel = new ArrayList<String>();
        for(HashMap<String, String> role : ListOfRole){
            arrGradeLevel.add(role.get("Role_Name"));
        }

        HashMap<String, String> hmap = new HashMap<String, String>();
        hmap.put("Role_Identifier", "");
        hmap.put("Role_Name", "");

        // Placing the placeholder at index 0 in both lists keeps spinner positions aligned with
        // ListOfRole. sendData treats position 0 as no role chosen.
        ListOfRole.add(0, hmap);
        arrGradeLevel.add(0, strArrayRole[0]);

        // The response can arrive after the fragment is detached. In that case the view is left
        // alone, but ListOfRole is still updated.
        if (!isAdded())
            return;

        spnRole.setAdapter(spinnerAdap2(arrGradeLevel));

        if(ListOfRole.size() > 0){
            for (int i = 0; i < ListOfRole.size(); i++) {
                // The match is exact and case-sensitive. When strRole is "", it matches the
                // placeholder at index 0, whose Role_Name is "".
                if (ListOfRole.get(i).get("Role_Name").equals(strRole)) {
                    spnRole.setSelection(i);
                    break;
                }
            }
        }
    }
    private void selectImage() {

        final CharSequence[] options = { getString(R.string.takephoto), getString(R.string.select_gallery),
                getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.addphoto);
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getString(R.string.takephoto))) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "Camera_Example.jpg");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
                    imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    // The capture intent carries no EXTRA_OUTPUT, so the camera app returns a
                    // small bitmap in the "data" extra, which onActivityResult reads.
                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)),SELECT_CAMERA);
                }
                else if (options[item].equals(getString(R.string.select_gallery))) {

                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)),SELECT_GALLERY);

                }
                else if (options[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Checks the signature before the role, showing one toast for the first problem found. With
     * branches enabled and either all branches or more than one employee branch available, the
     * user picks branches first. Otherwise one post is made with branch position 0 and loop off.
     */
    private void sendData() {

        if(imagebase64format.trim().length() == 0)
            Utils.showToast(getActivity(), getString(R.string.no_signature));
        else if(spnRole.getSelectedItemPosition() == 0)
            Utils.showToast(getActivity(), getString(R.string.no_role));
        else {

            if (LoginFragment.hasBranch && (SchoolBranch.hasAllBranches || SchoolBranch.totalEmployeeBranches > 1))
                branchDialog();
            else
                callAPI(0, false, 0);
        }
    }

    /**
     * Builds the JSON body and POSTs it. pos indexes listOfBranch. loop and loopIndex mark one of
     * several branch posts and its 1-based order, so that only the post numbered
     * totalSelectedBranch reports the result.
     */
    private void callAPI(final int pos, final boolean loop, final int loopIndex) {

        try{
            JSONObject jObj = new JSONObject();
            // Integer.parseInt throws NumberFormatException on a non-numeric school id. The outer
            // catch then logs it, and no request is sent.
            jObj.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
            jObj.put("Signature_Content", imagebase64format);
            jObj.put("User_Identifier", pref.getUserId());
            // The role is sent as the spinner's displayed name, not its Role_Identifier.
            jObj.put("Role",spnRole.getSelectedItem().toString());
            jObj.put("Created_By", pref.getName());
            jObj.put("Created_Datetime", Utils.getCurrentTimeAndDate2());

            // Branch_Identifier is added only when branches exist. Without the dialog, pos is 0,
            // so the first branch in the list is used.
            if(listOfBranch.size() > 0)
                jObj.put("Branch_Identifier", listOfBranch.get(pos).get("Branch_Identifier"));

            // Grade-level position 0 is a placeholder, so a grade is sent only when the user
            // picked a real entry.
            if(spnGradeLevel.getSelectedItemPosition() > 0)
                jObj.put("Grade_Level", spnGradeLevel.getSelectedItem().toString());

            Map<String, String> params = new HashMap<String, String>();
            params.put("url", Constant.URL + "school/authorized_signature");
            params.put("body", jObj.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST,
                    params, true,
                    getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);

                                String message = jobj.getString("message");

                                // In loop mode, only the response whose loopIndex equals
                                // totalSelectedBranch reacts. For example, with three branches
                                // checked, the calls carry loopIndex 1, 2 and 3, and only the
                                // response to the third shows the alert and pops the screen. The
                                // other responses are ignored.
                                if (loop) {
                                    if (loopIndex == totalSelectedBranch) {
                                        // Success is recognised only by this exact message text,
                                        // compared case-insensitively. Any other message passes
                                        // the raw response to displayMessage.
                                        if (message != null && message.equalsIgnoreCase("Signature has been saved.")) {

                                            Utils.showAlert(getActivity(), "Success", message);
                                            // Popping the back stack leaves this screen once the
                                            // signature is saved.
                                            getActivity().getSupportFragmentManager().popBackStack();

                                        } else
                                            displayMessage(result);
                                    }
                                } else {
                                    if (message != null && message.equalsIgnoreCase("Signature has been saved.")) {

                                        Utils.showAlert(getActivity(), "Success", message);
                                        getActivity().getSupportFragmentManager().popBackStack();

                                    } else
                                        displayMessage(result);
                                }

                            } catch (Exception e) {
                                // A body that is not JSON, or that lacks "message", is shown as an
                                // error using the raw response.
                                displayErrorAlert(result);

                            }
                        }

                        @Override
                        public void onFailed(String error) {
                            displayErrorAlert(error);
                        }
                    });

        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Shows a checkbox row for each branch in listOfBranch. Each checkbox writes an "ischecked"
     * flag into its branch map. Tapping the back image closes the dialog and, if any branch is
     * checked, calls callAPI once per checked branch in list order with a 1-based running count.
     */
    private void branchDialog() {

        totalSelectedBranch = 0;

        final Dialog dialog = new Dialog(getActivity());
        // Window.requestFeature must be called before setContentView, or Android throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.inventorybranchdialog);

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.llayout);
        layout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < listOfBranch.size(); i++) {
            final View view = inflater.inflate(R.layout.rowinventorybranchdialog,
                    layout, false);
            // The row index is kept in the tag, so the checkbox listener can find its branch map.
            view.setTag(i);

            final HashMap<String, String> map = listOfBranch.get(i);

            TextView tvBranch = (TextView) view.findViewById(R.id.tvbranch);
            final CheckBox rbCheck = (CheckBox) view.findViewById(R.id.rbchk);
            View topview = view.findViewById(R.id.topview);

            // The top divider view is shown only above the first row.
            if(i == 0)
                topview.setVisibility(View.VISIBLE);

            tvBranch.setText(map.get("Branch_Name"));


            // Checkboxes start from the stored flags, so earlier choices persist across openings
            // of the dialog and across screens sharing the static branch maps.
            if(map.containsKey("ischecked") && map.get("ischecked").equalsIgnoreCase("true"))
                rbCheck.setChecked(true);
            else
                rbCheck.setChecked(false);

            rbCheck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int pos = (Integer)view.getTag();

                    HashMap<String, String> map = listOfBranch.get(pos);
                    if(rbCheck.isChecked()){
                        map.put("ischecked", "true");
                    }
                    else
                        map.put("ischecked", "false");

                    listOfBranch.set(pos, map);

                }
            });

            layout.addView(view);

        }

        dialog.findViewById(R.id.imgback).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        // The dialog closes before validation, so a user who checked nothing must
                        // press submit again to choose.
                        dialog.dismiss();

                        int totalSelected = 0;

                        for(int i=0;i<listOfBranch.size();i++){
                            HashMap<String, String> map = listOfBranch.get(i);
                            if(map.containsKey("ischecked") && map.get("ischecked").equalsIgnoreCase("true")){
                                // totalSelectedBranch keeps the field count that callAPI compares
                                // against. totalSelected counts only this click.
                                totalSelectedBranch++;
                                totalSelected = totalSelected + 1;
                            }
                        }

                        // If nothing is checked, a toast is shown and no request is sent.
                        if(totalSelected == 0){
                            Utils.showToast(getActivity(), getString(R.string.select_branch));
                        }
                        else{
                            // totalSelected is reused as the running 1-based index. For example,
                            // with branches 0 and 2 checked, the calls are callAPI(0, true, 1) and
                            // callAPI(2, true, 2).
                            totalSelected = 0;
                            for(int i=0;i<listOfBranch.size();i++){
                                HashMap<String, String> map = listOfBranch.get(i);
                                if(map.containsKey("ischecked") && map.get("ischecked").equalsIgnoreCase("true")){
                                    totalSelected = totalSelected + 1;
                                    callAPI(i, true, totalSelected);
                                }
                            }
                        }
                    }
                });

        dialog.show();
    }
    /**
     * Opens the drawing pad. The button bound from id clear, held in btnSave, wipes the pad. Done
     * takes the drawn bitmap. A non-null bitmap is stored in Constant with its flag set, encoded
     * into imagebase64format and shown. A null bitmap resets all three.
     */
    void openDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.signature_screen);
        dialog.setTitle(getString(R.string.signautre));

        final SignatureView mSignatureView = (SignatureView) dialog.findViewById(R.id.signatureView);
        Button btnSave = (Button) dialog.findViewById(R.id.clear);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignatureView.clearSignature();
            }
        });

        Button btnDone= (Button) dialog.findViewById(R.id.done);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bitmap image = mSignatureView.getImage();
                if(image != null) {
                    // Constant keeps the bitmap and flag beyond the dialog's life, and they are
                    // read the next time the dialog opens.
                    Constant.setBitmapImage(image);
                    Constant.setSignature(true);

                    imagebase64format = Constant.encodeTobase64(image);

                    imgViewSignature.setImageBitmap(image);
                }
                else {
                    Constant.setBitmapImage(null);
                    Constant.setSignature(false);
                    imagebase64format = "";
                    imgViewSignature.setImageBitmap(null);
                }
            }
        });


        // When Constant holds a signature, it is redrawn into imgViewSignature rather than the
        // pad. Otherwise the pad starts blank.
        if(Constant.getSignature())
            imgViewSignature.setImageBitmap(Constant.getBitmapImage());
        else
            mSignatureView.clearSignature();
        dialog.show();
    }

    /**
     * Resets strRole, then returns without a request or cache write when offline. Otherwise it
     * GETs the user's active signature for this school and role with detail=1 and caches the
     * response under "getUserSignature". It then fills the signature image, the name and the grade
     * level from the first array element.
     */
    private void getData() {

        strRole = "";

        if (!Utils.isNetworkAvailable(getActivity()))
            return;
        Map<String, String> params = new HashMap<String, String>();
        params.put("url", Constant.URL + "school/authorized_signature?school_id=" +
                pref.getSchoolId() + "&user_id=" + pref.getUserId() + "&role=" + pref.getRole() + "&status=active&detail=1");
        params.put("apiName","getUserSignature");
        new ParseController(getActivity(), ParseController.HttpMethod.GET,
                params, true,
                getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {

                        try {

                            dbHelper.saveCachedAPIs(pref.getUserId(), "getUserSignature", result);

                            JSONArray jarry = new JSONArray(result);

                            // An empty array makes getJSONObject(0) throw. The catch then shows
                            // the raw response through displaySuccessAlert.
                            JSONObject json = jarry.getJSONObject(0);

                            String strSignature = json.getString("Signature_Content");
                            String strName = json.getString("Name");
                            String strGradeLevel = json.getString("Grade_Level");

                            // Stored for setRoleSpinner, which preselects it only if the role list
                            // is applied after this line runs.
                            strRole = json.getString("Role");

                            Bitmap bitmap = Constant.StringToBitMap(strSignature);

                            // imagebase64format is taken only when the string decodes to a bitmap.
                            // Otherwise submit stays blocked until a new signature is drawn or
                            // picked.
                            if(bitmap != null) {
                                imgViewSignature.setImageBitmap(bitmap);
                                imagebase64format = strSignature;
                            }

                            if(getText(strName).length() > 0)
                                tvName.setText(strName);

                            if(getText(strGradeLevel).length() > 0){
                                String[] arrGradeLevel = getResources().
                                        getStringArray(R.array.gradelevel);

                                // Grade levels are matched case-insensitively against
                                // R.array.gradelevel, and the first match is selected. With no
                                // match, the spinner stays at its default.
                                for(int i=0;i<arrGradeLevel.length;i++){
                                    if(strGradeLevel.equalsIgnoreCase(arrGradeLevel[i])){
                                        spnGradeLevel.setSelection(i);
                                        break;
                                    }
                                }

                            }

                        } catch (Exception e) {
                            displaySuccessAlert(result);
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                    }
                });
    }

    /**
     * Factory that attaches the given arguments before the fragment is added.
     */
    public static ApprovedSignatureFragment newInstance(Bundle args) {
        ApprovedSignatureFragment fragment = new ApprovedSignatureFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bitmap thumbnail = null;

        Uri urifile1= null;
        switch(requestCode) {
            case SELECT_CAMERA:
                // A cancelled pick leaves urifile1 null, which ends in
                // the fail_image toast below.
                if(resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        thumbnail = (Bitmap) extras.get("data");
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        // insertImage returns the new row's uri as a string, which is parsed for
                        // the shared handling below.
                        String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), thumbnail, "title", null);
                        urifile1 = Uri.parse(path);
                    }
                }

                break;

            case SELECT_GALLERY:
                if(resultCode == Activity.RESULT_OK)
                    if (data != null)
                        urifile1 = data.getData();

                break;
        }
        if(requestCode == SELECT_CAMERA || requestCode == SELECT_GALLERY) {
            if(urifile1 != null) {
                // Below API level 19, the real path is read from the DATA column of the content
                // uri.
                if (Build.VERSION.SDK_INT < 19) {
                    try {
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };

                        Cursor cursor = getActivity().getContentResolver().query(urifile1,
                                filePathColumn, null, null, null);
                        try {
                            // Only the first row of the query is read.
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }

                        ((MainActivity)getActivity()).imageLoader.displayImage("file://" + picturePath,
                                imgViewSignature, ((MainActivity)getActivity()).options,
                                new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                                                FailReason failReason) {
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                        // The load is asynchronous, so imagebase64format changes
                                        // only when the image has finished loading. A failed load
                                        // keeps the previous value.
                                        imagebase64format = Constant.encodeTobase64(loadedImage);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                    }
                                });
                    } catch (Exception e) {
                        Utils.showToast(getActivity(), getString(R.string.fail_image));
                    }
                }
                else{
                    if(requestCode == SELECT_GALLERY)
                        picturePath = ImageUtility.getKitkatMediaPath(getActivity(), urifile1);
                    else if(requestCode == SELECT_CAMERA){
                        try {
                            ParcelFileDescriptor parcelFileDescriptor =
                                    getActivity().getContentResolver().openFileDescriptor(urifile1, "r");
                            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                            // The image is decoded from the content uri's descriptor and then
                            // written to a new file, so the loader can read it by path.
                            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                            parcelFileDescriptor.close();

                            File mediaFile = Constant.getOutputMediaFile(1);
                            picturePath = mediaFile.getPath();

                            try {
                                FileOutputStream out = new FileOutputStream(mediaFile);
                                // The re-saved copy is a JPEG at quality 90. The bitmap is
                                // recycled after compressing to release its memory.
                                image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                if (image != null)
                                    image.recycle();
                                out.close();
                            } catch (FileNotFoundException er) {
                                er.printStackTrace();
                            } catch (IOException er) {
                                er.printStackTrace();
                            }

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                    ((MainActivity)getActivity()).imageLoader.displayImage("file://" + picturePath,
                            imgViewSignature, ((MainActivity)getActivity()).options,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                                            FailReason failReason) {
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    imagebase64format = Constant.encodeTobase64(loadedImage);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
                }
            }
            else
                Utils.showToast(getActivity(), getString(R.string.fail_image));
        }
    }

}
