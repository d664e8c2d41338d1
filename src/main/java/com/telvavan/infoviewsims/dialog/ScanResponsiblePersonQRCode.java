/*
 * Reads a responsible person's QR code with the camera, looks that person up on the server, and
 * for each linked student sends a pick-up push notice and logs a pending pick-up. Control runs
 * from the detector thread through setPersonID to getResponsiblePerson. Its success handler calls
 * setResponsiblePerson, which calls setResPerson once per student and then hands the collected
 * records to savePickUp. Scanning stays off until the duty-roster request in onCreateView returns,
 * because that request's callbacks are what set the shared fetchAPI flag. onResume rebuilds the
 * detector and camera and onPause releases them, so they exist only while the dialog is in the
 * foreground.
 */
package com.telvavan.infoviewsims.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanResponsiblePersonQRCode extends BaseDialogFragment {
    private SurfaceView surfaceView;
    private TextView tvStudent, tvScan;
    private CheckBox chkDropOff;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceHolder.Callback surfaceCallback;
    private UserPreference pref;
    /**
     * Read only by closeCamera, which returns it to the target fragment under the "Student_ID"
     * extra.
     */
    private String responsibleID = "";
    /**
     * One-shot gate for scans. While true, the next detection is acted on. setPersonID clears it,
     * and the roster callbacks, the button click or the "Rescan" label click set it again.
     */
    private boolean fetchAPI;
    private Button btnDrop, btnPick;
    /**
     * Holds the records from the latest lookup. setResponsiblePerson may overwrite
     * Student_Identifier inside these maps.
     */
    private ArrayList<HashMap<String, String>> listOfResponsiblePerson = new ArrayList<>();
    /**
     * Duty-roster rows keyed by JSON field name. sendNotice reads "User_Identifier" from them to
     * add push recipients.
     */
    private ArrayList<HashMap<String, String>> listOfEmployeeOnDuty = new ArrayList<>();
    /**
     * Batch of pick-up log records. setResponsiblePerson resets it and setResPerson appends to it.
     */
    private JSONArray resPersonArrary = new JSONArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View views = inflater.inflate(R.layout.scanned_qr_code_layout, container, false);
        surfaceView = views.findViewById(R.id.surfaceView);
        tvStudent = views.findViewById(R.id.tvstudent);
        tvScan = views.findViewById(R.id.tvscan);
        btnDrop = views.findViewById(R.id.btndrop);
        btnPick = views.findViewById(R.id.btnpickup);
        chkDropOff = views.findViewById(R.id.chkdropoff);

        tvScan.setText("Scanning Responsible Person...");
        pref = new UserPreference(getActivity());

        views.findViewById(R.id.edttemp).setVisibility(View.GONE);
        chkDropOff.setVisibility(View.GONE);
        btnPick.setVisibility(View.GONE);

        btnDrop.setText("Notify Class Teacher");
        btnDrop.setVisibility(View.INVISIBLE);
        // Scans are ignored until getEmployeeOnDuty completes, so the recipient list is loaded
        // before any notice is sent.
        fetchAPI = false;

        btnDrop.setEnabled(false);


        /***
         * OnClick Action on saving pickup or drop off modal
         */
        btnDrop.setOnClickListener((View v) -> {
            // Rebuilds and resends the pick-up records from the last lookup, then re-arms scanning
            // for the next code.
            setResponsiblePerson();
            tvStudent.setText("");
            btnDrop.setEnabled(false);
            fetchAPI = true;

        });

        /***
         * OnClick for rescanning button
         */
        tvScan.setOnClickListener((View v) -> {
            // Acts only when the label reads "Rescan", which setPersonID and a failed log save
            // both set. Taps while the label shows any other text change nothing.
            if (tvScan.getText().toString().equalsIgnoreCase("Rescan")) {
                tvScan.setText("Scanning Responsible Person...");
                tvStudent.setText("");
                btnDrop.setEnabled(false);
                fetchAPI = true;
            }
        });

        // Its success and failure callbacks both set fetchAPI to true, which is what starts scan
        // handling.
        getEmployeeOnDuty();

        return views;
    }

    /***
     * Method for loading barcode scaner
     */
    private void initialiseDetectorsAndSources() {

        barcodeDetector =
                new BarcodeDetector.Builder(getActivity())
                        .setBarcodeFormats(Barcode.ALL_FORMATS)
                        .build();


        // The camera feeds its frames to barcodeDetector. The preview size is a request to the
        // camera, and autofocus helps it read small codes.
        cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();


        // onResume calls this method on every resume, so the old callback is removed first;
        // otherwise each resume would add one more callback to the same holder.
        if (surfaceCallback != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                try {
                    // Without the permission the camera is not started now. It starts in onResume
                    // after the permission is granted, and the request uses code 101.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new
                                String[]{Manifest.permission.CAMERA}, 101);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the preview when the surface goes away. onPause then releases the camera
                // fully.
                cameraSource.stop();
            }
        };
        surfaceView.getHolder().addCallback(surfaceCallback);


        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();


                // Frames with no code are skipped. When a frame holds several codes, only the
                // first one at index 0 is used.
                if (qrcodes.size() != 0) {
                    Log.w("barcodes", qrcodes.valueAt(0).displayValue);
                    // This runs for every frame that contains a code, so setPersonID uses fetchAPI
                    // to act on only one of them.
                    setPersonID(qrcodes.valueAt(0).displayValue);
                }
            }
        });
    }

    /***
     *Method used to send the pick up notification to class teachers and employees on duty
     * @param Student_Identifier
     * @param Responsible_Person_Identifier
     */

    private void sendNotice(String Student_Identifier, String Responsible_Person_Identifier) {
        try {
            // When no student map is found, the payload has no classroom and no class teachers are
            // added as recipients.
            HashMap<String, String> map = Student.getStudentMap(Student_Identifier);
            JSONObject obj = new JSONObject();
            obj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            obj.put("Student_Identifier", Integer.valueOf(Student_Identifier));
            obj.put("Responsible_Person_Identifier", Integer.valueOf(Responsible_Person_Identifier));
            obj.put("Notification_Type", "Pick_Up");
            obj.put("Message_Type", "Pick Up Notification");

            JSONArray userArray = new JSONArray();

            if (map != null) {
                obj.put("Classroom_Identifier", map.get("Classroom_Identifier"));
                ArrayList<HashMap<String, String>> mapArrayList = Teacher.getTeacherByClassID(map.get("Classroom_Identifier"));
                for (int a = 0; a < mapArrayList.size(); a++) {
                    HashMap<String, String> teachermap = mapArrayList.get(a);
                    String c = getText(Employee.getStaffTeacherUserID(teachermap.get("Teacher_Identifier"), "Teacher"));
                    // Each class teacher's user ID is added only when it converts to a number
                    // above zero.
                    if (Integer.parseInt(convertNullToZero(c)) > 0) userArray.put(Integer.parseInt(c));

                }
            }


            // Every on-duty employee with a non-blank user ID is also added, so the recipients are
            // the class teachers plus the duty staff.
            for (int a = 0; a < listOfEmployeeOnDuty.size(); a++) {
                HashMap<String, String> mp = listOfEmployeeOnDuty.get(a);
                if (getText(mp.get("User_Identifier")).trim().length() > 0)
                    userArray.put(Integer.parseInt(mp.get("User_Identifier")));
            }


            // Sent as an array of integer user IDs.
            obj.put("User_Identifier", userArray);

            HashMap<String, String> headerMap = new HashMap<>();
            headerMap.put("url", Constant.URL + "send_pickUp_pushNotice");
            headerMap.put("body", obj.toString());

            JSONObject args = new JSONObject();
            args.put("url", headerMap.get("url"));
            args.put("body", headerMap.get("body"));

            // The label changes before the request is made, whatever the request later returns.
            tvScan.setText("Pick Up Initiated");


            new ParseController(getActivity(), ParseController.HttpMethod.POST, headerMap, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String answer) {

                }

                @Override
                public void onFailed(String answer) {
                    // The alert is shown only while the fragment is still attached, because the
                    // callback can arrive after the dialog closes.
                    if (isAdded())
                        displayErrorAlert(answer);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * Method used to save the pick up log
     * @param dataArray
     */
    private void savePickUp(JSONArray dataArray) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            // Student_Data is the whole batch from setResPerson, sent in one request per scan.
            obj.put("Student_Data", dataArray);

            HashMap<String, String> headerMap = new HashMap<>();
            headerMap.put("url", Constant.URL + "pick_up_drop_off_log");
            headerMap.put("body", obj.toString());


            JSONObject args = new JSONObject();
            args.put("url", headerMap.get("url"));
            args.put("body", headerMap.get("body"));

            tvStudent.setText("");

            new ParseController(getActivity(), ParseController.HttpMethod.POST, headerMap, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String answer) {
                    // On success the label asks for the next scan; the next scan is armed by
                    // fetchAPI, not by this label.
                    if (isAdded())
                        tvScan.setText("Pick Up Notice Sent Successfully. \nScan next responsible person");
                }

                @Override
                public void onFailed(String answer) {
                    if (isAdded()) {
                        // Setting "Rescan" lets a tap on the label re-arm scanning after the
                        // failure.
                        tvScan.setText("Rescan");
                        displayErrorAlert(answer);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * Method used to scan barcode and display message
     * @param ID
     */
    private void setPersonID(final String ID) {
        // The flag is cleared before posting to the UI thread, so later frames of the same code
        // are ignored until something sets it again.
        if (fetchAPI) {
            fetchAPI = false;

            // Detections arrive on the detector's thread. Views are updated on the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    vibratePhone();
                    tvScan.setText("Fetching Responsible Person");
                    getResponsiblePerson(ID);
                    // The label ends as "Rescan", which enables the tap-to-rescan handler.
                    tvScan.setText("Rescan");
                }
            });

        }
    }

    /***
     * Method used to fetch responsible person available in the system
     * @param ID
     */
    private void getResponsiblePerson(String ID) {

        // The scanned value is encoded so it cannot add further query parameters
        String personId = ID;
        try {
            // For example, a scanned value "A 1" is sent as person_id=A+1, since URLEncoder turns
            // a space into a plus sign.
            personId = URLEncoder.encode(ID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        HashMap<String, String> headerMap = new HashMap<>();
        // Asks for only active records of this school, and passes detail=1 with the request.
        headerMap.put("url", Constant.URL + "responsible_person" + "?school_id=" + pref.getSchoolId() + "&person_id=" + personId + "&status=Active&detail=1");


        new ParseController(getActivity(), ParseController.HttpMethod.GET, headerMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {

                    // Cleared first so setResponsiblePerson sees only this lookup's records.
                    listOfResponsiblePerson.clear();

                    String displayText = "";

                    JSONArray result = new JSONArray(response);

                    if (result.length() > 0) {
                        for (int a = 0; a < result.length(); a++) {
                            HashMap<String, String> map = new HashMap<>();

                            JSONObject object = result.getJSONObject(a);


                            // Every key is read with getString. If one is missing, a JSONException
                            // jumps to the catch, and neither the name nor any record is shown or
                            // logged.
                            map.put("First_Name", object.getString("First_Name"));
                            map.put("Last_Name", object.getString("Last_Name"));
                            map.put("Middle_Name", object.getString("Middle_Name"));
                            map.put("Person_Identifier", object.getString("Person_Identifier"));
                            map.put("Student_Identifier", object.getString("Student_Identifier"));
                            map.put("Responsible_Person_Picture", object.getString("Responsible_Person_Picture"));
                            map.put("Student_Pick_Up_Drop_Off_Identifier", object.getString("Student_Pick_Up_Drop_Off_Identifier"));
                            map.put("Pick_Up_Drop_Off_Type", object.getString("Pick_Up_Drop_Off_Type"));
                            map.put("Pick_Up_Allowed", object.getString("Pick_Up_Allowed"));
                            map.put("Responsible_Person_Card_Type", object.getString("Responsible_Person_Card_Type"));
                            map.put("Responsible_Person_Card", object.getString("Responsible_Person_Card"));
                            map.put("Legal_Guardian_Identifier", object.getString("Legal_Guardian_Identifier"));
                            map.put("Pick_Up_Drop_Off_Start_Date", object.getString("Pick_Up_Drop_Off_Start_Date"));
                            map.put("Pick_Up_Drop_Off_End_Date", object.getString("Pick_Up_Drop_Off_End_Date"));
                            map.put("School_Identifier", object.getString("School_Identifier"));
                            map.put("Email", object.getString("Email"));
                            map.put("Mobile_Phone_Number", object.getString("Mobile_Phone_Number"));

                            listOfResponsiblePerson.add(map);
                            // Overwritten on each pass, so when several records come back, the
                            // name from the last one is shown.
                            displayText = map.get("First_Name") + " " + getText(map.get("Middle_Name")) + " " + map.get("Last_Name");

                        }
                    }


                    if (listOfResponsiblePerson.size() > 0) {
                        tvStudent.setText(displayText);
                        // Logging starts right after a successful lookup, with no button press
                        // needed.
                        setResponsiblePerson();

                    } else {
                        Utils.showToast(getActivity(), "No Responsible Person Available");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailed(String response) {

                displayErrorAlert(response);
            }
        });
    }

    /***
     * Method used to fetch employee on duty
     */
    private void getEmployeeOnDuty() {
        // Cleared so a second call does not append duplicate roster rows.
        listOfEmployeeOnDuty.clear();
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("url", Constant.URL + "school_duty_roster" + "?school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, headerMap, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {

                // The list is filled only while the fragment is attached. fetchAPI below is set
                // either way.
                if (isAdded())
                    try {
                        JSONArray result = new JSONArray(response);

                        for (int a = 0; a < result.length(); a++) {
                            JSONObject object = result.getJSONObject(a);

                            HashMap<String, String> map = new HashMap<>();
                            map.put("School_Duty_Roster_Identifier", object.getString("School_Duty_Roster_Identifier"));
                            map.put("School_Identifier", object.getString("School_Identifier"));
                            map.put("School_Term_Identifier", object.getString("School_Term_Identifier"));
                            map.put("Teacher_Identifier", object.getString("Teacher_Identifier"));

                            // A teacher's user ID is stored first. If the row also has a staff ID,
                            // the staff lookup below replaces it.
                            if (getText(map.get("Teacher_Identifier")).trim().length() > 0)
                                map.put("User_Identifier", getText(Employee.getStaffTeacherUserID(map.get("Teacher_Identifier"), "Teacher")));

                            map.put("Staff_Identifier", object.getString("Staff_Identifier"));

                            if (getText(map.get("Staff_Identifier")).trim().length() > 0)
                                map.put("User_Identifier", getText(Employee.getStaffTeacherUserID(map.get("Staff_Identifier"), "Staff")));


                            listOfEmployeeOnDuty.add(map);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                // Scanning is armed even when parsing failed, in which case the list is empty or
                // partly filled.
                fetchAPI = true;
            }

            @Override
            public void onFailed(String response) {
                // Scanning is armed without a roster, so notices then go only to class teachers.
                fetchAPI = true;

                if (!isAdded())
                    return;
            }
        });
    }

    /***
     * Method used to build the pick up records for the students of each responsible person
     */
    private void setResponsiblePerson() {

        // A new array each time, so records from an earlier scan are not sent again.
        resPersonArrary = new JSONArray();
        for (int a = 0; a < listOfResponsiblePerson.size(); a++) {
            HashMap<String, String> map = listOfResponsiblePerson.get(a);

            List<String> arrayList = new ArrayList<>();
            // A record with no student is taken to cover all students of its legal guardian.
            if (getText(map.get("Student_Identifier")).trim().length() == 0)
                arrayList = Student.getStudentListByLG(map.get("Legal_Guardian_Identifier"));


            if (arrayList.size() > 0) {
                for (String s : arrayList) {
                    // The same map is changed and passed on for each student. For a guardian with
                    // students 12 and 15, two records are built, and the map keeps 15 afterwards.
                    map.put("Student_Identifier", s);
                    setResPerson(map);
                }

            } else {

                setResPerson(map);
            }

        }

        // If every record was refused or expired, savePickUp is not called and only the toasts
        // report it.
        if (resPersonArrary.length() > 0)
            savePickUp(resPersonArrary);
    }

    /***
     * Method to pick student with all details
     * @param map
     */
    private void setResPerson(HashMap<String, String> map) {

        // The type is matched case-insensitively against four spellings below.
        String pickDrop = getText(map.get("Pick_Up_Drop_Off_Type"));

        // Both conditions must hold: the Pick_Up_Allowed flag must be "1" and the type must
        // include pick-up. Otherwise no notice is sent and no record is logged.
        if (getText(map.get("Pick_Up_Allowed")).equalsIgnoreCase("1") && (pickDrop.equalsIgnoreCase("Pick Up") || pickDrop.equalsIgnoreCase("Both") || pickDrop.equalsIgnoreCase("Pickup") || pickDrop.equalsIgnoreCase("Pick Up and Drop Off"))) {

            boolean pickAllowed = true;

            if (getText(map.get("Pick_Up_Drop_Off_End_Date")).trim().length() > 0) {
                try {
                    // Both dates parse at day precision, so an end date equal to today passes
                    // through the equals check.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

                    Date currentDate = sdf.parse(Utils.getCurrentDateUI());
                    Date date2 = sdf.parse(Utils.getDateForAPP(map.get("Pick_Up_Drop_Off_End_Date")));

                    // The notice goes out per student before the record is added. It is sent even
                    // if the log request later fails.
                    if (date2.after(currentDate) || date2.equals(currentDate))
                        sendNotice(map.get("Student_Identifier"), map.get("Person_Identifier"));
                    else {
                        pickAllowed = false;
                        Utils.showToast(getActivity(), "Responsible Person Allowed Date Has Expired");
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // A date that cannot be parsed sends no notice, shows no toast and adds no
                    // record.
                    pickAllowed = false;
                }
            } else
                sendNotice(map.get("Student_Identifier"), map.get("Person_Identifier"));


            // A record is added when no end date is set, or when the end date is today or later.
            if (pickAllowed) {
                try {
                    JSONObject obj = new JSONObject();

                    obj.put("Student_Pick_Up_Drop_Off_Identifier", map.get("Student_Pick_Up_Drop_Off_Identifier"));
                    // If the student ID is not an integer, the exception is caught and this
                    // student is left out of the batch.
                    obj.put("Student_Identifier", Integer.parseInt(map.get("Student_Identifier")));
                    obj.put("Pick_Up_Drop_Off_Type", "Pick Up");
                    obj.put("Pick_Up_Drop_Off_Status", "Pending");
                    obj.put("Created_By", pref.getName());
                    obj.put("Updated_By", pref.getName());
                    // The status is "Pending" and the timestamp comes from the device clock.
                    obj.put("Pick_Up_Drop_Off_Datetime", Utils.getCurrentTimeAndDate2());

                    resPersonArrary.put(obj);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else
            Utils.showToast(getActivity(), "Responsible Person Is Not Allowed");

    }


    /***
     * Method to stop scanning in the system
     */
    private void stopCamera() {
        // After release, initialiseDetectorsAndSources must run again before the camera can be
        // used.
        barcodeDetector.release();
        cameraSource.release();
    }

    /***
     * Method to terminate camera and send student id back to the target fragment
     */

    private void closeCamera() {
        // Only the detector is released here. The camera is left for onPause to release.
        barcodeDetector.release();
        final Intent bundle = new Intent();
        bundle.putExtra("Student_ID", responsibleID);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The result goes straight to the target fragment with request code 120. Posting
                // it to the UI thread lets this method be called from the detector thread.
                getTargetFragment().onActivityResult(120, Activity.RESULT_OK,
                        bundle);
                dismiss();
            }
        });

    }

    /***
     * onPause method for handling close camera scenarios
     */
    @Override
    public void onPause() {
        super.onPause();
        // The camera and the detector are released rather than stopped so they are freed while
        // the dialog is in the background.
        cameraSource.release();
        // Both are released, so onResume must build new ones.
        barcodeDetector.release();
    }

    /***
     * onResume method for handling camera when the system is resumed
     */
    @Override
    public void onResume() {
        super.onResume();

        // The detector and camera are rebuilt on each resume, because onPause releases them.
        initialiseDetectorsAndSources();
        // surfaceCreated fires only when the surface is created. When the surface is still valid
        // on resume, the camera is started here instead.
        if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(surfaceView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
