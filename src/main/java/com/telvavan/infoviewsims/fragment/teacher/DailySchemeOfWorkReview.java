/*
 * Shows one teacher's daily scheme of work for a class, course, term and creation time, and lets a
 * permitted reviewer evaluate it or produce and send its PDF. getLessonNote fetches the note rows,
 * keeps those matching the creation time and groups them per lesson number into strand,
 * sub-strand, content, indicator, core-competency and activity lists. Choosing a lesson number
 * copies that lesson's lists into static fields, which the static ReviewPageAdapter reads to build
 * seven pages. Evaluation first fetches the chosen signer's signature when a known signer is
 * named, then sends one update request per kept row.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class DailySchemeOfWorkReview
 *
 * This Fragment is to display the 'Daily Scheme Of Work Review' view.
 */
public class DailySchemeOfWorkReview extends BaseFragment {

    //Daily Scheme Of Work Helpers
    private ArrayList<HashMap<String, String>> listOfScheme = new ArrayList<>();
    /**
     * Maps a lesson number to five lists under the keys lStrand, lSubStrand, lContent, lIndicator
     * and lCoreComp. Each list holds single-entry maps that chain by key: a strand map is keyed
     * "Strand", a sub-strand map by its strand text, a content map by its sub-strand text, an
     * indicator map by its content standard text and a core-competency map by its indicator text.
     * The pager pages rely on these keys to nest each level under the one before.
     */
    private HashMap<String, HashMap<String, List<HashMap<String, String>>>> selectedPlan = new HashMap<>();
    /**
     * Maps a lesson number to the note attributes whose name contains "activity" in any case. An
     * entry is made only when a lesson has at least one such attribute, so a lookup must allow a
     * missing key, as loadPrevious does.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> selectedActivityMap = new HashMap<>();

    //Strand Helper
    private static List<HashMap<String, String>> selectedStrandlist = new ArrayList<>();

    //Sub-Strand Helpers
    private static List<HashMap<String, String>> selectedSubStrandlist = new ArrayList<>();

    //Content-Standard Helpers
    private static List<HashMap<String, String>> selectedContentlist = new ArrayList<>();

    //Indicators Helpers
    private static List<HashMap<String, String>> selectedIndicatorlist = new ArrayList<>();

    //Core competency Helpers
    private static List<HashMap<String, String>> selectedCoreCompList = new ArrayList<>();

    //Performance and Key Words Helpers
    private static String strPerformance, strKeywords, strResource;
    /**
     * Activity attributes of the lesson shown in the pager. Like the selected lists above it is
     * static, so the static nested ReviewPageAdapter can read it without a reference to the
     * fragment; loadPrevious replaces it with a copy of the chosen lesson's list before building a
     * new adapter.
     */
    private static ArrayList<HashMap<String, String>> ActivityMap = new ArrayList<>();

    //Authorised Signature
    private ArrayList<HashMap<String, String>> listOfSignatures = new ArrayList<>();
    /**
     * Names copied from listOfSignatures after that list is sorted, in the same order, so index i
     * here names entry i there; the evaluate button relies on this to find the signer's
     * User_Identifier.
     */
    private List<String> listSignature = new ArrayList<>();
    /**
     * Signature_Content of the chosen signer, set by getSignature just before it calls evaluate;
     * evaluate only sends it when it is non-blank.
     */
    private String signature;

    //Drop Down
    private List<String> listState = new ArrayList<>();
    private List<String> listStatus = new ArrayList<>();
    /**
     * Lesson numbers of the loaded note, sorted numerically. The list is cleared and refilled in
     * place, so it stays the same object handed to setDropdownFilter in initUI. Send, generate and
     * lesson selection all check the typed text against it.
     */
    private List<String> listLessonNum = new ArrayList<>();

    //Helpers
    private static HashMap<String, String> resourcesMap = new HashMap<>();
    /**
     * Lesson number to a map holding Key_Words and Performance_Indicator. It is written for every
     * kept row, so the last row of a lesson wins, and every lesson number in selectedPlan also has
     * an entry here, which loadPrevious depends on.
     */
    private HashMap<String, HashMap<String, String>> performanceKeyWordsMap = new HashMap<>();
    /**
     * Read from the fragment arguments in onCreateView; they build the lesson note query and,
     * converted with Integer.valueOf, the body of the PDF generation request.
     */
    private String strTermID, strCourseID, strTeacherID, strClassID, strType, strCreatedDate;
    private ReviewPageAdapter reviewPageAdapter;

    //User Interface
    private FloatingActionButton btnView;
    private CheckBox chkVisible;
    private TextView tvCourse, tvLevelName, tvTermName;
    private EditText edtComment;
    private AutoCompleteTextView spLessonNum, spAuthorisedSignature, spState, spStatus;
    private Button btnEvaluate;
    private UserPreference pref;
    /**
     * PDF address taken from the last kept row; the preview button is hidden when it is blank and
     * otherwise opens it.
     */
    private String strURL;
    private ViewPager vpReview;
    private ScrollView llEvaluate;
    private LinearLayout llReview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before the arguments are read because both loaders write into them: the
        // lesson note fills the header and dropdowns, and the signature cache fills the signer
        // list.
        View view = inflater.inflate(R.layout.dailyschemeofworkreview, container, false);
        pref = new UserPreference(getActivity());
        setTitle("Daily Scheme Of Work Review");
        initUI(view);
        Bundle bundle = this.getArguments();
        // Without any arguments there is nothing to review, so the fragment pops itself off the
        // back stack and loads nothing.
        if (bundle != null) {
            strTeacherID = bundle.getString("Teacher_Identifier");
            strCourseID = bundle.getString("Course_Identifier");
            strTermID = bundle.getString("School_Term_Identifier");
            strClassID = bundle.getString("Classroom_Identifier");
            strType = bundle.getString("Teacher_Lesson_Category");
            strCreatedDate = bundle.getString("Created_Datetime");
            // The lesson note arrives asynchronously from the server, while the signer list is
            // parsed at once from the cached JSON held in preferences.
            getLessonNote();
            getAuthorisedSignature();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return view;
    }

    /**
     * Initialize all Views with the view
     *
     * @param view is the loaded layout
     */
    private void initUI(final View view) {
        llEvaluate = (ScrollView) view.findViewById(R.id.llevaluate);
        llReview = (LinearLayout) view.findViewById(R.id.llreview);
        vpReview = (ViewPager) view.findViewById(R.id.pagereview);
        // The tab strip is a child of the pager, so it is looked up from vpReview rather than from
        // the root view.
        PagerTabStrip pagerTabStrip = (PagerTabStrip) vpReview.findViewById(R.id.pager_header);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.head_bottom_blue_color));
        tvCourse = (TextView) view.findViewById(R.id.tvcourse);
        tvLevelName = (TextView) view.findViewById(R.id.tvlevelname);
        tvTermName = (TextView) view.findViewById(R.id.tvtermname);
        edtComment = (EditText) view.findViewById(R.id.edtevaluation);
        spAuthorisedSignature = (AutoCompleteTextView) view.findViewById(R.id.spauthorisedsignature);
        spState = (AutoCompleteTextView) view.findViewById(R.id.spstate);
        spStatus = (AutoCompleteTextView) view.findViewById(R.id.spstatus);
        spLessonNum = (AutoCompleteTextView) view.findViewById(R.id.splessonnum);
        btnEvaluate = (Button) view.findViewById(R.id.btnevaluate);
        btnView = (FloatingActionButton) view.findViewById(R.id.btnpreview);
        chkVisible = (CheckBox) view.findViewById(R.id.chkvisible);
        ImageView imgAuthorisedSignature = (ImageView) view.findViewById(R.id.imgauthorisedsignature);
        ImageView imgState = (ImageView) view.findViewById(R.id.imgstate);
        ImageView imgStatus = (ImageView) view.findViewById(R.id.imgstatus);
        ImageView imgLessonNum = (ImageView) view.findViewById(R.id.imglessonnum);
        // The three review dropdown buttons start disabled and are only enabled at the end of
        // initUI for users with the head teacher lesson-note permission; the lesson number button
        // stays usable for everyone.
        imgAuthorisedSignature.setEnabled(false);
        imgState.setEnabled(false);
        imgStatus.setEnabled(false);
        String[] status = getResources().getStringArray(R.array.statusactive);
        String[] state = getResources().getStringArray(R.array.state_status);
        spState.setAdapter(spinnerAdap(state));
        spStatus.setAdapter(spinnerAdap(status));
        // These fixed lists mirror the adapters' contents and are what the evaluate button checks
        // the typed State and Status against.
        listState = Arrays.asList(state);
        listStatus = Arrays.asList(status);
        // listSignature and listLessonNum are still empty here; they are later cleared and
        // refilled in place, never replaced, so the lists passed now are the ones that receive the
        // loaded values.
        setDropdownFilter(spAuthorisedSignature, imgAuthorisedSignature, listSignature);
        setDropdownFilter(spState, imgState, listState);
        setDropdownFilter(spStatus, imgStatus, listStatus);
        setDropdownFilter(spLessonNum, imgLessonNum, listLessonNum);
        // Picking a lesson number from the dropdown rebuilds the pager for that lesson; typing a
        // number without picking it does not.
        spLessonNum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loadPrevious();
            }
        });
        // The two radio buttons switch between the evaluation form and the review pager by
        // visibility alone; nothing is reloaded.
        view.findViewById(R.id.rbevaluate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llReview.setVisibility(View.GONE);
                llEvaluate.setVisibility(View.VISIBLE);
            }
        });
        view.findViewById(R.id.rbreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llEvaluate.setVisibility(View.GONE);
                llReview.setVisibility(View.VISIBLE);
            }
        });
        view.findViewById(R.id.btnedit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing hands this fragment's loaded data, including the static resourcesMap, to
                // the update screen as Serializable arguments; without the update permission only
                // a message is shown.
                if (pref.getPERMISSION_UPDATESCHEMEOFWORK()) {
                    UpdateDailySchemeOfWork updateDailySchemeOfWork = new UpdateDailySchemeOfWork();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("listOfScheme", listOfScheme);
                    bundle.putSerializable("resourcesMap", resourcesMap);
                    bundle.putSerializable("selectedActivityMap", selectedActivityMap);
                    bundle.putSerializable("performanceKeyWordsMap", performanceKeyWordsMap);
                    updateDailySchemeOfWork.setArguments(bundle);
                    mCommitCallback.onFragmentCommit(updateDailySchemeOfWork, true);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
        // Opens the PDF address from the latest lesson note load; the button is only shown when
        // that address is non-blank.
        btnView.setOnClickListener(v -> {
            Utils.previewPdf(getActivity(), strURL);
        });
        view.findViewById(R.id.btnsend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs a lesson number that exactly matches a loaded one, since
                // generateLink puts it into the body as an integer; otherwise the field's hint
                // text is shown as the message.
                String strNum = spLessonNum.getText().toString();
                if (listLessonNum.contains(strNum)) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    final EditText edtReceiver = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only a valid address closes the dialog; send notice "1" makes
                            // generateLink show a sent confirmation instead of reloading the note.
                            if (Utils.isValidEmail(edtReceiver.getText().toString())) {
                                generateLink(edtReceiver.getText().toString(), "1");
                                dialog.dismiss();
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.invalid_email));
                            }
                        }
                    });
                    dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // Widens the dialog to the full screen width while its height fits the
                    // content.
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                } else {
                    Utils.showToast(getActivity(), spLessonNum.getHint().toString());
                }
            }
        });
        view.findViewById(R.id.btngenerate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strNum = spLessonNum.getText().toString();
                if (listLessonNum.contains(strNum)) {
                    // An empty receiver makes generateLink use the school email, and send notice
                    // "0" makes it reload the lesson note on success so the new PDF address and
                    // the preview button take effect.
                    generateLink("", "0");
                } else {
                    Utils.showToast(getActivity(), spLessonNum.getHint().toString());
                }
            }
        });
        btnEvaluate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the head teacher permission the click does nothing. State and status
                // must each equal one of the resource values. A recognised signer name leads to
                // getSignature, which calls evaluate once the signature arrives; any other text,
                // blank included, calls evaluate directly and an empty Approval_By is sent.
                if (pref.getPERMISSION_LESSONNOTESHEADTEACHER()) {
                    String state = spState.getText().toString();
                    String status = spStatus.getText().toString();
                    String sign = spAuthorisedSignature.getText().toString();
                    if (!listState.contains(state)) {
                        Utils.showToast(getActivity(), "Select State");
                    } else if (!listStatus.contains(status)) {
                        Utils.showToast(getActivity(), "Select Status");
                    } else if (listSignature.contains(sign)) {
                        // indexOf finds the right entry because setAuthorisedSignature sorts
                        // listOfSignatures before copying the names, keeping both lists in the
                        // same order. With two signers of the same name, the first one is used.
                        HashMap<String, String> signMap = listOfSignatures.get(listSignature.indexOf(sign));
                        String strSignID = signMap.get("User_Identifier");
                        getSignature(strSignID);
                    } else {
                        evaluate();
                    }
                }
            }
        });
        vpReview.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Pages are rebuilt only once a swipe has settled, never mid-drag. Together with POSITION_NONE, every settled swipe
                // re-inflates all live pages.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reviewPageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        // Only users with the head teacher lesson-note permission get the comment, dropdowns,
        // visibility box, evaluate button and dropdown buttons enabled here.
        if (pref.getPERMISSION_LESSONNOTESHEADTEACHER()) {
            edtComment.setEnabled(true);
            edtComment.setClickable(true);
            spStatus.setEnabled(true);
            btnEvaluate.setEnabled(true);
            chkVisible.setEnabled(true);
            spState.setEnabled(true);
            spAuthorisedSignature.setEnabled(true);
            imgAuthorisedSignature.setClickable(true);
            imgState.setClickable(true);
            imgStatus.setClickable(true);
            imgAuthorisedSignature.setEnabled(true);
            imgState.setEnabled(true);
            imgStatus.setEnabled(true);
        }
    }

    /**
     * Method to load the cached authorised signatures
     */
    private void getAuthorisedSignature() {
        // Rebuilds the signer list from the cached JSON array; each entry must have Name,
        // User_Identifier and Authorized_Signature_Identifier. An unparsable cache or a missing
        // key throws into the catch, leaving the entries read so far in listOfSignatures but no
        // names in the dropdown.
        listOfSignatures.clear();
        try {
            JSONArray array = new JSONArray(pref.getSignatureCache());
            if (array.length() > 0) {
                for (int j = 0; j < array.length(); j++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject jsonObject = array.getJSONObject(j);
                    map.put("Name", jsonObject.getString("Name"));
                    map.put("User_Identifier", jsonObject.getString("User_Identifier"));
                    map.put("Authorized_Signature_Identifier", jsonObject.getString("Authorized_Signature_Identifier"));
                    listOfSignatures.add(map);
                }
                if (listOfSignatures.size() > 0) {
                    setAuthorisedSignature();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Sets the list authorised signature to the AutoCompleteTextView
    private void setAuthorisedSignature() {
        listSignature.clear();
        // Sorting by Name happens before the names are copied so that index i of listSignature
        // names entry i of listOfSignatures. Example: cached names B then A become A then B in
        // both lists.
        Collections.sort(listOfSignatures, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("Name").compareTo(rhs.get("Name"));
            }
        });
        for (HashMap<String, String> map : listOfSignatures) {
            String name = map.get("Name");
            listSignature.add(name);
        }
        spAuthorisedSignature.setAdapter(spinnerAdap2(listSignature));
    }

    /**
     * Gets the content of the selected signature from the server
     */
    private void getSignature(String strSignID) {
        Map<String, String> params = new HashMap<>();
        // Asks for the active signature of the chosen user at this school with detail=1; the
        // response is read as a JSON array.
        params.put("url", Constant.URL + "school/authorized_signature?school_id=" + pref.getSchoolId() + "&status=active&user_id=" + strSignID + "&detail=1");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    // Only the first element of the response is used. An empty array throws into
                    // the catch, which shows an error, and evaluate is then not called.
                    JSONObject jsonObject = new JSONArray(result).getJSONObject(0);
                    signature = jsonObject.getString("Signature_Content");
                    evaluate();
                } catch (Exception e) {
                    e.printStackTrace();
                    displayErrorAlert("The authorised signature could not be loaded.");
                }
            }

            @Override
            public void onFailed(String result) {
                // A request failure shows the returned text and evaluate is not called, so nothing
                // is saved.
                displayErrorAlert(result);
            }
        });
    }

    /**
     * Gets the lesson note for the selected class room, course, teacher from the server
     */
    private void getLessonNote() {
        // The per-load lists and maps are emptied before the request; resourcesMap and
        // performanceKeyWordsMap are only overwritten per lesson number as rows arrive.
        listOfScheme.clear();
        selectedPlan.clear();
        selectedActivityMap.clear();
        HashMap<String, String> header = new HashMap<>();
        // The query selects notes by teacher, course, term, class and lesson category; matching on
        // creation time happens afterwards on the client.
        header.put("url", Constant.URL + "review_lesson_notes?teacher_id=" + strTeacherID + "&course_id=" + strCourseID + "&term_id=" + strTermID + "&class_id=" + strClassID + "&type=" + strType);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, header, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray dataArray = new JSONArray(result);
                    String className = "", curName = "", status = "", statusValue = "", approval = "", evaluation = "", visibility = "";
                    // Each kept row must carry every key read below, since getString throws on a
                    // missing key and the catch then shows the raw response as an error.
                    for (int i = 0; i < dataArray.length(); i++) {
                        HashMap<String, String> resultMap = new HashMap<>();
                        JSONObject jsonObject = dataArray.getJSONObject(i);
                        String strDate = jsonObject.getString("Created_Datetime");
                        // Only rows whose Created_Datetime equals the chosen one, ignoring case,
                        // are kept; all others are skipped entirely.
                        if (strCreatedDate.equalsIgnoreCase(strDate)) {
                            resultMap.put("Teacher_Lesson_Note_Identifier", jsonObject.getString("Teacher_Lesson_Note_Identifier"));
                            resultMap.put("Classroom_Lesson_Identifier", jsonObject.getString("Classroom_Lesson_Identifier"));
                            resultMap.put("Teacher_Lesson_Identifier", jsonObject.getString("Teacher_Lesson_Identifier"));
                            resultMap.put("Course_Identifier", jsonObject.getString("Course_Identifier"));
                            resultMap.put("Strand_Code", jsonObject.getString("Strand_Code"));
                            resultMap.put("Reference_Material", jsonObject.getString("Reference_Material"));
                            resultMap.put("Sub_Strand_Code", jsonObject.getString("Sub_Strand_Code"));
                            resultMap.put("Content_Standards", jsonObject.getString("Content_Standards"));
                            resultMap.put("Strand_Sub_Strand_Content_Identifier", jsonObject.getString("Strand_Sub_Strand_Content_Identifier"));
                            resultMap.put("Created_Datetime", jsonObject.getString("Created_Datetime"));
                            resultMap.put("Core_Competencies", jsonObject.getString("Core_Competencies"));
                            resultMap.put("Core_Competency_Identifier", jsonObject.getString("Core_Competency_Identifier"));
                            resultMap.put("Lesson_Number", jsonObject.getString("Lesson_Number"));
                            resultMap.put("Lesson_Note_Status", jsonObject.getString("Lesson_Note_Status"));
                            resultMap.put("Teacher_Lesson_Status", jsonObject.getString("Teacher_Lesson_Status"));
                            resultMap.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
                            resultMap.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                            resultMap.put("Classroom_Lesson_Week_Number", jsonObject.getString("Classroom_Lesson_Week_Number"));
                            resultMap.put("Evaluation_Comment", jsonObject.getString("Evaluation_Comment"));
                            resultMap.put("Notes_Visible_to_Parents", jsonObject.getString("Notes_Visible_to_Parents"));
                            resultMap.put("Term_Number", jsonObject.getString("Term_Number"));
                            resultMap.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
                            resultMap.put("Performance_Indicator", jsonObject.getString("Performance_Indicator"));
                            resultMap.put("Keywords", jsonObject.getString("Keywords"));
                            resultMap.put("Level_Name", jsonObject.getString("Level_Name"));
                            resultMap.put("Total_Students", jsonObject.getString("Total_Students"));
                            resultMap.put("Approval_By", jsonObject.getString("Approval_By"));
                            resultMap.put("Sub_Strand_Description", jsonObject.getString("Sub_Strand_Description"));
                            resultMap.put("Content_Standard_Description", jsonObject.getString("Content_Standard_Description"));
                            resultMap.put("Indicator_Examplar_Description", jsonObject.getString("Indicator_Examplar_Description"));
                            resultMap.put("Indicator_Examplar_Activity_Identifier", jsonObject.getString("Indicator_Examplar_Activity_Identifier"));
                            resultMap.put("Indicator_Examplar_Identifier", jsonObject.getString("Indicator_Examplar_Identifier"));
                            resultMap.put("Strand_Description", jsonObject.getString("Strand_Description"));
                            resultMap.put("Name", jsonObject.getString("Name"));
                            resultMap.put("GES_Curriculum_Name", jsonObject.getString("GES_Curriculum_Name"));
                            resultMap.put("Teacher_Lesson_Category", jsonObject.getString("Teacher_Lesson_Category"));
                            resultMap.put("Teacher_First_Name", jsonObject.getString("Teacher_First_Name"));
                            resultMap.put("Teacher_Middle_Name", jsonObject.getString("Teacher_Middle_Name"));
                            resultMap.put("Teacher_Last_Name", jsonObject.getString("Teacher_Last_Name"));
                            resultMap.put("Teacher_Identifier", jsonObject.getString("Teacher_Identifier"));
                            resultMap.put("Teacher_Lesson_Note_Attributes", jsonObject.getString("Teacher_Lesson_Note_Attributes"));
                            resultMap.put("SOL_S3_PDF_URL", jsonObject.getString("SOL_S3_PDF_URL"));
                            // The attributes are read again as an array, which feeds both the
                            // indicator lists and the activity lists below.
                            JSONArray array = jsonObject.getJSONArray("Teacher_Lesson_Note_Attributes");
                            listOfScheme.add(resultMap);
                            // Resources and keywords are keyed by lesson number, so with several
                            // rows for one lesson the last row's values are kept.
                            resourcesMap.put(resultMap.get("Lesson_Number"), resultMap.get("Reference_Material"));

                            //Keywords and Performance
                            HashMap<String, String> keywordsMap = new HashMap<>();
                            keywordsMap.put("Key_Words", resultMap.get("Keywords"));
                            keywordsMap.put("Performance_Indicator", resultMap.get("Performance_Indicator"));
                            performanceKeyWordsMap.put(resultMap.get("Lesson_Number"), keywordsMap);
                            // These header values are overwritten by each kept row, so the screen
                            // ends up showing the values of the last kept row.
                            className = resultMap.get("Classroom_Name");
                            curName = resultMap.get("GES_Curriculum_Name");
                            status = resultMap.get("Lesson_Note_Status");
                            statusValue = resultMap.get("Teacher_Lesson_Status");
                            approval = getText(resultMap.get("Approval_By"));
                            evaluation = getText(resultMap.get("Evaluation_Comment"));
                            visibility = getText(resultMap.get("Notes_Visible_to_Parents"));
                            strURL = getText(resultMap.get("SOL_S3_PDF_URL"));
                            // The first row of a lesson number creates its five lists; later rows
                            // of the same lesson merge into them in the else branch.
                            if (!selectedPlan.containsKey(resultMap.get("Lesson_Number"))) {
                                HashMap<String, List<HashMap<String, String>>> resultPlan = new HashMap<>();
                                List<HashMap<String, String>> lStrand = new ArrayList<>();
                                List<HashMap<String, String>> lSubStrand = new ArrayList<>();
                                List<HashMap<String, String>> lContent = new ArrayList<>();
                                List<HashMap<String, String>> lIndicator = new ArrayList<>();
                                List<HashMap<String, String>> lCoreComp = new ArrayList<>();
                                HashMap<String, String> strand = new HashMap<>();
                                HashMap<String, String> subStrand = new HashMap<>();
                                HashMap<String, String> content = new HashMap<>();
                                strand.put("Strand", resultMap.get("Strand_Description"));
                                subStrand.put(resultMap.get("Strand_Description"), resultMap.get("Sub_Strand_Description"));
                                content.put(resultMap.get("Sub_Strand_Description"), resultMap.get("Content_Standard_Description"));
                                lStrand.add(strand);
                                lSubStrand.add(subStrand);
                                lContent.add(content);
                                // Attributes whose name does not contain "activity" become
                                // indicators keyed by the content standard, and each indicator
                                // text keys a core-competency entry holding the row's
                                // Core_Competencies. Example: content standard C with attributes
                                // named "Indicator" (text I1) and "Activity 1" gives lIndicator
                                // [{C: I1}] and lCoreComp [{I1: the row's competencies}].
                                if (array.length() > 0) {
                                    for (int s = 0; s < array.length(); s++) {
                                        String strName = array.getJSONObject(s).getString("Lesson_Note_Attribute_Name");
                                        if (!strName.toLowerCase().contains("activity")) {
                                            HashMap<String, String> indicator = new HashMap<>();
                                            HashMap<String, String> coreCompe = new HashMap<>();
                                            indicator.put(resultMap.get("Content_Standard_Description"), array.getJSONObject(s).getString("Lesson_Note_Attribute_Description"));
                                            lIndicator.add(indicator);
                                            coreCompe.put(indicator.get(resultMap.get("Content_Standard_Description")), resultMap.get("Core_Competencies"));
                                            lCoreComp.add(coreCompe);
                                        }
                                    }
                                }
                                resultPlan.put("lStrand", lStrand);
                                resultPlan.put("lSubStrand", lSubStrand);
                                resultPlan.put("lContent", lContent);
                                resultPlan.put("lIndicator", lIndicator);
                                resultPlan.put("lCoreComp", lCoreComp);
                                selectedPlan.put(resultMap.get("Lesson_Number"), resultPlan);
                            } else {
                                HashMap<String, List<HashMap<String, String>>> resultPlan = selectedPlan.get(resultMap.get("Lesson_Number"));
                                List<HashMap<String, String>> lStrand = resultPlan.get("lStrand");
                                boolean hasStrand = false;
                                List<HashMap<String, String>> lSubStrand = resultPlan.get("lSubStrand");
                                boolean hasSubStrand = false;
                                List<HashMap<String, String>> lContent = resultPlan.get("lContent");
                                boolean hasContent = false;
                                List<HashMap<String, String>> lIndicator = resultPlan.get("lIndicator");
                                List<HashMap<String, String>> lCoreComp = resultPlan.get("lCoreComp");
                                // Within one lesson, strands, sub-strands and content standards
                                // are deduplicated across rows, a sub-strand only under the same
                                // strand. An indicator already recorded for the content standard
                                // is skipped with its core competencies.
                                for (HashMap<String, String> map : lStrand) {
                                    if (map.containsValue(resultMap.get("Strand_Description"))) {
                                        hasStrand = true;
                                    }
                                }
                                for (HashMap<String, String> map : lSubStrand) {
                                    // A sub-strand counts as present only when a stored map,
                                    // looked up by this row's strand, holds the same sub-strand.
                                    // Example: with {S1: A} stored, a row with strand S2 and
                                    // sub-strand A is added as {S2: A}, while S1 with A is not
                                    // added again.
                                    if (resultMap.get("Sub_Strand_Description").equals(map.get(resultMap.get("Strand_Description")))) {
                                        hasSubStrand = true;
                                    }
                                }
                                for (HashMap<String, String> map : lContent) {
                                    // Content standards are matched by value alone, whatever
                                    // sub-strand they were stored under, so a standard already
                                    // listed under another sub-strand is not added again.
                                    if (map.containsValue(resultMap.get("Content_Standard_Description"))) {
                                        hasContent = true;
                                    }
                                }
                                if (array.length() > 0) {
                                    for (int s = 0; s < array.length(); s++) {
                                        String strName = array.getJSONObject(s).getString("Lesson_Note_Attribute_Name");
                                        if (!strName.toLowerCase().contains("activity")) {
                                            HashMap<String, String> indicator = new HashMap<>();
                                            HashMap<String, String> coreCompe = new HashMap<>();
                                            indicator.put(resultMap.get("Content_Standard_Description"), array.getJSONObject(s).getString("Lesson_Note_Attribute_Description"));
                                            // Map equality compares the single key and value, so
                                            // the same indicator text under the same content
                                            // standard is skipped together with its
                                            // core-competency entry.
                                            if (lIndicator.contains(indicator)) continue;
                                            lIndicator.add(indicator);
                                            coreCompe.put(indicator.get(resultMap.get("Content_Standard_Description")), resultMap.get("Core_Competencies"));
                                            lCoreComp.add(coreCompe);
                                        }
                                    }
                                }
                                if (!hasStrand) {
                                    HashMap<String, String> strand = new HashMap<>();
                                    strand.put("Strand", resultMap.get("Strand_Description"));
                                    lStrand.add(strand);
                                }
                                if (!hasSubStrand) {
                                    HashMap<String, String> subStrand = new HashMap<>();
                                    subStrand.put(resultMap.get("Strand_Description"), resultMap.get("Sub_Strand_Description"));
                                    lSubStrand.add(subStrand);
                                }
                                if (!hasContent) {
                                    HashMap<String, String> content = new HashMap<>();
                                    content.put(resultMap.get("Sub_Strand_Description"), resultMap.get("Content_Standard_Description"));
                                    lContent.add(content);
                                }
                                // The lists were changed in place, so putting them back stores the
                                // same objects again.
                                resultPlan.put("lStrand", lStrand);
                                resultPlan.put("lSubStrand", lSubStrand);
                                resultPlan.put("lContent", lContent);
                                resultPlan.put("lIndicator", lIndicator);
                                resultPlan.put("lCoreComp", lCoreComp);
                                selectedPlan.put(resultMap.get("Lesson_Number"), resultPlan);
                            }

                            //Activity
                            if (!selectedActivityMap.containsKey(resultMap.get("Lesson_Number"))) {
                                if (array.length() > 0) {
                                    ArrayList<HashMap<String, String>> activityArray = new ArrayList<>();
                                    for (int s = 0; s < array.length(); s++) {
                                        JSONObject object = array.getJSONObject(s);
                                        String strName = object.getString("Lesson_Note_Attribute_Name");
                                        if (strName.toLowerCase().contains("activity")) {
                                            HashMap<String, String> activity = new HashMap<>();
                                            activity.put("Lesson_Note_Attribute_Name", object.getString("Lesson_Note_Attribute_Name"));
                                            activity.put("Lesson_Note_Attribute_Description", object.getString("Lesson_Note_Attribute_Description"));
                                            activity.put("Phase_Starter_Main", object.getString("Phase_Starter_Main"));
                                            activity.put("Resource", object.getString("Resource"));
                                            activityArray.add(activity);
                                        }
                                    }
                                    if (activityArray.size() > 0) {
                                        selectedActivityMap.put(resultMap.get("Lesson_Number"), activityArray);
                                    }
                                }
                            }
                        }
                    }
                    // With no kept rows nothing on screen is updated.
                    if (listOfScheme.size() > 0) {
                        tvCourse.setText(curName);
                        tvLevelName.setText(className);
                        spState.setText(status);
                        spStatus.setText(statusValue);
                        spAuthorisedSignature.setText(approval);
                        edtComment.setText(evaluation);
                        // Notes_Visible_to_Parents is compared as text, so only "1" ticks the box.
                        if (visibility.equalsIgnoreCase("1")) {
                            chkVisible.setChecked(true);
                        } else {
                            chkVisible.setChecked(false);
                        }
                        if (getText(strURL).trim().length() == 0) {
                            btnView.hide();
                        } else {
                            btnView.show();
                        }
                        // Lesson numbers come from selectedPlan's keys, one per distinct number.
                        Set<String> set = selectedPlan.keySet();
                        listLessonNum.clear();
                        listLessonNum.addAll(set);
                        Collections.sort(listLessonNum, new Comparator<String>() {
                            @Override
                            public int compare(String lhs, String rhs) {
                                // Sorted numerically rather than as text: keys 10, 2 and 1 come
                                // out as 1, 2, 10. A non-numeric lesson number throws here and
                                // ends in the error alert.
                                int l = Integer.valueOf(lhs);
                                int r = Integer.valueOf(rhs);
                                return l < r ? -1 : (l > r) ? 1 : 0;
                            }
                        });
                        // The pager stays empty until a number is picked from this list, which
                        // calls loadPrevious.
                        spLessonNum.setAdapter(spinnerAdap2(listLessonNum));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse failure shows the raw response text as the error.
                    displayErrorAlert(result);
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /**
     * Load the view selected by the user to display
     */
    private void loadPrevious() {
        // Only text that is a key of selectedPlan rebuilds the pager; anything else leaves the
        // previous lesson on screen.
        String strNum = spLessonNum.getText().toString();
        if (selectedPlan.containsKey(strNum)) {
            HashMap<String, List<HashMap<String, String>>> resultPlan = selectedPlan.get(strNum);
            // Each list is copied, so the static lists are separate objects from those held in
            // selectedPlan, though the maps inside them are shared.
            selectedStrandlist = new ArrayList<>(resultPlan.get("lStrand"));
            selectedSubStrandlist = new ArrayList<>(resultPlan.get("lSubStrand"));
            selectedContentlist = new ArrayList<>(resultPlan.get("lContent"));
            selectedIndicatorlist = new ArrayList<>(resultPlan.get("lIndicator"));
            selectedCoreCompList = new ArrayList<>(resultPlan.get("lCoreComp"));
            if (selectedActivityMap.containsKey(strNum)) {
                ActivityMap = new ArrayList<>(selectedActivityMap.get(strNum));
            } else {
                ActivityMap = new ArrayList<>();
            }
            // An entry exists for every key of selectedPlan, since both maps are written from the
            // same kept rows.
            HashMap<String, String> keywordMap = performanceKeyWordsMap.get(strNum);
            strKeywords = keywordMap.get("Key_Words");
            strPerformance = keywordMap.get("Performance_Indicator");
            strResource = getText(resourcesMap.get(strNum));
            // The static lists must be filled before the adapter is made, because its pages read
            // them when instantiated. Setting a new adapter makes all seven pages build from the
            // new lesson.
            reviewPageAdapter = new ReviewPageAdapter(getActivity());
            vpReview.setAdapter(reviewPageAdapter);
        }
    }

    /**
     * Method to send the evaluated lesson note scheme of work for all the lessons to the server for saving
     */
    private void evaluate() {
        try {
            // The same form values are sent once per kept row, each as a one-element JSON array in
            // its own PUT. remaining counts outstanding replies and failure keeps the latest error
            // text; one-element arrays let the callbacks change them. Example: three rows where
            // the second fails: the third reply brings remaining to zero and the stored failure is
            // shown instead of success. With no rows nothing is sent and nothing is shown.
            final int[] remaining = {listOfScheme.size()};
            final String[] failure = {null};
            for (int s = 0; s < listOfScheme.size(); s++) {
                HashMap<String, String> map = listOfScheme.get(s);
                JSONObject object = new JSONObject();
                // Both identifiers must parse as integers; a parse failure ends the loop in the
                // catch, which only prints the stack trace.
                object.put("Teacher_Lesson_Note_Identifier", Integer.valueOf(map.get("Teacher_Lesson_Note_Identifier")));
                object.put("Teacher_Lesson_Identifier", Integer.valueOf(map.get("Teacher_Lesson_Identifier")));
                object.put("Evaluation_Comment", edtComment.getText().toString());
                object.put("Lesson_Note_Status", spState.getText().toString());
                object.put("Teacher_Lesson_Status", spStatus.getText().toString());
                if (signature != null && signature.trim().length() > 0) {
                    object.put("Approver_Signature", signature);
                }
                // Approval_By carries the typed name only when it matches a cached signer;
                // otherwise it is sent empty.
                if (listSignature.contains(spAuthorisedSignature.getText().toString())) {
                    object.put("Approval_By", spAuthorisedSignature.getText().toString());
                } else {
                    object.put("Approval_By", "");
                }
                object.put("Approval_Datetime", Utils.getCurrentDate());
                if (chkVisible.isChecked()) {
                    object.put("Notes_Visible_to_Parents", 1);
                } else {
                    object.put("Notes_Visible_to_Parents", 0);
                }
                // The nested Classroom object carries the classroom lesson identifier and repeats
                // the Status value as Classroom_Lesson_Status.
                JSONObject object1 = new JSONObject();
                object1.put("Classroom_Lesson_Identifier", map.get("Classroom_Lesson_Identifier"));
                String strStatus = spStatus.getText().toString();
                object1.put("Classroom_Lesson_Status", strStatus);
                object.put("Classroom", object1);
                JSONArray array = new JSONArray();
                array.put(object);
                HashMap<String, String> header = new HashMap<>();
                header.put("url", Constant.URL + "evaluate_lesson_notes");
                header.put("body", array.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.PUT, header, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        // An alert is shown once every row has responded. The screen is left
                        // only when no row failed; otherwise the failure is reported.
                        remaining[0]--;
                        if (remaining[0] == 0) {
                            if (failure[0] == null) {
                                displaySuccessAlert(result);
                                // The screen is left only on the last reply, and only when every
                                // row succeeded.
                                getActivity().getSupportFragmentManager().popBackStack();
                            } else {
                                displayErrorAlert(failure[0]);
                            }
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        failure[0] = result;
                        remaining[0]--;
                        if (remaining[0] == 0) {
                            // When this failure is the last reply, its own text is shown; when a
                            // success comes last, the stored failure text is shown there instead.
                            displayErrorAlert(result);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generate pdf link for lesson note
     */
    private void generateLink(String emailReceiver, String sendNotice) {
        try {
            // All identifiers and the typed lesson number are sent as integers; any that does not
            // parse ends in the catch and no request is made.
            String strNum = spLessonNum.getText().toString();
            JSONObject object = new JSONObject();
            object.put("Curriculum_Type", "Daily Scheme Of Work");
            object.put("Course_Identifier", Integer.valueOf(strCourseID));
            object.put("School_Term_Identifier", Integer.valueOf(strTermID));
            object.put("Classroom_Identifier", Integer.valueOf(strClassID));
            object.put("Teacher_Identifier", Integer.valueOf(strTeacherID));
            object.put("Send_Notification", sendNotice);
            object.put("User_Identifier", pref.getUserId());
            object.put("Lesson_Number", Integer.valueOf(strNum));
            object.put("Created_Datetime", strCreatedDate);
            // A blank receiver falls back to the school email from preferences.
            if (emailReceiver.trim().length() > 0) {
                object.put("Recepient_Email", emailReceiver);
            } else {
                object.put("Recepient_Email", pref.getSchoolEmail());
            }
            object.put("Created_By", pref.getName());
            HashMap<String, String> header = new HashMap<>();
            // This endpoint is built on the base URL held in preferences, while the other requests
            // in this class use Constant.URL.
            header.put("url", pref.getURL() + "generate_daily_scheme_of_work");
            header.put("body", object.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, header, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    // Send notice "0" comes from the generate button: the note is reloaded so
                    // strURL and the preview button reflect the new PDF. Any other value comes
                    // from the email dialog and only shows a confirmation.
                    if (sendNotice.equalsIgnoreCase("0")) {
                        displaySuccessAlert(result);
                        getLessonNote();
                    } else {
                        Utils.showAlert(getActivity(), "Success", "Daily lesson note successfully sent.");
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The selected lists and strings are static and outlive the view, so some are reset here;
        // the strand, sub-strand and core-competency lists keep their content until the next
        // loadPrevious replaces them.
        selectedContentlist.clear();
        selectedIndicatorlist.clear();
        ActivityMap.clear();
        strPerformance = "";
        strKeywords = "";
        reviewPageAdapter = new ReviewPageAdapter(getActivity());
    }

    /**
     * The Class ReviewPageAdapter is to display daily lesson note details by using a view pager
     */
    private static class ReviewPageAdapter extends PagerAdapter {

        /**
         * The adapter is static, so it keeps only this activity reference and reads lesson data
         * from the fragment's static fields, never from the fragment instance.
         */
        private Activity act;

        public ReviewPageAdapter(Activity act) {
            this.act = act;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Builds each page fresh from the static lists: a scrolling vertical container whose
            // contents depend on position, added to the pager container and returned as the page
            // key. getCount limits positions to 0 through 6, each with a case below.
            ScrollView scrollView = new ScrollView(act);
            scrollView.setFillViewport(true);
            LinearLayout linearLayout = new LinearLayout(act);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            switch (position) {
                case 0:
                    setStrandAdap(act, linearLayout);
                    break;
                case 1:
                    setSubStrandAdap(linearLayout);
                    break;
                case 2:
                    setContentAdap(linearLayout);
                    break;
                case 3:
                    setIndicatorMap(linearLayout);
                    break;
                case 4:
                    setCoreCompMap(linearLayout);
                    break;
                case 5:
                    setPerformanceAndKeyWords(linearLayout);
                    break;
                case 6:
                    setActivityMap(linearLayout);
                    break;
            }
            scrollView.addView(linearLayout);
            container.addView(scrollView);
            return scrollView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page key is the ScrollView returned by instantiateItem, so removing it drops the
            // whole page.
            ScrollView vScrollView = (ScrollView) object;
            container.removeView(vScrollView);
        }

        private void setStrandAdap(final Activity context, LinearLayout linearLayout) {
            // Each strand map has the single key "Strand"; rows use a checked text layout with the
            // check mark removed, so they read as plain text.
            linearLayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(context);
            for (final HashMap<String, String> map : selectedStrandlist) {
                View view = inflater.inflate(R.layout.row_checked_textview, linearLayout, false);
                CheckedTextView tvStrand = (CheckedTextView) view.findViewById(R.id.chktext);
                tvStrand.setText(map.get("Strand"));
                tvStrand.setCheckMarkDrawable(null);
                linearLayout.addView(view);
            }
        }

        private void setSubStrandAdap(LinearLayout llayout) {
            llayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);
            // One collapsible row per strand, whose detail list holds the sub-strands keyed by
            // that strand's text. Tapping the arrow animates the list open or closed and switches
            // the arrow image and caption with it.
            if (selectedStrandlist.size() > 0) {
                for (final HashMap<String, String> map : selectedStrandlist) {
                    View row = inflater.inflate(R.layout.rowedityearlyscheme, llayout, false);
                    row.setTag(0);
                    final ImageView imgCollapse = (ImageView) row.findViewById(R.id.imgcollapse);
                    TextView tvTitle = (TextView) row.findViewById(R.id.tvtitle);
                    final TextView tvSubStrand = (TextView) row.findViewById(R.id.tvsubstrands);
                    final LinearLayout llist = (LinearLayout) row.findViewById(R.id.lldetail);
                    tvTitle.setText("Strands: " + map.get("Strand"));
                    imgCollapse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (llist.getVisibility() == View.GONE) {
                                int position = (Integer) row.getTag();
                                Utils.animateViewDown(llist);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));
                                tvSubStrand.setVisibility(View.VISIBLE);
                            } else {
                                Utils.animateViewUp(llist);
                                imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
                                tvSubStrand.setVisibility(View.GONE);
                            }
                        }
                    });
                    llist.removeAllViews();
                    // Sub-strand entries are keyed by strand text, so matching is by text.
                    // Example: strand S1 with entries {S1: A}, {S2: B} and {S1: C} lists A and C.
                    for (int s = 0; s < selectedSubStrandlist.size(); s++) {
                        final HashMap<String, String> subStrand = selectedSubStrandlist.get(s);
                        if (subStrand.containsKey(map.get("Strand"))) {
                            View sub = inflater.inflate(R.layout.row_checked_textview, llayout, false);
                            sub.setTag(s);
                            CheckedTextView checkedTextView = (CheckedTextView) sub.findViewById(R.id.chktext);
                            checkedTextView.setText(subStrand.get(map.get("Strand")));
                            checkedTextView.setCheckMarkDrawable(null);
                            llist.addView(sub);
                        }
                    }
                    llayout.addView(row);
                }
            }
        }

        private void setContentAdap(LinearLayout llayout) {
            llayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);
            if (selectedSubStrandlist.size() > 0) {
                // Each sub-strand map has one key, its strand, so the inner loop runs once per map
                // and titles the row with the sub-strand text; a sub-strand stored under two
                // strands gets two rows.
                for (final HashMap<String, String> map : selectedSubStrandlist) {
                    Set<String> set = map.keySet();
                    for (final String strKey : set) {
                        View row = inflater.inflate(R.layout.rowedityearlyscheme, llayout, false);
                        row.setTag(0);
                        final ImageView imgCollapse = (ImageView) row.findViewById(R.id.imgcollapse);
                        TextView tvTitle = (TextView) row.findViewById(R.id.tvtitle);
                        final TextView tvSubString = (TextView) row.findViewById(R.id.tvsubstrands);
                        final LinearLayout llist = (LinearLayout) row.findViewById(R.id.lldetail);
                        tvTitle.setText("Sub - Strands: " + map.get(strKey));
                        tvSubString.setText("Content Standards");
                        imgCollapse.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (llist.getVisibility() == View.GONE) {
                                    int position = (Integer) row.getTag();
                                    Utils.animateViewDown(llist);
                                    imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));
                                    tvSubString.setVisibility(View.VISIBLE);
                                } else {
                                    Utils.animateViewUp(llist);
                                    imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
                                    tvSubString.setVisibility(View.GONE);
                                }
                            }
                        });
                        llist.removeAllViews();
                        if (selectedContentlist != null) {
                            for (int s = 0; s < selectedContentlist.size(); s++) {
                                final HashMap<String, String> content = selectedContentlist.get(s);
                                // Content entries are keyed by sub-strand text, so a row lists
                                // every content standard stored under that sub-strand.
                                if (content.containsKey(map.get(strKey))) {
                                    View sub = inflater.inflate(R.layout.row_checked_textview, llayout, false);
                                    sub.setTag(s);
                                    CheckedTextView checkedTextView = (CheckedTextView) sub.findViewById(R.id.chktext);
                                    checkedTextView.setText(content.get(map.get(strKey)));
                                    checkedTextView.setCheckMarkDrawable(null);
                                    llist.addView(sub);
                                }
                            }
                        }
                        llayout.addView(row);
                    }
                }
            }
        }

        private void setIndicatorMap(LinearLayout llayout) {
            llayout.removeAllViews();
            LayoutInflater inf = LayoutInflater.from(act);
            if (selectedContentlist.size() > 0) {
                // One row per content standard, titled with the map's value; its indicators are
                // those keyed by that standard's text.
                for (final HashMap<String, String> map : selectedContentlist) {
                    Set<String> set = map.keySet();
                    for (final String strKey : set) {
                        View row = inf.inflate(R.layout.rowedityearlyscheme, llayout, false);
                        row.setTag(0);
                        final ImageView imgCollapse = (ImageView) row.findViewById(R.id.imgcollapse);
                        TextView tvTitle = (TextView) row.findViewById(R.id.tvtitle);
                        final TextView tvIndicator = (TextView) row.findViewById(R.id.tvsubstrands);
                        final LinearLayout llist = (LinearLayout) row.findViewById(R.id.lldetail);
                        tvTitle.setText("Content Standard: " + map.get(strKey));
                        tvIndicator.setText("Indicators");
                        imgCollapse.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (llist.getVisibility() == View.GONE) {
                                    int position = (Integer) row.getTag();
                                    Utils.animateViewDown(llist);
                                    imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));
                                    tvIndicator.setVisibility(View.VISIBLE);
                                } else {
                                    Utils.animateViewUp(llist);
                                    imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
                                    tvIndicator.setVisibility(View.GONE);
                                }
                            }
                        });
                        llist.removeAllViews();
                        for (int s = 0; s < selectedIndicatorlist.size(); s++) {
                            final HashMap<String, String> indicator = selectedIndicatorlist.get(s);
                            if (indicator.containsKey(map.get(strKey))) {
                                View subEntry = inf.inflate(R.layout.row_checked_textview, llayout, false);
                                subEntry.setTag(s);
                                CheckedTextView tvSubject = (CheckedTextView) subEntry.findViewById(R.id.chktext);
                                tvSubject.setText(indicator.get(map.get(strKey)));
                                tvSubject.setCheckMarkDrawable(null);
                                llist.addView(subEntry);
                            }
                        }
                        llayout.addView(row);
                    }
                }
            }
        }

        private void setCoreCompMap(LinearLayout llayout) {
            llayout.removeAllViews();
            LayoutInflater inf = LayoutInflater.from(act);
            if (selectedIndicatorlist.size() > 0) {
                // One row per indicator, titled with its text; its core competencies are the
                // entries keyed by that same text, so identical indicator texts under different
                // standards share them.
                for (final HashMap<String, String> map : selectedIndicatorlist) {
                    Set<String> set = map.keySet();
                    for (final String strKey : set) {
                        View row = inf.inflate(R.layout.rowedityearlyscheme, llayout, false);
                        row.setTag(0);
                        final ImageView imgCollapse = (ImageView) row.findViewById(R.id.imgcollapse);
                        TextView tvTitle = (TextView) row.findViewById(R.id.tvtitle);
                        final TextView tvCoreComp = (TextView) row.findViewById(R.id.tvsubstrands);
                        final LinearLayout llist = (LinearLayout) row.findViewById(R.id.lldetail);
                        tvTitle.setText("Indicators: " + map.get(strKey));
                        tvCoreComp.setText("Core Competencies");
                        imgCollapse.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (llist.getVisibility() == View.GONE) {
                                    int position = (Integer) row.getTag();
                                    Utils.animateViewDown(llist);
                                    imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));
                                    tvCoreComp.setVisibility(View.VISIBLE);
                                } else {
                                    Utils.animateViewUp(llist);
                                    imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
                                    tvCoreComp.setVisibility(View.GONE);
                                }
                            }
                        });
                        llist.removeAllViews();
                        for (int s = 0; s < selectedCoreCompList.size(); s++) {
                            final HashMap<String, String> coreComp = selectedCoreCompList.get(s);
                            if (coreComp.containsKey(map.get(strKey))) {
                                View subEntry = inf.inflate(R.layout.row_checked_textview, llayout, false);
                                subEntry.setTag(s);
                                CheckedTextView tvSubject = (CheckedTextView) subEntry.findViewById(R.id.chktext);
                                tvSubject.setText(coreComp.get(map.get(strKey)));
                                tvSubject.setCheckMarkDrawable(null);
                                llist.addView(subEntry);
                            }
                        }
                        llayout.addView(row);
                    }
                }
            }
        }

        private void setActivityMap(LinearLayout llayout) {
            llayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);
            // The activity page uses one container layout; its add button is hidden at the end
            // because this page only displays activities.
            View item = inflater.inflate(R.layout.rowcurriculumactivity, llayout, false);
            final LinearLayout llist = (LinearLayout) item.findViewById(R.id.llayout);
            if (ActivityMap.size() > 0) {
                final HashMap<String, ArrayList<HashMap<String, String>>> listActivity = new HashMap<>();
                for (int u = 0; u < ActivityMap.size(); u++) {
                    HashMap<String, String> map = ActivityMap.get(u);
                    // Activities are grouped by name plus phase, joined with "-". Example: two
                    // attributes named "Act 1:20" in phase Main form one group keyed "Act
                    // 1:20-Main" and become one row; one named "Act 2:15" in phase Starter forms
                    // another.
                    String newKey = map.get("Lesson_Note_Attribute_Name") + "-" + map.get("Phase_Starter_Main");
                    if (listActivity.containsKey(newKey)) {
                        ArrayList<HashMap<String, String>> activityArray = listActivity.get(newKey);
                        activityArray.add(map);
                        listActivity.put(newKey, activityArray);
                    } else {
                        ArrayList<HashMap<String, String>> activityArray = new ArrayList<>();
                        activityArray.add(map);
                        listActivity.put(newKey, activityArray);
                    }
                }
                // HashMap key order is not fixed, so rows need not follow the order of the
                // activity names.
                Set<String> activity = listActivity.keySet();
                for (String s : activity) {
                    View subRow = inflater.inflate(R.layout.row_two_textview, llist, false);
                    subRow.setTag(s);
                    TextView tvStudent = (TextView) subRow.findViewById(R.id.tvstudent);
                    TextView tvGPA = (TextView) subRow.findViewById(R.id.tvgpa);
                    // The key is cut at its first "-" and the result at ":", so a name must hold a
                    // colon and no "-" before it. Example: "Act 1:20-Main" shows "Act 1" and "20".
                    String[] strArr = s.split("-");
                    String str = strArr[0];
                    strArr = str.split(":");
                    tvStudent.setText(strArr[0]);
                    tvGPA.setText(strArr[1]);
                    subRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag holds the group key, so the click looks up that group's
                            // activities.
                            String key = (String) subRow.getTag();
                            curriculumActivityDialog(listActivity.get(key));
                        }
                    });
                    llist.addView(subRow);
                }
            }
            item.findViewById(R.id.fabadd).setVisibility(View.GONE);
            llayout.addView(item);
        }

        private void curriculumActivityDialog(ArrayList<HashMap<String, String>> activity) {
            final Dialog dialog = new Dialog(act);
            dialog.setContentView(R.layout.curriculum_activity);
            // The first activity of the group supplies the name split at ":", the resource and the
            // phase; a group always has at least one entry because each is created with an add.
            // The number, duration and resource fields are then disabled, and both buttons only
            // dismiss.
            HashMap<String, String> map = activity.get(0);
            String str = map.get("Lesson_Note_Attribute_Name");
            String[] strArr = str.split(":");
            final LinearLayout llist = (LinearLayout) dialog.findViewById(R.id.llayout);
            final EditText edtNum = (EditText) dialog.findViewById(R.id.edtactnumber);
            final EditText edtDuration = (EditText) dialog.findViewById(R.id.edtduration);
            final EditText edtResource = (EditText) dialog.findViewById(R.id.edtresource);
            final AutoCompleteTextView spPhase = (AutoCompleteTextView) dialog.findViewById(R.id.splessonphase);
            edtNum.setText(strArr[0]);
            edtDuration.setText(strArr[1]);
            edtResource.setText(map.get("Resource"));
            spPhase.setText(getText(map.get("Phase_Starter_Main")));
            edtDuration.setEnabled(false);
            edtNum.setEnabled(false);
            edtResource.setEnabled(false);
            dialog.findViewById(R.id.imgcancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.btndone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            LayoutInflater inflater = LayoutInflater.from(act);
            // Each activity in the group adds its description as one row.
            if (activity.size() > 0) {
                llist.removeAllViews();
                for (int s = 0; s < activity.size(); s++) {
                    View row = inflater.inflate(R.layout.row_checked_textview, llist, false);
                    HashMap<String, String> activityMap = activity.get(s);
                    CheckedTextView checkedTextView = (CheckedTextView) row.findViewById(R.id.chktext);
                    checkedTextView.setText(activityMap.get("Lesson_Note_Attribute_Description"));
                    checkedTextView.setCheckMarkDrawable(null);
                    llist.addView(row);
                }
            }
            dialog.show();
        }

        private void setPerformanceAndKeyWords(LinearLayout llayout) {
            llayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(act);
            View item = inflater.inflate(R.layout.two_plain_edittext, llayout, false);
            EditText edtPerformance = (EditText) item.findViewById(R.id.edtperformance);
            EditText edtKeyWord = (EditText) item.findViewById(R.id.edtkeywords);
            edtPerformance.setHint("Enter Performance Indicator");
            edtKeyWord.setHint("Enter Key Words");
            // Values pass through this adapter's getText and the fields are disabled, so the page
            // only displays them.
            edtPerformance.setText(getText(strPerformance));
            edtKeyWord.setText(getText(strKeywords));
            edtKeyWord.setClickable(false);
            edtPerformance.setClickable(false);
            edtKeyWord.setEnabled(false);
            edtPerformance.setEnabled(false);
            llayout.addView(item);
        }

        private String getText(String str) {
            // Treats null, the literal text "null" in any case, and blank text as missing and
            // returns an empty string; other text comes back unchanged and untrimmed. Example: "
            // " gives "", " x " gives " x ".
            if (str == null || str.equalsIgnoreCase("null") || str.trim().length() == 0) {
                return "";
            }
            return str;
        }

        @Override
        public int getCount() {
            // Fixed at seven pages, matching the cases in instantiateItem and getPageTitle.
            return 7;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // A page is identified by the ScrollView that instantiateItem returns.
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and re-create all live pages,
            // so each redraw reads the current static lists.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as the cases in instantiateItem.
            switch (position) {
                case 0:
                    return "Strand";
                case 1:
                    return "Sub - Strand";
                case 2:
                    return "Content Standards";
                case 3:
                    return "Indicators";
                case 4:
                    return "Core Competency";
                case 5:
                    return "Performance Indicator & Key Words";
                case 6:
                    return "Learner Activities";
                default:
                    return "";
            }
        }
    }
}
