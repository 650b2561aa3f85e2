/*
 * Declares an empty public class in the firebase package, with no members.
 */
package com.obrara.lyratica.firebase;

public class RealtimeDatabase {
}
