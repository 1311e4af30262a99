package stubs;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the POS / ECR that prints its receipts to the capture service over TCP (9100 or
 * 9101 on this machine), as Epson ESC/POS or Star line-mode commands. It may first ask the printer
 * for its status and wait for the answer, as POS software does. Some POSs print the whole receipt
 * as a picture: epsonImage draws the text itself (Java2D, monospaced type) and sends no text bytes.
 */
public final class PosStandIn {
    public static final String CARD_SALE = "NORTHWIND CAFE\nReceipt No: 000123\nCoffee      2 x 2.50    5.00\n"
            + "Croissant   1 x 3.20    3.20\nTOTAL                   8.20\nPAID BY CARD\n";
    public static final String CASH_SALE = "NORTHWIND CAFE\nReceipt No: 000124\nTea         3 x 1.80    5.40\n"
            + "TOTAL                   5.40\nCASH                   10.00\nCHANGE                  4.60\n";
    public static final byte[] EPSON_STATUS_QUERY = {0x10, 0x04, 1};
    public static final byte[] STAR_STATUS_QUERY = {0x1B, 0x06, 1};

    private PosStandIn() {
    }

    /**
     * ESC/POS: initialise, the first line centred and bold, the others, a 16 x 8 dot raster logo
     * when logo is set, paper cut.
     */
    public static byte[] epson(String text, boolean logo) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] lines = text.split("\n", 2);
        out.writeBytes(new byte[]{0x1B, '@', 0x1B, 'a', 1, 0x1B, 'E', 1});
        out.writeBytes((lines[0] + "\n").getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[]{0x1B, 'E', 0, 0x1B, 'a', 0});
        out.writeBytes(lines[1].getBytes(StandardCharsets.US_ASCII));
        if (logo) {
            out.writeBytes(new byte[]{0x1D, 'v', '0', 0, 2, 0, 8, 0});
            for (int row = 0; row < 8; row++) out.writeBytes(new byte[]{(byte) 0xF0, (byte) (row % 2 == 0 ? 0xFF : 0x0F)});
        }
        out.writeBytes(new byte[]{0x1B, 'd', 3, 0x1D, 'V', 66, 0});
        return out.toByteArray();
    }

    /**
     * ESC/POS with no text bytes: the text drawn in 32-dot monospaced type, 40 dots a line, on a
     * 576 dot wide raster image (80 mm paper), sent by epsonRaster.
     */
    public static byte[] epsonImage(String text) {
        String[] lines = text.split("\n");
        BufferedImage image = new BufferedImage(576, 40 * lines.length + 16, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(java.awt.Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 32));
        for (int n = 0; n < lines.length; n++) g.drawString(lines[n], 8, 40 * n + 40);
        g.dispose();
        byte[] bits = new byte[72 * image.getHeight()];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < 576; x++) {
                if (image.getRGB(x, y) != -1) bits[72 * y + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return epsonRaster(bits, 72);
    }

    /**
     * ESC/POS: initialise, one raster image (GS v 0) of width bytes a row, one bit a dot (1 black),
     * paper cut.
     */
    public static byte[] epsonRaster(byte[] bits, int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int height = bits.length / width;
        out.writeBytes(new byte[]{0x1B, '@', 0x1D, 'v', '0', 0, (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8)});
        out.writeBytes(bits);
        out.writeBytes(new byte[]{0x1B, 'd', 3, 0x1D, 'V', 66, 0});
        return out.toByteArray();
    }

    /**
     * Star line mode: initialise, the first line centred and bold, the others, paper cut.
     */
    public static byte[] star(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] lines = text.split("\n", 2);
        out.writeBytes(new byte[]{0x1B, '@', 0x1B, 0x1D, 'a', 1, 0x1B, 'E'});
        out.writeBytes((lines[0] + "\n").getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[]{0x1B, 'F', 0x1B, 0x1D, 'a', 0});
        out.writeBytes(lines[1].getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[]{0x1B, 'd', 3});
        return out.toByteArray();
    }

    /**
     * Prints job to the port on this machine: sends query first (unless null) and reads
     * answerLength bytes of answer, then sends job and waits until the printer side closes.
     * Returns the answer.
     */
    public static byte[] print(int port, byte[] query, int answerLength, byte[] job) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(15000);
            InputStream in = socket.getInputStream();
            byte[] answer = new byte[0];
            if (query != null) {
                socket.getOutputStream().write(query);
                answer = in.readNBytes(answerLength);
            }
            socket.getOutputStream().write(job);
            socket.shutdownOutput();
            in.readAllBytes();
            return answer;
        }
    }
}
