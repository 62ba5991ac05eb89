/*
 * Re-exports selected generated resource ids from the app's R class as constants, grouped in
 * nested classes named after each resource type, so other code can refer to them through this one
 * class.
 */
package com.renroto.goosebumps.res;

import com.renroto.goosebumps.R;

public class ResValues {
	/**
	 * The id and raw groups hold no constants.
	 */
	public class id {
	};
	public class layout {
		public static final int activity_splash_screen = R.layout.activity_splash_screen;
	};
	public class drawable {
		public static final int btn_skip = R.drawable.btn_skip;
	};
	public class raw {
	};
	public class bool {
		/**
		 * This is the id of a boolean resource, not the boolean itself; read it through
		 * Resources.getBoolean.
		 */
		public static final int isTablet = R.bool.isTablet;
	};
	public class string {
		public static final int app_name = R.string.app_name;
		public static final int agegate_title = R.string.agegate_title;
		public static final int agegate_accept = R.string.agegate_accept;
		public static final int agegate_terms_of_use = R.string.agegate_terms_of_use;
		public static final int agegate_privacy_policy = R.string.agegate_privacy_policy;
		/**
		 * Both hold string resource ids whose text is a URL; resolve them with getString before
		 * use.
		 */
		public static final int terms_of_use_url = R.string.terms_of_use_url;
		public static final int privacy_policy_url = R.string.privacy_policy_url;
		public static final int app_misconfigured = R.string.app_misconfigured;
		public static final int sign_in_failed = R.string.sign_in_failed;
		public static final int license_failed = R.string.license_failed;
		public static final int unknown_error = R.string.unknown_error;
	};
}
