package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Comment editor of the grade and report screens (GradeFragment, RawGradeRecording,
 * EditProgressReport, EditFinalReportFragment, FinalReportDetailsUpdateFragment). It offers the
 * course's remark list (loaded from the "url" argument) by category, a free comment, and, when the
 * caller passes them, effort, additional comment and topic. Submit sends the result with request
 * code 111; leaving the dialog otherwise (Back, outside, the close icon) sends it with 100, so a
 * caller can still offer to keep the text. Both carry the same extras: "comment", "position",
 * "Effort", "additional_comment" and "topic".
 */
public class CommentFragment extends BaseDialogFragment {

    private TextView tvStudentName, tvClassroomName, tvTotalMarks;
    private EditText etComment, etAdditionalComment, etEffort, etTopic;
    private Spinner spCategory, spRemark, spEffort;
    private CheckBox chkEditComment, chkFlipComment;
    private UserPreference pref;
    private ArrayList<HashMap<String, String>> listOfRemarks = new ArrayList<HashMap<String, String>>();
    private List<String> listOfCategory = new ArrayList<String>();
    private String[] strRemark;
    private int position = 0;
    /**
     * Set once a result has been sent, so dismissing afterwards does not send a second one.
     */
    private boolean isResultSent = false;

    /**
     * The caller sets the arguments before show(): "url" (the remark list), "student" (name,
     * classroom and total come from it), "position" (echoed back), "comment", and optionally
     * "Effort", "additional_comment" and "topic".
     */
    public static CommentFragment newInstance() {
        CommentFragment fragment = new CommentFragment();
        fragment.setStyle(STYLE_NO_TITLE, 0);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.commentfragment, container, false);
        pref = new UserPreference(getActivity());

        tvStudentName = (TextView) view.findViewById(R.id.tvstudentname);
        tvClassroomName = (TextView) view.findViewById(R.id.tvclassroomname);
        tvTotalMarks = (TextView) view.findViewById(R.id.tvtotalmarks);
        chkFlipComment = (CheckBox) view.findViewById(R.id.chkflipcomment);
        chkEditComment = (CheckBox) view.findViewById(R.id.chkeditcomment);
        spCategory = (Spinner) view.findViewById(R.id.spcategory);
        spRemark = (Spinner) view.findViewById(R.id.spremark);
        spEffort = (Spinner) view.findViewById(R.id.speffort);
        etComment = (EditText) view.findViewById(R.id.etcomment);
        etAdditionalComment = (EditText) view.findViewById(R.id.etadditionaldetails);
        etEffort = (EditText) view.findViewById(R.id.eteffort);
        etTopic = (EditText) view.findViewById(R.id.ettopic);

        strRemark = getResources().getStringArray(R.array.selectremark);
        listOfCategory.add(getResources().getStringArray(R.array.categories)[0]);
        setCategoryAdapter();
        setRemarkAdapter(new ArrayList<String>());

        Bundle bundle = getArguments();
        Student student = bundle == null ? null : (Student) bundle.getSerializable("student");
        if (student == null) {
            dismiss();
            return view;
        }
        position = bundle.getInt("position");
        etComment.setText(getText(bundle.getString("comment")));
        etAdditionalComment.setText(getText(bundle.getString("additional_comment")));
        etTopic.setText(getText(bundle.getString("topic")));

        String name = getText(student.getFrist_Name()) + " " + getText(student.getLast_Name());
        tvStudentName.setText(name.trim());
        tvClassroomName.setText(getString(R.string.classroom) + ": " + getTextDesk(student.getClassroom_Name()));
        // The classroom and exam totals are added when present, e.g. "45" and "30.5" give 75.5.
        double total = Double.valueOf(convertNullToZero(student.getClassroomTotal()))
                + Double.valueOf(convertNullToZero(student.getExamTotal()));
        tvTotalMarks.setText(getString(R.string.total_marks) + ": " + total);

        // Effort is edited only for the callers that pass it (the final-report screens).
        if (bundle.containsKey("Effort")) {
            spEffort.setVisibility(View.VISIBLE);
            etEffort.setVisibility(View.VISIBLE);
            etEffort.setText(getText(bundle.getString("Effort")));
            ArrayAdapter<String> adapterEffort = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,
                    getResources().getStringArray(R.array.effort_array));
            adapterEffort.setDropDownViewResource(R.layout.spinner_item);
            spEffort.setAdapter(adapterEffort);
            getEffort();
        }

        spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // Row 0 is the prompt; a category shows its remarks.
                if (pos > 0) {
                    List<String> listOfItems = new ArrayList<String>();
                    for (HashMap<String, String> map : listOfRemarks) {
                        if (listOfCategory.get(pos).equalsIgnoreCase(map.get("Remark_Category"))) {
                            listOfItems.add(map.get("Remark"));
                        }
                    }
                    setRemarkAdapter(listOfItems);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spEffort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                if (pos > 0) {
                    etEffort.setText(spEffort.getSelectedItem().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        chkEditComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the chosen remark into the comment so it can be edited; the remark spinner
                // goes back to its prompt so the remark is not added a second time.
                if (chkEditComment.isChecked()) {
                    if (spRemark.getSelectedItemPosition() > 0) {
                        etComment.setText(spRemark.getSelectedItem().toString());
                        spRemark.setSelection(0);
                    } else {
                        chkEditComment.setChecked(false);
                    }
                }
            }
        });

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(111);
                dismiss();
            }
        });

        view.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(100);
                dismiss();
            }
        });

        getRemarks(getText(bundle.getString("url")));
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        sendResult(100);
        super.onCancel(dialog);
    }

    /**
     * Builds the comment from the chosen remark and the typed text: remark first, or typed text
     * first when "flip" is checked, on separate lines. Without a remark the typed text is sent
     * alone.
     */
    private void sendResult(int requestCode) {
        if (isResultSent || getTargetFragment() == null) {
            return;
        }
        isResultSent = true;
        String strComment = etComment.getText().toString().trim();
        if (spRemark.getSelectedItemPosition() > 0) {
            String strSelectedRemark = spRemark.getSelectedItem().toString();
            strComment = chkFlipComment.isChecked() ? strComment + "\n" + strSelectedRemark : strSelectedRemark + "\n" + strComment;
            strComment = strComment.trim();
        }
        Intent intent = new Intent();
        intent.putExtra("comment", strComment);
        intent.putExtra("position", position);
        intent.putExtra("Effort", etEffort.getText().toString());
        intent.putExtra("additional_comment", etAdditionalComment.getText().toString());
        intent.putExtra("topic", etTopic.getText().toString());
        getTargetFragment().onActivityResult(requestCode, Activity.RESULT_OK, intent);
    }

    /**
     * Loads the course's remark list. Each row has Remark_Category and Remark; the categories are
     * listed once each, ignoring case.
     */
    private void getRemarks(String url) {
        if (url.trim().length() == 0) {
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONArray array = new JSONArray(response);
                    listOfRemarks.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("Remark_Category", obj.optString("Remark_Category"));
                        map.put("Remark", obj.optString("Remark"));
                        listOfRemarks.add(map);
                        boolean isListed = false;
                        for (String category : listOfCategory) {
                            if (category.equalsIgnoreCase(map.get("Remark_Category"))) {
                                isListed = true;
                                break;
                            }
                        }
                        if (!isListed) {
                            listOfCategory.add(map.get("Remark_Category"));
                        }
                    }
                    setCategoryAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String reason) {
            }
        });
    }

    /**
     * Replaces the effort choices with the school's effort list when it has one.
     */
    private void getEffort() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "school/effort_list?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                if (!isAdded()) {
                    return;
                }
                List<String> list = new ArrayList<String>();
                try {
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.getJSONObject(i).getString("School_Effort_Name"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An empty or unreadable answer keeps the built-in effort list.
                if (list.size() > 0) {
                    list.add(0, getResources().getStringArray(R.array.effort_array)[0]);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, list);
                    adapter.setDropDownViewResource(R.layout.spinner_item);
                    spEffort.setAdapter(adapter);
                }
            }

            @Override
            public void onFailed(String reason) {
            }
        });
    }

    private void setCategoryAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_large, listOfCategory);
        adapter.setDropDownViewResource(R.layout.spinner_item_large);
        spCategory.setAdapter(adapter);
    }

    /**
     * Row 0 of the remark list is always the prompt, which stands for "no remark".
     */
    private void setRemarkAdapter(List<String> listOfItems) {
        listOfItems.add(0, strRemark[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_large, listOfItems);
        adapter.setDropDownViewResource(R.layout.spinner_item_large);
        spRemark.setAdapter(adapter);
    }
}
