package gc.tanla;

public class Styles{
	public static int HEADER_COLOR = 0xffffff;    	//	Header Foreground COLOR
	public static int HEADER_BACK = 0xcccccc;		//	Header Background COLOR	
	public static int MENU_COLOR = 0x000000;   		//	Menu Text Foreground Color - Normal
	public static int MENU_COLOR_HI = 0xffffff;   	//  Menu Text Foreground Color - Highlit
	public static int MENU_BACK = 0xffffff;			//  Menu Background Color - Normal
	public static int MENU_BACK_HI = 0x000000;		// 	Menu Background Color - Highlit
	public static int ODP_COLOR = 0x000000;			//	ODP Text Foreground Color - Normal
	public static int ODP_COLOR_HI = 0xffffff;    	//  ODP Text Foreground Color - Highlit
	public static int ODP_BACK = 0xffffff;       	// 	ODP Background Color - Normal
	public static int ODP_BACK_HI = 0x000000;     	//  ODP Background Color - Highlit

}
