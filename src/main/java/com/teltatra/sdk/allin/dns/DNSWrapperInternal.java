/*
 * Holds the dns module's logic. attachBaseContext registers an HTTP config provider whose Dns is
 * this object's lookup. resolveDomains resolves the requested names on one daemon thread and fills
 * mCache with their addresses and expiry times. lookup serves cached addresses until they expire,
 * then falls back to Dns.SYSTEM. Results of resolveDomains reach the game only through
 * BaseWrapperManager.wrapperCallback. mCache is a ConcurrentHashMap because it is written on the
 * executor thread and read on the HTTP client's threads.
 */
package com.teltatra.sdk.allin.dns;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Dns;
import com.teltatra.sdk.allin.core.allin.config.HttpConfigCollector;
import com.teltatra.sdk.allin.core.allin.config.PluginConfigCollector;
import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "dns" module: the game has domains resolved ahead of time ("resolveDomains"), and the SDK's
 * HTTP client then takes their addresses from this cache, for CACHE_MILLIS, instead of asking the
 * resolver again. Domains not in the cache go to the system resolver.
 */
public class DNSWrapperInternal {
    private static final String TAG = "DNSWrapperInternal";
    private static final String MODULE_NAME = "dns";

    /**
     * 10 × 60 × 1000 = 600000 ms: this long after a resolve, an entry stops being served.
     */
    static final long CACHE_MILLIS = 10 * 60 * 1000L;
    public static final int CODE_INVALID_PARAMS = 50000;
    public static final int CODE_RESOLVE_FAILED = 50002;

    private final Map<String, CacheEntry> mCache = new ConcurrentHashMap<>();
    /**
     * Stays empty, so the module's lifecycle hooks reach no plugin.
     */
    private final List<WrapperLifecycleTemplate> mImplList = new ArrayList<>();
    /**
     * One daemon thread runs the resolves one request at a time. Blocking DNS queries therefore
     * never run on the caller's thread, and the thread does not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "allin-dns");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Hands the cache to the SDK's HTTP client (gathered when KwaiHttp is set up).
     */
    void attachBaseContext(Application application, Context context, String config) {
        PluginConfigCollector.getHttpConfigCollector().addHttpConfigProvider(new HttpConfigCollector.HttpConfigProvider() {
            @Override
            public Dns getDns() {
                // A method reference: each lookup from the HTTP client goes to this instance's
                // cache.
                return DNSWrapperInternal.this::lookup;
            }
        });
    }

    void init(Map<String, String> params, OnWrapperListener listener) {
        Flog.d(TAG, "init");
    }

    /**
     * The module has no plugins of its own.
     */
    List<WrapperLifecycleTemplate> getImplList() {
        return mImplList;
    }

    /**
     * {"domains": ["a.example", …]} (a list, or one name, or names split by ','). Answers
     * wrapperCallback("dns", "resolveDomains"): 1 with {"domains":{name:[address,…]},
     * "failed":[name,…]} when any resolved, CODE_RESOLVE_FAILED when none did,
     * CODE_INVALID_PARAMS without domains.
     */
    void resolveDomains(Map<String, Object> params) {
        // Names are trimmed and de-duplicated before any work. A missing or unsupported value
        // gives an empty set and an immediate CODE_INVALID_PARAMS answer on the caller's thread.
        final Set<String> domains = readDomains(params == null ? null : params.get("domains"));
        if (domains.isEmpty()) {
            callback(CODE_INVALID_PARAMS, "domains is empty", null);
            return;
        }
        mExecutor.execute(() -> {
            JSONObject resolved = new JSONObject();
            JSONArray failed = new JSONArray();
            for (String domain : domains) {
                try {
                    // getAllByName blocks on the network. All the addresses it returns are cached
                    // together, with an expiry counted from now, replacing any older entry for the
                    // name.
                    List<InetAddress> addresses = Arrays.asList(InetAddress.getAllByName(domain));
                    mCache.put(domain, new CacheEntry(addresses, System.currentTimeMillis() + CACHE_MILLIS));
                    JSONArray ips = new JSONArray();
                    for (InetAddress address : addresses) {
                        ips.put(address.getHostAddress());
                    }
                    resolved.put(domain, ips);
                } catch (UnknownHostException | JSONException e) {
                    Flog.w(TAG, "resolve " + domain + " failed: " + e.getMessage());
                    failed.put(domain);
                }
            }
            JSONObject data = new JSONObject();
            try {
                data.put("domains", resolved);
                data.put("failed", failed);
            } catch (JSONException e) {
                Flog.e(TAG, "resolveDomains result: " + e.getMessage());
            }
            // One resolved name is enough for success. For ["a", "b"] with only "a" resolving, the
            // answer is code 1 with "a" under domains and "b" under failed.
            if (resolved.length() > 0) {
                callback(1, "", data);
            } else {
                callback(CODE_RESOLVE_FAILED, "no domain resolved", data);
            }
        });
    }

    /**
     * The module has no other function.
     */
    void callFunction(String funcName, Map<String, Object> params) {
        Flog.e(TAG, "unknown function: " + funcName);
    }

    private List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // A null hostname skips the cache and goes straight to Dns.SYSTEM.
        CacheEntry entry = hostname == null ? null : mCache.get(hostname);
        if (entry != null) {
            // An expired entry is removed on read, so from then on lookups use the system resolver
            // until resolveDomains caches the name again.
            if (entry.expireAt > System.currentTimeMillis()) {
                return entry.addresses;
            }
            mCache.remove(hostname);
        }
        return Dns.SYSTEM.lookup(hostname);
    }

    private static Set<String> readDomains(Object value) {
        Set<String> domains = new LinkedHashSet<>();
        // Three shapes are accepted, for example "a.com, b.com" splits on commas into a.com and
        // b.com. Any other type adds nothing.
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                addDomain(domains, item);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                addDomain(domains, array.opt(i));
            }
        } else if (value instanceof String) {
            for (String item : ((String) value).split(",")) {
                addDomain(domains, item);
            }
        }
        return domains;
    }

    private static void addDomain(Set<String> domains, Object item) {
        if (item == null) {
            return;
        }
        // Non-string items are taken by their String.valueOf text, and blank items are dropped.
        // The LinkedHashSet keeps the order in which names were first seen.
        String domain = String.valueOf(item).trim();
        if (!TextUtils.isEmpty(domain)) {
            domains.add(domain);
        }
    }

    /**
     * Every answer is reported as dns.resolveDomains, whether it comes from the parameter check on
     * the caller's thread or from the executor.
     */
    private void callback(int code, String msg, JSONObject data) {
        Flog.d(TAG, "resolveDomains code: " + code + ", msg: " + msg);
        BaseWrapperManager.getInstance().wrapperCallback(MODULE_NAME, "resolveDomains", code, msg, data);
    }

    /**
     * An immutable pair of the addresses and their absolute expiry time, in
     * System.currentTimeMillis terms.
     */
    private static class CacheEntry {
        final List<InetAddress> addresses;
        final long expireAt;

        CacheEntry(List<InetAddress> addresses, long expireAt) {
            this.addresses = addresses;
            this.expireAt = expireAt;
        }
    }
}
