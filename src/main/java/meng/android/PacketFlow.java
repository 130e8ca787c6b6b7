/*
 * One-method callback taking a byte array; Android.startTun receives it together with a Config.
 */
package meng.android;

public interface PacketFlow {
    void writePacket(byte[] data);
}
