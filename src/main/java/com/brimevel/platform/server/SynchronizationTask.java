package com.brimevel.platform.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brimevel.platform.SynchroFinishInterface;
import com.brimevel.platform.SynchroInterface;

import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one synchronization off the UI thread and turns the JSON string from endOfSynchro into
 * success or error callbacks on the UI thread.
 */
public class SynchronizationTask extends AsyncTask<Void, Void, String>
{
	private final static String TAG = "SynchronizationTask";

	Exception exceptionToBeThrown;
	int returnCode;
	JSONObject jsonResult;
	SynchroInterface requester;
	private SynchroFinishInterface requesterUI;
	SharedPreferences sp;
	
	private boolean onlyResult = false;
	private int initialStep = 0;
	
	public SynchronizationTask(SynchroInterface requester, SynchroFinishInterface requesterUI, SharedPreferences sp)
	{
		super();
		this.requesterUI = requesterUI;
		this.requester = requester;
		this.sp = sp;
	}
	
	public SynchronizationTask(SynchroInterface requester, SynchroFinishInterface requesterUI, SharedPreferences sp, boolean onlyResult)
	{
		this(requester, requesterUI, sp);
		this.onlyResult = onlyResult;
	}

	public SynchronizationTask(SynchroInterface requester, SynchroFinishInterface requesterUI, SharedPreferences sp, int initialStep)
	{
		this(requester, requesterUI, sp);
		this.initialStep = initialStep;
	}

	@Override
	public void onPreExecute()
	{
	}

	@Override
	protected String doInBackground(Void... params)
	{
		Log.d(TAG, "doInBackground()");

		// if we need to synchronize the result
		if (onlyResult)
		{
			Log.d(TAG, "doAddResult");
			requester.doAddResult();
			return requester.endOfSynchro();
		}
		else
		{
			// if the user is authorized to synchronize's data
			if (requester.authorizeSynchro())
			{
				Log.d(TAG, "doSynchro");

				try
				{
					// we launch the synchro !!
					requester.doSynchro(initialStep);
					return requester.endOfSynchro();
				}
				catch (ZipException zipe)
				{
					Log.d("EXCEPTION", zipe.getMessage());
					// Only this exact message, for an archive with no entries, is treated as a
					// finished synchronization; any other ZipException becomes a failure.
					if (zipe.getMessage().equals("Empty zip archive not supported"))
						return requester.endOfSynchro();

					Log.d(TAG, "doInBackground : ZipException caught");
					zipe.printStackTrace();
					exceptionToBeThrown = zipe;
				}
				catch (Exception e)
				{
					Log.d(TAG, "doInBackground : Exception caught");
					e.printStackTrace();
					exceptionToBeThrown = e;
				}
				return null;
			}
			else
			{
				return null;
			}
		}
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		if (result != null)
		{
			// A non-null result can still come with a stored exception only if endOfSynchro ran;
			// the exception wins and the JSON is not parsed.
			if (exceptionToBeThrown == null)
			{
				Log.d("result synchronization", result);

				try
				{
					Log.e(TAG, "resultV : " + result);

					// we get the returned object
					jsonResult = new JSONObject(result);

					// we retrieved the code that will allow the program to identify if synchronization is a success or a failure
					returnCode = 0;
					// optString returns an empty string when "error" is absent, so a response
					// without that key counts as success.
					String errorCode = jsonResult.optString("error");

					// this code is empty if synchronization succeeded, otherwise we report an error code
					if (!errorCode.equals(""))
					{
						if (errorCode.equals("synchroFailed"))
						{
							Log.d(TAG, "synchro Failed");
							returnCode = 31;
							requester.onError(returnCode);
						}
						else if(errorCode.equals("maxDownloadsReached")){
							Log.d(TAG, "max Downloads Reached");
							// maxDownloadsReached is reported as a finished synchronization with
							// code 32, not as an error.
							returnCode = 32;
							requester.onSynchroSuccess(0);
							// final step, synchronization is a success !
							requesterUI.onSynchroFinish(returnCode);
						}
						else {
							// Reached for an unrecognised error code, with returnCode still 0.
							Log.d(TAG, "will call onError");
							requester.onError(returnCode);
						}
					}
					else
					{
						Log.d(TAG, "Calling requester");
						requester.onSynchroSuccess(0);
						// final step, synchronization is a success !
						requesterUI.onSynchroFinish(returnCode);
					}

					Log.e(TAG, " returnCode : " + returnCode);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					requester.onError(returnCode);
				}
			}
			else
			{
				Log.d(TAG, "onPostExecute : failure because of\n" + exceptionToBeThrown);
				// report an error depending on the resources step stored in the preferences
				int iStep = PreferenceManager.getDefaultSharedPreferences((Context)requesterUI).getInt("managerResourcesStep", 0);
				if(iStep == 0){
					requester.onError(18);
				}
				else if(iStep == 1){
					requester.onError(20);
				}
			}
		}else{
			// A null result means the user was not authorized or doSynchro threw; both are
			// reported the same way.
			Log.d(TAG, "onPostExecute : failure because of\n" + exceptionToBeThrown);
			// report an error depending on the resources step stored in the preferences
			int iStep = PreferenceManager.getDefaultSharedPreferences((Context)requesterUI).getInt("managerResourcesStep", 0);
			if(iStep == 0){
				requester.onError(18);
			}
			else if(iStep == 1){
				requester.onError(20);
			}
		}
		
		Log.d(TAG, "END");
	}

}
