/*
 * Turns a PDF into a detached CMS-signed copy under a target folder. When image compression is
 * set, it first re-encodes the PDF's images as JPEG into a temporary file. The Manual constructor
 * leaves privateKey and chain null, so signFromKey must succeed before compressPdf is called. The
 * Auto constructor registers watch keys and then calls signFromKey itself. compressPdf appends
 * each temporary file to unsignedFiles, and only deleteUnsignedFiles empties that list.
 * processEvents starts a daemon thread that shares watcher, keys, targetFolder and the key with
 * the caller, and hands each PDF that has had no event for a while to compressPdf.
 */
package tools;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.exceptions.UnsupportedPdfException;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.parser.PdfImageObject;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Signs PDF files with a certificate of the Windows certificate store: the files
 * chosen in Manual mode, or, in Auto mode, those copied into the watched source folder.
 */
public class FileRegisterUtil {

    // a PDF is taken as copied completely once no event has come for it this long
    private static final long QUIET_MILLIS = 1000;

    /**
     * Root under which signed copies are written: set by the Manual constructor, or replaced by
     * processEvents in Auto mode.
     */
    private String targetFolder;
    /**
     * Raw list whose entries signFromKey casts to String and compares with certificate serial
     * numbers.
     */
    private LinkedList publicKeyList;
    private boolean compressImage;
    /**
     * privateKey and chain stay null until signFromKey finds a matching certificate, and are
     * replaced on each later match.
     */
    private PrivateKey privateKey;
    private Certificate[] chain;
    /**
     * Temporary files made by compressPdf, kept until deleteUnsignedFiles removes them.
     */
    private LinkedList unsignedFiles = new LinkedList<>();

    private WatchService watcher;
    /**
     * Maps each watch key back to the folder it watches, so an event's file name, which is
     * relative to that folder, can be resolved.
     */
    private Map<WatchKey, Path> keys;
    /**
     * Stays false in Manual mode; in Auto mode it decides whether register walks subfolders.
     */
    private boolean recursive;

    /**
     * Manual mode: signs into targetFolder with a certificate of publicKeyList.
     */
    public FileRegisterUtil(String targetFolder, LinkedList publicKeyList, boolean compressImage) {
        this.targetFolder = targetFolder;
        this.publicKeyList = publicKeyList;
        this.compressImage = compressImage;
    }

    /**
     * Auto mode: watches dir (and its subfolders when recursive) and signs with
     * the certificate at index of publicKeyList.
     */
    public FileRegisterUtil(Path dir, boolean recursive, LinkedList publicKeyList, int index) throws IOException, GeneralSecurityException {
        this.publicKeyList = publicKeyList;
        this.recursive = recursive;
        watcher = FileSystems.getDefault().newWatchService();
        keys = new HashMap<>();
        // register uses watcher and keys, so both must exist first.
        register(dir);
        signFromKey(index);
    }

    /**
     * Takes the key and chain of the certificate at index of publicKeyList,
     * found in the Windows certificate store by its serial number.
     */
    public void signFromKey(int index) throws GeneralSecurityException, IOException {
        // index is a position in publicKeyList; an index outside it throws
        // IndexOutOfBoundsException before the store is opened.
        String serialNumber = (String) publicKeyList.get(index);
        KeyStore ks = KeyStore.getInstance("Windows-MY");
        // The Windows-MY store is loaded with no stream and no password.
        ks.load(null, null);
        Enumeration en = ks.aliases();
        while (en.hasMoreElements()) {
            String aliasKey = (String) en.nextElement();
            X509Certificate cert = (X509Certificate) ks.getCertificate(aliasKey);
            // The serial number is compared in decimal form from BigInteger.toString, so a
            // certificate with serial 0x1F must be listed as "31".
            if (cert != null && cert.getSerialNumber().toString().equals(serialNumber)) {
                // The first matching alias wins, and its key is read with a null password; if no
                // alias matches, the KeyStoreException below leaves any earlier key and chain in
                // place.
                privateKey = (PrivateKey) ks.getKey(aliasKey, null);
                chain = ks.getCertificateChain(aliasKey);
                return;
            }
        }
        throw new KeyStoreException("No certificate with serial number " + serialNumber);
    }

    /**
     * Compresses the images of pdfFile when image compression is set, and signs it
     * into the target folder under its path relative to baseFolder.
     */
    public void compressPdf(String baseFolder, String pdfFile) throws IOException, DocumentException, GeneralSecurityException {
        String toSign = pdfFile;
        if (compressImage) {
            // The temporary name starts with "unsigned" in the system temp folder; it is recorded
            // before compressImages runs, so deleteUnsignedFiles removes it even if compression
            // throws.
            File unsigned = File.createTempFile("unsigned", ".pdf");
            unsignedFiles.add(unsigned);
            compressImages(pdfFile, unsigned);
            toSign = unsigned.getAbsolutePath();
        }

        // The output keeps the input's path relative to baseFolder: base C:\in and file
        // C:\in\folder\sub\c.pdf give targetFolder\folder\sub\c.pdf.
        File signed = new File(targetFolder, Paths.get(baseFolder).relativize(Paths.get(pdfFile)).toString());
        // Creates the intermediate folders; an existing file at that path is overwritten by the
        // FileOutputStream.
        signed.getParentFile().mkdirs();
        PdfReader reader = new PdfReader(toSign);
        try (FileOutputStream os = new FileOutputStream(signed)) {
            // '\0' keeps the input's PDF version, and no append flag is passed, so the stamper
            // rewrites the document instead of adding an incremental update.
            PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0');
            // Signs with SHA-256 in CMS form with no CRL, OCSP or timestamp; size 0 lets iText
            // pick the space it reserves for the signature, and signDetached closes the stamper
            // itself.
            MakeSignature.signDetached(stamper.getSignatureAppearance(), new BouncyCastleDigest(),
                    new PrivateKeySignature(privateKey, DigestAlgorithms.SHA256, null),
                    chain, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
        } finally {
            // The reader is closed even when signing throws; the output stream is closed by the
            // try-with-resources.
            reader.close();
        }
    }

    private void compressImages(String pdfFile, File unsigned) throws IOException, DocumentException {
        PdfReader reader = new PdfReader(pdfFile);
        // Visits every cross-reference number; getPdfObject returns null for free entries, which
        // the check below skips.
        for (int i = 0; i < reader.getXrefSize(); i++) {
            PdfObject object = reader.getPdfObject(i);
            // Only image XObject streams go on; the cast is reached only after isStream has
            // passed.
            if (object == null || !object.isStream() || !PdfName.IMAGE.equals(((PRStream) object).get(PdfName.SUBTYPE))) {
                continue;
            }
            PRStream stream = (PRStream) object;
            BufferedImage image;
            try {
                // Images that PdfImageObject cannot decode, whether through this exception or a
                // null result, are left as they are.
                image = new PdfImageObject(stream).getBufferedImage();
            } catch (UnsupportedPdfException ex) {
                continue;
            }
            if (image == null) {
                continue;
            }
            // JPEG holds gray or RGB only; masks stay gray
            boolean gray = image.getColorModel().getNumColorComponents() == 1;
            BufferedImage jpeg = new BufferedImage(image.getWidth(), image.getHeight(), gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
            // Drawing converts the colours into the new image's model; TYPE_INT_RGB and
            // TYPE_BYTE_GRAY have no alpha, so transparent pixels are composed over the new
            // image's zeroed pixels.
            jpeg.getGraphics().drawImage(image, 0, 0, null);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // ImageIO's default JPEG settings are used, with no quality set here.
            ImageIO.write(jpeg, "jpg", bytes);

            // The soft mask is read before clear, which empties the whole dictionary, and is put
            // back below; any other entries, such as Decode, are dropped.
            PdfObject mask = stream.get(PdfName.SMASK);
            stream.clear();
            // Passing false stores the JPEG bytes as they are, since DCTDecode is set as the only
            // filter.
            stream.setData(bytes.toByteArray(), false, PRStream.NO_COMPRESSION);
            stream.put(PdfName.TYPE, PdfName.XOBJECT);
            stream.put(PdfName.SUBTYPE, PdfName.IMAGE);
            stream.put(PdfName.FILTER, PdfName.DCTDECODE);
            stream.put(PdfName.WIDTH, new PdfNumber(jpeg.getWidth()));
            stream.put(PdfName.HEIGHT, new PdfNumber(jpeg.getHeight()));
            stream.put(PdfName.BITSPERCOMPONENT, new PdfNumber(8));
            stream.put(PdfName.COLORSPACE, gray ? PdfName.DEVICEGRAY : PdfName.DEVICERGB);
            if (mask != null) {
                stream.put(PdfName.SMASK, mask);
            }
        }
        // Closing the stamper writes the whole modified document to the temporary file; the source
        // PDF is left untouched.
        new PdfStamper(reader, new FileOutputStream(unsigned)).close();
        reader.close();
    }

    /**
     * Deletes the unsigned files that compressPdf made.
     */
    public void deleteUnsignedFiles() {
        // The result of delete is ignored, so each entry leaves the list even when its file could
        // not be deleted.
        for (Iterator it = unsignedFiles.iterator(); it.hasNext();) {
            ((File) it.next()).delete();
            it.remove();
        }
    }

    private void register(Path dir) throws IOException {
        // Depth 0 yields only dir itself, and Integer.MAX_VALUE yields the whole tree; only
        // folders are registered, for create and modify events.
        try (Stream<Path> folders = Files.walk(dir, recursive ? Integer.MAX_VALUE : 0)) {
            for (Iterator<Path> it = folders.filter(Files::isDirectory).iterator(); it.hasNext();) {
                Path folder = it.next();
                // Registering a folder that is already registered returns the same key, so the put
                // overwrites it harmlessly.
                keys.put(folder.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY), folder);
            }
        }
    }

    /**
     * Signs, on a thread of its own, each PDF that appears under sourceFolder into
     * targetFolder, once it has been copied completely.
     */
    public void processEvents(String targetFolder, String sourceFolder) {
        // The field is written before the thread starts, so the worker's calls to compressPdf see
        // it.
        this.targetFolder = targetFolder;
        Thread thread = new Thread(() -> {
            // Maps each path to the time of its latest event; the map is used only by this thread.
            Map<Path, Long> pending = new HashMap<>();
            while (true) {
                try {
                    // Waiting half the quiet period means pending is scanned at least every 500
                    // ms, even when no events arrive.
                    WatchKey key = watcher.poll(QUIET_MILLIS / 2, TimeUnit.MILLISECONDS);
                    if (key != null) {
                        Path dir = keys.get(key);
                        for (WatchEvent<?> event : key.pollEvents()) {
                            // OVERFLOW carries no file name to resolve, so it is skipped.
                            if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                                continue;
                            }
                            Path child = dir.resolve((Path) event.context());
                            // Without recursive, a new folder goes into pending and is later
                            // dropped by the isRegularFile check.
                            if (recursive && event.kind() == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(child)) {
                                // a folder copied in: watch it and take the PDFs already inside
                                try {
                                    register(child);
                                    try (Stream<Path> files = Files.walk(child)) {
                                        // Every entry of the new tree, folders and non-PDFs
                                        // included, gets the current time; the check before
                                        // signing filters them.
                                        files.forEach(file -> pending.put(file, System.currentTimeMillis()));
                                    }
                                } catch (IOException | UncheckedIOException ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                // Each create or modify event restarts the file's quiet period, so
                                // a file being copied stays pending while its writes continue.
                                pending.put(child, System.currentTimeMillis());
                            }
                        }
                        // Without reset the key receives no further events; false means the folder
                        // can no longer be watched, so its key is dropped.
                        if (!key.reset()) {
                            keys.remove(key);
                        }
                    }
                    for (Iterator<Map.Entry<Path, Long>> it = pending.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<Path, Long> entry = it.next();
                        // With the last event at 10000 ms, a scan at 10600 ms (600 < 1000) keeps
                        // the file and one at 11100 ms signs it, so with no other events signing
                        // comes 1000 to about 1500 ms after the last event.
                        if (System.currentTimeMillis() - entry.getValue() < QUIET_MILLIS) {
                            continue;
                        }
                        // The entry is removed before signing, so a file that fails is tried again
                        // only after a new event.
                        it.remove();
                        Path file = entry.getKey();
                        // The extension check ignores case, so "SCAN.PDF" is signed.
                        if (Files.isRegularFile(file) && file.toString().toLowerCase().endsWith(".pdf")) {
                            try {
                                // sourceFolder is the base of the relative output path, so it
                                // should be the folder the constructor watches.
                                compressPdf(sourceFolder, file.toString());
                                // When compressPdf throws, this is skipped, and the temporary file
                                // stays listed until a later file succeeds.
                                deleteUnsignedFiles();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } catch (InterruptedException ex) {
                    // Interrupting the thread while it waits in poll ends the loop.
                    return;
                }
            }
        });
        // Daemon, so the watcher thread never keeps the JVM running on its own.
        thread.setDaemon(true);
        thread.start();
    }
}
