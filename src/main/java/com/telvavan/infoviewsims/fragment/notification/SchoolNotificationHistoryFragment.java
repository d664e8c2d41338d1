/*
 * Shows a school's notification history for a date range as a list of tappable rows. When the view
 * is built, the cached term list fills the term dropdown, and the term marked current prefills the
 * start and end date fields; picking another term overwrites them. Submit checks the dates and
 * sends a GET request, with the range or without it when a field is empty. The response goes
 * through chkResponse, which keeps one row per message and date, and setDataToListView inflates
 * one view per row. Tapping a row opens a comment dialog whose result, request code 1122, switches
 * to SchoolNoticeFragment.
 */
package com.telvavan.infoviewsims.fragment.notification;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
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
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SchoolNotificationCommentDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolNotificationHistoryFragment extends BaseFragment 
{
	private String userschoolid;
	/**
	 * Rows currently shown; each row view stores its index into this list as a tag, so it must
	 * stay in step with linearLayout, which is why resetAll clears both together.
	 */
	private List<HashMap<String, String>> listofNotifications=new ArrayList<HashMap<String, String>>();
	private LinearLayout linearLayout;
	private EditText etStartDate, etEndDate;
	private AutoCompleteTextView spSchoolTerm ;

	private ImageView imgBeginDate;
	private ImageView imgEndDate;
	private String [] strTerm;
	/**
	 * Parallel to listTerm: index i of listTerm is the Term_Name of entry i here, and the dropdown
	 * click handler relies on that pairing.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm=new ArrayList<HashMap<String, String>>();
	/**
	 * Hold term dates after conversion with Utils.getDateForAPP, in the same form written into the
	 * date fields.
	 */
	private String beginDate, endDate;
	private List<String> listTerm=new ArrayList<String>();
	private UserPreference pref ;


	public static SchoolNotificationHistoryFragment newInstance(Bundle info) {
		SchoolNotificationHistoryFragment fragment = new SchoolNotificationHistoryFragment();
		fragment.setArguments(info);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once per fragment creation and put into every request URL built on submit.
		userschoolid=new UserPreference(getActivity()).getSchoolId();
	}

	public SchoolNotificationHistoryFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.schoolnotificationhistoryfrg, container, false);
		Constant.setupUI(view.findViewById(R.id.hideshowui), getActivity());
		pref = new UserPreference(getActivity());
		etStartDate=(EditText)view.findViewById(R.id.etstartdate);
		etEndDate=(EditText)view.findViewById(R.id.etenddate);
		spSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
		strTerm = getResources().getStringArray(R.array.schoolterm);

		ImageView img = (ImageView)view.findViewById(R.id.imgschoolterm) ;
		// Given the same listTerm object that setSchoolTermSpinner later clears and refills in
		// place.
		setDropdownFilter(spSchoolTerm,img,listTerm) ;
		linearLayout=(LinearLayout)view.findViewById(R.id.linearlayout);
		imgBeginDate = (ImageView) view.findViewById(R.id.imgstartdate);
		imgEndDate = (ImageView) view.findViewById(R.id.imgenddate);
		imgBeginDate.setOnClickListener(mShowStartDateDialog);
		imgEndDate.setOnClickListener(mShowEndDateDialog);

		setTitle(getString(R.string.schoolnotificationhistory));

		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Clears earlier results before any check, so a rejected date range leaves the
				// list empty.
				resetAll();
				String url = "";
				String  strbegin=etStartDate.getText().toString();
				String  strend=etEndDate.getText().toString();
				// A date filter is sent only when both fields are non-empty; if either is blank
				// the else branch asks for the school's whole history.
				if(strbegin.length()>0&&strend.length()>0)
				{
					boolean valid = Utils.chkUIDateIsValid(strbegin);
					boolean validend = Utils.chkUIDateIsValid(strend);

					if(!valid)
					{
						Utils.showToast(getActivity(), getString(R.string.datevaliderror));
						return;
					}
					else if(!validend)
					{
						Utils.showToast(getActivity(), getString(R.string.datevaliderror));
						return;
					}
					else{
						// Fields are parsed as dd/MM/yyyy; a start one day after the end gives
						// compareTo > 0 and is rejected, while equal dates give 0 and pass.
						SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
						resetAll();
						try {
							Date startdate = formatter.parse(strbegin);
							Date enddate = formatter.parse(strend);

							if(startdate.compareTo(enddate)>0)
							{
								Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
								return;
							}
							else {

								//start_date and end_date
								url=Constant.URL+"school_notification/history?"+"school_id="+userschoolid+"&start_date="+Utils.getFormatDateAPI(strbegin)+"&end_date="+Utils.getFormatDateAPI(strend);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}else {
					url=Constant.URL+"school_notification/history?"+"school_id="+userschoolid;
				}


				Map<String, String> params = new HashMap<>();
				params.put("url", url);
				// The URL is the only parameter; the raw response body goes to chkResponse, and a
				// failure message is shown as a toast.
				new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading) , new ParseController.AsyncTaskCompleteListener() {

			        @Override
			        public void onSuccess(String result) {
			        	chkResponse(result);
			        }

			        @Override
			        public void onFailed(String errorMessage) {
			        	Utils.showToast(getActivity(), errorMessage);
			        }
			    });
				
			}
		});

		// Any missing key or bad JSON in the term cache lands in the catch below, skipping
		// setSchoolTermSpinner and leaving the term lists only partly filled.
		try {
			listOfSchoolTerm.clear();
			listTerm.clear();
			JSONArray array = new JSONArray(pref.getTermCache());
			for(int index =0 ; index < array.length() ; index++){
				JSONObject jsonObject = array.getJSONObject(index);
				HashMap<String, String> map=new HashMap<String, String>();
				map.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
				map.put("Begin_Date", jsonObject.getString("Begin_Date"));
				map.put("End_Date", jsonObject.getString("End_Date"));
				map.put("Term_Name", jsonObject.getString("Term_Name"));
				map.put("Note_Comment", jsonObject.getString("Note_Comment"));
				map.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
				listOfSchoolTerm.add(map);
				// Each term flagged "1" overwrites the date fields, so if several are flagged the
				// last one in the array wins.
				if(jsonObject.getString("Current_Term_Indicator").equals("1")){
					beginDate = jsonObject.getString("Begin_Date");
					endDate = jsonObject.getString("End_Date");

					String formatedbegin = Utils.getDateForAPP(beginDate);
					String formatedend = Utils.getDateForAPP(endDate);
					beginDate = formatedbegin;
					endDate = formatedend;
					etEndDate.setText(endDate);
					etStartDate.setText(beginDate);
				}
			}

			// With no cached terms the dropdown gets no adapter or item click handler.
			if(listOfSchoolTerm.size()>0)
			{
				setSchoolTermSpinner();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	private void setSchoolTermSpinner() {
		listTerm.clear();
		for(HashMap<String, String> map: listOfSchoolTerm){
			listTerm.add(map.get("Term_Name"));
		}
		
		spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
		// SchoolTerm.currentTermIndex is a static index set elsewhere; if it is outside listTerm
		// the get throws, and the catch in onCreateView absorbs it.
		spSchoolTerm.setText(listTerm.get(SchoolTerm.currentTermIndex));
		
		
		spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Looks the term up by its displayed name rather than by position, since positions
				// in a filtered dropdown need not match listTerm; with duplicate names indexOf
				// picks the first.
				String name =spSchoolTerm.getText().toString();
				int termIndex = listTerm.indexOf(name);

				if(termIndex >-1){
					HashMap<String, String> index = listOfSchoolTerm.get(termIndex);
					String begindate = index.get("Begin_Date");
					String enddate = index.get("End_Date");
	
					beginDate = Utils.getDateForAPP(begindate) ;
					endDate = Utils.getDateForAPP(enddate) ;
	
					etEndDate.setText(endDate);
					etStartDate.setText(beginDate);
				}
			}
		});
	}

	/**
	 * Empties both the backing list and the rows on screen, keeping row tags valid.
	 */
	void resetAll()
	{
		listofNotifications.clear();
		linearLayout.removeAllViews();
	}
	public void chkResponse(String responseString)
	{

		try {
			// A response that is not a JSON array, or a row missing any of the five keys, throws
			// and is handed whole to displaySuccessAlert in the catch.
			JSONArray array = new JSONArray(responseString);
			// Keyed by message and date so duplicate notifications are shown once
			HashMap<String, HashMap<String,String>> Map1=new LinkedHashMap<>();
			if(array.length()>0)
			{	
				resetAll();
				for(int i = 0; i < array.length(); i++){
					JSONObject obj = array.getJSONObject(i);
					HashMap<String, String> map=new HashMap<>();
					map.put("Notification_Type", obj.getString("Notification_Type"));
					map.put("Notification_Message", obj.getString("Notification_Message"));
					map.put("Created_Datetime", obj.getString("Created_Datetime"));
					String createdBy = obj.getString("Created_By");
					map.put("Created_By", createdBy);
					map.put("Message_s3_URL", obj.getString("Message_s3_URL"));
					String createdDate = map.get("Created_Datetime");
					String formatedDate = Utils.getDateForAPP(createdDate);
					// For a message "Holiday" whose date formats to D, the key is "Holiday"
					// followed by D; a later row with the same key replaces the stored map but
					// keeps the first row's position.
					String key = map.get("Notification_Message")+formatedDate;
					Map1.put(key, map);

				}
				// LinkedHashMap keeps insertion order, so rows are shown in the order the
				// server returned them.
				Set<String> keys = Map1.keySet();
				for(String k:keys){
					HashMap<String, String> m = Map1.get(k);
					listofNotifications.add(m);
				}

				setDataToListView();
			}
			else
			{
				// An empty array shows a no-records toast; the list was already cleared on submit.
				Utils.showToast(getActivity(), getString(R.string.fail_record));
			}

		} catch (Exception e) {
			displaySuccessAlert(responseString);
			e.printStackTrace();
		}

	}

	private void setDataToListView(){

		// Logged only for debugging; the size decides between drawing rows and the toast below.
		Log.d("listofTransactions ",""+listofNotifications.size());	
		if(listofNotifications.size()>0){
			LayoutInflater inflater=LayoutInflater.from(getActivity());
			for(int index=0;index<listofNotifications.size();index++)
			{
				View v=inflater.inflate(R.layout.rowschoolnotificationhistory, linearLayout,false);
				TextView tvType=(TextView)v.findViewById(R.id.tvtype);
				TextView tvCreatedBy=(TextView)v.findViewById(R.id.tvcreatedby);
				TextView tvDate=(TextView)v.findViewById(R.id.tvdate);

				HashMap<String, String> map=listofNotifications.get(index);

				tvType.setText(getTextDesk(map.get("Notification_Type")));
				tvCreatedBy.setText(map.get("Created_By"));

				// Created_Datetime is passed through getTextDesk before being converted to the
				// app's date format.
				String originalDate = getTextDesk(map.get("Created_Datetime"));
				String formatedDate = Utils.getDateForAPP(originalDate);
				tvDate.setText(formatedDate);
				
				// The tag is the row's position in listofNotifications and is how the click
				// handler finds its map.
				v.setTag(index);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int index=(int)v.getTag();
						HashMap<String, String> map=listofNotifications.get(index);

						// DialogFragment.show() will take care of adding the fragment
						// in a transaction.  We also want to remove any currently showing
						// dialog, so make our own transaction and take care of that here.

						FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
						Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
						if (prev != null) {
							ft.remove(prev);
						}
						ft.addToBackStack(null);

						// Create and show the dialog.
						DialogFragment newFragment = SchoolNotificationCommentDialog.newInstance();

						// The dialog's input goes through static fields rather than arguments, so
						// they hold whichever row was tapped last.
						SchoolNotificationCommentDialog.strComment=map.get("Notification_Message");
						SchoolNotificationCommentDialog.replyMap = map;
						SchoolNotificationCommentDialog.fromUI="School Notice";
						
						// Request code 1122 is the value onActivityResult below checks for.
						newFragment.setTargetFragment(SchoolNotificationHistoryFragment.this, 1122);
						newFragment.show(ft, "dialog");
					}
				});
				linearLayout.addView(v);

			}	
		}	
		else
		{
			Utils.showToast(getActivity(), getString(R.string.fail_record));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// check for the results
		if(requestCode == 1122)
		{
			// Pops the back stack entry first, then asks the host through mCommitCallback to show
			// SchoolNoticeFragment.
			getActivity().getSupportFragmentManager().popBackStack();
			mCommitCallback.onFragmentCommit(new SchoolNoticeFragment(), true);
		}
	}


	/**
	 * Attaches the start field only when the tapped view is imgstartdate; on any other view the
	 * picker opens with no target field.
	 */
	private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			PastDatePickerDialog dialog  = new PastDatePickerDialog();
			if(v.getId() == R.id.imgstartdate)	{
				dialog.setEditTextToDisplay(etStartDate);
			}
			dialog.show(getChildFragmentManager(), null);
		}
	};

	/**
	 * Same pattern as the start listener, but for imgenddate and the end field.
	 */
	private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			PastDatePickerDialog dialog  = new PastDatePickerDialog();
			if(v.getId() == R.id.imgenddate){
				dialog.setEditTextToDisplay(etEndDate);
			}
			dialog.show(getChildFragmentManager(), null);
		}
	};
}
