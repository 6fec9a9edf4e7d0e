package com.alterel.tm.common.iso;

import com.alterel.tm.common.kdh.KDHDataField;

import org.junit.jupiter.api.Test;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;
import ru.evdebex.jump.buffer.HexUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * ISO 8583 messages and their field 61, marshalled the way the CAH server and the CAD client do it.
 */
class Iso8583MessageMarshallingTest {

    private final Marshaller isoMarshaller = Marshaller.createSingleClassMarshaller(Iso8583Message.class);
    private final Marshaller field61Marshaller = Marshaller.createSingleClassMarshaller(Field61.class);

    private static byte[] marshall(Marshaller m, Object o) throws JumpException {
        FifoBuffer buf = new FifoBuffer();
        m.marshall(o, buf);
        return buf.toByteArray();
    }

    private static Iso8583Message request(int processingCode, int stan, byte[] field61) {
        Iso8583Message msg = new Iso8583Message();
        msg.msgType = 1800;
        msg.bitmap = new Iso8583Message.Bitmap();
        msg.setField(3, processingCode);
        msg.setField(11, stan);
        msg.setField(61, field61);
        return msg;
    }

    @Test
    void shortRequestHasTheIsoLayout() throws JumpException {
        byte[] field61 = marshall(field61Marshaller,
                new Field61(new KDHDataField(new KDHDataField.SamSerialNumber(new byte[] {0x01, 0x02}))));
        // Field 61: tag FF10, BER length 4, then SAM serial number tag 0A with BER length 2.
        assertEquals("FF10040A020102", HexUtils.toHex(field61));

        byte[] bytes = marshall(isoMarshaller, request(997700, 1, field61));

        // MTI 1800 in BCD; primary bitmap with fields 3, 11 and 61; processing code and STAN in BCD;
        // field 61 with a two-byte BCD length.
        assertEquals("1800" + "2020000000000008" + "997700" + "000001" + "0007" + "FF10040A020102",
                HexUtils.toHex(bytes));
    }
}
