package nfc;

import javafx.application.Platform;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import api.CardListener;
import app.desktop.support.ErrorLog;

/**
 * Watches the connected reader: reads each tag put on it and tells when it is taken off
 */
public class TerminalPoller extends Thread {
    private static final long POLL_TIMEOUT_MS = 300;

    private final ReaderManager readerManager;
    private final CardListener listener;

    public TerminalPoller(ReaderManager readerManager, CardListener listener) {
        super("TerminalPoller");
        this.readerManager = readerManager;
        this.listener = listener;
        setDaemon(true);
    }

    @Override
    public void run() {
        CardTerminal terminal = null;
        MifareTag tag = null;

        while (!isInterrupted()) {
            try {
                // follow a reader change
                CardTerminal current = readerManager.getTerminal();
                if (current != terminal) {
                    if (tag != null) {
                        notifyRemoved(tag);
                        tag = null;
                    }
                    terminal = current;
                }

                if (terminal == null) {
                    Thread.sleep(POLL_TIMEOUT_MS);
                } else if (tag == null) {
                    if (terminal.waitForCardPresent(POLL_TIMEOUT_MS)) {
                        Card card = readerManager.connectCard(terminal);
                        tag = new MifareTag(card);
                        tag.readTechInfo();
                        final MifareTag detected = tag;
                        Platform.runLater(() -> listener.onCardDetected(detected));
                    }
                } else if (terminal.waitForCardAbsent(POLL_TIMEOUT_MS)) {
                    notifyRemoved(tag);
                    tag = null;
                }
            } catch (InterruptedException e) {
                break;
            } catch (CardException e) {
                ErrorLog.logException(e);
                try {
                    Thread.sleep(POLL_TIMEOUT_MS);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
    }

    private void notifyRemoved(MifareTag tag) {
        Platform.runLater(() -> listener.onCardRemoved(tag));
    }
}
