/*
 * Decodes one M-Bus data record from a byte buffer, starting at a given offset. It reads the DIF
 * and its extension bytes, then the VIF chain, then the data bytes. A cursor `ptr` advances
 * through the buffer at each step, so the steps must run in that order. The data is decoded as a
 * little-endian signed integer or as BCD into `value`. That number is then scaled and labelled
 * from the first VIF byte, and `length()` reports how many buffer bytes the record used.
 */
package cz.evrirex.mbus;

import cz.evrirex.utils.Dump;

import java.util.Arrays;

public class MbusVar {
	public byte[] dif;
	public byte[] vif;
	public byte[] data;
	/**
	 * Start of this record in the buffer; it stays fixed while `ptr` advances past each part that
	 * is read.
	 */
	public int offs;
	public int ptr;
	/**
	 * Decoded data after scaling by the VIF exponent; 0.0 when no decoding or scaling applies.
	 */
	public double value;
	public String description;
	public String dim;

	private boolean difOnly;
	private boolean stop;

	public int dataField;
	public int functionField;
	/**
	 * Built from the DIF storage bit (bit 0) plus four bits from each DIFE; `tariff` and `unit`
	 * take two bits and one bit from each DIFE.
	 */
	public int storage;
	public int tariff;
	public int unit;

	private static final double tensMinus0[] = { 1e0, 1e1, 1e2, 1e3, 1e4, 1e5,
			1e6, 1e7 };

	/**
	 * Entry i holds 10^(i-3), so a VIF exponent of 3 gives a factor of 1; the other two tables are
	 * offset by 0 and 6 in the same way.
	 */
	private static final double tensMinus3[] = { 1e-3, 1e-2, 1e-1, 1e0, 1e1,
			1e2, 1e3, 1e4 };

	private static final double tensMinus6[] = { 1e-6, 1e-5, 1e-4, 1e-3, 1e-2,
			1e-1, 1e0, 1e1 };

	private final String timeCoding[] = { "seconds", "minutes", "hours", "days" };

	/**
	 * 
	 * @param data
	 *            buffer
	 * @param offs
	 *            index in buffer where the variable is expected
	 * @throws Exception
	 *             if invalid variable
	 */
	public MbusVar(byte[] data, int offs) throws Exception {
		ptr = offs;
		this.offs = offs;
		value = 0.0;
		dim = "";
		difOnly = false;
		stop = false;

		isolateDif(data);
		// A stop DIF ends the record early. If it also captured trailing bytes, the record extends
		// to the end of the buffer, so `length()` covers them.
		if (stop) {
			if (this.data != null)
				ptr = data.length;
			return;
		}

		// Data is decoded before `processVif` runs, because the VIF only multiplies a value that
		// is already in `value`.
		if (!difOnly) {
			isolateVif(data);
			isolateData(data);
			processVif();
		}
	}

	public int length() {
		return (ptr - offs);
	}

	private void dif(byte[] buffer) {
		byte b = buffer[ptr];
		dataField = b & 0x0f;
		// A data-field nibble of 0x0f marks a special DIF; its upper nibble chooses between
		// manufacturer data, a DIF-only record, or a reserved code.
		if (dataField == 0x0f) {
			switch ((b >> 4) & 0x0f) {
			case 0:
			case 1:
				difOnly = true;
				stop = true; // ignore rest of data, not defined (Non-
								// compatible Manufacturer Specific data)
				// the bytes after this DIF up to the end of the buffer; the
				// constructor then moves ptr to the end
				data = Arrays.copyOfRange(buffer, ptr + 1, buffer.length);
				break;
			case 2:
				difOnly = true;
				break;
			default:
				stop = true; // ignore rest of data, reserved
				break;
			}
		} else {
			functionField = (b >> 4) & 0x03;
			storage = (b >> 6) & 0x01;
		}
	}

	private void dife(byte b, int index) {
		// The first DIFE (index 0) puts its nibble above the DIF's storage bit; for example, a
		// nibble of 3 adds 3<<1 = 6, and the next DIFE shifts by 5.
		storage += (b & 0x0f) << (index * 4 + 1);
		tariff += ((b >> 4) & 0x03) << (index * 2);
		unit += ((b >> 6) & 0x01) << index;
	}

	public final void isolateDif(byte[] data) {
		int start = ptr;

		dif(data);
		// Each byte with bit 7 set is followed by another DIFE; for example, 0x84 0x10 gives a
		// two-byte `dif`, because 0x10 has bit 7 clear.
		if ((data[ptr] & 0x80) != 0) {
			int index = 0;
			do {
				ptr++;
				dife(data[ptr], index++);
			} while ((data[ptr] & 0x80) != 0);
		}
		// The loop leaves `ptr` on the last DIF/DIFE byte, so this step moves it to the first VIF
		// byte.
		ptr++;

		dif = new byte[ptr - start];
		System.arraycopy(data, start, dif, 0, ptr - start);
	}

	public final void isolateVif(byte[] data) {
		int start = ptr;

		// The VIF chain is handled like the DIF chain, but only `vif[0]` is used later for
		// scaling.
		while ((data[ptr] & 0x80) != 0) {
			ptr++;
		}
		ptr++;

		vif = new byte[ptr - start];
		System.arraycopy(data, start, vif, 0, ptr - start);
	}

	private int primaryVif(Byte bt) throws Exception {
		// Bits 2 to 6 choose the quantity and bits 0 to 2 the exponent; for example, 0x13 falls in
		// the 0x10 group and scales by tensMinus6[3] = 1e-3.
		switch (bt & 0x7c) {
		case 0x00:
		case 0x04: // Energy
			description = "Energy";
			dim = "";
			value *= tensMinus3[bt & 0x07];
			break;
		case 0x08:
		case 0x0c: // Energy
			description = "Energy";
			dim = "";
			value *= tensMinus0[bt & 0x07];
			break;
		case 0x10:
		case 0x14: // Volume
			description = "Volume";
			dim = "";
			value *= tensMinus6[bt & 0x07];
			break;
		case 0x18:
		case 0x1c: // Mass
			description = "Mass";
			dim = "";
			value *= tensMinus3[bt & 0x07];
			break;
		// Time quantities are not scaled; their two low bits only pick the unit name.
		case 0x20: // On Time
			description = "On Time";
			dim = "" + timeCoding[bt & 0x03];
			break;
		case 0x24: // Operating Time
			description = "Operating Time";
			dim = "" + timeCoding[bt & 0x03];
			break;
		case 0x28:
		case 0x2c: // Power
			description = "Power";
			dim = "";
			value *= tensMinus3[bt & 0x07];
			break;
		case 0x30:
		case 0x34: // Power
			description = "Power";
			dim = "";
			value *= tensMinus0[bt & 0x07];
			break;
		case 0x38:
		case 0x3c: // Volume Flow
			description = "Volume Flow";
			dim = "";
			value *= tensMinus6[bt & 0x07];
			break;
		case 0x50:
		case 0x54: // Mass Flow
			description = "Mass Flow";
			dim = "";
			value *= tensMinus3[bt & 0x07];
			break;
		case 0x58: // Flow Temperature
			description = "Flow Temperature";
			dim = "";
			// For temperatures, only two exponent bits are used, so the factor ranges from 1e-3 to
			// 1e0.
			value *= tensMinus3[bt & 0x03];
			break;
		case 0x5c: // Return Temperature
			description = "Return Temperature";
			dim = "";
			value *= tensMinus3[bt & 0x03];
			break;
		case 0x60: // Temperature Difference
			description = "Temperature Difference";
			dim = "";
			value *= tensMinus3[bt & 0x03];
			break;
		case 0x64: // External Temperature
			description = "External Temperature";
			dim = "";
			value *= tensMinus3[bt & 0x03];
			break;
		case 0x68: // Pressure
			description = "Pressure";
			dim = "bar";
			value *= tensMinus3[bt & 0x03];
			break;
		default:
			break;
		}
		return 0;
	}

	private void processVif() throws Exception {
		primaryVif(vif[0]);
	}

	private void getVariableData(byte[] data) throws Exception {
		int lvar;
		lvar = data[ptr] & 0xff;

		// the copied data keeps the leading LVAR byte
		if (lvar < 0xc0) {
			this.data = new byte[lvar + 1];
			System.arraycopy(data, ptr, this.data, 0, lvar + 1);
			ptr += (lvar + 1);
		} else if (lvar >= 0xc0 && lvar <= 0xc9) {
			int len = lvar - 0xc0;
			this.data = new byte[len + 1];
			System.arraycopy(data, ptr, this.data, 0, len + 1);
			ptr += (len + 1);
		} else if (lvar >= 0xd0 && lvar <= 0xd9) {
			int len = lvar - 0xd0;
			this.data = new byte[len + 1];
			System.arraycopy(data, ptr, this.data, 0, len + 1);
			ptr += (len + 1);
		} else if (lvar >= 0xe0 && lvar <= 0xef) {
			int len = lvar - 0xe0;
			this.data = new byte[len + 1];
			System.arraycopy(data, ptr, this.data, 0, len + 1);
			ptr += (len + 1);
		} else if (lvar == 0xf8) {
			int len = 4;
			this.data = new byte[len + 1];
			System.arraycopy(data, ptr, this.data, 0, len + 1);
			ptr += (len + 1);
		} else
			throw new Exception();
	}

	private void getData(byte[] data, int len) {
		this.data = new byte[len];
		System.arraycopy(data, ptr, this.data, 0, len);
		ptr += len;
	}

	private void decodeBcd() {
		value = 0.0;
		double mult = 1.0;
		int n;

		for (Byte bt : data) {
			// Each byte holds two decimal digits, and the lowest-order pair comes first; for
			// example, 0x34 0x12 gives 34 + 100*12 = 1234.
			n = (bt & 0x0f) + 10 * ((bt >> 4) & 0x0f);
			value += mult * n;
			mult *= 100.0;
		}
	}

	private void decodeInteger() {
		long n = 0;

		int shift = 0;
		for (Byte bt : data) {
			// Bytes are combined little-endian, with the first byte as the least significant.
			n += (long) (bt & 0xff) << shift;
			shift += 8;
		}
		// the integers are signed: the top bit of the last byte is the sign
		n = n << (64 - shift) >> (64 - shift);

		value = n;
	}

	public final void isolateData(byte[] data) throws Exception {
		// The DIF low nibble fixes how many data bytes are read; the 0x5 and 0x8 cases leave
		// `value` unchanged.
		switch (dif[0] & 0x0f) {
		case 0x0: // no data
			this.data = null;
			break;
		case 0x1: // 8 bit Integer
			getData(data, 1);
			decodeInteger();
			break;
		case 0x2: // 16 bit Integer
			getData(data, 2);
			decodeInteger();
			break;
		case 0x3: // 24 bit Integer
			getData(data, 3);
			decodeInteger();
			break;
		case 0x4: // 32 bit Integer
			getData(data, 4);
			decodeInteger();
			break;
		case 0x5: // 32 bit Real
			getData(data, 4);
			break;
		case 0x6: // 48 bit Integer
			getData(data, 6);
			decodeInteger();
			break;
		case 0x7: // 64 bit Integer
			getData(data, 8);
			decodeInteger();
			break;
		case 0x8: // Selection for Readout
			break;
		case 0x9: // 2 digit BCD
			getData(data, 1);
			decodeBcd();
			break;
		case 0xa: // 4 digit BCD
			getData(data, 2);
			decodeBcd();
			break;
		case 0xb: // 6 digit BCD
			getData(data, 3);
			decodeBcd();
			break;
		case 0xc: // 8 digit BCD
			getData(data, 4);
			decodeBcd();
			break;
		case 0xd: // Variable length
			getVariableData(data);
			break;
		case 0xe: // 12 digit BCD
			getData(data, 6);
			decodeBcd();
			break;
		case 0xf: // Unsupported
			throw new Exception();
		default:
			break;
		}
	}

	@Override
	public String toString() {
		// Prints `dif`, `vif` and `data` as hex dumps, then `value`; a null `vif` or `data` is
		// dumped with length 0.
		return (Dump.hexDump(dif, dif.length)
				+ Dump.hexDump(vif, vif == null ? 0 : vif.length) + "DATA:\n"
				+ Dump.hexDump(data, data == null ? 0 : data.length) + "Value: "
				+ Double.toString(value));
	}
}
