/*
 * Shows one tappable title per pager page in a horizontally scrolling strip and draws a bar under
 * the current page. setViewPager fills TabStrip from the adapter's titles and registers a page
 * listener that passes the page index and scroll fraction to TabStrip.onPageScrolled. onDraw then
 * places the bar from those stored values. A tap on a title calls setCurrentItem on the pager.
 */
package com.ellevel.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tab titles above a ViewPager, one per page, with a coloured bar under the selected one.
 * Tapping a title shows its page; swiping the pager moves the bar.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Gives the colour of the bar under the tab at a position.
	 */
	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	private final TabStrip tabStrip;
	private ViewPager viewPager;
	/**
	 * Read only while setViewPager builds the tabs, so it must be set before that call to have any
	 * effect.
	 */
	private boolean distributeEvenly;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		// Stretches the strip to at least this view's width, so the weights used when
		// distributeEvenly is set can share that width.
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		tabStrip.colorizer = colorizer;
		tabStrip.invalidate();
	}

	public void setViewPager(ViewPager pager) {
		// Drops the tabs of any earlier pager; with null the strip stays empty.
		tabStrip.removeAllViews();
		viewPager = pager;
		if (pager == null) {
			return;
		}
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				tabStrip.onPageScrolled(position, offset);
			}

			@Override
			public void onPageSelected(int position) {
				// A selected page has no scroll fraction, so the bar snaps fully under the tab at
				// position.
				tabStrip.onPageScrolled(position, 0f);
				for (int i = 0; i < tabStrip.getChildCount(); i++) {
					tabStrip.getChildAt(i).setSelected(i == position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			int padding = dp(14);
			tab.setPadding(padding, padding, padding, padding);
			tab.setSelected(i == pager.getCurrentItem());
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			// With even distribution each tab gets width 0 and weight 1, so four tabs each take a
			// quarter of the strip; otherwise each tab is as wide as its text.
			LinearLayout.LayoutParams params = distributeEvenly
					? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tabStrip.addView(tab, params);
		}
		tabStrip.onPageScrolled(pager.getCurrentItem(), 0f);
	}

	private int dp(int value) {
		// The cast truncates toward zero: with density 1.5, dp(3) is 4.
		return (int) (value * getResources().getDisplayMetrics().density);
	}

	/**
	 * The tabs in a row; draws the bar under the selected tab, sliding it while the pager scrolls.
	 */
	private class TabStrip extends LinearLayout {

		private final Paint paint = new Paint();
		private TabColorizer colorizer;
		/**
		 * Set by onPageScrolled and read by onDraw.
		 */
		private int position;
		private float offset;

		TabStrip(Context context) {
			super(context);
			// LinearLayout skips onDraw by default; without this the bar is never drawn.
			setWillNotDraw(false);
			setOrientation(HORIZONTAL);
		}

		void onPageScrolled(int position, float offset) {
			this.position = position;
			this.offset = offset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (getChildCount() == 0 || position >= getChildCount()) {
				return;
			}
			View tab = getChildAt(position);
			float left = tab.getLeft();
			float right = tab.getRight();
			if (offset > 0f && position + 1 < getChildCount()) {
				View next = getChildAt(position + 1);
				// Moves both edges toward the next tab by the fraction: with tab 0 at 0..100, tab
				// 1 at 100..250 and offset 0.5, the bar spans 50..175.
				left += (next.getLeft() - left) * offset;
				right += (next.getRight() - right) * offset;
			}
			paint.setColor(colorizer != null ? colorizer.getIndicatorColor(position) : 0xFF33B5E5);
			// The bar is 3 dp high along the strip's bottom edge.
			canvas.drawRect(left, getHeight() - dp(3), right, getHeight(), paint);
		}
	}
}
