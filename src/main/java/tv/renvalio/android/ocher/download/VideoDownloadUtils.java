/*
 * Finds the download storage root and rebuilds lists of download tasks from what is on disk.
 * getBasePath reads the root from shared preferences once and keeps it in a static field.
 * getDownloadFolderPath, resumeTaskInfo and resumePreviousTaskInfo all build their folders from
 * that root, and setBasePath replaces it, saves it and passes it to HHDownloadService.
 * resumeTaskInfo reads one JSON file per task folder under cache/, while resumePreviousTaskInfo
 * groups loose .mp4 files found directly under the root. isNetworkAvaliable checks the current
 * connection against the mobile-data preference.
 */
package tv.renvalio.android.ocher.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import in.renvalio.peterson.network.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.hhdownloadmanager.service.HHDownloadService;

public class VideoDownloadUtils {

    /**
     * Cached root, always ending in '/'. It is null until getBasePath first runs, and every caller
     * in the process shares it.
     */
    private static String basePath;

    /**
     * The lazy group 1 stops at the last '-digits' before '.mp4', so '/x/a-1-2.mp4' gives group 1
     * '/x/a-1' and group 2 '2'. The pattern is matched against the full path, so the title still
     * needs FilenameUtils.getName afterwards.
     */
    private static final Pattern PREVIOUS_FILE_NAME_PATTERN = Pattern.compile("(.*?)-(\\d+)\\.mp4$");
    private static final String DEFAULT_BASE_PATH = StorageUtils.FILE_ROOT + "/";

    /**
     * Returns one task for each subfolder of cache/ that holds video_info.json. The list is empty
     * when the folder is missing or cannot be listed.
     */
    public static List<VideoDownloadTask.VideoDownloadTaskInfo> resumeTaskInfo(Context context) {
        List<VideoDownloadTask.VideoDownloadTaskInfo> tasks = new ArrayList<>();
        File file = new File(getDownloadFolderPath(context));
        if (file.exists() && file.listFiles() != null) {
            for (File f : file.listFiles()) {
                File json = null;
                if (f.isDirectory()) {
                    json = new File(f.getAbsoluteFile(), "video_info.json");
                }
                if (json == null || !json.exists()) {
                    // entries without task info are leftovers and get removed
                    try {
                        if (f.isDirectory()) {
                            FileUtils.deleteDirectory(f);
                        } else if (f.isFile()) {
                            FileUtils.deleteQuietly(f);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A file that fails to parse is only logged and skipped. Its folder stays on
                    // disk, so the next run tries it again.
                    try {
                        VideoDownloadTask.VideoDownloadTaskInfo task = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(json, VideoDownloadTask.VideoDownloadTaskInfo.class);
                        tasks.add(task);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return tasks;
    }


    /**
     * Rebuilds tasks from loose .mp4 files directly under the base path, not under cache/. A file
     * without a "-number" suffix, or whose number exceeds int range, is stored under its own name
     * at section key 0. A second file with the same title and key replaces the first in the
     * SparseArray.
     */
    public static List<VideoDownloadTask.VideoDownloadTaskInfo> resumePreviousTaskInfo(Context context) {
        List<VideoDownloadTask.VideoDownloadTaskInfo> tasks = new ArrayList<>();
        Map<String, SparseArray<String>> taskMap = new HashMap<>();
        File file = new File(getBasePath(context));
        File[] files = file.listFiles();
        if (!file.exists() || files == null) return tasks;
        for (File f : files) {
            if (f.isFile()) {
                if (f.getAbsolutePath().endsWith(".mp4")) {
                    String absolutePath = f.getAbsolutePath();
                    Matcher matcher = PREVIOUS_FILE_NAME_PATTERN.matcher(absolutePath);
                    String fileName = FilenameUtils.getName(absolutePath);
                    String no = null;
                    // files named "<title>-<section>.mp4" are grouped by title
                    if (matcher.find()) {
                        try {
                            Integer.parseInt(matcher.group(2));
                            fileName = FilenameUtils.getName(matcher.group(1));
                            no = matcher.group(2);
                        } catch (NumberFormatException e) {
                            // a suffix beyond int range is not a section number, so the file is
                            // kept under its own name
                        }
                    }
                    // The title key is the bare file name, so the same title in different paths
                    // would merge, but only files directly under the root are listed here.
                    if (!taskMap.containsKey(fileName)) {
                        taskMap.put(fileName, new SparseArray<String>());
                    }
                    // A file with no section number takes key 0, so 'clip.mp4' becomes its own
                    // task titled 'clip.mp4'. 'show-2.mp4' and 'show-5.mp4' both go under 'show'
                    // with keys 2 and 5.
                    taskMap.get(fileName).put(no == null ? 0 : Integer.valueOf(no), absolutePath);
                }
            }
        }
        // Keys come in HashMap order, so the returned tasks are not sorted by title.
        for (String fileName : taskMap.keySet()) {
            VideoDownloadTask.VideoDownloadTaskInfo task = new VideoDownloadTask.VideoDownloadTaskInfo();
            task.setTitle(fileName);
            SparseArray<String> names = taskMap.get(fileName);
            List<VideoSection> sections = new ArrayList<>();
            // SparseArray returns its keys in ascending order, and the sections are renumbered
            // from 0 by position. Keys 2 and 5 therefore become section 0 (show-2.mp4) and section
            // 1 (show-5.mp4), and the gap is dropped.
            for (int i = 0; i < names.size(); i++) {
                VideoSection section = new VideoSection();
                section.setNo(i);
                section.setFileName(names.valueAt(i));
                sections.add(section);
            }
            task.setSections(sections);
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * When the '3G' flag under the 'Setting' preferences is unset or false, this returns true only
     * while Wi-Fi is connected.
     */
    public static boolean isNetworkAvaliable(Context context) {
        SharedPreferences sharedata = context.getSharedPreferences("Setting", 0);
        // downloads over mobile data only when "3G" is enabled
        boolean download = !sharedata.getBoolean("3G", false);
        if (download) {
            return NetworkUtils.isWifiConnected(context);
        } else {
            return NetworkUtils.isNetworkAvailable(context);
        }
    }

    /**
     * Reads preferences only on the first call. Later calls return the cached value even if the
     * stored preference is changed by anything other than setBasePath. A trailing '/' is added so
     * callers can append names, e.g. '/sdcard/x' becomes '/sdcard/x/'.
     */
    public static String getBasePath(Context context) {
        if (basePath == null) {
            SharedPreferences sharedata = context.getSharedPreferences("DownlaodFilePath", 0);
            basePath = sharedata.getString("path", DEFAULT_BASE_PATH);
            if (!basePath.endsWith("/")) {
                basePath = basePath + "/";
            }
        }
        return basePath;
    }

    /**
     * Precondition: basePath must already hold a value from getBasePath, because it is compared
     * directly. A path that is unchanged after adding the slash does nothing. A new path creates
     * its last directory level if it is absent, saves the path with apply(), replaces the cache,
     * and then starts HHDownloadService with type 13 and the new root.
     */
    public static void setBasePath(String path, Context context) {
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        if (!basePath.equals(path)) {
            File file = new File(path);
            if (!file.exists() || !file.isDirectory()) {
                file.mkdir();
            }
            SharedPreferences.Editor editor = context.getSharedPreferences("DownlaodFilePath", 0).edit();
            editor.putString("path", path);
            editor.apply();
            basePath = path;
            Intent intent = new Intent(context, HHDownloadService.class);
            intent.putExtra("type", 13);
            intent.putExtra("root_path", basePath);
            context.startService(intent);
        }
    }

    /**
     * The cache/ subfolder that resumeTaskInfo reads, e.g. root '/sdcard/x/' gives
     * '/sdcard/x/cache/'.
     */
    public static String getDownloadFolderPath(Context context) {
        return getBasePath(context) + "cache/";
    }

}
