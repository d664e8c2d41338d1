/*
 * Builds the school notification form: the user picks a scope (whole school, chosen classrooms,
 * students of chosen classrooms, or students of a student group), a notice type, a delivery route
 * and a message, can attach files, and then sends. Classroom, student, branch and group data come
 * from cached JSON in UserPreference and Student. A branch or group choice narrows the classroom
 * lists that the selection dialogs receive through static fields. Dialogs and pickers report back
 * through onActivityResult by request code, filling arrayJsonClass, arrayJsonStudent and
 * listOfPath. Sending builds one JSON body: without attachments it is posted directly, otherwise
 * the files go through a multipart upload and the registered UploadReceiver is handed the body and
 * endpoint.
 */
package com.telvavan.infoviewsims.fragment.notification;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import com.telvavan.infoviewsims.dialog.MediaPreview;
import com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment;
import com.telvavan.infoviewsims.dialog.SelectMultipleStudentDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.fragment.paidservices.BuyNotification;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.services.UploadReceiver;
import com.telvavan.infoviewsims.utils.ImageUtility;
import com.telvavan.infoviewsims.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Implements the EasyPermissions callbacks so storage and foreground-service permission answers
 * come back to onPermissionsGranted and onPermissionsDenied with the request code that asked for
 * them.
 */
public class SchoolNoticeFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {

    /**
     * strNoticeType[0] and strGroup[0] are shown as toast prompts; initUI drops the notice-type
     * array's first entry from the selectable choices.
     */
    private String[] strBranch, strNoticeType, strGroup;
    private EditText etMsg;
    private AutoCompleteTextView spNoticeType, spBranch, spGroup, spRoute;
    private TextView tvMsg, tvAttachedName, tvAttachNote, tvAttachment, tvPreview;
    private RelativeLayout relGroup, relBranch;
    private Button btnSelectClassroom, btnSelectStudent;
    private SegmentedGroup sGroup;
    private UserPreference pref;
    /**
     * typein holds the scope chosen in the segmented control: 1 whole school, 2 classrooms, 3
     * students of chosen classrooms, 4 students of the chosen group. Send validation, the
     * confirmation text and the JSON scope fields all branch on it.
     */
    private int typein = 1, classId;

    /**
     * listofClassRoom is the branch-filtered view of masterListOfClasses. The master list is only
     * replaced in getClassRoomList and never filtered, so clearing the branch can restore the full
     * view from it.
     */
    private ArrayList<HashMap<String, String>> listofClassRoom = new ArrayList<>();
    private ArrayList<HashMap<String, String>> masterListOfClasses = new ArrayList<>();
    /**
     * listofStudents holds every distinct cached student; listofGroupStudents holds the members of
     * the group fetched last.
     */
    private ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listofGroupStudents = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfGroups = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>();
    /**
     * Same filtered/master split as the classroom lists, limited to classrooms that contain at
     * least one member of the fetched group.
     */
    private ArrayList<HashMap<String, String>> listofGroupClassRoom = new ArrayList<>();
    private ArrayList<HashMap<String, String>> masterListOfGroupClasses = new ArrayList<>();
    private List<String> listNoticeType = new ArrayList<>(), listBranch = new ArrayList<>(), listGroup = new ArrayList<>(), listRoute = new ArrayList<>();
    /**
     * picturePath is either one picked path or a count label such as "3 Images selected"; fileType
     * names the kind of attachment held, or becomes "Multiple" once a result arrives while a type
     * is already held.
     */
    private String picturePath = "", fileType = "", url = "";
    /**
     * The files to upload; a non-empty list switches sending from a plain POST to the multipart
     * upload.
     */
    private List<String> listOfPath = new ArrayList<>();
    /**
     * The chosen classroom and student ids. Each dialog result replaces them outright, and they
     * are reset whenever the scope or branch changes.
     */
    private JSONArray arrayJsonClass = new JSONArray(), arrayJsonStudent = new JSONArray();
    private File root = new File(Constant.mainFilesRoot);
    /**
     * Request code for the foreground-service permission request and its callbacks.
     */
    private static int FOREGROUND_SERVICE = 200;
    private UploadReceiver uploadReceiver;
    /**
     * Set once a multipart upload has started; onDestroy reads it.
     */
    private boolean uploadStarted = false;
    /**
     * Flipped on each storage denial in onPermissionsDenied to allow a repeat request.
     */
    private boolean storageAskedAgain = false;

    /**
     * Handles the cancel, history, buy and send buttons by view id; the navigation cases only set
     * fragment, which is committed once after the switch.
     */
    private final View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            BaseFragment fragment = null;
            switch (view.getId()) {
                case R.id.btncancel:
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;
                case R.id.btnschoolnotificationhistory:
                    if (pref.getPERMISSION_SCHOOLNOTIFICATIONHISTORY()) {
                        // This screen is popped before the history screen is pushed, so back from
                        // history does not return to the form; the buy screen is pushed on top
                        // without popping.
                        getActivity().getSupportFragmentManager().popBackStack();
                        fragment = new SchoolNotificationHistoryFragment();
                    } else Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;
                case R.id.btnbuynotification:
                    if (pref.getPERMISSION_BUYSMSEMAIL()) {
                        fragment = new BuyNotification();
                    } else Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;
                case R.id.btnsend:
                    // Scope wording for the confirmation text; both student modes read "Student",
                    // and any other typein gives an empty string.
                    String scope = (typein == 1) ? "School Wide" : (typein == 2) ? "Classroom" : (typein == 3 || typein == 4) ? "Student" : "";
                    final String message = etMsg.getText().toString().trim();

                    // Checks run in order and only the first failure is toasted. Scope 1 needs no
                    // selection, and scope 4 needs only students because groupStudent preselects
                    // every member of the fetched group.
                    if (typein == 2 && arrayJsonClass.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                    } else if (typein == 3 && arrayJsonClass.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                    } else if (typein == 3 && arrayJsonStudent.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.selectstudent));
                    } else if (typein == 4 && arrayJsonStudent.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.select_group));
                    } else if (!listNoticeType.contains(spNoticeType.getText().toString())) {
                        Utils.showToast(getActivity(), strNoticeType[0]);
                    }
                    else if (message.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.details));
                    }else {
                        // Nothing is sent until Yes is pressed; callWebService then repeats these
                        // same checks before building the body.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setMessage(getString(R.string.pushmsg_notice1)+" "+scope+getString(R.string.pushmsg_notice2));
                        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                callWebService();
                            }
                        });
                        alert.setNegativeButton(getString(R.string.no), null);
                        alert.show();
                    }
                    break;
            }
            // Only the history and buy cases set fragment, and only when their permission flag is
            // on; the transaction goes through the commit callback held by the base class.
            if (fragment != null) {
                mCommitCallback.onFragmentCommit(fragment, true);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered against the host activity for the fragment's lifetime;
        // uploadMultipart hands it the body, endpoint and upload id just after an upload starts.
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
        // Runs after onCreateView, so the views found in initUI exist here. Students, classrooms,
        // branches and groups are all loaded from cached data before the message box is filled.
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.schoolnotice));
        getStudentsList();
        getClassRoomList();
        getBranch();
        getGroups();
        // The saved copy message, if any, pre-fills the text box; it is removed from preferences
        // when a send answers with status or Offline, or when an upload starts.
        String notificationSCMessage = pref.getSchoolNotificationCopyMessage();
        etMsg.setText(notificationSCMessage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The history and buy buttons are hidden when the user lacks those permissions; the click
        // handler checks the same flags again before navigating.
        View rootView = inflater.inflate(R.layout.schoolnotice, container, false);
        pref = new UserPreference(getActivity());
        initUI(rootView);
        rootView.findViewById(R.id.btnschoolnotificationhistory).setVisibility(pref.getPERMISSION_SCHOOLNOTIFICATIONHISTORY() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.btnbuynotification).setVisibility(pref.getPERMISSION_BUYSMSEMAIL() ? View.VISIBLE : View.GONE);
        return rootView;
    }

    /**
     * Arguments with fromUI "HouseHold" plus classid, classname, studentid and studentname, each a
     * JSON array string, open the form with that class and student already selected.
     */
    public static SchoolNoticeFragment newInstance(Bundle bundle) {
        SchoolNoticeFragment schoolNoticeFragment = new SchoolNoticeFragment();
        schoolNoticeFragment.setArguments(bundle);
        return schoolNoticeFragment;
    }

    private void initUI(View view) {
        etMsg = view.findViewById(R.id.etmsg);
        tvMsg = view.findViewById(R.id.tvmsg);
        tvAttachedName = view.findViewById(R.id.tvattached);
        tvAttachment = view.findViewById(R.id.tvattachement);
        tvPreview = view.findViewById(R.id.tvpreview);
        tvAttachNote = view.findViewById(R.id.tvnote);
        // Underlines the attachment and preview links so they read as tappable text.
        tvAttachment.setPaintFlags(tvAttachment.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvPreview.setPaintFlags(tvPreview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        relGroup = view.findViewById(R.id.relgroup);
        relBranch = view.findViewById(R.id.relbranch);
        btnSelectClassroom = view.findViewById(R.id.btnselectclassroom);
        btnSelectStudent = view.findViewById(R.id.btnselectstudent);
        spNoticeType = view.findViewById(R.id.spnoticetype);
        spBranch = view.findViewById(R.id.spbranch);
        spGroup = view.findViewById(R.id.spgroup);
        spRoute = view.findViewById(R.id.sproute);

        ImageView imgbranch = view.findViewById(R.id.imgbranch);
        ImageView imgnoticetype = view.findViewById(R.id.imgnoticetype);
        ImageView imggroup = view.findViewById(R.id.imggroup);
        ImageView imgroute = view.findViewById(R.id.imgroute);

        // Both selection buttons start hidden to match the default whole-school scope, typein 1.
        btnSelectClassroom.setVisibility(View.GONE);
        btnSelectStudent.setVisibility(View.GONE);

        strBranch = getResources().getStringArray(R.array.selectbranch);
        strNoticeType = getResources().getStringArray(R.array.notificationtype);
        strGroup = getResources().getStringArray(R.array.selectgroup);
        // listNoticeType comes from the notificationtype array and listRoute from the noticetype
        // array, each without its first entry; strNoticeType keeps that first entry for the
        // validation toast.
        String[] set = getResources().getStringArray(R.array.noticetype);
        List<String> listset = Arrays.asList(strNoticeType);
        listNoticeType.addAll(listset);
        listNoticeType.remove(0);
        List<String> listset2 = Arrays.asList(set);
        listRoute.addAll(listset2);
        listRoute.remove(0);


        spNoticeType.setAdapter(spinnerAdap2(listNoticeType));
        spRoute.setAdapter(spinnerAdap2(listRoute));


        setDropdownFilter(spBranch, imgbranch, listBranch);
        setDropdownFilter(spNoticeType, imgnoticetype, listNoticeType);
        setDropdownFilter(spGroup, imggroup, listGroup);
        setDropdownFilter(spRoute, imgroute, listRoute);

        final Button btnsend = (Button) view.findViewById(R.id.btnsend);

        etMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The division is between ints, so Math.ceil only ever sees whole numbers: 161
                // chars gives 160/160 = 1 and shows 2 messages, 320 gives 319/160 = 1 and still 2,
                // 321 gives 3. Up to 160 chars the remaining count is shown instead: 150 leaves
                // 10, and an empty box gives -1/160 = 0 and 160 left.
                if (Math.ceil(((charSequence.length() - 1) / 160)) > 0.0) {
                    final double total = Math.ceil(((charSequence.length() - 1) / 160)) + 1;
                    tvMsg.setText(getString(R.string.message_count) + ": " + String.valueOf(total));
                } else tvMsg.setText((160 - charSequence.length()) + " " + getString(R.string.char_left));
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The alert fires only when the length is exactly 161, so typing past the
                // single-message limit warns once, while a paste that jumps straight past 161 does
                // not warn.
                if (editable.toString().length() == 161) {
                    Utils.showAlert(getActivity(), "Alert", getString(R.string.message_exceed));
                }
            }
        });

        // All four buttons share btnClickListener, which tells them apart by view id.
        btnsend.setOnClickListener(btnClickListener);
        view.findViewById(R.id.btncancel).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnschoolnotificationhistory).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnbuynotification).setOnClickListener(btnClickListener);

        final SegmentedGroup group = view.findViewById(R.id.segmented);
        // Every scope change discards both selections so ids chosen under one scope are not sent
        // under another; the visible buttons then match what the new scope requires.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                arrayJsonClass = new JSONArray();
                arrayJsonStudent = new JSONArray();
                switch (i) {
                    case R.id.rb1:
                        typein = 1;
                        btnSelectClassroom.setVisibility(View.GONE);
                        btnSelectStudent.setVisibility(View.GONE);
                        relGroup.setVisibility(View.GONE);
                        break;
                    case R.id.rb2:
                        typein = 2;
                        btnSelectClassroom.setVisibility(View.VISIBLE);
                        btnSelectClassroom.setText(getResources().getString(R.string.selectclassroom));
                        btnSelectStudent.setVisibility(View.GONE);
                        relGroup.setVisibility(View.GONE);
                        break;
                    case R.id.rb3:
                        typein = 3;
                        btnSelectClassroom.setVisibility(View.VISIBLE);
                        btnSelectStudent.setVisibility(View.VISIBLE);
                        relGroup.setVisibility(View.GONE);
                        btnSelectClassroom.setText(getResources().getString(R.string.selectclassroom));
                        btnSelectStudent.setText(getResources().getString(R.string.selectstudent));
                        break;
                    case R.id.rb4:
                        typein = 4;
                        btnSelectClassroom.setVisibility(View.VISIBLE);
                        btnSelectStudent.setVisibility(View.VISIBLE);
                        relGroup.setVisibility(View.VISIBLE);
                        btnSelectClassroom.setText(getResources().getString(R.string.selectclassroom));
                        btnSelectStudent.setText(getResources().getString(R.string.selectstudent));
                        break;
                }
            }
        });

        // Reuses the tag "dialog": any fragment already under that tag is removed in the same
        // transaction before the new one is shown, so only one selection dialog exists at a time.
        btnSelectClassroom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = ((MainActivity) getActivity())
                        .getSupportFragmentManager().beginTransaction();
                Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                SelectMultipleClassRoomDialogFragment newFragment = SelectMultipleClassRoomDialogFragment.newInstance();
                // The dialog receives its rows through a static field set before show; group mode
                // offers only the classrooms that hold members of the fetched group.
                if (typein == 4) {
                    SelectMultipleClassRoomDialogFragment.listofClassRoom1 = listofGroupClassRoom;


                } else {
                    SelectMultipleClassRoomDialogFragment.listofClassRoom1 = listofClassRoom;
                }
                Bundle args = new Bundle();
                newFragment.setArguments(args);
                // Request code 109 routes the chosen classroom ids and names back to
                // onActivityResult.
                newFragment.setTargetFragment(SchoolNoticeFragment.this, 109);
                newFragment.show(ft, "dialog");

            }
        });

        btnSelectStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scope 3 draws students from all cached students, scope 4 from the fetched
                // group's members; other scopes keep this button hidden.
                if (typein == 3) {
                    classStudentDialog();
                } else if (typein == 4) {
                    groupStudentDialog();
                }

            }
        });

        tvAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFile();
            }
        });

        // Hands the current paths and type to MediaPreview through its static fields; its result
        // comes back under request code 12, where the attachment label is rebuilt.
        tvPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = ((MainActivity) getActivity())
                        .getSupportFragmentManager().beginTransaction();
                Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                MediaPreview.mediaPathList = listOfPath;
                MediaPreview.mediaType = fileType;
                DialogFragment newFragment = new MediaPreview();
                newFragment.setTargetFragment(SchoolNoticeFragment.this, 12);
                newFragment.show(ft, "dialog1");
            }
        });

        Bundle args = getArguments();

        // A household redirect preselects one class and student. Checking rb3 fires the scope
        // listener, which clears both selections, so the redirect data must be applied after the
        // check.
        if (args != null && args.containsKey("fromUI")) {

            if (args.getString("fromUI").equalsIgnoreCase("HouseHold")) {
                group.check(R.id.rb3);
                typein = 3;
                redirectFromHouseHold(args.getString("classid"), args.getString("classname"),
                        args.getString("studentid"), args.getString("studentname"));
                // Clearing the arguments keeps a later view creation from running the redirect
                // again.
                setArguments(null);
            }
        }
    }

    /**
     * On a first view creation this runs from initUI before onActivityCreated fills the lists, so
     * the size comparisons below test against the lists as they stand at that moment.
     */
    private void redirectFromHouseHold( String classid, String classname, String studentid, String studentname) {
        try {

            arrayJsonClass = new JSONArray(classid);
            Log.d("arrayJson", arrayJsonClass.toString());
            // The label reads all classrooms when every listed classroom was chosen, else the
            // names joined: ["A","B"] builds "A, B, ", trimming leaves length 5, and substring(0,
            // 4) gives "A, B".
            if (arrayJsonClass.length() == listofGroupClassRoom.size() && typein == 4 && listofGroupClassRoom.size() > 0) {
                btnSelectClassroom.setText(getString(R.string.allclassrooms));
            } else if (arrayJsonClass.length() == listofClassRoom.size()) {
                btnSelectClassroom.setText(getString(R.string.allclassrooms));
            } else if (arrayJsonClass != null && arrayJsonClass.length() > 0) {
                StringBuilder data = new StringBuilder();
                String name = classname;
                JSONArray jArray = new JSONArray(name);
                for (int i = 0; i < jArray.length(); i++) {
                    data.append(jArray.get(i));
                    data.append(", ");
                }
                if (data.length() > 0) {
                    // With an empty classname array nothing is appended, the check fails and the
                    // previous label stays.
                    btnSelectClassroom.setText(data.substring(0, data.toString().trim().length() - 1));
                }
            } else {
                btnSelectClassroom.setText(getString(R.string.selectclassroom));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        /**Select Student In HouseHold**/
        try {

            arrayJsonStudent = new JSONArray(studentid);
            Log.d("arrayJson", arrayJsonStudent.toString());
            // Compared against the full cached student list, not a classroom subset.
            if (arrayJsonStudent.length() == listofStudents.size()) {
                btnSelectStudent.setText(getString(R.string.allstudents));
            } else if (arrayJsonStudent != null && arrayJsonStudent.length() > 0) {
                StringBuilder data = new StringBuilder();
                String name = studentname;
                JSONArray jArray = new JSONArray(name);
                for (int i = 0; i < jArray.length(); i++) {
                    data.append(jArray.get(i));
                    data.append(", ");
                }
                if (data.length() > 0) {
                    btnSelectStudent.setText(data.substring(0, data.toString().trim().length() - 1));
                }
            } else {
                btnSelectStudent.setText(getString(R.string.selectstudent));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Needs classrooms first. The student list handed on is every student when the number of
     * chosen classrooms equals the listed classrooms, otherwise only students whose
     * Classroom_Identifier matches a chosen id.
     */
    private void classStudentDialog() {
        if (arrayJsonClass.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.selectclassroom));
        } else {
            ArrayList<HashMap<String, String>> listofClassStudents = new ArrayList<>();
            if (arrayJsonClass.length() == listofClassRoom.size()) {
                listofClassStudents = listofStudents;
            } else {
                try {
                    for (int i = 0; i < arrayJsonClass.length(); i++) {
                        // Each chosen id must be an Integer in the JSON array and each student's
                        // classroom text must parse as an int; otherwise the exception is printed
                        // and the dialog opens with the matches found so far.
                        int classroomId = (Integer) arrayJsonClass.get(i);
                        for (int j = 0; j < listofStudents.size(); j++) {
                            if ((classroomId == Integer.parseInt(listofStudents.get(j).get("Classroom_Identifier")))) {
                                listofClassStudents.add(listofStudents.get(j));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Sorting by Last_Name uses String.compareTo, so it is case-sensitive: "Zed" sorts
            // before "adams". In the all-classrooms case the list is listofStudents itself, so
            // that list is sorted in place.
            Collections.sort(listofClassStudents, new Comparator<HashMap<String, String>>() {
                public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                    return o1.get("Last_Name").compareTo(o2.get("Last_Name"));
                }
            });

            FragmentTransaction ft = ((MainActivity) getActivity())
                    .getSupportFragmentManager().beginTransaction();
            Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            SelectMultipleStudentDialogFragment newFragment = SelectMultipleStudentDialogFragment.newInstance();
            SelectMultipleStudentDialogFragment.listofStudents = listofClassStudents;
            Bundle args = new Bundle();
            newFragment.setArguments(args);
            // Request code 110 returns the chosen student ids and names.
            newFragment.setTargetFragment(SchoolNoticeFragment.this, 110);
            newFragment.show(ft, "dialog");

        }
    }

    /**
     * Group mode needs a fetched group with members, then chosen classrooms. Choosing as many
     * classrooms as masterListOfGroupClasses holds skips the filter and passes every group member.
     */
    private void groupStudentDialog() {
        if (listofGroupStudents.size() == 0) {
            Utils.showToast(getActivity(), strGroup[0]);
        } else {
            if (arrayJsonClass.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.selectclassroom));
            } else {
                ArrayList<HashMap<String, String>> listofClassGroupStudents = new ArrayList<>();
                if (arrayJsonClass.length() == masterListOfGroupClasses.size()) {
                    listofClassGroupStudents = listofGroupStudents;
                } else {
                    try {
                        for (int i = 0; i < arrayJsonClass.length(); i++) {
                            int classroomId = (Integer) arrayJsonClass.get(i);
                            for (int j = 0; j < listofGroupStudents.size(); j++) {
                                if ((classroomId == Integer.parseInt(listofGroupStudents.get(j).get("Classroom_Identifier")))) {
                                    listofClassGroupStudents.add(listofGroupStudents.get(j));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Collections.sort(listofClassGroupStudents, new Comparator<HashMap<String, String>>() {
                    public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                        return o1.get("Last_Name").compareTo(o2.get("Last_Name"));
                    }
                });
                FragmentTransaction ft = ((MainActivity) getActivity())
                        .getSupportFragmentManager().beginTransaction();
                Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                SelectMultipleStudentDialogFragment newFragment = SelectMultipleStudentDialogFragment.newInstance();
                SelectMultipleStudentDialogFragment.listofStudents = listofClassGroupStudents;
                Bundle args = new Bundle();
                newFragment.setArguments(args);
                // Request code 108 keeps group picks apart from class picks, so onActivityResult
                // can compare the count against the group size for the all-students label.
                newFragment.setTargetFragment(SchoolNoticeFragment.this, 108);
                newFragment.show(ft, "dialog");
            }
        }
    }

    /**
     * masterListOfClasses is rebuilt from the classroom cache and listofClassRoom becomes a
     * separate copy, so branch filtering clears and refills the copy without touching the master.
     */
    private void getClassRoomList() {
        listofClassRoom.clear();
        masterListOfClasses = ClassRoom.getClassRoomList(pref.getClassroomCache());
        listofClassRoom = new ArrayList<>(masterListOfClasses);
    }

    /**
     * Students come from the static Student.distinctStudentJSONArray, serialized here and parsed
     * again by chkResponse.
     */
    private void getStudentsList() {
        listofStudents.clear();
        String response;
        response = Student.distinctStudentJSONArray.toString();
        chkResponse(response);
    }

    /**
     * Every branch object must carry all ten keys read here, since getString throws on a missing
     * key; a parse failure or an empty cache hides the branch row.
     */
    private void getBranch() {
        listofBranch.clear();
        try {
            JSONArray category = new JSONArray(pref.getBranchCache());
            if (category.length() > 0) {
                for (int i = 0; i < category.length(); i++) {
                    JSONObject object = category.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Branch_Identifier", object.getString("Branch_Identifier"));
                    map.put("Branch_Code", object.getString("Branch_Code"));
                    map.put("Branch_Name", object.getString("Branch_Name"));
                    map.put("Branch_Location", object.getString("Branch_Location"));
                    map.put("Branch_Mailing_Address_1", object.getString("Branch_Mailing_Address_1"));
                    map.put("Branch_Mailing_Address_2", object.getString("Branch_Mailing_Address_2"));
                    map.put("Branch_City", object.getString("Branch_City"));
                    map.put("Branch_District", object.getString("Branch_District"));
                    map.put("Branch_Country", object.getString("Branch_Country"));
                    map.put("Branch_State_Province", object.getString("Branch_State_Province"));
                    listofBranch.add(map);
                }
            } else Utils.showToast(getActivity(), getString(R.string.no_branch));
            // The branch dropdown and its listeners are only set up when at least one branch was
            // parsed.
            if (listofBranch.size() > 0) {
                setBranch();
            } else relBranch.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            relBranch.setVisibility(View.GONE);
        }

    }

    /**
     * listBranch holds names in the same order as listofBranch, so a name's index finds its
     * identifier; with duplicate names indexOf picks the first.
     */
    private void setBranch() {
        listBranch.clear();
        for (HashMap<String, String> branch : listofBranch) {
            listBranch.add(branch.get("Branch_Name"));
        }
        spBranch.setAdapter(spinnerAdap2(listBranch));
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The text must match a branch name exactly before the classrooms are filtered to
                // that branch.
                if (listBranch.contains(spBranch.getText().toString())) {

                    int index = listBranch.indexOf(spBranch.getText().toString());

                    setClassroomBranch(listofBranch.get(index).get("Branch_Identifier"));

                }
            }
        });
        // Clearing the branch text restores the unfiltered classroom lists and drops both
        // selections, undoing setClassroomBranch.
        spBranch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() == 0) {
                    listofClassRoom = new ArrayList<>(masterListOfClasses);
                    listofGroupClassRoom = new ArrayList<>(masterListOfGroupClasses);
                    btnSelectClassroom.setText(getString(R.string.selectclassroom));
                    btnSelectStudent.setText(getString(R.string.selectstudent));
                    arrayJsonStudent = new JSONArray();
                    arrayJsonClass = new JSONArray();
                }
            }
        });

    }

    /**
     * Keeps classrooms whose Branch_Identifier equals id, ignoring case, from both the full and
     * the group lists, then resets the selections since earlier ids may lie outside the branch.
     */
    private void setClassroomBranch(String id) {
        listofClassRoom.clear();
        listofGroupClassRoom.clear();

        for (HashMap<String, String> cm : masterListOfClasses) {
            if (id.equalsIgnoreCase(cm.get("Branch_Identifier"))) {
                listofClassRoom.add(cm);
            }
        }
        for (HashMap<String, String> cm : masterListOfGroupClasses) {
            if (id.equalsIgnoreCase(cm.get("Branch_Identifier"))) {
                listofGroupClassRoom.add(cm);
            }
        }
        btnSelectClassroom.setText(getString(R.string.selectclassroom));
        btnSelectStudent.setText(getString(R.string.selectstudent));
        arrayJsonStudent = new JSONArray();
        arrayJsonClass = new JSONArray();
    }

    /**
     * Requests the school's classrooms from the server, adding branch_id when a listed branch is
     * chosen. The list is cleared first and replaced only on success, so a failure leaves it
     * empty.
     */
    private void getClassRoomBranch() {
        listofClassRoom.clear();
        String url = Constant.URL + "classroom?school_id=" + pref.getSchoolId();
        if (listBranch.contains(spBranch.getText().toString())) {
            int index = listBranch.indexOf(spBranch.getText().toString());
            url = url + "&branch_id=" + listofBranch.get(index).get("Branch_Identifier");
        }
        Map<String, String> map = new HashMap<>();
        map.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                listofClassRoom = ClassRoom.getClassRoomList(response);
            }

            @Override
            public void onFailed(String response) {

            }
        });
    }

    /**
     * Only groups whose Group_Type is exactly "Student" are offered; when none qualify setGroup is
     * skipped and the group dropdown gets no adapter. An empty cache toasts instead.
     */
    private void getGroups() {
        listOfGroups.clear();
        try {
            JSONArray category = new JSONArray(pref.getGroupCache());
            if (category.length() > 0) {
                for (int i = 0; i < category.length(); i++) {
                    JSONObject object = category.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("School_Group_Identifier", object.getString("School_Group_Identifier"));
                    map.put("Group_Name", object.getString("Group_Name"));
                    map.put("Group_Type", object.getString("Group_Type"));
                    map.put("Group_Description", object.getString("Group_Description"));
                    if (map.get("Group_Type").equals("Student")) listOfGroups.add(map);
                }
                if (listOfGroups.size() > 0) {
                    setGroup();
                }
            } else Utils.showToast(getActivity(), getString(R.string.fail_group));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setGroup() {
        listGroup.clear();
        for (HashMap<String, String> cat : listOfGroups) {
            listGroup.add(cat.get("Group_Name"));
        }
        spGroup.setAdapter(spinnerAdap2(listGroup));
        // The picked name's index in listGroup gives the matching School_Group_Identifier, since
        // both lists are filled in the same order.
        spGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String group = "";
                if (listGroup.contains(spGroup.getText().toString())) {
                    int index = listGroup.indexOf(spGroup.getText().toString());
                    group = listOfGroups.get(index).get("School_Group_Identifier");
                    groupStudent(group);

                }
            }
        });

    }

    /**
     * Clears the previous group's members, classrooms and student ids before requesting, so stale
     * group data is gone even when the request fails.
     */
    private void groupStudent(String group) {
        Map<String, String> params = new HashMap<>();
        String url = Constant.URL + "school/groups?group_id=" + group;
        params.put("url", url);
        listofGroupStudents.clear();
        masterListOfGroupClasses.clear();
        listofGroupClassRoom.clear();
        arrayJsonStudent = new JSONArray();
        btnSelectStudent.setText(getString(R.string.selectstudent));
        btnSelectClassroom.setText(getString(R.string.selectclassroom));

        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject data = new JSONObject(result);
                    JSONArray category = data.getJSONArray("Students");
                    if (category.length() > 0) {
                        for (int i = 0; i < category.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject object = category.getJSONObject(i);

                            // optString stores an empty string for a missing field; an empty
                            // Classroom_Identifier later fails Integer.parseInt in
                            // groupStudentDialog and is caught there.
                            map.put("Classroom_Name", object.optString("Classroom_Name"));
                            map.put("Classroom_Identifier", object.optString("Classroom_Identifier"));
                            map.put("Student_Identifier", object.optString("Student_Identifier"));
                            map.put("Frist_Name", object.optString("Frist_Name"));
                            map.put("Last_Name", object.optString("Last_Name"));
                            map.put("Middle_Name", object.optString("Middle_Name"));
                            map.put("ischecked", "false");
                            listofGroupStudents.add(map);
                            // Every member starts selected, so sending in group mode without
                            // opening the student dialog reaches the whole group.
                            arrayJsonStudent.put(map.get("Student_Identifier"));
                            // Finds the member's classroom in the full classroom list and adds a
                            // copy to masterListOfGroupClasses unless that Classroom_Identifier is
                            // already present; break stops at the first match.
                            for (HashMap<String, String> cm : masterListOfClasses) {
                                if (cm.get("Classroom_Identifier").equalsIgnoreCase(map.get("Classroom_Identifier"))) {
                                    if (!Utils.isFound(cm.get("Classroom_Identifier"), masterListOfGroupClasses, "Classroom_Identifier")) {
                                        HashMap<String, String> map2 = new HashMap<>(cm);
                                        masterListOfGroupClasses.add(map2);
                                    }

                                    break;
                                }
                            }
                        }
                        // listofGroupClassRoom starts as a full copy of the group classrooms.
                        listofGroupClassRoom = new ArrayList<>(masterListOfGroupClasses);
                        // With a branch chosen, setClassroomBranch narrows the group classrooms
                        // but also empties arrayJsonStudent, so the preselection above is dropped
                        // and students must then be picked.
                        if (listBranch.contains(spBranch.getText().toString())) {
                            int index = listBranch.indexOf(spBranch.getText().toString());

                            setClassroomBranch(listofBranch.get(index).get("Branch_Identifier"));

                        }
                    } else
                        Utils.showToast(getActivity(), getString(R.string.fail_studentgroup));

                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showToast(getActivity(), result);
                }
            }

            @Override
            public void onFailed(String result) {
                Utils.showToast(getActivity(), result);
            }
        });
    }

    /**
     * Builds one multipart request with every path under the form field "file" and at most one
     * retry. Only the file upload starts here; the JSON body and notification URL are handed to
     * uploadReceiver.
     */
    private void uploadMultipart(Context context, JSONObject jsonObject) {
        try {
            ArrayList<String> filePathArray = new ArrayList<>();
            MultipartUploadRequest multipartUploadRequest = new MultipartUploadRequest(context, Constant.URL + "upload_multimedia")
                    .setNotificationConfig(getNotificationConfig("Sending School Notification"))
                    .addHeader("Authorization", pref.getBase64string())
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .addHeader("x-location", pref.strGetLocation())
                    .addHeader("x-device-info", pref.getDeviceInfo())
                    .setMaxRetries(1);
            boolean check = true;
            String originalName, finalFileName, ext;
            Map<String, String> tempList = new HashMap<>();
            if (listOfPath.size() > 0) {
                for (String path : listOfPath) {
                    // Characters other than letters, digits, underscore, dot, comma and hyphen
                    // become underscores in the name taken after the last slash.
                    originalName = path.substring(path.lastIndexOf("/") + 1).replaceAll("[^a-zA-Z_0-9.,\\-]", "_");
                    ext = "." + Utils.getExtension(originalName);
                    // The part from the last "." is cut and put back after the school id and
                    // timestamp: "My_Photo__1_.jpg" becomes "My_Photo__1_-<school id>-<timestamp>.jpg".
                    finalFileName = Utils.getNameWithoutExtension(originalName) + "-" + pref.getSchoolId() + "-" + Utils.getTimeStamp() + ext;
                    // tempList maps each cleaned name to its uploaded name; two paths with the
                    // same cleaned name keep only the later mapping.
                    tempList.put(originalName, finalFileName);
                    multipartUploadRequest.addFileToUpload(path, "file", finalFileName);
                    filePathArray.add(path);
                }
            } else {
                check = false;
                Utils.showToast(getActivity(), "No File Selected");
            }
            if (check) {
                // The paths and the name map travel to the receiver as extras.
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("Extras", filePathArray);
                bundle.putSerializable("ExtraFileNames", new HashMap<>(tempList));
                String uploadId = multipartUploadRequest.startUpload();
                uploadReceiver.setmAPIBody(jsonObject.toString());
                // Same endpoint and activity-log query as callAPI, so uploads and plain sends post
                // to one place.
                uploadReceiver.setUrlApi("school_notification/lg?" + userActivityLogUrl(pref.getUserId(), "Notification", "School%20Notice"));
                uploadReceiver.setUploadID(uploadId);
                uploadReceiver.setExtras(bundle);
                uploadStarted = true;
                Utils.showToast(getActivity(), "Sending Notification....\nPlease check progress on notification bar.");
                // The form is reset as soon as the upload starts, not when it finishes; the body
                // was already serialized into the receiver above, so the reset does not change
                // what is sent.
                spNoticeType.setText("");
                spRoute.setText("");
                btnSelectClassroom.setText(getResources().getString(R.string.selectclassroom));
                btnSelectStudent.setText(getResources().getString(R.string.selectstudent));
                etMsg.setText("");
                tvAttachedName.setText("");
                tvPreview.setVisibility(View.GONE);
                pref.removeSchoolNotificationCopyMessage();
                arrayJsonClass = new JSONArray();
                arrayJsonStudent = new JSONArray();
                listOfPath.clear();
            }
        } catch (Exception exc) {
            // Any failure while building or starting the request is only logged.
            Log.e("AndroidUploadService", exc.getMessage(), exc);
        }
    }

    /**
     * Repeats the send checks, then builds the body from notice type, message, creator name,
     * school id, delivery flags and the scope fields, and picks plain POST or multipart upload by
     * whether files are attached.
     */
    public void callWebService() {
        final String message = etMsg.getText().toString().trim();
        if (typein == 2 && arrayJsonClass.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.selectclassroom));
        } else if (typein == 3 && arrayJsonClass.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.selectclassroom));
        } else if (typein == 3 && arrayJsonStudent.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.selectstudent));
        }else if (typein == 4 && arrayJsonStudent.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select_group));
        } else if (!listNoticeType.contains(spNoticeType.getText().toString())) {
            Utils.showToast(getActivity(), strNoticeType[0]);
        }else if (message.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.details));
        } else {
            try {
                JSONObject object = new JSONObject();
                object.put("Notification_Type", spNoticeType.getText().toString());
                object.put("Notification_Message", message);
                object.put("Created_By", pref.getName());
                // pref.getSchoolId must hold a decimal integer; anything else throws
                // NumberFormatException, caught below, and nothing is sent.
                object.put("school_id", Integer.parseInt(pref.getSchoolId()));
                String text = spRoute.getText().toString();
                // listRoute needs at least three entries: an empty route or the third entry sets
                // both flags, the first sets SMS only, the second email only, and any other text
                // sets neither flag.
                if (text.trim().length() == 0 || listRoute.get(2).equalsIgnoreCase(text)) {
                    object.put("Email_Indicator", 1);
                    object.put("SMS_Indicator", 1);
                } else if (listRoute.get(0).equalsIgnoreCase(text)) {
                    object.put("Email_Indicator", 0);
                    object.put("SMS_Indicator", 1);
                } else if (listRoute.get(1).equalsIgnoreCase(text)) {
                    object.put("Email_Indicator", 1);
                    object.put("SMS_Indicator", 0);
                }
                // Whole-school sends add Branch_Identifier as an integer when a listed branch is
                // chosen; classroom sends carry arrayJsonClass; both student modes send only
                // arrayJsonStudent with scope "student".
                if (typein == 1) {
                    object.put("school_id", Integer.parseInt(pref.getSchoolId()));
                    object.put("Notification_Scope", "School");
                    if (listBranch.contains(spBranch.getText().toString())) {
                        int index = listBranch.indexOf(spBranch.getText().toString());
                        object.put("Branch_Identifier", Integer.valueOf(listofBranch.get(index).get("Branch_Identifier")));
                    }
                } else if (typein == 2) {
                    object.put("Classroom_Identifier", arrayJsonClass);
                    object.put("Notification_Scope", "classroom");
                } else if (typein == 3 || typein == 4) {
                    object.put("Student_Identifier", arrayJsonStudent);
                    object.put("Notification_Scope", "student");
                }
                // Attachments need network and, from Android P on, the FOREGROUND_SERVICE
                // permission. If that is missing the answer goes to the permission callbacks,
                // which reopen no send, so the user must press send again.
                if (listOfPath.size() > 0) {
                    if (Utils.isNetworkAvailable(getActivity())) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.FOREGROUND_SERVICE)) {
                                uploadMultipart(getActivity(), object);
                            } else
                                EasyPermissions.requestPermissions(this, "This service is needed to send media.", FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE);
                        } else uploadMultipart(getActivity(), object);
                    } else internetError();
                } else callAPI(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * callWebService calls this only with no attachments, so status is true there. The success
     * path checks isAdded before touching views and ignores the answer once files were attached.
     */
    private void callAPI(JSONObject object) {
        boolean status = (listOfPath.size() <= 0);
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school_notification/lg?" + userActivityLogUrl(pref.getUserId(), "Notification", "School%20Notice"));
        params.put("body", object.toString());
        params.put("title", getString(R.string.schoolnotice));
        new ParseController(getActivity(), ParseController.HttpMethod.POST, params, status, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                if (isAdded() && listOfPath.size() <= 0) {
                    chkNoticeResponse(result);
                }
            }

            @Override
            public void onFailed(String result) {

            }
        });
    }

    /**
     * A status key means sent: its text is toasted and the form reset. An Offline key shows the
     * error alert and also resets. Any other object goes to displaySuccessAlert, and text that is
     * not a JSON object to displayErrorAlert.
     */
    private void chkNoticeResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("status")) {
                Utils.showToast(getActivity(), jsonObject.optString("status"));
                spNoticeType.setText("");
                spRoute.setText("");
                btnSelectClassroom.setText(getResources().getString(R.string.selectclassroom));
                btnSelectStudent.setText(getResources().getString(R.string.selectstudent));
                etMsg.setText("");
                pref.removeSchoolNotificationCopyMessage();
                arrayJsonClass = new JSONArray();
                arrayJsonStudent = new JSONArray();
            } else if (jsonObject.has("Offline")) {
                displayErrorAlert(response);
                spNoticeType.setText("");
                spRoute.setText("");
                btnSelectClassroom.setText(getResources().getString(R.string.selectclassroom));
                btnSelectStudent.setText(getResources().getString(R.string.selectstudent));
                etMsg.setText("");
                pref.removeSchoolNotificationCopyMessage();
                arrayJsonClass = new JSONArray();
                arrayJsonStudent = new JSONArray();
            } else displaySuccessAlert(response);

        } catch (Exception e) {
            displayErrorAlert(response);
            e.printStackTrace();
        }
    }

    /**
     * Linear search of listofStudents by Student_Identifier, ignoring case.
     */
    private boolean isFound(String sid) {
        boolean status = false;
        for (HashMap<String, String> map : listofStudents) {
            if (map.get("Student_Identifier").equalsIgnoreCase(sid)) {
                status = true;
                break;
            }
        }
        return status;
    }

    /**
     * A non-empty array refills listofStudents, skipping repeated Student_Identifier values so the
     * first occurrence wins; an empty array keeps the list getStudentsList has just cleared.
     */
    private void chkResponse(String response) {

        try {
            JSONArray jArray = new JSONArray(response);
            if (jArray.length() > 0) {
                listofStudents.clear();
                for (int i2 = 0; i2 < jArray.length(); i2++) {
                    // An entry that is not an object yields null here; the next call throws, the
                    // catch keeps the rows added so far, and the sort below is skipped.
                    JSONObject object = jArray.optJSONObject(i2);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Student_Identifier", object.optString("Student_Identifier"));
                    map.put("Frist_Name", object.optString("Frist_Name"));
                    map.put("Last_Name", object.optString("Last_Name"));
                    map.put("Classroom_Identifier", object.optString("Classroom_Identifier"));
                    if (!isFound(map.get("Student_Identifier")))
                        listofStudents.add(map);
                }

            }
            Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {
                public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                    return o1.get("Last_Name").compareTo(o2.get("Last_Name"));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Options are matched by their text. Image, video and document each need both storage
     * permissions; a missing grant requests them under that picker's own code so
     * onPermissionsGranted can open the same picker.
     */
    private void selectFile() {
        final CharSequence[] options = {"Select Image", "Select Video", getString(R.string.select_document), getString(R.string.remove), getString(R.string.cancel)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add_attachment));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Select Image")) {
                    if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) &&
                            EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        imageIntent();
                    } else {
                        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        EasyPermissions.requestPermissions(SchoolNoticeFragment.this, getString(R.string.rationale_memory), 102, perms);
                    }
                } else if (options[item].equals("Select Video")) {
                    if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) &&
                            EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        videoIntent();
                    } else {
                        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        EasyPermissions.requestPermissions(SchoolNoticeFragment.this, getString(R.string.rationale_memory), 114, perms);
                    }
                } else if (options[item].equals(getString(R.string.select_document))) {
                    if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) &&
                            EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Below KitKat the document option does nothing, since
                        // ACTION_OPEN_DOCUMENT is only available from that API level.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            documentIntent();
                        }
                    } else {
                        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        EasyPermissions.requestPermissions(SchoolNoticeFragment.this, getString(R.string.rationale_memory), 112, perms);
                    }
                } else if (options[item].equals(getString(R.string.remove))) {
                    // Remove drops every attachment, its type and label, and hides the preview
                    // link.
                    picturePath = "";
                    fileType = "";
                    listOfPath.clear();
                    tvAttachedName.setText("");
                    tvPreview.setVisibility(View.GONE);
                    dialog.dismiss();
                } else if (options[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Up to ten gallery images, no camera, shown by folder; results return under 102.
     */
    private void imageIntent() {
        ImagePicker.create(this)
                .showCamera(false)
                .limit(10)
                .includeVideo(false)
                .folderMode(true)
                .toolbarFolderTitle("Gallery")
                .toolbarImageTitle("Tap to select")
                .start(102);
    }

    /**
     * A single video only; results return under 114.
     */
    private void videoIntent() {
        ImagePicker.create(this)
                .showCamera(false)
                .limit(1)
                .includeVideo(true)
                .folderMode(true)
                .onlyVideo(true)
                .toolbarFolderTitle("Videos")
                .toolbarImageTitle("Tap to select")
                .start(114);
    }

    /**
     * Any file type, several at once, through the system document picker; results return under
     * 112.
     */
    private void documentIntent() {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        startActivityForResult(Intent.createChooser(intent, "Select Document"), 112);
    }

    /**
     * Audio chosen through GET_CONTENT, several allowed; results return under 113.
     */
    private void audioIntent() {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Audio"), 113);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions sorts the answers and calls onPermissionsGranted or onPermissionsDenied
        // with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Each granted code opens the picker that asked for it; the foreground-service code opens
        // nothing.
        if (requestCode == 114) videoIntent();
        if (requestCode == 102) imageIntent();
        if (requestCode == 112) documentIntent();
        if (requestCode == 113) audioIntent();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denied storage request is asked again once with the same code. The second answer
        // comes back here too, so a second denial ends the asking.
        boolean askAgain = !storageAskedAgain;
        // The flag flips on every denial, so after two denials a third one asks again.
        storageAskedAgain = askAgain;
        if (askAgain && requestCode == 114) {
            String[] perms2 = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_memory), 114, perms2);
        }
        if (askAgain && requestCode == 102) {
            String[] perms2 = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_memory), 102, perms2);
        }
        if (askAgain && requestCode == 112) {
            String[] perms2 = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_memory), 112, perms2);
        }
        // The audio code is re-asked on every denial, through the host activity and under code
        // 112.
        if (requestCode == 113) {
            String[] perms2 = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_memory), 112, perms2);
        }
        // A denied foreground-service permission is asked again on every denial, through the host
        // activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (requestCode == FOREGROUND_SERVICE)
                EasyPermissions.requestPermissions(getActivity(), "This service is needed to send media.", FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE);
        }
        // When any of the denied permissions is permanently denied, the app settings dialog is
        // offered as well.
        if (EasyPermissions.somePermissionPermanentlyDenied(getActivity(), perms)) {
            new AppSettingsDialog.Builder(getActivity())
                    .build()
                    .show();
        }
    }

    /**
     * resultCode is not checked. Each attachment code fills mpaths and sets picturePath, then the
     * block at the end merges mpaths into listOfPath and rebuilds the label; codes 108 to 110 only
     * update the selections.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri;
        ClipData clipData;
        List<String> mpaths = new ArrayList<>();
        // Type of the attachment picked in this result, empty when nothing new was picked
        String type = "";
        if (requestCode == 102) {
            List<Image> image;
            if (data != null) {
                image = ImagePicker.getImages(data);
                // Several images set a count label; a single image uses its own path as the label.
                if (image.size() > 1) {
                    picturePath = image.size() + " Images selected";
                    for (Image ii : image) {
                        mpaths.add(ii.getPath());
                    }
                } else {
                    picturePath = image.get(0).getPath();
                    mpaths.add(picturePath);
                }
                type = "Image";
            } else
                picturePath = "";
        } else if (requestCode == 114) {
            List<Image> image;
            if (data != null) {
                image = ImagePicker.getImages(data);
                if (image.size() > 1) {
                    picturePath = image.size() + " Videos selected";
                    for (Image ii : image) {
                        mpaths.add(ii.getPath());
                    }
                } else {
                    picturePath = image.get(0).getPath();
                    mpaths.add(picturePath);
                }
                type = "Video";
            } else
                picturePath = "";
        } else if (requestCode == 112) {
            // Several documents arrive as ClipData, one as getData; each URI becomes a path
            // through ImageUtility. A result with neither leaves type empty.
            if (data != null) {
                clipData = data.getClipData();
                type = "Document";
                if (clipData != null) {
                    int count = data.getClipData().getItemCount();
                    picturePath = count + " Documents selected";
                    for (int i = 0; i < count; i++) {
                        uri = data.getClipData().getItemAt(i).getUri();
                        mpaths.add(ImageUtility.getKitkatMediaPath(getActivity(), uri));
                    }
                } else {
                    uri = data.getData();
                    if (uri != null) {
                        picturePath = ImageUtility.getKitkatMediaPath(getActivity(), uri);
                        mpaths.add(picturePath);
                    } else {
                        type = "";
                    }
                }
                // Shown for any document result with data; the label block below hides it again if
                // picturePath ends up empty.
                tvPreview.setVisibility(View.VISIBLE);
            } else
                picturePath = "";
        } else if (requestCode == 113) {
            if (data != null) {
                uri = data.getData();
                if (uri != null) {
                    // Audio results set type only when a URI came back.
                    picturePath = ImageUtility.getKitkatMediaPath(getActivity(), uri);
                    mpaths.add(picturePath);
                    type = "Audio";
                } else
                    picturePath = "";
            }
        } else if (requestCode == 12) {
            // An emptied preview clears type and label; otherwise its paths and type come back and
            // the label is rebuilt from the count and type.
            if (MediaPreview.mediaPathList.size() == 0) {
                picturePath = "";
                fileType = "";
            } else {
                for (String path : MediaPreview.mediaPathList) {
                    mpaths.add(path);
                }
                fileType = MediaPreview.mediaType;
                if (mpaths.size() > 1) {
                    if (fileType.equalsIgnoreCase("document"))
                        picturePath = mpaths.size() + " Documents selected";
                    else if (fileType.equalsIgnoreCase("image"))
                        picturePath = mpaths.size() + " Images selected";
                    else if (fileType.equalsIgnoreCase("video"))
                        picturePath = mpaths.size() + " Videos selected";
                    else picturePath = mpaths.size() + " Files selected";
                } else picturePath = mpaths.get(0);
            }
            // Clears the static list so the next preview starts from whatever is passed in when it
            // opens.
            MediaPreview.mediaPathList = null;
        } else if (requestCode == 109) {
            try {
                // A null intent or an unparsable classid throws before arrayJsonClass changes; the
                // catch only prints it.
                String data1 = data.getStringExtra("classid");
                arrayJsonClass = new JSONArray(data1);
                Log.d("arrayJson", arrayJsonClass.toString());
                // In group mode the all label needs the count to match a non-empty group classroom
                // list; otherwise the count is compared with the branch-filtered classroom list.
                if (arrayJsonClass.length() == listofGroupClassRoom.size() && typein == 4 && listofGroupClassRoom.size()>0) {
                    btnSelectClassroom.setText(getString(R.string.allclassrooms));
                } else if (arrayJsonClass.length() == listofClassRoom.size()) {
                    btnSelectClassroom.setText(getString(R.string.allclassrooms));
                } else if (arrayJsonClass != null && arrayJsonClass.length() > 0) {
                    StringBuilder dataa = new StringBuilder();
                    String name = data.getStringExtra("classname");
                    JSONArray jArray = new JSONArray(name);
                    for (int i = 0; i < jArray.length(); i++) {
                        dataa.append(jArray.get(i));
                        dataa.append(", ");
                    }
                    if (dataa.length() > 0) {
                        // Same join as in redirectFromHouseHold: trimming removes the trailing
                        // space and the last comma is dropped.
                        btnSelectClassroom.setText(dataa.substring(0, dataa.toString().trim().length() - 1));
                    }
                } else {
                    btnSelectClassroom.setText(getString(R.string.selectclassroom));
                }
                // Changing classrooms in group mode empties the student selection, since those ids
                // were chosen under the previous classrooms.
                if (typein == 4) {
                    arrayJsonStudent = new JSONArray();
                    btnSelectStudent.setText(getString(R.string.selectstudent));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 110) {
            try {

                String data1 = data.getStringExtra("studentid");
                // The studentid extra replaces the whole student selection.
                arrayJsonStudent = new JSONArray(data1);
                Log.d("arrayJson", arrayJsonStudent.toString());
                // The all label is judged against the full student list, so picking every student
                // of a few classrooms still lists their names.
                if (arrayJsonStudent.length() == listofStudents.size()) {
                    btnSelectStudent.setText(getString(R.string.allstudents));
                } else if (arrayJsonStudent != null && arrayJsonStudent.length() > 0) {
                    StringBuilder dataa = new StringBuilder();
                    String name = data.getStringExtra("studentname");
                    JSONArray jArray = new JSONArray(name);
                    for (int i = 0; i < jArray.length(); i++) {
                        dataa.append(jArray.get(i));
                        dataa.append(", ");
                    }
                    if (dataa.length() > 0) {
                        btnSelectStudent.setText(dataa.substring(0, dataa.toString().trim().length() - 1));
                    }
                } else {
                    btnSelectStudent.setText(getString(R.string.selectstudent));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 108) {
            try {

                String data1 = data.getStringExtra("studentid");
                arrayJsonStudent = new JSONArray(data1);
                Log.d("arrayJson", arrayJsonStudent.toString());
                // Here the all label needs a non-empty group, so an empty pick while no group
                // members exist reads as select student.
                if (arrayJsonStudent.length() == listofGroupStudents.size() && listofGroupStudents.size() > 0) {
                    btnSelectStudent.setText(getString(R.string.allstudents));
                } else if (arrayJsonStudent != null && arrayJsonStudent.length() > 0) {
                    StringBuilder dataa = new StringBuilder();
                    String name = data.getStringExtra("studentname");
                    JSONArray jArray = new JSONArray(name);
                    for (int i = 0; i < jArray.length(); i++) {
                        dataa.append(jArray.get(i));
                        dataa.append(", ");
                    }
                    if (dataa.length() > 0) {
                        btnSelectStudent.setText(dataa.substring(0, dataa.toString().trim().length() - 1));
                    }
                } else {
                    btnSelectStudent.setText(getString(R.string.selectstudent));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs for every request code except the three selection dialogs; paths already held are
        // not added again.
        if (requestCode != 108 && requestCode != 109 && requestCode != 110) {
            for (String path : mpaths) {
                if (!listOfPath.contains(path)) {
                    listOfPath.add(path);
                }
            }
            // With a type already held, a new result keeps it only when the types match and
            // listOfPath is still empty; otherwise fileType becomes "Multiple" and the label shows
            // the total, e.g. one held image plus one new image gives "2 Files selected".
            if (getText(fileType).trim().length() > 0) {
                if (type.equalsIgnoreCase(fileType) && listOfPath.size() == 0)
                    fileType = type;
                else {
                    fileType = "Multiple";
                    picturePath = listOfPath.size() + " Files selected";
                }
            } else fileType = type;
            if (getText(picturePath).trim().length() > 0) {
                String attachedName;
                // The label keeps the last slash: "/storage/pics/a.jpg" shows as "/a.jpg", while
                // count labels such as "3 Images selected" show unchanged.
                if (picturePath.contains("/")) {
                    attachedName = picturePath.substring(picturePath.lastIndexOf("/"));
                } else attachedName = picturePath;
                tvAttachedName.setText(attachedName);
                tvPreview.setVisibility(View.VISIBLE);
                // The attachment note shows and hides together with the preview link.
                tvAttachNote.setVisibility(View.VISIBLE);
            } else {
                tvAttachedName.setText("");
                tvPreview.setVisibility(View.GONE);
                tvAttachNote.setVisibility(View.GONE);
            }
        }

    }


}
