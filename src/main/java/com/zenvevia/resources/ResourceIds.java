/*
 * Groups named int constants into nested classes so code can refer to string and permission values
 * by name. Most are set in their declarations; a few are blank finals assigned in static
 * initializers.
 */
package com.zenvevia.resources;

public final class ResourceIds {
    /**
     * Constants initialised in their declarations are compile-time constants, so Java copies their
     * values into each class that uses them. Changing one here only takes effect in code
     * recompiled against it.
     */
    public final static class StringIds{
        public final static int abc_action_bar_home_description=2131492864;
        public final static int abc_action_bar_up_description=2131492865;
        public final static int abc_action_menu_overflow_description=2131492866;
        public final static int abc_action_mode_done=2131492867;
        public final static int abc_activity_chooser_view_see_all=2131492868;
        public final static int abc_activitychooserview_choose_application=2131492869;
        public final static int abc_capital_off=2131492870;
        public final static int abc_capital_on=2131492871;
        public final static int abc_font_family_body_1_material=2131492872;
        public final static int abc_font_family_body_2_material=2131492873;
        public final static int abc_font_family_button_material=2131492874;
        public final static int abc_font_family_caption_material=2131492875;
        public final static int abc_font_family_display_1_material=2131492876;
        public final static int abc_font_family_display_2_material=2131492877;
        public final static int abc_font_family_display_3_material=2131492878;
        public final static int abc_font_family_display_4_material=2131492879;
        public final static int abc_font_family_headline_material=2131492880;
        public final static int abc_font_family_menu_material=2131492881;
        public final static int abc_font_family_subhead_material=2131492882;
        public final static int abc_font_family_title_material=2131492883;
        public final static int abc_menu_alt_shortcut_label=2131492884;
        public final static int abc_menu_ctrl_shortcut_label=2131492885;
        public final static int abc_menu_delete_shortcut_label=2131492886;
        public final static int abc_menu_enter_shortcut_label=2131492887;
        public final static int abc_menu_function_shortcut_label=2131492888;
        public final static int abc_menu_meta_shortcut_label=2131492889;
        public final static int abc_menu_shift_shortcut_label=2131492890;
        public final static int abc_menu_space_shortcut_label=2131492891;
        public final static int abc_menu_sym_shortcut_label=2131492892;
        public final static int abc_prepend_shortcut_label=2131492893;
        public final static int abc_search_hint=2131492894;
        public final static int abc_searchview_description_clear=2131492895;
        public final static int abc_searchview_description_query=2131492896;
        public final static int abc_searchview_description_search=2131492897;
        public final static int abc_searchview_description_submit=2131492898;
        public final static int abc_searchview_description_voice=2131492899;
        public final static int abc_shareactionprovider_share_with=2131492900;
        public final static int abc_shareactionprovider_share_with_application=2131492901;
        public final static int abc_toolbar_collapse_description=2131492902;
        public final static int search_menu_title=2131493041;
        public final static int status_bar_notification_info_overflow=2131493070;

        /**
         * These blank finals are not compile-time constants. They are read from this class at run
         * time, which triggers its static initialization, and they cannot be used as case labels
         * in a switch.
         */
        public final static int permission_rationale;
        public final static int permission_setting;

        /**
         * From here the values are again set in the declaration and behave like the earlier
         * constants.
         */
        public final static int permission_access_coarse_location_hint=2131493012;
        public final static int permission_access_fine_location_hint=2131493013;
        public final static int permission_call_phone_hint=2131493014;
        public final static int permission_camera_hint=2131493015;
        public final static int permission_get_accounts_hint=2131493016;
        public final static int permission_read_external_hint=2131493018;
        public final static int permission_read_phone_hint=2131493019;
        public final static int permission_recode_audio_hint=2131493020;
        public final static int permission_white_external_hint=2131493022;

        static {
            // Each blank final must be assigned exactly once before the static initializer
            // finishes, or the class does not compile.
            permission_rationale=2131493017;
            permission_setting=2131493021;
        }
    }
    /**
     * Holds a single value, also a blank final, so it is resolved at run time like
     * permission_rationale and permission_setting.
     */
    public final static class PermissionIds{
        public final static int permissions;

        static {
            // Reading PermissionIds.permissions runs this block first, so callers always see the
            // assigned value.
            permissions=2130837504;
        }
    }
}
