// Stand-in (test only) for Android's print framework and the WebView's part in printing.
package com.mirazo.SMSBackupRestore.stubs;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for Android's print framework and for the web engine's part in printing, which
 * Robolectric lacks (its WebView never finishes a page and makes no print adapter). A WebView
 * finishes loading each page it is given and makes a print adapter that writes that page;
 * PrintManager.print spools the adapter's document (layout, then write) as the print spooler does
 * before its print dialog, and keeps the job's name and document. A test registers both with
 * {@code @Config(shadows = {PrintFramework.PrintManagerStandIn.class, PrintFramework.WebViewStandIn.class})}.
 */
public final class PrintFramework {
    /** The names of the print jobs, in print order. */
    public static final List<String> jobNames = new ArrayList<>();
    /** The spooled documents of the print jobs, in print order. */
    public static final List<String> documents = new ArrayList<>();

    private PrintFramework() {
    }

    @Implements(PrintManager.class)
    public static class PrintManagerStandIn {
        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
                                 PrintAttributes attributes) throws IOException {
            File spooled = File.createTempFile("print-job", ".spool");
            documentAdapter.onStart();
            documentAdapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            }, null);
            try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(spooled,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE)) {
                documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination,
                        new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                        });
            }
            documentAdapter.onFinish();
            jobNames.add(printJobName);
            documents.add(new String(Files.readAllBytes(spooled.toPath()), StandardCharsets.UTF_8));
            spooled.delete();
            return null;
        }
    }

    @Implements(WebView.class)
    public static class WebViewStandIn extends ShadowWebView {
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                           String historyUrl) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter() {
            return new PageAdapter(getLastLoadDataWithBaseURL().data);
        }
    }

    /** Writes the page it was made from as the document. */
    private static class PageAdapter extends PrintDocumentAdapter {
        private final String mPage;

        PageAdapter(String page) {
            mPage = page;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback,
                             android.os.Bundle extras) {
            callback.onLayoutFinished(new PrintDocumentInfo.Builder("page").build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            // The print framework closes the destination.
            try {
                new FileOutputStream(destination.getFileDescriptor()).write(mPage.getBytes(StandardCharsets.UTF_8));
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
            }
        }
    }
}
