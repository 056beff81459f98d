/*
 * Client side of a text command protocol: most requests are a keyword with arguments appended, the
 * reply comes back as a string, and "ERROR" is returned in place of any exception. Port.open()
 * reuses the shared data stream from Servlet and, on an exact OK reply, sets the open flag and
 * starts three threads that loop while that flag stays true. ReceiveData hands each later reply to
 * the Data listeners, SendCommands flushes the Data command queue every 200 ms and
 * SaveParamsThread flushes the Config parameter map every 500 ms. Audio.open() and openListen()
 * start ReceiveAudio on the shared audio stream; it unpacks each frame, runs it through
 * processAudio and plays it. All state is static and shared between callers and these workers, and
 * the Servlet streams must be set before any open or close call.
 */
package obvalin;

import java.awt.AWTEventMulticaster;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * Abstract and made only of static nested classes, so it is never instantiated; each nested class
 * keeps its own static state, shared by every caller.
 */
public abstract class Server {
    
    /**
     * Builds each port command by appending the stored port name straight after the keyword with
     * no separator, and tracks two independent flags for the data connection.
     */
    public static class Port {
        /**
         * Each worker thread started by open() tests this at the top of its loop, and
         * Data.sendCommand and Config.sendParams do nothing useful while it is false.
         */
        private static boolean open = false;
        /**
         * Only ListenData tests this flag; it is separate from open, so a listening session starts
         * none of the sending threads.
         */
        private static boolean listening = false;
        /**
         * Stays empty until set() is called, in which case commands carry only their keyword.
         */
        private static String port = "";

        
        /**
         * Like each request method here, returns the reply string, or "ERROR" after logging when
         * anything is thrown, so a caller cannot tell that from a literal ERROR reply.
         */
        public static String getList() {
            try {
                return new Stream().send("GETPORTS");
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Port.getList(): "+ex.getMessage());
                return "ERROR";
            }
        }

        public static String check() {
            try {
                // With a port name of COM3 the command sent is CHECKPORTCOM3.
                return new Stream().send("CHECKPORT"+port);
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Port.check(): "+ex.getMessage());
                return "ERROR";
            }
        }

        /**
         * Unlike the one-shot requests, this keeps its reply stream: the shared data stream
         * receives the request and, after success, ReceiveData goes on reading later replies from
         * it.
         */
        public static String open() {
            try {
                Stream ss=Servlet.getDataStream();
                ss.request("OPENPORT"+port);
                String rr=ss.response();
                
                // matches() treats "OK" as a regular expression over the whole reply, so the reply
                // must be exactly OK; "OK " or "OK, opened" takes the else branch.
                if (rr.matches("OK")){
                    Thread.sleep(100);
                    // The flag is set before the threads start because each of their loops tests
                    // isOpen() first and would exit at once otherwise.
                    setOpen(true);
                    new Data.ReceiveData(ss).start();
                    new Data.SendCommands().start();
                    new Config.SaveParamsThread().start();
                }else{
                    // On refusal the response is closed here, since no reader thread takes it
                    // over.
                    ss.closeResponse();
                }
                return rr;
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Port.open(): "+ex.getMessage());
                return "ERROR";
            }
        }
        
        public static String close() {
            try {
                // Clearing the flag first makes the three worker threads leave their loops at
                // their next check.
                setOpen(false);
                Servlet.getDataStream().close();
                // The close command goes over a fresh Stream because the data stream was just
                // closed; if getDataStream() returns null the exception yields "ERROR" but the
                // flag stays cleared.
                return new Stream().send("CLOSEPORT");
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Port.close(): "+ex.getMessage());
                return "ERROR";
            }
        }
        
        public static String closeForce() {
            try {
                // Unlike close(), sends the port name and touches neither the flag nor the data
                // stream, so running worker threads keep going.
                return new Stream().send("CLOSEFORCE"+port);
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Port.closeForce(): "+ex.getMessage());
                return "ERROR";
            }
        }
        
        /**
         * Starts only ListenData, not the command sender or the parameter saver, so sendCommand
         * returns "" during a listen-only session.
         */
        public static String openListen() {
            try {
                Stream ss=Servlet.getDataStream();
                ss.request("OPENPORTLISTEN"+port);
                String rr=ss.response();
                
                if (rr.matches("OK")){
                    setListening(true);
                    new Data.ListenData(ss).start();
                }else{
                    ss.closeResponse();
                }
                return rr;
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Port.openListen(): "+ex.getMessage());
                return "ERROR";
            }
        }

        public static String closeListen() {
            try {
                // Clearing listening stops ListenData at its next check; the open flag is left as
                // it is.
                setListening(false);
                Servlet.getDataStream().close();
                return new Stream().send("CLOSEPORTLISTEN");
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Port.closeListen(): "+ex.getMessage());
                return "ERROR";
            }
        }

        public static String get(){
            return port;
        }
        
        public static void set(String port){
            Server.Port.port=port;
        }

        public static boolean isOpen() {
            return open;
        }

        public static void setOpen(boolean open) {
            Server.Port.open = open;
        }

        public static boolean isListening() {
            return listening;
        }

        public static void setListening(boolean listening) {
            Server.Port.listening = listening;
        }

    }

    
    /**
     * Audio settings are kept here and also queued through Config.saveParam; ReceiveAudio reads
     * them back to decode frames, and processAudio leaves its before and after arrays here for
     * display.
     */
    public static class Audio{
        private static boolean open = false;
        private static boolean listening = false;
        private static int samplerate=0;
        private static int bits=0;
        /**
         * Frame length in samples; nothing here reassigns it, so every frame is 512 samples.
         */
        private static int buffersize=512;
        private static boolean compression=false;
        private static int compressionbits=0;
        private static String device="";
        /**
         * Input samples of the latest frame after the silence check but before filtering;
         * audiotime1 holds the filtered output. Both start empty and are replaced, not resized,
         * when their length differs from buffersize.
         */
        private static double[] audiotime0 = new double[0];
        private static double[] audiotime1 = new double[0];
        /**
         * Power spectra of the lower half of the latest frame before and after the filters,
         * buffersize/2 long once a frame is processed. The getters hand out these live arrays,
         * which the audio thread overwrites each frame.
         */
        private static double[] audiofreq0 = new double[0];
        private static double[] audiofreq1 = new double[0];
        /**
         * Called with a null event from the audio thread after each frame is written, the cue to
         * read the arrays above.
         */
        private static ActionListener actionlistener=null;
        /**
         * Band edges in Hz for the ten equalizer sliders: slider n sets the gain at equFreq[n],
         * with straight lines in decibels between edges.
         */
        private static final Integer[] equFreq = {15, 30, 60, 125, 250, 500, 1000, 2000, 4000, 8000};
        
        /**
         * Sends device and format as one command: device hw0, 8000 Hz, 16 bits, 512 samples,
         * compression on and 4 bits give OPENAUDIOhw0|8000|16|512|true|4. On an exact OK reply
         * ReceiveAudio takes over the shared audio stream.
         */
        public static String open() {
            String command="OPENAUDIO";
            command=command+device;
            command=command+"|"+String.valueOf(samplerate);
            command=command+"|"+String.valueOf(bits);
            command=command+"|"+String.valueOf(buffersize);
            command=command+"|"+String.valueOf(compression);
            command=command+"|"+String.valueOf(compressionbits);
            try {
                Stream ss=Servlet.getAudioStream();
                ss.request(command);
                String rr=ss.response();
                
                if (rr.matches("OK")){
                    setOpen(true);
                    new ReceiveAudio(ss).start();
                }else{
                    ss.closeResponse();
                }
                return rr;
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Audio.open(): "+ex.getMessage());
                return "ERROR";
            }
        }

        public static String close(){
            try {
                // The receiver loop runs while open or listening is true, so this stops it only
                // when no listen session is active.
                setOpen(false);
                Servlet.getAudioStream().close();
                return new Stream().send("CLOSEAUDIO");
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Audio.close(): "+ex.getMessage());
                return "ERROR";
            }
        }
        
        /**
         * Sends no format, yet ReceiveAudio decodes with the locally stored samplerate, bits and
         * compression settings, so these must already match the stream the server sends.
         */
        public static String openListen() {
            try {
                Stream ss=Servlet.getAudioStream();
                ss.request("OPENAUDIOLISTEN");
                String rr=ss.response();
                
                if (rr.matches("OK")){
                    setListening(true);
                    new ReceiveAudio(ss).start();
                }else{
                    ss.closeResponse();
                }
                return rr;
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Audio.openListen(): "+ex.getMessage());
                return "ERROR";
            }
        }

        public static String closeListen() {
            try {
                setListening(false);
                Servlet.getAudioStream().close();
                return new Stream().send("CLOSEAUDIOLISTEN");
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Audio.closeListen(): "+ex.getMessage());
                return "ERROR";
            }
        }

        public static boolean isOpen() {
            return open;
        }

        public static void setOpen(boolean open) {
            Server.Audio.open = open;
        }

        public static boolean isListening() {
            return listening;
        }

        public static void setListening(boolean listening) {
            Server.Audio.listening = listening;
        }

        public static String getDevice(){
            return device;
        }

        /**
         * Each setter stores the value and queues it under a fixed key for SaveParamsThread, which
         * sends only while the port is open. A running ReceiveAudio sized its buffers from bits
         * and compressionbits at start, so change these only while audio is closed.
         */
        public static void setDevice(String device){
            Audio.device=device;
            Config.saveParam("AUDIODEV", String.valueOf(device));
        }

        public static int getSampleRate(){
            return samplerate;
        }

        public static void setSampleRate(int samplerate){
            Audio.samplerate=samplerate;
            Config.saveParam("SAMPLERATE", String.valueOf(samplerate));
        }

        public static int getBits(){
            return bits;
        }

        public static void setBits(int bits){
            Audio.bits=bits;
            Config.saveParam("BITS", String.valueOf(bits));
        }

        public static boolean getCompression(){
            return compression;
        }

        public static void setCompression(boolean compression){
            Audio.compression=compression;
            Config.saveParam("COMPRESSION", String.valueOf(compression));
        }

        public static int getCompressionBits(){
            return compressionbits;
        }

        public static void setCompressionBits(int compressionbits){
            Audio.compressionbits=compressionbits;
            Config.saveParam("COMPRESSIONBITS", String.valueOf(compressionbits));
        }

        public static double[] getAudioTime0(){
            return audiotime0;
        }

        public static double[] getAudioTime1(){
            return audiotime1;
        }

        public static double[] getAudioFreq0(){
            return audiofreq0;
        }

        public static double[] getAudioFreq1(){
            return audiofreq1;
        }
        
        /**
         * AWTEventMulticaster chains listeners into one and accepts a null chain, so the first add
         * needs no special case.
         */
        public static void addListener(ActionListener l){
            actionlistener=AWTEventMulticaster.add(actionlistener, l);
        }
        
        public static void removeListener(ActionListener l){
            actionlistener=AWTEventMulticaster.remove(actionlistener, l);
        }
        
        /**
         * Playback worker: each pass of its loop reads one frame, decodes it to signed big-endian
         * PCM in b, runs processAudio on it, plays it and notifies the listener.
         */
        private static class ReceiveAudio extends Thread {
            private Stream ss;
            
            public ReceiveAudio(Stream ss) {
                this.ss=ss;
            }
            
            @Override
            public void run(){
                BufferedInputStream in=ss.getInputStream();
                // Mono, signed, big-endian PCM, matching the high-byte-first order in which
                // samples are decoded and re-encoded.
                AudioFormat audioFormat = new AudioFormat(Audio.getSampleRate(),Audio.getBits(),1,true,true);
                DataLine.Info info = new DataLine.Info(SourceDataLine.class,audioFormat);
                SourceDataLine line=null;
                try {
                    line = (SourceDataLine) AudioSystem.getLine(info);
                    // The line buffer holds one decoded frame: 512 samples at 16 bits is 1024
                    // bytes.
                    line.open(audioFormat,buffersize*Audio.bits/8);
                    line.start();
                } catch (Throwable ex) {
                    Utils.debug("Client: *** ERROR 0 in Server.Audio.ReceiveAudio.run(): "+ex.getMessage());
                    if (line != null) line.close();
                    return;
                }
                int i,c,bSample,lSample,bitCount,epos,pos;
                int bufferSize=buffersize*Audio.bits/8;
                byte[] b=new byte[bufferSize];
                int ebufferSize;
                if (compression){
                    // A compressed frame is a 4-byte header, the first sample in full, then
                    // buffersize-1 deltas of compressionbits bits each, packed and rounded up to
                    // whole bytes. At 16 bits with 4-bit deltas: 4+2+ceil(511*4/8) = 4+2+256 = 262
                    // bytes instead of 1024.
                    ebufferSize=4+Audio.bits/8+(int)Math.ceil((buffersize-1)*compressionbits/8.0);
                }else{
                    ebufferSize=bufferSize;
                }
                byte[] eb=new byte[ebufferSize];
                // Logarithmic companding: a code minus k2 gives a signed level v, decoded as
                // sign(v)*(e^(|v|/k1)-1). With 4-bit codes and 16-bit samples, k2=8 and k1=7/ln
                // 65535, about 0.631, so code 8 decodes to 0, code 9 to round(e^1.585-1)=4 and
                // code 15 to 65534.
                double k1 = (Math.pow(2, compressionbits - 1) - 1) / Math.log(Math.pow(2, Audio.bits) - 1);
                int k2 = (int) Math.pow(2, compressionbits - 1);
                double sign,dSample;
                int iSample,diff;
                // Runs until both open and listening are false, which close(), closeListen() or a
                // read error brings about, or until the reply ends.
                receive:
                while (isOpen() || isListening()){
                    if (compression) {
                        try {                            
                            // Discards whole frames while more than five are waiting, so playback
                            // stays at most about five frames behind the stream. readNBytes waits
                            // for the whole count, and returns fewer bytes only at the reply's end.
                            while (in.available() > 5 * ebufferSize){
                                in.readNBytes(eb, 0, ebufferSize);
                            }
                            // The header read comes up short only at the end of the reply, which
                            // ends the loop.
                            if (in.readNBytes(eb, 0, 4) < 4) break;
                            // Resynchronises by sliding the four-byte window one byte at a time
                            // until it holds the two fixed marker bytes, then the expected sample
                            // width and code width; the flags are retested per byte so close() can
                            // still stop the search.
                            while ((eb[0] != 74 || eb[1] != 67 || eb[2] != Audio.bits || eb[3] != compressionbits) 
                                    && (isOpen() || isListening())) {
                                eb[0] = eb[1];
                                eb[1] = eb[2];
                                eb[2] = eb[3];
                                if (in.readNBytes(eb, 3, 1) < 1) break receive;
                            }
                            // Reads the rest of the frame after the header, so eb always starts
                            // with a matched header when decoding begins.
                            if (in.readNBytes(eb, 4, ebufferSize - 4) < ebufferSize - 4) break;
                        } catch (IOException ex) {
                            Utils.debug("Client: *** ERROR 1 in Server.Audio.ReceiveAudio.run(): "+ex.getMessage());
                            try {
                                // Only the compressed branch closes the response on a read error;
                                // both branches clear the two flags.
                                ss.closeResponse();
                            } catch (IOException ex1) {
                            }
                            setOpen(false);
                            setListening(false);
                            break;
                        }
                        // The first sample is carried in full; it is copied straight to the output
                        // and becomes the base to which the deltas are added.
                        if (Audio.bits == 8) {
                            bSample=eb[4];
                            b[0] = eb[4];
                            epos=5;
                            pos=1;
                        } else {
                            // Rebuilds the 16-bit sample: the shift keeps the sign of the high
                            // byte and the mask keeps the low byte unsigned.
                            bSample=eb[4] << 8 | eb[5] & 0xFF;
                            b[0] = eb[4];
                            b[1] = eb[5];
                            epos=6;
                            pos=2;
                        }
                        // Codes are read most significant bit first. A finished code is decoded
                        // only at the check before the next bit is shifted in, so the last code of
                        // the frame is still pending when the loop ends.
                        bitCount = 0;
                        lSample = 0;
                        while (epos < ebufferSize) {
                            c = eb[epos++] & 0xff;
                            for (i=0;i<8;i++) {
                                if (bitCount == compressionbits) {
                                    lSample = lSample - k2;
                                    sign = Math.signum(lSample);
                                    lSample = Math.abs(lSample);
                                    // bSample keeps the unclipped sum, so clipping below affects
                                    // only the written output, not the base for the next delta.
                                    dSample = sign * (Math.expm1(lSample / k1));
                                    diff = (int) Math.round(dSample);
                                    iSample = bSample + diff;
                                    bSample = iSample;
                                    if (Audio.bits == 8) {
                                        if (iSample > 127) iSample = 127;
                                        if (iSample < -128) iSample = -128;
                                    } else {
                                        if (iSample > 32767) iSample = 32767;
                                        if (iSample < -32768) iSample = -32768;
                                    }
                                    // 16-bit samples are written high byte first, matching the
                                    // big-endian line format.
                                    if (Audio.bits==16) b[pos++] = (byte) (iSample >> 8);
                                    b[pos++] = (byte) (iSample & 0xff);
                                    bitCount = 0;
                                    lSample = 0;
                                }
                                lSample = (lSample << 1);
                                lSample = lSample | (c & 0x80) >>> 7;
                                c = c << 1;
                                bitCount++;
                            }
                        }
                        // Below 8 code bits the body has room for 512 codes (4-bit codes fill 256
                        // bytes), so the pending one is padding and is skipped. With 8 or 16 code
                        // bits the body holds exactly 511 codes and the pending one is the last
                        // real delta, decoded here so pos reaches 2+511*2 = 1024 at 16 bits.
                        if(bitCount==8||bitCount==16){
                            lSample = lSample - k2;
                            sign = Math.signum(lSample);
                            lSample = Math.abs(lSample);
                            dSample = sign * (Math.expm1(lSample / k1));
                            diff = (int) Math.round(dSample);
                            iSample = bSample + diff;
                            bSample = iSample;
                            if (Audio.bits == 8) {
                                if (iSample > 127) iSample = 127;
                                if (iSample < -128) iSample = -128;
                            } else {
                                if (iSample > 32767) iSample = 32767;
                                if (iSample < -32768) iSample = -32768;
                            }
                            if (Audio.bits==16) b[pos++] = (byte) (iSample >> 8);
                            b[pos++] = (byte) (iSample & 0xff);
                        }
                    }else{
                        try {
                            // Uncompressed frames are plain PCM bytes; the same five-frame backlog
                            // limit applies, counted here in decoded frame bytes.
                            while (in.available() > 5 * bufferSize){
                                in.readNBytes(b, 0, bufferSize);
                            }
                            // A short read means the reply ended, which ends the loop.
                            if (in.readNBytes(b, 0, bufferSize) < bufferSize) break;
                        } catch (IOException ex) {
                            Utils.debug("Client: *** ERROR 1 in Server.Audio.ReceiveAudio.run(): "+ex.getMessage());
                            setOpen(false);
                            setListening(false);
                            break;
                        }
                    }
                    // processAudio rewrites b in place, so what is played is the filtered and
                    // gain-adjusted frame.
                    processAudio(b);
                    line.write(b, 0, bufferSize);
                    if (actionlistener != null) {
                        actionlistener.actionPerformed(null);
                    }
                }
                // flush() discards audio still queued in the line, so playback stops at once
                // instead of draining.
                line.flush();
                line.close();
            }
        }

        /**
         * Runs one frame through the chain: bytes to doubles, silence check, FFT, pass and remove
         * band filters, equalizer, inverse FFT, AF gain and back to bytes in b. Its input and
         * output spectra and samples stay in the four arrays for display.
         */
        private static void processAudio(byte[] b){
            if (buffersize != audiotime0.length) {
                audiotime0 = new double[buffersize];
            }
            if (buffersize != audiotime1.length) {
                audiotime1 = new double[buffersize];
            }
            // The spectrum arrays hold only the lower half of the bins, so they are half of
            // buffersize: 256 for 512 samples.
            if (buffersize != 2 * audiofreq0.length) {
                audiofreq0 = new double[buffersize / 2];
            }
            if (buffersize != 2 * audiofreq1.length) {
                audiofreq1 = new double[buffersize / 2];
            }

            // The starting extremes lie outside the ±0.5 range of the scaled samples, so the first
            // sample replaces both.
            double max=-10,min=10;
            int i;
            Complex[] t=new Complex[buffersize], f;

            /* Copy input bytes to time domain complex array */
            for (i = 0; i < buffersize; i++) {
                if (Audio.bits == 8) {
                    // 8-bit samples scale to between -0.5 and just under 0.5. 16-bit samples use
                    // the high byte at the same scale and add the unsigned low byte at 1/65536.
                    audiotime0[i] = b[i] / 256D;
                } else {
                    audiotime0[i] = b[2 * i] / 256D + (b[2 * i + 1] & 0xff) / 65536D;
                }
                if (audiotime0[i] > max) {max = audiotime0[i];}
                if (audiotime0[i] < min) {min = audiotime0[i];}
            }

            /* Silence the input if it is nearly flat, muted, blocked or squelched */
            if (max - min < 0.005 || Client.AFGain.isMuteOn() || Client.Frequency.isBlocked(Client.Frequency.get())
                    ||(Client.VSC.isOn() && Client.Signal.isVSCOn())){
                // A peak-to-peak span under 0.005 is about 1.3 steps of 8-bit audio or about 328
                // steps of 16-bit audio. Zeroing happens before the FFT, so both spectra of a
                // silenced frame are empty too.
                for (i = 0; i < buffersize; i++) {
                    audiotime0[i] = 0;
                }
            }
            for (i = 0; i < buffersize; i++) {
                t[i] = new Complex(audiotime0[i], 0);
            }

            /* Copy raw input spectrum to frequency domain array */
            f = Complex.FFT(t);
            // Power, the squared magnitude, of each bin in the lower half of the unfiltered
            // spectrum.
            for (i = 0; i < audiofreq0.length; i++) {
                audiofreq0[i] = f[i].real * f[i].real + f[i].imag * f[i].imag;
            }

            /* Band pass */
            if (Client.BandFilter.isPassBandOn()) {
                int fo;
                // Bin i stands for i*samplerate/buffersize Hz in integer arithmetic: at 8000 Hz
                // and 512 samples, bin 1 is 15 Hz and bin 255 is 3984 Hz. Bins outside the band
                // are cleared in both halves: bin i and its mirror buffersize-i.
                for (i = 0; i < buffersize / 2; i++) {
                    fo = i * samplerate / buffersize; // frequency corresponding to element i of the frequency array
                    // Both band edges are inclusive: a bin exactly at the lower or upper frequency
                    // is kept.
                    if (fo < Client.BandFilter.getPassBandLowerFreq() || fo > Client.BandFilter.getPassBandUpperFreq()) {
                        f[i].real=0;
                        f[i].imag=0;
                        // The modulo maps bin 0 onto itself; without it the mirror index would be
                        // buffersize, past the end of f.
                        f[(buffersize-i)%buffersize].real=0;
                        f[(buffersize-i)%buffersize].imag=0;
                    }
                }
            }

            /* Band remove */
            if (Client.BandFilter.isRemoveBandOn()) {
                int fo;
                // The remove band uses the opposite, inclusive test. Neither filter loop reaches
                // bin buffersize/2, so that top bin passes both unchanged.
                for (i = 0; i < buffersize / 2; i++) {
                    fo = i * samplerate / buffersize;
                    if (fo >= Client.BandFilter.getRemoveBandLowerFreq() && fo <= Client.BandFilter.getRemoveBandUpperFreq()) {
                        f[i].real=0;
                        f[i].imag=0;
                        f[(buffersize-i)%buffersize].real=0;
                        f[(buffersize-i)%buffersize].imag=0;
                    }
                }
            }

            /* Equalizer */
            if (Client.Equalizer.isOn()) {
                // Slider values are decibels, turned into amplitude factors by 10^(dB/20): 6 gives
                // about 2.0 and -20 gives 0.1.
                int e0 = Client.Equalizer.getSlider(0);
                int e1 = Client.Equalizer.getSlider(1);
                int e2 = Client.Equalizer.getSlider(2);
                int e3 = Client.Equalizer.getSlider(3);
                int e4 = Client.Equalizer.getSlider(4);
                int e5 = Client.Equalizer.getSlider(5);
                int e6 = Client.Equalizer.getSlider(6);
                int e7 = Client.Equalizer.getSlider(7);
                int e8 = Client.Equalizer.getSlider(8);
                int e9 = Client.Equalizer.getSlider(9);
                double da;
                int fo;
                for (i = 0; i < buffersize; i++) {
                    // Bin i above buffersize/2 is the mirror of bin buffersize-i and gets its gain.
                    fo = Math.min(i, buffersize - i) * samplerate / buffersize;
                    // Interpolation uses integer arithmetic, so the dB value is truncated toward
                    // zero. With e3=0, e4=6 and fo=187 Hz: 6*(187-125)/(250-125) = 372/125 = 2 dB,
                    // so da = 10^0.1, about 1.26. Bins below 15 Hz, bin 0 included, take e0; bins
                    // at or above 8000 Hz take e9.
                    if (fo < equFreq[0]) {
                        da = Math.pow(10, e0 / 20d);
                     } else if (fo < equFreq[1]) {
                        da = Math.pow(10, (e0 + ((e1 - e0) * (fo - equFreq[0]) / (equFreq[1] - equFreq[0]))) / 20d);
                    } else if (fo < equFreq[2]) {
                        da = Math.pow(10, (e1 + ((e2 - e1) * (fo - equFreq[1]) / (equFreq[2] - equFreq[1]))) / 20d);
                    } else if (fo < equFreq[3]) {
                        da = Math.pow(10, (e2 + ((e3 - e2) * (fo - equFreq[2]) / (equFreq[3] - equFreq[2]))) / 20d);
                    } else if (fo < equFreq[4]) {
                        da = Math.pow(10, (e3 + ((e4 - e3) * (fo - equFreq[3]) / (equFreq[4] - equFreq[3]))) / 20d);
                    } else if (fo < equFreq[5]) {
                        da = Math.pow(10, (e4 + ((e5 - e4) * (fo - equFreq[4]) / (equFreq[5] - equFreq[4]))) / 20d);
                    } else if (fo < equFreq[6]) {
                        da = Math.pow(10, (e5 + ((e6 - e5) * (fo - equFreq[5]) / (equFreq[6] - equFreq[5]))) / 20d);
                    } else if (fo < equFreq[7]) {
                        da = Math.pow(10, (e6 + ((e7 - e6) * (fo - equFreq[6]) / (equFreq[7] - equFreq[6]))) / 20d);
                    } else if (fo < equFreq[8]) {
                        da = Math.pow(10, (e7 + ((e8 - e7) * (fo - equFreq[7]) / (equFreq[8] - equFreq[7]))) / 20d);
                    } else if (fo < equFreq[9]) {
                        da = Math.pow(10, (e8 + ((e9 - e8) * (fo - equFreq[8]) / (equFreq[9] - equFreq[8]))) / 20d);
                    } else {
                        da = Math.pow(10, e9 / 20d);
                    }
                    // Mirrored bins get the same factor, so the spectrum keeps the symmetry of a
                    // real signal and the inverse transform stays real.
                    f[i].real *= da;
                    f[i].imag *= da;
                }
            }

            /* Copy final frequency domain array to output array (only copy one half) */
            for (i = 0; i < buffersize / 2; i++) {
                // Squared magnitudes after filtering and equalizing, the counterpart of
                // audiofreq0.
                audiofreq1[i] = f[i].real * f[i].real + f[i].imag * f[i].imag;
            }

            /* Inverse FFT */
            t = Complex.iFFT(f);

            /* Apply AF gain */
            double gain=1;
            // Gain is applied here except for receivers whose name contains the string tested; the
            // factor is the AF gain setting over 128, so 128 leaves the level unchanged and 64
            // halves it.
            if(!Client.LocalData.getReceiver().contains("PCR100")){
                gain = Client.AFGain.get() / 128D;
            }
            for (i = 0; i < buffersize; i++) {
                // Only the real part is kept; the imaginary parts stay near zero because every
                // edit above was mirrored.
                audiotime1[i] = t[i].real / buffersize;
            }

            /* Copy final time domain array to output byte array*/
            if (Audio.bits == 8) {
                for (i = 0; i < buffersize; i++) {
                    // Inverts the 8-bit input scaling of 1/256, with the gain applied.
                    b[i] = (byte) (256D * gain * audiotime1[i]);
                }
            } else {
                short a;
                for (i = 0; i < buffersize; i++) {
                    // Scales by 65536, the inverse of the input scaling, then splits the short
                    // high byte first; 0.25 at unit gain gives 16384, bytes 0x40 and 0x00.
                    a=(short) (65536D * gain * audiotime1[i]);
                    b[2 * i] = (byte) (a >> 8);
                    b[2 * i + 1] = (byte) (a & 0xff);
                }
            }
        }
    }
    
    /**
     * Commands are queued rather than sent at once and leave in batches; replies from the open
     * data stream reach the listeners as ActionEvents.
     */
    public static class Data{
        private static ActionListener actionlistener=null;
        /**
         * Pending commands, each followed by CRLF; guarded by setCommand's lock on Data.class.
         */
        private static String commands="";
        
        /**
         * One lock both appends and drains: an empty newc returns the whole queue and empties it,
         * anything else is appended. After queuing "A" and "B" the next drain returns "A\r\nB\r\n"
         * and leaves the queue empty.
         */
        private static synchronized String setCommand(String newc){
            if(newc.isEmpty()){
                String curc=commands;
                commands="";
                return curc;
            }
            commands=commands+newc+"\r\n";
            return commands;
        }

        /**
         * Returns "OK" once queued, not once delivered, and "" without queuing while the port is
         * closed. An empty s takes the drain branch of setCommand and empties the queue without
         * sending it.
         */
        public static String sendCommand(String s) {
            if (Port.isOpen()) {
                setCommand(s);
                return "OK";
            }else{
                return "";
            }
        }

        /**
         * Polls the queue every 200 ms while the port is open and sends each non-empty batch on
         * its own SendCommand thread, so a slow send does not hold up polling; batches can
         * therefore be in flight together.
         */
        private static class SendCommands extends Thread {
            @Override
            public void run() {
                String c;
                while (Port.isOpen()) {
                    try {
                        c = setCommand("");
                        if(!c.isEmpty()) new SendCommand(c).start();
                        Thread.sleep(200);
                    } catch (Throwable ex) {
                        // Errors, an interrupted sleep included, are logged and the loop carries
                        // on.
                        Utils.debug("Client: *** ERROR in Server.Data.SendCommands.run(): " + ex.getMessage());
                    }
                }
            }
        }

        /**
         * Sends one batch of commands on a fresh Stream and drops the reply.
         */
        private static class SendCommand extends Thread {
            private String s;

            public SendCommand(String s) {
                this.s = s;
            }

            @Override
            public void run() {
                try {
                    new Stream().send(s);
                } catch (Throwable ex) {
                    Utils.debug("Client: *** ERROR in Server.Data.sendCommand.run(): " + ex.getMessage());
                }
            }
        }
        
        public static void addListener(ActionListener l){
            Server.Data.actionlistener=AWTEventMulticaster.add(actionlistener, l);
        }
        
        public static void removeListener(ActionListener l){
            actionlistener=AWTEventMulticaster.remove(actionlistener, l);
        }

        /**
         * Hands each reply from the data stream to the listeners on this thread, as an ActionEvent
         * with source Server.Data.class, id 0 and the reply as command string. The flag is tested
         * only between replies. Any error closes the response and clears open, which also stops
         * SendCommands and SaveParamsThread.
         */
        private static class ReceiveData extends Thread {
            private Stream ss;

            public ReceiveData(Stream ss) {
                this.ss = ss;
            }

            @Override
            public void run() {
                String s;
                try {
                    while (Server.Port.isOpen()) {
                        s=ss.response();
                        if(Data.actionlistener!=null){
                            Data.actionlistener.actionPerformed(new ActionEvent(Server.Data.class, 0, s));
                        }
                    }
                } catch (Throwable ex) {
                    Utils.debug("Client: *** ERROR in Server.Data.ReceiveData.run(): "+ex.getMessage());
                    try {
                        ss.closeResponse();
                    } catch (IOException ex1) {
                    }
                    Server.Port.setOpen(false);
                }
            }
        }

        /**
         * Same delivery as ReceiveData but tied to the listening flag; an error clears only
         * listening.
         */
        private static class ListenData extends Thread {
            private Stream ss;

            public ListenData(Stream ss) {
                this.ss = ss;
            }

            @Override
            public void run() {
                String s;
                try {
                    while (Server.Port.isListening()) {
                        s=ss.response();
                        if(Data.actionlistener!=null){
                            Data.actionlistener.actionPerformed(new ActionEvent(Server.Data.class, 0, s));
                        }
                    }
                } catch (Throwable ex) {
                    Utils.debug("Client: *** ERROR in Server.Data.ListenData.run(): " + ex.getMessage());
                    try {
                        ss.closeResponse();
                    } catch (IOException ex1) {
                        Utils.debug("Client: *** ERROR in Server.Data.ListenData.run(): " + ex.getMessage());
                    }
                    Server.Port.setListening(false);
                }
            }
        }
    }

    public static class Config {
        /**
         * Parameters waiting to be sent; a second saveParam for a key overwrites the first, so
         * only the latest value goes out. Every access locks Config.class.
         */
        private static HashMap<String, String> clientparams=new HashMap<>();
        /**
         * Session details kept for callers; no request in this class uses them.
         */
        private static String username="";
        private static int userlevel=0;
        private static boolean registered=false;
        
        /**
         * Name and password travel inside the command string, joined by "|" after the USERLOGIN
         * keyword; the other user methods below use the same layout.
         */
        public static String userLogin(String username, String password) {
            try {
                return new Stream().send("USERLOGIN"+username+"|"+password);
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Config.userLogin(): " + ex.getMessage());
                return "ERROR";
            }
        }

        public static String userLogout() {
            try {
                return new Stream().send("USERLOGOUT");
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Config.userLogout(): " + ex.getMessage());
                return "ERROR";
            }
        }

        public static String userCreate(String username, String password) {
            try {
                return new Stream().send("USERCREATE"+username+"|"+password);
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Config.userCreate(): " + ex.getMessage());
                return "ERROR";
            }
        }

        public static String userChangePassword(String username, String password) {
            try {
                return new Stream().send("USERCHANGEPASSWORD"+username+"|"+password);
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Config.userChangePassword(): " + ex.getMessage());
                return "ERROR";
            }
        }
        
        public static String getUserName(){
            return username;
        }

        public static void setUserName(String username){
            Config.username=username;
        }

        public static int getUserLevel(){
            return userlevel;
        }

        public static void setUserLevel(int userlevel){
            Config.userlevel=userlevel;
        }

        public static boolean getRegisteredUser(){
            return registered;
        }

        public static void setRegisteredUser(boolean registered){
            Config.registered=registered;
        }

        /**
         * Collects a multi-line reply: lines starting with PARAM: are kept without that
         * six-character prefix, other lines are skipped, and the first line starting with OK ends
         * the read. PARAM:A=1, PARAM:B=2, OK gives "A=1||B=2"; no PARAM lines give "".
         */
        public static String loadConfig(){
            Stream ss=null;
            try {
                ss=new Stream();
                ss.request("LOADCONFIG");
                String r;
                String params="";
                while(true){
                    r=ss.response();
                    if(r.startsWith("OK")){
                        break;
                    }else if (r.startsWith("PARAM:")){
                        params=params+r.substring(6)+"||";
                    }
                }
                // Drops the trailing "||" left by the last parameter.
                if(!params.isEmpty()) params=params.substring(0, params.length()-2);
                ss.closeResponse();
                return params;
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Config.loadConfig(): " + ex.getMessage());
                try {
                    ss.closeResponse();
                } catch (IOException ex1) {
                }
            }
            return "ERROR";
       }

        /**
         * Same collection as loadConfig, with LOADCONFIGLISTEN as the request.
         */
        public static String loadConfigListen(){
            Stream ss=null;
            try {
                ss=new Stream();
                ss.request("LOADCONFIGLISTEN");
                String r;
                String params="";
                while(true){
                    r=ss.response();
                    if(r.startsWith("OK")){
                        break;
                    }else if (r.startsWith("PARAM:")){
                        params=params+r.substring(6)+"||";
                    }
                }
                if(!params.isEmpty()) params=params.substring(0, params.length()-2);
                ss.closeResponse();
                return params;
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Config.loadConfigListen(): " + ex.getMessage());
                try {
                    ss.closeResponse();
                } catch (IOException ex1) {
                }
            }
            return "ERROR";
       }

       /**
        * Three outcomes: the server reply while the port is open, "" while it is closed, and
        * "ERROR" when the send throws.
        */
       public static String sendParams(String params){
            if (Port.isOpen()) {
                try {
                    return new Stream().send("SENDPARAMS" + params);
                } catch (Throwable ex) {
                    Utils.debug("Client: *** ERROR in Server.Config.sendParams(): " + ex.getMessage());
                }
            }else{
                return "";
            }
            return "ERROR";
        }

        public static void clearParamsQueue(){
            synchronized(Config.class){
                clientparams.clear();
            }
        }

        /**
         * Can be called at any time; the value leaves only when SaveParamsThread runs, which needs
         * an open port, so values queued while closed wait for the next open unless cleared.
         */
        public static void saveParam(String paramName, String paramValue){
            synchronized(Config.class){
                clientparams.put(paramName, paramValue);
            }
        }

        /**
         * Every 500 ms while the port is open, drains the map into name=value pairs joined by "||"
         * and sends them in batches. The lock is held across the sends, so saveParam callers wait
         * until they finish. The map is cleared whatever the replies, so values in a failed send
         * are not retried.
         */
        private static class SaveParamsThread extends Thread{
            @Override
            public void run(){
                String s,ParamValue;
                while(Port.isOpen()){
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        Utils.debug("Client: *** ERROR in Server.Config.SaveParam.run(): " + ex.getMessage());
                    }
                    synchronized(Config.class){
                        if(!clientparams.isEmpty()){
                            s="";
                            for (String ParamName : clientparams.keySet()) {
                                ParamValue=clientparams.get(ParamName);
                                s=s+ParamName+"="+ParamValue+"||";
                                // A batch goes once it reaches 512 characters, so it can overrun
                                // by up to one entry; its trailing "||" is cut first. With twenty
                                // 30-character entries, the first batch goes at the eighteenth
                                // (540 characters) and the last two follow in a final batch.
                                if(s.length()>=512){
                                    s = s.substring(0, s.length() - 2);
                                    sendParams(s);
                                    s="";
                                }
                            }
                            if(!s.isEmpty()){
                                s = s.substring(0, s.length() - 2);
                                sendParams(s);
                            }
                            clientparams.clear();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each method sends a keyword with its argument appended on a fresh Stream.
     */
    public static class Files{

        public static String record(String subcommand){
            try {
                return new Stream().send("RECORD"+subcommand);
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Files.record(): " + ex.getMessage());
                return "ERROR";
            }
         }

        /**
         * Replies not starting with OK become ""; otherwise the two-letter OK prefix is cut, so
         * "OKx" returns "x". A thrown error still gives "ERROR".
         */
        public static String fileList(String filter){
            try {
                String rr=new Stream().send("FILELIST"+filter);
                if(!rr.startsWith("OK")){
                    return "";
                }
                return rr.substring(2);
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Files.fileList(): " + ex.getMessage());
                return "ERROR";
            }
        }
        
        public static String fileDelete(String file){
            try {
                return new Stream().send("FILEDELETE"+file);
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Files.fileDelete(): " + ex.getMessage());
                return "ERROR";
            }
        }
        

        public static String fileCopyToTemp(String file){
            try {
                return new Stream().send("FILECOPYTOTEMP"+file);
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Files.fileCopyToTemp(): " + ex.getMessage());
                return "ERROR";
            }
        }

        public static String fileCopyFromTemp(String file){
            try {
                return new Stream().send("FILECOPYFROMTEMP"+file);
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Files.fileCopyFromTemp(): " + ex.getMessage());
                return "ERROR";
            }
        }

        /**
         * Same reply handling as fileList, for the GETADDONS command.
         */
        public static String getAddons(String filter){
            try {
                String rr=new Stream().send("GETADDONS"+filter);
                if(!rr.startsWith("OK")){
                    return "";
                }
                return rr.substring(2);
            } catch (Throwable ex) {
                Utils.debug("Client: *** ERROR in Server.Files.filesGet(): " + ex.getMessage());
                return "ERROR";
            }
        }
    }

    /**
     * Shared connection settings and the three streams; Port and Audio fetch the data and audio
     * streams from here, so these must be set before opening, and a null stream ends in "ERROR"
     * from the caller's catch.
     */
    public static class Servlet{
        private static String urlroot="";
        private static String apptype="";
        private static String connectionID="";
        private static Stream commstream=null;
        private static Stream datastream=null;
        private static Stream audiostream=null;

        public static String getURLRoot(){
            return urlroot;
        }

        public static void setURLRoot(String urlroot){
            Servlet.urlroot=urlroot;
        }

        public static String getAppType(){
            return apptype;
        }

        public static void setAppType(String apptype){
            Servlet.apptype=apptype;
        }

        public static String getConnectionID(){
            return connectionID;
        }
        
        public static void setConnectionID(String connectionID){
            Servlet.connectionID=connectionID;
        }

        /**
         * Draws 64 random bits from SecureRandom and prints them in hex without leading zeros, so
         * the ID has at most 16 digits and may have fewer. It is not stored; pass it to
         * setConnectionID.
         */
        public static String getNewConnectionID(){
            return new BigInteger(64, new SecureRandom()).toString(16);
        }

        public static void setCommStream(Stream commstream) {
            Servlet.commstream=commstream;
        }

        public static void setDataStream(Stream datastream) {
            Servlet.datastream=datastream;
        }

        public static void setAudioStream(Stream audiostream) {
            Servlet.audiostream=audiostream;
        }

        public static Stream getCommStream() {
            return commstream;
        }
 
        public static Stream getDataStream() {
            return datastream;
        }

        public static Stream getAudioStream() {
            return audiostream;
        }
    }
}
