/*
 * Checked exception that carries only a message string.
 */
package app.error;

public final class MessageException extends Exception {
    public MessageException(final String msg) {
        super(msg);
    }
}
