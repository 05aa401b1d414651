/*
 * Share chooser with three option images and two views that only close the dialog. Every handled
 * click dismisses first. For the options, it then calls the matching ShareListener method if a
 * listener has been set.
 */
package com.garnelio.colorin;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class ShareDialog extends Dialog implements View.OnClickListener {

    private Context context;
    /**
     * Public and optional. The caller assigns it before the user clicks. When it is null, option
     * clicks only dismiss the dialog.
     */
    public ShareListener listener;

    private TextView titleView;
    private ImageView optionOneView;
    private ImageView optionTwoView;
    private ImageView optionThreeView;

    public interface ShareListener {
        void onOptionOne();
        void onOptionTwo();
        void onOptionThree();
    }

    public ShareDialog(Context context) {
        super(context, R.style.dj);
        this.context = context;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ap);
        initViews();
    }

    private void initViews() {
        // The g9 view is found without being kept in a field. It and the title both act as close
        // buttons.
        findViewById(R.id.g9).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.i7);
        optionOneView = (ImageView) findViewById(R.id.d3);
        optionTwoView = (ImageView) findViewById(R.id.dn);
        optionThreeView = (ImageView) findViewById(R.id.d8);
        titleView.setOnClickListener(this);
        optionOneView.setOnClickListener(this);
        optionTwoView.setOnClickListener(this);
        optionThreeView.setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        // Case order does not follow option order: d3 goes to option one, dn to option two and d8
        // to option three, matching the fields set in initViews.
        switch (v.getId()) {
            case R.id.g9:
                dismiss();
                break;
            case R.id.i7:
                dismiss();
                break;
            case R.id.d3:
                dismiss();
                if (listener != null) {
                    listener.onOptionOne();
                }
                break;
            case R.id.d8:
                dismiss();
                if (listener != null) {
                    listener.onOptionThree();
                }
                break;
            case R.id.dn:
                dismiss();
                if (listener != null) {
                    listener.onOptionTwo();
                }
                break;
            default:
                break;
        }
    }
}
