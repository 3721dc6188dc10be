/*
 * A custom view that draws a centred horizontal row of count dots, with the dot at index filled
 * and the rest empty. setCount and setIndex redraw at once. setSpace does not invalidate, so a new
 * spacing shows only on the next redraw.
 */
package com.renvovan.mall.logic.shop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renvovan.mall.Utility;
import com.renvovan.rainbowchat.R;

public class IndicationDotList extends View {
	
	/**
	 * These fields are static, so all instances share one dot size, taken from the empty-dot image
	 * of the most recently built instance.
	 */
	private static int dotImgWidth;
	private static int dotImgHeight;
	
	private int count = 0;
	private int space = 16; //间距
	private int index = 0;
	private Bitmap emptyDotImg = null;
	private Bitmap fullDotImg = null;

	public IndicationDotList(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.emptyDotImg = Utility.drawableToBitmap(this.getResources().getDrawable(R.drawable.common_mall_main_empty_dot));
		this.fullDotImg = Utility.drawableToBitmap(this.getResources().getDrawable(R.drawable.common_mall_main_full_dot));
		IndicationDotList.dotImgWidth = this.emptyDotImg.getWidth();
		IndicationDotList.dotImgHeight = this.emptyDotImg.getHeight();
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
		
		this.invalidate();
	}

	public void setSpace(int space) {
		this.space = space;
	}

	public void setIndex(int index) {
		this.index = index;
		this.invalidate();
	}

	@Override
	public void draw(Canvas canvas) {

		int viewWidth = getWidth();
		
		// The row is centred horizontally. Example: width 300, dot width 10, count 5 and space 16
		// give a row of 5*10+4*16=114 pixels, so drawing starts at (300-114)/2=93. With count 0
		// the loop draws nothing.
		int startLeft = (viewWidth - dotImgWidth * this.count - (this.count-1) * this.space) / 2;
		// The dots sit near the bottom edge, their top placed 12 pixels plus half a dot height
		// above the view's height.
		int startTop = getHeight() - 12 - IndicationDotList.dotImgHeight/2;
		
		Paint paint = new Paint();
		for (int i = 0; i < this.count; i++) 
		{
			// Only the dot equal to index is filled, so an index outside 0 to count-1 leaves every
			// dot empty.
			if (i == this.index) 
			{
				float left = startLeft + i * IndicationDotList.dotImgWidth + i * this.space;
				canvas.drawBitmap(fullDotImg, left, startTop, paint); //选中项
			}
			else
			{
				float left = startLeft + i * IndicationDotList.dotImgWidth + i * this.space;
				canvas.drawBitmap(emptyDotImg, left, startTop, paint); //非选中项
			}
		}
	}
}
