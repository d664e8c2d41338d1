/*
 * Shows one school network's details in two steps. onCreateView reads the network id and title
 * from the arguments, then getNetwork fetches the whole networks list and adds the description and
 * status of the matching network. However the request ends, setMembership then appends this
 * school's rows from the cached school-network JSON, so the membership rows always come after the
 * network rows. The inflater and the row container are kept in fields because rows are added from
 * the request callback, after onCreateView has returned.
 */
package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.restapi.ParseController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Details of one school network from SchoolNetworkProctection (arguments "network_id" and
 * "network_name"): the network's description and status from the networks list, and this school's
 * membership of it from the cached school-network rows.
 */
public class SchoolNetworkProtectionDialog extends BaseDialogFragment {

    /**
     * Row container filled by getNetwork and setMembership; it is cleared only before the network
     * rows are added.
     */
    private LinearLayout llitems;
    private LayoutInflater inflater;
    /**
     * Matched by exact string equality against each row's Network_Identifier, so "7" and "07" are
     * different networks.
     */
    private String networkId = "";

    /**
     * The bundle is attached as the fragment's arguments rather than held in static fields, so
     * onCreateView can read "network_id" and "network_name" again after the fragment is
     * re-created.
     */
    public static SchoolNetworkProtectionDialog newInstance(Bundle args) {
        SchoolNetworkProtectionDialog frag = new SchoolNetworkProtectionDialog();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.detailsdialog, container, false);
        llitems = view.findViewById(R.id.llitemsrevenue);
        Bundle args = getArguments();
        if (args != null) {
            networkId = getText(args.getString("network_id"));
            ((TextView) view.findViewById(R.id.tvtitle)).setText(getText(args.getString("network_name")));
        }
        view.findViewById(R.id.btnclose).setOnClickListener(v -> dismiss());
        // Runs asynchronously: the view is returned empty, and the rows appear once the response
        // arrives.
        getNetwork();
        return view;
    }

    private void getNetwork() {
        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "networks");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // The response may arrive after the dialog has been dismissed; returning here
                // keeps rows from going into a detached view.
                if (!isAdded()) {
                    return;
                }
                // Clears the container so the description and status rows come first, ahead of the
                // membership rows that follow.
                llitems.removeAllViews();
                try {
                    JSONArray ary = new JSONArray(result);
                    for (int i = 0; i < ary.length(); i++) {
                        JSONObject obj = ary.getJSONObject(i);
                        // Only the first row whose id matches is shown. With no match, no network
                        // rows are added and only the membership rows follow.
                        if (obj.optString("Network_Identifier").equals(networkId)) {
                            addRow("Description", obj.optString("Network_Description"));
                            addRow("Network Status", obj.optString("Network_Status"));
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A malformed response keeps any rows already added and still falls through to
                    // the membership rows.
                    e.printStackTrace();
                }
                setMembership();
            }

            @Override
            public void onFailed(String error) {
                // A failed request drops the network rows but still shows the membership from the
                // local cache.
                if (isAdded()) {
                    setMembership();
                }
            }
        });
    }

    /**
     * Membership comes from the first cached row with this network id. For example, with networkId
     * "4" and a cached row {"Network_Identifier":"4","School_Network_Status":"Active"}, it adds
     * School, City and then Membership "Active". With no match or an unreadable cache, only
     * Membership "Not joined" is added.
     */
    private void setMembership() {
        String membership = "Not joined";
        try {
            JSONArray ary = new JSONArray(new UserPreference(getActivity()).getSchoolNetworkCache());
            for (int i = 0; i < ary.length(); i++) {
                JSONObject obj = ary.getJSONObject(i);
                if (obj.optString("Network_Identifier").equals(networkId)) {
                    addRow("School", obj.optString("School_Name"));
                    addRow("City", obj.optString("City"));
                    membership = obj.optString("School_Network_Status");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        addRow("Membership", membership);
    }

    private void addRow(String label, String value) {
        addFilledRow(inflater, llitems, label, value);
    }
}
