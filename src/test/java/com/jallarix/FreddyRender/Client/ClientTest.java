/*
 * Runs a master and the client window together in the test process through Farm.Start, then drives
 * the Swing window as a user would. Components are found by walking the window trees, and results
 * are read back from the master's HTTP API and its temp folder. All tests share the static master,
 * port, configuration and window set up once before them. Only the chooser test creates a job on
 * that master, which is why it reads job 0.
 */
package com.jallarix.FreddyRender.Client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Farm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client window, under Xvfb, with a master in the same process */
class ClientTest {
    /**
     * The Configuration that Farm.Start built and passed to the running roles; the port-field test
     * reads its port to check that bad input left it unchanged.
     */
    static Configuration config;
    static ClientGUI gui;
    static int port;
    /**
     * The master's --temp-dir; a job's received files are stored under
     * freddy-render/master-jobs/<id>/blend inside it.
     */
    static Path masterTemp;

    @BeforeAll
    static void StartMasterAndClient() throws Exception {
        masterTemp = Farm.TempDir();
        port = Farm.FreePort();
        config = Farm.Start("--master", "--client", "--port", String.valueOf(port), "--temp-dir", masterTemp.toString());
        // Farm.WaitFor treats an exception, such as a refused connection, like a false answer and
        // polls again every 200 ms.
        Farm.WaitFor("master to answer", 60, () -> Farm.Call(port, "GET", "jobs", null).code() == 200);
        // The window appears some time after Start returns, so the frames are polled until one of
        // them holds a ClientGUI.
        Farm.WaitFor("the client window", 60, () -> Find(Frame.getFrames(), ClientGUI.class) != null);
        gui = Find(Frame.getFrames(), ClientGUI.class);
    }

    /** First component of that class in the windows' trees */
    static <T> T Find(Component[] components, Class<T> type) {
        // Depth first, in component order: a match is returned before its children are searched,
        // and null means no match anywhere in the array.
        for (Component component : components) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = Find(((Container) component).getComponents(), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void ChosenBlendFileBecomesAJobWithTheFilesBesideIt() throws Exception {
        Path project = Farm.TempDir();
        Path blend = Farm.MakeBlend(project.resolve("scene.blend"), 1, 1, "");
        Files.createDirectories(project.resolve("tex"));
        Files.write(project.resolve("tex/wood.png"), "wood".getBytes());
        // 1536 * 1024 = 1,572,864 bytes, filled from a fixed seed so every run sends the same
        // data; the byte-for-byte compare below checks that it arrives whole.
        byte[] big = new byte[1536 * 1024];
        new Random(1).nextBytes(big);
        Files.write(project.resolve("big.bin"), big);
        // Left out: a Blender backup and earlier renders
        Files.write(project.resolve("scene.blend1"), "backup".getBytes());
        Files.createDirectories(project.resolve("render"));
        Files.write(project.resolve("render/000001.exr"), "old".getBytes());

        // Choose the file through the button's own chooser
        BlendChooserButton button = Find(new Component[] {gui}, BlendChooserButton.class);
        // The click is queued rather than waited on, so this thread stays free to poll for the
        // chooser while the click is handled.
        SwingUtilities.invokeLater(button::doClick);
        // The chooser component must exist and its window must be showing before a file can be
        // selected in it.
        Farm.WaitFor("the file chooser", 30, () -> Find(Window.getWindows(), JFileChooser.class) != null
            && SwingUtilities.getWindowAncestor(Find(Window.getWindows(), JFileChooser.class)).isShowing());
        JFileChooser chooser = Find(Window.getWindows(), JFileChooser.class);
        // Selecting and approving run on the event thread, as a user's click would.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(blend.toFile());
            chooser.approveSelection();
        });

        // The job counts as submitted only once the master reports it Ready, after every file has
        // arrived and been checked.
        Farm.WaitFor("the job to be ready", 120, () -> Farm.Job(port, 0).getString("activation_status").equals("Ready"));
        Set<String> paths = new HashSet<>();
        for (Object dependency : Farm.Job(port, 0).getJSONArray("dependencies")) {
            paths.add(((JSONObject) dependency).getString("path"));
        }
        // Only these three are listed: the scene.blend1 backup and the render folder beside the
        // blend are left out of the dependency list.
        assertEquals(Set.of("scene.blend", "tex/wood.png", "big.bin"), paths);
        Path blendFolder = masterTemp.resolve("freddy-render/master-jobs/0/blend");
        assertArrayEquals(big, Files.readAllBytes(blendFolder.resolve("big.bin")));
        assertArrayEquals(Files.readAllBytes(blend), Files.readAllBytes(blendFolder.resolve("scene.blend")));
        // The files left out of the list must not be copied into the job folder either.
        assertFalse(Files.exists(blendFolder.resolve("scene.blend1")));
        assertFalse(Files.exists(blendFolder.resolve("render")));
    }

    @Test
    void SubmitReportsAFileThatChangedAfterItWasListed() throws Exception {
        // A second master with its own temp dir keeps this test's failed job off the shared
        // master, so job 0 there is the chooser test's job.
        int otherPort = Farm.StartMaster(Farm.TempDir());
        Path blend = Farm.TempDir().resolve("late.blend");
        Files.write(blend, "new".getBytes());
        // The list records the MD5 of "old" with size 3, while the file holds "new", also 3 bytes,
        // so the size matches and only the checksum differs.
        String list = "MAIN_BLEND ::: late.blend\nlate.blend ::: " + Farm.Md5("old".getBytes()) + " ::: 3\n";
        // A ClientNet on the shared window, but with its own configuration that points at the
        // second master.
        ClientNet net = new ClientNet(gui, new Configuration(new String[] {"--port", String.valueOf(otherPort)}));
        // The master answers CORRUPTED to the done notice
        assertFalse(net.SubmitNewJobToMaster(blend, list));
    }

    @Test
    void LongLogLinesWrapInsideTheLogArea() throws Exception {
        // The first text area in the window is the log that gui.Log writes to.
        JTextArea area = Find(new Component[] {gui}, JTextArea.class);
        gui.Log("word ".repeat(500));
        // Waiting on an empty task first lets work already queued on the event thread run, so the
        // width is read in a later task.
        SwingUtilities.invokeAndWait(() -> { });
        // An area no wider than its viewport means the 2500-character line wrapped instead of
        // stretching the area.
        SwingUtilities.invokeAndWait(() -> assertTrue(area.getWidth() <= ((JViewport) area.getParent()).getWidth()));
    }

    @Test
    void PortFieldKeepsThePortOnANonNumber() throws Exception {
        ServerPortTextField field = Find(new Component[] {gui}, ServerPortTextField.class);
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Appending "x" makes the field's text non-numeric, for example "41234x" when the
                // port is 41234.
                field.getDocument().insertString(field.getDocument().getLength(), "x", null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(port, config.GetServerPort());
        // The rejected edit is reported in the log area.
        assertTrue(Find(new Component[] {gui}, JTextArea.class).getText().contains("Error trying to change port"));
    }
}
