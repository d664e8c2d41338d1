/*
 * Shows a read-only review of one employee development assessment. It lets the user open, copy or
 * preview its PDF, move on to editing it, or ask the server to generate the PDF. Everything it
 * shows comes from the static hashMap (the assessment header) and itemList (its rated items),
 * which the caller must fill before the dialog builds its view. onCreateView wires the buttons,
 * then initUI fills the fixed header rows and displayAssessment groups the items into collapsible
 * sections by category. generateLink posts a request built from the same hashMap and, on success,
 * dismisses the dialog and reports back to the target fragment with request code 12.
 */
package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.teacher.UpdateEmployeeAssessment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewEmployeeAssessmentDialog extends BaseDialogFragment {
	
	/**
	 * Assessment header fields keyed by server field name. Being static, it is shared by every
	 * instance and is read when the view is built, on update and on generate; a null map makes
	 * onCreateView throw.
	 */
	public static HashMap<String, String> hashMap ;
	/**
	 * Assessment item rows, each read for Category_Name and rating fields; displayAssessment
	 * groups them and the update button passes them on.
	 */
	public static ArrayList<HashMap<String, String>> itemList ;
	UserPreference pref;
	
	/**
	 * Sets the no-title style only; hashMap and itemList are not set here and must be assigned
	 * separately before the view is created.
	 */
	public static ReviewEmployeeAssessmentDialog newInstance() {
		ReviewEmployeeAssessmentDialog fragment = new ReviewEmployeeAssessmentDialog();
		fragment.setStyle(STYLE_NO_TITLE, 0);
		return fragment;
	}

	public ReviewEmployeeAssessmentDialog() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.employeeassessment_dialog, container, false);
		pref = new UserPreference(getActivity());
		
		TextView tvpdfLink = (TextView)v.findViewById(R.id.tvlinkpdf);
		TextView tvpreview = (TextView)v.findViewById(R.id.tvpreviewlink);
		ImageView imgcopypdf = (ImageView)v.findViewById(R.id.imgcopypdf);
		LinearLayout llpdf = (LinearLayout)v.findViewById(R.id.llpdf);

		// Final so the click listeners below can capture it; all three PDF actions use this same
		// URL value.
		final String strLinkPdf = hashMap.get("Employee_Assessment_URL");
		// The PDF row and preview link are only switched to visible here; this code never hides
		// them.
		if (getText(strLinkPdf).length()>0) {
			llpdf.setVisibility(View.VISIBLE);
			tvpreview.setVisibility(View.VISIBLE);
		}
		
		tvpdfLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strLinkPdf));
				startActivity(browserIntent);
			}
		});
		imgcopypdf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The copy action stores the URL as transformed by Utils.getUrlForPrinting, while
				// opening and previewing use the raw URL.
				Utils.copyString(Utils.getUrlForPrinting(strLinkPdf), getActivity());
				Utils.showToast(getActivity(), "Pdf Link Copied. \nOpen your browser and paste the link to view pdf and print");
			}
		});
		tvpreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Utils.previewPdf(getActivity(), strLinkPdf);
			}			
		});
		
		v.findViewById(R.id.imgcancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		
		v.findViewById(R.id.btnupdate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without this permission the click does nothing and the dialog stays open.
				if (pref.getPERMISSION_SEARCHINACTIVEEMPLOYEES()) {
					dismiss();
					Bundle args = new Bundle();
					// HashMap and ArrayList are Serializable, so both static collections can
					// travel in the argument bundle to the update screen.
					args.putSerializable("employeeMap", hashMap);
					args.putSerializable("itemList", itemList);
					UpdateEmployeeAssessment fragment = new UpdateEmployeeAssessment();
					fragment.setArguments(args);
					// The base class's commit callback receives the new fragment after the dialog
					// has already been dismissed above.
					mCommitCallback.onFragmentCommit(fragment, true);
				}
			}
		});
		
		v.findViewById(R.id.btngenerate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				generateLink();
			}
		});
		
		// Header rows are built before the category sections.
		initUI(v);
		displayAssessment(v);

		return v;
	}

	private void initUI(final View view) {

		final LinearLayout llinfo = (LinearLayout)view.findViewById(R.id.lldetails);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Twelve rows, one per switch case, each setting its own label and value.
		for (int i = 0; i < 12; i++) {
			View child = inflater.inflate(R.layout.rowrevenuedialog, llinfo, false);
			TextView tv = (TextView)child.findViewById(R.id.tvinfo);
			TextView tv1 = (TextView)child.findViewById(R.id.tv1);

			switch (i) {
			case 0:
				tv1.setText(getString(R.string.employee));
				// First and last name are inserted as stored while only the middle name passes
				// through getText, so a missing middle name still leaves both separating spaces.
				tv.setText(hashMap.get("Frist_Name")+" "+ getText(hashMap.get("Middle_Name"))+" "+hashMap.get("Last_Name"));
				break;
			case 1:
				tv1.setText(getString(R.string.termname));
				tv.setText(getTextDesk(hashMap.get("Term_Name")));
				break;
			case 2:
				tv1.setText(R.string.classroom);
				tv.setText(getTextDesk(hashMap.get("Classroom_Name")));
				break;
			case 3:
				tv1.setText(getString(R.string.course));
				tv.setText(getTextDesk(hashMap.get("Course_Name")));
				break;
			case 4:
				tv1.setText("Evaluation Type");
				// Unlike its neighbours, the evaluation type is set without getTextDesk.
				tv.setText(hashMap.get("Evaluation_Type_Name"));
				break;
			case 5:
				tv1.setText("Strand / Topic");
				tv.setText(getTextDesk(hashMap.get("Strand")));
				break;
			case 6:
				tv1.setText("Sub Strand / Sub Topic");
				tv.setText(getTextDesk(hashMap.get("Sub_Strand")));
				break;
			case 7:
				tv1.setText("Assessment Period");
				
				// Both dates are reformatted with Utils.getDateForAPP and shown as "start - end".
				String strend = Utils.getDateForAPP(hashMap.get("End_Date"));
				String strstart = Utils.getDateForAPP(hashMap.get("Start_Date"));
				tv.setText(strstart+ " - "+ strend);
			
				break;
			case 8:
				tv1.setText("Assessment Date");
				tv.setText(getTextDesk(Utils.getDateForAPP(hashMap.get("Assessment_Date"))));
				break;
			case 9:
				tv1.setText("Total Rating Option");
				tv.setText(getTextDesk(hashMap.get("Total_Rating_Option_Value")));
				break;
			case 10:
				tv1.setText("Total Percentage Value");
				tv.setText(getTextDesk(hashMap.get("Total_Percentage_Value")));
				break;
			case 11:
				tv1.setText("Comments");
				tv.setText(getTextDesk(hashMap.get("Assessor_Comment")));
				break;
			}
			llinfo.addView(child);
		}
	}
	
	private void displayAssessment(View view) {

		final LinearLayout lv = (LinearLayout)view.findViewById(R.id.lvdetails);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ArrayList<String> categoryList = new ArrayList<String>();
		
		// Collects distinct category names in first-seen order; items in categories A, B, A give
		// sections A then B.
		for (int i = 0; i < itemList.size();i++) {
			HashMap<String, String> map = itemList.get(i);
			if (!categoryList.contains(map.get("Category_Name"))) {
				categoryList.add(map.get("Category_Name"));
			}
		}

		// Each category gets one collapsible section. Items are matched with case-sensitive
		// equality, so each item is listed under exactly one section.
		for (int i = 0;i<categoryList.size();i++) {
			final View child = inflater.inflate(R.layout.rowemployeeassessment_dialog, lv, false);
			child.setTag(i);
			
			final ImageView imgCollapse = (ImageView)child.findViewById(R.id.imgcollapse);
			final TextView tvtitle = (TextView) child.findViewById(R.id.tvtitle);
			final LinearLayout lldetail = (LinearLayout) child.findViewById(R.id.lldetail);
			final LinearLayout llayout = (LinearLayout) child.findViewById(R.id.llayout);
			final String strcategoryName = categoryList.get(i);
			tvtitle.setText(strcategoryName);
			imgCollapse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A GONE detail panel is animated down and the arrow set to blue_down;
					// otherwise the panel is animated up and the arrow set to blue_next.
					if (lldetail.getVisibility() == View.GONE) {
						int pos = ((Integer)child.getTag()).intValue();
						Utils.animateViewDown(lldetail);
						imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
					} else {
						Utils.animateViewUp(lldetail);
						imgCollapse.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
					}
				}
			});

			// Each section's item container is cleared before it is filled from the list.
			llayout.removeAllViews();
			// Scans the full item list once per category, so the work grows with categories times
			// items.
			for (int j = 0; j < itemList.size();j++) {
				HashMap<String, String> map = itemList.get(j);

				if (map.get("Category_Name").equals(strcategoryName)) {
					final View childlist = inflater.inflate(R.layout.rowemployeeassessment_dialoglist, llayout, false);
					child.setTag(j);
					
					final TextView tvassess = (TextView)childlist.findViewById(R.id.tvassessment);
					final TextView tvrate = (TextView)childlist.findViewById(R.id.tvrate);
					final TextView tvrating = (TextView)childlist.findViewById(R.id.tvrating);

					// Each matching item shows its assessment list name, rating code and rating
					// name.
					tvassess.setText(map.get("Employee_Development_Assessment_List_Name"));
					tvrate.setText(map.get("Rating_Option_Code"));
					tvrating.setText(map.get("Rating_Option_Name"));
					llayout.addView(childlist);
				}
			}
			lv.addView(child);
		}
	}
	
	private void generateLink() {
		try {
			JSONObject postData = new JSONObject();
			// The grade level is always sent as the fixed value Nursery; the school id is parsed
			// to an integer from the stored preference.
			postData.put("Grade_Level", "Nursery");
			postData.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
			JSONArray jsonArray = new JSONArray();
			JSONObject jsn = new JSONObject();

			// Integer.valueOf throws on null or non-numeric ids. The outer catch then reports it,
			// so no request is sent.
			jsn.put("Employee_Development_Assessment_Identifier", Integer.valueOf(hashMap.get("Employee_Development_Assessment_Identifier")));
			// The key's presence, not its value, decides: when Teacher_Identifier exists the
			// teacher id is sent, otherwise the staff id.
			if (hashMap.containsKey("Teacher_Identifier")) {
				jsn.put("Teacher_Identifier", Integer.valueOf(hashMap.get("Teacher_Identifier")));
			} else {
				jsn.put("Staff_Identifier", Integer.valueOf(hashMap.get("Staff_Identifier")));
			}

			// Dates go through Utils.getDateForAPP, the same formatting the header rows use, and
			// then Utils.sendDateToApi before being sent.
			String strend = Utils.getDateForAPP(hashMap.get("End_Date"));
			String strstart = Utils.getDateForAPP(hashMap.get("Start_Date"));
			
			jsn.put("Type", hashMap.get("Evaluation_Type_Name"));
			jsn.put("Start_Date", Utils.sendDateToApi(strstart));
			jsn.put("End_Date", Utils.sendDateToApi(strend));
			// Employee_Ids holds a single object for this one assessment.
			jsonArray.put(jsn);
			postData.put("Employee_Ids", jsonArray);

			postData.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Staff/Teacher Management", "Generate Assessment Pdf"));

			HashMap<String, String> params = new HashMap<String, String>();
			// The request target and JSON body are passed to ParseController in this map under the
			// keys url and body.
			params.put("url", Constant.URL+"employee/generate_assessment");
			params.put("body", postData.toString());

			new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
				@Override
				public void onSuccess(String response) {
					// On success the response is shown in an alert, the dialog closes, and the
					// target fragment receives request code 12 with RESULT_OK and no data.
					displaySuccessAlert(response);
					dismiss();
					getTargetFragment().onActivityResult(12, Activity.RESULT_OK, null);
				}

				@Override
				public void onFailed(String error) {
				}
			});

		} catch (Exception ex) {
			// Any JSON or number-parsing failure while building the body lands here, and the user
			// only sees a toast.
			ex.printStackTrace();
			Utils.showToast(getActivity(), "Unable to generate link");
		}
	}

}
