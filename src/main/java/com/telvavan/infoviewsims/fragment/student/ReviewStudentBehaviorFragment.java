/*
 * Lets the user choose a past date range, fetches that student's behavior and discipline records
 * from the server, and lists them as tappable rows. The student id comes from the fragment
 * arguments in onResume, so submit can only run a search after that. A successful search refills
 * listofBehavior, and setData then rebuilds the rows from it. Row clicks read that list by index
 * to open a review dialog. The delete button copies every loaded record into a new list and passes
 * it to a delete screen, so it relies on a search having filled the list first.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.adapter.BehaviorAdapter;
import com.telvavan.infoviewsims.dialog.BehaviorReviewDialogFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewStudentBehaviorFragment extends BaseFragment {

    /**
     * Filled by hand with one inflated row per record in setData rather than through an adapter.
     */
    private LinearLayout lvBehaviorList;
    private EditText etFromDate, etToDate;
    private String mStudentID;

    /**
     * One map per record, keyed by the server's field names as they arrive; submit refills it, and
     * setData, row clicks and the delete button read it.
     */
    private ArrayList<HashMap<String, String>> listofBehavior = new ArrayList<>();
    private BehaviorAdapter mAdapter;

    /**
     * The bundle should carry "student_id", which onResume reads.
     */
    public static ReviewStudentBehaviorFragment getInstance(Bundle args){
        ReviewStudentBehaviorFragment f = new ReviewStudentBehaviorFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_behavior_detail, container,
                false);
        initUI(v);
        // initUI only registers listeners, so mContext is set before any of them can run submit.
        mContext = getActivity();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on each resume; if the key is absent, mStudentID keeps its earlier value, which is
        // null at first, and submit then refuses to search.
        Bundle bundle = getArguments();
        if(bundle != null && bundle.containsKey("student_id"))
            mStudentID = bundle.getString("student_id");
    }

    private void initUI(View v){
        // declare date pickers
        v.findViewById(R.id.chooseStartDate_ImageView_BehaviorDetailFragment)
                .setOnClickListener(mShowDatePicker);
        v.findViewById(R.id.chooseEndDate_ImageView_BehaviorDetailFragment)
                .setOnClickListener(mShowDatePicker);

        // declare Button
        v.findViewById(R.id.cancel_Button_BehaviorDetailFragment).setOnClickListener(mBtnClickListener);
        v.findViewById(R.id.submit_Button_BehaviorDetailFragment).setOnClickListener(mBtnClickListener);
        v.findViewById(R.id.btndelete).setOnClickListener(mBtnClickListener);

        // declare EditText
        etFromDate = (EditText) v.findViewById(R.id.startDate_EditText_BehaviorDetailFragment);
        etToDate = (EditText) v.findViewById(R.id.endDate_EditText_BehaviorDetailFragment);

        // declare LinearLayout
        lvBehaviorList = (LinearLayout) v.findViewById(R.id.behavior_ListView_BehaviorDetailFragment);

        setTitle(getString(R.string.behavior_detail));


    }

    /**
     * Both calendar icons share this listener, and the clicked view's id decides which EditText
     * the picker writes the chosen date into.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            PastDatePickerDialog dailog = new PastDatePickerDialog();

            switch (v.getId()) {
                case R.id.chooseStartDate_ImageView_BehaviorDetailFragment:

                    dailog.setEditTextToDisplay(etFromDate);
                    break;

                case R.id.chooseEndDate_ImageView_BehaviorDetailFragment:
                    dailog.setEditTextToDisplay(etToDate);
                    break;

                default:
                    break;
            }

            // The child fragment manager ties the picker to this fragment rather than to the
            // activity.
            dailog.show(getChildFragmentManager(), null);
        }

    };


    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.cancel_Button_BehaviorDetailFragment:
                    // Pops the activity's back stack and returns to the previous screen without
                    // searching.
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;

                case R.id.submit_Button_BehaviorDetailFragment:
                    submit();
                    break;
                case R.id.btndelete:


                    // Each loaded record is copied under the key names the delete screen reads,
                    // with isChecked set to "false" so that nothing starts selected; for example,
                    // a record whose Behavior_Type is X becomes a map whose Behaviour is X.
                    ArrayList<HashMap<String, String>> listofDelete = new ArrayList<HashMap<String,String>>();
                    if (listofBehavior.size() > 0) {
                        for (int i = 0; i < listofBehavior.size(); i++) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("Date",listofBehavior.get(i).get("Behavior_Datetime"));
                            map.put("Behaviour",listofBehavior.get(i).get("Behavior_Type"));
                            map.put("Behaviour_Details",listofBehavior.get(i).get("Bahavior_Details"));
                            map.put("Behaviour_Identifier",listofBehavior.get(i).get("Behavior_Discipline_Identifier"));
                            map.put("isChecked","false");
                            listofDelete.add(map);
                        }
                        if(listofDelete.size() > 0){
                            deleteBehaviour(listofDelete);
                        }
                    } else {
                        // No search has run yet, or the last one returned nothing, so there is
                        // nothing to delete.
                        Utils.showToast(getActivity(), getString(R.string.fail_record));

                    }

                    break;



                default:
                    break;
            }

        }
    };

    /**
     * Checks run in this order: student id, start date present, start date valid, end date
     * present, end date valid, start date not in the future, end date not in the future; the first
     * failure shows a single toast and stops.
     */
    private void submit(){
        if (mStudentID == null || mStudentID.isEmpty()) {
            Utils.showToast(mContext, getString(R.string.error)
                    + " " + getString(R.string.studentid));
            return;
        }

        if (etFromDate.getText().toString().trim().isEmpty()) {
            Utils.showToast(mContext, getString(R.string.enter)
                    + " "
                    + getString(R.string.start_date));
            return;
        }

        if(!Utils.chkUIDateIsValid(etFromDate.getText().toString())){
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            return;
        }
        if (etToDate.getText().toString().trim().isEmpty()) {
            Utils.showToast(mContext, getString(R.string.enter)
                    + " "
                    + getString(R.string.end_date));
            return;
        }

        if(!Utils.chkUIDateIsValid(etToDate.getText().toString())){
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            return;
        }

        if(Utils.chkDateInFuture(etFromDate.getText().toString())){
            Utils.showToast(getActivity(), getString(R.string.datefuture));
            // Focus moves to the field that failed so the user can correct it directly.
            etFromDate.requestFocus();
            return;
        }
        if(Utils.chkDateInFuture(etToDate.getText().toString())){
            Utils.showToast(getActivity(), getString(R.string.datefuture));
            etToDate.requestFocus();
            return;
        }

        // Converts the dates from the format shown on screen to the format the API expects before
        // they go into the URL.
        String strFromdate = Utils.sendDateToApi(etFromDate.getText().toString());
        String strToDate = Utils.sendDateToApi(etToDate.getText().toString());


        Map<String, String> data = new HashMap<String, String>();
        // The student id and both converted dates are sent as query parameters of a GET to the
        // behavior_discipline endpoint.
        data.put("url", Constant.URL + "behavior_discipline?student_id="+mStudentID+"&date_from="+strFromdate+"&date_to="+strToDate);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, data, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {

                try {

                    // The response must be a JSON array whose objects hold all seven keys;
                    // getString throws on a missing key, and the catch below then leaves the list
                    // only partly refilled and the rows on screen unchanged.
                    JSONArray data = new JSONArray(result);
                    HashMap<String, String> map;
                    // Cleared before the refill so that a new search replaces the earlier records
                    // instead of adding to them.
                    listofBehavior.clear();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        map = new HashMap<String, String>();
                        map.put("Behavior_Discipline_Identifier",
                                item.getString("Behavior_Discipline_Identifier"));
                        map.put("Behavior_Type", item.getString("Behavior_Type"));
                        map.put("Behavior_Datetime",
                                item.getString("Behavior_Datetime"));
                        map.put("Bahavior_Details", item.getString("Bahavior_Details"));
                        map.put("Disciplinary_Action",
                                item.getString("Disciplinary_Action"));
                        map.put("Disciplinary_Datetime",
                                item.getString("Disciplinary_Datetime"));
                        map.put("Behavior_Point", item.getString("Behavior_Point"));

                        listofBehavior.add(map);
                    }
                    mAdapter = new BehaviorAdapter(
                            getActivity(), listofBehavior);

                    if (listofBehavior.size() > 0) {
                        setData();

                    } else {
                        // An empty result still clears the rows from the earlier search, so none
                        // of them remain on screen.
                        lvBehaviorList.removeAllViews();
                    }
                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

            @Override
            public void onFailed(String result) {


            }

        });

    }

    /**
     * Rebuilds every row from listofBehavior; the earlier rows are removed first so that they do
     * not stack up across searches.
     */
    private void setData() {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        lvBehaviorList.removeAllViews();

        for (int i = 0; i < listofBehavior.size(); i++) {
            View row = inflater.inflate(R.layout.item_behavior_detail,
                    lvBehaviorList, false);

            HashMap<String, String> item = listofBehavior.get(i);

            TextView tvDate = (TextView) row
                    .findViewById(R.id.date_TextView_ItemBehaviorDetail);
            TextView tvBehavior = (TextView) row
                    .findViewById(R.id.behavior_TextView_ItemBehaviorDetail);
            TextView tvDetail = (TextView) row
                    .findViewById(R.id.detail_TextView_ItemBehaviorDetail);

            // The stored API date is converted back to the display format; type and details are
            // shown as received.
            tvDate.setText(Utils.getDateForAPP(item.get("Behavior_Datetime")));
            tvBehavior.setText(item.get("Behavior_Type"));
            tvDetail.setText(item.get("Bahavior_Details"));

            // The row's index is kept as its tag so the click handler can find its record; it
            // matches the list because each new search rebuilds all the rows.
            row.setTag(i);
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {


                    int pos = (int) view.getTag();

                    HashMap<String, String> map = listofBehavior.get(pos);
                    FragmentTransaction transection = getActivity().getSupportFragmentManager().beginTransaction();
                    // Any dialog already tagged "dialog" is removed in the same transaction, so
                    // only one review dialog is open at a time, and the back stack entry lets Back
                    // undo the transaction.
                    Fragment preFrag = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if(preFrag != null)
                        transection.remove(preFrag);
                    transection.addToBackStack(null);
                    BehaviorReviewDialogFragment dailog = new BehaviorReviewDialogFragment();
                    // The record reaches the dialog through a static field on its class rather
                    // than through arguments, so it must be set before show.
                    BehaviorReviewDialogFragment.map = map;
                    // Request code 101 with this fragment as the target lets the dialog report
                    // back here.
                    dailog.setTargetFragment(ReviewStudentBehaviorFragment.this, 101);
                    dailog.show(transection, "dialog");

                }
            });
            lvBehaviorList.addView(row);
        }
    }
    /**
     * The list reaches BehaviourDelete through a static field set before the host activity is
     * asked, through mCommitCallback, to commit the new fragment.
     */
    private void deleteBehaviour(ArrayList<HashMap<String, String>> listOfDeleteBehaviour){
        BehaviourDelete f = new BehaviourDelete();
        BehaviourDelete.listOfDeleteBehaviour = listOfDeleteBehaviour;
        mCommitCallback.onFragmentCommit(f, true);
    }

}
