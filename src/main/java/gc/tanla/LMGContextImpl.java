/*
 * Holds the Android context handed in at startup, so licence-manager code can reach it through
 * LMGContext.
 */
package gc.tanla;

import android.content.Context;

public class LMGContextImpl extends LMGContext {
	private Context context;

	public LMGContextImpl(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
