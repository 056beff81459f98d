/*
 * Stand-in for the PCRServer servlet, which commands a radio receiver on a serial port. It is not
 * that server: it answers the requests that the obvalin library sends, keeps its state in memory
 * but for the files folder, stands in for the receiver by sending each receiver command back on the
 * port's open replies, and for its audio by looping a WAV file.
 *
 * java stubs/PCRServer.java <http port> <files folder> <wav file> <port names, comma-separated>
 *
 * It listens on 127.0.0.1 at <root> = http://127.0.0.1:<http port>/ (the library's URL root):
 * POST <root>PCRServer takes one request, whose session is its From header; GET <root>temp/<name>
 * serves the temp sub-folder of the files folder. Each request is printed on the console.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class PCRServer {
    static final Charset CS = Charset.forName("ISO-8859-15");
    /** Put on a reply's queue, it ends that reply. */
    static final byte[] END = new byte[0];

    static Path folder;
    static File wav;
    static List<String> ports;
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final Map<String, String> users = new ConcurrentHashMap<>();
    static final Map<String, Map<String, String>> params = new ConcurrentHashMap<>();
    /** Port name to the session that holds it open. */
    static final Map<String, Session> holders = new ConcurrentHashMap<>();
    /** Open listen replies: to the port listened to, and to the session whose audio is heard. */
    static final Map<BlockingQueue<byte[]>, String> portListeners = new ConcurrentHashMap<>();
    static final Map<BlockingQueue<byte[]>, Session> audioListeners = new ConcurrentHashMap<>();

    static class Session {
        volatile int debug;
        volatile String user = "";
        volatile String port;
        volatile BlockingQueue<byte[]> portReply, listen, audioListen;
        /** Set while the audio reply runs; a new OPENAUDIO replaces it, CLOSEAUDIO clears it. */
        volatile Object audio;
        volatile AudioFormat format;
        volatile boolean recording, paused;
        volatile ByteArrayOutputStream rec;
    }

    public static void main(String[] a) throws IOException {
        folder = Files.createDirectories(Paths.get(a[1]));
        wav = new File(a[2]);
        ports = Arrays.asList(a[3].split(","));
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        h.createContext("/PCRServer", PCRServer::handle);
        h.createContext("/temp/", ex -> {
            Path p = folder.resolve("temp").resolve(ex.getRequestURI().getPath().substring(6));
            byte[] b = Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) ex.getResponseBody().write(b);
            ex.close();
        });
        // Data and audio replies stay open, each on its own thread.
        h.setExecutor(Executors.newCachedThreadPool());
        h.start();
        System.out.println("PCRServer stand-in at http://127.0.0.1:" + a[0] + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        String id = ex.getRequestHeaders().getFirst("From");
        String c = new String(ex.getRequestBody().readAllBytes(), CS);
        Session s = sessions.computeIfAbsent(id == null ? "" : id, k -> new Session());
        String flat = c.replaceAll("[\r\n]+", " ").trim();
        System.out.println(id + " " + flat);
        String head = s.debug > 0 ? "DEBUG " + flat + "\n" : "";
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            String r;
            try {
                r = answer(s, c, out, head);
            } catch (RuntimeException e) {
                r = "ERROR";  // arguments that don't parse
            }
            if (r != null) out.write((head + r + "\n").getBytes(CS));
        } catch (IOException | InterruptedException e) {
            // the client has gone
        }
    }

    /** The reply's text, or null when the reply was streamed to out. */
    static String answer(Session s, String c, OutputStream out, String head) throws IOException, InterruptedException {
        switch (c) {
            case "USERLOGOUT":
                s.user = "";
                return "OK";
            case "LOADCONFIG":
                return config(s);
            case "LOADCONFIGLISTEN":
                String lp = s.listen == null ? null : portListeners.get(s.listen);
                return config(lp != null ? holders.get(lp) : holders.values().stream().findFirst().orElse(null));
            case "GETPORTS":
                return String.join("|", ports);
            case "CLOSEPORT":
                if (s.port != null) closePort(s.port);
                return "OK";
            case "CLOSEPORTLISTEN":
                return stop(portListeners, s.listen);
            case "CLOSEAUDIO":
                s.audio = null;
                return "OK";
            case "CLOSEAUDIOLISTEN":
                return stop(audioListeners, s.audioListen);
            case "OPENAUDIOLISTEN":
                Session h = sessions.values().stream().filter(x -> x.audio != null).findFirst().orElse(null);
                if (h == null) return "ERROR";
                s.audioListen = new LinkedBlockingQueue<>();
                audioListeners.put(s.audioListen, h);
                return stream(out, head, s.audioListen);
            case "RECORDSTART":
                if (s.recording || s.audio == null) return "ERROR";
                s.rec = new ByteArrayOutputStream();
                s.paused = false;
                s.recording = true;
                return "OK";
            case "RECORDPAUSE":
                if (!s.recording) return "ERROR";
                s.paused = true;
                return "OK";
            case "RECORDRESUME":
                if (!s.paused) return "ERROR";
                s.paused = false;
                return "OK";
            case "RECORDSTOP":
                if (!s.recording) return "ERROR";
                s.recording = s.paused = false;
                byte[] d = s.rec.toByteArray();
                AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(d), s.format, d.length / s.format.getFrameSize()),
                        AudioFileFormat.Type.WAVE, folder.resolve("record" + System.currentTimeMillis() + ".wav").toFile());
                return "OK";
        }
        if (c.startsWith("DEBUG")) {
            s.debug = Integer.parseInt(c.substring(5));
            return "OK";
        }
        if (c.startsWith("USERCREATE")) {
            String[] p = args(c.substring(10));
            return p[0].isEmpty() || users.putIfAbsent(p[0], p[1]) != null ? "ERROR" : "OK";
        }
        if (c.startsWith("USERLOGIN")) {
            String[] p = args(c.substring(9));
            if (!p[1].equals(users.get(p[0]))) return "ERROR";
            s.user = p[0];
            return "OK";
        }
        if (c.startsWith("USERCHANGEPASSWORD")) {
            String[] p = args(c.substring(18));
            if (s.user.isEmpty() || !p[0].equals(s.user)) return "ERROR";
            users.put(p[0], p[1]);
            return "OK";
        }
        if (c.startsWith("SENDPARAMS")) {
            Map<String, String> m = new TreeMap<>();
            for (String e : c.substring(10).split("\\|\\|")) {
                int i = e.indexOf('=');
                if (i < 0) return "ERROR";
                m.put(e.substring(0, i), e.substring(i + 1));
            }
            params.computeIfAbsent(s.user, k -> new ConcurrentSkipListMap<>()).putAll(m);
            return "OK";
        }
        if (c.startsWith("CHECKPORT")) return check(c.substring(9));
        if (c.startsWith("OPENPORTLISTEN")) {
            String port = c.substring(14);
            if (!holders.containsKey(port)) return "ERROR";
            s.listen = new LinkedBlockingQueue<>();
            portListeners.put(s.listen, port);
            return stream(out, head, s.listen);
        }
        if (c.startsWith("OPENPORT")) {
            String port = c.substring(8), st = check(port);
            if (!st.equals("OK")) return st;
            if (s.port != null) closePort(s.port);
            s.portReply = new LinkedBlockingQueue<>();
            s.port = port;
            holders.put(port, s);
            return stream(out, head, s.portReply);
        }
        if (c.startsWith("CLOSEFORCE")) {
            if (!ports.contains(c.substring(10))) return "ERROR";
            closePort(c.substring(10));
            return "OK";
        }
        if (c.startsWith("OPENAUDIO")) return audio(s, c.substring(9).split("\\|", -1), out, head);
        if (c.startsWith("FILELIST")) return "OK" + list(folder, c.substring(8));
        if (c.startsWith("FILEDELETE")) {
            Path f = folder.resolve(c.substring(10));
            return Files.isRegularFile(f) && Files.deleteIfExists(f) ? "OK" : "ERROR";
        }
        if (c.startsWith("FILECOPYTOTEMP")) return copy(folder.resolve(c.substring(14)), folder.resolve("temp"));
        if (c.startsWith("FILECOPYFROMTEMP")) return copy(folder.resolve("temp").resolve(c.substring(16)), folder);
        if (c.startsWith("GETADDONS")) return "OK" + list(folder.resolve("addons"), c.substring(9));
        // Receiver commands, one a line: the receiver stand-in sends each one back.
        String port = s.port;
        BlockingQueue<byte[]> reply = s.portReply;
        if (port == null) return "ERROR";
        for (String l : c.split("\r?\n")) {
            if (l.isEmpty()) continue;
            byte[] b = (l + "\n").getBytes(CS);
            reply.offer(b);
            portListeners.forEach((q, p) -> {
                if (p.equals(port)) q.offer(b);
            });
        }
        return "OK";
    }

    static String[] args(String a) {
        String[] p = a.split("\\|", 2);
        if (p.length != 2) throw new IllegalArgumentException(a);
        return p;
    }

    static String config(Session s) {
        StringBuilder b = new StringBuilder();
        if (s != null) params.getOrDefault(s.user, Map.of()).forEach((k, v) -> b.append("PARAM:").append(k).append('=').append(v).append('\n'));
        return b + "OK";
    }

    static String check(String port) {
        return !ports.contains(port) ? "ERROR" : holders.containsKey(port) ? "BUSY" : "OK";
    }

    static void closePort(String port) {
        Session h = holders.remove(port);
        if (h != null) {
            h.port = null;
            h.portReply.offer(END);
        }
        portListeners.forEach((q, p) -> {
            if (p.equals(port)) stop(portListeners, q);
        });
    }

    static <T> String stop(Map<BlockingQueue<byte[]>, T> listeners, BlockingQueue<byte[]> q) {
        if (q != null && listeners.remove(q) != null) q.offer(END);
        return "OK";
    }

    /** Writes OK, then what comes on q until END. */
    static String stream(OutputStream out, String head, BlockingQueue<byte[]> q) throws IOException, InterruptedException {
        out.write((head + "OK\n").getBytes(CS));
        out.flush();
        for (byte[] b = q.take(); b != END; b = q.take()) {
            out.write(b);
            out.flush();
        }
        return null;
    }

    static String list(Path dir, String filter) throws IOException {
        PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + filter);
        if (!Files.isDirectory(dir)) return "";
        try (java.util.stream.Stream<Path> l = Files.list(dir)) {
            return l.filter(Files::isRegularFile).map(Path::getFileName).filter(m::matches)
                    .map(Path::toString).sorted().collect(Collectors.joining("|"));
        }
    }

    static String copy(Path from, Path dir) throws IOException {
        if (!Files.isRegularFile(from)) return "ERROR";
        Files.createDirectories(dir);
        Files.copy(from, dir.resolve(from.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        return "OK";
    }

    /** OPENAUDIO<device>|<rate>|<bits>|<buffersize>|<compression>|<compressionbits> */
    static String audio(Session s, String[] p, OutputStream out, String head) throws IOException, InterruptedException {
        if (p.length != 6 || !p[4].matches("true|false")) return "ERROR";
        int rate = Integer.parseInt(p[1]), bits = Integer.parseInt(p[2]), size = Integer.parseInt(p[3]);
        int cb = Integer.parseInt(p[5]);
        boolean compression = p[4].equals("true");
        if (bits != 8 && bits != 16 || size < 2 || compression && (cb < 2 || cb > 16)) return "ERROR";
        AudioFormat f = new AudioFormat(rate, bits, 1, true, true);
        byte[] d;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            if (in.getFormat().getSampleRate() != rate) return "ERROR";
            d = AudioSystem.getAudioInputStream(f, in).readAllBytes();
        } catch (javax.sound.sampled.UnsupportedAudioFileException e) {
            return "ERROR";
        }
        int[] x = new int[d.length * 8 / bits];
        for (int i = 0; i < x.length; i++) x[i] = bits == 16 ? d[2 * i] << 8 | d[2 * i + 1] & 0xff : d[i];
        Object token = new Object();
        s.format = f;
        s.audio = token;
        out.write((head + "OK\n").getBytes(CS));
        out.flush();
        long next = System.nanoTime();
        try {
            for (int n = 0; s.audio == token; ) {
                int[] frame = new int[size];
                for (int i = 0; i < size; i++, n = (n + 1) % x.length) frame[i] = x[n];
                byte[] raw = pcm(frame, bits), b = compression ? compress(frame, bits, cb) : raw;
                out.write(b);
                out.flush();
                audioListeners.forEach((q, h) -> {
                    if (h == s) q.offer(b);
                });
                if (s.recording && !s.paused) s.rec.write(raw, 0, raw.length);
                next += size * 1_000_000_000L / rate;
                Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
            }
        } finally {
            if (s.audio == token) s.audio = null;
            audioListeners.forEach((q, h) -> {
                if (h == s) stop(audioListeners, q);
            });
        }
        return null;
    }

    static byte[] pcm(int[] x, int bits) {
        byte[] b = new byte[x.length * bits / 8];
        for (int i = 0; i < x.length; i++) {
            if (bits == 16) {
                b[2 * i] = (byte) (x[i] >> 8);
                b[2 * i + 1] = (byte) x[i];
            } else {
                b[i] = (byte) x[i];
            }
        }
        return b;
    }

    /**
     * The bytes 74, 67, bits, cb; the first sample raw; then one cb-bit code a sample, most
     * significant bit first, zero-padded to a whole byte. Code c steps the decoder's running value
     * by sign(c-k2)*(e^(|c-k2|/k1)-1), rounded; each code is the one that brings that value
     * nearest to the next sample, and the running value is tracked as the decoder does.
     */
    static byte[] compress(int[] x, int bits, int cb) {
        double k1 = (Math.pow(2, cb - 1) - 1) / Math.log(Math.pow(2, bits) - 1);
        int k2 = 1 << (cb - 1);
        int[] step = new int[1 << cb];
        for (int c = 0; c < step.length; c++) step[c] = (int) Math.round(Math.signum(c - k2) * Math.expm1(Math.abs(c - k2) / k1));
        byte[] b = new byte[4 + bits / 8 + (int) Math.ceil((x.length - 1) * cb / 8.0)];
        b[0] = 74;
        b[1] = 67;
        b[2] = (byte) bits;
        b[3] = (byte) cb;
        System.arraycopy(pcm(new int[]{x[0]}, bits), 0, b, 4, bits / 8);
        int v = x[0], bit = (4 + bits / 8) * 8;
        for (int i = 1; i < x.length; i++) {
            int best = 0;
            for (int c = 1; c < step.length; c++) if (Math.abs(v + step[c] - x[i]) < Math.abs(v + step[best] - x[i])) best = c;
            v += step[best];
            for (int j = cb - 1; j >= 0; j--, bit++) if ((best >> j & 1) == 1) b[bit / 8] |= 0x80 >> (bit % 8);
        }
        return b;
    }
}
