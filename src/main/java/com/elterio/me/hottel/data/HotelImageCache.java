/*
 * Keeps one image list, title map and map image per phone key in a static, insertion-ordered map,
 * and drops the oldest cache once more than five exist.
 */
package com.elterio.me.hottel.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.elterio.me.hottel.server.HotelDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class HotelImageCache {

    private Context context;

    /**
     * Insertion-ordered, not access-ordered, so looking up an existing cache never moves it and
     * does not protect it from eviction.
     */
    private static HashMap<String, HotelImageCache> instances;

    public HashMap<String, String> mTitleMap;
    public ArrayList<String> mImageList;

    public String mMapImageUrl;
    public Bitmap mMapImage;
    public HotelDetail mHotelDetail;


    private HotelImageCache(Context context) {
        this.context = context;

        mImageList = new ArrayList<String> ();
        mTitleMap = new HashMap<String, String> ();
    }


    /**
     * Unlike cleanImage, this also recycles and clears the map bitmap, so any code still holding
     * that Bitmap must not draw it afterwards.
     */
    private void reset() {
        mImageList.clear();
        mTitleMap.clear();
        if(mMapImage != null) {
            mMapImage.recycle();
            mMapImage = null;
        }
    }

    /**
     * Null or empty titles are not stored, so a lookup for that URL returns null.
     */
    private void putTitle(String url, String title) {
        if(title != null && title.length() > 0)
            mTitleMap.put(url, title);
    }

    public void addImage(String url, String title) {
        mImageList.add(url);
        putTitle(url, title);
    }

    public void addImage(String url, Bitmap b, String title) {
        mImageList.add(url);
        putTitle(url, title);
    }

    public void addBitmap(String url, Bitmap b) {

    }

    public int getImageSize() {
        if(mImageList != null)
            return mImageList.size();

        return 0;
    }

    public boolean checkValidate() {
        if(mImageList != null && mImageList.size() > 0)
            return true;
        return false;
    }

    public void cleanImage() {
        mImageList.clear();
        mTitleMap.clear();
    }



    private static final int SKETCH_LIMIT = 5;
    
    /**
     * Clears the cache's data before removing it from the map; an unknown key does nothing.
     */
    public static void destroyInstance( String phone ) {
    	if( instances != null ) {
    		HotelImageCache aCache = instances.get( phone );
    		if( aCache != null ) {
				aCache.reset();
    			instances.remove(phone);
    		}
    	}
    }
	
    /**
     * Returns the existing cache for the phone key, or creates one. Once an insert takes the map
     * past SKETCH_LIMIT (5), the oldest entry is destroyed, so at most 5 stay alive.
     */
    public static HotelImageCache getInstance( Context context, String phone ){
        if( instances == null )
            instances = new LinkedHashMap<String, HotelImageCache>(SKETCH_LIMIT);

		HotelImageCache cache = instances.get(phone);
		if (cache == null) {
			cache = new HotelImageCache(context);
			instances.put(phone, cache);
		}

		// Example: a sixth phone key makes the size 6, which is over 5, so the first key inserted
		// is destroyed and the size returns to 5.
		if( instances.size() > SKETCH_LIMIT ) {
			// The first key in insertion order is the oldest cache, never the one just added.
			String pn =  instances.keySet().iterator().next();
			destroyInstance( pn );
		}
		
        return cache;
    }
}
