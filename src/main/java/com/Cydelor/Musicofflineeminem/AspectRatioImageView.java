/*
 * An ImageView that, while being measured, sizes itself so its drawable keeps its aspect ratio.
 * The constructor reads from XML attributes a fit mode bit set, an optional ancestor view id, and
 * width and height ratios. onMeasure first shrinks the available space to a fraction of that
 * ancestor's size. It then builds exact size specs from the drawable's intrinsic size, according
 * to which fit bits are set. With no drawable, no fit bits, or a drawable without an intrinsic
 * size, it measures like a plain ImageView.
 */
package com.Cydelor.Musicofflineeminem;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final int ratioViewId;
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);

		// fitMode is a bit set, with 1 for fitting width and 2 for fitting height, so 3 sets both;
		// the default 0 turns scaling off.
		int fit_mode = typedArray.getInt(R.styleable.AspectRatioImageView_fitMode, 0);
	    fitWidth = ((fit_mode & 1) == 1);
	    fitHeight = ((fit_mode & 2) == 2);
		// NO_ID, the default, skips the search for a ratio ancestor in onMeasure.
		ratioViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
		// Both ratios default to 1.0, and the ancestor cap applies only when at least one of them
		// differs from 1.0.
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// The TypedArray must be recycled after its values are copied into the final fields.
		typedArray.recycle();
	}
	
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	int paddingWidth = getPaddingLeft() + getPaddingRight();
    	int paddingHeight = getPaddingTop() + getPaddingBottom();
    	// sizeX and sizeY are content space without padding; padding is added back whenever an
    	// exact spec is built.
    	double sizeX = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    	double sizeY = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

    	// Walks up the parent chain to the first ancestor whose id matches, and stops there or
    	// when the chain ends.
    	if ((ratioViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
        	ViewParent vParent = getParent();
        	while (vParent != null) {
        		View v = (View)vParent;
        		if (v.getId() == ratioViewId) {
        			ViewGroup.LayoutParams params = v.getLayoutParams();
        			if (params != null) {
            			double px;
            			// A fixed layout width is preferred; MATCH_PARENT and WRAP_CONTENT are not
            			// positive, so the ancestor's measured width is used instead. Example:
            			// width 1000, ratio 0.5, padding 20 gives px 480.
            			if (params.width > 0)
            				px = (params.width * widthRatio) - paddingWidth;
            			else
            				px = (v.getMeasuredWidth() * widthRatio) - paddingWidth;
            			double py;
            			if (params.height > 0)
            				py = (params.height * heightRatio) - paddingHeight;
            			else
            				py = (v.getMeasuredHeight() * heightRatio) - paddingHeight;
            			// The cap only ever shrinks the space, and a non-positive result is
            			// ignored.
            			if ((px > 0) && (sizeX > px))
            				sizeX = px;
            			if ((py > 0) && (sizeY > py))
            				sizeY = py;
        			}
        			// The search ends at the first matching ancestor, even when it has no layout
        			// params.
        			break;
        		}
        		vParent = ((View)vParent).getParent();
        	}
    	}
    	
    	final Drawable d = getDrawable();

    	if (d != null) {
    		if (fitWidth && fitHeight){
                // set the image views size to preserve aspect ratio
                final int dw = d.getIntrinsicWidth();
                final int dh = d.getIntrinsicHeight();
                // allow height of image view to autosize with aspect ratio preserved
                double ratio;
                if ((dw > 0) && (dh > 0)) {
                	// Scale so the drawable fits both limits. Example: 300x400 space, 600x400
                	// drawable gives ratio 0.5, so 300x200 plus padding; adding 0.5 rounds to
                	// nearest.
                	// An unspecified dimension, as in a scroll view, sets no limit.
                	if (heightMode == MeasureSpec.UNSPECIFIED)
                		ratio = Math.abs(sizeX / dw);
                	else if (widthMode == MeasureSpec.UNSPECIFIED)
                		ratio = Math.abs(sizeY / dh);
                	else
                		ratio = Math.min(Math.abs(sizeX / dw), Math.abs(sizeY / dh));
                	super.onMeasure(MeasureSpec.makeMeasureSpec((int)((dw * ratio) + 0.5) + paddingWidth, MeasureSpec.EXACTLY), 
                			MeasureSpec.makeMeasureSpec((int)((dh * ratio) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                }
                else
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		} else if (this.fitWidth){
                final int dw = d.getIntrinsicWidth();
                // allow height of image view to autosize with aspect ratio preserved
                if (dw > 0) {
                	// Only width is fitted, so the width spec passes through and the height
                	// follows the drawable's shape. Example: sizeX 400 with a 200x100 drawable
                	// gives height 200 plus vertical padding.
                	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5 + sizeX * d.getIntrinsicHeight() / dw) + paddingHeight, MeasureSpec.EXACTLY));
                }
                else
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (this.fitHeight) {
                final int dh = d.getIntrinsicHeight();
                // allow width of image view to autosize with aspect ratio preserved
                if (dh > 0) {
                	// Mirror of the width case: a 200x100 drawable with sizeY 100 gives width 200
                	// plus horizontal padding.
                	super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + sizeY * d.getIntrinsicWidth() / dh) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	} else
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}  	
}
