/*
 * MINA filter that picks the framing and marshaller for a session from the first packet it
 * receives, then applies them to every later packet in both directions. On receive, a first byte
 * of 0x60 means a 5-byte TPDU followed by either a multi-application load message (bytes 5 and 6
 * equal 0xF0 0x00) or iso8583. A first byte of 0x68 means a TPDU plus TNMS, and any other value
 * means iso8583 without a TPDU. The choice and the TPDU addresses are stored as session
 * attributes, which filterWrite reads to rebuild the header, so a session must receive before it
 * can send. Marshallers are registered per protocol through addProtocol and shared across
 * sessions.
 */
package com.alterel.tm.common.net.hycsupport;

import com.alterel.tm.common.net.ApplicationProtocol;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;

import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.FifoBuffer;
import ru.evdebex.jump.protocol.impl.MarshalledObjectWrapper;
import ru.evdebex.jump.protocol.impl.MarshallerFilter;
import ru.evdebex.jump.protocol.impl.ProtocolMessageImpl;
import ru.evdebex.jump.protocol.spi.ProtocolUnit;

/**
 * Filter for auto detection between TPDU and non-TPDU and between iso8583, multi-application load and TNMS framing
 * on a single port.
 */
public class AutoTpduIsoTnmsFilter extends IoFilterAdapter {

    public static final String
            ATTRIBUTE_HAS_TPDU = "com.alterel.tm.common.net.hycsupport.tpdu",
            ATTRIBUTE_PROTOCOL = "com.alterel.tm.common.net.hycsupport.protocol",
            ATTRIBUTE_PROTOCOL_MARSHALLER = "com.alterel.tm.common.net.hycsupport.marshaller",
            ATTRIBUTE_TPDU_SRC = "com.alterel.tm.common.net.hycsupport.tpdu.src",
            ATTRIBUTE_TPDU_DST = "com.alterel.tm.common.net.hycsupport.tpdu.dst"
            ;

    /**
     * Shared by all sessions; guarded by synchronizing on this filter in addProtocol and around
     * each lookup in messageReceived.
     */
    private Map<ApplicationProtocol, Marshaller> marshallers = new HashMap<ApplicationProtocol, Marshaller>();

    /** Add protocol for detection and corresponding marshaller. */
    public synchronized void addProtocol(ApplicationProtocol protocol, Marshaller marshaller) {
        marshallers.put(protocol, marshaller);
    }

    @Override
    public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest)
            throws Exception
    {
        if (!(writeRequest.getMessage() instanceof MarshalledObjectWrapper))
            throw new IllegalArgumentException("Message is not a MarshalledObjectWrapper.");

        MarshalledObjectWrapper wrapper = (MarshalledObjectWrapper) writeRequest.getMessage();
        Marshaller marshaller = (Marshaller) session.getAttribute(ATTRIBUTE_PROTOCOL_MARSHALLER);
        if (null==marshaller) {
            throw new IllegalArgumentException("No any request message received yet thus protocol is undertemined");
        }
        FifoBuffer out = new FifoBuffer();
        // The unboxing relies on messageReceived having set this flag before it stored the
        // marshaller checked just above.
        if ((Boolean)session.getAttribute(ATTRIBUTE_HAS_TPDU)) {
            if (session.getAttribute(ATTRIBUTE_PROTOCOL)==ApplicationProtocol.tnms) {
                // TNMS sessions answer with a 0x68 header id byte; all other protocols use 0x60.
                out.push((byte)0x68);
            } else {
                out.push((byte)0x60);
            }
            // Writes the stored destination first, then the source, so the two incoming address
            // fields are swapped: an incoming header 60 00 01 00 02 yields an outgoing header 60
            // 00 02 00 01.
            BinaryPacker.pushUnsignedShort(out, (Integer)session.getAttribute(ATTRIBUTE_TPDU_DST), ByteOrder.BIG_ENDIAN);
            BinaryPacker.pushUnsignedShort(out, (Integer)session.getAttribute(ATTRIBUTE_TPDU_SRC), ByteOrder.BIG_ENDIAN);
        }
        // The body is appended after the header in the same buffer, so the outgoing message holds
        // header and marshalled object as one byte array.
        marshaller.marshall(wrapper.getObject(), out);
        // ObjectWriteRequest keeps the original request so that messageSent can hand it back
        // upstream.
        super.filterWrite(nextFilter, session, new MarshallerFilter.ObjectWriteRequest(
                new ProtocolMessageImpl(wrapper.getChannel(), wrapper.getPriority(), out.toByteArray()), writeRequest));
    }

    @Override
    public void messageReceived(NextFilter nextFilter, IoSession session,
            Object message) throws Exception
    {
        if (!(message instanceof ProtocolUnit))
            throw new IllegalArgumentException("Incoming data is not a ProtocolUnit. Forget to add MessageFilter or similar?");
        ProtocolUnit msg = (ProtocolUnit)message;
        byte data[] = ((ProtocolUnit)message).getBody();
        Marshaller marshaller = (Marshaller) session.getAttribute(ATTRIBUTE_PROTOCOL_MARSHALLER);
        if (null==marshaller) {
            // identify protocol by first received packet
            if (data[0]==0x60) {
                // tpdu present
                session.setAttribute(ATTRIBUTE_HAS_TPDU, Boolean.TRUE);
                // detect message type
                ApplicationProtocol p;
                // Bytes 5 and 6 are the first two bytes after the TPDU; for example 60 00 01 00 02
                // F0 00 selects maLoad, while 60 00 01 00 02 02 00 selects iso8583.
                if (((((data[5]&0xFF)<<8)|(data[6]&0xFF))==0xF000)) {
                    p=ApplicationProtocol.maLoad;
                } else {
                    p=ApplicationProtocol.iso8583;
                }
                session.setAttribute(ATTRIBUTE_PROTOCOL, p);
                synchronized (this) {
                    marshaller=marshallers.get(p);
                }
            } else if (data[0]==0x68) {
                // tpdu present
                session.setAttribute(ATTRIBUTE_HAS_TPDU, Boolean.TRUE);
                session.setAttribute(ATTRIBUTE_PROTOCOL, ApplicationProtocol.tnms);
                synchronized (this) {
                    marshaller=marshallers.get(ApplicationProtocol.tnms);
                }
            } else {
                // tpdu not present
                session.setAttribute(ATTRIBUTE_HAS_TPDU, Boolean.FALSE);
                // only iso8583 supported
                session.setAttribute(ATTRIBUTE_PROTOCOL, ApplicationProtocol.iso8583);
                synchronized (this) {
                    marshaller=marshallers.get(ApplicationProtocol.iso8583);
                }
            }
            session.setAttribute(ATTRIBUTE_PROTOCOL_MARSHALLER, marshaller);
            // TPDU addresses are captured only from the first packet; later headers are skipped
            // without being reread.
            if ((Boolean)session.getAttribute(ATTRIBUTE_HAS_TPDU)) {
                session.setAttribute(ATTRIBUTE_TPDU_SRC, ((data[1]&0xFF)<<8)|(data[2]&0xFF));
                session.setAttribute(ATTRIBUTE_TPDU_DST, ((data[3]&0xFF)<<8)|(data[4]&0xFF));
            }
        }

        FifoBuffer buf = new FifoBuffer(data);
        // Strips the 5-byte TPDU, an id byte plus two 2-byte addresses, before unmarshalling.
        if ((Boolean)session.getAttribute(ATTRIBUTE_HAS_TPDU)) buf.skip(5);
        if (null==marshaller) throw new IllegalArgumentException("Incorrect network protocol");
        Object res=marshaller.unmarshal(buf);
        // Passes the decoded object on with the incoming channel and priority.
        super.messageReceived(nextFilter, session, new MarshalledObjectWrapper(msg.getChannel(), msg.getPriority(), res));
    }

    @Override
    public void messageSent(NextFilter nextFilter, IoSession session,
            WriteRequest writeRequest) throws Exception
    {
        // The cast holds because filterWrite either throws or wraps every write in an
        // ObjectWriteRequest; passing the parent lets upstream filters see their own request.
        super.messageSent(nextFilter, session, ((MarshallerFilter.ObjectWriteRequest)writeRequest).getParentRequest());
    }

}
