/*
 * Runs one HTTP probe with OkHttp and blocks the calling thread until the asynchronous call ends,
 * then returns an HttpResult holding timings, DNS data, status, headers and body. Each run builds
 * its own client, which resolves names either to a fixed IP or through a timed DnsThread lookup
 * and carries per-phase timeouts and an event listener that times every network step. The listener
 * keeps one current HttpStats and HttpPhaseResult pair and opens a new pair whenever a start event
 * finds its timestamp already set, so each redirect hop becomes its own entry in
 * result.phaseResults. The calling thread waits on result as a monitor until onFailure or
 * onResponse calls notifyAll or the wait is interrupted. Problems are recorded as text logs in
 * result instead of being thrown.
 */
package com.kwai.chat.kwailink.probe.http;

import android.os.SystemClock;
import android.text.TextUtils;

import com.kwai.chat.kwailink.dns.DnsThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds only the static run method; each call builds its own client, listener and result, so
 * separate runs share no state.
 */
public class Http {

    /**
     * Returns the same result object on every path, including failures, so callers must check the
     * fail logs and expect fields that may be only partly filled.
     */
    public static HttpResult run(HttpInfo info) {
        // Written by the event listener, the response callback and this thread, and also used as
        // the lock and wait/notify monitor that hands control back to the caller.
        final HttpResult result = new HttpResult();

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // 使用指定ip
            if (!TextUtils.isEmpty(info.request.ip)) {
                // An IP literal given to getAllByName is only checked for format, not looked up,
                // and the hostname argument is ignored, so every host OkHttp asks for, including
                // redirect targets, resolves to this one address.
                builder.dns(it -> Arrays.asList(InetAddress.getAllByName(info.request.ip)));
            } else {
                // Without a fixed IP, each hostname OkHttp asks for is looked up through
                // DnsThread, with the lookup bounded by info.dnsTimeout.
                builder.dns(hostname -> {
                    if (hostname == null) {
                        throw new UnknownHostException("hostname == null");
                    }
                    try {
                        // The holder is filled by the listener below; onFailed stores null, so a
                        // failed lookup is seen through the holder rather than as an exception
                        // from execute.
                        final DnsThread.DnsResult dnsResult = new DnsThread.DnsResult();
                        new DnsThread(hostname).execute(info.dnsTimeout, new DnsThread.DnsListener() {

                            @Override
                            public void onFailed(int ret) {
                                dnsResult.setResultObj(null);
                            }

                            @Override
                            public void onSuccess(InetAddress[] inetAddresses) {
                                dnsResult.setResultObj(inetAddresses);
                            }

                        });
                        // The holder is read as soon as execute returns; a null array makes
                        // Arrays.asList throw NullPointerException, which the catch below turns
                        // into the lookup failure.
                        return Arrays.asList((InetAddress[]) dnsResult.getResultObj());
                    } catch (NullPointerException e) {
                        // The NullPointerException is kept as the cause, and OkHttp gets an
                        // UnknownHostException, the checked type its Dns lookup declares.
                        UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
                        unknownHostException.initCause(e);
                        throw unknownHostException;
                    }
                });
            }

            builder.addInterceptor(new HttpBodyLengthInterceptor(info.request.bodyLengthLimit))
                    .eventListener(new EventListener() {

                        // stats holds raw elapsedRealtime timestamps for the current hop and
                        // phaseResult the costs derived from them; both are swapped for new
                        // objects when a redirect hop starts, and a zero timestamp means the event
                        // has not happened in this hop.
                        HttpStats stats = new HttpStats();
                        HttpPhaseResult phaseResult = new HttpPhaseResult();

                        // 首次响应callStart，result.callCost不一定代表真实耗时for redirect
                        @Override
                        public void callStart(Call call) {
                            // elapsedRealtime is a monotonic clock since boot, so wall-clock
                            // changes during the probe cannot distort the costs.
                            stats.callStart = SystemClock.elapsedRealtime();
                            result.callStart = stats.callStart;

                            // The first phase is registered here. Later phases are added by
                            // dnsStart, connectStart or requestHeadersStart when they find their own
                            // timestamp already set.
                            result.phaseResults.add(phaseResult);
                        }

                        @Override
                        public void dnsStart(Call call, String domainName) {
                            // Example: the first hop sets dnsStart; a redirect to another host
                            // fires dnsStart again, finds it nonzero and opens a new pair before
                            // recording.
                            if (stats.dnsStart != 0) {
                                // for redirect
                                stats = new HttpStats();
                                phaseResult = new HttpPhaseResult();

                                result.phaseResults.add(phaseResult);
                            }

                            stats.dnsStart = SystemClock.elapsedRealtime();
                        }

                        @Override
                        public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
                            stats.dnsEnd = SystemClock.elapsedRealtime();

                            // Example: dnsStart 1000 and dnsEnd 1035 give a dnsCost of 35 ms.
                            phaseResult.dnsCost = (int) (stats.dnsEnd - stats.dnsStart);
                            phaseResult.response.dnsResult.domainName = domainName;
                            phaseResult.response.dnsResult.addresses = inetAddressList;

                            // Only the first hop fills the result-level DNS data, because later
                            // hops find domainName already set.
                            if (TextUtils.isEmpty(result.response.dnsResult.domainName)) {
                                result.response.dnsResult.domainName = domainName;
                                result.response.dnsResult.addresses = inetAddressList;
                            }
                        }

                        @Override
                        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                            // If dnsStart has already opened a new pair for this hop, connectStart
                            // is still zero in it and the pair is reused, so one hop yields one
                            // phase entry.
                            if (stats.connectStart != 0) {
                                // for redirect
                                stats = new HttpStats();
                                phaseResult = new HttpPhaseResult();

                                result.phaseResults.add(phaseResult);
                            }

                            stats.connectStart = SystemClock.elapsedRealtime();
                            // Set at the start so a connect that never finishes still shows its
                            // target; connectEnd or connectFailed overwrites it.
                            phaseResult.connectAddress = inetSocketAddress;
                        }

                        @Override
                        public void secureConnectStart(Call call) {
                            stats.secureConnectStart = SystemClock.elapsedRealtime();
                        }

                        @Override
                        public void secureConnectEnd(Call call, Handshake handshake) {
                            stats.secureConnectEnd = SystemClock.elapsedRealtime();

                            // Only set when a TLS handshake happens; plain HTTP hops leave this
                            // cost untouched.
                            phaseResult.secureConnenctCost = (int) (stats.secureConnectEnd - stats.secureConnectStart);
                        }

                        @Override
                        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
                            stats.connectEnd = SystemClock.elapsedRealtime();

                            phaseResult.connectCost = (int) (stats.connectEnd - stats.connectStart);
                            phaseResult.connectAddress = inetSocketAddress;
                        }

                        @Override
                        public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
                            stats.connectFailed = SystemClock.elapsedRealtime();

                            // Each failure overwrites the cost, address and log, so the phase
                            // keeps only the latest failed attempt.
                            phaseResult.connectCost = (int) (stats.connectFailed - stats.connectStart);
                            phaseResult.connectAddress = inetSocketAddress;
                            phaseResult.connectFailLog = "connectFailed, request=" + call.request() + "\n" +
                                    "address=" + inetSocketAddress + "\n" +
                                    "proxy=" + proxy + "\n" +
                                    "protocol=" + protocol + "\n" +
                                    "exception=" + ioe + "\n";
                        }

                        @Override
                        public void connectionAcquired(Call call, Connection connection) {
                            stats.connectionAcquired = SystemClock.elapsedRealtime();
                        }

                        @Override
                        public void connectionReleased(Call call, Connection connection) {
                            stats.connectionReleased = SystemClock.elapsedRealtime();
                        }

                        @Override
                        public void requestHeadersStart(Call call) {
                            if (stats.requestHeadersStart != 0) {
                                // for redirect over the connection already held, which fires no
                                // dns, connect or acquire event
                                stats = new HttpStats();
                                phaseResult = new HttpPhaseResult();

                                result.phaseResults.add(phaseResult);
                            }
                            // Example: connectEnd 2000 and requestHeadersStart 2004 give a
                            // preSendHeadersCost of 4 ms.
                            stats.requestHeadersStart = SystemClock.elapsedRealtime();

                            // a hop over the held connection has no connect end to measure from
                            phaseResult.preSendHeadersCost = stats.connectEnd != 0
                                    ? (int) (stats.requestHeadersStart - stats.connectEnd) : 0;
                        }

                        @Override
                        public void requestHeadersEnd(Call call, Request request) {
                            stats.requestHeadersEnd = SystemClock.elapsedRealtime();

                            phaseResult.sendHeadersCost = (int) (stats.requestHeadersEnd - stats.requestHeadersStart);
                        }

                        @Override
                        public void requestBodyStart(Call call) {
                            stats.requestBodyStart = SystemClock.elapsedRealtime();

                            // The gap between the end of the headers and the start of the body,
                            // for requests that send one.
                            phaseResult.preSendBodyCost = (int) (stats.requestBodyStart - stats.requestHeadersEnd);
                        }

                        @Override
                        public void requestBodyEnd(Call call, long byteCount) {
                            stats.requestBodyEnd = SystemClock.elapsedRealtime();

                            phaseResult.sendBodyCost = (int) (stats.requestBodyEnd - stats.requestBodyStart);
                        }

                        @Override
                        public void responseHeadersStart(Call call) {
                            stats.responseHeadersStart = SystemClock.elapsedRealtime();

                            // GET and HEAD send no body, so requestBodyEnd stays zero and the wait
                            // is measured from the end of the headers: requestHeadersEnd 3000 and
                            // responseHeadersStart 3080 give 80 ms.
                            phaseResult.preRecvHeadersCost = (int) (stats.responseHeadersStart - (stats.requestBodyEnd != 0 ? stats.requestBodyEnd : stats.requestHeadersEnd));
                        }

                        @Override
                        public void responseHeadersEnd(Call call, Response response) {
                            stats.responseHeadersEnd = SystemClock.elapsedRealtime();

                            phaseResult.recvHeadersCost = (int) (stats.responseHeadersEnd - stats.responseHeadersStart);

                            // for redirect
                            phaseResult.response.status.code = response.code();
                            // Each phase keeps its own hop's status, such as a redirect code,
                            // while the final status goes to result.response in onResponse.
                            phaseResult.response.status.message = response.message();
                            phaseResult.response.headers = HttpHeader.parseHeaders(response.headers());
                        }

                        @Override
                        public void responseBodyStart(Call call) {
                            stats.responseBodyStart = SystemClock.elapsedRealtime();

                            phaseResult.preRecvBodyCost = (int) (stats.responseBodyStart - stats.responseHeadersEnd);
                        }

                        @Override
                        public void responseBodyEnd(Call call, long byteCount) {
                            stats.responseBodyEnd = SystemClock.elapsedRealtime();

                            phaseResult.recvBodyCost = (int) (stats.responseBodyEnd - stats.responseBodyStart);
                        }

                        @Override
                        public void callEnd(Call call) {
                            stats.callEnd = SystemClock.elapsedRealtime();

                            // Measured from the first callStart, so a call that follows redirects
                            // is timed as a whole, from its first hop to its end.
                            result.callCost = (int) (stats.callEnd - result.callStart);
                        }

                        @Override
                        public void callFailed(Call call, IOException ioe) {
                            stats.callFailed = SystemClock.elapsedRealtime();

                            // callFailed also sets callCost, so the callbacks below only fill it
                            // in when it is still zero.
                            result.callCost = (int) (stats.callFailed - result.callStart);
                            result.callFailLog = "callFailed, request=" + call.request() + "\n" +
                                    "exception=" + ioe + "\n";
                        }

                    })
                    // ensure call
                    .retryOnConnectionFailure(false)
                    .callTimeout(info.callTimeout, TimeUnit.MILLISECONDS)
                    .connectTimeout(info.connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(info.readTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(info.writeTimeout, TimeUnit.MILLISECONDS);

            OkHttpClient client = builder.build();
            // FORCE_NETWORK keeps any cache from answering, so every probe reaches the server.
            Request.Builder requestBuilder = new Request.Builder()
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .url(info.request.url);
            // addHeader appends, so repeated keys are all sent; with no header list none are
            // added.
            if (info.request.headers != null) {
                for (HttpHeader header : info.request.headers) {
                    requestBuilder.addHeader(header.key, header.value);
                }
            }

            MediaType contentType = null;
            try {
                // The catch also covers a missing body, leaving contentType null, which creates
                // the body without a media type.
                contentType = MediaType.parse(info.request.body.contentType);
            } catch (Exception e) {
            }
            // Any method other than POST or HEAD is sent as GET.
            switch (info.request.method) {
                case POST:
                    requestBuilder.post(RequestBody.create(contentType, info.request.body.bodyContent));
                    break;
                case HEAD:
                    requestBuilder.head();
                    break;
                case GET:
                default:
                    requestBuilder.get();
                    break;
            }
            Request request = requestBuilder.build();
            // enqueue while holding the lock so a fast callback cannot notify before we wait
            synchronized (result) {
                // Created and enqueued inside the lock, so the callback cannot take the lock to
                // notify until wait below has released it.
                final Call probeCall = client.newCall(request);
                probeCall.enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A callCost of zero means neither callEnd nor callFailed has recorded it
                        // yet, so the time since callStart is used.
                        if (result.callCost == 0) {
                            result.callCost = (int) (SystemClock.elapsedRealtime() - result.callStart);
                        }
                        result.requestFailLog = "onFailure, request=" + call.request() + "\n" +
                                "exception=" + e + "\n";

                        // notifyAll needs the monitor, which this callback thread can only get
                        // once the waiting thread has released it in wait.
                        synchronized (result) {
                            result.notifyAll();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            if (result.callCost == 0) {
                                result.callCost = (int) (SystemClock.elapsedRealtime() - result.callStart);
                            }

                            result.response.status.code = response.code();
                            result.response.status.message = response.message();
                            result.response.headers = HttpHeader.parseHeaders(response.headers());
                            // HEAD responses carry no body, so body parsing is skipped for them.
                            if (info.request.method != HttpMethod.HEAD) {
                                // If reading the body throws IOException, the status and headers
                                // set above stay in result and the error goes to requestFailLog.
                                HttpBody.parseBody(result.response.body, response.body(), info.request.bodyLengthLimit, info.request.discardBodyContent);
                            }
                        } catch (IOException e) {
                            result.requestFailLog = "onResponse, request=" + call.request() + "\n" +
                                    "exception=" + e + "\n";
                        }

                        synchronized (result) {
                            result.notifyAll();
                        }
                    }

                });

                try {
                    // wait releases the lock and returns once a callback calls notifyAll; there is
                    // no timeout here, so the end of the wait rests on the callbacks or on an
                    // interrupt.
                    result.wait();
                } catch (InterruptedException e) {
                    // Cancelling stops the call from continuing in the background, and the
                    // interrupt flag is restored so callers can still see it.
                    probeCall.cancel();
                    result.requestFailLog = "onInterrupted, exception=" + e + "\n";
                    Thread.currentThread().interrupt();
                }
            }
        } catch (Exception e) {
            // Covers failures before or during enqueue, such as a bad URL or a missing request
            // field, which never reach a callback.
            result.requestFailLog = "onException, exception=" + e + "\n";
        }

        // On the normal path this runs only after a callback has notified, so result holds the
        // callback's data by then.
        return result;
    }

}
