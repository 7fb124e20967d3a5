/*
 * Supplies one pager page for each entry of the list it shares with the activity and the query
 * handler. Each page inflates custom_pager and loads the entry's file into its ImageView through
 * AQuery at the given width. getItemPosition always returns POSITION_NONE, so every
 * notifyDataSetChanged destroys and recreates all pages; this is how deletions and refills appear.
 */
package com.cysavan.android.reversecamera.viewer;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.cysavan.android.reversecamera.R;

import java.io.File;
import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

	private Activity activity;
	private ArrayList<ThumbVO> arrImages;
	private AQuery aq;
	private int width;

	public ImagePagerAdapter(Activity act, ArrayList<ThumbVO> arrImages, int width){

		this.activity = act;
		this.arrImages = arrImages;
		this.width = width;
		
		aq = new AQuery(act);
	}

    public int getCount() {
    	
    	// The count follows the shared list directly, so rows the handler adds only show once the
    	// adapter is notified.
    	return arrImages.size();
    }

    public Object instantiateItem(View collection, final int position) {
    	
    	// Holds the last position that was built. The pager also builds off-screen neighbours, so
    	// this is not always the visible page.
    	nowPosition = position;

    	LayoutInflater  inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View layout = inflater.inflate(R.layout.custom_pager, null);

    	ImageView im = layout.findViewById(R.id.myimage);
    	aq.id(im).image(new File(arrImages.get(position).getPath()), width);

    	((ViewPager) collection).addView(layout, 0);        

    	// The inflated layout is the page key, which isViewFromObject matches by identity.
    	return layout;
    }

    public void destroyItem(View container, int position, Object object) {

        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view == object;
    }

    @Override
    public Parcelable saveState() {

    	// Nothing is saved, so page state is rebuilt from the list.
    	return null;
    }

    public int nowPosition;
    public View mCurrentView;

    @Override    
    public int getItemPosition(Object object){

	    return  POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Tracks the page view the pager currently treats as primary.
        mCurrentView = (View) object;
    }

}//end of class
