/*
 * Help screen that pages through the images passed in the intent. readImages fills the id array,
 * buildPages makes one ImageView per id, and setupIndicator attaches a pager adapter over those
 * views and a dot indicator that follows the selected page. The order in onCreate matters, because
 * the adapter's count is the size of the page list at that point.
 */
package ufo.module.help;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ufo.module.help.view.ReccBannerIndicator;

public class HelpActivity extends BaseHelpActivity {

	/**
	 * Holds one view per image, in intent order. The views are reused by the adapter rather than
	 * created per page.
	 */
	List<ImageView> pages;

	public HelpActivity() {
		pages = new ArrayList<ImageView>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		readImages();
		buildPages();
		setupIndicator();
		setupBackButton();
	}

	private void setupIndicator() {

		// The "indicator" extra defaults to true. When it is false, no adapter is set at all, so
		// the pager stays empty, not just the dots.
		if (getIntent().getBooleanExtra("indicator", true)) {
			final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpage);
			viewPager.setAdapter(new ImagePagerAdapter());
			final ReccBannerIndicator indicator = (ReccBannerIndicator) findViewById(R.id.indicator);
			indicator.setViewPager(viewPager);
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Keeps the indicator's highlighted dot in step with the pager. The indicator
					// does not listen to the pager itself.
					indicator.setCurrentPosition(position);
				}
			});
		}
	}

	private void buildPages() {
		if (images != null) {
			// Each id becomes a full-bleed ImageView stretched with FIT_XY. A null array leaves
			// the list empty.
			for (int imageId : images) {
				ImageView imageView = new ImageView(this);
				imageView.setImageResource(imageId);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				pages.add(imageView);
			}
		}
	}

	@Override
	protected void onBack() {
		finish();
	}

	class ImagePagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// The same view is added and returned, so the identity check in isViewFromObject
			// matches it.
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// The page view has to be detached here because the same instance is added again when
			// the page comes back. Adding a view that still has a parent throws.
			container.removeView(pages.get(position));
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object key) {

			return view == key;
		}

	}

}
