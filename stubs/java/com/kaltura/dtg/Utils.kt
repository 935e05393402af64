// Stands in for Kaltura's download-to-go Utils (com.kaltura.dtg:dtglib, not served): only its low-space error.
package com.kaltura.dtg

import java.io.IOException

object Utils {
    class LowDiskSpaceException(val bytesNeeded: Long) : IOException("Not enough free space for $bytesNeeded bytes")
}
