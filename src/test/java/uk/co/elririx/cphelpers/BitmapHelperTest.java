/*
 * Checks that BitmapHelper.createScaledBitmapProportional reads a photo file and writes a smaller
 * JPEG that keeps its aspect ratio. Native graphics mode makes the encoding and decoding real.
 */
package uk.co.elririx.cphelpers;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void photoIsFittedIntoTheBoxKeepingItsProportions() throws Exception {
        File photo = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The source is 4000 by 3000, a 4:3 ratio, written as JPEG at quality 90.
            Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File export = new File(folder.getRoot(), "export.jpg");

        BitmapHelper.createScaledBitmapProportional(photo.getAbsolutePath(), export.getAbsolutePath(),
                1280, 1280, Bitmap.CompressFormat.JPEG, 70);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(export)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // Fitting 4000 by 3000 into a 1280 box scales by 1280 / 4000 = 0.32, giving 1280 by 960.
        // inJustDecodeBounds reads only the header, so size and MIME type come back without
        // decoding pixels.
        assertEquals(1280, bounds.outWidth);
        assertEquals(960, bounds.outHeight);
        assertEquals("image/jpeg", bounds.outMimeType);
    }
}
