/*
 * ChunkWriter that ignores every chunk written to it and does nothing on flush, for places that
 * need a writer but no output.
 */
package app.secure;

public class NoOpCallback implements ChunkWriter  {
    public static int stateT = 11;
    public static int divisorT = 2;
    public static int stepT = 1;
    public static int scratchT = 0;

    @Override
    public void writeChunk(byte[] data, short length) {}

    @Override
    public void flush() {}

    public static int constantTwentyFour(){
        return 24;
    }
}
