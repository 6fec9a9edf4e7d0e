// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.binding;

import java.nio.ByteOrder;
import java.util.List;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.DataSize;
import ru.evdebex.jump.buffer.FifoBuffer;

/**
 * Encodes annotated objects to bytes and decodes them back. Instances are thread-safe. Creating one checks
 * nothing: the annotations are read when an object is marshalled or unmarshalled.
 */
public abstract class Marshaller {

    /** A marshaller for one root class; no class id is written. */
    public static Marshaller createSingleClassMarshaller(Class<?> root) {
        // Fields without @JumpByteOrder are big-endian (a guess: no running path depends on it).
        return new AnnotationMarshaller(List.of(root), 0, ByteOrder.BIG_ENDIAN);
    }

    /** A marshaller for several root classes, told apart by a leading @JumpRoot id of idSize bytes. */
    public static Marshaller createMultiClassMarshaller(DataSize idSize, ByteOrder order, Class<?>... roots) {
        return new AnnotationMarshaller(List.of(roots), idSize.getBytes(), order);
    }

    public abstract void marshall(Object obj, FifoBuffer out) throws JumpException;

    public abstract Object unmarshal(FifoBuffer in) throws JumpException;
}
