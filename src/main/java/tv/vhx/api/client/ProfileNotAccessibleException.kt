/*
 * An exception type with no message or cause, raised for an inaccessible profile.
 */
package tv.vhx.api.client

class ProfileNotAccessibleException : Exception()
