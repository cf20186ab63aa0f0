/*
 * Resolves a media link by loading a page in a WebView on the main thread while fetch waits on
 * this object for up to 50 seconds. The page reports back through console messages: a line
 * starting with "zzzzzzzz" stores the rest in the entry's fallbackPath, one starting with
 * "eeeeeeee" sets a localized error, and both wake the waiting thread. resultUrl, traceLog and
 * consoleLog are shared between that thread and the UI callbacks. One WebSession and its WebView
 * are created lazily and reused, and after each wait the view is reset on the main thread if it is
 * still loading.
 */
package app.net.request;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.cache.model.CacheEntry;
import app.settings.AppConstants;
import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.R;
import com.selnemex.forel.skumbria.strings.ObfuscatedStrings;

public class WebViewResolver extends BaseFetcher {
    /**
     * Stays null on the success path, since a reported URL goes into the entry; fetch returns it,
     * so null means no message.
     */
    public String resultUrl = null;

    public String traceLog;
    public String consoleLog;

    public class UrlHolder {
        public final String token = ObfuscatedStrings.getInstance().decode("");

        private UrlHolder() {
        }
    }

    public UrlHolder urlHolder = new UrlHolder();

    public WebViewResolver(FetchManager.Settings constants) {
        super(constants, 4);
    }

    /**
     * Besides setting the cancel flag, a page that is still loading is stopped so its callbacks no
     * longer report.
     */
    @Override
    public void cancel() {
        super.cancel();
        if ((this.webSession != null) && this.webSession.loading) {
            this.webSession.resetWebView();
        }
    }

    @Override
    public String fetch(final CacheEntry entry, String password) {
        // Shared state is cleared before the UI work is posted, so callbacks of this fetch never
        // see values left from the previous one.
        this.cancelled = false;
        entry.cacheSubdir = AppConstants.getInstance().webmExtension;
        this.resultUrl = null;
        this.consoleLog = null;
        this.traceLog = ObfuscatedStrings.getInstance().decode("");

        // The WebView must be built and driven on the main thread: through the activity when one
        // is set, else through a main-looper handler after 100 ms.
        final Activity contextActivity = CustomApplication.instance.activity;
        this.traceLog += ("");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (WebViewResolver.this.webSession == null) {
                    WebViewResolver.this.webSession = new WebSession();
                }
                String url = WebViewResolver.this.urlHolder.token;

                WebViewResolver.this.traceLog += ("");
                WebViewResolver.this.webSession.requestVideo(entry, url);
            }
        };
        if (contextActivity != null) {
            contextActivity.runOnUiThread(runnable);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(runnable, 100);
        }

        this.traceLog += ("");
        long startTime = System.currentTimeMillis();
        try {
            // Blocks up to 50000 ms; a notify from a console callback or from a failed
            // requestVideo ends the wait early.
            synchronized (WebViewResolver.this) {
                WebViewResolver.this.wait(50000);
            }
        } catch (Exception e) {
            if (this.resultUrl == null) {
                this.resultUrl = ObfuscatedStrings.getInstance().decode("");
            }
            this.resultUrl = this.settings.cancelledValue;
        } finally {
            // The reset is posted rather than run here because WebView calls belong to the main
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if ((WebViewResolver.this.webSession != null) && WebViewResolver.this.webSession.loading) {
                        WebViewResolver.this.webSession.resetWebView();
                    }

                }
            });
        }
        long endTime = System.currentTimeMillis();
        long pastTime = endTime - startTime;

        // Elapsed time tells a timeout from an early wake: silence for the full 50 s gives
        // noResultValue, while an error reported after 3 s keeps that message; the logs are
        // appended only when nothing resolved.
        if ((entry.resolvePath() == null) && (this.resultUrl != this.settings.cancelledValue)) {
            if (pastTime >= 50000) {
                this.resultUrl = this.settings.noResultValue;
            }
            this.statusLog.append(entry.type).append(this.settings.lineSeparator).append(this.resultUrl).append(this.settings.lineSeparator).append(this.traceLog).append(this.settings.lineSeparator).append(this.consoleLog);
        }
        return this.resultUrl;
    }

    /**
     * Owns the single WebView; loading is true from a page load until a result arrives or the view
     * is reset.
     */
    public final class WebSession {
        public WebView webView = null;
        public CacheEntry request;
        public boolean loading = false;

        public WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Every console message is collected into consoleLog, and returning true marks
                // each as handled.
                if (consoleLog == null) consoleLog = ObfuscatedStrings.getInstance().decode("");
                consoleLog += message.message() + ObfuscatedStrings.getInstance().decode("");
                String s = message.message();
                // the page reports its result with "zzzzzzzz" and an error with "eeeeeeee"
                if (s.startsWith("zzzzzzzz")) {
                    traceLog += ("");
                    // The 8 prefix characters are dropped, so "zzzzzzzzabc" stores abc as the
                    // entry's fallbackPath.
                    String mes = message.message().substring(8);
                    if (mes == null) {
                        resultUrl = ObfuscatedStrings.getInstance().decode("") + mes;
                    } else {
                        request.fallbackPath = mes;
                    }
                    loading = false;
                    webView.stopLoading();
                    // notify requires holding the monitor that fetch waits on.
                    synchronized (WebViewResolver.this) {
                        try {
                            WebViewResolver.this.notify();
                        } catch (Exception ignored) {
                        }
                    }
                    return true;
                } else if (s.startsWith("eeeeeeee")) {
                    // On an error report loading stays true, so the reset posted after the wait
                    // still stops the page.
                    traceLog += ObfuscatedStrings.getInstance().decode("") + message.message().substring(8);
                    resultUrl = CustomApplication.instance.getLocalizedString(R.string.errro);
                    synchronized (WebViewResolver.this) {
                        try {
                            WebViewResolver.this.notify();
                        } catch (Exception ignored) {
                        }
                    }
                    return true;
                }
                return true;
            }
        };

        public WebViewClient webClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                traceLog += ("");
                if (cancelled) {
                    resultUrl = settings.cancelledValue;
                } else {
                    traceLog += ("");
                    webView.loadUrl("" + request.type + "");
                }
            }
        };

        private WebSession() {
        }

        /**
         * The view is built once with JavaScript, DOM storage and the configured user agent, and
         * the two clients are attached only then; later calls just load the new URL.
         */
        void requestVideo(CacheEntry entry, String url) {
            request = entry;
            try {
                if (this.webView == null) {
                    this.webView = new WebView(CustomApplication.instance.activity);
                    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    this.webView.getSettings().setJavaScriptEnabled(true);
                    this.webView.getSettings().setDomStorageEnabled(true);
                    this.webView.getSettings().setAllowFileAccess(true);
                    this.webView.getSettings().setGeolocationEnabled(false);
                    this.webView.getSettings().setUserAgentString(WebViewResolver.this.settings.userAgentProvider.getUserAgent());
                    this.webView.setWebChromeClient(this.chromeClient);
                    this.webView.setWebViewClient(this.webClient);
                }

                this.webView.loadUrl(url);
                this.loading = true;
                WebViewResolver.this.traceLog += ObfuscatedStrings.getInstance().decode("");
            } catch (Exception e) {
                e.printStackTrace();
                // no WebView, no page: the waiting fetch ends now with no result
                resultUrl = settings.noResultValue;
                synchronized (WebViewResolver.this) {
                    try {
                        WebViewResolver.this.notify();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        /**
         * Clears the console log and loading flag, then stops and replaces the page; any exception
         * from the view is ignored before a garbage collection is requested.
         */
        void resetWebView() {
            consoleLog = null;
            this.loading = false;
            try {
                this.webView.stopLoading();
                this.webView.loadUrl("");
            } catch (Exception ignored) {
            }

            System.gc();
        }
    }

    /**
     * Created on the main thread by the first fetch and kept for later fetches.
     */
    public WebSession webSession = null;

}
