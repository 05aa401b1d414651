/*
 * Runs a pixel-art editor that either colors a numbered template (editType 1) or draws on a blank
 * square grid (editType 2), chosen from the launching intent. On create it reads the extras, wires
 * callbacks between the pixel view, the color panel and the share panel, then builds the pixel
 * grid on a worker thread and applies it on the UI thread. Three paid tools, function ids 2, 3 and
 * 4, pass when unlocked in the fetched function list or when an AppPrefs use counter (Lc, Bc, Fc)
 * remains; otherwise a toast or purchase dialog appears. Saving writes palette, pixels, drawn
 * points, progress and a PNG thumbnail through TemplateStorage, and exporting writes a JPEG or an
 * MP4 and passes its path to the share panel.
 */
package com.belribex.pixelstar.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.garnelio.colorin.AppPrefs;
import com.garnelio.colorin.BaseActivity;
import com.garnelio.colorin.BindingPrefs;
import com.garnelio.colorin.ColorEditFragment;
import com.garnelio.colorin.ColorImageLoader;
import com.garnelio.colorin.ConfigProvider;
import com.garnelio.colorin.DatabaseInitializer;
import com.garnelio.colorin.HttpCallback;
import com.garnelio.colorin.ItemReader;
import com.google.gson.Gson;
import com.garnelio.colorin.MediaScanner;
import com.garnelio.colorin.PathUtil;
import com.garnelio.colorin.ProEditionFragment;
import com.garnelio.colorin.R;
import com.garnelio.colorin.ResStatReporter;
import com.garnelio.colorin.ShareFragment;
import com.garnelio.colorin.SlideAnimator;
import com.garnelio.colorin.StatisticsStore;
import com.garnelio.colorin.TemplateApi;
import com.garnelio.colorin.TemplateStorage;
import com.garnelio.colorin.IconTipDialog;
import com.garnelio.colorin.VideoEncoder;
import com.umeng.socialize.UMShareAPI;
import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.entity.ColorListBean;
import com.belribex.pixelstar.entity.FunctionResult;
import com.belribex.pixelstar.entity.PixelBean;
import com.belribex.pixelstar.entity.ResStatBean;
import com.belribex.pixelstar.entity.TemplateProgressBean;
import com.belribex.pixelstar.widget.BoomAnimationView;
import com.belribex.pixelstar.widget.PixelView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class ArtActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key for every TemplateStorage read and write; a blank canvas that has none gets one
     * generated in saveProgress.
     */
    private String templateId;
    private String templateFilePath;
    /**
     * Passed through untouched into the saved progress bean.
     */
    private String isSpacer;
    /**
     * 1 colors a template, 2 draws on a blank canvas; readIntentExtras can force 2 from the id.
     */
    private int editType;
    /**
     * Side length of the blank grid in cells; defaults to 30 when the extra is absent.
     */
    private int canvasSize;
    /**
     * Completion fraction reported by the pixel view, where 1 means finished; it picks the stats
     * event, scales the video length and is handed to the share panel.
     */
    private float progress;
    /**
     * Set when the panel recolors a number, so leaving saves even if no pixel was drawn.
     */
    private boolean hasEdits = false;
    private Handler mainHandler = new Handler();

    /**
     * Points at the live activity from onCreate until onDestroy, and is null otherwise.
     */
    public static ArtActivity instance;

    private PixelView pixelView;
    private BoomAnimationView boomView;
    private ConstraintLayout canvasContainer;
    private ImageView confirmButton;
    private ImageView exportButton;
    private ImageView undoButton;
    private ImageView redoButton;
    private ConstraintLayout tipLayout;
    private SlideAnimator toggleHelper;
    private ColorEditFragment colorPanel;
    private ShareFragment exportPanel;
    private ProEditionFragment productDialog;
    private IconTipDialog tipDialog;

    private TemplateApi functionLoader;
    /**
     * Number last picked in the color panel, or -1 while the flood or boom tool is active.
     */
    private int selectedColorNum;
    /**
     * The three unlock flags start false and change only when the function list loads with
     * matching ids whose isUnlock is "1".
     */
    private boolean isFunction2Unlocked;
    private boolean isFunction3Unlocked;
    private boolean isFunction4Unlocked;
    private VideoEncoder videoRecorder = new VideoEncoder();
    /**
     * Null or empty means no product id can be found, so the paid-tool checks show a toast instead
     * of the purchase dialog.
     */
    private List<FunctionResult.FunctionBena> functionBeans;

    /**
     * Palette shown in the color panel; replaced by whatever the loader delivers and written out
     * by saveProgress.
     */
    private List<ColorListBean> colorList = new ArrayList<>();
    /**
     * colorValues and seenColors grow together while a template is decoded: the set answers
     * whether a color was met, and the list's order gives its number as index plus one.
     */
    private List<Integer> colorValues = new ArrayList<>();
    private HashSet<Integer> seenColors = new LinkedHashSet<>();

    /**
     * frameBitmap and videoCanvas back the video frames; exportBitmap and compositeCanvas back the
     * 1028-pixel export and are created once, then reused.
     */
    private Bitmap frameBitmap;
    private Bitmap exportBitmap;
    private Bitmap pixelLayerBitmap;
    private Canvas videoCanvas;
    private Canvas compositeCanvas;
    private RectF canvasRect = new RectF();
    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Given the CLEAR transfer mode in loadData, so drawing it wipes a canvas to transparent.
     */
    private Paint clearPaint = new Paint();
    /**
     * Every video frame is scaled into this 640 by 640 rectangle.
     */
    private RectF videoRect = new RectF();

    /**
     * Opens the editor in template mode with request code 4; the id, file path and isSpacer are
     * read back in readIntentExtras.
     */
    public static void startTemplateEdit(Activity activity, String templateId, String filePath, String isSpacer) {
        Intent intent = new Intent(activity, ArtActivity.class);
        intent.putExtra("editType", 1);
        intent.putExtra("templateId", templateId);
        intent.putExtra("templateFilePath", filePath);
        intent.putExtra("isSpacer", isSpacer);
        activity.startActivityForResult(intent, 4);
        activity.overridePendingTransition(R.anim.a_, R.anim.aa);
    }

    /**
     * Opens the editor on an empty grid of canvasSize cells per side, also with request code 4.
     */
    public static void startNewCanvas(Activity activity, int canvasSize) {
        Intent intent = new Intent(activity, ArtActivity.class);
        intent.putExtra("editType", 2);
        intent.putExtra("canvasSize", canvasSize);
        activity.startActivityForResult(intent, 4);
        activity.overridePendingTransition(R.anim.a_, R.anim.aa);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: setupViews reads editType to decide on undo and redo, and loadData
        // needs the views it finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1);
        instance = this;
        readIntentExtras();
        setupViews();
        loadData();
    }

    private void readIntentExtras() {
        templateId = getIntent().getStringExtra("templateId");
        editType = getIntent().getIntExtra("editType", 1);
        templateFilePath = getIntent().getStringExtra("templateFilePath");
        canvasSize = getIntent().getIntExtra("canvasSize", 30);
        isSpacer = getIntent().getStringExtra("isSpacer");
        // Ids built by saveProgress look like "create_<size>_<time>", so reopening a saved blank
        // canvas switches to editType 2 and takes the size from the second part; "create_40_7"
        // gives canvasSize 40. A part that is missing or not a number leaves canvasSize as read
        // from the extra.
        if (templateId != null && templateId.startsWith("create_")) {
            editType = 2;
            try {
                String[] parts = templateId.split("_");
                canvasSize = Integer.parseInt(parts[1]);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static reference so it does not outlive the activity.
        instance = null;
    }

    @Override
    protected final void setupViews() {
        pixelView = findViewById(R.id.jb);
        boomView = findViewById(R.id.j2);
        canvasContainer = findViewById(R.id.el);
        confirmButton = findViewById(R.id.aa);
        exportButton = findViewById(R.id.af);
        undoButton = findViewById(R.id.db);
        redoButton = findViewById(R.id.dj);
        tipLayout = findViewById(R.id.aq);
        confirmButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        // Undo and redo are shown and wired only for blank canvases; in template mode their clicks
        // never reach onClick.
        if (editType == 2) {
            ColorImageLoader.getInstance().load(this, R.drawable.fc)
                    .placeholder(this, R.drawable.fd)
                    .into(undoButton);
            ColorImageLoader.getInstance().load(this, R.drawable.fe)
                    .placeholder(this, R.drawable.ff)
                    .into(redoButton);
            undoButton.setVisibility(View.VISIBLE);
            redoButton.setVisibility(View.VISIBLE);
            undoButton.setOnClickListener(this);
            redoButton.setOnClickListener(this);
        }
        toggleHelper = new SlideAnimator(canvasContainer);

        // Touch results from the pixel view reach the panels and the paid-tool checks through this
        // callback.
        pixelView.setOnHitCallback(new PixelView.OnHitCallback() {
            @Override
            public void onScaleChanged(float scale, float aspectRatio) {
                // Zooming to or past aspectRatio hides the container, and zooming out below it
                // shows it again. The visible flag keeps the animation from repeating.
                if (scale >= aspectRatio) {
                    if (toggleHelper != null && toggleHelper.visible) {
                        toggleHelper.hide();
                    }
                } else {
                    if (toggleHelper != null && !toggleHelper.visible) {
                        toggleHelper.show();
                    }
                }
            }

            @Override
            public void onPixelFilled(MotionEvent event, float scale, int color) {
                // Both sizes grow with scale. Example: scale 1.5 gives 12 and 72.
                boomView.explode(event.getX(), event.getY(),
                        (int) (8.0F * scale),
                        (int) (48.0F * scale),
                        color);
            }

            @Override
            public void onEditStart() {
                if (colorPanel != null) {
                    colorPanel.openCurtain();
                }
            }

            @Override
            public boolean canEdit() {
                // While function 4 is unlocked, edits are free. Otherwise each edit uses one
                // stored Fc use, and with none left the edit is refused. The user then sees a
                // toast if the function list is empty or there is no network, and the purchase
                // dialog otherwise.
                if (isFunction4Unlocked) {
                    colorPanel.updateFcCount(isFunction4Unlocked);
                    return true;
                }

                // 还有剩余次数时消耗一次
                AppPrefs.getInstance(ArtActivity.this);
                // getInstance is called before the static accessors and its result is not kept. A
                // remaining count is lowered by one before the edit is allowed.
                if (AppPrefs.getFcValue() > 0) {
                    AppPrefs.getInstance(ArtActivity.this);
                    AppPrefs.getInstance(ArtActivity.this);
                    AppPrefs.setFcValue(AppPrefs.getFcValue() - 1);
                    colorPanel.updateFcCount(isFunction4Unlocked);
                    return true;
                }

                // The pro-introduction event is recorded whether the toast or the dialog follows.
                StatisticsStore.recordEvent(ArtActivity.this, "pro_introduction", "从付费弹窗-魔法棒");
                DatabaseInitializer.copyDatabase(ArtActivity.this, "pro_info_show", "从付费弹窗-魔法棒");
                if (functionBeans == null || functionBeans.size() == 0 || !PixelStarApplication.isNetworkAvailable()) {
                    Toast.makeText(ArtActivity.this,
                            getResources().getString(R.string.bq),
                            Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    // The product id of the last entry with function id "4" is used; with no such
                    // entry an empty id is passed.
                    String productId = "";
                    for (int i = 0; i < functionBeans.size(); i++) {
                        if ("4".equals(functionBeans.get(i).getFunctionId())) {
                            productId = functionBeans.get(i).getProductId();
                        }
                    }
                    updateDiscountDialog(true, productId, "从付费弹窗-魔法棒");
                    return false;
                }
            }

            // Same flow as canEdit, but guarded by function 3 and the Bc counter, with its own
            // event label.
            @Override
            public boolean canPaint() {
                if (isFunction3Unlocked) {
                    colorPanel.updateBcCount(isFunction3Unlocked);
                    return true;
                }

                // 还有剩余次数时消耗一次
                AppPrefs.getInstance(ArtActivity.this);
                // A Bc count above zero pays for this paint: it is lowered by one and the panel
                // redraws it.
                if (AppPrefs.getBcValue() > 0) {
                    AppPrefs.getInstance(ArtActivity.this);
                    AppPrefs.getInstance(ArtActivity.this);
                    AppPrefs.setBcValue(AppPrefs.getBcValue() - 1);
                    colorPanel.updateBcCount(isFunction3Unlocked);
                    return true;
                }

                StatisticsStore.recordEvent(ArtActivity.this, "pro_introduction", "从付费弹窗-爆炸");
                DatabaseInitializer.copyDatabase(ArtActivity.this, "pro_info_show", "从付费弹窗-爆炸");
                if (functionBeans == null || functionBeans.size() == 0 || !PixelStarApplication.isNetworkAvailable()) {
                    Toast.makeText(ArtActivity.this,
                            getResources().getString(R.string.bq),
                            Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    // The last entry with function id "3" supplies the product id, or an empty one
                    // if none matches.
                    String productId = "";
                    for (int i = 0; i < functionBeans.size(); i++) {
                        if ("3".equals(functionBeans.get(i).getFunctionId())) {
                            productId = functionBeans.get(i).getProductId();
                        }
                    }
                    updateDiscountDialog(true, productId, "从付费弹窗-爆炸");
                    return false;
                }
            }

            @Override
            public void onScrollEnd() {
                // While function 2 is locked each scroll end takes one Lc use, with no lower bound
                // checked here; the panel count is refreshed either way.
                if (!isFunction2Unlocked) {
                    // 未解锁时消耗一次定位次数
                    AppPrefs.getInstance(ArtActivity.this);
                    AppPrefs.getInstance(ArtActivity.this);
                    AppPrefs.setLcValue(AppPrefs.getLcValue() - 1);
                }
                colorPanel.updateLcCount(isFunction2Unlocked);
            }

            @Override
            public void onMoveEnd() {
                // Re-enables the panel's toggle once a move has finished.
                colorPanel.enableToggle();
            }

            @Override
            public void onUndoStateChanged(boolean enable) {
                // The selected state mirrors whether the pixel view has a step to undo; the redo
                // button follows the same rule.
                undoButton.setSelected(enable);
            }

            @Override
            public void onRedoStateChanged(boolean enable) {
                redoButton.setSelected(enable);
            }
        });

        pixelView.setProgressChangeListener(new PixelView.ProgressChangeListener() {
            @Override
            public void onCompleteProgress(float progress) {
                // Only stored; it is read later by the click handlers, the share panel and
                // generateVideo.
                ArtActivity.this.progress = progress;
            }

            @Override
            public void onNumProgress(int num, float progress) {
                if (editType == 2) {
                    // 空白画布不提示完成
                    return;
                }

                // A number whose own progress reaches 1 is marked done in the panel; blank
                // canvases skip this above.
                if (progress == 1) {
                    //提示完成
                    colorPanel.markAchieved(num);
                }
            }
        });
        pixelView.setColorListener(new PixelView.ColorListener() {
            @Override
            public void onColorChanged(int newColor) {
                if (colorPanel != null) {
                    colorPanel.setColor(newColor, true);
                }
            }

            @Override
            public void onReady() {
                // Ends the loading indicator that loadData shows before the grid is built.
                hideLoading();
            }
        });

        // The color panel is set up first; the share panel is then looked up by tag and hidden
        // without animation, so the editor opens showing only colors.
        initColorPanel(editType);
        initExportPanel(false);

        exportPanel = (ShareFragment) findFragmentByTag(ShareFragment.class.getName());
        if (exportPanel != null) {
            switchFragment(exportPanel, 0, 0, false);
        }
    }

    @Override
    protected final void loadData() {
        functionLoader = new TemplateApi(this);
        AppPrefs.getInstance(this);
        // The guide flag is 0 until marked, so the tip layout appears at most once and only in
        // template mode; once marked it is hidden on every later visit.
        if (AppPrefs.getAppGuide() == 0) {
            // 首次进入显示编辑引导
            if (editType == 1) {
                tipLayout.setVisibility(View.VISIBLE);
                AppPrefs.getInstance(this);
                AppPrefs.markAppGuideShown();
            }
        } else {
            tipLayout.setVisibility(View.GONE);
        }
        tipLayout.setOnClickListener(this);
        // Runs asynchronously, so until it answers all three unlock flags stay false and the
        // counters decide.
        loadFunctionList();

        // Set here, before any export or video frame draws with clearPaint.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        showLoading(true);
        // The grid is built off the UI thread, since decoding and per-pixel loops can be long, and
        // the result is applied through runOnUiThread.
        if (editType == 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadTemplatePixels(templateId, templateFilePath, new PixelLoadCallback() {
                        @Override
                        public void onPixelsLoaded(final PixelBean[][] pixels, final List<ColorListBean> colorList, final List<Point> drawnPoints) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pixelView.setEditMode(PixelView.MODE_PIXEL);
                                    pixelView.setPixelData(pixels, drawnPoints);
                                    pixelView.setTouchMode(PixelView.TOUCH_MODE_COLOR);
                                    // The first palette entry is selected and highlighted, so the
                                    // list must be non-empty; both loaders only deliver non-empty
                                    // lists.
                                    pixelView.selectNumber(colorList.get(0).getNum(), colorList.get(0).getColor(), colorList.get(0).getChangeColor());
                                    pixelView.highlightNum(colorList.get(0).getNum());
                                    // The loaded palette replaces the field so a later
                                    // saveProgress writes this same list.
                                    ArtActivity.this.colorList = colorList;
                                    colorPanel.setColorList(colorList);
                                }
                            });
                        }
                    });
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    createBlankPixels(templateId, canvasSize, new PixelLoadCallback() {
                        @Override
                        public void onPixelsLoaded(final PixelBean[][] pixels, final List<ColorListBean> colorList, final List<Point> drawnPoints) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Blank mode uses the drawing edit mode; the rest mirrors the
                                    // template branch.
                                    pixelView.setEditMode(PixelView.MODE_DRAW);
                                    pixelView.setTouchMode(PixelView.TOUCH_MODE_COLOR);
                                    pixelView.setPixelData(pixels, drawnPoints);
                                    pixelView.selectNumber(colorList.get(0).getNum(), colorList.get(0).getColor(), colorList.get(0).getChangeColor());
                                    pixelView.highlightNum(colorList.get(0).getNum());
                                    ArtActivity.this.colorList = colorList;
                                    colorPanel.setColorList(colorList);
                                }
                            });
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost layer first: the purchase dialog, then the share panel, then the
        // color panel's curtain; only when tryOpenCurtain returns false is the work saved and the
        // screen left.
        if (productDialog != null && isFragmentShowing(productDialog)) {
            productDialog.dismissPage(false);
            return;
        }
        if (exportPanel != null && isFragmentShowing(exportPanel)) {
            showExportPanel(false);
            return;
        }
        if (!colorPanel.tryOpenCurtain()) {
            saveAndExit();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Confirm: online templates, whose ids do not start with "create", report finished or
            // unfinished by progress before the work is saved and the screen closes.
            case R.id.aa:
                // 是否编辑完成
                if (progress != 1) {
                    // 编辑未完成
                    if (!TextUtils.isEmpty(templateId) && !templateId.startsWith("create")) {
                        ResStatReporter.reportResStat(new ResStatBean("endeditunfinish", "onlinetemplate", templateId));
                    }
                } else {
                    // 编辑完成
                    if (!TextUtils.isEmpty(templateId) && !templateId.startsWith("create")) {
                        ResStatReporter.reportResStat(new ResStatBean("endeditfinish", "onlinetemplate", templateId));
                    }
                }
                saveAndExit();
                break;
            // Export: the same report, then a save on a worker thread, and only then the composed
            // picture opens in the share panel.
            case R.id.af:
                if (progress != 1) {
                    // 编辑未完成
                    if (!TextUtils.isEmpty(templateId) && !templateId.startsWith("create")) {
                        ResStatReporter.reportResStat(new ResStatBean("endeditunfinish", "onlinetemplate", templateId));
                    }
                } else {
                    // 编辑完成
                    if (!TextUtils.isEmpty(templateId) && !templateId.startsWith("create")) {
                        ResStatReporter.reportResStat(new ResStatBean("endeditfinish", "onlinetemplate", templateId));
                    }
                }
                showLoading(true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveProgress();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();

                                // Clearing both flags after the save keeps a later exit from
                                // saving again unless something new is edited.
                                hasEdits = false;
                                pixelView.setHasEdits(false);
                                shareComposite();
                            }
                        });
                    }
                }).start();
                break;
            case R.id.aq:
                // Tapping the guide overlay dismisses it.
                tipLayout.setVisibility(View.GONE);
                break;
            case R.id.db:
                pixelView.undo();
                break;
            case R.id.dj:
                pixelView.redo();
                break;
        }
    }

    private void saveAndExit() {
        // Nothing is written when no pixel was drawn and no color was changed; the screen just
        // closes.
        if (pixelView.hasDrawnPixels() || hasEdits) {
            showLoading(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveProgress();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();

                            hasEdits = false;
                            pixelView.setHasEdits(false);
                            // After saving on a worker thread, the flags are cleared and the
                            // method is entered again on the UI thread to reach the exit branch.
                            saveAndExit();
                        }
                    });
                }
            }).start();
        } else {
            setTransitionAnim(true, 2);
            // Calls the superclass directly, so the overridden onBackPressed and its save check
            // are not run again.
            super.onBackPressed();
        }
    }

    private void loadTemplatePixels(String templateId, String filePath, PixelLoadCallback callback) {
        // Runs on a worker thread. Saved work is tried first; a missing progress file only raises
        // a toast, and restoring still goes ahead.
        if (TemplateStorage.hasCompleteWork(templateId)) {
            File thumbFile = new File(TemplateStorage.getWorkDir(templateId), TemplateStorage.progressFileName);
            if (!thumbFile.exists()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 进度文件不存在时提示
                        Toast.makeText(ArtActivity.this,
                                getResources().getString(R.string.b3),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            PixelBean[][] pixelArray = TemplateStorage.readPixels(templateId);
            List<Point> drawnPoints = TemplateStorage.readDrawPoints(templateId);
            List<ColorListBean> colorList = TemplateStorage.readColorList(templateId);
            // Saved data is used only when pixels, a non-empty palette and the drawn points all
            // read back and a callback is given; otherwise the template file is decoded afresh.
            if (pixelArray != null && colorList != null && colorList.size() > 0 && drawnPoints != null && callback != null) {
                callback.onPixelsLoaded(pixelArray, colorList, drawnPoints);
                return;
            }
        }

        // With no file path nothing is delivered, so the callback is not called.
        if (filePath == null || filePath.isEmpty()) {
            return;
        }

        // Items of type 102 and 202 are kept, the last one of each type winning. An IOException
        // keeps whatever was found before it, and both items are required to go on.
        ItemReader.Item lineItem = null;
        ItemReader.Item colorItem = null;
        try {
            ConfigProvider reader = ConfigProvider.getInstance();
            List<ItemReader.Item> items;
            items = reader.loadItems(this, filePath);
            for (ItemReader.Item item : items) {
                switch (item.type) {
                    case 102:
                        colorItem = item;
                        break;
                    case 202:
                        lineItem = item;
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
        }
        if (lineItem == null || colorItem == null) {
            return;
        }

        // The line image supplies each cell's number color and the color image its normal color at
        // the same coordinates.
        Bitmap drawBitmap = BitmapFactory.decodeByteArray(lineItem.data, 0, lineItem.data.length);
        Bitmap colorBitmap = BitmapFactory.decodeByteArray(colorItem.data, 0, colorItem.data.length);
        int colorCount = 0;
        if (drawBitmap != null) {
            PixelBean[][] pixelArray = new PixelBean[drawBitmap.getHeight()][drawBitmap.getWidth()];
            List<ColorListBean> colorList = new ArrayList<>();
            for (int i1 = 0; i1 < drawBitmap.getHeight(); i1++) {
                for (int j1 = 0; j1 < drawBitmap.getWidth(); j1++) {
                    PixelBean pixelBean = new PixelBean();
                    pixelArray[i1][j1] = pixelBean;
                    int pixel = drawBitmap.getPixel(j1, i1);
                    if (pixel == Color.TRANSPARENT) {
                        pixelBean.setNeedDraw(false);
                    } else {
                        // Each new opaque color gets the next number and a palette entry; a repeat
                        // takes its first position plus one. A row of colors A, B, A gives numbers
                        // 1, 2, 1 and the palette (1, A), (2, B).
                        if (!seenColors.contains(pixel)) {
                            colorCount++;
                            pixelBean.setNum(colorCount);
                            ColorListBean colorListBean = new ColorListBean(colorCount, pixel);
                            colorValues.add(pixel);
                            colorList.add(colorListBean);
                            seenColors.add(pixel);
                        } else {
                            int index = colorValues.indexOf(pixel);
                            pixelBean.setNum(index + 1);
                        }
                        pixelBean.setNeedDraw(true);
                        pixelBean.setDrawColor(pixel);
                        pixelBean.setNormalColor(colorBitmap.getPixel(j1, i1));
                    }
                    // A cell borders on the right when its right neighbour is transparent or off
                    // the image: for the last column getPixel(width, row) throws and the catch
                    // sets the flag. The bottom border follows the same rule one row down.
                    try {
                        if (drawBitmap.getPixel(j1 + 1, i1) == Color.TRANSPARENT) {
                            pixelBean.setIsRightBorder(true);
                        }
                    } catch (Exception e) {
                        pixelBean.setIsRightBorder(true);
                    }
                    try {
                        if (drawBitmap.getPixel(j1, i1 + 1) == Color.TRANSPARENT) {
                            pixelBean.setIsBottomBorder(true);
                        }
                    } catch (Exception e) {
                        pixelBean.setIsBottomBorder(true);
                    }
                }
            }
            if (callback != null) {
                // Null drawn points mean a fresh start with nothing painted.
                callback.onPixelsLoaded(pixelArray, colorList, null);
            }
        }
    }

    private void createBlankPixels(String templateId, int size, PixelLoadCallback callback) {
        // Same restore path as loadTemplatePixels, but only for a non-empty id, since an unsaved
        // blank canvas has none.
        if (templateId != null && !templateId.isEmpty() && TemplateStorage.hasCompleteWork(templateId)) {
            File thumbFile = new File(TemplateStorage.getWorkDir(templateId), TemplateStorage.progressFileName);
            if (!thumbFile.exists()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 进度文件不存在时提示
                        Toast.makeText(ArtActivity.this,
                                getResources().getString(R.string.b3),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            PixelBean[][] pixelArray = TemplateStorage.readPixels(templateId);
            List<Point> drawnPoints = TemplateStorage.readDrawPoints(templateId);
            List<ColorListBean> colorList = TemplateStorage.readColorList(templateId);
            if (pixelArray != null && colorList != null && colorList.size() > 0 && drawnPoints != null && callback != null) {
                callback.onPixelsLoaded(pixelArray, colorList, drawnPoints);
                return;
            }
        }
        // Every cell starts drawable with normal color 0; only the last column gets a right border
        // and the last row a bottom border, so with size 30 those are column 29 and row 29.
        PixelBean[][] pixelArray = new PixelBean[size][size];
        for (int i1 = 0; i1 < size; i1++) {
            for (int j1 = 0; j1 < size; j1++) {
                PixelBean pixelBean = new PixelBean();
                pixelBean.setNeedDraw(true);
                pixelBean.setNormalColor(0);
                pixelArray[i1][j1] = pixelBean;
                if (j1 == size - 1) {
                    pixelBean.setIsRightBorder(true);
                }
                if (i1 == size - 1) {
                    pixelBean.setIsBottomBorder(true);
                }
            }
        }
        List<ColorListBean> colorList = new ArrayList<>();
        // A fixed six-color palette numbered 1 to 5, with the last entry numbered 0; entry 1 is
        // the one loadData selects first.
        colorList.add(new ColorListBean(1, 0xffffc4d8));
        colorList.add(new ColorListBean(2, 0xfffdfcc0));
        colorList.add(new ColorListBean(3, 0xffd0ffec));
        colorList.add(new ColorListBean(4, 0xffc4e1ff));
        colorList.add(new ColorListBean(5, 0xffe6dbff));
        colorList.add(new ColorListBean(0, 0xffff5b7c));
        if (callback != null) {
            callback.onPixelsLoaded(pixelArray, colorList, null);
        }
    }

    // 保存编辑进度和缩略图
    private void saveProgress() {
        // The result code 0x104 (260) is set on every save, before any file is written.
        setResult(0x104);
        // A blank canvas saved for the first time gets "create_", the size, "_" and the current
        // milliseconds, such as "create_30_" plus the time; the field keeps it, so later saves
        // overwrite the same work.
        if (editType == 2 && (templateId == null || templateId.isEmpty())) {
            // 新画布没有模板ID
            templateId = "create_".concat(canvasSize + "_").concat(System.currentTimeMillis() + "");
        }
        TemplateStorage.writeColorList(templateId, colorList);
        TemplateStorage.writePixels(templateId, pixelView.getPixels());
        TemplateStorage.writeDrawPoints(templateId, pixelView.getAlreadyDrawTruePoint());

        // The progress bean from the pixel view is completed with the template path, the save time
        // in milliseconds and isSpacer.
        TemplateProgressBean templateProgressBean = pixelView.getTemplateProgress();
        templateProgressBean.setTemplatePath(templateFilePath);
        templateProgressBean.setModifyTime(String.valueOf(System.currentTimeMillis()));
        templateProgressBean.setIsSpacer(isSpacer);
        TemplateStorage.writeProgress(templateId, templateProgressBean);
        // The thumbnail is written last, through composeFrame with a transparent background.
        saveTemplateFile();
    }

    private void initColorPanel(int editType) {
        String tag = ColorEditFragment.class.getName();
        // A fragment kept under the class-name tag is reused, otherwise a new one is added; the
        // listener is set in both cases so the panel calls into this activity.
        colorPanel = (ColorEditFragment) findFragmentByTag(tag);
        if (colorPanel == null) {
            colorPanel = ColorEditFragment.newInstance(editType);
            addFragment(colorPanel, R.id.e4, 0, 0, tag, true);
        }

        colorPanel.panelListener = new ColorEditFragment.ColorPanelListener() {
            @Override
            public void onStateChanged(boolean collapsed) {
                // Expanding the panel animates the pixel view back to its reset view.
                if (!collapsed) {
                    pixelView.animateReset();
                }
            }

            @Override
            public void onColorPicked(int colorNum, int drawColor, int resultColor) {
                selectedColorNum = colorNum;
                // Picking a number also leaves the flood or boom tool and returns to color mode.
                pixelView.setTouchMode(PixelView.TOUCH_MODE_COLOR);
                pixelView.selectNumber(colorNum, drawColor, resultColor);
                pixelView.highlightNum(colorNum);
            }

            @Override
            public void onColorChanged(int colorNum, int newColor) {
                // A recolor counts as an edit even though no pixel is drawn.
                hasEdits = true;
                pixelView.changeColor(colorNum, newColor);
            }

            @Override
            public void onColorConfirm(int colorNum) {
                pixelView.zoomToNum(colorNum);
            }

            @Override
            public void onColorDelete(final int colorNum) {
                // The dialog is built once and reused; its listener is replaced on each delete so
                // confirming resets the number that was just asked about.
                if (tipDialog == null) {
                    tipDialog = new IconTipDialog(ArtActivity.this, getString(R.string.ci), getString(R.string.ch), R.drawable.ef);
                }
                tipDialog.listener = new IconTipDialog.TipClickListener() {
                    @Override
                    public void onTipClick() {
                        pixelView.resetColor(colorNum);
                    }
                };
                tipDialog.show();
            }


            @Override
            public void onFloodToolSelected() {
                pixelView.setTouchMode(PixelView.TOUCH_MODE_FLOOD);
                // -1 marks that no number is picked while the flood tool is active and is passed
                // on as the highlight.
                selectedColorNum = -1;
                pixelView.highlightNum(selectedColorNum);
            }

            @Override
            public void onBoomToolSelected() {
                pixelView.setTouchMode(PixelView.TOUCH_MODE_BOOM);
                // Same as the flood tool: no number stays picked while the boom tool is active.
                selectedColorNum = -1;
                pixelView.highlightNum(selectedColorNum);
            }

            @Override
            public void onLimitReached() {
                // Nothing happens while function 2 is unlocked; otherwise the same toast-or-dialog
                // flow as canEdit runs, with the function 2 product id.
                if (isFunction2Unlocked) {
                    return;
                }

                StatisticsStore.recordEvent(ArtActivity.this, "pro_introduction", "从付费弹窗-定位");
                DatabaseInitializer.copyDatabase(ArtActivity.this, "pro_info_show", "从付费弹窗-定位");
                if (functionBeans == null || functionBeans.size() == 0 || !PixelStarApplication.isNetworkAvailable()) {
                    Toast.makeText(ArtActivity.this,
                            getResources().getString(R.string.bq),
                            Toast.LENGTH_SHORT).show();
                } else {
                    String productId = "";
                    for (int i = 0; i < functionBeans.size(); i++) {
                        if ("2".equals(functionBeans.get(i).getFunctionId())) {
                            productId = functionBeans.get(i).getProductId();
                        }
                    }
                    updateDiscountDialog(true, productId, "从付费弹窗-定位");
                }

            }

            @Override
            public void onToggleMode(int level) {
                // The panel's toggle sets the pixel view's zoom level.
                pixelView.zoomToLevel(level);
            }
        };
    }

    private void initExportPanel(boolean withAnim) {
        String tag = ShareFragment.class.getName();
        // Reuses a fragment kept under the class-name tag or adds a new one; withAnim is forwarded
        // to addFragment.
        exportPanel = (ShareFragment) findFragmentByTag(tag);
        if (exportPanel == null) {
            exportPanel = ShareFragment.newInstance();
            addFragment(exportPanel, R.id.ee, R.anim.a_, R.anim.ab, tag, withAnim);
        }
        exportPanel.shareListener = new ShareFragment.ShareCallback() {
            @Override
            public void onImageShareRequested(int sharePlatform) {
                // Image shares are written synchronously; video shares are encoded on a worker
                // thread.
                showLoading(true);
                saveImageAndShare(sharePlatform);
            }

            @Override
            public void onVideoShareRequested(int sharePlatform) {
                showLoading(true);
                generateVideo(sharePlatform);
            }

            @Override
            public void onBackClicked() {
                showExportPanel(false);
            }
        };
    }

    private void showExportPanel(boolean show) {
        // When no panel exists yet, one is created and shown or hidden per the flag; showing also
        // passes the current progress to onSlide.
        if (exportPanel == null) {
            initExportPanel(show);
        } else {
            switchFragment(exportPanel, R.anim.a_, R.anim.ab, show);
        }
        if (show) {
            exportPanel.onSlide(progress);
        }
    }

    private void shareComposite() {
        // The picture is composed on white and loaded as the preview before the panel appears.
        composeFrame(true);
        if (exportPanel != null) {
            exportPanel.loadPreview(exportBitmap);
        }
        showExportPanel(true);
    }

    private void composeFrame(boolean isSaveImage) {
        // The 1028-pixel square bitmap and its canvas are made on first use and then reused by
        // every export and thumbnail.
        if (exportBitmap == null || compositeCanvas == null) {
            int frameSize = 1028;
            exportBitmap = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_8888);
            compositeCanvas = new Canvas(exportBitmap);
            canvasRect.set(0, 0, frameSize, frameSize);
        }

        Bitmap bg = pixelView.getBgBitmap();
        // Without a background bitmap nothing is drawn, and exportBitmap keeps whatever it last
        // held.
        if (bg == null) {
            return;
        }

        // A fresh layer the size of the background receives the pixel view's result; both layers
        // are then stretched onto the 1028 square, so a 30-cell-wide grid is scaled by about 34.3.
        pixelLayerBitmap = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
        pixelView.drawResult(pixelLayerBitmap);
        // The reused bitmap still holds the last frame; its transparent cells would show it.
        compositeCanvas.drawPaint(clearPaint);
        // Thumbnails pass false and keep a transparent background, which the PNG keeps; shared
        // images get white, since JPEG has no alpha.
        if (isSaveImage) {
            // 分享图片使用白色背景
            compositeCanvas.drawColor(Color.WHITE);
        }
        compositeCanvas.drawBitmap(bg, null, canvasRect, bitmapPaint);
        compositeCanvas.drawBitmap(pixelLayerBitmap, null, canvasRect, bitmapPaint);
    }

    private void saveImageAndShare(int shareChannel) {
        showLoading(true);
        String path = null;
        try {
            // The file is named by the current milliseconds in the image folder and written as
            // JPEG at quality 100.
            path = PathUtil.getImageDir(this) + "/" + System.currentTimeMillis() + ".jpg";
            FileOutputStream output = new FileOutputStream(path);
            // A failure while composing or compressing deletes the file and closes the stream; a
            // failure opening or closing the stream lands in the outer catch with path already
            // set.
            try {
                composeFrame(true);
                exportBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                output.close();
            } catch (Exception e) {
                // A part-written picture is not kept.
                new File(path).delete();
                output.close();
            }
        } catch (Exception e) {
            hideLoading();
        }

        hideLoading();

        // path stays null only if building the path threw, and then nothing is scanned or shared.
        if (path == null) {
            return;
        }
        // Only a picture that was written is scanned; shareImagePath also skips a missing file.
        if (new File(path).isFile()) {
            MediaScanner.scanFile(this, path);
        }

        if (exportPanel != null) {
            exportPanel.shareImagePath(path, shareChannel);
        }
    }

    private void saveTemplateFile() {
        // The work folder is created if absent before the thumbnail is written into it.
        File workDir = new File(TemplateStorage.getWorkDir(templateId));
        if (!workDir.exists()) {
            workDir.mkdirs();
        }

        try {
            String path = TemplateStorage.getThumbPath(templateId);
            FileOutputStream output = new FileOutputStream(path);
            // Composed with a transparent background and written as PNG; any exception is dropped,
            // so a failed thumbnail does not stop the save.
            composeFrame(false);
            exportBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.close();
        } catch (Exception e) {

        }
    }

    private void generateVideo(final int shareChannel) {
        final Bitmap bg = pixelView.getBgBitmap();
        // An empty bitmap the size of the background is the target the pixel view draws each main
        // frame into.
        frameBitmap = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
        videoCanvas = new Canvas(frameBitmap);

        /**
         * 行(列)数 < 40     视频时长6秒
         * 40 <= 行(列)数 < 60    视频时长8秒
         * 60 <= 行(列)数 < 80    视频时长10秒
         * 80 <= 行(列)数 < 100    视频时长12秒
         * 行(列)数 >= 100     视频时长15秒
         */
        long frameDuration;
        // The width of the background bitmap sets the base length from the table above.
        int numberPerSide = bg.getWidth();
        if (numberPerSide < 40) {
            frameDuration = 6000;
        } else if (numberPerSide < 60) {
            frameDuration = 8000;
        } else if (numberPerSide < 80) {
            frameDuration = 10000;
        } else if (numberPerSide < 100) {
            frameDuration = 12000;
        } else {
            frameDuration = 15000;
        }

        // Two seconds come off because the 24 end frames, counted at 12 per second, fill them; the
        // remainder is scaled by progress and kept at least 1000 ms. Width 50 at progress 0.5
        // gives 8000, then 6000, then 3000 ms, which is 36 main frames and 60 in total.
        frameDuration -= 2000;
        frameDuration *= progress;
        if (frameDuration < 1000) {
            frameDuration = 1000;
        }
        videoRect.set(0, 0, 640, 640);

        final int frameRate = 12;
        // 3000 ms gives 3 times 12, so 36 frames; the 1000 ms floor gives 12.
        final int mainFrameCount = (int) (frameDuration / 1000f * frameRate);
        final int endFrameCount = 24;
        final int totalFrameCount = mainFrameCount + endFrameCount;
        // A one-element array lets the anonymous callback below change the counter.
        final int[] currentFrameCount = {0};
        // Exactly 24 entries, one for each of the endFrameCount end frames, played in this order.
        final int animDrawables[] = { // 结尾动画帧
                R.drawable.ay,
                R.drawable.az,
                R.drawable.b_,
                R.drawable.be,
                R.drawable.bf,
                R.drawable.bg,
                R.drawable.bh,
                R.drawable.bi,
                R.drawable.bj,
                R.drawable.bk,
                R.drawable.b0,
                R.drawable.b1,
                R.drawable.b2,
                R.drawable.b3,
                R.drawable.b4,
                R.drawable.b5,
                R.drawable.b6,
                R.drawable.b7,
                R.drawable.b8,
                R.drawable.b9,
                R.drawable.ba,
                R.drawable.bb,
                R.drawable.bc,
                R.drawable.bd
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The video is named by the current milliseconds in the same image folder as
                // shared pictures.
                final String path = PathUtil.getImageDir(ArtActivity.this) + "/" + System.currentTimeMillis() + ".mp4";
                File output = new File(path);
                videoRecorder.frameCallback = new VideoEncoder.FrameCallback() {
                    @Override
                    public boolean drawFrame(Canvas canvas) {
                        // Calls 0 to mainFrameCount draw the picture, the next 24 draw the end
                        // frames, and the call that draws the last end frame returns true to stop,
                        // as every frame is posted. So totalFrameCount + 1 frames are drawn.
                        if (currentFrameCount[0] > totalFrameCount) {
                            return true;
                        }

                        // Call k past mainFrameCount draws end frame k - mainFrameCount - 1; with
                        // 36 main frames, calls 37 to 60 draw entries 0 to 23.
                        if (currentFrameCount[0] > mainFrameCount) {
                            frameBitmap = BitmapFactory.decodeResource(getResources(), animDrawables[currentFrameCount[0] - mainFrameCount - 1]);
                            canvas.drawBitmap(frameBitmap, null, videoRect, bitmapPaint);

                        } else {
                            // frameBitmap is cleared before the pixel view draws main frame k of
                            // mainFrameCount into it; that frame goes over white and the
                            // background, all scaled to 640 square.
                            videoCanvas.drawPaint(clearPaint);
                            canvas.drawColor(Color.WHITE);
                            canvas.drawBitmap(bg, null, videoRect, bitmapPaint);

                            Bitmap pixelBitmap = pixelView.drawFrame(frameBitmap, currentFrameCount[0], mainFrameCount);
                            canvas.drawBitmap(pixelBitmap, null, videoRect, bitmapPaint);
                        }

                        currentFrameCount[0]++;
                        return currentFrameCount[0] > totalFrameCount;
                    }

                    @Override
                    public void onFinish() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Once encoding ends, the file is scanned and its path is handed
                                // to the share panel on the UI thread.
                                MediaScanner.scanFile(ArtActivity.this, path);
                                hideLoading();

                                if (exportPanel != null) {
                                    exportPanel.shareVideoPath(path, shareChannel);
                                }
                            }
                        });
                    }
                };
                videoRecorder.startRecording(output);
            }
        }).start();
    }

    /**
     * 加载功能列表
     */
    private void loadFunctionList() {
        // The list is emptied or created before each request, so entries from an earlier load are
        // dropped; it is called again when the purchase dialog closes.
        if (functionBeans != null) {
            functionBeans.clear();
        } else {
            functionBeans = new ArrayList<>();
        }
        functionLoader.getFunctions(new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                // The response arrives as a JSON string and is mapped onto FunctionResult.
                FunctionResult functionResult = new Gson().fromJson((String) data, FunctionResult.class);
                if (functionResult != null) {
                    List<FunctionResult.FunctionBena> functionBeans = functionResult.getData();
                    // An empty or missing list leaves the flags unchanged; otherwise the last
                    // entry for each id sets its flag and the panel redraws all three counters.
                    if (functionBeans != null && functionBeans.size() > 0) {
                        ArtActivity.this.functionBeans.addAll(functionBeans);
                        for (int i = 0; i < functionBeans.size(); i++) {
                            if ("2".equals(functionBeans.get(i).getFunctionId())) {
                                isFunction2Unlocked = "1".equals(functionBeans.get(i).getIsUnlock());
                            }
                            if ("3".equals(functionBeans.get(i).getFunctionId())) {
                                isFunction3Unlocked = "1".equals(functionBeans.get(i).getIsUnlock());
                            }

                            if ("4".equals(functionBeans.get(i).getFunctionId())) {
                                isFunction4Unlocked = "1".equals(functionBeans.get(i).getIsUnlock());
                            }
                        }
                        if (colorPanel != null) {
                            colorPanel.updateBcCount(isFunction3Unlocked);
                            colorPanel.updateFcCount(isFunction4Unlocked);
                            colorPanel.updateLcCount(isFunction2Unlocked);
                        }
                    }
                }
            }

            // A failed request is ignored, leaving the list empty and the flags at their earlier
            // values.
            @Override
            public void onFailure(Exception exception) {
            }
        });
    }

    /**
     * 显示付费弹窗
     *
     * @param show 弹窗是否要显示 true : 展示弹窗, false : 关闭弹窗
     * @param id   产品id
     */
    private void showDiscountDialog(boolean show, String id, String pageSource) {
        String tag = ProEditionFragment.class.getName();
        // Reuses a dialog kept under the class-name tag; only a newly built one receives the
        // product id and page source here.
        productDialog = (ProEditionFragment) findFragmentByTag(tag);
        if (productDialog == null) {
            productDialog = ProEditionFragment.newInstance(id);
            addFragment(productDialog, R.id.bt, R.anim.q, R.anim.r, tag, show);
            productDialog.pageSource = pageSource;
        }
        productDialog.listener = new ProEditionFragment.PurchaseListener() {
            @Override
            public void onClose() {
                // On close the function list is fetched again so a purchase can unlock tools, the
                // binding tag is set to 1 and the dialog is hidden.
                loadFunctionList();

                AppPrefs.getInstance(ArtActivity.this);
                AppPrefs.setBindingSuccessTag(1);
                updateDiscountDialog(false, "", "");

                BindingPrefs.bindOnce(ArtActivity.this);
            }
        };
    }

    /**
     * 更新付费弹窗
     *
     * @param show 弹窗是否要显示 true : 展示弹窗, false : 关闭弹窗
     * @param id   产品id
     */
    private void updateDiscountDialog(boolean show, String id, String pageSource) {
        // The first call creates the dialog; later calls show or hide it, updating the product id
        // and page source only when showing.
        if (productDialog == null) {
            showDiscountDialog(show, id, pageSource);
        } else {
            if (show) {
                productDialog.productId = id;
                productDialog.pageSource = pageSource;
            }
            switchFragment(productDialog, R.anim.q, R.anim.r, show);
        }
    }

    /**
     * Delivers a built grid, its palette and the points already painted, which are null for fresh
     * work.
     */
    public interface PixelLoadCallback {
        void onPixelsLoaded(PixelBean[][] pixels, List<ColorListBean> colors, List<Point> truePoint);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to UMShareAPI so share flows that return through an activity
        // result complete.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Request code 1 is logged as a save-and-share success event.
        if (requestCode == 1) {
            //保存并分享成功
            DatabaseInitializer.copyDatabase(ArtActivity.this, "save_share_success", "其他");
        }
    }
}
