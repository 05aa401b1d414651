package com.garnelio.colorin;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.pixelstar.entity.NavigationPagerBean;
import com.belribex.pixelstar.ui.MainActivity;

import java.util.List;

/**
 * Guide pages, each with one inflated view. The view itself is the page key, which is why the key
 * check compares by identity.
 */
public final class GuidePagerAdapter extends hk {

    private List<NavigationPagerBean> pages;
    Context context;

    public GuidePagerAdapter(Context context, List<NavigationPagerBean> pages) {
        this.context = context;
        this.pages  = pages;
    }

    @Override
    public final int ʻ() {
        return pages.size();
    }

    @Override
    public final boolean ʻ(View view, Object object) {
        return view == object;
    }

    @Override
    public final void ʻ(ViewGroup container, Object object) {
        container.removeView((View) object);
    }

    @Override
    public final Object ʻ(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.b5, container, false);
        TextView title = (TextView)view.findViewById(R.id.co);
        ImageView img = (ImageView)view.findViewById(R.id.ch);
        Button btn = (Button)view.findViewById(R.id.cd);

        title.setText(pages.get(position).getTitle());
        // The first page passes its image resource id as an Integer through the qm chain. Every
        // later page sets the drawable directly.
        if (position == 0){
            qm.ʼ(context)
                    .ʿ()
                    .ʻ(Integer.valueOf(pages.get(position).getImg()))
                    .ʻ(img);
        } else {
            img.setImageDrawable(context.getResources().getDrawable(pages.get(position).getImg()));
        }

        // Only the last page shows the start button
        if (position == pages.size() - 1){
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
        // Every page gets this listener, but only the last page's button is visible. context must
        // be an Activity or the cast throws.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing after starting MainActivity means Back does not return to the guide.
                MainActivity.start((Activity) context);
                ((Activity) context).finish();

            }
        });
        container.addView(view);
        return view;

    }

}
