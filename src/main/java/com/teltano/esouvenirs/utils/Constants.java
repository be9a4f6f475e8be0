/*
 * Holds shared values: integer step codes for a multi-step flow, keys used in JSON exchanges,
 * account status letters, a session extra key and the asset paths of two fonts. The step codes are
 * chained from STEP_START, and they are not final. Each one is computed once, when the class
 * initializes, in textual order, so later changes to a base value do not move the codes derived
 * from it.
 */
package com.teltano.esouvenirs.utils;

/**
 * Constants used in the classes
 */
public class Constants {
	public static int STEP_START = 0;
	public static int STEP_VERIFICATION = STEP_START + 1;
	public static int STEP_SYNCHRO = STEP_VERIFICATION + 1;
	/**
	 * Works out to 6 (0 + 1 + 1 + 4), while STEP_VISIT below is 5, so declaration order does not
	 * follow numeric order.
	 */
	public static int STEP_ALL_DONE = STEP_SYNCHRO + 4;
	public static int NB_MAX_SHEET_VISIT = 20;
	public static int STEP_VISIT = STEP_SYNCHRO + 3;
	/**
	 * Evaluates to 12, and STEP_LOGIN_SUCCESS to 13.
	 */
	public static int STEP_CREATE_ACCOUNT_SUCCESS = STEP_SYNCHRO + 10;
	public static int STEP_LOGIN_SUCCESS = STEP_SYNCHRO + 11;
	public static int RESULT_KO = 3;
	/**
	 * Evaluates to 10; the failure code is 11 and the subscription-expired code is 20.
	 */
	public static int STEP_VERIFICATION_SUCCESS = STEP_VERIFICATION + 9;
	public static int STEP_VERIFICATION_FAILURE = STEP_VERIFICATION + 10;
	public static int STEP_QUIT_ON_SUBSCRIPTION_EXPIRED = STEP_VERIFICATION + 19;
	public static final String JSON_PARAM_CONFLICT_ID = "conflictId";
	public static final String JSON_PARAM_SERVER_ID = "serverId";
	public static final String JSON_PARAM_SOLVED = "solved";
	public static final String JSON_PARAM_STATUS = "status";
	public static final String JSON_PARAM_ERROR = "error";
	public static final String JSON_PARAM_NEW_APP_VERSION = "versionNumber";
	public static final String JSON_PARAM_UPDATE_NEEDED = "updateNeeded";
	public static final String JSON_PARAM_ACTIVE = "active";
	public static final String JSON_PARAM_DEVICE_NOT_EXISTS ="deviceNotExists";
	public static final String JSON_PARAM_FIRSTNAME = "firstname";
	public static final String JSON_PARAM_NAME = "name";
	public static final String JSON_PARAM_SEX = "sex";
	public static final String JSON_PARAM_BIRTHDATE = "birthdate";
	public static final String JSON_PARAM_BEGIN_SUBSCRIPTION = "beginDate";
	public static final String JSON_PARAM_SUBSCRIPTION_DURATION = "subscription";
	public static final String JSON_PARAM_PERSON_ROLE = "role";
	public static final String JSON_PARAM_PERSON_ID = "personId";
	public static final String JSON_PARAM_RESULT_ID = "resultId";
	/**
	 * Not final and has no initializer, so it stays null until assigned at runtime;
	 * loadImageSource prefixes each image name with it.
	 */
	public static String SAVE_PATH;
	public static final String DIRECTORY = "/resources/";
	public static final String VAL_INACTIVE_ACCOUNT = "I";
	public static final String VAL_ACTIVE_ACCOUNT = "A";
	public static final String EXTRA_TIME_BEGIN_SESSION = "beginSession";
	public static final String FONT = "fonts/kalinga.ttf";
	public static final String FONT_ICONS = "fonts/icomoon.ttf";
}
