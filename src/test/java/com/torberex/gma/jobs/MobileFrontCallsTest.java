/*
 * Runs the mobile module's front calls from a scripted runtime and plays the part of the other
 * apps that those calls start. A call that opens another app is caught with host.awaitOtherApp and
 * answered with a result code. The front call's answer is then read by its position in call order,
 * through returned or error. The first test sets up Wi-Fi, a camera and a capture activity so that
 * each call succeeds. The second test denies a permission, cancels apps and adds no camera, so the
 * answers are refusals. An HTTP runtime started in the first test serves the program that
 * runonserver opens.
 */
package com.torberex.gma.jobs;

import static com.torberex.gma.jobs.FrontCallAnswers.error;
import static com.torberex.gma.jobs.FrontCallAnswers.returned;
import static com.torberex.gma.jobs.FrontCalls.call;
import static com.torberex.gma.jobs.FrontCalls.ui;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import standin.runtime.StandInRuntime;

/** The mobile front calls, asked by a runtime over a stream connection; other apps answer as on Android. */
@RunWith(RobolectricTestRunner.class)
public class MobileFrontCallsTest {

    private final AndroidHost host = new AndroidHost();
    /**
     * Only the first test sets this field, so tearDown closes it only when it is set.
     */
    private StandInRuntime web;

    @After
    public void tearDown() {
        if (web != null) web.close();
        host.close();
    }

    @Test
    public void mobileFrontCallsAnswer() throws Exception {
        Context context = host.application();
        // The device is on Wi-Fi and has a camera with its capture app.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Gives the camera service one camera and registers a capture activity with an
        // IMAGE_CAPTURE filter in the default category, so the capture intent has an app to go to.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // The program that runonserver opens: it shows its window and ends.
        web = StandInRuntime.http(0, ui("web") + "! sleep 500\n! close\n").setOut(null).start();
        String vcard = "BEGIN:VCARD\\nFN:Ann Lee\\nTEL:123\\nEND:VCARD"; // its line ends travel as \n escapes
        // In the importcontact line, replace applies to the call(60, ...) fragment alone, so only
        // that fragment's "vcard" placeholder becomes the vCard text.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, ui("demo")
                + call(10, "mobile", "isforeground")
                + call(20, "mobile", "connectivity")
                + call(30, "mobile", "composesms", "STRING:123,456", "STRING:See you")
                + call(40, "mobile", "choosephoto")
                + call(50, "mobile", "takephoto")
                + call(60, "mobile", "importcontact", "STRING:vcard").replace("vcard", vcard)
                + call(70, "mobile", "getremotenotifications")
                + call(80, "mobile", "runonserver", "STRING:" + web.url()));
        AbstractClientActivity activity = host.connect(runtime);

        // Answers are counted from 1 in call order. isforeground answers "1", and connectivity
        // answers "WIFI" from the network set up above.
        assertEquals(Collections.singletonList("1"), returned(host, runtime, 1));
        assertEquals(Collections.singletonList("WIFI"), returned(host, runtime, 2));

        Intent sms = host.awaitOtherApp(Intent.ACTION_SENDTO);
        // composesms joins the two numbers, given comma-separated, into one smsto URI separated by
        // ";" and puts the text in sms_body. The answer "ok" comes only after the SMS app returns
        // RESULT_OK.
        assertEquals(Uri.parse("smsto:123;456"), sms.getData());
        assertEquals("See you", sms.getStringExtra("sms_body"));
        host.answer(activity, sms, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList("ok"), returned(host, runtime, 3));

        // Android's permission dialog, then the picker
        host.await("the permission dialog", 10000, () -> shadowOf(activity).getLastRequestedPermission() != null);
        // choosephoto first asks for READ_EXTERNAL_STORAGE. Once it is granted, the picker opens
        // for images, and the content URI it returns is the call's answer.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermissions(activity, true);
        Intent picker = host.awaitOtherApp(Intent.ACTION_OPEN_DOCUMENT);
        assertEquals("image/*", picker.getType());
        host.answer(activity, picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        assertEquals(Collections.singletonList("content://media/external/images/media/5"), returned(host, runtime, 4));

        // takephoto asks for three permissions at once. Its answer is the EXTRA_OUTPUT URI the
        // client gave the camera app, because the result intent here is null.
        host.await("the camera permissions", 10000, () -> shadowOf(activity).getLastRequestedPermission().requestedPermissions.length == 3);
        host.answerPermissions(activity, true);
        Intent photo = host.awaitOtherApp(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        host.answer(activity, photo, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList(output.toString()), returned(host, runtime, 5));

        // The contacts app gets the vCard through the app's file provider.
        Intent contact = host.awaitOtherApp(Intent.ACTION_VIEW);
        assertEquals("text/x-vcard", contact.getType());
        // (left open: closing a file descriptor under Robolectric needs java.io opened to it on this JVM)
        InputStream in = context.getContentResolver().openInputStream(contact.getData());
        // Reading the shared file gives the vCard with real line breaks, while the call's answer
        // echoes the escaped argument as it was sent.
        assertEquals("BEGIN:VCARD\nFN:Ann Lee\nTEL:123\nEND:VCARD", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        host.answer(activity, contact, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList(vcard), returned(host, runtime, 6));

        // getremotenotifications answers an empty JSON list because nothing was pushed.
        assertEquals(Collections.singletonList("[]"), returned(host, runtime, 7));
        // runonserver answers once the program it opened has ended
        assertEquals(Collections.singletonList("ok"), returned(host, runtime, 8));
    }

    @Test
    public void refusalsAndCancelsAnswer() throws Exception {
        // Camera and write storage are granted beforehand but read storage is not, so
        // choosevideo's request can be refused.
        shadowOf(host.application()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, ui("demo")
                + call(10, "mobile", "choosevideo")
                + call(20, "mobile", "scanbarcode")
                + call(30, "mobile", "composemail", "STRING:a@x.org,b@x.org", "STRING:Hello", "STRING:Body")
                + call(40, "mobile", "takephoto"));
        AbstractClientActivity activity = host.connect(runtime);

        host.await("the permission dialog", 10000, () -> shadowOf(activity).getLastRequestedPermission() != null);
        host.answerPermissions(activity, false);
        // A refused permission turns the call's answer into an error whose message names the
        // permission.
        assertEquals("Permission 'android.permission.READ_EXTERNAL_STORAGE' has been denied. Couldn't read to external storage",
                error(host, runtime, 1));

        Intent scanner = host.awaitOtherApp("com.google.zxing.client.android.SCAN");
        host.answer(activity, scanner, Activity.RESULT_CANCELED, null);
        // Cancelling the scanner makes scanbarcode return two values: null and "canceled".
        assertEquals(Arrays.asList(null, "canceled"), returned(host, runtime, 2));

        Intent mail = host.awaitOtherApp(Intent.ACTION_SEND_MULTIPLE);
        // composemail splits the comma-separated addresses into EXTRA_EMAIL and sends them with
        // ACTION_SEND_MULTIPLE. Cancelling the mail app answers "cancel".
        assertEquals(Arrays.asList("a@x.org", "b@x.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        host.answer(activity, mail, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("cancel"), returned(host, runtime, 3));

        // READ_EXTERNAL_STORAGE was denied above: asked again with the others, granted now; the device has no camera.
        host.await("the camera permissions", 10000, () -> shadowOf(activity).getLastRequestedPermission().requestedPermissions.length == 3);
        host.answerPermissions(activity, true);
        // This test adds no camera, so once the permissions are granted takephoto answers with an
        // error.
        assertEquals("No camera available", error(host, runtime, 4));
    }
}
