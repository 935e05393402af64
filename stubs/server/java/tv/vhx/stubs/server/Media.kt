// Stand-in API server: the media it serves (a 2 s 160x90 H.264 MP4, WebVTT subtitles, plain PNG thumbnails).
package tv.vhx.stubs.server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater

object Media {

    private fun resource(name: String) = Media::class.java.getResourceAsStream("/stubserver/$name")!!.use { it.readBytes() }

    val sampleMp4: ByteArray by lazy { resource("sample.mp4") }

    /** The same video as one fragmented MP4 (init segment, then one media segment), for HLS. */
    val hlsSegment: ByteArray by lazy { resource("sample.m4s") }

    /** A VOD playlist over [hlsSegment] by byte ranges: the init segment is the top-level boxes up to the end of moov. */
    fun hlsPlaylist(): String {
        var init = 0
        while (String(hlsSegment, init + 4, 4, Charsets.ISO_8859_1) != "moov") init += java.nio.ByteBuffer.wrap(hlsSegment, init, 4).int
        init += java.nio.ByteBuffer.wrap(hlsSegment, init, 4).int
        return "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
            "#EXT-X-MAP:URI=\"sample.m4s\",BYTERANGE=\"$init@0\"\n#EXTINF:2.000000,\n#EXT-X-BYTERANGE:${hlsSegment.size - init}@$init\n" +
            "sample.m4s\n#EXT-X-ENDLIST\n"
    }

    /** An extra file's contents: a short text document. */
    fun extra(name: String): ByteArray = "$name\n\nNotes from the production, day by day.\n".toByteArray()

    /** Cues every 10 seconds across the video (at most 30), in the subtitle's language. */
    fun vtt(title: String, lang: String, seconds: Long): String = buildString {
        append("WEBVTT\n\n")
        val line = if (lang == "es") "Subtítulo" else "Subtitle"
        for (i in 0 until minOf(30, maxOf(1, seconds / 10))) {
            append("${cue(i * 10)} --> ${cue(i * 10 + 8)}\n$title — $line ${i + 1}\n\n")
        }
    }

    private fun cue(s: Long) = "%02d:%02d:%02d.000".format(s / 3600, s / 60 % 60, s % 60)

    /** A 16x9 PNG of one solid colour picked from [seed]. */
    fun png(seed: Int): ByteArray {
        val hue = (seed and 0x7fffffff) % 360
        val rgb = java.awt.Color.HSBtoRGB(hue / 360f, 0.45f, 0.55f)
        val w = 16
        val h = 9
        val raw = ByteArrayOutputStream().apply {
            repeat(h) { write(0); repeat(w) { write(rgb shr 16 and 255); write(rgb shr 8 and 255); write(rgb and 255) } }
        }.toByteArray()
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val typed = type.toByteArray() + body
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
        val deflater = Deflater().apply { setInput(raw); finish() }
        val buffer = ByteArray(1024)
        chunk("IDAT", ByteArrayOutputStream().also { while (!deflater.finished()) it.write(buffer, 0, deflater.deflate(buffer)) }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
