/*
 * Registers a person who may pick up or drop off a student, moving the user through three panels
 * in turn: choose a student, enter the person's details, then set the security options. A student
 * chosen from the branch, classroom and student dropdowns or from the name search triggers a GET
 * for the student's legal guardian. Only a guardian identifier above zero opens the details panel.
 * The details are validated before the security panel shows; there the type, dates, card, photo
 * and all-children toggle are validated and sent as one JSON POST. The fields studentID,
 * legalGuardainID, LGName, no_yes and imagebase64format carry state between panels, callbacks and
 * the final request. A photo comes from the camera or the gallery, with storage permissions
 * requested through EasyPermissions and the result encoded in onActivityResult.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that onRequestPermissionsResult can route grants and
 * denials back into this fragment, where the blocked camera or gallery action is resumed or a
 * rationale is shown.
 */
public class CreatePickUpDropOffPerson extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    private RelativeLayout relBranch,relType;
    private AutoCompleteTextView spnClassroom, spnStudents,spBranch,spnType;
    private View layoutChooseStudent,layoutPersonDetails,layoutSecurity;
    private EditText edtSearch, edtFName, edtLName, edtMName, edtEmail, edtPhone, edtStartDate, edtEndDate, edtCardType, edtCardNum;
    private Spinner  spPhone, spGender;
    private ImageView imgPicture;
    private LinearLayout llayout;
    /**
     * imagebase64format stays null until a picture has been encoded, and the submit check treats
     * null as no photo. LGName is the guardian's full name placed into the all-children question.
     */
    private String strClass[], strStudent[], strGender[],strPickUpType[],picturePath = "", imagebase64format = null,LGName="";
    /**
     * Shared by selectImage and onPermissionsGranted; selectImage fills the title and description
     * before either path inserts a MediaStore row with it.
     */
    private ContentValues values = new ContentValues();
    /**
     * listOfBranch is copied from the shared branch list when the fragment is constructed.
     * masterListOfClassroom holds the branch-filtered classrooms from setClassroom and is the
     * source every branch filter starts from.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch), masterListOfClassroom = new ArrayList<>();
    /**
     * listOfClassroom runs parallel to listClassroom, and listOfClassStudents runs parallel to
     * listClassStudents: the index of a name in the string list is used to fetch its map, so each
     * pair must be filled in the same order.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>(), listOfStudents = new ArrayList<>(), listOfClassStudents = new ArrayList<>();
    /**
     * listType holds the pick-up types without the prompt entry, so an index into it is a real
     * type; listClassroom and listClassStudents are cleared and refilled in place rather than
     * replaced.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch), listClassroom = new ArrayList<>(), listClassStudents = new ArrayList<>(),listType=new ArrayList<>();
    /**
     * When true, the request omits Student_Identifier and names only the guardian; clearUI resets
     * it to false.
     */
    private boolean no_yes=false;
    private boolean rationaleShown=false;
    /**
     * legalGuardainID of 0 means no guardian was found; studentID is set from the chosen student
     * in getLegalGuardian and sent unless no_yes is true.
     */
    private int legalGuardainID = 0,studentID=0;
    private UserPreference pref;
    /**
     * Set to a freshly inserted MediaStore row before a camera capture; the pre-19 camera branch
     * of onActivityResult reads the file path from it.
     */
    private Uri imageUri = null;
    // storage permission code
    private static int REQUEST_WRITE_EXTERNAL_MEMORY = 9;
    /**
     * Used when a gallery result arrives without write permission; onPermissionsGranted reopens
     * the gallery picker for this code.
     */
    private static int REQUEST_WRITE_EXTERNAL_MEMORY_2 = 19;
    /**
     * Also reused as the request code when the read permission is asked for in onActivityResult.
     */
    public static final int SELECT_CAMERA = 101;
    public static final int SELECT_GALLERY = 102;
    private TextView tvLegalGuardianName,tvNo,tvYes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // pref is created before initUI because the listeners wired there build requests that read
        // the school id and user name from it.
        View view = inflater.inflate(R.layout.createpickup_dropoff_person, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.create_pickup_person));
        initUI(view);
        return view;
    }

    /**
     * Binds all views, wires every listener for the three panels, and ends by loading classrooms
     * and students, so the dropdowns and the search have data before the user interacts.
     */
    private void initUI(View v) {
        relBranch = v.findViewById(R.id.relbranch);
        relType = v.findViewById(R.id.reltype);
        spBranch = v.findViewById(R.id.spbranch);
        spnClassroom = v.findViewById(R.id.spclassroom);
        spnStudents = v.findViewById(R.id.spstudent);
        spnType = v.findViewById(R.id.sptype);
        ImageView imgType=v.findViewById(R.id.imgtype);
        ImageView imgStudent=v.findViewById(R.id.imgstudent);
        ImageView imgClassroom=v.findViewById(R.id.imgclassroom);
        ImageView imgBranch=v.findViewById(R.id.imgbranch);
        // The classroom and student lists passed here start empty and are filled later by
        // setClassroom, the branch listener and setStudent.
        setDropdownFilter(spBranch,imgBranch, listBranch);
        setDropdownFilter(spnClassroom,imgClassroom,listClassroom);
        setDropdownFilter(spnStudents ,imgStudent, listClassStudents);
        spPhone = v.findViewById(R.id.spmobileno);
        spGender = v.findViewById(R.id.spgender);

        edtSearch = v.findViewById(R.id.edtsearch);
        edtFName = v.findViewById(R.id.etfname);
        edtLName = v.findViewById(R.id.etlname);
        edtMName = v.findViewById(R.id.etmname);
        edtEmail = v.findViewById(R.id.etemail);
        edtPhone = v.findViewById(R.id.etmobile);
        edtStartDate = v.findViewById(R.id.etstart_date);
        edtEndDate = v.findViewById(R.id.etend_date);
        edtCardType = v.findViewById(R.id.etcardtype);
        edtCardNum = v.findViewById(R.id.etcardnumber);

        tvLegalGuardianName=v.findViewById(R.id.tvlegal);
        tvNo=v.findViewById(R.id.tvno);
        tvYes=v.findViewById(R.id.tvyes);
        imgPicture = v.findViewById(R.id.imgpic);
        llayout = v.findViewById(R.id.llayout);
        layoutChooseStudent=v.findViewById(R.id.layout_choosestudent);
        layoutPersonDetails=v.findViewById(R.id.layout_persondetails);
        layoutSecurity=v.findViewById(R.id.layout_security);

        strClass = getResources().getStringArray(R.array.classroom);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strGender = getResources().getStringArray(R.array.genders);
        strPickUpType = getResources().getStringArray(R.array.pickup_type);
        // Position 0 of the phone spinner is treated as the prompt by the details validation, and
        // the same position indexes listofCountryCode when the number is built in sendData.
        spPhone.setAdapter(spinnerAdap2(listofCountryName));
        spGender.setAdapter(spinnerAdap(strGender));

        // Arrays.asList returns a fixed-size list, so it is copied before remove(0) drops the
        // prompt entry; for an array {prompt, A, B, C}, listType becomes {A, B, C}, while
        // strPickUpType[0] is kept as the submit error text.
        List<String> temp = Arrays.asList(strPickUpType);
        listType=new ArrayList<>(temp);
        listType.remove(0);
        // The dropdown gets its own copy, so listType stays as built for the indexOf lookups in
        // this listener and in submit.
        ArrayList<String> tempList=new ArrayList<>(listType);
        setDropdownFilter(spnType,imgType,tempList);

        spnType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // pos is the selected text's index in listType; positions 0 and 1 prefix the date
                // hints with the type text, and any other index, including -1 for typed text, uses
                // the plain hints.
                int pos=listType.indexOf(spnType.getText().toString());
                if(pos==0) {
                    edtStartDate.setHint(spnType.getText().toString() + " " + getString(R.string.start_date));
                    edtEndDate.setHint(spnType.getText().toString() + " " + getString(R.string.end_date));
                }else if(pos==1){
                    edtStartDate.setHint(spnType.getText().toString() + " " + getString(R.string.start_date));
                    edtEndDate.setHint(spnType.getText().toString() + " " + getString(R.string.end_date));
                }else {
                    edtStartDate.setHint(getString(R.string.start_date));
                    edtEndDate.setHint(getString(R.string.end_date));
                }

                // Builds the all-children question from the current first name, the type and
                // LGName. With first name Ann, a type text T at position 0 and LGName Bob Lee, the
                // result is "Do You Want Ann To T All Of Bob Lee's Children ?". The first name is
                // read at selection time, so a name typed afterwards is not reflected.
                String qs="Do You Want "+edtFName.getText().toString()+" To ";
                // Position 2 gets a combined wording; an unmatched type puts no type word into the
                // question.
                if(pos==2)
                    qs+="Pick Up And Drop Off";
                else if(pos>-1)
                    qs+=spnType.getText().toString();
                qs+=" All Of "+LGName+"'s Children ?";
                tvLegalGuardianName.setText(qs);
            }
        });


        // Every edit reruns searchStudent and rebuilds the result rows; an empty query matches
        // every student because any string contains the empty string.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchStudent(s.toString());
            }
        });

        v.findViewById(R.id.imgnext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order, and the first one that fails shows its toast and stops;
                // middle name and email are optional. Only when all checks pass does the security
                // panel replace the details panel.
                if (getText(edtFName.getText().toString()).length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter_fname));
                } else if (getText(edtLName.getText().toString()).length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter_lname));
                }  else if (spPhone.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), listofCountryName.get(0));
                } else if (getText(edtPhone.getText().toString()).length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.phonenumber));
                } else if (!Utils.isValidPhone(edtPhone.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.phonenoerror));
                }  else if (spGender.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strGender[0]);
                } else {
                    layoutPersonDetails.setVisibility(View.GONE);
                    layoutSecurity.setVisibility(View.VISIBLE);
                }
            }
        });
        // Going back does not clear the chosen student, guardian or entered details, so choosing
        // another student later overwrites studentID and the guardian fields.
        v.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutPersonDetails.setVisibility(View.GONE);
                layoutChooseStudent.setVisibility(View.VISIBLE);
            }
        });
        v.findViewById(R.id.imgback2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutSecurity.setVisibility(View.GONE);
                layoutPersonDetails.setVisibility(View.VISIBLE);
            }
        });

        v.findViewById(R.id.btnpicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The previous encoding is discarded before choosing, so a cancelled or failed
                // pick leaves no photo for the submit check even if the old image is still on
                // screen.
                imagebase64format = null;
                selectImage();
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two labels act as one toggle: the chosen label gets the pressed background
                // and white text, and the other gets the frame and black text.
                no_yes=false;
                tvNo.setBackgroundResource(R.drawable.bg_back_pressed);
                tvNo.setTextColor(getResources().getColor(R.color.whitecolor));
                tvYes.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
                tvYes.setTextColor(getResources().getColor(R.color.black));
            }
        });
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                no_yes=true;
                tvNo.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
                tvNo.setTextColor(getResources().getColor(R.color.black));
                tvYes.setBackgroundResource(R.drawable.bg_back_pressed);
                tvYes.setTextColor(getResources().getColor(R.color.whitecolor));
            }
        });
        v.findViewById(R.id.imgstartdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap creates a new picker that writes the chosen date into the start field;
                // the end date picker does the same for its own field.
                DatePickerFragment df=new DatePickerFragment();
                df.setEditTextToDisplay(edtStartDate);
                df.show(getChildFragmentManager(),null);
            }
        });

        v.findViewById(R.id.imgenddate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment df=new DatePickerFragment();
                df.setEditTextToDisplay(edtEndDate);
                df.show(getChildFragmentManager(),null);
            }
        });

        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The type must match a listType entry exactly, so free text typed into the
                // dropdown fails. Dates are optional but must pass chkUIDateIsValid when present.
                // Either a card type or a picture is required, and a card type needs a card
                // number.
                String sDate = getText(edtStartDate.getText().toString().trim());
                String eDate = getText(edtEndDate.getText().toString().trim());
                String cType = getText(edtCardType.getText().toString().trim());
                String cNum = getText(edtCardNum.getText().toString().trim());
                if(listType.indexOf(spnType.getText().toString())<=-1){
                    Utils.showToast(getActivity(),strPickUpType[0]);
                }else if (sDate.length()>0 && !Utils.chkUIDateIsValid(sDate)) {
                    Utils.showToast(getActivity(), getString(R.string.invalid_date));
                } else if(eDate.length()>0 && !Utils.chkUIDateIsValid(eDate)) {
                    Utils.showToast(getActivity(), getString(R.string.invalid_date));
                }else if (cType.length() == 0 && imagebase64format == null) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " Card Details Or Take A Picture");
                } else if (cType.length() > 0 && cNum.length()==0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.card_number));
                } else {
                    try {
                        // The order of the dates is checked only when both are present, using the
                        // dd/MM/yyyy pattern; equal dates pass because after is strict, and a
                        // start later than the end shows the date error and stops before sending.
                        if(sDate.length()>0 && eDate.length()>0) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            Date d1 = sdf.parse(sDate);
                            Date d2=sdf.parse(eDate);
                            if(d1.after(d2)){
                                Utils.showToast(getActivity(),getString(R.string.dateerror));
                                return;
                            }
                        }
                        sendData();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The branch row is shown only when branches exist, and a single branch is selected up
        // front by setting its text.
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
        }
        if (listBranch.size() == 1) {
            spBranch.setText(listBranch.get(0));
        }
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On branch selection, the classroom lists are rebuilt from masterListOfClassroom,
                // keeping entries whose Branch_Identifier matches case-insensitively, and the
                // classroom text is cleared. The classroom listener attached here behaves the same
                // as the one set in setClassroom.
                String selBranchName = spBranch.getText().toString();
                String branchId = listOfBranch.get(listBranch.indexOf(selBranchName)).get("Branch_Identifier");
                if (listBranch.contains(selBranchName)) {
                    spnClassroom.setText("");
                    listOfClassroom.clear();
                    listClassroom.clear();
                    for (HashMap<String, String> obj : masterListOfClassroom) {
                        if (branchId.equalsIgnoreCase(obj.get("Branch_Identifier"))) {
                            listOfClassroom.add(obj);
                        }
                    }
                    for (int i = 0; i < listOfClassroom.size(); i++) {
                        HashMap<String, String> temp = listOfClassroom.get(i);
                        listClassroom.add(temp.get("Classroom_Name"));
                    }
                    spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            int pos = listClassroom.indexOf(spnClassroom.getText().toString());
                            if (pos > -1) {
                                String classroomId = listOfClassroom.get(pos).get("Classroom_Identifier");
                                setStudent(classroomId);
                            }else{
                                listClassStudents.clear();
                            }
                        }
                    });
                }
            }
        });

        spBranch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the branch text restores every classroom from the master list;
                // listOfClassroom is replaced with a new copy, while listClassroom is refilled in
                // place.
                if (s.toString().trim().length() == 0) {
                    spnClassroom.setText("");
                    listOfClassroom.clear();
                    listClassroom.clear();
                    listOfClassroom = new ArrayList<>(masterListOfClassroom);
                    for (int j = 0; j < listOfClassroom.size(); j++) {
                        HashMap<String, String> temp = listOfClassroom.get(j);
                        listClassroom.add(temp.get("Classroom_Name"));
                    }
                }
            }
        });
        // Classrooms load after the branch listeners are attached; getStudent loads the full
        // student list that both the search and the classroom filter read.
        setClassroom();
        getStudent();
    }

    /**
     * Reads the inputs again; the submit handler has already validated them and compared the
     * dates.
     */
    private void sendData() {
        String sDate = getText(edtStartDate.getText().toString().trim());
        String eDate = getText(edtEndDate.getText().toString().trim());
        String cType = getText(edtCardType.getText().toString().trim());
        String cNum = getText(edtCardNum.getText().toString().trim());
        try {
            // When no_yes is true, Student_Identifier is left out, so the request covers the
            // guardian's children rather than one student.
            JSONObject parameters = new JSONObject();

            // Pick-up data
            if(!no_yes)
                parameters.put("Student_Identifier", studentID);
            // Dates are sent only as a pair; a single start or end date is accepted by validation
            // but not included.
            if(sDate.length()>0 && eDate .length()>0) {
                parameters.put("Pick_Up_Drop_Off_Start_Date", Utils.sendDateToApi(sDate));
                parameters.put("Pick_Up_Drop_Off_End_Date", Utils.sendDateToApi(eDate));
            }
            parameters.put("Legal_Guardian_Identifier", legalGuardainID);
            parameters.put("School_Identifier", pref.getSchoolId());

            parameters.put("Pick_Up_Drop_Off_Type", spnType.getText().toString());
            // With org.json, putting a null value removes the key, so with no photo the picture
            // key is absent rather than sent as null.
            parameters.put("Responsible_Person_Picture", imagebase64format);
            parameters.put("Responsible_Person_Card", cNum);
            parameters.put("Responsible_Person_Card_Type", cType);
            parameters.put("Pick_Up_Allowed", 1);
            parameters.put("Responsible_Person_Status", "Active");
            parameters.put("Created_By", pref.getName());
            parameters.put("Updated_By", pref.getName());

            // person detail
            JSONArray pd = new JSONArray();
            JSONObject pdata = new JSONObject();
            pdata.put("Frist_Name", edtFName.getText().toString());
            pdata.put("Middle_Name", edtMName.getText().toString());
            pdata.put("Last_Name", edtLName.getText().toString());
            pdata.put("Gender", spGender.getSelectedItem().toString());
            // The number is the country code at the spinner position followed directly by the
            // digits: code C and number N become CN, with no separator.
            pdata.put("Mobile_Phone_Number_1", listofCountryCode.get(spPhone.getSelectedItemPosition()) + edtPhone.getText().toString());
            // The email key is added only when the trimmed text is non-empty.
            if (edtEmail.getText().toString().trim().length() > 0) {
                pdata.put("Email_Address_1", edtEmail.getText().toString().trim());
            }
            pd.put(pdata);
            parameters.put("Person_Detail", pd);

            // network code
            HashMap<String, String> params = new HashMap<>();
            // ParseController receives the target address under "url" and the serialized JSON
            // under "body".
            params.put("url", Constant.URL + "pick_up_drop_off");
            params.put("body", parameters.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    // On success, the form is reset and the first panel shown again; studentID,
                    // legalGuardainID and LGName are not reset, and a new student selection
                    // overwrites them.
                    displayMessage(result);
                    clearUI();
                    layoutSecurity.setVisibility(View.GONE);
                    layoutChooseStudent.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailed(String error) {
                    displayMessage(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Loads the classrooms of the permitted branches
     */
    private void setClassroom() {
        // Runs only when the shared classroom list has entries; otherwise the classroom lists stay
        // empty. The filtered result is also saved as the master list that branch filtering starts
        // from.
        if (ClassRoom.listOfClassroom.size() > 0) {
            listOfClassroom.clear();
            listOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom);
            listOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(listOfClassroom));
            masterListOfClassroom = new ArrayList<>(listOfClassroom);
            for (int i = 0; i < listOfClassroom.size(); i++) {
                HashMap<String, String> temp = listOfClassroom.get(i);
                listClassroom.add(temp.get("Classroom_Name"));
            }
            // The chosen name is mapped back to its classroom by its index in listClassroom; with
            // duplicate names, indexOf picks the first. An unmatched name clears the student
            // names.
            spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int pos = listClassroom.indexOf(spnClassroom.getText().toString());
                    if (pos > -1) {
                        String classroomId = listOfClassroom.get(pos).get("Classroom_Identifier");
                        setStudent(classroomId);
                    }else{
                        listClassStudents.clear();
                    }
                }
            });
        }
    }

    /**
     * Copies each entry of the shared distinct-student array into a map. getString throws on a
     * missing key, which ends the loop, so the students added before the bad entry are kept and
     * the rest are skipped.
     */
    private void getStudent() {
        listOfStudents.clear();
        try {
            JSONArray parentArray = Student.distinctStudentJSONArray;
            if (parentArray.length() > 0) {
                for (int i = 0; i < parentArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject obj = parentArray.getJSONObject(i);
                    map.put("Frist_Name", obj.getString("Frist_Name"));
                    map.put("Last_Name", obj.getString("Last_Name"));
                    map.put("Middle_Name", obj.getString("Middle_Name"));
                    map.put("Person_Identifier", obj.getString("Person_Identifier"));
                    map.put("Student_Identifier", obj.getString("Student_Identifier"));
                    map.put("Status", obj.getString("Status"));
                    map.put("Gender", obj.getString("Gender"));
                    map.put("Classroom_Name", obj.getString("Classroom_Name"));
                    map.put("Classroom_Identifier", obj.getString("Classroom_Identifier"));
                    // The source key School_Generated_Id is stored under the key
                    // School_Generated_Identifier in the map.
                    map.put("School_Generated_Identifier", obj.getString("School_Generated_Id"));
                    // Students already in the list by Student_Identifier are skipped, so each
                    // student appears once even if the array repeats them.
                    if (!isFound(map.get("Student_Identifier"))) {
                        listOfStudents.add(map);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Compares case-insensitively against every student loaded so far with a linear scan, so
     * loading n students costs on the order of n squared comparisons.
     */
    private boolean isFound(String studentID){
        boolean found = false;
        for(HashMap<String,String> temp : listOfStudents){
            if(temp.get("Student_Identifier").equalsIgnoreCase(studentID )) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Filters the loaded students by classroom identifier and lists each as first name, a space,
     * then last name. The student listener is attached only when the classroom has students; two
     * students with the same display name resolve to the first one.
     */
    private void setStudent(String classroomId) {
        listOfClassStudents.clear();
        listClassStudents.clear();
        if (listOfStudents.size() > 0) {
            for (HashMap<String, String> obj : listOfStudents) {
                if (classroomId.equalsIgnoreCase(obj.get("Classroom_Identifier"))) {
                    listOfClassStudents.add(obj);
                }
            }
        }
        if (listOfClassStudents.size() > 0) {
            for (HashMap<String, String> obj : listOfClassStudents) {
                listClassStudents.add(obj.get("Frist_Name") + " " + obj.get("Last_Name"));
            }

            spnStudents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int pos = listClassStudents.indexOf(spnStudents.getText().toString());
                    if (pos > -1) {
                        getLegalGuardian(listOfClassStudents.get(pos).get("Student_Identifier"));
                    }
                }
            });
        }
    }

    /**
     * Matches the query as a case-insensitive substring of the first or the last name. Each row's
     * tag is its index in the local match list, which the click handler closes over, so a row
     * opens the guardian lookup for exactly that student.
     */
    private void searchStudent(String s) {
        llayout.removeAllViews();
        ArrayList<HashMap<String, String>> listStudents=new ArrayList<>();
        for (HashMap<String, String> obj : listOfStudents) {
            if (obj.get("Frist_Name").toLowerCase().contains(s.toLowerCase()) || obj.get("Last_Name").toLowerCase().contains(s.toLowerCase())) {
                listStudents.add(obj);
            }
        }
        if(listStudents.size()>0) {
            LayoutInflater inflater=LayoutInflater.from(getActivity());
            for(int i= 0;i<listStudents.size();i++) {
                View view= inflater.inflate(R.layout.row_search_fragment,llayout,false);
                view.setTag(i);
                HashMap<String,String> temp=listStudents.get(i);
                TextView tvName=view.findViewById(R.id.tvsearch);
                tvName.setText(temp.get("Frist_Name")+" "+temp.get("Last_Name"));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The keyboard is hidden before the guardian request so that the loading
                        // indicator and the next panel are not covered.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        int pos=(int)view.getTag();
                        getLegalGuardian(listStudents.get(pos).get("Student_Identifier"));
                    }
                });
                llayout.addView(view);
            }
        }
    }
    /**
     * Integer.valueOf throws on a non-numeric identifier before any request is made. Only the
     * first guardian in the response is used. If none is found, or the identifier is zero, the
     * panel does not change and no message is shown, and LGName keeps any earlier value.
     */
    private void getLegalGuardian(String studentID) {
        this.studentID=Integer.valueOf(studentID);
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "legal_guardian?student_id=" + studentID + "&school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    legalGuardainID = 0;
                    JSONArray array=new JSONArray(result);
                    if(array.length()>0) {
                        JSONObject obj = array.getJSONObject(0);
                        legalGuardainID = Integer.valueOf(convertNullToZerp(obj.getString("Legal_Guardian_Identifier")));
                        LGName=obj.getString("Frist_Name")+" "+obj.getString("Last_Name");
                    }
                }catch (Exception e){e.printStackTrace();}
                if(legalGuardainID>0) {
                    layoutChooseStudent.setVisibility(View.GONE);
                    layoutPersonDetails.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailed(String error) {
                displayMessage(error);
            }
        });
    }
    /**
     * Options are matched by their displayed text. Taking a photo needs write permission to insert
     * the MediaStore row; without it, the permission is requested and onPermissionsGranted repeats
     * the insert and launch. The gallery path opens the content picker directly.
     */
    private void selectImage() {
        final CharSequence[] options = {getString(R.string.takephoto), getString(R.string.select_gallery), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.addphoto));

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getString(R.string.takephoto))) {

                    values.put(MediaStore.Images.Media.TITLE, "Camera_Example.jpg");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");

                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        // The inserted row's URI is kept in imageUri for the pre-19 camera branch
                        // of onActivityResult.
                        imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), SELECT_CAMERA);

                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_MEMORY);
                    }

                } else if (options[item].equals(getString(R.string.select_gallery))) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), SELECT_GALLERY);
                } else if (options[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Resets the inputs of all three panels and the photo, but keeps the branch selection and the
     * loaded classroom and student lists.
     */
    private void clearUI(){
        spnClassroom.setText("");
        spnStudents.setText("");
        edtSearch.setText("");
        llayout.removeAllViews();
        listOfClassStudents.clear();

        spnType.setText("");
        edtSearch.setText("");
        llayout.removeAllViews();

        edtFName.setText("");
        edtMName.setText("");
        edtLName.setText("");
        edtEmail.setText("");
        spPhone.setSelection(0);
        edtPhone.setText("");
        spGender.setSelection(0);

        edtStartDate.setText("");
        edtEndDate.setText("");
        edtCardNum.setText("");
        edtCardType.setText("");
        imagebase64format = null;
        imgPicture.setImageBitmap(null);
        no_yes=false;
    }

    /**
     * Forwarding to EasyPermissions is what makes onPermissionsGranted and onPermissionsDenied run
     * for these requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        // Resumes the action that was blocked: code REQUEST_WRITE_EXTERNAL_MEMORY retakes the
        // camera path, and REQUEST_WRITE_EXTERNAL_MEMORY_2 reopens the gallery. Other codes do
        // nothing here.
        if (requestCode == REQUEST_WRITE_EXTERNAL_MEMORY) {
            imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_CAMERA);
        }
        if (requestCode == REQUEST_WRITE_EXTERNAL_MEMORY_2) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_GALLERY);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The rationale request reuses the denied request code and permissions, and is made once.
        if (!rationaleShown) {
            rationaleShown = true;
            EasyPermissions.requestPermissions(getActivity(),
                    getString(R.string.rationale_memory),
                    requestCode,
                    perms.toArray(new String[0]));
        }

        // Check whether the user denied permissions and checked NEVER ASK AGAIN.
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Can run on the same denial as the rationale request when the user has chosen never
            // to be asked again.
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Turns the returned picture into both the preview and the base64 string the submit check and
     * request use. Results without RESULT_OK or without data are ignored for both known request
     * codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri imageuri;
        Bitmap bmp = null;
        switch (requestCode) {

            case SELECT_CAMERA:
                if (resultCode == Activity.RESULT_OK && null != data) {


                    // Below API 19, the file path is read through the DATA column of imageUri and
                    // loaded by MainActivity's image loader. The base64 string is set only when
                    // loading completes asynchronously, so a submit before then sees no photo.
                    if (Build.VERSION.SDK_INT < 19) {

                        try {
                            String[] proj = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getActivity().getContentResolver().query(imageUri, proj, null, null, null);
                            cursor.moveToFirst();

                            int column_index = cursor.getColumnIndex(proj[0]);

                            picturePath = cursor.getString(column_index);

                            ((MainActivity) getActivity()).imageLoader.displayImage("file://" + picturePath, imgPicture, ((MainActivity) getActivity()).options, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    imagebase64format = Constant.encodeTobase64(loadedImage);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });

                            cursor.close();
                        } catch (Exception e) {
                            Utils.showToast(getActivity(), getString(R.string.fail_image));
                        }

                    } else {
                        // From API 19 on, the bitmap is taken from the "data" extra of the capture
                        // result. It is then stored in MediaStore to obtain a URI for the preview
                        // and encoded to base64.
                        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                            bmp = (Bitmap) data.getExtras().get("data");

                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);


                            String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bmp, "title", null);
                            imageuri = Uri.parse(path);

                            imagebase64format = Constant.encodeTobase64(bmp);
                            imgPicture.setImageURI(imageuri);
                        } else {
                            // Without read permission, the captured bitmap is dropped and the
                            // permission is requested, so the user has to take the picture again
                            // after granting.
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, SELECT_CAMERA);
                        }
                    }

                }
                break;

            case SELECT_GALLERY:
                // The gallery path requires write permission and decodes the full bitmap from the
                // picked URI. A read failure shows the failure toast and leaves the photo unset.
                if (resultCode == Activity.RESULT_OK && null != data) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        imageuri = data.getData();
                        try {
                            bmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageuri);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Utils.showToast(getActivity(), getString(R.string.fail_image));
                            break;
                        }
                        imagebase64format = Constant.encodeTobase64(bmp);
                        imgPicture.setImageURI(imageuri);

                    } else {
                        // After this request is granted, onPermissionsGranted reopens the gallery,
                        // and the user picks the image again.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_MEMORY_2);
                    }
                }
                break;
            // Any other request code delivered to this fragment shows the image failure toast.
            default:
                Utils.showToast(getActivity(), getString(R.string.fail_image));
                break;
        }
    }
}
