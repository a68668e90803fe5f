/*
 * Loads a fixed set of 90 strings from a resource into a shared static array. The resource holds
 * two modified-UTF-8 strings: first all the texts joined together, then one char per text giving
 * that text's length.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringTable
{

    
    public static String[] strings = new String[90];

    
    public static void load(String filename) throws IOException
    {
        InputStream is = strings.getClass().getResourceAsStream(filename);
        if (is == null)
        {
            throw new IOException(new StringBuffer(filename).append(
                    ": File not found").toString());
        }
        DataInputStream dis = new DataInputStream(is);
        String buffer;
        String sizes;
        try
        {
            buffer = dis.readUTF();
            sizes = dis.readUTF();
        } finally
        {
            dis.close();
        }
        int size = sizes.length();
        // A length string of any other size means the resource does not match the 90 slots.
        if (size != 90)
        {
            throw new IOException(new StringBuffer("Wrong string count: ")
                    .append(size).toString());
        }
        int start = 0;
        // Slices the joined text by the lengths in order; lengths 3 and 5 over "abcdefgh" give
        // "abc" and then "defgh".
        for (int i = 0; i < 90; i++)
        {
            int len = sizes.charAt(i) & 65535;
            strings[i] = buffer.substring(start, start + len);
            start += len;
        }
    }

}
