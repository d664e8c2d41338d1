/*
 * Loads one teacher's yearly scheme-of-work rows for a single creation timestamp, shows them by
 * week in a three-term pager, and lets a permitted user submit an evaluation or have the server
 * build and email a PDF. onCreateView reads the identifiers from the arguments, and getLessonNote
 * fills listOfScheme and selectedSubStrandMap. The pager adapter and evaluate both read those
 * collections. Signature names come from a cached JSON string. Evaluating may first fetch the
 * chosen signature's content, then sends one PUT per loaded row and leaves the screen once all
 * have succeeded.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

public class YearlySchemeOfWorkReview extends BaseFragment{

	private Button btnEvaluate;
	private LinearLayout llReview;
	private ScrollView llEvaluate;
	private ViewPager vpReview;
	private FloatingActionButton btnView;
	private TextView tvCourse,tvLevelName,tvTermName;
	private AutoCompleteTextView spState,spStatus,spAuthorisedSignature;
	private EditText edtComment;
	private CheckBox chkVisible;
	
	private UserPreference pref;
	
	/**
	 * Every row whose Created_Datetime matches the argument, in response order. It is passed to
	 * the edit screen, and evaluate sends one request per entry.
	 */
	private ArrayList<HashMap<String, String>> listOfScheme = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfSignatures = new ArrayList<>();
	/**
	 * Rows grouped by "<week>-Term <n>". Each ReviewPageAdapter keeps this same map object, so it
	 * sees the current contents when it builds its pages.
	 */
	private HashMap<String, ArrayList<HashMap<String, String>>> selectedSubStrandMap = new HashMap<>();
	
	/**
	 * Filled from the fragment arguments. strCreatedDate filters the fetched rows and is also sent
	 * by generateLink.
	 */
	private String strTeacherID,strCourseID,strTermID,strClassID,strType,strCreatedDate;
	/**
	 * signature is set by getSignature and read by evaluate. strURL is the PDF URL of the last
	 * matching row and is opened by the preview button.
	 */
	private String signature,strURL;
	
	/**
	 * Names in the same order as the sorted listOfSignatures. The evaluate click handler relies on
	 * that order to map a typed name back to its map by index.
	 */
	private List<String> listSignature = new ArrayList<>();
	private List<String> listState = new ArrayList<>();
	private List<String> listStatus = new ArrayList<>();
	
    @Override
	public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
		View v = layoutinflater.inflate(R.layout.yearlyschemeofworkrevview, viewgroup, false);
		pref = new UserPreference(getActivity());
		setTitle("Yearly Scheme Of Work Review");
		initUI(v);
		Bundle args = getArguments();
		// Without arguments nothing is fetched and the fragment removes itself from the back
		// stack.
		if (args != null) {
			strTeacherID = args.getString("Teacher_Identifier");
			strCourseID = args.getString("Course_Identifier");
			strTermID = args.getString("School_Term_Identifier");
			strClassID = args.getString("Classroom_Identifier");
			strType = args.getString("Teacher_Lesson_Category");
			strCreatedDate = args.getString("Created_Datetime");
			// getLessonNote runs asynchronously, while getAuthorisedSignature reads the preference
			// cache right away.
			getLessonNote();
			getAuthorisedSignature();
		} else {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return v;
	}

	private void initUI(View v) {
		llEvaluate = (ScrollView) v.findViewById(R.id.llevaluate);
		llReview = (LinearLayout) v.findViewById(R.id.llreview);
		vpReview = (ViewPager) v.findViewById(R.id.pagereview);
		// The tab strip is looked up inside the ViewPager, not in the root view.
		PagerTabStrip strip = (PagerTabStrip) vpReview.findViewById(R.id.pager_header);
		strip.setTabIndicatorColor(getResources().getColor(R.color.head_bottom_blue_color));
		tvCourse = (TextView) v.findViewById(R.id.tvcourse);
		tvLevelName = (TextView) v.findViewById(R.id.tvlevelname);
		tvTermName = (TextView) v.findViewById(R.id.tvtermname);
		edtComment = (EditText) v.findViewById(R.id.edtevaluation);
		spAuthorisedSignature = (AutoCompleteTextView) v.findViewById(R.id.spauthorisedsignature);
		spState = (AutoCompleteTextView) v.findViewById(R.id.spstate);
		spStatus = (AutoCompleteTextView) v.findViewById(R.id.spstatus);
		btnEvaluate = (Button) v.findViewById(R.id.btnevaluate);
		btnView = (FloatingActionButton) v.findViewById(R.id.btnpreview);
		chkVisible = (CheckBox) v.findViewById(R.id.chkvisible);
		ImageView imgAuthorisedSignature = (ImageView) v.findViewById(R.id.imgauthorisedsignature);
		ImageView imgState = (ImageView) v.findViewById(R.id.imgstate);
		ImageView imgStatus = (ImageView) v.findViewById(R.id.imgstatus);
		// The dropdown icons start disabled and are enabled only in the permission block at the
		// end of this method.
		imgAuthorisedSignature.setEnabled(false);
		imgState.setEnabled(false);
		imgStatus.setEnabled(false);

		// spState gets the R.array.state_status entries, and spStatus gets the
		// R.array.statusactive entries.
		String stateStatus[] = getResources().getStringArray(R.array.statusactive);
		String statusList[] = getResources().getStringArray(R.array.state_status);
		spState.setAdapter(spinnerAdap(statusList));
		spStatus.setAdapter(spinnerAdap(stateStatus));

		// These lists replace the initial empty ArrayLists and become the allowed values the
		// evaluate click checks against. Arrays.asList returns a fixed-size view of each array.
		listState = Arrays.asList(statusList);
		listStatus = Arrays.asList(stateStatus);

		// listSignature is still empty here. setAuthorisedSignature later clears and refills this
		// same object, so whatever holds this reference sees the names once they are loaded.
		setDropdownFilter(spAuthorisedSignature, imgAuthorisedSignature, listSignature);
		setDropdownFilter(spState, imgState, listState);
		setDropdownFilter(spStatus, imgStatus, listStatus);

		v.findViewById(R.id.rbevaluate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				llReview.setVisibility(View.GONE);
				llEvaluate.setVisibility(View.VISIBLE);
			}
		});
		v.findViewById(R.id.rbreview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				llEvaluate.setVisibility(View.GONE);
				llReview.setVisibility(View.VISIBLE);
				// A new adapter is built on each switch to review mode, so the pages are redrawn
				// from the map's current rows.
				ReviewPageAdapter adap = new ReviewPageAdapter(getActivity(), selectedSubStrandMap);
				vpReview.setAdapter(adap);
			}
		});
		v.findViewById(R.id.btnedit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Editing needs its own permission. The full row list travels as a Serializable
				// argument.
				if (pref.getPERMISSION_UPDATESCHEMEOFWORK()) {
					UpdateYearlySchemeOfWork frag = new UpdateYearlySchemeOfWork();
					Bundle bundle = new Bundle();
					bundle.putSerializable("listOfScheme", listOfScheme);
					frag.setArguments(bundle);
					mCommitCallback.onFragmentCommit(frag, true);
				} else {
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				}
			}
		});
		btnView.setOnClickListener(v1 -> Utils.previewPdf(getActivity(),strURL));
		v.findViewById(R.id.btngenerate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty email with notice "0" only asks for the PDF. generateLink then falls
				// back to the school email and reloads the rows on success.
				generateLink("","0");
			}
		});
		v.findViewById(R.id.btnsend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for a recipient address. Only a valid one is sent, with notice "1".
				Dialog dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.selectexportreporttypedialog);
				final EditText edtReceiver = (EditText) dialog.findViewById(R.id.edtreceiver_email);
				dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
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
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});
		btnEvaluate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without the head-teacher permission the click does nothing.
				if (pref.getPERMISSION_LESSONNOTESHEADTEACHER()) {
					// The typed text must equal one of the array entries exactly, so free text is
					// rejected with a toast.
					if (!listState.contains(spState.getText().toString())) {
						Utils.showToast(getActivity(), "Select State");
					} else if (!listStatus.contains(spStatus.getText().toString())) {
						Utils.showToast(getActivity(), "Select Status");
					} else if (listSignature.contains(spAuthorisedSignature.getText().toString())) {
						// The index works because the names and the maps are in the same sorted
						// order. For example, with sorted names [A, B], typing B gives pos 1,
						// which is listOfSignatures.get(1).
						int pos = listSignature.indexOf(spAuthorisedSignature.getText().toString());
						HashMap<String, String> selectedMap = listOfSignatures.get(pos);
						String strUserId = selectedMap.get("User_Identifier");
						getSignature(strUserId);
					} else {
						evaluate();
					}
				}
			}
		});
		// The evaluation controls and dropdown icons are enabled only for users with the
		// head-teacher permission.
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
	 * Builds the signer list from the cached JSON array. A parse error or a missing field jumps to
	 * the catch, so setAuthorisedSignature is skipped and the name list keeps its earlier
	 * contents.
	 */
	private void getAuthorisedSignature(){
		listOfSignatures.clear();
		try {
			JSONArray jsonArray = new JSONArray(pref.getSignatureCache());
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, String> map = new HashMap<>();
					JSONObject jobj = jsonArray.getJSONObject(i);
					map.put("Name", jobj.getString("Name"));
					map.put("User_Identifier", jobj.getString("User_Identifier"));
					map.put("Authorized_Signature_Identifier", jobj.getString("Authorized_Signature_Identifier"));
					listOfSignatures.add(map);
				}
				if (listOfSignatures.size() > 0) {
					setAuthorisedSignature();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Sorts the signer maps by Name, then copies the names in that order. This creates the index
	 * pairing used when a name is selected.
	 */
	private void setAuthorisedSignature() {
		listSignature.clear();
		Collections.sort(listOfSignatures, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
				return lhs.get("Name").compareTo(rhs.get("Name"));
			}
		});
		for (HashMap<String, String> map : listOfSignatures) {
			String strName = map.get("Name");
			listSignature.add(strName);
		}
		spAuthorisedSignature.setAdapter(spinnerAdap2(listSignature));
	}
	/**
	 * Called with the selected entry's User_Identifier. The request asks for that user's active
	 * signature with detail=1.
	 */
	private void getSignature(String strName) {
		Map<String, Object> requestMap = new HashMap<>();
		requestMap.put("url", Constant.URL + "school/authorized_signature?school_id=" + pref.getSchoolId() + "&status=active&user_id=" + strName + "&detail=1");
		new ParseController(getActivity(), ParseController.HttpMethod.GET, requestMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray jsonArray = new JSONArray(response);
					// Only the first match is used. An empty array throws here, the error is
					// shown, and evaluate() is never called.
					JSONObject jobj = jsonArray.getJSONObject(0);
					// The stored value is then attached as Approver_Signature on every row that
					// evaluate sends.
					signature = jobj.getString("Signature_Content");
					evaluate();
				} catch (Exception e) {
					e.printStackTrace();
					displayErrorAlert("The authorised signature could not be loaded.");
				}
			}

			@Override
			public void onFailed(String message) {
				displayErrorAlert(message);
			}
		});
	}
	 
	/**
	 * Both collections are emptied before the request, so any adapter built before the response
	 * shows no weeks.
	 */
	private void getLessonNote() {
		selectedSubStrandMap.clear();
		listOfScheme.clear();
		HashMap<String, Object> requestMap = new HashMap<>();
		// The query uses the identifiers from the arguments. Rows from every creation time come
		// back and are filtered below.
		requestMap.put("url", Constant.URL + "review_lesson_notes?teacher_id=" + strTeacherID + "&course_id=" + strCourseID + "&term_id=" + strTermID + "&class_id=" + strClassID + "&type=" + strType);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, requestMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray jarray = new JSONArray(response);
					String strLevelName = "",strSchoolName = "",strNoteStatus = "",strTeacherStatus = "",strApprovalBy = "",strEvaluationComment = "",strVisibility = "";
					for (int i = 0; i < jarray.length(); i++) {
						HashMap<String, String> objHashMap = new HashMap<>();
						JSONObject jObject = jarray.getJSONObject(i);
						// Only rows from the same scheme creation time are kept. The comparison
						// ignores case.
						if(strCreatedDate.equalsIgnoreCase(jObject.getString("Created_Datetime"))) {
							// getString throws on a missing key, which sends the whole load into
							// the catch below so that no partial header is shown.
							objHashMap.put("Teacher_Lesson_Note_Identifier", jObject.getString("Teacher_Lesson_Note_Identifier"));
							objHashMap.put("Classroom_Lesson_Identifier", jObject.getString("Classroom_Lesson_Identifier"));
							objHashMap.put("Teacher_Lesson_Identifier", jObject.getString("Teacher_Lesson_Identifier"));
							objHashMap.put("Course_Identifier", jObject.getString("Course_Identifier"));
							objHashMap.put("Strand_Code", jObject.getString("Strand_Code"));
							objHashMap.put("Sub_Strand_Code", jObject.getString("Sub_Strand_Code"));
							objHashMap.put("Content_Standards", jObject.getString("Content_Standards"));
							objHashMap.put("Strand_Sub_Strand_Content_Identifier", jObject.getString("Strand_Sub_Strand_Content_Identifier"));
							objHashMap.put("Created_Datetime", jObject.getString("Created_Datetime"));
							objHashMap.put("Core_Competencies", jObject.getString("Core_Competencies"));
							objHashMap.put("Lesson_Number", jObject.getString("Lesson_Number"));
							objHashMap.put("Lesson_Note_Status", jObject.getString("Lesson_Note_Status"));
							objHashMap.put("Teacher_Lesson_Status", jObject.getString("Teacher_Lesson_Status"));
							objHashMap.put("Classroom_Identifier", jObject.getString("Classroom_Identifier"));
							objHashMap.put("School_Term_Identifier", jObject.getString("School_Term_Identifier"));
							objHashMap.put("Classroom_Lesson_Week_Number", jObject.getString("Classroom_Lesson_Week_Number"));
							objHashMap.put("Notes_Visible_to_Parents", jObject.getString("Notes_Visible_to_Parents"));
							objHashMap.put("Evaluation_Comment", jObject.getString("Evaluation_Comment"));
							objHashMap.put("Term_Number", jObject.getString("Term_Number"));
							objHashMap.put("Classroom_Name", jObject.getString("Classroom_Name"));
							objHashMap.put("Level_Name", jObject.getString("Level_Name"));
							objHashMap.put("Total_Students", jObject.getString("Total_Students"));
							objHashMap.put("Approval_By", jObject.getString("Approval_By"));
							objHashMap.put("Strand_Description", jObject.getString("Strand_Description"));
							objHashMap.put("Sub_Strand_Description", jObject.getString("Sub_Strand_Description"));
							objHashMap.put("Name", jObject.getString("Name"));
							objHashMap.put("GES_Curriculum_Name", jObject.getString("GES_Curriculum_Name"));
							objHashMap.put("Teacher_Lesson_Category", jObject.getString("Teacher_Lesson_Category"));
							objHashMap.put("Teacher_First_Name", jObject.getString("Teacher_First_Name"));
							objHashMap.put("Teacher_Middle_Name", jObject.getString("Teacher_Middle_Name"));
							objHashMap.put("Teacher_Last_Name", jObject.getString("Teacher_Last_Name"));
							objHashMap.put("Teacher_Identifier", jObject.getString("Teacher_Identifier"));
							objHashMap.put("SOL_S3_PDF_URL", jObject.getString("SOL_S3_PDF_URL"));
							// Entries are grouped by "<week>-Term <n>"
							objHashMap.put("Key", jObject.getString("Classroom_Lesson_Week_Number") + "-Term " + jObject.getString("Term_Number"));
							// For example, week "3" in term "1" gives the key "3-Term 1". The page
							// adapter uses that key both to pick the term page and to order the
							// weeks.
							listOfScheme.add(objHashMap);
							if (selectedSubStrandMap.containsKey(objHashMap.get("Key"))) {
								ArrayList<HashMap<String, String>> list = selectedSubStrandMap.get(objHashMap.get("Key"));
								list.add(objHashMap);
							} else {
								ArrayList<HashMap<String, String>> list = new ArrayList<>();
								list.add(objHashMap);
								selectedSubStrandMap.put(objHashMap.get("Key"), list);
							}
							// These header values are overwritten by each matching row, so the
							// last matching row decides what the header shows.
							strSchoolName = objHashMap.get("Classroom_Name");
							strLevelName = objHashMap.get("GES_Curriculum_Name");
							strNoteStatus = objHashMap.get("Lesson_Note_Status");
							strTeacherStatus = objHashMap.get("Teacher_Lesson_Status");
							strApprovalBy = getText(objHashMap.get("Approval_By"));
							strEvaluationComment = getText(objHashMap.get("Evaluation_Comment"));
							strVisibility = getText(objHashMap.get("Notes_Visible_to_Parents"));
							strURL = getText(objHashMap.get("SOL_S3_PDF_URL"));
							Log.w("Teacher_Lesson_Id",objHashMap.get("Teacher_Lesson_Note_Identifier"));
						}
					}
					// The header, form fields and pager change only when at least one row matched.
					// Otherwise the previous values stay.
					if(selectedSubStrandMap.size() > 0 ){
						tvCourse.setText(strLevelName);
						tvLevelName.setText(strSchoolName);
						spState.setText(strNoteStatus);
						spStatus.setText(strTeacherStatus);
						spAuthorisedSignature.setText(strApprovalBy);
						edtComment.setText(strEvaluationComment);
						// Only the exact text "1", in any case, ticks the visibility box.
						if (strVisibility.equalsIgnoreCase("1")) {
							chkVisible.setChecked(true);
						} else {
							chkVisible.setChecked(false);
						}
						// The preview button appears only when the last row has a non-blank PDF
						// URL.
						if(getText(strURL).trim().length() == 0){
							btnView.hide();
						}else{
							btnView.show();
						}
						ReviewPageAdapter adap = new ReviewPageAdapter(getActivity(), selectedSubStrandMap);
						vpReview.setAdapter(adap);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On a parse error the raw response text is shown as the error.
					displayErrorAlert(response);
				}
			}

			@Override
			public void onFailed(String message) {
				displayErrorAlert(message);
			}
		});
	}

	/**
	 * Builds the pages for the review pager from the grouped rows. Each page is a scrolling list
	 * of week rows, and each week row expands to show its sub-strands.
	 */
	private static class ReviewPageAdapter extends PagerAdapter {
		private Activity act;
		private HashMap<String, ArrayList<HashMap<String, String>>> selectedSubStrandMap;

		public ReviewPageAdapter(Activity act, HashMap<String, ArrayList<HashMap<String, String>>> selectedSubStrandMap) {
			this.act = act;
			this.selectedSubStrandMap = selectedSubStrandMap;
		}

		/**
		 * The page count is fixed at three, so a term with no weeks shows an empty page.
		 */
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The page key returned by instantiateItem is the ScrollView itself.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ScrollView sv = new ScrollView(act);
			sv.setFillViewport(true);
			LinearLayout ll = new LinearLayout(act);
			ll.setOrientation(LinearLayout.VERTICAL);
			// Converts the zero-based page position into a term number, so page 0 shows "Term 1"
			// rows.
			setDataAdap(position + 1, ll);
			sv.addView(ll);
			container.addView(sv);
			return sv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "Term " + (position + 1);
		}

		private void setDataAdap(int position, LinearLayout llCapacity) {
			LayoutInflater li = LayoutInflater.from(act);
			llCapacity.removeAllViews();
			Set<String> set = selectedSubStrandMap.keySet();
			List<String> list = new ArrayList<>(set);
			// Sorts by the numeric week before the dash, so "10-Term 1" comes after "9-Term 1"
			// rather than before it as a plain string sort would order them. A non-numeric prefix
			// throws NumberFormatException.
			Collections.sort(list, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					String[] str1 = lhs.split("-");
					String[] str2 = rhs.split("-");
					return Integer.valueOf(str1[0]).compareTo(Integer.valueOf(str2[0]));
				}
			});
			int i = 0;
			for (String s : list) {
				// The week is chosen by a substring test on the key.
				if (s.contains("Term " + position)) {
					View v = li.inflate(R.layout.rowedityearlyscheme, llCapacity, false);
					v.setTag(i);
					final ImageView imgCollapse = (ImageView) v.findViewById(R.id.imgcollapse);
					TextView tvTitle = (TextView) v.findViewById(R.id.tvtitle);
					TextView tvSubstrand = (TextView) v.findViewById(R.id.tvsubstrands);
					final LinearLayout llSubStrand = (LinearLayout) v.findViewById(R.id.lldetail);
					tvTitle.setText("Week " + s.split("-")[0]);
					// The sub-strand text view is hidden, and the sub-strands are listed as
					// checkable rows instead.
					tvSubstrand.setVisibility(View.GONE);
					setSubStrandAdap(s, llSubStrand);
					i++;
					imgCollapse.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The down icon means expanded and the next icon means collapsed.
							// Visibility is animated through the Utils helpers.
							if (llSubStrand.getVisibility() == View.GONE) {
								int pos = (Integer) v.getTag();
								Utils.animateViewDown(llSubStrand);
								imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_down));
							} else {
								Utils.animateViewUp(llSubStrand);
								imgCollapse.setImageDrawable(act.getResources().getDrawable(R.drawable.blue_next));
							}
						}
					});
					llCapacity.addView(v);
				}
			}
		}

		/**
		 * The checked state is stored as "ischecked" inside the shared row maps. Rebuilding the
		 * pages restores each check from those maps.
		 */
		private void setSubStrandAdap(String key, LinearLayout llSubStrand) {
			llSubStrand.removeAllViews();
			final ArrayList<HashMap<String, String>> list = selectedSubStrandMap.get(key);
			LayoutInflater li = LayoutInflater.from(act);
			for (int i = 0; i < list.size(); i++) {
				final View v = li.inflate(R.layout.row_checked_textview, llSubStrand, false);
				v.setTag(i);
				final HashMap<String, String> map = list.get(i);
				final CheckedTextView chkSubStrand = (CheckedTextView) v.findViewById(R.id.chktext);
				chkSubStrand.setText(map.get("Sub_Strand_Description"));
				// With no check-mark drawable, the checked state shows only through the view's own
				// styling.
				chkSubStrand.setCheckMarkDrawable(null);
				if (map.containsKey("ischecked") && map.get("ischecked").equalsIgnoreCase("true")) {
					chkSubStrand.setChecked(true);
				} else {
					chkSubStrand.setChecked(false);
				}
				chkSubStrand.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The row index comes from the view tag set at creation, so each listener
						// updates its own map.
						int pos = (Integer) v.getTag();
						HashMap<String, String> objHashMap = list.get(pos);
						if (chkSubStrand.isChecked()) {
							chkSubStrand.setChecked(false);
							objHashMap.put("ischecked", "false");
						} else {
							chkSubStrand.setChecked(true);
							objHashMap.put("ischecked", "true");
						}
						list.set(pos, objHashMap);
					}
				});
				llSubStrand.addView(v);
			}
		}
	}
	
	/**
	 * Sends each loaded row as its own PUT, with one single-element array per request. The
	 * one-element arrays let the anonymous callbacks share a countdown and the last failure
	 * message. An empty listOfScheme sends nothing and shows nothing.
	 */
	private void evaluate() {
		try {
			final int[] remaining = {listOfScheme.size()};
			final String[] failure = {null};
			for (int i = 0; i < listOfScheme.size(); i++) {
				HashMap<String, String> objHashMap = listOfScheme.get(i);
				JSONObject jsonObject = new JSONObject();
				// A non-numeric identifier throws, and the catch ends the loop. Requests already
				// started still run, but the countdown cannot reach zero, so no final alert
				// appears.
				jsonObject.put("Teacher_Lesson_Note_Identifier", Integer.valueOf(objHashMap.get("Teacher_Lesson_Note_Identifier")));
				jsonObject.put("Teacher_Lesson_Identifier", Integer.valueOf(objHashMap.get("Teacher_Lesson_Identifier")));
				jsonObject.put("Evaluation_Comment", edtComment.getText().toString());
				jsonObject.put("Lesson_Note_Status", spState.getText().toString());
				jsonObject.put("Teacher_Lesson_Status", spStatus.getText().toString());
				// The signature is attached only when getSignature has stored a non-blank value.
				if(signature != null  && signature.trim().length() > 0 ){
					jsonObject.put("Approver_Signature", signature);
				}
				// Approval_By carries the typed name only when it matches a loaded signer, and is
				// empty otherwise.
				if (listSignature.contains(spAuthorisedSignature.getText().toString())) {
					jsonObject.put("Approval_By", spAuthorisedSignature.getText().toString());
				} else {
					jsonObject.put("Approval_By", "");
				}
				jsonObject.put("Approval_Datetime", Utils.getCurrentDate());
				// The checkbox is sent as an integer flag, 1 or 0.
				jsonObject.put("Notes_Visible_to_Parents", chkVisible.isChecked() ? 1 : 0);
				JSONObject ojson = new JSONObject();
				// The nested Classroom object gets the same status text as Teacher_Lesson_Status.
				ojson.put("Classroom_Lesson_Identifier", objHashMap.get("Classroom_Lesson_Identifier"));
				ojson.put("Classroom_Lesson_Status", spStatus.getText().toString());
				jsonObject.put("Classroom", ojson);
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(jsonObject);
				HashMap<String, Object> requestMap = new HashMap<>();
				requestMap.put("url", Constant.URL + "evaluate_lesson_notes");
				requestMap.put("body", jsonArray.toString());
				new ParseController(getActivity(), ParseController.HttpMethod.PUT, requestMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String response) {
						// An alert is shown once every row has responded. The screen is left
						// only when no row failed; otherwise the failure is reported.
						remaining[0]--;
						// For example, with three rows where the second fails, the countdown goes
						// 3 to 2 to 1 to 0. At zero the stored failure is reported instead of
						// success.
						if(remaining[0] == 0) {
							if (failure[0] == null) {
								displaySuccessAlert(response);
								// The screen pops only after every response has arrived without a
								// failure.
								getActivity().getSupportFragmentManager().popBackStack();
							} else {
								displayErrorAlert(failure[0]);
							}
						}
					}

					@Override
					public void onFailed(String message) {
						failure[0] = message;
						remaining[0]--;
						// When the final response is itself a failure, its message is shown here.
						if(remaining[0] == 0) {
							displayErrorAlert(message);
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * strNotice "0" asks the server to build the PDF, and "1" asks it to send the PDF to the
	 * email. This request goes to pref.getURL(), not Constant.URL.
	 */
	private void generateLink(String strEmail,String strNotice){
		try {
			JSONObject body = new JSONObject();
			body.put("Curriculum_Type","Yearly Scheme Of Work");
			// A null or non-numeric identifier throws here. The catch only prints it, so no
			// request is sent and nothing is shown to the user.
			body.put("Course_Identifier", Integer.valueOf(strCourseID));
			body.put("School_Term_Identifier", Integer.valueOf(strTermID));
			body.put("Classroom_Identifier", Integer.valueOf(strClassID));
			body.put("Teacher_Identifier", Integer.valueOf(strTeacherID));
			body.put("User_Identifier", pref.getUserId());
			body.put("Send_Notification",strNotice);
			body.put("Created_Datetime", strCreatedDate);
			// A blank email falls back to the school's stored email address.
			if(strEmail.trim().length() > 0){
				body.put("Recepient_Email",strEmail);
			}else{
				body.put("Recepient_Email",pref.getSchoolEmail());
			}
			body.put("Created_By",pref.getName());
			HashMap<String, Object> map = new HashMap<>();
			map.put("url", pref.getURL() + "generate_yearly_scheme_of_work");
			map.put("body", body.toString());
			new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
				@Override
				public void onSuccess(String response) {
					// After a build-only request the rows are reloaded, so the new PDF URL can
					// show the preview button.
					if(strNotice.equalsIgnoreCase("0")) {
						displaySuccessAlert(response);
						getLessonNote();
					}else{
						Utils.showAlert(getActivity(),"Success","Yearly lesson note successfully sent.");
					}
				}

				@Override
				public void onFailed(String message) {
					displayErrorAlert(message);
				}
			});
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
