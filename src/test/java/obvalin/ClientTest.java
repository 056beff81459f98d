/*
 * Unit tests of the static Client settings, run with no server. All of this state is static and
 * shared with every other test in the JVM. Each test therefore sets what it needs, and tearDown
 * puts back the app type, listening flag, user level and level-0 block lists. The tests trace how
 * each setter treats valid, repeated and out-of-range input. blockAtLevel0 creates the only
 * conditions under which frequency blocking applies, and scanRange, which ServerTest also uses,
 * fixes the step to 25 kHz.
 */
package obvalin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Client rules that need no server: with the port closed, Receiver sends nothing.
 */
public class ClientTest {

    @AfterEach
    void tearDown() {
        // These resets keep a block list or listening flag set by one test from silently blocking
        // frequencies in the next, including tests in ServerTest.
        Server.Servlet.setAppType("LOCAL");
        Server.Port.setListening(false);
        Server.Config.setUserLevel(0);
        Client.Frequency.setBlockFreqMode(0, "");
        Client.Frequency.setBlockFreqList(0, "");
    }

    /** Blocking applies to a client that is not LOCAL and listens to a port. */
    static void blockAtLevel0(String mode, String list) {
        Server.Servlet.setAppType("JNLP");
        Server.Port.setListening(true);
        // Level 0 is the level tearDown restores, so these lists apply to any test that leaves the
        // user level alone.
        Client.Frequency.setBlockFreqMode(0, mode);
        Client.Frequency.setBlockFreqList(0, list);
    }

    static void scanRange(String mode, long from, long to) {
        // The step list shrinks to the single value 25000, with index 0 selected, so every scan
        // step moves 25 kHz whatever earlier tests left in the list.
        Client.Step.setSteps(25000);
        Client.Step.set(0);
        Client.Scan.setMode(mode);
        Client.Scan.setFromFreq(from);
        Client.Scan.setToFreq(to);
    }

    @Test
    void frequencyStaysWithinBoundsAndTellsListeners() {
        // The counter is a one-element array because a lambda may only capture effectively final
        // variables.
        int[] calls={0};
        Client.Frequency.addListener(e -> calls[0]++);
        // The bandscope data is set beforehand to show that a frequency change clears it: bin 1
        // reads 0 after the change.
        Client.Bandscope.setData(0, new double[]{1, 2});
        Client.Frequency.set(145500000);
        assertEquals(145500000, Client.Frequency.get());
        assertEquals(1, calls[0]);
        assertEquals(0, Client.Bandscope.getData()[1]);
        // Both values fall outside the allowed range and are ignored, so the frequency stays at
        // 145500000 and the listener is not called again.
        Client.Frequency.set(9999);
        Client.Frequency.set(1300000000);
        assertEquals(145500000, Client.Frequency.get());
        assertEquals(1, calls[0]);
        // Lowering the maximum below the current 145500000 pulls the frequency down to the new
        // maximum. The old maximum, 1299999999, is then put back for later tests.
        Client.Frequency.setMaxFrequency(100000000);
        assertEquals(100000000, Client.Frequency.get());
        Client.Frequency.setMaxFrequency(1299999999);
    }

    @Test
    void eachModeKeepsTheFilterItAllows() {
        // mode, filter before, filter after
        int[][] cases={{0, 3, 1}, {1, 2, 1}, {3, 4, 1}, {3, 0, 0}, {2, 4, 3}, {2, 2, 2}, {5, 0, 1}, {5, 4, 3},
                {5, 2, 2}, {6, 1, 3}, {6, 4, 4}};
        // The filter is set before the mode, so each row checks what the mode does to a filter it
        // may not allow. For example, {2, 4, 3} means mode 2 replaces filter 4 with 3, while {2,
        // 2, 2} keeps filter 2.
        for (int[] c : cases) {
            Client.Filter.set(c[1]);
            Client.Band.set(c[0]);
            assertEquals(c[0], Client.Band.get());
            assertEquals(c[2], Client.Filter.get(), "mode "+c[0]+" filter "+c[1]);
        }
        // Mode 4 and filter -1 are both rejected, leaving the last row's mode 6 and filter 4 in
        // place.
        Client.Band.set(4);
        Client.Filter.set(-1);
        assertEquals(6, Client.Band.get());
        assertEquals(4, Client.Filter.get());
        // Mode 5 round-trips through its description, and mode 4 is described as ERR. The
        // description of filter 5 does not parse back to a filter, so it gives -1.
        assertEquals(5, Client.Band.getValueFromDesc(Client.Band.getDescription(5)));
        assertEquals("ERR", Client.Band.getDescription(4));
        assertEquals(-1, Client.Filter.getValueFromDesc(Client.Filter.getDescription(5)));
    }

    @Test
    void stepListAddRemoveDescribeAndParse() {
        Client.Step.setSteps(5000, 10000, 25000);
        Client.Step.set(2);
        // Index 2 no longer exists once the list has two entries, and the selection becomes 10000,
        // the last entry.
        Client.Step.setSteps(5000, 10000);
        assertEquals(10000, Client.Step.getValue());
        // add keeps the list sorted and selects the step just added: 12500 goes at the end and
        // 1000 goes first.
        Client.Step.add(12500);
        assertArrayEquals(new long[]{5000, 10000, 12500}, Client.Step.getSteps());
        assertEquals(12500, Client.Step.getValue());
        Client.Step.add(1000);
        assertEquals(1000, Client.Step.getValue());
        // Traced from [1000, 5000, 10000, 12500] with 1000 selected: removing 12500 selects 10000.
        // Then removing the selected 1000 from [1000, 5000, 10000] selects 5000.
        Client.Step.remove(12500);
        assertEquals(10000, Client.Step.getValue());
        Client.Step.remove(1000);
        assertEquals(5000, Client.Step.getValue());
        // 7 is not in the list, so the selection stays at 5000.
        Client.Step.setValue(7);
        assertEquals(5000, Client.Step.getValue());
        // Removing every step leaves the single entry 0 rather than an empty list.
        Client.Step.remove(5000);
        Client.Step.remove(10000);
        assertArrayEquals(new long[]{0}, Client.Step.getSteps());

        String[] descriptions={"500Hz", "12.5kHz", "25kHz", "1.05kHz", "6.25kHz", "2MHz", "2.05MHz"};
        long[] steps={500, 12500, 25000, 1050, 6250, 2000000, 2050000};
        // The unit grows with the value, and decimals appear only when needed: 1050 is 1.05kHz,
        // 2000000 is 2MHz and 2050000 is 2.05MHz. Each description must also parse back to its
        // exact step.
        for (int i=0;i<steps.length;i++) {
            assertEquals(descriptions[i], Client.Step.getDescription(steps[i]));
            assertEquals(steps[i], Client.Step.getValueFromDesc(descriptions[i]));
        }
        // A number without a unit is not a description and gives -1.
        assertEquals(-1, Client.Step.getValueFromDesc("500"));
    }

    @Test
    void frequencyScanWrapsBothWays() {
        // The scan runs from 100000000 to 100050000 in 25 kHz steps. start tunes to the lower end,
        // two steps reach 100050000, and a third wraps back to the start.
        scanRange("FREQUENCY", 100000000, 100050000);
        Client.Scan.start();
        assertTrue(Client.Scan.isScanning());
        assertEquals(100000000, Client.Frequency.get());
        Client.Scan.nextStep();
        Client.Scan.nextStep();
        assertEquals(100050000, Client.Frequency.get());
        Client.Scan.nextStep();
        assertEquals(100000000, Client.Frequency.get());

        // With the ends swapped, the step is negative and the scan runs downwards, wrapping from
        // 100000000 back to 100050000.
        scanRange("FREQUENCY", 100050000, 100000000);
        Client.Scan.start();
        assertEquals(-25000, Client.Scan.getStep());
        Client.Scan.nextStep();
        Client.Scan.nextStep();
        assertEquals(100000000, Client.Frequency.get());
        Client.Scan.nextStep();
        assertEquals(100050000, Client.Frequency.get());
        Client.Scan.pause();
        assertTrue(Client.Scan.isPaused());
        Client.Scan.resume();
        assertFalse(Client.Scan.isPaused());
        Client.Scan.stop();
        assertFalse(Client.Scan.isScanning());
    }

    @Test
    void frequencyScanSkipsBlockedAndStopsAfterThreePasses() {
        scanRange("FREQUENCY", 100000000, 100050000);
        // With only 100025000 blocked, one step from 100000000 skips it and lands on 100050000.
        blockAtLevel0("BLOCK", "100025000:100025000");
        Client.Scan.start();
        Client.Scan.nextStep();
        assertEquals(100050000, Client.Frequency.get());
        // With the whole range blocked, the next step finds no frequency. The scan stops and the
        // frequency stays where it was.
        Client.Frequency.setBlockFreqList(0, "100000000:100050000");
        Client.Scan.nextStep();
        assertFalse(Client.Scan.isScanning());
        assertEquals(100050000, Client.Frequency.get());
        // Equal ends give a step of 0: the blocked frequency is tried three times too.
        scanRange("FREQUENCY", 100025000, 100025000);
        // The preemptive timeout fails the test after 5 s if start never returns, then the test
        // checks that the scan did not stay on.
        assertTimeoutPreemptively(Duration.ofSeconds(5), Client.Scan::start);
        assertFalse(Client.Scan.isScanning());
    }

    @Test
    void memoryScanSkipsEmptyAndBlockedSlotsAcrossBanks() {
        // Banks 3 and 4 are emptied first, so only the three slots set below hold frequencies.
        for (int m=0;m<Client.Memories.MAX_MEM;m++) {
            Client.Memories.clearMemValues(3, m);
            Client.Memories.clearMemValues(4, m);
        }
        Client.Memories.setMemValues(3, 5, "A|145000000");
        Client.Memories.setMemValues(3, 99, "B|146000000");
        Client.Memories.setMemValues(4, 0, "C|147000000");
        scanRange("MEMORY", 0, 0);
        Client.Scan.setFromBank(3);
        Client.Scan.setToBank(4);
        Client.Scan.start();
        // Slots are visited as 3/5, 3/99, 4/0. After bank 4 the scan wraps to the first filled
        // slot of bank 3, as the bank and slot checks below confirm.
        long[] expected={145000000, 146000000, 147000000, 145000000};
        for (long f : expected) {
            Client.Scan.nextStep();
            assertEquals(f, Client.Frequency.get());
        }
        assertEquals(3, Client.Memories.getCurrentBank());
        assertEquals(5, Client.Memories.getCurrentMem());
        // Blocking 146000000 makes the next step from 3/5 skip slot 3/99 and go on to 4/0 in bank
        // 4.
        blockAtLevel0("BLOCK", "146000000:146000000");
        Client.Scan.nextStep();
        assertEquals(147000000, Client.Frequency.get());
        assertEquals(4, Client.Memories.getCurrentBank());
    }

    @Test
    void memoriesAndBanksKeepTheirFields() {
        Client.Memories.setBankValue(7, "Air");
        assertEquals("Air", Client.Memories.getBankValue(7));
        // Index MAX_BANK lies outside the banks: it reads as empty, and setCurrentBank below
        // ignores it.
        assertEquals("", Client.Memories.getBankValue(Client.Memories.MAX_BANK));
        // A memory holds six '|'-separated fields, and getMemATT reads the sixth. When only two
        // fields are given, the other four read back as 0, 0, 0 and false.
        Client.Memories.setMemValues(7, 3, "Tower|118100000|2|2|25000|true");
        assertEquals("Tower|118100000|2|2|25000|true", Client.Memories.getMemValues(7, 3));
        assertTrue(Client.Memories.getMemATT(7, 3));
        Client.Memories.setMemValues(7, 3, "Ground|121900000");
        assertEquals("Ground|121900000|0|0|0|false", Client.Memories.getMemValues(7, 3));
        // Clearing a slot leaves frequency 0, and slot index MAX_MEM reads as empty.
        Client.Memories.clearMemValues(7, 3);
        assertEquals(0, Client.Memories.getMemFreq(7, 3));
        assertEquals("", Client.Memories.getMemValues(7, Client.Memories.MAX_MEM));
        Client.Memories.setCurrentBank(7);
        Client.Memories.setCurrentBank(Client.Memories.MAX_BANK);
        assertEquals(7, Client.Memories.getCurrentBank());
    }

    @Test
    void blockingFollowsTheUserLevelListAndMode() {
        Server.Config.setUserLevel(2);
        Client.Frequency.setBlockFreqMode(2, "ALLOW");
        // In ALLOW mode the list names the frequencies that stay open. The unparsable entry bad
        // does not stop the range after it from being read.
        Client.Frequency.setBlockFreqList(2, "bad|88000000:108000000");
        // First with the app type LOCAL, then non-LOCAL but not listening: in neither case is
        // anything blocked.
        assertFalse(Client.Frequency.isBlocked(120000000));
        Server.Servlet.setAppType("JNLP");
        assertFalse(Client.Frequency.isBlocked(120000000));
        Server.Port.setListening(true);
        // Once the client is listening, ALLOW blocks everything outside the list. 108000000, the
        // upper end, is still allowed, so the range is inclusive.
        assertTrue(Client.Frequency.isBlocked(120000000));
        assertFalse(Client.Frequency.isBlocked(108000000));
        // BLOCK reverses the same list: 120000000 passes, and 88000000, the lower end, is blocked.
        Client.Frequency.setBlockFreqMode(2, "BLOCK");
        assertFalse(Client.Frequency.isBlocked(120000000));
        assertTrue(Client.Frequency.isBlocked(88000000));
        // A level whose list was never set blocks nothing.
        Server.Config.setUserLevel(5);
        assertFalse(Client.Frequency.isBlocked(88000000));
    }

    @Test
    void equalizerProfilesRunFromZeroToMaxProf() {
        // Profile indexes run up to and including MAX_PROF. A profile is a name followed by ten
        // slider values, and slider 9 is the tenth.
        int top=Client.Equalizer.MAX_PROF;
        Client.Equalizer.setProfileValues(top, "Top|1|2|3|4|5|6|7|8|9|10");
        assertEquals("Top|1|2|3|4|5|6|7|8|9|10", Client.Equalizer.getProfileValues(top));
        assertEquals(10, Client.Equalizer.getProfileSlider(top, 9));
        // A profile with too few sliders and an index past MAX_PROF are both ignored: the name
        // stays Top and index MAX_PROF+1 reads as empty.
        Client.Equalizer.setProfileValues(top, "Short|1|2");
        Client.Equalizer.setProfileValues(top+1, "Over|1|2|3|4|5|6|7|8|9|10");
        assertEquals("Top", Client.Equalizer.getProfileName(top));
        assertEquals("", Client.Equalizer.getProfileValues(top+1));
        // A slider that is not a number makes the setter throw NumberFormatException.
        assertThrows(NumberFormatException.class, () -> Client.Equalizer.setProfileValues(0, "X|a|2|3|4|5|6|7|8|9|10"));
    }

    @Test
    void colorsAreReadFromRRGGBB() {
        // A color is written as & followed by six hex digits, two each for red, green and blue. A
        // word that is not hex throws NumberFormatException.
        Client.Colors.setSpectrogramDisplay("&123456");
        assertEquals(new Color(0x12, 0x34, 0x56), Client.Colors.getSpectrogramDisplay());
        assertThrows(NumberFormatException.class, () -> Client.Colors.setMainPanel("&green"));
    }

    @Test
    void displayListsSelectByValue() {
        // A span value not in the list selects the first span, 10. The index 5, past the end,
        // selects the last span, 50.
        Client.Bandscope.setSpans(10, 20, 50);
        Client.Bandscope.setSpanValue(20);
        assertEquals(20, Client.Bandscope.getSpanValue());
        Client.Bandscope.setSpanValue(30);
        assertEquals(10, Client.Bandscope.getSpanValue());
        Client.Bandscope.setSpan(5);
        assertEquals(50, Client.Bandscope.getSpanValue());
        Client.Spectrogram.setSamplings(1, 2, 4);
        Client.Spectrogram.setSamplingValue(4);
        // Samplings behave differently from spans: the unknown value 3 leaves 4 selected.
        Client.Spectrogram.setSamplingValue(3);
        assertEquals(4, Client.Spectrogram.getSamplingValue());
    }
}
