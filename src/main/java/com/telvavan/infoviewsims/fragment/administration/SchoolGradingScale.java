/*
 * Lets a user build a grading scale as a chain of score ranges and post it to the server. The user
 * first ticks grade levels in a dialog and picks a scale type, text or number, from a dropdown;
 * the chosen type sets the keyboard used for grade fields. Each row is a range with a minimum, a
 * maximum, a grade and a comment. Adding a row locks the row before it and starts the new one at
 * that row's maximum plus one. `gradingScale` holds the ranges in the same order as the row views
 * in `llGradingScale`, and each view's tag is its list index. On submit the chain is checked,
 * joined into one pipe-separated string and sent as JSON.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SchoolGradingScale extends BaseFragment implements OnClickListener {
	private LinearLayout llGradingScaleMeta, llGradingScale;

	private RelativeLayout rLGradingScaleDetails;
	/**
	 * Grade level names from the resource array, without its first entry; `strGradeLevels` is a
	 * parallel array of the same size.
	 */
	private ArrayList<String> listGradeLevels = new ArrayList<>();
	/**
	 * Entry i holds the level name when its box is ticked, "" once it has been unticked, and null
	 * if it was never touched; readers skip both empty forms.
	 */
	private String[] strGradeLevels;

	private AutoCompleteTextView spnGradingScaleType;
	private ArrayList<String> listGradeScaleTypes = new ArrayList<>();
	/**
	 * Input type for grade fields, set when a dropdown item is picked: position 0 in
	 * `listGradeScaleTypes` gives text and position 1 gives number; it stays 0 until a pick is
	 * made.
	 */
	int gradeScaleType;

	/**
	 * Ordered ranges; index i matches the row view whose tag is i, and each range after the first
	 * should start one above the previous maximum.
	 */
	private ArrayList<GradeScaleRange> gradingScale = new ArrayList<>();
	/**
	 * Last row view built by `showCreateGradingScaleLayout`; it is passed to the next row so that
	 * deleting that row can unlock it again.
	 */
	private View previous;
	private TextView tvInfo;
	/**
	 * Set when saved grades do not fit the newly selected type; while set, old grades are not
	 * prefilled, and the next grade edit clears it and rebuilds the rows.
	 */
	private boolean isGradeScaleTypeChanged = false;
	private UserPreference pref;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.gradingscale, container, false);
		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.create_grading_scale));
		initUI(root);
		return root;
	}// method onCreateView.

	private void initUI(View root) {
		llGradingScaleMeta = root.findViewById(R.id.llgradingscalemeta);
		rLGradingScaleDetails = root.findViewById(R.id.rlgradingscaledetails);
		llGradingScale = root.findViewById(R.id.llgradingscale);

		spnGradingScaleType = root.findViewById(R.id.spngradingscaletype);
		ImageView imgGradingScaleType = root.findViewById(R.id.imggradingscaletype);
		setDropdown(spnGradingScaleType, imgGradingScaleType);

		root.findViewById(R.id.btngradelevels).setOnClickListener(this);
		root.findViewById(R.id.btncreategradingscale).setOnClickListener(this);
		root.findViewById(R.id.imgback).setOnClickListener(this);
		root.findViewById(R.id.btnsubmit).setOnClickListener(this);

		tvInfo = root.findViewById(R.id.tvinfo);

		List<String> gradeLevelArr = Arrays.asList(getResources().getStringArray(R.array.gradelevel));
		listGradeLevels = new ArrayList<>(gradeLevelArr);
		// The first entry of the resource array is dropped, so index i here lines up with index i
		// in `strGradeLevels`.
		listGradeLevels.remove(0);
		strGradeLevels = new String[listGradeLevels.size()];

		List<String> gradingscaletypeArr = Arrays.asList(getResources().getStringArray(R.array.gradingscaletype));
		ArrayList<String> list = new ArrayList<>(gradingscaletypeArr);
		// The first type entry is shown as the hint rather than offered as a choice, so the
		// selectable types start at index 0.
		list.remove(0);
		listGradeScaleTypes = new ArrayList<>(list);
		spnGradingScaleType.setAdapter(spinnerAdap2(list));
		spnGradingScaleType.setHint(gradingscaletypeArr.get(0));
		spnGradingScaleType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The type is taken from where the field's text sits in the type list, not from
				// `pos`.
				if ((listGradeScaleTypes.indexOf(spnGradingScaleType.getText().toString()) == 0)) {
					gradeScaleType = InputType.TYPE_CLASS_TEXT;
				}
				if ((listGradeScaleTypes.indexOf(spnGradingScaleType.getText().toString()) == 1)) {
					gradeScaleType = InputType.TYPE_CLASS_NUMBER;
				}

			}
		});
	}// method initUI.

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btngradelevels:
			selectGradeLevelsDialog();
			break;
		case R.id.btncreategradingscale:
			// Only text that exactly matches a listed type passes; free text typed into the field
			// gives -1 and is rejected.
			if ((listGradeScaleTypes.indexOf(spnGradingScaleType.getText().toString()) > -1)) {
				llGradingScaleMeta.setVisibility(View.GONE);
				rLGradingScaleDetails.setVisibility(View.VISIBLE);
				showCreateGradingScaleLayout();
			} else {
				spnGradingScaleType.requestFocus();
				displayMessage("Select grading scale type");
			}
			break;
		case R.id.imgback:
			// Going back only swaps visibility; `gradingScale` keeps its ranges, so opening the
			// details again rebuilds the rows from them.
			llGradingScaleMeta.setVisibility(View.VISIBLE);
			rLGradingScaleDetails.setVisibility(View.GONE);
			break;
		case R.id.btnsubmit:
			if (llGradingScale.getChildCount() > 0)
				processGradingScaleForPost();
			else
				displayMessage(getString(R.string.create_grading_scale));
			break;
		}
	}

	private void selectGradeLevelsDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.gradingscaledialog);
		dialog.setTitle(getString(R.string.gradelevel));
		TextView tvTitle = dialog.findViewById(R.id.tvtitle);
		LinearLayout llGradeLevels = dialog.findViewById(R.id.llgradelevels);
		Button btnSubmit = dialog.findViewById(R.id.btnsubmit);

		tvTitle.setText(getString(R.string.select_gradelevel));
		btnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// One checkbox per grade level; a box is ticked again only when its slot holds a non-empty
		// name, so earlier choices survive reopening the dialog.
		for (int i = 0; i < listGradeLevels.size(); i++) {
			View vw = getLayoutInflater().inflate(R.layout.rowgradingscaledialog, llGradeLevels, false);
			CheckBox chb = vw.findViewById(R.id.checkbox);
			chb.setText(listGradeLevels.get(i));
			if (strGradeLevels[i] != null) {
				if (strGradeLevels[i].length() > 0)
					chb.setChecked(true);
				else
					chb.setChecked(false);
			}
			chb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row index comes from the tag set below; the tag is always set before the
					// box can be clicked.
					int j = (int) vw.getTag();
					if (((CheckBox) v).isChecked()) {
						strGradeLevels[j] = listGradeLevels.get(j);
					} else
						strGradeLevels[j] = "";
				}
			});
			vw.setTag(i);
			llGradeLevels.addView(vw);
		}
		dialog.show();
	}

	private void showCreateGradingScaleLayout() {
		llGradingScale.removeAllViews();
		tvInfo.setTextColor(getResources().getColor(R.color.gray));
		// Clearing `previous` means the first rebuilt row has no predecessor, so its delete button
		// only shows a message.
		previous = null;
		StringBuffer sb = new StringBuffer();
		Boolean isGradeSelected = false;
		// Builds a comma-separated list of the ticked levels, for example "Grade 1, Grade 2", for
		// the info text.
		for (int i = 0; i < strGradeLevels.length; i++) {
			if (strGradeLevels[i] != null) {
				String str = strGradeLevels[i];
				if (str != null && str.trim().length() > 0) {
					if (isGradeSelected)
						sb.append(", ");
					sb.append(str);
					isGradeSelected = true;
				}
			}
		}
		if (!isGradeSelected) {
			tvInfo.setTextColor(getResources().getColor(R.color.red2));
			tvInfo.setText("No grade level selected,\ntap back arrow to select at least 1 grade level");
			return;
		}

		String strMessage = String.format("Creating %s grading scale for the following grade levels: %s",
				spnGradingScaleType.getText().toString(), sb.toString());
		tvInfo.setText(strMessage);

		// Saved ranges are rebuilt one by one. A mismatch is flagged when the type is text and a
		// grade parses as an integer, or the type is number and a grade is non-empty and not an
		// integer.
		if (gradingScale.size() > 0) {
			for (int i = 0; i < gradingScale.size(); i++) {
				if ((listGradeScaleTypes.indexOf(spnGradingScaleType.getText().toString()) == 0)
						&& (isNumeric(gradingScale.get(i).strGrade))) {
					isGradeScaleTypeChanged = true;
				}
				if ((listGradeScaleTypes.indexOf(spnGradingScaleType.getText().toString()) == 1)
						&& gradingScale.get(i).strGrade.length() > 0 && !isNumeric(gradingScale.get(i).strGrade)) {
					isGradeScaleTypeChanged = true;
				}
				// On a mismatch, the alert is shown, that row is added and the loop stops, so no
				// rows after it are built.
				if (isGradeScaleTypeChanged) {
					String message = String.format("You have changed the grading scale stype \nEnter %s",
							spnGradingScaleType.getText().toString());
					displayErrorAlert(message);
					View vw = addGradingScaleRange(previous, gradingScale.get(i));
					// previous is updated on every row, so each row is linked to the row before it.
					previous = vw;
					// Every row except the last hides its add/delete controls and locks its
					// maximum, so only the end of the chain can be edited.
					if (gradingScale.size() > (i + 1)) {
						vw.findViewById(R.id.reladddel).setVisibility(View.GONE);
						vw.findViewById(R.id.etmax).setEnabled(false);
					}
					vw.setTag(i);
					llGradingScale.addView(vw);
					break;
				} else {
					View vw = addGradingScaleRange(previous, gradingScale.get(i));
					previous = vw;
					if (gradingScale.size() > (i + 1)) {
						vw.findViewById(R.id.reladddel).setVisibility(View.GONE);
						vw.findViewById(R.id.etmax).setEnabled(false);
					}
					vw.setTag(i);
					llGradingScale.addView(vw);
				}
			}
		} else {
			// With no saved ranges, the chain starts with one range whose minimum is 0.
			GradeScaleRange ranges = new GradeScaleRange();
			ranges.dMin = 0;
			gradingScale.add(ranges);
			View vw = addGradingScaleRange(previous, ranges);
			vw.setTag(0);
			llGradingScale.addView(vw);
		}
	}

	/**
	 * Accepts only strings that `Integer.parseInt` can read: "12" and "-3" pass, while "", null,
	 * "12.5" and values beyond the int range fail.
	 */
	public static boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			return false;
		} catch (NullPointerException ne) {
			return false;
		}
		return true;
	}

	public View addGradingScaleRange(final View previousView, final GradeScaleRange gradeScaleRange) {
		final View vw = getLayoutInflater().inflate(R.layout.rowgradingscale, llGradingScale, false);
		TextView tvMin = vw.findViewById(R.id.tvmin);
		final EditText etMax = vw.findViewById(R.id.etmax);
		final EditText etGrade = vw.findViewById(R.id.etgrade);
		final EditText etComment = vw.findViewById(R.id.etcomment);
		final RelativeLayout relAddDel = vw.findViewById(R.id.reladddel);
		Button btnAdd = vw.findViewById(R.id.btnadd);
		Button btnDel = vw.findViewById(R.id.btndelete);

		// The minimum is only displayed; it is set by the row before (or 0 for the first row) and
		// cannot be typed.
		tvMin.setText(Integer.toString(gradeScaleRange.dMin));

		etGrade.setInputType(gradeScaleType);

		// A maximum of 0 means not yet entered, so the field is left blank.
		if (gradeScaleRange.dMax > 0)
			etMax.setText(Integer.toString(gradeScaleRange.dMax));

		if (gradeScaleRange.strGrade.length() > 0) {
			if (!isGradeScaleTypeChanged)
				etGrade.setText(gradeScaleRange.strGrade);
		}
		if (gradeScaleRange.strComment.length() > 0)
			etComment.setText(gradeScaleRange.strComment);

		etMax.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Blank text leaves `dMax` at its last value; clearing the field does not reset it
				// to 0.
				String strMax = s.toString().trim();
				if (strMax.trim().length() > 0)
					gradeScaleRange.dMax = Integer.parseInt(strMax);
			}
		});

		etGrade.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				gradeScaleRange.strGrade = s.toString();
				// The first grade edit after a type mismatch clears the flag and rebuilds every
				// row from `gradingScale`, which now holds the new grade.
				if (isGradeScaleTypeChanged) {
					isGradeScaleTypeChanged = false;
					showCreateGradingScaleLayout();
				}
			}
		});

		etComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				gradeScaleRange.strComment = s.toString();
			}
		});

		btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String strMax = etMax.getText().toString();
				// A row can be extended only once it has a positive maximum and a non-blank grade.
				if (strMax.trim().length() == 0 || gradeScaleRange.dMax <= 0) {
					displayMessage(getString(R.string.enter_max));
					return;
				}
				String strGrade = etGrade.getText().toString();
				if (gradeScaleRange.strGrade == null || strGrade.trim().length() == 0) {
					displayMessage(getString(R.string.enter_grade));
					return;
				}

				boolean isValid = true;
				// The row's own index in `gradingScale`, taken from its view tag.
				int k = (int) vw.getTag();
				if (strMax.length() > 0) {
					gradeScaleRange.dMax = Integer.parseInt(strMax);
					// `validateMax` needs min < max <= 100; for example, min 60 with max 60, or a
					// max of 101, is rejected.
					if (!gradeScaleRange.validateMax())
						isValid = false;

					// If a next range already exists, it must still start exactly one above the
					// new maximum.
					if ((k + 1) < gradingScale.size() && !gradingScale.get(k + 1).validateMin())
						isValid = false;

					if (!isValid) {
						// On rejection the maximum is reset to 0 and the field is cleared, with a
						// red "not allowed" hint, so the user must enter a new value.
						gradeScaleRange.dMax = 0;
						etMax.setHintTextColor(getResources().getColor(R.color.red2));
						etMax.setHint(R.string.not_allowed);
						etMax.setText("");
						return;
					}
				}
				// The current row is locked and a new range is appended starting at max + 1; for
				// example, max 59 gives a new row from 60. The new view is tagged with the last
				// index.
				relAddDel.setVisibility(View.GONE);
				etMax.setEnabled(false);
				GradeScaleRange ranges = new GradeScaleRange();
				ranges.dMin = gradeScaleRange.dMax + 1;
				ranges.previous = gradeScaleRange;
				gradingScale.add(ranges);
				View vwNew = addGradingScaleRange(vw, ranges);
				vwNew.setTag(gradingScale.size() - 1);
				llGradingScale.addView(vwNew);
			}
		});
		btnDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int j = (int) vw.getTag();
				// The first row has no predecessor and is never removed, so the chain always keeps
				// at least one range.
				if (previousView != null) {
					// Delete is visible only on the last row, so removing index j leaves the
					// remaining tags equal to their list positions; the predecessor gets its
					// controls back.
					gradingScale.remove(j);
					previousView.findViewById(R.id.reladddel).setVisibility(View.VISIBLE);
					previousView.findViewById(R.id.etmax).setEnabled(true);
					llGradingScale.removeView(vw);
				} else {
					displayMessage(getString(R.string.cannot_delete_all_items));
				}
			}
		});
		return vw;
	}// method addGradingScaleRange.

	private void processGradingScaleForPost() {
		// The first range must have a maximum and a grade before the whole chain is checked.
		if (gradingScale.get(0).dMax == 0) {
			View view = llGradingScale.getChildAt(0);
			view.findViewById(R.id.etmax).requestFocus();
			displayMessage(getString(R.string.enter_max));
			return;
		}

		if (gradingScale.get(0).strGrade.length() == 0) {
			View view = llGradingScale.getChildAt(0);
			view.findViewById(R.id.etgrade).requestFocus();
			displayMessage(getString(R.string.enter_grade));
			return;
		}
		boolean isNotFixed = false;

		// Every range's grade is checked against the selected type here.
		for (GradeScaleRange range : gradingScale) {
			if ((listGradeScaleTypes.indexOf(spnGradingScaleType.getText().toString()) == 0)
					&& isNumeric(range.strGrade)) {
				isNotFixed = true;
			}
			if ((listGradeScaleTypes.indexOf(spnGradingScaleType.getText().toString()) == 1)
					&& !isNumeric(range.strGrade)) {
				isNotFixed = true;
			}
		}

		// A complete scale ends exactly at 100 with a grade on the last range; for example, a
		// chain ending at 90 is refused.
		if (this.gradingScale.get(gradingScale.size() - 1).dMax != 100
				|| this.gradingScale.get(gradingScale.size() - 1).strGrade.length() == 0 || isNotFixed) {
			displayMessage(getString(R.string.complete_grading_scale));
			// Focus moves to the last grade only when the problem is not a type mismatch.
			if (!isNotFixed) {
				View view = llGradingScale.getChildAt(gradingScale.size() - 1);
				if (view != null)
					view.findViewById(R.id.etgrade).requestFocus();
			}
			return;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < gradingScale.size(); i++) {
			GradeScaleRange sr = gradingScale.get(i);
			StringBuffer sbItem = new StringBuffer();
			// Each range becomes "min#max#grade#comment", joined with "|", for example
			// "0#59#F#Fail|60#100#A#"; `Locale.US` keeps the digits as ASCII.
			sbItem.append(String.format(Locale.US, "%d#%d#%s#%s", sr.dMin, sr.dMax, sr.strGrade, sr.strComment));
			if (i < gradingScale.size() - 1)
				sbItem.append("|");

			sb.append(sbItem.toString());
		}

		StringBuffer sbgl = new StringBuffer();
		Boolean isGradeSelected = false;
		// The ticked grade levels are joined with "|", skipping empty and untouched slots.
		for (int i = 0; i < strGradeLevels.length; i++) {
			if (strGradeLevels[i] != null) {
				String str = strGradeLevels[i];
				if (str != null && str.trim().length() > 0) {
					if (isGradeSelected)
						sbgl.append("|");
					sbgl.append(strGradeLevels[i]);
					isGradeSelected = true;
				}
			}
		}
		sendGradingScale(sb.toString(), sbgl.toString());
	}

	/**
	 * One range in the chain; `previous` links to the range before it and is set only for rows
	 * added with the add button.
	 */
	private class GradeScaleRange {
		int dMin, dMax;
		String strGrade = "", strComment = "";
		GradeScaleRange previous;

		/**
		 * A range is contiguous when it starts one above the previous maximum, for example 60
		 * after 59; a range with no link always passes.
		 */
		public boolean validateMin() {
			if (previous != null) {
				if (dMin - previous.dMax == 1)
					return true;
				return false;
			}
			return true;
		}

		public boolean validateMax() {
			if (dMax > dMin) {
				if (dMax <= 100)
					return true;
			}
			return false;
		}
	}

	/**
	 * Wraps both strings with the school id, the selected type text and the user name in a JSON
	 * body and POSTs it to the grading scale endpoint through `ParseController`.
	 */
	public void sendGradingScale(String body, String grade_level) {
		try {
			JSONObject jsonObjectBodyMaster = new JSONObject();
			jsonObjectBodyMaster.put("Body", body);
			jsonObjectBodyMaster.put("Grade_Level", grade_level);
			jsonObjectBodyMaster.put("School_Id", pref.getSchoolId());
			jsonObjectBodyMaster.put("Type", spnGradingScaleType.getText().toString());
			jsonObjectBodyMaster.put("Created_By", pref.getUserName());
			Map<String, String> kvPairs = new HashMap<>();
			kvPairs.put("url", Constant.URL + "school/school_grading_scales");
			kvPairs.put("body", jsonObjectBodyMaster.toString());
			kvPairs.put("title", getString(R.string.create_grading_scale));
			new ParseController(getActivity(), ParseController.HttpMethod.POST, kvPairs, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
				@Override
				public void onSuccess(String str) {
					try {
						JSONObject res = new JSONObject(str);
						// A response with an "Offline" key is shown raw; otherwise its "Message"
						// is shown, and the fragment is popped after either one.
						if (res.has("Offline")) {
							displaySuccessAlert(str);
						} else {
							displaySuccessAlert(res.getString("Message"));
						}
						getFragmentManager().popBackStack();
					} catch (Exception je) {
						je.printStackTrace();
					}
				}

				@Override
				public void onFailed(String errormsg) {
					displayErrorAlert(errormsg);
				}
			});
		} catch (Exception je) {
			je.printStackTrace();
		}
	}
}// class SchoolGradingScale.
