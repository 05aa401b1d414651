/*
 * A modal tip dialog that shows a title, a message and an optional icon, and reports a tap on its
 * content area through the public listener field. The constructor only stores values. onCreate
 * inflates the layout, then initViews looks up the views and wires their clicks to this dialog,
 * and only after that can fillData write into those views.
 */
package com.garnelio.colorin;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Title, message and icon are fixed at construction and applied in onCreate; there is no setter to
 * change them later.
 */
public final class IconTipDialog extends Dialog implements View.OnClickListener {

    /**
     * Set directly by the caller and may stay null; it is read only when the content area is
     * tapped.
     */
    public TipClickListener listener;

    public interface TipClickListener {
        void onTipClick();
    }

    private Context context;

    private String title;
    private String message;
    private int iconResId;

    private TextView titleView;
    private TextView messageView;
    private ImageView iconView;
    private ConstraintLayout contentLayout;
    private Button confirmButton;

    public IconTipDialog(Context context, String title, String message, int iconResId) {
        super(context, R.style.dj);
        this.context = context;
        this.title = title;
        this.message = message;
        this.iconResId = iconResId;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bf);
        initViews();
        fillData();
    }

    private void initViews() {
        // The g9 view gets this dialog as its click handler, but onClick has no branch for its id,
        // so its clicks reach the default branch.
        findViewById(R.id.g9).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.is);
        messageView = (TextView) findViewById(R.id.i9);
        iconView = (ImageView) findViewById(R.id.d1);
        contentLayout = (ConstraintLayout) findViewById(R.id.ad);
        confirmButton = (Button) findViewById(R.id.ab);
        contentLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void fillData() {
        titleView.setText(title);
        messageView.setText(message);
        // 0 means no icon, so the layout's own image stays.
        if(iconResId != 0){
            iconView.setImageResource(iconResId);
        }
    }

    /**
     * The confirm button only closes the dialog. Tapping the content area closes it and also calls
     * the listener.
     */
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.ab:
                dismiss();
                break;
            case R.id.ad:
                // dismiss runs before the callback, so the dialog is already closing even if the
                // listener throws.
                dismiss();
                if (listener != null) {
                    listener.onTipClick();
                }
                break;
            default:
                break;
        }
    }
}
