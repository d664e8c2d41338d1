package com.telvavan.infoviewsims.model;

/**
 * One row of the student/performance response, filled by Gson: {"type", "value", "count"}.
 * type is "attendance", "behavior" or "grade"; value is what is counted (e.g. "present",
 * "Positive" or a grade letter) and count how often it occurs.
 */
public class StudentProgressValue {
    private String type;
    private String value;
    private Integer count;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public Integer getCount() {
        return count;
    }
}
