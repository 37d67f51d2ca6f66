package nfc;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import app.desktop.support.ErrorLog;

/**
 * Lists the PC/SC readers and keeps the one the tags are read on
 */
public class ReaderManager {
    public enum TerminalStatus {
        OK, NO_TERMINAL, NO_SERVICE
    }

    // PN532 based readers keep the tag selected after its id was read
    private static final String[] DESELECT_READERS = new String[]{"ACR122"};

    private static ReaderManager instance;

    private TerminalStatus status = TerminalStatus.NO_SERVICE;
    private List<CardTerminal> terminals = new ArrayList<>();
    private volatile CardTerminal terminal;
    private int selectedIndex = -1;

    public static synchronized ReaderManager getInstance() {
        if (instance == null) {
            instance = new ReaderManager();
        }
        return instance;
    }

    private ReaderManager() {
        refreshTerminals();
    }

    public void refreshTerminals() {
        try {
            terminals = TerminalFactory.getDefault().terminals().list();
            status = terminals.isEmpty() ? TerminalStatus.NO_TERMINAL : TerminalStatus.OK;
        } catch (Exception e) {
            // no PC/SC service, or no library to reach it
            ErrorLog.logException(e);
            terminals = new ArrayList<>();
            status = TerminalStatus.NO_SERVICE;
        }
    }

    public TerminalStatus getStatus() {
        return status;
    }

    public List<CardTerminal> getTerminals() {
        return terminals;
    }

    public boolean connect(int index) {
        if (index < 0 || index >= terminals.size()) {
            return false;
        }
        CardTerminal candidate = terminals.get(index);
        try {
            candidate.isCardPresent();
        } catch (CardException e) {
            ErrorLog.logException(e);
            return false;
        }
        terminal = candidate;
        selectedIndex = index;
        return true;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public CardTerminal getTerminal() {
        return terminal;
    }

    public String getReaderName() {
        CardTerminal current = terminal;
        return current != null ? current.getName() : null;
    }

    public boolean isCardPresent() {
        CardTerminal current = terminal;
        try {
            return current != null && current.isCardPresent();
        } catch (CardException e) {
            ErrorLog.logException(e);
            return false;
        }
    }

    public boolean shouldDeselect() {
        String name = getReaderName();
        if (name != null) {
            for (String reader : DESELECT_READERS) {
                if (name.contains(reader)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Card connectCard(CardTerminal cardTerminal) throws CardException {
        return cardTerminal.connect("*");
    }
}
