/*
 * Lets the user browse the private and public application folders and pick a program to run in
 * embedded mode. createGeneroAppsBrowser rebuilds the list each time. At the root it gathers the
 * two folders if they hold any executable, finishes with a "noFile" cancel result if neither does,
 * and descends automatically while only one folder is left; inside a folder it lists subfolders
 * with executables and executable files. mCurrentFolder, mInitialFolder and mInitialBrowserEntries
 * carry navigation state between rebuilds, and the search box filters the last full listing
 * instead of rereading the disk. A broadcast receiver mirrors a running flag onto the refresh
 * spinner, and choosing a file hands its path to ConnectivityService.
 */
package com.torberex.gma.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ApplicationsBrowserActivity extends AppCompatActivity {

	/**
	 * Prefix of the path label; the root view shows it alone.
	 */
	private final String FOLDER_PATH = "./";
	
	/**
	 * The list the adapter shows; it is cleared and refilled on each rebuild.
	 */
	private ArrayList<File> mBrowserEntries = new ArrayList<File>();
	/**
	 * Last unfiltered, sorted listing, which search filters against.
	 */
	private ArrayList<File> mInitialBrowserEntries = new ArrayList<File>();
	
	private File mApplication = null;
	/**
	 * Null means the root view.
	 */
	private File mCurrentFolder = null;
	/**
	 * Folder reached by automatic descent; going up treats it as the root.
	 */
	private File mInitialFolder = null;
	
	private File mAppsFolder = null;
	private File mExtAppsFolder = null;
	
	private ListView mFileList;
	private TextView mPathTextView;
	
	private ImageView mNavigationBackIcon;

	private SearchView mSearchView;

	private BroadcastReceiver mRefreshBroadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v( "protected void onCreate(savedInstanceState='", savedInstanceState, "')" );
		
		setContentView(R.layout.gma_activity_monitor_applications_browser_popup);
		mFileList = (ListView) findViewById(R.id.monitorApplicationsList);
		mSearchView = (SearchView) findViewById(R.id.monitorSearchView);
		mPathTextView = (TextView) findViewById(R.id.monitorPathTextView);
		mNavigationBackIcon = (ImageView) findViewById(R.id.monitorNavigationBackIcon);
		// Opens the search field already expanded rather than as a collapsed icon.
		mSearchView.onActionViewExpanded();
		mPathTextView.setText(FOLDER_PATH);
		mNavigationBackIcon.setImageDrawable(new GeneroIconicsDrawable(this)
				.icon(MaterialDesignIconic.Icon.gmi_arrow_back)
				.color(getResources().getColor(R.color.primary_dark)));
		mNavigationBackIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v( "public void onClick(v='", v, "')" );
				browserGeneroAppOneLevelUp();
			}
		});
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				Log.v( "public boolean onQueryTextSubmit(query='", query, "')" );
				return false;
			}
			@Override
			public boolean onQueryTextChange(String searchString) {
				// Each keystroke refilters from mInitialBrowserEntries; closing the search passes
				// null, which rebuilds the current folder listing from disk.
				createGeneroAppsBrowser(searchString);
				return false;
			}
		});
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				Log.v( "public boolean onClose()");
				createGeneroAppsBrowser(null);
				return false;
			}
		});

		final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.monitorRefreshLayout);
		// The swipe gesture is disabled; the layout serves only as a spinner driven by broadcasts.
		pullToRefresh.setEnabled(false);
		pullToRefresh.setColorSchemeResources(R.color.primary);
		mRefreshBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.v( "public void onReceive(context='", context, "', intent='", intent, "')" );
				// Only intents carrying the IS_RUNNING extra change the spinner; its boolean turns
				// refreshing on or off, applied through a Runnable posted to the layout.
				String refreshAvailable = "IS_RUNNING";
				if(intent.hasExtra(refreshAvailable)) {
					final boolean isRefreshing = intent.getBooleanExtra(refreshAvailable, false);
					pullToRefresh.post(new Runnable() {
						@Override
						public void run() {
							pullToRefresh.setRefreshing(isRefreshing);
						}
					});
				}
			}
		};
		// Registered here and unregistered in onDestroy.
		registerReceiver(mRefreshBroadcastReceiver, new IntentFilter("RECEIVER_NOTIFICATION"));

		resetGeneroAppsBrowser();

	}

	/**
	 * Returns to the root view and reads both application folder paths again before rebuilding.
	 */
	private void resetGeneroAppsBrowser() {
		Log.v( "private void resetGeneroAppsBrowser()");

		mCurrentFolder = null;
		
		mAppsFolder = new File(Path.getPrivateAppsPath(this));
		mExtAppsFolder = new File(Path.getPublicAppsPath(this));
		
		createGeneroAppsBrowser(null);
	}
	
	private void createGeneroAppsBrowser(String searchString) {
		Log.v( "private void createGeneroAppsBrowser()");
		
		// Filtering uses a case-sensitive name prefix over the last full listing, so "" keeps
		// every entry and "Dem" matches "Demo" but not "demo". Matches keep the sorted order of
		// their source.
		if(searchString != null) {
			ArrayList<File> searchValues = new ArrayList<File>();
			for (File currentElement : mInitialBrowserEntries) {
				if(currentElement != null && currentElement.getName().startsWith(searchString)) {
					searchValues.add(currentElement);
				}
			}			
			
			mBrowserEntries.clear();
			mBrowserEntries.addAll(searchValues);
			
		} else {
			// Clears the search text and focus before the listing is rebuilt from disk.
			mSearchView.setQuery("", false);
            mSearchView.clearFocus();
			
			mBrowserEntries.clear();
			
			if(mCurrentFolder == null) {
				mPathTextView.setText(FOLDER_PATH);
				if(mAppsFolder != null && mAppsFolder.exists() && mAppsFolder.isDirectory()  && containsExecutable(mAppsFolder)) {
					mBrowserEntries.add(mAppsFolder);
				}
				
				if(mExtAppsFolder != null && mExtAppsFolder.exists() && mExtAppsFolder.isDirectory() && containsExecutable(mExtAppsFolder)) {
					mBrowserEntries.add(mExtAppsFolder);
				}
				
				// If neither folder exists or holds an executable, the activity finishes with
				// RESULT_CANCELED and a "noFile" extra; the empty list then skips the descent loop
				// below.
				if(mBrowserEntries.size() == 0) {
					Intent intent = new Intent();
					intent.putExtra("noFile", true);
					setResult(RESULT_CANCELED, intent);
					finish();
				}
				
				// Automatic descent: while the only entry is a folder, it becomes mInitialFolder
				// and its children replace it. Example: the root holds only the private folder,
				// which holds only "demo" with two programs; two passes end with the two programs
				// listed and mInitialFolder set to "demo".
				while(mBrowserEntries.size() == 1 && mBrowserEntries.get(0).isDirectory()) {
					mInitialFolder = mBrowserEntries.get(0);
					mBrowserEntries.clear();
					listAndAddChildren(mInitialFolder);
				}
				if(mInitialFolder != null) {
					// The label is the path after "GeneroApps": the offset adds 10, its length,
					// when the path ends there, or 11 to skip the separator as well. For
					// ".../GeneroApps/demo", indexOf plus 11 leaves "demo", so the label reads
					// "./demo"; for ".../GeneroApps" it reads "./".
					mPathTextView.setText(FOLDER_PATH + mInitialFolder.getAbsolutePath().substring(mInitialFolder.getAbsolutePath().indexOf("GeneroApps") + (mInitialFolder.getAbsolutePath().endsWith("GeneroApps") ? 10 : 11)));
				}
								
			} else {
				mPathTextView.setText(FOLDER_PATH + mCurrentFolder.getAbsolutePath().substring(mCurrentFolder.getAbsolutePath().indexOf("GeneroApps") + (mCurrentFolder.getAbsolutePath().endsWith("GeneroApps") ? 10 : 11)));
				listAndAddChildren(mCurrentFolder);
			}
			
			LinearLayout searchViewLinearLayout = (LinearLayout) findViewById(R.id.monitorSearchViewLinearLayout);
			
			// The search box appears only when there are 10 or more entries.
			if(mBrowserEntries.size() >= 10) {
				searchViewLinearLayout.setVisibility(View.VISIBLE);
			} else {
				searchViewLinearLayout.setVisibility(View.GONE);
			}
			
			// Folders sort before files; within each group, names compare case-insensitively in
			// the default locale.
			Collections.sort(mBrowserEntries, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					Log.v( "public int compare(lhs='", lhs, "', rhs='", rhs, "')" );
					if (lhs == null) {
						return -1;
					} else if (rhs == null) {
						return 1;
					} else if(lhs.isDirectory() && rhs.isDirectory() || lhs.isFile() && rhs.isFile()) {
						return lhs.getName().toLowerCase(Locale.getDefault()).compareTo(rhs.getName().toLowerCase(Locale.getDefault()));
					} else if (lhs.isDirectory()) {
						return -1;
					} else {
						return 1;
					}
				}
			});
			
			// Snapshot for later search filtering, taken after sorting.
			mInitialBrowserEntries.clear();
			mInitialBrowserEntries.addAll(mBrowserEntries);
		}
		
		// Rows reuse convertView when given; each row shows the file name, with a folder icon for
		// a folder or a play icon for a file.
		ArrayAdapter<File> fileList = new ArrayAdapter<File>(ApplicationsBrowserActivity.this, android.R.layout.simple_list_item_activated_1, mBrowserEntries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.gma_monitor_applications_list_item_program, null);
				}

				TextView mainText = (TextView) convertView.findViewById(R.id.monitorListItemProgramText);
				ImageView externalIndicator = (ImageView) convertView.findViewById(R.id.monitorListItemProgramIcon);
				
				File file = (File) mFileList.getItemAtPosition(position);

				if(file.isDirectory()) {
					externalIndicator.setImageDrawable(new GeneroIconicsDrawable(ApplicationsBrowserActivity.this)
							.icon(((MaterialDesignIconic.Icon.gmi_folder)))
							.color(getResources().getColor(R.color.primary_dark))
					);
					mainText.setText(file.getName());
				} else {						
					externalIndicator.setImageDrawable(new GeneroIconicsDrawable(ApplicationsBrowserActivity.this)
							.icon(((MaterialDesignIconic.Icon.gmi_play_circle_outline)))
							.color(getResources().getColor(R.color.primary_dark))
					);
					mainText.setText((file.getName()));
				}
				return convertView;
			}
		};
		
		mFileList.setAdapter(fileList);
		mFileList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		mFileList.setDivider(null);
		mFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View currentView, int position, long id) {
				Log.v( "public void onItemClick(arg0='", parent, "', currentView='", currentView, "', position='", position, "', arg3='", id, "')" );
	            File file = (File) mFileList.getAdapter().getItem(position);
	            
	            // A folder click navigates into it and rebuilds; a file click starts it.
	            if(file.isDirectory()) {
	            	mCurrentFolder = file;
	            	createGeneroAppsBrowser(null);
	            } else {
	            	mApplication = file;
	            	startEmbedded();
	            }
	            
	        }
	    });
	}

	/**
	 * Hands the selected file's path to ConnectivityService as an embedded application and clears
	 * the selection; this does not finish the activity. With nothing selected, the activity
	 * finishes.
	 */
	private void startEmbedded() {
		Log.v( "private void startApplication()");
		if(mApplication == null) {
			finish();
		} else {
			ConnectivityService.getInstance().startApplication(AbstractDvmConnection.Type.EMBEDDED, mApplication.getPath(), null, null);
			mApplication = null;
		}
	
	}
	
    /**
     * Adds folders with an executable at any depth and files with an executable extension; a null
     * listing, as for an unreadable folder, adds nothing.
     */
    private void listAndAddChildren(File file) {
		Log.v( "private void listAndAddChildren(file='", file, "')" );
        File[] files = file.listFiles();

        for (File currentFile : files != null ? files : new File[0]) {       
            if (currentFile.isDirectory() && containsExecutable(currentFile)) {
            	mBrowserEntries.add(currentFile);
            } else if (isExecutable(currentFile)){
               	mBrowserEntries.add(currentFile);
            }
        }
    }

    /**
     * Matches only by name suffix, case-sensitively, against the three program extensions.
     */
    private boolean isExecutable(File file) {
		return file.getName().endsWith(".xcf") || file.getName().endsWith(".42r") || file.getName().endsWith(".42m");
	}

	/**
	 * Depth-first search that stops at the first executable found anywhere under parentFile.
	 * Returns false for null, empty or unlistable folders. It runs for each listed folder on every
	 * rebuild, so its cost grows with the folder tree.
	 */
	private boolean containsExecutable(File parentFile) {
		Log.v( "private boolean containsExecutable(parentFile='", parentFile, "')" );
    	boolean containsExecutable = false;
    	
    	if(parentFile != null) {
    		File[] files = parentFile.listFiles();
    		for (File file : files != null ? files : new File[0]) {
            	if(file.isDirectory()) {
            		containsExecutable = containsExecutable(file);
            	}
            	
            	if(containsExecutable) { //shortcut to speed up search
            		break;
            	}       	
            	
            	if(isExecutable(file)) {
            		containsExecutable = true;
            		break;
            	}
    		}
    	}
    	
    	return containsExecutable;
	}

	/**
	 * Going up from the root view finishes the activity. From either apps folder, or from a direct
	 * child of mInitialFolder, it returns to the root view, whose automatic descent lands back in
	 * mInitialFolder. Otherwise it moves to the parent folder.
	 */
	private void browserGeneroAppOneLevelUp() {
		Log.v( "private void browserGeneroAppOneLevelUp()");
		if(mCurrentFolder == null) {
			finish();
		} else {
			 if(mCurrentFolder.getAbsolutePath().equals(mAppsFolder.getAbsolutePath())) {
				mCurrentFolder = null;
			} else if(mCurrentFolder.getAbsolutePath().equals(mExtAppsFolder.getAbsolutePath())) {
				mCurrentFolder = null;  
			} else if (mInitialFolder != null && mCurrentFolder.getParentFile().getAbsolutePath().equals(mInitialFolder.getAbsolutePath())) {
				mCurrentFolder = null;
			} else {
				mCurrentFolder = mCurrentFolder.getParentFile();
			}
		}
		createGeneroAppsBrowser(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v( "public void onDestroy()");

		// The null check covers the case where onCreate never reached registration.
		if(mRefreshBroadcastReceiver != null) {
			unregisterReceiver(mRefreshBroadcastReceiver);
		}
	}
}
