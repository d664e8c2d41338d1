/*
 * Shows every network returned by the server as a row, marks the ones the school already belongs
 * to, and lets the user stage join and leave choices before sending them all in one submit.
 * Loading runs getNetworks, then getSchoolNetwork, which reads memberships from a stored cache or
 * from the server, then setData, which draws rows from listOfNetworks and matches them against
 * listOfSchoolNetworks. Each row map carries a Join_Leave marker (None, Joined or Leave). The
 * buttons change that marker, and callApi reads it to split rows into join, leave and reactivation
 * batches. Those batches share three done flags, and the list is reloaded only when all three are
 * true.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.SchoolNetworkProtectionDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolNetworkProctection extends BaseFragment
{
    /**
     * Container that setData fills with one inflated row per network; it is emptied before each
     * redraw.
     */
    private LinearLayout llayout;
    /**
     * Every network from the server, sorted by name. Each map also holds its row's Join_Leave
     * marker and, once matched, the school's membership id. Row views find their map here by
     * index.
     */
    private ArrayList<HashMap<String, String>> listOfNetworks = new ArrayList<>();
    /**
     * The school's memberships with their status. They are read to mark rows and to decide whether
     * a Joined row is a new join or a reactivation of an existing membership.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolNetworks = new ArrayList<>();
    private UserPreference pref;
    /**
     * A flag is set false while a batch of its kind is running and back to true when that batch
     * ends. A reload happens only when all three are true, so the batch that ends last triggers
     * it.
     */
    private boolean joinDone = true;
    private boolean leaveDone = true;
    private boolean updateDone = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.schoolnetworkprotection, container, false);

        // Created before getNetworks starts, because its callbacks read the school id and the
        // membership cache through this object.
        pref = new UserPreference(getActivity());

        setTitle(getString(R.string.school_networks));
        initUI(v);
        // Starts the load chain asynchronously; rows appear only after the network list arrives.
        getNetworks();

        return v;
    }

    private void initUI(View v)
    {
        llayout = (LinearLayout) v.findViewById(R.id.llayout);
        // The submit button sends all staged choices at once; the row buttons only change local
        // markers.
        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callApi();
            }
        });
    }

    private void getNetworks()
    {
        // Clearing the list and the rows first keeps a reload, such as the one after a submit,
        // from adding to the previous entries.
        listOfNetworks.clear();
        llayout.removeAllViews();

        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "networks");
        map.put("apiName", "getNetworks");

        // The response is parsed as a JSON array of network objects. A missing field throws and
        // lands in the catch, which shows the raw result as an error.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
        {
            @Override
            public void onSuccess(String result)
            {
                try
                {
                    JSONArray ary = new JSONArray(result);
                    if (ary.length() > 0)
                    {
                        for (int i = 0; i < ary.length(); i++)
                        {
                            JSONObject obj = ary.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Network_Identifier", obj.getString("Network_Identifier"));
                            map.put("Network_Name", obj.getString("Network_Name"));
                            map.put("Network_Description", obj.getString("Network_Description"));
                            map.put("Network_Status", obj.getString("Network_Status"));
                            // Every row starts at None; setData raises it to Joined when the
                            // school has an active membership.
                            map.put("Join_Leave", "None");
                            listOfNetworks.add(map);
                        }
                    }
                    else
                    {
                        // An empty array shows a note, and the size check below then skips
                        // drawing, so the area stays empty.
                        Utils.showAlert(getActivity(), "Note", getString(R.string.fail_record));
                    }

                    if (listOfNetworks.size() > 0)
                    {
                        // String.compareTo is case-sensitive, so for example Zeta sorts before
                        // alpha, because uppercase letters have lower character values.
                        Collections.sort(listOfNetworks, new Comparator<HashMap<String, String>>()
                        {
                            @Override
                            public int compare(HashMap<String, String> map1, HashMap<String, String> map2)
                            {
                                return map1.get("Network_Name").compareTo(map2.get("Network_Name"));
                            }
                        });

                        // getSchoolNetwork may answer later from the server. setData right after
                        // it draws the rows with whatever memberships are held now, and they are
                        // drawn again once the memberships arrive.
                        getSchoolNetwork();

                        setData();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    displayErrorAlert(result);
                }
            }

            @Override
            public void onFailed(String result)
            {
                displayErrorAlert(result);
            }
        });
    }

    private void getSchoolNetwork()
    {
        // Cleared first, so a repeated load, such as one after a failed submit, does not keep the
        // old memberships.
        listOfSchoolNetworks.clear();
        // A non-empty stored response is parsed instead of asking the server. A blank cache, which
        // a successful submit sets, forces a fresh request.
        if (pref.getSchoolNetworkCache().trim().length() > 0)
        {
            try
            {
                JSONArray ary = new JSONArray(pref.getSchoolNetworkCache());
                if (ary.length() > 0)
                {
                    for (int i = 0; i < ary.length(); i++)
                    {
                        JSONObject obj = ary.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Network_Identifier", obj.getString("Network_Identifier"));
                        map.put("School_Network_Identifier", obj.getString("School_Network_Identifier"));
                        map.put("School_Name", obj.getString("School_Name"));
                        map.put("City", obj.getString("City"));
                        map.put("School_Network_Status", obj.getString("School_Network_Status"));
                        map.put("Join_Leave", "Joined");
                        listOfSchoolNetworks.add(map);
                    }
                }

                // Rows are redrawn only when memberships exist. With none, the rows already drawn
                // show every network as not joined.
                if (listOfSchoolNetworks.size() > 0)
                {
                    setData();
                }
            }
            catch (Exception e)
            {
                // A malformed cache is only logged, and the rows stay as drawn, without membership
                // marks.
                e.printStackTrace();
            }
        }
        else
        {
            HashMap<String, String> map = new HashMap<>();
            // The school id from preferences selects whose memberships are returned.
            map.put("url", Constant.URL + "school/school_network?school_id=" + pref.getSchoolId());
            map.put("apiName", "getSchoolNetworks");

            new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
            {
                @Override
                public void onSuccess(String result)
                {
                    try
                    {
                        JSONArray ary = new JSONArray(result);
                        if (ary.length() > 0)
                        {
                            for (int i = 0; i < ary.length(); i++)
                            {
                                JSONObject obj = ary.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("Network_Identifier", obj.getString("Network_Identifier"));
                                map.put("School_Network_Identifier", obj.getString("School_Network_Identifier"));
                                map.put("School_Name", obj.getString("School_Name"));
                                map.put("City", obj.getString("City"));
                                map.put("School_Network_Status", obj.getString("School_Network_Status"));
                                map.put("Join_Leave", "Joined");
                                listOfSchoolNetworks.add(map);
                            }
                        }

                        // The raw response is cached only after all its entries are parsed, so a
                        // malformed entry does not leave the cache filled for later loads.
                        pref.setSchoolNetworkCache(result);

                        if (listOfSchoolNetworks.size() > 0)
                        {
                            setData();
                        }
                    }
                    catch (Exception e)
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
        }
    }

    private void setData()
    {
        llayout.removeAllViews();

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfNetworks.size(); i++)
        {
            final View view = inflater.inflate(R.layout.rowschoolnetworkprotection, llayout, false);
            // The row index is stored as the tag so that the click handlers below can find this
            // row's map in listOfNetworks.
            view.setTag(i);
            final HashMap<String, String> map = listOfNetworks.get(i);
            TextView tvname = (TextView) view.findViewById(R.id.tvname);
            TextView tvdescription = (TextView) view.findViewById(R.id.tvdescription);
            final Button btnJoin = (Button) view.findViewById(R.id.btnjoin);
            Button btnLeave = (Button) view.findViewById(R.id.btnleave);

            tvname.setText(map.get("Network_Name"));
            tvdescription.setText(getTextDesk(map.get("Network_Description")));

            // Mark networks the school already belongs to
            if (listOfSchoolNetworks.size() > 0)
            {
                for (HashMap<String, String> sNetMap : listOfSchoolNetworks)
                {
                    // Network ids are compared ignoring case. The first matching membership is
                    // used, and the loop then stops.
                    if (sNetMap.get("Network_Identifier").equalsIgnoreCase(map.get("Network_Identifier")))
                    {
                        // Only an Active membership shows as Joined. An Inactive one leaves the
                        // row at None but still records its membership id below, so a later Join
                        // on that row becomes a reactivation in callApi.
                        if (sNetMap.get("School_Network_Status").equalsIgnoreCase("Active"))
                        {
                            btnJoin.setText("Joined");
                            map.put("Join_Leave", "Joined");
                            btnJoin.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_green_selector));
                        }

                        map.put("School_Network_Identifier", sNetMap.get("School_Network_Identifier"));

                        break;
                    }
                }
            }

            // Join only stages the choice: it turns the button green and sets the marker. No
            // request is sent until submit.
            btnJoin.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    btnJoin.setText("Joined");
                    btnJoin.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_green_selector));
                    int pos = (Integer) view.getTag();
                    HashMap<String, String> map = listOfNetworks.get(pos);
                    map.put("Join_Leave", "Joined");
                    listOfNetworks.set(pos, map);
                }
            });

            btnLeave.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The join button returns to its plain look whatever the marker was.
                    btnJoin.setText("Join");
                    btnJoin.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_back_selector));
                    int pos = (Integer) view.getTag();
                    HashMap<String, String> map = listOfNetworks.get(pos);
                    // Only a row that was Joined and has a membership id becomes Leave. A Joined
                    // row without one returns to None, and a row at None stays None, so pressing
                    // Leave on it sends nothing.
                    if (map.get("Join_Leave").equalsIgnoreCase("Joined"))
                    {
                        map.put("Join_Leave", map.containsKey("School_Network_Identifier") ? "Leave" : "None");
                    }
                    listOfNetworks.set(pos, map);
                }
            });

            // Tapping the row view opens a details dialog for that network, passing its id and
            // name as arguments.
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int pos = (Integer) view.getTag();
                    String networkId = listOfNetworks.get(pos).get("Network_Identifier");
                    String networkName = listOfNetworks.get(pos).get("Network_Name");

                    Bundle args = new Bundle();
                    args.putString("network_id", networkId);
                    args.putString("network_name", networkName);

                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    // Any dialog already shown under the tag dialog is removed in the same
                    // transaction, so opening a new one replaces it.
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null)
                    {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    SchoolNetworkProtectionDialog filterDialog = SchoolNetworkProtectionDialog.newInstance(args);
                    filterDialog.show(ft, "dialog");
                }
            });

            llayout.addView(view);
        }
    }

    private void callApi()
    {
        final ArrayList<HashMap<String, String>> join = new ArrayList<>();
        final ArrayList<HashMap<String, String>> leave = new ArrayList<>();
        final ArrayList<HashMap<String, String>> update = new ArrayList<>();

        // Sort networks into new joins, leaves and reactivations of inactive memberships
        for (int a = 0; a < listOfNetworks.size(); a++)
        {
            HashMap<String, String> map = listOfNetworks.get(a);
            // Example: a Joined row whose network has an Inactive membership goes to update. One
            // with an Active membership matches and is skipped, since nothing changed. One with no
            // membership goes to join.
            if (map.get("Join_Leave").equalsIgnoreCase("Joined"))
            {
                boolean isJoined = false;
                for (HashMap<String, String> sMap : listOfSchoolNetworks)
                {
                    if (sMap.get("Network_Identifier").equalsIgnoreCase(map.get("Network_Identifier")))
                    {
                        isJoined = true;
                        if (sMap.get("School_Network_Status").equalsIgnoreCase("Inactive"))
                        {
                            update.add(map);
                        }
                        break;
                    }
                }
                if (!isJoined)
                {
                    join.add(map);
                }
            }
            else if (map.get("Join_Leave").equalsIgnoreCase("Leave"))
            {
                // Leave rows carry the membership id recorded by setData, which leaveNet sends
                // back to the server.
                leave.add(map);
            }
        }

        // Joins wait for the confirmation dialog, while leaves and updates below start at once, so
        // several batches can be in flight together.
        if (join.size() > 0)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage("You have made an excellent decision to protect your school from financial loss by joining this network. Click \u201cYes\u201d to indicate your compliance with the school network protection policy outlined by Sample Systems Ltd. For details of the policy, click on this link ");
            alertDialogBuilder.setTitle("NOTE");

            alertDialogBuilder.setNegativeButton("No, I won't join",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            // Declining sends nothing. joinDone stays true, so the other batches
                            // can still trigger the reload.
                            joinDone = true;
                        }
                    });

            alertDialogBuilder.setPositiveButton("Yes, Join Network",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            // Clearing joinDone before sending keeps a leave or update batch that
                            // ends first from reloading while joins are still in flight.
                            joinDone = false;
                            joinNet(join);
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }

        if (leave.size() > 0)
        {
            // Cleared before sending so that a join or update batch that ends first does not
            // reload while leaves are still in flight.
            leaveDone = false;
            leaveNet(leave);
        }

        if (update.size() > 0)
        {
            updateDone = false;
            updateNet(update);
        }

        // With nothing staged, the screen is closed by popping the back stack.
        if (join.size() == 0 && leave.size() == 0 && update.size() == 0)
        {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Sends one PUT per network being left, reports each failure, and finishes once all have
     * answered.
     */
    private void leaveNet(final ArrayList<HashMap<String, String>> leaveArray)
    {
        try
        {
            // Single-element arrays let the anonymous callbacks change the counters, because
            // captured locals must be effectively final. With three leaves where the second fails,
            // finished reaches 3 on the last answer and failed stays true, so no success alert
            // appears.
            final int[] finished = {0};
            final boolean[] failed = {false};
            for (int i = 0; i < leaveArray.size(); i++)
            {
                HashMap<String, String> map = leaveArray.get(i);

                JSONObject json = new JSONObject();
                json.put("School_Identifier", pref.getSchoolId());
                json.put("Network_Identifier", map.get("Network_Identifier"));
                // Leaving is sent as a status change to Inactive on the existing membership, using
                // its membership id.
                json.put("School_Network_Status", "Inactive");
                json.put("School_Network_Identifier", map.get("School_Network_Identifier"));
                json.put("Updated_By", pref.getName());

                HashMap<String, String> map1 = new HashMap<>();
                map1.put("url", Constant.URL + "school_network");
                map1.put("body", json.toString());

                new ParseController(getActivity(), ParseController.HttpMethod.PUT, map1, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
                {
                    @Override
                    public void onSuccess(String result)
                    {
                        // The batch is finished only when every request has answered. A success
                        // alert is shown then only if no request in the batch failed.
                        finished[0]++;
                        if (finished[0] == leaveArray.size())
                        {
                            if (!failed[0])
                            {
                                displaySuccessAlert(result);
                            }
                            leaveDone = true;
                            if (updateDone && joinDone && leaveDone)
                            {
                                // Clearing the cache makes the reload fetch memberships from the
                                // server again, and reloading all networks resets each row's marker.
                                pref.setSchoolNetworkCache("");
                                getNetworks();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String result)
                    {
                        finished[0]++;
                        failed[0] = true;
                        displayErrorAlert(result);
                        if (finished[0] == leaveArray.size())
                        {
                            leaveDone = true;
                            if (updateDone && joinDone && leaveDone)
                            {
                                // On failure the cache is not cleared, so memberships are reloaded
                                // from the stored response if one exists.
                                getSchoolNetwork();
                            }
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void joinNet(final ArrayList<HashMap<String, String>> joinArray)
    {
        try
        {
            for (int i = 0; i < joinArray.size(); i++)
            {
                HashMap<String, String> map = joinArray.get(i);

                JSONObject json = new JSONObject();
                json.put("School_Identifier", pref.getSchoolId());
                json.put("Network_Identifier", map.get("Network_Identifier"));
                json.put("School_Network_Status", "Active");
                json.put("Created_By", pref.getName());
                json.put("Updated_By", pref.getName());

                // The loop index is kept so that only the callback of the last request sent
                // reports and ends the batch. Callbacks for earlier requests do nothing.
                final int count = i;

                HashMap<String, String> map1 = new HashMap<>();
                // Joins are POSTed to a separate path from leaves and updates, and the body has no
                // membership id because none exists yet.
                map1.put("url", Constant.URL + "school/school_network");
                map1.put("body", json.toString());

                new ParseController(getActivity(), ParseController.HttpMethod.POST, map1, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
                {
                    @Override
                    public void onSuccess(String result)
                    {
                        if (count == joinArray.size() - 1)
                        {
                            displaySuccessAlert(result);
                            joinDone = true;
                            if (updateDone && joinDone && leaveDone)
                            {
                                // Clearing the cache forces the reload to fetch the new
                                // memberships from the server instead of the stored response.
                                pref.setSchoolNetworkCache("");
                                getNetworks();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String result)
                    {
                        if (count == joinArray.size() - 1)
                        {
                            displayErrorAlert(result);
                            joinDone = true;
                            if (updateDone && joinDone && leaveDone)
                            {
                                // After a failure the memberships are reloaded without clearing
                                // the cache, and the network list itself is not fetched again.
                                getSchoolNetwork();
                            }
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void updateNet(final ArrayList<HashMap<String, String>> updateArray)
    {
        try
        {
            for (int i = 0; i < updateArray.size(); i++)
            {
                HashMap<String, String> map = updateArray.get(i);

                JSONObject json = new JSONObject();
                json.put("School_Identifier", pref.getSchoolId());
                json.put("Network_Identifier", map.get("Network_Identifier"));
                // Reactivation keeps the existing membership id and sets its status back to
                // Active.
                json.put("School_Network_Status", "Active");
                json.put("School_Network_Identifier", map.get("School_Network_Identifier"));
                json.put("Updated_By", pref.getName());

                final int count = i;

                HashMap<String, String> map1 = new HashMap<>();
                map1.put("url", Constant.URL + "school_network");
                map1.put("body", json.toString());

                new ParseController(getActivity(), ParseController.HttpMethod.PUT, map1, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
                {
                    @Override
                    public void onSuccess(String result)
                    {
                        // As in joinNet, only the outcome of the last request sent decides the
                        // alert and whether the reload runs.
                        if (count == updateArray.size() - 1)
                        {
                            displaySuccessAlert(result);
                            updateDone = true;
                            if (updateDone && joinDone && leaveDone)
                            {
                                // Once every batch is done, the cache is cleared and the whole
                                // list is fetched again, which resets each row's marker.
                                pref.setSchoolNetworkCache("");
                                getNetworks();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String result)
                    {
                        if (count == updateArray.size() - 1)
                        {
                            displayErrorAlert(result);
                            updateDone = true;
                            if (updateDone && joinDone && leaveDone)
                            {
                                getSchoolNetwork();
                            }
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
