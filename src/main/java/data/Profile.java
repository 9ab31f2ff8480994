package data;

/**
 * A profile as a ping reports it to the server.
 */
public record Profile(long lastRun, long nextRun, String profileName, String serverHost, String uid) {
}
