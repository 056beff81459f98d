/*
 * A short program that uses the obvalin library: run it against a PCRServer servlet, or against
 * the stand-in stubs/PCRServer.java, whose URL root is the argument (see the README).
 */
import obvalin.Client;
import obvalin.Server;
import obvalin.Stream;

public class Example {
    public static void main(String[] args) throws Exception {
        // The first argument is the server's URL root, and every call below goes through it.
        Server.Servlet.setURLRoot(args[0]);
        // A new connection ID is fetched and set before any other request, so the user, port and
        // audio calls that follow belong to one session.
        Server.Servlet.setConnectionID(Server.Servlet.getNewConnectionID());
        Server.Servlet.setAppType("LOCAL");
        Server.Servlet.setCommStream(new Stream());
        Server.Servlet.setDataStream(new Stream());
        Server.Servlet.setAudioStream(new Stream());

        // Appending the connection ID gives each run a new user name, so userCreate does not run
        // into an existing account.
        String user="example"+Server.Servlet.getConnectionID();
        System.out.println("create user: "+Server.Config.userCreate(user, "secret"));
        System.out.println("log in: "+Server.Config.userLogin(user, "secret"));
        System.out.println("settings: "+Server.Config.loadConfig());

        String ports=Server.Port.getList();
        System.out.println("ports: "+ports);
        // split takes a regular expression, so the pipe is escaped, and the first port in the list
        // is used.
        Server.Port.set(ports.split("\\|")[0]);
        Server.Data.addListener(e -> System.out.println("receiver: "+e.getActionCommand()));
        System.out.println("open port "+Server.Port.get()+": "+Server.Port.open());

        Client.Frequency.set(145500000);
        Client.Band.set(Client.Band.getValueFromDesc("FM"));
        Client.Filter.set(Client.Filter.getValueFromDesc("15k"));
        Client.AGC.setOn(true);
        Thread.sleep(500);

        Server.Audio.setSampleRate(8000);
        Server.Audio.setBits(16);
        Server.Audio.setCompression(true);
        Server.Audio.setCompressionBits(4);
        Client.AFGain.set(128);
        // The counter is a one-element array so the lambda can increment it while the variable
        // itself stays effectively final.
        int[] frames={0};
        Server.Audio.addListener(e -> frames[0]++);
        System.out.println("open audio: "+Server.Audio.open());
        Thread.sleep(2000);
        double[] spectrum=Server.Audio.getAudioFreq1();
        int strongest=0;
        // Finds the index of the largest bin; on ties the lowest index wins.
        for (int i=1;i<spectrum.length;i++) if (spectrum[i]>spectrum[strongest]) strongest=i;
        System.out.println(frames[0]+" audio frames; strongest bin "+strongest+", "
                +strongest*Server.Audio.getSampleRate()/(2*spectrum.length)+" Hz");
        System.out.println("close audio: "+Server.Audio.close());
        System.out.println("close port: "+Server.Port.close());
        System.out.println("log out: "+Server.Config.userLogout());
    }
}
