package gc.tanla;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalrorel.game.wingames3in1.AppCtrl;

/**
 * The app's launcher: the licence manager's flow starts here, and the game opens only when the
 * flow's "start game" is allowed.
 */
public class GameSplashL extends Activity implements LMGObserver {
	public static final int STATUS_START_GAME = 1;
	public static final int STATUS_END_GAME = 2;
	/** Model 2: the menu opens at once; the licence is checked when the game starts. */
	public static final int iLmModel = 2;
	public static final boolean showRecommendSection = true;
	/** The menu's options, in the form LicenseOptions reads. */
	public static final String CFG_STRING = "1,STG,Start game;2,BSM,Buy by SMS;3,BOD,Buy on demand;4,BON,Buy online,unlock;5,LNK,Tell a friend,RECOMMEND;6,LNK,Help,example.com/help;7,EXI,Exit";
	/** The recommend grid's items; the fifth field is an image. */
	public static final String sConfigODPDefault = "1,LNK,Games,example.com/games;2,ODP,More,,more.png";
	/** The licence server's address, on this machine (stubs/LicenseServerStub.java stands in for it). */
	public static String sLicenseServer = "http://127.0.0.1:8765/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LMGContext.lmgContext = new LMGContextImpl(this);
		new LMGFlow(this).vStartFlow();
	}

	@Override
	public void notify(int ops) {
		if (ops == STATUS_START_GAME)
			startActivity(new Intent(this, AppCtrl.class));
		finish();
	}
}
