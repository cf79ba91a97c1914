/*
 * Parses the pipe-separated lines of catalog.txt into three insertion-ordered maps of sources,
 * mangas and chapters, and answers every request by building JSON strings by hand from them with q
 * and list. A category, header or chapter line must come after the line of the source or manga it
 * names, or the constructor fails. Chapter times are BASE plus the hours given in the file. Each
 * catalogue and sync answer carries a clock() timestamp, which a client can pass back as since. A
 * removed manga keeps its entry with removedAt set: mangasOf skips it, while sync still reports
 * it.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the catalogue server's data: the sources, mangas and chapters of the shipped data
 * set (resource catalog.txt) plus the changes made through the admin endpoints, and the JSON
 * answers computed from them. Times are epoch milliseconds from a clock that never repeats.
 */
class Catalog {
    static final long BASE = 1704067200000L;
    static final long DAY = 86400000L;

    static class Source {
        int id;
        String name, language, status, description;
        List<String[]> categories = new ArrayList<>();
        List<String[]> headers = new ArrayList<>();
    }

    static class Manga {
        int id, sourceId, rank, completed, coverVersion;
        String name, author, description, categories = "";
        List<Chapter> chapters = new ArrayList<>();
        long lastUpdate, removedAt, coverModified;
    }

    static class Chapter {
        int id, mangaId, order, pages;
        String title;
        long time;
    }

    final Map<Integer, Source> sources = new LinkedHashMap<>();
    final Map<Integer, Manga> mangas = new LinkedHashMap<>();
    final Map<Integer, Chapter> chapters = new LinkedHashMap<>();
    private static long lastTime;

    Catalog() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                Catalog.class.getResourceAsStream("/stubs/server/catalog.txt"), "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.split("\\|");
            if (line.startsWith("source|")) {
                Source s = new Source();
                s.id = Integer.parseInt(f[1]);
                s.name = f[2];
                s.language = f[3];
                s.status = f[4];
                s.description = f[5];
                sources.put(s.id, s);
            } else if (line.startsWith("category|")) {
                sources.get(Integer.parseInt(f[1])).categories.add(new String[]{f[2], f[3]});
            } else if (line.startsWith("header|")) {
                sources.get(Integer.parseInt(f[1])).headers.add(new String[]{f[2], f[3]});
            } else if (line.startsWith("manga|")) {
                Manga m = new Manga();
                m.id = Integer.parseInt(f[1]);
                m.sourceId = Integer.parseInt(f[2]);
                m.name = f[3];
                m.author = f[4];
                m.rank = Integer.parseInt(f[5]);
                m.completed = Integer.parseInt(f[6]);
                for (String c : f[7].split(",")) {
                    m.categories += "." + c + ".";
                }
                m.description = f[8];
                mangas.put(m.id, m);
            } else if (line.startsWith("chapter|")) {
                Manga m = mangas.get(Integer.parseInt(f[2]));
                addChapter(m, Integer.parseInt(f[1]), f[3], Integer.parseInt(f[4]), BASE + Long.parseLong(f[5]) * 3600000L);
            }
        }
        in.close();
        for (Manga m : mangas.values()) {
            m.coverModified = m.lastUpdate / 1000 * 1000;
        }
    }

    /** Now, but always later than any time given out before. */
    static synchronized long clock() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    Chapter addChapter(Manga m, int id, String title, int pages, long time) {
        Chapter c = new Chapter();
        c.id = id;
        c.mangaId = m.id;
        c.order = m.chapters.size() + 1;
        c.title = title;
        c.pages = pages;
        c.time = time;
        m.chapters.add(c);
        m.lastUpdate = Math.max(m.lastUpdate, time);
        chapters.put(id, c);
        return c;
    }

    Manga manga(String id) {
        Manga m = mangas.get(Integer.parseInt(id));
        if (m == null) {
            throw new IllegalArgumentException("no manga " + id);
        }
        return m;
    }

    /** The live mangas of a source (all sources for 0), by rank. */
    List<Manga> mangasOf(int sourceId) {
        List<Manga> list = new ArrayList<>();
        for (Manga m : mangas.values()) {
            if (m.removedAt == 0 && (sourceId == 0 || m.sourceId == sourceId)) {
                list.add(m);
            }
        }
        Collections.sort(list, new Comparator<Manga>() {
            public int compare(Manga a, Manga b) {
                return a.rank != b.rank ? a.rank - b.rank : a.id - b.id;
            }
        });
        return list;
    }

    // ---- JSON

    static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch < 0x20 || ch > 0x7e) {
                b.append(String.format("\\u%04x", (int) ch));
            } else {
                b.append(ch);
            }
        }
        return b.append('"').toString();
    }

    static String list(List<?> items) {
        StringBuilder b = new StringBuilder("[");
        for (Object item : items) {
            b.append(b.length() > 1 ? "," : "").append(item);
        }
        return b.append(']').toString();
    }

    String sourcesJson() {
        List<String> list = new ArrayList<>();
        for (Source s : sources.values()) {
            List<String> cats = new ArrayList<>(), headers = new ArrayList<>();
            for (String[] c : s.categories) {
                cats.add("{\"categoryId\":" + c[0] + ",\"categoryName\":" + q(c[1]) + "}");
            }
            for (String[] h : s.headers) {
                headers.add("{\"header\":" + q(h[0]) + ",\"value\":" + q(h[1]) + "}");
            }
            list.add("{\"id\":" + s.id + ",\"sourceName\":" + q(s.name) + ",\"language\":" + q(s.language)
                    + ",\"description\":" + q(s.description) + ",\"status\":" + q(s.status)
                    + ",\"categoryMap\":" + list(cats) + ",\"headers\":" + list(headers) + "}");
        }
        return list(list);
    }

    /** A catalogue entry; lastUpdate is sent as given (0 for list entries: no details yet). */
    String summary(Manga m, long lastUpdate, String extra) {
        return "{\"_id\":" + m.id + ",\"name\":" + q(m.name) + ",\"author\":" + q(m.author) + ",\"rank\":" + m.rank
                + ",\"status\":" + m.completed + ",\"categories\":" + q(m.categories)
                + ",\"thumbnailUrl\":" + q("https://images.example/t/" + m.sourceId + "/" + m.id + ".jpg")
                + ",\"totalChapters\":" + m.chapters.size() + ",\"lastUpdate\":" + lastUpdate + extra + "}";
    }

    /** Full details with the chapter list. */
    String full(Manga m) {
        List<String> list = new ArrayList<>();
        for (Chapter c : m.chapters) {
            list.add("{\"_id\":" + c.id + ",\"title\":" + q(c.title) + ",\"chapter_order\":" + c.order + "}");
        }
        return summary(m, m.lastUpdate, ",\"description\":" + q(m.description) + ",\"chapters\":" + list(list));
    }

    String catalogue(int sourceId) {
        List<String> list = new ArrayList<>();
        for (Manga m : mangasOf(sourceId)) {
            list.add(summary(m, 0, ""));
        }
        return "{\"timestamp\":" + clock() + ",\"mangas\":" + list(list) + "}";
    }

    /** Mangas of the source changed or removed after since. */
    String sync(int sourceId, long since) {
        List<String> list = new ArrayList<>();
        for (Manga m : mangas.values()) {
            if (m.sourceId != sourceId) {
                continue;
            }
            if (m.removedAt > since) {
                list.add(summary(m, 0, ",\"syncStatus\":\"removed\",\"syncingLastUpdate\":" + m.removedAt));
            } else if (m.removedAt == 0 && m.lastUpdate > since) {
                list.add(summary(m, 0, ",\"syncStatus\":\"updated\",\"syncingLastUpdate\":" + m.lastUpdate));
            }
        }
        return "{\"timestamp\":" + clock() + ",\"mangas\":" + list(list) + "}";
    }

    /** The source's mangas, latest update first, with the chapters of their last update day. */
    String updates(int sourceId) {
        List<Manga> byTime = mangasOf(sourceId);
        Collections.sort(byTime, new Comparator<Manga>() {
            public int compare(Manga a, Manga b) {
                return Long.compare(b.lastUpdate, a.lastUpdate);
            }
        });
        List<String> list = new ArrayList<>();
        for (Manga m : byTime) {
            List<Integer> ids = new ArrayList<>();
            for (Chapter c : m.chapters) {
                if (c.time > m.lastUpdate - DAY) {
                    ids.add(c.id);
                }
            }
            list.add("{\"_id\":" + m.id + ",\"source_id\":" + m.sourceId + ",\"time\":" + m.lastUpdate
                    + ",\"chapterIds\":" + list(ids) + "}");
        }
        return list(list);
    }

    String info(String mangaId, long since) {
        Manga m = mangas.get(Integer.parseInt(mangaId));
        if (m == null) {
            return "{\"isInvalid\":true}";
        } else if (m.removedAt != 0) {
            return "{\"isNotAvailable\":true}";
        }
        return "{\"manga\":" + full(m) + ",\"isNotUpdated\":" + (since >= m.lastUpdate) + "}";
    }

    /** Per id: the full manga if it changed after its since value, else null. */
    String byIds(String ids, String since) {
        String[] idList = ids.isEmpty() ? new String[0] : ids.split(",");
        String[] sinceList = since.split(",");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < idList.length; i++) {
            Manga m = mangas.get(Integer.parseInt(idList[i]));
            long after = i < sinceList.length && !sinceList[i].isEmpty() ? Long.parseLong(sinceList[i]) : 0;
            list.add(m != null && m.removedAt == 0 && m.lastUpdate > after ? full(m) : "null");
        }
        return list(list);
    }

    String pages(Chapter c) {
        List<String> list = new ArrayList<>();
        for (int p = 1; p <= c.pages; p++) {
            list.add(q("https://images.example/p/" + c.id + "/" + p + ".jpg"));
        }
        return list(list);
    }

    static Set<Integer> ids(String csv) {
        Set<Integer> ids = new HashSet<>();
        for (String id : csv.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Integer.parseInt(id.trim()));
            }
        }
        return ids;
    }

    /**
     * Up to 10 mangas like the given one (or like the user's, when it is unknown): most shared
     * categories first, then rank; never the manga itself or one the user has.
     */
    String recommend(int sourceId, int mangaId, Set<Integer> user) {
        Manga base = mangas.get(mangaId);
        final Set<String> cats = new HashSet<>();
        for (Manga m : base != null ? Collections.singletonList(base) : new ArrayList<Manga>(mangas.values())) {
            if (m == base || user.contains(m.id)) {
                Collections.addAll(cats, m.categories.split("\\."));
            }
        }
        cats.remove("");
        List<Manga> pool = mangasOf(base != null ? base.sourceId : sourceId);
        final Map<Manga, Integer> score = new LinkedHashMap<>();
        for (Manga m : pool) {
            int shared = 0;
            for (String c : m.categories.split("\\.")) {
                shared += cats.contains(c) ? 1 : 0;
            }
            if (m.id != mangaId && !user.contains(m.id) && (shared > 0 || cats.isEmpty())) {
                score.put(m, shared);
            }
        }
        List<Manga> picks = new ArrayList<>(score.keySet());
        Collections.sort(picks, new Comparator<Manga>() {
            public int compare(Manga a, Manga b) {
                return score.get(b) - score.get(a);
            }
        });
        List<Integer> ids = new ArrayList<>();
        for (Manga m : picks.subList(0, Math.min(10, picks.size()))) {
            ids.add(m.id);
        }
        return list(ids);
    }

    /** For each enabled source not excluded: its best ranked mangas the user does not have. */
    String discover(Set<Integer> excluded, Set<Integer> user) {
        List<String> list = new ArrayList<>();
        for (Source s : sources.values()) {
            if (!s.status.equals("ENABLED") || excluded.contains(s.id)) {
                continue;
            }
            List<Integer> ids = new ArrayList<>();
            for (Manga m : mangasOf(s.id)) {
                if (!user.contains(m.id) && ids.size() < 6) {
                    ids.add(m.id);
                }
            }
            list.add(q("" + s.id) + ":" + list(ids));
        }
        String array = list(list);
        return "{" + array.substring(1, array.length() - 1) + "}";
    }

    /** Per source (all when none given) the mangas whose name or author contains the words. */
    String search(Set<Integer> sourceIds, String words) {
        String w = words.toLowerCase();
        List<String> list = new ArrayList<>();
        for (Source s : sources.values()) {
            if (!sourceIds.isEmpty() && !sourceIds.contains(s.id)) {
                continue;
            }
            List<String> hits = new ArrayList<>();
            for (Manga m : mangasOf(s.id)) {
                if (m.name.toLowerCase().contains(w) || m.author.toLowerCase().contains(w)) {
                    hits.add("{\"id\":" + m.id + ",\"sourceId\":" + m.sourceId + ",\"title\":" + q(m.name)
                            + ",\"author\":" + q(m.author) + ",\"completed\":" + (m.completed == 1) + "}");
                }
            }
            if (!hits.isEmpty()) {
                list.add("{\"sourceName\":" + q(s.name) + ",\"mangas\":" + list(hits) + "}");
            }
        }
        return list(list);
    }
}
