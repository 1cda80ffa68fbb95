package com.ralrolor.rrviewer;

/** Wrapper for resource Ids. */
public final class R {

    public static final class anim {
        public static final int button_animation_from_left=0x7f040000;
        public static final int button_animation_from_right=0x7f040001;
        public static final int button_animation_to_left=0x7f040002;
        public static final int button_animation_to_right=0x7f040003;
        public static final int popup_button_animation=0x7f040004;
    }


    public static final class attr {
        public static final int auxiliary_view_position=0x7f010015;

        public static final int confirm_logout=0x7f01000c;
        public static final int done_button_background=0x7f010006;
        public static final int done_button_text=0x7f010004;
        public static final int extra_fields=0x7f010001;

        public static final int fetch_user_info=0x7f01000d;
        public static final int foreground_color=0x7f010012;
        public static final int horizontal_alignment=0x7f010016;
        public static final int is_cropped=0x7f010011;

        public static final int login_text=0x7f01000e;
        public static final int logout_text=0x7f01000f;
        public static final int multi_select=0x7f010007;

        public static final int object_id=0x7f010013;
        public static final int radius_in_meters=0x7f010008;
        public static final int results_limit=0x7f010009;
        public static final int search_text=0x7f01000a;

        public static final int show_pictures=0x7f010000;
        public static final int show_search_box=0x7f01000b;

        public static final int show_title_bar=0x7f010002;
        public static final int style=0x7f010014;
        public static final int title_bar_background=0x7f010005;
        public static final int title_text=0x7f010003;
        public static final int preset_size=0x7f010010;
    }


    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f090000;
        public static final int ga_reportUncaughtExceptions=0x7f090001;
    }


    public static final class color {

        /**
        <p>Common color definitions
        */
        public static final int black=0x7f06000f;
        public static final int darkGray=0x7f06000c;
        public static final int green=0x7f06000d;
        public static final int com_facebook_blue=0x7f060002;

        /** Constant for BoxCountView border color 
         */
        public static final int com_facebook_likeboxcountview_border_color=0x7f060009;

        /** Constant for BoxCountView text color 
         */
        public static final int com_facebook_likeboxcountview_text_color=0x7f06000a;

        /** Constant for LikeButton text color 
         */
        public static final int com_facebook_likebutton_text_color=0x7f060008;

        /** Constant for LikeView text color 
         */
        public static final int com_facebook_likeview_text_color=0x7f060007;

        /** Constant for LoginButton text color 
         */
        public static final int com_facebook_loginview_text_color=0x7f060006;
        public static final int com_facebook_picker_search_bar_background=0x7f060000;
        public static final int com_facebook_picker_search_bar_text=0x7f060001;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color=0x7f060004;
        public static final int com_facebook_usersettingsfragment_connected_text_color=0x7f060003;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color=0x7f060005;
        public static final int lightGray=0x7f06000b;
        public static final int semiBlack=0x7f060010;
        public static final int white=0x7f06000e;
    }


    public static final class dimen {
        public static final int com_facebook_likeboxcountview_border_radius=0x7f050015;
        public static final int com_facebook_likeboxcountview_border_width=0x7f050016;
        public static final int com_facebook_likeboxcountview_caret_height=0x7f050014;
        public static final int com_facebook_likeboxcountview_caret_width=0x7f050013;
        public static final int com_facebook_likeboxcountview_text_padding=0x7f050018;

        /** Constant for LikeBoxCountView text size 
         */
        public static final int com_facebook_likeboxcountview_text_size=0x7f050017;

        /** Constant for LikeButton padding 
         */
        public static final int com_facebook_likebutton_compound_drawable_padding=0x7f050011;

        /** Constant for LikeButton padding 
         */
        public static final int com_facebook_likebutton_padding_bottom=0x7f050010;

        /** Constant for LikeButton padding 
         */
        public static final int com_facebook_likebutton_padding_left=0x7f05000d;

        /** Constant for LikeButton padding 
         */
        public static final int com_facebook_likebutton_padding_right=0x7f05000e;

        /** Constant for LikeButton padding 
         */
        public static final int com_facebook_likebutton_padding_top=0x7f05000f;

        /** Constant for LikeButton text size 
         */
        public static final int com_facebook_likebutton_text_size=0x7f050012;

        /** Constant for LikeView spacing between edge and image 
         */
        public static final int com_facebook_likeview_edge_padding=0x7f05000b;

        /** Constant for LikeView internal spacing
         */
        public static final int com_facebook_likeview_internal_padding=0x7f05000c;

        /** Constant for LikeView text size 
         */
        public static final int com_facebook_likeview_text_size=0x7f05000a;

        /** Constant for LoginButton drawable padding 
         */
        public static final int com_facebook_loginview_compound_drawable_padding=0x7f050008;

        /** Constant for LoginButton padding 
         */
        public static final int com_facebook_loginview_padding_bottom=0x7f050007;

        /** Constant for LoginButton padding 
         */
        public static final int com_facebook_loginview_padding_left=0x7f050004;

        /** Constant for LoginButton padding 
         */
        public static final int com_facebook_loginview_padding_right=0x7f050005;

        /** Constant for LoginButton padding 
         */
        public static final int com_facebook_loginview_padding_top=0x7f050006;

        /** Constant for LoginButton text size 
         */
        public static final int com_facebook_loginview_text_size=0x7f050009;
        public static final int com_facebook_picker_divider_width=0x7f050001;

        /** Place picker place icon dimens 
         */
        public static final int com_facebook_picker_place_image_size=0x7f050000;
        public static final int com_facebook_profilepictureview_preset_size_large=0x7f05001b;
        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f05001a;
        public static final int com_facebook_profilepictureview_preset_size_small=0x7f050019;
        public static final int com_facebook_usersettingsfragment_profile_picture_height=0x7f050003;
        public static final int com_facebook_usersettingsfragment_profile_picture_width=0x7f050002;
        public static final int com_facebook_tooltip_horizontal_padding=0x7f05001c;
    }


    public static final class drawable {
        public static final int ad_button=0x7f020000;
        public static final int button_no_padding_left=0x7f020001;
        public static final int cmd_button=0x7f020002;

        /** Drawable for blue button 
         */
        public static final int com_facebook_button_blue=0x7f020003;

        /** Drawable for blue button 
         */
        public static final int com_facebook_button_blue_focused=0x7f020004;

        /** Drawable for blue button 
         */
        public static final int com_facebook_button_blue_normal=0x7f020005;

        /** Drawable for blue button 
         */
        public static final int com_facebook_button_blue_pressed=0x7f020006;
        public static final int com_facebook_button_check=0x7f020007;
        public static final int com_facebook_button_check_off=0x7f020008;
        public static final int com_facebook_button_check_on=0x7f020009;

        /** Drawable for grey button 
         */
        public static final int com_facebook_button_grey_focused=0x7f02000a;

        /** Drawable for grey button 
         */
        public static final int com_facebook_button_grey_normal=0x7f02000b;

        /** Drawable for grey button 
         */
        public static final int com_facebook_button_grey_pressed=0x7f02000c;
        public static final int com_facebook_button_like=0x7f02000d;
        public static final int com_facebook_button_like_background=0x7f02000e;
        public static final int com_facebook_button_like_background_selected=0x7f02000f;
        public static final int com_facebook_button_like_icon=0x7f020010;
        public static final int com_facebook_button_like_icon_selected=0x7f020011;
        public static final int com_facebook_button_like_pressed=0x7f020012;
        public static final int com_facebook_button_like_selected=0x7f020013;
        public static final int com_facebook_close=0x7f020014;
        public static final int com_facebook_inverse_icon=0x7f020015;
        public static final int com_facebook_list_divider=0x7f020016;
        public static final int com_facebook_list_section_header_background=0x7f020017;
        public static final int com_facebook_loginbutton_silver=0x7f020018;
        public static final int com_facebook_logo=0x7f020019;
        public static final int com_facebook_picker_default_separator_color=0x7f020067;
        public static final int com_facebook_picker_item_background=0x7f02001a;
        public static final int com_facebook_picker_list_focused=0x7f02001b;
        public static final int com_facebook_picker_list_longpressed=0x7f02001c;
        public static final int com_facebook_picker_list_pressed=0x7f02001d;
        public static final int com_facebook_picker_list_selector=0x7f02001e;
        public static final int com_facebook_picker_list_selector_background_transition=0x7f02001f;
        public static final int com_facebook_picker_list_selector_disabled=0x7f020020;

        /** Button icon used for the search box. 
 */
        public static final int com_facebook_picker_magnifier=0x7f020021;
        public static final int com_facebook_picker_top_button=0x7f020022;
        public static final int com_facebook_place_default_icon=0x7f020023;
        public static final int com_facebook_profile_default_icon=0x7f020024;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f020025;
        public static final int com_facebook_profile_picture_blank_square=0x7f020026;
        public static final int com_facebook_tooltip_black_background=0x7f020027;
        public static final int com_facebook_tooltip_black_bottomnub=0x7f020028;
        public static final int com_facebook_tooltip_black_topnub=0x7f020029;
        public static final int com_facebook_tooltip_black_xout=0x7f02002a;
        public static final int com_facebook_tooltip_blue_background=0x7f02002b;
        public static final int com_facebook_tooltip_blue_bottomnub=0x7f02002c;
        public static final int com_facebook_tooltip_blue_topnub=0x7f02002d;
        public static final int com_facebook_tooltip_blue_xout=0x7f02002e;
        public static final int com_facebook_top_background=0x7f02002f;
        public static final int com_facebook_top_button=0x7f020030;
        public static final int com_facebook_usersettingsfragment_background_gradient=0x7f020031;
        public static final int cursor_tool=0x7f020032;
        public static final int cursor_tool_inactive=0x7f020033;
        public static final int cursor_tool_view_only=0x7f020034;
        public static final int custom_button=0x7f020035;
        public static final int custom_gray_button=0x7f020036;
        public static final int custom_gray_button_stroked=0x7f020037;
        public static final int delete=0x7f020038;
        public static final int down_arrow=0x7f020039;
        public static final int edit=0x7f02003a;

        /** Application icon 
 */
        public static final int icon=0x7f02003b;
        public static final int icon_hd=0x7f02003c;
        public static final int icon_pro=0x7f02003d;
        public static final int icon_thumbnail=0x7f02003e;
        public static final int key_button=0x7f02003f;
        public static final int key_button_stroked=0x7f020040;
        public static final int keyboard_button=0x7f020041;
        public static final int keyboard_button_passive=0x7f020042;
        public static final int keyboard_button_pressed=0x7f020043;
        public static final int left_arrow=0x7f020044;
        public static final int main_menu_button=0x7f020045;
        public static final int main_menu_button_pressed=0x7f020046;
        public static final int main_menu_item=0x7f020047;
        public static final int menu_button_only_passive=0x7f020048;
        public static final int menu_button_only_pressed=0x7f020049;
        public static final int mouse_left=0x7f02004a;
        public static final int mouse_left_pressed=0x7f02004b;
        public static final int mouse_middle=0x7f02004c;
        public static final int mouse_middle_pressed=0x7f02004d;
        public static final int mouse_right=0x7f02004e;
        public static final int mouse_right_pressed=0x7f02004f;
        public static final int mouse_scroll_active=0x7f020050;
        public static final int mouse_scroll_on=0x7f020051;
        public static final int mouse_scroll_on_active=0x7f020052;
        public static final int popup_button=0x7f020053;
        public static final int pro_button_small=0x7f020054;
        public static final int right_arrow=0x7f020055;
        public static final int scroll=0x7f020056;
        public static final int scroll_active=0x7f020057;
        public static final int scroll_bottom_btn=0x7f020058;
        public static final int scroll_bottom_btn_push=0x7f020059;
        public static final int scroll_bottom_button=0x7f02005a;
        public static final int scroll_middle=0x7f02005b;
        public static final int scroll_top_btn=0x7f02005c;
        public static final int scroll_top_btn_push=0x7f02005d;
        public static final int scroll_top_button=0x7f02005e;
        public static final int toggle_background=0x7f02005f;
        public static final int toggle_for_key_item=0x7f020060;
        public static final int toggle_switch_off=0x7f020061;
        public static final int toggle_switch_on=0x7f020062;
        public static final int up_arrow=0x7f020063;
        public static final int view_only_button=0x7f020064;
        public static final int view_only_button_pressed=0x7f020065;
        public static final int win_button=0x7f020066;
    }


    public static final class id {
        public static final int about=0x7f0b00c6;
        public static final int about_button=0x7f0b0046;
        public static final int accept=0x7f0b0070;
        public static final int alt_button=0x7f0b0064;
        public static final int background=0x7f0b00c3;
        public static final int big_scroll=0x7f0b003d;
        public static final int big_scroll_wrapper=0x7f0b003c;
        public static final int bit_per_pixel_spinner=0x7f0b009b;
        public static final int bottom=0x7f0b0006;
        public static final int bottom_scroll_btn=0x7f0b003f;
        public static final int bottom_scroll_btn_wrapper=0x7f0b003e;
        public static final int box_count=0x7f0b0003;
        public static final int button=0x7f0b0004;
        public static final int buy_button=0x7f0b000f;
        public static final int buy_button_row=0x7f0b000e;
        public static final int buy_premium_text=0x7f0b0010;
        public static final int buy_pro_button=0x7f0b00be;
        public static final int cancel=0x7f0b0087;
        public static final int cancel_button=0x7f0b0094;
        public static final int center=0x7f0b0009;
        public static final int checked_item=0x7f0b00a6;
        public static final int choose_encoding_spinner=0x7f0b009c;
        public static final int cmd_button=0x7f0b0066;
        public static final int com_facebook_body_frame=0x7f0b0025;
        public static final int com_facebook_button_xout=0x7f0b0027;
        public static final int com_facebook_login_activity_progress_bar=0x7f0b0015;
        public static final int com_facebook_picker_activity_circle=0x7f0b0014;
        public static final int com_facebook_picker_checkbox=0x7f0b0017;
        public static final int com_facebook_picker_checkbox_stub=0x7f0b001b;
        public static final int com_facebook_picker_divider=0x7f0b001f;
        public static final int com_facebook_picker_done_button=0x7f0b001e;
        public static final int com_facebook_picker_image=0x7f0b0018;
        public static final int com_facebook_picker_list_section_header=0x7f0b001c;
        public static final int com_facebook_picker_list_view=0x7f0b0013;
        public static final int com_facebook_picker_profile_pic_stub=0x7f0b0019;
        public static final int com_facebook_picker_row_activity_circle=0x7f0b0016;
        public static final int com_facebook_picker_search_text=0x7f0b0024;
        public static final int com_facebook_picker_title=0x7f0b001a;
        public static final int com_facebook_picker_title_bar=0x7f0b0021;
        public static final int com_facebook_picker_title_bar_stub=0x7f0b0020;
        public static final int com_facebook_picker_top_bar=0x7f0b001d;
        public static final int com_facebook_search_bar_view=0x7f0b0023;
        public static final int com_facebook_tooltip_bubble_view_bottom_pointer=0x7f0b0029;
        public static final int com_facebook_tooltip_bubble_view_text_body=0x7f0b0028;
        public static final int com_facebook_tooltip_bubble_view_top_pointer=0x7f0b0026;
        public static final int com_facebook_usersettingsfragment_login_button=0x7f0b002c;
        public static final int com_facebook_usersettingsfragment_logo_image=0x7f0b002a;
        public static final int com_facebook_usersettingsfragment_profile_name=0x7f0b002b;
        public static final int connect_button=0x7f0b00b3;
        public static final int continue_demo_button=0x7f0b00bf;
        public static final int ctrl_alt_del=0x7f0b0061;
        public static final int ctrl_button=0x7f0b0063;
        public static final int cursor_view=0x7f0b0037;
        public static final int debug_not_premium_button=0x7f0b0032;
        public static final int debug_premium_button=0x7f0b0031;
        public static final int delete_button=0x7f0b004e;
        public static final int deny=0x7f0b0071;
        public static final int desktop_canvas=0x7f0b0036;
        public static final int desktop_layout=0x7f0b0035;
        public static final int dialog_textview=0x7f0b00bc;
        public static final int dialog_title=0x7f0b000c;
        public static final int do_not_save_button=0x7f0b0096;
        public static final int dont_show_checkbox=0x7f0b0097;
        public static final int down_arrow_button=0x7f0b006b;
        public static final int edit=0x7f0b00c8;
        public static final int empty_connection_list_image=0x7f0b007a;
        public static final int end_button=0x7f0b0050;
        public static final int esc_button=0x7f0b0062;
        public static final int extended_functional_panel=0x7f0b004c;
        public static final int extended_keyboard=0x7f0b004b;
        public static final int extended_keyboard_older_froyo=0x7f0b004a;
        public static final int f10_button=0x7f0b005c;
        public static final int f11_button=0x7f0b005d;
        public static final int f12_button=0x7f0b005e;
        public static final int f1_button=0x7f0b0053;
        public static final int f2_button=0x7f0b0054;
        public static final int f3_button=0x7f0b0055;
        public static final int f4_button=0x7f0b0056;
        public static final int f5_button=0x7f0b0057;
        public static final int f6_button=0x7f0b0058;
        public static final int f7_button=0x7f0b0059;
        public static final int f8_button=0x7f0b005a;
        public static final int f9_button=0x7f0b005b;
        public static final int fake_edit_text=0x7f0b0034;
        public static final int fingerprint_changed_or_new_text=0x7f0b006e;
        public static final int fingerprint_text=0x7f0b006f;
        public static final int fit_to_screen_button=0x7f0b0043;
        public static final int functional_panel=0x7f0b005f;
        public static final int go_pro_button_2=0x7f0b0080;
        public static final int go_pro_button_sale=0x7f0b0083;
        public static final int help_button=0x7f0b0076;
        public static final int help_web_view=0x7f0b0073;
        public static final int hide_mouse_tool_button=0x7f0b0041;
        public static final int home_button=0x7f0b004f;
        public static final int host_edit_text=0x7f0b00ae;
        public static final int hosts_list=0x7f0b0079;
        public static final int human_app_text=0x7f0b0077;
        public static final int info_text=0x7f0b0088;
        public static final int inline=0x7f0b0007;
        public static final int insert_button=0x7f0b004d;
        public static final int item_delete_button=0x7f0b00a3;
        public static final int item_description=0x7f0b00a1;
        public static final int item_edit_button=0x7f0b00a2;
        public static final int item_name=0x7f0b00a0;
        public static final int item_screenshot=0x7f0b009f;
        public static final int keyboard_button=0x7f0b00ba;
        public static final int large=0x7f0b0000;
        public static final int later_button=0x7f0b0090;
        public static final int left=0x7f0b000a;
        public static final int left_arrow_button=0x7f0b0069;
        public static final int login_menu=0x7f0b007c;
        public static final int main_layout=0x7f0b0033;
        public static final int main_menu=0x7f0b0040;
        public static final int menu_button=0x7f0b00bb;
        public static final int menu_button_view=0x7f0b0038;
        public static final int message_text=0x7f0b0048;
        public static final int modes_button=0x7f0b00b9;
        public static final int more_button=0x7f0b0060;
        public static final int more_options_button=0x7f0b00b5;
        public static final int more_options_table=0x7f0b00b0;
        public static final int name_edit_text=0x7f0b00b1;
        public static final int never_button=0x7f0b0091;
        public static final int new_connection_button=0x7f0b0078;
        public static final int no_button=0x7f0b00c2;
        public static final int no_buy_button=0x7f0b0012;
        public static final int no_connections_icon=0x7f0b007b;
        public static final int normal=0x7f0b0001;
        public static final int ok=0x7f0b00b7;
        public static final int ok_button=0x7f0b0074;
        public static final int open_extended_functional_panel=0x7f0b006d;
        public static final int open_settings=0x7f0b0086;
        public static final int page_down_button=0x7f0b0052;
        public static final int page_up_button=0x7f0b0051;
        public static final int password_cancel=0x7f0b008c;
        public static final int password_save_checkbox=0x7f0b008a;
        public static final int password_submit=0x7f0b008b;
        public static final int password_text=0x7f0b0089;
        public static final int picker_subtitle=0x7f0b0022;
        public static final int plain_connection_radio=0x7f0b002e;
        public static final int popup=0x7f0b0047;
        public static final int port_edit_text=0x7f0b00af;
        public static final int pro_sticker=0x7f0b0030;
        public static final int promo_code=0x7f0b008d;
        public static final int rate_app_button=0x7f0b007e;
        public static final int rate_button=0x7f0b008f;
        public static final int refresh=0x7f0b00c7;
        public static final int reload_button=0x7f0b0045;
        public static final int remove=0x7f0b00c9;
        public static final int remove_all=0x7f0b00ca;
        public static final int remove_button=0x7f0b0093;
        public static final int remove_connection_details_text=0x7f0b0092;
        public static final int replace_button=0x7f0b0095;
        public static final int retry=0x7f0b0085;
        public static final int right=0x7f0b000b;
        public static final int right_arrow_button=0x7f0b006c;
        public static final int root=0x7f0b0075;
        public static final int root_view=0x7f0b002d;
        public static final int sale_scroll_view=0x7f0b0072;
        public static final int sale_text_footer=0x7f0b009a;
        public static final int sale_web_view=0x7f0b0098;
        public static final int save_button=0x7f0b00b4;
        public static final int screenshot_button=0x7f0b0042;
        public static final int scroll_view_with_options=0x7f0b00a8;
        public static final int scroller_layout=0x7f0b0039;
        public static final int selling_text_footer=0x7f0b0099;
        public static final int send_feedback_button=0x7f0b007f;
        public static final int settings=0x7f0b00c5;
        public static final int settings_button=0x7f0b0044;
        public static final int settings_cancel=0x7f0b009e;
        public static final int settings_save=0x7f0b009d;
        public static final int shift_button=0x7f0b0065;
        public static final int show_help_button=0x7f0b007d;
        public static final int skip_button=0x7f0b0049;
        public static final int small=0x7f0b0002;
        public static final int spinner_description=0x7f0b00a5;
        public static final int spinner_name=0x7f0b00a4;
        public static final int ssh_connection_layout=0x7f0b00a7;
        public static final int ssh_connection_radio=0x7f0b002f;
        public static final int ssh_host=0x7f0b00aa;
        public static final int ssh_options=0x7f0b00a9;
        public static final int ssh_password=0x7f0b00ad;
        public static final int ssh_port=0x7f0b00ab;
        public static final int ssh_username=0x7f0b00ac;
        public static final int standard=0x7f0b0005;
        public static final int start_in_view_only=0x7f0b00b2;
        public static final int tab_button=0x7f0b0068;
        public static final int thank_you_html_content=0x7f0b00b6;
        public static final int toggle=0x7f0b00c4;
        public static final int toolbar_view=0x7f0b00b8;
        public static final int top=0x7f0b0008;
        public static final int top_scroll_btn=0x7f0b003b;
        public static final int top_scroll_btn_wrapper=0x7f0b003a;
        public static final int try_again_promo=0x7f0b00c0;
        public static final int try_it_button=0x7f0b00bd;
        public static final int unlock_adv_details=0x7f0b0082;
        public static final int unlock_adv_title=0x7f0b0081;
        public static final int unlock_adv_title_sale=0x7f0b0084;
        public static final int up_arrow_button=0x7f0b006a;
        public static final int upgrade=0x7f0b00c1;
        public static final int user_email=0x7f0b008e;
        public static final int version=0x7f0b000d;
        public static final int win_button=0x7f0b0067;
        public static final int yes_buy_button=0x7f0b0011;
    }


    public static final class layout {
        public static final int about=0x7f030000;
        public static final int buy_premium_dialog=0x7f030001;
        public static final int com_facebook_friendpickerfragment=0x7f030002;
        public static final int com_facebook_login_activity_layout=0x7f030003;
        public static final int com_facebook_picker_activity_circle_row=0x7f030004;
        public static final int com_facebook_picker_checkbox=0x7f030005;
        public static final int com_facebook_picker_image=0x7f030006;
        public static final int com_facebook_picker_list_row=0x7f030007;
        public static final int com_facebook_picker_list_section_header=0x7f030008;
        public static final int com_facebook_picker_search_box=0x7f030009;
        public static final int com_facebook_picker_title_bar=0x7f03000a;
        public static final int com_facebook_picker_title_bar_stub=0x7f03000b;
        public static final int com_facebook_placepickerfragment=0x7f03000c;
        public static final int com_facebook_placepickerfragment_list_row=0x7f03000d;
        public static final int com_facebook_search_bar_layout=0x7f03000e;

        /**
 The layout for the tooltip bubble view
         */
        public static final int com_facebook_tooltip_bubble=0x7f03000f;
        public static final int com_facebook_usersettingsfragment=0x7f030010;
        public static final int connection_dialog=0x7f030011;
        public static final int debug_dialog=0x7f030012;
        public static final int desktop=0x7f030013;
        public static final int desktop_view_layout=0x7f030014;
        public static final int exception_dialog=0x7f030015;
        public static final int extended_keys_layout=0x7f030016;
        public static final int finger_print_dialog=0x7f030017;
        public static final int help_layout=0x7f030018;
        public static final int login=0x7f030019;
        public static final int no_connection_dialog=0x7f03001a;
        public static final int password_dialog=0x7f03001b;
        public static final int promo_dialog=0x7f03001c;
        public static final int rate_us_dialog=0x7f03001d;
        public static final int remove_connection_dialog=0x7f03001e;
        public static final int replace_connection_dialog=0x7f03001f;
        public static final int sale_buttons_layout=0x7f030020;
        public static final int sale_layout=0x7f030021;
        public static final int sale_layout_complex=0x7f030022;
        public static final int sale_text_layout=0x7f030023;
        public static final int settings_dialog=0x7f030024;
        public static final int single_row=0x7f030025;
        public static final int spinner_row_layout=0x7f030026;
        public static final int ssh_connection_dialog=0x7f030027;
        public static final int ssh_password_dialog=0x7f030028;
        public static final int suggest_feature_layout=0x7f030029;
        public static final int thank_you_layout=0x7f03002a;
        public static final int toolbar_layout=0x7f03002b;
        public static final int try_low_dialog=0x7f03002c;
        public static final int try_ssh_dialog=0x7f03002d;
        public static final int upgrade_to_pro_dialog=0x7f03002e;
        public static final int wrong_promo_dialog=0x7f03002f;
    }


    public static final class menu {
        public static final int desktop_menu=0x7f0a0000;
        public static final int login_context_menu=0x7f0a0001;
        public static final int login_menu=0x7f0a0002;
    }


    public static final class string {
        public static final int about=0x7f070030;
        public static final int accept=0x7f0700c3;
        public static final int alt_text=0x7f070043;
        public static final int app_description_00=0x7f070020;
        public static final int app_description_01=0x7f070021;
        public static final int app_description_02=0x7f070022;

        /** 
 Application strings 
         */
        public static final int app_name=0x7f07001e;
        public static final int authentication_exception=0x7f07003a;
        public static final int auto_quality_description=0x7f0700bd;
        public static final int auto_quality_name=0x7f0700bc;
        public static final int bit_per_pixel_label=0x7f070070;
        public static final int buy_premium_button=0x7f07007d;
        public static final int buy_premium_dialog_text=0x7f07007e;
        public static final int buy_premium_dialog_title=0x7f07007f;
        public static final int buy_pro_button_text=0x7f0700d4;
        public static final int cancel=0x7f07002a;
        public static final int cancel_button_text=0x7f0700d5;
        public static final int choose_encoding_text=0x7f07002e;
        public static final int cmd_button_text=0x7f07005e;
        public static final int help_button_text=0x7f07005f;
        public static final int com_facebook_choose_friends=0x7f070011;
        public static final int com_facebook_dialogloginactivity_ok_button=0x7f070000;
        public static final int com_facebook_image_download_unknown_error=0x7f07001c;
        public static final int com_facebook_internet_permission_error_message=0x7f070015;
        public static final int com_facebook_internet_permission_error_title=0x7f070014;

        /** Strings provided with the LikeView 
         */
        public static final int com_facebook_like_button_liked=0x7f070002;

        /** Strings provided with the LikeView 
         */
        public static final int com_facebook_like_button_not_liked=0x7f070001;
        public static final int com_facebook_loading=0x7f070013;
        public static final int com_facebook_loginview_cancel_action=0x7f070008;
        public static final int com_facebook_loginview_log_in_button=0x7f070004;
        public static final int com_facebook_loginview_log_out_action=0x7f070007;
        public static final int com_facebook_loginview_log_out_button=0x7f070003;
        public static final int com_facebook_loginview_logged_in_as=0x7f070005;
        public static final int com_facebook_loginview_logged_in_using_facebook=0x7f070006;

        /** String for the Facebook Logo content description 
         */
        public static final int com_facebook_logo_content_description=0x7f070009;

        /** String for Places search 
         */
        public static final int com_facebook_nearby=0x7f070012;

        /** String for button in Place, Friend picker 
         */
        public static final int com_facebook_picker_done_button_text=0x7f070010;

        /** String for subtitle in Places picker 
         */
        public static final int com_facebook_placepicker_subtitle_catetory_only_format=0x7f07000e;

        /** String for subtitle in Places picker 
         */
        public static final int com_facebook_placepicker_subtitle_format=0x7f07000d;

        /** String for subtitle in Places picker 
         */
        public static final int com_facebook_placepicker_subtitle_were_here_only_format=0x7f07000f;

        /** String for Change password error message. 
         */
        public static final int com_facebook_requesterror_password_changed=0x7f070018;

        /** String for change permissions error message. 
         */
        public static final int com_facebook_requesterror_permissions=0x7f07001a;

        /** String for reconnect error message. 
         */
        public static final int com_facebook_requesterror_reconnect=0x7f070019;

        /** String for Reconnect error message. 
         */
        public static final int com_facebook_requesterror_relogin=0x7f070017;

        /** String for web fallback dialog error message. 
         */
        public static final int com_facebook_requesterror_web_login=0x7f070016;

        /** Generic String for Tooltip body 
         */
        public static final int com_facebook_tooltip_default=0x7f07001b;
        public static final int com_facebook_usersettingsfragment_log_in_button=0x7f07000a;

        /** String for the logged in status 
         */
        public static final int com_facebook_usersettingsfragment_logged_in=0x7f07000b;

        /** String for the logged out status 
         */
        public static final int com_facebook_usersettingsfragment_not_logged_in=0x7f07000c;
        public static final int connect=0x7f070029;
        public static final int connecting=0x7f070023;
        public static final int connection_closed_exception=0x7f07003b;
        public static final int continue_demo_button_text=0x7f0700b5;
        public static final int could_not_connect_exception=0x7f0700ab;
        public static final int ctrl_alt_del=0x7f07008c;
        public static final int ctrl_text=0x7f070042;
        public static final int debug_did_not_text=0x7f070095;
        public static final int debug_payed_text=0x7f070094;
        public static final int delete_text=0x7f070052;
        public static final int demo_in_progress_text=0x7f0700b9;
        public static final int demo_in_progress_title=0x7f0700b8;
        public static final int demo_is_finished_text=0x7f0700bb;
        public static final int demo_is_finished_title=0x7f0700ba;
        public static final int deny=0x7f0700c4;
        public static final int disconnecting_text=0x7f0700ce;
        public static final int dont_save=0x7f070086;
        public static final int down_arrow_text=0x7f07005a;
        public static final int edit=0x7f070032;
        public static final int edit_connection_title=0x7f070066;
        public static final int end_text=0x7f070054;
        public static final int error=0x7f070037;
        public static final int esc_text=0x7f070040;
        public static final int establishSSH=0x7f0700cf;
        public static final int f10_text=0x7f07004e;
        public static final int f11_text=0x7f07004f;
        public static final int f12_text=0x7f070050;
        public static final int f1_text=0x7f070045;
        public static final int f2_text=0x7f070046;
        public static final int f3_text=0x7f070047;
        public static final int f4_text=0x7f070048;
        public static final int f5_text=0x7f070049;
        public static final int f6_text=0x7f07004a;
        public static final int f7_text=0x7f07004b;
        public static final int f8_text=0x7f07004c;
        public static final int f9_text=0x7f07004d;
        public static final int facebook_app_id=0x7f07001d;
        public static final int fatal_exception=0x7f07003e;
        public static final int fingerPrintDialogTitle=0x7f0700c2;
        public static final int fingerprintChangedText=0x7f0700c7;
        public static final int fingerprintNewText=0x7f0700c6;
        public static final int fingerprintQuestionText=0x7f0700c8;
        public static final int fit_to_screen_menu_item=0x7f0700b1;
        public static final int footer_for_sale=0x7f07008e;
        public static final int footer_regular=0x7f07008f;
        public static final int go_pro=0x7f070082;
        public static final int help_base_text=0x7f0700a8;
        public static final int help_menu_text=0x7f0700a2;
        public static final int hextile=0x7f070069;
        public static final int hextile_description=0x7f07006d;
        public static final int hide_mouse_tool_text=0x7f0700d0;
        public static final int hide_options=0x7f070064;
        public static final int high_quality_description=0x7f070074;
        public static final int high_quality_name=0x7f070073;
        public static final int home_text=0x7f070053;
        public static final int host=0x7f070026;
        public static final int host_value_error=0x7f070063;
        public static final int human_app_name=0x7f07001f;
        public static final int insert_text=0x7f070051;
        public static final int io_exception=0x7f07003d;
        public static final int left_arrow_text=0x7f070057;
        public static final int left_mouse_text=0x7f07005b;
        public static final int low_quality_description=0x7f070078;
        public static final int low_quality_name=0x7f070077;
        public static final int main_sell_text=0x7f07008d;
        public static final int medium_quality_description=0x7f070076;
        public static final int medium_quality_name=0x7f070075;
        public static final int middle_mouse_text=0x7f07005c;
        public static final int more_buttons=0x7f07003f;
        public static final int more_options=0x7f070065;
        public static final int name=0x7f070025;
        public static final int new_connection=0x7f070024;
        public static final int new_connection_title=0x7f070067;
        public static final int no_connection_dialog_text=0x7f070081;
        public static final int no_connection_title=0x7f070080;
        public static final int no_connections_comment_1_text=0x7f0700a6;
        public static final int no_connections_comment_2_text=0x7f0700a7;
        public static final int no_connections_text=0x7f0700a5;
        public static final int no_email_clients=0x7f0700aa;
        public static final int no_thanks=0x7f070083;
        public static final int optional=0x7f070061;
        public static final int out_of_memory=0x7f070079;
        public static final int page_down_text=0x7f070056;
        public static final int page_up_text=0x7f070055;
        public static final int password=0x7f070028;
        public static final int port=0x7f070027;
        public static final int port_value_error=0x7f070062;
        public static final int pro_sticker_text=0x7f070098;
        public static final int promo_dialog_text=0x7f0700ae;
        public static final int purchase_error=0x7f07007c;
        public static final int rate_app_menu_text=0x7f0700a3;
        public static final int rate_button_text=0x7f07009f;
        public static final int rate_later_button_text=0x7f0700a0;
        public static final int rate_never_button_text=0x7f0700a1;
        public static final int rate_us_text=0x7f07009e;
        public static final int rate_us_title=0x7f07009d;
        public static final int raw_encoding=0x7f070068;
        public static final int raw_encoding_description=0x7f07006c;
        public static final int reload=0x7f070031;
        public static final int remove=0x7f070033;
        public static final int remove_all=0x7f070034;
        public static final int remove_connection_question=0x7f07009c;
        public static final int remove_connection_title=0x7f07009b;
        public static final int replace_connection=0x7f070085;
        public static final int replace_connection_question=0x7f070087;
        public static final int replace_connection_title=0x7f070088;
        public static final int report=0x7f070036;
        public static final int retry=0x7f070084;
        public static final int right_arrow_text=0x7f070059;
        public static final int right_mouse_text=0x7f07005d;
        public static final int sale_do_not_show_it_text=0x7f070090;
        public static final int save_password=0x7f07002b;
        public static final int screenshot=0x7f070096;
        public static final int send_feedback_chooser_title=0x7f0700a9;
        public static final int send_feedback_text=0x7f0700a4;
        public static final int settings=0x7f07002d;
        public static final int settings_menu_item=0x7f070097;
        public static final int settings_save_text=0x7f07002f;
        public static final int shift_text=0x7f070044;
        public static final int shooting=0x7f070099;
        public static final int show_mouse_tool_text=0x7f0700d1;
        public static final int skip=0x7f070035;
        public static final int so_high_quality_description=0x7f070072;
        public static final int so_high_quality_name=0x7f070071;
        public static final int sshHost=0x7f0700be;
        public static final int sshPassword=0x7f0700c1;
        public static final int sshPath=0x7f0700c5;
        public static final int sshPort=0x7f0700bf;
        public static final int sshUsername=0x7f0700c0;
        public static final int ssh_connection_radio=0x7f0700cb;
        public static final int ssh_demo_text=0x7f0700cd;
        public static final int ssh_demo_title=0x7f0700cc;
        public static final int start_in_view_only=0x7f070060;
        public static final int straight_connection_text=0x7f0700ca;
        public static final int suggest_feature_dialog_text=0x7f0700d3;
        public static final int suggest_feature_dialog_title=0x7f0700d2;
        public static final int suggest_speedup_demo_progress_popup=0x7f0700b3;
        public static final int suggest_speedup_popup=0x7f0700b2;
        public static final int tab_text=0x7f070041;
        public static final int thank_you_promo_html_string=0x7f0700ac;
        public static final int thumbnails_path=0x7f07009a;
        public static final int tight=0x7f07006a;
        public static final int tight_description=0x7f07006e;
        public static final int transport_exception=0x7f07003c;
        public static final int try_again_button_text=0x7f0700b0;
        public static final int try_demo_text=0x7f0700b7;
        public static final int try_demo_title=0x7f0700b6;
        public static final int try_it_button_text=0x7f0700b4;
        public static final int type_your_SSH_password_below=0x7f0700c9;
        public static final int type_your_password_below=0x7f07002c;
        public static final int unexpectedly_exception=0x7f07007a;
        public static final int unlock_advanced_settings_alter=0x7f070089;
        public static final int unlock_advanced_settings_alter_details=0x7f07008a;
        public static final int unlock_advanced_settings_sale=0x7f070091;
        public static final int unlock_advanced_settings_sale_details_1=0x7f070092;
        public static final int unlock_advanced_settings_sale_details_2=0x7f070093;
        public static final int unsupported_protocol_exception=0x7f070038;
        public static final int unsupported_security_type_exception=0x7f070039;
        public static final int up_arrow_text=0x7f070058;
        public static final int upgrade_error=0x7f07008b;
        public static final int upgrade_in_dialog_button_text=0x7f0700ad;
        public static final int version_text=0x7f07007b;
        public static final int wrong_promo_dialog_text=0x7f0700af;
        public static final int zrle=0x7f07006b;
        public static final int zrle_description=0x7f07006f;
    }


    public static final class style {
        public static final int Widget_Button_Toggle=0x7f080003;
        public static final int com_facebook_loginview_default_style=0x7f080000;
        public static final int com_facebook_loginview_silver_style=0x7f080001;
        public static final int tooltip_bubble_text=0x7f080002;
        public static final int toggleButton=0x7f080004;
        public static final int keyButton=0x7f080005;
        public static final int openExtKeyButton=0x7f080006;
    }


    public static final class styleable {
        public static final int[] com_facebook_friend_picker_fragment=new int[]{
            0x7f010007};
        public static final int com_facebook_friend_picker_fragment_multi_select=0;
        public static final int[] com_facebook_like_view=new int[]{
            0x7f010012,
            0x7f010013,
            0x7f010014,
            0x7f010015,
            0x7f010016};
        public static final int com_facebook_like_view_auxiliary_view_position=3;
        public static final int com_facebook_like_view_foreground_color=0;
        public static final int com_facebook_like_view_horizontal_alignment=4;
        public static final int com_facebook_like_view_object_id=1;
        public static final int com_facebook_like_view_style=2;
        public static final int[] com_facebook_login_view=new int[]{
            0x7f01000c,
            0x7f01000d,
            0x7f01000e,
            0x7f01000f};
        public static final int com_facebook_login_view_confirm_logout=0;
        public static final int com_facebook_login_view_fetch_user_info=1;
        public static final int com_facebook_login_view_login_text=2;
        public static final int com_facebook_login_view_logout_text=3;
        public static final int[] com_facebook_picker_fragment=new int[]{
            0x7f010000,
            0x7f010001,
            0x7f010002,
            0x7f010003,
            0x7f010004,
            0x7f010005,
            0x7f010006};
        public static final int com_facebook_picker_fragment_done_button_background=6;
        public static final int com_facebook_picker_fragment_done_button_text=4;
        public static final int com_facebook_picker_fragment_extra_fields=1;
        public static final int com_facebook_picker_fragment_show_pictures=0;
        public static final int com_facebook_picker_fragment_show_title_bar=2;
        public static final int com_facebook_picker_fragment_title_bar_background=5;
        public static final int com_facebook_picker_fragment_title_text=3;
        public static final int[] com_facebook_place_picker_fragment=new int[]{
            0x7f010008,
            0x7f010009,
            0x7f01000a,
            0x7f01000b};
        public static final int com_facebook_place_picker_fragment_radius_in_meters=0;
        public static final int com_facebook_place_picker_fragment_results_limit=1;
        public static final int com_facebook_place_picker_fragment_search_text=2;
        public static final int com_facebook_place_picker_fragment_show_search_box=3;
        public static final int[] com_facebook_profile_picture_view=new int[]{
            0x7f010010,
            0x7f010011};
        public static final int com_facebook_profile_picture_view_is_cropped=1;
        public static final int com_facebook_profile_picture_view_preset_size=0;
    }

}
