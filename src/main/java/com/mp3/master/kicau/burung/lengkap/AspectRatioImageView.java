/*
 * Sizes the image so its drawable keeps its intrinsic aspect ratio, and can also cap the available
 * space at a fraction of a chosen ancestor's size. The constructor reads the layout attributes
 * once into final fields. onMeasure then takes the spec sizes minus padding and may shrink them
 * using the ancestor. It picks exact specs according to which adjust bits are set, and otherwise
 * defers to ImageView.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final double widthRatio;
	private final double heightRatio;
	private final int relativeViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of the attribute value turns on deriving height from width, and bit 2 turns on
		// deriving width from height. A value of 3 sets both, so the drawable is fitted inside the
		// available box.
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_android_adjustViewBounds, 0) & 1) == 1;
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_android_adjustViewBounds, 0) & 2) == 2;
		// View.NO_ID means no ancestor is used as a cap.
		this.relativeViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeViewId, View.NO_ID);
		// Both ratios default to 1, and onMeasure only looks for the ancestor when either ratio
		// differs from 1.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();
		
		// The available content size is the spec size minus the padding on that axis.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
		
		if (relativeViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent parent = this.getParent();
			// Walks up the parents until one has the wanted id, and stops early at a null or
			// non-View parent. Only the first matching ancestor is used.
			while (true) {
				if (parent == null) break;
				if (!(parent instanceof View)) break;
				View pv = (View) parent;
				if (pv.getId() == relativeViewId) {
					ViewGroup.LayoutParams lp = pv.getLayoutParams();
					if (lp != null) {
						// Uses the ancestor's fixed layout width when it is positive and otherwise
						// its last measured width; MATCH_PARENT and WRAP_CONTENT are negative. For
						// example, a layout width of 600 with ratio 0.5 and padding 20 gives 280.
						double maxWidth2 = lp.width > 0 ? lp.width : pv.getMeasuredWidth();
						maxWidth2 *= widthRatio;
						maxWidth2 -= paddingW;
						
						double maxHeight2;
						if (lp.height > 0) {
							maxHeight2 = lp.height;
						}
						else {
							maxHeight2 = pv.getMeasuredHeight();
						}
						maxHeight2 *= heightRatio;
						maxHeight2 -= paddingH;
						
						// The ancestor limit can only shrink the available size, and a limit of
						// zero or less is ignored.
						if (maxWidth2 > 0 && maxWidth > maxWidth2) maxWidth = maxWidth2;
						if (maxHeight2 > 0 && maxHeight > maxHeight2) maxHeight = maxHeight2;
					}
					break;
				}
				parent = pv.getParent();
			}
		}
		
		Drawable d = this.getDrawable();
		if (d != null) {
			if (this.adjustHeight && this.adjustWidth) {
				double dw1 = d.getIntrinsicWidth();
				double dh1 = d.getIntrinsicHeight();
				if (dw1 > 0 && dh1 > 0) {
					// Scales uniformly by the smaller of the two fit ratios. For example, a
					// 300x400 space and a 100x200 drawable give ratios 3 and 2, so the view
					// becomes 200x400 plus padding; the +0.5 rounds to the nearest pixel.
					double ratio1 = maxWidth / dw1;
					double ratio2 = maxHeight / dh1;
		            double ratio = Math.min(Math.abs(ratio1), Math.abs(ratio2));
					int width = (int) (dw1 * ratio + 0.5) + paddingW;
					int height = (int) (dh1 * ratio + 0.5) + paddingH;
					width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
					height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		            super.onMeasure(width, height);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.adjustHeight) {
				double dw1 = d.getIntrinsicWidth();
				if (dw1 > 0) {
					double dh1 = d.getIntrinsicHeight();
					// The width spec passes through unchanged and the height follows the width.
					// For example, 300 available width and a 400x200 drawable give a height of 150
					// plus vertical padding.
					double ratio = dh1 / dw1;
					int height = (int) (maxWidth * ratio + .5) + paddingH;
					height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		            super.onMeasure(widthMeasureSpec, height);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.adjustWidth) {
				double dh1 = d.getIntrinsicHeight();
				if (dh1 > 0) {
					double dw1 = d.getIntrinsicWidth();
					// Mirrors the height case: the height spec passes through and the width is the
					// available height times the drawable's width/height ratio.
					double ratio = dw1 / dh1;
					int width = (int) (maxHeight * ratio + .5) + paddingW;
					width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		            super.onMeasure(width, heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
