/*
 * Trial license record kept as a fixed-order binary record. serializeOut writes trialDays, the
 * current time as the last-used date, trialAttempts, attemptsMade, timeInSec and usedTime.
 * serializeIn reads them back in that order into the fields that isValid checks. The two methods
 * are tied only by this order, so a field added to one must go in the same place in the other. The
 * expiry is never stored and is recomputed on every load.
 */
package gc.tanla;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

public class LicenseObject extends LMObject{
	private int trialDays;
	private int trialAttempts;
	private int attemptsMade=0;
	/**
	 * The attempt limit that isValid checks; only serializeIn and setTotalAttemts set it, so an
	 * object built by a constructor alone fails isValid.
	 */
	private int availableAttempts;
	private long lastUsedDate;
	private long expDate;
	private int timeInSec;
	private int usedTime;
	private int appUsedTime;
	private int appAllowedTimeInSec;
	private int key;
	/**
	 * Public Constructor
	 */
	
	public LicenseObject(){
		
	}
	
	/**
	 * Here key is the String parameter, not the int field, and a null key is stored as the text
	 * "null".
	 */
	public LicenseObject(String key, int trialDays, int trialAtpts, int timeInSec,int appUsedTime) {
		super();
		this.trialDays = trialDays;
		this.trialAttempts = trialAtpts;
		
		this.timeInSec = timeInSec;
		this.usedTime= appUsedTime;
		setKey(""+key);
	}

	@Override
	public String getClassName() {		
		return "gc.tanla.LicenseObject";
	}
	public static String getStorename(){
		return "LicenseInfo";
	}

	@Override
	public void serializeIn(byte[] data) {

		ByteArrayInputStream bis = null;
		DataInputStream dis = null;

		try {
			bis = new ByteArrayInputStream(data);
			dis = new DataInputStream(bis);
			long currDate =  new Date().getTime();
			 // If the data is short or corrupt, reading stops at the failing field and the
			 // remaining fields keep their earlier values.
			 trialDays = dis.readInt();
			// The expiry is counted from the moment of loading: with trialDays 7 it is now +
			// 604,800,000 ms.
			expDate = currDate+((long)24*60*60*1000)* trialDays;
			 lastUsedDate = dis.readLong();
			 availableAttempts = dis.readInt();
			 // Copied back so that a later serializeOut writes the same attempt limit that was
			 // read.
			 trialAttempts = availableAttempts;
			 attemptsMade  = dis.readInt();
			timeInSec = dis.readInt();
			appAllowedTimeInSec = timeInSec;
			appUsedTime = dis.readInt();
			System.out.println("From DataBase::"+new Date(expDate)+ "lastUsedDate:"+new Date(lastUsedDate));
			System.out.println("From DataBase ::availableAttempts::"+availableAttempts+"attemptsMade:"+attemptsMade);
			System.out.println("From DataBase::trialAttempts::"+trialAttempts);
		} catch (Exception e) {
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception ex) {
				}
			}
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception ex) {
				}
			}
		}

	}

	@Override
	public byte[] serializeOut() {
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		try{
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			long currDate =  new Date().getTime(); 
			dos.writeInt(trialDays);
			// The last-used date is always the time of saving, not the lastUsedDate field.
			dos.writeLong(currDate);
			dos.writeInt(trialAttempts);
			dos.writeInt(attemptsMade);
			dos.writeInt(timeInSec);
			// usedTime is written here but read back into appUsedTime, so setUsedTime before
			// saving controls the used time that isValid sees after loading.
			dos.writeInt(usedTime);
		long licenseExpiry = currDate +((long)24*60*60*1000)* trialDays;
			System.out.println("Saving in DataBase:trialAttempts:"+trialAttempts+"attemptsMade:"+attemptsMade);
		System.out.println("licenseExpiry::"+new Date(licenseExpiry));
	
		return bos.toByteArray();
		
		}catch(Exception e){
			
		}finally{
			if(bos !=null){
		try{	
		bos.close();
			}catch(Exception e){
			}
			}
			if(dos!=null){
			try{	
				dos.close();
				}catch(Exception e){
				}
			
		}
		
		}
		// Reached only when writing fails, so callers get null instead of bytes.
		return null;
	}

	public boolean isValid(){
		boolean licenseValid = false;
		try{
			Date currDate = new Date();
			long currTime =  currDate.getTime();
			System.out.println("***CHECKING LICENSE VALIDITY****");
			System.out.println("lastUsedDate::"+new Date(lastUsedDate));
			System.out.println("currTime::"+new Date(currTime));
			System.out.println("attemptsMade::"+attemptsMade);
			System.out.println("availableAttempts::"+availableAttempts);
			// The last use must be strictly in the past, and attemptsMade must be less than
			// availableAttempts: with 3 available, 2 made passes and 3 made fails.
			if(lastUsedDate < currTime && attemptsMade <= availableAttempts-1 ){
				System.out.println("11111111");
				System.out.println("currTime::"+new Date(currTime));
				System.out.println("expDate::"+new Date(expDate));
				if(currTime < expDate){
					System.out.println("appAllowedTimeInSec::"+appAllowedTimeInSec);
					// A limit of 0 means there is no usage-time limit.
					if(appAllowedTimeInSec !=0){
						System.out.println("appUsedTime::"+appUsedTime);
						// The check is strict: with 600 seconds allowed, 599 used is valid and 600
						// used is not.
						if(appUsedTime < appAllowedTimeInSec){
							licenseValid = true;
						}else{
							licenseValid = false;
						}
					}else{
						licenseValid = true;
					}
					
				}else{
					licenseValid = false;					
				}
				
			}else{
				
				licenseValid = false;
			}
		}catch (Exception e) {
			
		}
		System.out.println("***licenseValid:****"+licenseValid);
		return licenseValid;
	}
	/**
	 * Returns usedTime, the value that serializeOut writes, not appUsedTime, which was loaded.
	 */
	public int getUsedTime() {
		return usedTime;
	}
	public void setUsedTime(int usedTime) {
		this.usedTime = usedTime;
	}

	public int getTimeInSec() {
		return timeInSec;
	}

	public void setTimeInSec(int timeInSec) {
		this.timeInSec = timeInSec;
	}
	public long getLastUsedDate() {
		return lastUsedDate;
	}

	public void setLastUsedDate(long lastUsedDate) {
		this.lastUsedDate = lastUsedDate;
	}
	public int getAttemptsMade() {
		return attemptsMade;
	}

	public int getTotalAttempts() {
		return availableAttempts;
	}
	public void setTotalAttemts(int totalAttempts) {
		this.availableAttempts = totalAttempts;
	}

	public void setAttemptsMade(int attemptsMade) {
		this.attemptsMade = attemptsMade;
	}

}
