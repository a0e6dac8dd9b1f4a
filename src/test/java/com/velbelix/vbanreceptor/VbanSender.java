package com.velbelix.vbanreceptor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.IntUnaryOperator;

/** Sends VBAN audio packets to the receptor on this machine's loopback. */
final class VbanSender implements AutoCloseable {
    static final int RATE_8000 = 7, RATE_24000 = 2, RATE_48000 = 3;
    static final int INT16 = 1, INT24 = 2, INT32 = 3, FLOAT32 = 4;
    /** Frames in each packet that stream() sends: 5 ms at 48 kHz. */
    static final int FRAMES = 240;

    private final DatagramSocket socket = new DatagramSocket();
    private volatile boolean streaming;
    private Thread streamer;

    VbanSender() throws IOException {}

    /** An audio packet of `frames` frames, each holding the given channel values. */
    static byte[] packet(String name, int rateIndex, int dataType, int counter, int frames, double... channels) {
        int size = new int[] {0, 2, 3, 4, 4}[dataType];
        ByteBuffer packet = ByteBuffer.allocate(28 + frames * channels.length * size).order(ByteOrder.LITTLE_ENDIAN);
        packet.put("VBAN".getBytes(StandardCharsets.US_ASCII)).put((byte) rateIndex).put((byte) (frames - 1))
                .put((byte) (channels.length - 1)).put((byte) dataType)
                .put(Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 16)).putInt(counter);
        for (int i = 0; i < frames; i++) {
            for (double value : channels) {
                long sample = Math.round(value * (1L << (8 * size - 1)));
                if (dataType == FLOAT32) packet.putFloat((float) value);
                else for (int b = 0; b < size; b++) packet.put((byte) (sample >> (8 * b)));
            }
        }
        return packet.array();
    }

    void send(int port, byte[] packet) throws IOException {
        socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
    }

    /**
     * Sends `name` to the port in the background until closed: 48 kHz 16-bit packets of the given
     * channel values, 100 ms at once and then at `speed` times real time, packet n carrying the
     * frame counter counter(n).
     */
    VbanSender stream(int port, String name, double speed, IntUnaryOperator counter, double... channels) {
        streaming = true;
        streamer = new Thread(() -> {
            long start = System.nanoTime();
            for (int n = 0; streaming; n++) {
                long due = start + (long) ((n - 20) * 5_000_000L / speed);
                try {
                    while (System.nanoTime() < due) Thread.sleep(1);
                    send(port, packet(name, RATE_48000, INT16, counter.applyAsInt(n), FRAMES, channels));
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        });
        streamer.start();
        return this;
    }

    /** Stops stream() and waits for it. */
    void stopStream() throws InterruptedException {
        streaming = false;
        if (streamer != null) streamer.join();
    }

    @Override
    public void close() throws InterruptedException {
        stopStream();
        socket.close();
    }
}
