/*
 * Checks FileSource's static helpers (file name cleaning, MIME type lookup, base64 decoding and
 * the download size cap) and two private static GalleryHelper helpers, which are reached by
 * reflection. The size-cap test runs a loopback HttpServer that sends a body as long as the number
 * in the request path. The gallery test creates files in the app's files directory to see how a
 * free name is chosen.
 */
package ir.welrenex.code;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import ir.welrenex.code.helpers.FileSource;
import ir.welrenex.code.helpers.GalleryHelper;

/** The rules the file jobs rest on: FileSource's names, types, decoding and size cap; GalleryHelper's names. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    /**
     * What the name and type tests rely on is the declared image/png type of this data URL.
     */
    static final String PNG_DATA = "data:image/png;base64,iVBORw0KGgo=";

    @Test
    public void fileNamesAreSanitizedAndGetTheSourceExtension() {
        // Surrounding spaces, the ../ part and the ? are dropped, so " ../x?.pdf " becomes x.pdf.
        assertEquals("x.pdf", FileSource.getFileName(" ../x?.pdf ", null, null));
        // Slashes, backslash, colon, star, question mark, quote, angle brackets, bar and line
        // breaks are all removed, leaving only the letters and the extension.
        assertEquals("abcdefghij.txt", FileSource.getFileName("a/b\\c:d*e?f\"g<h>i|j\r\n.txt", null, null));
        // A name that already has an extension keeps it, even when the data URL declares PNG.
        assertEquals("report.pdf", FileSource.getFileName("report.pdf", PNG_DATA, null));
        // Leading dots are stripped, and a name left without an extension takes one from the data
        // URL type, so ..hidden becomes hidden.png.
        assertEquals("hidden.png", FileSource.getFileName("..hidden", PNG_DATA, null));
        // For a URL source the extension comes from the path and the query is ignored; a path
        // without an extension leaves the name bare.
        assertEquals("report.pdf", FileSource.getFileName("report", "https://host/docs/report.pdf?v=2", null));
        assertEquals("report", FileSource.getFileName("report", "https://host/docs/report", null));
        // A name of only dots is empty after cleaning, so a name is generated from the third
        // argument plus digits; with no source there is no extension.
        assertTrue(FileSource.getFileName("...", null, "image").matches("image_\\d+"));
        // A null name falls back to the file_ prefix, and the data URL adds .png.
        assertTrue(FileSource.getFileName(null, PNG_DATA, null).matches("file_\\d+\\.png"));
    }

    @Test
    public void mimeTypesComeFromTheExtensionThenTheDataUrl() {
        // The lookup goes by extension and ignores case, so .JPG gives image/jpeg.
        assertEquals("image/jpeg", FileSource.getMimeType("Photo.JPG"));
        // A trailing dot, no extension and an unknown extension all give DefaultMimeType.
        assertEquals(FileSource.DefaultMimeType, FileSource.getMimeType("report."));
        assertEquals(FileSource.DefaultMimeType, FileSource.getMimeType("report"));
        assertEquals(FileSource.DefaultMimeType, FileSource.getMimeType("data.unknownext"));
        // The name's extension outranks the data URL; the data URL's type is used only when the
        // name has none, and a plain https URL supplies no type at all.
        assertEquals("application/pdf", FileSource.getMimeType("a.pdf", PNG_DATA));
        assertEquals("image/png", FileSource.getMimeType("a", PNG_DATA));
        assertEquals(FileSource.DefaultMimeType, FileSource.getMimeType("a", "https://host/a.png"));

        // Leading spaces are tolerated, and the type runs from data: up to ';' or ','.
        assertEquals("image/png", FileSource.getDataUrlMimeType(" " + PNG_DATA));
        assertEquals("text/plain", FileSource.getDataUrlMimeType("data:text/plain,hi"));
        // An empty type before ';' or ',' gives null, as do a non-data URL and null.
        assertNull(FileSource.getDataUrlMimeType("data:;base64,AAAA"));
        assertNull(FileSource.getDataUrlMimeType("data:,AAAA"));
        assertNull(FileSource.getDataUrlMimeType("https://host/a.png"));
        assertNull(FileSource.getDataUrlMimeType(null));
    }

    @Test
    public void base64IsDecodedInEitherAlphabet() {
        // The PNG signature followed by four bytes whose encoding uses '+' and '/', the two
        // characters in which the standard and url-safe alphabets differ.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, (byte) 0xFB, (byte) 0xFB, (byte) 0xFF, (byte) 0xFF};
        assertArrayEquals(png, FileSource.decodeBase64("iVBORw0KGgr7+///"));
        // The data URL prefix is stripped, and the line break and space inside the payload are
        // skipped.
        assertArrayEquals(png, FileSource.decodeBase64("data:image/png;base64,iVBORw0K\n Ggr7+///"));
        // url-safe: still valid base64 when '-' and '_' are skipped, so DEFAULT alone gives 9 wrong bytes
        assertArrayEquals(png, FileSource.decodeBase64("iVBORw0KGgr7-___"));
        // In the url-safe alphabet, -_8= decodes to 0xFB 0xFF, and the padding is accepted.
        assertArrayEquals(new byte[]{-5, -1}, FileSource.decodeBase64("-_8="));
        // A data URL without a comma has no payload, so the result is null rather than an
        // exception.
        assertNull(FileSource.decodeBase64("data:image/png;base64"));
        // A single character is not valid in either alphabet, so the failure comes out as
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FileSource.decodeBase64("a"));
    }

    @Test
    public void downloadsAreCappedAt50MiB() throws IOException {
        // 50 × 1024 × 1024 = 52,428,800 bytes.
        int cap = 50 * 1024 * 1024;
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request path is the body length to send, for example /52428800.
            long size = Long.parseLong(exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                // The body is written in 1 MiB chunks with the last chunk trimmed to what remains,
                // so exactly size bytes are sent.
                byte[] chunk = new byte[1 << 20];
                for (long left = size; left > 0; left -= chunk.length) {
                    out.write(chunk, 0, (int) Math.min(left, chunk.length));
                }
            } catch (IOException ignored) {
                // the client stops reading past the cap
            }
        });
        server.start();
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
            // A body of exactly the cap is read in full; one byte more fails with this message.
            assertEquals(cap, FileSource.read(url + cap).length);
            IOException tooBig = assertThrows(IOException.class, () -> FileSource.read(url + (cap + 1)));
            assertEquals("the file is too big", tooBig.getMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void galleryNamesTakeAnExtensionFromTheBytesAndAvoidTakenFiles() throws Exception {
        // The null receiver passed to invoke works because getFileName is static.
        Method name = GalleryHelper.class.getDeclaredMethod("getFileName", String.class, String.class, byte[].class, String.class);
        name.setAccessible(true);
        // Only the leading bytes matter here: FF D8 FF gives jpg, GIF8 gives gif and RIFF gives
        // webp.
        byte[] jpg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0};
        byte[] gif = {'G', 'I', 'F', '8'};
        byte[] webp = {'R', 'I', 'F', 'F'};
        // An empty name gets the image_ prefix plus digits, and with a bare base64 source the
        // extension is taken from the bytes.
        assertTrue(((String) name.invoke(null, "", "AAAA", jpg, "image")).matches("image_\\d+\\.jpg"));
        assertEquals("a.gif", name.invoke(null, "a", "AAAA", gif, "image"));
        assertEquals("a.webp", name.invoke(null, "a", "AAAA", webp, "image"));
        // Unrecognised bytes fall back to .png for an image.
        assertEquals("a.png", name.invoke(null, "a", "AAAA", new byte[]{1}, "image"));
        // A data URL's declared type outranks the bytes, so JPEG bytes under an image/png data URL
        // still give a.png.
        assertEquals("a.png", name.invoke(null, "a", PNG_DATA, jpg, "image"));
        // A video name without an extension gets .mp4 whatever the bytes are, and an existing
        // extension such as .webm is kept.
        assertEquals("clip.mp4", name.invoke(null, "clip", "AAAA", jpg, "video"));
        assertEquals("clip.webm", name.invoke(null, "clip.webm", "AAAA", jpg, "video"));

        Method unused = GalleryHelper.class.getDeclaredMethod("getUnusedFile", File.class, String.class);
        unused.setAccessible(true);
        File album = new File(RuntimeEnvironment.getApplication().getFilesDir(), "album");
        album.mkdirs();
        // A name that is not taken comes back unchanged.
        assertEquals("a.png", ((File) unused.invoke(null, album, "a.png")).getName());
        new File(album, "a.png").createNewFile();
        new File(album, "a(1).png").createNewFile();
        new File(album, "clip").createNewFile();
        new File(album, ".nomedia").createNewFile();
        // With a.png and a(1).png both taken, the counter goes before the extension and gives
        // a(2).png; a name without an extension, and one that starts with a dot, gets the counter
        // at the end.
        assertEquals("a(2).png", ((File) unused.invoke(null, album, "a.png")).getName());
        assertEquals("clip(1)", ((File) unused.invoke(null, album, "clip")).getName());
        assertEquals(".nomedia(1)", ((File) unused.invoke(null, album, ".nomedia")).getName());
    }
}
