package script.value

/**
 * A script execution failure.
 */
sealed class ScriptFailure : Exception() {
    /**
     * Execution was terminated.
     */
    object Terminated : ScriptFailure()

    /**
     * Another exception occurred.
     *
     * @param error the cause
     */
    class WrappedFailure(private val error: Exception) : ScriptFailure()

    /**
     * A script error with its type, stack trace and cause details.
     *
     * @param type the error type
     * @param stackTrace script stack trace, null when the error has none
     * @param causeDetails additional information about the cause
     */
    class ErrorReport(private val type: String, private val stackTrace: String?, private val causeDetails: String) :
        ScriptFailure()

    /**
     * An error delivered as a message.
     *
     * @param msg the error as message
     */
    class MessageFailure(private val msg: String) : ScriptFailure()
}
