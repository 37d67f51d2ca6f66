/*
 * Wraps one contactless card seen through a smart-card reader and carries out reading, writing,
 * formatting and password changes on it. The constructor takes the ATR, protocol and basic channel
 * from the card and asks the reader for the UID. readTechInfo must run next: it fills the memory
 * layout, block size, user-memory bounds and raw password commands from MemoryLayout, and every
 * later size and address calculation depends on those fields. Block reads and writes first pass
 * through authBlock, which authenticates Classic tags only, and then send TerminalDrivers-built
 * APDUs over the shared channel. The four async methods do their work on SwingWorker threads and
 * report to a RequestListener on the JavaFX thread; a read fills the shared pages list that
 * getProtectionStatus and getUserPages inspect afterwards.
 */
package nfc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.IntStream;

import javafx.application.Platform;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.swing.SwingWorker;

import app.desktop.support.ByteConverter;
import app.desktop.support.ErrorLog;
import app.desktop.support.UidHasher;
import nfc.tech.MemoryLayout;
import nfc.tech.MifareClassic1k;
import nfc.tech.MifareUltralightEV1v128;
import nfc.tech.MifareUltralightEV1v48;
import nfc.tech.NTAG210;
import nfc.tech.NTAG212;
import nfc.tech.Ntag213;
import nfc.tech.Ntag213TT;
import nfc.tech.Ntag215;
import nfc.tech.Ntag216;

public class MifareTag {
    /**
     * Result of opening the card; initialize only ever sets OK or RECOVER_ERROR.
     */
    public enum RecoverResult {
        OK, RECOVER_ERROR, RECOVER_PARTIAL
    }
    /**
     * Outcome of checkWrite: INCOMPATIBLE_TECH when the tech string is not in supportedTechs,
     * SIZE_TOO_SMALL when the user-memory bounds are unset or the range cannot hold the payload.
     */
    public enum WriteCheck {
        OK, SIZE_TOO_SMALL, INCOMPATIBLE_TECH
    }
    
    /**
     * Returned by getProtectionStatus; UNKNOWN covers a tech without protection support, an empty
     * or null page list and a failed lookup of the configuration page.
     */
    public enum ProtectionStatus {
        NOT_PROTECTED, PROTECTED, UNKNOWN
    }
    
    /**
     * Says how raw password commands are wrapped for the reader; it stays NOT_SET until
     * detectDataExchangeMode runs, and changePasswordAsync then reuses the cached value for the
     * life of this object.
     */
    public enum DataExchangeMode {
        NOT_SET, WITHOUT_DATA_EXCHANGE_COMMAND, WITH_DATA_EXCHANGE_COMMAND
    }

    /**
     * Response data of the card ID command; null when the reader reports failure, which leaves
     * state at RECOVER_ERROR and makes readTechInfo fall back to kTechUnknown.
     */
    private byte[] uid;
    /**
     * Bytes 13 and 14 of this value drive tech detection in readTechInfo.
     */
    private byte[] atr;

    private String protocol = null;
    /**
     * These defaults stay in place until readTechInfo overwrites them; any key the MemoryLayout
     * map lacks keeps the default shown here.
     */
    private String tech = "kTechUnknown";
    private String techType = "";
    private String techName = "Unknown";
    private String techSize = null;
    /**
     * Inclusive bounds of the user-writable block range, held as signed bytes and widened with
     * ByteConverter.unsignedValue before any arithmetic; zero means not yet set, and checkWrite
     * treats that as no room.
     */
    private byte firstUserMemory = 0;
    private byte lastUserMemory = 0;
    private int blockSize = 4;
    /**
     * A byte of -1 reads back through getLastAddressUnsigned as 255, so a read started before
     * readTechInfo walks addresses 0 through 255.
     */
    private byte lastAddress = -1;
    private int totalMemoryBytesLength = -1;
    private int ndefOffset = 18;
    /**
     * Block addresses to skip: getUserPages leaves them out and writeClassicNdef steps over them;
     * null until readTechInfo finds the key.
     */
    private int[] reservedAddresses;
    private boolean ready;
    private DataExchangeMode dataExchangeMode = DataExchangeMode.NOT_SET;

    /**
     * Raw command prefixes from MemoryLayout; changePasswordAsync appends a 4-byte password to
     * rawAuthCmd and rawPassSetCmd and sends the config and unset commands unchanged.
     */
    private byte[] rawAuthCmd;
    private byte[] rawConfigSetCmd;
    private byte[] rawConfigUnsetCmd;
    private byte[] rawPassSetCmd;
    private byte[] rawPassUnsetCmd;

    private CardChannel channel;
    private RecoverResult state;

    private Card card;
    
    /**
     * One entry per block, in address order; readAllAsync replaces it with a new list each time it
     * starts.
     */
    private ArrayList<byte[]> pages = new ArrayList<>();

    /**
     * Last Classic key that authenticated; authBlock tries it before scanning the candidate keys.
     */
    private byte[] authKey = null;
    
    /**
     * Each operation kind keeps its own worker so that a new request can cancel one of the same
     * kind that has not yet started.
     */
    private SwingWorker readWorker;
    private SwingWorker writeWorker;
    private SwingWorker formatWorker;
    private SwingWorker passwordWorker;
    
    /**
     * Tech strings checkWrite accepts; unlike ultralightTechs it also holds both Classic variants.
     */
    public static ArrayList<String> supportedTechs = new ArrayList<>();
    static {
        supportedTechs.add("kTechMifareUltralight");
        supportedTechs.add("kTechMifareUltralightC");
        supportedTechs.add("kTechNTAG203");
        supportedTechs.add("kTechNTAG210");
        supportedTechs.add("kTechNTAG210u");
        supportedTechs.add("kTechNTAG212");
        supportedTechs.add("kTechNTAG213");
        supportedTechs.add("kTechNTAG213TT");
        supportedTechs.add("kTechNTAG215");
        supportedTechs.add("kTechNTAG216");
        supportedTechs.add("kTechMifareClassic1k");
        supportedTechs.add("kTechMifareClassic4k");
        supportedTechs.add("kTechMifareUltralightEV1v48");
        supportedTechs.add("kTechMifareUltralightEV1v128");
    }
    
    /**
     * Techs written block by block from firstUserMemory and allowed to be formatted; both Classic
     * variants are left out.
     */
    public static ArrayList<String> ultralightTechs = new ArrayList<>();
    static {
        ultralightTechs.add("kTechMifareUltralight");
        ultralightTechs.add("kTechMifareUltralightC");
        ultralightTechs.add("kTechNTAG203");
        ultralightTechs.add("kTechNTAG210");
        ultralightTechs.add("kTechNTAG210u");
        ultralightTechs.add("kTechNTAG212");
        ultralightTechs.add("kTechNTAG213");
        ultralightTechs.add("kTechNTAG213TT");
        ultralightTechs.add("kTechNTAG215");
        ultralightTechs.add("kTechNTAG216");
        ultralightTechs.add("kTechMifareUltralightEV1v48");
        ultralightTechs.add("kTechMifareUltralightEV1v128");
    }
    
    // techs supporting protection
    public static ArrayList<String> protectionTechs = new ArrayList<>();
    static {
        protectionTechs.add("kTechNTAG210");
        protectionTechs.add("kTechNTAG212");
        protectionTechs.add("kTechNTAG213");
        protectionTechs.add("kTechNTAG213TT");
        protectionTechs.add("kTechNTAG215");
        protectionTechs.add("kTechNTAG216");
        protectionTechs.add("kTechMifareUltralightEV1v48");
        protectionTechs.add("kTechMifareUltralightEV1v128");
    }
    
    /**
     * Holds the same entries as ultralightTechs; isAuthTech tests membership in it.
     */
    public static ArrayList<String> authTechs = new ArrayList<>();
    static {
        authTechs.add("kTechMifareUltralight");
        authTechs.add("kTechMifareUltralightC");
        authTechs.add("kTechNTAG203");
        authTechs.add("kTechNTAG210");
        authTechs.add("kTechNTAG210u");
        authTechs.add("kTechNTAG212");
        authTechs.add("kTechNTAG213");
        authTechs.add("kTechNTAG213TT");
        authTechs.add("kTechNTAG215");
        authTechs.add("kTechNTAG216");
        authTechs.add("kTechMifareUltralightEV1v48");
        authTechs.add("kTechMifareUltralightEV1v128");
    }
    
    /**
     * All card I/O for the UID happens here at once, so callers should check getState before use
     * and then call readTechInfo.
     */
    public MifareTag(Card card) {
        this.card = card;
        initialize();
    }
    
    public byte[] getUid() {
        return uid;
    }
    
    public byte[] getAtr() {
        return atr;
    }
    
    public String getProtocol() {
        return protocol;
    }
    
    public String getTech() {
        return tech;
    }
    
    public String getTechType() {
        return techType;
    }
    
    public String getTechName() {
        return techName;
    }
    
    public String getTechSize() {
        return techSize;
    }
    
    public int getNdefOffset() {
        return ndefOffset;
    }
    
    public int getBlockSize() {
        return blockSize;
    }
    
    public byte getLastAddress() {
        return lastAddress;
    }
    
    /**
     * Widens the signed byte without sign extension: a stored (byte) 0xE6, which is -26, gives
     * 230.
     */
    public int getLastAddressUnsigned() {
        return lastAddress & 0x000000FF;
    }
    
    public int getTotalMemoryBytesLength() {
        return totalMemoryBytesLength;
    }
    
    public byte getFirstUserMemory() {
        return firstUserMemory;
    }
    
    public byte getLastUserMemory() {
        return lastUserMemory;
    }
    
    /**
     * These membership checks compare tech strings exactly, so they give meaningful answers only
     * after readTechInfo has set tech.
     */
    public boolean isUltralightFamily() {
        return ultralightTechs.contains(getTech());
    }
    
    public boolean supportsProtection() {
        return protectionTechs.contains(getTech());
    }
    
    public boolean isAuthTech() {
        return authTechs.contains(getTech());
    }
    
    /**
     * Needs a prior readAllAsync so that pages holds the config page; the whole stored page is
     * compared byte for byte with the tech's protectedConfig, so a difference in any byte yields
     * NOT_PROTECTED. If pages is shorter than the config page index, the IndexOutOfBoundsException
     * is logged and UNKNOWN comes back.
     */
    public ProtectionStatus getProtectionStatus() {
        ProtectionStatus status = ProtectionStatus.UNKNOWN;
        if (supportsProtection() && pages != null && !pages.isEmpty()) {
            try {
                if ("kTechNTAG216".equals(getTech())) {
                    byte[] conf = pages.get(Ntag216.configPage);
                    if (Arrays.equals(conf, Ntag216.protectedConfig)) {
                        status = ProtectionStatus.PROTECTED;
                    } else {
                        status = ProtectionStatus.NOT_PROTECTED;
                    }
                } else if ("kTechNTAG215".equals(getTech())) {
                    byte[] conf = pages.get(Ntag215.configPage);
                    if (Arrays.equals(conf, Ntag215.protectedConfig)) {
                        status = ProtectionStatus.PROTECTED;
                    } else {
                        status = ProtectionStatus.NOT_PROTECTED;
                    }
                } else if ("kTechNTAG213".equals(getTech())) {
                    byte[] conf = pages.get(Ntag213.configPage);
                    if (Arrays.equals(conf, Ntag213.protectedConfig)) {
                        status = ProtectionStatus.PROTECTED;
                    } else {
                        status = ProtectionStatus.NOT_PROTECTED;
                    }
                } else if ("kTechNTAG213TT".equals(getTech())) {
                    byte[] conf = pages.get(Ntag213TT.configPage);
                    if (Arrays.equals(conf, Ntag213TT.protectedConfig)) {
                        status = ProtectionStatus.PROTECTED;
                    } else {
                        status = ProtectionStatus.NOT_PROTECTED;
                    }
                } else if ("kTechNTAG212".equals(getTech())) {
                    byte[] conf = pages.get(NTAG212.configPage);
                    if (Arrays.equals(conf, NTAG212.protectedConfig)) {
                        status = ProtectionStatus.PROTECTED;
                    } else {
                        status = ProtectionStatus.NOT_PROTECTED;
                    }
                } else if ("kTechNTAG210".equals(getTech())) {
                    byte[] conf = pages.get(NTAG210.configPage);
                    if (Arrays.equals(conf, NTAG210.protectedConfig)) {
                        status = ProtectionStatus.PROTECTED;
                    } else {
                        status = ProtectionStatus.NOT_PROTECTED;
                    }
                } else if ("kTechMifareUltralightEV1v48".equals(getTech())) {
                    byte[] conf = pages.get(MifareUltralightEV1v48.configPage);
                    if (Arrays.equals(conf, MifareUltralightEV1v48.protectedConfig)) {
                        status = ProtectionStatus.PROTECTED;
                    } else {
                        status = ProtectionStatus.NOT_PROTECTED;
                    }
                } else if ("kTechMifareUltralightEV1v128".equals(getTech())) {
                    byte[] conf = pages.get(MifareUltralightEV1v128.configPage);
                    if (Arrays.equals(conf, MifareUltralightEV1v128.protectedConfig)) {
                        status = ProtectionStatus.PROTECTED;
                    } else {
                        status = ProtectionStatus.NOT_PROTECTED;
                    }
                }
            } catch (Exception e) {
                ErrorLog.logException(e);
            }
        }
        return status;
    }
    
    /**
     * Checks run in order and the first failure wins; length is compared with the whole user range
     * from getTotalMemorySize, which ignores reserved addresses and the two header bytes
     * writeClassicNdef prepends.
     */
    public WriteCheck checkWrite(int length) {

        if (! supportedTechs.contains(getTech())) {
            return WriteCheck.INCOMPATIBLE_TECH;
        }

        // A zero bound is the field default, so reaching this return means readTechInfo did not
        // supply the value.
        if (firstUserMemory == 0) {
            return WriteCheck.SIZE_TOO_SMALL;
        }

        if (lastUserMemory == 0) {
            return WriteCheck.SIZE_TOO_SMALL;
        }

        if (getTotalMemorySize() < length) {
            return WriteCheck.SIZE_TOO_SMALL;
        }
        
        return WriteCheck.OK;
    }
    
    /**
     * Size of the inclusive range times the block size: first 4, last 39 and block size 4 give (39
     * - 4) * 4 + 4 = 144 bytes. With both bounds zero it still returns one block's worth.
     */
    public int getTotalMemorySize() {
        int first = ByteConverter.unsignedValue(firstUserMemory);
        int last = ByteConverter.unsignedValue(lastUserMemory);
        return (last - first) * blockSize + blockSize;
    }

    public ArrayList<byte[]> getPages() {
        return pages;
    }

    /**
     * Returns null when nothing has been read. Without reserved addresses it returns the pages
     * list itself, including blocks outside the user range; otherwise it builds a new list of
     * pages whose index lies within firstUserMemory..lastUserMemory and is not reserved. Example:
     * bounds 4..6 with 5 reserved yields pages 4 and 6.
     */
    public ArrayList<byte[]> getUserPages() {
        ArrayList<byte[]> userMemory = null;
        if (pages != null && !pages.isEmpty()) {
            userMemory = new ArrayList<>();
            if (reservedAddresses != null && reservedAddresses.length > 0) {
                int firstUserMem = ByteConverter.unsignedValue(firstUserMemory);
                int lastUserMem = ByteConverter.unsignedValue(lastUserMemory);   
                for (int index = 0; index < pages.size(); index++) {
                    // Copies index into an effectively final local so the lambda below can capture
                    // it.
                    int currentIndex = index;
                    if (IntStream.of(reservedAddresses).noneMatch(x -> x == currentIndex)) {
                        if (currentIndex >= firstUserMem && currentIndex <= lastUserMem) {
                            userMemory.add(pages.get(currentIndex));
                        }
                    }
                }
            } else {
                userMemory = pages;
            }
        }
        return userMemory;
    }
    
    public RecoverResult getState() {
        return state;
    }
    
    /**
     * state starts at RECOVER_ERROR, and only a non-null UID lifts it to OK; a null card, a null
     * channel or a failed ID command all leave the error state.
     */
    private void initialize() {
        state = RecoverResult.RECOVER_ERROR;
        if (card != null) {
            atr = card.getATR().getBytes();
            protocol = card.getProtocol();
            channel = card.getBasicChannel();
            if (channel != null) {
                uid = readCardId();
                if (uid != null) {
                    state = RecoverResult.OK;
                }
            }
        }
    }

    /**
     * Requires a UID and an ATR of at least 15 bytes; otherwise tech stays kTechUnknown while the
     * layout fields keep their earlier values. ATR bytes 13 and 14 go to
     * MemoryLayout.buildTechInfo, which also receives this object.
     */
    public void readTechInfo() {
        tech = "kTechUnknown";
        techName = "Unknown";
        if (uid != null && atr != null && atr.length >= 15) {
            byte[] CNBytes = new byte[] { atr[13], atr[14] };
            HashMap<String, Object> techInfo = MemoryLayout.buildTechInfo(CNBytes, this);
            // tech is taken without a key check; if the map lacks kCardTech, HashMap.get yields
            // null and every list membership test then fails.
            tech = (String) techInfo.get("kCardTech");
            if (techInfo.containsKey("kCardTechType")) {
                techType = (String) techInfo.get("kCardTechType");
            }
            if (techInfo.containsKey("kCardTechName")) {
                techName = (String) techInfo.get("kCardTechName");
            }
            if (techInfo.containsKey("kCardTechSize")) {
                techSize = (String) techInfo.get("kCardTechSize");
            }
            if (techInfo.containsKey("kCardTechBlockSize")) {
                // These casts unbox the map's Object values, so the map must hold Integer, Byte,
                // int[] and byte[] values under these keys, or a ClassCastException leaves this
                // method.
                blockSize = (int) techInfo.get("kCardTechBlockSize");
            }
            if (techInfo.containsKey("kCardTechLastAddress")) {
                lastAddress = (byte) techInfo.get("kCardTechLastAddress");
            }
            if (techInfo.containsKey("kCardTechTotalMemoryBytesLength")) {
                totalMemoryBytesLength = (int) techInfo.get("kCardTechTotalMemoryBytesLength");
            }
            if (techInfo.containsKey("kCardTechNDEFOffset")) {
                ndefOffset = (int) techInfo.get("kCardTechNDEFOffset");
            }
            if (techInfo.containsKey("kCardTechFirstUserMemory")) {
                firstUserMemory = (byte) techInfo.get("kCardTechFirstUserMemory");
            }
            if (techInfo.containsKey("kCardTechLastUserMemory")) {
                lastUserMemory = (byte) techInfo.get("kCardTechLastUserMemory");
            }
            if (techInfo.containsKey("kCardTechReservedAddress")) {
                reservedAddresses = (int[]) techInfo.get("kCardTechReservedAddress");
            }
            if (techInfo.containsKey("kCardTechRawCmdAuth")) {
                rawAuthCmd = (byte[]) techInfo.get("kCardTechRawCmdAuth");
            }
            if (techInfo.containsKey("kCardTechRawCmdAuthConfigSet")) {
                rawConfigSetCmd = (byte[]) techInfo.get("kCardTechRawCmdAuthConfigSet");
            }
            if (techInfo.containsKey("kCardTechRawCmdAuthConfigUnset")) {
                rawConfigUnsetCmd = (byte[]) techInfo.get("kCardTechRawCmdAuthConfigUnset");
            }
            if (techInfo.containsKey("kCardTechRawCmdAuthPassSet")) {
                rawPassSetCmd = (byte[]) techInfo.get("kCardTechRawCmdAuthPassSet");
            }
            if (techInfo.containsKey("kCardTechRawCmdAuthPassUnset")) {
                rawPassUnsetCmd = (byte[]) techInfo.get("kCardTechRawCmdAuthPassUnset");
            }
        }
    }

    /**
     * Reads from address 0 up to lastAddress on a background thread, then calls onCardMemoryRead
     * on the JavaFX thread whatever happened; callers learn what was read by inspecting getPages.
     */
    public void readAllAsync(RequestListener listener) {
        // Only a worker that has not started is cancelled; a running read carries on while the
        // field points at the new one.
        if (readWorker != null && readWorker.getState() == SwingWorker.StateValue.PENDING) {
            readWorker.cancel(true);
        }
        readWorker = new SwingWorker<Boolean, byte[]>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                return work();
            }
            private Boolean work() {
                try {
                    // Replacing the list first keeps pages from an earlier read out of the new
                    // result.
                    pages = new ArrayList<>();
                    int blockSize = getBlockSize();
                    int currentAddress = 0;
                    int lastAddress = getLastAddressUnsigned();
                    int retry = 0;
                    
                    // Reading stops at lastAddress or after five failed block reads in total;
                    // later successes do not reset the count, and a failed address is retried
                    // rather than skipped.
                    while (retry < 5 && currentAddress <= lastAddress) {
                        byte[] data = readBlock((byte) currentAddress);
                        if (data != null) {
                            // A single read can return several blocks, so the response is cut into
                            // blockSize pieces and each whole piece advances currentAddress.
                            // Example: 16 bytes at address 0 with block size 4 add pages 0 to 3,
                            // and the next read asks for address 4. A leftover piece shorter than
                            // a block is dropped, and the last read may add pages past
                            // lastAddress.
                            int cur = 0;
                            byte[] bytes = new byte[blockSize];
                            for (byte hex : data) {
                                bytes[cur] = hex;
                                cur++;
                                if (cur >= blockSize) {
                                    pages.add(bytes);
                                    bytes = new byte[blockSize];
                                    cur = 0;
                                    currentAddress++;
                                }
                            }
                        } else {
                            retry++;
                        }
                    }
                } catch (Exception e) {
                    ErrorLog.logException(e);
                }
                return true;
            }
            @Override
            public void done() {
                Platform.runLater(() -> {
                    listener.onCardMemoryRead(MifareTag.this);
                });
            }
        };
        readWorker.execute();
    }
    
    /**
     * Runs writeNdef off the UI thread and reports success or failure on the JavaFX thread; an
     * exception counts as failure.
     */
    public void writeNdefAsync(RequestListener listener, byte[] data) {
        if (writeWorker != null && writeWorker.getState() == SwingWorker.StateValue.PENDING) {
            writeWorker.cancel(true);
        }
        writeWorker = new SwingWorker<Boolean, Void>() {
            // A worker field rather than a local, so done, which runs after doInBackground, can
            // read the outcome without calling get.
            boolean success = false;
            @Override
            protected Boolean doInBackground() throws Exception {
                return work();
            }
            private Boolean work() {
                try {
                    success = writeNdef(data);
                } catch (Exception e) {
                    ErrorLog.logException(e);
                }
                return success;
            }
            @Override
            public void done() {
                Platform.runLater(() -> {
                    if (success) {
                        listener.onWriteSucceeded(MifareTag.this);
                    } else {
                        listener.onWriteFailed(MifareTag.this);
                    }
                });
            }
        };
        writeWorker.execute();
    }
    
    /**
     * Writes zeros over the whole user range starting at firstUserMemory and reports the outcome
     * on the JavaFX thread.
     */
    public void formatAsync(RequestListener listener) {
        if (formatWorker != null && formatWorker.getState() == SwingWorker.StateValue.PENDING) {
            formatWorker.cancel(true);
        }
        formatWorker = new SwingWorker<Boolean, Void>() {
            boolean success = false;
            @Override
            protected Boolean doInBackground() throws Exception {
                return work();
            }
            private Boolean work() {
                try {
                    // The buffer is exactly the user range: 144 bytes with block size 4 become 36
                    // block writes from the first user block.
                    int totalMemory = getTotalMemorySize();
                    byte[] data = new byte[totalMemory];
                    for (int index = 0; index <= totalMemory - 1; index++) {
                        data[index] = 0x00;    
                    }
    
                    // only the Ultralight family: zeroing blocks in a row would erase a Classic tag's sector trailers, its keys
                    success = isUltralightFamily() && writeBlocks(getFirstUserMemory(), data);
                } catch (Exception e) {
                    ErrorLog.logException(e);
                }
                return success;
            }
            @Override
            public void done() {
                Platform.runLater(() -> {
                    if (success) {
                        listener.onFormatSucceeded(MifareTag.this);
                    } else {
                        listener.onFormatFailed(MifareTag.this);
                    }
                });
            }
        };
        formatWorker.execute();
    }
    
    /**
     * A non-null oldPassword authenticates first; a non-null newPassword then sends the config-set
     * and password-set commands, while null sends the unset pair. Each password becomes the first
     * 4 bytes of UidHasher.hash of the string. Any failed check throws a plain Exception, which is
     * caught and logged, leaving success false.
     */
    public void changePasswordAsync(RequestListener listener, String oldPassword, String newPassword) {
        if (passwordWorker != null && passwordWorker.getState() == SwingWorker.StateValue.PENDING) {
            passwordWorker.cancel(true);
        }
        passwordWorker = new SwingWorker<Boolean, Void>() {
            boolean success = false;
            @Override
            protected Boolean doInBackground() throws Exception {
                return work();
            }
            private Boolean work() {
                try {
                    // Readers whose name contains this model string are refused before any command
                    // is sent.
                    String currentTerminalName = ReaderManager.getInstance().getReaderName();
                    if (currentTerminalName != null && currentTerminalName.contains("ACR1256U")) {
                        ErrorLog.logMessage("Incompatible Reader");
                        throw new Exception();
                    }
                    
                    // The probe runs once per tag object, followed by a 500 ms pause before the
                    // next command.
                    if (dataExchangeMode == DataExchangeMode.NOT_SET) {
                        detectDataExchangeMode();
                        Thread.sleep(500);
                    }
                    
                    if (oldPassword != null) { // authenticate first if password is present
                        byte[] oPwd = ByteConverter.subBytes(UidHasher.hash(oldPassword), 0, 4);
                        byte[] authCmd = ByteConverter.concatBytes(rawAuthCmd, oPwd);

                        // The two modes use different wrappers and different success tests:
                        // wrapped replies must start with two fixed bytes followed by a status
                        // byte of 0x00 or 0x02, and unwrapped auth replies must be exactly two
                        // zero bytes at the start.
                        if (dataExchangeMode == DataExchangeMode.WITH_DATA_EXCHANGE_COMMAND) {
                            byte[] repAuth = transmitRaw(TerminalDrivers.getInstance().wrapWithDataExchange(authCmd).getBytes());
                            if (repAuth != null && repAuth.length >= 3) {
                                if (repAuth[0] != (byte) 0xD5 || repAuth[1] != (byte) 0x43 || (repAuth[2] != (byte) 0x00 && repAuth[2] != (byte) 0x02)) {
                                    throw new Exception();
                                }
                            } else {
                                throw new Exception();
                            }
                            ErrorLog.logMessage("Password auth: OK");
                        } else {
                            byte[] repAuth = transmitRaw(TerminalDrivers.getInstance().wrapWithoutDataExchange(authCmd).getBytes());
                            if (repAuth != null && repAuth.length >= 2) {
                                if (repAuth[0] != (byte) 0x00 || repAuth[1] != (byte) 0x00) {
                                    throw new Exception();
                                }
                            } else {
                                throw new Exception();
                            }
                            ErrorLog.logMessage("Password auth: OK");
                        }
                    }

                    if (newPassword != null) { // if new password is present, set configs and new password
                        byte[] nPwd = ByteConverter.subBytes(UidHasher.hash(newPassword), 0, 4);
                        byte[] pwdSetCmd = ByteConverter.concatBytes(rawPassSetCmd, nPwd);

                        if (dataExchangeMode == DataExchangeMode.WITH_DATA_EXCHANGE_COMMAND) {
                            // The config command is sent before the password command, and both
                            // replies are checked only after both are sent, so a rejected password
                            // write can follow an already applied config change.
                            byte[] repAuthConfigSet = transmitRaw(TerminalDrivers.getInstance().wrapWithDataExchange(rawConfigSetCmd).getBytes());
                            byte[] repAuthPwdSet = transmitRaw(TerminalDrivers.getInstance().wrapWithDataExchange(pwdSetCmd).getBytes());
                            if (repAuthConfigSet != null && repAuthPwdSet != null && repAuthPwdSet.length >= 2 &&  repAuthConfigSet.length >= 2) {
                                if (repAuthConfigSet[0] != (byte) 0xD5 || repAuthConfigSet[1] != (byte) 0x43 || (repAuthConfigSet[2] != (byte) 0x00 && repAuthConfigSet[2] != (byte) 0x02) ||
                                        repAuthPwdSet[0] != (byte) 0xD5 || repAuthPwdSet[1] != (byte) 0x43 || (repAuthPwdSet[2] != (byte) 0x00 && repAuthPwdSet[2] != (byte) 0x02)) {
                                    throw new Exception();
                                }
                            } else {
                                throw new Exception();
                            }
                            ErrorLog.logMessage("Password set config: OK");
                        } else {
                            // Without wrapping, the first byte of each reply must equal 0x0A.
                            byte[] repAuthConfigSet = transmitRaw(TerminalDrivers.getInstance().wrapWithoutDataExchange(rawConfigSetCmd).getBytes());
                            byte[] repAuthPwdSet = transmitRaw(TerminalDrivers.getInstance().wrapWithoutDataExchange(pwdSetCmd).getBytes());
                            if (repAuthConfigSet != null && repAuthPwdSet != null && repAuthPwdSet.length >= 1 &&  repAuthConfigSet.length >= 1) {
                                if (repAuthConfigSet[0] != (byte) 0x0A || repAuthPwdSet[0] != (byte) 0x0A) {
                                    throw new Exception();
                                }
                            } else {
                                throw new Exception();
                            }
                            ErrorLog.logMessage("Password set config: OK");
                        }
                    } else { // new password == null => configs unset
                        // The unset pair is sent as it came from MemoryLayout, with no password
                        // appended, and its replies are tested as on the set path.
                        if (dataExchangeMode == DataExchangeMode.WITH_DATA_EXCHANGE_COMMAND) {
                            byte[] repAuthConfigUnset = transmitRaw(TerminalDrivers.getInstance().wrapWithDataExchange(rawConfigUnsetCmd).getBytes());
                            byte[] repAuthPwdUnset = transmitRaw(TerminalDrivers.getInstance().wrapWithDataExchange(rawPassUnsetCmd).getBytes());
                            if (repAuthConfigUnset != null && repAuthPwdUnset != null && repAuthConfigUnset.length >= 2 && repAuthPwdUnset.length >= 2) {
                                if (repAuthConfigUnset[0] != (byte) 0xD5 || repAuthConfigUnset[1] != (byte) 0x43 || (repAuthConfigUnset[2] != (byte) 0x00 && repAuthConfigUnset[2] != (byte) 0x02) ||
                                        repAuthPwdUnset[0] != (byte) 0xD5 || repAuthPwdUnset[1] != (byte) 0x43 || (repAuthPwdUnset[2] != (byte) 0x00 && repAuthPwdUnset[2] != (byte) 0x02)) {
                                    throw new Exception();
                                }
                            } else {
                                throw new Exception();
                            }
                            ErrorLog.logMessage("Password set config: OK");
                        } else {
                            byte[] repAuthConfigUnset = transmitRaw(TerminalDrivers.getInstance().wrapWithoutDataExchange(rawConfigUnsetCmd).getBytes());
                            byte[] repAuthPwdUnset = transmitRaw(TerminalDrivers.getInstance().wrapWithoutDataExchange(rawPassUnsetCmd).getBytes());
                            if (repAuthConfigUnset != null && repAuthPwdUnset != null && repAuthPwdUnset.length >= 1 &&  repAuthConfigUnset.length >= 1) {
                                if (repAuthConfigUnset[0] != (byte) 0x0A || repAuthPwdUnset[0] != (byte) 0x0A) {
                                    throw new Exception();
                                }
                            } else {
                                throw new Exception();
                            }
                            ErrorLog.logMessage("Password unset config: OK");
                        }
                    }
                    success = true;
                } catch (Exception e) {
                    ErrorLog.logException(e);
                }
                return success;
            }
            @Override
            public void done() {
                // Unset callbacks fire only when an old password was given and the new one is
                // null; every other combination, including both null, goes to the set callbacks.
                Platform.runLater(() -> {
                    if (success) {
                        if (oldPassword != null && newPassword == null) { // unset password
                            listener.onPasswordUnsetSucceeded(MifareTag.this);
                        } else { // set password
                            listener.onPasswordSetSucceeded(MifareTag.this);
                        }
                    } else {
                        if (oldPassword != null && newPassword == null) { // unset password
                            listener.onPasswordUnsetFailed(MifareTag.this);
                        } else { // set password
                            listener.onPasswordSetFailed(MifareTag.this);
                        }
                    }
                });
            }
        };
        passwordWorker.execute();
    }

    /**
     * read card id
     *
     * @return card id
     */
    private byte[] readCardId() {
        byte[] cardID = null;
        if (channel != null) {
            try {
                TerminalDrivers terminalDrivers = TerminalDrivers.getInstance();
                // Only the data bytes are kept; ResponseAPDU.getData drops the two trailing status
                // bytes.
                ResponseAPDU response = channel.transmit(terminalDrivers.getCardIdCommand());
                if (terminalDrivers.isSuccess(response)) {
                    cardID = response.getData();
                } else {
                    ErrorLog.logMessage("Err: Unable to get card ID");
                }
                // When ReaderManager asks for a deselect, a reset command follows; its response is
                // not checked.
                if (ReaderManager.getInstance().shouldDeselect()) {
                    channel.transmit(terminalDrivers.getResetCommand());
                }
            } catch (CardException e) {
                ErrorLog.logException(e);
            }
        }
        return cardID;
    }

    /**
     * read block at address
     *
     * @param blockAddress address of block
     * @return block data
     */
    public byte[] readBlock(byte blockAddress) {
        byte[] data = null;
        if (channel != null) {
            try {
                // authBlock reports success at once for non-Classic techs; any failure here yields
                // null, which readAllAsync counts as one retry.
                if (authBlock(blockAddress)) {
                    TerminalDrivers terminalDrivers = TerminalDrivers.getInstance();
                    CommandAPDU commandAPDU = terminalDrivers.getReadCommand(blockAddress);
                    ResponseAPDU response = channel.transmit(commandAPDU);
                    if (terminalDrivers.isSuccess(response)) {
                        data = response.getData();
                    } else {
                        ErrorLog.logMessage("Err: Unable to read block " + ByteConverter.bytesToHex(new byte[]{blockAddress}));
                    }
                } else {
                    ErrorLog.logMessage("Err: Unable to auth block " + ByteConverter.bytesToHex(new byte[]{blockAddress}));
                }
            } catch (Exception e) {
                ErrorLog.logException(e);
                data = null;
            }
        }
        return data;
    }
    
    /**
     * Logs the address and data, authenticates, then sends the write APDU; an auth failure is
     * thrown internally and logged like a transmit error, so either way false comes back.
     */
    public boolean writeBlock(byte blockAddress, byte[] data) {
        boolean isOk = false;
        if (channel != null) {
            try {
                if (authBlock(blockAddress)) {
                    ErrorLog.logMessage("Write block " + ByteConverter.bytesToHex(new byte[]{blockAddress}) + " with: " + ByteConverter.bytesToHex(data));
                    TerminalDrivers terminalDrivers = TerminalDrivers.getInstance();
                    CommandAPDU commandAPDU = terminalDrivers.getWriteCommand(blockAddress, data);
                    ResponseAPDU response = channel.transmit(commandAPDU);
                    if (terminalDrivers.isSuccess(response)) {
                        isOk = true;
                    } else {
                        ErrorLog.logMessage("Err: Unable to write block " + ByteConverter.bytesToHex(new byte[]{blockAddress}));
                    }
                } else {
                    throw new Exception("Err: Unable to auth block " + ByteConverter.bytesToHex(new byte[]{blockAddress}));
                }
            } catch (Exception e) {
                ErrorLog.logException(e);
            }
        }
        return isOk;
    }

    /**
     * try to auth block if card with auth is available
     *
     * @param blockAddress address of block
     * @return true if auth is successful, false otherwise
     */
    private boolean authBlock(byte blockAddress) {
        boolean isOk = false;
        if ("kTechMifareClassic1k".equals(tech) || "kTechMifareClassic4k".equals(tech)) {
            // The cached key is tried without reloading it, relying on the reader still holding it
            // from the last successful loadKey.
            if (authKey != null) {
                if (authenticateBlock(blockAddress, TerminalDrivers.KeyType.KEY_A)) {
                    isOk = true;
                }
            }
            if (!isOk) {
                // Each candidate is loaded, then tried as key A, and the first one that
                // authenticates is cached; if none does, false is returned. Only key A is ever
                // attempted.
                for (byte[] key : MifareClassic1k.MANUFACTURER_UIDS) {
                    if (loadKey(key)) {
                        if (authenticateBlock(blockAddress, TerminalDrivers.KeyType.KEY_A)) {
                            authKey = key;
                            isOk = true;
                            break;
                        }
                    }
                }
            }
        } else {
            isOk = true;
        }
        return isOk;
    }

    /**
     * write data beginning at block address (ignore reserved memory addresses)
     * NDEF message length specification is included
     *
     * @param data data to write
     * @return true if write is successful, false otherwise
     */
    public boolean writeNdef(byte[] data) {
        // Classic tags go through writeClassicNdef with its header and reserved-address skipping;
        // every other tech writes data unchanged from firstUserMemory, so the caller must supply
        // any length framing.
        boolean isOk;
        if ("kTechMifareClassic1k".equals(tech) || "kTechMifareClassic4k".equals(tech)) {
            isOk = writeClassicNdef(data);
        } else {
            isOk = writeBlocks(getFirstUserMemory(), data);
        }
        return isOk;
    }
    
    private boolean writeClassicNdef(byte[] data) {
        boolean isOk = true;

        // Writing starts at block 4; the upper bound is 0x3F (63) for 1k and 0xFF (255) for 4k,
        // and the loop test is exclusive, so the bound itself is never written.
        byte firstNDEFSector = 0x04;
        byte lastNDEFSector = 0x3F;
        if ("kTechMifareClassic4k".equals(tech)) {
            firstNDEFSector = 0x04;
            lastNDEFSector = (byte) 0xFF;
        }

        int currentAddress = ByteConverter.unsignedValue(firstNDEFSector);
        // Two zero bytes go in front of the data: 30 bytes become 32, which with a 16-byte block
        // size are written as two blocks at addresses 4 and 5.
        data = ByteConverter.concatBytes(new byte[] { 0x00, 0x00 }, data);
        int lastUserAddress = ByteConverter.unsignedValue(lastNDEFSector);

        ArrayList<byte[]> blocks = ByteConverter.splitByteArray(data, getBlockSize());

        for (byte[] mBytes : blocks) {
            boolean isAddressValid = false;
            // Steps past reserved addresses: with 7 reserved, the block after the one at 6 lands
            // on 8. If the range runs out the whole write reports failure, and blocks already
            // written stay written.
            while (!isAddressValid && currentAddress < lastUserAddress) {
                int curAddr = currentAddress;
                // reservedAddresses must have been set by readTechInfo; IntStream.of on null
                // throws NullPointerException, which writeNdefAsync logs and reports as a failed
                // write.
                if (IntStream.of(reservedAddresses).noneMatch(x -> x == curAddr)) {
                    isAddressValid = true;
                } else {
                    currentAddress++;
                }
            }

            if (!isAddressValid) {
                isOk = false;
                break;
            }
            if (!writeBlock((byte) currentAddress, mBytes)) {
                isOk = false;
                break;
            }
            currentAddress++;
        }
        return isOk;
    }

    /**
     * write blocks beginning at block address
     *
     * @param fromBlockAddress address of block
     * @param data             data to write
     * @return true if write is successful, false otherwise
     */
    public boolean writeBlocks(byte fromBlockAddress, byte[] data) {
        // Writes one piece per consecutive address with no reserved-address skipping, stopping at
        // the first failed block; earlier blocks stay written.
        boolean isOk = true;
        int currentAddress = ByteConverter.unsignedValue(fromBlockAddress);
        ArrayList<byte[]> blocks = ByteConverter.splitByteArray(data, getBlockSize());

        for (byte[] mBytes : blocks) {
            if (!writeBlock((byte) currentAddress, mBytes)) {
                isOk = false;
                break;
            }
            currentAddress++;
        }
        return isOk;
    }

    /**
     * load authentication key to reader
     *
     * @param key authentication key
     * @return true if successful
     */
    public boolean loadKey(byte[] key) {
        // Places the key in the reader; authenticateBlock then uses whichever key was loaded last.
        boolean isLoaded = false;
        if (channel != null) {
            try {
                TerminalDrivers terminalDrivers = TerminalDrivers.getInstance();
                CommandAPDU commandAPDU = terminalDrivers.getLoadKeyCommand(key);
                ResponseAPDU response = channel.transmit(commandAPDU);
                if (terminalDrivers.isSuccess(response)) {
                    ErrorLog.logMessage("Loaded key");
                    isLoaded = true;
                } else {
                    ErrorLog.logMessage("Err: Unable to load authentication key");
                }
            } catch (Exception e) {
                ErrorLog.logException(e);
                isLoaded = false;
            }
        }
        return isLoaded;
    }

    /**
     Authenticate block with block address and key type
     * @param blockAddress address of block
     * @param keyType key type
     * @return true if authentication successful, false otherwise
     */
    public boolean authenticateBlock(byte blockAddress, TerminalDrivers.KeyType keyType) {
        // Returns false for a null channel, a non-success status or an exception.
        boolean isOk;
        if (channel != null) {
            try {
                TerminalDrivers terminalDrivers = TerminalDrivers.getInstance();
                CommandAPDU commandAPDU = terminalDrivers.getAuthCommand(blockAddress, keyType);
                ResponseAPDU response = channel.transmit(commandAPDU);
                if (terminalDrivers.isSuccess(response)) {
                    isOk = true;
                } else {
                    ErrorLog.logMessage("Err: Unable to authenticate block " + ByteConverter.bytesToHex(new byte[]{blockAddress}));
                    isOk = false;
                }
            } catch (Exception e) {
                ErrorLog.logException(e);
                isOk = false;
            }
        } else {
            isOk = false;
        }
        return isOk;
    }
    
    /**
     * Transmit raw data to reader
     * @param apdu apdu to be transmitted
     * @return response
     */
    public byte[] transmitRaw(byte[] apdu) {
        // Sends the caller's bytes unchanged as an APDU and returns only the response data without
        // the status word; a non-success status or an exception returns null, which
        // changePasswordAsync treats as a failure.
        byte[] data = null;
        if (channel != null) {
            try {
                TerminalDrivers terminalDrivers = TerminalDrivers.getInstance();
                CommandAPDU commandAPDU = new CommandAPDU(apdu);
                ResponseAPDU response = channel.transmit(commandAPDU);
                if (terminalDrivers.isSuccess(response)) {
                    data = response.getData();
                } else {
                    ErrorLog.logMessage("Err: Unable to send raw data " + ByteConverter.bytesToHex(apdu));
                }
            } catch (Exception e) {
                ErrorLog.logException(e);
                data = null;
            }
        }
        return data;
    }
    
    public void detectDataExchangeMode() {
        // The default is set before probing, so an exception, a null reply or a reply of two bytes
        // or fewer leaves WITHOUT_DATA_EXCHANGE_COMMAND in place.
        dataExchangeMode = DataExchangeMode.WITHOUT_DATA_EXCHANGE_COMMAND;
        try {
            byte[] response = transmitRaw(TerminalDrivers.getInstance().getDataExchangeProbe().getBytes());
            if (response != null && response.length > 2 ) {
                if (response[0] == (byte) 0xD5 && response[1] == (byte) 0x03) { // [D5 03 - bytes] - with data exchange command
                    dataExchangeMode = DataExchangeMode.WITH_DATA_EXCHANGE_COMMAND;
                }
            }
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }
}
