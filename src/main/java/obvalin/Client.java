/*
 * Holds the settings and live state of a receiver control client in static fields, grouped into
 * nested classes by feature such as band filters, scanning, memories, tuning steps, frequency and
 * colors. Setters generally store the new value, pass a text form of it to Server.Config.saveParam
 * under a key that is often prefixed with Server.Port.get(), and for many receiver features then
 * call a matching Receiver method. Scan tunes through Frequency and Memories, stepping by Step's
 * current value and skipping anything Frequency.isBlocked rejects, while Band adjusts Filter
 * whenever the mode changes. Files picks Swing dialogs or JNLP services depending on
 * Server.Servlet.getAppType(). Because every field is static, all callers share one copy of each
 * setting.
 */
package obvalin;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.LinkedList;

import javax.jnlp.BasicService;
import javax.jnlp.FileContents;
import javax.jnlp.FileOpenService;
import javax.jnlp.FileSaveService;
import javax.jnlp.ServiceManager;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Abstract, with only static nested classes and no fields of its own, so it works as a namespace;
 * each nested class below keeps its own static state.
 */
public abstract class Client
{

    /**
     * Moves files between the program and the user. When Server.Servlet.getAppType() is "LOCAL" it
     * uses Swing dialogs and java.io directly; for any other value it goes through the JNLP
     * ServiceManager services instead.
     */
    public static class Files
    {
        /**
         * Copies content to a file the user chooses and returns nothing, so a caller cannot tell a
         * save from a cancel or a failure; errors during the copy are only logged through
         * Utils.debug. On the local path, content is closed only when the user approves the
         * dialog.
         */
        public static void fileSave(String filename,InputStream content)
        {
            if(Server.Servlet.getAppType().equals("LOCAL"))
            {
                File file = new File(filename);
                MyFileChooser fileChooser = new MyFileChooser();
                // A null directory makes JFileChooser start in the user's default directory;
                // setSelectedFile below then preselects the suggested name there.
                fileChooser.setCurrentDirectory(null);
                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fileChooser.setFont(Utils.getFont());
                fileChooser.setSelectedFile(file);
                // The filter extension is the text after the last dot of the name: "log.txt" gives
                // "txt". A name with no dot gives lastIndexOf -1, so the whole name, such as
                // "log", becomes the extension.
                String fileext = file.getName().substring(file.getName().lastIndexOf(".")+1);
                FileNameExtensionFilter filefilter = new FileNameExtensionFilter(fileext,fileext);
                fileChooser.setFileFilter(filefilter);
                // Blocks until the dialog closes. Approval first passes through
                // MyFileChooser.approveSelection, so an existing file is returned here only after
                // the user agreed to replace it.
                int action = fileChooser.showSaveDialog(null);
                fileChooser.setVisible(false);
                if(action==JFileChooser.APPROVE_OPTION)
                {
                    BufferedOutputStream f_out = null;
                    try
                    {
                        // Copies one byte per read() until it returns -1 at end of stream; the
                        // BufferedOutputStream gathers these single-byte writes into larger writes
                        // to the file.
                        f_out = new BufferedOutputStream(new FileOutputStream(fileChooser.getSelectedFile()));
                        int n;
                        while((n=content.read())!=-1)f_out.write(n);
                    }
                    catch(Throwable ex)
                    {Utils.debug("Client: *** ERROR in Client.Files.fileSave(): "+ex.getMessage());}
                    // Both closes run whether or not the copy threw, each in its own try so a
                    // failing close on one stream does not skip the other.
                    try{content.close();}catch(Throwable ex){}
                    try{f_out.close();}catch(Throwable ex){}
                }
            }
            else
            {
                try 
                {
                    // ServiceManager.lookup throws when the service is not available; that and any
                    // other failure end in the catch below and are only logged.
                    FileSaveService fss = (FileSaveService)ServiceManager.lookup("javax.jnlp.FileSaveService"); 
                    // The hint extension is again the text after the last dot, and filename is
                    // passed as the suggested name; the JNLP service reads content and writes it
                    // to wherever the user chooses.
                    fss.saveFileDialog(null, new String[] { filename.substring(filename.lastIndexOf(".")+1) }, content, filename); 
                }
                catch(Throwable ex)
                {Utils.debug("Client: *** ERROR in Client.Files.fileSave(): "+ex.getMessage());}
            }
        }
        
        /**
         * Returns an open stream on a file the user picks, or null on cancel, on a file that
         * cannot be opened, or on any JNLP failure. The caller receives the only reference to the
         * stream, so the caller has to close it.
         */
        public static InputStream fileLoad(String filename)
        {
            if(Server.Servlet.getAppType().equals("LOCAL"))
            {
                File file = new File(filename);
                // A plain JFileChooser, so opening neither appends an extension to the chosen name
                // nor asks about replacing a file.
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setCurrentDirectory(null);
                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fileChooser.setFont(Utils.getFont());
                fileChooser.setSelectedFile(file);
                String fileext = file.getName().substring(file.getName().lastIndexOf(".")+1);
                FileNameExtensionFilter filefilter = new FileNameExtensionFilter(fileext,fileext);
                fileChooser.setFileFilter(filefilter);
                int action = fileChooser.showOpenDialog(null);
                if(action==JFileChooser.APPROVE_OPTION)
                {
                   // Failure to open the chosen file is swallowed here and falls through to the
                   // null return below.
                   try{return new FileInputStream(fileChooser.getSelectedFile());}catch(Throwable ex){}
                }
            }
            else
            {
                try 
                {
                    FileOpenService fos = (FileOpenService)ServiceManager.lookup("javax.jnlp.FileOpenService"); 
                    // The extension array carries "*" besides the name's own extension. A null
                    // FileContents from the dialog is passed back to the caller as null.
                    FileContents fc = fos.openFileDialog(null, new String[] { filename.substring(filename.lastIndexOf(".")+1), "*" });
                    if(fc==null)return null;
                    return fc.getInputStream();
                }
                catch(Throwable ex)
                {Utils.debug("Client: *** ERROR in Client.Files.fileLoad(): "+ex.getMessage());}
            }
            // Reached on a cancelled local dialog, a local open failure, or a JNLP error.
            return null;
        }
        
        /**
         * Asks the desktop to show filename: in LOCAL mode it must parse as a URI for
         * Desktop.browse, otherwise as a URL for BasicService.showDocument. Every failure,
         * including a malformed name, is swallowed, so the caller gets no sign of whether anything
         * opened.
         */
        public static void fileShow(String filename)
        {
            if(Server.Servlet.getAppType().equals("LOCAL"))
            {
                try{Desktop.getDesktop().browse(new URI(filename));}catch(Throwable ex){}
            }
            else
            {
                try 
                { 
                    BasicService bs = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
                    bs.showDocument(new URL(filename)); 
                }
                catch(Throwable ex){}
            }
        }
        
        /**
         * Save chooser used by fileSave. On approval it appends the active filter's first
         * extension to a name that has no dot, then asks before replacing an existing file.
         */
        private static class MyFileChooser extends JFileChooser 
        {
            @Override
            public void approveSelection() 
            {
                File f = getSelectedFile();
                String fn = f.getAbsolutePath();
                // Only a name with no dot at all gets the extension: with a txt filter, "report"
                // becomes "report.txt", while "report.v2" is kept as typed.
                if(f.getName().indexOf(".")==-1)
                    try
                    {
                        // The cast needs the active filter to be a FileNameExtensionFilter. If the
                        // user switched to another filter such as All Files, the cast throws, the
                        // catch swallows it, and the name stays without an extension.
                        fn+="."+((FileNameExtensionFilter)getFileFilter()).getExtensions()[0];
                        f = new File(fn);
                        // Storing the extended file means super.approveSelection hands this name,
                        // not the typed one, back to fileSave through getSelectedFile.
                        setSelectedFile(f);
                    }
                    catch(Throwable ex){}
                
                // Tests f, which already carries any appended extension, so typing "report" checks
                // whether "report.txt" exists.
                if(f.exists()) 
                {
                    String msg = "The file \"{0}\" already exists.\nDo you want to replace it?";
                    // Fills {0} with the bare file name, not the full path, so the question stays
                    // short.
                    msg = MessageFormat.format(msg, f.getName());
                    String title = getDialogTitle();
                    int option = JOptionPane.showConfirmDialog(this, msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    // Returning without super.approveSelection() keeps the chooser open for
                    // another name; closing the question counts as no.
                    if(option!=JOptionPane.YES_OPTION)return;
                }
                // Reached only for a new file or a confirmed replacement; this closes the dialog
                // so showSaveDialog returns APPROVE_OPTION.
                super.approveSelection();
            }
        }
    }
    
    /**
     * Keeps two band settings, a pass band and a remove band, each made of an on flag plus lower
     * and upper frequencies. No Receiver method is called from here, so these setters only record
     * and save state.
     */
    public static class BandFilter
    {
        private static boolean passbandfilter = false;
        private static boolean removebandfilter = false;
        
        private static int passbandfilterlower = 0;
        private static int passbandfilterupper = 0;
        private static int removebandfilterlower = 0;
        private static int removebandfilterupper = 0;
        
        public static void setPassBandOn(boolean passbandfilter)
        {
            BandFilter.passbandfilter = passbandfilter;
            // Each setter saves the whole "on|lower|upper" triple of its band, such as
            // "true|300|3000", under the port-prefixed PASSBANDFILTER key, so the stored value
            // stays complete whichever part changed.
            Server.Config.saveParam(Server.Port.get()+".PASSBANDFILTER", String.valueOf(BandFilter.passbandfilter)+"|"+String.valueOf(BandFilter.passbandfilterlower)+"|"+String.valueOf(BandFilter.passbandfilterupper));
        }
        
        public static void setPassBandLowerFreq(int passbandfilterlower)
        {
            BandFilter.passbandfilterlower = passbandfilterlower;
            Server.Config.saveParam(Server.Port.get()+".PASSBANDFILTER", String.valueOf(BandFilter.passbandfilter)+"|"+String.valueOf(BandFilter.passbandfilterlower)+"|"+String.valueOf(BandFilter.passbandfilterupper));
        }

        public static void setPassBandUpperFreq(int passbandfilterupper)
        {
            BandFilter.passbandfilterupper = passbandfilterupper;
            Server.Config.saveParam(Server.Port.get()+".PASSBANDFILTER", String.valueOf(BandFilter.passbandfilter)+"|"+String.valueOf(BandFilter.passbandfilterlower)+"|"+String.valueOf(BandFilter.passbandfilterupper));
        }
        
        public static void setRemoveBandOn(boolean removebandfilter)
        {
            BandFilter.removebandfilter = removebandfilter;
            // Same triple layout as the pass band, under the port-prefixed REMOVEBANDFILTER key.
            Server.Config.saveParam(Server.Port.get()+".REMOVEBANDFILTER", String.valueOf(BandFilter.removebandfilter)+"|"+String.valueOf(BandFilter.removebandfilterlower)+"|"+String.valueOf(BandFilter.removebandfilterupper));
        }

        public static void setRemoveBandLowerFreq(int removebandfilterlower)
        {
            BandFilter.removebandfilterlower = removebandfilterlower;
            Server.Config.saveParam(Server.Port.get()+".REMOVEBANDFILTER", String.valueOf(BandFilter.removebandfilter)+"|"+String.valueOf(BandFilter.removebandfilterlower)+"|"+String.valueOf(BandFilter.removebandfilterupper));
        }

        public static void setRemoveBandUpperFreq(int removebandfilterupper)
        {
            BandFilter.removebandfilterupper = removebandfilterupper;
            Server.Config.saveParam(Server.Port.get()+".REMOVEBANDFILTER", String.valueOf(BandFilter.removebandfilter)+"|"+String.valueOf(BandFilter.removebandfilterlower)+"|"+String.valueOf(BandFilter.removebandfilterupper));
        }
        
        public static boolean isPassBandOn()
        {
            return BandFilter.passbandfilter;
        }
        
        /**
         * The int field is autoboxed, so the Integer returned is never null.
         */
        public static Integer getPassBandLowerFreq()
        {
            return BandFilter.passbandfilterlower;
        }

        public static Integer getPassBandUpperFreq()
        {
            return BandFilter.passbandfilterupper;
        }
        
        public static boolean isRemoveBandOn()
        {
            return BandFilter.removebandfilter;
        }
        
        public static Integer getRemoveBandLowerFreq()
        {
            return BandFilter.removebandfilterlower;
        }

        public static Integer getRemoveBandUpperFreq()
        {
            return BandFilter.removebandfilterupper;
        }
        
        
    }
    
    /**
     * Station and operator details held in memory and saved on each set. STATION, TOWN, COUNTRY,
     * OPERATOR, EMAIL, LATITUDE and LONGITUDE use plain keys shared by all ports, while ANTENNA
     * and RECEIVER are prefixed with Server.Port.get() and so are kept per port.
     */
    public static class LocalData
    {
        private static String antenna = "";
        private static String country = "";
        private static String email = "";
        private static double latitude = 0;
        private static double longitude = 0;
        private static String operator = "";
        private static String receiver = "";
        private static String station = "";
        private static String town = "";
        
        public static void setStation(String station)
        {
            LocalData.station = station;
            // A String argument resolves to String.valueOf(Object), so a null station is saved as
            // the text "null" while the field itself holds null.
            Server.Config.saveParam("STATION",String.valueOf(station));
        }
        
        public static String getStation()
        {
            return LocalData.station;
        }
        
        public static void setAntenna(String antenna)
        {
            LocalData.antenna = antenna;
            // Unlike the station, town and country keys, this one is prefixed with the port, so
            // each port keeps its own antenna text.
            Server.Config.saveParam(Server.Port.get()+".ANTENNA", String.valueOf(antenna));
        }
        
        public static String getAntenna()
        {
            return LocalData.antenna;
        }
        
        public static void setTown(String town)
        {
            LocalData.town = town;
            Server.Config.saveParam("TOWN",String.valueOf(town));
        }
        
        public static String getTown()
        {
            return LocalData.town;
        }
        
        public static void setCountry(String country)
        {
            LocalData.country = country;
            Server.Config.saveParam("COUNTRY",String.valueOf(country));
        }
        
        public static String getCountry()
        {
            return LocalData.country;
            
        }
        
        public static void setOperator(String operator)
        {
            LocalData.operator = operator;
            Server.Config.saveParam("OPERATOR",String.valueOf(operator));
        }
        
        public static String getOperator()
        {
            return LocalData.operator;
        }
        
        public static void setEmail(String email)
        {
            LocalData.email = email;
            Server.Config.saveParam("EMAIL",String.valueOf(email));
        }
        
        public static String getEmail()
        {
            return LocalData.email;
        }
        
        public static void setReceiver(String receiver)
        {
            LocalData.receiver = receiver;
            Server.Config.saveParam(Server.Port.get()+".RECEIVER", String.valueOf(receiver));
        }
        
        public static String getReceiver()
        {
            return LocalData.receiver;
        }
        
        public static void setLatitude(double latitude)
        {
            LocalData.latitude = latitude;
            // Saved through String.valueOf(double), so 45.5 is stored as "45.5" and 0 as "0.0".
            Server.Config.saveParam("LATITUDE", String.valueOf(latitude));
        }
        
        public static double getLatitude()
        {
            return LocalData.latitude;
        }
        
        public static void setLongitude(double longitude)
        {
            LocalData.longitude = longitude;
            Server.Config.saveParam("LONGITUDE", String.valueOf(longitude));
        }
        
        public static double getLongitude()
        {
            return LocalData.longitude;
        }
        
    }
    
    /**
     * Bandscope on flag, the chosen span as an index into a list of allowed span values, and a
     * 256-entry display buffer. setSpans fills the list; setSpan stores an index directly, while
     * setSpanValue and getSpanValue convert between a span value and its index. Frequency.set
     * clears the buffer on every accepted retune.
     */
    public static class Bandscope
    {
        private static boolean bandscope = false;
        private static int bandscopespan = 0;
        /**
         * Allowed span values in list order; the list is not saved by this class, so it has to be
         * supplied again through setSpans.
         */
        private static LinkedList<Integer> bandscopespans = new LinkedList<>();
        /**
         * Fixed at 256 entries. setData writes into this array and getData hands out this same
         * array rather than a copy.
         */
        private static double[] bandscopedata = new double[256];
        
        public static void setOn(boolean bandscope)
        {
            Bandscope.bandscope = bandscope;
            Server.Config.saveParam(Server.Port.get()+".BANDSCOPE", String.valueOf(Bandscope.bandscope));
            // The state is saved first, then Receiver.setBandscope is called, after the field
            // already holds the new flag.
            Receiver.setBandscope();
        }
        
        public static boolean isOn()
        {
            return Bandscope.bandscope;
        }
        
        /**
         * Stores an index into bandscopespans with no range check; getSpanValue copes with an
         * index past the end of the list.
         */
        public static void setSpan(int span)
        {
            Bandscope.bandscopespan = span;
            Server.Config.saveParam(Server.Port.get()+".BANDSCOPESPAN", String.valueOf(bandscopespan));
        }
        
        public static int getSpan()
        {
            return Bandscope.bandscopespan;
        }
        
        public static void setSpanValue(int span)
        {
            // The span is boxed and matched by equals. With spans {100,200,500}, setSpanValue(200)
            // selects index 1; a value not in the list, such as 300, selects index 0 instead of
            // keeping the old choice, unlike Spectrogram.setSamplingValue and Scan.setDelayValue.
            int n = Bandscope.bandscopespans.indexOf(span);
            if(n>-1)
            {
                Bandscope.bandscopespan = n;
            }
            else
            {
                Bandscope.bandscopespan = 0;
            }
            Server.Config.saveParam(Server.Port.get()+".BANDSCOPESPAN", String.valueOf(Bandscope.bandscopespan));
        }
        
        public static int getSpanValue()
        {
            // An empty list gives 0. An index past the end falls back to the last value: with
            // spans {100,200} and index 5, the result is 200.
            if(bandscopespans.size()==0)return 0;
            if(bandscopespans.size()<(Bandscope.bandscopespan+1))return bandscopespans.get(bandscopespans.size()-1);
            return bandscopespans.get(Bandscope.bandscopespan);
        }
        
        public static void setSpans(int... spans)
        {
            Bandscope.bandscopespans.clear();
            for(int i=0;i<spans.length;i++)Bandscope.bandscopespans.add(spans[i]);
        }
        
        /**
         * Returns a fresh array, widening each Integer span to long; changing it does not touch
         * the list.
         */
        public static long[] getSpans()
        {
            int l = Bandscope.bandscopespans.size();
            long[] spans = new long[l];
            for(int i=0;i<l;i++)spans[i]=Bandscope.bandscopespans.get(i);
            return spans;
        }
        
        /**
         * Copies all of v into the buffer from position start: start 128 with 128 values fills the
         * second half. start plus v.length must stay within 256, or System.arraycopy throws
         * IndexOutOfBoundsException and copies nothing.
         */
        public static void setData(int start,double[] v)
        {
            System.arraycopy(v, 0, Bandscope.bandscopedata, start, v.length);
        }
        
        public static double[] getData()
        {
            // The caller gets the live buffer, so later setData or clearData calls change what it
            // sees.
            return Bandscope.bandscopedata;
        }
        
        public static void clearData()
        {
            for(int i=0;i<Bandscope.bandscopedata.length;i++)Bandscope.bandscopedata[i]=0.0;
        }
    }
    
    /**
     * Spectrogram on flag and sampling choice, stored as an index into the list given by
     * setSamplings, using the same index scheme as Bandscope spans but without its fallbacks.
     */
    public static class Spectrogram
    {
        private static boolean spectrogram = false;
        private static int spectrogramsampling = 0;
        private static LinkedList<Integer> spectrogramsamplings = new LinkedList<>();

        public static void setOn(boolean spectrogram)
        {
            Spectrogram.spectrogram = spectrogram;
            Server.Config.saveParam(Server.Port.get()+".SPECTROGRAM", String.valueOf(Spectrogram.spectrogram));
        }
        
        public static boolean isOn()
        {
            return Spectrogram.spectrogram;
        }
        
        public static void setSampling(int sampling)
        {
            Spectrogram.spectrogramsampling = sampling;
            Server.Config.saveParam(Server.Port.get()+".SPECTROGRAMSAMPLING", String.valueOf(Spectrogram.spectrogramsampling));
        }
        
        public static int getSampling()
        {
            return Spectrogram.spectrogramsampling;
        }
        
        public static void setSamplingValue(int sampling)
        {
            // A value not in the list is ignored, so the old index stays and nothing is saved.
            int n = Spectrogram.spectrogramsamplings.indexOf(sampling);
            if(n>-1)
            {
                Spectrogram.spectrogramsampling = n;
                Server.Config.saveParam(Server.Port.get()+".SPECTROGRAMSAMPLING", String.valueOf(Spectrogram.spectrogramsampling));
            }
        }
        
        public static int getSamplingValue()
        {
            if(Spectrogram.spectrogramsamplings.size()==0)return 0;
            // Expects the stored index to lie within the list; setSamplingValue always stores a
            // valid one, while setSampling stores any index as given.
            return Spectrogram.spectrogramsamplings.get(Spectrogram.spectrogramsampling);
        }
        
        public static void setSamplings(int... samplings)
        {
            Spectrogram.spectrogramsamplings.clear();
            for(int i=0;i<samplings.length;i++)Spectrogram.spectrogramsamplings.add(samplings[i]);
        }
        
        public static int[] getSamplings()
        {
            int l = Spectrogram.spectrogramsamplings.size();
            int[] values = new int[l];
            for(int i=0;i<l;i++)values[i]=Spectrogram.spectrogramsamplings.get(i);
            return values;
        }
    
    }
    
    /**
     * AF signal on flag and mode text, both saved per port. Neither setter calls Receiver.
     */
    public static class AFSignal
    {
        private static boolean afsignal = false;
        private static String afsignalmode = "";
        
        public static void setOn(boolean afsignal)
        {
            AFSignal.afsignal = afsignal;
            Server.Config.saveParam(Server.Port.get()+".AFSIGNAL", String.valueOf(AFSignal.afsignal));
        }
        
        public static boolean isOn()
        {
            return AFSignal.afsignal;
        }
        
        public static void setMode(String mode)
        {
            AFSignal.afsignalmode = mode;
            Server.Config.saveParam(Server.Port.get()+".AFSIGNALMODE", AFSignal.afsignalmode);
        }
        
        public static String getMode()
        {
            return AFSignal.afsignalmode;
        }
    }
    
    /**
     * Scan settings and run state. Mode "FREQUENCY" walks from scanfromfreq toward scantofreq by
     * the current Step value; any other mode walks memory slots from bank scanfrombank through
     * scantobank. start tunes the first position and nextStep moves to the next position that
     * Frequency.isBlocked allows. pause, resume and setWaiting only set flags and neither stop nor
     * tune anything.
     */
    public static class Scan
    {
        private static boolean scanning = false;
        private static boolean paused = false;
        private static boolean scanwaiting = false;
        
        private static String scantype = "";
        private static String scanmode = "";
        private static long scanfromfreq = 0;
        private static long scantofreq = 0;
        private static int scanfrombank = 0;
        private static int scantobank = 0;
        private static boolean scanwrite = false;
        private static int scandelay = 0;
        /**
         * Signed step for frequency mode, pointing from scanfromfreq toward scantofreq. It is
         * recomputed by start and is not saved.
         */
        private static long scanstep = 0;
        /**
         * Allowed delay values; scandelay holds an index into this list, not a delay value.
         */
        private static LinkedList<Integer> scandelays = new LinkedList<>();
        
        public static void setType(String type)
        {
            Scan.scantype = type;
            Server.Config.saveParam(Server.Port.get()+".SCANTYPE", Scan.scantype);
        }
        
        public static String getType()
        {
            return Scan.scantype;
        }
        
        public static void setMode(String scanmode)
        {
            Scan.scanmode = scanmode;
            Server.Config.saveParam(Server.Port.get()+".SCANMODE", scanmode);
        }
        
        public static String getMode()
        {
            return Scan.scanmode;
        }

        public static void setFromFreq(long fromfreq)
        {
            Scan.scanfromfreq = fromfreq;
            Server.Config.saveParam(Server.Port.get()+".SCANFROMFREQ", String.valueOf(Scan.scanfromfreq));
        }
        
        public static long getFromFreq()
        {
            return Scan.scanfromfreq;
        }
        
        public static void setToFreq(long tofreq)
        {
            Scan.scantofreq = tofreq;
            Server.Config.saveParam(Server.Port.get()+".SCANTOFREQ", String.valueOf(Scan.scantofreq));
        }
        
        public static long getToFreq()
        {
            return Scan.scantofreq;
        }
        
        public static void setFromBank(int frombank)
        {
            Scan.scanfrombank = frombank;
            Server.Config.saveParam(Server.Port.get()+".SCANFROMBANK", String.valueOf(Scan.scanfrombank));
        }
        
        public static int getFromBank()
        {
            return Scan.scanfrombank;
        }
        
        public static void setToBank(int tobank)
        {
            Scan.scantobank = tobank;
            Server.Config.saveParam(Server.Port.get()+".SCANTOBANK", String.valueOf(Scan.scantobank));
        }
        
        public static int getToBank()
        {
            return Scan.scantobank;
        }
        
        public static void setWriteToMem(boolean write)
        {
            Server.Config.saveParam(Server.Port.get()+".SCANWRITETOMEM", String.valueOf(write));
            Scan.scanwrite = write;
        }
        
        public static boolean isWriteToMemOn()
        {
            return Scan.scanwrite;
        }
        
        /**
         * Stores an index into the delay list as given, with no range check.
         */
        public static void setDelay(int delay)
        {
            Scan.scandelay = delay;
            Server.Config.saveParam(Server.Port.get()+".SCANDELAY", String.valueOf(Scan.scandelay));
        }
        
        public static int getDelay()
        {
            return Scan.scandelay;
        }
        
        public static void setDelayValue(int delay)
        {
            // A delay not in the list is ignored: the index and the saved value stay as they were.
            int n = Scan.scandelays.indexOf(delay);
            if(n>-1)
            {
                Scan.scandelay = n;
                Server.Config.saveParam(Server.Port.get()+".SCANDELAY", String.valueOf(Scan.scandelay));
            }
        }
        
        public static int getDelayValue()
        {
            if(Scan.scandelays.size()==0)return 0;
            // The index is not clamped here, so it must lie within the list; setDelayValue always
            // keeps it so.
            return Scan.scandelays.get(Scan.scandelay);
        }
        
        public static void setDelays(int... delays)
        {
            Scan.scandelays.clear();
            for(int i=0;i<delays.length;i++)Scan.scandelays.add(delays[i]);
        }
        
        public static int[] getDelays()
        {
            int l = Scan.scandelays.size();
            int[] delays = new int[l];
            for(int i=0;i<l;i++)delays[i]=Scan.scandelays.get(i);
            return delays;
        }
        
        public static boolean isScanning()
        {
            return Scan.scanning;
        }
        
        public static boolean isPaused()
        {
            return Scan.paused;
        }
        
        /**
         * Starts a scan from the first position of the range. The scanning flag is set before any
         * tuning, and both pause and waiting are cleared.
         */
        public static void start()
        {
            Scan.scanning = true;
            Scan.paused = false;
            Scan.scanwaiting = false;
            // The sign follows the range direction: from 100000 to 200000 with a step value of
            // 5000 gives +5000, the reversed ends give -5000, and equal ends give 0.
            Scan.setStep(Long.signum(Scan.scantofreq-Scan.scanfromfreq)*Step.getValue());
            if(Scan.scanmode.equals("FREQUENCY"))
            {
                // A blocked start frequency is never tuned; nextStep then counts from the
                // frequency currently tuned, not from scanfromfreq.
                if(Frequency.isBlocked(Scan.scanfromfreq))
                {
                    Scan.nextStep();
                }
                else
                {
                    // Frequency.set ignores values outside its limits, so an out-of-range start
                    // frequency leaves the tuning unchanged while scanning is already true.
                    Frequency.set(Scan.scanfromfreq);
                    // Receiver.setScan runs after the frequency is set, so it sees the new
                    // scanning state together with the first frequency.
                    Receiver.setScan();
                }
            }
            else
            {
                // Memory mode begins at slot 0 of scanfrombank, tuned like any later slot.
                if(Frequency.isBlocked(Memories.getMemFreq(Scan.scanfrombank, 0)))
                {
                    // As in frequency mode, nextStep then starts from the current bank and slot,
                    // not from scanfrombank.
                    Scan.nextStep();
                }
                else
                {
                    // Bank and slot are stored before tuning, so nextStep later continues from
                    // slot 0 of this bank.
                    Memories.setCurrentBank(Scan.scanfrombank);
                    Memories.setCurrentMem(0);
                    Frequency.set(Memories.getMemFreq(Scan.scanfrombank, 0));
                    Receiver.setScan();
                }
            }
        }
        
        /**
         * Clears all three flags, then tells the receiver; nextStep also ends here when it finds
         * no free position.
         */
        public static void stop()
        {
            Scan.scanning = false;
            Scan.paused = false;
            Scan.scanwaiting = false;
            Receiver.setScan();
        }
        
        public static void pause()
        {
            Scan.paused = true;
        }
        
        public static void resume()
        {
            Scan.paused = false;
        }
        
        public static void setWaiting(boolean waiting)
        {
            Scan.scanwaiting = waiting;
        }
        
        public static boolean isWaiting()
        {
            return Scan.scanwaiting;
        }
        
        public static long getStep()
        {
            return Scan.scanstep;
        }
        
        public static void setStep(long step)
        {
            Scan.scanstep = step;
        }
        
        /**
         * Moves one position on from the current tuning. start calls it when the first position is
         * blocked, and it calls Receiver.setScan after tuning; when it gives up, it returns
         * through stop instead.
         */
        public static void nextStep()
        {
            if(Scan.scanmode.equals("FREQUENCY"))
            {
                boolean validfreq = false;
                int passcount = 0;
                // Counts from the tuned frequency, so a manual retune during a scan shifts where
                // the next step lands.
                long newFreq = Frequency.get();
                while(!validfreq)
                {
                    // passcount rises by one on each wrap, so the loop gives up when a fourth pass
                    // would begin, having found no free frequency.
                    if(passcount>2)
                    {
                        Scan.stop();
                        return;
                    }
                    newFreq+=Scan.scanstep;
                    
                    // Step and range agree. From 100000 to 120000 with step +10000, at 120000 the
                    // next value 130000 passes the top end, so the scan wraps back to 100000 and
                    // passcount rises.
                    if(Scan.scanstep>0 && Scan.scantofreq>Scan.scanfromfreq && newFreq>Scan.scantofreq)
                    {
                        newFreq = Scan.scanfromfreq;
                        passcount++;
                    }
                    else if(Scan.scanstep>0 && Scan.scanfromfreq>Scan.scantofreq && newFreq>Scan.scanfromfreq)
                    {
                        newFreq = Scan.scantofreq;
                        passcount++;
                    }
                    else if(Scan.scanstep<0 && Scan.scantofreq<Scan.scanfromfreq && newFreq<Scan.scantofreq)
                    {
                        newFreq = Scan.scanfromfreq;
                        passcount++;
                    }
                    else if(Scan.scanstep<0 && Scan.scanfromfreq<Scan.scantofreq && newFreq<Scan.scanfromfreq)
                    {
                        newFreq = Scan.scantofreq;
                        passcount++;
                    }
                    // A step of 0 (equal ends or no step) tries the same frequency, once a pass.
                    else if(Scan.scanstep==0)
                    {
                        passcount++;
                    }
                    // Every candidate, including a wrapped one, is checked against the block lists
                    // before it is accepted.
                    validfreq = ! Frequency.isBlocked(newFreq);
                }
                Frequency.set(newFreq);
            }
            else
            {
                boolean validmem = false;
                int passcount = 0;
                // Memory mode counts from the stored current slot and bank, not from the tuned
                // frequency.
                int newMem = Memories.getCurrentMem();
                int newBank = Memories.getCurrentBank();
                while(!validmem)
                {
                    if(passcount>2)
                    {
                        Scan.stop();
                        return;
                    }
                    newMem++;
                    // With MAX_MEM 100, slot 99 of bank 3 moves to slot 0 of bank 4; past
                    // scantobank the walk returns to scanfrombank and counts one pass.
                    if(newMem>Memories.MAX_MEM-1)
                    {
                        newMem=0;
                        newBank++;
                        if(newBank>Scan.scantobank)
                        {
                            newBank = Scan.scanfrombank;
                            passcount++;
                        }
                    }
                    // A slot whose frequency is 0 is taken as empty: validmem stays false and the
                    // slot is skipped without a block check.
                    if(Memories.getMemFreq(newBank,newMem)!=0)validmem = ! Frequency.isBlocked(Memories.getMemFreq(newBank,newMem));
                }
                // Slot and bank are stored before tuning, so the next call continues from here.
                Memories.setCurrentMem(newMem);
                Memories.setCurrentBank(newBank);
                Frequency.set(Memories.getMemFreq(newBank, newMem));
            }
            Receiver.setScan();
        }
    }
    
    /**
     * Recording flags change only when Server.Files.record answers "OK" to the START, STOP, PAUSE
     * or RESUME command; any other answer leaves them as they were.
     */
    public static class Record
    {
        private static boolean recording = false;
        private static boolean paused = false;
        private static boolean usesquelch = false;
        private static double counter = 0;
        
        /**
         * The boolean is autoboxed, so the Boolean returned is never null.
         */
        public static Boolean isRecording()
        {
            return recording;
        }
        
        public static Boolean isPaused()
        {
            return paused;
        }
       
        public static void setUseSquelchOn(boolean onOff)
        {
            Record.usesquelch = onOff;
            Server.Config.saveParam(Server.Port.get()+".RECORDUSESQUELCH", String.valueOf(onOff));
        }
        
        public static boolean isUseSquelchOn()
        {
            return Record.usesquelch;
        }
        
        /**
         * The Double is unboxed into the double field, so a null argument throws
         * NullPointerException. The counter is only held in memory and not saved.
         */
        public static void setCounter(Double counter)
        {
            Record.counter = counter;
        }

        public static double getCounter()
        {
            return Record.counter;
        }
        
        /**
         * Starting also clears paused, so a new recording never begins in the paused state.
         */
        public static void start()
        {
            if(Server.Files.record("START").equals("OK"))
            {
                recording = true;
                paused = false;
            }
        }
        
        public static void stop()
        {
            if(Server.Files.record("STOP").equals("OK"))
            {
                recording = false;
                paused = false;
            }
        }
        
        public static void pause()
        {
            if(Server.Files.record("PAUSE").equals("OK"))paused = true;
        }
       
        public static void resume()
        {
            if(Server.Files.record("RESUME").equals("OK"))paused = false;
        }
    }
    
    /**
     * AGC, ATT, VSC and NB follow one pattern: store the flag, save it per port, then call the
     * matching Receiver method, in that order, so the receiver call sees the new value.
     */
    public static class AGC
    {
        private static boolean agc = false;
        
        public static void setOn(boolean agc)
        {
            AGC.agc = agc;
            Server.Config.saveParam(Server.Port.get()+".AGC", String.valueOf(AGC.agc));
            Receiver.setAGC();
        }
        
        public static boolean isOn()
        {
            return AGC.agc;
        }
    }
    
    public static class ATT
    {
        private static boolean att = false;
        
        public static void setOn(boolean att)
        {
            ATT.att = att;
            Server.Config.saveParam(Server.Port.get()+".ATT", String.valueOf(ATT.att));
            Receiver.setATT();
        }
        
        public static boolean isOn()
        {
            return ATT.att;
        }
    }
    
    public static class VSC
    {
        private static boolean vsc = false;
        
        public static void setOn(boolean vsc)
        {
            VSC.vsc = vsc;
            Server.Config.saveParam(Server.Port.get()+".VSC", String.valueOf(VSC.vsc));
            Receiver.setVSC();
        }
        
        public static boolean isOn()
        {
            return VSC.vsc;
        }
    }

    /**
     * Unlike AGC, ATT, VSC and NB, the AFC flag is only stored and saved; no Receiver method is
     * called.
     */
    public static class AFC
    {
        private static boolean afc = false;
        
        public static void setOn(boolean afc)
        {
            AFC.afc = afc;
            Server.Config.saveParam(Server.Port.get()+".AFC", String.valueOf(AFC.afc));
        }
        
        public static boolean isOn()
        {
            return AFC.afc;
        }
    }
    
    /**
     * Operating mode as an int code: 0 LSB, 1 USB, 2 AM, 3 CW, 5 FM, 6 WFM, as getDescription maps
     * them, with 4 unused.
     */
    public static class Band
    {
        private static int band = 0;
        
        public static void set(int band)
        {
            // Codes outside 0..6, and 4, are neither stored, saved nor sent to the receiver.
            if(band >= 0 && band <= 6 && band!=4)
            {
                Band.band = band;
                Server.Config.saveParam(Server.Port.get()+".BAND", String.valueOf(Band.band));
                Receiver.setBand();
            }
            // keep the filter within the widths this mode supports
            switch (band)
            {
                case 0:
                    if(Filter.get()>1)Filter.set(1);
                    break;
                case 1:
                    if(Filter.get()>1)Filter.set(1);
                    break;
                case 2:
                    if(Filter.get()==4)Filter.set(3);
                    break;
                case 3:
                    if(Filter.get()>1)Filter.set(1);
                    break;
                case 5:
                    if(Filter.get()==0) Filter.set(1);
                    else if(Filter.get()==4)Filter.set(3);
                    break;
                case 6:
                    if(Filter.get()<3) Filter.set(3);
                    break;
                default:
                    break;
            }
        }
        
        public static int get()
        {
            return Band.band;
        }
        
        public static String getDescription(int band)
        {
            switch(band)
            {
                case 0:
                    return "LSB";
                case 1:
                    return "USB";
                case 2:
                    return "AM";
                case 3:
                    return "CW";
                case 5:
                    return "FM";
                case 6:
                    return "WFM";
                default:
                    return "ERR";
            }
        }
        
        /**
         * Exact and case-sensitive match, the reverse of getDescription; unknown text, "lsb"
         * included, gives -1, and a null argument throws NullPointerException.
         */
        public static int getValueFromDesc(String band)
        {
            if(band.equals("LSB"))return 0;
            else if(band.equals("USB"))return 1;
            else if(band.equals("AM"))return 2;
            else if(band.equals("CW"))return 3;
            else if(band.equals("FM"))return 5;
            else if(band.equals("WFM"))return 6;
            return -1;
        }
    }

    /**
     * Two kinds of equalizer state: 101 named profiles, numbered 0 to MAX_PROF inclusive, each
     * with ten slider values and saved under EQUPROFILE keys shared by all ports; and ten live
     * slider values saved per port as EQUSLIDER0 to EQUSLIDER9.
     */
    public static class Equalizer
    {
        /**
         * Inclusive upper bound: every range check below accepts profile == MAX_PROF, and EquItems
         * allocates MAX_PROF + 1 entries.
         */
        public static final int MAX_PROF = 100;
        private static boolean equalizer = false;
        
        private static EquItems equitems = new EquItems();
        private static int equprofile = 0;
        private static int[] equsliders = new int[10];
        
        public static void setOn(boolean equalizer)
        {
            Equalizer.equalizer = equalizer;
            Server.Config.saveParam(Server.Port.get()+".EQUALIZER", String.valueOf(Equalizer.equalizer));
        }
        
        public static boolean isOn()
        {
            return Equalizer.equalizer;
        }
        
        public static void setCurrentProfile(int profile)
        {
            // A profile outside 0..MAX_PROF is ignored without saving.
            if(profile >= 0 && profile <= Equalizer.MAX_PROF)
            {
                Equalizer.equprofile = profile;
                Server.Config.saveParam(Server.Port.get()+".CURRENTEQUPROFILE", String.valueOf(Equalizer.equprofile));
            }
        }
        
        public static Integer getCurrentProfile()
        {
            return Equalizer.equprofile;
        }
        
        public static void setProfileValues(int profile,String values)
        {
            if(profile >= 0 && profile <= Equalizer.MAX_PROF)
            {
                // The value must split into a name and ten sliders, as in
                // "Flat|0|0|0|0|0|0|0|0|0|0"; any other count is ignored. A slider that does not
                // parse throws NumberFormatException after earlier fields were assigned, leaving
                // the profile partly updated and nothing saved.
                String s[] = values.split("\\|");
                if(s.length!=11)return;
                Equalizer.equitems.equitem[profile].Name = s[0];
                Equalizer.equitems.equitem[profile].Slider0 = Integer.valueOf(s[1]);
                Equalizer.equitems.equitem[profile].Slider1 = Integer.valueOf(s[2]);
                Equalizer.equitems.equitem[profile].Slider2 = Integer.valueOf(s[3]);
                Equalizer.equitems.equitem[profile].Slider3 = Integer.valueOf(s[4]);
                Equalizer.equitems.equitem[profile].Slider4 = Integer.valueOf(s[5]);
                Equalizer.equitems.equitem[profile].Slider5 = Integer.valueOf(s[6]);
                Equalizer.equitems.equitem[profile].Slider6 = Integer.valueOf(s[7]);
                Equalizer.equitems.equitem[profile].Slider7 = Integer.valueOf(s[8]);
                Equalizer.equitems.equitem[profile].Slider8 = Integer.valueOf(s[9]);
                Equalizer.equitems.equitem[profile].Slider9 = Integer.valueOf(s[10]);
                // The key is not port-prefixed: profile 5 becomes EQUPROFILE05 and profile 100
                // EQUPROFILE100. The original text is saved unchanged.
                Server.Config.saveParam("EQUPROFILE"+String.format("%02d", profile), values);
            }
        }
        
        /**
         * Rebuilds the same "name|s0|...|s9" text that setProfileValues accepts; a profile out of
         * range gives an empty string.
         */
        public static String getProfileValues(int profile)
        {
            String r = "";
            if(profile >= 0 && profile <=Equalizer.MAX_PROF)
            {
                r = Equalizer.equitems.equitem[profile].Name;
                r+="|"+Equalizer.equitems.equitem[profile].Slider0;
                r+="|"+Equalizer.equitems.equitem[profile].Slider1;
                r+="|"+Equalizer.equitems.equitem[profile].Slider2;
                r+="|"+Equalizer.equitems.equitem[profile].Slider3;
                r+="|"+Equalizer.equitems.equitem[profile].Slider4;
                r+="|"+Equalizer.equitems.equitem[profile].Slider5;
                r+="|"+Equalizer.equitems.equitem[profile].Slider6;
                r+="|"+Equalizer.equitems.equitem[profile].Slider7;
                r+="|"+Equalizer.equitems.equitem[profile].Slider8;
                r+="|"+Equalizer.equitems.equitem[profile].Slider9;
            }
            return r;
        }
        
        public static String getProfileName(int profile)
        {
            if(profile >= 0 && profile <=Equalizer.MAX_PROF)
            {
                return Equalizer.equitems.equitem[profile].Name;
            }
            return "";
        }
        
        public static int getProfileSlider(int profile,int slider)
        {
            // Out-of-range arguments give 0, which cannot be told apart from a slider really set
            // to 0.
            if(profile >= 0 && profile <=Equalizer.MAX_PROF && slider >=0 && slider <=9)
            {
                switch(slider)
                {
                    case 0:
                        return Equalizer.equitems.equitem[profile].Slider0;
                    case 1:
                        return Equalizer.equitems.equitem[profile].Slider1;
                    case 2:
                        return Equalizer.equitems.equitem[profile].Slider2;
                    case 3:
                        return Equalizer.equitems.equitem[profile].Slider3;
                    case 4:
                        return Equalizer.equitems.equitem[profile].Slider4;
                    case 5:
                        return Equalizer.equitems.equitem[profile].Slider5;
                    case 6:
                        return Equalizer.equitems.equitem[profile].Slider6;
                    case 7:
                        return Equalizer.equitems.equitem[profile].Slider7;
                    case 8:
                        return Equalizer.equitems.equitem[profile].Slider8;
                    case 9:
                        return Equalizer.equitems.equitem[profile].Slider9;
                    default:
                        return 0;
                }
            }
            return 0;
        }
        
        /**
         * Live sliders are separate from the profiles: setting one changes no profile. Slider
         * numbers outside 0..9 are ignored.
         */
        public static void setSlider(int slider,int value)
        {
            if(slider >= 0 && slider <=9)
            {
                Equalizer.equsliders[slider] = value;
                Server.Config.saveParam(Server.Port.get() + ".EQUSLIDER"+String.valueOf(slider),String.valueOf(value));
            }
        }
        
        public static int getSlider(int slider)
        {
            if(slider >= 0 && slider <=9)
            {
                return Equalizer.equsliders[slider];
            }
            return 0;
        }
        
        /**
         * Filled completely at construction, so every index from 0 to MAX_PROF holds an EquItem
         * and the lookups above never meet null.
         */
        private static class EquItems
        {
            EquItem[] equitem = new EquItem[Equalizer.MAX_PROF + 1];
            
            public EquItems()
            {
                for(int i=0;i<=Equalizer.MAX_PROF;i++)
                {
                    equitem[i] = new EquItem();
                }
            }
            
            private class EquItem
            {
                String Name = "";
                int Slider0 = 0;
                int Slider1 = 0;
                int Slider2 = 0;
                int Slider3 = 0;
                int Slider4 = 0;
                int Slider5 = 0;
                int Slider6 = 0;
                int Slider7 = 0;
                int Slider8 = 0;
                int Slider9 = 0;
            }
        }
    }

    public static class NB
    {
        private static boolean nb = false;
        
        public static void setOn(boolean nb)
        {
            NB.nb = nb;
            Server.Config.saveParam(Server.Port.get()+".NB", String.valueOf(NB.nb));
            Receiver.setNB();
        }
        
        public static boolean isOn()
        {
            return NB.nb;
        }
    }

    /**
     * Values from 0 to 255 are stored, saved and sent to the receiver; any other value is dropped
     * silently with no change at all.
     */
    public static class IFShift
    {
        private static int ifshift = 0;
        
        public static void set(int ifshift)
        {
            if(ifshift >= 0 && ifshift<=255)
            {
                IFShift.ifshift = ifshift;
                Server.Config.saveParam(Server.Port.get()+".IFSHIFT", String.valueOf(ifshift));
                Receiver.setIFShift();
            }
        }
        
        public static Integer get()
        {
            return IFShift.ifshift;
        }
    }
    
    /**
     * Gain is limited to 0..255 like IFShift. Mute is saved and sent to the receiver, while
     * localmute is only held in memory, neither saved nor sent.
     */
    public static class AFGain
    {
        private static int afgain = 0;
        private static boolean mute = false;
        private static boolean localmute = false;
        
        public static void set(int afgain)
        {
            if(afgain >= 0 && afgain<=255)
            {
                AFGain.afgain = afgain;
                Server.Config.saveParam(Server.Port.get()+".AFGAIN", String.valueOf(afgain));
                Receiver.setAFGain();
            }
        }
        
        public static int get()
        {
            return AFGain.afgain;
        }
        
        public static void setMute(boolean mute)
        {
            AFGain.mute = mute;
            Server.Config.saveParam(Server.Port.get()+".MUTE", String.valueOf(mute));
            Receiver.setMute();
        }
        
        public static boolean isMuteOn()
        {
            return AFGain.mute;
        }
        
        public static void setLocalMute(boolean localmute)
        {
            AFGain.localmute = localmute;
        }
        
        public static boolean isLocalMuteOn()
        {
            return AFGain.localmute;
        }
    }
    
    /**
     * Unlike the classes above, none of these setters saves a parameter or calls Receiver; they
     * only hold the latest values.
     */
    public static class Signal
    {
        private static int smeter = 0;
        private static boolean busy = false;
        private static boolean vsc = false;
        private static boolean shiftright = false;
        private static boolean shiftleft = false;
        
        public static void setSMeter(int smeter)
        {
            // Only 0..255 is accepted; any other value keeps the previous reading.
            if(smeter >= 0 && smeter<=255)Signal.smeter = smeter;
        }
        
        public static int getSMeter()
        {
            return Signal.smeter;
        }
        
        public static void setBusyOn(boolean busy)
        {
            Signal.busy = busy;
        }
        
        public static boolean isBusyOn()
        {
            return Signal.busy;
        }
        
        public static void setVSCOn(boolean vsc)
        {
            Signal.vsc = vsc;
        }
        
        public static boolean isVSCOn()
        {
            return Signal.vsc;
        }
        
        public static void setShiftRight(boolean shiftright)
        {
            Signal.shiftright = shiftright;
        }
        
        public static boolean isShiftRightOn()
        {
            return Signal.shiftright;
        }
        
        public static void setShiftLeft(boolean shiftleft)
        {
            Signal.shiftleft = shiftleft;
        }
        
        public static boolean isShiftLeftOn()
        {
            return Signal.shiftleft;
        }
    }
    
    /**
     * Squelch level is limited to 0..255 like the gain; the monitor flag is saved per port and
     * sent through Receiver.setMonitor.
     */
    public static class Squelch
    {
        private static int squelch = 0;
        private static boolean monitor = false;
        
        public static void set(int squelch)
        {
            if(squelch >= 0 && squelch<=255)
            {
                Squelch.squelch = squelch;
                Server.Config.saveParam(Server.Port.get()+".SQUELCH", String.valueOf(squelch));
                Receiver.setSquelch();
            }
        }
        
        public static int get()
        {
            return Squelch.squelch;
        }
        
        public static void setMonitor(boolean monitor)
        {
            Squelch.monitor = monitor;
            Server.Config.saveParam(Server.Port.get()+".MONITOR", String.valueOf(monitor));
            Receiver.setMonitor();
        }
        
        public static boolean isMonitorOn()
        {
            return Squelch.monitor;
        }
    }
    
    /**
     * Noise reduction accepts only 0..15; other values are dropped without saving or a receiver
     * call.
     */
    public static class DSP
    {
        private static boolean dsp = false;
        private static boolean anf = false;
        private static int nr = 0;
        
        public static void setOn(boolean dsp)
        {
            DSP.dsp = dsp;
            Server.Config.saveParam(Server.Port.get()+".DSP", String.valueOf(DSP.dsp));
            Receiver.setDSP();
        }
        
        public static boolean isOn()
        {
            return DSP.dsp ;
        }
        
        public static void setANFOn(boolean anf)
        {
            DSP.anf = anf;
            Server.Config.saveParam(Server.Port.get()+".ANF", String.valueOf(anf));
            Receiver.setANF();
        }
        
        public static boolean isANFOn()
        {
            return DSP.anf;
        }
        
        public static void setNR(int nr)
        {
            if(nr >= 0 && nr<=15)
            {
                DSP.nr = nr;
                Server.Config.saveParam(Server.Port.get()+".NR", String.valueOf(nr));
                Receiver.setNR();
            }
        }
        
        public static int getNR()
        {
            return DSP.nr;
        }
    }
    
    /**
     * Filter width as a code 0..4; Band.set also calls set here to keep the width within what the
     * new mode allows.
     */
    public static class Filter
    {
        private static int filter = 0;
        
        public static void set(int filter)
        {
            if(filter >= 0 && filter <= 4)
            {
                Filter.filter = filter;
                Server.Config.saveParam(Server.Port.get()+".FILTER", String.valueOf(filter));
                Receiver.setFilter();
            }
        }
        
        public static int get()
        {
            return Filter.filter;
        }
        
        public static String getDescription(int filter)
        {
            switch (filter)
            {
                case 0:
                    return "2.8k";
                case 1:
                    return "6k";
                case 2:
                    return "15k";
                case 3:
                    return "50k";
                case 4:
                    return "230k";
                default:
                    return "ERR";
            }
        }
        
        /**
         * Exact, case-sensitive reverse of getDescription; unknown text gives -1.
         */
        public static int getValueFromDesc(String filter)
        {
            if(filter.equals("2.8k"))return 0;
            else if(filter.equals("6k"))return 1;
            else if(filter.equals("15k"))return 2;
            else if(filter.equals("50k"))return 3;
            else if(filter.equals("230k"))return 4;
            return -1;
        }
    }

    /**
     * Each color has two setters: one takes a Color and saves it as text, the other takes that
     * text, parses it and saves it unchanged. Keys are shared by all ports, and the fields stay
     * null until a setter runs.
     */
    public static class Colors
    {
        private static Color colorMainPanel = null;
        private static Color colorSecondaryPanel = null;
        private static Color colorBandscopePanel = null;
        private static Color colorAFSignalPanel = null;
        private static Color colorSpectrogramPanel = null;
        private static Color colorBandscopeDisplay = null;
        private static Color colorAFSignalDisplay = null;
        private static Color colorSpectrogramDisplay = null;
        
        public static Color getMainPanel()
        {
            return Colors.colorMainPanel;
        }
        
        public static Color getSecondaryPanel()
        {
            return Colors.colorSecondaryPanel;
        }
        
        public static Color getBandscopePanel()
        {
            return Colors.colorBandscopePanel;
        }
        
        public static Color getAFSignalPanel()
        {
            return Colors.colorAFSignalPanel;
        }
        
        public static Color getSpectrogramPanel()
        {
            return Colors.colorSpectrogramPanel;
        }
        
        public static Color getBandscopeDisplay()
        {
            return Colors.colorBandscopeDisplay;
        }
        
        public static Color getAFSignalDisplay()
        {
            return Colors.colorAFSignalDisplay;
        }
        
        public static Color getSpectrogramDisplay()
        {
            return Colors.colorSpectrogramDisplay;
        }
        
        // colors are stored as "&RRGGBB"; the alpha byte of getRGB() is dropped
        public static void setMainPanel(Color color)
        {
            Colors.colorMainPanel = color;
            // For an opaque color getRGB is negative, so %x prints eight hex digits:
            // Color(255,128,0) gives "ffff8000", then "ff8000", and "&FF8000" is saved.
            Server.Config.saveParam("COLORMAINPANEL", "&"+String.format("%06x", color.getRGB()).substring(2).toUpperCase());
        }
        
        public static void setSecondaryPanel(Color color)
        {
            Colors.colorSecondaryPanel = color;
            Server.Config.saveParam("COLORSECONDARYPANEL", "&"+String.format("%06x", color.getRGB()).substring(2).toUpperCase());
        }
        
        public static void setBandscopePanel(Color color)
        {
            Colors.colorBandscopePanel = color;
            Server.Config.saveParam("COLORBANDSCOPEPANEL", "&"+String.format("%06x", color.getRGB()).substring(2).toUpperCase());
        }
        
        public static void setAFSignalPanel(Color color)
        {
            Colors.colorAFSignalPanel = color;
            Server.Config.saveParam("COLORAFSIGNALPANEL", "&"+String.format("%06x", color.getRGB()).substring(2).toUpperCase());
        }
        
        public static void setSpectrogramPanel(Color color)
        {
            Colors.colorSpectrogramPanel = color;
            Server.Config.saveParam("COLORSPECTROGRAMPANEL", "&"+String.format("%06x", color.getRGB()).substring(2).toUpperCase());
        }
        
        public static void setBandscopeDisplay(Color color)
        {
            Colors.colorBandscopeDisplay = color;
            Server.Config.saveParam("COLORBANDSCOPEDISPLAY", "&"+String.format("%06x", color.getRGB()).substring(2).toUpperCase());
        }
        
        public static void setAFSignalDisplay(Color color)
        {
            Colors.colorAFSignalDisplay = color;
            Server.Config.saveParam("COLORAFSIGNALDISPLAY", "&"+String.format("%06x", color.getRGB()).substring(2).toUpperCase());
        }
        
        public static void setSpectrogramDisplay(Color color)
        {
            Colors.colorSpectrogramDisplay = color;
            Server.Config.saveParam("COLORSPECTROGRAMDISPLAY", "&"+String.format("%06x", color.getRGB()).substring(2).toUpperCase());
        }
        
        public static void setMainPanel(String color)
        {
            // The first character is skipped whatever it is, and the rest is read as hex:
            // "&FF8000" gives 16744448, an opaque orange. Text that is not hex throws
            // NumberFormatException before the field or the saved value change.
            Colors.colorMainPanel = new Color(Integer.valueOf(color.substring(1), 16));
            Server.Config.saveParam("COLORMAINPANEL", color);
        }
        
        public static void setSecondaryPanel(String color)
        {
            Colors.colorSecondaryPanel = new Color(Integer.valueOf(color.substring(1), 16));
            Server.Config.saveParam("COLORSECONDARYPANEL", color);
        }
        
        public static void setBandscopePanel(String color)
        {
            Colors.colorBandscopePanel = new Color(Integer.valueOf(color.substring(1), 16));
            Server.Config.saveParam("COLORBANDSCOPEPANEL", color);
        }
        
        public static void setAFSignalPanel(String color)
        {
            Colors.colorAFSignalPanel = new Color(Integer.valueOf(color.substring(1), 16));
            Server.Config.saveParam("COLORAFSIGNALPANEL", color);
        }
        
        public static void setSpectrogramPanel(String color)
        {
            Colors.colorSpectrogramPanel = new Color(Integer.valueOf(color.substring(1), 16));
            Server.Config.saveParam("COLORSPECTROGRAMPANEL", color);
        }
        
        public static void setBandscopeDisplay(String color)
        {
            Colors.colorBandscopeDisplay = new Color(Integer.valueOf(color.substring(1), 16));
            Server.Config.saveParam("COLORBANDSCOPEDISPLAY", color);
        }
        
        public static void setAFSignalDisplay(String color)
        {
            Colors.colorAFSignalDisplay = new Color(Integer.valueOf(color.substring(1), 16));
            Server.Config.saveParam("COLORAFSIGNALDISPLAY", color);
        }
        
        public static void setSpectrogramDisplay(String color)
        {
            Colors.colorSpectrogramDisplay = new Color(Integer.valueOf(color.substring(1), 16));
            Server.Config.saveParam("COLORSPECTROGRAMDISPLAY", color);
        }
    }

    /**
     * Allowed tuning steps with step holding the index of the current one; the list is saved per
     * port as STEPS and the index as STEP. add inserts in ascending position, but setSteps keeps
     * whatever order it is given.
     */
    public static class Step
    {
        private static int step = 0;
        private static LinkedList<Long> steps = new LinkedList<>();
        
        public static void set(int step)
        {
            // Needs an index within the current list; with an empty list every index is rejected.
            if(step >= 0 && step<Step.steps.size())
            {
                Step.step = step;
                Server.Config.saveParam(Server.Port.get()+".STEP", String.valueOf(step));
            }
        }
        
        public static int get()
        {
            return Step.step;
        }
        
        public static void setValue(long v)
        {
            // v is boxed to Long and matched by value; a step not in the list leaves the index
            // unchanged.
            int n = Step.steps.indexOf(v);
            if(n>-1)
            {
                Step.step = n;
                Server.Config.saveParam(Server.Port.get()+".STEP", String.valueOf(Step.step));
            }
        }
        
        public static long getValue()
        {
            // An empty list, or an index of -1 left by setSteps, gives 0, which Scan.start turns
            // into a step of 0.
            if(step >= 0 && step<Step.steps.size())
            {
                return Step.steps.get(Step.step);
            }
            return 0;
        }
        
        /**
         * Replaces the whole list and saves it. If the old index no longer fits, it moves to the
         * last entry: index 4 with a new list of three entries becomes 2. An empty list leaves the
         * index at -1.
         */
        public static void setSteps(long... steps)
        {
            Step.steps.clear();
            for(int i=0;i<steps.length;i++)Step.steps.add(steps[i]);
            Server.Config.saveParam(Server.Port.get()+".STEPS", Utils.arrayLongToString(steps));
            if(Step.step>=Step.steps.size())
            {
                Step.step = Step.steps.size()-1;
                Server.Config.saveParam(Server.Port.get()+".STEP", String.valueOf(Step.step));
            }
        }
        
        public static long[] getSteps()
        {
            int l = Step.steps.size();
            long[] values = new long[l];
            for(int i=0;i<l;i++)values[i]=Step.steps.get(i);
            return values;
        }
        
        public static boolean exists(long v)
        {
            return Step.steps.contains(v);
        }
        
        /**
         * Inserts v before the first larger entry and selects it: adding 2500 to {100,1000,5000}
         * gives {100,1000,2500,5000} with index 2. Duplicates are allowed: adding 1000 again puts
         * it before 5000, so exists can be checked first.
         */
        public static void add(long v)
        {
            boolean inserted = false;
            for(int i=0;i<Step.steps.size();i++)
            {
                if(v<Step.steps.get(i))
                {
                    Step.steps.add(i, v);
                    inserted = true;
                    Step.step = i;
                    break;
                }
            }
            // No entry was larger, so v goes at the end and becomes the current step; this also
            // covers an empty list.
            if(inserted==false )
            {
                Step.steps.addLast(v);
                Step.step = Step.steps.size()-1;
            }
            Server.Config.saveParam(Server.Port.get()+".STEPS", Utils.arrayLongToString(Step.getSteps()));
            Server.Config.saveParam(Server.Port.get()+".STEP", String.valueOf(Step.step));
        }
        
        /**
         * Removes v and selects the entry that took its place, or the new last entry when the last
         * was removed: removing 5000 from {100,1000,5000} selects 1000. Removing the only entry
         * leaves the single step 0. An unknown v changes nothing, yet both values are saved again.
         */
        public static void remove(long v)
        {
            int p = Step.steps.indexOf(v);
            if(p>-1)
            {
                Step.steps.remove(p);
                if(p==Step.steps.size())
                {
                    if(p==0)Step.steps.add(0l);
                    else p--;
                }
                Step.step = p;
            }
            Server.Config.saveParam(Server.Port.get()+".STEPS", Utils.arrayLongToString(Step.getSteps()));
            Server.Config.saveParam(Server.Port.get()+".STEP", String.valueOf(Step.step));
        }
        
        /**
         * Below 1000 the number is printed as whole Hz, such as "500Hz"; larger steps are shown
         * with up to two decimals in kHz or MHz: 12500 gives "12.5kHz" and 1000000 "1MHz".
         */
        public static String getDescription(long step)
        {
            if(step<1000) return String.valueOf(step)+"Hz";
            else if(step<1000000)
            {
                // Default locales that print a comma or a space as the decimal mark are turned
                // back to a dot, so the trimming below and Double.valueOf in getValueFromDesc read
                // the text the same way.
                String s =String.format("%.2f", (step/1000.0)).replace(",",".").replace(" ",".");
                int n = s.length();
                // n is the untrimmed length. "25.00" first loses its last 0, then the ".0" left at
                // its end is cut, leaving "25"; "1.05" keeps both.
                if(s.substring(n-1, n).equals("0"))s=s.substring(0, n-1);
                if(s.endsWith(".0"))s=s.substring(0, n-3);
                return s+"kHz";
            }
            else
            {
                 // Same trimming in MHz: 145500000 gives "145.50", then "145.5MHz".
                 String s =String.format("%.2f", (step/1000000.0)).replace(",",".").replace(" ",".");
                 int n = s.length();
                if(s.substring(n-1, n).equals("0"))s=s.substring(0, n-1);
                if(s.endsWith(".0"))s=s.substring(0, n-3);
                return s+"MHz";
            }
        }
        
        /**
         * MHz and kHz are tested before Hz because both texts end in "Hz". "25kHz" gives 25000 and
         * "12.5kHz" 12500; Hz must be whole, and a number that does not parse throws
         * NumberFormatException. Text with no unit returns -1.
         */
        public static long getValueFromDesc(String value)
        {
            if(value.indexOf("MHz")>-1){value = value.replace("MHz", "");return Math.round(1000000*Double.valueOf(value));}
            if(value.indexOf("kHz")>-1){value = value.replace("kHz", "");return Math.round(1000*Double.valueOf(value));}
            if(value.indexOf("Hz")>-1){value = value.replace("Hz", "");return Long.valueOf(value);}
            return -1;
        }
    }

    /**
     * The tuned frequency, kept within minfrequency..maxfrequency, plus the knob angle, the
     * per-level block lists, and a chain of listeners told of each accepted retune.
     */
    public static class Frequency
    {
        private static long frequency = 0;
        private static int angle = 0;
        /**
         * Inclusive limits of 10000 and 1299999999; set rejects anything outside them, and only
         * the upper one can be changed here.
         */
        private static long maxfrequency = 1299999999;
        private static long minfrequency = 10000;
        private static String[] blockfreqmode = new String[10];
        private static String[] blockfreqlist = new String[10];
        
        private static ActionListener actionlistener = null;
        
        public static void set(long frequency)
        {
            // An out-of-range value is dropped silently: nothing is saved, sent or announced.
            if(frequency > Frequency.maxfrequency || frequency < minfrequency)return;
            Frequency.frequency = frequency;
            Server.Config.saveParam(Server.Port.get()+".FREQUENCY", String.valueOf(frequency));
            // The order is: save, tune the receiver, update the bandscope, clear the old bandscope
            // data, then notify listeners. Listeners get a null event, so they have to read
            // Frequency.get() for the new value.
            Receiver.setFrequency();
            Receiver.setBandscope();
            Bandscope.clearData();
            if(actionlistener!=null)actionlistener.actionPerformed(null);
        }
        
        public static long get()
        {
            return Frequency.frequency;
        }
        
        public static void setAngle(int angle)
        {
            // Keeps the sign and reduces the size modulo 360: 370 gives 10, -370 gives -10, and
            // 360 gives 0.
            Frequency.angle = (int)(Math.signum(angle)*(Math.abs(angle)%360));
            Server.Config.saveParam(Server.Port.get()+".FREQKNOBANGLE", String.valueOf(Frequency.angle));
        }
        
        public static int getAngle()
        {
            return Frequency.angle ;
        }
        
        public static void setMaxFrequency(long maxfreq)
        {
            Frequency.maxfrequency = maxfreq;
            // Pulls the field down to the new limit directly, without saving it, calling Receiver
            // or notifying listeners.
            if(Frequency.frequency>Frequency.maxfrequency)Frequency.frequency = Frequency.maxfrequency;
        }
        
        public static long getMaxFrequency()
        {
            return Frequency.maxfrequency;
        }
        
        public static void addListener(ActionListener l)
        {
             // AWTEventMulticaster.add returns l alone when no listener was registered, otherwise
             // a node that calls both, so the single field fires every added listener.
             Frequency.actionlistener = AWTEventMulticaster.add(Frequency.actionlistener, l);
        }
        
        /**
         * level indexes a ten-entry array, so it must be 0..9 or ArrayIndexOutOfBoundsException is
         * thrown; the text is stored as given and not saved here.
         */
        public static void setBlockFreqMode(int level,String mode)
        {
            Frequency.blockfreqmode[level] = mode;
        }
        
        public static String getBlockFreqMode(int level)
        {
            // A list never set is turned into "" here, so callers never receive null.
            if(Frequency.blockfreqmode[level]==null)Frequency.blockfreqmode[level]="";
            return Frequency.blockfreqmode[level];
        }
        
        public static void setBlockFreqList(int level,String range)
        {
            Frequency.blockfreqlist[level] = range;
        }
        
        public static String getBlockFreqList(int level)
        {
            if(Frequency.blockfreqlist[level]==null)Frequency.blockfreqlist[level]="";
            return Frequency.blockfreqlist[level];
        }
        
        // in "ALLOW" mode only the listed "from:to" ranges are free, otherwise the listed ranges are blocked
        public static boolean isBlocked(long freq)
        {
            // In LOCAL mode, or when the port is neither open nor listening, no frequency is
            // blocked.
            if(Server.Servlet.getAppType().equals("LOCAL"))return false;
            if(!Server.Port.isOpen() && !Server.Port.isListening())return false;
            // The user level picks one of the ten block lists, so it must be in 0..9.
            int level = Server.Config.getUserLevel();
            // The list is "from:to" ranges joined by "|", such as
            // "144000000:146000000|430000000:440000000". Entries without a colon, including the
            // single "" from an empty list, are skipped; both ends count as inside, and a bound
            // that is not a number throws NumberFormatException.
            String[] rangelist = Frequency.getBlockFreqList(level).split("\\|");
            // ALLOW starts out blocked and a matching range frees the frequency; any other mode
            // starts out free and a matching range blocks it. The first matching range decides.
            boolean blk = Frequency.getBlockFreqMode(level).equals("ALLOW");
            for(String r : rangelist)
            {
                int n = r.indexOf(":");
                if(n>-1)
                {
                    long from = Long.valueOf(r.substring(0, n));
                    long to = Long.valueOf(r.substring(n+1));
                    if(freq>=from && freq <=to)
                    {
                        blk = !blk;
                        break;
                    }
                }
            }
            return blk;
        }
    }
    
    /**
     * 100 banks of 100 slots each, every slot holding name, frequency, filter, band, step and an
     * attenuator flag. Bank names are saved as BANKnn and slots as MEMmmBANKbb under keys shared
     * by all ports, while the current bank and slot are saved per port. A slot whose frequency is
     * 0 counts as empty in Scan.nextStep.
     */
    public static class Memories
    {
        public static final int MAX_BANK = 100;
        public static final int MAX_MEM = 100;
        
        private static BankItems bankitems = new BankItems();
        private static int bank = 0;
        private static int mem = 0;
        
        public static void setCurrentBank(int bank)
        {
            // Banks outside 0..99 are ignored, so the current bank never leaves that range;
            // setCurrentMem does the same for slots.
            if(bank < 0 || bank >=Memories.MAX_BANK )return;
            Memories.bank = bank;
            Server.Config.saveParam(Server.Port.get()+".CURRENTBANK", String.valueOf(bank));
        }
        
        public static int getCurrentBank()
        {
            return Memories.bank;
        }
        
        public static void setCurrentMem(int mem)
        {
            if(mem<0|| mem >=Memories.MAX_MEM)return;
            Memories.mem = mem;
            Server.Config.saveParam(Server.Port.get()+".CURRENTMEM", String.valueOf(mem));
        }
        
        public static int getCurrentMem()
        {
            return Memories.mem;
        }
        
        public static void setBankValue(int bank,String value)
        {
            if(bank < 0 || bank >=Memories.MAX_BANK )return;
            Memories.bankitems.bankitem[bank].name = value;
            Server.Config.saveParam("BANK"+String.format("%02d", bank), value);
        }
        
        public static String getBankValue(int bank)
        {
            if(bank < 0 || bank >=Memories.MAX_BANK )return "";
            return Memories.bankitems.bankitem[bank].name;
        }
        
        public static void setMemValues(int bank,int mem,String value)
        {
            if(bank >= 0 && bank <Memories.MAX_BANK && mem >=0 && mem < Memories.MAX_MEM)
            {
                // Expects "name|freq|filter|band|step|att", such as
                // "Repeater|145500000|1|5|12500|false". split drops trailing empty fields and any
                // missing field gets its default; a number that does not parse throws
                // NumberFormatException with earlier fields already assigned and nothing saved.
                String[] values = value.split("\\|");
                //0 memName
                //1 memFreq
                //2 memFilter
                //3 memBand
                //4 memStep
                //5 memAtt
                
                if(values.length>0)Memories.bankitems.bankitem[bank].memName[mem] = values[0];
                else Memories.bankitems.bankitem[bank].memName[mem] = "";
                
                if(values.length>1)Memories.bankitems.bankitem[bank].memFreq[mem] = Long.valueOf(values[1]);
                else Memories.bankitems.bankitem[bank].memFreq[mem] = 0;
                
                if(values.length>2)Memories.bankitems.bankitem[bank].memFilter[mem] = Integer.valueOf(values[2]);
                else Memories.bankitems.bankitem[bank].memFilter[mem] = 0;
                
                if(values.length>3)Memories.bankitems.bankitem[bank].memBand[mem] = Integer.valueOf(values[3]);
                else Memories.bankitems.bankitem[bank].memBand[mem] = 0;
                
                if(values.length>4)Memories.bankitems.bankitem[bank].memStep[mem] = Long.valueOf(values[4]);
                else Memories.bankitems.bankitem[bank].memStep[mem] = 0;
                
                if(values.length>5)Memories.bankitems.bankitem[bank].memATT[mem] = Boolean.valueOf(values[5]);
                else Memories.bankitems.bankitem[bank].memATT[mem] = false;
                
                // A value with an empty name, such as the one clearMemValues passes, is saved as
                // empty text, while the fields above still hold the parsed numbers.
                if(value.startsWith("|"))value="";
                
                // Slot first, then bank, both two digits: slot 7 of bank 12 is saved under
                // MEM07BANK12.
                Server.Config.saveParam("MEM"+String.format("%02d", mem)+"BANK"+String.format("%02d", bank), value);
            }
        }
        
        /**
         * Builds the same six-field text that setMemValues reads; out-of-range arguments give "".
         */
        public static String getMemValues(int bank,int mem)
        {
            String r = "";
            if(bank >= 0 && bank <Memories.MAX_BANK && mem >=0 && mem < Memories.MAX_MEM)
            {
                r = Memories.bankitems.bankitem[bank].memName[mem]+"|";
                r+= String.valueOf(Memories.bankitems.bankitem[bank].memFreq[mem])+"|";
                r+= String.valueOf(Memories.bankitems.bankitem[bank].memFilter[mem])+"|";
                r+= String.valueOf(Memories.bankitems.bankitem[bank].memBand[mem])+"|";
                r+= String.valueOf(Memories.bankitems.bankitem[bank].memStep[mem])+"|";
                r+= String.valueOf(Memories.bankitems.bankitem[bank].memATT[mem]);
            }
            return r;
        }
        
        /**
         * Resets every field of the slot to its default, frequency 0, which Scan.nextStep treats
         * as empty, and saves empty text for it.
         */
        public static void clearMemValues(int bank,int mem)
        {
            Memories.setMemValues(bank, mem, "|0|0|0|0|false");
        }
        
        public static String getMemName(int bank,int mem)
        {
            if(bank >= 0 && bank <Memories.MAX_BANK && mem >=0 && mem < Memories.MAX_MEM)
            {
                return Memories.bankitems.bankitem[bank].memName[mem];
            }
            return "";
        }
        
        /**
         * Out-of-range arguments give 0, the same value an empty slot has.
         */
        public static long getMemFreq(int bank,int mem)
        {
            if(bank >= 0 && bank <Memories.MAX_BANK && mem >=0 && mem < Memories.MAX_MEM)
            {
                return Memories.bankitems.bankitem[bank].memFreq[mem];
            }
            return 0;
        }
        
        public static int getMemFilter(int bank,int mem)
        {
            if(bank >= 0 && bank <Memories.MAX_BANK && mem >=0 && mem < Memories.MAX_MEM)
            {
                return Memories.bankitems.bankitem[bank].memFilter[mem];
            }
            return 0;
        }
        
        public static int getMemBand(int bank,int mem)
        {
            if(bank >= 0 && bank <Memories.MAX_BANK && mem >=0 && mem < Memories.MAX_MEM)
            {
                return Memories.bankitems.bankitem[bank].memBand[mem];
            }
            return 0;
        }
        
        public static long getMemStep(int bank,int mem)
        {
            if(bank >= 0 && bank <Memories.MAX_BANK && mem >=0 && mem < Memories.MAX_MEM)
            {
                return Memories.bankitems.bankitem[bank].memStep[mem];
            }
            return 0;
        }
        
         public static boolean getMemATT(int bank,int mem)
        {
            if(bank >= 0 && bank <Memories.MAX_BANK && mem >=0 && mem < Memories.MAX_MEM)
            {
                return Memories.bankitems.bankitem[bank].memATT[mem];
            }
            return false;
        }
        
        /**
         * Built once with every bank present, so lookups within range never meet null.
         */
        private static class BankItems
        {
            BankItem[] bankitem = new BankItem[Memories.MAX_BANK];
            
            public BankItems()
            {
                for(int i=0;i<Memories.MAX_BANK;i++)
                {
                    bankitem[i] = new BankItem();
                }
            }
            
            private class BankItem
            {
                String name = "";
                String[] memName = new String[Memories.MAX_MEM];
                long[] memFreq = new long[Memories.MAX_MEM];
                int[] memBand = new int[Memories.MAX_MEM];
                int[] memFilter = new int[Memories.MAX_MEM];
                long[] memStep = new long[Memories.MAX_MEM];
                boolean[] memATT = new boolean[Memories.MAX_MEM];
                
                private BankItem()
                {
                    // Java already zeroes the numeric and boolean arrays; replacing each null name
                    // with "" is what keeps getMemName and getMemValues from meeting null.
                    for(int i=0;i<Memories.MAX_MEM;i++)
                    {
                        memName[i] = "";
                        memFreq[i] = 0;
                        memBand[i] = 0;
                        memFilter[i] = 0;
                        memStep[i] = 0;
                        memATT[i] = false;
                    }
                }
            }
        }
    }

}
