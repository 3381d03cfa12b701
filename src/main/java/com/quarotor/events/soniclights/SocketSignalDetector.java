/*
 * getInstance starts a reader thread through connect. listen opens the socket, passes each line to
 * handleLine, and handleLine posts every valid code to the main thread. stop, a closed stream or
 * an error clears the thread field, so the next getInstance starts a fresh listener. That field
 * tells a running listen whether it is still current. It and socket are only touched under the
 * instance lock.
 */
package com.quarotor.events.soniclights;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;

/**
 * Singleton client of the light-show control server, whose host and port are the manifest's
 * meta-data soniclights_control_host and soniclights_control_port. The server sends one command a
 * line: a code of digits such as "612", or "SYNC <epochMillis> <code>" for a code that is to take
 * effect at that time. Each code is handed to the delegate on the main thread as a list of single
 * digits. A lost or refused connection ends listening until getInstance is called again.
 */
public class SocketSignalDetector {

    /**
     * Milliseconds connect may wait; a timeout throws an IOException, which ends listen.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    private static SocketSignalDetector socketSignalDetector = null;
    public SocketSignalDetectorEvent socketSignalDetectorEvent;
    private String host;
    private int port;
    /**
     * Posts to the main looper, so delegate calls run on the UI thread whichever thread parsed the
     * line.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Thread thread;
    private Socket socket;

    private SocketSignalDetector(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            host = metaData.getString("soniclights_control_host");
            // getInt gives 0 when the port key is absent.
            port = metaData.getInt("soniclights_control_port");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every call connects again if the detector was stopped or lost its connection.
     */
    public static synchronized SocketSignalDetector getInstance(Context context) {
        // The context is used only on the first call; later calls keep the host and port read
        // then, but every call still reaches connect.
        if (socketSignalDetector == null) {
            socketSignalDetector = new SocketSignalDetector(context.getApplicationContext());
        }
        socketSignalDetector.connect();

        return socketSignalDetector;
    }

    public void setSocketSignalDetectorEvent(SocketSignalDetectorEvent socketSignalDetectorEvent) {
        this.socketSignalDetectorEvent = socketSignalDetectorEvent;
    }

    private synchronized void connect() {
        // A non-null thread means a listener is connecting or reading, so repeated getInstance
        // calls start no second one.
        if (thread == null) {
            thread = new Thread(new Runnable() {
                public void run() {
                    listen(Thread.currentThread());
                }
            }, "SonicLightsSocket");
            thread.start();
        }
    }

    /**
     * Closes the connection and ends the reading thread.
     */
    public synchronized void stop() {
        // Clearing thread first means a listen that is still connecting drops its socket instead
        // of publishing it.
        thread = null;
        closeSocket();
    }

    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                // Closing here makes the readLine blocked in listen throw, which ends its loop.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    private void listen(Thread me) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            synchronized (this) {
                // Checked under the lock so that a stop during the connect is honoured: the socket
                // is closed in finally without being published.
                if (thread != me) {
                    return;
                }
                socket = s;
            }
            Log.i("Main", "SONIC LIGHTS CONNECTED TO " + host + ":" + port);

            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line;
            // readLine returns null when the server closes the stream, which ends listening just
            // as an error does.
            while ((line = reader.readLine()) != null) {
                handleLine(line.trim());
            }
        } catch (IOException e) {
            Log.i("Main", "SONIC LIGHTS CONNECTION " + host + ":" + port + " " + e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                // Only a listener that is still current clears the field, so an old one ending
                // late cannot erase a newer thread.
                if (thread == me) {
                    thread = null;
                }
            }
        }
    }

    private void handleLine(String line) {
        // For example, "SYNC 5000 612" splits into three parts and gives date 5000 ms after 1970
        // and code "612". "612" is a single part with no date. "612 3" has two parts and is
        // dropped.
        String[] parts = line.split("\\s+");
        Date date = null;
        String code;

        if (parts.length == 3 && parts[0].equals("SYNC")) {
            try {
                date = new Date(Long.parseLong(parts[1]));
            } catch (NumberFormatException e) {
                return;
            }
            code = parts[2];
        } else if (parts.length == 1) {
            code = parts[0];
        } else {
            return;
        }

        // Rejects signs, letters and an empty line (trim and split leave one empty part), so every
        // posted element is a single digit.
        if (!code.matches("[0-9]+")) {
            return;
        }

        final ArrayList<String> list = new ArrayList<String>(code.length());
        for (char c : code.toCharArray()) {
            list.add(String.valueOf(c));
        }
        final Date syncDate = date;

        mainHandler.post(new Runnable() {
            public void run() {
                // The delegate is read when the runnable runs, so a code that arrives while no
                // delegate is set is dropped.
                if (socketSignalDetectorEvent == null) {
                    return;
                }
                if (syncDate != null) {
                    socketSignalDetectorEvent.didReceiveSyncSocketSignal(list, syncDate);
                } else {
                    socketSignalDetectorEvent.didReceiveSocketSignal(list);
                }
            }
        });
    }
}
