/*
 * Shows a help guide as swipeable text pages with a page indicator and a close button. The
 * "guideType" extra picks the string array: TYPE_ARTIST loads the artist pages, and any other
 * value, a missing extra included, loads the welcome pages. An anonymous PagerAdapter builds one
 * centred TextView per page on demand. A page-change listener rewrites the indicator whenever the
 * selected page changes.
 */
package com.viewpagerindicator;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.enums.GuideType;

/**
 * The help guide that UiManager.showGuide opens: the pages of the guide named by the "guideType"
 * extra, swiped one by one, with a page indicator and a button that closes it.
 */
public class GuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        GuideType guideType = (GuideType) getIntent().getSerializableExtra("guideType");
        final String[] pages = getResources().getStringArray(guideType == GuideType.TYPE_ARTIST
                ? R.array.guide_artist_pages : R.array.guide_welcome_pages);

        final TextView indicator = findViewById(R.id.guide_indicator);
        ViewPager pager = findViewById(R.id.guide_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the TextView that instantiateItem returns, so
                // comparing identity is enough to match a view to its page.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setGravity(Gravity.CENTER);
                page.setText(pages[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setText(getString(R.string.guide_page_indicator, position + 1, pages.length));
            }
        });
        // The listener fires only on a change, so the first page's indicator is filled in here.
        // With 4 pages the string gets 1 and 4.
        indicator.setText(getString(R.string.guide_page_indicator, 1, pages.length));
        findViewById(R.id.guide_close).setOnClickListener(v -> finish());
    }
}
