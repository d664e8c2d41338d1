/*
 * Runs a camera preview with a barcode detector, matches each scanned code to a cached employee
 * and posts a time-in or time-out record for that employee. Control starts in onResume, which
 * builds the detector and camera source. Results pass through barcodeProcessor on the detector's
 * thread to findEmployee on the UI thread, which sets employeeMap and enables the buttons.
 * saveAttendance then clears the match and sends the request. onPause releases both vision
 * objects, so every resume rebuilds them. Term, date, comment, branch, classroom, subject and
 * attendance type come from the arguments, read when a button is tapped.
 */
package com.telvavan.infoviewsims.dialog;

import android.Manifest;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an employee ID card with the camera and records that employee's time-in or time-out, the
 * scanning counterpart of RecordTeachersAttendance's form. The card's code is the employee's
 * Person_Identifier and is matched against the cached Employee.listofEmployee. The arguments carry
 * the caller's selections: "strTerm", "attendDate" (display format), "strComment", "ClassSchool"
 * ("School" or "Classroom") and, when chosen, "strBranch", "strClass" and "strSubject". The record
 * goes to teacher/attendance in the same shape the form sends.
 */
public class ScanEmployeeAttendance extends BaseDialogFragment {

    private SurfaceView surfaceView;
    private TextView tvEmployee, tvScan;
    private Button btnTimeIn, btnTimeOut;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Kept so the previous callback can be taken off the holder when a resume builds a new camera
     * source.
     */
    private SurfaceHolder.Callback surfaceCallback;
    private UserPreference pref;
    /**
     * The matched employee's row, or null until a card matches.
     */
    private HashMap<String, String> employeeMap;

    /**
     * Receives the detector's results. Detections arrive on the detector's thread, so the match
     * and every view change are posted to the UI thread.
     */
    private final Detector.Processor<Barcode> barcodeProcessor = new Detector.Processor<Barcode>() {
        // Nothing to free here: the processor owns no resources, and the same instance is attached
        // to each detector built on resume.
        @Override
        public void release() {

        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            final SparseArray<Barcode> barcodeSparseArray = detections.getDetectedItems();
            // Only the first code in a frame is used.
            if (barcodeSparseArray != null && barcodeSparseArray.size() != 0) {
                final String code = barcodeSparseArray.valueAt(0).displayValue;
                Log.w("barcodes", code);
                // getActivity() is null once the dialog is detached; detections arriving then are
                // dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> findEmployee(code));
                }
            }
        }
    };

    /**
     * Setting the style in the constructor removes the title bar however the dialog is created,
     * including when the framework re-creates it with this no-argument constructor.
     */
    public ScanEmployeeAttendance() {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scanemployeeattendance, container, false);
        surfaceView = view.findViewById(R.id.surfaceView);
        tvEmployee = view.findViewById(R.id.tvemployee);
        tvScan = view.findViewById(R.id.tvscan);
        btnTimeIn = view.findViewById(R.id.btntimein);
        btnTimeOut = view.findViewById(R.id.btntimeout);
        pref = new UserPreference(getActivity());

        tvScan.setText("Scanning employee ID card....");
        btnTimeIn.setOnClickListener(v -> saveAttendance("Time In"));
        btnTimeOut.setOnClickListener(v -> saveAttendance("Time Out"));
        view.findViewById(R.id.btnclose).setOnClickListener(v -> dismiss());

        // Both buttons stay disabled until a scanned card matches an employee.
        btnTimeIn.setEnabled(false);
        btnTimeOut.setEnabled(false);
        return view;
    }

    /**
     * Runs on every onResume, because onPause releases the camera source.
     */
    private void initialiseDetectorsAndSources() {
        // ALL_FORMATS accepts any symbology the detector supports. The 1920x1080 preview size is
        // only requested, and autofocus helps read small printed codes.
        barcodeDetector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector).setRequestedPreviewSize(1920, 1080).setAutoFocusEnabled(true).build();

        // Removing the old callback first keeps a single callback on the holder. A leftover one
        // would still call start or stop on the camera source released by the last pause.
        if (surfaceCallback != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // The camera starts only if permission is already held. Otherwise this call
                    // only requests permission with code 101 and leaves the camera stopped.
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
                // The camera is stopped when the surface goes away so it is not left drawing into
                // a destroyed surface; freeing it is left to onPause.
                cameraSource.stop();
            }
        };
        surfaceView.getHolder().addCallback(surfaceCallback);
        // The same processor goes onto each new detector, so results keep reaching findEmployee
        // after every resume.
        barcodeDetector.setProcessor(barcodeProcessor);
        // surfaceCreated does not fire for a surface that already existed before the callback was
        // added, as after a pause with the dialog still shown, so the camera is started directly
        // in that case.
        if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(surfaceView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches the scanned code against the cached employees. The same card is reported on every
     * frame while it stays in view, so a code equal to the current match is ignored; an unknown
     * code leaves the current match as it is.
     */
    private void findEmployee(String code) {
        // Blank codes are ignored. isAdded covers results that were posted to the UI thread before
        // the dialog was detached.
        if (getText(code).trim().length() == 0 || !isAdded()) {
            return;
        }
        // With card "E12" matched, later frames reporting "e12 " return here, so the phone
        // vibrates and the views update once per new card.
        if (employeeMap != null && code.trim().equalsIgnoreCase(getText(employeeMap.get("Person_Identifier")))) {
            return;
        }
        for (HashMap<String, String> map : Employee.listofEmployee) {
            if (code.trim().equalsIgnoreCase(getText(map.get("Person_Identifier")))) {
                vibratePhone();
                employeeMap = map;
                // A Middle_Name stored as the text "null" is left out, and the regex collapses the
                // doubled space, so "A", "null", "B" gives "A B".
                String middle = getText(map.get("Middle_Name")).equalsIgnoreCase("null") ? "" : getText(map.get("Middle_Name"));
                String name = (getText(map.get("Frist_Name")) + " " + middle + " " + getText(map.get("Last_Name"))).replaceAll("\\s+", " ").trim();
                // The name is the first line of tvEmployee; saveAttendance reads that line back
                // for its confirmation text.
                tvEmployee.setText(name + "\n" + getText(map.get("Role_Name")));
                tvScan.setText("");
                btnTimeIn.setEnabled(true);
                btnTimeOut.setEnabled(true);
                return;
            }
        }
        // The previous match and its enabled buttons are kept; only the prompt changes.
        tvScan.setText("Employee not found. Scan again");
    }

    private void saveAttendance(final String timeValue) {
        if (employeeMap == null) {
            return;
        }
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        try {
            JSONObject blobjPost = new JSONObject();
            blobjPost.put("School_Identifier", pref.getSchoolId());
            // strTerm must be an integer string. A missing or non-numeric term throws
            // NumberFormatException and the outer catch logs it, so nothing is sent and the match
            // stays in place.
            blobjPost.put("School_Term_Identifier", Integer.parseInt(args.getString("strTerm")));
            if (getText(args.getString("strBranch")).trim().length() > 0) {
                blobjPost.put("School_Branch_Identifier", Integer.parseInt(args.getString("strBranch")));
            }
            blobjPost.put("Created_By", pref.getSchoolName());

            JSONObject objportion = new JSONObject();
            objportion.put("Signature", "null");
            // Teacher_Identifier when the employee has a positive one, otherwise Staff_Identifier,
            // as the attendance form does.
            String employeeId = employeeMap.get("Teacher_Identifier");
            // Teacher_Identifier "0" with Staff_Identifier "12" sends Staff_Identifier 12.
            // Teacher_Identifier "7" sends Teacher_Identifier 7 and no staff key. A missing staff
            // id, or the text "null", is sent as the string "null". A non-numeric id throws and is
            // caught below, so nothing is sent.
            if (employeeId == null || employeeId.trim().equalsIgnoreCase("null") || employeeId.trim().length() == 0
                    || Integer.parseInt(employeeId) <= 0) {
                employeeId = employeeMap.get("Staff_Identifier");
                if (employeeId == null || employeeId.equals("null")) {
                    objportion.put("Staff_Identifier", "null");
                } else {
                    objportion.put("Staff_Identifier", Integer.parseInt(employeeId));
                }
            } else {
                objportion.put("Teacher_Identifier", Integer.parseInt(employeeId));
            }
            // Only a ClassSchool of Classroom, in any case, marks class attendance; School, a
            // missing value or anything else gives school attendance.
            if ("Classroom".equalsIgnoreCase(args.getString("ClassSchool"))) {
                objportion.put("Attendance_Type", "Class Attendance");
            } else {
                objportion.put("Attendance_Type", "School Attendance");
            }
            String attendDate = getText(args.getString("attendDate")).trim();
            // An empty attendDate falls back to today's date in display format before conversion,
            // so a date is always sent. The time is the current time at the tap.
            objportion.put("Attendance_Date", Utils.sendDateToApi(attendDate.length() > 0 ? attendDate : Utils.getCurrentDateUI()));
            objportion.put("Attendance_Time", Utils.getCurrentTime());
            objportion.put("Attendance_Value", timeValue);
            objportion.put("Attendance_Comment", getText(args.getString("strComment")));
            objportion.put("User_Identifier", pref.getUserId());
            // Classroom_Identifier is sent as the argument string, while branch, term and subject
            // are parsed to integers. Optional keys are left out when blank.
            if (getText(args.getString("strClass")).trim().length() > 0) {
                objportion.put("Classroom_Identifier", args.getString("strClass"));
            }
            if (getText(args.getString("strSubject")).trim().length() > 0) {
                objportion.put("Course_Identifier", Integer.parseInt(args.getString("strSubject")));
            }
            JSONArray objarray = new JSONArray();
            objarray.put(objportion);
            blobjPost.put("Attendance_List", objarray);

            Map<String, String> urlParams = new HashMap<>();
            urlParams.put("url", Constant.URL + "teacher/attendance");
            urlParams.put("body", blobjPost.toString());
            urlParams.put("title", getString(R.string.employee_attendance));

            // Read before tvEmployee is cleared, because the confirmation in onSuccess needs the
            // name.
            final String employeeName = tvEmployee.getText().toString().split("\n")[0];
            // The match is dropped before the request, so the next card can be scanned at once.
            employeeMap = null;
            btnTimeIn.setEnabled(false);
            btnTimeOut.setEnabled(false);
            tvEmployee.setText("");

            new ParseController(getActivity(), ParseController.HttpMethod.POST, urlParams, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    // The request can finish after the dialog has closed; its result is then
                    // dropped without touching the views.
                    if (!isAdded()) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A message reply or an Offline reply is shown as a toast, and in both
                        // cases the prompt confirms the record and asks for the next card. A reply
                        // that is not JSON is shown as an error instead.
                        if (jsonObject.has("message")) {
                            Utils.showToast(getActivity(), jsonObject.getString("message"));
                        } else if (jsonObject.has("Offline")) {
                            Utils.showToast(getActivity(), jsonObject.getString("Offline"));
                        }
                        tvScan.setText(timeValue + " recorded for " + employeeName + ".\nScan next employee");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        displayErrorAlert(result);
                    }
                }

                @Override
                public void onFailed(String result) {
                    // The error is shown only while attached. The cleared match is not restored,
                    // so the card must be scanned again to retry.
                    if (isAdded()) {
                        displayErrorAlert(result);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null checks cover a pause before any resume has built these objects. After release
        // neither object can be used again, which is why onResume builds new ones.
        if (cameraSource != null) {
            cameraSource.release();
        }
        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initialiseDetectorsAndSources();
    }
}
