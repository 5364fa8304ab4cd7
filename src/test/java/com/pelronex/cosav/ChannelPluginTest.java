/*
 * Checks how ChannelPlugin picks a channel code out of an APK. Each test writes a minimal zip with
 * an APK signing block of chosen entries, points the shared Application's sourceDir at it and
 * reads the resolved channelCode. The cases cover a plain hit, skipped entries, files with no
 * channel, and the answer kept once a context is set.
 */
package com.pelronex.cosav;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.getcapacitor.PluginCall;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChannelPluginTest {

    /**
     * The entry id whose value the plugin answers as the channel.
     */
    private static final int CHANNEL = 0x71777777;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reuses the given plugin, so any answer it keeps carries over between calls.
     */
    private String channelOf(ChannelPlugin plugin, File apk) throws Exception {
        app.getApplicationInfo().sourceDir = apk.getPath();
        PluginCall call = new PluginCall();
        plugin.getChannelCode(call);
        return call.getResolved().getString("channelCode");
    }

    private String channelOf(File apk) throws Exception {
        ChannelPlugin plugin = new ChannelPlugin();
        plugin.setContext(app);
        return channelOf(plugin, apk);
    }

    // One signing block entry: 8-byte length, then the 4-byte id and the value.
    private static byte[] entry(long size, int id, String value) {
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        // The length counts the id and value but not itself, hence 8 + size: entry(CHANNEL,
        // "market") has size 10 and takes 18 bytes.
        ByteBuffer b = ByteBuffer.allocate(8 + (int) size).order(ByteOrder.LITTLE_ENDIAN).putLong(size);
        // Sizes under 4 leave no room for an id: entry(2, 0, "") is a length of 2 and two zero
        // bytes.
        if (size >= 4) {
            b.putInt(id).put(v);
        }
        return b.array();
    }

    private static byte[] entry(int id, String value) {
        return entry(4 + value.getBytes(StandardCharsets.UTF_8).length, id, value);
    }

    // An empty zip from java.util.zip, after 32 bytes of file data and a signing block of these
    // entries (none: no block), its central directory offset moved past them.
    private File apk(byte[]... entries) throws Exception {
        ByteArrayOutputStream pairs = new ByteArrayOutputStream();
        for (byte[] e : entries) {
            pairs.write(e);
        }
        // The 24 covers the trailing size copy and the 16-byte magic; the leading size field is
        // not counted, hence size + 8 below.
        int size = pairs.size() + 24;
        // The 22 bytes hold the end of central directory record.
        ByteBuffer apk = ByteBuffer.allocate(32 + (entries.length == 0 ? 0 : size + 8) + 22)
                .order(ByteOrder.LITTLE_ENDIAN).position(32);
        if (entries.length > 0) {
            apk.putLong(size).put(pairs.toByteArray()).putLong(size)
                    .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        new ZipOutputStream(zip).close();
        // Offset 16 of that record, at capacity - 6, holds the central directory offset; the empty
        // directory starts where the record does, so the block ends right before it. With one
        // "market" entry: size 42, capacity 104, offset 82.
        apk.put(zip.toByteArray()).putInt(apk.capacity() - 6, apk.capacity() - 22);
        File file = tmp.newFile();
        Files.write(file.toPath(), apk.array());
        return file;
    }

    @Test
    public void readsTheChannelFromTheSigningBlock() throws Exception {
        assertEquals("market", channelOf(apk(entry(CHANNEL, "market"))));
    }

    @Test
    public void skipsShortEntriesAndOtherIds() throws Exception {
        // Entries of length 0 and 2 and one with another id come before the channel.
        assertEquals("store", channelOf(apk(entry(0, 0, ""), entry(2, 0, ""),
                entry(0x7109871a, "signature"), entry(CHANNEL, "store"))));
    }

    @Test
    public void answersDefaultWithoutAChannel() throws Exception {
        File tooShort = tmp.newFile();
        // Only a zip end signature, shorter than a full 22-byte record.
        Files.write(tooShort.toPath(), new byte[] {0x50, 0x4B, 0x05, 0x06});
        assertEquals("default", channelOf(tooShort));
        assertEquals("default", channelOf(apk()));
        assertEquals("default", channelOf(apk(entry(0x7109871a, "signature"))));
        // A file that does not exist still answers "default".
        assertEquals("default", channelOf(new File(tmp.getRoot(), "missing.apk")));
    }

    @Test
    public void cachesTheFirstAnswerReadFromAContext() throws Exception {
        ChannelPlugin plugin = new ChannelPlugin();
        File apk = apk(entry(CHANNEL, "first"));
        // No context set yet: "default", and it is not kept.
        assertEquals("default", channelOf(plugin, apk));
        plugin.setContext(app);
        assertEquals("first", channelOf(plugin, apk));
        // The first answer is kept even for an APK carrying "second".
        assertEquals("first", channelOf(plugin, apk(entry(CHANNEL, "second"))));
    }
}
