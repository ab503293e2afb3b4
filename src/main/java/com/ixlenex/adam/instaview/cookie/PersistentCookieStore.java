/*
 * Keeps HTTP cookies in an in-memory map from URI to cookie set and mirrors each cookie to the
 * "cookieStore" SharedPreferences file under a "uri|name" key whose value is the encoded cookie.
 * The constructor rebuilds the map from every stored entry. add files a cookie under a URI built
 * from its own domain and path, then writes it through. get and getCookies gather cookies from
 * every key whose host and path match the request, and drop expired ones from the map and from
 * storage. Every public method is synchronized on the instance, which guards the map.
 */
package com.ixlenex.adam.instaview.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A persistent cookie store which implements the java.net CookieStore interface.
 * Cookies are stored and will persist on the user's device between application sessions since they
 * are serialized and stored in SharedPreferences.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String TAG = PersistentCookieStore.class.getSimpleName();

    private SharedPreferences prefs;
    /**
     * Keys are the URIs made by normalizeUri, or the request URI as given when a cookie has no
     * domain; each value is a set, so equal cookies are held once per key.
     */
    private Map<URI, Set<HttpCookie>> cookies;

    /**
     * Construct a PersistentCookieStore which uses a SharedPreferences of the name of
     * "cookieStore".
     */
    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
        loadCookies();
    }

    /**
     * Builds the key from the request scheme (or "http"), the cookie domain without a leading dot,
     * and the cookie path (or "/"); the request host and path are dropped, so cookies for one
     * domain and path share a key whatever page set them.
     */
    private static URI normalizeUri(URI uri, HttpCookie cookie) {
        URI normalizedUri = uri;
        if (cookie.getDomain() != null) {
            String domain = cookie.getDomain();
            if (domain.charAt(0) == '.') {
                domain = domain.substring(1);
            }
            try {
                normalizedUri = new URI(uri.getScheme() == null ? "http" : uri.getScheme(),
                        domain, cookie.getPath() == null ? "/" : cookie.getPath(), null);
            } catch (URISyntaxException e) {
                // Ignore error here. The uri stays the original one.
                Log.w(TAG, e);
            }
        }
        return normalizedUri;
    }

    /**
     * Scans every key, so a cookie stored under a parent domain or parent path is returned for a
     * deeper request; the returned list is new, and removing from it does not touch the map.
     */
    private List<HttpCookie> collectValidCookies(URI uri) {
        List<HttpCookie> cookieList = new ArrayList<HttpCookie>();
        for (URI key : cookies.keySet()) {
            // The key's host is the cookie domain, and the request host must equal it or end with
            // it after a dot.
            if (domainMatches(key.getHost(), uri.getHost())
                    && pathMatches(key.getPath(), uri.getPath())) {
                cookieList.addAll(cookies.get(key));
            }
        }

        if (!cookieList.isEmpty()) {
            // Expired cookies are taken out of the result here and then out of the map and
            // storage, so a lookup also purges what it finds stale.
            List<HttpCookie> expiredCookies = new ArrayList<HttpCookie>();
            Iterator<HttpCookie> iterator = cookieList.iterator();
            while (iterator.hasNext()) {
                HttpCookie cookie = iterator.next();
                if (cookie.hasExpired()) {
                    expiredCookies.add(cookie);
                    iterator.remove();
                }
            }
            if (!expiredCookies.isEmpty()) {
                removeCookies(expiredCookies);
            }
        }

        return cookieList;
    }

    private void loadCookies() {
        cookies = new HashMap<URI, Set<HttpCookie>>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // The limit of 2 splits at the first '|' only; just the URI part is used, since the
            // name is read back from the decoded cookie.
            String[] idAndName = entry.getKey().split("\\|", 2);
            try {
                URI uri = new URI(idAndName[0]);
                // The cast holds for entries written by saveCookie, which stores only strings.
                String encodedCookie = (String) entry.getValue();
                HttpCookie cookie = new SerializableHttpCookie().decode(encodedCookie);
                Set<HttpCookie> uriCookies = cookies.get(uri);
                if (uriCookies == null) {
                    uriCookies = new HashSet<HttpCookie>();
                    cookies.put(uri, uriCookies);
                }
                uriCookies.add(cookie);
            } catch (URISyntaxException e) {
                // An entry whose URI part does not parse is logged and skipped; the rest still
                // load.
                Log.w(TAG, e);
            }
        }
    }

    /**
     * The parameter hides the map field, which is reached through this.cookies; a cookie is
     * dropped only when it has expired and is in the given list.
     */
    private void removeCookies(List<HttpCookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<URI, Set<HttpCookie>> entry : this.cookies.entrySet()) {
            Iterator<HttpCookie> iterator = entry.getValue().iterator();
            while (iterator.hasNext()) {
                HttpCookie cookie = iterator.next();
                if (cookie.hasExpired() && cookies.contains(cookie)) {
                    iterator.remove();
                    // Must build the same "uri|name" key as saveCookie, with the key that holds
                    // the cookie, or the entry is not removed.
                    String storeKey = entry.getKey().toString() + "|" + cookie.getName();
                    editor.remove(storeKey);
                }
            }
        }
        // apply writes the removals in the background; the map is already updated.
        editor.apply();
    }

    /**
     * The "." prefix stops a plain suffix match: key host b.c matches request hosts b.c and a.b.c
     * but not ab.c.
     */
    private boolean domainMatches(String domain, String host) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private void clearPrefs() {
        // Clears every entry of the "cookieStore" file, not only those loaded into the map.
        prefs.edit().clear().apply();
    }

    private void saveCookie(URI uri, HttpCookie cookie) {
        SharedPreferences.Editor editor = prefs.edit();
        // A second cookie with the same name under the same key overwrites the earlier entry.
        String storeKey = uri.toString() + "|" + cookie.getName();

        String serializedCookie = new SerializableHttpCookie().encode(cookie);
        editor.putString(storeKey, serializedCookie);

        editor.apply();
    }

    /**
     * Path "/a" matches "/a" and "/a/b" (the rest "/b" starts with '/') but not "/ab" (the rest
     * "b"); path "/a/" matches "/a/b" through the second clause.
     */
    private boolean pathMatches(String path, String pathToMatchWithPath) {
        return pathToMatchWithPath.equals(path)
                || (pathToMatchWithPath.startsWith(path) && path.endsWith("/"))
                || (pathToMatchWithPath.startsWith(path) && (pathToMatchWithPath.substring(path.length()).charAt(0) == '/'));
    }

    private void deleteCookie(URI uri, HttpCookie cookie) {
        SharedPreferences.Editor editor = prefs.edit();
        // Same key format as saveCookie, so uri must be the key the cookie is stored under.
        String storeKey = uri.toString() + "|" + cookie.getName();
        editor.remove(storeKey);
        editor.apply();
   }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        URI normalizedUri = normalizeUri(uri, cookie);
        Set<HttpCookie> uriCookies = cookies.get(normalizedUri);
        if (uriCookies == null) {
            uriCookies = new HashSet<HttpCookie>();
            cookies.put(normalizedUri, uriCookies);
        }
        // HashSet.add keeps an existing equal element, and HttpCookie equality ignores the value,
        // so the old cookie is removed first to let the new value and expiry take its place.
        uriCookies.remove(cookie);
        uriCookies.add(cookie);
        saveCookie(normalizedUri, cookie);
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        // Expired cookies met here are purged from the map and storage as a side effect.
        return collectValidCookies(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        // Each key is passed as the request URI, so it matches itself and its own cookies are
        // always collected.
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        for (URI uri : cookies.keySet()) {
            // A cookie under a parent path or domain matches several keys, and is listed once.
            for (HttpCookie cookie : collectValidCookies(uri)) {
                if (!result.contains(cookie)) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        // Returns a copy, so callers cannot change the key set.
        return new ArrayList<URI>(cookies.keySet());
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = false;
        // The uri is not normalized here, so it must equal the stored key; otherwise nothing is
        // removed and false is returned.
        Set<HttpCookie> uriCookies = cookies.get(uri);
        if (uriCookies != null) {
            removed = uriCookies.remove(cookie);
        }
        if (removed) {
            deleteCookie(uri, cookie);
        }
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        cookies.clear();
        clearPrefs();
        return true;
    }
}
