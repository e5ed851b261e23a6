// Stand-in for Firebase's DatabaseError (needs Google's servers): the in-memory database never fails.
package com.google.firebase.database;

/**
 * Empty here, unlike Firebase's class, which carries a code and a message.
 */
public class DatabaseError {
}
