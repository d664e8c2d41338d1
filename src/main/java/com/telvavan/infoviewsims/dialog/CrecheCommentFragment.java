package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Comment editor of the crèche/nursery assessment and grading screens (NCRecordingGradeFragment,
 * EditNCRecordingGradeFragment, ClassDevelopAssessmentFragment, ChildAssessmentUpdate,
 * ChildDevelopmentAssessment). It offers the remarks loaded from the "url" argument; choosing one
 * puts it into the comment, which can then be edited. Submit sends the comment back as the
 * "comment" extra, with the "position" it was given, under the target's request code (101 for
 * every caller). Closing sends nothing.
 */
public class CrecheCommentFragment extends BaseDialogFragment {

    private Spinner spRemark;
    private EditText etComment;
    private int position = 0;

    /**
     * The caller sets the arguments before show(): "url" (the remark list), "position" (echoed
     * back), "student" (whose name is shown) and "comment" (the current comment).
     */
    public static CrecheCommentFragment newInstance() {
        CrecheCommentFragment fragment = new CrecheCommentFragment();
        fragment.setStyle(STYLE_NO_TITLE, 0);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crechecommentfragment, container, false);
        TextView tvStudentName = (TextView) view.findViewById(R.id.tvstudentname);
        spRemark = (Spinner) view.findViewById(R.id.spremark);
        etComment = (EditText) view.findViewById(R.id.etcomment);

        Bundle bundle = getArguments();
        if (bundle == null) {
            dismiss();
            return view;
        }
        position = bundle.getInt("position");
        etComment.setText(getText((String) bundle.getSerializable("comment")));
        Student student = (Student) bundle.getSerializable("student");
        if (student != null) {
            tvStudentName.setText((getText(student.getFrist_Name()) + " " + getText(student.getLast_Name())).trim());
        }
        setRemarks(new ArrayList<String>());

        spRemark.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // Row 0 is the prompt. A chosen remark replaces the comment text, which stays
                // editable.
                if (pos > 0) {
                    etComment.setText(spRemark.getSelectedItem().toString());
                    etComment.setSelection(etComment.getText().length());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("comment", etComment.getText().toString().trim());
                intent.putExtra("position", position);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
            }
        });

        view.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        getRemarks(getText(bundle.getString("url")));
        return view;
    }

    /**
     * Loads the remark list; each row's "Remark" becomes a choice.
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
                List<String> list = new ArrayList<String>();
                try {
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        String remark = getText(array.getJSONObject(i).optString("Remark"));
                        if (remark.trim().length() > 0) {
                            list.add(remark);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setRemarks(list);
            }

            @Override
            public void onFailed(String reason) {
            }
        });
    }

    private void setRemarks(List<String> list) {
        list.add(0, getResources().getStringArray(R.array.selectremark)[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_large, list);
        adapter.setDropDownViewResource(R.layout.spinner_item_large);
        spRemark.setAdapter(adapter);
    }
}
