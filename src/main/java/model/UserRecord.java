package model;

/**
 * One entry of the host's user list.
 */
public class UserRecord {
}
