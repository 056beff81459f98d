/*
 * Tests of Client.Files in both app types. With LOCAL, a background poller finds the Swing file
 * chooser or question dialog that the call opens and answers it the way a user would. The poller
 * is started before the call, because the call returns only after its dialog has been answered.
 * With JNLP, one proxy implements the Web Start services and records the arguments of each call so
 * the test can check them. tearDown puts the app type back to LOCAL because it is static state
 * shared with the other tests.
 */
package obvalin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.jnlp.BasicService;
import javax.jnlp.FileContents;
import javax.jnlp.FileOpenService;
import javax.jnlp.FileSaveService;
import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Local files: with app type LOCAL through Swing choosers (a display is needed, e.g. Xvfb), with
 * any other through the JNLP services that the Web Start host hands in.
 */
public class FilesTest {

    @AfterEach
    void tearDown() {
        Server.Servlet.setAppType("LOCAL");
    }

    /** Waits for a showing window that act finds something to do in, then does it on the Swing thread. */
    static void await(Function<Window, Runnable> act) {
        // The poll runs on its own thread because the test thread is blocked inside the dialog
        // call. It tries 200 rounds of 50 ms, about 10 s, and then gives up without a word.
        new Thread(() -> {
            for (int i=0;i<200;i++) {
                for (Window w : Window.getWindows()) {
                    // Only showing windows count. act returns null for a window that lacks what it
                    // looks for, and the first Runnable found runs on the Swing event thread,
                    // which ends the poll.
                    Runnable r=w.isShowing() ? act.apply(w) : null;
                    if (r!=null) {
                        SwingUtilities.invokeLater(r);
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }).start();
    }

    /** Waits for the file chooser that the call opens, then picks file in it as a user would. */
    static void choose(File file) {
        await(w -> {
            JFileChooser c=find(w, JFileChooser.class);
            return c==null ? null : () -> {
                // Setting the file and then approving does what a user picking the file and
                // pressing the button would do.
                c.setSelectedFile(file);
                c.approveSelection();
            };
        });
    }

    /**
     * A depth-first search of the component tree that returns the first component of the type, or
     * null.
     */
    static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            T f=type.isInstance(k) ? type.cast(k) : k instanceof Container ? find((Container) k, type) : null;
            if (f!=null) return f;
        }
        return null;
    }

    @Test
    void localSaveAddsTheExtensionAndLoadReadsItBack() throws Exception {
        Server.Servlet.setAppType("LOCAL");
        File dir=Files.createTempDirectory("files").toFile();
        // The byte 0xe9 is not ASCII, so reading back the same bytes shows that the contents pass
        // through with no charset conversion.
        byte[] content={'1', '|', (byte) 0xe9};
        // The chosen name has no extension, and the save adds .csv from the suggested name
        // memories.csv, giving scan.csv.
        choose(new File(dir, "scan"));
        Client.Files.fileSave("memories.csv", new ByteArrayInputStream(content));
        File saved=new File(dir, "scan.csv");
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        choose(saved);
        try (InputStream in=Client.Files.fileLoad("memories.csv")) {
            assertArrayEquals(content, in.readAllBytes());
        }
        // Closing the replace question without an answer keeps the file; the user then cancels.
        choose(saved);
        // The replace question shows in its own window, owned by the chooser's window. Closing it
        // without an answer leads back to the chooser, which is then cancelled, so the file keeps
        // its old bytes.
        await(w -> find(w, JOptionPane.class)==null ? null : () -> {
            w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
            find(w.getOwner(), JFileChooser.class).cancelSelection();
        });
        Client.Files.fileSave("memories.csv", new ByteArrayInputStream("new".getBytes()));
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
    }

    @Test
    void otherAppTypesUseTheWebStartServices() throws Exception {
        Map<String, Object> seen=new HashMap<>();
        // A single proxy implements all three JNLP services and records each method's arguments
        // under its name. For saveFileDialog it also reads the stream to save, the third argument,
        // into content. openFileDialog gets FileContents whose every method returns a stream of
        // 3|4. Other methods return true when they return boolean and null otherwise.
        Object services=Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FileSaveService.class, FileOpenService.class, BasicService.class}, (p, m, a) -> {
                    seen.put(m.getName(), a);
                    if (m.getName().equals("saveFileDialog")) seen.put("content", new String(((InputStream) a[2]).readAllBytes()));
                    if (m.getName().equals("openFileDialog")) return Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[]{FileContents.class}, (q, n, b) -> new ByteArrayInputStream("3|4".getBytes()));
                    return m.getReturnType()==boolean.class ? true : null;
                });
        // The stub hands back that same proxy for any service name.
        ServiceManager.setServiceManagerStub(new ServiceManagerStub() {
            public Object lookup(String name) {
                return services;
            }

            public String[] getServiceNames() {
                return new String[]{"javax.jnlp.FileSaveService", "javax.jnlp.FileOpenService", "javax.jnlp.BasicService"};
            }
        });
        Server.Servlet.setAppType("JNLP");
        Client.Files.fileSave("memories.csv", new ByteArrayInputStream("1|2".getBytes()));
        assertEquals("1|2", seen.get("content"));
        // The save dialog offers only csv, while the open dialog below offers csv and *.
        assertArrayEquals(new String[]{"csv"}, (String[]) ((Object[]) seen.get("saveFileDialog"))[1]);
        try (InputStream in=Client.Files.fileLoad("memories.csv")) {
            assertEquals("3|4", new String(in.readAllBytes()));
        }
        assertArrayEquals(new String[]{"csv", "*"}, (String[]) ((Object[]) seen.get("openFileDialog"))[1]);
        // fileShow passes the address to showDocument as a URL with the same text.
        Client.Files.fileShow("http://127.0.0.1/temp/memories.csv");
        assertEquals(new URL("http://127.0.0.1/temp/memories.csv"), ((Object[]) seen.get("showDocument"))[0]);
    }
}
