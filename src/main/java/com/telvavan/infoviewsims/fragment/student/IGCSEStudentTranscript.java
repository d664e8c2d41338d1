/*
 * Builds an IGCSE transcript for one student across several classrooms and posts it to the server.
 * On creation it narrows the shared classroom list to the student's branch, loads courses from the
 * preference cache and fetches the student's final report line items. Picking a classroom fetches
 * that classroom's grade bands, then fills one editable row per course with term letter grades,
 * and calYearGrade turns the three terms into a year grade and credit. Next and Back save each
 * classroom's rows in mapTranscript and walk an ordered list of visited classrooms with a cursor.
 * Submit saves the shown rows, and sendData posts every saved classroom in one request.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IGCSEStudentTranscript extends BaseFragment {

    /**
     * Variables
     */
    private UserPreference pref;
    /**
     * Courses read from the cached course list and sorted by Name in setCourse. A row spinner's
     * selected position is used directly as an index into this list, so its order must stay the
     * same as listCourseName.
     */
    private ArrayList<HashMap<String, String>> listOfCourse = new ArrayList<>();
    /**
     * Rows of the classroom being edited. Entry i belongs to llayout child i, and each row view's
     * tag holds that index, so adding or removing rows must keep the list and the layout in step.
     * Next, Back and Submit rebuild it from the row views before saving.
     */
    private ArrayList<HashMap<String, String>> currentList = new ArrayList<>();
    private EditText edtSchoolYear;
    /**
     * Course names in the same order as listOfCourse; every row spinner uses this list as its
     * adapter.
     */
    private List<String> listCourseName = new ArrayList<>();
    /**
     * Classroom picker. Its current text, looked up in listClassroom, gives the position that keys
     * mapTranscript and listOfSelectedClass; text that is not an exact listed name gives -1.
     */
    private AutoCompleteTextView spnClassroom;
    /**
     * Holds one inflated row view per entry of currentList.
     */
    private LinearLayout llayout;
    /**
     * Copy of ClassRoom.listOfClassroom filtered to the student's branch in onCreateView. Its
     * positions match listClassroom, and sendData reads classrooms back by those positions.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom;
    /**
     * Classroom names in the order of listOfClassroom, filled by setClassroom.
     */
    private List<String> listClassroom = new ArrayList<>();
    /**
     * Grade bands of the classroom fetched last. The row text watchers and the three-argument
     * calYearGrade read it, and getGradePointAverage clears it as soon as a new fetch starts.
     */
    private ArrayList<HashMap<String, String>> listOfGradePointAverage = new ArrayList<>();
    /**
     * Line items fetched by getData, grouped by Classroom_Identifier; used to fill rows the first
     * time a classroom is picked without Back or Next.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> mapLineItems = new HashMap<>();
    /**
     * Saved rows per classroom, keyed by the classroom's position in listClassroom as a string,
     * for example "3", not by Classroom_Identifier. sendData posts one classroom object per key.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> mapTranscript = new HashMap<>();
    /**
     * Grade bands per Classroom_Identifier, as last fetched for that classroom.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> mapGradePointAverage = new HashMap<>();
    /**
     * Visited classrooms in Back/Next order; each entry is a position key of mapTranscript, and a
     * key can appear in more than one slot. On Next, a key displaced from its slot loses its saved
     * transcript when no other slot still holds it.
     */
    private List<String> listOfSelectedClass = new ArrayList<>();
    private String strStudentName = "";
    private String strStudentID = "";
    private String branchID = "";
    /**
     * True while the next classroom pick should redraw rows from currentList, which Next or Back
     * has just loaded from mapTranscript, instead of from fetched line items. setData and
     * setFirstTimeClassSelectedData set it back to false.
     */
    private boolean isBackNext = false;
    /**
     * Cursor into listOfSelectedClass. It ranges from 0 to the list size; a value equal to the
     * size stands for a new slot after the last saved classroom.
     */
    private int backNextPosition = 0;
    private TextView tvTranscriptStudent;
    /**
     * Classroom strings from resources; the first one is the toast shown whenever no listed
     * classroom is chosen.
     */
    private String[] strClass;

    /**
     * Creates the fragment with extras as its arguments; onCreateView reads StudentName, StudentID
     * and BranchID from them.
     */
    public static IGCSEStudentTranscript newInstance(Bundle extras) {
        IGCSEStudentTranscript fragment = new IGCSEStudentTranscript();
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Inflates the transcript layout, restricts classrooms to the student's branch, binds the
     * views, then starts the report fetch and loads the courses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.generate_igcse_transcript, container, false);

        pref = new UserPreference(getActivity());
        // A new list is made so the removals below leave ClassRoom.listOfClassroom itself
        // unchanged; the classroom maps inside are shared.
        listOfClassroom = new ArrayList<>(ClassRoom.listOfClassroom);

        Bundle bundle = getArguments();
        // Bundle.getString gives null for a missing key, which the checks further down allow for.
        if (bundle != null) {
            strStudentName = bundle.getString("StudentName");
            strStudentID = bundle.getString("StudentID");
            branchID = bundle.getString("BranchID");
        }

        // With a non-blank branch ID, classrooms of other branches are removed in place. i is
        // stepped back after each removal because the next element shifts into slot i; for
        // branches [x, y, x] and branch x, removing index 1 moves the last x to index 1, which is
        // then checked. A null or blank branch keeps every classroom.
        if (branchID != null && branchID.trim().length() > 0) {
            for (int i = 0; i < listOfClassroom.size(); i++) {
                HashMap<String, String> map = listOfClassroom.get(i);
                if (!branchID.equalsIgnoreCase(map.get("Branch_Identifier"))) {
                    listOfClassroom.remove(i);
                    i--;
                }
            }
        }

        // initUI must run first, since it assigns tvTranscriptStudent and the row container used
        // later.
        initUI(view);
        setTitle(getString(R.string.igcse_student_transcript));
        if (strStudentID != null) {
            // The report fetch is asynchronous; its line items land in mapLineItems and are read
            // only when a classroom is later picked.
            getData(strStudentID);
        }
        if (strStudentName != null) {
            tvTranscriptStudent.setText(strStudentName);
        }
        // Courses come synchronously from the preference cache, so listOfCourse and listCourseName
        // are filled before this method returns.
        getCourse();

        return view;
    }

    /**
     * Binds the header views, sets up the classroom picker and wires the Next, Back, Add and
     * Submit buttons. The classroom list is bound only when the branch filter left at least one
     * classroom.
     */
    private void initUI(final View v) {
        spnClassroom = (AutoCompleteTextView) v.findViewById(R.id.sptranscriptclass);
        edtSchoolYear = (EditText) v.findViewById(R.id.edtschoolyear);
        tvTranscriptStudent = (TextView) v.findViewById(R.id.tvtranscriptclass);
        llayout = (LinearLayout) v.findViewById(R.id.llayout);
        strClass = getResources().getStringArray(R.array.classroom);
        ImageView imgClassroom = (ImageView) v.findViewById(R.id.imgtranscriptclassroom);
        setDropdownFilter(spnClassroom, imgClassroom, listClassroom);
        if (listOfClassroom.size() > 0) {
            setClassroom();
        }

        v.findViewById(R.id.btnnext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next requires the picker text to be an exact listed classroom name; its
                // position, as a string, becomes the key under which the rows are saved.
                if (listClassroom.indexOf(spnClassroom.getText().toString()) > -1) {
                    String classRoomIndex = String.valueOf(listClassroom.indexOf(spnClassroom.getText().toString()));
                    if (edtSchoolYear.getText().toString().trim().length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.school_year));
                    } else {
                        // The first pass only checks that every row has three term grades, a year
                        // grade and a credit; one incomplete row stops Next with a toast before
                        // anything is saved.
                        for (int i = 0; i < llayout.getChildCount(); i++) {
                            View view1 = llayout.getChildAt(i);
                            TextView tvyear = (TextView) view1.findViewById(R.id.tvyear);
                            TextView tvcredit = (TextView) view1.findViewById(R.id.tvcredit);
                            EditText edtterm1 = (EditText) view1.findViewById(R.id.edtterm1);
                            EditText edtterm2 = (EditText) view1.findViewById(R.id.edtterm2);
                            EditText edtterm3 = (EditText) view1.findViewById(R.id.edtterm3);
                            String term1 = edtterm1.getText().toString();
                            String term2 = edtterm2.getText().toString();
                            String term3 = edtterm3.getText().toString();
                            String year = tvyear.getText().toString();
                            String credit = tvcredit.getText().toString();

                            if (getText(term1).trim().length() == 0 || getText(term2).trim().length() == 0 || getText(term3).trim().length() == 0 || getText(year).trim().length() == 0 || getText(credit).trim().length() == 0) {
                                Utils.showToast(getActivity(), getString(R.string.enter_allsubjects));
                                return;
                            }
                        }
                        // The second pass rebuilds currentList from the row views. The spinner
                        // position indexes listOfCourse directly, which holds because the spinner
                        // adapter is listCourseName in the same order. Every row gets the one
                        // school year typed above.
                        currentList.clear();
                        for (int i = 0; i < llayout.getChildCount(); i++) {
                            View view1 = llayout.getChildAt(i);
                            Spinner spsub = (Spinner) view1.findViewById(R.id.spsubject);
                            TextView tvyear = (TextView) view1.findViewById(R.id.tvyear);
                            TextView tvcredit = (TextView) view1.findViewById(R.id.tvcredit);
                            EditText edtterm1 = (EditText) view1.findViewById(R.id.edtterm1);
                            EditText edtterm2 = (EditText) view1.findViewById(R.id.edtterm2);
                            EditText edtterm3 = (EditText) view1.findViewById(R.id.edtterm3);

                            HashMap<String, String> map = new HashMap<>();
                            map.put("Course_Identifier", listOfCourse.get(spsub.getSelectedItemPosition()).get("Course_Identifier"));
                            map.put("Course_Name", listOfCourse.get(spsub.getSelectedItemPosition()).get("Name"));
                            map.put("Year", tvyear.getText().toString());
                            map.put("Credit", tvcredit.getText().toString());
                            map.put("Term_1_Grade", edtterm1.getText().toString());
                            map.put("Term_2_Grade", edtterm2.getText().toString());
                            map.put("Term_3_Grade", edtterm3.getText().toString());
                            map.put("School_Year", edtSchoolYear.getText().toString().trim());

                            currentList.add(i, map);
                        }

                        // Cursor on the first slot. The rows are copied into a new list, so later
                        // changes to currentList do not reach the saved transcript.
                        if (backNextPosition == 0) {
                            ArrayList<HashMap<String, String>> listOfTranscript = new ArrayList<>();
                            for (HashMap<String, String> map : currentList) {
                                listOfTranscript.add(map);
                            }
                            mapTranscript.put(classRoomIndex, listOfTranscript);
                            // An existing slot 0 is replaced. With a second slot saved, its rows
                            // are loaded into currentList and its name is put in the picker;
                            // otherwise the picker is cleared for a new classroom. The cursor then
                            // moves to 1.
                            if (listOfSelectedClass.size() > 0) {
                                listOfSelectedClass.set(0, classRoomIndex);
                                if (listOfSelectedClass.size() == 1) {
                                    spnClassroom.setText("");
                                } else {
                                    isBackNext = true;
                                    // isBackNext tells the picker's item handler to redraw from
                                    // this loaded list rather than from fetched line items.
                                    currentList = new ArrayList<>(mapTranscript.get(listOfSelectedClass.get(1)));
                                    spnClassroom.setText(listClassroom.get(Integer.valueOf(listOfSelectedClass.get(1))));
                                }
                            } else {
                                listOfSelectedClass.add(0, classRoomIndex);
                                spnClassroom.setText("");
                            }
                            backNextPosition = 1;
                            // Logs the saved map, the slot list and the cursor at error level
                            // after this move.
                            Log.e("mapNext0", mapTranscript.toString());
                            Log.e("listNext0", listOfSelectedClass.toString());
                            Log.e("backNextPosition", String.valueOf(backNextPosition));
                        } else if (backNextPosition == 1 && listOfSelectedClass.size() == 1) {
                            listOfSelectedClass.add(backNextPosition, classRoomIndex);
                            ArrayList<HashMap<String, String>> listOfTranscript = new ArrayList<>();
                            for (HashMap<String, String> map : currentList) {
                                listOfTranscript.add(map);
                            }
                            mapTranscript.put(classRoomIndex, listOfTranscript);
                            spnClassroom.setText("");
                            backNextPosition++;
                            Log.e("mapNext1", mapTranscript.toString());
                            Log.e("listNext1", listOfSelectedClass.toString());
                            Log.e("backNextPosition", String.valueOf(backNextPosition));
                        } else {
                            ArrayList<HashMap<String, String>> listOfTranscript = new ArrayList<>();
                            for (HashMap<String, String> map : currentList) {
                                listOfTranscript.add(map);
                            }
                            mapTranscript.put(classRoomIndex, listOfTranscript);
                            // With the cursor on a stored slot, that slot is overwritten, and the
                            // classroom it held loses its transcript unless another slot still
                            // names it. Example: slots ["3","5","3"], cursor 2, new classroom "7":
                            // slot 2 becomes "7" and "3" keeps its rows because slot 0 still uses
                            // it.
                            if (backNextPosition < listOfSelectedClass.size()) {
                                String previousIndex = listOfSelectedClass.set(backNextPosition, classRoomIndex);
                                if (!listOfSelectedClass.contains(previousIndex)) {
                                    mapTranscript.remove(previousIndex);
                                }
                            }
                            // If a later slot exists, its saved rows are loaded and its name
                            // shown, as in the first branch, and the cursor advances onto it.
                            if ((backNextPosition + 1) < listOfSelectedClass.size()) {
                                isBackNext = true;
                                currentList = new ArrayList<>(mapTranscript.get(listOfSelectedClass.get(backNextPosition + 1)));
                                spnClassroom.setText(listClassroom.get(Integer.valueOf(listOfSelectedClass.get(backNextPosition + 1))));
                                backNextPosition++;
                            } else {
                                // Cursor exactly at the end means this classroom is new and is
                                // appended. Otherwise the cursor is on the last stored slot, whose
                                // classroom and transcript were just updated.
                                if (backNextPosition == listOfSelectedClass.size()) {
                                    listOfSelectedClass.add(backNextPosition, classRoomIndex);
                                    spnClassroom.setText("");
                                    backNextPosition++;
                                } else {
                                    // The cursor moves to one past the end, so the following Next
                                    // appends a new slot.
                                    spnClassroom.setText("");
                                    backNextPosition++;
                                }
                            }
                            Log.e("mapNext2", mapTranscript.toString());
                            Log.e("listNext2", listOfSelectedClass.toString());
                            Log.e("backNextPosition", String.valueOf(backNextPosition));
                        }
                    }
                } else {
                    // Shown when the picker text is not a listed classroom.
                    Utils.showToast(getActivity(), strClass[0]);
                }
            }
        });
        v.findViewById(R.id.btnback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is allowed with a listed classroom in the picker or with any saved slot,
                // but only from cursor 1 onward; at 0 a first-record toast is shown.
                // classRoomIndex is "-1" when the picker text is not a listed name.
                if (listClassroom.indexOf(spnClassroom.getText().toString()) > -1 || listOfSelectedClass.size() > 0) {
                    if (backNextPosition > 0) {
                        final String classRoomIndex = String.valueOf(listClassroom.indexOf(spnClassroom.getText().toString()));
                        // The school year is demanded only when there is a listed classroom whose
                        // rows will be saved.
                        if (edtSchoolYear.getText().toString().trim().length() == 0 && listClassroom.indexOf(spnClassroom.getText().toString()) > -1) {
                            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.school_year));
                        } else {
                            // With a listed classroom the rows are checked and rebuilt as on Next,
                            // then saved in the slot at the cursor, appended when the cursor is
                            // one past the end.
                            if (listClassroom.indexOf(spnClassroom.getText().toString()) > -1) {
                                for (int i = 0; i < llayout.getChildCount(); i++) {
                                    View view1 = llayout.getChildAt(i);

                                    TextView tvyear = (TextView) view1.findViewById(R.id.tvyear);
                                    TextView tvcredit = (TextView) view1.findViewById(R.id.tvcredit);
                                    EditText edtterm1 = (EditText) view1.findViewById(R.id.edtterm1);
                                    EditText edtterm2 = (EditText) view1.findViewById(R.id.edtterm2);
                                    EditText edtterm3 = (EditText) view1.findViewById(R.id.edtterm3);
                                    String term1 = edtterm1.getText().toString();
                                    String term2 = edtterm2.getText().toString();
                                    String term3 = edtterm3.getText().toString();
                                    String year = tvyear.getText().toString();
                                    String credit = tvcredit.getText().toString();

                                    if (getText(term1).trim().length() == 0 || getText(term2).trim().length() == 0 || getText(term3).trim().length() == 0 || getText(year).trim().length() == 0 || getText(credit).trim().length() == 0) {
                                        Utils.showToast(getActivity(), getString(R.string.enter_allsubjects));
                                        return;
                                    }
                                }
                                currentList.clear();
                                for (int i = 0; i < llayout.getChildCount(); i++) {
                                    View view1 = llayout.getChildAt(i);
                                    Spinner spsub = (Spinner) view1.findViewById(R.id.spsubject);
                                    TextView tvyear = (TextView) view1.findViewById(R.id.tvyear);
                                    TextView tvcredit = (TextView) view1.findViewById(R.id.tvcredit);
                                    EditText edtterm1 = (EditText) view1.findViewById(R.id.edtterm1);
                                    EditText edtterm2 = (EditText) view1.findViewById(R.id.edtterm2);
                                    EditText edtterm3 = (EditText) view1.findViewById(R.id.edtterm3);

                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("Course_Identifier", listOfCourse.get(spsub.getSelectedItemPosition()).get("Course_Identifier"));
                                    map.put("Course_Name", listOfCourse.get(spsub.getSelectedItemPosition()).get("Name"));
                                    map.put("Year", tvyear.getText().toString());
                                    map.put("Credit", tvcredit.getText().toString());
                                    map.put("Term_1_Grade", edtterm1.getText().toString());
                                    map.put("Term_2_Grade", edtterm2.getText().toString());
                                    map.put("Term_3_Grade", edtterm3.getText().toString());
                                    map.put("School_Year", edtSchoolYear.getText().toString().trim());

                                    currentList.add(i, map);
                                }

                                isBackNext = true;
                                if (listOfSelectedClass.size() == backNextPosition) {
                                    listOfSelectedClass.add(backNextPosition, classRoomIndex);
                                } else {
                                    listOfSelectedClass.set(backNextPosition, classRoomIndex);
                                }
                                // The rebuilt list itself is stored, and currentList is then
                                // pointed at a new copy of the previous slot's rows, so the stored
                                // list is not edited further. The cursor steps back one slot.
                                mapTranscript.put(classRoomIndex, currentList);
                                currentList = new ArrayList<>(mapTranscript.get(listOfSelectedClass.get(backNextPosition - 1)));
                                spnClassroom.setText(listClassroom.get(Integer.valueOf(listOfSelectedClass.get(backNextPosition - 1))));
                                backNextPosition--;
                                Log.e("mapBack1", mapTranscript.toString());
                                Log.e("listBack1", listOfSelectedClass.toString());
                                Log.e("backNextPosition", String.valueOf(backNextPosition));
                            } else {
                                isBackNext = true;
                                Log.e("mapBack2", mapTranscript.toString());
                                Log.e("listBack2", listOfSelectedClass.toString());
                                currentList = new ArrayList<>(mapTranscript.get(listOfSelectedClass.get(backNextPosition - 1)));
                                spnClassroom.setText(listClassroom.get(Integer.valueOf(listOfSelectedClass.get(backNextPosition - 1))));
                                backNextPosition--;
                                Log.e("backNextPosition", String.valueOf(backNextPosition));
                            }
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.first_record));
                    }
                } else {
                    Utils.showToast(getActivity(), strClass[0]);
                }
            }
        });
        v.findViewById(R.id.btnadd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Add appends a blank row for the first course in sorted order, with empty
                // Term_Number and School_Year; listOfCourse must not be empty here. setData(1)
                // copies the on-screen values of the existing rows into their maps before
                // rebuilding, so typed grades are kept.
                if (listClassroom.indexOf(spnClassroom.getText().toString()) > -1) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Course_Identifier", listOfCourse.get(0).get("Course_Identifier"));
                    map.put("Course_Name", listOfCourse.get(0).get("Name"));
                    map.put("Term_Number", "");
                    map.put("School_Year", "");
                    currentList.add(currentList.size(), map);
                    setData(1);
                } else {
                    Utils.showToast(getActivity(), strClass[0]);
                }
            }
        });
        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submit is allowed with a listed classroom or at least one saved slot. The row
                // checks run on whatever rows are shown, even when the picker text matches no
                // classroom.
                if (listClassroom.indexOf(spnClassroom.getText().toString()) > -1 || listOfSelectedClass.size() > 0) {
                    final String classRoomIndex = String.valueOf(listClassroom.indexOf(spnClassroom.getText().toString()));

                    if (edtSchoolYear.getText().toString().trim().length() == 0 && listClassroom.indexOf(spnClassroom.getText().toString()) > -1) {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.school_year));
                    } else {
                        for (int i = 0; i < llayout.getChildCount(); i++) {
                            View view1 = llayout.getChildAt(i);

                            TextView tvyear = (TextView) view1.findViewById(R.id.tvyear);
                            TextView tvcredit = (TextView) view1.findViewById(R.id.tvcredit);
                            EditText edtterm1 = (EditText) view1.findViewById(R.id.edtterm1);
                            EditText edtterm2 = (EditText) view1.findViewById(R.id.edtterm2);
                            EditText edtterm3 = (EditText) view1.findViewById(R.id.edtterm3);
                            String term1 = edtterm1.getText().toString();
                            String term2 = edtterm2.getText().toString();
                            String term3 = edtterm3.getText().toString();
                            String year = tvyear.getText().toString();
                            String credit = tvcredit.getText().toString();

                            if (getText(term1).trim().length() == 0 || getText(term2).trim().length() == 0 || getText(term3).trim().length() == 0 || getText(year).trim().length() == 0 || getText(credit).trim().length() == 0) {
                                Utils.showToast(getActivity(), getString(R.string.enter_allsubjects));
                                return;
                            }
                        }
                        // The shown rows are rebuilt as on Next but saved only when the picker
                        // names a listed classroom; sendData then posts everything in
                        // mapTranscript.
                        currentList.clear();
                        for (int i = 0; i < llayout.getChildCount(); i++) {
                            View view1 = llayout.getChildAt(i);
                            Spinner spsub = (Spinner) view1.findViewById(R.id.spsubject);
                            TextView tvyear = (TextView) view1.findViewById(R.id.tvyear);
                            TextView tvcredit = (TextView) view1.findViewById(R.id.tvcredit);
                            EditText edtterm1 = (EditText) view1.findViewById(R.id.edtterm1);
                            EditText edtterm2 = (EditText) view1.findViewById(R.id.edtterm2);
                            EditText edtterm3 = (EditText) view1.findViewById(R.id.edtterm3);

                            HashMap<String, String> map = new HashMap<>();
                            map.put("Course_Identifier", listOfCourse.get(spsub.getSelectedItemPosition()).get("Course_Identifier"));
                            map.put("Course_Name", listOfCourse.get(spsub.getSelectedItemPosition()).get("Name"));
                            map.put("Year", tvyear.getText().toString());
                            map.put("Credit", tvcredit.getText().toString());
                            map.put("Term_1_Grade", edtterm1.getText().toString());
                            map.put("Term_2_Grade", edtterm2.getText().toString());
                            map.put("Term_3_Grade", edtterm3.getText().toString());
                            map.put("School_Year", edtSchoolYear.getText().toString().trim());

                            currentList.add(i, map);
                        }
                        if (listClassroom.indexOf(spnClassroom.getText().toString()) > -1) {
                            mapTranscript.put(classRoomIndex, currentList);
                        }
                        sendData();
                    }
                } else {
                    Utils.showToast(getActivity(), strClass[0]);
                }
            }
        });

    }

    /**
     * Cache,request data, bind data to the view
     */
    private void setClassroom() {
        // Rebuilds listClassroom from listOfClassroom, so position p in the picker list is
        // position p in listOfClassroom. The adapter gets its own copy of the names.
        listClassroom.clear();
        for (int i = 0; i < listOfClassroom.size(); i++) {
            HashMap<String, String> map = listOfClassroom.get(i);
            listClassroom.add(map.get("Classroom_Name"));
        }
        List<String> listAdap = new ArrayList<>(listClassroom);
        spnClassroom.setAdapter(spinnerAdap2(listAdap));
        // The adapter position p is not used; the chosen text is looked up in listClassroom, which
        // gives the full-list position even when the dropdown shows a filtered subset.
        spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int p, long l) {
                int position = listClassroom.indexOf(spnClassroom.getText().toString());
                if (position > -1) {
                    // Fetched line items are keyed by Classroom_Identifier, while saved
                    // transcripts are keyed by position. A new empty list is used when the student
                    // has no items for this classroom.
                    String strClassRoomIndex = listOfClassroom.get(position).get("Classroom_Identifier");
                    ArrayList<HashMap<String, String>> listOfLineItems = mapLineItems.get(strClassRoomIndex);
                    if (listOfLineItems == null) {
                        listOfLineItems = new ArrayList<>();
                    }
                    // After Back or Next the rows come from currentList: bands are fetched with no
                    // line items, so the callback calls setData(0), and the school year is taken
                    // from the first loaded row at once, before the fetch returns.
                    if (isBackNext) {
                        getGradePointAverage(strClassRoomIndex, null);
                        edtSchoolYear.setText(currentList.get(0).get("School_Year"));
                    } else {
                        // A fresh pick starts from an empty currentList; the school year comes
                        // from the first fetched item when there is one, and rows are built once
                        // the bands arrive.
                        currentList.clear();
                        if (listOfLineItems.size() > 0) {
                            edtSchoolYear.setText(listOfLineItems.get(0).get("School_Year"));
                        }
                        getGradePointAverage(strClassRoomIndex, listOfLineItems);
                    }
                } else {
                    // Text that matches no classroom clears the school year and every row.
                    edtSchoolYear.setText("");
                    currentList.clear();
                    llayout.removeAllViews();
                }
            }
        });
    }

    /**
     * Parses the cached course JSON array into maps with Name, Course_Identifier and an isselected
     * flag of "false", then sorts them. optString turns missing fields into empty strings. A parse
     * error is only printed, leaving listOfCourse with the entries read before it and
     * listCourseName unchanged.
     */
    private void getCourse() {
        listOfCourse.clear();
        try {
            JSONArray array = new JSONArray(pref.getCOURSECACHE());
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Name", object.optString("Name"));
                    map.put("Course_Identifier", object.optString("Course_Identifier"));
                    map.put("isselected", "false");
                    listOfCourse.add(map);
                }
            }
            if (listOfCourse.size() > 0) {
                setCourse();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts courses by Name with String.compareTo, which is case-sensitive, so "art" sorts after
     * "Zoology". listCourseName is then rebuilt in the same order, keeping spinner positions
     * aligned with listOfCourse.
     */
    private void setCourse() {
        Collections.sort(listOfCourse, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> stringStringHashMap, HashMap<String, String> stringStringHashMap2) {
                return stringStringHashMap.get("Name").compareTo(stringStringHashMap2.get("Name"));
            }
        });

        listCourseName.clear();
        for (HashMap<String, String> map : listOfCourse) {
            listCourseName.add(map.get("Name"));
        }
    }

    /**
     * Requests the student's final reports for the current school and flattens them: each
     * classroom in the response gives one list, with one map per line item of each report,
     * carrying the classroom's identifier, name and level, the course, calculated marks and letter
     * grade, and the report term's name, year and number.
     */
    private void getData(String studentID) {
        currentList.clear();
        HashMap<String, String> map = new HashMap<>();
        String url = Constant.URL + "student/final_report_total_marks?student_id=" + studentID + "&school_id=" + pref.getSchoolId();
        map.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray array = new JSONArray(response);
                    // An empty response array only shows the no-record toast.
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            String classRoomIndex = object.getString("Classroom_Identifier");
                            // Classrooms with no reports get no entry in mapLineItems; a classroom
                            // whose reports all lack line items gets an empty list.
                            JSONArray arrayStudentFinalReport = object.getJSONArray("Student_Final_Reports");
                            if (arrayStudentFinalReport.length() > 0) {
                                ArrayList<HashMap<String, String>> listOfLineItem = new ArrayList<>();
                                for (int k = 0; k < arrayStudentFinalReport.length(); k++) {
                                    JSONObject object1 = arrayStudentFinalReport.getJSONObject(k);
                                    JSONArray arrayLineItems = object1.getJSONArray("Student_Final_Report_Line_Items");
                                    if (arrayLineItems.length() > 0) {
                                        for (int h = 0; h < arrayLineItems.length(); h++) {
                                            HashMap<String, String> map = new HashMap<>();
                                            JSONObject objectLineItem = arrayLineItems.getJSONObject(h);
                                            map.put("Classroom_Identifier", object.getString("Classroom_Identifier"));
                                            map.put("Classroom_Name", object.getString("Classroom_Name"));
                                            map.put("Level_Name", object.getString("Level_Name"));
                                            map.put("Course_Identifier", objectLineItem.getString("Course_Identifier"));
                                            map.put("Calculated_Total_Marks", objectLineItem.getString("Calculated_Total_Marks"));
                                            map.put("Calculated_Letter_Grade", objectLineItem.getString("Calculated_Letter_Grade"));
                                            // Term_Number is read with optString, so a missing one
                                            // becomes an empty string. The other fields use
                                            // getString, where a missing key throws; the catch
                                            // below prints it, and classrooms already stored stay
                                            // in mapLineItems.
                                            map.put("Term_Name", object1.getJSONObject("School_Term").getString("Term_Name"));
                                            map.put("School_Year", object1.getJSONObject("School_Term").getString("School_Year"));
                                            map.put("Term_Number", object1.getJSONObject("School_Term").optString("Term_Number"));
                                            listOfLineItem.add(map);
                                        }
                                    }
                                }
                                mapLineItems.put(classRoomIndex, listOfLineItem);
                            }
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailed(String response) {
                displayMessage(response);
            }
        });
    }

    /**
     * Builds one row per course from fetched line items, merging items of the same course into one
     * row by term. Example: items Math term 1 A, Math term 2 B and English term 1 C give two rows,
     * Math with A and B, and English with C. New rows are appended to currentList and llayout
     * together and tagged with their index.
     */
    private void setFirstTimeClassSelectedData(final ArrayList<HashMap<String, String>> listOfLineItem) {
        // Row indexes start from currentList's size, which the picker handler sets to zero before
        // the fetch that leads here.
        llayout.removeAllViews();
        isBackNext = false;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfLineItem.size(); i++) {
            // A candidate row is inflated for every item but added only when its course has no row
            // yet.
            final View view = inflater.inflate(R.layout.rowgenerate_igcse_transcript, llayout, false);
            HashMap<String, String> map = listOfLineItem.get(i);
            final Spinner spsub = (Spinner) view.findViewById(R.id.spsubject);
            final EditText edtterm1 = (EditText) view.findViewById(R.id.edtterm1);
            final EditText edtterm2 = (EditText) view.findViewById(R.id.edtterm2);
            final EditText edtterm3 = (EditText) view.findViewById(R.id.edtterm3);
            final TextView tvyear = (TextView) view.findViewById(R.id.tvyear);
            final TextView tvcredit = (TextView) view.findViewById(R.id.tvcredit);
            ImageView imgclearbtn = (ImageView) view.findViewById(R.id.imgclearbtn);
            spsub.setAdapter(spinnerAdap2(listCourseName));

            // For each item, currentList is searched for a row with the same Course_Identifier,
            // ignoring case. If one exists, the letter grade goes into that row's term 1, 2 or 3
            // field, found at the same index in llayout, and the candidate row is dropped.
            for (int k = 0; k < listOfCourse.size(); k++) {
                boolean isInclude = false;
                for (int m = 0; m < currentList.size(); m++) {
                    if (currentList.get(m).get("Course_Identifier").equalsIgnoreCase(map.get("Course_Identifier"))) {
                        View view1 = llayout.getChildAt(m);
                        if (map.get("Term_Number").equalsIgnoreCase("1")) {
                            EditText editText = (EditText) view1.findViewById(R.id.edtterm1);
                            editText.setText(getText(map.get("Calculated_Letter_Grade")));
                        } else if (map.get("Term_Number").equalsIgnoreCase("2")) {
                            EditText editText = (EditText) view1.findViewById(R.id.edtterm2);
                            editText.setText(getText(map.get("Calculated_Letter_Grade")));
                        } else if (map.get("Term_Number").equalsIgnoreCase("3")) {
                            EditText editText = (EditText) view1.findViewById(R.id.edtterm3);
                            editText.setText(getText(map.get("Calculated_Letter_Grade")));
                        }
                        isInclude = true;
                        break;
                    }
                }
                // Otherwise the course's position in listOfCourse selects the spinner entry, the
                // grade fills the term field named by Term_Number, and the row is appended. An
                // empty Term_Number, as on the blank row made by getGradePointAverage, adds a row
                // with no grade; any other Term_Number, or a course missing from listOfCourse,
                // adds nothing.
                if (!isInclude) {
                    if (listOfCourse.get(k).get("Course_Identifier").equalsIgnoreCase(map.get("Course_Identifier"))) {
                        spsub.setSelection(k);
                        if (map.get("Term_Number").equalsIgnoreCase("1")) {
                            edtterm1.setText(getText(map.get("Calculated_Letter_Grade")));
                            // pos equals currentList.size() in both cases, so the row goes at the
                            // end and its tag matches its index.
                            int pos = 0;
                            if (currentList.size() > 0) {
                                pos = currentList.size();
                            }
                            view.setTag(pos);
                            currentList.add(pos, map);
                            llayout.addView(view, pos);
                            break;
                        } else if (map.get("Term_Number").equalsIgnoreCase("2")) {
                            edtterm2.setText(getText(map.get("Calculated_Letter_Grade")));
                            int pos = 0;
                            if (currentList.size() > 0) {
                                pos = currentList.size();
                            }
                            view.setTag(pos);
                            currentList.add(pos, map);
                            llayout.addView(view, pos);
                            break;
                        } else if (map.get("Term_Number").equalsIgnoreCase("3")) {
                            edtterm3.setText(getText(map.get("Calculated_Letter_Grade")));
                            int pos = 0;
                            if (currentList.size() > 0) {
                                pos = currentList.size();
                            }
                            view.setTag(pos);
                            currentList.add(pos, map);
                            llayout.addView(view, pos);
                            break;
                        } else if (map.get("Term_Number").equalsIgnoreCase("")) {
                            int pos = 0;
                            if (currentList.size() > 0) {
                                pos = currentList.size();
                            }
                            view.setTag(pos);
                            currentList.add(pos, map);
                            llayout.addView(view, pos);
                            break;
                        }
                        break;
                    }
                }
            }

            // The row's tag gives its index, so a new subject choice updates the matching map in
            // currentList. Tags stay correct only while rows keep their positions, which is why
            // removals rebuild the layout.
            spsub.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View selectedView, int i, long l) {
                    int position = (Integer) view.getTag();
                    HashMap<String, String> map = currentList.get(position);
                    map.put("Course_Identifier", listOfCourse.get(i).get("Course_Identifier"));
                    map.put("Course_Name", listOfCourse.get(i).get("Name"));
                    currentList.set(position, map);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // Removes the row's map and view at its index, then setData(1) saves the other rows'
            // typed values and rebuilds them with fresh tags.
            imgclearbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view1) {
                    int position = (Integer) view.getTag();
                    currentList.remove(position);
                    llayout.removeViewAt(position);
                    setData(1);
                }
            });
            // Each term field recomputes this row's year grade and credit from all three terms
            // whenever it changes, using the bands of the classroom fetched last.
            edtterm1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String term1 = editable.toString();
                    String term2 = edtterm2.getText().toString();
                    String term3 = edtterm3.getText().toString();

                    HashMap<String, String> returnMap = calYearGrade(term1, term2, term3);
                    tvcredit.setText(returnMap.get("Credit"));
                    tvyear.setText(returnMap.get("Year"));
                }
            });
            edtterm2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String term1 = edtterm1.getText().toString();
                    String term2 = editable.toString();
                    String term3 = edtterm3.getText().toString();

                    HashMap<String, String> returnMap = calYearGrade(term1, term2, term3);
                    tvcredit.setText(returnMap.get("Credit"));
                    tvyear.setText(returnMap.get("Year"));
                }
            });
            edtterm3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String term1 = edtterm1.getText().toString();
                    String term2 = edtterm2.getText().toString();
                    String term3 = editable.toString();

                    HashMap<String, String> returnMap = calYearGrade(term1, term2, term3);
                    tvcredit.setText(returnMap.get("Credit"));
                    tvyear.setText(returnMap.get("Year"));
                }
            });
        }

        // Grades were written into new rows before their watchers were attached, so year grade and
        // credit are computed here once for every row.
        if (llayout.getChildCount() > 0) {
            for (int i = 0; i < llayout.getChildCount(); i++) {
                View view1 = llayout.getChildAt(i);
                EditText edtterm1 = (EditText) view1.findViewById(R.id.edtterm1);
                EditText edtterm2 = (EditText) view1.findViewById(R.id.edtterm2);
                EditText edtterm3 = (EditText) view1.findViewById(R.id.edtterm3);
                TextView tvcredit = (TextView) view1.findViewById(R.id.tvcredit);
                TextView tvyear = (TextView) view1.findViewById(R.id.tvyear);

                HashMap<String, String> returnMap = calYearGrade(edtterm1.getText().toString(), edtterm2.getText().toString(), edtterm3.getText().toString());
                tvcredit.setText(returnMap.get("Credit"));
                tvyear.setText(returnMap.get("Year"));
            }
        }
    }

    /**
     * Redraws every row from currentList. With isFromAdd 1 it first copies each shown row's year
     * grade, credit and term grades into the map at the same index, so edits are kept; this needs
     * child i to still match entry i. With 0, currentList already holds the wanted values, such as
     * a transcript loaded by Back or Next.
     */
    private void setData(int isFromAdd) {
        if (isFromAdd == 1) {
            for (int i = 0; i < llayout.getChildCount(); i++) {
                View view1 = llayout.getChildAt(i);

                final TextView tvyear = (TextView) view1.findViewById(R.id.tvyear);
                final TextView tvcredit = (TextView) view1.findViewById(R.id.tvcredit);
                EditText edtterm1 = (EditText) view1.findViewById(R.id.edtterm1);
                EditText edtterm2 = (EditText) view1.findViewById(R.id.edtterm2);
                EditText edtterm3 = (EditText) view1.findViewById(R.id.edtterm3);

                HashMap<String, String> map = currentList.get(i);
                map.put("Year", tvyear.getText().toString());
                map.put("Credit", tvcredit.getText().toString());
                map.put("Term_1_Grade", edtterm1.getText().toString());
                map.put("Term_2_Grade", edtterm2.getText().toString());
                map.put("Term_3_Grade", edtterm3.getText().toString());
                currentList.set(i, map);
            }
        }
        // Clearing isBackNext makes the next classroom pick load fetched items again.
        isBackNext = false;
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Each row is tagged with its index j, which its listeners use to find its map.
        for (int j = 0; j < currentList.size(); j++) {
            final View view = inflater.inflate(R.layout.rowgenerate_igcse_transcript, llayout, false);
            view.setTag(j);
            HashMap<String, String> map = currentList.get(j);
            final Spinner spsub = (Spinner) view.findViewById(R.id.spsubject);
            final EditText edtterm1 = (EditText) view.findViewById(R.id.edtterm1);
            final EditText edtterm2 = (EditText) view.findViewById(R.id.edtterm2);
            final EditText edtterm3 = (EditText) view.findViewById(R.id.edtterm3);
            final TextView tvyear = (TextView) view.findViewById(R.id.tvyear);
            final TextView tvcredit = (TextView) view.findViewById(R.id.tvcredit);
            ImageView imgclearbtn = (ImageView) view.findViewById(R.id.imgclearbtn);
            spsub.setAdapter(spinnerAdap2(listCourseName));

            // Selects the first course with a matching identifier, ignoring case; with no match
            // the spinner stays on its default entry.
            for (int k = 0; k < listOfCourse.size(); k++) {
                if (listOfCourse.get(k).get("Course_Identifier").equalsIgnoreCase(map.get("Course_Identifier"))) {
                    spsub.setSelection(k);
                    break;
                }
            }

            // The text is set before the watchers are attached, so the stored year grade and
            // credit are shown as saved rather than recomputed.
            edtterm1.setText(map.get("Term_1_Grade"));
            edtterm2.setText(map.get("Term_2_Grade"));
            edtterm3.setText(map.get("Term_3_Grade"));
            tvyear.setText(map.get("Year"));
            tvcredit.setText(map.get("Credit"));

            imgclearbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view1) {
                    int position = (Integer) view.getTag();
                    currentList.remove(position);
                    llayout.removeViewAt(position);
                    // setData(1) copies the remaining row fields into their maps before
                    // rebuilding.
                    setData(1);
                }
            });
            spsub.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View selectedView, int i, long l) {
                    int position = (Integer) view.getTag();
                    HashMap<String, String> map = currentList.get(position);
                    map.put("Course_Identifier", listOfCourse.get(i).get("Course_Identifier"));
                    map.put("Course_Name", listOfCourse.get(i).get("Name"));
                    currentList.set(position, map);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // Same per-row recomputation as for fetched rows: any term change refreshes this row's
            // year grade and credit.
            edtterm1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String term1 = editable.toString();
                    String term2 = edtterm2.getText().toString();
                    String term3 = edtterm3.getText().toString();

                    HashMap<String, String> returnMap = calYearGrade(term1, term2, term3);
                    tvcredit.setText(returnMap.get("Credit"));
                    tvyear.setText(returnMap.get("Year"));
                }
            });
            edtterm2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String term1 = edtterm1.getText().toString();
                    String term2 = editable.toString();
                    String term3 = edtterm3.getText().toString();

                    HashMap<String, String> returnMap = calYearGrade(term1, term2, term3);
                    tvcredit.setText(returnMap.get("Credit"));
                    tvyear.setText(returnMap.get("Year"));
                }
            });
            edtterm3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String term1 = edtterm1.getText().toString();
                    String term2 = edtterm2.getText().toString();
                    String term3 = editable.toString();

                    HashMap<String, String> returnMap = calYearGrade(term1, term2, term3);
                    tvcredit.setText(returnMap.get("Credit"));
                    tvyear.setText(returnMap.get("Year"));
                }
            });
            // Rows are appended in list order, so child j is entry j.
            llayout.addView(view);
        }
    }

    /**
     * Fetches the grade bands of one classroom by Classroom_Identifier, then builds the rows. With
     * line items it merges them into rows; with none and isBackNext false it builds one blank row;
     * with isBackNext true it redraws currentList.
     */
    private void getGradePointAverage(final String classRoomIndex, final ArrayList<HashMap<String, String>> listOfLineItem) {
        // Cleared before the request, so until the response arrives calYearGrade finds no bands
        // and returns an empty year grade and credit.
        listOfGradePointAverage.clear();
        HashMap<String, String> map = new HashMap<>();
        String url = Constant.URL + "grade/grade_point_average?classroom_identifier=" + classRoomIndex;
        map.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray array = new JSONArray(response);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Grade_Point_Average_Identifier", object.getString("Grade_Point_Average_Identifier"));
                            map.put("Classroom_Identifier", object.getString("Classroom_Identifier"));
                            map.put("Lower_Boundary_Value", object.getString("Lower_Boundary_Value"));
                            map.put("Upper_Boundary_Value", object.getString("Upper_Boundary_Value"));
                            map.put("Boundary_Numeric_Credit", object.getString("Boundary_Numeric_Credit"));
                            map.put("Boundary_Letter_Grade", object.getString("Boundary_Letter_Grade"));
                            map.put("Boundary_Grade_Description", object.getString("Boundary_Grade_Description"));
                            listOfGradePointAverage.add(map);
                        }
                    }
                    // A copy is kept per classroom so sendData can work out each classroom's term
                    // credits with its own bands after listOfGradePointAverage moves on to another
                    // classroom. An empty response stores an empty list; a parse error stores
                    // nothing.
                    mapGradePointAverage.put(classRoomIndex, new ArrayList<>(listOfGradePointAverage));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Rows are built in finally, so they appear even when the band response cannot
                    // be parsed, though then with only the bands read before the error.
                    if (listOfLineItem != null && listOfLineItem.size() > 0) {
                        setFirstTimeClassSelectedData(listOfLineItem);
                    } else {
                        if (!isBackNext) {
                            // A blank row for the first course, with an empty Term_Number so
                            // setFirstTimeClassSelectedData adds it without a grade. When the list
                            // is the empty entry stored in mapLineItems, the row stays in it, so a
                            // later pick of this classroom builds the same blank row from it.
                            HashMap<String, String> map1 = new HashMap<>();
                            map1.put("Course_Identifier", listOfCourse.get(0).get("Course_Identifier"));
                            map1.put("Course_Name", listOfCourse.get(0).get("Name"));
                            map1.put("Term_Number", "");
                            map1.put("School_Year", "");
                            listOfLineItem.add(listOfLineItem.size(), map1);
                            setFirstTimeClassSelectedData(listOfLineItem);
                        } else if (isBackNext) {
                            setData(0);
                        }
                    }
                }
            }

            // On failure the message is shown and the rows are rebuilt from currentList, so the
            // layout stays in step with it.
            @Override
            public void onFailed(String response) {
                displayMessage(response);
                setData(0);
            }
        });
    }

    /**
     * Uses the bands of the classroom fetched last, which is what the row watchers work with.
     */
    private HashMap<String, String> calYearGrade(String term1, String term2, String term3) {
        return calYearGrade(term1, term2, term3, listOfGradePointAverage);
    }

    /**
     * Maps up to three term letter grades onto bands and averages them. Every band whose letter
     * equals a trimmed term, ignoring case, adds its midpoint (lower plus upper, halved) and
     * records its numeric credit for that term. The rounded mean picks the first band containing
     * it, giving Year, Credit and Boundary_Grade_Description. Example: bands A 80 to 100 credit 4
     * and B 70 to 79 credit 3, terms A, B, A: midpoints 90, 74.5, 90 average 84.83, rounded 85,
     * giving Year A and Credit 4.
     */
    private HashMap<String, String> calYearGrade(String term1, String term2, String term3, ArrayList<HashMap<String, String>> listOfBands) {
        // Every key starts empty, so callers read "" when nothing matches;
        // Boundary_Grade_Description is present only when a year band was found.
        HashMap<String, String> map = new HashMap<>();
        map.put("Year", "");
        map.put("Credit", "");
        map.put("Grade_Comment", "");
        map.put("Term_1_Numeric_Credit", "");
        map.put("Term_2_Numeric_Credit", "");
        map.put("Term_3_Numeric_Credit", "");
        if (listOfBands.size() > 0) {
            double sumMean = 0d;
            double countMean = 0d;
            for (HashMap<String, String> map1 : listOfBands) {
                // A blank term or one with no matching letter adds nothing, so the mean covers
                // only matched terms; when two bands share a letter, both count.
                if (map1.get("Boundary_Letter_Grade").equalsIgnoreCase(term1.trim())) {
                    double lower = (Double.parseDouble(map1.get("Lower_Boundary_Value")) + Double.parseDouble(map1.get("Upper_Boundary_Value")));
                    double mean = lower / 2;
                    countMean++;
                    sumMean += mean;
                    map.put("Term_1_Numeric_Credit", map1.get("Boundary_Numeric_Credit"));
                }
                if (map1.get("Boundary_Letter_Grade").equalsIgnoreCase(term2.trim())) {
                    double lower = (Double.parseDouble(map1.get("Lower_Boundary_Value")) + Double.parseDouble(map1.get("Upper_Boundary_Value")));
                    double mean = lower / 2;
                    countMean++;
                    sumMean += mean;
                    map.put("Term_2_Numeric_Credit", map1.get("Boundary_Numeric_Credit"));
                }
                if (map1.get("Boundary_Letter_Grade").equalsIgnoreCase(term3.trim())) {
                    double lower = (Double.parseDouble(map1.get("Lower_Boundary_Value")) + Double.parseDouble(map1.get("Upper_Boundary_Value")));
                    double mean = lower / 2;
                    countMean++;
                    sumMean += mean;
                    map.put("Term_3_Numeric_Credit", map1.get("Boundary_Numeric_Credit"));
                }
            }
            // A zero sum, from no matches or from matched bands whose midpoints are all 0, leaves
            // Year and Credit empty.
            if (sumMean != 0 && countMean != 0) {
                double returnValue = sumMean / countMean;
                // Math.round rounds halves up, so a mean of 79.5 becomes 80 and falls in a band
                // starting at 80. A rounded mean inside no band leaves Year and Credit empty.
                double mean = Math.round(returnValue);

                for (HashMap<String, String> map1 : listOfBands) {
                    if (Double.parseDouble(map1.get("Lower_Boundary_Value")) <= mean && mean <= Double.parseDouble(map1.get("Upper_Boundary_Value"))) {
                        map.put("Year", map1.get("Boundary_Letter_Grade"));
                        map.put("Credit", map1.get("Boundary_Numeric_Credit"));
                        map.put("Boundary_Grade_Description", map1.get("Boundary_Grade_Description"));
                        break;
                    }
                }
            }
        }
        return map;
    }

    /**
     * Builds one JSON request for the whole transcript: a header with the student, IGCSE format,
     * official category, timestamps and the user's name, and an IGCSE array with one object per
     * saved classroom, then posts it. Classrooms follow the HashMap's key order, not the order
     * they were visited.
     */
    private void sendData() {
        try {
            JSONObject object = new JSONObject();
            object.put("Student_Identifier", strStudentID);
            object.put("Transcript_Format_Type", "IGCSE");
            object.put("Transcript_Category", "Official");
            object.put("Created_Datetime", Utils.getCurrentTimeAndDate2());
            object.put("Updated_Datetime", Utils.getCurrentTimeAndDate2());
            object.put("Created_By", pref.getName());
            object.put("Updated_By", pref.getName());

            JSONArray array = new JSONArray();
            for (String key : mapTranscript.keySet()) {
                ArrayList<HashMap<String, String>> listOfTransCript = mapTranscript.get(key);

                // Keys are positions in listClassroom, which match listOfClassroom, so the
                // classroom's name, level and identifier are read back by position.
                HashMap<String, String> mapClassRoom = listOfClassroom.get(Integer.valueOf(key));
                String strClassRoomName = mapClassRoom.get("Classroom_Name");
                String strYearGrade = mapClassRoom.get("Level_Name");
                ArrayList<HashMap<String, String>> listOfBands = mapGradePointAverage.get(mapClassRoom.get("Classroom_Identifier"));
                if (listOfBands == null) {
                    listOfBands = listOfGradePointAverage;
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Classroom_Name", strClassRoomName);
                jsonObject.put("Year_Grade", strYearGrade);

                // Sums each row's Credit, later averaged into the classroom's grade point average.
                double avgTotalGPA = 0d;

                JSONArray array1 = new JSONArray();
                for (int m = 0; m < listOfTransCript.size(); m++) {
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("Course_Name", listOfTransCript.get(m).get("Course_Name"));
                    jsonObject1.put("Term_1_Letter_Grade", listOfTransCript.get(m).get("Term_1_Grade"));
                    jsonObject1.put("Term_2_Letter_Grade", listOfTransCript.get(m).get("Term_2_Grade"));
                    jsonObject1.put("Term_3_Letter_Grade", listOfTransCript.get(m).get("Term_3_Grade"));
                    jsonObject1.put("Academic_Year_Letter_Grade", listOfTransCript.get(m).get("Year"));
                    jsonObject1.put("Academic_Year_Numeric_Credit", listOfTransCript.get(m).get("Credit"));
                    // Academic_Year is set on the classroom object from each row in turn, so the
                    // last row's school year is sent; rows saved together all carry the same one.
                    jsonObject.put("Academic_Year", listOfTransCript.get(m).get("School_Year"));

                    // Term numeric credits come from the band table stored for this classroom, or
                    // from listOfGradePointAverage when none was stored.
                    HashMap<String, String> returnMap = calYearGrade(listOfTransCript.get(m).get("Term_1_Grade"), listOfTransCript.get(m).get("Term_2_Grade"), listOfTransCript.get(m).get("Term_3_Grade"), listOfBands);
                    jsonObject1.put("Term_1_Numeric_Credit", returnMap.get("Term_1_Numeric_Credit"));
                    jsonObject1.put("Term_2_Numeric_Credit", returnMap.get("Term_2_Numeric_Credit"));
                    jsonObject1.put("Term_3_Numeric_Credit", returnMap.get("Term_3_Numeric_Credit"));
                    jsonObject1.put("Academic_Year_Letter_Grade_Description", returnMap.get("Boundary_Grade_Description"));

                    jsonObject1.put("Created_Datetime", Utils.getCurrentTimeAndDate2());
                    jsonObject1.put("Updated_Datetime", Utils.getCurrentTimeAndDate2());
                    jsonObject1.put("Created_By", pref.getName());
                    jsonObject1.put("Updated_By", pref.getName());
                    array1.put(jsonObject1);
                    // An empty or non-numeric Credit makes Double.valueOf throw; the outer catch
                    // only prints it and no request is made.
                    avgTotalGPA += Double.valueOf(listOfTransCript.get(m).get("Credit"));
                }
                // Example: credits 4, 3 and 2 give 9 / 3 = 3.0. A classroom saved with no rows
                // divides 0.0 by 0 and sends "NaN".
                double avgTotal = avgTotalGPA / listOfTransCript.size();
                jsonObject.put("Academic_Year_Grade_Point_Average", String.valueOf(avgTotal));
                jsonObject.put("Details", array1);

                array.put(jsonObject);
            }
            object.put("IGCSE", array);

            HashMap<String, String> map = new HashMap<>();
            String url = Constant.URL + "student/igcse_transcript";
            map.put("url", url);
            map.put("body", object.toString());

            // On success the response is shown and the top back-stack entry is popped; on failure
            // the error is shown and every saved transcript stays in place for another try.
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    displaySuccessAlert(response);
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onFailed(String response) {
                    displayErrorAlert(response);
                }
            });
        } catch (Exception e) {
            // Any exception while building the body is only printed, and no request is made.
            e.printStackTrace();
        }
    }

}
