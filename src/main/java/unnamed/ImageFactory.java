/*
 * Turns palette-indexed image data into lcdui Images by assembling an uncompressed PNG byte by
 * byte, and loads palettes and sprite data from indexed resource files. Those files start with an
 * entry count and one 2-byte size per entry, and both loaders skip to the requested entry using
 * the sizes. buildPngImage can mirror or rotate the raster and recolour the palette through bits
 * of transform.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ImageFactory
  {
  // Builds an indexed-colour PNG in memory from a palette and a raster of palette indices
  public static Image buildPngImage(byte[] paletteData, byte[][] raster, int transparentIndex, int transform)
    {
    int height = raster.length;
    int width = raster[0].length;
    // Bits 4 and 16 turn the image a quarter, so output width and height trade places.
    if ((transform & 4) != 0 || (transform & 16) != 0)
      {
      int tmp = width;
      width = height;
      height = tmp;
      }

    int paletteIndexMax = paletteData.length;
    boolean hasTransparency = transparentIndex >= 0 && transparentIndex < paletteIndexMax;
    // Each row gets one extra leading byte for the PNG filter type, e.g. 16 wide by 8 high gives 8
    // * 17 = 136 bytes.
    int imageDataSize = height * (width + 1);
    int bufferSize = 93 + paletteIndexMax + imageDataSize;
    if (hasTransparency)
      bufferSize += 13;

    byte[] imageBuffer = new byte[bufferSize];
    int idx = 0;
    Bytes.writeInt(imageBuffer, idx, -1991225785);
    idx += 4;
    Bytes.writeInt(imageBuffer, idx, 218765834);
    idx += 4;

    // Each chunk is length, type, data, then a CRC over type and data only; this header holds
    // width, height, bit depth 8 and colour type 3 (indexed).
    Bytes.writeInt(imageBuffer, idx, 13);
    idx += 4;
    Bytes.writeInt(imageBuffer, idx, 1229472850);
    idx += 4;
    Bytes.writeInt(imageBuffer, idx, width);
    idx += 4;
    Bytes.writeInt(imageBuffer, idx, height);
    idx += 4;
    imageBuffer[idx] = 8;
    idx++;
    imageBuffer[idx] = 3;
    idx++;
    Bytes.writeMedium(imageBuffer, idx, 0);
    idx += 3;
    // 17 bytes back covers the 4 type bytes and 13 data bytes.
    int crc = Crc32.crc32(imageBuffer, idx - 17, 17);
    Bytes.writeInt(imageBuffer, idx, crc);
    idx += 4;

    // The palette length is written as a byte count, three bytes per colour.
    Bytes.writeInt(imageBuffer, idx, paletteIndexMax);
    idx += 4;
    Bytes.writeInt(imageBuffer, idx, 1347179589);
    idx += 4;

    int startPalIdx = idx;
    boolean convertMode = (transform & 32) != 0;
    boolean darkenMode = (transform & 64) != 0;
    boolean brightenMode = (transform & 128) != 0;
    boolean colorizeMode = (transform & 256) != 0;
    if (!(convertMode || darkenMode || brightenMode || colorizeMode))
      {
      System.arraycopy(paletteData, 0, imageBuffer, startPalIdx, paletteIndexMax);
      idx += paletteIndexMax;
      }
    else
      {
      // Effects apply in the order grey, darken, brighten, red tint, each seeing the result of the
      // previous ones.
      for (int i = 0; i < paletteIndexMax; i += 3)
        {
        int r = Bytes.readUnsignedByte(paletteData, i);
        int g = Bytes.readUnsignedByte(paletteData, i+1);
        int b = Bytes.readUnsignedByte(paletteData, i+2);

        if (convertMode)
          {
          int avg = (r + g + b) / 3;
          r = g = b = avg;
          }

        if (darkenMode)
          {
          // Integer steps keep about two fifths: 200 loses 200 / 5 * 3 = 120 and becomes 80.
          r -= r / 5 * 3;
          g -= g / 5 * 3;
          b -= b / 5 * 3;
          }

        if (brightenMode)
          {
          // Triples each channel then clamps, so 60 becomes 180 and 100 becomes 255.
          r += r + r;
          g += g + g;
          b += b + b;
          if (r > 255)
            r = 255;
          if (g > 255)
            g = 255;
          if (b > 255)
            b = 255;
          }

        if (colorizeMode)
          {
          // Moves a third of green and blue into red: g 90 and b 60 give u 30 and v 20, so red
          // gains 50, green drops to 60 and blue to 40.
          int u = g / 3;
          int v = b / 3;

          r += u + v;
          if (r > 255)
            r = 255;

          g -= u;
          b -= v;
          }

        imageBuffer[idx] = (byte)r;
        idx++;
        imageBuffer[idx] = (byte)g;
        idx++;
        imageBuffer[idx] = (byte)b;
        idx++;
        }
      }

    // The transparent colour is moved to palette slot 0
    if (hasTransparency)
      {
      int p = startPalIdx + transparentIndex * 3;

      int r = Bytes.readUnsignedByte(imageBuffer, p);
      int g = Bytes.readUnsignedByte(imageBuffer, p + 1);
      int b = Bytes.readUnsignedByte(imageBuffer, p + 2);

      imageBuffer[p] = imageBuffer[startPalIdx];
      imageBuffer[p + 1] = imageBuffer[startPalIdx + 1];
      imageBuffer[p + 2] = imageBuffer[startPalIdx + 2];

      imageBuffer[startPalIdx] = (byte)r;
      imageBuffer[startPalIdx + 1] = (byte)g;
      imageBuffer[startPalIdx + 2] = (byte)b;
      }

    crc = Crc32.crc32(imageBuffer, idx - paletteIndexMax - 4, paletteIndexMax + 4);
    Bytes.writeInt(imageBuffer, idx, crc);
    idx += 4;

    if (hasTransparency)
      {
      // A transparency chunk with one alpha entry of 0 makes palette slot 0 fully transparent and
      // leaves the other slots opaque.
      Bytes.writeInt(imageBuffer, idx, 1);
      idx += 4;
      Bytes.writeInt(imageBuffer, idx, 1951551059);
      idx += 4;
      imageBuffer[idx] = 0;
      idx++;

      crc = Crc32.crc32(imageBuffer, idx - 1 - 4, 5);
      Bytes.writeInt(imageBuffer, idx, crc);
      idx += 4;
      }

    // The zlib data is 3 leading bytes, the 2-byte block length and its complement, the raw rows,
    // then the 4-byte Adler-32.
    int imageDataLength = 7 + imageDataSize + 4;
    Bytes.writeInt(imageBuffer, idx, imageDataLength);
    idx += 4;
    Bytes.writeInt(imageBuffer, idx, 1229209940);
    idx += 4;

    Bytes.writeMedium(imageBuffer, idx, 7904257);
    idx += 3;

    // Deflate expects the block length low byte first; the swapped value supplies that order for
    // both the length and its complement.
    int swappedImageSize = swap16(imageDataSize);
    Bytes.writeShort(imageBuffer, idx, swappedImageSize);
    idx += 2;
    Bytes.writeShort(imageBuffer, idx, ~swappedImageSize);
    idx += 2;

    boolean mirrorHorizontal = (transform & 1) != 0;
    boolean mirrorVertical = (transform & 2) != 0;
    boolean swap = (transform & 4) != 0;
    boolean rotateHalf = (transform & 8) != 0;
    boolean rotate90 = (transform & 16) != 0;
    for (int y = 0; y < height; y++)
      {
      imageBuffer[idx] = 0;
      idx++;

      for (int x = 0; x < width; x++)
        {
        int srcx = x;
        int srcy = y;

        // Source coordinates are mapped in order: mirrors, then bit 4, then the half turn of bit
        // 8, then bit 16; later steps see earlier results.
        if (mirrorHorizontal)
          srcx = width - srcx - 1;
        if (mirrorVertical)
          srcy = height - srcy - 1;
        if (swap)
          {
          srcy = width - 1 - srcx;
          srcx = y;
          }
        if (rotateHalf)
          {
          srcy = height - 1 - srcy;
          srcx = width - 1 - srcx;
          }
        if (rotate90)
          {
          srcx = height - 1 - srcy;
          srcy = x;
          }

        int paletteIndex = Bytes.readUnsignedByte(raster[srcy], srcx);
        // Pixel indices are swapped to match the palette swap, so colours look unchanged while
        // slot 0 carries the transparency.
        if (hasTransparency)
          {
          if (paletteIndex == transparentIndex)
            {
            paletteIndex = 0;
            }
          else if (paletteIndex == 0)
            {
            paletteIndex = transparentIndex;
            }
          }

        imageBuffer[idx] = (byte)paletteIndex;
        idx++;
        }
      }

    int checksum = adler32(imageBuffer, idx - imageDataSize, imageDataSize);
    Bytes.writeInt(imageBuffer, idx, checksum);
    idx += 4;

    // The image chunk CRC spans its type, the 3 leading bytes, length and complement, the rows and
    // the Adler-32.
    int imageCrcDataSize = 4 + imageDataSize + 2 + 2 + 3 + 4;
    crc = Crc32.crc32(imageBuffer, idx - imageCrcDataSize, imageCrcDataSize);
    Bytes.writeInt(imageBuffer, idx, crc);
    idx += 4;

    // A zero-length end chunk closes the file.
    Bytes.writeInt(imageBuffer, idx, 0);
    idx += 4;
    Bytes.writeInt(imageBuffer, idx, 1229278788);
    idx += 4;
    Bytes.writeInt(imageBuffer, idx, -1371381630);
    idx += 4;
    return Image.createImage(imageBuffer, 0, bufferSize);
    }

  public static byte[] readPalette(DataInputStream in)
    {
    byte[] palette = null;
    try
      {
      // One unsigned byte gives the colour count, then three bytes follow per colour; a count of 0
      // fails.
      int size = in.readUnsignedByte();
      if (size == 0)
        throw new Exception("empty palette!");

      palette = new byte[size * 3];
      in.readFully(palette);
      }
    catch (Exception e)
      {
      // Any failure returns null after logging rather than throwing.
      palette = null;
      Log.showError("error reading palette - " + e);
      }
    return palette;
    }

  public static byte[] loadPalette(String resource, int index)
    {
    DataInputStream in = null;
    byte[] palette = null;
    try
      {
      in = new DataInputStream(resource.getClass().getResourceAsStream(resource));
      int count = in.readByte();
      if (index < 0 || index > count - 1)
        throw new Exception("palette index out of bounds");

      // skip sums the sizes of entries before index; after this entry's size is read, the
      // remaining 2-byte size fields and those entries are skipped, e.g. count 3, index 1 skips
      // size0 + 2 bytes.
      int skip = 0;
      byte[] tmp = new byte[2];
      for (int i = 0; i < index; i++)
        {
        in.readFully(tmp);
        skip += Bytes.readShort(tmp, 0);
        }

      in.readFully(tmp);
      in.skipBytes(skip + (count - 1 - index << 1));
      palette = readPalette(in);
      in.close();
      in = null;
      }
    catch (Exception e)
      {
      palette = null;
      Log.showError("Error loading palette " + index + " from " + resource + " - " + e);
      }
    return palette;
    }

  public static SpriteData loadSprite(String resource, int index)
    {
    DataInputStream in = null;
    SpriteData spriteData = null;
    try
      {
      in = new DataInputStream(resource.getClass().getResourceAsStream(resource));
      int count = in.readUnsignedByte();
      if (index < 0 || index > count - 1)
        throw new Exception("image index out of bounds");

      int skip = 0;
      byte[] tmp = new byte[2];
      for (int i = 0; i < index; i++)
        {
        in.readFully(tmp);
        skip += Bytes.readShort(tmp, 0);
        }

      in.readFully(tmp);
      // Unlike loadPalette, this entry's size is kept and passed to SpriteData.read.
      int imageSize = Bytes.readShort(tmp, 0);
      in.skipBytes(skip + (count - 1 - index << 1));
      spriteData = new SpriteData();
      spriteData.read(in, imageSize);
      in.close();
      in = null;
      }
    catch (Exception e)
      {
      spriteData = null;
      Log.showError("Error loading image " + index + " from " + resource + " - " + e);
      }
    return spriteData;
    }

  // Byte-swaps a 16-bit value
  private static int swap16(int value)
    {
    // Example: 0x0188 becomes 0x8801; only the low 16 bits are kept.
    return (value << 8 | value >> 8 & 255) & 65535;
    }

  private static int adler32(byte[] data, int idx, int len)
    {
    // Both sums run modulo 65521 with a starting at 1; bytes are made unsigned before adding, and
    // the result packs b above a.
    int a = 1;
    int b = 0;
    for (int i = 0; i < len; i++)
      {
      int value = data[i + idx];
      if (value < 0)
        value += 256;

      a = (a + value) % 65521;
      b = (b + a) % 65521;
      }
    return (b << 16) + a;
    }
  }
