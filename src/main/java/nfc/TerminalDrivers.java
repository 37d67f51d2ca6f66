package nfc;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import app.desktop.support.ByteConverter;

/**
 * Builds the PC/SC APDUs sent to contactless readers
 */
public class TerminalDrivers {
    public enum KeyType {
        KEY_A, KEY_B
    }

    private static final byte CLA = (byte) 0xFF;
    private static final int SW_SUCCESS = 0x9000;

    private static TerminalDrivers instance;

    public static synchronized TerminalDrivers getInstance() {
        if (instance == null) {
            instance = new TerminalDrivers();
        }
        return instance;
    }

    public CommandAPDU getCardIdCommand() {
        return new CommandAPDU(new byte[]{CLA, (byte) 0xCA, 0x00, 0x00, 0x00});
    }

    public CommandAPDU getReadCommand(byte blockAddress) {
        return new CommandAPDU(new byte[]{CLA, (byte) 0xB0, 0x00, blockAddress, 0x10});
    }

    public CommandAPDU getWriteCommand(byte blockAddress, byte[] data) {
        byte[] header = new byte[]{CLA, (byte) 0xD6, 0x00, blockAddress, (byte) data.length};
        return new CommandAPDU(ByteConverter.concatBytes(header, data));
    }

    public CommandAPDU getLoadKeyCommand(byte[] key) {
        byte[] header = new byte[]{CLA, (byte) 0x82, 0x00, 0x00, 0x06};
        return new CommandAPDU(ByteConverter.concatBytes(header, key));
    }

    public CommandAPDU getAuthCommand(byte blockAddress, KeyType keyType) {
        byte keyCode = keyType == KeyType.KEY_A ? (byte) 0x60 : (byte) 0x61;
        return new CommandAPDU(new byte[]{CLA, (byte) 0x86, 0x00, 0x00, 0x05, 0x01, 0x00, blockAddress, keyCode, 0x00});
    }

    // PN53x InDeselect of the target, for the readers that keep it selected after reading its id
    public CommandAPDU getResetCommand() {
        return wrapWithoutDataExchange(new byte[]{(byte) 0xD4, 0x44, 0x01});
    }

    // PN53x GetFirmwareVersion, answered D5 03 ... by the readers that take PN53x commands
    public CommandAPDU getDataExchangeProbe() {
        return wrapWithoutDataExchange(new byte[]{(byte) 0xD4, 0x02});
    }

    // PN53x InDataExchange with target 1, answered D5 43 status ...
    public CommandAPDU wrapWithDataExchange(byte[] command) {
        return wrapWithoutDataExchange(ByteConverter.concatBytes(new byte[]{(byte) 0xD4, 0x42}, command));
    }

    // Direct transmit of the command to the reader
    public CommandAPDU wrapWithoutDataExchange(byte[] command) {
        byte[] header = new byte[]{CLA, 0x00, 0x00, 0x00, (byte) command.length};
        return new CommandAPDU(ByteConverter.concatBytes(header, command));
    }

    public boolean isSuccess(ResponseAPDU response) {
        return response != null && response.getSW() == SW_SUCCESS;
    }
}
