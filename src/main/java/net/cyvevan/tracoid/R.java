package net.cyvevan.tracoid;

/**
 * Automatically generated class to access application resources.
 * 
 * 
 */
public final class R {
	public static final class attr {
	}

	public static final class color {
		public static final int graybg = 0x7f060000;
	}

	public static final class drawable {
		public static final int expander_close_holo_light = 0x7f020000;
		public static final int expander_open_holo_light = 0x7f020001;
		public static final int ic_launcher = 0x7f020002;
	}

	public static final class id {
		public static final int actions = 0x7f080012;
		public static final int anonymous = 0x7f080008;
		public static final int attibutes = 0x7f080001;
		public static final int attributes = 0x7f080013;
		public static final int attributes_col_left = 0x7f080002;
		public static final int attributes_col_right = 0x7f080003;
		public static final int author = 0x7f08000d;
		public static final int changes = 0x7f080010;
		public static final int comment = 0x7f080011;
		public static final int comments = 0x7f080005;
		public static final int context_server_delete = 0x7f080019;
		public static final int context_server_edit = 0x7f08001a;
		public static final int dash = 0x7f08000f;
		public static final int date = 0x7f08000e;
		public static final int label_password = 0x7f08000b;
		public static final int label_username = 0x7f080009;
		public static final int menu_add_server = 0x7f080015;
		public static final int menu_edit = 0x7f080018;
		public static final int menu_new_ticket = 0x7f080017;
		public static final int menu_server_select = 0x7f080016;
		public static final int menu_submit = 0x7f080014;
		public static final int name = 0x7f080006;
		public static final int password = 0x7f08000c;
		public static final int submit = 0x7f080000;
		public static final int ticket_description = 0x7f080004;
		public static final int uri = 0x7f080007;
		public static final int username = 0x7f08000a;
	}

	public static final class layout {
		public static final int activity_new_server = 0x7f030000;
		public static final int activity_new_ticket = 0x7f030001;
		public static final int activity_server_edit = 0x7f030002;
		public static final int activity_server_select = 0x7f030003;
		public static final int activity_ticket_edit = 0x7f030004;
		public static final int activity_ticket_list = 0x7f030005;
		public static final int activity_ticket_view = 0x7f030006;
		public static final int server_form = 0x7f030007;
		public static final int ticket_comment = 0x7f030008;
		public static final int ticket_form = 0x7f030009;
	}

	public static final class menu {
		public static final int activity_new_server = 0x7f070000;
		public static final int activity_new_ticket = 0x7f070001;
		public static final int activity_server_select = 0x7f070002;
		public static final int activity_ticket_edit = 0x7f070003;
		public static final int activity_ticket_list = 0x7f070004;
		public static final int activity_ticket_view = 0x7f070005;
		public static final int context_server = 0x7f070006;
	}

	public static final class string {
		public static final int alert_missing_value = 0x7f040000;
		public static final int app_name = 0x7f040001;
		public static final int delete = 0x7f040002;
		public static final int edit = 0x7f040003;
		public static final int error = 0x7f040004;
		public static final int error_could_not_delete_server = 0x7f040005;
		public static final int error_invalid_uri = 0x7f040006;
		public static final int error_missing_value = 0x7f040007;
		public static final int error_ticket_not_created = 0x7f040008;
		public static final int hint_password = 0x7f040009;
		public static final int hint_servername = 0x7f04000a;
		public static final int hint_uri = 0x7f04000b;
		public static final int hint_username = 0x7f04000c;
		public static final int label_action = 0x7f04000d;
		public static final int label_add_comment = 0x7f04000e;
		public static final int label_anonymous = 0x7f04000f;
		public static final int label_change_properties = 0x7f040010;
		public static final int label_comments = 0x7f040011;
		public static final int label_name = 0x7f040012;
		public static final int label_password = 0x7f040013;
		public static final int label_uri = 0x7f040014;
		public static final int label_username = 0x7f040015;
		public static final int menu_new_server = 0x7f040016;
		public static final int menu_new_ticket = 0x7f040017;
		public static final int menu_server_select = 0x7f040018;
		public static final int menu_submit = 0x7f040019;
		public static final int modified = 0x7f04001a;
		public static final int msg_loading = 0x7f04001b;
		public static final int msg_missing_value = 0x7f04001c;
		public static final int no_search_results = 0x7f04001d;
		public static final int no_servers = 0x7f04001e;
		public static final int opened = 0x7f04001f;
		public static final int required = 0x7f040020;
		public static final int title_activity_new_server = 0x7f040025;
		public static final int title_activity_new_ticket = 0x7f040026;
		public static final int title_activity_search_results = 0x7f040021;
		public static final int title_activity_server_edit = 0x7f040022;
		public static final int title_activity_server_select = 0x7f040023;
		public static final int title_activity_ticket_edit = 0x7f040024;
		public static final int toast_ticket_updated = 0x7f040027;
		public static final int button_submit = 0x7f040028;
		public static final int en_dash = 0x7f040029;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f050000;
		public static final int AppTheme = 0x7f050001;
	}
}
