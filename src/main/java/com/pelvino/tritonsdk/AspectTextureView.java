/*
 * A TextureView whose measured size keeps a width:height ratio set by setAspectRatio and fits
 * within the space the parent offers. With no ratio set, it takes the full offered size.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.view.TextureView;

public class AspectTextureView extends TextureView {
	private int previewWidth;
	private int previewHeight;

	protected AspectTextureView(Context context) {
		super(context);
	}

	/**
	 * Stores the ratio and requests layout so onMeasure applies it again; a zero for either side
	 * turns the ratio off.
	 */
	public void setAspectRatio(int width, int height) {
		if(width < 0 || height < 0) {
			throw new IllegalArgumentException("Size cannot be negative.");
		}
		
		previewWidth = width;
		previewHeight = height;
		requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		if(0 == previewWidth || 0 == previewHeight) {
			setMeasuredDimension(width, height);
		} else if(width < height * previewWidth / previewHeight) {
			setMeasuredDimension(width, width * previewHeight / previewWidth);
		} else {
			setMeasuredDimension(height * previewWidth / previewHeight, height);
		}
	}

}
