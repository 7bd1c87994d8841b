/*
 * Is a dialog-only screen: onCreate builds the alert from its starting intent, and onClick, the OK
 * button's listener, ends the activity.
 */
package gc.tanla;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows the "MSG" extra with an OK that closes it.
 */
public class AlertDisplayActivity extends Activity implements DialogInterface.OnClickListener {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setPositiveButton("OK", this);
		alert.setMessage(getIntent().getExtras().getString("MSG"));
		// Not cancelable, so the back key or a tap outside does not dismiss it; OK is the only way
		// to close it.
		alert.setCancelable(false);
		alert.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		finish();
	}
}
