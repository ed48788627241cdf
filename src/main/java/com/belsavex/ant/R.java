package com.belsavex.ant;

public final class R
{
    private R() {}

    public static final class drawable
    {
        public static final int icon = 2131230851;
        private drawable() {}
    }

    public static final class string
    {
        public static final int app_name = 2131755038;
        private string() {}
    }
}
