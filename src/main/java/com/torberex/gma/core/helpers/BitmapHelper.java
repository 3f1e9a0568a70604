package com.torberex.gma.core.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builder that decodes a bitmap from a file or an input stream, bounds it by a max size and
 * rotates it by its exif orientation. Call create(), set a source, call setMaxSize(), then call
 * decode().
 */
public class BitmapHelper {

    private File mFile;
    private InputStream mInputStream;

    private int mRequestedWidth = 0;
    private int mRequestedHeight = 0;
    /**
     * A value of -1 means unset, and decode() throws until setMaxSize() has been called.
     */
    private int mMaxSize = -1;

    public enum Type {
        FILE,
        INPUT_STREAM
    }

    /**
     * The last source setter called decides the type. setInputStream() leaves mFile as it was, so
     * decode() still checks a file that was set earlier.
     */
    private Type mType;

    public static BitmapHelper create() {
        Log.v("public BitmapHelper create()");

        return new BitmapHelper();
    }

    public BitmapHelper setPath(String path) {
        Log.v("public BitmapHelper setPath(path='", path, "')");

        mFile = new File(path);
        mType = Type.FILE;

        return this;
    }

    public BitmapHelper setFile(File file) {
        Log.v("public BitmapHelper setFile(file='", file, "')");

        mFile = file;
        mType = Type.FILE;

        return this;
    }

    public BitmapHelper setInputStream(InputStream inputStream) {
        Log.v("public BitmapHelper setFileDescriptor(inputStream='", inputStream, "')");

        mInputStream = inputStream;
        mType = Type.INPUT_STREAM;

        return this;
    }

    public BitmapHelper setRequestedWidth(int width) {
        Log.v("public BitmapHelper setRequestedWidth(width='", width, "')");

        mRequestedWidth = width;

        return this;
    }

    public BitmapHelper setRequestedHeight(int height) {
        Log.v("public BitmapHelper setRequestedHeight(height='", height, "')");

        mRequestedHeight = height;

        return this;
    }

    public BitmapHelper setMaxSize(int maxSize) {
        Log.v("public BitmapHelper setMaxSize(maxSize='", maxSize, "')");

        mMaxSize = maxSize;

        return this;
    }

    public Bitmap decode() {
        Log.v("public Bitmap decode()");

        // A missing max size is treated as a programming error and throws, while a missing or
        // unreadable file only logs and returns null.
        if (mMaxSize == -1) {
            throw new RuntimeException("Cannot decode image as max size isn't defined: " + this);
        }

        if (mFile != null) {
            if (!mFile.exists() || !mFile.isFile()) {
                Log.e("[CORE] Cannot decode bitmap from file ", mFile.getAbsolutePath(), ": doesn't exist");
                return null;
            }

            if (!mFile.canRead()) {
                Log.e("[CORE] Cannot decode bitmap from file ", mFile.getAbsolutePath(), ": can't be read");
                return null;
            }
        }

        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // A request of zero or less falls back to the max size. This writes the fields, so
        // toString() and later decode() calls see the max size.
        if (mRequestedWidth <= 0) mRequestedWidth = mMaxSize;
        if (mRequestedHeight <= 0) mRequestedHeight = mMaxSize;

        /* Decode the bitmap; files are decoded with inSampleSize set. */
        if (mType == Type.INPUT_STREAM) {
            // Streams are decoded in one pass at full resolution with no sampling.
            try {
                mInputStream = new ByteArrayInputStream(readBytes(mInputStream));
            } catch (IOException exception) {
                Log.e("[CORE] Cannot read input stream of ", this);
                return null;
            }
            bitmap = BitmapFactory.decodeStream(mInputStream, null, options);

        } else {
            // The first pass fills only options.outWidth and options.outHeight and allocates no
            // pixels.
            options.inJustDecodeBounds = true;

            switch (mType) {

                case FILE: {
                    BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
                    break;
                }

                default: {
                    break;
                }
            }

            // For a 4000x3000 file with a max size of 1024 and no request, the sample size is 4
            // and the decode gives about 1000x750.
            options.inSampleSize = calculateImageSize(options.outWidth, options.outHeight, mRequestedWidth, mRequestedHeight, mMaxSize);
            options.inJustDecodeBounds = false;

            switch (mType) {

                case FILE: {
                    bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
                    break;
                }

                default: {
                    break;
                }
            }
        }

        if (bitmap == null) {
            Log.e("[CORE] Cannot decode bitmap of ", this);

            return null;
        }

        /* The decoded bitmap can still be larger than the max size, thus we
         * have to explicitly scale the image down.
         */
        if (options.outWidth > mMaxSize || options.outHeight > mMaxSize) {

            Bitmap scaled = scale(bitmap, mMaxSize, mMaxSize, mMaxSize);
            // Recycle the input only when a new bitmap was made, because scale() may return its
            // input unchanged.
            if (scaled != bitmap) bitmap.recycle();

            bitmap = scaled;
        }

        if (bitmap == null) {
            Log.e("[CORE] Cannot decode bitmap of ", mMaxSize);

            return null;
        }

        ExifInterface exif = null;

        try {

            switch (mType) {

                case FILE: {
                    exif = new ExifInterface(mFile.getAbsolutePath());
                    break;
                }

                case INPUT_STREAM: {
                    mInputStream.reset();
                    exif = new ExifInterface(mInputStream);
                    break;
                }

                default: {
                    break;
                }
            }

            // Orientations other than the three plain rotations map to 0, so no rotation is
            // applied for them.
            int rotation = exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

            /* Rotate the image if needed. */
            if (rotation != 0) {

                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // A rotation of 90 or 270 degrees swaps width and height, and filter=true smooths
                // the resampling.
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (rotated != bitmap) bitmap.recycle();

                bitmap = rotated;
            }

        } catch (IOException exception) {
            // An exif failure is not fatal, and the bitmap is returned without rotation.
            Log.e("[CORE] Cannot get exif interface of ", this);
        }

        return bitmap;
    }

    private static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    @Override
    public String toString() {
        return "{"
                + "TYPE: " + mType + ", "
                + (mFile != null ? "FILE: " + mFile.getAbsolutePath() + ", " : "")
                + "REQUESTED_WIDTH: " + mRequestedWidth + ", "
                + "REQUESTED_HEIGHT: " + mRequestedHeight + ", "
                + "MAX_SIZE: " + mMaxSize + ", "
                + "}";
    }

    /**
     * Fits the bitmap's longer side to the request and keeps the aspect ratio. A request of 0
     * means maxSize. A request above maxSize is clamped and the other side is reduced in
     * proportion, so 2048x1024 with a max of 1024 gives 1024x512.
     */
    private static Bitmap scale(Bitmap bitmap, int reqWidth, int reqHeight, int maxSize) {
        Log.v("public Bitmap scale(bitmap='", bitmap, "', reqWidth='", reqWidth, "', reqHeight='", reqHeight, "')");

        if (bitmap == null) {
            return null;
        }

        int finalReqWidth = reqWidth == 0 ? maxSize : reqWidth;
        int finalReqHeight = reqHeight == 0 ? maxSize : reqHeight;

        if (reqWidth > maxSize || reqHeight > maxSize) {

            if (reqWidth > maxSize) {
                finalReqWidth = maxSize;
                finalReqHeight = maxSize * reqHeight / reqWidth;

            } else if (reqHeight > maxSize) {
                finalReqHeight = maxSize;
                finalReqWidth = maxSize * reqWidth / reqHeight;
            }
        }

        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();

        int scaledHeight, scaledWidth;

        // Landscape and square images are fitted by width, and portrait images by height. Integer
        // division truncates, so fitting 1000x750 to a width of 1024 gives a height of 768.
        if (bitmapWidth >= bitmapHeight) {
            scaledWidth = finalReqWidth;
            scaledHeight = (bitmapHeight * finalReqWidth) / bitmapWidth;

        } else {
            scaledHeight = finalReqHeight;
            scaledWidth = (bitmapWidth * finalReqHeight) / bitmapHeight;
        }

        // Returns the same instance when the size is unchanged, so callers compare references
        // before recycling.
        if (bitmapHeight == scaledHeight && bitmapWidth == scaledWidth) return bitmap;

        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
    }

    /* Select a power of 2 sample size so the decoded image stays close to the
     * requested size and doesn't exceed the max size.
     */
    public static int calculateImageSize(int outWidth, int outHeight, int reqWidth, int reqHeight, int maxSize) {
        Log.v("public int calculateImageSize(outWidth='", outWidth, "', outHeight='", outHeight, "', reqWidth='", reqWidth, "', reqHeight='", reqHeight, "', maxSize='", maxSize, "')");

        int inSampleSize = 1;

        // A request of zero or less disables sampling and returns 1, even when maxSize is
        // exceeded.
        if (reqHeight > 0 && reqWidth > 0) {

            if (outHeight > reqHeight || outWidth > reqWidth) {
                // Doubles while a further halving still leaves both sides above the request, or
                // while either side is still above maxSize.
                while ((outHeight / 2) / inSampleSize > reqHeight && (outWidth / 2) / inSampleSize > reqWidth
                        || (outHeight / inSampleSize) > maxSize || (outWidth / inSampleSize) > maxSize) {
                    inSampleSize *= 2;
                }
            }
        }

        return inSampleSize;
    }

    /**
     * Scale down the given bitmap that needs to be displayed.
     *
     * @param uriPath   The path of the bitmap, used for logging.
     * @param bitmap    Bitmap that will be scaled.
     * @param reqWidth  The max displayed width.
     * @param reqHeight The max displayed height.
     * @param maxSize   The max size of the bitmap.
     * @return The resized bitmap.
     */
    public static Bitmap scale(String uriPath, Bitmap bitmap, int reqWidth, int reqHeight, int maxSize) {
        Log.v("private Bitmap scale(uriPath='", uriPath, "', bitmap='", bitmap, "', reqWidth='", reqWidth, "', reqHeight='", reqHeight, "')");
        Log.d("[DRAWABLE-FACTORY] scale bitmap ", uriPath, " with width=", reqWidth, " and height=", reqHeight);

        /* Scaling bitmap. */
        Bitmap scaledBitmap = null;

        // Returns null when ConnectivityService has no instance or the bitmap is null.
        ConnectivityService connectivityService = ConnectivityService.getInstance();
        if (connectivityService != null) {
            connectivityService.getApplicationContext();

            if (bitmap != null) {
                scaledBitmap = scale(bitmap, reqWidth, reqHeight, maxSize);
            }
        }

        return scaledBitmap;
    }

    /**
     * Parse the specified inputStream to return the orientation defined in the exif of its bitmap.
     * The method parses the beginning of the exif section and won't close the inputStream.
     *
     * @param inputStream the stream of image data to get the orientation from
     * @return the orientation, -1 if it can't be found, -2 if the data doesn't start with a JPEG exif marker
     * @throws IOException is thrown if the stream data can't be read
     */
    public static int getRotationFromInputStream(InputStream inputStream) throws IOException {
        /* If the inputstream doesn't start with JPEG's magic number (FF D8)
         * followed by the exif marker (FF E1), no orientation can be read
         * and we can return.
         */
        int[] exif = new int[100];
        // read() returns -1 at the end of the stream, which never matches a marker byte, so a
        // short stream returns -2.
        for (int index = 0; index < 4; index++) {
            exif[index] = inputStream.read();
        }

        if (exif[0] != 0xFF || exif[1] != 0xD8 || exif[2] != 0xFF || exif[3] != 0xE1) {
            return -2;
        }

        /* Read exif's section length. */
        int length = inputStream.read() << 8 | inputStream.read();
        // The big-endian segment length counts its own 2 bytes plus the 6-byte Exif identifier,
        // hence the subtraction of 8.
        if (length < 8) {
            return -1;
        }
        length -= 8;

        /* Check if "Exif" exists. */
        for (int index = 0; index < 6; index++) {
            exif[index] = inputStream.read();
        }
        if (exif[0] != 0x45 || exif[1] != 0x78 || exif[2] != 0x69 || exif[3] != 0x66 || exif[4] != 0x00 || exif[5] != 0x00) {
            return -1;
        }

        // Only the first 100 bytes of the TIFF header are buffered, so an entry that lies beyond
        // them is not found and the method returns -1.
        length = length > exif.length ? exif.length : length;

        /* Read the beginning of the exif header. */
        for (int index = 0; index < length; index++) {
            exif[index] = inputStream.read();
        }

        if (length < 12) {
            return -1;
        }

        boolean motorolaOrder;

        /* Check endianess of data: "MM" means big-endian and "II" little-endian. */
        if (exif[0] == 'I' && exif[1] == 'I') {
            motorolaOrder = false;

        } else if (exif[0] == 'M' && exif[1] == 'M') {
            motorolaOrder = true;

        } else {
            return -1;
        }

        /* Check last header's magic number. */
        if (motorolaOrder) {
            if (exif[2] != 0) {
                return -1;
            }

            if (exif[3] != 0x2A) {
                return -1;
            }

        } else {
            if (exif[3] != 0) {
                return -1;
            }

            if (exif[2] != 0x2A) {
                return -1;
            }
        }

        int offset;

        /* Get where the Image File Directory starts. */
        if (motorolaOrder) {
            if (exif[4] != 0) {
                return -1;
            }

            if (exif[5] != 0) {
                return -1;
            }

            // The offset is relative to the start of the TIFF header, which is exif[0].
            offset = (exif[6] << 8) + exif[7];

        } else {
            if (exif[7] != 0) {
                return -1;
            }

            if (exif[6] != 0) {
                return -1;
            }

            /* Intel and motorola numbers are reversed. */
            offset = exif[4] + (exif[5] << 8);
        }

        /* The header must leave 2 bytes after this offset to read the number
         * of tags in the Image File Directory.
         */
        if (offset > length - 2) {
            return -1;
        }

        int tagCount;

        /* Get number of tags in the IFD. */
        if (motorolaOrder) {
            tagCount = exif[offset] << 8;
            tagCount += exif[offset + 1];

        } else {
            tagCount = exif[offset + 1] << 8;
            tagCount += exif[offset];
        }

        /* There should be at least one tag in the IFD. */
        if (tagCount == 0) {
            return -1;
        }

        offset += 2;

        // Each IFD entry is 12 bytes: tag (2), type (2), count (4) and value (4). The loop stops
        // when a whole entry no longer fits in the buffer.
        while (offset <= length - 12) {

            int currentTagNumber;

            if (motorolaOrder) {
                currentTagNumber = exif[offset] << 8;
                currentTagNumber += exif[offset + 1];

            } else {
                currentTagNumber = exif[offset + 1] << 8;
                currentTagNumber += exif[offset];
            }

            /* If the tag number is 0x0112 then the tag is the Orientation tag.*/
            if (currentTagNumber == 0x0112) {
                int orientation;

                if (motorolaOrder) {
                    // Orientation is a 16-bit value held in the first two bytes of the value
                    // field, at offset + 8.
                    if (exif[offset + 8] != 0) {
                        return -1;
                    }

                    orientation = exif[offset + 9];

                } else {
                    if (exif[offset + 9] != 0) {
                        return -1;
                    }

                    orientation = exif[offset + 8];
                }

                /* Orientation can take values from 1 to 8. */
                if (orientation > 8) {
                    return -1;
                }

                return orientation;

            } else if (--tagCount == 0) {
                // Stops after tagCount entries even when the buffer holds more bytes.
                return -1;
            }

            offset += 12;
        }

        return -1;
    }

    /**
     * Convert an exif's orientation value into an angle in degrees.
     *
     * @param exifOrientation the exif's orientation
     * @return the angle corresponding to the orientation
     */
    public static int exifOrientationToDegrees(int exifOrientation) {
        Log.v("private int exifOrientationToDegrees(exifOrientation='", exifOrientation, "')");

        // Every other value, including the mirrored orientations, maps to 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;

        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;

        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }

        return 0;
    }
}
