/*
 * Loads image files through a FileSystem as bitmaps scaled close to a requested size and turned
 * upright by their EXIF orientation, and masks bitmaps into circles. The public getBitmap runs
 * three steps in order: a bounds-only decode whose size feeds calculateInSampleSize, a full decode
 * at that power-of-two sample size, then a rotation read from the file's EXIF tag. Each step opens
 * the same path again on its own. A file that cannot be opened gives null from the decode step,
 * and the rotation step passes that null through. The class holds no state.
 */
package com.melterio.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.melterio.basic.EpicException;
import com.melterio.basic.fileSystemManager.FileSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Crops the bitmap to a circle
     * @param bitmap original bitmap
     * @return rounded bitmap, or null for a null bitmap, as a failed decode gives
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The output is a separate ARGB_8888 bitmap of the same size, so the source is left as it
        // is and the area outside the circle can be transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int mColor = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // Clears to fully transparent, so pixels outside the circle stay empty after the masked
        // draw.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(mColor);
        // Only the alpha of this grey matters, since it marks where the mask is opaque. The circle
        // is centred with a radius of half the width: for a 200x100 bitmap it has radius 100
        // around (100,50), so it overruns the top and bottom edges and only the corners are cut.
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        // SRC_IN keeps each source pixel only where the destination, the circle just drawn, is
        // opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Sampling keeps both dimensions at or above the requested size unless the pixel cap forces it
     * lower. The steps must run in this order: the sample size needs the bounds pass, and rotation
     * needs the decoded bitmap.
     */
    public static Bitmap getBitmap(FileSystem fs, String aAbsoluteBitmapPath, int imageWidth, int imageHeight) {
        int scaleFactor = getBitmapScaleFactor(fs, aAbsoluteBitmapPath, imageWidth, imageHeight);
        Bitmap bitmap = getBitmap(fs, aAbsoluteBitmapPath, scaleFactor);
        bitmap = rotateBitmapIfNeeded(fs, aAbsoluteBitmapPath, bitmap);
        return bitmap;
    }


    /**
     * Returns 0 when the stream can't be opened. BitmapFactory treats a sample size of 0 like 1,
     * so the later decode is then unscaled.
     */
    private static int getBitmapScaleFactor(FileSystem fs, String aAbsoluteBitmapPath, int imageWidth, int imageHeight) {
        int result =  0;
        InputStream fileInputStream;
        try {
            fileInputStream = fs.getFileInputStream(aAbsoluteBitmapPath);
        } catch (EpicException e) {
            return result;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode: no pixels are allocated and decodeStream returns null, but outWidth
        // and outHeight are filled in.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(fileInputStream, null, options);
        try {
            // The bounds pass has consumed the stream, so it is closed here and the full decode
            // opens a new one.
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        result = calculateInSampleSize(options, imageWidth, imageHeight);
        return result;
    }


    /**
     * Any exception, including the file failing to open, is printed and leaves the result null.
     */
    private static Bitmap getBitmap(FileSystem fs, String aAbsoluteBitmapPath, int theScaleFactor) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = theScaleFactor;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            stream = fs.getFileInputStream(aAbsoluteBitmapPath);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // stream stays null if opening failed, so only a stream that was opened gets closed.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Returns the input unchanged when it is null, when the tag is ORIENTATION_UNDEFINED, or when
     * reading the EXIF data throws IOException. A missing tag defaults to ORIENTATION_NORMAL,
     * which passes the check and rotates by 0 degrees.
     */
    private static Bitmap rotateBitmapIfNeeded(FileSystem fs, String aAbsoluteBitmapPath, Bitmap theBitmap) {
        try {
            File picture = fs.newFile(aAbsoluteBitmapPath);
            ExifInterface ei = new ExifInterface(picture.getAbsolutePath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if(theBitmap != null && orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                int exifToDegrees = exifToDegrees(orientation);
                Matrix matrix = new Matrix();
                matrix.preRotate(exifToDegrees);
                // With filter true the resampling is smoothed. For 90 or 270 degrees the new
                // bitmap has its width and height swapped.
                theBitmap = Bitmap.createBitmap(theBitmap, 0, 0, theBitmap.getWidth(), theBitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return theBitmap;
    }

    /**
     * Only the three plain rotations map to degrees. Normal, mirrored and transposed orientations
     * all give 0, so flips are never applied.
     */
    private static int exifToDegrees(int exifOrientation) {
        int result = 0;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                result = 90;
            break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                result = 180;
            break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                result = 270;
            break;
        }
        return result;
    }

    /**
     * Power-of-two sample size. Example: 4000x3000 asked as 500x500 gives 4 from the first loop,
     * then 4000*3000/16 = 750000 pixels is quartered to 187500 under the 500000 cap, ending at 8.
     */
    private static int calculateInSampleSize(BitmapFactory.Options theOptions, int theReqWidth, int theReqHeight) {
        // Raw height and width of image
        final int height = theOptions.outHeight;
        final int width = theOptions.outWidth;
        int scaleFactor = 1;

        // An image already within both requested dimensions keeps a factor of 1. For 1000x800
        // asked as 600x600 the branch is entered because 800 > 600, and the first loop stays at 1
        // because 400 is not above 600. The 800000 pixels exceed the 720000 cap, so the factor
        // doubles to 2. If the bounds decode failed, outWidth and outHeight are -1 and the result
        // is 1.
        if (height > theReqHeight || width > theReqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Largest power of 2 that keeps both half dimensions larger than the requested ones
            while (halfHeight / scaleFactor > theReqHeight && halfWidth / scaleFactor > theReqWidth) {
                scaleFactor *= 2;
            }
            // Each doubling of the factor divides the sampled pixel count by four, so the count is
            // divided by the square of the factor.
            long totalPixels = width * height / (scaleFactor * scaleFactor);

            // Anything more than 2x the requested pixels we'll sample down
            // further
            final long totalReqPixelsCap = theReqWidth * theReqHeight * 2;

            while (totalPixels > totalReqPixelsCap) {
                scaleFactor *= 2;
                totalPixels /= 4;
            }
        }
        return scaleFactor;
    }
}
