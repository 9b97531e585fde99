package com.IxbeRel.MinionsJump;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f050000;
        public static final int ga_reportUncaughtExceptions=0x7f050001;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f060000;
    }
    public static final class string {
        public static final int achievement_10_new_minions=0x7f04000c;
        public static final int achievement_15_new_minions=0x7f04000d;
        public static final int achievement_20_new_minions=0x7f04000e;
        public static final int achievement_25_new_minions=0x7f04000f;
        public static final int achievement_30_new_minions=0x7f040010;
        public static final int achievement_5_new_minions=0x7f04000b;
        public static final int achievement_score_10=0x7f040002;
        public static final int achievement_score_100=0x7f040007;
        public static final int achievement_score_150=0x7f040008;
        public static final int achievement_score_20=0x7f040003;
        public static final int achievement_score_200=0x7f040009;
        public static final int achievement_score_30=0x7f040004;
        public static final int achievement_score_50=0x7f040005;
        public static final int achievement_score_500=0x7f04000a;
        public static final int achievement_score_80=0x7f040006;
        public static final int app_id=0x7f040001;
        public static final int app_name=0x7f040014;
        public static final int ga_trackingId=0x7f040000;
        public static final int leaderboard_best_score=0x7f040011;
        public static final int leaderboard_candy=0x7f040013;
        public static final int leaderboard_highest_floor=0x7f040012;
    }
    public static final class xml {
        public static final int file_paths=0x7f030000;
    }
}
