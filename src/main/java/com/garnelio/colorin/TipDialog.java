/*
 * A dialog whose layout and behaviour depend on the mode given to the constructor, chosen once in
 * onCreate. Modes 1 and 4 share one layout: its confirm button calls onConfirm and dismisses, and
 * two option views report 1 or 2 without dismissing. Mode 4 also replaces the title and message.
 * Mode 2 marks a payment as done and shows a panel that cannot be cancelled; after two seconds it
 * dismisses itself and calls onConfirm. Mode 3 shows a translucent panel that confirms after two
 * seconds only if it is still showing. The public listener field must be set before a click or
 * timer fires, or the event is dropped.
 */
package com.garnelio.colorin;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class TipDialog extends Dialog {

    public interface TipListener {
        void onConfirm();
        void onOption(int option);
    }

    public TipListener listener;
    /**
     * Starts at 1, but the only constructor always overwrites it.
     */
    private int mode = 1;
    private Context context;

    public TipDialog(Context context, int mode) {
        super(context, R.style.dj);
        this.context = context;
        this.mode = mode;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mode is read only here, when the dialog is first shown, so later changes have no effect.
        // Any value outside 1 to 4 leaves the dialog without content.
        switch (mode) {
            case 1: bindApply();break;
            case 2: showPaymentDoneApply(); break;
            case 3: showCustomApply(); break;
            case 4: bindApplyNotice(); break;
        }
    }

    private void bindApply() {
        setContentView(R.layout.a9);
        Button ok = (Button) findViewById(R.id.c3);

        ok.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            }
        });

        // The option views leave dismissal to the listener. Only the confirm button closes the
        // dialog itself.
        findViewById(R.id.dl).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOption(1);
                }
            }
        });

        findViewById(R.id.dr).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOption(2);
                }
            }
        });
    }

    private void bindApplyNotice() {
        setContentView(R.layout.a9);
        Button ok = (Button) findViewById(R.id.c3);
        TextView title = (TextView) findViewById(R.id.i5);
        TextView msg = (TextView) findViewById(R.id.i4);
        // Apart from these two texts, this mode behaves exactly like mode 1.
        title.setText(context.getResources().getString(R.string.ab));
        msg.setText(context.getResources().getString(R.string.a_));

        ok.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            }
        });

        findViewById(R.id.dl).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOption(1);
                }
            }
        });

        findViewById(R.id.dr).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOption(2);
                }
            }
        });
    }

    private void showPaymentDoneApply() {
        // This runs when the dialog is created, before its view is set up.
        PaymentUtils.markPaymentDone(context);

        setContentView(R.layout.aa);
        // Back presses and outside taps cannot close it, so the timer below dismisses it and calls
        // onConfirm.
        setCancelable(false);
        //background
        LinearLayout root = (LinearLayout) findViewById(R.id.es);
        // A nearly opaque white background with corners of radius 10.
        ColorImageLoader.getInstance().setColor("#F6ffffff").setRadius(context, 10f).apply(root);

        // The Handler binds to the looper of the thread running onCreate, so the callback runs
        // there two seconds (2000 ms) later.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Unlike mode 3, there is no isShowing check here, so onConfirm fires even
                        // if the dialog was already dismissed.
                        TipDialog.this.dismiss();
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                },
                2000);
    }

    private void showCustomApply() {
        setContentView(R.layout.a_);
        //background
        LinearLayout root = (LinearLayout) findViewById(R.id.e8);
        // A half-transparent black background with corners of radius 10. This dialog stays
        // cancelable, so the user may close it before the timer fires.
        ColorImageLoader.getInstance().setColor("#80000000").setRadius(context, 10f).apply(root);

        new android.os.Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // A dialog the user cancelled reports no confirm.
                        if (!TipDialog.this.isShowing()) {
                            return;
                        }
                        TipDialog.this.dismiss();
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                },
                2000);
    }
}
