/*
 * Checks the startup screen's installers and the monitor that follows. A first start installs the
 * runtime files, the applications and the UR runtime; a second start finds nothing to do, finishes
 * without a progress bar and leaves existing files alone. When the stored archive checksum
 * differs, or the UR files are missing, only those installs are redone. The launcher's port extra
 * moves the remote runtime server. Network state is faked through Robolectric shadows, so the
 * monitor shows a known Wi-Fi address.
 */
package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ProgressBar;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.host.AndroidHost;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.MonitorActivity;
import com.torberex.gma.monitor.Startup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;

/** Startup installs the runtime files, applications and UR runtime, then the monitor screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void startInstallsOnceAndShowsTheMonitor() throws Exception {
        Context app = host.application();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("192.168.1.20"));

        MonitorActivity monitor = host.start();
        // The first launched activity is the Startup screen, which holds the progress bar even
        // after the monitor shows.
        ProgressBar bar = host.activities.get(0).findViewById(R.id.startupProgressBar);
        // The maximum is 300 with all three installs; the second test sees 200 when two are
        // redone.
        assertEquals(300, bar.getMax());
        assertTrue("the last installer's progress: " + bar.getProgress(), bar.getProgress() >= 200);
        File fglMarker = new File(Path.getPrivateFglDirPath(app), "README.txt");
        File appsMarker = new File(Path.getPrivateAppsPath(app), "demo/demo.42m");
        assertTrue(fglMarker.isFile() && appsMarker.isFile() && new File(Path.getPrivateGbcPath(app), "index.html").isFile());
        assertNotNull(ConnectivityService.getInstance());
        // Ports 6400 (runtime) and 6480 (debug service) are shown with the Wi-Fi address.
        assertNotNull(AndroidHost.findText(monitor.getWindow().getDecorView(), "Waiting for a runtime on 192.168.1.20:6400"));
        assertNotNull(AndroidHost.findText(monitor.getWindow().getDecorView(), "Debug service on 192.168.1.20:6480"));

        // A second start with unchanged archives installs nothing: no progress bar, the installed files stay.
        assertTrue(new File(Path.getPrivateFglDirPath(app), "kept").createNewFile());
        Startup again = host.launch(Startup.class);
        assertNull(again.findViewById(R.id.startupProgressBar));
        assertTrue(again.isFinishing());
        assertTrue(new File(Path.getPrivateFglDirPath(app), "kept").isFile());
    }

    @Test
    public void onlyAChangedOrMissingInstallationIsRedone() throws Exception {
        Context app = host.application();
        host.start();
        File fglKept = new File(Path.getPrivateFglDirPath(app), "kept");
        File appsKept = new File(Path.getPrivateAppsPath(app), "kept");
        assertTrue(fglKept.createNewFile() && appsKept.createNewFile());
        // A wrong stored checksum for the runtime archive makes startup think it changed; deleting
        // the UR files makes that install missing.
        app.getSharedPreferences("GMA_INSTALLER", 0).edit().putString("FGL_ZIP_MD5", "0123").commit();
        File gbc = new File(Path.getPrivateGbcPath(app));
        for (File f : gbc.listFiles()) assertTrue(f.delete());

        Startup again = host.launch(Startup.class);
        // The installers run after launch, so finishing is awaited for up to 30 seconds.
        host.await("the installers", 30000, again::isFinishing);
        // Two installs are redone, so the maximum is 200 rather than 300.
        assertEquals(200, ((ProgressBar) again.findViewById(R.id.startupProgressBar)).getMax());
        assertFalse("FGLGWS is reinstalled", fglKept.exists());
        assertTrue("the applications stay", appsKept.exists());
        assertTrue("the UR runtime is back", new File(gbc, "index.html").isFile());
        // After reinstalling, the stored checksum no longer holds the wrong value.
        assertFalse("0123".equals(app.getSharedPreferences("GMA_INSTALLER", 0).getString("FGL_ZIP_MD5", "")));
    }

    @Test
    public void launchersPortExtraMovesTheRemoteServer() throws Exception {
        // The port extra is passed on the launch intent; a socket connect to 6401 then proves the
        // server listens there.
        Robolectric.buildActivity(Startup.class, new Intent(Intent.ACTION_MAIN)
                .setClass(host.application(), Startup.class).putExtra(ConnectivityService.PORT_PARAM, 6401)).setup();
        host.await("the monitor screen", 30000, () -> host.shown(MonitorActivity.class) != null);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 6401)) {
            assertTrue(socket.isConnected());
        }
    }
}
