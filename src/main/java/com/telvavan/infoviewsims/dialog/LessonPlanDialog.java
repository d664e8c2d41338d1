/*
 * Shows one lesson plan, passed in as a map of strings, in a read-mostly dialog. It lists the
 * plan's fields as label/value rows and offers links to open or preview the plan's PDF. A user
 * with the head-teacher lesson-notes permission can also set the evaluation, status, plan state,
 * parent visibility and approving signatory, then submit them with a PUT request. The approver
 * list is read from a cached JSON array before the form is filled, so that the stored approver can
 * be preselected. On submit, a newly chosen approver's signature is fetched first, and sendData
 * only runs once that succeeds.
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
import com.telvavan.infoviewsims.fragment.teacher.UpdateLessonPlan;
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

public class LessonPlanDialog extends BaseDialogFragment {
    private EditText edtEvaluation;
    private CheckBox chkVisible;
    private Button btnUpdate, btnEdit;
    private Spinner spActive, spState, spAuthorisedSignature;
    private UserPreference pref;
    private HashMap<String, String> map;
    private LinearLayout llayout;
    private String[] strActive, strState, strSignature;
    private TextView tvLinkPdf, tvPreviewPdf;
    private String signature, classroom, name;
    /**
     * Approver entries with Name, User_Identifier and Authorized_Signature_Identifier. Once
     * setAuthorisedSignature has run, index 0 holds the placeholder entry, so each index here
     * equals the matching spinner position.
     */
    private final ArrayList<HashMap<String, String>> listOfSignatures = new ArrayList<>();

    /**
     * Builds the dialog without a title bar. The bundle must carry the plan under the key "map" as
     * a HashMap<String, String>.
     */
    public static LessonPlanDialog newInstance(Bundle arg) {
        LessonPlanDialog frag = new LessonPlanDialog();
        frag.setStyle(STYLE_NO_TITLE, 0);
        frag.setArguments(arg);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lessonnotedialog, container, false);
        pref = new UserPreference(getActivity());
        llayout = (LinearLayout) v.findViewById(R.id.llayout);
        edtEvaluation = (EditText) v.findViewById(R.id.edtevaluation);
        spActive = (Spinner) v.findViewById(R.id.spactive);
        spState = (Spinner) v.findViewById(R.id.spstate);
        spAuthorisedSignature = (Spinner) v.findViewById(R.id.spauthorisedsignature);
        btnUpdate = (Button) v.findViewById(R.id.btnupdate);
        btnEdit = (Button) v.findViewById(R.id.btnedit);
        tvLinkPdf = (TextView) v.findViewById(R.id.tvlinkpdf);
        tvPreviewPdf = (TextView) v.findViewById(R.id.tvpreviewlink);
        chkVisible = (CheckBox) v.findViewById(R.id.chkvisible);

        // Every editable control starts disabled, and setData re-enables them only when the user
        // has the head-teacher permission.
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

        spActive.setAdapter(spinnerAdap(strActive));
        spState.setAdapter(spinnerAdap(strState));

        // This placeholder adapter is replaced by setAuthorisedSignature when the signature cache
        // holds at least one entry.
        spAuthorisedSignature.setAdapter(spinnerAdap(strSignature));

        Bundle arg = getArguments();
        // Without arguments there is nothing to show, so the dialog closes at once.
        if (arg == null) {
            dismiss();
        } else {
            map = (HashMap<String, String>) arg.getSerializable("map");
            if (map != null) {
                // The approver list must be filled before setData, because setData searches it to
                // preselect the current approver.
                getAuthorisedSignature();
                setData();
            }
        }

        v.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting is allowed only with the head-teacher permission, even if the button
                // were somehow enabled.
                if (pref.getPERMISSION_LESSONNOTESHEADTEACHER()) {
                    if (spAuthorisedSignature.getSelectedItemPosition() > 0) {
                        // The spinner position is used directly as a list index, which works
                        // because the placeholder sits at index 0 in both.
                        String userId = listOfSignatures.get(spAuthorisedSignature.getSelectedItemPosition()).get("User_Identifier");
                        getSignature(userId);
                    } else {
                        // When no approver is chosen, the request reuses the signature already
                        // stored on the plan, which setData copied into signature.
                        sendData();
                    }
                }
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this dialog and opens the editing screen with the same plan map, through
                // the commit callback from the base class.
                dismiss();
                Bundle arg = new Bundle();
                arg.putSerializable("map", map);
                UpdateLessonPlan frag = UpdateLessonPlan.newInstance(arg);
                mCommitCallback.onFragmentCommit(frag, true);
            }
        });

        return v;
    }

    private void setData() {
        final String strLinkPdf = map.get("URL");

        // The open and preview links stay in their layout's visibility unless the URL text is
        // non-blank after trimming.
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
            public void onClick(View arg0) {
                Utils.previewPdf(getActivity(), strLinkPdf);
            }
        });

        LayoutInflater inflate = LayoutInflater.from(getActivity());
        // Builds 14 label/value rows, one per switch case. Row 13 holds single spaces, so it
        // appears as a blank spacer row.
        for (int i = 0; i < 14; i++) {
            View v = inflate.inflate(R.layout.rowrevenuedialog, llayout, false);
            TextView tvinfo = (TextView) v.findViewById(R.id.tvinfo);
            TextView tvlabel = (TextView) v.findViewById(R.id.tv1);
            switch (i) {
                case 0:
                    tvlabel.setText(getString(R.string.teacher));
                    tvinfo.setText(getTextDesk(getText(map.get("Teacher_First_Name")) + " " + getText(map.get("Teacher_Middle_Name")) + " " + getText(map.get("Teacher_Last_Name"))));
                    break;
                case 1:
                    tvlabel.setText(getString(R.string.subject));
                    tvinfo.setText(getTextDesk(map.get("Course_Name")));
                    break;
                case 2:
                    tvlabel.setText(getString(R.string.classroom));
                    tvinfo.setText(getTextDesk(map.get("Classroom_Name")));
                    break;
                case 3:
                    tvlabel.setText(getString(R.string.student));
                    tvinfo.setText(getTextDesk(getText(map.get("Student_First_Name")) + " " + getText(map.get("Student_Middle_Name")) + " " + getText(map.get("Student_Last_Name"))));
                    break;
                case 4:
                    tvlabel.setText(getString(R.string.week));
                    tvinfo.setText(getTextDesk(map.get("Week_Number")));
                    break;
                case 5:
                    tvlabel.setText(getString(R.string.start_date));
                    // Dates are reformatted by Utils.getFormatDateAPP before display.
                    tvinfo.setText(getTextDesk(Utils.getFormatDateAPP(map.get("Start_Date"))));
                    break;
                case 6:
                    tvlabel.setText(getString(R.string.end_date));
                    tvinfo.setText(getTextDesk(Utils.getFormatDateAPP(map.get("End_Date"))));
                    break;
                case 7:
                    tvlabel.setText(R.string.topic);
                    tvinfo.setText(getTextDesk(map.get("Topic")));
                    break;
                case 8:
                    tvlabel.setText(getString(R.string.sub_topic));
                    tvinfo.setText(getTextDesk(map.get("Sub_Topic")));
                    break;
                case 9:
                    tvlabel.setText("Reference Materials");
                    tvinfo.setText(getTextDesk(map.get("Reference_Material")));
                    break;
                case 10:
                    tvlabel.setText("Lesson Materials");
                    tvinfo.setText(getTextDesk(map.get("Lesson_Materials")));
                    break;
                case 11:
                    tvlabel.setText(getString(R.string.tools));
                    tvinfo.setText(getTextDesk(map.get("Tools")));
                    break;
                case 12:
                    tvlabel.setText("Planner Remarks");
                    tvinfo.setText(getTextDesk(map.get("Planner_Remarks")));
                    break;
                case 13:
                    tvlabel.setText(" ");
                    tvinfo.setText(" ");
                    break;
            }
            llayout.addView(v);
        }

        // This is the default signature sent when no new approver is picked. getSignature
        // overwrites it when one is.
        signature = map.get("Approver_Signature");
        edtEvaluation.setText(getText(map.get("Evaluation_Comment")));
        // Only the value "1" in any letter case counts as visible. Every other value clears the
        // box.
        if (map.get("Notes_Visible_to_Parents").equalsIgnoreCase("1")) chkVisible.setChecked(true);
        else chkVisible.setChecked(false);

        // This loop has no break, so if several entries match ignoring case, the last one stays
        // selected.
        for (int i = 0; i < strState.length; i++) {
            if (strState[i].equalsIgnoreCase(map.get("Plan_Status"))) spState.setSelection(i);
        }

        for (int i = 0; i < strActive.length; i++) {
            if (strActive[i].equals(map.get("Status"))) {
                spActive.setSelection(i);
                break;
            }
        }

        // The search runs over the sorted list including the placeholder, so a match at index i
        // selects spinner position i.
        for (int i = 0; i < listOfSignatures.size(); i++) {
            if (listOfSignatures.get(i).get("Name").equalsIgnoreCase(map.get("Approval_By"))) {
                spAuthorisedSignature.setSelection(i);
                break;
            }
        }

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
     * Rebuilds the approver list from the cached JSON string. If parsing fails partway, the
     * entries read so far remain and no placeholder is added. The error is only printed.
     */
    private void getAuthorisedSignature() {
        listOfSignatures.clear();
        try {
            JSONArray jsonArr = new JSONArray(pref.getSignatureCache());
            if (jsonArr.length() > 0) {
                for (int j = 0; j < jsonArr.length(); j++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject childObj = jsonArr.getJSONObject(j);
                    map.put("Name", childObj.getString("Name"));
                    map.put("User_Identifier", childObj.getString("User_Identifier"));
                    map.put("Authorized_Signature_Identifier", childObj.getString("Authorized_Signature_Identifier"));
                    listOfSignatures.add(map);
                }
                if (listOfSignatures.size() > 0) setAuthorisedSignature();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setAuthorisedSignature() {
        // Sorts by Name with a case-sensitive compareTo, so "Zoe" sorts before "adam". The
        // placeholder is inserted afterwards so it stays first.
        Collections.sort(listOfSignatures, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                return o1.get("Name").compareTo(o2.get("Name"));
            }
        });

        List<String> lists = new ArrayList<>();
        for (HashMap<String, String> map : listOfSignatures)
            lists.add(map.get("Name"));

        // The first string of the signature array becomes the spinner's first item. Its map entry
        // has identifier "0" and no User_Identifier.
        lists.add(0, strSignature[0]);

        HashMap<String, String> map = new HashMap<>();
        map.put("Name", strSignature[0]);
        map.put("Authorized_Signature_Identifier", "0");
        listOfSignatures.add(0, map);
        spAuthorisedSignature.setAdapter(spinnerAdap2(lists));
    }

    /**
     * Looks up the active authorised signature for the chosen user in this school. The loading
     * text is passed to ParseController along with the request.
     */
    private void getSignature(String userId) {
        Map<String, String> comment = new HashMap<>();
        comment.put("url", Constant.URL + "school/authorized_signature?school_id=" + pref.getSchoolId() + "&status=active&user_id=" + userId + "&detail=1");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, comment, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonAarr = new JSONArray(result);
                    // Only the first result is used. An empty array throws here, the error is shown
                    // to the user, and no update is sent.
                    JSONObject jsonObj = jsonAarr.getJSONObject(0);
                    // The fetched signature replaces the plan's stored one before the update is
                    // sent.
                    signature = jsonObj.getString("Signature_Content");
                    sendData();
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showAlert(getActivity(), "Note", "Signature not found for the selected approver.");
                }
            }

            @Override
            public void onFailed(String error) {
                // displayErrorAlert comes from the base class. On failure no update is sent.
                displayErrorAlert(error);
            }
        });
    }

    /**
     * Builds the approver update body from the current form state and sends it as a PUT. Any
     * exception while building, for example a non-numeric Teacher_Lesson_Plan_Identifier in
     * Integer.valueOf, is printed, and no request is made.
     */
    private void sendData() {
        try {
            JSONObject json = new JSONObject();
            json.put("Teacher_Lesson_Plan_Identifier", Integer.valueOf(map.get("Teacher_Lesson_Plan_Identifier")));
            json.put("Approver_Comment", edtEvaluation.getText().toString());
            json.put("Lesson_Status", spActive.getSelectedItem().toString());
            json.put("Plan_Status", spState.getSelectedItem().toString());
            json.put("Approver_Signature", signature);
            // A newly chosen approver's name wins. Otherwise the approver already stored on the
            // plan is sent again.
            if (spAuthorisedSignature.getSelectedItemPosition() > 0)
                json.put("Approved_By", spAuthorisedSignature.getSelectedItem().toString());
            else json.put("Approved_By", map.get("Approval_By"));

            // Approval and update times come from two separate calls to Utils.getCurrentDate.
            json.put("Approval_Datetime", Utils.getCurrentDate());

            // The check box maps to the integer 1 or 0 in the body.
            if (chkVisible.isChecked()) json.put("Visibility", 1);
            else json.put("Visibility", 0);
            json.put("Updated_By", pref.getName());
            json.put("Updated_Datetime", Utils.getCurrentDate());

            Map<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "lesson_plan/approver_update");
            params.put("body", json.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    // A JSON reply with a "message" field is shown as success. Any other reply,
                    // including one that is not JSON, is shown raw under "Note".
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        if (jsonObj.has("message"))
                            Utils.showAlert(getActivity(), "Success", jsonObj.getString("message"));
                        else Utils.showAlert(getActivity(), "Note", result);
                    } catch (Exception e) {
                        Utils.showAlert(getActivity(), "Note", result);
                    }
                }

                @Override
                public void onFailed(String error) {
                    Utils.showAlert(getActivity(), "Note", error);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
