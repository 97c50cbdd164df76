/*
 * Shared app-wide settings: API base URL, timing, paging and cache limits, print thresholds,
 * accepted image extensions and the date pattern.
 */
package com.welretec.android.utils;

public class KSConstants {
    public static final String WELRETEC_DOMAIN = "https://sharing.example";
    public static final String API_URL_BASE = WELRETEC_DOMAIN + "/api/";

    public static final long ALBUM_UPDATE_DELAY = 30000;
    public static final int ALBUM_CACHE_SIZE = 40,
            CTA_DELAY_MAX = 20,
            CTA_DELAY_PER = 8,
            MAX_ALBUM_RECIP_NAMES = 3,
            PROGRESS_COUNT = 100,
            NUM_MOST_RECENT = 5,
            ALBUMS_PER_PAGE = 20,
            CTA_NOTIFICATION_ID = 99,
            MAX_PRINT_COUNT = 30,
            UPLOAD_MAX_RETRY_COUNT = 5,
            ALBUM_GRID_COLUMNS = 3;
    /**
     * Durations in seconds, for example DAY = 1 * 60 * 60 * 24 = 86400, and MONTH counts as 30
     * days, 2592000. These are not final, so they can be reassigned at runtime.
     */
    public static int SECOND = 1,
                      MINUTE = SECOND * 60,
                      HOUR = MINUTE * 60,
                      DAY = HOUR * 24,
                      WEEK = DAY * 7,
                      MONTH = DAY * 30;
    /**
     * One week in seconds, 604800, the same value as WEEK.
     */
    public static final long IMAGELOADER_CACHE_MAX_AGE = 60 * 60 * 24 * 7;
    public static final long PRINT_QUALITY_CUTOFF = 100000; //Minimum file size to qualify for printing
    public static final String[] IMAGE_TYPES = {"jpg", "jpeg",
                                                "gif",
                                                "png",
                                                "bmp",
                                                "tiff"};
    /**
     * Date pattern with a 24-hour clock, for example 2000-01-01 13:05:00.
     */
    public static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
}
