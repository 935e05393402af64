/*
 * Groups the download manager's exception types. Each extends a standard exception, so handlers
 * for IllegalStateException, NoSuchElementException or java.io.FileNotFoundException also catch
 * them.
 */
package tv.vhx.util.download.manager

/** Errors raised by the download manager. */
object Exceptions {
    class InvalidStateException(message: String) : IllegalStateException(message)
    class AuthenticationException : IllegalStateException("Downloads need a signed-in user")
    class VideoNotFoundException(videoId: Long) : NoSuchElementException("Video $videoId is not stored for download")
    class FileNotFoundException : java.io.FileNotFoundException("The video has no file to download")
}
