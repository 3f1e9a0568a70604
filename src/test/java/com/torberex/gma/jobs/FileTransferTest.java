/*
 * Checks file transfers between client and runtime over a TCP stream and over HTTP. On the TCP
 * stream, whose connection header declares filetransfer, the runtime pushes a file to the device
 * and pulls it back. The form's image is fetched through transfer messages, and in a second
 * session it comes from the disk cache. Over HTTP, the image and the fgl_putfile and fgl_getfile
 * function calls download and upload through the server's files path. Both tests build their files
 * in a TemporaryFolder, then wait on the messages the runtime records and on the files written at
 * each end.
 */
package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.core.Path;
import com.torberex.gma.host.AndroidHost;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.connection.HttpDvmConnection;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import standin.runtime.StandInRuntime;

/** File transfers on a stream connection and the images of a form fetched through the resource caches. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    /**
     * The connection header that begins each TCP script; it declares filetransfer "1" next to the
     * protocol and runtime versions.
     */
    private static final String META = "> meta Connection {{encoding \"UTF-8\"} {protocolVersion \"102\"} {interfaceVersion \"13\"}"
            + " {runtimeVersion \"3.20.05\"} {encapsulation \"1\"} {filetransfer \"1\"} {procId \"standin:20\"} {rendering \"native\"}} {}\n";
    /**
     * One window holds a 20 by 5 grid whose Image 4 asks for "logo" with no extension, and one
     * active "go" action. The client's requests for the image then name logo, which the runtime
     * answers from logo.png in the folder.
     */
    private static final String FORM = "> om 0 {{an 0 UserInterface 0 {{name \"ft\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"5\"}} {"
            + "{Window 1 {{name \"w\"} {text \"Images\"}} {{Form 2 {{name \"f\"}} {{Grid 3 {{width \"20\"} {height \"5\"}} {"
            + "{Image 4 {{image \"logo\"} {posX \"0\"} {posY \"0\"} {gridWidth \"10\"} {gridHeight \"3\"}} {}}}}}}"
            + "{Menu 5 {{text \"Main\"} {active \"1\"}} {{MenuAction 6 {{name \"go\"} {text \"Go\"} {active \"1\"}} {}}}}}}}}}\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final AndroidHost host = new AndroidHost();
    /**
     * Kept in a field so tearDown can close it even if the test fails midway; it stays null in the
     * TCP test.
     */
    private StandInRuntime http;

    @After
    public void tearDown() {
        if (http != null) http.close();
        host.close();
    }

    @Test
    public void runtimeTransfersFilesAndFormImagesComeFromTheCache() throws Exception {
        File files = folder.getRoot();
        // The PNG is 24 by 16, so the intrinsic width of 24 checked later shows that this very
        // file reached the form.
        ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "png", new File(files, "logo.png"));
        Files.writeString(files.toPath().resolve("doc.txt"), "runtime file");
        host.start();
        String onDevice = Path.getPublicAppdataCachePath(host.application()) + "/doc.txt";

        // After the header and form, the script puts doc.txt at the device path and then gets that
        // device file back into the folder as back.txt.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, META + "! files " + files + "\n" + FORM
                + "! putfile doc.txt " + onDevice + "\n! getfile " + onDevice + " back.txt\n<\n");
        AbstractClientActivity activity = host.connect(runtime);
        host.await("the form's image", 20000, () -> image(activity) != null);
        assertEquals(24, image(activity).getIntrinsicWidth());
        // In the first session nothing is cached, so the image request carries s=0&t=0 and a
        // status message follows the transfer.
        assertTrue(host.awaitMessage(runtime, "[filetransfer getfile id=-1").contains("name=logo?s=0&t=0"));
        host.awaitMessage(runtime, "[filetransfer status id=-1 status=0]");

        host.awaitMessage(runtime, "[filetransfer eof id=2]");
        assertEquals("runtime file", Files.readString(new File(onDevice).toPath()));
        // 12 is the byte length of "runtime file" in UTF-8, so the wait ends only once the whole
        // upload is on disk.
        host.await("the uploaded file", 10000, () -> new File(files, "back.txt").length() == 12);
        assertEquals("runtime file", Files.readString(files.toPath().resolve("back.txt"), StandardCharsets.UTF_8));
        runtime.endSession();
        // The first activity must finish before the second session connects on the same port.
        host.await("the end of the first session", 10000, activity::isFinishing);

        // A second session shows the same image from the disk cache: the runtime only confirms it, nothing is sent again.
        StandInRuntime again = StandInRuntime.tcp("127.0.0.1", 6400, META + "! files " + files + "\n" + FORM + "<\n");
        AbstractClientActivity second = host.connect(again);
        host.await("the cached image", 20000, () -> image(second) != null);
        // This time s and t carry numbers from the cached file instead of zeros, and no status
        // message follows, so the image came from the disk cache.
        assertTrue(host.awaitMessage(again, "[filetransfer getfile").matches(".*name=logo\\?s=\\d+&t=\\d+]"));
        assertFalse(again.messages().toString().contains("[filetransfer status"));
    }

    @Test
    public void frontCallsGetAndPutFilesOverHttp() throws Exception {
        ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "png", folder.newFile("logo.png"));
        Files.writeString(folder.getRoot().toPath().resolve("doc.txt"), "server file");
        // Template for a standard function call with two STRING parameters and no returned values;
        // format fills the call id, function name, and each parameter's id and value.
        String call = "{an 0 FunctionCall %d {{isSystem \"0\"} {moduleName \"standard\"} {name \"%s\"} {paramCount \"2\"} {returnCount \"0\"}} {"
                + "{FunctionCallParameter %d {{dataType \"STRING\"} {value \"%s\"}} {}} {FunctionCallParameter %d {{dataType \"STRING\"} {value \"%s\"}} {}}}}";
        // The image becomes a URL under ${base}/files/. The first turn asks the client to fetch
        // the server's doc.txt onto the device, and the second answers call 10 and asks it to send
        // doc.txt back as back.txt. Each turn then waits for the client.
        http = StandInRuntime.http(0, "! files " + folder.getRoot() + "\n" + FORM.replace("\"logo\"", "\"${base}/files/logo.png\"")
                + "> om 1 {" + String.format(call, 10, "fgl_putfile", 11, "${base}/files/doc.txt", 12, "doc.txt") + "}\n<\n"
                + "> om 2 {{rn 10} " + String.format(call, 20, "fgl_getfile", 21, "doc.txt", 22, "${base}/files/back.txt") + "}\n<\n").setOut(null).start();
        host.start();
        new HttpDvmConnection.Builder(ConnectivityService.getInstance(), new URL(http.url())).start(); // as the monitor's URL dialog does

        host.await("the form's image", 30000, () -> image(host.shown(AbstractClientActivity.class)) != null);
        assertTrue(http.messages().toString().contains("[filetransfer download name=logo.png]"));
        // bytes=11 is the length of "server file", the content written to doc.txt above.
        host.await("the upload", 30000, () -> http.messages().toString().contains("[filetransfer upload name=back.txt bytes=11]"));
        assertTrue(http.messages().toString().contains("[filetransfer download name=doc.txt]"));
        assertEquals("server file", Files.readString(new File(Path.getPublicAppdataCachePath(host.application()), "doc.txt").toPath()));
        assertEquals("server file", Files.readString(folder.getRoot().toPath().resolve("back.txt")));
        // Both function calls must be answered with result 0, counted as two separate messages.
        host.await("both answers", 10000, () -> http.messages().stream().filter(m -> m.contains("FunctionCallEvent 0{{result \"0\"}")).count() == 2);
    }

    /** The drawable of the form's image, or null while there is none. */
    private static Drawable image(AbstractClientActivity activity) {
        // Returns null when there is no activity yet or no view with the tag, so it can be used
        // directly inside await conditions.
        View view = activity == null ? null : activity.getWindow().getDecorView().findViewWithTag("IMAGE_CONTROLLER");
        return view == null ? null : ((ImageView) view).getDrawable();
    }
}
