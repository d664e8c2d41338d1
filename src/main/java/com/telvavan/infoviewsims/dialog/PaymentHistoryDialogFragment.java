/*
 * Shows one recorded payment as a modal dialog built from the static hashMap, which the caller
 * must fill before the dialog is shown and which every listener and row reads. onCreateView sets
 * up the receipt PDF actions and the bank history link, then initUI adds thirteen label and value
 * rows in a fixed order, plus the OK and edit buttons. Each navigation action dismisses the dialog
 * and hands a new fragment to mCommitCallback, often passing the same shared map along, so keys
 * written here, such as Destination, Date and Currency_Short_Symbol, reach the next screen. Empty
 * or literal "null" values show as a dash.
 */
package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.BankAccountHistoryFragment;
import com.telvavan.infoviewsims.fragment.financial.InvoiceBillReportFragment;
import com.telvavan.infoviewsims.fragment.financial.ModifyPaidPaymentFragment;
import com.telvavan.infoviewsims.fragment.student.StudentProfileFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class PaymentHistoryDialogFragment extends BaseDialogFragment
{
    /**
     * Shared by all instances and set from outside; newInstance does not fill it, so it must
     * already hold the payment's keys when onCreateView runs.
     */
    public static HashMap<String, String> hashMap;
    /**
     * Always two decimals with grouping, e.g. 1234.5 becomes 1,234.50 and 0.5 becomes 0.50; the
     * separators follow the default locale.
     */
    DecimalFormat formatter=new DecimalFormat("###,###,###,##0.00");
    UserPreference pref;
    /**
     * Builds the dialog with no title bar; the payment data arrives only through the static
     * hashMap, not through arguments.
     */
    public static PaymentHistoryDialogFragment newInstance()
    {
    	PaymentHistoryDialogFragment frag = new PaymentHistoryDialogFragment();
	    frag.setStyle(STYLE_NO_TITLE, 0);
	    return frag;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        pref= new UserPreference(getActivity());
        View view = inflater.inflate(R.layout.paymenthistorydetails, container, false);
        TextView tvlinkpdf=view.findViewById(R.id.tvlinkpdf);
        TextView tvpreviewpdf=view.findViewById(R.id.tvpreviewlink);
        ImageView imgcopy=view.findViewById(R.id.imgcopypdf);
        LinearLayout llpdf=view.findViewById(R.id.llpdf);
        TextView tvlinkhistory = view.findViewById(R.id.tvlinkhistory);
        // The receipt URL drives the open, copy and preview actions below; the PDF row and the
        // preview link keep their layout visibility unless the URL is non-empty.
        String  strLinkPdf = hashMap.get("Bill_Payment_Receipt_S3_URL");
        if(strLinkPdf.length()!=0 && !strLinkPdf.equals(""))
        {
            llpdf.setVisibility(View.VISIBLE);
            tvpreviewpdf.setVisibility(View.VISIBLE);
        }
        tvlinkhistory.setVisibility(View.VISIBLE);
        tvlinkhistory.setPaintFlags(tvlinkhistory.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
        tvlinkhistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before navigating, the shared map gets a Destination key and a Date key, and
                // that map is what BankAccountHistoryFragment receives.
                dismiss();
                hashMap.put("Destination","BankAccountHistoryFragment");
                String strRevDate = hashMap.get("Created_Datetime");
                SimpleDateFormat sdf_from = new SimpleDateFormat("yyyy-MM-dd");
              // Normalises the creation time to yyyy-MM-dd; if conversion or parsing throws, the
              // raw Created_Datetime string is stored as Date instead.
              try
              {
                  Date dateRev = sdf_from.parse(Utils.getDateForAPP(strRevDate));
                  strRevDate = sdf_from.format(dateRev);
              }
              catch(Exception e){e.printStackTrace();}
              hashMap.put("Date",strRevDate);
                BankAccountHistoryFragment fragment = new BankAccountHistoryFragment();
                Bundle b= new Bundle();
              b.putSerializable("details",hashMap);
              fragment.setArguments(b);
              mCommitCallback.onFragmentCommit(fragment,true);
            }
        });
        tvlinkpdf.setOnClickListener(v -> {
            // Opens the URL as stored, with whatever app handles ACTION_VIEW for it.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strLinkPdf));
            startActivity(i);
        });
        imgcopy.setOnClickListener(v -> {
            // The copied text is the form returned by Utils.getUrlForPrinting, not the raw URL
            // that the open and preview actions use.
            String strUrl = Utils.getUrlForPrinting(strLinkPdf);
            Utils.copyString(strUrl,getActivity());
            Utils.showToast(getActivity(),"Pdf Link Copied. \nOpen your browser and paste the link to view pdf and print");
        });
        tvpreviewpdf.setOnClickListener(v -> {
            Utils.previewPdf(getActivity(),strLinkPdf);
        });
        // Window features must be requested before the dialog's content is set, which happens
        // after onCreateView returns, so this call has to come before then.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        initUI(view);
        return view;
    }

    /**
     * Adds one inflated row per value to llitemsrevenue; the loop index picks the case, so the
     * on-screen order follows case numbers 0 to 12.
     */
    private void initUI(View view) 
    {
        LinearLayout llItems=view.findViewById(R.id.llitemsrevenue);
        LayoutInflater vi =LayoutInflater.from(getActivity());
        // Must match the number of switch cases; a larger value adds rows left as the layout
        // defines them, a smaller one drops the last rows.
        int count=13;
        for (int i = 0; i < count; i++) 
        {
            View rowView= vi.inflate(R.layout.rowrevenuedialog,llItems,false);
            TextView tvInfo= rowView.findViewById(R.id.tvinfo);
            TextView tv1= rowView.findViewById(R.id.tv1);
            switch (i) 
			{
				case 0:
                    tv1.setTypeface(null, Typeface.BOLD);
                    tv1.setText(getString(R.string.name));
                    tvInfo.setPaintFlags(tvInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    tvInfo.setText(getTextDesk(hashMap.get("Name")));
                    tvInfo.setTextColor(Color.BLUE);
                    tvInfo.setClickable(true);
                    tvInfo.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Both the profile fetch and the later navigation are gated; without
                            // student-profile permission only the permission alert appears.
                            if (pref.getPERMISSION_STUDENTPROFILE())
                            {
                                // This local map shadows the static field, which is why the
                                // student id is read through the class name.
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("url", Constant.URL + "student/" + PaymentHistoryDialogFragment.hashMap.get("Student_Identifier") + "/profile");
                                new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
                                {
                                    @Override
                                    public void onSuccess(String result)
                                    {
                                        try
                                        {
                                            // The dialog closes as soon as a response arrives,
                                            // before the record permission check, so a denied user
                                            // sees the alert after the dialog is gone.
                                            dismiss();
                                            HashMap<String, String> hashMap = new HashMap<>();
                                            JSONObject jObj = new JSONObject(result);
                                            // Only the guardian id comes from the fetched profile;
                                            // the student id, classroom and name given to
                                            // MainActivity come from the payment map itself.
                                            hashMap.put("Legal_Guardian_Identifier", jObj.get("Legal_Guardian_Identifier").toString());
                                            hashMap.put("Classroom_Identifier", jObj.get("Classroom_Identifier").toString());
                                            ((MainActivity) getActivity()).Legal_GuardianIdentifier = hashMap.get("Legal_Guardian_Identifier");
                                            ((MainActivity) getActivity()).studentId = PaymentHistoryDialogFragment.hashMap.get("Student_Identifier");
                                            ((MainActivity) getActivity()).classId = PaymentHistoryDialogFragment.hashMap.get("Classroom_Identifier");
                                            ((MainActivity) getActivity()).studentName = PaymentHistoryDialogFragment.hashMap.get("Name");
                                            // A second permission decides whether the profile
                                            // screen opens once MainActivity holds the ids.
                                            if (pref.getPERMISSION_RECORDSTUDENTPROFILE())
                                            {
                                                StudentProfileFragment fragment = new StudentProfileFragment();
                                                mCommitCallback.onFragmentCommit(fragment, true);
                                            } else
                                                displayErrorAlert(getString(R.string.permissionmsg));
                                        } catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailed(String result)
                                    {
                                        displayErrorAlert(result);
                                    }
                                });
                            } else
                                displayErrorAlert(getString(R.string.permissionmsg));
                        }
                    });
					break;
				case 1:
					tv1.setText(getString(R.string.classroom));
					tvInfo.setText(getTextDesk(hashMap.get("Classroom_Name")));
					break;
				case 2:
					tv1.setText(getString(R.string.amount1));
					String amount="";
					// An empty Amount leaves amount empty, so the row reads the symbol followed by
					// a dash, e.g. "USD -"; otherwise "2500" shows as "USD 2,500.00".
					if(hashMap.get("Amount").length()>0)
						amount=formatter.format(new Double(hashMap.get("Amount")));
					tvInfo.setText(getTextDesk(hashMap.get("Currency_Short_Symbol"))+" "+getTextDesk(amount));
					// The short symbol is looked up by Currency_Identifier and written into the
					// shared map after the row text is set, so this row shows the incoming symbol
					// while the edit screen, which receives the map, gets the looked-up one.
					String currencyShort= SchoolCurrency.listShortCurrency.get(SchoolCurrency.listCurrencyID.indexOf(hashMap.get("Currency_Identifier")));
					hashMap.put("Currency_Short_Symbol", currencyShort);
					break;

				case 3:
					tv1.setText(R.string.payment_mode);
					tvInfo.setText(getTextDesk(hashMap.get("Payment_Mode")));
					break;

				case 4:
					tv1.setText(getString(R.string.bankaccountname));
					tvInfo.setText(getTextDesk(hashMap.get("Bank_Account_Name")));
					break;

				case 5:
					tv1.setText(getString(R.string.cheque_number));
					tvInfo.setText(getTextDesk(hashMap.get("Cheque_Number")));
					break;
				case 6:
					tv1.setText(getString(R.string.type));
					tvInfo.setText(getTextDesk(hashMap.get("Transaction_Type")));
					break;

				case 7:
					tv1.setText(getString(R.string.payer));
					tvInfo.setText(getTextDesk(hashMap.get("Payer_Payee")));
					break;
                    
				case 8:
					tv1.setText(getString(R.string.description));
					tvInfo.setText(getTextDesk(hashMap.get("Transaction_Description")));
					break;

				case 9:
					tv1.setText(getString(R.string.created_on));
					// Created_Datetime is reformatted for display by Utils before the dash
					// fallback is applied.
					tvInfo.setText(getTextDesk(Utils.getFormatDateAPP(hashMap.get("Created_Datetime"))) );
					break;

				case 10:
					tv1.setText(getString(R.string.collected_by));
					tvInfo.setText(getTextDesk(hashMap.get("Created_By")));
					break;

				case 11:
					tv1.setText(getString(R.string.receipt_id));
					tvInfo.setText(getTextDesk(hashMap.get("General_Ledger_Identifier")));
					break;

				case 12:
					tv1.setText(getString(R.string.bill));
					tvInfo.setPaintFlags(tvInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					// Related_Transaction_To is both the text shown here and the Id handed to the
					// bill report.
					tvInfo.setText(getTextDesk(hashMap.get("Related_Transaction_To")));
					tvInfo.setTextColor(Color.BLUE);
					tvInfo.setClickable(true);
					tvInfo.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Bundle b = new Bundle();
							b.putString("Id", hashMap.get("Related_Transaction_To"));
							Fragment fragment= new InvoiceBillReportFragment();
							fragment.setArguments(b);
							dismiss();
							mCommitCallback.onFragmentCommit(fragment, true);
						}
					});
					break;
			}
        	llItems.addView(rowView);
        }
        Button btnOk= view.findViewById(R.id.btnok);
        btnOk.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	dismiss();
            	// Reports request code 12 with RESULT_OK to the target fragment, so the caller
            	// must have set a target before showing the dialog.
            	getTargetFragment().onActivityResult(12, Activity.RESULT_OK, null);
            }
        });
        Button btnEditPayment= view.findViewById(R.id.btneditpayment);
        btnEditPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            dismiss();
            Bundle mBundle =new Bundle();
                // The edit screen receives the shared map, including the Currency_Short_Symbol
                // written by row 2.
                mBundle.putSerializable("map", hashMap );
                ModifyPaidPaymentFragment fragment = ModifyPaidPaymentFragment.newInstance(mBundle);
                mCommitCallback.onFragmentCommit(fragment, true);
            }
        });
        
    }


    @Override
    protected String getTextDesk(String s)
    {
        // Maps null, the text "null" in any letter case, and blank strings such as "  " to a dash;
        // anything else is returned unchanged, surrounding spaces included.
        if (s == null || s.equalsIgnoreCase("null") || s.trim().length() == 0)
            return "-";
        else
            return s;
    }
}
