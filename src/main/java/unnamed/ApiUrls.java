/*
 * Builds the app's server and image-service URLs as plain strings. Most endpoints join the static
 * baseUrl, loaded from the entry_url_default string resource at class load and again by init(), to
 * a fixed path. Ids in path segments go through encodeUrlPath and query values through urlEncode.
 * Image URLs fill string-resource format templates with the remote-config image server base, the
 * encoded source URL and a size, which may be literal ##WIDTH## and ##HEIGHT## placeholders.
 * Content and UGC URLs start from remote-config values instead of baseUrl.
 */
package unnamed;

import android.annotation.SuppressLint;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageScalableView;
import com.vodafone.android.app.rbt.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class ApiUrls {

    /**
     * Mutable and read at call time by every baseUrl-based builder, so a reassignment changes only
     * URLs built afterwards.
     */
    public static String baseUrl;

    static {
        // Runs on first use of the class, so RbtPlusApplication.instance must already be set by
        // then.
        baseUrl = RbtPlusApplication.instance.getString(R.string.entry_url_default);
    }

    static public String urlEncode(String value) {
        try {
            // Form encoding: a space becomes "+", and a literal "+" becomes "%2B".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this only wraps the checked
            // exception.
            throw new RuntimeException(e);
        }
    }

    static public String encodeUrlPath(String value) {
        // Pattern.quote is needed because replaceAll takes a regex and "+" alone is a quantifier;
        // for example, "a b+c" encodes to "a+b%2Bc" and then becomes "a%20b%2Bc", because only
        // spaces ever produce a bare "+".
        return urlEncode(value).replaceAll(Pattern.quote("+"), "%20");
    }

    public static String contentUrl(String path) {
        // This local shadows the static baseUrl, and path is appended without encoding.
        String baseUrl = UrlUtils.join(RemoteConfig.karaokeContestBaseUrl.getValue(), "content/");
        return baseUrl + path;
    }

    static public String imageTranscoderUrl(String width, String height, String encodedUrl) {
        // The source URL is URL-encoded again here, and the arguments follow the template's
        // positions: server base, URL, width, height.
        return RbtPlusApplication.instance.getString(R.string.image_transcoder_url,
                RemoteConfig.imageServerBase.getValue(),
                urlEncode(encodedUrl),
                width,
                height);
    }

    static public String imageTemplateUrl(String encodedUrl) {
        return imageTranscoderUrl("##WIDTH##", "##HEIGHT##", encodedUrl);
    }

    static public String sizedImageUrl(String encodedUrl, int width, int height) {
        return imageTranscoderUrl(String.valueOf(width),
                String.valueOf(height), encodedUrl);
    }

    /**
     * Suppresses lint's check that the format arguments match the resource template, since the
     * alignment enum is passed as a format argument.
     */
    @SuppressLint("StringFormatMatches")
    static public String coverRegionImageUrl(String encodedUrl, BetterNetworkImageScalableView.Alignment alignment) {
        return RbtPlusApplication.instance.getString(R.string.image_transcoder_url_cover_region,
                RemoteConfig.imageServerBase.getValue(),
                urlEncode(encodedUrl),
                "##WIDTH##",
                "##HEIGHT##",
                alignment);
    }

    static public String pageIntroUrl(String pageName) {
        StringBuilder builder = new StringBuilder();
        StringBuilderFactory.concat(
                builder,
                baseUrl,
                "/pages/intro/",
                pageName,
                "?version=");
        // For pageName "welcome" this gives baseUrl + "/pages/intro/welcome?version=6"; the
        // version is fixed and pageName is not encoded.
        builder.append(6);

        return builder.toString();
    }

    static public String promotionUrl(String id) {
        return baseUrl + "/promotions/promotion/" +
                encodeUrlPath(id);
    }

    static public String productUrl(String id) {
        return baseUrl + "/content/rbt/product/" + encodeUrlPath(id);
    }

    static public boolean isEnabled() {
        return true;
    }

    static public String registerUrl() {
        return pageIntroUrl("register");
    }

    static public String artistSearchUrl(String artist, int pageSize, int page) {
        // pageSize and page are appended as decimal integers, while the artist string is
        // form-encoded, which is valid in a query string.
        return baseUrl + "/content/artist/search" +
                "?artist=" + urlEncode(artist) +
                "&pageSize=" + pageSize +
                "&page=" + page;
    }

    static public String titleSearchUrl(String title, int pageSize, int page) {
        return baseUrl + "/content/rbt/search/title" +
                "?title=" + urlEncode(title) +
                "&pageSize=" + pageSize +
                "&page=" + page;
    }

    static public String hibernateUrl() {
        return StringBuilderFactory.concat(new StringBuilder(),
                baseUrl,
                "/authenticated/subscription/hibernate");
    }

    static public String settingsUrl(String id) {
        // The id goes in exactly as given; it is not passed through encodeUrlPath, unlike
        // promotionUrl, productUrl and shopUrl.
        return baseUrl + "/authenticated/settings/" + id + "/set";
    }

    static public String shopUrl(String id) {
        return baseUrl + "/content/rbt/shop/" + encodeUrlPath(id);
    }

    static public String rbtContentUrl() {
        // No trailing slash here, unlike contentUrl, which joins "content/".
        return UrlUtils.join(RemoteConfig.karaokeContestBaseUrl.getValue(), "content");
    }

    static public String welcomeUrl() {
        return pageIntroUrl("welcome");
    }

    /**
     * Sets the base URL again from the app's setting (entry_url_default); run at every start
     * before the client config is fetched.
     */
    public static void init() {
        baseUrl = RbtPlusApplication.instance.getString(R.string.entry_url_default);
    }

    /**
     * The image URL of an image-server path, with the ##WIDTH## and ##HEIGHT## placeholders that
     * the image view fills with its size.
     */
    public static String imageUrl(String path) {
        return imageTemplateUrl(path);
    }

    /**
     * The URL of a UGC's public posting on the UGC content service, from the remote-config
     * template: "%s" or "{contentId}" in it is replaced by the (path-encoded) content id, otherwise
     * the id is appended as the last path segment.
     */
    public static String buildUgcPostingUrl(String contentId) {
        String template = RemoteConfig.UGC_BACKEND_URL_TEMPLATE.getValue();
        String id = encodeUrlPath(contentId);
        // The "%s" check comes first, so a template holding both forms is formatted and any
        // "{contentId}" in it is left as it is; for example, template ".../ugc/%s" with id "a b"
        // gives ".../ugc/a%20b".
        if (template.contains("%s")) {
            return String.format(template, id);
        }
        if (template.contains("{contentId}")) {
            return template.replace("{contentId}", id);
        }
        return UrlUtils.join(template, id);
    }

    /**
     * An absolute URL for a link from the server: absolute URLs stay, paths are taken relative to
     * the base URL.
     */
    public static String resolveUrl(String url) {
        // A null URL is returned unchanged, and any string containing "://" anywhere counts as
        // absolute; something like "/help" is joined to baseUrl.
        if (url == null || url.contains("://")) {
            return url;
        }
        return UrlUtils.join(baseUrl, url);
    }
}
