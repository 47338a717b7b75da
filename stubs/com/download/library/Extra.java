// Stand-in for the Downloader library (not served by any registry): a download's settings, used here as a type only.
package com.download.library;

public class Extra {
}
