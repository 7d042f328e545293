/*
 * Draws one dot per pager page, centred as a row in this view, with the selected page drawn in the
 * selected drawable. Either the owner pushes the position through setCurrentPosition, or the first
 * draw falls back to the pager's current item.
 */
package ufo.module.help.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import ufo.module.help.R;

public class ReccBannerIndicator extends View {
	private ViewPager viewPager;
	private Resources resources;
	private Drawable normalDrawable;
	private Drawable selectedDrawable;
	private int spacing;
	/**
	 * -1 means no position yet. onDraw then replaces it with the pager's current item.
	 */
	private int currentPosition;

	public ReccBannerIndicator(Context context) {
		super(context);
		init();
	}

	public ReccBannerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReccBannerIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		this.resources = getResources();
		this.currentPosition = -1;
		normalDrawable = resources
				.getDrawable(R.drawable.recc_banner_indicator_normal);
		selectedDrawable = resources
				.getDrawable(R.drawable.recc_banner_indicator_selected);
		// Gap in pixels between neighbouring dots.
		spacing = resources.getDimensionPixelSize(R.dimen.recc_banner_indicator_span);
	}

	public void setCurrentPosition(int position) {
		// Redraws only when the position actually changes.
		if (currentPosition != position) {
			this.currentPosition = position;
			invalidate();
		}
	}

	/**
	 * Lays out equal-width dots from the normal drawable's intrinsic size and centres the row in
	 * the view. For example, with a width of 200, 10-pixel dots, 5-pixel spacing and 3 pages, the
	 * row is 40 wide and the dots' left edges are 80, 95 and 110.
	 */
	private ArrayList<Rect> computeRects() {
		PagerAdapter adapter = viewPager.getAdapter();
		int count = adapter.getCount();
		ArrayList<Rect> rectList = new ArrayList<Rect>(count);

		int width = getWidth();
		int height = getHeight();
		int indicatorWidth = normalDrawable.getIntrinsicWidth();
		int indicatorHeight = normalDrawable.getIntrinsicHeight();
		int totalWidth = indicatorWidth*count + spacing*(count-1);
		Rect rect;
		
		for (int i = 0; i < count; i++) {
			rect = new Rect();
			rect.left = (width-totalWidth)/2 + i*(indicatorWidth+spacing);
			rect.top = (height - indicatorHeight) / 2;
			rect.right = rect.left + indicatorWidth;
			rect.bottom = rect.top + indicatorHeight;
			rectList.add(rect);
		}
		
		return rectList;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Draws nothing until a pager is attached and it has at least one page. This also keeps
		// computeRects from running with count 0.
		if (viewPager == null || viewPager.getAdapter().getCount() == 0) {
			return;
		}

		if (currentPosition == -1 && viewPager != null) {
			currentPosition = viewPager.getCurrentItem();
		}
		
		ArrayList<Rect> rectList = computeRects();
		
		for (int i = 0, count = rectList.size(); i < count; i++) {
			if(i == currentPosition){
				// The selected dot reuses the normal dot's bounds, so both drawables are shown at
				// the normal size.
				selectedDrawable.setBounds(rectList.get(i));
				selectedDrawable.draw(canvas);
			}
			else {
				normalDrawable.setBounds(rectList.get(i));
				normalDrawable.draw(canvas);
			}
		}
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		invalidate();
	}

}
