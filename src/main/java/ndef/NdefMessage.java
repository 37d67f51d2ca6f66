/*
 * Builds a list of NDEF records and serializes it into one byte array. toBytes encodes the records
 * through writeRecords, which puts the begin flag on the first record's header and the end flag on
 * the last. It then wraps the result in a 0x03 tag byte, a length field and a 0xFE trailer. Each
 * record's header flags come from its payload length, its id length and its type name format.
 */
package ndef;

import app.desktop.support.ByteConverter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class NdefMessage {

    // ----------------------------------------------------------- INSTANCE VARS

    private ArrayList<NdefRecord> records = new ArrayList<>();

    // ------------------------------------------------------ PUBLIC ACCESSORS

    public void addRecord(NdefRecord ndefRecord) {
        // Records are written in the order they are added.
        this.records.add(ndefRecord);
    }

    public boolean hasRecords() {
        return !this.records.isEmpty();
    }

    public int getRecordCount() {
        return this.records.size();
    }

    public ArrayList<NdefRecord> getRecords() {
        // Returns the live list itself, so changes made through it alter what toBytes writes.
        return records;
    }

    public NdefRecord[] getRecordArray() {
        return records.toArray(new NdefRecord[this.records.size()]);
    }

    // ---------------------------------------------------- PUBLIC METHODS

    public byte[] toBytes() {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // With no records nothing is written here, so toBytes returns 03 00 FE.
        writeRecords(this.getRecords(), byteArrayOutputStream);
        byte[] messageData = byteArrayOutputStream.toByteArray();

        byte[] prefixMessageData = new byte[]{0x03};
        byte[] suffixMessageData = new byte[]{(byte) 0xFE};

        int messageLength = messageData.length;

        // A length up to 254 fits in one byte, so 10 bytes of data gives the prefix 03 0A. Longer
        // data gets 0xFF followed by the two bytes from shortToBytes, so 300 bytes gives 03 FF and
        // then two length bytes.
        if (messageLength > 254) {
            byte[] len = ByteConverter.shortToBytes((short) messageLength);
            prefixMessageData = ByteConverter.concatBytes(prefixMessageData, new byte[]{(byte) 0xFF});
            prefixMessageData = ByteConverter.concatBytes(prefixMessageData, len);
        } else {
            prefixMessageData = ByteConverter.concatBytes(prefixMessageData, new byte[]{(byte) messageLength});
        }

        byte[] data = ByteConverter.concatBytes(prefixMessageData, messageData);

        data = ByteConverter.concatBytes(data, suffixMessageData);

        return data;
    }

    // ---------------------------------------------- BUILDER METHODS

    public void writeRecords(Iterable<? extends NdefRecord> records, ByteArrayOutputStream byteArrayOutputStream) {
        // The begin flag goes only on the first record because header is reset to 0 after each
        // write. The end flag is added when the iterator has nothing left, so a single record
        // carries both flags.
        byte header = (byte) NdefReader.MESSAGE_BEGIN_FLAG;
        Iterator<? extends NdefRecord> recordsIterator = records.iterator();
        while (recordsIterator.hasNext()) {
            NdefRecord record = recordsIterator.next();
            if(!recordsIterator.hasNext()) {
                header |= NdefReader.MESSAGE_END_FLAG;
            }
            writeRecord(byteArrayOutputStream, header, record);
            header = 0;
        }
    }

    private void writeRecord(ByteArrayOutputStream byteArrayOutputStream, byte header, NdefRecord ndefRecord) {
        writeHeader(byteArrayOutputStream, header, ndefRecord);
        // Fields go out in this order: header, type length, payload length, optional id length,
        // type, id, payload. write(int) keeps only the low eight bits of the type length.
        byteArrayOutputStream.write(ndefRecord.getType().length);
        writePayloadLength(byteArrayOutputStream, ndefRecord.getPayload().length);
        writeIdLength(byteArrayOutputStream, ndefRecord.getId().length);
        writeBytes(byteArrayOutputStream, ndefRecord.getType());
        writeBytes(byteArrayOutputStream, ndefRecord.getId());
        writeBytes(byteArrayOutputStream, ndefRecord.getPayload());
    }

    private void writeHeader(@NotNull ByteArrayOutputStream byteArrayOutputStream, byte header, NdefRecord ndefRecord) {
        // Each setter ORs one more bit into the header passed in, so the begin and end bits set by
        // writeRecords are kept.
        header = setShortRecord(header, ndefRecord);
        header = setIdLength(header, ndefRecord);
        header = setTypeNameFormat(header, ndefRecord);
        byteArrayOutputStream.write(header);
    }

    private byte setShortRecord(byte header, @NotNull NdefRecord ndefRecord) {
        // This test matches the one in writePayloadLength, so the short flag is set exactly when
        // the payload length is written as one byte.
        if(ndefRecord.getPayload().length <= NdefReader.MAX_SHORT_LENGTH) {
            header |= NdefReader.SHORT_RECORD_FLAG;
        }
        return header;
    }

    private byte setIdLength(byte header, @NotNull NdefRecord ndefRecord) {
        if(ndefRecord.getId().length > 0) {
            header |= NdefReader.ID_LENGTH_FLAG;
        }
        return header;
    }

    private byte setTypeNameFormat(byte header, @NotNull NdefRecord ndefRecord) {
        header |= ndefRecord.getTnf();
        return header;
    }

    private void writeBytes(@NotNull ByteArrayOutputStream byteArrayOutputStream, byte[] bytes) {
        byteArrayOutputStream.write(bytes, 0, bytes.length);
    }

    private void writeIdLength(ByteArrayOutputStream byteArrayOutputStream, int length) {
        // The id length byte is written only for a non-empty id, which matches the flag set in
        // setIdLength.
        if (length > 0) {
            byteArrayOutputStream.write(length);
        }
    }

    private void writePayloadLength(ByteArrayOutputStream byteArrayOutputStream, int length) {
        if (length <= NdefReader.MAX_SHORT_LENGTH) {
            byteArrayOutputStream.write(length);
        } else {
            // The long form is four bytes with the high byte first, so a length of 300 is written
            // as 00 00 01 2C.
            byte[] payloadLengthArray = new byte[4];
            payloadLengthArray[0] = (byte) (length >>> 24);
            payloadLengthArray[1] = (byte) (length >>> 16);
            payloadLengthArray[2] = (byte) (length >>> 8);
            payloadLengthArray[3] = (byte) (length & 0xFF);
            byteArrayOutputStream.write(payloadLengthArray, 0, payloadLengthArray.length);
        }
    }
}
