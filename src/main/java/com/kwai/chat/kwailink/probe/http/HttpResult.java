package com.kwai.chat.kwailink.probe.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of Http.run: the final response, the whole call's start and cost, one phase per hop,
 * and what failed. Http.run also uses it as the monitor it waits on.
 */
public class HttpResult {

    public long callStart;
    public int callCost;
    public String callFailLog;
    public String requestFailLog;

    public final List<HttpPhaseResult> phaseResults =
            Collections.synchronizedList(new ArrayList<HttpPhaseResult>());

    public final HttpResponse response = new HttpResponse();
}
