package kr.synenor.marketwidget;

/**
 * Static Android resource IDs used by the market widget code.
 */
public final class R {
    private R() {}

    public static final class layout {
        public static int widget_tile = 0x7f080019;
        public static int widget_row = 0x7f080018;
        public static int widget_line = 0x7f080016;
        public static int widget_native = 0x7f080017;
        public static int remote_root = 0x7f080010;
        public static int remote_text = 0x7f080013;
        public static int remote_text_center = 0x7f080014;
        public static int remote_text_end = 0x7f080015;
        public static int remote_image = 0x7f08000f;
        public static int remote_chart = 0x7f08000a;
        public static int remote_row = 0x7f080011;
        public static int remote_row_top = 0x7f080012;
        public static int remote_cell = 0x7f080009;
        public static int remote_flex_text_end = 0x7f08000e;
        public static int remote_flex_text_center = 0x7f08000d;
        public static int remote_flex_text = 0x7f08000c;
        public static int remote_column = 0x7f08000b;

        private layout() {}
    }

    public static final class id {
        public static int content = 0x7f06002d;
        public static int container = 0x7f06002c;
        public static int tiles = 0x7f060056;
        public static int row = 0x7f060043;
        public static int tile = 0x7f060055;
        public static int name = 0x7f06003a;
        public static int value = 0x7f060059;
        public static int change = 0x7f060028;
        public static int line = 0x7f060037;
        public static int indicators = 0x7f060034;
        public static int chart = 0x7f060029;
        public static int settings = 0x7f060044;
        public static int refresh = 0x7f06003f;
        public static int title = 0x7f060058;
        public static int status = 0x7f060045;
        public static int chart_label = 0x7f06002a;

        private id() {}
    }

    public static final class xml {
        public static int widget_small_info = 0x7f0c0002;
        public static int widget_medium_info = 0x7f0c0001;
        public static int widget_large_info = 0x7f0c0000;

        private xml() {}
    }

    public static final class drawable {
        public static int widget_preview = 0x7f05001c;
        public static int ic_launcher = 0x7f050006;
        public static int widget_bg = 0x7f05001b;
        public static int mine_bg = 0x7f050007;
        public static int tile_bg = 0x7f05001a;
        public static int surface_mine = 0x7f050017;
        public static int surface_notice = 0x7f050018;
        public static int surface_group = 0x7f050016;
        public static int surface_quote = 0x7f050019;
        public static int surface_card = 0x7f050015;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int widget_image_description = 0x7f09000a;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }
}
