package rbtstub;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The karaoke contest content service of the stand-in for the operator's backend server, under
 * /contest/ (config karaoke.contest.base.url), JSON. POST /contest/content, multipart contentId,
 * contentTitle, userName, userId and an optional JPEG imageFile, enters the greeting in the contest
 * and answers {"content":{"id":..,"url":..}}; the app as coded posts the same to
 * /api-plus-tm/pages/intro/register, which comes here too. GET /contest/entry/CONTENT_ID is the
 * entry's page (HTML), DELETE /contest/content/CONTENT_ID withdraws it ({} or 404).
 */
final class Contest {
    private Contest() {}

    static void handle(Backend b, Http.Request req, String path) throws IOException {
        if (path.equals("/contest/content")) {
            if (req.method.equals("POST")) enter(b, req);
            else req.text(405, "POST");
        } else if (path.startsWith("/contest/content/")) {
            if (!req.method.equals("DELETE")) req.text(405, "DELETE");
            else if (b.withdrawContest(id(path, "/contest/content/"))) req.json(200, "{}");
            else req.json(404, Json.object("error", "no such entry"));
        } else if (path.startsWith("/contest/entry/") && req.method.equals("GET")) {
            Backend.ContestEntry e = b.contestEntry(id(path, "/contest/entry/"));
            if (e == null) req.html(404, "<html><body>No such entry</body></html>");
            else req.html(200, page(b, e));
        } else {
            req.text(404, "not found");
        }
    }

    static void enter(Backend b, Http.Request req) throws IOException {
        Http.Part image = req.files.get("imageFile");
        if (image != null && Media.decode(image.data()) == null) {
            req.json(400, Json.object("error", "imageFile is no image"));
            return;
        }
        try {
            Backend.ContestEntry e = b.enterContest(req.params, image == null ? null : image.data());
            req.json(200, Json.object("content", new Json.Raw(Json.object("id", e.contentId(), "url", url(b, e.contentId())))));
        } catch (Backend.Failure f) {
            req.json(f.httpStatus, Json.object("error", f.getMessage()));
        }
    }

    static String url(Backend b, String contentId) {
        return b.seed.server + "/contest/entry/" + URLEncoder.encode(contentId, StandardCharsets.UTF_8);
    }

    private static String page(Backend b, Backend.ContestEntry e) {
        Backend.Ugc u = b.ugc(null, e.contentId());
        String id = URLEncoder.encode(e.contentId(), StandardCharsets.UTF_8);
        return "<html><head><title>" + esc(e.title()) + "</title></head><body><h1>" + esc(e.title()) + "</h1><p>by " + esc(e.userName()) + "</p>"
                + (e.image() == null ? "" : "<img src=\"" + b.seed.server + "/img?url=contest%2F" + id + "&amp;w=320&amp;h=320\">")
                + (u == null ? "" : "<audio controls src=\"" + b.seed.server + "/media/ugc/" + u.id + "." + u.format + "\"></audio>")
                + "</body></html>";
    }

    private static String id(String path, String prefix) {
        return URLDecoder.decode(path.substring(prefix.length()).replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
