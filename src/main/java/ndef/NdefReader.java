package ndef;

import app.desktop.support.ErrorLog;
import app.desktop.support.ByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads NDEF records from a stream. Each record is a header byte, a type length, a payload length,
 * an optional id length, and then the type, id and payload.
 */
public class NdefReader {

    public static final byte NDEF_MAGIC = (byte) 0xE1;

    /**
     * Upper bound for type, id and payload lengths, used to skip corrupted records.
     */
    public static final int MAX_PAYLOAD_SIZE = 8 * (1 << 10);

    public static final int RECORD_HEADER_SIZE = 0x12;
    public static final int MAX_SHORT_LENGTH = 255;

    /**
     * As an int this is 0xFFFFFF80, so against a header byte of 0 to 255 it tests only bit 0x80.
     */
    public static final int MESSAGE_BEGIN_FLAG = ~0x7F;
    public static final int MESSAGE_END_FLAG = 0x40;

    /**
     * Set when the record is a chunk of a larger payload.
     */
    public static final int CHUNK_FLAG = 0x20;

    /**
     * Length of the payload length field is one byte. Implies the data item is less than 256 bytes.
     */
    public static final int SHORT_RECORD_FLAG = 0x10;

    /**
     * The ID length field is present in the record header.
     */
    public static final int ID_LENGTH_FLAG = 0x08;

    public static final int TNF_MASK = 0x07;

    public static final byte[] EMPTY_BYTES = new byte[]{};

    // no records in this message
    public static final byte[] EMPTY_RECORD_HEADER = new byte[]{(byte) 0xD0, 0x00, 0x00};

    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    public static final Charset ASCII_CHARSET = StandardCharsets.US_ASCII;

    /**
     *  Parses an {@link NdefMessage} from the given stream. Errors are logged and the records
     *  read so far are returned.
     */
    public static NdefMessage parse(InputStream inputStream) {

        NdefMessage ndefMessage = new NdefMessage();

        try {

            // available() drives both this loop and the last-record check below, so reading stops
            // as soon as the stream reports no buffered bytes.
            while (inputStream.available() > 0) {

                int header = inputStream.read();
                int typeLength = inputStream.read();

                byte tnf = (byte) (header & TNF_MASK);
                boolean shortRecord = ((header & SHORT_RECORD_FLAG) != 0);
                boolean isLengthPresent = (header & ID_LENGTH_FLAG) != 0;
                boolean isChunk = (header & CHUNK_FLAG) != 0;

                // These reads follow the wire order: the payload length comes before the id
                // length.
                int payloadLength = readPayloadLength(inputStream, shortRecord);
                int idLength = readIdLength(inputStream, isLengthPresent);

                // Skip records with implausible lengths (corrupted data).
                if (typeLength > MAX_PAYLOAD_SIZE || payloadLength > MAX_PAYLOAD_SIZE || idLength > MAX_PAYLOAD_SIZE) {
                    // The long sum cannot overflow even when a four-byte payload length is near
                    // Integer.MAX_VALUE.
                    inputStream.skip((long) typeLength + idLength + payloadLength);
                    continue;
                }

                byte[] type = ByteConverter.readBytes(inputStream, typeLength);
                byte[] id = ByteConverter.readBytes(inputStream, idLength);
                byte[] payload = ByteConverter.readBytes(inputStream, payloadLength);

                boolean isOk = true;

                // Until a record has been added, a record without the begin bit is dropped. A
                // record read when nothing remains must carry the end bit. In both cases its bytes
                // are still consumed.
                if (!ndefMessage.hasRecords() && (header & MESSAGE_BEGIN_FLAG) == 0)
                    isOk = false;
                if (inputStream.available() == 0 && (header & MESSAGE_END_FLAG) == 0)
                    isOk = false;

                // Records with an empty payload are dropped.
                if (isOk && payload != null && payload.length > 0) {
                    NdefRecord ndefRecord = new NdefRecord(tnf, isChunk, type, id, payload);
                    ndefMessage.addRecord(ndefRecord);
                }
            }

        } catch (Exception e) {
            // Any read failure ends parsing, and the records already added stay in the returned
            // message.
            ErrorLog.logException(e);
        }

        return ndefMessage;

    }

    /**
     * Returns 0 when the IL bit is clear, so the id read later is empty.
     */
    private static int readIdLength(InputStream inputStream, boolean idLengthPresent) throws IOException {

        // idLength should be zero when ID_LENGTH_FLAG is not used.
        int idLength = 0;

        if (idLengthPresent) {
            idLength = inputStream.read();
        }

        return idLength;
    }

    /**
     * A short record has a one-byte length. Otherwise the length is four bytes big-endian, e.g. 00
     * 00 01 2C gives 300. If readBytes returns null, the length stays 0.
     */
    private static int readPayloadLength(InputStream inputStream, boolean shortRecord) throws IOException {

        // get payload length
        int payloadLength = 0;

        if (shortRecord) {
            payloadLength = inputStream.read();
        } else {
            byte[] buffer = ByteConverter.readBytes(inputStream, 4);
            if (buffer != null) {
                payloadLength = (
                        (buffer[0] & 0xff) << 24) +
                        ((buffer[1] & 0xff) << 16) +
                        ((buffer[2] & 0xff) << 8) +
                        (buffer[3] & 0xff);
            }
        }

        return payloadLength;
    }

}
