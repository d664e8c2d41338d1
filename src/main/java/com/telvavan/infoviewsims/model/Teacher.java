/*
 * Loads teacher records from the JSON array in UserPreference's teacher cache into three shared
 * static lists, and answers lookups over them. setTeacher clears and refills masterlistOfTeacher
 * with one map per JSON row. listofTeacher and listOfTeacher receive a Teacher object and its map
 * only for rows that pass the Utils.isFound check, and both are then sorted by first name.
 * setSingleTeacher narrows the cache to the teacher matching getTeacherStaffIdentifier, rebuilds
 * through setTeacher, then puts the earlier master list back, so getTeacherByClassID still sees
 * every earlier row while the object and map lists hold one teacher. Because the lists are static,
 * every caller shares the most recent load.
 */
package com.telvavan.infoviewsims.model;

import android.util.Log;

import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Teacher {

	/**
	 * setTeacher fills only the name, identifier, status and classroom fields; the rest stay null
	 * unless a caller sets them.
	 */
	public String Frist_Name;
	public String Middle_Name;
	public String Last_Name;
	public String Gender;
	public String School_Id;
	public String Date_Of_Birth;
	public String Teacher_Identifier;
	public String Person_Identifier;
	public String Certificate;
	public String Employment_Date;
	public String Status;
	public String Updated_Datetime;
	public String Updated_By;
	public String Created_Datetime;
	public String Created_By;
	public String Classroom_Identifier;
	public String Classroom_Name;

	/**
	 * Teacher objects for the rows setTeacher admits. Both lists receive the same rows in the same
	 * order and are sorted on the same first-name key with the stable Collections.sort, so index i
	 * here matches index i in listOfTeacher.
	 */
	public static ArrayList<Teacher> listofTeacher = new ArrayList<Teacher>();
	/**
	 * Map form of the admitted rows, also carrying Teacher_Name and Branch_Identifier. After
	 * setTeacher these are the same map instances stored in masterlistOfTeacher, so edits such as
	 * resetTeacher's flag show up in both.
	 */
	public static ArrayList<HashMap<String, String>> listOfTeacher = new ArrayList<HashMap<String, String>>();
	/**
	 * Every parsed row in JSON order, unsorted, including repeats of one Teacher_Identifier; a
	 * teacher listed for two classrooms gives two maps here, which lets getTeacherByClassID find
	 * both.
	 */
	public static ArrayList<HashMap<String, String>> masterlistOfTeacher = new ArrayList<HashMap<String, String>>();

	public String getFrist_Name() {
		return Frist_Name;
	}

	/**
	 * Joins first and last name with one space; string concatenation renders a null part as the
	 * text "null".
	 */
	public String getName() {
		return Frist_Name + " " + Last_Name;
	}

	public void setFrist_Name(String frist_Name) {
		Frist_Name = frist_Name;
	}

	public String getMiddle_Name() {
		return Middle_Name;
	}

	public void setMiddle_Name(String middle_Name) {
		Middle_Name = middle_Name;
	}

	public String getLast_Name() {
		return Last_Name;
	}

	public void setLast_Name(String last_Name) {
		Last_Name = last_Name;
	}

	public String getGender() {
		return Gender;
	}

	public void setGender(String gender) {
		Gender = gender;
	}

	public String getSchool_Id() {
		return School_Id;
	}

	public void setSchool_Id(String school_Id) {
		School_Id = school_Id;
	}

	public String getDate_Of_Birth() {
		return Date_Of_Birth;
	}

	public void setDate_Of_Birth(String date_Of_Birth) {
		Date_Of_Birth = date_Of_Birth;
	}

	public String getTeacher_Identifier() {
		return Teacher_Identifier;
	}

	public void setTeacher_Identifier(String teacher_Identifier) {
		Teacher_Identifier = teacher_Identifier;
	}

	public String getPerson_Identifier() {
		return Person_Identifier;
	}

	public void setPerson_Identifier(String person_Identifier) {
		Person_Identifier = person_Identifier;
	}

	public String getCertificate() {
		return Certificate;
	}

	public void setCertificate(String certificate) {
		Certificate = certificate;
	}

	public String getEmployment_Date() {
		return Employment_Date;
	}

	public void setEmployment_Date(String employment_Date) {
		Employment_Date = employment_Date;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}

	public String getUpdated_Datetime() {
		return Updated_Datetime;
	}

	public void setUpdated_Datetime(String updated_Datetime) {
		Updated_Datetime = updated_Datetime;
	}

	public String getUpdated_By() {
		return Updated_By;
	}

	public void setUpdated_By(String updated_By) {
		Updated_By = updated_By;
	}

	public String getCreated_Datetime() {
		return Created_Datetime;
	}

	public void setCreated_Datetime(String created_Datetime) {
		Created_Datetime = created_Datetime;
	}

	public String getCreated_By() {
		return Created_By;
	}

	public void setCreated_By(String created_By) {
		Created_By = created_By;
	}

	public String getClassroom_Identifier() {
		return Classroom_Identifier;
	}

	public void setClassroom_Identifier(String classroom_Identifier) {
		Classroom_Identifier = classroom_Identifier;
	}

	public String getClassroom_Name() {
		return Classroom_Name;
	}

	public void setClassroom_Name(String classroom_Name) {
		Classroom_Name = classroom_Name;
	}

	/**
	 * Two teachers are equal when their Teacher_Identifier strings match exactly, case included;
	 * every other field is ignored.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Teacher) {
			Teacher Teacher = (Teacher) o;
			if (Teacher.getTeacher_Identifier().equals(getTeacher_Identifier())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * The clears run before parsing, so a cache that fails to parse leaves all three lists empty.
	 */
	public static void setTeacher(UserPreference userPreference) {
		listOfTeacher.clear();
		listofTeacher.clear();
		masterlistOfTeacher.clear();
		JSONArray json = null;
		try {
			json = new JSONArray(userPreference.getTeacherCache());

			if (json.length() > 0) {
				for (int i = 0; i < json.length(); i++) {
					Teacher Teacher = new Teacher();
					HashMap<String, String> map = new HashMap<String, String>();

					// getString throws when a key is missing, including Branch_Identifier, which
					// only the map keeps. One incomplete row therefore stops the loop; rows
					// already added stay, and the sorts below are skipped.
					JSONObject jObject = json.getJSONObject(i);
					Teacher.setFrist_Name(jObject.getString("Frist_Name"));
					Teacher.setLast_Name(jObject.getString("Last_Name"));
					Teacher.setTeacher_Identifier(jObject.getString("Teacher_Identifier"));
					Teacher.setPerson_Identifier(jObject.getString("Person_Identifier"));
					Teacher.setStatus(jObject.getString("Status"));
					Teacher.setClassroom_Identifier(jObject.getString("Classroom_Identifier"));

					map.put("Frist_Name", jObject.getString("Frist_Name"));
					map.put("Last_Name", jObject.getString("Last_Name"));
					map.put("Teacher_Identifier", jObject.getString("Teacher_Identifier"));
					map.put("Person_Identifier", jObject.getString("Person_Identifier"));
					map.put("Status", jObject.getString("Status"));
					map.put("Teacher_Name",
							jObject.getString("Frist_Name") + " " + jObject.getString("Last_Name"));
					map.put("Classroom_Identifier", jObject.getString("Classroom_Identifier"));
					map.put("Branch_Identifier", jObject.getString("Branch_Identifier"));

					masterlistOfTeacher.add(map);
					// Adds the object and map only when Utils.isFound does not report this
					// identifier in listOfTeacher; the row is in masterlistOfTeacher either way.
					if (!Utils.isFound(map.get("Teacher_Identifier"), listOfTeacher, "Teacher_Identifier")) {
						listofTeacher.add(Teacher);
						listOfTeacher.add(map);
					}

				}
			}

			// String.compareTo is case-sensitive, so "Zoe" sorts before "adam" because uppercase
			// letters have lower char values.
			Collections.sort(listOfTeacher, new Comparator<HashMap<String, String>>() {

				@Override
				public int compare(HashMap<String, String> lhs,
						HashMap<String, String> rhs) {
					return lhs.get("Frist_Name").compareTo(rhs.get("Frist_Name"));
				}
			});
			Collections.sort(listofTeacher, new Comparator<Teacher>() {
				@Override
				public int compare(Teacher lhs, Teacher rhs) {
					return lhs.getFrist_Name().compareTo(rhs.getFrist_Name());
				}
			});

		} catch (Exception e) {
			// Parse and missing-key errors end here after the trace is printed, and the method
			// returns normally with whatever the lists hold.
			e.printStackTrace();
		}
	}

	/**
	 * Writes a single-element array back as the teacher cache, so later setTeacher calls also read
	 * just this one teacher.
	 */
	public static void setSingleTeacher(UserPreference userPreference) {
		try {
			JSONArray teacherArray = new JSONArray(userPreference.getTeacherCache());
			JSONObject teacherObject = new JSONObject();
			// Lookups by classroom still see every class teacher.
			ArrayList<HashMap<String, String>> masterlist = new ArrayList<HashMap<String, String>>(masterlistOfTeacher);

			Log.w("getTeacherStaffId", userPreference.getTeacherStaffIdentifier());

			if (teacherArray.length() > 0) {
				for (int i = 0; i < teacherArray.length(); i++) {
					JSONObject jObject = teacherArray.getJSONObject(i);

					// Matching ignores case and stops at the first hit. With no hit, teacherObject
					// stays an empty JSONObject; setTeacher's getString then fails on it, leaving
					// the object and map lists empty.
					if (userPreference.getTeacherStaffIdentifier().equalsIgnoreCase(
							jObject.getString("Teacher_Identifier"))) {
						teacherObject = jObject;
						break;
					}
				}
			}

			JSONArray tempArray = new JSONArray();
			tempArray.put(teacherObject);

			userPreference.setTeacherCache(tempArray.toString());

			// setTeacher clears masterlistOfTeacher in place. The copy taken above is a separate
			// list, so assigning it back restores the rows held before this method ran.
			setTeacher(userPreference);
			masterlistOfTeacher = masterlist;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans the list passed in, not the static field of the same name, comparing
	 * Teacher_Identifier without regard to case; an empty list returns false.
	 */
	public static boolean isTeacherFound(String Teacher_Identifier, ArrayList<Teacher> listofTeacher) {
		for (Teacher teacher: listofTeacher) {
			if (teacher.getTeacher_Identifier().equalsIgnoreCase(Teacher_Identifier)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches classroom ignoring case against the full master list and returns new HashMap copies,
	 * so callers can change them without touching shared rows. id must be non-null because
	 * equalsIgnoreCase is called on it.
	 */
	public static ArrayList<HashMap<String, String>> getTeacherByClassID(String id){
		ArrayList<HashMap<String, String>> listofTeachers = new ArrayList<HashMap<String, String>>();
		for(HashMap<String, String> map : Teacher.masterlistOfTeacher){
			if(id.equalsIgnoreCase(map.get("Classroom_Identifier"))){
				listofTeachers.add(new HashMap<String, String>(map));
			}
		}
		return listofTeachers;
	}
	/**
	 * Returns the shared Teacher instances themselves, not copies. listofTeacher holds only the
	 * rows setTeacher admitted, so a classroom carried only by a skipped repeat row is not found
	 * here.
	 */
	public static ArrayList<Teacher> getTeacherObjByClassID(String id){
		ArrayList<Teacher> listofTeachers = new ArrayList<Teacher>();
		for(Teacher map : Teacher.listofTeacher){
			if(id.equalsIgnoreCase(map.getClassroom_Identifier())){
				listofTeachers.add(map);
			}
		}
		return listofTeachers;
	}

	/**
	 * Overwrites any earlier ischecked value with "false" on every map in listOfTeacher.
	 */
	public static void resetTeacher() {

		for (HashMap<String, String> teacherMap : Teacher.listOfTeacher) {
			teacherMap.put("ischecked", "false");
		}
	}

}
