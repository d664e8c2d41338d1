/*
 * Lets a user pick a branch, classroom and authorised signature, loads that classroom's
 * transcripts, and shows one row per transcript with a select toggle and two subject spinners. The
 * selected rows can then be saved, sent to a link-generation endpoint, or exported, each through a
 * ParseController request. Setup runs from onCreateView through initUI, getClassroom/setClassroom,
 * getAuthorisedSignature/setAuthorisedSignature and getCourse. Picking a classroom runs
 * getTranscript, then getStudent, setStudent and setData. listOfTranscript is the shared state:
 * each row reads and writes its map by the index stored in its view tag, and the save, generate
 * and export handlers read only maps whose "isselected" value is "true". Name lists and map lists
 * are kept parallel, so a name's indexOf is also the index of its map.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.IGCSEStudentTranscriptStatusDialog;
import com.telvavan.infoviewsims.dialog.StudentTranscriptStatusDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentTranscriptStatus extends BaseFragment {

	private RelativeLayout relBranch;
	/**
	 * These fields act as dropdowns whose current text is the selection; handlers accept it only
	 * if indexOf finds it in the matching name list.
	 */
	private AutoCompleteTextView spBranch, spnClassroom, spnAuthorisedSignature;
	private CheckBox chkSendNotification;
	private Button btnSave;
	private LinearLayout llayout;
	/**
	 * listOfClassroom is the visible, possibly branch-filtered subset and masterListOfClassroom is
	 * a separate copy of all classrooms. Because they are separate, clearing one leaves the other
	 * intact. listOfTranscript holds one string map per transcript, including an "isselected" flag
	 * of "true" or "false".
	 */
	private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String, String>>(
			SchoolBranch.listOfBranch), listOfClassroom = new ArrayList<HashMap<String, String>>(),
			masterListOfClassroom = new ArrayList<HashMap<String, String>>(),
			listOfAuthorisedSignature = new ArrayList<HashMap<String, String>>(),
			listOfTranscript = new ArrayList<HashMap<String, String>>();
	/**
	 * Same order as listOfBranch, so indexOf on a branch name gives the position of its map.
	 */
	private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
	/**
	 * Rebuilt from listOfClassroom and the sorted listOfAuthorisedSignature in their own order, so
	 * a name's index selects its map.
	 */
	private ArrayList<String> listClassroom = new ArrayList<String>(), listAuthorisedSignature = new ArrayList<String>();
	/**
	 * Element 0 of each array is used as a prompt: as the toast text when validation fails, and as
	 * the placeholder at the top of the course list.
	 */
	private String[] strClass, strAuthorised, strCourse;
	/**
	 * setData reads this list by row position for IGCSE classrooms. Entries must therefore line up
	 * one-to-one with listOfTranscript, and getTranscript adds one for every transcript, empty when
	 * IGCSE_Student_Transcripts is absent.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> arrayOfIGCSE = new ArrayList<ArrayList<HashMap<String, String>>>();
	/**
	 * Course names from the cached course JSON, with the strCourse[0] placeholder at position 0
	 * whenever any course exists.
	 */
	private ArrayList<String> listOfCourse = new ArrayList<>();
	/**
	 * Filled per classroom only so that student names can be attached to transcript maps in
	 * setStudent.
	 */
	private ArrayList<Student> listOfStudent = new ArrayList<Student>();
	private UserPreference pref;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initUI must run before the loaders, because they set adapters on views it finds and
		// getCourse reads strCourse, which initUI assigns.
		View rootView = inflater.inflate(R.layout.studenttransrciptstatus, container, false);
		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.student_transcript_status));
		initUI(rootView);
		getClassroom();
		getAuthorisedSignature();
		getCourse();
		return rootView;
	}

	// Buttons,layouts,etc click events,initializing
	private void initUI(View rootview) {
		relBranch = (RelativeLayout) rootview.findViewById(R.id.relbranch);
		spBranch = (AutoCompleteTextView) rootview.findViewById(R.id.spbranch);
		chkSendNotification = (CheckBox) rootview.findViewById(R.id.chksendnotification);
		// set Dropdown
		ImageView imgbranch = (ImageView) rootview.findViewById(R.id.imgbranch);
		setDropdown(spBranch, imgbranch);

		// classroom
		spnClassroom = (AutoCompleteTextView) rootview.findViewById(R.id.spclassroom);
		// set Dropdown
		ImageView imagestudent = (ImageView) rootview.findViewById(R.id.imgclassroom);
		setDropdown(spnClassroom, imagestudent);

		// authorised signature
		spnAuthorisedSignature = (AutoCompleteTextView) rootview.findViewById(R.id.spauthorisedsignature);
		// set Dropdown
		ImageView imgauthorisedsinature = (ImageView) rootview.findViewById(R.id.imgauthorisedsignature);
		setDropdown(spnAuthorisedSignature, imgauthorisedsinature);

		llayout = (LinearLayout) rootview.findViewById(R.id.llayout);

		// btn save
		btnSave = (Button) rootview.findViewById(R.id.btnsave);

		// These arrays must be loaded here, before getCourse runs in onCreateView, because
		// getCourse indexes strCourse[0].
		strClass = getResources().getStringArray(R.array.classroom);
		strAuthorised = getResources().getStringArray(R.array.selectauthorisedsignature);
		strCourse = getResources().getStringArray(R.array.selectsubject);

		// The checkbox has already toggled when onClick runs. A fresh check is undone at once and
		// only restored if the user confirms with Yes. Unchecking needs no confirmation. Without
		// the grade-notification permission the box is always forced off. Its state is read only
		// by the generate-link request.
		chkSendNotification.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pref.getPERMISSION_SENDGRADENOTIFICATION()) {
					if (chkSendNotification.isChecked()) {
						chkSendNotification.setChecked(false);
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getString(R.string.notification));
						builder.setMessage(getResources().getString(R.string.pushmessage_general_notice));

						builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {
								chkSendNotification.setChecked(true);
							}

						});

						builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {
								chkSendNotification.setChecked(false);
							}
						});

						builder.show();
					}
				} else {
					chkSendNotification.setChecked(false);
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				}
			}
		});

		// Export needs the transcript-notification permission and at least one selected row. It
		// then shows a dialog that asks for a recipient email and whether to merge all PDFs.
		rootview.findViewById(R.id.btnexport).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pref.getPERMISSION_SENDSTUDENTTRANSCRIPTNOTIFICATION()) {
					final ArrayList<HashMap<String, String>> listOfSelected = new ArrayList<>();
					// Selection is read from the maps, not from the row toggles, since the toggle
					// listener in setData keeps each map's flag in step.
					for (HashMap<String, String> hashMap : listOfTranscript) {
						if (hashMap.get("isselected").equals("true")) {
							listOfSelected.add(hashMap);
						}
					}

					if (listOfSelected.size() == 0) {
						Utils.showToast(getActivity(), getString(R.string.select_onestudent));
					} else {
						final Dialog dialog = new Dialog(getActivity());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.selectexportreporttypedialog);

						dialog.findViewById(R.id.ll0).setVisibility(View.VISIBLE);

						Button btntitle = (Button) dialog.findViewById(R.id.btntitle);
						btntitle.setText(getString(R.string.enter_email));
						final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);

						final CheckBox chkAll = (CheckBox) dialog.findViewById(R.id.chkall);

						dialog.findViewById(R.id.btnsubmit).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								boolean isAll = chkAll.isChecked();
								// A checked "all" box gives export_to 1, which takes the merge_pdf
								// path in exportFinalReport. Otherwise export_to is 0, which takes
								// the export_data list path.
								int export_to = isAll ? 1 : 0;
								// The email may be blank; exportFinalReport then uses the school
								// email instead.
								exportFinalReport(listOfSelected, edtReceiverEmail.getText().toString(), export_to);

								dialog.dismiss();
							}
						});

						dialog.findViewById(R.id.btnclose).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

						dialog.show();
						// The width is applied to the window after show, so the dialog spans the
						// parent's width.
						dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					}

				} else {
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				}
			}
		});

		// Save checks the signature first, then the classroom, then that at least one row is
		// selected. Each check shows its own toast and stops.
		rootview.findViewById(R.id.btnsave).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// indexOf returns -1 when the typed text matches no listed name exactly, including
				// empty text, so free typing cannot pass.
				if (listAuthorisedSignature.indexOf(spnAuthorisedSignature.getText().toString()) <= -1) {
					Utils.showToast(getActivity(), strAuthorised[0]);
				} else if (listClassroom.indexOf(spnClassroom.getText().toString()) <= -1) {
					Utils.showToast(getActivity(), strClass[0]);
				} else {
					ArrayList<HashMap<String, String>> listOfSend = new ArrayList<>();
					for (int i = 0; i < listOfTranscript.size(); i++) {
						HashMap<String, String> hashMap = listOfTranscript.get(i);

						if (hashMap.get("isselected").equals("true")) {
							listOfSend.add(hashMap);
						}
					}

					if (listOfSend.size() == 0) {
						Utils.showToast(getActivity(), getString(R.string.select_onestudent));
					} else {
						// Only the selected maps are sent; their current BDT and local-language
						// choices were written into them by the spinners in setData.
						sendData(listOfSend);
					}
				}
			}
		});

		// Generate-link uses the same validation as save, then posts only the selected transcript
		// identifiers for the school.
		rootview.findViewById(R.id.btngeneratelink).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listAuthorisedSignature.indexOf(spnAuthorisedSignature.getText().toString()) <= -1) {
					Utils.showToast(getActivity(), strAuthorised[0]);
				} else if (listClassroom.indexOf(spnClassroom.getText().toString()) <= -1) {
					Utils.showToast(getActivity(), strClass[0]);
				} else {
					ArrayList<HashMap<String, String>> listOfSend = new ArrayList<>();
					for (int i = 0; i < listOfTranscript.size(); i++) {
						HashMap<String, String> hashMap = listOfTranscript.get(i);

						if (hashMap.get("isselected").equals("true")) {
							listOfSend.add(hashMap);
						}
					}

					if (listOfSend.size() == 0) {
						Utils.showToast(getActivity(), getString(R.string.select_onestudent));
					} else {
						try {
							JSONObject jobmain = new JSONObject();
							// A non-numeric school id makes parseInt throw; the catch below only
							// logs it, and no request is made.
							jobmain.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
							JSONArray jarrTranscript = new JSONArray();
							for (HashMap<String, String> hashMap : listOfSend) {
								// Each selected row needs a numeric transcript id. For a row where
								// the server sent none, optString stored an empty string, so
								// Integer.valueOf throws and nothing is sent.
								jarrTranscript.put(
										Integer.valueOf(hashMap.get("Student_Transcript_Identifier")));
							}
							jobmain.put("Transcript_Identifier", jarrTranscript);

							// The notification choice from the confirmation flow in initUI goes
							// into this request only.
							int isSendNotification = chkSendNotification.isChecked() ? 1 : 0;
							jobmain.put("Send_Notification", isSendNotification);

							HashMap<String, String> hashmap = new HashMap<>();
							// The curriculum of the chosen classroom picks the endpoint: IGCSE
							// goes to generate_igcse and GES goes to generate_transcript, both
							// case-insensitive. Any other type adds neither url nor body to the
							// map.
							if (listOfClassroom.get(listClassroom.indexOf(spnClassroom.getText().toString()))
									.get("Curriculum_Type").equalsIgnoreCase("IGCSE")) {
								hashmap.put("url", pref.getURL() + "student/generate_igcse");
								hashmap.put("body", jobmain.toString());
							} else if (listOfClassroom.get(listClassroom.indexOf(spnClassroom.getText().toString()))
									.get("Curriculum_Type").equalsIgnoreCase("GES")) {
								hashmap.put("url", pref.getURL() + "student/generate_transcript");
								hashmap.put("body", jobmain.toString());
							}

                            new ParseController(getActivity(), ParseController.HttpMethod.POST, hashmap, true,
									getString(R.string.loading),
									new ParseController.AsyncTaskCompleteListener() {

										@Override
										public void onSuccess(String strResult) {

                                            displayMessage(strResult);

											// On success the classroom index is looked up again
											// from the field's current text, and its transcripts
											// are reloaded so that rows pick up new data such as
											// file links.
											String classroomID = listOfClassroom
													.get(listClassroom.indexOf(spnClassroom.getText().toString()))
													.get("Classroom_Identifier");

											String classroomCurriculum = listOfClassroom
													.get(listClassroom.indexOf(spnClassroom.getText().toString()))
													.get("Curriculum_Type");

											getTranscript(classroomID, classroomCurriculum);
										}

										@Override
										public void onFailed(String strResult) {

                                            displayMessage(strResult);
										}
									});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		// The branch picker is shown only when at least one branch exists.
		if (listOfBranch.size() > 0) {
			relBranch.setVisibility(View.VISIBLE);
		}

		spBranch.setAdapter(spinnerAdap2(listBranch));

		// With exactly one branch it is prefilled. setText does not fire the item-click listener,
		// so the classroom list is not narrowed by it here.
		if (listBranch.size() == 1) {
			spBranch.setText(listBranch.get(0));
		}

		// Choosing a branch clears the classroom field, keeps only master classrooms whose
		// Branch_Identifier matches case-insensitively, and rebuilds the classroom dropdown.
		spBranch.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String strSelectBranch = spBranch.getText().toString();
				// listBranch and listOfBranch share positions, so the name's index selects the
				// branch map.
				String strBranchID = listOfBranch.get(listBranch.indexOf(strSelectBranch)).get("Branch_Identifier");
				if (listBranch.contains(strSelectBranch)) {
					spnClassroom.setText("");
					listOfClassroom.clear();
					listClassroom.clear();

					for (HashMap<String, String> map : masterListOfClassroom) {
						String strClassBranchID = map.get("Branch_Identifier");

						if (strBranchID.equalsIgnoreCase(strClassBranchID)) {
							listOfClassroom.add(map);
						}
					}

					setClassroom();
				}
			}
		});

		spBranch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the branch text, including text of only spaces, restores every
				// classroom from the master list.
				if (s.toString().trim().length() == 0) {
					spnClassroom.setText("");
					listOfClassroom.clear();
					listClassroom.clear();

					// A new copy, not the master itself, so later clear() calls on listOfClassroom
					// leave the master untouched.
					listOfClassroom = new ArrayList<HashMap<String, String>>(masterListOfClassroom);
					setClassroom();
				}
			}
		});
	}

	/**
	 * Builds one JSON object per selected transcript and sends the array as a PUT to
	 * transcript_detail. The signature name comes from the field and its identifier comes from the
	 * parallel list.
	 */
	private void sendData(ArrayList<HashMap<String, String>> listOfSend) {

		try {
			JSONArray jarrmain = new JSONArray();
			for (HashMap<String, String> hashmap : listOfSend) {
				JSONObject jobmain = new JSONObject();
				if (hashmap.containsKey("Student_Transcript_Identifier")) {
					jobmain.put("Student_Transcript_Identifier", hashmap.get("Student_Transcript_Identifier"));
				}

				// A key missing from the row map yields null, and org.json's put with a null value
				// leaves that key out. Transcript_Status is one such key, since getTranscript
				// never stores it.
				jobmain.put("Student_Identifier", hashmap.get("Student_Identifier"));
				jobmain.put("Transcript_Format_Type", hashmap.get("Transcript_Format_Type"));
				jobmain.put("Ghanaian_Language_Sub_Subject", hashmap.get("Ghanaian_Language_Sub_Subject"));
				jobmain.put("BDT_Sub_Subject", hashmap.get("BDT_Sub_Subject"));
				jobmain.put("S3_URLFile_Location", hashmap.get("S3_URLFile_Location"));
				jobmain.put("Transcript_Category", hashmap.get("Transcript_Category"));
				jobmain.put("Transcript_Status", hashmap.get("Transcript_Status"));

				// Both audit fields carry the current user's name, whether the record is new or
				// not.
				jobmain.put("Created_By", pref.getName());
				jobmain.put("Updated_By", pref.getName());
				jobmain.put("Academic_Head_Name", spnAuthorisedSignature.getText().toString());
				// The save handler already checked that this index is at least 0, so the lookup
				// cannot miss here.
				jobmain.put("Academic_Head_Signature", listOfAuthorisedSignature
						.get(listAuthorisedSignature.indexOf(spnAuthorisedSignature.getText().toString()))
						.get("Authorized_Signature_Identifier"));

				jarrmain.put(jobmain);
			}

			HashMap<String, String> hashmap = new HashMap<>();
			hashmap.put("body", jarrmain.toString());
			hashmap.put("url", Constant.URL + "student/transcript_detail");

			new ParseController(getActivity(), ParseController.HttpMethod.PUT, hashmap, true,
					getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String strResult) {

                            // The result is only displayed; unlike generate-link, saving does not
                            // reload the transcripts.
                            displayMessage(strResult);
						}

						@Override
						public void onFailed(String strResult) {

                            displayMessage(strResult);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Parsing classroom list
	private void getClassroom() {
		listOfClassroom.clear();
		if (pref.getListOfClassroom().size() > 0) {
			listOfClassroom = new ArrayList<HashMap<String, String>>(ClassRoom.listOfClassroom);

			if (listOfClassroom.size() > 0) {
				if (listOfClassroom.size() > 0) {
					listOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(listOfClassroom));
				}

				masterListOfClassroom = new ArrayList<HashMap<String, String>>(listOfClassroom);

				setClassroom();
			}
		} else {

			HashMap<String, String> hashmap = new HashMap<>();
			// This fetch runs only when the preference classroom list is empty.
			hashmap.put("url", Constant.URL + "classroom?school_id=" + pref.getSchoolId() + "&detail=1");

			new ParseController(getActivity(), ParseController.HttpMethod.GET, hashmap, true,
					getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String strResult) {

							try {
								JSONArray jarr = new JSONArray(strResult);
								if (jarr.length() > 0) {
									for (int i = 0; i < jarr.length(); i++) {
										JSONObject jsonobj = jarr.getJSONObject(i);
										HashMap<String, String> hashmap = new HashMap<String, String>();
										hashmap.put("Classroom_Identifier",
												jsonobj.getString("Classroom_Identifier"));
										// Only Branch_Identifier is optional and becomes an empty
										// string when absent. A missing name, level or curriculum
										// makes getString throw, and the catch then shows the raw
										// response as a toast.
										hashmap.put("Branch_Identifier", jsonobj.optString("Branch_Identifier"));
										hashmap.put("Classroom_Name", jsonobj.getString("Classroom_Name"));
										hashmap.put("Level_Name", jsonobj.getString("Level_Name"));
										hashmap.put("Curriculum_Type", jsonobj.getString("Curriculum_Type"));

										// Entries are appended to the list cleared at the start of
										// getClassroom.
										listOfClassroom.add(hashmap);
									}
								} else {
									Utils.showToast(getActivity(), getString(R.string.fail_classroom));
								}

								// An empty response leaves the dropdown without items, so no
								// classroom can pass save validation.
								if (listOfClassroom.size() > 0) {

									if (listOfClassroom.size() > 0) {
										listOfClassroom = new ArrayList<>(
												SchoolBranch.filterBranch(listOfClassroom));
									}

									masterListOfClassroom = new ArrayList<HashMap<String, String>>(
											listOfClassroom);

									setClassroom();
								}

							} catch (Exception e) {
								e.printStackTrace();
								Utils.showToast(getActivity(), strResult);
							}
						}

						@Override
						public void onFailed(String strResult) {

							Utils.showToast(getActivity(), strResult);
						}
					});
		}
	}

	// Initialising the Classroom List
	private void setClassroom() {
		listClassroom.clear();
		if (pref.getListOfClassroom().size() > 0) {
			for (int i = 0; i < listOfClassroom.size(); i++) {
				HashMap<String, String> map = listOfClassroom.get(i);

				listClassroom.add(map.get("Classroom_Name"));
			}
		} else {
			for (HashMap<String, String> map : listOfClassroom) {
				listClassroom.add(map.get("Classroom_Name"));
			}
		}

		// The adapter gets its own copy, so clearing listClassroom on a branch change does not
		// empty the list the adapter holds.
		final ArrayList<String> listClassroomTmp = new ArrayList<String>(listClassroom);

		spnClassroom.setAdapter(spinnerAdap2(listClassroomTmp));

		// The listener is re-registered on every rebuild, and each registration replaces the
		// previous one.
		spnClassroom.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				int classPosition = listClassroom.indexOf(spnClassroom.getText().toString());
				// Save is re-enabled first so that a non-IGCSE pick after an IGCSE pick restores
				// it; IGCSE classrooms then disable it, whatever the letter case.
				btnSave.setEnabled(true);
				if (listClassroom.contains(spnClassroom.getText().toString())) {
					String strClassroomID = listOfClassroom.get(classPosition).get("Classroom_Identifier");
					String strClassroomCurriclum = listOfClassroom.get(classPosition).get("Curriculum_Type");

					getTranscript(strClassroomID, strClassroomCurriclum);

					if (strClassroomCurriclum.trim().equalsIgnoreCase("igcse")) {
						btnSave.setEnabled(false);
					}
				} else {
					// Text that matches no classroom drops all rows and selections and clears the
					// signature.
					llayout.removeAllViews();
					listOfTranscript.clear();

					spnAuthorisedSignature.setText("");
				}
			}
		});
	}

	// Parsing authorisesignature list
	private void getAuthorisedSignature() {
		listOfAuthorisedSignature.clear();
		try {
			listOfAuthorisedSignature.clear();
			listAuthorisedSignature.clear();
			JSONArray arr = new JSONArray(pref.getSignatureCache());
			if (arr.length() > 0) {
				for (int i = 0; i < arr.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject jsonuser = arr.getJSONObject(i);
					map.put("Name", jsonuser.getString("Name"));
					map.put("Grade_Level", jsonuser.getString("Grade_Level"));
					map.put("Authorized_Signature_Identifier",
							jsonuser.getString("Authorized_Signature_Identifier"));

					listOfAuthorisedSignature.add(map);
				}

				if (listOfAuthorisedSignature.size() > 0) {
					setAuthorisedSignature();
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_record));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Initialising the Authorisesignature
	private void setAuthorisedSignature() {
		// Sorted by Name before the name list is built, so names and maps keep matching positions.
		// String.compareTo is case-sensitive, so "Zed" sorts before "adam".
		Collections.sort(listOfAuthorisedSignature, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> leftPoint, HashMap<String, String> rightPoint) {
				String leftPointString = leftPoint.get("Name");
				String rightPointString = rightPoint.get("Name");
				return leftPointString.compareTo(rightPointString);
			}
		});

		for (HashMap<String, String> map : listOfAuthorisedSignature) {
			String strTemp = map.get("Name");
			listAuthorisedSignature.add(strTemp);
		}

		// The adapter receives a copy of the names.
		final ArrayList<String> authorisedTmp = new ArrayList<String>(listAuthorisedSignature);
		spnAuthorisedSignature.setAdapter(spinnerAdap2(authorisedTmp));
	}

	/**
	 * Clears rows, IGCSE lists and views before the request, so old rows vanish while loading. The
	 * type is lowercased in the query, so "IGCSE" is sent as "igcse".
	 */
	private void getTranscript(final String strClassID, final String strClassType) {
		listOfTranscript.clear();
		arrayOfIGCSE.clear();
		llayout.removeAllViews();

		HashMap<String, String> hashmap = new HashMap<>();
		hashmap.put("url", Constant.URL + "student/transcript?school_id=" + pref.getSchoolId() + "&class_id="
				+ strClassID + "&transcript_type=" + strClassType.toLowerCase());

		new ParseController(getActivity(), ParseController.HttpMethod.GET, hashmap, true, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String strResult) {
						try {
							listOfTranscript.clear();
							JSONArray jarr = new JSONArray(strResult);
							if (jarr.length() > 0) {
								for (int i = 0; i < jarr.length(); i++) {
									JSONObject json = jarr.getJSONObject(i);
									HashMap<String, String> map = new HashMap<String, String>();
									// optString turns absent fields into empty strings, so later
									// reads of these keys do not return null.
									map.put("Student_Transcript_Identifier",
											json.optString("Student_Transcript_Identifier"));
									map.put("Student_Identifier", json.optString("Student_Identifier"));
									map.put("Transcript_Format_Type", json.optString("Transcript_Format_Type"));

									map.put("Ghanaian_Language_Sub_Subject",
											json.optString("Ghanaian_Language_Sub_Subject"));
									map.put("BDT_Sub_Subject", json.optString("BDT_Sub_Subject"));

									map.put("Academic_Head_Name", json.optString("Academic_Head_Name"));
									map.put("Academic_Head_Signature",
											json.optString("Academic_Head_Signature"));
									map.put("Academic_Head_Comments", json.optString("Academic_Head_Comments"));

									map.put("S3_URLFile_Location", json.optString("S3_URLFile_Location"));
									map.put("Created_Datetime", json.optString("Created_Datetime"));
									map.put("Transcript_Category", json.optString("Transcript_Category"));

									// Every freshly loaded transcript starts unselected.
									map.put("isselected", "false");

									// One arrayOfIGCSE entry is added per transcript, empty when
									// the key is absent, so setData can use the row position for
									// both lists. A value that is not an array makes getJSONArray
									// throw and ends the parse.
									if (json.has("IGCSE_Student_Transcripts")) {
										JSONArray array = json.getJSONArray("IGCSE_Student_Transcripts");
										ArrayList<HashMap<String, String>> arrays = new ArrayList<HashMap<String, String>>();

										for (int j = 0; j < array.length(); j++) {
											HashMap<String, String> hashmap = new HashMap<>();
											JSONObject json1 = array.getJSONObject(j);
											hashmap.put("Classroom_Name", json1.getString("Classroom_Name"));

											hashmap.put("Year_Grade", json1.getString("Year_Grade"));

											hashmap.put("Academic_Year", json1.getString("Academic_Year"));

											hashmap.put("Academic_Year_Grade_Point_Average",
													json1.getString("Academic_Year_Grade_Point_Average"));

											arrays.add(hashmap);
										}

										// The number of IGCSE entries is stored as a string, for
										// example "3" for three entries.
										map.put("IGCSE_Student_Transcripts", String.valueOf(array.length()));

										arrayOfIGCSE.add(arrays);
									} else {
										arrayOfIGCSE.add(new ArrayList<HashMap<String, String>>());
									}

									listOfTranscript.add(map);
								}
							} else {
								Utils.showToast(getActivity(), getString(R.string.fail_record));
							}

							// Students are loaded, and rows drawn, only when at least one
							// transcript exists.
							if (listOfTranscript.size() > 0) {
								getStudent(strClassID, strClassType);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String strResult) {
                        displayMessage(strResult);
					}
				});
	}

	/**
	 * Reads the classroom's students synchronously from Student.getStudentClassroom as a JSON
	 * string. All five fields are required, and rows are drawn only if some student was parsed.
	 */
	private void getStudent(String strClass_Id, String strClassType) {
		listOfStudent.clear();

		try {
			JSONArray jarr = new JSONArray(Student.getStudentClassroom(strClass_Id));

			if (jarr.length() > 0) {
				for (int i = 0; i < jarr.length(); i++) {
					Student student = new Student();
					JSONObject json = jarr.getJSONObject(i);
					student.setStudent_Identifier(json.getString("Student_Identifier"));
					student.setFrist_Name(json.getString("Frist_Name"));
					student.setLast_Name(json.getString("Last_Name"));
					student.setMiddle_Name(json.getString("Middle_Name"));
					student.setClassroom_Identifier(json.getString("Classroom_Identifier"));

					listOfStudent.add(student);
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_student));
			}

			if (listOfStudent.size() > 0) {
				// Names must be attached before setData reads Student_Name for each row.
				setStudent();
				setData(strClassType);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(getActivity(), getString(R.string.error));
		}
	}

	/**
	 * Matches every student against every transcript by Student_Identifier, which is a students ×
	 * transcripts scan. For example, first "Ama", middle "K" and last "Mensah" become "Ama K
	 * Mensah". A transcript with no matching student gets no Student_Name.
	 */
	private void setStudent() {

		for (Student student : listOfStudent) {
			for (int i = 0; i < listOfTranscript.size(); i++) {
				HashMap<String, String> hashmap = listOfTranscript.get(i);

				if (student.getStudent_Identifier().equals(hashmap.get("Student_Identifier"))) {

					hashmap.put("Student_Name", student.getFrist_Name() + " "
							+ getText(student.getMiddle_Name()) + " " + student.getLast_Name());
					listOfTranscript.set(i, hashmap);
				}
			}
		}
	}

	// Parsing course list
	private void getCourse() {
		// Builds course names from the cache. The placeholder strCourse[0] is inserted at index 0
		// only when at least one course was read, so spinner position 0 always means "none
		// chosen".
		listOfCourse.clear();
		try {
			JSONArray arr = new JSONArray(pref.getCOURSECACHE());
			if (arr.length() > 0) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jsonuser = arr.getJSONObject(i);
					String strTemp = jsonuser.getString("Name");
					listOfCourse.add(strTemp);
				}
			}

			if (listOfCourse.size() > 0) {
				listOfCourse.add(0, strCourse[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates one row per transcript and tags it with its index, which every listener uses to
	 * find its map in listOfTranscript. Hides the subject spinners for IGCSE classrooms.
	 */
	private void setData(final String classroomTYpe) {
		llayout.removeAllViews();

		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listOfTranscript.size(); i++) {
			final View row = layoutInflater.inflate(R.layout.rowstudenttranscriptstatus, llayout, false);
			row.setTag(i);

			HashMap<String, String> hashmap = listOfTranscript.get(i);

			TextView tvname = (TextView) row.findViewById(R.id.tvname);
			ImageView imgLink = (ImageView) row.findViewById(R.id.imglink);
			final Spinner spBDT = (Spinner) row.findViewById(R.id.spbdt);
			final Spinner spLocal = (Spinner) row.findViewById(R.id.splocallanguage);
			final ToggleButton tbSelect = (ToggleButton) row.findViewById(R.id.tbselect);

			// The link icon appears only for rows with a non-blank S3 file location.
			imgLink.setVisibility(View.INVISIBLE);
			if (classroomTYpe.equalsIgnoreCase("igcse")) {
				// INVISIBLE keeps the space for the spinners, so IGCSE rows keep the same column
				// layout.
				spBDT.setVisibility(View.INVISIBLE);
				spLocal.setVisibility(View.INVISIBLE);
			}

			tvname.setText(hashmap.get("Student_Name"));
			if (getText(hashmap.get("S3_URLFile_Location")).trim().length() > 0) {
				imgLink.setVisibility(View.VISIBLE);
			}
			spBDT.setAdapter(spinnerAdap2(listOfCourse));
			spLocal.setAdapter(spinnerAdap2(listOfCourse));

			// Preselects the course whose name equals the stored subject exactly, case included.
			// With no match the spinner stays at position 0, the placeholder.
			for (int j = 0; j < listOfCourse.size(); j++) {
				String string = listOfCourse.get(j);

				if (string.equals(getText(hashmap.get("BDT_Sub_Subject")))) {
					spBDT.setSelection(j);
				}

				if (string.equals(getText(hashmap.get("Ghanaian_Language_Sub_Subject")))) {
					spLocal.setSelection(j);
				}
			}

			// The toggle is set before its listener is attached, so restoring the state does not
			// write back into the map.
			if (hashmap.get("isselected").equals("true")) {
				tbSelect.setChecked(true);
			} else {
				tbSelect.setChecked(false);
			}

			spBDT.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

					// Position 0 is the placeholder and is ignored, so picking it leaves the
					// previously stored subject in the map.
					if (arg2 > 0) {
						int position = (int) row.getTag();
						HashMap<String, String> hashmap = listOfTranscript.get(position);
						hashmap.put("BDT_Sub_Subject", spBDT.getSelectedItem().toString());
						listOfTranscript.set(position, hashmap);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			spLocal.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (arg2 > 0) {
						int position = (int) row.getTag();
						HashMap<String, String> hashmap = listOfTranscript.get(position);
						hashmap.put("Ghanaian_Language_Sub_Subject", spLocal.getSelectedItem().toString());
						listOfTranscript.set(position, hashmap);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			// Stores the flag as the strings "true" and "false", which the save, generate and
			// export handlers compare with equals.
			tbSelect.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					int position = (int) row.getTag();
					HashMap<String, String> hashmap = listOfTranscript.get(position);
					if (arg1) {
						hashmap.put("isselected", "true");
					} else {
						hashmap.put("isselected", "false");
					}

					listOfTranscript.set(position, hashmap);
				}
			});

			// Tapping a row opens a detail dialog. Any fragment already tagged "dialog1" is
			// removed first, and the transaction goes on the back stack. The host activity must be
			// MainActivity for these casts.
			row.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (int) row.getTag();
					final HashMap<String, String> nextHashMap = listOfTranscript.get(position);

					FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager()
							.beginTransaction();
					Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager()
							.findFragmentByTag("dialog1");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);

					Bundle bundle = new Bundle();
					bundle.putString("Classroom_Name", spnClassroom.getText().toString());
					bundle.putSerializable("hashmap", nextHashMap);
					// IGCSE rows also pass their arrayOfIGCSE entry, taken at the same position as
					// their transcript map.
					if (classroomTYpe.equalsIgnoreCase("igcse")) {
						bundle.putSerializable("listOfIGCSE", arrayOfIGCSE.get(position));
						IGCSEStudentTranscriptStatusDialog dialog = IGCSEStudentTranscriptStatusDialog
								.newInstance(bundle);
						dialog.show(ft, "dialog1");
					} else {
						StudentTranscriptStatusDialog dialog = StudentTranscriptStatusDialog.newInstance(bundle);
						dialog.show(ft, "dialog1");
					}

				}
			});

			llayout.addView(row);
		}
	}

	/**
	 * export_to 0 posts each selected student's name and PDF link to export_data. export_to 1
	 * posts the selected PDF URLs and transcript ids to merge_pdf. A blank email falls back to the
	 * school email in both modes.
	 */
	private void exportFinalReport(ArrayList<HashMap<String, String>> listOfSelected, String strEmail, int export_to) {
		try {
			JSONObject body = new JSONObject();

			body.put("School_Identifier", pref.getSchoolId());
			body.put("School_Name", pref.getSchoolName());
			body.put("School_Email", pref.getSchoolEmail());
			if (getText(strEmail).trim().length() > 0) {
				body.put("Recepient_Email", strEmail);
			} else {
				body.put("Recepient_Email", pref.getSchoolEmail());
			}
			body.put("Report_Name", spnClassroom.getText().toString());

			HashMap<String, String> hashmap = new HashMap<>();

			// The body built above is used only in this mode; the merge mode builds its own
			// object.
			if (export_to == 0) {
				JSONArray jarr = new JSONArray();
				for (HashMap<String, String> map : listOfSelected) {
					JSONObject json = new JSONObject();
					json.put("Student", map.get("Student_Name"));
					json.put("PDF Link", map.get("S3_URLFile_Location"));
					jarr.put(json);
				}

				body.put("Items", jarr);

				hashmap.put("url", Constant.URL + "utility/export_data");
				hashmap.put("body", body.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, hashmap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String strResult) {
						try {
                            displayMessage(strResult);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String strResult) {
                        displayMessage(strResult);
					}
				});
			} else if (export_to == 1) {
				// Merge mode sends the recipient under both Recepient_Email and Email.
				JSONObject json = new JSONObject();
				json.put("School_Identifier", pref.getSchoolId());
				json.put("School_Name", pref.getSchoolName());
				json.put("School_Email", pref.getSchoolEmail());
				if (getText(strEmail).trim().length() > 0) {
					json.put("Recepient_Email", strEmail);
					json.put("Email", strEmail);
				} else {
					json.put("Recepient_Email", pref.getSchoolEmail());
					json.put("Email", pref.getSchoolEmail());
				}

				HashMap<String, String> hashmap1 = new HashMap<>();
				JSONArray jarrComputation = new JSONArray();
				JSONArray jarr = new JSONArray();
				for (HashMap<String, String> nextMap : listOfSelected) {
					// Rows with a blank transcript id are skipped in both arrays, so ids and URLs
					// stay paired. For example, three selected rows with one blank id give two ids
					// and two URLs.
					if (getText(nextMap.get("Student_Transcript_Identifier")).trim().length() > 0) {
						jarrComputation
								.put(Integer.parseInt(nextMap.get("Student_Transcript_Identifier")));

						// An empty or malformed location makes the URL constructor throw; the
						// outer catch only logs it, and no merge request is made.
						jarr.put(new URL(nextMap.get("S3_URLFile_Location")));
					}
				}

				json.put("URL", jarr);
				json.put("User_Identifier", pref.getUserId());
				// The report name includes the classroom text, for example "Merged Link for 5A
				// Student Transcript".
				json.put("Report_Name",
						"Merged Link for " + spnClassroom.getText().toString() + " Student Transcript");
				json.put("Type", "StudentTranscript");
				json.put("Type_Identifier", jarrComputation);

				hashmap1.put("url", pref.getURL() + "utility/merge_pdf");
				hashmap1.put("body", json.toString());

                new ParseController(getActivity(), ParseController.HttpMethod.POST, hashmap1, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String strResult) {

						try {
                            displayMessage(strResult);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String strResult) {
                        displayMessage(strResult);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
