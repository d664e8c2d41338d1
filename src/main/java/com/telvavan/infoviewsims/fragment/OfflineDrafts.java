/*
 * Lists the current user's offline drafts read from DatabaseHelper and lets each one be deleted.
 * masterlistOfData holds every loaded record, while listOfData holds the subset shown by
 * DraftAdapter. Picking a date writes into edtDate, whose watcher calls sortedList to rebuild
 * listOfData from the master list. Deleting removes the record from both lists and from the
 * database. One minute after the view is created, the master list is reloaded and filtered again
 * if the device is not offline.
 */
package com.telvavan.infoviewsims.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.services.NetworkChangeReceiver;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class OfflineDrafts extends BaseFragment {

    private RecyclerView rlayout;
    private DraftAdapter draftAdapter;
    private DatabaseHelper dbHelper;
    /**
     * Rows the adapter shows; it must stay a separate list from masterlistOfData, because
     * sortedList clears it before refilling.
     */
    private ArrayList<HashMap<String, String>> listOfData = new ArrayList<>();
    /**
     * Every draft loaded for the user, unfiltered; filtering always starts from here.
     */
    private ArrayList<HashMap<String, String>> masterlistOfData = new ArrayList<>();
    private UserPreference pref;
    private EditText edtDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so setList in onCreateView can read the drafts at once.
        dbHelper = new DatabaseHelper(getActivity());
        pref = new UserPreference(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.offline_drafts, container, false);

        rlayout = view.findViewById(R.id.rlayout);
        edtDate = view.findViewById(R.id.etdate);
        view.findViewById(R.id.imgdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment date = new DatePickerFragment();
                // The picker writes the chosen date into edtDate, which fires the text watcher
                // below.
                date.setEditTextToDisplay(edtDate);
                date.show(getChildFragmentManager(), null);
            }
        });

        edtDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                sortedList();
            }
        });

        if (dbHelper != null) {
            try {
                setList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs once, 60000 ms (one minute) after the view is created, and skips the reload while
        // NetworkChangeReceiver reports offline.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!NetworkChangeReceiver.isOffline) {
                    if (dbHelper != null) {
                        masterlistOfData = dbHelper.getUIBody(pref.getUserId());
                        sortedList();
                    }
                }
            }
        }, 60000);

        setTitle(getString(R.string.offline_drafts));
        return view;
    }

    private void setList() {

        masterlistOfData = dbHelper.getUIBody(pref.getUserId());
        // A new list holding the same maps, so clearing or removing from the shown list leaves the
        // master list intact.
        listOfData = new ArrayList<>(masterlistOfData);

        draftAdapter = new DraftAdapter();
        rlayout.setAdapter(draftAdapter);
        rlayout.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void removeObj(int pos) {

        // Matches the shown row to its master record by ID, ignoring case, and deletes only the
        // first match from the database.
        for (HashMap<String, String> hm : masterlistOfData) {
            if (getText(hm.get("ID")).equalsIgnoreCase(listOfData.get(pos).get("ID"))) {
                masterlistOfData.remove(hm);
                dbHelper.deleteRecord(hm.get("ID"));
                // The loop must stop right after removing from the list it iterates; continuing
                // would throw ConcurrentModificationException.
                break;
            }
        }

        listOfData.remove(pos);
        // Only the removed row is animated out; rows below shift up.
        draftAdapter.notifyItemRemoved(pos);
    }

    private void sortedList() {
        listOfData.clear();
        String selectedDate = edtDate.getText().toString();
        // An empty date shows every draft; otherwise only drafts whose CREATED_DATETIME, converted
        // by Utils.getDateForAPPSQ, equals the entered text, ignoring case.
        if (getText(selectedDate).trim().length() > 0) {
            for (HashMap<String, String> hmMaster : masterlistOfData) {
                if (selectedDate.equalsIgnoreCase(Utils.getDateForAPPSQ(hmMaster.get("CREATED_DATETIME")))) {
                    listOfData.add(hmMaster);
                }
            }
        } else {

            for (HashMap<String, String> hm : masterlistOfData) {
                listOfData.add(hm);
            }
        }
        // The whole list is redrawn, since any number of rows may have changed.
        draftAdapter.notifyDataSetChanged();
    }

    private class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.rowofflinedata, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {

            HashMap<String, String> hm = listOfData.get(i);

            TextView tvUI_Name = viewHolder.tvUIName;
            TextView tvDate = viewHolder.tvDate;

            tvUI_Name.setText(hm.get("UI_NAME"));
            tvDate.setText(hm.get("CREATED_DATETIME"));
        }

        @Override
        public int getItemCount() {
            return listOfData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView tvUIName;
            TextView tvDate;
            ImageView imgDelete;

            public ViewHolder(View view) {
                super(view);

                tvUIName = view.findViewById(R.id.tvname);
                tvDate = view.findViewById(R.id.tvdate);
                imgDelete = view.findViewById(R.id.imgdelete);

                imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time, not bind time, so it stays correct
                        // after earlier rows were removed.
                        int position = getAdapterPosition();
                        // a row already being removed has no position
                        if (position != RecyclerView.NO_POSITION) {
                            removeObj(position);
                        }
                    }
                });
            }
        }
    }
}
