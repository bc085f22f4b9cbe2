/*
 * Loads the game's text resources as arrays of lines. The constructor reads /strings.txt once, and
 * get returns entry n by index. loadText finds resources through the canvas's class and also
 * serves level files, whose blank lines must come through as empty strings.
 */
package ZenmeTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The game's texts, from /strings.txt: line n is entry n, and NULL stands where an entry is
 * unused.
 */
public class StringTable
{

    public StringTable(GameCanvas canvas)
    {
        this.canvas = canvas;
        entries = loadText("/strings.txt");
    }

    public String get(int n)
    {
        // Indexes the array directly, so an entry past the file's last line throws.
        return entries[n];
    }

    /**
     * The lines of a UTF-8 text resource, without their ends (\n or \r\n), or null when there is
     * no such resource.
     */
    public String[] loadText(String name)
    {
        InputStream in = canvas.getClass().getResourceAsStream(name);
        if(in == null)
            return null;
        String text;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[512];
            // read gives -1 at the end of the stream, which ends the loop.
            for(int n; (n = in.read(buffer)) > 0;)
                out.write(buffer, 0, n);

            in.close();
            text = new String(out.toByteArray(), "UTF-8");
        }
        catch(IOException ioexception)
        {
            return null;
        }
        Vector lines = new Vector();
        int start = 0;
        // A final newline gives no empty last line, because the loop ends when start reaches the
        // length. An empty line inside the text gives an empty string: a\r\n\r\nb gives a, an
        // empty string and b.
        while(start < text.length())
        {
            int end = text.indexOf('\n', start);
            if(end < 0)
                end = text.length();
            int next = end + 1;
            if(end > start && text.charAt(end - 1) == '\r')
                end--;
            lines.addElement(text.substring(start, end));
            start = next;
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private GameCanvas canvas;
    private String entries[];
}
