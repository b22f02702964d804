/*
 * Wraps a native serial-port library through JNI: the constructor loads jxSerial, and the public
 * methods pass their arguments to private native functions. The main method lists the detected
 * ports, then opens each argument in turn at 115200 baud 8N1 with 1000 read and write timeouts,
 * and prints every read as hex bytes.
 */
package cz.evrirex;

//----------------------------------------------------------------------------------------
// class Serial

public class Serial 
{       
	String name;

	public Serial() throws Exception
	{       
		try
		{
			// A missing library is turned into a checked Exception, so main's catch can report
			// that the library could not be loaded.
			System.loadLibrary("jxSerial");		
		}
		catch (UnsatisfiedLinkError ule)
		{
			throw new Exception();		
		}
	}

	public boolean open(String aName)
	{       
		name =  aName;
		return commOpen(name);
	}

	public void close()
	{
		commClose();
	}

	public void setBaud(String aBaud, String aFormat)
	{
		commSetBaud(aBaud, aFormat);
	}

	public void setTimeout(int aRead, int aWrite)
	{
		commSetTimeout(aRead, aWrite);
	}

	public int read(byte[] aBuffer, int aLength)
	{
		return commRead(aBuffer, aLength);
	}

	public int write(byte[] aBuffer)
	{
		return commWrite(aBuffer, aBuffer.length);
	}

	public int write(byte[] aBuffer, int aLength)
	{
		return commWrite(aBuffer, aLength);
	}

	public int write(String aBuff)
	{
		int i;
		byte[]  tmp = new byte[aBuff.length()];

		for (i = 0; i < aBuff.length(); i++) tmp[i] = (byte)aBuff.charAt(i);

		return write(tmp);
	}

	public void setRTS(boolean aOn)
	{
		commRTS(aOn);
	}

	public void setDTR(boolean aOn)
	{
		commDTR(aOn);
	}

	public boolean getDCD()
	{
		return commDCD();
	}

	public boolean getRI()
	{
		return commRI();
	}

	// function prototypes =====================
	private native boolean  commOpen(String aName);
	private native void 	  commSetBaud(String aBaud, String aFormat);
	private native int commRead(byte[] aBuffer, int aLength);
	private native int commWrite(byte[] aBuffer, int aLength);
	private native int commClose();
	private native void commDTR(boolean aOn);
	private native void commRTS(boolean aOn);
	private native boolean commRI();
	private native boolean commDCD();
	private native int commSetTimeout(int aRead, int aWrite);
	/**
	 * Unlike the other natives this is public and needs no open port, which is why main calls it
	 * first.
	 */
	public native String[]  commEnumPorts();

	public static void main(String args[])
	{
		try 
		{
			Serial ser;
			byte[] buffer = new byte[20];
			ser = new Serial();
			
			System.out.println("Detected ports:\n----------------------------");
			
			for (String pname : ser.commEnumPorts())
				System.out.println(pname);

			System.out.println("---------------------------");
			for (String pname : args)
			{
				System.out.println("Open device: " + pname);				
				ser.open(pname);
			
				ser.setBaud("115200", "8N1");
				ser.setTimeout(1000, 1000 );
				
				int len = 0;

				// The loop has no exit, so only the first argument is ever opened.
				while(true)
				{
					len =ser.read(buffer, buffer.length);
					System.out.println("len:" + len);
					
					if (len > 0)
					{
						for (int pos = 0; pos < len; pos++)
							System.out.print(String.format("%02x ", buffer[pos] & 0xff));				
						System.out.println();	
					}					
				}				
				
			}				
		}
		catch (Exception ex)
		{
			System.out.println("Cannot load jxSerial library !!!");
			ex.printStackTrace(); 
		}
	}
}
