package com.callerio.twicelyricswallpaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Customized {@link android.widget.ImageView} that can change its width, its
 * height or both to keep the aspect ratio of its drawable. The available size
 * can be limited to a ratio of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView { 
	/**
	 * Whether to adjust the height of the {@link ImageView} view in
	 * {@link #onMeasure(int, int)} to match the width.
	 */
	private final boolean adjustHeight;
	/**
	 * Whether to adjust the width of the {@link ImageView} view in
	 * {@link #onMeasure(int, int)} to match the height.
	 */
	private final boolean adjustWidth;
	/**
	 * ID of the ancestor view whose size limits this view, or View.NO_ID for none.
	 */
	private final int parentViewId;
	/**
	 * The fraction of the ancestor view's width available to this view.
	 */
	private final double widthRatio;
	/**
	 * The fraction of the ancestor view's height available to this view.
	 */
	private final double heightRatio;
	
	/**
	 * Inflation constructor; delegates with no default style attribute.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The adjust attribute is a bit set: 1 adjusts the height, 2 adjusts the width and 3 adjusts both.
		// A missing value adjusts neither.
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1. When both are 1, the ancestor search is skipped.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

	    // Starting from the incoming specs lets an unadjusted dimension pass through unchanged.
	    int measuredWidth = widthMeasureSpec;
	    int measuredHeight = heightMeasureSpec;

	    int paddingHorizontal = getPaddingLeft() + getPaddingRight();
	    int paddingVertical = getPaddingTop() + getPaddingBottom();

	    // This is the content size without padding. For example, 400 with 16 + 16 padding gives
	    // 368.
	    double viewWidth = widthSize - paddingHorizontal;
	    double viewHeight = heightSize - paddingVertical;
	    
	    if(parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
	      // try to get the ancestor that you are looking for 
	      ViewParent p = getParent();
	      while(p instanceof View) {
	        if(((View) p).getId()== this.parentViewId) {
	          ViewGroup.LayoutParams lp = ((View) p).getLayoutParams();
	          if(lp != null) {
	            // A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT are
	            // negative, so the measured width is used instead, which may come from an earlier
	            // pass.
	            double parentWidth = (lp.width > 0 ? lp.width : ((View) p).getMeasuredWidth())
	                * this.widthRatio - paddingHorizontal;
	            double parentHeight;
	            if(lp.height > 0) {
	              parentHeight = lp.height * this.heightRatio - paddingVertical;
	            } else {
	              parentHeight = ((View) p).getMeasuredHeight() * this.heightRatio - paddingVertical;
	            }
	
	            // The ancestor can only narrow the available size, never widen it. Non-positive
	            // results are ignored.
	            if(parentWidth>0 && parentWidth < viewWidth) {
	              viewWidth = parentWidth;
	            }
	            if(parentHeight>0 && parentHeight < viewHeight) {
	              viewHeight = parentHeight;
	            }
	          }
	          // we got the ancestor, so end
	          break;
	        }
	        // If no ancestor has the ID, the loop ends above the root and the size stays
	        // unlimited.
	        p = p.getParent();
	      }
	    }
	    

	    Drawable d = getDrawable();

	    if (d != null) {
	      if (adjustHeight && adjustWidth) {
	        double dw = d.getIntrinsicWidth();
	        double dh = d.getIntrinsicHeight();
	
	        // Drawables without an intrinsic size report -1, so the incoming specs are kept.
	        if(dh<=0 || dw <=0) {
	          measuredHeight = heightMeasureSpec;
	          measuredWidth = widthMeasureSpec;
	        } else {
	          // scale the image to fit both dimensions
	          double scale = Math.min(Math.abs(viewWidth / dw), Math.abs(viewHeight / dh));
	          // Example: 368x200 available and a 600x300 drawable give scale = min(0.613, 0.667) =
	          // 0.613. That yields 368x184 content, and padding is added back. The +0.5 rounds to
	          // nearest.
	          measuredWidth = MeasureSpec.makeMeasureSpec((int)(dw * scale + 0.5) + paddingHorizontal,
	              MeasureSpec.EXACTLY);
	          measuredHeight = MeasureSpec.makeMeasureSpec((int)(dh * scale + 0.5) + paddingVertical,
	              MeasureSpec.EXACTLY);
	        }

	      }
	      else if (adjustHeight){
	        double dw = d.getIntrinsicWidth();
	        
	        // don't set it if it's 0 or below
	        if(dw <=0) {
	          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	          return;
	        }
	        // Height follows width. A 368 width and a 600x300 drawable give 0.5 + 184, so 184 plus
	        // the vertical padding.
	        double tempHeight = 0.5 + viewWidth * d.getIntrinsicHeight() / dw;
	        measuredHeight = MeasureSpec.makeMeasureSpec((int)tempHeight + paddingVertical, MeasureSpec.EXACTLY);
	      
	      }
	      // resize the width    
	      else if(adjustWidth) {
	        double dh = d.getIntrinsicHeight();
	    
	        // don't set it if it's 0 or below
	        if(dh <=0) {
	          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	          return;
	        }
	        double tempWidth = 0.5 + viewHeight * d.getIntrinsicWidth() / dh;
	        measuredWidth = MeasureSpec.makeMeasureSpec((int)tempWidth + paddingHorizontal, MeasureSpec.EXACTLY);
	      }
	      else {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        return;
	      }
	    }
	    else {
	      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	      return;
	    }

	    // EXACTLY specs make ImageView take the computed size.
	    super.onMeasure(measuredWidth, measuredHeight);
	
	}
}
