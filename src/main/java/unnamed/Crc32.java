/*
 * Computes table-driven CRC-32 checksums over byte ranges; initCrcTable must run before crc32,
 * which otherwise reads a null table.
 */
package unnamed;

public class Crc32
  {
  private static int[] crcTable;

  public static void initCrcTable()
    {
    crcTable = new int[256];
    buildCrcTable();
    }

  public static int crc32(byte[] data, int idx, int len)
    {
    int crc = -1;
    for (int i = 0; i < len; i++)
      {
      int t;
      // Unsigned right shift by 8
      if (crc >= 0)
        t = crc >> 8;
      else
        t = (crc ^ Integer.MIN_VALUE) >> 8 | 8388608;

      int index = (crc ^ data[idx + i]) & 255;
      crc = crcTable[index] ^ t;
      }
    return crc ^ -1;
    }

  private static void buildCrcTable()
    {
    for (int i = 0; i < 256; i++)
      {
      int crc = i;
      for (int j = 0; j < 8; j++)
        {
        if ((crc & 1) != 0)
          crc = -306674912 ^ (crc >> 1 < 0 ? crc >> 1 ^ Integer.MIN_VALUE : crc >> 1);
        else
          crc = crc >> 1 < 0 ? crc >> 1 ^ Integer.MIN_VALUE : crc >> 1;
        }
      crcTable[i] = crc;
      }
    }
  }
