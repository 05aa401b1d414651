/*
 * Shows a preview and a grid of share targets, and sends a finished image or video file to the
 * chosen target. A tap either shares the file already kept in imagePath or videoPath, or, if none
 * is kept, sets a pending flag and asks the host through ShareCallback to make one. The host
 * answers with shareImagePath or shareVideoPath, which clear the flag, keep the path and finish
 * the share for the channel code it was given. Image shares to the app platforms go through
 * ShareAction with umShareListener reporting the outcome, while video shares and the generic image
 * share use Android intents.
 */
package com.garnelio.colorin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.belribex.pixelstar.GlideApp;
import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.entity.SharePhotoBean;
import com.belribex.pixelstar.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends BaseFragment implements View.OnClickListener {

    private ImageView ivBack;
    private ImageView ivHome;
    private ImageView ivPreview;
    private RecyclerView shareList;
    private SharePhotoAdapter shareAdapter;

    /**
     * Label set by each shareTo method and by shareImageGeneric just before sharing;
     * umShareListener.onResult reports success under whichever label was set last.
     */
    private String shareChannelName;
    /**
     * Path of the file made since the fragment was last shown; an empty value means the host must
     * be asked for a file before sharing. onHiddenChanged resets both paths.
     */
    private String imagePath = "";
    private String videoPath = "";
    /**
     * Set by onSlide; when true, the app items with ids 3 and 5 share the video instead of the
     * image.
     */
    private boolean isVideoMode = false;
    /**
     * True from the moment the host is asked for an image until shareImagePath runs; image taps
     * are ignored meanwhile, so repeated taps make only one request.
     */
    private boolean imageSharePending = false;
    /**
     * Same rule for videos, cleared by shareVideoPath.
     */
    private boolean videoSharePending = false;

    /**
     * Set by the host; when null, taps that need a new file and the back button do nothing.
     */
    public ShareCallback shareListener;
    /**
     * Both lists are built in initShareData; only the extended list holds item 1, which requests a
     * video with code 0.
     */
    private List<SharePhotoBean> normalShareItems;
    private List<SharePhotoBean> extendedShareItems;

    /**
     * Receives the outcome of ShareAction shares. Each callback returns early when the fragment
     * has no activity, because the toast's context and text come from it.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SharePlatform sharePlatform) {
        }

        @Override
        public void onResult(SharePlatform sharePlatform) {
            if (getActivity() == null) {
                return;
            }
            // Success is reported with the label set by the share method that started this share.
            DatabaseInitializer.copyDatabase(getApplicationContext(), "save_share_success", shareChannelName);
            Toast.makeText(getActivity(), sharePlatform + getActivity().getResources().getString(R.string.d6), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SharePlatform sharePlatform, Throwable throwable) {
            if (getActivity() == null) {
                return;
            }
            Toast.makeText(getActivity(), sharePlatform + getActivity().getResources().getString(R.string.d5), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SharePlatform sharePlatform) {
            if (getActivity() == null) {
                return;
            }
            Toast.makeText(getActivity(), sharePlatform + getActivity().getResources().getString(R.string.d4), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The arguments bundle is empty; all data arrives later through setters and host callbacks.
     */
    public static ShareFragment newInstance() {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.ay, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initShareData();
    }

    /**
     * Clearing the paths each time the fragment is shown again makes the next tap ask the host for
     * a fresh file instead of reusing the previous one.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            imagePath = "";
            videoPath = "";
        }
    }

    private void initViews(View view) {
        ivBack = view.findViewById(R.id.a5);
        ivHome = view.findViewById(R.id.by);
        ivPreview = view.findViewById(R.id.ge);
        shareList = view.findViewById(R.id.gc);
        shareList.setLayoutManager(new GridLayoutManager(getActivity(), 4, GridLayoutManager.VERTICAL, false));
        shareAdapter = new SharePhotoAdapter(view.getContext());
        // Dispatches on the item id rather than its position, so the same handler serves both
        // lists that onSlide swaps in.
        shareAdapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                SharePhotoBean item = shareAdapter.getItem(position);
                if (item == null) {
                    return;
                }

                // Each image item asks the host for a request code that shareImagePath maps back
                // to the same share: ids 2→0 (message only), 3→3, 4→1, 5→4 and 6→2. Video requests
                // map ids 1→0, 3→1 and 5→2 in shareVideoPath.
                switch (item.getId()) {
                    // If a video is already kept, only a message is shown. Otherwise the host is
                    // asked for one with code 0, which shareVideoPath also answers with just a
                    // message.
                    case 1:
                        if (videoSharePending) {
                            return;
                        }
                        if (!TextUtils.isEmpty(videoPath)) {
                            Toast.makeText(getActivity(), getContext().getResources().getString(R.string.cr), Toast.LENGTH_SHORT).show();
                            break;
                        } else if (shareListener != null) {
                            videoSharePending = true;
                            shareListener.onVideoShareRequested(0);
                        }
                        break;
                    // Same pattern for the image: a kept file gives only a message, and code 0
                    // gives a message once the file is made.
                    case 2:
                        if (imageSharePending) {
                            return;
                        }
                        if (!TextUtils.isEmpty(imagePath)) {
                            Toast.makeText(getActivity(), getContext().getResources().getString(R.string.ck), Toast.LENGTH_SHORT).show();
                            break;
                        } else if (shareListener != null) {
                            imageSharePending = true;
                            shareListener.onImageShareRequested(0);
                        }
                        break;
                    case 3:
                        // The target package is checked first, so no file is requested for an app
                        // that is not installed.
                        if (!BaseActivity.isPackageInstalled(getActivity(), "com.tencent.mm")) {
                            Toast.makeText(getActivity(), getApplicationContext().getResources().getString(R.string.d9), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 微信视频
                        if (isVideoMode) {
                            // In video mode the video is requested with code 1, which
                            // shareVideoPath answers with the same shareVideoToApp call made here.
                            if (videoSharePending) {
                                return;
                            }
                            if (!TextUtils.isEmpty(videoPath)) {
                                // The click is logged here because shareVideoToApp does no logging
                                // of its own, unlike the image share methods.
                                DatabaseInitializer.copyDatabase(getApplicationContext(), "save_share_click", "微信");
                                shareVideoToApp("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", videoPath);
                            } else if (shareListener != null) {
                                videoSharePending = true;
                                shareListener.onVideoShareRequested(1);
                            }
                            break;
                        }
                        // 微信照片
                        if (imageSharePending) {
                            // Image mode requests code 3, which shareImagePath turns into
                            // shareToWeChat.
                            return;
                        }
                        if (!TextUtils.isEmpty(imagePath)) {
                            shareToWeChat(imagePath);
                        } else if (shareListener != null) {
                            imageSharePending = true;
                            shareListener.onImageShareRequested(3);
                        }
                        break;
                    case 4:
                        // The image request uses code 1, which shareImagePath turns into
                        // shareToWeibo.
                        if (!BaseActivity.isPackageInstalled(getActivity(), "com.sina.weibo")) {
                            Toast.makeText(getActivity(), getApplicationContext().getResources().getString(R.string.d8), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 微博照片
                        if (imageSharePending) {
                            return;
                        }
                        if (!TextUtils.isEmpty(imagePath)) {
                            shareToWeibo(imagePath);
                        } else if (shareListener != null) {
                            imageSharePending = true;
                            shareListener.onImageShareRequested(1);
                        }
                        break;
                    case 5:
                        if (!BaseActivity.isPackageInstalled(getActivity(), "com.tencent.mobileqq")) {
                            Toast.makeText(getActivity(), getApplicationContext().getResources().getString(R.string.d7), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // QQ视频
                        if (isVideoMode) {
                            if (videoSharePending) {
                                return;
                            }
                            if (!TextUtils.isEmpty(videoPath)) {
                                DatabaseInitializer.copyDatabase(getApplicationContext(), "save_share_click", "QQ");
                                shareVideoToApp("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", videoPath);
                            } else if (shareListener != null) {
                                videoSharePending = true;
                                shareListener.onVideoShareRequested(2);
                            }
                            break;
                        }
                        // QQ照片
                        if (imageSharePending) {
                            return;
                        }
                        if (!TextUtils.isEmpty(imagePath)) {
                            shareToQQ(imagePath);
                        } else if (shareListener != null) {
                            imageSharePending = true;
                            shareListener.onImageShareRequested(4);
                        }
                        break;
                    case 6:
                        // 其他照片
                        if (imageSharePending) {
                            return;
                        }
                        if (!TextUtils.isEmpty(imagePath)) {
                            // Network is checked only once a file exists. When the file has to be
                            // made first, the same check runs in shareImagePath.
                            if (!checkNetwork()) {
                                return;
                            }
                            shareImageGeneric(imagePath);
                        } else if (shareListener != null) {
                            imageSharePending = true;
                            shareListener.onImageShareRequested(2);
                        }
                        break;
                }
            }
        };
        // Converts dp to pixels: 19 dp on the left and right and 11 dp above and below each item.
        int left = DensityUtil.dp2px(getActivity(), 19);
        int top = DensityUtil.dp2px(getActivity(), 11);
        shareList.addItemDecoration(new SpacingItemDecoration(left, top, left, top));
        shareList.setAdapter(shareAdapter);
    }

    /**
     * Listeners are attached here rather than in initViews; onViewCreated runs initViews first, so
     * the views already exist.
     */
    private void initShareData() {
        ivBack.setOnClickListener(this);
        ivHome.setOnClickListener(this);

        // Each entry is built from an id, an icon and a label. The id is what the click handler
        // switches on.
        normalShareItems = new ArrayList<>();
        normalShareItems.add(new SharePhotoBean(2, R.drawable.h7, getString(R.string.cj)));
        normalShareItems.add(new SharePhotoBean(3, R.drawable.h9, getString(R.string.co)));
        normalShareItems.add(new SharePhotoBean(4, R.drawable.h_, getString(R.string.cp)));
        normalShareItems.add(new SharePhotoBean(5, R.drawable.h6, getString(R.string.cn)));
        normalShareItems.add(new SharePhotoBean(6, R.drawable.h5, getString(R.string.cm)));

        extendedShareItems = new ArrayList<>();
        extendedShareItems.add(new SharePhotoBean(1, R.drawable.h8, getString(R.string.cq)));
        extendedShareItems.add(new SharePhotoBean(2, R.drawable.h7, getString(R.string.cj)));
        extendedShareItems.add(new SharePhotoBean(3, R.drawable.h9, getString(R.string.co)));
        extendedShareItems.add(new SharePhotoBean(4, R.drawable.h_, getString(R.string.cp)));
        extendedShareItems.add(new SharePhotoBean(5, R.drawable.h6, getString(R.string.cn)));
        extendedShareItems.add(new SharePhotoBean(6, R.drawable.h5, getString(R.string.cm)));
    }

    /**
     * Any positive offset, even 0.01, selects video mode and the extended list; 0 or less selects
     * image mode and the normal list. Needs the view, since shareAdapter is created in initViews.
     */
    public final void onSlide(float offset) {
        if (offset > 0) {
            isVideoMode = true;
            shareAdapter.setItems(extendedShareItems, true);
        } else {
            isVideoMode = false;
            shareAdapter.setItems(normalShareItems, true);
        }
    }

    public final void loadPreview(Bitmap bitmap) {
        // Uses the application instance as the Glide context, so the load is not tied to this
        // fragment's lifecycle.
        GlideApp.with(PixelStarApplication.instance)
                .load(bitmap)
                .transform(new PixelCornerTransformation(PixelStarApplication.instance))
                .into(ivPreview);
    }

    /**
     * Called by the host with the file it made for onImageShareRequested. Clearing the flag first
     * lets new taps through again. A path with no file (a failed export) is not kept, so the next
     * tap tries again. For a code not listed, the path is stored and nothing is shared.
     */
    public final void shareImagePath(String path, int shareChannel) {
        imageSharePending = false;
        if (!new File(path).isFile()) {
            return;
        }
        imagePath = path;
        switch (shareChannel) {
            case 0:
                // Code 0 only confirms with a message; the file stays kept for later taps.
                Toast.makeText(getActivity(), getString(R.string.cl), Toast.LENGTH_SHORT).show();
                return;
            case 3:
                shareToWeChat(imagePath);
                return;
            case 1:
                shareToWeibo(imagePath);
                return;
            case 4:
                shareToQQ(imagePath);
                break;
            case 2:
                if (!checkNetwork()) {
                    return;
                }
                shareImageGeneric(imagePath);
                return;
        }
    }

    /**
     * Called by the host with the file it made for onVideoShareRequested. A path with no file is
     * not kept, as in shareImagePath. For a code not listed, the path is stored and nothing is
     * shared.
     */
    public final void shareVideoPath(String path, int shareChannel) {
        // Cleared before the file check, so a failed export still lets the next tap request the
        // file again.
        videoSharePending = false;
        if (!new File(path).isFile()) {
            return;
        }
        videoPath = path;
        switch (shareChannel) {
            case 0:
                Toast.makeText(getActivity(), getString(R.string.cs), Toast.LENGTH_SHORT).show();
                return;
            case 1:
                shareVideoToApp("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", videoPath);
                return;
            case 2:
                shareVideoToApp("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", videoPath);
        }
    }

    @Override
    public void onClick(View view) {
        // Back is handed to the host; home starts MainActivity from the current activity.
        switch (view.getId()) {
            case R.id.a5:
                if (shareListener != null) {
                    shareListener.onBackClicked();
                    return;
                }
                break;
            case R.id.by:
                MainActivity.start(getActivity());
                break;
        }
    }

    /**
     * Shows a message and returns false when there is no network.
     */
    private boolean checkNetwork() {
        if (!PixelStarApplication.isNetworkAvailable()) {
            Toast.makeText(getActivity(), getContext().getResources().getString(R.string.br), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Each of the three app image shares sets the label and passes the click to
     * DatabaseInitializer.copyDatabase. It then shares the file through ShareAction with
     * compressStyle set to QUALITY and umShareListener as callback.
     */
    private void shareToQQ(String localImg) {
        shareChannelName = "QQ";
        DatabaseInitializer.copyDatabase(getApplicationContext(), "save_share_click", "QQ");
        ShareImage shareImage = new ShareImage(getActivity(), new File(localImg));
        shareImage.compressStyle = ShareImage.ImageQuality.QUALITY;
        new ShareAction(getActivity())
                .setPlatform(SharePlatform.QQ)
                .withMedia(shareImage)
                .setCallback(umShareListener)
                .share();
    }

    private void shareToWeibo(String localImg) {
        shareChannelName = "微博";
        DatabaseInitializer.copyDatabase(getApplicationContext(), "save_share_click", "微博");
        ShareImage shareImage = new ShareImage(getActivity(), new File(localImg));
        shareImage.compressStyle = ShareImage.ImageQuality.QUALITY;
        // Only this share sends text along with the image.
        new ShareAction(getActivity())
                .setPlatform(SharePlatform.SINA)
                .withMedia(shareImage)
                .withText(getActivity().getResources().getString(R.string.by))
                .setCallback(umShareListener)
                .share();
    }

    private void shareToWeChat(String localImg) {
        shareChannelName = "微信";
        DatabaseInitializer.copyDatabase(getApplicationContext(), "save_share_click", "微信");
        ShareImage shareImage = new ShareImage(getActivity(), new File(localImg));
        shareImage.compressStyle = ShareImage.ImageQuality.QUALITY;
        new ShareAction(getActivity())
                .setPlatform(SharePlatform.WEIXIN)
                .withMedia(shareImage)
                .setCallback(umShareListener)
                .share();
    }

    // Sends the video straight to the given app's activity, if that activity is installed
    private void shareVideoToApp(String packageName, String className, String videoPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (!resInfo.isEmpty()) {
            boolean findDesApp = false;
            for (ResolveInfo info : resInfo) {
                // Uses contains rather than equals, so any activity whose full name includes
                // className matches; the loop stops at the first match.
                if (info.activityInfo.packageName.equals(packageName) && info.activityInfo.name.contains(className)) {
                    findDesApp = true;
                    // The file goes as a FileProvider content URI with read permission, and the
                    // intent names the matched component, so only that activity receives it.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.garnelio.colorin.fileprovider", new File(videoPath)));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setPackage(info.activityInfo.packageName);
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    break;
                }
            }
            // With no match, or no activity at all, the method ends without any message to the
            // user.
            if (!findDesApp) {
                return;
            }
            startActivityForResult(intent, 5);
        }
    }

    private void shareImageGeneric(String shareImgPath) {
        shareChannelName = "其他";
        DatabaseInitializer.copyDatabase(getApplicationContext(), "save_share_click", "其他");
        // Sends one file as a one-element list with ACTION_SEND_MULTIPLE.
        Intent shareIntent = new Intent();
        ArrayList<Uri> imageUris = new ArrayList<>();
        // From Android N on, the image is passed as a FileProvider content URI. Older versions get
        // the plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(getActivity(), "com.garnelio.colorin.fileprovider", new File(shareImgPath));
            imageUris.add(uri);
        } else {
            imageUris.add(Uri.fromFile(new File(shareImgPath)));
        }
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        Intent chooser = Intent.createChooser(shareIntent, "Share img to");
        // Started from the activity with request code 1, so any result goes to the activity, not
        // to this fragment.
        getActivity().startActivityForResult(chooser, 1);
    }

    /**
     * Implemented by the host. Each request must be answered with shareImagePath or shareVideoPath
     * using the same code. Until then the pending flag stays set and taps of that kind are
     * ignored.
     */
    public interface ShareCallback {
        void onImageShareRequested(int shareChannel);

        void onVideoShareRequested(int shareChannel);

        void onBackClicked();
    }
}
