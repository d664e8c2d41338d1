/*
 * Shows one lesson note, passed in as a string map under the "map" argument, as a read-only list
 * of label/value rows, and lets a user with the head-teacher lesson-note permission evaluate it.
 * The signer spinner is filled from a JSON list cached in user preferences, so
 * getAuthorisedSignature must run before setData, which selects the note's current approver in
 * that list. Pressing update either fetches the chosen signer's signature over the network and
 * then calls sendData, or calls sendData straight away; sendData sends one PUT with the
 * evaluation. The edit button replaces this dialog with the lesson-note editing fragment.
 */
package com.telvavan.infoviewsims.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.teacher.UpdateLessonNotes;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LessonNoteDialog extends BaseDialogFragment {

    private String name, classroom;
    /**
     * The lesson note as key/value strings taken from the arguments; every displayed row and the
     * ids sent by sendData are read from it.
     */
    private HashMap<String, String> map;
    private Button btnUpdate, btnEdit;
    private EditText edtEvaluation;
    private Spinner spActive, spState, spAuthorisedSignature;
    private LinearLayout llayout;
    /**
     * Option arrays for the three spinners, loaded from resources; strSignature[0] also serves as
     * the no-signer placeholder label.
     */
    private String[] strActive, strState, strSignature;
    private UserPreference pref;
    /**
     * Signers read from the cache; after setAuthorisedSignature, index i here matches spinner
     * position i, with the placeholder at 0.
     */
    private ArrayList<HashMap<String, String>> listOfSignatures = new ArrayList<>();
    private TextView tvLinkPdf, tvPreviewPdf;
    private CheckBox chkVisible;
    /**
     * Signature sent as Approver_Signature: setData sets it from the note, and getSignature
     * overwrites it when a signer is picked before updating.
     */
    private String signature;

    /**
     * Builds the dialog with no title bar and stores the bundle, which onCreateView expects to
     * hold the note map under the key "map".
     */
    public static LessonNoteDialog newInstance(Bundle bundle) {
        LessonNoteDialog detailsFragment = new LessonNoteDialog();
        detailsFragment.setStyle(STYLE_NO_TITLE, 0);
        detailsFragment.setArguments(bundle);
        return detailsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.lessonnotedialog, container, false);

        pref = new UserPreference(getActivity());
        llayout = (LinearLayout) view.findViewById(R.id.llayout);
        edtEvaluation = (EditText) view.findViewById(R.id.edtevaluation);
        spActive = (Spinner) view.findViewById(R.id.spactive);
        spState = (Spinner) view.findViewById(R.id.spstate);
        spAuthorisedSignature = (Spinner) view.findViewById(R.id.spauthorisedsignature);
        btnUpdate = (Button) view.findViewById(R.id.btnupdate);
        btnEdit = (Button) view.findViewById(R.id.btnedit);
        tvLinkPdf = (TextView) view.findViewById(R.id.tvlinkpdf);
        tvPreviewPdf = (TextView) view.findViewById(R.id.tvpreviewlink);
        chkVisible = (CheckBox) view.findViewById(R.id.chkvisible);


        // Every input starts disabled; setData turns them on only for users with the head-teacher
        // lesson-note permission, so other users get a read-only view.
        edtEvaluation.setEnabled(false);
        edtEvaluation.setClickable(false);
        spActive.setEnabled(false);
        btnUpdate.setEnabled(false);
        chkVisible.setEnabled(false);
        spState.setEnabled(false);
        spAuthorisedSignature.setEnabled(false);


        strActive = getResources().getStringArray(R.array.statusactive);
        strState = getResources().getStringArray(R.array.state_status);
        strSignature = getResources().getStringArray(R.array.selectauthorisedsignature);

        // Adapters are set before setData runs because its setSelection calls need items to
        // select; the signer adapter is replaced later if the cache yields any signers.
        spActive.setAdapter(spinnerAdap(strActive));
        spState.setAdapter(spinnerAdap(strState));
        spAuthorisedSignature.setAdapter(spinnerAdap(strSignature));

        Bundle bundle = getArguments();
        // Without arguments the dialog is dismissed, but the view is still returned and its
        // buttons are wired below.
        if (bundle == null) {
            dismiss();
        } else {

            map = (HashMap<String, String>) bundle.getSerializable("map");

            if (map != null) {

                // The signer list must be built first, since setData looks up the note's
                // Approval_By name in it to preselect the spinner.
                getAuthorisedSignature();
                setData();
            }
        }


        view.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The permission is checked again at click time. With a signer chosen (any
                // position above 0 is a real entry), its User_Identifier is read from the
                // index-aligned list and the signature is fetched first; otherwise the update is
                // sent with the signature already held.
                if (pref.getPERMISSION_LESSONNOTESHEADTEACHER()) {
                    if (spAuthorisedSignature.getSelectedItemPosition() > 0) {
                        String userId = listOfSignatures.get(spAuthorisedSignature.getSelectedItemPosition()).get("User_Identifier");
                        getSignature(userId);
                    } else {
                        sendData();
                    }
                }
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is closed before the editing fragment is committed, and the same note
                // map is passed on so the editor opens with these values.
                dismiss();

                Bundle bundle = new Bundle();
                bundle.putSerializable("map", map);
                UpdateLessonNotes updateSubstitution = UpdateLessonNotes.newInstance(bundle);
                mCommitCallback.onFragmentCommit(updateSubstitution, true);
            }
        });

        return view;
    }


    private void setData() {

        // Both link rows are made visible only when the URL text is non-blank after trimming.
        String strLinkPdf = map.get("URL");
        if (getText(strLinkPdf).trim().length() != 0) {
            tvLinkPdf.setVisibility(View.VISIBLE);
            tvPreviewPdf.setVisibility(View.VISIBLE);
        }

        tvLinkPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strLinkPdf));
                startActivity(intent);
            }
        });

        tvPreviewPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.previewPdf(getActivity(), strLinkPdf);
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Builds 19 rows from one layout. Each row is inflated against llayout without being
        // attached, filled according to its index, and added at the end of the loop; index 18 is a
        // blank spacer row.
        for (int i = 0; i < 19; i++) {


            View view = inflater.inflate(R.layout.rowrevenuedialog, llayout, false);
            TextView tvinfo = (TextView) view.findViewById(R.id.tvinfo);
            TextView tv1 = (TextView) view.findViewById(R.id.tv1);

            switch (i) {
                case 0:
                    tv1.setText(getString(R.string.teacher));
                    // Name parts are joined with single spaces, so an empty middle name leaves two
                    // spaces between the first and last names.
                    tvinfo.setText(getTextDesk(getText(map.get("Teacher_First_Name")) + " " + getText(map.get("Teacher_Middle_Name"))
                            + " " + getText(map.get("Teacher_Last_Name"))));
                    break;
                case 1:
                    tv1.setText(getString(R.string.subject));
                    tvinfo.setText(getTextDesk(map.get("Course_Name")));
                    break;
                case 2:
                    tv1.setText(getString(R.string.classroom));
                    tvinfo.setText(getTextDesk( map.get("Classroom_Name")));
                    break;
                case 3:
                    tv1.setText(getString(R.string.student));
                    tvinfo.setText(getTextDesk(getText(map.get("Student_First_Name")) + " " + getText(map.get("Student_Middle_Name"))
                            + " " + getText(map.get("Student_Last_Name"))));
                    break;
                case 4:
                    tv1.setText(getString(R.string.week));
                    tvinfo.setText(getTextDesk(map.get("Week_Number")));
                    break;
                case 5:
                    tv1.setText(getString(R.string.start_date));
                    // Dates go through Utils.getFormatDateAPP before display, unlike the times
                    // below, which are shown as stored.
                    tvinfo.setText(getTextDesk(Utils.getFormatDateAPP(map.get("Start_Date"))));
                    break;
                case 6:
                    tv1.setText(getString(R.string.end_date));
                    tvinfo.setText(getTextDesk(Utils.getFormatDateAPP(map.get("End_Date"))));
                    break;
                case 7:
                    tv1.setText(getString(R.string.starttime));
                    tvinfo.setText(getTextDesk(map.get("Start_Time")));
                    break;
                case 8:
                    tv1.setText(getString(R.string.endtime));
                    tvinfo.setText(getTextDesk(map.get("End_Time")));
                    break;
                case 9:
                    tv1.setText(R.string.topic);
                    tvinfo.setText(getTextDesk(map.get("Topic")));
                    break;
                case 10:
                    tv1.setText(getString(R.string.sub_topic));
                    tvinfo.setText(getTextDesk(map.get("Sub_Topic")));
                    break;
                case 11:
                    tv1.setText(getString(R.string.aspect));
                    tvinfo.setText(getTextDesk(map.get("Aspect")));
                    break;
                case 12:
                    tv1.setText(getString(R.string.objectives));
                    tvinfo.setText(getTextDesk(map.get("Lesson_Objectives")));
                    break;
                case 13:
                    tv1.setText(getString(R.string.teacheractivities));
                    tvinfo.setText(getTextDesk(map.get("Teacher_Activity")));
                    break;
                case 14:
                    tv1.setText("Reference Materials");
                    tvinfo.setText(getTextDesk(map.get("Reference_Material")));
                    break;
                case 15:
                    tv1.setText(getString(R.string.tools));
                    tvinfo.setText(getTextDesk(map.get("Tools")));
                    break;
                case 16:
                    tv1.setText(getString(R.string.core_points));
                    tvinfo.setText(getTextDesk(map.get("Core_Points")));
                    break;
                case 17:
                    tv1.setText(getString(R.string.noofrolls));
                    tvinfo.setText(getTextDesk(map.get("Num_Of_Rolls")));
                    break;

                case 18:
                    tv1.setText(" ");
                    tvinfo.setText(" ");
                    break;

            }

            llayout.addView(view);

        }

        signature = map.get("Approver_Signature");
        edtEvaluation.setText(getText(map.get("Evaluation_Comment")));
        // Only the value "1" (compared ignoring case) checks the box; any other value leaves it
        // unchecked.
        if (map.get("Notes_Visible_to_Parents").equalsIgnoreCase("1")) {
            chkVisible.setChecked(true);
        } else {
            chkVisible.setChecked(false);
        }

        // State matching ignores case and does not break, so if several entries match, the last
        // one is selected; with no match the spinner keeps its first item.
        for (int i = 0; i < strState.length; i++) {
            if (strState[i].equalsIgnoreCase(map.get("Lesson_Note_Status"))) {
                spState.setSelection(i);
            }
        }

        // Status matching is case-sensitive and stops at the first match.
        for (int i = 0; i < strActive.length; i++) {
            if (strActive[i].equals(map.get("Status"))) {
                spActive.setSelection(i);
                break;
            }
        }

        // Finds the current approver by name, ignoring case; position i here is also spinner
        // position i because the placeholder was inserted at index 0 of both.
        for (int i = 0; i < listOfSignatures.size(); i++) {
            if (listOfSignatures.get(i).get("Name").equalsIgnoreCase(map.get("Approval_By"))) {
                spAuthorisedSignature.setSelection(i);
                break;
            }
        }

        // Unlocks the evaluation inputs and the update button for head teachers; other users keep
        // the disabled state set in onCreateView.
        if (pref.getPERMISSION_LESSONNOTESHEADTEACHER()) {
            edtEvaluation.setEnabled(true);
            edtEvaluation.setClickable(true);
            spActive.setEnabled(true);
            btnUpdate.setEnabled(true);
            chkVisible.setEnabled(true);
            spState.setEnabled(true);
            spAuthorisedSignature.setEnabled(true);
        }
    }


    /**
     * Rebuilds listOfSignatures from the JSON array cached in preferences, keeping Name,
     * User_Identifier and Authorized_Signature_Identifier for each entry. Any parse failure or
     * missing key is logged and swallowed. Entries added before the failure remain, but the
     * spinner keeps the static resource options because setAuthorisedSignature is not reached.
     */
    private void getAuthorisedSignature() {
        listOfSignatures.clear();

        try {

            JSONArray jsonArray = new JSONArray(pref.getSignatureCache());

            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject jsonObj = jsonArray.getJSONObject(i);

                    map.put("Name", jsonObj.getString("Name"));
                    map.put("User_Identifier", jsonObj.getString("User_Identifier"));
                    map.put("Authorized_Signature_Identifier", jsonObj.getString("Authorized_Signature_Identifier"));

                    listOfSignatures.add(map);
                }

                if (listOfSignatures.size() > 0) {
                    setAuthorisedSignature();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts signers by Name with case-sensitive String.compareTo, then inserts the placeholder at
     * index 0 of both the name list and listOfSignatures. For cached names "Beta" and "Alpha", the
     * spinner shows the placeholder, Alpha, Beta, and position 2 reads Beta's User_Identifier. The
     * placeholder entry has no User_Identifier, which is never read because the update handler
     * skips position 0.
     */
    private void setAuthorisedSignature() {
        Collections.sort(listOfSignatures, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {

                String value1 = map1.get("Name");
                String value2 = map2.get("Name");

                return value1.compareTo(value2);
            }
        });

        List<String> list = new ArrayList<>();

        for (HashMap<String, String> map : listOfSignatures) {
            list.add(map.get("Name"));
        }

        list.add(0, strSignature[0]);
        HashMap<String, String> map = new HashMap<>();
        map.put("Name", strSignature[0]);
        map.put("Authorized_Signature_Identifier", "0");

        listOfSignatures.add(0, map);
        spAuthorisedSignature.setAdapter(spinnerAdap2(list));
    }


    /**
     * Asks the authorised-signature endpoint for this user's active entry with details and keeps
     * Signature_Content from the first array element. An empty array makes getJSONObject(0) throw,
     * so the error alert shows and nothing is sent; on success, sendData runs with the new
     * signature.
     */
    private void getSignature(String userId) {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school/authorized_signature?school_id=" + pref.getSchoolId() +
                "&status=active" + "&user_id=" + userId + "&detail=1");

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray array = new JSONArray(response);
                    JSONObject jsonObject = array.getJSONObject(0);
                    signature = jsonObject.getString("Signature_Content");

                    sendData();
                } catch (Exception e) {
                    e.printStackTrace();
                    displayErrorAlert("The authorised signature could not be loaded.");
                }
            }

            @Override
            public void onFailed(String error) {
                displayErrorAlert(error);
            }
        });


    }

    /**
     * Builds the evaluation from the current inputs and PUTs it to evaluate_lesson_notes as a JSON
     * array holding one object.
     */
    private void sendData() {
        try {
            JSONObject jsonObject = new JSONObject();
            // A non-integer identifier throws here. The exception is caught at the end of this
            // method, its message is shown, and no request is sent.
            jsonObject.put("Teacher_Lesson_Note_Identifier", Integer.valueOf(map.get("Teacher_Lesson_Note_Identifier")));
            jsonObject.put("Teacher_Lesson_Identifier", Integer.valueOf(map.get("Teacher_Lesson_Identifier")));
            jsonObject.put("Evaluation_Comment", edtEvaluation.getText().toString());
            // Selected item texts are sent as they are, so the resource strings for state and
            // status are the values the server receives.
            jsonObject.put("Lesson_Note_Status", spState.getSelectedItem().toString());
            jsonObject.put("Teacher_Lesson_Status", spActive.getSelectedItem().toString());
            // The signature key is left out entirely when blank rather than sent empty.
            if (signature != null && signature.trim().length() > 0) {
                jsonObject.put("Approver_Signature", signature);
            }

            // Position 0 is the placeholder, which is sent as an empty Approval_By.
            if (spAuthorisedSignature.getSelectedItemPosition() > 0) {
                jsonObject.put("Approval_By", spAuthorisedSignature.getSelectedItem().toString());
            } else {
                jsonObject.put("Approval_By", "");
            }

            // The approval time is the current date from Utils, taken at send time.
            jsonObject.put("Approval_Datetime", Utils.getCurrentDate());
            jsonObject.put("Notes_Visible_to_Parents", (chkVisible.isChecked()) ? 1 : 0);

            // Nested classroom and student objects are added only when their identifiers are
            // non-empty; both reuse the spActive status rather than a separate choice.
            if (getText(map.get("Classroom_Lesson_Identifier")).length() > 0) {
                JSONObject classroomObj = new JSONObject();
                classroomObj.put("Classroom_Lesson_Identifier", map.get("Classroom_Lesson_Identifier"));
                classroomObj.put("Classroom_Lesson_Status", spActive.getSelectedItem().toString());
                jsonObject.put("Classroom", classroomObj);
            }

            if (getText(map.get("Student_Lesson_Identifier")).length() > 0) {
                JSONObject studentObj = new JSONObject();
                studentObj.put("Student_Lesson_Identifier", map.get("Student_Lesson_Identifier"));
                studentObj.put("Student_Lesson_Status", spActive.getSelectedItem().toString());
                jsonObject.put("Student", studentObj);
            }

            JSONArray array = new JSONArray();
            array.put(jsonObject);

            // This local map hides the note field; every note value is read above, so from here on
            // the name refers to the request parameters.
            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "evaluate_lesson_notes");
            map.put("body", array.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.PUT, map,
                    true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    // The raw response goes to displaySuccessAlert; a failure shows an alert
                    // titled "Note" with the error text.
                    displaySuccessAlert(response);
                }

                @Override
                public void onFailed(String error) {
                    Utils.showAlert(getActivity(), "Note", error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception thrown while building the body lands here; String.valueOf turns a null
            // message into the text "null" for the toast.
            Utils.showToast(getActivity(), String.valueOf(e.getMessage()));
        }
    }

    /**
     * Shows the server's "message" field when the text is a JSON object that has one; otherwise,
     * including text that is not JSON, the raw string is shown.
     */
    private void displayMessage(String message) {
        try {

            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.has("message")) {
                Utils.showToast(getActivity(), jsonObject.getString("message"));
            } else {
                Utils.showToast(getActivity(), message);
            }
        } catch (Exception e) {
            Utils.showToast(getActivity(), message);
        }
    }

}
