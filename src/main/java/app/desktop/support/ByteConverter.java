package app.desktop.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class supplying several methods to process data
 */
public class ByteConverter {
    public static final String UTF8_CHARSET_NAME = "UTF-8";
    public static final String US_ASCII_CHARSET_NAME = "US-ASCII";

    public static final int NOT_FOUND = -1;
    public static final int ZERO = 0;
    public static final int ONE = 1;

    // Nibble to hex lookup table
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF"
        .toCharArray();

    /**
     * Get a hex value from a byte array.
     *
     * @param data byte array to be processed.
     *
     * @return hexadecimal string (e.g. 518C47B1)
     */
    public static String bin2hex(@NotNull final byte[] data) {
        return String.format("%0" + (data.length * 2) + "X",
            new BigInteger(1, data));
    }

    /**
     * Converts a byte array to an Hexadecimal String
     *
     * @param bytes byte[] to convert to String
     *
     * @return a Hex String (e.g. [A0, B0] -> returns A0B0)
     */
    @Contract(value = "_ -> new", pure = false)
    @NotNull
    public static String bytesToHex(@NotNull final byte[] bytes) {
        char[] hexChars = new char[bytes
            .length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Converts a byte array to a decimal String
     *
     * @param bytes byte[] to convert to decimal String
     *
     * @return a decimal String
     */
    @Contract(value = "_ -> new", pure = false)
    @NotNull
    public static String bytesToDec(@NotNull final byte[] bytes) {
        BigInteger bigInteger = new BigInteger(1, bytes);
        return bigInteger.toString();
    }

    @NotNull
    public static String byteToHex(final byte mByte) {
        final byte[] array = {mByte};
        return bytesToHex(array);
    }

    /**
     * Converts a Bytes Object Array to a primitive Byte Array
     *
     * @param bytesObject byte[] to convert to primitive bytes array
     *
     * @return a primitive byte array
     */
    @Contract(pure = true)
    public static byte[] toPrimitiveBytes(@NotNull final Byte[] bytesObject)
    {
        byte[] bytes = new byte[bytesObject.length];

        for (int i = 0; i < bytesObject.length; i++) {
            bytes[i] = bytesObject[i];
        }

        return bytes;
    }

    /**
     * Converts a primitive Byte Array to a Bytes Object Array
     *
     * @param mBytes byte[] to convert to bytes object array
     *
     * @return a bytes object array
     */
    @Contract(pure = true)
    public static Byte[] toByteObjects(@NotNull final byte[] mBytes) {
        Byte[] bytes = new Byte[mBytes.length];

        for (int i = 0; i < mBytes.length; i++) {
            bytes[i] = mBytes[i];
        }

        return bytes;
    }

    /**
     * Converts an Hexadecimal String to an Byte Array
     * @param str String to convert to Byte Array
     * @return a Byte Array
     */
    @Contract(value = "null -> null", pure = false)
    public static byte[] hexToBytes(String str) {
        if (str == null)
            return null;
        if(str.length() < 2)
            return null;

        int len = str.length() / 2;
        byte[] buffer = new byte[len];

        for (int i = 0; i < len; i++) {
            buffer[i] = (byte) Integer.parseInt(
                str.substring(i * 2, i * 2 + 2), 16);
        }
        return buffer;
    }

    /**
     * Reads bytes from and input stream to a byte array ; You can specify a limit of
     * bytes to read.
     *
     * @param inputStream The InputStream of the data (e.g. a file).
     * @param length      The maximum length to read.
     *
     * @return The byte[] array with the first length bytes of data from the stream,
     *         shorter when the stream ends before.
     */
    @Nullable
    public static byte[] readBytes(final InputStream inputStream,
                                   final int length) {
        try {
            if (inputStream == null || length <= 0) {
                return null;
            }

            return inputStream.readNBytes(length);
        } catch (Exception e) {
            ErrorLog.logException(e);
        }

        return null;
    }

    /**
     * Reads two bytes from a byte array at a given position ; Please note that this
     * method does not do any check on the given postion, you have to take care of it.
     *
     * @param data   Data byte array to read from.
     * @param offset Position starting from which we will read from
     *
     * @return The value of the two bytes in a single short (e.g. 0x01,0x0A => 0x010A )
     */
    @Contract(pure = true)
    public static short readShort(@NotNull final byte[] data,
                                  final int offset) {
        return (short) ((data[offset] << 8) | (data[offset + 1] & 0xff));
    }

    /**
     * Returns the positive integer value of the given byte ; e.g. 0b11111111 would return 255
     *
     * @param b Byte to read
     *
     * @return Value of the byte as an positive integer value ;
     */
    @Contract(pure = true)
    public static int unsignedValue(final byte b) {
        return b & 0xFF;
    }

    /**
     * Returns the long value of a signed byte array
     *
     * @param b  Byte array to read
     * @param le Specify if the first byte should be treated as the least significant in the computed value
     *
     * @return The long value of the signed byte array
     */
    @Contract(pure = true)
    public static long bytesToLong(final byte[] b, final boolean le) {
        long value = 0;
        if (le) {
            for (int i = 0; i < b.length; i++) {
                value += ((long) b[i] & 0xffL) << (8 * i);
            }
        } else {
            for (byte aB : b) {
                value = (value << 8) + (aB & 0xff);
            }
        }
        return value;
    }

    /**
     * Returns the index of of the searched byte into an array
     *
     * @param byteArray  Array that we're going to be searching in
     * @param searchByte Byte to search for
     *
     * @return Either the index of the searched byte or NOT_FOUND (=-1)
     */
    @Contract(pure = true)
    public static int byteSearch(@NotNull final byte[] byteArray,
                                 final byte searchByte) {
        for (int i = 0; i < byteArray.length; i++) {
            if (byteArray[i] == searchByte) {
                return i;
            }
        }

        return NOT_FOUND;
    }

    /**
     * Converts a short value to an 2-bytes byte array
     *
     * @param s Value to convert into a byte array
     *
     * @return A byte array of 2 bytes
     */
    @NotNull
    @Contract(value = "_ -> new", pure = true)
    public static byte[] shortToBytes(final short s) {
        return new byte[]{(byte) ((s & 0xff00) >> 8), (byte) (s & 0xff)};
    }

    /**
     * Converts a Short Table to an Byte Table.
     * <p>
     * To save memory, values are set to 0 after each write.
     *
     * @param sData User data in Short format
     *
     * @return Short Table converted into an Byte Table.
     */
    public static byte[] shortToByte(@NotNull short[] sData) {
        final int shortArraySize = sData.length;
        byte[] bytes = new byte[shortArraySize * 2];

        for (int i = 0; i < shortArraySize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0xff);
            bytes[i * 2 + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;
    }

    /**
     * Concatenates 2 bytes array into one and returns the result
     *
     * @param array1 First Array to be concatenated
     * @param array2 Second Array to be concatenated
     *
     * @return The sum of the two inputs array
     */
    public static byte[] concatBytes(@NotNull byte[] array1,
                                         @NotNull byte[] array2) {
        byte[] tmp = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, tmp, 0, array1.length);
        System.arraycopy(array2, 0, tmp, array1.length, array2.length);

        return tmp;
    }

    /**
     * Truncates and substitutes from a Byte Array (subByte Method)
     * <p>
     * The purpose of this method is finding the exact equivalent of
     * the subString Method of the String Class But with a Byte Array.
     *
     * @param array User data in Byte Array
     * @param start Integer value of the start position
     * @param count Number of bytes to copy
     *
     * @return Truncated and substituted Byte Array
     */
    public static byte[] subBytes(byte[] array, int start, int count) {
        final byte[] tmp = new byte[count];
        System.arraycopy(array, start, tmp, 0, count);
        return tmp;
    }

    /**
     * Concatenates 2 arrays into one and returns the result
     *
     * @param array1 First Array to be concatenated
     * @param array2 Second Array to be concatenated
     *
     * @return The sum of the two inputs array
     */
    public static <T> T[] arrayConcat(T[] array1, @NotNull T[] array2) {
        T[] result = Arrays.copyOf(array1, array1.length + array2.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }

    /**
     * Concatenates an array and a multiples arrays of the same type
     * Example : arrayConcat({1}, {2}, {3}, {4}) -> {1,2,3,4}
     *
     * @param array1 First array (cannot be null but can be length 0)
     * @param rest   Any other arrays of the same type
     *
     * @return One array containing the sum of the two inputs
     */
    @SafeVarargs
    public static <T> T[] arrayConcat(@NotNull T[] array1,
                                      @NotNull T[]... rest) {
        int totalLength = array1.length;
        for (T[] array : rest) {
            totalLength += array.length;
        }

        T[] result = Arrays.copyOf(array1, totalLength);
        int offset = array1.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }

        return result;
    }

    /***
     * Reverses all the elements of an array and returns it
     *
     * @param array Array to reverse
     *
     * @return Original array with elements reversed
     */
    @NotNull
    public static <T> T[] reverseArray(@NotNull T[] array) {
        List<T> copyOfArray = Arrays.asList(Arrays.copyOf(array, array
                                                              .length));
        Collections.reverse(copyOfArray);
        // It should not throw an Array Store Exception 'cause related
        // object should have the same type
        return copyOfArray.toArray(array);
    }

    /**
     * Reverses all elements of a primitive byte array and returns it
     *
     * @param array Array to reverse
     *
     * @return New array with elements reversed
     */
    @Contract(pure = true)
    public static byte[] reverseByteArray(@NotNull byte[] array) {

        byte[] reversedBytes = new byte[array.length];
        int index = array.length;

        for (byte b : array) {
            reversedBytes[index - 1] = b;
            index = index - 1;
        }

        return reversedBytes;
    }

    /**
     * Splits a byte array into an ArrayList of arrays of the designated size
     *
     * @param byteArray Byte Array to split
     * @param size      Size of the sub arrays (e.g. 20 bytes)
     *
     * @return ArrayList of sub arrays
     */
    public static ArrayList<byte[]> splitByteArray(@NotNull byte[] byteArray,
                                                   int size) {
        ArrayList<byte[]> result = new ArrayList<>();
        byte[] subResult = new byte[size];
        int subResultIndex = 0;

        // Foreach byte in the byte array
        for (byte mByte : byteArray) {
            subResult[subResultIndex] = mByte;
            subResultIndex++;

            if (subResultIndex == size) {
                result.add(subResult);
                subResult = new byte[size];
                subResultIndex = 0;
            }
        }

        // End of byteArray => Adding the last subArray to the result
        if (subResultIndex != 0) {
            result.add(subResult);
        }

        return result;
    }

    /**
     * Concatenates all the byte arrays of a list into one
     *
     * @param myByteArrayList List of byte arrays to concatenate
     *
     * @return The concatenated byte array, or null if the list is null or empty
     */
    public static byte[] joinByteArrays(ArrayList<byte[]> myByteArrayList) {
        byte[] myByteArray = null;
        if (myByteArrayList != null && !myByteArrayList.isEmpty()) {
            myByteArray = new byte[0];
            for (byte[] byteArray : myByteArrayList) {
                myByteArray = concatBytes(myByteArray, byteArray);
            }
        }
        return myByteArray;
    }

    /***
     * Converts a number stored into a String into an Hexadecimal format String
     *
     * @param bin Encoded Number in a String format
     * @return Hexadecimal format String
     */
    @NotNull
    public static String binaryToHex(String bin) {
        int i = Integer.parseInt(bin, 2);
        return Integer.toHexString(i);
    }

    /***
     * Converts a hexadecimal format String to a binary String
     *
     * @param Hex Hexadecimal format String
     * @return Binary format String
     */
    @NotNull
    public static String hexToBinary(String Hex) {
        int i = Integer.parseInt(Hex, 16);
        return Integer.toBinaryString(i);
    }

    /***
     * Converts a hexadecimal format String to a binary String with
     * a padding
     *
     * @param Hex    Hexadecimal format String
     * @param length Minimum desired length of the String
     *
     * @return Binary format String padded with some zero
     */
    @NotNull
    public static String hexToBinary(String Hex, int length) {
        int i = Integer.parseInt(Hex, 16);
        StringBuilder bin = new StringBuilder(Integer.toBinaryString(i));

        while (bin.length() < length) {
            bin.insert(0, "0");
        }
        return bin.toString();
    }

    /**
     * Read a bit (0 or 1) in a byte by its position
     * Where 8 is the far left and 1 the far right
     *
     * @return 1 or 0 otherwise -1
     */
    public static int bitOfByte(final byte mByte, final int binaryIndex) {
        String bin = hexToBinary(String.format("%02X", mByte), 8);
        if (!bin.isEmpty()) {
            int posWanted = binaryIndex;
            int start = 8 - posWanted;
            int end = start + 1;

            if ("1".equals(bin.substring(start, end))) {
                return 1;
            } else {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Converts a binary number as a String to its Integer decimal representation
     * in the form of a String (e.g. 10010110 -> 150)
     *
     * @param bin Binary number String value
     *
     * @return Decimal number String value
     */
    @NotNull
    public static String binaryToInt(String bin) {
        int decimalValue = Integer.parseInt(bin, 2);
        return String.valueOf(decimalValue);
    }

    /**
     * Converts a decimal number as a String to its binary representation
     * as a decimal number
     *
     * @param integer decimal value as a String (e.g. 150)
     *
     * @return decimal number representing the binary number (e.g. 10010110)
     */
    @Nullable
    public static String intToBinary(String integer) {
        String bin = null; // Out
        try {
            bin = Integer.toBinaryString(Integer.parseInt(integer));
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
        return bin;
    }

    /**
     * Zero pad a decimal String a given amount of digits
     *
     * @param bin         decimal number as a string
     * @param digitNumber int number of digits to zero pad
     *
     * @return decimal number string zero padded, else  null
     */
    @Nullable
    public static String zeroPadDecimal(String bin, int digitNumber) {
        String binValue = null;
        try {
            binValue = String.format("%0" + digitNumber + "d", Integer.parseInt(bin));
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
        return binValue;
    }

    /**
     * Inserts a separator into a String every multiples CharSpace ;
     * If last is false, it won't add the separator after the last string
     *
     * @param src       String to use
     * @param separator Separator String to add
     * @param CharSpace Make a insertion every specified number of chars
     * @param last      Specify if the separator has to be added after last char
     *
     * @return Formatted String with separators
     */
    public static String insertSeparator(String src, String separator, int CharSpace,
                                         boolean last) {

        StringBuilder sb = new StringBuilder(src);

        for (int i = 0; i < src.length() / CharSpace; i++) {
            sb.insert((i + 1) * CharSpace + i * separator.length(), separator);
        }
        if (!last && src.length() % CharSpace == 0)
            return sb.substring(0, sb.length() - separator.length());
        else
            return sb.toString();
    }

    /***
     * Inserts a string inside another string at a given frequency
     *
     * @param src string we want to add things into
     * @param insert string to add into the source string
     * @param period periodicity to add the string (e.g. at every 5th char, put something)
     * @return new string with inserted values
     */
    @NotNull
    public static String insertStringPeriodically(@NotNull String src,
                                                  @NotNull String insert, int period) {
        StringBuilder builder = new StringBuilder(
            src.length() + insert.length() * (src.length() / period) + 1);
        int index = 0;
        String prefix = "";
        while (index < src.length()) {
            builder.append(prefix);
            prefix = insert;
            builder.append(src, index,
                           Math.min(index + period, src.length()));
            index += period;
        }
        return builder.toString();
    }

    /**
     * Converts :param uuid to a byte array
     *
     * @param uuid A UUID instance
     *
     * @return uuid byte array
     */
    @NotNull
    public static byte[] toByteArray(@NotNull final UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());

        return bb.array();
    }

    /**
     * Constructor for Java UUID
     *
     * @param bId byte array holding the UUID
     *
     * @return UUID of bId
     */
    @NotNull
    public static UUID bytesToUuid(byte[] bId) {
        ByteBuffer bb = ByteBuffer.wrap(bId);
        return new UUID(bb.getLong(), bb.getLong());
    }

    /**
     * Converts a hex String to an UTF-8 String
     *
     * @param hex String representing an hexadecimal string
     *
     * @return "" in case of an error
     */
    @NotNull
    public static String hexToUtf8(final String hex) {
        return hexToCharset(hex, UTF8_CHARSET_NAME);
    }

    /**
     * Converts a hex String to an ASCII String
     *
     * @param hex String representing an hex string
     *
     * @return "" in case of an error
     *
     */
    @NotNull
    public static String hexToAscii(final String hex) {
        return hexToCharset(hex, US_ASCII_CHARSET_NAME);
    }

    /**
     * Converts a hex String to a String in the specified :param charsetName
     * The charsetName should be valid, otherwise an exception
     * will be thrown. The method will return an empty String (e.g. "") in this case
     *
     * @param hex         String representing hex
     * @param charsetName Name of a valid Charset (e.g. US-ASCII)
     *
     * @return "" if en error occurs
     *
     */
    @NotNull
    public static String hexToCharset(final String hex,
                                      final String charsetName) {
        try {
            // Creating a new byte buffer (1 character = 2 hex values)
            ByteBuffer buff = ByteBuffer.allocate(hex.length() / 2);

            // For each 2 char
            for (int i = 0; i < hex.length(); i += 2) {
                buff.put((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
            }

            // Returning the buffer to a zero position
            buff.rewind();
            Charset cs = Charset.forName(charsetName);
            CharBuffer cb = cs.decode(buff);

            return cb.toString();
        } catch (Exception e) {
            ErrorLog.logException(e);
            return "";
        }
    }

    /**
     * Right-pads a string with spaces up to a length multiple of 16
     *
     * @param source Original string to pad
     *
     * @return String right-padded up to a length multiple of the 16
     */
    @NotNull
    public static String padString(@NotNull String source) {
        char paddingChar = ' ';
        int size = 16;
        int x = source.length() % size;
        int padLength = size - x;

        StringBuilder sourceBuilder = new StringBuilder(source);

        for (int i = 0; i < padLength; i++) {
            sourceBuilder.append(paddingChar);
        }

        return sourceBuilder.toString();
    }

    /**
     * Truncates a string at a given maximum length ; If needed, this method is also
     * able to append the 3 dots "..." after the truncated string (e.g. "Hello" and
     * a maxLength of 2 => He... if append3Dots is true)
     *
     * @param text        Text to truncate
     * @param maxLength   Maximum length
     * @param append3Dots Is the "..." at the end of the string needed
     *
     * @return truncated string
     */
    @Contract(value = "null, _, _ -> null", pure = false)
    public static String truncate(String text, int maxLength,
                                  boolean append3Dots) {
        if (text == null) {
            return null;
        }

        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);

            if (append3Dots) {
                text = text + "...";
            }
        }

        return text;
    }

    /**
     * Converts a Query String to a Map<>
     *
     * @param query Query String to convert
     *
     * @return Map of the String
     */
    public static Map<String, String> getQueryMap(@NotNull final String query) {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<>();

        for (String param : params) {
            String[] nameValue = param.split("=", 2);
            String name = nameValue[0];
            String value = nameValue.length > 1 ? nameValue[1] : null;
            map.put(name, value);
        }

        return map;
    }

    /**
     * Transforms a String representing a Big Endian Hexadecimal number
     * into the corresponding Integer
     *
     * @param bigEndianHexString String representing an Hex number where
     *                           the most significant digit comes first (e.g. ABCD)
     *
     * @return Integer
     */
    public static int hexStringToInt(@NotNull final String bigEndianHexString) {
        int val = 0;
        for (int i = 0; i < bigEndianHexString.length(); i++) {
            val |= Character.digit(bigEndianHexString.charAt(i), 16);
            if (i < bigEndianHexString.length() - 1) val <<= 4;
        }

        return val;
    }

    /**
     * @param text String to clean up
     *
     * @return Returns the :arg text after removing all non alphanumeric characters
     */
    @NotNull
    @Contract(pure = true)
    public static String AlphaDigitOnly(@NotNull String text) {
        return text.replaceAll("[^\\p{Alpha}\\p{Digit}]+", "");
    }

    /**
     * Converts :param celsius Float to Fahrenheit Float
     *
     * @param celsius Value in Celsius
     *
     * @return Converted value to Fahrenheit
     */
    @Contract(pure = true)
    public static float celsiusToFahrenheit(final float celsius) {
        return (float) (1.8 * celsius) + 32;
    }

    /**
     * Converts :param fahrenheit Float to celsius Float
     *
     * @param fahrenheit Float value to convert (e.g. 76.28)
     *
     * @return Converted Float value to celsius (e.g. 24.6)
     */
    @Contract(pure = true)
    public static float fahrenheitToCelsius(final float fahrenheit) {
        return (fahrenheit - 32) * (5f / 9f);
    }

    /**
     * Rounds a Float at one decimal
     *
     * @param f Float to round
     *
     * @return Rounded float (e.g. 1.984 -> 2.0 / 2.55 -> 2.6)
     */
    @Contract(pure = true)
    public static float roundToOneDecimal(final float f) {
        return (float) Math.round(f * 10) / 10;
    }

    /**
     * Converts an InputStream to a String
     *
     * @param inputStream An InputStream
     *
     * @return String representation of the inputStream
     */
    @NotNull
    public static String inputStreamToString(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new
                                                               InputStreamReader(
            inputStream));
        StringBuilder stringBuilder = new StringBuilder();

        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
        } catch (IOException e) {
            ErrorLog.logException(e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                ErrorLog.logException(e);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Converts a stored binary value as String to a correct complete int value.
     *
     * @param value   Binary String value.
     *                e.g. 10011010010010 when an int need to have 16 digits : 0010011010010010
     * @param toSize  Size where we want to extend the binary value
     *
     * @return Binary String padded to a size specified in toSize
     */
    @NotNull
    public static String padBinaryString(String value, final int toSize) {
        StringBuilder padded = new StringBuilder(value);

        for (int i = 0; i < toSize - value.length(); i++) {
            padded.insert(0, "0");
        }

        return padded.toString();
    }

    /**
     * Reads the bit at the given position in a byte array.
     *
     * @param data byte array
     *
     * @return boolean TRUE if bit in the provided position is equal to 1 ; FALSE if
     * not (0) or any exception occures
     */
    @Contract(pure = true)
    public static boolean getBitAtPosition(@NotNull final byte[] data,
                                           final int position) {
        try {
            int indexArr = position / 8;
            int indexPos = position - indexArr * 8;

            return ((data[indexArr] >> indexPos) & 1) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Converts a byte array into an Integer
     *
     * @param bytes byte array to convert (e.g. {0x18, 0x20} -> 6176) ;
     * @return signed byte array interpreted as a two bytes integer (unsigned) -
     *          or 0 if unable to handle this array
     */
    @Contract(pure = true)
    public static int bytesToInt(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            return ZERO;
        }

        return (bytes[ZERO] & 0xff) << 8 | (bytes[ONE] & 0xff);
    }
}
