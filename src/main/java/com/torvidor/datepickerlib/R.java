package com.torvidor.datepickerlib;

public final class R {
    public static final class color {
        public static final int province_line_border = 0x7f060000;
    }
    public static final class drawable {
        public static final int wheel_bg = 0x7f020053;
        public static final int wheel_val = 0x7f020054;
    }
    public static final class id {
        public static final int min = 0x7f0c0068;
    }
    public static final class layout {
        public static final int wheel_date_picker = 0x7f030018;
    }
}
