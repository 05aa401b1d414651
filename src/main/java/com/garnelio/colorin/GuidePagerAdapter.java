/*
 * Supplies the pages of a ViewPager guide. Each page is inflated from one layout, filled from its
 * NavigationPagerBean with a title and image, added to the container and returned as its own key.
 * Only the last page shows its button, which opens MainActivity and finishes the hosting activity.
 */
package com.garnelio.colorin;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.pixelstar.GlideApp;
import com.belribex.pixelstar.entity.NavigationPagerBean;
import com.belribex.pixelstar.ui.MainActivity;

import java.util.List;

public final class GuidePagerAdapter extends PagerAdapter {

    private List<NavigationPagerBean> pages;
    /**
     * Must be an Activity, because the button's click handler casts it to start MainActivity and
     * to finish.
     */
    Context context;

    public GuidePagerAdapter(Context context, List<NavigationPagerBean> pages) {
        this.context = context;
        this.pages  = pages;
    }

    @Override
    public final int getCount() {
        return pages.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity check matches a
        // page to its view.
        return view == object;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // Undoes the addView done in instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching, so the view is added exactly once, explicitly, before it is
        // returned.
        View view = LayoutInflater.from(context).inflate(R.layout.b5, container, false);
        TextView title = (TextView)view.findViewById(R.id.co);
        ImageView img = (ImageView)view.findViewById(R.id.ch);
        Button btn = (Button)view.findViewById(R.id.cd);

        title.setText(pages.get(position).getTitle());
        // The first page passes its image resource id as an Integer through the Glide chain. Every
        // later page sets the drawable directly.
        if (position == 0){
            GlideApp.with(context)
                    .asBitmap()
                    .load(Integer.valueOf(pages.get(position).getImg()))
                    .into(img);
        } else {
            img.setImageDrawable(context.getResources().getDrawable(pages.get(position).getImg()));
        }

        // Only the last page shows the start button
        if (position == pages.size() - 1){
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
        // The listener is set on every page, including pages whose button is hidden; MainActivity
        // is started before the current activity finishes.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.start((Activity) context);
                ((Activity) context).finish();

            }
        });
        container.addView(view);
        return view;

    }

}
