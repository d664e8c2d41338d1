/*
 * Lets the user pick classrooms and development categories and posts the pairing to the
 * child/development_classroom endpoint. onCreateView loads both lists from cached JSON, sorted by
 * name, and wires three buttons. Two of them open multi-select dialogs, which receive these lists
 * through static fields and report back with request codes 109 and 150; the third submits.
 * onActivityResult stores each returned selection, shows it as rows and, for categories, rebuilds
 * devIdJSON. Submitting needs both selections and sends one object per chosen classroom, each
 * carrying the same array of category ids.
 */
package com.telvavan.infoviewsims.fragment.creachenursery;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment;
import com.telvavan.infoviewsims.dialog.SelectMultipleDevelopmentCategoryDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssignClassCategory extends BaseFragment {
    private UserPreference pref;
    private Button btnSelectClass;
    private Button btnSelectCategory;
    private Button btnSubmit;
    private LinearLayout selectedclassllayout;
    private LinearLayout selectedcategoryllayout;
    private String selectedClassroom;
    private View view;
    /**
     * Request body of the latest submit; it is rebuilt every time submit runs.
     */
    JSONArray sendDataJSON = new JSONArray();
    /**
     * Category identifiers of the current category selection, shared by every classroom object in
     * the submit body.
     */
    JSONArray devIdJSON = new JSONArray();
    /**
     * All cached classrooms as maps with Classroom_Name and Classroom_Identifier, sorted by name
     * and handed to the classroom dialog.
     */
    ArrayList<HashMap<String, String>> listofClass = new ArrayList<>();
    ArrayList<HashMap<String, String>> listofDevCategory = new ArrayList<>();
    /**
     * Selections returned by the two dialogs under the "Mark" extra; they stay empty until a
     * dialog reports back, and submit sends nothing while either is empty.
     */
    ArrayList<HashMap<String, String>> receiveClassData = new ArrayList<>();
    ArrayList<HashMap<String, String>> receiveCategoryData = new ArrayList<>();

    /**
     * Attaches the given arguments, which Android restores when it recreates the fragment through
     * the empty constructor.
     */
    public static AssignClassCategory newInstance(Bundle bundle) {
        AssignClassCategory fragment = new AssignClassCategory();
        fragment.setArguments(bundle);
        return fragment;
    }

    public AssignClassCategory() {
        // Required empty public constructor
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.assignclasscategory, container, false);
        selectedclassllayout = (LinearLayout) view.findViewById(R.id.selectedclassllayout);
        selectedcategoryllayout = (LinearLayout) view.findViewById(R.id.selectedcategoryllayout);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.assign_class_category));
        // Both caches are read before the buttons are wired, so the lists are ready by the time a
        // selection dialog opens.
        getClassroom();
        getCategories();

        btnSelectClass = (Button) view.findViewById(R.id.btnselectclass);
        btnSelectCategory = (Button) view.findViewById(R.id.btnselectcategory);
        btnSubmit = (Button) view.findViewById(R.id.btnsubmit);

        btnSelectClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any dialog already shown under the "dialog" tag is removed in the same
                // transaction, so only one selection dialog is open at a time; addToBackStack lets
                // Back undo the show.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                DialogFragment newFragment = SelectMultipleClassRoomDialogFragment.newInstance();
                // The dialog reads its list from a static field, so this is assigned before show;
                // the same list object is shared. Request code 109 marks the result as classrooms
                // in onActivityResult.
                SelectMultipleClassRoomDialogFragment.listofClassRoom1 = listofClass;
                newFragment.setTargetFragment(AssignClassCategory.this, 109);
                newFragment.show(ft, "dialog");
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Warns when either selection is empty; the check below then skips the request, so
                // nothing is sent.
                if (receiveCategoryData == null || receiveCategoryData.size() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.select_classes));
                } else if (receiveClassData == null || receiveClassData.size() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.select_categories));
                }
                try {
                    if (receiveCategoryData.size() != 0 && receiveClassData.size() != 0) {
                        // Start from an empty payload so earlier submits are not sent again
                        sendDataJSON = new JSONArray();
                        // One object per selected classroom. For example, classrooms C1 and C2
                        // with categories 4 and 9 give [{Classroom_Identifier: C1,
                        // Development_Category_Identifier: [4, 9], ...}, {Classroom_Identifier:
                        // C2, Development_Category_Identifier: [4, 9], ...}].
                        for (int i = 0; i < receiveClassData.size(); i++) {
                            HashMap<String, String> map = receiveClassData.get(i);
                            JSONObject object = new JSONObject();
                            object.put("Classroom_Identifier", map.get("Classroom_Identifier"));
                            object.put("Development_Category_Identifier", devIdJSON);
                            // Created_By and Updated_By both take the user's name from
                            // preferences.
                            object.put("Created_By", pref.getName());
                            object.put("Updated_By", pref.getName());
                            sendDataJSON.put(object);
                        }
                        HashMap<String, String> deleteMap = new HashMap<>();
                        deleteMap.put("body", sendDataJSON.toString());
                        deleteMap.put("url", Constant.URL + "child/development_classroom");
                        // The response text is shown whether the POST succeeds or fails.
                        new ParseController(getActivity(), ParseController.HttpMethod.POST, deleteMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {
                                displayMessage(response);
                                // Only the displayed rows are removed; receiveClassData,
                                // receiveCategoryData and devIdJSON keep their contents.
                                selectedclassllayout.removeAllViews();
                                selectedcategoryllayout.removeAllViews();
                            }

                            @Override
                            public void onFailed(String response) {
                                displayMessage(response);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btnSelectCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                DialogFragment newFragment = SelectMultipleDevelopmentCategoryDialogFragment.newInstance();
                // Same pattern as the classroom button, with request code 150 marking a category
                // result.
                SelectMultipleDevelopmentCategoryDialogFragment.listofCategory1 = listofDevCategory;
                newFragment.setTargetFragment(AssignClassCategory.this, 150);
                newFragment.show(ft, "dialog");
            }
        });

        return view;
    }

    /**
     * Rebuilds listofClass from the classroom cache and returns the names in sorted order.
     * optString gives an empty string for a missing key, so the comparator never sees null. The
     * sort uses case-sensitive compareTo, so "b", "A" and "C" come out as "A", "C", "b".
     */
    private List<String> getClassroom() {
        List<String> dataset = new ArrayList<>();
        try {
            listofClass.clear();
            // If the cache is not a JSON array, the exception is caught and listofClass stays
            // empty, since it was cleared first.
            JSONArray array = new JSONArray(pref.getClassroomCache());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("Classroom_Name", object.optString("Classroom_Name"));
                map.put("Classroom_Identifier", object.optString("Classroom_Identifier"));
                listofClass.add(map);
            }
            if (listofClass.size() > 0) {
                Collections.sort(listofClass, new Comparator<HashMap<String, String>>() {
                    public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                        return map1.get("Classroom_Name").compareTo(map2.get("Classroom_Name"));
                    }
                });
                for (HashMap<String, String> model : listofClass) {
                    dataset.add(model.get("Classroom_Name"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataset;
    }

    /**
     * Same parsing and case-sensitive name sort as getClassroom, applied to development
     * categories; an empty cache array shows a toast and leaves the list empty.
     */
    private void getCategories() {
        try {
            listofDevCategory.clear();
            JSONArray array = new JSONArray(pref.getDevCategoryCache());
            if (array.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.no_category));
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("Development_Category_Identifier", object.optString("Development_Category_Identifier"));
                map.put("Development_Category_Name", object.optString("Development_Category_Name"));
                listofDevCategory.add(map);
            }

            if (listofDevCategory.size() > 0) {
                Collections.sort(listofDevCategory, new Comparator<HashMap<String, String>>() {
                    public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                        return map1.get("Development_Category_Name").compareTo(map2.get("Development_Category_Name"));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes read the selection from the "Mark" extra, so the dialog must return a
        // non-null Intent holding an ArrayList of maps.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 109) {
            receiveClassData = (ArrayList<HashMap<String, String>>) data.getSerializableExtra("Mark");
            selectedclassllayout.removeAllViews();
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            // The layout is emptied first, so a new selection replaces the rows instead of adding
            // to them; each row is tagged with its position in the selection.
            for (int i = 0; i < receiveClassData.size(); i++) {
                View view = layoutInflater.inflate(R.layout.rowassignclasscategory, selectedclassllayout, false);
                view.setTag(i);
                HashMap<String, String> map = receiveClassData.get(i);
                TextView txt = (TextView) view.findViewById(R.id.lineitem);
                txt.setText(map.get("Classroom_Name"));
                selectedclassllayout.addView(view);
            }
        }
        if (requestCode == 150) {
            receiveCategoryData = (ArrayList<HashMap<String, String>>) data.getSerializableExtra("Mark");
            selectedcategoryllayout.removeAllViews();
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < receiveCategoryData.size(); i++) {
                View view = layoutInflater.inflate(R.layout.rowassignclasscategory, selectedcategoryllayout, false);
                view.setTag(i);
                HashMap<String, String> map = receiveCategoryData.get(i);
                TextView txt = (TextView) view.findViewById(R.id.lineitem);
                txt.setText(map.get("Development_Category_Name"));
                selectedcategoryllayout.addView(view);
            }
            // Only the current selection's ids, each once
            devIdJSON = new JSONArray();
            // For example, a selection with identifiers 4 and 9 gives devIdJSON [4, 9], which
            // submit then attaches to every classroom.
            for (HashMap<String, String> devMap : receiveCategoryData) {
                devIdJSON.put(devMap.get("Development_Category_Identifier"));
            }
        }
    }
}
