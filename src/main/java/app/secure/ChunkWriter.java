/*
 * Sink for data passed in chunks, where only the first size bytes of each array hold data, plus a
 * flush call.
 */
package app.secure;

/**
 * For processing chunks of data.
 */
public interface ChunkWriter {

	/**
	 * Called when new chunk is available
	 * 
	 * @param bytes
	 *            chunk
	 * @param size
	 *            bytes available in {@code bytes}
	 */
	void writeChunk(byte[] bytes, short size);

	void flush();
}
