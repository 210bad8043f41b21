package hr.calvario.smartcubepet;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        /** Status bar icon */
        public static int ic_stat = 0x7f010000;
    }

    public static final class mipmap {
        private mipmap() {}
        /** Icons in app launcher */
        public static int ic_launcher = 0x7f020000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
    }
}
