/*
 * Keeps, for each receiver control, the last command string sent to the receiver, so that a setter
 * only sends when the command it builds from the current Client state differs from the cached one.
 * Every setter except the plain aliases returns at once when Server.Port is closed, and sends
 * through Server.Data. clearStatus empties every cache, so each setter sends again on its next
 * call. Changing frequency forces VSC to be resent, and sending VSC forces squelch to be resent
 * first. Bandscope and scan commands are not cached and go out on every call.
 */
package obvalin;

/**
 * 
 * @brief Cette classe prend en charge la gestion déléments appartenant
 *        au récepteur. Les commandes envoyées au PCR ne partent que
 *        si l'état d'un élément a été modifié. Si le PCR n'est pas
 *        connecté, pas de commandes.
 * 
 */
public abstract class Receiver
{
    /**
     * Each last* field holds the exact command most recently sent for one control; an empty string
     * means nothing is cached, and since no built command is empty the next comparison always
     * fails and sends.
     */
    private static String lastAFGain   = "";
    private static String lastAGC      = "";
    private static String lastATT      = "";
    private static String lastDSP      = "";
    private static String lastFrequency= "";
    private static String lastIFShift  = "";
    private static String lastNB       = "";
    private static String lastSquelch  = "";
    private static String lastVSC      = "";
    
    public static void clearStatus()
    {
        lastAFGain    = "";
        lastAGC       = "";
        lastATT       = "";
        lastDSP       = "";
        lastFrequency = "";
        lastIFShift   = "";
        lastNB        = "";
        lastSquelch   = "";
        lastVSC       = "";
    }
    
    public static void setFrequency()
    {
        // With the port closed the cache is left as it was, so the first call after the port opens
        // still compares against the last command actually sent.
        if (!Server.Port.isOpen())
        {
            return;
        }
        String command = formFrequencyCommand();
        // Frequency, band and filter share one command, so a change to any of them gives a new
        // string and resends all three.
        if (!command.equals(lastFrequency))
        {
            Server.Data.sendCommand(command);
            lastFrequency = command;
            
            // Force recalcul de l'état du Squelch
            
            lastVSC = "";
            setVSC();
        }
    }
    
    /**
     * Filter and band are carried in the frequency command, so these only rebuild and compare it.
     */
    public static void setFilter()
    {
        setFrequency();
    }
    
    public static void setBand()
    {
        setFrequency();
    }
    
    public static void setIFShift()
    {
        if (!Server.Port.isOpen())
        {
            return;
        }
        // The level becomes two uppercase hex digits, e.g. 10 gives "J430A" and 128 gives "J4380".
        String command = "J43" + String.format("%02x", Client.IFShift.get()).toUpperCase();
        if (!command.equals(lastIFShift))
        {
            Server.Data.sendCommand(command);
            lastIFShift = command;
        }
    }
    
    public static void setAFGain()
    {
        if (!Server.Port.isOpen())
        {
            return;
        }
        String command;
        // Either mute flag forces a level of zero and ignores the stored gain; because the cache
        // compares whole strings, leaving mute resends the stored gain.
        if (Client.AFGain.isMuteOn() || Client.AFGain.isLocalMuteOn())
        {
            command = "J4000";
        }
        else
        {
            command = "J40" + String.format("%02x", Client.AFGain.get()).toUpperCase();
        }
        if (!command.equals(lastAFGain))
        {
            Server.Data.sendCommand(command);
            lastAFGain = command;
        }
    }
    
    public static void setSquelch()
    {
        if (!Server.Port.isOpen())
        {
            return;
        }
        String command;
        // Monitor forces a squelch level of zero whatever the stored setting.
        if (Client.Squelch.isMonitorOn())
        {
            command = "J4100";
        }
        else
        {
            command = "J41" + String.format("%02x", Client.Squelch.get()).toUpperCase();
        }
        if (!command.equals(lastSquelch))
        {
            Server.Data.sendCommand(command);
            lastSquelch = command;
        }
    }
    
    /**
     * Mute and monitor are folded into the AF gain and squelch commands, so these only rebuild
     * those.
     */
    public static void setMute()
    {
        setAFGain();
    }
    
    public static void setMonitor()
    {
        setSquelch();
    }
    
    public static void setVSC()
    {
        if (!Server.Port.isOpen())
        {
            return;
        }
        String command = (Client.VSC.isOn()) ? "J5001" : "J5000";
        if (!command.equals(lastVSC))
        {
            // Squelch is cleared from the cache and sent before the VSC command, so each VSC
            // change is preceded by a fresh squelch command.
            lastSquelch = "";   // Force recalcul de l'état du Squelch
            setSquelch();   
            Server.Data.sendCommand(command);
            lastVSC = command;
        }
    }
    
    public static void setNB()
    {
        if (!Server.Port.isOpen())
        {
            return;
        }
        // NB, ATT and AGC each map their on/off state to a command ending in 01 or 00.
        String command = (Client.NB.isOn()) ? "J4601" : "J4600";
        if (!command.equals(lastNB))
        {
            Server.Data.sendCommand(command);
            lastNB = command;
        }
    }
    
    public static void setATT()
    {
        if (!Server.Port.isOpen())
        {
            return;
        }
        String command = (Client.ATT.isOn()) ? "J4701" : "J4700";
        if (!command.equals(lastATT))
        {
            Server.Data.sendCommand(command);
            lastATT = command;
        }
    }
    
    public static void setAGC()
    {
        if (!Server.Port.isOpen())
        {
            return;
        }
        String command = (Client.AGC.isOn()) ? "J4501" : "J4500";
        if (!command.equals(lastAGC))
        {
            Server.Data.sendCommand(command);
            lastAGC = command;
        }
    }
    
    public static void setDSP()
    {
        if (!Server.Port.isOpen())
        {
            return;
        }
        String command = formDSPCommand();
        if (!command.equals(lastDSP))
        {
            Server.Data.sendCommand(command);
            lastDSP = command;
        }
    }
    
    /**
     * ANF and NR are both part of the combined DSP command, so either change rebuilds it.
     */
    public static void setANF()
    {
        setDSP();
    }
    
    public static void setNR()
    {
        setDSP();
    }
    
    public static void setBandscope()
    {
        if (!Server.Port.isOpen())
        {
            return;
        }
        String command = formBandscopeCommand();
        
        // Pas de contrôle d'état : la commande est envoyée à chaque appel
        
        Server.Data.sendCommand(command);
    }
    
    public static void setScan()
    {
        if (!Server.Port.isOpen())
        {
            return;
        }
        String command = "";
        // A scan that is running but paused takes the same branch as a stopped one.
        if (Client.Scan.isScanning() && Client.Scan.isPaused() == false)
        {
            if (Client.Scan.getType().equals("LEVEL"))
            {
                command = "H8A0";
            }
            else if (Client.Scan.getType().equals("EDGE"))
            {
                command = "H820";
            }
        }
        else
        {
            if (Client.Scan.getType().equals("LEVEL"))
            {
                command = "H880";
            }
            else if (Client.Scan.getType().equals("EDGE"))
            {
                command = "H800";
            }
        }
        Server.Data.sendCommand(command);
    }
    
    /**
     *  Formate une commande de changement de fréquence, avec bande et filtre.
     * 
     * @return  Une commande de changement de fréquence formatée.
    */
    private static String formFrequencyCommand()
    {
        // Example: frequency 145500000, band 2 and filter 3 give "K0" + "0145500000" + "02" + "03"
        // + "00", i.e. "K00145500000020300".
        String s = "K0";
        s += String.format("%010d", Client.Frequency.get());    // 10 chiffres de fréquence
        s += String.format("%02d", Client.Band.get());          // bande
        s += String.format("%02d", Client.Filter.get());        // filtre
        s += "00";
        return s;
    }
    
    /**
     * Formate une commande de traitement du signal numérique.
     */
    private static String formDSPCommand()
    {
        // All three DSP settings are sent in one string, e.g. DSP on, NR 5 and ANF off give
        // "J8001J8101J8205J8300".
        String s = "J8001";
        if (Client.DSP.isOn())
        {
            s += "J8101";   // Mode DSP
        }
        else
        {
            s += "J8100";   // Mode analogique
        }
        s += "J82" + String.format("%02x", Client.DSP.getNR()).toUpperCase(); // Réducteur de bruit
        if (Client.DSP.isANFOn())
        {
            s += "J8301";   // ANF ON
        }
        else
        {
            s += "J8300";   // ANF OFF
        }
        return s;
    }
    
    /**
     * Formate une commande de paramétrage de bandscope.
     */
    private static String formBandscopeCommand()
    {
        // The same empty command is returned when the bandscope is off and when a span value has
        // no entry in the table used.
        if (!Client.Bandscope.isOn())
        {
            // Commande à vide
            return "ME0000100000000000000";
        }
        
        // The second check is needed because any name containing "PCR1000" also contains "PCR100";
        // only names matching the shorter one alone use the first table.
        if (Client.LocalData.getReceiver().contains("PCR100") && !Client.LocalData.getReceiver().contains("PCR1000"))
        {
            switch (Client.Bandscope.getSpanValue())
            {
                case 200:
                    return "ME00001C80F0100001000";
                case 1000:
                    return "ME00001C00F0100005000";
                case 2000:
                    return "ME00001C40F0100010000";
                case 4000:
                    return "ME00001C60F0100020000";
                default:
                    // Commande à vide
                    return "ME0000100000000000000";
            }
        }
        else
        {
            switch (Client.Bandscope.getSpanValue())
            {
                case 50:
                    return "ME00001FA020100000200";
                case 100:
                    return "ME00001FA020100000400";
                case 200:
                    return "ME00001FA020100000800";
                case 400:
                    return "ME00001FA020100001600";
                case 1000:
                    return "ME00001FA020100004000";
                case 2000:
                    return "ME00001FA020300008000";
                case 4000:
                    return "ME00001FA020300016000";
                case 10000:
                    return "ME00001FA020300040000";
                default:
                    // Commande à vide
                    return "ME0000100000000000000";
            }
        }
    }
}
