/*
 * Converts RF addresses between text, a packed int and four big-endian bytes. In the int, 0 means
 * broadcast, and bit 16 marks a group whose number sits in the low 16 bits. fromText throws on
 * empty text or on text that starts with anything other than 'b', 'g' or a digit.
 */
package cz.evrirex.waco;

public class RfAddress {

    public static int fromText(String text) throws Exception {
        int addr = -5; // Invalid address is represented by this number

        text = text.trim();
        if (text.length() == 0) {
            throw new Exception();
        }
        switch (text.charAt(0)) {
            case 'b': addr = 0; // Broadcast address
                break;

            case 'g': // Group
                text = text.substring(1).trim();
                // Example: "g 5" gives 5 | 0x10000 = 65541, which toText shows as "G: 5".
                // Long.decode also accepts a 0x or # hex prefix and a leading-0 octal.
                addr = (int) (Long.decode(text) & 0xFFFF) | 0x10000;
                break;

            default: if (text.charAt(0) >= '0' && text.charAt(0) <= '9') {
                    // The int cast keeps the low 32 bits of the decoded number.
                    addr = (int) (Long.decode(text) & 0xFFFFFFFF);
                } else {
                    throw new Exception();
                }
        }
        return addr;
    }

    public static String toText(int addr) {
        // A zero top byte selects the special forms by the third byte: 0 is broadcast, 1 is a
        // group, and anything else prints with a ?? prefix. So any value below 0x10000 prints as
        // Broadcast, and every other address prints as eight hex digits.
        if ((addr & 0xFF000000) == 0) {
            switch ((addr >> 16) & 0xFF) {
                case 0: return "Broadcast";
                case 1: return String.format("G: %d", addr & 0xFFFF);
                default: return String.format("?? %d", addr >> 16);
            }
        } else {
            return String.format("%08X", addr);
        }
    }

    public static int fromByte(byte[] addr, int offs) {
        // The first byte is left unmasked because shifting it to bit 24 puts its sign in the right
        // place. The other three bytes are masked to stop sign extension. Four bytes from offs
        // must exist.
        return  (addr[offs] << 24) |
                ((addr[offs + 1] & 0xFF) << 16) |
                ((addr[offs + 2] & 0xFF) << 8) |
                (addr[offs + 3] & 0xFF);
    }

    public static void toByte(int value, byte[] addr, int offs) {
        // Writes the most significant byte first, the inverse of fromByte.
        addr[offs++] = (byte) ((value >> 24) & 0xFF);
        addr[offs++] = (byte) ((value >> 16) & 0xFF);
        addr[offs++] = (byte) ((value >> 8) & 0xFF);
        addr[offs] = (byte) (value & 0xFF);
    }
}
