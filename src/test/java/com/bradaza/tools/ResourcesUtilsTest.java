/*
 * Checks that resizeImageOnDeviceStorage reads a PNG by name from the app's external files
 * directory, scales both sides by the factor and writes the result under the second name in the
 * same directory.
 */
package com.bradaza.tools;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renroto.goosebumps.GameApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesUtilsTest {
	@Test
	public void aPngOnDeviceStorageIsScaled() throws Exception {
		File dir = GameApplication.APP_CONTEXT.getExternalFilesDir(null);
		try (FileOutputStream out = new FileOutputStream(new File(dir, "in.png"))) {
			Bitmap.createBitmap(101, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		ResourcesUtils.resizeImageOnDeviceStorage("in.png", "out.png", 0.5f);

		Bitmap scaled = BitmapFactory.decodeFile(new File(dir, "out.png").getPath());
		// 101 × 0.5 = 50.5 and the width comes out as 50, so the fractional part is dropped rather
		// than rounded up; 40 × 0.5 gives exactly 20.
		assertEquals(50, scaled.getWidth());
		assertEquals(20, scaled.getHeight());
	}
}
