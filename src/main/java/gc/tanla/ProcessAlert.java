/*
 * Activity that shows a non-cancellable, indeterminate progress dialog with the text from the
 * "MSG" extra. The dialog and the activity are kept in static fields shared by all instances, so
 * each launch overwrites them.
 */
package gc.tanla;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

public class ProcessAlert extends Activity {
    static ProgressDialog showPrgsAlrt = null;
    static Activity thisActivity = null;
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	showPrgsAlrt = new ProgressDialog(this);
	// Throws if the activity is started without extras.
	String msg = getIntent().getExtras().getString("MSG");
	showPrgsAlrt.setMessage(msg);
	showPrgsAlrt.setIndeterminate(true);
	showPrgsAlrt.setCancelable(false);
	showPrgsAlrt.show();
	thisActivity = this;
    }
}
