/*
 * Startup screen that prepares cache folders and decides which of three installers must run. It
 * runs those installers one after another, then passes the launch extras to ConnectivityService
 * and finishes. The steps are sequenced through mHandler messages: PROCESS_NEXT_INSTALLER pops and
 * executes one installer, onFinish posts the next message, and PROCESS_START runs start().
 * onProgress maps each installer's progress onto one shared bar with 100 units per installer. Any
 * failure shows a dialog whose quit button closes the activity.
 */
package com.torberex.gma.monitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.installer.AbstractInstaller;
import com.torberex.gma.installer.ApplicationInstaller;
import com.torberex.gma.installer.FglRunInstaller;
import com.torberex.gma.installer.GbcRuntimeInstaller;

import java.io.IOException;
import java.util.LinkedList;

public class Startup extends AppCompatActivity implements Handler.Callback, AbstractInstaller.Callback {
	/**
	 * Set to true only at the end of start(). Being static, it stays true for the life of the
	 * process.
	 */
	public static boolean READY = false;

	private static final int PROCESS_NEXT_INSTALLER = 1000;
	private static final int PROCESS_START = 2000;

	/**
	 * Installers still to run, taken from the head in handleMessage. Its shrinking size also
	 * drives the progress offset.
	 */
	private LinkedList<AbstractInstaller> mInstallersToRun = new LinkedList<>();
	/**
	 * Created without a Looper, so it uses the looper of the thread constructing the activity and
	 * sends its messages to handleMessage.
	 */
	private final Handler mHandler = new Handler(this);
	/**
	 * The queue size when installation begins. It stays fixed while mInstallersToRun shrinks.
	 */
	private int mInstallersInitialCount;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

		Thread.currentThread().setName("GMA");

		// Without the external cache directory nothing is installed or started; only the quit
		// dialog appears.
		if (!Path.doesExternalCacheDirExists(this)) {
			showErrorDialog(R.string.external_cache_dir_doesnt_exists);
		} else {
			try {
				Path.createStaticCacheFolders(this);
				updateResources();
			} catch (IOException e) {
				// Folder creation errors and a missing embedded FGLGWS both end in the same quit
				// dialog.
				showErrorDialog(e.getMessage());
			}
		}
	}

	/**
	 * Displays an alert dialog with the specified message.
	 *
	 * @param id The string id of the message to display
	 */
	private void showErrorDialog(int id) {
		Log.v("private void showErrorDialog(id='", id, "')");

		showErrorDialog(getResources().getString(id));
	}

	/**
	 * Displays an alert dialog with the specified message.
	 *
	 * @param message The message to display
	 */
	private void showErrorDialog(String message) {
		Log.v("private void showErrorDialog(message='", message, "')");

		AlertDialog alertDialog = new AlertDialog(this, getResources().getString(R.string.error), message);
		alertDialog.setIcon(R.drawable.gma_ic_droid_broken);
		alertDialog.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");

				dialog.cancel();
				// Close the activity
				finish();
			}
		});

		alertDialog.show();
	}

	private void updateResources() throws IOException {
		Log.v("private void updateResources()");

		FglRunInstaller fglRunInstaller = new FglRunInstaller(this);
		ApplicationInstaller applicationInstaller = new ApplicationInstaller(this);
		GbcRuntimeInstaller gbcRuntimeInstaller = new GbcRuntimeInstaller(this);

		// FGLGWS is required. The applications and runtime installers are skipped when their
		// assets are absent.
		if (!fglRunInstaller.doesExistInAssets()) {
			throw new IOException("Embedded FGLGWS doesn't exist");
		}

		// An installer is queued when it is not installed yet or its installed MD5 differs from
		// the asset's.
		if (!fglRunInstaller.isInstalled() || !fglRunInstaller.hasSameMD5()) {
			Log.d("[MONITOR][INSTALLER] Ask for FGLGWS installation");
			mInstallersToRun.add(fglRunInstaller);
		}

		if (applicationInstaller.doesExistInAssets() && (!applicationInstaller.isInstalled() || !applicationInstaller.hasSameMD5())) {
			Log.d("[MONITOR][INSTALLER] Ask for applications installation");
			mInstallersToRun.add(applicationInstaller);
		}

		if (gbcRuntimeInstaller.doesExistInAssets() && (!gbcRuntimeInstaller.isInstalled() || !gbcRuntimeInstaller.hasSameMD5())) {
			Log.d("[MONITOR][INSTALLER] Ask for UR runtime installation");
			mInstallersToRun.add(gbcRuntimeInstaller);
		}

		if (mInstallersToRun.size() > 0) {
			setContentView(R.layout.gma_activity_startup);
			mProgressBar = findViewById(R.id.startupProgressBar);
			mProgressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
			// One hundred units per queued installer, for example 200 for two installers.
			mProgressBar.setMax(mInstallersToRun.size() * 100);
			mInstallersInitialCount = mInstallersToRun.size();
			mHandler.sendEmptyMessage(PROCESS_NEXT_INSTALLER);
		} else {
			// Even when nothing needs installing, start() is reached through the handler rather
			// than called directly.
			mHandler.sendEmptyMessage(PROCESS_START);
		}
	}

	private void start() {
		Log.v("private void start()");

		Bundle extras = getIntent().getExtras();

		ConnectivityService service = ConnectivityService.getInstance();
		if (service == null) {
			Intent intent = new Intent(this, ConnectivityService.class);
			// A missing extras bundle is replaced by Bundle.EMPTY, so the service never receives a
			// null bundle.
			intent.putExtra("STARTUP_PARAMETERS", extras != null ? extras : Bundle.EMPTY);
			startService(intent);
		} else {
			// If the service is already running, launch parameters are applied only when it is not
			// in auto-start mode; otherwise they are ignored.
			if (!service.isAutoStart()) {
				service.parseStartupParameters(extras != null ? extras : Bundle.EMPTY);
			} else {
				Log.i("Package contains an auto-start application. You haven't right to send startup options");
			}
		}

		// The activity finishes on every path through start().
		finish();
		READY = true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.v("public boolean handleMessage(msg='", msg, "')");

		switch (msg.what) {
			case PROCESS_NEXT_INSTALLER: {
				// An empty queue here means every queued installer succeeded, because a failure
				// stops the chain.
				if (mInstallersToRun.isEmpty()) {
					Log.d("[MONITOR][INSTALLER] Installation ended");
					mHandler.sendEmptyMessage(PROCESS_START);
				} else {
					// Popping from the head runs installers in the order they were queued: FGLGWS,
					// applications, then runtime. Completion is reported through onFinish.
					AbstractInstaller installer = mInstallersToRun.pop();
					Log.d("[MONITOR][INSTALLER] Installing ", installer.getName());
					installer.execute(this);
				}
			}
			break;

			case PROCESS_START: {
				start();
			}
			break;
		}

		// Every message, including unknown codes, is reported as handled.
		return true;
	}

	@Override
	public void onFinish(final AbstractInstaller installer, boolean state) {
		Log.v("public void onFinish(state='", state, "')");
		Log.d("[MONITOR][INSTALLER] ", installer.getName(), " finished to install");

		if (state) {
			mHandler.sendEmptyMessage(PROCESS_NEXT_INSTALLER);
		} else {
			showErrorDialog("Something went wrong when installing " + installer.getName());
			// Clearing pending messages ensures no further installer or start() runs after a
			// failure.
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onProgress(final AbstractInstaller installer, final int progress) {
		Log.v("public void onProgress(installer='", installer, "', progress='", progress, "')");

		// The bar is updated through runOnUiThread, whichever thread reports the progress.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The running installer has already been popped, so the number completed is
				// initial - (remaining + 1). For example, with 3 queued and the second running, 1
				// remains, the offset is 100, and a progress of 40 shows as 140 of 300.
				int offset = (mInstallersInitialCount - (mInstallersToRun.size() + 1)) * 100;
				// The animated setProgress overload exists only from API 24.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					mProgressBar.setProgress(progress + offset, true);
				} else {
					mProgressBar.setProgress(progress + offset);
				}
			}
		});
	}
}
