package com.ixtavex.zhdj.wsrtc;

/**
 * Addresses of the meeting backend. The base address is the system property zhdj.backend when
 * set (runs and tests point it at 127.0.0.1).
 */
public class UrlConstant {
    /**
     * Read once when the class loads, so the property must be set before first use.
     */
    public static final String BASE_URL = System.getProperty("zhdj.backend", "https://192.168.100.216:8001");

    /**
     * Every endpoint is fixed from BASE_URL when the class initializes.
     */
    public static final String SITE_CONFIG_URL = BASE_URL + "/meet/site/getSiteConfig";
    public static final String GET_MEET_USER_LIST = BASE_URL + "/meet/record/getMeetUserList";
    public static final String GET_MEET_USER_NUM = BASE_URL + "/meet/record/getMeetUserNum";
    public static final String SET_MEET_USER_NUM = BASE_URL + "/meet/record/setMeetUserNum";
    public static final String SET_MEET_STATUS = BASE_URL + "/meet/record/setMeetStatus";
    public static final String SET_USER_MEETING_STATUS = BASE_URL + "/meet/record/setUserMeetingStatus";
}
