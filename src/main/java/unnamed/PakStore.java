/*
 * Reads named byte blobs from jar resources or MIDP record stores and writes them back to record
 * stores. Every store holds the data in record 1 and a one-byte flag in record 2 that marks record
 * 1 as packed. Storing a name ending in ".pak" checks an IGL archive and splits it into one store
 * per entry, named TEMP_PREFIX plus the archive base name plus the entry name, plus an index store
 * under the archive name that clearPak walks to delete them. loadPak and load rebuild that
 * prefixed name, and probeStore picks a resource or a store. Multi-byte fields are big-endian.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class PakStore {
    /**
     * Marks per-entry stores; store and clearPak refuse names starting with it.
     */
    private static final String TEMP_PREFIX = new String("z9q");
    private static final String PAK_EXTENSION = new String(".pak");
    /**
     * One shared buffer for the record 2 flag, written by saveRecords and read by
     * loadFromRecordStore, so it holds whatever the last call put there.
     */
    private static final byte[] FLAG_BYTES = new byte[]{0};

    /**
     * E.g. pakName "golf.pak" and entry "hole1" give TEMP_PREFIX + "golf" + "hole1"; a pak name
     * without a dot is used whole, and a null or empty one leaves entry as the store name. A
     * resource of that name wins over a record store; anything else yields null.
     */
    public static final byte[] load(String pakName, String entry) {
        String storeName;

        if (null != pakName && pakName.length() != 0) {
            storeName = (pakName.lastIndexOf('.') == -1) ? (new StringBuffer()
                    .append(TEMP_PREFIX).append(pakName).append(entry)).toString()
                    : (new StringBuffer().append(TEMP_PREFIX)
                    .append(pakName.substring(0, pakName.lastIndexOf('.'))).append(entry))
                    .toString();
        } else {
            storeName = entry;
        }

        switch (probeStore(storeName)) {
            case 1:
                return loadFromResource(storeName);
            case 2:
                return loadFromRecordStore(storeName);
        }

        return null;
    }

    /**
     * Only prefixed entry stores consult the flag; when it is nonzero, record 1 is unpacked
     * through Decompressor. Any failure returns null, and the store is closed either way.
     */
    private static final byte[] loadFromRecordStore(String name) {
        RecordStore store = null;

        try {
            byte[] result;

            store = RecordStore.openRecordStore(name, false);

            if (!name.startsWith(TEMP_PREFIX)) {
                result = store.getRecord(1);
            } else {
                byte[] record = store.getRecord(1);
                store.getRecord(2, FLAG_BYTES, 0);

                if (FLAG_BYTES[0] == 0) {
                    result = record;
                } else {
                    // the first four bytes hold the unpacked size
                    result = Decompressor.decode(record, 4, readInt(record, 0));
                }
            }

            return result;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The size comes from reading the whole resource once, then a second stream fills the buffer,
     * each read advancing offset and shrinking remaining until it reaches 0. A missing or empty
     * resource returns null.
     */
    private static final byte[] loadFromResource(String name) {
        int remaining = resourceSize(name);
        int offset = 0;
        int read = 0;

        if (remaining <= 0) {
            return null;
        }

        byte[] buffer = new byte[remaining];
        InputStream stream = null;

        try {
            // Calling getClass on the name yields String's class; the leading slash makes the path
            // absolute from the jar root.
            stream = name
                    .getClass()
                    .getResourceAsStream(
                            (new StringBuffer().append("/").append(name))
                            .toString()
                    );
            for (; remaining > 0; remaining -= read) {
                read = stream.read(buffer, offset, remaining);
                offset += read;
            }

            return buffer;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Get size of resource stream
     *
     * @param name A path to resource file relative to the root of the jar
     * @return size or 0 if it fails
     */
    public static final int resourceSize(String name) {
        // The stream length is not known in advance, so it is read to the end in 32-byte chunks
        // and counted.
        byte[] chunk = new byte[32];
        InputStream stream = name
                .getClass()
                .getResourceAsStream(
                        (new StringBuffer().append("/").append(name)).toString()
                );
        int total = 0;
        int read = 0;

        if (stream == null) {
            return 0;
        }

        try {
            while ((read = stream.read(chunk)) != -1) {
                total += read;
            }

            return total;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * E.g. "golf/hole1" becomes pak "golf.pak" and entry "hole1"; with no slash, or only a leading
     * one, the pak name is null and the trimmed text after any slash is the store name.
     */
    public static final byte[] loadPak(String path) {
        return load(pakNameOf(path), entryName(path));
    }

    private static String pakNameOf(String path) {
        if (path == null) {
            return null;
        }

        int slash = path.indexOf('/');
        return (slash <= 0) ? null : ((new StringBuffer().append(
                path.substring(0, slash)).append(PAK_EXTENSION)).toString());
    }

    private static String entryName(String path) {
        return path.substring(1 + path.indexOf('/')).trim();
    }

    /**
     * Refuses missing or short data, prefixed names, names outside 1 to 16 characters, names of
     * bundled resources and names whose store cannot be probed. Other names are written as one
     * two-record store, while ".pak" names are unpacked by saveEntries after any existing archive
     * is cleared.
     */
    public static final boolean store(String name, byte[] data, int length, boolean decompress) {
        if (data == null || data.length < length) {
            return false;
        }

        if (name.startsWith(TEMP_PREFIX)) {
            return false;
        }

        if (name.length() < 1 || name.length() > 16) {
            return false;
        }

        int state = probeStore(name);

        if (state == 1) {
            return false;
        }

        if (state == -1) {
            return false;
        }

        try {
            // A name under four characters gives a negative offset, so regionMatches returns false
            // and it is handled as a plain store.
            if (!name.regionMatches(true, name.length() - 4, PAK_EXTENSION, 0, 4)) {
                if (saveRecords(name, data, length, false)) {
                    return true;
                } else {
                    return false;
                }
            }

            if (state != 2 || clearPak(name)) {
                if (saveEntries(name, data, decompress)) {
                    return true;
                }

                return false;
            }

            return false;
        } catch (Exception e) {
            // Exceptions reach the caller as a RuntimeException whose message is the class name
            // followed by the original message.
            throw new RuntimeException((new StringBuffer().append(e.getClass()
                    .toString())).append(e.getMessage()).toString());
        }
    }

    /**
     * Unpacks an IGL archive into one record store per entry plus an index store.
     */
    private static final boolean saveEntries(String name, byte[] data, boolean decompress) {
        RecordStore store = null;

        ByteArrayInputStream input = new ByteArrayInputStream(data);
        String[] names = null;
        int written = 0;
        String prefixName = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            long available = store.getSizeAvailable();

            // opened only to ask for the space: the index is stored in it again at the end
            store.closeRecordStore();
            store = null;
            RecordStore.deleteRecordStore(name);

            // The archive needs its own size plus a fixed 5120 bytes free, else nothing is
            // written.
            if (available < (long) (data.length + 5120)) {
                return false;
            }
            // The header must be the characters I, G, L, then a byte equal to
            // ResourceCache.KIND_RAW and a byte equal to 1; one more byte is skipped before the
            // two-byte entry count.
            if (((char) input.read()) != 'I' ||
                    ((char) input.read()) != 'G' ||
                    ((char) input.read()) != 'L' ||
                    input.read() != ResourceCache.KIND_RAW.intValue() ||
                    input.read() != 1) {
                return false;
            }

            input.read();
            byte[] countBytes = new byte[2];
            input.read(countBytes);
            int count;
            names = new String[count = readShort(countBytes, 0)];

            for (short i = 0; i < count; i++) {
                // Each directory entry is a length byte, that many name bytes, then four bytes
                // that are skipped.
                byte nameLength = (byte) input.read();
                byte[] nameBytes = new byte[nameLength];
                input.read(nameBytes);
                names[i] = new String(nameBytes);
                names[i] = names[i].trim();
                input.read();
                input.read();
                input.read();
                input.read();
                // yield lets other threads run between entries of a long archive.
                Thread.currentThread().yield();
            }

            // E.g. "golf.pak" gives TEMP_PREFIX + "golf", the same prefix load builds.
            prefixName = (new StringBuffer().append(TEMP_PREFIX).append(
                    name.substring(0, name.lastIndexOf('.')))).toString();
            byte[] sizeBytes = new byte[4];
            byte[] entryData = null;

            // Each body is a 4-byte stored size, a 4-byte full size, then the stored bytes; equal
            // sizes mean unpacked data. With decompress set, packed data is unpacked now and
            // storedSize set to fullSize so the flag is written as 0; otherwise the packed bytes
            // get a 4-byte size header that loadFromRecordStore reads back.
            for (short i = 0; i < count; ++i) {
                input.read(sizeBytes);
                int storedSize = readInt(sizeBytes, 0);
                input.read(sizeBytes);
                int fullSize = readInt(sizeBytes, 0);

                if (storedSize == fullSize) {
                    entryData = new byte[fullSize];
                    input.read(entryData, 0, fullSize);
                } else if (decompress) {
                    byte[] packed = new byte[storedSize];
                    input.read(packed, 0, storedSize);
                    entryData = Decompressor.decode(packed, 0, fullSize);
                    storedSize = fullSize;
                } else {
                    // keep it packed, prefixed with the unpacked size
                    entryData = new byte[4 + storedSize];
                    input.read(entryData, 4, storedSize);
                    writeInt(fullSize, entryData, 0);
                }

                try {
                    // Counted before saving so the cleanup also deletes a store left half written
                    // by a failed save.
                    ++written;
                    if (!saveRecords(
                            (new StringBuffer().append(prefixName).append(
                                    names[i])).toString(), entryData, entryData.length,
                            storedSize != fullSize
                    )) {
                        throw new Exception(names[i]);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e.getMessage());
                }

                Thread.currentThread().yield();
            }

            // The index is a 2-byte count, then a length byte and the name bytes per entry; e.g.
            // names "a" and "bc" need 2 + 2 + 3 = 7 bytes.
            int indexSize = 2;

            for (short i = 0; i < written; ++i) {
                indexSize = 1 + indexSize + names[i].getBytes().length;
            }

            byte[] index = new byte[indexSize];
            writeShort((short) count, index, 0);
            int pos = 2;

            for (short i = 0; i < written; ++i) {
                index[pos] = (byte) names[i].getBytes().length;
                ++pos;
                System.arraycopy(names[i].getBytes(), 0, index, pos,
                        index[pos - 1] & 0xff);
                // The length is read back masked with 0xff so lengths from 128 to 255 stay
                // positive.
                pos += index[pos - 1] & 0xff;
                Thread.currentThread().yield();
            }

            if (!saveRecords(name, index, index.length, false)) {
                throw new Exception(name);
            }
            return true;
        } catch (Exception e) {
            // Any failure, including the RuntimeException raised for a failed entry, deletes the
            // index store and every entry store counted in written, then returns false.
            deleteStore(name);
            for (int i = 0; i < written; i++) {
                try {
                    deleteStore(new StringBuffer().append(prefixName).append(names[i]).toString());
                } catch (Exception e1) {
                }
                Thread.currentThread().yield();
            }
            return false;
        } finally {
            try {
                if (null != input) {
                    input.close();
                }
            } catch (Exception e) {
            }
            try {
                if (null != store) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * A new store first gets two empty records, which must receive ids 1 and 2; an existing store
     * is overwritten in place. Record 1 takes the first length bytes of data and record 2 the
     * flag, 1 when compressed. Errors give false, and the store is closed either way.
     */
    private static final boolean saveRecords(String name, byte[] data, int length,
                                             boolean compressed) throws Exception {
        RecordStore store = null;
        int recordId = 0;

        if (data.length < length) {
            return false;
        }

        try {
            store = RecordStore.openRecordStore(name, true);

            if (store.getNumRecords() == 0) {
                recordId = store.addRecord(null, 0, 0);

                if (1 != recordId) {
                    return false;
                }

                recordId = store.addRecord(null, 0, 0);

                if (2 != recordId) {
                    return false;
                }
            }

            store.setRecord(1, data, 0, length);
            FLAG_BYTES[0] = 0;

            if (compressed) {
                FLAG_BYTES[0] = 1;
            }

            store.setRecord(2, FLAG_BYTES, 0, 1);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Both records are emptied before the store is deleted; if the store cannot be opened, the
     * message is printed and nothing is deleted. A failed delete is ignored.
     */
    private static final void deleteStore(String name) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            store.setRecord(1, null, 0, 0);
            store.setRecord(2, null, 0, 0);
        } catch (Exception e) {

            System.out.println(e.getMessage());
            return;
        } finally {
            try {
                if (null != store) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Only unprefixed names holding a filled store are cleared. A plain name is deleted directly;
     * a ".pak" name reads its index, deletes each TEMP_PREFIX + base + entry store and then the
     * index store. Any exception yields false, and System.gc runs on both paths.
     */
    public static final boolean clearPak(String name) {
        if (name.startsWith(TEMP_PREFIX)) {
            return false;
        }

        if (probeStore(name) != 2) {
            return false;
        }

        try {
            if (!name.regionMatches(true, name.length() - 4, PAK_EXTENSION, 0, 4)) {
                deleteStore(name);
                return true;
            }

            byte[] index = loadFromRecordStore(name);
            int pos = 0;
            short count = readShort(index, pos);
            pos += 2;

            String prefixName = (new StringBuffer().append(TEMP_PREFIX).append(
                    name.substring(0, name.lastIndexOf('.')))).toString();
            short i = 0;

            for (i = 0; i < count; i++) {
                // Name lengths are masked with 255 to match how saveEntries wrote them.
                byte[] nameBytes = new byte[index[pos] & 255];

                pos++;

                System.arraycopy(index, pos, nameBytes, 0, nameBytes.length);
                pos += nameBytes.length;

                String entry = new String(nameBytes);
                deleteStore(prefixName + entry);
            }

            deleteStore(name);
            System.gc();
            return true;
        } catch (Exception e) {
        }

        System.gc();
        return false;
    }

    /**
     * @return 1 for a bundled resource, 2 for a filled record store,
     *         0 if missing or empty, -1 on error
     */
    private static final int probeStore(String name) {
        // Resources are checked first, so a bundled resource hides a record store of the same
        // name.
        InputStream stream = name.getClass().getResourceAsStream(
                (new StringBuffer().append("/").append(name)).toString());

        if (null != stream) {
            try {
                stream.close();
            } catch (Exception e) {
            }
            return 1;
        }

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            // An existing store with an empty record 1, such as one deleteStore emptied but could
            // not delete, counts as missing.
            return (0 != store.getRecordSize(1)) ? 2 : 0;
        } catch (RecordStoreNotFoundException e) {
            return 0;
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * True for a bundled resource or a store with a non-empty record 1.
     */
    public static final boolean exists(String name) {
        return probeStore(name) > 0;
    }

    /**
     *
     * @param dest destination byte array
     * @param destOffset destination offset
     * @param src source byte array
     * @param srcOffset source offset
     * @param count bytes count to copy
     * @return count copied or -1 if it fails
     */
    public static final int copyBytes(byte[] dest, int destOffset, byte[] src, int srcOffset,
                                      int count) {
        try {
            System.arraycopy(src, srcOffset, dest, destOffset, count);
            return count;
        } catch (Exception e) {
        }

        return -1;
    }

    public static final byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    /**
     * Big-endian; e.g. bytes 0x01 0x02 give 258, and 0xFF 0xFF give -1 after the cast to short.
     */
    public static final short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 255) << 8) + (data[++offset] & 255));
    }

    /**
     * Big-endian over four bytes; e.g. 0x00 0x00 0x01 0x00 gives 256.
     */
    public static final int readInt(byte[] data, int offset) {
        return ((data[offset] & 255) << 24) + ((data[++offset] & 255) << 16)
                + ((data[++offset] & 255) << 8) + ((data[++offset] & 255));
    }

    public static final int writeByte(byte value, byte[] data, int offset) {
        data[offset] = value;
        return 1;
    }

    /**
     * Writes the high byte first, matching readShort, and returns the 2 bytes written.
     */
    public static final int writeShort(short value, byte[] data, int offset) {
        data[offset++] = (byte) (value >> 8 & 255);
        data[offset++] = (byte) (value & 255);
        return 2;
    }

    /**
     * Writes the four bytes high first, matching readInt, and returns 4.
     */
    public static final int writeInt(int value, byte[] data, int offset) {
        data[offset++] = (byte) (value >> 24 & 255);
        data[offset++] = (byte) (value >> 16 & 255);
        data[offset++] = (byte) (value >> 8 & 255);
        data[offset++] = (byte) (value & 255);
        return 4;
    }

}
