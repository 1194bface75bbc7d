/*
 * Decodes an image file at a reduced size and turns it upright using its EXIF orientation tag. The
 * orientation is read first in a separate ExifInterface pass. The file is then reopened and
 * decoded with the given sample size, and the decoded bitmap is rotated only when the tag asks for
 * 90, 180 or 270 degrees.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileInputStream;
import java.io.IOException;

public class BitmapLoader {

    /**
     * Reads the EXIF orientation of the given image file.
     *
     * @param filePath The path of the image file
     * @return The EXIF orientation, 1 (normal) if it can't be read
     */
    private static int readExifOrientation(final String filePath) {
        int exifOrientation = ExifInterface.ORIENTATION_NORMAL;

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);

            exifOrientation = exif.getAttributeInt(
                    "Orientation",
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return exifOrientation;
    }

    public static Bitmap decodeSampledBitmap(final String filePath,
                                             final int sampleSize) {

        // Read before decoding. Any other tag value, including the mirrored ones, leaves
        // rotationDegrees at 0 and the bitmap is returned as decoded.
        final int exifOrientation = readExifOrientation(filePath);

        int rotationDegrees = 0;

        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotationDegrees = 90;
        }

        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotationDegrees = 180;
        }

        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotationDegrees = 270;
        }

        FileInputStream fis = null;
        Bitmap bmp = null;
        try {
            fis = new FileInputStream(filePath);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // For example, 4 on a 4000x3000 photo decodes to about 1000x750, and BitmapFactory
            // treats values below 1 as 1.
            options.inSampleSize = sampleSize;

            bmp = BitmapFactory.decodeStream(fis, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseUtil.closeQuietly(fis);
        }

        // An open or decode failure leaves bmp null, which skips the rotation and makes the method
        // return null.
        if (null != bmp && rotationDegrees != 0) {
            final int width = bmp.getWidth();
            final int height = bmp.getHeight();

            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);

            // A 90 or 270 degree turn swaps the sides, so 1000x750 comes out 750x1000. The
            // unrotated source is recycled because only the rotated copy is returned.
            Bitmap tmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
            bmp.recycle();
            return tmp;

        } else {
            return bmp;
        }
    }
}
