/*
 * Records school revenue from a form with revenue type, branch, currency, organisation, payer,
 * dates, an optional receipt photo or drawn signature, and invoice line items whose amounts are
 * summed into totalAmount. Reference lists come from UserPreference caches or GET requests through
 * ParseController and feed AutoCompleteTextView dropdowns. Each dropdown list gets a hint row at
 * index 0, so a selection index of 0 means nothing chosen. On submit the form is validated and its
 * values are copied into globalBundle, then the user is asked whether payment was received. Yes
 * opens a payment dialog that POSTs to "revenue"; no POSTs an unpaid bill to "revenue_bill". After
 * either succeeds, resetUI clears the form.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.administration.SetupInvoiceItemBillFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SignatureView;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.ImageUtility;
import com.telvavan.infoviewsims.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every button and date icon is routed through onClick below, keyed on view id. A new clickable
 * control therefore needs both a setOnClickListener call in onCreateView and a matching case in
 * onClick.
 */
public class RecordRevenueFragment extends BaseFragment implements View.OnClickListener {
	private Button btnSignature, btnReceipt, btnAdd;
	private EditText edtNote, edtPayer, edtAmount, edtRevenueDate, edtRevenueDueDate;
	private ImageView imgRevenueDueDate, imgRevenueDate, imgView;
	ImageView imgBranch, imgCurrency, imgOrganisation, imgRevenueType;
	private AutoCompleteTextView spnRevenueType, spnCurrency, spnBranch, spnOrganisation;
	/**
	 * Loaded from resources in onCreateView. Element 0 of strRevenue, strCurrency, strOrganisation
	 * and strPaymentMode serves as the hint row text and as the toast shown when that choice is
	 * missing.
	 */
	private String[] strBranch, strCurrency, strPaymentMode, strRevenue, strOrganisation;
	TextView tvTotalAmount;
	private UserPreference pref;
	/**
	 * Snapshot of the validated form, written as strings by callPostWebService.
	 * revenueBillPaymentDialog and submitBillOnly read dates, amount, payer, currency and
	 * organisation from here rather than from the views.
	 */
	Bundle globalBundle = new Bundle();
	/**
	 * Rows parsed from JSON into string maps. Once the matching spinner setup method has run,
	 * index 0 is an inserted hint row, so the index fields below point directly into these lists.
	 */
	private List<HashMap<String, String>> listofCurrency = new ArrayList<>();
	private List<HashMap<String, String>> listofOrganisation = new ArrayList<>();
	private List<HashMap<String, String>> listofRevenueType = new ArrayList<>();
	/**
	 * listofBranch and listBranch are copied from SchoolBranch when the fragment is constructed.
	 * They are used as parallel lists: the position of a branch name in listBranch selects its
	 * row, and so its Branch_Identifier, in listofBranch.
	 */
	private List<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
	private List<HashMap<String, String>> listOfBankAccounts = new ArrayList<>();
	/**
	 * One map per visible line item row, with keys "pos", "amount", "details" and "Name". "pos" is
	 * an index into listOfInvoice, or -1 while no item has been chosen for that row.
	 */
	private List<HashMap<String, String>> listOfLineItems = new ArrayList<>();
	/**
	 * listOfInvoice holds the billable item rows. listofInvoiceItem holds their names in the same
	 * order, with "New" appended last, so a row spinner position doubles as an index into
	 * listOfInvoice.
	 */
	private List<HashMap<String, String>> listOfInvoice = new ArrayList<>();
	private List<String> listofInvoiceItem = new ArrayList<>();
	private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
	/**
	 * Indexes into the hint-prefixed dropdown lists; 0 means nothing selected. cashAccountIndex is
	 * a field, so the cash account found in one payment dialog is still remembered when the next
	 * dialog opens.
	 */
	private int cashAccountIndex = 0, revenueTypeIndex = 0, organisationIndex = 0, currencyIndex = 0;
	/**
	 * Index into listOfBankAccounts of the account chosen in the payment dialog; -1 until one is
	 * set.
	 */
	private int dialogAccountIndex = -1;
	/**
	 * Kept up to date by changeTotalAmount on every amount edit. Validation and both request
	 * bodies read this value instead of re-summing the rows.
	 */
	private double totalAmount = 0;
	private DatabaseHelper dbHelper;
	/**
	 * Set by onClick before the signature dialog or image picker opens. It decides which
	 * GL_Document_Type label each request carries.
	 */
	private boolean isSign;
	/**
	 * imagebase64format stays null until a signature is confirmed or a picked image finishes
	 * loading, and resetUI sets it to "". bankId stays "" until an account is resolved in the
	 * payment dialog.
	 */
	private String picturePath = "", imagebase64format = null, bankId = "";
    private String strReturnAccount = " ", strReturnOrganisation = " ";
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
     */
    public static final int SELECT_GALLERY = 102,SELECT_CAMERA = 101;
	private LinearLayout llLineItems;
	/**
	 * Static, so it outlives this fragment instance. It holds the spinner index, hint row included,
	 * of the row flagged Default_Revenue_Account_Indicator "1". resetUI restores revenueTypeIndex from it.
	 */
	private static int selectedRevenueType;

	public static RecordRevenueFragment newInstance(Bundle data){
		RecordRevenueFragment frag = new RecordRevenueFragment();
		frag.setArguments(data);
		return frag;
	}

	/**
	 * onCreateView runs before onActivityCreated. The spinner setup calls made while inflating
	 * therefore find empty revenue, currency and organisation lists and return early. The lists
	 * are filled here, and each spinner is rebuilt through checkResponse.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dbHelper = new DatabaseHelper(getActivity());
		pref = new UserPreference(getActivity());
		// Constant holds the signature bitmap statically. Clearing it here makes
		// openSignatureDialog start with a blank pad for this form instance.
		Constant.setSignature(false);
		Constant.setBitmapImage(null);
		// getAccounts, getOrganisation and, when there is no cache, getInvoiceItems are
		// asynchronous, so their dropdowns fill in later. Currency, branch and bank accounts are
		// read from UserPreference caches right away.
		getAccounts();
		checkResponse(4, pref.getCurrencyCache());
		checkResponse(5, pref.getBranchCache());
		getBankAccounts();
		getOrganisation();
		getInvoiceItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recordrevenue, parent, false);

		Constant.setupUI(view.findViewById(R.id.hidekeyboardui), getActivity());
		imgView=(ImageView) view.findViewById(R.id.imgview);
		spnBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
		spnOrganisation = (AutoCompleteTextView) view.findViewById(R.id.sporganisation);
		spnRevenueType = (AutoCompleteTextView) view.findViewById(R.id.spntransactiontype);
		spnCurrency = (AutoCompleteTextView) view.findViewById(R.id.spcurrency);
		imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
		imgOrganisation = (ImageView) view.findViewById(R.id.imgorganisation);
		imgRevenueType = (ImageView) view.findViewById(R.id.imgtransactiontype);
		imgCurrency = (ImageView) view.findViewById(R.id.imgcurrency);
		tvTotalAmount=(TextView)view.findViewById(R.id.tvtotalamount);
		edtNote = (EditText) view.findViewById(R.id.edtnote);
		edtPayer = (EditText) view.findViewById(R.id.edtpayer);
		edtAmount = (EditText) view.findViewById(R.id.edtamount);
		edtRevenueDate = (EditText) view.findViewById(R.id.etrevenuedate);
		edtRevenueDueDate = (EditText) view.findViewById(R.id.etduedate);
		imgRevenueDueDate = (ImageView) view.findViewById(R.id.imgduedate);
		imgRevenueDate = (ImageView) view.findViewById(R.id.imgrevenuedate);
		// The revenue date is prefilled with today in the UI format that Utils.chkUIDateIsValid
		// and the dd/MM/yyyy parser in callPostWebService expect. resetUI restores the same value.
		edtRevenueDate.setText(Utils.getCurrentDateUI());

		llLineItems = (LinearLayout) view.findViewById(R.id.layoutforitems);
		strBranch = getResources().getStringArray(R.array.selectbranch);
		strCurrency = getResources().getStringArray(R.array.currency);
		strRevenue = getResources().getStringArray(R.array.revenue_account_type);
		strPaymentMode = getResources().getStringArray(R.array.selectmodeofpayment);
        strOrganisation = getResources().getStringArray(R.array.selectorganisation);
		// When called here, all but setBranchSpinner return early, because only the branch lists
		// are filled at construction.
		setRevenueTypeSpinner();
		setCurrencySpinner();
		setBranchSpinner();
		setSpOrganisation();
		btnSignature = (Button) view.findViewById(R.id.btnsignature);
		btnReceipt = (Button) view.findViewById(R.id.btnreceipt);
		btnAdd = (Button)view.findViewById(R.id.btnadditem);
		
		btnSignature.setOnClickListener(this);
		btnReceipt.setOnClickListener(this);
		imgRevenueDate.setOnClickListener(this);
		imgRevenueDueDate.setOnClickListener(this);
		view.findViewById(R.id.btnadditem).setOnClickListener(this);
		view.findViewById(R.id.submit).setOnClickListener(this);

		setTitle(getString(R.string.recordrevenue));
		return view;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnsignature:
			// isSign decides whether requests label the document as a signature or a receipt, and
			// the last button pressed wins.
			isSign = true;
			openSignatureDialog();
			break;
		case R.id.btnreceipt:
			isSign = false;
			selectImage();
			break;
		case R.id.imgrevenuedate:
			callDatePicker();
			break;
		case R.id.imgduedate:
			callDueDatePicker();
			break;
		case R.id.submit:
			callPostWebService();
			break;
		case R.id.btnadditem:
			// A new row starts with pos "-1", so the first selection reported by its item spinner
			// counts as a change and fills in the item's default amount. setData rebuilds every
			// row view from listOfLineItems, which makes the list the source of truth, not the
			// views.
			HashMap<String, String> array = new HashMap<>();
			array.put("pos", "-1");
			array.put("amount", "");
			array.put("details", "");
			array.put("name","");
			listOfLineItems.add(array);
			setData();
			break;
		}
	}

	/**
	 * Both date pickers write the chosen date straight into the EditText passed to
	 * setEditTextToDisplay. The revenue date uses PastDatePickerDialog and the due date uses
	 * DatePickerFragment.
	 */
	private void callDatePicker() {
		PastDatePickerDialog dialogFragment=new PastDatePickerDialog();
		dialogFragment.setEditTextToDisplay(edtRevenueDate);
		dialogFragment.show(getChildFragmentManager(), null);
	}

	private void callDueDatePicker() {
		DatePickerFragment dialogFragment=new DatePickerFragment();
		dialogFragment.setEditTextToDisplay(edtRevenueDueDate);
		dialogFragment.show(getChildFragmentManager(), null);
	}

	/**
	 * Validates the form in a fixed order, reporting only the first failure as a toast. On success
	 * it fills globalBundle and opens confirmPaymentDialog; no request is sent from this method.
	 */
	private void callPostWebService() {
		if(0 == revenueTypeIndex){
			Utils.showToast(getActivity(), strRevenue[0]);
			return;
		}

        String payername = edtPayer.getText().toString().trim();
        String transactionDescription = edtNote.getText().toString().trim();
        String transactionType = spnRevenueType.getText().toString().trim();
        String revenueDate = edtRevenueDate.getText().toString().trim();
        String revenueDueDate = edtRevenueDueDate.getText().toString().trim();
        String revenueAccountType = listofRevenueType.get(revenueTypeIndex).get("GL_Account_Type_Identifier");

        // The branch text must exactly match an entry of listBranch. The check is skipped when
        // SchoolBranch.hasAllBranches is set, in which case the request may omit
        // School_Branch_Identifier.
        if (!SchoolBranch.hasAllBranches && !listBranch.contains(spnBranch.getText().toString())){
            Utils.showToast(getActivity(), getString(R.string.select_branch));
        }else if (payername.length() == 0){
          Utils.showToast(getActivity(), getString(R.string.no_payername));
        }else if (0 == currencyIndex){
          Utils.showToast(getActivity(), strCurrency[0]);
        }else if (totalAmount == 0) {//Prevent submit without amount
          Utils.showToast(getActivity(), "Please " + getString(R.string.add_item));
        }else {
        	if (revenueDate.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.revenue_date));
            } else if (revenueDueDate.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.revenue_due_date));
            } else {
                // Both dates must pass Utils.chkUIDateIsValid before they are parsed, otherwise
                // the datevaliderror toast is shown.
                if (Utils.chkUIDateIsValid(revenueDate) && Utils.chkUIDateIsValid(revenueDueDate)) {
					try {
						final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
						Date dtFrom = format.parse(revenueDate);
						Date dtTo = format.parse(revenueDueDate);
						// Date.before is strict, so a due date equal to the revenue date passes,
						// while a due date one day earlier is rejected.
						if (dtTo.before(dtFrom)) {
							Utils.showToast(getActivity(), "Revenue Due Date Cannot Be Before The Revenue Date");
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

                    JSONObject jsonObject = new JSONObject();
					JSONObject postDetails = new JSONObject();
                    try {
						// currencyIndex is at least 1 here, so this reads a real currency row, not
						// the hint row whose identifier is "0".
						int currencyId = Integer.parseInt(listofCurrency.get(currencyIndex).get("Currency_Identifier"));
                        jsonObject.put("Currency_Identifier", currencyId);
                        postDetails.put("Trasaction_Type", transactionType);
                        globalBundle.putString("Currency_Identifier", Integer.toString(currencyId));
                        if (transactionDescription.length() == 0) {
							postDetails.put("Transaction_Description", "None");
                        }else {
							postDetails.put("Transaction_Description", transactionDescription);
                        }
						postDetails.put("Amount", totalAmount);
                        jsonObject.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
						postDetails.put("Transaction_Scope", "Organization");
						postDetails.put("Payer_Payee", payername);
                        jsonObject.put("Created_Datetime", Utils.sendDateToApi(revenueDate));
                        jsonObject.put("Created_By", pref.getName());
                        jsonObject.put("Updated_By", pref.getName());
                        postDetails.put("GL_Account_Type_Identifier", Integer.parseInt(revenueAccountType));
						// With organisationIndex 0 the hint row has no Organization_Identifier.
						// The null returned by get makes JSONObject.put remove the key, so no
						// organisation is sent.
						postDetails.put("Organization_Identifier", listofOrganisation.get(organisationIndex).get("Organization_Identifier"));
						// While no image has been chosen, imagebase64format is null, so put leaves
						// GL_Document_Content out of postDetails.
						postDetails.put("GL_Document_Content", imagebase64format);
						globalBundle.putString("GL_Document_Content", imagebase64format);
						globalBundle.putString("Organization_Identifier", listofOrganisation.get(organisationIndex).get("Organization_Identifier"));
						// The branch name's position in listBranch is used as the row index into
						// listofBranch. For example, "North" at index 2 sends
						// listofBranch.get(2)'s Branch_Identifier.
						if (listBranch.contains(spnBranch.getText().toString())) {
							int position = listBranch.indexOf(spnBranch.getText().toString());
							int branchId = Integer.parseInt(listofBranch.get(position).get("Branch_Identifier"));
							postDetails.put("School_Branch_Identifier", branchId);
							globalBundle.putString("Branch_Identifier", Integer.toString(branchId));
						}
                        if (isSign) {
							postDetails.put("GL_Document_Type", "Revenue Signature Image");
                        }else {
							postDetails.put("GL_Document_Type", "Revenue Receipt Image");
                        }
                        JSONObject revenue_post = new JSONObject();
						revenue_post.put("Amount", Double.toString(totalAmount));
						revenue_post.put("Trasaction_Type", transactionType + " Payment");
						revenue_post.put("Payer_Payee", payername);
						revenue_post.put("Transaction_Description", transactionDescription);
                        jsonObject.put("Payment_Details", revenue_post);
						jsonObject.put("Invoice_Details", postDetails);
						// The values copied into globalBundle here are what the payment dialog and
						// submitBillOnly read later. Revenue_Date and Revenue_Due_Date are stored
						// already converted by Utils.sendDateToApi.
						globalBundle.putString("Payer_Payee", payername);
						globalBundle.putString("Transaction_Description", transactionDescription);
						globalBundle.putString("Amount", Double.toString(totalAmount));
						globalBundle.putString("Transaction_Type", transactionType);
						globalBundle.putString("Revenue_Date", Utils.sendDateToApi(revenueDate));
						globalBundle.putString("Revenue_Due_Date", Utils.sendDateToApi(revenueDueDate));
						globalBundle.putString("GL_Account_Type_Id", revenueAccountType);
						globalBundle.putString("GL_Document_Type", postDetails.getString("GL_Document_Type"));
                        // Reached only when every check above has passed and the JSON built
                        // without an exception. Any exception is only printed and no dialog
                        // appears.
                        confirmPaymentDialog();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                }
            }
        }
    }

	/**
	 * Shows a drawing pad. Done stores the drawing as base64 in imagebase64format and in Constant,
	 * and previews it in imgView.
	 */
	private void openSignatureDialog() {
		final Dialog d = new Dialog(getActivity());
		d.setContentView(R.layout.signature_screen);
		d.setTitle("Signature");
		d.show();
		final SignatureView mSignatureView = (SignatureView) d.findViewById(R.id.signatureView);
		Button btnClear = (Button) d.findViewById(R.id.clear);
		Button btnDone = (Button) d.findViewById(R.id.done);

		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSignatureView.clearSignature();
			}
		});

		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getImage may return null. In that case Constant is reset, so the next dialog
				// opens blank and imgView shows no image.
				Bitmap b = mSignatureView.getImage();
				if (b != null) {
					imagebase64format = Constant.encodeTobase64(b);
					Constant.setBitmapImage(b);
					Constant.setSignature(true);
					imgView.setImageBitmap(Constant.getBitmapImage());
					imgView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
				}else {
					Constant.setSignature(false);
					Constant.setBitmapImage(null);
					imgView.setImageBitmap(Constant.getBitmapImage());
					imgView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
				}
				d.dismiss();
			}
		});

		// A pad that was confirmed earlier is left as it is. It is cleared only when Constant
		// records no signature.
		if(!Constant.getSignature())
			mSignatureView.clearSignature();
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		Uri selectedImage = null;
        switch (reqCode) {
            case SELECT_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    if(null != data){
						// A cancelled pick has RESULT_OK unset or no data, which leaves
						// selectedImage null and shows the fail_image toast at the end.
						selectedImage = data.getData();
                    }
                }
                break;
            case SELECT_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    if (null != data) {
                        // ACTION_IMAGE_CAPTURE without an output URI returns only a small bitmap
                        // in the "data" extra. It is inserted into MediaStore to obtain a content
                        // URI for the shared path below.
                        Bitmap b = (Bitmap) data.getExtras().get("data");
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        b.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), b, "title", null);
                        selectedImage = Uri.parse(path);
                    }
                }
                break;
        }
		if(null != selectedImage){
			// Before KitKat the file path is read from the MediaStore DATA column of the URI. From
			// KitKat on, gallery URIs go through ImageUtility and camera images are rewritten to a
			// file.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				try {
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
					((MainActivity)getActivity()).imageLoader.displayImage("file://"+ picturePath, imgView, ((MainActivity) getActivity()).options, new ImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// The image is encoded from the decoded bitmap the loader produces,
							// not from the original file bytes.
							imagebase64format = Constant.encodeTobase64(loadedImage);
							((ImageView) view).setBackgroundColor(getResources().getColor(R.color.transparent));
						}
						@Override
						public void onLoadingStarted(String s, View view) {
						}
						@Override
						public void onLoadingFailed(String s, View view, FailReason failReason) {
						}
						@Override
						public void onLoadingCancelled(String s, View view) {
						}
					});
					cursor.close();
				} catch (Exception e) {
					Utils.showToast(getActivity(), getString(R.string.fail_image));
				}
			}else {
				if (reqCode == SELECT_GALLERY) {
					picturePath = ImageUtility.getKitkatMediaPath(getActivity(), selectedImage);
				}else if (reqCode == SELECT_CAMERA) {
                    try {
                        // The inserted MediaStore image is read back through a file descriptor,
                        // decoded, and written as a JPEG at quality 90 to a new file from
                        // Constant.getOutputMediaFile(1). That file's path becomes picturePath.
                        ParcelFileDescriptor mInputPFD = getActivity().getContentResolver().openFileDescriptor(selectedImage, "r");
                        FileDescriptor fileDescriptor = mInputPFD.getFileDescriptor();
                        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        mInputPFD.close();
						File captureFile = Constant.getOutputMediaFile(1);
						picturePath = captureFile.getPath();
                        try {
							FileOutputStream fileOutputStream = new FileOutputStream(captureFile);
							image.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                            if(null != image){
								image.recycle();
                            }
							fileOutputStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
				((MainActivity)getActivity()).imageLoader.displayImage("file://"+ picturePath, imgView, ((MainActivity) getActivity()).options, new ImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						imagebase64format = Constant.encodeTobase64(loadedImage);
						((ImageView) view).setBackgroundColor(getResources().getColor(R.color.transparent));
					}
					@Override
					public void onLoadingStarted(String s, View view) {
					}
					@Override
					public void onLoadingFailed(String s, View view, FailReason failReason) {
					}
					@Override
					public void onLoadingCancelled(String s, View view) {
					}
				});
			}
		}else {
			Utils.showToast(getActivity(), getString(R.string.fail_image));
		}

	}
	/**
	 * Dialog choices are matched by their localized label text, so the strings compared here must
	 * stay identical to the ones placed in options.
	 */
	private void selectImage() {
		final CharSequence[] options = { getString(R.string.takephoto), getString(R.string.select_gallery), getString(R.string.cancel) };
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.addphoto));
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The camera intent carries no EXTRA_OUTPUT, so onActivityResult receives the
				// thumbnail bitmap in the result extras.
				if (options[item].equals(getString(R.string.takephoto))) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "Camera_Example.jpg");
					values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
					Intent photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(Intent.createChooser(photoCaptureIntent, "Select Picture"), SELECT_CAMERA);

				}else if (options[item].equals(getString(R.string.select_gallery))) {
					Intent photoPickerIntent = new Intent();
					photoPickerIntent.setType("image/*");
					photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), SELECT_GALLERY);

				}else if (options[item].equals(getString(R.string.cancel))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * Parses a cached or downloaded JSON array by kind: 1 revenue types, 2 organisations, 4
	 * currencies, 5 branches. Each kind clears its list before refilling and then rebuilds its
	 * dropdown. Any parse exception is printed and ends the method.
	 */
	private void checkResponse(int i, String response) {
		try {
			if (i == 1) {
				listofRevenueType.clear();
				JSONArray array = new JSONArray(response);
				if (array.length() > 0) {
					for (int j = 0; j < array.length(); j++) {
						HashMap<String, String> array_revenue_type = new HashMap<>();
						JSONObject object_revenue_type = array.getJSONObject(j);
						array_revenue_type.put("GL_Account_Type_Identifier", object_revenue_type.getString("GL_Account_Type_Identifier"));
						array_revenue_type.put("GL_Account_Type_Parent_Identifier", object_revenue_type.getString("GL_Account_Type_Parent_Identifier"));
						array_revenue_type.put("GL_Account_Name", object_revenue_type.getString("GL_Account_Name"));
						array_revenue_type.put("GL_Account_Description", object_revenue_type.getString("GL_Account_Description"));
						array_revenue_type.put("Revenue_Expense", object_revenue_type.getString("Revenue_Expense"));
						// The default flag is stored under "Default". The index j found here is in
						// unsorted order; setRevenueTypeSpinner recomputes it after sorting and
						// the hint insertion.
						array_revenue_type.put("Default",object_revenue_type.getString("Default_Revenue_Account_Indicator"));
						if(array_revenue_type.get("Default").equalsIgnoreCase("1")){
							selectedRevenueType = j;
							revenueTypeIndex = selectedRevenueType;
						}
						listofRevenueType.add(array_revenue_type);
					}
				}
				setRevenueTypeSpinner();
			}else if (i == 2) {
				listofOrganisation.clear();
				JSONArray array = new JSONArray(response);
				if (array.length() > 0) {
					for (int j = 0 ; j < array.length() ; j++){
						JSONObject jsonObject = array.getJSONObject(j);
						HashMap<String, String> array_currency = new HashMap<>();
						array_currency.put("Name", jsonObject.getString("Organization_Name"));
						array_currency.put("Organization_Identifier", jsonObject.getString("Organization_Identifier"));
						listofOrganisation.add(array_currency);
					}
				}
				setSpOrganisation();
			}else if (i == 4) {
				listofCurrency.clear();
				JSONArray array = new JSONArray(response);
				if (array.length() > 0) {
					for (int j = 0; j < array.length(); j++) {
						HashMap<String, String> array_currency = new HashMap<>();
						JSONObject object_currency = array.getJSONObject(j);
						array_currency.put("Currency_Identifier", object_currency.getString("Currency_Identifier"));
						array_currency.put("Currency_Short_Symbol", object_currency.getString("Currency_Short_Symbol"));
						array_currency.put("Currency_Name", object_currency.getString("Currency_Name"));
						array_currency.put("Country_Name", object_currency.getString("Country_Name"));
						listofCurrency.add(array_currency);
					}
				}
				setCurrencySpinner();
			} else if (i == 5) {
				// Branch rows were already copied from SchoolBranch at construction, so this
				// response is only used to trigger a spinner rebuild.
				setBranchSpinner();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts revenue types by GL_Account_Name, finds the default row, prepends the hint and binds
	 * the dropdown. Because a hint row is inserted on each run, the list has to be cleared and
	 * refilled before this is called again, as checkResponse(1) does.
	 */
	private void setRevenueTypeSpinner() {
		if (listofRevenueType == null || listofRevenueType.size() == 0) {
			return;
		}
		// Sorting comes before the default search, so the stored index follows display order. For
		// example, Fees, Donations with default Fees sorts to Donations, Fees, giving index 2 once
		// the hint row is in place.
		Collections.sort(listofRevenueType, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
				return o1.get("GL_Account_Name").compareTo(o2.get("GL_Account_Name"));
			}
		});

		final List<String> names = new ArrayList<>();
		for (HashMap<String, String> rev : listofRevenueType) {
			names.add(rev.get("GL_Account_Name"));
		}
		for (int k = 0; k < listofRevenueType.size(); k++) {
			if ("1".equalsIgnoreCase(listofRevenueType.get(k).get("Default"))) {
				// The hint row is inserted at index 0 below, so sorted row k sits at k + 1.
				selectedRevenueType = k + 1;
				revenueTypeIndex = selectedRevenueType;
			}
		}

		HashMap<String, String> hmHint = new HashMap<>();
		hmHint.put("GL_Account_Name", "Select Revenue Type");
		// The hint map has no GL_Account_Type_Identifier. Code that reads that key first checks
		// that revenueTypeIndex is not 0.
		listofRevenueType.add(0, hmHint);
		names.add(0, strRevenue[0]);

		// The selection listener looks positions up in namesCopy, taken before the list is handed
		// to setDropdownFilter. Positions therefore match listofRevenueType rather than any
		// filtered view of the list.
		final List<String> namesCopy = new ArrayList<>(names);
		setDropdownFilter(spnRevenueType, imgRevenueType, names);

		// Shows the default revenue type when one was flagged, or the hint text when
		// revenueTypeIndex is still 0.
		spnRevenueType.setText(names.get(revenueTypeIndex));
		spnRevenueType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The index comes from the chosen text, not from arg2. For example, with names
                // hint, Donations, Fees, choosing Fees gives 2 even when the dropdown was filtered
                // down to one entry.
                revenueTypeIndex = namesCopy.indexOf(spnRevenueType.getText().toString());
                spnRevenueType.getText().toString().trim();

                // Changing the revenue type clears the preview image, but imagebase64format keeps
                // its value.
                imgView.setImageBitmap(null);
				imgView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
            }
        });
	}

	/**
	 * Same pattern as the revenue type dropdown, sorted by organisation name, but with no default.
	 * organisationIndex stays 0 until the user picks an entry.
	 */
	private void setSpOrganisation() {
		if (listofOrganisation == null || listofOrganisation.size() == 0) {
			return;
		}

		Collections.sort(listofOrganisation, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
				return o1.get("Name").compareTo(o2.get("Name"));
			}
		});

		final List<String> names = new ArrayList<>();
		for (HashMap<String, String> org : listofOrganisation) {
			names.add(org.get("Name"));
		}

		HashMap<String, String> hintHashMap = new HashMap<>();
		hintHashMap.put("Name", "Select Organisation");
		listofOrganisation.add(0, hintHashMap);
		names.add(0, strOrganisation[0]);

		final List<String> namesCopy = new ArrayList<>(names);
		setDropdownFilter(spnOrganisation, imgOrganisation, names);

		spnOrganisation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				organisationIndex = namesCopy.indexOf(spnOrganisation.getText().toString());
			}
		});
	}

	/**
	 * Currencies keep the server order; only the hint row is prepended. Its Currency_Identifier
	 * "0" marks it, and callPostWebService rejects currencyIndex 0.
	 */
	private void setCurrencySpinner() {
		if (listofCurrency == null || listofCurrency.size() == 0) {
			return;
		}

		final List<String> names = new ArrayList<>();
		for (HashMap<String, String> cur : listofCurrency) {
			names.add(cur.get("Currency_Short_Symbol"));
		}

		HashMap<String, String> hmHint = new HashMap<>();
		hmHint.put("Currency_Identifier", "0");
		hmHint.put("Currency_Short_Symbol", "Select Currency");
		listofCurrency.add(0, hmHint);
		names.add(0, strCurrency[0]);

		final List<String> namesCopy = new ArrayList<>(names);
		setDropdownFilter(spnCurrency, imgCurrency, names);

		spnCurrency.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				currencyIndex = namesCopy.indexOf(spnCurrency.getText().toString());
			}
		});
	}

	/**
	 * Binds the static branch names. With exactly one branch it is filled in, so the branch check
	 * in callPostWebService passes without user input.
	 */
	private void setBranchSpinner() {
		if (listofBranch == null || listofBranch.size() == 0) {
			return;
		}

		setDropdownFilter(spnBranch,imgBranch, listBranch);

		if (listBranch.size() == 1) {
			spnBranch.setText(listBranch.get(0));
		}
	}

	/**
	 * Yes leads to revenueBillPaymentDialog, which records the bill together with a payment. No
	 * calls submitBillOnly, which records an unpaid bill.
	 */
	private void confirmPaymentDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.recordrevenuebilldialogstring);
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				revenueBillPaymentDialog();
			}
		});

		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				submitBillOnly();
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Collects payment mode, optional cheque number, bank account, amount and date, then POSTs
	 * invoice, payment and line items to "revenue". The dialog closes only after a successful
	 * response.
	 */
	private void revenueBillPaymentDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.recordexpensebillpayment);
        dialog.setTitle(getString(R.string.paybill));

        final EditText etAmount = (EditText) dialog.findViewById(R.id.edtamount);
        final EditText etCheque = (EditText) dialog.findViewById(R.id.etcheque);
        final AutoCompleteTextView spAccount = (AutoCompleteTextView) dialog.findViewById(R.id.spaccount);
		final ImageView accountIcon = (ImageView) dialog.findViewById(R.id.imgaccount);
        final AutoCompleteTextView spModeOfPayment = (AutoCompleteTextView) dialog.findViewById(R.id.spmodeofpayment);
        final ImageView modeIcon = (ImageView) dialog.findViewById(R.id.imgmodeofpayment);
        final EditText etPaymentDate = (EditText) dialog.findViewById(R.id.etpaymentdate);

		setDropdownFilter2(spModeOfPayment, modeIcon, strPaymentMode);
        // Prefilled with the full total. It can be lowered for a partial payment but not raised
        // above the bill amount, as checked on submit.
        etAmount.setText(String.valueOf(totalAmount));
        // Defaults the payment date to the revenue date typed on the form.
        etPaymentDate.setText(edtRevenueDate.getText().toString().trim());
        dialog.findViewById(R.id.imgpaymentdate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PastDatePickerDialog pastDatePickerDialog = new PastDatePickerDialog();
                pastDatePickerDialog.setEditTextToDisplay(etPaymentDate);
                pastDatePickerDialog.show(getChildFragmentManager(), null);
            }
        });
        spModeOfPayment.setAdapter(spinnerAdap(strPaymentMode));
        spModeOfPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
				// The cheque number field is shown only for modes whose text contains "Cheque".
				// The submit handler requires it to be filled only while it is visible.
				if (spModeOfPayment.getText().toString().contains("Cheque")) {
                    etCheque.setVisibility(View.VISIBLE);
                } else {
                    etCheque.setVisibility(View.GONE);
                }
            }
        });

		// Mobile money accounts are listed as "Bank_Name - Number"; other accounts by
		// Bank_Account_Name. Positions match listOfBankAccounts one to one.
		final List<String> accountNames = new ArrayList<>();
        for (int i = 0; i < listOfBankAccounts.size(); i++) {
			HashMap<String, String> hmAccount = listOfBankAccounts.get(i);
			if(hmAccount.containsKey("Mobile_Account")){
				accountNames.add(hmAccount.get("Bank_Name") + " - " + hmAccount.get("Number"));
			}else {
				accountNames.add(hmAccount.get("Bank_Account_Name"));
			}
        }

		final List<String> accountNamesCopy = new ArrayList<>(accountNames);

		spAccount.setAdapter(spinnerAdap2(accountNames));
		setDropdownFilter(spAccount,accountIcon, accountNames);
        // Preselects the first account whose name contains "cash", ignoring case. For example,
        // Main Bank, Petty Cash selects index 1.
        for (int i = 0; i < accountNames.size(); i++) {
            if (accountNames.get(i).toLowerCase().contains("cash")) {
                spAccount.setText(accountNames.get(i));
                dialogAccountIndex = i;
                cashAccountIndex = i;
                break;
            }
        }

        if (dialogAccountIndex > -1) {
			bankId = listOfBankAccounts.get(dialogAccountIndex).get("School_Bank_Account_Identifier");
        }

		// Applies cashAccountIndex even when no cash account was found in this dialog. It then
		// holds the value from an earlier dialog, or 0 at first, so Main Bank, Savings selects
		// Main Bank. An empty account list leaves bankId as "".
		if (cashAccountIndex < accountNamesCopy.size()) {
			spAccount.setText(accountNamesCopy.get(cashAccountIndex));
			dialogAccountIndex = cashAccountIndex;
			bankId = listOfBankAccounts.get(cashAccountIndex).get("School_Bank_Account_Identifier");
		}
        spAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
				// The index is resolved from the chosen text through the unfiltered copy. Text
				// that matches no account gives -1 and keeps the previous bankId.
				dialogAccountIndex = accountNamesCopy.indexOf(spAccount.getText().toString());
                if (dialogAccountIndex > -1) {
                    bankId = listOfBankAccounts.get(dialogAccountIndex).get("School_Bank_Account_Identifier");
                }
            }
        });
        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                JSONObject jobjUnpaidBill = new JSONObject();
				JSONObject invoiceDetails = new JSONObject();
                JSONObject paymentsDetail = new JSONObject();
                String gl_type = null;
                String amt = null, pd = null;
                if (globalBundle == null)
                    return;

                if (globalBundle != null) {
                    // gl_type is read from the current revenue type selection, not from
                    // globalBundle's GL_Account_Type_Id.
                    gl_type = listofRevenueType.get(revenueTypeIndex).get("GL_Account_Type_Identifier");
                    amt = etAmount.getText().toString().trim();
                    pd = etPaymentDate.getText().toString().trim();
                }
                // Rejects an empty mode or the hint entry, which is strPaymentMode[0].
                if (spModeOfPayment.getText().toString().equalsIgnoreCase(strPaymentMode[0]) || spModeOfPayment.getText().toString().length() <= 0) {
                    Utils.showToast(getActivity(), strPaymentMode[0]);
                } else {
                    if (etCheque.getVisibility() == View.VISIBLE) {
                        if (etCheque.getText().toString().trim().length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.cheque_number));
                            return;
                        }
                    }
                    if (pd.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.payment_date));
                    } else {
                        if (!Utils.chkUIDateIsValid(pd)) {
                            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                        }else {
							if (totalAmount == 0) {
								Utils.showToast(getActivity(), "Please " + getString(R.string.add_item));
							}else {
								if (amt.length() == 0) {
									Utils.showToast(getActivity(), "Please enter amount");
								} else if (Double.parseDouble(amt) > Double.parseDouble(globalBundle.getString("Amount"))) {
									Utils.showToast(getActivity(), "Payment amount is more than bill amount");
								} else {
									try {
										jobjUnpaidBill.put("Created_By", pref.getName());
										jobjUnpaidBill.put("Updated_By", pref.getName());
										jobjUnpaidBill.put("Currency_Identifier", globalBundle.get("Currency_Identifier"));
										jobjUnpaidBill.put("School_Identifier", pref.getSchoolId());
										invoiceDetails.put("Created_Datetime", globalBundle.getString("Revenue_Date"));
										invoiceDetails.put("Due_Date", globalBundle.get("Revenue_Due_Date"));
										invoiceDetails.put("Trasaction_Type", globalBundle.get("Transaction_Type"));
										invoiceDetails.put("Transaction_Description", globalBundle.get("Transaction_Description"));
										invoiceDetails.put("Amount", globalBundle.get("Amount"));
										invoiceDetails.put("GL_Account_Type_Identifier", gl_type);
										invoiceDetails.put("GL_Document_Content", imagebase64format);
										// The invoice side is recorded as Debit and the payment
										// side as Credit.
										invoiceDetails.put("Debit_Credit_Type", "Debit");
										invoiceDetails.put("User_Identifier", pref.getUserId());
										invoiceDetails.put("Organization_Identifier", listofOrganisation.get(organisationIndex).get("Organization_Identifier"));
										// The branch is resolved again from the current spinner
										// text through the parallel branch lists, and is written
										// to both the invoice and the payment objects.
										if (listBranch.contains(spnBranch.getText().toString())) {
											int position = listBranch.indexOf(spnBranch.getText().toString());
											int branchId = Integer.parseInt(listofBranch.get(position).get("Branch_Identifier"));
											invoiceDetails.put("School_Branch_Identifier", branchId);
											paymentsDetail.put("School_Branch_Identifier", branchId);
										}
										if (isSign) {
											invoiceDetails.put("GL_Document_Type", "Revenue Signature Image");
										} else {
											invoiceDetails.put("GL_Document_Type", "Revenue Receipt");
										}
										jobjUnpaidBill.put("Invoice_Details", invoiceDetails);

										paymentsDetail.put("Amount", amt);
										paymentsDetail.put("Trasaction_Type", globalBundle.get("Transaction_Type") + " Payment");
										paymentsDetail.put("Payer_Payee", globalBundle.get("Payer_Payee"));
										paymentsDetail.put("Transaction_Description", globalBundle.get("Transaction_Description"));
										paymentsDetail.put("GL_Account_Type_Identifier", gl_type);
										paymentsDetail.put("Payment_Mode", spModeOfPayment.getText().toString());
										paymentsDetail.put("School_Bank_Account_Identifier", bankId);
										paymentsDetail.put("Cheque_Number", etCheque.getText().toString());
										paymentsDetail.put("Created_Datetime", Utils.sendDateToApi(pd));
										paymentsDetail.put("User_Identifier", pref.getUserId());
										paymentsDetail.put("Debit_Credit_Type", "Credit");

										JSONArray jsonItem = new JSONArray();
										// Every row with a "pos" key needs a positive amount. Rows
										// with an empty or zero amount stop the request with a
										// toast that names the 0-based row, so the third row shows
										// "item2".
										for (int i = 0; i < listOfLineItems.size(); i++) {
											HashMap<String, String> hm = listOfLineItems.get(i);
											JSONObject object = new JSONObject();
											if (hm.containsKey("pos")) {
												if (hm.get("amount").length() > 0 && Double.parseDouble(hm.get("amount")) > 0) {
													object.put("School_Invoice_Item_Identifier", Integer.parseInt(listOfInvoice.get(Integer.parseInt(hm.get("pos"))).get("School_Invoice_Item_Identifier")));
													object.put("GL_Item_Amount", Double.parseDouble(hm.get("amount")));
													object.put("GL_Item_Name", hm.get("Name"));
													jsonItem.put(object);
												} else {
													Utils.showToast(getActivity(), "Please enter amount at item" + Integer.toString(i));
													return;
												}
											}
										}
										jobjUnpaidBill.put("Payment_Details", paymentsDetail);
										jobjUnpaidBill.put("Invoice_Items", jsonItem);
										// userActivityLog is inherited from BaseFragment and tags
										// the request as a revenue payment for the activity log.
										jobjUnpaidBill.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create Revenue Payment"));
									} catch (Exception e) {
										e.printStackTrace();
										return;
									}
									HashMap<String, String> requestParamsMap = new HashMap<>();
									requestParamsMap.put("url", Constant.URL + "revenue");
									requestParamsMap.put("body", jobjUnpaidBill.toString());
									new ParseController(getActivity(), ParseController.HttpMethod.POST, requestParamsMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
										@Override
										public void onSuccess(String response) {
											// On success the server response is shown, the dialog
											// is closed and the form is cleared. On failure the
											// dialog stays open for another attempt.
											displaySuccessAlert(response);
											dialog.dismiss();
											resetUI();
										}

										@Override
										public void onFailed(String response) {
											displayErrorAlert(response);
										}
									});
								}
							}
						}
                    }
                }
            }
        });

        dialog.show();
    }

	/**
	 * Sends the bill as unpaid to "revenue_bill" under GL_Item and GL_Line_Item keys. It mixes
	 * live field values with values that callPostWebService saved in globalBundle.
	 */
	private void submitBillOnly() {
		JSONObject jsonObject = new JSONObject();
		JSONObject postDetails = new JSONObject();
		// Rechecked here because this method reads listofRevenueType at revenueTypeIndex, and
		// index 0 is the hint row.
		if (revenueTypeIndex == 0) {
			Utils.showToast(getActivity(), strRevenue[0]);
			return;
		}

        String transactionDescription = edtNote.getText().toString().trim();
        String transactionType = spnRevenueType.getText().toString().trim();
        String revenueAccountType = listofRevenueType.get(revenueTypeIndex).get("GL_Account_Type_Identifier");

        HashMap<String, String> requestParamsMap = new HashMap<>();
        try {
            postDetails.put("School_Identifier", pref.getSchoolId());
            postDetails.put("Trasaction_Type", transactionType);
            postDetails.put("GL_Account_Type_Identifier", revenueAccountType);
            postDetails.put("Transaction_Description", transactionDescription);
			postDetails.put("GL_Document_Content", imagebase64format);
            // Dates and organisation come from globalBundle, already converted for the API, while
            // description and type are read again from the views.
            postDetails.put("Created_Datetime", globalBundle.get("Revenue_Date"));
            postDetails.put("Debit_Credit_Type", "Debit");
            postDetails.put("Due_Date", globalBundle.get("Revenue_Due_Date"));
            postDetails.put("Organization_Identifier", globalBundle.get("Organization_Identifier"));
			if (isSign) {
                postDetails.put("GL_Document_Type", "Revenue Signature");
            } else {
                postDetails.put("GL_Document_Type", "Revenue Receipt Image");
            }
            postDetails.put("Amount", totalAmount);
			// Amount and Original_Amount both start at the full total, and Bill_Status marks the
			// bill as not yet paid.
			postDetails.put("Original_Amount", totalAmount);
			postDetails.put("Bill_Status", "Unpaid");
			int currencyId = Integer.parseInt(listofCurrency.get(currencyIndex).get("Currency_Identifier"));
            postDetails.put("Currency_Identifier", currencyId);
            postDetails.put("Created_By", pref.getName());
            postDetails.put("Updated_By", pref.getName());
            postDetails.put("User_Identifier", pref.getUserId());
			if (listBranch.contains(spnBranch.getText().toString())) {
				int position = listBranch.indexOf(spnBranch.getText().toString());
				int branchId = Integer.parseInt(listofBranch.get(position).get("Branch_Identifier"));
				postDetails.put("School_Branch_Identifier", branchId);
			}
			JSONArray jsonItem = new JSONArray();
			// Same line item rule as the payment path: any row with a missing or non-positive
			// amount cancels the request with a toast.
			for(int i =0; i < listOfLineItems.size(); i++){
				HashMap<String, String> hm = listOfLineItems.get(i);
				JSONObject object = new JSONObject();
				if(hm.containsKey("pos")) {
					if (hm.get("amount").length() > 0 && Double.parseDouble(hm.get("amount")) > 0) {
						object.put("School_Invoice_Item_Identifier", Integer.parseInt(listOfInvoice.get(Integer.parseInt(hm.get("pos"))).get("School_Invoice_Item_Identifier")));
						object.put("GL_Item_Amount", Double.parseDouble(hm.get("amount")));
						object.put("GL_Item_Name", hm.get("Name"));
						jsonItem.put(object);
					}else {
						Utils.showToast(getActivity(), "Please enter amount at item" + Integer.toString(i));
						return;
					}
				}
			}
			jsonObject.put("GL_Item", postDetails);
			jsonObject.put("GL_Line_Item", jsonItem);
			jsonObject.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create Revenue Bill"));
			requestParamsMap.put("url", Constant.URL + "revenue_bill");
			requestParamsMap.put("body", jsonObject.toString());
			new ParseController(getActivity(), ParseController.HttpMethod.POST, requestParamsMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
				@Override
				public void onSuccess(String response) {
					displaySuccessAlert(response);
					resetUI();
				}

				@Override
				public void onFailed(String response) {
					displayErrorAlert(response);
				}
			});
        }catch(Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * Clears the form after a successful request. Dropdown indexes return to their start values;
	 * the revenue type index returns to the default row found in setRevenueTypeSpinner, while the
	 * field's text is emptied.
	 */
	private void resetUI(){
		spnBranch.setText("");
		spnCurrency.setText("");
		spnOrganisation.setText("");
		spnRevenueType.setText("");
		currencyIndex = 0;
		organisationIndex = 0;
		revenueTypeIndex = selectedRevenueType;
		btnSignature.setEnabled(true);
		btnReceipt.setEnabled(true);
		imgView.setImageBitmap(null);
		imgView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
        edtNote.setText("");
        edtPayer.setText("");
        edtRevenueDate.setText(Utils.getCurrentDateUI());
        edtRevenueDueDate.setText("");
		tvTotalAmount.setText("");
		totalAmount = 0;
		// The row views and listOfLineItems are both cleared, so they stay consistent for the next
		// setData call.
		llLineItems.removeAllViews();
		listOfLineItems.clear();
		// Cleared to "" rather than null, so a later request without a new image still carries a
		// GL_Document_Content key.
		imagebase64format = "";
		picturePath = "";
	}

	/**
	 * Starts an asynchronous GET; the organisation list is filled in onSuccess through
	 * checkResponse(2). The return value is whatever strReturnOrganisation held when the call
	 * began.
	 */
	private String getOrganisation() {
		Map<String, String> requestParamsMap = new HashMap<>();
		requestParamsMap.put("url", Constant.URL + "organization?school_id=" + pref.getSchoolId());
		requestParamsMap.put("apiName", "getOrganization");
		new ParseController(getActivity(), ParseController.HttpMethod.GET, requestParamsMap, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String response) {
				strReturnOrganisation = response;
				checkResponse(2, strReturnOrganisation);
			}

			@Override
			public void onFailed(String response) {
				displayErrorAlert(response);
			}
		});
		return strReturnOrganisation;
	}

    /**
     * Builds listOfBankAccounts from the cached JSON. A row with a non-null Mobile_Money_Number is
     * kept only if both bank name and number are non-empty; any other row needs a non-empty bank
     * name.
     */
    private void getBankAccounts() {
		listOfBankAccounts.clear();
		try {
			JSONArray jsonArray = new JSONArray(pref.getBankAccountCache());
			for(int i =0; i < jsonArray.length(); i++){
				HashMap<String, String> array_categories = new HashMap<>();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				array_categories.put("School_Bank_Account_Identifier", jsonObject.getString("School_Bank_Account_Identifier"));
				array_categories.put("Bank_Account_Name", jsonObject.getString("Bank_Account_Name"));
				array_categories.put("Bank_Name", jsonObject.getString("Bank_Name"));
				// Mobile_Account is set only when the number is not JSON null. Its presence
				// changes the display name in the payment dialog.
				if(! jsonObject.isNull("Mobile_Money_Number")){
					array_categories.put("Mobile_Account", "Yes");
					array_categories.put("Number", jsonObject.getString("Mobile_Money_Number"));
				}
				if(array_categories.containsKey("Mobile_Account")){
					if(array_categories.get("Bank_Name").length() > 0 && array_categories.get("Number").length() > 0) {
						listOfBankAccounts.add(array_categories);
					}
				}else {
					if(array_categories.get("Bank_Name").length() > 0 ) {
						listOfBankAccounts.add(array_categories);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }

	/**
	 * Fetches revenue account types for this school. An empty array shows fail_record and leaves
	 * the dropdown empty; without a network connection only internetError runs.
	 */
	private void getAccounts(){
		listofRevenueType.clear();
		if (Utils.isNetworkAvailable(getActivity())) {
			Map<String, String> requestParamsMap = new HashMap<>();
			requestParamsMap.put("url", Constant.URL + "school/account_types?school_id=" + pref.getSchoolId() + "&account_name=revenue");
			requestParamsMap.put("apiName", "getRevenueAccountType");
			new ParseController(getActivity(), ParseController.HttpMethod.GET, requestParamsMap, false, "", new ParseController.AsyncTaskCompleteListener() {
				@Override
				public void onSuccess(String response) {
					try{
						JSONArray jsonArray = new JSONArray(response);
						// The response is parsed once here only to reject an empty or invalid
						// array before checkResponse parses it again.
						if(jsonArray.length() <= 0){
							displayMessage(getString(R.string.fail_record));
							return;
						}
					}catch(Exception e){
						e.printStackTrace();
						return;
					}
					try{
						checkResponse(1, response);
					}catch(Exception e){
						return;
					}
				}

				@Override
				public void onFailed(String response) {
					displayErrorAlert(response);
				}
			});
		}else {
			internetError();
		}
	}

	/**
	 * Loads billable items from cache when present, otherwise over the network. The names are
	 * appended to listofInvoiceItem in listOfInvoice order, followed by "New".
	 */
	private void getInvoiceItems(){
		listOfInvoice.clear();
		listofInvoiceItem.clear();
		if(pref.getbillabeItemsCache().length() > 0){
			try{
				JSONArray jsonArray = new JSONArray(pref.getbillabeItemsCache());
				for(int i = 0; i < jsonArray.length(); i++){
					HashMap<String, String> array_items = new HashMap<>();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					array_items.put("School_Invoice_Item_Identifier", jsonObject.getString("School_Invoice_Item_Identifier"));
					array_items.put("School_Invoice_Item_Name", jsonObject.getString("School_Invoice_Item_Name"));
					array_items.put("School_Invoice_Item_Description", jsonObject.getString("School_Invoice_Item_Description"));
					array_items.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
					array_items.put("Default_Amount", jsonObject.getString("Default_Amount"));
					listOfInvoice.add(array_items);
				}
				for (HashMap<String, String> hmInvoice : listOfInvoice) {
					listofInvoiceItem.add(hmInvoice.get("School_Invoice_Item_Name"));
				}
				// "New" is always last, at position listOfInvoice.size(). The row spinner listener
				// catches it before indexing listOfInvoice.
				listofInvoiceItem.add(listofInvoiceItem.size(), "New");
				// Only the cache path makes the add item button visible here.
				getActivity().findViewById(R.id.btnadditem).setVisibility(View.VISIBLE);
			}catch (Exception e){
			}
		}else {
			if (Utils.isNetworkAvailable(getActivity())) {
				Map<String, String> requestParamsMap = new HashMap<>();
				requestParamsMap.put("url", Constant.URL + "transaction/school_invoice_items?school_id=" + pref.getSchoolId());
				requestParamsMap.put("apiName", "getInvoiceItems");
				new ParseController(getActivity(), ParseController.HttpMethod.GET, requestParamsMap, false, "", new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONArray jsonArray = new JSONArray(response);
							if (jsonArray.length() <= 0) {
								displayMessage(getString(R.string.fail_record));
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						try {
							JSONArray jsonArray = new JSONArray(response);
							for (int i = 0; i < jsonArray.length(); i++) {
								HashMap<String, String> array_items = new HashMap<>();
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								array_items.put("School_Invoice_Item_Identifier", jsonObject.getString("School_Invoice_Item_Identifier"));
								array_items.put("School_Invoice_Item_Name", jsonObject.getString("School_Invoice_Item_Name"));
								array_items.put("School_Invoice_Item_Description", jsonObject.getString("School_Invoice_Item_Description"));
								array_items.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
								array_items.put("Default_Amount", jsonObject.getString("Default_Amount"));
								listOfInvoice.add(array_items);
							}
							for (HashMap<String, String> hmInvoice : listOfInvoice) {
								listofInvoiceItem.add(hmInvoice.get("School_Invoice_Item_Name"));
							}
							listofInvoiceItem.add(listofInvoiceItem.size(), "New");
						} catch (Exception e) {

						}
					}

					@Override
					public void onFailed(String response) {
						displayErrorAlert(response);
					}
				});

			} else {
				internetError();
			}
		}
	}

	/**
	 * Rebuilds every line item row from listOfLineItems. Each view is tagged with its list index,
	 * and its listeners read that tag at event time.
	 */
	private void setData() {
		llLineItems.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for(int i = 0; i < listOfLineItems.size(); i++){
			HashMap<String, String> hm = listOfLineItems.get(i);
			final View view = inflater.inflate(R.layout.rowrecordrevenue, llLineItems, false);
			final Spinner spinner = (Spinner)view.findViewById(R.id.spitem);
			final EditText etAmount = (EditText) view.findViewById(R.id.etamount);
			final EditText edtDetails = (EditText) view.findViewById(R.id.etdetails);
			final ImageView imgDelete = (ImageView) view.findViewById(R.id.imgdelete);
			// Each row spinner lists invoice item names plus "New", so a spinner position equals a
			// listOfInvoice index except for the last entry.
			spinner.setAdapter(spinnerAdap2(listofInvoiceItem));

			// The saved selection and texts are restored before any listener is attached, so
			// restoring a row does not fire the amount watcher.
			if(hm.containsKey("pos")) {
				if (Integer.parseInt(hm.get("pos")) > -1)
					spinner.setSelection(Integer.parseInt(hm.get("pos")));
			}
			etAmount.setText(hm.get("amount"));
			edtDetails.setText(hm.get("details"));
			// The tag lets the listeners find their map in listOfLineItems. Because setData
			// rebuilds all rows after a delete, tags always match list positions.
			view.setTag(i);

			imgDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int posDelete = (Integer) view.getTag();
					// At least one row must remain, so deleting the last remaining row only shows
					// a message.
					if (listOfLineItems.size() > 1) {
						listOfLineItems.remove(posDelete);
						setData();
						changeTotalAmount();
					} else {
						displayMessage(getString(R.string.cannot_delete_all_items));
					}
				}
			});

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
					// Choosing "New" opens SetupInvoiceItemBillFragment when the user has that
					// permission. The row's pos is left unchanged.
					if (spinner.getSelectedItem().equals("New")) {
						if (pref.getPERMISSION_SETUPNEWINVOICE()) {
							mCommitCallback.onFragmentCommit(new SetupInvoiceItemBillFragment(), true);
						}
					} else {
						int pos = (Integer) view.getTag();
						// position indexes listOfInvoice directly, because the item names share
						// its order.
						HashMap<String, String> hmItem = listOfInvoice.get(position);
						String defaultAmount = hmItem.get("Default_Amount");
						HashMap<String, String> hmList = listOfLineItems.get(pos);
						hmList.put("Name", hmItem.get("School_Invoice_Item_Name"));
						EditText etAmt = (EditText) view.findViewById(R.id.etamount);

						// Only fill in the default amount when the selected item actually changed
						if (Integer.parseInt(hmList.get("pos")) != position) {
							// The server may send a missing default as the text "null", which is
							// skipped just like an empty value.
							if (defaultAmount != null && !defaultAmount.equalsIgnoreCase("null") && defaultAmount.length() > 0) {
								if (etAmt != null) {
									hmList.put("amount", defaultAmount);
									etAmt.setText(defaultAmount);
									listOfLineItems.set(pos, hmList);
									changeTotalAmount();
								}
							}
						}
						// pos is updated after the comparison above, so only a change of item
						// triggers the default fill.
						hmList.put("pos", Integer.toString(position));
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			etAmount.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Stores the typed text as the row amount and recalculates the total on every
					// keystroke.
					int posCurrent = (Integer) view.getTag();
					HashMap<String, String> hmPPTemp = listOfLineItems.get(posCurrent);
					Log.d("AMount", s.toString());
					hmPPTemp.put("amount", s.toString());
					listOfLineItems.set(posCurrent, hmPPTemp);
					changeTotalAmount();
				}
			});

			edtDetails.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					int posCurrent = (Integer) view.getTag();
					HashMap<String, String> hmPPTemp = listOfLineItems.get(posCurrent);
					hmPPTemp.put("details", s.toString());
					listOfLineItems.set(posCurrent, hmPPTemp);
				}
			});

			llLineItems.addView(view);
		}
	}

	/**
	 * Recomputes totalAmount from scratch on each call and shows it in tvTotalAmount, formatted
	 * with US grouping: 1234.5 is shown as "1,234.5".
	 */
	private void changeTotalAmount(){
		try{
			totalAmount = 0;
			for(HashMap<String, String> map : listOfLineItems){
				// An amount starting with '-' is added as entered once it has a digit after the
				// sign; a lone "-" is skipped. For example, rows 100 and -20 give 80.
				if(map.get("amount") != null && map.get("amount").length() > 0 && map.get("amount").charAt(0) == '-' && map.get("amount").trim().length() > 1){
					double amt = new Double(map.get("amount"));
					totalAmount += amt;
				}else if(map.get("amount") != null && map.get("amount").length() > 0 && map.get("amount").charAt(0) != '-' && map.get("amount").trim().length() > 0){
					double amt = new Double(map.get("amount"));
					// Discount and credit items reduce the total
					if("discount".equalsIgnoreCase(map.get("Name")) || "credit".equalsIgnoreCase(map.get("Name"))){
						totalAmount = totalAmount - amt;
					}else{
						totalAmount = totalAmount + amt;
					}
				}
			}
			NumberFormat myFormat = NumberFormat.getNumberInstance(Locale.US);
			String amount = myFormat.format(totalAmount);
			tvTotalAmount.setText(getString(R.string.total_amount) + ": " + amount);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
