/*
 * Answers every resource request with a generated placeholder JPEG: a 300x300 blue square with the
 * requested name written on it in white. The image is drawn on a worker thread while the calling
 * thread waits on a latch, and the Response is then returned with status OK and an in-memory
 * stream. It never reads from the DVM connection or any cache, so close has nothing to release.
 */
package com.torberex.gma.client.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.connection.AbstractDvmConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FakeResourcesCacheManager extends AbstractCacheManager {

    private static final int FAKE_IMAGE_WIDTH = 300;
    private static final int FAKE_IMAGE_HEIGHT = 300;
    private static final int FAKE_IMAGE_BACKGROUND_COLOR = Color.BLUE;
    private static final int FAKE_IMAGE_TEXT_COLOR = Color.WHITE;
    private static final int FAKE_TEXT_SIZE = 15;
    private static final int FAKE_TEXT_SPLIT_SIZE = 25;

    @Override
    public Response askForResourceSynchronously(AbstractDvmConnection resourceDvmConnection, final String resourceName) {
        Log.v("public Response askForResourceSynchronously(resourceDvmConnection='", resourceDvmConnection, "', resourceName='", resourceName, "')");
        Log.d("[CLIENT][CACHE] Fetching resource URL ", resourceName);
        // Counted down when the answer is ready, so an answer that comes before the wait is not missed
        final java.util.concurrent.CountDownLatch lock = new java.util.concurrent.CountDownLatch(1);
        final Response response = new Response();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Rect backGroundRect = new Rect(0, 0, FAKE_IMAGE_WIDTH, FAKE_IMAGE_HEIGHT);
                // The bitmap takes its size from the background rectangle, so both stay at
                // 300x300.
                Bitmap bitmap = Bitmap.createBitmap(backGroundRect.width(), backGroundRect.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setColor(FAKE_IMAGE_BACKGROUND_COLOR);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(backGroundRect, paint);
                paint.setTextSize(FAKE_TEXT_SIZE);
                paint.setColor(FAKE_IMAGE_TEXT_COLOR);
                // Text starts 15 pixels from the left, and the first baseline sits at 25, reusing
                // the split size as a vertical offset.
                float xPosition = FAKE_TEXT_SIZE;
                float yPosition = FAKE_TEXT_SPLIT_SIZE;
                // The line height is the measured width of "yY" at the current text size, so it
                // must come after setTextSize.
                float spacingHeight = paint.measureText("yY");
                List<String> list = new ArrayList<>();
                // This cuts the name into chunks of at most 25 characters. A 60-character name
                // gives chunks [0,25), [25,50) and [50,60), drawn at y = 25, 25+h and 25+2h. An
                // empty name draws no text but still returns a blue image.
                for (int i = 0; i < resourceName.length(); i += FAKE_TEXT_SPLIT_SIZE) {
                    list.add(resourceName.substring(i, Math.min(i + FAKE_TEXT_SPLIT_SIZE, resourceName.length())));
                }
                for (String line : list) {
                    canvas.drawText(line, xPosition, yPosition, paint);
                    yPosition += spacingHeight;
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The image is encoded as JPEG at quality 90, and its bytes are wrapped in a
                // ByteArrayInputStream, so the caller reads from memory.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                response.setStatus(Status.OK);
                response.setInputStream(new ByteArrayInputStream(stream.toByteArray()));

                lock.countDown();
            }
        }).start();
        try {
            // If the wait is interrupted, the response may still hold its defaults: status FAILED
            // and a null stream.
            lock.await();
        } catch (InterruptedException e) {
            Log.e("[CLIENT][CACHE] Lock interrupted while loading resource '", resourceName, "'", e);
        }
        return response;
    }

    @Override
    public void close() {
        Log.v("public void close()");
    }
}
