/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.selvalix.android.flapps.apps.support;

public class NoteStub {
}
