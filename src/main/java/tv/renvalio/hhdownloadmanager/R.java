package tv.renvalio.hhdownloadmanager;

public final class R {
	public static final class attr {
		public static final int aspectRatio = 0x7f010000;
		public static final int verticalAppending = 0x7f010001;
	}
	public static final class drawable {
		public static final int ic_launcher = 0x7f02016f;
	}
	public static final class string {
		public static final int app_name = 0x7f060000;
	}
	public static final class style {
		public static final int AppBaseTheme = 0x7f070000;
		public static final int AppTheme = 0x7f070001;
	}
	public static final class styleable {
		/**
		 * Attributes that can be used with a FixedAspectRatioView.
		 * <p>Includes the following attributes:</p>
		 * <table>
		 * <colgroup align="left" />
		 * <colgroup align="left" />
		 * <tr><th>Attribute</th><th>Description</th></tr>
		 * <tr><td><code>{@link #FixedAspectRatioView_aspectRatio tv.renvalio.hhdownloadmanager:aspectRatio}</code></td><td></td></tr>
		 * <tr><td><code>{@link #FixedAspectRatioView_verticalAppending tv.renvalio.hhdownloadmanager:verticalAppending}</code></td><td></td></tr>
		 * </table>
		 * @see #FixedAspectRatioView_aspectRatio
		 * @see #FixedAspectRatioView_verticalAppending
		 */
		public static final int[] FixedAspectRatioView = {
			0x7f010000, 0x7f010001
		};
		/**
		  * <p>This symbol is the offset where the {@link tv.renvalio.hhdownloadmanager.R.attr#aspectRatio}
		  * attribute's value can be found in the {@link #FixedAspectRatioView} array.
		  */
		public static final int FixedAspectRatioView_aspectRatio = 0;
		/**
		  * <p>This symbol is the offset where the {@link tv.renvalio.hhdownloadmanager.R.attr#verticalAppending}
		  * attribute's value can be found in the {@link #FixedAspectRatioView} array.
		  */
		public static final int FixedAspectRatioView_verticalAppending = 1;
	}
}
