package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the network receipt printer behind the capture service: takes print jobs on TCP
 * 9100 and 9101 (each connection one job, recorded as received), answers the status queries of
 * Epson (DLE EOT n, GS r n) and Star (ESC ACK SOH) and the Star discovery probe on UDP 22222. It
 * runs as its own process at {@value #ADDRESS} inside the network namespace {@value #NAMESPACE}
 * (made by stubs/printer-netns.sh; root and iproute2 needed), where those ports are free while the
 * service holds them here. The process reports each job on its output; start() returns a handle
 * that collects them in {@link #jobs}.
 */
public final class PrinterStandIn implements AutoCloseable {
    public static final String NAMESPACE = "velnotra-printer";
    public static final String ADDRESS = "10.200.0.2";
    /** Every job received, in order. */
    public final List<byte[]> jobs = Collections.synchronizedList(new ArrayList<>());
    private final Process process;

    private PrinterStandIn(Process process) {
        this.process = process;
    }

    /** Creates the namespace if needed and starts the printer in it. */
    public static PrinterStandIn start() throws Exception {
        if (new ProcessBuilder("sh", "stubs/printer-netns.sh").inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("stubs/printer-netns.sh failed (root and iproute2 needed)");
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder("ip", "netns", "exec", NAMESPACE, java, "-cp", "target/test-classes",
                PrinterStandIn.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        PrinterStandIn printer = new PrinterStandIn(process);
        CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    if (line.equals("ready")) ready.countDown();
                    if (line.startsWith("job ")) printer.jobs.add(Base64.getDecoder().decode(line.substring(4)));
                }
            } catch (IOException e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        if (!ready.await(20, TimeUnit.SECONDS)) {
            process.destroy();
            throw new IllegalStateException("printer stand-in did not start");
        }
        return printer;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** The printer itself, run inside the namespace; ends when its standard input closes. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, "US-ASCII");
        for (int port : new int[]{9100, 9101}) {
            ServerSocket server = new ServerSocket(port);
            new Thread(() -> {
                while (true) {
                    try {
                        Socket client = server.accept();
                        new Thread(() -> print(client, out)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
        }
        DatagramSocket discovery = new DatagramSocket(22222);
        Thread responder = new Thread(() -> answerDiscovery(discovery));
        responder.setDaemon(true);
        responder.start();
        out.println("ready");
        while (System.in.read() >= 0) ;
        System.exit(0);
    }

    /** Records one job, answering the status queries in it as they arrive. */
    private static void print(Socket client, PrintStream out) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream answers = socket.getOutputStream();
            byte[] buffer = new byte[4096];
            int scanned = 0;
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                job.write(buffer, 0, n);
                byte[] all = job.toByteArray();
                for (; scanned + 2 < all.length; scanned++) {
                    int a = all[scanned], b = all[scanned + 1], c = all[scanned + 2];
                    if (a == 0x10 && b == 0x04) answers.write(0x12);                   // DLE EOT n: online, no error
                    else if (a == 0x1D && b == 'r') answers.write(0x00);               // GS r n: paper present
                    else if (a == 0x1B && b == 0x06 && c == 0x01) answers.write(new byte[]{0x23, (byte) 0x86, 0, 0, 0, 0, 0, 0, 0}); // Star ASB
                }
            }
        } catch (IOException e) {
        }
        out.println("job " + Base64.getEncoder().encodeToString(job.toByteArray()));
    }

    /** Answers "STR_BCAST ... RQ" probes with 302 bytes: "Star" at 0x8C, "PRINTER" at 0x10C. */
    private static void answerDiscovery(DatagramSocket socket) {
        byte[] probe = Arrays.copyOf("STR_BCAST".getBytes(StandardCharsets.US_ASCII), 18);
        probe[16] = 'R';
        probe[17] = 'Q';
        byte[] buffer = new byte[64];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (packet.getLength() < 18 || !Arrays.equals(Arrays.copyOf(buffer, 18), probe)) continue;
                byte[] reply = new byte[302];
                System.arraycopy("STR_BCAST".getBytes(StandardCharsets.US_ASCII), 0, reply, 0, 9);
                System.arraycopy("Star mC-Print3".getBytes(StandardCharsets.US_ASCII), 0, reply, 0x8C, 14);
                System.arraycopy("PRINTER".getBytes(StandardCharsets.US_ASCII), 0, reply, 0x10C, 7);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }
}
