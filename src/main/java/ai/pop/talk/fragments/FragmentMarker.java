/*
 * Declares an empty interface with no members, usable only as a type tag.
 */
package ai.pop.talk.fragments;

public interface FragmentMarker {
}
