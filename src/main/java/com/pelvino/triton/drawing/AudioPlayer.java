/*
 * Shows a set of canned reply texts inside a WebView and hands the chosen text to a listener. The
 * list lives in one static field shared by every instance; it is read from a file or seeded with
 * defaults, and each static edit writes it back. attach must run first, since it binds the
 * container and WebView that the other instance methods use, then loads the list and a bundled
 * HTML page. When the page finishes, the client pushes theme colours and one label per row through
 * JavaScript, and a tap calls back through the bridge with the row's index, which is resolved on
 * the UI thread.
 */
package com.pelvino.triton.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.ChatHelper.InfoRow;
import com.pelvino.triton.ChatViewController;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Random;

public class AudioPlayer {
    private WebView webView = null;
    private RelativeLayout container;
    private SelectionListener listener;

    /**
     * Null until the first attach loads it, so the static helpers that read it depend on attach
     * having run.
     */
    private static ArrayList<InfoRow> predefinedTexts;

    private static InfoRow createPredefined(String name) {
        return createInfoRow("", name, true);
    }

    public static InfoRow createInfoRow(String name, String value, boolean auraCard) {
        // The id joins D or U, a random number from 1 to 1000, the current list size and the clock
        // in milliseconds, e.g. D57_3_ followed by the time for a row created when three are
        // already listed.
        int ID = new Random().nextInt(1000) + 1;

        String id = (auraCard ? "D" : "U") + ID + "_"
                + predefinedTexts.size() + "_"
                + System.currentTimeMillis();

        value = LanguageManager.getLocalized(name, value);
        return new InfoRow(id, name, value, auraCard);
    }

    public static ArrayList<InfoRow> copyPredefinedTexts() {
        return new ArrayList<>(predefinedTexts);
    }

    private void loadPredefinedTexts() {
        // Runs only when the list is missing or empty, so a second attach keeps edits already made
        // in memory.
        if (predefinedTexts == null || predefinedTexts.size() == 0) {
            Object obj = AppPrefs.readObjectFile(".spmfn.dat");
            if (obj != null)
                predefinedTexts = (ArrayList<InfoRow>) obj;

            // A missing or empty file falls through to the fourteen built-in texts, which are
            // saved at once so later loads read them back.
            if (predefinedTexts == null || predefinedTexts.size() == 0) {
                if (predefinedTexts == null)
                    predefinedTexts = new ArrayList<>();

                predefinedTexts.add(createPredefined("How are you?"));
                predefinedTexts.add(createPredefined("What's up?"));
                predefinedTexts.add(createPredefined("Busy, call you later"));
                predefinedTexts.add(createPredefined("In a meeting"));
                predefinedTexts.add(createPredefined("Awesome"));
                predefinedTexts.add(createPredefined("Love it"));
                predefinedTexts.add(createPredefined("Catch you later"));
                predefinedTexts.add(createPredefined("Just kidding"));
                predefinedTexts.add(createPredefined("Have a nice day"));
                predefinedTexts.add(createPredefined("Good luck"));
                predefinedTexts.add(createPredefined("Never mind"));
                predefinedTexts.add(createPredefined("Thanks"));
                predefinedTexts.add(createPredefined("Oh, really?"));
                predefinedTexts.add(createPredefined("Be right back"));
                AppPrefs.writeObjectFile(".spmfn.dat", predefinedTexts);
            }
        }
    }

    public static void removePredefined(InfoRow row, boolean doWriteObj) {
        if (row != null) {
            boolean found = false;
            // Rows match by id, not by text; only the first match is removed, and the break leaves
            // the loop before the iterator sees the changed list.
            for (InfoRow r : predefinedTexts) {
                if (r.id.equals(row.id)) {
                    found = true;
                    predefinedTexts.remove(r);
                    break;
                }
            }

            if (found && doWriteObj)
                AppPrefs.writeObjectFile(".spmfn.dat", predefinedTexts);
        }
    }

    public static void replacePredefined(InfoRow oldRow, InfoRow newRow) {
        // The old row is removed without saving and the new row goes to the front, so the file is
        // written once; the new row is added and saved even when the old one is not found.
        removePredefined(oldRow, false);
        predefinedTexts.add(0, newRow);
        AppPrefs.writeObjectFile(".spmfn.dat", predefinedTexts);
    }

    public void attach(RelativeLayout container) {
        this.container = container;

        webView = container.findViewById(R.id.cvfWvPredefined);

        ImageView imageView = container.findViewById(R.id.cvfIvAddPredefined);
        imageView.setVisibility(View.VISIBLE);
        imageView.setColorFilter(MainActivity.getLastMsgTextColor());

        // Sizes the WebView before the page loads, which needs the webView lookup above to have
        // run.
        updateHeight();
        loadPredefinedTexts();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        JsBridge jsBridge = new JsBridge(MainActivity.getInstance());
        // The page reaches this object as the global named Android.
        webView.addJavascriptInterface(jsBridge, "Android");
        webView.setWebViewClient(new PredefinedWebViewClient());
        webView.loadUrl("file:///android_asset/predefinedtext/index.html");

        imageView.setOnClickListener(v -> {
            if (ChatViewController.isChatActive())
                ChatViewController.getInstance().closeActionMode();
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.PredefinedText);
        });
    }

    public boolean isVisible() {
        return container.getVisibility() == View.VISIBLE;
    }

    public void refresh() {
        updateHeight();
    }

    public void updateHeight() {
        // Height in dp: 200 in portrait, halved to 100 in landscape on small or normal screens,
        // and cut to 150 in landscape on larger ones.
        int h = 200;
        if (ScreenUtils.isNormalOrSmall) {
            if (ScreenUtils.getScreenInfo().isLandscape())
                h = h / 2;
        } else {
            if (ScreenUtils.getScreenInfo().isLandscape())
                h = h * 3 / 4;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(h));
        webView.setLayoutParams(params);
    }

    public void setListener(SelectionListener l) {
        listener = l;
    }

    public void setVisible(boolean flag) {
        container.setVisibility((flag ? View.VISIBLE : View.GONE));
    }

    private class PredefinedWebViewClient extends WebViewClient {
        private void pushColorsAndLabels() {
            String backColor = toHex(MainActivity.getThemeColorAccent());
            String screenColor;
            String fontColor;
            if (ThemeManager.isDark()) {
                fontColor = toHex(MainActivity.getLastMsgTextColor());
                screenColor = toHex(MainActivity.getThemeColorSecondary());
            } else {
                fontColor = toHex(Color.BLACK);
                screenColor = toHex(MainActivity.getTabColor(false));
            }

            webView.evaluateJavascript("setColor('" + backColor + "', '" + screenColor + "', '" + fontColor + "')", null);

            int i = 0;
            for (InfoRow ir : predefinedTexts) {
                // Quotes become HTML entities so the text cannot end the single-quoted JavaScript
                // argument early; the label id is the row's list position, which the page later
                // sends back.
                String text = MessageHelper.formatEscapedText(ir.value, false, false, false);
                text = text.replace("'", "&#39;");
                text = text.replace("\"", "&#34;");
                webView.evaluateJavascript("createNewLabelElement('" + (i++) + "', '" + text + "')", null);
            }
        }

        private void applyBackground(int bgColor) {
            webView.setBackgroundColor(bgColor);
        }

        private String toHex(int color) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            // Alpha is dropped, so 0xFF336699 becomes #336699.
            return String.format("#%02x%02x%02x", red, green, blue);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.postDelayed(() -> pushColorsAndLabels(), 10);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Paints the WebView in the theme's primary colour before the page has drawn anything.
            applyBackground(MainActivity.getThemeColorPrimary());
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private class JsBridge {
        public JsBridge(Context context) {
        }

        private void selectIndex(String param) {
            if (listener != null) {
                // The index must be a valid position in the current list; the row's value, not its
                // id, goes to the listener.
                InfoRow ir = predefinedTexts.get(Integer.parseInt(param));
                listener.onSelected(true, ir.value);
            }
        }

        @JavascriptInterface  /** !!!  LOW LEVEL WORKER THREAD  !!! */
        public void receiveValueFromJs(String value) {
            String prefix = "showLabelValue";
            if (value.contains(prefix)) {
                // Takes the text after the last '#', so showLabelValue#3 selects row 3.
                String id = value.substring(value.lastIndexOf('#') + 1);

                // The bridge method is not called on the UI thread, so the list lookup and the
                // listener call are posted to it.
                MainActivity.getInstance().runOnUiThread(() -> {
                    selectIndex(id);
                });
            }
        }
    }

    public interface SelectionListener {
        /**
         * selected is always true when called from this class.
         */
        void onSelected(boolean selected, String text);
    }
}
