package utils;

import java.net.URL;

/** The download event encapsulates information about the current download
/** state  the event has occured. */
public class DownloadEvent{
  
  /**
   * Event type codes passed as aType: START, RUNNING and END mark the phases of one download.
   */
  public final static int START= 0;
  public final static int RUNNING= 1;
  public final static int END= 2;

    /** The event type. */
    private int mType;

    /** The source url of the file which is downloaded. */
    private URL mSource;

    /** Holds the name of the file to download. */
    private String mFileName;

    /** Holds the total size of the file to download. */
    private int mTotalSize;

    /** Represents  the size of the already downloaded bytes. */
    public int mAlreadyDownloaded;

    /** Constructs a new download event with the specified parameters.*/
    public DownloadEvent(int aType, int aTotalSize,
                         int aAlreadyDownloaded,
                         String aFileName, URL aSource) {
   
    mType=aType;
    mTotalSize=aTotalSize;
    mAlreadyDownloaded=aAlreadyDownloaded;
    mFileName=aFileName;
    mSource=aSource;
  }
  /** Returns the already downloaded part of the file. */
  public int getAlreadyDownloaded() {
    // Sizes are ints, so files of 2 GiB or more overflow.
    return mAlreadyDownloaded;
    }

  /** Returns the file name of the download file. */
  public String getFileName() {
    return mFileName;
    }
  

  /** Returns the source url of the download. */
  public URL getSource() {
    return mSource;
  }
  
  /** Returns the total size of the file, which is currently downloaded. */
  public int getTotalSize() {
    return mTotalSize;
    }

  /** Returns the event type. */ 
  public int getType() {
    return mType;
    }
}
