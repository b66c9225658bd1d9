/*
 * Wraps an accepted socket in buffered streams and moves String messages over it as ISO-8859-1
 * bytes. read blocks until a first byte arrives and then takes only bytes already received, so one
 * call returns at most bytelen bytes. write flushes each message at once, and getBytesRead reports
 * the length of the last successful read.
 */
package imageServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;

public class SocketWrapper
{
    private Socket socket = null;
    public BufferedInputStream in;
    public BufferedOutputStream out;
    private int bytesRead;

    /**
     * ISO-8859-1 maps each byte value 0–255 to one char, so byte counts and string lengths always
     * match.
     */
    public static final String SERVER_ENCODING = "ISO-8859-1";

    //=======================================================
    public SocketWrapper(Socket passedSocket) throws Exception
    //=======================================================
    {
        socket = passedSocket;
        try
        {
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
        }
        catch (Exception exc)
        {
            in = null;
            out = null;
            // a socket without streams is the caller's error, not an empty read
            throw exc;
        }
    }

    //=======================================================
    public Socket getSocket()
    //=======================================================
    {
        return socket;
    }		//getSocket();

    //=======================================================
    public int getBytesRead()
    //=======================================================
    {
        return bytesRead;
    }		//getBytesRead();

    //=======================================================
    public void write(String requestData) throws Exception
    //=======================================================
    {
        try
        {
            byte[] buffer = requestData.getBytes(SERVER_ENCODING);
            out.write(buffer);
            out.flush();
        }
        catch (Exception exc)
        {
            throw exc;
        }
    }		//write

    //=========================================================
    public String read(int bytelen)
    //=========================================================
    {
        int count;
        int readStatus = 0;

        //look for first byte
        try
        {
            // Blocks until the first byte arrives; -1 means the peer closed its side, and that is
            // reported as null just like an error.
            readStatus = in.read();
            if (readStatus < 0)
            {
                return null;
            }
        }
        catch (Exception exc)
        {
            return null;
        }

        try
        {
            byte first = (byte) readStatus;
            // available counts only bytes already received, so a message whose rest is still in
            // transit comes back cut short; e.g. bytelen 200 with 350 bytes waiting reads 1+199
            // and leaves 150 for the next call.
            count = in.available();
            if (count > bytelen - 1)
            {
                //ie there is a subsequent record waiting to be read
                count = bytelen - 1;
            }

            byte[] readbuffer = new byte[count];
            // read may return fewer bytes than asked, and the returned count sizes the result so
            // unfilled bytes are left out.
            count = in.read(readbuffer, 0, count);
            byte[] buffer = new byte[count + 1];
            buffer[0] = first;
            if (readbuffer != null)
            {
                System.arraycopy(readbuffer, 0, buffer, 1, count);
            }

            // Adds the first byte back in, so bytesRead and the string length both include it.
            count++;
            bytesRead = count;
            return new String(buffer, 0, count, SERVER_ENCODING);
        }
        catch (Exception exc)
        {
            return null;
        }
    }		//read

    //=======================================================
    public void close() throws Exception
    //=======================================================
    {
        // Closing the socket also closes its streams, and the wrapper must not be used afterwards.
        socket.close();
        socket = null;
    }		//close

}		//class socketWrapper
