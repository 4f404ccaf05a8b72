/*
 * Prints HTML through a shared WebView. Print loads the markup into a WebView. When the page
 * finishes loading, the WebView's print adapter is handed to the system PrintManager, and the
 * WebView reference is dropped so the next call builds a fresh one.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirazo.SMSBackupRestore.R;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PrintHelper {

    /**
     * A lazily created single instance. Instance() does no locking.
     */
    private static PrintHelper mPrintHelper;

    protected PrintHelper() {}

    public static PrintHelper Instance() {
        if(mPrintHelper == null) {
            mPrintHelper = new PrintHelper();
        }
        return mPrintHelper;
    }

    /**
     * Kept while a page loads so the print callback can reach it. It is cleared after every print
     * attempt.
     */
    private WebView mWebView;

    public void Print(final Context context, StringBuilder contentToPrint) {

        if (mWebView == null) {
            mWebView = new WebView(context);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any navigated URL itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    LogHelper.logInfo("Page for printing finished loading");
                    // Get a PrintManager instance

                    PrintManager printManager = (PrintManager) context
                            .getSystemService(Context.PRINT_SERVICE);
                    // The adapter is taken only after loading finishes, so it holds the rendered
                    // content.
                    PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter();

                    String title = context.getString(R.string.app_name) + " Document";
                    printManager.print(title, printAdapter, new PrintAttributes.Builder().build());
                } catch (Exception ex) {
                    LogHelper.logError("Could not print", ex);
                } finally {
                    // Cleared on success or failure, so a later Print never reuses a WebView that
                    // has already printed.
                    mWebView = null;
                }

            }
        });

        // A null base URL loads the markup with no base for relative links.
        mWebView.loadDataWithBaseURL(null, contentToPrint.toString(), "text/HTML", "UTF-8", null);
    }
}
