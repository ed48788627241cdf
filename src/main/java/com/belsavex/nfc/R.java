package com.belsavex.nfc;

public final class R
{
    private R() {}

    public static final class drawable
    {
        private drawable() {}

        public static final int icon = 0x7f080083;
    }

    public static final class string
    {
        private string() {}

        public static final int app_name = 0x7f10001e;
    }
}
