/*
 * Hands out Calendar objects through a lazily created single instance: a copy of the preset
 * calendar field when one is set, otherwise a fresh calendar for the current moment.
 */
package com.welretec.android.calendar;

import java.util.Calendar;

public class CalendarProvider {
    private static CalendarProvider instance;
    protected Calendar calendar;

    protected static CalendarProvider getInstance() {
        if(instance == null) {
            instance = new CalendarProvider();
        }
        return instance;
    }

    public static Calendar getCalendar() {
        return getInstance().createCalendar();
    }

    private Calendar createCalendar() {
        return calendar != null ? (Calendar) calendar.clone() : Calendar.getInstance();
    }

}
