package com.pelvino.triton.drawing;

import com.pelvino.triton.apputils.AppPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScribbleStore {

    /**
     * Keyed by the id given to get. init replaces the whole map. Lookups return
     * the stored list itself, or null for an unknown id.
     */
    private static Map<String, List<List<ScribblePoint>>> scribbles = new HashMap<>();

    public static List<List<ScribblePoint>> get(String cleanId) {
        return scribbles.get(cleanId);
    }

    public static void init() {
        Object obj = AppPrefs.readObjectFile("scribble.spm");
        if (obj != null) {
            //noinspection unchecked
            scribbles = (Map<String, List<List<ScribblePoint>>>) obj;
        }
    }
}
