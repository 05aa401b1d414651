/*
 * Lays out shop goods in rows of up to three. Each row is bound from a ShopBeanList whose list
 * fills three fixed slots in the layout, and unused slots are hidden. Each filled slot gets a
 * Glide-loaded preview, a name and a price button, and a click on the slot passes its ShopBean to
 * the public listener. Beans of type 2 are read as ShopResult.ShopCategoryBean, so their own
 * unlock fields decide how the price button looks.
 */
package com.garnelio.colorin;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.pixelstar.GlideApp;
import com.belribex.pixelstar.entity.ShopBean;
import com.belribex.pixelstar.entity.ShopBeanList;
import com.belribex.pixelstar.entity.ShopResult;

import java.util.List;

public final class ShopAdapter extends BaseRecyclerAdapter<ShopBeanList> {
    /**
     * Callback for a click on one slot; it receives the bean bound to that slot.
     */
    public interface ShopClickListener {
        void onShopItemClick(ShopBean shopBean);
    }

    /**
     * Read when a slot is clicked, not when it is bound, so it may be set or replaced after rows
     * are shown; null makes clicks do nothing.
     */
    public ShopAdapter.ShopClickListener listener;

    private Context context;

    public ShopAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public final ViewType[] getViewTypes() {
        return new ViewType[]{
                new ViewType(R.layout.b7)
        };
    }

    @Override
    public final void bindItemView(int position, View view, Object object) {
        bindShopList(view, (ShopBeanList) object);
    }

    private void bindShopList(View view, ShopBeanList shopBeanList) {

        // The list size picks which slots show. Sizes outside 1 to 3 match no branch and leave the
        // recycled row's slots as they were.
        List<ShopBean> shopList = shopBeanList.getList();

        ConstraintLayout item1 = (ConstraintLayout) CachedViewFinder.findViewCached(view, R.id.ar);
        ImageView preview1 = (ImageView) CachedViewFinder.findViewCached(view, R.id.ci);
        TextView name1 = (TextView) CachedViewFinder.findViewCached(view, R.id.cl);
        Button price1 = (Button) CachedViewFinder.findViewCached(view, R.id.ce);


        ConstraintLayout item2 = (ConstraintLayout) CachedViewFinder.findViewCached(view, R.id.as);
        ImageView preview2 = (ImageView) CachedViewFinder.findViewCached(view, R.id.cj);
        TextView name2 = (TextView) CachedViewFinder.findViewCached(view, R.id.cm);
        Button price2 = (Button) CachedViewFinder.findViewCached(view, R.id.cf);


        ConstraintLayout item3 = (ConstraintLayout) CachedViewFinder.findViewCached(view, R.id.at);
        ImageView preview3 = (ImageView) CachedViewFinder.findViewCached(view, R.id.ck);
        TextView name3 = (TextView) CachedViewFinder.findViewCached(view, R.id.cn);
        Button price3 = (Button) CachedViewFinder.findViewCached(view, R.id.cg);

        // With one bean only slot 1 is shown; with two beans only slot 3 is hidden.
        if (shopList.size() == 1) {
            item1.setVisibility(View.VISIBLE);
            bindShopItem(shopList.get(0), preview1, name1, price1);
            item2.setVisibility(View.GONE);
            item3.setVisibility(View.GONE);
            setItemClick(item1, shopList.get(0));
        }

        if (shopList.size() == 2) {
            item1.setVisibility(View.VISIBLE);
            item2.setVisibility(View.VISIBLE);
            bindShopItem(shopList.get(0), preview1, name1, price1);
            bindShopItem(shopList.get(1), preview2, name2, price2);
            item3.setVisibility(View.GONE);
            setItemClick(item1, shopList.get(0));
            setItemClick(item2, shopList.get(1));
        }

        if (shopList.size() == 3) {
            item1.setVisibility(View.VISIBLE);
            item2.setVisibility(View.VISIBLE);
            item3.setVisibility(View.VISIBLE);
            bindShopItem(shopList.get(0), preview1, name1, price1);
            bindShopItem(shopList.get(1), preview2, name2, price2);
            bindShopItem(shopList.get(2), preview3, name3, price3);
            setItemClick(item1, shopList.get(0));
            setItemClick(item2, shopList.get(1));
            setItemClick(item3, shopList.get(2));
        }

    }

    private void bindShopItem(ShopBean shopBean, ImageView preview, TextView name, Button price) {
        GlideApp.with(context)
                .load(shopBean.getPreview())
                .into(preview);
        name.setText(shopBean.getName());
        // A blank bean only pads the row, so its slot shows nothing.
        ((View) price.getParent()).setVisibility(shopBean.getName() == null ? View.INVISIBLE : View.VISIBLE);

        // Type 2 beans must be ShopResult.ShopCategoryBean instances, or this cast throws
        // ClassCastException.
        if (2 == shopBean.getType()) {
            ShopResult.ShopCategoryBean category = (ShopResult.ShopCategoryBean) shopBean;
            // A category whose unlockType is "1" always shows the unlocked background with no
            // text, whatever its isUnlock value.
            if ("1".equals(category.getUnlockType())) {
                price.setBackgroundResource(R.drawable.hk);
                price.setText("");
            } else {
                if ("1".equals(category.getIsUnlock())) {
                    price.setBackgroundResource(R.drawable.hk);
                    price.setText("");
                } else {
                    price.setBackgroundResource(R.drawable.hj);
                    // A locked category shows its price after the ¥ sign and a space; for example,
                    // price "6" gives "¥ 6".
                    price.setText("\u00a5 " + category.getPrice());
                }
            }
        } else {
            // Other beans depend only on isUnlock: "1" clears the text and uses the unlocked
            // background, and any other value, null included, shows the price.
            if ("1".equals(shopBean.getIsUnlock())) {
                price.setBackgroundResource(R.drawable.hk);
                price.setText("");
            } else {
                price.setBackgroundResource(R.drawable.hj);
                price.setText("\u00a5 " + shopBean.getPrice());
            }
        }
    }

    /**
     * Each bind replaces the slot's listener, so a recycled slot reports the bean bound to it most
     * recently.
     */
    private void setItemClick(ConstraintLayout layout, final ShopBean shopBean) {
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShopItemClick(shopBean);
                }
            }
        });
    }
}
