/*
 * Declares what an image entry must supply: a small thumbnail bitmap, the URI of the full-size
 * image and the time it was taken. It also holds shared size constants and the two rotation flags.
 */
package com.cysavan.android.reversecamera.util;

import android.graphics.Bitmap;
import android.net.Uri;

public interface IImage {
    /**
     * -1 marks a dimension that has no limit.
     */
    public static final int UNCONSTRAINED = -1;
    public static final int THUMBNAIL_TARGET_SIZE = 320;
    public static final int THUMBNAIL_MAX_NUM_PIXELS = 196608;
    public static final int MINI_THUMB_TARGET_SIZE = 96;
    public static final int MINI_THUMB_MAX_NUM_PIXELS = 16384;
    public static final boolean NO_ROTATE = false;
    public static final boolean ROTATE_AS_NEEDED = true;

    public Bitmap miniThumbBitmap();
    public Uri fullSizeImageUri();
    public long getDateTaken();
    
}
