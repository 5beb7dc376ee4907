/*
 * Collects images into one entry per containing folder, keyed by the folder's absolute path, in a
 * map that keeps insertion order. Paths come from a media store query sorted by date modified, and
 * only when that yields nothing from a bounded walk of external storage. Both sources feed the
 * same addImage step, so the result has the same shape either way.
 */
package com.landatro.doctormrb.activity.mine.engine;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the image folders on external storage for the photo picker.
 */
public class BitmapLoader {

    /**
     * How many directory levels below the storage root the fallback walk descends.
     */
    private static final int MAX_DEPTH = 4;

    private Context context;

    public BitmapLoader(Context context) {
        this.context = context;
    }

    /**
     * Every folder that holds at least one image, each with its image paths, newest first. The
     * media store is asked first; when it yields nothing, external storage is walked instead.
     * Never returns null, and every folder has at least one path.
     */
    public List<FileTraversal> listImageFolders() {
        // Insertion order is kept, so folders appear in the order of their newest image.
        Map<String, FileTraversal> folders = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(column);
                    if (path != null) {
                        addImage(folders, new File(path));
                    }
                }
            }
        } catch (Exception e) {
            // Without a media store (or without permission to read it) the walk below is used.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The walk runs only when the media store found no image at all, never to add to a partial
        // result.
        if (folders.isEmpty()) {
            walk(Environment.getExternalStorageDirectory(), 0, folders);
        }
        // Copied into a new list, so callers can change it without touching the map.
        return new ArrayList<>(folders.values());
    }

    private void walk(File dir, int depth, Map<String, FileTraversal> folders) {
        // listFiles returns null for unreadable folders or on an I/O error, and such a folder is
        // skipped.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Newest first, as in the media store query.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            // Names starting with a dot are skipped, for files and folders alike, so hidden trees
            // are never entered.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                // The root is depth 0, so folders down to depth 4 are read, and anything deeper is
                // skipped.
                if (depth < MAX_DEPTH) {
                    walk(file, depth + 1, folders);
                }
            } else if (isImage(file.getName())) {
                addImage(folders, file);
            }
        }
    }

    private static boolean isImage(String name) {
        // Lower-casing makes the match ignore case, so .JPG and .Png count as images.
        String lower = name.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }

    private static void addImage(Map<String, FileTraversal> folders, File file) {
        File parent = file.getParentFile();
        if (parent == null) {
            return;
        }
        // The full path is the key, so two folders with the same name in different places stay
        // separate entries.
        String key = parent.getAbsolutePath();
        FileTraversal folder = folders.get(key);
        if (folder == null) {
            folder = new FileTraversal();
            folder.folderName = parent.getName();
            folders.put(key, folder);
        }
        folder.filePaths.add(file.getAbsolutePath());
    }
}
