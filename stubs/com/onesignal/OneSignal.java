// Stand-in for the OneSignal push SDK, which needs Google Play services, Firebase and OneSignal's
// servers: it starts nothing.
package com.onesignal;

import android.content.Context;

public class OneSignal {

	public static Builder startInit(Context context) {
		return new Builder();
	}

	public static class Builder {
		public void init() {
		}
	}
}
