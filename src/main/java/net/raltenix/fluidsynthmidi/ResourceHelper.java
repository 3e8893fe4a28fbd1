package net.raltenix.fluidsynthmidi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class ResourceHelper {

	/**
	 * Resolves a color attribute against the application's manifest theme rather than the caller's
	 * current theme. It returns defaultColor if the theme lacks the attribute, but 0 if the
	 * package lookup fails.
	 */
	public static int getThemeColor(Context context, int attr, int defaultColor) {
		int ret = 0;
		String pack = context.getPackageName();
		try {
			Context otherContext = context.createPackageContext(pack, 0);
			int themeId = context.getPackageManager().getApplicationInfo(pack, 0).theme;
			otherContext.setTheme(themeId);
			Resources.Theme theme = otherContext.getTheme();

			TypedArray ta = theme.obtainStyledAttributes(new int[] {attr});
			ret = ta.getColor(0, defaultColor);
			ta.recycle();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

}
