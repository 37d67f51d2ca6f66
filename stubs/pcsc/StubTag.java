// Stand-in for a PC/SC NFC reader: the card and channel of a tag image file laid on a reader of
// StubReaderProvider. The kind of tag comes from the file's size (180 bytes NTAG213, 540 NTAG215,
// 924 NTAG216, 1024 MIFARE Classic 1k). Each APDU is answered the way a PN53x based contactless
// reader with that tag on it answers, from the image and the command; writes go to the file at once.
package pcsc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

final class StubTag extends Card {
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_FAILED = {0x63, 0x00};
    private static final byte[] SW_WRONG_INS = {0x6D, 0x00};
    private static final byte[] SW_WRONG_CLASS = {0x6E, 0x00};
    private static final int CLASSIC_1K_SIZE = 1024;

    private final Path file;
    private final byte[] memory;
    private final boolean classic;
    private final CardChannel channel = new Channel();

    // NTAG21x geometry and the password configuration taken at the tap
    private final int pages;
    private final int configPage;
    private final int auth0;
    private final boolean readProtected;
    private boolean passwordVerified = false;

    // MIFARE Classic: key loaded in the reader and the sector it opened
    private byte[] loadedKey = null;
    private int authenticatedSector = -1;

    StubTag(Path file) throws CardException {
        this.file = file;
        try {
            memory = Files.readAllBytes(file);
        } catch (IOException e) {
            throw new CardException("Cannot read the tag image " + file, e);
        }
        classic = memory.length == CLASSIC_1K_SIZE;
        if (!classic && memory.length != 180 && memory.length != 540 && memory.length != 924) {
            throw new CardException("No tag has an image of " + memory.length + " bytes");
        }
        pages = memory.length / 4;
        configPage = pages - 4;
        auth0 = classic ? 0 : memory[configPage * 4 + 3] & 0xFF;
        readProtected = !classic && (memory[(configPage + 1) * 4] & 0x80) != 0;
    }

    // PC/SC storage card ATR: bytes 13 and 14 name the card (00 03 Ultralight family, 00 01 Classic 1k)
    @Override
    public ATR getATR() {
        byte[] atr = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0, 0x00, 0x00, 0x03, 0x06,
                0x03, 0x00, (byte) (classic ? 0x01 : 0x03), 0x00, 0x00, 0x00, 0x00, 0x00};
        for (int i = 1; i < atr.length - 1; i++) {
            atr[atr.length - 1] ^= atr[i];
        }
        return new ATR(atr);
    }

    @Override
    public String getProtocol() {
        return "T=1";
    }

    @Override
    public CardChannel getBasicChannel() {
        return channel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        throw new CardException("A contactless storage card has no logical channel");
    }

    @Override
    public void beginExclusive() {
    }

    @Override
    public void endExclusive() {
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        throw new CardException("No control command on this reader");
    }

    @Override
    public void disconnect(boolean reset) {
    }

    private byte[] answer(byte[] apdu) throws CardException {
        if (!Files.exists(file)) {
            throw new CardException("The tag was removed");
        }
        CommandAPDU command = new CommandAPDU(apdu);
        if (command.getCLA() != 0xFF) {
            return SW_WRONG_CLASS;
        }
        byte[] data = command.getData();
        switch (command.getINS()) {
            case 0xCA:
                return ok(classic ? Arrays.copyOfRange(memory, 0, 4) : concat(Arrays.copyOfRange(memory, 0, 3), Arrays.copyOfRange(memory, 4, 8)));
            case 0xB0:
                return read(command.getP2());
            case 0xD6:
                return classic ? (writeBlock(command.getP2(), data) ? SW_OK : SW_FAILED)
                        : (data.length == 4 && writePage(command.getP2(), data) ? SW_OK : SW_FAILED);
            case 0x82:
                loadedKey = data;
                return SW_OK;
            case 0x86:
                return data.length == 5 && authenticate(data[2] & 0xFF, data[3] & 0xFF) ? SW_OK : SW_FAILED;
            case 0x00:
                return transmitDirect(data);
            default:
                return SW_WRONG_INS;
        }
    }

    // Direct transmit: PN53x commands, or a command passed to the tag as it is
    private byte[] transmitDirect(byte[] payload) {
        if (payload.length >= 2 && payload[0] == (byte) 0xD4 && payload[1] == 0x02) {
            return ok(new byte[]{(byte) 0xD5, 0x03, 0x32, 0x01, 0x06, 0x07});
        }
        if (payload.length >= 2 && payload[0] == (byte) 0xD4 && payload[1] == 0x42) {
            byte[] reply = tagCommand(Arrays.copyOfRange(payload, 2, payload.length));
            return ok(reply != null ? concat(new byte[]{(byte) 0xD5, 0x43, 0x00}, reply) : new byte[]{(byte) 0xD5, 0x43, 0x01});
        }
        byte[] reply = tagCommand(payload);
        return reply != null ? ok(reply) : SW_FAILED;
    }

    // NTAG21x commands: GET_VERSION, PWD_AUTH, WRITE; null where the tag refuses (NAK) or stays silent
    private byte[] tagCommand(byte[] command) {
        if (classic || command.length == 0) {
            return null;
        }
        if (command[0] == 0x60) {
            byte storageSize = pages == 45 ? (byte) 0x0F : pages == 135 ? (byte) 0x11 : (byte) 0x13;
            return new byte[]{0x00, 0x04, 0x04, 0x02, 0x01, 0x00, storageSize, 0x03};
        }
        if (command[0] == 0x1B && command.length == 5) {
            passwordVerified = Arrays.equals(Arrays.copyOfRange(command, 1, 5), page(configPage + 2));
            return passwordVerified ? Arrays.copyOfRange(page(configPage + 3), 0, 2) : null;
        }
        if (command[0] == (byte) 0xA2 && command.length == 6) {
            return writePage(command[1] & 0xFF, Arrays.copyOfRange(command, 2, 6)) ? new byte[]{0x0A} : null;
        }
        return null;
    }

    private byte[] read(int address) {
        if (classic) {
            if (address >= 64 || address / 4 != authenticatedSector) {
                return SW_FAILED;
            }
            byte[] block = Arrays.copyOfRange(memory, address * 16, address * 16 + 16);
            if (address % 4 == 3) {
                Arrays.fill(block, 0, 6, (byte) 0);
            }
            return ok(block);
        }
        if (address >= pages || (readProtected && !passwordVerified && address >= auth0)) {
            return SW_FAILED;
        }
        // four pages, rolling over past the last page; password and PACK read as zeros
        byte[] data = new byte[16];
        for (int i = 0; i < 4; i++) {
            int p = (address + i) % pages;
            if (p < configPage + 2) {
                System.arraycopy(memory, p * 4, data, i * 4, 4);
            }
        }
        return ok(data);
    }

    private boolean writePage(int address, byte[] data) {
        int dynamicLockPage = configPage - 1;
        if (address < 2 || address >= pages || (address >= auth0 && !passwordVerified) || isLocked(address)) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (address == 2 && i < 2) {
                continue;
            }
            // lock bytes, capability container and dynamic lock bits are one-time programmable
            boolean oneTime = address == 2 || address == 3 || address == dynamicLockPage;
            memory[address * 4 + i] = (byte) (oneTime ? memory[address * 4 + i] | data[i] : data[i]);
        }
        return save();
    }

    private boolean isLocked(int address) {
        int dynamicLockPage = configPage - 1;
        if (address >= 3 && address < 16) {
            int staticLocks = (memory[10] & 0xFF) | (memory[11] & 0xFF) << 8;
            return (staticLocks >> address & 1) == 1;
        }
        if (address >= 16 && address < dynamicLockPage) {
            int dynamicLocks = (memory[dynamicLockPage * 4] & 0xFF) | (memory[dynamicLockPage * 4 + 1] & 0xFF) << 8;
            int pagesPerBit = pages == 45 ? 2 : 16;
            return (dynamicLocks >> ((address - 16) / pagesPerBit) & 1) == 1;
        }
        if (address == configPage || address == configPage + 1) {
            return (memory[(configPage + 1) * 4] & 0x40) != 0;
        }
        return false;
    }

    private boolean writeBlock(int address, byte[] data) {
        if (address == 0 || address >= 64 || data.length != 16 || address / 4 != authenticatedSector) {
            return false;
        }
        System.arraycopy(data, 0, memory, address * 16, 16);
        return save();
    }

    private boolean authenticate(int address, int keyType) {
        authenticatedSector = -1;
        if (!classic || address >= 64 || loadedKey == null) {
            return false;
        }
        int trailer = (address / 4 * 4 + 3) * 16;
        int keyOffset = keyType == 0x60 ? trailer : trailer + 10;
        if (Arrays.equals(loadedKey, Arrays.copyOfRange(memory, keyOffset, keyOffset + 6))) {
            authenticatedSector = address / 4;
        }
        return authenticatedSector >= 0;
    }

    private boolean save() {
        try {
            Files.write(file, memory, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private byte[] page(int address) {
        return Arrays.copyOfRange(memory, address * 4, address * 4 + 4);
    }

    private static byte[] ok(byte[] data) {
        return concat(data, SW_OK);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private final class Channel extends CardChannel {
        @Override
        public Card getCard() {
            return StubTag.this;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            return new ResponseAPDU(answer(command.getBytes()));
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            byte[] apdu = new byte[command.remaining()];
            command.get(apdu);
            byte[] reply = answer(apdu);
            response.put(reply);
            return reply.length;
        }

        @Override
        public void close() throws CardException {
            throw new IllegalStateException("The basic channel cannot be closed");
        }
    }
}
