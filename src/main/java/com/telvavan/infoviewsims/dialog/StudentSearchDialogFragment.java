/*
 * Lets the user filter the in-memory `Student.arrStudentlist` by name or by school-generated ID,
 * lists the matches, and returns the chosen student to the fragment that opened the dialog.
 * Tapping a search icon, or clearing one field, calls `findStudentName` or `findStudentID`, which
 * build a filtered list and hand it to `setData` to render. Each rendered row can expand to show
 * legal guardians through `setLGData`, read from a copy of `Student.mapLegalGuadians`. Tapping a
 * student's name packs its fields into an `Intent` and calls
 * `getTargetFragment().onActivityResult`, so the caller must set a target fragment before showing
 * the dialog.
 */
package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class StudentSearchDialogFragment extends BaseDialogFragment {

  private EditText etStudentID, etStudentName;
  String userschoolid;
  ListView listView;
  private LinearLayout llayout;
  private TextView tvTotalStudents;
  private UserPreference pref;
  /**
   * Copied when the fragment is constructed, so guardian entries added to
   * `Student.mapLegalGuadians` afterwards are not seen here; the inner lists are shared with the
   * original map, not copied.
   */
  private HashMap<String, ArrayList<HashMap<String, String>>> mapLegalGuadians = new HashMap<String, ArrayList<HashMap<String, String>>>(Student.mapLegalGuadians);

  public StudentSearchDialogFragment() {
  }

  public static StudentSearchDialogFragment newInstance() {
    StudentSearchDialogFragment frag = new StudentSearchDialogFragment();
    // A theme of 0 keeps the default dialog theme; only the title bar is removed.
    frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    return frag;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // `pref` is assigned here rather than in `onCreateView`; the phone-number tap handler in
    // `setLGData` reads it later to check the export permission.
    userschoolid = new UserPreference(getActivity()).getSchoolId();
    pref = new UserPreference(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.searchstudent_screen, container, false);
    // Walks every view under this container so that touching outside the text fields hides the
    // soft keyboard.
    setupUI(view.findViewById(R.id.hidekeyboardui));


    view.findViewById(R.id.imgstdnamesearch).setOnClickListener(mSearch);
    view.findViewById(R.id.imgstdidsearch).setOnClickListener(mSearch);
    llayout = (LinearLayout) view.findViewById(R.id.llayout);
    tvTotalStudents = (TextView) view.findViewById(R.id.tvtotal);
    etStudentID = (EditText) view.findViewById(R.id.studentid);
    etStudentName = (EditText) view.findViewById(R.id.studentname);
    tvTotalStudents = (TextView) view.findViewById(R.id.tvtotal);
    // Shows `Student.totalStudent` as it is when the view is created; the count does not follow
    // the filtered rows.
    tvTotalStudents.setText("Total Students: " + Student.totalStudent);
    etStudentID.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable arg0) {
        String text = arg0.toString().trim();
        // Typing does not filter the list; filtering runs only from the search icons. This watcher
        // acts only once the field becomes empty after trimming. If the name field still holds
        // text, the name filter is reapplied; otherwise `findStudentID("")` shows the full list.
        if (text.length() == 0) {

          if (etStudentName.getText().toString().length() > 0) {
            findStudentName(etStudentName.getText().toString());
          } else
            findStudentID("");
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
    // Mirrors the ID watcher: clearing the name field reapplies a non-empty ID filter, or
    // otherwise restores the full list.
    etStudentName.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable arg0) {
        String text = arg0.toString().trim();
        if (text.length() == 0) {

          if (etStudentID.getText().toString().length() > 0) {
            findStudentID(etStudentID.getText().toString());
          } else
            findStudentName("");
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    view.findViewById(R.id.fabrefresh).setVisibility(View.GONE);

    return view;
  }

  private View.OnClickListener mSearch = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Hides the keyboard before rebuilding the list, so the results are not covered by it.
      Utils.hideSoftKeyboard(getActivity(), v);
      switch (v.getId()) {

        case R.id.imgstdnamesearch:
          findStudentName(etStudentName.getText().toString());
          break;
        case R.id.imgstdidsearch:
          findStudentID(etStudentID.getText().toString());

          break;
      }
    }
  };

  /**
   * Matches a case-insensitive substring of "first middle last", joined by single spaces. For
   * example, "an" matches both "Jan Smith" and "Anna Brown". The emptiness test trims the filter,
   * but the match does not: " ann" with a leading space matches only where a name part starts with
   * "ann".
   */
  private void findStudentName(String filter) {
    ArrayList<Student> arrTemp = new ArrayList<Student>();
    if (getText(filter).trim().length() > 0) {
      for (Student student : Student.arrStudentlist) {
        String name = student.getFrist_Name() + " " + getText(student.getMiddle_Name()) + " " + student.getLast_Name();
        if (name.toLowerCase().contains(filter.toLowerCase())) {
          arrTemp.add(student);
        }
      }
    } else
      arrTemp = new ArrayList<Student>(Student.arrStudentlist);

    setData(arrTemp);
  }

  private void findStudentID(String filter) {
    ArrayList<Student> arrTemp = new ArrayList<Student>();
    if (getText(filter).trim().length() > 0) {
      for (Student student : Student.arrStudentlist) {
        // Case-insensitive substring match on the school-generated ID; for example, "12" matches
        // both "S1203" and "A0912".
        if (student.getSchoolGeneratedId().toLowerCase().contains(filter.toLowerCase())) {
          arrTemp.add(student);
        }
      }
    } else
      arrTemp = new ArrayList<Student>(Student.arrStudentlist);
    setData(arrTemp);
  }

  /**
   * Removes all existing rows and rebuilds one row per student. Each row's tag holds its index
   * into `arrStudentlist`, the filtered list passed in, which the click handlers read back.
   */
  private void setData(final ArrayList<Student> arrStudentlist) {
    llayout.removeAllViews();
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    for (int i = 0; i < arrStudentlist.size(); i++) {
      final View view = inflater.inflate(R.layout.rowstudentsearch, llayout, false);
      view.setTag(i);
      Student student = arrStudentlist.get(i);
      TextView tvstudentname = (TextView) view.findViewById(R.id.tvstudentname);
      TextView tvclassname = (TextView) view.findViewById(R.id.tvclassname);
      TextView tvid = (TextView) view.findViewById(R.id.tvid);

      final LinearLayout llDetail = (LinearLayout) view.findViewById(R.id.lldetail);
      final LinearLayout llLG = (LinearLayout) view.findViewById(R.id.llayout);
      final ImageView imgCollapse = (ImageView) view.findViewById(R.id.imgcollapse);

      String strName = student.getFrist_Name() + " " + getText(student.getMiddle_Name()) + " " + student.getLast_Name();
      tvstudentname.setText(getTextDesk(strName));
      tvclassname.setText(student.getClassroom_Name());
      tvid.setText(getTextDesk(student.getSchoolGeneratedId()));

      imgCollapse.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Guardian rows are inflated only when a row expands and are removed when it collapses,
          // so the guardian list is re-read on each expand.
          if (llDetail.getVisibility() == View.GONE) {
            // The tag indexes the filtered list captured by this call, not the full student list.
            int position = (int) view.getTag();
            Student student = arrStudentlist.get(position);
            setLGData(student.getStudent_Identifier(), llLG);
            Utils.animateViewDown(llDetail);
            imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
          } else {
            Utils.animateViewUp(llDetail);
            imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
            llLG.removeAllViews();
          }
        }
      });
      tvstudentname.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View mView) {
          Utils.hideSoftKeyboard(getActivity(), mView);
          int position = (int) view.getTag();
          Intent intent = new Intent();
          // The student identifier must be a decimal integer string; any other value makes
          // `Integer.parseInt` throw `NumberFormatException`.
          intent.putExtra("studentid", Integer.parseInt(arrStudentlist.get(position).getStudent_Identifier()));
          // `studentname` holds only first and last name; the middle name is sent separately as
          // `mname`.
          intent.putExtra("studentname", arrStudentlist.get(position).getFrist_Name() + " " + arrStudentlist.get(position).getLast_Name());
          intent.putExtra("dob", arrStudentlist.get(position).getDate_Of_Birth());
          intent.putExtra("email", arrStudentlist.get(position).getEmailaddress());
          intent.putExtra("firstname", arrStudentlist.get(position).getFrist_Name());
          intent.putExtra("lastname", arrStudentlist.get(position).getLast_Name());
          intent.putExtra("mname", arrStudentlist.get(position).getMiddle_Name());
          intent.putExtra("gender", arrStudentlist.get(position).getGender());
          intent.putExtra("classname", arrStudentlist.get(position).getClassroom_Name());
          intent.putExtra("Sport_Interest", arrStudentlist.get(position).getSportInterest());
          intent.putExtra("Music_Interest", arrStudentlist.get(position).getMusicInterest());
          intent.putExtra("Other_Interest_1", arrStudentlist.get(position).getOtherInterest1());
          intent.putExtra("Other_Interest_2", arrStudentlist.get(position).getOtherInterest2());
          intent.putExtra("Health_Needs", arrStudentlist.get(position).getHealthNeeds());
          intent.putExtra("Health_Needs_Detail", arrStudentlist.get(position).getHealthNeedsDetail());
          intent.putExtra("Student_Image", arrStudentlist.get(position).getStudentImage());
          intent.putExtra("Legal_Guardian_Identifier", arrStudentlist.get(position).getLegal_Guardian_Identifier());
          intent.putExtra("classid", arrStudentlist.get(position).getClassroom_Identifier());


          // Calls the target fragment's `onActivityResult` directly with request code 1 and
          // `RESULT_OK`, then closes the dialog.
          getTargetFragment().onActivityResult(1, Activity.RESULT_OK, intent);
          StudentSearchDialogFragment.this.dismiss();
        }
      });
      llayout.addView(view);
    }
  }


  /**
   * Looks up the guardian list by student identifier. A student without an entry gives a null
   * list, and `list.size()` then throws `NullPointerException`.
   */
  private void setLGData(String studentid, LinearLayout linearlayout) {

    linearlayout.removeAllViews();
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    final ArrayList<HashMap<String, String>> list = mapLegalGuadians.get(studentid);

    for (int i = 0; i < list.size(); i++) {
      final View view = inflater.inflate(R.layout.searchlistview, linearlayout, false);
      // The tag stores the index into `list` so the phone tap handler can find its guardian map.
      view.setTag(i);

      HashMap<String, String> map = list.get(i);
      TextView tvstudentname = (TextView) view.findViewById(R.id.tvstudentname);
      TextView tvphonenumber = (TextView) view.findViewById(R.id.tvphonenumber);
      TextView tvemailaddress = (TextView) view.findViewById(R.id.tvemailaddress);

      String strName = map.get("Legal_Guardian_First_Name") + " " + getText(map.get("Legal_Guardian_Middle_Name")) + " " + map.get("Legal_Guardian_Last_Name");
      tvstudentname.setText(strName);
      tvphonenumber.setText(map.get("Legal_Guardian_Mobile_Phone_Number_1"));
      tvemailaddress.setText(map.get("Legal_Guardian_Email_Address_1"));

      // Colors and underlines the phone number so it looks like a link; tapping it opens the call
      // dialog.
      tvphonenumber.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
      tvphonenumber.setPaintFlags(tvphonenumber.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

      tvphonenumber.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Without the export-data permission a phone tap does nothing.
          if (pref.getPERMISSION_EXPORTDATA()) {
            int position = (int) view.getTag();
            HashMap<String, String> map = list.get(position);

            // Tells `EmailCall`, through the `Email_Call_Type` key, to act as a call and passes
            // the guardian's first mobile number.
            HashMap<String, String> emailmap = new HashMap<>();
            emailmap.put("Email_Call_Type", "Call");
            emailmap.put("Phone", map.get("Legal_Guardian_Mobile_Phone_Number_1"));

            Bundle bundle = new Bundle();
            bundle.putSerializable("Email_Call", emailmap);

            // Assumes the host is `MainActivity`; any other host makes this cast throw
            // `ClassCastException`.
            FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
            // Any fragment already tagged "dialog" is removed first, so only one such dialog is
            // shown. The transaction is added to the back stack so Back undoes it.
            Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null)
              ft.remove(prev);
            ft.addToBackStack(null);

            DialogFragment newFragment = EmailCall.newInstance();
            newFragment.setArguments(bundle);
            newFragment.show(ft, "dialog");


          }
        }
      });

      linearlayout.addView(view);
    }
  }

  /**
   * Recursively attaches a touch listener to every view except `EditText`, so touching anything
   * but a text field hides the keyboard.
   */
  public void setupUI(View view) {
    if (!(view instanceof EditText)) {
      view.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          Constant.hideSoftKeyboard(getActivity());
          // Returning false leaves the touch unconsumed, so buttons and rows still get their own
          // clicks.
          return false;
        }
      });
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View innerView = ((ViewGroup) view).getChildAt(i);
        setupUI(innerView);
      }
    }
  }

}
