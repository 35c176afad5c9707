package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for AndroidPdfViewer's render listener (2.x API; the library is not served): told once
 * the document is loaded.
 */
public interface OnRenderListener {

    /** nbPages: the document's page count; the size is that of its first page, fitted to the view's width. */
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
