/*
 * Update prompt built from AppPrefs.updateResult when the dialog is first created. It fills in the
 * version, the download size, and then either extraMessage or the changelog. Buttons are bound
 * only for force-update modes "0", "1" and "2". A null result, missing data, an empty mode or any
 * other value leaves both buttons without listeners. OK starts DownLoadService with the URL and
 * MD5. In mode "1", cancel also finishes MainActivity and ArtActivity. Every call to dismiss
 * notifies dismissListener.
 */
package com.garnelio.colorin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belribex.pixelstar.entity.ApiResult;
import com.belribex.pixelstar.entity.CommConfig;
import com.belribex.pixelstar.entity.UpdateAppResult;
import com.belribex.pixelstar.service.DownLoadService;
import com.belribex.pixelstar.ui.ArtActivity;
import com.belribex.pixelstar.ui.MainActivity;
import com.belribex.pixelstar.ui.SettingActivity;

import java.io.File;
import java.text.DecimalFormat;

public final class UpdateDialog extends Dialog {
    /**
     * Read in onCreate, so it must be set before the dialog is first shown. When it is non-null,
     * it replaces the changelog text.
     */
    public String extraMessage = null;
    public DismissListener dismissListener;
    Button okButton, cancelButton;
    TextView contentView;
    private Context context;

    public UpdateDialog(Context context) {
        super(context, R.style.di);
        this.context = context;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bk);
        okButton = (Button) findViewById(R.id.umeng_update_id_ok);
        cancelButton = (Button) findViewById(R.id.umeng_update_id_cancel);
        contentView = (TextView) findViewById(R.id.iv);
        TextView contentLabel = (TextView) findViewById(R.id.umeng_update_content);

        ApiResult<UpdateAppResult> updateResult = AppPrefs.updateResult;
        // Returning early leaves the layout's default texts in place and no click listeners bound.
        if (updateResult == null || updateResult.getData() == null) {
            return;
        }
        final String forceUpdate = updateResult.getData().getForceUpdate();
        if (forceUpdate == null || "".equals(forceUpdate)) {
            return;
        }

        String message = context.getResources().getString(R.string.dn) + updateResult.getData().getVersion() + "\n";

        contentView.setText(String.format(context.getResources().getString(R.string.dp), updateResult.getData().getVersion()));

        // The default size text is kept only when the APK already exists and its MD5 matches.
        String filesize = context.getString(R.string.dj);

        // Show the download size unless a matching APK is already on disk
        if (!new File(CommConfig.getApkPath()).exists()) {
            // The size is an integer byte count. For example, "5242880" becomes 5242880 / 1024 /
            // 1024 = 5.0, formatted as "5.00MB". A non-integer or out-of-range value throws
            // NumberFormatException.
            double fileSizeMb = Integer.valueOf(updateResult.getData().getSize()) / 1024.0 / 1024.0;
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            filesize = context.getResources().getString(R.string.dk) + decimalFormat.format(fileSizeMb) + "MB";
        } else if (new File(CommConfig.getApkPath()).exists() && !CryptoUtil.fileMd5(new File(CommConfig.getApkPath())).equals(updateResult.getData().getMd5())) {
            double fileSizeMb = Integer.valueOf(updateResult.getData().getSize()) / 1024.0 / 1024.0;
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            filesize = context.getResources().getString(R.string.dk) + decimalFormat.format(fileSizeMb) + "MB";
        }

        String changeLog = "\n" + updateResult.getData().getDescription();

        // Lines run as follows: version message, size text, then either a blank line plus
        // extraMessage or the changelog on its own line.
        contentLabel.setText(message + filesize + "\n" + (extraMessage != null ? "\n" + extraMessage : changeLog));

        if ("0".equals(forceUpdate)) {
            bindButtons(updateResult, forceUpdate);
            return;
        }
        // "1": cancelling closes the app
        if ("1".equals(forceUpdate)) {
            cancelButton.setText(context.getResources().getString(R.string.dm));
            bindButtons(updateResult, forceUpdate);
            return;
        }
        // Mode "2" binds the same listeners as "0". Only "1" changes the cancel text and
        // behaviour.
        if ("2".equals(forceUpdate)) {
            bindButtons(updateResult, forceUpdate);
            return;
        }
    }

    private void bindButtons(final ApiResult<UpdateAppResult> updateResult, final String forceUpdate) {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Casts context to Activity, so the dialog must be created with an Activity
                // context or this throws ClassCastException.
                if (((Activity) context).getClass().getSimpleName().equals(SettingActivity.class.getSimpleName())) {
                    if (SettingActivity.instance != null) {
                        SettingActivity.instance.canUpdate = true;
                    }
                }
                // In mode "1" the dialog stays open while the download starts, so OK cannot close
                // it.
                if (!forceUpdate.equals("1")) {
                    dismiss();
                }
                DownLoadService.download(context, updateResult.getData().getUrl(), updateResult.getData().getMd5());
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // In mode "1", cancel finishes both static activity instances, where set, before
                // closing the dialog.
                if (forceUpdate.equals("1")) {
                    if (MainActivity.instance != null) {
                        MainActivity.instance.finish();
                    }
                    if (ArtActivity.instance != null) {
                        ArtActivity.instance.finish();
                    }
                }
                if (((Activity) context).getClass().getSimpleName().equals(SettingActivity.class.getSimpleName())) {
                    if (SettingActivity.instance != null) {
                        SettingActivity.instance.canUpdate = true;
                    }
                }
                dismiss();
            }
        });
    }

    @Override
    public final void dismiss() {
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public interface DismissListener {
        void onDismiss();
    }
}
