package gc.tanla;

import android.graphics.Bitmap;

/**
 * This class is used to represent a generic menu object
 */

public class MenuObject {


	/**
     * X Position of the menu element on the screen
     */
	public int iX = 10;

	/**
     * Y Position of the menu element on the screen
     */
	public int iY = 0;


	/**
     * Width of the menu element on the screen
     */
	public int iWidth = 0;

	/**
     * Height of the menu element on the screen
     */
	public int iHeight = 0;

	/**
     * Type of the menu element on the screen
     * '0' for String
     * '1' for Image
     */
	public int iType = 0;

	/**
     * Alignment of the menu element on the screen
     */
	public int iAlign = 1;
	
	/**
     * String to be displayed on the screen
     */
	public String sDisplayText = "";

	/**
     * Image to be displayed on the screen
     */
	public Bitmap imDisplayImage = null;

	/**
     * Action when the menu element on the screen is cliked
     */
	public String sAction = "";

	/**
     * Any additonal details that will help the Form process the action
     */
	public String sActionDetails = "";

	/**
     * Unique numeric identifier
     */
	public int iID = 0;

	/**
     * Alert message
     */
	public String sAlertMsg = "";

	/**
     * Price
     */
	public String sPrice = "";
	
	/**
	* Creates a new instance of MenuObject 
    */
	public MenuObject() {

	}

	/**
	* Creates a new instance of MenuObject 
    */
	public MenuObject(int iXPOS, int iYPOS, int iWIDTH, int iHEIGHT, int iTYPE) {
		iX = iXPOS;
		iY = iYPOS;
		iWidth = iWIDTH;
		iHeight = iHEIGHT;
		iType = iTYPE;
	}
	
	/**
	* Creates a new instance of MenuObject 
    */
	public MenuObject(int iXPOS, int iYPOS, int iWIDTH, int iHEIGHT, int iTYPE, String sTEXT) {
		iX = iXPOS;
		iY = iYPOS;
		iWidth = iWIDTH;
		iHeight = iHEIGHT;
		iType = iTYPE;
		sDisplayText = sTEXT;
	}
	
	/**
	* Creates a new instance of MenuObject 
    */
	public MenuObject(int iTYPE, Bitmap imIMAGE) {
		iType = iTYPE;
		imDisplayImage = imIMAGE;
	}

	/**
	* Creates a new instance of MenuObject 
    */
	public MenuObject(int iTYPE, String sTEXT) {
		iType = iTYPE;
		sDisplayText = sTEXT;
	}

	/**
	* Creates a new instance of MenuObject 
    */
	public MenuObject(int iTYPE, String sTEXT, String sACTION) {
		iType = iTYPE;
		sDisplayText = sTEXT;
		sAction = sACTION;
	}

	/**
	* Displays sDisplayText as the String representation of the Menu Object
    */
	public String toString() {
		return sDisplayText;
	}
}
