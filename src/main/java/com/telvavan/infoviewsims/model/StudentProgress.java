package com.telvavan.infoviewsims.model;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A student's progress for the dashboard: counts per attendance value, per behavior kind and per
 * grade, each map keeping the order the values arrived in.
 */
public class StudentProgress {
    private HashMap<String, Integer> attendance = new LinkedHashMap<>();
    private HashMap<String, Integer> behavior = new LinkedHashMap<>();
    private HashMap<String, Integer> grade = new LinkedHashMap<>();

    public void addAttendance(String value, Integer count) {
        attendance.put(value, count);
    }

    public void addBehavior(String value, Integer count) {
        behavior.put(value, count);
    }

    public void addGrade(String value, Integer count) {
        grade.put(value, count);
    }

    public HashMap<String, Integer> getAttendance() {
        return attendance;
    }

    public HashMap<String, Integer> getBehavior() {
        return behavior;
    }

    public HashMap<String, Integer> getGrade() {
        return grade;
    }
}
