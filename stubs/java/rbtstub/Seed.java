package rbtstub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Seed data of the stand-in for the operator's backend server: the catalogue, promotions, pages,
 * FAQ, purchase packages, the remote config the app reads and the stand-in's own settings, read
 * from one plain line file (stubs/seed.txt). Each line is "kind key | field | field ...", or
 * "config key = value" / "stub key = value"; '#' starts a comment line. In every value "${server}"
 * becomes the listen address (http://host:port) and "${base}" the app's base URL under it.
 */
public final class Seed {
    /** System property naming the seed file; otherwise stubs/seed.txt under the working directory. */
    private static final String PROPERTY = "rbtstub.seed";

    /**
     * A catalogue tone; audio is the URL of its sound on the stand-in's /media (null: none), alternative
     * that of its alternative audio (null: none).
     */
    public record ToneData(String id, String title, String artist, Float price, String image, String audio, String alternative) {}
    public record ShopData(String id, String title, boolean hidden, List<String> toneIds) {}
    public record PromoItem(String title, String target, String artwork, String body, int type, int restrictionLevel) {}
    public record FaqData(String key, String title, String html) {}
    public record PackageData(String id, String name, float price, int periodDays, boolean renewable, int count) {}

    public final Map<String, String> config = new LinkedHashMap<>();
    public final Map<String, String> stub = new LinkedHashMap<>();
    public final Map<String, ToneData> tones = new LinkedHashMap<>();
    public final Map<String, ShopData> shops = new LinkedHashMap<>();
    public final Map<String, List<PromoItem>> promotions = new LinkedHashMap<>();
    public final Map<String, FaqData> faqs = new LinkedHashMap<>();
    public final Map<String, String> pages = new LinkedHashMap<>();
    public final Map<String, PackageData> packages = new LinkedHashMap<>();
    /** The directory of the seed file: image files named by a seed path are looked up under it. */
    public Path dir = Paths.get(".");
    /** The listen address that "${server}" stood for (http://host:port). */
    public String server = "";

    /** The seed file: the system property if set, else stubs/seed.txt, else ../stubs/seed.txt. */
    public static Path locate() {
        String prop = System.getProperty(PROPERTY);
        if (prop != null && !prop.isEmpty()) return Paths.get(prop);
        for (String candidate : new String[] {"stubs/seed.txt", "seed.txt", "../stubs/seed.txt"}) {
            Path p = Paths.get(candidate);
            if (Files.isRegularFile(p)) return p;
        }
        throw new IllegalStateException("seed file not found: set -D" + PROPERTY + "=<path> or run from the repository root");
    }

    public static Seed load(Path file, String server, String base) throws IOException {
        Seed seed = new Seed();
        seed.dir = file.toAbsolutePath().getParent();
        seed.server = server;
        int n = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            line = line.replace("${server}", server).replace("${base}", base);
            int sp = line.indexOf(' ');
            if (sp < 0) throw new IOException(file + ":" + n + ": no fields");
            String kind = line.substring(0, sp);
            String rest = line.substring(sp + 1).strip();
            try {
                seed.add(kind, rest);
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + n + ": " + e.getMessage(), e);
            }
        }
        return seed;
    }

    private void add(String kind, String rest) {
        if (kind.equals("config") || kind.equals("stub")) {
            int eq = rest.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("expected key = value");
            (kind.equals("config") ? config : stub).put(rest.substring(0, eq).strip(), rest.substring(eq + 1).strip());
            return;
        }
        String[] f = rest.split("\\|", -1);
        for (int i = 0; i < f.length; i++) f[i] = f[i].strip();
        switch (kind) {
            case "tone" -> tones.put(f[0], new ToneData(f[0], f[1], f[2], f[3].isEmpty() ? null : Float.valueOf(f[3]), f[4],
                    f.length > 5 && !f[5].isEmpty() ? f[5] : null, f.length > 6 && !f[6].isEmpty() ? f[6] : null));
            case "shop" -> shops.put(f[0], new ShopData(f[0], f[1], f[2].equals("hidden"), list(f[3])));
            case "promotion" -> promotions.computeIfAbsent(f[0], k -> new ArrayList<>())
                    .add(new PromoItem(f[1], f[2], f[3], f[4], Integer.parseInt(f[5]), Integer.parseInt(f[6])));
            case "faq" -> faqs.put(f[0], new FaqData(f[0], f[1], f[2]));
            case "page" -> pages.put(f[0], f[1]);
            case "package" -> packages.put(f[0], new PackageData(f[0], f[1], Float.parseFloat(f[2]),
                    Integer.parseInt(f[3]), Boolean.parseBoolean(f[4]), Integer.parseInt(f[5])));
            default -> throw new IllegalArgumentException("unknown kind " + kind);
        }
    }

    private static List<String> list(String s) {
        List<String> out = new ArrayList<>();
        for (String part : s.split(";")) if (!part.isBlank()) out.add(part.strip());
        return out;
    }

    /** The image paths the seed names: tone images, promotion artwork and the config's page backgrounds. */
    public Set<String> imagePaths() {
        Set<String> out = new LinkedHashSet<>();
        for (ToneData t : tones.values()) if (t.image() != null && !t.image().isEmpty()) out.add(t.image());
        for (List<PromoItem> items : promotions.values()) for (PromoItem i : items) if (!i.artwork().isEmpty()) out.add(i.artwork());
        for (Map.Entry<String, String> e : config.entrySet()) if (e.getKey().endsWith(".pageBackground.path") && !e.getValue().isEmpty()) out.add(e.getValue());
        return out;
    }

    public String stub(String key, String def) {
        return stub.getOrDefault(key, def);
    }

    public int stubInt(String key, int def) {
        return Integer.parseInt(stub(key, String.valueOf(def)));
    }
}
