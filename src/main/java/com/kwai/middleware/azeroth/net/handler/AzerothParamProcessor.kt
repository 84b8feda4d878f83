/*
 * Builds the shared cookies, headers, query and post parameters and signatures that are added to
 * OkHttp requests. Each builder makes an ordered map and, if a blocker has been set, returns
 * whatever the blocker makes of it. The headers embed the cookie string only when no blocker is
 * set. The query needs a non-empty device ID, and it carries location only when fine location
 * permission is granted. Signing adds __clientSign when one is computed and requires __NS_sig3
 * when sig3 is enabled.
 */
package com.kwai.middleware.azeroth.net.handler

import android.os.SystemClock
import com.kwai.middleware.azeroth.Azeroth
import com.kwai.middleware.azeroth.Azeroth2
import com.kwai.middleware.azeroth.utils.EncryptParamHandler
import com.kwai.middleware.leia.handler.LeiaParamProcessor
import com.kwai.middleware.leia.util.SignatureUtil
import com.kwai.middleware.skywalker.ext.getNetworkType
import com.kwai.middleware.skywalker.ext.hasPermission
import com.middleware.security.MXSec
import okhttp3.Request

open class AzerothParamProcessor constructor(private val azerothExtractor: AzerothParamExtractor) :
        LeiaParamProcessor(azerothExtractor) {

    /**
     * When set, each getCommon method and processSignature pass the map they built to this
     * blocker, and the blocker's result replaces that map.
     */
    protected var commonParamBlocker: AzerothParamBlocker? = null
    /**
     * Sent as the subBiz query parameter only after setSubBiz has given it a value.
     */
    private var subBiz: String? = null

    fun setSubBiz(subBiz: String) {
        this.subBiz = subBiz
    }

    protected fun getSubBiz(): String? {
        return subBiz
    }

    fun setParamBlocker(blocker: AzerothParamBlocker) {
        this.commonParamBlocker = blocker
    }

    override fun getCommonCookie(): Map<String, String> {
        val cookieMap: MutableMap<String, String> = LinkedHashMap()
        val serviceToken = extractor.serviceToken
        val serviceId = extractor.serviceId
        val deviceId = extractor.deviceId
        cookieMap["did"] = deviceId
        // The token cookie is keyed by the service ID with "_st" appended, so serviceId "api"
        // gives "api_st". It is added only when both values are non-empty.
        if (serviceToken.isNotEmpty() && serviceId.isNotEmpty()) {
            cookieMap[serviceId + "_st"] = serviceToken
        }
        return if (commonParamBlocker != null) commonParamBlocker!!.onGenerateCommonCookie(cookieMap) else cookieMap
    }

    override fun getCommonHeaders(): Map<String, String> {
        val headerMap: MutableMap<String, String> = LinkedHashMap()
        headerMap["Accept-Language"] = extractor.language
        // The value is the milliseconds since boot as a string, for example "523410".
        headerMap["X-REQUESTID"] = (SystemClock.elapsedRealtime().toString())
        headerMap["Connection"] = "keep-alive"
        // With a blocker, the headers go to it without a Cookie entry. Without one, the cookies
        // are joined in and a Cookie header is added only if the result is non-empty.
        if (commonParamBlocker != null) {
            return commonParamBlocker!!.onGenerateCommonHeader(headerMap)
        } else {
            val cookies = getCommonCookie()
            val cookieStr = toCookieString(cookies)
            if (cookieStr.isNotEmpty()) {
                headerMap["Cookie"] = cookieStr
            }
        }
        return headerMap
    }


    override fun getCommonQuery(): Map<String, String> {
        val queryMap: MutableMap<String, String> = LinkedHashMap()
        queryMap["kpn"] = (extractor.productName)
        queryMap["kpf"] = (extractor.platform)
        queryMap["appver"] = (extractor.appFullVersion)
        queryMap["ver"] = (extractor.appShortVersion)
        queryMap["gid"] = (extractor.globalId)
        val deviceId = extractor.deviceId
        // An empty device ID aborts the whole query with IllegalArgumentException, so no common
        // query is produced.
        if (deviceId.isEmpty()) {
            throw IllegalArgumentException("The device id cannot be null or empty.")
        }
        queryMap["did"] = (deviceId)
        queryMap["userId"] = (extractor.userId)
        // lat and lon are both omitted unless the app holds ACCESS_FINE_LOCATION. When
        // isSensitiveParamsEncrypted is set, each is encrypted before it goes into the query.
        if (Azeroth2.appContext.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            var lat = extractor.latitude.toString()
            var lon = extractor.longitude.toString()
            if (azerothExtractor.isSensitiveParamsEncrypted) {
                lat = EncryptParamHandler.encryptWithFix(lat)
                lon = EncryptParamHandler.encryptWithFix(lon)
            }
            queryMap["lat"] = lat
            queryMap["lon"] = lon
        }
        queryMap["mod"] = extractor.phoneModel
        queryMap["net"] = (extractor.appContext.getNetworkType())

        queryMap["os"] = "android"
        queryMap["c"] = (extractor.channel)
        queryMap["language"] = extractor.language
        queryMap["countryCode"] = extractor.countryIso
        queryMap["sys"] = extractor.systemVersion
        subBiz?.let {
            queryMap["subBiz"] = it
        }
        return if (commonParamBlocker != null) {
            commonParamBlocker!!.onGenerateCommonQuery(queryMap)
        } else queryMap
    }

    override fun getCommonPostParam(): Map<String, String> {
        // The post parameters come from LeiaParamProcessor, and the blocker may then replace them.
        val map = super.getCommonPostParam()
        return if (commonParamBlocker != null) {
            commonParamBlocker!!.onGenerateCommonPost(map)
        } else map
    }

    override fun processSignature(request: Request, params: Map<String, String>): Map<String, String> {
        val signParams = LinkedHashMap<String, String>()

        val sig = getSig(request, params, Azeroth2.paramExtractor.security)
        if (sig.isNotEmpty()) {
            signParams["__clientSign"] = sig
        }
        // sig3 needs a security SDK that can compute it
        if (azerothExtractor.enableSig3()) {
            val sig3 = getSig3(request, params)
            // If sig3 is enabled but comes back empty, check throws IllegalStateException, so the
            // request is not signed without it.
            check(sig3.isNotEmpty()) {
                "麻烦联系安全组李华，升级或者接入KWSecuritySDK:3.9.1.4 + 版本，以便完成__NS_sig3的计算流程"
            }
            signParams["__NS_sig3"] = sig3
        }
        // The blocker's map is used when it returns one. signParams is used when there is no
        // blocker or the blocker returns null.
        return (commonParamBlocker?.onProcessSignature(request, params, signParams)) ?: signParams
    }

    fun getSig3(request: Request, params: Map<String, String>): String {
        // The HTTP method and the encoded URL path, without the query, are taken from the request.
        return getSig3(request.method(), request.url().encodedPath(), params)
    }

    fun getSig3(method: String, path: String, params: Map<String, String>): String {
        // SignatureUtil combines the method, path and params into one string, which MXSec signs
        // with the "azeroth" tag and the security SDK ID.
        val str = SignatureUtil.createStringThatNeedToBeSigned(method, path, params, null)
        return MXSec.get().mxWrapper.atlasSign("azeroth", Azeroth2.SDK_ID_SECURITY, 0, str)
    }

    protected fun toCookieString(cookieMap: Map<String, String>): String {
        // An empty map gives "". Other maps give key=value pairs joined by ";", so {did=abc,
        // api_st=t} gives "did=abc;api_st=t".
        if (cookieMap.isEmpty()) {
            return ""
        }
        val builder = StringBuilder()
        for ((key, value) in cookieMap) {
            builder.append(key).append('=').append(value).append(";")
        }
        // drop the trailing separator
        builder.deleteCharAt(builder.length - 1)
        return builder.toString()
    }

    override fun handlePrivacy(path: String, urlParams: Map<String, String>) {
        // Privacy handling for the path and URL params is passed to the apiRequesterParams in
        // Azeroth's init params.
        Azeroth.get().initParams.apiRequesterParams.handlePrivacy(path, urlParams)
    }
}
