package com.misabex.musicwall;

/**
 * Resource identifiers for the app's strings, styles, drawables, mipmaps and colors.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {}
        public static int Theme_MusicWall = 2131361800;
        public static int Theme_MusicWall_LockScreen = 2131361801;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_music_note = 2130968584;
        public static int ic_launcher_foreground = 2130968583;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130837508;
        public static int ic_launcher_foreground = 2130837509;
    }
}
