package com.velronia.syncrify.client;

/**
 * Source object of the service's log lines: they are written under this class's logger name.
 */
public final class ServiceLogContext {
}
