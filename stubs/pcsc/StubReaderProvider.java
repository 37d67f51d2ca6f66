// Stand-in for a PC/SC NFC reader: a java.security.Provider offering the TerminalFactory type
// "NfcStub", with one reader per tag image file named in the system property nfcstub.tags
// (paths separated by the path separator). A tag lies on its reader while its file exists.
// It is registered by the start command and the tests, never by the program:
//   -Djava.security.properties=stubs/reader.security -Djavax.smartcardio.TerminalFactory.DefaultType=NfcStub
package pcsc;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class StubReaderProvider extends java.security.Provider {
    public static final String TYPE = "NfcStub";
    public static final String TAGS_PROPERTY = "nfcstub.tags";
    private static final long POLL_MS = 50;

    public StubReaderProvider() {
        super(TYPE, "1.0", "Stand-in PC/SC NFC reader");
        put("TerminalFactory." + TYPE, Factory.class.getName());
    }

    public static final class Factory extends TerminalFactorySpi {
        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    static final class Terminals extends CardTerminals {
        private final List<CardTerminal> readers = new ArrayList<>();

        Terminals() {
            String tags = System.getProperty(TAGS_PROPERTY, "");
            for (String tag : tags.split(File.pathSeparator)) {
                if (!tag.isEmpty()) {
                    Path file = Paths.get(tag);
                    readers.add(new Terminal(file, "Stand-in NFC Reader " + (readers.size() + 1) + " (" + file.getFileName() + ")"));
                }
            }
        }

        @Override
        public List<CardTerminal> list(State state) {
            List<CardTerminal> result = new ArrayList<>();
            for (CardTerminal reader : readers) {
                boolean present = ((Terminal) reader).isCardPresent();
                boolean wanted = state == State.ALL
                        || (present && (state == State.CARD_PRESENT || state == State.CARD_INSERTION))
                        || (!present && (state == State.CARD_ABSENT || state == State.CARD_REMOVAL));
                if (wanted) {
                    result.add(reader);
                }
            }
            return result;
        }

        @Override
        public boolean waitForChange(long timeout) throws CardException {
            List<CardTerminal> before = list(State.CARD_PRESENT);
            long end = System.currentTimeMillis() + timeout;
            while (before.equals(list(State.CARD_PRESENT))) {
                if (timeout != 0 && System.currentTimeMillis() >= end) {
                    return false;
                }
                pause();
            }
            return true;
        }
    }

    static final class Terminal extends CardTerminal {
        private final Path file;
        private final String name;

        Terminal(Path file, String name) {
            this.file = file;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!isCardPresent()) {
                throw new CardNotPresentException("No tag on " + name);
            }
            return new StubTag(file);
        }

        @Override
        public boolean isCardPresent() {
            return Files.exists(file);
        }

        @Override
        public boolean waitForCardPresent(long timeout) throws CardException {
            return waitFor(true, timeout);
        }

        @Override
        public boolean waitForCardAbsent(long timeout) throws CardException {
            return waitFor(false, timeout);
        }

        private boolean waitFor(boolean present, long timeout) throws CardException {
            long end = System.currentTimeMillis() + timeout;
            while (isCardPresent() != present) {
                if (timeout != 0 && System.currentTimeMillis() >= end) {
                    return false;
                }
                pause();
            }
            return true;
        }
    }

    private static void pause() throws CardException {
        try {
            Thread.sleep(POLL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CardException("Interrupted");
        }
    }
}
