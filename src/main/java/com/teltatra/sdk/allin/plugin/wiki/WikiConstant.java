/*
 * Holds the string constants used by the wiki plugin: its business name, parameter keys for
 * project code, entrance parameters and extension data, and project codes.
 */
package com.teltatra.sdk.allin.plugin.wiki;

public class WikiConstant {

    public static final String BIZ_NAME = "wiki";

    public static final String KET_PROJECT_CODE = "projectCode";

    public static final String KEY_ENTRANCE_PARAM = "entranceParam";
    public static final String KET_EXTENSION_DATA = "extensionData";

    /**
     * Project codes that may be passed under the projectCode key.
     */
    public static class Project {
        public static final String PROJ_C1 = "c1";
        public static final String PROJ_C5 = "c5";
    }
}
