/*
 * Measures an image view so its content keeps the drawable's own proportions. The driver bits
 * choose the mode: fill the offered width, fill the offered height, or take the largest size that
 * fits both. An ancestor picked by id can further cap the content area to a fraction of that
 * ancestor's size. A computed size is handed to ImageView's own measuring as an EXACTLY spec. In
 * every other case the incoming specs pass through unchanged.
 */
package com.obtano.harishverma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * True when bit 0x01 of the driver attribute is set; the offered width then decides the
	 * height.
	 */
	private final boolean widthDriven;
	/**
	 * True when bit 0x02 is set; with both bits set, the content is scaled to fit inside both
	 * limits.
	 */
	private final boolean heightDriven;
	/**
	 * Holds -1 when relativeTo is absent, which turns the ancestor cap off.
	 */
	private final int parentId;
	/**
	 * Fraction of the ancestor's width allowed for this view; 1.0 when unset.
	 */
	private final double widthRatio;
	/**
	 * Fraction of the ancestor's height allowed for this view; 1.0 when unset.
	 */
	private final double heightRatio;

	
	public AspectRatioImageView(Context context, AttributeSet attributes) {
		
		this(context, attributes, 0);
	}
	
	
    public AspectRatioImageView(Context context, AttributeSet attributes, int defaultStyle) {
    	
        super(context, attributes, defaultStyle);
        TypedArray a =
                getContext().obtainStyledAttributes(attributes,
                        R.styleable.AspectRatioImageView,
                        defaultStyle, 0);
        // Both flags come from the same integer: 3 sets both, 1 only width, 2 only height, and 0
        // leaves neither, so measuring falls through to ImageView.
        this.widthDriven = (a.getInt(R.styleable.AspectRatioImageView_driver, 0x00) & 0x01) == 0x01;
        this.heightDriven = (a.getInt(R.styleable.AspectRatioImageView_driver, 0x00) & 0x02) == 0x02;
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycled only after every attribute is read; the TypedArray must not be touched
        // afterwards.
        a.recycle();
        
    }

    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthAllowed = MeasureSpec.getSize(widthMeasureSpec);
        final int heightAllowed = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingHorizontal = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingVertical = this.getPaddingTop() + this.getPaddingBottom();
        
        // Space left for content after padding; this is negative when the padding exceeds the
        // offered size, and unlimited when the size is unspecified.
        double max_allowed_width = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthAllowed - paddingHorizontal;
        double max_allowed_height = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightAllowed - paddingVertical;
        
        // Cap the available size by a fraction of the size of the given ancestor
        if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
        	// Walks up until a parent that is not a View ends the chain; the first ancestor with
        	// the id is used, and the loop stops there whether or not it has layout params.
        	for (ViewParent p = this.getParent(); p instanceof View; p = p.getParent()) {
        		View v = (View) p;
        		if (v.getId() == this.parentId) {
        			ViewGroup.LayoutParams lp = v.getLayoutParams();
        			if (lp != null) {
        				// A fixed positive layout size is preferred, else the ancestor's measured
        				// size. Example: ancestor width 400, ratio 0.5 and padding 20 give 180 for
        				// content.
        				double calculatedWidth = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * this.widthRatio - paddingHorizontal;
        				double calculatedHeight = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * this.heightRatio - paddingVertical;
        				// The cap can only lower the limit, and zero or negative results are
        				// ignored.
        				if (calculatedWidth > 0 && max_allowed_width > calculatedWidth) max_allowed_width = calculatedWidth;
        				if (calculatedHeight > 0 && max_allowed_height > calculatedHeight) max_allowed_height = calculatedHeight;
        			}
        			break;
        		}
        	}
        }
        
        final Drawable d = this.getDrawable();
        if (d != null) {
        	if (this.widthDriven && this.heightDriven) {
	        	double intrinsicWidth = d.getIntrinsicWidth();
	        	double intrinsicHeight = d.getIntrinsicHeight();
	        	// Drawables with no intrinsic size report -1, so the default measuring is used, as it
	        	// is when neither size has a limit.
	        	if (intrinsicWidth <= 0 || intrinsicHeight <= 0 || Double.isInfinite(max_allowed_width) && Double.isInfinite(max_allowed_height)) {
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        		return;
	        	}
	        	// The tighter scale factor wins. Example: drawable 100x50 with room 300x100 gives
	        	// min(3, 2) = 2, so content is 200x100. If one limit is infinite, the other
	        	// decides. Math.abs turns a negative room, caused by padding larger than the spec,
	        	// into a positive factor.
	        	double multiplier = Math.min(Math.abs(max_allowed_width / intrinsicWidth), Math.abs(max_allowed_height / intrinsicHeight));
	        	// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is added
	        	// back on.
	        	super.onMeasure(
	        			MeasureSpec.makeMeasureSpec(paddingHorizontal + (int)(intrinsicWidth * multiplier + 0.5), MeasureSpec.EXACTLY),
	        			MeasureSpec.makeMeasureSpec(paddingVertical + (int)(intrinsicHeight * multiplier + 0.5), MeasureSpec.EXACTLY)
	        	);
        	} else if (this.widthDriven) {
	        	double intrinsicWidth = d.getIntrinsicWidth();
	        	// Drawables without an intrinsic width, or an unspecified width, fall back to
	        	// default measuring.
	        	if (intrinsicWidth > 0 && !Double.isInfinite(max_allowed_width)) {
	            	double intrinsicHeight = d.getIntrinsicHeight();
	            	// Example: 300 px of width room and a 100x50 drawable give 150 plus vertical
	            	// padding. The width spec is passed on unchanged.
	            	double calculatedHeight = paddingVertical + (int)(max_allowed_width * intrinsicHeight / intrinsicWidth + 0.5);
	            	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)calculatedHeight, MeasureSpec.EXACTLY));
	        	} else {
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
        	} else if (this.heightDriven) {
        		double intrinsicHeight = d.getIntrinsicHeight();
	        	// Mirror of the width-driven case with the two axes swapped.
	        	if (intrinsicHeight > 0 && !Double.isInfinite(max_allowed_height)) {
	            	double intrinsicWidth = d.getIntrinsicWidth();
	            	// Example: 120 px of height room and a 100x50 drawable give 240 plus
	            	// horizontal padding.
	            	double calculatedWidth = paddingHorizontal + (int)(max_allowed_height * intrinsicWidth / intrinsicHeight + 0.5);
	            	super.onMeasure(MeasureSpec.makeMeasureSpec((int)calculatedWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
	        	} else {
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
        	} else {
        		// With neither driver bit set, the drawable does not affect the size.
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
