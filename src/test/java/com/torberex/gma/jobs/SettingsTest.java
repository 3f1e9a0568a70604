/*
 * Drives the settings screen through its preference rows, checking the side effects each row has:
 * the remote runtime server and debug service stopping and starting, the log level, cleared
 * cookies and cache, and logcat recording. It also checks that the UR front-ends switch changes
 * which activity renders a universal connection. It checks the allowed-certificates list, with
 * rows inserted directly into the settings database. Every test reaches the screen through the
 * monitor's Settings action and stores it in settings before pref or tap is used.
 */
package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torberex.gma.client.GeneroNativeActivity;
import com.torberex.gma.client.GeneroURActivity;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.db.helpers.SettingsDbHelper;
import com.torberex.gma.core.helpers.ConnectivityHelper;
import com.torberex.gma.host.AndroidHost;
import com.torberex.gma.monitor.MonitorActivity;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.monitor.settings.ManageAllowedCertificatesActivity;
import com.torberex.gma.monitor.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.runtime.StandInRuntime;

/** The settings screen, from the monitor's Settings action. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final AndroidHost host = new AndroidHost();
    /**
     * Set by each test once SettingsActivity shows; pref, tap and checked all read it, so they
     * throw if it is still null.
     */
    private SettingsActivity settings;

    @After
    public void tearDown() {
        host.close();
    }

    private Preference pref(String key) {
        // The preferences live in the PreferenceFragment placed in android.R.id.content; an
        // unknown key gives null, and callers then fail with an exception.
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** A tap on the preference's row. */
    private void tap(String key) {
        // performClick with the fragment's screen is the click path a real row tap takes; pump
        // then runs the queued main-thread work, so the next assertion sees its effect.
        pref(key).performClick(((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen());
        host.pump();
    }

    private boolean checked(String key) {
        // Only for switch-like rows; any other preference type throws ClassCastException here.
        return ((TwoStatePreference) pref(key)).isChecked();
    }

    @Test
    public void settingsDriveTheServicesAndClearData() throws Exception {
        host.click(host.start(), "Settings");
        settings = host.shown(SettingsActivity.class);

        // Remote runtime server: shown as running, stopped then started again from the switch
        assertTrue(checked(SettingsActivity.KEY_PREF_ADVANCED_TOGGLE_FGL_SERVICES));
        // Stopping and starting the server happen after the tap returns, so each state is awaited
        // for up to 5 seconds rather than asserted at once.
        tap(SettingsActivity.KEY_PREF_ADVANCED_TOGGLE_FGL_SERVICES);
        host.await("the server to stop", 5000, () -> !ConnectivityHelper.isRemoteFglServerRunning());
        tap(SettingsActivity.KEY_PREF_ADVANCED_TOGGLE_FGL_SERVICES);
        host.await("the server to run", 5000, ConnectivityHelper::isRemoteFglServerRunning);
        assertTrue(checked(SettingsActivity.KEY_PREF_ADVANCED_TOGGLE_FGL_SERVICES));

        // Debug service (started with the app in a debug build); logcat recording needs it
        assertTrue(checked(SettingsActivity.KEY_PREF_ADVANCED_TOGGLE_DEBUG_SERVICE));
        // The logcat recording row is enabled only while the debug service runs; it is checked
        // before, during and after the service's stop.
        assertTrue(pref(SettingsActivity.KEY_PREF_ADVANCED_TOGGLE_RECORD_LOGCAT).isEnabled());
        tap(SettingsActivity.KEY_PREF_ADVANCED_TOGGLE_DEBUG_SERVICE);
        host.await("the debug service to stop", 5000, () -> !DebugService.isRunning());
        assertFalse(pref(SettingsActivity.KEY_PREF_ADVANCED_TOGGLE_RECORD_LOGCAT).isEnabled());
        tap(SettingsActivity.KEY_PREF_ADVANCED_TOGGLE_DEBUG_SERVICE);
        host.await("the debug service to run", 5000, DebugService::isRunning);
        assertTrue(pref(SettingsActivity.KEY_PREF_ADVANCED_TOGGLE_RECORD_LOGCAT).isEnabled());

        // Log level
        tap(SettingsActivity.KEY_PREF_ADVANCED_TOGGLE_LOG_VERBOSITY);
        // Each tap flips the verbosity: the first sets LOG_LEVEL to 4, the second sets it back to
        // 3.
        assertEquals(4, Log.LOG_LEVEL);
        tap(SettingsActivity.KEY_PREF_ADVANCED_TOGGLE_LOG_VERBOSITY);
        assertEquals(3, Log.LOG_LEVEL);

        // Clear cookies and cache
        CookieManager.getInstance().setCookie("https://demo.example/", "session=1");
        tap(SettingsActivity.KEY_PREF_ADVANCED_CLEAR_COOKIES);
        assertEquals(null, CookieManager.getInstance().getCookie("https://demo.example/"));
        assertEquals("Cookies cleared", ShadowToast.getTextOfLatestToast());
        // A file is created in the cache directory to prove that clearing the cache deletes its
        // contents.
        File stale = new File(settings.getCacheDir(), "stale.bin");
        assertTrue(stale.createNewFile());
        tap(SettingsActivity.KEY_PREF_ADVANCED_CLEAR_CACHE);
        assertFalse(stale.exists());
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());

        // Logcat recording goes to the debug service
        tap(SettingsActivity.KEY_PREF_ADVANCED_TOGGLE_RECORD_LOGCAT);
        // Recording is seen only through the log line the app writes under the "GMA" tag.
        host.await("the recording", 5000, () -> ShadowLog.getLogsForTag("GMA").stream().anyMatch(l -> l.msg.equals("Started recording logcat")));
    }

    @Test
    public void urFrontEndsSwitchChoosesTheRendering() throws Exception {
        // The meta Connection line asks for "universal" rendering before the window script that
        // CertificateTest shares; with the switch left as it starts, the connection is rendered by
        // GeneroNativeActivity.
        String universal = "> meta Connection {{encoding \"UTF-8\"} {protocolVersion \"102\"} {interfaceVersion \"13\"}"
                + " {runtimeVersion \"stand-in\"} {procId \"standin:1\"} {rendering \"universal\"}} {}\n" + CertificateTest.WINDOW;
        assertTrue(host.connect(StandInRuntime.tcp("127.0.0.1", 6400, universal)) instanceof GeneroNativeActivity);

        host.click(host.shown(MonitorActivity.class), "Settings");
        settings = host.shown(SettingsActivity.class);
        // With the UR switch tapped, the same universal connection served again must open
        // GeneroURActivity; the wait is 20 seconds.
        tap(SettingsActivity.KEY_PREF_FRONTENDS_UR);
        host.serve(StandInRuntime.tcp("127.0.0.1", 6400, universal));
        host.await("the universal rendering", 20000, () -> host.shown(GeneroURActivity.class) != null);
    }

    @Test
    public void allowedCertificatesAreListedAndRemoved() {
        host.click(host.start(), "Settings");
        settings = host.shown(SettingsActivity.class);
        // Two rows go straight into allowed_certificates, with name "CN=<domain>" and the domain,
        // so the screen lists them without a TLS exchange.
        SQLiteDatabase db = new SettingsDbHelper(settings).getWritableDatabase();
        for (String domain : new String[] {"a.example", "b.example"}) {
            ContentValues row = new ContentValues();
            row.put("name", "CN=" + domain);
            row.put("domain", domain);
            db.insert("allowed_certificates", null, row);
        }
        tap(SettingsActivity.KEY_PREF_SECURITY_MANAGE_CERTIFICATES);
        ManageAllowedCertificatesActivity manage = host.shown(ManageAllowedCertificatesActivity.class);
        RecyclerView list = manage.findViewById(R.id.gmaManageAllowedCertificatesRecyclerView);
        // Each row shows the domain, a newline, then the certificate name, in insertion order
        // here.
        assertEquals(2, list.getChildCount());
        assertEquals("a.example\nCN=a.example", ((TextView) list.getChildAt(0)).getText().toString());

        // A left swipe removes that row's entry; the toast names its domain, and the adapter drops
        // to one item.
        host.swipeLeft(list.getChildAt(0));
        assertEquals("Removed 1 allowed certificate for a.example", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getItemCount());

        // "Clear all" removes what remains, one entry here, hence the count 1 in the toast, and
        // the table ends empty.
        host.click(manage, "Clear all");
        assertEquals("Removed 1 allowed certificates", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "allowed_certificates"));
    }
}
