package com.cylabex.controller;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131165271;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131492892;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131558405;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131689472;
        private xml() {}
    }
}
