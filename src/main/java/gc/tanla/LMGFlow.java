/*
 * Drives a game's licensing menu. An instance built with an observer calls vStartFlow, which
 * checks the license model and stored options and then relaunches this same class with action
 * SHOW_LIST. That launch's onCreate builds an options list and a recommendations grid from
 * licOptions.vGetMenu(0). Menu taps dispatch on the action prefix to start the game, exit, open
 * links, or buy options over SMS or online, and purchase results come back through vLMLicReset. A
 * launch with action SHOW_ALRT shows a one-button message instead. Instances share state only
 * through static fields: licOptions, lmgObserver, progressDlg, the timeout timer and the timeOver
 * and showFlgtMdAlert flags.
 */
package gc.tanla;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class LMGFlow extends Activity implements LmInvoker,android.content.DialogInterface.OnClickListener,DialogInterface.OnCancelListener,AdapterView.OnItemClickListener,AbsListView.OnScrollListener{
	static GameSplashL testApp;
	/**
	 * Static because the system creates each menu screen as a new object; only the observer
	 * constructor assigns it.
	 */
	static LMGObserver lmgObserver=null;
	/**
	 * Created by the first observer constructor that finds it null, then reused by every later
	 * instance, including those the system creates from intents.
	 */
	public static  LicenseOptions licOptions;
	/**
	 * One progress dialog shared across instances, so a dialog opened by vStartFlow or onClick can
	 * be closed by the next menu's onCreate or by vShowAlertBlocked.
	 */
	static ProgressDialog progressDlg=null;
	/**
	 * Set by displayStatusDialog so that OK on the resulting SHOW_ALRT screen only closes it
	 * instead of starting the online options fetch.
	 */
	public static boolean showFlgtMdAlert=false;
	/**
	 * Used when the system creates the activity from an intent; it leaves the static state as the
	 * observer constructor set it.
	 */
	public LMGFlow(){
	}
	public LMGFlow(LMGObserver lmgob) {
		lmgObserver=lmgob;
		// Only a call that still finds licOptions null registers this instance through
		// licenseOptions(this) and parses the default ODP string, and it parses only when that
		// string is non-empty.
		if(licOptions==null){
		licOptions=LicenseOptions.getInstance();
		licOptions.licenseOptions(this);
		// Parse the Default ODP Options if any
		if(GameSplashL.sConfigODPDefault.length() >0)
		{
			licOptions.bParseODP(GameSplashL.sConfigODPDefault);
		}
	}
	}
	 /**
	  * Full menu from licOptions.vGetMenu(0); element 0 is never displayed, and the click handlers
	  * index into this vector directly.
	  */
	 Vector<Object> vItems=null;
     ListView menuList=null;
     /**
      * Filled only in onCreate, so each relaunched menu starts with fresh lists.
      */
     ArrayList<MenuObject> optionItems=new ArrayList<MenuObject>();
     ArrayList<MenuObject> recommendItems=new ArrayList<MenuObject>();
     
    @Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		  this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  // getAction() must be non-null here, or toString throws before any layout is built;
		  // every intent this class builds for itself sets an action.
		  String action = getIntent().getAction().toString();
		  if(!(action.equals("SHOW_ALRT"))){
			vItems=licOptions.vGetMenu(0);
			// The loop reads from element 1: with five elements it visits indexes 1 to 4. Type 1
			// items go to the list, type 2 items go to the grid, and other types are dropped.
			for(int i=0;i<vItems.size()-1;i++){
				MenuObject item=(MenuObject)vItems.elementAt(i+1);
				if(item.iType==1)
					optionItems.add(item);
				else if(item.iType==2)
					recommendItems.add(item);
			}
			MenuObject[] options = new MenuObject[optionItems.size()];
			MenuObject[] recommends = new MenuObject[recommendItems.size()];
			optionItems.toArray(options);
			recommendItems.toArray(recommends);
			// Closes the Loading or options-fetch dialog left by vStartFlow or onClick now that
			// the menu is ready.
			if(progressDlg!=null)
			{
				progressDlg.dismiss();
				progressDlg=null;
			}
			 ImageView img=null;
			 InputStream in;
			 Bitmap bitmap ;
			 // Any asset failure is ignored; if the header fails to load, img stays null.
			 try{
				 in = getAssets().open("lmheader.png");
				 bitmap = getImage(in);
				 in.close();
				 img=new ImageView(this);
				 img.setImageBitmap(bitmap);
				 in=getAssets().open("background.png");
				 new BitmapDrawable(in);
				 in.close();
			 } catch(Exception ex){}
			 LinearLayout totalMenu=new LinearLayout(this);
			 LinearLayout.LayoutParams menuParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT,1);
			 totalMenu.setOrientation(LinearLayout.VERTICAL);
			 totalMenu.setLayoutParams(menuParams);
			TextView optionsTxt=new TextView(this);
			optionsTxt.setText("OPTIONS");
			optionsTxt.setTextSize(18);
			optionsTxt.setTextColor(Color.WHITE);
			optionsTxt.setBackgroundColor(Color.GRAY);
			optionsTxt.setGravity(Gravity.CENTER_HORIZONTAL);
		    menuList = new ListView(this);
		    LMArrayAdapter menuAdapter=new LMArrayAdapter(this,options);
			menuList.setAdapter(menuAdapter);
			LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT,1);
			menuList.setLayoutParams(listParams);
			menuList.setOnScrollListener(this);
			getWindowManager().getDefaultDisplay().getWidth();
			
			LMArrayAdapter odpAdapter=new LMArrayAdapter(this,recommends);
			LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT,1);
			GridView gridView=new GridView(this);
			gridView.setPadding(2, 2, 2, 2);
			gridView.setVerticalSpacing(2);
			gridView.setHorizontalSpacing(2);
			// -1 is GridView.AUTO_FIT, so the column count follows the available width.
			gridView.setNumColumns(-1);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridView.setGravity(Gravity.CENTER);
			
			
			gridView.setAdapter(odpAdapter);
			gridView.setLayoutParams(gridParams);
			TextView weRecomTxt=new TextView(this);
			weRecomTxt.setText("WE RECOMMEND");
			weRecomTxt.setTextSize(18);
			weRecomTxt.setTextColor(Color.WHITE);
			weRecomTxt.setBackgroundColor(Color.GRAY);
			weRecomTxt.setGravity(Gravity.CENTER_HORIZONTAL);
			totalMenu.addView(img);
			totalMenu.addView(optionsTxt);
			totalMenu.addView(menuList);
			// Without the recommend section the grid is built but never added, so only list taps
			// can arrive.
			if(GameSplashL.showRecommendSection)
				{
				totalMenu.addView(weRecomTxt);
				totalMenu.addView(gridView);
				}
			// These ids let onItemClick tell list taps (1) from grid taps (2).
			menuList.setId(1);
			menuList.setOnItemClickListener(this);
			gridView.setId(2);
			gridView.setOnItemClickListener(this);
			setContentView(totalMenu);
		    }
		    else {
		    	AlertDialog.Builder alert=new AlertDialog.Builder(this);
				alert.setPositiveButton("OK", this);
				// SHOW_ALRT launches carry their text in the MSG extra, as set by
				// displayStatusDialog.
				String msg = getIntent().getExtras().getString("MSG");
				alert.setMessage(msg);
				System.out.println("msg:"+msg);
				// Not cancelable, so only the OK button, handled in onClick, closes it.
				alert.setCancelable(false); 
		        alert.setOnCancelListener(this);
				alert.show();	
		    	
		    }
	}
    
    /**
     * Decodes the whole stream into a bitmap through BitmapDrawable; the caller closes the stream
     * afterwards.
     */
    public Bitmap getImage(InputStream in)
    {
    	Bitmap  bitmap=null;
		BitmapDrawable bmd = new BitmapDrawable(in);
        bitmap = bmd.getBitmap();
        return bitmap;
    	
    }
	@Override
	public void vLMLicReset() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if(ProcessAlert.showPrgsAlrt!=null)
		{
			ProcessAlert.showPrgsAlrt.dismiss();
			ProcessAlert.showPrgsAlrt=null;
			if(ProcessAlert.thisActivity!=null)
			{
				ProcessAlert.thisActivity.finish();
				ProcessAlert.thisActivity=null;
			}
			
		}
		
		finish();
		if(!timeOver)
		{
		if (licOptions.getLicenseValidity()) {
			String sOpt = licOptions.sGetStoredOptions();
			finish();
			
			if (sOpt.length() > 5) {
				licOptions.bActivateMenuOptions(GameSplashL.CFG_STRING);
					startActivity();
			} 
			else
			{
				licOptions.bActivateMenuOptions(GameSplashL.CFG_STRING);
			}
		}
		}else
		{
			timeOver=false;
		}

	}
	/**
	 * Shared 90-second timeout for the SMS path; startActivity and vLMLicReset cancel it and set
	 * it to null.
	 */
	static Timer timer;
	/**
	 * Set once that timeout has fired and reopened the menu; the next vLMLicReset consumes it by
	 * resetting it.
	 */
	static boolean timeOver = false;
	/**
	 * Model 1 uses stored options longer than five characters and reopens the menu; with shorter
	 * stored options it activates the default config without reopening. If the license is invalid,
	 * it asks for a connection instead. Model 2 always uses the default config and reopens the
	 * menu. Any other model leaves only the Loading dialog showing.
	 */
	public void vStartFlow() {
		showProcessDailog("Loading...");
		switch (GameSplashL.iLmModel) {
		case 1:
			try {
				if (licOptions.getLicenseValidity()) {
					String sOpt = licOptions.sGetStoredOptions();
					// An empty or five-character stored string counts as having no stored options.
					if (sOpt.length() > 5) {
						licOptions.bActivateMenuOptions(sOpt);
						
						startActivity();
					} else{
						licOptions.bActivateMenuOptions(GameSplashL.CFG_STRING);
						
					}

				} else {
					vShowAlertBlocked("To use all features of this game, please allow an internet connection. Enjoy!");
				}

			} catch (Exception ex) {
				System.out.println("ERROR In LMG FLOW:" + ex.getMessage());
			}
			break;
		case 2:
			licOptions.bActivateMenuOptions(GameSplashL.CFG_STRING);
			startActivity();
			break;
		default:
			break;

		}

	}

	/**
	 * Back is neither handled nor passed to Activity.onKeyDown, so the default back handling is
	 * skipped; other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
		return false;
		}else
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * OK starts the online options fetch and CANCEL goes straight to the default-config fallback,
	 * both in onClick; the dialog is built on the context from LMGContext, not on this activity.
	 */
	private void vShowAlertBlocked(String sMessage) {
		
		if(progressDlg!=null)
		{
			progressDlg.dismiss();
			progressDlg=null;
		}
		LMGContextImpl ctx = (LMGContextImpl) LMGContext.getInstance();
		Context context = ctx.getContext();
		AlertDialog.Builder alert=new AlertDialog.Builder(context);
		alert.setPositiveButton("OK", this);
		alert.setNegativeButton("CANCEL",this);
		alert.setMessage(sMessage);
		alert.setCancelable(false); 
        alert.setOnCancelListener(this);
		alert.show();
    }

	@Override
	public void onClick(DialogInterface dlgIntf, int id) {
		switch (id) {
		case DialogInterface.BUTTON_POSITIVE:
			if(showFlgtMdAlert)
			{
				showFlgtMdAlert=false;
				finish();
			}else
			{
			showProcessDailog("Getting Game options online..");
			new Thread(){
				public void run(){
			    boolean status = licOptions.bGetOnlineOptions();
			    
			    System.out.println("MSISDN: "+LicenseOptions.GLO_MSISDN+" Opt:MSISDN: "+LicenseOptions.GLO_OPTIONS_MSISDN);
			    // Success needs both a true status and a non-empty GLO_MSISDN; if either is
			    // missing, the fallback runs.
			    if (status && LicenseOptions.GLO_MSISDN!=null && LicenseOptions.GLO_MSISDN.length()>0) {

					startActivity();
				} else {
					progressDlg.dismiss();
					progressDlg=null;
					licOptions.bActivateMenuOptions(GameSplashL.CFG_STRING);
					if (GameSplashL.iLmModel != 1) {
						displayProcessDialog("Online Connection Failed. Trying through SMS. Please Wait..");
						vActivateTimer();
						// A true SMS result leaves reopening the menu to vLMLicReset or the timer;
						// a false result reopens it at once.
						status = licOptions.bActivateOptionsThroughSMS();
						if (!status) {
							System.out.println("MSISDN: "+LicenseOptions.GLO_MSISDN+" Opt:MSISDN: "+LicenseOptions.GLO_OPTIONS_MSISDN);
							startActivity();

						} 
					} else {
						
						startActivity();
					}
				}
				  
				}
			}.start();
			// Runs right after the worker starts, so this screen closes while the fetch continues
			// and the worker later opens a new menu instance.
			finish();
		}
	     	break;
		case DialogInterface.BUTTON_NEGATIVE:
			licOptions.bActivateMenuOptions(GameSplashL.CFG_STRING);
			if (GameSplashL.iLmModel != 1) {
				displayProcessDialog("Online Connection Failed. Trying through SMS. Please Wait..");
				vActivateTimer();
				boolean status = licOptions.bActivateOptionsThroughSMS();
				if (!status) {
					startActivity();
				
				} 
			} else {
				
				startActivity();
			}
			break;
		}
		dlgIntf.dismiss();
	}
	/**
	 * 90 * 1000 ms is 90 seconds. Unless startActivity or vLMLicReset cancels the timer first, it
	 * reopens the menu and sets timeOver so that a later vLMLicReset skips its own relaunch.
	 */
	private void vActivateTimer() {
		timer=new Timer();
		timer.schedule(new TimerTask() {			
			@Override
			public void run() {
				startActivity();
				timeOver=true;
			}
		}, 90 * 1000);
		
	}
	/**
	 * Stops the timeout, closes any ProcessAlert screen and this one, then starts a new instance
	 * of this class with action SHOW_LIST, which onCreate builds into a menu. It is called from
	 * worker and timer threads as well as from the UI thread.
	 */
	private void startActivity()
	{
	if(timer!= null)
	{
		timer.cancel();
		timer=null;
	}
	
	if(ProcessAlert.showPrgsAlrt!=null)
	{
		ProcessAlert.showPrgsAlrt.dismiss();
		ProcessAlert.showPrgsAlrt=null;
		if(ProcessAlert.thisActivity!=null)
		{
			ProcessAlert.thisActivity.finish();
			ProcessAlert.thisActivity=null;
		}
		
	}
	
	finish();
	 LMGContextImpl ctx = (LMGContextImpl) LMGContext.getInstance();
		Context context = ctx.getContext();
		Intent intent = new Intent(context, this.getClass());
		intent.setAction("SHOW_LIST");
		intent.putExtra("clearTaskOnLaunch", true);
		context.startActivity(intent);
	}
	/**
	 * Reuses the shared dialog if one exists and only changes its text, so consecutive steps show
	 * a single dialog.
	 */
	private void showProcessDailog(String msg)
	{
		LMGContextImpl ctx = (LMGContextImpl) LMGContext.getInstance();
		Context context = ctx.getContext();
		
		if(progressDlg==null)
			progressDlg=new ProgressDialog(context);
		progressDlg.setMessage(msg);
		progressDlg.setIndeterminate(true);
		progressDlg.setCancelable(false);
		progressDlg.show();
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		
	}
	
	/**
	 * iSelect indexes vItems and is one more than the list position. Actions match by prefix, and
	 * the airplane-mode branch is tested last, so STG, EXI and B actions never show the airplane
	 * message. For example, an LNK item in airplane mode fails both link branches and reaches it.
	 */
	private void vMenuClick(int iSelect) {
		try {
			boolean isFlightMd=isAirplaneModeOn(this);
			String sAction =((MenuObject)vItems.elementAt(iSelect)).sAction;
			String sText =((MenuObject) vItems.elementAt(iSelect)).sDisplayText;
			String lknUrl=((MenuObject) vItems.elementAt(iSelect)).sActionDetails;
			System.out.println("sAction::"+sAction+"sText:"+sText+"isFlightMd::"+isFlightMd);
			if (sAction.startsWith("STG")) {
				vMenuOpStartGame();
				finish();
			} else if (sAction.startsWith("LNK") && !isFlightMd && !lknUrl.startsWith("RECOMMEND")) {
				vMenuOpGoToURL(((MenuObject) vItems.elementAt(iSelect)).sActionDetails);
			} else if (sAction.startsWith("LNK") && !isFlightMd && lknUrl.startsWith("RECOMMEND")) {
				vSendMessageUI();
			}
			else if (sAction.startsWith("EXI")) {
				finish();
				lmgObserver.notify(GameSplashL.STATUS_END_GAME);
			} else if (sAction.startsWith("B")) {
				MenuObject mnuOb = (MenuObject) vItems.elementAt(iSelect);
				if (mnuOb.sAction.startsWith("BSM") && !isFlightMd) {
					showProcessDailog("Getting License through SMS. Please Wait");
				// A result of 0 returns before finish, so the menu stays open; any other result
				// falls through to finish below.
				if(licOptions.iBuyLicThroughSMSOn(String.valueOf(mnuOb.iID))==0)
				{
					return;
				}

			} else if (mnuOb.sAction.startsWith("BOD")) {
					// The id is copied into a final local so that the worker thread can use it.
					final String id=String.valueOf(mnuOb.iID);
					showProcessDailog("Activating Option. Please Wait");
					
					 new Thread(){
						 public void run(){
						 // Only a result of 1 counts as success and runs vLMLicReset; anything
						 // else shows the failure text through a SHOW_ALRT relaunch.
						 if(licOptions.iBuyLicThroughOD(id)==1)
							{
							vLMLicReset();
							}else
								{
								
								displayStatusDialog("PaymentFailed. Try Again later.");
								}
					    }
					       
					 }.start();
					
				}else if (mnuOb.sAction.startsWith("BON") && !isFlightMd) {
				showProcessDailog("Activating Option. Please Wait");
				  final String actionDetails=mnuOb.sActionDetails;
					 new Thread(){
						 public void run(){
						 if(licOptions.bDoActionOnline(actionDetails))
							{
							vLMLicReset();
							}else
								{
								displayStatusDialog("PaymentFailed. Try Again later.");
								}
					    }
					       
					 }.start();
				}
			// Closes the menu for every B action except the BSM early return, including BSM or BON
			// in airplane mode, which do nothing else.
			finish();
			} else if( isFlightMd ){
				displayStatusDialog("Device is in Airplane mode. Try using valid network.");
			finish();
			}
		} catch (Exception ex) {
			System.out.println("Error:" + ex.getMessage());
		}

	}
	/**
	 * Closes this screen and shows progress in a separate ProcessAlert activity; startActivity and
	 * vLMLicReset later close it through ProcessAlert's static fields.
	 */
	private Context displayProcessDialog(String msg) {
		finish();
		LMGContextImpl ctx = (LMGContextImpl) LMGContext.getInstance();
			Context context = ctx.getContext();
			Intent intent = new Intent(context, ProcessAlert.class);
			intent.setAction("SHOW_PROCESS_ALRT");
			intent.putExtra("MSG", msg);
			context.startActivity(intent);
			return context;
	}
	public boolean isAirplaneModeOn(Context context) {  
        // A missing setting reads as 0, meaning off; any non-zero value means airplane mode is on.
        return Settings.System.getInt(context.getContentResolver(),   
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;  
  
    }  
	
	public void vSendMessageUI(){
		LMGContextImpl ctx = (LMGContextImpl) LMGContext.getInstance();
		Context context = ctx.getContext();
		Intent intent = new Intent(context, MobileNumberUI.class);
		context.startActivity(intent);
	}
	private void vMenuOpGoToURL(String url) {
       
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+url));
			startActivity(browserIntent);
			
		} catch (Exception e) {
			
		} 

	}
	/**
	 * Shows msg by relaunching this class with SHOW_ALRT; showFlgtMdAlert makes that alert's OK
	 * only close it.
	 */
	private void displayStatusDialog( String msg)
	{
		showFlgtMdAlert=true;
		LMGContextImpl ctx = (LMGContextImpl) LMGContext.getInstance();
		
		Context context = ctx.getContext();
		Intent intent = new Intent(context,getClass());
		intent.setAction("SHOW_ALRT");
		intent.putExtra("MSG", msg);
		context.startActivity(intent);
		
	}
	/**
	 * checkLicense(true) runs before the observer is told to start; any exception shows the
	 * blocked alert, whose OK then tries the online options fetch.
	 */
	public void vMenuOpStartGame() {
		try {
			licOptions.checkLicense(true);
			lmgObserver.notify(GameSplashL.STATUS_START_GAME);

		} catch (Exception e) {

			vShowAlertBlocked("Error while starting game. Exiting.");
		}
	
	}

	

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos,
			long id) {
		// For the grid, position p maps to p + optionItems.size() + 2 in vItems. With 3 options, grid
		// item 0 maps to index 5. This holds only when every type-1 item comes before every type-2
		// item and one extra entry lies between them.
		if(adapterView.getId() ==1)
		vMenuClick((pos+1));
		else if(adapterView.getId()==2)
		{
			int i= optionItems.size();
			pos=pos+i+2;
			boolean isAirplaneMode=isAirplaneModeOn(this);
			String sAction =((MenuObject)vItems.elementAt(pos)).sAction;
			String sText =((MenuObject) vItems.elementAt(pos)).sDisplayText;
			String linkUrl=((MenuObject) vItems.elementAt(pos)).sActionDetails;
			System.out.println("sAction::"+sAction+"sText:"+sText);
			// Grid taps handle only plain links and ODP items; RECOMMEND links and other actions
			// do nothing here.
			if (sAction.startsWith("LNK") && !isAirplaneMode && !linkUrl.startsWith("RECOMMEND")) {
				vMenuOpGoToURL(((MenuObject) vItems.elementAt(pos)).sActionDetails);
			}
			else if (sAction.startsWith("ODP"))
			{
				// The menu closes before the download. On success, startActivity rebuilds the menu
				// from the updated options; on failure, the ProcessAlert is closed and a separate
				// alert activity shows the error.
				finish();
				
				displayProcessDialog("Downloading More. Please wait.");
				new Thread(){
				public void run(){
				boolean status=licOptions.bGetOnlineODP();
				if(!status)
				{
					if(ProcessAlert.showPrgsAlrt!=null)
					{
						ProcessAlert.showPrgsAlrt.dismiss();
						ProcessAlert.showPrgsAlrt=null;
					}
					displayAlertWithOk("Unable to download more content. Please try again");
				}else
				{
					startActivity();
				}
				    }
				
				}.start();
			}
		}
	}
	
	private void displayAlertWithOk(String msg){
		LMGContextImpl ctx = (LMGContextImpl) LMGContext.getInstance();
		Context context = ctx.getContext();
		Intent intent = new Intent(context, AlertDisplayActivity.class);
		intent.putExtra("MSG", msg);
		context.startActivity(intent);
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		if(menuList!=null)
			menuList.invalidate();
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(menuList!=null)
        	menuList.invalidate();		
	}
}
