/*
 * Integration tests of the library, run against stubs/PCRServer.java, which is started once as a
 * child process. It is given a free port, a temporary file directory, a generated two-tone WAV and
 * the port list COM1,COM2. Each test gets a new connection ID and new streams, and registers
 * listeners that queue receiver lines and snapshot the audio spectra; tearDown closes audio before
 * the port. expect checks the exact lines the data listener received, and other plays a second
 * client under its own session. With 512-sample frames at 8000 Hz and 256-bin spectra, bin 64 is
 * 1000 Hz and bin 160 is 2500 Hz.
 */
package obvalin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The server jobs, through the library as a program calls it, against stubs/PCRServer.java started
 * as a child process.
 */
public class ServerTest {
    /**
     * RATE is also the number of source samples, so the source is one second of audio.
     */
    static final int RATE=8000;
    static Process server;
    static String root;
    static Path files;
    /** The WAV source: 1000 Hz at 8000 and 2500 Hz at 3000, 16 bits. */
    static short[] source=new short[RATE];

    final BlockingQueue<String> lines=new LinkedBlockingQueue<>();
    final ActionListener dataListener=e -> {
        // Empty action commands are dropped, so expect sees only real lines.
        if (!e.getActionCommand().isEmpty()) lines.add(e.getActionCommand());
    };
    /**
     * These are volatile because the audio listener writes them on another thread while the test
     * thread polls them. Each frame's spectra and output samples are cloned into a snapshot.
     */
    volatile int frames;
    volatile double[] freq0, freq1, time1;
    final ActionListener audioListener=e -> {
        freq0=Server.Audio.getAudioFreq0().clone();
        freq1=Server.Audio.getAudioFreq1().clone();
        time1=Server.Audio.getAudioTime1().clone();
        frames++;
    };

    @BeforeAll
    static void startServer() throws Exception {
        files=Files.createTempDirectory("pcrserver");
        byte[] d=new byte[2*RATE];
        for (int i=0;i<RATE;i++) {
            source[i]=(short) (8000*Math.sin(2*Math.PI*1000*i/RATE)+3000*Math.sin(2*Math.PI*2500*i/RATE));
            // Samples are stored high byte first, matching the big-endian AudioFormat given to the
            // WAV writer below.
            d[2*i]=(byte) (source[i] >> 8);
            d[2*i+1]=(byte) source[i];
        }
        File wav=new File(Files.createTempDirectory("wav").toFile(), "tones.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(d), new AudioFormat(RATE, 16, 1, true, true), RATE),
                AudioFileFormat.Type.WAVE, wav);
        int port;
        // Binding port 0 and closing the socket again yields a port that was free a moment ago,
        // which the server then takes.
        try (ServerSocket s=new ServerSocket(0)) {
            port=s.getLocalPort();
        }
        Files.createDirectories(Paths.get("target"));
        // The JDK's own java launcher runs the source file directly, and all of its output goes to
        // target/pcrserver.log.
        server=new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/PCRServer.java",
                String.valueOf(port), files.toString(), wav.toString(), "COM1,COM2")
                .redirectErrorStream(true).redirectOutput(new File("target/pcrserver.log")).start();
        root="http://127.0.0.1:"+port+"/";
        Server.Servlet.setURLRoot(root);
        // The server needs time to start, so GETPORTS is retried for up to 60 s until it stops
        // answering ERROR.
        assertTrue(waitFor(() -> !Server.Port.getList().equals("ERROR"), 60));
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @BeforeEach
    void setUp() throws Exception {
        Server.Servlet.setURLRoot(root);
        Server.Servlet.setConnectionID(Server.Servlet.getNewConnectionID());
        Server.Servlet.setAppType("LOCAL");
        Server.Servlet.setCommStream(new Stream());
        Server.Servlet.setDataStream(new Stream());
        Server.Servlet.setAudioStream(new Stream());
        // Receiver status left by an earlier test is cleared here.
        Receiver.clearStatus();
        Server.Data.addListener(dataListener);
        Server.Audio.addListener(audioListener);
    }

    @AfterEach
    void tearDown() {
        Server.Data.removeListener(dataListener);
        Server.Audio.removeListener(audioListener);
        // Audio is closed before the port, and each close only happens when that thing is open, so
        // a test that stopped half way still leaves the server free.
        if (Server.Audio.isOpen()) Server.Audio.close();
        if (Server.Audio.isListening()) Server.Audio.closeListen();
        if (Server.Port.isListening()) Server.Port.closeListen();
        if (Server.Port.isOpen()) Server.Port.close();
        Server.Config.setUserLevel(0);
    }

    static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Polls every 50 ms until the condition holds or the time is up, and returns whether it
        // held.
        for (long end=System.currentTimeMillis()+seconds*1000L;System.currentTimeMillis()<end;Thread.sleep(50)) {
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Another client: one request under its own session; the reply is left open to the caller. */
    static BufferedReader other(String session, String command) throws Exception {
        // This is a separate POST with the From header as its session, so the server sees a second
        // client. The body is sent as ISO-8859-1. Leaving the reply open keeps an OPENPORT held,
        // as the force-close test shows.
        HttpURLConnection c=(HttpURLConnection) new URL(root+"PCRServer").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("From", session);
        c.getOutputStream().write(command.getBytes(StandardCharsets.ISO_8859_1));
        return new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
    }

    void expect(String... commands) throws InterruptedException {
        for (String c : commands) {
            // Each expected line must arrive in order within 5 s, and no further line may follow
            // within 700 ms, so an extra or repeated command fails the test.
            assertEquals(c, lines.poll(5, TimeUnit.SECONDS));
        }
        assertNull(lines.poll(700, TimeUnit.MILLISECONDS));
    }

    void openPort(String port) {
        Server.Port.set(port);
        assertEquals("OK", Server.Port.open());
        assertTrue(Server.Port.isOpen());
    }

    void waitFrames(int n) throws InterruptedException {
        int start=frames;
        assertTrue(waitFor(() -> frames>=start+n, 10), "audio frames");
    }

    static void setAudio(boolean compression, int compressionbits) {
        Server.Audio.setSampleRate(RATE);
        Server.Audio.setBits(16);
        Server.Audio.setCompression(compression);
        Server.Audio.setCompressionBits(compressionbits);
        // Gain 128, with mute, VSC, band filters and equalizer all off:
        // rawAudioPlaysTheSourceUnchangedAtUnityGain shows this setting plays the source
        // unchanged.
        Client.AFGain.set(128);
        Client.AFGain.setMute(false);
        Client.VSC.setOn(false);
        Client.BandFilter.setPassBandOn(false);
        Client.BandFilter.setRemoveBandOn(false);
        Client.Equalizer.setOn(false);
        Client.LocalData.setReceiver("PCR1000");
    }

    /** The power of bin k of the output samples. */
    static double outputPower(double[] time, int k) {
        // Used to check that time1 transforms back to freq1: the power of bin k, real squared plus
        // imaginary squared, must match freq1[k].
        Complex[] t=new Complex[time.length];
        for (int i=0;i<time.length;i++) t[i]=new Complex(time[i], 0);
        Complex f=Complex.FFT(t)[k];
        return f.real*f.real+f.imag*f.imag;
    }

    /** A network that hands each reply over a byte at a time. */
    static class Trickle extends Stream {
        Trickle() throws Exception {
        }

        @Override
        public void request(String s) throws IOException {
            super.request(s);
            // After each request the network stream is replaced by a buffered wrapper whose bulk
            // reads return at most one byte, so a frame arrives in many short reads.
            InputStream net=in;
            in=new BufferedInputStream(new InputStream() {
                public int read() throws IOException {
                    return net.read();
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    return net.read(b, off, Math.min(len, 1));
                }
            });
        }
    }

    static int strongest(double[] spectrum) {
        // Returns the first index of the largest value.
        int m=0;
        for (int i=1;i<spectrum.length;i++) if (spectrum[i]>spectrum[m]) m=i;
        return m;
    }

    @Test
    void sendsOneCommandAndTracesToTheDebugPipe() throws Exception {
        // This thread both writes and reads the pipe, so the 64 KiB buffer must hold the whole
        // trace. The level and pipe are reset afterwards so other tests log nothing.
        PipedInputStream pipe=new PipedInputStream(65536);
        Utils.setDebugPipe(new PipedOutputStream(pipe));
        Utils.setClientDebugLevel(1);
        assertEquals("COM1|COM2", new Stream().send("GETPORTS"));
        Utils.setClientDebugLevel(0);
        Utils.setDebugPipe(null);
        // At level 1 every request and reply is traced, with Client: --> before the request and
        // Client: <-- before the reply.
        assertTrue(new String(pipe.readNBytes(pipe.available())).contains("Client: --> GETPORTS\nClient: <-- COM1|COM2\n"));
    }

    @Test
    void serverTraceLevelLogsDebugLinesAndSkipsThem() throws Exception {
        PipedInputStream pipe=new PipedInputStream(65536);
        Utils.setDebugPipe(new PipedOutputStream(pipe));
        Utils.setServerDebugLevel(1);
        assertEquals(1, Utils.getServerDebugLevel());
        assertEquals("COM1|COM2", Server.Port.getList());
        Utils.setServerDebugLevel(0);
        Utils.setDebugPipe(null);
        assertTrue(new String(pipe.readNBytes(pipe.available())).contains("Server:  GETPORTS\n"));
        // No server: the level stays as it was.
        Server.Servlet.setURLRoot("http://127.0.0.1:1/");
        Utils.setServerDebugLevel(3);
        assertEquals(0, Utils.getServerDebugLevel());
    }

    @Test
    void userAccounts() {
        // The connection ID makes the user name new on each run.
        String user="user"+Server.Servlet.getNewConnectionID();
        assertEquals("OK", Server.Config.userCreate(user, "one"));
        // A second create for the same name fails. Changing the password and logging in both fail
        // until a login with the right password succeeds.
        assertEquals("ERROR", Server.Config.userCreate(user, "two"));
        assertEquals("ERROR", Server.Config.userChangePassword(user, "two"));
        assertEquals("ERROR", Server.Config.userLogin(user, "two"));
        assertEquals("OK", Server.Config.userLogin(user, "one"));
        assertEquals("OK", Server.Config.userChangePassword(user, "two"));
        assertEquals("OK", Server.Config.userLogout());
        assertEquals("OK", Server.Config.userLogin(user, "two"));
    }

    @Test
    void settingsQueuedWhilePortOpenComeBackFromLoadConfig() throws Exception {
        String user="user"+Server.Servlet.getNewConnectionID();
        Server.Config.userCreate(user, "pw");
        Server.Config.userLogin(user, "pw");
        // A new user has no settings. A=1, sent while the port is closed, and DROPPED, queued and
        // then cleared, never appear in the stored settings later.
        assertEquals("", Server.Config.loadConfig());
        assertEquals("", Server.Config.sendParams("A=1"));
        Server.Config.saveParam("DROPPED", "1");
        Server.Config.clearParamsQueue();
        openPort("COM1");
        Client.Frequency.set(145500000);
        Client.Colors.setMainPanel(new Color(0x12, 0x34, 0x56));
        Client.LocalData.setStation("F1ABC");
        // Changes made with the port open are stored in the background, so the test waits until
        // the last one, STATION, is stored. Entries are joined by ||, the frequency is keyed by
        // port name, and the color is written as &RRGGBB.
        assertTrue(waitFor(() -> Server.Config.loadConfig().contains("STATION"), 5));
        assertEquals("COLORMAINPANEL=&123456||COM1.FREQUENCY=145500000||STATION=F1ABC", Server.Config.loadConfig());
    }

    @Test
    void portsListCheckOpenCloseAndForceClose() throws Exception {
        assertEquals("COM1|COM2", Server.Port.getList());
        Server.Port.set("COM9");
        assertEquals("ERROR", Server.Port.check());
        Server.Port.set("COM1");
        assertEquals("OK", Server.Port.check());
        openPort("COM1");
        // A second session checking the port we hold gets BUSY, and after close the port checks OK
        // again.
        assertEquals("BUSY", other("B"+Server.Servlet.getConnectionID(), "CHECKPORTCOM1").readLine());
        assertEquals("OK", Server.Port.close());
        assertFalse(Server.Port.isOpen());
        assertEquals("OK", Server.Port.check());

        // Here the other session holds COM2 with its reply left open, so our open gets BUSY.
        // closeForce ends the holder's reply, where readLine gives null, and frees the port.
        BufferedReader held=other("B"+Server.Servlet.getConnectionID(), "OPENPORTCOM2");
        assertEquals("OK", held.readLine());
        Server.Port.set("COM2");
        assertEquals("BUSY", Server.Port.open());
        assertFalse(Server.Port.isOpen());
        assertEquals("OK", Server.Port.closeForce());
        assertNull(held.readLine());
        assertEquals("OK", Server.Port.check());
    }

    @Test
    void listensToAPortAnotherClientHolds() throws Exception {
        String b="B"+Server.Servlet.getConnectionID(), user="user"+b;
        Server.Port.set("COM1");
        // Listening fails while no other client holds the port.
        assertEquals("ERROR", Server.Port.openListen());
        assertFalse(Server.Port.isListening());
        // The other client logs in and saves an AF gain for COM1, which this listening client then
        // reads back with loadConfigListen.
        other(b, "USERCREATE"+user+"|pw").readLine();
        other(b, "USERLOGIN"+user+"|pw").readLine();
        other(b, "SENDPARAMSCOM1.AFGAIN=42").readLine();
        BufferedReader held=other(b, "OPENPORTCOM1");
        assertEquals("OK", held.readLine());
        assertEquals("OK", Server.Port.openListen());
        assertTrue(Server.Port.isListening());
        assertEquals("COM1.AFGAIN=42", Server.Config.loadConfigListen());
        // A command sent by the client holding the port reaches this client's data listener.
        other(b, "J4601\r\n").readLine();
        expect("J4601");
        assertEquals("OK", Server.Port.closeListen());
        assertFalse(Server.Port.isListening());
        other(b, "CLOSEPORT").readLine();
    }

    /** FM, 15k, squelch 0, no monitor, VSC or bandscope: set while the port is closed, sent later. */
    static void tuneFM() {
        Client.Band.set(5);
        Client.Filter.set(2);
        Client.Squelch.set(0);
        Client.Squelch.setMonitor(false);
        Client.VSC.setOn(false);
        Client.Bandscope.setOn(false);
    }

    @Test
    void tuningAndControlsReachTheReceiverOnlyOnChange() throws Exception {
        tuneFM();
        Client.AFGain.setMute(false);
        Client.AFGain.setLocalMute(false);
        Client.DSP.setOn(false);
        Client.DSP.setNR(0);
        Client.DSP.setANFOn(false);
        openPort("COM1");
        Client.Frequency.set(145500000);
        // Opening the port and setting the frequency sends four lines, the same four that each
        // scan step sends below.
        expect("K00145500000050200", "J4100", "J5000", "ME0000100000000000000");
        // Neither the unchanged frequency nor the out-of-range 5 sends anything, while turning AFC
        // on sends one line.
        Client.Frequency.set(145500000);
        Client.Frequency.set(5);
        Client.AFC.setOn(true);
        expect("ME0000100000000000000");
        Client.AFGain.set(128);
        Client.AFGain.setMute(true);
        Client.AFGain.setMute(false);
        Client.AFGain.set(128);
        Client.Squelch.set(32);
        Client.Squelch.setMonitor(true);
        Client.VSC.setOn(true);
        Client.NB.setOn(true);
        Client.ATT.setOn(true);
        Client.AGC.setOn(true);
        Client.IFShift.set(128);
        Client.DSP.setOn(true);
        Client.DSP.setNR(10);
        Client.DSP.setANFOn(true);
        // The second ANF on is no change and sends nothing: an extra line would fail expect.
        Client.DSP.setANFOn(true);
        expect("J4080", "J4000", "J4080", "J4120", "J4100", "J4100", "J5001", "J4601", "J4701", "J4501", "J4380",
                "J8001J8101J8200J8300", "J8001J8101J820AJ8300", "J8001J8101J820AJ8301");
    }

    @Test
    void bandscopeSpansFollowTheReceiverModel() throws Exception {
        Client.Bandscope.setSpans(50, 100, 200, 400, 1000, 2000, 4000, 10000);
        // Span 1000 gives different lines for PCR1000 and PCR100. Each setOn sends a line even
        // when the bandscope is already on, and span 50 gives the same line as turning it off.
        Client.Bandscope.setSpanValue(1000);
        Client.LocalData.setReceiver("PCR1000");
        openPort("COM1");
        Client.Bandscope.setOn(true);
        Client.LocalData.setReceiver("PCR100");
        Client.Bandscope.setOn(true);
        Client.Bandscope.setSpanValue(50);
        Client.Bandscope.setOn(true);
        Client.Bandscope.setOn(false);
        expect("ME00001FA020100004000", "ME00001C00F0100005000", "ME0000100000000000000", "ME0000100000000000000");
    }

    @Test
    void scanStartsStepsAndStops() throws Exception {
        tuneFM();
        ClientTest.scanRange("FREQUENCY", 144000000, 144025000);
        Client.Scan.setType("LEVEL");
        openPort("COM1");
        // Start and each step send the four tuning lines plus H8A0, the second step wraps back to
        // 144000000, and stop adds H880.
        Client.Scan.start();
        Client.Scan.nextStep();
        Client.Scan.nextStep();
        Client.Scan.stop();
        expect("K00144000000050200", "J4100", "J5000", "ME0000100000000000000", "H8A0",
                "K00144025000050200", "J4100", "J5000", "ME0000100000000000000", "H8A0",
                "K00144000000050200", "J4100", "J5000", "ME0000100000000000000", "H8A0", "H880");
    }

    @Test
    void rawAudioPlaysTheSourceUnchangedAtUnityGain() throws Exception {
        // Block lists of a level never set: none applies.
        Server.Config.setUserLevel(9);
        Server.Servlet.setAppType("JNLP");
        openPort("COM2");
        setAudio(false, 0);
        assertEquals("OK", Server.Audio.open());
        waitFrames(6);
        // Bin 64, 1000 Hz, is the louder of the two tones.
        assertEquals(64, strongest(freq1));
        assertEquals("OK", Server.Audio.close());
        Path played=Paths.get("target/sound.raw");
        // Six frames of 512 16-bit samples take 6*1024 bytes.
        assertTrue(waitFor(() -> played.toFile().length()>=6*1024, 5));
        // Java Sound hands the device little-endian samples.
        byte[] b=Files.readAllBytes(played);
        for (int i=0;i<6*512;i++) {
            // b[2i+1] is the high byte and b[2i] the low byte, and each sample may differ from the
            // source by 1.
            assertEquals(source[i], b[2*i+1] << 8 | b[2*i] & 0xff, 1, "sample "+i);
        }
    }

    @Test
    void compressedAudioIsDecoded() throws Exception {
        // Even compressed to 4 bits, both tones are found: 1000 Hz is strongest overall, and 2500
        // Hz, bin 160, is strongest among bins 100 to 255.
        setAudio(true, 4);
        assertEquals("OK", Server.Audio.open());
        waitFrames(3);
        assertEquals(64, strongest(freq0));
        assertEquals(160, strongest(Arrays.copyOfRange(freq0, 100, 256))+100);
        assertEquals("OK", Server.Audio.close());
        assertFalse(Server.Audio.isOpen());
    }

    @Test
    void audioReadsWholeFramesAndEndsWithTheReply() throws Exception {
        for (boolean compression : new boolean[]{false, true}) {
            setAudio(compression, 4);
            // Trickle delivers one byte per read, so the tones show up only if the reader gathers
            // whole frames, with and without compression.
            Server.Servlet.setAudioStream(new Trickle());
            assertEquals("OK", Server.Audio.open());
            waitFrames(3);
            assertEquals(64, strongest(freq0));
            // The server ends the reply: the reader ends too.
            other(Server.Servlet.getConnectionID(), "CLOSEAUDIO").readLine();
            // The check waits until no thread is running code of a class whose name ends in
            // ReceiveAudio.
            assertTrue(waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .noneMatch(e -> e.getClassName().endsWith("ReceiveAudio")), 5));
            Server.Audio.close();
        }
    }

    @Test
    void audioProcessingFiltersAndSilences() throws Exception {
        Server.Servlet.setAppType("JNLP");
        openPort("COM1");
        setAudio(false, 0);
        Client.Frequency.set(145500000);
        Client.Frequency.setBlockFreqMode(0, "BLOCK");
        Client.Frequency.setBlockFreqList(0, "");
        assertEquals("OK", Server.Audio.open());
        // A pass band of 2000 to 3000 Hz keeps 2500 Hz and zeroes the 1000 Hz bin.
        Client.BandFilter.setPassBandLowerFreq(2000);
        Client.BandFilter.setPassBandUpperFreq(3000);
        Client.BandFilter.setPassBandOn(true);
        waitFrames(2);
        assertEquals(160, strongest(freq1));
        assertEquals(0, freq1[64]);
        Client.BandFilter.setPassBandOn(false);
        // A remove band of 500 to 1500 Hz zeroes bin 64 and leaves bin 160 as it is in the input
        // spectrum freq0.
        Client.BandFilter.setRemoveBandLowerFreq(500);
        Client.BandFilter.setRemoveBandUpperFreq(1500);
        Client.BandFilter.setRemoveBandOn(true);
        waitFrames(2);
        assertEquals(0, freq1[64]);
        assertEquals(freq0[160], freq1[160], freq0[160]*1e-9);
        Client.BandFilter.setRemoveBandOn(false);
        // Slider 6 at -20, with every other slider at 0, cuts bin 64's power to 1/100, that is -20
        // dB, and leaves bin 160. time1 transforms back to the same bin-64 power.
        for (int i=0;i<10;i++) Client.Equalizer.setSlider(i, i==6 ? -20 : 0);
        Client.Equalizer.setOn(true);
        waitFrames(2);
        assertEquals(freq0[64]/100, freq1[64], freq0[64]*1e-9);
        assertEquals(freq0[160], freq1[160], freq0[160]*1e-9);
        assertEquals(freq1[64], outputPower(time1, 64), freq0[64]*1e-9);
        Client.Equalizer.setOn(false);

        // Mute, VSC on with the signal's VSC flag set, and a block range holding 145500000 each
        // make the largest input value 0, so the whole input spectrum is silent. Emptying the list
        // brings the 1000 Hz tone back.
        Client.AFGain.setMute(true);
        waitFrames(2);
        assertEquals(0, freq0[strongest(freq0)]);
        Client.AFGain.setMute(false);
        Client.Signal.setVSCOn(true);
        Client.VSC.setOn(true);
        waitFrames(2);
        assertEquals(0, freq0[strongest(freq0)]);
        Client.VSC.setOn(false);
        Client.Frequency.setBlockFreqList(0, "145000000:146000000");
        waitFrames(2);
        assertEquals(0, freq0[strongest(freq0)]);
        Client.Frequency.setBlockFreqList(0, "");
        waitFrames(2);
        assertEquals(64, strongest(freq0));
    }

    @Test
    void listensToAudioAnotherClientHasOpen() throws Exception {
        setAudio(false, 0);
        assertEquals("ERROR", Server.Audio.openListen());
        String b="B"+Server.Servlet.getConnectionID();
        // Another session holds audio open, so openListen now succeeds and delivers the same
        // tones.
        BufferedReader held=other(b, "OPENAUDIO|8000|16|512|false|0");
        assertEquals("OK", held.readLine());
        assertEquals("OK", Server.Audio.openListen());
        waitFrames(3);
        assertEquals(64, strongest(freq0));
        assertEquals("OK", Server.Audio.closeListen());
        assertFalse(Server.Audio.isListening());
        other(b, "CLOSEAUDIO").readLine();
    }

    @Test
    void recordsAudioOnTheServer() throws Exception {
        setAudio(false, 0);
        // Recording needs open audio, so this first start leaves recording off.
        Client.Record.start();
        assertFalse(Client.Record.isRecording());
        assertEquals("OK", Server.Audio.open());
        Client.Record.start();
        assertTrue(Client.Record.isRecording());
        Client.Record.pause();
        assertTrue(Client.Record.isPaused());
        Client.Record.resume();
        assertFalse(Client.Record.isPaused());
        waitFrames(3);
        Client.Record.stop();
        assertFalse(Client.Record.isRecording());
        // The recording lands in the server's file directory under a name matching record*.wav and
        // holds at least 512 frames.
        String name=Server.Files.fileList("record*.wav").split("\\|")[0];
        assertTrue(AudioSystem.getAudioInputStream(files.resolve(name).toFile()).getFrameLength()>=512);
        assertEquals("OK", Server.Files.fileDelete(name));
    }

    @Test
    void serverFilesListDeleteCopyAndAddons() throws Exception {
        Files.writeString(files.resolve("memories.csv"), "hello");
        Files.createDirectories(files.resolve("addons"));
        Files.writeString(files.resolve("addons/skin.zip"), "");
        assertEquals("memories.csv", Server.Files.fileList("*.csv"));
        // fileCopyToTemp publishes the file under temp/ below the URL root, where a plain URL read
        // gets its content. fileCopyFromTemp later brings the deleted file back from there.
        assertEquals("OK", Server.Files.fileCopyToTemp("memories.csv"));
        try (InputStream in=new URL(root+"temp/memories.csv").openStream()) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        assertEquals("OK", Server.Files.fileDelete("memories.csv"));
        // Deleting a file that no longer exists gives ERROR.
        assertEquals("ERROR", Server.Files.fileDelete("memories.csv"));
        assertEquals("", Server.Files.fileList("*.csv"));
        assertEquals("OK", Server.Files.fileCopyFromTemp("memories.csv"));
        assertEquals("memories.csv", Server.Files.fileList("*.csv"));
        // getAddons lists matching names from the addons subdirectory, without the directory part.
        assertEquals("skin.zip", Server.Files.getAddons("*.zip"));
    }
}
