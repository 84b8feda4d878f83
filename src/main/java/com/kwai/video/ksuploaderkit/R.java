package com.kwai.video.ksuploaderkit;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131820702;

        private string() {
        }
    }
}
