/*
 * Loads the notification templates with GET into listOfTemplates and draws them as buttons through
 * setData. One shared click listener stores the tapped template in selectedTemplate and copies its
 * texts into the editor. saveTemplate sends the edited texts for selectedTemplate with PUT. When
 * the reply carries a "message" field, the selection is cleared, the editor hidden and the list
 * reloaded, so the buttons reflect the saved texts. selectedTemplate is the state that ties a
 * button, the editor and Save together.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The school's notification message templates (the texts the class and school notices start
 * from). Each template is a button showing its notification type and audience; tapping one
 * opens its SMS text, e-mail subject and e-mail text for editing, and Save stores them.
 */
public class SchoolMessageTemplate extends BaseFragment {
    /**
     * Keeps the server's order. The button tags are indexes into this list, so it is only rebuilt
     * together with the buttons.
     */
    private ArrayList<HashMap<String, String>> listOfTemplates = new ArrayList<>();
    private LinearLayout llayout, llEditor;
    private TextView tvNotificationType;
    private EditText etSmsTemplate, etEmailSubject, etEmailTemplate;
    /**
     * Null until a button is tapped and again after a successful save. saveTemplate does nothing
     * while it is null.
     */
    private HashMap<String, String> selectedTemplate;
    private UserPreference pref;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schoolmessagetemplate, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.school_message_template));
        llayout = view.findViewById(R.id.llayout);
        llEditor = view.findViewById(R.id.lleditor);
        tvNotificationType = view.findViewById(R.id.tvnotificationtype);
        etSmsTemplate = view.findViewById(R.id.etsmstemplate);
        etEmailSubject = view.findViewById(R.id.etemailsubject);
        etEmailTemplate = view.findViewById(R.id.etemailtemplate);
        // The editor appears once a template is picked.
        llEditor.setVisibility(View.GONE);
        view.findViewById(R.id.btnsave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTemplate();
            }
        });
        getTemplates();
        return view;
    }

    private void getTemplates() {
        // The list and the buttons are cleared together, so no old button keeps a tag that points
        // into a new list.
        listOfTemplates.clear();
        llayout.removeAllViews();
        HashMap<String, String> param = new HashMap<>();
        param.put("url", Constant.URL + "school/notification_templates?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        // The identifier and type use getString, so a row missing either one
                        // throws and the whole reply goes to displayMessage. The text fields use
                        // optString and default to "".
                        map.put("School_Notification_List_Identifier", obj.getString("School_Notification_List_Identifier"));
                        map.put("Notification_Type", obj.getString("Notification_Type"));
                        map.put("Audience_Level", obj.optString("Audience_Level"));
                        map.put("SMS_Message_Template", obj.optString("SMS_Message_Template"));
                        map.put("Email_Message_Subject", obj.optString("Email_Message_Subject"));
                        map.put("Email_Message_Template", obj.optString("Email_Message_Template"));
                        listOfTemplates.add(map);
                    }
                    // Buttons are drawn only when at least one template came back; otherwise a
                    // toast says there are no records.
                    if (listOfTemplates.size() > 0)
                        setData();
                    else
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                } catch (Exception e) {
                    displayMessage(result);
                }
            }

            @Override
            public void onFailed(String msg) {
                displayErrorAlert(msg);
            }
        });
    }

    /**
     * Two templates per row (the shared two-button row layout): the left button holds template i
     * and the right one template i + 1, shown only when it exists. Each button's tag is the
     * template's index in listOfTemplates.
     */
    private void setData() {
        llayout.removeAllViews();
        LayoutInflater minflater = LayoutInflater.from(getActivity());
        // The loop steps by two. For example, 5 templates give rows (0,1), (2,3) and (4); in the
        // last row i + 1 = 5 is not less than 5, so only the left button gets a template.
        for (int i = 0; i < listOfTemplates.size(); i = i + 2) {
            View view = minflater.inflate(R.layout.rowschoolmessagetemplate, llayout, false);
            Button btnLeft = view.findViewById(R.id.btnleft);
            Button btnRight = view.findViewById(R.id.btnright);
            btnLeft.setTag(i);
            btnLeft.setText(buttonText(listOfTemplates.get(i)));
            btnLeft.setOnClickListener(templateClick);
            if ((i + 1) < listOfTemplates.size()) {
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setTag(i + 1);
                btnRight.setText(buttonText(listOfTemplates.get(i + 1)));
                btnRight.setOnClickListener(templateClick);
            }
            llayout.addView(view);
        }
    }

    private String buttonText(HashMap<String, String> map) {
        String audience = getText(map.get("Audience_Level"));
        // For example, type "Attendance" with audience "Parent" gives "Attendance (Parent)", and
        // an empty audience gives just "Attendance". The editor heading uses the same text.
        return getText(map.get("Notification_Type")) + (audience.length() > 0 ? " (" + audience + ")" : "");
    }

    /**
     * One listener instance serves every button and finds the template through the button's
     * integer tag. It is a field so that setData can attach it before any click happens.
     */
    private View.OnClickListener templateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This holds the list entry itself. The edited text lives only in the EditTexts until
            // Save, and the map keeps the loaded values.
            selectedTemplate = listOfTemplates.get((int) v.getTag());
            tvNotificationType.setText(buttonText(selectedTemplate));
            etSmsTemplate.setText(getText(selectedTemplate.get("SMS_Message_Template")));
            etEmailSubject.setText(getText(selectedTemplate.get("Email_Message_Subject")));
            etEmailTemplate.setText(getText(selectedTemplate.get("Email_Message_Template")));
            llEditor.setVisibility(View.VISIBLE);
        }
    };

    private void saveTemplate() {
        if (selectedTemplate == null)
            return;
        String strSms = etSmsTemplate.getText().toString().trim();
        String strEmail = etEmailTemplate.getText().toString().trim();
        // At least one message body is required. A subject alone is not enough, but either body
        // may be empty when the other is filled.
        if (strSms.length() == 0 && strEmail.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.description));
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            // The identifier was kept as a string and is parsed back to an int here. If it is not
            // numeric, the catch below only prints the trace.
            obj.put("School_Notification_List_Identifier", Integer.parseInt(selectedTemplate.get("School_Notification_List_Identifier")));
            obj.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
            obj.put("SMS_Message_Template", strSms);
            obj.put("Email_Message_Subject", etEmailSubject.getText().toString().trim());
            obj.put("Email_Message_Template", strEmail);
            obj.put("Updated_By", pref.getName());
            obj.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Administration", "School Message Template"));
            HashMap<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "school/notification_templates");
            params.put("body", obj.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        // Only a reply with "message" counts as saved and resets the screen. Any
                        // other reply, or one that is not JSON, leaves the editor open with the
                        // user's text.
                        if (new JSONObject(result).has("message")) {
                            selectedTemplate = null;
                            llEditor.setVisibility(View.GONE);
                            getTemplates();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The raw reply is shown in every success case, whether or not the reset above
                    // ran.
                    displaySuccessAlert(result);
                }

                @Override
                public void onFailed(String error) {
                    displayErrorAlert(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
