package unnamed;

public final class DownloadWatchdog extends Thread {

    private DownloadWorker downloader = null;

    private DownloadWatchdog()
    {
    }

    /**
     * Polls the worker every 1.5 s. It stops when the worker ends, reaches 100 or goes negative,
     * or goes stale while still below 99.
     */
    public final void run()
    {                
        // Create a new DownloadWorker to do its dirty business
        downloader = new DownloadWorker();
        downloader.start();
        
        // Start monitoring things
        while (true) {
            
            // Pause
            try {
                // An interrupted sleep is ignored and polling simply resumes.
                sleep(1500);
            } catch (Exception e) { }

            // Check our status
            if (!downloader.isAlive() || (DownloadWorker.getStatus(downloader) == 100) ||
                DownloadWorker.getStatus(downloader) < 0) {
                break;
            } else if ((DownloadWorker.getStatus(downloader) < 99) && downloader.isStale()) {
                
                // Kill the downloader
                downloader.cancel();

                break;
            }
        }
    }

    /**
     * The tag is not used; this only delegates to the private constructor.
     */
    public DownloadWatchdog(AccessTag tag)
    {
        this();
    }

    /**
     * @return the downloader
     */
    public static DownloadWorker getDownloader(DownloadWatchdog aDownloadWatchdog) {
        return aDownloadWatchdog.downloader;
    }

    /**
     * @param aDownloader the downloader to set
     */
    public static DownloadWorker setDownloader(DownloadWatchdog aDownloadWatchdog, DownloadWorker aDownloader)
    {
        aDownloadWatchdog.downloader = aDownloader;
        return aDownloadWatchdog.downloader;
    }
}
