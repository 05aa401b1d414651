/*
 * Shows a four-page guide in a ViewPager with a row of indicator dots under it, one dot per page.
 * loadData builds the page beans and, in the same loop, one ImageView dot per bean, so dot index
 * always equals page index. The initial selection and the page-change listener share
 * currentPosition. The listener uses it to clear the old dot before marking the new one.
 */
package com.belribex.pixelstar.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garnelio.colorin.BaseActivity;
import com.garnelio.colorin.ColorImageLoader;
import com.garnelio.colorin.DensityUtil;
import com.garnelio.colorin.GuidePagerAdapter;
import com.garnelio.colorin.R;
import com.belribex.pixelstar.entity.NavigationPagerBean;

import java.util.ArrayList;
import java.util.List;

public class NavigationActivity extends BaseActivity {
    private ViewPager pager;//显示ViewPager

    private GuidePagerAdapter guidePagerAdapter;//ViewPager的适配器
    private List<NavigationPagerBean> pagerBeans;

    private LinearLayout mGuidePointLin;//指引点所在的LinearLayout
    private List<View> imgPointList;//指引点的ImageView集合
    /**
     * Index of the dot currently marked selected. It starts at 0 so the first dot is selected
     * before any swipe, and the listener reads it to clear the previous dot.
     */
    private int currentPosition = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a4);
        // setupViews must run first, because loadData adds dots into mGuidePointLin and sets the
        // adapter on pager, and both are looked up there.
        setupViews();
        loadData();
    }

    @Override
    protected final void setupViews() {
        pager = (ViewPager) this.findViewById(R.id.j_);
        mGuidePointLin = (LinearLayout) this.findViewById(R.id.fh);
    }

    @Override
    protected final void loadData() {
        pagerBeans = new ArrayList<>();
        imgPointList = new ArrayList<>();

        pagerBeans.add(new NavigationPagerBean(this.getResources().getString(R.string.bm),R.drawable.fq));
        pagerBeans.add(new NavigationPagerBean(this.getResources().getString(R.string.bn), R.drawable.fr));
        pagerBeans.add(new NavigationPagerBean(this.getResources().getString(R.string.bo), R.drawable.fs));
        pagerBeans.add(new NavigationPagerBean(this.getResources().getString(R.string.bp), R.drawable.ft));

        for (int i = 0; i < pagerBeans.size(); i++) {
            ImageView img = new ImageView(this);
            // The dot is capped at 9dp by 8dp, converted to pixels for the current screen density.
            int width = DensityUtil.dp2px(this, 9f);
            int height = DensityUtil.dp2px(this, 8f);
            img.setMaxWidth(width);
            img.setMaxHeight(height);
            // Every dot after the first gets a 14dp left margin so the dots are spaced apart; the
            // first dot has no margin.
            if (i > 0) {
                mGuidePointLin.addView(img);
                // The params are read only after addView, because the LinearLayout supplies
                // default LinearLayout.LayoutParams when the view is added without any.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) img.getLayoutParams();
                layoutParams.setMargins(DensityUtil.dp2px(this, 14f), 0, 0, 0);

                img.setLayoutParams(layoutParams);
            } else {
                mGuidePointLin.addView(img);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) img.getLayoutParams();
                img.setLayoutParams(layoutParams);
            }

            // The dot's image comes from the loader request, with fx as its placeholder and fw as
            // its error drawable.
            ColorImageLoader.Request request = ColorImageLoader.getInstance().placeholder(this.getResources().getDrawable(R.drawable.fx));
            request.errorDrawable = this.getResources().getDrawable(R.drawable.fw);
            request.into(img);

            imgPointList.add(img);
        }

        guidePagerAdapter = new GuidePagerAdapter(this, pagerBeans);
        pager.setAdapter(guidePagerAdapter);
        // A limit equal to the page count (four) keeps every page alive instead of recreating
        // pages on each swipe.
        pager.setOffscreenPageLimit(pagerBeans.size());
        // Marks the first dot selected; this relies on currentPosition being 0 and on at least one
        // dot having been added.
        imgPointList.get(currentPosition).setSelected(true);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The selected page index is also stored as the pager's tag.
                pager.setTag(position);

                // The old dot is cleared before currentPosition is overwritten; reversing these
                // steps would clear the new dot instead.
                imgPointList.get(currentPosition).setSelected(false);
                currentPosition = position;
                imgPointList.get(currentPosition).setSelected(true);

            }

        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed so the guide cannot be left with them
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
