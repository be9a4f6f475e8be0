/*
 * Runs the requester's person action off the UI thread, then shows a toast that matches its
 * result. In the background, authorizedAction() is checked first; only if it passes are doAction()
 * and then endOfAction() called, and endOfAction() supplies the result string. onPostExecute maps
 * that string to a message.
 */
package com.brimevel.platform.server;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brimevel.platform.GenericActionInterface;
import com.brimevel.tools.Tools;
import com.example.dynseolibrary.R;

public class UpdatePersonTask extends AsyncTask<Void, Void, String>
{
	private final static String TAG = "UpdatePersonTask";

	GenericActionInterface requester;
	Context context;
	
	public UpdatePersonTask(Context context, GenericActionInterface requester)
	{
		this.requester = requester;
		this.context = context;
	}

	@Override
	protected String doInBackground(Void... params)
	{
		Log.d(TAG, "doInBackground");
		if (requester.authorizedAction())
		{
			Log.d(TAG, "authorizedAction");
			requester.doAction();
			return requester.endOfAction();
		}
		else
		{
			// A refused action yields null, which ends in the undefined-error toast.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		// Calling equals on the constant lets a null result reach the final branch without
		// throwing; "0U" means modified and "0D" means deleted.
		if ((String.valueOf(0) + "U").equals(result))
		{
			Tools.showToastBackgroundWhite(context, context.getResources().getString(R.string.person_modif));
		}
		else if ((String.valueOf(0) + "D").equals(result))
		{
			Tools.showToastBackgroundWhite(context, context.getResources().getString(R.string.person_deleted));
		}
		else if (String.valueOf(19).equals(result))
		{
			Tools.showToastBackgroundWhite(context, context.getResources().getString(R.string.error_duplicate_person));
		}
		else if(String.valueOf(41).equals(result)){
			Tools.showToastBackgroundWhite(context, context.getResources().getString(R.string.error_person_deleted_from_server));
		}
		else
		{
			Tools.showToastBackgroundWhite(context, context.getResources().getString(R.string.error_undefined));
		}
	}
}
