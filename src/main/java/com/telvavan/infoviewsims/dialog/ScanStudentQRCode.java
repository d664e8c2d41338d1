/*
 * Runs a camera preview dialog that reads barcodes, matches the scanned value against the
 * in-memory student list, and then records a drop off or pick up for the matched student. The
 * barcode processor hands each detection to findStudentID. That method posts the match to the UI
 * thread, stores it in studentID and enables the two buttons. Each button either hands studentID
 * and the typed temperature back to the target fragment and dismisses, when the checkbox is
 * ticked, or sends the log to the server through ParseController itself, plus a medical history
 * entry when a temperature was typed. The camera source and detector are rebuilt on every resume
 * and released on every pause, so they are only usable between those two calls.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanStudentQRCode extends BaseDialogFragment {
    private SurfaceView surfaceView;
    private TextView tvStudent, tvScan;
    private Button btnDrop, btnPick;
    private CheckBox chkDropOff;
    private EditText edtTemp;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private UserPreference pref;
    private DatabaseHelper dbHelper;
    /**
     * Identifier of the last matched card, empty until a match. Every request body is built from
     * it, and each failure handler resets it to empty so the same card can be matched again.
     */
    private String studentID = "";
    /**
     * Kept so the previous callback can be removed before a new one is added on each resume;
     * without it, every resume would leave one more callback on the holder.
     */
    private SurfaceHolder.Callback surfaceCallback;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scanned_qr_code_layout, container, false);
        surfaceView = (SurfaceView) view.findViewById(R.id.surfaceView);
        tvStudent = (TextView) view.findViewById(R.id.tvstudent);
        tvScan = (TextView) view.findViewById(R.id.tvscan);
        btnDrop = (Button) view.findViewById(R.id.btndrop);
        btnPick = (Button) view.findViewById(R.id.btnpickup);
        chkDropOff = (CheckBox) view.findViewById(R.id.chkdropoff);
        edtTemp = (EditText) view.findViewById(R.id.edttemp);
        pref = new UserPreference(getActivity());

        dbHelper = new DatabaseHelper(getActivity());
        tvScan.setText("Scanning student ID card....");
        // With the checkbox ticked, the result goes back to the caller through closeCamera.
        // Otherwise the drop off log is posted here, and a medical entry follows only when the
        // temperature field holds non-blank text. saveMedicalCondition reads the field before
        // clearing it.
        btnDrop.setOnClickListener(v -> {
            if (chkDropOff.isChecked()) {
                closeCamera("Drop Off");
            } else {
                saveDropOff();
                if (getText(edtTemp.getText().toString()).trim().length() > 0)
                    saveMedicalCondition("Drop Off");
            }
        });

        // Pick up is only sent when the preference permission is set, and getPendingPickUpStudents
        // then chooses between reconciling a pending entry and posting a new one. With the
        // permission off, only a toast is shown and nothing is sent, not even the temperature.
        btnPick.setOnClickListener(v -> {
            if (chkDropOff.isChecked()) {
                closeCamera("Pick Up");
            } else {
                if (pref.getPERMISSION_VERIFYDROPOFFPERSON()) {
                    getPendingPickUpStudents();
                    if (getText(edtTemp.getText().toString()).trim().length() > 0)
                        saveMedicalCondition("Pick Up");
                } else {
                    Utils.showToast(getActivity(), "You need to verify Pick Up Person");
                }
            }
        });

        // Both buttons stay disabled until findStudentID matches a card, so no request is built
        // from the empty initial studentID.
        btnPick.setEnabled(false);
        btnDrop.setEnabled(false);
        return view;
    }

    /**
     * Runs on every onResume, because onPause releases the camera source and the detector. Each
     * call builds a new detector and camera source and replaces the surface callback.
     */
    private void initialiseDetectorsAndSources() {
        // ALL_FORMATS lets the detector report any barcode type, not only QR codes.
        barcodeDetector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.ALL_FORMATS).build();

        // The source is built on the new detector, so its frames feed the processor that is set
        // further down.
        cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector).setRequestedPreviewSize(1920, 1080).setAutoFocusEnabled(true).build();

        if (surfaceCallback != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Without camera permission, only the system prompt is shown, using request
                    // code 101. The source is then started by the surface check in a later
                    // onResume once permission is granted.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 101);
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
                // stop leaves the source reusable, whereas onPause calls release on it.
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
                final SparseArray<Barcode> barcodeSparseArray = detections.getDetectedItems();
                // An empty frame is ignored, and when several codes are in view only the first
                // item is used.
                if (barcodeSparseArray.size() != 0) {
                    Log.w("barcodes", barcodeSparseArray.valueAt(0).displayValue);
                    findStudentID(barcodeSparseArray.valueAt(0).displayValue);

                }
            }
        });
    }

    /**
     * Runs on the detector's processing thread, so all view changes are posted through
     * runOnUiThread. A blank value or one that matches no student changes nothing. Example: a
     * scanned "ab12" matches a student whose identifier is "AB12", and the view shows the first,
     * middle and last name on one line with the classroom below it.
     */
    private void findStudentID(String ID) {
        if (getText(ID).trim().length() > 0) {
            for (Student stud : Student.arrStudentlist) {
                // The match ignores case. Every matching student posts an update, but once the
                // first one has set studentID the others are ignored.
                if (stud.getStudent_Identifier().equalsIgnoreCase(ID.toLowerCase())) {
                    String strStud = stud.getFrist_Name() + " " + getText(stud.getMiddle_Name()) + " " + stud.getLast_Name();
                    String finalStrStud = strStud + "\n" + stud.getClassroom_Name();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A card that stays in view is reported on every frame; only a new
                            // match updates the view.
                            if (ID.equals(studentID)) return;
                            vibratePhone();
                            tvStudent.setText(finalStrStud);
                            // studentID is only set on a match, so the buttons never act on an
                            // unrecognised code.
                            studentID = ID;
                            btnPick.setEnabled(true);
                            btnDrop.setEnabled(true);
                            tvScan.setText("");
                        }
                    });
                }
            }
        }
    }

    /**
     * Asks the log endpoint for this student's entries at this school, with start and end both set
     * to Utils.getCurrentDate(). If any entry's status is Pending, in any letter case, pickUp
     * reconciles it. If the array is empty or has no pending entry, pickUpNoResponsiblePerson
     * posts a new log.
     */
    private void getPendingPickUpStudents() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "pick_up_drop_off_log?student_id=" + studentID +
                "&school_id=" + pref.getSchoolId() +
                "&start_date=" + Utils.getCurrentDate() +
                "&end_date=" + Utils.getCurrentDate());

        ParseController parseController = new ParseController(getActivity(), ParseController.HttpMethod.GET,
                map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    List<String> arrPick = new ArrayList<String>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if ("Pending".equalsIgnoreCase(jsonObject.optString("Pick_Up_Drop_Off_Status"))) {
                            arrPick.add(jsonObject.getString("Student_Identifier"));
                        }
                    }
                    // Example: a result of
                    // [{"Pick_Up_Drop_Off_Status":"pending","Student_Identifier":5}] gives a size
                    // of 1 and takes the reconcile path, while [] takes the new-log path.
                    if (arrPick.size() > 0) {
                        pickUp();
                    } else {
                        pickUpNoResponsiblePerson();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showToast(getActivity(), "Pick Up Failed. Please try again");
                }
            }

            @Override
            public void onFailed(String callResult) {
                Utils.showToast(getActivity(), "Pick Up Failed. Please try again");
            }
        });
    }

    /**
     * Clears the student line and disables both buttons before sending, so another press needs a
     * new match first. It then sends a PUT to the reconcile endpoint with the numeric student id
     * and the current date as both bounds.
     */
    private void pickUp() {
        tvStudent.setText("");
        btnPick.setEnabled(false);
        btnDrop.setEnabled(false);
        try {
            JSONObject pickUpobj = new JSONObject();
            // Integer.valueOf needs studentID to be a decimal integer. Any other value throws, the
            // catch below only prints it, and no request is sent.
            pickUpobj.put("Student_Identifier", Integer.valueOf(studentID));
            pickUpobj.put("Start_Date", Utils.getCurrentDate());
            pickUpobj.put("End_Date", Utils.getCurrentDate());

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("url", Constant.URL + "reconcile_student_pick_up");
            map.put("body", pickUpobj.toString());

            JSONObject scanJSON = new JSONObject();
            scanJSON.put("url", map.get("url"));
            scanJSON.put("body", map.get("body"));

            // The success text is set only once the request succeeds.
            ParseController parseController = new ParseController(getActivity(),
                    ParseController.HttpMethod.PUT, map, false, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            tvScan.setText("Pick Up Successful. \n" + "Scan next student");
                        }

                        @Override
                        public void onFailed(String callResult) {
                            // Clearing studentID lets the same card, if still in view, match again
                            // on the next frame and re-enable the buttons. On success studentID is
                            // kept, so that card is skipped until a different one is scanned.
                            studentID = "";
                            tvScan.setText("Pick Up Failed. \n" + "Scan the student again");
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Posts a new Pick Up log with status Success. It is called when the student has no pending
     * entry for the current date. Unlike pickUp, it leaves the student line and the buttons as
     * they are.
     */
    private void pickUpNoResponsiblePerson() {
        try {
            JSONArray studArray = new JSONArray();

            JSONObject studJSON = new JSONObject();
            // With org.json, putting a null value removes the key, so
            // Student_Pick_Up_Drop_Off_Identifier is left out of the body rather than sent as
            // null.
            studJSON.put("Student_Pick_Up_Drop_Off_Identifier", null);
            studJSON.put("Student_Identifier", Integer.valueOf(studentID));
            studJSON.put("Pick_Up_Drop_Off_Type", "Pick Up");
            studJSON.put("Pick_Up_Drop_Off_Status", "Success");
            studJSON.put("Created_By", pref.getName());
            studJSON.put("Updated_By", pref.getName());
            studJSON.put("Pick_Up_Drop_Off_Datetime", Utils.getCurrentTimeAndDate2());
            studArray.put(studJSON);

            JSONObject finalObj = new JSONObject();
            // The school id is also parsed as an int; a non-numeric value throws, the exception is
            // only printed, and nothing is posted.
            finalObj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            finalObj.put("Student_Data", studArray);

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("url", Constant.URL + "pick_up_drop_off_log");
            map.put("body", finalObj.toString());

            JSONObject scanJSON = new JSONObject();
            scanJSON.put("url", map.get("url"));
            scanJSON.put("body", map.get("body"));

            ParseController parseController = new ParseController(getActivity(),
                    ParseController.HttpMethod.POST, map, false, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            tvScan.setText("Pick Up Successful. \n" + "Scan next student");
                        }

                        @Override
                        public void onFailed(String callResult) {
                            studentID = "";
                            tvScan.setText("Pick Up Failed. \n" + "Scan the student again");
                        }
                    });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the same log shape as the new pick up, with the type set to Drop Off. It first clears
     * the student line and disables both buttons, so the next drop off needs a fresh match.
     */
    private void saveDropOff() {
        tvStudent.setText("");
        btnPick.setEnabled(false);
        btnDrop.setEnabled(false);
        try {
            JSONArray studArray = new JSONArray();

            JSONObject studJSON = new JSONObject();
            // As with the pick up body, org.json drops this key because the value is null.
            studJSON.put("Student_Pick_Up_Drop_Off_Identifier", null);
            studJSON.put("Student_Identifier", Integer.valueOf(studentID));
            studJSON.put("Pick_Up_Drop_Off_Type", "Drop Off");
            studJSON.put("Pick_Up_Drop_Off_Status", "Success");
            studJSON.put("Created_By", pref.getName());
            studJSON.put("Updated_By", pref.getName());
            studJSON.put("Pick_Up_Drop_Off_Datetime", Utils.getCurrentTimeAndDate2());
            studArray.put(studJSON);

            JSONObject finalObj = new JSONObject();
            finalObj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            finalObj.put("Student_Data", studArray);

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("url", Constant.URL + "pick_up_drop_off_log");
            map.put("body", finalObj.toString());

            JSONObject scanJSON = new JSONObject();
            scanJSON.put("url", map.get("url"));
            scanJSON.put("body", map.get("body"));

            ParseController parseController = new ParseController(getActivity(),
                    ParseController.HttpMethod.POST, map, false, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            tvScan.setText("Drop Off Successful. \n" + "Scan next student");
                        }

                        @Override
                        public void onFailed(String callResult) {
                            // The reset lets the same card match again. After a success studentID
                            // is kept, so that card stays ignored until another one is scanned.
                            studentID = "";
                            tvScan.setText("Drop Off Failed. \n" + "Scan the student again");
                        }
                    });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts a medical history entry for the typed temperature. Only "Drop Off", in any case,
     * selects the drop off texts; any other type gets the pick up texts. Unlike the log bodies,
     * Student_Identifier is sent here as the string itself, and the temperature is sent as the raw
     * text of the field.
     */
    private void saveMedicalCondition(String type) {
        try {
            JSONObject bodyObj = new JSONObject();
            bodyObj.put("Student_Identifier", studentID);
            if (type.equalsIgnoreCase("Drop Off")) {
                bodyObj.put("Health_Issue", "Routine Drop Off Temperature Check");
                bodyObj.put("Medical_Incident_Report", "Temperature Check At Drop Of");
            } else {
                bodyObj.put("Health_Issue", "Routine Pick Up Temperature Check");
                bodyObj.put("Medical_Incident_Report", "Temperature Check At Pick Up");
            }
            bodyObj.put("Created_By", pref.getName());
            bodyObj.put("Action_Taken", "Student Temperature Recorded");
            bodyObj.put("Student_Temperature", edtTemp.getText().toString());
            bodyObj.put("Date_Of_Issue", Utils.getCurrentDate());
            bodyObj.put("Updated_By", pref.getName());
            bodyObj.put("User_Identifier", pref.getUserId());
            // Users whose role is Teacher, in any case, send their identifier as
            // Teacher_Identifier, and every other role uses Staff_Identifier. A null role throws
            // here, and the entry is then only printed, not sent.
            if (pref.getTeacherStaff().equalsIgnoreCase("Teacher"))
                bodyObj.put("Teacher_Identifier", pref.getTeacherStaffIdentifier());
            else
                bodyObj.put("Staff_Identifier", pref.getTeacherStaffIdentifier());

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("url", Constant.URL + "student/medical_history");
            map.put("body", bodyObj.toString());
            map.put("title", getString(R.string.stud_med_entry));

            JSONObject scanJSON = new JSONObject();
            scanJSON.put("url", map.get("url"));
            scanJSON.put("body", map.get("body"));

            // The field is cleared before the request goes out, and both result handlers are
            // empty, so the outcome of this entry is never shown.
            edtTemp.setText("");
            ParseController parseController = new ParseController(getActivity(),
                    ParseController.HttpMethod.POST, map, false, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                        }

                        @Override
                        public void onFailed(String callResult) {
                        }
                    });
        } catch (
                Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stopCamera() {
        barcodeDetector.release();
        cameraSource.release();
    }

    /**
     * Returns the scan to the target fragment instead of posting it. Student_ID, the raw
     * temperature text and the type go into an intent, which is delivered with request code 12 and
     * RESULT_OK before the dialog is dismissed. Whoever showed the dialog must have set a target
     * fragment, since getTargetFragment is dereferenced directly.
     */
    private void closeCamera(String type) {
        barcodeDetector.release();
        final Intent intent = new Intent();
        intent.putExtra("Student_ID", studentID);
        intent.putExtra("Temperature", edtTemp.getText().toString());
        intent.putExtra("Type", type);
        // The hand-back and dismiss run on the UI thread, so they follow any match updates already
        // posted there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTargetFragment().onActivityResult(12, Activity.RESULT_OK, intent);
                dismiss();

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera source and the detector are released on every pause and rebuilt in onResume.
        cameraSource.release();
        barcodeDetector.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This must run before the surface check below, so that cameraSource refers to the new
        // source and not the one released in onPause.
        initialiseDetectorsAndSources();
        // A surface that outlived the pause (e.g. behind the permission prompt) calls no
        // surfaceCreated again, so the new camera source is started here.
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
