/*
 * Stands in for Android's PdfRenderer under Robolectric, taking page count and page sizes from the
 * PDF's text rather than from a native engine. The constructor reads the whole descriptor, checks
 * the header and records one width/height pair per matching page object. openPage builds a real
 * Page reflectively; its constructor is routed to ShadowPage, which looks up its size by index in
 * the renderer's shadow. Rendering and closing a page do nothing, and close() closes only the
 * descriptor.
 */
package com.melterio.preview;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.google.common.io.ByteStreams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric has no PDF engine (Android's PdfRenderer runs on native pdfium, which neither its
 * legacy nor its native graphics mode brings), so under test the renderer reads a PDF's page
 * objects and their MediaBox sizes from the file it is given, and draws nothing on a page.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * Finds a /Type /Page dictionary (the lookahead excludes /Pages) followed, with no '>' in
     * between, by its /MediaBox; groups 1 to 4 are the box's lower-left x and y and upper-right x
     * and y. A page whose MediaBox comes before /Type, is inherited from a parent, or uses
     * negative numbers is not counted.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)[^>]*?/MediaBox\\s*\\[\\s*([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)");

    /**
     * Passed to the Page constructor so ShadowPage can extract this shadow from it.
     */
    @RealObject
    private PdfRenderer mRealRenderer;
    private ParcelFileDescriptor mInput;
    /**
     * One {width, height} per page in file order; the list index is the page index.
     */
    private final List<int[]> mPageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        mInput = input;
        // ISO-8859-1 maps every byte to one char, so binary streams decode without error and the
        // regex can scan the whole file.
        String content = new String(ByteStreams.toByteArray(new FileInputStream(input.getFileDescriptor())), StandardCharsets.ISO_8859_1);
        if (!content.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        Matcher page = PAGE.matcher(content);
        while (page.find()) {
            // Sizes are upper minus lower corner, truncated to int: [0 0 612 792] gives {612,
            // 792}, and [10.5 0 600.9 842] gives {590, 842}.
            mPageSizes.add(new int[]{
                    (int) (Float.parseFloat(page.group(3)) - Float.parseFloat(page.group(1))),
                    (int) (Float.parseFloat(page.group(4)) - Float.parseFloat(page.group(2)))});
        }
    }

    @Implementation
    protected int getPageCount() {
        return mPageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Checking here keeps ShadowPage's list lookup in range; a file with no matched pages
        // rejects every index.
        if (index < 0 || index >= mPageSizes.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        // Robolectric routes this constructor call to ShadowPage.__constructor__.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, mRealRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            mInput.close();
        } catch (IOException ignored) {
        }
    }


    /** A page of the file: its size in points; rendering leaves the bitmap as it is. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int[] mSize;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Shares the renderer's size array for this index.
            mSize = ((ShadowPdfRenderer) Shadow.extract(renderer)).mPageSizes.get(index);
        }

        @Implementation
        protected int getWidth() {
            return mSize[0];
        }

        @Implementation
        protected int getHeight() {
            return mSize[1];
        }

        /**
         * Leaves the destination bitmap unchanged, so tests see only sizes, never pixels.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
