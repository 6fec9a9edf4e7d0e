// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.protocol.impl;

import org.apache.mina.core.filterchain.IoFilterAdapter;

/**
 * Assembles protocol units into messages. Every unit made by SingleFrameMessagesFactory is a whole message, so
 * units pass through unchanged in both directions.
 */
public class MessageFilter extends IoFilterAdapter {
}
