package com.quarotor.events.soniclights;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client (RFC 4330): sends one NTP version 3 client request over UDP and computes the
 * clock offset from the originate, receive and transmit timestamps of the reply.
 */
public class SntpClient {

    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    private static final int NTP_PACKET_SIZE = 48;

    private static final int NTP_PORT = 123;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_VERSION = 3;

    // Seconds from 1 January 1900 to 1 January 1970: 70 years and 17 leap days
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    // Time from the NTP server at the moment the reply arrived, in ms since 1970
    private long mNtpTime;

    /**
     * Asks host for the time, waiting at most timeout ms for the reply. Returns false if no valid
     * reply came, in which case getNtpTime is not updated.
     */
    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            // Leap indicator 0, version 3, mode 3 (client)
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            // Local time of the request, sent as the transmit time and echoed back as originate
            long requestTime = System.currentTimeMillis();
            long requestTicks = System.nanoTime() / 1000000;
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);

            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = System.nanoTime() / 1000000;
            long responseTime = requestTime + (responseTicks - requestTicks);

            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            if ((mode != 4 && mode != 5) || stratum == 0 || stratum > 15 || transmitTime == 0) {
                Log.i("Main", "SNTP invalid reply from " + host);
                return false;
            }

            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);

            // offset = ((T2 - T1) + (T3 - T4)) / 2
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

            mNtpTime = responseTime + clockOffset;
        } catch (Exception e) {
            Log.i("Main", "SNTP request to " + host + " failed: " + e);
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }

        return true;
    }

    /**
     * The NTP time, in ms since 1970, at the moment the last successful reply arrived.
     */
    public long getNtpTime() {
        return mNtpTime;
    }

    private long read32(byte[] buffer, int offset) {
        long b0 = buffer[offset] & 0xff;
        long b1 = buffer[offset + 1] & 0xff;
        long b2 = buffer[offset + 2] & 0xff;
        long b3 = buffer[offset + 3] & 0xff;

        return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
    }

    /**
     * Reads an NTP timestamp (seconds since 1900 and a 32-bit fraction) as ms since 1970.
     */
    private long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }

        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    /**
     * Writes ms since 1970 as an NTP timestamp.
     */
    private void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;

        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds);

        long fraction = milliseconds * 0x100000000L / 1000L;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        buffer[offset] = (byte) (fraction);
    }
}
