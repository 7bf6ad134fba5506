package com.fentaro.voice2text;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f04000b;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f050015;

    public static int ic_launcher_monochrome = 0x7f050016;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int account_signin_sub = 0x7f090000;

    public static int account_signin_title = 0x7f090001;

    public static int add_contact = 0x7f090002;

    public static int allow = 0x7f090003;

    public static int app_name = 0x7f090006;

    public static int auto_sub = 0x7f090007;

    public static int auto_title = 0x7f090008;

    public static int bot_unavailable = 0x7f090009;

    public static int cancel = 0x7f09000a;

    public static int cancel_confirm = 0x7f09000b;

    public static int cancel_subscription = 0x7f09000c;

    public static int channel_name = 0x7f09000d;

    public static int close = 0x7f09000e;

    public static int continue_google = 0x7f090021;

    public static int doubt_accept = 0x7f090022;

    public static int doubt_correct = 0x7f090023;

    public static int doubt_correct_title = 0x7f090024;

    public static int doubt_heard = 0x7f090025;

    public static int doubt_ignore = 0x7f090026;

    public static int doubts_button = 0x7f090027;

    public static int doubts_empty = 0x7f090028;

    public static int doubts_title = 0x7f090029;

    public static int exclude = 0x7f09002a;

    public static int exclude_dialog_title = 0x7f09002b;

    public static int excluded_empty = 0x7f09002c;

    public static int excluded_sub = 0x7f09002d;

    public static int failed = 0x7f09002e;

    public static int feedback_button = 0x7f09002f;

    public static int feedback_device = 0x7f090030;

    public static int feedback_dialog_sub = 0x7f090031;

    public static int feedback_empty = 0x7f090032;

    public static int feedback_hint_idea = 0x7f090033;

    public static int feedback_hint_problem = 0x7f090034;

    public static int feedback_hint_question = 0x7f090035;

    public static int feedback_idea = 0x7f090036;

    public static int feedback_problem = 0x7f090037;

    public static int feedback_question = 0x7f090038;

    public static int feedback_section = 0x7f090039;

    public static int feedback_send = 0x7f09003a;

    public static int feedback_sent = 0x7f09003b;

    public static int feedback_sub = 0x7f09003c;

    public static int feedback_title = 0x7f09003d;

    public static int files_denied = 0x7f09003e;

    public static int folder_continue = 0x7f09003f;

    public static int folder_explain = 0x7f090040;

    public static int folder_wrong = 0x7f090041;

    public static int go_to_payment = 0x7f090042;

    public static int groups_sub = 0x7f090043;

    public static int groups_title = 0x7f090044;

    public static int history_clear = 0x7f090045;

    public static int history_clear_confirm = 0x7f090046;

    public static int history_copied = 0x7f090047;

    public static int history_copy = 0x7f090048;

    public static int history_empty = 0x7f090049;

    public static int history_open = 0x7f09004a;

    public static int history_share = 0x7f09004b;

    public static int history_sub = 0x7f09004c;

    public static int history_title = 0x7f09004d;

    public static int invisible_sub = 0x7f09004e;

    public static int invisible_title = 0x7f09004f;

    public static int last_empty = 0x7f090050;

    public static int loading = 0x7f090051;

    public static int mode_bot = 0x7f090052;

    public static int mode_bot_sub = 0x7f090053;

    public static int mode_notification = 0x7f090054;

    public static int mode_notification_sub = 0x7f090055;

    public static int mode_reply = 0x7f090056;

    public static int mode_reply_sub = 0x7f090057;

    public static int mp_email_sub = 0x7f090058;

    public static int mp_email_title = 0x7f090059;

    public static int name_hint = 0x7f09005a;

    public static int name_hint_person = 0x7f09005b;

    public static int names_add = 0x7f09005c;

    public static int names_button = 0x7f09005d;

    public static int names_empty = 0x7f09005e;

    public static int names_sub = 0x7f09005f;

    public static int names_title = 0x7f090060;

    public static int need_files = 0x7f090061;

    public static int network_error = 0x7f090062;

    public static int no_recent = 0x7f090063;

    public static int no_voice_found = 0x7f090064;

    public static int open_whatsapp = 0x7f090065;

    public static int others_button = 0x7f090066;

    public static int plan_active_until = 0x7f090067;

    public static int plan_free = 0x7f090068;

    public static int plan_renews = 0x7f090069;

    public static int plans_button = 0x7f09006a;

    public static int plans_free_line = 0x7f09006b;

    public static int plans_minutes = 0x7f09006c;

    public static int plans_price = 0x7f09006d;

    public static int plans_soon = 0x7f09006e;

    public static int plans_title = 0x7f09006f;

    public static int play_activated = 0x7f090070;

    public static int play_manage = 0x7f090071;

    public static int play_price_month = 0x7f090072;

    public static int play_unavailable = 0x7f090073;

    public static int privacy_note = 0x7f090074;

    public static int quota_minutes = 0x7f090075;

    public static int quota_reached = 0x7f090076;

    public static int quota_summaries = 0x7f090077;

    public static int quota_unlimited = 0x7f090078;

    public static int recent_chat = 0x7f090079;

    public static int remove = 0x7f09007a;

    public static int retry_button = 0x7f09007b;

    public static int save = 0x7f09007c;

    public static int search_hint = 0x7f09007d;

    public static int section_excluded = 0x7f09007e;

    public static int section_last = 0x7f09007f;

    public static int section_mode = 0x7f090080;

    public static int section_try = 0x7f090081;

    public static int send_to_whatsapp = 0x7f090082;

    public static int send_to_whatsapp_short = 0x7f090083;

    public static int setup_title = 0x7f090084;

    public static int share_many = 0x7f090085;

    public static int share_none = 0x7f090086;

    public static int share_one = 0x7f090087;

    public static int sign_out = 0x7f090088;

    public static int signin_failed = 0x7f090089;

    public static int status_active = 0x7f09008a;

    public static int status_paused = 0x7f09008b;

    public static int status_setup = 0x7f09008c;

    public static int step_account = 0x7f09008d;

    public static int step_app_notifications = 0x7f09008e;

    public static int step_files = 0x7f09008f;

    public static int step_files_business = 0x7f090090;

    public static int step_notifications = 0x7f090091;

    public static int step_server = 0x7f090092;

    public static int step_usage = 0x7f090093;

    public static int subscribe = 0x7f090094;

    public static int summarizing = 0x7f090095;

    public static int summary_failed = 0x7f090096;

    public static int tagline = 0x7f090097;

    public static int tour_done = 0x7f090098;

    public static int tour_doubts_body = 0x7f090099;

    public static int tour_groups_body = 0x7f09009a;

    public static int tour_groups_title = 0x7f09009b;

    public static int tour_mode_body = 0x7f09009c;

    public static int tour_mode_title = 0x7f09009d;

    public static int tour_names_body = 0x7f09009e;

    public static int tour_next = 0x7f09009f;

    public static int tour_plans_body = 0x7f0900a0;

    public static int tour_quota_body = 0x7f0900a1;

    public static int tour_quota_title = 0x7f0900a2;

    public static int tour_replay = 0x7f0900a3;

    public static int tour_skip = 0x7f0900a4;

    public static int try_button = 0x7f0900a5;

    public static int try_sub = 0x7f0900a6;

    public static int type_name = 0x7f0900a7;

    public static int update_available = 0x7f0900a8;

    public static int update_button = 0x7f0900a9;

    public static int update_download = 0x7f0900aa;

    public static int update_ready = 0x7f0900ab;

    public static int update_restart = 0x7f0900ac;

    public static int usage_explain = 0x7f0900ad;

    public static int voice_excluded = 0x7f0900ae;

    public static int voice_fallback = 0x7f0900af;

    public static int voice_interrupted = 0x7f0900b0;

    public static int voice_not_found = 0x7f0900b1;

    public static int voice_off = 0x7f0900b2;

    public static int voice_open_chat = 0x7f0900b3;

    public static int voice_pending = 0x7f0900b4;

    public static int voice_retry_not_found = 0x7f0900b5;
  }
}
