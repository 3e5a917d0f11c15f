package com.soldedex.gestion;

/// Tabla mínima de recursos de la aplicación.
public final class R {
    private R() {
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }

    public static final class drawable {
        public static int icon = 0x7f040016;
        public static int ic_notification = 0x7f040015;

        private drawable() {
        }
    }
}
