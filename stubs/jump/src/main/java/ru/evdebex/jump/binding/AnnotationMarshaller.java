// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.binding;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBCD;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpBitCondition;
import ru.evdebex.jump.annotation.JumpBitmap;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpCollection;
import ru.evdebex.jump.annotation.JumpComplex;
import ru.evdebex.jump.annotation.JumpDate;
import ru.evdebex.jump.annotation.JumpEnum;
import ru.evdebex.jump.annotation.JumpInteger;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpLong;
import ru.evdebex.jump.annotation.JumpOptional;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTagId;
import ru.evdebex.jump.annotation.JumpTaggedAbstract;
import ru.evdebex.jump.annotation.JumpTaggedCollection;
import ru.evdebex.jump.annotation.JumpTaggedStructure;
import ru.evdebex.jump.annotation.JumpTime;
import ru.evdebex.jump.annotation.JumpTimestamp;
import ru.evdebex.jump.annotation.JumpUnsigned;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.FifoBuffer;

/**
 * Reads the jump annotations by reflection on every call and encodes or decodes accordingly. Holds no mutable
 * state of its own, so one instance serves any number of threads.
 */
class AnnotationMarshaller extends Marshaller {

    /**
     * Tags of elements decoded into a tagged collection's default class that has no @JumpTagId field, so that
     * the element is written back under the tag it came with. Keys are held weakly, by identity.
     */
    private static final Map<Object, Integer> DEFAULT_CLASS_TAGS = Collections.synchronizedMap(new WeakHashMap<>());

    private final List<Class<?>> roots;
    /** Bytes of the leading root id; 0 for a single-class marshaller. */
    private final int idSize;
    private final ByteOrder order;

    AnnotationMarshaller(List<Class<?>> roots, int idSize, ByteOrder order) {
        this.roots = roots;
        this.idSize = idSize;
        this.order = order;
    }

    @Override
    public void marshall(Object obj, FifoBuffer out) throws JumpException {
        Class<?> root = null;
        for (Class<?> c : roots) {
            if (c.isInstance(obj)) {
                root = c;
                break;
            }
        }
        if (root == null) {
            throw new JumpException("Not a root class of this marshaller: " + (obj == null ? null : obj.getClass()));
        }
        if (idSize > 0) {
            JumpRoot r = root.getAnnotation(JumpRoot.class);
            if (r == null) {
                throw new JumpException("No @JumpRoot on " + root.getName());
            }
            BinaryPacker.pushNumber(out, r.id(), idSize, order);
        }
        writeObject(obj, root, out);
    }

    @Override
    public Object unmarshal(FifoBuffer in) throws JumpException {
        if (idSize == 0) {
            return readObject(roots.get(0), in);
        }
        long id = BinaryPacker.popNumber(in, idSize, order);
        for (Class<?> c : roots) {
            JumpRoot r = c.getAnnotation(JumpRoot.class);
            if (r != null && r.id() == id) {
                return readObject(c, in);
            }
        }
        throw new JumpException("Unknown root id " + id);
    }

    // ---- objects: class limit, then a structure or a tagged structure

    private void writeObject(Object obj, Class<?> cls, FifoBuffer out) throws JumpException {
        JumpLimited lim = cls.getAnnotation(JumpLimited.class);
        if (lim == null) {
            writeBody(obj, cls, out);
            return;
        }
        FifoBuffer body = new FifoBuffer();
        writeBody(obj, cls, body);
        if (lim.maxSize() > 0 && body.size() > lim.maxSize()) {
            throw new JumpException(cls.getName() + " is " + body.size() + " bytes, limit " + lim.maxSize());
        }
        writeLength(lim.limitation().name(), body.size(), out);
        out.push(body.toByteArray());
    }

    private Object readObject(Class<?> cls, FifoBuffer in) throws JumpException {
        JumpLimited lim = cls.getAnnotation(JumpLimited.class);
        if (lim == null) {
            return readBody(cls, in);
        }
        int len = readLength(lim.limitation().name(), in);
        return readBody(cls, new FifoBuffer(in.pop(len)));
    }

    private void writeBody(Object obj, Class<?> cls, FifoBuffer out) throws JumpException {
        JumpTaggedStructure ts = cls.getAnnotation(JumpTaggedStructure.class);
        if (ts != null) {
            writeTaggedStructure(obj, cls, ts, out);
            return;
        }
        for (String name : structureFields(cls)) {
            writeField(obj, field(cls, name), out);
        }
    }

    private Object readBody(Class<?> cls, FifoBuffer in) throws JumpException {
        Object obj = newInstance(cls);
        JumpTaggedStructure ts = cls.getAnnotation(JumpTaggedStructure.class);
        if (ts != null) {
            readTaggedStructure(obj, cls, ts, in);
            return obj;
        }
        for (String name : structureFields(cls)) {
            readField(obj, field(cls, name), in);
        }
        return obj;
    }

    private static String[] structureFields(Class<?> cls) throws JumpException {
        JumpStructure s = cls.getAnnotation(JumpStructure.class);
        if (s == null) {
            throw new JumpException("No @JumpStructure or @JumpTaggedStructure on " + cls.getName());
        }
        return s.fields();
    }

    // ---- fields of a structure: bit conditions, optional fields, tagged abstract fields

    private void writeField(Object owner, Field f, FifoBuffer out) throws JumpException {
        if (f.isAnnotationPresent(JumpTagId.class) || !bitSet(owner, f)) {
            return;
        }
        Object v = get(f, owner);
        if (v == null) {
            if (f.isAnnotationPresent(JumpOptional.class)) {
                return;
            }
            throw new JumpException("Field " + name(f) + " is null");
        }
        if (f.isAnnotationPresent(JumpTaggedAbstract.class)) {
            writeObject(v, v.getClass(), out);
        } else {
            writeValue(f, v, out);
        }
    }

    private void readField(Object owner, Field f, FifoBuffer in) throws JumpException {
        if (f.isAnnotationPresent(JumpTagId.class) || !bitSet(owner, f)
                || f.isAnnotationPresent(JumpOptional.class) && in.size() == 0) {
            return;
        }
        JumpTaggedAbstract ta = f.getAnnotation(JumpTaggedAbstract.class);
        if (ta != null) {
            Object discriminator = get(field(owner.getClass(), ta.fieldName()), owner);
            long tag = ((Number) discriminator).longValue();
            set(f, owner, readObject(classForTag(ta.classes(), ta.defaultClass(), tag), in));
        } else {
            set(f, owner, readValue(f, in));
        }
    }

    private boolean bitSet(Object owner, Field f) throws JumpException {
        JumpBitCondition bc = f.getAnnotation(JumpBitCondition.class);
        if (bc == null) {
            return true;
        }
        Object bitmap = get(field(owner.getClass(), bc.fieldName()), owner);
        if (bitmap == null) {
            throw new JumpException("Bitmap " + bc.fieldName() + " is null");
        }
        return (Boolean) get(field(bitmap.getClass(), bc.bitName()), bitmap);
    }

    // ---- values

    private void writeValue(Field f, Object v, FifoBuffer out) throws JumpException {
        if (f.isAnnotationPresent(JumpTaggedCollection.class)) {
            writeTaggedCollection(f.getAnnotation(JumpTaggedCollection.class), (Collection<?>) v, out);
        } else if (f.isAnnotationPresent(JumpCollection.class)) {
            for (Object item : (Collection<?>) v) {
                writeObject(item, item.getClass(), out);
            }
        } else if (f.isAnnotationPresent(JumpComplex.class)) {
            writeObject(v, v.getClass(), out);
        } else if (f.isAnnotationPresent(JumpBitmap.class)) {
            writeBitmap(f, v, out);
        } else if (f.isAnnotationPresent(JumpBCD.class)) {
            int nibbles = f.getAnnotation(JumpBCD.class).nibbles();
            long n = ((Number) v).longValue();
            String digits = Long.toString(n);
            if (n < 0 || digits.length() > nibbles) {
                throw new JumpException("Field " + name(f) + ": " + n + " does not fit " + nibbles + " BCD digits");
            }
            writeDigits(digits, (nibbles + 1) / 2, out);
        } else if (intSize(f) > 0) {
            BinaryPacker.pushNumber(out, ((Number) v).longValue(), intSize(f), byteOrder(f));
        } else if (f.isAnnotationPresent(JumpString.class)) {
            JumpString s = f.getAnnotation(JumpString.class);
            writeBytes(f, ((String) v).getBytes(Charset.forName(s.encoding())), s.dataLength(), s.maxSize(),
                    (byte) ' ', out);
        } else if (f.isAnnotationPresent(JumpBinary.class)) {
            JumpBinary b = f.getAnnotation(JumpBinary.class);
            writeBytes(f, (byte[]) v, b.dataLength(), b.maxSize(), (byte) 0, out);
        } else if (f.isAnnotationPresent(JumpEnum.class)) {
            int size = f.getAnnotation(JumpEnum.class).dataSize().getBytes();
            BinaryPacker.pushNumber(out, enumCode((Enum<?>) v), size, ByteOrder.BIG_ENDIAN);
        } else if (f.isAnnotationPresent(JumpTimestamp.class)
                && f.getAnnotation(JumpTimestamp.class).type() == JumpTimestamp.Type.SECONDS) {
            BinaryPacker.pushNumber(out, ((Date) v).getTime() / 1000, 4, byteOrder(f));
        } else {
            String pattern = datePattern(f);
            writeDigits(new SimpleDateFormat(pattern).format((Date) v), pattern.length() / 2, out);
        }
    }

    private Object readValue(Field f, FifoBuffer in) throws JumpException {
        Class<?> type = f.getType();
        if (f.isAnnotationPresent(JumpTaggedCollection.class)) {
            return readTaggedCollection(f.getAnnotation(JumpTaggedCollection.class), in);
        } else if (f.isAnnotationPresent(JumpCollection.class)) {
            JumpCollection c = f.getAnnotation(JumpCollection.class);
            @SuppressWarnings("unchecked")
            Collection<Object> items = (Collection<Object>) newInstance(c.clazz());
            while (in.size() > 0) {
                items.add(readObject(c.itemClazz(), in));
            }
            return items;
        } else if (f.isAnnotationPresent(JumpComplex.class)) {
            return readObject(type, in);
        } else if (f.isAnnotationPresent(JumpBitmap.class)) {
            return readBitmap(f, in);
        } else if (f.isAnnotationPresent(JumpBCD.class)) {
            String digits = readDigits((f.getAnnotation(JumpBCD.class).nibbles() + 1) / 2, in);
            return toType(type, Long.parseLong(digits));
        } else if (intSize(f) > 0) {
            int size = intSize(f);
            long v = BinaryPacker.popNumber(in, size, byteOrder(f));
            if (!f.isAnnotationPresent(JumpUnsigned.class) && size < 8) {
                v = v << (64 - size * 8) >> (64 - size * 8);
            }
            return toType(type, v);
        } else if (f.isAnnotationPresent(JumpString.class)) {
            JumpString s = f.getAnnotation(JumpString.class);
            return new String(readBytes(s.dataLength(), s.maxSize(), in), Charset.forName(s.encoding()));
        } else if (f.isAnnotationPresent(JumpBinary.class)) {
            JumpBinary b = f.getAnnotation(JumpBinary.class);
            return readBytes(b.dataLength(), b.maxSize(), in);
        } else if (f.isAnnotationPresent(JumpEnum.class)) {
            int size = f.getAnnotation(JumpEnum.class).dataSize().getBytes();
            long code = BinaryPacker.popNumber(in, size, ByteOrder.BIG_ENDIAN);
            for (Object c : type.getEnumConstants()) {
                if (enumCode((Enum<?>) c) == code) {
                    return c;
                }
            }
            throw new JumpException("Field " + name(f) + ": unknown enum code " + code);
        } else if (f.isAnnotationPresent(JumpTimestamp.class)
                && f.getAnnotation(JumpTimestamp.class).type() == JumpTimestamp.Type.SECONDS) {
            return new Date(BinaryPacker.popNumber(in, 4, byteOrder(f)) * 1000);
        } else {
            String pattern = datePattern(f);
            String digits = readDigits(pattern.length() / 2, in);
            try {
                return new SimpleDateFormat(pattern).parse(digits);
            } catch (ParseException e) {
                throw new JumpException("Field " + name(f) + ": bad date " + digits, e);
            }
        }
    }

    /** Digits of a BCD date or time; FULL_BCD_YMD and BCD_LONG layouts are guesses (no running path). */
    private String datePattern(Field f) throws JumpException {
        JumpDate d = f.getAnnotation(JumpDate.class);
        if (d != null) {
            String md = d.monthFirst() ? "MMdd" : "ddMM";
            return d.type() == JumpDate.Type.FULL_BCD_YMD ? "yyyy" + md : md;
        }
        if (f.isAnnotationPresent(JumpTime.class)) {
            return "HHmmss";
        }
        if (f.isAnnotationPresent(JumpTimestamp.class)) {
            return "yyyyMMddHHmmss";
        }
        throw new JumpException("Field " + name(f) + " has no jump encoding annotation");
    }

    private static int intSize(Field f) {
        if (f.isAnnotationPresent(JumpByte.class)) {
            return 1;
        } else if (f.isAnnotationPresent(JumpShort.class)) {
            return 2;
        } else if (f.isAnnotationPresent(JumpInteger.class)) {
            return 4;
        } else if (f.isAnnotationPresent(JumpLong.class)) {
            return 8;
        }
        return 0;
    }

    private ByteOrder byteOrder(Field f) {
        JumpByteOrder o = f.getAnnotation(JumpByteOrder.class);
        if (o == null) {
            return order;
        }
        return o.littleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    }

    private static Object toType(Class<?> type, long v) throws JumpException {
        if (type == byte.class || type == Byte.class) {
            return (byte) v;
        } else if (type == short.class || type == Short.class) {
            return (short) v;
        } else if (type == int.class || type == Integer.class) {
            return (int) v;
        } else if (type == long.class || type == Long.class) {
            return v;
        }
        throw new JumpException("Cannot store a number in " + type.getName());
    }

    private static int enumCode(Enum<?> e) throws JumpException {
        try {
            JumpEnum.Ordinal o = e.getDeclaringClass().getField(e.name()).getAnnotation(JumpEnum.Ordinal.class);
            return o != null ? o.value() : e.ordinal();
        } catch (NoSuchFieldException ex) {
            throw new JumpException("Enum constant " + e + " not found", ex);
        }
    }

    // ---- byte strings and lengths

    private static void writeBytes(Field f, byte[] b, DataLength dl, int maxSize, byte pad, FifoBuffer out)
            throws JumpException {
        if (maxSize > 0 && b.length > maxSize) {
            throw new JumpException("Field " + name(f) + " is " + b.length + " bytes, limit " + maxSize);
        }
        if (dl == DataLength.FIXED_LENGTH) {
            out.push(b);
            for (int i = b.length; i < maxSize; i++) {
                out.push(pad);
            }
            return;
        }
        if (dl != DataLength.INFINITE) {
            writeLength(dl.name(), b.length, out);
        }
        out.push(b);
    }

    private static byte[] readBytes(DataLength dl, int maxSize, FifoBuffer in) throws JumpException {
        if (dl == DataLength.FIXED_LENGTH) {
            return in.pop(maxSize);
        } else if (dl == DataLength.INFINITE) {
            return in.pop(in.size());
        }
        return in.pop(readLength(dl.name(), in));
    }

    /** Writes a length in one of the DataLength or JumpLimited.Limitation formats (same names). */
    private static void writeLength(String format, int len, FifoBuffer out) throws JumpException {
        switch (format) {
            case "BERTLV":
                // 128 and more always take the 82 form (never 81), as the project's own licence encoder does.
                if (len < 0x80) {
                    out.push((byte) len);
                } else if (len <= 0xFFFF) {
                    out.push((byte) 0x82);
                    BinaryPacker.pushNumber(out, len, 2, ByteOrder.BIG_ENDIAN);
                } else if (len <= 0xFFFFFF) {
                    out.push((byte) 0x83);
                    BinaryPacker.pushNumber(out, len, 3, ByteOrder.BIG_ENDIAN);
                } else {
                    out.push((byte) 0x84);
                    BinaryPacker.pushNumber(out, len, 4, ByteOrder.BIG_ENDIAN);
                }
                break;
            case "TWO_BCD":
                // Two bytes (four digits): fields 48 and 61 carry more than 99 bytes.
                if (len > 9999) {
                    throw new JumpException("Length " + len + " exceeds 4 BCD digits");
                }
                writeDigits(Integer.toString(len), 2, out);
                break;
            case "ONE_BYTE_LENGTH":
                checkLength(len, 0xFF);
                out.push((byte) len);
                break;
            case "TWO_BYTES_BIG_ENDIAN_LENGTH":
                checkLength(len, 0xFFFF);
                BinaryPacker.pushNumber(out, len, 2, ByteOrder.BIG_ENDIAN);
                break;
            case "TWO_BYTES_LITTLE_ENDIAN_LENGTH":
                checkLength(len, 0xFFFF);
                BinaryPacker.pushNumber(out, len, 2, ByteOrder.LITTLE_ENDIAN);
                break;
            case "FOUR_BYTES_BIG_ENDIAN_LENGTH":
                BinaryPacker.pushNumber(out, len, 4, ByteOrder.BIG_ENDIAN);
                break;
            default:
                throw new JumpException("Unsupported length format " + format);
        }
    }

    private static int readLength(String format, FifoBuffer in) throws JumpException {
        long len;
        switch (format) {
            case "BERTLV":
                len = in.pop() & 0xFF;
                if (len > 0x84) {
                    throw new JumpException(String.format("Bad BER length byte %02X", len));
                } else if (len > 0x80) {
                    len = BinaryPacker.popNumber(in, (int) len - 0x80, ByteOrder.BIG_ENDIAN);
                } else if (len == 0x80) {
                    throw new JumpException("Indefinite BER length is not supported");
                }
                break;
            case "TWO_BCD":
                len = Long.parseLong(readDigits(2, in));
                break;
            case "ONE_BYTE_LENGTH":
                len = in.pop() & 0xFF;
                break;
            case "TWO_BYTES_BIG_ENDIAN_LENGTH":
                len = BinaryPacker.popNumber(in, 2, ByteOrder.BIG_ENDIAN);
                break;
            case "TWO_BYTES_LITTLE_ENDIAN_LENGTH":
                len = BinaryPacker.popNumber(in, 2, ByteOrder.LITTLE_ENDIAN);
                break;
            case "FOUR_BYTES_BIG_ENDIAN_LENGTH":
                len = BinaryPacker.popNumber(in, 4, ByteOrder.BIG_ENDIAN);
                break;
            default:
                throw new JumpException("Unsupported length format " + format);
        }
        if (len > in.size()) {
            throw new JumpException("Length " + len + " exceeds the " + in.size() + " bytes left");
        }
        return (int) len;
    }

    private static void checkLength(int len, int max) throws JumpException {
        if (len > max) {
            throw new JumpException("Length " + len + " exceeds " + max);
        }
    }

    /** Packs decimal digits as BCD into nBytes bytes, right-justified with leading zeros. */
    private static void writeDigits(String digits, int nBytes, FifoBuffer out) {
        StringBuilder sb = new StringBuilder();
        for (int i = digits.length(); i < nBytes * 2; i++) {
            sb.append('0');
        }
        sb.append(digits);
        for (int i = 0; i < nBytes; i++) {
            out.push((byte) ((sb.charAt(2 * i) - '0') << 4 | (sb.charAt(2 * i + 1) - '0')));
        }
    }

    private static String readDigits(int nBytes, FifoBuffer in) throws JumpException {
        StringBuilder sb = new StringBuilder();
        for (byte b : in.pop(nBytes)) {
            int hi = (b >> 4) & 0xF;
            int lo = b & 0xF;
            if (hi > 9 || lo > 9) {
                throw new JumpException(String.format("Not a BCD byte: %02X", b & 0xFF));
            }
            sb.append((char) ('0' + hi)).append((char) ('0' + lo));
        }
        return sb.toString();
    }

    // ---- bitmaps

    private void writeBitmap(Field f, Object bitmap, FifoBuffer out) throws JumpException {
        byte[] bytes = new byte[f.getAnnotation(JumpBitmap.class).size()];
        for (Field bit : bitmap.getClass().getFields()) {
            JumpBitmap.Bit b = bit.getAnnotation(JumpBitmap.Bit.class);
            if (b != null && (Boolean) get(bit, bitmap)) {
                bytes[bitIndex(f, b.value(), bytes.length)] |= bitMask(f, b.value());
            }
        }
        out.push(bytes);
    }

    private Object readBitmap(Field f, FifoBuffer in) throws JumpException {
        byte[] bytes = in.pop(f.getAnnotation(JumpBitmap.class).size());
        Object bitmap = newInstance(f.getType());
        for (Field bit : f.getType().getFields()) {
            JumpBitmap.Bit b = bit.getAnnotation(JumpBitmap.Bit.class);
            if (b != null) {
                set(bit, bitmap, (bytes[bitIndex(f, b.value(), bytes.length)] & bitMask(f, b.value())) != 0);
            }
        }
        return bitmap;
    }

    /**
     * With littleEndian=true bits are numbered from the first byte's most significant bit (the ISO 8583 primary
     * bitmap: bit n is field n+1); otherwise bit n is 1 << n of the big-endian number.
     */
    private int bitIndex(Field f, int n, int size) throws JumpException {
        if (n < 0 || n >= size * 8) {
            throw new JumpException("Bit " + n + " is outside the " + size + "-byte bitmap " + name(f));
        }
        return byteOrder(f) == ByteOrder.LITTLE_ENDIAN ? n / 8 : size - 1 - n / 8;
    }

    private int bitMask(Field f, int n) {
        return byteOrder(f) == ByteOrder.LITTLE_ENDIAN ? 0x80 >>> (n % 8) : 1 << (n % 8);
    }

    // ---- tagged collections and tagged structures

    private void writeTaggedCollection(JumpTaggedCollection tc, Collection<?> items, FifoBuffer out)
            throws JumpException {
        for (Object item : items) {
            BinaryPacker.pushNumber(out, tagOf(item), tc.tagSize(), ByteOrder.BIG_ENDIAN);
            writeObject(item, item.getClass(), out);
        }
    }

    private Object readTaggedCollection(JumpTaggedCollection tc, FifoBuffer in) throws JumpException {
        @SuppressWarnings("unchecked")
        Collection<Object> items = (Collection<Object>) newInstance(tc.clazz());
        while (in.size() > 0) {
            int tag = (int) BinaryPacker.popNumber(in, tc.tagSize(), ByteOrder.BIG_ENDIAN);
            Class<?> cls = classForTag(tc.classes(), tc.defaultClass(), tag);
            Object item = readObject(cls, in);
            if (!cls.isAnnotationPresent(JumpTag.class)) {
                Field tagId = tagIdField(cls);
                if (tagId != null) {
                    set(tagId, item, tag);
                } else {
                    DEFAULT_CLASS_TAGS.put(item, tag);
                }
            }
            items.add(item);
        }
        return items;
    }

    private static int tagOf(Object item) throws JumpException {
        JumpTag t = item.getClass().getAnnotation(JumpTag.class);
        if (t != null) {
            return t.value();
        }
        Field tagId = tagIdField(item.getClass());
        if (tagId != null) {
            return ((Number) get(tagId, item)).intValue();
        }
        Integer tag = DEFAULT_CLASS_TAGS.get(item);
        if (tag == null) {
            throw new JumpException("No tag known for an element of " + item.getClass().getName());
        }
        return tag;
    }

    private static Field tagIdField(Class<?> cls) {
        for (Field f : cls.getFields()) {
            if (f.isAnnotationPresent(JumpTagId.class)) {
                return f;
            }
        }
        return null;
    }

    private static Class<?> classForTag(Class<?>[] classes, Class<?> defaultClass, long tag) {
        for (Class<?> c : classes) {
            JumpTag t = c.getAnnotation(JumpTag.class);
            if (t != null && t.value() == tag) {
                return c;
            }
        }
        return defaultClass;
    }

    private void writeTaggedStructure(Object obj, Class<?> cls, JumpTaggedStructure ts, FifoBuffer out)
            throws JumpException {
        for (Field f : taggedFields(cls)) {
            Object v = get(f, obj);
            if (v == null) {
                if (f.isAnnotationPresent(JumpOptional.class)) {
                    continue;
                }
                throw new JumpException("Field " + name(f) + " is null");
            }
            FifoBuffer value = new FifoBuffer();
            writeValue(f, v, value);
            // The length counts the value only, in LTV order too (a guess).
            if (ts.order() == JumpTaggedStructure.Order.TLV) {
                BinaryPacker.pushNumber(out, f.getAnnotation(JumpTag.class).value(), ts.tagSize(), ByteOrder.BIG_ENDIAN);
                writeLength(ts.limitation().name(), value.size(), out);
            } else {
                writeLength(ts.limitation().name(), value.size(), out);
                BinaryPacker.pushNumber(out, f.getAnnotation(JumpTag.class).value(), ts.tagSize(), ByteOrder.BIG_ENDIAN);
            }
            out.push(value.toByteArray());
        }
    }

    private void readTaggedStructure(Object obj, Class<?> cls, JumpTaggedStructure ts, FifoBuffer in)
            throws JumpException {
        List<Field> fields = taggedFields(cls);
        while (in.size() > 0) {
            long tag;
            int len;
            if (ts.order() == JumpTaggedStructure.Order.TLV) {
                tag = BinaryPacker.popNumber(in, ts.tagSize(), ByteOrder.BIG_ENDIAN);
                len = readLength(ts.limitation().name(), in);
            } else {
                len = readLength(ts.limitation().name(), in);
                tag = BinaryPacker.popNumber(in, ts.tagSize(), ByteOrder.BIG_ENDIAN);
            }
            FifoBuffer value = new FifoBuffer(in.pop(len));
            for (Field f : fields) {
                if (f.getAnnotation(JumpTag.class).value() == tag) {
                    set(f, obj, readValue(f, value));
                    break;
                }
            }
        }
    }

    /** Public fields carrying @JumpTag, superclass fields first, each class in declaration order. */
    private static List<Field> taggedFields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        if (cls.getSuperclass() != null) {
            fields.addAll(taggedFields(cls.getSuperclass()));
        }
        for (Field f : cls.getDeclaredFields()) {
            if (f.isAnnotationPresent(JumpTag.class) && Modifier.isPublic(f.getModifiers())) {
                fields.add(f);
            }
        }
        return fields;
    }

    // ---- reflection

    private static Field field(Class<?> cls, String name) throws JumpException {
        try {
            return cls.getField(name);
        } catch (NoSuchFieldException e) {
            throw new JumpException("No public field " + name + " in " + cls.getName(), e);
        }
    }

    private static Object get(Field f, Object obj) throws JumpException {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new JumpException("Cannot read " + name(f), e);
        }
    }

    private static void set(Field f, Object obj, Object v) throws JumpException {
        try {
            f.set(obj, v);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new JumpException("Cannot set " + name(f), e);
        }
    }

    private static Object newInstance(Class<?> cls) throws JumpException {
        try {
            java.lang.reflect.Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new JumpException("Cannot create " + cls.getName(), e);
        }
    }

    private static String name(Field f) {
        return f.getDeclaringClass().getSimpleName() + "." + f.getName();
    }
}
