/*
 * Drives SignerFrame through its real Swing button paths and reads its private fields by
 * reflection, so each test depends on SignerFrame's field names. Tests write or delete setting.log
 * before building a frame, because a frame built afterwards shows the saved settings. dialog and
 * message press buttons asynchronously and poll for the JDialog that opens, so modal dialogs don't
 * block the test thread. Signing tests build PDFs containing a noisy picture, then check each
 * output with assertSigned against the serial number found in the frame's publicKeyList.
 */
package tools;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives SignerFrame under a display, with the stand-in Windows-MY store of stubs/.
 * SignerFrame keeps ./setting.log in the working folder, which the build sets under target/.
 */
public class SignerFrameTest {

    /**
     * A relative path resolved against the working directory, the same file SignerFrame reads and
     * writes.
     */
    private static final Path SETTING = Paths.get("setting.log");

    @TempDir
    Path dir;

    @BeforeEach
    void noSetting() throws Exception {
        // A file left by an earlier test would change the state of the next frame.
        Files.deleteIfExists(SETTING);
    }

    @Test
    void settingsAreCheckedSavedAndReadBack() throws Exception {
        SignerFrame frame = new SignerFrame();
        // With no saved settings, the first tab starts disabled.
        assertFalse(this.<JTabbedPane>field(frame, "mainTab").isEnabledAt(0));

        JButton set = field(frame, "jButton2");
        // message presses the button and closes the dialog it shows, so each check leaves no
        // dialog open for the next one.
        assertEquals("Both source folder and target folder are mandatory", message(set));
        field(frame, "txtSourceFolder", "src");
        field(frame, "txtTargetFolder", "src");
        assertEquals("Source folder and target folder must be different", message(set));
        // Failed validation writes no settings.
        assertFalse(Files.exists(SETTING));

        field(frame, "txtTargetFolder", "target");
        this.<JCheckBox>field(frame, "chkCompressImage").setSelected(false);
        this.<JRadioButton>field(frame, "radioAuto").setSelected(true);
        // invokeAndWait returns only after the click handler has run on the event thread, so
        // setting.log is complete when it is read.
        SwingUtilities.invokeAndWait(set::doClick);
        // The four lines hold source, target, mode (A or M) and compression (Y or N), so Auto mode
        // without compression gives "A" and "N".
        assertEquals(Arrays.asList("src", "target", "A", "N"), Files.readAllLines(SETTING));

        frame = new SignerFrame();
        assertTrue(this.<JTabbedPane>field(frame, "mainTab").isEnabledAt(0));
        assertEquals("target", this.<JTextField>field(frame, "txtTargetFolder").getText());
        assertTrue(this.<JRadioButton>field(frame, "radioAuto").isSelected());
        assertFalse(this.<JCheckBox>field(frame, "chkCompressImage").isSelected());
        assertFalse(this.<JButton>field(frame, "btnKeptFiles").isVisible());
        frame.dispose();
    }

    @Test
    void validCertificatesAreListedOnceAndSignersOffered() throws Exception {
        SignerFrame frame = new SignerFrame();
        JComboBox<String> info = field(frame, "cmbPublicKeyInfo");
        JComboBox<String> signers = field(frame, "cmbPublicKey");
        // signer1, the CA of both signers, signer2, plain; the expired one is left out
        assertEquals(5, info.getItemCount());
        assertEquals("signer1", this.<JLabel>field(frame, "lblSubjectName").getText());
        assertEquals("Stand-in Test CA", this.<JLabel>field(frame, "lblIssuerName").getText());
        // Item 0 is the no-selection entry that makes Start ask for a certificate, so two signers
        // give three items.
        assertEquals(3, signers.getItemCount());
        assertTrue(signers.getItemAt(1).startsWith("signer1(") && signers.getItemAt(2).startsWith("signer2("));

        JCheckBox digitalSignature = field(frame, "keyUsage0");
        JCheckBox keyEncipherment = field(frame, "keyUsage2");
        // The selection listener runs during setSelectedIndex, so the key-usage boxes are already
        // updated for the checks that follow.
        info.setSelectedIndex(4);
        assertTrue(info.getItemAt(4).startsWith("plain("));
        assertTrue(keyEncipherment.isSelected());
        assertFalse(digitalSignature.isSelected());
        info.setSelectedIndex(3);
        assertTrue(digitalSignature.isSelected() && this.<JCheckBox>field(frame, "keyUsage1").isSelected());
        assertFalse(keyEncipherment.isSelected());
        assertEquals(0, digitalSignature.getMouseListeners().length);
        frame.dispose();
    }

    @Test
    void manualModeSignsSelectedFilesAndFolders() throws Exception {
        Path pick = dir.resolve("pick");
        Path target = dir.resolve("target");
        makePdf(pick.resolve("a.pdf"));
        makePdf(pick.resolve("b.pdf"));
        makePdf(pick.resolve("folder/sub/c.pdf"));
        Files.writeString(pick.resolve("folder/notes.txt"), "not a PDF");
        // Manual mode with compression; the source folder named here is never created, because
        // Manual mode signs only the files that are picked.
        Files.write(SETTING, Arrays.asList(dir.resolve("source").toString(), target.toString(), "M", "Y"));
        // The temp files named unsigned* before the run; an equal list afterwards shows the run's
        // temporary copies were removed.
        List<String> before = unsignedInTemp();

        SignerFrame frame = new SignerFrame();
        JButton start = field(frame, "btnStart");
        assertEquals("Select a certificate", message(start));
        // Combo index 2 matches publicKeyList index 1, as read below; the Auto test pairs combo 1
        // with list 0.
        this.<JComboBox<String>>field(frame, "cmbPublicKey").setSelectedIndex(2);
        assertEquals("Folder or files not selected", message(start));

        // For the picker dialog, the first component is the JFileChooser itself.
        JFileChooser chooser = (JFileChooser) dialog(field(frame, "btnKeptFiles"));
        SwingUtilities.invokeAndWait(() -> {
            // The folder is walked recursively: notes.txt is skipped and c.pdf keeps its
            // folder/sub path, giving three signed files.
            chooser.setSelectedFiles(new File[]{pick.resolve("a.pdf").toFile(), pick.resolve("b.pdf").toFile(), pick.resolve("folder").toFile()});
            chooser.approveSelection();
        });
        assertEquals("3 Files Digitally Signed", message(start));

        String serialNumber = (String) this.<LinkedList>field(frame, "publicKeyList").get(1);
        assertSigned(target.resolve("a.pdf"), serialNumber);
        assertSigned(target.resolve("b.pdf"), serialNumber);
        assertSigned(target.resolve("folder/sub/c.pdf"), serialNumber);
        try (Stream<Path> files = Files.walk(target)) {
            // Exactly three files, so no copy of notes.txt or any extra output was written.
            assertEquals(3, files.filter(Files::isRegularFile).count());
        }
        assertEquals(before, unsignedInTemp());
        // Image Compression re-encodes the photo: the signed file is smaller than the unsigned one
        assertTrue(Files.size(target.resolve("a.pdf")) < Files.size(pick.resolve("a.pdf")) / 2);
        frame.dispose();
    }

    @Test
    void autoModeSignsWhatIsCopiedIntoTheSourceFolder() throws Exception {
        Path source = dir.resolve("source");
        Path target = dir.resolve("target");
        // Auto mode with compression; the test's files are made outside source so they enter it
        // only by the copy and move below.
        Files.write(SETTING, Arrays.asList(source.toString(), target.toString(), "A", "Y"));
        makePdf(dir.resolve("a.pdf"));
        makePdf(dir.resolve("folder/sub/c.pdf"));

        SignerFrame frame = new SignerFrame();
        this.<JComboBox<String>>field(frame, "cmbPublicKey").setSelectedIndex(1);
        // Start must run before the copies so that their events are seen.
        SwingUtilities.invokeAndWait(this.<JButton>field(frame, "btnStart")::doClick);
        Files.copy(dir.resolve("a.pdf"), source.resolve("a.pdf"));
        Files.writeString(source.resolve("notes.txt"), "not a PDF");
        // Moving the folder gives a single create event for folder, so c.pdf is found only by
        // walking the new folder.
        Files.move(dir.resolve("folder"), source.resolve("folder"));

        Path a = target.resolve("a.pdf");
        Path c = target.resolve("folder/sub/c.pdf");
        // Waits at most 300 × 100 ms = 30 s for both outputs to appear.
        for (int i = 0; i < 300 && !(Files.exists(a) && Files.exists(c)); i++) {
            Thread.sleep(100);
        }
        // The output file exists as soon as writing starts, before the signature is in it, so the
        // extra 2 s lets signing finish and lets notes.txt pass its quiet period.
        Thread.sleep(2000);
        String serialNumber = (String) this.<LinkedList>field(frame, "publicKeyList").get(0);
        assertSigned(a, serialNumber);
        assertSigned(c, serialNumber);
        assertFalse(Files.exists(target.resolve("notes.txt")));
        frame.dispose();
    }

    private static void makePdf(Path file) throws Exception {
        Files.createDirectories(file.getParent());
        // a photo-like picture: smooth colours with some noise
        BufferedImage photo = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // Seed 1 makes every generated PDF identical.
        Random random = new Random(1);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                // Red follows x, green follows y and blue is noise from 0 to 39: pixel (200, 150)
                // gets red 127, green 127 and a random blue.
                photo.setRGB(x, y, (x * 255 / 400) << 16 | (y * 255 / 300) << 8 | random.nextInt(40));
            }
        }
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file.toFile()));
        document.open();
        document.add(new Paragraph(file.getFileName().toString()));
        document.add(Image.getInstance(photo, null));
        document.close();
    }

    private static void assertSigned(Path pdf, String serialNumber) throws Exception {
        PdfReader reader = new PdfReader(pdf.toString());
        AcroFields fields = reader.getAcroFields();
        // Only the first signature field is checked.
        PdfPKCS7 signature = fields.verifySignature(fields.getSignatureNames().get(0));
        assertTrue(signature.verify(), pdf + " does not verify");
        // The serial is compared in decimal, the same form signFromKey matches.
        assertEquals(serialNumber, signature.getSigningCertificate().getSerialNumber().toString());
        reader.close();
    }

    private static List<String> unsignedInTemp() {
        String[] names = new File(System.getProperty("java.io.tmpdir")).list((folder, name) -> name.startsWith("unsigned"));
        return Arrays.asList(names);
    }

    /** Presses the button as a user does and returns what the dialog that it opens holds. */
    private static Component dialog(JButton button) throws Exception {
        // invokeLater, because a modal dialog keeps doClick from returning until it closes; the
        // loop below finds that dialog instead.
        SwingUtilities.invokeLater(button::doClick);
        // Polls for up to 600 × 100 ms = 60 s.
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                // Takes the first showing JDialog, so only one dialog may be open at a time, which
                // message ensures by closing each.
                if (window instanceof JDialog && window.isShowing()) {
                    // The first child of the content pane is the option pane or file chooser
                    // itself.
                    return ((JDialog) window).getContentPane().getComponent(0);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog opened");
    }

    /** Presses the button, closes the message that it shows and returns its text. */
    private static String message(JButton button) throws Exception {
        JOptionPane pane = (JOptionPane) dialog(button);
        // Disposing the window on the event thread closes the modal dialog and lets the pending
        // doClick return.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        return (String) pane.getMessage();
    }

    @SuppressWarnings("unchecked")
    private <T> T field(SignerFrame frame, String name) throws Exception {
        // getDeclaredField finds only fields declared in SignerFrame, not inherited ones.
        Field field = SignerFrame.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(frame);
    }

    private void field(SignerFrame frame, String name, String text) throws Exception {
        this.<JTextField>field(frame, name).setText(text);
    }
}
