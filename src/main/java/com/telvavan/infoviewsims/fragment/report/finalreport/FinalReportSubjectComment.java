/*
 * Lets a user pick a school term, classroom, subject, optional branch and teachers, then loads
 * each student's final report line items for that choice, shows them as rows, and saves edited
 * remarks, effort grades, topic strands, teacher names and subject trait ratings back to the
 * server. callWebService checks the three dropdowns and then fires four GET requests: line items
 * (whose response chains the traits request), teacher remark templates, development categories and
 * rating options. The rows are HashMaps in listOfMarks; setData rebuilds the screen from them, and
 * the comment, traits and teacher dialogs write back into them or into maplistOfTraits and
 * selectedTeacher through onActivityResult. Saving goes through sendDataToServer, which first
 * pushes trait changes and then PUTs every row. Rows whose delete box is checked are removed
 * through deleteDialog and deleteLineItems, which reloads everything afterwards.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.CommentUpdateFragment;
import com.telvavan.infoviewsims.dialog.FinalReportDetailsDialog;
import com.telvavan.infoviewsims.dialog.SelectTeacherDialogFragment;
import com.telvavan.infoviewsims.dialog.SubjectAssessmentDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for final report subject comments. Helpers such as getText, getTextDesk, spinnerAdap2,
 * setDropdownFilter, displayErrorAlert and userActivityLogUrl are not defined here and come from
 * BaseFragment or its parents.
 */
public class FinalReportSubjectComment extends BaseFragment
{
    /**
     * Saves every loaded row in one PUT. Each row becomes a JSON object whose course comes from
     * the current subject text. Its term and classroom come from the ids stored in the row when it
     * was loaded. Its teacher name comes from selectedTeacher rather than from the row. popBack
     * set to 1 returns to the previous screen after success, and every call shown here passes 1.
     */
    private void sendDataToServer(int popBack)
    {
        // Trait changes are sent first as separate requests. Nothing here waits for their results
        // before the line-item PUT is built and sent.
        sendTraitsData();

        try
        {
            JSONArray savearray = new JSONArray();
            // The subject text is turned into an index in listCourse, and that index is used on
            // listOfCourse. This works because setCourse fills listCourse from listOfCourse in the
            // same order. Callers check listCourse.contains first, so the index is never -1 here.
            int courseID = listOfCourse.get(listCourse.indexOf(spSubject.getText().toString())).getCourse_Identifier();
            for (int i = 0; i < listOfMarks.size(); i++)
            {
                HashMap<String, String> hashMap = listOfMarks.get(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Student_Final_Report_Line_Item_Identifier", Integer.parseInt(hashMap.get("Student_Final_Report_Line_Item_Identifier")));
                jsonObject.put("Course_Identifier", courseID);
                jsonObject.put("Classroom_Identifier", Integer.parseInt(hashMap.get("Classroom_Identifier")));
                jsonObject.put("School_Term_Identifier", Integer.parseInt(hashMap.get("School_Term_Identifier")));
                jsonObject.put("Topic_Strand", hashMap.get("Topic_Strand"));
                jsonObject.put("Calculated_Subject_Attendance", hashMap.get("Calculated_Subject_Attendance"));

                // Several teachers are joined with " | ". For example, ["A","B"] builds "A | B |
                // ", and cutting the last three characters gives "A | B". That is the same form
                // setTeacherName splits on when a saved name is loaded again.
                if (selectedTeacher.size() > 1)
                {
                    StringBuilder sb = new StringBuilder();
                    for (int t = 0; t < selectedTeacher.size(); t++)
                    {
                        sb.append(selectedTeacher.get(t));
                        sb.append(" | ");
                    }
                    // With more than one teacher the builder is never empty, so this guard only
                    // protects the substring call from a negative end index.
                    if (sb.toString().trim().length() > 0)
                        jsonObject.put("Teacher_Name", sb.toString().substring(0, sb.length() - 3));
                }
                else
                    jsonObject.put("Teacher_Name", selectedTeacher.get(0));

                // The three free-text fields a dialog may have edited go through getText before
                // being sent. The numeric identifiers above are parsed with Integer.parseInt.
                jsonObject.put("Student_Effort_Grade", getText(hashMap.get("Student_Effort_Grade")));
                jsonObject.put("Additional_Comment", getText(hashMap.get("Additional_Comment")));
                jsonObject.put("Teacher_Remark", getText(hashMap.get("Teacher_Remark")));
                jsonObject.put("Updated_By", pref.getName());

                savearray.put(jsonObject);

            }
            // An empty listOfMarks produces an empty array, so the user gets a toast and no
            // request is made.
            if (savearray.length() == 0)
            {
                Utils.showToast(getActivity(), getString(R.string.select_onestudent));
                return;
            }

            HashMap<String, String> hashMap = new HashMap<String, String>();
            // The activity-log query parameters ride on the URL of this PUT, while the trait
            // requests put them in the body instead.
            hashMap.put("url", Constant.URL + "student/final_report_line_item?" + userActivityLogUrl(pref.getUserId(), "Final Report Management", "Final Report Subject Comments"));
            hashMap.put("body", savearray.toString());
            hashMap.put("title", getString(R.string.final_report_subj_comment));

            // On success the server's reply is shown, and the fragment is popped only when popBack
            // is 1. A failure only shows the error, so the edited rows stay on screen.
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, hashMap, true, getString(R.string.loading), new AsyncTaskCompleteListener()
            {
                @Override
                public void onSuccess(String result)
                {
                    displaySuccessAlert(result);
                    if (popBack == 1)
                        getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onFailed(String error)
                {
                    displayErrorAlert(error);
                }
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    // Splits the traits into new ones (POST), rated existing ones (PUT) and cleared existing ones (DELETE).
    private void sendTraitsData()
    {
        // Each bucket becomes at most one request. Maps are put into the lists as they are, so a
        // map edited for a POST below is the same object kept in maplistOfTraits.
        ArrayList<HashMap<String, String>> postdata = new ArrayList<>();
        ArrayList<HashMap<String, String>> putdata = new ArrayList<>();
        List<String> deleteddata = new ArrayList<>();

        Set<String> hashMapsKey = maplistOfTraits.keySet();
        for (String key : hashMapsKey)
        {
            ArrayList<HashMap<String, String>> mapTraits = maplistOfTraits.get(key);
            for (HashMap<String, String> map : mapTraits)
            {
                // A map with no Course_Traits_Identifier and a blank rating matches none of the
                // three branches and is skipped. A trait the user never rated is therefore neither
                // created nor deleted.
                if (map.containsKey("Course_Traits_Identifier") && getText(map.get("Course_Trait_Rating")).trim().length() > 0)
                {
                    putdata.add(map);
                }
                else if (map.containsKey("Course_Traits_Identifier") && getText(map.get("Course_Trait_Rating")).trim().length() == 0)
                {
                    deleteddata.add(map.get("Course_Traits_Identifier"));
                }
                else if (!map.containsKey("Course_Traits_Identifier") && getText(map.get("Course_Trait_Rating")).trim().length() > 0)
                {
                    // New trait maps are tagged with their owning line item, taken from the key of
                    // maplistOfTraits, because sendPost reads the line item id from the map
                    // itself.
                    map.put("Student_Final_Report_Line_Item_Identifier", key);
                    postdata.add(map);
                }
            }
        }
        // Each sender returns at once on an empty list, so a save sends between zero and three
        // trait requests.
        sendPost(postdata);
        sendPut(putdata);
        sendDelete(deleteddata);
    }

    /**
     * POSTs new trait ratings as {"Course_Trait":[...], "Created_By":name,
     * "Activity_Log_Data":...}. Identifiers are kept as the strings held in the maps.
     */
    private void sendPost(ArrayList<HashMap<String, String>> postdata)
    {
        if (postdata.size() == 0)
            return;
        try
        {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            for (HashMap<String, String> map : postdata)
            {
                JSONObject object2 = new JSONObject();
                object2.put("Student_Final_Report_Line_Item_Identifier", map.get("Student_Final_Report_Line_Item_Identifier"));
                object2.put("Course_Trait_Name", map.get("Course_Trait_Name"));
                object2.put("Course_Trait_Category", map.get("Course_Trait_Category"));
                object2.put("Course_Trait_Rating", map.get("Course_Trait_Rating"));
                array.put(object2);
            }
            object.put("Course_Trait", array);
            object.put("Created_By", pref.getName());
            object.put("Activity_Log_Data",userActivityLog(pref.getUserId(), "Final Report Management", "Final Report Subject Comment"));
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("url", Constant.URL + "course_trait");
            hashMap.put("body", object.toString());
            // Success is only logged. A failure raises an error alert but does not stop the
            // line-item PUT that sendDataToServer has already sent.
            new ParseController(getActivity(), ParseController.HttpMethod.POST, hashMap, true, getString(R.string.loading), new AsyncTaskCompleteListener()
            {
                @Override
                public void onSuccess(String result)
                {
                    Log.w("success", result);
                }

                @Override
                public void onFailed(String error)
                {
                    displayErrorAlert(error);
                }
            });


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * PUTs changed ratings of existing traits. The body has the same shape as sendPost, but each
     * element also carries Course_Traits_Identifier and the top level uses Updated_By instead of
     * Created_By.
     */
    private void sendPut(ArrayList<HashMap<String, String>> putdata)
    {
        if (putdata.size() == 0)
            return;
        try
        {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            for (HashMap<String, String> map : putdata)
            {
                JSONObject object2 = new JSONObject();
                object2.put("Student_Final_Report_Line_Item_Identifier", map.get("Student_Final_Report_Line_Item_Identifier"));
                object2.put("Course_Trait_Name", map.get("Course_Trait_Name"));
                object2.put("Course_Trait_Category", map.get("Course_Trait_Category"));
                object2.put("Course_Trait_Rating", map.get("Course_Trait_Rating"));
                object2.put("Course_Traits_Identifier", map.get("Course_Traits_Identifier"));
                array.put(object2);
            }
            object.put("Updated_By", pref.getName());
            object.put("Course_Trait", array);
            object.put("Activity_Log_Data",userActivityLog(pref.getUserId(), "Final Report Management", "Final Report Subject Comment"));
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("url", Constant.URL + "course_trait");
            hashMap.put("body", object.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, hashMap, true, getString(R.string.loading), new AsyncTaskCompleteListener()
            {
                @Override
                public void onSuccess(String result)
                {
                    Log.w("success", result);
                }

                @Override
                public void onFailed(String error)
                {
                    displayErrorAlert(error);
                }
            });


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * DELETEs cleared traits by id with a body like {"Course_Traits_Identifier":[31,32]}. Each id
     * is parsed to an int, so one id that will not parse ends in the catch below and nothing is
     * sent.
     */
    private void sendDelete(List<String> deleteddata)
    {
        if (deleteddata.size() == 0)
            return;
        try
        {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            for (String map : deleteddata)
            {
                array.put(Integer.parseInt(map));
            }
            object.put("Course_Traits_Identifier", array);
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("url", Constant.URL + "course_trait");
            hashMap.put("body", object.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, hashMap, true, getString(R.string.loading), new AsyncTaskCompleteListener()
            {
                @Override
                public void onSuccess(String result)
                {
                    Log.w("success", result);
                }

                @Override
                public void onFailed(String error)
                {
                    displayErrorAlert(error);
                }
            });


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Sorts listOfMarks in place by a text field, using the direction in asc_desc. sortListner
     * flips that flag before each call, so tapping the same header again reverses the order.
     */
    private void sortData(final String value)
    {
        Collections.sort(listOfMarks, new Comparator<HashMap<String, String>>()
        {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs)
            {
                return Utils.sortString(lhs.get(value), rhs.get(value), asc_desc);
            }
        });
    }

    /**
     * Numeric sort on a score field. Each value goes through convertNullToZerp and then
     * Double.valueOf before being compared in the direction given by asc_desc.
     */
    private void sortNumber(final String value)
    {
        Collections.sort(listOfMarks, new Comparator<HashMap<String, String>>()
        {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs)
            {
                return Utils.sortDouble(Double.valueOf(convertNullToZerp(lhs.get(value))), Double.valueOf(convertNullToZerp(rhs.get(value))), asc_desc);
            }
        });
    }

    /**
     * Makes btnDelete enabled exactly when at least one row has isDeleted "true". The submit,
     * delete and update handlers all use that enabled state to decide whether to ask for a
     * deletion first.
     */
    private void setDeleteButton()
    {
        boolean flag = false;
        for (HashMap<String, String> map : listOfMarks)
        {
            // isDeleted is read without getText because every row gets "false" when it is loaded,
            // so the value is never null here.
            if (map.get("isDeleted").equalsIgnoreCase("true"))
            {
                btnDelete.setEnabled(true);
                flag = true;
                break;
            }
        }
        if (!flag)
            btnDelete.setEnabled(false);
    }

    /**
     * Asks for confirmation before deleting the checked rows. "Yes" always deletes. "No" goes on
     * to save the rows only when negFunction is 1, which is how the update button passes; with 0
     * it just closes the dialog.
     */
    private void deleteDialog(String msg, final int negFunction)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete Grades");
        builder.setMessage(msg);
        builder.setPositiveButton("Yes, Delete Grade(s)", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                deleteLineItems();
            }
        });
        builder.setNegativeButton("No, Don't Delete Grade(s)", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                if (negFunction == 1)
                {
                    sendDataToServer(1);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Sends one DELETE listing the composite keys (term, course, classroom, student, line item) of
     * each checked row. The course id comes from the row's stored Course_Identifier, not from the
     * current dropdown.
     */
    private void deleteLineItems()
    {
        try
        {
            JSONArray array = new JSONArray();
            for (HashMap<String, String> map : listOfMarks)
            {
                if (getText(map.get("isDeleted")).equalsIgnoreCase("true"))
                {
                    JSONObject object = new JSONObject();
                    object.put("School_Term_Identifier", Integer.parseInt(map.get("School_Term_Identifier")));
                    object.put("Course_Identifier", Integer.parseInt(map.get("Course_Identifier")));
                    object.put("Classroom_Identifier", Integer.parseInt(map.get("Classroom_Identifier")));
                    object.put("Student_Identifier", Integer.parseInt(map.get("Student_Identifier")));
                    object.put("Student_Final_Report_Line_Item_Identifier", Integer.parseInt(map.get("Student_Final_Report_Line_Item_Identifier")));
                    array.put(object);
                }
            }
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("url", Constant.URL + "student/report_line_item");
            hashMap.put("body", array.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, hashMap, true, getString(R.string.loading), new AsyncTaskCompleteListener()
            {
                @Override
                public void onSuccess(String result)
                {
                    // A reply holding a "message" key shows a fixed success text. A reply that
                    // does not parse as a JSON object is shown as it is. In every success case the
                    // screen reloads.
                    try
                    {
                        JSONObject object = new JSONObject(result);
                        if (object.has("message"))
                            displayMessage("Report items have been successfully deleted");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        displaySuccessAlert(result);
                    }

                    // Reloading rebuilds listOfMarks from the server, which removes the deleted
                    // rows and resets every remaining row's isDeleted to "false".
                    callWebService();
                }

                @Override
                public void onFailed(String error)
                {
                    displayErrorAlert(error);
                }
            });
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Inflated root view, kept across onCreateView calls so the setup runs only once.
     */
    private View view;
    private ImageView imgLockClose, imgLockOpen;
    private LinearLayout llItems;
    /**
     * Dropdowns for term, classroom, subject, branch and teacher. Their text is the selection, and
     * the handlers match it against the name lists below to check it.
     */
    public AutoCompleteTextView spSchoolTerm, spClassroom, spSubject, spBranch, spTeacher;
    private Button btnDelete, btnUpdate;

    /**
     * Working copies of shared static lists, made when the fragment is created. The ArrayList copy
     * constructor copies only the list, so the HashMap and Course objects inside are the same
     * instances as in the static lists.
     */
    private ArrayList<Course> listOfCourse= new ArrayList<>(Course.listOfCourses);
    private ArrayList<HashMap<String, String>> listOfBranch=new ArrayList<>(SchoolBranch.listOfBranch);
    private ArrayList<HashMap<String, String>> listOfSchoolTerm=new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    /**
     * listOfTeacher is the branch-filtered subset shown to the user, and masterlistOfTeacher holds
     * all teachers. setTeacher keeps listTeacher index-aligned with listOfTeacher.
     */
    private ArrayList<HashMap<String, String>> listOfTeacher = new ArrayList<>(), masterlistOfTeacher=new ArrayList<>(Teacher.listOfTeacher);
    /**
     * Classrooms after term and branch filtering. setClassroom keeps listClassroom index-aligned
     * with it, and callLineItemRecords relies on that to find a classroom id by position.
     */
    private ArrayList<HashMap<String, String>> listofClassRoom=new ArrayList<>();
    /**
     * masterListofClassRoom is narrowed to the chosen term, while masterListofTermClass keeps the
     * full classroom list so a term with no mapping can fall back to it.
     */
    private ArrayList<HashMap<String, String>> masterListofClassRoom = new ArrayList<>(ClassRoom.listOfClassroom), masterListofTermClass = new ArrayList<>(ClassRoom.listOfClassroom), listOfMarks = new ArrayList<>(), listOfRemarks = new ArrayList<>(),
            listofDevCategory = new ArrayList<>(), listOfRating = new ArrayList<>();
    /**
     * Trait maps grouped by Student_Final_Report_Line_Item_Identifier string. callTraits fills it,
     * the traits dialog replaces entries, and sendTraitsData reads it on save.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> maplistOfTraits = new HashMap<>();

    /**
     * listTerm and listOfSchoolTerm come from separate static lists. An index found in listTerm is
     * used directly on listOfSchoolTerm, so the two must be in the same order.
     */
    private List<String> listClassroom = new ArrayList<>(), listTerm=new ArrayList<>(SchoolTerm.listSchoolTerm),listCourse = new ArrayList<>();
    private List<String> listTeacher=new ArrayList<>(),listBranch=new ArrayList<>(SchoolBranch.listBranch);
    /**
     * Teacher names chosen for the report. On save they are joined into the Teacher_Name field of
     * every row.
     */
    private List<String> selectedTeacher=new ArrayList<>();

    /**
     * asc_desc starts true and is flipped before each sort, so the first header tap sorts with
     * false. isLocked becomes true when any loaded row reports a locked status.
     */
    private boolean asc_desc = true,isLocked=false;
    private UserPreference pref;

    /**
     * CSV export rows. The field is null until a line-item load succeeds, and setData only refills
     * it when it is non-null, so export refuses to run until data has loaded.
     */
    private JSONArray exportArray;

    private View.OnClickListener sortListner = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Sorting only runs when rows exist. After the sort, setData rebuilds every row
            // because each row's tag is its index in listOfMarks.
            if (listOfMarks.size() > 0)
            {
                asc_desc = !asc_desc;
                switch (v.getId())
                {
                    case R.id.tvname:
                        sortData("Student_Name");
                        break;
                    case R.id.tvclasstotal:
                        sortNumber("Calculated_Classroom_Score");
                        break;
                    case R.id.tvexamtotal:
                        sortNumber("Calculated_Examination_Score");
                        break;
                    case R.id.tvtotalmarks:
                        sortNumber("Calculated_Total_Marks");
                        break;
                    case R.id.tvgrade:
                        sortData("Calculated_Letter_Grade");
                        break;
                }

                setData();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // In guided-report mode, and unless the guided toggle is active, the dropdowns are filled
        // from the static guided selection and data loads at once. callWebService still checks
        // those names against the lists and shows a toast if one is missing.
        if (GuidedReport.isGuidedReport && !GuidedReportToggle.isGuidedToggle)
        {
            spSchoolTerm.setText(GuidedReport.strTermName);
            spClassroom.setText(GuidedReport.strClassName);
            spSubject.setText(GuidedReport.strCourseName);
            callWebService();
        }

        guideReportToggle();
    }

    @Override
    public void onDestroy()
    {
        Teacher.resetTeacher();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The setup block runs only when setView(view) returns null. Later calls return the kept
        // view without setting up adapters and listeners again.
        if (setView(view) == null)
        {
            view = inflater.inflate(R.layout.finalreportsubjectcomment, container, false);
            setTitle(getString(R.string.final_report_subj_comment));

            pref = new UserPreference(getActivity());

            initUI(view);

            // setClassroom runs while listofClassRoom is still empty, so it falls back to
            // masterListofClassRoom and offers every classroom until a term or branch narrows it.
            setClassroom();
            setBranch();
            setCourse();
            getTeacher();

        }
        return view;
    }

    private void initUI(View view)
    {
        llItems = (LinearLayout) view.findViewById(R.id.llitems);

        spSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        spClassroom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
        spSubject = (AutoCompleteTextView) view.findViewById(R.id.spsubject);
        spBranch= (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        spTeacher= (AutoCompleteTextView) view.findViewById(R.id.spteacher);

        btnDelete = (Button) view.findViewById(R.id.btndelete);
        btnUpdate = (Button) view.findViewById(R.id.btnupdate);
        imgLockClose = (ImageView) view.findViewById(R.id.imglockclose);
        imgLockOpen = (ImageView) view.findViewById(R.id.imglockopen);

        ImageView imgSchoolTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
        ImageView imgClassroom = (ImageView) view.findViewById(R.id.imgclassroom);
        ImageView imgSubject = (ImageView) view.findViewById(R.id.imgsubject);
        ImageView imgTeacher = (ImageView) view.findViewById(R.id.imgteacher);
        ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);

        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
        setDropdownFilter(spClassroom, imgClassroom, listClassroom);
        setDropdownFilter(spSubject, imgSubject, listCourse);
        setDropdownFilter(spBranch, imgBranch, listBranch);

        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));

        view.findViewById(R.id.tvname).setOnClickListener(sortListner);
        view.findViewById(R.id.tvclasstotal).setOnClickListener(sortListner);
        view.findViewById(R.id.tvexamtotal).setOnClickListener(sortListner);
        view.findViewById(R.id.tvtotalmarks).setOnClickListener(sortListner);
        view.findViewById(R.id.tvgrade).setOnClickListener(sortListner);

        // Picking a term narrows the classrooms only when the text exactly matches a known term.
        spSchoolTerm.setOnItemClickListener((parent, view1, position, id)->
        {
            if(listTerm.contains(spSchoolTerm.getText().toString()))
                setClassTermFilter();
        });

        // Opens the teacher picker, replacing any open dialog tagged "dialogteacher". The current
        // listOfTeacher is handed over through a static field, and the choice comes back in
        // onActivityResult under request code 107.
        imgTeacher.setOnClickListener(v -> {
            FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
            Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialogteacher");
            if (prev != null)
                ft.remove(prev);
            ft.addToBackStack(null);

            DialogFragment dialog = SelectTeacherDialogFragment.newInstance();
            SelectTeacherDialogFragment.listofTeacher=listOfTeacher;
            dialog.setTargetFragment(FinalReportSubjectComment.this, 107);
            dialog.show(ft, "dialogteacher");
        });

        view.findViewById(R.id.tvexport).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Export needs a successful load that produced at least one row; otherwise the
                // user only gets a failure toast.
                if (exportArray == null || exportArray.length() == 0)
                {
                    Utils.showToast(getActivity(), getString(R.string.fail_export));
                    return;
                }
                // The export title is built from the current dropdown text, which may differ from
                // the selection the rows were loaded with if the user changed it after loading.
                String strTitle = "Final Exams Subject Details for " + spClassroom.getText().toString() + " " + spSubject.getText().toString();
                normalCSVExportDialog(strTitle, pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), exportArray);
            }
        });

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When rows are checked for deletion, submit first asks about deleting and passes
                // 0, so answering "No" neither saves nor reloads. With nothing checked, it reloads
                // for the current selection.
                if(btnDelete.isEnabled())
                {
                    deleteDialog("You have selected grade(s) to be deleted. Do you want to DELETE the selected grade(s)?", 0);
                }else {
                    callWebService();
                }
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When rows are checked, this asks for confirmation with no save afterwards. The
                // else branch leaves the screen.
                if (btnDelete.isEnabled()){
                    deleteDialog("You are about to DELETE the selected grade(s). Are you sure you want to delete the selected grade(s)?", 0);
                } 
                else
                {
                     getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks run in order: term, classroom, subject, then at least one teacher. Only
                // the first failing check shows its toast.
                if(!listTerm.contains(spSchoolTerm.getText().toString())) 
                    { Utils.showToast(getActivity(), getString(R.string.select_school_term)); }
                else 
                    if(!listClassroom.contains(spClassroom.getText().toString())) 
                    { 
                    	Utils.showToast(getActivity(), getString(R.string.selectclassroom)); 
                    }
                else if(!listCourse.contains(spSubject.getText().toString())) 
                        { 
                    	 Utils.showToast(getActivity(), getString(R.string.select_course)); 
                    	}
                else if(selectedTeacher.size()==0) { Utils.showToast(getActivity(), getString(R.string.select_teacher)); }
                else if (btnDelete.isEnabled())
                    {
                        // Checked rows are offered for deletion first. Passing 1 means that
                        // answering "No" still saves the rows.
                        deleteDialog("You have selected grade(s) to be deleted. Do you want to DELETE the selected grade(s)?", 1);
                    } 
                    else if (listOfMarks.size() > 0)
                    {
                        sendDataToServer(1);
                    }
            }
        });

        // The branch picker row is hidden when the school has no branches.
        if(listOfBranch.size()==0) view.findViewById(R.id.relbranch).setVisibility(View.GONE);
    }

    private void guideReportToggle()
    {
        // Gives the embedded guided-report toggle fragment this screen's title.
        GuidedReportToggle gReportContainer = (GuidedReportToggle) getChildFragmentManager().findFragmentById(R.id.guideFrag);
        gReportContainer.UItitle = getString(R.string.final_report_subj_comment);
    }

   /**
    * Narrows classrooms to the chosen term, then to the typed branch. For example, a term whose id
    * maps to classrooms X and Y sets masterListofClassRoom to those two and clears the classroom
    * text. With a branch picked, the result is then filtered by that branch's Branch_Identifier.
    */
   private void setClassTermFilter()
    {
        int pos = listTerm.indexOf(spSchoolTerm.getText().toString());
        List<String> listofTerm = SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(pos).get("School_Term_Identifier"));
        if (listofTerm != null)
        {
            masterListofClassRoom=new ArrayList<>(ClassRoom.filterClassroomTerm(listofTerm));
            // The classroom text is cleared only when the term has classrooms, so a previous
            // choice that may not belong to the new term is not kept.
            if (listofTerm.size() > 0) spClassroom.setText("");
        }
        else
            masterListofClassRoom=new ArrayList<>(masterListofTermClass);

        String text = spBranch.getText().toString();

        if (listBranch.contains(text))
            listofClassRoom = SchoolBranch.filterBranchById(masterListofClassRoom, listOfBranch.get(listBranch.indexOf(text)).get("Branch_Identifier"));
        else
            listofClassRoom=new ArrayList<>(masterListofClassRoom);
        // If branch filtering left nothing, setClassroom falls back to the term-level list.
        setClassroom();
    }

    private void getTeacher()
    {
        // The teacher list starts from SchoolBranch.filterBranch applied to all teachers. A branch
        // choice later replaces it through filterBranchById.
        listOfTeacher=new ArrayList<>(SchoolBranch.filterBranch(masterlistOfTeacher));
        setTeacher();
    }

    private void setTeacher()
    {
        // Rebuilds the names in the same order as listOfTeacher. setTeacherName uses an index from
        // listTeacher to mark the matching map.
        listTeacher.clear();
        for (HashMap<String, String> key : listOfTeacher)
            listTeacher.add(key.get("Teacher_Name"));
        spTeacher.setAdapter(spinnerAdap2(listTeacher));
    }

    private void setCourse()
    {
        listCourse.clear();
        for (Course course : listOfCourse)
            listCourse.add(course.getName());
        spSubject.setAdapter(spinnerAdap2(listCourse));
    }

    /**
     * Rebuilds classroom names from listofClassRoom. If filtering left that list empty, the
     * term-level master list is used instead, so the dropdown is never emptied by a filter.
     */
    private void setClassroom()
    {
        listClassroom.clear();
        if(listofClassRoom.size()==0) listofClassRoom=new ArrayList<>(masterListofClassRoom);
        for (HashMap<String, String> classroom : listofClassRoom)
            listClassroom.add(classroom.get("Classroom_Name"));
        spClassroom.setAdapter(spinnerAdap2(listClassroom));
    }

    private void setBranch()
    {

        // With exactly one branch, it is filled in ahead of time.
        if(listBranch.size()==1)
            spBranch.setText(listBranch.get(0));
        spBranch.setAdapter(spinnerAdap2(listBranch));
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String strBranch=spBranch.getText().toString();
                if(listBranch.contains(strBranch)){
                    // Picking a branch filters classrooms from the term-narrowed master list, but
                    // teachers from the full teacher list.
                    listofClassRoom=SchoolBranch.filterBranchById(masterListofClassRoom,listOfBranch.get(listBranch.indexOf(strBranch)).get("Branch_Identifier"));
                    listOfTeacher=SchoolBranch.filterBranchById(masterlistOfTeacher,listOfBranch.get(listBranch.indexOf(strBranch)).get("Branch_Identifier"));
                    setClassroom();
                    setTeacher();
                }
            }
        });
        spBranch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the branch text restores the term-level classrooms and all teachers.
                // Any other typed text changes nothing until an item is picked.
                if(s.toString().trim().length()==0){
                    listofClassRoom = new ArrayList<>(masterListofClassRoom);
                    listOfTeacher = new ArrayList<>(masterlistOfTeacher);
                    setClassroom();
                     setTeacher();
                }
            }
        });
    }

    /**
     * Reloads everything for the current term, classroom and subject, after checking all three in
     * that order.
     */
    private void callWebService()
    {
        if(!listTerm.contains(spSchoolTerm.getText().toString())) { Utils.showToast(getActivity(), getString(R.string.select_school_term)); }
        else if(!listClassroom.contains(spClassroom.getText().toString())) { Utils.showToast(getActivity(), getString(R.string.selectclassroom)); }
        else if(!listCourse.contains(spSubject.getText().toString())) { Utils.showToast(getActivity(), getString(R.string.select_course)); }
        else{
            // Lock state, the selected teachers and their "ischecked" marks are reset first. Only
            // the line-item response sets them again, from the stored Teacher_Name.
            isLocked=false;
            selectedTeacher.clear();
            resetlocalTeacher();
            // The four loads are independent requests with no ordering between them. Rows can
            // therefore appear before the remarks, categories or ratings that their dialogs need.
            callLineItemRecords();
            callTeacherRemarks();
            callChildDevelopment();
            callRating();
        }

    }

    private void callLineItemRecords()
    {
        // Rows, data and export are cleared before the request, so a failed load leaves an empty
        // screen with export disabled.
        llItems.removeAllViews();
        listOfMarks.clear();
        exportArray = null;

        // The three ids come from index lookups into parallel lists. They are also written into
        // every row so later saves and deletes use the selection the rows were loaded with.
        int termId = Integer.parseInt(listOfSchoolTerm.get(listTerm.indexOf(spSchoolTerm.getText().toString())).get("School_Term_Identifier"));
        int classroomId = Integer.parseInt(listofClassRoom.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier"));
        int courseId = listOfCourse.get(listCourse.indexOf(spSubject.getText().toString())).getCourse_Identifier();
        // Collects line item ids separated by commas, to fetch their traits after parsing.
        StringBuilder sbTraitId = new StringBuilder();
        Map<String, String> param = new HashMap<>();
        param.put("url", Constant.URL + "student/final_report_line_item?term_id=" + termId + "&course_id=" + courseId + "&class_id=" + classroomId);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
        {
            @Override
            public void onSuccess(String result)
            {
                try
                {
                    listOfMarks.clear();
                    exportArray = new JSONArray();
                    JSONArray jsonarray = new JSONArray(result);
                    if(jsonarray.length()>0)
                    {
                        String strTeacherName = "";
                        // Required fields are read with getString, so a missing one throws and
                        // ends parsing; rows added before that stay in the list. Optional fields
                        // use optString, which gives "" when the key is absent.
                        for (int i = 0; i < jsonarray.length(); i++)
                        {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject jsonObject = jsonarray.getJSONObject(i);
                            map.put("Student_Final_Report_Line_Item_Identifier", jsonObject.getString("Student_Final_Report_Line_Item_Identifier"));
                            map.put("Calculated_Classroom_Score", jsonObject.getString("Calculated_Classroom_Score"));
                            map.put("Calculated_Examination_Score", jsonObject.getString("Calculated_Examination_Score"));
                            map.put("Calculated_Total_Marks", jsonObject.getString("Calculated_Total_Marks"));
                            map.put("Calculated_Letter_Grade", jsonObject.getString("Calculated_Letter_Grade"));
                            map.put("National_Grade_Score", jsonObject.getString("National_Grade_Score"));
                            map.put("Teacher_Remark", jsonObject.getString("Teacher_Remark"));
                            map.put("Student_Name", jsonObject.getString("Student_Name"));
                            map.put("Teacher_Name", jsonObject.getString("Teacher_Name"));
                            map.put("Student_Identifier", jsonObject.getString("Student_Identifier"));
                            map.put("Student_Effort_Grade", jsonObject.getString("Student_Effort_Grade"));
                            map.put("Additional_Comment", jsonObject.getString("Additional_Comment"));
                            map.put("Topic_Strand", jsonObject.optString("Topic_Strand"));
                            map.put("Report_Lock_Status", jsonObject.getString("Report_Lock_Status"));
                            map.put("Calculated_Subject_Position", jsonObject.getString("Calculated_Subject_Position"));
                            map.put("Class_Score_Average", jsonObject.getString("Class_Score_Average"));
                            map.put("Created_Datetime", jsonObject.optString("Created_Datetime"));
                            map.put("Calculated_Subject_Attendance", jsonObject.optString("Calculated_Subject_Attendance"));
                            // Ids and names from the selection are stored with each row for
                            // saving, deleting and export. isDeleted starts as "false" so the
                            // delete checkbox begins cleared.
                            map.put("Course_Identifier", courseId + "");
                            map.put("Classroom_Identifier", classroomId + "");
                            map.put("School_Term_Identifier", termId + "");

                            map.put("Classroom_Name", spClassroom.getText().toString());
                            map.put("Course_Name", spSubject.getText().toString());
                            map.put("Term_Name", spSchoolTerm.getText().toString());
                            map.put("isDeleted", "false");

                            listOfMarks.add(map);

                            sbTraitId.append(jsonObject.getString("Student_Final_Report_Line_Item_Identifier"));
                            sbTraitId.append(",");

                            // A single locked row locks the whole screen.
                            if (getText(jsonObject.getString("Report_Lock_Status")).equalsIgnoreCase("locked"))
                                isLocked = true;
                            // Each row overwrites the teacher text, so the last row's Teacher_Name
                            // decides both the displayed text and, below, the selected teachers.
                            strTeacherName = getText(map.get("Teacher_Name"));
                            spTeacher.setText(getText(map.get("Teacher_Name")));
                        }
                        // A blank teacher name leaves selectedTeacher empty, so the update button
                        // will ask for a teacher.
                        if(strTeacherName.trim().length()>0) setTeacherName(strTeacherName);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // A reply that is not the expected array is shown to the user as a message.
                    displayMessage(result);
                }
                //将listofMarks 进行排序
                Collections.sort(listOfMarks, new Comparator<HashMap<String, String>>()
                {
                    @Override
                    public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs)
                    {
                        return lhs.get("Student_Name").toLowerCase().trim().compareTo(rhs.get("Student_Name").toLowerCase().trim());
                    }
                });

                // For example, ids 12 and 15 build "12,15,", and removing the last comma gives
                // "12,15". With no rows the string is empty and traits are not requested.
                if (sbTraitId.toString().endsWith(","))
                {
                    String ids = sbTraitId.substring(0, sbTraitId.lastIndexOf(","));
                    callTraits(ids);
                }

                // Both branches rebuild the rows. A locked report turns off update and delete and
                // shows the closed-lock icon. Otherwise update is on and delete is off, since
                // every row has just been reset to not deleted.
                if (isLocked)
                {
                    btnDelete.setEnabled(false);
                    btnUpdate.setEnabled(false);
                    imgLockClose.setVisibility(View.VISIBLE);
                    setData();
                }
                else
                {
                    btnUpdate.setEnabled(true);
                    btnDelete.setEnabled(false);
                    imgLockClose.setVisibility(View.GONE);
                    setData();
                }
            }

            @Override
            public void onFailed(String error)
            {
                // Only a toast is shown. The rows were already cleared before the request.
                Utils.showToast(getActivity(), error);
            }
        });
    }

    /**
     * Splits a stored Teacher_Name such as "A | B" into ["A","B"]. Each name is added to
     * selectedTeacher, and the matching teacher map is marked "ischecked" through the index shared
     * by listTeacher and listOfTeacher. Names not in listTeacher are still selected but mark
     * nothing.
     */
    private void setTeacherName(String strTeacherName)
    {
        if (strTeacherName.contains("|"))
        {
            // The split pattern needs the spaces around the bar, matching the " | " joiner used
            // when saving. A name containing "|" without spaces stays as one entry.
            String[] strArr = strTeacherName.split(" \\| ");
            if (strArr.length > 0)
            {
                for (int i = 0; i < strArr.length; i++)
                {
                    selectedTeacher.add(strArr[i]);
                    if (listTeacher.contains(strArr[i]))
                        listOfTeacher.get(listTeacher.indexOf(strArr[i])).put("ischecked", "true");
                }
            }
        }
        else
        {
            selectedTeacher.add(strTeacherName);
            if (listTeacher.contains(strTeacherName))
                listOfTeacher.get(listTeacher.indexOf(strTeacherName)).put("ischecked", "true");
        }
    }

    /**
     * Loads the remark templates for the current subject. They are passed to the comment dialog as
     * its "list" argument.
     */
    private void callTeacherRemarks()
    {
        int courseID = listOfCourse.get(listCourse.indexOf(spSubject.getText().toString())).getCourse_Identifier();
        Map<String, String> param = new HashMap<>();
        param.put("url", Constant.URL + "course/teacher_remarks?school_id=" + pref.getSchoolId() + "&course_id=" + courseID);

        listOfRemarks.clear();

        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading), new AsyncTaskCompleteListener()
        {

            @Override
            public void onSuccess(String result)
            {
                // The result is ignored once the fragment is no longer attached. Failures and
                // parse errors are dropped quietly, leaving the remark list empty or partial.
                if (isAdded())
                {
                    try
                    {
                        JSONArray jsonarray = new JSONArray(result);
                        for (int i = 0; i < jsonarray.length(); i++)
                        {
                            JSONObject jsonobject = jsonarray.getJSONObject(i);
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("Course_Teacher_Remark_List_Identifier", jsonobject.getString("Course_Teacher_Remark_List_Identifier"));
                            hashMap.put("Course_Identifier", jsonobject.getString("Course_Identifier"));
                            hashMap.put("Remark_Category", jsonobject.getString("Remark_Category"));
                            hashMap.put("Remark", jsonobject.getString("Remark"));

                            listOfRemarks.add(hashMap);
                        }
                    }
                    catch (Exception e)
                    {

                    }
                }
            }

            @Override
            public void onFailed(String error)
            {

            }
        });
    }

    /**
     * Fetches traits for a comma-separated list of line item ids and groups them by line item. The
     * map is cleared when the request starts, so traits from an earlier selection never stay mixed
     * in.
     */
    private void callTraits(String traitId)
    {
        maplistOfTraits.clear();
        HashMap<String, String> hashmap = new HashMap<>();
        hashmap.put("url", Constant.URL + "course_trait?item_id=" + traitId + "&" + userActivityLogUrl(pref.getUserId(), "Final Report Management", "Final Report Subject Comments"));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashmap, true, getString(R.string.loading), new AsyncTaskCompleteListener()
        {
            @Override
            public void onSuccess(String result)
            {
                try
                {
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++)
                    {
                        JSONObject object = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Course_Traits_Identifier", object.getString("Course_Traits_Identifier"));
                        map.put("Course_Trait_Name", object.getString("Course_Trait_Name"));
                        map.put("Course_Trait_Category", object.getString("Course_Trait_Category"));
                        map.put("Course_Trait_Rating", object.getString("Course_Trait_Rating"));
                        map.put("Updated_By", object.getString("Updated_By"));
                        map.put("Student_Final_Report_Line_Item_Identifier", object.getString("Student_Final_Report_Line_Item_Identifier"));

                        // Traits are appended per line item in the order the server returns them.
                        // A line item with no traits gets no key, so showTraits passes null for
                        // it.
                        if (maplistOfTraits.containsKey(object.getString("Student_Final_Report_Line_Item_Identifier")))
                        {
                         ArrayList<HashMap<String, String>> listTraits = maplistOfTraits.get(object.getString("Student_Final_Report_Line_Item_Identifier"));
                          listTraits.add(map);
                        }
                        else
                        {
                            ArrayList<HashMap<String, String>> listTraits = new ArrayList<>();
                            listTraits.add(map);
                            maplistOfTraits.put(object.getString("Student_Final_Report_Line_Item_Identifier"), listTraits);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error)
            {

            }
        });

    }

    /**
     * Loads the development categories for the current classroom and subject, which the traits
     * dialog shows. Fields are read with optString, so a missing field becomes "".
     */
    private void callChildDevelopment()
    {
        int classroomId = Integer.parseInt(listofClassRoom.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier"));
        int subjectId =listOfCourse.get(listCourse.indexOf(spSubject.getText().toString())).getCourse_Identifier();
        listofDevCategory.clear();

        Map<String, String> param = new HashMap<>();

        param.put("url", Constant.URL + "child/development_category?class_id=" + classroomId + "&course_id=" + subjectId);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading), new AsyncTaskCompleteListener()
        {
            @Override
            public void onSuccess(String result)
            {
                try
                {
                    JSONArray jsonarray = new JSONArray(result);
                    for (int i = 0; i < jsonarray.length(); i++)
                    {
                        JSONObject jsonObject = jsonarray.optJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("Development_Category_List_Identifier", jsonObject.optString("Development_Category_List_Identifier"));
                        map.put("Development_Category_List_Value", jsonObject.optString("Development_Category_List_Value"));
                        map.put("Development_Category_Identifier", jsonObject.optString("Development_Category_Identifier"));
                        map.put("Development_Category_Name", jsonObject.optString("Development_Category_Name"));

                        listofDevCategory.add(map);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error)
            {

            }
        });
    }

    /**
     * Loads rating options for the school and classroom, to be offered in the traits dialog.
     */
    private void callRating()
    {
        int classroomID = Integer.parseInt(listofClassRoom.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier"));
        listOfRating.clear();
        Map<String, String> param = new HashMap<>();
        param.put("url", Constant.URL + "child/development_rating?school_id=" + pref.getSchoolId() + "&class_id=" + classroomID);
        listOfRating.clear();
        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading), new AsyncTaskCompleteListener()
        {
            @Override
            public void onSuccess(String result)
            {
                try
                {
                    JSONArray jsonarray = new JSONArray(result);
                    // Clearing again inside the response keeps only this reply's options, even if
                    // the list was changed between request and reply.
                    listOfRating.clear();
                    for (int i = 0; i < jsonarray.length(); i++)
                    {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Rating_Option_Identifier", jsonobject.getString("Rating_Option_Identifier"));
                        map.put("Rating_Option_Code", jsonobject.getString("Rating_Option_Code"));
                        map.put("Rating_Option_Name", jsonobject.getString("Rating_Option_Name"));
                        map.put("Rating_Option_Type", jsonobject.getString("Rating_Option_Type"));

                        // Assessment ratings are not offered for subject traits
                        if (!getText(map.get("Rating_Option_Type")).equalsIgnoreCase("Assessment"))
                            listOfRating.add(map);
                    }
                    
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error)
            {

            }
        });
    }

    /**
     * Rebuilds one row view per entry of listOfMarks and, when export is active, one export record
     * per row. The views are rebuilt from the maps each time, so every change to a map shows only
     * after this runs.
     */
    private void setData()
    {
        //先移除所有的views
        llItems.removeAllViews();
        // exportArray is recreated only when it already exists. It stays null until a load
        // succeeds, which keeps export disabled before that.
        if (exportArray != null)
            exportArray = new JSONArray();
        if (listOfMarks.size() == 0) return;
        getActivity().getLayoutInflater();
        LayoutInflater inflator = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfMarks.size(); i++)
        {
            final HashMap<String, String> hashMap = listOfMarks.get(i);
            final View convertView = inflator.inflate(R.layout.rowreportsubjectcommet, llItems, false);

            TextView tvstudentname = (TextView) convertView.findViewById(R.id.tvstudentname);
            TextView tvclasstotal = (TextView) convertView.findViewById(R.id.tvclasstotal);
            TextView tvexamtotal = (TextView) convertView.findViewById(R.id.tvexamtotal);
            TextView tvtotalmarks = (TextView) convertView.findViewById(R.id.tvtotalmarks);
            TextView tvgrade = (TextView) convertView.findViewById(R.id.tvgrade);
            Button btncomment = (Button) convertView.findViewById(R.id.btncomment);
            Button btntraits = (Button) convertView.findViewById(R.id.btntraits);
            // Without the traits permission the button is hidden, but INVISIBLE keeps its space so
            // the columns stay aligned.
            if(!pref.getPERMISSION_FINALREPORTSUBJECTTRAITS())  btntraits.setVisibility(View.INVISIBLE);
            final CheckBox chkdelete = (CheckBox) convertView.findViewById(R.id.chkdelete);
            // A locked report hides the delete checkbox, so no row can be marked for deletion.
            if(isLocked)
                chkdelete.setVisibility(View.INVISIBLE);
            
            // The checkbox is restored from isDeleted, so a checked row stays checked after
            // sorting or after a dialog triggers a rebuild.
            if(hashMap.get("isDeleted").equalsIgnoreCase("true"))
                chkdelete.setChecked(true);
            else
                chkdelete.setChecked(false);

            btncomment.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The comment dialog needs a valid subject. The row's position is read from
                    // the view tag when the button is clicked.
                    if(!listCourse.contains(spSubject.getText().toString())) { Utils.showToast(getActivity(), getString(R.string.select_course)); }
                    else
                    {
                        int positioncourse = (Integer) convertView.getTag();
                        showComments("list", positioncourse);
                    }
                }
            });

            btntraits.setOnClickListener((view) -> {
                int position = (Integer) convertView.getTag();
                showTraits(listOfMarks.get(position).get("Student_Final_Report_Line_Item_Identifier"), position);
            });

            chkdelete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The position comes from the row's tag, set below to the loop index. That
                    // index matches listOfMarks because every sort is followed by a full rebuild.
                    int pos = (Integer) convertView.getTag();
                    HashMap<String, String> map = listOfMarks.get(pos);

                    if (chkdelete.isChecked())
                        map.put("isDeleted", "true");
                    else
                        map.put("isDeleted", "false");

                    listOfMarks.set(pos, map);
                    setDeleteButton();
                }
            });

            tvstudentname.setText(getTextDesk(hashMap.get("Student_Name")));
            tvclasstotal.setText(getTextDesk(hashMap.get("Calculated_Classroom_Score")));
            tvexamtotal.setText(getTextDesk(hashMap.get("Calculated_Examination_Score")));
            tvtotalmarks.setText(getTextDesk(hashMap.get("Calculated_Total_Marks")));

            // A blank letter grade falls back to National_Grade_Score, so the grade column always
            // shows one of the two.
            if (getText(hashMap.get("Calculated_Letter_Grade")).trim().length() > 0)
                tvgrade.setText(getTextDesk(hashMap.get("Calculated_Letter_Grade")));
            else
                tvgrade.setText(getTextDesk(hashMap.get("National_Grade_Score")));

            // The tag is set after the listeners are attached. They only read it when clicked, by
            // which time it holds this row's index.
            convertView.setTag(i);

            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int position = (Integer) convertView.getTag();

                    // Tapping a row opens the detail dialog, passing the row's map through a
                    // static field and using request code 120.
                    final HashMap<String, String> hashMap = listOfMarks.get(position);
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                        if (prev != null)
                            ft.remove(prev);
                        ft.addToBackStack(null);
                        FinalReportDetailsDialog dialog = FinalReportDetailsDialog.newInstance();
                        FinalReportDetailsDialog.hashMap = hashMap;
                        dialog.setTargetFragment(FinalReportSubjectComment.this, 120);
                        dialog.show(ft, "dialog");
                }
            });

            llItems.addView(convertView);

            try
            {
                if (exportArray != null)
                {
                    JSONObject object = new JSONObject();
                    object.put("Student",hashMap.get("Student_Name"));
                    object.put("Classroom",hashMap.get("Classroom_Name"));
                    object.put("Term",hashMap.get("Term_Name"));
                    object.put("Subject",hashMap.get("Course_Name"));
                    object.put("Class_Score",getText(hashMap.get("Calculated_Classroom_Score")));
                    object.put("Exam_Score",getText(hashMap.get("Calculated_Examination_Score")));
                    object.put("Total_Score",getText(hashMap.get("Calculated_Total_Marks")));
                    object.put("Letter_Grade",getText(hashMap.get("Calculated_Letter_Grade")));
                    object.put("Numeric_Grade",getText(hashMap.get("National_Grade_Score")));
                    // A slash in the subject position becomes a bar in the export, so "3/25" is
                    // written as "3|25".
                    object.put("Subject_Position",getText(hashMap.get("Calculated_Subject_Position")).replace("/","|"));
                    object.put("Grade_Remark",getText(hashMap.get("Teacher_Remark")));
                    object.put("Comment",getText(hashMap.get("Additional_Comment")));
                    object.put("Topic/Strand",getText(hashMap.get("Topic_Strand")));
                    object.put("Effort",getText(hashMap.get("Student_Effort_Grade")));
                    object.put("Class_Subject_Average",getText(hashMap.get("Class_Score_Average")));
                    object.put("Teachers",getText(hashMap.get("Teacher_Name")));
                    exportArray.put(object);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the comment editor for one row with request code 111. It carries the row's current
     * texts, the remark templates and the row position, which comes back in the result so
     * onActivityResult knows which map to update.
     */
    private void showComments(String listCommentDetails, int position)
    {
        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
            ft.remove(prev);
        ft.addToBackStack(null);

        final HashMap<String, String> map = listOfMarks.get(position);
        String totalmark=map.get("Calculated_Total_Marks");

        // Student is filled only enough for the dialog to show a heading. The full name goes into
        // the first name and the last name is left empty.
        Student student=new Student();
        student.setFrist_Name(map.get("Student_Name"));
        student.setLast_Name("");
        student.setClassroom_Name(map.get("Classroom_Name"));
        student.setClassroomTotal(totalmark);

        CommentUpdateFragment dialog = CommentUpdateFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("url", listCommentDetails);
        args.putInt("position", position);
        args.putString("totalmark",totalmark);
        args.putSerializable("student",student);
        args.putSerializable("comment", map.get("Teacher_Remark"));
        args.putSerializable("additional_comment", map.get("Additional_Comment"));
        args.putSerializable("Effort", map.get("Student_Effort_Grade"));
        args.putString("Subject_Attendance", map.get("Calculated_Subject_Attendance"));
        args. putString("topic", map.get("Topic_Strand"));
        args.putSerializable("list", listOfRemarks);

        dialog.setArguments(args);
        dialog.setTargetFragment(FinalReportSubjectComment.this, 111);
        dialog.show(ft, "student");
    }

    /**
     * Opens the traits dialog for one line item with request code 150. It passes the categories,
     * the rating options and the item's current trait maps, which are null when none were loaded.
     * The dialog is shown through mCommitCallback.onFragmentCommit.
     */
    private void showTraits(String itemID, int position)
    {
        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
            ft.remove(prev);
        ft.addToBackStack(null);

        ArrayList<HashMap<String, String>> listArr = maplistOfTraits.get(itemID);

        SubjectAssessmentDialog dialog = SubjectAssessmentDialog.newInstance();
        Bundle args = new Bundle();
        args.putSerializable("listOfCategory", listofDevCategory);
        args.putSerializable("listOfRatings", listOfRating);
        args.putSerializable("listOfSelected", listArr);
        args.putString("ItemID", itemID);
        dialog.setArguments(args);
        dialog.setTargetFragment(FinalReportSubjectComment.this, 150);
        mCommitCallback.onFragmentCommit(dialog, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 111, 101 and 100 carry edited comment fields. They only change the local row map
        // and redraw it; nothing reaches the server until update is pressed.
        if (requestCode == 111 || requestCode == 101 || requestCode == 100)
        {
            String comment = data.getStringExtra("comment");
            String additional_comment = data.getStringExtra("additional_comment");
            String effort = data.getStringExtra("Effort");
            String topic = data.getStringExtra("topic");

            // The row is found by the position sent back by the dialog, with 0 as the default when
            // the extra is missing.
            int position = data.getIntExtra("position", 0);
            HashMap<String, String> hashmap = listOfMarks.get(position);

            // Attendance is replaced only when the dialog returns it, so a dialog that leaves it
            // out keeps the loaded value.
            if(data.hasExtra("Subject_Attendance"))
                hashmap.put("Calculated_Subject_Attendance",data.getStringExtra("Subject_Attendance"));

            hashmap.put("Teacher_Remark", comment);
            hashmap.put("Additional_Comment", additional_comment);
            hashmap.put("Student_Effort_Grade", effort);
            hashmap.put("Topic_Strand", topic);

            listOfMarks.set(position, hashmap);
            setData();
        }
        else if(requestCode==150)
        {
            // The traits dialog's list replaces the stored traits for that line item.
            // sendTraitsData then decides whether each entry becomes a POST, PUT or DELETE when
            // the user next saves.
            String itemid=data.getStringExtra("ItemID");
            ArrayList<HashMap<String, String>> arrListSelected = (ArrayList<HashMap<String, String>>) data.getSerializableExtra("listOfSelected");
            maplistOfTraits.put(itemid, arrListSelected);
        }else if(requestCode==107)
        {
        		// The teacher picker returns names separated by commas. They replace
        		// selectedTeacher completely and are shown joined by " | ". When nothing is
        		// returned, selectedTeacher stays empty and the displayed text is left unchanged.
        		selectedTeacher.clear();
        		String strSelectedTeachers = data.getStringExtra("selectedstudentname");
        		StringBuilder sbSelectedTeachers = new StringBuilder();
        		if(strSelectedTeachers!=null) {
        				String[] strTeacherId = strSelectedTeachers.split(",");
        				for(int i=0;i<strTeacherId.length;i++) {
        						selectedTeacher.add(strTeacherId[i]);
        						sbSelectedTeachers.append(strTeacherId[i]);
        						sbSelectedTeachers.append(" | ");
        					}
        		}
        		if(sbSelectedTeachers.toString().trim().length() > 0) {
        		String stringTeachers = sbSelectedTeachers.toString().substring(0, sbSelectedTeachers.length() - 2);
        		spTeacher.setText(stringTeachers);
        		}
        }
    }
    
    /**
     * Clears the "ischecked" mark on every teacher in the filtered list. callWebService calls it
     * before a reload so that only the teachers in the newly loaded Teacher_Name end up marked.
     */
    public void resetlocalTeacher() {
		for(HashMap<String, String> key : listOfTeacher) {
			key.put("ischecked", "false");
		}
	}

}
