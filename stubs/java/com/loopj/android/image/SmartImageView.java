// Stand-in for the SmartImageView library (com.loopj.android.image), an ImageView loading from
// URLs, which no registry serves.
// A small replacement written for this project: a plain ImageView usable in layouts; the app
// calls only ImageView members.
package com.loopj.android.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SmartImageView extends ImageView {

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
