package zalvetix;

import cz.evrirex.crc.Crc8;
import cz.lorlelix.Serial;

public class slipPkts {
 
private final byte[] rbuff;
private byte vcrc;
/**
 * vcrc starts at 0, not 0xff, until the first SLIP_END resets it. createSlip opens every frame
 * with SLIP_END, which does that reset on the receiving side.
 */
private int  lastPos = 0;
private int lastState = 0;
private int lastLenght = 0;

private static final byte SLIP_END=(byte)0xC0;
private static final byte SLIP_ESC=(byte)0xDB;
private static final byte SLIP_ESC_END=(byte)0xDC;
private static final byte SLIP_ESC_ESC=(byte)0xDD;

private static final int[] crctable = { 0, 145, 227, 114, 7, 150, 228, 117, 14,
	159, 237, 124, 9, 152, 234, 123, 28, 141, 255, 110, 27, 138, 248, 105, 18,
	131, 241, 96, 21, 132, 246, 103, 56, 169, 219, 74, 63, 174, 220, 77, 54, 167,
	213, 68, 49, 160, 210, 67, 36, 181, 199, 86, 35, 178, 192, 81, 42, 187, 201,
	88, 45, 188, 206, 95, 112, 225, 147, 2, 119, 230, 148, 5, 126, 239, 157, 12,
	121, 232, 154, 11, 108, 253, 143, 30, 107, 250, 136, 25, 98, 243, 129, 16,
	101, 244, 134, 23, 72, 217, 171, 58, 79, 222, 172, 61, 70, 215, 165, 52, 65,
	208, 162, 51, 84, 197, 183, 38, 83, 194, 176, 33, 90, 203, 185, 40, 93, 204,
	190, 47, 224, 113, 3, 146, 231, 118, 4, 149, 238, 127, 13, 156, 233, 120, 10,
	155, 252, 109, 31, 142, 251, 106, 24, 137, 242, 99, 17, 128, 245, 100, 22,
	135, 216, 73, 59, 170, 223, 78, 60, 173, 214, 71, 53, 164, 209, 64, 50, 163,
	196, 85, 39, 182, 195, 82, 32, 177, 202, 91, 41, 184, 205, 92, 46, 191, 144,
	1, 115, 226, 151, 6, 116, 229, 158, 15, 125, 236, 153, 8, 122, 235, 140, 29,
	111, 254, 139, 26, 104, 249, 130, 19, 97, 240, 133, 20, 102, 247, 168, 57,
	75, 218, 175, 62, 76, 221, 166, 55, 69, 212, 161, 48, 66, 211, 180, 37, 87,
	198, 179, 34, 80, 193, 186, 43, 89, 200, 189, 44, 94, 207 };

public slipPkts(){
	rbuff=new byte[300];
}

public static byte crc8(byte crc,byte bt) {
	return (byte)crctable[(crc^bt)&0xff];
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
	final int maxlen = 256;
	// Worst case is 2n+4 bytes: start, every byte escaped, an escaped CRC, and end. So data of up
	// to 126 bytes fits (2*126+4 = 256).
	byte[] da = new byte[maxlen];
	// The CRC runs over the unescaped payload only, seeded with 0xFF and inverted at the end.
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
	crc = (byte)~crc;
	// The CRC byte itself must be escaped, or a CRC equal to END would split the frame.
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
 * Feed received bytes one at a time. Returns 1 when a frame ends with a good CRC, -1 when the CRC
 * fails, and 0 otherwise; empty frames between two ENDs return 0.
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

/**
 * Copies from rbuff, which the next putByte call overwrites, so call this right after a return of
 * 1. The result ends with the CRC byte.
 */
public byte[] getLastPacket() {
	byte[] p=new byte[lastLenght];
	System.arraycopy(rbuff, 0, p, 0, lastLenght);
	return p;
}

}
