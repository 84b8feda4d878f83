package com.teltatra.sdk.allin.plugin.wiki.net;

import java.util.List;

/**
 * Answer of the wiki resource list (ResourceRequest), read by KwaiHttp's Gson:
 * {"code":0,"data":{"list":[{"title":"back","src":"https://…","srcMd5":"…"}]}}. code 0 is success.
 */
public class ResourceBean {

    private int code;

    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        /**
         * One skin resource: its title (one of the eight WikiManager expects), download address
         * and the lowercase hex MD5 of the file.
         */
        public static class ListBean {

            private String title;

            private String src;

            private String srcMd5;

            public String getTitle() {
                return title;
            }

            public String getSrc() {
                return src;
            }

            public String getSrcMd5() {
                return srcMd5;
            }
        }
    }
}
