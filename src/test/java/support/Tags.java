package support;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import api.CardListener;
import nfc.MifareTag;
import nfc.ReaderManager;
import nfc.RequestListener;
import nfc.TerminalPoller;

/** Tag images on the two stand-in readers, as the surefire options name them, and a listener of the program's callbacks. */
public final class Tags implements CardListener, RequestListener {
    public static final Path[] READERS = {Paths.get("target", "test-tags", "reader1.bin"), Paths.get("target", "test-tags", "reader2.bin")};

    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    public volatile MifareTag tag;
    public volatile Object result;
    private TerminalPoller poller;

    public static byte[] blank(String name) {
        try {
            return Files.readAllBytes(Paths.get("stubs", name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A blank NTAG21x of the given page count, made from the NTAG213 blank. */
    public static byte[] ntag(int pages) {
        byte[] image = new byte[pages * 4];
        System.arraycopy(blank("ntag213.bin"), 0, image, 0, 20);
        image[14] = (byte) (pages == 135 ? 0x3E : pages == 231 ? 0x6D : 0x12);
        int config = (pages - 4) * 4;
        image[config - 1] = (byte) 0xBD;
        image[config] = 0x04;
        image[config + 3] = (byte) 0xFF;
        image[config + 5] = 0x05;
        for (int i = 8; i < 12; i++) {
            image[config + i] = (byte) 0xFF;
        }
        return image;
    }

    public static void put(int reader, byte[] image) {
        try {
            Files.createDirectories(READERS[reader].getParent());
            Files.write(READERS[reader], image);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void take(int reader) {
        try {
            Files.deleteIfExists(READERS[reader]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] image(int reader) {
        try {
            return Files.readAllBytes(READERS[reader]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Connects the reader and polls it, as the program does at start. */
    public void watch(int reader) {
        Fx.start();
        take(0);
        take(1);
        ReaderManager.getInstance().connect(reader);
        poller = new TerminalPoller(ReaderManager.getInstance(), this);
        poller.start();
    }

    public void stop() {
        if (poller != null) {
            poller.interrupt();
        }
        take(0);
        take(1);
    }

    /** Puts the image on the reader and waits for the program to read its tech. */
    public MifareTag tap(int reader, byte[] image) {
        put(reader, image);
        expect("onCardDetected");
        return tag;
    }

    /** Reads the whole memory of the tag, as the read and memory views do. */
    public MifareTag readAll() {
        tag.readAllAsync(this);
        expect("onCardMemoryRead");
        return tag;
    }

    public void expect(String event) {
        try {
            String next = events.poll(20, TimeUnit.SECONDS);
            if (!event.equals(next)) {
                throw new AssertionError("Expected " + event + ", got " + next);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void onCardDetected(MifareTag card) {
        tag = card;
        events.add("onCardDetected");
    }

    @Override
    public void onCardRemoved(MifareTag card) {
        events.add("onCardRemoved");
    }

    @Override
    public void onCardMemoryRead(MifareTag card) {
        events.add("onCardMemoryRead");
    }

    @Override
    public void onWriteSucceeded(MifareTag card) {
        events.add("onWriteSucceeded");
    }

    @Override
    public void onWriteFailed(MifareTag card) {
        events.add("onWriteFailed");
    }

    @Override
    public void onFormatSucceeded(MifareTag card) {
        events.add("onFormatSucceeded");
    }

    @Override
    public void onFormatFailed(MifareTag card) {
        events.add("onFormatFailed");
    }

    @Override
    public void onPasswordSetSucceeded(MifareTag card) {
        events.add("onPasswordSetSucceeded");
    }

    @Override
    public void onPasswordSetFailed(MifareTag card) {
        events.add("onPasswordSetFailed");
    }

    @Override
    public void onPasswordUnsetSucceeded(MifareTag card) {
        events.add("onPasswordUnsetSucceeded");
    }

    @Override
    public void onPasswordUnsetFailed(MifareTag card) {
        events.add("onPasswordUnsetFailed");
    }

    @Override
    public void onRequestStarted(String requestID, Object object) {
        events.add("onRequestStarted");
    }

    @Override
    public void onRequestResult(String requestID, Object object) {
        result = object;
        events.add("onRequestResult " + requestID);
    }

    @Override
    public void onRequestFinished(String requestID, Object object) {
        events.add("onRequestFinished");
    }
}
