/*
 * Returns a channel code to the web layer, read from the app's own installed APK. getChannelCode
 * calls readChannelCode, which caches its result in a field. On the first lookup it finds the ZIP
 * end-of-central-directory record, follows the central directory offset back to the APK Signing
 * Block, and walks the block's id-value pairs for CHANNEL_BLOCK_ID. If the file has no such entry,
 * or reading it fails, the code is "default".
 */
package com.pelronex.cosav;

import android.content.Context;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@CapacitorPlugin(name = "ChannelPlugin")
public class ChannelPlugin extends Plugin {

    private static final String TAG = "ChannelPlugin";
    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final String DEFAULT_CHANNEL = "default";

    /**
     * Stays null until a lookup finishes; once set, even to the default, later calls do no file
     * I/O.
     */
    private String cachedChannelCode = null;

    @PluginMethod
    public void getChannelCode(PluginCall call) {
        try {
            String channelCode = readChannelCode();
            JSObject ret = new JSObject();
            ret.put("channelCode", channelCode);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get channel code", e);
            JSObject ret = new JSObject();
            ret.put("channelCode", DEFAULT_CHANNEL);
            call.resolve(ret);
        }
    }

    private String readChannelCode() {
        if (cachedChannelCode != null) {
            return cachedChannelCode;
        }

        Context context = getContext();
        if (context == null) {
            return DEFAULT_CHANNEL;
        }

        String apkPath = context.getApplicationInfo().sourceDir;
        String channel = readChannelFromSigningBlock(apkPath);

        cachedChannelCode = (channel != null) ? channel : DEFAULT_CHANNEL;
        Log.i(TAG, "Channel code: " + cachedChannelCode);
        return cachedChannelCode;
    }

    // Looks up the channel entry (id CHANNEL_BLOCK_ID) in the APK Signing Block,
    // which sits right before the central directory.
    private String readChannelFromSigningBlock(String apkPath) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(apkPath, "r");

            long eocdOffset = findEOCD(raf);
            if (eocdOffset < 0) {
                return null;
            }

            // The 4-byte central directory offset sits 16 bytes after the start of the EOCD
            // signature.
            raf.seek(eocdOffset + 16);
            byte[] cdOffsetBytes = new byte[4];
            raf.readFully(cdOffsetBytes);
            // Masking reads the field as unsigned, so offsets above 2^31 stay positive.
            long cdOffset = ByteBuffer.wrap(cdOffsetBytes)
                    .order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;

            // The block footer is 24 bytes (an 8-byte size, then the 16-byte magic) and ends
            // exactly at the central directory, so a smaller offset cannot hold it.
            if (cdOffset < 24) {
                return null;
            }

            raf.seek(cdOffset - 16);
            byte[] magic = new byte[16];
            raf.readFully(magic);
            String magicStr = new String(magic, "UTF-8");
            if (!"APK Sig Block 42".equals(magicStr)) {
                return null;
            }

            raf.seek(cdOffset - 24);
            byte[] sizeBytes = new byte[8];
            raf.readFully(sizeBytes);
            long blockSize = ByteBuffer.wrap(sizeBytes)
                    .order(ByteOrder.LITTLE_ENDIAN).getLong();

            // The stored size leaves out the block's leading 8-byte size copy, so this lands on
            // the first pair. For example, with cdOffset 1000 and blockSize 100, the pairs run
            // from 900 to 976.
            long blockStart = cdOffset - blockSize;

            long pos = blockStart;
            // The pairs stop where the 24-byte footer begins.
            long endPos = cdOffset - 24;

            // Each entry: 8-byte length, then 4-byte id and value
            while (pos < endPos) {
                raf.seek(pos);
                raf.readFully(sizeBytes);
                long entrySize = ByteBuffer.wrap(sizeBytes)
                        .order(ByteOrder.LITTLE_ENDIAN).getLong();
                pos += 8;

                // A length too short to hold an id is stepped over. A length of 0 moves on by the
                // 8 length bytes alone.
                if (entrySize < 4) {
                    pos += entrySize;
                    continue;
                }

                raf.seek(pos);
                byte[] idBytes = new byte[4];
                raf.readFully(idBytes);
                int id = ByteBuffer.wrap(idBytes)
                        .order(ByteOrder.LITTLE_ENDIAN).getInt();

                if (id == CHANNEL_BLOCK_ID) {
                    // The value is the rest of the entry after the id, and it is read straight on
                    // from the id bytes.
                    byte[] valueBytes = new byte[(int) (entrySize - 4)];
                    raf.readFully(valueBytes);
                    return new String(valueBytes, "UTF-8");
                }

                // pos is already past the length field, so adding entrySize reaches the next
                // pair's length.
                pos += entrySize;
            }

            return null;

        } catch (IOException e) {
            Log.e(TAG, "Failed to read signing block", e);
            return null;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // Scans backwards for the End of Central Directory signature (PK\5\6)
    // within the last 22 + 65535 bytes of the file.
    private long findEOCD(RandomAccessFile raf) throws IOException {
        long fileLength = raf.length();
        // 65557 is the 22-byte minimal EOCD plus the 65535-byte maximum comment.
        int maxScanSize = (int) Math.min(fileLength, 65557L);
        byte[] buffer = new byte[maxScanSize];

        long scanStart = fileLength - maxScanSize;
        raf.seek(scanStart);
        raf.readFully(buffer);

        // The scan starts 22 bytes from the end because an EOCD needs that many bytes. It goes
        // backwards, so the last match wins. A file shorter than 22 bytes never enters the loop
        // and returns -1.
        for (int i = buffer.length - 22; i >= 0; i--) {
            if (buffer[i] == 0x50 && buffer[i + 1] == 0x4B
                    && buffer[i + 2] == 0x05 && buffer[i + 3] == 0x06) {
                return scanStart + i;
            }
        }

        return -1;
    }
}
