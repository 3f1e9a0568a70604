package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.torberex.gma.client.widgets.TabView;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.host.AndroidHost;
import com.torberex.gma.monitor.AboutActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The about screen shows the versions and licences and shares the logs through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    private static View page(TabHost tabs, int index) {
        tabs.setCurrentTab(index);
        return tabs.getCurrentView();
    }

    @Test
    public void aboutShowsVersionsAndLicencesAndSharesLogs() throws Exception {
        host.click(host.start(), "About");
        AboutActivity about = host.shown(AboutActivity.class);
        // Robolectric's TabHost keeps the pages apart from the window: each tab is chosen and its page read from the TabHost
        TabHost tabs = ((TabView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getTabHost();
        assertEquals("4.01.02", ((TextView) page(tabs, 0).findViewById(R.id.aboutMainProductVersion)).getText().toString());
        assertTrue(((TextView) page(tabs, 1).findViewById(R.id.textView)).getText().toString().contains("Apache License, Version 2.0"));
        View details = page(tabs, 2);
        assertTrue(((TextView) details.findViewById(R.id.aboutDetailsText)).getText().toString().contains("gma.versionName: 4.01.02"));

        // The runtime's output of the latest connection, as the embedded runtime writes it
        File logs = new File(Path.getPrivateAppVMLogsCachePath(about, System.currentTimeMillis()));
        logs.mkdirs();
        Files.write(new File(logs, "stdout.log").toPath(), "runtime output".getBytes(StandardCharsets.UTF_8));
        details.findViewById(R.id.aboutDetailsSend).performClick();
        host.pump();

        Intent mail = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("gma.versionName: 4.01.02"));
        List<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("com.torberex.gma.core.provider", uris.get(0).getAuthority());
        // The provider serves the exported copy of the log (its name and size; opening it would need java.io opened to Robolectric)
        try (Cursor file = about.getContentResolver().query(uris.get(0), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("stdout.log", file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals("runtime output".length(), file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }
}
