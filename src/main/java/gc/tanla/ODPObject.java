/*
 * Holds an id, text, link and an optional Bitmap. The constructors differ only in where the image
 * comes from: a ready Bitmap, a Base64 string, or a path. In the decoding constructors, any
 * failure leaves imImage null instead of throwing.
 */
package gc.tanla;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ODPObject {
	public String sID = "0";
	public Bitmap imImage = null;
	public String sText = "";
	public String sLink = "";
	public ODPObject(String sID, Bitmap imImage, String sText, String sLink) {
		this.sID = sID;
		this.imImage = imImage;
		this.sText = sText;
		this.sLink = sLink;
	}
	
	public ODPObject(String sID, String sImage, String sText, String sLink) {
		this.sID = sID;
		byte byData[] = null;
		try {
			// An empty string gives no image, and a null string throws inside the try, which also
			// leaves the image null.
			if (sImage.length() > 0) {
				byData = Base64.decode(sImage, Base64.DEFAULT);
				imImage = getImage(byData);
			}else {
				imImage = null;
			}
		}catch(Exception e) {
			imImage = null;
		}
		this.sText = sText;
		this.sLink = sLink;
	}

	public ODPObject(String sID, String sImage, String sText, String sLink, String sImageLink) {
		this.sID = sID;
		try {
			if (sImageLink.length() > 0) {
				// Any path ending in ".png" loads the bundled asset "more.png" through the context
				// from LMGContext, whatever the rest of the path is. Other paths are decoded from
				// the file system.
				if(sImageLink.endsWith(".png")){
					LMGContextImpl lmgCntx = (LMGContextImpl)LMGContext.getInstance();
					Context context= lmgCntx.getContext();
					InputStream in = context.getAssets().open("more.png"); 
					BitmapDrawable drawable = new BitmapDrawable(in);  
					in.close();
					imImage = drawable.getBitmap();
				}else{
					imImage = BitmapFactory.decodeFile(sImageLink);
				}
			}else {
				imImage = null;
			}
		}catch(Exception e) {
			imImage = null;
		}
		this.sText = sText;
		this.sLink = sLink;
	}

	public Bitmap getImage(byte[] bArr) {
		ByteArrayInputStream bais=new ByteArrayInputStream(bArr);  
		BitmapDrawable bmd=new BitmapDrawable(bais); 
		Bitmap image=bmd.getBitmap();
		return image;
	}
}
