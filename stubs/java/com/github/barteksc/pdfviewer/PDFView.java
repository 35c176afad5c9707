/*
 * Nothing is drawn and no PDF engine is used, unlike the library's renderer: load() scans the
 * file's text with regular expressions, so a file whose page tree or /MediaBox it cannot match
 * reports zero pages or a zero size instead of failing.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for AndroidPdfViewer's PDFView (its 2.x API is not served, and it is a renderer): a plain
 * View that draws nothing. fromUri(..)...load() reads the file and reports its page count, read from
 * the PDF's page tree, and its first page's size through OnRenderListener.onInitiallyRendered on
 * the main thread. The display options are accepted and change nothing.
 */
public class PDFView extends View {

    private static final String TAG = "PDFView";
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern CATALOG = Pattern.compile("/Type\\s*/Catalog\\b");
    private static final Pattern PAGES_REF = Pattern.compile("/Pages\\s+(\\d+)\\s+(\\d+)\\s+R");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    /** Pages of the root page tree (the catalog's /Pages), else the page objects counted. */
    static int countPages(String pdf) {
        Map<String, String> objects = new HashMap<>();
        Matcher object = OBJECT.matcher(pdf);
        while (object.find()) {
            objects.put(object.group(1) + " " + object.group(2), object.group(3));
        }
        for (String body : objects.values()) {
            Matcher pagesRef = PAGES_REF.matcher(body);
            if (CATALOG.matcher(body).find() && pagesRef.find()) {
                String pages = objects.get(pagesRef.group(1) + " " + pagesRef.group(2));
                Matcher count = COUNT.matcher(pages == null ? "" : pages);
                if (count.find()) {
                    return Integer.parseInt(count.group(1));
                }
            }
        }
        int pages = 0;
        Matcher page = PAGE.matcher(pdf);
        while (page.find()) {
            pages++;
        }
        return pages;
    }

    public class Configurator {

        private final Uri mUri;
        private OnRenderListener mOnRenderListener;

        private Configurator(Uri uri) {
            mUri = uri;
        }

        /**
         * Each display option here, like scrollHandle, only returns this, whereas in the library
         * they configure swiping, the start page, spacing and the other rendering they name.
         */
        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            return this;
        }

        public Configurator onRender(OnRenderListener onRenderListener) {
            mOnRenderListener = onRenderListener;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public void load() {
            String pdf;
            try (InputStream in = getContext().getContentResolver().openInputStream(mUri)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, read);
                }
                pdf = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Cannot read " + mUri, e);
                return;
            }
            final int pages = countPages(pdf);
            Matcher box = MEDIA_BOX.matcher(pdf);
            float width = 0, height = 0;
            if (box.find()) {
                width = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
                height = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
            }
            float scale = getWidth() > 0 && width > 0 ? getWidth() / width : 1f;
            final float pageWidth = width * scale, pageHeight = height * scale;
            if (mOnRenderListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mOnRenderListener.onInitiallyRendered(pages, pageWidth, pageHeight);
                    }
                });
            }
        }
    }
}
