package unnamed;

import FendaRio.EASports.Mobile;

public final class NetworkManager {
    
    private static String    baseUrl          = null;
    private static String    fileName         = null;

    private static DownloadWatchdog  downloadThread   = null;

    /**
     * Returns the worker's status, or 0 before any download, after cancelDownload, or before the
     * watchdog has created its worker.
     */
    public static final int getProgress()
    {
        if ((null != downloadThread) && (null != DownloadWatchdog.getDownloader(downloadThread))) {
            return DownloadWorker.getStatus(DownloadWatchdog.getDownloader(downloadThread));
        }

        return 0;
    }

    public static final void cancelDownload()
    {
        if ((null != downloadThread) && downloadThread.isAlive()) {
            // Stop the worker, then wait for the watchdog thread to see it and finish
            if (null != DownloadWatchdog.getDownloader(downloadThread)) {
                DownloadWatchdog.getDownloader(downloadThread).cancel();
            }
            try {
                // Waits for the watchdog to exit before dropping it. The watchdog notices the
                // cancel only at its next 1.5 s poll.
                downloadThread.join();
            } catch (Exception e) { }

            // Drop the reference to the worker
            DownloadWatchdog.setDownloader(downloadThread, null);
            downloadThread = null;
        }

        // The base URL and file name are cleared even when no download was running.
        baseUrl          = null;
        fileName         = null;

        System.gc();
    }

    public static final boolean startDownload(final String urlfile)
    {
        if ((null != downloadThread) && downloadThread.isAlive()) {
            System.out.println("<NetMgr> A network thread is active.");
            return false;
        } else if ((null == urlfile) || (0 == urlfile.length())) {
            return false;
        }

        int checkIndex = urlfile.indexOf('_');
        // Derives the stored pak name the same way the worker renames the file after downloading,
        // e.g. "abc_2" gives "abc.pak". A name without '_' is used as is.
        String fName = (checkIndex < 0) ? urlfile : (urlfile.substring(0, checkIndex)) + ".pak";
        /**
         * If the pak already exists, there is nothing to download
        */
        if (PakStore.exists(fName)) { 
            return false;
        } 

        // Copy out the downloaded file name
        setFileName(new String(urlfile));

        // Copy out the base URL for retrieval at the appropriate time
        baseUrl = Mobile.getInstance().onlineUrl;

        if (null == getBaseUrl()) {
            return false;
        } else {
            // Start a new download
            downloadThread = new DownloadWatchdog(null);

            downloadThread.start();
            return true;
        }
    }

    /**
     * @return the baseUrl
     */
    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * @return the fileName
     */
    public static String getFileName() {
        return fileName;
    }

    /**
     * @param aFileName the fileName to set
     */
    public static String setFileName(final String aFileName) {
        fileName = aFileName;
        return fileName;
    }

}
