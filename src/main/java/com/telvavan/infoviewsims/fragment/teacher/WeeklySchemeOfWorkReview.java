/*
 * Shows one teacher's weekly scheme of work for review and lets a user with head-teacher
 * permission evaluate it. The arguments name the teacher, course, term, classroom, lesson category
 * and creation time. getLessonNote fetches the lesson-note rows, keeps the rows with that creation
 * time, and groups their strands, sub-strands, content standards and indicators by week number in
 * selectedPlan. Picking a week makes loadPrevious copy that week's lists into static fields, and
 * the static ReviewPageAdapter reads those fields to build five read-only pages. The evaluate
 * button checks state and status, may first fetch the chosen approver's signature, and then sends
 * one PUT per row. The generate and send buttons post a request that builds or e-mails the
 * document.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
 * Rows are handled as string maps rather than model objects. The keys written in getLessonNote are
 * read again by loadPrevious and evaluate, and the maps are handed to UpdateWeeklySchemeOfWork
 * inside listOfScheme, so renaming a key means changing every place that reads it.
 */
public class WeeklySchemeOfWorkReview extends BaseFragment {

	private ScrollView llEvaluate;
	private TextView tvCourse, tvLevelName, tvTermName;
	private EditText edtComment;
	private AutoCompleteTextView spAuthorisedSignature, spState, spStatus, spWeekNum;
	private LinearLayout llReview;
	private ViewPager vpReview;
	private Button btnEvaluate;
	private ReviewPageAdapter reviewPageAdapter;
	private UserPreference pref;
	private FloatingActionButton btnView;
	/**
	 * These values come from the fragment arguments. generateLink parses the course, term, class
	 * and teacher values with Integer.valueOf, so those four must be numeric strings.
	 * strCreatedDate selects rows in getLessonNote and is sent back unchanged in generateLink.
	 */
	private String strTeacherID, strCourseID, strTermID, strClassID, strType, strCreatedDate;
	/**
	 * Document address taken from the last matching row of the latest load.
	 */
	private String strURL;
	/**
	 * Holds one map per matching row, in response order. evaluate sends one request per entry, so
	 * the size of this list is the number of PUTs.
	 */
	private ArrayList<HashMap<String, String>> listOfScheme = new ArrayList<>();
	/**
	 * These four lists, resourcesMap and strResource are static so the static ReviewPageAdapter
	 * can read them without a reference to the fragment. They are shared by every instance of this
	 * fragment, which is why getLessonNote and onDestroyView clear them.
	 */
	private static List<HashMap<String, String>> selectedSubStrandlist = new ArrayList<>();
    private static List<HashMap<String, String>> selectedStrandlist =new ArrayList<>();
    private static List<HashMap<String, String>> selectedContentlist = new ArrayList<>();
	private static List<HashMap<String, String>> selectedIndicatorlist = new ArrayList<>();
	/**
	 * Maps a week number to that week's Reference_Material. When a week has several rows, the last
	 * row wins.
	 */
	private static HashMap<String, String> resourcesMap = new HashMap<>();
	/**
	 * Maps a week number to four lists stored under the keys lStrand, lSubStrand, lContent and
	 * lIndicator. Each list entry is a one-key map. For lStrand the key is the literal Strand. For
	 * the other three lists the key is the parent level's description text.
	 */
	private HashMap<String, HashMap<String, List<HashMap<String, String>>>> selectedPlan = new HashMap<>();
	private static String strResource;
	/**
	 * Names shown in the signature dropdown. After setAuthorisedSignature sorts listOfSignatures,
	 * this list is index-aligned with it, so an index found here selects the matching
	 * User_Identifier there.
	 */
	private List<String> listSignature = new ArrayList<String>();
	private CheckBox chkVisible;
	private ArrayList<HashMap<String, String>> listOfSignatures = new ArrayList<HashMap<String, String>>();
	/**
	 * Signature_Content from the last successful getSignature call. It is null until such a call
	 * succeeds, and it keeps its value across later evaluations.
	 */
	private String signature;
	/**
	 * Accepted entries for each dropdown. The evaluate handler checks typed text against listState
	 * and listStatus with an exact, case-sensitive contains, so free text that is not an entry is
	 * rejected.
	 */
	private List<String> listState = new ArrayList<>(), listStatus = new ArrayList<>(), listWeekNum = new ArrayList<>();

	/**
	 * Inflates the layout and wires the controls before it reads the arguments. Without arguments
	 * it pops the back stack but still returns the view. The signer list is read synchronously
	 * from a cache, while the lesson notes arrive later through ParseController's callback.
	 */
	@SuppressLint("InflateParams")
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.weeklyschemeofworkreview, container, false);
		pref = new UserPreference(getActivity());
		setTitle("Weekly Scheme Of Work Review");
		initUI(view);

		Bundle bundle = getArguments();
		if (bundle!=null){
            strTeacherID = bundle.getString("Teacher_Identifier");
            strCourseID = bundle.getString("Course_Identifier");
            strTermID = bundle.getString("School_Term_Identifier");
			strClassID = bundle.getString("Classroom_Identifier");
			strType = bundle.getString("Teacher_Lesson_Category");
			strCreatedDate = bundle.getString("Created_Datetime");

			getLessonNote();
			getAuthorisedSignature();

		}else getActivity().getSupportFragmentManager().popBackStack();

		return view;
	}

	/**
	 * Only finds views and attaches handlers. The handlers read fields filled later, such as
	 * listOfScheme, strURL, signature and reviewPageAdapter, so their behaviour depends on what
	 * has loaded by the time of the click.
	 */
	@SuppressLint("SetTextI18n")
	@SuppressWarnings("unchecked")
	private void initUI(View view){
		llEvaluate = (ScrollView) view.findViewById(R.id.llevaluate);
		llReview = (LinearLayout) view.findViewById(R.id.llreview);
		vpReview = (ViewPager) view.findViewById(R.id.pagereview);
		((PagerTabStrip) vpReview.findViewById(R.id.pager_header)).setTabIndicatorColor((getResources().getColor(R.color.head_bottom_blue_color)));
		tvCourse = (TextView) view.findViewById(R.id.tvcourse);
		tvLevelName = (TextView) view.findViewById(R.id.tvlevelname);
		tvTermName = (TextView) view.findViewById(R.id.tvtermname);
		edtComment = (EditText) view.findViewById(R.id.edtevaluation);
		spAuthorisedSignature = (AutoCompleteTextView) view.findViewById(R.id.spauthorisedsignature);
		spState = (AutoCompleteTextView) view.findViewById(R.id.spstate);
		spStatus = (AutoCompleteTextView) view.findViewById(R.id.spstatus);
		spWeekNum = (AutoCompleteTextView) view.findViewById(R.id.spweekdays);
		btnEvaluate = (Button) view.findViewById(R.id.btnevaluate);
		btnView = (FloatingActionButton) view.findViewById(R.id.btnpreview);
		chkVisible = (CheckBox) view.findViewById(R.id.chkvisible);
		ImageView imgAuth = (ImageView) view.findViewById(R.id.imgauthorisedsignature);
		ImageView imgState = (ImageView) view.findViewById(R.id.imgstate);
		ImageView imgStatus = (ImageView) view.findViewById(R.id.imgstatus);
		ImageView imgWeekDays = (ImageView) view.findViewById(R.id.imgweekdays);

        // The three dropdown icons start disabled and are re-enabled at the end only with
        // head-teacher permission. The week icon is never disabled here.
        imgAuth.setEnabled(false);
		imgState.setEnabled(false);
		imgStatus.setEnabled(false);

		String[] lessonStatusArray = getResources().getStringArray(R.array.statusactive);
		String[] stateArray = getResources().getStringArray(R.array.state_status);

		spState.setAdapter(spinnerAdap(stateArray));
		spStatus.setAdapter(spinnerAdap(lessonStatusArray));
		// Arrays.asList gives fixed-size lists backed by the resource arrays. They are only read
		// with contains.
		listState = Arrays.asList(stateArray);
		listStatus = Arrays.asList(lessonStatusArray);

		// listSignature and listWeekNum are empty at this point. Later they are cleared and
		// refilled in place rather than reassigned, so the list objects passed here remain the
		// ones the code updates.
		setDropdownFilter(spAuthorisedSignature, imgAuth, listSignature);
		setDropdownFilter(spState, imgState, listState);
		setDropdownFilter(spStatus, imgStatus, listStatus);
		setDropdownFilter(spWeekNum, imgWeekDays, listWeekNum);

		view.findViewById(R.id.btnedit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the loaded rows and the week-to-resources map to the update fragment as
				// Serializable values. Without permission, only a toast is shown.
				if (pref.getPERMISSION_UPDATESCHEMEOFWORK()){
					UpdateWeeklySchemeOfWork scheme = new UpdateWeeklySchemeOfWork();
					Bundle bundle = new Bundle();
					bundle.putSerializable("listOfScheme", listOfScheme);
					bundle.putSerializable("resourcesMap", resourcesMap);
					scheme.setArguments(bundle);
					mCommitCallback.onFragmentCommit(scheme, true);
				}else Utils.showToast(getActivity(), getString(R.string.permissionmsg));
			}
		});

		spWeekNum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// Fires only when an entry is picked from the list, not when text is typed.
				// loadPrevious then reads the chosen text from the field.
				loadPrevious();
				}
		});

		// Opens whatever strURL holds at click time. getLessonNote hides this button whenever that
		// address is blank.
		btnView.setOnClickListener(v -> Utils.previewPdf(getActivity(), strURL));

		view.findViewById(R.id.rbevaluate).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The two radio buttons each show exactly one of the evaluation form and the
				// review pager.
				llReview.setVisibility(View.GONE);
				llEvaluate.setVisibility(View.VISIBLE);
			}
		});

		view.findViewById(R.id.rbreview).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				llEvaluate.setVisibility(View.GONE);
				llReview.setVisibility(View.VISIBLE);
			}
		});

		view.findViewById(R.id.btngenerate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends an empty address with flag 0. generateLink then falls back to the school
				// e-mail and reloads the notes on success.
				generateLink("", "0");
			}
		});

		view.findViewById(R.id.btnsend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Dialog dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.selectexportreporttypedialog);

				final EditText edtReceiver = (EditText) dialog.findViewById(R.id.edtreceiver_email);
				dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The dialog stays open on an invalid address. On a valid one, the request
                        // starts with flag 1 and the dialog closes without waiting for the result.
                        if (Utils.isValidEmail(edtReceiver.getText().toString())){
                            generateLink(edtReceiver.getText().toString(), "1");
                            dialog.dismiss();
                        }else {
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
				// The window width is set after show, so the dialog spans the full screen width.
				dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.WRAP_CONTENT);
			}
			});

		btnEvaluate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Without permission the click does nothing. State and status must each match a
				// list entry exactly. A recognised signer name leads to getSignature, which calls
				// evaluate only after the signature arrives. Any other signer text skips the
				// fetch, and evaluate then sends an empty Approval_By.
				if (pref.getPERMISSION_LESSONNOTESHEADTEACHER()){
					if (!listState.contains(spState.getText().toString())) Utils.showToast(getActivity(), "Select State");
					else if (!listStatus.contains(spStatus.getText().toString()))	Utils.showToast(getActivity(), "Select Status");
					else if (listSignature.contains(spAuthorisedSignature.getText().toString())){
						// Finds the signer's User_Identifier by position. If two signers share a
						// name, indexOf returns the first, so the earliest of them in sorted order
						// is used.
						String sId = listOfSignatures.get(listSignature.indexOf(spAuthorisedSignature.getText().toString())).get("User_Identifier");
						getSignature(sId);
					}else evaluate();
				}
			}
		});

		vpReview.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// Once scrolling settles, notifyDataSetChanged combined with the adapter's
				// POSITION_NONE makes the pager drop every page and rebuild it from the current
				// static lists.
				if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							reviewPageAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
		// Editing controls are enabled here only for a user with head-teacher lesson-note
		// permission.
		if (pref.getPERMISSION_LESSONNOTESHEADTEACHER()){
			edtComment.setEnabled(true);
			edtComment.setClickable(true);
			spStatus.setEnabled(true);
			btnEvaluate.setEnabled(true);
			chkVisible.setEnabled(true);
			spState.setEnabled(true);
			spAuthorisedSignature.setEnabled(true);
			imgAuth.setClickable(true);
			imgState.setClickable(true);
			imgStatus.setClickable(true);
			imgAuth.setEnabled(true);
			imgState.setEnabled(true);
			imgStatus.setEnabled(true);

		}
	}

	/**
	 * Reads signers from the cached JSON, not from the network. Each entry must have Name,
	 * User_Identifier and Authorized_Signature_Identifier. A missing key or an unparsable cache
	 * throws, and the catch only prints it. In that case listOfSignatures keeps the entries read
	 * before the failure and the dropdown is not filled.
	 */
	private void getAuthorisedSignature() {
		listOfSignatures.clear();
		try {
			JSONArray resArray = new JSONArray(pref.getSignatureCache());
			if (resArray.length() > 0){
				for (int i = 0; i < resArray.length(); i++){
					HashMap<String, String> map = new HashMap<>();
					JSONObject obj = resArray.getJSONObject(i);
					map.put("Name", obj.getString("Name"));
					map.put("User_Identifier", obj.getString("User_Identifier"));
					map.put("Authorized_Signature_Identifier", obj.getString("Authorized_Signature_Identifier"));
					listOfSignatures.add(map);
				}
				if (listOfSignatures.size() > 0){
					setAuthorisedSignature();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sorts by Name with String.compareTo, which is case-sensitive, so for example Zed comes
	 * before adam. The names are then copied in that same order, which keeps the indices of
	 * listSignature and listOfSignatures aligned.
	 */
	private void setAuthorisedSignature(){
		// set authorized signature
		listSignature.clear();
		Collections.sort(listOfSignatures, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> hashMap, HashMap<String, String> hashMap2) {
				return hashMap.get("Name").compareTo(hashMap2.get("Name"));
			}
		});
		for (HashMap<String, String> arrayList : listOfSignatures) {
			String sKey = arrayList.get("Name");
			listSignature.add(sKey);
		}
		spAuthorisedSignature.setAdapter(spinnerAdap2(listSignature));
	}

	/**
	 * Fetches the active signature of one user with detail enabled. On success it stores
	 * Signature_Content and only then calls evaluate, so a failed fetch means no evaluation is
	 * sent.
	 */
	private void getSignature(String sId) {
		Map<String, String> params = new HashMap<>();
		params.put("url", Constant.URL + "school/authorized_signature?school_id=" + pref.getSchoolId() +
						"&status=active&user_id=" + sId + "&detail=1");

		new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONArray jsonA= new JSONArray(response);
							// Only the first element is used. An empty array throws, the catch
							// shows an error, and evaluate is not called.
							JSONObject objWork = jsonA.getJSONObject(0);
							signature = objWork.getString("Signature_Content");

							evaluate();

						}catch (Exception e){
							e.printStackTrace();
							displayErrorAlert("The authorised signature could not be loaded.");
						}
					}

					@Override
					public void onFailed(String errMsg) {
						displayErrorAlert(errMsg);
					}
				});
	}

	@SuppressLint("SetTextI18n")
	@SuppressWarnings("unchecked")
	private void getLessonNote(){
		// State from any earlier load is cleared first, because generateLink calls this method
		// again after a successful generate.
		listOfScheme.clear();
		selectedPlan.clear();
		selectedStrandlist.clear();
		selectedSubStrandlist.clear();
		selectedContentlist.clear();
		selectedIndicatorlist.clear();

        Map<String, String> params = new HashMap<>();
		// All five argument values go into the query. Rows are then narrowed to one creation time
		// on the client.
		params.put("url", Constant.URL + "review_lesson_notes?teacher_id=" + strTeacherID + "&course_id=" + strCourseID +
				"&term_id=" + strTermID + "&class_id=" + strClassID + "&type=" + strType);

		new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@SuppressLint("LongLogTag")
					@Override
					public void onSuccess(String response) {
						// Each matching row overwrites these header values, so the screen shows
						// the values of the last matching row.
						String levelName = "", curriculumName = "", status = "", ltStatus = "";
						String approvalBy = "", evaluationComment = "", visible = "";
						try {
							JSONArray resArray = new JSONArray(response);
							for (int i = 0; i < resArray.length(); i++) {
								HashMap<String, String> map = new HashMap<>();
								JSONObject obj = resArray.getJSONObject(i);
								// A case-insensitive match on the creation-time argument picks out
								// the rows of one scheme. A null argument throws, and the catch
								// shows the raw response as an error.
								if (strCreatedDate.equalsIgnoreCase(obj.getString("Created_Datetime"))) {
									map.put("Teacher_Lesson_Note_Identifier", obj.getString("Teacher_Lesson_Note_Identifier"));
									map.put("Classroom_Lesson_Identifier", obj.getString("Classroom_Lesson_Identifier"));
									map.put("Teacher_Lesson_Identifier", obj.getString("Teacher_Lesson_Identifier"));
									map.put("Course_Identifier", obj.getString("Course_Identifier"));
									map.put("Strand_Code", obj.getString("Strand_Code"));
									map.put("Reference_Material", obj.getString("Reference_Material"));
									map.put("Sub_Strand_Code", obj.getString("Sub_Strand_Code"));
									map.put("Content_Standards", obj.getString("Content_Standards"));
									map.put("Strand_Sub_Strand_Content_Identifier", obj.getString("Strand_Sub_Strand_Content_Identifier"));
									map.put("Created_Datetime", obj.getString("Created_Datetime"));
									map.put("Core_Competencies", obj.getString("Core_Competencies"));
									map.put("Lesson_Number", obj.getString("Lesson_Number"));
									map.put("Lesson_Note_Status", obj.getString("Lesson_Note_Status"));
									map.put("Teacher_Lesson_Status", obj.getString("Teacher_Lesson_Status"));
									map.put("Classroom_Identifier", obj.getString("Classroom_Identifier"));
									map.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
									map.put("Classroom_Lesson_Week_Number", obj.getString("Classroom_Lesson_Week_Number"));
									map.put("Evaluation_Comment", obj.getString("Evaluation_Comment"));
									map.put("Notes_Visible_to_Parents", obj.getString("Notes_Visible_to_Parents"));
									map.put("Term_Number", obj.getString("Term_Number"));
									map.put("Classroom_Name", obj.getString("Classroom_Name"));
									map.put("Level_Name", obj.getString("Level_Name"));
									map.put("Total_Students", obj.getString("Total_Students"));
									map.put("Approval_By", obj.getString("Approval_By"));
									map.put("Sub_Strand_Description", obj.getString("Sub_Strand_Description"));
									map.put("Indicator_Examplar_Identifier", obj.getString("Indicator_Examplar_Identifier"));
									map.put("Content_Standard_Description", obj.getString("Content_Standard_Description"));
									map.put("Indicator_Examplar_Description", obj.getString("Indicator_Examplar_Description"));
									map.put("Strand_Description", obj.getString("Strand_Description"));
									map.put("Name", obj.getString("Name"));
									map.put("GES_Curriculum_Name", obj.getString("GES_Curriculum_Name"));
									map.put("Teacher_Lesson_Category", obj.getString("Teacher_Lesson_Category"));
									map.put("Teacher_First_Name", obj.getString("Teacher_First_Name"));
									map.put("Teacher_Middle_Name", obj.getString("Teacher_Middle_Name"));
									map.put("Teacher_Last_Name", obj.getString("Teacher_Last_Name"));
									map.put("Teacher_Identifier", obj.getString("Teacher_Identifier"));
									map.put("SOL_S3_PDF_URL", obj.getString("SOL_S3_PDF_URL"));

									// Attributes are stored in the row map as their JSON text, and
									// are also parsed below into indicator entries.
									JSONArray arrAttr = obj.getJSONArray("Teacher_Lesson_Note_Attributes");
									map.put("Teacher_Lesson_Note_Attributes", arrAttr.toString());

									listOfScheme.add(map);
									resourcesMap.put(map.get("Classroom_Lesson_Week_Number"), map.get("Reference_Material"));
									// The level label is filled from Classroom_Name, not from
									// Level_Name.
									levelName = map.get("Classroom_Name");
									curriculumName = map.get("GES_Curriculum_Name");
									status = map.get("Lesson_Note_Status");
									ltStatus = map.get("Teacher_Lesson_Status");
									approvalBy = getText(map.get("Approval_By"));
									evaluationComment = getText(map.get("Evaluation_Comment"));
									visible = getText(map.get("Notes_Visible_to_Parents"));
									strURL = getText(map.get("SOL_S3_PDF_URL"));
									// Strand and content entries are de-duplicated with
									// containsValue across every entry of the week's list, not
									// only the entry under the same parent. Sub-strand entries are
									// de-duplicated only against the same strand.
									if (selectedPlan.containsKey(map.get("Classroom_Lesson_Week_Number"))) {
										HashMap<String, List<HashMap<String, String>>> hashMap = selectedPlan.get(map.get("Classroom_Lesson_Week_Number"));
										List<HashMap<String, String>> lStrand = hashMap.get("lStrand");
										List<HashMap<String, String>> lSubStrand = hashMap.get("lSubStrand");
										List<HashMap<String, String>> lContent = hashMap.get("lContent");
										List<HashMap<String, String>> lIndicator = hashMap.get("lIndicator");

										boolean isStrandExit = false;
										for (HashMap<String, String> arrayList : lStrand) {
											if (arrayList.containsValue(map.get("Strand_Description"))) {
												isStrandExit = true;
											}
										}
										boolean isSubStrandExit = false;
										for (HashMap<String, String> hashStrand : lSubStrand) {
											// Example: week 3 already holds the sub-strand entry
											// {Number=Counting}. A row with strand Number and
											// sub-strand Place value compares Place value with
											// Counting, finds no match, and appends {Number=Place
											// value}. A later Counting row under Number matches
											// and is skipped.
											if (map.get("Sub_Strand_Description").equals(hashStrand.get(map.get("Strand_Description")))) {
												isSubStrandExit = true;
											}
										}
										boolean isContentExit = false;
										for (HashMap<String, String> hashContent : lContent) {
											if (hashContent.containsValue(map.get("Content_Standard_Description"))) {
												isContentExit = true;
											}
										}
										// Indicators are appended for every row, skipping any
										// content standard and indicator pair already in the list.
										if (arrAttr.length() > 0) {
											for (int a = 0; a < arrAttr.length(); a++){
												HashMap<String, String> hashIndicator = new HashMap<>();
												JSONObject attr = arrAttr.getJSONObject(a);
												hashIndicator.put(map.get("Content_Standard_Description"), attr.getString("Lesson_Note_Attribute_Description"));
												if (!lIndicator.contains(hashIndicator)) lIndicator.add(hashIndicator);
											}
										}
										// New entries link the levels by text. The strand text
										// becomes the key of its sub-strand entry, and the
										// sub-strand text becomes the key of its content entry.
										// The adapter pages use these keys to find each item's
										// children.
										if (!isStrandExit) {
											HashMap<String, String> hashStrand = new HashMap<>();
											hashStrand.put("Strand", map.get("Strand_Description"));
											lStrand.add(hashStrand);
										}

										if (!isSubStrandExit) {
											HashMap<String, String> hashStrand = new HashMap<>();
											hashStrand.put(map.get("Strand_Description"), map.get("Sub_Strand_Description"));
											lSubStrand.add(hashStrand);
										}
										if (!isContentExit){
											HashMap<String, String> hashContent = new HashMap<>();
											hashContent.put(map.get("Sub_Strand_Description"), map.get("Content_Standard_Description"));
											lContent.add(hashContent);
										}
										hashMap.put("lStrand", lStrand);
										hashMap.put("lSubStrand", lSubStrand);
										hashMap.put("lContent", lContent);
										hashMap.put("lIndicator", lIndicator);

										selectedPlan.put(map.get("Classroom_Lesson_Week_Number"), hashMap);
									} else {
										// The first row of a week creates all four lists: one
										// entry each for strand, sub-strand and content, plus one
										// indicator entry per attribute.
										HashMap<String, List<HashMap<String, String>>> hashMap = new HashMap<>();
										List<HashMap<String, String>> lStrand = new ArrayList<>();
										List<HashMap<String, String>> lSubStrand = new ArrayList<>();
										List<HashMap<String, String>> lContent = new ArrayList<>();
										List<HashMap<String, String>> lIndicator = new ArrayList<>();

										HashMap<String, String> hashStrand = new HashMap<>();
										HashMap<String, String> hashSub = new HashMap<>();
										HashMap<String, String> hashcontent = new HashMap<>();

										hashStrand.put("Strand", map.get("Strand_Description"));
										hashSub.put(map.get("Strand_Description"), map.get("Sub_Strand_Description"));
										hashcontent.put(map.get("Sub_Strand_Description"), map.get("Content_Standard_Description"));

										lStrand.add(hashStrand);
										lSubStrand.add(hashSub);
										lContent.add(hashcontent);
										if (arrAttr.length() > 0) {
											for (int a = 0; a < arrAttr.length(); a++){
												HashMap<String, String> hashIndicator = new HashMap<>();
												JSONObject attr = arrAttr.getJSONObject(a);
												hashIndicator.put(map.get("Content_Standard_Description"), attr.getString("Lesson_Note_Attribute_Description"));
												lIndicator.add(hashIndicator);
											}
										}
										hashMap.put("lStrand", lStrand);
										hashMap.put("lSubStrand", lSubStrand);
										hashMap.put("lContent", lContent);
										hashMap.put("lIndicator", lIndicator);

										selectedPlan.put(map.get("Classroom_Lesson_Week_Number"), hashMap);
									}
								}
							}
							// With no matching rows, the screen is left unchanged and no message
							// is shown.
							if (listOfScheme.size() > 0) {
								listWeekNum.clear();
								tvCourse.setText(curriculumName);
								tvLevelName.setText(levelName);
								spState.setText(status);
								spStatus.setText(ltStatus);
								spAuthorisedSignature.setText(approvalBy);
								edtComment.setText(evaluationComment);
								// Only the text 1, compared ignoring case, checks the box. Any
								// other value clears it.
								if (visible.equalsIgnoreCase("1")) chkVisible.setChecked(true);
								else chkVisible.setChecked(false);
								if (getText(strURL).trim().length() == 0) btnView.hide();
								else btnView.show();

								// Week keys are sorted as integers, so 10 comes after 9 rather
								// than before 2 as it would in text order. A non-numeric week
								// throws, and the catch shows the raw response, even though the
								// header fields above are already set by then.
								Set<String> set = selectedPlan.keySet();
								listWeekNum.addAll(set);
								Collections.sort(listWeekNum, new Comparator<String>() {

									@Override
									public int compare(String lhs, String rhs) {
										return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
									}
								});
								// No week is chosen here. The pager is only built when
								// loadPrevious runs after a pick.
								spWeekNum.setAdapter(spinnerAdap2(listWeekNum));
							}
						}catch (Exception e){
							e.printStackTrace();
							displayErrorAlert(response);
						}
					}

					@Override
					public void onFailed(String errMsg) {
						displayErrorAlert(errMsg);
					}
				});
	}

	/**
	 * Looks up the week text in selectedPlan; text that is not a week key leaves everything
	 * unchanged. Each list is copied into a new ArrayList before being assigned to the static
	 * field, so later clears in getLessonNote or onDestroyView leave selectedPlan's lists intact.
	 * The maps inside the lists are shared, not copied.
	 */
	private void loadPrevious() {
		String year = spWeekNum.getText().toString();
		if (selectedPlan.containsKey(year)) {
			HashMap<String, List<HashMap<String, String>>> hashMap = selectedPlan.get(year);

			selectedStrandlist = new ArrayList<>(hashMap.get("lStrand"));
			selectedSubStrandlist = new ArrayList<>(hashMap.get("lSubStrand"));
			selectedContentlist = new ArrayList<>(hashMap.get("lContent"));
			selectedIndicatorlist = new ArrayList<>(hashMap.get("lIndicator"));
			
			// The resources shown are those resourcesMap holds for the week, taken from the last
			// row of that week.
			strResource = getText(resourcesMap.get(year));
			// A new adapter is attached on every pick, so all five pages are built again from the
			// fields just assigned.
			reviewPageAdapter = new ReviewPageAdapter(getActivity());
			vpReview.setAdapter(reviewPageAdapter);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("DefaultLocale")
	private void evaluate() {
		try {
			// Sends one PUT per matching row, each body a one-element array. The requests run
			// independently. Every failure shows an alert. Only when every request has succeeded
			// is a success alert shown and the back stack popped. A non-numeric identifier throws,
			// and the catch stops the loop after the rows already sent.
			final int[] pending = {listOfScheme.size()};
			for (int i = 0; i < listOfScheme.size(); i++) {
				HashMap<String, String> hashMap = listOfScheme.get(i);
				JSONObject objWork = new JSONObject();
				// These two identifiers are sent as integers, while Classroom_Lesson_Identifier
				// below is sent as the string from the row.
				objWork.put("Teacher_Lesson_Note_Identifier", Integer.valueOf(hashMap.get("Teacher_Lesson_Note_Identifier")));
				objWork.put("Teacher_Lesson_Identifier", Integer.valueOf(hashMap.get("Teacher_Lesson_Identifier")));
				// Every row receives the same comment, state, status, approver and visibility flag
				// from the form.
				objWork.put("Evaluation_Comment", edtComment.getText().toString());
				objWork.put("Lesson_Note_Status", spState.getText().toString());
				objWork.put("Teacher_Lesson_Status", spStatus.getText().toString());
                // The signature is attached only when it is non-blank. Its value is whatever the
                // last successful getSignature stored.
                if (signature != null && signature.trim().length() > 0) objWork.put("Approver_Signature", signature);
                // Approval_By is the dropdown text only when that text is a known signer name. Any
                // other text sends an empty string.
                if (listSignature.contains(spAuthorisedSignature.getText().toString()))
                    objWork.put("Approval_By", spAuthorisedSignature.getText().toString());
                else objWork.put("Approval_By", "");
                objWork.put("Approval_Datetime", Utils.getCurrentDate());

				objWork.put("Notes_Visible_to_Parents", (chkVisible.isChecked() ? 1 : 0));

				JSONObject objClassroom = new JSONObject();
				objClassroom.put("Classroom_Lesson_Identifier", hashMap.get("Classroom_Lesson_Identifier"));
				// The classroom lesson is given the same status as the teacher lesson.
				objClassroom.put("Classroom_Lesson_Status", spStatus.getText().toString());
				objWork.put("Classroom", objClassroom);

				JSONArray jArr = new JSONArray();
				jArr.put(objWork);

				Map<String, String> params = new HashMap<>();
				params.put("url", Constant.URL + "evaluate_lesson_notes");
				params.put("body", jArr.toString());
				new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading),
								new ParseController.AsyncTaskCompleteListener() {
									@Override
									public void onSuccess(String response) {
										// Counted down as each request succeeds.
										if (--pending[0] == 0) {
											displaySuccessAlert(response);
											getActivity().getSupportFragmentManager().popBackStack();
										}
									}

									@Override
									public void onFailed(String errMsg) {
										displayErrorAlert(errMsg);
									}
								});
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds one JSON body for the whole scheme and posts it to pref.getURL(), not to
	 * Constant.URL. sendNotice is 0 from the generate button and 1 from the send dialog, and a
	 * blank address is replaced by the school e-mail. The four identifiers are parsed with
	 * Integer.valueOf, so a null or non-numeric argument throws before any request is made, and
	 * the catch only prints it.
	 */
	private void generateLink(final String email, final String sendNotice) {
		try {
			JSONObject objWork = new JSONObject();
			objWork.put("Curriculum_Type", "Weekly Scheme Of Work");
			objWork.put("Course_Identifier", Integer.valueOf(strCourseID));
			objWork.put("School_Term_Identifier", Integer.valueOf(strTermID));
			objWork.put("Classroom_Identifier", Integer.valueOf(strClassID));
			objWork.put("Teacher_Identifier", Integer.valueOf(strTeacherID));
			objWork.put("User_Identifier", pref.getUserId());
			objWork.put("Send_Notification", sendNotice);
			objWork.put("Created_Datetime", strCreatedDate);
			if (email.trim().length() > 0) objWork.put("Recepient_Email", email);
			else objWork.put("Recepient_Email", pref.getSchoolEmail());
			objWork.put("Created_By", pref.getName());

			Map<String, String> params = new HashMap<>();
			params.put("url", pref.getURL() + "generate_weekly_scheme_of_work");
			params.put("body", objWork.toString());
			new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading),
					new ParseController.AsyncTaskCompleteListener() {
						@Override
						public void onSuccess(String response) {
							// After a plain generate, the notes are reloaded, which refreshes
							// strURL and shows or hides the preview button. After a send, only a
							// confirmation alert is shown.
							if (sendNotice.equalsIgnoreCase("0")) {
								displaySuccessAlert(response);
								getLessonNote();
							} else Utils.showAlert(getActivity(), "Success", "Weekly lesson note successfully sent.");
						}

						@Override
						public void onFailed(String errMsg) {
							displayErrorAlert(errMsg);
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the static lists because they outlive this view and are shared with every other
	 * instance of this fragment.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		selectedStrandlist.clear();
		selectedSubStrandlist.clear();
		selectedContentlist.clear();
        selectedIndicatorlist.clear();
		reviewPageAdapter = new ReviewPageAdapter(getActivity());
	}

	/**
	 * Static, so it holds no reference to the fragment. It reads the outer static lists and
	 * strResource at the moment each page is built, so these must be set before the adapter is
	 * attached or notified.
	 */
	private static class ReviewPageAdapter extends PagerAdapter {
		private Activity act;
		
		public ReviewPageAdapter(Activity act) {
			this.act = act;
		}
		
		@Override
		public int getCount() {
			// Always five pages, in the order given by getPageTitle. They exist even when the
			// lists are empty.
			return 5;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the ScrollView itself as the page key, so an identity check
			// is enough.
			return arg0 == arg1;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Every page is built from scratch: a ScrollView that fills the pager and wraps a
			// vertical list, filled by the method for that position.
			ScrollView sv = new ScrollView(act);
			sv.setFillViewport(true);
			LinearLayout ll = new LinearLayout(act);
			ll.setOrientation(LinearLayout.VERTICAL);
			switch (position) {
			case 0:
				setStrandAdap(act, ll);
				break;
			case 1:
				setSubStrandAdap(ll);
				break;
			case 2:
				setContentAdap(ll);
				break;
			case 3:
				setIndicatorMap(ll);
				break;
			case 4:
				setResourceMap(ll);
				break;
			}
			sv.addView(ll);
			container.addView(sv);
			return sv;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((ScrollView) object);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE marks every page as stale on notifyDataSetChanged, so the
			// idle-scroll handler rebuilds all pages.
			return POSITION_NONE;
		}

		@SuppressLint("InflateParams")
		private void setStrandAdap(Activity activity, LinearLayout layout) {
			layout.removeAllViews();
			LayoutInflater inflater  = LayoutInflater.from(activity);
			for (HashMap<String, String> map : selectedStrandlist){
				View view = inflater.inflate(R.layout.row_checked_textview, layout, false);
				CheckedTextView chk = (CheckedTextView) view.findViewById(R.id.chktext);
				chk.setText(map.get("Strand"));
				chk.setCheckMarkDrawable(null);
				layout.addView(view);
			}
		}
		
		@SuppressLint("InflateParams")
		@SuppressWarnings("unchecked")
		private void setSubStrandAdap(LinearLayout layout) {
			layout.removeAllViews();
			LayoutInflater inflater  = LayoutInflater.from(act);
			
			if (selectedStrandlist.size() > 0) {
				for (final HashMap<String, String> hashStrand : selectedStrandlist){
					final View row = inflater.inflate(R.layout.rowedityearlyscheme, layout, false);
					row.setTag(0);
					final ImageView imgCollapse = (ImageView) row.findViewById(R.id.imgcollapse);
					TextView tvTitle = (TextView) row.findViewById(R.id.tvtitle);
					final TextView tvSub = (TextView) row.findViewById(R.id.tvsubstrands);
					final LinearLayout detailList = (LinearLayout) row.findViewById(R.id.lldetail);
					
					tvTitle.setText("Strands: " + hashStrand.get("Strand"));
					
					imgCollapse.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The toggle decides from the detail list's current visibility, so the
							// layout's starting state governs the first click. Expanding also
							// shows the caption; collapsing hides it.
							if (detailList.getVisibility() == View.GONE) {
								int tag = (Integer) row.getTag();
								Utils.animateViewDown(detailList);
								imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));
								tvSub.setVisibility(View.VISIBLE);
							} else {
								Utils.animateViewUp(detailList);
								imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
								tvSub.setVisibility(View.GONE);
							}
						}
					});

					detailList.removeAllViews();
					for (int a = 0; a < selectedSubStrandlist.size(); a++){
						HashMap<String, String> hashSub = selectedSubStrandlist.get(a);
						if (hashSub.containsKey(hashStrand.get("Strand"))){
							View view = inflater.inflate(R.layout.row_checked_textview, layout, false);
							view.setTag(a);
							CheckedTextView chk = (CheckedTextView) view.findViewById(R.id.chktext);
							chk.setText(hashSub.get(hashStrand.get("Strand")));
							chk.setCheckMarkDrawable(null);
							detailList.addView(view);
						}
					}
					layout.addView(row);
				}
			}
		}
		
		@SuppressWarnings("unchecked")
		@SuppressLint("InflateParams")
		private void setContentAdap(LinearLayout layout) {
			layout.removeAllViews();
			LayoutInflater inflater  = LayoutInflater.from(act);
			
			if (selectedSubStrandlist.size() > 0) {
				for (final HashMap<String, String> hashStrand : selectedSubStrandlist){
					Set<String> keySet = hashStrand.keySet();
					for (final String key : keySet) {
						final View row = inflater.inflate(R.layout.rowedityearlyscheme, layout, false);
						row.setTag(0);
						final ImageView imgCollapse = (ImageView) row.findViewById(R.id.imgcollapse);
						TextView tvTitle = (TextView) row.findViewById(R.id.tvtitle);
						final TextView tvSub = (TextView) row.findViewById(R.id.tvsubstrands);
						final LinearLayout detailList = (LinearLayout) row.findViewById(R.id.lldetail);
						
						tvTitle.setText("Sub - Strands: " + hashStrand.get(key));
						tvSub.setText("Content Standards");
						
						imgCollapse.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (detailList.getVisibility() == View.GONE) {
									int tag = (Integer) row.getTag();
									Utils.animateViewDown(detailList);
									imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));
									tvSub.setVisibility(View.VISIBLE);
								} else {
									Utils.animateViewUp(detailList);
									imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
									tvSub.setVisibility(View.GONE);
								}
							}
						});

						detailList.removeAllViews();
						if (selectedContentlist != null) {
							for (int a = 0; a < selectedContentlist.size(); a++){
								HashMap<String, String> hashContent = selectedContentlist.get(a);
								if (hashContent.containsKey(hashStrand.get(key))){
									View view = inflater.inflate(R.layout.row_checked_textview, layout, false);
									view.setTag(a);
									CheckedTextView chk = (CheckedTextView) view.findViewById(R.id.chktext);
									chk.setText(hashContent.get(hashStrand.get(key)));
									chk.setCheckMarkDrawable(null);
									detailList.addView(view);
								}
							}
						}
						layout.addView(row);
					}
				}
			}
		}

		@SuppressWarnings("unchecked")
		@SuppressLint("InflateParams")
		private void setIndicatorMap(LinearLayout layout) {
			layout.removeAllViews();
			LayoutInflater inflater  = LayoutInflater.from(act);

			if (selectedContentlist.size() > 0) {
				for (HashMap<String, String> hashContent : selectedContentlist){
					Set<String> keySet = hashContent.keySet();
					for (final String key : keySet) {
						final View row = inflater.inflate(R.layout.rowedityearlyscheme, layout, false);
						row.setTag(0);
						final ImageView imgCollapse = (ImageView) row.findViewById(R.id.imgcollapse);
						TextView tvTitle = (TextView) row.findViewById(R.id.tvtitle);
						final TextView tvIndicator = (TextView) row.findViewById(R.id.tvsubstrands);
						final LinearLayout detailList = (LinearLayout) row.findViewById(R.id.lldetail);

						tvTitle.setText("Content Standard: " + hashContent.get(key));
						tvIndicator.setText("Indicators");

						imgCollapse.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (detailList.getVisibility() == View.GONE) {
									int tag = (Integer) row.getTag();
									Utils.animateViewDown(detailList);
									imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));
									tvIndicator.setVisibility(View.VISIBLE);
								} else {
									Utils.animateViewUp(detailList);
									imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
									tvIndicator.setVisibility(View.GONE);
								}
							}
						});

						detailList.removeAllViews();
						for (int a = 0; a < selectedIndicatorlist.size(); a++){
							HashMap<String, String> hashIndicator = selectedIndicatorlist.get(a);
							if (hashIndicator.containsKey(hashContent.get(key))){
								View view = inflater.inflate(R.layout.row_checked_textview, layout, false);
								view.setTag(a);
								CheckedTextView chk = (CheckedTextView) view.findViewById(R.id.chktext);
								chk.setText(hashIndicator.get(hashContent.get(key)));
								chk.setCheckMarkDrawable(null);
								detailList.addView(view);
							}
						}
						layout.addView(row);
					}
				}
			}
		}

		@SuppressLint("InflateParams")
		private void setResourceMap(LinearLayout layout) {
			layout.removeAllViews();
			EditText edtResource = (EditText) LayoutInflater.from(act).inflate(R.layout.edittext_plain, layout, false);
			edtResource.setHint("Enter Resources");
			edtResource.setText(strResource);
			edtResource.setClickable(false);
			edtResource.setEnabled(false);
			layout.addView(edtResource);
		}

		/**
		 * Titles follow the five positions used in instantiateItem. Any other position gets an
		 * empty title.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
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
					return "Resources";
			}
			return "";
		}
	}
}
