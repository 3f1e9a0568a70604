/*
 * Hosts the monitor screen, a list of fixed actions followed by event rows that describe how a VM
 * can reach this device. The activity lives only while ConnectivityService has an instance:
 * onCreate and onResume finish otherwise, and finish() stops the service, so closing the screen
 * ends the service too. onCreate fills the adapter with actions and registers two receivers. Those
 * receivers and onResume rebuild the event rows through generateEvents, and onDestroy unregisters
 * the receivers. Every URL-based launch (demo, typed URL, history tap or scanned code) ends in
 * launchUrl, which starts an HTTP connection. runOnServer keeps typed URLs in SharedPreferences
 * and offers them for completion, tapping and swipe-to-remove.
 */
package com.torberex.gma.monitor;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.AppCompatRequestPermissionsActivity;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.AnimationHelper;
import com.torberex.gma.core.helpers.ConnectivityHelper;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.core.helpers.NotificationsHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.monitor.settings.SettingsActivity;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class MonitorActivity extends AppCompatRequestPermissionsActivity {

    /**
     * Name of the SharedPreferences file holding the run-on-server history. Each key is a URL and
     * its value the time in milliseconds when it was saved; only the keys are read back.
     */
    private static final String RUN_ON_SERVER_URLS = "RUN_ON_SERVER_URLS";

    /**
     * Intent action sent by the Scan button. The scanner app answers through onActivityResult with
     * the decoded text under SCAN_RESULT and its barcode format under SCAN_RESULT_FORMAT.
     */
    private static final String SCAN_INTENT_ACTION = "com.google.zxing.client.android.SCAN";
    private static final String SCAN_RESULT = "SCAN_RESULT";
    private static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    /**
     * Fully qualified class name looked up by reflection; the Test extension action is added only
     * when this class can be found.
     */
    private static final String TEST_EXTENSION_ACTIVITY_CLASS = "com.gma.extension.activities.TestExtensionActivity";

    /**
     * Request code for the applications browser. The scanner uses request code 0, so
     * onActivityResult can tell a cancelled browser apart from other results.
     */
    private static final int APPLICATIONS_BROWSER_ACTIVITY = 101;

    /**
     * Created in onCreate only when the recycler view exists. Holds the fixed action rows and the
     * event rows that generateEvents clears and rebuilds.
     */
    private MonitorRecyclerViewAdapter mMonitorRecyclerViewAdapter;

    /**
     * Both receivers stay null if onCreate returns early, which is why onDestroy checks them
     * before unregistering.
     */
    private BroadcastReceiver mRemoteFglServerReceiver;
    private BroadcastReceiver mConnectivityStateChangedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

        // Without a service instance, finish() runs while getInstance() still returns null, so its
        // stopService branch is skipped. The service is then started with an empty startup bundle,
        // and no layout or receivers are set up on this path.
        final ConnectivityService connectivityService = ConnectivityService.getInstance();
        if (connectivityService == null) {
            Log.d("[MONITOR] Connectivity service not running");
            finish();
            Intent connectivityServiceIntent = new Intent(this, ConnectivityService.class);
            connectivityServiceIntent.putExtra("STARTUP_PARAMETERS", Bundle.EMPTY);
            startService(connectivityServiceIntent);
            return;
        }

        setContentView(R.layout.gma_activity_monitor);
        Path.createStaticFolders(this);

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.monitorCollapsingToolBar);

        if (collapsingToolbarLayout != null) {
            collapsingToolbarLayout.setTitle(getString(R.string.activity_monitor_title, getString(R.string.deploy_package_title)));
        }

        // All list setup below depends on this view; if the layout lacks it, the adapter stays
        // null and no actions are built.
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.monitorRecyclerView);
        if (recyclerView != null) {
            // Declares that adapter changes never resize the recycler view itself, so adding or
            // clearing rows does not force a re-measure of the view.
            recyclerView.setHasFixedSize(true);
            recyclerView.setClipToPadding(false);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            mMonitorRecyclerViewAdapter = new MonitorRecyclerViewAdapter(this);

            MonitorActionItem startDemoAction = new MonitorActionItem();
            startDemoAction.setText(getString(R.string.start_demo));
            startDemoAction.setDrawable(new GeneroIconicsDrawable(this)
                    .icon(MaterialDesignIconic.Icon.gmi_globe)
                    .color(ActivityHelper.getColor(this, R.color.accent)));
            startDemoAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("public void onClick(v='", v, "')");
                    // The demo uses a fixed URL and goes through the same connection path as a
                    // typed one.
                    launchUrl("https://demo.example/gas/ua/r/phonemain");
                }
            });

            MonitorActionItem remoteConnectionAction = new MonitorActionItem();
            remoteConnectionAction.setText(getString(R.string.connection_type_http));
            remoteConnectionAction.setDrawable(new GeneroIconicsDrawable(this)
                    .icon(MaterialDesignIconic.Icon.gmi_cloud)
                    .color(ActivityHelper.getColor(this, R.color.accent)));
            remoteConnectionAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("public void onClick(v='", v, "')");
                    // Opens the URL entry dialog built in runOnServer.
                    runOnServer();
                }
            });

            MonitorActionItem embeddedConnectionAction = new MonitorActionItem();
            embeddedConnectionAction.setText(getString(R.string.connection_type_embedded));
            embeddedConnectionAction.setDrawable(new GeneroIconicsDrawable(this)
                    .icon(MaterialDesignIconic.Icon.gmi_play_circle)
                    .color(ActivityHelper.getColor(this, R.color.accent)));
            embeddedConnectionAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.v("public void onClick(v='", v, "')");
                    // From Android 6.0 storage access is requested at run time; older versions
                    // grant it at install, so the browser opens directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ActivityPermissionsHelper.askForPermissions(MonitorActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new IPermissionsRequester() {
                            @Override
                            public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                                Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions, "', grantResults='", grantResults, "')");
                            }

                            @Override
                            public void onPermissionGranted(int requestCode, String... permissions) {
                                Log.v("public void onPermissionGranted(permissions='", permissions, "')");
                                // The browser starts only when both permissions arrive granted in
                                // one callback; a grant of just one of them does nothing.
                                if (permissions.length == 2) { // Write_external_storage AND Read_external_storage
                                    startBrowser();
                                }
                            }

                            @Override
                            public void onPermissionDenied(int requestCode, String... permissions) {
                                Log.v("public void onPermissionDenied(permissions='", permissions, "')");
                                // A denial is only logged: no message is shown on screen and the
                                // browser is not opened.
                                final String error = "Permission 'android.permission.WRITE_EXTERNAL_STORAGE, android.permission.READ_EXTERNAL_STORAGE' has been denied. Couldn't read or write to external storage";

                                Log.e(error);
                            }
                        });
                    } else {
                        startBrowser();
                    }
                }

            });

            MonitorActionItem settingsAction = new MonitorActionItem();
            settingsAction.setText(getString(R.string.settings));
            settingsAction.setDrawable(new GeneroIconicsDrawable(this)
                    .icon(MaterialDesignIconic.Icon.gmi_settings)
                    .color(ActivityHelper.getColor(this, R.color.accent)));
            settingsAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("public void onClick(v='", v, "')");
                    Intent settingsIntent = new Intent(MonitorActivity.this, SettingsActivity.class);
                    startActivity(settingsIntent);
                }
            });


            MonitorActionItem aboutBoxAction = new MonitorActionItem();
            aboutBoxAction.setText(getString(R.string.about));
            aboutBoxAction.setDrawable(new GeneroIconicsDrawable(this)
                    .icon(MaterialDesignIconic.Icon.gmi_info)
                    .color(ActivityHelper.getColor(this, R.color.accent)));

            aboutBoxAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("public void onClick(v='", v, "')");
                    Intent aboutIntent = new Intent(MonitorActivity.this, AboutActivity.class);
                    startActivity(aboutIntent);
                }
            });

            // The five fixed actions are added in this order, ahead of the optional test extension
            // action.
            mMonitorRecyclerViewAdapter.addAction(startDemoAction);
            mMonitorRecyclerViewAdapter.addAction(remoteConnectionAction);
            mMonitorRecyclerViewAdapter.addAction(embeddedConnectionAction);
            mMonitorRecyclerViewAdapter.addAction(settingsAction);
            mMonitorRecyclerViewAdapter.addAction(aboutBoxAction);

            // Checked once here so the action appears only when the class is present; the click
            // still resolves it again with Class.forName.
            if (ActivityHelper.hasClass(TEST_EXTENSION_ACTIVITY_CLASS)) {
                MonitorActionItem testExtensionActivityAction = new MonitorActionItem();
                testExtensionActivityAction.setText("Test extension");
                testExtensionActivityAction.setDrawable(new GeneroIconicsDrawable(this)
                        .icon(MaterialDesignIconic.Icon.gmi_collection_plus)
                        .color(ActivityHelper.getColor(this, R.color.accent)));

                testExtensionActivityAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("public void onClick(v='", v, "')");
                        Class<?> clazz;
                        try {
                            clazz = Class.forName(TEST_EXTENSION_ACTIVITY_CLASS);
                            Intent testExtensionIntent = new Intent(MonitorActivity.this, clazz);
                            startActivity(testExtensionIntent);
                        } catch (ClassNotFoundException e) {
                            // A failed class load shows the exception message as a toast instead
                            // of propagating from the click.
                            Boast.showText(MonitorActivity.this, e.getMessage());
                        }
                    }
                });

                mMonitorRecyclerViewAdapter.addAction(testExtensionActivityAction);
            }

            recyclerView.setAdapter(mMonitorRecyclerViewAdapter);
        }

        // Paired with the unregistration in onDestroy; both receivers refresh the event rows.
        registerBroadcasts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("public void onActivityResult(resultCode='", resultCode, "', data='", data, "')");

        // A cancelled browser reports an empty application folder through the noFile extra; other
        // cancelled browser results are ignored.
        if (requestCode == APPLICATIONS_BROWSER_ACTIVITY && resultCode == RESULT_CANCELED) {
            if (data != null && data.getBooleanExtra("noFile", false)) {
                Boast.showText(this, "No file in GeneroApps folder", Toast.LENGTH_LONG);
            }
        } else if (resultCode == RESULT_OK) {
            String contents = data.getStringExtra(SCAN_RESULT);
            String format = data.getStringExtra(SCAN_RESULT_FORMAT);
            Log.d("onActivityResult RESULT: " + contents);
            Log.d("onActivityResult FORMAT: " + format);
            launchUrl(contents);
        } else if (resultCode != RESULT_CANCELED) {
            Boast.showText(this, "Error with barcode scanner, code: " + resultCode, Toast.LENGTH_LONG);
        }
    }

    private void startBrowser() {
        Log.v("private void startBrowser()");
        Intent intent = new Intent(MonitorActivity.this, ApplicationsBrowserActivity.class);
        // NO_HISTORY keeps the browser out of the back stack once the user leaves it. Its result
        // still comes back under APPLICATIONS_BROWSER_ACTIVITY.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, APPLICATIONS_BROWSER_ACTIVITY);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("protected void onStart()");
        // Gives the action list input focus each time the activity becomes visible, when the
        // layout has it.
        View recyclerview = findViewById(R.id.monitorRecyclerView);
        if(recyclerview != null) {
            recyclerview.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("protected void onResume()");
        // The service may have stopped while the activity was in the background, and the screen
        // then closes. Otherwise the event rows are rebuilt on every resume.
        final ConnectivityService connectivityService = ConnectivityService.getInstance();
        if (connectivityService == null) {
            this.finish();
            return;
        }
        generateEvents();
    }

    /**
     * Rebuilds the event rows from current state. It clears the adapter's events, adds an optional
     * debug row, and always adds a connection row through addFirstEvent. Both texts start from the
     * not-running message and the adb-forward debug port, and are overwritten only when the remote
     * server is reported running.
     */
    private void generateEvents() {
        Log.v("private void generateEvents()");
        final ConnectivityService connectivityService = ConnectivityService.getInstance();

        mMonitorRecyclerViewAdapter.clearEvents();

        // One listener is shared by all event rows. It shows the tapped row's text in a dialog so
        // long messages can be read in full.
        View.OnClickListener eventItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("public void onClick(v='", v, "')");

                String eventsTitle = getString(R.string.monitor_events_title);
                AlertDialog alertDialog = new AlertDialog(MonitorActivity.this);
                // An empty title string would make substring(0, -1) throw, so the resource needs
                // at least one character.
                alertDialog.setTitle(eventsTitle.substring(0, eventsTitle.length() - 1)); // disgard ':'
                alertDialog.setMessage(((TextView) v.findViewById(R.id.monitorListItemEventText)).getText());
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        };

        String connectionInfo = getString(R.string.fgl_service_not_running);
        String debugConnectionInfo = getString(R.string.debug_connection_info, getString(R.string.adb_forward_debug_port));

        if (ConnectivityHelper.isRemoteFglServerRunning()) {
            // -1 marks an unknown port. It stays -1 when no service instance exists, and then the
            // emulator overrides and the debug row below are skipped.
            int port = -1;

            if (connectivityService != null) {
                // The port is the local port the remote server's socket is bound to.
                port = connectivityService.getRemoteFglServer().getServerSocket().getLocalPort();
            }

            String hostIP = NetHelper.getHostIpAddress(this);
            // When NetHelper returns no address, the row combines the wifi_off and adb-forward
            // texts, and the debug text keeps its adb-forward default.
            if (hostIP == null) {
                connectionInfo = getString(R.string.wifi_off) + "\n" + getString(R.string.adb_forward_fglrun_port);
            } else {
                // The debug port is derived from the server port: with the server on port 6400,
                // the connection row shows host:6400 and the debug row host:6480.
                connectionInfo = getString(R.string.waiting_genero_vm_on, hostIP + ":" + port);
                debugConnectionInfo = getString(R.string.debug_connection_info, hostIP + ":" + (port + 80));
            }

            if (port != -1) {
                // Emulator product names override the address-based texts. A product containing
                // "sdk" falls back to adb forwarding for both rows; one containing "vbox" shows
                // its own address resource with the adb-forward debug text.
                if (Build.PRODUCT.contains("sdk")) {
                    connectionInfo = getString(R.string.adb_forward_fglrun_port);
                    debugConnectionInfo = getString(R.string.debug_connection_info, getString(R.string.adb_forward_debug_port));
                } else if (Build.PRODUCT.contains("vbox")) {
                    connectionInfo = getString(R.string.genymotion_address);
                    debugConnectionInfo = getString(R.string.debug_connection_info, getString(R.string.adb_forward_debug_port));
                }

                final DebugService debugService = DebugService.getInstance();

                // The debug row is added only while a DebugService instance exists, and only once
                // the port is known.
                if (debugService != null) {

                    MonitorEventItem debugConnectionInfoItem = new MonitorEventItem();
                    debugConnectionInfoItem.setText(debugConnectionInfo);
                    debugConnectionInfoItem.setOnClickListener(eventItemClickListener);


                    mMonitorRecyclerViewAdapter.addEvent(debugConnectionInfoItem);
                }
            }
        }

        MonitorEventItem connectionInfoItem = new MonitorEventItem();
        connectionInfoItem.setText(connectionInfo);
        connectionInfoItem.setOnClickListener(eventItemClickListener);

        // The connection row is added on every call, even when the server is not running. It goes
        // through addFirstEvent, not addEvent, after the optional debug row.
        mMonitorRecyclerViewAdapter.addFirstEvent(connectionInfoItem);
    }

    private void registerBroadcasts() {
        Log.v("private void registerBroadcasts()");

        // Both receivers do the same thing: a remote server notification or a connectivity change
        // rebuilds the event rows, so the shown address and port follow the current state.
        mRemoteFglServerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v("public void onReceive(context='", context, "', intent='", intent, "')");
                generateEvents();
            }
        };

        mConnectivityStateChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v("public void onReceive(context='", context, "', intent='", intent, "')");
                generateEvents();
            }
        };

        IntentFilter remoteFglServerIntentFilter = new IntentFilter("com.torberex.gma.vm.server.RemoteFglServer.RECEIVER_NOTIFICATION");
        IntentFilter connectivityStateChangedIntentFilter = new IntentFilter();
        connectivityStateChangedIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // The server notification is an in-process broadcast and goes through
        // LocalBroadcastManager. CONNECTIVITY_ACTION is a system broadcast and uses the activity's
        // own registerReceiver, and onDestroy unregisters each through the same manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRemoteFglServerReceiver, remoteFglServerIntentFilter);
        super.registerReceiver(mConnectivityStateChangedReceiver, connectivityStateChangedIntentFilter);
    }

    @Override
    public void finish() {
        Log.v("public void finish()");

        // Stopping the service here ties its lifetime to this screen. Any finish, including the
        // early ones in onCreate and onResume, stops it when an instance exists.
        if (ConnectivityService.getInstance() != null) {
            final Intent connectivityServiceIntent = new Intent(MonitorActivity.this, ConnectivityService.class);
            stopService(connectivityServiceIntent);
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("public void onDestroy()");

        if (mRemoteFglServerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRemoteFglServerReceiver);
        }

        if (mConnectivityStateChangedReceiver != null) {
            super.unregisterReceiver(mConnectivityStateChangedReceiver);
        }
    }

    private void launchUrl(final String urlString) {
        Log.v("private void launchUrl(url='", urlString, "')");
        final ConnectivityService connectivityService = ConnectivityService.getInstance();
        try {
            new HttpDvmConnection.Builder(connectivityService, new URL(urlString)).setOnConnectionStateChanged(new AbstractDvmConnection.OnConnectionStateChanged() {
                @Override
                public void onConnectionClosed(AbstractDvmConnection abstractDvmConnection) {
                    Log.v("public void onConnectionClosed(abstractDvmConnection='", abstractDvmConnection, "')");
                    if (abstractDvmConnection.raisedExceptions()) {
                        NotificationsHelper.onException((HttpDvmConnection)abstractDvmConnection);
                    }
                }
            }).start();
        } catch (MalformedURLException e) {
            Boast.showText(this, R.string.malformed_url, Toast.LENGTH_LONG);
        }
    }

    /**
     * Builds and shows the URL entry dialog. It holds an auto-complete field backed by the saved
     * history, a list of the same history supporting tap, double tap and swipe, and Scan, OK and
     * Cancel buttons.
     */
    private void runOnServer() {
        final SharedPreferences runOnServerHistoryStore = getSharedPreferences(RUN_ON_SERVER_URLS, Context.MODE_PRIVATE);
        final List<String> runOnServerHistory = new ArrayList<>();
        Map<String, ?> alreadySavedURLsMap = runOnServerHistoryStore.getAll();
        // History comes from the preference keys only, and the TreeSet sorts them alphabetically.
        // This one list is shared by the completer filter, the list adapter and the gesture
        // handlers, so list positions map directly to its indexes.
        runOnServerHistory.addAll(new TreeSet<String>(alreadySavedURLsMap.keySet()));

        final AlertDialog alertDialog = new AlertDialog(this);
        alertDialog.setTitle(R.string.app_url);

        final LinearLayout urlLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.gma_monitor_run_on_server, null);

        // Completion adapter that bypasses ArrayAdapter's own storage: getCount and getItem read
        // mFilteredHistory, which only publishResults replaces.
        final ArrayAdapter<String> historyCompleterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
            private LinkedList<String> mFilteredHistory = new LinkedList<>();

            @Override
            public Filter getFilter() {
                // A new Filter is returned on every call. The state it changes lives in
                // mFilteredHistory, not in the filter.
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        Log.v("protected FilterResults performFiltering(constraint='", constraint, "')");
                        FilterResults results = new FilterResults();
                        LinkedList<String> filteredHistory = new LinkedList<>();

                        // Keeps each entry containing the typed text anywhere, not only as a
                        // prefix, and addFirst reverses the alphabetical order. Typing "app"
                        // against [a.com/app, b.com/app] therefore suggests b.com/app first.
                        // performFiltering runs on a worker thread, so it only builds a new list
                        // and leaves the adapter alone.
                        for (String savedHistoryItem : runOnServerHistory) {
                            if (savedHistoryItem.contains(constraint)) {
                                filteredHistory.addFirst(savedHistoryItem);
                            }
                        }

                        results.values = filteredHistory;
                        results.count = filteredHistory.size();

                        return results;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        Log.v("protected void publishResults(constraint='", constraint, "', results='", results, "')");
                        // publishResults runs on the UI thread. The list is swapped here, and the
                        // view is refreshed, or invalidated when nothing matched.
                        if (results.values != null) {
                            mFilteredHistory = (LinkedList<String>) results.values;
                        }
                        if (results.count > 0) {
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    }
                };
            }

            @Override
            public int getCount() {
                return mFilteredHistory.size();
            }

            @Override
            public String getItem(int index) {
                return mFilteredHistory.get(index);
            }
        };

        // Shows runOnServerHistory itself, so removing an item from that list and calling
        // notifyDataSetChanged updates the rows without a new adapter.
        final ArrayAdapter<String> historyListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, runOnServerHistory) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setTextColor(Color.LTGRAY);

                return textView;
            }
        };

        final AutoCompleteTextView urlEdit = (AutoCompleteTextView) urlLayout.findViewById(R.id.runOnServerUrl);
        final ListView historyListView = (ListView) urlLayout.findViewById(R.id.runOnServerList);

        // AutoCompleteTextView treats a threshold of 0 as 1, so suggestions appear from the first
        // typed character.
        urlEdit.setThreshold(0);
        urlEdit.setAdapter(historyCompleterAdapter);
        urlEdit.setText("");
        urlEdit.setHint("http://");

        // Enter on key-down clicks the dialog's positive button, so a typed URL is handled exactly
        // as with OK. Other keys and the key-up half are left to default handling.
        urlEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.v("public boolean onKey(v='", v, "', keyCode='", keyCode, "', event='", event, "')");
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });

        historyListView.setAdapter(historyListAdapter);
        // The gesture detector sees every event first and handles taps. Events it does not consume
        // drive a manual horizontal swipe that can remove an entry.
        historyListView.setOnTouchListener(new View.OnTouchListener() {
            private final GestureDetector gestureDetector;
            {
                GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        Log.v("public boolean onDoubleTap(e='", e, "')");
                        int intX = (int)e.getX();
                        int intY = (int)e.getY();
                        // Double tap copies the entry into the URL field for editing without
                        // launching it. pointToPosition gives an adapter position, which indexes
                        // runOnServerHistory directly, and a touch off any row gives
                        // INVALID_POSITION and is not consumed.
                        int position = historyListView.pointToPosition(intX, intY);
                        if (position == ListView.INVALID_POSITION) {
                            return false;
                        }
                        String urlString = runOnServerHistory.get(position);
                        urlEdit.setText(urlString);
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        Log.v("public boolean onSingleTapConfirmed(e='", e, "')");
                        int intX = (int)e.getX();
                        int intY = (int)e.getY();
                        int position = historyListView.pointToPosition(intX, intY);
                        if (position == ListView.INVALID_POSITION) {
                            return false;
                        }
                        String urlString = runOnServerHistory.get(position);
                        launchUrl(urlString);
                        alertDialog.dismiss();
                        return true;
                    }
                };

                gestureDetector = new GestureDetector(MonitorActivity.this, listener);
            }

            // One-element arrays act as mutable holders shared with the dialog listeners created
            // below. They hold the touched row's view and the x and y of the last ACTION_DOWN.
            float[] startX = {0.0f};
            float[] startY = {0.0f};
            View[] childView = {null};

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                Log.v("public boolean onTouch(v='", v, "', event='", event, "')");
                if (!gestureDetector.onTouchEvent(event)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Adapter positions become child indexes by subtracting the first visible
                        // position, since the list has views only for visible rows. With row 3
                        // first on screen, touching row 5 picks child 2. A touch off any row gives
                        // a negative index, for which getChildAt returns null, and no view moves.
                        childView[0] = historyListView.getChildAt(historyListView.pointToPosition((int)event.getX(), (int) event.getY()) - historyListView.getFirstVisiblePosition());

                        startX[0] = event.getX();
                        startY[0] = event.getY();

                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (childView[0] != null) {
                            // The row follows the finger horizontally at once, offset by where the
                            // press started. Consuming the move keeps the list from scrolling with
                            // it.
                            childView[0].animate().x(event.getX() - startX[0]).setDuration(0).start();
                        }

                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        // A swipe counts only when the finger moved more than half the list width.
                        // On an 800-pixel-wide list, the release must be over 400 pixels from the
                        // start x. Shorter drags fall through and slide the row back to x 0 over
                        // 50 ms.
                        if (Math.abs(startX[0] - event.getX()) > historyListView.getWidth() / 2) {
                            try {
                                // The entry to remove is taken at the release point, not at the
                                // press point.
                                final String urlToRemove = runOnServerHistory.get(historyListView.pointToPosition((int) event.getX(), (int) event.getY()));

                                final AlertDialog alertDialog = new AlertDialog(MonitorActivity.this, "Remove GAS URL", "Do you want to remove the GAS url '" + urlToRemove + "'");
                                alertDialog.setIcon(new GeneroIconicsDrawable(MonitorActivity.this)
                                        .icon(MaterialDesignIconic.Icon.gmi_delete)
                                        .color(ActivityHelper.getColor(MonitorActivity.this, R.color.accent)));
                                // Cancel slides the row back into place and keeps the entry.
                                alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                                        if (childView[0] != null) {
                                            childView[0].animate().x(0).setDuration(50).start();
                                        }

                                        dialog.dismiss();
                                    }
                                });

                                // OK removes the URL from both the preferences file and the shared
                                // list. Then the list adapter is refreshed and the swiped view
                                // fades out.
                                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                                        final SharedPreferences.Editor runOnServerHistoryStoreEditor = runOnServerHistoryStore.edit();
                                        runOnServerHistoryStoreEditor.remove(urlToRemove);
                                        runOnServerHistoryStoreEditor.apply();

                                        runOnServerHistory.remove(urlToRemove);
                                        historyListAdapter.notifyDataSetChanged();
                                        if (childView[0] != null) {
                                            AnimationHelper.fadeOut(historyListView.getContext(), childView[0]);
                                        }
                                    }
                                });

                                alertDialog.show();
                            } catch (ArrayIndexOutOfBoundsException pointedApresList) { /* ignore */ }

                            // A long swipe is consumed whether or not a removal dialog appeared.
                            return true;
                        }

                        if (childView[0] != null) {
                            childView[0].animate().x(0).setDuration(50).start();
                        }
                    }
                } else {
                    return true;
                }

                return false;
            }
        });

        alertDialog.setView(urlLayout);
        // Scan asks an external scanner app for a code, using request code 0, and its text is
        // launched in onActivityResult. When no app handles the action, startActivityForResult
        // throws ActivityNotFoundException and a toast explains it.
        alertDialog.setNeutralButton(R.string.scan, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                try {
                    Intent intent = new Intent(SCAN_INTENT_ACTION);
                    startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException e) {
                    String zxingNotInstalled = "Zxing Barcode Scanner application isn't installed. Please install it from the PlayStore";
                    Boast.showText(MonitorActivity.this, zxingNotInstalled, Toast.LENGTH_LONG);
                }

            }
        });

        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                dialog.dismiss();
                String urlString = urlEdit.getText().toString();
                if (!urlString.isEmpty()) {
                    if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
                        urlString = "http://" + urlString;
                    }

                    launchUrl(urlString);

                    // Only URLs not yet in the list are written, with the current time as value.
                    // The in-memory list is not updated, so a new entry shows up the next time
                    // runOnServer builds the dialog.
                    if (!runOnServerHistory.contains(urlString)) {
                        final SharedPreferences.Editor runOnServerHistoryStoreEditor = runOnServerHistoryStore.edit();
                        runOnServerHistoryStoreEditor.putLong(urlString, System.currentTimeMillis());
                        runOnServerHistoryStoreEditor.apply();
                    }
                }
                // Hiding the keyboard is posted to the decor view, so it runs on a later pass of
                // the main loop, after the dismissal started above.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityHelper.hideSoftKeyboard(MonitorActivity.this);
                    }
                });
            }
        });

        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                dialog.dismiss();
                // Same deferred keyboard hiding as the OK button.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityHelper.hideSoftKeyboard(MonitorActivity.this);
                    }
                });
            }
        });

        alertDialog.show();
    }
}
