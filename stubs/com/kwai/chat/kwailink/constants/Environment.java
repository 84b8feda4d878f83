// Stand-in for the KwaiLink long-connection client library (com.kwai.chat.kwailink), not served.
package com.kwai.chat.kwailink.constants;

/**
 * Which long-link servers to use.
 */
public enum Environment {
    STAGING,
    PRODUCTION
}
