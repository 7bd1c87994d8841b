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
	EditText numberBox;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout mLinearLayout_button; // vertical

		TextView txtView;

		Button mButton_dial;

		mLinearLayout_button = new LinearLayout(this);
		mLinearLayout_button.setOrientation(LinearLayout.VERTICAL);

		txtView = new TextView(this);
		txtView.setText("Enter Mobile Number:");

		numberBox = new EditText(this);
		numberBox.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		numberBox.setInputType(InputType.TYPE_CLASS_NUMBER);

		mButton_dial = new Button(this);
		mButton_dial.setText(" Send ");
		mButton_dial.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mLinearLayout_button.addView(txtView);
		mLinearLayout_button.addView(numberBox);
		mLinearLayout_button.addView(mButton_dial);
		
		mButton_dial.setOnClickListener(MobileNumberUI.this);

		setContentView(mLinearLayout_button);

	}

	@Override
	public void onClick(View v) {
		if (numberBox.length() > 9) {
			
			String number = numberBox.getText() + "";
			if (numberBox.length() == 12) {
				number = "+" + number;
			}
			ClubSMSManager clubSMSManager = new ClubSMSManager();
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
			alert.setCancelable(false);
		alert.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		switch (id) {
		case DialogInterface.BUTTON_POSITIVE:
			finish(); 
			break;
		}
	}
}
