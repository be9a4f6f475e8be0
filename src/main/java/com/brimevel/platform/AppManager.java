/*
 * Keeps one process-wide object holding app identity, languages, date formats, serial number,
 * subscription state, mode and community data. The constructor fills these once from string
 * resources and default shared preferences. The preferences first go through a versioned migration
 * that copies fields from a stored account JSON into flat keys. The sync and game-start checks
 * read this state, but defer completely to a specializer once one is set. Most setters change only
 * memory; setResourcesType and onSuccess also write to preferences.
 */
package com.brimevel.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brimevel.account.Account;
import com.brimevel.tools.Tools;
import com.example.dynseolibrary.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds application-wide settings read from resources and shared preferences,
 * and decides whether synchronisation and games are authorized.
 */
public class AppManager implements SaveSerialInterface{
	/**
	 * Created by the first getAppManager(Context) call and shared after that.
	 */
	private static AppManager appManager;
	private static final String TAG = "AppManager";
	/**
	 * Target preference schema version. A stored spVersion below it triggers the upgrade steps in
	 * upgradedSharedPreferences.
	 */
	private static int SP_VERSION = 1;
	private String appName;
	private String appSubName;
	private String appSubTypeName;

	private String lang;
	private String langAlter;
	private String langExtra;
	private String mainLang;
	private String serialNumberGenerated,serialNumber;
	private boolean isSubscriptionValid = false;
	/**
	 * Stays -1 if the package lookup fails.
	 */
	private int versionCode = -1;
	private String versionName;
	private boolean needsCode;
	private boolean skipAccountConnection;
	private String communityName, communityType, communityCode;
	private int communityId;
	private String mode;
	private SharedPreferences sp;
	private String appUserRole;
	private String deviceFormat;
	private String packageName;
	private String dateTimeFormat;
	private String dateTimeFormatWithoutYear;
	private String dateFormat;
	private AppManagerSpecializationInterface appManagerSpecializer;
	private String appSubDisplayName;
	private String resourcesType;
	private Class rootClass;
	private Context context;
	private String freemiumName;
	private String appToPlay;
	private String appExtension;

	/**
	 * toString returns the label string, not the constant name; for example, VISIT_TIME_OUT prints
	 * "visitTimeOut".
	 */
	public enum BlockingOrigin{
		AUTHORIZED("authorized"),
		MUSIC_END_GAME("musicEndGame"),
		VISIT_LIMIT_EXCEEDED("visitLimitExceeded"),
		VISIT_TIME_OUT("visitTimeOut"),
		FREEMIUM_LIMITED_CONTENT("freemiumLimitedContent"),
		FREEMIUM_LIMIT_EXCEEDED("freemiumLimitExceeded"),
		FREEMIUM_TOTAL_LIMIT_EXCEEDED("freemiumTotalLimitExceeded"),
		DEFAULT_BLOCKING("defaultBlocking");

		private String name;

		BlockingOrigin(String name){
			this.name=name;
		}
		public String toString(){
			return name;
		}
	}

	private AppManager(Context context){

		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.e(TAG,e.getMessage());
		}
		versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			versionName = "";
			Log.e(TAG,e.getMessage());
		}

		appName = context.getResources().getText(R.string.app_name).toString();

		appSubName = context.getResources().getText(R.string.app_sub_name).toString();

		appUserRole = context.getResources().getText(R.string.app_user_role).toString();

		deviceFormat = context.getResources().getText(R.string.device_format).toString();

		appSubTypeName = null;
		// getIdentifier returns 0 when the resource is absent, so each optional string read this
		// way stays null.
		int labelId = context.getResources().getIdentifier("app_sub_type_name", "string", context.getPackageName());

		if(labelId!=0)
			appSubTypeName = context.getResources().getText(labelId).toString();

		appToPlay = null;
		int appToPlayId = context.getResources().getIdentifier("app_for_multiplayer", "string", context.getPackageName());

		if(appToPlayId!=0)
			appToPlay = context.getResources().getText(appToPlayId).toString();

		// Must run before any preference read below so that migrated keys such as
		// subscriptionState, mode and type are already in place.
		sp = upgradedSharedPreferences(context);
		appExtension = sp.getString("app_extension",null);

		lang = context.getResources().getText(R.string.lang).toString();
		langAlter = sp.getString("lang_alter",null);
		langExtra = context.getResources().getString(R.string.langExtra);
		// An empty langExtra resource is turned into null, so callers only need a null check.
		if(langExtra.equals(""))
			langExtra = null;

		mainLang = null;
		int mainLangId = context.getResources().getIdentifier("mainLang", "string", context.getPackageName());
		if(mainLangId!=0)
			mainLang = context.getResources().getText(mainLangId).toString();


		packageName = context.getPackageName();

		freemiumName = null;
		int freemiumLabelId = context.getResources().getIdentifier("freemium_name", "string", context.getPackageName());

		if(freemiumLabelId!=0)
			freemiumName = context.getResources().getText(freemiumLabelId).toString();

		// Comes after freemiumName is read, because the default goes through isRestrictedFreemium.
		resourcesType = sp.getString("resourcesType",isRestrictedFreemium()?context.getString(R.string.freemium_resources):context.getString(R.string.all_resources));

		appSubDisplayName = null;
		int appSubDisplayNameId = context.getResources().getIdentifier("app_sub_display_name", "string", context.getPackageName());

		if(appSubDisplayNameId !=0)
			appSubDisplayName = context.getResources().getText(appSubDisplayNameId).toString();

		dateTimeFormatWithoutYear = context.getResources().getText(R.string.date_time_format_without_year).toString();
		dateTimeFormat = context.getResources().getText(R.string.date_time_format).toString();
		dateFormat = context.getResources().getText(R.string.date_format).toString();


		// Serial priority is the generated value, then the saved one, then the manufacturer
		// serial. When a generated value exists, serialNumber stays null, and getSerialNumber
		// returns the generated value anyway.
		if(sp.contains("serialNumberGenerated"))//set the generated serial number
			serialNumberGenerated = sp.getString("serialNumberGenerated",null);
		else
			if(sp.contains("serialNumber"))//set the saved serial number
				serialNumber = sp.getString("serialNumber", null);
			else
				serialNumber = Tools.getManufacturerSerialNumber(this);
		// Valid only when the stored state is exactly "OK"; a missing key gives false.
		setIsSubscriptionValid(sp.getString("subscriptionState",null));

		mode = sp.getString("mode",null);

		needsCode = Tools.isResourceTrue(context,R.string.needsCode);

		skipAccountConnection = Tools.isResourceTrue(context,R.string.skip_account_connection);

		this.context = context;
		// The root class is the class of whichever context created the singleton.
		rootClass = context.getClass();
		Log.d(TAG,"root class : "+rootClass.getName());

		//community
		communityId = sp.getInt("communityId",0);
		// The defaults 0 and "" make isInACommunity and isInAFamily false until values are stored.
		communityType = sp.getString("communityType","");
		communityCode = sp.getString("communityCode","");

	}

	/**
	 * The context passed on later calls is ignored once the instance exists.
	 */
	public static AppManager getAppManager(Context context){

		if(appManager == null)
			appManager = new AppManager(context);
		return appManager;
	}

	/**
	 * Returns null until the Context overload has run once.
	 */
	public static AppManager getAppManager(){

		return appManager;
	}


	public static final String KEY_CURRENT_VERSION_NAME = "current_version_name";

	/**
	 * Returns the stored version name only when it differs from the running one, otherwise null.
	 * It gives "" when no version was ever stored, unless versionName is itself "".
	 */
	public String getSavedVersion(Context context) {

		String savedVersion;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		savedVersion = prefs.getString(KEY_CURRENT_VERSION_NAME, "");

		if(savedVersion.equals(versionName))
			savedVersion = null;
		return savedVersion;
	}

	/**
	 * Gives true whenever the stored name differs from the running one, including when none is
	 * stored. This class only reads that key.
	 */
	public boolean isNewVersion(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String savedVersion = prefs.getString(KEY_CURRENT_VERSION_NAME, "");

		return !savedVersion.equals(versionName);
	}

	public void setAppManagerSpecializer(AppManagerSpecializationInterface appSpecializer){
		this.appManagerSpecializer = appSpecializer;
	}

	/**
	 * Checks run in order: "resources" always passes, even when a specializer is set. Next, the
	 * specializer decides everything else. "data" then needs a stored user id other than -1 and no
	 * restricted freemium. A JSONException falls through to the general rule, which needs a valid
	 * subscription and no visit mode.
	 */
	public boolean authorizeSynchro(String synchroType){

		if(synchroType.equals("resources"))
			return true; //authorized freemium

		if(appManagerSpecializer!=null)
			return appManagerSpecializer.authorizeSynchro(synchroType);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		if(synchroType.equals("data")){

			try {
				if(Account.getUserIdFromSP(sp)!=-1){

					if(isRestrictedFreemium())
						return false;

					return true; //signed in
				}

				return false; //not signed in
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(!isSubscriptionValid() || isVisit())
			return false; //invalid subscription

		return true;

	}

	/**
	 * Precedence: a specializer receives only the tag, then a timed-out visit blocks, then any
	 * freemium app decides without looking at the subscription, and finally a valid subscription
	 * authorizes. Examples for a freemium app: total exceeded and daily not exceeded gives
	 * AUTHORIZED; both exceeded gives FREEMIUM_TOTAL_LIMIT_EXCEEDED; total not exceeded and
	 * restriction exceeded gives FREEMIUM_LIMIT_EXCEEDED.
	 */
	public BlockingOrigin authorizePlayGame(String tagRfid, boolean visitTimedOut, boolean freemiumTotalRestrictionUsageExceeded, boolean restrictionUsageExceeded, boolean freemiumRestrictionUsageExceeded){

		if(appManagerSpecializer!=null)
			return appManagerSpecializer.authorizePlayGame(tagRfid);

		if(isVisit() && visitTimedOut){

			Log.d(TAG, "Visit limit exceeded");
			return BlockingOrigin.VISIT_LIMIT_EXCEEDED;
		}
		if(getFreemiumName()!=null){

			if(freemiumTotalRestrictionUsageExceeded){
				Log.d(TAG, "Freemium total limit exceeded");
				if(!freemiumRestrictionUsageExceeded) {
					Log.d(TAG, "Freemium authorize daily game");
					return BlockingOrigin.AUTHORIZED;
				}
				Log.d(TAG, "Freemium total limit and daily game limit exceeded");

				return BlockingOrigin.FREEMIUM_TOTAL_LIMIT_EXCEEDED;
			}

			if(restrictionUsageExceeded) {
				Log.d(TAG, "Freemium current game limit exceeded");
				return BlockingOrigin.FREEMIUM_LIMIT_EXCEEDED;
			}

			Log.d(TAG, "Freemium authorize");
			return BlockingOrigin.AUTHORIZED;
		}

		if(isSubscriptionValid()) {
			Log.d(TAG, "Subscription valid");
			return BlockingOrigin.AUTHORIZED;
		}

		Log.d(TAG, "Default block");

		return BlockingOrigin.DEFAULT_BLOCKING;
	}


	public void setIsSubscriptionValid(String subscriptionState) {

		// A case-sensitive exact match; null, "ok" or "" all give false.
		this.isSubscriptionValid = subscriptionState!=null && subscriptionState.equals("OK");
	}

	public boolean isSubscriptionValid() {

		return this.isSubscriptionValid;
	}

	public int getVersionCode() {

		return versionCode;
	}

	public String getVersionName() {

		return versionName;
	}

	public String getVersionNameAndCode() {
		return versionName+" ("+versionCode+")";
	}

	public String getAppName() {
		return appName;
	}
	public String getAppSubName() {

		return appSubName;
	}
	public String getAppSubTypeName() {

		// Falls back to the sub name when no app_sub_type_name resource exists.
		return appSubTypeName==null?appSubName:appSubTypeName;
	}

	public String getAppToPlay() {

		return appToPlay!=null?appToPlay:appSubName;
	}

	public String getAppExtension() {

		return appExtension;
	}

	/**
	 * Returns the sub name only when a sub type resource exists, otherwise null.
	 */
	public String getAppSpecificName() {

		return appSubTypeName == null ? null : appSubName;
	}

	public String getAppFullName(){

		return appName+" - "+appSubName;
	}

	public String getAppFullDisplayName(){

		// With no display-name resource this gives "appName - appSubName". An empty resource gives
		// appName alone, and any other value gives "appName - value".
		if(appSubDisplayName!=null)
			return appSubDisplayName.equals("")?appName:appName +" - "+ appSubDisplayName;

		return getAppFullName();
	}

	public String getAppUserRole() {
		return appUserRole;
	}


	public String getLang() {
		return lang;
	}

	public String getLangAlter() {
		// A null or empty alternate language falls back to the resource language.
		return langAlter != null && !langAlter.equals("")?langAlter:lang;
	}

	public String getLangExtra() {
		return langExtra;
	}

	public void setLangAlter(String langAlter){
		this.langAlter = langAlter;
	}
	public String getMainLang() {

		Log.d(TAG,"getMainLang returns "+mainLang);
		return mainLang;
	}

	public String getPackageName() {

		return packageName;
	}

	public String getDateTimeFormat() {

		return dateTimeFormat;
	}
	public String getDateTimeWithoutYearFormat() {

		return dateTimeFormatWithoutYear;
	}
	public String getDateFormat() {

		return dateFormat;
	}

	/**
	 * Never returns null, which lets isVisit call equals without a null check.
	 */
	public String getMode(){ return mode==null?"":mode;}

	public void setMode(String mode){ this.mode = mode;}

	public boolean needsCode(){                                return needsCode; }

	public boolean skipAccountConnection(){                                return skipAccountConnection; }

	public String getFreemiumName() {
		return freemiumName;
	}

	public void setFreemiumName(String freemiumName){
		this.freemiumName = freemiumName;
	}

	public boolean isRestrictedFreemium(){
		// Freemium counts as restricted only while there is no valid subscription.
		return freemiumName!=null && !isSubscriptionValid;
	}

	public void setSerialNumberGenerated(String serialNumberGenerated){
		this.serialNumberGenerated = serialNumberGenerated;
	}

	public String getSerialNumber() {
		return serialNumberGenerated!=null?serialNumberGenerated:serialNumber;
	}

	public void setSerialNumber(String serialNumber){
		this.serialNumber = serialNumber;
	}

	public String getDeviceFormat() {
		return deviceFormat;
	}

	private void buildSerialNumber(){
		if(serialNumberGenerated!=null) {
			serialNumber = serialNumberGenerated;
		}
		else serialNumber = Tools.getManufacturerSerialNumber(this);
	}

	public void setCommunityId(int communityId) {
		this.communityId = communityId;
	}

	public void setCommunityType(String type) {
		this.communityType = type;
	}

	public void setCommunityCode(String communityCode) {
		this.communityCode = communityCode;
	}

	public String getCommunityCode() {
		return communityCode;
	}

	public void setCommunityName(String communityName) {
		this.communityName = communityName;
	}

	public boolean isInACommunity(){
		// Zero, the default when nothing is stored, and negative ids both count as not in a
		// community.
		return communityId >0;
	}

	public boolean isInAFamily(){
		return communityType !=null && communityType.equals("family");
	}

	public String getResourcesType(){return resourcesType;}

	public void setResourcesType(String resourcesType){
		this.resourcesType = resourcesType;
		// apply writes asynchronously, while the in-memory value changes at once.
		sp.edit().putString("resourcesType",this.resourcesType).apply();
	}


	public boolean isVisit() {
		return getMode().equals("visit");
	}

	public boolean isHome(SharedPreferences sp) {
		String type = sp.getString("type",null);
		return type!=null && type.equals("HOME");
	}

	public boolean isHomeOrEmpty(SharedPreferences sp) {
		String type = sp.getString("type",null);
		// Unlike isHome, a missing type key counts as HOME as well.
		return type==null || type.equals("HOME");
	}

	/**
	 * Each step checks its own version, so a later SP_VERSION can add steps that run in order. Any
	 * exception stops the upgrade silently before spVersion is written, so it is tried again on
	 * the next construction. The preferences are returned either way.
	 */
	protected SharedPreferences upgradedSharedPreferences(Context context){

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			int currentSPversion = sp.getInt("spVersion",-1);
			if(currentSPversion < SP_VERSION){

				if( currentSPversion < 1) {

					String accountStr = sp.getString("account", null);
					if (accountStr!=null) {
						JSONObject accountJson = new JSONObject(accountStr);
						// optString returns "" for a missing key, never null, so an account
						// without the field still stores an empty subscriptionState.
						String subscriptionState = accountJson.optString("subscriptionState");
						if(subscriptionState!=null)
							sp.edit().putString("subscriptionState",subscriptionState).apply();
						String testMode = accountJson.optString("testMode");
						if(testMode!=null && testMode.equals("Y"))
							sp.edit().putString("mode","visit").apply();
						String type = accountJson.optString("type");
						if(type!=null && type.equals("particulier"))
							sp.edit().putString("type","HOME").apply();
						Account account = new Account(accountJson);
						account.saveInSP(sp);
					}

				}
				// commit writes synchronously, so the version mark is saved before the constructor
				// goes on.
				sp.edit().putInt("spVersion", SP_VERSION).commit();
			}
		} catch (Exception e) {
			//do nothing
		}

		return sp;
	}

	public Class getRootClass() {
		return rootClass;
	}

	public String getDeviceLang(){

		// Reads the system default locale, independent of the lang resource.
		return Locale.getDefault().getLanguage();
	}

	@Override
	public void onSuccess(String serialNumber) {
		// Only persists the value under the key the constructor reads first; the in-memory
		// serialNumber is left unchanged.
		sp.edit().putString("serialNumber",serialNumber).apply();
	}

	@Override
	public void onError() {
		Log.d(TAG,"error saving serialNumber");
	}
}
