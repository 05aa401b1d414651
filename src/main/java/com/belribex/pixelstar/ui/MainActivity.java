/*
 * Runs the main tabbed screen. It hosts three tab fragments in one container and a category detail
 * fragment in a second container, loads the home template list and pay status from the network,
 * decides when to show an automatic pro intro screen and an update dialog, and opens templates in
 * the editor. A template is downloaded and hash-checked first when it is not already on disk.
 * onCreate builds the views, which also creates the home fragment, then requests a token and on
 * either outcome loads the list and pay status. onActivityResult sets needsRefresh and onResume
 * consumes it, together with preference tags, to reload the list after payment or binding.
 */
package com.belribex.pixelstar.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnelio.colorin.ArtSizeFragment;
import com.garnelio.colorin.BaseActivity;
import com.garnelio.colorin.BindingPrefs;
import com.garnelio.colorin.AppPrefs;
import com.garnelio.colorin.ColorImageLoader;
import com.garnelio.colorin.FadeAnimator;
import com.garnelio.colorin.FileCallback;
import com.garnelio.colorin.FileVerifier;
import com.garnelio.colorin.HttpCallback;
import com.garnelio.colorin.HttpClient;
import com.google.gson.Gson;
import com.garnelio.colorin.MyArtworkFragment;
import com.garnelio.colorin.NetworkHelper;
import com.garnelio.colorin.R;
import com.garnelio.colorin.ActionHandler;
import com.garnelio.colorin.TemplateApi;
import com.garnelio.colorin.TemplateCategoryFragment;
import com.garnelio.colorin.TemplateFragment;
import com.garnelio.colorin.TemplateStorage;
import com.google.gson.reflect.TypeToken;
import com.garnelio.colorin.UpdateDialog;
import com.garnelio.colorin.UsageLimiter;
import com.belribex.binding.BindingActivity;
import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.entity.ApiResult;
import com.belribex.pixelstar.entity.PayVerificationResult;
import com.belribex.pixelstar.entity.TemplateDataResult;
import com.belribex.pixelstar.entity.TemplateListResult;
import com.belribex.pixelstar.entity.UpdateAppResult;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements View.OnClickListener,
        NetworkHelper.NetworkListener, ActionHandler {

    /**
     * Set in onCreate and cleared in onDestroy, so other code reading it sees null once this
     * activity is destroyed.
     */
    public static MainActivity instance;

    private LinearLayout tabHome;
    private LinearLayout tabCategory;
    private LinearLayout tabMine;
    private ImageView tabHomeIcon;
    private ImageView tabCategoryIcon;
    private ImageView tabMineIcon;
    private TextView tabHomeText;
    private TextView tabCategoryText;
    private TextView tabMineText;
    private TextView titleText;
    private TemplateApi requestHelper;
    private FadeAnimator loadingHelper;
    /**
     * Parsed home data from the last successful list request, or null until one succeeds.
     * showCategory passes it to the detail page, and openTemplate searches it by template id.
     */
    private List<TemplateListResult> templateData;
    /**
     * Holds only the two null placeholder entries built in loadData. It is pushed to the home
     * fragment to reset it before each reload, so the home fragment gets placeholders while a
     * request is in flight.
     */
    private List<TemplateListResult> templateLists;
    /**
     * Starts at -1 so the first selectTab(0) from bindViews is not skipped by the same-tab check.
     */
    private int selectedTab = -1;
    /**
     * Index of the most recently started download. onDownloadSucceeded opens the editor only when
     * its own index still matches, so only the last tapped template is opened.
     */
    private int pendingIndex = -1;

    private boolean needsRefresh = false;
    /**
     * True once a list load has been triggered for the current connection. onNetworkChanged uses
     * it to reload only on the first transition from offline to online.
     */
    private boolean online = false;
    /**
     * Force-update value from the last update response. While it is "1", the update dialog cannot
     * be cancelled and onResume skips its intro and binding block.
     */
    private String forceUpdateFlag;
    /**
     * Set at the start of checkAppUpdate, before the request returns, so checkAppUpdateOnce starts
     * at most one check even if that check fails.
     */
    private boolean updateRequested = false;

    /**
     * Shared by every offline hint scheduled in isReady. onDestroy cancels it so pending hide
     * tasks are discarded.
     */
    Timer timer = new Timer();
    private TemplateFragment homeFragment;
    private MyArtworkFragment editFragment;
    private ArtSizeFragment categoryFragment;
    private TemplateCategoryFragment detailFragment;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing instance is brought forward and gets
        // onNewIntent instead of a second copy being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.a3);
        instance = this;
        // Must run before loadData: setupViews creates the home fragment through bindViews and
        // builds loadingHelper, and loadData uses both, isReady calling loadingHelper.show() when
        // offline.
        setupViews();
        loadData();
        checkStartup();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only closes an existing detail page, because closeCategory on a null detail fragment
        // would create and add one just to hide it.
        if (detailFragment != null) {
            closeCategory();
        }
        // selectTab returns early when the home tab is already selected, so returning from
        // elsewhere does not rebuild the tab state.
        selectTab(0);
        if (homeFragment != null) homeFragment.refresh();
    }

    private boolean introShown = false;
    private boolean introDismissed = false;
    private boolean updateDialogShown = false;

    @Override
    protected void onResume() {
        super.onResume();

        // introShown makes this block run until it succeeds once. A "1" force-update flag keeps it
        // from running at all.
        if (!introShown && !"1".equals(forceUpdateFlag)) {
            // An unpaid user whom the usage limiter flags, outside the in-check-time state,
            // returns here, which also skips both refresh blocks below for this resume.
            if ("0".equals(PixelStarApplication.isPayed)
                    && UsageLimiter.checkAndRecord(this, false)) {
                if (!"1".equals(AppPrefs.getInstance(PixelStarApplication.instance).getInCheckTime())) {
                    return;
                }
            }
            // When an update is pending, binding waits until the update dialog has been dismissed;
            // until then introShown stays false and this block is retried on the next resume.
            if (AppPrefs.getInstance(PixelStarApplication.instance).isAppNeedUpdate() && updateDialogShown) {
                introShown = true;
                BindingPrefs.bindIfNeeded(this);
            } else if (!AppPrefs.getInstance(PixelStarApplication.instance).isAppNeedUpdate()) {
                introShown = true;
                BindingPrefs.bindIfNeeded(this);
            }
        }

        // Runs after a payment or binding result sets needsRefresh or the binding-success tag. The
        // tag is reset first so the reload happens once. loadTemplateList runs before
        // loadPayStatus because it creates requestHelper, which loadPayStatus uses without a null
        // check.
        if (needsRefresh || AppPrefs.getInstance(this).getBindingSuccessTag() == 1) {
            AppPrefs.getInstance(this).setBindingSuccessTag(0);
            if (homeFragment != null) {
                homeFragment.setTemplates(templateLists);
                homeFragment.hideFloatingButton();
            }
            loadTemplateList();
            if (detailFragment != null) {
                detailFragment.onPageHide();
            }
            needsRefresh = false;
            loadPayStatus();
        }

        // Same reload as above, driven by a separate preference flag. That flag is cleared only
        // when editFragment exists, so without it the block runs again on each resume until the
        // flag is cleared.
        if (AppPrefs.getInstance(this).getAppBindingSuccess() == 1) {
            if (editFragment != null) {
                editFragment.refreshVipBanner();
                AppPrefs.getInstance(this).setAppBindingSuccess(0);
            }
            if (homeFragment != null) {
                homeFragment.setTemplates(templateLists);
                homeFragment.hideFloatingButton();
            }
            loadTemplateList();
            if (detailFragment != null) {
                detailFragment.onPageHide();
            }
            needsRefresh = false;
            loadPayStatus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        NetworkHelper.unregister(this);
        // Cancelling the timer discards any pending offline-hint tasks, so none runs after
        // destruction.
        timer.cancel();
    }

    @Override
    protected void setupViews() {
        bindViews();
        titleText = findViewById(R.id.il);
        // The loading hint animates the title view, and isReady depends on this object existing.
        loadingHelper = new FadeAnimator(titleText);
    }

    @Override
    protected void loadData() {
        // two placeholder entries shown before the template list is loaded
        templateLists = new ArrayList<>();
        // Two null entries act as loading placeholders in the home list until real data arrives.
        templateLists.add(null);
        templateLists.add(null);
        if (homeFragment != null) {
            homeFragment.setTemplates(templateLists);
        }
        // Starts true only if the network is up, so an offline start relies on
        // the network callback to load the list.
        online = PixelStarApplication.isNetworkAvailable();
        NetworkHelper.register(this);
        // When offline, isReady shows a 1500 ms loading hint and the token request is
        // skipped entirely.
        if (isReady()) {
            showLoading(true);
            if (requestHelper == null) {
                requestHelper = new TemplateApi(this);
            }
            // Both outcomes of the token request load the list and pay status. The pro intro check
            // runs only after a success.
            BindingPrefs.requestToken(this, new BindingPrefs.TokenCallback() {
                @Override
                public void onSuccess() {
                    reloadData();
                    // When an app update is pending, the intro decision is left to the update
                    // dialog's dismiss handler in checkAppUpdate.
                    if (!AppPrefs.getInstance(PixelStarApplication.instance).isAppNeedUpdate()) {
                        if ("0".equals(PixelStarApplication.isPayed)) {
                            // The 300 ms delay runs the usage check on the main thread shortly
                            // after the token arrives. introDismissed is set whenever the check
                            // passes, even if the in-check-time state blocks the launch, and that
                            // stops the update-dialog path from showing the intro again.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (UsageLimiter.checkAndRecord(MainActivity.this, true)) {
                                        introDismissed = true;
                                        if (!"1".equals(AppPrefs.getInstance(PixelStarApplication.instance).getInCheckTime())) {
                                            // Request code 2 pairs with the 258 result handled in
                                            // onActivityResult.
                                            ProIntroActivity.startForResult(MainActivity.this,
                                                    2, "", "从首页自动弹出", "");
                                        }
                                    }
                                }
                            }, 300);
                        } else {
                            // Paid users still record usage through the limiter but never get the
                            // intro.
                            UsageLimiter.checkAndRecord(MainActivity.this, true);
                        }
                    }
                }

                @Override
                public void onFailure() {
                    reloadData();
                }
            });
        }
    }

    private void reloadData() {
        loadTemplateList();
        loadPayStatus();
    }

    private void loadTemplateList() {
        // Lazily creating the API helper here lets loadPayStatus rely on it whenever it is called
        // after this method.
        if (requestHelper == null) {
            requestHelper = new TemplateApi(this);
        }
        requestHelper.getMultiHome(new HttpCallback() {
            @Override
            public void onSuccess(Object response) {
                String body = (String) response;
                // The response can arrive after the activity is gone, so the UI is not touched
                // once it is destroyed.
                if (destroyed) return;
                hideLoading();
                ApiResult<List<TemplateListResult>> result;
                try {
                    Type type = new TypeToken<ApiResult<List<TemplateListResult>>>() {
                    }.getType();
                    result = new Gson().fromJson(body, type);
                } catch (Exception e) {
                    // A body that cannot be parsed keeps the previous templateData and home list.
                    return;
                }
                // A null result or null data also keeps the existing list unchanged.
                if (result == null || result.getData() == null) return;
                templateData = result.getData();
                if (homeFragment != null) {
                    homeFragment.setTemplates(templateData);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (destroyed) return;
                hideLoading();
            }
        });
    }

    private void bindViews() {
        tabHome = findViewById(R.id.e6);
        tabCategory = findViewById(R.id.e7);
        tabMine = findViewById(R.id.e2);
        tabHomeIcon = findViewById(R.id.dc);
        tabCategoryIcon = findViewById(R.id.dh);
        tabMineIcon = findViewById(R.id.d4);
        tabHomeText = findViewById(R.id.ih);
        tabCategoryText = findViewById(R.id.ii);
        tabMineText = findViewById(R.id.ib);

        // Each tab icon loads its normal drawable with a fallback drawable on error.
        ColorImageLoader.getInstance().load(this, R.drawable.hy).error(this, R.drawable.hz).into(tabHomeIcon);
        ColorImageLoader.getInstance().load(this, R.drawable.hu).error(this, R.drawable.hv).into(tabCategoryIcon);
        ColorImageLoader.getInstance().load(this, R.drawable.hw).error(this, R.drawable.hx).into(tabMineIcon);

        tabHome.setOnClickListener(this);
        tabCategory.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        // Selecting tab 0 here creates and shows the home fragment during setupViews, which is why
        // homeFragment already exists when loadData runs.
        selectTab(0);
    }

    private void selectTab(int index) {
        // Re-selecting the current tab does nothing, so fragments are not re-shown or re-animated.
        if (selectedTab == index) {
            return;
        }
        selectedTab = index;

        // Every tab is first reset to unselected and hidden, then only the chosen one is
        // highlighted and shown. An index outside 0 to 2 leaves all three hidden.
        tabHomeIcon.setSelected(false);
        tabCategoryIcon.setSelected(false);
        tabMineIcon.setSelected(false);
        tabHomeText.setTextColor(getResources().getColor(R.color.ax));
        tabCategoryText.setTextColor(getResources().getColor(R.color.ax));
        tabMineText.setTextColor(getResources().getColor(R.color.ax));

        showHomeFragment(false);
        showEditFragment(false);
        showCategoryFragment(false);

        switch (index) {
            case 0:
                tabHomeIcon.setSelected(true);
                tabHomeText.setTextColor(getResources().getColor(R.color.ay));
                showHomeFragment(true);
                break;
            case 1:
                tabCategoryIcon.setSelected(true);
                tabCategoryText.setTextColor(getResources().getColor(R.color.ay));
                // Tab index 1 shows the MyArtworkFragment, and tab index 2 below shows the
                // ArtSizeFragment.
                showEditFragment(true);
                break;
            case 2:
                tabMineIcon.setSelected(true);
                tabMineText.setTextColor(getResources().getColor(R.color.ay));
                showCategoryFragment(true);
                break;
            default:
                break;
        }
    }

    private void checkStartup() {
        if (AppPrefs.getInstance(PixelStarApplication.instance).isAppNeedUpdate()) {
            checkAppUpdate();
        }
    }

    @Override
    public boolean isReady() {
        // When offline, this shows the hint on the title, schedules it to hide after 1500 ms on
        // the UI thread, and returns false so the caller skips its network work.
        if (!PixelStarApplication.isNetworkAvailable()) {
            loadingHelper.show();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingHelper.hide();
                        }
                    });
                }
            };
            timer.schedule(timerTask, 1500L);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The e2 view maps to tab 2, e6 to tab 0 and e7 to tab 1. Any other id is ignored.
        if (id != R.id.e2) {
            switch (id) {
                case R.id.e6:
                    selectTab(0);
                    break;
                case R.id.e7:
                    selectTab(1);
                    break;
                default:
                    break;
            }
        } else {
            selectTab(2);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible detail page and only otherwise falls through to the default
        // behaviour.
        if (detailFragment != null && isFragmentShowing(detailFragment)) {
            closeCategory();
        } else {
            super.onBackPressed();
        }
    }

    private void initHomeFragment(boolean show) {
        String tag = TemplateFragment.class.getName();
        // A fragment found by tag, for example one restored by the framework, is reused instead of
        // adding a duplicate, and in that case it is not added again.
        homeFragment = (TemplateFragment) findFragmentByTag(tag);
        if (homeFragment == null) {
            homeFragment = TemplateFragment.newInstance();
            // The three tab fragments share container e1. Each show call that finds the fragment
            // null creates and adds it with the requested visibility.
            addFragment(homeFragment, R.id.e1, R.anim.s, 0, tag, show);
        }
    }

    private void showHomeFragment(boolean show) {
        if (homeFragment == null) {
            initHomeFragment(show);
        } else {
            switchFragment(homeFragment, R.anim.s, 0, show);
        }
    }

    private void initEditFragment(boolean show) {
        String tag = MyArtworkFragment.class.getName();
        editFragment = (MyArtworkFragment) findFragmentByTag(tag);
        if (editFragment == null) {
            editFragment = MyArtworkFragment.newInstance();
            addFragment(editFragment, R.id.e1, R.anim.s, 0, tag, show);
        }
        // The listener is set on both new and reused fragments, so a restored fragment still
        // reports back to this activity.
        editFragment.listener = new MyArtworkFragment.ArtworkListener() {
            @Override
            public void onTemplateDeleted() {
                refreshFragments();
            }

            @Override
            public void onVipChanged() {
                if (homeFragment != null) {
                    homeFragment.setTemplates(templateLists);
                    homeFragment.hideFloatingButton();
                }
                loadTemplateList();
                if (detailFragment != null) {
                    detailFragment.onPageHide();
                }
                needsRefresh = false;
                loadPayStatus();
            }
        };
    }

    private void showEditFragment(boolean show) {
        if (editFragment == null) {
            initEditFragment(show);
        } else {
            switchFragment(editFragment, R.anim.s, 0, show);
        }
    }

    private void initCategoryFragment(boolean show) {
        String tag = ArtSizeFragment.class.getName();
        categoryFragment = (ArtSizeFragment) findFragmentByTag(tag);
        if (categoryFragment == null) {
            categoryFragment = ArtSizeFragment.newInstance();
            addFragment(categoryFragment, R.id.e1, R.anim.s, 0, tag, show);
        }
    }

    private void showCategoryFragment(boolean show) {
        if (categoryFragment == null) {
            initCategoryFragment(show);
        } else {
            switchFragment(categoryFragment, R.anim.s, 0, show);
        }
    }

    private void initDetailFragment(boolean show) {
        String tag = TemplateCategoryFragment.class.getName();
        detailFragment = (TemplateCategoryFragment) findFragmentByTag(tag);
        if (detailFragment == null) {
            detailFragment = TemplateCategoryFragment.newInstance();
            // The detail page lives in its own container, e.ei, with separate enter and exit
            // animations, so it layers over the tab content rather than replacing a tab.
            addFragment(detailFragment, R.id.ei, R.anim.a1, R.anim.ab, tag, show);
        }
    }

    private void showDetail(boolean show, List<TemplateListResult> dataList, String categoryId) {
        if (detailFragment == null) {
            initDetailFragment(show);
        } else {
            switchFragment(detailFragment, R.anim.a1, R.anim.ab, show);
        }
        // Data is pushed only when showing. Closing leaves the detail page's last data in place.
        if (show) {
            detailFragment.setTemplates(dataList, categoryId);
        }
    }

    private void refreshFragments() {
        if (homeFragment != null) {
            homeFragment.refresh();
        }
        if (detailFragment != null) {
            detailFragment.refreshAllCategories();
        }
    }

    private void loadPayStatus() {
        // Relies on requestHelper having been created earlier, by loadData or loadTemplateList.
        requestHelper.getPayVerification(new HttpCallback() {
            @Override
            public void onSuccess(Object response) {
                String body = (String) response;
                PayVerificationResult result = new Gson().fromJson(body, PayVerificationResult.class);
                if (result == null) return;
                PayVerificationResult.PayBean bean = result.getData();
                if (bean == null) return;

                // Both pay flags are global and are read elsewhere as strings, for example "0" for
                // unpaid in onResume.
                PixelStarApplication.isPayed = bean.getIsPayed();
                PixelStarApplication.isPayedAll = bean.getIsPayedAll();

                // Once payment is confirmed, an open pro intro screen is finished.
                if ("1".equals(bean.getIsPayed()) && ProIntroActivity.instance != null) {
                    ProIntroActivity.instance.finish();
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    @Override
    public void showCategory(String categoryId) {
        showDetail(true, templateData, categoryId);
    }

    @Override
    public void closeCategory() {
        showDetail(false, templateData, "");
    }

    @Override
    public boolean openTemplate(int index, String uniqueId, String savedPath, String spacer) {
        // Returns true only when an editor is launched. false covers invalid ids, missing data,
        // and a download that is running or just started.
        if (uniqueId == null || uniqueId.isEmpty()) {
            return false;
        }
        // For an id such as "create_32", the part after the first underscore parses to 32, and a
        // blank canvas of that count is opened. "create_abc" fails to parse and stays 0, and
        // "create_300" exceeds 250, so both return false.
        if (uniqueId.startsWith("create_")) {
            int count = 0;
            try {
                count = Integer.parseInt(uniqueId.split("_")[1]);
            } catch (Exception e) {
            }
            if (count <= 0 || count > 250) {
                return false;
            }
            ArtActivity.startNewCanvas(this, count);
            return true;
        }
        // An existing saved file takes priority over the template list, so a saved artwork opens
        // even before the list has loaded.
        if (!TextUtils.isEmpty(savedPath)) {
            File file = new File(savedPath);
            if (file.exists()) {
                ArtActivity.startTemplateEdit(this, uniqueId, savedPath, spacer);
                return true;
            }
        }
        if (templateData == null) {
            return false;
        }
        TemplateDataResult resource = null;
        // Scans every category without breaking out of the loops, so if the same id appears more
        // than once the last match wins.
        Iterator<TemplateListResult> categoryIterator = templateData.iterator();
        while (categoryIterator.hasNext()) {
            Iterator<TemplateDataResult> resourceIterator = categoryIterator.next().getTemplateList().iterator();
            while (resourceIterator.hasNext()) {
                TemplateDataResult resourceItem = resourceIterator.next();
                if (uniqueId.equals(resourceItem.getTemplateId())) {
                    resource = resourceItem;
                }
            }
        }
        if (resource == null) {
            return false;
        }
        String downloadUrl = resource.getUrl();
        String md5 = resource.getMd5();
        // The local path is the template directory plus the file name taken from the download URL,
        // the same place downloadTemplate writes to.
        String localPath = TemplateStorage.getTemplateDir() + "/"
                + TemplateStorage.getFileNameFromUrl(downloadUrl);
        // A file already on disk that matches the expected MD5 counts as downloaded even if this
        // entry was never marked.
        if (FileVerifier.verifyFile(localPath, md5)) {
            resource.setAlreadyDown(true);
        }
        // A second tap during a download only shows the loading hint and does not start another
        // download.
        if (resource.isDownloading()) {
            showLoading(true);
            return false;
        }
        if (!resource.isAlreadyDown()) {
            showLoading(true);
            resource.setDownloading(true);
            downloadTemplate(index, resource);
            return false;
        }
        ArtActivity.startTemplateEdit(this, resource.getTemplateId(), localPath, spacer);
        return true;
    }

    /**
     * Records the index as the pending one, then downloads into the template directory. The result
     * is accepted only when the saved file's hash matches the entry's MD5; otherwise it is treated
     * as a failure.
     */
    private void downloadTemplate(int index, TemplateDataResult resource) {
        pendingIndex = index;
        HttpClient.get().url(resource.getUrl()).build().execute(
                new FileCallback(TemplateStorage.getTemplateDir(),
                        TemplateStorage.getFileNameFromUrl(resource.getUrl())) {
                    @Override
                    public void onSuccess(Object response) {
                        File file = (File) response;
                        // If the activity is destroyed, the callback returns without clearing the
                        // downloading flag on the entry.
                        if (destroyed) {
                            return;
                        }
                        if (file == null) {
                            onDownloadFailed(resource);
                        } else {
                            String expectedMd5 = resource.getMd5();
                            boolean verified = FileVerifier.verifyFileHash(file, expectedMd5);
                            if (verified) {
                                onDownloadSucceeded(index, resource);
                            } else {
                                onDownloadFailed(resource);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (destroyed) {
                            return;
                        }
                        onDownloadFailed(resource);
                    }
                });
    }

    private void onDownloadFailed(TemplateDataResult resource) {
        hideLoading();
        // Clearing the flag lets the next tap on this template retry the download.
        resource.setDownloading(false);
    }

    private void onDownloadSucceeded(int index, TemplateDataResult resource) {
        hideLoading();
        resource.setDownloading(false);
        resource.setAlreadyDown(true);
        // When template 3 is tapped and then template 5 before 3 finishes, pendingIndex is 5.
        // Template 3 is only marked as downloaded, and only template 5 opens in the editor.
        if (index == pendingIndex) {
            String savedPath = TemplateStorage.getTemplateDir() + "/"
                    + TemplateStorage.getFileNameFromUrl(resource.getUrl());
            ArtActivity.startTemplateEdit(this, resource.getTemplateId(), savedPath,
                    resource.getIsSpacer());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each payment screen is matched by a request code and result code pair: 1 with 257, 2
        // with 258 and 3 with 259. A "true" pixelPayTag sets needsRefresh, which the following
        // onResume consumes.
        if (requestCode == 1 && resultCode == 257 && data != null) {
            String pixelPayTag = data.getStringExtra("pixelPayTag");
            data.getStringExtra("bindingSuccessTag");
            if ("true".equals(pixelPayTag)) {
                needsRefresh = true;
            }
        }
        if (requestCode == 2 && resultCode == 258 && data != null) {
            String pixelPayTag = data.getStringExtra("pixelPayTag");
            if ("true".equals(pixelPayTag)) {
                needsRefresh = true;
            }
        }
        if (requestCode == 3 && resultCode == 259 && data != null) {
            String pixelPayTag = data.getStringExtra("pixelPayTag");
            if ("true".equals(pixelPayTag)) {
                needsRefresh = true;
                // Only the request 3 path also triggers a one-time binding.
                BindingPrefs.bindOnce(this);
            }
        }
        // Binding results are accepted for any result code as long as the success extra is "true".
        if (requestCode == BindingActivity.requestCode && data != null) {
            String bindingSuccessTag = data.getStringExtra(BindingActivity.bindingSucKey);
            if ("true".equals(bindingSuccessTag)) {
                needsRefresh = true;
            }
        }
        // Request 4 with result 260 refreshes home and the detail categories without reloading
        // from the network.
        if (requestCode == 4 && resultCode == 260) {
            refreshFragments();
        }
    }

    @Override
    public void onNetworkChanged(boolean wifi, boolean mobile) {
        // online doubles as "a list load has been triggered for the current connection": the first
        // connection after an offline state reloads the list once.
        if (!online && (wifi || mobile)) {
            online = true;
            if (homeFragment != null) {
                homeFragment.setTemplates(templateLists);
            }
            loadTemplateList();
            if (detailFragment != null) {
                detailFragment.onPageShow();
            }
        }
        // Losing both wifi and mobile re-arms the flag, so the next reconnect reloads again.
        if (online && !wifi && !mobile) {
            online = false;
        }
    }

    public void checkAppUpdateOnce() {
        // Repeated calls are ignored once a check has started, whatever its outcome.
        if (updateRequested) {
            return;
        }
        checkAppUpdate();
    }

    private void checkAppUpdate() {
        updateRequested = true;
        if (requestHelper == null) {
            requestHelper = new TemplateApi(this);
        }
        requestHelper.checkUpdate(new HttpCallback() {
            @Override
            public void onSuccess(Object response) {
                String body = (String) response;
                ApiResult<UpdateAppResult> result = null;
                try {
                    result = new Gson().fromJson(body,
                            new TypeToken<ApiResult<UpdateAppResult>>() {
                            }.getType());
                } catch (Exception e) {
                    result = null;
                }
                // The parsed result is stored globally before validation, so a failed parse clears
                // any earlier stored result.
                AppPrefs.updateResult = result;
                // The dialog appears only for code "1" with data present and a non-empty
                // force-update value.
                if (result == null || !"1".equals(result.getCode()) || result.getData() == null) {
                    return;
                }
                forceUpdateFlag = result.getData().getForceUpdate();
                if (forceUpdateFlag == null || "".equals(forceUpdateFlag)) {
                    return;
                }
                UpdateDialog dialog = new UpdateDialog(MainActivity.this);
                if ("1".equals(forceUpdateFlag)) {
                    // With force update "1", the dialog cannot be cancelled and its dismiss
                    // handler does nothing further.
                    dialog.setCancelable(false);
                }
                dialog.dismissListener = new UpdateDialog.DismissListener() {
                    @Override
                    public void onDismiss() {
                        // Marking the dialog as shown lets the onResume block proceed to binding.
                        // onResume is then called directly so that this happens now instead of on
                        // the next real resume.
                        updateDialogShown = true;
                        if (!"1".equals(forceUpdateFlag)) {
                            onResume();
                            if ("0".equals(PixelStarApplication.isPayed)) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // introDismissed stops a second automatic intro if the
                                        // token path in loadData already showed it.
                                        if (UsageLimiter.checkAndRecord(MainActivity.this, true) && !introDismissed) {
                                            if (!"1".equals(AppPrefs.getInstance(PixelStarApplication.instance).getInCheckTime())) {
                                                ProIntroActivity.startForResult(MainActivity.this,
                                                        2, "", "从首页自动弹出", "");
                                            }
                                        }
                                    }
                                }, 300);
                            } else {
                                UsageLimiter.checkAndRecord(MainActivity.this, true);
                            }
                        }
                    }
                };
                // Any exception from show is ignored, and no dialog appears in that case.
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }
}
