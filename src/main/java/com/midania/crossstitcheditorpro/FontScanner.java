/*
 * Finds font files in fixed system folders and in a fonts folder on external storage, mapping each
 * full name that TtfNameReader reads to the file's absolute path. Returns null rather than an
 * empty map when nothing is found.
 */
package com.midania.crossstitcheditorpro;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;

class FontScanner {

    public static HashMap<String, String> scanFontFiles() {
        String[] systemFontDirs = new String[]{"/system/fonts", "/system/font", "/data/fonts", ""};
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // The fourth slot is filled only when external storage is mounted.
            systemFontDirs[3] = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fonts";
        }

        HashMap<String, String> fontMap = new HashMap<>();
        TtfNameReader ttfFontReader = new TtfNameReader();
        for (String directoryName : systemFontDirs) {
            File directory = new File(directoryName);
            if (directory.exists()) {
                File[] files = directory.listFiles();
                if (files == null) {
                    continue;
                }
                for (File ff : files) {
                    String fontName = ttfFontReader.readFullName(ff.getAbsolutePath());
                    if (fontName != null) {
                        // Files whose name cannot be read are skipped; a name found twice keeps
                        // the path from the later folder, so external storage overrides system
                        // fonts.
                        fontMap.put(fontName, ff.getAbsolutePath());
                    }
                }
            }
        }
        if (fontMap.isEmpty()) {
            return null;
        }
        return fontMap;
    }
}
