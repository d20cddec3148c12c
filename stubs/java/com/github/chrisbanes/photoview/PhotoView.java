// Stand-in for the PhotoView library (com.github.chrisbanes.photoview), a zoomable ImageView,
// which no registry serves.
// A small replacement written for this project: a plain ImageView usable in layouts; the app
// calls only ImageView members.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
