package nfc;

/**
 * Results of the requests made to a tag or to the update server,
 * delivered on the JavaFX thread
 */
public interface RequestListener {

    void onCardMemoryRead(MifareTag card);

    void onWriteSucceeded(MifareTag card);

    void onWriteFailed(MifareTag card);

    void onFormatSucceeded(MifareTag card);

    void onFormatFailed(MifareTag card);

    void onPasswordSetSucceeded(MifareTag card);

    void onPasswordSetFailed(MifareTag card);

    void onPasswordUnsetSucceeded(MifareTag card);

    void onPasswordUnsetFailed(MifareTag card);

    void onRequestStarted(String requestID, Object object);

    void onRequestResult(String requestID, Object object);

    void onRequestFinished(String requestID, Object object);
}
