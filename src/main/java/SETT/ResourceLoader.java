package SETT;

import java.io.DataInputStream;

/**
 * Reads the resources of a resource pack on the class path.
 */
final class ResourceLoader {

    /** MIME type of each resource type code. */
    private static final String[] CONTENT_TYPES = { "audio/midi", "audio/x-wav" };

    /**
     * Type code of the resource last read by readResource, for use as an index into CONTENT_TYPES.
     */
    static int lastResourceType;

    private static String packPath;
    private static int[] types;
    private static byte[][] resources;

    /**
     * A pack holds the resource count, then each resource as a type byte, its length and its
     * bytes. Opening the pack that is already open does nothing.
     */
    static void openPack(String path) throws Exception {
        // Reopening the same path keeps the arrays already read. A null path throws here.
        if (path.equals(packPath)) {
            return;
        }
        DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
        try {
            int count = in.readInt();
            types = new int[count];
            resources = new byte[count][];
            for (int i = 0; i < count; i++) {
                types[i] = in.readUnsignedByte();
                resources[i] = new byte[in.readInt()];
                in.readFully(resources[i]);
            }
        } finally {
            in.close();
        }
        // Set only after the whole pack has been read, so a pack whose read failed is read again
        // on the next open.
        packPath = path;
    }

    /**
     * The id must lie in 0 to count - 1 of the open pack.
     */
    static byte[] readResource(int id) {
        lastResourceType = types[id];
        return resources[id];
    }

    static String getContentType(int type) {
        return CONTENT_TYPES[type];
    }
}
