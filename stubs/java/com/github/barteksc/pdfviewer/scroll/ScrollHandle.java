package com.github.barteksc.pdfviewer.scroll;

/**
 * Stand-in for AndroidPdfViewer's scroll handle type (2.x API; the library is not served). The app
 * passes none.
 */
public interface ScrollHandle {
}
