/*
 * Android form fragment that records a final grade report for one student and posts it to the
 * server. onCreateView inflates the layout, wires the buttons and fixed-choice spinners, and, when
 * a "student_id" argument is present, loads that student's school terms with a GET, replacing the
 * term spinner's items with a prompt followed by term names. Tapping the signature image opens a
 * drawing dialog whose bitmap and flag are kept in static state on Constant. Submit checks the
 * fields in a fixed order, stopping with a toast at the first failure, then builds a JSON body and
 * POSTs it to the student's final_report endpoint, popping the back stack when the reply carries a
 * report identifier.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SignatureView;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordFinalGradeFragment extends BaseFragment {

    private EditText etRanking, etGradeLevel, etTotalRawScore, etComments;
    private Spinner spSchoolTerms, spReportType, spAssessmentType;
    private String mStudentID;
    /**
     * One map per term parsed from the school_term response. After a successful load index 0 holds
     * an empty map, so a term spinner position indexes this list directly. It stays empty if the
     * load fails or never runs, and is cleared on a parse error.
     */
    private ArrayList<HashMap<String, String>> listofSchoolTerm = new ArrayList<HashMap<String, String>>();
    private ImageView  imgSign;
    /**
     * Created in onActivityCreated, not onCreateView; submit reads the school id and creator name
     * from it.
     */
    private UserPreference pref;

    /**
     * The bundle should carry "student_id". Without it no terms are fetched, and submit stops with
     * the "no Student ID" toast.
     */
    public static RecordFinalGradeFragment getInstance(Bundle bundle) {
        RecordFinalGradeFragment mRecordFinalGradeFragment = new RecordFinalGradeFragment();
        mRecordFinalGradeFragment.setArguments(bundle);
        return mRecordFinalGradeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.finalgradereport, container, false);
        initUI(mView);
        Bundle data = getArguments();
        // A missing argument leaves mStudentID null, which submit checks before anything else.
        if (data != null && data.containsKey("student_id")) {
            mStudentID = data.getString("student_id");
            getSchoolTerm(mStudentID);
        }
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        // The signature lives in static state on Constant; reset it so one drawn for an earlier
        // student's report is not sent with this one.
        Constant.setSignature(false);
        Constant.setBitmapImage(null);
    }

    private void initUI(View view) {
        view.findViewById(R.id.btncancel).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.btnsubmit).setOnClickListener(mBtnClickListener);

        etRanking = (EditText) view.findViewById(R.id.etclassroomranking);
        etGradeLevel = (EditText) view.findViewById(R.id.etgradelevelranking);
        etTotalRawScore = (EditText) view.findViewById(R.id.ettotalrawscore);
        etComments = (EditText) view.findViewById(R.id.etcomments);

        spSchoolTerms = (Spinner) view.findViewById(R.id.spclassroom);
        spReportType = (Spinner) view.findViewById(R.id.spreporttype);
        spAssessmentType = (Spinner) view.findViewById(R.id.spassessmenttype);

        // The term spinner first shows the static schoolterm array. getSchoolTerm swaps in a
        // server-built adapter only when its response parses. Otherwise these static items remain,
        // while listofSchoolTerm is empty.
        ArrayAdapter<String> mSchoolTerms = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.schoolterm));
        mSchoolTerms.setDropDownViewResource(R.layout.spinner_item);
        spSchoolTerms.setAdapter(mSchoolTerms);

        ArrayAdapter<String> mReportType = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.reporttype));
        mReportType.setDropDownViewResource(R.layout.spinner_item);
        spReportType.setAdapter(mReportType);

        ArrayAdapter<String> mAssessmentType = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.assessmenttype));
        mAssessmentType.setDropDownViewResource(R.layout.spinner_item);
        spAssessmentType.setAdapter(mAssessmentType);
        imgSign = (ImageView) view.findViewById(R.id.imgsign);
        imgSign.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                opendailog();

            }
        });
    }

    /**
     * Fetches the terms for the given student. Every array element must have all six keys, since
     * getString throws on a missing one and sends control to the catch below.
     */
    private void getSchoolTerm(String studentId) {
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("url", Constant.URL + "school_term?student_id=" + studentId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, mParams, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONArray mSchoolterm = new JSONArray(response);
                    listofSchoolTerm.clear();
                    // Example: a response with terms "Fall" and "Spring" yields listofSchoolTerm =
                    // [{}, Fall, Spring] and spinner items ["Select School Term", "Fall",
                    // "Spring"]. Choosing Spring (position 2) then maps to index 2.
                    for (int mIndex = 0; mIndex < mSchoolterm.length(); mIndex++) {
                        JSONObject mTerm = mSchoolterm.getJSONObject(mIndex);
                        HashMap<String, String> mInnerTerms = new HashMap<String, String>();
                        mInnerTerms.put("School_Term_Identifier", mTerm.getString("School_Term_Identifier"));
                        mInnerTerms.put("Begin_Date", mTerm.getString("Begin_Date"));
                        mInnerTerms.put("End_Date", mTerm.getString("End_Date"));
                        mInnerTerms.put("Term_Name", mTerm.getString("Term_Name"));
                        mInnerTerms.put("Note_Comment", mTerm.getString("Note_Comment"));
                        mInnerTerms.put("Current_Term_Indicator", mTerm.getString("Current_Term_Indicator"));
                        listofSchoolTerm.add(mInnerTerms);
                    }
                    List<String> mSchoolterms = new ArrayList<String>();
                    for (HashMap<String, String> mTerm : listofSchoolTerm) {
                        mSchoolterms.add(mTerm.get("Term_Name"));
                    }
                    // Empty entry keeps list positions aligned with the prompt item in the spinner
                    HashMap<String, String> mInnerTerms = new HashMap<String, String>();
                    listofSchoolTerm.add(0, mInnerTerms);
                    mSchoolterms.add(0, "Select School Term");

                    // The adapter is replaced only after every element has parsed. A failure
                    // partway leaves the previous spinner items in place.
                    ArrayAdapter<String> mSchoolTerms = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, mSchoolterms);
                    mSchoolTerms.setDropDownViewResource(R.layout.spinner_item);
                    spSchoolTerms.setAdapter(mSchoolTerms);


                } catch (Exception e) {
                    // Clearing here means a later submit cannot match a stale spinner position to
                    // a partial list; the lookup in submit throws and is reported instead.
                    listofSchoolTerm.clear();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailed(String response) {

            }
        });
    }

    private OnClickListener mBtnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both buttons share this listener, and the view id picks the action.
            switch (v.getId()) {
                case R.id.btncancel:
                    back();
                    break;

                case R.id.btnsubmit:
                    submit();
                    break;
            }
        }
    };

    private void back() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Checks run top to bottom and the first failure shows its toast and returns, so at most one
     * message appears per tap. Spinner position 0 is treated as no choice made.
     */
    private void submit() {
        String classroomRanking = etRanking.getText().toString().trim();
        String gradelevelRanking = etGradeLevel.getText().toString().trim();
        String totalrawscore = etTotalRawScore.getText().toString().trim();
        String comments = etComments.getText().toString().trim();
        if (mStudentID == null || mStudentID.isEmpty()) {
            Utils.showToast(getActivity(), "Error, no Student ID");
            return;
        }
        if (spSchoolTerms.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), "Please Choose School Term");
            return;
        }

        if (classroomRanking.length() == 0) {
            Utils.showToast(getActivity(), "Please Enter Classroom Ranking");
            return;
        }
        // Example: "150" fails here, while "100" and "-5" pass. Non-numeric text also fails
        // because isValidRange catches the parse error.
        if (!isValidRange(classroomRanking)) {
            Utils.showToast(getActivity(), "Classroom Ranking must be less then 100");
            return;
        }
        // Grade level ranking is only checked for being non-empty. Non-numeric text gets past
        // validation and fails in parseInt below, which the outer catch turns into a toast.
        if (gradelevelRanking.length() == 0) {
            Utils.showToast(getActivity(), "Please Enter Grade Level Ranking");
            return;
        }

        if (totalrawscore.length() == 0) {
            Utils.showToast(getActivity(), "Please Enter Total Raw Score");
            return;
        }

        if (!isValidRange(totalrawscore)) {
            Utils.showToast(getActivity(), "Total Raw School must be less then 100");
            return;
        }

        if (spReportType.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), "Please Choose Report Type");
            return;
        }
        if (spAssessmentType.getSelectedItemPosition() == 0) {
            Utils.showToast(getActivity(), "Please Choose Assessment Type");
            return;
        }

        try {
            // Spinner positions line up with listofSchoolTerm only because getSchoolTerm inserts
            // an empty map at index 0. If the terms request never succeeded, the list is empty,
            // get throws, the outer catch reports it and nothing is sent.
            int mSchoolTermId = Integer.parseInt(listofSchoolTerm.get(spSchoolTerms.getSelectedItemPosition()).get("School_Term_Identifier"));
            // Classroom ranking and total raw score already parsed once in isValidRange, so only
            // the grade level ranking, the term id or the school id can throw in this block.
            int mClassRoomRanking = Integer.parseInt(classroomRanking);
            int mGradeLevelRanking = Integer.parseInt(gradelevelRanking);
            int mTotalScore = Integer.parseInt(totalrawscore);

            JSONObject mRequestBody = new JSONObject();
            mRequestBody.put("School_Term_Identifier", mSchoolTermId);
            mRequestBody.put("Classroom_Ranking", mClassRoomRanking);
            mRequestBody.put("Grade_Level_Ranking", mGradeLevelRanking);
            mRequestBody.put("Total_Score", mTotalScore);
            // If the stored school id is not an integer, parseInt throws here and the outer catch
            // reports it, so nothing is sent.
            mRequestBody.put("School_Identifier",Integer.parseInt(pref.getSchoolId()));
            mRequestBody.put("Comments", comments);
            // The signature flag and bitmap live in static state on Constant set by the signature
            // dialog and reset in onActivityCreated, so only a signature drawn on this form is sent.
            if (Constant.getSignature()) {
                mRequestBody.put("Signature", Constant.encodeTobase64(Constant.getBitmapImage()));
            } else {
                // Without an accepted signature, the literal text "signature" is sent in the
                // Signature field instead of encoded image data.
                mRequestBody.put("Signature", "signature");
            }
            // The report and assessment types are sent as the selected items' display text, not as
            // positions.
            mRequestBody.put("Report_Type", spReportType.getSelectedItem().toString().trim());
            mRequestBody.put("Assessment_Type", spAssessmentType.getSelectedItem().toString().trim());
            mRequestBody.put("Created_By", pref.getName());

            Map<String, String> mParams = new HashMap<String, String>();
            mParams.put("url", Constant.URL + "student/" + mStudentID + "/final_report");
            mParams.put("body", mRequestBody.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, mParams, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject mJSON = new JSONObject(response);
                        // The reply counts as success only when it contains
                        // Final_Report_Identifier. Any other JSON object is ignored without a
                        // message, and a reply that is not a JSON object is shown as is in a
                        // "Note" alert.
                        if (mJSON.has("Final_Report_Identifier")) {
                            Utils.showAlert(getActivity(), "Success", "Successfully Submitted...");
                            // The back stack is popped only after a success, so the form and its
                            // entries stay on screen after any other reply.
                            getActivity().getSupportFragmentManager().popBackStack();
                        }

                    } catch (Exception mException) {
                        Utils.showAlert(getActivity(), "Note", response);
                        mException.printStackTrace();
                    }


                }

                @Override
                public void onFailed(String response) {
                    // A failed request passes its raw response text to displayErrorAlert.
                    displayErrorAlert(response);
                }
            });

        } catch (Exception e) {
            Utils.showToast(getActivity(), "Unable to submit, please check the entered values");
            e.printStackTrace();
        }

    }

    private boolean isValidRange(String input) {
        // Accepts 100 itself and any negative number; values above 100 and non-integers fail.
        try {
            if (Integer.parseInt(input) <= 100) {
                return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }
    /**
     * Builds a new signature dialog on each tap. The dialog's views are looked up after
     * setContentView and show, so findViewById finds them in its content.
     */
    void opendailog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.signature_screen);
        dialog.setTitle("Signature");
        dialog.show();
        final SignatureView mSignatureView = (SignatureView) dialog.findViewById(R.id.signatureView);
        Button mClear = (Button) dialog.findViewById(R.id.clear);

        mClear.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mSignatureView.clearSignature();
            }
        });

        Button mDone = (Button) dialog.findViewById(R.id.done);
        mDone.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Bitmap bitmap = mSignatureView.getImage();
                // A non-null image is stored on Constant with the flag set and shown as imgSign's
                // background. A null image clears both and restores the gray background, so submit
                // then sends the placeholder text.
                if (bitmap != null) {
                    Constant.setBitmapImage(bitmap);
                    Constant.setSignature(true);
                    BitmapDrawable drawable = new BitmapDrawable(bitmap);
                    imgSign.setBackgroundDrawable(drawable);
                } else {
                    Constant.setSignature(false);
                    Constant.setBitmapImage(bitmap);
                    imgSign.setBackgroundDrawable(null);
                    imgSign.setBackgroundColor(getResources().getColor(R.color.graycolor));
                }
                dialog.dismiss();
            }
        });
        // If no signature has been accepted yet, the drawing view is cleared when the dialog
        // opens.
        if (!Constant.getSignature()) {
            mSignatureView.clearSignature();
        }
    }
}
