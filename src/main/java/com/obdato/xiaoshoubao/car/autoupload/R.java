package com.obdato.xiaoshoubao.car.autoupload;

public final class R {
    private R() {
    }

    /** String Resources */
    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0e001c;
    }

    /** Style Resources */
    public static final class style {
        private style() {
        }

        public static int DCloudActivityTheme = 0x7f0f00a4;
        public static int DCloudTranslucentTheme = 0x7f0f00a7;
    }

    /**
     * Drawable Resources
     */
    public static final class drawable {
        private drawable() {
        }

        public static int icon = 0x7f0700c2;
    }
}
