package net.melbetro.plugin.emapush;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int notification_text = 2131034198;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_stat_access_alarm = 2131165306;
    }

    public static final class layout {

        private layout() {
        }

        public static int notification_compact = 2131427366;
        public static int notification_multiline = 2131427367;
    }

    public static final class id {

        private id() {
        }

        public static int notification_content = 2131230847;
        public static int notification_instruction = 2131230848;
        public static int notification_title = 2131230851;
    }
}
