/*
 * Guards the message lookup: a null reply or one without an error code returns the default
 * directly, and anything else defers to ToneDetailsFragment.errorMessageRes with the same default.
 */
package unnamed;

/**
 * Business error messages of the subscription and purchase replies: the message for the error
 * code of a reply (the same table the tone page uses for purchases), or the given default when the
 * code has no message of its own.
 */
public final class ErrorMessages {
    private ErrorMessages() {
    }

    public static int errorMessageRes(SetResponse.SetResult result, int defaultMessage) {
        if (result == null || result.errorCode == null) {
            return defaultMessage;
        }
        return ToneDetailsFragment.errorMessageRes(result, defaultMessage);
    }
}
