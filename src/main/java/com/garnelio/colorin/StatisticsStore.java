/*
 * Records analytics events and delivers them to the eventStat.php endpoint, keeping a JSON file in
 * the app's files directory as a queue for events not yet sent. Each record call builds one
 * StatisticsBean. When the network is unavailable, the bean is appended to the file through
 * loadEvents and saveEvents. Otherwise sendEvents puts the queued events in front of it, empties
 * the file and issues the request, writing the batch back to the file if the request fails.
 */
package com.garnelio.colorin;

import android.content.Context;

import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.entity.StatisticsBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class StatisticsStore {
    /**
     * The File(File, String) constructor resolves this under getFilesDir(), so the leading slash
     * does not make it an absolute path.
     */
    private static String eventFileName = "/eventStat.json";

    private static List<StatisticsBean> loadEvents(Context context) {
        File file = new File(context.getFilesDir(), eventFileName);
        StringBuilder sb = null;
        try {
            // File.length() is also 0 for a missing file, so on a first run this returns an empty,
            // modifiable list without opening anything.
            if (file.length() == 0) {
                return new ArrayList<>();
            }
            FileInputStream fileInputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            sb = new StringBuilder();
            // Lines are joined without separators, which keeps JSON intact because saveEvents
            // writes Gson output as a single line.
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                sb.append(readLine);
            }
            bufferedReader.close();
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Type type = new TypeToken<List<StatisticsBean>>() {
        }.getType();
        // sb stays null only if opening the file failed before the builder was made. Otherwise the
        // joined text is parsed as a JSON array of StatisticsBean.
        return sb == null ? new ArrayList<StatisticsBean>() : (List) new Gson().fromJson(String.valueOf(sb), type);
    }

    private static void saveEvents(Context context, List<StatisticsBean> list) {
        String json = new Gson().toJson(list);
        try {
            File file = new File(context.getFilesDir(), eventFileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening the stream truncates the file, so the list written here replaces the whole
            // queue. Callers must therefore pass the complete list they want kept.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(json.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Uploads the events with those queued before, emptying the queue; on failure they are stored locally again.
    private static void sendEvents(final Context context, final List<StatisticsBean> list) {
        // Queued events go in front, so the request lists older events before the new ones. The
        // file is emptied before the request, so a later call made while this one is pending finds
        // no queued events to send a second time.
        list.addAll(0, loadEvents(context));
        saveEvents(context, new ArrayList<StatisticsBean>());
        String url = ApiClient.baseUrl + "lolicam/eventStat.php";
        String currentTimestamp = TimeUtils.currentTimestamp();
        // The sign parameter is HashUtil.hash over appKey, the timestamp and appSecret,
        // concatenated in that order, and the same timestamp is sent as ts. osid is fixed at 2,
        // and metaJson carries the whole batch as JSON.
        ApiClient.getRequest(url + "?appId=" + ApiClient.appKey + "&sign=" + HashUtil.hash(ApiClient.appKey + currentTimestamp + ApiClient.appSecret) + "&ts=" + currentTimestamp + "&appversion=" + PixelStarApplication.getAppVersion() + "&device=" + PixelStarApplication.getDeviceInfo().getUuid() + "&osid=2&metaJson=" + new Gson().toJson(list), new HttpCallback() {
            @Override
            public final void onSuccess(Object obj) {
            }

            @Override
            public final void onFailure(Exception exc) {
                // Reloads the file instead of reusing the earlier read, so events queued offline
                // in the meantime are kept, then appends the failed batch after them. onSuccess
                // does nothing, so sent events are not stored again.
                if (context != null) {
                    List loadEvents = loadEvents(context);
                    loadEvents.addAll(list);
                    saveEvents(context, loadEvents);
                }
            }
        });
    }

    public static void recordEvent(Context context, String event, String source) {
        if (context != null) {
            ArrayList arrayList = new ArrayList();
            StatisticsBean statisticsBean = new StatisticsBean();
            statisticsBean.setAppver(PixelStarApplication.getAppVersion());
            statisticsBean.setChannel(PixelStarApplication.getDeviceInfo().getAppChannel());
            // The network field is "1" when a network is available and "0" otherwise; osid is
            // always "2" and ts is Unix seconds from TimeUtils.
            if (!PixelStarApplication.isNetworkAvailable()) {
                statisticsBean.setNetwork("0");
            } else {
                statisticsBean.setNetwork("1");
            }
            statisticsBean.setOsid("2");
            statisticsBean.setTs(TimeUtils.currentTimestamp());
            statisticsBean.setEvent(event);
            statisticsBean.setSource(source);
            arrayList.add(statisticsBean);
            // Availability is checked a second time here, so a bean marked "1" can still be queued
            // if the network dropped in between. Queued events wait until the next online record
            // call sends them along with its own batch.
            if (!PixelStarApplication.isNetworkAvailable()) {
                List<StatisticsBean> loadEvents = loadEvents(context);
                loadEvents.addAll(arrayList);
                saveEvents(context, loadEvents);
                return;
            }
            sendEvents(context, arrayList);
        }
    }

    /**
     * Same flow as recordEvent, with the sku field also set on the bean.
     */
    public static void recordEventWithSku(Context context, String event, String source, String sku) {
        if (context != null) {
            ArrayList arrayList = new ArrayList();
            StatisticsBean statisticsBean = new StatisticsBean();
            statisticsBean.setAppver(PixelStarApplication.getAppVersion());
            statisticsBean.setChannel(PixelStarApplication.getDeviceInfo().getAppChannel());
            if (!PixelStarApplication.isNetworkAvailable()) {
                statisticsBean.setNetwork("0");
            } else {
                statisticsBean.setNetwork("1");
            }
            statisticsBean.setOsid("2");
            statisticsBean.setTs(TimeUtils.currentTimestamp());
            statisticsBean.setEvent(event);
            statisticsBean.setSource(source);
            statisticsBean.setSku(sku);
            arrayList.add(statisticsBean);
            if (!PixelStarApplication.isNetworkAvailable()) {
                List<StatisticsBean> loadEvents = loadEvents(context);
                loadEvents.addAll(arrayList);
                saveEvents(context, loadEvents);
                return;
            }
            sendEvents(context, arrayList);
        }
    }
}
