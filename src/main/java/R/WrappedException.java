package R;

import app.failure.ChainedException;

/**
 * Unchecked wrapper, so checked causes can leave methods that do not declare them.
 */
public final class WrappedException extends ChainedException {
	public WrappedException(final Throwable ioe) {
		super(ioe);
	}
}
