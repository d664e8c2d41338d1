/*
 * Shows the inventory menu as five buttons, each visible only when its matching permission flag in
 * UserPreference is set. A single click listener handles all five buttons by view id. On a click
 * it checks that button's permission flag again and builds the matching screen fragment, or shows
 * the permission message. Only when a fragment was built is it passed to
 * mCommitCallback.onFragmentCommit with true.
 */
package com.telvavan.infoviewsims.fragment.Inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.utils.Utils;

public class InventoryMgtFragment extends BaseFragment {
    /**
     * Created in onCreateView and read twice: once when visibility is set at inflate time, and
     * again on every click.
     */
    private UserPreference pref;

    /**
     * Passing the arguments through setArguments lets the framework restore them when it recreates
     * the fragment.
     */
    public static InventoryMgtFragment newInstance(Bundle args) {
        InventoryMgtFragment fragment = new InventoryMgtFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.inventorymgt, container, false);
        // Must be set before initUI, because the visibility calls there read permission flags from
        // it.
        pref = new UserPreference(getActivity());
        initUI(v);
        return v;
    }

    private void initUI(View view) {
        // All five buttons share one listener, which tells them apart by id in its switch.
        view.findViewById(R.id.btnallinventoryitems).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btncategories).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnsales).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnitemhistory).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btninventory).setOnClickListener(onButtonClick);
        setTitle(getString(R.string.sims_dashboard_inventory_management));
        // GONE rather than INVISIBLE, so a denied button also gives up its space in the layout.
        view.findViewById(R.id.btnallinventoryitems).setVisibility(pref.getPERMISSION_INVENTORYITEMS() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btncategories).setVisibility(pref.getPERMISSION_INVENTORYCATEGORIES() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnsales).setVisibility(pref.getPERMISSION_INVENTORYSTOCKSALES() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnitemhistory).setVisibility(pref.getPERMISSION_INVENTORYITEMHISTORY() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btninventory).setVisibility(pref.getPERMISSION_INVENTORYBYVENDOR() ? View.VISIBLE : View.GONE);

    }

    View.OnClickListener onButtonClick = new View.OnClickListener() {
        // Kept as a field of the listener, so it is reset at the start of every click; without
        // that, a denied click would commit the fragment chosen by the click before.
        Fragment newFragment = null;

        @Override
        public void onClick(View v) {
            newFragment = null;
            switch (v.getId()) {

                case R.id.btnallinventoryitems:
                    // The flag is read again at click time instead of trusting visibility, so a
                    // button only builds its screen while its permission holds.
                    if (pref.getPERMISSION_INVENTORYITEMS())
                        newFragment = new SearchAllInventoryItems();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btncategories:
                    if (pref.getPERMISSION_INVENTORYCATEGORIES())
                        newFragment = new SearchInventoryCategories();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnsales:
                    if (pref.getPERMISSION_INVENTORYSTOCKSALES())
                        newFragment = new InventoryStockSales();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;


                case R.id.btnitemhistory:
                    if (pref.getPERMISSION_INVENTORYITEMHISTORY())
                        newFragment = new InventoryItemHistory();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btninventory:
                    if (pref.getPERMISSION_INVENTORYBYVENDOR())
                        newFragment = new InventoryByVendor();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;
            }
            // A fragment is committed only once one has been chosen. A denied click and ids not
            // handled by the switch leave newFragment null.
            if (newFragment != null)
                mCommitCallback.onFragmentCommit(newFragment, true);
        }
    };

}
