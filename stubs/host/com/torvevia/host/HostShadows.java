/*
 * Host glue, not part of the app: empty shadows that take the place of Robolectric's own shadows of
 * TabHost, TabHost.TabSpec, TabActivity and ActivityGroup. Those launch nothing, so with these the
 * framework's real code runs, and it embeds each tab's activity through ShadowLocalActivityManager.
 * ShadowResourceNames lets getIdentifier take a name written "@type/name", as a phone's does.
 * An ActivityGroup's removeDialog also dismisses the dialog, as a phone's does (Robolectric's only forgets it).
 */
package com.torvevia.host;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.res.ResourcesImpl;
import android.widget.TabHost;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowArscResourcesImpl;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class HostShadows {

	@Implements(TabHost.class)
	public static class ShadowRealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class ShadowRealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class ShadowRealActivityGroup extends ShadowActivity {
		@Implementation
		@Override
		protected void removeDialog(int id) {
			Dialog dialog = getDialogById(id);
			if (dialog != null) {
				dialog.dismiss();
			}
			super.removeDialog(id);
		}
	}

	@Implements(value = ResourcesImpl.class, isInAndroidSdk = false)
	public static class ShadowResourceNames extends ShadowArscResourcesImpl {
		@RealObject private ResourcesImpl realObject;

		@Implementation
		protected int getIdentifier(String name, String defType, String defPackage) {
			return reflector(Names.class, realObject).getIdentifier(name.startsWith("@") ? name.substring(1) : name,
					defType, defPackage);
		}

		@ForType(ResourcesImpl.class)
		interface Names {
			@Direct
			int getIdentifier(String name, String defType, String defPackage);
		}
	}
}
