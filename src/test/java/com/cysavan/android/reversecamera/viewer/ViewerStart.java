package com.cysavan.android.reversecamera.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.android.providers.media.MediaProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the viewer as Android would, over the image files of the folder -Dimages names, copied
 * into DCIM/Camera, or into DCIM/&lt;name&gt; with the "fName" preference set when -Dfolder=&lt;name&gt;
 * is given. It prints the image path of each page in pager order and saves the screen as
 * target/viewer.png. Run: mvn -q test -Dtest=ViewerStart -Dimages=&lt;folder&gt; [-Dfolder=&lt;name&gt;]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerStart {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String folder = System.getProperty("folder", "");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File bucket = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				folder.isEmpty() ? "Camera" : folder);
		bucket.mkdirs();
		File[] images = new File(System.getProperty("images", ".")).listFiles();
		for (File image : images == null ? new File[0] : images) {
			Files.copy(image.toPath(), new File(bucket, image.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		}
		context.getSharedPreferences("INFO", Context.MODE_PRIVATE).edit().putString("fName", folder).commit();
		Robolectric.setupContentProvider(MediaProvider.class, "media");

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ImagePagerActivity activity = Robolectric.buildActivity(ImagePagerActivity.class, launch).setup().get();

		List<ThumbVO> pages = ReflectionHelpers.getField(activity, "arrImages");
		for (ThumbVO page : pages) {
			System.out.println(page.getPath());
		}
		// AQuery decodes the images on its own threads and hands them to the main looper.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/viewer.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
