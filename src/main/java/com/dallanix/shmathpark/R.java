package com.dallanix.shmathpark;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f070000;
        private layout() {}
    }

    public static final class id {
        public static int webview = 0x7f050050;
        public static int root = 0x7f05003a;
        private id() {}
    }

    public static final class color {
        public static int ink = 0x7f020005;
        public static int grass = 0x7f020004;
        public static int sky = 0x7f020008;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        private drawable() {}
    }

    public static final class raw {
        public static int tap = 0x7f090002;
        public static int ok = 0x7f090001;
        public static int wrong = 0x7f090004;
        public static int coin = 0x7f090000;
        public static int upgrade = 0x7f090003;
        private raw() {}
    }

    public static final class style {
        public static int Theme_SHMathPark = 0x7f0b0005;
        private style() {}
    }
}
