/*
 * Exercises ImagePagerActivity under Robolectric over small PNG files written into DCIM and served
 * through the MediaProvider registered for the "media" authority. Each test chooses a folder
 * through the "fName" preference before building the activity, then reads the page list from its
 * arrImages field. The tests cover page order, sharing, the two-tap delete, editing, missing
 * storage, the keep-screen-on timer and back.
 */
package com.cysavan.android.reversecamera.viewer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.android.providers.media.MediaProvider;
import com.aviary.android.feather.FeatherActivity;
import com.cysavan.android.reversecamera.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {

	/**
	 * a, b and c are in Camera and d is in Other; their modification times 1000, 3000, 2000 and
	 * 4000 become datetaken, so newest-first order in Camera is b, c, a.
	 */
	private File a, b, c, d;

	@Before
	public void setUp() throws Exception {
		// The provider re-indexes DCIM on every query, so it also sees files written after
		// registration, such as e in the edit test.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		a = image("Camera/a.jpg", 1000);
		b = image("Camera/b.jpg", 3000);
		c = image("Camera/c.png", 2000);
		d = image("Other/d.jpg", 4000);
	}

	private static File image(String name, long time) throws Exception {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// The bytes are PNG even for a .jpg name; the provider takes the mime type from the file
		// name alone.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The time is set after close so that writing the file does not overwrite it.
		file.setLastModified(time);
		return file;
	}

	private static ActivityController<ImagePagerActivity> start(String folder) {
		// commit writes synchronously, so the activity reads the new folder during setup; the
		// tests expect the empty string to select Camera.
		RuntimeEnvironment.getApplication().getSharedPreferences("INFO", Context.MODE_PRIVATE).edit().putString("fName", folder).commit();
		return Robolectric.buildActivity(ImagePagerActivity.class).setup();
	}

	/** The image paths of the pages, in pager order. */
	private static List<File> pages(Activity activity) {
		List<ThumbVO> images = ReflectionHelpers.getField(activity, "arrImages");
		List<File> files = new ArrayList<File>();
		for (ThumbVO image : images) {
			files.add(new File(image.getPath()));
		}
		// Fails if the adapter and the list have diverged, for example after a delete or a reload.
		assertEquals(files.size(), pager(activity).getAdapter().getCount());
		return files;
	}

	private static ViewPager pager(Activity activity) {
		return activity.findViewById(R.id.myimagepager);
	}

	private static int icon(Activity activity) {
		return ReflectionHelpers.getField(activity.findViewById(R.id.btn_del), "mResource");
	}

	@Test
	public void browsesTheChosenFolderNewestFirst() {
		ImagePagerActivity camera = start("").get();
		assertEquals(asList(b, c, a), pages(camera));
		assertTrue(camera.findViewById(R.id.ads).isShown());
		// Other holds only d, so the folder preference filters the pages.
		assertEquals(asList(d), pages(start("Other").get()));
	}

	@Test
	public void sharesTheImageOnThePage() {
		ImagePagerActivity activity = start("").get();
		// Page 1 of b, c, a is c, which the share intent must carry.
		pager(activity).setCurrentItem(1);
		activity.findViewById(R.id.btn_share).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("image/*", sent.getType());
		assertEquals(Uri.fromFile(c), sent.getParcelableExtra(Intent.EXTRA_STREAM));

		// No folder named Empty exists, so there are no pages and sharing starts nothing.
		ImagePagerActivity empty = start("Empty").get();
		empty.findViewById(R.id.btn_share).performClick();
		assertNull(shadowOf(empty).getNextStartedActivity());
	}

	@Test
	public void deletesWithTwoTapsOnOnePage() {
		ImagePagerActivity activity = start("").get();
		// The first tap only arms the delete: the icon changes and b remains on disk.
		activity.findViewById(R.id.btn_del).performClick();
		assertEquals(R.drawable.ic_del_sel, icon(activity));
		assertTrue(b.exists());
		activity.findViewById(R.id.btn_del).performClick();
		assertFalse(b.exists());
		assertEquals(R.drawable.ic_del, icon(activity));
		assertEquals(asList(c, a), pages(activity));
		assertEquals(0, pager(activity).getCurrentItem());
		// A fresh activity shows the same list, so both the file and its store row are gone.
		assertEquals(asList(c, a), pages(start("").get()));

		// Arming and then changing the page disarms the button, so the next tap on page 1 arms
		// again instead of deleting.
		activity.findViewById(R.id.btn_del).performClick();
		pager(activity).setCurrentItem(1);
		assertEquals(R.drawable.ic_del, icon(activity));
		activity.findViewById(R.id.btn_del).performClick();
		assertEquals(R.drawable.ic_del_sel, icon(activity));
		assertEquals(asList(c, a), pages(activity));

		// Re-registering replaces the provider for "media"; the delete then throws
		// SecurityException, which the test expects to produce a dialog, a reset icon and
		// unchanged pages.
		Robolectric.setupContentProvider(RefusingMediaProvider.class, "media");
		activity.findViewById(R.id.btn_del).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(R.drawable.ic_del, icon(activity));
		assertEquals(asList(c, a), pages(activity));
	}

	/** A media store that refuses deletes, as it does without the permission. */
	public static class RefusingMediaProvider extends MediaProvider {
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new SecurityException("Permission denied");
		}
	}

	@Test
	public void editsInTheEditorAndReloads() throws Exception {
		// With storage mounted the edit goes ahead; showsDialogOneWithoutStorage makes no such
		// call and expects the storage dialog instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ImagePagerActivity empty = start("Empty").get();
		empty.findViewById(R.id.btn_edit).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(empty).getNextStartedActivity());

		ImagePagerActivity activity = start("").get();
		activity.findViewById(R.id.btn_edit).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(100, edit.requestCode);
		assertEquals(FeatherActivity.class.getName(), edit.intent.getComponent().getClassName());
		// The editor reads a content Uri from the images store but writes to b's file through
		// "output", replacing the image in place.
		assertTrue(edit.intent.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
		assertEquals(Uri.fromFile(b), edit.intent.getParcelableExtra("output"));
		assertEquals("JPEG", edit.intent.getStringExtra("output-format"));
		assertEquals(80, edit.intent.getIntExtra("output-quality", 0));

		// Resetting the time to 0 makes any later time show that the editor wrote the file.
		b.setLastModified(0);
		Activity editor = Robolectric.buildActivity(FeatherActivity.class, edit.intent).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertTrue(b.lastModified() > 0);

		// e exists before either result arrives: RESULT_CANCELED leaves the old list, while
		// RESULT_OK reloads it and puts e first, since 5000 is the newest time.
		File e = image("Camera/e.jpg", 5000);
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		assertEquals(asList(b, c, a), pages(activity));
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertEquals(asList(e, b, c, a), pages(activity));
	}

	@Test
	public void showsDialogOneWithoutStorage() {
		ImagePagerActivity activity = start("").get();
		activity.findViewById(R.id.btn_edit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.storage_not_available), shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void keepsTheScreenOnTwoMinutesAfterTheLastInteraction() {
		ActivityController<ImagePagerActivity> controller = start("");
		ImagePagerActivity activity = controller.get();
		// After 100 s the touch restarts the timer; the screen stays on at 119 s after the touch
		// and is off at 121 s, a limit of 120 s from the last interaction.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
		assertTrue(screenOn(activity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(screenOn(activity));

		// resume sets the flag again and pause clears it, whatever the timer's state.
		controller.pause().resume();
		assertTrue(screenOn(activity));
		controller.pause();
		assertFalse(screenOn(activity));
	}

	private static boolean screenOn(Activity activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void backFinishes() {
		ImagePagerActivity activity = start("").get();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
