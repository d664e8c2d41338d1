/*
 * Classroom record plus static helpers that parse classroom JSON arrays and hold a process-wide
 * cache of classrooms. getList builds ClassRoom objects and may also store them in the database,
 * and getClassRoomList builds name-sorted maps. setClassroom rebuilds the three static lists from
 * the preference cache. The filter and lookup methods read those static lists, so they see nothing
 * until setClassroom has filled them. Several filters return the shared static list itself, so
 * callers that change the result change the cache.
 */
package com.telvavan.infoviewsims.model;

import android.app.Activity;

import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassRoom {
	/**
	 * Public fields with plain accessors; the parsers below fill only some of them.
	 */
	public String classroom_identifier, Classroom_Name, classroom_description,
			sync_indicator, grade_level, total_students, classroom_location,
			school_identifier, updated_by, updated_datetime,
			created_datetime, branch_identifier, created_by, status,
			expected_average, level_name;

	/**
	 * Classroom objects built by setClassroom, sorted by name.
	 */
	public static ArrayList<ClassRoom> listOfClassRoom = new ArrayList<ClassRoom>();
	/**
	 * Map form of the same classrooms, with more keys than the objects carry, sorted by name.
	 */
	public static ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<HashMap<String, String>>();
	/**
	 * Names only, in listOfClassroom order, so a name's index here is its map's index there.
	 */
	public static List<String> listClassroom = new ArrayList<String>();

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public String getClassroom_Name() {
		return Classroom_Name;
	}

	public void setClassroom_Name(String classroom_Name) {
		Classroom_Name = classroom_Name;
	}

	public String getClassroom_identifier() {
		return classroom_identifier;
	}

	public void setClassroom_identifier(String classroom_identifier) {
		this.classroom_identifier = classroom_identifier;
	}

	public String getClassroom_description() {
		return classroom_description;
	}

	public void setClassroom_description(String classroom_description) {
		this.classroom_description = classroom_description;
	}

	public String getSync_indicator() {
		return sync_indicator;
	}

	public void setSync_indicator(String sync_indicator) {
		this.sync_indicator = sync_indicator;
	}

	public String getGrade_level() {
		return grade_level;
	}

	public void setGrade_level(String grade_level) {
		this.grade_level = grade_level;
	}

	public String getTotal_students() {
		return total_students;
	}

	public void setTotal_students(String total_students) {
		this.total_students = total_students;
	}

	public String getClassroom_location() {
		return classroom_location;
	}

	public void setClassroom_location(String classroom_location) {
		this.classroom_location = classroom_location;
	}

	public String getSchool_identifier() {
		return school_identifier;
	}

	public void setSchool_identifier(String school_identifier) {
		this.school_identifier = school_identifier;
	}

	public String getUpdated_by() {
		return updated_by;
	}

	public void setUpdated_by(String updated_by) {
		this.updated_by = updated_by;
	}

	public String getUpdated_datetime() {
		return updated_datetime;
	}

	public void setUpdated_datetime(String updated_datetime) {
		this.updated_datetime = updated_datetime;
	}

	public String getCreated_datetime() {
		return created_datetime;
	}

	public void setCreated_datetime(String created_datetime) {
		this.created_datetime = created_datetime;
	}

	public String getBranch_identifier() {
		return branch_identifier;
	}

	public void setBranch_identifier(String branch_identifier) {
		this.branch_identifier = branch_identifier;
	}

	public String getCreated_by() {
		return created_by;
	}

	public void setCreated_by(String created_by) {
		this.created_by = created_by;
	}

	public String getExpected_average() {
		return expected_average;
	}

	public void setExpected_average(String expected_average) {
		this.expected_average = expected_average;
	}

	public String getLevel_name() {
		return level_name;
	}

	public void setLevel_name(String level_name) {
		this.level_name = level_name;
	}

	/**
	 * Reads only name and identifier per entry; a missing key or bad JSON stops the loop, returns
	 * the entries parsed so far, and skips the database step. Insertion happens only for a
	 * non-empty array when getCacheDataAllow is true.
	 */
	public static ArrayList<ClassRoom> getList(Activity activity,
			String strJSON) {
		ArrayList<ClassRoom> list = new ArrayList<ClassRoom>();
		try {
			JSONArray array = new JSONArray(strJSON);
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					ClassRoom aClassRoom = new ClassRoom();
					JSONObject obj = array.getJSONObject(i);
					aClassRoom
							.setClassroom_Name(obj.getString("Classroom_Name"));

					aClassRoom.setClassroom_identifier(obj
							.getString("Classroom_Identifier"));
					list.add(aClassRoom);
				}
				UserPreference preference = new UserPreference(activity);
				DatabaseHelper helper = new DatabaseHelper(activity);
				if (preference.getCacheDataAllow())
					helper.insertClassrooms(list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Branch_Identifier and Classroom_Location use optString and yield "" when absent; every other
	 * key is required. An exception returns the maps built so far, unsorted, because the sort sits
	 * after the loop inside the try.
	 */
	public static ArrayList<HashMap<String, String>> getClassRoomList(
			String strJSON) {
		ArrayList<HashMap<String, String>> listCls = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray array = new JSONArray(strJSON);
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject obj = array.getJSONObject(i);
					map.put("Classroom_Name", obj.getString("Classroom_Name"));
					map.put("Classroom_Identifier",
							obj.getString("Classroom_Identifier"));
					map.put("Branch_Identifier",
							obj.optString("Branch_Identifier"));
					map.put("Classroom_Description",
							obj.getString("Classroom_Description"));
					map.put("Curriculum_Type", obj.getString("Curriculum_Type"));
					map.put("Level_Name", obj.getString("Level_Name"));
					map.put("Grade_Level", obj.getString("Grade_Level"));
					map.put("Status", obj.getString("Status"));
					map.put("Grading_Scale_Type",
							obj.getString("Grading_Scale_Type"));
					map.put("Total_Students", obj.getString("Total_Students"));
					map.put("Classroom_Location",
							obj.optString("Classroom_Location"));
					map.put("Best_Subjects_Core_Count_Total",
							obj.getString("Best_Subjects_Core_Count_Total"));
					map.put("Best_Subjects_Elective_Count_Total",
							obj.getString("Best_Subjects_Elective_Count_Total"));
					map.put("Expected_Minimum_Average_Score",
							obj.getString("Expected_Minimum_Average_Score"));
					listCls.add(map);
				}
			}
			Collections.sort(listCls,
					new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> lhs,
								HashMap<String, String> rhs) {
							// Case-sensitive ordering, so uppercase initials come before lowercase
							// ones.
							return (lhs.get("Classroom_Name").compareTo(rhs
									.get("Classroom_Name")));
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listCls;
	}

	/**
	 * Does nothing when the cached string has zero length, so the lists keep their old contents.
	 * Otherwise all three are cleared before parsing, and an exception leaves them holding the
	 * entries read so far. Unlike getClassRoomList, Branch_Identifier is required here.
	 */
	public static void setClassroom(UserPreference preference) {
		if (preference.getClassroomCache().length() > 0) {
			listClassroom.clear();
			listOfClassRoom.clear();
			listOfClassroom.clear();
			try {
				JSONArray array = new JSONArray(preference.getClassroomCache());
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						ClassRoom aClassRoom = new ClassRoom();
						aClassRoom.setClassroom_Name(obj
								.getString("Classroom_Name"));
						aClassRoom.setClassroom_identifier(obj
								.getString("Classroom_Identifier"));
						aClassRoom.setBranch_identifier(obj
								.getString("Branch_Identifier"));
						aClassRoom
								.setClassroom_description(obj
										.getString("Classroom_Description"));
						aClassRoom.setExpected_average(obj
								.getString("Expected_Minimum_Average_Score"));
						aClassRoom.setLevel_name(obj.getString("Level_Name"));
						aClassRoom.setGrade_level(obj.getString("Grade_Level"));
						aClassRoom.setStatus(obj.getString("Status"));
						aClassRoom.setTotal_students(obj
								.getString("Total_Students"));
						listOfClassRoom.add(aClassRoom);

						HashMap<String, String> map = new HashMap<String, String>();
						map.put("Classroom_Name",
								obj.getString("Classroom_Name"));
						map.put("Classroom_Identifier",
								obj.getString("Classroom_Identifier"));
						map.put("Branch_Identifier",
								obj.getString("Branch_Identifier"));
						map.put("Classroom_Description",
								obj.getString("Classroom_Description"));
						map.put("Curriculum_Type",
								obj.getString("Curriculum_Type"));
						map.put("Level_Name", obj.getString("Level_Name"));
						map.put("Grade_Level", obj.getString("Grade_Level"));
						map.put("Status", obj.getString("Status"));
						map.put("Grading_Scale_Type",
								obj.getString("Grading_Scale_Type"));
						map.put("Total_Students",
								obj.getString("Total_Students"));
						map.put("Classroom_Location",
								obj.optString("Classroom_Location"));
						map.put("Best_Subjects_Core_Count_Total",
								obj.getString("Best_Subjects_Core_Count_Total"));
						map.put("Best_Subjects_Elective_Count_Total",
								obj.getString("Best_Subjects_Elective_Count_Total"));
						map.put("Expected_Minimum_Average_Score",
								obj.getString("Expected_Minimum_Average_Score"));
						listOfClassroom.add(map);
					}
				}
				Collections.sort(listOfClassroom,
						new Comparator<HashMap<String, String>>() {
							@Override
							public int compare(HashMap<String, String> lhs,
									HashMap<String, String> rhs) {
								return (lhs.get("Classroom_Name")
										.compareTo(rhs.get("Classroom_Name")));
							}
						});
				// Both lists are built in the same input order and sorted with the same key by a
				// stable sort, so equal names keep their order and index i refers to the same
				// classroom in both.
				Collections.sort(listOfClassRoom,
						new Comparator<ClassRoom>() {
							@Override
							public int compare(ClassRoom lhs,
									ClassRoom rhs) {
								return (lhs.getClassroom_Name()
										.compareTo(rhs
												.getClassroom_Name()));
							}
						});

				// Built after the sort so names line up index for index with listOfClassroom.
				for (HashMap<String, String> map : listOfClassroom) {
					listClassroom.add(map.get("Classroom_Name"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Filters only when the employee has at least one branch but fewer than the school; with
	 * totals of 2 and 5 it filters, with 0 and 5 or 5 and 5 it returns the shared list itself. A
	 * classroom is added once per matching employee branch map, so repeated branch entries repeat
	 * classrooms.
	 */
	public static ArrayList<ClassRoom> filterBranch(
			ArrayList<HashMap<String, String>> listEmpBranch) {
		if (SchoolBranch.totalEmployeeBranches > 0
				&& SchoolBranch.totalEmployeeBranches < SchoolBranch.totalSchoolBranches) {
			ArrayList<ClassRoom> list = new ArrayList<ClassRoom>();
			for (HashMap<String, String> map : listEmpBranch) {
				for (ClassRoom cls : listOfClassRoom) {
					if (map.get("Branch_Identifier").equalsIgnoreCase(
							cls.getBranch_identifier())) {
						list.add(cls);
					}
				}
			}
			return list;
		}
		return listOfClassRoom;
	}

	public static ArrayList<ClassRoom> filterBranchById(
			ArrayList<ClassRoom> classRoms, String branchID) {

		ArrayList<ClassRoom> list = new ArrayList<ClassRoom>();
		for (ClassRoom classroom : classRoms) {
			// branchID must not be null, since the call is made on it; a classroom with a null
			// branch never matches.
			if (branchID.equalsIgnoreCase(classroom.getBranch_identifier())) {
				list.add(classroom);
			}
		}
		return list;
	}

	/**
	 * Returns "" when the name is not cached; with duplicate names, indexOf picks the first match.
	 */
	public static String getClassStudentBranch(String classroomName) {
		String branchId = "";
		if (listClassroom.contains(classroomName)) {
			branchId = listOfClassroom.get(listClassroom.indexOf(classroomName))
					.get("Branch_Identifier");
		}
		return branchId;
	}

	public static List<String> getClassroomIDsByBranchID(String branchID) {
		List<String> classrommIDs = new ArrayList<String>();
		for (ClassRoom classRoom : listOfClassRoom) {
			// Results follow listOfClassRoom's name order.
			if (branchID.equalsIgnoreCase(classRoom.getBranch_identifier())) {
				classrommIDs.add(classRoom.getClassroom_identifier());
			}
		}
		return classrommIDs;
	}

	/**
	 * Adds or overwrites the "ischecked" key on every shared map, so selection state lives in the
	 * cache itself.
	 */
	public static void resetCheckedClassroom() {
		if (ClassRoom.listOfClassroom.size() > 0) {
			for (HashMap<String, String> map : ClassRoom.listOfClassroom) {
				map.put("ischecked", "false");
			}
		}
	}

	/**
	 * Matches are copied, so flags set on the result don't reach the cache. With no match,
	 * including an empty ID list, the shared list itself is returned: IDs ["A","B"] that match
	 * nothing give back all classrooms.
	 */
	public static ArrayList<HashMap<String, String>> filterClassroomTerm(
			List<String> classroomIDs) {
		ArrayList<HashMap<String, String>> classRoomList = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> map : ClassRoom.listOfClassroom) {
			if (classroomIDs.contains(map.get("Classroom_Identifier"))) {
				classRoomList.add(new HashMap<String, String>(map));
			}
		}
		return classRoomList.size() > 0 ? classRoomList
				: ClassRoom.listOfClassroom;

	}

	/**
	 * Unlike filterClassroomTerm, the matched ClassRoom objects are the cached ones, not copies;
	 * no match returns the shared list.
	 */
	public static ArrayList<ClassRoom> filterClassRoomTerm(
			List<String> classroomIDs) {
		ArrayList<ClassRoom> classRoomList = new ArrayList<ClassRoom>();
		for (ClassRoom classRoom : ClassRoom.listOfClassRoom) {
			if (classroomIDs.contains(classRoom.getClassroom_identifier())) {
				classRoomList.add(classRoom);
			}
		}
		return classRoomList.size() > 0 ? classRoomList
				: ClassRoom.listOfClassRoom;

	}

}
