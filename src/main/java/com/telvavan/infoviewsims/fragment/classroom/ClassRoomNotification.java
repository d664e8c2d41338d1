/*
 * Builds and sends a classroom notice. The user picks a classroom or a student group (optionally
 * narrowed by branch), a notification template, the students, and up to four course rows with
 * topic, due date and attachments. Each dropdown's name list is index-aligned with a list of
 * record maps, so indexOf on the typed text finds the backing record. Course rows live in
 * listofSpinner and are redrawn by changeData, and their attachment paths sit in mapPath under the
 * row index. setTextForMsg fills the chosen template into etMsg as a preview. Dialog and picker
 * results return through onActivityResult by request code. Sending either posts JSON through
 * ParseController, or, when files are attached, starts a multipart upload and hands the JSON body
 * to the UploadReceiver.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.CommentClassFragmentFragment;
import com.telvavan.infoviewsims.dialog.DatePickerForDay;
import com.telvavan.infoviewsims.dialog.MediaPreview;
import com.telvavan.infoviewsims.dialog.SelectStudentClassroomNotificationDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.services.UploadReceiver;
import com.telvavan.infoviewsims.utils.ImageUtility;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gotev.uploadservice.MultipartUploadRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so that storage and foreground-service grants or
 * denials come back to onPermissionsGranted and onPermissionsDenied with the request code that was
 * used to ask.
 */
public class ClassRoomNotification extends BaseFragment implements EasyPermissions.PermissionCallbacks {

    /**
     * Becomes true as soon as a template response reaches chkResponseTemplate. Until then
     * setTextForMsg does nothing, so edits made to course rows before the templates load neither
     * touch etMsg nor raise the failure toast.
     */
    boolean isCompleted = false;
    private EditText etMsg, etComment;

    private LinearLayout llClassroomNotification;

    private TextView tvAttachNote;
    private Button btnAddSubject, btnSelectStudent;
    private AutoCompleteTextView spClassRoom, spNType, spBranch, spGroup;
    private RelativeLayout relBranch;
    /**
     * strClass[0] and strNtype[0] serve as the toast texts in alertDialog when no valid classroom
     * or template is chosen.
     */
    private String strClass[], strCourse[], strNtype[];
    UserPreference pref;
    //arraylist
    private List<HashMap<String, String>> listofClass = new ArrayList<>();
    /**
     * Classrooms that hold at least one student of the selected group, each added once, filled by
     * getStudentByGroup from ClassRoom.listOfClassroom.
     */
    private ArrayList<HashMap<String, String>> masterListOfGroupClasses = new ArrayList<>();
    /**
     * Group classrooms after any branch filter. While a group is selected, this list is
     * index-aligned with listClassroom, so a classroom name's index yields its
     * Classroom_Identifier here.
     */
    private ArrayList<HashMap<String, String>> listofGroupClassRoom = new ArrayList<>();
    /**
     * Copy of every known classroom; the source for listofClass whenever no group is selected and
     * no branch narrows it.
     */
    private ArrayList<HashMap<String, String>> masterListOfClasses = new ArrayList<>();
    /**
     * Every student returned for the selected group. listofStudents is filtered out of it by
     * classroom.
     */
    private ArrayList<HashMap<String, String>> masterlistOfStudents = new ArrayList<>();
    /**
     * Copied from SchoolBranch.listOfBranch when the fragment is constructed. An empty copy hides
     * the branch row in setBranch.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<HashMap<String, String>> listofCourse = new ArrayList<>();
    /**
     * Templates returned for the Classroom audience, minus FinalReports, index-aligned with
     * listNoticeTemplate.
     */
    private List<HashMap<String, String>> listofSchoolNotification = new ArrayList<>();
    /**
     * Groups whose Group_Type is Student, sorted by name and index-aligned with listStudentGroups.
     */
    private ArrayList<HashMap<String, String>> listOfStudentGroups = new ArrayList<>();
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>();
    private List<String> listNoticeTemplate = new ArrayList<>();
    private ArrayList<String> listStudentGroups = new ArrayList<>();
    int classId = 0;
    /**
     * The list handed to the select-student dialog through a static field, so that dialog works on
     * this same list object.
     */
    private ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>();
    /**
     * strSelectedStudent holds the comma-separated student identifiers returned by dialog request
     * 254. While it is null, alertDialog refuses to send. strComment comes back from the comment
     * dialog, request 253.
     */
    private String strClassName = "", strSelectedStudent = null, strComment = null;
    private boolean isAllSelected = false;
    /**
     * One map per course row with the keys Name, Course_Identifier, Topic and Due_Date, plus
     * picturePath once a file is attached. A row's index in this list is its key in mapPath and
     * mapFileType.
     */
    private List<HashMap<String, String>> listofSpinner = new ArrayList<>();
    private List<String> listofCourseName = new ArrayList<>();
    /**
     * Scratch label for the latest pick: either a single file path or a count text such as "3
     * Images selected". onActivityResult copies it into the row map.
     */
    private String picturePath = "";
    /**
     * Index of the row whose attach or preview link was tapped last. onActivityResult writes every
     * picker result into this row, so it must be set before a picker or the preview opens.
     */
    private int tag;
    private String url = "";
    /**
     * Row index as a string mapped to that row's file paths. A non-empty map makes callWebService
     * upload through uploadMultipart instead of calling callAPI.
     */
    private HashMap<String, List<String>> mapPath = new HashMap<>();
    /**
     * Row index as a string mapped to the kind of files stored: Image, Video, Document, Audio or
     * Multiple.
     */
    private HashMap<String, String> mapFileType = new HashMap<>();
    /**
     * Request code for the FOREGROUND_SERVICE permission, used both when asking and when handling
     * a denial.
     */
    private static int FOREGROUND_SERVICE = 200;
    private UploadReceiver uploadReceiver;
    /**
     * Set once a multipart upload has started, which keeps the receiver registered past onDestroy.
     */
    private boolean uploadStarted = false;
    /**
     * Flips on every call to onPermissionsDenied. Storage is asked for again only when the flag
     * was false before the flip, so of two denials in a row only the first re-asks.
     */
    private boolean storageAskedAgain = false;

    private OnClickListener mShowDatePickerDueDate = new OnClickListener() {
        @Override
        public void onClick(View view) {
            DatePickerForDay datePickerShow = new DatePickerForDay();
            datePickerShow.show(getChildFragmentManager(), null);
        }
    };


    public static ClassRoomNotification newInstance(Bundle bundle) {
        ClassRoomNotification classRoomNotification = new ClassRoomNotification();
        classRoomNotification.setArguments(bundle);
        return classRoomNotification;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is created and registered before any upload can start. onDestroy
        // unregisters it only if no upload was started.
        uploadReceiver = new UploadReceiver();
        uploadReceiver.register(getActivity());
    }

    @Override
    public void onDestroy() {
        // A started upload still needs the receiver to deliver the JSON body when it completes.
        if (!uploadStarted) {
            uploadReceiver.unregister(getActivity());
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        // Both lists are fresh copies, so the clear() calls in setClassroomBranch empty only this
        // fragment's lists and leave the static ClassRoom list intact; the maps inside are still
        // shared.
        masterListOfClasses = new ArrayList<>(ClassRoom.listOfClassroom);
        listofClass = new ArrayList<>(masterListOfClasses);

        // Runs after onCreateView, so the dropdowns exist. Classrooms are filled first, then
        // groups and branches, whose listeners read those classroom lists.
        chkClassRoomList();
        getStudentGroups();
        setBranch();
        setTitle(getString(R.string.classnotice));
        // Templates are fetched and the cached course list is parsed only when the device is
        // online. Offline, neither dropdown is filled and isCompleted stays false.
        if (Utils.isNetworkAvailable(getActivity())) {
            Map<String, String> mapParam = new HashMap<>();
            // The query limits the templates to this school and to the Classroom audience level.
            mapParam.put("url", Constant.URL + "school/notification_templates?" + "school_id=" + pref.getSchoolId()+"&audience_level=Classroom");
            new ParseController(getActivity(), ParseController.HttpMethod.GET, mapParam, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    chkResponseTemplate(response);
                }

                @Override
                public void onFailed(String error) {

                }
            });
            // Courses come from the cached preference text, not the network, and are parsed at
            // once while the template request is still running.
            chkCourseResponse(pref.getCOURSECACHE());
        } else {
            internetError();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.classnotification, container, false);
        initUI(rootView);


        return rootView;
    }

    /**
     * Binds views and listeners once per view creation. Each dropdown receives the same name-list
     * object that is filled later, once the data arrives.
     */
    private void initUI(View v) {
        etMsg = v.findViewById(R.id.etmsg);
        // A Scroller and ScrollingMovementMethod let long template text scroll inside the message
        // field.
        etMsg.setScroller(new Scroller(getActivity()));
        etMsg.setVerticalScrollBarEnabled(true);
        etMsg.setMovementMethod(new ScrollingMovementMethod());
        btnAddSubject = v.findViewById(R.id.btnaddsubject);
        llClassroomNotification = v.findViewById(R.id.llclassroomnotification);
        tvAttachNote = v.findViewById(R.id.tvnote);
        spClassRoom = v.findViewById(R.id.spclassroom);
        spNType = v.findViewById(R.id.spnotificationtype);
        spBranch = v.findViewById(R.id.spbranch);
        spGroup = v.findViewById(R.id.spgroup);
        relBranch = v.findViewById(R.id.relbranch);
        strClass = getResources().getStringArray(R.array.classroom);
        strCourse = getResources().getStringArray(R.array.selectsubjectcourse);
        strNtype = getResources().getStringArray(R.array.selectntype);

        ImageView imgClassRoom = v.findViewById(R.id.imgclassroom);
        ImageView imgNoticeType = v.findViewById(R.id.imgnotificationtype);
        ImageView imgSelectBranch = v.findViewById(R.id.imgbranch);
        ImageView imgGroup = v.findViewById(R.id.imggroup);
        setDropdownFilter(spClassRoom, imgClassRoom, listClassroom);
        setDropdownFilter(spNType, imgNoticeType, listNoticeTemplate);
        setDropdownFilter(spBranch, imgSelectBranch, listBranch);
        setDropdownFilter(spGroup, imgGroup, listStudentGroups);

        etComment = v.findViewById(R.id.etcomment);
        etComment.setScroller(new Scroller(getActivity()));
        etComment.setVerticalScrollBarEnabled(true);
        etComment.setMovementMethod(new ScrollingMovementMethod());
        btnSelectStudent = v.findViewById(R.id.btnselectstudent);
        // Hidden until a classroom, or a group with students, is picked.
        btnSelectStudent.setVisibility(View.GONE);

        Button btnSend = v.findViewById(R.id.btnsend);
        btnSend.setOnClickListener(btnClickListener);
        Button btnAdditionalDetails = v.findViewById(R.id.btnadditionaldetails);
        btnAdditionalDetails.setOnClickListener(btnClickListener);
        Button btnCancel = v.findViewById(R.id.btncancel);
        btnCancel.setOnClickListener(btnClickListener);
        btnSelectStudent.setOnClickListener(btnClickListener);
        btnAddSubject.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeData(1);
            }
        });
        v.findViewById(R.id.btnremovesubject).setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                changeData(2);
            }
        });
    }

    /**
     * check 1 appends an empty row, check 2 drops the last row, and any other value (0 is used
     * after attachments change) only redraws. Each redraw rebuilds every row view from
     * listofSpinner. For example, with two rows, check 2 removes mapPath key "1" and row 1, then
     * draws row 0 alone.
     */
    private void changeData(int check) {
        // With four rows already present, a further add only disables the button and leaves the
        // rows as they are, which caps the rows at four.
        if (listofSpinner.size() >= 4 && check == 1) {
            btnAddSubject.setEnabled(false);
        } else {
            int i;
            // Clears the container so the loop below can redraw all rows from listofSpinner
            // without duplicates.
            llClassroomNotification.removeAllViews();
            if (check == 1) {
                HashMap<String, String> map = new HashMap<>();
                map.put("Name", "");
                map.put("Course_Identifier", "");
                map.put("Topic", "");
                map.put("File_Name", "");
                map.put("Due_Date", "");
                listofSpinner.add(map);
            } else if (check == 2) {
                if (listofSpinner.size() == 0)
                    return;
                btnAddSubject.setEnabled(true);
                // Only the last row is removed, so the index keys of the remaining rows in mapPath
                // stay valid.
                mapPath.remove(String.valueOf(listofSpinner.size() - 1));
                listofSpinner.remove(listofSpinner.size() - 1);
            }
            // Runs before the empty check, so removing the last row also takes its values out of
            // the preview.
            setTextForMsg(3);
            if (listofSpinner.size() == 0)
                return;
            LayoutInflater li = getActivity().getLayoutInflater();
            li = LayoutInflater.from(getActivity());
            // Set when any row has an attachment, to show the attachment note below the rows.
            boolean b = false;
            for (i = 0; i < listofSpinner.size(); i++) {
                HashMap<String, String> map = listofSpinner.get(i);
                final View v = li.inflate(R.layout.rowspinner, llClassroomNotification, false);
                // The row index is stored on the view and read back inside each listener when it
                // fires, rather than captured from the loop variable.
                v.setTag(i);
                AutoCompleteTextView spCourse = v.findViewById(R.id.spcourse);
                ImageView imgCourse = v.findViewById(R.id.imgcourse);
                ImageView imgDueDate = v.findViewById(R.id.imgduedate);
                EditText etTopic = v.findViewById(R.id.ettopic);
                EditText etDueDate = v.findViewById(R.id.etduedate);
                TextView tvAttach = v.findViewById(R.id.tvattachement);
                TextView tvAttached = v.findViewById(R.id.tvattached);
                TextView tvPreview = v.findViewById(R.id.tvpreview);
                tvPreview.setPaintFlags(tvPreview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                setDropdownFilter(spCourse, imgCourse, listofCourseName);
                spCourse.setAdapter(spinnerAdap2(listofCourseName));
                spCourse.setText(map.get("Name"));

                // Saved values are restored before the text watchers are attached, so the restore
                // does not fire them and re-enter setTextForMsg.
                etTopic.setText(map.get("Topic"));
                etDueDate.setText(map.get("Due_Date"));


                // picturePath is either a path or a count label. A path is cut to its last segment
                // from the slash onward, so "/sdcard/DCIM/a.jpg" shows as "/a.jpg"; a label such
                // as "2 Images selected" has no slash and shows whole.
                if (getText(map.get("picturePath")).length() > 0) {
                    String filePath = map.get("picturePath");
                    if (filePath.contains("/")) {

                        filePath = filePath.substring(filePath.lastIndexOf("/"));
                    }
                    tvAttached.setText(filePath);
                    tvPreview.setVisibility(View.VISIBLE);
                    b = true;

                } else {
                    tvAttached.setText("");
                    tvPreview.setVisibility(View.GONE);
                }

                // Records this row as the target before the chooser opens, so the result lands on
                // it in onActivityResult.
                tvAttach.setOnClickListener(v1 -> {
                    tag = (int) v.getTag();
                    selectFile();

                });

                tvPreview.setOnClickListener(v1 -> {
                    tag = (int) v.getTag();
                    Log.w("tag", String.valueOf(tag));
                    ArrayList<String> listPath = new ArrayList<>();
                    // Copies this row's paths for MediaPreview, which receives them through static
                    // fields; edits come back through request code 12.
                    listPath = new ArrayList<>(mapPath.get(String.valueOf(tag)));
                    Log.w("list", listPath.toString());
                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    Fragment fragment1 = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
                    if (fragment1 != null) {
                        ft.remove(fragment1);
                    }
                    ft.addToBackStack(null);
                    MediaPreview.mediaPathList = listPath;
                    MediaPreview.mediaType = mapFileType.get(String.valueOf(tag));

                    DialogFragment dialogFragment = new MediaPreview();
                    // Request code 12 makes onActivityResult rebuild the row's path list and label
                    // from MediaPreview.mediaPathList.
                    dialogFragment.setTargetFragment(ClassRoomNotification.this, 12);
                    dialogFragment.show(ft, "dialog1");

                });

                imgDueDate.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DatePickerForDay datePickerShow = new DatePickerForDay();
                        // The date picker writes into this row's field, and the etDueDate watcher
                        // then copies the text into the row map.
                        datePickerShow.setEditTextToDisplay(etDueDate);
                        datePickerShow.show(getChildFragmentManager(), null);

                    }
                });
                // Stores the picked name. Only when it is a known course is its Course_Identifier
                // taken from the parallel listofCourse. For names ["Art", "Math"], picking "Math"
                // reads listofCourse.get(1).
                spCourse.setOnItemClickListener((adapterView, view, i1, l) -> {
                    int checkTag = (int) v.getTag();
                    HashMap<String, String> map1 = listofSpinner.get(checkTag);
                    map1.put("Name", spCourse.getText().toString());
                    if (listofCourseName.contains(spCourse.getText().toString())) {
                        map1.put("Course_Identifier", listofCourse.get(listofCourseName.indexOf(spCourse.getText().toString())).get("Course_Identifier"));
                    }

                    listofSpinner.set(checkTag, map1);
                    setTextForMsg(3);

                });

                // Keeps the row map in step with the topic field on every edit and refreshes the
                // preview.
                etTopic.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                        int checkTag = (int) v.getTag();
                        HashMap<String, String> map1 = listofSpinner.get(checkTag);
                        map1.put("Topic", s.toString());

                        listofSpinner.set(checkTag, map1);
                        setTextForMsg(3);
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }
                });

                // Keeps the row map in step with the due date field, including text written by the
                // date picker.
                etDueDate.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                        int checkTag = (int) v.getTag();
                        HashMap<String, String> map1 = listofSpinner.get(checkTag);
                        map1.put("Due_Date", s.toString());

                        listofSpinner.set(checkTag, map1);
                        setTextForMsg(3);
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }
                });


                llClassroomNotification.addView(v);
            }
            // The attachment note is shown only if at least one drawn row has a file.
            if (b)
                tvAttachNote.setVisibility(View.VISIBLE);
            else
                tvAttachNote.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the current comment to the dialog through a static field. The dialog returns its text
     * with the extra "comment" under request code 253.
     */
    public void showCommentDialog() {

        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        Fragment fragment1 = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
        if (fragment1 != null) {
            ft.remove(fragment1);
        }
        ft.addToBackStack(null);

        DialogFragment dialogFragment = CommentClassFragmentFragment.newInstance();
        CommentClassFragmentFragment.strComment = strComment;
        dialogFragment.setTargetFragment(ClassRoomNotification.this, 253);
        dialogFragment.show(ft, "commentclassfragment");
    }

    /**
     * A selected group takes precedence over the classroom for the dialog's title field. The
     * dialog gets listofStudents itself and returns the selection under request code 254.
     */
    public void showSelectStudentDialog() {

        if (listStudentGroups.contains(spGroup.getText().toString())) {
            strClassName = spGroup.getText().toString();
            SelectStudentClassroomNotificationDialogFragment.strGroupName = strClassName;
        } else {
            strClassName = spClassRoom.getText().toString();
            SelectStudentClassroomNotificationDialogFragment.strClassName = strClassName;
        }
        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        Fragment fragment1 = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
        if (fragment1 != null) {
            ft.remove(fragment1);
        }
        ft.addToBackStack(null);

        DialogFragment dialogFragment = SelectStudentClassroomNotificationDialogFragment.newInstance();
        SelectStudentClassroomNotificationDialogFragment.listofStudents = listofStudents;
        dialogFragment.setTargetFragment(ClassRoomNotification.this, 254);
        dialogFragment.show(ft, "selectstudentclass");
    }

    /**
     * One listener serves cancel, additional details, select student and send, dispatched by view
     * id.
     */
    private OnClickListener btnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btncancel:
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;
                case R.id.btnadditionaldetails:
                    // The additional details dialog opens only if the user's stored permission
                    // allows it.
                    if (pref.getPERMISSION_ADDADDITIONALDETAILS()) {
                        showCommentDialog();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnselectstudent:
                    showSelectStudentDialog();
                    break;
                case R.id.btnsend:
                    alertDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Validates in order: a listed classroom or group, then a listed template, then a chosen
     * student. Only then does it ask for confirmation before sending.
     */
    public void alertDialog() {

        // Matching against the name lists rejects free-typed text, which keeps the indexOf lookups
        // in callWebService from returning -1.
        if (listClassroom.contains(spClassRoom.getText().toString()) || listStudentGroups.contains(spGroup.getText().toString())) {
            if (!listNoticeTemplate.contains(spNType.getText().toString())) {
                Utils.showToast(getActivity(), strNtype[0]);
                return;
            }

            if (strSelectedStudent == null) {
                Utils.showToast(getActivity(), "Please Select Student");
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.class_notice);
            builder.setPositiveButton((getString(R.string.yes)), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int arg1) {
                    callWebService();
                }
            });
            builder.setNegativeButton((getString(R.string.no)), null);
            builder.show();
        } else {
            Utils.showToast(getActivity(), strClass[0]);
        }
    }

    /**
     * Builds the notice JSON from the current selections. A selected group sends its
     * School_Group_Identifier as text; otherwise the classroom's identifier is parsed to an int.
     * The notice type comes from the template at the same index as the chosen name.
     */
    public void callWebService() {
        try {

            JSONObject jsonString = new JSONObject();

            if (listStudentGroups.contains(spGroup.getText().toString())) {
                String strGroupIdentifier = listOfStudentGroups.get(listStudentGroups.indexOf(spGroup.getText().toString())).get("School_Group_Identifier");
                jsonString.put("School_Group_Identifier", strGroupIdentifier);
            } else {
                String strClassId = listofClass.get(listClassroom.indexOf(spClassRoom.getText().toString())).get("Classroom_Identifier");
                jsonString.put("Classroom_Identifier", Integer.parseInt(strClassId));
            }
            jsonString.put("Notification_Type", listofSchoolNotification.get(listNoticeTemplate.indexOf(spNType.getText().toString())).get("Notification_Type"));
            // "all" when the student dialog reported its select-all box checked; otherwise
            // "selective".
            jsonString.put("Notification_Level", isAllSelected ? "all" : "selective");
            JSONArray courseIds = new JSONArray();
            JSONArray courseArray = new JSONArray();
            if (listofSpinner.size() > 0) {
                for (HashMap<String, String> map : listofSpinner) {
                    if (!map.get("Course_Identifier").equalsIgnoreCase("0"))
                        courseIds.put(Integer.parseInt(map.get("Course_Identifier")));
                    // Only rows whose name is a known course go into Courses. Rows left empty or
                    // with typed names are left out of the request.
                    if (listofCourseName.contains(map.get("Name"))) {
                        JSONObject courseObject = new JSONObject();
                        courseObject.put("Course_Name", map.get("Name"));
                        courseObject.put("Course_Identifier", Integer.valueOf(map.get("Course_Identifier")));
                        courseObject.put("Topic", map.get("Topic"));
                        String fullDate = map.get("Due_Date");
                        // Keeps the text after the first space. With no space, indexOf gives -1
                        // and +1 gives 0, so the whole string is kept; "X Y" becomes "Y".
                        String date = fullDate.substring(fullDate.indexOf(" ") + 1);
                        date = Utils.sendDateToApi(date);
                        courseObject.put("Due_Date", date);
                        courseArray.put(courseObject);
                    }

                }

            }

            JSONArray studentIds = new JSONArray();
            if (strSelectedStudent != null) {

                // Each comma-separated part is parsed as an int. A part that is not a number
                // throws NumberFormatException, which the catch below turns into the failure
                // toast.
                String[] students = strSelectedStudent.split(",");
                for (String student : students) {
                    if (student != null) {
                        studentIds.put(Integer.parseInt(student));
                    }
                }
            }
            jsonString.put("Detail_Text", strComment);
            jsonString.put("Student_Identifier", studentIds);
            jsonString.put("Courses", courseArray);
            jsonString.put("Created_By", pref.getName());
            Log.v("JSON SEND", jsonString.toString());

            // Any attached file routes the send through uploadMultipart. On API 28 and up, the
            // FOREGROUND_SERVICE permission is checked first and requested if missing.
            if (mapPath.size() > 0) {
                if (Build.VERSION.SDK_INT >= 28) {
                    if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.FOREGROUND_SERVICE)) {
                        uploadMultipart(getActivity(), jsonString);
                    } else {
                        EasyPermissions.requestPermissions(this, "This service is needed to send media.", FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE);
                    }
                } else {
                    uploadMultipart(getActivity(), jsonString);
                }
            } else {
                callAPI(jsonString);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), "Unable to send Class Notification");
        }
    }

    /**
     * Uploads every attached file in one multipart request. The JSON body and the notice endpoint
     * are stored on uploadReceiver, which, per the onDestroy note, delivers the body once the
     * upload completes.
     */
    private void uploadMultipart(Context context, JSONObject jsonObject) {
        try {
            MultipartUploadRequest uploadRequest = new MultipartUploadRequest(context, Constant.URL + "upload_multimedia")
                    .setNotificationConfig(getNotificationConfig("Sending Classroom Notification"))
                    .addHeader("Authorization", pref.getBase64string())
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .addHeader("x-location", pref.strGetLocation())
                    .addHeader("x-device-info", pref.getDeviceInfo())
                    .setMaxRetries(1);
            boolean flag = true;
            Map<String, String> realFileNames = new HashMap<>();
            if (mapPath.size() > 0) {
                if (mapPath.size() > 1)
                    uploadRequest.addParameter("filesCount", String.valueOf(mapPath.size()));
                for (String key : mapPath.keySet()) {
                    List<String> list = mapPath.get(key);
                    for (String path : list) {
                        // Every character outside letters, digits, underscore, dot, comma and
                        // hyphen becomes an underscore, so "my photo(1).jpg" becomes
                        // "my_photo_1_.jpg", which is then renamed to "my_photo_1_-<school
                        // id>-<timestamp>.jpg".
                        String fileName = path.substring(path.lastIndexOf("/") + 1).replaceAll("[^a-zA-Z_0-9.,\\-]", "_");
                        String extension = "." + Utils.getExtension(fileName);
                        fileName = Utils.getNameWithoutExtension(fileName) + "-" + pref.getSchoolId() + "-" + Utils.getTimeStamp() + extension;
                        // Maps each sanitized original name to its uploaded name. Two files with
                        // the same sanitized name share one key, and the later one wins.
                        realFileNames.put(path.substring(path.lastIndexOf("/") + 1).replaceAll("[^a-zA-Z_0-9.,\\-]", "_"), fileName);
                        // Every file goes under the same form field name, "file".
                        uploadRequest.addFileToUpload(path, "file", fileName);
                    }
                }
            } else {
                Utils.showToast(getActivity(), "No File Selected");
                flag = false;
            }
            if (flag) {
                Bundle b = new Bundle();
                b.putSerializable("Extras", new HashMap<>(mapPath));
                b.putSerializable("ExtraFileNames", new HashMap<>(realFileNames));
                // startUpload returns the upload id, which the receiver uses to match the progress
                // events of this request.
                String id = uploadRequest.startUpload();
                uploadReceiver.setmAPIBody(jsonObject.toString());
                uploadReceiver.setUrlApi("legal_guardian/classroom_notification?" + userActivityLogUrl(pref.getUserId(), "Classroom%20Management", "Send%20Class%20Notice"));
                uploadReceiver.setUploadID(id);
                uploadReceiver.setExtras(b);
                uploadStarted = true;
                Utils.showToast(getActivity(), "Sending Class Notification....\nPlease check progress on notification bar.");
                // The screen closes right after the upload starts, and progress is reported in the
                // notification bar.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } catch (Exception exc) {
            Log.e("AndroidUploadService", exc.getMessage(), exc);
            Utils.showToast(getActivity(), "Unable to send Class Notification");
        }
    }


    /**
     * Posts the notice without files. A response with "status" shows success and closes the
     * screen, one with "error" shows the raw response, and any other JSON shows nothing. The
     * isAdded check stops a late reply from touching a detached fragment.
     */
    private void callAPI(JSONObject jsonString) {
        Map<String, String> mapParam = new HashMap<>();
        mapParam.put("url", Constant.URL + "legal_guardian/classroom_notification?" + userActivityLogUrl(pref.getUserId(), "Classroom%20Management", "Send%20Class%20Notice"));
        mapParam.put("body", jsonString.toString());
        new ParseController(getActivity(), ParseController.HttpMethod.POST, mapParam, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (isAdded()) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.has("status")) {
                            Utils.showAlert(getActivity(), "Success", json.optString("status"));
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else if (json.has("error")) {
                            Utils.showAlert(getActivity(), "Error", response);
                        }
                    } catch (Exception e) {
                        Utils.showAlert(getActivity(), "Error", response);
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailed(String error) {
                Utils.showAlert(getActivity(), "Error", error);
            }
        });
    }

    /**
     * Fills the selected template into etMsg using the course rows. Row i supplies Name_i, Topic_i
     * and Due_Date_i, so the template's numbers 1 to 4 match rows 0 to 3. For the template
     * "%Course_Name_2% due %Due_Date_2%", with row 1 named Math and due X, the result is "Math due
     * X".
     */
    private void setTextForMsg(int fromwhichmetod) {
        if (isCompleted) {
            if (listofSchoolNotification.size() > 0) {
                HashMap<String, String> map = new HashMap<>();
                // Both start as a single space, so an unlisted template name leaves smsMessage
                // blank after trim and the field is cleared.
                String smsMessage = " ";
                String notificationType = " ";
                if (listNoticeTemplate.contains(spNType.getText().toString())) {
                    smsMessage = listofSchoolNotification.get(listNoticeTemplate.indexOf(spNType.getText().toString())).get("SMS_Message_Template");
                    notificationType = spNType.getText().toString();
                }
                if (listofSpinner.size() > 0) {
                    for (int i = 0; i < listofSpinner.size(); i++) {
                        HashMap<String, String> map1 = listofSpinner.get(i);

                        // Rows beyond those present have no keys, so getText receives null for
                        // their placeholders.
                        map.put("Name_" + i, map1.get("Name"));
                        map.put("Topic_" + i, map1.get("Topic"));
                        map.put("Due_Date_" + i, map1.get("Due_Date"));
                    }
                }
                if (smsMessage != null && smsMessage.trim().length() > 0) {

                    // Row values are inserted with replace, which treats them as plain text.
                    // replaceAll reads the first argument as a regular expression. The %...%
                    // markers contain no special characters, so they match literally.
                    smsMessage = smsMessage.replace("%SMS_Course_Name_1%", getText(map.get("Name_0")));
                    smsMessage = smsMessage.replace("%SMS_Course_Name_2%", getText(map.get("Name_1")));
                    smsMessage = smsMessage.replace("%SMS_Course_Name_3%", getText(map.get("Name_2")));
                    smsMessage = smsMessage.replace("%SMS_Course_Name_4%", getText(map.get("Name_3")));
                    // The first course name also fills the Email_ variant of the placeholder, and
                    // courses 2 to 4 fill both the SMS_ and the plain Course_Name_ forms.
                    smsMessage = smsMessage.replace("%Email_Course_Name_1%", getText(map.get("Name_0")));
                    smsMessage = smsMessage.replace("%Due_Date_1%", getText(map.get("Due_Date_0")));
                    smsMessage = smsMessage.replace("%Topic_1%", getText(map.get("Topic_0")));
                    smsMessage = smsMessage.replace("%Course_Name_2%", getText(map.get("Name_1")));
                    smsMessage = smsMessage.replace("%Due_Date_2%", getText(map.get("Due_Date_1")));
                    smsMessage = smsMessage.replace("%Topic_2%", getText(map.get("Topic_1")));
                    smsMessage = smsMessage.replace("%Course_Name_3%", getText(map.get("Name_2")));
                    smsMessage = smsMessage.replace("%Due_Date_3%", getText(map.get("Due_Date_2")));
                    smsMessage = smsMessage.replace("%Topic_3%", getText(map.get("Topic_2")));
                    smsMessage = smsMessage.replace("%Course_Name_4%", getText(map.get("Name_3")));
                    smsMessage = smsMessage.replace("%Due_Date_4%", getText(map.get("Due_Date_3")));
                    smsMessage = smsMessage.replace("%Topic_4%", getText(map.get("Topic_3")));
                    // The school, guardian first name and student first name get fixed text, the
                    // last-name placeholders are removed, and the literal words "final grades"
                    // become the chosen type.
                    smsMessage = smsMessage.replaceAll("%School_Name%", "SCHOOL NAME");
                    smsMessage = smsMessage.replaceAll("%Notification_Type%", notificationType);
                    smsMessage = smsMessage.replaceAll("%Legal_Guardian_First_Name%", "PARENT");
                    smsMessage = smsMessage.replaceAll("%Legal_Guardian_Last_Name%", "");
                    smsMessage = smsMessage.replaceAll("%Student_First_Name%", "STUDENT NAME");
                    smsMessage = smsMessage.replaceAll("%Student_Last_Name%", "");
                    smsMessage = smsMessage.replaceAll("final grades", notificationType);
                    etMsg.setText(smsMessage);

                } else
                    etMsg.setText("");
            } else {
                // Shown on every call while the template list is empty, including after a failed
                // template parse.
                Utils.showToast(getActivity(), getString(R.string.fail_classnotice));
            }
        }
    }


    /**
     * Reads the cached groups JSON and keeps those whose Group_Type equals Student, ignoring case.
     * An empty cache shows two toasts: no groups, and no student groups. A group missing any of
     * the four keys throws, which skips setGroupSpinner and leaves the dropdown empty.
     */
    private void getStudentGroups() {
        listOfStudentGroups.clear();
        try {
            JSONArray array = new JSONArray(pref.getGroupCache());
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject object = array.getJSONObject(i);
                    if (object.getString("Group_Type").equalsIgnoreCase("Student")) {
                        map.put("School_Group_Identifier", object.getString("School_Group_Identifier"));
                        map.put("Group_Name", object.getString("Group_Name"));
                        map.put("Group_Type", object.getString("Group_Type"));
                        map.put("Group_Description", object.getString("Group_Description"));

                        listOfStudentGroups.add(map);
                    }
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_group));
            }

            if (listOfStudentGroups.size() > 0) {
                setGroupSpinner();
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_studentgroup));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts by trimmed lower-case name, so "beta" sorts before "Gamma", then builds the name list
     * in the same order to keep the indexes aligned.
     */
    private void setGroupSpinner() {
        Collections.sort(listOfStudentGroups, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {

                return map1.get("Group_Name").toLowerCase().trim().compareTo(map2.get("Group_Name").toLowerCase().trim());
            }
        });

        for (HashMap<String, String> groupMap : listOfStudentGroups) {
            listStudentGroups.add(groupMap.get("Group_Name"));
        }
        spGroup.setAdapter(spinnerAdap2(listStudentGroups));

        // Picking a listed group loads its students and classrooms from the server.
        spGroup.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listStudentGroups.indexOf(spGroup.getText().toString()) > -1) {
                    getStudentByGroup();
                }
            }

        });

        // Clearing the group restores the classroom choices: by branch if a listed branch is
        // chosen, otherwise all classrooms, with the student button hidden.
        spGroup.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() == 0) {
                    if (listBranch.contains(spBranch.getText().toString())) {
                        int positionInList = listBranch.indexOf(spBranch.getText().toString());
                        String branchId = listofBranch.get(positionInList).get("Branch_Identifier");
                        setClassroomBranch(branchId);

                    } else {
                        listofClass = new ArrayList<>(masterListOfClasses);
                        chkClassRoomList();
                        btnSelectStudent.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Resets every group-derived list and the classroom text before the request. Clearing
     * spClassRoom fires its text watcher, which finds the lists already empty.
     */
    private void getStudentByGroup() {
        Map<String, String> params = new HashMap<>();
        String groupId = listOfStudentGroups.get(listStudentGroups.indexOf(spGroup.getText().toString())).get("School_Group_Identifier");
        params.put("url", Constant.URL + "school/groups?" + "group_id=" + groupId);
        listofStudents.clear();
        masterlistOfStudents.clear();
        masterListOfGroupClasses.clear();
        listofGroupClassRoom.clear();
        listClassroom.clear();
        spClassRoom.setText("");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray studentsArray = object.getJSONArray("Students");
                    if (studentsArray.length() > 0) {
                        for (int i = 0; i < studentsArray.length(); i++) {
                            HashMap<String, String> studentMap = new HashMap<>();
                            JSONObject studentObject = studentsArray.getJSONObject(i);
                            studentMap.put("Last_Name", studentObject.getString("Last_Name"));
                            studentMap.put("Frist_Name", studentObject.getString("Frist_Name"));
                            studentMap.put("Middle_Name", studentObject.getString("Middle_Name"));
                            studentMap.put("Classroom_Name", studentObject.getString("Classroom_Name"));
                            studentMap.put("Student_Identifier", studentObject.getString("Student_Identifier"));
                            studentMap.put("Classroom_Identifier", studentObject.getString("Classroom_Identifier"));
                            studentMap.put("ischecked", "false");
                            masterlistOfStudents.add(studentMap);
                            // Each student adds its classroom, copied from
                            // ClassRoom.listOfClassroom, unless Utils.isFound reports it already
                            // in masterListOfGroupClasses. A student whose classroom is not in
                            // that list adds no classroom but stays in the student list.
                            for (HashMap<String, String> classMap : ClassRoom.listOfClassroom) {
                                if (classMap.get("Classroom_Identifier").equalsIgnoreCase(studentMap.get("Classroom_Identifier"))) {
                                    if (!Utils.isFound(classMap.get("Classroom_Identifier"), masterListOfGroupClasses, "Classroom_Identifier")) {
                                        masterListOfGroupClasses.add(new HashMap<>(classMap));
                                    }
                                    break;
                                }
                            }
                        }
                        listofGroupClassRoom = new ArrayList<>(masterListOfGroupClasses);
                        listofStudents = new ArrayList<>(masterlistOfStudents);

                        // With a listed branch chosen, setClassroomBranch narrows the group's
                        // classrooms. Otherwise every group classroom is listed by name in the
                        // same order as listofGroupClassRoom.
                        if (listBranch.contains(spBranch.getText().toString())) {
                            int positionInList = listBranch.indexOf(spBranch.getText().toString());
                            String branchId = listofBranch.get(positionInList).get("Branch_Identifier");
                            setClassroomBranch(branchId);

                        } else {
                            for (HashMap<String, String> classroomMap : listofGroupClassRoom) {
                                listClassroom.add(classroomMap.get("Classroom_Name"));
                            }
                            spClassRoom.setAdapter(spinnerAdap2(listClassroom));
                        }

                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_studentgroup));
                    }
                    // The select-student button appears only when the group returned students.
                    if (listofStudents.size() > 0) {
                        btnSelectStudent.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A response that fails to parse is shown as raw text in a toast.
                    Utils.showToast(getActivity(), response);
                }

            }

            @Override
            public void onFailed(String error) {
                Utils.showToast(getActivity(), error);
            }
        });
    }

    /**
     * Hides the branch row when there are no branches. Otherwise it lists the branch names
     * index-aligned with listofBranch and installs the pick and clear listeners.
     */
    private void setBranch() {
        if (listofBranch.size() == 0) {
            relBranch.setVisibility(View.GONE);
            return;
        }

        listBranch.clear();
        for (HashMap<String, String> branchMap : listofBranch) {
            listBranch.add(branchMap.get("Branch_Name"));
        }
        spBranch.setAdapter(spinnerAdap2(listBranch));

        spBranch.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listBranch.contains(spBranch.getText().toString())) {
                    int i = listBranch.indexOf(spBranch.getText().toString());
                    String branchId = listofBranch.get(i).get("Branch_Identifier");
                    setClassroomBranch(branchId);
                }
            }

        });

        // Clearing the branch restores the unfiltered classroom source: the group's classrooms,
        // with the students refiltered, when a group is chosen, or all classrooms otherwise.
        spBranch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() == 0) {
                    if (listStudentGroups.contains(spGroup.getText().toString())) {
                        listofClass = new ArrayList<>(masterListOfGroupClasses);
                        listofGroupClassRoom = new ArrayList<>(listofClass);
                        filterStudentGroup();
                    } else {
                        listofClass = new ArrayList<>(masterListOfClasses);
                    }
                    chkClassRoomList();
                }
            }
        });
    }

    /**
     * Rebuilds listofClass, and with a group also listofGroupClassRoom, from the master entries
     * whose Branch_Identifier equals the id, ignoring case. Master branches "1", "2", "1" with id
     * "1" keep two classrooms.
     */
    private void setClassroomBranch(String strBranchId) {
        String branchId;
        listofClass.clear();
        listofGroupClassRoom.clear();
        if (listStudentGroups.contains(spGroup.getText().toString())) {
            for (HashMap<String, String> classMap : masterListOfGroupClasses) {
                branchId = classMap.get("Branch_Identifier");
                if (strBranchId.equalsIgnoreCase(branchId)) {
                    listofClass.add(classMap);
                    listofGroupClassRoom.add(classMap);
                }
            }
            filterStudentGroup();

        } else {
            for (HashMap<String, String> classMap : masterListOfClasses) {
                branchId = classMap.get("Branch_Identifier");
                if (strBranchId.equalsIgnoreCase(branchId)) {
                    listofClass.add(classMap);
                }
            }
        }
        chkClassRoomList();
        // The students picked before belonged to the previous classroom set, so the selection and
        // the button label are reset.
        btnSelectStudent.setText(getString(R.string.selectstudent));
        strSelectedStudent = null;
        // Clearing the classroom text fires its watcher, which refilters group students or hides
        // the student button.
        spClassRoom.setText("");
    }

    /**
     * Rebuilds the classroom names in listofClass order, and does nothing when listofClass is
     * empty. The pick and clear listeners are attached to spClassRoom on every call.
     */
    private void chkClassRoomList() {
        if (listofClass.size() > 0) {
            listClassroom.clear();

            for (int i = 0; i < listofClass.size(); i++) {
                HashMap<String, String> map = listofClass.get(i);
                listClassroom.add(map.get("Classroom_Name"));
            }
            spClassRoom.setAdapter(spinnerAdap2(listClassroom));
            spClassRoom.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A pick resets the selected students. With a group, students are filtered by
                    // the classroom id found at the same index in listofGroupClassRoom. Without
                    // one, the classroom's students are loaded and the selection dialog opens
                    // directly.
                    if (listClassroom.contains(spClassRoom.getText().toString())) {
                        btnSelectStudent.setText(getString(R.string.selectstudent));
                        strSelectedStudent = null;
                        if (listStudentGroups.contains(spGroup.getText().toString())) {
                            String className = spClassRoom.getText().toString();
                            listofStudents.clear();
                            int i = listClassroom.indexOf(className);
                            String classRoomId = listofGroupClassRoom.get(i).get("Classroom_Identifier");
                            for (HashMap<String, String> studentMap : masterlistOfStudents) {
                                if (studentMap.get(
                                        "Classroom_Identifier").equalsIgnoreCase(classRoomId)) {
                                    listofStudents.add(studentMap);
                                }
                            }

                        } else {
                            getStudentsByClassRoom();
                            setTextForMsg(1);
                        }
                        btnSelectStudent.setVisibility(View.VISIBLE);
                    }
                }
            });

            spClassRoom.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the classroom under a group widens the student list back to every
                    // listed group classroom. With no group, the student button is hidden.
                    if (s.toString().trim().length() == 0) {
                        if (listStudentGroups.contains(spGroup.getText().toString())) {
                            filterStudentGroup();
                        } else {
                            btnSelectStudent.setVisibility(View.GONE);
                        }
                    }

                }
            });
        }
    }

    /**
     * With a listed classroom named, keeps only that classroom's students. Otherwise it collects
     * the students of each classroom in listofGroupClassRoom in classroom order: classrooms [A, B]
     * with two students in A and one in B give A, A, B.
     */
    private void filterStudentGroup() {
        listofStudents.clear();
        if (listClassroom.contains(spClassRoom.getText().toString())) {
            int i = listClassroom.indexOf(spClassRoom.getText().toString());
            String classroomId = listofGroupClassRoom.get(i).get("Classroom_Identifier");
            for (HashMap<String, String> studentMap : masterlistOfStudents) {
                if (studentMap.get("Classroom_Identifier").equalsIgnoreCase(classroomId)) {
                    listofStudents.add(studentMap);
                }

            }
        } else {
            for (HashMap<String, String> classRoomMap : listofGroupClassRoom) {
                for (HashMap<String, String> studentMap : masterlistOfStudents) {
                    if (studentMap.get("Classroom_Identifier").equalsIgnoreCase(classRoomMap.get("Classroom_Identifier"))) {
                        listofStudents.add(studentMap);
                    }
                }
            }
        }
    }

    private void chkResponseTemplate(String response) {
        try {
            // Set before parsing, so even a failed parse lets setTextForMsg run, and it then shows
            // the failure toast.
            isCompleted = true;
            JSONArray main_array = new JSONArray(response);
            if (main_array.length() > 0) {
                listofSchoolNotification.clear();
                listNoticeTemplate.clear();
                for (int i = 0; i < main_array.length(); i++) {
                    JSONObject object = main_array.optJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    // getString throws on a missing key. Both lists are already cleared at that
                    // point, so the exception skips building the name list and the adapter.
                    map.put("School_Notification_List_Identifier", object.getString("School_Notification_List_Identifier"));
                    map.put("Notification_Type", object.getString("Notification_Type"));
                    map.put("Audience_Level", object.getString("Audience_Level"));
                    map.put("School_Identifier", object.getString("School_Identifier"));
                    map.put("Email_Message_Template", object.getString("Email_Message_Template"));
                    map.put("SMS_Message_Template", object.getString("SMS_Message_Template"));
                    map.put("Email_Message_Subject", object.getString("Email_Message_Subject"));
                    // FinalReports templates are parsed but never offered.
                    if (!object.getString("Notification_Type").equals("FinalReports")) {
                        listofSchoolNotification.add(map);
                    }
                }
                if (listofSchoolNotification.size() > 0) {
                    for (int i = 0; i < listofSchoolNotification.size(); i++) {
                        HashMap<String, String> map = listofSchoolNotification.get(i);
                        listNoticeTemplate.add(map.get("Notification_Type"));
                    }
                    spNType.setAdapter(spinnerAdap2(listNoticeTemplate));
                    spNType.setOnItemClickListener(new OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Picking a template refreshes the message preview with the current
                            // rows.
                            setTextForMsg(3);
                        }
                    });

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the cached course list with optString, so a missing key becomes an empty string
     * instead of an error. The list is then sorted and the names are taken in that same order,
     * keeping listofCourseName aligned.
     */
    private void chkCourseResponse(String response) {
        try {
            JSONArray main_array = new JSONArray(response);
            listofCourse.clear();
            listofCourseName.clear();

            for (int i = 0; i < main_array.length(); i++) {
                JSONObject object = main_array.optJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("Name", object.optString("Name"));
                map.put("Course_Identifier", object.optString("Course_Identifier"));
                map.put("Teacher_Identifier", object.optString("Teacher_Identifier"));
                map.put("School_Identifier", object.optString("School_Identifier"));
                map.put("Updated_By", object.optString("Updated_By"));
                map.put("Created_By", object.optString("Created_By"));
                listofCourse.add(map);
            }
            if (listofCourse.size() > 0) {
                Collections.sort(listofCourse, new Comparator<HashMap<String, String>>() {

                    @Override
                    public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {

                        // Plain compareTo is case-sensitive, so "Zoo" sorts before "art".
                        return map1.get("Name").compareTo(map2.get("Name"));
                    }
                });
                for (int i = 0; i < listofCourse.size(); i++) {
                    HashMap<String, String> map = listofCourse.get(i);
                    listofCourseName.add(map.get("Name"));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the picked classroom through the parallel listClassroom index and passes the JSON text
     * returned by Student.getStudentClassroom to the student parser in mode 2, which leaves every
     * student unchecked.
     */
    private void getStudentsByClassRoom() {
        if (listofClass == null || listofClass.size() == 0)
            return;
        classId = Integer.parseInt(
                listofClass.get(listClassroom.indexOf(spClassRoom.getText().toString())).get("Classroom_Identifier"));
        strClassName = listofClass.get(listClassroom.indexOf(spClassRoom.getText().toString())).get("Classroom_Name");
        chkResponseStudentList(Student.getStudentClassroom(String.valueOf(classId)), 2);

    }

    /**
     * Mode 1 marks every student checked, and any other mode unchecked. A non-empty list opens the
     * selection dialog directly; an empty one or a parse error opens nothing.
     */
    private void chkResponseStudentList(String response, int fromwhichmetod) {
        try {
            listofStudents.clear();
            JSONArray jsonarr = new JSONArray(response);
            if (jsonarr.length() > 0) {
                listofStudents.clear();
                for (int i = 0; i < jsonarr.length(); i++) {
                    JSONObject jsonob = jsonarr.optJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();

                    map.put("Classroom_Name", jsonob.optString("Classroom_Name"));
                    map.put("Student_Identifier", jsonob.optString("Student_Identifier"));
                    map.put("Frist_Name", jsonob.optString("Frist_Name"));
                    map.put("Last_Name", jsonob.optString("Last_Name"));
                    map.put("Middle_Name", jsonob.optString("Middle_Name"));
                    map.put("Mobile_Phone_Number_1", jsonob.optString("Mobile_Phone_Number_1"));
                    map.put("Email_Address_1", jsonob.optString("Email_Address_1"));
                    map.put("Gender", jsonob.optString("Gender"));
                    map.put("Date_Of_Birth", jsonob.optString("Date_Of_Birth"));
                    map.put("Legal_Guardian_Relationship", jsonob.optString("Legal_Guardian_Relationship"));
                    map.put("Person_Identifier", jsonob.optString("Person_Identifier"));
                    map.put("Classroom_Identifier", jsonob.optString("Classroom_Identifier"));
                    map.put("Status", jsonob.optString("Status"));
                    map.put("Created_By", jsonob.optString("Created_By"));
                    map.put("Created_Datetime", jsonob.optString("Created_Datetime"));
                    map.put("Updated_By", jsonob.optString("Updated_By"));
                    map.put("Updated_Datetime", jsonob.optString("Updated_Datetime"));
                    map.put("Legal_Guardian_Identifier", jsonob.optString("Legal_Guardian_Identifier"));
                    map.put("Course_Identifier", jsonob.optString("Course_Identifier"));
                    map.put("Sport_Interest", jsonob.optString("Sport_Interest"));
                    map.put("Music_Interest", jsonob.optString("Music_Interest"));
                    map.put("Other_Interest_1", jsonob.optString("Other_Interest_1"));
                    map.put("Other_Interest_2", jsonob.optString("Other_Interest_2"));
                    map.put("Health_Needs", jsonob.optString("Health_Needs"));
                    map.put("Health_Needs_Detail", jsonob.optString("Health_Needs_Detail"));
                    map.put("Student_Image", jsonob.optString("Student_Image"));
                    if (fromwhichmetod == 1) {
                        map.put("ischecked", "true");
                    } else {
                        map.put("ischecked", "false");
                    }
                    listofStudents.add(map);
                }

                Log.d("size", "" + listofStudents.size());
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment fragment1 = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (fragment1 != null) {
                    ft.remove(fragment1);
                }
                ft.addToBackStack(null);

                DialogFragment dialogFragment = SelectStudentClassroomNotificationDialogFragment.newInstance();
                SelectStudentClassroomNotificationDialogFragment.listofStudents = listofStudents;
                SelectStudentClassroomNotificationDialogFragment.strClassName = strClassName;
                Bundle b = new Bundle();
                b.putBoolean("selectall1", true);
                b.putBoolean("selectall1", false);
                dialogFragment.setArguments(b);
                dialogFragment.setTargetFragment(ClassRoomNotification.this, 1);
                dialogFragment.show(ft, "dialog");

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers image, video, document, remove and cancel. Each picker first needs both storage
     * permissions; otherwise they are requested with the picker's own code, which
     * onPermissionsGranted maps back to that picker.
     */
    private void selectFile() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        final CharSequence[] options = {"Select Image", "Select Video", getString(R.string.select_document), getString(R.string.remove), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add_attachment));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The image and video labels are compared as literal text, and the other options
                // through their string resources.
                if (options[which].equals("Select Image")) {

                    if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            && EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        imageIntent();
                    } else {
                        EasyPermissions.requestPermissions(ClassRoomNotification.this, getString(R.string.rationale_memory),
                                102, perms);
                    }
                } else if (options[which].equals("Select Video")) {

                    if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            && EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        videoIntent();

                    } else {
                        EasyPermissions.requestPermissions(ClassRoomNotification.this, getString(R.string.rationale_memory),
                                114, perms);
                    }
                } else if (options[which].equals(getString(R.string.select_document))) {
                    if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            && EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // ACTION_OPEN_DOCUMENT exists from API 19 (KITKAT); below that, choosing a
                        // document does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            documentIntent();
                        }
                    } else {
                        EasyPermissions.requestPermissions(ClassRoomNotification.this, getString(R.string.rationale_memory),
                                112, perms);
                    }

                } else if (options[which].equals(getString(R.string.remove))) {
                    // Remove clears the tagged row's label and redraws it, then drops the row's
                    // paths and type so sending no longer counts its files.
                    picturePath = "";
                    HashMap<String, String> map = listofSpinner.get(tag);
                    map.put("picturePath", "");
                    listofSpinner.set(tag, map);
                    changeData(0);
                    mapPath.remove(String.valueOf(tag));
                    mapFileType.remove(String.valueOf(tag));
                    dialog.dismiss();

                } else if (options[which].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Opens the gallery picker for up to ten images, without camera or video; the result arrives
     * as request code 102.
     */
    private void imageIntent() {
        ImagePicker.create(this)
                .showCamera(false)
                .limit(10)
                .includeVideo(false)
                .folderMode(true)
                .toolbarFolderTitle("Gallery")
                .toolbarImageTitle("Tap to select")
                .start(102); // start image picker activity with request code
    }

    /**
     * Opens the picker for a single video; the result arrives as request code 114.
     */
    private void videoIntent() {
        ImagePicker.create(this)
                .showCamera(false)
                .limit(1)
                .includeVideo(true)
                .folderMode(true)
                .onlyVideo(true)
                .toolbarFolderTitle("Videos")
                .toolbarImageTitle("Tap to select") // image selection title
                .start(114);
    }

    /**
     * Lets the user pick any number of files of any MIME type. Several picks arrive as ClipData,
     * which case 112 handles.
     */
    private void documentIntent() {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        startActivityForResult(Intent.createChooser(intent, "Select Document"), 112);
    }

    /**
     * Picks audio content; the result arrives as request code 113.
     */
    private void audioIntent() {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Audio"), 113);
    }

    /**
     * Forwarding the result lets EasyPermissions call onPermissionsGranted or onPermissionsDenied
     * on this fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    /**
     * The grant's request code equals the picker's result code, so a grant reopens the picker the
     * user chose.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 114)
            videoIntent();
        if (requestCode == 102)
            imageIntent();
        if (requestCode == 112)
            documentIntent();
        if (requestCode == 113)
            audioIntent();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        final String[] permissionArray = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denial asks again once with the same rationale, through this fragment so that a grant
        // opens the picker; a second denial ends the asking. Permanently denied permissions lead
        // to the app settings dialog below.
        boolean askAgain = !storageAskedAgain;
        storageAskedAgain = askAgain;
        if (askAgain && requestCode == 114)
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_memory), 114, permissionArray);
        if (askAgain && requestCode == 102)
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_memory), 102, permissionArray);
        if (askAgain && requestCode == 112)
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_memory), 112, permissionArray);
        if (requestCode == 113)
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_memory), 112, permissionArray);

        if (Build.VERSION.SDK_INT >= 28) {
            if (requestCode == FOREGROUND_SERVICE)
                EasyPermissions.requestPermissions(getActivity(), "This service is needed to send media.", FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE);

        }

        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(getActivity(), perms)) {
            new AppSettingsDialog.Builder(getActivity()).build().show();
        }
    }

    /**
     * Request 253 brings back the comment and 254 the student selection. The remaining codes are
     * picker or preview results for the row at tag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 253) {
            strComment = data.getStringExtra("comment");
            etComment.setText(strComment);

        }

        if (requestCode == 254) {
            strSelectedStudent = data.getStringExtra("selectedstudent");
            isAllSelected = data.getBooleanExtra("chkall", false);
            // The button label changes only when at least one student was chosen; with zero, the
            // previous label stays.
            if (data.getIntExtra("selectednumber", 0) > 0) {
                btnSelectStudent.setText(Integer.toString(data.getIntExtra("selectednumber", 0)) + " " + getString(R.string.selected_students));
            }
        }
        String stringType = "";
        List<String> listTemp = new ArrayList<>();

        switch (requestCode) {
            case 12:
                // Rebuilds the row from the preview's edited list. Several files become a count
                // label by type, so three images give "3 Images selected"; one file keeps its
                // path; an emptied list clears the row.
                if (MediaPreview.mediaPathList.size() != 0) {

                    for (String path : MediaPreview.mediaPathList) {
                        listTemp.add(path);
                    }
                    stringType = MediaPreview.mediaType;
                    if (listTemp.size() > 1) {
                        if (stringType.equalsIgnoreCase("document"))
                            picturePath = listTemp.size() + " Documents selected";
                        else if (stringType.equalsIgnoreCase("image"))
                            picturePath = listTemp.size() + " Images selected";
                        else if (stringType.equalsIgnoreCase("video"))
                            picturePath = listTemp.size() + " Videos selected";
                        else
                            picturePath = listTemp.size() + " Files selected";
                    } else {
                        picturePath = listTemp.get(0);
                    }
                } else {
                    picturePath = "";
                    stringType = "";
                }
                break;
            case 102:
                if (data != null) {
                    // Several images give a count label plus every path; a single image's path
                    // serves as both label and list entry.
                    if (ImagePicker.getImages(data).size() > 1) {
                        picturePath = ImagePicker.getImages(data).size() + " Images selected";
                        for (Image img : ImagePicker.getImages(data)) {
                            listTemp.add(img.getPath());
                        }
                    } else {
                        picturePath = ImagePicker.getImages(data).get(0).getPath();
                        listTemp.add(picturePath);
                    }
                    stringType = "Image";
                } else {
                    // A cancelled picker returns null data, which leaves listTemp empty and so
                    // clears the row's existing attachment below.
                    picturePath = "";
                    stringType = "";
                }
                break;
            case 114:
                if (data != null) {
                    if (ImagePicker.getImages(data).size() > 1) {
                        picturePath = ImagePicker.getImages(data).size() + " Videos selected";
                        for (Image vid : ImagePicker.getImages(data)) {
                            listTemp.add(vid.getPath());
                        }
                    } else {
                        picturePath = ImagePicker.getImages(data).get(0).getPath();
                        listTemp.add(picturePath);
                    }
                    stringType = "Video";
                } else {
                    picturePath = "";
                    stringType = "";
                }
                break;

            case 113:
                if (data != null) {
                    Uri uri = data.getData();

                    if (uri != null) {
                        picturePath = ImageUtility.getKitkatMediaPath(getActivity(), uri);
                        listTemp.add(picturePath);
                        stringType = "Audio";
                    } else {
                        picturePath = "";
                        stringType = "";
                    }
                } else {
                    stringType = "";
                }
                break;

            case 112:
                if (data != null) {

                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount(); //evaluate the count before the for loop --- otherwise, the count is evaluated every loop.
                        picturePath = count + " Documents selected";
                        for (int i = 0; i < count; i++) {
                            Uri uri = data.getClipData().getItemAt(i).getUri();
                            // Each ClipData item's URI is resolved to a file path through
                            // ImageUtility.
                            listTemp.add(ImageUtility.getKitkatMediaPath(getActivity(), uri));
                        }
                        stringType = "Document";
                    } else {
                        Uri uri = data.getData();
                        if (uri != null) {
                            picturePath = ImageUtility.getKitkatMediaPath(getActivity(), uri);
                            listTemp.add(picturePath);
                            stringType = "Document";
                        } else {
                            stringType = "";
                        }
                    }
                } else {
                    picturePath = "";
                    stringType = "";
                }
                break;


        }
        // Comment and student results are excluded; every other request code updates the row at
        // tag.
        if (requestCode != 253 && requestCode != 254) {
            // A new non-empty pick of a different type than the row's stored files is merged with
            // them. A row with two images given one document holds [doc, img1, img2], labelled "3
            // Files selected", type Multiple. A pick of the same type replaces the old files.
            if (mapPath.get(String.valueOf(tag)) != null && mapPath.get(String.valueOf(tag)).size() > 0 && listTemp.size() > 0 && !stringType.equalsIgnoreCase(mapFileType.get(String.valueOf(tag)))) {
                for (String path : mapPath.get(String.valueOf(tag))) {
                    if (!listTemp.contains(path))
                        listTemp.add(path);
                }
                picturePath = listTemp.size() + " Files selected";
                stringType = "Multiple";
            }
            HashMap<String, String> map = listofSpinner.get(tag);
            map.put("picturePath", picturePath);
            listofSpinner.set(tag, map);

            changeData(0);
            // An empty result removes the row's entries, so sending falls back to callAPI if no
            // other row has files.
            if (listTemp.size() > 0) {
                mapPath.put(String.valueOf(tag), listTemp);
                mapFileType.put(String.valueOf(tag), stringType);
            } else {
                mapPath.remove(String.valueOf(tag));
                mapFileType.remove(String.valueOf(tag));
            }
            Log.w("mapPath", mapPath.toString());
        }
    }

}
