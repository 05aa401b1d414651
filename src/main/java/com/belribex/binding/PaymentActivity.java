/*
 * An empty BaseActivity whose onCreate only calls super and whose setupViews and loadData do
 * nothing.
 */
package com.belribex.binding;

import android.os.Bundle;

import com.garnelio.colorin.BaseActivity;

public class PaymentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final void setupViews() {

    }

    @Override
    protected final void loadData() {

    }
}
