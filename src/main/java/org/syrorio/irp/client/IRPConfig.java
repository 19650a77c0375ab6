/*
 * Shared default client timeout: five seconds, in milliseconds.
 */
package org.syrorio.irp.client;

public class IRPConfig {

    public static long IRPClientDefaultTimeout = 5L*1000L;
}
