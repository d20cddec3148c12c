// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry
// serves. A small replacement written for this project, with only the members the app calls:
// an overlay on top of the activity's content holding a menu panel at the left and a dim area
// on the right that closes the menu when tapped.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout panel;

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(View.GONE);
        setClickable(true);
        // La zone hors du panneau ferme le menu
        setBackgroundColor(Color.argb(0x66, 0, 0, 0));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });
        panel = new FrameLayout(context);
        // Le panneau consomme ses propres touches pour ne pas fermer le menu
        panel.setClickable(true);
        addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }

    // Le mode, le toucher, le défilement et le fondu ne changent rien à ce menu sans animation
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int touchModeAbove) {
    }

    public void setBehindScrollScale(float behindScrollScale) {
    }

    public void setFadeDegree(float fadeDegree) {
    }

    public void setBehindOffsetRes(int dimenRes) {
        // Le panneau prend la largeur de l'écran moins la marge laissée à découvert
        int width = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(dimenRes);
        panel.getLayoutParams().width = Math.max(0, width);
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        panel.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, panel, true);
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            bringToFront();
        }
    }

    public boolean isMenuShowing() {
        return getVisibility() == View.VISIBLE;
    }
}
