package gc.tanla;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The base class for all the management objects.
 */
public abstract class LMObject {
    /** Key - identifier of the object */
    protected String m_strKey;

    /**
     * Simple Constructor
     */
    public LMObject() {
        
    }

    /**
     * Constructor
     * 
     * @param strKey the key to set.
     */
    public LMObject(String strKey) {
        setKey(strKey);
    }

    
    /**
     * Sets the key value of the object.
     * 
     * @param strKey the key to set.
     */
    public void setKey(String strKey) {
        m_strKey = strKey;
    }

    /**
     * Return the key value of the object.
     * 
     * @return m_strKey of the object.
     */
    public String getKey() {
        return m_strKey;
    }

    public abstract String getClassName();

    public abstract void serializeIn(byte[] byData);

    public abstract byte[] serializeOut();

    /**
     * Convenience method to write String to the stream.
     * 
     * @param strInput input string
     * 
     * @throws IOException if IO Error
     */
    protected void writeString(DataOutputStream oOutput, String strInput)
        throws IOException {

        byte[] oBytes = strInput.getBytes();
        oOutput.writeInt(oBytes.length);
        oOutput.write(oBytes);
    }

    /**
     * Convenience method to read string from the data stream.
     * 
     * @throws IOException if IO Error
     * 
     * @return String the string that was serialized in.
     */
    protected String readString(DataInputStream oInput) throws IOException {
        int iLength = oInput.readInt();
        byte[] oBytes = new byte[iLength];
        oInput.readFully(oBytes);

        String strRet = new String(oBytes);

        return strRet;
    }
}
