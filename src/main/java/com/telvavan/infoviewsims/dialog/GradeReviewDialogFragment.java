/*
 * Shows one grade record as a read-only dialog of twelve label/value rows, built from the shared
 * static map that a caller fills in before the dialog is shown. onCreateView inflates the layout
 * and calls initUI, which adds the rows and wires the OK and edit buttons. The map's "ui_type"
 * entry picks the nursery/crèche rating layout or the regular grade layout for the grade row. The
 * same entry picks which edit screen and which permission the edit button uses. Missing or "null"
 * values are shown as "-" through getTextDesk.
 */
package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.classroom.EditGradeFragment;
import com.telvavan.infoviewsims.fragment.creachenursery.EditNCRecordingGradeFragment;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

public class GradeReviewDialogFragment extends BaseDialogFragment{

    public String[] strGradeType;
    /**
     * Static and shared by every instance; it must be assigned before the view is created, since
     * initUI reads it with no null check. It is also handed on as-is to the edit screens.
     */
    public static HashMap<String, String>map;
    public UserPreference pref;

    /**
     * Theme 0 lets the dialog use the default theme for STYLE_NO_TITLE, so only the style chosen
     * here takes effect.
     */
    public static GradeReviewDialogFragment newInstance() {
        GradeReviewDialogFragment f = new GradeReviewDialogFragment();
        int style = DialogFragment.STYLE_NO_TITLE, theme = 0;
        f.setStyle(style, theme);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = null;
        pref = new UserPreference(getActivity());

        v = inflater.inflate(R.layout.gradereviewdialog, container, false);
        // Removes the window title bar; this runs while the view is being created, before the
        // dialog's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        strGradeType = getResources().getStringArray(R.array.type2);
        initUI(v);

        return v;
    }

    private void initUI(View v){
        LinearLayout llitemsrevenue = (LinearLayout)v.findViewById(R.id.llitemsrevenue);
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        // Each index from 0 to 11 is one row, and the switch picks its label and value. Rows are
        // inflated unattached and added only after they are filled.
        for(int i=0; i<12; i++){

            View vi = layoutInflater.inflate(R.layout.rowrevenuedialog,llitemsrevenue, false);

            TextView tvName = vi.findViewById(R.id.tv1);
            TextView tvinfo = vi.findViewById(R.id.tvinfo);

            switch (i){
                case 0:
                    tvName.setText(getString(R.string.student_name));
                    // The last name goes through getTextFromString, so a missing last name adds
                    // nothing instead of a second "-". First "Ana" with no last name gives "Ana "
                    // and no first name with last "Lee" gives "- Lee".
                    tvinfo.setText(getTextDesk(map.get("Student_First_Name"))+ " " +
                            getTextFromString(map.get("Student_Last_Name")));
                    break;
                case 1:
                    tvName.setText(getString(R.string.classroom));
                    tvinfo.setText(getTextDesk(map.get("classroom")));
                    break;
                case 2:
                    // "ui_type" must be present, because equals is called on the value read from
                    // the map.
                    if(map.get("ui_type").equals("ncgraderecordingreview")){
                        tvName.setText(getString(R.string.rating));
                        tvinfo.setText(getTextDesk(map.get("Letter_Value")));
                    }else{
                        tvName.setText(getString(R.string.grade));
                        String strType = map.get("Type");

                        // "Type" must be non-null here. A raw score of 18 with a maximum of 20
                        // shows "18/20". The break leaves the switch so the "-" fallback below is
                        // skipped.
                        if(strType.equalsIgnoreCase("Raw Score")){
                            tvinfo.setText(getTextDesk(map.get("Raw_Score_Value"))+"/"+
                                    getTextDesk(map.get("Raw_Score_Maximum_Value")));
                            break;
                        }
                        if(strType.equalsIgnoreCase("Percentage Grade")){
                            String strPercentageValue = getTextDesk(map.get("Percentage_Value"));
                            // A stored value that already has a slash, such as "85/100", is shown
                            // as it is, while "85" becomes "85/100". A missing value gives "-",
                            // which has no slash, so it becomes "-/100".
                            if(strPercentageValue.length() > 0 && strPercentageValue.contains("/")){
                                tvinfo.setText(strPercentageValue);
                            }else{
                                tvinfo.setText(strPercentageValue+"/"+100);
                            }
                            break;
                        }
                         // Any type other than raw score or percentage shows only a dash.
                         tvinfo.setText("-");
                    }
                    break;
                case 3:
                    tvName.setText(getString(R.string.lettergrade));
                    tvinfo.setText(getTextDesk(map.get("Letter_Value")));
                    break;
                case 4:
                    tvName.setText(getString(R.string.national_grade_score));
                    tvinfo.setText(getTextDesk(map.get("National_Grade_Score")));
                    break;
                case 5:
                    tvName.setText(R.string.subject);
                    tvinfo.setText(getTextDesk(map.get("subject")));
                    break;
                case 6:
                    tvName.setText(R.string.topic);
                    tvinfo.setText(getTextDesk(map.get("Topic_Strand")));
                    break;
                case 7:
                    tvName.setText(getString(R.string.category));
                    tvinfo.setText(getTextDesk(map.get("Category")));
                    break;
                case 8:
                    tvName.setText("Subject Category");
                    tvinfo.setText(getTextDesk(map.get("Subject_Category")));
                    break;
                case 9:
                    tvName.setText(getString(R.string.teacher));
                    tvinfo.setText(getTextDesk(map.get("Teacher_First_Name")) + " "
                            + getTextFromString(map.get("Teacher_Last_Name")));
                    break;
                case 10:
                    tvName.setText(getString(R.string.teacher_remarks));

                    // Non-blank "Comments" always win. Otherwise the remark depends on
                    // "Letter_Value": when its text is empty the national grade remark is shown,
                    // else the teacher remark.
                    if(!map.containsKey("Comments") || getTextFromString(
                            map.get("Comments")).trim().length() <= 0){
                        if(getText(map.get("Letter_Value")).length() <= 0){
                            tvinfo.setText(getTextDesk(map.get("National_Grade_Remark")));
                        }else{
                            tvinfo.setText(getTextDesk(map.get("Teacher_Remark")));
                        }
                    }else{
                        tvinfo.setText(getTextDesk(map.get("Comments")));
                    }

                    break;
                case 11:
                    tvName.setText(getString(R.string.date));
                    // The raw "Created_Datetime" string is passed to the shared Utils date
                    // formatter, not to getTextDesk.
                    tvinfo.setText(Utils.getFormatDateAPP(map.get("Created_Datetime")));
                    break;
            }

            llitemsrevenue.addView(vi);
        }

        v.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dismiss();
            }
        });

        // Checks the permission that matches "ui_type". Without it, the dialog stays open and a
        // toast is shown. With it, the dialog is dismissed and the edit fragment is handed to the
        // base class commit callback.
        v.findViewById(R.id.btneditgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(map.get("ui_type").equals("ncgraderecordingreview")){
                    if(pref.getPERMISSION_NURSERYCRECHEGRADERECORDINGEDIT()){
                        dismiss();
                        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager()
                                .beginTransaction();
                        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager()
                                .findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        Bundle bundle = new Bundle();
                        EditNCRecordingGradeFragment ef = EditNCRecordingGradeFragment.getInstance(bundle);
                        // The edit screen gets the record through its own static field, not
                        // through the empty bundle, so both screens share the same map object.
                        EditNCRecordingGradeFragment.hashMap = map;
                        mCommitCallback.onFragmentCommit(ef,true);
                    }
                    else {
                        Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                    }

                }else{
                    if(pref.getPERMISSION_EDITGRADE()){
                        dismiss();
                        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager()
                                .beginTransaction();
                        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager()
                                .findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        Bundle bundle = new Bundle();
                        EditGradeFragment ef = EditGradeFragment.getInstance(bundle);
                        EditGradeFragment.hashMap = map;
                        mCommitCallback.onFragmentCommit(ef,true);
                    }
                    else {
                        Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                    }
                }

            }
        });
    }

    /**
     * Returns "" for null, the literal text "null" in any case, or whitespace-only input. This
     * suits parts joined onto another value.
     */
    protected String getTextFromString(String strText){
        if(strText != null && !strText.equalsIgnoreCase("null") && strText.trim().length() != 0){
            return strText;
        }else{
            return "";
        }
    }

    @Override
    protected String getTextDesk(String strText) {
        if(strText != null && !strText.equalsIgnoreCase("null") && strText.trim().length() != 0){
            return strText;
        }else{
            return "-";
        }
    }

}
