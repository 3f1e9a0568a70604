/*
 * Shows an uncaught error message passed in the launching Intent, and ends by finishing itself and
 * killing the process whose id came in the PROCESS_ID extra. Extras are read only when the Intent
 * carries a non-empty bundle; otherwise the message stays null and every flag stays false. With
 * QA_ENABLED, it also finishes, kills that process and starts the Startup activity with the
 * message under "MESSAGE". The text copies to the clipboard on a long click, and a heap-dump
 * button appears only when DEBUG_SERVICE_ENABLED is true.
 */
package com.torberex.gma.client;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.monitor.Startup;

public class UncaughtExceptionPopupActivity extends AbstractPopupActivity
{
	/**
	 * Extra key for the error message; its string value is "TITLE", not "ERROR".
	 */
	public static final String	ERROR					= "TITLE";
	public static final String	DEBUG_SERVICE_ENABLED	= "DEBUG_SERVICE_ENABLED";
	public static final String	PROCESS_ID				= "PROCESS_ID";
	public static final String	QA_ENABLED				= "QA_ENABLED";
	/**
	 * Stays -1 unless the PROCESS_ID extra is present.
	 */
	private int					mProcessId				= -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.v("protected void onCreate(savedInstanceState='",savedInstanceState,"')");
		
		String errorMessage = null;
		boolean isDebugServiceEnabled = false, isQaEnabled = false;

		Intent intent = getIntent();
		if (intent.getExtras() != null && !intent.getExtras().isEmpty())
		{
			/* Extract dvm error message */
			if (intent.hasExtra(ERROR))
				errorMessage = intent.getStringExtra(ERROR);
			else
				errorMessage = getString(R.string.noErrorFound);

			if (intent.hasExtra(DEBUG_SERVICE_ENABLED))
				isDebugServiceEnabled = intent.getBooleanExtra(DEBUG_SERVICE_ENABLED, false);

			if (intent.hasExtra(PROCESS_ID))
				mProcessId = intent.getIntExtra(PROCESS_ID, -1);

			if (intent.hasExtra(QA_ENABLED))
				isQaEnabled = intent.getBooleanExtra(QA_ENABLED, false);
		}

		if (isQaEnabled)
		{
			finishAndKillProcess();
			
			/* Launch monitor */
			Bundle bundle = new Bundle();
			bundle.putString("MESSAGE", errorMessage);

			Intent serviceIntent = new Intent(this, Startup.class);
			serviceIntent.putExtras(bundle);
			startActivity(serviceIntent);
		}

		setContentView(R.layout.gma_activity_uncaught_exception_popup);
		setFinishOnTouchOutside(false);

		/* TEXT */
		final TextView errorTextView = (TextView) findViewById(R.id.gmaUncaughtExceptionPopupText);
		assert (errorTextView != null);
		errorTextView.setText(errorMessage);
		errorTextView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				Log.v("public boolean onLongClick(v='", v, "')");
				
				if (errorTextView.getText() != null)
				{
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("errorContent", errorTextView.getText().toString());
					clipboard.setPrimaryClip(clip);
				}
				// Returning false leaves the long click unconsumed, so the view's own long-click
				// handling still runs.
				return false;
			}
		});

		/* DUMP HPROF DATA BUTTON */
		Button dumpDataButton = (Button) findViewById(R.id.gmaExceptionPopupOkDumpData);
		assert (dumpDataButton != null);
		dumpDataButton.setVisibility(isDebugServiceEnabled ? View.VISIBLE : View.GONE);
		dumpDataButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Log.v("public void onClick(v='",v,"')");
				// The dump runs before the process is killed.
				ActivityHelper.dumpHprofData(UncaughtExceptionPopupActivity.this);

				finishAndKillProcess();
			}
		});

		/* OK BUTTON */
		Button okButton = (Button) findViewById(R.id.gmaExceptionPopupOk);
		assert (okButton != null);
		okButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Log.v("public void onClick(v='",v,"')");
				
				finishAndKillProcess();
			}
		});
	}

	private void finishAndKillProcess()
	{
		Log.v("private void finishAndKillProcess()");
		
		// finish comes first so the activity is closing before killProcess ends the target
		// process.
		finish();
		
		Process.killProcess(mProcessId);
	}
}
