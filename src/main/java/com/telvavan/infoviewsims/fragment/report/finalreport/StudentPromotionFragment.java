/*
 * Lets the user choose a term and a classroom, load that class's final-report records, and choose
 * a destination classroom for each student before sending the choices back with a PUT. Terms come
 * from cached JSON parsed in setSpTerm, and classrooms come from the stored classroom list in
 * UserPreference. getData fills two lists in the same sorted order: incomingData drives the rows,
 * and outgoingData is the payload. setData then builds one row per student, and each row's spinner
 * writes its choice into outgoingData by index. Positions in listOfClasses are shared by the class
 * spinner, the promote-all spinner and every row spinner, so their adapters must keep that order.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentPromotionFragment extends BaseFragment {

	UserPreference pref;
	LinearLayout llStudents;
	Button btnSubmit;
	String returnResponse,strTermId;
	private Spinner spTerm, spClasses,spPromoClass;
	/**
	 * strPromo starts as a one-entry list, but setSpClasses swaps the promote-all spinner to the
	 * classroom list whenever classrooms exist.
	 */
	private String strClassId,strPromo[];
	JSONArray sendJSON = new JSONArray();
	private List<String> listClasses = new ArrayList<String>();
	/**
	 * Display data for each student, keyed by name, score, ranking and, when a match is found,
	 * Position (the index into listOfClasses of the class already promoted to).
	 */
	private ArrayList<HashMap<String, String>> incomingData = new ArrayList<HashMap<String, String>>();
	/**
	 * Same order and length as incomingData after getData, so entry i belongs to row i; holds only
	 * the two identifiers that are sent.
	 */
	private ArrayList<HashMap<String, String>> outgoingData = new ArrayList<HashMap<String, String>>();
	boolean isUserSelection = false;
	ArrayList<HashMap<String, String>> listOfTerms = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> listOfClasses = new ArrayList<HashMap<String, String>>();
	private String strTerm[], strClass[];
	/**
	 * Index into listOfClasses applied to every row spinner while the promote-all spinner is past
	 * position 0.
	 */
	private int promoAll=0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// In guided mode, class and term are picked by name, ignoring case, taking the first
		// match. The class spinner's selection callback then loads the student list.
		if (GuidedReport.isGuidedReport && !GuidedReportToggle.isGuidedToggle) {
			// Setting the selection fires the class spinner's listener, which loads students using
			// strTermId as it stands when the callback runs.
			for (int i = 0; i < listOfClasses.size(); i++) {
				if (listOfClasses.get(i).get("Classroom_Name")
						.equalsIgnoreCase(GuidedReport.strClassName)) {
					spClasses.setSelection(i);
					strClassId = listOfClasses.get(i).get("Classroom_Identifier");
					break;
				}
			}

			for (int i = 0; i < listOfTerms.size(); i++) {
				if (listOfTerms.get(i).get("Term_Name")
						.equalsIgnoreCase(GuidedReport.strTermName)) {
					spTerm.setSelection(i);
					strTermId = listOfTerms.get(i).get("School_Term_Identifier");
					break;
				}
			}
		}

		guideReportToggle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.studentpromotion, container,
				false);

		pref = new UserPreference(getActivity());
		// Loaded before setSpClasses, which relies on it being non-empty.
		listOfClasses = pref.getListOfClassroom();

		spTerm = (Spinner) view.findViewById(R.id.spterm);
		spClasses = (Spinner) view.findViewById(R.id.spclassroom);
		llStudents = (LinearLayout) view.findViewById(R.id.llstudents);
		btnSubmit = (Button) view.findViewById(R.id.btnsubmit);
		spPromoClass = (Spinner) view.findViewById(R.id.sppromoclass);

		strClass = getResources().getStringArray(R.array.classroom);
		// Both arrays are read before setSpTerm so the term spinner already has an adapter if the
		// cached term JSON fails to parse.
		strTerm = getResources().getStringArray(R.array.schoolterm);
		strPromo=new String[]{getString(R.string.promote_all_students)};

		 spPromoClass.setAdapter(spinnerAdap(strPromo));
		spTerm.setAdapter(spinnerAdap(strTerm));
		spPromoClass.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

										
					// Position 0 is the prompt entry and leaves the rows as they are; any other
					// position rebuilds every row with that class preselected.
					if(arg2 > 0)
					{
						promoAll=arg2;
						setData();
					}			
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});



		// Classrooms are set up only when the stored list has entries, because setSpClasses
		// overwrites entry 0.
		setSpTerm(pref.getTermCache());

		if (listOfClasses.size() > 0) {
			setSpClasses();
		}

		btnSubmit.setOnClickListener(submitListener);

		setTitle(getString(R.string.studentspromostring));

		return view;
	}

	private void guideReportToggle() {

		// Needs a GuidedReportToggle child fragment with id guideFrag in the inflated layout; the
		// cast and field write happen without any check.
		GuidedReportToggle myFrag = (GuidedReportToggle) getChildFragmentManager()
				.findFragmentById(R.id.guideFrag);
		myFrag.UItitle = getString(R.string.studentspromostring);

	}

	OnClickListener submitListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {

			// A term list that never loaded, or position 0 on the class spinner, is refused. The
			// toast shows the first entry of the matching string array.
			if (strTermId == null) {

				Utils.showToast(getActivity(), strTerm[0]);

			} else if (spClasses.getSelectedItemPosition() == 0) {

				Utils.showToast(getActivity(), strClass[0]);
			} else {
				try {
					// Start from an empty payload so a cancelled dialog does not leave stale entries
					sendJSON = new JSONArray();
					// The payload is built from outgoingData as it is at tap time. A row whose
					// spinner listener has not fired still carries the empty
					// Promoted_To_Identifier set in getData.
					for (int i = 0; i < outgoingData.size(); i++) {

						JSONObject jsonObj = new JSONObject();
						jsonObj.put(
								"Promoted_To_Identifier",
								outgoingData.get(i).get(
										"Promoted_To_Identifier"));
						jsonObj.put(
								"Final_Report_Identifier",
								outgoingData.get(i).get(
										"Final_Report_Identifier"));
						sendJSON.put(jsonObj);
					}

					AlertDialog.Builder submitWarning = new AlertDialog.Builder(
							getActivity());
					submitWarning
							.setMessage("Are you sure you want to promote these students to the selected classes?");

					submitWarning.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Nothing is sent unless the user confirms; on success
									// postData clears the screen.
									postData(sendJSON);
									dialog.dismiss();
								}
							});

					submitWarning.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
								}
							});

					AlertDialog ad = submitWarning.create();

					ad.show();

				} catch (Exception e) {
					
					e.printStackTrace();
				}

			}

		}
	};

	private void setSpTerm(String dataParam) {

		try {
			listOfTerms.clear();

			// Each term must carry all seven keys. A missing one makes getString throw, and the
			// catch shows fail_term. Terms already parsed stay in listOfTerms, but the spinner
			// keeps the string-array adapter.
			JSONArray o = new JSONArray(dataParam);

			synchronized (o) {
				for (int i = 0; i < o.length(); i++) {

					JSONObject jsonObj = o.getJSONObject(i);
					HashMap<String, String> temp = new HashMap<String, String>();
					temp.put("School_Term_Identifier", jsonObj
							.getString("School_Term_Identifier"));
					temp.put("Begin_Date", jsonObj.getString("Begin_Date"));
					temp.put("End_Date", jsonObj.getString("End_Date"));
					temp.put("Term_Name", jsonObj.getString("Term_Name"));
					temp.put("Note_Comment", jsonObj.getString("Note_Comment"));
					temp.put("Current_Term_Indicator",
							jsonObj.getString("Current_Term_Indicator"));
					temp.put("Next_Term_Begin_Date",
							jsonObj.getString("Next_Term_Begin_Date"));

					listOfTerms.add(temp);
				}

				if ((listOfTerms == null) || (listOfTerms.size() == 0)) {
				} else {
					List<String> termNames = new ArrayList<String>();
					for (HashMap<String, String> hmap : listOfTerms) {
						termNames.add(hmap.get("Term_Name"));
					}
					ArrayAdapter<String> termsAdapter = new ArrayAdapter<String>(
							getActivity(), R.layout.spinner_item, termNames);

					termsAdapter
							.setDropDownViewResource(R.layout.spinner_item);

					spTerm.setAdapter(termsAdapter);
					// Preselects the current term, using the index getCurrentTermIndex returns for
					// listOfTerms.
					spTerm.setSelection(getCurrentTermIndex(listOfTerms));
					strTermId = Integer
							.toString(getCurrentTermIndex(listOfTerms));

					spTerm.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {

							// From here on strTermId is the School_Term_Identifier of the chosen
							// row, which getData puts into its request URL.
							strTermId = listOfTerms.get(arg2).get(
									"School_Term_Identifier");
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {

						}
					});
				}
			}

		} catch (Exception e) {
			Utils.showToast(getActivity(), getString(R.string.fail_term));
			e.printStackTrace();
		}
	}

	private void setSpClasses() {

		List<String> listClasses1 = new ArrayList<String>();
		listClasses.clear();

		// Entry 0's map is relabelled in place as the prompt, so position 0 on every spinner fed
		// by this list means "no class".
		HashMap<String, String> classRooms = listOfClasses.get(0);
		classRooms.put("Classroom_Name", getString(R.string.selectclassroom));
		listOfClasses.set(0, classRooms);

		for (int i = 0; i < listOfClasses.size(); i++) {

			HashMap<String, String> temp = listOfClasses.get(i);
			listClasses.add(temp.get("Classroom_Name"));
			// Two separate lists, so each adapter gets its own list.
			listClasses1.add(temp.get("Classroom_Name"));
		}

		spClasses.setAdapter(spinnerAdap2(listClasses));
		spPromoClass.setAdapter(spinnerAdap2(listClasses1));

		spClasses.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
							

				// The prompt at position 0 is skipped, so resetting to 0 in clearUI does not
				// reload anything.
				if (arg2 > 0) {
					strClassId = listOfClasses.get(arg2).get(
							"Classroom_Identifier");
					
					getData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});

	}

	private void callWeb(final int call, String requestURL) {
		HashMap<String, String> getNext = new HashMap<String, String>();
		getNext.put("url", requestURL);

		ParseController parseCtrl = new ParseController(getActivity(),
				ParseController.HttpMethod.GET, getNext, true,
				getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String dataParam) {

						// Only call value 1 is handled; any other value ignores the response.
						if (call == 1) {
							setSpTerm(dataParam);
						}
					}

					@Override
					public void onFailed(String dataParam) {

						Utils.showToast(getActivity(), dataParam);
					}
				});
	}

	private void getData() {
		// Rows and both lists are cleared first, so choosing another class replaces the students
		// instead of appending to them.
		llStudents.removeAllViews();
		incomingData.clear();
		outgoingData.clear();

		String url = Constant.URL
				+ "final_report_promotion?" + "school_term_id="
				+ strTermId     + "&classroom_id="
				+ strClassId;

		HashMap<String, String> getData = new HashMap<String, String>();
		getData.put("url", url);

		ParseController controller = new ParseController(getActivity(),
				ParseController.HttpMethod.GET, getData, true,
				getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String dataParam) {

						
						try {

							JSONArray o = new JSONArray(dataParam);
							if (o.length() > 0) {

								for (int i = 0; i < o.length(); i++) {

									JSONObject jsonObj = o.getJSONObject(i);

									String temp = "";
									HashMap<String, String> objMap = new HashMap<String, String>();
									objMap.put("Promoted_To_Identifier",
											jsonObj.getString("Promoted_To_Identifier"));									
									objMap.put("Final_Report_Identifier",
											jsonObj.getString("Final_Report_Identifier"));
									objMap.put("Classroom_Ranking",
											jsonObj.getString("Classroom_Ranking"));
                                    objMap.put("Total_Score",
											jsonObj.getString("Total_Score"));
									// The key is read exactly as spelled. Middle and last names
									// each add a leading space. For example, Frist_Name "Ada",
									// null Middle_Name and Last_Name "King" give "Ada King". A
									// missing first name leaves a leading space, which the sort
									// comparator trims.
									if (!jsonObj.isNull("Frist_Name")) {
										temp += jsonObj.getString("Frist_Name");
									}
									if (!jsonObj.isNull("Middle_Name")) {
										temp += " "
												+ getText(jsonObj
														.getString("Middle_Name"));
									}

									if (!jsonObj.isNull("Last_Name")) {
										temp += " "
												+ jsonObj
														.getString("Last_Name");
									}

									objMap.put("Name", temp);

									incomingData.add(objMap);

								}

								// Finds each student's current destination by matching
								// identifiers, ignoring case. Example: classes [prompt, id 7, id
								// 9] and Promoted_To_Identifier "9" give Position "2". With
								// duplicate identifiers the later index wins; with no match
								// Position stays absent.
								for (int i = 0; i < listOfClasses.size(); i++) {

									HashMap<String, String> temp = listOfClasses
											.get(i);

									for (int k = 0; k < incomingData.size(); k++) {

										HashMap<String, String> temp1 = incomingData
												.get(k);

										if (temp.get("Classroom_Identifier")
												.equalsIgnoreCase(
														temp1.get("Promoted_To_Identifier"))) {

											temp1.put("Position",
													String.valueOf(i));
											incomingData.set(k, temp1);
										}
									}
								}
								// Sorting must come before outgoingData is built, or row indices
								// would point at another student's record.
								Collections.sort(incomingData, new Comparator<HashMap<String, String>>() {
					                   @Override
					                   public int compare(HashMap<String, String> temp1,
					                			HashMap<String, String> temp2) {
							                
							                	
					                   return (temp1.get("Name").toLowerCase().trim().compareTo(temp2.get("Name").toLowerCase().trim()));

                                       }
				                       });
								// Each outgoing entry starts with an empty destination, filled
								// only by that row's spinner listener.
								for (HashMap<String, String> hmap : incomingData) {

									HashMap<String, String> objMap = new HashMap<String, String>();
									objMap.put("Promoted_To_Identifier", "");
									objMap.put("Final_Report_Identifier", hmap
											.get("Final_Report_Identifier"));
									outgoingData.add(objMap);
								}

								isUserSelection = true;
								setData();

							} else 
							{
								// An empty array is reported like a parse failure, with the
								// fail_record toast.
								Utils.showToast(getActivity(),
										getString(R.string.fail_record));
							}

						} catch (Exception e) {

							Utils.showToast(getActivity(),
										getString(R.string.fail_record));
							
							e.printStackTrace();
						}

					}

					@Override
					public void onFailed(String dataParam) {

						Utils.showToast(getActivity(),
								getString(R.string.error_message));
					}
				});
	}

	private void setData() {

		// Rows are rebuilt from scratch. outgoingData is kept, and the row listeners overwrite its
		// entries.
		llStudents.removeAllViews();
		for (int i = 0; i < incomingData.size(); i++) {

			HashMap<String, String> temp = incomingData.get(i);

			final TextView tvName, tvPosition,tvScore;
			final Spinner spn;

			final View ll = LayoutInflater.from(
					getActivity()).inflate(R.layout.rowpromotedto, llStudents,
					false);

			tvName = (TextView) ll.findViewById(R.id.tvStudentName);
            tvScore = (TextView) ll.findViewById(R.id.tvscore);
			tvPosition = (TextView) ll.findViewById(R.id.tvposition);
			spn = (Spinner) ll.findViewById(R.id.spn2);

			tvName.setText(temp.get("Name"));
			tvScore.setText(temp.get("Total_Score"));
			tvPosition.setText(getTextDesk(temp.get("Classroom_Ranking")));
			// Row spinners use listClasses, so position k maps to listOfClasses entry k in the
			// listener below.
			spn.setAdapter(spinnerAdap2(listClasses));
			

			
			if(spPromoClass.getSelectedItemPosition() > 0)
			{
				// promoAll takes priority over the student's stored Position while the promote-all
				// spinner is past the prompt.
				spn.setSelection(promoAll);
			}else
			{
			// An absent Position is passed through convertNullToZerp before parsing, so unmatched
			// students start on the prompt entry.
			spn.setSelection(Integer.parseInt(convertNullToZerp(incomingData
					.get(i).get("Position"))));
			}
			isUserSelection = true;
			// The index is captured per row so each listener updates its own outgoingData entry.
			final int tracker = i;

			spn.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {

					HashMap<String, String> h = outgoingData.get(tracker);
					// Choosing the prompt at position 0 stores whatever Classroom_Identifier entry
					// 0 holds.
					h.put("Promoted_To_Identifier", listOfClasses.get(arg2)
							.get("Classroom_Identifier"));

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
			llStudents.addView(ll);
		}

	}

	private void postData(JSONArray data) {

		HashMap<String, String> params = new HashMap<String, String>();
		// The user id and the module and feature names travel in the query string; the JSON array
		// of identifier pairs goes in the body.
		params.put("url", Constant.URL + "final_report_promoted_to?"
				+ "user_id=" + pref.getUserId()
				+ "&app_module=FinalReportManagement"
				+ "&app_feature=StudentPromotion");
		params.put("body", data.toString());

		ParseController controller = new ParseController(getActivity(),
				ParseController.HttpMethod.PUT, params, true,
				getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String dataParam) {

						displaySuccessAlert(dataParam);
						// Runs only after a successful PUT; on failure the rows and choices stay
						// for another attempt.
						clearUI();
					}

					@Override
					public void onFailed(String dataParam) {

						displayErrorAlert(dataParam);
					}
				});
	}

	private void clearUI() {
		// Position 0 is ignored by the class listener, so this reset fires no reload.
		spClasses.setSelection(0);
		spTerm.setSelection(getCurrentTermIndex(listOfTerms));
		llStudents.removeAllViews();
		incomingData.clear();
		outgoingData.clear();
		// Replaces the submitted payload so the next submit starts empty.
		sendJSON = new JSONArray();
	}
}
