/*
 * Declares an empty abstract base class with no members.
 */
package jukebox;

public abstract class JukeboxBase {
}
