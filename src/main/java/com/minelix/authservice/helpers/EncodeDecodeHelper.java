/*
 * Converts TOTP secrets between base32 text and hexadecimal text by way of raw byte arrays. The
 * key string is stored at construction. convertToBase16 decodes it as base32 and re-encodes it as
 * uppercase hex; convertToBase32 decodes it as hex and encodes it as base32; invert runs the same
 * hex-to-base32 path on its argument. Both instance converters upper-case the stored field in
 * place before use. The base32 output carries no '=' padding.
 */
package com.minelix.authservice.helpers;

import java.math.BigInteger;

/**
 * This class will be used to encode/decode secrets
 */
public class EncodeDecodeHelper {

    /**
     * Base32 variables
     */
    private static final String base32Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    /**
     * Indexed by a character's code minus '0'; getByteArrayFromBase32 skips any character whose
     * entry is 0xFF.
     */
    private static final int[] base32Lookup = {0xFF, 0xFF, 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F, // '0', '1', '2', '3', '4', '5', '6', '7'
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, // '8', '9', ':', ';', '<', '=', '>', '?'
            0xFF, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, // '@', 'A', 'B', 'C', 'D', 'E', 'F', 'G'
            0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, // 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O'
            0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, // 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W'
            0x17, 0x18, 0x19, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, // 'X', 'Y', 'Z', '[', '\', ']', '^', '_'
            0xFF, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, // '`', 'a', 'b', 'c', 'd', 'e', 'f', 'g'
            0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, // 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o'
            0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, // 'p', 'q', 'r', 's', 't', 'u', 'v', 'w'
            0x17, 0x18, 0x19, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF // 'x', 'y', 'z', '{', '|', '}', '~', 'DEL'
    };
    /**
     * Digit for each nibble value 0 to 15, so hex output is always uppercase.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Holds base32 for convertToBase16 but hex for convertToBase32; each conversion overwrites it
     * with its uppercase form.
     */
    private String base32Key;
    /**
     * base32Key stays null here, so convertToBase16 and convertToBase32 throw NullPointerException
     * and only invert, which takes its input as an argument, can be used.
     */
    public EncodeDecodeHelper() {

    }

    /**
     * Initialize with base32 key string
     *
     * @param base32Key Input base32 key
     */
    public EncodeDecodeHelper(String base32Key) {
        this.base32Key = base32Key;
    }

    /**
     * Convert base 32 to base 16
     *
     * @return Base16 key
     */
    public String convertToBase16() {
        // Reassigns the field, so the key stays uppercase after the call.
        base32Key = base32Key.toUpperCase();
        byte[] bytes = getByteArrayFromBase32(base32Key);

        return getBase16FromByteArray(bytes);
    }

    /**
     * Convert base 16 to base 32
     *
     * @return Base32 key
     */
    public String convertToBase32() {
        base32Key = base32Key.toUpperCase();
        // Example: a key of "66" decodes to the single byte 0x66, which encodes to "MY".
        byte[] bytes = getByteArrayFromBase16(base32Key);

        return getBase32FromByteArray(bytes);
    }

    private String getBinaryFromBase32(String base16) {
        byte[] data = base16.getBytes();
        StringBuilder result = new StringBuilder();
        for (byte b : data) {
            int n = (int) b;
            StringBuilder binaryString = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                binaryString.append((n & 0x80) == 0 ? 0 : 1);
                n <<= 1;
            }

            result.append(binaryString);
            result.append(' ');
        }

        return result.toString();
    }

    /**
     * Emits one alphabet character per 5 bits, most significant first; digit is the bit offset
     * already used in the current byte. For {0x66}, the first step takes the top bits 01100 = 12,
     * giving 'M' and offset 5. The second step spans the byte end: it keeps the low bits 110 and
     * pads them with two zero bits, giving 11000 = 24 and 'Y'. Result "MY".
     */
    private static String getBase32FromByteArray(byte[] bytes) {
        // Only a starting capacity; the builder grows if it is short.
        StringBuilder builder = new StringBuilder((bytes.length + 7) * 8 / 5);

        int i = 0;
        int digit = 0;
        int currByte, nextByte;
        while (i < bytes.length) {
            currByte = bytes[i];
            // Java bytes are signed, and adding 256 maps them to 0-255 so the shifts below carry
            // no sign bits.
            if (currByte < 0) {
                currByte += 256;
            }

            // Past offset 3 fewer than 5 bits remain in this byte, so the character borrows its
            // low bits from the next byte.
            if (digit > 8 - 5) {
                if (i + 1 < bytes.length) {
                    nextByte = bytes[i + 1];
                    if (nextByte < 0) {
                        nextByte += 256;
                    }
                } else {
                    // Past the last byte the missing bits count as zeros, which pads the final
                    // character.
                    nextByte = 0;
                }

                currByte = (currByte & (0xFF >> digit));
                digit = ((digit + 5) % 8);
                currByte <<= digit;
                currByte |= (nextByte >> (8 - digit));
                i++;
            } else {
                currByte = (currByte >> (8 - (digit + 5))) & 0x1F;
                digit = (digit + 5) % 8;
                // Only an offset of 3 plus 5 lands exactly on the byte boundary; the byte is then
                // used up and i advances.
                if (digit == 0) {
                    i++;
                }
            }

            builder.append(base32Chars.charAt(currByte));
        }

        return builder.toString();
    }

    private String getBase32FromBase16(String base16) {
        StringBuilder output = new StringBuilder("");
        for (int i = 0; i < base16.length(); i += 2) {
            if (i + 2 <= base16.length()) {
                String str = base16.substring(i, i + 2);
                output.append((char) Integer.parseInt(str, 16));
            }
        }

        return output.toString();
    }

    private String getBase16FromBase32(String base32) {
        BigInteger bi = new BigInteger(1, base32.getBytes());

        return String.format("%040x", bi);
    }
    private String getBase16FromByteArray(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF removes sign extension, so byte -85 becomes 171 and prints as
            // "AB".
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * The input must have even length, because an odd length makes charAt(i + 1) throw
     * StringIndexOutOfBoundsException; Character.digit accepts either case, so "0a" and "0A" both
     * give 10.
     */
    private static byte[] getByteArrayFromBase16(String hex) {
        int l = hex.length();
        byte[] data = new byte[l / 2];
        for (int i = 0; i < l; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Packs 5 bits per recognised character into bytes, most significant first; bitIndex is the
     * position within the byte at arrayIndex. For "MY", byteCount is 1. 'M' (12) sets the byte to
     * 12<<3 = 0x60 with bitIndex 5. 'Y' (24) spans the boundary, bitIndex becomes 2 and the byte
     * ORs in 24>>>2 = 6, giving 0x66; the array is then full, so it returns.
     */
    private static byte[] getByteArrayFromBase32(String val) {
        // Rounds down, so trailing bits that don't fill a whole byte are dropped; empty input
        // gives an empty array.
        int byteCount = val.length() * 5 / 8;
        byte[] returnArray = new byte[byteCount];

        // Bit position inside the current output byte
        int bitIndex = 0;
        int arrayIndex = 0;

        for (int i = 0; i < val.length(); i++) {
            int cIndex = val.charAt(i) - '0';
            // Characters below '0' or beyond the table are skipped and consume no bits.
            if (cIndex < 0 || cIndex >= base32Lookup.length) {
                continue;
            }

            int cValue = base32Lookup[cIndex];
            if (cValue == 0xFF) {
                continue;
            }

            // At offset 3 or less, all 5 bits fit in the current byte.
            if (bitIndex <= 3) {
                bitIndex = (bitIndex + 5) % 8;
                if (bitIndex == 0) {
                    // Offset 3 plus 5 fills the low bits exactly, so the byte is complete;
                    // returning once the array is full keeps extra characters from writing past
                    // its end.
                    returnArray[arrayIndex] = (byte) (returnArray[arrayIndex] | cValue);
                    if (++arrayIndex >= byteCount) {
                        return returnArray;
                    }
                } else {
                    returnArray[arrayIndex] = (byte) (returnArray[arrayIndex] | (cValue << (8 - bitIndex)));
                }
            } else {
                // Above offset 3, the value's high bits finish this byte and its low bits start
                // the next one; the byte cast on the shifted value keeps only those low bits.
                bitIndex = (bitIndex + 5) % 8;
                returnArray[arrayIndex] |= cValue >>> bitIndex;
                if (++arrayIndex >= byteCount) {
                    return returnArray;
                }
                returnArray[arrayIndex] = (byte) (returnArray[arrayIndex] | (cValue << (8 - bitIndex)));
            }
        }

        return returnArray;
    }

    private String generateLeftPaddedBinaryString(String binary) {
        int i = binary.length() % 4;
        for (int j = 0; j < i; j++) {
            binary = "0" + binary;
        }

        return binary;
    }

    /**
     * Hex in, unpadded base32 out, e.g. "66" gives "MY"; base32Key is neither read nor changed.
     */
    public String invert(String base16) {
        return getBase32FromByteArray(getByteArrayFromBase16(base16));
    }

    /**
     * Maps one uppercase alphabet character to its 5-bit string; any other character, lowercase
     * included, gives an empty string.
     */
    private String convertBase32ToBinary(char base32) {
        switch (base32) {
            case 'A':
                return "00000";
            case 'B':
                return "00001";
            case 'C':
                return "00010";
            case 'D':
                return "00011";
            case 'E':
                return "00100";
            case 'F':
                return "00101";
            case 'G':
                return "00110";
            case 'H':
                return "00111";
            case 'I':
                return "01000";
            case 'J':
                return "01001";
            case 'K':
                return "01010";
            case 'L':
                return "01011";
            case 'M':
                return "01100";
            case 'N':
                return "01101";
            case 'O':
                return "01110";
            case 'P':
                return "01111";
            case 'Q':
                return "10000";
            case 'R':
                return "10001";
            case 'S':
                return "10010";
            case 'T':
                return "10011";
            case 'U':
                return "10100";
            case 'V':
                return "10101";
            case 'W':
                return "10110";
            case 'X':
                return "10111";
            case 'Y':
                return "11000";
            case 'Z':
                return "11001";
            case '2':
                return "11010";
            case '3':
                return "11011";
            case '4':
                return "11100";
            case '5':
                return "11101";
            case '6':
                return "11110";
            case '7':
                return "11111";
            default:
                return "";
        }
    }

    /**
     * Maps a 4-bit string to one uppercase hex digit; any other input gives null rather than an
     * empty string.
     */
    private String convertBinaryToBase16(String binary) {
        switch (binary) {
            case "0000":
                return "0";
            case "0001":
                return "1";
            case "0010":
                return "2";
            case "0011":
                return "3";
            case "0100":
                return "4";
            case "0101":
                return "5";
            case "0110":
                return "6";
            case "0111":
                return "7";
            case "1000":
                return "8";
            case "1001":
                return "9";
            case "1010":
                return "A";
            case "1011":
                return "B";
            case "1100":
                return "C";
            case "1101":
                return "D";
            case "1110":
                return "E";
            case "1111":
                return "F";
            default:
                return null;
        }
    }

    /**
     * Maps one uppercase hex digit to its 4-bit string; lowercase or other input gives an empty
     * string.
     */
    private String convert16ToBinary(String base32) {
        switch (base32) {
            case "0":
                return "0000";
            case "1":
                return "0001";
            case "2":
                return "0010";
            case "3":
                return "0011";
            case "4":
                return "0100";
            case "5":
                return "0101";
            case "6":
                return "0110";
            case "7":
                return "0111";
            case "8":
                return "1000";
            case "9":
                return "1001";
            case "A":
                return "1010";
            case "B":
                return "1011";
            case "C":
                return "1100";
            case "D":
                return "1101";
            case "E":
                return "1110";
            case "F":
                return "1111";
            default:
                return "";
        }
    }

    /**
     * Maps a 5-bit string to its base32Chars character, the reverse of convertBase32ToBinary;
     * other input gives an empty string.
     */
    private String convertBinaryToBase32(String binary) {
        switch (binary) {
            case "00000":
                return "A";
            case "00001":
                return "B";
            case "00010":
                return "C";
            case "00011":
                return "D";
            case "00100":
                return "E";
            case "00101":
                return "F";
            case "00110":
                return "G";
            case "00111":
                return "H";
            case "01000":
                return "I";
            case "01001":
                return "J";
            case "01010":
                return "K";
            case "01011":
                return "L";
            case "01100":
                return "M";
            case "01101":
                return "N";
            case "01110":
                return "O";
            case "01111":
                return "P";
            case "10000":
                return "Q";
            case "10001":
                return "R";
            case "10010":
                return "S";
            case "10011":
                return "T";
            case "10100":
                return "U";
            case "10101":
                return "V";
            case "10110":
                return "W";
            case "10111":
                return "X";
            case "11000":
                return "Y";
            case "11001":
                return "Z";
            case "11010":
                return "2";
            case "11011":
                return "3";
            case "11100":
                return "4";
            case "11101":
                return "5";
            case "11110":
                return "6";
            case "11111":
                return "7";
            default:
                return "";
        }
    }
}
