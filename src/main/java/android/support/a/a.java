/*
 * Holds integer constants in two nested classes, grouped as a flat set of view identifiers and a
 * pair of attribute arrays with their index constants. Nothing here runs logic beyond the static
 * block that fills the arrays. Code elsewhere reads these values by name, so changing a number or
 * an index breaks every lookup that depends on it.
 */
package android.support.a;

public final class a {

    /**
     * Each field is an independent compile-time constant, so the Java compiler copies its value
     * into any class that reads it. After a change, those readers must be recompiled too.
     */
    public static final class a_2 {
        public static final int action_container = 2131230733;
        public static final int action_divider = 2131230735;
        public static final int action_image = 2131230736;
        public static final int action_text = 2131230742;
        public static final int actions = 2131230743;
        public static final int async = 2131230749;
        public static final int blocking = 2131230753;
        public static final int chronometer = 2131230817;
        public static final int forever = 2131230845;
        public static final int icon = 2131230852;
        public static final int icon_group = 2131230853;
        public static final int info = 2131230858;
        public static final int italic = 2131230860;
        public static final int line1 = 2131230869;
        public static final int line3 = 2131230870;
        public static final int normal = 2131230893;
        public static final int notification_background = 2131230894;
        public static final int notification_main_column = 2131230895;
        public static final int notification_main_column_container = 2131230896;
        public static final int right_icon = 2131230939;
        public static final int right_side = 2131230940;
        public static final int tag_transition_group = 2131230989;
        public static final int text = 2131230990;
        public static final int text2 = 2131230993;
        public static final int time = 2131230999;
        public static final int title = 2131231000;
    }

    /**
     * Pairs each int array with index constants that give a position in that array. For example,
     * FontFamily_fontProviderFetchStrategy = 2 selects familyAttrs[2] of FontFamily.
     */
    public static final class b {
        public static final int[] FontFamily;
        /**
         * These indexes match the slots filled into familyFontAttrs below: android_font is slot 0,
         * android_fontWeight is slot 1 and android_fontStyle is slot 2. Reordering either the
         * array or these constants without the other makes the lookups point at the wrong entry.
         */
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] FontFamilyFont;
        /**
         * These six indexes run from 0 to 5 and match the six entries of FontFamily in the order
         * they are filled below.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        static {
            // The arrays are built in a static initializer, so they are filled once, when class b
            // is first initialized. The constants above then index into them.
            int[] familyAttrs = new int[6];
            familyAttrs[0] = 2130903162;
            familyAttrs[1] = 2130903163;
            familyAttrs[2] = 2130903164;
            familyAttrs[3] = 2130903165;
            familyAttrs[4] = 2130903166;
            familyAttrs[5] = 2130903167;
            FontFamily = familyAttrs;
            // The first three entries use one numeric range and the last three use another. The
            // index constants above depend on this exact order.
            int[] familyFontAttrs = new int[6];
            familyFontAttrs[0] = 16844082;
            familyFontAttrs[1] = 16844083;
            familyFontAttrs[2] = 16844095;
            familyFontAttrs[3] = 2130903160;
            familyFontAttrs[4] = 2130903168;
            familyFontAttrs[5] = 2130903169;
            FontFamilyFont = familyFontAttrs;
        }
    }
}
