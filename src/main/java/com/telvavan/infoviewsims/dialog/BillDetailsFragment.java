/*
 * Shows one bill as a dialog, from the serialized "map" and the "type" string that the caller puts
 * in the arguments, and offers actions that lead to other screens. onCreateView reads the map,
 * fills the header texts and sets each button's action from Bill_Status, type and whether the
 * arguments hold a "from" key. onActivityCreated then asks the server for the bill's line items.
 * chkResponse turns them into row maps and copy-item maps, and setBillDetails inflates one row for
 * each. Every navigation action dismisses the dialog, removes any fragment tagged "dialog" and
 * opens the next screen through MainActivity's fragment manager, passing hashMap along.
 */
package com.telvavan.infoviewsims.dialog;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.CreateSelectiveBill;
import com.telvavan.infoviewsims.fragment.financial.EditBillFragment;
import com.telvavan.infoviewsims.fragment.financial.PayBillViaUIFragment;
import com.telvavan.infoviewsims.fragment.financial.PaymentHistoryForPaidUserFragment;
import com.telvavan.infoviewsims.fragment.student.StudentProfileFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BillDetailsFragment : Provides bill details for the given bill and actions such as pay/not paid
 * It Has Student Name, Pdf link if available,amount, description, received status and Two Buttons
 * For click action which are Pay and Update.Update action is for updating the bill item charges.
 *
 */
public class BillDetailsFragment extends BaseDialogFragment {

    /**
     * The bill as received in the arguments. Its Currency_Short_Symbol entry is replaced in
     * onCreateView, and the same map object is then given to every screen this dialog opens.
     */
    private HashMap<String, String> hashMap;
    /**
     * A plain LinearLayout, not a ListView, that setBillDetails fills with one inflated row for
     * each line item.
     */
    private LinearLayout listView;

    private UserPreference pref;
    private ProgressBar progressBar;
    private ImageView imgCopyPdf;
    private TextView tvGId;
    private TextView tvCreatedBy;
    private TextView tvOriginalAmount;

    private LinearLayout llPdf;
    private TextView tvLinkPdf;
    private TextView tvName;
    private TextView tvClassRoom;
    private TextView tvStatus;
    private TextView tvAmount;
    private TextView tvPaid;
    private TextView tvDueDate;
    private TextView tvDesc;
    /**
     * Read from the map in onCreateView and used later as the GL_id query value in callWebService,
     * so it must be set before that call.
     */
    private String generalLedgerIdentifier;
    /**
     * Keeps the symbol the bill arrived with, before the map entry is overwritten. It labels the
     * amounts here and picks the target currency in chkResponse.
     */
    private String strSymbol;


    private Button btnPaybill;
    private Button btnCancel;
    private Button btnEdit;
    /**
     * Compared case-insensitively with "delete bills" and forwarded unchanged to the pay and edit
     * screens. It must not be null, because equalsIgnoreCase is called on it.
     */
    private String type;
    /**
     * Set to true only when the arguments contain "from". It then decides whether a paid bill's
     * Update button gets disabled.
     */
    private boolean isFrom = false;
    /**
     * Filled by chkResponse after the line-item request returns, so it stays empty until then. The
     * list object itself is handed to CreateSelectiveBill.
     */
    private ArrayList<HashMap<String, String>> listOfCopyItems = new ArrayList<>();
    /**
     * Due date and description saved for the copy-bill action, which sets them on
     * CreateSelectiveBill together with the items.
     */
    private String strBillDate;
    private String strBillDesc;

    /**
     * newInstance : Provides newInstance object for this class.
     *
     * @return : BillDetailsFragment
     */
    public static BillDetailsFragment newInstance() {
        // Creates the dialog without a title bar. The caller still has to set arguments holding
        // "map" and "type" before showing it, because onCreateView reads them with no defaults.
        BillDetailsFragment billDetailsFragment = new BillDetailsFragment();
        billDetailsFragment.setStyle(STYLE_NO_TITLE, 0);
        return billDetailsFragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request starts here rather than in onCreateView, because it needs
        // generalLedgerIdentifier and progressBar, which onCreateView assigns first.
        callWebService();
    }

    /**
     * onCreateView : Initialize and provide function for all views.
     *
     * @param inflater           : inflater
     * @param container          : container
     * @param savedInstanceState : bundle
     * @return : View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.billdetailsfragment, container,
                false);
        pref = new UserPreference(getActivity());
        tvGId = (TextView) view.findViewById(R.id.tvGlId);
        tvName = (TextView) view.findViewById(R.id.tvname);
        tvClassRoom = (TextView) view.findViewById(R.id.tvclassroom);
        tvDueDate = (TextView) view.findViewById(R.id.tvduedate);
        tvStatus = (TextView) view.findViewById(R.id.tvstatus);
        tvPaid = (TextView) view.findViewById(R.id.tvpaid);
        tvViewPaymentHistory = (TextView) view.findViewById(R.id.tvviewpaymenthistory);
        tvLinkPdf = (TextView) view.findViewById(R.id.tvlinkpdf);
        tvCreatedBy = (TextView) view.findViewById(R.id.tvcreatedby);
        tvAmount = (TextView) view.findViewById(R.id.tvamount);
        tvOriginalAmount = (TextView) view.findViewById(R.id.tvoriginbill);
        tvDesc = (TextView) view.findViewById(R.id.tvdesc);
        btnPaybill = (Button) view.findViewById(R.id.btnpaybill);
        btnCancel = (Button) view.findViewById(R.id.btncancel);
        btnEdit = (Button) view.findViewById(R.id.btneditbill);
        llPdf = (LinearLayout) view.findViewById(R.id.llpdf);
        imgCopyPdf = (ImageView) view.findViewById(R.id.imgcopypdf);
        progressBar = (ProgressBar) view.findViewById(R.id.pbar);
        listView = (LinearLayout) view.findViewById(R.id.lvdetails);
        // Tints the indeterminate spinner with the blue header colour using MULTIPLY blending.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.head_bottom_blue_color),
                PorterDuff.Mode.MULTIPLY);
        Bundle bundle = getArguments();
        // Unchecked cast; the caller must have stored a HashMap of strings under "map".
        hashMap = (HashMap<String, String>) bundle.getSerializable("map");
        type = bundle.getString("type");
        if (hashMap == null) {
            dismiss();
        }
        generalLedgerIdentifier = hashMap.get("General_Ledger_Identifier");
        final String strName = hashMap.get("Name");
        String strAmount = hashMap.get("Amount");
        String strOriginalAmount = hashMap.get("Original_Amount");
        String strStatus = hashMap.get("Bill_Status");
        String strDesc = hashMap.get("Transaction_Description");
        String strDateDue = hashMap.get("Due_Date");
        strSymbol = hashMap.get("Currency_Short_Symbol");
        String strcreatedBy = hashMap.get("Created_By");
        strBillDate = strDateDue;
        strBillDesc = strDesc;
        // SchoolCurrency.listCurrencyID and listShortCurrency are used as parallel lists. If
        // Currency_Identifier is found at index 2, oriSym is listShortCurrency.get(2); an index of
        // -1 falls back to strSymbol.
        int indexOfType = SchoolCurrency.listCurrencyID.indexOf(hashMap.get("Currency_Identifier"));
        String oriSym = indexOfType >= 0 ? SchoolCurrency.listShortCurrency.get(indexOfType) : strSymbol;
        Log.w("oriSym", oriSym);
        // The bill's Currency_Short_Symbol is overwritten here with the symbol listed for its
        // Currency_Identifier; a bill whose currency is not in the school's list keeps its own.
        // strSymbol was read before this, so the amounts on this screen use the incoming symbol,
        // while chkResponse and every screen that receives hashMap see the looked-up one.
        hashMap.put("Currency_Short_Symbol", oriSym);

        // Missing values show as "-" through getTextDesk. The name is underlined because it is
        // tappable and opens the student profile.
        tvClassRoom.setText(getString(R.string.classroom) + ": "
                + getTextDesk(hashMap.get("Classroom_Name")));
        tvName.setPaintFlags(tvName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvName.setText(strName);
        tvDueDate.setText(getString(R.string.duedate) + ": "
                + Utils.getFormatDateAPP(strDateDue));
        tvGId.setText(getString(R.string.general_ledger_id)
                + ": " + generalLedgerIdentifier);
        tvStatus.setText(getString(R.string.status) + ": " + strStatus);
        tvDesc.setText(getString(R.string.description) + ": " + getTextDesk(strDesc));
        tvCreatedBy.setText(getString(R.string.created_by) + ": " + getTextDesk(strcreatedBy));

        // The original amount is shown only when getTextDesk does not reduce it to "-", that is,
        // when it is not null, not "null" in any case and not blank. Otherwise the view keeps its
        // visibility from the layout.
        if (!"-".equals(getTextDesk(strOriginalAmount))) {
            tvOriginalAmount.setVisibility(View.VISIBLE);
            double value = Double.valueOf(convertNullToZero(strOriginalAmount));
            tvOriginalAmount.setText(getString(R.string.original_amout) + ": " + strSymbol + " " + Utils.dFormatter.format(value));
        }
        final String strLinkPdf = hashMap.get("Bill_Payment_Receipt_S3_URL");
        // The PDF row is made visible only for a non-empty receipt URL. A missing key would give
        // null here and fail on length().
        if (strLinkPdf.length() != 0 && !strLinkPdf.equals("")) {
            llPdf.setVisibility(View.VISIBLE);
        }
        tvLinkPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the raw receipt URL with ACTION_VIEW, which lets the system pick an app
                // such as a browser. The copy icon instead copies the URL after
                // Utils.getUrlForPrinting has processed it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strLinkPdf)
                );
                startActivity(intent);
            }
        });
        imgCopyPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = Utils.getUrlForPrinting(hashMap.get("Bill_Payment_Receipt_S3_URL"));
                Utils.copyString(url, getActivity());
                Utils.showToast(getActivity(), "Pdf Link Copied. \nOpen your browser and paste the link to view pdf and print");

            }
        });
        // The payment-history link appears for every status except "unpaid", compared
        // case-insensitively, so "paid" and any other value show it too.
        if (!strStatus.equalsIgnoreCase("unpaid")) {
            tvViewPaymentHistory.setVisibility(View.VISIBLE);
            tvViewPaymentHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    paymentHistory();
                }
            });
        }

        Log.d("strOriginal_Amount", "" + strOriginalAmount);

        // Paid and remaining amounts are filled only when both Amount and Original_Amount are
        // present, non-blank and not "null". Otherwise these views keep their layout text.
        if (strAmount != null && !strAmount.equalsIgnoreCase("null")) {
            if (strAmount.trim().length() > 0) {
                if (strOriginalAmount != null
                        && !strOriginalAmount.equalsIgnoreCase("null")) {
                    if (strOriginalAmount.trim().length() > 0) {
                        double owedAmount = Double.parseDouble(strAmount);
                        double Original_Amount = Double
                                .parseDouble(strOriginalAmount);
                        // The paid part is worked out as original minus owed. For example,
                        // Original_Amount "1500.5" and Amount "400" give paid 1100.5, shown as
                        // "1,100.5", and remaining "400".
                        double paid = Original_Amount - owedAmount;
                        // A US-locale number format, so grouping uses commas and the decimal point
                        // is a dot whatever the device locale is. It keeps at most three fraction
                        // digits.
                        NumberFormat formatter = NumberFormat
                                .getNumberInstance(Locale.US);

                        String strAmountPaid = formatter.format(paid);
                        String strAmountRemaining = formatter
                                .format(owedAmount);

                        tvPaid.setText(getString(R.string.amount_paid)
                                + ": " + strSymbol + " "
                                + strAmountPaid);
                        tvAmount.setText(getString(R.string.amount_remaining)
                                + ": "
                                + strSymbol + " "
                                + strAmountRemaining);

                    }
                }
            }
        }

        // Chooses one of three button setups. Paid bills get Close and Update (payment details).
        // Other bills of type "delete bills" get only Close. All other bills get Pay and Update
        // (bill details).
        if (strStatus.equalsIgnoreCase("paid")) {
            btnPaybill.setText(getString(R.string.close));
            btnPaybill.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dismiss();
                }
            });
            btnCancel.setText(getString(R.string.update));
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Updating a paid bill needs the update-payment-details permission. Without it
                    // an alert is shown and the dialog stays open.
                    if (pref.getPERMISSION_UPDATEPAYMENTDETAILS()) {
                        // The dialog is dismissed first, and any other fragment tagged "dialog" is
                        // removed in the same transaction, so only the new screen remains.
                        dismiss();
                        FragmentTransaction ft = ((MainActivity) getActivity())
                                .getSupportFragmentManager()
                                .beginTransaction();
                        Fragment dialog = ((MainActivity) getActivity())
                                .getSupportFragmentManager().findFragmentByTag(
                                        "dialog");
                        if (dialog != null) {
                            ft.remove(dialog);
                        }
                        ft.addToBackStack(null);
                        StudentFinancialHistoryFragment newFragment = StudentFinancialHistoryFragment
                                .newInstance();
                        Bundle b = new Bundle();
                        b.putSerializable("map", hashMap);
                        b.putString("type", String.valueOf(type));
                        newFragment.setArguments(b);
                        // The financial history is shown as a dialog. show(ft, tag) commits the
                        // transaction itself, so there is no separate commit call.
                        newFragment.show(ft, "bill details");
                    } else {
                        Utils.showAlert(
                                getActivity(),
                                getString(R.string.permission),
                                getString(R.string.permissionmsg));
                    }
                }
            });

        } else {
            if (type.equalsIgnoreCase("delete bills")) {
                btnPaybill.setText(getString(R.string.close));
                btnPaybill
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                dismiss();
                            }
                        });
                // A bill listed for deletion cannot be paid or updated from here; only Close
                // remains.
                btnCancel.setVisibility(View.GONE);
            } else {
                btnPaybill
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                payBill();
                            }
                        });

                btnCancel.setText(getString(R.string.update));
                btnCancel
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                // Editing an unpaid bill needs the update-bill-details permission.
                                // This is a different check from the one used for paid bills and
                                // by btnEdit.
                                if (pref.getPERMISSION_UPDATEBILLDETAILS()) {
                                    dismiss();
                                    FragmentTransaction ft = ((MainActivity) getActivity())
                                            .getSupportFragmentManager()
                                            .beginTransaction();
                                    Fragment dialog = ((MainActivity) getActivity())
                                            .getSupportFragmentManager()
                                            .findFragmentByTag("dialog");
                                    if (dialog != null) {
                                        ft.remove(dialog);
                                    }
                                    ft.addToBackStack(null);

                                    Bundle b = new Bundle();
                                    b.putSerializable("map", hashMap);
                                    b.putString("type", type);
                                    Fragment editBillFragment = EditBillFragment.newInstance(b);
                                    editBillFragment.setArguments(b);
                                    // The edit screen replaces the main container under the tag
                                    // "PayBillUIFragment", the same tag payBill uses, so either
                                    // screen can be looked up by that tag.
                                    ft.replace(R.id.container, editBillFragment, "PayBillUIFragment");
                                    ft.commit();
                                } else {
                                    Utils.showAlert(
                                            getActivity(),
                                            getString(R.string.permission),
                                            getString(R.string.permissionmsg));
                                }
                            }
                        });
            }

        }
        // The "from" mode runs after the status branch and overrides it. Cancel is hidden, the
        // main button becomes OK and its listener replaces any set above, and Edit is shown.
        if (bundle.containsKey("from")) {
            isFrom = true;
            view.findViewById(R.id.btncancel).setVisibility(View.GONE);
            btnPaybill.setText(getString(R.string.ok));
            btnEdit.setVisibility(View.VISIBLE);

            btnPaybill.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dismiss();
                }
            });

            // In "from" mode the Amount text is shown as received, with no currency symbol and no
            // number formatting, and the paid line is hidden.
            if (strAmount != null
                    && !strAmount.equalsIgnoreCase("null")) {
                if (strAmount.trim().length() > 0) {
                    tvPaid.setVisibility(View.GONE);
                    tvAmount.setText(getString(R.string.amount1) + ": "
                            + strAmount);
                }
            }
        }
        // Outside "from" mode a paid bill's Update button stays visible but is disabled.
        if (!isFrom) {
            if (strStatus.equalsIgnoreCase("paid"))
                btnCancel.setEnabled(false);
        }

        view.findViewById(R.id.imageView).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        // Copying the bill needs the copy-bill permission and at least one loaded line item.
        // Tapping before the item request returns, or after it returned none, only shows the
        // no_billassign toast.
        view.findViewById(R.id.btnassignbill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pref.getPERMISSION_COPYBILL()) {
                    if (listOfCopyItems.size() > 0) {
                        dismiss();
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                        if (dialog != null) {
                            ft.remove(dialog);
                        }
                        ft.addToBackStack(null);
                        CreateSelectiveBill createSelectiveBill = new CreateSelectiveBill();
                        // The data goes to CreateSelectiveBill through static fields, not
                        // arguments. They are set before commit so the new fragment sees them when
                        // it is created.
                        CreateSelectiveBill.listOfCopyBills = listOfCopyItems;
                        CreateSelectiveBill.strBillDate = strBillDate;
                        CreateSelectiveBill.strBillDesc = strBillDesc;
                        ft.replace(R.id.container, createSelectiveBill, "CreateSelectiveBill");
                        ft.commit();

                    } else {
                        Utils.showToast(getActivity(), getString(R.string.no_billassign));
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }


            }
        });

        // Edit is visible only in "from" mode. It opens the same edit screen as the unpaid Update
        // button, but it is gated by the update-payment-details permission.
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getPERMISSION_UPDATEPAYMENTDETAILS()) {
                    dismiss();
                    FragmentTransaction ft = ((MainActivity) getActivity())
                            .getSupportFragmentManager()
                            .beginTransaction();
                    Fragment dialog = ((MainActivity) getActivity())
                            .getSupportFragmentManager().findFragmentByTag(
                                    "dialog");
                    if (dialog != null) {
                        ft.remove(dialog);
                    }
                    ft.addToBackStack(null);

                    Bundle b = new Bundle();
                    b.putSerializable("map", hashMap);
                    b.putString("type", type);
                    Fragment editBillFragment = EditBillFragment.newInstance(b);
                    editBillFragment.setArguments(b);
                    ft.replace(R.id.container, editBillFragment, "PayBillUIFragment");
                    ft.commit();
                } else {
                    Utils.showAlert(
                            getActivity(),
                            getString(R.string.permission),
                            getString(R.string.permissionmsg));
                }
            }
        });

        // Tapping the name first fetches the student's profile to get the legal guardian's
        // identifier. It then sets student, guardian, class and name on MainActivity before
        // opening the profile screen.
        tvName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Two permissions are checked: STUDENTPROFILE before the request is sent, and
                // RECORDSTUDENTPROFILE before the profile fragment is opened.
                if (pref.getPERMISSION_STUDENTPROFILE()) {
                    HashMap<String, String> requestMap = new HashMap<String, String>();
                    requestMap.put(
                            "url",
                            Constant.URL
                                    + "student/"
                                    + hashMap.get("Student_Identifier")
                                    + "/profile");
                    new ParseController(getActivity(),
                            ParseController.HttpMethod.GET, requestMap, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String response) {

                            try {
                                // The dialog is dismissed before the profile is parsed. If parsing
                                // fails, for example because Legal_Guardian_Identifier is absent
                                // and JSONObject.get throws, the dialog is already gone and the
                                // error is shown in an alert.
                                dismiss();
                                JSONObject json_data = new JSONObject(response);
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("Legal_Guardian_Identifier",
                                        json_data
                                                .get("Legal_Guardian_Identifier")
                                                .toString());
                                ((MainActivity) getActivity()).Legal_GuardianIdentifier = map
                                        .get("Legal_Guardian_Identifier");
                                ((MainActivity) getActivity()).studentId = hashMap
                                        .get("Student_Identifier");
                                ((MainActivity) getActivity()).classId = hashMap
                                        .get("Classroom_Identifier");
                                ((MainActivity) getActivity()).studentName = hashMap
                                        .get("Name");

                                if (pref.getPERMISSION_RECORDSTUDENTPROFILE()) {
                                    Fragment mFragment1 = null;
                                    mFragment1 = new StudentProfileFragment();
                                    // The profile fragment is opened through the inherited
                                    // mCommitCallback, not through a transaction built here.
                                    mCommitCallback.onFragmentCommit(mFragment1, true);
                                } else {
                                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                displayErrorAlert(String.valueOf(e.getMessage()));
                            }
                        }

                        @Override
                        public void onFailed(String reason) {
                            displayErrorAlert(reason);
                        }
                    });
                } else {
                    Utils.showAlert(getActivity(), "Note", getString(R.string.permissionmsg));
                }
            }
        });

        return view;
    }

    /**
     * Declared here but assigned in onCreateView with the other views. It is made visible only for
     * bills whose status is not "unpaid".
     */
    private TextView tvViewPaymentHistory;

    /**
     * callWebService : request service for payment items received for
     * generalLedgerIdentifier.
     */
    private void callWebService() {
        // The ledger identifier is added to the query string as it is, without URL encoding.
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("url", Constant.URL + "transaction/general_ledger_line_items?GL_id=" + generalLedgerIdentifier);
        progressBar.setVisibility(View.VISIBLE);
        new ParseController(getActivity(),
                ParseController.HttpMethod.GET, requestMap, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String response) {
                // The response can arrive after the dialog has been dismissed. The isAdded check
                // keeps a detached fragment from touching its views or calling getString, which
                // throws when the fragment is not attached.
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    chkResponse(response);
                }
            }

            @Override
            public void onFailed(String reason) {
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    displayErrorAlert(reason);
                }
            }
        });
    }

    /**
     * chkResponse : parse the response of given service response for charges.
     *
     * @param response : String data
     */
    private void chkResponse(String response) {
        // listData holds the maps for the rows on screen. listKeys names the only field,
        // GL_Item_Amount, that is handed over for currency change.
        List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
        SchoolCurrency schoolCurrency = new SchoolCurrency();
        List<String> listKeys = new ArrayList<>();
        listKeys.add("GL_Item_Amount");

        try {
            // Each element must have all five item fields. getString throws JSONException on a
            // missing key, which ends the loop, but the items parsed before it are still shown by
            // the finally block.
            JSONArray json = new JSONArray(response);
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                HashMap<String, String> mapCopyItem = new HashMap<String, String>();
                map.put("GL_Item_Name", jsonObject.getString("GL_Item_Name"));
                map.put("GL_Item_Amount",
                        jsonObject.getString("GL_Item_Amount"));
                map.put("GL_Item_Description",
                        jsonObject.getString("GL_Item_Description"));
                map.put("School_Invoice_Item_Identifier",
                        jsonObject.getString("School_Invoice_Item_Identifier"));
                map.put("Status", jsonObject.getString("Status"));
                // Each item map carries the bill's base and foreign currency identifiers and
                // exchange rates next to its own fields. This combined map is what
                // changeItemCurrency receives.
                map.put("Base_Currency_Identifier", hashMap.get("Base_Currency_Identifier"));
                map.put("Base_Currency_Exchange_Rate", hashMap.get("Base_Currency_Exchange_Rate"));
                map.put("Foreign_Currency_Identifier_1", hashMap.get("Foreign_Currency_Identifier_1"));
                map.put("Foreign_Currency_Identifier_1_Exchange_Rate", hashMap.get("Foreign_Currency_Identifier_1_Exchange_Rate"));
                map.put("Foreign_Currency_Identifier_2", hashMap.get("Foreign_Currency_Identifier_2"));
                map.put("Foreign_Currency_Identifier_2_Exchange_Rate", hashMap.get("Foreign_Currency_Identifier_2_Exchange_Rate"));
                map.put("Foreign_Currency_Identifier_3", hashMap.get("Foreign_Currency_Identifier_3"));
                map.put("Foreign_Currency_Identifier_3_Exchange_Rate", hashMap.get("Foreign_Currency_Identifier_3_Exchange_Rate"));
                map.put("Currency_Short_Symbol", hashMap.get("Currency_Short_Symbol"));
                Log.w("Currency_Short_Symbol", String.valueOf(hashMap.get("Currency_Short_Symbol")));

                // Only the keys in listKeys (just GL_Item_Amount) are passed for currency change.
                // Each item carries the bill's looked-up symbol from hashMap, while the target
                // identifier is the one listed for strSymbol, the symbol the bill arrived with. A
                // symbol not in the school's list is not converted, so the item keeps the amount
                // as sent.
                if (SchoolCurrency.listShortCurrency.contains(strSymbol))
                    schoolCurrency.changeItemCurrency(map, listKeys, SchoolCurrency.listCurrencyID.get(SchoolCurrency.listShortCurrency.indexOf(strSymbol)));

                listData.add(map);
                // The copy item takes GL_Item_Amount straight from the JSON, so it holds the
                // unconverted amount even when the displayed row was converted. "pos" is keyed by
                // the invoice item identifier as well.
                mapCopyItem.put("pos", jsonObject.getString("School_Invoice_Item_Identifier"));
                mapCopyItem.put("School_Invoice_Item_Identifier", jsonObject.getString("School_Invoice_Item_Identifier"));
                mapCopyItem.put("amount", jsonObject.getString("GL_Item_Amount"));
                mapCopyItem.put("details", jsonObject.getString("GL_Item_Description"));
                mapCopyItem.put("name", jsonObject.getString("GL_Item_Name"));
                // Each copy item starts unchecked, with empty original amount and details.
                mapCopyItem.put("ischecked", "false");
                mapCopyItem.put("original_amount", "");
                mapCopyItem.put("original_details", "");
                listOfCopyItems.add(mapCopyItem);
            }

        } catch (Exception e) {
            e.printStackTrace();
            displayErrorAlert(String.valueOf(e.getMessage()));
        } finally {

            // Runs whether parsing succeeded or failed, so the rows always show exactly what was
            // parsed, which may be nothing.
            setBillDetails(listData);
        }
    }

    /**
     * setBillDetails : set charges of this bill. it shows all charges
     *
     * @param listData : bills .
     */
    private void setBillDetails(List<HashMap<String, String>> listData) {
        // Clears old rows first, so calling this again replaces the list instead of adding to it.
        listView.removeAllViews();
        if (listData.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < listData.size(); i++) {
                View view = inflater.inflate(R.layout.rowbilldetails,
                        listView, false);
                HashMap<String, String> item = listData.get(i);
                TextView tvBillName = (TextView) view.findViewById(R.id.tvcharge);
                TextView tvBillAmount = (TextView) view.findViewById(R.id.tvamount);
                TextView tvBillDesc = (TextView) view.findViewById(R.id.tvnotes);
                TextView tvBillStatus = (TextView) view.findViewById(R.id.tvstatus);

                String strBillAmount = item.get("GL_Item_Amount");
                NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
                // Each item amount must parse as a double. It is formatted in US style, for
                // example "2500" becomes "2,500", and shown without a currency symbol.
                String billAmount = formatter.format(Double.parseDouble(strBillAmount));

                tvBillName.setText(getTextDesk(item.get("GL_Item_Name")));
                tvBillAmount.setText(getTextDesk(billAmount));
                tvBillDesc.setText(getTextDesk(item.get("GL_Item_Description")));
                tvBillStatus.setText(getTextDesk(item.get("Status")));
                listView.addView(view);
            }
        }
    }

    /**
     * paymentHistory : Makes transaction to Payment History screen for passing detail data.
     */
    private void paymentHistory() {
        // Opens the payment history with only the student, ledger and classroom identifiers as
        // strings, not the whole bill map, under the tag "PayHistoryFragment".
        dismiss();
        FragmentTransaction ft = ((MainActivity) getActivity())
                .getSupportFragmentManager().beginTransaction();
        Fragment dialog = ((MainActivity) getActivity())
                .getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialog != null) {
            ft.remove(dialog);
        }
        ft.addToBackStack(null);
        Bundle b = new Bundle();
        b.putString("studentid", hashMap.get("Student_Identifier"));
        b.putString("glid", hashMap.get("General_Ledger_Identifier"));
        b.putString("class_id", hashMap.get("Classroom_Identifier"));
        Fragment newFragment = PaymentHistoryForPaidUserFragment
                .newInstance(b);
        newFragment.setArguments(b);
        ft.replace(R.id.container, newFragment, "PayHistoryFragment");
        ft.commit();
    }


    /**
     * payBill : make transaction to Pay Bill screen for paying current bill
     */
    private void payBill() {
        // Opens the payment screen with the whole bill map, including the looked-up
        // Currency_Short_Symbol, and the type, replacing the main container.
        dismiss();
        FragmentTransaction ft = ((MainActivity) getActivity())
                .getSupportFragmentManager().beginTransaction();
        Fragment dialog = ((MainActivity) getActivity())
                .getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialog != null) {
            ft.remove(dialog);
        }
        ft.addToBackStack(null);
        Fragment newFragment = null;
        Bundle b = new Bundle();
        b.putSerializable("map", hashMap);
        b.putString("type", type);
        newFragment = PayBillViaUIFragment.newInstance(b);
        newFragment.setArguments(b);
        ft.replace(R.id.container, newFragment, "PayBillUIFragment");
        ft.commit();
    }

    /**
     * getTextDesk : Provides check condition for given string desk
     *
     * @param strDesk : String data
     * @return : String data
     */
    @Override
    protected String getTextDesk(String strDesk) {
        // Returns "-" for null, for the text "null" in any case, or for a blank string. Any other
        // value comes back unchanged and untrimmed, so "NULL" and "  " give "-" while " abc "
        // stays " abc ".
        return strDesk == null || strDesk.equalsIgnoreCase("null")
                || strDesk.trim().length() == 0 ? "-" : strDesk;
    }

}
