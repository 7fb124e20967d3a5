/*
 * Stand-in for the Aviary editor SDK's FeatherActivity, which no registry serves. It has no editing
 * screen: it writes the image of the Intent's data Uri to the "output" file Uri in "output-format"
 * at "output-quality", and answers RESULT_OK with "bitmap-changed" true (RESULT_CANCELED when the
 * image can't be read or written).
 */
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Uri output = intent.getParcelableExtra("output");
		try {
			InputStream in = getContentResolver().openInputStream(intent.getData());
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();

			OutputStream out = new FileOutputStream(output.getPath());
			bitmap.compress(Bitmap.CompressFormat.valueOf(intent.getStringExtra("output-format")),
					intent.getIntExtra("output-quality", 100), out);
			out.close();

			setResult(RESULT_OK, new Intent().putExtra("bitmap-changed", true));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
