/*
 * Breaks text into lines that fit a pixel width for a given Font. The text is first split at
 * newline characters. Each piece is then cut into chunks that fit the width, breaking at spaces by
 * default or at any character when charBreak is set. charsFitting supplies the first guess for a
 * chunk's length, which wrap then widens or narrows by measuring.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper
{

    
    private TextWrapper()
    {
    }

    
    public static String[] wrap(String text, Font font, int width)
    {
        return wrap(text, font, width, false);
    }

    
    public static String[] wrap(String text, Font font, int width, boolean charBreak)
    {
        // incr is not reset between chunks or lines, so each chunk's fitted length becomes the
        // starting guess for the next one.
        int incr = charsFitting(font, width);
        String[] lines = splitLines(text);
        Vector strings = new Vector();
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            int startIndex = 0;
            int length = line.length();
            boolean lineEnd;
            // An empty source line still yields one empty output line, so blank lines in the text
            // are kept.
            if (length > 0)
            {
                lineEnd = false;
            }
            else
            {
                strings.addElement("");
                lineEnd = true;
            }
            while (!lineEnd)
            {
                if (startIndex < length)
                {
                    // Clamp the guess so the substring never runs past the end of the line.
                    if (startIndex + incr > length)
                    {
                        incr = length - startIndex;
                    }
                    String sub = line.substring(startIndex, startIndex + incr);
                    // Grow while the chunk is narrower than width minus one pixel and text
                    // remains, then shrink while it reaches width, which leaves the chunk narrower
                    // than width.
                    while (font.stringWidth(sub) < width - 1 && startIndex + incr < length)
                    {
                        incr++;
                        sub = line.substring(startIndex, startIndex + incr);
                    }
                    while (font.stringWidth(sub) >= width)
                    {
                        incr--;
                        sub = line.substring(startIndex, startIndex + incr);
                    }
                    if (startIndex + incr < length)
                    {
                        // A space right after the chunk is skipped so the next line does not start
                        // with it.
                        if (line.charAt(startIndex + incr) == ' ')
                        {
                            startIndex = startIndex + incr + 1;
                        }
                        else
                        {
                            if (charBreak)
                            {
                                startIndex += incr;
                            }
                            else
                            {
                                // Back up to the last space in the chunk: with room for "hello w"
                                // in "hello world", this line becomes "hello" and the next one
                                // starts at "world".
                                int lastSpaceIndex = sub.lastIndexOf(' ');
                                int nextSpace;
                                // With no usable space (none at all, or only at position 0), the
                                // word is kept whole up to the next space or the end of the line,
                                // even though it is wider than width.
                                if (lastSpaceIndex < 1)
                                {
                                    nextSpace = line.indexOf(' ', startIndex + incr);
                                    if (nextSpace == -1)
                                    {
                                        sub = line.substring(startIndex, length);
                                        lineEnd = true;
                                    }
                                    else
                                    {
                                        sub = line.substring(startIndex, nextSpace);
                                        startIndex = nextSpace + 1;
                                    }
                                }
                                else
                                {
                                    sub = line.substring(startIndex, startIndex + lastSpaceIndex);
                                    startIndex = startIndex + lastSpaceIndex + 1;
                                }
                            }
                        }
                    }
                    else
                    {
                        lineEnd = true;
                    }
                    strings.addElement(sub);
                }
                else
                {
                    lineEnd = true;
                }
            }
        }
        // Copies the collected pieces into an array; result stays null only when nothing was
        // collected.
        String[] result = null;
        int size = strings.size();
        if (size > 0)
        {
            result = new String[size];
            for (int j = 0; j < size; j++)
            {
                result[j] = (String) strings.elementAt(j);
            }
        }
        return result;
    }

    
    /**
     * Returns one less than the length of the first run of 'a' characters that reaches width: if
     * five 'a's first reach it, the result is 4, and if "aa" already does, the result is 1.
     */
    private static int charsFitting(Font font, int width)
    {
        int count = 2;
        String probe = "aa";
        while (font.stringWidth(probe) < width)
        {
            count++;
            probe = new StringBuffer().append(probe).append('a')
.toString();
        }
        count--;
        return count;
    }

    
    /**
     * Splits on '\n' only, so "a\n\nb" gives "a", "", "b", and a trailing newline yields a final
     * empty string.
     */
    private static String[] splitLines(String text)
    {
        Vector lines = new Vector();
        int startIndex = 0;
        for (int index = text.indexOf('\n'); index >= 0; index = text.indexOf('\n', startIndex))
        {
            String newLine = text.substring(startIndex, index);
            if (newLine == null)
            {
                newLine = "";
            }
            lines.addElement(newLine);
            startIndex = index + 1;
        }
        lines.addElement(text.substring(startIndex, text.length()));
        int size = lines.size();
        String[] result = new String[size];
        for (int j = 0; j < size; j++)
        {
            result[j] = (String) lines.elementAt(j);
        }
        return result;
    }

}
