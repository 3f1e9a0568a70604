/*
 * Builds a three-page tabbed about screen: product name, locale and version; the bundled license
 * text; and package details with a button that mails them. The send button copies the latest
 * runtime log files and a fresh logcat dump into the about cache folder. It exposes each copy
 * through a FileProvider URI and attaches them all to one multi-attachment send intent. The cache
 * folder is created on each click and deleted in onDestroy.
 */
package com.torberex.gma.monitor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.client.widgets.TabView;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.DebugHelper;
import com.torberex.gma.core.helpers.FileHelper;
import com.torberex.gma.core.helpers.StringHelper;
import com.torberex.gma.vm.FglResourcesHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends AppCompatActivity {

	/**
	 * Request code passed with the mail intent to startActivityForResult.
	 */
	private static final int SEND_MAIL_REQUEST = 1;

	/**
	 * Asset path read by getLicenses to fill the legal page.
	 */
	private static final String LICENSES_FILE_PATH = "licenses.txt";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v( "protected void onCreate(bundle='", savedInstanceState, "')" );
		
	    // Collected once and reused both as the details page text and as the mail body, which is
	    // why the click listener captures it.
	    List<String> packageInformations = DebugHelper.getPackageInformations(this);

        TabView tabView = new TabView(this);

		/**
		 * About
		 */
		LayoutInflater layoutInflater = getLayoutInflater();
		
		View aboutMain = layoutInflater.inflate(R.layout.gma_about_main, null);
		
		TextView aboutMainProductName = (TextView) aboutMain.findViewById(R.id.aboutMainProductName);
		aboutMainProductName.setText(R.string.app_name);

		aboutMainProductName = (TextView) aboutMain.findViewById(R.id.aboutMainLocale);
		// Reuses the product name variable for the locale line: the localized label, then the
		// language, then the locale with its country.
		aboutMainProductName.setText(getString(R.string.locale) + " " + ActivityHelper.getLocaleLanguage(this) + ", " + ActivityHelper.getLocaleWithCountry(this));

		TextView aboutMainProductVersion = (TextView) aboutMain.findViewById(R.id.aboutMainProductVersion);
		aboutMainProductVersion.setText("4.01.02");

		tabView.addPageWithTitle(R.string.about_main_title, aboutMain, 0);

		/**
		 * Legal
		 */
		ScrollView aboutLegal = (ScrollView) layoutInflater.inflate(R.layout.gma_about_legal, null);
		
        // Padding for the legal scroll view is set in code from the activity margin dimensions.
        int paddingHorizontal = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int paddingVertical = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        aboutLegal.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

		TextView textView = (TextView) aboutLegal.findViewById(R.id.textView);
		textView.setText(AboutActivity.getLicenses(this));

        tabView.addPageWithTitle(R.string.about_legal_title, aboutLegal, 0);
        
        /**
         * Details
         */
		  View aboutDetails = layoutInflater.inflate(R.layout.gma_about_details, null);
          
          TextView aboutDetailsText = (TextView) aboutDetails.findViewById(R.id.aboutDetailsText);
          aboutDetailsText.setText(StringHelper.join('\n', packageInformations));          
          
          Button aboutDetailsSend = (Button) aboutDetails.findViewById(R.id.aboutDetailsSend); 
          aboutDetailsSend.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v( "public void onClick(v='", v, "')" );
					
					// Must run before the copies below, which write into this folder.
					Path.createAboutCacheFolder(AboutActivity.this);
					
					final Intent emailIntent = new Intent();
					// SEND_MULTIPLE is needed because up to three attachments can be added: the
					// two log files and the logcat dump.
					emailIntent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
					
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.genero_mobile_for_android_debug_info));
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, StringHelper.join('\n', packageInformations));
					
				    emailIntent.setType("text/plain");

				    ArrayList<Uri> uris = new ArrayList<Uri>();
					
					File publicLogsFolder = new File(Path.getPublicAboutCachePath(AboutActivity.this));
					String[] fileNamesToExport = {"stdout.log",  "stderr.log"};
					for (String fileName: fileNamesToExport) {
						// The runtime logs of the latest connection. A log file that does not exist
						// is skipped. A failed copy only drops that attachment; the mail is still sent.
						try {
							File fileToExport = FglResourcesHelper.getFGLVMLogFileFromName(AboutActivity.this, fileName);
							File exportedFile = new File(publicLogsFolder, fileName);
							FileHelper.copy(fileToExport, exportedFile);
							// The authority is the package name plus ".provider", which must match
							// a FileProvider declared for the app; the copy in the cache folder is
							// shared, not the original log.
							Uri uri = FileProvider.getUriForFile(
															AboutActivity.this, 
															getPackageName() + ".provider", 
															exportedFile
									 );
							uris.add(uri);
						} catch (FileNotFoundException e) {
							Log.d("[MONITOR] No ", fileName, " log file to share");
						} catch (IOException e) {
							Log.e("[MONITOR] Unable to copy the ", fileName, " log file", e);
						}
					}
					
					try {
						File logCatExport = new File(publicLogsFolder, "logcat.log");
						// Any earlier dump in the folder is removed before the new logcat run; a
						// failed delete is only logged.
						if (logCatExport.exists()) {
							if (logCatExport.delete()) {
								Log.i("The file " + logCatExport.getName() + " has been deleted");
							} else {
								Log.w("The file " + logCatExport.getName() + " cannot be deleted");
							}
						}
						
						// "-d" makes logcat dump the current buffer and exit, and waitFor blocks
						// this click handler until it returns, so the URI points at a finished
						// dump. An IOException or interruption skips only this attachment.
						Process process = Runtime.getRuntime().exec("logcat -d -f " + logCatExport.getPath());
						process.waitFor();
						Uri uri = FileProvider.getUriForFile(
								AboutActivity.this, 
								getPackageName() + ".provider", 
								logCatExport
								);
						uris.add(uri);
					} catch (IOException e) {
						Log.e("[MONITOR] Unable to get the logcat output", e);
					} catch (InterruptedException e) {
						Log.e("[MONITOR] Unable to get the logcat output", e);
					}

				    // Whatever URIs were gathered are attached, possibly none, in which case the
				    // mail carries only the text.
				    emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
								
					try {
						// If no app handles the send intent, an error dialog is shown instead,
						// with a single OK button that dismisses it.
						startActivityForResult(emailIntent, SEND_MAIL_REQUEST);
					} catch (ActivityNotFoundException e) {
						Log.e("[MONITOR] No mail client configured", e);
						AlertDialog alertDialog = new AlertDialog(
							AboutActivity.this, 
							R.string.error, 
							R.string.no_mail_client_configured
						);
						alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.v( "public void onClick(dialog='", dialog, "', which='", which, "')" );
								dialog.dismiss();
							}
						});
						alertDialog.show();
					}
				}
			});

          tabView.addPageWithTitle(R.string.about_details_title, aboutDetails, 0);
        
		setContentView(tabView);
		// Makes the window fill the screen in both directions after the content is set.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public void onDestroy() {
		Log.v("public void onDestroy()");		

		// Removes the copied logs and the logcat dump before the activity goes away.
		Path.deleteAboutCacheFolder(this);

		super.onDestroy();
	}

	/**
	 * Static so the license text can be read with any Context; returns whatever
	 * FileHelper.readAsset yields for the licenses asset.
	 */
	public static String getLicenses(Context context) {
		return FileHelper.readAsset(context, LICENSES_FILE_PATH);
	}
}
