/*
 * Carries one text request to the "PCRServer" servlet over a new URL connection and reads back one
 * reply line. request posts the bytes with the connection ID in a From header and stores the reply
 * stream in the in field; response reads from that field and closeResponse closes it, so the three
 * must be called in that order, as send does. Server lines starting with DEBUG are logged and
 * skipped. The constructor and close do nothing.
 */
package obvalin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class Stream
{
    BufferedInputStream in;
    
    public Stream() throws UnknownHostException, IOException
    {
    }
    
    public void close() throws IOException
    {
    }
    
    public String send(String s) throws MalformedURLException, IOException
    {
        request(s);
        String r = response();
        closeResponse();
        return r;
    }
    
    public void request(String s) throws UnsupportedEncodingException, IOException
    {
        if (Utils.getClientDebugLevel() == 1)
        {
            Utils.debug("Client: --> " + s);
        }
        
        // A fresh connection is opened for every request, at the servlet root URL plus
        // "PCRServer".
        URL url = new URL(Server.Servlet.getURLRoot() + "PCRServer");
        
        URLConnection conn = url.openConnection();
        
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type","application/" + "application/octet-stream");
        conn.setRequestProperty("From", Server.Servlet.getConnectionID());
        
        // The request body is the string encoded in ISO-8859-15, closed before the reply stream is
        // opened; the reply stream is kept in the in field for response.
        BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream());
        out.write(s.getBytes("ISO-8859-15"));
        out.flush();
        out.close();
        
        in = new BufferedInputStream(conn.getInputStream());
    }
        
    public BufferedInputStream getInputStream()
    {
        return in;
    }
    
    /**
     * Reads reply lines until one does not start with DEBUG, and returns that line without its
     * newline.
     */
    public String response() throws IOException
    {
        String s = "";
        boolean ok = false;
        // Les lignes préfixées par DEBUG sont des traces du serveur
        while (!ok)
        {
            int i;
            byte[] b = new byte[1024];
            for (i = 0; i < 1024; i++)
            {
                int c = in.read();
                // A line ends at a newline, at end of stream or after 1024 bytes; a longer line is
                // returned in parts, and a stream already at its end yields "", which ends the
                // loop.
                if (c == -1 || c == '\n')
                {
                    break;
                }
                b[i] = (byte)c;
            }
            s = new String(b, 0, i, "ISO-8859-15");
            if (s.startsWith("DEBUG"))
            {
                // The five-letter prefix is cut off before logging, and the loop goes on to read
                // the next line.
                Utils.debug("Server: " + s.substring(5));
            }
            else
            {
                ok = true;
            }
        }
        if (Utils.getClientDebugLevel() == 1)
        {
            Utils.debug("Client: <-- " + s);
        }
        return s;
    }
    
    public void closeResponse() throws IOException
    {
        in.close();
    }
}
