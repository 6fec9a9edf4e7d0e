package com.alterel.tm.common.iso;

import com.alterel.tm.common.kdh.KDHDataField;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;
import ru.evdebex.jump.buffer.HexUtils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * ISO 8583 messages and their fields 48 and 61, marshalled the way the CAH server and the CAD client do it.
 */
class Iso8583MessageMarshallingTest {

    private final Marshaller isoMarshaller = Marshaller.createSingleClassMarshaller(Iso8583Message.class);
    private final Marshaller field48Marshaller = Marshaller.createSingleClassMarshaller(Field48.class);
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
    void requestWithDeviceInfoAndKdhDataReadsBackEqual() throws JumpException {
        byte[] certificate = new byte[300];
        Arrays.fill(certificate, (byte) 0x5A);
        KDHDataField kdh = new KDHDataField(
                new KDHDataField.SamSerialNumber(new byte[] {0x12, 0x34, 0x56, 0x78}),
                new KDHDataField.DeviceCertificate(certificate));
        Iso8583Message msg = request(997700, 123456, marshall(field61Marshaller, new Field61(kdh)));
        msg.setField(42, "SN0001");
        msg.setField(48, marshall(field48Marshaller,
                new Field48(new Field48.DeviceVendor("VERIFONE"), new Field48.DeviceModel("VX520"))));

        Iso8583Message read = (Iso8583Message) isoMarshaller.unmarshal(new FifoBuffer(marshall(isoMarshaller, msg)));

        assertEquals(1800, read.msgType);
        assertEquals(997700, read.getField(3));
        assertEquals(123456, read.getField(11));
        assertEquals("SN0001", ((String) read.getField(42)).trim());
        assertEquals(null, read.getField(39));
        Field48 field48 = (Field48) field48Marshaller.unmarshal(new FifoBuffer(read.field48));
        assertEquals("VERIFONE", ((Field48.DeviceVendor) field48.tags.get(0)).vendor);
        assertEquals("VX520", ((Field48.DeviceModel) field48.tags.get(1)).model);
        Field61 field61 = (Field61) field61Marshaller.unmarshal(new FifoBuffer(read.field61));
        KDHDataField readKdh = assertInstanceOf(KDHDataField.class, field61.tags.get(0));
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78},
                ((KDHDataField.SamSerialNumber) readKdh.tags.get(0)).serialNumber);
        assertArrayEquals(certificate, ((KDHDataField.DeviceCertificate) readKdh.tags.get(1)).certificate);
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

    @Test
    void cadReplyWithUnknownTagIsRelayedUnchanged() throws JumpException {
        // KDH data holding tag 0x7F, which no class maps, between a SAM serial number and a
        // signature strategy (enum code without a length).
        byte[] reply = HexUtils.fromHex("FF100B" + "0A0201027F03AABBCC" + "0901");
        Field61 fromCad = (Field61) field61Marshaller.unmarshal(new FifoBuffer(reply));
        KDHDataField kdh = (KDHDataField) fromCad.tags.get(0);
        assertInstanceOf(KDHDataField.UnknownTag.class, kdh.tags.get(1));
        assertEquals(KDHDataField.KeySignatureStrategy.SignStrategy.SINGLE_WITH_PARAMETERS,
                ((KDHDataField.KeySignatureStrategy) kdh.tags.get(2)).strategy);

        // CertificateIssueEndpoint wraps the CAD's KDH data into a new field 61 for the POS.
        assertArrayEquals(reply, marshall(field61Marshaller, new Field61(kdh)));
    }

    @Test
    void truncatedField61IsRejected() {
        // The BER length says 4 bytes but only 3 follow.
        assertThrows(JumpException.class,
                () -> field61Marshaller.unmarshal(new FifoBuffer(HexUtils.fromHex("FF10040A0201"))));
    }
}
