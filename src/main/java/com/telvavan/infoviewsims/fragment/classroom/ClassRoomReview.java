/*
 * Shows the loaded classrooms as a list of rows with name, grade level and grading scale type,
 * plus a total count. Tapping a column header sorts the rows by that field and rebuilds them.
 * Tapping a row opens the update screen for that classroom when the user has permission. An export
 * button, shown only with the export permission, asks for a receiver email and passes the current
 * row order to exportData.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ClassRoomReview extends BaseFragment {
    private LinearLayout layoutClassRoom;
    /**
     * The initial empty list is replaced in onCreateView by a reference to
     * ClassRoom.listOfClassroom. Sorting therefore reorders that same list object in place.
     */
    private List<HashMap<String, String>> listofClass = new ArrayList();
    private TextView tvTotal;
    private UserPreference userprefences;

    public static ClassRoomReview newInstance(Bundle args) {
        ClassRoomReview classroomreviewFrag = new ClassRoomReview();
        classroomreviewFrag.setArguments(args);
        return classroomreviewFrag;
    }

    /**
     * Runs after onCreateView, so the list and the row container already exist. The first sort is
     * by classroom name, with asc_desc at its starting value of true.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.classroomreview));
        sortData("Classroom_Name");
        setClassRoom();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.classroomreview, container, false);
        // userprefences must be set before initUI, which reads the export permission to decide
        // whether the export button is visible.
        this.userprefences = new UserPreference(getActivity());
        this.listofClass = ClassRoom.listOfClassroom;
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        this.layoutClassRoom = (LinearLayout) view.findViewById(R.id.layoutforclassroom);
        this.tvTotal = (TextView) view.findViewById(R.id.tvtotalclass);
        view.findViewById(R.id.tvclassroom).setOnClickListener(this.sortListner);
        view.findViewById(R.id.tvgradelevel).setOnClickListener(this.sortListner);
        view.findViewById(R.id.tvgradescale).setOnClickListener(this.sortListner);
        view.findViewById(R.id.btnexport).setVisibility(this.userprefences.getPERMISSION_CLASSROOMREVIEWEXPORT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The export permission is checked again on click. Without it, the toast is shown
                // and no dialog opens.
                if (ClassRoomReview.this.userprefences.getPERMISSION_CLASSROOMREVIEWEXPORT()) {
                    final Dialog dialog = new Dialog(ClassRoomReview.this.getActivity());
                    // The feature has to be requested before setContentView.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    ((Button) dialog.findViewById(R.id.btntitle)).setText(ClassRoomReview.this.getString(R.string.enter_email));
                    final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The email text is passed exactly as typed, together with the saved
                            // preferences and the screen title. The dialog is closed right after
                            // the call.
                            ClassRoomReview.this.exportData(ClassRoomReview.this.userprefences, ClassRoomReview.this.getString(R.string.classroomreview), edtReceiverEmail.getText().toString());
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // Set after show() so the size applies to the window being shown.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    return;
                }
                Utils.showToast(ClassRoomReview.this.getActivity(), ClassRoomReview.this.getString(R.string.permissionmsg));
            }
        });
    }

    /**
     * Clears the row container and rebuilds it from listofClass in its current order. Every sort
     * calls this again, so the rows always match the list.
     */
    private void setClassRoom() {
        this.layoutClassRoom.removeAllViews();
        // listOfExport gets a new copy of the list in its current sorted order, so an export sends
        // rows in the order shown on screen.
        this.listOfExport = new ArrayList(this.listofClass);
        // With an empty list, the rows are cleared but the total text is not set, so no count is
        // shown.
        if (this.listofClass.size() > 0) {
            TextView textView = this.tvTotal;
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.total));
            sb.append(": ");
            sb.append(this.listofClass.size());
            textView.setText(sb.toString());
            // Without an attached activity, the total is still set but no rows are inflated.
            if (getActivity() != null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                for (int i = 0; i < this.listofClass.size(); i++) {
                    HashMap<String, String> mapdata = this.listofClass.get(i);
                    View layout = layoutInflater.inflate(R.layout.rowclassroomreview, this.layoutClassRoom, false);
                    TextView tvClassroom = (TextView) layout.findViewById(R.id.tvclassroom);
                    TextView tvGradelevel = (TextView) layout.findViewById(R.id.tvgradelevel);
                    TextView tvGradeScaletype = (TextView) layout.findViewById(R.id.tvgradescaletype);
                    tvClassroom.setText(getTextDesk(mapdata.get("Classroom_Name")));
                    tvGradelevel.setText(getTextDesk(mapdata.get("Grade_Level")));
                    tvGradeScaletype.setText(getTextDesk(mapdata.get("Grading_Scale_Type")));
                    // The tag stores the row's index in listofClass. Rows are rebuilt after every
                    // sort, so the index still points to the right map when the row is clicked.
                    layout.setTag(Integer.valueOf(i));
                    layout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            int position = ((Integer) v.getTag()).intValue();
                            HashMap<String, String> mapdata = ClassRoomReview.this.listofClass.get(position);
                            if (ClassRoomReview.this.userprefences.getPERMISSION_UPDATECLASSROOM()) {
                                UpdateClassroomFragment updateFrag = new UpdateClassroomFragment();
                                // The selected classroom's map is handed over through a static
                                // field on UpdateClassroomFragment before the commit, not through
                                // arguments.
                                UpdateClassroomFragment.hashmap = mapdata;
                                ClassRoomReview.this.mCommitCallback.onFragmentCommit(updateFrag, true);
                                return;
                            }
                            Utils.showToast(ClassRoomReview.this.getActivity(), ClassRoomReview.this.getString(R.string.permissionmsg));
                        }
                    });
                    this.layoutClassRoom.addView(layout);
                }
            }
        }
    }

    /**
     * One direction flag is shared by all three columns. It starts as true, and each header click
     * flips it before sorting. For example, clicking the name header and then the grade header
     * sorts by name with false and then by grade with true.
     */
    private boolean asc_desc = true;
    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks on an empty list are ignored, so the direction flag does not flip.
            if (listofClass.size() > 0) {
                asc_desc = !asc_desc;
                switch (v.getId()) {
                    case R.id.tvclassroom:
                        sortData("Classroom_Name");
                        break;
                    case R.id.tvgradelevel:
                        sortData("Grade_Level");
                        break;
                    case R.id.tvgradescale:
                        sortData("Grading_Scale_Type");
                        break;
                }
                setClassRoom();
            }
        }
    };

    /**
     * Sorts listofClass in place by the given map key, comparing values through Utils.sortString
     * with the current asc_desc flag.
     */
    private void sortData(final String strField) {
        Collections.sort(this.listofClass, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return Utils.sortString(lhs.get(strField), rhs.get(strField), asc_desc);
            }
        });
    }
}
