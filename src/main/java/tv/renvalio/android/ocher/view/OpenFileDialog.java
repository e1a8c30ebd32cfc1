/*
 * Builds a dialog whose content is a list view for browsing the file system from "/" and choosing
 * a folder or a matching file. createDialog creates FileSelectView and then gives it the dialog,
 * so that a choice can close it. The view keeps the folder being shown in path. refresh rebuilds
 * items and the adapter each time a folder is opened. onItemClick reads that same items list by
 * position, so the rows and the list always stay in step. The rows are, in order: root, "pick this
 * folder", the sub-folders, then the matching files.
 */
package tv.renvalio.android.ocher.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A simple folder chooser. The list shows the root entry, the entry that picks the folder being
 * shown, its sub-folders and the files whose extension is listed in suffix (e.g. ".wav;"). A tap on
 * a folder opens it; picking the folder (or a file) passes its path to the callback under "path".
 * Icons come from the images map: "/" root, "当前选择目录.." pick this folder, "." folder, an
 * extension without the dot for such files, "" any other file.
 */
public class OpenFileDialog {

    /**
     * Name, path and icon key of row 0.
     */
    private static final String ROOT = "/";
    /**
     * Name and icon key of row 1, whose path is the folder being shown.
     */
    private static final String CHOOSE_CURRENT = "当前选择目录..";

    public static Dialog createDialog(int id, Context context, String title,
            CallbackBundle callback, String suffix, Map<String, Integer> images) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        FileSelectView view = new FileSelectView(context, callback, suffix, images);
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.setTitle(title);
        // Set after the view exists, so onItemClick can dismiss the dialog. It is null until then,
        // which is why onItemClick checks it.
        view.dialog = dialog;
        return dialog;
    }

    private static class FileSelectView extends ListView implements AdapterView.OnItemClickListener {
        private final CallbackBundle callback;
        /**
         * Lower-cased extensions including the dot. For example, ".wav;.MP3" gives ".wav" and
         * ".mp3". Empty pieces, such as one after a trailing ";", are dropped.
         */
        private final List<String> suffixes = new ArrayList<String>();
        private final Map<String, Integer> images;
        private String path = ROOT;
        private List<Map<String, Object>> items;
        Dialog dialog;

        FileSelectView(Context context, CallbackBundle callback, String suffix,
                Map<String, Integer> images) {
            super(context);
            this.callback = callback;
            this.images = images;
            // A null suffix leaves suffixes empty, so no file is listed, only folders.
            if (suffix != null) {
                for (String s : suffix.toLowerCase(Locale.US).split(";")) {
                    if (s.length() > 0) {
                        suffixes.add(s);
                    }
                }
            }
            setOnItemClickListener(this);
            // The first listing is of "/".
            refresh();
        }

        private Integer imageOf(String key) {
            // A key missing from the map falls back to the "" icon. A null map gives every row no
            // icon.
            Integer image = images == null ? null : images.get(key);
            if (image == null && images != null) {
                image = images.get("");
            }
            return image;
        }

        /**
         * Each row is a map with "name", "path" and "img". These are the keys that the
         * SimpleAdapter binds and that onItemClick reads.
         */
        private Map<String, Object> item(String name, String itemPath, String imageKey) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", name);
            map.put("path", itemPath);
            map.put("img", imageOf(imageKey));
            return map;
        }

        private void refresh() {
            items = new ArrayList<Map<String, Object>>();
            items.add(item(ROOT, ROOT, ROOT));
            items.add(item(CHOOSE_CURRENT, path, CHOOSE_CURRENT));

            // listFiles returns null for a folder that cannot be read. In that case only the two
            // fixed rows are shown.
            File[] files = new File(path).listFiles();
            if (files != null) {
                Arrays.sort(files);
                // Matching files are gathered apart and appended after every folder, so folders
                // always come first.
                List<Map<String, Object>> fileItems = new ArrayList<Map<String, Object>>();
                for (File file : files) {
                    String name = file.getName();
                    if (file.isDirectory()) {
                        items.add(item(name, file.getAbsolutePath(), "."));
                    } else {
                        String lower = name.toLowerCase(Locale.US);
                        int dot = lower.lastIndexOf('.');
                        // The extension is everything from the last dot, lower-cased: "Song.WAV"
                        // gives ".wav". A name without a dot gives "", which never matches because
                        // empty suffixes are dropped.
                        String ext = dot >= 0 ? lower.substring(dot) : "";
                        if (suffixes.contains(ext)) {
                            // The icon key drops the dot, so ".wav" looks up "wav".
                            fileItems.add(item(name, file.getAbsolutePath(), ext.substring(1)));
                        }
                    }
                }
                items.addAll(fileItems);
            }
            setAdapter(new SimpleAdapter(getContext(), items,
                    android.R.layout.activity_list_item, new String[] {"img", "name"},
                    new int[] {android.R.id.icon, android.R.id.text1}));
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes items, the same list the adapter shows.
            String itemPath = (String) items.get(position).get("path");
            File file = new File(itemPath);
            // Row 1 is the "pick this folder" entry.
            if (position == 1 || file.isFile()) {
                Bundle bundle = new Bundle();
                bundle.putString("path", itemPath);
                // The callback runs before the dialog is dismissed.
                callback.callback(bundle);
                if (dialog != null) {
                    dialog.dismiss();
                }
            } else {
                // Any other row, the root included, is a folder. The view moves into it and
                // rebuilds all rows.
                path = itemPath;
                refresh();
            }
        }
    }
}
