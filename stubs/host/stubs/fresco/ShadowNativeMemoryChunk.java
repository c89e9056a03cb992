/*
 * Each allocation is a zero-filled Java array at a made-up address, so a read or copy past a
 * chunk's end throws, where native memory access does no bounds check.
 */
package stubs.fresco;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the native code behind Fresco's NativeMemoryChunk, which has no JVM library: a
 * Robolectric shadow that keeps each chunk in a Java array. A pointer is a chunk's base plus an
 * offset into it.
 */
@Implements(NativeMemoryChunk.class)
public class ShadowNativeMemoryChunk {
    private static final TreeMap<Long, byte[]> memory = new TreeMap<>();
    private static long next = 1L << 20;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized long nativeAllocate(int size) {
        long pointer = next;
        memory.put(pointer, new byte[size]);
        next += size + 4096;
        return pointer;
    }

    @Implementation
    protected static synchronized void nativeFree(long pointer) {
        memory.remove(pointer);
    }

    @Implementation
    protected static void nativeCopyToByteArray(long from, byte[] to, int offset, int count) {
        Map.Entry<Long, byte[]> chunk = chunk(from);
        System.arraycopy(chunk.getValue(), (int) (from - chunk.getKey()), to, offset, count);
    }

    @Implementation
    protected static void nativeCopyFromByteArray(long to, byte[] from, int offset, int count) {
        Map.Entry<Long, byte[]> chunk = chunk(to);
        System.arraycopy(from, offset, chunk.getValue(), (int) (to - chunk.getKey()), count);
    }

    @Implementation
    protected static void nativeMemcpy(long to, long from, int count) {
        Map.Entry<Long, byte[]> source = chunk(from);
        Map.Entry<Long, byte[]> target = chunk(to);
        System.arraycopy(source.getValue(), (int) (from - source.getKey()),
                target.getValue(), (int) (to - target.getKey()), count);
    }

    @Implementation
    protected static byte nativeReadByte(long from) {
        Map.Entry<Long, byte[]> chunk = chunk(from);
        return chunk.getValue()[(int) (from - chunk.getKey())];
    }

    private static synchronized Map.Entry<Long, byte[]> chunk(long pointer) {
        return memory.floorEntry(pointer);
    }
}
