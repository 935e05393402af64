/*
 * Lists analytics event kinds, each with a lowercase string in value; several differ from the
 * constant name, e.g. SEEK carries "seeked" and AD_FINISHED carries "ad-complete".
 */
package com.valrebex.player.core

enum class VimeoAnalyticsEvent(val value: String) {
    FIRST_PLAY("firstplay"),
    PLAY("play"),
    PAUSE("pause"),
    WAITING("waiting"),
    BUFFER_FINISHED("bufferfinished"),
    TIMEUPDATE("timeupdate"),
    SEEK_STARTED("seekstarted"),
    SEEK("seeked"),
    ENDED("ended"),
    ERROR("error"),
    AD_STARTED("ad-started"),
    AD_FINISHED("ad-complete"),
    AD_FAIL("ad-error"),
    AD_SKIP("ad-skipped"),
    FULLSCREEN_CHANGE("fullscreenchange")
}
