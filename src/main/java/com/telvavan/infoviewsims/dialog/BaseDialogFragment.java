package com.telvavan.infoviewsims.dialog;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.IOnFragmentCommit;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.List;

import org.json.JSONObject;

/**
 * Base of the app's dialogs. It gives them the helpers screens get from BaseFragment; the shared
 * ones run BaseFragment's code, so a dialog formats text, fills drop-downs and shows server
 * messages exactly as a screen does.
 */
public class BaseDialogFragment extends DialogFragment {

	/**
	 * The host activity, when it implements IOnFragmentCommit. A dialog opens a screen through it.
	 */
	protected IOnFragmentCommit mCommitCallback;

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);
		if (context instanceof IOnFragmentCommit) {

			mCommitCallback = (IOnFragmentCommit) context;
		}
	}

	/**
	 * Shows the title on the dialog's own title bar. Dialogs made with STYLE_NO_TITLE have none,
	 * so there it shows nothing.
	 */
	protected void setTitle(String title) {

		if (getDialog() != null) {

			getDialog().setTitle(title);
		}
	}

	/**
	 * Same as BaseFragment.getText: null, "null" and blank text become "".
	 */
	protected String getText(String string) {

		return BaseFragment.getText(string);
	}

	/**
	 * Same as BaseFragment.getTextDesk: trimmed text, or "-" for a missing value.
	 */
	protected String getTextDesk(String string) {

		return BaseFragment.getTextDesk(string);
	}

	/**
	 * Same as BaseFragment.convertNullToZerp: a number is returned unchanged, anything else is "0".
	 */
	protected String convertNullToZero(String string) {

		return BaseFragment.convertNullToZerp(string);
	}

	protected ArrayAdapter<String> spinnerAdap(String[] array) {

		return BaseFragment.spinnerAdap(getActivity(), array);
	}

	protected ArrayAdapter<String> spinnerAdap2(List<String> array) {

		return BaseFragment.spinnerAdap2(getActivity(), array);
	}

	protected void setDropdown(AutoCompleteTextView actv, ImageView dropdown_btn) {

		BaseFragment.setDropdown(actv, dropdown_btn);
	}

	protected void setDropdownFilter(AutoCompleteTextView actv, ImageView dropdown_btn, List<String> list) {

		BaseFragment.setDropdownFilter(getActivity(), actv, dropdown_btn, list);
	}

	protected void displaySuccessAlert(String message) {

		BaseFragment.displaySuccessAlert(getActivity(), message);
	}

	protected void displayErrorAlert(String message) {

		BaseFragment.displayErrorAlert(getActivity(), message);
	}

	protected JSONObject userActivityLog(int User_Identifier, String Client_Application_Module, String Client_Application_Feature) {

		return BaseFragment.userActivityLog(User_Identifier, Client_Application_Module, Client_Application_Feature);
	}

	protected String userActivityLogUrl(int User_Identifier, String Client_Application_Module, String Client_Application_Feature) {

		return BaseFragment.userActivityLogUrl(User_Identifier, Client_Application_Module, Client_Application_Feature);
	}

	/**
	 * A short buzz, used by the scanners when a scanned code matches a record. Needs the VIBRATE
	 * permission.
	 */
	protected void vibratePhone() {

		Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {

			vibrator.vibrate(200);
		}
	}

	/**
	 * Adds one "label: value" line (a rowrevenuedialog row) to a details dialog's list.
	 */
	protected void addDetailRow(LayoutInflater inflater, LinearLayout llItems, String label, String value) {

		View row = inflater.inflate(R.layout.rowrevenuedialog, llItems, false);
		((TextView) row.findViewById(R.id.tv1)).setText(label + ": ");
		((TextView) row.findViewById(R.id.tvinfo)).setText(value);
		llItems.addView(row);
	}

	/**
	 * Same as addDetailRow, but a blank or "null" value adds no line.
	 */
	protected void addFilledRow(LayoutInflater inflater, LinearLayout llItems, String label, String value) {

		if (getText(value).trim().length() == 0 || getText(value).trim().equalsIgnoreCase("null")) {
			return;
		}
		addDetailRow(inflater, llItems, label, value);
	}

	/**
	 * Shows the "View PDF" link (tvlinkpdf) of a detailsdialog layout when url is set; tapping it
	 * previews the file.
	 */
	protected void showPdfLink(View view, String url) {

		final String strUrl = getText(url).trim();
		if (strUrl.length() > 0 && !strUrl.equalsIgnoreCase("null")) {
			TextView tvLinkPdf = view.findViewById(R.id.tvlinkpdf);
			tvLinkPdf.setVisibility(View.VISIBLE);
			tvLinkPdf.setOnClickListener(v -> Utils.previewPdf(getActivity(), strUrl));
		}
	}
}
