/*
 * Full-screen dialog that edits one student's comment, additional comment, topic, effort and
 * attendance, then reports the edits to its target fragment through onActivityResult. It reads
 * everything it shows from its arguments: url, student, position, comment and additional_comment,
 * plus topic, Effort, Subject_Attendance and list when present. Remarks are either handed in under
 * "list" or downloaded from url, grouped into distinct categories for the category spinner, and
 * picking a category fills the remark spinner with that category's remarks. The image button, the
 * submit button and cancelling each build the same result Intent, told apart only by request codes
 * 101, 111 and 100.
 */
package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentUpdateFragment extends BaseDialogFragment {

	private TextView tvStudentName, tvClassroomName, tvTotalMarks, tvEffort, tvAttendance;
	private EditText etComment, etAdditionalComment, etAttendance, etEffort, etTopic;
	private Button btnPaybill, btnCancel;
	private Spinner spCategory, spRemark, spEffort;
	private CheckBox chkEditComment, chkFlipComment;
	private String strURL, strComment, strAdditionalComment, strEffort;
	private Student student;
	private UserPreference pref;
	/**
	 * One map per remark, holding at least Remark_Category and Remark, plus identifiers when
	 * downloaded; replaced as a whole when remarks come from the arguments.
	 */
	private ArrayList<HashMap<String, String>> listOfRemarks = new ArrayList<HashMap<String, String>>();
	/**
	 * One map per distinct category, compared ignoring case, with an empty map inserted at index 0
	 * so its indexes line up with the category spinner, whose first entry is the placeholder
	 * strCate[0].
	 */
	private ArrayList<HashMap<String, String>> listOfCategory = new ArrayList<HashMap<String, String>>();	
	/**
	 * Element 0 of each array is put back as the first entry whenever the category, remark or
	 * effort spinner is rebuilt, so position 0 stands for no choice.
	 */
	private String[] strCate, arrayEffort, strRemark;
	/**
	 * Row index from the arguments; it is not used here except to be echoed back in every result
	 * so the caller knows which row was edited.
	 */
	private int position = 0;

	/**
	 * Creates the dialog without a title bar; the caller must still set the arguments, since
	 * onCreateView reads them without a null check.
	 */
	public static CommentUpdateFragment newInstance() {

		CommentUpdateFragment fragment = new CommentUpdateFragment();
		fragment.setStyle(STYLE_NO_TITLE, 0);
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Matching the parent in both directions makes the dialog fill the screen.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.commentfragment, container, false);

		pref = new UserPreference(getActivity());

		tvStudentName = (TextView) view.findViewById(R.id.tvstudentname);
		tvClassroomName = (TextView) view.findViewById(R.id.tvclassroomname);
		tvTotalMarks = (TextView) view.findViewById(R.id.tvtotalmarks);
		tvEffort = (TextView) view.findViewById(R.id.tveffort);
		tvAttendance = (TextView) view.findViewById(R.id.tvattendance);
		chkFlipComment = (CheckBox) view.findViewById(R.id.chkflipcomment);
		chkEditComment = (CheckBox) view.findViewById(R.id.chkeditcomment);
		spCategory = (Spinner) view.findViewById(R.id.spcategory);
		spRemark = (Spinner) view.findViewById(R.id.spremark);
		spEffort = (Spinner) view.findViewById(R.id.speffort);
		btnPaybill = (Button) view.findViewById(R.id.btnpaybill);
		btnCancel = (Button) view.findViewById(R.id.btncancel);
		etComment = (EditText) view.findViewById(R.id.etcomment);
		etAdditionalComment = (EditText) view.findViewById(R.id.etadditionaldetails);
		etEffort = (EditText) view.findViewById(R.id.eteffort);
		etTopic = (EditText) view.findViewById(R.id.ettopic);
		etAttendance = (EditText) view.findViewById(R.id.edtattendance);

		// Starting adapters built from string arrays; the category and remark ones are replaced
		// once remarks load, and the effort one when the school's effort list arrives.
		final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.selectcategory));
		adapter.setDropDownViewResource(R.layout.spinner_item);
		spCategory.setAdapter(adapter);

		final ArrayAdapter<CharSequence> adapterRemark = new ArrayAdapter<CharSequence>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.selectremark));
		adapterRemark.setDropDownViewResource(R.layout.spinner_item);
		spRemark.setAdapter(adapterRemark);

		final ArrayAdapter<CharSequence> adapterEffort = new ArrayAdapter<CharSequence>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.effort_array));
		adapterEffort.setDropDownViewResource(R.layout.spinner_item);
		spEffort.setAdapter(adapterEffort);

		strCate = getResources().getStringArray(R.array.categories);
		strRemark = getResources().getStringArray(R.array.selectremark);
		arrayEffort = getResources().getStringArray(R.array.effort_array);

		chkEditComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (chkEditComment.isChecked()) {

					// move the selected remark into the editable comment
					if (spRemark.getSelectedItemPosition() > 0) {
						etComment.setText(spRemark.getSelectedItem().toString());
						// Resetting the remark spinner to 0 keeps the remark from being added a
						// second time when the result is built, because position 0 sends etComment
						// alone.
						spRemark.setSelection(0);
					} else {
						// With no remark chosen there is nothing to move, so the box unchecks
						// itself and etComment is left as it is.
						chkEditComment.setChecked(false);
					}
				}
			}
		});

		spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {

				// Position 0 is the placeholder and leaves the remark spinner unchanged. Otherwise
				// listOfCategory.get(position) matches the spinner because both have the
				// placeholder at index 0; e.g. with entries [placeholder, Behaviour, Effort],
				// position 2 picks the Effort map and every remark whose category equals it
				// ignoring case is listed.
				if (position > 0) {

					final List<String> listOfItems = new ArrayList<String>();

					HashMap<String, String> map = listOfCategory.get(position);

					String strCategory = map.get("Remark_Category");

					for (HashMap<String, String> map1 : listOfRemarks) {

						if (strCategory.equalsIgnoreCase(map1.get("Remark_Category"))) {

							listOfItems.add(map1.get("Remark"));
						}
					}

					// The remark placeholder goes first so remark position 0 still means no remark
					// when results are built.
					listOfItems.add(0, strRemark[0]);

					myAdapter adapter = new myAdapter(getActivity(), R.layout.custom_spinner, listOfItems);
					adapter.setDropDownViewResource(R.layout.spinner_item_large);
					spRemark.setAdapter(adapter);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		spEffort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Copies a chosen effort into the free-text field, where it can still be edited;
				// position 0 leaves the text untouched, and only etEffort's text is sent back.
				if(position > 0){
					etEffort.setText(spEffort.getSelectedItem().toString());
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		Bundle bundle = getArguments();

		strURL = bundle.getString("url");
		student = (Student) bundle.getSerializable("student");
		position = bundle.getInt("position");
		strComment = bundle.getString("comment");
		strAdditionalComment = bundle.getString("additional_comment");
		// Topic is optional; without the key it stays empty.
		String topic = "";
		
		if(bundle.containsKey("topic"))
			topic = bundle.getString("topic");

		// The effort controls are made visible only when the caller passes an Effort key, even
		// with an empty or "null" value, which getTextFromString shows as blank; the spinner is
		// then refilled from the server.
		if (bundle.containsKey("Effort")) {

			spEffort.setVisibility(View.VISIBLE);
			etEffort.setVisibility(View.VISIBLE);
			strEffort = bundle.getString("Effort");
			etEffort.setText(getTextFromString(strEffort));

			getEffort();
		}

		// Attendance is shown only when it has real text, and once it is visible every way of
		// closing requires a slash in it.
		if (bundle.containsKey("Subject_Attendance") && getTextFromString(bundle.getString("Subject_Attendance")).trim().length() > 0) {

			tvAttendance.setVisibility(View.VISIBLE);
			etAttendance.setVisibility(View.VISIBLE);
			etAttendance.setText(getTextFromString(bundle.getString("Subject_Attendance")));			
		}

		if (strURL != null && student != null) {

			// "list" means the remarks were passed in; otherwise strURL is fetched
			if (strURL.equalsIgnoreCase("list")) {

				// Each entry in the list needs a Remark_Category value, because isContains and the
				// category filter both read it.
				listOfRemarks = (ArrayList<HashMap<String, String>>) bundle.getSerializable("list");

				// Keeps the first map met for each category, ignoring case, in the order first
				// met.
				for (HashMap<String, String> map : listOfRemarks) {

					if (!isContains(map)) {
						listOfCategory.add(map);
					}
				}

				List<String> list = new ArrayList<String>();

				for (int i = 0; i < listOfCategory.size(); i++) {
					list.add(listOfCategory.get(i).get("Remark_Category"));
				}

				// The empty map and placeholder text are inserted only after the loops, because
				// isContains would otherwise read Remark_Category from the empty map.
				listOfCategory.add(0, new HashMap<String, String>());
				list.add(0, strCate[0]);

				ArrayAdapter<String> adapterCategory = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_large, list);
				adapterCategory.setDropDownViewResource(R.layout.spinner_item_large);
				spCategory.setAdapter(adapterCategory);
			} else {

				Map<String, String> map = new HashMap<String, String>();
				map.put("url", strURL);

				// Both lists are emptied before the request so the response alone fills them.
				listOfCategory.clear();
				listOfRemarks.clear();

				new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String response) {

						// The response may arrive after the dialog has gone; isAdded guards the
						// getActivity and view use below.
						if (isAdded()) {

							try {
								// A response that is not a JSON array, or an element missing any
								// of the four keys, throws into the catch, which shows a toast;
								// spinners already set stay as they were.
								final JSONArray array = new JSONArray(response);

								for (int i = 0; i < array.length(); i++) {

									JSONObject obj = array.getJSONObject(i);

									HashMap<String, String> map = new HashMap<String, String>();
									map.put("Course_Teacher_Remark_List_Identifier", obj.getString("Course_Teacher_Remark_List_Identifier"));
									map.put("Course_Identifier", obj.getString("Course_Identifier"));
									map.put("Remark_Category", obj.getString("Remark_Category"));
									map.put("Remark", obj.getString("Remark"));

									listOfRemarks.add(map);

									if (!isContains(map)) {
										listOfCategory.add(map);
									}
								}

								List<String> list = new ArrayList<String>();

								for (int i = 0; i < listOfCategory.size(); i++) {
									list.add(listOfCategory.get(i).get("Remark_Category"));
								}

								listOfCategory.add(0, new HashMap<String, String>());
								list.add(0, strCate[0]);

								ArrayAdapter<String> adapterCategory = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_large, list);
								adapterCategory.setDropDownViewResource(R.layout.spinner_item_large);
								spCategory.setAdapter(adapterCategory);

							} catch (Exception e) {
								e.printStackTrace();
								Utils.showToast(getActivity(), "Could not load the remark list");
							}
						}
					}

					@Override
					public void onFailed(String response) {}
				});
			}

		} else {
			// Without a url or a student nothing can be shown, so the dialog closes at once and
			// the form is never filled.
			dismiss();
			return view;
		}

		// Trim drops the joining space when either part of the name is empty.
		String name = student.getFrist_Name() + " " + student.getLast_Name();

		tvStudentName.setText(name.trim());
		tvClassroomName.setText(getString(R.string.classroom) + ": " + student.getClassroom_Name());
		tvTotalMarks.setText("");
		etComment.setText(getTextFromString(strComment));
		etAdditionalComment.setText(getTextFromString(strAdditionalComment));
		etTopic.setText(getTextFromString(topic));

		// Each total is added only when non-empty, e.g. classroom "40" and exam "35.5" give 75.5,
		// and both empty give 0.0; a non-numeric value makes parseDouble throw.
		double total = 0.0d;

		if (student.getClassroomTotal().length() > 0)
			total = total + Double.parseDouble(student.getClassroomTotal());

		if (student.getExamTotal().length() > 0)
			total = total + Double.parseDouble(student.getExamTotal());

		tvTotalMarks.setText(getString(R.string.total_marks) + ": " + total);

		view.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();

				if (spRemark.getSelectedItemPosition() == 0) {
					intent.putExtra("comment", etComment.getText().toString().trim());
				} else {

					// Flip puts the typed comment before the remark instead of after it, e.g.
					// remark "Good work" and text "Keep it up" give "Keep it up", a newline, then
					// "Good work". A backslash directly before a newline is then turned into the
					// platform line separator.
					if (chkFlipComment.isChecked()) {

						String text = etComment.getText().toString().trim() + "\n" + spRemark.getSelectedItem().toString();
						text = text.replace("\\\n", System.getProperty("line.separator"));
						intent.putExtra("comment", text);
					} else {

						String text = spRemark.getSelectedItem().toString() + "\n" + etComment.getText().toString().trim();
						text = text.replace("\\\n", System.getProperty("line.separator"));
						intent.putExtra("comment", text);
					}

				}

				// When attendance is shown it must contain a slash, e.g. "18/20"; otherwise the
				// click only shows a toast, and the dialog stays open with nothing sent.
				if(etAttendance.getVisibility() == View.VISIBLE){
					
					String strAttendance = etAttendance.getText().toString();
					
					if(!strAttendance.contains("/")){
						
						Utils.showToast(getActivity(), "Attendance is suppose to be in this format: Days Present/Number Of Term Days");
						return;		
					}else{
						
						intent.putExtra("Subject_Attendance", strAttendance);
					}
				}

				// Effort, position, additional comment and topic are sent on every path that gets
				// past the attendance check.
				intent.putExtra("Effort", etEffort.getText().toString());

				intent.putExtra("position", position);
				intent.putExtra("additional_comment", etAdditionalComment.getText().toString());
				intent.putExtra("topic", etTopic.getText().toString());

				// The target fragment must be set, since getTargetFragment is used here without a
				// check.
				getTargetFragment().onActivityResult(101, Activity.RESULT_OK, intent);
				dismiss();
			}
		});

		view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				addComment();
			}
		});

		return view;
	}

	/**
	 * Runs when the dialog is cancelled, e.g. by back or touching outside, and reports the same
	 * fields as the buttons under request code 100, without calling dismiss.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

		Intent intent = new Intent();

		if (spRemark.getSelectedItemPosition() == 0) {
			intent.putExtra("comment", etComment.getText().toString().trim());
		} else {

			if (chkFlipComment.isChecked()) {

				String text = etComment.getText().toString().trim() + "\n" + spRemark.getSelectedItem().toString();
				text = text.replace("\\\n", System.getProperty("line.separator"));
				intent.putExtra("comment", text);
			} else {

				String text = spRemark.getSelectedItem().toString() + "\n" + etComment.getText().toString().trim();
				text = text.replace("\\\n", System.getProperty("line.separator"));
				intent.putExtra("comment", text);
			}
		}

		if(etAttendance.getVisibility() == View.VISIBLE){
			
			String strAttendance = etAttendance.getText().toString();
			
			if(!strAttendance.contains("/")){
				
				Utils.showToast(getActivity(), "Attendance is suppose to be in this format: Days Present/Number Of Term Days");
				// With bad attendance it returns before reporting and before super.onCancel, so
				// the target gets no result for this cancel.
				return;		
			}else{
				
				intent.putExtra("Subject_Attendance", strAttendance);
			}
		}

		intent.putExtra("Effort", etEffort.getText().toString());

		intent.putExtra("position", position);
		intent.putExtra("additional_comment", etAdditionalComment.getText().toString());
		intent.putExtra("topic", etTopic.getText().toString());

		getTargetFragment().onActivityResult(100, Activity.RESULT_OK, intent);
		super.onCancel(dialog);
	}

	/**
	 * Turns null, the text "null" in any case, and blank text into an empty string, and returns
	 * anything else untouched, spaces included; e.g. "NULL" gives "" and " ok " gives " ok ".
	 */
	protected String getTextFromString(String value) {

		if (value != null && !value.equalsIgnoreCase("null") && value.trim().length() != 0)
			return value;

		return "";
	}
	
	/**
	 * Searches listOfCategory in order for the map's Remark_Category, ignoring case, so "math"
	 * matches a stored "Math". Every stored map must hold that key, which is why it runs only
	 * before the empty placeholder is added.
	 */
	private boolean isContains(HashMap<String, String> map){
		
		for(HashMap<String, String> map1: listOfCategory){
			
			if(map1.get("Remark_Category").equalsIgnoreCase(map.get("Remark_Category"))){
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Submit path: the same comment building and attendance check as the other two paths, but it
	 * reports with request code 111 and then dismisses.
	 */
	private void addComment() {

		Intent intent = new Intent();

		if (spRemark.getSelectedItemPosition() == 0) {
			intent.putExtra("comment", etComment.getText().toString().trim());
		} else {

			if (chkFlipComment.isChecked()) {

				String text = etComment.getText().toString().trim() + "\n" + spRemark.getSelectedItem().toString();
				text = text.replace("\\\n", System.getProperty("line.separator"));
				intent.putExtra("comment", text);
			} else {

				String text = spRemark.getSelectedItem().toString() + "\n" + etComment.getText().toString().trim();
				text = text.replace("\\\n", System.getProperty("line.separator"));
				intent.putExtra("comment", text);
			}
		}

		if(etAttendance.getVisibility() == View.VISIBLE){
			
			String strAttendance = etAttendance.getText().toString();
			
			if(!strAttendance.contains("/")){
				
				Utils.showToast(getActivity(), "Attendance is suppose to be in this format: Days Present/Number Of Term Days");
				return;		
			}else{
				
				intent.putExtra("Subject_Attendance", strAttendance);
			}
		}

		intent.putExtra("Effort", etEffort.getText().toString());

		intent.putExtra("position", position);
		intent.putExtra("additional_comment", etAdditionalComment.getText().toString());
		intent.putExtra("topic", etTopic.getText().toString());

		getTargetFragment().onActivityResult(111, Activity.RESULT_OK, intent);
		dismiss();
	}
	
	/**
	 * Replaces the effort choices with the school's effort names, using the school id from
	 * UserPreference and no loading text; an empty array or a failed request keeps the
	 * effort_array entries.
	 */
	private void getEffort(){
		
		final Map<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + "school/effort_list?school_id=" + pref.getSchoolId());		
		
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "", new ParseController.AsyncTaskCompleteListener() {

			@Override
			public void onSuccess(String response) {

				if(isAdded()){
					
					try {
						final JSONArray array = new JSONArray(response);						
						
						if(array.length() > 0){
							
							List<String> list= new ArrayList<String>();
							
							for(int i = 0; i < array.length(); i++){
								
								JSONObject obj = array.getJSONObject(i);
								
								list.add(obj.getString("School_Effort_Name"));
							}
							
							// arrayEffort[0] stays first so position 0 still leaves etEffort
							// alone.
							list.add(0, arrayEffort[0]);
							
							final ArrayAdapter<String> adapterEffort = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, list);
							adapterEffort.setDropDownViewResource(R.layout.spinner_item);
							spEffort.setAdapter(adapterEffort);
						}	
						
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}

			@Override
			public void onFailed(String error) {}
		});
	}
	
	/**
	 * String adapter that draws both the closed spinner and its drop-down rows with the
	 * customspinnernotice layout, filling its customtext view, whatever layout ids it is given.
	 */
	public static class myAdapter extends ArrayAdapter<String> {

		List<String> ClassRoomObj;
		Activity uactivity;

		public myAdapter(Activity myactivity, int pos, List<String> objects) {
			super(myactivity, pos, objects);

			ClassRoomObj = objects;
			uactivity = myactivity;
		}

		@Override
		public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
			return getCustomView(position, cnvtView, prnt);
		}

		@Override
		public View getView(int pos, View cnvtView, ViewGroup prnt) {
			return getCustomView(pos, cnvtView, prnt);
		}

		/**
		 * Inflates a new view on every call and ignores cnvtView, so no view is reused; postionj
		 * must be a valid index into ClassRoomObj.
		 */
		public View getCustomView(int postionj, View cnvtView, ViewGroup prnt) {

			LayoutInflater inflater = uactivity.getLayoutInflater();
			View mySpinner = inflater.inflate(R.layout.customspinnernotice, prnt, false);
			TextView main_text = (TextView) mySpinner.findViewById(R.id.customtext);
			main_text.setText(ClassRoomObj.get(postionj));

			return mySpinner;
		}
	}

}
