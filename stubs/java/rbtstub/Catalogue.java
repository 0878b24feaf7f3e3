package rbtstub;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.FaqMessages;
import unnamed.Models;
import unnamed.PromotionProtos;
import unnamed.SearchProtos;

/**
 * The open, read-only GETs of the stand-in for the operator's backend server: shops, tones,
 * artists, searches and suggestions, promotions, intro pages, the FAQ list and FAQ pages, all
 * computed from the seed catalogue.
 */
final class Catalogue {
    private Catalogue() {}

    /** Serves the GET if it is a catalogue path; false otherwise. */
    static boolean handle(Backend b, Http.Request req, String path) throws IOException {
        Map<String, String> p = req.params;
        Seed seed = b.seed;
        if (path.equals("/content/shops/list")) {
            Models.ShopList.Builder lb = Models.ShopList.newBuilder();
            String extra = p.get("extraShopIds");
            for (Seed.ShopData s : seed.shops.values())
                if (!s.hidden() || s.id().equals(extra)) lb.addShops(Models.Shop.newBuilder().setId(s.id()).setTitle(s.title()).build());
            req.protobuf(lb.build().toByteArray());
        } else if (path.startsWith("/content/rbt/shop/")) {
            Seed.ShopData s = seed.shops.get(segment(path, "/content/rbt/shop/"));
            if (s == null) {
                req.text(404, "no such shop");
                return true;
            }
            List<Seed.ToneData> tones = new ArrayList<>();
            for (String id : s.toneIds()) if (seed.tones.containsKey(id)) tones.add(seed.tones.get(id));
            req.protobuf(Wire.toneList(b, tones, 1, Integer.MAX_VALUE).toByteArray());
        } else if (path.startsWith("/content/rbt/product/")) {
            Seed.ToneData t = seed.tones.get(segment(path, "/content/rbt/product/"));
            if (t == null) req.text(404, "no such tone");
            else req.protobuf(Wire.tone(b, t, null).toByteArray());
        } else if (path.equals("/content/rbt/artist")) {
            String artist = p.getOrDefault("artistName", "");
            req.protobuf(Wire.toneList(b, seed.tones.values().stream().filter(t -> t.artist().equalsIgnoreCase(artist)).toList(),
                    1, Integer.MAX_VALUE).toByteArray());
        } else if (path.equals("/content/artist/search")) {
            String q = lower(p.get("artist"));
            Map<String, Seed.ToneData> artists = new LinkedHashMap<>();
            for (Seed.ToneData t : searchable(b)) if (lower(t.artist()).contains(q)) artists.putIfAbsent(lower(t.artist()), t);
            List<Seed.ToneData> rows = new ArrayList<>();
            for (Seed.ToneData t : artists.values()) rows.add(new Seed.ToneData(t.artist(), t.artist(), t.artist(), null, t.image(), null, null));
            req.protobuf(Wire.toneList(b, rows, page(p), pageSize(p)).toByteArray());
        } else if (path.equals("/content/rbt/search/title")) {
            String q = lower(p.get("title"));
            req.protobuf(Wire.toneList(b, searchable(b).stream().filter(t -> lower(t.title()).contains(q)).toList(), page(p), pageSize(p)).toByteArray());
        } else if (path.equals("/content/rbt/search/keyword")) {
            String q = lower(p.get("keyword"));
            req.protobuf(Wire.toneList(b, searchable(b).stream()
                    .filter(t -> lower(t.title()).contains(q) || lower(t.artist()).contains(q)).toList(), page(p), pageSize(p)).toByteArray());
        } else if (path.equals("/content/searchSuggestion")) {
            req.protobuf(suggestions(b, p.getOrDefault("input", ""), Integer.parseInt(p.getOrDefault("maxSize", "10"))).toByteArray());
        } else if (path.startsWith("/promotions/promotion/")) {
            String id = segment(path, "/promotions/promotion/");
            List<Seed.PromoItem> items = seed.promotions.get(id);
            if (items == null) {
                req.text(404, "no such promotion");
                return true;
            }
            PromotionProtos.PromotionResponse.Builder pb = PromotionProtos.PromotionResponse.newBuilder().setPromotionId(id);
            for (Seed.PromoItem i : items)
                pb.addItems(PromotionProtos.PromotionItem.newBuilder().setTitle(i.title()).setTarget(i.target()).setArtwork(i.artwork())
                        .setBody(i.body()).setType(i.type()).setRestrictionLevel(i.restrictionLevel()).build());
            req.protobuf(pb.build().toByteArray());
        } else if (path.equals("/pages/faqList")) {
            FaqMessages.FaqResponse.Builder fb = FaqMessages.FaqResponse.newBuilder();
            for (Seed.FaqData f : seed.faqs.values()) fb.addItems(FaqMessages.FaqItem.newBuilder().setTitle(f.title()).setContent(f.key()).build());
            req.protobuf(fb.build().toByteArray());
        } else if (path.startsWith("/pages/intro/")) {
            String html = seed.pages.get(segment(path, "/pages/intro/"));
            if (html == null) req.html(404, "<html><body>Not found</body></html>");
            else req.html(200, fill(b, html).replace("</body>", PAGE_SCRIPT + "</body>"));
        } else if (path.startsWith("/pages/content/faq/")) {
            Seed.FaqData f = seed.faqs.get(segment(path, "/pages/content/faq/"));
            if (f == null) req.html(404, "<html><body>Not found</body></html>");
            else req.html(200, "<html><head><title>" + f.title() + "</title></head><body>" + fill(b, f.html()) + "</body></html>");
        } else {
            return false;
        }
        return true;
    }

    /**
     * Echoes the input; titles, then artists, that start with it, then those that contain it
     * (case-insensitive), at most maxSize.
     */
    static SearchProtos.SearchResult suggestions(Backend b, String input, int maxSize) {
        String q = lower(input);
        Map<String, SearchProtos.SuggestionType> found = new LinkedHashMap<>();
        List<Seed.ToneData> tones = searchable(b);
        for (boolean prefix : new boolean[] {true, false}) {
            for (Seed.ToneData t : tones) if (matches(t.title(), q, prefix)) found.putIfAbsent(t.title(), SearchProtos.SuggestionType.TITLE);
            for (Seed.ToneData t : tones) if (matches(t.artist(), q, prefix)) found.putIfAbsent(t.artist(), SearchProtos.SuggestionType.ARTIST);
        }
        SearchProtos.SearchResult.Builder rb = SearchProtos.SearchResult.newBuilder().setInput(input);
        found.entrySet().stream().limit(Math.max(0, maxSize)).forEach(e ->
                rb.addSuggestions(SearchProtos.Suggestion.newBuilder().setTerm(e.getKey()).setType(e.getValue()).build()));
        return rb.build();
    }

    private static boolean matches(String text, String q, boolean prefix) {
        return !q.isEmpty() && (prefix ? lower(text).startsWith(q) : lower(text).contains(q));
    }

    /** The functions the intro and subscribe screens call on their page. */
    private static final String PAGE_SCRIPT = "<script>function resetPreview() {} function playbackEnded() {}</script>";

    /** Tones that searches find: those of visible shops (not greetings, noises or the standard tone). */
    static List<Seed.ToneData> searchable(Backend b) {
        Map<String, Seed.ToneData> out = new LinkedHashMap<>();
        for (Seed.ShopData s : b.seed.shops.values())
            if (!s.hidden()) for (String id : s.toneIds()) if (b.seed.tones.containsKey(id)) out.putIfAbsent(id, b.seed.tones.get(id));
        return new ArrayList<>(out.values());
    }

    private static String fill(Backend b, String html) {
        synchronized (b) {
            return html.replace("{price}", b.config.getOrDefault("subscription.monthly.price", ""));
        }
    }

    private static String segment(String path, String prefix) {
        return URLDecoder.decode(path.substring(prefix.length()).replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }

    private static int page(Map<String, String> p) { return Math.max(1, Integer.parseInt(p.getOrDefault("page", "1"))); }

    private static int pageSize(Map<String, String> p) { return Math.max(1, Integer.parseInt(p.getOrDefault("pageSize", "10"))); }
}
