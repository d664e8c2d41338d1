/*
 * Lets the user narrow a branch, a classroom and a subject, pick a development category, see that
 * category's list items as rows, and open CreateChildDevelopmentCategory with them. The dropdowns
 * form a chain: a branch filters classrooms, a classroom or subject pick fetches categories, and a
 * category pick fetches its list items. Each name list shown in a dropdown is rebuilt in the same
 * order as a backing list of maps, so an index found by matching the typed text picks the right
 * map. Fetches go through ParseController, and each success callback rebuilds the next part of the
 * screen.
 */
package com.telvavan.infoviewsims.fragment.creachenursery;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildCategoryReview extends BaseFragment
{
	/**
	 * These fields are used as dropdowns, and a choice is resolved by matching their current text
	 * against a name list, not by the clicked position.
	 */
	AutoCompleteTextView spnClass,spnCategory,spBranch,spSubject;
	Button btnupdate;


	LinearLayout llayout;
	private UserPreference pref;
	private String[] strClass,strCategory;
	/**
	 * Holds the name of the classroom last chosen in spnClass, and it is sent on as Class_Name.
	 */
	String bundleClassroom;
	/**
	 * Holds the classrooms on offer, either a copy of the full list or the branch-filtered one;
	 * listClassroom holds their names at the same indexes.
	 */
	ArrayList<HashMap<String, String>> listofClass = new ArrayList<>();
	ArrayList<HashMap<String, String>> listofDevCategory = new ArrayList<>();
	ArrayList<HashMap<String, String>> listofAssessment = new ArrayList<>();

	/**
	 * These are copies of the static lists taken when the fragment is built, so later changes to
	 * the static lists are not seen here.
	 */
	private ArrayList<HashMap<String, String>> masterListofClassRoom = new ArrayList<>(ClassRoom.listOfClassroom);
	private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
	private ArrayList<Course> listOfCourse = new ArrayList<>(Course.listOfCourses);

	private List<String> listClassroom = new ArrayList<>();
	private List<String> listCategory = new ArrayList<>();
	private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
	private List<String> listCourse = new ArrayList<>();

	public ChildCategoryReview()
	{
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_child_category_review, container, false);
		setTitle(getString(R.string.childcategoryreview));
		spnClass 	= 	(AutoCompleteTextView) view.findViewById(R.id.spclassroom);
		spnCategory = 	(AutoCompleteTextView) view.findViewById(R.id.spcategory);
		spBranch 	=	(AutoCompleteTextView) view.findViewById(R.id.spbranch);
		spSubject 	= 	(AutoCompleteTextView)view.findViewById(R.id.spsubject);
		btnupdate = (Button) view.findViewById(R.id.btnupdate);
		llayout = (LinearLayout) view.findViewById(R.id.llayoutchilddevelopmentcategory);

		pref = new UserPreference(getActivity());
		strClass = getResources().getStringArray(R.array.classroom);
		strCategory = getResources().getStringArray(R.array.selectcategory);

		// The branch picker row is shown only when at least one branch exists.
		if (listofBranch.size() > 0)
			view.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);


		ImageView img1 =	 (ImageView)view.findViewById(R.id.imgclassroom);
		ImageView img3 = (ImageView)view.findViewById(R.id.imgsubject);
		ImageView img2 =	 (ImageView)view.findViewById(R.id.imgcategory);
		ImageView img4 =	 (ImageView)view.findViewById(R.id.imgbranch);


		// These list objects are never reassigned; later code clears and refills them in place.
		setDropdownFilter(spnClass, img1, listClassroom);
		setDropdownFilter(spSubject, img3, listCourse);
		setDropdownFilter(spnCategory, img2, listCategory);
		setDropdownFilter(spBranch, img4, listBranch);

		// setBranch may set the branch text before its TextWatcher is attached, and setText fires
		// no item click, so the classroom list stays unfiltered at start.
		getClassroom();
		setBranch();
		setCourse();

		return view;
	}


	private void getClassroom()
	{
		// Takes a fresh copy so that a later branch filter replaces listofClass without touching
		// the master list.
		listofClass = new ArrayList<>(masterListofClassRoom);
		setClassroom();
	}

	private void setClassroom() {
		listClassroom.clear();
		for (HashMap<String,String> map:listofClass
		) {

			listClassroom.add(map.get("Classroom_Name"));
		}
		spnClass.setAdapter(spinnerAdap2(listClassroom));
		spnClass.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The click position counts only the filtered suggestions, so the index is found
				// from the text in the full name list instead. For example, with A, B and C,
				// typing "C" and tapping the only suggestion gives i = 0 but index = 2.
				int index = listClassroom.indexOf(spnClass.getText().toString());
				if (index>-1) {
					String classid = listofClass.get(index).get("Classroom_Identifier");
					bundleClassroom=listofClass.get(index).get("Classroom_Name");
					getCategories(classid);
				}
			}
		});
	}

	private void setCourse() {
		listCourse.clear();
		for (Course course:listOfCourse
		) {
			listCourse.add(course.getName());
		}

		spSubject.setAdapter(spinnerAdap2(listCourse));
		spSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Picking a subject after a classroom fetches the categories again, now filtered
				// by course; with no matching classroom text nothing happens.
				if (listClassroom.contains(spnClass.getText().toString())) {
					int index = listClassroom.indexOf(spnClass.getText().toString());
					String classid = listofClass.get(index).get("Classroom_Identifier");
					getCategories(classid);
				}
			}
		});
	}

	private void setBranch() {
		// With exactly one branch it is filled in, since there is nothing to choose.
		if (listBranch.size() == 1) {
			spBranch.setText(listBranch.get(0));
		}
		spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				String branchName = spBranch.getText().toString();
				if (listBranch.contains(branchName)) {
					// Replaces the classroom list with the result of SchoolBranch.filterBranchById
					// for the chosen branch's Branch_Identifier, then rebuilds the classroom
					// dropdown.
					listofClass = SchoolBranch.filterBranchById(masterListofClassRoom, listofBranch.get(listBranch.indexOf(branchName)).get("Branch_Identifier"));
					setClassroom();
				}
			}
		});

		spBranch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String byName = editable.toString();
				// Clearing the branch text, or leaving only spaces, brings back the full classroom
				// list.
				if (byName.trim().length()==0) {
					listofClass = new ArrayList<>(masterListofClassRoom);
					setClassroom();
				}
			}
		});
	}

	@Override
	protected ArrayAdapter<String> spinnerAdap2(List<String> mlist)
	{
		ArrayAdapter<String> spinneradap = new ArrayAdapter<>(getActivity(),R.layout.spinner_item_dropdown, mlist);
		spinneradap.setDropDownViewResource(R.layout.spinner_item);
		return spinneradap;

	}

	private void getCategories(String Class_ID)
	{
		// Removes the rows of the previously shown list before the new categories load.
		llayout.removeAllViews();
		Map<String,String>params = new HashMap<String, String>();
		// For example, class 12 with a subject "Maths" whose id is 3 gives
		// child/development_category?class_id=12&type=category&status=Active&course_id=3.
		String url = "child/development_category?class_id="+Class_ID+"&type=category&status=Active";
		// The course filter is added only when the subject text exactly equals a course name;
		// other text is left out of the query.
		if (listCourse.contains(spSubject.getText().toString())) {
			url+="&course_id="+ listOfCourse.get(listCourse.indexOf(spSubject.getText().toString())).getCourse_Identifier();
		}
		params.put("url", Constant.URL+url);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String serverString) {
				try {
					// Cleared only after the response parses as an array. If it does not, the catch
					// skips setCategory, so the old dropdown and this backing list both stay.
					JSONArray jArray = new JSONArray(serverString);
					listofDevCategory.clear();
					// An empty array shows a toast but still reaches setCategory, which then
					// empties the category dropdown.
					if (jArray.length()==0) {
						Utils.showToast(getActivity(),getString(R.string.no_category));
					}

					for (int i = 0; i < jArray.length(); i++) {
						JSONObject categories = jArray.optJSONObject(i);
						HashMap<String, String> map = new HashMap<>();
						// optString gives an empty string for a missing key, so a partial item is
						// still added.
						map.put("Development_Category_Identifier", categories.optString("Development_Category_Identifier"));
						map.put("Development_Category_Name", categories.optString("Development_Category_Name"));
						map.put("Development_Category_List_Identifier", categories.optString("Development_Category_List_Identifier"));
						listofDevCategory.add(map);
					}

					setCategory();


				} catch (Exception e)	{
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String serverString) {

			}
		});

	}

	private void setCategory() {
		// Keep category names in step with listofDevCategory so indexes match
		listCategory.clear();
		if (listofDevCategory.size()>0) {
			// Sorts the backing list in place before the names are built, so both lists keep the
			// same order. compareTo is case-sensitive, so "Social" sorts before "language".
			Collections.sort(listofDevCategory, new Comparator<HashMap<String, String>>() {
				@Override
				public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
					String o1Name = o1.get("Development_Category_Name");
					String o2Name = o2.get("Development_Category_Name");

					return o1Name.compareTo(o2Name);
				}
			});

			for (HashMap<String,String>maps:listofDevCategory
			) {
				listCategory.add(maps.get("Development_Category_Name"));
			}
		}

		spnCategory.setAdapter(spinnerAdap2(listCategory));
		spnCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Both indexes come from the texts, and a list is fetched only when both texts
				// match a known name.
				int index = listCategory.indexOf(spnCategory.getText().toString());
				int classIndex = listClassroom.indexOf(spnClass.getText().toString());
				if (index>-1 && classIndex>-1) {
					String categoryId = listofDevCategory.get(index).get("Development_Category_Identifier");
					String classId = listofClass.get(classIndex).get("Classroom_Identifier");
					getCategoryList(classId,categoryId);
				}
			}
		});
	}

	private void getCategoryList(String classId, final String categoryId) {

		Map<String,String> params = new HashMap<>();
		// This request uses only the class and category ids, with no course filter.
		params.put("url", Constant.URL+"child/development_category?class_id="+classId+"&category_id="+categoryId);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String serverString) {
				try {
					// getString throws on any missing key, so one incomplete item makes the catch
					// skip setData and no rows are built for this response.
					JSONArray array = new JSONArray(serverString);
					listofAssessment.clear();
					for (int i=0;i<array.length();i++) {
						JSONObject object = array.getJSONObject(i);
						HashMap<String,String> map = new HashMap<>();
						map.put("Development_Category_List_Identifier",object.getString("Development_Category_List_Identifier"));
						map.put("Development_Category_List_Value",object.getString("Development_Category_List_Value"));
						map.put("Development_Category_Identifier",object.getString("Development_Category_Identifier"));
						map.put("Development_Category_Name",object.getString("Development_Category_Name"));
						listofAssessment.add(map);
					}

					// Passes the shared listofAssessment field, so the button listener keeps the
					// same list object that the next fetch clears and refills.
					setData(listofAssessment,categoryId,classId);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String error) {

			}
		});
	}

	private void setData(final ArrayList<HashMap<String, String>> list, final String categoryid, final String classid) {
		// Rows are rebuilt on each call, one per list item, in list order.
		llayout.removeAllViews();
		LayoutInflater lInflater = LayoutInflater.from(getActivity());

		for (int b = 0; b < list.size(); b++) {
			final View arrowView = lInflater.inflate(R.layout.rowcategoryreview, llayout, false);
			// Each row is tagged with its index in the list.
			arrowView.setTag(b);

			HashMap<String, String> map = list.get(b);
			TextView git= (TextView) arrowView.findViewById(R.id.categoryListItem);

			git.setText(map.get("Development_Category_List_Value"));
			llayout.addView(arrowView);
		}
		// The button appears once any list has loaded, even an empty one.
		btnupdate.setVisibility(View.VISIBLE);
		btnupdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The permission is checked at click time, so without it the user gets only a
				// toast.
				if (pref.getPERMISSION_UPDATECHILDDEVELOPMENTCATEGORY())
				{
					Fragment fragment1 = null;
					Bundle args = new Bundle();
					args.putSerializable("list", list);
					// Sends a copy of the classrooms on offer at click time, which may be
					// branch-filtered.
					args.putSerializable("Classrooms",new ArrayList<>(listofClass));


					args.putString("Class_Identifier", classid);
					args.putString("Development_Category_Identifier", categoryid);
					args.putString("Class_Name", bundleClassroom);
					// The subject is passed as raw text, which may match no course.
					args.putString("Course", spSubject.getText().toString());
					fragment1 = CreateChildDevelopmentCategory.newInstance(args);
					fragment1.setArguments(args);
					mCommitCallback.onFragmentCommit(fragment1, true);
				}
				else
				{
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				}
			}
		});


	}


}
