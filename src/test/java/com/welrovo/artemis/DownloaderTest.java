/*
 * Exercises Downloader against a local ContentServer that serves a temporary folder. A JSON
 * file-info list is fetched first; then a.bin is downloaded into the app's files directory and
 * checked against the CRC given in that list. The exec calls run asynchronously.
 * download_status_get is awaited while it answers "0" and then gives "1" or "-1". The URL and
 * file-name setters must come before the exec call that uses them. Error category and code are
 * read after a failure.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.NativeActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ContentServer;
import stubs.Engine;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();
    private final byte[] data = new byte[5000];
    private ContentServer server;

    @Before
    public void serve() throws Exception {
        // Each byte is i*31 truncated to a byte, so the content is not uniform and a misplaced
        // range would change both the CRC and the compare.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        Files.write(folder.getRoot().toPath().resolve("a.bin"), data);
        server = new ContentServer(folder.getRoot().toPath(), 0);
        Downloader.download_init(activity, "");
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /** Serves the file info list with the given crc for a.bin, and fetches it. */
    private String fileInfo(String crc) throws Exception {
        // The list maps a file name to its version, size and CRC. The size is data.length (5000),
        // and the CRC string is what a later download is checked against.
        Files.writeString(folder.getRoot().toPath().resolve("info.json"),
                "{\"a.bin\":{\"version\":7,\"size\":" + data.length + ",\"crc\":\"" + crc + "\"}}");
        return fetchFileInfo("/info.json");
    }

    private String fetchFileInfo(String path) throws Exception {
        Downloader.info_url_set(activity, server.url() + path);
        Downloader.download_exec_file_info(activity, "");
        return Engine.await(() -> Downloader.download_status_get(activity, ""), "0");
    }

    private String download() throws Exception {
        Downloader.base_url_set(activity, server.url() + "/");
        Downloader.file_name_set(activity, "a.bin");
        Downloader.download_exec(activity, "");
        return Engine.await(() -> Downloader.download_status_get(activity, ""), "0");
    }

    /**
     * Gives uppercase hex without zero padding, so a CRC below 0x10000000 gives fewer than eight
     * digits.
     */
    private static String crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return Long.toHexString(crc.getValue()).toUpperCase();
    }

    @Test
    public void fileInfoGivesVersionAndSize() throws Exception {
        // A CRC of "0" is enough here because only the info fetch runs. A name that is not in the
        // list is expected to give version "0".
        assertEquals("1", fileInfo("0"));
        assertEquals("7", Downloader.file_info_version_get(activity, "a.bin"));
        assertEquals("5000", Downloader.file_info_size_get(activity, "a.bin"));
        assertEquals("0", Downloader.file_info_version_get(activity, "unknown.bin"));
    }

    @Test
    public void fileInfoFailuresAreReported() throws Exception {
        // A 404 for the list is expected to give category 5 with code -101. Fetching a.bin, whose
        // bytes are not JSON, is expected to give category 6 with code -104.
        assertEquals("-1", fetchFileInfo("/missing.json"));
        assertEquals("5", Downloader.download_error_get(activity, ""));
        assertEquals("-101", Downloader.download_error_code_get(activity, ""));

        assertEquals("-1", fetchFileInfo("/a.bin"));
        assertEquals("6", Downloader.download_error_get(activity, ""));
        assertEquals("-104", Downloader.download_error_code_get(activity, ""));
    }

    @Test
    public void wholeFileLandsInTheFilesDir() throws Exception {
        // With the true CRC the download passes, and the received bytes and percent both cover all
        // 5000 bytes.
        fileInfo(crc(data));
        assertEquals("1", download());
        File saved = new File(Downloader.file_save_path_get(activity, ""), "a.bin");
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        assertEquals("5000", Downloader.file_size_get(activity, "a.bin"));
        assertEquals("5000", Downloader.download_received_bytes_get(activity, ""));
        assertEquals("1.0", Downloader.download_file_percent_get(activity, ""));
    }

    @Test
    public void partialFileIsResumedWithRange() throws Exception {
        fileInfo(crc(data));
        // a.bin.temp holding the first 1200 bytes acts as an interrupted download. With Range
        // honoured, only 5000 - 1200 = 3800 bytes are fetched, and the temp file must be gone
        // after success.
        Path temp = activity.getFilesDir().toPath().resolve("a.bin.temp");
        Files.write(temp, Arrays.copyOf(data, 1200));
        assertEquals("1", download());
        assertArrayEquals(data, Files.readAllBytes(activity.getFilesDir().toPath().resolve("a.bin")));
        assertEquals("3800", Downloader.download_received_bytes_get(activity, ""));
        assertFalse(Files.exists(temp));
    }

    @Test
    public void partialFileIsReplacedWhenTheServerIgnoresRange() throws Exception {
        // Without Range support the server answers 200 with all 5000 bytes. The 1200 bytes already
        // on disk must then be dropped rather than appended to, or the file would be 6200 bytes
        // and fail the compare.
        server.acceptRanges(false);
        fileInfo(crc(data));
        Files.write(activity.getFilesDir().toPath().resolve("a.bin.temp"), Arrays.copyOf(data, 1200));
        assertEquals("1", download());
        assertArrayEquals(data, Files.readAllBytes(activity.getFilesDir().toPath().resolve("a.bin")));
    }

    @Test
    public void fileMissingFromTheInfoListFails() throws Exception {
        // No info list has been fetched, so a.bin has no entry and the download is expected to
        // fail.
        assertEquals("-1", download());
    }

    @Test
    public void crcMismatchFailsAndDropsTheTempFile() throws Exception {
        // With a wrong CRC the bytes arrive but fail the check, giving category 3 and code -204.
        // Neither the temp file nor the final file is left behind.
        fileInfo("1234");
        assertEquals("-1", download());
        assertEquals("3", Downloader.download_error_get(activity, ""));
        assertEquals("-204", Downloader.download_error_code_get(activity, ""));
        assertFalse(new File(activity.getFilesDir(), "a.bin.temp").exists());
        assertFalse(new File(activity.getFilesDir(), "a.bin").exists());
    }
}
