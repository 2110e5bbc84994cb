package net.fenmeno.depot;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_bell = 2131034133;
        public static int ic_bell_outline = 2131034134;
        public static int ic_bg = 2131034135;
        public static int ic_fg = 2131034142;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {}
    }

    public static final class style {
        public static int Depot = 2131427328;

        private style() {}
    }

    public static final class xml {
        public static int bom_file_paths = 2131558400;

        private xml() {}
    }
}
