package com.telvavan.infoviewsims.model;

/**
 * A behavior entry as recorded for one student; behaviorDatetime is in the API's date-time format.
 */
public class StudentBehavior {
    public int studentID;
    public String behavior;
    public String behaviorDetails;
    public String behaviorDatetime;
}
