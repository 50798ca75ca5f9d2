/*
 * Runs on its own thread to download the file named in NetworkManager, using two requests: the
 * first returns the size as decimal text, and the second returns that many bytes for
 * PakStore.store. Other threads poll status for progress. Each setStatus also stamps lastUpdate,
 * which is what isStale measures. cancel marks the worker with -2, and the next setStatus then
 * throws into run's catch.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class DownloadWorker extends Thread {

    /**
     * 0 to 10 cover connecting, 10 to 99 reading, 99 storing and 100 success; -1 is an exception,
     * -2 cancel, -3 a failed store and -5 a nonpositive size.
     */
    public int   status    = 0;

    private long lastUpdate = 0;

    public final synchronized boolean isStale()
    {
        // Measured from the last setStatus, which the constructor also calls, so a new worker is
        // not stale.
        if ((System.currentTimeMillis() - lastUpdate) >= 90000) {
            return true;
        } else {
            return false;
        }
    }

    private synchronized void setStatus(int newStatus) throws RuntimeException
    {
        // Once cancel has set -2 this throws, so run stops at its next progress step.
        if (status == -2) { // NET_ERROR_TIMEOUT
            throw new RuntimeException("NetMgr error status detected.");
        }

        status     = newStatus;
        lastUpdate = System.currentTimeMillis();

        // Now let them figure out what to do with the info we provided..
        Thread.currentThread().yield();
    }

    // Stops the download as a timeout does, unless the pak is already being stored
    public final synchronized void cancel()
    {
        // From 99 on, the data is being stored or is done, so cancel leaves it alone.
        if (status < 99) {
            status = -2; // NET_ERROR_TIMEOUT
            interrupt();
        }
    }

    public DownloadWorker()
    {
        this.setStatus(0);
    }

    public final void run()
    {
        InputStream           in         = null;
        StreamConnection      connection = null;
        StringBuffer          baos       = null;

        try {
            
            // Connect to the filesize URL
            this.setStatus(1);

            // The base URL and file name must be set in NetworkManager before start.
            connection = (StreamConnection) Connector.open(NetworkManager.getBaseUrl() + "dl.php?file=" + NetworkManager.getFileName(), Connector.READ, true);
            
            // Open the InputStream
            this.setStatus(2);
            
            in = connection.openInputStream();
            this.setStatus(4);
            
            // This buffer should be plenty big
            baos = new StringBuffer(12);
            
            // Read the input stream into our string buffer
            int data;
            while ((data = in.read()) != -1) {
                baos.append((char) data);
            }
            this.setStatus(6);
            
            // Get the filesize to read
            final int filesize = Integer.parseInt(baos.toString());
            // Non-numeric text throws from parseInt and ends as -1; zero or a negative size ends
            // as -5, and finally closes the stream.
            if (filesize <= 0) {
                this.setStatus(-5);
                return;
            } 

            byte[] buff = new byte[ filesize ];

            // Close things
            in.close(); in = null;
            connection.close(); connection = null;

            System.gc();

            this.setStatus(7);
            
            // Now let's connect to the data stream
            connection = (StreamConnection) Connector.open(NetworkManager.getBaseUrl() + "dl.php?file=" + NetworkManager.getFileName() +  "&offset=" + 0, Connector.READ, true);
            
            // Open the InputStream
            this.setStatus(8);
            
            in = connection.openInputStream();
            this.setStatus(10);
            
            // Read this stream into the data accumulator
            int offset = 0;
            int realSize = filesize;
            
            // Reads in chunks of at most 256 bytes. Offset plus realSize stays equal to filesize,
            // and read may return fewer bytes than asked.
            while (realSize > 0) {
                
                if (realSize > 256) {
                    final int inc = in.read(buff, offset, 256);
                    offset   += inc;
                    realSize -= inc;
                    
                    // Maps offset onto 10..99: with filesize 1000 and offset 512, 10 + 45568/1000
                    // = 55.
                    this.setStatus(10 + (offset * 89 / filesize));
                } else {
                    final int inc = in.read(buff, offset, realSize);
                    offset   += inc;
                    realSize -= inc;
                    
                    this.setStatus(10 + (offset * 89 / filesize));
                }
            }

            // Cuts at the first underscore and adds .pak, so "course_2" becomes "course.pak", the
            // name startDownload checks for.
            if (NetworkManager.getFileName().indexOf('_') >= 0) {
                NetworkManager.setFileName(NetworkManager.getFileName().substring(0, NetworkManager.getFileName().indexOf('_')) + ".pak");
            }
            
            // Set before storing, so cancel no longer applies and the catch knows a partial pak
            // may exist.
            this.setStatus(99);
            if (!PakStore.store(NetworkManager.getFileName(), buff, buff.length, true)) {
                this.setStatus(-3);
                return;
            }

            this.setStatus(100);

        } catch (Exception e) {
            // The download really, really failed
            e.printStackTrace();
            
            if (status >= 99) {
                PakStore.clearPak(NetworkManager.getFileName());
            }
            // Positive statuses become -1; a -2 set by cancel is kept.
            if (status > 0) {
                status = -1;
            }
            
        } finally {
            try {
                // Clean up
                if (null != in) {
                    in.close();
                }

                if (null != connection) {
                    connection.close();
                }

            } catch (Exception e) { }
        }
    }

    public static int getStatus(DownloadWorker worker)
    {
        return worker.status;
    }

}
