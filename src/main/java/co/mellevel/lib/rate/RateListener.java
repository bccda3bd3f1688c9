package co.mellevel.lib.rate;

/**
 * What the rating prompt hands back to its screen.
 */
public interface RateListener {
    /** The user gave a low rating: ask what went wrong. */
    void onFeedback();

    /** The user closed the prompt. */
    void onDismiss();
}
