package cz.evrirex.crc;

public class Crc8 {

	/** CRC8 initial value*/
	public final static char CRC8_INIT = 0xff;

	/** CRC8 result value*/
	public final static char CRC8_RESULT = 0xcf;

	private static final char[] crcTable = {
	};

	public static char crc8(char crc, char bt) {
		return (crcTable[(crc ^ bt) & 0xff]);
	}

	public static boolean checkCrc(byte[] b, int len) {
		char crc = CRC8_INIT;

		for (int i = 0; i < len; i++)
			crc = crc8(crc, (char) b[i]);

		return (crc == CRC8_RESULT);
	}

	/**
	 * add crc to the b[len]
	 */
	public static void addCrc(byte[] b, int len) {
		char crc = CRC8_INIT;
		int i = 0;

		for (i = 0; i < len; i++)
			crc = crc8(crc, (char) b[i]);

		b[i] = (byte) (~crc & 0xff);
	}

	public static byte calcCrc(byte[] b, int len) {
		char crc = CRC8_INIT;

		for (int i = 0; i < len; i++)
			crc = crc8(crc, (char) b[i]);

		return ((byte) (~crc & 0xff));
	}
}
