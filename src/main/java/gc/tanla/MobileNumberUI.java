/*
 * Activity that builds its layout in code: a prompt, a number field and a Send button. On Send it
 * checks the length of the entered number, sends a fixed invitation text through
 * ClubSMSManager.bSendSMS, and shows the outcome in a modal alert whose OK button closes the
 * activity.
 */
package gc.tanla;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/*
 * Sends an SMS to the mobile number given by the user
 */
public class MobileNumberUI extends Activity implements View.OnClickListener,
		DialogInterface.OnClickListener {
	/**
	 * Kept as a field because onClick reads it after onCreate returns.
	 */
	EditText numberBox;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout; // vertical

		TextView promptText;

		Button sendButton;

		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		promptText = new TextView(this);
		promptText.setText("Enter Mobile Number:");

		numberBox = new EditText(this);
		numberBox.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		numberBox.setInputType(InputType.TYPE_CLASS_NUMBER);

		sendButton = new Button(this);
		sendButton.setText(" Send ");
		sendButton.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		layout.addView(promptText);
		layout.addView(numberBox);
		layout.addView(sendButton);
		
		sendButton.setOnClickListener(this);

		setContentView(layout);

	}

	@Override
	public void onClick(View v) {
		// At least 10 characters are required; a 9-character entry only shows the toast.
		if (numberBox.length() > 9) {
			
			String number = numberBox.getText() + "";
			// Only exactly 12 characters get a "+" prefix; 10, 11 or 13 and more characters are
			// sent as typed.
			if (numberBox.length() == 12) {
				number = "+" + number;
			}
			ClubSMSManager clubSMSManager = new ClubSMSManager();
			// The result only reports whether bSendSMS returned true, not whether the message was
			// delivered.
			boolean messageStatus = clubSMSManager.bSendSMS(number,"Hi, Try out SampleTel's GamesClub service to play unlimited games. Visit http://203.0.113.5/samplegc");
			if (messageStatus) {
				vShowAlert("Message sent succesfully");
			} else {
				vShowAlert("Message sending failed");
			}

		} else {
			Toast.makeText(this, "Enter valid number", Toast.LENGTH_SHORT).show();
		}
	}
	private void vShowAlert(String sMessage) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setPositiveButton("OK",this);
			alert.setMessage(sMessage);
			// The alert cannot be cancelled, so it closes only through OK, which ends the
			// activity.
			alert.setCancelable(false);
		alert.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// Only the positive button is handled; any other id leaves the activity open.
		switch (id) {
		case DialogInterface.BUTTON_POSITIVE:
			finish(); 
			break;
		}
	}
}
