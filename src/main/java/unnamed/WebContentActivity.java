/*
 * Drives one WebView through a loading, error and content flipper. Page loads and content fetches
 * switch to the loading child. The web view client switches to content when a page finishes, or to
 * the error view when the main frame fails, and the error view retries. Without a stylesheet the
 * URL is loaded directly with the language and subclass headers; with one, the HTML is fetched by
 * a request and loaded as a data page. Subclasses customise through hooks: extra headers, the
 * bridge object, the page-loaded callback and app-link handling.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.widget.LoadingErrorContentViewFlipper;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.vodafone.android.app.rbt.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen that shows a server web page (intro, subscribe, FAQ and terms pages) in a WebView
 * inside a loading/error/content flipper (content is child 2). The page URL is the intent extra
 * "webView.url.extra". Links of the app's own scheme ("rbtplus://...") are not loaded but handed
 * to {@link #handleUrl}/{@link #handleUrlAction}; a screen that offers data to the page's
 * scripts returns it from {@link #getShareData()} (available to the page as {@value #JS_BRIDGE}).
 * A screen created with a stylesheet name (e.g. "faq.css") shows page content instead: the HTML
 * is fetched and wrapped with that stylesheet from the app's assets.
 */
public class WebContentActivity extends DrawerActivity {
    public static final String EXTRA_URL = "webView.url.extra";
    /** Name of the JavaScript bridge object the pages call. */
    public static final String JS_BRIDGE = "RbtPlusApp";

    /** Data the screen offers to the page's scripts through the JavaScript bridge. */
    public static class Payload {
    }

    /**
     * Fixed per instance; when non-null, every load and retry takes the content-fetch path.
     */
    public final String cssName;
    public WebView webView;
    public LoadingErrorContentViewFlipper viewFlipper;
    /** The URL of the page last loaded (or being loaded). */
    public String currentUrl;
    /**
     * Set once the bridge is registered, so repeated loads do not add it again.
     */
    public boolean bridgeAdded;
    /**
     * Guards initWebView, which both load paths also call, so the client and settings are
     * installed once.
     */
    public boolean webViewInitialised;

    public WebContentActivity(String cssName) {
        this.cssName = cssName;
    }

    public WebContentActivity() {
        this(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isExtraMissing returns true, nothing is built, so webView and viewFlipper stay null
        // and the null checks in the other methods make them do nothing.
        if (isExtraMissing(EXTRA_URL)) {
            return;
        }
        setContentView(R.layout.activity_fragment_container);
        ViewGroup container = findViewById(R.id.fragment_container);
        viewFlipper = (LoadingErrorContentViewFlipper) LayoutInflater.from(this).inflate(R.layout.fragment_base, container, false);
        container.addView(viewFlipper);
        webView = new WebView(this);
        // showContent displays child 2, so the web view must land at that index in the inflated
        // flipper.
        viewFlipper.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initWebView();
        showLoading();
    }

    @Override
    public void onDestroy() {
        // Loading stops before destroy, and webView is null when onCreate returned early.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }

    /** The page URL this screen was started with. */
    public String getInitialUrl() {
        return getIntent().getStringExtra(EXTRA_URL);
    }

    /** Sets up the web view once: scripts on, app links intercepted, load state shown. */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initWebView() {
        if (webView == null || webViewInitialised) {
            return;
        }
        webViewInitialised = true;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the app scheme is intercepted; returning false lets the WebView load every
                // other link itself.
                if (url != null && url.startsWith(Logger.APP_SCHEME + ":")) {
                    handleUrl(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                currentUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // data: and about:blank URLs do not replace currentUrl, so a retry reloads the
                // last real page.
                if (url != null && !url.startsWith("data:") && !"about:blank".equals(url)) {
                    currentUrl = url;
                }
                showContent();
                onPageLoaded(currentUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of subresources such as images are ignored; a null request is treated
                // as the main frame.
                if (request == null || request.isForMainFrame()) {
                    showError();
                }
            }
        });
    }

    /** Loads the start page: the page itself, or its content with the stylesheet. */
    public void loadInitialUrl() {
        // cssName decides the mode for the whole screen, retries included.
        if (cssName != null) {
            loadContent();
        } else {
            loadPage(getInitialUrl());
        }
    }

    /** Loads (again) the start page. */
    public void loadPage() {
        loadPage(getInitialUrl());
    }

    /** Loads a page with the screen's extra headers and bridge. */
    @SuppressLint("AddJavascriptInterface")
    public void loadPage(String url) {
        if (webView == null || url == null) {
            return;
        }
        initWebView();
        Object bridge = getShareData();
        // getShareData is asked on every load, but only the first non-null object is registered.
        if (bridge != null && !bridgeAdded) {
            webView.addJavascriptInterface(bridge, JS_BRIDGE);
            bridgeAdded = true;
        }
        Map<String, String> headers = new HashMap<String, String>();
        // The language header goes in first, so an extra header with the same name replaces it.
        headers.put("Accept-Language", getString(R.string.accept_language));
        Map<String, Object> extra = getExtraHeaders();
        if (extra != null) {
            for (Map.Entry<String, Object> e : extra.entrySet()) {
                // Values of any type become text; a null value becomes "null".
                headers.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        // Set before loading, so a failure that comes before onPageStarted still retries this URL.
        currentUrl = url;
        showLoading();
        webView.loadUrl(url, headers);
    }

    /**
     * Fetches the page content of the start URL and shows it styled with this screen's stylesheet
     * (from the assets).
     */
    public void loadContent() {
        final String url = getInitialUrl();
        if (webView == null || url == null) {
            return;
        }
        initWebView();
        showLoading();
        // Both listeners are wrapped with the activity's requestTag, and the wrapper serves as
        // both the listener and the error listener of the request.
        CallbackWrapper<String> callback = new CallbackWrapper<String>(requestTag, new Response.Listener<String>() {
            @Override
            public void onResponse(String html) {
                currentUrl = url;
                // The stylesheet link points into the app assets, and the viewport meta fits the
                // page to the device width.
                String head = cssName == null ? "" : "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/" + cssName + "\"/>";
                String page = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/>" + head + "</head><body>" + html + "</body></html>";
                // The fetched URL is the base, so relative links and images in the HTML resolve
                // against the server.
                webView.loadDataWithBaseURL(url, page, "text/html", "utf-8", null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError();
            }
        });
        StringRequest request = new StringRequest(Request.Method.GET, url, callback, callback) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Only the language header is sent here; getExtraHeaders is not applied to content
                // fetches.
                headers.put("Accept-Language", getString(R.string.accept_language));
                return headers;
            }
        };
        request.setTag(requestTag);
        RbtPlusApplication.instance.enqueueRequest(request);
    }

    public void showLoading() {
        if (viewFlipper != null) {
            viewFlipper.setDisplayedChild(0);
        }
    }

    public void showContent() {
        if (viewFlipper != null) {
            viewFlipper.setDisplayedChild(2);
        }
    }

    /** Shows the error view with a retry that loads the current page again. */
    public void showError() {
        // The retry uses cssName to pick the same mode as the first load, and in page mode it
        // prefers currentUrl over the start URL.
        if (viewFlipper != null) {
            viewFlipper.showError(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cssName != null) {
                        loadContent();
                    } else {
                        loadPage(currentUrl != null ? currentUrl : getInitialUrl());
                    }
                }
            }, null);
        }
    }

    /** An app link ("rbtplus://...") from the page; by default the action is handled. */
    public void handleUrl(String url) {
        handleUrlAction(url);
    }

    /** An app link the screen does not handle itself: opens the matching app screen, if any. */
    public void handleUrlAction(String action) {
        Logger.startActivity(this, Logger.resolveIntent(this, action));
    }

    /** Called when a page has finished loading. */
    public void onPageLoaded(String url) {
    }

    /** Extra HTTP headers for the page requests. */
    public Map<String, Object> getExtraHeaders() {
        // Null means only the language header is sent.
        return null;
    }

    /** The object offered to the page's scripts, or null. */
    public Payload getShareData() {
        // Null means no bridge is registered.
        return null;
    }
}
