/*
 * Stores each work as Gson JSON files in a per-template folder under the internal path, and lists
 * saved works for display. Every read and write goes through the private read and write helpers,
 * which resolve the file as work dir/templateId/fileName. read returns null for a missing or
 * unparsable file, and write creates the folder first. The progress file written by writeProgress
 * is what listArtworks reads back to decide which folders count as artworks.
 */
package com.garnelio.colorin;

import android.graphics.Point;

import com.belribex.pixelstar.entity.ArtworkDataBean;
import com.belribex.pixelstar.entity.ColorListBean;
import com.belribex.pixelstar.entity.CommConfig;
import com.belribex.pixelstar.entity.PixelBean;
import com.belribex.pixelstar.entity.TemplateProgressBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Downloaded templates, and one work folder per template id under the app's files dir holding the
 * saved cells, drawn points, colour list, progress and thumbnail as JSON and PNG.
 */
public final class TemplateStorage {
    public static final String progressFileName = "progress.json";
    public static final String thumbFileName = "thumb.png";
    private static final String pixelsFileName = "pixels.json";
    private static final String drawPointsFileName = "points.json";
    private static final String colorListFileName = "colors.json";

    // Progress is NaN (0/0) before the first cell is counted, which plain Gson refuses to write.
    private static final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    public static String getTemplateDir() {
        return CommConfig.getInternalPath() + "/template";
    }

    private static String getWorksDir() {
        return CommConfig.getInternalPath() + "/work";
    }

    public static String getWorkDir(String templateId) {
        return getWorksDir() + "/" + templateId;
    }

    public static String getThumbPath(String templateId) {
        return getWorkDir(templateId) + "/" + thumbFileName;
    }

    /**
     * The last path segment, without a query.
     */
    public static String getFileNameFromUrl(String url) {
        // Example: "a/b/pic.png?v=2" gives "pic.png". A string with no slash is kept whole,
        // because lastIndexOf returns -1 and the substring starts at 0.
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        return query >= 0 ? name.substring(0, query) : name;
    }

    /**
     * True when the cells, drawn points and colour list of a work are all saved.
     */
    public static boolean hasCompleteWork(String templateId) {
        String dir = getWorkDir(templateId);
        // The progress and thumbnail files are not checked, so a work can count as complete before
        // its first progress write.
        return new File(dir, pixelsFileName).exists()
                && new File(dir, drawPointsFileName).exists()
                && new File(dir, colorListFileName).exists();
    }

    public static PixelBean[][] readPixels(String templateId) {
        // Null when the file is missing or cannot be parsed as a two-dimensional array.
        return read(templateId, pixelsFileName, PixelBean[][].class);
    }

    public static void writePixels(String templateId, PixelBean[][] pixels) {
        write(templateId, pixelsFileName, pixels);
    }

    /**
     * Points are kept as {x, y} pairs.
     */
    public static List<Point> readDrawPoints(String templateId) {
        int[][] pairs = read(templateId, drawPointsFileName, int[][].class);
        if (pairs == null) {
            return null;
        }
        List<Point> points = new ArrayList<>();
        for (int[] pair : pairs) {
            // Each stored pair needs at least two numbers; any extra numbers are ignored.
            points.add(new Point(pair[0], pair[1]));
        }
        return points;
    }

    public static void writeDrawPoints(String templateId, List<Point> points) {
        int[][] pairs = new int[points.size()][];
        for (int i = 0; i < pairs.length; i++) {
            // Example: points (3,5) and (4,5) are written as [[3,5],[4,5]].
            pairs[i] = new int[]{points.get(i).x, points.get(i).y};
        }
        write(templateId, drawPointsFileName, pairs);
    }

    public static List<ColorListBean> readColorList(String templateId) {
        // The TypeToken keeps the element type that a plain List class would lose, so Gson builds
        // ColorListBean items instead of maps.
        return read(templateId, colorListFileName, new TypeToken<List<ColorListBean>>() {
        }.getType());
    }

    public static void writeColorList(String templateId, List<ColorListBean> colorList) {
        write(templateId, colorListFileName, colorList);
    }

    public static void writeProgress(String templateId, TemplateProgressBean progress) {
        write(templateId, progressFileName, progress);
    }

    /**
     * One artwork per work folder that has a progress file, newest first. The preview is the
     * folder's thumbnail.
     */
    public static List<ArtworkDataBean> listArtworks() {
        List<ArtworkDataBean> artworks = new ArrayList<>();
        File[] dirs = new File(getWorksDir()).listFiles();
        // listFiles gives null when the works folder does not exist yet, and that yields an empty
        // list.
        if (dirs == null) {
            return artworks;
        }
        for (File dir : dirs) {
            // The file written as a TemplateProgressBean is read here as an ArtworkDataBean, and
            // Gson matches fields by their JSON names. Folders with no readable progress file are
            // skipped.
            ArtworkDataBean artwork = read(dir.getName(), progressFileName, ArtworkDataBean.class);
            if (artwork == null) {
                continue;
            }
            // The id and preview come from the folder, overriding whatever the JSON held.
            artwork.setTemplateId(dir.getName());
            artwork.setPreview(getThumbPath(dir.getName()));
            artworks.add(artwork);
        }
        Collections.sort(artworks, new Comparator<ArtworkDataBean>() {
            @Override
            public int compare(ArtworkDataBean a, ArtworkDataBean b) {
                // The arguments are swapped (b before a) to sort by modify time in descending
                // order. The time is parsed as a decimal long, so for example 200 sorts before
                // 100.
                return Long.compare(Long.parseLong(b.getModifyTime()), Long.parseLong(a.getModifyTime()));
            }
        });
        return artworks;
    }

    private static <T> T read(String templateId, String fileName, Type type) {
        File file = new File(getWorkDir(templateId), fileName);
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            return gson.fromJson(reader, type);
        } catch (Exception e) {
            return null;
        }
    }

    private static void write(String templateId, String fileName, Object value) {
        File dir = new File(getWorkDir(templateId));
        // FileOutputStream does not create parent folders, so the work folder is made first. An
        // existing file is replaced whole, and any exception while writing is caught and ignored.
        dir.mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName)), "UTF-8")) {
            gson.toJson(value, writer);
        } catch (Exception e) {
        }
    }
}
