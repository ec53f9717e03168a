/*
 * Static helpers that read streams. They read a single text line, drain a stream into a String, or
 * copy raw bytes to another stream. None of them closes the streams it is given.
 */
package de.ralrorix.catalog.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamUtils {
    public static String readLine(InputStream in) throws IOException {
        StringBuffer buf 					= new StringBuffer(512);
        InputStreamReader in_reader 		= new InputStreamReader(in);
        int b 								= 0;
        boolean receivedData				= false;
        // carriage returns are skipped, a line feed ends the line
        for (b = in_reader.read(); b != -1; b = in_reader.read()) {
            receivedData 					= true;
            if (b == 0x0d) 
                continue;
            if (b == 0x0a)
                break;
            buf.append((char) b);
        }
        // Null is returned only when the stream was already at its end. An empty line still
        // returns an empty String: for input "\r\nabc", the \r is skipped and the \n ends the loop
        // with nothing appended.
        if (receivedData == false) return null;
        return buf.toString();
    }

    public static String inputStreamToString(InputStream in) throws IOException {
        char[] cbuf = new char[8196];
        StringBuffer buf = new StringBuffer(8196);
        InputStreamReader in_reader = new InputStreamReader(in);
        int readBytes = 0;
        // The loop ends at the first read that returns 0 or less, which is -1 at end of stream, so
        // the whole stream is consumed.
        for (readBytes = in_reader.read(cbuf, 0, cbuf.length);
             readBytes > 0;
             readBytes = in_reader.read(cbuf, 0, cbuf.length))
        {
            buf.append(cbuf, 0, readBytes);
        }
        return buf.toString();
    }

    public static void inputStreamToOutputStream(InputStream is, OutputStream os) throws IOException{
        byte[] cbuf = new byte[8196];
        int readBytes = 0;
        // Each chunk is written out with its actual length, so a short final read copies only the
        // bytes received.
        for (readBytes = is.read(cbuf, 0, cbuf.length);
             readBytes > 0;
             readBytes = is.read(cbuf, 0, cbuf.length))
        {
            os.write(cbuf, 0, readBytes);
        }
    }
}
