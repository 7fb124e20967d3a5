/*
 * Receives the cursor from the asynchronous MediaStore query. It turns each row into a ThumbVO
 * holding the id, path and MIME type, appends it to the list shared with the pager adapter, then
 * refreshes the adapter. Rows are appended, never replaced, so the activity clears the list before
 * each re-query.
 */
package com.cysavan.android.reversecamera.viewer;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

class QueryDetailHandler_G extends AsyncQueryHandler{

    private Context context;
    private ArrayList<ThumbVO> arrImage;
    private ImagePagerAdapter adapter;

	public QueryDetailHandler_G(Context context, ContentResolver cr, ArrayList<ThumbVO> arrImage, ImagePagerAdapter adapter) {
		super(cr);

        this.context = context;
        this.arrImage = arrImage;
        this.adapter = adapter;
	}

	@Override
	    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	        super.onQueryComplete(token, cookie, cursor);

	        try {

	        	// Starting from before the first row, moveToNext visits each row once and stops
	        	// after the last.
	        	while(cursor.moveToNext()) {

	                ThumbVO thumb = new ThumbVO();
	                // getColumnIndex depends on these columns being in the activity's projection.
	                thumb.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
	                thumb.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
	                thumb.setType(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));

	                arrImage.add(thumb);
	            }

	        	cursor.close();

	        } catch(Exception e) {}

            adapter.notifyDataSetChanged();
	    }
}
