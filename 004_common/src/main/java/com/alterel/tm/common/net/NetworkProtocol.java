/*
 * Names the two transports an endpoint can use: TCP/IP and RS232.
 */
package com.alterel.tm.common.net;

public enum NetworkProtocol {
    tcpip,
    rs232
    ;
}
