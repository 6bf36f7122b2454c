package io.galtevan.app;

public final class R {

    public static final class style {
        public static final int AppTheme = 0x7F020000;
    }
    public static final class drawable {
        public static final int ada = 0x7F010000;
        public static final int app_icon = 0x7F010001;
        public static final int avax = 0x7F010002;
        public static final int bch = 0x7F010003;
        public static final int btc = 0x7F010004;
        public static final int doge = 0x7F010005;
        public static final int dot = 0x7F010006;
        public static final int eth = 0x7F010007;
        public static final int first_exchange = 0x7F010008;
        public static final int link = 0x7F010009;
        public static final int logo = 0x7F01000A;
        public static final int ltc = 0x7F01000B;
        public static final int nav_account = 0x7F01000C;
        public static final int nav_assistant = 0x7F01000D;
        public static final int nav_exchange = 0x7F01000E;
        public static final int nav_home = 0x7F01000F;
        public static final int nav_markets = 0x7F010010;
        public static final int nav_transfers = 0x7F010011;
        public static final int sol = 0x7F010012;
        public static final int sol_generated = 0x7F010013;
        public static final int status_check_circle = 0x7F010014;
        public static final int status_info = 0x7F010015;
        public static final int uni = 0x7F010016;
        public static final int xrp = 0x7F010017;
    }
}
