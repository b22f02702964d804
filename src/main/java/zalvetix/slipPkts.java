/*
 * Wraps byte payloads in SLIP frames with a trailing inverted CRC8 for serial output, and rebuilds
 * frames from received bytes fed in one at a time. Both send methods write the frame built by
 * createSlip. On the receive side, putByte runs a small state machine over rbuff, lastPos,
 * lastState and vcrc. getLastPacket copies out the latest frame that passed its check, so call it
 * after putByte returns 1 and before another frame completes.
 */
package zalvetix;

import cz.evrirex.crc.Crc8;
import cz.lorlelix.Serial;

public class slipPkts {
 
/**
 * Receive buffer; a frame whose unescaped bytes, CRC included, run past 300 is dropped.
 */
private final byte[] rbuff;
private byte vcrc;
private int  lastPos = 0;
/**
 * 0 between ordinary bytes, 1 right after an escape byte.
 */
private int lastState = 0;
/**
 * Length of the last frame that passed the CRC check, including its trailing CRC byte;
 * getLastPacket copies exactly this many bytes.
 */
private int lastLenght = 0;

private static final byte SLIP_END=(byte)0xC0;
private static final byte SLIP_ESC=(byte)0xDB;
private static final byte SLIP_ESC_END=(byte)0xDC;
private static final byte SLIP_ESC_ESC=(byte)0xDD;

public slipPkts(){
	rbuff=new byte[300];
}

public static byte crc8(byte crc,byte bt) {
	return (byte)Crc8.crc8((char)crc, (char)bt);
}
public static void printHex(String text, byte[] data) {
	if (text != null && !text.isEmpty()) {
		System.out.print(String.format("%s : ", text));
	}
	if (data != null && data.length > 0) {
		for (byte b : data) {
			System.out.print(String.format("%02x ", b));
		}
	}
	System.out.println();
}
private static byte[] createSlip(byte[] data) {
	// An n-byte payload becomes between n+3 and 2n+4 bytes, which must fit in 256; e.g.
	// {0x01,0xC0} gives C0 01 DB DC, then the CRC byte (escaped if needed), then C0.
	final int maxlen = 256;
	byte[] da = new byte[maxlen];
	byte crc = (byte)Crc8.CRC8_INIT;
	int pos = 0;
	da[pos++] = SLIP_END;
	for (byte d : data) {
		crc = slipPkts.crc8(crc, d);
		switch (d) {
			case SLIP_END:
				da[pos++] = SLIP_ESC;
				da[pos++] = SLIP_ESC_END;
				break;
			case SLIP_ESC:
				da[pos++] = SLIP_ESC;
				da[pos++] = SLIP_ESC_ESC;
				break;
			default:
				da[pos++] = d;
				break;
		}
	}
	// The CRC covers the unescaped payload and is sent inverted, escaped like any data byte.
	crc = (byte)~crc;
	if (crc == SLIP_ESC) {
		da[pos++] = SLIP_ESC;
		da[pos++] = SLIP_ESC_ESC;
	} else if (crc == SLIP_END) {
		da[pos++] = SLIP_ESC;
		da[pos++] = SLIP_ESC_END;
	} else {
		da[pos++] = crc;
	}
	da[pos++] = SLIP_END;
	byte[] ds = new byte[pos];
	System.arraycopy(da, 0, ds, 0, pos);
	return ds;
}
public static int sendJSlip(Serial out,byte[] data) {
	final byte[] da=createSlip(data);
	out.write(da);
	return da.length;
}

public static int sendXSlip(cz.evrirex.Serial out,byte[] data) {
	final byte[] da=createSlip(data);
	out.write(da);
	return da.length;
}

/**
 * Returns 1 when an END closes a frame whose CRC checks, -1 when it does not, and 0 otherwise; an
 * END with nothing buffered, such as the leading END of each sent frame, also returns 0.
 */
public int putByte(byte b) {
	int ret=0;
	if(b==SLIP_ESC) {
		if(lastState==0) {//esc
			lastState=1;
		}else{ //esc error
			lastState=0;
			lastPos=0;
			vcrc=(byte)Crc8.CRC8_INIT;
		}
	}else{
		if(lastState==1) { //byte stuffing
			lastState=0;
			
			if(b==SLIP_ESC_ESC && lastPos<rbuff.length) {
				rbuff[lastPos++]=SLIP_ESC;
				vcrc=slipPkts.crc8(vcrc, SLIP_ESC);
			}else{
				if(b==SLIP_ESC_END && lastPos<rbuff.length) {
					rbuff[lastPos++]=SLIP_END;
					vcrc=slipPkts.crc8(vcrc, SLIP_END);
				}else{ //error
					lastState=0;
					lastPos=0;
					vcrc=(byte)Crc8.CRC8_INIT;
				}
			}
			
		}else{
			if(b==SLIP_END) { //frame separated
				if(lastPos>0) {
					// The received CRC byte is stored and hashed like payload, so the check runs
					// on the whole frame.
					if((byte)Crc8.CRC8_RESULT != vcrc) { // crc error
						ret=-1;
					}else{
						ret=1;
						lastLenght=lastPos;
					}
					
				}
				lastPos=0;
				lastState=0;
				vcrc=(byte)Crc8.CRC8_INIT;
			}else{
				if(lastPos<rbuff.length) { // data byte
					rbuff[lastPos++]=b;
					vcrc=slipPkts.crc8(vcrc, b);
				}else{
					lastState=0;
					lastPos=0;
					vcrc=(byte)Crc8.CRC8_INIT;
				}
			}
		}
	}

	return ret;
}

public byte[] getLastPacket() {
	byte[] p=new byte[lastLenght];
	System.arraycopy(rbuff, 0, p, 0, lastLenght);
	return p;
}

}
