package api;

import nfc.MifareTag;

/**
 * Tags put on and taken off the connected reader, delivered on the JavaFX thread
 */
public interface CardListener {

    void onCardDetected(MifareTag card);

    void onCardRemoved(MifareTag card);
}
