/*
 * Shows one category's templates in a two-column grid. It fetches the list through TemplateApi
 * and, on a tap, either sends the user to a paid intro screen, downloads the template file, or
 * opens it for editing. The category id comes from the fragment arguments, while the category
 * object is assigned from outside and handed to the adapter whenever items are set. The list is
 * fetched again when the fragment becomes visible and cleared when it is hidden. A tapped template
 * that is not yet on disk is downloaded into TemplateStorage's directory, checked against its md5,
 * and then opened only if it is still the latest download requested.
 */
package com.garnelio.colorin;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.entity.ApiResult;
import com.belribex.pixelstar.entity.ResStatBean;
import com.belribex.pixelstar.entity.TemplateDataResult;
import com.belribex.pixelstar.entity.TemplateListResult;
import com.belribex.pixelstar.ui.ArtActivity;
import com.belribex.pixelstar.ui.ProIntroActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TemplateListFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private TemplateDetailAdapter adapter;
    private TemplateApi templateApi;
    private List<TemplateDataResult> templates;
    private String categoryId;
    /**
     * Package-visible and never assigned in this class; taps do nothing while it is null.
     */
    TemplateListResult category;
    /**
     * Position of the most recent download started; onDownloadFinished opens a template only if
     * its position still matches, so an earlier download that finishes later is not opened.
     */
    private int editingPosition = -1;

    /**
     * Stores the id under the same key that readArguments reads back.
     */
    public static TemplateListFragment newInstance(String categoryId) {
        TemplateListFragment f = new TemplateListFragment();
        Bundle args = new Bundle();
        args.putString("categoryId", categoryId);
        f.setArguments(args);
        return f;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.b0, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments must be read before loadTemplates, since requestTemplates does nothing when
        // categoryId is null.
        readArguments();
        initViews(view);
        loadTemplates();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // 没有网络时提示用户
            if (!PixelStarApplication.isNetworkAvailable()) {
                // The toast is only a hint; any exception from a missing context is swallowed, and
                // the request is still sent.
                try {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.br), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // 忽略异常
                }
            }
            // 当fragment可见时重新拉取列表
            requestTemplates(categoryId);
        } else {
            // 隐藏时清空列表
            if (adapter != null) {
                // While hidden the fragment holds an empty list until the next fetch when it
                // becomes visible again.
                templates = new ArrayList<TemplateDataResult>();
                adapter.setItems(templates, true);
            }
        }
    }

    public final void reloadTemplates() {
        // Fetches again without clearing, so the old items stay on screen until the response
        // replaces them.
        requestTemplates(categoryId);
    }

    public final void refreshTemplates() {
        if (adapter != null) {
            // Clears the grid and hands the current category to the adapter before fetching again.
            templates = new ArrayList<TemplateDataResult>();
            adapter.category = category;
            adapter.setItems(templates, true);
        }
        requestTemplates(categoryId);
    }

    private void readArguments() {
        if (getArguments() == null) {
            return;
        }
        categoryId = getArguments().getString("categoryId");
    }

    private void initViews(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.gb);
        int space = DensityUtil.dp2px(getActivity(), 7.0F);
        int topSpace = DensityUtil.dp2px(getActivity(), 5.0F);
        int lastBottomSpace = DensityUtil.dp2px(getActivity(), 9.0F);
        DensityUtil.dp2px(getActivity(), 6.0F);

        // 关闭条目动画
        recyclerView.setItemAnimator(null);
        // Two columns, scrolling vertically.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new SpacingItemDecoration(space, topSpace, space, topSpace, lastBottomSpace, 0, lastBottomSpace, 0));
        adapter = new TemplateDetailAdapter(getActivity());
        adapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(int position) {
                // 没有网络时提示用户
                if (!PixelStarApplication.isNetworkAvailable()) {
                    // Without a network connection a tap only shows a hint and does nothing else.
                    Toast.makeText(getActivity(), getContext().getResources().getString(R.string.bq), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The position indexes templates, the same list that was last given to the
                // adapter.
                TemplateDataResult template = templates.get(position);
                if (template == null) {
                    return;
                }

                if (category == null) {
                    return;
                }

                // Type 2 categories check only the template's own lock. Any other type sends the
                // user to the intro screen only when both the category and the template are paid
                // (unlock type 2) and locked (isUnlock 0). For example, a locked paid template in
                // an unlocked category of type 1 opens normally.
                if ("2".equals(category.getCategoryType())) {
                    // 模板本身未解锁时进入付费介绍页
                    if ("2".equals(template.getUnlockType()) && "0".equals(template.getIsUnlock())) {
                        ProIntroActivity.startForResult(getActivity(), 1, template.getProductId(), "从付费模板", category.getName());
                        return;
                    }
                } else {
                    // 分类和模板都未解锁时进入付费介绍页
                    if ("2".equals(category.getUnlockType()) && "0".equals(category.getIsUnlock())) {
                        if ("2".equals(template.getUnlockType()) && "0".equals(template.getIsUnlock())) {
                            ProIntroActivity.startForResult(getActivity(), 1, template.getProductId(), "从付费模板", category.getName());
                            return;
                        }
                    }
                }

                openTemplate(position, template);
            }
        };
        recyclerView.setAdapter(adapter);
    }

    private void loadTemplates() {
        // 没有网络时提示用户
        if (!PixelStarApplication.isNetworkAvailable()) {
            try {
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.br), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // 忽略异常
            }
        }

        requestTemplates(categoryId);
    }

    public final void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void requestTemplates(String categoryId) {
        // With no id, no request is made and the list stays as it is.
        if (categoryId == null) {
            return;
        }
        if (templateApi == null) {
            // Created lazily, with the activity as its context.
            templateApi = new TemplateApi(getActivity());
        }
        templateApi.getMultiTemplates(categoryId, new HttpCallback() {
            @Override
            public final void onSuccess(Object result) {
                parseResult((String) result);
            }

            @Override
            public final void onError(Exception e) {
                // 没有网络时提示用户
                if (!PixelStarApplication.isNetworkAvailable()) {
                    try {
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.bq), Toast.LENGTH_SHORT).show();
                    } catch (Exception p) {
                        // 忽略异常
                    }
                }
            }

            private void parseResult(String result) {
                ApiResult<List<TemplateDataResult>> apiResult;
                try {
                    Type type = new TypeToken<ApiResult<List<TemplateDataResult>>>() {
                    }.getType();
                    apiResult = new Gson().fromJson(result, type);
                } catch (Exception e) {
                    // A malformed body, like a parse that yields null (such as an empty body),
                    // returns quietly and keeps the list shown.
                    return;
                }

                if (apiResult == null) {
                    return;
                }

                // The response's data replaces the list as it is, and the adapter receives the
                // items before its category is updated.
                templates = apiResult.getData();
                if (adapter != null) {
                    adapter.setItems(templates, true);
                    adapter.category = category;
                }
            }
        });
    }

    public final void openTemplate(int position, TemplateDataResult template) {
        if (template == null) {
            return;
        }

        String url = template.getUrl();
        String md5 = template.getMd5();
        // The path is the template directory, a slash, and the file name taken from the template
        // URL.
        String filePath = TemplateStorage.getTemplateDir().concat("/").concat(TemplateStorage.getFileNameFromUrl(url));

        // A file already on disk that matches the md5 marks the template as downloaded, even if
        // this session never fetched it.
        if (FileVerifier.verifyFile(filePath, md5)) {
            template.setAlreadyDown(true);
        }

        // There are three cases. A download already in progress only shows the loading view. A
        // file not on disk shows loading and starts a download. A file on disk reports a startedit
        // stat and opens the editor.
        if (template.isDownloading()) {
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).showLoading(true);
            }

        } else if (!template.isAlreadyDown()) {
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).showLoading(true);
            }
            // The flag is set before the download starts, so a second tap while waiting takes the
            // first branch and only shows loading.
            template.setDownloading(true);
            startDownload(position, template);
        } else {
            ResStatReporter.reportResStat(new ResStatBean("startedit", "onlinetemplate", template.getTemplateId()));
            ArtActivity.startTemplateEdit(getActivity(), template.getTemplateId(), filePath, template.getIsSpacer());
        }
    }

    private void startDownload(final int position, final TemplateDataResult template) {
        editingPosition = position;
        HttpClient.get().url(template.getUrl()).build().execute(
                new FileCallback(
                        TemplateStorage.getTemplateDir(),
                        TemplateStorage.getFileNameFromUrl(template.getUrl())
                ) {
                    @Override
                    public final void onSuccess(Object file) {
                        onFileReady((File) file);
                    }

                    @Override
                    public final void onError(Exception e) {
                        // A callback may arrive after the fragment has lost its activity; in that
                        // case no UI is touched.
                        if (getContext() == null || getActivity() == null || getActivity().isDestroyed()) {
                            // 不在正常生命周期内
                            return;
                        }

                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.bq), Toast.LENGTH_SHORT).show();
                        onDownloadFailed(template);
                    }

                    private void onFileReady(File file) {
                        if (getContext() == null || getActivity() == null || getActivity().isDestroyed()) {
                            // 不在正常生命周期内
                            return;
                        }

                        if (file == null) {
                            onDownloadFailed(template);
                            return;
                        }

                        // The saved file is hashed and compared with the template's md5; a
                        // mismatch is handled like a failed download.
                        if (FileVerifier.verifyFileHash(file, template.getMd5())) {
                            onDownloadFinished(position, template);
                        } else {
                            onDownloadFailed(template);
                        }
                    }
                });
    }

    private void onDownloadFailed(TemplateDataResult template) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).hideLoading();
            Toast.makeText(getContext(), getActivity().getResources().getString(R.string.bq), Toast.LENGTH_SHORT).show();
        }
        // Clearing the flag lets the next tap start the download again.
        template.setDownloading(false);
    }

    private void onDownloadFinished(int position, TemplateDataResult template) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).hideLoading();
        }
        template.setDownloading(false);
        template.setAlreadyDown(true);
        if (position == editingPosition) {
            // Going through openTemplate again finds alreadyDown set and takes the editor branch.
            openTemplate(position, template);
        }
    }
}
