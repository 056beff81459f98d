package obvalin;

import java.awt.Font;
import java.io.IOException;
import java.io.PipedOutputStream;

public abstract class Utils
{
	/**
	 * Stream traces only when the client level equals 1.
	 */
	private static int clientdebug = 0;			// Niveau de debug du client
	private static int serverdebug = 0;			// Niveau de debug du serveur
	private static PipedOutputStream debugpipe = null;
	private static boolean timer = true;
	private static Font pcrfont;
	
        /**
         * Convertit une chaîne dont les éléments sont séparés par des barres verticales en tableau
         * d'entiers longs.
         * 
         * @param s la chaîne à convertir.
         * @return le tableau d'entiers longs.
         */
	public static long[] stringToArrayLong(String s)
	{
            // Trailing empty fields are dropped, so "1|2|" gives {1, 2}. An empty string gives one
            // empty field, and Long.valueOf throws NumberFormatException.
            String[] a = s.split("\\|");
            int l = a.length;
            long[] aLong = new long[l];
            for (int i = 0; i < l; i++)
            {
                aLong[i] = Long.valueOf(a[i]);
            }
            return aLong;
	}
	
	/**
	 * Convertit une chaîne dont les éléments sont séparés par des barres verticales en tableau
	 * d'entiers.
	 * 
	 * @param s La chaîne à convertir.
	 * @return Le tableau d'entiers.
	 */
	public static int[] stringToArrayInteger(String s)
	{
            // The same parsing accepts the trailing "|" written by arrayIntegerToString.
            String[] a = s.split("\\|");
            int l = a.length;
            int[] aInteger = new int[l];
            for (int i = 0; i < l; i++)
            {
                aInteger[i] = Integer.valueOf(a[i]);
            }
            return aInteger;
	}
	
	/**
	 * Convertit un tableau d'entiers longs en chaîne dont les éléments sont
	 * séparés par des barres verticales.
	 * 
	 * @param o Le tableau d'entiers longs à convertir.
	 * @return La chaîne convertie.
	 */
	public static String arrayLongToString(long[] o)
	{
            String s = "";
            for (int i = 0; i < o.length; i++)
            {
                s += String.valueOf(o[i]) + "|";
            }
            // The last separator is removed, e.g. {1, 2} gives "1|2"; an empty array gives "".
            if (!s.isEmpty())
            {
                s = s.substring(0, s.length()-1);
            }
            return s;
	}
		
	/**
	 * Convertit un tableau d'entiers en chaîne dont les éléments sont
	 * suivis chacun d'une barre verticale.
	 * 
	 * @param o Le tableau d'entiers à convertir.
	 * @return La chaîne convertie.
	 */
	public static String arrayIntegerToString(int[] o)
	{
            // Every element keeps its separator, e.g. {1, 2} gives "1|2|"; an empty array gives
            // "".
            String s = "";
            for (int i = 0; i < o.length; i++)
            {
                s += String.valueOf(o[i])+"|";
            }
            return s;
	}
	
        /**
         * Retourne le niveau de trace d'exécution du client.
         * 
         * @return Le niveau de trace d'exécution du client.
         */
        public static Integer getClientDebugLevel()
	{
            return clientdebug;
	}
	
	/**
	 * Fixe le niveau de trace d'exécution du client.
	 * 
	 * @param d Le niveau de trace d'exécution du client.
	 */
	public static void setClientDebugLevel(int d)
	{
            clientdebug = d;
	}

	/**
	 * Retourne le niveau de trace d'exécution du serveur.
	 * 
	 * @return Le niveau de trace d'exécution du serveur.
	 */
	public static Integer getServerDebugLevel()
	{
            return serverdebug;
	}
	
	/**
         * Fixe le niveau de trace d'exécution du serveur.
         * 
         * @param d Le niveau de trace d'exécution du serveur.
         */
        public static void setServerDebugLevel(int d)
	{
            // The local level changes only when the server reply starts with "OK". After an
            // exception rr stays empty, so the old level is kept.
            String rr = "";
            try
            {
                rr = Server.Servlet.getCommStream().send("DEBUG" + d);
            }
            catch (Throwable ex)
            {
                debug("Client: *** ERROR in Utils.setServerDebugLevel(): " + ex.getMessage());
            }
            if (rr.startsWith("OK"))
            {
                Utils.serverdebug = d;
            }
        }

	/**
	 * Renvoie la pipe d'accès à la console logicielle de debug.
	 * 
	 * @return La pipe donnant accès à la console logicielle.
	 */
	public static PipedOutputStream getDebugPipe()
	{
            return debugpipe;
	}
	
	/**
	 * Fixe la pipe donnant accès à la console logicielle.
	 * 
	 * @param pipe La pipe donnant accès à la console logicielle.
	 */
	public static void setDebugPipe (PipedOutputStream pipe)
	{
            debugpipe = pipe;
	}
	
	/**
	 * Ecrit dans la console logicielle.
	 * 
	 * @param s La chaîne à écrire dans la console.
	 */
	public static synchronized void debug(Object s)
	{
            // Without a pipe, messages are dropped. Messages containing LATITUDE or LONGITUDE are
            // never written, and write errors are ignored. The method is synchronized so that
            // concurrent messages do not interleave in the pipe.
            if (debugpipe != null)
            {
                try
                {
                    String ss = String.valueOf(s) + '\n';
                    if (!ss.contains("LATITUDE") && !ss.contains("LONGITUDE"))
                    {
                        // getBytes uses the platform default charset.
                        debugpipe.write(ss.getBytes());
                    }
                }
                catch (IOException ex)
                {
                }
            }
	}
	
	/**
	 * Renvoie la valeur du chrono de mesure du temps de cycle de la connexion.
	 * 
	 * @return Vrai si le chrono est activé, faux sinon.
	 */
	public static Boolean isTimerOn()
	{
            return timer;
	}
	
	/**
	 * Fixe la valeur du chrono de mesure du temps de cycle de la connexion.
	 * 
	 * @param b Vrai si le chrono est activé, faux sinon.
	 */
	public static void setTimer (boolean b)
	{
            timer = b;
	}
	
	public static void setFont (Font f)
	{
            pcrfont = f;
	}
	
	public static Font getFont ()
	{
            return pcrfont;
	}
        
        // Insère un point tous les trois chiffres en partant de la droite
        public static String decimalFormat(Object num)
        {
            // Digits are copied from right to left, e.g. 1234567 gives "1.234.567" and -123456
            // "-123.456": a sign gets no point before it.
            String s = String.valueOf(num);
            String r = "";
            int l = s.length();
            for (int i = 0; i < l; i++)
            {
                if ((i % 3) == 0 && i > 0 && Character.isDigit(s.charAt(l - i - 1)))
                {
                    r = "." + r;
                }
                r = s.substring(l - i - 1, l - i) + r;
            }
            return r;
        }
}
