// Stands in for the backup server, which is not available. Not part of the client.
package standin;

import java.io.IOException;

/**
 * One operation of the stand-in's {@code /app} servlet, registered under its {@code operation=} name.
 */
public interface Operation {

	/**
	 * Does the operation's work and writes its reply through the call.
	 */
	void handle(Call call) throws IOException;
}
