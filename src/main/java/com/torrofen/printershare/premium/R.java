package com.torrofen.printershare.premium;

public final class R {
	public static final class xml {
		public static final int network_security_config=0x7f070000;
	}
	public static final class style {
		public static final int AppTheme=0x7f060000;
		public static final int AppThemeBase=0x7f060001;
		public static final int Widget_Holo_Light_Button=0x7f060002;
	}
	public static final class string {
		public static final int app_button=0x7f050000;
		public static final int app_info=0x7f050001;
		public static final int app_name=0x7f050002;
	}
	public static final class layout {
		public static final int info=0x7f040000;
	}
	public static final class id {
		public static final int app_button=0x7f030000;
	}
	public static final class drawable {
		public static final int icon=0x7f020000;
	}
	public static final class color {

		public static final int bottom_panel_bg=0x7f080000;
	}
}
