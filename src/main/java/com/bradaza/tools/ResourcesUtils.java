/*
 * Loads an image from the app's external files directory, scales both sides by one factor and
 * writes the result as PNG to another path in the same directory. Any exception is printed and
 * swallowed, so callers get no sign of failure.
 */
package com.bradaza.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.renroto.goosebumps.GameApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ResourcesUtils {
    public static void resizeImageOnDeviceStorage(String src_path, String dest_path, float scale) {
        Log.w("Garfield JAVA", "resize image on device storage : (" + src_path + ") -> (" + dest_path + ") || scale = " + scale);


		try {
			File sourceFile = new File(GameApplication.APP_CONTEXT.getExternalFilesDir(null), src_path);
			InputStream input = new BufferedInputStream(new FileInputStream(sourceFile));

            // decodeStream yields null for undecodable data. The getWidth call then throws, and
            // the outer catch absorbs it.
            Bitmap src = BitmapFactory.decodeStream(input);
            input.close();

            float scaledWidth = src.getWidth() * scale;
            float scaledHeight = src.getHeight() * scale;

            // The cast truncates: 201 x 101 at scale 0.5 gives 100 x 50.
            int new_width = (int) scaledWidth;
            int new_height = (int) scaledHeight;

            // Filtering is off, so pixels are sampled without smoothing.
            Bitmap resized_bitmap = Bitmap.createScaledBitmap(src, new_width, new_height, false);

            if(resized_bitmap ==  null) {
                Log.e("Garfield JAVA", "[ResourcesUtils.resizeImageOnDeviceStorage] Resized bitmap is NULL");
                assert false;
            }

            File output_file = new File(GameApplication.APP_CONTEXT.getExternalFilesDir(null), dest_path);

            try {
                FileOutputStream output = new FileOutputStream(output_file);
                // PNG is lossless, so the quality argument of 90 has no effect.
                resized_bitmap.compress(Bitmap.CompressFormat.PNG, 90, output);
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
