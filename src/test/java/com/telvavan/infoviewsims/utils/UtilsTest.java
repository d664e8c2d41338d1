package com.telvavan.infoviewsims.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The date and lookup rules in Utils that the screens' jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * LoginFragment shows the suspension notice when
     * getDaysBetweenDates(getFormatDateAPP(System_Time), getFormatDateAPP(Suspension_Due_Date))
     * is at most Suspension_Limit_Days.
     */
    @Test
    public void suspensionNoticeCountsDaysFromSystemTimeToDueDate() {
        String systemTime = Utils.getFormatDateAPP("2024-03-01T09:15:00.000Z");
        String dueDate = Utils.getFormatDateAPP("2024-03-11T00:00:00.000Z");
        assertEquals("01/03/2024", systemTime);
        assertEquals("11/03/2024", dueDate);
        assertEquals(10, Utils.getDaysBetweenDates(systemTime, dueDate));
        // a due date already passed counts negative, so the notice shows
        assertEquals(-10, Utils.getDaysBetweenDates(dueDate, systemTime));
        // over the end of a leap February
        assertEquals(2, Utils.getDaysBetweenDates(Utils.getFormatDateAPP("2024-02-28"),
                Utils.getFormatDateAPP("2024-03-01")));
    }

    @Test
    public void datesConvertBetweenServerAndDisplayForms() {
        assertEquals("05/03/2024", Utils.getDateForAPP("2024-03-05T00:00:00.000Z"));
        assertEquals("05/03/2024", Utils.getDateForAPP("2024-03-05"));
        assertEquals("05/03/2024", Utils.getDateForAPPSQ("2024-03-05 18:02:11"));
        assertEquals("2024-03-05", Utils.sendDateToApi("05/03/2024"));
        assertEquals("2024-03-05", Utils.getFormatDateAPI("05/03/2024"));
        assertEquals("2024-03-05", Utils.getDateForAPI("2024-03-05T10:20:30.000Z"));
        assertEquals("31/12/2023", Utils.getDateForAPP(Utils.sendDateToApi("31/12/2023")));
        assertEquals("", Utils.getDateForAPP(null));
    }

    @Test
    public void typedDatesAreCheckedStrictly() {
        assertTrue(Utils.chkUIDateIsValid("29/02/2024"));
        assertFalse(Utils.chkUIDateIsValid("29/02/2023"));
        assertFalse(Utils.chkUIDateIsValid("2024-02-01"));
        assertFalse(Utils.chkUIDateIsValid(""));
    }

    @Test
    public void passedAndFutureDatesAreJudgedAgainstToday() {
        String today = Utils.getCurrentDateUI();
        String yesterday = Utils.getFormatDateAPP(Utils.getDateAfterNumberOfDays(Utils.getCurrentDate(), -1));
        String tomorrow = Utils.getFormatDateAPP(Utils.getDateAfterNumberOfDays(Utils.getCurrentDate(), 1));
        assertTrue(Utils.chkDatePassed(yesterday));
        assertFalse(Utils.chkDatePassed(today));
        assertFalse(Utils.chkDatePassed(tomorrow));
        assertTrue(Utils.chkDateInFuture(tomorrow));
        assertFalse(Utils.chkDateInFuture(today));
    }

    /**
     * Grade and attendance dates must lie within the term, whose bounds come from the server.
     */
    @Test
    public void dateInTermIncludesBothBounds() {
        assertTrue(Utils.checkDateinBetween("2024-01-08T00:00:00.000Z", "2024-04-05T00:00:00.000Z", "08/01/2024"));
        assertTrue(Utils.checkDateinBetween("2024-01-08T00:00:00.000Z", "2024-04-05T00:00:00.000Z", "05/04/2024"));
        assertFalse(Utils.checkDateinBetween("2024-01-08T00:00:00.000Z", "2024-04-05T00:00:00.000Z", "06/04/2024"));
        assertFalse(Utils.checkDateinBetween("", "", "06/04/2024"));
    }

    @Test
    public void isFoundIndexGivesFirstMatchingRowOrMinusOne() {
        ArrayList<HashMap<String, String>> employees = new ArrayList<>();
        HashMap<String, String> teacher = new HashMap<>();
        teacher.put("Teacher_Identifier", "7");
        HashMap<String, String> staff = new HashMap<>();
        staff.put("Staff_Identifier", "7");
        employees.add(teacher);
        employees.add(staff);

        assertEquals(0, Utils.isFoundIndex("7", employees, "Teacher_Identifier"));
        assertEquals(1, Utils.isFoundIndex("7", employees, "Staff_Identifier"));
        assertEquals(-1, Utils.isFoundIndex("8", employees, "Staff_Identifier"));
        assertTrue(Utils.isFound("7", employees, "Staff_Identifier"));
        assertFalse(Utils.isFound("7", employees, "Student_Identifier"));
    }
}
