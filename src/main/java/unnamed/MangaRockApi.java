/*
 * Builds query strings or form bodies for each catalogue operation, sends them through request and
 * turns the JSON reply into model objects. catalog handles the GET catalogue operations. request
 * is the single path to HttpService and the only place the status is checked, so every public
 * method either parses a 200 body or throws ApiException. Manga lists keep null placeholders so
 * that results stay aligned with the ids asked for.
 */
package unnamed;

import android.text.TextUtils;
import android.util.SparseArray;

import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSyncResult;
import com.zalsavel.mangarock.android.lib.model.MangaUpdateInfo;
import com.zalsavel.mangarock.android.lib.model.wrapper.ListMangaWrapper;
import com.zalsavel.mangarock.android.lib.model.wrapper.MangaInfoWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Client of the catalogue server. Catalogue requests go to AppConfig2.getServerUrl() with an "op"
 * parameter, cross search to getSearchUrl() and recommendations and discovery to paths under
 * getDiscoveryUrl(). Requests that carry id lists are POSTed as forms. Answers are JSON whose keys
 * follow the database column names; any status but 200 throws an ApiException with that status.
 */
public class MangaRockApi implements MangaApi {

    private String catalog(String query) throws Exception {
        // The query is appended as is, so callers must pass free text through encode first.
        return request(AppConfig2.getServerUrl() + "?" + query, null);
    }

    private String request(String url, String form) throws Exception {
        // A null form means GET; any form, even an empty one, means POST with the form as a
        // urlencoded body.
        HttpResponse2 response = HttpService.getInstance().execute(new URL(url), null,
                form == null ? HttpMethod.GET : HttpMethod.POST, form);
        // The body is read before the status check; for a status of 400 or more it comes from the
        // error stream.
        byte[] body = response.getContent();
        if (response.getStatusCode() != 200) {
            throw new ApiException(response.getStatusCode(), "HTTP " + response.getStatusCode() + " for " + url);
        }
        return new String(body, "UTF-8");
    }

    private static String encode(String value) throws Exception {
        // A null value becomes an empty string, giving a parameter such as country= with no value.
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    private static List<Integer> toIds(JSONArray array) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // A null array gives an empty list; optInt yields 0 for an entry that is not a number.
            ids.add(array.optInt(i));
        }
        return ids;
    }

    /** Keeps null entries, which stand for mangas the server left out. */
    private static List<Manga> toMangas(JSONArray array) {
        List<Manga> mangas = new ArrayList<Manga>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            mangas.add(json == null ? null : Manga.fromJson(json));
        }
        return mangas;
    }

    @Override
    public SparseArray<List<Integer>> fetchMangaIdsBySource(String country, int[] excludedSourceIds, List<Integer> userMangaIds) throws Exception {
        List<Integer> excluded = new ArrayList<Integer>();
        // TextUtils.join takes an Iterable or an Object array, not an int[], so the ids are boxed
        // into a list first; {3, 7} becomes 3,7.
        for (int sourceId : excludedSourceIds) {
            excluded.add(sourceId);
        }
        // The exclude and user values are comma lists; an empty list sends an empty value.
        JSONObject json = new JSONObject(request(AppConfig2.getDiscoveryUrl() + "sources", "country=" + encode(country)
                + "&exclude=" + TextUtils.join(",", excluded) + "&user=" + TextUtils.join(",", userMangaIds)));
        SparseArray<List<Integer>> idsBySource = new SparseArray<List<Integer>>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String sourceId = keys.next();
            // Each key is a source id as text; a non-numeric key throws NumberFormatException.
            idsBySource.put(Integer.parseInt(sourceId), toIds(json.optJSONArray(sourceId)));
        }
        return idsBySource;
    }

    @Override
    public Manga fetchMangaByDate(Integer sourceId, Integer mangaId, Date since) throws Exception {
        // since is sent as milliseconds since the epoch.
        return Manga.fromJson(new JSONObject(catalog("op=manga&source=" + sourceId + "&manga=" + mangaId + "&since=" + since.getTime())));
    }

    @Override
    public MangaSyncResult fetchSyncResult(Long lastUpdate, Integer sourceId, String country) throws Exception {
        JSONObject json = new JSONObject(catalog("op=sync&source=" + sourceId + "&since=" + lastUpdate + "&country=" + encode(country)));
        // A missing timestamp reads as 0, and a missing mangas array as an empty list.
        return new MangaSyncResult(json.optLong("timestamp"), toMangas(json.optJSONArray("mangas")));
    }

    @Override
    public ListMangaWrapper fetchMangaList(Integer sourceId, String country) throws Exception {
        JSONObject json = new JSONObject(catalog("op=list&source=" + sourceId + "&country=" + encode(country)));
        ListMangaWrapper wrapper = new ListMangaWrapper();
        wrapper.mangas = toMangas(json.optJSONArray("mangas"));
        wrapper.timestamp = json.optLong("timestamp");
        return wrapper;
    }

    @Override
    public MangaInfoWrapper fetchMangaInfo(Integer sourceId, Integer mangaId, long lastUpdate) throws Exception {
        JSONObject json = new JSONObject(catalog("op=info&source=" + sourceId + "&manga=" + mangaId + "&since=" + lastUpdate));
        MangaInfoWrapper wrapper = new MangaInfoWrapper();
        JSONObject manga = json.optJSONObject("manga");
        // manga is null when absent, and each flag is false when its key is missing.
        wrapper.manga = manga == null ? null : Manga.fromJson(manga);
        wrapper.isNotAvailable = json.optBoolean("isNotAvailable");
        wrapper.isInvalid = json.optBoolean("isInvalid");
        wrapper.isNotUpdated = json.optBoolean("isNotUpdated");
        return wrapper;
    }

    @Override
    public List<MangaSource> getMangaSources() throws Exception {
        JSONArray array = new JSONArray(catalog("op=sources"));
        List<MangaSource> sources = new ArrayList<MangaSource>();
        for (int i = 0; i < array.length(); i++) {
            // Unlike toMangas, a non-object entry here throws JSONException instead of becoming
            // null.
            sources.add(MangaSource.fromJson(array.getJSONObject(i)));
        }
        return sources;
    }

    @Override
    public List<String> getChapterUrls(Integer mangaId, Integer chapterId) throws Exception {
        // Sends the same request and returns the same result as getPageUrls.
        return getPageUrls(mangaId, chapterId);
    }

    @Override
    public List<MangaUpdateInfo> fetchUpdateInfos(String country, int sourceId) throws Exception {
        JSONArray array = new JSONArray(catalog("op=updates&source=" + sourceId + "&country=" + encode(country)));
        List<MangaUpdateInfo> infos = new ArrayList<MangaUpdateInfo>();
        for (int i = 0; i < array.length(); i++) {
            infos.add(MangaUpdateInfo.fromJson(array.getJSONObject(i)));
        }
        return infos;
    }

    @Override
    public List<Integer> fetchRecommendedIds(String country, Integer sourceId, List<Integer> userMangaIds, int mangaId) throws Exception {
        // The user's manga ids go as one comma list; the reply is a plain array of ids.
        return toIds(new JSONArray(request(AppConfig2.getDiscoveryUrl() + "recommend", "country=" + encode(country)
                + "&source=" + sourceId + "&manga=" + mangaId + "&user=" + TextUtils.join(",", userMangaIds))));
    }

    @Override
    public List<MangaCrossSearchResult> crossSearch(String sourceIds, String keyword, String locale) throws Exception {
        // All three values are encoded, so the commas in sourceIds are sent as %2C.
        JSONArray array = new JSONArray(request(AppConfig2.getSearchUrl() + "?sources=" + encode(sourceIds)
                + "&q=" + encode(keyword) + "&locale=" + encode(locale), null));
        List<MangaCrossSearchResult> results = new ArrayList<MangaCrossSearchResult>();
        for (int i = 0; i < array.length(); i++) {
            results.add(MangaCrossSearchResult.fromJson(array.getJSONObject(i)));
        }
        return results;
    }

    /**
     * The ids among mangaIds that the catalogue still has.
     */
    @Override
    public List<Integer> getFilteredIds(List<Integer> mangaIds, String country) throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        // Asks with a since of 0 for every id, so each manga the catalogue still has comes back
        // and each dropped one comes back null. For example, ids [5, 9] answered with [manga 5,
        // null] give [5].
        for (Manga manga : fetchMangasByIds(mangaIds, new ArrayList<Long>(Collections.nCopies(mangaIds.size(), 0L)))) {
            if (manga != null) {
                ids.add(manga.getId());
            }
        }
        return ids;
    }

    /**
     * One entry per id, in order: the full manga when it changed after its lastUpdate, else null.
     */
    @Override
    public List<Manga> fetchMangasByIds(List<Integer> mangaIds, List<Long> lastUpdates) throws Exception {
        // ids and lastUpdates are joined in parallel, so they must have the same length and order:
        // [5, 9] with [100, 0] sends ids=5,9&since=100,0.
        return toMangas(new JSONArray(request(AppConfig2.getServerUrl() + "?op=mangas",
                "ids=" + TextUtils.join(",", mangaIds) + "&since=" + TextUtils.join(",", lastUpdates))));
    }

    /**
     * Whether the chosen source's catalogue changed since the given time.
     */
    @Override
    public boolean hasUpdatedSince(String country, Date since) throws Exception {
        // The sync reply lists the mangas changed after since; any entry counts as an update.
        return !fetchSyncResult(since.getTime(), AppSettings.getMangaSource(), country).getMangas().isEmpty();
    }

    @Override
    public String fetchCountryName() throws Exception {
        // optString returns an empty string when the key is missing.
        return new JSONObject(catalog("op=country")).optString("country");
    }

    @Override
    public List<String> getPageUrls(Integer mangaId, Integer chapterId) throws Exception {
        JSONArray array = new JSONArray(catalog("op=pages&manga=" + mangaId + "&chapter=" + chapterId));
        return JsonUtils.toStringList(array);
    }
}
