package org.afree;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class color {
        public static final int color0=0x7f06000b;
        public static final int color1=0x7f06000c;
        public static final int color2=0x7f06000d;
        public static final int color3=0x7f06000e;
        public static final int color4=0x7f06000f;
        public static final int color5=0x7f060010;
        public static final int color6=0x7f060011;
        public static final int color7=0x7f060012;
        public static final int white=0x7f060013;
    }
    public static final class drawable {
        public static final int icon=0x7f020084;
    }
    public static final class layout {
        public static final int main=0x7f030016;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
    }
}
