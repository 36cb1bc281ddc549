/*
 * Holds one copied payload of up to 2048 bytes and its length, and is reused through the simulated
 * network's queues.
 */
package com.solnetro.network.udp.debug_simulated;

public class SimulatedNetworkPacket {

    private byte[] data = new byte[2048];
    private int length;

    public void Set_SimulatedNetworkPacket(byte[] inputData, int inputLength) {
        // An inputLength above 2048 makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(inputData, 0, data, 0, inputLength);
        length = inputLength;
    }

    public void Get_SimulatedNetworkPacketData(byte[] outputData) {
        System.arraycopy(data, 0, outputData, 0, length);
    }

    public int Get_SimulatedNetworkPacketLength() {
        return length;
    }

    public void reset() {
        // Only the length is cleared; the old bytes stay until the next Set overwrites them.
        length = 0;
    }
}
