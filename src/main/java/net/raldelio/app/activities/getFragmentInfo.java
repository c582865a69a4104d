/*
 * Two getters a fragment calls for the user id and password it shows.
 */
package net.raldelio.app.activities;

/** The account a fragment shows. */
public interface getFragmentInfo {
    String getUserid();

    String getPassword();
}
