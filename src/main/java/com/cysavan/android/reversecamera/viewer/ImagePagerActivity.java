/*
 * Shows the images of one DCIM folder as swipeable full-screen pages, with share, two-tap delete
 * and edit actions. onCreate reads the folder name from the "INFO" preferences and starts an
 * asynchronous MediaStore query. The query handler fills arrImages and refreshes the adapter; the
 * activity, adapter and handler all hold that one list. Each action reads the pager's current
 * position and uses it as an index into the list. The screen is kept on for two minutes after each
 * resume or user interaction, and a delayed handler message drops the flag.
 */
package com.cysavan.android.reversecamera.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.androidquery.AQuery;
import com.aviary.android.feather.FeatherActivity;
import com.cysavan.android.reversecamera.R;
import com.mocoplex.adlib.AdlibActivity;

import java.io.File;
import java.util.ArrayList;

public class ImagePagerActivity extends AdlibActivity{

	private final String TAG = "ImagePagerActivity";

	private String exDir;
	private String folderName;
	
	private ViewPager myPager;
	private ImagePagerAdapter adapter;
	private SharedPreferences pref;
	/**
	 * Owned here but filled by QueryDetailHandler_G and read by ImagePagerAdapter, so every change
	 * to it must be followed by adapter.notifyDataSetChanged().
	 */
	private ArrayList<ThumbVO> arrImages;
	private ImageButton btn_del;

	private String kakaoLink;
	private String encoding = "UTF-8";
	private AQuery aq;
	
	/**
	 * Set by the first delete tap. It is cleared on a page change, after a deletion and after a
	 * failed deletion.
	 */
	private boolean isDel;
	private int nowPosition;
	
	/**
	 * These columns become each ThumbVO's id, file path and MIME type in QueryDetailHandler_G.
	 */
	private String[] projection = {
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.MIME_TYPE
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.activity_viewer);
    	
    	arrImages = new ArrayList<ThumbVO>();
    	
    	// The adapter starts with the empty list. It uses the display width as the target width
    	// when it loads each image file.
    	adapter = new ImagePagerAdapter(ImagePagerActivity.this, arrImages, getWindowManager().getDefaultDisplay().getWidth());
    	
    	pref = getSharedPreferences("INFO", MODE_PRIVATE);
		folderName = pref.getString("fName", "");

		// A missing or empty "fName" preference falls back to the "Camera" bucket.
		if(folderName.equals("")) {
			folderName = "Camera";
		}
		
    	if(pref.getString("fName", "").equals("")) {
    		exDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
    	} else {    		
    		exDir= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + pref.getString("fName", "");
    	}
		QueryDetailHandler_G qdh = new QueryDetailHandler_G(this, getContentResolver(), arrImages, adapter);
		// Matches rows whose bucket display name equals folderName, newest first. The rows arrive
		// later in onQueryComplete, so the pager has no pages until then.
		qdh.startQuery(0, null, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "bucket_display_name = ?", new String[] { folderName }, MediaStore.Images.Media.DATE_TAKEN + " DESC");
    	
    	btn_del = findViewById(R.id.btn_del);
    	
        myPager = findViewById(R.id.myimagepager);
        
        myPager.setAdapter(adapter);

        // 스크린 입체가 바뀔때를 리스너한다.
        myPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int pos) {
                	// A page change disarms the delete, so the second tap always removes the page
                	// that was showing when the delete was armed.
                	isDel = false;
                	btn_del.setImageResource(R.drawable.ic_del);
                }
                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
        });
        
		aq = new AQuery(ImagePagerActivity.this);
        
		setAdsContainer(R.id.ads);		
		
	} // end of onCreate()
	
	public void clickShare(View v) {

        sendImages();
    }
    
    public void sendImages() {

        try {

            // If the list is empty or the path is bad, the exception ends the method and nothing
            // is shared.
            int posi = myPager.getCurrentItem();
            
            Uri mSaveImageUri = Uri.fromFile(new File(arrImages.get(posi).getPath()));
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("image/*");
            intent.putExtra(android.content.Intent.EXTRA_STREAM, mSaveImageUri);
            startActivity(intent);
            
        } catch (Exception e) {}
    }
    
    /**
     * The first tap only arms the delete and swaps the icon. The second tap, on the same page,
     * removes the MediaStore row and the list entry. A failed delete is shown and disarms.
     */
    public void clickDel(View v) {

    	// 2단계로 나누어 이미지를 삭제한다.
    	if(!isDel) {
    		isDel = true;
        	btn_del.setImageResource(R.drawable.ic_del_sel);
    	} else {
    		try {

                // Read again on the second tap. Because any page change resets isDel, this is the
                // same page that was armed.
                int posi = myPager.getCurrentItem();
                
    			Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrImages.get(posi).getId());
    			File file = new File(arrImages.get(posi).getPath());
    			file.deleteOnExit();

    			// Deletes the MediaStore row by its id. notifyChange then tells any observers of
    			// that URI.
    			getContentResolver().delete(uri, null, null);
    			getContentResolver().notifyChange(uri, null);

    			// The list entry is removed only after the row delete returns. Because
    			// getItemPosition returns POSITION_NONE, the notify call rebuilds every page
    			// against the shorter list.
    			arrImages.remove(posi);

    			adapter.notifyDataSetChanged();

    			isDel = false;
    			btn_del.setImageResource(R.drawable.ic_del);

    		} catch (Exception e) {

    			e.printStackTrace();

    			new AlertDialog.Builder(ImagePagerActivity.this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(e.getMessage())
                .show();

    			isDel = false;
    			btn_del.setImageResource(R.drawable.ic_del);
    		}
    	}
    }
    
    public void clickEdit(View v) {
    	
    	// Shows dialog id 1, which onCreateDialog builds as the storage-not-available message.
    	if (!isExternalStorageAvilable()) { 			
 			showDialog(1);
    	} else {
    		Uri uri;
			File mOutputFile;
			
			try { 
            	int posi = myPager.getCurrentItem();

            	// The editor reads from the content URI of the current row and writes to that
            	// row's own file path.
            	uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrImages.get(posi).getId());            	
            	mOutputFile = new File(arrImages.get(posi).getPath());

			} catch (Exception e) {

				e.printStackTrace();

				new AlertDialog.Builder(ImagePagerActivity.this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(e.getMessage())
                .show();

            	return;
			}
			
			Intent newIntent = new Intent(ImagePagerActivity.this, FeatherActivity.class);
			
            newIntent.setData(uri);
            newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
            
            // Set the output file and optionally the output format of the result.
            newIntent.putExtra("output", Uri.parse("file://" + mOutputFile.getAbsolutePath()));
            newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
            newIntent.putExtra("output-quality", 80);

            newIntent.putExtra("effect-enable-borders", false);
            newIntent.putExtra("effect-enable-external-pack", true);
            newIntent.putExtra("effect-enable-fast-preview", true);
            
            // The result comes back to onActivityResult under ACTION_REQUEST_FEATHER.
            startActivityForResult(newIntent, ACTION_REQUEST_FEATHER); 	
    	}
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 1: the storage is not mounted, so the editor can't start.
		if (id == 1) {
			return new AlertDialog.Builder(this).setMessage(R.string.storage_not_available).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onBackPressed() {

		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private boolean isExternalStorageAvilable() {
		String state = Environment.getExternalStorageState();
		// Only a fully mounted state counts; any other state, such as read-only, returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}

		return false;
	}
	
	// Drops the keep-screen-on flag once the delay has passed.
	Handler mHandler = new Handler() {
        
		@Override
        public void handleMessage(Message msg) {

            switch(msg.what) {
                 
            // This is the only message handled: it is sent by keepScreenOnAwhile and cancelled by
            // resetScreenOn.
            case CLEAR_SCREEN_DELAY:
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
            }
        }
    };
	
	private static final int CLEAR_SCREEN_DELAY = 4;
    /**
     * 2 * 60 * 1000 = 120000 ms, so the screen stays on for two minutes after the last
     * interaction.
     */
    private static final int SCREEN_DELAY = 2 * 60 * 1000;
    private static final int ACTION_REQUEST_FEATHER = 100;
    
	@Override
    protected void onResume() {
            super.onResume(); 
            
            // Restarts the keep-screen-on window each time the activity comes back to the front.
            keepScreenOnAwhile();
    }
    
	@Override
    protected void onPause() {
        super.onPause();

        // Removes the pending clear message so it can't fire while the activity is paused, then
        // clears the flag at once.
        resetScreenOn();
    }
    
	@Override
    public void onUserInteraction() {
            super.onUserInteraction();
            
            keepScreenOnAwhile();
    }
    
	private void resetScreenOn() {

        mHandler.removeMessages(CLEAR_SCREEN_DELAY);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    private void keepScreenOnAwhile() {

        // Removing the pending message first leaves only one in the queue. Each call restarts the
        // two-minute window: with interactions at 0 s and 90 s, the flag clears at 210 s.
        mHandler.removeMessages(CLEAR_SCREEN_DELAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler.sendEmptyMessageDelayed(CLEAR_SCREEN_DELAY, SCREEN_DELAY);
    }
    
    /**
     * Method called when an activity is finished and returns back its result. In our case we will handle the feather's result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	Log.v(TAG, "requestCode : " + requestCode);

    	// Cancelled or failed edits change nothing.
    	if (resultCode == RESULT_OK) {
    		switch(requestCode) {
    		case ACTION_REQUEST_FEATHER:
    			// Assumes the editor returns a non-null Intent whenever the result is RESULT_OK.
    			Bundle extra = data.getExtras();

    			if (null != extra) {
    				boolean changed = extra.getBoolean("bitmap-changed");
    				Log.e(TAG, "changed : " + changed);
    				
    				if(changed) {
    					// Empties the list and notifies before re-querying, so no page points at
    					// stale data. The handler appends rows, so without the clear every image
    					// would show twice.
    					arrImages.clear();
    					adapter.notifyDataSetChanged();
    					// A new handler re-runs the same folder query, and its result refills the
    					// shared list.
    					QueryDetailHandler_G qdh = new QueryDetailHandler_G(this, getContentResolver(), arrImages, adapter);
    					qdh.startQuery(0, null, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "bucket_display_name = ?", new String[] { folderName }, MediaStore.Images.Media.DATE_TAKEN + " DESC");
    				}
    			}
    			break;
    		} 
    	}    
    }
}//end of class
