package com.torberex.gma.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.core.R;
import com.torberex.gma.host.AndroidHost;
import com.torberex.gma.host.AndroidHostRunner;
import com.torberex.gma.monitor.ApplicationsBrowserActivity;
import com.torberex.gma.monitor.MonitorActivity;
import com.torberex.gma.vm.FglRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.runtime.StandInFglRun;
import standin.runtime.StandInRuntime;

/** The applications browser lists the installed application; starting it runs it through FglRun and EmbeddedFglServer, again after it ended. */
@RunWith(AndroidHostRunner.class)
public class EmbeddedApplicationTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void installedApplicationsRunEmbeddedOneAfterAnother() throws Exception {
        MonitorActivity monitor = host.start();
        clickText(monitor, monitor.getString(R.string.connection_type_embedded));
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(monitor).getLastRequestedPermission().requestedPermissions);
        host.grantRequestedPermissions(monitor);
        runInstalledApplication();

        // Once the first program's process has ended, another application starts
        clickText(monitor, monitor.getString(R.string.connection_type_embedded));
        host.pump();
        runInstalledApplication();
    }

    /** Starts the listed application from the applications browser and runs it to its end. */
    private void runInstalledApplication() {
        ApplicationsBrowserActivity browser = host.shown(ApplicationsBrowserActivity.class);
        ListView list = browser.findViewById(R.id.monitorApplicationsList);
        assertEquals(1, list.getCount());
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("demo.42m", ((TextView) item.findViewById(R.id.monitorListItemProgramText)).getText().toString());
        list.performItemClick(item, 0, 0);

        host.await("the application's window", 30000, () -> host.shown(AbstractClientActivity.class) != null);
        AbstractClientActivity activity = host.shown(AbstractClientActivity.class);
        host.await("the window's title", 10000, () -> "Embedded demo".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
        StandInRuntime runtime = StandInFglRun.runtime();
        activity.onBackPressed(); // Back fires the window's active "close" action
        assertTrue(host.awaitMessage(runtime, "ActionEvent").contains("idRef \"3\""));

        // The program ends: its window closes and FglRun's runtime thread ends with System.exit, which the host survives.
        host.await("the end of the program", 10000, () -> activity.isFinishing() && FglRun.getContext() == null);
    }

    /** Clicks the view that shows the text (or its clickable parent), as the user taps it. */
    private static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
