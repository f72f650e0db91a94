package cz.raltaria.autoskola.listener;

/**
 * Listener for OK/Cancel results
 */
public interface OkCancelListener {
    /**
     * Both callbacks receive the Result; the caller decides which one fires.
     */
    void onOK(Result result);
    void onCancel(Result result);
}
