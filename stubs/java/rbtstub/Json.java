package rbtstub;

import java.util.Map;

/**
 * Minimal JSON writing for the stand-in for the operator's backend server: the OAuth token replies
 * and the /_stub/ test hooks.
 */
final class Json {
    private Json() {}

    static String quote(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
            }
        }
        return sb.append('"').toString();
    }

    static String value(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Raw r) return r.json;
        return quote(v.toString());
    }

    /** Already-written JSON, embedded as is. */
    record Raw(String json) {}

    /** {"k1":v1,"k2":v2,...} from alternating names and values. */
    static String object(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(quote((String) kv[i])).append(':').append(value(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    static String map(Map<String, ?> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> e : m.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(quote(e.getKey())).append(':').append(value(e.getValue()));
        }
        return sb.append('}').toString();
    }

    static String detail(Backend.Detail d) {
        return object("id", d.id, "key", d.key, "name", d.name, "type", d.type.name(), "toneIds", new Raw(list(d.toneIds)),
                "igtId", d.igtId, "alternativeAudioPreferred", d.alternativeAudioPreferred);
    }

    static String list(Iterable<String> items) {
        StringBuilder sb = new StringBuilder("[");
        for (String s : items) {
            if (sb.length() > 1) sb.append(',');
            sb.append(quote(s));
        }
        return sb.append(']').toString();
    }

    /** A subscriber's state, for tests that check what a request changed. */
    static String subscriber(Backend.Subscriber s) {
        StringBuilder callers = new StringBuilder("[");
        for (Backend.Caller c : s.callers.values()) {
            if (callers.length() > 1) callers.append(',');
            callers.append(object("msisdn", c.msisdn, "name", c.name, "detail", new Raw(detail(c.detail))));
        }
        StringBuilder groups = new StringBuilder("[");
        for (Backend.Group g : s.groups.values()) {
            if (groups.length() > 1) groups.append(',');
            groups.append(object("id", g.id, "name", g.name, "members", new Raw(map(g.members)), "detail", new Raw(detail(g.detail))));
        }
        StringBuilder packages = new StringBuilder("[");
        for (Backend.Booking k : s.packages.values()) {
            if (packages.length() > 1) packages.append(',');
            packages.append(booking(k));
        }
        StringBuilder ugcs = new StringBuilder("[");
        for (Backend.Ugc u : s.ugcs.values()) {
            if (ugcs.length() > 1) ugcs.append(',');
            ugcs.append(object("id", u.id, "name", u.name, "contentId", u.contentId, "format", u.format, "bytes", u.audio.length, "readyAt", u.readyAt));
        }
        StringBuilder payments = new StringBuilder("[");
        for (Backend.Payment p : s.payments) {
            if (payments.length() > 1) payments.append(',');
            payments.append(object("item", p.item(), "amount", p.amount(), "time", p.time()));
        }
        StringBuilder purchases = new StringBuilder("[");
        for (Backend.Purchase p : s.purchases) {
            if (purchases.length() > 1) purchases.append(',');
            purchases.append(object("rbtId", p.rbtId(), "via", p.via(), "source", p.source(), "sourceInfo", p.sourceInfo(), "time", p.time()));
        }
        return object("msisdn", s.msisdn, "status", s.status.name(), "pendingStatus", s.pendingStatus == null ? null : s.pendingStatus.name(),
                "pendingAt", s.pendingStatus == null ? null : s.pendingAt,
                "corporate", s.corporate, "hibernated", s.hibernated, "locked", s.locked, "freeTrialUsed", s.freeTrialUsed, "creditCount", Billing.credits(s),
                "accountId", s.accountId, "approvedPayments", s.approvedPayments, "library", new Raw(map(s.library)),
                "defaultDetail", new Raw(detail(s.defaultDetail)), "callers", new Raw(callers.append(']').toString()),
                "groups", new Raw(groups.append(']').toString()),
                "subscription", new Raw(s.subscription == null ? "null" : booking(s.subscription)), "packages", new Raw(packages.append(']').toString()),
                "ugcs", new Raw(ugcs.append(']').toString()), "payments", new Raw(payments.append(']').toString()),
                "purchases", new Raw(purchases.append(']').toString()));
    }

    static String booking(Backend.Booking k) {
        return object("id", k.id, "name", k.name, "price", k.price, "periodDays", k.periodDays, "recurring", k.recurring, "stopped", k.stopped,
                "freeTrial", k.freeTrial, "endDate", k.endDate, "credits", k.credits);
    }
}
