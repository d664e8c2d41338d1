/*
 * Shows one voucher's details, read from the static hashMap, which must be filled before the
 * dialog is created. onCreateView shows the PDF receipt row when a receipt URL is present and
 * builds eight fixed heading/value rows. It then requests the expense lines for the voucher's bill
 * identifier. The reply is parsed into one map per line, with the amount converted through
 * SchoolCurrency when its symbol is known, and each line becomes a row in lvdetails. Tapping the
 * expense receipt ID dismisses the dialog and passes an ExpenseReportFragment to mCommitCallback.
 */
package com.telvavan.infoviewsims.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.financial.ExpenseReportFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherDetailsDialog extends BaseDialogFragment {

    /**
     * Static, so it is shared by every instance and outlives the dialog; every field the dialog
     * shows or sends is read from here, including the exchange-rate keys copied into each line
     * item.
     */
    public static HashMap<String, String> hashMap;
    /**
     * Grouped digits with exactly two decimals, e.g. 1234.5 becomes "1,234.50" in a locale that
     * groups with commas and uses a dot for decimals.
     */
    DecimalFormat formatter = new DecimalFormat("###,###,###,##0.00");
    UserPreference pref;
    private LinearLayout llPdf;
    private ProgressBar progressBar;
    private LinearLayout listView;

    public static VoucherDetailsDialog newInstance() {
        VoucherDetailsDialog f = new VoucherDetailsDialog();
        // Theme 0 keeps the default dialog theme; only the title is dropped.
        f.setStyle(STYLE_NO_TITLE, 0);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Created before anything else because callWebService needs the school id from it.
        pref = new UserPreference(getActivity());
        View v = inflater.inflate(R.layout.voucher_details, container, false);

        TextView tvViewPdf = v.findViewById(R.id.tvlinkpdf);
        ImageView imgCopyPdf = v.findViewById(R.id.imgcopypdf);
        llPdf = v.findViewById(R.id.llpdf);

        progressBar = v.findViewById(R.id.pbar);
        listView = v.findViewById(R.id.lvdetails);

        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.head_bottom_blue_color), PorterDuff.Mode.MULTIPLY);
        // Read once here and captured by the view listener, while the copy listener reads the map
        // again at click time.
        final String strLinkPdf = hashMap.get("Bill_Payment_Receipt_S3_URL");
        // The row is made visible only when the URL has text; otherwise its visibility stays as
        // the layout sets it.
        if (getText(strLinkPdf).length() > 0 && strLinkPdf.length() != 0 && !strLinkPdf.equals("")) {
            llPdf.setVisibility(View.VISIBLE);
        }
        tvViewPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the URL to whatever app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strLinkPdf));
                startActivity(intent);
            }
        });

        imgCopyPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The copied link passes through Utils.getUrlForPrinting first, so it can differ
                // from the link that tvViewPdf opens.
                Utils.copyString(Utils.getUrlForPrinting(hashMap.get("Bill_Payment_Receipt_S3_URL")),getActivity());
                Utils.showToast(getActivity(), "Pdf Link Copied. \nOpen your browser and paste the link to view pdf and print");
            }
        });
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Static rows are filled at once from the map, while the line items arrive later from the
        // network call.
        initUI(v);
        callWebService();
        return v;
    }

    /**
     * Adds one heading/value row to llitemsrevenue for each index from 0 to 7, in the order of the
     * switch.
     */
    private void initUI(View v) {

        LinearLayout itemsParent = v.findViewById(R.id.llitemsrevenue);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < 8; i++) {
            View m_view = inflater.inflate(R.layout.rowrevenuedialog, itemsParent, false);
            TextView tv = m_view.findViewById(R.id.tvinfo);
            TextView tvHead = m_view.findViewById(R.id.tv1);

            switch (i) {
                case 0:
                    String voucherId = getTextDesk(hashMap.get("Voucher_Ledger_Identifier"));
                    tvHead.setText("Voucher ID");
                    tv.setText(voucherId);
                    break;
                case 1:
                    tvHead.setText(getString(R.string.description));
                    tv.setText(getTextDesk(hashMap.get("Transaction_Description")));
                    break;
                case 2:
                    String amount = "";
                    String str = hashMap.get("Amount");
                    // An empty Amount leaves the value blank instead of parsing; "1500" shows as
                    // "1,500.00".
                    if (str.length() > 0) {
                        amount = formatter.format(new Double(str));
                    }
                    tvHead.setText("Voucher Amount");
                    tv.setText(amount);
                    break;
                case 3:
                    tvHead.setText("Voucher Status");
                    tv.setText(getTextDesk(hashMap.get("Voucher_Status")));
                    break;
                case 4:
                    // For any status other than approved, the row is still added but keeps the
                    // layout's own heading and value text.
                    if (hashMap.get("Voucher_Status").equalsIgnoreCase("approved")) {
                        String name = String.format("%s %s", getTextDesk(hashMap.get("First_Name")), getTextDesk(hashMap.get("Last_Name")));
                        tvHead.setText("Approved By");
                        tv.setText(name);
                    }
                    break;
                case 5:
                    tvHead.setText("Expense Receipt ID");
                    // Underline and blue color mark this value as the one clickable row.
                    tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    tv.setText(getTextDesk(hashMap.get("Expense_Bill_Identifier")));
                    tv.setTextColor(Color.BLUE);
                    tv.setClickable(true);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            // The identifier is passed raw, not through getTextDesk, so the report
                            // gets the map's value even when the row shows "-".
                            bundle.putString("Expense_Bill_Identifier", hashMap.get("Expense_Bill_Identifier"));
                            Fragment fragment = new ExpenseReportFragment();
                            fragment.setArguments(bundle);
                            // The dialog is dismissed before the report fragment is committed
                            // through the callback from the base class.
                            dismiss();
                            mCommitCallback.onFragmentCommit(fragment, true);
                        }
                    });
                    break;
                case 6:
                    // Unlike the Amount row, this value goes through convertNullToZero before
                    // Double.valueOf parses it.
                    String used = formatter.format(Double.valueOf(convertNullToZero(hashMap.get("Expense_Bill_Amount"))));
                    tvHead.setText("Expense Bill Amount");
                    tv.setText(used);
                    break;
                case 7:
                    tvHead.setText("Expense Bill Status");
                    tv.setText(getTextDesk(hashMap.get("Bill_Status")));
                    break;
            }
            itemsParent.addView(m_view);
        }

        View mBtnOk = v.findViewById(R.id.btnok);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
    }

    private void callWebService() {
        Map<String, String> params = new HashMap<>();
        // The voucher's Expense_Bill_Identifier is sent as gl_id together with the stored school
        // id.
        params.put("url", Constant.URL + "school/expenses" + "?school_id=" + pref.getSchoolId() + "&gl_id=" + hashMap.get("Expense_Bill_Identifier"));
        progressBar.setVisibility(View.VISIBLE);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String data) {
                // The reply can arrive after the dialog is dismissed; isAdded stops it from
                // touching views or resources of a detached fragment.
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    chkResponse(data);
                }
            }

            @Override
            public void onFailed(String data) {
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    displayErrorAlert(data);
                }
            }
        });
    }

    /**
     * Turns the JSON array reply into one map per expense line, then always renders whatever was
     * collected.
     */
    private void chkResponse(String data) {
        List<HashMap<String, String>> listItems = new ArrayList<>();
        SchoolCurrency schoolCurrency = new SchoolCurrency();
        List<String> listKeys = new ArrayList<>();
        // keys whose values are converted to the item's currency
        listKeys.add("GL_Item_Amount");

        // A parse error or a missing key ends the loop, and the finally block still shows the
        // lines built so far; if the third object lacks GL_Item_Name, only the first two rows
        // appear.
        try {
            JSONArray jArray = new JSONArray(data);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);
                HashMap<String, String> hmItems = new HashMap<>();
                hmItems.put("GL_Item_Name", jObj.getString("GL_Item_Name"));
                hmItems.put("GL_Item_Amount", jObj.getString("GL_Item_Amount"));
                hmItems.put("GL_Item_Identifier", jObj.getString("GL_Item_Identifier"));
                hmItems.put("Bill_Line_Item_Status", jObj.getString("Bill_Line_Item_Status"));
                hmItems.put("GL_Account_Type_Identifier", jObj.getString("GL_Account_Type_Identifier"));
                hmItems.put("Currency_Short_Symbol", jObj.getString("Currency_Short_Symbol"));
                // The voucher's base and three foreign currency ids and rates are copied into each
                // line, so the map given to changeItemCurrency carries them with the line's
                // amount.
                hmItems.put("Base_Currency_Identifier", hashMap.get("Base_Currency_Identifier"));
                hmItems.put("Base_Currency_Exchange_Rate", hashMap.get("Base_Currency_Exchange_Rate"));
                hmItems.put("Foreign_Currency_Identifier_1", hashMap.get("Foreign_Currency_Identifier_1"));
                hmItems.put("Foreign_Currency_Identifier_1_Exchange_Rate", hashMap.get("Foreign_Currency_Identifier_1_Exchange_Rate"));
                hmItems.put("Foreign_Currency_Identifier_2", hashMap.get("Foreign_Currency_Identifier_2"));
                hmItems.put("Foreign_Currency_Identifier_2_Exchange_Rate", hashMap.get("Foreign_Currency_Identifier_2_Exchange_Rate"));
                hmItems.put("Foreign_Currency_Identifier_3", hashMap.get("Foreign_Currency_Identifier_3"));
                hmItems.put("Foreign_Currency_Identifier_3_Exchange_Rate", hashMap.get("Foreign_Currency_Identifier_3_Exchange_Rate"));

                // The currency id is taken from the same index as the line's short symbol in
                // listShortCurrency. A symbol not in the school's list is not converted, so the
                // line keeps the amount as sent.
                if (SchoolCurrency.listShortCurrency.contains(jObj.getString("Currency_Short_Symbol")))
                    schoolCurrency.changeItemCurrency(hmItems, listKeys,
                            SchoolCurrency.listCurrencyID.get(SchoolCurrency.listShortCurrency.indexOf(jObj.getString("Currency_Short_Symbol"))));

                listItems.add(hmItems);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so the list is redrawn, possibly empty, and never left
            // showing stale rows.
            setBillDetails(listItems);
        }
    }

    private void setBillDetails(List<HashMap<String, String>> listitems) {

        // Clears earlier rows so a repeated call does not duplicate lines; an empty list leaves
        // the container empty.
        listView.removeAllViews();
        if (listitems.size() > 0) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            for (int i = 0; i < listitems.size(); i++) {
                View mView = inflater.inflate(R.layout.rowvoucherdialog, listView, false);
                HashMap<String, String> hm = listitems.get(i);

                TextView tvaccount = mView.findViewById(R.id.tvaccount);
                TextView tvamount = mView.findViewById(R.id.tvamount);
                TextView tvstatus = mView.findViewById(R.id.tvstatus);

                String amount = hm.get("GL_Item_Amount");
                // A missing amount goes through convertNullToZero before parsing, and the
                // formatted result is what the row shows.
                amount = formatter.format(Double.valueOf(convertNullToZero(amount)));

                tvaccount.setText(getTextDesk(hm.get("GL_Item_Name")));
                tvamount.setText(getTextDesk(amount));
                tvstatus.setText(getTextDesk(hm.get("Bill_Line_Item_Status")));

                listView.addView(mView);
            }
        }
    }

    @Override
    protected String getTextDesk(String text) {
        if (text != null && !text.equalsIgnoreCase("null") && text.trim().length() != 0) {
            return text;
        } else
            return "-";
    }
}
