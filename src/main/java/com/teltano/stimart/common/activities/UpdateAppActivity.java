/*
 * Checks a server for a newer APK, asks the user, downloads the file on a worker thread behind a
 * progress dialog, and offers to install it once its signing certificates match the installed app.
 * Control runs from onCreate (finishing at once when offline) to CheckUpdateTask, whose background
 * step queries the server and whose main-thread step shows the question dialog. Accepting starts a
 * thread that hands this activity to DownloadFile, then onDownloadProgress, onDownloadSuccess or
 * onDownloadFailure take over, the success path leading to the install dialog and installNewApk.
 * lastVersion is written by the check and read by the download thread. One file path,
 * APK_SAVE_PATH plus APK_NAME, is shared by download, install and delete.
 */
package com.teltano.stimart.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Window;

import com.teltano.stimart.R;
import com.teltano.stimart.common.server.DownloadFile;
import com.teltano.stimart.common.server.DownloadFileInterface;
import com.teltano.stimart.utils.StimartConnectionConstants;
import com.brimevel.platform.AppManager;
import com.brimevel.platform.server.Http;
import com.brimevel.tools.Tools;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update current APK from remote server .apk file
 *
 */
public class UpdateAppActivity extends Activity implements DownloadFileInterface{

	private final static String TAG = "Update";
	public static final String APK_NAME = "Stimart.apk";
	/**
	 * Built in onCreate under the app's external files directory; every use appends File.separator
	 * and APK_NAME.
	 */
	String APK_SAVE_PATH;
	
    /**
     * Set by checkUpdate on the task's background thread when the server answers "YES", then read
     * by the download thread; stays null when no update is offered.
     */
    String lastVersion;    
    
	private final static int TIME_OUT_CONNECTION = 5000; // 5secondes
	private final static int TIME_OUT_SOCKET = 120000;   // 2minutes
		
    private CheckUpdateTask checkUpdateTask;   
	private AlertDialog dialogAskUpdate;
	private AlertDialog dialogCancelDownload;
	private AlertDialog dialogInstall;  
	private ProgressDialog progressBar;
   	/**
   	 * Created on the main thread in onCreate, so runnables posted to it from the download thread
   	 * run on the main thread.
   	 */
   	private Handler askInstallHandler;
	/**
	 * Keeps the last posted install runnable so onDestroy can remove it if it has not run yet.
	 */
	private Runnable askInstallRunnable;
	private Context context;

    int logoDrawableId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
		Log.i(TAG, "onCreate()" );
		// Landscape is forced only below Android O (API 26).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        }
		APK_SAVE_PATH = getExternalFilesDir(null).getPath()+"/data/data/"+AppManager.getAppManager().getPackageName();
		Log.d("test",APK_SAVE_PATH);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	

		// context
		context = this;
	     
	    askInstallHandler = new Handler();
		
		// checkInternet connection
		boolean isOnline = Http.isOnline(context);
		
		// Offline, no task is started, so checkUpdateTask stays null; onDestroy checks for that.
		if(!isOnline) 
		{
			Tools.showToastLongBackgroundWhite(getApplicationContext(),getString(R.string.erreurconnexioninternet));
			backToMenuActivity();
		}
		else
		{			
			// URl
			String urlString = StimartConnectionConstants.urlCheckAppUpdate();
						
			// check update
			checkUpdateTask = new CheckUpdateTask();

			// Set before the task runs because every dialog built later uses it as its icon.
			logoDrawableId = R.drawable.logo;

			checkUpdateTask.execute(urlString);			
		}
	}	
	
	// CheckUpdateTask
	private class CheckUpdateTask extends AsyncTask<String, Integer, String>
	{		
		@Override
		protected String doInBackground(String... urls) {
		
			// The network query runs here, off the main thread; the boolean is passed on as "T" or
			// "F".
			if (checkUpdate(urls[0]))
				return "T";
			else
				return "F";
		}
		
		@Override
		protected void onPostExecute(String result) {
	
			// Runs on the main thread; both branches assign dialogAskUpdate, so show() has a
			// dialog.
			if (result.equals("T"))
				createDialogAskUpdate(true);				
			else
				createDialogAskUpdate(false);
			
			// Show
			dialogAskUpdate.show();	
		}
	}		

	// createDialogAskUpdate
	public void createDialogAskUpdate(boolean updateNeeded)
	{
		// Message is the current version line followed by either the no-update text or the
		// new-version text and the question.
		StringBuffer buffer = new StringBuffer();
		buffer.append(getResources().getString(R.string.current_version));

		buffer.append(AppManager.getAppManager().getVersionNameAndCode()+"\n");

		if(!updateNeeded)
		{
			buffer
				.append(getResources().getString(R.string.no_need_update))
				;
			
			// Not cancelable, so only the OK button closes it, and that finishes the activity.
			dialogAskUpdate = new AlertDialog.Builder(context,R.style.DialogFullscreen)
				.setIcon(logoDrawableId)
				.setTitle(getResources().getString(R.string.application_update))
				.setMessage(buffer.toString())
				.setCancelable(false)					
	
				// ok
				.setNeutralButton(getResources().getString(R.string.ok), new OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						backToMenuActivity();
					}
				}
				)
				.create()
			;					
		}
		else
		{
			buffer
				.append(getResources().getString(R.string.find_new_version))
				.append("\n")
				.append(getResources().getString(R.string.ask_update))				
				;

			dialogAskUpdate = new AlertDialog.Builder(context,R.style.DialogFullscreen)
				.setIcon(logoDrawableId)
				.setTitle(getResources().getString(R.string.application_update))
				.setMessage(buffer.toString())
				.setCancelable(false)					

				// yes
				.setPositiveButton(getResources().getString(R.string.update_now), new OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// The progress dialog is built and shown on the main thread, while the
						// download runs on a plain thread because it does network I/O; exceptions
						// thrown out of building the URL or downloading are only printed.
						dialogAskUpdate.dismiss();
						// showProgress
						createProgressBar();						
						progressBar.show();
						
						// start thread					
						new Thread(){
							@Override
							public void run() {
								// DownloadFile
								DownloadFile downloadFile = new DownloadFile(UpdateAppActivity.this, APK_SAVE_PATH);
								
								String url;
								try {
									// urlDownloadAppUpdate
									url = StimartConnectionConstants.urlDownloadAppUpdate(lastVersion);
									
									// Download file
						            downloadFile.downloadFileByUrl(url, APK_NAME);							

								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				}
				)

				// no
				.setNegativeButton(getResources().getString(R.string.update_later), new OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						backToMenuActivity();
					}
				}
				)
				
				.create();
		}
	}

	// createDialogCancelDownload
	public void createDialogCancelDownload()
	{
		// Rebuilt on every cancel of the progress dialog. "Yes" removes the file and finishes
		// without stopping the download thread; "No" re-shows the same progress dialog, which
		// keeps receiving progress.
		dialogCancelDownload = new AlertDialog.Builder(context,R.style.DialogFullscreen)
			.setIcon(R.drawable.alert_logo)
			.setTitle(getResources().getString(R.string.application_update))
			.setMessage(getResources().getString(R.string.cancel_download))
			.setCancelable(false)

			// yes
			.setPositiveButton(getResources().getString(R.string.oui), new OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// Delete APK
					deleteAPK();
					// end activity
					backToMenuActivity();
				}
			}
			)

			// no
			.setNegativeButton(getResources().getString(R.string.non), new OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialogCancelDownload.dismiss();
					progressBar.show();
				}
			}
			)

			.create()
		;		
	}	
	
	// createDialogInstall
	public void createDialogInstall()
	{
		Log.i(TAG, "createDialogInstall");
		// "Yes" starts the installer and then finishes; "No" deletes the downloaded file and
		// finishes.
		dialogInstall = new AlertDialog.Builder(context,R.style.DialogFullscreen)
			.setTitle(getResources().getString(R.string.download_finish))
			.setMessage(getResources().getString(R.string.install_new_application))
			.setIcon(logoDrawableId)
			.setCancelable(false)			

			// yes
			.setPositiveButton(getResources().getString(R.string.oui), new OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					installNewApk();
					UpdateAppActivity.this.finish();
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
			)

			// no
			.setNegativeButton(getResources().getString(R.string.non), new OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					deleteAPK();
					backToMenuActivity();
				}
			}
			)

			.create()
		;		
	}	
	
	// createProgressBar
	protected void createProgressBar()
	{
		// Max 100 matches the percentage computed in onDownloadProgress; a null number format
		// hides the "n/100" text, and the percent format shows 25 of 100 as "25%". Outside touches
		// are ignored, so the back key is what triggers the cancel listener.
		progressBar = new ProgressDialog(context,R.style.DialogFullscreen);	
		progressBar.setCanceledOnTouchOutside(false);
		progressBar.setIcon(logoDrawableId);				
		progressBar.setTitle(getResources().getString(R.string.downloading));
		progressBar.setMessage(getResources().getString(R.string.please_wait));
		progressBar.setMax(100);
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setProgressNumberFormat(null);
		progressBar.setProgressPercentFormat(NumberFormat.getPercentInstance());
		
		// setOnCancelListener
		progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			public void onCancel(DialogInterface dialog) {
				// create dialog
				createDialogCancelDownload();
								
				// show
				dialogCancelDownload.show();
			}
		});		
	}		
	
	// installNewApk
	protected void installNewApk()
	{
		Log.i(TAG, "installNewApk()");
		// On a signature mismatch the file is deleted and no installer starts; the calling dialog
		// handler still finishes the activity.
		if (!hasSameSignature(new File(APK_SAVE_PATH + File.separator + APK_NAME))) {
			Log.e(TAG, "downloaded APK signature does not match installed application");
			Tools.showToastLongBackgroundWhite(context, getString(R.string.error_download));
			deleteAPK();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
            	intent.setDataAndType(Uri.fromFile(new File(APK_SAVE_PATH + File.separator + APK_NAME)), 
            			 "application/vnd.android.package-archive");
		}
		else 
		{
			Uri uriToApk = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",new File(APK_SAVE_PATH + File.separator + APK_NAME));
			intent.setDataAndType(uriToApk, "application/vnd.android.package-archive");

			List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				context.grantUriPermission(packageName, uriToApk, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
		// Clears "institution" before the installer starts.
		cleanSharedPreference();
		
		startActivity(intent);
	}
	
	// hasSameSignature
	private boolean hasSameSignature(File apk)
	{
		// Reads certificates from the archive and from the installed package; a missing or empty
		// set on either side, or an unknown package name, gives false.
		PackageManager pm = context.getPackageManager();
		PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (downloaded == null || downloaded.signatures == null || downloaded.signatures.length == 0)
			return false;
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0)
				return false;
			// Compared as sets, so order and duplicates do not matter: installed {A} against
			// downloaded {A} is true, against {A, B} false.
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(downloaded.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	// cleanSharedPreference
	protected void cleanSharedPreference()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);				
			
		Log.i(TAG, "shared pref institution : " + prefs.getString("institution",""));
			
		Editor editor = prefs.edit();
		// Overwrites the value with an empty string instead of removing the key; commit() writes
		// synchronously.
		editor.putString("institution", "");
		editor.commit();
	}
	
	// DeleteAPK
	protected void deleteAPK()
	{
		File file = new File(APK_SAVE_PATH + File.separator + APK_NAME);
		
		// Does nothing when the file is absent; the result of delete() is not checked.
		if(file.exists()) 
		{
			file.delete();
			Log.i(TAG, "APK file deleted!");
		}
	}	
	
	// checkUpdate
	// true : Need to Update
	private boolean checkUpdate(String urlString)
	{
		// result
		String stringFromServer;
		
		JSONObject jObj = null;

		boolean updateNeeded = false;
		
		// Expects JSON with "updateNeeded" and, only for the exact value "YES", "versionNumber";
		// any other value, or a JSONException such as a missing key, leaves the result false.
		try{
			Log.i(TAG, "path : " + urlString);			
			
			stringFromServer = Http.queryServer(urlString);		
			
			Log.i(TAG, "server response : " + stringFromServer);	
			
			// if there is a response...
			if(stringFromServer != null ) 
			{		
				jObj = new JSONObject(stringFromServer);
		
				String expressionToCheck = jObj.getString("updateNeeded");
				
				if (expressionToCheck.equals("YES"))
				{
					Log.i(TAG, "update needed");
					lastVersion = jObj.getString("versionNumber");
					Log.i(TAG, "last version : "+ lastVersion);
					updateNeeded = true;

				}
				else
				{
					Log.i(TAG, "no need to update");
				}
			}
			else 
			{				
				// This runs on the task's background thread, so the toast is posted to the UI
				// thread; false is still returned, and onPostExecute then builds the no-update
				// dialog.
				runOnUiThread(new Runnable() {
					public void run() {
						Tools.showToast(getApplicationContext(), getString(R.string.error_server_down));						
					}
				});							
				
				finish();
			}
			
		}catch (JSONException e) { Log.e(TAG,"Json Instanciate or Read Exception"); e.printStackTrace(); }

			
		return  updateNeeded;
	
	}
	
	// backToMenuActivity
	private void backToMenuActivity()
	{
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);		
		this.finish();
	}
	
	// onDestroy
	@Override
	protected void onDestroy() {
		// Removes a pending install runnable, dismisses every dialog so none outlives its window,
		// and cancels the check task with interruption; the download thread itself keeps running.
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		
		if (askInstallHandler != null)
			askInstallHandler.removeCallbacks(askInstallRunnable);
		if (dialogAskUpdate != null)
			dialogAskUpdate.dismiss();
		if (dialogCancelDownload != null)
			dialogCancelDownload.dismiss();
		if (dialogInstall != null)
			dialogInstall.dismiss();
		if (progressBar != null)
			progressBar.dismiss();
		if (checkUpdateTask != null)
			checkUpdateTask.cancel(true);
	}	
	
	// onDownloadSuccess
	@Override
	public void onDownloadSuccess() {
		Log.i(TAG, "onDownloadSuccess()");
		// post
		askInstallHandler.post(askInstallRunnable = new Runnable() {
			@Override
			public void run() {
				// A download the user cancelled ends here: its file goes and nothing is asked of
				// the finishing (or destroyed) activity.
				if (isFinishing()) {
					deleteAPK();
					return;
				}
				// close progress
				progressBar.dismiss();
				// create dialog
				createDialogInstall();
				
				if (dialogInstall != null)
					// show
					dialogInstall.show();				
			}
		});		
	}
	
	// onDownloadFailure
	@Override
	public void onDownloadFailure(final Exception e) {
		Log.e(TAG, "onDownloadFailure - " + e.getMessage());
		e.printStackTrace();
		// Called on the download thread: the toasts and the end go to the main thread, and the
		// download thread ends.
		runOnUiThread(new Runnable() {
			public void run() {
				// check error
				if(e instanceof ClientProtocolException)			
					Tools.showToastLongBackgroundWhite(context,getString(R.string.error_download));
				else if(e instanceof IOException)
					Tools.showToastLongBackgroundWhite(context,getString(R.string.error_server));
				else if(e instanceof Exception)
					Tools.showToastLongBackgroundWhite(context,getString(R.string.error_download));
				
				backToMenuActivity();
			}
		});
	}
	
	// onDownloadProgress
	@Override
	public void onDownloadProgress(long progress, int totalSize) {
		// Multiplies in long before dividing: 512 of 2048 gives 25. A totalSize of 0 would throw
		// ArithmeticException.
		if (progressBar != null)
			progressBar.setProgress((int) (progress * 100 / totalSize));
	}
}
