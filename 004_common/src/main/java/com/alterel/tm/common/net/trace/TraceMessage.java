/*
 * Declares a root container holding an ordered list of timestamped trace events, with annotations
 * that describe each event's binary layout for the Jump library. Each event class extends
 * BaseTraceMessage, carries a tag constant and names its fields in layout order. The messages
 * collection lists the tagged classes and names UnknownTag, which holds raw bytes, as its default
 * class. Callers build events with the value constructors and pass them to a TraceMessage
 * constructor. The no-argument constructors leave every field at its Java default.
 */
package com.alterel.tm.common.net.trace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.DataSize;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpEnum;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpLong;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedCollection;

@JumpRoot(id = 0)
@JumpStructure(fields = {"messages"})
public class TraceMessage {
    // Holds the timestamp shared by the events; every tagged subclass lists time first in its
    // field order, while UnknownTag leaves it out.
    public static abstract class BaseTraceMessage
    {
        /**
         * Declared as a big-endian long; the code does not fix a unit and stores whatever the
         * caller passes.
         */
        @JumpLong
        @JumpByteOrder(littleEndian = false)
        public long time;

        public BaseTraceMessage(long time) {
            this.time = time;
        }

        public BaseTraceMessage() {
        }
    }

    public static final int TAG_CLIENT_CONNECTED = 1;

    // The strings in fields must match the Java field names and set their layout order, so a
    // renamed field must be renamed in this list too.
    @JumpStructure(fields = {"time", "remoteAddress", "remotePort", "localAddress", "localPort"})
    @JumpTag(TAG_CLIENT_CONNECTED)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class ClientConnected extends BaseTraceMessage {

        // Each address string is declared with a one-byte length prefix, and localAddress below is
        // declared the same way.
        @JumpString(dataLength = DataLength.ONE_BYTE_LENGTH)
        public String remoteAddress;

        // Ports are declared as big-endian shorts although they are held in an int.
        @JumpShort
        @JumpByteOrder(littleEndian = false)
        public int remotePort;

        @JumpString(dataLength = DataLength.ONE_BYTE_LENGTH)
        public String localAddress;

        @JumpShort
        @JumpByteOrder(littleEndian = false)
        public int localPort;

        public ClientConnected(long time, String remoteAddress, int remotePort, String localAddress, int localPort) {
            super(time);
            this.remoteAddress = remoteAddress;
            this.remotePort = remotePort;
            this.localAddress = localAddress;
            this.localPort = localPort;
        }

        public ClientConnected() {
        }
    }

    public static final int TAG_CLIENT_DISCONNECTED = 2;

    // Carries only the timestamp, because the tag alone marks the disconnect.
    @JumpStructure(fields = {"time"})
    @JumpTag(TAG_CLIENT_DISCONNECTED)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class ClientDisconnected extends BaseTraceMessage {

        public ClientDisconnected(long time) {
            super(time);
        }

        public ClientDisconnected() {
        }
    }

    public static final int TAG_IO_ERROR = 3;

    @JumpStructure(fields = {"time", "message", "stackTrace"})
    @JumpTag(TAG_IO_ERROR)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class IoException extends BaseTraceMessage {

        @JumpString(dataLength = DataLength.TWO_BYTES_BIG_ENDIAN_LENGTH)
        public String message;

        @JumpString(dataLength = DataLength.INFINITE)
        public String stackTrace;

        // Copies the throwable's message and its printed stack trace; e must be non-null, since
        // getMessage is called before the try block.
        public IoException(long time, Throwable e) {
            super(time);
            message = e.getMessage();
            try(StringWriter w = new StringWriter()) {
                e.printStackTrace(new PrintWriter(w));
                stackTrace = w.toString();
                // Caps the trace at 0xFFFF characters: a 70000-character trace keeps only its
                // first 65535 characters.
                if (stackTrace.length() > 0xFFFF)
                    stackTrace = stackTrace.substring(0, 0xFFFF);
            }
            catch(Exception ex) {
                // StringWriter.close declares IOException, so this catch is needed; on any failure
                // the trace becomes empty while message is kept.
                stackTrace = "";
            }
        }

        public IoException() {
        }
    }

    public static final int TAG_INCOMING_MESSAGE = 4;

    @JumpStructure(fields = {"time", "data"})
    @JumpTag(TAG_INCOMING_MESSAGE)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class IncomingMessage extends BaseTraceMessage {

        @JumpBinary(dataLength = DataLength.INFINITE)
        public byte[] data;

        public IncomingMessage(long time, byte[] data) {
            super(time);
            // Stores the caller's array reference without copying, so later writes to that array
            // show in this event.
            this.data = data;
        }

        public IncomingMessage() {
        }
    }

    public static final int TAG_OUTGOING_MESSAGE = 5;

    @JumpStructure(fields = {"time", "data"})
    @JumpTag(TAG_OUTGOING_MESSAGE)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class OutgoingMessage extends BaseTraceMessage {

        @JumpBinary(dataLength = DataLength.INFINITE)
        public byte[] data;

        public OutgoingMessage(long time, byte[] data) {
            super(time);
            this.data = data;
        }

        public OutgoingMessage() {
        }
    }

    public static final int TAG_TIMEOUT = 6;

    @JumpStructure(fields = {"time", "type"})
    @JumpTag(TAG_TIMEOUT)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class Timeout extends BaseTraceMessage {
        public static enum Type
        {
            /**
             * Each constant gets its encoded number here rather than through declaration order, so
             * read stays 0 and write stays 1.
             */
            @JumpEnum.Ordinal(0) read,
            @JumpEnum.Ordinal(1) write
        }

        @JumpEnum(dataSize = DataSize.TINY)
        public Type type;

        public Timeout(long time, Type type) {
            super(time);
            this.type = type;
        }

        public Timeout() {
        }
    }

    public static final int TAG_STRING_DATA = 10;

    @JumpStructure(fields = {"time", "data"})
    @JumpTag(TAG_STRING_DATA)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class StringData extends BaseTraceMessage {

        @JumpString(dataLength = DataLength.INFINITE)
        public String data;

        public StringData(long time, String data) {
            super(time);
            this.data = data;
        }

        public StringData() {
        }
    }

    // Has no tag of its own and serves as the collection's default class; its field list omits
    // time, so time stays 0 here.
    @JumpStructure(fields = {"data"})
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class UnknownTag extends BaseTraceMessage {

        @JumpBinary(dataLength = DataLength.INFINITE)
        public byte[] data;
    }

    // Lists the seven tagged event classes that messages may hold, in an ArrayList, with
    // UnknownTag as the default class.
    @JumpTaggedCollection(classes = {
            ClientConnected.class,
            ClientDisconnected.class,
            IoException.class,
            IncomingMessage.class,
            OutgoingMessage.class,
            Timeout.class,
            StringData.class
    }, clazz = ArrayList.class,
            defaultClass = UnknownTag.class)
    public ArrayList<BaseTraceMessage> messages;

    // Copies the events in argument order into a list sized to fit; null elements are added as
    // they are, and a null array throws NullPointerException.
    public TraceMessage(BaseTraceMessage ... msgs) {
        messages = new ArrayList<>(msgs.length);
        for (BaseTraceMessage msg : msgs)
            messages.add(msg);
    }

    // Copies in the collection's iteration order, so later changes to msgs do not affect this
    // message.
    public TraceMessage(Collection<BaseTraceMessage> msgs) {
        messages = new ArrayList<>(msgs.size());
        for (BaseTraceMessage msg : msgs)
            messages.add(msg);
    }

    public TraceMessage() {
        messages = new ArrayList<>();
    }

    // Returns the live list, so adding to it changes what this message holds.
    public ArrayList<BaseTraceMessage> getMessages() {
        return messages;
    }
}
